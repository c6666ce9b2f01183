/*
 * Lets a logged-in user pick a date range and an export type, asks a web service for the matching
 * farm records, writes them to a CSV file in app storage and opens a share chooser for it.
 * onCreate hosts ExportSummaryFragment, and this activity reads that fragment's date fields by
 * view id when Export is tapped. getexportsummary checks the range and builds a URL-encoded query.
 * invokeExportSummaryWS fetches the data behind a progress dialog, and preparereportandshare turns
 * the returned rows into the file. The farm id from the session and the checked radio button shape
 * both the request and the file layout.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class ExportSummaryActivity extends AppCompatActivity {

    SessionManager session;
    /**
     * User details read from the session; only the "farmid" entry is used in this class.
     */
    HashMap<String, String> mUser;
    /**
     * Farm id cached in onCreate and URL-encoded into the request parameters.
     */
    private String mFarmId;
    /**
     * Progress dialog helper from ShowProgress.getInstance(), shown before the web call and hidden
     * in each callback path.
     */
    private ShowProgress mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_summary);
        session = new SessionManager(getApplicationContext());
        mProgress = ShowProgress.getInstance();
        session.checkLogin();
        mUser = session.getUserDetails();
        // The farm id is read after checkLogin, then passed both to the fragment as an argument
        // and into the request parameters.
        mFarmId = mUser.get("farmid");
        Toolbar toolbar = findViewById(R.id.export_summary_toolbar);
        setSupportActionBar(toolbar);

        // Cancel button to navigate 'up' or 'back' to previous activity.
        AppCompatButton cancelButton = findViewById(R.id.edit_export_summary_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateup();
            }
        });

        // Add export button listener
        AppCompatButton exportButton = findViewById(R.id.edit_export_summary_export);
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All checks run before any network call, so invalid input ends in a toast and
                // sends no request.
                getexportsummary();
            }
        });

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString(ExportSummaryFragment.ARG_FARM_ID,
                    mUser.get("farmid"));
            ExportSummaryFragment fragment = new ExportSummaryFragment();
            fragment.setArguments(arguments);
            // The fragment is added only on first creation, and its date TextViews join this
            // activity's view tree. That is how getexportsummary finds them with findViewById.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.export_summary_container, fragment)
                    .commit();
        }

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar up action should open the child activity's parent.
        if (id == android.R.id.home) {
            // Up in the action bar takes the same path as Cancel, and returning true marks the
            // item as handled.
            navigateup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the two date fields the fragment fills and checks that both are present, parse as
     * dd-MM-yyyy, are in order and span at most 30 days. It then builds the query from the farm
     * id, both dates as typed and the label of the checked export type. Unpadded text such as 5-3
     * followed by the year still parses, because SimpleDateFormat accepts fewer digits for numeric
     * fields.
     */
    private void getexportsummary() {
        // Process data from a filter
        // Get From Date value
        // Get To Date value
        TextView fromDate = findViewById(R.id.export_from_date);
        TextView toDate = findViewById(R.id.export_to_date);
        if(!(TextUtils.isEmpty(fromDate.getText()))
                && !(TextUtils.isEmpty(toDate.getText()))){

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                Date efdt = sdf.parse(fromDate.getText().toString());
                Date etdt = sdf.parse(toDate.getText().toString());
                Calendar cal = Calendar.getInstance();
                cal.setTime(efdt);
                // Equal dates pass; only a from date strictly later than the to date is rejected.
                if(efdt.after(etdt)){
                    Toast.makeText(getApplicationContext(),"From Date should be before To Date",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both dates are parsed at local midnight, so the days of 86,400,000 ms are rounded:
                // a daylight-saving hour does not drop a day. Equal dates give 0, and a gap of 30
                // days is still accepted.
                long diff = etdt.getTime() - efdt.getTime();
                diff = Math.round(diff / (24.0 * 1000 * 60 * 60));
                int dd = (int) diff;
                if(dd > 30){
                    Toast.makeText(getApplicationContext(),"Date range cannot be more than 30 days",Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (ParseException pe) {
                // Text that does not parse ends the method silently, with no toast and no request.
                return;
            }
            RadioGroup rg = findViewById(R.id.rg_export_summary);
            // The label of the checked radio button, not its id, is sent as exporttype and later
            // selects the CSV layout.
            RadioButton rb = rg.findViewById(rg.getCheckedRadioButtonId());
            String todate = toDate.getText().toString();

            String fromdate = fromDate.getText().toString();
            String post_params = "";
            try {
                // Each value is URL-encoded as UTF-8 and the pairs are joined with &, giving
                // farmid=...&exportfrom=...&exportto=...&exporttype=... The dates go out exactly
                // as shown in the fields.
                post_params = String.format("farmid=%s", URLEncoder.encode(mFarmId, "UTF-8"));
                post_params += String.format("&exportfrom=%s", URLEncoder.encode(fromdate, "UTF-8"));
                post_params += String.format("&exportto=%s", URLEncoder.encode(todate, "UTF-8"));
                post_params += String.format("&exporttype=%s", URLEncoder.encode(rb.getText().toString(), "UTF-8"));
            }catch (Exception e){
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.error) + e.getMessage(),Toast.LENGTH_LONG).show();
            }
            invokeExportSummaryWS(post_params);
        } else {
            Toast.makeText(getApplicationContext(),"Both From Date and To Date are required",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Appends the encoded parameters directly to the export_summary_url string resource and runs
     * the request through WebGet, whose listener receives either the response text or an error.
     */
    private void invokeExportSummaryWS(String searchcriteria) {
        // Showing progress dialog before making http request
        mProgress.showProgress(this,"Retrieving...");
        // Invoke web service to get the export summary data
        String url = getString(R.string.export_summary_url);
        new WebGet(getApplicationContext(),
                (url + searchcriteria),
                new WebGet.OnTaskDoneListener() {
                    @Override
                    public void onTaskDone(String output) {
                        try {
                            mProgress.hideProgress();
                            // A true status carries summarydata as a string that holds a JSON
                            // array, which preparereportandshare parses again. A missing status or
                            // output that is not JSON lands in the JSONException branch.
                            JSONObject obj = new JSONObject(output);
                            if (obj.getBoolean("status") == true){
                                preparereportandshare(obj.getString("summarydata"));

                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getResources().getString(R.string.no_records_found),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            mProgress.hideProgress();
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.error) + e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(String result) {
                        // Transport failures show the error text followed by the result string the
                        // task reports.
                        mProgress.hideProgress();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error) + result,
                                Toast.LENGTH_LONG).show();
                    }
                }).execute();
    }

    /**
     * Builds one CSV line per element of the JSON array and shares the file. The export type is
     * read again from the radio group here, so the heading and columns follow whatever is checked
     * when the response arrives. An empty string or an empty array shows Nothing to Export and
     * writes no file.
     */
    private void preparereportandshare(String data){
        //Read the response
        try {
            if(!TextUtils.isEmpty(data)){
                JSONArray datarray = new JSONArray(data);
                int n = datarray.length();
                if(n == 0){
                    Toast.makeText(getApplicationContext(), "Nothing to Export", Toast.LENGTH_LONG).show();
                    return;
                }
                //Get Header names for CSV
                JSONArray rowdata = null;
                RadioGroup rg = findViewById(R.id.rg_export_summary);
                RadioButton rb = rg.findViewById(rg.getCheckedRadioButtonId());
                String stname = rb.getText().toString();
                String fileprefix = "";
                String heading = "";

                // Only these two labels, ignoring case, pick the milking or medical layout; any
                // other label gets the feed heading and the feed_data prefix.
                if(stname.equalsIgnoreCase("Milking Data (Individual)")){
                    heading = "Animal Name, Date,Morning Qty,Evening Qty";
                    fileprefix = "milking_data_indv";
                } else if(stname.equalsIgnoreCase("Medical/Treatment")){
                    heading = "Animal Name, Date, Treatment Type, Treatment Name, Treatment Details, Treated By";
                    fileprefix = "medical_data";
                } else {
                    heading = "Animal Name, Date, Feed Details, Feed Quantity, Feed Cost";
                    fileprefix = "feed_data";
                }

                // Create parent folder if one does not exist
                File dir = new File(getApplicationContext().getFilesDir(), "mydir");
                if(!dir.exists())
                    dir.mkdir();
                //Create sub folder
                String folderDirPath = new String(getFilesDir() + "/Folder");
                File folderDir = new File(folderDirPath);
                folderDir.mkdir();
                // One timestamp to the second names the file and is reused in the share subject
                // and text, so they match. A medical export, for example, is named
                // medical_data_export_data_ followed by the timestamp and .csv. Two exports within
                // the same second get the same name, and FileWriter replaces the earlier file.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");

                Date dt = new Date();
                File csvfile = new File(folderDir.getPath(),
                        fileprefix + "_" + "export_data" + "_" + sdf.format(dt) + ".csv");
                FileWriter csvFW = new FileWriter(csvfile);

                csvFW.append(heading);
                csvFW.flush();
                csvFW.append("\r\n");
                csvFW.flush();

                // Values are joined by commas, with CRLF line ends, and free text is quoted where
                // needed. A row shorter than its type needs makes getString throw. That shows the
                // error toast and nothing is shared.
                for(int i = 0; i < n ; i++){
                    rowdata = datarray.getJSONArray(i);
                    String strrow = "";
                    for(int x = 0; x < 3; x++){
                        strrow += (Utility.csvText(rowdata.getString(x)) + ",");
                    }
                    // Column counts match the headings. Feed rows add fields 3 and 4 unquoted, for
                    // five columns. Medical rows add three quoted fields, for six. Any other
                    // label, milking included, adds field 3, for four columns.
                    if(stname.equalsIgnoreCase("Feed Details")){
                        strrow += (rowdata.getString(3) + ",");
                        strrow += rowdata.getString(4);
                    } else if(stname.equalsIgnoreCase("Medical/Treatment")){
                        strrow += (Utility.csvText(rowdata.getString(3)) + ",");
                        strrow += (Utility.csvText(rowdata.getString(4)) + ",");
                        strrow += Utility.csvText(rowdata.getString(5));
                    } else {
                        strrow += rowdata.getString(3);
                    }
                    csvFW.append(strrow);
                    csvFW.append("\r\n");
                    csvFW.flush();
                }
                csvFW.close();

                // ACTION_SEND_MULTIPLE carries the file in a one-element EXTRA_STREAM list;
                // receivers filter on the text/plain type.
                Intent i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_SUBJECT, stname + "_" + sdf.format(dt));
                i.putExtra(Intent.EXTRA_TEXT, "Run On Date - " + sdf.format(dt));
                ArrayList<Uri> filelist = new ArrayList<Uri>();
                // The authority string must match a FileProvider declared in the manifest whose
                // paths cover the Folder directory. Otherwise getUriForFile throws, and the
                // generic exception toast is shown.
                filelist.add(FileProvider.getUriForFile(getApplicationContext(),
                        "com.ralrizo.truvet.truvetdmsnew.fileprovider", csvfile));
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filelist);
                // Read permission on the content URI lets the chosen app open a file that lives in
                // private storage.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(i, "Share..."));

            } else {
                Toast.makeText(getApplicationContext(), "Nothing to Export", Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error) + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            // File I/O and other non-JSON failures show only the exception message.
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * navigateUpTo finishes this activity and, when HomeActivity is already in the task, also
     * finishes every activity above it.
     */
    public void navigateup() {
        Intent myIntent = new Intent(getApplicationContext(), HomeActivity.class);
        navigateUpTo(myIntent);
    }
}
