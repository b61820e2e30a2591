/*
 * Sends a user's profile and password changes to the web service and keeps the locally stored user
 * record in step with it. Each network method builds a Volley request on a new queue from
 * Utils.newRequestQueue and only enqueues it. Results arrive later on the listeners, which show a
 * message, set the shared yes flag and update the stored user or preferences. A password change
 * takes two requests in a row: editPassword fetches the client with the old password, stores the
 * returned JSON through Utils.saveUser, reads it back as a User and passes it to editUser with the
 * new password.
 */
package com.norlano.totalcarcare.dao;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.norlano.totalcarcare.MainActivity;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.utils.Utils;
import com.norlano.totalcarcare.utils.VMHHTTP;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserDao {

	/**
	 * Form keys that both editUser methods send to editClient; saveUserLocal writes the same names
	 * as literals into the stored JSON.
	 */
	private static final String ATR_USER_ID = "id";
	private static final String ATR_USER_LOGIN = "user_login";
	private static final String ATR_USER_NAME = "user_fullname";
	private static final String ATR_USER_EMAIL = "user_email";
	private static final String ATR_USER_PHONE = "user_phone";
	private static final String ATR_USER_ADRESSE = "user_address";
	private static final String ATR_USER_BIRTH = "user_birthday";
	private static final String ATR_USER_NUM_PERMIS = "user_num_permis";
	private static final String ATR_USER_IMAGE = "user_image";
	private static final String ATR_USER_SEXE = "user_sexe";
	private static final String ATR_USER_DATE_PERMIS = "user_date_permis";
	private static final String ATR_USER_ACCOUNT_TYPE = "account_type";

	/**
	 * Set by the response and error listeners; the edit methods return it right after enqueuing,
	 * so it holds an earlier request's outcome rather than the one just queued.
	 */
	boolean yes = false;
	/**
	 * Used for queues, messages and preferences; the password edit's error path calls finish() on
	 * it, and editUser(User) casts it to MainActivity.
	 */
	Activity context;

	public UserDao(Activity context) {
		this.context = context;
	}

	/**
	 * ancienPassword only goes into the getClient lookup; nouvellePassword is kept for the
	 * follow-up editUser request.
	 */
	public void editPassword(final String login, String ancienPassword,
			final String nouvellePassword) {

		String url = "https://www.autoservice.example/app/index.php/webService/getClient";

		// If a put fails, the exception is printed and the request still goes out with whatever
		// keys were set.
		JSONObject params = new JSONObject();
		try {
			params.put("user_login", login);
			params.put("password", ancienPassword);

		} catch (Exception e) {
			e.printStackTrace();
		}

		RequestQueue requestQueue = Utils.newRequestQueue(context);

		// Fetch the user with the old password, then send the new one
		JsonObjectRequest objectRequest = new JsonObjectRequest(
				Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						// The response replaces the stored user before editUser runs, so the id
						// and profile fields sent with the new password come from this server
						// copy; the body is stored without any check of its content.
						Utils.saveUser(context, response.toString());
						System.out.println(response);
						User user = Utils.getUser(context);
						editUser(user, nouvellePassword);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

						System.out.println("error setting note : "
								+ error.getMessage());

						// Only timeouts are reported to the user here; other failures are just
						// printed, and no edit request follows.
						if (error instanceof TimeoutError) {
							Utils.showMessage(context, "Erreur de connexion");
						}

					}
				});


		requestQueue.add(objectRequest);

	}

	/**
	 * Posts every profile field plus the new password to editClient; on success the password is
	 * also saved locally under the key pass.
	 */
	public boolean editUser(final User user, final String password) {

		String urlEdit = "https://www.autoservice.example/app/index.php/webService/editClient";

		RequestQueue requestQueue = Utils.newRequestQueue(context);
		StringRequest request = new StringRequest(Request.Method.POST, urlEdit,

				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {



						// Any reply containing NO counts as a refusal; every other body is treated
						// as success.
						if (response.contains("NO")) {
							Utils.showMessage(context, "Probléme de Synchronisation");
							yes = false;
						} else {

							yes = true;
							// commit() writes the preference synchronously before the success
							// message is shown.
							context.getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE).edit().putString("pass", password).commit();
							Utils.showMessage(context, "Mot de passe modifié avec succes");

						}

					}
				},

				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("error setting note : "
								+ error.getMessage());

						if (error instanceof TimeoutError) {
							Utils.showMessage(context, "Erreur de connexion");
						} else {
							Utils.showMessage(context, "Probléme de Synchronisation");
						}
						// An error closes the calling activity; the success path leaves it open.
						context.finish();
						yes = false;

					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put(ATR_USER_ID, "" + user.getId());
				params.put(ATR_USER_NAME, user.getUser_fullname());
				params.put(ATR_USER_EMAIL, user.getUser_email());
				params.put(ATR_USER_PHONE, user.getUser_phone());
				params.put(ATR_USER_ADRESSE, user.getUser_address());
				params.put(ATR_USER_BIRTH, user.getUser_birthday());
				params.put(ATR_USER_SEXE, user.getUser_sexe());
				params.put(ATR_USER_NUM_PERMIS, user.getUser_num_permis());
				params.put(ATR_USER_IMAGE, user.getUser_image());
				params.put(ATR_USER_DATE_PERMIS, user.getUser_date_permis());
				params.put("password", password);

				return params;
			}

			// No extra headers are added; getParams supplies the whole form body.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		};
		requestQueue.add(request);
		return yes;
	}

	/**
	 * Same editClient request without a password field; login and account type are not sent
	 * either.
	 */
	public boolean editUser(final User user) {

		String urlEdit = "https://www.autoservice.example/app/index.php/webService/editClient";

		RequestQueue requestQueue = Utils.newRequestQueue(context);
		StringRequest request = new StringRequest(Request.Method.POST, urlEdit,

				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {

						if (response.contains("NO")) {
							Utils.showMessage(context, "Probléme de Synchronisation");
							yes = false;
						} else {

							yes = true;
							Utils.showMessage(context, "Utilisateur modifié avec succes");
							// On success the edited User becomes the stored user, then
							// MainActivity refreshes; the cast throws ClassCastException if the
							// context is any other Activity.
							saveUserLocal(user);
							((MainActivity) context).refresh();

						}

					}
				},

				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("error setting note : "
								+ error.getMessage());

						if (error instanceof TimeoutError) {
							Utils.showMessage(context, "Erreur de connexion");
						} else {
							Utils.showMessage(context, "Probléme de Synchronisation");
						}
						// Unlike the password edit, an error here leaves the activity open.
						yes = false;

					}
				}) {

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();

				params.put(ATR_USER_ID, "" + user.getId());
				params.put(ATR_USER_NAME, user.getUser_fullname());
				params.put(ATR_USER_EMAIL, user.getUser_email());
				params.put(ATR_USER_PHONE, user.getUser_phone());
				params.put(ATR_USER_ADRESSE, user.getUser_address());
				params.put(ATR_USER_BIRTH, user.getUser_birthday());
				params.put(ATR_USER_SEXE, user.getUser_sexe());
				params.put(ATR_USER_IMAGE, user.getUser_image());
				params.put(ATR_USER_NUM_PERMIS, user.getUser_num_permis());
				params.put(ATR_USER_DATE_PERMIS, user.getUser_date_permis());

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}
		};
		requestQueue.add(request);
		return yes;

	}

	/**
	 * Flattens the user's fields into strings, numbers included, and stores them as one JSON
	 * object through Utils.saveUser, the same store that Utils.getUser reads in editPassword and
	 * uploadImage. It also keeps device, deleted, group_id and ids, which the edit requests never
	 * send.
	 */
	public void saveUserLocal(User user) {

		HashMap<String, String> params = new HashMap<>();
		params.put("id", "" + user.getId());
		params.put("user_fullname", user.getUser_fullname());
		params.put("user_email", user.getUser_email());
		params.put("user_phone", user.getUser_phone());
		params.put("user_login", user.getUser_login());
		params.put("user_address", user.getUser_address());
		params.put("user_birthday", user.getUser_birthday());
		params.put("user_sexe", user.getUser_sexe());
		params.put("user_image", user.getUser_image());
		params.put("user_num_permis", user.getUser_num_permis());
		params.put("user_date_permis", user.getUser_date_permis());
		System.out.println("device token : " + user.getDevice());
		params.put("device", user.getDevice());
		params.put("account_type", user.getAccount_type());
		params.put("deleted", "" + user.getDeleted());
		params.put("group_id", "" + user.getGroup_id());
		params.put("ids", "" + user.getIds());

		System.out.println(new JSONObject(params).toString());

		Utils.saveUser(context, new JSONObject(params).toString());

	}

	/**
	 * Uploads the file at path for the stored user's id; returns true only when
	 * VMHHTTP.requestSuccess reports success.
	 */
	public boolean uploadImage(String path) {

		boolean success = false;
		File file = new File(path);

		HashMap<String, String> params = new HashMap<>();
		params.put("id_user", "" + Utils.getUser(context).getId());

		HashMap<String, File> files = new HashMap<>();

		// If the file does not exist, the request still goes out, carrying only id_user and no
		// image part.
		if (file != null && file.exists()) {
			files.put("image", file);
		} else {
			System.out.println("no");
		}

		// Any exception is swallowed and leaves success false.
		try {

			boolean sent = VMHHTTP.requestSuccess("POST",
					"https://www.autoservice.example/app/index.php/webService/uploadPhotoFromMobile", params, files);
			Log.i("TAG","test"+ sent);

			if (sent) {

				success = true;

			}

		}catch(Exception e){}
		return success;

	}


}
