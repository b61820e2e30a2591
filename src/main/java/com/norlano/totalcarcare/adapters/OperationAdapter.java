/*
 * Backs a list view of operations with swipeable rows. getView inflates one row per position and
 * picks the layout, title and description from the operation's type string. It also wires the two
 * buttons behind the swipe. Delete removes the record through OperationDao and reloads the shared
 * depense list according to place. Edit opens the edit activity that matches place or type,
 * passing the operation id. The currency label is read from default shared preferences for every
 * row, and the vehicle model is filled in only when show is true.
 */
package com.norlano.totalcarcare.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlano.totalcarcare.CarburantEditActivity;
import com.norlano.totalcarcare.DepenseEditActivity;
import com.norlano.totalcarcare.InterventionEditActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.SwipeLayout;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;

import java.util.List;

public class OperationAdapter extends BaseAdapter {

	Activity context;
	/**
	 * Backing list read by getView and both listeners; a delete replaces it with a freshly queried
	 * list, so positions always index the latest query result.
	 */
	List<Operation> depense;
	private LayoutInflater inflater = null;
	boolean show;
	// 0 = all operations, 1 = fuel, 2 = expenses, 3 = interventions
	int place;

	public OperationAdapter(Activity context, List<Operation> dep, boolean show, int place) {
		super();

		this.context = context;
		depense = dep;
		this.show = show;
		this.place = place;


		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() { 
		return depense.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId both return the position, so the Operation itself is only
		// reachable through depense.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class Holder
	{
		TextView tv_price;
		TextView tv_date;
		TextView tv_name;
		TextView tv_car;
		TextView tv_devise;
		TextView tv_desc;
		ImageButton deleteRow;
		ImageButton editRow;
		SwipeLayout swipeLayout;
	}

	/**
	 * convertView is not used: every call inflates a new row and a new Holder, so each listener
	 * captures this row's own position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		View rowView;

		// Type "D" rows use item_for_depense and every other type uses item_depense; both layouts
		// are searched for the same view ids below.
		if(depense.get(position).getType().equals("D"))
			
		    rowView = inflater.inflate(R.layout.item_for_depense, null);
		else
			 rowView = inflater.inflate(R.layout.item_depense, null);

		holder.swipeLayout = (SwipeLayout)rowView.findViewById(R.id.sample1);
		holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
		holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper));

		holder.tv_price = (TextView) rowView.findViewById(R.id.tv_depense_price);
		holder.tv_date = (TextView) rowView.findViewById(R.id.tv_depense_date);
		holder.tv_name = (TextView) rowView.findViewById(R.id.tv_depense_name);
		holder.tv_car = (TextView) rowView.findViewById(R.id.tv_depense_car);
		holder.tv_devise = (TextView) rowView.findViewById(R.id.tv_devise);
		holder.tv_desc = (TextView) rowView.findViewById(R.id.tv_depense_desc);
		holder.deleteRow = (ImageButton) rowView.findViewById(R.id.delete_row);
		holder.editRow = (ImageButton) rowView.findViewById(R.id.edit_row);

		holder.deleteRow.setOnClickListener(new View.OnClickListener() {
			@Override
							public void onClick(final View v) {

				// The operation is read before the list is replaced, so its vehicle id can pick
				// which vehicle's entries to reload.
				Operation op =  depense.get(position);

				OperationDao dep = new OperationDao(context);
				dep.deleteOperation(op.getId());

				// Place 0 reloads every operation, while 1 to 3 reload only this vehicle's fuel,
				// expense or intervention entries; any other value keeps the old list.
				if(place == 0)
					depense = dep.select();
				
				if(place == 1)
					depense = dep.getCarburant(op.getVehicule_id());
				
				if(place == 2)
					depense = dep.getDepense(op.getVehicule_id());
				
				if(place == 3)
					depense = dep.getInterv(op.getVehicule_id());

				notifyDataSetChanged();
			}
		});

		holder.editRow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				holder.swipeLayout.close();
				
				// On the mixed list the editor comes from the type: "D" opens the expense editor,
				// "Carburant" the fuel editor, and any other type the intervention editor. On
				// filtered lists, place alone decides.
				if(place == 0){
					if(depense.get(position).getType().equals("D")){
						
						Intent intent = new Intent(context, DepenseEditActivity.class);
						intent.putExtra("id", depense.get(position).getId());
						context.startActivity(intent);
						
					}
					else if(depense.get(position).getType().equals("Carburant")){
						Intent intent = new Intent(context, CarburantEditActivity.class);
						intent.putExtra("id", depense.get(position).getId());
						context.startActivity(intent);
					}
					else{
						Intent intent = new Intent(context, InterventionEditActivity.class);
						intent.putExtra("id", depense.get(position).getId());
						context.startActivity(intent);
					}
				}
				
				if(place == 1){
					
					Intent intent = new Intent(context, CarburantEditActivity.class);
					intent.putExtra("id", depense.get(position).getId());
					context.startActivity(intent);
				}
				
				if(place == 2){
					
					Intent intent = new Intent(context, DepenseEditActivity.class);
					intent.putExtra("id", depense.get(position).getId());
					context.startActivity(intent);
				}
				
				if(place == 3){
					
					Intent intent = new Intent(context, InterventionEditActivity.class);
					intent.putExtra("id", depense.get(position).getId());
					context.startActivity(intent);
				}

			}
		});

		// Formats with three decimals in the default locale, then turns a comma separator into a
		// dot, e.g. 12.5 becomes "12,500" under a French locale and is shown as "12.500".
		holder.tv_price.setText(""+String.format("%.3f", depense.get(position).getPrice()).replace(",", "."));
		holder.tv_date.setText(DateConvertor.dateToShow2(depense.get(position).getDate()));
		
		if(depense.get(position).getType().equals("D")){
			// An expense uses its comment as the title, or "Dépense" when the comment is empty;
			// the description view is hidden in both cases.
			if(depense.get(position).getComment().isEmpty()){
				holder.tv_name.setText("Dépense");
				holder.tv_desc.setVisibility(View.INVISIBLE);
			}
			else{
				holder.tv_name.setText(depense.get(position).getComment());
				holder.tv_desc.setVisibility(View.INVISIBLE);
			}
		}
		else{
			
			if(depense.get(position).getType().equals("Carburant")){
				
				Vehicule vSelected = Utils.getVehiculeById(depense.get(position).getVehicule_id());
				float prixCarb = Utils.getPrixCarb(context, vSelected.getCarburant(), depense.get(position).getVehicule_id());
				// Litres = amount paid / fuel price for the vehicle's fuel type, e.g. 60.0 / 1.5
				// gives "40.00 Litre(s)"; a price of 0 gives Infinity.
				float nbrLitres = (float) depense.get(position).getPrice() / prixCarb;
				
				holder.tv_name.setText(String.format("%.2f", nbrLitres)+" Litre(s)");
				System.out.println(prixCarb+" "+nbrLitres);
				
				// INVISIBLE keeps the description's space in the row, so the row height does not
				// change when there is no comment.
				if(!depense.get(position).getComment().isEmpty() && !depense.get(position).getComment().equals("")){
					holder.tv_desc.setText(depense.get(position).getComment());
					holder.tv_desc.setVisibility(View.VISIBLE);
				}
				else{
					holder.tv_desc.setVisibility(View.INVISIBLE);
				}
			}
			else{
				// Any other type is titled with its raw type string.
				holder.tv_name.setText(depense.get(position).getType());
				
				if(!depense.get(position).getComment().isEmpty() && !depense.get(position).getComment().equals("")){
					holder.tv_desc.setText(depense.get(position).getComment());
					holder.tv_desc.setVisibility(View.VISIBLE);
				}
				else{
					holder.tv_desc.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Currency label from the "devise" preference, defaulting to "DT".
		String devise = sp.getString("devise", "DT");
		
		holder.tv_devise.setText(devise);

		if(show){
			// tv_car is set only when the vehicle lookup returns non-null; otherwise it keeps the
			// text from the layout.
			if(Utils.getVehiculeById(depense.get(position).getVehicule_id())!=null)
			holder.tv_car.setText(Utils.getVehiculeById(depense.get(position).getVehicule_id()).getModel());
			
		}

		return rowView;
	}
}
