package com.ellevel.myairberlink;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference that stores its value as an int, since the sync item limit is read with
 * getInt.
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every entry value must be an integer string; any other value throws NumberFormatException
     * here.
     */
    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // Until a value is stored the list shows PREF_DEFAULT_SYNC_ITEM_LIMIT; defaultReturnValue
        // is ignored.
        return String.valueOf(getPersistedInt(SettingsActivity.PREF_DEFAULT_SYNC_ITEM_LIMIT));
    }
}
