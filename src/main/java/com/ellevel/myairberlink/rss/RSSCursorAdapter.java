/*
 * Binds feed rows from a cursor to list item views, showing date, title, a thumbnail, a play
 * overlay for rows with a video URL, and a background chosen by the row's position. Thumbnails
 * given as http URLs are fetched by DownloadImagesTask on a background thread and kept in an
 * in-memory LruCache keyed by URL, so a row scrolled back into view is drawn from memory. Other
 * thumbnail strings are passed to the ImageView as URIs. The ImageView's tag ties each download to
 * the row that started it, so a recycled view is not given another row's picture.
 */
package com.ellevel.myairberlink.rss;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellevel.myairberlink.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.HashSet;

public class RSSCursorAdapter extends CursorAdapter
{
	private static final String TAG = "RSSCursorAdapter";
	/**
	 * These are the columns updateTextViews reads, so cursors given to this adapter must include
	 * all of them.
	 */
	public static String[] projection = {RSSContentProvider.KEY_ID, RSSContentProvider.KEY_PUB_DATE, RSSContentProvider.KEY_TITLE, RSSContentProvider.KEY_THUMBNAIL, RSSContentProvider.KEY_VIDEO_URL};
	
	private int mLayout;
	
	private HashSet<DownloadImagesTask> currentTasks;
	private LruCache<String, Bitmap> memoryCache;
	
	public RSSCursorAdapter(Context context, int layout, Cursor c)
	{
		super(context, c, 0);
		mLayout = layout;
		
		currentTasks = new HashSet<DownloadImagesTask>();
		
		// The cache budget is in kilobytes, an eighth of the heap limit; e.g. a 64 MB limit gives
		// 65536 KB and an 8192 KB cache.
		final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		
		memoryCache = new LruCache<String, Bitmap>(cacheSize) 
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap) 
			{
				// Entries are weighed in KB to match the budget; a 200x150 ARGB_8888 bitmap of
				// 120000 bytes counts as 117.
				return bitmap.getByteCount() / 1024;
			}
		};
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		LayoutInflater inflater = LayoutInflater.from(context);		
		View v = inflater.inflate(mLayout, parent, false);
		
		updateTextViews(v, cursor);		
		return v;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		updateTextViews(view, cursor);		
	}	
	
	private void updateTextViews(View view, Cursor cursor) 
	{		
		Date date = new Date(cursor.getLong(cursor.getColumnIndex(RSSContentProvider.KEY_PUB_DATE)));
		String title = cursor.getString(cursor.getColumnIndex(RSSContentProvider.KEY_TITLE));		
		boolean hasVideo = false;
		
		String videoUrl = cursor.getString(cursor.getColumnIndex(RSSContentProvider.KEY_VIDEO_URL));
		if(videoUrl != null && videoUrl.length() != 0)
			hasVideo = true;
		
		TextView pubDate = (TextView)view.findViewById(R.id.pubDateTextView);		
		if(pubDate != null) 
		{
			pubDate.setText(RSSUtil.convertToString(date));
		}
		
		TextView titleView = (TextView)view.findViewById(R.id.titleTextView);
		if(titleView != null) 
		{
			titleView.setText(title);
		}
		
		ImageView imageview = (ImageView)view.findViewById(R.id.imageView);		
		// The position tag is replaced by the URL only when a download starts, and
		// DownloadImagesTask downloads only when the tag is a String.
		imageview.setTag(cursor.getPosition());
		
		try
		{
			Bitmap bmp =null;
			String thumb = cursor.getString(cursor.getColumnIndex(RSSContentProvider.KEY_THUMBNAIL));
			if (thumb != null)
			{
				if (thumb.startsWith("http"))
				{
					bmp = getBitmapFromMemCache(thumb);					
					if (bmp != null)
					{
						imageview.setImageBitmap(bmp);
					}
					else
					{
						imageview.setTag(thumb);
						// The placeholder stays until the download finishes, and for good if it
						// returns nothing.
						imageview.setImageResource(R.drawable.platzhalter);
						new DownloadImagesTask().execute(imageview);
					}
				}
				else
				{
					// Any non-http value is handed to the ImageView as a URI.
					Uri uri = Uri.parse(thumb);
					imageview.setImageURI(uri);
				}
			}
			else
			{
				imageview.setImageResource(R.drawable.platzhalter);				
			}
			
			
		}
		catch(Exception e)
		{
			Log.e(TAG, "Failed to set thumbnail image", e);
		}	
				
		View playOverlay = view.findViewById(R.id.play_overlay);
		playOverlay.setVisibility(hasVideo ? View.VISIBLE : View.INVISIBLE);
		
		View list_background = view.findViewById(R.id.list_background);
		// isLast is checked first, so a one-row list gets the last-row background.
		if(cursor.isLast())
		{	
			list_background.setBackgroundResource(R.drawable.sel_list_bg_last);
		}
		else if(cursor.isFirst())
		{			
			list_background.setBackgroundResource(R.drawable.sel_list_bg_first);
		}
		else
		{
			list_background.setBackgroundResource(R.drawable.sel_list_bg_normal);
		}
		
	}
	
	public class DownloadImagesTask extends AsyncTask<ImageView, Void, Bitmap> 
	{
		ImageView imageView = null;
		String url;
		int tag;
		
		@Override
		protected Bitmap doInBackground(ImageView... imageViews) 
		{
			this.imageView = imageViews[0];
			// The tag's hash at start is kept so onPostExecute can tell whether the view was
			// rebound meanwhile.
			tag = imageViews[0].getTag().hashCode();
			
			if(imageView.getTag().getClass().equals(String.class))
			{
				url = (String)imageView.getTag();
				return downloadImage((String)imageView.getTag());
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) 
		{
			if(result != null)
			{
				// only apply the bitmap if the view was not recycled for another row meanwhile
				if(imageView.getTag().hashCode() == tag)
					imageView.setImageBitmap(result);
				
				// The bitmap is cached even when the view was rebound, so the row can use it when
				// it scrolls back into view.
				addBitmapToMemoryCache(url, result);
			}
		}		
		
		private Bitmap downloadImage(String str) 
		{
			Bitmap bitmap = null;
			InputStream in = null;
			BufferedInputStream buf = null;
			
			try 
			{
				URL url = new URL(str);
				URLConnection conn = url.openConnection();
				conn.connect();
				in = conn.getInputStream();
				buf = new BufferedInputStream(in);
				// decodeStream returns null for data it cannot decode, and an IOException also
				// leaves null; null results are neither shown nor cached.
				bitmap = BitmapFactory.decodeStream(buf);
				buf.close();
				in.close();
				
			} 
			catch (IOException e)
			{
				Log.e(TAG, "Error getting the image from server", e);
			}
			
			return bitmap;
		}
	}	
	
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) 
	{
	    // The first bitmap stored for a URL is kept; a second download of the same URL that
	    // started before the first finished is dropped.
	    if (getBitmapFromMemCache(key) == null) 
	        memoryCache.put(key, bitmap);	    
	}
	
	public Bitmap getBitmapFromMemCache(String key) 
	{
	    return memoryCache.get(key);
	}
}
