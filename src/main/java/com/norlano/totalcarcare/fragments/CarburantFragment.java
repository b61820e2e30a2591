package com.norlano.totalcarcare.fragments;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.norlano.totalcarcare.CarburantEditActivity;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.Utils;

import java.util.List;

/**
 * Drawer item "Carburant": the fill-ups of every vehicle, one group per vehicle that has some, each
 * named by its volume. The same screen as IntervFragment with other rows.
 */
public class CarburantFragment extends IntervFragment {

    @Override
    protected List<Operation> getOperations(OperationDao dao, int vehiculeId) {
        return dao.getCarburant(vehiculeId);
    }

    @Override
    protected Class<?> getEditActivity() {
        return CarburantEditActivity.class;
    }

    @Override
    protected void bindNameAndDesc(Operation item, TextView tv_name, TextView tv_desc) {
        super.bindNameAndDesc(item, tv_name, tv_desc);
        if (item.getType().equals("D")) {
            tv_name.setText("Dépense");
        } else if (item.getType().equals("Carburant")) {
            Vehicule vSelected = Utils.getVehiculeById(item.getVehicule_id());
            float prixCarb = Utils.getPrixCarb(getActivity(), vSelected.getCarburant(), item.getVehicule_id());
            double nbrLitres = (item.getPrice()) / (prixCarb);
            SharedPreferences notificationPrefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            Log.i("TAG", "nadir carburant****** " + vSelected.getCarburant() + "    " + prixCarb + "   " + item.getPrice());
            String vunit = notificationPrefs.getString("volume", "");
            String unite = "";
            if (vunit.trim().equals("gal")) {
                unite = " Gallon(s)";
                nbrLitres = (item.getPrice() / 1.65) / 3.785;
            } else if (vunit.trim().equals("L")) {
                unite = " Litre(s)";
                nbrLitres = item.getPrice() / 1.65;
            }
            Log.i("TAG", "nadir carburant " + nbrLitres);
            tv_name.setText(String.format("%.2f", nbrLitres) + unite);
            System.out.println(prixCarb + " " + nbrLitres);
        }
    }
}
