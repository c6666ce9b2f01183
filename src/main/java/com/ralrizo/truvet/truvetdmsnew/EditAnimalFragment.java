/*
 * Builds the screen for adding or editing one animal record. It fills the inputs from a
 * DummyContent item looked up by the id argument, or leaves them blank for a new animal. onCreate
 * resolves the item and the user type. onCreateView binds the views, installs text watchers, the
 * delete check box and two date pickers, then fills the fields and attaches dropdown lists. The
 * type watcher rebuilds the breed list, while the sex watcher and the DOB picker both call
 * setFields to show or clear the calving date, milk status and lactation fields; the cycle status
 * field becomes a dropdown only after the user confirms a popup.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditAnimalFragment extends Fragment {

    /**
     * Bundle key for the id that onCreate looks up in DummyContent.ITEM_MAP to find the record
     * being edited.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Bundle key for the role string; a value equal to MANAGER, ignoring case, makes the delete
     * check box visible.
     */
    public static final String ARG_USER_TYPE = "user_type";

    /**
     * Last animal type seen by the type watcher; the breed list is rebuilt only when the text
     * differs from this, ignoring case. It starts as Cow to match the cow breed list a new animal
     * gets.
     */
    private String mInitialValue="Cow";

    /**
     * Last sex text seen by the sex watcher; because it starts empty, the first non-empty sex text
     * always triggers setFields.
     */
    private String mInitialSex="";
    /**
     * Shared by both date click handlers; each handler resets it to the current time before
     * reading its field's date.
     */
    Calendar mCalendar;
    DatePickerDialog mDatePickerDial;

    /**
     * Built in onCreateView as dd-MM-yyyy and non-lenient; setFields and both date handlers parse
     * with it.
     */
    SimpleDateFormat mSDF;

    TextView mCalveDate;
    TextView mDOB;
    TextView mEditAge;
    private AutoCompleteTextView mSpnAnimalType;
    private AutoCompleteTextView mSpnAnimalBreed;
    private AutoCompleteTextView mSpnMilkStatus;
    private TextView mLactNum;
    private AutoCompleteTextView mSpnAnimalSex;
    TextInputLayout mMilkStatusLt;
    TextInputLayout mCalveDateLt;
    TextInputLayout mLactNumLt;

    TextInputLayout mRemovalReason;
    TextInputLayout mCurrentCycleLt;
    /**
     * Static, so it belongs to the class rather than to one instance and holds the cycle view from
     * the most recent onCreateView call.
     */
    public static AutoCompleteTextView mTxtcurrentcycle;

    // The earliest supported date of birth, 01-01-1990, also when the DOB field is still empty.
    Date mSupportdob = new GregorianCalendar(1990, Calendar.JANUARY, 1).getTime();
    CheckBox mCheckBoxDelAnimal;

    /**
     * Set once the user confirms the cycle change popup; while it is true, taps on the cycle field
     * no longer build the popup.
     */
    private  boolean mConfirmEdit;

    private DummyContent.DummyItem mItem;


    private static String MANAGER = "MANAGER";
    private String mUserType;

    private boolean mOnClickCalled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mItem staying null means the screen adds a new animal.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItem = DummyContent.ITEM_MAP.get(getArguments().getString(ARG_ITEM_ID));
         }
        mUserType = getArguments().getString(ARG_USER_TYPE);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_edit_animal, container, false);

        // Reset for each new view, so a rebuilt view asks for confirmation again before the cycle
        // list is attached.
        mConfirmEdit=false;
        mCalveDate = rootView.findViewById(R.id.edit_calving_date);
        mDOB = rootView.findViewById(R.id.edit_dob);
        mEditAge = rootView.findViewById(R.id.text_age_detail);
        mSpnAnimalType = rootView.findViewById(R.id.edit_animal_type);
        mSpnAnimalBreed = rootView.findViewById(R.id.edit_animal_breed);
        mSpnMilkStatus = rootView.findViewById(R.id.edit_animal_milk_status);
        mLactNum = rootView.findViewById(R.id.edit_lact_num);
        mCurrentCycleLt=rootView.findViewById(R.id.cycle_status_txtlayout);
        mSpnAnimalSex = rootView.findViewById(R.id.edit_animal_sex);
        mCalveDateLt = rootView.findViewById(R.id.calving_date_txtlayout);
        mLactNumLt = rootView.findViewById(R.id.lact_num_txtlayout);
        mMilkStatusLt = rootView.findViewById(R.id.animal_milk_status_layout);
        mRemovalReason = rootView.findViewById(R.id.txt_reason_removal_layout);
        mTxtcurrentcycle=rootView.findViewById(R.id.edit_cycle_status);

        // Captured once so that the listeners below create their dialogs and toasts with this
        // fragment's context.
        final Context context = getContext();


        // Fires on every text change, including setText calls made while an item loads, so the
        // breed list follows the type even when the type is filled in by code.
        mSpnAnimalType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newSelection = mSpnAnimalType.getText().toString();

                if (!newSelection.equalsIgnoreCase(mInitialValue)) {
                    mInitialValue = newSelection;
                    initAnimalBreed(newSelection);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        mSpnAnimalSex.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newSelection = mSpnAnimalSex.getText().toString();

                // Example: loading a female animal sets the sex text, which differs from the empty
                // start value, so setFields runs with whatever DOB text is already in the field.
                if (!newSelection.equalsIgnoreCase(mInitialSex)) {
                    mInitialSex = newSelection;
                    setFields(mDOB.getText().toString(), newSelection);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mCheckBoxDelAnimal = rootView.findViewById(R.id.chkbox_del_animal);

        // The delete check box is offered only for an existing record.
        if (mItem != null) {
            mCheckBoxDelAnimal.setEnabled(true);
            mCheckBoxDelAnimal.setVisibility(View.VISIBLE);
        } else {
            mCheckBoxDelAnimal.setEnabled(false);
            mCheckBoxDelAnimal.setVisibility(View.GONE);
        }

        // Managers see the check box even when adding a new animal, overriding the hiding just
        // above.
        if (mUserType.equalsIgnoreCase(MANAGER)) {
            mCheckBoxDelAnimal.setEnabled(true);
            mCheckBoxDelAnimal.setVisibility(View.VISIBLE);
        }

        // Checking the box reveals the removal reason input, and unchecking hides it again.
        mCheckBoxDelAnimal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(compoundButton.isChecked()) {
                    mRemovalReason.setVisibility(View.VISIBLE);
                } else {
                    mRemovalReason.setVisibility(View.GONE);
                }
            }
        });

        // Must exist before the item fields are filled below: setting the sex text fires the sex
        // watcher, which calls setFields, and setFields parses with this format.
        mSDF = new SimpleDateFormat("dd-MM-yyyy");
        mSDF.setLenient(false);

        mCalveDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at today when the field is empty or cannot be parsed, and
                // otherwise at the stored calving date. A failed parse shows a toast but still
                // opens the picker.
                mCalendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(mCalveDate.getText())) {
                    try {
                        Date pdate = mSDF.parse(mCalveDate.getText().toString());
                        mCalendar.setTime(pdate);
                    } catch (ParseException exp) {
                        Toast.makeText(context, getResources().getString(R.string.invalid_date),
                                Toast.LENGTH_LONG).show();
                    }
                }
                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int monthOfYear = mCalendar.get(Calendar.MONTH);
                int year = mCalendar.get(Calendar.YEAR);

                mDatePickerDial = new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker,
                                                  int year, int monthOfYear,
                                                  int day) {
                                // The picker's month is zero-based, so 5 March 2020 arrives as
                                // monthOfYear 2 and is written as 5-3-2020 without zero padding.
                                // The dash-separated pattern still reads these single-digit
                                // fields.
                                mCalveDate.setText(day + "-"
                                        + (monthOfYear + 1) + "-" + year);
                                // Choosing a calving date fills the milk status with the milking
                                // string.
                                if (!TextUtils.isEmpty(mCalveDate.getText().toString())) {
                                    mSpnMilkStatus.setText(getString(R.string.milking));
                                } else {
                                    mSpnMilkStatus.setText("");
                                }
                            }
                        }, year, monthOfYear, day);
                mDatePickerDial.show();
            }
        });

        mDOB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendar = Calendar.getInstance();

                if (!TextUtils.isEmpty(mDOB.getText())) {
                    try {
                        // Sets the lower bound to 01-01-1990 again before the stored DOB is read,
                        // so the check in the picker compares against that date.
                        mSupportdob = mSDF.parse("01-01-1990");
                        Date pdate = mSDF.parse(mDOB.getText().toString());
                        mCalendar.setTime(pdate);
                    } catch (ParseException exp) {
                        Toast.makeText(context, getResources().getString(R.string.invalid_date),
                                Toast.LENGTH_LONG).show();
                    }
                }

                int day = mCalendar.get(Calendar.DAY_OF_MONTH);
                int monthOfYear = mCalendar.get(Calendar.MONTH);
                int year = mCalendar.get(Calendar.YEAR);

                mDatePickerDial = new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker,
                                                  int year, int monthOfYear,
                                                  int day) {
                                // The selected day keeps the current time of day from getInstance,
                                // so picking today gives a moment just before nowCalendar and is
                                // accepted.
                                Calendar selCalendar = Calendar.getInstance();
                                selCalendar.set(year, monthOfYear, day);
                                Calendar nowCalendar = Calendar.getInstance();
                                // Reject dates before the earliest supported date of birth
                                if (mSupportdob != null && selCalendar.getTime().before(mSupportdob)) {
                                    Toast.makeText(context,
                                            getResources().getString(R.string.yob_in_past_err),
                                            Toast.LENGTH_LONG).show();
                                    mDOB.setText("");
                                    mEditAge.setText("");
                                } else if (!nowCalendar.before(selCalendar)) {
                                    // Reached when the date is on or after the lower bound and not
                                    // later than now. The DOB text, the age between the two dates
                                    // and the female-only fields are all updated.
                                    mDOB.setText(day + "-"
                                            + (monthOfYear + 1) + "-" + year);
                                    mEditAge.setText(Utility.getDateDifferenceInDDMMYYYY(selCalendar.getTime(),
                                            nowCalendar.getTime()));
                                    setFields(mDOB.getText().toString(), mSpnAnimalSex.getText().toString());
                                } else {
                                    // A future date is refused, and both the DOB and the age are
                                    // cleared.
                                    Toast.makeText(context,
                                            getResources().getString(R.string.dob_in_future_err),
                                            Toast.LENGTH_SHORT).show();
                                    mDOB.setText("");
                                    mEditAge.setText("");
                                }
                            }
                        }, year, monthOfYear, day);
                mDatePickerDial.show();
            }
        });


        // Editing path: each input is filled from the item, and these setText calls fire the
        // watchers above as they go.
        if (mItem != null) {
            TextView editname = rootView.findViewById(R.id.edit_animal_name);
            editname.setText(mItem.animal_tag_name);
            // The type watcher still compares against the old mInitialValue here, so a Buffalo
            // item rebuilds the breeds before mInitialValue is set two lines below.
            mSpnAnimalType.setText(mItem.animal_type);
            mSpnAnimalBreed.setText(mItem.animal_breed);
            mDOB.setText(mItem.animal_dob);
            mInitialValue = mItem.animal_type;
            // The age stays empty when the stored DOB does not parse; this parser is a separate
            // default-lenient instance, not mSDF.
            String mStrAge = "";
            try {
                Date mdob = new SimpleDateFormat("dd-MM-yyyy").parse(mItem.animal_dob);
                Date today = new Date();
                mStrAge = Utility.getDateDifferenceInDDMMYYYY(mdob, today);

            } catch (ParseException exp) {
                //Do nothing
            }
            TextView editcalvedt = rootView.findViewById(R.id.edit_calving_date);
            TextView editlactnum = rootView.findViewById(R.id.edit_lact_num);

            TextView editage = rootView.findViewById(R.id.text_age_detail);
            editage.setText(mStrAge);

            mSpnAnimalSex.setText(mItem.animal_sex);
            mSpnMilkStatus.setText(mItem.animal_milk_status);
            editcalvedt.setText(mItem.animal_calve_date);
            editlactnum.setText(mItem.animal_lactation_num);

            // A recorded cycle status shows the cycle field and makes taps on it ask for
            // confirmation before it can be edited.
            if(!TextUtils.isEmpty(mItem.animal_cyclestatus))
            {
                mCurrentCycleLt.setVisibility(View.VISIBLE);
                mTxtcurrentcycle.setVisibility(View.VISIBLE);

                mTxtcurrentcycle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {

                        // Only the finger lift opens the popup. Returning false lets the field
                        // still handle the touch as usual.
                        if(motionEvent.getAction()== MotionEvent.ACTION_UP)
                        {
                            showPopupDialog();
                        }
                        return false;
                    }
                });
            }
            else
            {
                mCurrentCycleLt.setVisibility(View.GONE);
                mTxtcurrentcycle.setVisibility(View.GONE);
            }

            // Underlines the whole cycle status text.
            SpannableString content = new SpannableString(mItem.animal_cyclestatus);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            mTxtcurrentcycle.setText(content);

            TextView edsirename = rootView.findViewById(R.id.edit_animal_sire_name);
            edsirename.setText(mItem.animal_sire_name);

            TextView eddamname = rootView.findViewById(R.id.edit_animal_dam_name);
            eddamname.setText(mItem.animal_dam_name);

            TextView edremarks = rootView.findViewById(R.id.edit_animal_remarks);
            edremarks.setText(mItem.animal_remarks);

            // Runs again after all fields are filled, so visibility reflects the item's DOB and
            // sex together.
            setFields(mItem.animal_dob, mItem.animal_sex);

            // With a cycle status on record, the calving date and lactation number are read-only.
            if(!TextUtils.isEmpty(mItem.animal_cyclestatus)) {
                editcalvedt.setEnabled(false);
                editlactnum.setEnabled(false);
            }

            // A recorded calving date locks type, DOB and sex, and their dropdown lists are never
            // attached. Without one, the user may change these fields from the lists.
            if (!TextUtils.isEmpty(mItem.animal_calve_date)) {
                mSpnAnimalType.setEnabled(false);
                mDOB.setEnabled(false);
                mSpnAnimalSex.setEnabled(false);
            } else {
                initAnimalType();
                initAnimalSex();
            }
            // The breed list is attached in both cases, built from the item's type.
            initAnimalBreed(mItem.animal_type);

        } else {
            initAnimalType();
            initAnimalSex();
            // A new animal starts with the cow breed list, matching the initial value of
            // mInitialValue.
            initAnimalBreed("Cow");
        }
        // Milk status options are attached on every path, even where setFields has already
        // attached them.
        initMilkStatus();

        return rootView;
    }

    /**
     * Shows a confirmation dialog whose body is the confirmcyclechange string rendered as HTML. OK
     * makes the cycle field a dropdown and Cancel just closes the dialog. Does nothing once the
     * change is confirmed, and any exception while building the dialog is printed, not thrown.
     */
    private void showPopupDialog()
    {
        try {
            if(!mConfirmEdit) {
                Activity activity = getActivity();
                // The popup body is inflated with the application context, while the dialog itself
                // uses the activity and MyDialogTheme.
                LayoutInflater li = LayoutInflater.from(activity.getApplicationContext());
                View promptsView = li.inflate(R.layout.popupdgshowalert, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.MyDialogTheme);

                TextView freeVersionText = promptsView.findViewById(R.id.text_freeversion);

                String html = getString(R.string.confirmcyclechange);

                // Html.fromHtml with a flags argument exists from API 24; the legacy mode matches
                // the older single-argument call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    freeVersionText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)); // for 24 api and more
                } else {
                    freeVersionText.setText(Html.fromHtml(html)); // or for older api
                }

                alertDialogBuilder.setView(promptsView);
                alertDialogBuilder.setTitle("Confirm Change");
                alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeCylceEditable();
                    }
                });

                alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialogBuilder.show();
            }
        }catch(Exception exp)
        {
            exp.printStackTrace();
        }

    }

    /**
     * Marks the change as confirmed and attaches the breeding_cycle list, so later taps offer the
     * options instead of the popup.
     */
    private void makeCylceEditable()
    {
        mConfirmEdit=true;
        ArrayAdapter<String> adapterCycle = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.breeding_cycle));
        mTxtcurrentcycle.setAdapter(adapterCycle);

    }

    /**
     * Attaches the animalstypelist options to the type field.
     */
    public void initAnimalType() {
        ArrayAdapter<String> adapterType = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.animalstypelist));
        mSpnAnimalType.setAdapter(adapterType);
    }

    /**
     * Attaches the animalsex options to the sex field.
     */
    public void initAnimalSex() {
        ArrayAdapter<String> adapterType = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.animalsex));
        mSpnAnimalSex.setAdapter(adapterType);
    }

    /**
     * Attaches the breed list for Cow or Buffalo, ignoring case. Any other type, including an
     * empty string, leaves the current breed adapter in place.
     */
    public void initAnimalBreed(String animaltype) {
        if (animaltype.equalsIgnoreCase("Cow")) {
            ArrayAdapter<String> spnbreadadapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    getResources().getStringArray(R.array.animalscowbreedlist));
            mSpnAnimalBreed.setAdapter(spnbreadadapter);
        } else if (animaltype.equalsIgnoreCase("Buffalo")) {
            ArrayAdapter<String> spnbreadadapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    getResources().getStringArray(R.array.animalsbuffbreedlist));
            mSpnAnimalBreed.setAdapter(spnbreadadapter);

        }
    }

    /**
     * Replaces the milk status adapter with a fresh animalmilkstatus list on each call.
     */
    public void initMilkStatus() {
        ArrayAdapter<String> adapterType = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.animalmilkstatus));
        mSpnMilkStatus.setAdapter(adapterType);
    }

    /**
     * Adjusts the female-only fields from the DOB and the sex text passed in as animalsex. "Male"
     * (any case) hides and clears calving date, milk status, lactation number and the cycle field.
     * Any other value shows them, unless the DOB is 600 days old or less, in which case they are
     * cleared and hidden again. The cycle field is never re-shown here. A DOB that fails to parse
     * leaves everything visible.
     */
    public void setFields(String dob, String animalsex) {
        // Male hides both the layouts and the inner views, so a later switch to female has to show
        // both again, as the else branch does.
        if (animalsex.equalsIgnoreCase("Male")) {
            mCalveDateLt.setVisibility(View.GONE);
            mMilkStatusLt.setVisibility(View.GONE);
            mLactNumLt.setVisibility(View.GONE);
            mCalveDate.setText("");
            mSpnMilkStatus.setText("");
            mLactNum.setText("");
            mCalveDate.setVisibility(View.GONE);
            mSpnMilkStatus.setVisibility(View.GONE);
            mLactNum.setVisibility(View.GONE);
            mCurrentCycleLt.setVisibility(View.GONE);
            mTxtcurrentcycle.setVisibility(View.GONE);
        } else {
            try {
                mCalveDateLt.setVisibility(View.VISIBLE);
                mMilkStatusLt.setVisibility(View.VISIBLE);
                mLactNumLt.setVisibility(View.VISIBLE);
                mCalveDate.setVisibility(View.VISIBLE);
                mSpnMilkStatus.setVisibility(View.VISIBLE);
                mLactNum.setVisibility(View.VISIBLE);

                // An empty DOB skips the age test and leaves the female fields shown.
                if (!TextUtils.isEmpty(dob)) {
                    Date dobDate = mSDF.parse(dob);
                    Date today = new Date();
                    // Whole days since the DOB, truncated at 86,400,000 ms per day. A DOB 600.9
                    // days ago gives 600 and hides the fields, while one 601 days ago shows them.
                    long diff = today.getTime() - dobDate.getTime();
                    long days = (int) (diff / (1000 * 60 * 60 * 24));
                    if (days <= 600) {
                        mCalveDate.setVisibility(View.GONE);
                        mSpnMilkStatus.setVisibility(View.GONE);
                        mLactNum.setVisibility(View.GONE);
                        mCalveDate.setText("");
                        mSpnMilkStatus.setText("");
                        mLactNum.setText("");
                        mCalveDateLt.setVisibility(View.GONE);
                        mMilkStatusLt.setVisibility(View.GONE);
                        mLactNumLt.setVisibility(View.GONE);

                    } else {
                        mCalveDateLt.setVisibility(View.VISIBLE);
                        mMilkStatusLt.setVisibility(View.VISIBLE);
                        mLactNumLt.setVisibility(View.VISIBLE);
                        mCalveDate.setVisibility(View.VISIBLE);
                        mSpnMilkStatus.setVisibility(View.VISIBLE);
                        mLactNum.setVisibility(View.VISIBLE);
                    }
                }
                // Reached only when the DOB is empty or parses; a parse failure jumps past this
                // call.
                initMilkStatus();
            } catch (ParseException pexp) {
                //Do nothing
            }
        }
    }
}
