/*
 * Shows and edits the profile of the user returned by Utils.getUser. onCreateView fills the fields
 * from that user, and the options menu switches between reading and editing through
 * editPorfileView. Submitting saves the fields through UserDao.editUser and, when the password
 * fields pass isValideEntries, also changes the password. Tapping the image container opens the
 * gallery; onActivityResult writes the picture as a JPEG in the cache directory, stores its path
 * in mStrFile and starts UploadImage, which uploads it in the background and then points the
 * user's image at the server copy. The menu and user fields are shared state, set in
 * onCreateOptionsMenu and onCreateView and read later by the handlers.
 */
package com.norlano.totalcarcare.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norlano.totalcarcare.LoginActivity;
import com.norlano.totalcarcare.MainActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.dao.UserDao;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.photoUtils.CameraPhoto;
import com.norlano.totalcarcare.photoUtils.GalleryPhoto;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class ProfileFragment extends Fragment {

    /**
     * Loaded in onCreateView; updateProfil and UploadImage change and save this same instance, so
     * it must be set before the menu or an upload result is handled.
     */
    User user;
    TextView birthDate, licenceIssueDate, user_login, emailAddress;
    private AutoCompleteTextView city;
    private EditText fullName, mobileNumber, licenceNumber, confirm_new_pwd, new_pwd, insert_old_pwd;
    private CircleImageView img;
    private ImageView profileImage, camera;
    private Button disconnect;
    private View divider_city, divider_confirm_new_pwd, divider_new_pwd, divider_fullName, divider_birthDate, divider_mobileNumber, divider_emailAddress, divider_licenceNumber, divider_licenceIssueDate, divider_user_login;
    private ListView listRegions;
    private RelativeLayout user_login_container, old_pwd_container, new_pwd_container, confirm_new_pwd_container;
    RelativeLayout imageContainer;
    CameraPhoto cameraPhoto;
    /**
     * Request codes that onActivityResult compares to tell a camera result from a gallery result.
     */
    final int CAMERA_REQUEST = 13323;
    final int GALLERY_REQUEST = 22131;
    /**
     * Path of the last JPEG written to the cache directory; UploadImage reads it on a background
     * thread, so it has to be assigned before execute() is called.
     */
    String mStrFile;
    /**
     * Kept from selectImage until onActivityResult, which gives it the returned URI so it can
     * resolve a file path.
     */
    GalleryPhoto galleryPhoto;
    /**
     * Saved in onCreateOptionsMenu so showOverflowMenu can switch groups later; it stays null
     * until the menu has been created.
     */
    Menu menu;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Without this request, onCreateOptionsMenu and onOptionsItemSelected are not called for
        // this fragment.
        setHasOptionsMenu(true);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_profile_edit, menu);
        // The screen starts in read mode, so only the edit action is shown.
        showOverflowMenu(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Submit saves the profile first and then leaves edit mode, and leaving edit mode is also
        // where a password change is attempted.
        if (item.getItemId() == R.id.action_submit_profile) {
            updateProfil();
            showOverflowMenu(false);
            editPorfileView(false);

        }
        if (item.getItemId() == R.id.action_edit_profile) {
            showOverflowMenu(true);
            editPorfileView(true);

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        user_login_container = (RelativeLayout) rootView.findViewById(R.id.user_login_container);
        old_pwd_container = (RelativeLayout) rootView.findViewById(R.id.old_pwd_container);
        new_pwd_container = (RelativeLayout) rootView.findViewById(R.id.new_pwd_container);
        confirm_new_pwd_container = (RelativeLayout) rootView.findViewById(R.id.confirm_new_pwd_container);
        divider_confirm_new_pwd = rootView.findViewById(R.id.divider_confirm_new_pwd);
        divider_new_pwd = rootView.findViewById(R.id.divider_new_pwd);
        fullName = (EditText) rootView.findViewById(R.id.edit_name);
        city = (AutoCompleteTextView) rootView.findViewById(R.id.edit_location);
        mobileNumber = (EditText) rootView.findViewById(R.id.edit_phone_number);
        emailAddress = (TextView) rootView.findViewById(R.id.edit_email_address);
        licenceNumber = (EditText) rootView.findViewById(R.id.edit_permis_number);
        birthDate = (TextView) rootView.findViewById(R.id.edit_birth_date);
        licenceIssueDate = (TextView) rootView.findViewById(R.id.edit_permis_issue_date);
        profileImage = (ImageView) rootView.findViewById(R.id.profile_image);
        camera = (ImageView) rootView.findViewById(R.id.camera);
        confirm_new_pwd = (EditText) rootView.findViewById(R.id.confirm_new_pwd);
        new_pwd = (EditText) rootView.findViewById(R.id.new_pwd);
        insert_old_pwd = (EditText) rootView.findViewById(R.id.insert_old_pwd);
        user_login = (TextView) rootView.findViewById(R.id.user_login);
        divider_fullName = rootView.findViewById(R.id.divider_name);
        divider_birthDate = rootView.findViewById(R.id.divider_birth_date);
        divider_city = rootView.findViewById(R.id.divider_city);
        divider_mobileNumber = rootView.findViewById(R.id.divider_phone);
        divider_emailAddress = rootView.findViewById(R.id.divider_email);
        divider_licenceNumber = rootView.findViewById(R.id.divider_permis_number);
        divider_licenceIssueDate = rootView.findViewById(R.id.divider_permis_issue_date);
        divider_user_login = rootView.findViewById(R.id.divider_user_login);
        disconnect = (Button) rootView.findViewById(R.id.disconnect_profil);

        listRegions = (ListView) rootView.findViewById(R.id.list_region);
        imageContainer = (RelativeLayout) rootView.findViewById(R.id.img_container);
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        user = Utils.getUser(getActivity());

        // Only these three fields are filled by the loop; city and the two dates each get their
        // own checks further down.
        EditText[] user_info_et = {fullName, mobileNumber, licenceNumber}; // City and licenceIssueDate are retrieved by setText()
        String[] user_info = {user.getUser_fullname(), user.getUser_phone(), user.getUser_num_permis()};

        for (int i = 0; i < user_info.length; i++) {
            // Any value that contains "null" anywhere is skipped and the field keeps its layout
            // default; for example, a phone stored as "null" leaves the phone field empty.
            if (!(user_info[i].indexOf("null") != -1)) {
                user_info_et[i].setText(user_info[i]);
            }
        }
        user_login.setText(user.getUser_login());
        emailAddress.setText(user.getUser_email());
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The user is read again on each tap, so the account type is whatever is stored at
                // that moment.
                User user = Utils.getUser(getActivity());
                Log.e("******", user.getAccount_type() + " " + user.getUser_email());
                // Facebook, Google and normal accounts each log out differently; any other account
                // type makes the button do nothing.
                if (Utils.getUser(getActivity()).getAccount_type().equals("facebook")) {
                    FacebookSdk.sdkInitialize(getActivity());
                    LoginManager.getInstance().logOut();
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    // The "yes" extra is set for LoginActivity to read, and finishAffinity then
                    // closes this task's activities so Back cannot return to the profile.
                    i.putExtra("yes", true);
                    startActivity(i);
                    ActivityCompat.finishAffinity(getActivity());
                } else if (Utils.getUser(getActivity()).getAccount_type().equals("google")) {
                    ((MainActivity) getActivity()).LogoutGoogle();
                } else if (Utils.getUser(getActivity()).getAccount_type().equals("normal")) {
                    Intent i = new Intent(getActivity(), LoginActivity.class);
                    i.putExtra("yes", true);
                    startActivity(i);
                    ActivityCompat.finishAffinity(getActivity());
                }

            }
        });
        if (!(user.getUser_birthday().indexOf("null") != -1)) {
            birthDate.setText(user.getUser_birthday());
        }
        // This runs after the previous set, so an all-zero birthday is replaced by the placeholder
        // label text.
        if (user.getUser_birthday().equals("0000-00-00")) {
            birthDate.setText("Date de naissance");
        }
        if (!(user.getUser_date_permis().indexOf("null") != -1)) {
            licenceIssueDate.setText(user.getUser_date_permis());
        }
        if (user.getUser_address() != null || user.getUser_address() != "") {
            city.setText(user.getUser_address());
        }
        // Caching is turned off so that a picture uploaded again under the same URL is fetched
        // fresh; the profile icon shows while loading and on failure.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .showImageOnFail(R.drawable.icon_profile)
                .showImageOnLoading(R.drawable.icon_profile).build();
        ImageLoader.getInstance().displayImage(user.getUser_image(), profileImage, defaultOptions);

        return rootView;
    }

    /**
     * Shows the submit group while editing and the edit group otherwise, so only one of the two
     * actions is visible at a time; it does nothing before the menu exists.
     */
    public void showOverflowMenu(boolean showMenu) {
        if (menu != null) {
            menu.setGroupVisible(R.id.submit_option, showMenu);
            menu.setGroupVisible(R.id.edit_option, !showMenu);
        }
    }

    /**
     * Switches the editable fields, their dividers and the password containers between editing and
     * reading. The loop pairs each field with the divider at the same index, so the first four
     * entries of dividers must stay in the same order as user_info_et.
     */
    public void editPorfileView(boolean edit) {
        EditText[] user_info_et = {fullName, city, mobileNumber, licenceNumber};
        View[] dividers = {divider_fullName, divider_city, divider_mobileNumber, divider_licenceNumber, divider_licenceIssueDate, user_login_container};
        for (int i = 0; i < user_info_et.length; i++) {
            if (edit) {
                user_info_et[i].setEnabled(true);
                user_info_et[i].setFocusable(true);
                user_info_et[i].setFocusableInTouchMode(true);
                dividers[i].setVisibility(View.VISIBLE);
                // Focus goes to the name field so that editing starts at the top of the form.
                user_info_et[0].requestFocus();
            } else {
                user_info_et[i].setEnabled(false);
                user_info_et[i].setFocusable(false);
                user_info_et[i].setFocusableInTouchMode(false);
                dividers[i].setVisibility(View.GONE);
            }
        }
        if (edit) {
            divider_birthDate.setVisibility(View.VISIBLE);
            divider_licenceIssueDate.setVisibility(View.VISIBLE);
            old_pwd_container.setVisibility(View.VISIBLE);
            new_pwd_container.setVisibility(View.VISIBLE);
            confirm_new_pwd_container.setVisibility(View.VISIBLE);
            city.setEnabled(true);
            city.setFocusable(true);
            city.setFocusableInTouchMode(true);

            // Region names are read from resources once and captured as final so the watcher below
            // can use them.
            final String[] region = getActivity().getResources().getStringArray(R.array.region);
            // Suggests regions starting with the typed text
            city.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change shows the suggestion list and hides the city divider, and a pick
                    // from the list reverses both.
                    listRegions.setVisibility(View.VISIBLE);
                    divider_city.setVisibility(View.GONE);
                    Log.e("S : AFTER", s.toString().toLowerCase());
                    ArrayList<String> listRegionHits = new ArrayList<>();
                    // Matching is a case-insensitive prefix test: for the input "ca", an entry
                    // beginning with "Ca" or "CA" is a hit. Empty text gives no hits.
                    if (s.length() >= 1) {
                        for (int i = 0; i < region.length; i++) {
                            if (region[i].toLowerCase().startsWith(s.toString().toLowerCase())) {
                                listRegionHits.add(region[i]);
                            }
                        }
                    }
                    Log.e("LIST COUNT / ", listRegionHits.size() + " ");
                    // When there are no hits the adapter is not replaced, so the list keeps
                    // showing the previous suggestions.
                    if (listRegionHits != null && !listRegionHits.isEmpty()) {
                        ArrayAdapter<String> adapterRegion = new ArrayAdapter<String>(getActivity(), R.layout.item_region, R.id.tv_region, listRegionHits);
                        Log.e("ADAPTER List : ", adapterRegion.getCount() + " ");
                        Log.e("List : ", listRegionHits.size() + " ");
                        listRegions.setAdapter(adapterRegion);
                        listRegions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // This relies on the item_region row having its text view as the
                                // first child.
                                TextView tv = (TextView) (((ViewGroup) view).getChildAt(0));
                                if (!tv.getText().toString().isEmpty() && tv.getText().toString() != null) {
                                    // setText fires afterTextChanged again, which shows the list
                                    // and hides the divider; the next two lines run after that and
                                    // undo both.
                                    city.setText(tv.getText().toString());
                                    divider_city.setVisibility(View.VISIBLE);
                                    listRegions.setVisibility(View.GONE);
                                }
                            }
                        });
                    }


                }
            });
            birthDate.setEnabled(true);
            birthDate.setClickable(true);
            licenceIssueDate.setEnabled(true);
            licenceIssueDate.setClickable(true);
            licenceIssueDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                        @Override
                        public void onPositiveActionClicked(DialogFragment fragment) {
                            DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                            // A licence issue date later than the current moment is refused, while
                            // the current day itself is accepted.
                            if (new Date(dialog.getDate()).compareTo(new Date()) > 0) {
                                Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();
                            } else {
                                // Builds day/month/year followed by a trailing space; the +1 turns
                                // the picker's zero-based month into 1 to 12, so picking 5 March
                                // gives "5/3/" then the year and a space.
                                String datePermis = dialog.getDay() + "/" + (dialog.getMonth() + 1) + "/" + getYear() + " ";
                                licenceIssueDate.setText(datePermis);
                            }
                            // This runs in both branches, so the dialog closes even when the date
                            // is refused and the field keeps its old text.
                            super.onPositiveActionClicked(fragment);
                        }

                        @Override
                        public void onNegativeActionClicked(DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    };
                    builder.style(R.style.AppCompatAlertDialogStyle);
                    // The picker only allows dates from 1 January 1900 to 1 January 2050.
                    builder.dateRange(1, 1, 1900, 1, 1, 2050);
                    builder.positiveAction("ok").negativeAction("annuler");

                    DialogFragment fragment = DialogFragment.newInstance(builder);
                    fragment.show(getFragmentManager(), null);
                }
            });
            birthDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                        @Override
                        public void onPositiveActionClicked(DialogFragment fragment) {
                            DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                            // Unlike the licence check, >= 0 also refuses a birth date equal to
                            // the current moment.
                            if (new Date(dialog.getDate()).compareTo(new Date()) >= 0) {
                                Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();
                            } else {
                                birthDate.setText(dialog.getDay() + "/" + (dialog.getMonth() + 1) + "/" + getYear() + " ");
                            }
                            super.onPositiveActionClicked(fragment);
                        }

                        @Override
                        public void onNegativeActionClicked(DialogFragment fragment) {
                            super.onNegativeActionClicked(fragment);
                        }
                    };
                    builder.style(R.style.AppCompatAlertDialogStyle);
                    builder.positiveAction("ok").negativeAction("annuler");
                    builder.dateRange(1, 1, 1900, 1, 1, 2050);
                    DialogFragment fragment = DialogFragment.newInstance(builder);
                    fragment.show(getFragmentManager(), null);
                }
            });
        } else {
            // The password change is sent only when isValideEntries accepts all three fields;
            // otherwise the failing field shows an error and the rest of read mode is still
            // applied.
            String pwdA = insert_old_pwd.getText().toString();
            String pwdN = new_pwd.getText().toString();
            String pwdNR = confirm_new_pwd.getText().toString();
            if (isValideEntries(pwdA, pwdN, pwdNR)) {
                UserDao dao = new UserDao(getActivity());
                dao.editPassword(user.getUser_login(), pwdA, pwdN);
            }
            birthDate.setEnabled(false);
            birthDate.setClickable(false);
            divider_birthDate.setVisibility(View.GONE);
            licenceIssueDate.setEnabled(false);
            licenceIssueDate.setClickable(false);
            city.setEnabled(false);
            city.setFocusable(false);
            city.setFocusableInTouchMode(false);
            divider_licenceIssueDate.setVisibility(View.GONE);
            old_pwd_container.setVisibility(View.GONE);
            new_pwd_container.setVisibility(View.GONE);
            confirm_new_pwd_container.setVisibility(View.GONE);

        }

    }

    /**
     * Runs the checks in order and stops at the first failure, putting focus and an error message
     * on that field. The old password must equal "pass" in the "total_car_care_prefs" preferences,
     * each field must be non-empty, and the confirmation must match the new password. It returns
     * true only when every check passes.
     */
    public boolean isValideEntries(String pwdA, String pwdN, String pwdNR) {
        boolean verif = false;
        SharedPreferences preferences = getActivity().getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);
        // An empty string is the default when no password is stored, so an empty old password then
        // passes the first check and fails the empty check that follows.
        String stockedPwd = preferences.getString("pass", "");

        if (!pwdA.equals(stockedPwd)) {
            insert_old_pwd.requestFocus();
            insert_old_pwd.setError("Votre ancien mot de passe est incorrect");
        } else if (pwdA.isEmpty() || pwdA.equals("")) {
            insert_old_pwd.requestFocus();
            insert_old_pwd.setError("Veuillez saisir votre ancien mot de passe");
        } else if (pwdN.isEmpty() || pwdN.equals("")) {
            new_pwd.requestFocus();
            new_pwd.setError("Veuillez saisir votre nouvelle mot de passe");
        } else if (pwdNR.isEmpty() || pwdNR.equals("")) {
            confirm_new_pwd.requestFocus();
            confirm_new_pwd.setError("Veuillez saisir de nouveau votre nouveau mot de passe");
        } else if (!pwdNR.equals(pwdN)) {
            confirm_new_pwd.requestFocus();
            confirm_new_pwd.setError("Les mots de passe ne correspondent pas");
        } else
            verif = true;

        return verif;
    }

    private void selectImage() {
        // Only the gallery is opened from here, and its result comes back to onActivityResult with
        // GALLERY_REQUEST.
        galleryPhoto = new GalleryPhoto(getActivity().getApplicationContext());
        startActivityForResult(galleryPhoto.openGalleryIntent(), GALLERY_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pickers are ignored, and neither branch runs.
        if (resultCode == Activity.RESULT_OK) {
            if ((requestCode == CAMERA_REQUEST)) {
                // On the camera path the picture is the bitmap found in the result's "data" extra.
                Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
                // A name built from the current time in milliseconds gives each picture its own
                // cache file.
                mStrFile = getActivity().getCacheDir() + "/"
                        + System.currentTimeMillis() + ".jpg";

                File destination = new File(mStrFile);
                FileOutputStream fo;
                try {
                    destination.createNewFile();
                    fo = new FileOutputStream(destination);
                    // The file on disk is written as a JPEG at quality 80.
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fo);
                    fo.flush();
                    fo.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The upload starts only if the file exists; write errors are only printed, so a
                // failed write usually leaves nothing to upload.
                if (destination.exists()) {
                    new UploadImage().execute();
                }
            } else if (requestCode == GALLERY_REQUEST) {
                Uri uri = data.getData();
                galleryPhoto.setPhotoUri(uri);
                String photoPath = galleryPhoto.getPath();
                Bitmap bitmap;
                try {
                    // The app's own photoUtils ImageLoader decodes the gallery file at a requested
                    // size of 512 by 512; if it throws FileNotFoundException, a toast is shown and
                    // nothing is uploaded.
                    bitmap = com.norlano.totalcarcare.photoUtils.ImageLoader.init().from(photoPath).requestSize(512, 512).getBitmap();
                    mStrFile = getActivity().getCacheDir() + "/"
                            + System.currentTimeMillis() + ".jpg";
                    File destination = new File(mStrFile);
                    FileOutputStream fo;
                    try {
                        destination.createNewFile();
                        fo = new FileOutputStream(destination);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fo);
                        fo.flush();
                        fo.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (destination.exists()) {
                        new UploadImage().execute();
                    }

                } catch (FileNotFoundException e) {
                    Toast.makeText(
                            getActivity().getApplicationContext(),
                            "Problème de téléchargement d'images, veuillez réessayer plus tard",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies every field into user and sends it through UserDao.editUser. A date is kept only when
     * DateConvertor.dateToSave returns non-null without throwing; otherwise that date is saved as
     * an empty string.
     */
    private void updateProfil() {
        String strName = fullName.getText().toString();
        // The email comes from a view that editPorfileView never enables, so the value loaded at
        // start is saved again.
        String strMail = emailAddress.getText().toString();
        String strPhone = mobileNumber.getText().toString();
        String strBirth = "";
        try {
            if (DateConvertor.dateToSave(birthDate.getText().toString()) != null) {
                strBirth = birthDate.getText().toString();
            }
        } catch (Exception E) {
        }
        String strAdresse = "";
        if (city.getText().toString() != null) {
            strAdresse = city.getText().toString();
        }
        String strPermis = licenceNumber.getText().toString();
        String strDatePermis = "";
        try {
            if (DateConvertor.dateToSave(licenceIssueDate.getText()
                    .toString()) != null) {
                strDatePermis = licenceIssueDate.getText().toString();
            }
        } catch (Exception E) {
        }
        user.setUser_fullname(strName);
        user.setUser_birthday(strBirth);
        user.setUser_address(strAdresse);
        user.setUser_phone(strPhone);
        user.setUser_email(strMail);
        user.setUser_num_permis(strPermis);
        user.setUser_date_permis(strDatePermis);
        Log.e("user update", user + " ");
        UserDao dao = new UserDao(getActivity());
        dao.editUser(user);
    }

    /**
     * Uploads the file at mStrFile on a background thread and, on success, updates the stored user
     * and refreshes the shown picture.
     */
    class UploadImage extends AsyncTask<String, String, String> {
        // Taken when the picture is picked: the user may leave this screen before the upload ends.
        final MainActivity activity = (MainActivity) getActivity();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            UserDao dao = new UserDao(activity);
            // The result is passed as "Oui" or "Non", and onPostExecute compares against these
            // exact strings.
            boolean uploaded = dao.uploadImage(mStrFile);
            String ret = "Non";
            if (uploaded)
                ret = "Oui";
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            System.out.println("reponse = " + result);
            if (result.equals("Oui")) {
                DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(false)
                        .cacheOnDisk(false)
                        .showImageOnFail(R.drawable.icon_profile)
                        .showImageOnLoading(R.drawable.icon_profile).build();
                UserDao dao = new UserDao(activity);
                // The new image URL is built only from the user id, so every upload for the same
                // user reuses one URL.
                user.setUser_image("http://www.service-host.example/media/images/clients/img/USER_IMG_"
                        + user.getId() + ".jpg");
                // The updated user is saved locally so later reads of it get the new image URL.
                dao.saveUserLocal(user);
                // Removing the disc-cache entry for that URL forces the loader to fetch the new
                // picture instead of the old one.
                File imageFile = ImageLoader.getInstance().getDiscCache().get(user.getUser_image());
                if (imageFile.exists()) {
                    imageFile.delete();
                }
                ImageLoader.getInstance().displayImage(user.getUser_image(), profileImage, defaultOptions);
                // The activity's refresh is called before the profile image is displayed again.
                activity.refresh();
                img = (CircleImageView) activity
                        .findViewById(R.id.picture_profile);
                ImageLoader.getInstance().displayImage(user.getUser_image(), profileImage, defaultOptions);
            } else if (result.equals("Non")) {
                Toast.makeText(
                        activity.getApplicationContext(),
                        "Problème de téléchargement de l'image, veuillez réessayer plus tard",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }


}
