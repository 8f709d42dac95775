/*
 * Binds the account manager to a single RSSAuthenticator created in onCreate, returning its binder
 * on each bind.
 */
package com.ellevel.myairberlink.rss;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class RSSAuthenticatorService extends Service {
    private RSSAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new RSSAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
