/*
 * Shows one stored vehicle at a time, with a row of seven image buttons that each swap a different
 * child fragment into the car_fragment container. The vehicle list comes from VehiculeDao and is
 * reloaded in onCreate, onStart and show(). The chosen index is saved through Utils and applied by
 * refreshData, which also sets the action bar title and HomeFragment's selected vehicle. The
 * picker dialog built by show() calls refreshData and then selectFragment with the current tab, so
 * changing car keeps the same tab. When no vehicle is stored, the whole main container is replaced
 * by VehiculeAddFragment.
 */
package com.norlano.totalcarcare.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlano.totalcarcare.MainActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.VehiculeAddActivity;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.vehicule.VehiculeAddFragment;
import com.norlano.totalcarcare.fragments.vehicule.VehiculeCarburantFragment;
import com.norlano.totalcarcare.fragments.vehicule.VehiculeDepenseFragment;
import com.norlano.totalcarcare.fragments.vehicule.VehiculeDocFragment;
import com.norlano.totalcarcare.fragments.vehicule.VehiculeInfoFragment;
import com.norlano.totalcarcare.fragments.vehicule.VehiculeIntervFragment;
import com.norlano.totalcarcare.fragments.vehicule.VehiculeRappelFragment;
import com.norlano.totalcarcare.fragments.vehicule.VehiculeStatFragment;
import com.norlano.totalcarcare.utils.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VehiculesFragment extends Fragment implements View.OnClickListener {

    /**
     * Tab buttons, looked up in onCreateView and given listeners in onStart, so selectFragment and
     * clearSelection can only run once the view exists.
     */
    ImageButton btnInfo, btnFolder, btnCarburant, btnInterv, btnDepense, btnRappel, btnStat;
    Vehicule selectedVehicule;
    List<Vehicule> vehicules;
    /**
     * Static, so the last tab and car index outlive this instance and a recreated fragment reopens
     * on the same tab in onStart. selectedCarPosition is overwritten from Utils in each onStart,
     * while selectedPosition changes only in selectFragment.
     */
    public static int selectedPosition = 0, selectedCarPosition = 0;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called; onCreateView sets the same flag again.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.fragment_vehicules, container, false);

        btnInfo = (ImageButton) rootView.findViewById(R.id.ib_car_info);
        btnFolder = (ImageButton) rootView.findViewById(R.id.ib_car_folder);
        btnCarburant = (ImageButton) rootView.findViewById(R.id.ib_car_carburant);
        btnInterv = (ImageButton) rootView.findViewById(R.id.ib_car_intervention);
        btnDepense = (ImageButton) rootView.findViewById(R.id.ib_car_depense);
        btnRappel = (ImageButton) rootView.findViewById(R.id.ib_car_rappel);
        btnStat = (ImageButton) rootView.findViewById(R.id.ib_car_statistique);

        setHasOptionsMenu(true);

        return rootView;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the view exists. With more than one vehicle the picker opens straight away
        // so the user picks a car; with zero or one it does not.
        vehicules = new VehiculeDao(getActivity()).select();
        if (vehicules.size() > 1) {
            show();
        }


    }



    @Override
    public void onStart() {
        super.onStart();
        // Reloaded so a vehicle added through VehiculeAddActivity is in the list when the fragment
        // comes back to the foreground.
        vehicules = new VehiculeDao(getActivity()).select();

        btnInfo.setOnClickListener(this);
        btnFolder.setOnClickListener(this);
        btnCarburant.setOnClickListener(this);
        btnInterv.setOnClickListener(this);
        btnDepense.setOnClickListener(this);
        btnRappel.setOnClickListener(this);
        btnStat.setOnClickListener(this);


        // Restores the stored car index and applies it before reopening the last tab, so the
        // vehicle is chosen before that tab's fragment is created.
        selectedCarPosition = Utils.getSelectedCar(getActivity());
        refreshData(selectedCarPosition);
        selectFragment(selectedPosition);


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_vehicule, menu);
        Log.e("menu", " ");


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.e("onoptions", " ");
        // The action_more item reopens the vehicle picker, and the event still goes on to the
        // superclass.
        if (item.getItemId() == R.id.action_more) {

            show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes vehicle i the current one: stores the index through Utils, publishes it in the static
     * HomeFragment.selectedVehicule, and shows brand and model in the action bar in colour #de213c
     * via Html.fromHtml. i must be below vehicules.size(); for example, with 3 vehicles a saved
     * index of 3 makes the get call throw. With an empty list, the main container gets
     * VehiculeAddFragment instead.
     */
    private void refreshData(int i) {
        if (vehicules.size() != 0) {
            selectedCarPosition = i;

            Utils.setSelectedCar(getActivity(), i);
            HomeFragment.selectedVehicule = selectedVehicule = vehicules.get(i);
            ((MainActivity) getActivity()).
                    getSupportActionBar().setTitle
                            (Html.fromHtml("<font color='#de213c'>" + selectedVehicule.getMarque() + " " + selectedVehicule.getModel() + "</font>"));

        } else {
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new VehiculeAddFragment()).commit();
        }


    }


    @Override
    public void onClick(View v) {
        // Maps each button id to a tab index from 0 to 6, in the same order that selectFragment's
        // switch uses.
        switch (v.getId()) {
            case R.id.ib_car_info:
                selectFragment(0);
                break;
            case R.id.ib_car_folder:
                selectFragment(1);
                break;
            case R.id.ib_car_carburant:
                selectFragment(2);
                break;
            case R.id.ib_car_intervention:
                selectFragment(3);
                break;
            case R.id.ib_car_depense:
                selectFragment(4);
                break;
            case R.id.ib_car_rappel:
                selectFragment(5);
                break;
            case R.id.ib_car_statistique:
                selectFragment(6);
                break;
            default:
                break;
        }


    }

    /**
     * Records position as the current tab and highlights only its button through clearSelection
     * and setSelected. It then replaces car_fragment in the child fragment manager with a new
     * instance of that tab's fragment. Each call builds a fresh fragment, so a tab's state is not
     * kept between switches.
     */
    public void selectFragment(int position) {
        selectedPosition = position;
        Fragment fragment = null;
        switch (position) {
            case 0:
                clearSelection();
                btnInfo.setSelected(true);
                fragment = new VehiculeInfoFragment();
                break;

            case 1:
                clearSelection();
                btnFolder.setSelected(true);
                fragment = new VehiculeDocFragment();
                break;

            case 2:
                clearSelection();
                btnCarburant.setSelected(true);
                fragment = new VehiculeCarburantFragment();
                break;

            case 3:
                clearSelection();
                btnInterv.setSelected(true);
                fragment = new VehiculeIntervFragment();
                break;

            case 4:
                clearSelection();
                btnDepense.setSelected(true);
                fragment = new VehiculeDepenseFragment();
                break;

            case 5:
                clearSelection();
                btnRappel.setSelected(true);
                fragment = new VehiculeRappelFragment();
                break;

            case 6:
                clearSelection();
                btnStat.setSelected(true);
                fragment = new VehiculeStatFragment();
                break;
            default:
                break;
        } //end of switch statement ...
        this.getChildFragmentManager().beginTransaction().replace(R.id.car_fragment, fragment).commit();
    }


    /**
     * Unselects all seven buttons so that only the one set by selectFragment stays highlighted.
     */
    public void clearSelection() {
        btnInfo.setSelected(false);
        btnFolder.setSelected(false);
        btnCarburant.setSelected(false);
        btnInterv.setSelected(false);
        btnDepense.setSelected(false);
        btnRappel.setSelected(false);
        btnStat.setSelected(false);
    }

    /**
     * Builds the vehicle picker from liste_voitures: a list with one row per vehicle, an add row
     * that opens VehiculeAddActivity, and a cancel text that dismisses the dialog. Window size is
     * set to wrap its content before show().
     */
    private void show() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View convertView = inflater.inflate(R.layout.liste_voitures, null);

        alertDialog.setView(convertView);
        alertDialog.setNegativeButton(null, null);
        ListView lv = (ListView) convertView.findViewById(R.id.lv);
        RelativeLayout addVoiture = (RelativeLayout) convertView.findViewById(R.id.add_voiture);
        TextView cancel = (TextView) convertView.findViewById(R.id.btn_cancelvoiture);

        // Rebuilt on each call so that row index equals the index into vehicules, which the item
        // click relies on. For example, brand "M", model "X" and plate "ab-1" give the label "M-X
        // - (AB-1)".
        vehicules = new VehiculeDao(getActivity()).select();
        String[] list = new String[vehicules.size()];
        for (int i = 0; i < list.length; i++) {
            Log.i("TAG", "console list = " + vehicules.get(i).getModel());
            list[i] = vehicules.get(i).getMarque() + "-" + vehicules.get(i).getModel() + " - (" + vehicules.get(i).getImmatricule().toUpperCase() + ")";
        }
        // When no row is recycled, this inflates item_voiture itself, then lets ArrayAdapter put
        // the label into Itemname1.
        ListAdapter adapter2 = new ArrayAdapter<String>(getActivity(), R.layout.item_voiture, R.id.Itemname1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;

                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getActivity()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.item_voiture, null);

                    view = super.getView(position, convertView, parent);
                } else {
                    view = super.getView(position, convertView, parent);
                }
                return view;
            }
        };

        lv.setAdapter(adapter2);


        final AlertDialog alert = alertDialog.create();

        // Copies the dialog window's attributes and then overrides only width and height to
        // WRAP_CONTENT.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alert.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;


        alert.getWindow().setAttributes(lp);


        alert.show();
        // Paint the dialog's title divider white when the platform provides one
        int dividerId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);

        View divider = alert.findViewById(dividerId);

        if (divider != null)
            divider.setBackgroundColor(Color.parseColor("#ffffff"));


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Shows the tapped row's check mark, applies the chosen car and rebuilds the
                // current tab for it.
                ImageView image = (ImageView) view.findViewById(R.id.icon_check);
                image.setVisibility(View.VISIBLE);

                selectedCarPosition = position;

                refreshData(selectedCarPosition);
                selectFragment(selectedPosition);
                // Close the dialog shortly after, so the check mark is briefly visible
                java.util.Timer timer = new java.util.Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                alert.dismiss();
                                timer.cancel();
                            }
                        },
                        100
                );

            }

        });


        addVoiture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the add screen without closing the dialog; the new vehicle appears after
                // onStart reloads the list.
                startActivity(new Intent(getActivity(), VehiculeAddActivity.class));
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });


    }


}
