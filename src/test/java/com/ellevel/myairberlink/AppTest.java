/*
 * Robolectric tests of the app's flows as a user sees them: the login gate, the intro, the item
 * list, pull-to-refresh, the settings menu, the landscape sliding view and push registration.
 * setUp starts the local feed server through Feed.serve. tearDown waits for queued background
 * tasks, so none outlives its test. Most tests first mark a user as logged in with Feed.loggedIn,
 * then build ItemListActivity and poll with Feed.waitFor.
 */
package com.ellevel.myairberlink;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevel.myairberlink.gcm.GCMHelper;
import com.ellevel.myairberlink.rss.RSSContentProvider;
import com.ellevel.myairberlink.rss.RSSCursorAdapter;
import com.ellevel.myairberlink.rss.RSSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {

    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Feed.serve();
    }

    @After
    public void tearDown() throws Exception {
        Feed.settle();
    }

    private ItemListActivity start() {
        return Robolectric.buildActivity(ItemListActivity.class).setup().get();
    }

    @Test
    public void loginGateThenIntroOnce() {
        ItemListActivity list = start();
        // With empty preferences no user is logged in, so the list's first started activity is the
        // login screen, launched for a result.
        ShadowActivity.IntentForResult login = shadowOf(list).getNextStartedActivityForResult();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        EditText password = (EditText) loginActivity.findViewById(R.id.password);
        // Only the password is filled at first: the empty user name must get an error and keep the
        // login screen open.
        password.setText("secret");
        loginActivity.findViewById(R.id.login_button).performClick();
        assertNotNull(((EditText) loginActivity.findViewById(R.id.user_name)).getError());
        assertFalse(loginActivity.isFinishing());

        ((EditText) loginActivity.findViewById(R.id.user_name)).setText("reader");
        loginActivity.findViewById(R.id.login_button).performClick();
        assertTrue(loginActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());
        // Exactly one sync request reaches the sync account: the one LoginActivity forces after a
        // successful login.
        assertEquals(1, ShadowContentResolver.getStatus(RSSManager.CreateSyncAccount(app), RSSContentProvider.AUTHORITY).syncRequests);
        // Handing RESULT_OK back to the list is what brings up the intro dialog.
        shadowOf(list).receiveResult(login.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // After dialogs and started activities are reset, a second launch must show neither login
        // nor intro, since both flags are now stored.
        ShadowDialog.reset();
        shadowOf(list).clearNextStartedActivities();
        ItemListActivity next = start();
        assertNull(shadowOf(next).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelledLoginClosesTheApp() {
        ItemListActivity list = start();
        ShadowActivity.IntentForResult login = shadowOf(list).getNextStartedActivityForResult();
        // RESULT_CANCELED from the login screen must finish the list.
        shadowOf(list).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void listShowsStoredThenOnlineItems() throws Exception {
        // Offline sync for 2 items stores them before the list opens. The list then adds the
        // online items, 5 rows in all, and the wait also covers one thumbnail reaching the memory
        // cache.
        Feed.loggedIn(2);
        Feed.runSync();
        ItemListActivity list = start();
        final ListView listView = (ListView) list.findViewById(android.R.id.list);
        final RSSCursorAdapter adapter = (RSSCursorAdapter) listView.getAdapter();
        Feed.waitFor(() -> adapter.getCount() == 5
                && adapter.getBitmapFromMemCache("http://www.newsfeed.example/files/thumb3.jpg") != null);

        assertEquals(2, RSSManager.getItemCount(list));
        // Row 1 is the second stored item, whose play overlay shows; row 2 is the first online
        // item, whose overlay stays hidden.
        View row = adapter.getView(1, null, listView);
        assertEquals("10.12.26", ((TextView) row.findViewById(R.id.pubDateTextView)).getText().toString());
        assertEquals("Video: Winterfest im Stadtpark", ((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_overlay).getVisibility());
        View online = adapter.getView(2, null, listView);
        assertEquals("Haushaltsplan 2027 veröffentlicht", ((TextView) online.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(View.INVISIBLE, online.findViewById(R.id.play_overlay).getVisibility());
    }

    @Test
    public void pullSyncsAndReloads() throws Exception {
        // No sync runs before launch, so the list's own loading brings the 5 online items. The
        // loop climbs from the list to its pull-to-refresh parent.
        Feed.loggedIn(2);
        ItemListActivity list = start();
        View view = list.findViewById(android.R.id.list);
        while (!(view instanceof PullToRefreshLayout))
            view = (View) view.getParent();
        final PullToRefreshLayout layout = (PullToRefreshLayout) view;
        Feed.waitFor(() -> app.getOnlineItems().getCount() == 5 && !refreshing(layout));

        // A 30 pixel pull is too short to start a refresh, while 200 pixels starts one. After that
        // sync, 2 items are stored and 3 remain online.
        pull(layout, 30);
        assertFalse(refreshing(layout));
        pull(layout, 200);
        assertTrue(refreshing(layout));
        Feed.waitFor(() -> !refreshing(layout));
        assertEquals(2, RSSManager.getItemCount(list));
        assertEquals(3, app.getOnlineItems().getCount());

        // With no active network, the pull must not refresh, and the no_network toast must appear.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        pull(layout, 200);
        assertFalse(refreshing(layout));
        assertEquals(list.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    private static boolean refreshing(PullToRefreshLayout layout) {
        // The layout's last child is taken as the refresh indicator, and its visibility as the
        // refreshing state.
        return layout.getChildAt(layout.getChildCount() - 1).getVisibility() == View.VISIBLE;
    }

    private static void pull(View layout, int distance) {
        long time = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 20, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 50, 20 + distance, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, 50, 20 + distance, 0));
    }

    @Test
    public void listReceiversEndWithTheList() {
        Feed.loggedIn(0);
        // The list goes through pause, resume, pause, stop and destroy; by the end no receiver for
        // loaded online items may remain.
        Robolectric.buildActivity(ItemListActivity.class).setup().pause().resume().pause().stop().destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(RSSManager.ACTION_ONLINE_ITEMS_LOADED)).isEmpty());
    }

    @Test
    public void menuOpensSettings() {
        Feed.loggedIn(0);
        ItemListActivity list = start();
        shadowOf(list).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "land")
    public void slidingViewGoesToPager() {
        Feed.loggedIn(0);
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class,
                new Intent().putExtra("position", 3)).setup().get();
        Intent pager = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(3, pager.getIntExtra(ItemDetailFragment.ARG_POSITION, -1));
        assertTrue(list.isFinishing());
    }

    @Test
    public void pushRegistrationOnlyOnce() throws Exception {
        Feed.loggedIn(0);
        start();
        Feed.waitFor(() -> Feed.loggedIn(0).contains(GCMHelper.PREF_REGISTRATION_ID));
        String id = Feed.loggedIn(0).getString(GCMHelper.PREF_REGISTRATION_ID, null);
        start();
        Thread.sleep(200);
        Feed.waitFor(() -> true);
        assertEquals(id, Feed.loggedIn(0).getString(GCMHelper.PREF_REGISTRATION_ID, null));
    }
}
