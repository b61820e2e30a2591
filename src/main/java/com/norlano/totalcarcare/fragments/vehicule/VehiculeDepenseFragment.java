/*
 * Lists the expense operations of the vehicle in HomeFragment.selectedVehicule and launches
 * DepenseAddActivity to add one. Views are looked up once in onCreateView, while onStart queries
 * OperationDao again and rebuilds the adapter on each start, so coming back from the add screen
 * refreshes the list.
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

import com.norlano.totalcarcare.DepenseAddActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.adapters.OperationAdapter;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.fragments.HomeFragment;

import java.util.List;

public class VehiculeDepenseFragment extends Fragment {

	ListView listDepense;
	ImageButton btnAdd;
	ImageView noData;
	List<Operation> depense_list;
	OperationAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_vehicule_depense,
				container, false);
		listDepense = (ListView) rootView.findViewById(R.id.list_view);
		btnAdd = (ImageButton) rootView.findViewById(R.id.btn_add);
		noData = (ImageView) rootView.findViewById(R.id.no_data);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		OperationDao dao = new OperationDao(getActivity());

		// selectedVehicule is read without a null check, so a vehicle must already be selected
		// when this screen starts.
		depense_list = dao.getDepense(HomeFragment.selectedVehicule
				.getId_server());
		
		// With no rows only the placeholder is visible, and with rows only the list is.
		if (depense_list.size() == 0) {
			noData.setVisibility(View.VISIBLE);
			listDepense.setVisibility(View.INVISIBLE);
		}else{
			noData.setVisibility(View.INVISIBLE);
			listDepense.setVisibility(View.VISIBLE);
		}
		
		adapter = new OperationAdapter(getActivity(), depense_list, false, 2);
		listDepense.setAdapter(adapter);
		
		// The listener is attached again on every start, and each call replaces the previous one,
		// so one click starts the activity once.
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), DepenseAddActivity.class));
				
			}
		});
		
	}

}
