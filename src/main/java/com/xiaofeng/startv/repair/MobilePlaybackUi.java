/*
 * Builds the phone control bar. On television it returns the source menu unchanged; otherwise it
 * wraps the menu in a top bar with a portrait/landscape toggle and an auto-rotate button. A shared
 * refresh runnable updates both buttons from the current configuration and requested orientation.
 * It runs after each click, after the player view changes size, and once at the end of attach.
 */
package com.xiaofeng.startv.repair;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.media3.ui.PlayerView;

/** Phone playback chrome: hosts the source menu and owns explicit screen orientation. */
public final class MobilePlaybackUi {
    private MobilePlaybackUi() {}

    /**
     * The returned host carries FrameLayout params with top gravity, so the caller should add it
     * to a FrameLayout.
     */
    public static View attach(
            Activity activity, PlayerView playerView, View sourceMenu) {
        if (AdaptiveUi.isTelevision(activity)) return sourceMenu;
        LinearLayout menuHost = new LinearLayout(activity);
        menuHost.setOrientation(LinearLayout.VERTICAL);
        menuHost.setBackgroundColor(0x99202020);
        menuHost.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP));
        if (sourceMenu != null) {
            menuHost.addView(sourceMenu, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // When the menu is a row, each child gets zero width with weight 1, so all share the
            // width equally, and a 48 dp minimum height.
            if (sourceMenu instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) sourceMenu;
                row.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
                for (int index = 0; index < row.getChildCount(); index++) {
                    View child = row.getChildAt(index);
                    child.setMinimumHeight(dp(activity, 48));
                    child.setLayoutParams(new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
            }
        }
        LinearLayout trailing = new LinearLayout(activity);
        trailing.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        trailing.setPadding(dp(activity, 8), 0, dp(activity, 8), 0);
        Button landscape = button(activity, "横屏");
        Button auto = button(activity, "自动旋转");
        trailing.addView(landscape, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 48)));
        trailing.addView(auto, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 48)));
        menuHost.addView(trailing);

        // Labels the toggle with the orientation it will switch to. Auto shows as selected only
        // while the requested orientation is FULL_SENSOR.
        Runnable refresh = () -> {
            boolean isLandscape = activity.getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_LANDSCAPE;
            landscape.setText(isLandscape ? "竖屏" : "横屏");
            landscape.setContentDescription(isLandscape ? "切换为竖屏播放" : "切换为横屏播放");
            boolean followingSensor = activity.getRequestedOrientation() ==
                    ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
            auto.setSelected(followingSensor);
            auto.setText(followingSensor ? "自动 ✓" : "自动旋转");
        };
        // Requesting a sensor portrait or landscape leaves FULL_SENSOR, so refresh then clears the
        // auto mark.
        landscape.setOnClickListener(view -> {
            boolean isLandscape = activity.getResources().getConfiguration()
                    .orientation == Configuration.ORIENTATION_LANDSCAPE;
            activity.setRequestedOrientation(isLandscape
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            refresh.run();
            playerView.showController();
        });
        auto.setOnClickListener(view -> {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            refresh.run();
            playerView.showController();
        });
        // Rotation shows up here as a change in width or height; moves that keep the same size do
        // not refresh.
        playerView.addOnLayoutChangeListener((view, l, t, r, b,
                oldL, oldT, oldR, oldB) -> {
            if ((r - l) != (oldR - oldL) || (b - t) != (oldB - oldT)) {
                refresh.run();
            }
        });
        // Starts in full-sensor mode, so the auto button first appears selected.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        refresh.run();
        return menuHost;
    }

    private static Button button(Activity activity, String text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(14f);
        button.setTextColor(0xFFFFFFFF);
        button.setAllCaps(false);
        button.setMinimumWidth(dp(activity, 72));
        button.setMinHeight(dp(activity, 48));
        return button;
    }

    /**
     * Converts dp to pixels and rounds, e.g. 48 at density 2.75 gives 132.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
