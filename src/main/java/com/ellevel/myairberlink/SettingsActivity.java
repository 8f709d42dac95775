/*
 * Runs the app's settings screen in one of four modes picked from the launching intent: a language
 * picker dialog, a cache wipe, a relaunch after a language change, or the ordinary header-based
 * preference list. onCreate first applies the stored language to the resources, so every mode
 * renders in that locale. Picking a language stores it and starts a background thread that clears
 * and reloads feed items through RSSManager. It then restarts this activity with the "recreate"
 * extra. Every pause, in every mode, ends with RSSManager.ForceSync.
 */
package com.ellevel.myairberlink;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import com.ellevel.myairberlink.rss.RSSManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	public static final String TAG = "SettingsActivity";
	public static final String PREF_KEY_SYNC_ITEM_LIMIT = "pref_key_sync_item_limit";
	public static final String PREF_KEY_LANGUAGE = "pref_key_language";
	public static final String PREF_KEY_SYNC_ENABLE = "pref_sync_enable";
	public static final String PREF_KEY_SYNC_VIDEOS = "pref_sync_videos";
	public static final String PREF_KEY_SYNC_PDFS = "pref_sync_pdfs";
	public static final String PREF_KEY_SYNC_WIFI_ONLY = "pref_sync_wifi_only";
	public static final String PREF_LOGGED_IN = "logged_in";
	public static final int PREF_DEFAULT_SYNC_ITEM_LIMIT = 0;
	
	private boolean shouldSync = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// A missing key falls back to "de"; the locale is set before any view or dialog is built
		// so that strings resolve in it.
		Locale locale = new Locale(prefs.getString(PREF_KEY_LANGUAGE, "de"));
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getResources().updateConfiguration(config, getResources().getDisplayMetrics());
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setIcon(android.R.color.transparent);
		
		// The mode is chosen from the extras in this order, and only the plain preference-list
		// mode registers the change listener.
		if (getIntent().hasExtra("pref") && getIntent().getStringExtra("pref").equals("language"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.language);
			
			String[] languages = getResources().getStringArray(R.array.language_values);
			String lang = prefs.getString(PREF_KEY_LANGUAGE, "de");
			// indexOf returns -1 when the stored code is not in language_values, and the dialog
			// then shows no item checked.
			int checked = Arrays.asList(languages).indexOf(lang);
			
			builder.setSingleChoiceItems(R.array.languages, checked, new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int which) 
	            {
	            	// which indexes R.array.languages, so this relies on that array and
	            	// language_values being in the same order; e.g. which 1 picks the second code.
	            	String lang = getResources().getStringArray(R.array.language_values)[which];
	            	// commit writes synchronously, so the relaunched activity and the sync thread
	            	// both read the new language.
	            	PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
	                .edit()
	                .putString(PREF_KEY_LANGUAGE, lang)
	                .commit();
	            	
	            	// The work runs off the UI thread and outlives this activity, which finishes
	            	// right away; the steps run in order (delete items, reset the online cursor,
	            	// sync, load online items), and a failure in the last two is only logged.
	            	Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							MyApp app = (MyApp)getApplication();
			            	RSSManager.deleteAllItems(SettingsActivity.this);
			            	app.setOnlineItems(RSSManager.createOnlineItemsCursor());
			            	
			            	try {
								RSSManager.performSync(SettingsActivity.this);
								RSSManager.loadOnlineItems(SettingsActivity.this);
							} catch (Exception e) {
								Log.e(TAG, "sync after language change failed", e);
							}
						}
	            	});
	            	t.start();
	            	
	            	finish();
	            	// The relaunch makes onCreate reapply the locale; NO_HISTORY keeps the new
	            	// instance off the back stack once the user leaves it.
	            	Intent intent = new Intent(SettingsActivity.this, SettingsActivity.class);	            	
	            	intent.putExtra("recreate", true);
	            	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NO_HISTORY);
	            	SettingsActivity.this.startActivity(intent);
	            	
	                dialog.dismiss();	                
	            }
	        });
			
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					// In dialog mode the activity has no content of its own, so cancelling the
					// dialog closes the activity too.
					SettingsActivity.this.finish();
				}
				
			});
			
			builder.show();
		}
		else if (getIntent().hasExtra("delete_cache"))
		{
			// Items are deleted on a background thread while the activity finishes immediately
			// without waiting for it.
			Thread t = new Thread(new Runnable()
	        {
				@Override
				public void run() 
				{
	            	RSSManager.deleteAllItems(SettingsActivity.this);
				}	       
	        });
			t.start();
			
			finish();
		}
		else if(getIntent().hasExtra("recreate"))
		{				
			BaseActivity.canSync(this);		
		}
		else
		{
			prefs.registerOnSharedPreferenceChangeListener(this);		
		}
	}
	
	@Override
	public void onBuildHeaders(List<Header> target) 
	{		
		loadHeadersFromResource(R.xml.pref_headers, target);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean handled = false;
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		
		return handled;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if(key.equals(PREF_KEY_SYNC_ENABLE))
		{
		}
		else if(key.equals(PREF_KEY_SYNC_ITEM_LIMIT))
		{			
			shouldSync = true;
		}
		else if(key.equals(PREF_KEY_LANGUAGE))
		{
			// A language change closes the preference list.
			finish();
		}		
	}	
	
	@Override
	protected void onPause() 
	{
		super.onPause();
			
		// Runs on every pause, including when a dialog or cache mode calls finish.
		RSSManager.ForceSync(this);
	}
	
	@Override
	protected boolean isValidFragment(String fragment) 
	{
		// Only SettingsFragment may be loaded from headers; any other fragment name in
		// pref_headers is rejected.
		return SettingsFragment.class.getName().equals(fragment);
	}
}
