/*
 * Records a car intervention (Entretien, Lavage, Vidange, Gonflage or a named other job) for one
 * vehicle and stores it through OperationDao. onCreate binds the views, sets the price and
 * distance unit labels from shared preferences, fills the vehicle, station and type lists, and
 * then wires the listeners. Save calls addIntervention with the selected type position. That
 * method checks only the fields this type uses, then calls saveIntervention. The vehicle comes
 * from an in-screen spinner when the launching intent carries a "spinner" extra, otherwise from
 * HomeFragment.selectedVehicule, and its last mileage is kept in lastMilageValue for the mileage
 * check. A Vidange can also store a dated reminder through RappelDocumentDao.
 */
package com.norlano.totalcarcare;

import android.content.Context;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.dao.StationDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.entities.Station;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.CheckBox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InterventionAddActivity extends AppCompatActivity {

	private Button btnSave;
	private Button btnCancel;
	private Spinner spinnerCar;
	private EditText editComment;
	private EditText editAutre;
	private EditText editPrice;
	private EditText editMilage;
	private TextView lastMilage;
	/**
	 * Date and time of the intervention as text in the sdf and stf patterns. The date starts as
	 * today and can be changed by the picker; the time stays the moment the screen was built.
	 */
	private String txtDateFuel;
	private String txtHourFuel;
	private Spinner spinnerType;
	private com.rey.material.widget.TextView dateFuel;
	private TextView displayDateFuel;
	private String finalDateFuel;
	/**
	 * Index-aligned with the vehicle spinner rows, so a spinner position maps directly to a
	 * vehicle.
	 */
	List<Vehicule> vehicules;
	/**
	 * Filled by loadSpinnerStation in the same order as the autocomplete suggestions;
	 * saveIntervention searches it by name.
	 */
	List<Station> stations;
	Vehicule selectedVehicule;
	AutoCompleteTextView autoCompleteStation;
	android.widget.CheckBox checkStation;
	android.widget.CheckBox check_by_date;
	android.widget.CheckBox check_by_milage;
	public CheckBox checkFull;
	TextView indice_milage,km, indice_price, apres;

	com.rey.material.widget.TextView btnDateReminder;
	TextView dateReminderValue;
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	SimpleDateFormat stf = new SimpleDateFormat("HH:mm");
	RatingBar rate;
	RelativeLayout spVehicle_id_layout;
	/**
	 * Lowest mileage a Vidange entry may have. showSpinner sets it from the last stored operation,
	 * or from the vehicle's own mileage when that lookup returns 0.
	 */
	long lastMilageValue = 0;
	EditText et_kilometrage_value;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intervention_add);

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>Ajouter Intervention</font>"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		btnSave = (Button) findViewById(R.id.btn_save);
		btnCancel = (Button) findViewById(R.id.btn_cancel);

		editPrice = (EditText) findViewById(R.id.et_price_op);
		editComment = (EditText) findViewById(R.id.et_comment_op);
		editMilage = (EditText) findViewById(R.id.et_milage_inter);
		editAutre = (EditText) findViewById(R.id.et_autre_name);
		spVehicle_id_layout = (RelativeLayout) findViewById(R.id.spVehicle_id_layout);
		spinnerCar = (Spinner) findViewById(R.id.spVehicle_id);
		spinnerType = (Spinner) findViewById(R.id.spOperation_id);
		autoCompleteStation = (AutoCompleteTextView) findViewById(R.id.sp_station);
		dateFuel = (com.rey.material.widget.TextView) findViewById(R.id.txt_date_interv);
		lastMilage = (TextView) findViewById(R.id.txt_last_milage);
		indice_milage = (TextView) findViewById(R.id.et_milage_inter_indice);
		indice_price = (TextView) findViewById(R.id.et_price_op_indice);

		displayDateFuel = (TextView) findViewById(R.id.txt_date_final_interv);
		check_by_date = (android.widget.CheckBox) findViewById(R.id.check_by_date);
		check_by_milage = (android.widget.CheckBox) findViewById(R.id.check_by_milage);
		checkStation = (android.widget.CheckBox) findViewById(R.id.check_total);

		rate = (RatingBar) findViewById(R.id.rate_op);

		btnDateReminder = (com.rey.material.widget.TextView) findViewById(R.id.txt_date_by_date);
		dateReminderValue = (TextView) findViewById(R.id.date_value);
		apres = (TextView) findViewById(R.id.apres);
		km = (TextView) findViewById(R.id.km);
		et_kilometrage_value = (EditText) findViewById(R.id.et_kilometrage_value);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The units only label the fields; the numbers are saved as typed, with no conversion
		// between units.
		String  devise = prefs.getString("devise", "DT");
		indice_price.setText(devise);
		String  kmunit = prefs.getString("distance", "KM");
		indice_milage.setText(kmunit);
		// fill combo box
		showSpinner();
		// Stations must be loaded before any save, because saveIntervention reads the stations list.
		loadSpinnerStation();
		loadSpinnerType();

		// Today's date and the current time are the defaults; if the picker is never used, these
		// are what get saved.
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
				// Passes the type spinner position. Position 0 is the prompt row, which
				// addIntervention ignores.
				addIntervention(spinnerType.getSelectedItemPosition());
			}
		});

		dateFuel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Dialog.Builder builder = null;

				builder = new DatePickerDialog.Builder() {
					@Override
					public void onPositiveActionClicked(DialogFragment fragment) {
						DatePickerDialog dialog = (DatePickerDialog) fragment
								.getDialog();

						long datesystem = Calendar.getInstance()
								.getTimeInMillis() / 1000;
						long dateSaisie = dialog.getDate() / 1000;
						// The chosen date must be up to now (today or an earlier day), compared in
						// whole seconds. A later date only shows a toast and leaves the previous
						// value in place.
						if (dateSaisie > datesystem) {
							Toast.makeText(getApplicationContext(),
									"date invalide", Toast.LENGTH_SHORT).show();

						} else {
							// Only the day changes; txtHourFuel keeps the time taken in onCreate.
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
				builder.positiveAction("OK")
						.negativeAction("ANNULER");
				DialogFragment fragment = DialogFragment.newInstance(builder);
				fragment.show(getSupportFragmentManager(), null);

			}
		});

		// Date and mileage reminders exclude each other: checking one box disables the other, and
		// unchecking it re-enables both. Only the date reminder becomes a RappelDocument; the
		// mileage one is stored inside the operation.
		check_by_date.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					btnDateReminder.setVisibility(View.VISIBLE);
					dateReminderValue.setVisibility(View.VISIBLE);
					dateReminderValue.setClickable(true);
					check_by_date.setEnabled(true);
					check_by_milage.setEnabled(false);
				} else {
					btnDateReminder.setVisibility(View.GONE);
					dateReminderValue.setVisibility(View.GONE);
					dateReminderValue.setClickable(false);
					check_by_date.setEnabled(true);
					check_by_milage.setEnabled(true);
				}
			}
		});


		check_by_milage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					et_kilometrage_value.setVisibility(View.VISIBLE);
					apres.setVisibility(View.VISIBLE);
					km.setVisibility(View.VISIBLE);
					check_by_milage.setEnabled(true);
					check_by_date.setEnabled(false);
				} else {
					et_kilometrage_value.setVisibility(View.GONE);
					apres.setVisibility(View.GONE);
					km.setVisibility(View.GONE);
					check_by_milage.setEnabled(true);
					check_by_date.setEnabled(true);
				}
			}
		});

		// The station field shows only while this box is checked. saveIntervention reads the same
		// box to decide whether a real station id is stored.
		checkStation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
				if (isChecked)
					autoCompleteStation.setVisibility(View.VISIBLE);
				else
					autoCompleteStation.setVisibility(View.GONE);

			}
		});

		// Tapping the shown reminder date reopens the same picker by forwarding the click to
		// btnDateReminder.
		dateReminderValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnDateReminder.setClickable(true);
				btnDateReminder.performClick();
			}
		});
		btnDateReminder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog.Builder builder = null;

				builder = new DatePickerDialog.Builder() {
					@Override
					public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        Date d = new Date();
                        long datesystem = Calendar.getInstance().getTimeInMillis() / 1000;

                        long dateSaisie = dialog.getDate() / 1000;
                        // Unlike the intervention date, a reminder must lie after now, compared in
                        // whole seconds. A later day is shown in the label; an earlier one gives a
                        // toast and the label keeps its previous value.
                        if (dateSaisie > datesystem) {
                            dateReminderValue.setText(sdf.format(dialog.getDate()));
                        } else {
                            if (dialog.getDate() < d.getTime()) {
                                Toast.makeText(getApplicationContext(),
                                        "date invalide", Toast.LENGTH_SHORT).show();

                            }
                        }
                        super.onPositiveActionClicked(fragment);
					}

					@Override
					public void onNegativeActionClicked(DialogFragment fragment) {
						super.onNegativeActionClicked(fragment);
					}
				};

				builder.style(R.style.AppCompatAlertDialogStyle);
				builder.positiveAction("OK")
						.negativeAction("ANNULER");
				DialogFragment fragment = DialogFragment.newInstance(builder);
				fragment.show(getSupportFragmentManager(), null);

			}
		});

	}
	
	public void showSpinner()
	{
		// Only the presence of the extra matters; its value is never read.
		if (getIntent().hasExtra("spinner"))
		{
			spVehicle_id_layout.setVisibility(View.VISIBLE);
			vehicules = new VehiculeDao(this).select();
			List<String> car = new ArrayList<>();
			if (vehicules != null) {
				for (int i = 0; i < vehicules.size(); i++) {
					// One row per vehicle, built as getMarque - getModel (getImmatricule), in the
					// same order as vehicules.
					car.add(vehicules.get(i).getMarque() + " - " + vehicules.get(i).getModel() + " " + "(" + vehicules.get(i).getImmatricule() + ")");
				}
			}

			ArrayAdapter<String> adapterCar = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, car);

			adapterCar
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCar.setAdapter(adapterCar);

			spinnerCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {

					// Android also reports the first selection once the adapter fills the spinner,
					// so the first vehicle is chosen without a tap. With an empty list,
					// selectedVehicule stays unset.
					selectedVehicule = vehicules.get(position);

					lastMilageValue = new OperationDao(InterventionAddActivity.this).getLastOperationCarburant(selectedVehicule.getId_server());

					// A result of 0 is read as no earlier record, so the vehicle's stored mileage
					// is used instead. For example, 0 with a vehicle at 12000 shows "dernier
					// Kilométrage : 12000" and sets lastMilageValue to 12000.
					if (lastMilageValue == 0) {
						lastMilage.setText("dernier Kilométrage : "+selectedVehicule.getMilage());
						lastMilageValue = selectedVehicule.getMilage();
					}
					else{
						lastMilage.setText("dernier Kilométrage : "+lastMilageValue);

                    }
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
		else
		{
			spVehicle_id_layout.setVisibility(View.GONE);
			// Relies on HomeFragment having chosen a vehicle before this screen opens.
			selectedVehicule = HomeFragment.selectedVehicule;
			lastMilageValue = new OperationDao(this).getLastOperationCarburant(selectedVehicule.getId_server());

			if (lastMilageValue == 0) {
				lastMilage.setText("dernier Kilométrage : "+selectedVehicule.getMilage());
				lastMilageValue = selectedVehicule.getMilage();
			}

			else{
				lastMilage.setText("dernier Kilométrage : "+lastMilageValue);

			}
		}
	}

	public void loadSpinnerType()
	{
		// addIntervention switches on these row positions: 0 prompt, 1 Entretien, 2 Lavage, 3
		// Vidange, 4 Gonflage, 5 Autre. Reordering the list changes which checks and default
		// values apply.
		List<String> type = new ArrayList<String>();
		type.add("Choisir une opération");
		type.add("Entretien");
		type.add("Lavage");
		type.add("Vidange");
		type.add("Gonflage");
		type.add("Autre");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, type);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerType.setAdapter(adapter);

		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {


				// Vidange shows mileage, price, last mileage and both reminder boxes, and puts
				// focus on the mileage field.
				if (spinnerType.getSelectedItem().toString().equals("Vidange")){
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
				}
				else if (spinnerType.getSelectedItem().toString().equals("Autre")){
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
				}
				else if (spinnerType.getSelectedItem().toString().equals("Gonflage")){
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

				}
				else {
					// The prompt row, Entretien and Lavage show only comment and price. The
					// reminder boxes keep whatever visibility an earlier choice gave them.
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

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Toast.makeText(InterventionAddActivity.this, "Choisir le type de l'opération", Toast.LENGTH_SHORT).show();
			}
		});
	}
	public void loadSpinnerStation()

	{
		// Spinner Drop down elements

		stations = new StationDao(this).select();
		List<String> stas = new ArrayList<>();
		if (stations != null) {
			Log.e("vehicule size", stations.size() + "");
			for (int i = 0; i < stations.size(); i++) {
				stas.add(stations.get(i).getName());
			}
		}

		ArrayAdapter<String> adapterStation = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.cell_auto_complete, stas);
		autoCompleteStation.setAdapter(adapterStation);

		// Suggestions appear from the first typed character.
		autoCompleteStation.setThreshold(1);
		autoCompleteStation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
                                    int position, long id) {
				// toggle the soft keyboard
				InputMethodManager imm = (InputMethodManager) InterventionAddActivity.this
						.getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard once a suggestion is picked, unless the keyboard was opened
				// explicitly.
				imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
			}
		});

	}
	
	public void addIntervention(int position)
	{
		String strOperation = spinnerType.getSelectedItem().toString();
		String strComment = editComment.getText().toString();
		// Joins the dd/MM/yyyy date and the HH:mm time into one string before DateConvertor turns
		// it into the stored form.
		String strDate = DateConvertor.dateToSave(txtDateFuel+" "+txtHourFuel);
		Log.i("TAG", "get date" + strDate);
		// Types without mileage keep "0" for both mileage and reminder kilometres, so both still
		// parse as numbers in saveIntervention.
		String strMilage="0";
		String strIsKm="0";
		String strPrice = editPrice.getText().toString();

		// The rating is truncated, so 3.5 stars is saved as 3.
		int valRate = (int) rate.getRating();

		// Position 0, the prompt row, has no case here, so nothing is saved and no error is shown.
		switch (position){
			case 1:
			case 2:
				if(sivalideEntries1(strPrice)){
					saveIntervention(strComment,strOperation,strDate,valRate,strPrice,strMilage,strIsKm);
				}
				break;
			case 3:
				// The reminder kilometres are read only while the mileage box is checked.
				// Otherwise the "0" default passes validation and is stored.
				strMilage = editMilage.getText().toString();
				if(check_by_milage.isChecked()){
					strIsKm = et_kilometrage_value.getText().toString();
				}
				if(sivalideEntries2(strMilage,strPrice,strIsKm)){
					saveIntervention(strComment,strOperation,strDate,valRate,strPrice,strMilage,strIsKm);
					// The reminder is added only after the operation is saved. It also needs a
					// picked date, meaning the label is neither empty nor the dd/mm/aaaa
					// placeholder, and it is set for 12:00 on that day.
					if (check_by_date.isChecked() && !dateReminderValue.getText().toString().isEmpty() && !dateReminderValue.getText().toString().equals("dd/mm/aaaa")) {

						RappelDocumentDao dao = new RappelDocumentDao(this);
						RappelDocument rappel = new RappelDocument();
						rappel.setVehicule_id(selectedVehicule.getId_server());
						rappel.setSubject("Rappel Vidange");
						rappel.setNote("Vidange pour " +strMilage+"KM" );
						rappel.setDate(DateConvertor.dateToSave(dateReminderValue.getText().toString()) + " 12:00");
						rappel.setVehicule_id(selectedVehicule.getId_server());
						dao.saveRappel(rappel, null);

					}
				}
				break;
			case 4:
				// Gonflage skips validation: the price is forced to 0, and mileage and reminder
				// kilometres stay 0.
				strPrice = "0";
				saveIntervention(strComment,strOperation,strDate,valRate,strPrice,strMilage,strIsKm);
				break;
			case 5:
				// For Autre the typed name replaces the spinner label as the operation name, and
				// both the name and the price must be filled.
				strOperation = editAutre.getText().toString();
				if(sivalideEntries3(strOperation) && sivalideEntries1(strPrice)){
					saveIntervention(strComment,strOperation,strDate,valRate,strPrice,strMilage,strIsKm);
				}
				break;
		}


	}

	public void saveIntervention(String strComment,String strOperation,String strDate,int valRate,String strPrice,String strMilage,String strIsKm)
	{
		Integer id_item = null;
		// The loop does not stop at a match, so with duplicate names the last one wins. A typed
		// name not in the list leaves id_item null.
		for (int i = 0; i < stations.size(); i++) {
			if (stations.get(i).getName()
					.equals(
							autoCompleteStation.getText()
									.toString())) {
				id_item = i;
			}
		}

		String station ;
		// With the station box checked but no name matching, the first listed station is used.
		// With the box unchecked, or no station loaded, "1000" is stored instead of a station id.
		if (checkStation.isChecked() && !stations.isEmpty()) {
			if (id_item != null) {
				station = "" + stations.get(id_item).getId_server();
			} else {
				station = "" + stations.get(0).getId_server();
			}
		} else
			station = "1000";


		OperationDao dao = new OperationDao(
				this);


		// Price, mileage and reminder kilometres are parsed here. The validators only reject empty
		// text, so non-numeric text throws NumberFormatException at this point.
		Operation operation = new Operation(
				strComment, strOperation,
				strDate,
				valRate, station, Double.parseDouble(strPrice),selectedVehicule.getId_server(),0,0,0,Long.parseLong(strMilage),Integer.parseInt(strIsKm), 4);


		System.out.println(operation);
		dao.saveOperation(operation);

	}

	public boolean sivalideEntries1(String strPrice){
		boolean test = false;

		// Any non-empty text passes. Empty text moves focus to the price field and shows an error
		// on it.
		if(strPrice.isEmpty() && strPrice.equals("")){
			editPrice.requestFocus();
			editPrice.setError("Veuillez saisir le prix de l'opération!");
		}
		else test =  true;
		return test;
	}

	public boolean sivalideEntries2(String strMilage,String strPrice,String strIsKm){

		boolean test = false;
		// The checks run in order and stop at the first failure, so only one field shows an error
		// at a time.
		if(strMilage.isEmpty() && strMilage.equals("")){
			editMilage.requestFocus();
			editMilage.setError("Veuillez saisir le kilométrage!");

		}
		else if(lastMilageValue>Integer.parseInt(strMilage)){
			editMilage.requestFocus();
			editMilage.setError("Veuillez saisir un kilométrage valide!");
		}
		else if(strPrice.isEmpty() && strPrice.equals("")){
			editPrice.requestFocus();
			editPrice.setError("Veuillez saisir le prix de l'opération!");

		}
		else if(strIsKm.isEmpty() && strIsKm.equals("")){
			et_kilometrage_value.requestFocus();
			et_kilometrage_value.setError("Veuillez saisir le kilométrage de rappel!");

		}
		else test =  true;
		return test;
	}
	public boolean sivalideEntries3(String strOperation){
		boolean test = false;
		// Empty text focuses the name field for Autre and shows an error; any other text passes.
		if(strOperation.isEmpty() && strOperation.equals("")){
			editAutre.requestFocus();
			editAutre.setError("Veuillez saisir le nom de l'opération!");
		}
		else test = true;
		return test;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		// The up arrow closes the screen without saving, and the item is still passed to the
		// superclass.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}

		return super.onOptionsItemSelected(item);
	}
}
