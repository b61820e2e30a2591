/*
 * Keeps Rappel rows in a local ActiveAndroid table and mirrors them to a web service through
 * Volley string requests. Each local write happens first. A server request follows only when
 * Utils.checkConnectivity reports a connection, and its success callback marks the row
 * synchronised. Rows still flagged unsynchronised are later replayed by syncToServer, which
 * chooses between add, edit and delete. syncFromServer goes the other way, merging a JSON array
 * into local rows matched by id_server. The dialog and yes fields are shared by the add and edit
 * requests.
 */
package com.norlano.totalcarcare.dao;

import android.app.Activity;
import android.util.Log;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlano.totalcarcare.entities.Rappel;
import com.norlano.totalcarcare.utils.TransparentProgressDialog;
import com.norlano.totalcarcare.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RappelDao {

	private static final String ATR_REMINDER_SUBJECT = "reminder_subject";
	private static final String ATR_REMINDER_NOTE = "reminder_note";
	private static final String ATR_REMINDER_ID = "id";
	private static final String ATR_REMINDER_DATE = "reminder_date";
	Activity context;
	TransparentProgressDialog dialog;
	/**
	 * Set by the add and edit callbacks when a response or error arrives; the sync methods return
	 * whatever value it holds when they finish queueing their request.
	 */
	boolean yes=false;
	public RappelDao(Activity context) {
		this.context = context;
	}

	/**
	 * The local id returned by save() is captured so the success callback can reload this same row
	 * and attach the server id to it.
	 */
	public boolean saveRappel(final Rappel rappel) {
		final long id_rappel = rappel.save();
		Utils.addReminder(context, rappel);
		if (Utils.checkConnectivity(context)) {

			return syncRappel(rappel, id_rappel, true);
		} else {
			context.finish();
			Utils.showMessage(context, "Rappel ajouté avec succes");
		}
		return false;
	}
	
	/**
	 * Clearing synchronised before saving means that if the device is offline or the request
	 * fails, the row still matches synchronized = 0 and syncToServer sends it again.
	 */
	public boolean editRappel(Rappel rappel) {
		rappel.setSynchronised(0);
		rappel.save();
		if (Utils.checkConnectivity(context)) {

			return editAndSyncRappel(rappel, true);
		} else {
			context.finish();
			Utils.showMessage(context, "Rappel modifié avec succes");
		}
		return false;
		
	}

	/**
	 * Storing a non-zero server id is what later makes syncToServer pick the edit path instead of
	 * a second add.
	 */
	public void updateRappel(long id_rappel, int id_server) {
		Rappel sync = Rappel.load(Rappel.class, id_rappel);
		sync.setId_server(id_server);
		sync.setSynchronised(1);
		sync.save();
	}

	/**
	 * Soft delete: the row stays in the table with deleted = 1, so select() hides it. It only
	 * becomes synchronised once removeFromServer succeeds, either now or from a later
	 * syncToServer.
	 */
	public void deleteRappel(long id_rappel) {
		final Rappel rappel = Rappel.load(Rappel.class, id_rappel);
		rappel.setDeleted(1);
		rappel.setSynchronised(0);
		rappel.save();
		if (Utils.checkConnectivity(context)) {
			removeFromServer(rappel);
		}

	}

	public List<Rappel> select() {
		List<Rappel> list = new Select().from(Rappel.class).where("deleted = 0")
				.orderBy("date DESC").execute();
		return list;
	}

	/**
	 * close is true for user-driven calls, which show the dialog and messages; syncToServer passes
	 * false so background replays stay silent.
	 */
	private boolean syncRappel(final Rappel rappel, final long id_rappel,
			final boolean close) {

		dialog = new TransparentProgressDialog(context);
		if(close)
			dialog.show();
		
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://app.example/api/index.php/webService/addReminder",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// the server answers the new id; NO, or any other answer, is a failure
						if (!response.trim().matches("[0-9]+")) {
							Utils.showMessage(context,
									"Problème de connexion");
							if(close)
								dialog.hide();
						} else {
							updateRappel(id_rappel,
									Integer.parseInt(response.trim()));
							 yes= true; 
							 if(close)
							 {
								 Utils.showMessage(context,
										"Rappel ajouté avec succes");
								 
								 dialog.hide();
							 }
								
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("error setting note : "
								+ error.getMessage());
						// Only timeouts are shown to the user; other errors are just printed.
						if (error instanceof TimeoutError) {
							Utils.showMessage(context, "Erreur de connexion");
						}
						if(close)
							dialog.hide();
						 yes=false;
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put(ATR_REMINDER_SUBJECT, rappel.getSubject());
				params.put(ATR_REMINDER_NOTE, rappel.getNote());
				params.put("user_id", "" + rappel.getUser_id());
				params.put(ATR_REMINDER_DATE,
						rappel.getDate());
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				return params;
			}

		};

		Utils.newRequestQueue(context).add(stringRequest);

		return yes;
	}

	/**
	 * Success here is any response that is not exactly "NO", with no trimming, so "NO\n" is
	 * treated as a successful edit.
	 */
	private boolean editAndSyncRappel(final Rappel rappel, final boolean close) {

		dialog = new TransparentProgressDialog(context);
		if(close)
			dialog.show();
		
		// Request a string response from the provided URL.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				"https://app.example/api/index.php/webService/addReminder",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response.equals("NO")) {
							Utils.showMessage(context,
									"Problème de connexion");
							if(close)
								dialog.hide();
						} else {
							rappel.setSynchronised(1);
							rappel.save();
							yes =true;
							if(close)
								{
								 Utils.showMessage(context,
									"Rappel modifié avec succes");
							 context.finish();
							 dialog.hide();
								}
								
						}
						
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("error setting note : "
								+ error.getMessage());
						if (error instanceof TimeoutError) {
							Utils.showMessage(context, "Erreur de connexion");
						}
						if(close)
							dialog.hide();
						yes= false;
					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				// The server id identifies which existing record the edit applies to; subject,
				// note, user and date are sent as in an add.
				params.put("id_reminder", rappel.getId_server()+"");
				params.put(ATR_REMINDER_SUBJECT, rappel.getSubject());
				params.put(ATR_REMINDER_NOTE, rappel.getNote());
				params.put("user_id", rappel.getUser_id()+"");
				params.put(ATR_REMINDER_DATE,
						rappel.getDate());
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				return params;
			}

		};

		Utils.newRequestQueue(context).add(stringRequest);

		return yes;
	}

	

	/**
	 * Entries are read with getString/getInt, which throw on a missing key. The single catch sits
	 * outside the loop, so the first bad entry stops the merge while earlier entries stay saved.
	 */
	public void syncFromServer(JSONArray jsoon) {
		System.out.println(jsoon.toString());
		try {
			for (int i = 0; i < jsoon.length(); i++) {
				Rappel rappel = new Rappel();
				JSONObject json_data = jsoon.getJSONObject(i);
				String id = json_data.getString(ATR_REMINDER_ID);
				String note = json_data.getString(ATR_REMINDER_NOTE);
				String subject = json_data.getString(ATR_REMINDER_SUBJECT);
				String date = json_data.getString(ATR_REMINDER_DATE);
				int deleted = json_data.getInt("deleted");
				
				
				rappel.setId_server(Integer.parseInt(id));
				rappel.setNote(note);
				rappel.setSubject(subject);
				rappel.setDate(date);
				rappel.setDeleted(deleted);
				rappel.setSynchronised(1);
				// A result of 0 means no local row carries this server id yet, so the entry is
				// inserted as a new row.
				long idLocal = ifExist(rappel);
				if (idLocal == 0) {
					rappel.save();
				} else {
					Rappel r = Rappel.load(Rappel.class, idLocal);
					// A matching local row with synchronised 0 has pending local changes, so it is
					// skipped rather than overwritten by the server copy.
					if (r.getSynchronised() == 0) continue;
					r.copy(rappel);
					r.save();
				}
			}
		} catch (Exception ex) {
			Log.e("error_getCars: ", Log.getStackTraceString(ex));
		}
	}

	/**
	 * Matches on id_server and returns the local ActiveAndroid id of the first hit, or 0 when
	 * nothing matches.
	 */
	public long ifExist(Rappel rappel) {

		Rappel v = new Select().from(Rappel.class)
				.where("id_server = " + rappel.getId_server()).executeSingle();
		return v != null ? v.getId() : 0;

	}

	/**
	 * For each pending row, deleted rows go to removeFromServer, rows with server id 0 are added,
	 * and all others are edited. Requests are queued one after another without waiting for earlier
	 * responses.
	 */
	public void syncToServer() {
		List<Rappel> lisToSync = new Select().from(Rappel.class)
				.where("synchronized = 0").execute();
		if (lisToSync != null) {
			for (Rappel rap : lisToSync) {
				if(rap.getDeleted()== 1)
					removeFromServer(rap);
				else if(rap.getId_server()== 0)
					syncRappel(rap,rap.getId(),false);
				else
					editAndSyncRappel(rap,false);
				System.out.println(rap);
			}
		}
	}

	/**
	 * The server id is appended to the delete path. Any response counts as success and marks the
	 * row synchronised while leaving it deleted locally. An error leaves synchronised at 0, so
	 * syncToServer retries it.
	 */
	public void removeFromServer(final Rappel rappel) {

		StringRequest stringRequest = new StringRequest(Request.Method.DELETE,
				"https://app.example/api/index.php/webService/deleteReminder/" + rappel.getId_server(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Utils.showMessage(context, "Rappel supprimé");
						rappel.setSynchronised(1);
						rappel.save();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("error setting note : "
								+ error.getMessage());
						if (error instanceof TimeoutError) {
							Utils.showMessage(context, "Erreur de connexion");
						}
					}
				});

		Utils.newRequestQueue(context).add(stringRequest);
	}

}
