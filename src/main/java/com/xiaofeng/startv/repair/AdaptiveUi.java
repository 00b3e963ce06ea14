/*
 * Reshapes the views of seven named activities so that touch windows reflow. A lifecycle callback
 * posts adapt for each new activity. adapt installs update settings and ProfessionalUi on every
 * host, then, on non-TV hosts only, moves the home tab row and walks the view tree. bindTree marks
 * each view once and attaches WidthBinding listeners that recompute grid spans, stacking and
 * widths whenever a view's inner width changes. POSTER_SIZES carries the latest list width and
 * column count from bindList to resizePoster, which can also be called directly with an adapter
 * and holder.
 */
package com.xiaofeng.startv.repair;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaofeng.startv.ui.PosterAdapter;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runtime layout adaptation for touch windows. On TV hosts the layouts are
 * left as they are.
 */
public final class AdaptiveUi {
    /**
     * Guards initialize so the callbacks are registered only once.
     */
    private static boolean installed;
    /**
     * Views already bound. The keys are weak, so views that are gone can be collected, and a
     * second adapt or a re-added child does not stack duplicate listeners.
     */
    private static final Map<View, Boolean> BOUND = new WeakHashMap<>();
    /** content width paired with current span count */
    private static final Map<PosterAdapter, int[]> POSTER_SIZES = new WeakHashMap<>();

    private AdaptiveUi() {}

    public static void initialize(Application app) {
        if (installed) return;
        installed = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(final Activity activity, Bundle saved) {
                // Posting defers adapt until after onCreate has returned and the content view is
                // set. The destroyed check skips an activity that finished before the message ran.
                activity.getWindow().getDecorView().post(new Runnable() {
                    @Override public void run() {
                        if (!activity.isDestroyed()) adapt(activity);
                    }
                });
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle out) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /**
     * Reads the UI mode type from the configuration and the leanback and touchscreen features from
     * the package manager; AdaptiveLayoutPolicy.isTelevision combines them.
     */
    public static boolean isTelevision(Context ctx) {
        Configuration cfg = ctx.getResources().getConfiguration();
        PackageManager pm = ctx.getPackageManager();
        return AdaptiveLayoutPolicy.isTelevision(
                (cfg.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION,
                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK),
                pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN));
    }

    public static void adapt(Activity activity) {
        // Matches on the simple class name, so only these seven screens are touched and any other
        // activity returns at once.
        String name = activity.getClass().getSimpleName();
        if (!name.equals("HomeActivity") && !name.equals("SearchActivity") && !name.equals("DetailActivity")
                && !name.equals("LiveActivity") && !name.equals("CollectActivity") && !name.equals("HistoryActivity")
                && !name.equals("SettingActivity")) return;
        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        // update delivery is active on both TV and touch builds
        OtaUpdates.installSettings(activity);
        // ProfessionalUi also runs before the TV check, so both kinds of host get it; only the
        // steps below are limited to touch hosts.
        ProfessionalUi.install(activity, content);
        if (isTelevision(activity)) return;
        if (name.equals("HomeActivity")) adaptHome(findRoot(content));  // layout shape checked inside
        // Runs after adaptHome, so the moved title and tab row are bound in their new positions.
        bindTree(content, name);
    }

    /**
     * Depth-first search that returns the first LinearLayout, which may be the view itself; it
     * returns null when the tree holds none.
     */
    private static LinearLayout findRoot(View v) {
        if (v instanceof LinearLayout) return (LinearLayout) v;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                LinearLayout found = findRoot(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Acts only when the root's first child is a row of exactly six views led by a TextView; any
     * other shape is left untouched. The title is lifted out as a full-width line at index 0, and
     * the remaining five tabs are re-added as the last child of root with equal weights.
     */
    private static void adaptHome(LinearLayout root) {
        if (root == null || root.getChildCount() == 0 || !(root.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout tabs = (LinearLayout) root.getChildAt(0);
        if (tabs.getChildCount() != 6 || !(tabs.getChildAt(0) instanceof TextView)) return;
        View title = tabs.getChildAt(0);
        // Both views must be detached before they are re-added, because Android refuses to add a
        // view that still has a parent.
        tabs.removeView(title); root.removeView(tabs);

        title.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        title.setPadding(0, dp(root, 4), 0, dp(root, 12));
        root.addView(title, 0);

        tabs.setGravity(Gravity.CENTER_VERTICAL);
        tabs.setPadding(0, dp(root, 8), 0, 0);
        tabs.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        for (int i = 0; i < tabs.getChildCount(); i++) {
            View tab = tabs.getChildAt(i);
            tab.setPadding(dp(root, 2), dp(root, 6), dp(root, 2), dp(root, 6));
            tab.setMinimumWidth(dp(root, 48)); tab.setMinimumHeight(dp(root, 56));
            // Zero width with weight 1 splits the row equally among the five tabs, while the 48 dp
            // width and 56 dp height minimums keep each tab a usable touch target.
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            if (tab instanceof TextView) ((TextView) tab).setGravity(Gravity.CENTER);
        }
        root.addView(tabs);
    }

    /**
     * Binds each view only the first time it is seen, but always recurses into ViewGroup children,
     * so descendants added since an earlier pass are still reached. RecyclerView children are
     * skipped because their rows are recycled; bindList handles them through attach listeners
     * instead.
     */
    private static void bindTree(View view, final String screen) {
        if (!BOUND.containsKey(view)) {
            BOUND.put(view, Boolean.TRUE);
            // Clickable views get a 48 dp minimum height as a touch target.
            if (view.isClickable()) view.setMinimumHeight(dp(view, 48));
            if (view instanceof RecyclerView) bindList((RecyclerView) view);
            if (view instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) view;
                if (screen.equals("SettingActivity")) {
                    // On the settings screen, a vertical LinearLayout whose parent is a
                    // LinearLayout inside a ScrollView is taken as the list container, and rows
                    // added to it later are bound as they arrive.
                    if (row.getOrientation() == LinearLayout.VERTICAL && row.getParent() instanceof LinearLayout
                            && row.getParent().getParent() instanceof ScrollView)
                        row.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                            @Override public void onChildViewAdded(View parent, View child) { bindTree(child, screen); }
                            @Override public void onChildViewRemoved(View parent, View child) { }
                        });
                    if (isSettingsRow(row)) bindSettingsRow(row);
                }
                // A two-child row with an image followed by a LinearLayout is taken as the detail
                // header, with the image beside a metadata column.
                if (screen.equals("DetailActivity") && row.getChildCount() == 2
                        && row.getChildAt(0) instanceof ImageView && row.getChildAt(1) instanceof LinearLayout)
                    bindDetail(row);
                // A row holding two RecyclerViews side by side is taken as the live screen body;
                // only the first list's width is managed.
                if (screen.equals("LiveActivity") && row.getChildCount() == 2
                        && row.getChildAt(0) instanceof RecyclerView && row.getChildAt(1) instanceof RecyclerView)
                    bindLive(row);
            }
        }
        if (view instanceof ViewGroup && !(view instanceof RecyclerView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) bindTree(group.getChildAt(i), screen);
        }
    }

    /**
     * Accepts a horizontal row with a non-clickable TextView label followed by one or two
     * clickable TextViews; e.g. a label with three buttons fails the count check.
     */
    private static boolean isSettingsRow(LinearLayout row) {
        if (row.getOrientation() != LinearLayout.HORIZONTAL || row.getChildCount() < 2
                || row.getChildCount() > 3 || !(row.getChildAt(0) instanceof TextView)
                || row.getChildAt(0).isClickable()) return false;
        for (int i = 1; i < row.getChildCount(); i++)
            if (!(row.getChildAt(i) instanceof TextView) || !row.getChildAt(i).isClickable()) return false;
        return true;
    }

    /**
     * Moves the action views into a new nested LinearLayout so they move as one unit, then lets
     * WidthBinding switch layouts. Below 480 dp the label goes full width on top and the actions
     * share the width below with equal weights; otherwise the label takes the remaining space and
     * the actions wrap their content.
     */
    private static void bindSettingsRow(final LinearLayout row) {
        final TextView label = (TextView) row.getChildAt(0);
        final LinearLayout actions = new LinearLayout(row.getContext());
        // Lets the label wrap onto several lines instead of scrolling on one line.
        label.setHorizontallyScrolling(false);
        // Always takes index 1 because each removal shifts the next action down; the loop ends
        // when only the label is left.
        while (row.getChildCount() > 1) {
            View action = row.getChildAt(1); row.removeView(action);
            action.setMinimumHeight(dp(action, 48)); action.setMinimumWidth(dp(action, 48));
            ((TextView) action).setGravity(Gravity.CENTER);
            actions.addView(action);
        }
        row.addView(actions);
        new WidthBinding(row) {
            @Override void resize(int px) {
                // Converts px to dp by dividing by density; e.g. 1080 px at density 3 is 360 dp,
                // which stacks.
                boolean stack = AdaptiveLayoutPolicy.stackSettings(px / row.getResources().getDisplayMetrics().density);
                row.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                label.setLayoutParams(new LinearLayout.LayoutParams(stack ? MATCH_PARENT : 0, WRAP_CONTENT, stack ? 0f : 1f));
                actions.setLayoutParams(new LinearLayout.LayoutParams(stack ? MATCH_PARENT : WRAP_CONTENT, WRAP_CONTENT));
                actions.setPadding(0, stack ? dp(row, 8) : 0, 0, dp(row, 8));
                for (int i = 0; i < actions.getChildCount(); i++)
                    actions.getChildAt(i).setLayoutParams(
                            new LinearLayout.LayoutParams(stack ? 0 : WRAP_CONTENT, WRAP_CONTENT, stack ? 1f : 0f));
            }
        };
    }

    /**
     * Resizes each row as it attaches, and uses WidthBinding to recompute the grid when the list's
     * inner width changes. Lists with a non-grid layout manager only get the minimum row height.
     */
    private static void bindList(final RecyclerView list) {
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override public void onChildViewAttachedToWindow(View child) { resizeChild(list, child); }
            @Override public void onChildViewDetachedFromWindow(View child) { }
        });
        new WidthBinding(list) {
            @Override void resize(int px) {
                if (!(list.getLayoutManager() instanceof GridLayoutManager)) return;
                GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
                // Poster lists use posterColumns and all others use episodeColumns; e.g. 360 dp
                // gives 2 poster columns or 3 episode columns.
                boolean poster = list.getAdapter() instanceof PosterAdapter;
                float dp = px / list.getResources().getDisplayMetrics().density;
                int columns = poster ? AdaptiveLayoutPolicy.posterColumns(dp)
                        : AdaptiveLayoutPolicy.episodeColumns(dp);
                if (poster) { PosterAdapter adapter = (PosterAdapter) list.getAdapter(); adapter.setColumns(columns);
                    // Records the width and column count so resizePoster can size holders bound
                    // later without measuring.
                    POSTER_SIZES.put(adapter, new int[]{px, columns}); }
                if (grid.getSpanCount() != columns) {
                    // Saving and restoring the layout manager's state around the span change keeps
                    // the scroll anchor instead of jumping back to the top.
                    Parcelable state = grid.onSaveInstanceState(); grid.setSpanCount(columns);
                    if (state != null) grid.onRestoreInstanceState(state);
                }
                // Children that are already attached do not fire the attach callback again, so
                // they are resized here.
                for (int i = 0; i < list.getChildCount(); i++) resizeChild(list, list.getChildAt(i));
            }
        };
    }

    private static void resizeChild(RecyclerView list, View child) {
        child.setMinimumHeight(dp(child, 48));
        if (!(list.getAdapter() instanceof PosterAdapter)) return;
        RecyclerView.ViewHolder holder = list.getChildViewHolder(child);
        if (holder instanceof PosterAdapter.VH) resizePoster((PosterAdapter) list.getAdapter(), (PosterAdapter.VH) holder);
    }

    /** Sizes the poster image to its column width at a 2:3 aspect ratio. */
    public static void resizePoster(PosterAdapter adapter, PosterAdapter.VH holder) {
        // Uses the width recorded by bindList, or, when none is recorded yet, measures the parent
        // list's inner width; without either it returns unchanged. E.g. 1080 px content, 3 columns
        // and an inset of 24 px padding plus 4 dp (12 px at density 3) = 36 give 360 − 36 = 324 px
        // wide and 486 px high.
        LinearLayout root = holder.getRoot();
        // On TV hosts the image keeps the sizing the adapter gave it.
        if (isTelevision(root.getContext())) return;
        int[] size = POSTER_SIZES.get(adapter);
        if (size == null && root.getParent() instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) root.getParent();
            int width = list.getWidth() - list.getPaddingLeft() - list.getPaddingRight();
            if (width > 0) size = new int[]{width, AdaptiveLayoutPolicy.posterColumns(
                    width / root.getResources().getDisplayMetrics().density)};
        }
        if (size == null) return;
        int inset = root.getPaddingLeft() + root.getPaddingRight() + dp(root, 4);
        int width = AdaptiveLayoutPolicy.posterImageWidth(size[0], size[1], inset);
        ViewGroup.LayoutParams params = holder.getImg().getLayoutParams();
        int height = Math.round(width * 1.5f);
        // Layout params are set only when they differ, so rebinding an already sized holder does
        // not request another layout.
        if (params.width != width || params.height != height) {
            params.width = width; params.height = height;
            holder.getImg().setLayoutParams(params);
        }
    }

    /**
     * Makes the metadata texts full width and able to wrap, and gives the buttons in any nested
     * row equal weights and a 48 dp height. WidthBinding then stacks the metadata below the image
     * under 480 dp and puts it beside the image otherwise.
     */
    private static void bindDetail(final LinearLayout head) {
        final LinearLayout meta = (LinearLayout) head.getChildAt(1);
        for (int i = 0; i < meta.getChildCount(); i++) {
            View child = meta.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setHorizontallyScrolling(false);
                child.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            } else if (child instanceof LinearLayout) {
                LinearLayout buttons = (LinearLayout) child;
                buttons.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                for (int j = 0; j < buttons.getChildCount(); j++) {
                    View button = buttons.getChildAt(j);
                    button.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                    button.setMinimumHeight(dp(button, 48));
                }
            }
        }
        new WidthBinding(head) {
            @Override void resize(int px) {
                boolean stack = AdaptiveLayoutPolicy.stackDetail(px / head.getResources().getDisplayMetrics().density);
                head.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
                meta.setLayoutParams(new LinearLayout.LayoutParams(stack ? MATCH_PARENT : 0, WRAP_CONTENT, stack ? 0f : 1f));
                // When stacked, the gap moves from the left side to the top: 12 dp above the
                // metadata instead of 16 dp beside it.
                meta.setPadding(stack ? 0 : dp(head, 16), stack ? dp(head, 12) : 0, 0, 0);
            }
        };
    }

    /**
     * Sets the first list's width from liveGroupWidth, converting dp back to px; e.g. 360 dp at
     * density 2 gives 108 dp, which is 216 px.
     */
    private static void bindLive(final LinearLayout body) {
        new WidthBinding(body) {
            @Override void resize(int px) {
                View left = body.getChildAt(0);
                float scale = body.getResources().getDisplayMetrics().density;
                int same = Math.round(AdaptiveLayoutPolicy.liveGroupWidth(px / scale) * scale);
                ViewGroup.LayoutParams params = left.getLayoutParams();
                if (params.width != same) { params.width = same; left.setLayoutParams(params); }
            }
        };
    }

    /**
     * Calls resize on the UI thread with the view's inner width (its width minus horizontal
     * padding), once after creation and again whenever a layout change alters that width. Layout
     * changes only schedule a post, and run re-reads the width, so a burst of layouts collapses
     * into one resize that runs outside the layout pass. last suppresses repeats for an unchanged
     * width, and zero or negative widths are ignored.
     */
    private abstract static class WidthBinding implements View.OnLayoutChangeListener, Runnable {
        private final View view; private int last = -1; private boolean pending;
        WidthBinding(View view) {
            this.view = view;
            view.addOnLayoutChangeListener(this);
            schedule();
        }
        /**
         * pending keeps at most one run queued at a time.
         */
        private void schedule() { if (!pending) { pending = true; view.post(this); } }
        @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                             int ol, int ot, int or, int ob) {
            int width = r - l - view.getPaddingLeft() - view.getPaddingRight();
            if (width > 0 && width != last) schedule();
        }
        @Override public void run() {
            pending = false;
            int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
            if (width <= 0 || width == last) return;
            last = width; resize(width);
        }
        abstract void resize(int px);
    }

    /**
     * Converts dp to whole pixels with the view's display density; e.g. 48 dp at density 2.75 is
     * 132 px.
     */
    private static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }
}
