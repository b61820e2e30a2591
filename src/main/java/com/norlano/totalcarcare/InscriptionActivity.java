/*
 * Collects a new account's details, validates them locally, and posts them to the addClient web
 * service when a connection is available. The submit handler calls isValidEntries first, then
 * Utils.checkConnectivity, and only then addUser, which shows a progress dialog and queues a
 * Volley POST. The response listener matches the body against two quoted error strings and treats
 * any other body as success. The error listener shows a message only on timeout. Both listeners
 * dismiss the progress dialog. Two eye buttons show each password field's text only while they are
 * held down.
 */
package com.norlano.totalcarcare;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlano.totalcarcare.utils.DataValidator;
import com.norlano.totalcarcare.utils.TransparentProgressDialog;
import com.norlano.totalcarcare.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class InscriptionActivity extends AppCompatActivity {

    final Context context = this;
    Button btnSubmit;
    Button btnCancel;
    EditText editFullName;
    EditText editLogin;
    EditText editMail;
    EditText editPassword;
    EditText editVerifPassword;
    ImageButton passwordEye1;
    ImageButton passwordEye2;
    /**
     * Replaced by a new dialog on each addUser call and dismissed from the Volley callbacks, which
     * close whichever dialog was created last.
     */
    TransparentProgressDialog dialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription);
        getSupportActionBar().hide();
        editFullName = (EditText) findViewById(R.id.et_Nom);
        editLogin = (EditText) findViewById(R.id.et_login);
        editMail = (EditText) findViewById(R.id.et_mail);
        editPassword = (EditText) findViewById(R.id.et_pwd);
        editVerifPassword = (EditText) findViewById(R.id.et_pwd_verif);
        passwordEye1 = (ImageButton) findViewById(R.id.password_eye_inscri);
        passwordEye2 = (ImageButton) findViewById(R.id.password_eye_inscri_verif);
        btnSubmit = (Button) findViewById(R.id.btn_save);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String strFullName = editFullName.getText().toString();
                String strLogin = editLogin.getText().toString();
                String strMail = editMail.getText().toString();
                String strPassword = editPassword.getText().toString();
                String strVerifPassword = editVerifPassword.getText().toString();

                if (isValidEntries(strFullName, strLogin, strMail, strPassword, strVerifPassword)) {
                    // Connectivity is only checked once every field has passed validation, so an
                    // invalid form never reaches the network check.
                    if (Utils.checkConnectivity(getApplicationContext())) {

                        addUser(strFullName, strLogin, strMail, strPassword);

                    } else
                        Utils.showMessage(InscriptionActivity.this, "Connexion impossible");
                }

            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               finish();
            }
        });

        passwordEye1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Releasing the button hides the password again; ACTION_DOWN and ACTION_MOVE both
                // keep it visible.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // hide the password again when the button is released
                    editPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    // Puts the cursor back at the end of the text once the input type has changed.
                    editPassword.setSelection(editPassword.getText().length());

                } else {
                    // show the password while the button is held
                    editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                // Consuming the event keeps the following events of the same touch, including
                // ACTION_UP, coming to this listener.
                return true;
            }
        });
        /*--------------------------------------------------------------------------------*/
        passwordEye2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // hide the password again when the button is released
                    editVerifPassword.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editVerifPassword.setSelection(editVerifPassword.getText().length());

                } else {
                    // show the password while the button is held
                    editVerifPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                return true;
            }
        });
    }

    private void addUser (final String name, final String login, final String mail, final String pwd) {

        // A new dialog is shown for each request and is dismissed by whichever listener Volley
        // calls.
        dialog= new TransparentProgressDialog(this);
        dialog.show();
        RequestQueue queue = Utils.newRequestQueue(this);
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://www.app-host.example/app/index.php/webService/addClient",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        System.out.println(response);
                        // The server's message is compared with its surrounding double quotes
                        // included, so only these two exact bodies count as a conflict. Any other
                        // body, even an unexpected one, is taken as success and closes the screen.
                        if(response.equals("\"User login already exists\""))
                            Utils.showMessage(InscriptionActivity.this,"Ce login existe déjà");
                        else if(response.equals("\"User email already exists\""))
                            Utils.showMessage(InscriptionActivity.this,"Cette e-mail existe déjà");
                        else {
                            Utils.showMessage(InscriptionActivity.this,"Inscription réussie");
                            finish();
                        }

                        // Reached on all three branches, so the progress dialog goes away whatever
                        // the server answered.
                        dialog.dismiss();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println("error setting note : " + error.getMessage());
                        // Only timeouts show a message. Other errors just dismiss the dialog.
                        if(error instanceof TimeoutError)
                            Utils.showMessage(InscriptionActivity.this,"Erreur de connexion");
                        dialog.dismiss();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("user_fullname", name);
                params.put("user_login", login);
                params.put("account_type", "normal");
                params.put("user_email", mail);
                params.put("user_phone", "");
                params.put("user_address", "");
                params.put("user_birthday", "");
                params.put("user_sexe", "");
                params.put("device", "Android");
                params.put("user_image", "");
                params.put("user_num_permis", "");
                params.put("user_date_permis", "");
                params.put("password", pwd);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String>  headers = new HashMap<String, String>();
                return headers;
            }
        };
        // The request runs asynchronously; Volley delivers onResponse or onErrorResponse on the
        // main thread later, after addUser has returned.
        queue.add(postRequest);

    }

    /**
     * Checks name, login, e-mail, password match and password length in that order and flags only
     * the first failing field. A name is refused when DataValidator.preventInjection returns true,
     * and a login is refused when it contains a space.
     */
    public boolean isValidEntries(String strFullName, String strLogin, String strMail, String strPassword, String strVerifPassword) {
        boolean isValid = false;
        if (strFullName.isEmpty() || strFullName.equals("")||DataValidator.preventInjection(strFullName)) {
            editFullName.requestFocus();
            editFullName.setError("Veuillez saisir votre nom!");
        } else {

            if (strLogin.isEmpty() || strLogin.equals("") || strLogin.contains(" ") ) {
                editLogin.requestFocus();
                editLogin.setError("Veuillez saisir un login valide!");
            } else {
                if (strMail.isEmpty() || strMail.equals("") || !DataValidator.isEmailValid(strMail)) {
                    editMail.requestFocus();
                    editMail.setError("Veuillez saisir un mail valide!");
                } else {
                    // Either password being empty, or the two differing, is reported the same way,
                    // on the first password field.
                    if (strPassword.isEmpty() || strPassword.equals("")||strVerifPassword.isEmpty() || strVerifPassword.equals("")||!strPassword.equals(strVerifPassword)) {
                        editPassword.requestFocus();
                        editPassword.setError("Veuillez verifier votre mot de passe!");
                        editVerifPassword.setError("");
                    }
                    else {
                        // At least six characters are needed: "abcde" (length 5) is refused and
                        // "abcdef" is accepted.
                        if(strPassword.length() <= 5){
                            editPassword.requestFocus();
                            editPassword.setError("Mot de passe trop court!");
                            editVerifPassword.setError("");
                        }
                        else
                            isValid = true;
                    }
                }

            }

        }
        return isValid;
    }



}
