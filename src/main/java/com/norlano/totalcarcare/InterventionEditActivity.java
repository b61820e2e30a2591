/*
 * Loads an existing Operation by the "id" intent extra, fills an edit form with its fields, and
 * writes the edited values back to that same entity through OperationDao. onCreate binds the
 * views, reads the currency and distance labels from the default shared preferences, fills the
 * vehicle and type spinners, and then presets the fields and their visibility from the stored
 * type. The Save button calls addIntervention with the type spinner position. That method checks
 * the inputs for that type and calls saveIntervention, and for a Vidange with the date option
 * checked and a reminder date chosen it also saves a RappelDocument. The picked date, the kept
 * hour, lastMilageValue and selectedVehicule are shared by the listeners and the save path.
 */
package com.norlano.totalcarcare;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.Utils;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Most views are bound in onCreate before any listener is set, so the listeners and the save path
 * can use these fields without checking them again.
 */
public class InterventionEditActivity extends AppCompatActivity {
    TextView btnDateReminder, dateReminderValue, apres, km;
    RatingBar rate;
    CheckBox check_by_date, check_by_milage;
    EditText et_kilometrage_value;
    private EditText editComment, editPrice, editMilage, editAutre;
    private Button btnSave;
    private Button btnCancel;
    private Spinner spinnerCar;
    private Spinner spinnerType;
    private TextView dateFuel;
    private TextView displayDateFuel;
    private String finalDateFuel;
    private TextView lastMilage;
    Vehicule selectedVehicule;
    /**
     * The day/month/year pattern is the form the date dialog splits on "/" to open the picker, and
     * the form a picked date is shown in.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    SimpleDateFormat dateFormat;
    SimpleDateFormat stf = new SimpleDateFormat("HH:mm");
    List<Vehicule> vehicules;
    /**
     * This is the lowest mileage sivalideEntries2 accepts for a Vidange. showSpinner sets it from
     * the vehicle's last fuel operation, or from the vehicle's own mileage when that lookup gives
     * 0.
     */
    long lastMilageValue = 0;
    /**
     * txtDateFuel holds the date part shown to the user. txtHourFuel holds the time part of the
     * stored date, and addIntervention joins the two again on save.
     */
    private String txtDateFuel, txtHourFuel;
    CheckBox checkStation;
    RelativeLayout spVehicle_id_layout;
    TextView indice_milage, indice_price;
    public CheckBox checkFull;
    Operation operationToEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intervention_edit);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>Modifier Intervention</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// Back button in action bar

        Log.e("test commit","vf");

        btnSave = (Button) findViewById(R.id.btn_save);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        editPrice = (EditText) findViewById(R.id.et_price_op);
        editComment = (EditText) findViewById(R.id.et_comment_op);
        editMilage = (EditText) findViewById(R.id.et_milage_inter);
        editAutre = (EditText) findViewById(R.id.et_autre_name);
        checkStation = (CheckBox) findViewById(R.id.check_total);
        spinnerCar = (Spinner) findViewById(R.id.spVehicle_id);
        spinnerType = (Spinner) findViewById(R.id.spOperation_id);
        dateFuel = (TextView) findViewById(R.id.txt_date_interv);
        indice_milage = (TextView) findViewById(R.id.et_milage_inter_indice);
        indice_price = (TextView) findViewById(R.id.et_price_op_indice);
        lastMilage = (TextView) findViewById(R.id.txt_last_milage);
        displayDateFuel = (TextView) findViewById(R.id.txt_date_final_interv);

        check_by_date = (CheckBox) findViewById(R.id.check_by_date);
        check_by_milage = (CheckBox) findViewById(R.id.check_by_milage);
        // The station checkbox is hidden on this screen, and nothing here reads it.
        checkStation.setVisibility(View.GONE);
        rate = (RatingBar) findViewById(R.id.rate_op);
        // The activity needs an extras bundle with an "id" entry. Bundle.getLong gives 0 when the
        // key is absent.
        long id_operation_to_edit = getIntent().getExtras().getLong("id");

        // This entity stays the one edited and saved by saveIntervention.
        operationToEdit = Operation.load(Operation.class, id_operation_to_edit);
        // The same layout serves for editing here, so the save button is relabelled.
        btnSave.setText("Modifier");

        // Both preference values only label the price and mileage fields. "DT" and "KM" are the
        // defaults when nothing is stored.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InterventionEditActivity.this);
        String devise = prefs.getString("devise", "DT");
        indice_price.setText(devise);
        String kmunit = prefs.getString("distance", "KM");
        indice_milage.setText(kmunit);

        btnDateReminder = (TextView) findViewById(R.id.txt_date_by_date);
        dateReminderValue = (TextView) findViewById(R.id.date_value);
        apres = (TextView) findViewById(R.id.apres);
        km = (TextView) findViewById(R.id.km);
        et_kilometrage_value = (EditText) findViewById(R.id.et_kilometrage_value);
        spVehicle_id_layout = (RelativeLayout) findViewById(R.id.spVehicle_id_layout);

        // The order matters. showSpinner reads operationToEdit's vehicle id, so the entity must be
        // loaded first, and loadSpinnerType must attach the adapter before the type branches below
        // call setSelection.
        showSpinner();
        loadSpinnerType();
        // The stored date is split on a space: all[0] is the date part, converted for display, and
        // all[1] is the time part, kept so the hour is not lost on save.
        String[] all = operationToEdit.getDate().split(" ");
        txtDateFuel = DateConvertor.dateToShow(all[0]);
        if (all[1] != null) {
            txtHourFuel = all[1];
        }
        displayDateFuel.setText(txtDateFuel);

        // The stored type string picks the preset. The four known names match positions 1 to 4 of
        // the type list, and any other string is treated as a custom name at position 5 ("Autre").
        if (operationToEdit.getType().equals("Entretien")) {

            // The type spinner's own listener also runs for the selected item once the spinner
            // lays out, and applies its visibility set for that type as well.
            spinnerType.setSelection(1);
            editComment.setVisibility(View.VISIBLE);
            editAutre.setVisibility(View.GONE);
            editMilage.setVisibility(View.GONE);
            editPrice.setVisibility(View.VISIBLE);
            lastMilage.setVisibility(View.GONE);
            editPrice.requestFocus();
            editComment.setText(operationToEdit.getComment());
            // String.format uses the default locale, which may write a decimal comma. Replacing it
            // keeps the text parseable by Double.parseDouble in saveIntervention, so 12.5 becomes
            // "12,500" and then "12.500".
            editPrice.setText("" + String.format("%.3f", operationToEdit.getPrice()).replace(",", "."));
            rate.setRating(operationToEdit.getRate());

        } else if (operationToEdit.getType().equals("Lavage")) {
            spinnerType.setSelection(2);
            editComment.setVisibility(View.VISIBLE);
            editAutre.setVisibility(View.GONE);

            editMilage.setVisibility(View.GONE);
            editPrice.setVisibility(View.VISIBLE);
            lastMilage.setVisibility(View.GONE);
            editPrice.requestFocus();
            editComment.setText(operationToEdit.getComment());
            editPrice.setText("" + String.format("%.3f", operationToEdit.getPrice()).replace(",", "."));
            rate.setRating(operationToEdit.getRate());
        } else if (operationToEdit.getType().equals("Vidange")) {
            spinnerType.setSelection(3);
            editComment.setVisibility(View.VISIBLE);
            editMilage.setVisibility(View.VISIBLE);
            editPrice.setVisibility(View.VISIBLE);
            lastMilage.setVisibility(View.VISIBLE);
            editMilage.requestFocus();
            editAutre.setVisibility(View.GONE);
            editComment.setText(operationToEdit.getComment());
            editPrice.setText("" + String.format("%.3f", operationToEdit.getPrice()).replace(",", "."));
            editMilage.setText("" + operationToEdit.getMilage());
            rate.setRating(operationToEdit.getRate());
             // A nonzero Iskm means a mileage reminder was stored. The box is checked before its
             // listener is registered later in onCreate, so this setChecked does not disable
             // check_by_date, and the distance views are shown by hand instead.
             if( operationToEdit.getIskm()!= 0)
             {
                 check_by_milage.setChecked(true);
                 et_kilometrage_value.setText(""+operationToEdit.getIskm());
                 et_kilometrage_value.setVisibility(View.VISIBLE);
                 apres.setVisibility(View.VISIBLE);
                 km.setVisibility(View.VISIBLE);
             }
            check_by_date.setVisibility(View.INVISIBLE);

        } else if (operationToEdit.getType().equals("Gonflage")) {
            spinnerType.setSelection(4);
            editMilage.setVisibility(View.GONE);
            check_by_date.setVisibility(View.GONE);
            check_by_milage.setVisibility(View.GONE);
            lastMilage.setVisibility(View.GONE);
            editAutre.setVisibility(View.GONE);
            // A Gonflage has no price. "0" keeps the hidden field parseable, and addIntervention
            // also forces "0" for this type.
            editPrice.setText("0");
            editPrice.setVisibility(View.GONE);
            editComment.requestFocus();
            editComment.setText(operationToEdit.getComment());
            rate.setRating(operationToEdit.getRate());

        } else {
            // In the fallback branch the stored type itself becomes the custom name in editAutre.
            // On save, sivalideEntries3 requires that name to be non-empty.
            spinnerType.setSelection(5);
            editComment.setVisibility(View.VISIBLE);
            editMilage.setVisibility(View.GONE);
            check_by_date.setVisibility(View.GONE);
            check_by_milage.setVisibility(View.GONE);
            editPrice.setVisibility(View.VISIBLE);
            lastMilage.setVisibility(View.GONE);
            editAutre.setVisibility(View.VISIBLE);
            editAutre.requestFocus();
            editAutre.setText(operationToEdit.getType());
            editPrice.setText("" + String.format("%.3f", operationToEdit.getPrice()).replace(",", "."));
            editComment.setText(operationToEdit.getComment());
            rate.setRating(operationToEdit.getRate());

        }

        // Cancel closes the screen without writing anything. operationToEdit was only read, so the
        // stored record is unchanged.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The spinner position chooses the checks in addIntervention. Position 0, the prompt
        // entry, matches no case there, so nothing is saved.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addIntervention(spinnerType.getSelectedItemPosition());
            }
        });


        // The picker opens on the shown date, parsed as day/month/year. The month is decremented
        // because the picker counts months from 0, so a text starting "05/03/" opens on day 5 and
        // month index 2.
        dateFuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String theDate = displayDateFuel.getText().toString();
                String[] d = theDate.split("/");
                // On OK only txtDateFuel and the label change. txtHourFuel stays as loaded, so a
                // save keeps the original time with the new day.
                Dialog.Builder builder = new DatePickerDialog.Builder () {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        // Both values are compared in whole seconds, and only a date up to now
                        // (today or an earlier day) replaces the shown one. Otherwise the previous
                        // date stays.
                        long datesystem = Calendar.getInstance().getTimeInMillis() / 1000;
                        long dateSaisie = dialog.getDate() / 1000;
                        if (dateSaisie <= datesystem) {
                            txtDateFuel = sdf.format(dialog.getDate());
                            displayDateFuel.setText(txtDateFuel);

                        } else {
                            Toast.makeText(getApplicationContext(), "date invalide", Toast.LENGTH_SHORT).show();
                        }
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                }
                        .date(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]))
                        ;
                builder.style(R.style.AppCompatAlertDialogStyle);
                builder.positiveAction("OK")
                        .negativeAction("ANNULER");
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);
            }

        });


        // The date and mileage reminder options exclude each other: checking one disables the
        // other, and unchecking it enables the other again.
        check_by_date.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btnDateReminder.setVisibility(View.VISIBLE);
                    dateReminderValue.setVisibility(View.VISIBLE);
                    check_by_milage.setEnabled(false);
                } else {
                    btnDateReminder.setVisibility(View.GONE);
                    dateReminderValue.setVisibility(View.GONE);
                    check_by_milage.setEnabled(true);

                }
            }
        });
        // Unchecking re-enables the date option and hides the distance input. saveIntervention then
        // stores 0 as Iskm.
        check_by_milage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_kilometrage_value.setVisibility(View.VISIBLE);
                    apres.setVisibility(View.VISIBLE);
                    km.setVisibility(View.VISIBLE);
                    check_by_date.setEnabled(false);
                } else {
                    et_kilometrage_value.setVisibility(View.GONE);
                    apres.setVisibility(View.GONE);
                    km.setVisibility(View.GONE);
                    check_by_date.setEnabled(true);

                }
            }
        });

        // A reminder needs a date strictly after the current moment in milliseconds, followed by a
        // time. The final text has the form dd/MM/yyyy HH:mm, and addIntervention passes it to
        // DateConvertor.dateToSave.
        btnDateReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final DatePickerDialog.Builder builder = new DatePickerDialog.Builder () {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        final DatePickerDialog reminderDialog = (DatePickerDialog) fragment.getDialog();
                        Date d = new Date();
                        System.out.println(">>>>>>>>>time : " + reminderDialog.getDate());
                        System.out.println(">>>>>>>>>curr : " + d.getTime());

                        // The else-if condition is the exact opposite of this one, so each pick
                        // either shows the error toast or opens the time picker, never both.
                        if (reminderDialog.getDate() <= d.getTime()) {
                            Toast.makeText(InterventionEditActivity.this, "date invalide", Toast.LENGTH_SHORT).show();
                        } else if (reminderDialog.getDate() > d.getTime()) {

                            // reminderDialog is final so this inner builder can still read the
                            // date picked in the outer dialog when the time is confirmed.
                            TimePickerDialog.Builder timeBuilder = new TimePickerDialog.Builder () {
                                @Override
                                public void onPositiveActionClicked(DialogFragment fragment) {
                                    TimePickerDialog timeDialog = (TimePickerDialog) fragment.getDialog();
                                    int hours = timeDialog.getHour();
                                    int minutes = timeDialog.getMinute();
                                    // "%02d" pads both parts to two digits, so 9 hours and 7
                                    // minutes are written as "09:07" after the formatted day.
                                    dateReminderValue.setText(sdf.format(reminderDialog.getDate()) + " " + String.format("%02d:%02d", hours, minutes));

                                    super.onPositiveActionClicked(fragment);
                                }

                                @Override
                                public void onNegativeActionClicked(DialogFragment fragment) {
                                    super.onNegativeActionClicked(fragment);

                                }
                            };
                            timeBuilder.style(R.style.AppCompatAlertTimeStyle);
                            timeBuilder.positiveAction("OK")
                                    .negativeAction("ANNULER");
                            DialogFragment timeFragment = DialogFragment.newInstance(timeBuilder);
                            timeFragment.show(getSupportFragmentManager(), null);
                        }
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                }
                        ;
                builder.style(R.style.AppCompatAlertDialogStyle);
                builder.positiveAction("OK")
                        .negativeAction("ANNULER");
                DialogFragment dateFragment = DialogFragment.newInstance(builder);
                dateFragment.show(getSupportFragmentManager(), null);

            }
        });


    }


    //Show spinner of user cars
    public void showSpinner() {
        //check if we can use spinner car.
        if (getIntent().hasExtra("spinner")) {
            spVehicle_id_layout.setVisibility(View.VISIBLE);
            VehiculeDao vehiculeDao = new VehiculeDao(InterventionEditActivity.this);
            vehicules = vehiculeDao.select();

            List<String> car = new ArrayList<String>();
            // When the DAO gives null, the adapter gets an empty list and the spinner shows no
            // choices.
            if (vehicules != null) {
                for (int i = 0; i < vehicules.size(); i++) {
                    car.add(vehicules.get(i).getMarque() + " - " + vehicules.get(i).getModel() + " (" + vehicules.get(i).getImmatricule() + ")");
                }
            }
            // Creating adapter for spinner
            final ArrayAdapter<String> adapterCar = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, car);

            // Drop down layout style - list view with radio button
            adapterCar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spinnerCar.setAdapter(adapterCar);


            spinnerCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The label list was built in the same order as vehicules, so the spinner
                    // position indexes vehicules directly.
                    selectedVehicule = vehicules.get(position);
                    OperationDao operationDao = new OperationDao(InterventionEditActivity.this);
                    // A result of 0 is taken as no fuel operation recorded. For example 0 with a
                    // vehicle mileage of 42000 shows and stores 42000, and any other result is
                    // used as it is.
                    lastMilageValue = operationDao.getLastOperationCarburant(selectedVehicule.getId_server());
                    if (lastMilageValue == 0) {
                        lastMilage.setText("dernier Kilométrage : " + selectedVehicule.getMilage());
                        lastMilageValue = selectedVehicule.getMilage();
                    } else {
                        lastMilage.setText("dernier Kilométrage : " + lastMilageValue);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            spinnerCar.setVisibility(View.GONE);
            // Without the "spinner" extra, the vehicle is the operation's own.
            selectedVehicule = Utils.getVehiculeById(operationToEdit.getVehicule_id());
            OperationDao operationDao = new OperationDao(InterventionEditActivity.this);
            // selectedVehicule must resolve here, because its server id is used at once for the
            // mileage lookup and later for any reminder.
            lastMilageValue = operationDao.getLastOperationCarburant(selectedVehicule.getId_server());
            if (lastMilageValue == 0) {
                lastMilage.setText("dernier Kilométrage : " + selectedVehicule.getMilage());
                lastMilageValue = selectedVehicule.getMilage();
            } else {
                lastMilage.setText("dernier Kilométrage : " + lastMilageValue);
            }
        }
    }

    //Show spinner of type of intervention.
    public void loadSpinnerType() {

        // The order of the entries fixes the positions 0 to 5 that onCreate's setSelection calls
        // and addIntervention's switch depend on. Entry 0 is only a prompt.
        List<String> type = new ArrayList<String>();
        type.add("Choisir une opération");
        type.add("Entretien");
        type.add("Lavage");
        type.add("Vidange");
        type.add("Gonflage");
        type.add("Autre");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, type);
        // Creating adapter for spinner
        // Drop down layout style - list view with radio button
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinnerType.setAdapter(adapter);

        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The branch is chosen by the label text. Only visibility and focus change, except
                // for Gonflage, which also sets the price text to "0".
                if (spinnerType.getSelectedItem().toString().equals("Vidange")) {
                    editComment.setVisibility(View.VISIBLE);
                    editMilage.setVisibility(View.VISIBLE);
                    indice_milage.setVisibility(View.VISIBLE);
                    check_by_date.setVisibility(View.VISIBLE);
                    check_by_milage.setVisibility(View.VISIBLE);
                    editPrice.setVisibility(View.VISIBLE);
                    indice_price.setVisibility(View.VISIBLE);
                    lastMilage.setVisibility(View.VISIBLE);
                    editMilage.requestFocus();
                    editAutre.setVisibility(View.GONE);

                } else if (spinnerType.getSelectedItem().toString().equals("Autre")) {
                    editComment.setVisibility(View.VISIBLE);
                    editMilage.setVisibility(View.GONE);
                    indice_milage.setVisibility(View.GONE);
                    check_by_date.setVisibility(View.GONE);
                    check_by_milage.setVisibility(View.GONE);
                    editPrice.setVisibility(View.VISIBLE);
                    indice_price.setVisibility(View.VISIBLE);
                    lastMilage.setVisibility(View.GONE);
                    editAutre.setVisibility(View.VISIBLE);
                    editAutre.requestFocus();
                } else if (spinnerType.getSelectedItem().toString().equals("Gonflage")) {

                    editMilage.setVisibility(View.GONE);
                    check_by_date.setVisibility(View.GONE);
                    check_by_milage.setVisibility(View.GONE);
                    lastMilage.setVisibility(View.GONE);
                    indice_milage.setVisibility(View.GONE);
                    editAutre.setVisibility(View.GONE);
                    editPrice.setText("0");
                    editPrice.setVisibility(View.GONE);
                    indice_price.setVisibility(View.GONE);
                    editComment.requestFocus();
                } else {
                    editComment.setVisibility(View.VISIBLE);
                    editAutre.setVisibility(View.GONE);
                    editMilage.setVisibility(View.GONE);
                    indice_milage.setVisibility(View.GONE);
                    editPrice.setVisibility(View.VISIBLE);
                    indice_price.setVisibility(View.VISIBLE);
                    lastMilage.setVisibility(View.GONE);
                    editPrice.requestFocus();
                }
            }

            // Only a toast is shown here, and the current field layout stays as it was.
            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(InterventionEditActivity.this, "Choisir le type de l'opération", Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Reads the form and routes it by type position. The date is rebuilt from the picked day plus
     * the kept hour, and the rating is cast to int, so 3.5 stars is saved as 3.
     */
    public void addIntervention(int position) {


        String strOperation = spinnerType.getSelectedItem().toString();
        String strComment = editComment.getText().toString();
        String strDate = DateConvertor.dateToSave(txtDateFuel + " " + txtHourFuel);
        // Types other than Vidange keep "0" so Long.parseLong in saveIntervention always gets a number.
        String strMilage = "0";
        String strPrice = editPrice.getText().toString();

        int valRate = (int) rate.getRating();

        // Entretien and Lavage need only a price. Vidange needs the mileage checks and may add a
        // reminder. Gonflage is saved without checks. Autre needs both a name and a price.
        switch (position) {
            case 1:
            case 2:
                if (sivalideEntries1(strPrice))
                    saveIntervention(strComment, strOperation, strDate, valRate, strPrice, strMilage);
                break;
            case 3:
                strMilage = editMilage.getText().toString();
                // The reminder is written only after the operation is saved, and only when the
                // date option is checked and a reminder date and time were picked.
                if (sivalideEntries2(strMilage, strPrice)) {
                    saveIntervention(strComment, strOperation, strDate, valRate, strPrice, strMilage);

                    if (check_by_date.isChecked()) {

                        if (!dateReminderValue.getText().toString().isEmpty()) {
                            RappelDocument rappelDocument;
                            RappelDocumentDao rappelDocumentDao = new RappelDocumentDao(InterventionEditActivity.this);
                            rappelDocument = new RappelDocument();
                            rappelDocument.setVehicule_id(selectedVehicule.getId_server());
                            rappelDocument.setSubject("Rappel Vidange");
                            // The note carries the entered mileage, so an input of 45000 gives
                            // "Vidange pour 45000KM".
                            rappelDocument.setNote("Vidange pour " + strMilage + "KM");
                            rappelDocument.setDate(DateConvertor.dateToSave(dateReminderValue.getText().toString()));
                            rappelDocument.setVehicule_id(selectedVehicule.getId_server());
                            rappelDocumentDao.saveRappel(rappelDocument, null);


                        }
                    }
                }
                break;
            case 4:
                strPrice = "0";
                saveIntervention(strComment, strOperation, strDate, valRate, strPrice, strMilage);
                break;
            case 5:
                strOperation = editAutre.getText().toString();
                if (sivalideEntries3(strOperation) && sivalideEntries1(strPrice))
                    saveIntervention(strComment, strOperation, strDate, valRate, strPrice, strMilage);
                break;
        }
    }

    /**
     * Overwrites the loaded entity's fields and passes that same object to editOperation. Both
     * strPrice and strMilage must be numeric text by this point, and the callers above make sure
     * they are.
     */
    public void saveIntervention(String strComment, String strOperation, String strDate, int valRate, String strPrice, String strMilage) {
        OperationDao dao = new OperationDao(InterventionEditActivity.this);
         operationToEdit.setComment(strComment);
        // The price was written with a dot in onCreate, so a value that was not edited parses back
        // to the same number.
        operationToEdit.setPrice(Double.parseDouble(strPrice));
        operationToEdit.setType(strOperation);
        operationToEdit.setDate(strDate);
        operationToEdit.setRate(valRate);
        operationToEdit.setMilage(Long.parseLong(strMilage));
        // Iskm is the reminder distance only while the mileage option of a Vidange is checked, and
        // 0 otherwise. This is the same rule onCreate reads back.
        if(check_by_milage.isChecked() && spinnerType.getSelectedItemPosition() == 3)
            operationToEdit.setIskm(Integer.parseInt(et_kilometrage_value.getText().toString()));
        else
            operationToEdit.setIskm(0);

        System.out.println(operationToEdit);

        dao.editOperation(operationToEdit);
    }

    /**
     * Marks the price field with an error message and focuses it, so the user sees why nothing was
     * saved.
     */
    public boolean sivalideEntries1(String strPrice) {
        boolean flag = true;
        // Only an empty price is rejected here. Any other text reaches Double.parseDouble in
        // saveIntervention.
        if (strPrice.isEmpty() && strPrice.equals("")) {
            flag = false;
            editPrice.requestFocus();
            editPrice.setError("Veuillez saisir le prix de l'opération!");

        }
        return flag;
    }

    /**
     * The checks run in order, and the first one that fails sets its field's error and returns
     * false. The mileage may equal lastMilageValue but not be lower: with a last value of 42000,
     * 42000 passes and 41000 fails.
     */
    public boolean sivalideEntries2(String strMilage, String strPrice) {
        boolean flag = false;
        if (strMilage.isEmpty() && strMilage.equals("")) {
            flag = false;
            editMilage.requestFocus();
            editMilage.setError("Veuillez saisir le kilométrage!");

        } else if (lastMilageValue > Integer.parseInt(strMilage)) {
            flag = false;
            editMilage.requestFocus();
            editMilage.setError("Veuillez saisir un kilométrage valide!");
        } else if (strPrice.isEmpty() && strPrice.equals("")) {
            flag = false;
            editPrice.requestFocus();
            editPrice.setError("Veuillez saisir le prix de l'opération!");

        } else if (check_by_milage.isChecked() && et_kilometrage_value.getText().toString().isEmpty()) {
            flag = false;
            et_kilometrage_value.requestFocus();
            et_kilometrage_value.setError("Veuillez saisir le kilométrage de rappel!");
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Used only for the Autre type, where the name typed in editAutre replaces the spinner label
     * as the stored type.
     */
    public boolean sivalideEntries3(String strOperation) {
        boolean flag = true;
        if (strOperation.isEmpty() && strOperation.equals("")) {
            flag = false;
            editAutre.requestFocus();
            editAutre.setError("Veuillez saisir le nom de l'opération!");

        }
        return flag;
    }

    /**
     * The action bar's Home item closes the screen without saving, like Cancel. Every item still
     * goes on to the superclass handler.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
