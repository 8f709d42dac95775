package com.ellevel.myairberlink;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;

import com.ellevel.myairberlink.rss.RSSContentProvider;
import com.ellevel.myairberlink.rss.RSSManager;
import com.ellevel.myairberlink.rss.RSSSyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import feedserver.FeedServer;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** The host's part in the tests: the feed stand-in behind the JVM proxy, the sync framework, waiting. */
public final class Feed {

    /** Starts the feed stand-in and points the JVM proxy setting at it. */
    public static void serve() throws Exception {
        // The app's HTTP requests go through this proxy, so any feed host reaches the local feed
        // server on the port that start returns.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(FeedServer.start(0)));
    }

    /** A logged-in user; a limit above 0 switches offline sync on for that many items. */
    public static SharedPreferences loggedIn(int limit) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A limit of 0 also switches sync off. The limit is written as an int, the same way
        // IntListPreference stores it.
        prefs.edit().putBoolean(SettingsActivity.PREF_LOGGED_IN, true).putBoolean(SettingsActivity.PREF_KEY_SYNC_ENABLE, limit > 0)
                .putInt(SettingsActivity.PREF_KEY_SYNC_ITEM_LIMIT, limit).commit();
        return prefs;
    }

    /** Runs a requested sync as the sync framework does: through RSSSyncService's adapter. */
    public static void runSync() throws Exception {
        // each test is a new process of the app: no adapter of an earlier test's application
        Field adapterOfProcess = RSSSyncService.class.getDeclaredField("sSyncAdapter");
        adapterOfProcess.setAccessible(true);
        adapterOfProcess.set(null, null);
        RSSSyncService service = Robolectric.setupService(RSSSyncService.class);
        // Binding with the SyncAdapter action, as the framework does, yields the adapter's binder.
        android.content.ISyncAdapter adapter = android.content.ISyncAdapter.Stub.asInterface(
                service.onBind(new Intent("android.content.SyncAdapter")));
        Account account = RSSManager.CreateSyncAccount(RuntimeEnvironment.getApplication());
        final boolean[] finished = {false};
        // startSync then runs as if called by the system process.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new android.content.ISyncContext.Stub() {
            @Override public void sendHeartbeat() {}
            // onFinished comes from the sync thread; waitFor polls the flag.
            @Override public void onFinished(android.content.SyncResult result) { finished[0] = true; }
        }, RSSContentProvider.AUTHORITY, account, new Bundle());
        waitFor(() -> finished[0]);
    }

    /** Lets the app's background tasks end within the test that started them. */
    public static void settle() throws Exception {
        final boolean[] done = {false};
        // execute queues on this serial executor, so the marker runs only after the tasks started
        // earlier.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Lets the main looper and background work run until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Throws AssertionError after 30000 ms; the main looper idles between checks 20 ms apart.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever the final step posted to the main thread.
        shadowOf(getMainLooper()).idle();
    }
}
