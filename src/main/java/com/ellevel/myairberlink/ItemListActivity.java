/*
 * Main list screen that chooses between three layouts. In sliding-view mode it forwards to
 * ItemDetailActivity and finishes. Otherwise it shows the list alone, or the list beside an
 * ItemPagerFragment when the detail container exists. selectedItemPosition is fed by saved state,
 * the launching intent, list clicks and pager page changes. It is passed on to the pager or the
 * detail activity, and it drives the list highlight. A login screen is started through
 * startActivityForResult until the "logged_in" preference is set, and a language preference change
 * resets the selection to the first item.
 */
package com.ellevel.myairberlink;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;

import com.ellevel.myairberlink.gcm.GCMHelper;
import com.ellevel.myairberlink.rss.RSSManager;

public class ItemListActivity extends BaseActivity implements ItemListFragment.Callbacks,
        ItemPagerFragment.Callbacks {

    private static final String TAG = "ItemListActivity";
    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    /**
     * -1 means nothing is selected; the value is saved and restored under "position".
     */
    int selectedItemPosition = -1;
    /**
     * Set by prefsChanged when the language changes; onResume consumes it by moving the highlight
     * to the first item.
     */
    boolean dataChanged = false;
    public static final int REQUEST_CODE_LOGIN = 1;
    Account mAccount;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsChanged = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals("pref_key_language")) {
                dataChanged = true;


            }
        }
    };

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void enableDebugging(){
        // Remote WebView debugging is turned on only from KitKat and only for debuggable builds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
        (getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);



        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Account creation and messaging registration run on a fresh start only, not on
        // recreation.
        if(savedInstanceState == null) {
            mAccount = RSSManager.CreateSyncAccount(this);
            if (((MyApp) getApplication()).isFirstStart()) {
                boolean canSync = canSync(this);
                if (canSync) {
                }
            }

            GCMHelper.checkAndRegister(this);
        }

        // Saved state takes priority over the "position" extra of the launching intent.
        if(savedInstanceState!=null)
             selectedItemPosition = savedInstanceState.getInt("position",-1);
        else if(getIntent().hasExtra("position")){
            selectedItemPosition = getIntent().getIntExtra("position", -1);
        }

        if(dataChanged) {
            selectedItemPosition = 0;
            dataChanged = false;
        }

        // The list screen is skipped: the detail activity opens with the selection, if any, and
        // this one finishes.
        if(isSlidingView(this)){
            Intent i = new Intent(this, ItemDetailActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A negative position is left out, so the detail activity receives no ARG_POSITION
            // extra.
            if(selectedItemPosition>=0)
                i.putExtra(ItemDetailFragment.ARG_POSITION,selectedItemPosition);

            startActivity(i);
            finish();
        } else {

            setupCustomBar(false);

            // Until login succeeds the login screen is shown; its result is handled in
            // onActivityResult.
            if(!prefs.getBoolean("logged_in", false)){
                Intent i = new Intent(this, LoginActivity.class);
                startActivityForResult(i,REQUEST_CODE_LOGIN);
            } else {
                this.showIntroIfNeeded();
            }

            enableDebugging();

            // The detail container view will be present only in the
            // large-screen layouts (res/values-large and
            // res/values-sw600dp). If this view is present, then the
            // activity should be in two-pane mode.
            if (findViewById(R.id.item_detail_container) != null) {
                mTwoPane = true;

                // In two-pane mode, list items should be given the
                // 'activated' state when touched.
                ((ItemListFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.item_list))
                        .setActivateOnItemClick(true);

                Bundle arguments = new Bundle();
                // The pager opens at the saved selection, which can be -1 when nothing was chosen.
                arguments.putInt("position",selectedItemPosition);

                ItemPagerFragment fragment = new ItemPagerFragment();
                fragment.setArguments(arguments);
                fragment.setCallback(this);


                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.item_detail_container, fragment)
                        .commit();

                ((ItemListFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.item_list))
                        .setActivatedPosition(selectedItemPosition);

            }

            // Registered only on the list branch, since the sliding branch has already finished.
            PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsChanged);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(dataChanged){
            ((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list))
                    .setActivatedPosition(0);
            dataChanged = false;
        }
        // The registration check also runs on every resume, not only at creation.
        GCMHelper.checkAndRegister(this);
    }

    /**
     * Callback method from {@link ItemListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(String id) {

        // The ID is the list position as text, because ItemListFragment sends
        // String.valueOf(position).
        selectedItemPosition = Integer.valueOf(id);

        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.

            Bundle arguments = new Bundle();
            // In two-pane mode a new pager replaces the old one, opening at the tapped position.
            arguments.putInt("position",selectedItemPosition);

            ItemPagerFragment fragment = new ItemPagerFragment();
            fragment.setArguments(arguments);
            fragment.setCallback(this);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, fragment)
                    .commit();

        } else {

            // In single-pane mode, simply start the detail activity
            // for the selected item ID.

            Intent detailIntent = new Intent(this, ItemDetailActivity.class);

            detailIntent.putExtra(ItemDetailFragment.ARG_POSITION, selectedItemPosition);

            Log.d(TAG,"onItemSelected: " + id);
            startActivity(detailIntent);
        }
    }

    @Override
    public void onRefreshComplete() {
        // After a refresh the two-pane pager is rebuilt at the first item, and onPageChanged(0)
        // moves the list highlight to match; in single-pane mode nothing happens.
        if(mTwoPane){
            Bundle arguments = new Bundle();
            arguments.putInt("position",0);
            ItemPagerFragment fragment = new ItemPagerFragment();
            fragment.setArguments(arguments);
            fragment.setCallback(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.item_detail_container, fragment)
                    .commit();

            onPageChanged(0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode) {
            case REQUEST_CODE_LOGIN:
                // A cancelled login closes the list; any other result goes on to the intro check.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else
                    showIntroIfNeeded();

                break;

            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("position", selectedItemPosition);
    }

    @Override
    public void onPageChanged(int position) {
        // Called by the pager when the user swipes, so that the list highlight and the saved
        // position follow the page.
        this.selectedItemPosition = position;

        ((ItemListFragment) getSupportFragmentManager().findFragmentById(R.id.item_list))
                .setActivatedPosition(position);
    }


}
