/*
 * Replacement for ActionBar-PullToRefresh, whose only version on Maven Central (0.5) lacks the API
 * that ItemListFragment calls: only the called members, written from those callers.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    /**
     * The activity is ignored; the real library shows its progress header over that activity's
     * action bar.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private ViewGroup viewGroup;
        private View[] pullableViews = new View[0];
        private OnRefreshListener listener;

        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
            return this;
        }

        public SetupWizard theseChildrenArePullable(View... views) {
            pullableViews = views;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        /** Moves the view group's children into the layout and puts the layout in their place. */
        public void setup(PullToRefreshLayout layout) {
            if (viewGroup != null) {
                while (viewGroup.getChildCount() > 0) {
                    View child = viewGroup.getChildAt(0);
                    viewGroup.removeViewAt(0);
                    layout.addView(child, child.getLayoutParams());
                }
                viewGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layout.setup(pullableViews, listener);
        }
    }
}
