/*
 * Runs the app's start as one scripted path. A launcher start of ItemListActivity must itself
 * start an activity for result. That request is used to build LoginActivity, and after the login
 * click its result code is handed back to the list. Only then are the sync, the list rows and the
 * thumbnails awaited, and the screen is drawn to a PNG.
 */
package com.ellevel.myairberlink;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellevel.myairberlink.rss.RSSCursorAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the host. Launches ItemListActivity as the launcher does, logs in on
 * the screen that it opens, runs the sync that the login requested, prints the list's rows and
 * saves the screen as target/screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Feed.serve();
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

        // If the list starts nothing for result, login is null and the next line fails with a
        // NullPointerException.
        ShadowActivity.IntentForResult login = shadowOf(list).getNextStartedActivityForResult();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
        ((EditText) loginActivity.findViewById(R.id.user_name)).setText("reader");
        ((EditText) loginActivity.findViewById(R.id.password)).setText("secret");
        ((Button) loginActivity.findViewById(R.id.login_button)).performClick();
        // Robolectric does not pass results between activities built separately, so this delivers
        // LoginActivity's result code to the list as onActivityResult would, with no data.
        shadowOf(list).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(), null);

        Feed.runSync();
        final ListView listView = (ListView) list.findViewById(android.R.id.list);
        // The adapter may still be null until the list is loaded. At least 5 rows are needed
        // before printing.
        Feed.waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() >= 5);

        View screen = list.getWindow().getDecorView();
        // the rows' thumbnails are downloaded and cached
        Feed.waitFor(() -> ((RSSCursorAdapter) listView.getAdapter())
                .getBitmapFromMemCache("http://www.newsfeed.example/files/thumb3.jpg") != null);
        // Lets pending work finish, so the drawn screen shows the cached thumbnails.
        Feed.settle();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row, so rows beyond the visible
            // screen are printed too.
            View row = listView.getAdapter().getView(i, null, listView);
            System.out.println(((TextView) row.findViewById(R.id.pubDateTextView)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.titleTextView)).getText()
                    + (row.findViewById(R.id.play_overlay).getVisibility() == View.VISIBLE ? "  [video]" : ""));
        }
        // Uses the decor view's laid-out size; a zero width or height makes createBitmap throw
        // IllegalArgumentException. Real pixels are drawn only because the class runs in NATIVE
        // graphics mode.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a missing target folder
        // makes FileOutputStream throw FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }
}
