/*
 * Shows the expense summary screen and exports a date-ranged expense report as a CSV file shared
 * through the system chooser. onCreate loads the logged-in user from SessionManager, adds
 * ExpenseSummaryFragment with the user's farm id on first creation, and wires the cancel, up and
 * export controls. Export reads the quick-summary checkbox and date fields straight from the
 * fragment's inflated layout, validates them, then getexpensesummary, invokeExpenseSummaryWS and
 * preparereportandshare run in turn: build the query, fetch JSON, write and share the file. Users
 * whose type is CONSULTANT get the export button disabled, so that chain never starts for them.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseSummaryActivity extends AppCompatActivity {

    /**
     * User details from SessionManager; the keys read here are farmid and usertype.
     */
    HashMap<String,String> mUser;
    SessionManager session;
    private String mFarmId;
    /**
     * Compared case-insensitively with the session's usertype, so consultant or Consultant also
     * disables export.
     */
    private static String CONSULTANT = "CONSULTANT";
    /**
     * Shared progress dialog; each outcome of the web call hides it.
     */
    private ShowProgress mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_summary);

        // Session class instance
        session = new SessionManager(getApplicationContext());
        mProgress = ShowProgress.getInstance();
        // Check user login
        session.checkLogin();
        // get user data from session
        mUser = session.getUserDetails();
        // get farm from session
        mFarmId = mUser.get("farmid");

        Toolbar toolbar = findViewById(R.id.expense_summary_toolbar);
        setSupportActionBar(toolbar);

        AppCompatButton btn_cancel = findViewById(R.id.expense_sum_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateup();
            }
        });
        final AppCompatButton btn_export = findViewById(R.id.expense_sum_export);
        btn_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getexpensesummary();
            }
        });
        // equalsIgnoreCase is called on the stored value, so the session must hold a usertype
        // entry or this throws NullPointerException.
        if (mUser.get("usertype").equalsIgnoreCase(CONSULTANT)) {
            btn_export.setEnabled(false);
        }
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second copy in the container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString(ExpenseSummaryFragment.ARG_FARM_ID, mUser.get("farmid"));
            ExpenseSummaryFragment expense_fragment = new ExpenseSummaryFragment();
            expense_fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.expense_summary_container, expense_fragment)
                    .commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the fragment's widgets through the activity's view tree, so it works only while the
     * fragment's view sits in expense_summary_container. With quick summary checked the fragment
     * has already emptied both date fields, so the service receives empty expensefrom and
     * expenseto values.
     */
    private void getexpensesummary() {

        CheckBox mChkQuickSummary;
        TextView mFromDate, mToDate;

        // get checkbox for quick summary
        mChkQuickSummary = findViewById(R.id.chkbox_quick_summary);
        // get fields for from date and to date
        mFromDate = findViewById(R.id.expense_from_date);
        mToDate = findViewById(R.id.expense_to_date);

        if (!mChkQuickSummary.isChecked()) {
            if ((TextUtils.isEmpty(mFromDate.getText())) || (TextUtils.isEmpty(mToDate.getText()))) {
                Toast.makeText(getApplicationContext(), "Both From Date and To Date are required", Toast.LENGTH_LONG).show();
                return;
            } else  // valid fields exist
            {
                // If either text fails to parse, the ParseException is swallowed, both range
                // checks are skipped and the raw text is still sent.
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    Date fromDate = dateFormat.parse(mFromDate.getText().toString());
                    dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    Date toDate = dateFormat.parse(mToDate.getText().toString());
                    // check if fromdate is before todate
                    Calendar c = Calendar.getInstance();
                    c.setTime(fromDate);
                    if (fromDate.after(toDate)) {
                        Toast.makeText(getApplicationContext(), "From Date should be before To Date", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // check that the range between fromDate and toDate is at most 30 days
                    int diffInDays = (int) Math.round((toDate.getTime() - fromDate.getTime()) / (1000.0 * 60 * 60 * 24));
                    if (diffInDays > 30) {
                        Toast.makeText(getApplicationContext(), "Date range cannot be more than 30 days", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (ParseException p) {
                }
            }
        }
        // invoke the summary service and show the results

        String webservice_params = "";
        // The field text is sent as the picker wrote it, not reformatted, e.g. day 5 of month 3 as
        // 5-3-yyyy.
        String mToDt = mToDate.getText().toString();
        String mFromDt = mFromDate.getText().toString();
        try {
            // Each value is URL-encoded so its text can't split the query; the result is
            // concatenated onto the URL resource with no separator added here.
            webservice_params = String.format("farmid=%s", URLEncoder.encode(mFarmId, "UTF-8"));
            webservice_params = webservice_params + String.format("&expensefrom=%s", URLEncoder.encode(mFromDt, "UTF-8"));
            webservice_params = webservice_params + String.format("&expenseto=%s", URLEncoder.encode(mToDt, "UTF-8"));

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        invokeExpenseSummaryWS(webservice_params);

    }

    /**
     * Calls the export endpoint; on status true the farmexpenses string goes to
     * preparereportandshare, while a false status, malformed JSON or a transport error each end in
     * a toast with the progress dialog hidden.
     */
    private void invokeExpenseSummaryWS(String webservice_params) {
        mProgress.showProgress(this, "Retrieving...");

        String exp_farmexpensesexport_url = getString(R.string.farm_expsummaryexport_url);
        new WebGet(getApplicationContext(), exp_farmexpensesexport_url +webservice_params, new WebGet.OnTaskDoneListener() {

            @Override
            public void onTaskDone(String result) {
                try {
                    mProgress.hideProgress();

                    JSONObject JsonResponse = new JSONObject(result);
                    boolean farm_success = JsonResponse.getBoolean("status");
                    if (farm_success) {
                        String ExpenseJsonString = JsonResponse.getString("farmexpenses");
                        preparereportandshare(ExpenseJsonString);
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();

                    }

                } catch (JSONException e) {
                    mProgress.hideProgress();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String errMessage) {
                mProgress.hideProgress();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + errMessage, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    /**
     * Expects a JSON array of rows, each an array of at least 16 values in header order: date,
     * then five groups of details, cost and animal count. An empty string or empty array shows
     * Nothing to Export and writes nothing.
     */
    private void preparereportandshare(String exp) {

        try {
            if (!TextUtils.isEmpty(exp)) {

                // write all the data to a file with the current datetime as name
                JSONArray mExpenseSum = new JSONArray(exp);
                int arraylen = mExpenseSum.length();
                if (arraylen == 0) {
                    Toast.makeText(getApplicationContext(), "Nothing to Export", Toast.LENGTH_LONG).show();
                    return;
                }
                File file = new File(getApplicationContext().getFilesDir(), "mydir");
                if (!file.exists()) {
                    file.mkdir();
                }

                // The CSV goes in Folder under internal file storage; mkdir just returns false
                // when it already exists.
                String dir_path_public = new String(getFilesDir() + "/Folder");
                File dir_public = new File(dir_path_public);
                dir_public.mkdir();
                // One timestamp names the file and fills the subject and body, so all three show
                // the same second, and exports made in different seconds get different file names.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
                Date today = new Date();

                File filecsv = new File(dir_public.getPath(), "expense_summary_" + dateFormat.format(today) + ".csv");
                FileWriter fw = new FileWriter(filecsv);

                fw.append("Date,Feed Details,Cost,No Animals,Labor,Cost,No Animals,Medical,Cost,No Animals,Treatment,Cost,No Animals,Misc, Cost, No Animals");
                fw.flush();
                fw.append("\r\n"); // add line separator
                fw.flush();

                for (int i = 0; i < arraylen; i++) {
                    // A row shorter than 16 entries makes getString throw JSONException, ending
                    // the export with an error toast before anything is shared.
                    JSONArray mExpense = mExpenseSum.getJSONArray(i);
                    // append date
                    String exprow = mExpense.getString(0) + ",";
                    // Only the five free-text detail columns, indexes 1, 4, 7, 10 and 13, pass
                    // through Utility.csvText; costs and counts are written as received.
                    exprow += Utility.csvText(mExpense.getString(1)) + "," ;
                    exprow += mExpense.getString(2) + "," ;
                    exprow += mExpense.getString(3) + "," ;
                    exprow += Utility.csvText(mExpense.getString(4)) + "," ;
                    exprow += mExpense.getString(5) + "," ;
                    exprow += mExpense.getString(6) + "," ;
                    exprow += Utility.csvText(mExpense.getString(7)) + "," ;
                    exprow += mExpense.getString(8) + "," ;
                    exprow += mExpense.getString(9) + "," ;
                    exprow += Utility.csvText(mExpense.getString(10)) + "," ;
                    exprow += mExpense.getString(11) + "," ;
                    exprow += mExpense.getString(12) + "," ;
                    exprow += Utility.csvText(mExpense.getString(13)) + "," ;
                    exprow += mExpense.getString(14) + "," ;
                    exprow += mExpense.getString(15);

                    fw.append(exprow);
                    // Add new line
                    fw.append("\r\n"); // add line separator
                    fw.flush();
                }
                fw.close();
                // SEND_MULTIPLE with a one-element stream list; the read-grant flag lets the
                // receiving app open the content URI of this private file.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Expense Summary:" + dateFormat.format(today));
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Run On Date - " + dateFormat.format(today));
                ArrayList<Uri> files = new ArrayList<>();
                // getUriForFile throws IllegalArgumentException when no provider with this
                // authority covers the file's directory; that reaches the generic catch, which
                // shows only the exception message.
                Uri file_uri = FileProvider.getUriForFile(getApplicationContext(), "com.ralrizo.truvet.truvetdmsnew.fileprovider", filecsv);
                files.add(file_uri);
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, "Share..."));

            } else {
                Toast.makeText(getApplicationContext(), "Nothing to Export", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error) + e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e1) {
            Toast.makeText(getApplicationContext(), e1.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Goes up to HomeActivity; shared by the cancel button and the toolbar's home item.
     */
    public void navigateup() {
        Intent upIntent = new Intent(getApplicationContext(), HomeActivity.class);
        this.navigateUpTo(upIntent);
    }
}
