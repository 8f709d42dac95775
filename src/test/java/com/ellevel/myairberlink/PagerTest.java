/*
 * Robolectric tests of the item pager and its pages. setUp stores 3 items by an offline sync, and
 * wherever the list loads, 2 online items follow for 5 pages in all. The tests check several
 * behaviours: a list row opens the pager at its position, up returns to it, and online items
 * arriving later become pages. They also check that the two-pane list follows the page and how a
 * page's HTML is built and its links opened.
 */
package com.ellevel.myairberlink;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.ellevel.myairberlink.rss.RSSContentProvider;
import com.ellevel.myairberlink.rss.RSSManager;

import org.junit.After;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagerTest {

    @Before
    public void setUp() throws Exception {
        Feed.serve();
        Feed.loggedIn(3);
        // runSync drives RSSSyncService as the sync framework would, so the stored items exist
        // before any activity starts.
        Feed.runSync();
    }

    @After
    public void tearDown() throws Exception {
        Feed.settle();
    }


    @Test
    public void rowOpensPagerAtThatItem() throws Exception {
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        final ListView listView = (ListView) list.findViewById(android.R.id.list);
        Feed.waitFor(() -> listView.getAdapter().getCount() == 5);
        // Clicking row 1 must start ItemDetailActivity with position 1.
        listView.performItemClick(listView.getChildAt(1), 1, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra(ItemDetailFragment.ARG_POSITION, -1));

        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        String html = null;
        // Only the child whose left edge equals the pager's scroll offset is on screen; its web
        // view holds item 1's HTML.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                html = shadowOf((WebView) pager.getChildAt(i).findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        }
        assertTrue(html.contains("<h2>Video: Winterfest im Stadtpark</h2>"));
        assertTrue(html.contains("<a href=\"http://www.newsfeed.example/files/video.mp4\">"));
        assertTrue(html.contains("Lichter beim Winterfest"));

        // Up carries the current page back to the list as the position extra.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(1, shadowOf(detail).getNextStartedActivity().getIntExtra("position", -1));
    }

    @Test
    public void pagerTakesOnlineItemsThatArriveLater() throws Exception {
        // Started without extras, the pager opens on page 0 with only the 3 stored items. Loading
        // online items sends the broadcast the pager listens for, and its count grows to 5.
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class).setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        RSSManager.loadOnlineItems(detail);
        Feed.waitFor(() -> MyApp.getFromContext(detail).getOnlineItems().getCount() == 2);
        assertEquals(5, pager.getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void twoPaneListFollowsThePage() throws Exception {
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        final ListView listView = (ListView) list.findViewById(android.R.id.list);
        Feed.waitFor(() -> listView.getAdapter().getCount() == 5);
        ViewPager pager = (ViewPager) list.findViewById(R.id.item_detail_container).findViewById(R.id.pager);
        pager.setCurrentItem(2);
        assertEquals(2, listView.getCheckedItemPosition());
    }

    @Test
    public void pageLinksVideoAndOtherLinks() throws Exception {
        ContentValues cv = new ContentValues();
        // The largest possible pubdate puts this item first among stored items, so position 0
        // opens it.
        cv.put("pubdate", Long.MAX_VALUE);
        cv.put("title", "Clip & Co");
        cv.put("content", "<p onclick=\"play()\">Text</p><video src=\"v.mp4\" style=\"width:100%\"></video>");
        cv.put("image_url", "http://www.newsfeed.example/files/image2.jpg");
        cv.put("image_caption", "Caption");
        cv.put("video_url", "http://www.newsfeed.example/files/video.mp4");
        RuntimeEnvironment.getApplication().getContentResolver().insert(RSSContentProvider.CONTENT_URI, cv);

        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent().putExtra(ItemDetailFragment.ARG_POSITION, 0)).setup().get();
        WebView webView = (WebView) detail.findViewById(R.id.web_view);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The video link wraps the item image. The video element and the onclick attribute are
        // dropped, the ampersand in the title is escaped, and file access stays off.
        assertTrue(html.contains("<a href=\"http://www.newsfeed.example/files/video.mp4\"><div style=\"position:relative\">"
                + "<img style='width: 100%;' id=\"image\" src=\"http://www.newsfeed.example/files/image2.jpg\" />"));
        assertFalse(html.contains("<video"));
        assertTrue(html.contains("<h2>Clip &amp; Co</h2><p>Text</p></div>"));
        assertFalse(webView.getSettings().getAllowFileAccess());
        assertTrue(html.contains("<div id=\"img-caption\">Caption</div>"));

        String video = "http://www.newsfeed.example/files/video.mp4";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video);
        Intent play = shadowOf(detail).getNextStartedActivity();
        assertEquals("video/*", play.getType());
        assertEquals(video, play.getDataString());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.newsfeed.example/news/1");
        assertEquals("http://www.newsfeed.example/news/1", shadowOf(detail).getNextStartedActivity().getDataString());

        // With activity checks on, the intents are not resolved and no start is recorded. After
        // the second link, the latest dialog carries the no_video_player message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, video);
        assertNull(shadowOf(detail).getNextStartedActivity());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.newsfeed.example/news/1");
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(detail.getString(R.string.no_video_player), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
