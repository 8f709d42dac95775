/*
 * Runs the RSS sync for the Android sync framework and sends a SYNC_STATUS broadcast before and
 * after it, so that listeners can tell when a sync starts and ends. RSSManager.performSync does
 * the actual work. Parse and I/O failures are logged and counted in the SyncResult stats rather
 * than thrown.
 */
package com.ellevel.myairberlink.rss;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class RSSSyncAdapter extends AbstractThreadedSyncAdapter {

    private final AccountManager mAccountManager;

    private final Context mContext;

    private static final String TAG = "RSSSyncAdapter";

    /**
     * Action used by both status broadcasts. Receivers read EXTRA_STATUS to tell STATUS_START from
     * STATUS_FINISHED.
     */
    public static final String SYNC_STATUS = "com.ellevel.myairberlink.sync_status";

    public static final int STATUS_START = 0x01;

    public static final int STATUS_FINISHED = 0x02;

    public static final String EXTRA_STATUS = "status";

    /**
     * Set up the sync adapter
     */
    public RSSSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        mAccountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
            String authority, ContentProviderClient provider,
            SyncResult syncResult) {

        Log.d(TAG, "Begining sync");

        Intent i = new Intent(SYNC_STATUS);

        i.putExtra(EXTRA_STATUS, STATUS_START);

        getContext().sendBroadcast(i);
        
        try {
            RSSManager.performSync(getContext());
        } catch (final XmlPullParserException e) {
            Log.e(TAG, "ParseException", e);
            // Counting the failure in syncResult.stats reports it to the sync framework. The
            // finished broadcast below is still sent after either caught exception.
            syncResult.stats.numParseExceptions++;
        } catch (final IOException e) {
            syncResult.stats.numIoExceptions++;
            Log.e(TAG, "IOException", e);
        }

        i = new Intent(SYNC_STATUS);
        i.putExtra(EXTRA_STATUS, STATUS_FINISHED);
        getContext().sendBroadcast(i);
    }
}
