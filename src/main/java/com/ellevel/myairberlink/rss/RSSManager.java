/*
 * Keeps the local store of feed items in step with the remote RSS feed and fetches the media those
 * items point to. loadRSS runs RSSParser with an RSSManager as callback, so each parsed item
 * reaches addNewItem, which inserts it or overwrites the row with the same pubdate; cleanup then
 * trims non-persistent rows to the item-limit preference. Images and thumbnails are downloaded
 * synchronously into internal files, while videos and PDFs are queued with DownloadManager and the
 * static receiver writes their local paths back as each download completes. performSync chains
 * these steps under the login, sync-enable and WiFi-only preferences, and OnlineItemsLoader fills
 * an in-memory MatrixCursor with older items that getItem(int) serves after the stored ones.
 */
package com.ellevel.myairberlink.rss;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ellevel.myairberlink.MyApp;
import com.ellevel.myairberlink.SettingsActivity;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements the parser callback so that items parsed by loadRSS are stored through addNewItem;
 * apart from that callback and the inner loader, the members are static helpers.
 */
public class RSSManager implements RSSParser.RSSParserCallback {

    public static final String TAG = "RSSManager";
    /**
     * RSSParser appends the language code from preferences to this prefix, "de" when none is set.
     */
    public static final String RSS_URL = "http://www.newsfeed.example/?feed=rss&lang=";

    /**
     * Sent when the online-items cursor has been published, and also straight away when no user is
     * logged in, so listeners are not left waiting.
     */
    public static final String ACTION_ONLINE_ITEMS_LOADED = "com.ellevel.myairberlink.online_items_loaded";

    /**
     * Shared by loadVideos and loadPDFs. It finds the finished download's local file, takes the
     * item id from the file name and stores the path in the video_path or pdf_path column, chosen
     * by extension.
     */
    private static BroadcastReceiver downLoadComplete= new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equalsIgnoreCase(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){

                DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

                // Falls back to id 0 when the intent carries no download id.
                Long dwnId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);

                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(dwnId);

                Cursor c =  downloadManager.query(q);
                // a cancelled download has no row, a failed one no file
                if (!c.moveToFirst() || c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)) == null) {
                    c.close();
                    return;
                }

                String filename = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME))).getLastPathSegment();
                Log.d(TAG, "File download complete: "+filename);

                // Names are queued as "<id>.mp4" or "<id>.pdf", so the first piece before a dot or
                // hyphen is the row id and the piece after the first dot is the type; for example
                // "42.mp4" gives id "42" and type "mp4", and "42-1.mp4" still gives "42" and
                // "mp4".
                String itemID = filename.split("[\\.\\-]")[0];
                String filetype = filename.split("\\.")[1];

                ContentValues cv = new ContentValues();
                if (filetype.equals("mp4")) {
                    cv.put("video_path", c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
                    context.getContentResolver().update(Uri.withAppendedPath(RSSContentProvider.CONTENT_URI, itemID), cv, null, null);
                    Log.d(TAG, "Download complete, filename written to DB");
                } else if (filetype.equals("pdf")) {
                    cv.put("pdf_path", c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
                    context.getContentResolver().update(Uri.withAppendedPath(RSSContentProvider.CONTENT_URI, itemID), cv, null, null);
                    Log.d(TAG, "Download complete, filename written to DB");
                } else {
                    // Any other extension is only logged and the row is left unchanged.
                    Log.wtf(TAG,"Download complete, but I don't know what to do with it! "+filename);
                }
                c.close();
            }        }
    };

    /**
     * Both getItem overloads query with this projection, so callers reading by column index depend
     * on this order.
     */
    public static final String[] QUERY_ITEM_PROJECTION = {
            "_id",
            "title",
            "pubdate",
            "content",
            "image",
            "image_url",
            "image_caption",
            "video_url",
            "video_path",
            "pdf_url",
            "pdf_path"

    };

    /**
     * Upserts a parsed item keyed on its publication time rather than on any feed identifier: if a
     * row with the same pubdate exists, that row is overwritten with the new values, otherwise a
     * new row is inserted. Two items with the same pubdate therefore end up sharing one row.
     */
    static void addNewItem(Context context, ContentValues values) {
        ContentResolver cr = context.getContentResolver();

        // Does the Item already exist in the DB?
        String selection = "pubdate" + "=" + values.getAsLong("pubdate");
        Cursor c = cr.query(RSSContentProvider.CONTENT_URI, new String[] {"_id"}, selection, null, null);

       if (c.getCount() == 0) {
            // Insert new Item
            cr.insert(RSSContentProvider.CONTENT_URI, values);
        } else {
            // update existing Item
            c.moveToFirst();
            String id = c.getString(0);
            cr.update(Uri.withAppendedPath(RSSContentProvider.CONTENT_URI, id), values, null, null);
        }
        c.close();
    }

    public static void loadRSS(Context context) throws IOException, XmlPullParserException {
        loadRSS(context, false);
    }

    /**
     * With persist true, up to 100 items are fetched and each is marked persistent, so cleanup
     * neither counts nor deletes them; otherwise the count comes from the item-limit preference.
     * Passing olderThan 0 turns off the parser's date filter, so every item up to the limit is
     * delivered to addNewItem.
     */
    public static void loadRSS(Context context, boolean persist) throws IOException, XmlPullParserException {
        Log.v(TAG, "loadRSS()");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int limit = prefs.getInt(SettingsActivity.PREF_KEY_SYNC_ITEM_LIMIT, SettingsActivity.PREF_DEFAULT_SYNC_ITEM_LIMIT);

        RSSParser parser = new RSSParser(context, new RSSManager(), persist);
        parser.parseFeed(persist ? 100 : limit, 0);
    }

    /**
     * Returns the stored row with that id already moved to its first row, or null when no row
     * matches; the caller gets the open cursor and must close it.
     */
    public static Cursor getItem(Context context, String id) {
        Cursor c2 = null;

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Uri.withAppendedPath(RSSContentProvider.CONTENT_URI, String.valueOf(id)), RSSManager.QUERY_ITEM_PROJECTION, null, null, null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            c2 = c;
        } else
            c.close();

        return c2;
    }

    /**
     * Indexes one combined list: positions below the stored count are stored rows sorted newest
     * first, and the positions after them come from the app's online-items cursor. Example: 5
     * stored and 3 online items give valid positions 0 to 7, position 6 maps to online row 1, and
     * 8 or -1 returns null.
     */
    public static Cursor getItem(Context context, int position) {
        Cursor c2 = null;

        Log.v(TAG, "Fetching item at position " + position);
        int count = RSSManager.getItemCount(context);
        MyApp myApp = MyApp.getFromContext(context);
        int onlinecount = myApp.getOnlineItems().getCount();
        if (position >= (count + onlinecount) || position < 0)
            return c2;

        if (position < count) {
            // Stored RSS items

            ContentResolver cr = context.getContentResolver();
            // The whole table is queried on each call and moved to the requested row, so the
            // returned cursor holds every stored item, positioned at that one.
            Cursor c = cr.query(RSSContentProvider.CONTENT_URI, RSSManager.QUERY_ITEM_PROJECTION, null, null, "pubdate" + " DESC");

            if (c.getCount() != 0) {
                c.moveToPosition(position);
                c2 = c;
            }
        } else {
            // Online Items
            c2 = myApp.getOnlineItems();
            // Subtracting the stored count turns the combined position into an index within the
            // online cursor.
            c2.moveToPosition(position - count);
            if (c2.isAfterLast())
                c2 = null;
        }

        return c2;
    }

    /**
     * Counts every stored row, persistent or not; getItem and OnlineItemsLoader both rely on this
     * total.
     */
    public static int getItemCount(Context context) {

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(RSSContentProvider.CONTENT_URI, null, null, null, null);

        int count = c.getCount();
        c.close();

        return count;
    }

    /**
     * Blocks on network and file I/O for each row with an image URL but no stored image, writing
     * "<id>.jpg" into internal storage and then setting the image column to the row's content URI
     * plus "/image". A failure on one row is logged and the loop moves on, so that row still
     * matches the query and is tried again on the next run.
     */
    public static void loadImages(Context context) {
        String[] PROJECTION = new String[] {
                "_id",
                "image_url"
        };

        Log.d(TAG, "loadImages()");

        ContentResolver cr = context.getContentResolver();
        // After a successful download the image column is set, so the row drops out of this
        // selection and is not fetched twice.
        Cursor c = cr.query(RSSContentProvider.CONTENT_URI, PROJECTION, "(image is null or "+
                "image = '') and (image_url is not null and "+
                "image_url != '')", null, null);
        Log.v(TAG, "loadImages(): " + c.getCount() + " images to load");

        while (c.moveToNext()) {
            try {
                downloadFile(context, new URL(c.getString(1)), String.valueOf(c.getLong(0)) + ".jpg");
                Log.v(TAG, "image downloaded");
                String id = c.getString(0);
                Uri uriID = Uri.withAppendedPath(RSSContentProvider.CONTENT_URI, id);
                ContentValues values = new ContentValues();
                values.put("image", uriID.toString()+"/image");
                cr.update(uriID, values, null, null);
            } catch (Exception e) {
                Log.e(TAG, "Download File Failed for URL: "+c.getString(1), e);
            }
        }
        c.close();
    }

    /**
     * Same flow as loadImages for thumbnails: files are named "<id>_thumbnail.jpg" and the
     * thumbnail column gets the row URI plus "/thumbnail".
     */
    public static void loadThumbnails(Context context) {
        String[] PROJECTION = new String[] {
                "_id",
                "thumbnail_url"
        };

        Log.d(TAG, "loadThumbnails()");

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(RSSContentProvider.CONTENT_URI, PROJECTION, "(thumbnail is null or "+
                "thumbnail = '') and (thumbnail_url is not null and "+
                "thumbnail_url != '')", null, null);
        Log.v(TAG, "loadThumbnails(): " + c.getCount() + " thumbnails to load");

        while (c.moveToNext()) {
            try {
                downloadFile(context, new URL(c.getString(1)), String.valueOf(c.getLong(0)) + "_thumbnail.jpg");
                Log.v(TAG, "thumbnail downloaded");
                String id = c.getString(0);
                Uri uriID = Uri.withAppendedPath(RSSContentProvider.CONTENT_URI, id);
                ContentValues values = new ContentValues();
                values.put("thumbnail", uriID.toString()+"/thumbnail");
                cr.update(uriID, values, null, null);
            } catch (Exception e) {
                Log.e(TAG, "Download File Failed for URL: "+c.getString(1), e);
            }
        }
        c.close();
    }

    /**
     * Copies the URL's body into the app's internal files directory under the given name,
     * replacing any file already there. Errors from connecting, reading or writing propagate to
     * the caller, which logs them per row.
     */
    private static void downloadFile(Context context, URL url, String filename) throws IOException {
        final int BUFFER_SIZE = 1024*8;

        String basePath = context.getFilesDir().getPath()+"/";

        Log.v(TAG, "trying to download file "+url.toString());

        URLConnection connection = url.openConnection();
        connection.connect();

        InputStream input = new BufferedInputStream(url.openStream(), BUFFER_SIZE);
        OutputStream output = new FileOutputStream(basePath+filename);
        byte data[] = new byte[1024];

        int count;

        while ((count = input.read(data)) != -1) {
            output.write(data, 0, count);
        }

        output.flush();
        output.close();
        input.close();
    }

    public static void loadVideos(Context context) {
        loadVideos(context, false);
    }

    /**
     * Queues one DownloadManager request per row with a video URL but no local path, saved as
     * "<id>.mp4" in the app's external Movies directory; the path is recorded only later by the
     * receiver. Runs only when the sync-videos preference is on or force is true.
     */
    public static void loadVideos(Context context, boolean force) {
        Log.d(TAG, "loadVideos()");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean syncVideos = prefs.getBoolean("pref_sync_videos", false);

        if (syncVideos || force) {
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(RSSContentProvider.CONTENT_URI, new String[]{
                            "_id",
                            "video_url",
                            "title"
                    }, "(video_path is null or " +
                            "video_path = '') and (" +
                            "video_url is not null and " +
                            "video_url != '')", null, null
            );

            Log.v(TAG, "loadVideos(): " + c.getCount() + " videos to load");

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The receiver has to be registered before downloads finish, or their paths are never
            // written back to the rows.
            context.getApplicationContext().registerReceiver(downLoadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            while (c.moveToNext()) {
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(c.getString(1)));
                // This "<id>.mp4" name is exactly what the receiver splits to recover the row id
                // and file type.
                r.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MOVIES, String.valueOf(c.getLong(0)) + ".mp4");
                r.setTitle(c.getString(2));
                // With WiFi-only set, each request is restricted to WiFi and waits in the queue
                // until such a network is available.
                if (prefs.getBoolean("pref_sync_wifi_only", false)) {
                    r.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

                }
                downloadManager.enqueue(r);
                Log.v(TAG, "video downloaded enqueued");

            }
            c.close();
        }
    }

    public static void loadPDFs(Context context) { loadPDFs(context, false); }

    /**
     * Same flow as loadVideos for PDFs: "<id>.pdf" in the external Downloads directory, gated by
     * the sync-pdfs preference or force.
     */
    public static void loadPDFs(Context context, boolean force) {
        Log.d(TAG, "loadPDFs()");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean syncPdfs = prefs.getBoolean("pref_sync_pdfs", false);

        if (syncPdfs || force) {
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(RSSContentProvider.CONTENT_URI, new String[]{
                            "_id",
                            "pdf_url",
                            "title"
                    }, "(pdf_path is null or " +
                            "pdf_path = '') and (" +
                            "pdf_url is not null and " +
                            "pdf_url != '')", null, null
            );

            Log.v(TAG, "LoadPDFs(): " + c.getCount() + " files to load");

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            context.registerReceiver(downLoadComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            while (c.moveToNext()) {
                DownloadManager.Request r = new DownloadManager.Request(Uri.parse(c.getString(1)));
                r.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, String.valueOf(c.getLong(0)) + ".pdf");
                r.setTitle(c.getString(2));
                if (prefs.getBoolean("pref_sync_wifi_only", false)) {
                    r.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

                }
                downloadManager.enqueue(r);
                Log.v(TAG, "pdf downloaded enqueued");

            }
            c.close();
        }
    }


    /**
     * Adds the sync account and marks it syncable for the provider's authority. If adding fails,
     * for instance because the account exists, the same Account value is still returned, so
     * ForceSync can pass it to requestSync either way.
     */
    public static Account CreateSyncAccount(Context context) {
        // Create the account type and default account
        Account newAccount = new Account("com.ellevel.myairberlink.rss.feed", "myairberlink.ellevel.com");
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Add the account and account type, no password or user data
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {

            ContentResolver.setIsSyncable(newAccount, RSSContentProvider.AUTHORITY, 1);
        } else {
            /*
			 * The account exists or some other error occurred.
			 */
            Log.w(TAG, "Failed to add Account, might already exist");
        }

        return newAccount;
    }

    /**
     * Requests an immediate, user-initiated sync: the expedited flag moves it ahead of queued
     * syncs and the manual flag marks it as started by the user rather than scheduled.
     */
    public static void ForceSync(Context context) {
        Bundle settingsBundle = new Bundle();
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        ContentResolver.requestSync(CreateSyncAccount(context), RSSContentProvider.AUTHORITY, settingsBundle);
    }

    /**
     * Keeps at most the limit's worth of non-persistent items by deleting the oldest. Example: a
     * limit of 20 and 25 non-persistent rows deletes 5, those with the five smallest pubdates;
     * persistent rows are neither counted nor deleted.
     */
    public static void cleanup(Context context) {
        // check if cleanup is needed
        ContentResolver cr = context.getContentResolver();
        // Matches rows where persistent was never set as well as rows set to 0.
        Cursor c = cr.query(RSSContentProvider.CONTENT_URI, null, "persistent IS NULL OR persistent IS 0", null, null);
        int count = c.getCount();
        c.close();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getInt(SettingsActivity.PREF_KEY_SYNC_ITEM_LIMIT, SettingsActivity.PREF_DEFAULT_SYNC_ITEM_LIMIT) < count) {
            int itemsToDelete = count - prefs.getInt(SettingsActivity.PREF_KEY_SYNC_ITEM_LIMIT, SettingsActivity.PREF_DEFAULT_SYNC_ITEM_LIMIT);
            Log.d(TAG,"cleanup: "+itemsToDelete+" Items will be deleted!");

            // get IDs of to be deleted items
            c = cr.query(RSSContentProvider.CONTENT_URI,
                    new String[] { "_id" },
                    "persistent IS NULL OR persistent IS 0",
                    null,
                    "pubdate ASC"
            );

            c.moveToFirst();
            for (int i=0; i<itemsToDelete; i++) {
                deleteItem(context, c.getLong(0));
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * A failed delete is logged and swallowed, so loops calling this keep going.
     */
    private static void deleteItem(Context context, long itemId) {
        ContentResolver cr = context.getContentResolver();
        try {
            cr.delete(Uri.withAppendedPath(RSSContentProvider.CONTENT_URI, String.valueOf(itemId)), null, null);
            Log.v(TAG, "Item deleted: "+itemId);
        } catch (Exception ex) {
            Log.w(TAG, "Failed to delete item "+itemId, ex);
        }
    }

    /**
     * One sync pass. Nothing happens without a logged-in user; with sync disabled all stored items
     * are removed; otherwise it runs on WiFi, or on any network when WiFi-only is off. The feed is
     * loaded before cleanup so new rows are counted, and cleanup runs before the media steps so
     * nothing is fetched for rows about to be deleted.
     */
    public static void performSync(Context c) throws IOException, XmlPullParserException {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        ConnectivityManager connectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which the WiFi check treats as not on WiFi.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();


        // only sync if a user is logged in
        if (prefs.getBoolean("logged_in", false)) {
            // do not sync if sync is disabled in prefs
            if (!prefs.getBoolean("pref_sync_enable", false)) {
                 deleteAllItems(c);
            } else if ((networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) || !prefs.getBoolean("pref_sync_wifi_only", false)) {
                // sync of RSS Items
                loadRSS(c);
                cleanup(c);
                // sync of thumbnails, images, videos and pdfs
                loadThumbnails(c);
                loadImages(c);
                loadVideos(c);
                loadPDFs(c);
            } else {
                Log.w(TAG, "Wifi only Sync requested, but not currently connected to WiFi! Skipping sync!");
            }
        }
    }

    /**
     * Fetches items older than the stored ones into the given MatrixCursor without storing them,
     * then publishes the cursor through MyApp and broadcasts ACTION_ONLINE_ITEMS_LOADED. As an
     * inner class it needs an enclosing RSSManager, which loadOnlineItems creates.
     */
    class OnlineItemsLoader extends AsyncTask<Void, Void, MatrixCursor> implements RSSParser.RSSParserCallback {

        private Context context;
        private MatrixCursor cursor;

        public OnlineItemsLoader(Context c, MatrixCursor cursor) {
            context = c;
            this.cursor = cursor;
        }

        @Override
        protected void onPostExecute(MatrixCursor cursor) {
            super.onPostExecute(cursor);

            cursor.setNotificationUri(context.getContentResolver(), MyApp.ONLINE_ITEM_NOTIFICATION);
            MyApp myApp = MyApp.getFromContext(context);
            myApp.setOnlineItems(cursor);
            Intent i = new Intent(RSSManager.ACTION_ONLINE_ITEMS_LOADED);
            context.sendBroadcast(i);
        }

        @Override
        protected MatrixCursor doInBackground(Void... params) {
            int itemCount;
            RSSParser rssParser = new RSSParser(context, this, false);

            // Stored plus online items are capped at 100; for example 60 stored rows leave room
            // for 40 online ones, and nothing is fetched at 100 or more.
            itemCount = 100 - RSSManager.getItemCount(context);

            if (itemCount > 0) {
                try {
                    Log.d(RSSManager.TAG, "Loading online items");
                    // The last stored position is the oldest stored row, and its pubdate becomes
                    // the cutoff. With no stored rows the position is -1, getItem returns null,
                    // and olderThan stays 0, meaning no date filter.
                    Cursor c = RSSManager.getItem(context, RSSManager.getItemCount(context) - 1);
                    long olderThan = c != null ? c.getLong(c.getColumnIndex("pubdate")) : 0;
                    if (c != null)
                        c.close();
                    rssParser.parseFeed(itemCount, olderThan);
                } catch (Exception ex) {
                    Log.e(RSSManager.TAG, "Could not load online items", ex);
                }
            }


            return cursor;
        }

        /**
         * Called by the parser on the background thread; rows are appended on the UI thread, so
         * the context must be an Activity. _id and pubdate both receive the pubdate value,
         * thumbnail and image receive URLs, and the order must match createOnlineItemsCursor.
         * notifyChange lets observers refresh as each row arrives.
         */
        @Override
        public void addItem(final Context context, final ContentValues cv) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cursor.addRow(new Object[]{
                            cv.getAsLong("pubdate"),
                            cv.getAsString("title"),
                            cv.getAsString("content"),
                            cv.getAsLong("pubdate"),
                            cv.getAsString("thumbnail_url"),
                            cv.getAsString("image_url"),
                            cv.getAsString("image_caption"),
                            cv.getAsString("video_url"),
                            cv.getAsString("pdf_url")
                    });
                    context.getContentResolver().notifyChange(MyApp.ONLINE_ITEM_NOTIFICATION, null);
                }
            });
        }
    }

    /**
     * Without a login it broadcasts completion at once and loads nothing; otherwise it starts the
     * loader with a new empty cursor.
     */
    public static void loadOnlineItems(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("logged_in", false)) {

            Intent i = new Intent(RSSManager.ACTION_ONLINE_ITEMS_LOADED);
            context.sendBroadcast(i);
        } else {
            // check if more online items can be loaded
            OnlineItemsLoader ol = new RSSManager().new OnlineItemsLoader(context, createOnlineItemsCursor());
            ol.execute((Void) null);
        }
    }

    /**
     * Repeatedly takes position 0, the newest stored row while any remain, deletes it and queries
     * again. The loop ends on null or when position 0 yields exactly a MatrixCursor, the type
     * OnlineItemsLoader publishes as online items.
     */
    public static void deleteAllItems(Context context) {
        // for i in all items
        Cursor c = RSSManager.getItem(context, 0);
        while (c != null && c.getClass() != MatrixCursor.class ) {
            Long id = c.getLong(c.getColumnIndex("_id"));
            deleteItem(context, id);
            c.close();
            c = RSSManager.getItem(context, 0);
        }
    }

    /**
     * Its columns differ from QUERY_ITEM_PROJECTION: thumbnail and image hold remote URLs, and
     * there are no local path columns.
     */
    public static MatrixCursor createOnlineItemsCursor() {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "_id",
                "title",
                "content",
                "pubdate",
                "thumbnail",
                "image",
                "image_caption",
                "video_url",
                "pdf_url"
        });
        return cursor;
    }

    /**
     * Items parsed for this callback are written straight to the provider.
     */
    @Override
    public void addItem(Context context, ContentValues cv) {
        addNewItem(context, cv);
    }
}
