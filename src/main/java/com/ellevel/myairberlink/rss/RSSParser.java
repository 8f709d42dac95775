/*
 * Streams the RSS feed for the preferred language over HTTP with basic authentication and turns
 * each item element into a ContentValues that is handed to a callback. A pull parser walks the
 * events; title, pubDate, link, encoded content and enclosure tags inside an item fill the current
 * values, and the closing item tag delivers them. The image URL and caption come from the last img
 * in the content, and enclosures are sorted into thumbnail, video or PDF URLs by MIME type.
 * Parsing stops once the item limit has been delivered.
 */
package com.ellevel.myairberlink.rss;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RSSParser {

    private final static String TAG = "RSSParser";

    private static final String XML_ITEM = "item";
    private static final String XML_TITLE = "title";
    private static final String XML_LINK = "link";
    /**
     * Local name of the content:encoded element; with namespace awareness on, getName returns it
     * without the prefix.
     */
    private static final String XML_CONTENT = "encoded";
    private static final String XML_PUB_DATE = "pubDate";
    private static final String XML_ENCLOSURE = "enclosure";

    private Context context;
    private RSSParserCallback callback;
    private boolean persist;

    public RSSParser(Context c, RSSParserCallback callback, boolean persist) {
        this.context = c;
        this.callback = callback;
        this.persist = persist;
    }

    /**
     * itemLimit counts only delivered items. With olderThan 0 every item is delivered; otherwise
     * items without a pubdate or not strictly older are skipped and do not count toward the limit.
     */
    public void parseFeed(int itemLimit, long olderThan) throws IOException, XmlPullParserException {

        boolean isItem = false;

        // Used to hold a newly created item or the reference to the current item
        ContentValues cv = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = prefs.getString("pref_key_language", "de");

        // get feed with basic authentication
        String userpassword = "FEED_USER:FEED_PASSWORD";
        // NO_WRAP keeps the Base64 value on one line, as the header value requires.
        String encodedAuthorization = Base64.encodeToString(userpassword.getBytes(), Base64.DEFAULT | Base64.NO_WRAP);

        URL url = new URL(RSSManager.RSS_URL + lang);
        URLConnection urlConnection = url.openConnection();

        urlConnection.setRequestProperty("Authorization", "Basic " + encodedAuthorization);

        InputStream in = urlConnection.getInputStream();

        // initalize the XmlPullParser
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();

        xpp.setInput(in, "UTF-8");

        int itemCount = 0;

        int eventType = xpp.getEventType();
        // Once the limit is reached the loop exits and the rest of the stream is not read.
        while (eventType != XmlPullParser.END_DOCUMENT && itemCount < itemLimit) {
            xpp.next();
            eventType = xpp.getEventType();
            // a tag begins
            if (eventType == XmlPullParser.START_TAG) {

                String name = xpp.getName();

                // we hit an item add it
                if (XML_ITEM.equals(name)) {
                    cv = new ContentValues();
                    isItem = true;


                    // we found a tag for an item
                } else if (isItem) {

                    // we found the title
                    if (XML_TITLE.equals(name)) {
                        cv.put("title", xpp.nextText());

                        // we found the publication date
                    } else if (XML_PUB_DATE.equals(name)) {
                        // Stored as epoch milliseconds, the same unit the olderThan cutoff and the
                        // upsert key use.
                        cv.put("pubdate", RSSUtil.convertToDate(xpp.nextText()).getTime());

                        // we found the link
                    } else if (XML_LINK.equals(name)) {
                        cv.put("link", xpp.nextText());

                        // we found the content
                    } else if (XML_CONTENT.equals(name)) {
                        String content = xpp.nextText();

                        // extract image URL and caption from the last image
                        try {
                            Document doc = Jsoup.parse(content);
                            Log.i(TAG, "doc: "+doc);
                            // When the content has no img, last() returns null and the exception
                            // path stores null URL and caption.
                            String imgUrl = doc.select("img").last().attr("src");
                            String imgCaption = doc.select("img").last().attr("alt");
                            cv.put("image_url", imgUrl);
                            cv.put("image_caption", imgCaption);
                        } catch (Exception ex) {
                            Log.e(TAG, "failed to extract image URL", ex);
                            cv.put("image_url", (String)null);
                            cv.put("image_caption", (String)null);
                        }

                        // remove images from content text
                        content = content.replaceAll("<img[^>]*>", "");
                        cv.put("content", content);
                    } else  if (XML_ENCLOSURE.equals(name)) {
                        String type = "";
                        String value = "";
                        // Attributes default to empty strings, so an enclosure without a type
                        // matches none of the branches and is ignored.
                        for (int i=0; i<xpp.getAttributeCount(); i++) {
                            if (xpp.getAttributeName(i).equals("type")) {
                                type = xpp.getAttributeValue(i);
                            }
                            if (xpp.getAttributeName(i).equals("url")) {
                                value = xpp.getAttributeValue(i);
                            }
                        }

                        // check if attribute is the URL to a thumbnail
                        if (type.equals("image/jpeg") || type.equals("image/jpg")) {
                            cv.put("thumbnail_url", value);
                        // check if attribute is the URL to a video
                        } else if (type.equals("video/mp4")) {
                            cv.put("video_url", value);
                        // check if attribute is an URL to a PDF file
                        } else if (type.equals("application/pdf")) {
                            cv.put("pdf_url", value);
                        }
                    }

                }

            } else if (eventType == XmlPullParser.END_TAG) {
                String name = xpp.getName();
                // check if the item is ending
                if (XML_ITEM.equals(name)) {

                    // Marks persisted items so cleanup neither counts nor deletes them.
                    if (persist) cv.put("persistent", 1);

                    // A nonzero olderThan keeps only items strictly older than the cutoff; for
                    // example a cutoff of 1000 drops an item with pubdate 1000 and keeps one with
                    // 999.
                    if (olderThan != 0) {
                        // only add items that are older than the given date
                        if (cv.getAsLong("pubdate") != null && cv.getAsLong("pubdate") < olderThan) {
                            callback.addItem(context, cv);
                            itemCount++;
                        }
                    } else {
                        callback.addItem(context, cv);
                        itemCount++;
                    }

                }
            }
        }
        in.close();
    }

    public interface RSSParserCallback {
        void addItem(Context context, ContentValues cv);
    }
}
