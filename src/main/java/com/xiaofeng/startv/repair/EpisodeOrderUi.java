/*
 * Augments an already-built detail page: install finds the line chip row and the episode grid
 * among root's children, then a Controller inserts a toolbar with the episode count and an order
 * toggle above the grid. The Controller rebuilds the line chips, replaces the grid adapter with
 * one over the reversible view from EpisodeOrderPolicy, and maps each click back to a source index
 * before opening the player. lineIndex and descending are shared by the chip, toggle and click
 * callbacks, and the selected line is also written into the activity's "lineIdx" field through
 * Reflect. The grid height is recomputed whenever the root, the grid or the window decor is laid
 * out again.
 */
package com.xiaofeng.startv.repair;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaofeng.startv.core.Episode;
import com.xiaofeng.startv.core.PlayLine;
import com.xiaofeng.startv.core.VodDetail;
import com.xiaofeng.startv.ui.DetailActivity;
import com.xiaofeng.startv.ui.EpisodeAdapter;
import com.xiaofeng.startv.ui.PlayerActivity;
import com.xiaofeng.startv.ui.UiKt;

import java.util.List;

import kotlin.Unit;

/**
 * Reversible display order for the detail-page episode selector. Source order
 * and the PlayerActivity contract remain unchanged.
 */
public final class EpisodeOrderUi {
    private static final String TOOLBAR_TAG = "startv.episode.order";

    private EpisodeOrderUi() {}

    public static void install(DetailActivity activity, LinearLayout root, VodDetail detail) {
        // The tag check makes a repeated call add no second toolbar.
        if (detail.getPlayLines().isEmpty() || root.findViewWithTag(TOOLBAR_TAG) != null) return;
        LinearLayout lineRow = null;
        RecyclerView grid = null;
        // The scan stops at the first RecyclerView with an EpisodeAdapter; lineRow is the last
        // LinearLayout-wrapping HorizontalScrollView before it.
        for (int index = 0; index < root.getChildCount(); index++) {
            View child = root.getChildAt(index);
            if (child instanceof HorizontalScrollView) {
                View row = ((HorizontalScrollView) child).getChildAt(0);
                if (row instanceof LinearLayout) lineRow = (LinearLayout) row;
            } else if (child instanceof RecyclerView
                    && ((RecyclerView) child).getAdapter() instanceof EpisodeAdapter) {
                grid = (RecyclerView) child;
                break;
            }
        }
        // If any piece is missing, the page is left as built.
        if (grid == null || lineRow == null
                || !(grid.getLayoutManager() instanceof GridLayoutManager)) return;
        new Controller(activity, root, detail, lineRow, grid).install();
    }

    /**
     * count and toggle are assigned in install before selectLine and showEpisodes use them, so
     * install must run first.
     */
    private static final class Controller {
        final DetailActivity activity;
        final LinearLayout root;
        final VodDetail detail;
        final LinearLayout lineRow;
        final RecyclerView grid;
        final GridLayoutManager manager;
        TextView count;
        TextView toggle;
        int lineIndex;
        boolean descending;

        Controller(DetailActivity activity, LinearLayout root, VodDetail detail,
                   LinearLayout lineRow, RecyclerView grid) {
            this.activity = activity;
            this.root = root;
            this.detail = detail;
            this.lineRow = lineRow;
            this.grid = grid;
            this.manager = (GridLayoutManager) grid.getLayoutManager();
        }

        void install() {
            LinearLayout bar = new LinearLayout(activity);
            bar.setTag(TOOLBAR_TAG);
            bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
            count = UiKt.label(activity, "", 14f, UiKt.getTEXT2(), false);
            bar.addView(count, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The initial label is replaced in showEpisodes; each press flips descending and
            // rebuilds the list.
            toggle = UiKt.navButton(activity, "正序 ↓", () -> {
                descending = !descending;
                showEpisodes();
                return Unit.INSTANCE;
            });
            toggle.setMinimumHeight(dp(48));
            toggle.setMinimumWidth(dp(96));
            bar.addView(toggle);
            // Inserting at the grid's current index places the toolbar directly above it.
            root.addView(bar, root.indexOfChild(grid), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            grid.setNestedScrollingEnabled(true);
            grid.setItemAnimator(null);
            // Every episode item view gets a 48 dp minimum height as it is attached.
            grid.addOnChildAttachStateChangeListener(
                    new RecyclerView.OnChildAttachStateChangeListener() {
                        @Override public void onChildViewAttachedToWindow(View child) {
                            child.setMinimumHeight(dp(48));
                        }
                        @Override public void onChildViewDetachedFromWindow(View child) {}
                    });
            root.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> updateHeight());
            grid.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) -> updateHeight());
            View decor = activity.getWindow().getDecorView();
            View.OnLayoutChangeListener viewport =
                    (view, l, t, r, b, ol, ot, or, ob) -> updateHeight();
            // The decor listener is held only while the grid is attached, and it is removed on
            // detach.
            grid.addOnAttachStateChangeListener(
                    new View.OnAttachStateChangeListener() {
                        @Override public void onViewAttachedToWindow(View view) {
                            decor.addOnLayoutChangeListener(viewport);
                            updateHeight();
                        }

                        @Override public void onViewDetachedFromWindow(View view) {
                            decor.removeOnLayoutChangeListener(viewport);
                        }
                    });
            // The attach callback does not fire for a grid that is already attached, so the
            // listener is added here in that case.
            if (grid.isAttachedToWindow()) decor.addOnLayoutChangeListener(viewport);

            // The stored line index is clamped, so 5 with 3 lines becomes 2 and a negative value
            // becomes 0.
            selectLine(Math.max(0, Math.min((Integer) Reflect.get(activity, "lineIdx"),
                    detail.getPlayLines().size() - 1)));
        }

        /**
         * Out-of-range indexes are ignored. All chips are rebuilt so that only the chosen one is
         * marked.
         */
        void selectLine(int index) {
            if (index < 0 || index >= detail.getPlayLines().size()) return;
            // Remember whether focus was inside the line row so it can be restored.
            boolean hadFocus = lineRow.hasFocus();
            lineIndex = index;
            // The choice is written back so the activity's own field matches the selected line.
            Reflect.set(activity, "lineIdx", index);
            lineRow.removeAllViews();
            for (int line = 0; line < detail.getPlayLines().size(); line++) {
                int captured = line;
                TextView chip = UiKt.chip(activity, detail.getPlayLines().get(line).getName(),
                        line == index, () -> {
                            selectLine(captured);
                            return Unit.INSTANCE;
                        });
                chip.setMinimumHeight(dp(48));
                lineRow.addView(chip);
            }
            showEpisodes();
            // The old chips were removed, so focus moves to the new chip at the chosen index.
            if (hadFocus) lineRow.getChildAt(index).requestFocus();
        }

        void showEpisodes() {
            // Local copies keep each click tied to the line and order of the list this adapter
            // shows.
            int selectedLine = lineIndex;
            boolean reversed = descending;
            List<Episode> source = detail.getPlayLines().get(selectedLine).getEpisodes();
            int size = source.size();
            count.setText("选集 · 共 " + size + " 集");
            toggle.setText(descending ? "倒序 ↑" : "正序 ↓");
            toggle.setContentDescription(descending
                    ? "当前倒序，切换正序" : "当前正序，切换倒序");
            // With 0 or 1 episodes reversing changes nothing, so the toggle is disabled.
            toggle.setEnabled(size > 1);
            grid.stopScroll();
            // The height is set for the new line's count before the adapter swap.
            updateHeight();
            grid.setAdapter(new EpisodeAdapter(EpisodeOrderPolicy.display(source, reversed),
                    (episode, displayIndex) -> {
                        // Clicks that arrive while the activity is finishing or destroyed open
                        // nothing.
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            int sourceIndex = EpisodeOrderPolicy.sourceIndex(
                                    displayIndex, size, reversed);
                            PlayerActivity.Companion.openVod(
                                    activity, detail, selectedLine, sourceIndex);
                        }
                        return Unit.INSTANCE;
                    }));
            // Returns to the first displayed item, which is the last episode when descending.
            manager.scrollToPositionWithOffset(0, 0);
        }

        void updateHeight() {
            // Before the first layout the decor height is 0, so the configured screenHeightDp is
            // used instead.
            int height = activity.getWindow().getDecorView().getHeight();
            float density = root.getResources().getDisplayMetrics().density;
            int screenDp = height > 0 ? Math.round(height / density)
                    : root.getResources().getConfiguration().screenHeightDp;
            int episodeCount = detail.getPlayLines()
                    .get(lineIndex).getEpisodes().size();
            int targetHeight = dp(EpisodeOrderPolicy.viewportHeightDp(
                    screenDp, episodeCount, manager.getSpanCount()));
            ViewGroup.LayoutParams params = grid.getLayoutParams();
            // Layout params are set only on change, because each set requests a layout that fires
            // the listeners calling back here.
            if (params.height != targetHeight) {
                params.height = targetHeight;
                grid.setLayoutParams(params);
            }
        }

        /**
         * Rounds dp to pixels, e.g. 48 at density 2.75 gives 132.
         */
        int dp(int value) {
            return Math.round(value * root.getResources().getDisplayMetrics().density);
        }
    }
}
