/*
 * Shows a pie chart that splits one vehicle's spending into expenses, fuel and interventions over
 * a chosen date range. onCreate fills a vehicle spinner, wires four date pickers and a compute
 * button, sets the end date to today and the start date back by an interval read from preferences,
 * then calls refresh. refresh turns the two dd/MM/yyyy strings into the Date fields debut and fin,
 * sums three operation lists with calculerTotal and passes the totals to generateData, which
 * builds the slices. Tapping the intervention slice calls show, which breaks that total down by
 * intervention type over the same debut and fin. selectedCar, dateDebut, dateFin, debut and fin
 * are shared between these steps, so show relies on refresh having run first.
 */
package com.norlano.totalcarcare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

public class StatActivity extends AppCompatActivity {

    /**
     * Sums of operation prices for the selected vehicle between debut and fin. refresh sets them
     * and generateData reads them; all three drop to 0 when refresh cannot query a vehicle.
     */
    double totalCarburant;
    double totalDepense;
    double totalIntervention;

    // Chart part ----------------------------------------------------------------------------

    private PieChartView chart;
    private PieChartData data;
    private Button btnCalculer;
    ImageView noData;
    /**
     * Rows of the intervention-detail dialog, rebuilt by show on each call with one entry per
     * intervention type that has a positive total.
     */
    String[] list;

    /**
     * One-based position of the intervention slice among the slices actually drawn, or 0 when that
     * slice is absent. ValueTouchListener subtracts 1 to compare it with the zero-based arc index.
     */
    private int sliceInterIndex = 0;

    /**
     * Fixed display flags copied into each new PieChartData by generateData; nothing in this class
     * changes them after construction.
     */
    private boolean hasLabels = true;
    private boolean hasLabelsOutside = false;
    private boolean hasCenterCircle = false;

    private boolean isExploded = false;
    private boolean hasLabelForSelected = false;

    private TextView txtDateStart;
    private TextView txtDateEnd;

    private TextView txtCalendarStart;
    private TextView txtCalendarEnd;

    private TextView validerDate;
    private TextView validerDateEnd;

    Vehicule selectedCar;
    private Spinner spinnerCar;
    List<Vehicule> vehicules;

    String dateDebut;
    String dateFin;

    /**
     * Interval lengths in milliseconds, used to place the default start date before today. The L
     * suffix makes the arithmetic long: MENSUEL is 2,592,000,000 ms, which is above the int
     * maximum of 2,147,483,647, and ANNUEL is 31,536,000,000 ms.
     */
    public final long HEBDO = 7L * 24 * 60 * 60 * 1000;
    public final long MENSUEL = 30L * 24 * 60 * 60 * 1000;
    public final long ANNUEL = 365L * 24 * 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat);
        // The colour 0x33 alpha over white gives a mostly transparent action bar; the title is
        // coloured through an HTML font tag rendered by Html.fromHtml.
        getSupportActionBar().setBackgroundDrawable( new ColorDrawable(Color.parseColor("#33ffffff")));
        getSupportActionBar().setTitle(Html.fromHtml(
                "<font color='#de213c'>Statistiques</font>"));
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        vehicules = new VehiculeDao(this).select();
        chart = (PieChartView) findViewById(R.id.chart);
        chart.setOnValueTouchListener(new ValueTouchListener());
        chart.setCircleFillRatio(0.7f);
        btnCalculer = (Button) findViewById(R.id.btn_stat);
        txtCalendarStart = (TextView) findViewById(R.id.calendar_start);
        txtCalendarEnd = (TextView) findViewById(R.id.calendar_fin);
        txtDateStart = (TextView) findViewById(R.id.txt_start);
        txtDateEnd = (TextView) findViewById(R.id.txt_fin);
        noData = (ImageView) findViewById(R.id.no_data);
        spinnerCar =  (Spinner) findViewById(R.id.spinner_car);
        vehicules = new VehiculeDao(this).select();
        List<String> car = new ArrayList<String>();

        // With no vehicles the spinner is hidden and selectedCar stays null, so every refresh
        // falls into its NullPointerException branch and shows zero totals.
        if (vehicules==null || vehicules.size() ==0){
            spinnerCar.setVisibility(View.GONE);
        }else{
            spinnerCar.setVisibility(View.VISIBLE);

            for(int i=0;i<vehicules.size();i++){
                // Each label is built in the same order as vehicules, so a spinner position can be
                // used directly as an index into that list.
                car.add(vehicules.get(i).getMarque()+" - "+vehicules.get(i).getModel()+" ("+vehicules.get(i).getImmatricule()+")");
            }
            ArrayAdapter<String> adapterCar = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,car);
            adapterCar.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCar.setAdapter(adapterCar);
            spinnerCar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedCar = vehicules.get(position);
                    // Choosing a vehicle recomputes the chart at once with the current date range.
                    refresh();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        txtCalendarStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        final DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        // The picked date goes through sdf, DateConvertor.dateToSave and
                        // parseDate, as dateFin does on the next line, so both sides are compared
                        // as local midnights and the time of day drops out.
                        Date debutF = parseDate(DateConvertor.dateToSave(sdf.format(dialog.getDate())));
                        Date finF = parseDate(DateConvertor.dateToSave(dateFin));

                        // The start must be strictly before the current end; picking the same day
                        // as the end is rejected with a message and leaves dateDebut unchanged.
                        if(debutF.getTime()<finF.getTime()) {
                            txtDateStart.setText(sdf.format(dialog.getDate()));
                            dateDebut = sdf.format(dialog.getDate());
                        }else
                            Utils.showMessage(StatActivity.this, "date invalide");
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
                final DialogFragment fragment = DialogFragment.newInstance(builder);

                fragment.show(getSupportFragmentManager(), null);

            }
        });

        txtCalendarEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {

                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        final DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                        Date finF = parseDate(DateConvertor.dateToSave(sdf.format(dialog.getDate())));
                        Date debutF = parseDate(DateConvertor.dateToSave(dateDebut));

                        // The end must be strictly after the start and no later than the current
                        // moment. Today passes because finF is today's midnight, which is earlier
                        // than now; tomorrow fails.
                        if(finF.getTime()>debutF.getTime() && finF.getTime()<=(new Date()).getTime()) {
                            txtDateEnd.setText(sdf.format(dialog.getDate()));
                            dateFin = sdf.format(dialog.getDate());
                        }else
                            Utils.showMessage(StatActivity.this, "date invalide");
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
                final DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);

            }
        });

        // The date text views open the same pickers with the same checks as the calendar icons, so
        // both ways of editing a bound follow the same rules.
        txtDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        final DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                        Date debutF = parseDate(DateConvertor.dateToSave(sdf.format(dialog.getDate())));
                        Date finF = parseDate(DateConvertor.dateToSave(dateFin));

                        if(debutF.getTime()<finF.getTime()) {
                            txtDateStart.setText(sdf.format(dialog.getDate()));
                            dateDebut = sdf.format(dialog.getDate());
                        }else
                            Utils.showMessage(StatActivity.this, "date invalide");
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
                final DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);

            }
        });

        txtDateEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        final DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                        Date finF = parseDate(DateConvertor.dateToSave(sdf.format(dialog.getDate())));
                        Date debutF = parseDate(DateConvertor.dateToSave(dateDebut));

                        if(finF.getTime()>debutF.getTime() && finF.getTime()<=(new Date()).getTime()) {
                            txtDateEnd.setText(sdf.format(dialog.getDate()));
                            dateFin = sdf.format(dialog.getDate());
                        }else
                            Utils.showMessage(StatActivity.this, "date invalide");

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
                final DialogFragment fragment = DialogFragment.newInstance(builder);

                fragment.show(getSupportFragmentManager(), null);

            }
        });


        // dateFin defaults to today in dd/MM/yyyy form, and dateDebut is derived from the same
        // instant so both bounds share one reference time.
        Date d = new Date();
        dateFin = sdf.format(d);
        txtDateEnd.setText(dateFin);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The interval preference defaults to "2" (30 days); "1" selects 7 days and "3" selects
        // 365 days. Any other value matches none of the checks below, and dateDebut is not set
        // here.
        String interval = sharedPref.getString("interval","2");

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
                // The chart is made visible before recomputing; generateData switches back to the
                // no-data image if every total is zero.
                noData.setVisibility(View.GONE);
                chart.setVisibility(View.VISIBLE);
                refresh();
            }
        });

        // Runs before the spinner has reported a selection, so on first display selectedCar is
        // usually still null and the totals start at zero.
        refresh();
    }

    private class ValueTouchListener implements PieChartOnValueSelectListener {

        @Override
        public void onValueSelected(int arcIndex, SliceValue value) {
            // Only the intervention slice opens the detail dialog. When that slice is absent,
            // sliceInterIndex is 0, so the comparison is with -1 and no arc matches.
            if (arcIndex == (sliceInterIndex - 1))
                show();
        }

        @Override
        public void onValueDeselected() {

        }

    }

    private void refresh(){
        System.out.println(dateDebut + " -> " + dateFin);
        // Both bounds pass through dateToSave and parseDate, so parseDate's year-month-day reading
        // has to match what dateToSave returns for a dd/MM/yyyy string.
        debut = parseDate(DateConvertor.dateToSave(dateDebut));
        fin = parseDate(DateConvertor.dateToSave(dateFin));
        // A null selectedCar makes getId_server throw, and the catch then resets all three totals
        // to 0 rather than keeping values from an earlier vehicle.
        try {
             totalCarburant = calculerTotal(new OperationDao(this).getCarburant(selectedCar.getId_server()), debut, fin);

             totalDepense = calculerTotal(new OperationDao(this).getDepense(selectedCar.getId_server()), debut, fin);

             totalIntervention = calculerTotal(new OperationDao(this).getInterv(selectedCar.getId_server()), debut, fin);

        }catch (NullPointerException e){
             totalCarburant = 0;
             totalDepense = 0;
             totalIntervention = 0;
        }
        generateData();
    }

    /**
     * Bounds of the last refresh, kept so that show computes its breakdown over the same range the
     * chart displays.
     */
    Date debut;
    Date fin;

    private void generateData() {

        int numValues = 3;
        // colors, labels and totals are parallel arrays and must keep
        // the same order. The intervention entry must stay at index 2 to match the check below.
        int[] colors = {0xffdd4444, 0xfffd9c35, 0xfffec42c};
        String[] labels = {"Dépense", "Carburant", "Intervention"};
        double[] totals = {totalDepense, totalCarburant, totalIntervention};
        List<SliceValue> values = new ArrayList<SliceValue>();
        sliceInterIndex = 0;
        for (int i = 0; i < numValues; ++i) {
            // Zero totals get no slice, so the list holds 0 to 3 entries. Example: expense 0, fuel
            // 50 and intervention 20 give [fuel, intervention] and sliceInterIndex 2, so touching
            // arc 1 opens the details.
            if(totals[i]!=0){
                SliceValue sliceValue = new SliceValue((float) totals[i], colors[i]);
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                String devise = sharedPref.getString("devise","DT");
                // A label reads like "Carburant\n50.0 DT": the type on one line, then the double
                // total and the currency from the "devise" preference, which defaults to "DT".
                sliceValue.setLabel(labels[i] + "\n" + totals[i]+ " " + devise);
                values.add(sliceValue);
                // remember the position of the intervention slice (1-based)
                if(i == 2)
                    sliceInterIndex = values.size();
            }

        }

        // An empty slice list shows the image instead of the chart, but the chart data is still
        // replaced below so stale slices are not kept.
        if(values.size() == 0){
            noData.setVisibility(View.VISIBLE);
            chart.setVisibility(View.INVISIBLE);
        }else{
            noData.setVisibility(View.INVISIBLE);
            chart.setVisibility(View.VISIBLE);
        }

        data= new PieChartData(values);
        data.setHasLabels(hasLabels);
        data.setHasLabelsOnlyForSelected(hasLabelForSelected);
        data.setHasLabelsOutside(hasLabelsOutside);
        data.setHasCenterCircle(hasCenterCircle);

        if (isExploded) {
            // Slice spacing applies only when isExploded is true; otherwise the slices touch.
            data.setSlicesSpacing(30);
        }
        chart.setPieChartData(data);
    }

    /**
     * Sums the prices of the operations dated from debut up to the end of the day fin. Both bounds
     * come from parseDate, which zeroes hours, minutes, seconds and milliseconds.
     */
    public double calculerTotal(List<Operation> list, Date debut, Date fin){
        double total = 0;
        for(Operation op: list) {
            Date currentDate = parseDate(op.getDate());
            System.out.println(op.getDate());
            // The upper bound adds one day (86,400,000 ms) to fin's midnight, so operations dated
            // on fin itself count. Example: debut 01/03 and fin 31/03 include an operation dated
            // 31/03 but not one dated 01/04; one dated 01/03 counts because equality with debut is
            // accepted.
            if ((currentDate.getTime() < (fin.getTime() + 86400000))
                    && (currentDate.getTime() ==  debut.getTime() || currentDate.getTime() > debut.getTime()))
            {
                total += op.getPrice();

            }
        }
        return total;
    }

    /**
     * Initialised when the activity object is built, so it is ready before onCreate and the
     * date-picker callbacks use it. Every dateDebut and dateFin string follows this day/month/year
     * pattern.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    private Date parseDate(String date) {

        // Only the text before the first space is read, so a trailing time part is ignored. That
        // part is split on hyphens as year, month and day; the month is reduced by 1 because
        // Calendar months start at 0.
        String[] all = date.split(" ");
        String[] strdate = all[0].split("-");
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(strdate[0]),Integer.parseInt(strdate[1])-1,Integer.parseInt(strdate[2]),0,0,0);
        // set(year, month, day, h, m, s) leaves the milliseconds from getInstance's current time,
        // so they are cleared here; otherwise two parses of the same day could differ and break
        // the equality tests in calculerTotal.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private void show() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_phone_numbers, null);
        alertDialog.setView(convertView);
        TextView title = new TextView(this);
        title.setText("Détails des interventions");
        title.setTextColor(Color.parseColor("#de213c"));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        alertDialog.setCustomTitle(title);
        alertDialog.setNegativeButton("OK", null);

        ListView lv = (ListView) convertView.findViewById(R.id.lv);

        // Each intervention type is queried and summed separately with the same debut and fin as
        // the chart, so these values add up to the totals the slice draws from only if the types
        // listed here cover every intervention.
        double vValue  = calculerTotal(new OperationDao(this).getIntervByOp(selectedCar.getId_server(),"Vidange"), debut, fin);
        double lValue  = calculerTotal(new OperationDao(this).getIntervByOp(selectedCar.getId_server(),"Lavage"), debut, fin);
        double eValue  = calculerTotal(new OperationDao(this).getIntervByOp(selectedCar.getId_server(),"Entretien"), debut, fin);
        double gvalue  = calculerTotal(new OperationDao(this).getIntervByOp(selectedCar.getId_server(),"Gonflage"), debut, fin);
        double aValue  = calculerTotal(new OperationDao(this).getIntervByOp(selectedCar.getId_server(),"Autre"), debut, fin);

        // Counts the positive totals to size list exactly, so that the fill below, which uses the
        // same tests in the same order, never leaves an empty row.
        int count = 0;
        if(vValue >0)
            count ++;
                if(lValue > 0)
                    count++;
                        if(eValue > 0)
                            count++;
                                if(gvalue>0)
                                    count++;
                                        if(aValue > 0)
                                            count ++;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String devise = prefs.getString("devise", "DT");
        // With no positive type total, the dialog is not built and a toast is shown instead.
        if (count > 0) {
            list = new String[count];
            int i = 0;
            if(vValue >0) {
                list[i] = "Total des Vidanges = " + vValue + " " + devise;
                i++;
            }
            if(lValue > 0) {
                list[i] = "Total des Lavages = " + lValue + " " + devise;
                i++;
            }
            if(eValue > 0) {
                list[i] = "Total des Entretiens = " + eValue + " " + devise;
                i++;
            }
            if(gvalue>0) {
                list[i] = "Total des Gonflages = " + gvalue+ " " + devise;
                i++;
            }
            // The last entry does not advance i because nothing is written after it.
            if(aValue > 0) {
                list[i] = "Total des Autres interventions = " + aValue + " " + devise;
            }

        ListAdapter adapter2 = new ArrayAdapter<String>(this, R.layout.item_phone_number,
                R.id.Itemname1, list) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                TextView view = null;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.item_phone_number, null);

                    // Initialize the views in the layout
                    view = (TextView) v.findViewById(R.id.Itemname1);
                }
                v = super.getView(position, v, parent);
                return v;
            }
        };
        lv.setAdapter(adapter2);


        AlertDialog alert = alertDialog.create();
        // Copies the dialog window's current attributes and only changes width and height to
        // WRAP_CONTENT, so the dialog fits its list instead of the default width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alert.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alert.getWindow().setAttributes(lp);
        alert.show();
    }else{
            Toast.makeText(this,"Pas de détails à afficher",Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added still allows the menu, which stays empty; the action
        // bar shows only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate; it closes this screen and returns
        // to the previous one.
        if(item.getItemId() == android.R.id.home) {
            StatActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
