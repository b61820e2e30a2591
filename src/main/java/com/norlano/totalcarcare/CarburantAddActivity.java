/*
 * Android screen that records one fuel purchase for a vehicle. onCreate finds the views, shows the
 * currency and distance units read from default shared preferences, fills the station
 * autocomplete, then fixes the vehicle and its mileage floor in showSpinner. The save button runs
 * isValidEntries against that floor and then asks for confirmation before building an Operation
 * and storing it through OperationDao. txtDateFuel and txtHourFuel are shared state: both start at
 * the current moment, and the date picker or the cancel button can later replace txtDateFuel.
 */
package com.norlano.totalcarcare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.StationDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Station;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CarburantAddActivity extends AppCompatActivity {
    private Button btnSave, btnCancel;
    private EditText editPrice, editMilage, editComment;
    private android.widget.TextView tv_km_unit, tv_price_unit;
    private Spinner spinnerCar;
    public CheckBox checkFull;
    public CheckBox checkStation;
    private RelativeLayout spinnerCarContainer;
    private TextView dateFuel;
    private TextView hourFuel;
    private android.widget.TextView displayDateFuel, lastMilage;
    /**
     * Date text in sdf form and time text in stf form. On save they are joined with one space and
     * passed to DateConvertor.dateToSave. Only onCreate sets txtHourFuel, so the saved time is
     * always the moment the screen opened.
     */
    private String finalDateFuel;private String txtDateFuel,txtHourFuel;
    /**
     * Day/month/four-digit-year and 24-hour hour:minute patterns, used both for display and for
     * the text handed to DateConvertor.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    SimpleDateFormat stf = new SimpleDateFormat("HH:mm");

    /**
     * Filled only in spinner mode by showSpinner. The spinner positions index this list directly.
     */
    List<Vehicule> vehicules;
    List<Station> stations;
    /**
     * Set either by a spinner selection or from HomeFragment.selectedVehicule. The save step reads
     * its server id.
     */
    Vehicule selectedVehicule;
    AutoCompleteTextView autoCompleteStation;
    private android.widget.TextView displayHourFuel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carburant_add);
        // Gives the action bar a translucent white background. The title colour comes from an HTML
        // font tag passed through Html.fromHtml.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>Ajouter Carburant</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        btnSave = (Button) findViewById(R.id.btn_save);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        editPrice = (EditText) findViewById(R.id.et_price_fuel);
        editComment = (EditText) findViewById(R.id.et_comment_fuel);
        editMilage = (EditText) findViewById(R.id.et_milage_carb);
        spinnerCar = (Spinner) findViewById(R.id.spVehicleFuel_id);
        spinnerCarContainer = (RelativeLayout) findViewById(R.id.spinner_container);

        dateFuel = (TextView) findViewById(R.id.txt_date_fuel);
        lastMilage = (android.widget.TextView) findViewById(R.id.txt_last_milage);
        displayDateFuel = (android.widget.TextView) findViewById(R.id.txt_date_final_fuel);
        tv_km_unit = (android.widget.TextView) findViewById(R.id.tv_km_unit);
        tv_price_unit = (android.widget.TextView) findViewById(R.id.tv_price_unit);
        checkFull = (CheckBox) findViewById(R.id.check_full);
        autoCompleteStation = (AutoCompleteTextView) findViewById(R.id.sp_station);
        checkStation = (CheckBox) findViewById(R.id.check_total);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Both unit values only set label text. Price and mileage are stored as typed, with no
        // conversion.
        String devise = prefs.getString("devise", "DT");
        tv_price_unit.setText(devise);

        String kmunit = prefs.getString("distance", "KM");
        tv_km_unit.setText(kmunit);
        // Both calls need the views found above. showSpinner also sets lastMilageValue, which
        // validation relies on.
        loadSpinnerStation();
        showSpinner();

        // Starting both values at now lets the date and time checks in isValidEntries pass without
        // the user opening the picker.
        txtDateFuel = sdf.format(new Date());
        txtHourFuel = stf.format(new Date());
        displayDateFuel.setText(sdf.format(new Date()));
        // The station field is shown only while the box is checked. The same box later decides
        // which station code is saved.
        checkStation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    autoCompleteStation.setVisibility(View.VISIBLE);
                } else {
                    autoCompleteStation.setVisibility(View.GONE);
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String strMilage = editMilage.getText().toString();
                final String strComment = editComment.getText().toString();
                final String strPrice = editPrice.getText().toString();
                // Built before validation from whatever date and time text is current when Save is
                // pressed.
                final String strDate = DateConvertor.dateToSave(txtDateFuel+" "+ txtHourFuel);
                final OperationDao dao = new OperationDao(CarburantAddActivity.this);
                if (isValidEntries(strMilage, strPrice, txtDateFuel,txtHourFuel)) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(CarburantAddActivity.this).create();
                    alertDialog.setMessage("Voulez vous vraiment ajouter ce carburant ?");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "confirmer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Scans every loaded station for an exact, case-sensitive name match
                            // with the typed text. If two stations share a name, the later index
                            // wins because the loop does not stop.
                            Integer id_item=null;
                            for(int i=0;i<stations.size();i++)
                            {
                               if ( stations.get(i).getName().equals( autoCompleteStation.getText().toString()))
                                  id_item=i;
                            }
                            String station="";
                            // With the station box checked, an unmatched name falls back to the
                            // first loaded station. Unchecked, or with no station loaded, the
                            // station code is the fixed string "1000".
                            if(checkStation.isChecked() && !stations.isEmpty()) {
                                if (id_item != null) {
                                    station = (stations.get(id_item).getId_server()) + "";
                                } else {
                                    station = (stations.get(0).getId_server()) + "";

                                }
                            }
                            else
                                station="1000";
                            // Price and mileage are parsed here from text that validation only
                            // checked for being non-empty. The full-tank box becomes 1 or 0. The
                            // activity stays open after saving.
                            Operation operation = new Operation(strComment, "Carburant", strDate,station , Double.parseDouble(strPrice), selectedVehicule.getId_server(), 0, 0, 0, Long.parseLong(strMilage), checkFull.isChecked() ? 1 : 0, 4);
                            dao.saveOperation(operation);
                            // After the insert, asks the DAO for an operation tied to this vehicle
                            // and the entered mileage. When one comes back, an oil-change reminder
                            // notification shows its getIskm value.
                            Operation op=dao.getOperationHaveKm(selectedVehicule.getId_server(),Integer.parseInt(strMilage));
                            if(op!=null)
                                Utils.buildNotif(CarburantAddActivity.this,"Rappel Vidange","kilométrage : "+op.getIskm());
                        }
                    });
                    // Cancel clears the form and puts the date back to today; the unit labels
                    // show the preferences read in onCreate again.
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "annuler", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            editPrice.setText("");
                            editComment.setText("");
                            editMilage.setText("");
                            dateFuel.setText("");
                            // Only the date goes back to today. txtHourFuel keeps its value, and
                            // the station box and station text are left as they were.
                            txtDateFuel = sdf.format(new Date());
                            displayDateFuel.setText(txtDateFuel);
                            tv_km_unit.setText(kmunit);
                            tv_price_unit.setText(devise);

                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }

            }
        });
        dateFuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Material date picker built per tap. Its positive handler validates the chosen
                // day before storing it.
                com.rey.material.app.Dialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        // Both times are cut to whole seconds before comparing. Only a date up to
                        // the current second (today or an earlier day) is taken. Otherwise a toast
                        // shows and txtDateFuel keeps its previous value.
                        long datesystem = Calendar.getInstance().getTimeInMillis() / 1000;
                        long dateSaisie = dialog.getDate() / 1000;
                        if (dateSaisie > datesystem)
                            Toast.makeText(getApplicationContext(), "date invalide", Toast.LENGTH_SHORT).show();
                        else {
                            txtDateFuel = sdf.format(dialog.getDate());
                            displayDateFuel.setText(txtDateFuel);
                        }
                        // Called on both branches, so the picker closes whether or not the date
                        // was accepted.
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                };

                // The style, the button labels and showing through the support fragment manager
                // follow the library's builder-then-fragment order.
                builder.style(R.style.AppCompatAlertDialogStyle);
                builder.positiveAction("OK")
                        .negativeAction("ANNULER");
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);
            }
        });

    }

    private void confirm(final OperationDao dao, String strMilage, String strPrice, String strComment,
                         String strDate) {
    }

    /**
     * Floor for a new mileage entry. It stays 0 until showSpinner or a spinner selection sets it.
     * A value equal to the floor is accepted.
     */
    long lastMilageValue=0;

    /**
     * Checks mileage presence, mileage against lastMilageValue, price, date and time, in that
     * order, and stops at the first failure with a field error or message. Example: with a floor
     * of 12000, "11500" puts an error on the mileage field and returns false, while "12000" goes
     * on to the price check.
     */
    public boolean isValidEntries(String strMilage, String strPrice, String strDate,String strTime) {
        boolean valid = false;
        if (!strMilage.isEmpty() && !strMilage.equals("")) {
            // Integer.parseInt reads the typed mileage here, while the save step uses
            // Long.parseLong on the same text.
            if (lastMilageValue > Integer.parseInt(strMilage)) {
                editMilage.requestFocus();
                editMilage.setError("Veuillez saisir un kilométrage valide!");
            } else if (!strPrice.isEmpty() && !strPrice.equals("")) {
                if (!strDate.isEmpty() && !strDate.equals("")) {
                    if (!strTime.isEmpty() && !strTime.equals("")) {
                        valid = true;
                    } else {
                        Utils.showMessage(CarburantAddActivity.this, "veuillez sélectionner l'heure !");
                    }
                } else {
                    Utils.showMessage(CarburantAddActivity.this, "veuillez sélectionner la date !");
                }
            } else {
                editPrice.requestFocus();
                editPrice.setError("Veuillez saisir le prix !");
            }
        } else {
            editMilage.requestFocus();
            editMilage.setError("Veuillez saisir le kilométrage!");
        }
        return valid;
    }

    /**
     * Chooses the vehicle. With a "spinner" extra on the launching intent, the user picks from
     * every stored vehicle. Without it, the vehicle already chosen on the home fragment is used.
     * Either way, lastMilage shows the floor, which is also stored in lastMilageValue.
     */
    public void showSpinner() {
        if (getIntent().hasExtra("spinner")) {
            spinnerCarContainer.setVisibility(View.VISIBLE);

            VehiculeDao dao = new VehiculeDao(this);
            vehicules = dao.select();

            List<String> car = new ArrayList<String>();

            // A null result leaves the spinner empty, so no selection callback fires and
            // selectedVehicule stays unset.
            if (vehicules != null) {
                for (int i = 0; i < vehicules.size(); i++) {
                    // Each label reads "make - model (plate)", added in list order so a spinner
                    // position maps back to the same vehicule index.
                    car.add(vehicules.get(i).getMarque() + " - " + vehicules.get(i).getModel() + " (" +
                            vehicules.get(i).getImmatricule() + ")");
                }
            }

            ArrayAdapter<String> adapterCar = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, car);
            adapterCar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerCar.setAdapter(adapterCar);
            spinnerCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedVehicule = vehicules.get(position);
                    // The DAO's last fuel mileage for the vehicle. Zero is taken as no fuel
                    // record, and the vehicle's own mileage becomes the floor instead. For
                    // example, a result of 0 with a vehicle mileage of 8000 shows and enforces
                    // 8000.
                    lastMilageValue =new OperationDao(CarburantAddActivity.this).getLastOperationCarburant(selectedVehicule.getId_server());
                    if(lastMilageValue==0) {
                        lastMilage.setText("dernier Kilométrage : " + selectedVehicule.getMilage());
                        lastMilageValue = selectedVehicule.getMilage();

                    }
                    else
                        lastMilage.setText("dernier Kilométrage : " + lastMilageValue);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            spinnerCarContainer.setVisibility(View.GONE);
            // Reads the static selection held by HomeFragment. This path then repeats the same
            // last-fuel-or-vehicle-mileage fallback.
            selectedVehicule = HomeFragment.selectedVehicule;
            lastMilageValue=new OperationDao(CarburantAddActivity.this).getLastOperationCarburant(selectedVehicule.getId_server());
            if(lastMilageValue==0) {
                lastMilage.setText("dernier Kilométrage : " + selectedVehicule.getMilage());
                lastMilageValue = selectedVehicule.getMilage();
            }
            else
                lastMilage.setText("dernier Kilométrage : " + lastMilageValue);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action-bar up arrow closes the screen, the same as the cancel button.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Loads every stored station into the autocomplete. The save step matches the typed text
     * against names in this same list rather than relying on the item the user tapped.
     */
    public void loadSpinnerStation() {
        StationDao dao = new StationDao(this);
        stations = dao.select();
        List<String> stas = new ArrayList<String>();
        if (stations != null) {
            Log.e("vehicule size", stations.size() + "");
            for (int i = 0; i < stations.size(); i++) {
                stas.add(stations.get(i).getName());
            }
        }

        // Suggestion rows use the app's cell layout. The strings keep the same order as stations.
        ArrayAdapter<String> adapterStation = new ArrayAdapter<String>(getApplicationContext(),R.layout.cell_auto_complete, stas);

        autoCompleteStation.setAdapter(adapterStation);
        // Suggestions appear after a single typed character.
        autoCompleteStation.setThreshold(1);
        autoCompleteStation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterview, View view,
                                    int position, long id) {
                InputMethodManager imm = (InputMethodManager) CarburantAddActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Picking a suggestion toggles the soft keyboard's visibility rather than forcing
                // a fixed state.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });
    }

}
