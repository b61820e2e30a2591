/*
 * Shows a form for a new reminder: a title, a comment, and a day and time picked in dialogs. The
 * OK handler of each picker checks the choice against the current day and clock. An accepted
 * choice goes into dateRappel or heureRappel, and a readable copy goes into the matching label.
 * Saving runs isValidEntries first, then joins the two strings into one "yyyy-MM-dd HH:mm" value
 * and hands a Rappel built from it to RappelDao. The time picker needs a day chosen first, because
 * it reads dateRappel to decide whether past hours are refused.
 */
package com.norlano.totalcarcare;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.CalendarContract;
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
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RappelAddActivity extends AppCompatActivity {
    /**
     * dateReminder and hourReminder are the tappable views that open the pickers; txtDateReminder
     * and txtHourReminder only display the values that were accepted.
     */
    private TextView dateReminder;
    private TextView hourReminder;
    private android.widget.TextView txtDateReminder;
    private android.widget.TextView txtHourReminder;
    private Button btnCancel;
    private Button btnSave;
    private EditText editTitle;
    private EditText editComment;
    /**
     * Holds the day as "yyyy-MM-dd" and stays empty until a day is accepted; isValidEntries and
     * the time picker both test it for emptiness.
     */
    String dateRappel = "";
    /**
     * Holds the time as zero-padded "HH:mm" and stays empty until a time is accepted.
     */
    String heureRappel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rappel_add);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>Nouveau Rappel</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dateReminder = (TextView) findViewById(R.id.txt_date_reminder);
        txtDateReminder = (android.widget.TextView) findViewById(R.id.txt_date_final);
        hourReminder = (TextView) findViewById(R.id.txt_hour_reminder);
        txtHourReminder = (android.widget.TextView) findViewById(R.id.txt_hour_final);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnSave = (Button) findViewById(R.id.btn_save);
        editTitle = (EditText) findViewById(R.id.et_title_rappel);
        editComment = (EditText) findViewById(R.id.et_comment_rappel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //save
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strSubject = editTitle.getText().toString();
                String strComment = editComment.getText().toString();
                // Day and time are joined by a single space; the edit screen later splits the
                // stored value on that space, so the separator must stay.
                String strDate = dateRappel + " " + heureRappel;
                int operateur_id = Utils.getUser(getApplicationContext()).getId();
                RappelDao dao = new RappelDao(RappelAddActivity.this);
                // Nothing is saved while any field is empty; isValidEntries then points the user
                // at the first empty field.
                if (isValidEntries(strSubject, strComment, dateRappel, heureRappel)) {
                    Rappel rappel = new Rappel(strSubject, strComment, strDate, operateur_id, 0, 0, 0);
                    System.out.println(rappel);
                    dao.saveRappel(rappel);
                }
            }
        });
        //choix date
        dateReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        Date pickedDay = getZeroTimeDate(new Date(dialog.getDate()));
                        Date today = getZeroTimeDate(new Date());
                        // The picked day is compared with today, both at midnight, so today or a
                        // later day is taken. An earlier day is refused with a toast, and the
                        // previous dateRappel is kept.
                        if (pickedDay.compareTo(today) >= 0) {
                            // Only the day part of the dialog's value is formatted, so the time
                            // portion it carries does not matter here.
                            dateRappel = new SimpleDateFormat("yyyy-MM-dd").format(dialog.getDate());
                            Log.e("", "dialog birth date: " + dateRappel);

                            txtDateReminder.setText(DateConvertor.dateToShow(dateRappel));

                        } else {
                            Toast.makeText(getApplicationContext(), "date invalide", Toast.LENGTH_SHORT).show();
                        }
                        // This runs in both branches, so the library's default positive handling
                        // follows even when the day is refused.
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
        //Heure
        hourReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog.Builder builder = new TimePickerDialog.Builder(24, 0) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();
                        DateFormat f = new SimpleDateFormat("HH:mm");
                        // Without a day there is no way to tell whether the time lies in the past,
                        // so the time is refused with a toast.
                        if (dateRappel != null && !dateRappel.isEmpty()) {
                            // Past times are refused only when the chosen day string equals
                            // today's "yyyy-MM-dd"; any later day accepts every time.
                            if (dateRappel.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
                                // Zero-padded "HH:mm" strings sort in clock order, so a string
                                // comparison works. With the clock at 14:05, "09:30" compares
                                // lower and is refused, while "14:05" itself is accepted.
                                if (dialog.getFormattedTime(f).compareTo(f.format(new Date())) >= 0) {
                                    heureRappel = dialog.getFormattedTime(new SimpleDateFormat("HH:mm"));
                                    txtHourReminder.setText(heureRappel);
                                } else {
                                    Toast.makeText(getApplicationContext(), "heure invalide", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                heureRappel = dialog.getFormattedTime(new SimpleDateFormat("HH:mm"));
                                txtHourReminder.setText(heureRappel);
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "il faut choisir une date", Toast.LENGTH_SHORT).show();
                        }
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
     * Returns the same day at 00:00:00.000 in the default time zone, so a time such as
     * 17:42:10.500 becomes midnight of that day. Two dates passed through here therefore compare
     * by day alone.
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

    /**
     * MIME type of a single calendar event, used as the type of the insert intent below.
     */
    private static final String CALENDAR_EVENT_URI = "vnd.android.cursor.item/event";

    /**
     * Splits "yyyy-MM-dd" and "HH:mm" into a local time. The month is lowered by one because
     * Calendar months start at 0, so 07 becomes 6. The hour is also lowered by one, so 14 becomes
     * 13. The input must have three dash parts and two colon parts, or the indexing and parsing
     * throw.
     */
    private Date parseDate(String date, String time) {
        String[] strdate = date.split("-");
        String[] strtime = time.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(strdate[0]), Integer.parseInt(strdate[1]) - 1, Integer.parseInt(strdate[2]), Integer.parseInt(strtime[0]) - 1, Integer.parseInt(strtime[1]), 0);
return cal.getTime();
    }

    /**
     * Opens the calendar's insert screen with the reminder's subject and note filled in. The begin
     * time adds 3,600,000 ms to the parsed time, which cancels parseDate's one-hour shift, so a
     * 14:00 reminder begins at 14:00. The end adds 5,400,000 ms, which gives a 30-minute event.
     */
    public void add_to_calandar(Rappel rappel, String date, String time) {
        Date startDate = parseDate(date, time);
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(CALENDAR_EVENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, rappel.getSubject());
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime() + 1000 * 60 * 60);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startDate.getTime() + 3600 * 1000 + 30 * 60 * 1000);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, "Total");
        intent.putExtra(CalendarContract.Events.DESCRIPTION, rappel.getNote());
        startActivityForResult(intent, 1);
    }

    //validation des champs...
    public boolean isValidEntries(String strSubject, String strDesc, String strDate, String strTime) {
        // Checks the title, the comment, the day and the time, in that order, and stops at the
        // first empty one, so only that one is flagged. Returns true only when all four are
        // non-empty.
        boolean valid = false;
        if (strSubject.isEmpty() || strSubject.equals("")) {
            editTitle.requestFocus();
            editTitle.setError("Veuillez saisir le titre !");
        } else if (strDesc.isEmpty() || strDesc.equals("")) {
            editComment.requestFocus();
            editComment.setError("Veuillez saisir le commentaire !");
        } else if (strDate.isEmpty() || strDate.equals("")) {
            // Day and time are not EditTexts, so a missing value is reported through
            // Utils.showMessage instead of a field error.
            Utils.showMessage(this, "veuillez sélectionner la date !");
        } else if (strTime.isEmpty() || strTime.equals("")) {
            Utils.showMessage(this, "veuillez sélectionner l'heure !");
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen like the cancel button, and super is still called
        // afterwards.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }


}
