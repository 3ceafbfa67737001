/*
 * Builds the settings screen entirely from the R.xml.preferences resource; each edit is written
 * straight to the default SharedPreferences, so the screen returns no data of its own.
 */
package com.garlatia.wififtpserver.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garlatia.wififtpserver.R;

/**
 * The settings screen: every preference FTPService and MainActivity read, in the default
 * SharedPreferences. MainActivity applies the changes when it gets the result (request 9001).
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated after super.onCreate, so the activity is set up before the preferences attach
        // to it.
        addPreferencesFromResource(R.xml.preferences);
    }
}
