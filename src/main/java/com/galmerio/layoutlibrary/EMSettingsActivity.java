/*
 * Fills the PreferenceActivity from the pref_update_key XML resource in onCreate, after the
 * superclass call, with no behaviour of its own.
 */
package com.galmerio.layoutlibrary;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen: the update key the parameter screen unlocks beacons with.
 */
public class EMSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_update_key);
    }
}
