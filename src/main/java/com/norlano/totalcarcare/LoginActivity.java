/*
 * Checks the login form, posts the credentials to the server's client lookup with Volley, and on a
 * reply carrying an "id" saves that reply as the user, keeps the password in
 * "total_car_care_prefs" and hands over to SplashActivity. Before any of this, onCreate settles
 * two entry cases: a logout intent first clears the saved session, and a reminder intent with a
 * saved user skips the form. The screen number for MainActivity travels through its static
 * currentFragment field, not an intent extra. The progress dialog is created in login() and
 * dismissed by whichever Volley callback runs.
 */
package com.norlano.totalcarcare;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.norlano.totalcarcare.utils.TransparentProgressDialog;
import com.norlano.totalcarcare.utils.Utils;

import org.json.JSONObject;

/**
 * Login screen for normal accounts. Extra "yes": the user has just logged out, so the saved
 * session and local data are cleared. Extra "isRappel": opened from a reminder notification, so a
 * saved user goes straight to the reminders.
 */
public class LoginActivity extends AppCompatActivity {

    EditText editLogin;
    EditText editPassword;
    Button btnLogin;
    TextView txtInscription;
    /**
     * Created anew by each login() call and held here so both Volley callbacks can dismiss it.
     */
    TransparentProgressDialog dialog;
    /**
     * Kept as a field because the response listener reads it later, long after onCreate returned.
     */
    boolean isRappel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isRappel = getIntent().getBooleanExtra("isRappel", false);
        // Logout runs before the layout is set, so the form opens on a cleared session; being the
        // first branch, a logout intent never takes the reminder shortcut, even with "isRappel"
        // set.
        if (getIntent().getBooleanExtra("yes", false)) {
            logout();
        } else if (isRappel && Utils.getUser(this) != null) {
            // Screen 5 is written into the static field before the start, so the value is already
            // set when MainActivity opens.
            MainActivity.currentFragment = 5;
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            finish();
            // Returning skips the layout and listener setup for an activity that is already
            // finishing.
            return;
        }

        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        editLogin = (EditText) findViewById(R.id.et_login);
        editPassword = (EditText) findViewById(R.id.et_pwd);
        btnLogin = (Button) findViewById(R.id.btn_login);
        txtInscription = (TextView) findViewById(R.id.txt_inscription);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the login is trimmed; spaces typed in the password are sent as they are.
                String strLogin = editLogin.getText().toString().trim();
                String strPassword = editPassword.getText().toString();
                // One check per tap, in order: login, then password, then connectivity, so only
                // the first problem gets an error or message.
                if (strLogin.isEmpty()) {
                    editLogin.requestFocus();
                    editLogin.setError("Veuillez saisir votre login!");
                } else if (strPassword.isEmpty()) {
                    editPassword.requestFocus();
                    editPassword.setError("Veuillez saisir votre mot de passe!");
                } else if (Utils.checkConnectivity(getApplicationContext())) {
                    login(strLogin, strPassword);
                } else {
                    Utils.showMessage(LoginActivity.this, "Connexion impossible");
                }
            }
        });

        txtInscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, InscriptionActivity.class));
            }
        });
    }

    // Same reset as the forced logout in SyncAll.syncSplpash, plus the kept password.
    private void logout() {
        SharedPreferences sp = getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        SharedPreferences sp2 = getSharedPreferences("total_conduire", Context.MODE_PRIVATE);
        // commit() writes at once, so these values are stored before the user and local data are
        // cleared below.
        sp2.edit().putBoolean("show", true).commit();
        // account_type -1 and the removed "pass" undo what a login stores; the password key
        // matches the one written in onResponse.
        sp.edit().putInt("account_type", -1).remove("pass").commit();
        Utils.saveUser(this, "none");
        Utils.clearAll(this);
        // Reset so a later login does not reopen the previous session's screen.
        MainActivity.currentFragment = 0;
    }

    private void login(final String login, final String password) {
        dialog = new TransparentProgressDialog(this);
        dialog.show();

        // The request body holds exactly two keys, "user_login" and "password"; put() fails only
        // on a null name, which these constant keys never are.
        JSONObject params = new JSONObject();
        try {
            params.put("user_login", login);
            params.put("password", password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new request queue is made for each login attempt.
        RequestQueue queue = Volley.newRequestQueue(this);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://www.autoservice.example/app/index.php/webService/getClient", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed first, so the spinner goes away on every reply, good or bad.
                dialog.dismiss();
                // The reply is the user; anything without an id means a wrong login or password.
                if (!response.has("id")) {
                    Utils.showMessage(LoginActivity.this, "Login ou mot de passe incorrect");
                    return;
                }
                // The whole reply JSON is stored as the user string that Utils.getUser reads back,
                // as SplashActivity does on its next start.
                Utils.saveUser(LoginActivity.this, response.toString());
                SharedPreferences sp = getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
                // Stored next to the user; logout() removes this same "pass" key.
                sp.edit().putString("pass", password).commit();
                // Carries the reminder entry through the login, so the user lands on screen 5
                // after the sync.
                if (isRappel)
                    MainActivity.currentFragment = 5;
                // SplashActivity rather than MainActivity, so the new user goes through the sync
                // before the main screen.
                startActivity(new Intent(LoginActivity.this, SplashActivity.class));
                // Finishing takes the form off the back stack.
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.println("error login : " + error.getMessage());
                // As in the success path, the spinner is closed before the message is chosen.
                dialog.dismiss();
                // The server answered, but not with a user: wrong login or password.
                if (error instanceof ParseError || error.networkResponse != null)
                    Utils.showMessage(LoginActivity.this, "Login ou mot de passe incorrect");
                else
                    Utils.showMessage(LoginActivity.this, "Erreur de connexion");
            }
        });
        // The request runs asynchronously; Volley calls the listeners above on the main thread.
        queue.add(request);
    }

    // Back leaves the app: the screens behind belong to the logged-out session.
    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and every one below it in the same task.
        ActivityCompat.finishAffinity(this);
    }
}
