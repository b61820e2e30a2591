package com.norlano.totalcarcare;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.utils.SyncAll;
import com.norlano.totalcarcare.utils.Utils;

/**
 * Launcher. Without a saved user it opens LoginActivity. With one it runs the full sync, which
 * opens MainActivity (or LoginActivity when the account no longer exists); offline it opens
 * MainActivity at once.
 */
public class SplashActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        getSupportActionBar().hide();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();

        User user = Utils.getUser(this);
        if (user == null) {
            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            finish();
        } else if (!Utils.checkConnectivity(this)) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } else {
            // SyncAll starts the next screen and finishes this one.
            new SyncAll(this, user.getId()).syncSplpash(user);
        }
    }

    // Called by SyncAll when a Google account no longer exists on the server. SyncAll opens
    // LoginActivity itself right after.
    public void LogoutGoogle() {
        if (mGoogleApiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }
}
