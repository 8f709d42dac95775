/*
 * Stores feed items in one SQLite table and exposes them through a content provider under a single
 * authority. Rows are addressed as items or items/<id>, and each row's cached pictures as
 * items/<id>/thumbnail and items/<id>/image. onCreate opens the database and records the app's
 * files directory, which delete and openFile use to find per-item files named after the row id.
 * Writes notify observers of the items URI, and query cursors register for the URI they were asked
 * for, so cursors on items refresh after any insert, update or delete. Deleting a row also removes
 * its thumbnail, image, video and PDF files.
 */
package com.ellevel.myairberlink.rss;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class RSSContentProvider extends ContentProvider {

	public static final String TAG = "RSSContentProvider";
	
	public static final String AUTHORITY = "com.ellevel.myairberlink.rss.feed";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");	
	
	private static class RSSContentDatabaseHelper extends SQLiteOpenHelper 
	{			
		/**
		 * The column names here must match the KEY_ constants below; CursorAdapter also requires
		 * the _id column.
		 */
		private static final String DATABASE_CREATE = "CREATE TABLE " + RSS_TABLE + " " +
			"(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
		    "title TEXT, " + 
			"pubdate INTEGER, " + 
		    "link TEXT, " +
			"content TEXT, " +
		    "video_url TEXT, " +
		    "video_path TEXT, " +
		    "pdf_url TEXT, " +
		    "pdf_path TEXT, " +
		    "image TEXT, " +
		    "image_url TEXT, " +
		    "thumbnail TEXT, " +
		    "image_caption TEXT, " +
		    "thumbnail_url TEXT, " +
		    "persistent INTEGER" +
			") ";
	
	
		public RSSContentDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
		{
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(DATABASE_CREATE);	
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Any version change drops the table and recreates it empty, so all stored items are
			// lost; DATABASE_VERSION has to be raised whenever DATABASE_CREATE changes.
			db.execSQL("DROP TABLE IF EXISTS " + RSS_TABLE);
			onCreate(db);
		}
	}	
	
	private static final String DATABASE_NAME = "rss.db";
	private static final int DATABASE_VERSION = 3;	
	private static final String RSS_TABLE = "rss";

	/**
	 * Match codes returned by mUriMatcher; any other URI matches as UriMatcher.NO_MATCH.
	 */
	private static final int ITEMS = 1;
	private static final int ITEM_ID = 2;
	private static final int ITEM_THUMBNAIL = 3;
	private static final int ITEM_IMAGE = 4;
	
	private static final UriMatcher mUriMatcher;
	static
	{
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(AUTHORITY, "items", ITEMS);
		// "#" matches only digits, so get(1) in query, update and delete is always a numeric id;
		// e.g. items/42 gives segments ["items", "42"] and id "42".
		mUriMatcher.addURI(AUTHORITY, "items/#", ITEM_ID);
		mUriMatcher.addURI(AUTHORITY, "items/#/thumbnail", ITEM_THUMBNAIL);
		mUriMatcher.addURI(AUTHORITY, "items/#/image", ITEM_IMAGE);
	}
	
	private SQLiteDatabase m_RSSDatabase;
	/**
	 * Files directory path with a trailing slash, used by openItemImage to build file names.
	 */
	private String basePath;
	
	public static final String KEY_ID = "_id";		
	
	public static final String KEY_TITLE = "title";
	public static final String KEY_PUB_DATE = "pubdate";
	public static final String KEY_CONTENT = "content";	
	public static final String KEY_LINK = "link";
	
	public static final String KEY_VIDEO_URL = "video_url";
	public static final String KEY_VIDEO_PATH = "video_path";
	
	
	public static final String KEY_PDF_URL = "pdf_url";
	public static final String KEY_PDF_PATH = "pdf_path";
	
	public static final String KEY_IMAGE = "image";
	public static final String KEY_IMAGE_URL = "image_url";
	
	public static final String KEY_THUMBNAIL = "thumbnail";
	public static final String KEY_IMAGE_CAPTION = "image_caption";
	public static final String KEY_THUMBNAIL_URL = "thumbnail_url";
	
	public static final String KEY_PERSISTENT = "persistent";
	
	@Override
	public String getType(Uri uri) 
	{
		// package/items
		// package/items/id
		// package/items/id/thumbnail
		// package/items/id/image
				
		String type;
		
		// Both picture URIs report JPEG because their files are stored as .jpg.
		switch(mUriMatcher.match(uri))
		{
		case ITEM_IMAGE:
			type = "image/jpeg";
			break;
		case ITEM_THUMBNAIL:
			type = "image/jpeg";
			break;
		case ITEM_ID:
			type = "vnd.android.cursor.item/feed";
			break;
		case ITEMS:
			type = "vnd.android.cursor.dir/feed";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		return type;
	}

	@Override
	public boolean onCreate() 
	{
		Context context = getContext();
		RSSContentDatabaseHelper dbHelper = new RSSContentDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		m_RSSDatabase = dbHelper.getWritableDatabase();
		
		basePath = getContext().getFilesDir().getPath() + "/";
		// Reports whether a database handle was obtained.
		return m_RSSDatabase == null ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) 
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(RSS_TABLE);
		
		switch(mUriMatcher.match(uri))
		{
		case ITEM_ID:
			// A row URI restricts the query to that id in addition to any caller selection;
			// unmatched URIs fall through to an unrestricted query of the table.
			queryBuilder.appendWhere(KEY_ID + "=" + uri.getPathSegments().get(1));
			break;
		case ITEMS:
		default:
			break;
		}
		
		String orderBy;		
		if(TextUtils.isEmpty(sortOrder))
		{
			// Newest items come first when the caller gives no order.
			orderBy = KEY_PUB_DATE + " DESC";
		}
		else
		{
			orderBy = sortOrder;
		}
		
		Cursor c = queryBuilder.query(m_RSSDatabase, projection, selection, selectionArgs, null, null, orderBy);
		
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	@Override
	public Uri insert(Uri _uri, ContentValues _initialValues) 
	{
		// Title is the null-column hack, so an empty ContentValues still inserts a row with a null
		// title; the URI argument is ignored and every insert goes to the one table.
		long rowID = m_RSSDatabase.insert(RSS_TABLE, KEY_TITLE, _initialValues);		
		Uri resultUri = null;
		
		// SQLiteDatabase.insert returns -1 on failure, which leaves the result null and sends no
		// change notification.
		if(rowID > 0)
		{
			resultUri = ContentUris.withAppendedId(CONTENT_URI, rowID);
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		
		return resultUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		
		int count = 0;
		
		switch(mUriMatcher.match(uri))
		{
		case ITEM_ID:
			
			String id = uri.getPathSegments().get(1);
			
			// For item 42 these are 42_thumbnail.jpg, 42.jpg, 42.mp4 and 42.pdf in the files
			// directory; File.delete returns false for a missing file and that result is ignored,
			// so items without media are handled the same way.
			String thumbnail  = getContext().getFilesDir().getPath() + "/" + id + "_thumbnail.jpg";
			String image = getContext().getFilesDir().getPath() + "/" + id + ".jpg";
			String video = getContext().getFilesDir().getPath() + "/" + id + ".mp4";
			String pdf = getContext().getFilesDir().getPath() + "/" + id + ".pdf";
			
			File thumbnailDel = new File(thumbnail);
			thumbnailDel.delete();
			
			File imageDel = new File(image);
			imageDel.delete();
			
			File videoDel = new File(video);
			videoDel.delete();
			
			File pdfDel = new File(pdf);
			pdfDel.delete();

			// The files are removed before the row, even when the extra selection then matches
			// nothing and count stays 0.
			count = m_RSSDatabase.delete(RSS_TABLE, KEY_ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
			break;
		default:
			// Only single rows can be deleted; the items URI throws here.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		
		// Observers are notified even when nothing was deleted.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
				
		return count;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
	{
		int count = 0;
		
		switch(mUriMatcher.match(uri))
		{
		case ITEM_ID:
			String id = uri.getPathSegments().get(1);
			// The caller's selection is ANDed with the id; for the items URI below it applies to
			// the whole table, and a null selection updates every row.
			count = m_RSSDatabase.update(RSS_TABLE, values, KEY_ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")" : ""), selectionArgs);
			break;
		case ITEMS:
			count = m_RSSDatabase.update(RSS_TABLE, values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);	
		}
		
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);		
		return count;
	}	
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException 
	{
	    //Get the uri ID
	    long id = 0;

	    // Takes the first segment that parses as a number; e.g. items/42/image yields 42 after
	    // "items" fails to parse, and both file-serving patterns contain a "#" segment, so the id
	    // is found for them.
	    for(String parameter : uri.getPathSegments())
	    {
	        try
	        {
	            id = Long.valueOf(parameter);
	            break;
	        }
	        catch(NumberFormatException ex)
	        {
	        }
	    }

	    //Get the file
	    switch(mUriMatcher.match(uri)) {
	        case ITEM_THUMBNAIL:
	            return openItemImage(id, mode, true);
	        case ITEM_IMAGE:
	            return openItemImage(id, mode, false);
	        default:
	            // Only the thumbnail and image URIs serve files; video and PDF files are not
	            // reachable through this method.
	            throw new IllegalArgumentException(" URI " + uri + " does not support files");
	    }
	}
	
	private ParcelFileDescriptor openItemImage(long id, String mode, boolean thumbnail) throws FileNotFoundException {
	    //Create the file path
	    String path;

	    if(thumbnail){
	        path = basePath + String.valueOf(id) + "_thumbnail.jpg";
	    } else {
	        path = basePath + String.valueOf(id) + ".jpg";
	    }

	    //Check the mode
	    int m = modeToBits(mode);
	    // The mode bits decide whether a missing file is created; with read-only bits
	    // ParcelFileDescriptor.open throws FileNotFoundException for a missing file.
	    return ParcelFileDescriptor.open(new File(path), m);
	}
	
	/**
	 * Maps a mode string to ParcelFileDescriptor mode bits; "rwt" also truncates, and an unknown
	 * mode throws FileNotFoundException.
	 */
	private int modeToBits(String mode) throws FileNotFoundException {
	    int modeBits;

	    if("r".equals(mode)){
	        modeBits = ParcelFileDescriptor.MODE_READ_ONLY;
	    } else if("w".equals(mode) || "wt".equals(mode)){
	        // Plain "w" is treated like "wt" and truncates the file too.
	        modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
	    } else if("wa".equals(mode)){
	        modeBits = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_APPEND;
	    } else if("rw".equals(mode)){
	        modeBits = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
	    } else if("rwt".equals(mode)){
	        modeBits = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE;
	    } else {
	        throw new FileNotFoundException("Bad mode for: " + mode);
	    }
	    return modeBits;
	}
}
