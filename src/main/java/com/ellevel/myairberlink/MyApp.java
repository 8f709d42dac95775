/*
 * Process-wide state shared across screens. onlineItems is a MatrixCursor of items fetched online;
 * ItemListFragment merges it after the stored items, and setOnlineItems can replace it. firstStart
 * is a flag that is read once. getFromContext returns this application from either the application
 * itself or an Activity.
 */
package com.ellevel.myairberlink;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.ellevel.myairberlink.rss.RSSManager;

public class MyApp extends Application {

    MatrixCursor onlineItems = RSSManager.createOnlineItemsCursor();

    public static Uri ONLINE_ITEM_NOTIFICATION = Uri.parse("content://com.ellevel.myairberlink.rss.feed/online_items");

    public MatrixCursor getOnlineItems() {
        return onlineItems;
    }

    boolean firstStart = true;

    public MyApp(){
        Log.d("MyApp","Constructor");
    }

    public void setOnlineItems(MatrixCursor onlineItems) {
        this.onlineItems = onlineItems;
    }

    /**
     * Returns true on the first call in a process, then false on every later call.
     */
    public boolean isFirstStart() {
        if(firstStart) {
            firstStart = false;
            return true;
        }
        return false;
    }

    /**
     * Any Context that is neither this application nor an Activity fails the cast.
     */
    public static MyApp getFromContext(Context context){
        if(context instanceof MyApp)
            return (MyApp)context;
        else
            return (MyApp)((Activity)context).getApplication();
    }
}
