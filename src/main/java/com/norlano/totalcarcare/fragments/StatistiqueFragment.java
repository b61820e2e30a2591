/*
 * Builds a pie chart of what each vehicle cost over a chosen date range. onStart attaches
 * date-picker listeners to the start and end fields and sets the range: it ends today and starts
 * one period earlier, chosen by the "interval" preference. It then loads the vehicles and calls
 * refresh. refresh parses the range, fills valuesOfCar with one total per vehicle using
 * calculerTotalVehicule and calculerTotal, and generateData turns the positive totals into
 * labelled slices. dateDebut and dateFin are shared state: the pickers change them only when the
 * new range passes their checks, and the button recomputes the chart from the current pair.
 */
package com.norlano.totalcarcare.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlano.totalcarcare.MainActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.PieChartView;

public class StatistiqueFragment extends Fragment {


    private PieChartView chart;
    private PieChartData data;
    private Button btnCalculer;

    /**
     * Period lengths in milliseconds, 86,400,000 per day times 7, 30 or 365; for example HEBDO is
     * 604,800,000. The trailing L makes the last multiplication long, which keeps ANNUEL at
     * 31,536,000,000.
     */
    public final long HEBDO=1000*60*60*24*7L;
    public final long MENSUEL=1000*60*60*24*30L;
    public final long ANNUEL=1000*60*60*24*365L;

    private TextView txtCalendarStart;
    private TextView txtCalendarEnd;

    private TextView txtDateStart;
    private TextView txtDateEnd;

    /**
     * Current range as dd/MM/yyyy text, the pattern of sdf. refresh and all four pickers read
     * these, so both must hold a parseable date before refresh runs.
     */
    String dateDebut;
    String dateFin;

    /**
     * valuesOfCar is index-aligned with vehicules: entry i is the total for vehicle i, and each
     * refresh rebuilds it.
     */
    List<Vehicule> vehicules;
    List<Float> valuesOfCar;

    ImageView noData;

    /**
     * Builds one slice per vehicle whose total is above zero from valuesOfCar and vehicules, so
     * refresh must have filled valuesOfCar first.
     */
    private void generateData() {

        List<SliceValue> values = new ArrayList<SliceValue>();

        for (int i = 0; i < vehicules.size(); ++i) {


            // Vehicles with a zero total get no slice. If every total is zero, the chart receives
            // an empty value list.
            if(valuesOfCar.get(i)>0) {
                // The colour is picked by vehicle index, not slice index, cycling through the five
                // entries of tab: vehicle 6 reuses tab[0].
                SliceValue sliceValue = new SliceValue(valuesOfCar.get(i), tab[i%5]);
                String devise = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("devise","DT");
                // Label reads brand - model : amount currency. The amount has three decimals with
                // any comma turned into a dot, so 12.5 shows as "12.500" even in locales that
                // write "12,500". The currency comes from the "devise" preference, "DT" if unset.
                sliceValue.setLabel(vehicules.get(i).getMarque() + " - " + vehicules.get(i).getModel() + " : " + String.format("%.3f",valuesOfCar.get(i)).replace(",",".") + " "+devise);
                values.add(sliceValue);
            }
        }


        data = new PieChartData(values);
        // These options come from the boolean fields declared further down.
        data.setHasLabels(hasLabels);
        data.setHasLabelsOnlyForSelected(hasLabelForSelected);
        data.setHasLabelsOutside(hasLabelsOutside);
        data.setHasCenterCircle(hasCenterCircle);



        if (isExploded) {
            data.setSlicesSpacing(0);
        }
        data.setSlicesSpacing(0);


        // hasCenterText1 and hasCenterText2 start as false, so both centre-text blocks are skipped
        // unless those fields are changed.
        if (hasCenterText1) {
            data.setCenterText1("Hello!");

            // Get roboto-italic font.
            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Italic.ttf");
            data.setCenterText1Typeface(tf);

            // Get font size from dimens.xml and convert it to sp(library uses sp values).
            data.setCenterText1FontSize(ChartUtils.px2sp(getResources().getDisplayMetrics().scaledDensity,
                    (int) getResources().getDimension(R.dimen.pie_chart_text1_size)));
        }

        if (hasCenterText2) {
            data.setCenterText2("Charts (Roboto Italic)");

            Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Italic.ttf");

            data.setCenterText2Typeface(tf);
            data.setCenterText2FontSize(ChartUtils.px2sp(getResources().getDisplayMetrics().scaledDensity,
                    (int) getResources().getDimension(R.dimen.pie_chart_text2_size)));
        }

        // Replaces the chart's whole data set, so slices from the previous refresh vanish.
        chart.setPieChartData(data);

    }

    /**
     * Sums fuel, intervention and expense operations for one vehicle, each list fetched by the
     * vehicle's server id and filtered to the range by calculerTotal.
     */
    public float calculerTotalVehicule(Vehicule vehicule,Date debut,Date fin){
        float totalCarburant=calculerTotal(new OperationDao(getActivity()).getCarburant(vehicule.getId_server()),debut,fin);
        float totalInterv=calculerTotal(new OperationDao(getActivity()).getInterv(vehicule.getId_server()),debut,fin);
        float totalDepense=calculerTotal(new OperationDao(getActivity()).getDepense(vehicule.getId_server()),debut,fin);

        return totalCarburant+totalInterv+totalDepense;
    }

    /**
     * Adds the price of each operation whose day falls in the range. An empty list returns 0.
     */
    public float calculerTotal(List<Operation> list,Date debut,Date fin){
        float total=0;

        for (Operation op : list) {
            // The window is inclusive on both ends. An operation counts if its midnight equals or
            // follows debut and is before fin plus 86,400,000 ms. Since parseDate puts both sides
            // at midnight, an operation on the fin day passes and one on the next day does not.
            Date currentDate=parseDate(op.getDate());
            System.out.println(op.getDate());
            // Keep operations from debut up to the whole day of fin
            if(currentDate.getTime()<fin.getTime()+86400000L & (currentDate.getTime()==debut.getTime() | currentDate.getTime()>debut.getTime())){
                total+=op.getPrice();
            }
        }
        return total;
    }

    // Parses a "yyyy-MM-dd[ ...]" string to midnight of that day
    private Date parseDate(String date){
        // Only the text before the first space is used, so any time part is ignored.
        String[] all= date.split(" ");
        String[] strdate=all[0].split("-");

        Calendar cal=Calendar.getInstance();
        // Calendar months are zero-based, so month 03 becomes 2. The time is set to 00:00:00.
        cal.set(Integer.parseInt(strdate[0]),Integer.parseInt(strdate[1])-1,Integer.parseInt(strdate[2]),0,0,0);
        // Clearing milliseconds makes two results for the same day exactly equal, which
        // calculerTotal's equality test on debut depends on.
        cal.set(Calendar.MILLISECOND,0);

        return cal.getTime();
    }


    /**
     * Formats and reads the range shown to the user and stored in dateDebut and dateFin.
     */
    SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'> Statistiques globales</font>"));

        View rootView = inflater.inflate(R.layout.fragment_statistique, container, false);

        // The views bound here are used by onStart, which runs after this method returns.
        chart = (PieChartView) rootView.findViewById(R.id.chart);
        chart.setOnValueTouchListener(new ValueTouchListener());

        btnCalculer = (Button) rootView.findViewById(R.id.btn_stat);

        txtCalendarStart=(TextView) rootView.findViewById(R.id.calendar_start);
        txtCalendarEnd=(TextView)rootView.findViewById(R.id.calendar_fin);

        txtDateStart=(TextView) rootView.findViewById(R.id.txt_start);
        txtDateEnd=(TextView) rootView.findViewById(R.id.txt_fin);

        noData=(ImageView) rootView.findViewById(R.id.no_data);

        return rootView;
    }

    @Override
    public void onStart() {


        super.onStart();

        // Start-date picker. A chosen day is accepted only if it is strictly before the current
        // end day. Otherwise the field keeps its value and "date invalide" is shown.
        txtCalendarStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                Dialog.Builder builder = null;

                builder = new DatePickerDialog.Builder() {
                            @Override
                            public void onPositiveActionClicked(DialogFragment fragment) {
                                DatePickerDialog dialog = (DatePickerDialog)fragment.getDialog();
                                // The picked millis are formatted with sdf and passed through
                                // DateConvertor.dateToSave before parseDate. parseDate splits on
                                // '-' and expects year-month-day order.
                                Date debutF=parseDate(DateConvertor.dateToSave(sdf.format(Long.valueOf(dialog.getDate()))));
                                Date finF=parseDate(DateConvertor.dateToSave(dateFin));
                                if(debutF.getTime()<finF.getTime()) {
                                    txtDateStart.setText(sdf.format(Long.valueOf(dialog.getDate())));
                                    dateDebut=sdf.format(Long.valueOf(dialog.getDate()));
                                }else{
                                    Utils.showMessage(getActivity(),"date invalide");
                                }
                                // The superclass call runs whether or not the date was accepted.
                                super.onPositiveActionClicked(fragment);
                            }

                            @Override
                            public void onNegativeActionClicked(DialogFragment fragment) {

                                super.onNegativeActionClicked(fragment);
                            }
                        };

                builder.style(R.style.AppCompatAlertDialogStyle);
                ((DatePickerDialog.Builder)builder).positiveAction("OK")
                        .negativeAction("ANNULER");

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getChildFragmentManager(), null);

            }
        });

        // End-date picker. The day must be strictly after the current start day and no later than
        // now. Because finF is the picked day's midnight, today is accepted.
        txtCalendarEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                Dialog.Builder builder = null;

                builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog)fragment.getDialog();
                        Date finF=parseDate(DateConvertor.dateToSave(sdf.format(Long.valueOf(dialog.getDate()))));
                        Date debutF=parseDate(DateConvertor.dateToSave(dateDebut));
                        if(finF.getTime()>debutF.getTime() & finF.getTime()<=new Date().getTime()) {
                            txtDateEnd.setText(sdf.format(Long.valueOf(dialog.getDate())));
                            dateFin=sdf.format(Long.valueOf(dialog.getDate()));
                        }else{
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
                ((DatePickerDialog.Builder)builder).positiveAction("OK")
                        .negativeAction("ANNULER");

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getChildFragmentManager(), null);

            }
        });

        // Tapping the start-date text opens the same picker with the same start-date check as the
        // start calendar icon.
        txtDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                Dialog.Builder builder = null;

                builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog)fragment.getDialog();
                        Date debutF=parseDate(DateConvertor.dateToSave(sdf.format(Long.valueOf(dialog.getDate()))));
                        Date finF=parseDate(DateConvertor.dateToSave(dateFin));
                        if(debutF.getTime()<finF.getTime()) {
                            txtDateStart.setText(sdf.format(Long.valueOf(dialog.getDate())));
                            dateDebut=sdf.format(Long.valueOf(dialog.getDate()));
                        }else{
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
                ((DatePickerDialog.Builder)builder).positiveAction("OK")
                        .negativeAction("ANNULER");

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getChildFragmentManager(), null);

            }
        });

        // Tapping the end-date text applies the same end-date check as the end calendar icon.
        txtDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                Dialog.Builder builder = null;

                builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog)fragment.getDialog();
                        Date finF=parseDate(DateConvertor.dateToSave(sdf.format(Long.valueOf(dialog.getDate()))));
                        Date debutF=parseDate(DateConvertor.dateToSave(dateDebut));
                        if(finF.getTime()>debutF.getTime() & finF.getTime()<=new Date().getTime()) {
                            txtDateEnd.setText(sdf.format(Long.valueOf(dialog.getDate())));
                            dateFin=sdf.format(Long.valueOf(dialog.getDate()));
                        }else{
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
                ((DatePickerDialog.Builder)builder).positiveAction("OK")
                        .negativeAction("ANNULER");

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getChildFragmentManager(), null);

            }
        });


        // The range is reset each time the fragment starts: the end is today, and the start is one
        // period earlier.
        Date d=new Date();
        dateFin=sdf.format(d);
        txtDateEnd.setText(sdf.format(d));

        // "1", "2" and "3" select weekly, 30-day or 365-day periods, with "1" as the default. Any
        // other stored value leaves dateDebut as it was.
        String interval= PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("interval","1");

        if(interval.equals("1")){dateDebut=sdf.format(new Date(d.getTime()- HEBDO));}
        if(interval.equals("2")){dateDebut=sdf.format(new Date(d.getTime()- MENSUEL));}
        if(interval.equals("3")){dateDebut=sdf.format(new Date(d.getTime()- ANNUEL));}

        txtDateStart.setText(dateDebut);

        // The vehicle list is loaded once per start. Vehicles added later appear only after the
        // next onStart.
        vehicules=new VehiculeDao(getActivity()).select();


        // Recomputes with the current range and makes the chart visible in place of the no-data
        // image.
        btnCalculer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                noData.setVisibility(View.GONE);
                chart.setVisibility(View.VISIBLE);
                refresh();

            }
        });

        // refresh needs dateDebut, dateFin and vehicules, which is why it runs only after the
        // steps above.
        refresh();



    }

    /**
     * Display options read by generateData when it builds the chart data.
     */
    private boolean hasLabels = true;
    private boolean hasLabelsOutside = false;
    private boolean hasCenterCircle = false;
    private boolean hasCenterText1 = false;
    private boolean hasCenterText2 = false;
    private boolean isExploded = false;
    private boolean hasLabelForSelected = false;

    /**
     * Five opaque ARGB colours that slices cycle through by vehicle index.
     */
    final int tab[]= new int[]{
            0xFF0D47A1,
            0xFF1565C0,
            0xFF1976D2,
            0xFF1E88E5,
            0xFF42A5F5
    };


    boolean show=true;


    /**
     * Registered on the chart in onCreateView. Both callbacks are empty, so touching a slice
     * changes no state.
     */
    private class ValueTouchListener implements PieChartOnValueSelectListener {

        @Override
        public void onValueSelected(int arcIndex, SliceValue value) {

        }


        @Override
        public void onValueDeselected() {

        }
    }

    /**
     * Parses the current range, computes one total per vehicle in the order of vehicules and
     * redraws the chart. The totals are recomputed from the DAOs on every call.
     */
    public void refresh(){
        System.out.println(dateDebut+" -> "+dateFin);
        Date debut=parseDate(DateConvertor.dateToSave(dateDebut));
        Date fin=parseDate(DateConvertor.dateToSave(dateFin));

        // The list is replaced rather than cleared, so its indices always match the current
        // vehicules list.
        valuesOfCar = new ArrayList<>();

        for(Vehicule veh:vehicules){
            valuesOfCar.add(calculerTotalVehicule(veh,debut,fin));
        }

        System.out.println("cococ");

        generateData();
    }




}
