package com.norlano.totalcarcare.fragments.vehicule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norlano.totalcarcare.MainActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.VehiculeAddActivity;
import com.norlano.totalcarcare.dao.VehiculeDao;

/**
 * "Mes Véhicules" when there is no vehicle: a button to VehiculeAddActivity. Once a vehicle is
 * added, the vehicles screen comes back.
 */
public class VehiculeAddFragment extends Fragment {

    private static final int ADD_VEHICULE = 1;

    Button btnAdd;

    public VehiculeAddFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vehicule_add, container, false);
        ((MainActivity) getActivity()).setActionBarTitle("Mes Véhicules");
        btnAdd = (Button) rootView.findViewById(R.id.btn_add_vehicule);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), VehiculeAddActivity.class), ADD_VEHICULE);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VehiculeAddActivity answers RESULT_OK even when the plate was refused, so the vehicle
        // list decides.
        if (requestCode == ADD_VEHICULE && resultCode == Activity.RESULT_OK
                && new VehiculeDao(getActivity()).select().size() != 0) {
            ((MainActivity) getActivity()).selectPosition(1);
        }
    }
}
