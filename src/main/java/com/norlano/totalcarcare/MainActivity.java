/*
 * Hosts the app's main screen: a navigation drawer whose rows swap one content fragment at a time
 * into the container, plus a profile header with the stored user's name and picture. The static
 * currentFragment field carries the last chosen section across recreations, and onCreate reopens
 * it. A preference in "total_conduire" decides at startup whether a welcome dialog appears. Either
 * way a SyncAll run is started unless the last section was statistics. A Google API client is
 * connected in onStart and disconnected in onStop. LogoutGoogle uses that client before returning
 * to the login screen.
 */
package com.norlano.totalcarcare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.CarburantFragment;
import com.norlano.totalcarcare.fragments.DepenseFragment;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.fragments.IntervFragment;
import com.norlano.totalcarcare.fragments.ProfileFragment;
import com.norlano.totalcarcare.fragments.RappelFragment;
import com.norlano.totalcarcare.fragments.StatistiqueFragment;
import com.norlano.totalcarcare.fragments.VehiculesFragment;
import com.norlano.totalcarcare.utils.GCMUtils;
import com.norlano.totalcarcare.utils.SyncAll;
import com.norlano.totalcarcare.utils.Utils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Receives the Google API client's connection callbacks itself; of these, only
 * onConnectionSuspended acts, by reconnecting.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener {
    /**
     * Window in milliseconds within which a second back press exits; presses at t=0 and t=1500
     * leave, while presses at t=0 and t=2500 only toggle the drawer again.
     */
    private static final int TIME_INTERVAL = 2000;
    /**
     * Drawer titles indexed by the same position that selectPosition switches on and mIcon
     * parallels; reordering one array means reordering the other and the switch cases.
     */
    String[] mTitles = {"Accueil", "Mes Véhicules", "Carburant", "Interventions",
            "Dépenses", "Rappels", "Statistiques"};
    /**
     * Drawable ids parallel to mTitles; they are stored as strings in the adapter maps so
     * SimpleAdapter can bind them to the row ImageView as resource ids.
     */
    int[] mIcon = {R.drawable.ic_home, R.drawable.ic_cars,
            R.drawable.icon_home_carburant,
            R.drawable.icon_home_entretien,R.drawable.money,R.drawable.ic_reminder, R.drawable.stat};
    /**
     * Static so the last chosen section outlives the activity instance; onCreate reopens it, and
     * the value 6 suppresses both the welcome dialog and the startup sync.
     */
    public static int currentFragment = 0;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private LinearLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Time of the last back press that did not exit; it starts at zero, so the first press can
     * never exit.
     */
    private long mBackPressed;
    TextView txtName;
    User user;
    CircleImageView pictureProfile;
    /**
     * Assigned only when show() builds the welcome dialog; that same button reference is handed to
     * SyncAll.
     */
    public Button Validerpopup;


    GoogleApiClient mGoogleApiClient;
    boolean mSignInClicked;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Overlay mode has to be requested before super.onCreate and setContentView, because
        // window features cannot be added once content is set; content then draws beneath the
        // translucent action bar.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        // Resets the vehicle list's static selection each time the main screen is created.
        VehiculesFragment.selectedPosition = 0;
        setContentView(R.layout.activity_main);
        // Built here but connected only in onStart and disconnected in onStop, so LogoutGoogle
        // sees a connected client only while the activity is started.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();
        ActionBar actionBar = getSupportActionBar();
        GCMUtils.register(this);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        user = Utils.getUser(getApplicationContext());
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.listDrawer);
        mDrawer = (LinearLayout) findViewById(R.id.navdrawer);
        txtName = (TextView) findViewById(R.id.txt_name);
        pictureProfile = (CircleImageView) findViewById(R.id.picture_profile);
        txtName.setText(user.getUser_fullname());
        // Memory and disk caching are off so a changed picture behind the same URL is fetched
        // again; the profile icon shows while loading and on failure.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .showImageOnFail(R.drawable.icon_profile)
                .showImageOnLoading(R.drawable.icon_profile).build();
        ImageLoader.getInstance().displayImage(user.getUser_image(), pictureProfile, defaultOptions);
        // Each open and close invalidates the options menu so it is rebuilt for the drawer's new
        // state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                MainActivity.this.invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                MainActivity.this.invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Repeated in onPostCreate, once any restored drawer state is applied, so the indicator
        // matches it.
        mDrawerToggle.syncState();
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // One map per drawer row, keyed to match the from array below; position 0 yields titre
        // "Accueil" and img the home icon id as text.
        ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < mTitles.length; i++) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("titre",mTitles[i]);
            map.put("img", String.valueOf(mIcon[i]));
            listItem.add(map);
        }

        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), listItem, R.layout.drawer_item,
                new String[]{"img", "titre"}, new int[]{R.id.image, R.id.content});

        mDrawerList.setAdapter(adapter);

        // Drawer rows map one-to-one onto selectPosition indexes, so the row position is passed
        // straight through.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectPosition(position);
            }
        });

        // "show" defaults to true, so the welcome dialog appears on every start until its checkbox
        // is ticked.
        SharedPreferences prefs = getSharedPreferences("total_conduire",Context.MODE_PRIVATE);
        boolean show = prefs.getBoolean("show", true);
        // Both branches lead to a sync unless the last section was statistics (6); with the
        // dialog, show() starts that sync itself.
        if(show) {
            if (currentFragment != 6)
                show();
        }
        else
        if (currentFragment != 6){
            SyncAll newSync = new SyncAll(this,Utils.getUser(this).getId());
            newSync.sync(Validerpopup);
        }
        // Restores the last section, or home on the first start since currentFragment begins at 0.
        selectPosition(currentFragment);

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer by hand; the return value still comes from the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(mDrawer)) {
                mDrawerLayout.closeDrawer(mDrawer);
            } else {
                mDrawerLayout.openDrawer(mDrawer);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Records the index in currentFragment, builds a fresh fragment for positions 0 to 6, replaces
     * the container with it, titles the bar from mTitles, checks the matching drawer row and
     * closes the drawer; position 3, for example, shows IntervFragment titled "Interventions".
     */
    public void selectPosition(int position) {
        currentFragment = position;
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new VehiculesFragment();
                break;
            case 2:
                fragment = new CarburantFragment();
                break;
            case 3:
                fragment = new IntervFragment();
                break;
            case 4:
                fragment = new DepenseFragment();
                break;
            case 5:
                fragment = new RappelFragment();
                break;
            case 6:
                fragment = new StatistiqueFragment();
                break;
        }
        if (position != 8) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
            // The title is wrapped in a font tag and parsed by Html.fromHtml so the action bar
            // shows it as coloured text.
            getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>" +mTitles[position]+ "</font>"));
            mDrawerList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mDrawer);
        }
    }

    /**
     * Clears the default Plus account and reconnects only when the client is connected; in every
     * case it then starts LoginActivity with the "yes" extra set to true and finishes this
     * activity.
     */
    public void LogoutGoogle(){
        Log.i("TAG","google = "+ mGoogleApiClient.isConnected());
        if (mGoogleApiClient.isConnected()){
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
            System.err.println("LOG OUT ^^^^^^^^^^^^^^^^^^^^ SUCESS");
        }
        Intent intent = new Intent(MainActivity.this,LoginActivity.class);
        intent.putExtra("yes",true);
        startActivity(intent);
        finish();
    }

    /**
     * Takes a View so it can serve as a click handler; unlike selectPosition it leaves
     * currentFragment and the checked drawer row unchanged.
     */
    public void openProfile(View v) {
        mDrawerLayout.closeDrawer(mDrawer);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new ProfileFragment()).commit();
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>" +"Votre Profil"+ "</font>"));
    }

    /**
     * A press within TIME_INTERVAL of the recorded time exits; any other press toggles the drawer,
     * shows a hint and records the time, so a slow double press only toggles twice.
     */
    @Override
    public void onBackPressed() {
        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            if (mDrawerLayout.isDrawerOpen(mDrawer)) {
                mDrawerLayout.closeDrawer(mDrawer);
            } else {
                mDrawerLayout.openDrawer(mDrawer);
            }
            Toast.makeText(getBaseContext(), "Cliquez une deuxième fois sur retour pour sortir", Toast.LENGTH_SHORT).show();
            mBackPressed = System.currentTimeMillis();
        }

    }

    /**
     * Re-reads the stored user and redraws the header name and picture with the same no-cache
     * options used in onCreate.
     */
    public void refresh(){
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .showImageOnFail(R.drawable.icon_profile)
                .showImageOnLoading(R.drawable.icon_profile).build();
        user =  Utils.getUser(this);
        txtName.setText(user.getUser_fullname());
        ImageLoader.getInstance().displayImage(user.getUser_image(), pictureProfile, defaultOptions);
    }

    /**
     * Builds the welcome dialog from dialog_conduire with a greeting title and shows it. It then
     * starts the sync with the dialog's OK button and disables that button. Clicking it stores the
     * checkbox choice, closes the dialog and, when no vehicle exists, opens VehiculeAddActivity.
     */
    private void show()
    {
         final AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_conduire, null);
        final CheckBox dont = (CheckBox) convertView.findViewById(R.id.dont);
        alertDialog.setView(convertView);
        TextView title = new TextView(MainActivity.this);
        title.setText("Bonjour "+Utils.getUser(getApplicationContext()).getUser_fullname());
        title.setTextColor(Color.parseColor("#de213c"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(22);
        alertDialog.setCustomTitle(title);
        final AlertDialog alert = alertDialog.create();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Copies the dialog's current window attributes so only width and height are overridden
        // and the other window settings stay.
        lp.copyFrom(alert.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alert.getWindow().setAttributes(lp);
        alert.show();
        // The button is looked up after show(), passed to SyncAll, and only then disabled and
        // given its listener.
        Validerpopup = (Button) convertView.findViewById(R.id.okButton);
        SyncAll newSync = new SyncAll(this,Utils.getUser(this).getId());
        newSync.sync(Validerpopup);
        Validerpopup.setEnabled(false);
        Validerpopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                SharedPreferences sp = getSharedPreferences("total_conduire", Context.MODE_PRIVATE);
                SharedPreferences.Editor spe = sp.edit();
                // Stores the inverse of the checkbox: ticking "dont" writes show=false, so the
                // next onCreate syncs without the dialog.
                spe.putBoolean("show", !dont.isChecked());
                spe.commit();
                alert.dismiss();
                // With an empty vehicle table the user is sent straight to add a vehicle.
                List<Vehicule> vehicules = new VehiculeDao(MainActivity.this).select();
                if(vehicules.size()==0)
                {
                    Intent intent = new Intent(MainActivity.this, VehiculeAddActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Looks up the platform title divider by name; a failed lookup yields no view, hence the
        // null check before recolouring.
        int titleDividerId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View titleDivider = alert.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(Color.parseColor("#de213c"));
        }

    }

    /**
     * Applies the same coloured-title styling as selectPosition to any given text.
     */
    public void setActionBarTitle(String title)
    {
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>" +title+ "</font>"));
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mSignInClicked = false;
    }
    @Override
    public void onConnectionSuspended(int cause) {
        // Trying to reconnect.
        mGoogleApiClient.connect();
    }
    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Connects on every start, paired with the disconnect in onStop.
     */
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
    /**
     * Reloads the reminders section by rebuilding fragment 5 through selectPosition.
     */
    public void refreshReminders(){
        selectPosition(5);
    }

}
