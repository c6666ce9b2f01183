/*
 * Runs a three-step password reset for a phone number: request an OTP, verify it, then submit a
 * new password. verifyphone sends a GET through WebGet, and on a true "status" it shows the OTP
 * section, locks the phone field and starts the resend countdown. submitotp sends the four OTP
 * digits, and on success it reveals the password section. resetPassword then validates and
 * encrypts the password and POSTs JSON through WebPost, returning to LoginActivity on success. The
 * sections, the timer and the shared progress dialog are the state these steps pass along, so the
 * phone field must keep the same number across all three requests.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset password
 */
public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Holds the bare local number; every request prepends "+91" itself, so this field must not
     * already include the country code.
     */
    private EditText mPhoneView;
    private EditText mPasswordView;
    private EditText mConfirmPassView;

    /**
     * Shared progress dialog from ShowProgress.getInstance; every request shows it with the same
     * "Resetting..." text and hides it in both callback paths.
     */
    private ShowProgress mProgress;
    /**
     * Null until the first successful OTP request starts a countdown, which is why cancelTimer
     * checks for null.
     */
    CountDownTimer mCTimer;
    TextView mErrorMsg;
    /**
     * Doubles as the countdown label and the resend link; its click handler compares against its
     * current text to decide whether to act.
     */
    TextView mSendOTP;
    /**
     * Revealed only after the OTP request succeeds, and hidden again once the OTP is accepted.
     */
    private LinearLayout mOTPSection;
    /**
     * Stays hidden until the server accepts the OTP, so the password fields cannot be used before
     * verification.
     */
    private LinearLayout mResetPwdSection;
    /**
     * Four single-digit boxes whose texts are concatenated in order to form the OTP.
     */
    EditText otp_textbox_one;
    EditText otp_textbox_two;
    EditText otp_textbox_three;
    EditText otp_textbox_four;

    private Button mVerifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        // Pan mode shifts the window so the focused field, such as an OTP box, stays visible above
        // the soft keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        mErrorMsg = findViewById(R.id.reset_pwd_error);
        // Set up the reset form.
        mPhoneView = findViewById(R.id.reset_phone_number);
        mPasswordView = findViewById(R.id.reset_new_password);
        mConfirmPassView = findViewById(R.id.reset_new_password_again);

        mOTPSection = findViewById(R.id.reset_otp_section);
        // Both follow-up sections start hidden; the server responses in invokeWSforPhone and
        // invokeWSforOTP reveal them step by step.
        mOTPSection.setVisibility(View.GONE);
        mResetPwdSection = findViewById(R.id.reset_pwd_section);
        mResetPwdSection.setVisibility(View.GONE);
        mProgress = ShowProgress.getInstance();
        otp_textbox_one = findViewById(R.id.otp_edit_box1);
        otp_textbox_two = findViewById(R.id.otp_edit_box2);
        otp_textbox_three = findViewById(R.id.otp_edit_box3);
        otp_textbox_four = findViewById(R.id.otp_edit_box4);

        // The keyboard Done action or a plain Enter key (IME_NULL) on the password field submits
        // the reset, and returning true consumes the event.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    resetPassword();
                    return true;
                }
                return false;
            }
        });

        mSendOTP = findViewById(R.id.txt_send_otp);
        mSendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Acts only when the label reads "Resend OTP" or "Request OTP", ignoring case, so
                // taps during the countdown, while the label shows the remaining seconds, do
                // nothing.
                if (mSendOTP.getText().toString().equalsIgnoreCase("Resend OTP")
                        || mSendOTP.getText().toString().equalsIgnoreCase("Request OTP")) {
                    verifyphone();
                }
            }
        });
        Button mResetButton = findViewById(R.id.reset_pwd_button);
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });

        Button mbackToLogin = findViewById(R.id.backto_login_button);
        SpannableString backLoginMessage = new SpannableString(this.getString(R.string.back_to_login));
        backLoginMessage.setSpan(new UnderlineSpan(), 0, backLoginMessage.length(), 0);
        mbackToLogin.setText(backLoginMessage);
        mbackToLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigatetoLoginActivity();
            }
        });
        // OTP Section
        mVerifyButton = findViewById(R.id.reset_verify_phone);
        SpannableString madeMessage = new SpannableString(this.getString(R.string.action_verify));
        madeMessage.setSpan(new UnderlineSpan(), 0, madeMessage.length(), 0);
        mVerifyButton.setText(madeMessage);
        mVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyphone();
            }
        });

        // Starts disabled; the OTP box watchers enable it only when the four boxes together hold
        // exactly four characters.
        final Button btnsubmitotp = findViewById(R.id.reset_submit_otp);
        SpannableString btnMsg = new SpannableString(this.getString(R.string.action_submit_otp));
        btnMsg.setSpan(new UnderlineSpan(), 0, btnMsg.length(), 0);
        btnsubmitotp.setText(btnMsg);
        btnsubmitotp.setEnabled(false);
        btnsubmitotp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitotp();
            }
        });
        // Fixed order used by the watchers to move focus forward after a digit is typed and
        // backward after one is deleted.
        final EditText[] edit = {otp_textbox_one, otp_textbox_two, otp_textbox_three, otp_textbox_four};
        // Switches on the currently focused view, not on this box, but the box being typed into
        // normally holds focus, so the effect is the same. For example, typing "7" into box 2
        // moves focus to box 3, and clearing box 3 moves it back to box 2. Box 4 only moves back,
        // because there is no next box. With no focused view the watcher returns early and skips
        // the button update too.
        otp_textbox_one.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                View view = getCurrentFocus();
                if(view == null)
                    return;

                String text = s.toString();
                switch (view.getId()) {

                    case R.id.otp_edit_box1:
                        if (text.length() == 1)
                            edit[1].requestFocus();
                        break;

                    case R.id.otp_edit_box2:
                        if (text.length() == 1)
                            edit[2].requestFocus();
                        else if (text.length() == 0)
                            edit[0].requestFocus();
                        break;

                    case R.id.otp_edit_box3:
                        if (text.length() == 1)
                            edit[3].requestFocus();
                        else if (text.length() == 0)
                            edit[1].requestFocus();
                        break;

                    case R.id.otp_edit_box4:
                        if (text.length() == 0)
                            edit[2].requestFocus();
                        break;
                    default:
                        break;
                }
                // The gate counts total characters, not filled boxes: boxes holding "1", "2", "3",
                // "4" give "1234", length 4, which enables submit, and clearing any box drops the
                // length to 3 and disables it.
                String otp = "";
                otp += (otp_textbox_one.getText().toString()+otp_textbox_two.getText().toString()+otp_textbox_three.getText().toString()+otp_textbox_four.getText().toString());
                if(otp.length()==4)
                    btnsubmitotp.setEnabled(true);
                else
                    btnsubmitotp.setEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
        // Same focus-and-gate logic as box 1, because the switch depends only on which box has
        // focus.
        otp_textbox_two.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                View view = getCurrentFocus();
                if(view == null)
                    return;

                String text = s.toString();
                switch (view.getId()) {

                    case R.id.otp_edit_box1:
                        if (text.length() == 1)
                            edit[1].requestFocus();
                        break;

                    case R.id.otp_edit_box2:
                        if (text.length() == 1)
                            edit[2].requestFocus();
                        else if (text.length() == 0)
                            edit[0].requestFocus();
                        break;

                    case R.id.otp_edit_box3:
                        if (text.length() == 1)
                            edit[3].requestFocus();
                        else if (text.length() == 0)
                            edit[1].requestFocus();
                        break;

                    case R.id.otp_edit_box4:
                        if (text.length() == 0)
                            edit[2].requestFocus();
                        break;
                    default:
                        break;
                }
                String otp = "";
                otp += (otp_textbox_one.getText().toString()+otp_textbox_two.getText().toString()+otp_textbox_three.getText().toString()+otp_textbox_four.getText().toString());
                if(otp.length()==4)
                    btnsubmitotp.setEnabled(true);
                else
                    btnsubmitotp.setEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
        // Identical handler attached to box 3.
        otp_textbox_three.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                View view = getCurrentFocus();
                if(view == null)
                    return;

                String text = s.toString();
                switch (view.getId()) {

                    case R.id.otp_edit_box1:
                        if (text.length() == 1)
                            edit[1].requestFocus();
                        break;

                    case R.id.otp_edit_box2:
                        if (text.length() == 1)
                            edit[2].requestFocus();
                        else if (text.length() == 0)
                            edit[0].requestFocus();
                        break;

                    case R.id.otp_edit_box3:
                        if (text.length() == 1)
                            edit[3].requestFocus();
                        else if (text.length() == 0)
                            edit[1].requestFocus();
                        break;

                    case R.id.otp_edit_box4:
                        if (text.length() == 0)
                            edit[2].requestFocus();
                        break;
                    default:
                        break;
                }

                String otp = "";
                otp += (otp_textbox_one.getText().toString()+otp_textbox_two.getText().toString()+otp_textbox_three.getText().toString()+otp_textbox_four.getText().toString());
                if(otp.length()==4)
                    btnsubmitotp.setEnabled(true);
                else
                    btnsubmitotp.setEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
        // Identical handler attached to box 4; deleting its digit sends focus back to box 3.
        otp_textbox_four.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                View view = getCurrentFocus();
                if(view == null)
                    return;

                String text = s.toString();
                switch (view.getId()) {

                    case R.id.otp_edit_box1:
                        if (text.length() == 1)
                            edit[1].requestFocus();
                        break;

                    case R.id.otp_edit_box2:
                        if (text.length() == 1)
                            edit[2].requestFocus();
                        else if (text.length() == 0)
                            edit[0].requestFocus();
                        break;

                    case R.id.otp_edit_box3:
                        if (text.length() == 1)
                            edit[3].requestFocus();
                        else if (text.length() == 0)
                            edit[1].requestFocus();
                        break;

                    case R.id.otp_edit_box4:
                        if (text.length() == 0)
                            edit[2].requestFocus();
                        break;
                    default:
                        break;
                }

                String otp = "";
                otp += (otp_textbox_one.getText().toString()+otp_textbox_two.getText().toString()+otp_textbox_three.getText().toString()+otp_textbox_four.getText().toString());
                if(otp.length()==4)
                    btnsubmitotp.setEnabled(true);
                else
                    btnsubmitotp.setEnabled(false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });

    }

    public void navigatetoLoginActivity(View view) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The same "Resetting..." message is shown for the OTP request, the OTP check and the final
     * reset.
     */
    private void showProgress(final boolean show) {
        if (show) {
            mProgress.showProgress(this, "Resetting...");
        } else {
            mProgress.hideProgress();
        }
    }

    /**
     * Validates the reset form and submits the new password for the phone number.
     * If there are form errors, the errors are presented and no reset request is made.
     */
    private void resetPassword() {

        // Reset errors.
        mPhoneView.setError(null);
        mPasswordView.setError(null);

        mErrorMsg.setText("");
        // Store values at the time of the reset attempt.
        String phone = mPhoneView.getText().toString();
        String password = mPasswordView.getText().toString();
        String confirmpassword = mConfirmPassView.getText().toString();
        // The country code is added only for the request payload; validation below runs on the
        // bare digits the user typed.
        String phoneNumber = "+91"+phone;
        boolean cancel = false;
        View focusView = null;

        // Check for a valid phone
        if (TextUtils.isEmpty(phone)) {
            mPhoneView.setError(getString(R.string.error_phone_number_required));
            focusView = mPhoneView;
            cancel = true;
        }
        // An invalid number ends the attempt at once with a toast, before any field errors are
        // shown or focus is moved.
        if(!Utility.IsValidMobileNumber(phone))
        {
            Toast.makeText(getApplicationContext(), "Enter a valid 10 digit mobile number", Toast.LENGTH_LONG).show();
            return;
        }
        // The confirmation field is length-checked only when non-empty; an empty confirmation is
        // still caught by the equality check below.
        if (!TextUtils.isEmpty(confirmpassword) && !isPasswordValid(confirmpassword)) {
            mConfirmPassView.setError(getString(R.string.error_invalid_password));
            focusView = mConfirmPassView;
            cancel = true;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_incorrect_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // A mismatch marks the password field, not the confirmation field. For example, "abcd" and
        // "abce" both pass the four-character minimum but differ, so the reset is cancelled.
        if (!password.equals(confirmpassword)) {
            mPasswordView.setError(getString(R.string.error_incorrect_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // The focus target is whichever check failed last, so password errors take focus over
        // phone or confirmation errors.
        if (cancel) {
            // There was an error; don't attempt the reset and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the reset request.
            showProgress(true);
            //Encrypt password
            String ePwd = EncryptPwd.encrypt(getString(R.string.encrypt_key), getString(R.string.init_vector), password);
            // convert data to json
            JSONObject loginjson = new JSONObject();
            JSONArray resources = new JSONArray();
            try {
                resources.put("all_all");
                // The payload carries the password as returned by EncryptPwd.encrypt with the key
                // and IV string resources, plus the "+91"-prefixed number.
                loginjson.put("password",  ePwd);
                loginjson.put("phonenumber",  phoneNumber);
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // If building the JSON throws, a toast is shown but the request is still sent with
            // whatever fields were added.
            invokeWS(loginjson.toString());
        }
    }

    /**
     * POSTs the reset JSON to the reset_pwd_url resource. A true "status" returns to login, a
     * false one shows the server's "message", and an unparsable reply is shown raw.
     */
    public void invokeWS(String resetDetailsJSONString) {

        String url = getString(R.string.reset_pwd_url);

        WebPost webPost = new WebPost(getApplicationContext(), url, resetDetailsJSONString, new WebPost.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String jsonString) {
                try {
                    JSONObject jsonMessage = new JSONObject(jsonString);
                    // check for reset response
                    if (jsonMessage.getBoolean("status")) {
                        navigatetoLoginActivity();
                    } else {
                        Toast.makeText(getApplicationContext(), jsonMessage.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), jsonString , Toast.LENGTH_LONG).show();
                }
                // Runs after every parse outcome, so the dialog closes whether the reset
                // succeeded, failed or returned bad JSON.
                showProgress(false);
            }
            @Override
            public void onError(String result) {
                showProgress(false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
                System.out.println("Error :  " );
            }
        });
        webPost.execute();
    }
    private boolean isPasswordValid(String password) {
        return password.length() >= 4;
    }
    private boolean isPhoneLengthValid(String phone) {
        return (phone.length() > 9);
    }
    /**
     * CLEAR_TOP finishes any activities above an existing LoginActivity in the task, so going back
     * to login drops this screen from the stack.
     */
    public  void navigatetoLoginActivity() {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
    /**
     * First step of the flow, triggered by the verify button and by the resend label. It checks
     * the number and builds the query string for invokeWSforPhone.
     */
    private void verifyphone() {

        // Store values at the time of the verify attempt.
        String phone = mPhoneView.getText().toString();

        // Check for a valid phone number.
        if (TextUtils.isEmpty(phone)) {
            mPhoneView.setError(getString(R.string.error_phone_number_required));
            Toast.makeText(getApplicationContext(), "Enter Phone Number", Toast.LENGTH_LONG).show();
            return;
        }

        if(!Utility.IsValidMobileNumber(phone))
        {
            Toast.makeText(getApplicationContext(), "Enter a valid 10 digit mobile number", Toast.LENGTH_LONG).show();
            return;
        }
        // valid input, show progress bar and request OTP
        showProgress(true);
        phone = "+91"+phone;
        String encodeStr = "";

        try {
            // URLEncoder turns "+" into "%2B", so "9000000000" becomes
            // "phonenumber=%2B919000000000&action=RESETPASSWORD".
            encodeStr = String.format("phonenumber=%s",  URLEncoder.encode(phone , "UTF-8"));
            encodeStr += String.format("&action=%s",  URLEncoder.encode("RESETPASSWORD" , "UTF-8"));

        }catch(Exception e)
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        invokeWSforPhone(encodeStr);
    }

    /**
     * Appends the query directly to the verify_phone_url resource, so that URL must already end
     * where the parameters begin, for example with "?".
     */
    public void invokeWSforPhone(String phoneQuery) {

        String url = getString(R.string.verify_phone_url);
        url += phoneQuery;

        WebGet webGet = new WebGet(getApplicationContext(), url , new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String jsonString) {
                try {

                    // Hidden first inside the try, so the dialog closes even if the reply fails to
                    // parse.
                    showProgress(false);
                    JSONObject jsonMessage = new JSONObject(jsonString);
                    if(jsonMessage.getBoolean("status"))
                    {
                        // On success, shows the OTP boxes, starts the countdown from the server's
                        // "timeremaining" seconds and locks the phone field so the verified number
                        // cannot change.
                        mOTPSection.setVisibility(View.VISIBLE);
                        startTimer(jsonMessage.getInt("timeremaining"));
                        mPhoneView.setEnabled(false);
                        Toast.makeText(getApplicationContext(), jsonMessage.getString("message"), Toast.LENGTH_LONG).show();
                    }else
                    {
                        Toast.makeText(getApplicationContext(), jsonMessage.getString("message"), Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + jsonString , Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onError(String result) {
                showProgress(false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
            }
        });
        webGet.execute();
    }

    /**
     * Second step, triggered by the submit button. It re-checks the locked phone number and
     * requires exactly four OTP characters before calling invokeWSforOTP.
     */
    private void submitotp() {

        String phone = mPhoneView.getText().toString();
        String otp="";
        otp += otp_textbox_one.getText().toString()+otp_textbox_two.getText().toString()+otp_textbox_three.getText().toString()+otp_textbox_four.getText().toString();

        // Check for a valid phone number.
        if (TextUtils.isEmpty(phone)) {
            mPhoneView.setError(getString(R.string.error_phone_number_required));
            Toast.makeText(getApplicationContext(), "Enter Phone Number", Toast.LENGTH_LONG).show();
            return;
        }
        if(!Utility.IsValidMobileNumber(phone))
        {
            Toast.makeText(getApplicationContext(), "Enter a valid 10 digit mobile number", Toast.LENGTH_LONG).show();
            return;
        }
        // The OTP error is set on the phone field, because the OTP boxes have no error target of
        // their own.
        if(TextUtils.isEmpty(otp) || !(otp.length()==4) ) {
            mPhoneView.setError(getString(R.string.otp_required));
            Toast.makeText(getApplicationContext(), "Enter OTP", Toast.LENGTH_LONG).show();
            return;
        }

        phone = "+91"+phone;
        showProgress(true);
        String encodeStr = "";

        try {
            // Produces for example "phonenumber=%2B919000000000&otp=1234", appended to
            // submit_otp_url.
            encodeStr = String.format("phonenumber=%s", URLEncoder.encode(phone , "UTF-8"));
            encodeStr += "&"+String.format("otp=%s", URLEncoder.encode(otp , "UTF-8"));

        }catch(Exception e)
        {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        invokeWSforOTP(encodeStr);
    }

    /**
     * GETs the OTP check, hiding the progress dialog before parsing. Success moves the screen from
     * the OTP step to the password step.
     */
    public void invokeWSforOTP(String otpQuery) {


        String url = getString(R.string.submit_otp_url);
        url += otpQuery;

        WebGet webGet = new WebGet(getApplicationContext(), url , new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String jsonString) {
                showProgress(false);
                try {
                    JSONObject jsonMessage = new JSONObject(jsonString);
                    // check for OTP response
                    if (jsonMessage.getBoolean("status")) {
                        // Cancelling the timer stops the resend countdown from updating a label
                        // that belongs to the step now finished.
                        Toast.makeText(getApplicationContext(), jsonMessage.getString("message"), Toast.LENGTH_LONG).show();
                        cancelTimer();
                        mVerifyButton.setVisibility(View.GONE);
                        mOTPSection.setVisibility(View.GONE);
                        mPhoneView.setEnabled(false);
                        mResetPwdSection.setVisibility(View.VISIBLE);

                    } else {
                        Toast.makeText(getApplicationContext(), jsonMessage.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + jsonString, Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onError(String result) {
                showProgress(false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + result, Toast.LENGTH_LONG).show();
            }
        });
        webGet.execute();
    }
    /**
     * Converts seconds to milliseconds with one tick per second; for example, 30 gives a 30000 ms
     * countdown whose label shows millisUntilFinished/1000 whole seconds remaining.
     */
    void startTimer(int seconds){
        int mills = 1000*seconds;
        mCTimer = new CountDownTimer(mills,1000){
            @Override
            public void onTick(long millisUntilFinished) {
                mSendOTP.setVisibility(View.VISIBLE);

                // The label text here never equals "Resend OTP" or "Request OTP", which is what
                // keeps the click handler inactive during the countdown.
                mSendOTP.setText(getString(R.string.request_next_otp) + " " + millisUntilFinished/1000 + " " + getString(R.string.seconds));
            }

            @Override
            public void onFinish() {
                // At zero the label becomes the underlined resend_otp text, which the click
                // handler checks before requesting a new OTP.
                SpannableString requestOTPMessage = new SpannableString(getString(R.string.resend_otp));
                requestOTPMessage.setSpan(new UnderlineSpan(), 0, requestOTPMessage.length(), 0);
                mSendOTP.setText(requestOTPMessage);
            }
        };
        mCTimer.start();
    }
    /**
     * Safe to call before any OTP request, because the timer is created only by startTimer.
     */
    void cancelTimer(){
        if(mCTimer!=null){
            mCTimer.cancel();
        }
    }
    @Override
    public void onDestroy(){
        // Stops pending ticks so the timer does not update views after the activity is gone.
        cancelTimer();
        super.onDestroy();
    }
}
