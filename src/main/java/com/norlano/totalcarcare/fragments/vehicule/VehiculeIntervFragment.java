/*
 * Lists the intervention operations of the vehicle held in HomeFragment.selectedVehicule and
 * offers a button that opens InterventionAddActivity. onCreateView only inflates the layout and
 * caches the list, button and placeholder views. onStart, which Android calls after it, queries
 * OperationDao, swaps between the placeholder image and the list, and binds a fresh
 * OperationAdapter. Because loading happens in onStart, coming back from the add screen runs the
 * query again and shows the new entry.
 */
package com.norlano.totalcarcare.fragments.vehicule;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.norlano.totalcarcare.InterventionAddActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.adapters.OperationAdapter;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.fragments.HomeFragment;

import java.util.List;

public class VehiculeIntervFragment extends Fragment {

    ListView listDepense;
    ImageButton btnAdd;
    ImageView noData;

    OperationAdapter adapter;
    List<Operation> depense_list;

    public VehiculeIntervFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_vehicule_interv, container, false);
        listDepense = (ListView) rootView.findViewById(R.id.list_view);
        btnAdd = (ImageButton) rootView.findViewById(R.id.btn_add);
        noData = (ImageView) rootView.findViewById(R.id.no_data);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        OperationDao dao = new OperationDao(getActivity());
        // HomeFragment.selectedVehicule is dereferenced with no null check, so a vehicle must be
        // selected before this fragment starts; the query is keyed on that vehicle's server id.
        depense_list = dao.getInterv(HomeFragment.selectedVehicule.getId_server());
        if(depense_list.size()==0) {
            noData.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the list's space in the layout while the
            // placeholder shows.
            listDepense.setVisibility(View.INVISIBLE);
        } else {
            noData.setVisibility(View.INVISIBLE);
            listDepense.setVisibility(View.VISIBLE);
        }
        adapter = new OperationAdapter(getActivity(),depense_list,false,3);
        listDepense.setAdapter(adapter);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),InterventionAddActivity.class));
            }
        });

    }
}
