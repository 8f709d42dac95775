/*
 * Keeps one RSSSyncAdapter per process and gives its binder to the sync framework when the
 * framework binds.
 */
package com.ellevel.myairberlink.rss;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class RSSSyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static RSSSyncAdapter sSyncAdapter = null;

    @Override
    public void onCreate() {
        Log.v("RSSSyncService", "onCreate()");        
        // The lock and the null check make every service instance share a single adapter, even if
        // onCreate runs more than once.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new RSSSyncAdapter(getApplicationContext(), true);
            }
        }
    }    

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
