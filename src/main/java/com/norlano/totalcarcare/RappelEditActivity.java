/*
 * Edits an existing reminder: onCreate loads the record whose id came with the launching intent
 * and fills the form. The date and time pickers write the chosen values into the fields dateRappel
 * and heureRappel and into their display labels. Save joins those two fields, runs them through
 * isValidEntries, and hands the updated Rappel to RappelDao. getZeroTimeDate supports the date
 * picker's day check, and parseDate feeds add_to_calandar, which builds a calendar-insert intent
 * from a reminder.
 */
package com.norlano.totalcarcare;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norlano.totalcarcare.dao.RappelDao;
import com.norlano.totalcarcare.entities.Rappel;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RappelEditActivity extends AppCompatActivity {


    /**
     * Material text views that act as click targets opening the date and time pickers; the chosen
     * values are shown in the plain views below.
     */
    private TextView dateReminder,hourReminder;
    private android.widget.TextView txtDateReminder,txtHourReminder;
    private Button btnCancel,btnSave;
    private EditText editTitle,editComment;
    /**
     * MIME type given to the ACTION_INSERT intent so the system routes it to a calendar event
     * editor.
     */
    private static final String CALENDAR_EVENT_URI = "vnd.android.cursor.item/event";

    /**
     * Current selection in "yyyy-MM-dd" form, seeded from the stored record and replaced only when
     * the date picker accepts a day.
     */
    String dateRappel= "";
    /**
     * Current selection in "HH:mm" form; Save joins it to dateRappel with one space, the same
     * layout onCreate splits apart.
     */
    String heureRappel = "";
    Rappel rapToEdit;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rappel_add);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>Modifier Rappel</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dateReminder = (TextView)findViewById(R.id.txt_date_reminder);
        txtDateReminder = (android.widget.TextView)findViewById(R.id.txt_date_final);

        hourReminder = (TextView)findViewById(R.id.txt_hour_reminder);
        txtHourReminder = (android.widget.TextView)findViewById(R.id.txt_hour_final);

        btnCancel = (Button)findViewById(R.id.btn_cancel);
        btnSave = (Button) findViewById(R.id.btn_save);

        editTitle = (EditText)findViewById(R.id.et_title_rappel);
        editComment = (EditText) findViewById(R.id.et_comment_rappel);


        // The launching intent must carry extras holding a long "id"; getExtras() is read without
        // a check.
        long idRappel = getIntent().getExtras().getLong("id");
        rapToEdit = Rappel.load(Rappel.class,idRappel);
        // The stored date must hold a date and a time separated by a space, otherwise all[1] does
        // not exist and the split fails.
        String all[] = rapToEdit.getDate().split(" ");
        dateRappel = all[0];
        heureRappel = all[1];

        // Only the date is reformatted for display; the raw "yyyy-MM-dd" value stays in dateRappel
        // for saving.
        txtDateReminder.setText(DateConvertor.dateToShow(all[0]));
        txtHourReminder.setText(all[1]);
        editTitle.setText(rapToEdit.getSubject());
        editComment.setText(rapToEdit.getNote());

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnSave.setText("Modifier");
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strSubject = editTitle.getText().toString();
                String strComment = editComment.getText().toString();
                String strDate = dateRappel + " " + heureRappel;
                RappelDao dao = new RappelDao(RappelEditActivity.this);
                // Empty title, comment, date or time stops the save here, and isValidEntries has
                // already shown the matching message.
                if(isValidEntries(strSubject,strComment,dateRappel,heureRappel)){
                    rapToEdit.setSubject(strSubject);
                    rapToEdit.setNote(strComment);
                    rapToEdit.setDate(strDate);
                    // The record is reassigned to the currently logged-in user before being
                    // written.
                    rapToEdit.setUser_id(Utils.getUser(RappelEditActivity.this).getId());
                    System.out.println(rapToEdit);
                    dao.editRappel(rapToEdit);
                }
            }
        });

        dateReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder(){
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        Date dateAnnee = null;
                        Date dateSys = null;
                        DatePickerDialog dialog = (DatePickerDialog)fragment.getDialog();
                        // Both sides are cut to midnight so a day picked earlier today still
                        // compares equal to today instead of being rejected for its clock time.
                        dateAnnee = getZeroTimeDate(new Date(dialog.getDate()));
                        dateSys = getZeroTimeDate(new Date());
                        // only today or a later day is accepted
                        if(dateAnnee.compareTo(dateSys)>=0){
                            // On a rejected day dateRappel keeps its previous value, so the label
                            // and the saved date stay consistent.
                            dateRappel = new SimpleDateFormat("yyyy-MM-dd").format(dialog.getDate());

                            Log.e("", "dialog birth date: " + dateRappel);
                            txtDateReminder.setText(DateConvertor.dateToShow(dateRappel));
                        }
                        else{
                            Toast.makeText(getApplicationContext(),"date invalide",Toast.LENGTH_SHORT).show();
                        }

                        // Calling super after handling lets the library dismiss the dialog whether
                        // the day was accepted or not.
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
                fragment.show(getSupportFragmentManager(), null);

            }
        });
        hourReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.Builder builder = new com.rey.material.app.TimePickerDialog.Builder(24,0) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {

                        TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();
                        DateFormat f = new SimpleDateFormat("HH:mm");
                        if(dateRappel != null){
                            // for today, the chosen hour must not be in the past
                            if(dateRappel.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))){
                                String heure = dialog.getFormattedTime(f);
                                // Zero-padded 24-hour strings sort like times, so a plain string
                                // compare works: with the clock at "14:05", "09:30" is rejected
                                // and "14:05" or "18:00" is accepted.
                                if(heure.compareTo(f.format(new Date()))>=0){

                                    heureRappel = dialog.getFormattedTime(new SimpleDateFormat("HH:mm"));
                                    txtHourReminder.setText(heureRappel);

                                }
                                else{
                                    Toast.makeText(getApplicationContext(),"heure invalide",Toast.LENGTH_SHORT).show();
                                }
                            }
                            else{
                                // Any other day passes the date picker's check only if it lies
                                // after today, so every hour of that day is allowed.
                                heureRappel = dialog.getFormattedTime(new SimpleDateFormat("HH:mm"));
                                txtHourReminder.setText(heureRappel);

                            }
                        }
                        else{
                            Toast.makeText(getApplicationContext(),"il faut choisir une date",Toast.LENGTH_SHORT).show();
                        }

                        // On a rejected hour heureRappel keeps its earlier value, so Save still
                        // uses the last accepted time.
                        super.onPositiveActionClicked(fragment);
                    }
                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }
                };
                builder.style(R.style.AppCompatAlertTimeStyle);
                builder.positiveAction("OK")
                        .negativeAction("ANNULER");
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getSupportFragmentManager(), null);
            }
        });


    }
    /**
     * Returns the same day at 00:00:00.000 in the device's default time zone, so comparisons on
     * the result ignore the clock time.
     */
    public static Date getZeroTimeDate(Date fecha) {
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(fecha);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    // the hour is set one hour back; add_to_calandar adds it again
    private Date parseDate(String date,String time) {
        // Expects "yyyy-MM-dd" and "HH:mm"; the month is lowered by one because Calendar months
        // count from zero.
        String strdate[] = date.split("-");
        String strtime[] = time.split(":");
        Calendar cal = Calendar.getInstance();
        // Seconds are set to zero; a time string without a colon-separated minute part makes the
        // parsing throw.
        cal.set(Integer.parseInt(strdate[0]),Integer.parseInt(strdate[1])-1,Integer.parseInt(strdate[2]),Integer.parseInt(strtime[0])-1,Integer.parseInt(strtime[1]),0);
        return cal.getTime();
    }
    public void add_to_calandar(Rappel rappel,String date,String time){
        Date startDate = parseDate(date,time);
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(CALENDAR_EVENT_URI);
        intent.putExtra("title", rappel.getSubject());
        // With time "14:30" parseDate yields 13:30, so the event begins at 14:30 (plus 3,600,000
        // ms) and ends at 15:00 (plus 5,400,000 ms), a thirty-minute slot.
        intent.putExtra("beginTime", startDate.getTime()+3600000L);
        intent.putExtra("endTime", startDate.getTime()+5400000L);
        intent.putExtra("eventLocation", "Total");
        intent.putExtra("description", rappel.getNote());
        startActivityForResult(intent, 1);
    }

    /**
     * Checks title, comment, date and time in that order and reports only the first empty one:
     * text fields get focus and an inline error, while missing date or time shows a message
     * through Utils. Returns true only when all four are non-empty.
     */
    public boolean isValidEntries(String strSubject,
                                  String strDesc, String strDate, String strTime){
        //Checks if entries are valid or not.

        boolean result = false;

        if(!strSubject.isEmpty() && !strSubject.equals("")){
            if(!strDesc.isEmpty() && !strDesc.equals("")){
                if(!strDate.isEmpty() && !strDate.equals("")){
                    if(!strTime.isEmpty() && !strTime.equals(""))
                        result = true;
                    else
                        Utils.showMessage(this, "veuillez sélectionner l'heure !");
                }
                else
                    Utils.showMessage(this, "veuillez sélectionner la date !");
            }
            else{
                editComment.requestFocus();
                editComment.setError("Veuillez saisir le commentaire !");
            }
        }
        else{
            editTitle.requestFocus();
            editTitle.setError("Veuillez saisir le titre !");
        }
        return result;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen like
        // the cancel button.
        if(item.getItemId()==android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
