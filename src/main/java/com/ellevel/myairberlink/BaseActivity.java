/*
 * Gives the app's screens shared behaviour. This covers an action bar without a title, a menu
 * whose settings item starts SettingsActivity, and an intro dialog shown once. It also offers
 * static checks of screen layout and network. The intro flag is kept in the default shared
 * preferences under PREF_INTRO_SHOWN, so every screen and every later launch sees the same flag.
 * canSync adds a toast on top of canSyncNoShow.
 */
package com.ellevel.myairberlink;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

/**
 * Common base of the app's screens: the action bar, the options menu that leads to the settings,
 * the intro shown once, and the checks for the sliding view and the network.
 */
public class BaseActivity extends FragmentActivity {

    public static final String PREF_INTRO_SHOWN = "intro_shown";

    /**
     * Passing true shows the up arrow, and the subclass must then handle android.R.id.home itself,
     * as ItemDetailActivity does. With no action bar the method does nothing.
     */
    protected void setupCustomBar(boolean showUp) {
        ActionBar actionBar = getActionBar();
        if (actionBar == null)
            return;
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(showUp);
        actionBar.setIcon(android.R.color.transparent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showIntroIfNeeded() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean(PREF_INTRO_SHOWN, false))
            return;
        // The flag is committed before the dialog opens, so the intro appears only once even if
        // the screen closes while it is showing.
        prefs.edit().putBoolean(PREF_INTRO_SHOWN, true).commit();
        new AlertDialog.Builder(this)
                .setTitle(R.string.intro_title)
                .setMessage(R.string.intro_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The sliding view is the pager alone, used on a handset (smallest width under 600dp) in
     * landscape.
     */
    public static boolean isSlidingView(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // Example: a phone with smallestScreenWidthDp 360 held sideways gives true; a tablet with
        // 720 gives false in either orientation.
        return config.smallestScreenWidthDp < 600
                && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean canSyncNoShow(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean canSync(Context context) {
        // Gives the same answer as canSyncNoShow, but when offline it also shows the short
        // no_network toast.
        boolean canSync = canSyncNoShow(context);
        if (!canSync)
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
        return canSync;
    }
}
