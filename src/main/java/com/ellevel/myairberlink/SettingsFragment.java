package com.ellevel.myairberlink;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The settings that the header of SettingsActivity opens.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Changes are kept in the default shared preferences, where the rest of the app reads
        // them.
        addPreferencesFromResource(R.xml.preferences);
    }
}
