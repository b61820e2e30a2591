/*
 * Collects a new vehicle's details in a form, checks them and stores them through VehiculeDao.
 * Picking a type in spinnerType turns locally stored Modele rows into brand suggestions. A brand
 * picked from those suggestions, or a known brand typed in full, starts a Volley request whose
 * response fills model_list and model_list_id. The fuel spinner is filled by another request
 * started in onCreate. On save, the model name is mapped to an id through model_list_id, so the
 * model response must have arrived first. The plate is then checked for duplicates before the
 * vehicle is saved.
 */
package com.norlano.totalcarcare;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Modele;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.VehiculesFragment;
import com.norlano.totalcarcare.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehiculeAddActivity extends AppCompatActivity {
    SharedPreferences sp;

    /**
     * spinnerType positions are used as indexes into this list, so its order must match the
     * spinner's entries, with position 0 as the prompt.
     */
    List<String> types;
    String strType;
    /**
     * Holds one map per model from the latest getModel response, with the keys "id" and
     * "model_name", both stored as strings; each getModel call replaces it.
     */
    List<Map<String, Object>> model_list_id;

    AutoCompleteTextView autoCompleteBrand;
    AutoCompleteTextView auto_vehicule_model;

    /**
     * Holds the model names offered as suggestions, in the order the response gives them.
     */
    List<String> model_list;
    List<String> fuel_list;
    List<Modele> brand_list_modele;
    List<Modele> brand_list2;
    List<String> brand_list;

    EditText editMilage;
    EditText editPuissance;
    EditText editFirstMatriculation;
    EditText editLastMatriculation;

    Spinner spinnerType;
    Spinner spinnerFuel;
    /**
     * Holds the middle part of the plate; isValidEntries rejects its position 0.
     */
    Spinner edit_midele_immatriculation;

    Button btnCancel;
    Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicule_add);

        // Index 0 is a prompt, and the type listener and isValidEntries both treat position 0 as
        // "nothing chosen".
        types = new ArrayList<String>();
        types.add("choisir le type");
        types.add("Voiture");
        types.add("Moto");
        types.add("Camion");
        types.add("4*4");

        sp = getSharedPreferences("total_car_care_prefs", MODE_PRIVATE);


        // An alpha of 0x33 makes the bar about 20% opaque white.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));

        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>Nouveau Véhicule</font>"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSave = (Button) findViewById(R.id.btn_save);
        btnCancel = (Button) findViewById(R.id.btn_cancel);

        editFirstMatriculation = (EditText) findViewById(R.id.edit_first_immatriculation);
        editLastMatriculation = (EditText) findViewById(R.id.edit_last_immatriculation);
        editPuissance = (EditText) findViewById(R.id.et_vehicule_puissance);
        editMilage = (EditText) findViewById(R.id.et_vehicule_milage);

        spinnerFuel = (Spinner) findViewById(R.id.sp_vehicule_fuel);
        spinnerType = (Spinner) findViewById(R.id.sp_vehicule_type);
        edit_midele_immatriculation = (Spinner) findViewById(R.id.edit_midele_immatriculation);

        autoCompleteBrand = (AutoCompleteTextView) findViewById(R.id.sp_vehicule_brand);
        auto_vehicule_model = (AutoCompleteTextView) findViewById(R.id.sp_vehicule_model);

        // The model list starts empty, so the model field offers nothing until getModel answers.
        model_list = new ArrayList<String>();
        // Fills the fuel spinner with its prompt right away and with the fuels later, once the
        // request returns.
        getFuel();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fields are read as raw text here; isValidEntries checks them before anything
                // is built from them.
                String strPuissance = editPuissance.getText().toString();
                String strFirstMatriculation = editFirstMatriculation.getText().toString();
                String strLastMatriculation = editLastMatriculation.getText().toString();
                String strMilage = editMilage.getText().toString();

                String strBrand = autoCompleteBrand.getText().toString();
                String model_name  = auto_vehicule_model.getText().toString();
                String strFuel = spinnerFuel.getSelectedItem().toString();
                strType = spinnerType.getSelectedItem().toString();

                // Joins the three plate parts with dashes, e.g. "123", "A" and "45" give
                // "123-A-45"; the duplicate check uses this same string.
                final String strImmatriculation = strFirstMatriculation + "-"
                        + edit_midele_immatriculation.getSelectedItem().toString() + "-"
                        + strLastMatriculation;


                final int userId = Utils.getUser(getApplicationContext()).getId();

                VehiculeDao dao = new VehiculeDao(VehiculeAddActivity.this);


                if (isValidEntries(strPuissance,strMilage,strBrand,model_name,strFirstMatriculation,strLastMatriculation)){
                    if (Utils.checkConnectivity(getApplicationContext())) {
                        // Disabled so a second tap cannot start another save; the duplicate branch
                        // enables it again, and the save branch hands the button to saveVehicule.
                        btnSave.setEnabled(false);

                      // For a name found in model_list_id this is that row's id. An unknown name
                      // gets the "Autre" id, or -1 when there is no "Autre" row.
                      int  model_id =Integer.parseInt(getVehiculeModelId(model_name));

                        // The three numeric fields after userId start at 0, and the three date
                        // fields start at "0000-00-00".
                        Vehicule vehicule = new Vehicule(model_id,
                                model_name,
                                strImmatriculation,
                                strFuel,
                                Integer.parseInt(strMilage),
                                strType,
                                strPuissance,
                                userId,
                                0,
                                0,
                                0,
                                "0000-00-00",
                                "0000-00-00",
                                "0000-00-00",
                                strBrand
                        );
                        // isImmatriculationFree returns false when a vehicle with this plate is
                        // already stored, so false shows the duplicate message and true saves.
                        boolean isNewImmatriculation = dao.isImmatriculationFree(strImmatriculation);
                        if (isNewImmatriculation == false) {
                            btnSave.setEnabled(true);
                            Log.i("TAG", "console matricule existe*******");
                            Utils.showMessage(VehiculeAddActivity.this, "Cette matricule existe déjà.");
                        } else {
                            Log.i("TAG", "console new care");
                            dao.saveVehicule(vehicule, btnSave);
                        }
                        // Runs after both branches and points the fragment's shared selection at
                        // the last row select() returns; with 3 rows it becomes 2.
                        VehiculesFragment.selectedCarPosition = (new VehiculeDao(VehiculeAddActivity.this)).select().size() - 1;
                        // Only the result code is set here; this handler does not close the
                        // activity.
                        setResult(RESULT_OK);

                    } else {
                        Utils.showMessage(VehiculeAddActivity.this, "connexion impossible");
                    }

                }
            }
        });

        // Position 0 is the prompt and leaves the brand suggestions as they were; any other
        // position rebuilds them for that type.
        spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
               if (position > 0){
                   getArrayMarque(position);
               }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        // Only warns; the brand field keeps whatever suggestion adapter it already has.
        autoCompleteBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(spinnerType.getSelectedItemPosition() == 0){
                    Utils.showMessage(VehiculeAddActivity.this, "Veuillez sélectionner de type de votre véhicule");
                }
            }
        });

        autoCompleteBrand.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A known brand typed in full fetches its models as a picked one does; a picked
                // one is left to the item click.
                if (!autoCompleteBrand.isPerformingCompletion() && isKnownBrand(s.toString())) {
                    getModel(s.toString());
                }
            }
        });

        // Fires whether the model field gains or loses focus; an empty brand sends focus back to
        // the brand field with an error.
        auto_vehicule_model.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(autoCompleteBrand.getText().toString().isEmpty() || autoCompleteBrand.getText().toString().equals("")){
                    autoCompleteBrand.requestFocus();
                    autoCompleteBrand.setError("Veuillez sélectionner la marque de votre véhicule");
                }

            }
        });

    }

    /**
     * Maps a typed model name to its id from the last getModel response. If several rows share the
     * name, the last one wins. An unknown name falls back to "Autre". This relies on model_list_id
     * having been filled by getModel, which runs once a known brand is picked from the
     * suggestions or typed in full.
     */
    private String getVehiculeModelId(String strModel){
        String index = "-1";
                if (model_list_id.size() != 0) {
                    for (int i = 0; i < model_list_id.size(); i++) {
                        // The match is exact and case-sensitive, and the loop keeps scanning after
                        // a hit.
                        if (strModel.equals(model_list_id.get(i).get("model_name"))) {
                            index = model_list_id.get(i).get("id").toString();
                        }

                    }
                }
       // "-1" means no row matched; the fallback then looks up "Autre" in the same list.
       if (index.equals("-1") || model_list_id.isEmpty()) {
                    index = getAutreModelID();
                }
        return index;
    }

    // Fallback id of the generic "Autre" model, "-1" when absent
    private String getAutreModelID(){
        String index = "-1";
        for (int i = 0; i < model_list_id.size(); i++) {
            // The comparison is case-sensitive, so only a model named exactly "Autre" counts.
            if (model_list_id.get(i).get("model_name").equals("Autre")) {
                index = model_list_id.get(i).get("id").toString();
            }
        }
        return index;
    }

    /**
     * Reads every Modele row on each call and keeps the model_name of rows whose brand_typee
     * equals the label at pos, e.g. pos 2 keeps rows typed "Moto". Rows sharing a name show up as
     * repeated suggestions.
     */
    private void getArrayMarque(int pos) {

        List<Modele> brands = new Select().from(Modele.class).execute();
        final List<String> listBrand = new ArrayList<String>();
        for (int i = 0; i < brands.size(); i++) {


            if (types.get(pos).equals(brands.get(i).brand_typee)) {
                listBrand.add(brands.get(i).model_name);
            }

        }


        ArrayAdapter<String> adapterBrand = new ArrayAdapter<String>(this.getApplicationContext(),R.layout.cell_auto_complete, listBrand);

        autoCompleteBrand.setAdapter(adapterBrand);
        // Suggestions appear after the first typed character.
        autoCompleteBrand.setThreshold(1);

        // Replaced on every type change; a picked suggestion already sits in the field, so its
        // text is what getModel receives.
        autoCompleteBrand.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int position, long id){
                InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard, hiding it if it is shown and showing it if
                // it is hidden.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                getModel(autoCompleteBrand.getText().toString());
            }
        });

    }

    /**
     * The prompt always lands at position 0, which is the position the validation checks for. On
     * an exception the error is logged and the spinner keeps its previous adapter.
     */
    public void loadSpinner(Spinner sp, List<String> list, String firstElement){
        final List<String> spinnerArray =  new ArrayList<String>();
        try{
            spinnerArray.add(firstElement);
            for(int i = 0; i < list.size(); i++){
                spinnerArray.add(list.get(i));
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this, android.R.layout.simple_spinner_item, spinnerArray);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sp.setAdapter(adapter);
        }
        catch(Exception e){
            Log.e("error: ", Log.getStackTraceString(e));
        }
    }

    /**
     * Both lists are replaced before the request is sent, so until the response arrives, and for
     * good if it fails, lookups see empty lists.
     */
    private void getModel(String brand){
        model_list = new ArrayList<String>();
        model_list_id = new ArrayList<Map<String, Object>>();


        // The brand is URI-encoded into the path, so "Land Rover" is sent as "Land%20Rover".
        JsonArrayRequest req = new JsonArrayRequest("http://www.vehicle-service.example/api/index.php/webService/getModel/"+Uri.encode(brand),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Entries that are not JSON objects are skipped silently; optString yields
                        // "" for a missing key, so a row without a name still adds an empty
                        // suggestion.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                Map<String, Object> map = new HashMap<String, Object>();
                                JSONObject json_data = response.getJSONObject(i);
                                model_list.add(json_data.optString("model_name"));
                                map.put("id", json_data.optString("id"));
                                map.put("model_name", json_data.optString("model_name"));
                                model_list_id.add(map);

                            } catch (Exception e) {
                            }

                        }

                        // Built after the loop, so the adapter holds the full model list for this
                        // brand.
                        ArrayAdapter<String> adapterModel = new ArrayAdapter<String>(VehiculeAddActivity.this.getApplicationContext(),R.layout.cell_auto_complete, model_list);
                        auto_vehicule_model.setAdapter(adapterModel);
                        auto_vehicule_model.setThreshold(1);

                        // Only touches the keyboard; the chosen text stays in the field and is
                        // looked up again on save.
                        auto_vehicule_model.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterview, View view, int position, long id){
                                InputMethodManager imm = (InputMethodManager) getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
                                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
                               }
                        });


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is only logged, so the model lists stay empty after the reset above.
                VolleyLog.d("", "Error: " + error.getMessage());


            }
        });

        // Volley delivers the listeners on the main thread, so they can update the views directly.
        Utils.newRequestQueue(this).add(req);
    }

    /**
     * Starts a fresh fuel list each time, so repeated calls do not pile up entries.
     */
    private void getFuel(){
        fuel_list = new ArrayList<String>();
        // Until the response arrives (or if it never does) the spinner holds its prompt alone.
        loadSpinner(spinnerFuel, fuel_list, "choisir le type de carburant");

        JsonArrayRequest req = new JsonArrayRequest("http://www.vehicle-service.example/api/index.php/webService/getCarburant",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject json_data = response.getJSONObject(i);
                                // Fuels keep the response order and follow the prompt at position
                                // 0.
                                fuel_list.add(json_data.optString("carburant_type"));

                            } catch (Exception e) {
                            }

                        }
                        // The fuel spinner gets its fuels only once this response arrives.
                        loadSpinner(spinnerFuel, fuel_list, "choisir le type de carburant");


                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("", "Error: " + error.getMessage());


            }
        });

        Utils.newRequestQueue(this).add(req);
    }

    /**
     * Checks run in a fixed order: type, brand present, brand known, model, fuel, power, mileage,
     * middle plate part. Only the first failure is shown, and the method returns false; true means
     * every check passed.
     */
    public boolean isValidEntries(String strPuissance,String strMilage,String strBrand,String strModel,
                                  String strFirstMatriculation,String strLastMatriculation) {
        boolean valid = false;
        if (spinnerType.getSelectedItemPosition() == 0) {
            Utils.showMessage(VehiculeAddActivity.this, "Veuillez sélectionner de type de votre véhicule");
        }
        else if (strBrand.isEmpty() || strBrand.equals("")) {
            autoCompleteBrand.requestFocus();
            autoCompleteBrand.setError("Veuillez sélectionner la marque de votre véhicule");
        }
        else if(!isKnownBrand(strBrand)){
            autoCompleteBrand.requestFocus();
            autoCompleteBrand.setError("Veuillez sélectionner une marque valide");
        }
        else if (strModel.isEmpty() || strModel.equals("")) {
            auto_vehicule_model.requestFocus();
            auto_vehicule_model.setError("Veuillez sélectionner le modèle de votre véhicule");
        }

        else if (spinnerFuel.getSelectedItemPosition() == 0) {
            Utils.showMessage(VehiculeAddActivity.this, "Veuillez sélectionner le type de carburant de votre véhicule");
        } else if (strPuissance.isEmpty() || strPuissance.equals("")) {
            editPuissance.requestFocus();
            editPuissance.setError("Veuillez saisir la puissance de votre véhicule !");
        } else if (strMilage.isEmpty() || strMilage.equals("")) {
            editMilage.requestFocus();
            editMilage.setError("Veuillez saisir le kilométrage de votre véhicule !");
        }

        else if (edit_midele_immatriculation.getSelectedItemPosition() == 0) {
            Utils.showMessage(VehiculeAddActivity.this,"Vérifier votre immatricule");

        }
        else {
            valid = true;

        }
        return valid;
    }

    /**
     * Exact, case-sensitive match against the model_name of any stored Modele row, whatever its
     * type. The whole table is read on each call, which includes every brand keystroke through
     * afterTextChanged.
     */
    public Boolean isKnownBrand(String brand) {
        Boolean rep = false;
        List<Modele> brands = new Select().from(Modele.class).execute();
         for (int i = 0; i < brands.size(); i++) {
                    if (brand.equals(brands.get(i).model_name)) {
                        rep = true;
            }
        }

        return rep;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow closes the form the same way Cancel does, without setting a
            // result.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
