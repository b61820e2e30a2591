/*
 * Creates a new expense operation for a vehicle. onCreate shows the currency unit from
 * preferences, resolves the vehicle through showSpinner and sets the date and hour to the moment
 * the screen opens. On save, isValidEntries checks price, title, date and hour in that order, then
 * an Operation of type "D" is built and handed to OperationDao.saveOperation. The vehicle comes
 * from a spinner when the "spinner" extra is present, otherwise from
 * HomeFragment.selectedVehicule. Only the date can be changed afterwards, and the hour captured at
 * creation is kept.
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
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DepenseAddActivity extends AppCompatActivity {
    private EditText editPrice;
    private EditText editComment;
    private Button btnSave;
    private Button btnCancel;
    private RelativeLayout spinnerCarContainer;
    private Spinner spinnerCar;
    private TextView dateFuel, hourFuel;
    private android.widget.TextView displayDateFuel;
    android.widget.TextView tv_price_unit;
    private String txtDateFuel, txtHourFuel, finalDateFuel;
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy"),
            stf = new SimpleDateFormat("HH:mm");
    private android.widget.TextView displayHourFuel;
    List<Vehicule> vehicules;
    /**
     * Read on save for its server id; set by the spinner listener or taken from HomeFragment in
     * showSpinner.
     */
    Vehicule selectedVehicule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depense_add);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>Ajouter Dépense</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSave = (Button) findViewById(R.id.btn_save);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        editPrice = (EditText) findViewById(R.id.et_price_fuel);
        editComment = (EditText) findViewById(R.id.et_comment_fuel);
        spinnerCar = (Spinner) findViewById(R.id.spVehicleFuel_id);
        spinnerCarContainer = (RelativeLayout) findViewById(R.id.spinner_container);
        dateFuel = (TextView) findViewById(R.id.txt_date_fuel);
        displayDateFuel = (android.widget.TextView) findViewById(R.id.txt_date_final_fuel);
        tv_price_unit = (android.widget.TextView) findViewById(R.id.tv_price_unit);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String devise = prefs.getString("devise","DT");
        tv_price_unit.setText(devise);

        showSpinner();
        // Date and hour both default to the current time; the picker later replaces only the date,
        // so txtHourFuel keeps this opening time.
        txtDateFuel = sdf.format(new Date());
        txtHourFuel = stf.format(new Date());
        displayDateFuel.setText(sdf.format(new Date()));

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strComment = editComment.getText().toString();
                String strPrice = editPrice.getText().toString();
                // The saved date string is assembled before validation from the shown date and the
                // opening hour.
                String strDate = DateConvertor.dateToSave(txtDateFuel + " " + txtHourFuel);
                Log.i("TAG", "date = " +strDate);

                OperationDao dao = new OperationDao(DepenseAddActivity.this);
                // Arguments go price first, then comment, matching isValidEntries' parameter
                // order.
                if (isValidEntries(strPrice, strComment, txtDateFuel, txtHourFuel)) {
                    // The comment text serves as the expense's title, which is why validation
                    // refuses an empty comment.
                    Operation operation = new Operation(strComment, "D", strDate, "1000",
                            Double.parseDouble(strPrice), selectedVehicule.getId_server(),
                            0, 0, 0, 4);

                    System.out.println(operation);
                    dao.saveOperation(operation);
                }
            }
        });

        dateFuel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Unlike the fuel edit screen, no date is passed to the builder here, so the
                // picker is not seeded with the date on screen.
                Dialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {

                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                        // Integer division by 1000 drops milliseconds from both sides before
                        // comparing; for example 1500 ms and 1999 ms both become 1.
                        long datesystem = Calendar.getInstance().getTimeInMillis()/1000;
                        long dateSaisie = dialog.getDate()/1000;

                        // Only a date up to the current second (today or an earlier day) is
                        // accepted. A refused pick shows a toast and keeps the previous date.
                        if (dateSaisie>datesystem) {
                            Toast.makeText(getApplicationContext(), "date invalide", Toast.LENGTH_SHORT).show();
                        } else {
                            txtDateFuel = sdf.format(dialog.getDate());
                            displayDateFuel.setText(txtDateFuel);
                        }
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                };

                builder.style(R.style.AppCompatAlertDialogStyle);
                builder.positiveAction("OK").negativeAction("ANNULER");

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);

            }
        });
    }

    /**
     * With a "spinner" extra the user picks from all vehicules; otherwise the vehicle currently
     * selected on the home fragment is used.
     */
    public void showSpinner() {
        if (getIntent().hasExtra("spinner")==true) {
            spinnerCarContainer.setVisibility(View.VISIBLE);
            vehicules = new VehiculeDao(this).select();
            List<String> car = new ArrayList<String>();
            if (vehicules != null) {
                for (int i=0; i<vehicules.size(); i++) {
                    car.add(vehicules.get(i).getMarque() + " - " + vehicules.get(i).getModel() + " (" + vehicules.get(i).getImmatricule() + ")");
                }
            }
            ArrayAdapter<String> adapterCar  = new ArrayAdapter<String>
                    (this, android.R.layout.simple_spinner_item, car);
            adapterCar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCar.setAdapter(adapterCar);

            spinnerCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions line up with vehicules because the label list was built in the
                    // same order; an empty list gives the user nothing to select.
                    selectedVehicule = vehicules.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }else {
            spinnerCarContainer.setVisibility(View.GONE);
            selectedVehicule = HomeFragment.selectedVehicule;
        }
    }

    /**
     * Stops at the first failing check in the order price, comment, date, time, and returns true
     * only when all pass. Only the price and comment fields get an inline error; an empty date or
     * time shows a message instead. Here both are filled in onCreate.
     */
    public boolean isValidEntries(String strPrice, String strComment, String strDate, String strTime){
        boolean result = false;
        if (strPrice.isEmpty() || strPrice.equals("")) {
            editPrice.requestFocus();
            editPrice.setError("Veuillez saisir le prix !");
        }else if (strComment.isEmpty() || strComment.equals("")) {
            editComment.requestFocus();
            editComment.setError("Veuillez saisir un titre indicatif pour cette dépense !");
        } else if(strDate.isEmpty() || strDate.equals("")){
            Utils.showMessage(this, "veuillez sélectionner la date !");
        }else if(strTime.isEmpty() || strTime.equals("")){
            Utils.showMessage(this, "veuillez sélectionner l'heure !");
        }else{
            result = true;
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; super still handles every item afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
