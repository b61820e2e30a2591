/*
 * Lets the signed-in user send a typed comment to a web service, and opens two external pages from
 * image buttons. onCreateView wires all three buttons to onClick and pre-fills the name and email
 * from the stored user. A send click checks connectivity, then isValidEntries, then calls
 * sendComment. sendComment posts the comment type, text and user id as form fields through Volley
 * while a progress dialog is shown. On a non-null reply, clearInputs restores the name and email
 * and empties the phone and comment fields.
 */
package com.norlano.totalcarcare.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.utils.AlertDialogManager;
import com.norlano.totalcarcare.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ContactFragment extends Fragment implements View.OnClickListener {

    public static String TAG = "AboutFragment";
    /**
     * Static; it is set in onCreateView and later used by the connection alert and clearInputs. It
     * holds the activity that last created this fragment's view.
     */
    static Context context;
    AlertDialogManager alertDialog;
    private EditText editName;
    private Spinner spType;
    private EditText editTel, editEmail, editComm;
    private ImageButton google, net;
    Button btn_comment;
    Spinner sp_comment_type;
    Boolean is_connectingToInternet;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        btn_comment = (Button) rootView.findViewById(R.id.btn_comment);
        editComm = (EditText) rootView.findViewById(R.id.txt_commentaire_comm);
        editName = (EditText) rootView.findViewById(R.id.txt_name_comm);
        editTel = (EditText) rootView.findViewById(R.id.txt_tel_comm);
        editEmail = (EditText) rootView.findViewById(R.id.txt_email_comm);
        spType = (Spinner) rootView.findViewById(R.id.txt_type_comm);

        google = (ImageButton) rootView.findViewById(R.id.img_btn_google);
        net = (ImageButton) rootView.findViewById(R.id.img_btn_net);
        google.setOnClickListener(this);
        net.setOnClickListener(this);
        btn_comment.setOnClickListener(this);
        context = getActivity();
        // The stored user must exist here, since its name and email are read at once to fill the
        // form.
        User user = Utils.getUser(getActivity());
        editName.setText(user.getUser_fullname());
        editEmail.setText(user.getUser_email());
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_comment:
                // The spinner must have a selected item; otherwise getSelectedItem returns null
                // and toString throws.
                String comment_type = spType.getSelectedItem().toString();
                alertDialog = new AlertDialogManager();
                // Without a connection nothing is sent and an alert explains why; the typed text
                // stays in the form.
                if (Utils.checkConnectivity(getActivity())) {
                    String comment;
                    comment = editComm.getText().toString();
                    User user = Utils.getUser(getActivity());
                    // Only the comment field is checked. The name, phone and email fields are
                    // never sent, because sendComment receives just the user id, the type and the
                    // comment.
                    if (isValidEntries(editComm.getText().toString()))
                        sendComment("" + user.getId(), comment_type, comment);
                } else
                    alertDialog.showAlertDialog(context, "Problème de connexion", "Veuillez vérifier votre connexion internet.", false);
                break;
            case R.id.img_btn_google:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.services"));
                startActivity(intent);
                break;
            case R.id.img_btn_net:
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.fuelvendor.example/"));
                startActivity(intent1);
                break;
            default:
                break;
        }
    }

    private void sendComment(final String id, final String comment_type, final String comment) {
        // The reply may come after the user has left this screen, when getActivity() is null.
        final Activity activity = getActivity();
        // The dialog is shown before the request is queued, and both the success listener and the
        // error listener dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Envoi en cours...");
        progressDialog.show();
        RequestQueue mRequestQueue;
        // A new request queue is created for every send.
        mRequestQueue = Utils.newRequestQueue(activity);
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, "http://www.carbook-api.example/index.php/webService/addComment",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        // A null body is treated as a connection problem. Any non-null reply,
                        // whatever it contains, counts as success and clears the form.
                        if (response == null)
                            Utils.showMessage(activity, "Problème de connexion");
                        else {
                            Utils.showMessage(activity, "Votre commentaire a été envoyé avec succès");
                            clearInputs();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                System.out.println("error setting note : " + error.getMessage());
                // Only a timeout is shown to the user; other errors are just printed, though the
                // dialog is still dismissed above.
                if (error instanceof TimeoutError)
                    Utils.showMessage(activity, "Erreur de connexion");
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley sends these pairs as the form-encoded POST body, for example
                // commentaire_type=T&commentaire=C&user_id=12.
                Map<String, String> params = new HashMap<>();
                params.put("commentaire_type", comment_type);
                params.put("commentaire", comment);
                params.put("user_id", id);
                return params;
            }

            // Returns an empty map, so no headers are added beyond Volley's defaults.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

        };

        mRequestQueue.add(stringRequest);
    }

    /**
     * Returns false and puts an error on the comment field when the text is empty. Text made only
     * of spaces is not empty, so it passes.
     */
    public boolean isValidEntries(String strComment) {
        boolean valid = true;

        if (strComment.isEmpty() || strComment.equals("")) {
            editComm.requestFocus();
            editComm.setError("Veuillez saisir un commentaire!");
            valid = false;
        }
        return valid;
    }

    /**
     * The name and email are reset to the stored user's values rather than blanked, the same way
     * onCreateView filled them.
     */
    private void clearInputs() {
        User user = Utils.getUser(context);
        editName.setText(user.getUser_fullname());
        editEmail.setText(user.getUser_email());
        editTel.setText("");
        editComm.setText("");
    }

}
