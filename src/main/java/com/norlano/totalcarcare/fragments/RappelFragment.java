/*
 * Shows the user's reminders in two tabs: document reminders grouped by vehicle in an animated
 * expandable list, and a flat list of Rappel rows loaded through RappelDao. onCreateView loads
 * both data sets once and wires the two tab buttons. Each button swaps visibility between the two
 * lists and an empty-state image, and records the active tab as the int "Tag" in shared
 * preferences. onResume reloads the flat list only while that tab is active. The options menu
 * opens a form whose date and time pickers fill dateRappel and heureRappel; isValidEntries checks
 * the form before RappelDao saves it. Grouped rows swipe open to a delete button that removes the
 * document reminder and reloads that vehicle's group.
 */
package com.norlano.totalcarcare.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.norlano.totalcarcare.MainActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.SwipeLayout;
import com.norlano.totalcarcare.adapters.RappelAdapter;
import com.norlano.totalcarcare.dao.RappelDao;
import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.dao.VehiculeDao;
import com.norlano.totalcarcare.entities.Rappel;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.norlano.totalcarcare.views.AnimatedExpandableListView;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RappelFragment extends Fragment {

    /**
     * MIME type given to Intent.setType in add_to_calandar, so the ACTION_INSERT intent is routed
     * to an activity that edits calendar events.
     */
    private static final String CALENDAR_EVENT_URI = "vnd.android.cursor.item/event";
    /**
     * Preferences file "tag" holding the int "Tag": 0 while the btnDoc tab (grouped list) is
     * active and 1 while the btnArb tab (flat list) is active. onResume reads it to decide whether
     * to reload.
     */
    SharedPreferences sharedpreferences;

    /**
     * One editor is shared by onCreateView and both tab listeners. Each write is followed by
     * commit, which is synchronous, so a later onResume reads the new value.
     */
    SharedPreferences.Editor editor;
    /**
     * Flat list shown in the btnArb tab. It shares the screen area with listView and noData, and
     * every branch below leaves only one of the three visible.
     */
    ListView listRappel;
    ImageView noData;
    RappelAdapter arbAdapter;
    /**
     * Loaded in onCreateView and again in onResume while Tag is 1. The btnArb listener reads its
     * size to choose between the list and noData.
     */
    List<Rappel> rappel_list;
    List<Vehicule> vehicules;
    private ExampleAdapter adapter;
    private TextView dateReminder;
    private android.widget.TextView txtDateReminder;
    private TextView hourReminder;
    private android.widget.TextView txtHourReminder;
    private Button btnSave;
    private Button btnCancel;
    private EditText editTitle;
    private EditText editComment;
    Button btnArb;
    Button btnDoc;
    /**
     * Set only by the date picker, as "yyyy-MM-dd", and only for today or a later day. show()
     * clears it. The time picker reads it to decide whether the hour must not be earlier than now.
     */
    String dateRappel = "";
    /**
     * Set only by the time picker, as "HH:mm", and cleared by show().
     */
    String heureRappel = "";
    /**
     * Vehicles that have at least one RappelDocument, in VehiculeDao order. Index i here is group
     * i in listView, and onStart relies on that when it collapses groups.
     */
    List<Vehicule> vehiculesHasReminders = new ArrayList<Vehicule>();
    /**
     * Grouped list for the btnDoc tab, with one group per entry of vehiculesHasReminders.
     */
    private AnimatedExpandableListView listView;


    /**
     * Enabling the options menu here makes the framework call onCreateOptionsMenu, which adds the
     * item that onOptionsItemSelected handles.
     */
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_rappel, container, false);
        listRappel = (ListView) rootView.findViewById(R.id.list_view);
        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.listView);
        btnArb = (Button) rootView.findViewById(R.id.btn_arb);
        btnDoc = (Button) rootView.findViewById(R.id.btn_doc);
        noData = (ImageView) rootView.findViewById(R.id.no_data);
        // Tag is reset to 0 each time the view is built. This matches the initial state below,
        // where the grouped list is the one made visible.
        sharedpreferences = getActivity().getSharedPreferences("tag", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        editor.putInt("Tag", 0);
        editor.commit();
        // btnDoc tab: highlights itself, dims btnArb, sets Tag to 0 and shows the grouped list, or
        // noData when no vehicle has reminders. It uses the data loaded in onCreateView and does
        // not reload it.
        btnDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.putInt("Tag", 0);
                editor.commit();
                btnDoc.setBackgroundColor(Color.parseColor("#de213c"));
                btnArb.setBackgroundColor(Color.parseColor("#ffffff"));
                btnDoc.setTextColor(Color.parseColor("#ffffff"));
                btnArb.setTextColor(Color.parseColor("#000000"));
                listRappel.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                // Both branches set all three views, so the two visibility lines above only hold
                // until this check.
                if (vehiculesHasReminders.size() == 0) {
                    noData.setVisibility(View.VISIBLE);
                    listRappel.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    noData.setVisibility(View.INVISIBLE);
                    listRappel.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        });


        // btnArb tab: mirrors btnDoc but sets Tag to 1, which makes onResume reload rappel_list.
        // With an empty list noData is shown in place of the list.
        btnArb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editor.putInt("Tag", 1);
                editor.commit();
                btnArb.setBackgroundColor(Color.parseColor("#de213c"));
                btnDoc.setBackgroundColor(Color.parseColor("#ffffff"));
                btnArb.setTextColor(Color.parseColor("#ffffff"));
                btnDoc.setTextColor(Color.parseColor("#000000"));
                listView.setVisibility(View.INVISIBLE);
                listRappel.setVisibility(View.VISIBLE);
                if (rappel_list.size() == 0) {
                    noData.setVisibility(View.VISIBLE);
                    listRappel.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    noData.setVisibility(View.INVISIBLE);
                    listRappel.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
            }
        });
        // The flat list is loaded before the vehicle check, so rappel_list is non-null even with
        // no vehicles, which the btnArb size check needs.
        RappelDao dao = new RappelDao(getActivity());
        rappel_list = dao.select();
        arbAdapter = new RappelAdapter(getActivity(), rappel_list);
        listRappel.setAdapter(arbAdapter);
        List<GroupItem> items = new ArrayList<GroupItem>();
        vehicules = new VehiculeDao(getActivity()).select();
        // With no vehicles the grouped list never gets an adapter and noData stays visible.
        if (vehicules.size() == 0) {
            noData.setVisibility(View.VISIBLE);
            listRappel.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.INVISIBLE);

        } else {
            noData.setVisibility(View.INVISIBLE);
            listRappel.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.VISIBLE);
            vehiculesHasReminders.clear();
            // The first pass keeps vehicles whose id_server yields a non-empty RappelDocument
            // list. The second pass builds one GroupItem per kept vehicle and queries the same
            // list again for its children.
            for (int i = 0; i < vehicules.size(); i++) {
                List<RappelDocument> reminders = new RappelDocumentDao(getActivity()).select(vehicules.get(i).getId_server());
                if (reminders.size() != 0) {
                    vehiculesHasReminders.add(vehicules.get(i));
                }
            }
            for (int i = 0; i < vehiculesHasReminders.size(); i++) {
                GroupItem item = new GroupItem();
                // For example, marque "A", model "B" and immatricule "C" give the group title "A -
                // B ( C )".
                item.title = vehiculesHasReminders.get(i).getMarque() + " - " + vehiculesHasReminders.get(i).getModel() + " ( " + vehiculesHasReminders.get(i).getImmatricule() + " )";
                item.items = new RappelDocumentDao(getActivity()).select(vehiculesHasReminders.get(i).getId_server());
                items.add(item);
            }
            //item ne contient pas des rappels
            if (vehiculesHasReminders.size() == 0) {
                noData.setVisibility(View.VISIBLE);
                listRappel.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.INVISIBLE);

            } else {
                adapter = new ExampleAdapter(getActivity());
                adapter.setData(items);
                listView.setAdapter(adapter);
                // Group 0 exists here because vehiculesHasReminders is non-empty in this branch.
                listView.expandGroupWithAnimation(0);
                // Returning true marks the click as handled. ExpandableListView then skips its own
                // expand or collapse, so only the animated toggle runs.
                listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v,
                                                int groupPosition, long id) {
                        if (listView.isGroupExpanded(groupPosition)) {
                            listView.collapseGroupWithAnimation(groupPosition);
                        } else {
                            listView.expandGroupWithAnimation(groupPosition);
                        }
                        return true;
                    }
                });

            }

        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The group count equals vehiculesHasReminders.size(), so the loop covers every group.
        // When the size is zero the list may have no adapter, hence the guard.
        if (vehiculesHasReminders.size() != 0) {
            for (int i = 0; i < vehiculesHasReminders.size(); i++) {
                // this closes all the group.
                listView.collapseGroupWithAnimation(i);
            }
            // Each time the fragment starts, only the first group is left open.
            listView.expandGroupWithAnimation(0);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Defaults to 0, the grouped tab, when the key is absent.
        Integer TAG = sharedpreferences.getInt("Tag", 0);
        Log.i("hiiii ", TAG + "");
        // Only the flat tab reloads. A fresh RappelDao query replaces rappel_list and a new
        // adapter is built on it, so rows added since the last load are shown.
        if (TAG.equals(1)) {
            listRappel.setAdapter(null);
            RappelDao dao = new RappelDao(getActivity());
            rappel_list = dao.select();
            arbAdapter = new RappelAdapter(getActivity(), rappel_list);
            listRappel.setAdapter(arbAdapter);

        }


    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // menu_rappel supplies the action_add_rappel item.
        inflater.inflate(R.menu.menu_rappel, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only action_add_rappel has an action. Every item, handled or not, still goes to super,
        // whose result is returned.
        switch (id) {
            case R.id.action_add_rappel:
                show();
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens the "new reminder" form in a dialog and restyles the activity's action bar. The picked
     * date and hour go into dateRappel and heureRappel, which each new form clears and only the
     * pickers set.
     */
    private void show() {
        dateRappel = "";
        heureRappel = "";
        final android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View convertView = inflater.inflate(R.layout.ajout_rappel, null);
        alertDialog.setView(convertView);

        alertDialog.setNegativeButton(null, null);

        ((MainActivity) getActivity()).getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#33ffffff")));
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(
                "<font color='#de213c'>Nouveau Rappel</font>"));
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        dateReminder = (TextView) convertView.findViewById(R.id.txt_date_reminder);
        txtDateReminder = (android.widget.TextView) convertView.findViewById(R.id.txt_date_final);
        hourReminder = (TextView) convertView.findViewById(R.id.txt_hour_reminder);
        txtHourReminder = (android.widget.TextView) convertView.findViewById(R.id.txt_hour_final);
        btnCancel = (Button) convertView.findViewById(R.id.btn_cancel);
        btnSave = (Button) convertView.findViewById(R.id.btn_save);
        editTitle = (EditText) convertView.findViewById(R.id.et_title_rappel);
        editComment = (EditText) convertView.findViewById(R.id.et_comment_rappel);
        final AlertDialog alert = alertDialog.create();
        // The window's current attributes are copied and only the width and height are changed to
        // WRAP_CONTENT, then applied before show.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alert.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alert.getWindow().setAttributes(lp);
        alert.show();
        // getIdentifier returns 0 when the platform has no titleDivider id, and findViewById then
        // returns null, hence the null check.
        int dividerId = alert.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = alert.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alert.dismiss();

            }
        });
        // Save joins the picker fields into "yyyy-MM-dd HH:mm". When isValidEntries passes it
        // stores the Rappel, asks MainActivity to refresh reminders and closes the form. Otherwise
        // the form stays open with the error shown.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String strSubject = editTitle.getText().toString();
                String strComment = editComment.getText().toString();
                String strDate = dateRappel + " " + heureRappel;
                // The user id is read before validation, so Utils.getUser runs on every press of
                // save.
                int userId = Utils.getUser(getActivity().getApplicationContext()).getId();
                RappelDao dao = new RappelDao(getActivity());
                if (isValidEntries(strSubject, strComment, dateRappel, heureRappel, editTitle, editComment)) {
                    Rappel rappel = new Rappel(strSubject, strComment, strDate, userId, 0, 0, 0);
                    System.out.println(rappel);
                    dao.saveRappel(rappel);
                    ((MainActivity) getActivity()).refreshReminders();
                    alert.dismiss();
                }
            }
        });

        // Taps on the plain text view are forwarded to the material label, so both open the same
        // date picker. The hour views below work the same way.
        txtDateReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateReminder.performClick();
            }
        });
        dateReminder.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                                                    @Override
                                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                                                        // Both dates are cut to midnight, so the comparison
                                                        // is by day. Today at any hour passes; yesterday
                                                        // fails with a toast and leaves dateRappel and the
                                                        // label unchanged.
                                                        Date pickedDay = getZeroTimeDate(new Date(dialog.getDate()));
                                                        Date today = getZeroTimeDate(new Date());
                                                        if (pickedDay.compareTo(today) >= 0) {
                                                            // pickedDay is today or later
                                                            dateRappel = new SimpleDateFormat("yyyy-MM-dd").format(dialog.getDate());
                                                            Log.e("", "dialog birth date: " + dateRappel);
                                                            txtDateReminder.setText(DateConvertor.dateToShow(dateRappel));
                                                        } else {
                                                            Toast.makeText(getActivity().getApplicationContext(), "date invalide", Toast.LENGTH_SHORT).show();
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

                                                // The builder is wrapped in a DialogFragment and
                                                // shown through the activity's support fragment
                                                // manager, with no tag.
                                                DialogFragment fragment = DialogFragment.newInstance(builder);
                                                fragment.show(getActivity().getSupportFragmentManager(), null);
                                            }
                                        }
        );


        txtHourReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hourReminder.performClick();
            }
        });
        hourReminder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog.Builder builder = new TimePickerDialog.Builder(24, 00) {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        TimePickerDialog dialog = (TimePickerDialog) fragment.getDialog();
                        DateFormat f = new SimpleDateFormat("HH:mm");
                        // An hour can only be chosen after a date. Otherwise a toast is shown and
                        // heureRappel is left unchanged.
                        if (dateRappel != null && !dateRappel.isEmpty()) {
                            String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                            if (dateRappel.equals(currentDate)) {
                                // Zero-padded 24-hour "HH:mm" strings sort like times, for example
                                // "09:05" before "14:30". The current minute passes because the
                                // test is >= 0.
                                if (dialog.getFormattedTime(f).compareTo(f.format(new Date())) >= 0) {
                                    heureRappel = dialog.getFormattedTime(new SimpleDateFormat("HH:mm"));
                                    txtHourReminder.setText(heureRappel);
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "heure invalide", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // On any later day every hour is accepted.
                                heureRappel = dialog.getFormattedTime(new SimpleDateFormat("HH:mm"));
                                txtHourReminder.setText(heureRappel);
                            }
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "il faut choisir une date", Toast.LENGTH_SHORT).show();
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
                fragment.show(getActivity().getSupportFragmentManager(), null);
            }
        });

    }

    /**
     * Truncates a moment to 00:00:00.000 of the same day in the default time zone; for example
     * 15:42:10.123 becomes 00:00 of that day. The date picker compares days with it.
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
     * Builds a Calendar from "yyyy-MM-dd" and "HH:mm". The month is reduced by one because
     * Calendar months start at 0, and the hour is also reduced by one. For example, "14:30" gives
     * 13:30 local time. Seconds are set to 0, but milliseconds keep the value from
     * Calendar.getInstance.
     */
    private Date parseDate(String date, String time) {
        String[] strdate = date.split("-");
        String[] strtime = time.split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Integer.parseInt(strdate[0]), Integer.parseInt(strdate[1]) - 1, Integer.parseInt(strdate[2]), Integer.parseInt(strtime[0]) - 1, Integer.parseInt(strtime[1]), 0);
        return cal.getTime();
    }

    /**
     * Opens the calendar's insert screen for a reminder. The begin time adds 3,600,000 ms to
     * parseDate's result, restoring the picked hour; for example 13:30 becomes 14:30. The end adds
     * 5,400,000 ms, giving 15:00, half an hour after the begin. The result arrives with request
     * code 1.
     */
    public void add_to_calandar(Rappel rappel, String date, String time) {
        Date startDate = parseDate(date, time);

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(CALENDAR_EVENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, rappel.getSubject());
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime() + 3600 * 1000);
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, startDate.getTime() + 3600 * 1500);
        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, "Total");
        intent.putExtra(CalendarContract.Events.DESCRIPTION, rappel.getNote());
        startActivityForResult(intent, 1);
    }

    /**
     * Checks the fields in a fixed order: title, comment, date, then hour. Only the first empty
     * one is reported, as a field error with focus for the two texts or a message for the pickers.
     * The method returns true only when all four are non-empty.
     */
    public boolean isValidEntries(String strSubject, String strDesc, String strDate, String strTime, EditText editTitle, EditText editComment) {
        boolean flag = false;
        if (!strSubject.isEmpty() && !strSubject.equals("")) {
            if (!strDesc.isEmpty() && !strDesc.equals("")) {
                if (!strDate.isEmpty() && !strDate.equals("")) {
                    if (!strTime.isEmpty() && !strTime.equals("")) {
                        flag = true;
                    } else {
                        Utils.showMessage(getActivity(), "veuillez sélectionner l'heure !");
                    }
                } else {
                    Utils.showMessage(getActivity(), "veuillez sélectionner la date !");
                }
            } else {
                editComment.requestFocus();
                editComment.setError("Veuillez saisir le commentaire !");
            }
        } else {
            editTitle.requestFocus();
            editTitle.setError("Veuillez saisir le titre !");
        }
        return flag;
    }

    /**
     * One group of the grouped list: a vehicle title and that vehicle's document reminders.
     */
    private static class GroupItem {
        String title;
        List<RappelDocument> items = new ArrayList<RappelDocument>();
    }

    /**
     * Caches the title view of a group row in the row's tag.
     */
    private static class GroupHolder {
        android.widget.TextView title;
    }

    /**
     * Feeds listView from a list of GroupItem, one group per vehicle and one child per
     * RappelDocument, with swipe-to-delete rows.
     */
    private class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
        private LayoutInflater inflater;

        private List<GroupItem> items;
        ChildHolder holder = new ChildHolder();

        public ExampleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Keeps the caller's list reference. Deleting a row later replaces one group's items
         * inside this same list.
         */
        public void setData(List<GroupItem> items) {
            this.items = items;
        }


        @Override
        public RappelDocument getChild(int groupPosition, int childPosition) {
            // Indexes directly, so positions must be within the current lists.
            return items.get(groupPosition).items.get(childPosition);
        }

        /**
         * Ids are positions and hasStableIds reports true, so after a delete the same id can name
         * a different child.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }


        @Override
        public View getRealChildView(final int groupPosition, int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {

            // item is final because the delete listener below captures it.
            final RappelDocument item = getChild(groupPosition, childPosition);
            ChildHolder holder;
            // A row is inflated once and its views are cached in a ChildHolder set as its tag. The
            // edit button is hidden and the delete button is given weight 1 so it fills the swipe
            // area.
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.item_rappel, parent, false);
                holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sample1);
                holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
                holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, convertView.findViewById(R.id.bottom_wrapper));
                holder.tv_date = (android.widget.TextView) convertView.findViewById(R.id.tv_reminder_date);
                holder.tv_heure = (android.widget.TextView) convertView.findViewById(R.id.tv_reminder_heure);
                holder.tv_name = (android.widget.TextView) convertView.findViewById(R.id.tv_reminder_name);
                holder.tv_comment = (android.widget.TextView) convertView.findViewById(R.id.tv_reminder_comment);
                holder.deleteRow = (ImageButton) convertView.findViewById(R.id.delete_row);
                holder.editRow = (ImageButton) convertView.findViewById(R.id.edit_row);
                holder.editRow.setVisibility(View.GONE);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
                holder.deleteRow.setLayoutParams(param);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }
            // The listener is rebound on every call because a recycled row can show a different
            // item. It captures this call's item and groupPosition.
            holder.deleteRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setMessage("Voulez-vous vraiment supprimer ce rappel ?");
                    alertDialogBuilder.setCancelable(true)
                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    RappelDocumentDao dao = new RappelDocumentDao(getActivity());
                                    dao.deleteRappel(item.getId());
                                    // The group is reloaded by the deleted item's vehicle id, and
                                    // notifyDataSetChanged redraws it. A group whose list becomes
                                    // empty stays, with no children.
                                    items.get(groupPosition).items = dao.select(item.getVehicule_id());
                                    ExampleAdapter.this.notifyDataSetChanged();
                                    Utils.showMessage(getActivity(), "le rappel est supprimé avec succès");

                                }
                            })
                            .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            // The first space-separated token of DateConvertor.dateToShow's output is shown as the
            // date, and the second as the hour.
            String[] date = DateConvertor.dateToShow(item.getDate()).split(" ");
            String cureentDate = item.getDate();
            holder.tv_date.setText(date[0]);
            // A stored "yyyy-MM-dd" is 10 characters long, so anything longer carries a time part.
            // A bare date shows "00:00:00".
            if (cureentDate.length() > 10) {
                holder.tv_heure.setText(date[1]);
            } else {
                holder.tv_heure.setText("00:00:00");
            }
            holder.tv_name.setText(item.getSubject());
            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            // The child count is the size of the group's reminder list.
            return items.get(groupPosition).items.size();
        }

        @Override
        public GroupItem getGroup(int groupPosition) {
            return items.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            GroupHolder holder;
            GroupItem item = getGroup(groupPosition);
            // Group rows are inflated once and reuse their cached GroupHolder; only the title text
            // changes per position.
            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.group_item, parent, false);
                holder.title = (android.widget.TextView) convertView.findViewById(R.id.textTitle);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            holder.title.setText(item.title);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Views of one child row, created in getRealChildView and stored as the row's tag.
         */
        public class ChildHolder {
            android.widget.TextView tv_date;
            android.widget.TextView tv_heure;
            android.widget.TextView tv_name;
            android.widget.TextView tv_comment;
            ImageButton editRow;
            ImageButton deleteRow;
            SwipeLayout swipeLayout;
        }
    }


}
