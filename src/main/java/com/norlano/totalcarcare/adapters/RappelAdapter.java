/*
 * Turns a list of reminders into swipeable rows that show date, time, subject and note. Delete
 * asks for confirmation in a dialog, then removes the reminder through RappelDao, reloads the full
 * reminder list into rappels and refreshes the view. Edit closes the swipe and opens
 * RappelEditActivity with the reminder id. The time label and date label are both cut from the
 * single string that DateConvertor.dateToShow returns.
 */
package com.norlano.totalcarcare.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.RappelEditActivity;
import com.norlano.totalcarcare.SwipeLayout;
import com.norlano.totalcarcare.dao.RappelDao;
import com.norlano.totalcarcare.entities.Rappel;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;

import java.util.List;

public class RappelAdapter extends BaseAdapter {

	Activity context;
	/**
	 * After any delete this is replaced by rap.select(), which returns every reminder rather than
	 * a filtered subset.
	 */
	List<Rappel> rappels;
	private LayoutInflater inflater = null;

	public RappelAdapter(Activity context, List<Rappel> rp) {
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
	 * Each call inflates a fresh row and Holder and ignores convertView; position is final so both
	 * listeners capture it.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		View rowView;

		rowView = inflater.inflate(R.layout.item_rappel, null);

		holder.swipeLayout = (SwipeLayout)rowView.findViewById(R.id.sample1);
		holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

		holder.tv_date = (TextView) rowView.findViewById(R.id.tv_reminder_date);
		holder.tv_heure = (TextView) rowView.findViewById(R.id.tv_reminder_heure);
		holder.tv_name = (TextView) rowView.findViewById(R.id.tv_reminder_name);
		holder.tv_comment = (TextView) rowView.findViewById(R.id.tv_reminder_comment);
		holder.deleteRow = (ImageButton) rowView.findViewById(R.id.delete_row);
		holder.editRow = (ImageButton) rowView.findViewById(R.id.edit_row);

		holder.deleteRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

				alertDialogBuilder.setMessage("Voulez-vous vraiment supprimer ce rappel ?");
				// Because the dialog is cancelable, back or an outside tap dismiss it without
				// deleting; only "Oui" deletes.
				alertDialogBuilder.setCancelable(true).setPositiveButton("Oui", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {

						RappelDao rap = new RappelDao(context);
						// The id comes from the current list before the reload below replaces it.
						rap.deleteRappel(rappels.get(position).getId());

						// From here position indexes the reloaded list on the next getView pass.
						rappels = rap.select();
						Log.e("Rappels liste : ", rappels.size()+"");
						notifyDataSetChanged();
						Utils.showMessage(context, "le rappel est supprimé avec succès");
					}
				})
				.setNegativeButton("Non", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// Cancelling only closes the dialog, and the reminder stays.
						dialog.cancel();
					}
				});

				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
		});
		
		Log.e("Rappels liste : ", rappels.size()+"");

		// set the click listener for each item in the list
		holder.editRow.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {

				holder.swipeLayout.close();

				Intent intent = new Intent(context, RappelEditActivity.class);
				intent.putExtra("id", rappels.get(position).getId());
				context.startActivity(intent);
			}
		});

		// The formatted date is split on spaces: part 0 fills the date label and part 1 the time
		// label; a result with no space makes date[1] throw ArrayIndexOutOfBoundsException.
		String [] date = DateConvertor.dateToShow(rappels.get(position).getDate()).split(" ");
		
		holder.tv_date.setText(date[0]);
		holder.tv_heure.setText(date[1]);

		holder.tv_name.setText(rappels.get(position).getSubject());
		// The note is shown as stored, with no empty check.
		holder.tv_comment.setText(rappels.get(position).getNote());

		return rowView;
	}
}
