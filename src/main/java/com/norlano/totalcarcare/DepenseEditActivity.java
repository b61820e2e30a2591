/*
 * Loads one saved expense by the "id" long extra, fills the form with its date, comment and price,
 * and writes the edited values back through OperationDao when the user saves. The loaded Operation
 * is the shared state: showSpinner reads its vehicle id, so it runs only after the load. The date
 * picker and the save handler share txtDateFuel, the date in dd/MM/yyyy display form, which save
 * converts with DateConvertor.dateToSave. The vehicle written on save is selectedVehicule, set
 * either by the spinner listener or, when the picker is hidden, from the operation's own vehicle
 * id.
 */
package com.norlano.totalcarcare;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DepenseEditActivity extends AppCompatActivity {

    private Button btnSave;
    private Button btnCancel;
    private EditText editPrice;
    private EditText editComment;
    private Spinner spinnerCar;

    List<Vehicule> vehicules;
    Vehicule selectedVehicule;
    private RelativeLayout spinnerCarContainer;

    private TextView dateFuel;
    private android.widget.TextView displayDateFuel;
    private android.widget.TextView tv_price_unit;
    private TextView hourFuel;
    private android.widget.TextView displayHourFuel;
    /**
     * Display-form date (dd/MM/yyyy), set from the loaded operation and replaced by each accepted
     * picker choice; the picker parses it back by splitting on "/".
     */
    private String txtDateFuel;
    private String finalDateFuel;
    /**
     * Formats the millisecond date returned by the picker into the same dd/MM/yyyy form that
     * txtDateFuel holds.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    SimpleDateFormat stf = new SimpleDateFormat("HH:mm");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depense_add);

        /*---------------- toolbar ------------------*/
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>Modifier Dépense</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        /*-------------------------------------------*/

        btnSave = (Button) findViewById(R.id.btn_save);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        editPrice = (EditText) findViewById(R.id.et_price_fuel);
        editComment = (EditText) findViewById(R.id.et_comment_fuel);
        spinnerCar = (Spinner) findViewById(R.id.spVehicleFuel_id);
        spinnerCarContainer = (RelativeLayout)findViewById(R.id.spinner_container);


        //date components
        dateFuel = (TextView) findViewById(R.id.txt_date_fuel);
        displayDateFuel = (android.widget.TextView) findViewById(R.id.txt_date_final_fuel);
        tv_price_unit= (android.widget.TextView) findViewById(R.id.tv_price_unit);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Currency label shown beside the price field, with "DT" when no "devise" preference is
        // stored.
        String devise = prefs.getString("devise","DT");
        tv_price_unit.setText(devise);

        btnSave.setText("Modifier");
        long id_operation_to_edit=this.getIntent().getExtras().getLong("id");
       // Must be loaded before showSpinner, which reads this operation's vehicle id.
       operationToEdit= Operation.load(Operation.class,id_operation_to_edit);
       showSpinner();
        // Only the text before the first space is kept as the date, so any time part of the stored
        // value is dropped.
        String [] all=operationToEdit.getDate().split(" ");
        txtDateFuel=DateConvertor.dateToShow(all[0]);
       displayDateFuel.setText(txtDateFuel);
        editComment.setText(""+operationToEdit.getComment());

        // %.3f follows the default locale, so 12.5 can come out as "12,500"; replacing the comma
        // gives "12.500", which Double.parseDouble on save can read.
        editPrice.setText(""+String.format("%.3f", operationToEdit.getPrice()).replace(",","."));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String strComment=editComment.getText().toString();
                String strPrice=editPrice.getText().toString();
                // Converted back to storage form here, before validation; validation itself checks
                // the display-form txtDateFuel.
                String strDate= DateConvertor.dateToSave(txtDateFuel);
                OperationDao dao=new OperationDao(DepenseEditActivity.this);
                if(isValidEntries(strPrice,strComment,txtDateFuel))
                {
                    // The date, comment, price and vehicle are copied into the loaded operation,
                    // so editOperation updates the same record rather than a new one.
                    operationToEdit.setPrice(Double.parseDouble(strPrice));
                    operationToEdit.setComment(strComment);
                    operationToEdit.setDate(strDate);
                    // The server-side id is stored, matching what showSpinner compares against
                    // when it preselects a vehicle.
                    operationToEdit.setVehicule_id(selectedVehicule.getId_server());
                    System.out.println(operationToEdit);

                   dao.editOperation(operationToEdit);

                }

            }

        });
        //Dialog Handling for DatePicker
        dateFuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Splits the shown date into day, month and year so the picker opens on it.
                String[] theDate=displayDateFuel.getText().toString().split("/");


                Dialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        // Both times are cut to whole seconds before comparing, so a picked time
                        // equal to or earlier than now is accepted.
                        long datesystem = Calendar.getInstance().getTimeInMillis() / 1000;
                        long dateSaisie = dialog.getDate() / 1000;

                        //a date after the current time is rejected
                        if (dateSaisie > datesystem) {
                            Toast.makeText(getApplicationContext(), "date invalide", Toast.LENGTH_SHORT).show();
                        } else {
                            txtDateFuel = sdf.format(dialog.getDate());
                            displayDateFuel.setText(txtDateFuel);
                        }

                        // Called in both branches, so the dialog closes even when the date is
                        // rejected, leaving the previous date in place.
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                }.date(Integer.parseInt(theDate[0]), Integer.parseInt(theDate[1])-1, Integer.parseInt(theDate[2]));
                builder.style(R.style.AppCompatAlertDialogStyle);

                builder
                        .positiveAction("OK")
                        .negativeAction("ANNULER");

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);
            }
        });

    }


    /**
     * Only the presence of the "spinner" extra matters, not its value. Without it, the picker
     * stays hidden and the vehicle is the operation's own. Save writes the vehicle to the operation.
     */
    public void showSpinner()
    {
        if(getIntent().hasExtra("spinner"))
        {
            spinnerCarContainer.setVisibility(View.VISIBLE);
            /** car spinner setup */
            VehiculeDao vehiculeDao = new VehiculeDao(this);
            // A null result leaves the label list empty and the spinner with no entries.
            vehicules = vehiculeDao.select();
            List<String> car = new ArrayList<String>();
            if (vehicules != null) {
                for (int i = 0; i < vehicules.size(); i++) {
                    // Each label reads "make - model (plate)", built in the same order as
                    // vehicules so a spinner position indexes both lists alike.
                    car.add(vehicules.get(i).getMarque() + " - " + vehicules.get(i).getModel() + " (" + vehicules.get(i).getImmatricule() + ")");

                }
            }
            ArrayAdapter<String> adapterCar = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, car);
            adapterCar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCar.setAdapter(adapterCar);
            // The operation's own vehicle is selected first, so a save without a pick keeps it.
            for (int i = 0; i < car.size(); i++)
                if (vehicules.get(i).getId_server() == operationToEdit.getVehicule_id())
                    spinnerCar.setSelection(i);
            spinnerCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Position i maps straight into vehicules because the labels were added in the
                    // same order.
                    selectedVehicule = vehicules.get(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }else {
            spinnerCarContainer.setVisibility(View.GONE);
            // With no picker shown, the vehicle is looked up from the operation's stored id so
            // save writes the same vehicle back.
            selectedVehicule=Utils.getVehiculeById(operationToEdit.getVehicule_id());
        }
    }

    /**
     * Checks price, then comment, then date, and stops at the first empty one: the price and
     * comment fields get focus and an error, while an empty date only shows a message. Returns
     * true only when all three are non-empty; the price is not checked for being numeric here.
     */
    public boolean isValidEntries(String strPrice, String strComment, String strDate) {
        boolean isValid = false;
        if (strPrice.isEmpty() || strPrice.equals("")) {
            editPrice.requestFocus();
            editPrice.setError("Veuillez saisir le prix !");
        } else {
            if (strComment.isEmpty() || strComment.equals("")) {
                editComment.requestFocus();
                editComment.setError("Veuillez saisir un titre indicatif pour cette dépense !");
            } else {
                if (strDate.isEmpty() || strDate.equals("")) {
                    Utils.showMessage(this, "veuillez sélectionner la date !");
                } else
                    isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Set in onCreate from the "id" extra and used afterwards by showSpinner and the save handler.
     */
    Operation operationToEdit;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes the screen without saving, like the cancel
        // button.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
