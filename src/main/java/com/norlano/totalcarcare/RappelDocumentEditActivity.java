/*
 * Edits a stored reminder document on the same layout as the add screen. onCreate loads the record
 * whose id arrives in the "id" intent extra. It then splits the record's "yyyy-MM-dd HH:mm" date
 * at the space into dateRappel and heureRappel and fills the form. The date and time pickers apply
 * the same past-day and past-hour rules as when adding. Saving validates the four fields, writes
 * them into the loaded rapDocToEdit and passes that same object to RappelDocumentDao.editRappel.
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

import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.entities.Rappel;
import com.norlano.totalcarcare.entities.RappelDocument;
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

public class RappelDocumentEditActivity extends AppCompatActivity {
    private TextView dateReminder;
    private TextView hourReminder;
    private android.widget.TextView txtDateReminder;
    private android.widget.TextView txtHourReminder;
    private Button btnCancel;
    private Button btnSave;
    private EditText editTitle;
    private EditText editComment;
    /**
     * Starts empty but is overwritten in onCreate with the stored day, so it is non-empty from
     * then on.
     */
    String dateRappel = "";
    String heureRappel = "";
    /**
     * The record loaded in onCreate; saving changes its fields in place before handing it to the
     * DAO.
     */
    RappelDocument rapDocToEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rappel_add);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#33ffffff")));
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#de213c'>Mofidier Rappel</font>"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dateReminder = (TextView) findViewById(R.id.txt_date_reminder);
        txtDateReminder = (android.widget.TextView) findViewById(R.id.txt_date_final);
        hourReminder = (TextView) findViewById(R.id.txt_hour_reminder);
        txtHourReminder = (android.widget.TextView) findViewById(R.id.txt_hour_final);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnSave = (Button) findViewById(R.id.btn_save);
        editTitle = (EditText) findViewById(R.id.et_title_rappel);
        editComment = (EditText) findViewById(R.id.et_comment_rappel);
        // The starting intent must carry extras with a long under "id"; if the key is absent,
        // Bundle.getLong yields 0.
        long id_rappel_to_edit = getIntent().getExtras().getLong("id");
        rapDocToEdit = RappelDocument.load(RappelDocument.class, id_rappel_to_edit);
        // The stored date must contain a space between day and time, as the add screen writes it;
        // without one, all[1] does not exist and indexing throws.
        String all[] = rapDocToEdit.getDate().split(" ");
        // Prefilling both fields means a save that never opens a picker keeps the old day and
        // time.
        dateRappel = all[0];
        heureRappel = all[1];
        txtDateReminder.setText(DateConvertor.dateToShow(all[0]));
        txtHourReminder.setText(all[1]);
        editTitle.setText(rapDocToEdit.getSubject());
        editComment.setText(rapDocToEdit.getNote());
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //save
        btnSave.setText("Modifier");
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strSubject = editTitle.getText().toString();
                String strComment = editComment.getText().toString();
                // Rebuilds the combined value with one space, in the same shape that onCreate
                // split.
                String strDate = dateRappel + " " + heureRappel;
                RappelDocumentDao dao = new RappelDocumentDao(RappelDocumentEditActivity.this);
                if (isValidEntries(strSubject, strComment, dateRappel, heureRappel)) {
                    // The record is changed only after validation passes, so a rejected save
                    // leaves rapDocToEdit as it was loaded.
                    rapDocToEdit.setSubject(strSubject);
                    rapDocToEdit.setNote(strComment);
                    rapDocToEdit.setDate(strDate);
                    System.out.println(rapDocToEdit);
                    dao.editRappel(rapDocToEdit);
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
                        // The picked day, read from the dialog's calendar, and today are both cut
                        // to midnight. Today or a later day is accepted; an earlier day shows a
                        // toast and keeps the previous dateRappel.
                        Date pickedDay = getZeroTimeDate(dialog.getCalendar().getTime());
                        Date today = getZeroTimeDate(new Date());
                        if (pickedDay.compareTo(today) >= 0) {
                            dateRappel = new SimpleDateFormat("yyyy-MM-dd").format(dialog.getDate());
                            Log.e("", "dialog birth date: " + dateRappel);

                            txtDateReminder.setText(DateConvertor.dateToShow(dateRappel));

                        } else {
                            Toast.makeText(getApplicationContext(), "date invalide", Toast.LENGTH_SHORT).show();
                        }
                        // This runs whether the day was accepted or refused.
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
                        // Here dateRappel already holds the record's day, so the time can be
                        // changed without choosing a day first.
                        if (dateRappel != null && !dateRappel.isEmpty()) {
                            if (dateRappel.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
                                // Same-day times are compared as zero-padded strings: with the
                                // clock at 08:15, "08:10" is refused and "08:15" is accepted.
                                if (dialog.getFormattedTime(f).compareTo(f.format(new Date())) >= 0) {
                                    heureRappel = dialog.getFormattedTime(new SimpleDateFormat("HH:mm"));
                                    txtHourReminder.setText(heureRappel);
                                } else {
                                    Toast.makeText(getApplicationContext(), "heure invalide", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                // A day other than today takes any time.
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
     * Clears hours, minutes, seconds and milliseconds in the default time zone, so only the day
     * remains for comparison.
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
     * MIME type of a single calendar event, used for the insert intent.
     */
    private static final String CALENDAR_EVENT_URI = "vnd.android.cursor.item/event";

    /**
     * Builds a local time from "yyyy-MM-dd" and "HH:mm". The month is lowered by one for
     * Calendar's zero-based months, so 03 becomes 2, and the hour is lowered by one, so 09 becomes
     * 8.
     */
    private Date parseDate(String date, String time) {
        String[] strdate = date.split("-");
        String[] strtime = time.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(strdate[0]), Integer.parseInt(strdate[1]) - 1, Integer.parseInt(strdate[2]), Integer.parseInt(strtime[0]) - 1, Integer.parseInt(strtime[1]), 0);
        return cal.getTime();
    }

    /**
     * The begin time adds one hour (3,600,000 ms) back to parseDate's result, so a 09:00 time
     * begins at 09:00. The end adds 5,400,000 ms, which makes the event 30 minutes long.
     */
    public void add_to_calandar(Rappel rappel, String date, String time) {
        Date startDate = parseDate(date, time);
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(this.CALENDAR_EVENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, rappel.getSubject());
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime() + 1000 * 60 * 60);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startDate.getTime() + 3600 * 1000 + 30 * 60 * 1000);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, "Total");
        intent.putExtra(CalendarContract.Events.DESCRIPTION, rappel.getNote());
        startActivityForResult(intent, 1);
    }

    //validation des champs...
    public boolean isValidEntries(String strSubject, String strDesc, String strDate, String strTime) {
        // Returns true only when the title, comment, day and time are all non-empty. They are
        // checked in that order and only the first empty one is flagged.
        boolean valid = false;
        if (strSubject.isEmpty() || strSubject.equals("")) {
            editTitle.requestFocus();
            editTitle.setError("Veuillez saisir le titre !");
        } else if (strDesc.isEmpty() || strDesc.equals("")) {
            editComment.requestFocus();
            editComment.setError("Veuillez saisir le commentaire !");
        } else if (strDate.isEmpty() || strDate.equals("")) {
            // Day and time live in labels, not EditTexts, so they are reported with a message
            // instead of setError.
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
        // The up arrow finishes the screen, and super's result is still returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }


}
