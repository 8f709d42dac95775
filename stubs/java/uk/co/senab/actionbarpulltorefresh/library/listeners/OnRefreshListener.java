/*
 * Replacement for ActionBar-PullToRefresh, whose only version on Maven Central (0.5) lacks the API
 * that ItemListFragment calls: only the called members, written from those callers.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /** Called once when a pull on the given view starts a refresh. */
    void onRefreshStarted(View view);
}
