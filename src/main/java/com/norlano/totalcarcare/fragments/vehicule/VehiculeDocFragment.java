/*
 * Shows and edits three document records for the vehicle selected on the home screen: Vignette,
 * Assurance and Visite Technique. Each record has a date, an amount and an optional reminder.
 * onCreateView binds the views and makes each date label forward taps to its picker button.
 * onStart reads the stored operations and reminders through the DAOs, fills the labels and amount
 * fields, then wires the edit controls and pickers. Save writes the dates onto the vehicle,
 * creates or updates one Operation per filled amount, returns the screen to read-only and opens a
 * recap dialog, whose OK replaces the stored reminders through addRappel.
 */
package com.norlano.totalcarcare.fragments.vehicule;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norlano.totalcarcare.R;
import com.norlano.totalcarcare.dao.OperationDao;
import com.norlano.totalcarcare.dao.RappelDocumentDao;
import com.norlano.totalcarcare.entities.Operation;
import com.norlano.totalcarcare.entities.RappelDocument;
import com.norlano.totalcarcare.entities.Vehicule;
import com.norlano.totalcarcare.fragments.HomeFragment;
import com.norlano.totalcarcare.utils.DateConvertor;
import com.norlano.totalcarcare.utils.Utils;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.CheckBox;
import com.rey.material.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds the views and cached records shared by onStart, the save handler, the pickers and the
 * recap dialog. Every listener is an anonymous inner class that reads these fields when it runs,
 * not when it was registered. Category codes 1, 2 and 3 pair with Assurance, Vignette and Visite
 * Technique in every query, constructor and reminder note in this class.
 */
public class VehiculeDocFragment extends Fragment {


    /**
     * Vehicle being edited. It is reassigned from HomeFragment.selectedVehicule in both
     * onCreateView and onStart, so each start uses whatever vehicle is selected at that moment.
     * Its getId_server value keys most DAO calls here.
     */
    Vehicule selectedCar;

    /**
     * The first three open the document date pickers. The rappel ones open a date picker followed
     * by a time picker for the reminder. Outside edit mode the first three are invisible.
     */
    public TextView btn_vignette, btn_assurance, btn_tech, btn_rappel_vignette, btn_rappel_assurance, btn_rappel_tech;
    public Button btnSave, btnCancel;
    public LinearLayout layout_rappel_vignette, layout_rappel_assurance, layout_rappel_tech;
    public CheckBox checkVignette, checkAssurance, checkTech;
    /**
     * Each tv_date_* holds either a dd/MM/yyyy date or the literal text non définie. The save
     * handler, show() and the recap OK button all branch on that literal, so the placeholder must
     * be spelled identically wherever it is written and compared.
     */
    public android.widget.TextView tv_date_vignette, tv_date_assurance, tv_date_visite, tv_rappel_vignette, tv_rappel_assurance, tv_rappel_visite;
    public ImageView divider_date_vignette, divider_date_assurance, divider_date_visite;
    /**
     * Pattern the six pickers use to write into the labels; the save handler later passes these
     * label texts to DateConvertor.dateToSave.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    public Date date_obtention_vignette, date_obtention_assurance, date_obtention_visite, date_rappel_vignette, date_rappel_assurance, date_rappel_visite;
    /**
     * The ob_* fields are rebuilt by addRappel and are left null when their date is empty. The
     * rappelOb* fields hold what onStart loaded for each subject, or null when no reminder is
     * stored.
     */
    RappelDocument ob_vignette, ob_assurance, ob_dateteck, rappelObVignette, rappelObAssurance, rappelObVisite;
    EditText et_vignette, et_assurance, et_tech;
    ImageButton btnEdit;
    /**
     * daoDeps is replaced in onStart and again inside each save. The dep* fields cache the
     * Operation found per category in onStart; a null dep* is what makes save insert rather than
     * update.
     */
    OperationDao daoDeps;
    Operation depVignette, depAssurance, depVisite;

    /**
     * Inflates the layout and binds every view into the fields. Data loading is left to onStart,
     * so it reruns each time the fragment becomes visible again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vehicule_doc, container, false);
        selectedCar = HomeFragment.selectedVehicule;
        checkVignette = (CheckBox) rootView.findViewById(R.id.checkbox_rappel_vignette);
        checkAssurance = (CheckBox) rootView.findViewById(R.id.checkbox_rappel_assurance);
        checkTech = (CheckBox) rootView.findViewById(R.id.checkbox_rappel_tech);
        btn_vignette = (TextView) rootView.findViewById(R.id.btn_vignette);
        divider_date_vignette = (ImageView) rootView.findViewById(R.id.divider_date_vignette);
        divider_date_assurance = (ImageView) rootView.findViewById(R.id.divider_date_assurance);
        divider_date_visite = (ImageView) rootView.findViewById(R.id.divider_date_visite);
        btn_assurance = (TextView) rootView.findViewById(R.id.btn_assurance);
        btn_tech = (TextView) rootView.findViewById(R.id.btn_visite_tech);
        et_vignette = (EditText) rootView.findViewById(R.id.et_vignette);
        et_assurance = (EditText) rootView.findViewById(R.id.et_assurance);
        et_tech = (EditText) rootView.findViewById(R.id.et_rappel_tech);
        btn_rappel_vignette = (TextView) rootView.findViewById(R.id.btn_rappel_vignette);
        btn_rappel_assurance = (TextView) rootView.findViewById(R.id.btn_rappel_assurance);
        btn_rappel_tech = (TextView) rootView.findViewById(R.id.btn_rappel_tech);
        layout_rappel_vignette = (LinearLayout) rootView.findViewById(R.id.layout_rappel_vignette);
        layout_rappel_assurance = (LinearLayout) rootView.findViewById(R.id.layout_rappel_assurance);
        layout_rappel_tech = (LinearLayout) rootView.findViewById(R.id.layout_rappel_tech);
        btnSave = (Button) rootView.findViewById(R.id.btn_save);
        btnCancel = (Button) rootView.findViewById(R.id.btn_cancel);
        btnEdit = (ImageButton) rootView.findViewById(R.id.btn_edit);
        tv_date_vignette = (android.widget.TextView) rootView.findViewById(R.id.date_vignette);
        tv_date_assurance = (android.widget.TextView) rootView.findViewById(R.id.date_assurence);
        tv_date_visite = (android.widget.TextView) rootView.findViewById(R.id.date_tech);
        tv_rappel_vignette = (android.widget.TextView) rootView.findViewById(R.id.date_rappel_vignette);
        tv_rappel_assurance = (android.widget.TextView) rootView.findViewById(R.id.date_rappel_assurance);
        tv_rappel_visite = (android.widget.TextView) rootView.findViewById(R.id.date_rappel_tech);
        // Date labels start disabled. A disabled view does not deliver clicks, so the forwarding
        // listeners below only fire after the edit button enables the labels.
        tv_date_vignette.setEnabled(false);
        tv_date_assurance.setEnabled(false);
        tv_date_visite.setEnabled(false);

        // Tapping a date label behaves like tapping its picker button: performClick runs whatever
        // listener loadDatePicker has attached to that button by then.
        tv_date_vignette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_vignette.performClick();
            }
        });

        tv_date_assurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_assurance.performClick();
            }
        });

        tv_date_visite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btn_tech.performClick();
            }
        });


        return rootView;
    }

    /**
     * Reloads the screen from storage in read-only state, then attaches the listeners. The order
     * matters: the reminder checkboxes are set checked here before loadBtnControl first registers
     * their change listeners, so on the first start that setChecked does not reopen the reminder
     * layouts.
     */
    @Override
    public void onStart() {


        super.onStart();


        selectedCar = HomeFragment.selectedVehicule;
        // Amount fields stay locked until the edit button is pressed.
        et_assurance.setEnabled(false);
        et_tech.setEnabled(false);
        et_vignette.setEnabled(false);
        OperationDao myDaoDeps = new OperationDao(getActivity());

        // Category 2 is the Vignette. Each getOperationByVehiculeCategory call here is a separate
        // query for the same vehicle and category. The label shows non définie when there is no
        // operation, when its date is the text null, or when the converted date contains
        // 00/00/0000; otherwise it shows the converted date. The amount field is cleared only when
        // there is no operation.
        if (myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "2") == null) {
            tv_date_vignette.setText("non définie");
            et_vignette.setText("");
        } else {

            // The stored date may be the four-character text null rather than a Java null, so it
            // is compared as a string.
            if (myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "2").getDate().equals("null")) {
                tv_date_vignette.setText("non définie");
            } else {
                // Save stores an undefined date as dateToSave("00/00/0000"). Seeing 00/00/0000
                // here therefore turns it back into non définie, so the placeholder survives a
                // save and reload.
                if (DateConvertor.secondDateToShow(myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "2").getDate()).indexOf("00/00/0000") != -1) {
                    tv_date_vignette.setText("non définie");
                } else {
                    tv_date_vignette.setText(DateConvertor.secondDateToShow(myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "2").getDate()));
                }
            }
        }

        // Same three-step check for category 1, the Assurance.
        if (myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "1") == null) {
            tv_date_assurance.setText("non définie");
            et_assurance.setText("");
        } else {

            if (myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "1").getDate().equals("null")) {
                tv_date_assurance.setText("non définie");
            } else {
                if (DateConvertor.secondDateToShow(myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "1").getDate()).indexOf("00/00/0000") != -1) {
                    tv_date_assurance.setText("non définie");
                } else {
                    tv_date_assurance.setText(DateConvertor.secondDateToShow(myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "1").getDate()));
                }
            }
        }

        // Same three-step check for category 3, the Visite Technique.
        if (myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "3") == null) {
            tv_date_visite.setText("non définie");
            et_tech.setText("");
        } else {

            if (myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "3").getDate().equals("null")) {
                tv_date_visite.setText("non définie");
            } else {
                if (DateConvertor.secondDateToShow(myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "3").getDate()).indexOf("00/00/0000") != -1) {
                    tv_date_visite.setText("non définie");
                } else {
                    tv_date_visite.setText(DateConvertor.secondDateToShow(myDaoDeps.getOperationByVehiculeCategory(selectedCar.getId_server(), "3").getDate()));
                }
            }
        }



        // Reminders are looked up by subject text and vehicle server id. These subject strings
        // match the ones addRappel writes with setSubject.
        rappelObVignette = new RappelDocumentDao(getActivity()).loadDoc("Vignette", selectedCar.getId_server());
        rappelObAssurance = new RappelDocumentDao(getActivity()).loadDoc("Assurance", selectedCar.getId_server());
        rappelObVisite = new RappelDocumentDao(getActivity()).loadDoc("Visite Technique", selectedCar.getId_server());

        // A stored reminder shows its date and a checked box, but its layout is hidden so the
        // screen opens read-only.
        if (rappelObVignette != null) {
            tv_rappel_vignette.setText(DateConvertor.dateToShow(rappelObVignette.getDate()));
            checkVignette.setChecked(true);
            layout_rappel_vignette.setVisibility(View.GONE);
        }

        if (rappelObAssurance != null) {
            tv_rappel_assurance.setText(DateConvertor.dateToShow(rappelObAssurance.getDate()));
            checkAssurance.setChecked(true);
            layout_rappel_assurance.setVisibility(View.GONE);
        }

        if (rappelObVisite != null) {
            tv_rappel_visite.setText(DateConvertor.dateToShow(rappelObVisite.getDate()));
            checkTech.setChecked(true);
            layout_rappel_tech.setVisibility(View.GONE);
        }


        // Prices come from getOperationByCategory with the same codes. The results are kept in
        // dep* so the save handler can tell an insert from an update.
        daoDeps = new OperationDao(getActivity());
        depVignette = daoDeps.getOperationByCategory(selectedCar.getId_server(), "2");
        depAssurance = daoDeps.getOperationByCategory(selectedCar.getId_server(), "1");
        depVisite = daoDeps.getOperationByCategory(selectedCar.getId_server(), "3");
        System.out.println("" + depVignette + depAssurance + depVisite);
        // The amount is printed with three decimals in the default locale, and any comma is turned
        // into a dot. A price of 12.5 therefore reads 12.500 even where the locale would print
        // 12,500, which keeps the text readable by Double.parseDouble on save.
        if (depVignette != null) {

            et_vignette.setText("" + String.format("%.3f", depVignette.getPrice()).replace(",", "."));
        }
        if (depAssurance != null) {
            et_assurance.setText("" + String.format("%.3f", depAssurance.getPrice()).replace(",", "."));
        }
        if (depVisite != null) {
            et_tech.setText("" + String.format("%.3f", depVisite.getPrice()).replace(",", "."));
        }

        // Both calls only attach listeners. They run on every onStart, each time replacing the
        // listeners already set on the same views.
        loadBtnControl();
        loadDatePicker();

        // With connectivity, writes the three dates onto selectedCar, then saves or edits one
        // Operation per non-empty amount. Without connectivity, only a message is shown. In both
        // cases it then opens the recap dialog and returns every control to read-only.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                OperationDao daoDep;

                // Dividers are hidden first here; the cancel handler hides the same dividers at
                // its end.
                divider_date_vignette.setVisibility(View.INVISIBLE);
                divider_date_assurance.setVisibility(View.INVISIBLE);
                divider_date_visite.setVisibility(View.INVISIBLE);

                Utils.getUser(getActivity()).getId();
                if (Utils.checkConnectivity(getActivity())) {


                    // The placeholder becomes dateToSave("00/00/0000"), the value onStart later
                    // reads back as non définie.
                    if (tv_date_vignette.getText().toString().indexOf("non définie") != -1) {
                        selectedCar.setVignette(DateConvertor.dateToSave("00/00/0000"));
                    } else {

                        selectedCar.setVignette(DateConvertor.dateToSave(tv_date_vignette.getText().toString()));
                    }

                    if (tv_date_assurance.getText().toString().indexOf("non définie") != -1) {
                        selectedCar.setAssurance(DateConvertor.dateToSave("00/00/0000"));
                    } else {

                        selectedCar.setAssurance(DateConvertor.dateToSave(tv_date_assurance.getText().toString()));
                    }


                    if (tv_date_visite.getText().toString().indexOf("non définie") != -1) {
                        selectedCar.setVisite_technique(DateConvertor.dateToSave("00/00/0000"));
                    } else {

                        selectedCar.setVisite_technique(DateConvertor.dateToSave(tv_date_visite.getText().toString()));
                    }
                    // Fresh DAO used in the edit branches to re-read existing operations before
                    // changing them.
                    daoDeps = new OperationDao(getActivity());
/////////////////////////////////////Vignette//////////////////////////////////////////////
                    if (!et_vignette.getText().toString().isEmpty())
                    {
                        // An empty amount skips this category entirely and leaves any stored
                        // operation untouched. Double.parseDouble throws NumberFormatException for
                        // text it cannot read, for example 12,5, and no handler in this method
                        // catches it.
                        daoDep = new OperationDao(getActivity());
                        // No operation was found in onStart, so a new one is built. It carries the
                        // Vignette label, the typed price, this vehicle's server id, category 2
                        // and the label date plus 23:00:00, then is saved. Assigning depVignette
                        // means a second save in the same session takes the edit branch.
                        if (depVignette == null) {
                            Log.i("TAG", "new operation");
                            depVignette = new Operation("Vignette", Double.parseDouble(et_vignette.getText().toString()), selectedCar.getId_server(), 0, 0, 0, 2, DateConvertor.dateToSave(tv_date_vignette.getText().toString() + " 23:00:00"));
                            daoDep.saveOperationVehicule(depVignette);
                        } else {
                            Log.i("TAG", "operation");
                            // The existing row is re-read from storage. Its comment, price and
                            // date are then overwritten and passed to editOperationVehicule.
                            depVignette = daoDeps.getOperationByCategory(selectedCar.getId_server(), "2");
                            depVignette.setComment("Vignette");
                            depVignette.setPrice(Double.parseDouble(et_vignette.getText().toString()));
                            depVignette.setId_server(depVignette.getId_server());
                            depVignette.setDate(DateConvertor.dateToSave(tv_date_vignette.getText().toString() + " 23:00:00"));
                            daoDep.editOperationVehicule(depVignette);
                        }
                    }
////////////////////////////////////Assurance////////////////////////////////	
                    if (!et_assurance.getText().toString().isEmpty())
                    {
                        // Same insert-or-edit flow for the Assurance, category 1.
                        daoDep = new OperationDao(getActivity());
                        if (depAssurance == null) {
                            depAssurance = new Operation("Assurance", Double.parseDouble(et_assurance.getText().toString()), selectedCar.getId_server(), 0, 0, 0, 1, DateConvertor.dateToSave(tv_date_assurance.getText().toString() + " 23:00:00"));
                            daoDep.saveOperationVehicule(depAssurance);
                        } else {
                            depAssurance = daoDeps.getOperationByCategory(selectedCar.getId_server(), "1");
                            depAssurance.setComment("Assurance");
                            depAssurance.setPrice(Double.parseDouble(et_assurance.getText().toString()));
                            depAssurance.setId_server(depAssurance.getId_server());

                            depAssurance.setDate(DateConvertor.dateToSave(tv_date_assurance.getText().toString() + " 23:00:00"));
                            daoDep.editOperationVehicule(depAssurance);
                        }
                    }	
					/////////////////////////////////////Visite Technique//////////////////////
                    if (!et_tech.getText().toString().isEmpty())
                    {
                        // Same insert-or-edit flow for the Visite Technique, category 3.
                        daoDep = new OperationDao(getActivity());
                        if (depVisite == null) {
                            depVisite = new Operation("Visite Technique", Double.parseDouble(et_tech.getText().toString()), selectedCar.getId_server(), 0, 0, 0, 3, DateConvertor.dateToSave(tv_date_visite.getText().toString() + " 23:00:00"));
                            daoDep.saveOperationVehicule(depVisite);
                        } else {
                            depVisite = daoDeps.getOperationByCategory(selectedCar.getId_server(), "3");
                            depVisite.setComment("Visite Technique");
                            depVisite.setPrice(Double.parseDouble(et_tech.getText().toString()));
                            depVisite.setId_server(depVisite.getId_server());
                            depVisite.setDate(DateConvertor.dateToSave(tv_date_visite.getText().toString() + " 23:00:00"));
                            daoDep.editOperationVehicule(depVisite);
                        }
                    }
                }	
					else {
                    Utils.showMessage(getActivity(), "connexion impossible");
                }


                // Runs whether or not the connectivity branch wrote anything. The recap's OK
                // button then stores reminders from the current label texts.
                show();
                // Mirrors the cancel handler's read-only state. The btn_* views become INVISIBLE
                // rather than GONE, so their space in the layout is kept.
                btnSave.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                checkVignette.setVisibility(View.GONE);
                checkAssurance.setVisibility(View.GONE);
                checkTech.setVisibility(View.GONE);
                btn_vignette.setVisibility(View.INVISIBLE);
                btn_assurance.setVisibility(View.INVISIBLE);
                btn_tech.setVisibility(View.INVISIBLE);
                tv_date_vignette.setEnabled(false);
                tv_date_assurance.setEnabled(false);
                tv_date_visite.setEnabled(false);
                layout_rappel_vignette.setVisibility(View.GONE);
                layout_rappel_assurance.setVisibility(View.GONE);
                layout_rappel_tech.setVisibility(View.GONE);
                et_assurance.setEnabled(false);
                et_tech.setEnabled(false);
                et_vignette.setEnabled(false);
            }
        });


    }

    /**
     * Attaches six pickers. Three set the document dates: they accept only a moment later than now
     * and write it as dd/MM/yyyy into the matching label. Three set reminders: after a future date
     * they open a time picker and write date, hour and minute into the matching reminder label.
     */
    public void loadDatePicker() {
        btn_vignette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        Date now = new Date();
                        // Both sides are truncated to whole seconds before comparing, so a pick
                        // must fall in a later second than now to be written. Example: now at
                        // 10:00:00.700 and a pick at 10:00:00.900 become the same second and count
                        // as not later. A failed pick leaves the label unchanged.
                        long datesystem = Calendar.getInstance().getTimeInMillis() / 1000;
                        long dateSaisie = dialog.getDate() / 1000;
                        if (dateSaisie > datesystem) {

                            tv_date_vignette.setText(sdf.format(dialog.getDate()));
                        } else {
                            // Reached only when the pick is not in a later second. The toast
                            // additionally needs the millisecond value to be earlier than now.
                            if (dialog.getDate() < now.getTime()) {
                                Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Base handling runs after the check, whether or not the label was
                        // updated.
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
                // newInstance wraps the overridden builder, so OK on this dialog reaches
                // onPositiveActionClicked above. The dialog is shown through the fragment manager
                // with no tag.
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getFragmentManager(), null);
            }
        });

        // Same validation as the Vignette picker, writing into tv_date_assurance.
        btn_assurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        Date now = new Date();
                        long datesystem = Calendar.getInstance().getTimeInMillis() / 1000;
                        long dateSaisie = dialog.getDate() / 1000;
                        if (dateSaisie > datesystem) {

                            tv_date_assurance.setText(sdf.format(dialog.getDate()));
                        } else {
                            if (dialog.getDate() < now.getTime()) {
                                Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();
                            }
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
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getFragmentManager(), null);
            }
        });

        // Same validation, writing into tv_date_visite.
        btn_tech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
                        Date now = new Date();
                        long dateSystem = Calendar.getInstance().getTimeInMillis() / 1000;
                        long dateSaisie = dialog.getDate() / 1000;
                        if (dateSaisie > dateSystem) {

                            tv_date_visite.setText(sdf.format(dialog.getDate()));
                        } else {
                            if (dialog.getDate() < now.getTime()) {
                                Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();

                            }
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
                DialogFragment fragment = DialogFragment.newInstance(builder);
                fragment.show(getFragmentManager(), null);
            }
        });

        // Reminder picker. A date that is not strictly after now in milliseconds shows the toast.
        // A later date opens a second dialog, a time picker, whose result is written together with
        // the chosen date.
        btn_rappel_vignette.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        // Declared final so the nested time builder can still read the chosen date
                        // when its own OK is pressed.
                        final DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                        Date now = new Date();
                        if (dialog.getDate() <= now.getTime()) {
                            Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();

                        } else {
                            if (dialog.getDate() > now.getTime()) {
                                TimePickerDialog.Builder timeBuilder = new TimePickerDialog.Builder() {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        TimePickerDialog timeDialog = (TimePickerDialog) fragment.getDialog();

                                        int hours = timeDialog.getHour();
                                        int minutes = timeDialog.getMinute();
                                        // Hour and minute are joined without padding, so
                                        // 25/12/2030 at 9 h 5 reads 25/12/2030 9:5. The save
                                        // handler and show() read only the document date labels,
                                        // never this reminder label.
                                        tv_rappel_vignette.setText(sdf.format(dialog.getDate()) + " " + hours + ":" + minutes);

                                        super.onPositiveActionClicked(fragment);
                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                    }
                                };
                                timeBuilder.style(R.style.AppCompatAlertTimeStyle);
                                timeBuilder.positiveAction("OK")
                                        .negativeAction("ANNULER");
                                // The time dialog is shown from inside the date dialog's OK
                                // handler, before that handler's base call below.
                                DialogFragment fragmentTime1 = DialogFragment.newInstance(timeBuilder);
                                fragmentTime1.show(getFragmentManager(), null);
                            }

                        }


                        // Base handling of the date dialog runs in both branches, after the time
                        // picker has been requested in the valid one.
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


                fragment.show(getFragmentManager(), null);
            }
        });

        // Same date-then-time flow for the Assurance reminder label.
        btn_rappel_assurance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        final DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                        Date now = new Date();
                        if (dialog.getDate() <= now.getTime()) {
                            Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();

                        } else {
                            if (dialog.getDate() > now.getTime()) {
                                TimePickerDialog.Builder timeBuilder = new TimePickerDialog.Builder() {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        TimePickerDialog timeDialog = (TimePickerDialog) fragment.getDialog();

                                        int hours = timeDialog.getHour();
                                        int minutes = timeDialog.getMinute();

                                        tv_rappel_assurance.setText(sdf.format(dialog.getDate()) + " " + hours + ":" + minutes);

                                        super.onPositiveActionClicked(fragment);
                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                    }
                                };
                                timeBuilder.style(R.style.AppCompatAlertTimeStyle);
                                timeBuilder.positiveAction("OK")
                                        .negativeAction("ANNULER");
                                DialogFragment fragmentTime1 = DialogFragment.newInstance(timeBuilder);
                                fragmentTime1.show(getFragmentManager(), null);
                            }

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
                DialogFragment fragment = DialogFragment.newInstance(builder);


                fragment.show(getFragmentManager(), null);
            }
        });

        // Same date-then-time flow for the Visite Technique reminder label.
        btn_rappel_tech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.Builder builder = new DatePickerDialog.Builder() {
                    @Override
                    public void onPositiveActionClicked(DialogFragment fragment) {
                        final DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();

                        Date now = new Date();
                        if (dialog.getDate() <= now.getTime()) {
                            Toast.makeText(getActivity(), "date invalide", Toast.LENGTH_SHORT).show();

                        } else {
                            if (dialog.getDate() > now.getTime()) {
                                TimePickerDialog.Builder timeBuilder = new TimePickerDialog.Builder() {
                                    @Override
                                    public void onPositiveActionClicked(DialogFragment fragment) {
                                        TimePickerDialog timeDialog = (TimePickerDialog) fragment.getDialog();

                                        int hours = timeDialog.getHour();
                                        int minutes = timeDialog.getMinute();

                                        tv_rappel_visite.setText(sdf.format(dialog.getDate()) + " " + hours + ":" + minutes);

                                        super.onPositiveActionClicked(fragment);
                                    }

                                    @Override
                                    public void onNegativeActionClicked(DialogFragment fragment) {
                                        super.onNegativeActionClicked(fragment);
                                    }
                                };
                                timeBuilder.style(R.style.AppCompatAlertTimeStyle);
                                timeBuilder.positiveAction("OK")
                                        .negativeAction("ANNULER");
                                DialogFragment fragmentTime1 = DialogFragment.newInstance(timeBuilder);
                                fragmentTime1.show(getFragmentManager(), null);
                            }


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
                DialogFragment fragment = DialogFragment.newInstance(builder);


                fragment.show(getFragmentManager(), null);
            }
        });
    }

    /**
     * Wires edit, cancel and the three reminder checkboxes. Edit and cancel toggle largely the
     * same set of views between editable and read-only.
     */
    public void loadBtnControl() {
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Edit mode: save and cancel appear, amount fields and date labels become usable,
                // and picker buttons and dividers show. The checkboxes are hidden in this state as
                // well.
                btnSave.setVisibility(View.VISIBLE);
                btnCancel.setVisibility(View.VISIBLE);
                checkVignette.setVisibility(View.GONE);
                checkAssurance.setVisibility(View.GONE);
                checkTech.setVisibility(View.GONE);
                et_assurance.setEnabled(true);
                et_tech.setEnabled(true);
                et_vignette.setEnabled(true);
                btn_vignette.setVisibility(View.VISIBLE);
                btn_assurance.setVisibility(View.VISIBLE);
                btn_tech.setVisibility(View.VISIBLE);
                tv_date_vignette.setEnabled(true);
                tv_date_assurance.setEnabled(true);
                tv_date_visite.setEnabled(true);
                divider_date_vignette.setVisibility(View.VISIBLE);
                divider_date_assurance.setVisibility(View.VISIBLE);
                divider_date_visite.setVisibility(View.VISIBLE);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to read-only without writing anything. Typed amounts and picked dates
                // remain displayed in the views.
                btnSave.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                checkVignette.setVisibility(View.GONE);
                checkAssurance.setVisibility(View.GONE);
                checkTech.setVisibility(View.GONE);
                btn_vignette.setVisibility(View.INVISIBLE);
                btn_assurance.setVisibility(View.INVISIBLE);
                btn_tech.setVisibility(View.INVISIBLE);
                tv_date_vignette.setEnabled(false);
                tv_date_assurance.setEnabled(false);
                tv_date_visite.setEnabled(false);
                divider_date_vignette.setVisibility(View.INVISIBLE);
                divider_date_assurance.setVisibility(View.INVISIBLE);
                divider_date_visite.setVisibility(View.INVISIBLE);
                et_assurance.setEnabled(false);
                et_tech.setEnabled(false);
                et_vignette.setEnabled(false);
                layout_rappel_vignette.setVisibility(View.GONE);
                layout_rappel_assurance.setVisibility(View.GONE);
                layout_rappel_tech.setVisibility(View.GONE);
            }
        });

        // Checking a reminder box reveals its reminder layout and unchecking hides it. Because
        // onStart re-registers this listener each time, later onStart runs that set the box
        // checked also trigger it.
        checkVignette.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layout_rappel_vignette.setVisibility(View.VISIBLE);
                } else {
                    layout_rappel_vignette.setVisibility(View.GONE);
                }

            }
        });


        checkAssurance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layout_rappel_assurance.setVisibility(View.VISIBLE);
                } else {
                    layout_rappel_assurance.setVisibility(View.GONE);
                }

            }
        });

        checkTech.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layout_rappel_tech.setVisibility(View.VISIBLE);
                } else {
                    layout_rappel_tech.setVisibility(View.GONE);
                }

            }
        });

    }

    /**
     * Rebuilds the three reminder documents from the date strings, then replaces the vehicle's
     * stored reminders. Each document is created on first use, filled when its date string is
     * non-empty and set to null when it is empty. saveRappel may therefore receive any mix of null
     * and filled documents.
     */
    public void addRappel(RappelDocument ob, String type, String subject, String datevignette, String dateassurance, String dateteck) {


        if (ob_vignette == null) {
            ob_vignette = new RappelDocument();
        }

        if (ob_assurance == null) {
            ob_assurance = new RappelDocument();
        }

        if (ob_dateteck == null) {
            ob_dateteck = new RappelDocument();
        }


        // The date is converted and then suffixed with 12:00. The note carries category code 2,
        // the same code the Vignette Operation uses. The synchronised, deleted and server id
        // values all start at 0.
        if (!datevignette.equals("")) {

            ob_vignette.setDate(DateConvertor.dateToSave(datevignette) + " 12:00");
            ob_vignette.setSubject("Vignette");
            ob_vignette.setNote("2");
            ob_vignette.setVehicule_id(selectedCar.getId_server());
            ob_vignette.setSynchronised(0);
            ob_vignette.setDeleted(0);
            ob_vignette.setId_server(0);
        } else {
            // Nulling the field means the next call builds a fresh object for this slot.
            ob_vignette = null;
        }
        if (!dateassurance.equals("")) {

            // Same filling for the Assurance slot, with note 1.
            ob_assurance.setDate(DateConvertor.dateToSave(dateassurance) + " 12:00");
            ob_assurance.setSubject("Assurance");
            ob_assurance.setNote("1");
            ob_assurance.setVehicule_id(selectedCar.getId_server());
            ob_assurance.setSynchronised(0);
            ob_assurance.setDeleted(0);
            ob_assurance.setId_server(0);
        } else {
            ob_assurance = null;
        }


        if (!dateteck.equals("")) {

            // Same filling for the Visite Technique slot, with note 3.
            ob_dateteck.setDate(DateConvertor.dateToSave(dateteck) + " 12:00");
            ob_dateteck.setSubject("Visite Technique");
            ob_dateteck.setNote("3");
            ob_dateteck.setVehicule_id(selectedCar.getId_server());
            ob_dateteck.setSynchronised(0);
            ob_dateteck.setDeleted(0);
            ob_dateteck.setId_server(0);
        } else {
            ob_dateteck = null;
        }


        // Deletion by the vehicle's server id runs before the save. saveRappel receives the type
        // code and the vehicle's local id as a long, not its server id.
        RappelDocumentDao daoRapp = new RappelDocumentDao(getActivity());
        daoRapp.deleteAllByNote(selectedCar.getId_server());
        daoRapp.saveRappel(ob_vignette, ob_assurance, ob_dateteck, type, selectedCar.getId().longValue());
    }

    /**
     * Builds the recap dialog from the current label texts. Each date is passed through
     * DateConvertor.subtractDay, and the placeholder is copied as is. Its OK button is the only
     * place in this class that calls addRappel.
     */
    private void show() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        View convertView = getActivity().getLayoutInflater().inflate(R.layout.show_recap, null);
        alertDialog.setView(convertView);
        alertDialog.setNegativeButton(null, null);
        final android.widget.TextView date_vignette = (android.widget.TextView) convertView.findViewById(R.id.date_vignette);
        final android.widget.TextView date_assurence = (android.widget.TextView) convertView.findViewById(R.id.date_assurence);
        final android.widget.TextView date_teck = (android.widget.TextView) convertView.findViewById(R.id.date_teck);
        // Uses equals, unlike the save handler's indexOf, so only the exact placeholder text skips
        // subtractDay.
        if (!tv_date_vignette.getText().toString().equals("non définie")) {
            String date = DateConvertor.subtractDay(tv_date_vignette.getText().toString());
            date_vignette.setText(date);
        } else {
            date_vignette.setText(tv_date_vignette.getText().toString());
        }
        if (!tv_date_assurance.getText().toString().equals("non définie")) {

            String date = DateConvertor.subtractDay(tv_date_assurance.getText().toString());
            date_assurence.setText(date);
        } else {
            date_assurence.setText(tv_date_assurance.getText().toString());
        }

        if (!tv_date_visite.getText().toString().equals("non définie")) {
            String date = DateConvertor.subtractDay(tv_date_visite.getText().toString());
            date_teck.setText(date);
        } else {
            date_teck.setText(tv_date_visite.getText().toString());
        }


        Button ok = (Button) convertView.findViewById(R.id.btn_ok);


        final AlertDialog alert = alertDialog.create();
        // The other window attributes are copied first, so only width and height change to wrap
        // content before the dialog is shown.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alert.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        alert.getWindow().setAttributes(lp);

        alert.show();
        // Attached after show(). At click time it reads the labels again rather than reusing the
        // recap texts.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set de alltable saved informations avant ajouter une nouvelle..
                RappelDocumentDao daoRapp = new RappelDocumentDao(getActivity());
                // Stored info for this vehicle is cleared by server id before addRappel writes the
                // new reminders.
                daoRapp.deleteInfo(selectedCar.getId_server());
                String date_vignette, date_assurance, date_teck;
                // The placeholder maps to an empty string, which addRappel treats as no reminder
                // for that slot.
                if (tv_date_vignette.getText().toString().equals("non définie")) {
                    date_vignette = "";
                } else {
                    date_vignette = DateConvertor.subtractDay(tv_date_vignette.getText().toString());
                }
                if (tv_date_assurance.getText().toString().equals("non définie")) {
                    date_assurance = "";
                } else {
                    date_assurance = DateConvertor.subtractDay(tv_date_assurance.getText().toString());
                }
                if (tv_date_visite.getText().toString().equals("non définie")) {
                    date_teck = "";
                } else {
                    date_teck = DateConvertor.subtractDay(tv_date_visite.getText().toString());
                }
                // The type code VIG is passed through to saveRappel. The three dates are the
                // subtractDay results, matching what the recap showed.
                addRappel(rappelObVignette, "VIG", "Vignette", date_vignette, date_assurance, date_teck);


                // The dialog is dismissed only after the reminders have been written.
                alert.dismiss();


            }
        });

    }


}
