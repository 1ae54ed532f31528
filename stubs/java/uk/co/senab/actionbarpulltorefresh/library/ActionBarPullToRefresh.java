// Stand-in for ActionBar-PullToRefresh: sets up a PullToRefreshLayout around a view group's children.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class ActionBarPullToRefresh {
    private ActionBarPullToRefresh() {
    }

    /**
     * The activity is ignored here; the real library uses it to place its header view in the
     * activity's window.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static final class SetupWizard {
        private ViewGroup viewGroup;
        private View[] pullable;
        private OnRefreshListener listener;

        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
            return this;
        }

        public SetupWizard theseChildrenArePullable(View[] views) {
            pullable = views;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        /** Moves the view group's children into the layout, and the layout into the view group. */
        public void setup(PullToRefreshLayout layout) {
            while (viewGroup.getChildCount() > 0) {
                View child = viewGroup.getChildAt(0);
                viewGroup.removeViewAt(0);
                layout.addView(child, child.getLayoutParams());
            }
            viewGroup.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.setPullable(pullable, listener);
        }
    }
}
