/*
 * Charts, as a pie, what was spent on the selected vehicle in three categories (expenses, fuel and
 * interventions) between two dates. onStart sets a default range from the "interval" preference
 * and calls refresh. refresh parses the range into debut and fin, sums each category with
 * calculerTotal and passes the totals to generateData. The date pickers only change dateDebut and
 * dateFin, and the chart is recomputed only when the calculate button calls refresh. generateData
 * records where the intervention and fuel slices landed, and ValueTouchListener uses those
 * positions to open show or showCarb, which reuse debut and fin from the last refresh.
 */
package com.norlano.totalcarcare.fragments.vehicule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

public class VehiculeStatFragment extends Fragment {

    private PieChartView chart;
    private PieChartData data;
    private Button btnCalculer;
    /**
     * Durations in milliseconds. The L suffix makes each product long: 30 days is 2,592,000,000 ms
     * and 365 days is 31,536,000,000 ms, both above the int maximum of 2,147,483,647, while 7 days
     * (604,800,000 ms) would still fit in an int.
     */
    public final long HEBDO = 7L*24*60*60*1000;
    public final long MENSUEL = 30L*24*60*60*1000;
    public final long ANNUEL = 365L*24*60*60*1000;
    private TextView txtCalendarStart,txtCalendarEnd,txtDateStart,txtDateEnd;
    /**
     * Written by generateData and read by ValueTouchListener to map a touched arc back to its
     * category.
     */
    private int sliceInterIndex = 0,sliceCarbIndex=0;

    double totalCarburant,totalIntervention,totalDepense;
    String[] list;
    Vehicule selectedCar;
    /**
     * dateDebut and dateFin hold the range in the sdf display format and are what the pickers
     * change; debut and fin are the midnight Date values that refresh parses from them.
     */
    String dateDebut,dateFin;

    Date debut,fin;

    /**
     * Display flags passed to PieChartData in generateData; nothing else in this class changes
     * them.
     */
    private boolean hasLabels = true;
    private boolean hasLabelsOutside = false;
    private boolean hasCenterCircle = false;
    private boolean isExploded = false;

    private boolean hasLabelForSelected = false;
    ImageView noData;
    /**
     * Format of the strings shown in the two date fields and kept in dateDebut and dateFin; it
     * uses the default locale.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    public VehiculeStatFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_vehicule_stat, container, false);
        chart = (PieChartView) rootView.findViewById(R.id.chart);
        // The listener is attached once here and reads slice positions that generateData resets on
        // every refresh.
        chart.setOnValueTouchListener(new ValueTouchListener());
        chart.setCircleFillRatio(70.0f);

        btnCalculer = (Button) rootView.findViewById(R.id.btn_stat);
        txtCalendarStart = (TextView) rootView.findViewById(R.id.calendar_start);
        txtCalendarEnd = (TextView) rootView.findViewById(R.id.calendar_fin);
        txtDateStart = (TextView) rootView.findViewById(R.id.txt_start);
        txtDateEnd = (TextView) rootView.findViewById(R.id.txt_fin);
        noData = (ImageView) rootView.findViewById(R.id.no_data);

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        // The calendar icon and the date text each open the same picker, one pair for the start
        // and one for the end. The listeners are assigned again on every onStart, replacing the
        // earlier ones.
        txtCalendarStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarstart();
            }
        });
        txtDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarstart();
            }
        });
        txtCalendarEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarend();
            }
        });
        txtDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calendarend();
            }
        });



        // The range is reset on every onStart: the end becomes today and the start moves back by
        // the period chosen in the "interval" preference (default "1"). A range the user picked
        // earlier is therefore lost when the fragment restarts.
        Date d = new Date();
        dateFin = sdf.format(d);
        txtDateEnd.setText(dateFin);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String interval = prefs.getString("interval","1");

        // "1", "2" and "3" select 7, 30 and 365 days. Any other stored value leaves dateDebut as
        // it was, which is null on the first start.
        if(interval.equals("1"))
            dateDebut = sdf.format(new Date(d.getTime()-HEBDO));
        if(interval.equals("2"))
            dateDebut = sdf.format(new Date(d.getTime()-MENSUEL));
        if(interval.equals("3"))
            dateDebut = sdf.format(new Date(d.getTime()-ANNUEL));
        txtDateStart.setText(dateDebut);

        btnCalculer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // generateData sets both views again from the number of slices, so refresh
                // overwrites these values.
                noData.setVisibility(View.GONE);
                chart.setVisibility(View.VISIBLE);
                refresh();
            }
        });

        // selectedCar is read from HomeFragment at each start and must not be null, because
        // refresh dereferences it for its three queries.
        selectedCar = HomeFragment.selectedVehicule;
        refresh();
    }

    /**
     * Opens a date picker for the start date and accepts the pick only if it falls strictly before
     * the current end date. It updates the text and dateDebut but does not recompute the chart.
     */
    private void calendarstart() {
        Dialog.Builder builder = new DatePickerDialog.Builder() {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();


                // Both dates go through DateConvertor.dateToSave and parseDate, so they compare as
                // midnight values; a start equal to the end is rejected.
                Date debutF = parseDate(DateConvertor.dateToSave(sdf.format(dialog.getDate())));
                Date finF = parseDate(DateConvertor.dateToSave(dateFin));
                if(debutF.getTime()< finF.getTime()) {
                    txtDateStart.setText(sdf.format(dialog.getDate()));
                    dateDebut = sdf.format(dialog.getDate());
                } else {
                    Utils.showMessage(getActivity(),"date invalide");
                }

                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.style(R.style.AppCompatAlertDialogStyle);
        builder.positiveAction("OK")
                .negativeAction("ANNULER");
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getChildFragmentManager(), null);
    }

    /**
     * Same pattern for the end date: the pick must be after the current start and no later than
     * now.
     */
    private void calendarend() {
        Dialog.Builder builder = new DatePickerDialog.Builder() {
            @Override
            public void onPositiveActionClicked(DialogFragment fragment) {
                DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                Date finF = parseDate(DateConvertor.dateToSave(sdf.format(dialog.getDate())));
                Date debutF = parseDate(DateConvertor.dateToSave(dateDebut));
                // finF is midnight of the picked day, so today passes the "no later than now" test
                // at any time of day, while tomorrow fails it.
                if( finF.getTime() > debutF.getTime() && finF.getTime() <= new Date().getTime()) {
                    txtDateEnd.setText(sdf.format(dialog.getDate()));
                    dateFin = sdf.format(dialog.getDate());
                } else {
                    Utils.showMessage(getActivity(),"date invalide");
                }
                super.onPositiveActionClicked(fragment);
            }

            @Override
            public void onNegativeActionClicked(DialogFragment fragment) {
                super.onNegativeActionClicked(fragment);
            }
        };
        builder.style(R.style.AppCompatAlertDialogStyle);
        builder.positiveAction("OK")
                .negativeAction("ANNULER");
        DialogFragment fragment = DialogFragment.newInstance(builder);
        fragment.show(getChildFragmentManager(), null);
    }
    /**
     * Parses the current range into debut and fin, sums the fuel, expense and intervention
     * operations of selectedCar, each fetched by its own OperationDao query, and rebuilds the
     * chart. It must run before show or showCarb, which read debut and fin.
     */
    private void refresh() {

        System.out.println(dateDebut+" -> "+dateFin);
        debut = parseDate(DateConvertor.dateToSave(dateDebut));
        fin = parseDate(DateConvertor.dateToSave(dateFin));
        totalCarburant = calculerTotal(new OperationDao(getActivity()).getCarburant(selectedCar.getId_server()),debut,fin);
        totalDepense = calculerTotal(new OperationDao(getActivity()).getDepense(selectedCar.getId_server()),debut,fin);
        totalIntervention = calculerTotal(new OperationDao(getActivity()).getInterv(selectedCar.getId_server()),debut,fin);
        generateData();
    }
    /**
     * Builds one slice for each non-zero category total, in the order expense, fuel, intervention,
     * and shows the placeholder instead of the chart when all three totals are zero.
     */
    private void generateData() {

        int numValues = 3;

        // colors, labels and totals are parallel by index and must stay in the same order. The 1 and
        // 2 checks below depend on that order too.
        int[] colors = {0xffdd4444, 0xfffd9c35, 0xfffec42c};
        String[] labels = {"Dépense", "Carburant", "Intervention"};
        double[] totals = {totalDepense, totalCarburant, totalIntervention};
        List<SliceValue> values = new ArrayList<SliceValue>();
        // 1-based slice positions; 0 means the slice is not shown
        sliceInterIndex = 0;
        sliceCarbIndex = 0;
        for (int i = 0; i < numValues; ++i) {

            // A zero total gets no slice, which shifts the later slices down. For example, with an
            // expense total of 0, fuel becomes slice 1 (arc 0) and intervention becomes slice 2
            // (arc 1). Negative totals still get a slice, because only zero is skipped.
            if (totals[i] != 0) {
                SliceValue sliceValue = new SliceValue((float) totals[i], colors[i]);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String devise = prefs.getString("devise", "DT");
                // %.3f follows the default locale, which may use a comma as the decimal separator;
                // the replace turns 12,500 back into 12.500. The currency suffix comes from the
                // "devise" preference, default "DT".
                sliceValue.setLabel(labels[i] + "\n" + String.format("%.3f", totals[i]).replace(",", ".") + " " + devise);
                values.add(sliceValue);

                // values.size() right after the add is this slice's 1-based position.
                if (i == 2)
                    sliceInterIndex = values.size();
                if (i == 1)
                    sliceCarbIndex = values.size();
            }
        }
        if(values.size()==0) {
            noData.setVisibility(View.VISIBLE);
            chart.setVisibility(View.INVISIBLE);
        } else {
            noData.setVisibility(View.INVISIBLE);
            chart.setVisibility(View.VISIBLE);
        }
        data = new PieChartData(values);
        data.setHasLabels(hasLabels);
        data.setHasLabelsOnlyForSelected(hasLabelForSelected);
        data.setHasLabelsOutside(hasLabelsOutside);
        data.setHasCenterCircle(hasCenterCircle);

        if (isExploded) {
            data.setSlicesSpacing(30);
        }

        chart.setPieChartData(data);

    }
    /**
     * Sums getPrice of the operations whose date, truncated to midnight by parseDate, is on or
     * after debut and before the day after fin, so the end day counts in full. For example, with
     * debut on day 1 and fin on day 7, an operation on day 7 counts and one on day 8 does not. An
     * empty list gives 0.
     */
    public double calculerTotal(List<Operation> list, Date debut, Date fin) {
        Date currentDate;
        double total = 0;
        for (Operation op : list) {
            currentDate = parseDate(op.getDate());
            System.out.println(op.getDate());
            // 24*60*60*1000 is 86,400,000 ms, one day; it fits in an int before being added to the
            // long time.
            if (currentDate.getTime() < fin.getTime() + (24 * 60 * 60 * 1000) && (currentDate.getTime() == debut.getTime() || currentDate.getTime() > debut.getTime()))
                total += op.getPrice();
        }
        return total;
    }
    /**
     * Estimates fuel use in L/100 km over the range. Each fill's litres are its price divided by
     * the unit price prix, and the distance is the mileage of the first fill in the list minus
     * that of the last, so the list must run from highest mileage to lowest. For example, mileages
     * 15000, 14500 and 14000 with 30 L each give 90 L over 1000 km, which is 9.0. Returns -1 when
     * the distance is zero or negative, as with a single fill.
     */
    public float calculerMoyenne(List<Operation> list, Date debut, Date fin,float prix) {
        Date currentDate;
        List<Long> milages = new ArrayList<>();
        List<Float> nbrLitres = new ArrayList<>();
        for (Operation op : list) {
            currentDate = parseDate(op.getDate());
            if (currentDate.getTime() < fin.getTime() + (24 * 60 * 60 * 1000) && (currentDate.getTime() == debut.getTime() || currentDate.getTime() > debut.getTime()))
            {
                milages.add(op.getMilage());
                System.out.println("Milage "+op.getMilage());
                System.out.println("litres "+op.getPrice()/prix);
                float nbr = (float) op.getPrice() / prix;
                nbrLitres.add(nbr);
            }
        }
        long km;
        float totalLitres = 0;
        // With no operation in range, milages is empty and get(0) throws
        // IndexOutOfBoundsException.
        km = milages.get(0)-milages.get(milages.size()-1);
        System.out.println("Soustraction "+ km);
        if (km <= 0)
            return -1;
        for(Float litre : nbrLitres)
            totalLitres += litre;
        return (totalLitres/km)*100;
    }

    /**
     * Reads the part before the first space as year, month and day separated by dashes, and
     * returns local midnight of that day. The month is reduced by one because Calendar months
     * start at 0.
     */
    private Date parseDate(String date) {
        String[] all = date.split(" ");
        String[] strdate = all[0].split("-");

        Calendar cal = Calendar.getInstance();
        cal.set( Integer.parseInt(strdate[0]), Integer.parseInt(strdate[1])-1, Integer.parseInt(strdate[2]), 0, 0, 0);
        // Calendar.getInstance carries the current milliseconds, which set(...) does not clear.
        // Zeroing them keeps two parses of the same day equal, which the == debut test in
        // calculerTotal depends on.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Lists in a dialog the intervention totals per type (Vidange, Lavage, Entretien, Gonflage,
     * Autre) over debut to fin, each from its own OperationDao query. Only positive totals appear,
     * and a toast replaces the dialog when there are none.
     */
    private void show() {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_phone_numbers, null);
        alertDialog.setView(convertView);

        TextView title = new TextView(getActivity());
        title.setText("Détails des interventions");
        title.setBackgroundColor(Color.parseColor("#de213c"));
        title.setTextColor(Color.parseColor("#ffffff"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        alertDialog.setCustomTitle(title);
        alertDialog.setNegativeButton("OK", null);

        ListView lv = (ListView) convertView.findViewById(R.id.lv);



        double vValue = calculerTotal(new OperationDao(getActivity()).getIntervByOp(selectedCar.getId_server(), "Vidange"), debut, fin);
        double lValue = calculerTotal(new OperationDao(getActivity()).getIntervByOp(selectedCar.getId_server(), "Lavage"), debut, fin);
        double eValue = calculerTotal(new OperationDao(getActivity()).getIntervByOp(selectedCar.getId_server(), "Entretien"), debut, fin);
        double gvalue = calculerTotal(new OperationDao(getActivity()).getIntervByOp(selectedCar.getId_server(), "Gonflage"), debut, fin);
        double aValue = calculerTotal(new OperationDao(getActivity()).getIntervByOp(selectedCar.getId_server(), "Autre"), debut, fin);
        // count sizes the array, so it must test the same five conditions used to fill it below;
        // the order of the tests does not matter.
        int count = 0;
        if(vValue > 0) count++;
        if(lValue > 0) count++;
        if(gvalue > 0) count++;
        if(eValue > 0) count++;
        if(aValue > 0) count++;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String devise = prefs.getString("devise","DT");

        if (count > 0) {
            list = new String[count];
            int i = 0;
            if (vValue > 0) {
                // Values are appended in Double's default string form, unlike the three-decimal
                // chart labels.
                list[i] = "Vidanges               " + vValue + " " + devise;
                i++;
            }
            if (lValue > 0) {
                list[i] = "Lavages                 " + lValue + " " + devise;
                i++;
            }
            if (eValue > 0) {
                list[i] = "Entretiens             " + eValue + " " + devise;
                i++;
            }
            if (gvalue > 0) {
                list[i] = "Gonflages              " + gvalue + " " + devise;
                i++;
            }
            if (aValue > 0) {
                list[i] = "Autres interventions = " + aValue + " " + devise;
            }

            ListAdapter adapter2 = new ArrayAdapter<String>(
                    getActivity(), R.layout.item_phone_number, R.id.Itemname1, list) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;

                    if (v == null) {
                        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.item_phone_number, null);
                    }

                    return super.getView(position, v, parent);
                }
            };

            lv.setAdapter(adapter2);
            AlertDialog alert = alertDialog.create();
            // The window size is set after create and before show, so the dialog wraps its
            // content.
            WindowManager.LayoutParams lp = new
                    WindowManager.LayoutParams();
            lp.copyFrom(alert.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            alert.getWindow().setAttributes(lp);

            alert.show();
        } else {
            Toast.makeText(getActivity(), "Pas de détails à afficher",Toast.LENGTH_LONG).show();
        }

}

    /**
     * Shows the average fuel consumption for the range, using the vehicle's fuel unit price from
     * Utils.getPrixCarb to turn each fuel expense into litres. The message is built first, and a
     * toast replaces the dialog when calculerMoyenne returns -1.
     */
    private void showCarb() {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        View convertView = getActivity().getLayoutInflater().inflate(R.layout.dialog_phone_numbers, null);
        alertDialog.setView(convertView);

        TextView title = new TextView(getActivity());
        title.setText("Consommation moyenne");
        title.setBackgroundColor(Color.parseColor("#de213c"));
        title.setTextColor(Color.parseColor("#ffffff"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        alertDialog.setCustomTitle(title);


            float prixCarb = Utils.getPrixCarb(getActivity(),selectedCar.getCarburant(),selectedCar.getId_server());
            float moyenneConso = calculerMoyenne(new OperationDao(getActivity()).getCarburant(selectedCar.getId_server()), debut, fin,prixCarb);

            // "0.00##" prints two to four decimals, so 9 prints as 9.00 and 6.123 as 6.123.
            DecimalFormat df = new DecimalFormat("0.00##");
            String result = df.format(moyenneConso);
            alertDialog.setMessage("la consommation moyenne durant cette période:\n\n" + result + " L/100km");
            alertDialog.setNegativeButton("OK", null);
        if(moyenneConso!=-1) {
            AlertDialog alert = alertDialog.create();
            WindowManager.LayoutParams lp = new
                    WindowManager.LayoutParams();
            lp.copyFrom(alert.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            alert.getWindow().setAttributes(lp);

            alert.show();
        } else {
            Toast.makeText(getActivity(), "Les données enregistrées sont insuffisantes pour calculer la moyenne de consommation", Toast.LENGTH_LONG).show();
        }

        }




    /**
     * Maps a touched arc, counted from 0, to a category through the 1-based positions set by
     * generateData. A missing slice has position 0, so its test compares against -1 and never
     * matches.
     */
    private class ValueTouchListener implements PieChartOnValueSelectListener {

        @Override
        public void onValueSelected(int arcIndex, SliceValue value) {

            if (arcIndex == sliceInterIndex -1) {

                show();
            }
            if (arcIndex == sliceCarbIndex -1) {
                showCarb();
            }

        }

        @Override
        public void onValueDeselected() {

        }
    }
}
