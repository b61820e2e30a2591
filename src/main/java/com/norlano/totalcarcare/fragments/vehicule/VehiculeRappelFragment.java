/*
 * Shows the document reminders stored for the vehicle held in HomeFragment.selectedVehicule.
 * onCreateView inflates the layout and caches the list and placeholder views. onStart, which
 * Android calls after it, reads the vehicle, queries RappelDocumentDao by its server id and binds
 * a new RappelDocumentAdapter, so the list is reloaded each time the fragment becomes visible
 * again.
 */
package com.norlano.totalcarcare.fragments.vehicule;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.adapters.RappelDocumentAdapter;
import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.HomeFragment;

import java.util.List;

public class VehiculeRappelFragment extends Fragment {

    ListView listRappel;
    RappelDocumentAdapter adapter;
    Vehicule selectedCar;
    ImageView noData;

    List<RappelDocument> rappel_list;

    public VehiculeRappelFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_vehicule_rappel, container, false);
        listRappel = (ListView) rootView.findViewById(R.id.list_view);
        noData = (ImageView) rootView.findViewById(R.id.no_data);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        selectedCar = HomeFragment.selectedVehicule;
        RappelDocumentDao dao = new RappelDocumentDao(getActivity());
        // selectedCar is dereferenced without a null check, so a vehicle must be selected in
        // HomeFragment before this fragment starts.
        rappel_list =  dao.select(selectedCar.getId_server());
        // An empty result shows only the placeholder image; the adapter is still bound to the
        // hidden list.
        if(rappel_list.size()==0) {
            noData.setVisibility(View.VISIBLE);
            listRappel.setVisibility(View.INVISIBLE);
        } else {
            noData.setVisibility(View.INVISIBLE);
            listRappel.setVisibility(View.VISIBLE);
        }
        adapter = new RappelDocumentAdapter(getActivity(),rappel_list);
        listRappel.setAdapter(adapter);


    }
}
