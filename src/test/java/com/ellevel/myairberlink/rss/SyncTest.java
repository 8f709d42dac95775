/*
 * Tests of the sync path and of RSSManager's storage rules. setUp uses commit, which writes at
 * once, to set the preferences for the run: logged in, sync on, a limit of 3 items, and videos and
 * PDFs on. Every sync then stores at most 3 items and may queue downloads. The first test syncs
 * with Feed.runSync and the download manager's answers replaced by DownloadsWithFileNames. The
 * other tests call RSSManager.performSync, addNewItem and cleanup directly.
 */
package com.ellevel.myairberlink.rss;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ellevel.myairberlink.Feed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void setUp() throws Exception {
        Feed.serve();
        // commit, unlike apply, writes before returning, so the sync that follows already reads
        // these values.
        prefs.edit().putBoolean("logged_in", true).putBoolean("pref_sync_enable", true)
                .putInt("pref_key_sync_item_limit", 3).putBoolean("pref_sync_videos", true)
                .putBoolean("pref_sync_pdfs", true).commit();
    }

    /** Robolectric's download manager gives no local file name; this one gives the file that the request names. */
    @Implements(DownloadManager.class)
    public static class DownloadsWithFileNames extends ShadowDownloadManager {
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // Only the first id of the query is read.
            long id = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds()[0];
            MatrixCursor c = new MatrixCursor(new String[]{DownloadManager.COLUMN_LOCAL_FILENAME});
            // An id with no request gives an empty cursor, so a caller's moveToFirst returns
            // false.
            if (getRequest(id) != null)
                c.addRow(new Object[]{shadowOf(getRequest(id)).getDestination().getPath()});
            return c;
        }
    }

    @Test
    @Config(shadows = DownloadsWithFileNames.class)
    public void syncThroughServiceStoresItemsFilesAndQueuesDownloads() throws Exception {
        // Each SYNC_STATUS broadcast adds its EXTRA_STATUS here, or 0 if the extra is missing.
        final List<Integer> statuses = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                statuses.add(intent.getIntExtra(RSSSyncAdapter.EXTRA_STATUS, 0));
            }
        }, new IntentFilter(RSSSyncAdapter.SYNC_STATUS));

        Feed.runSync();

        // A sync must report exactly a start and then a finish, with no other status.
        assertEquals(Arrays.asList(RSSSyncAdapter.STATUS_START, RSSSyncAdapter.STATUS_FINISHED), statuses);
        Cursor c = resolver.query(RSSContentProvider.CONTENT_URI, new String[]{"title", "thumbnail", "image"}, null, null, null);
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("Neue Fahrradwege in der Innenstadt", c.getString(0));
        // The thumbnail and image columns hold URIs that the provider opens. Their bytes must
        // match the downloaded source files in size.
        assertEquals(new File("stubs/feed/files/thumb1.jpg").length(), length(c.getString(1)));
        assertEquals(new File("stubs/feed/files/image1.jpg").length(), length(c.getString(2)));
        c.close();

        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Only the video and the PDF go through the download manager, in that order.
        assertEquals(2, downloads.getRequestCount());
        assertEquals("http://www.newsfeed.example/files/video.mp4", shadowOf(downloads.getRequest(0)).getUri().toString());
        assertEquals("http://www.newsfeed.example/files/document.pdf", shadowOf(downloads.getRequest(1)).getUri().toString());

        // Ids 0 and 1 are the two queued requests. Id 2 matches none, so the replaced query
        // answers it with an empty cursor.
        for (long id = 0; id < 3; id++)
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        Feed.waitFor(() -> true);
        c = resolver.query(RSSContentProvider.CONTENT_URI, new String[]{"video_path", "pdf_path"}, null, null, null);
        // Row 1 is the video item and row 2 the PDF item. Each must now hold the local path that
        // its finished download reported.
        c.moveToPosition(1);
        assertEquals(shadowOf(downloads.getRequest(0)).getDestination().getPath(), c.getString(0));
        c.moveToNext();
        assertEquals(shadowOf(downloads.getRequest(1)).getDestination().getPath(), c.getString(1));
        c.close();
    }

    /**
     * Counts bytes one at a time until read returns -1, so it works for any stream the provider
     * gives.
     */
    private long length(String uri) throws Exception {
        long length = 0;
        try (InputStream in = resolver.openInputStream(Uri.parse(uri))) {
            while (in.read() != -1)
                length++;
        }
        return length;
    }

    @Test
    public void syncOffDeletesAndWifiOnlySkipsMobile() throws Exception {
        // The first sync stores the limit of 3 items.
        RSSManager.performSync(context);
        assertEquals(3, RSSManager.getItemCount(context));

        // With sync turned off, a sync deletes every stored item.
        prefs.edit().putBoolean("pref_sync_enable", false).commit();
        RSSManager.performSync(context);
        assertEquals(0, RSSManager.getItemCount(context));

        prefs.edit().putBoolean("pref_sync_enable", true).putBoolean("pref_sync_wifi_only", true).commit();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi only set, a mobile network and no network at all both store nothing. A Wi-Fi
        // network brings the 3 items back.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        RSSManager.performSync(context);
        assertEquals(0, RSSManager.getItemCount(context));
        shadowOf(cm).setActiveNetworkInfo(null);
        RSSManager.performSync(context);
        assertEquals(0, RSSManager.getItemCount(context));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RSSManager.performSync(context);
        assertEquals(3, RSSManager.getItemCount(context));
    }

    @Test
    public void sameDateUpdatesAndCleanupKeepsLimitAndPersistentItems() {
        // Pubdates 1 to 4, and only item 1 is marked persistent.
        for (long date = 1; date <= 4; date++)
            RSSManager.addNewItem(context, item(date, "item " + date, date == 1));
        // The same pubdate 4 replaces the existing row, so the count stays at 4.
        RSSManager.addNewItem(context, item(4, "item 4 updated", false));
        assertEquals(4, RSSManager.getItemCount(context));

        prefs.edit().putInt("pref_key_sync_item_limit", 2).commit();
        // With the limit at 2, cleanup keeps the 2 newest items (4 and 3) and the persistent item
        // 1, and removes item 2.
        RSSManager.cleanup(context);

        Cursor c = resolver.query(RSSContentProvider.CONTENT_URI, new String[]{"title"}, null, null, "pubdate DESC");
        List<String> titles = new ArrayList<>();
        while (c.moveToNext())
            titles.add(c.getString(0));
        c.close();
        assertEquals(Arrays.asList("item 4 updated", "item 3", "item 1"), titles);
    }

    /**
     * persistent is only added when true, so other rows leave that column unset.
     */
    static ContentValues item(long pubdate, String title, boolean persistent) {
        ContentValues cv = new ContentValues();
        cv.put("pubdate", pubdate);
        cv.put("title", title);
        if (persistent)
            cv.put("persistent", 1);
        return cv;
    }
}
