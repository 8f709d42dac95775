/*
 * Builds an HTML page for one feed item from a cursor row and shows it in a WebView. The row comes
 * from RSSManager.getItem, by item ID or else by list position. The page links the asset
 * stylesheet and scripts, shows the image, and turns it into a tap target for the video when both
 * exist. In that case the embedded video tag is cut out of the content. The content is then
 * filtered by Jsoup before the page is loaded. VideoWebViewClient sends tapped links to outside
 * apps and, once the page is loaded, calls the page's landscape() script when the device is in
 * landscape.
 */
package com.ellevel.myairberlink;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellevel.myairberlink.rss.RSSManager;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * A fragment representing a single Item detail screen.
 * This fragment is either contained in a {@link ItemListActivity}
 * in two-pane mode (on tablets) or a {@link ItemDetailActivity}
 * on handsets.
 */
public class ItemDetailFragment extends Fragment {

    private static final String TAG = "ItemDetailFragment";
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Used only when ARG_ITEM_ID is absent; ItemListActivity passes the list position under this
     * key.
     */
    public static final String ARG_POSITION = "position";
    /**
     * Row cursor for the shown item; onCreateView reads every value it needs into the HTML and
     * then closes it.
     */
    private Cursor mItem;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here (false) because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_item_detail, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.web_view);

        // Load the item either by its ID or by its list position.
        if (mItem == null)
        {
            // The ID wins over the position; with neither argument mItem stays null and the bare
            // layout is returned.
            if (getArguments().containsKey(ARG_ITEM_ID)) {
                mItem = RSSManager.getItem(getActivity(), getArguments().getString(ARG_ITEM_ID));

            } else if (getArguments().containsKey(ARG_POSITION)) {
                mItem = RSSManager.getItem(getActivity(), getArguments().getInt(ARG_POSITION));
            }

        }
        if(mItem != null) {
            String content = mItem.getString(mItem.getColumnIndex("content"));
            String imgPath = mItem.getString(mItem.getColumnIndex("image"));
            String videoUrl = mItem.getString(mItem.getColumnIndex("video_url"));
            String videoPath;
            // video_path is read only when the cursor has that column; otherwise it stays null and
            // the remote video_url is used further down.
            if(mItem.getColumnIndex("video_path") != -1)
                videoPath  = mItem.getString(mItem.getColumnIndex("video_path"));
            else
                videoPath = null;

            // The image_url fallback applies only if that column exists; otherwise imgPath stays
            // null and no image block is written.
            if(imgPath == null)
            {
                if(mItem.getColumnIndex("image_url")>=0) {
                    imgPath = mItem.getString(mItem.getColumnIndex("image_url"));
                    Log.v(TAG, "image not found locally, using URL instead");
                } else
                {
                    Log.v(TAG, "item has no image");
                }
            }

            StringBuilder html = new StringBuilder();

            html.append("<html><head><link href=\"news_item.css\" rel=\"stylesheet\" type=\"text/css\" /><meta name='viewport' content='initial-scale=1.0,maximum-scale=10.0'/>");
            html.append("<script src=\"jquery-2.1.0.min.js\"></script>");
            html.append("<script src=\"item.js\"></script>");
            html.append("</head><body>");

            // The video link needs an image to click on; a video without an image keeps its
            // embedded tag in the content.
            if(imgPath != null){
                if(videoUrl!=null && !videoUrl.equals("")){
                    // A local video_path is preferred; when it is null the link points to
                    // video_url.
                    String url = videoPath != null ? videoPath : videoUrl;
                    Log.d(TAG,"Using video URL: " + url);
                    // The href of this anchor is what shouldOverrideUrlLoading receives when the
                    // picture is tapped.
                    html.append("<a href=\"" + url + "\"><div style=\"position:relative\"><img style='width: 100%;' id=\"image\" src=\"" + imgPath + "\" /><img class=\"play-overlay\" src=\"play-overlay.png\" /></div></a>");
                    // The video is shown as a linked preview image, so drop the embedded video tag
                    int indexVideo = content.indexOf("<video");
                    if(indexVideo != -1){
                        // The search starts at the opening tag so that an earlier closing tag
                        // cannot be matched.
                        int end = content.indexOf("</video>", indexVideo);

                        if(end != -1){
                            // For example "a<video src=x></video>b" becomes "ab", and stripStyles
                            // then removes style attributes from the rest.
                            String temp = content.substring(0,indexVideo);
                            temp += content.substring(end + "</video>".length(),content.length());
                            content = stripStyles(temp);
                        } else {
                            Log.i(TAG, "no </video>");
                        }



                    } else {
                        Log.i(TAG,"no lt ie");
                    }
                }

            else
                {

                    // Image without a video: shown full width and not linked.
                    html.append("<img style='width: 100%;' id='image' src=\"" + imgPath + "\" />");

                }
            }

            // The caption is HTML-encoded, so any markup in it shows as literal text.
            String imageCaption = mItem.getString(mItem.getColumnIndex("image_caption"));

            if(imageCaption!= null && !imageCaption.equals("")) {
                html.append("<div id=\"img-caption\">");
                html.append(TextUtils.htmlEncode(imageCaption));
                html.append("</div>");
            }
            html.append("<div id='content'><div class='text'><h2>" + TextUtils.htmlEncode(mItem.getString(mItem.getColumnIndex("title"))) + "</h2>");

                // the feed's markup without scripts, event handlers or other active content
                html.append(Jsoup.clean(String.valueOf(content), Safelist.relaxed().addTags("video")
                        .addAttributes("video", "src", "controls").addAttributes(":all", "style")));

            html.append("</div></div></body></html>" );


            // The asset base lets the page load news_item.css, jquery and item.js from the app's
            // assets.
            webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "UTF-8", "");

            webView.setWebViewClient(new VideoWebViewClient());

            webView.getSettings().setAllowFileAccess(false);
            // JavaScript is needed for item.js and for the landscape() call made in
            // onPageFinished.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            // Closed here because the WebView now works only from the built string.
            mItem.close();
        }

        return rootView;
    }



    /**
     * Removes every style= attribute by recursion. For <p style="x">t</p>, indexValue is 9 and the
     * closing quote is at 11, so indexQuotes is 12 and the result is "<p >t</p>". With an unquoted
     * value, or with no closing quote, indexQuotes is 0, so only "style=" itself is cut. Each pass
     * removes at least six characters, so the recursion ends.
     */
    private String stripStyles(String s){
        int indexStyle = s.indexOf("style=");
        if(indexStyle == -1){
            return s;
        } else {
            // the value in double or single quotes goes with the name
            int indexValue = indexStyle + "style=".length();
            int indexQuotes = s.startsWith("\"", indexValue) || s.startsWith("'", indexValue) ? s.indexOf(s.charAt(indexValue), indexValue + 1) + 1 : 0;
            String content = s.substring(0,indexStyle);
            content+= s.substring(Math.max(indexQuotes, indexValue), s.length());
            return stripStyles(content);
        }
    }

    /**
     * Inner class so that it can use the fragment's getResources() and getActivity().
     */
    final class VideoWebViewClient extends WebViewClient{

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Any exception, such as a detached fragment, is swallowed and the page simply keeps
            // its default layout.
            try {
                final int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    view.loadUrl("javascript:landscape();");
                }
            } catch (Exception e) {

            }
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            // This is a case-sensitive suffix test, so "clip.MP4" or a URL ending in a query
            // string takes the generic branch.
            if(url.endsWith(".mp4"))
            {

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException ex)
                {
                    // No video player, unfortunately
                    Log.w(TAG, "Could not start video player", ex);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.no_video_player).setTitle(R.string.error);
                    builder.setPositiveButton("OK", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            } else {
                // Every other link opens in whichever app handles it; if no app is found, only a
                // warning is logged.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    view.getContext().startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    Log.w(TAG, "No app opens " + url, ex);
                }
            }
            // Returning true stops the WebView from navigating itself, so the item page stays
            // shown.
            return true;


        }
    }


}
