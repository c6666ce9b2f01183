/*
 * Runs a three-step sign-up: the user enters a phone number and asks to verify it, types a 4-digit
 * one-time code into four single-character boxes, and only after the server accepts that code is
 * the registration form shown and submitted. Phone verification and code submission go out as GET
 * requests with URL-encoded query strings through WebGet, while registration goes out as a JSON
 * body through WebPost. Each reply is parsed as JSON, and its "status" boolean decides between
 * moving forward and showing its "message". The phone field, the progress helper and a countdown
 * timer are shared across the steps; the timer is started from the verify reply and cancelled in
 * onDestroy.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Steps are unlocked by visibility: the OTP section appears after a successful verify reply, and
 * the registration section appears after a successful OTP reply.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Read by verifyphone, submitotp and registerUser, so all three steps send the same number
     * once it is disabled after verification.
     */
    private EditText mPhoneView ;
    private EditText mEmailView ;
    private EditText mPasswordView;
    private EditText mConfirmPassView;
    private EditText mFarmNameView;
    private EditText mFarmAddressView;
    private EditText mNameView;

    /**
     * Hidden together with the phone field once the OTP is accepted.
     */
    TextInputLayout mPhoneLayout;
    /**
     * Cleared at each registration attempt and set by stayinRegisterActivity with server or save
     * errors.
     */
    TextView mErrorMsg ;
    /**
     * Starts hidden and is made visible only by a successful OTP reply.
     */
    private LinearLayout mRegisterSection;
    /**
     * Starts hidden, is shown after a successful verify reply and is hidden again once the OTP is
     * accepted.
     */
    private LinearLayout mOTPSection;
    /**
     * Its text doubles as state: the click handler acts only for the two request/resend labels, so
     * the countdown text blocks resending.
     */
    TextView mSendOTP;

    EditText otp_textbox_one,otp_textbox_two,otp_textbox_three,otp_textbox_four;

    private Button mVerifyButton;
    RadioGroup mRbOWnerConsult;

    private ShowProgress mProgress;

    /**
     * Holds the most recently started countdown so cancelTimer can stop it.
     */
    CountDownTimer mCTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        // set soft input mode
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Installs a thread policy that permits every operation StrictMode would otherwise flag,
        // for the thread running onCreate.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mErrorMsg = findViewById(R.id.register_error);

        mFarmNameView = findViewById(R.id.farm_name);
        mFarmAddressView = findViewById(R.id.farm_address);
        mNameView = findViewById(R.id.person_name);
        mPhoneView = findViewById(R.id.register_phone_number);
        mEmailView = findViewById(R.id.email_register);
        mPasswordView = findViewById(R.id.password);
        mConfirmPassView = findViewById(R.id.confirm_password);

        mPhoneLayout = findViewById(R.id.textField2);

        mRegisterSection = findViewById(R.id.register_section);
        // Both sections start hidden, so only the phone entry and verify controls are usable at
        // first.
        mRegisterSection.setVisibility(View.GONE);

        mOTPSection = findViewById(R.id.otp_section);
        mOTPSection.setVisibility(View.GONE);

        mProgress = ShowProgress.getInstance();

        mSendOTP=findViewById(R.id.txt_send_otp);

        mRbOWnerConsult = findViewById(R.id.radiogroup_ownerconsult);
        RadioButton rbfarm = findViewById(R.id.rbOwner);
        // Pre-checking the owner option gives the group a selection when registerUser looks up the
        // checked button by id.
        rbfarm.setChecked(true);

        // Get refreence of all otp digit text boxes
        otp_textbox_one   =findViewById(R.id.otp_edit_box1);
        otp_textbox_two   =findViewById(R.id.otp_edit_box2);
        otp_textbox_three =findViewById(R.id.otp_edit_box3);
        otp_textbox_four  =findViewById(R.id.otp_edit_box4);


        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers an Enter key from a hardware keyboard; returning true consumes
                // the event so the IME does not also handle it.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    registerUser();
                    return true;
                }
                return false;
            }
        });

        Button mRegisterButton = findViewById(R.id.register_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerUser();
            }
        });

        mSendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // During the countdown the text is the "next OTP in N seconds" message, which
                // matches neither label, so clicks do nothing until onFinish sets the resend text.
                if(mSendOTP.getText().toString().equalsIgnoreCase("Resend OTP") ||
                        mSendOTP.getText().toString().equalsIgnoreCase("Request OTP"))
                {
                    verifyphone();
                }
            }
        });

        mVerifyButton= findViewById(R.id.verify_phone);

        SpannableString content = new SpannableString(getString(R.string.action_verify));
        // Underlines the whole label by spanning from index 0 to its full length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mVerifyButton.setText(content);

        mVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyphone();
            }
        });

        Button mSubmitOTP = findViewById(R.id.submit_otp);

        SpannableString otpcontent = new SpannableString(getString(R.string.action_submit_otp));
        otpcontent.setSpan(new UnderlineSpan(), 0, otpcontent.length(), 0);
        mSubmitOTP.setText(otpcontent);
        // Stays disabled until the TextWatcher sees four characters across the boxes.
        mSubmitOTP.setEnabled(false);
        mSubmitOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitotp();
            }
        });

        // Text boxes the TextWatcher moves the focus between
        final EditText[] edit = {otp_textbox_one,otp_textbox_two,otp_textbox_three,otp_textbox_four};

        // One watcher instance is attached to all four boxes, so it cannot tell from its arguments
        // which box changed; it uses the focused view instead.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable){
                // Get the current focused textbox
                View view = RegisterActivity.this.getCurrentFocus();
                // With no focused view it returns early, leaving the submit button's enabled state
                // as it was.
                if(view==null) return;

                String text = editable.toString();

                // A character moves focus forward and an emptied box moves it back; for example,
                // typing "7" in box 2 focuses box 3, and clearing box 3 focuses box 2. Box 1 only
                // moves forward and box 4 only moves back.
                switch (view.getId()) {

                    case R.id.otp_edit_box1:
                        if (text.length() == 1) edit[1].requestFocus();
                        break;

                    case R.id.otp_edit_box2:
                        if (text.length() == 1) edit[2].requestFocus();
                            // This will take care of deleting an entry from otp
                        else if (text.length() == 0) edit[0].requestFocus();
                        break;

                    case R.id.otp_edit_box3:
                        if (text.length() == 1) edit[3].requestFocus();
                        else if (text.length() == 0) edit[1].requestFocus();
                        break;

                    case R.id.otp_edit_box4:
                        // Handle deleting an entry from otp
                         if (text.length() == 0) edit[2].requestFocus();
                        break;

                    default:
                        break;
                }
                // Rebuilt from all boxes on every change; for example, "1","2","3","" gives "123",
                // length 3, so submit stays disabled.
                String strOTP = otp_textbox_one.getText().toString() +
                                otp_textbox_two.getText().toString() +
                                otp_textbox_three.getText().toString() +
                                otp_textbox_four.getText().toString();

                if(strOTP.length() == 4)
                {
                    mSubmitOTP.setEnabled(true);
                }
                else
                {
                    mSubmitOTP.setEnabled(false);
                }
            }
        };

        // Add text changed listener to all the EditText
        otp_textbox_one.addTextChangedListener(textWatcher);
        otp_textbox_two.addTextChangedListener(textWatcher);
        otp_textbox_three.addTextChangedListener(textWatcher);
        otp_textbox_four.addTextChangedListener(textWatcher);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing LoginActivity in the task come to the front,
     * finishing the activities above it.
     */
    public void navigatetoLoginActivity(View view) {
        Intent openlogin = new Intent(getApplicationContext(), LoginActivity.class);
        openlogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(openlogin);
    }

    /**
     * Shows or hides the shared progress indicator; every web reply handler calls it with false
     * first.
     */
    private void showProgress(boolean fShow) {
        if(fShow) {
            mProgress.showProgress(this, "Registering...");
        } else {
            mProgress.hideProgress();
        }
    }

    /**
     * Each failing check overwrites focusView, so the field from the last failing check in this
     * order gets focus. For example, an empty farm name plus a bad email focuses the email field.
     */
    private void registerUser()
    {
        mPhoneView.setError(null);

        mPasswordView.setError(null);
        mNameView.setError(null);
        mEmailView.setError(null);
        mFarmNameView.setError(null);
        mFarmAddressView.setError(null);
        mErrorMsg.setText("");

        // Store values at the time of the register attempt.
        String strFarmName = mFarmNameView.getText().toString();
        String strFarmAddress = mFarmAddressView.getText().toString();
        String strName = mNameView.getText().toString();
        String strPassword = mPasswordView.getText().toString();
        String strPhone = mPhoneView.getText().toString();
        String strEmail = mEmailView.getText().toString();
        String strConfirmPass = mConfirmPassView.getText().toString();

        // The country code is prefixed to the digits as typed; for example, "9876543210" becomes
        // "+919876543210".
        String strPhoneWithCC = "+91"+strPhone;

        int nChecked = mRbOWnerConsult.getCheckedRadioButtonId();
        RadioButton chkRadioButton = findViewById(nChecked);
        // Only a button labelled "Farm Owner" (any case) maps to "OWNER"; any other checked button
        // maps to "OCONSULTANT".
        String strUserType = chkRadioButton.getText().toString().equalsIgnoreCase("Farm Owner") ? "OWNER":"OCONSULTANT";

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(strFarmName)) {
            mFarmNameView.setError(getString(R.string.farm_name_req));
            focusView = mFarmNameView;
            cancel = true;
        }

        if (TextUtils.isEmpty(strPhone)) {
            mPhoneView.setError(getString(R.string.error_phone_number_required));
            focusView = mPhoneView;
            cancel = true;
        }

        // An empty phone also fails this length check, so this error text replaces the "required"
        // text set just above.
        if (!isPhoneLengthValid(strPhone)) {
            mPhoneView.setError(getString(R.string.error_valid_phone_number));
            focusView = mPhoneView;
            cancel = true;
        }

        if (TextUtils.isEmpty(strName)) {
            mNameView.setError(getString(R.string.error_name_required));
            focusView = mNameView;
            cancel = true;
        }

        // Check for a valid password.
        if (!TextUtils.isEmpty(strConfirmPass) && !isPasswordValid(strConfirmPass)) {
            mConfirmPassView.setError(getString(R.string.error_invalid_password));
            focusView = mConfirmPassView;
            cancel = true;
        }

        if (TextUtils.isEmpty(strPassword) || !isPasswordValid(strPassword)) {
            mPasswordView.setError(getString(R.string.error_incorrect_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // A mismatch marks the password field, not the confirm field; for example, "abcd" against
        // "abce" sets the error on mPasswordView.
        if(!strPassword.equals(strConfirmPass))
        {
            mPasswordView.setError(getString(R.string.error_incorrect_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid email address.
        if (!TextUtils.isEmpty(strEmail) && !Utility.validate(strEmail)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
            cancel = true;
        }

        // focusView is set on every path that sets cancel, so it is non-null here.
        if (cancel) {
            // There was an error; don't attempt register and focus the last
            // checked form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner
            showProgress(true);

            // The password is encrypted with the key and IV from string resources, and only the
            // encrypted value is put into the request JSON.
            String encryptedPassword = EncryptPwd.encrypt(getString(R.string.encrypt_key),
                                                getString(R.string.init_vector),strPassword);

            JSONObject jobject = new JSONObject();
            JSONArray jarray = new JSONArray();

            try {
                jarray.put("all_all");
                jobject.put("username", strName);
                jobject.put("password", encryptedPassword);

                jobject.put("phonenumber", strPhoneWithCC);
                jobject.put("emailid", strEmail);
                jobject.put("farmname", strFarmName);
                jobject.put("farmaddress", strFarmAddress);
                jobject.put("usertype", strUserType);
                // New sign-ups are always sent with "registered" as "N" and "promocode" as "NONE".
                jobject.put("registered", "N");
                jobject.put("promocode", "NONE");
            }
            catch (JSONException e)
            {
                // If a put fails, the toast is shown and the partially filled object is still sent
                // below.
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error) + e.getMessage(),  Toast.LENGTH_LONG).show();
            }

            // process registration
            invokeWS(jobject.toString());
        }
    }

    // Webservice for registration
    public void invokeWS(final String data){
        // The JSON string is posted as the request body to the URL from the register_url resource.
        String strRegisterUrl = getString(R.string.register_url);

        WebPost wsCall = new WebPost(getApplicationContext(), strRegisterUrl,data, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                // The indicator is hidden before parsing, so it disappears even when the reply is
                // not valid JSON.
                showProgress(false);
                try
                {
                    //Create JSON Object with the response
                    JSONObject jObj = new JSONObject(result);
                    // A true status opens the login screen with a success message; otherwise the
                    // server's "message" stays on this screen in mErrorMsg.
                    if(jObj.getBoolean("status"))
                    {
                        navigatetoLoginActivity("Farm Registered Successfully");
                    }
                    else
                    {
                        stayinRegisterActivity(jObj.getString("message"));
                    }
                } catch (JSONException e)
                {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.error) + e.getMessage(),  Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String result) {
                // stayinRegisterActivity also hides the progress indicator, and the toast adds the
                // raw error text to the generic save message.
                stayinRegisterActivity(getString(R.string.save_error));
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error) + result, Toast.LENGTH_LONG);
                toast.show();
            }
        });
        // Post the registration
        wsCall.execute();
    }

    /**
     * Requires at least 4 characters; for example, "abc" fails and "abcd" passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 4;
    }

    /**
     * Counts characters, not digits: 10 or more passes, so "9876543210" is accepted and
     * "987654321" is not.
     */
    private boolean isPhoneLengthValid(String phone) {
        return phone.length() > 9;
    }

    /**
     * Clears back to LoginActivity like the View overload, and also passes the message under the
     * "registermessage" extra.
     */
    public void navigatetoLoginActivity(String message) {
        Intent openlogin = new Intent(getApplicationContext(), LoginActivity.class);
        openlogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openlogin.putExtra("registermessage", message);
        startActivity(openlogin);
    }

    /**
     * Hides the progress indicator first, because both the failed-status and error paths of
     * invokeWS end here.
     */
    public void stayinRegisterActivity(String message) {
        showProgress(false);

        mErrorMsg = findViewById(R.id.register_error);
        mErrorMsg.setText(message);
    }

    /**
     * Validates the number and builds the query; for example, "9876543210" yields
     * "phonenumber=%2B919876543210&action=REGISTER", because URLEncoder encodes '+' as %2B.
     */
    private void verifyphone(){

        // Obtain user input from Edit Text Box
        String strPhone = mPhoneView.getText().toString();
        if (TextUtils.isEmpty(strPhone)) {
            mPhoneView.setError(getString(R.string.error_phone_number_required));
            Toast.makeText(getApplicationContext(),"Enter mobile number",  Toast.LENGTH_LONG).show();
            return;
        }
        if(!Utility.IsValidMobileNumber(strPhone)){
            // A valid mobile number is expected
            Toast.makeText(getApplicationContext(),"Enter a valid 10 digit mobile number",  Toast.LENGTH_LONG).show();
            return;
        }
        String strPhoneWithCC = "+91"+strPhone;

        // Initiate progress dialog
        showProgress(true);

        // Now build the query string
        String text = "";
        try {
            text  = String.format("phonenumber=%s",
                    URLEncoder.encode(strPhoneWithCC, "UTF-8"));
            text += String.format("&action=%s",
                    URLEncoder.encode("REGISTER", "UTF-8"));
        }catch (Exception e)
        {
            // If encoding throws, the toast is shown and the request is still made with whatever
            // text was built so far.
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error) + e.getMessage(),  Toast.LENGTH_LONG).show();
        }

        // Execute Webservice
        invokeWSforPhone(text);
    }

    public void invokeWSforPhone(final String data){
        // Make WS Call
        String strVerifyPhoneUrl = getString(R.string.verify_phone_url) + data;
        WebGet wsCall = new WebGet(getApplicationContext(), strVerifyPhoneUrl, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                showProgress(false);
                try
                {
                    //Create JSON Object with the response
                    JSONObject jObj = new JSONObject(result);
                    // On success the OTP boxes appear and the phone is locked, so the number the
                    // code was sent to cannot change before submitotp reads it.
                    if(jObj.getBoolean("status"))
                    {
                        // OTP already sent to mobile.
                        //Thus change visibility of text box
                        mOTPSection.setVisibility(View.VISIBLE);
                        mPhoneView.setEnabled(false);
                        // Start the resend countdown and display success message
                        startTimer(jObj.getInt("timeremaining"));
                        Toast.makeText(getApplicationContext(),jObj.getString("message"),  Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(),jObj.getString("message"),  Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e)
                {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.error) + result,  Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String result) {
                showProgress(false);
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error) + result,  Toast.LENGTH_LONG).show();
            }
        });
        wsCall.execute();

    }

    /**
     * Re-reads the phone and the four boxes rather than trusting the submit button state. For
     * example, "1234" with "9876543210" gives "phonenumber=%2B919876543210&otp=1234".
     */
    private void submitotp(){
        // Obtain user input from Edit Text Box
        String strPhone = mPhoneView.getText().toString();
        String strOTP = otp_textbox_one.getText().toString() + otp_textbox_two.getText().toString() +
                otp_textbox_three.getText().toString() + otp_textbox_four.getText().toString();

        if (TextUtils.isEmpty(strPhone)) {
            mPhoneView.setError(getString(R.string.error_phone_number_required));
            Toast.makeText(getApplicationContext(),"Enter Phone Number",  Toast.LENGTH_LONG).show();
            return;
        }

        // if OTP is emtpy then through an error
        // or OTP length is not 4 then through error
        if (!TextUtils.isEmpty(strOTP)) {
            if (strOTP.length() == 4) { }
            else {
                mPhoneView.setError(getString(R.string.otp_required));
                Toast.makeText(getApplicationContext(),"Enter OTP", Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            mPhoneView.setError(getString(R.string.otp_required));
            Toast.makeText(getApplicationContext(),"Enter OTP",  Toast.LENGTH_LONG).show();
            return;
        }
        String strPhoneWithCC = "+91"+strPhone;

        // Initiate progress bar
        showProgress(true);

        // Now build the query string
        String text = "";
        try {
            text  = String.format("phonenumber=%s",
                    URLEncoder.encode(strPhoneWithCC, "UTF-8"));
            text += "&" + String.format("otp=%s",
                    URLEncoder.encode(strOTP, "UTF-8"));
        }catch (Exception e)
        {
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.error) + e.getMessage(),  Toast.LENGTH_LONG).show();
        }

        // Execute Webservice
        invokeWSforOTP(text);
    }

    public void invokeWSforOTP(final String data){
        // Make WS Call
        String strSubmitOTPUrl = getString(R.string.submit_otp_url) + data;
        WebGet wsCall = new WebGet(getApplicationContext(), strSubmitOTPUrl, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                showProgress(false);
                try
                {
                    //Create JSON Object with the response
                    JSONObject jObj = new JSONObject(result);
                    // Acceptance reveals the registration form and hides the phone and verify
                    // controls; the phone text is kept, so registerUser still reads the verified
                    // number.
                    if(jObj.getBoolean("status"))
                    {
                        // OTP is correct.
                        //Thus hide button and OTP area
                        mRegisterSection.setVisibility(View.VISIBLE);
                        mVerifyButton.setVisibility(View.GONE);
                        mOTPSection.setVisibility(View.GONE);
                        mPhoneLayout.setVisibility(View.GONE);
                        mPhoneView.setEnabled(false);
                        mPhoneView.setVisibility(View.GONE);
                        // Display success message
                        Toast.makeText(getApplicationContext(),jObj.getString("message"),  Toast.LENGTH_LONG).show();
                    }
                    else {
                        // error message
                        Toast.makeText(getApplicationContext(),jObj.getString("message"),  Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e)
                {
                    // show error message
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.error) + result,  Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String result) {

                // show errro message
                showProgress(false);
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error) + result,  Toast.LENGTH_LONG).show();
            }
        });
        wsCall.execute();

    }

    void startTimer(int ntime)
    {
        // ntime is in seconds and is converted to milliseconds, with a tick every second; for
        // example, 30 gives 30000 ms and about 30 updates.
        mCTimer = new CountDownTimer(ntime * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mSendOTP.setVisibility(View.VISIBLE);
                // Integer division truncates, so 28,999 ms left shows as 28 seconds.
                mSendOTP.setText(getResources().getString(R.string.request_next_otp) + " " + millisUntilFinished / 1000 + " " +
                                    getResources().getString(R.string.seconds));
            }

            @Override
            public void onFinish() {
                // The underlined resend label lets the mSendOTP click handler call verifyphone
                // again when that text reads "Resend OTP".
                SpannableString content = new SpannableString(getResources().getString(R.string.resend_otp));
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                mSendOTP.setText(content);
            }
        }.start();
    }

    void cancelTimer()
    {
        // No timer exists until the first successful verify reply, hence the null check.
        if (mCTimer != null)
            mCTimer.cancel();

    }

    @Override
    public void onDestroy() {

        // Cancelling before the activity is torn down stops further ticks from updating views of a
        // destroyed screen.
        cancelTimer();

        super.onDestroy();
    }
}
