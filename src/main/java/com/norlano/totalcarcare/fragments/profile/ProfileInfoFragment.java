/*
 * Shows the signed-in user's profile and lets it be edited in place. onCreateView only inflates
 * the layout and binds the widgets. onStart fills them from the User returned by Utils.getUser and
 * attaches every listener. The update button switches the screen into edit mode: text fields
 * become editable and the region and sex spinners replace their read-only labels. Save writes the
 * edited values back into that same User object and persists it through UserDao, while cancel only
 * returns to the read-only layout. Dates are shown in DateConvertor's display form and converted
 * back to storage form only on save.
 */
package com.norlano.totalcarcare.fragments.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.dao.UserDao;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Edit state lives entirely in widget visibility, enabled and focusable flags. No separate mode
 * field exists, so save and cancel each reset the same set of flags that the update button
 * changes.
 */
public class ProfileInfoFragment extends Fragment {

    /**
     * Editable text fields. They are unlocked by the update button and locked again by save or
     * cancel.
     */
    private EditText fName, phone, addressMail,permis;
    /**
     * The region and sex pickers are visible only in edit mode, and position 0 of each means
     * "nothing chosen".
     */
    private Spinner adresse, spSexe;
    /**
     * txtBirth and txtPermis hold dates in display form; btnDate and btnPermis open the same
     * pickers as tapping those labels. txtDisplayAdr and txtDisplaySexe are the read-only labels
     * shown in place of the spinners outside edit mode.
     */
    private TextView txtDisplaySexe, txtDisplayAdr, txtBirth, txtPermis, txtSexe, btnPermis, btnDate;
    private Button save, txtCancel;
    private ImageButton btnUpdate;

    Calendar rappelPermis;
    /**
     * Region names from the R.array.region resource, filled in onStart. The same array backs the
     * region spinner and is used to match the stored address to a spinner index.
     */
    private String [] region;

    public ProfileInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Only inflates and binds views. Data loading and listeners are set up in onStart, so the
     * fields below are non-null only after this has run.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_info_profile, container, false);

        fName = (EditText) rootView.findViewById(R.id.tv_fullName_profil);
        addressMail = (EditText) rootView.findViewById(R.id.tv_email_profil);
        phone = (EditText) rootView.findViewById(R.id.tv_phone_profil);
        adresse = (Spinner) rootView.findViewById(R.id.tv_address_profil);
        permis = (EditText) rootView.findViewById(R.id.tv_permis_profil);
        txtBirth = (TextView) rootView.findViewById(R.id.tv_birth_date);
        txtPermis = (TextView) rootView.findViewById(R.id.tv_date_permis_profil);
        txtSexe = (TextView) rootView.findViewById(R.id.tv_sexe);
        txtCancel= (Button) rootView.findViewById(R.id.txt_btn_cancel_update_profil);
        txtDisplayAdr= (TextView) rootView.findViewById(R.id.txt_display_adress);
        txtDisplaySexe=(TextView)rootView.findViewById(R.id.txt_display_sexe);
        btnDate=(TextView) rootView.findViewById(R.id.btn_birth_date);
        btnPermis=(TextView) rootView.findViewById(R.id.btn_permis_date);
        save = (Button) rootView.findViewById(R.id.btn_profil_save_edit_new);
        btnUpdate=(ImageButton)rootView.findViewById(R.id.btn_update_profil_tab1);
        spSexe= (Spinner) rootView.findViewById(R.id.sp_sexe);
        return rootView;

    }

    /**
     * Runs on every start of the fragment, so the adapters and listeners are rebuilt and the
     * widgets are reloaded from Utils.getUser each time the screen comes back.
     */
    @Override
    public void onStart() {
        super.onStart();
        region=getResources().getStringArray(R.array.region);
        // Sex choices; index 0 is the placeholder that save turns into an empty string, and the
        // other entries are matched against the stored sex value.
        String[] items={"Choisir","Homme", "Femme"};
        ArrayAdapter<String> adapterRegion= new ArrayAdapter<String>(getActivity(),R.layout.item_spinner, region);
        adapterRegion.setDropDownViewResource(R.layout.item_spinner_dropdown);
        adresse.setAdapter(adapterRegion);
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(getActivity(),R.layout.item_spinner, items);
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        spSexe.setAdapter(adapter);

        // Declared final so the save listener below can capture it. Save mutates this same
        // instance before passing it to the DAO.
        final User user = Utils.getUser(getActivity());
        fName.setText(user.getUser_fullname());
        addressMail.setText(user.getUser_email());
        phone.setText(user.getUser_phone());
        // The stored birthday is converted to display form here; save converts the label text back
        // with dateToSave.
        txtBirth.setText(DateConvertor.dateToShow(user.getUser_birthday()));
        txtDisplayAdr.setText(user.getUser_address());

        // Selects the region that equals the stored address, or position 0 if none matches. For
        // example, with region {A, B, C} and address "B", i=0 misses and sets 0, then i=1 matches,
        // sets 1 and breaks.
        for (int i=0; i<region.length; i++){

            if (user.getUser_address().equals(region[i])){
               adresse.setSelection(i);
               break;
           }else adresse.setSelection(0);
       }
        txtDisplaySexe.setText(user.getUser_sexe());
        // Same matching for sex: a stored "" or an unknown value leaves the spinner on the
        // placeholder at index 0.
        for (int i=0; i<items.length; i++){

            if (user.getUser_sexe().equals(items[i])){
                spSexe.setSelection(i);
                break;
            }else spSexe.setSelection(0);

        }

        permis.setText(user.getUser_num_permis());
        // The date buttons start disabled and are enabled only by the update button, then disabled
        // again by save and cancel.
        btnDate.setEnabled(false);
        btnPermis.setEnabled(false);
        txtPermis.setText(DateConvertor.dateToShow(user.getUser_date_permis()));
        // Tapping the birth date label opens a date picker; on OK the chosen date is accepted only
        // if it is before the current moment.
        txtBirth.setOnClickListener(new View.OnClickListener() {

           @Override
           public void onClick(View v) {
               // The anonymous Builder subclass supplies the OK/cancel callbacks. The dialog it
               // creates is reached through fragment.getDialog() inside them.
               DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                   @Override
                   public void onPositiveActionClicked(DialogFragment fragment) {
                       DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                       // Strictly-before-now test: compareTo(new Date()) >= 0 rejects the exact
                       // current instant and anything later, so a birth date can't be
                       // today-or-future at the millisecond compared.
                       if (!(dialog.getCalendar().getTime().compareTo(new Date()) >= 0)) {
                           // The picked date is formatted as yyyy-MM-dd first because that is the
                           // form DateConvertor.dateToShow is given elsewhere in this class.
                           String date = new SimpleDateFormat("yyyy-MM-dd").format(dialog.getDate());
                           txtBirth.setText(DateConvertor.dateToShow(date));}
                       else
                           Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();
                       // Calling super after either branch lets the library close the dialog, so
                       // an invalid date only shows a toast and discards the pick.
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

               // Restricts the picker through the library's dateRange to bounds with the years
               // 1900 and 2050.
               builder.dateRange(1, 1, 1900, 1, 1, 2050);

               // Shown with a null tag through the fragment manager; nothing later looks the
               // dialog up.
               DialogFragment fragment = DialogFragment.newInstance(builder);
               fragment.show(getFragmentManager(), null); }

       });

        // Licence date picker. Unlike the birth date, it rejects only dates strictly after now, so
        // a value equal to the current instant is accepted.
        txtPermis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {

                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        // compareTo > 0 means later than now. For example, a pick one day ahead
                        // gives a positive result and only the toast is shown.
                        if(dialog.getCalendar().getTime().compareTo(new Date()) > 0){
                            Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();
                        }
                        else{
                        String datePermis = new SimpleDateFormat("yyyy-MM-dd").format(dialog.getDate());
                        txtPermis.setText(DateConvertor.dateToShow(datePermis));}
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {

                        super.onNegativeActionClicked(fragment);
                    }

                };
                builder.style(R.style.AppCompatAlertDialogStyle);

                builder.dateRange(1, 1, 1900, 1, 1, 2050);
                builder.positiveAction("OK")
                        .negativeAction("ANNULER");
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getFragmentManager(), null);


            }
        });

        // Same picker and birth-date rule as the txtBirth label, opened from the button that is
        // enabled only in edit mode.
        btnDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        if (!(dialog.getCalendar().getTime().compareTo(new Date()) >= 0)) {
                            String date = new SimpleDateFormat("yyyy-MM-dd").format(dialog.getDate());
                            txtBirth.setText(DateConvertor.dateToShow(date));}
                        else
                            Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {
                        super.onNegativeActionClicked(fragment);
                    }

                };
                builder.style(R.style.AppCompatAlertDialogStyle);
                builder.dateRange(1, 1, 1900, 1, 1, 2050);
                builder.positiveAction("OK")
                        .negativeAction("ANNULER");

                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getFragmentManager(), null); }

        });

        // Same picker and licence rule as the txtPermis label, opened from its edit-mode button.
        btnPermis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {

                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        if(dialog.getCalendar().getTime().compareTo(new Date()) > 0){
                            Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            String datePermis = new SimpleDateFormat("yyyy-MM-dd").format(dialog.getDate());
                            txtPermis.setText(DateConvertor.dateToShow(datePermis));}
                        super.onPositiveActionClicked(fragment);
                    }

                    @Override
                    public void onNegativeActionClicked(DialogFragment fragment) {

                        super.onNegativeActionClicked(fragment);
                    }

                };
                builder.style(R.style.AppCompatAlertDialogStyle);
                builder.dateRange(1, 1, 1900, 1, 1, 2050);
                builder.positiveAction("OK")
                        .negativeAction("ANNULER");
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getFragmentManager(), null);

            }
        });

        // Enters edit mode. It only changes widget state; field contents stay as loaded, so save
        // later reads whatever is on screen.
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Focusable and focusableInTouchMode must both be true for a touch to place the
                // cursor in an EditText. Save and cancel clear both again.
                fName.setFocusable(true);

                fName.setFocusableInTouchMode(true);

                fName.requestFocus();

                fName.setEnabled(true);
                addressMail.setEnabled(true);
                addressMail.setFocusable(true);
                addressMail.setFocusableInTouchMode(true);
                phone.setEnabled(true);
                phone.setFocusable(true);
                phone.setFocusableInTouchMode(true);
                permis.setEnabled(true);
                permis.setFocusable(true);
                permis.setFocusableInTouchMode(true);
                txtBirth.setClickable(true);
                txtPermis.setClickable(true);
                btnDate.setEnabled(true);
                btnPermis.setEnabled(true);
                // Shows the save and cancel buttons and swaps each read-only label for its
                // spinner; save and cancel perform the reverse swap.
                save.setVisibility(View.VISIBLE);
                txtCancel.setVisibility(View.VISIBLE);
                txtDisplayAdr.setVisibility(View.GONE);
                adresse.setVisibility(View.VISIBLE);
                txtDisplaySexe.setVisibility(View.GONE);
                spSexe.setVisibility(View.VISIBLE);


            }


        });

        // Reads every widget, copies the values into the captured User, persists it, then returns
        // the screen to read-only state.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String strName=fName.getText().toString();
                String strMail=addressMail.getText().toString();
                String strPhone=phone.getText().toString();
                String strBirth="";
                try{
                    // If dateToSave returns null or throws, strBirth stays "". For example, a
                    // label that dateToSave cannot parse is stored as an empty birthday.
                    if(DateConvertor.dateToSave(txtBirth.getText().toString())!=null){
                        strBirth=DateConvertor.dateToSave(txtBirth.getText().toString());


                    }
                }catch (Exception ex){ }

                String strAdresse="";
                // Position 0 is the placeholder, so leaving the spinner on it saves an empty
                // address rather than the placeholder text.
                if (adresse.getSelectedItemPosition()==0) strAdresse="";
                else strAdresse=adresse.getSelectedItem().toString();
                String strSexe="";
                if (spSexe.getSelectedItemPosition()==0) strSexe="";
                else strSexe=spSexe.getSelectedItem().toString();
                String strPermis=permis.getText().toString();
                String strDatePermis="";
                try{
                    if(DateConvertor.dateToSave(txtPermis.getText().toString())!=null){
                        strDatePermis=DateConvertor.dateToSave(txtPermis.getText().toString());


                    }
                }catch (Exception ex){ }

                // All eight fields are overwritten on every save, including empty strings for
                // unset dates and spinner placeholders.
                user.setUser_fullname(strName);
                user.setUser_email(strMail);
                user.setUser_phone(strPhone);
                user.setUser_birthday(strBirth);
                user.setUser_address(strAdresse);
                user.setUser_sexe(strSexe);
                user.setUser_num_permis(strPermis);
                user.setUser_date_permis(strDatePermis);

                // Persists through a new UserDao built on the host activity. The in-memory User
                // has already been updated before this call.
                UserDao dao = new UserDao(getActivity());
                dao.editUser(user);
                // Refreshes the read-only labels from the saved values so they match the spinner
                // choices that are about to be hidden.
                txtDisplayAdr.setText(user.getUser_address());
                txtDisplaySexe.setText(user.getUser_sexe());
                // Leaves edit mode with the same flag changes as the cancel handler below.
                fName.setEnabled(false);
                addressMail.setEnabled(false);
                phone.setEnabled(false);
                adresse.setVisibility(View.GONE);
                txtBirth.setClickable(false);
                txtDisplayAdr.setVisibility(View.VISIBLE);
                txtDisplaySexe.setVisibility(View.VISIBLE);
                spSexe.setVisibility(View.GONE);
                permis.setEnabled(false);

                txtPermis.setClickable(false);
                save.setVisibility(View.GONE);
                txtCancel.setVisibility(View.GONE);
                fName.setFocusable(false);
                fName.setFocusableInTouchMode(false);
                addressMail.setFocusable(false);
                addressMail.setFocusableInTouchMode(false);
                phone.setFocusable(false);
                phone.setFocusableInTouchMode(false);
                txtDisplayAdr.setFocusable(false);
                txtDisplayAdr.setFocusableInTouchMode(false);
                txtBirth.setFocusable(false);
                txtBirth.setFocusableInTouchMode(false);
                txtDisplaySexe.setFocusable(false);
                txtDisplaySexe.setFocusableInTouchMode(false);
                permis.setFocusable(false);
                permis.setFocusableInTouchMode(false);
                txtPermis.setFocusable(false);
                txtPermis.setFocusableInTouchMode(false);
                btnDate.setEnabled(false);
                btnPermis.setEnabled(false);
            }
        });

        // Leaves edit mode without touching the User or the DAO. The widgets keep whatever text
        // they currently hold until onStart runs again and reloads them.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fName.setEnabled(false);
                addressMail.setEnabled(false);
                phone.setEnabled(false);
                adresse.setVisibility(View.GONE);
                txtBirth.setClickable(false);
                txtDisplayAdr.setVisibility(View.VISIBLE);
                txtDisplaySexe.setVisibility(View.VISIBLE);
                spSexe.setVisibility(View.GONE);
                permis.setEnabled(false);
                txtPermis.setClickable(false);
                save.setVisibility(View.GONE);
                txtCancel.setVisibility(View.GONE);
                fName.setFocusable(false);
                fName.setFocusableInTouchMode(false);
                addressMail.setFocusable(false);
                addressMail.setFocusableInTouchMode(false);
                phone.setFocusable(false);
                phone.setFocusableInTouchMode(false);
                txtDisplayAdr.setFocusable(false);
                txtDisplayAdr.setFocusableInTouchMode(false);
                txtBirth.setFocusable(false);
                txtBirth.setFocusableInTouchMode(false);
                txtDisplaySexe.setFocusable(false);
                txtDisplaySexe.setFocusableInTouchMode(false);
                permis.setFocusable(false);
                permis.setFocusableInTouchMode(false);
                txtPermis.setFocusable(false);
                txtPermis.setFocusableInTouchMode(false);
                btnDate.setEnabled(false);
                btnPermis.setEnabled(false);

            }
        });

    }
}
