/*
 * Drives the reminder screens under Robolectric against the app's WebService. Each test signs up a
 * fresh user. seed then posts a vehicle with a vignette reminder and a personal reminder to the
 * server, and openReminders starts MainActivity, waits for its welcome sync to copy them locally
 * and shows drawer position 5. Document reminders sit in an expandable list grouped by vehicle,
 * and personal ones in a second list behind btn_arb. Tests add, edit and delete through the menu
 * dialog, the standalone activities and the row buttons, then check local rows, server rows,
 * toasts, alarms and notifications, with pickDate and pickTime driving the material pickers.
 */
package com.norlano.totalcarcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.norlano.totalcarcare.fragments.RappelFragment;
import com.norlano.totalcarcare.entities.Rappel;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.utils.Utils;
import com.norlano.totalcarcare.views.AnimatedExpandableListView;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** The reminders screen (drawer item 5), its add/edit/delete jobs and the standalone reminder screens. */
@RunWith(RobolectricTestRunner.class)
public class RappelJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The remainder keeps at most eight digits; the same suffix goes into the login and the
     * vehicle registration, so each test gets values of its own.
     */
    private final String unique = Long.toString(System.nanoTime() % 100000000L);
    private int userId;
    private String vehicleId;

    @Before
    public void setUp() {
        TestSupport.resetStatics();
        TestSupport.signUpAndLogIn(app, "rap" + unique, "Rania Ayari");
        // The id of the logged-in user, sent as user_id by seed and expected back on the server's
        // reminder rows.
        userId = Utils.getUser(app).getId();
    }

    /** On the server: a vehicle with its vignette reminder, and one personal reminder (the sync brings them). */
    private void seed() {
        // The trimmed addVehicule reply is the vehicle id that the document reminder is posted for
        // and that the local RappelDocument rows are later looked up by.
        vehicleId = TestSupport.post("addVehicule", "user_id", "" + userId, "model_id", "0", "name", "Clio",
                "vehicle_register", "77-TU-" + unique, "vehicle_milage", "1000", "vehicle_fuel", "Essence",
                "vehicle_power", "5", "vehicle_engine", "none", "vehicle_type", "Voiture").trim();
        // Its yyyy-MM-dd HH:mm value is expected back as dd/MM/yyyy in the documents list, and its
        // 12:00 hour survives an edit that picks only a date.
        TestSupport.post("addNewcarReminder", "vehicule_id", vehicleId, "date_vignette", "2031-03-15 12:00");
        // This reaches the phone only through the sync in openReminders; its 09:30 is what the
        // personal row is expected to show.
        TestSupport.post("addReminder", "reminder_subject", "Pneus", "reminder_note", "Changer les pneus",
                "user_id", "" + userId, "reminder_date", "2031-04-01 09:30");
    }

    /** MainActivity after its welcome sync, on drawer item 5. */
    private ActivityController<MainActivity> openReminders() {
        // setup runs the activity through create, start and resume; an enabled Validerpopup is
        // taken as the end of the welcome sync, after which seeded server rows are stored locally.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TestSupport.idleUntil(() -> main.Validerpopup.isEnabled());
        // Position 5 is the reminders screen; idle lets its fragment commit before any lookup.
        main.selectPosition(5);
        idle();
        return controller;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work is done before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(ListView list, int position) {
        // getView with a null convertView builds a fresh row view from the adapter's current data.
        idle();
        return list.getAdapter().getView(position, null, list);
    }

    private static Dialog shownPicker(FragmentActivity activity, View field) {
        field.performClick();
        idle();
        // The picker just opened is the last fragment added, and its dialog is a material Dialog.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return (Dialog) ((DialogFragment) fragments.get(fragments.size() - 1)).getDialog();
    }

    static void pickDate(FragmentActivity activity, View field, int day, int month, int year) {
        field.performClick();
        // The month is zero-based, as in Calendar: 20, 5, 2031 is stored as 2031-06-20.
        TestSupport.pickDate(activity.getSupportFragmentManager(), day, month, year);
    }

    static void pickTime(FragmentActivity activity, View field, int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) shownPicker(activity, field);
        // The hour and minute are set on the dialog and confirmed with its positive button; idle
        // then lets the field's listener run.
        picker.hour(hour).minute(minute);
        picker.findViewById(Dialog.ACTION_POSITIVE).performClick();
        idle();
    }

    /** The local time, to the second (the alarms keep the milliseconds of the moment they were set). */
    private static long at(int year, int month, int day, int hour, int minute) {
        // Uses the default time zone and zero-based months, so at(2031, 5, 20, 10, 15) is 20 June
        // at 10:15 local time. The current milliseconds left by getInstance are dropped by
        // dividing by 1000, the same division applied to the alarm trigger times.
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, minute, 0);
        return cal.getTimeInMillis() / 1000;
    }

    @Test
    public void remindersScreenShowsDocumentsByVehicleAndKeepsThePersonalTab() {
        seed();
        ActivityController<MainActivity> controller = openReminders();
        MainActivity main = controller.get();

        // listView holds the document reminders grouped by vehicle, and list_view holds the
        // personal ones.
        AnimatedExpandableListView documents = main.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, documents.getVisibility());
        // One seeded vehicle gives one group, titled with its registration.
        assertEquals(1, documents.getExpandableListAdapter().getGroupCount());
        View group = documents.getExpandableListAdapter().getGroupView(0, true, null, documents);
        assertTrue(((TextView) group.findViewById(R.id.textTitle)).getText().toString().contains("77-TU-" + unique));
        View child = documents.getExpandableListAdapter().getChildView(0, 0, true, null, documents);
        assertEquals("Vignette", ((TextView) child.findViewById(R.id.tv_reminder_name)).getText().toString());
        assertEquals("15/03/2031", ((TextView) child.findViewById(R.id.tv_reminder_date)).getText().toString());

        // btn_arb switches to the personal tab: that list turns VISIBLE and the documents
        // INVISIBLE.
        main.findViewById(R.id.btn_arb).performClick();
        ListView personal = main.findViewById(R.id.list_view);
        assertEquals(View.VISIBLE, personal.getVisibility());
        assertEquals(View.INVISIBLE, documents.getVisibility());
        assertEquals("Pneus", ((TextView) row(personal, 0).findViewById(R.id.tv_reminder_name)).getText().toString());
        assertEquals("09:30", ((TextView) row(personal, 0).findViewById(R.id.tv_reminder_heure)).getText().toString());

        // back from another screen: the personal tab stays and its list is read again
        new Rappel("Vidange", "Garage", "2031-05-02 08:00", userId, 0, 1, 0).save();
        // A pause followed by a resume acts as a return from another screen. The tab stays
        // personal, and the count of two shows the list was read again, with the new reminder at
        // position 0 ahead of "Pneus".
        controller.pause().resume();
        idle();
        assertEquals(View.VISIBLE, personal.getVisibility());
        assertEquals(2, personal.getAdapter().getCount());
        assertEquals("Vidange", ((TextView) row(personal, 0).findViewById(R.id.tv_reminder_name)).getText().toString());
    }

    @Test
    public void addPersonalReminderFromTheMenuChecksItsFieldsStoresSendsAndSetsTheAlarm() {
        MainActivity main = openReminders().get();
        // The menu item opens an AlertDialog form; each save click below reports the first missing
        // field, in the order title, comment, date, hour.
        shadowOf(main).clickMenuItem(R.id.action_add_rappel);
        idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        EditText title = form.findViewById(R.id.et_title_rappel);
        EditText comment = form.findViewById(R.id.et_comment_rappel);
        View save = form.findViewById(R.id.btn_save);

        save.performClick();
        assertEquals("Veuillez saisir le titre !", title.getError().toString());
        title.setText("Assurance moto");
        save.performClick();
        assertEquals("Veuillez saisir le commentaire !", comment.getError().toString());
        comment.setText("Appeler l'agence");
        save.performClick();
        assertEquals("veuillez sélectionner la date !", ShadowToast.getTextOfLatestToast());
        // An hour picked before any date is refused with a toast and is not kept: once a date is
        // set, save still asks for the hour.
        pickTime(main, form.findViewById(R.id.txt_hour_reminder), 10, 15);
        assertEquals("il faut choisir une date", ShadowToast.getTextOfLatestToast());
        // A past date gives "date invalide", while today's date is accepted and shown as
        // dd/MM/yyyy; %<t reuses the previous argument for month and year.
        pickDate(main, form.findViewById(R.id.txt_date_reminder), 1, 0, 2020);
        assertEquals("date invalide", ShadowToast.getTextOfLatestToast());
        Calendar today = Calendar.getInstance();
        pickDate(main, form.findViewById(R.id.txt_date_reminder), today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR));
        assertEquals(String.format("%td/%<tm/%<tY", today), ((TextView) form.findViewById(R.id.txt_date_final)).getText().toString());
        // Month 5 is June, so the stored date becomes 2031-06-20, with the hour 10:15 picked next.
        pickDate(main, form.findViewById(R.id.txt_date_reminder), 20, 5, 2031);
        save.performClick();
        assertEquals("veuillez sélectionner l'heure !", ShadowToast.getTextOfLatestToast());
        pickTime(main, form.findViewById(R.id.txt_hour_reminder), 10, 15);
        assertEquals("10:15", ((TextView) form.findViewById(R.id.txt_hour_final)).getText().toString());
        save.performClick();

        // The row is stored as soon as save is clicked. synchronised turns 1 once the server
        // answers, and id_server then links it to the server's reminders row.
        Rappel stored = new Select().from(Rappel.class).where("subject = ?", "Assurance moto").executeSingle();
        assertEquals("2031-06-20 10:15", stored.getDate());
        assertEquals("Appeler l'agence", stored.getNote());
        TestSupport.idleUntil(() -> ((Rappel) Rappel.load(Rappel.class, stored.getId())).getSynchronised() == 1);
        Map<String, Object> sent = TestSupport.serverRow("reminders", ((Rappel) Rappel.load(Rappel.class, stored.getId())).getId_server());
        assertEquals("Assurance moto", sent.get("reminder_subject"));
        assertEquals("2031-06-20 10:15", sent.get("reminder_date"));
        assertEquals(userId, sent.get("user_id"));
        assertEquals("Rappel ajouté avec succes", ShadowToast.getTextOfLatestToast());

        // Exactly one alarm is registered, at the reminder's time to the second, and its
        // PendingIntent carries the subject as the "title" extra.
        List<ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(at(2031, 5, 20, 10, 15), alarms.get(0).triggerAtTime / 1000);
        assertEquals("Assurance moto", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("title"));
        // the list shown again holds the new reminder
        main.findViewById(R.id.btn_arb).performClick();
        assertEquals(1, ((ListView) main.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void editPersonalReminderFromItsSwipedRow() {
        seed();
        MainActivity main = openReminders().get();
        main.findViewById(R.id.btn_arb).performClick();
        // The row's edit_row button starts RappelEditActivity with the local id as the "id" extra,
        // which is read back further down to load the row.
        row(main.findViewById(R.id.list_view), 0).findViewById(R.id.edit_row).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RappelEditActivity.class.getName(), started.getComponent().getClassName());

        // Built from the started intent, the screen loads the same reminder and prefills its
        // title.
        RappelEditActivity edit = Robolectric.buildActivity(RappelEditActivity.class, started).setup().get();
        assertEquals("Pneus", ((EditText) edit.findViewById(R.id.et_title_rappel)).getText().toString());
        ((EditText) edit.findViewById(R.id.et_title_rappel)).setText("Pneus hiver");
        Calendar today = Calendar.getInstance();
        pickDate(edit, edit.findViewById(R.id.txt_date_reminder), today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR));
        assertEquals(String.format("%td/%<tm/%<tY", today), ((TextView) edit.findViewById(R.id.txt_date_final)).getText().toString());
        // Today is accepted first, then 3, 10, 2031 replaces it: month 10 is November, so with
        // 07:45 the stored value is 2031-11-03 07:45.
        pickDate(edit, edit.findViewById(R.id.txt_date_reminder), 3, 10, 2031);
        pickTime(edit, edit.findViewById(R.id.txt_hour_reminder), 7, 45);
        edit.findViewById(R.id.btn_save).performClick();
        // The screen finishing is the signal to check; the row is expected to be synchronised with
        // the server by then.
        TestSupport.idleUntil(edit::isFinishing);

        Rappel stored = Rappel.load(Rappel.class, started.getLongExtra("id", 0));
        assertEquals("Pneus hiver", stored.getSubject());
        assertEquals("2031-11-03 07:45", stored.getDate());
        assertEquals(1, stored.getSynchronised());
        Map<String, Object> sent = TestSupport.serverRow("reminders", stored.getId_server());
        assertEquals("Pneus hiver", sent.get("reminder_subject"));
        assertEquals("2031-11-03 07:45", sent.get("reminder_date"));
        assertEquals("Rappel modifié avec succes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletePersonalReminderAfterConfirmation() {
        seed();
        MainActivity main = openReminders().get();
        main.findViewById(R.id.btn_arb).performClick();
        ListView personal = main.findViewById(R.id.list_view);
        // Fetched before the delete, so its local and server ids stay at hand.
        Rappel shown = new Select().from(Rappel.class).where("subject = ?", "Pneus").executeSingle();
        row(personal, 0).findViewById(R.id.delete_row).performClick();
        // The delete asks for confirmation with this message before acting.
        TestSupport.confirm("Voulez-vous vraiment supprimer ce rappel ?");

        // The list empties at once, yet the local row is only marked deleted = 1; the sync then
        // carries that flag to the server row.
        assertEquals(0, personal.getAdapter().getCount());
        assertEquals(1, ((Rappel) Rappel.load(Rappel.class, shown.getId())).getDeleted());
        TestSupport.idleUntil(() -> ((Rappel) Rappel.load(Rappel.class, shown.getId())).getSynchronised() == 1);
        assertEquals(1, TestSupport.serverRow("reminders", shown.getId_server()).get("deleted"));
    }

    @Test
    public void deleteDocumentReminderAfterConfirmation() {
        seed();
        MainActivity main = openReminders().get();
        AnimatedExpandableListView documents = main.findViewById(R.id.listView);
        // vehicule_id is compared with the string id returned by addVehicule.
        RappelDocument shown = new Select().from(RappelDocument.class).where("vehicule_id = ?", vehicleId).executeSingle();
        documents.getExpandableListAdapter().getChildView(0, 0, true, null, documents)
                .findViewById(R.id.delete_row).performClick();
        TestSupport.confirm("Voulez-vous vraiment supprimer ce rappel ?");

        // The vehicle's group is left with no children, while the row itself is kept with deleted
        // = 1.
        assertEquals(0, documents.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(1, ((RappelDocument) RappelDocument.load(RappelDocument.class, shown.getId())).getDeleted());
        TestSupport.idleUntil(() -> ((RappelDocument) RappelDocument.load(RappelDocument.class, shown.getId())).getSynchronised() == 1);
        assertEquals(1, TestSupport.serverRow("car_reminders", shown.getId_server()).get("deleted"));
        assertEquals("Rappel supprimé", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void standaloneAddScreenSavesSendsAndSetsTheAlarm() {
        // Counts network dispatcher threads before the screen starts any request, for the wait at
        // the end.
        long dispatchers = TestSupport.networkDispatchers();
        RappelAddActivity add = Robolectric.buildActivity(RappelAddActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.et_title_rappel)).setText("Lavage");
        ((EditText) add.findViewById(R.id.et_comment_rappel)).setText("Station du lac");
        // today is taken, as a later day is
        Calendar today = Calendar.getInstance();
        pickDate(add, add.findViewById(R.id.txt_date_reminder), today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH), today.get(Calendar.YEAR));
        // %1$t with an explicit index prints the same dd/MM/yyyy as %<t.
        assertEquals(String.format("%1$td/%1$tm/%1$tY", today), ((TextView) add.findViewById(R.id.txt_date_final)).getText().toString());
        // Month 8 is September, matching at(2031, 8, 9, 18, 5) for the alarm.
        pickDate(add, add.findViewById(R.id.txt_date_reminder), 9, 8, 2031);
        pickTime(add, add.findViewById(R.id.txt_hour_reminder), 18, 5);
        add.findViewById(R.id.btn_save).performClick();

        Rappel stored = new Select().from(Rappel.class).where("subject = ?", "Lavage").executeSingle();
        assertEquals("2031-09-09 18:05", stored.getDate());
        TestSupport.idleUntil(() -> ((Rappel) Rappel.load(Rappel.class, stored.getId())).getSynchronised() == 1);
        int serverId = ((Rappel) Rappel.load(Rappel.class, stored.getId())).getId_server();
        assertEquals("Station du lac", TestSupport.serverRow("reminders", serverId).get("reminder_note"));
        assertEquals(at(2031, 8, 9, 18, 5),
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime / 1000);
        // the request's queue stops once it is done: no network threads stay behind
        TestSupport.idleUntil(() -> TestSupport.networkDispatchers() <= dispatchers);
    }

    @Test
    public void standaloneDocumentEditScreenSavesAndSends() {
        seed();
        // Called only for its sync, which stores the seeded document reminder locally; the
        // controller is not used.
        openReminders();
        RappelDocument doc = new Select().from(RappelDocument.class).where("vehicule_id = ?", vehicleId).executeSingle();
        // The screen is opened directly, with the local id as the "id" extra.
        Intent intent = new Intent(app, RappelDocumentEditActivity.class).putExtra("id", doc.getId());
        RappelDocumentEditActivity edit = Robolectric.buildActivity(RappelDocumentEditActivity.class, intent).setup().get();
        assertEquals("Vignette", ((EditText) edit.findViewById(R.id.et_title_rappel)).getText().toString());
        // 31, 2, 2032 is 31 March; only the date changes, so the seeded 12:00 stays in the stored
        // value.
        pickDate(edit, edit.findViewById(R.id.txt_date_reminder), 31, 2, 2032);
        edit.findViewById(R.id.btn_save).performClick();
        TestSupport.idleUntil(edit::isFinishing);

        RappelDocument stored = RappelDocument.load(RappelDocument.class, doc.getId());
        assertEquals("2032-03-31 12:00", stored.getDate());
        assertEquals(1, stored.getSynchronised());
        assertEquals("2032-03-31 12:00", TestSupport.serverRow("car_reminders", doc.getId_server()).get("reminder_date"));
        assertEquals("Rappel Document modifié avec succes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledFormLeavesNoDateOrHourToTheNextOne() {
        MainActivity main = openReminders().get();
        shadowOf(main).clickMenuItem(R.id.action_add_rappel);
        idle();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        // A date and an hour are picked and the form is cancelled; the next form must start
        // without them.
        pickDate(main, cancelled.findViewById(R.id.txt_date_reminder), 5, 0, 2032);
        pickTime(main, cancelled.findViewById(R.id.txt_hour_reminder), 9, 0);
        cancelled.findViewById(R.id.btn_cancel).performClick();

        shadowOf(main).clickMenuItem(R.id.action_add_rappel);
        idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.et_title_rappel)).setText("Lavage");
        ((EditText) form.findViewById(R.id.et_comment_rappel)).setText("Note");
        // With title and comment set, save still asks for the date and stores nothing, so the
        // cancelled picks did not carry over.
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("veuillez sélectionner la date !", ShadowToast.getTextOfLatestToast());
        assertEquals(null, new Select().from(Rappel.class).where("subject = ?", "Lavage").executeSingle());
    }

    /**
     * Fills and saves a menu form in one go; the month is zero-based, as in pickDate.
     */
    private static void addFromMenu(MainActivity main, String title, int day, int month, int year, int hour, int minute) {
        shadowOf(main).clickMenuItem(R.id.action_add_rappel);
        idle();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.et_title_rappel)).setText(title);
        ((EditText) form.findViewById(R.id.et_comment_rappel)).setText("Note");
        pickDate(main, form.findViewById(R.id.txt_date_reminder), day, month, year);
        pickTime(main, form.findViewById(R.id.txt_hour_reminder), hour, minute);
        form.findViewById(R.id.btn_save).performClick();
        idle();
    }

    @Test
    public void twoRemindersSetOneAfterTheOtherBothRingAndOpenTheReminders() {
        MainActivity main = openReminders().get();
        // Two forms, one after the other: day 5 at 09:00 and day 6 at 17:30, month 0 being
        // January.
        addFromMenu(main, "Vignette moto", 5, 0, 2032, 9, 0);
        addFromMenu(main, "Controle freins", 6, 0, 2032, 17, 30);
        // a sync afterwards sets the stations' proximity alerts again: the alarms keep their reminders
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> again.Validerpopup.isEnabled());

        ShadowAlarmManager alarmManager = shadowOf(app.getSystemService(AlarmManager.class));
        List<ScheduledAlarm> alarms = alarmManager.getScheduledAlarms();
        // Two alarms are left after that sync, one per reminder.
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            // fireAlarm sends each alarm's PendingIntent, and idle lets the receivers post their
            // notifications.
            alarmManager.fireAlarm(alarm);
        }
        idle();

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(2, posted.size());
        List<String> titles = new ArrayList<>();
        for (Notification notification : posted) {
            titles.add(shadowOf(notification).getContentTitle().toString());
            // Every notification plays the raw resource "notification" of this package.
            assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notification), notification.sound);
        }
        assertTrue(titles.contains("Vignette moto") && titles.contains("Controle freins"));
        assertEquals(0x7f070000, R.raw.notification);

        // tapping the notification: LoginActivity (isRappel) goes to MainActivity on the reminders
        Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The intent that LoginActivity starts is fed to a new MainActivity, which must finish its
        // sync before the title and fragment are checked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tapped).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestSupport.idleUntil(() -> reopened.Validerpopup.isEnabled());
        assertEquals("Rappels", reopened.getSupportActionBar().getTitle().toString());
        assertTrue(reopened.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RappelFragment);
    }
}
