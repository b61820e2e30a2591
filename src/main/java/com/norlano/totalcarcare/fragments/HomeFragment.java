/*
 * Shows the home dashboard for the selected vehicle and routes the user to the add, statistics,
 * reminder and product screens. onCreateView binds the views and registers this fragment as their
 * click listener. onStart then reloads the vehicle list, picks the selected vehicle from a stored
 * index, fills the fuel, expense, mileage and reminder figures from the DAOs, and requests the
 * current weather over the network. onClick relies on the vehicle list loaded by initHome to
 * decide whether to open an add screen or send the user to add a vehicle first. The options menu
 * opens the settings, about and contact screens, and logs out according to the stored account
 * type.
 */
package com.norlano.totalcarcare.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.norlano.totalcarcare.CarburantAddActivity;
import com.norlano.totalcarcare.DepenseAddActivity;
import com.norlano.totalcarcare.InterventionAddActivity;
import com.norlano.totalcarcare.LoginActivity;
import com.norlano.totalcarcare.MainActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.SettingsActivity;
import com.norlano.totalcarcare.StatActivity;
import com.norlano.totalcarcare.VehiculeAddActivity;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.RappelDao;
import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.UserLocation;
import com.norlano.totalcarcare.utils.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * View references are bound once in onCreateView and written to by initHome and by the weather
     * callbacks.
     */
    private ImageButton ib_reviews, ib_carburant, ib_despense, ib_entretien, ib_stat, ib_lub_advisor;
    private RelativeLayout ib_statistique;
    private RelativeLayout relative_rappel, relative_fuel, relative_depense, relative_interv, relative_lub_advisor;
    private TextView tv_tempurature, tv_description;
    private TextView tv_notif;
    private ImageView imgWeather;
    private TextView txt_fuel, txt_depense, txt_interv, txt_rappel, txt_stat;
    private TextView depense_val, fuel_val, fuel_val_dt, milage_val, stat_dep, stat_fuel, stat_km;
    /**
     * Filled by initHome on every onStart; onClick reads its size to decide whether a vehicle
     * exists yet.
     */
    List<Vehicule> vehicules;
    /**
     * Static, so the value is shared by every HomeFragment instance and outlives a single one;
     * initHome sets it only when at least one vehicle exists.
     */
    public static Vehicule selectedVehicule;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called, and the menu below never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        // Both a RelativeLayout and an ImageButton lead to the reminders, so onClick handles the
        // two ids in the same case.
        relative_rappel = (RelativeLayout) rootView.findViewById(R.id.ib_reviews);
        ib_reviews = (ImageButton) rootView.findViewById(R.id.img_rappel);
        ib_carburant = (ImageButton) rootView.findViewById(R.id.ib_carburant);
        ib_despense = (ImageButton) rootView.findViewById(R.id.ib_depense);
        ib_entretien = (ImageButton) rootView.findViewById(R.id.ib_entretien);
        ib_stat = (ImageButton) rootView.findViewById(R.id.img_stat);
        ib_lub_advisor = (ImageButton) rootView.findViewById(R.id.ib_lub_advisor);

        tv_notif = (TextView) rootView.findViewById(R.id.tv_notif);
        ib_statistique = (RelativeLayout) rootView.findViewById(R.id.ib_statistique);
        tv_tempurature = (TextView) rootView.findViewById(R.id.tv_weather_temp);
        tv_description = (TextView) rootView.findViewById(R.id.tv_weather_desc);
        imgWeather = (ImageView) rootView.findViewById(R.id.img_weather);

        txt_fuel = (TextView) rootView.findViewById(R.id.txt_fuel_dash);
        txt_depense = (TextView) rootView.findViewById(R.id.txt_depense);
        txt_interv = (TextView) rootView.findViewById(R.id.txt_interv);
        txt_rappel = (TextView) rootView.findViewById(R.id.txt_rappel);
        txt_stat = (TextView) rootView.findViewById(R.id.txt_stat_img);

        stat_dep = (TextView) rootView.findViewById(R.id.txt_stat_dep);
        stat_fuel = (TextView) rootView.findViewById(R.id.txt_stat_fuel);
        stat_km = (TextView) rootView.findViewById(R.id.txt_stat_km);

        depense_val = (TextView) rootView.findViewById(R.id.depense_val);
        fuel_val = (TextView) rootView.findViewById(R.id.fuel_val);
        fuel_val_dt = (TextView) rootView.findViewById(R.id.fuel_val_dt);
        milage_val = (TextView) rootView.findViewById(R.id.milage_val);

        relative_fuel = (RelativeLayout) rootView.findViewById(R.id.relative_fuel);
        relative_depense = (RelativeLayout) rootView.findViewById(R.id.relative_depense);
        relative_interv = (RelativeLayout) rootView.findViewById(R.id.relative_interv);
        relative_lub_advisor = (RelativeLayout) rootView.findViewById(R.id.relative_lub_advisor);

        ib_reviews.setOnClickListener(this);
        ib_carburant.setOnClickListener(this);
        ib_despense.setOnClickListener(this);
        ib_entretien.setOnClickListener(this);
        ib_statistique.setOnClickListener(this);
        ib_stat.setOnClickListener(this);
        ib_lub_advisor.setOnClickListener(this);

        relative_fuel.setOnClickListener(this);
        relative_depense.setOnClickListener(this);
        relative_interv.setOnClickListener(this);
        relative_rappel.setOnClickListener(this);
        relative_lub_advisor.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start rather than once, so figures added in the activities launched from
        // here are shown when the user comes back.
        initHome();
        getWeather();

    }

    @Override
    public void onClick(View v) {

        // Only the lubricant advisor cases set this; the other cases start activities directly and
        // leave it null so no transaction is made.
        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.ib_reviews:
            case R.id.img_rappel:
                ((MainActivity) getActivity()).selectPosition(5);
                break;
            case R.id.ib_carburant:
            case R.id.relative_fuel:
                // Uses the list cached by the last initHome rather than querying again, so it
                // reflects the vehicles known at onStart.
                if (vehicules.size() != 0) {
                    Intent intentFuel = new Intent(getActivity(), CarburantAddActivity.class);
                    intentFuel.putExtra("spinner", true);
                    startActivity(intentFuel);
                } else {
                    Utils.showMessage(getActivity(), "Vous devez ajouter une voiture");
                    Intent i = new Intent(getActivity(), VehiculeAddActivity.class);
                    // Each branch passes its own indice value (0, 1 or 2) to the vehicle add
                    // screen, so the shortcut that was tapped can be told apart there.
                    i.putExtra("indice", 0);
                    startActivity(i);
                }
                break;
            case R.id.ib_depense:
            case R.id.relative_depense:
                // Unlike the other cases, this one queries the vehicle table afresh instead of
                // using the cached list.
                VehiculeDao dao = new VehiculeDao(getActivity());
                if (dao.select().size() != 0) {
                    Intent intentDepense = new Intent(getActivity(), DepenseAddActivity.class);
                    intentDepense.putExtra("spinner", true);
                    startActivity(intentDepense);
                } else {
                    Utils.showMessage(getActivity(), "Vous devez ajouter une voiture");
                    Intent i = new Intent(getActivity(), VehiculeAddActivity.class);
                    i.putExtra("indice", 1);
                    startActivity(i);
                }
                break;
            case R.id.ib_entretien:
            case R.id.relative_interv:

                if (vehicules.size() != 0) {
                    Intent intentInterv = new Intent(getActivity(), InterventionAddActivity.class);
                    intentInterv.putExtra("spinner", true);
                    startActivity(intentInterv);
                } else {
                    Utils.showMessage(getActivity(), "Vous devez ajouter une voiture");
                    Intent i = new Intent(getActivity(), VehiculeAddActivity.class);
                    i.putExtra("indice", 2);
                    startActivity(i);
                }
                break;
            case R.id.ib_statistique:
                if (vehicules.size() != 0) {
                    Intent intentFuel = new Intent(getActivity(), StatActivity.class);
                    intentFuel.putExtra("spinner", true);
                    startActivity(intentFuel);
                } else {
                    Utils.showMessage(getActivity(), "Vous devez ajouter une voiture");
                    Intent i = new Intent(getActivity(), VehiculeAddActivity.class);
                    i.putExtra("indice", 0);
                    startActivity(i);
                }
                break;
            case R.id.img_stat:
                // This id opens statistics without the "spinner" extra and without checking that a
                // vehicle exists.
                Intent i = new Intent(getActivity(), StatActivity.class);
                startActivity(i);
                break;
            case R.id.relative_lub_advisor:
            case R.id.ib_lub_advisor:
                fragment = new ProductCategoryFragment();
                break;
        }
        if (fragment != null) {
            // The new fragment gets an empty argument bundle, and the transaction goes on the back
            // stack so Back returns to this dashboard.
            Bundle bundle = new Bundle();
            fragment.setArguments(bundle);
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent_setting = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent_setting);
                break;
            case R.id.action_logout:
                // The account type is read again from Utils for each check, so the branches below
                // compare the same stored user.
                Log.e("HomeFragment", Utils.getUser(getActivity()).getAccount_type());
                if(Utils.getUser(getActivity()).getAccount_type().equals("facebook")){
                    // The Facebook SDK is initialised before LoginManager is used, since logOut
                    // needs the SDK set up.
                    FacebookSdk.sdkInitialize(getActivity());
                    LoginManager.getInstance().logOut();
                    Intent i= new Intent(getActivity(), LoginActivity.class);
                    i.putExtra("yes",true);
                    startActivity(i);
                    // Finishes this activity and every activity below it in the task, so Back from
                    // the login screen cannot return to the logged-in screens.
                    ActivityCompat.finishAffinity(getActivity());
                } else if(Utils.getUser(getActivity()).getAccount_type().equals("google")){
                    ((MainActivity) getActivity()).LogoutGoogle();
                }
                // Checked separately from the chain above; a normal account opens LoginActivity
                // and, as for Facebook, closes the logged-in activities.
                if(Utils.getUser(getActivity()).getAccount_type().equals("normal")) {
                    Intent i= new Intent(getActivity(), LoginActivity.class);
                    i.putExtra("yes",true);
                    startActivity(i);
                    ActivityCompat.finishAffinity(getActivity());
                }
                break;
            case R.id.action_apropos:
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container,new AboutFragment()).addToBackStack(null).commit();
                break;
            case R.id.action_contactez:
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container,new ContactFragment()).addToBackStack(null).commit();
                break;
        }

        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    //calcule total sur les depenses d'un vehicule
    public double calculerTotalDepense(Vehicule vehicule) {
        // Totals only the expense operations stored under the vehicle's server id.
        return calculerTotal(new OperationDao(getActivity()).getDepense(vehicule.getId_server()));
    }

    //calcule total sur les carburant d'un vehicule
    public double calculerTotalCarburant(Vehicule vehicule) {
        // Same as calculerTotalDepense, but over the fuel operations of the vehicle.
        return calculerTotal(new OperationDao(getActivity()).getCarburant(vehicule.getId_server()));
    }

    //fonction de calcule
    public double calculerTotal(List<Operation> list) {
        // Adds up getPrice of each operation; an empty list gives 0.
        double total = 0;
        for (Operation op : list) {
            total += op.getPrice();
        }
        return total;
    }

    //initialisation du Home fragment
    public void initHome() {

        VehiculeDao dao = new VehiculeDao(getActivity());
        vehicules = dao.select();
        if (vehicules.size() != 0) {

            try {
                // The stored index can point past the end of the list, for example index 3 when
                // only 2 vehicles exist; the catch then stores 0 and selects the first vehicle.
                selectedVehicule = vehicules.get(Utils.getSelectedCar(getActivity()));
            } catch (Exception e) {
                Utils.setSelectedCar(getActivity(), 0);
                selectedVehicule = vehicules.get(0);
            }

        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Unit preferences fall back to DT, Km and L when none has been saved.
        String devise = prefs.getString("devise", "DT");
        String km = prefs.getString("distance", "Km");
        String volume = prefs.getString("volume", "L");

        if (vehicules.size() != 0) {
            txt_stat.setText(selectedVehicule.getMarque() + " - " + selectedVehicule.getModel());

            // For unit L the fuel total is divided by the unit price of the vehicle's fuel, otherwise
            // also by 3.785; a total of 33 at 1.65 gives 20.00 L, or about 5.28 in the other unit.
            float prixCarb = Utils.getPrixCarb(getActivity(), selectedVehicule.getCarburant(), selectedVehicule.getId_server());
            if (volume.equals("L")) {
                fuel_val.setText(String.format("%.2f", (float) (calculerTotalCarburant(selectedVehicule) / prixCarb)) + " " + volume);
            } else {
                fuel_val.setText(String.format("%.2f", (float) (calculerTotalCarburant(selectedVehicule) / prixCarb) / 3.785) + " " + volume);
            }
            // String.format follows the default locale, so a French locale would give "12,500";
            // the replace turns that into "12.500" before the currency is added.
            fuel_val_dt.setText(String.format("%.3f", calculerTotalCarburant(selectedVehicule)).replace(",", ".") + " " + devise);
            depense_val.setText(String.format("%.3f", calculerTotalDepense(selectedVehicule)).replace(",", ".") + " " + devise);

            // A result of 0 is treated as "no fuel entry with a mileage", so the vehicle's own
            // stored mileage is shown instead.
            if (new OperationDao(getActivity()).getLastOperationCarburant(selectedVehicule.getId_server()) == 0) {
                if (km.equals("M")) {
                    // Converts kilometres to miles by 0.62, so 1000 km is shown as 620.0 M; the
                    // value is not rounded.
                    double value = selectedVehicule.getMilage() * 0.62;
                    milage_val.setText(value + " " + km);
                } else {
                    milage_val.setText(selectedVehicule.getMilage() + " " + km);

                }
            } else {

                if (km.equals("M")) {
                    // The last fuel operation's reading is fetched again for each use, and the
                    // same 0.62 factor applies.
                    double value = new OperationDao(getActivity()).getLastOperationCarburant(selectedVehicule.getId_server()) * 0.62;
                    milage_val.setText(value + " " + km);
                } else {
                    milage_val.setText(new OperationDao(getActivity()).getLastOperationCarburant(selectedVehicule.getId_server()) + " " + km);
                }
            }
        } else {
            // With no vehicle the totals are shown as zero in the chosen units, and the mileage
            // text is left unchanged.
            fuel_val.setText("0 " + volume);
            fuel_val_dt.setText("0.000 " + devise);
            depense_val.setText("0.000 " + devise);
        }


        // The badge counts both kinds of reminder together, so 2 general reminders and 3 document
        // reminders show "5".
        int rappelArbitrair = new RappelDao(getActivity()).select().size();
        int rappelDoc = new RappelDocumentDao(getActivity()).selectAll().size();
        tv_notif.setText("" + (rappelArbitrair + rappelDoc));
    }

    //recuperation des données des stations meteo
    public void getWeather() {
        // These coordinates are used whenever UserLocation cannot be created or throws while being
        // read.
        String lat = "36";
        String lon = "10";
        try {
            UserLocation userLocation = new UserLocation(getActivity());

            lat = Double.toString(userLocation.getLatitude());
            lon = Double.toString(userLocation.getLongitude());

            Log.e("positionnnnnn",lat+"_"+lon);
        } catch (RuntimeException e) {
            // keep the default coordinates
        } catch (Exception e) {
            // keep the default coordinates
        }

        // A new queue is created on each call, and this method runs on every onStart; it stops
        // once its one request is done.
        RequestQueue requestQueue1 = Utils.newRequestQueue(getActivity());
        // The body is null, so Volley sends a GET; the placeholders are replaced with the
        // coordinates, and lang=fr asks for the weather description in French.
        JsonObjectRequest jsObjectRequest1 = new JsonObjectRequest("http://api.openweathermap.org/data/2.5/weather?lat=$lat$&lon=$long$&APPID=YOUR_OPENWEATHERMAP_APP_ID&lang=fr".replace("$lat$", lat).replace("$long$", lon), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray json_array = response.getJSONArray("weather");
                    JSONObject json_main = response.getJSONObject("main");
                    // OpenWeatherMap gives the temperature in kelvin by default; the value is cut
                    // to an int before 273 is taken away, so 295.8 becomes 295 and is shown as
                    // 22°C.
                    String temperature_C = "" + ((int) json_main.getDouble("temp") - 273);

                    tv_tempurature.setText(temperature_C + "°C");
                    tv_description.setText(json_array.getJSONObject(0).getString("description"));
                    String icon = json_array.getJSONObject(0).getString("icon");
                    // The icon code from the first weather entry is mapped by Utils.getIcon to a
                    // drawable resource.
                    imgWeather.setImageResource(Utils.getIcon(icon));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response missing "weather", "main" or "temp" leaves the description and
                    // icon as they were and shows only a dash for the temperature.
                    tv_tempurature.setText("-°C");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                System.out.println("error setting note : " + e.getMessage());
                if (e instanceof TimeoutError) {
                }
                // Any network or server error, a timeout included, shows the same dash as a
                // malformed response.
                tv_tempurature.setText("-°C");
            }
        });
        // Adding the request to the queue starts it, and the callbacks above then run on the main
        // thread.
        requestQueue1.add(jsObjectRequest1);
    }
}
