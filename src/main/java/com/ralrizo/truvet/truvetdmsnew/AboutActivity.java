/*
 * The "contacts" check comes before setContentView, so that path inflates no layout, and finish
 * keeps this screen off the back stack. Every other value, including a missing extra, picks one
 * title and text pair. Unknown values fall back to the about pair. Up always leads to
 * HomeActivity.
 */
package com.ralrizo.truvet.truvetdmsnew;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the about, privacy policy or terms and conditions text picked by the extra
 * "optionchosen". For "contacts" it opens ContactListActivity instead.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String option = getIntent().getStringExtra("optionchosen");
        // Calling equalsIgnoreCase on the literal means a missing extra (null) just compares false
        // here and in the checks below.
        if ("contacts".equalsIgnoreCase(option)) {
            startActivity(new Intent(getApplicationContext(), ContactListActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);

        // These defaults stay when the option is null or unrecognised; for example,
        // "PrivacyPolicy" matches below, while "privacy" keeps the about text.
        int title = R.string.title_about;
        int text = R.string.about_text;
        if ("privacypolicy".equalsIgnoreCase(option)) {
            title = R.string.title_privacy_policy;
            text = R.string.privacy_policy_text;
        } else if ("termsconditions".equalsIgnoreCase(option)) {
            title = R.string.title_terms_conditions;
            text = R.string.terms_conditions_text;
        }

        TextView textView = findViewById(R.id.about_text);
        textView.setText(text);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes up to HomeActivity whichever screen started this one.
            navigateUpTo(new Intent(getApplicationContext(), HomeActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
