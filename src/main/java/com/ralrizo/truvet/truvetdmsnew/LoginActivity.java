/*
 * Starts by sending a user whose session is still logged in straight to HomeActivity. Otherwise it
 * passes each edit to LoginViewModel and observes two LiveData streams: form state enables the
 * button and sets field errors, and login results end the progress dialog and either show toasts
 * or open Home. The second field holds either a password, sent encrypted, or an OTP requested
 * through a separate WebGet call. The switch chooses between the two and clears the field. The
 * shared ShowProgress dialog is shown before each request and hidden when its reply or error is
 * handled.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen: login with the mobile number and either the password or an OTP sent to the
 * phone. A user who is still logged in goes straight to HomeActivity.
 */
public class LoginActivity extends AppCompatActivity {

    private LoginViewModel loginViewModel;
    private EditText mPhoneView;
    private EditText mPasswordView;
    private TextInputLayout mPhoneLayout;
    private TextInputLayout mPasswordLayout;
    private Button mLoginButton;
    private Button mRequestOTPButton;
    /**
     * False means password mode. It sets the hint and input type, whether login encrypts the
     * secret, and the flag passed to validation.
     */
    private boolean mUseOTP = false;
    /**
     * A shared instance from getInstance, shown before each request and hidden in its reply
     * handler.
     */
    private ShowProgress mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SessionManager session = new SessionManager(getApplicationContext());
        // Returns before setContentView, so no field below is set on this path; navigatetoHome
        // also finishes this activity.
        if (session.isLoggedIn()) {
            navigatetoHome();
            return;
        }

        setContentView(R.layout.activity_login);

        mProgress = ShowProgress.getInstance();
        loginViewModel = new ViewModelProvider(this, new LoginViewModelFactory())
                .get(LoginViewModel.class);

        mPhoneLayout = findViewById(R.id.login_phone_layout);
        mPasswordLayout = findViewById(R.id.login_password_layout);
        mPhoneView = findViewById(R.id.login_phone);
        mPasswordView = findViewById(R.id.login_password);
        mLoginButton = findViewById(R.id.login_button);
        mRequestOTPButton = findViewById(R.id.login_request_otp);
        CompoundButton useOTPSwitch = findViewById(R.id.login_use_otp);

        // Message passed on by RegisterActivity after a successful registration.
        String registerMessage = getIntent().getStringExtra("registermessage");
        if (!TextUtils.isEmpty(registerMessage)) {
            TextView messageView = findViewById(R.id.login_message);
            messageView.setText(registerMessage);
        }

        loginViewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(LoginFormState loginFormState) {
                if (loginFormState == null) {
                    return;
                }
                // The errors are string resource ids or null; null clears the layout's error text.
                mLoginButton.setEnabled(loginFormState.isDataValid());
                mPhoneLayout.setError(loginFormState.getUsernameError() == null ? null
                        : getString(loginFormState.getUsernameError()));
                mPasswordLayout.setError(loginFormState.getPasswordError() == null ? null
                        : getString(loginFormState.getPasswordError()));
            }
        });

        loginViewModel.getLoginResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(LoginResult loginResult) {
                if (loginResult == null) {
                    return;
                }
                // Hidden for any non-null result, before the error or success is handled.
                mProgress.hideProgress();
                // The three checks are independent, but each LoginResult constructor sets only one
                // of its fields, so one branch acts per result.
                if (loginResult.getError() != null) {
                    Toast.makeText(getApplicationContext(), getString(loginResult.getError()), Toast.LENGTH_LONG).show();
                }
                if (loginResult.getErrorMessage() != null) {
                    // The server's message is appended to the generic error string.
                    Toast.makeText(getApplicationContext(), getString(R.string.error) + loginResult.getErrorMessage(), Toast.LENGTH_LONG).show();
                }
                if (loginResult.getSuccess() != null) {
                    navigatetoHome();
                }
            }
        });

        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit to either field revalidates the form under the current mode.
                dataChanged();
            }
        };
        mPhoneView.addTextChangedListener(afterTextChangedListener);
        mPasswordView.addTextChangedListener(afterTextChangedListener);

        // In OTP mode the second field takes the 4-digit OTP, which is requested first.
        useOTPSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mUseOTP = isChecked;
                // Clearing the field means text typed in one mode is not carried into the other;
                // dataChanged below then rechecks the empty field.
                mPasswordView.setText("");
                if (mUseOTP) {
                    mPasswordLayout.setHint(getString(R.string.prompt_otp));
                    // OTP mode brings up the number keyboard, and the password variation masks the
                    // text again when switching back.
                    mPasswordView.setInputType(InputType.TYPE_CLASS_NUMBER);
                    mRequestOTPButton.setVisibility(View.VISIBLE);
                } else {
                    mPasswordLayout.setHint(getString(R.string.prompt_password));
                    mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mRequestOTPButton.setVisibility(View.GONE);
                }
                dataChanged();
            }
        });

        mRequestOTPButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOTP();
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        Button registerButton = findViewById(R.id.login_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
            }
        });

        Button resetButton = findViewById(R.id.login_forgot_password);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ResetPasswordActivity.class));
            }
        });
    }

    /**
     * Reads both fields and the mode together, so the view model always judges the pair under the
     * current mode.
     */
    private void dataChanged() {
        loginViewModel.loginDataChanged(mPhoneView.getText().toString(),
                mPasswordView.getText().toString(), mUseOTP);
    }

    private void login() {
        // The user types the bare number; for example, "9876543210" is sent as "+919876543210".
        String phone = "+91" + mPhoneView.getText().toString();
        String secret = mPasswordView.getText().toString();
        // A password travels encrypted, as RegisterActivity and ResetPasswordActivity send it; an
        // OTP travels as typed.
        if (!mUseOTP) {
            secret = EncryptPwd.encrypt(getString(R.string.encrypt_key), getString(R.string.init_vector), secret);
        }
        mProgress.showProgress(this, "Logging in...");
        // The reply arrives through the LoginResult observer in onCreate, which hides the progress
        // dialog.
        loginViewModel.login(phone, secret, getString(R.string.login_url), getApplicationContext());
    }

    private void requestOTP() {
        String phone = mPhoneView.getText().toString();
        // Checked on the bare digits before "+91" is added, so a number typed as "+919876543210"
        // fails here.
        if (!Utility.IsValidMobileNumber(phone)) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_valid_phone_number), Toast.LENGTH_LONG).show();
            return;
        }
        String query = "";
        try {
            // Encoding turns "+" into "%2B", which keeps the plus from being read as a space. For
            // example, the query becomes "phonenumber=%2B919876543210&action=LOGIN".
            query = String.format("phonenumber=%s", URLEncoder.encode("+91" + phone, "UTF-8"));
            query += String.format("&action=%s", URLEncoder.encode("LOGIN", "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        mProgress.showProgress(this, "Requesting OTP...");
        WebGet wsCall = new WebGet(getApplicationContext(), getString(R.string.verify_phone_url) + query, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String result) {
                // Hidden first on both the reply path and the error path.
                mProgress.hideProgress();
                try {
                    // The reply is expected to be JSON with a "message" field. A reply that
                    // doesn't parse, or lacks that field, throws JSONException and is shown raw
                    // after the error prefix.
                    JSONObject jObj = new JSONObject(result);
                    Toast.makeText(getApplicationContext(), jObj.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error) + result, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errorMessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getString(R.string.error) + errorMessage, Toast.LENGTH_LONG).show();
            }
        });
        wsCall.execute();
    }

    private void navigatetoHome() {
        Intent home = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(home);
        // finish keeps the login screen off the back stack, so Back from Home doesn't return here.
        finish();
    }
}
