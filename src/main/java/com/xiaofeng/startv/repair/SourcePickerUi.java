/*
 * Builds the media-library controls on the home and settings screens from the Store singleton's
 * library list and active-library api. Each render or dialog first takes a Snapshot, then adds
 * chip buttons made by action or opens an AlertDialog through show. show tracks the latest dialog
 * per activity in DIALOGS and dismisses the previous one. Choosing or deleting a library writes to
 * Store and then re-renders. One application-wide lifecycle callback, registered on the first
 * render, rebuilds the home row on resume when the stored preferences changed, and clears
 * per-activity state on destroy.
 */
package com.xiaofeng.startv.repair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaofeng.startv.core.Library;
import com.xiaofeng.startv.core.Store;
import com.xiaofeng.startv.ui.HomeActivity;
import com.xiaofeng.startv.ui.SettingActivity;
import com.xiaofeng.startv.ui.UiKt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kotlin.Unit;

public final class SourcePickerUi {
    /**
     * Holds the preferences fingerprint taken at each home activity's last row build, with weak
     * keys so finished activities can be collected.
     */
    private static final Map<HomeActivity, String> FINGERPRINTS = new WeakHashMap<>();
    /**
     * Holds the last dialog opened through show for each activity; keys and values are both weak,
     * so this map keeps neither alive.
     */
    private static final Map<Activity, WeakReference<AlertDialog>> DIALOGS = new WeakHashMap<>();
    /**
     * Set on the first installLifecycle call so the callbacks are registered only once per
     * process.
     */
    private static boolean lifecycleInstalled;

    private SourcePickerUi() {
    }

    /**
     * Clears the box, then adds the all-sites chip that opens the picker, the quick chips chosen
     * by SourceListPolicy.quickIndices (the chip at the selected index is highlighted), and an
     * add-source chip when the list is empty.
     */
    public static void buildLibRow(HomeActivity activity, LinearLayout box) {
        installLifecycle(activity.getApplication());
        Snapshot snapshot = new Snapshot();
        // Recorded before the rebuild so onActivityResumed compares against the state this row
        // shows.
        FINGERPRINTS.put(activity, fingerprint(activity));
        box.removeAllViews();
        box.addView(action(activity, "\u5168\u90e8\u7ad9\u70b9\uff08" + snapshot.libraries.size() + "\uff09",
            false, () -> showHomePicker(activity, box)));
        for (int index : SourceListPolicy.quickIndices(snapshot.libraries.size(), snapshot.selected)) {
            Library library = snapshot.libraries.get(index);
            box.addView(action(activity, library.getName(), index == snapshot.selected,
                () -> select(activity, box, library.getApi())));
        }
        if (snapshot.libraries.isEmpty()) {
            box.addView(action(activity, "\u6dfb\u52a0\u6765\u6e90", false, () ->
                activity.startActivity(new Intent(activity, SettingActivity.class))));
        }
    }

    private static void showHomePicker(HomeActivity activity, LinearLayout box) {
        Snapshot snapshot = new Snapshot();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle("\u5168\u90e8\u7ad9\u70b9\uff08" + snapshot.libraries.size() + "\uff09")
            .setNegativeButton("\u53d6\u6d88", null);
        if (snapshot.libraries.isEmpty()) {
            builder.setMessage("\u5c1a\u672a\u6dfb\u52a0\u5a92\u4f53\u5e93\uff0c\u53ef\u5728\u8bbe\u7f6e\u4e2d\u6dfb\u52a0\u6765\u6e90\u3002")
                .setPositiveButton("\u6dfb\u52a0\u6765\u6e90", (dialog, which) ->
                    activity.startActivity(new Intent(activity, SettingActivity.class)));
        } else {
            // The list is preselected at snapshot.selected and follows the snapshot's order.
            builder.setSingleChoiceItems(snapshot.labels(), snapshot.selected, (dialog, which) -> {
                dialog.dismiss();
                // which indexes the snapshot taken when the dialog was built, so the chosen api
                // may have left Store since then; select handles that case.
                select(activity, box, snapshot.libraries.get(which).getApi());
            });
        }
        show(activity, builder.create(), snapshot.selected);
    }

    /**
     * Sets the api as active only if Store still contains it; otherwise it only rebuilds the row.
     * After a real change it rebuilds the row before reloading the home screen.
     */
    private static void select(HomeActivity activity, LinearLayout box, String api) {
        if (!contains(api)) {
            buildLibRow(activity, box);
            return;
        }
        Store.INSTANCE.setActiveLibrary(api);
        buildLibRow(activity, box);
        UiRepair.reloadHome(activity);
    }

    public static void renderLib(SettingActivity activity) {
        installLifecycle(activity.getApplication());
        // Reuses the LinearLayout that Reflect.get returns for the name libBox and rebuilds its
        // contents.
        LinearLayout box = (LinearLayout) Reflect.get(activity, "libBox");
        Snapshot snapshot = new Snapshot();
        box.removeAllViews();
        TextView status = new TextView(activity);
        status.setTextColor(0xffb7c2d0);
        status.setTextSize(14);
        // A negative selected index takes the first message and never calls libraries.get, which
        // avoids get(-1).
        status.setText(snapshot.selected < 0 ? "\u5c1a\u672a\u6dfb\u52a0\u5a92\u4f53\u5e93"
            : "\u5a92\u4f53\u5e93 " + snapshot.libraries.size() + " \u4e2a\n\u5f53\u524d\uff1a"
            + snapshot.libraries.get(snapshot.selected).getName());
        // This is 8dp in pixels; for example, a density of 2.0 gives 16.
        int padding = Math.round(activity.getResources().getDisplayMetrics().density * 8);
        status.setPadding(0, padding, 0, padding);
        box.addView(status);
        if (snapshot.libraries.isEmpty()) {
            box.addView(action(activity, "\u6dfb\u52a0\u6765\u6e90", false, () ->
                UiRepair.addLibraryDialog(activity)));
        } else {
            box.addView(action(activity, "\u7ba1\u7406\u5168\u90e8\u7ad9\u70b9\uff08"
                + snapshot.libraries.size() + "\uff09", false, () -> showManagement(activity)));
        }
    }

    /**
     * If the list is empty, re-renders the settings section instead of opening an empty dialog.
     */
    private static void showManagement(SettingActivity activity) {
        Snapshot snapshot = new Snapshot();
        if (snapshot.libraries.isEmpty()) {
            renderLib(activity);
            return;
        }
        show(activity, new AlertDialog.Builder(activity)
            .setTitle("\u7ba1\u7406\u5168\u90e8\u7ad9\u70b9\uff08" + snapshot.libraries.size() + "\uff09")
            .setSingleChoiceItems(snapshot.labels(), snapshot.selected, (dialog, which) -> {
                dialog.dismiss();
                // The tapped library comes from the snapshot, so the action dialog gets the
                // Library object as it was when the list was built.
                showActions(activity, snapshot.libraries.get(which));
            })
            .setNegativeButton("\u5173\u95ed", null)
            .create(), snapshot.selected);
    }

    private static void showActions(SettingActivity activity, Library library) {
        // Passes -1 to show because this dialog has no list to preselect.
        show(activity, new AlertDialog.Builder(activity).setTitle(library.getName())
            .setMessage(library.getApi())
            .setPositiveButton("\u8bbe\u4e3a\u5f53\u524d", (dialog, which) -> {
                // The library may have been deleted since the list was opened, so it is set as
                // active only when it is still present.
                if (contains(library.getApi())) {
                    Store.INSTANCE.setActiveLibrary(library.getApi());
                }
                renderLib(activity);
                showManagement(activity);
            })
            .setNeutralButton("\u5220\u9664", (dialog, which) -> {
                Store.INSTANCE.removeLibrary(library.getApi());
                // The section is re-rendered before showManagement reopens the list. If the list
                // is now empty, showManagement renders once more and opens no dialog.
                renderLib(activity);
                showManagement(activity);
            })
            .setNegativeButton("\u8fd4\u56de", (dialog, which) -> showManagement(activity))
            .create(), -1);
    }

    /**
     * Scans the current Store list and compares api strings with equals. It is used to validate a
     * selection that came from an older Snapshot.
     */
    private static boolean contains(String api) {
        for (Library library : Store.INSTANCE.libraries()) {
            if (library.getApi().equals(api)) return true;
        }
        return false;
    }

    /**
     * Adapts the Runnable to the Kotlin function that UiKt.chip expects by returning Unit. It sets
     * the minimum width and height to 48dp, so a density of 3.0 gives 144 pixels.
     */
    private static TextView action(Activity activity, String text, boolean active, Runnable run) {
        TextView view = UiKt.chip(activity, text, active, () -> {
            run.run();
            return Unit.INSTANCE;
        });
        int minimum = Math.round(activity.getResources().getDisplayMetrics().density * 48);
        view.setMinimumHeight(minimum);
        view.setMinimumWidth(minimum);
        return view;
    }

    /** Shows the dialog, replacing any dialog this helper still has open for the activity. */
    private static void show(Activity activity, AlertDialog dialog, int selectedIndex) {
        // Does nothing for a finishing or destroyed activity, so the dialog is never shown or
        // tracked.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Removes the entry before dismissing it, so the dismissed dialog's listener finds no
        // entry that points to itself.
        WeakReference<AlertDialog> previous = DIALOGS.remove(activity);
        if (previous != null && previous.get() != null) previous.get().dismiss();
        DIALOGS.put(activity, new WeakReference<>(dialog));
        // The dismiss listener can run after a newer dialog has been stored. The identity check
        // removes the entry only when it still refers to this dialog.
        dialog.setOnDismissListener(done -> {
            WeakReference<AlertDialog> current = DIALOGS.get(activity);
            if (current != null && current.get() == dialog) DIALOGS.remove(activity);
        });
        dialog.show();
        // The selection is applied after show because it needs the dialog's list view.
        // Message-only dialogs have no list view and are skipped.
        if (selectedIndex >= 0 && dialog.getListView() != null) {
            dialog.getListView().setSelection(selectedIndex);
        }
    }

    private static String fingerprint(Activity activity) {
        // The fingerprint covers the libraries_json and active_lib values in the store preferences
        // file. A missing key is passed on as null.
        SharedPreferences prefs = activity.getSharedPreferences("store", Activity.MODE_PRIVATE);
        return SourceListPolicy.fingerprint(prefs.getString("libraries_json", null),
            prefs.getString("active_lib", null));
    }

    private static void installLifecycle(Application application) {
        if (lifecycleInstalled) return;
        lifecycleInstalled = true;
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle saved) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only home activities have a library row to refresh.
                if (!(activity instanceof HomeActivity)) return;
                HomeActivity home = (HomeActivity) activity;
                // Rebuild the row when the stored libraries changed while the home screen was away.
                String previous = FINGERPRINTS.get(home);
                // A null previous value means this row was never built, so there is nothing to
                // compare.
                if (previous != null && !previous.equals(fingerprint(home))) {
                    // Rebuilds into the LinearLayout that Reflect.get returns for the name libRow.
                    buildLibRow(home, (LinearLayout) Reflect.get(home, "libRow"));
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle saved) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Drops the activity's fingerprint and dismisses any dialog still tracked for it.
                FINGERPRINTS.remove(activity);
                WeakReference<AlertDialog> dialog = DIALOGS.remove(activity);
                if (dialog != null && dialog.get() != null) dialog.get().dismiss();
            }
        });
    }

    /**
     * Copies the Store list once, so dialog indices and labels stay consistent while the dialog is
     * open. selected is whatever SourceListPolicy.selectedIndex returns for the active api;
     * callers treat a negative value as no selection.
     */
    private static final class Snapshot {
        final List<Library> libraries = new ArrayList<>(Store.INSTANCE.libraries());
        final int selected;

        Snapshot() {
            List<String> apis = new ArrayList<>();
            for (Library library : libraries) apis.add(library.getApi());
            selected = SourceListPolicy.selectedIndex(apis, Store.INSTANCE.activeLibraryApi());
        }

        String[] labels() {
            // The labels follow the same order as libraries, so a dialog's which index maps
            // straight back to a Library.
            String[] labels = new String[libraries.size()];
            for (int index = 0; index < labels.length; index++) {
                labels[index] = libraries.get(index).getName();
            }
            return labels;
        }
    }
}
