/*
 * Hosts a MilkProdSummaryFragment for the logged-in user's farm and exports the rows that fragment
 * displays as a CSV file shared through a chooser. onCreate checks the session, disables export
 * for consultants and adds the fragment only on first creation. preparereportandshare reads the
 * rows from the fragment's static mParentLinearLayout and the date range from this activity's
 * views. It then writes the file under the app's files directory and shares it through a
 * FileProvider URI.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the milk production summary and exports it as a CSV file to share.
 */
public class MilkProdSummaryActivity extends AppCompatActivity {
    /**
     * Compared case-insensitively with the session's "usertype" value.
     */
    private static String CONS = "CONSULTANT";
    HashMap<String, String> mUser;
    SessionManager session;
    TextInputEditText mFromDate;
    TextInputEditText mToDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milk_prod_summary);
        // Session class instance
        session = new SessionManager(getApplicationContext());

        // Check login
        session.checkLogin();

        // Supplies "usertype" for the export check and "farmid" for the fragment's arguments.
        mUser =  session.getUserDetails();


        Toolbar toolbar = findViewById(R.id.milk_prod_summary_toolbar);
        setSupportActionBar(toolbar);

        AppCompatButton mCancel = findViewById(R.id.milk_prod_sum_cancel);
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigateup();
            }
        });

        AppCompatButton mExport = findViewById(R.id.milk_prod_sum_export);
        mExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preparereportandshare();
            }
        });

        // Consultants can view the summary but cannot export it.
        if(mUser.get("usertype").equalsIgnoreCase(CONS)) {
            mExport.setEnabled(false);
        }
        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            // The key "farm_id" must match the key the fragment reads its farm id from.
            arguments.putString("farm_id",
                    mUser.get("farmid"));
            MilkProdSummaryFragment fragment = new MilkProdSummaryFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.milk_prod_summary_container, fragment)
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
        // The action bar Up button takes the same route as the cancel button.
        if (id == android.R.id.home) {
            navigateup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns to HomeActivity with navigateUpTo, which finishes this activity.
     */
    public void navigateup() {

        Intent upIntent = new Intent(getApplicationContext(), HomeActivity.class);

        navigateUpTo(upIntent);
    }

    /**
     * Writes one header line and one line per displayed row, then offers the file to other apps
     * through a chooser. Any failure, from file I/O to the FileProvider lookup, ends in a toast
     * with the exception message.
     */
    private void preparereportandshare() {


        mFromDate = findViewById(R.id.milk_prod_from_date);
        mToDate = findViewById(R.id.milk_prod_to_date);

        // Rows come from the fragment's static layout, so that fragment's view must already have
        // been created.
        int totalRows = MilkProdSummaryFragment.mParentLinearLayout.getChildCount();

        if (totalRows == 0) {
            Toast.makeText(getApplicationContext(), "Nothing to Export",
                    Toast.LENGTH_LONG).show();
            return;
        }

        RadioButton rbAnimal = findViewById(R.id.radioButtonAnimal);
        // The heading set depends on the radio button, but each data line below always holds the
        // same four row fields.
        String h1 = rbAnimal.isChecked() ? "Date, Morn Milk qty (ltr),Eve Milk qty (ltr),Total Milk (ltr)" :
                "Date, Milk produced(ltr),No of Animals,Avg ltr/head";
        File dir = new File(getApplicationContext().getFilesDir(), "mydir");
        if (!dir.exists()) {
            dir.mkdir();
        }

        String path = new String(  getFilesDir()+"/Folder" );
        File folder = new File(path);
        // If the folder already exists, the result of mkdir is not checked and the existing folder
        // is reused.
        folder.mkdir();
        File file = new File(folder.getPath(), "milkprodsummary.csv");

        try {

            // FileWriter without append truncates the file, so each export replaces the previous
            // report.
            FileWriter fw = new FileWriter(file);

            // add column headings to it
            fw.append(h1);

            // new line
            fw.flush();
            fw.append("\r\n");
            fw.flush();

            for (int counter = 0; counter < totalRows; counter++) {

                // grab edit text from the row
                String date = ((TextView) MilkProdSummaryFragment.mParentLinearLayout
                        .getChildAt(counter).findViewById(R.id.milk_prod_date)).getText().toString();
                String milk_qauntity = ((TextView) MilkProdSummaryFragment.mParentLinearLayout
                        .getChildAt(counter).findViewById(R.id.milk_prod_total)).getText().toString();
                String no_animals = ((TextView) MilkProdSummaryFragment.mParentLinearLayout
                        .getChildAt(counter).findViewById(R.id.milk_prod_animals)).getText().toString();
                String avg = ((TextView) MilkProdSummaryFragment.mParentLinearLayout
                        .getChildAt(counter).findViewById(R.id.milk_prod_average_per_animal)).getText().toString();

                // add that data to string, then append onto new file thing
                String str = date + "," + milk_qauntity + "," + no_animals + "," + avg + ",";


                fw.append(str);
                // make sure to throw in a new line, to make sure all add to same column
                fw.append("\r\n");
                fw.flush();
            }
            fw.close();

            Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Milk Production Summary Report");
            intent.putExtra(Intent.EXTRA_TEXT, "For period - " + mFromDate.getText() + " to " +
                    mToDate.getText());

            ArrayList<Uri> files = new ArrayList<Uri>();
            // The authority must match a FileProvider configured for the app, and that provider
            // must cover the files directory. Otherwise getUriForFile throws and the catch below
            // shows the message.
            Uri uri = FileProvider.getUriForFile(getApplicationContext(),
                    "com.ralrizo.truvet.truvetdmsnew.fileprovider", file);
            files.add(uri);

            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            // Lets the receiving app read the file through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, "Share..."));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }

    }
}
