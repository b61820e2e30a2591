/*
 * Edits an existing fuel operation. onCreate loads the Operation whose id arrives in the "id"
 * extra, fills the mileage, price, comment, full-tank box and date from it, then wires the cancel,
 * save and date-pick listeners. showSpinner runs before the fields are filled and sets
 * selectedVehicule and lastMilageValue, the lowest mileage that isValidEntries will accept. On
 * save the form values are written back into the same loaded Operation object, which is then
 * passed to OperationDao.editOperation. The stored hour is kept separately and reattached to
 * whichever date is shown, so picking a new date never changes the hour.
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
import java.util.Date;
import java.util.List;

public class CarburantEditActivity extends AppCompatActivity {

    private EditText editMilage;
    private EditText editPrice;
    private EditText editComment;
    private Button btnSave;
    private Button btnCancel;
    private RelativeLayout spinnerCarContainer;
    private Spinner spinnerCar;
    private TextView dateFuel;
    private android.widget.TextView lastMilage;
    private android.widget.TextView displayDateFuel;
    /**
     * Date text as shown to the user; the date listener splits it on "/" into day, month and year,
     * and picked dates are written back in the same dd/MM/yyyy form.
     */
    private String txtDateFuel;
    private android.widget.TextView tv_km_unit;
    private android.widget.TextView tv_price_unit;
    public CheckBox checkFull;
    public CheckBox checkStation;
    /**
     * Time part of the stored date, taken once in onCreate; nothing in this screen changes it, so
     * a save always reuses the original hour.
     */
    private String txtHourFuel;
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy"),
            stf = new SimpleDateFormat("HH:mm");
    List<Vehicule> vehicules;
    Vehicule selectedVehicule;
    Operation operationToEdit;
    /**
     * Mileage floor for validation; it starts at 0 and showSpinner replaces it, e.g. a floor of
     * 45000 makes 44999 fail and 45000 pass.
     */
    long lastMilageValue = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carburant_add);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>Modifier Carburant</font>"));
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
        btnSave.setText("Modifier");

        checkFull = (CheckBox) findViewById(R.id.check_full);
        checkStation = (CheckBox) findViewById(R.id.check_total);
        checkStation.setVisibility(View.GONE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String devise = prefs.getString("devise","DT");
        tv_price_unit.setText(devise);

        String kmunit = prefs.getString("distance","KM");
        tv_km_unit.setText(kmunit);

        // The launching intent must carry extras holding the operation's id as a long under "id";
        // the Operation is loaded by that id.
        Bundle bun = this.getIntent().getExtras();
        long id_operation_to_edit = bun.getLong("id");
        operationToEdit = Operation.load(Operation.class, id_operation_to_edit);

        // Must run after operationToEdit is loaded, because the no-spinner path reads the
        // operation's vehicle id and mileage to find the floor.
        showSpinner();
        // The stored date is expected as a date part and a time part separated by a space; element
        // 0 feeds the display and element 1 becomes the kept hour.
        String line[] = operationToEdit.getDate().split(" ");

        txtDateFuel = DateConvertor.dateToShow(line[0]);
        txtHourFuel = line[1];
        displayDateFuel.setText(txtDateFuel);
        editMilage.setText(operationToEdit.getMilage()+"");
        editComment.setText(operationToEdit.getComment()+"");
        // Three decimals, with any comma turned into a dot so the text parses again on save; in a
        // locale with a decimal comma, 12.5 becomes "12,500" and then "12.500".
        editPrice.setText(""+String.format("%.3f", operationToEdit.getPrice()).replace(",","."));
        // The full-tank flag is stored as an int, with 1 meaning checked and any other value
        // unchecked.
        if (operationToEdit.getFull() == 1)
            checkFull.setChecked(true);
        else
            checkFull.setChecked(false);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strMilage = editMilage.getText().toString();
                String strComment = editComment.getText().toString();
                String strPrice = editPrice.getText().toString();
                // Built from the shown date plus the kept hour before validation, so a changed
                // date is saved together with the original time.
                String strDate = DateConvertor.dateToSave(txtDateFuel + " " + txtHourFuel);

                OperationDao dao = new OperationDao(CarburantEditActivity.this);
                // Parsing happens only after validation passes; on failure isValidEntries has
                // already set the error or shown the message and nothing is written.
                if (isValidEntries(strMilage, strPrice, txtDateFuel, txtHourFuel)) {
                    operationToEdit.setMilage(Long.parseLong(strMilage));
                    operationToEdit.setPrice(Double.parseDouble(strPrice));
                    operationToEdit.setFull(checkFull.isChecked() ? 1 : 0);
                    operationToEdit.setComment(strComment);
                    operationToEdit.setDate(strDate);
                    System.out.println(operationToEdit);
                    dao.editOperation(operationToEdit);
                }
            }
        });

        dateFuel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Seeds the picker with the date on screen; the builder's month is zero-based,
                // hence the -1 below, so a shown month of 3 opens at index 2.
                String theDate[] = displayDateFuel.getText().toString().split("/");
                Dialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {

                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        // A picked instant equal to or later than now is refused with a toast, and
                        // the previous date stays on screen.
                        if (new Date(dialog.getDate()).compareTo(new Date())>=0) {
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
                }.date(Integer.parseInt(theDate[0]), Integer.parseInt(theDate[1])-1, Integer.parseInt(theDate[2]));

                builder.style(R.style.AppCompatAlertDialogStyle);
                builder.positiveAction("OK").negativeAction("ANNULER");

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);

            }
        });
    }
    /**
     * Checks run in a fixed order and stop at the first failure, which focuses the field and sets
     * its error or shows a message; true is returned only if every check passes. The mileage is
     * compared as a double against lastMilageValue, so a value equal to the floor is accepted.
     */
    public boolean isValidEntries(String strMilage, String strPrice, String strDate, String strTime){
        boolean result = false;
        if(strMilage.isEmpty() || strMilage.equals("")){
            editMilage.requestFocus();
            editMilage.setError("Veuillez saisir le kilométrage!");
        }else if(lastMilageValue > Double.parseDouble(strMilage)){
            editMilage.requestFocus();
            editMilage.setError("Veuillez saisir un kilométrage valide!");
        }else if (strPrice.isEmpty() || strPrice.equals("")) {
            editPrice.requestFocus();
            editPrice.setError("Veuillez saisir le prix !");
        }else if(strDate.isEmpty() || strDate.equals("")){
            Utils.showMessage(this, "veuillez sélectionner la date !");
        }else if(strTime.isEmpty() || strTime.equals("")){
            Utils.showMessage(this, "veuillez sélectionner l'heure !");
        }else{
            result = true;
        }
        return result;
    }



    /**
     * With a "spinner" extra the user picks the vehicle; otherwise the operation's own vehicle
     * is used. In both paths a floor of 0 (no fill-up found) falls back
     * to the vehicle's own mileage.
     */
    public void showSpinner() {
        // Spinner path: the user chooses the vehicle, and the floor is recomputed on each
        // selection rather than once.
        if (getIntent().hasExtra("spinner")==true) {
            spinnerCarContainer.setVisibility(View.VISIBLE);
            // The labels are added in the same order as vehicules, so a spinner position indexes
            // both lists; when select returns null the spinner is left empty.
            vehicules = new VehiculeDao(this).select();
            List<String> car = new ArrayList<String>();
            if (vehicules != null) {
                Log.e("vehicule size", "" + vehicules.size());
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
                    selectedVehicule = vehicules.get(position);
                    // Here the floor is the mileage the DAO reports as the vehicle's last fuel
                    // operation, looked up by the vehicle's server id.
                    lastMilageValue = new OperationDao(CarburantEditActivity.this).getLastOperationCarburant(selectedVehicule.getId_server());
                    if(lastMilageValue == 0){
                        lastMilage.setText("dernier Kilométrage : "+selectedVehicule.getMilage());
                        lastMilageValue =  selectedVehicule.getMilage();
                    }else{
                        lastMilage.setText("dernier Kilométrage : "+lastMilageValue);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }else {
            spinnerCarContainer.setVisibility(View.GONE);
            // No-spinner path: the vehicle is the one the edited operation belongs to; the loop
            // below treats lastMilageValue as a running maximum starting from 0.
            selectedVehicule = Utils.getVehiculeById(operationToEdit.getVehicule_id());
            // The floor is the fill-up before the edited one: the highest mileage of the vehicle's
            // other fill-ups below its own, so an older one or a typo in the last one can be fixed.
            for (Operation op : new OperationDao(CarburantEditActivity.this).getCarburant(selectedVehicule.getId_server()))
                if (op.getMilage() < operationToEdit.getMilage())
                    lastMilageValue = Math.max(lastMilageValue, op.getMilage());
            if(lastMilageValue == 0){
                lastMilage.setText("dernier Kilométrage : "+selectedVehicule.getMilage());
                lastMilageValue =  selectedVehicule.getMilage();
            }else{
                lastMilage.setText("dernier Kilométrage : "+lastMilageValue);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow closes the screen; the super call still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
