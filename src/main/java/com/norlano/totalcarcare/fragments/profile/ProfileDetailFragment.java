/*
 * Shows the logged-in user's login and account type, and lets an account of type "normal" change
 * its password through an inline form, or log out. onStart reads the user through Utils and wires
 * the four buttons. onClick switches between the profile view and the password form by swapping
 * visibilities, and on save runs isValideEntries before UserDao.editPassword. Logging out starts
 * LoginActivity with the extra "yes" set to true and finishes the host activity.
 */
package com.norlano.totalcarcare.fragments.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norlano.totalcarcare.LoginActivity;
import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.dao.UserDao;
import com.norlano.totalcarcare.entities.User;
import com.norlano.totalcarcare.utils.Utils;

public class ProfileDetailFragment extends Fragment implements View.OnClickListener{
    private Button btn_logout, btnSave, cancel_update_pwd;

    private ImageButton btnEdit;
    private EditText login, password, newPwd, confirm_pwd;
    private TextView TxtoldPwd, TxtnewPwd, TxtConfirmPwd, typeCompte;


    private String valid_new_pwd;
    private String pwd, pwdConf;
    /**
     * Set in onStart; the save branch of onClick uses its login.
     */
    User user;

    public ProfileDetailFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View rootview = inflater.inflate(R.layout.fragment_detail_profile, container, false);
        btn_logout = (Button) rootview.findViewById(R.id.logout_button);
        btnEdit = (ImageButton) rootview.findViewById(R.id.btn_update_pwd);
        btnSave = (Button) rootview.findViewById(R.id.btn_profil_save_edit_pwd);
        cancel_update_pwd = (Button) rootview.findViewById(R.id.txt_btn_cancel_update_pwd);

        login = (EditText) rootview.findViewById(R.id.tv_login_profile);
        password = (EditText) rootview.findViewById(R.id.tv_pwd_profil);
        newPwd = (EditText) rootview.findViewById(R.id.tv_pwd_new_profil);
        confirm_pwd = (EditText) rootview.findViewById(R.id.tv_pwd_new_confirm_profil);
        TxtoldPwd = (TextView) rootview.findViewById(R.id.txt_old_pwd);
        TxtnewPwd = (TextView) rootview.findViewById(R.id.txt_new_pwd);
        TxtConfirmPwd = (TextView) rootview.findViewById(R.id.txt_new_confirm_pwd);
        typeCompte=(TextView) rootview.findViewById(R.id.type_compte);


        return rootview;

    }


    @Override
    public void onStart() {
        super.onStart();
        user = Utils.getUser(getActivity());
        login.setText(user.getUser_login());
        // Runs after layout, when login has a measured width, so the account-type label matches
        // the width of the login field.
        typeCompte.post(new Runnable() {
            @Override
            public void run() {
                typeCompte.setWidth(login.getWidth());
            }
        });

        typeCompte.setText(user.getAccount_type());

        // Any account type other than "normal" gets no edit button, so the password form cannot be
        // opened.
        if (!user.getAccount_type().equals("normal")){
            btnEdit.setVisibility(View.INVISIBLE);
        }


        btnEdit.setOnClickListener(this);
        btn_logout.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        cancel_update_pwd.setOnClickListener(this);

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update_pwd:
                // The open and cancel branches mirror each other: opening hides the edit and
                // logout buttons and shows the three labels, the three fields, save and cancel.
                btnEdit.setVisibility(View.GONE);
                TxtoldPwd.setVisibility(View.VISIBLE);
                TxtnewPwd.setVisibility(View.VISIBLE);
                TxtConfirmPwd.setVisibility(View.VISIBLE);
                password.setVisibility(View.VISIBLE);
                newPwd.setVisibility(View.VISIBLE);
                confirm_pwd.setVisibility(View.VISIBLE);
                btnSave.setVisibility(View.VISIBLE);
                cancel_update_pwd.setVisibility(View.VISIBLE);
                btn_logout.setVisibility(View.GONE);
                break;
            case R.id.txt_btn_cancel_update_pwd:
                btnEdit.setVisibility(View.VISIBLE);
                TxtoldPwd.setVisibility(View.GONE);
                TxtnewPwd.setVisibility(View.GONE);
                TxtConfirmPwd.setVisibility(View.GONE);
                password.setVisibility(View.GONE);
                newPwd.setVisibility(View.GONE);
                confirm_pwd.setVisibility(View.GONE);
                btnSave.setVisibility(View.GONE);
                cancel_update_pwd.setVisibility(View.GONE);
                btn_logout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_profil_save_edit_pwd:
                String pwdA = password.getText().toString();
                String pwdN = newPwd.getText().toString();
                String pwdNR = confirm_pwd.getText().toString();

                // The edit button reappears even when validation fails, while the form stays open
                // with an error on the failing field.
                btnEdit.setVisibility(View.VISIBLE);
                if (isValideEntries(pwdA, pwdN, pwdNR)) {
                    UserDao dao = new UserDao(getActivity());
                    // On success the new password goes through UserDao, and the screen returns to
                    // the plain profile layout.
                    dao.editPassword(user.getUser_login(), pwdA, pwdN);
                    btnEdit.setVisibility(View.VISIBLE);
                    TxtoldPwd.setVisibility(View.GONE);
                    TxtnewPwd.setVisibility(View.GONE);
                    TxtConfirmPwd.setVisibility(View.GONE);
                    password.setVisibility(View.GONE);
                    newPwd.setVisibility(View.GONE);
                    confirm_pwd.setVisibility(View.GONE);
                    btnSave.setVisibility(View.GONE);
                    cancel_update_pwd.setVisibility(View.GONE);
                    btn_logout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.logout_button:
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // finish() removes the profile screen from the back stack once LoginActivity is
                // started.
                intent.putExtra("yes", true);
                startActivity(intent);
                getActivity().finish();
                break;
            default:
                break;
        }
    }

    public boolean isAncieennEntries(String pwdA, String pwdN, String pwdNR) {
        SharedPreferences sp = getActivity().getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);

        return (!pwdA.equals(sp.getString("","")));

    }

    /**
     * Checks run in this order: the old password equals the value stored under "pass", then old,
     * new and confirmation are each non-empty, then the confirmation equals the new password. The
     * first failing check focuses its field, sets a French error message and returns false. For
     * example, a correct old password with new "abc" and confirmation "abd" fails only the last
     * check, so confirm_pwd gets the mismatch error.
     */
    public boolean isValideEntries(String pwdA, String pwdN, String pwdNR) {
        boolean valide = false;
        SharedPreferences sp = getActivity().getSharedPreferences("total_car_care_prefs", Context.MODE_PRIVATE);

        if (!pwdA.equals(sp.getString("pass", ""))) {
            password.requestFocus();

            password.setError("Votre ancien mot de passe est incorrect !");
        } else

        if (pwdA.isEmpty() || pwdA.equals("")) {
            password.requestFocus();
            password.setError("Veuillez saisir votre ancien mot de passe!");
        } else if (pwdN.isEmpty() || pwdN.equals("")) {
            newPwd.requestFocus();
            newPwd.setError("Veuillez saisir votre nouvelle mot de passe!");
        } else if (pwdNR.isEmpty() || pwdNR.equals("")) {
            confirm_pwd.requestFocus();
            confirm_pwd.setError("Veuillez saisir de nouveau votre nouveau mot de passe!");
        } else if (!pwdNR.equals(pwdN)) {
            confirm_pwd.requestFocus();
            confirm_pwd.setError("Les mots de passe ne correspondent pas!");
        } else {
            valide = true;
        }
        return valide;
    }

}
