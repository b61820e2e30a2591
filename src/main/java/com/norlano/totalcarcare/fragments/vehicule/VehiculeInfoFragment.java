/*
 * Displays the selected vehicle's plate, fuel, mileage, type and power, and lets the user edit,
 * save or delete it. onStart copies the HomeFragment.selectedVehicule reference into selectedCar,
 * fills the fields and then wires the buttons. Edit unlocks fuel, type and power and splits the
 * plate into three parts; cancel and save lock the fields again, and save first validates with
 * isValidEntries and writes through VehiculeDao. Delete asks for confirmation, removes the car and
 * swaps the container to the vehicle list or, when none remain, to the add screen. Because
 * selectedCar is the same object as HomeFragment.selectedVehicule, saved edits also change that
 * shared vehicle.
 */
package com.norlano.totalcarcare.fragments.vehicule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.VehiculeAddActivity;
import com.norlano.totalcarcare.dao.CarburantDao;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Carburant;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.fragments.VehiculesFragment;
import com.norlano.totalcarcare.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class VehiculeInfoFragment extends Fragment {

    public EditText tv_immatricule;
    public Spinner tv_carb;
    public EditText tv_milage;
    RelativeLayout btnAdd;
    public Spinner tv_type;
    public EditText tv_power;
    Button btnSave;
    Button btnCancel;
    ImageButton btnEdit;
    ImageButton btnDelete;
    /**
     * After onStart this is the same object as HomeFragment.selectedVehicule; save changes it in
     * place and delete passes it to VehiculeDao.
     */
    Vehicule selectedCar;
    TextView tv_km_unit;
    /**
     * The plate editors: the first and last parts are free text, and the middle part is picked in
     * edit_midele_immatriculation, whose position 0 is rejected by isValidEntries.
     */
    RelativeLayout edit_matricule_container;
    EditText editFirstMatriculation;
    EditText editLastMatriculation;
    Spinner edit_midele_immatriculation;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only inflates and caches views and loads nothing, so these fields are set by the time
        // onStart and the listeners use them.
        View rootView = inflater.inflate(R.layout.fragment_vehicule_info, container, false);
        tv_immatricule = (EditText) rootView.findViewById(R.id.tv_vehicule_immatricule);
        tv_carb = (Spinner) rootView.findViewById(R.id.tv_vehicule_carburant);
        tv_milage = (EditText) rootView.findViewById(R.id.tv_vehicule_milage);
        tv_type = (Spinner) rootView.findViewById(R.id.tv_vehicule_type);
        tv_power = (EditText) rootView.findViewById(R.id.tv_vehicule_power);
        btnSave = (Button) rootView.findViewById(R.id.btn_save);
        btnDelete = (ImageButton) rootView.findViewById(R.id.btn_delete);
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);
        btnEdit = (ImageButton) rootView.findViewById(R.id.btn_edit);
        tv_km_unit = (TextView) rootView.findViewById(R.id.tv_km_unit);
        btnAdd = (RelativeLayout) rootView.findViewById(R.id.btn_add);
        edit_matricule_container = (RelativeLayout) rootView.findViewById(R.id.edit_matricule_container);
        editFirstMatriculation = (EditText) rootView.findViewById(R.id.edit_first_immatriculation);
        editLastMatriculation = (EditText) rootView.findViewById(R.id.edit_last_immatriculation);
        edit_midele_immatriculation = (Spinner) rootView.findViewById(R.id.edit_midele_immatriculation);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        selectedCar = HomeFragment.selectedVehicule;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The distance unit comes from the default shared preferences and falls back to KM when
        // the distance key is absent; it is only shown next to the mileage.
        String kmunit = preferences.getString("distance", "KM");
        tv_km_unit.setText(kmunit);

        // With no selected vehicle the fields stay unfilled, but the button listeners below are
        // still attached.
        if (selectedCar != null) {

            tv_immatricule.setText(selectedCar.getImmatricule());
            CarburantDao carburantDao = new CarburantDao(getActivity());
            List<Carburant> carburants = carburantDao.select();
            // The adapter has to be set before setSelection. The loop has no break, so if several
            // fuels match the vehicle's fuel the last one is selected, and with no match the
            // spinner keeps its first item.
            loadSpinner(tv_carb, carburants);
            for (int i = 0; i < carburants.size(); i++) {
                if (carburants.get(i).getType().equals(selectedCar.getCarburant())) {
                    tv_carb.setSelection(i);
                }
            }
            // A non-clickable spinner on a white background looks read-only until edit is pressed.
            tv_carb.setClickable(false);
            tv_carb.setBackgroundResource(R.color.white);

            // When getLastOperationCarburant returns 0, the mileage stored on the vehicle is
            // shown. Otherwise the value is formatted with grouping in a width of 8 followed by a
            // line separator; for example 12345 becomes "  12,345" plus a newline in a locale that
            // groups with commas.
            if (new OperationDao(getActivity()).getLastOperationCarburant(selectedCar.getId_server()) == 0) {
                tv_milage.setText("" + selectedCar.getMilage());
            } else {
                tv_milage.setText(String.format("%,8d%n", new OperationDao(getActivity()).getLastOperationCarburant(selectedCar
                        .getId_server())));
            }
            tv_power.setText(selectedCar.getPower());
            // Each index in this array is used directly as a spinner position, so the order must
            // match the entries of tv_type; a type not in the array leaves the selection
            // unchanged.
            String[] strs = {"Voiture", "Moto", "Camion", "4*4"};
            for (int i = 0; i < strs.length; i++) {
                if (selectedCar.getType().equals(strs[i])) {
                    tv_type.setSelection(i);
                }
            }
            tv_type.setClickable(false);
            tv_type.setBackgroundResource(R.color.white);
        }

        // Fuel, type and power become editable while plate and mileage stay locked, and the action
        // buttons switch to save and cancel.
        btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                tv_immatricule.setFocusable(false);
                tv_immatricule.setFocusableInTouchMode(false);
                tv_immatricule.setEnabled(false);

                tv_carb.setClickable(true);
                tv_carb.setFocusable(true);
                tv_carb.setFocusableInTouchMode(true);
                tv_carb.setBackgroundResource(R.drawable.selected_et_authentication);

                tv_milage.setEnabled(false);
                tv_milage.setFocusable(false);
                tv_milage.setFocusableInTouchMode(false);

                tv_power.setEnabled(true);
                tv_power.setFocusable(true);
                tv_power.setFocusableInTouchMode(true);

                tv_type.setClickable(true);
                tv_type.setFocusable(true);
                tv_type.setFocusableInTouchMode(true);
                tv_type.setBackgroundResource(R.drawable.selected_et_authentication);

                btnSave.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                btnEdit.setVisibility(View.INVISIBLE);
                btnDelete.setVisibility(View.INVISIBLE);
                btnAdd.setVisibility(View.INVISIBLE);

                edit_matricule_container.setVisibility(View.GONE);
                tv_immatricule.setVisibility(View.VISIBLE);
                // The plate must have at least three dash-separated parts, or index 2 throws
                // ArrayIndexOutOfBoundsException. For example "AB-12-CD" gives AB, 12 and CD, and
                // 12 is then matched against the middle spinner without regard to case.
                String[] tv_immatricule_items = tv_immatricule.getText().toString().split("-");
                editFirstMatriculation.setText(tv_immatricule_items[0]);
                editLastMatriculation.setText(tv_immatricule_items[2]);
                selectSpinnerItemByValue(edit_midele_immatriculation, tv_immatricule_items[1]);
            }
        });


        // Restores the read-only state without resetting values, so edited text stays shown until
        // the next onStart fills the fields again.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnSave.setVisibility(View.GONE);
                btnDelete.setVisibility(View.VISIBLE);
                btnEdit.setVisibility(View.VISIBLE);
                btnAdd.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.GONE);

                edit_matricule_container.setVisibility(View.GONE);
                tv_immatricule.setVisibility(View.VISIBLE);
                tv_immatricule.setEnabled(false);

                tv_carb.setClickable(false);
                tv_carb.setBackgroundResource(R.color.white);

                tv_milage.setEnabled(false);

                tv_type.setClickable(false);
                tv_type.setBackgroundResource(R.color.white);

                tv_power.setEnabled(false);
                tv_immatricule.setFocusable(false);
                tv_immatricule.setFocusableInTouchMode(false);
                tv_carb.setFocusable(false);
                tv_carb.setFocusableInTouchMode(false);
                tv_milage.setFocusable(false);
                tv_milage.setFocusableInTouchMode(false);
                tv_power.setFocusable(false);
                tv_power.setFocusableInTouchMode(false);
                tv_type.setFocusable(false);
                tv_type.setFocusableInTouchMode(false);

            }

        });


        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String strImmatricule;
                // getSelectedItem returns null on an empty spinner, so toString here needs both
                // spinners to hold items.
                String strFuel = tv_carb.getSelectedItem().toString();
                String strMilage = tv_milage.getText().toString();
                String strPuissance = tv_power.getText().toString();
                String strType = tv_type.getSelectedItem().toString();

                String strFirstMatriculation = editFirstMatriculation.getText().toString();
                String strLastMatriculation = editLastMatriculation.getText().toString();

                // The plate is rebuilt from its three editors joined with dashes, the same format
                // the edit handler splits.
                strImmatricule = strFirstMatriculation + "-" + edit_midele_immatriculation.getSelectedItem().toString() + "-" + strLastMatriculation;
                Utils.getUser(getActivity()).getId();
                VehiculeDao dao = new VehiculeDao(getActivity());
                Utils.showMessage(getActivity(), "le véhicule " + strImmatricule);

                // The vehicle is updated only when validation passes and the connectivity check
                // succeeds; if either fails, nothing is written.
                if (isValidEntries(strImmatricule, strFuel, strMilage, strPuissance, strType, strFirstMatriculation, strLastMatriculation)) {
                    if (Utils.checkConnectivity(getActivity())) {
                        selectedCar.setImmatricule(strImmatricule);
                        selectedCar.setCarburant(strFuel);
                        // Mileage keeps the value stored on the vehicle; the text in the mileage
                        // field is used only for validation.
                        selectedCar.setMilage(selectedCar.getMilage());
                        selectedCar.setPower(strPuissance);
                        selectedCar.setType(strType);
                        System.out.println(selectedCar);
                        dao.editVehicule(selectedCar);
                        // The displayed plate changes only on this path, so a failed check leaves
                        // the old plate on screen.
                        tv_immatricule.setText(strImmatricule);
                    } else {
                        Utils.showMessage(getActivity(), "connexion impossible");
                    }
                }


                // The controls return to read-only whether or not the save went through.
                btnSave.setVisibility(View.GONE);
                btnDelete.setVisibility(View.VISIBLE);
                btnEdit.setVisibility(View.VISIBLE);
                btnAdd.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.GONE);

                tv_carb.setClickable(false);
                tv_carb.setBackgroundResource(R.color.white);

                tv_milage.setEnabled(false);

                tv_type.setClickable(false);
                tv_type.setBackgroundResource(R.color.white);

                tv_power.setEnabled(false);
                edit_matricule_container.setVisibility(View.GONE);
                tv_immatricule.setVisibility(View.VISIBLE);
                tv_immatricule.setEnabled(false);
                tv_immatricule.setFocusable(false);
                tv_immatricule.setFocusableInTouchMode(false);
                tv_carb.setFocusable(false);
                tv_carb.setFocusableInTouchMode(false);
                tv_milage.setFocusable(false);
                tv_milage.setFocusableInTouchMode(false);
                tv_power.setFocusable(false);
                tv_power.setFocusableInTouchMode(false);
                tv_type.setFocusable(false);
                tv_type.setFocusableInTouchMode(false);


            }
        });


        // Nothing is deleted until the user confirms with the positive button; the negative button
        // only dismisses the dialog.
        btnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = getActivity();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setMessage("Voulez-vous vraiment supprimer ce véhicule ?");
                alertDialogBuilder.setCancelable(true).setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VehiculeDao dao = new VehiculeDao(getActivity());
                        dao.deleteCar(selectedCar);
                        Log.i("TAG Delete", "btn delete" + selectedCar);

                        //Select default first car
                        int nbr = new VehiculeDao(getActivity()).select().size();
                        // Vehicles are counted after the delete. If any remain, position 0 becomes
                        // the selection both in VehiculesFragment and through Utils before the
                        // list replaces this screen. Otherwise a success message is shown and the
                        // container switches to VehiculeAddFragment.
                        if (nbr != 0) {
                            Log.i("TAG", "delete if");
                            VehiculesFragment.selectedCarPosition = 0;
                            Utils.setSelectedCar(getActivity(), 0);

                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, new VehiculesFragment())
                                    .commit();
                        } else {

                            Utils.showMessage(getActivity(), "le véhicule est supprimé avec succès");

                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, new VehiculeAddFragment())
                                    .commit();
                        }

                    }
                }).setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        });

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adding opens a separate activity; this screen's data is read again in onStart
                // when the user comes back.
                startActivity(new Intent(getActivity(), VehiculeAddActivity.class));

            }
        });

    }


    /**
     * Checks in a fixed order and stops at the first failure: plate, mileage, power, middle plate
     * part, then first and last parts. Each failure flags a field with setError or shows a
     * message, and returns false; strFuel and strType are not checked. For example, an empty
     * mileage with a filled plate puts the error on tv_milage and returns false before power is
     * looked at.
     */
    public boolean isValidEntries(String strImmatriculation, String strFuel, String strMilage, String strPuissance, String strType, String strFirstMatriculation, String strLastMatriculation) {
        if (!strImmatriculation.isEmpty() && !strImmatriculation.equals("")) {
            if (!strMilage.isEmpty() && !strMilage.equals("")) {
                if (!strPuissance.isEmpty() && !strPuissance.equals("")) {
                    // Position 0 of the middle-part spinner counts as no choice.
                    if (edit_midele_immatriculation.getSelectedItemPosition() == 0) {
                        Utils.showMessage(getActivity(), "Vérifier votre immatricule");
                        return false;
                    } else {
                        if (!strFirstMatriculation.isEmpty() && !strFirstMatriculation.equals("") && !strLastMatriculation.isEmpty() && !strLastMatriculation.equals("")) {
                            return true;
                        } else {
                            // A blank first or last part is reported on tv_immatricule.
                            tv_immatricule.requestFocus();
                            tv_immatricule.setError("Veuillez vérifier l\'immatriculation  de votre véhicule !");
                            return false;
                        }
                    }
                } else {
                    tv_power.requestFocus();
                    tv_power.setError("Veuillez saisir la puissance de votre véhicule !");
                    return false;
                }
            } else {
                tv_milage.requestFocus();
                tv_milage.setError("Veuillez saisir le kilométrage de votre véhicule !");
                return false;
            }
        } else {
            tv_immatricule.requestFocus();
            tv_immatricule.setError("Veuillez saisir l\'immatriculation  de votre véhicule !");
            return false;
        }
    }

    /**
     * Fills sp with each Carburant's type in list order, so spinner positions match indexes in
     * list. Any exception, such as a null list, is logged and leaves sp without the new adapter.
     */
    public void loadSpinner(Spinner sp, List<Carburant> list) {
        List<String> spinnerArray = new ArrayList<>();

        try {
            for (int i = 0; i < list.size(); i++) {
                spinnerArray.add(list.get(i).getType());

            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(adapter);
        }catch (Exception ex){
            Log.e("error: ", Log.getStackTraceString(ex));
        }
    }

    /**
     * Selects the first entry whose text equals value without regard to case, and leaves the
     * selection as it is when none does. The spinner's adapter must be an ArrayAdapter, or the
     * cast throws.
     */
    public static void selectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spnr
                .getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if (adapter.getItem(position).toString()
                    .equalsIgnoreCase(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }
}
