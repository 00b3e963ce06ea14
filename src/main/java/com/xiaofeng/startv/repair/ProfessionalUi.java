/*
 * Restyles an existing home-screen navigation row and chip-style TextViews with shared visuals for
 * focus, press and selection. install runs only for an activity whose simple class name is
 * "HomeActivity". It finds the row with findNavigation's depth-first search, relabels an optional
 * leading brand label, and gives each item an icon placed according to AdaptiveUi.isTelevision.
 * surface and shape build the state-dependent backgrounds and text colors for both install and
 * chip, and dp converts sizes to pixels.
 */
package com.xiaofeng.startv.repair;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ProfessionalUi {
    /**
     * The row must already show these labels, in this order, for findNavigation to accept it;
     * install writes them back as text and content description.
     */
    private static final String[] NAVIGATION = {"直播", "搜索", "收藏", "历史", "设置"};

    private ProfessionalUi() {
    }

    public static void install(Activity activity, View root) {
        if (!"HomeActivity".equals(activity.getClass().getSimpleName())) return;
        LinearLayout row = findNavigation(root);
        if (row == null) return;
        boolean television = AdaptiveUi.isTelevision(activity);

        // A single extra leading child in the row is treated as the brand label.
        int navigationStart = row.getChildCount() - NAVIGATION.length;
        if (navigationStart == 1 && row.getChildAt(0) instanceof TextView) {
            TextView brand = (TextView) row.getChildAt(0);
            brand.setText("星视界");
            brand.setTextSize(television ? 22 : 20);
        }
        for (int index = 0; index < NAVIGATION.length; index++) {
            TextView item = (TextView) row.getChildAt(index + navigationStart);
            surface(item, false, true);
            item.setText(NAVIGATION[index]);
            item.setContentDescription(NAVIGATION[index]);
            item.setTextSize(television ? 16 : 12);
            item.setSingleLine(true);
            item.setCompoundDrawablePadding(dp(item, television ? 8 : 4));
            Drawable icon = UiIcons.action(NAVIGATION[index], dp(item, 22));
            icon.setBounds(0, 0, dp(item, 22), dp(item, 22));
            // On television the icon sits to the left of the label; elsewhere it sits above it,
            // with narrower side padding.
            item.setCompoundDrawables(television ? icon : null,
                    television ? null : icon, null, null);
            item.setPadding(dp(item, television ? 12 : 2), dp(item, 6),
                    dp(item, television ? 12 : 2), dp(item, 6));
        }
    }

    public static void chip(TextView view, String label, boolean selected) {
        surface(view, selected, false);
        view.setContentDescription(label);
        view.setTextSize(AdaptiveUi.isTelevision(view.getContext()) ? 16 : 14);
        // Only this label gets a leading icon; both branches apply the same padding.
        if ("刷新".equals(label)) {
            view.setPadding(dp(view, 12), dp(view, 6), dp(view, 12), dp(view, 6));
            Drawable icon = UiIcons.action(label, dp(view, 20));
            icon.setBounds(0, 0, dp(view, 20), dp(view, 20));
            view.setCompoundDrawables(icon, null, null, null);
            view.setCompoundDrawablePadding(dp(view, 6));
        } else {
            view.setPadding(dp(view, 12), dp(view, 6), dp(view, 12), dp(view, 6));
        }
    }

    private static void surface(TextView view, boolean selected, boolean navigation) {
        view.setMinimumWidth(dp(view, 48));
        view.setMinimumHeight(dp(view, 48));
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        // Focusable in touch mode only on television, so on other devices a tap does not move
        // focus to the view.
        view.setFocusableInTouchMode(AdaptiveUi.isTelevision(view.getContext()));
        view.setSelected(selected);
        // Clears any earlier focus listener and state-list animator, so only the background and
        // color lists below change the view's look.
        view.setOnFocusChangeListener(null);
        view.setStateListAnimator(null);
        // A StateListDrawable uses the first matching entry, so focused wins over pressed and
        // selected, and the empty state added last is the default.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_focused},
                shape(view, 0xFF493C25, 0xFFE8C57C, 2));
        background.addState(new int[]{android.R.attr.state_pressed},
                shape(view, 0xFF3C3426, 0xFFB29152, 1));
        background.addState(new int[]{android.R.attr.state_selected},
                shape(view, 0xFF3C3120, 0xFF796039, 1));
        // Navigation items get a fully transparent resting fill, and chips get a solid one.
        background.addState(new int[0], shape(view, navigation ? 0x0 : 0xFF1B2430, 0, 0));
        view.setBackground(background);
        // The same first-match rule applies here: disabled first, then focused, selected and
        // default.
        view.setTextColor(new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_focused},
                {android.R.attr.state_selected},
                new int[0]
        }, new int[]{0xFF6E7989, 0xFFFFEDC7, 0xFFE8C57C, 0xFFD6DCE5}));
    }

    private static GradientDrawable shape(View view, int color, int stroke, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(view, 8));
        // A stroke width of zero means no border.
        if (strokeWidth > 0) drawable.setStroke(dp(view, strokeWidth), stroke);
        return drawable;
    }

    private static LinearLayout findNavigation(View current) {
        if (current instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) current;
            int start = layout.getChildCount() - NAVIGATION.length;
            if (layout.getOrientation() == LinearLayout.HORIZONTAL
                    && (start == 0 || start == 1)) {
                boolean navigation = true;
                for (int index = 0; index < NAVIGATION.length; index++) {
                    View child = layout.getChildAt(start + index);
                    if (!(child instanceof TextView) || !child.isClickable()
                            || !NAVIGATION[index].contentEquals(((TextView) child).getText())) {
                        navigation = false;
                        break;
                    }
                }
                if (navigation) return layout;
            }
        }
        // Stops at leaves and does not search inside RecyclerView subtrees.
        if (!(current instanceof ViewGroup) || current instanceof RecyclerView) return null;
        ViewGroup group = (ViewGroup) current;
        for (int index = 0; index < group.getChildCount(); index++) {
            LinearLayout match = findNavigation(group.getChildAt(index));
            if (match != null) return match;
        }
        return null;
    }

    private static int dp(View view, int value) {
        // Example: at density 1.5, 22 dp gives 33 px.
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }
}
