/*
 * Tests of the rss package. They cover the parser on the served feed, German date parsing and
 * formatting, and RSSContentProvider's MIME types, update, delete and file opening. They also
 * check RSSManager's lookup by position, which runs over stored items and then the app's online
 * items. Rows go in through the ContentResolver using SyncTest.item. The helpers item and file
 * build item URIs and the 4-byte files that the provider serves.
 */
package com.ellevel.myairberlink.rss;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ellevel.myairberlink.Feed;
import com.ellevel.myairberlink.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Each ContentValues that the parser hands to addItem is collected here instead of being
     * stored. limit caps how many are collected, and a non-zero olderThan keeps only items
     * published before that pubdate.
     */
    private List<ContentValues> parse(int limit, long olderThan) throws Exception {
        Feed.serve();
        final List<ContentValues> items = new ArrayList<>();
        new RSSParser(app, new RSSParser.RSSParserCallback() {
            @Override
            public void addItem(Context context, ContentValues cv) {
                items.add(cv);
            }
        }, false).parseFeed(limit, olderThan);
        return items;
    }

    @Test
    public void parserHonoursLimitAndOlderThan() throws Exception {
        assertEquals(2, parse(2, 0).size());
        List<ContentValues> all = parse(100, 0);
        assertEquals(5, all.size());
        // Worked case: olderThan is the pubdate of item 2 of 5. Only items 3 and 4 remain, so the
        // item with that exact date is excluded.
        List<ContentValues> older = parse(100, all.get(2).getAsLong("pubdate"));
        assertEquals(2, older.size());
        assertEquals(all.get(3).getAsString("title"), older.get(0).getAsString("title"));
    }

    @Test
    public void parserReadsEnclosuresAndLastImage() throws Exception {
        List<ContentValues> items = parse(100, 0);
        // The second item holds the video enclosure, a thumbnail and image2 with its caption. Its
        // content keeps the video tag but has its img tags removed.
        ContentValues video = items.get(1);
        assertEquals("http://www.newsfeed.example/files/thumb2.jpg", video.getAsString("thumbnail_url"));
        assertEquals("http://www.newsfeed.example/files/video.mp4", video.getAsString("video_url"));
        assertEquals("http://www.newsfeed.example/files/image2.jpg", video.getAsString("image_url"));
        assertEquals("Lichter beim Winterfest", video.getAsString("image_caption"));
        assertFalse(video.getAsString("content").contains("<img"));
        assertTrue(video.getAsString("content").contains("<video"));
        assertEquals("http://www.newsfeed.example/files/document.pdf", items.get(2).getAsString("pdf_url"));
        // The last item has no image, so its image_url is absent, not empty.
        assertNull(items.get(4).getAsString("image_url"));
    }

    @Test
    public void datesParseAndFormatInGerman() {
        Date date = RSSUtil.convertToDate("Tue, 10 Jun 2003 12:00:00 GMT");
        // The RFC date is read as GMT, and convertToString gives the two-digit German
        // day.month.year form.
        assertEquals(1055246400000L, date.getTime());
        assertEquals("10.06.03", RSSUtil.convertToString(date));
        long now = System.currentTimeMillis();
        // A text that is not an RFC date gives a time within 5 seconds of now, not null or an
        // exception.
        assertTrue(Math.abs(RSSUtil.convertToDate("gestern").getTime() - now) < 5000);
    }

    @Test
    public void providerTypesDeleteAndUpdate() throws Exception {
        // The collection URI, an id URI and the /thumbnail and /image suffixes each have their own
        // type. Any other path is rejected.
        assertEquals("vnd.android.cursor.dir/feed", resolver.getType(RSSContentProvider.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/feed", resolver.getType(item(1, "")));
        assertEquals("image/jpeg", resolver.getType(item(1, "/thumbnail")));
        assertEquals("image/jpeg", resolver.getType(item(1, "/image")));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.parse("content://" + RSSContentProvider.AUTHORITY + "/other")));

        long first = insert(1, "first");
        long second = insert(2, "second");
        ContentValues cv = new ContentValues();
        cv.put("title", "changed");
        // An update through an id URI changes only that row and reports 1.
        assertEquals(1, resolver.update(item(first, ""), cv, null, null));
        assertEquals("changed", title(first));
        assertEquals("second", title(second));

        // The image file is named id.jpg and the thumbnail id_thumbnail.jpg in the files dir.
        // Deleting the item must remove both.
        File image = file(first + ".jpg");
        File thumbnail = file(first + "_thumbnail.jpg");
        assertEquals(1, resolver.delete(item(first, ""), null, null));
        assertFalse(image.exists() || thumbnail.exists());
        assertEquals(1, RSSManager.getItemCount(app));
        // A delete on the collection URI is refused, unlike deleteAllItems further down.
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(RSSContentProvider.CONTENT_URI, null, null));
    }

    @Test
    public void providerOpensItemFiles() throws Exception {
        long id = insert(1, "item");
        file(id + ".jpg");
        file(id + "_thumbnail.jpg");
        // openFile is called on the provider object itself, taken from the local client, so its
        // exceptions reach the test directly.
        RSSContentProvider provider = (RSSContentProvider) resolver
                .acquireContentProviderClient(RSSContentProvider.AUTHORITY).getLocalContentProvider();
        // Size 4 matches the 4 bytes that file() writes.
        assertEquals(4, provider.openFile(item(id, "/thumbnail"), "r").getStatSize());
        assertEquals(4, provider.openFile(item(id, "/image"), "r").getStatSize());
        // Mode "x" is refused with FileNotFoundException, as is an id without files. A URI without
        // a file suffix is an IllegalArgumentException.
        assertThrows(FileNotFoundException.class, () -> provider.openFile(item(id, "/image"), "x"));
        assertThrows(FileNotFoundException.class, () -> provider.openFile(item(id + 1, "/image"), "r"));
        assertThrows(IllegalArgumentException.class, () -> provider.openFile(item(id, ""), "r"));
    }

    @Test
    public void itemsByPositionSpanStoredAndOnlineItems() {
        insert(1, "older");
        insert(2, "newer");
        MatrixCursor online = RSSManager.createOnlineItemsCursor();
        // The row must have exactly as many values as createOnlineItemsCursor has columns, or
        // addRow throws IllegalArgumentException.
        online.addRow(new Object[]{0L, "online", null, 0L, null, null, null, null, null});
        app.setOnlineItems(online);

        // Stored items come newest first (pubdate 2, then 1) and are followed by the online rows.
        // So 2 stored plus 1 online gives positions 0 to 2, and 3 or -1 give null.
        assertEquals("newer", titleAt(0));
        assertEquals("older", titleAt(1));
        assertEquals("online", titleAt(2));
        assertNull(RSSManager.getItem(app, 3));
        assertNull(RSSManager.getItem(app, -1));

        // deleteAllItems clears only the stored rows, and the online row moves up to position 0.
        RSSManager.deleteAllItems(app);
        assertEquals(0, RSSManager.getItemCount(app));
        assertEquals("online", titleAt(0));
    }

    /**
     * The column is looked up by name, since this cursor's column order may differ from getItem by
     * id.
     */
    private String titleAt(int position) {
        Cursor c = RSSManager.getItem(app, position);
        return c.getString(c.getColumnIndex("title"));
    }

    private String title(long id) {
        Cursor c = RSSManager.getItem(app, String.valueOf(id));
        String title = c.getString(c.getColumnIndex("title"));
        c.close();
        return title;
    }

    /**
     * The new row's id is the last path segment of the URI that insert returns.
     */
    private long insert(long pubdate, String title) {
        return Long.parseLong(resolver.insert(RSSContentProvider.CONTENT_URI,
                SyncTest.item(pubdate, title, false)).getLastPathSegment());
    }

    private static Uri item(long id, String suffix) {
        return Uri.parse(RSSContentProvider.CONTENT_URI + "/" + id + suffix);
    }

    /**
     * Creates or overwrites a 4-byte file in the app's files dir, where the provider looks for
     * item files.
     */
    private File file(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        return file;
    }
}
