/*
 * Hosts FarmSummaryFragment for the summary type named by the "summaryselected" intent extra, and
 * exports that same summary as a CSV file shared through a chooser. onCreate reads the logged-in
 * user's details, takes the farm id from them, adds the fragment only on first creation and sets
 * the title from mSummary. The export button goes getfarmsummary, then invokeFarmSummaryWS, then
 * the WebGet callback, then preparereportandshare, which writes a header and one row per record to
 * a timestamped file and shares it through a FileProvider URI. mSummary picks the request's
 * summarytype, the CSV header, the row layout and the file name.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FarmSummaryActivity extends AppCompatActivity {

    SessionManager session;
    HashMap<String, String> mUser;
    private ShowProgress mProgress;
    private String mFarmId;
    String mSummary;
    /**
     * Compared ignoring case against the session's "usertype" value to decide whether export is
     * allowed.
     */
    private static String CONSULTANT = "CONSULTANT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farm_summary);
        session = new SessionManager(getApplicationContext());
        mProgress = ShowProgress.getInstance();

        session.checkLogin();

        mUser = session.getUserDetails();

        mSummary = "";
        mFarmId = mUser.get("farmid");

        Toolbar toolbar = findViewById(R.id.farm_summary_toolbar);
        setSupportActionBar(toolbar);

        final AppCompatButton cancelbtn = findViewById(R.id.sum_cancel);

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateup();
            }
        });

        AppCompatButton exportbtn = findViewById(R.id.farm_summ_export);

        exportbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getfarmsummary();
            }
        });

        String usertype = mUser.get("usertype");

        // Because the comparison ignores case, "consultant" or "Consultant" also disables the
        // button; the button stays visible but cannot be pressed.
        if (usertype.equalsIgnoreCase(CONSULTANT))
            exportbtn.setEnabled(false);


        // On recreation the fragment manager restores the existing fragment, so adding it only
        // when there is no saved state keeps a second copy from being stacked in the container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // These keys match FarmSummaryFragment.ARG_ITEM_ID and ARG_FARM_ID.
            arguments.putString("summaryselected",
                    getIntent().getStringExtra("summaryselected"));
            arguments.putString("farm_id",
                    mUser.get("farmid"));

            FarmSummaryFragment fragment = new FarmSummaryFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.farm_summary_container, fragment)
                    .commit();
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);

            // mSummary is taken from the intent inside this action-bar check and is later reused
            // for the export request, header and rows.
            mSummary = getIntent().getStringExtra("summaryselected");

            // "ANIMALSUMMARY" gives "Farm Summary", "BREEDINGSUMMARY" gives "Breeding Summary",
            // and any other value (case ignored) gives "Milking Summary".
            String title = mSummary.equalsIgnoreCase("ANIMALSUMMARY") ? "Farm Summary"
                    : (mSummary.equalsIgnoreCase("BREEDINGSUMMARY") ? "Breeding Summary"
                        : "Milking Summary");

            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            // This ID represents the Home or Up button.
            navigateup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void navigateup() {
        // Used by both the Cancel button and the Up button, so both return to HomeActivity through
        // the same call.
        navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));
    }

    /**
     * Builds the export query from the farm id and summary type, then starts the request.
     */
    private void getfarmsummary()
    {
        String param = "";

        try {

            param = String.format("farmid=%s",
                    URLEncoder.encode(mFarmId, "UTF-8"));
            // Example: with farm id "7" and mSummary "BREEDINGSUMMARY", param is
            // "farmid=7&summarytype=BREEDINGSUMMARY", and it is appended directly to the export
            // URL string.
            param += String.format("&summarytype=%s",
                    URLEncoder.encode(mSummary, "UTF-8"));
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error) + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

        invokeFarmSummaryWS(param);
    }

    private void invokeFarmSummaryWS(String param)
    {
        mProgress.showProgress(this, "Retrieving...");

        String url = getString(R.string.farm_summaryexport_url);

        WebGet webget = new WebGet(getApplicationContext(), url + param, new WebGet.OnTaskDoneListener() {
            @Override
            public void onTaskDone(String output) {

                try {
                    // Hidden before parsing, so the dialog closes whether the response is then
                    // exported, reported as empty, or fails to parse.
                    mProgress.hideProgress();

                    JSONObject jOutput = new JSONObject(output);

                    Boolean status = jOutput.getBoolean("status");

                    if (status)
                    {
                        // "farmsummary" is itself JSON text: an array of records, each an inner
                        // array. It is parsed again in preparereportandshare.
                        String farmSummary = jOutput.getString("farmsummary");

                        preparereportandshare(farmSummary);
                    }
                    else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.no_records_found),
                                Toast.LENGTH_LONG).show();
                    }

                }
                catch (JSONException ex) {
                    mProgress.hideProgress();

                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.error) + ex.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(String error) {
                mProgress.hideProgress();

                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.error) + error,
                        Toast.LENGTH_LONG).show();
            }
        });

        webget.execute();
    }

    private void preparereportandshare(String summaryJson)
    {
        try {

            // Null or empty text and an empty array both end in the same "Nothing to Export"
            // toast, without creating any file.
            if (!TextUtils.isEmpty(summaryJson))
            {
                JSONArray summaryarr = new JSONArray(summaryJson);

                int reccount = summaryarr.length();

                if (reccount == 0)
                {
                    Toast.makeText(getApplicationContext(), "Nothing to Export",
                            Toast.LENGTH_LONG).show();
                    return;
                }

                String csvheader = "";

                // Each header's column count matches the row branch below: 14 for the animal and
                // breeding summaries (indexes 0–13) and 21 for milking (indexes 0–20). Any summary
                // name other than the first two gets the milking layout.
                if (mSummary.equalsIgnoreCase("ANIMALSUMMARY"))
                    csvheader = "Animal Name,Type,Breed,Date of Birth,Sex,Category,Milk Status," +
                        "Recent Calve Date,Lactation Num,Sire Name,Dam Name,Remarks,Deleted, Deleted Reason";
                else if (mSummary.equalsIgnoreCase("BREEDINGSUMMARY"))
                    csvheader = "Animal Name,Type,Breed,Date of Birth,Milk Status,Lactation Num," +
                            "Cycle Status,Cycle Heat Date,Cycle AI Service Date, Calve Date, Abort Date," +
                            "No. of Heat,Dry Off Date,Remarks";
                else // MILKINGSUMMARY
                    csvheader = "Date,Cows in Milk(Morn),Qty,Fat,SNF,Cost,Cows in Milk(Eve),Qty,Fat,SNF,Cost," +
                            "Buffs in Milk(Morn),Qty,Fat,SNF,Cost,Buffs in Milk(Eve),Qty,Fat,SNF,Cost";

                File mydir = new File(getApplicationContext().getFilesDir(), "mydir");

                if (!mydir.exists()) {
                    mydir.mkdir();
                }

                String path = this.getFilesDir().toString();
                String foldername = "/Folder";
                String completePath = new String(path + foldername);
                // mkdir creates only this one level under the files directory and just returns
                // false if the folder already exists, so repeated exports reuse it.
                File dir = new File(completePath);
                dir.mkdir(); //create folders where writing files
                File outputFile;

                String csv_name = "";

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
                Date dtToApplyFilter = new Date();

                // The name is mSummary, an underscore, and the current time as
                // day-month-year-hour-minute-second. A second export within the same second reuses
                // the name, and FileWriter overwrites that file.
                csv_name = mSummary + "_" + sdf.format(dtToApplyFilter);

                outputFile = new File(dir.getPath(), csv_name + ".csv");

                FileWriter fileWriter = new FileWriter(outputFile);

                // Write columns
                fileWriter.append(csvheader);
                fileWriter.flush();
                // Lines end in CRLF, and the header and each row are flushed as they are written.
                fileWriter.append("\r\n");

                fileWriter.flush();

                // Columns 0 to 10 are common to all types, and each branch adds the rest. Free
                // text is quoted where it holds a comma, quote or line break.
                for (int i= 0; i< reccount; i++)
                {
                    JSONArray summaryrec_arr = summaryarr.getJSONArray(i);

                    // Only free-text fields go through Utility.csvText. The other indexes are
                    // written raw, so they must not contain commas or the columns shift.
                    // JSONArray.getString turns numbers into text and throws JSONException when a
                    // record is shorter than the index read.
                    String rowdata = Utility.csvText(summaryrec_arr.getString(0)) + ",";

                    rowdata += summaryrec_arr.getString(1) + ",";
                    rowdata += Utility.csvText(summaryrec_arr.getString(2)) + ",";
                    rowdata += summaryrec_arr.getString(3) + ",";

                    rowdata += summaryrec_arr.getString(4) + ",";
                    rowdata += summaryrec_arr.getString(5) + ",";
                    rowdata += summaryrec_arr.getString(6) + ",";
                    rowdata += summaryrec_arr.getString(7) + ",";
                    rowdata += summaryrec_arr.getString(8) + ",";

                    rowdata += Utility.csvText(summaryrec_arr.getString(9)) + ",";
                    rowdata += Utility.csvText(summaryrec_arr.getString(10)) + ",";

                    // The branch adds the last columns. For ANIMALSUMMARY, indexes 11, 12 and 13
                    // fill Remarks, Deleted and Deleted Reason; for BREEDINGSUMMARY they fill No.
                    // of Heat, Dry Off Date and Remarks.
                    if (mSummary.equalsIgnoreCase("ANIMALSUMMARY"))
                    {
                        rowdata += Utility.csvText(summaryrec_arr.getString(11)) + ",";
                        rowdata += summaryrec_arr.getString(12) + ",";
                        rowdata += Utility.csvText(summaryrec_arr.getString(13));
                    }
                    else if (mSummary.equalsIgnoreCase("BREEDINGSUMMARY"))
                    {
                        rowdata += summaryrec_arr.getString(11) + ",";
                        rowdata += summaryrec_arr.getString(12) + ",";
                        rowdata += Utility.csvText(summaryrec_arr.getString(13));
                    }
                    else // MILKINGSUMMARY
                    {
                        rowdata += summaryrec_arr.getString(11) + ",";
                        rowdata += summaryrec_arr.getString(12) + ",";
                        rowdata += summaryrec_arr.getString(13) + ",";
                        rowdata += summaryrec_arr.getString(14) + ",";
                        rowdata += summaryrec_arr.getString(15) + ",";
                        rowdata += summaryrec_arr.getString(16) + ",";
                        rowdata += summaryrec_arr.getString(17) + ",";
                        rowdata += summaryrec_arr.getString(18) + ",";
                        rowdata += summaryrec_arr.getString(19) + ",";
                        rowdata += summaryrec_arr.getString(20);
                    }

                    fileWriter.append(rowdata);
                    fileWriter.append("\r\n");

                    fileWriter.flush();
                }

                fileWriter.close();

                // The same Date object feeds the file name, the subject (mSummary with the time
                // appended, no separator) and the body, so all three show the same timestamp.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, mSummary + sdf.format(dtToApplyFilter));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "For Date - " + sdf.format(dtToApplyFilter));

                ArrayList<Uri> uris = new ArrayList<Uri>();

                // getUriForFile needs the authority string and the files/Folder path to match the
                // app's FileProvider configuration; otherwise it throws IllegalArgumentException,
                // which the generic catch below shows as a toast.
                Uri u1 = FileProvider.getUriForFile(this.getApplicationContext(),
                        "com.ralrizo.truvet.truvetdmsnew.fileprovider", outputFile);
                uris.add(u1);

                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                // The read grant lets the app chosen in the chooser open the content URI without
                // having file access of its own.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(emailIntent, "Share..."));
            }
            else
                Toast.makeText(getApplicationContext(), "Nothing to Export",
                    Toast.LENGTH_LONG).show();
        }
        catch (JSONException ex) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.error) + ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
        catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }
}
