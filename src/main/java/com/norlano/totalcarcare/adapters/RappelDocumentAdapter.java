/*
 * Turns one vehicle's document reminders into swipeable rows that offer only deletion. getView
 * hides the edit button and stretches the delete button across the revealed panel. Delete asks for
 * confirmation, removes the record through RappelDocumentDao and reloads the reminders of that
 * same vehicle. Date and time labels are cut from the DateConvertor.dateToShow output, with a
 * default time when the stored date has no time part.
 */
package com.norlano.totalcarcare.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.SwipeLayout;
import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;

import java.util.List;

public class RappelDocumentAdapter extends BaseAdapter {

	Activity context;
	List<RappelDocument> rappels;
	private LayoutInflater inflater = null;

	public RappelDocumentAdapter(Activity context, List<RappelDocument> rp) {
		super();

		this.context = context;
		rappels = rp;


		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return rappels.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class Holder
	{
		TextView tv_date;
		TextView tv_heure;
		TextView tv_name;
		TextView tv_comment;
		ImageButton deleteRow;
		ImageButton editRow;
		SwipeLayout swipeLayout;
	}

	/**
	 * Shared field reassigned on every getView call, so after rendering it points at the last row
	 * built; neither listener here reads it.
	 */
	Holder holder;
	public View getView(final int position, View convertView, ViewGroup parent) {
		holder = new Holder();
		View rowView;

		rowView = inflater.inflate(R.layout.item_rappel, null);

		holder.swipeLayout = (SwipeLayout)rowView.findViewById(R.id.sample1);
		holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
		holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, rowView.findViewById(R.id.bottom_wrapper));

		holder.tv_date = (TextView) rowView.findViewById(R.id.tv_reminder_date);
		holder.tv_heure = (TextView) rowView.findViewById(R.id.tv_reminder_heure);
		holder.tv_name = (TextView) rowView.findViewById(R.id.tv_reminder_name);
		holder.tv_comment = (TextView) rowView.findViewById(R.id.tv_reminder_comment);
		holder.deleteRow = (ImageButton) rowView.findViewById(R.id.delete_row);
		holder.editRow = (ImageButton) rowView.findViewById(R.id.edit_row);
		
		// GONE removes the edit button from layout entirely, so it takes no width.
		holder.editRow.setVisibility(View.GONE);
		
		// Weight 1 with MATCH_PARENT lets delete fill the width freed by the hidden edit button;
		// these params assume a LinearLayout parent.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		holder.deleteRow.setLayoutParams(param);

		holder.deleteRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

				alertDialogBuilder.setMessage("Voulez-vous vraiment supprimer ce rappel ?");
				alertDialogBuilder.setCancelable(true).setPositiveButton("Oui", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

						RappelDocumentDao rap = new RappelDocumentDao(context);
						rap.deleteRappel(rappels.get(position).getId());

						// The right side is evaluated before the assignment, so the vehicle id is
						// read from the old list's entry and the reload stays limited to that
						// vehicle.
						rappels = rap.select(rappels.get(position).getVehicule_id());
						notifyDataSetChanged();
						Utils.showMessage(context, "le rappel est supprimé avec succès");
					}
				})
				.setNegativeButton("Non", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
		});

		// date[1] is read only when the raw date is longer than 10 characters, so a date-only
		// value never needs a time part in the split result.
		String [] date = DateConvertor.dateToShow(rappels.get(position).getDate()).split(" ");

		holder.tv_date.setText(date[0]);
		
		// dates without a time part fall back to noon
		if(rappels.get(position).getDate().length()>10)
		holder.tv_heure.setText(date[1]);
		else
		holder.tv_heure.setText("12:00");

		// Only the subject is set here; tv_comment keeps its layout text and no note is shown.
		holder.tv_name.setText(rappels.get(position).getSubject());

		return rowView;
	}
}
