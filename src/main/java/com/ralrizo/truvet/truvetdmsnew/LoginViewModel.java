/*
 * Drives a phone-number login. loginDataChanged checks the form input and posts the outcome to
 * loginFormState. login builds a URL-encoded query, sends it through WebGet, and turns the JSON
 * reply into a SessionManager login session plus a LoginResult, which observers read through the
 * LiveData getters. A single-record reply creates the session directly, and an owner's reply also
 * reloads DummyContent with its farm data. A multi-record reply goes through createsession, which
 * folds every row into comma-separated lists. Encoding, parsing and transport failures are posted
 * as a LoginResult carrying a string resource or a message.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralrizo.truvet.truvetdmsnew.dummy.DummyContent;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewModel extends ViewModel {
    /**
     * User types are compared to these case-insensitively: CONSULTANT selects the consultant
     * branch of a single-record reply, and OCONSULTANT marks the rows in createsession whose extra
     * fields are read.
     */
    private static String CONSULTANT = "CONSULTANT";
    private static String OCONSULTANT = "OCONSULTANT";
    /**
     * Created in onTaskDone only after a successful status; createsession relies on it having been
     * set there first.
     */
    SessionManager session;
    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    /**
     * The nested catches separate failure codes: code001 for encoding the query values, code002
     * for anything thrown while starting the request.
     */
    public void login(String username, String password, String baseurl, Context context) {
        try {
            String parms = "";
            try {
                // Each value is URL-encoded, so a password containing & or = can't split the
                // query; for example a&b is sent as a%26b.
                parms = String.format("phonenumber=%s", URLEncoder.encode(username, "UTF-8"));
                parms = parms + "&" + String.format("password=%s", URLEncoder.encode(password, "UTF-8"));
                parms = parms + "&" + String.format("version=%s", URLEncoder.encode("JULY2021", "UTF-8"));
            } catch (Exception e) {
                loginResult.setValue(new LoginResult(R.string.login_failed_code001));
            }
            // baseurl is joined to parms with no separator, so it must already end where the query
            // string begins.
            invokeWS(parms, baseurl, context);
        } catch (Exception e) {
            loginResult.setValue(new LoginResult(R.string.login_failed_code002));
        }
    }

    /**
     * Checks run in order and only the first failure is posted: the phone number first, then
     * either the OTP or the password, depending on useOTP.
     */
    public void loginDataChanged(String username, String password, boolean useOTP) {
        if (!Utility.IsValidMobileNumber(username)) {
            loginFormState.setValue(new LoginFormState(R.string.error_valid_phone_number, null));
        } else
        if (useOTP) {
            if (!isValidOTP(password)) {
                loginFormState.setValue(new LoginFormState(null, R.string.invalid_otp));
            }else{
                loginFormState.setValue(new LoginFormState(true));
            }
        }else
        if (!isPasswordValid(password)) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
        }else{
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    private boolean isValidOTP(String otp) {
        if (TextUtils.isEmpty(otp)) {
            return false;
        }
        // Only the length is checked, so any four characters pass, while 12345 or an empty value
        // fail.
        return otp.length() == 4;
    }

    private boolean isUserNameValid(String username) {
        if (username == null) {
            return false;
        }
        return !username.trim().isEmpty();
    }

    private boolean isPasswordValid(String password) {
        // Surrounding spaces are trimmed before counting, so "  ab  " counts as 2 characters and
        // fails, while "ab12" passes.
        return password != null && password.trim().length() >= 4;
    }

    public void invokeWS(String parms, String baseurl, Context context) {
        final Context mcontext = context;
        WebGet getData = new WebGet(context, baseurl + parms,
                new WebGet.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String responseData) {
                        String farmid;
                        String farmname;
                        String ownername;
                        String mobilenum;
                        String userId;
                        String usertype;
                        String walletamt;
                        String emailid;
                        String daysremain;
                        try {
                            JSONObject Jobject = new JSONObject(responseData);

                            // getBoolean throws JSONException when status is missing or not a
                            // boolean, which the catch below reports as the exception message.
                            Boolean success = Jobject.getBoolean("status");
                            if (success) {
                                session = new SessionManager(mcontext);
                                if (Jobject.getBoolean("singlerecord")) {
                                    ownername = Jobject.getString("user_name");
                                    farmname = Jobject.getString("farm_name");
                                    usertype = Jobject.getString("user_type");
                                    mobilenum = Jobject.getString("phonenumber");
                                    userId = Jobject.getString("user_id");
                                    farmid = Jobject.getString("farm_id");
                                    String registeredType = Jobject.getString("registered_type");
                                    String alertText = Jobject.getString("alerttext");
                                    String alertHeader = Jobject.getString("alertheader");
                                    walletamt = Jobject.getString("wallet_balance");
                                    emailid= Jobject.getString("emailid");
                                    daysremain= Jobject.getString("daysremain");

                                    // Consultant and owner sessions pass farmid and "0" in swapped
                                    // argument positions, and only the owner branch loads farm
                                    // data into DummyContent.
                                    if (usertype.equalsIgnoreCase(CONSULTANT)) {
                                        session.createLoginSession(mobilenum, "0", ownername, farmname, usertype, userId, farmid, "", farmname, CONSULTANT, alertText, alertHeader, walletamt, emailid, daysremain);
                                    } else {
                                        // Single record: owner login, load the farm data
                                        session.createLoginSession(mobilenum, farmid, ownername, farmname, usertype, userId, "0", registeredType, "", "OWNER", alertText, alertHeader, walletamt, emailid, daysremain);
                                        DummyContent.resetmaps();
                                        DummyContent.AddItems(Jobject.getString("farmdata"));
                                    }
                                } else {
                                    String sFarmData = Jobject.getString("users");
                                    // When createsession returns false it has already posted the
                                    // failure, so returning here stops the success result from
                                    // overwriting it.
                                    if (!createsession(sFarmData)) return;
                                }
                                loginResult.setValue(new LoginResult(new LoggedInUserView("LOGGED IN")));
                            } else {
                                loginResult.setValue(new LoginResult(R.string.login_failed));
                            }
                        } catch (JSONException e) {
                            // Any missing key or malformed reply ends here, with the parser's
                            // message used as the login error.
                            loginResult.setValue(new LoginResult(e.getMessage()));                        }
                    }
                    @Override
                    public void onError(String message) {
                        loginResult.setValue(new LoginResult(message));
                    }

                });

        getData.execute();
    }

    /**
     * Each row is read by index: 0 user name, 1 farm id, 2 listed farm name, 3 farm name, 4 phone,
     * 5 user type. Indexes 9 to 11 are read only for OCONSULTANT rows. The last row sets the name,
     * farm name and phone. Lists are built by prepending, so ids 7 then 9 give "9,7,".
     * Returns false, with the failure posted as the login result, when no session was made.
     */
    private boolean createsession(String param) {
        String sUserType = "CONSULTANT";
        String sPhoneNumber = "";
        String sFarmId = "0";
        String sFarmName ="";
        String sUserName = "";
        String sUserTypes = "";
        String sFarmIds = "";
        String sfarmNames = "";
        String walletamt="";
        String emailid="";
        String daysremain="";
        try {
            // A null or empty string, or an empty array, skips to the login_failed result below.
            if (!TextUtils.isEmpty(param) && new JSONArray(param).length() > 0) {
                JSONArray infoArray = new JSONArray(param);
                int len = infoArray.length();
                for (int n = 0; n < len; n++) {
                    JSONArray e1 = infoArray.getJSONArray(n);

                    // Name, farm name and phone are overwritten on every row, so the last row's
                    // values are the ones kept.
                    sUserName=e1.getString(0);
                    sFarmName = e1.getString(3);
                    sPhoneNumber = e1.getString(4);
                    // Because values are prepended, the lists read in reverse row order and always
                    // end with a trailing comma.
                    sFarmIds = e1.getString(1) + "," + sFarmIds;
                    sfarmNames = e1.getString(2) + "," + sfarmNames;

                    // If several rows are OCONSULTANT, the last one's farm id and extra fields
                    // win. With none, the type stays CONSULTANT, the farm id stays 0, and wallet,
                    // email and days remain empty.
                    if (e1.getString(5).equalsIgnoreCase(OCONSULTANT)) {
                        sFarmId = e1.getString(1);
                        sUserType = e1.getString(5);
                        sUserTypes = "OCONSULTANT," + sUserTypes;
                        walletamt=e1.getString(9);
                        emailid=e1.getString(10);
                        daysremain=e1.getString(11);
                    } else {
                        sUserTypes = e1.getString(5) + "," + sUserTypes;
                    }
                }
                session.createLoginSession(sPhoneNumber, sFarmId, sFarmName, "", sUserType, sUserName, sFarmIds, "", sfarmNames, sUserTypes, "","",walletamt, emailid, daysremain);
                return true;
            }
            loginResult.setValue(new LoginResult(R.string.login_failed));
        }catch (JSONException e) {
            loginResult.setValue(new LoginResult(e.getMessage()));
        }
        return false;
    }
}
