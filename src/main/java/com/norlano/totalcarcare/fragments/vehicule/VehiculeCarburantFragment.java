/*
 * Shows the fuel operations recorded for the vehicle in HomeFragment.selectedVehicule, and opens
 * CarburantAddActivity from the add button. onCreateView only inflates the layout and caches its
 * views in fields. onStart runs after it and again each time the fragment comes back to the
 * foreground, and it reloads the list from OperationDao, so an entry added in the other activity
 * appears when the user returns.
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
import android.widget.TextView;

import com.norlano.totalcarcare.CarburantAddActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.adapters.OperationAdapter;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.fragments.HomeFragment;

import java.util.List;

public class VehiculeCarburantFragment extends Fragment {

	ListView listDepense;
	ImageButton btnAdd;
	ImageView noData;
	List<Operation> depense_list;
	TextView txt_carb_name;
	OperationAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vehicule_carburant,
				container, false);
		listDepense = (ListView) rootView.findViewById(R.id.list_view);
		btnAdd = (ImageButton) rootView.findViewById(R.id.btn_add);
		noData = (ImageView) rootView.findViewById(R.id.no_data);
		txt_carb_name = (TextView) rootView.findViewById(R.id.txt_carb_name);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		OperationDao dao = new OperationDao(getActivity());

		// HomeFragment.selectedVehicule must already be set when this fragment starts, because the
		// title and the query both dereference it without a null check.
		txt_carb_name.setText("Carburant - "+
				HomeFragment.selectedVehicule.getCarburant());

		depense_list = dao
				.getCarburant(HomeFragment.selectedVehicule.getId_server());

		// An empty result shows only the placeholder image and a non-empty one shows only the
		// list; INVISIBLE rather than GONE keeps both views' layout space.
		if (depense_list.size() == 0) {
			noData.setVisibility(View.VISIBLE);
			listDepense.setVisibility(View.INVISIBLE);
		}else{
			noData.setVisibility(View.INVISIBLE);
			listDepense.setVisibility(View.VISIBLE);
		}
		// A new adapter is built on every start, so the list shows the latest query rather than
		// one from an earlier start.
		adapter = new OperationAdapter(getActivity(), depense_list, false, 1);
		listDepense.setAdapter(adapter);
		
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CarburantAddActivity.class));
				
			}
		});

	}

}
