/*
 * Obtains a push registration id on a background task the first time it is needed, and stores it
 * in the default shared preferences. Once the id is stored, later calls return at once. The
 * synchronized method and the volatile sRegistering flag together keep a second call from starting
 * another registration while one is still running.
 */
package com.ellevel.myairberlink.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages once; the registration id is kept in the preferences.
 */
public class GCMHelper {

    private static final String TAG = "GCMHelper";
    public static final String PREF_REGISTRATION_ID = "gcm_registration_id";
    /** The push project's sender id. */
    static final String SENDER_ID = "myairberlink";

    /**
     * Set before the task starts and cleared at its end whether or not registration succeeded, so
     * a failed attempt is tried again on the next call.
     */
    private static volatile boolean sRegistering = false;

    public static synchronized void checkAndRegister(Context context) {
        final Context appContext = context.getApplicationContext();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        if (sRegistering || prefs.contains(PREF_REGISTRATION_ID))
            return;

        sRegistering = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String registrationId = GoogleCloudMessaging.getInstance(appContext).register(SENDER_ID);
                    prefs.edit().putString(PREF_REGISTRATION_ID, registrationId).commit();
                    Log.d(TAG, "registered: " + registrationId);
                } catch (IOException e) {
                    Log.e(TAG, "registration failed", e);
                }
                sRegistering = false;
                return null;
            }
        }.execute();
    }
}
