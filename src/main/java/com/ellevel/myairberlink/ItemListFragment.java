package com.ellevel.myairberlink;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ellevel.myairberlink.rss.RSSContentProvider;
import com.ellevel.myairberlink.rss.RSSCursorAdapter;
import com.ellevel.myairberlink.rss.RSSManager;
import com.ellevel.myairberlink.rss.RSSSyncAdapter;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A list fragment representing a list of Items. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link ItemDetailFragment}.
 * <p/>
 * Activities implementing the {@link Callbacks} interface are notified
 * of selections and refreshes.
 */
public class ItemListFragment extends ListFragment
        implements  LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position. Only used on tablets.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    private static final String TAG = "ItemListFragment";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {

            }
        }
    };

    /**
     * Stored rows (newest first) followed by the online items held in MyApp. It is rebuilt on
     * every load and on every online-items broadcast.
     */
    MergeCursor mergeCursor;

    /**
     * Registered on the application context for the view's lifetime, so it can run after the
     * fragment has left its activity. The spinner is stopped before that check.
     */
    private BroadcastReceiver onlineItemsLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mPullToRefreshLayout.setRefreshComplete();
            if(getActivity()==null)
                return;

            MyApp app=  ((MyApp) (getActivity().getApplication()));
            createMergeCursor(offlineCursor, app.getOnlineItems());

            if(getListAdapter()!= null) {
                ((RSSCursorAdapter) getListAdapter()).swapCursor(mergeCursor);
            }

            if(mCallbacks != null){
                mCallbacks.onRefreshComplete();
            }
        }
    };

    /**
     * Calls that arrive before onViewCreated are remembered in these fields and applied once the
     * ListView exists.
     */
    boolean viewCreated = false;
    boolean shouldSetActivateOnItemClick = false;
    int shouldSelectItem = -1;

    /**
     * The current activated item position. Only used on tablets.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private PullToRefreshLayout mPullToRefreshLayout;
    Cursor offlineCursor;

    /**
     * A callback interface for activities containing this fragment.
     * This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);
        public void onRefreshComplete();
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }

        @Override
        public void onRefreshComplete() {

        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ItemListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;

        // A restored activated position overrides any position set before the view was created.
        if(savedInstanceState != null){
            if(savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
            {
                shouldSelectItem = savedInstanceState.getInt(STATE_ACTIVATED_POSITION);
            }
        }

        setActivateOnItemClick(shouldSetActivateOnItemClick);

        if(shouldSelectItem >= 0)
            setActivatedPosition(shouldSelectItem);

        ViewGroup viewGroup = (ViewGroup) view;

        mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());
        ActionBarPullToRefresh.from(getActivity())
                .insertLayoutInto(viewGroup)
                .theseChildrenArePullable(getListView(), getListView().getEmptyView())
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        Log.v(TAG,"Refresh requested");
                        reload();
                    }
                }).setup(mPullToRefreshLayout);

        MyApp myApp = ((MyApp)(getActivity().getApplication()));

        // Online items are fetched automatically only on a fresh creation, when MyApp holds none
        // and syncing is allowed without prompting.
        if(savedInstanceState == null && myApp.getOnlineItems().getCount() == 0 && BaseActivity.canSyncNoShow(getActivity())) {
                mPullToRefreshLayout.setRefreshing(true);
                RSSManager.loadOnlineItems(getActivity());
        }

        // once for the view's lifetime, so that items loaded while another screen is on top still arrive
        getActivity().getApplicationContext().registerReceiver(onlineItemsLoadedReceiver,
                new IntentFilter(RSSManager.ACTION_ONLINE_ITEMS_LOADED));

        getActivity().getApplicationContext().registerReceiver(mNetworkStateReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getApplicationContext().unregisterReceiver(onlineItemsLoadedReceiver);
        getActivity().getApplicationContext().unregisterReceiver(mNetworkStateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The sync status receiver is registered only while the fragment is resumed, and onPause
        // removes it.
        getActivity().registerReceiver(syncAdapterStatusReceiver,
                new IntentFilter(RSSSyncAdapter.SYNC_STATUS));
    }

    @Override
    public void onPause() {
        super.onPause();


        getActivity().unregisterReceiver(syncAdapterStatusReceiver);


    }

    private BroadcastReceiver syncAdapterStatusReceiver = new  BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(RSSSyncAdapter.EXTRA_STATUS,0);

            // the sync adapter has finished: load the online items after the stored ones
            if(status == RSSSyncAdapter.STATUS_FINISHED){
                // false skips performSync, because the sync adapter has just run.
                mPullToRefreshLayout.setRefreshing(true);
                new RefreshTask().execute(false);
            }
        }
    };

    /**
     * A manual pull runs a full sync and then the online load. When syncing is not allowed, the
     * spinner is cleared straight away.
     */
    public void reload() {

        if(BaseActivity.canSync(getActivity())) {
            mPullToRefreshLayout.setRefreshing(true);

            new RefreshTask().execute(true);
        } else
            mPullToRefreshLayout.setRefreshing(false);

    }

    /**
     * params[0] decides whether performSync runs before loading online items. The result is
     * delivered only through the ACTION_ONLINE_ITEMS_LOADED broadcast.
     */
    public class RefreshTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {
            try {
                if(params[0])
                    RSSManager.performSync(getActivity());
                RSSManager.loadOnlineItems(getActivity());
            } catch(Exception e){
                Log.e(TAG,"Sync failed", e);
                // ends the refresh as the loaded items would
                getActivity().sendBroadcast(new Intent(RSSManager.ACTION_ONLINE_ITEMS_LOADED));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(String.valueOf(position));
        // Activation follows the click in both modes, but it only shows while the choice mode is
        // single.
        setActivatedPosition(position);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        if(viewCreated)
            getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
        else
            shouldSetActivateOnItemClick = activateOnItemClick;
    }

    /**
     * Records the position as pending, and checks the row when the view exists. -1, meaning no
     * selection, is mapped to the first row.
     */
    public void setActivatedPosition(int position) {

        if(position == -1)
            position = 0;

        if(viewCreated) {
            if (position == -1) {
                getListView().setItemChecked(mActivatedPosition, false);
            } else
                getListView().setItemChecked(position, true);

            mActivatedPosition = position;
        }

        // Kept even after the row has been checked, so onLoadFinished can check it again on each
        // new cursor.
        shouldSelectItem = position;

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

        // Stored items come newest first, ordered by pubdate.
        return new CursorLoader(getActivity(), RSSContentProvider.CONTENT_URI, RSSCursorAdapter.projection, null,null,
        "pubdate DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        offlineCursor = cursor;

        MyApp myApp = (MyApp) getActivity().getApplication();

        createMergeCursor(offlineCursor, myApp.getOnlineItems());

        if(getListAdapter()==null)
            setListAdapter(new RSSCursorAdapter(getActivity(), R.layout.rss_list_item, mergeCursor));
        else {
            ((RSSCursorAdapter) getListAdapter()).swapCursor(mergeCursor);
        }

        // Re-checks the remembered row, because swapping in a new cursor does not carry the
        // previous check over.
        getListView().setItemChecked(shouldSelectItem, true);

    }

    /**
     * Changes in either underlying cursor reach the MergeCursor's observer, which redraws the
     * list. A new merge and observer are created per call.
     */
    private void createMergeCursor(Cursor offlineCursor, Cursor onlineCursor){
        mergeCursor = new MergeCursor(new Cursor[]{offlineCursor, onlineCursor});
        mergeCursor.registerContentObserver(new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                ((RSSCursorAdapter) getListAdapter()).notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
