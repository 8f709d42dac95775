/*
 * Robolectric tests that drive SettingsActivity through an Intent extra that picks what it shows
 * or does, then check the stored preferences, the sync requests and the item store as RSSManager
 * reports it. Each test first sets the login state with Feed.loggedIn and often runs a sync with
 * Feed.runSync. setUp calls Feed.serve before every test and tearDown calls Feed.settle after it,
 * so every test starts against the same feed data.
 */
package com.ellevel.myairberlink;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.ellevel.myairberlink.rss.RSSContentProvider;
import com.ellevel.myairberlink.rss.RSSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Cast to MyApp so that tests can read getOnlineItems, which the plain Application does not
     * have.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Feed.serve();
    }

    @After
    public void tearDown() throws Exception {
        Feed.settle();
    }

    /**
     * setup() runs create, start, resume and visible, so the fragment and any dialog the activity
     * opens already exist when this returns.
     */
    private static ActivityController<SettingsActivity> settings(Intent intent) {
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    @Test
    public void limitIsStoredAsIntAndSyncHonoursIt() throws Exception {
        SharedPreferences prefs = Feed.loggedIn(0);
        ActivityController<SettingsActivity> controller = settings(new Intent()
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName()));
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().getFragments().get(0);
        ((CheckBoxPreference) fragment.findPreference(SettingsActivity.PREF_KEY_SYNC_ENABLE)).setChecked(true);
        ((ListPreference) fragment.findPreference(SettingsActivity.PREF_KEY_SYNC_ITEM_LIMIT)).setValue("3");
        // getInt throws ClassCastException when a String is stored under the key, so this proves
        // the ListPreference's string "3" was kept as the int 3.
        assertEquals(3, prefs.getInt(SettingsActivity.PREF_KEY_SYNC_ITEM_LIMIT, 0));

        // Pausing is the step expected to ask for exactly one sync on the account that
        // CreateSyncAccount gives for the provider's authority.
        controller.pause();
        assertEquals(1, ShadowContentResolver.getStatus(RSSManager.CreateSyncAccount(app), RSSContentProvider.AUTHORITY).syncRequests);
        Feed.runSync();
        // With the limit at 3, the sync keeps exactly 3 items.
        assertEquals(3, RSSManager.getItemCount(app));
    }

    @Test
    public void languageChangeRefetchesInThatLanguage() throws Exception {
        Feed.loggedIn(2);
        Feed.runSync();
        SettingsActivity picker = settings(new Intent().putExtra("pref", "language")).get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals("en", Feed.loggedIn(2).getString(SettingsActivity.PREF_KEY_LANGUAGE, null));
        assertTrue(picker.isFinishing());
        Intent restart = shadowOf(picker).getNextStartedActivity();
        assertTrue(restart.hasExtra("recreate"));
        // Polls until the refetch has filled the online items. Positions run over stored items
        // first and then online ones, so with 2 stored rows, position 2 is the first online item.
        Feed.waitFor(() -> app.getOnlineItems().getCount() == 3);
        assertEquals(2, RSSManager.getItemCount(app));
        assertEquals("New cycle lanes for the city centre", title(0));
        assertEquals("Budget plan for 2027 published", title(2));
        // The restarted activity must resolve strings in English.
        assertEquals("Settings", settings(restart).get().getString(R.string.settings));
    }

    /**
     * Column 1 of the cursor that getItem returns is the title.
     */
    private String title(int position) {
        return RSSManager.getItem(app, position).getString(1);
    }

    @Test
    public void deleteCacheEmptiesTheStore() throws Exception {
        Feed.loggedIn(2);
        Feed.runSync();
        assertEquals(2, RSSManager.getItemCount(app));
        // The delete_cache extra makes the activity finish at once. The store is emptied
        // afterwards, so the next line polls for it instead of asserting.
        assertTrue(settings(new Intent().putExtra("delete_cache", true)).get().isFinishing());
        Feed.waitFor(() -> RSSManager.getItemCount(app) == 0);
    }
}
