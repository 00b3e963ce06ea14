/*
 * Adds a remote-friendly pinyin keyboard to a search activity: install() attaches a launch button
 * and key, click and focus hooks to an EditText, and each of these opens a Controller-owned
 * dialog. The dialog edits a PinyinInput model and copies the model's text back into the EditText
 * on every refresh, paging through six candidate slots at a time. The offline dictionary is loaded
 * once per process on a background thread; the result is posted to the main thread and handed to
 * every waiting controller. Grid column counts follow the measured width through LayoutState.
 * Activity destruction, seen through one lifecycle callback, tears the matching controller down.
 */
package com.xiaofeng.startv.repair;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xiaofeng.startv.ui.SearchActivity;

import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Remote-control friendly search input with a built-in pinyin keyboard dialog. */
public final class TvSearchInput {
    /**
     * Tag on the launch button; install() looks for it in the root view so a second install on the
     * same screen does nothing.
     */
    private static final String BUTTON_TAG = "startv.remote.input";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Keys are held weakly, so this map does not keep a destroyed activity alive; entries are
     * removed in onActivityDestroyed.
     */
    private static final Map<Activity, WeakReference<Controller>> CONTROLLERS = new WeakHashMap<>();
    /**
     * Controllers that asked for the dictionary while a load was running; the list is cleared
     * after the result is delivered.
     */
    private static final List<WeakReference<Controller>> WAITING = new ArrayList<>();
    /**
     * The dictionary fields are read and written only on the main thread, because the loader
     * thread posts its result through MAIN before touching them.
     */
    private static PinyinInput.Dictionary dictionary;
    private static boolean loading;
    private static boolean loadFailed;
    /**
     * Set on the first install so the lifecycle callbacks are registered once per process.
     */
    private static boolean lifecycleInstalled;

    public static void install(SearchActivity activity, EditText input, Runnable submit) {
        if (activity == null || input == null || submit == null || !(input.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) input.getParent();
        View root = input.getRootView();
        if (root.findViewWithTag(BUTTON_TAG) != null) return;

        installLifecycle(activity.getApplication());
        Controller controller = new Controller(activity, input, submit);
        CONTROLLERS.put(activity, new WeakReference<Controller>(controller));
        controller.launch.setTag(BUTTON_TAG);

        // On touch devices whose input sits inside a vertical LinearLayout, the button goes in as
        // a new row just below the input's container; otherwise it is appended inside the input's
        // own parent.
        if (!AdaptiveUi.isTelevision(activity)
                && parent.getParent() instanceof LinearLayout
                && ((LinearLayout) parent.getParent()).getOrientation() == LinearLayout.VERTICAL) {
            LinearLayout column = (LinearLayout) parent.getParent();
            column.addView(controller.launch, column.indexOfChild(parent) + 1,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 52)));
        } else {
            parent.addView(controller.launch, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 52)));
        }
        controller.launch.setOnClickListener(view -> controller.open());
        // MENU always opens the keyboard, and DPAD_CENTER opens it only in TV mode. Both key-down
        // and key-up are consumed, but only the first key-down opens, so a held key does not fire
        // repeatedly.
        input.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_MENU
                    && !(controller.automatic && keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) controller.open();
            return true;
        });
        input.setOnClickListener(view -> {
            // A tap opens the dialog on TV, or on a touch device that has no enabled input method.
            if (controller.mode.onInputTap(hasInputMethod(activity))) controller.open();
        });
        if (controller.automatic) {
            // On TV the system soft keyboard is suppressed; focus opens the built-in keyboard instead.
            input.setShowSoftInputOnFocus(false);
            input.setOnFocusChangeListener((view, focused) -> {
                if (focused) controller.open();
            });
            // Open once the input has been laid out.
            input.post(controller.initialOpen);
        } else {
            input.setShowSoftInputOnFocus(true);
        }
    }

    /**
     * Returns false when the manager is missing or no input method is enabled.
     */
    private static boolean hasInputMethod(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return manager != null && !manager.getEnabledInputMethodList().isEmpty();
    }

    /**
     * Has three outcomes: a cached dictionary is delivered at once, a failed earlier load only
     * refreshes the hint, and otherwise the controller queues for the single shared load.
     */
    private static void loadDictionary(final Controller controller) {
        if (dictionary != null) {
            controller.loaded(dictionary);
            return;
        }
        if (loadFailed) {
            controller.refresh();
            return;
        }
        WAITING.add(new WeakReference<>(controller));
        // Only the first caller starts a thread; later callers just join WAITING and share the
        // same result.
        if (loading) return;
        loading = true;
        final Context app = controller.activity.getApplicationContext();
        new Thread(() -> {
            PinyinInput.Dictionary loaded = null;
            try {
                loaded = PinyinInput.load(new InputStreamReader(
                        app.getAssets().open("input/pinyin.txt"), "UTF-8"));
            } catch (Exception error) {
                Log.w("STARTV_INPUT", "Offline dictionary unavailable", error);
            }
            // A null result marks the load as failed, and later opens stop retrying.
            final PinyinInput.Dictionary result = loaded;
            MAIN.post(() -> {
                loading = false;
                dictionary = result;
                loadFailed = result == null;
                // Controllers that were collected or destroyed while waiting are skipped.
                for (WeakReference<Controller> ref : WAITING) {
                    Controller waiting = ref.get();
                    if (waiting != null && !waiting.destroyed) waiting.loaded(result);
                }
                WAITING.clear();
            });
        }, "startv-pinyin").start();
    }

    private static void installLifecycle(Application app) {
        if (lifecycleInstalled) return;
        lifecycleInstalled = true;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            // Only destruction matters here: it drops the map entry and tears down the controller
            // so no dialog or listener outlives the activity.
            @Override public void onActivityDestroyed(Activity activity) {
                WeakReference<Controller> ref = CONTROLLERS.remove(activity);
                Controller controller = ref == null ? null : ref.get();
                if (controller != null) controller.destroy();
            }
        });
    }

    /** Input policy for TV and touch devices. */
    static final class InputMode {
        /**
         * TV mode opens the keyboard automatically and keeps the system keyboard off after
         * closing. Touch mode opens it on tap only when no input method is enabled, and it gives
         * the system keyboard back afterwards.
         */
        final boolean television;
        InputMode(boolean television) { this.television = television; }
        boolean automatic() { return television; }
        boolean onInputTap(boolean hasInputMethod) { return television || !hasInputMethod; }
        boolean softInputAfterDismiss() { return !television; }
    }

    /** Tracks dialog width and column counts; each update reports whether its value changed. */
    static final class LayoutState {
        /**
         * All fields start at 0 and every update computes at least 1, so the first update with
         * positive input always reports a change.
         */
        int windowWidth;
        int columns;
        int toolColumns;

        boolean updateWindow(int available, int margin, int maximum) {
            if (available <= 0) return false;
            // Example at density 2: available 1080 px with a 48 px margin and a 1560 px maximum
            // gives min(1032, 1560) = 1032.
            int next = Math.max(1, Math.min(available - margin, maximum));
            if (next == windowWidth) return false;
            windowWidth = next;
            return true;
        }

        boolean updateGrid(int available, int minimum) {
            if (available <= 0 || minimum <= 0) return false;
            // The minimum is one cell plus its margins. At density 1 that is 52 px, so 600 px
            // gives 11 columns, which is capped to 9.
            int next = Math.max(1, Math.min(9, available / minimum));
            if (next == columns) return false;
            columns = next;
            return true;
        }

        boolean updateTools(int available, int threshold) {
            if (available <= 0) return false;
            // The four tool buttons form two rows of two on narrow content and one row of four
            // otherwise.
            int next = available < threshold ? 2 : 4;
            if (next == toolColumns) return false;
            toolColumns = next;
            return true;
        }
    }

    /**
     * Owns one input's launch button and, while open, its dialog views; every view field is nulled
     * on dismiss, and open() rebuilds them.
     */
    private static final class Controller {
        final SearchActivity activity;
        final EditText input;
        final Button launch;
        final boolean automatic;
        final InputMode mode;
        final Runnable initialOpen;
        final Runnable relayout;
        final View.OnLayoutChangeListener sizeListener;
        LayoutState layout;
        Runnable submit;
        PinyinInput model;
        AlertDialog dialog;
        LinearLayout panel;
        TextView preview;
        TextView hint;
        TextView pageLabel;
        LinearLayout candidateGrid;
        LinearLayout keyboardGrid;
        LinearLayout toolGrid;
        Button[] candidates;
        Button[] keys;
        Button[] tools;
        Button firstKey;
        Button toggle;
        Button previous;
        Button next;
        /**
         * Current candidate page; refresh() clamps it into range.
         */
        int page;
        /**
         * Extra hint line set by changed() and search(); an empty string shows nothing.
         */
        String notice = "";
        /**
         * Stops a second search from being submitted out of one dialog session.
         */
        boolean submitted;
        boolean destroyed;
        /**
         * Coalesces many layout changes into one posted resize.
         */
        boolean layoutPosted;

        Controller(SearchActivity activity, EditText input, Runnable submit) {
            this.activity = activity;
            this.input = input;
            this.submit = submit;
            this.mode = new InputMode(AdaptiveUi.isTelevision(activity));
            this.automatic = mode.automatic();
            launch = button(activity, automatic ? "遥控输入" : "内置拼音键盘");
            launch.setContentDescription(automatic ? "打开遥控输入键盘" : "打开内置拼音键盘，无需系统输入法");
            // On touch devices the button does not take focus on the first tap, so a single tap
            // clicks it.
            if (!automatic) launch.setFocusableInTouchMode(false);
            launch.setTextSize(14);
            initialOpen = () -> open();
            relayout = () -> {
                // The flag is cleared before resizing so that a layout change caused by this
                // resize can post again.
                layoutPosted = false;
                resize();
            };
            // Re-layout only when the width changes.
            sizeListener = (v, left, top, right, bottom,
                            oldLeft, oldTop, oldRight, oldBottom) -> {
                // Height-only changes, such as the dialog growing with its content, do not trigger
                // a re-layout.
                if (right - left != oldRight - oldLeft) scheduleLayout();
            };
        }

        void open() {
            // The dialog != null check keeps at most one dialog open per controller.
            if (destroyed || activity.isFinishing() || activity.isDestroyed() || dialog != null) return;
            input.setShowSoftInputOnFocus(false);
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            // The model is kept across opens while its text matches the field, so an unfinished
            // composition survives a close and reopen. An empty dictionary is used until loaded()
            // swaps in the real one.
            if (model == null || !model.text().equals(input.getText().toString())) {
                model = new PinyinInput(dictionary == null ? PinyinInput.emptyDictionary() : dictionary,
                        input.getText().toString());
            }
            submitted = false;
            page = 0;
            layout = new LayoutState();

            panel = column(activity);
            int padding = dp(activity, 12);
            panel.setPadding(padding, dp(activity, 8), padding, dp(activity, 8));
            panel.setBackgroundColor(Color.rgb(20, 26, 38));

            preview = label(activity, 18);
            preview.setMaxLines(2);
            panel.addView(preview);
            hint = label(activity, 13);
            panel.addView(hint);

            candidateGrid = column(activity);
            candidates = new Button[6];
            for (int i = 0; i < candidates.length; i++) {
                final Button candidate = button(activity, "");
                candidates[i] = candidate;
                candidate.setOnClickListener(view -> {
                    // The flag returned by select goes to changed(), which clears or sets the
                    // notice; focus then returns to the first key.
                    boolean keepOpen = model.select(candidate.getText().toString());
                    changed(keepOpen);
                    if (keepOpen) firstKey.requestFocus();
                });
            }
            panel.addView(candidateGrid);

            LinearLayout pager = new LinearLayout(activity);
            previous = textButton(activity, "上一页");
            pageLabel = label(activity, 13);
            pageLabel.setGravity(Gravity.CENTER);
            next = textButton(activity, "下一页");
            addCell(pager, previous, true);
            addCell(pager, pageLabel);
            addCell(pager, next, true);
            // The page may briefly go out of range here; refresh() clamps it and disables the
            // arrows at the ends.
            previous.setOnClickListener(view -> { page--; refresh(); });
            next.setOnClickListener(view -> { page++; refresh(); });
            panel.addView(pager);

            keyboardGrid = column(activity);
            // 36 keys: the letters a to z, then the digits 0 to 9.
            String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
            keys = new Button[alphabet.length()];
            for (int i = 0; i < alphabet.length(); i++) {
                final char letter = alphabet.charAt(i);
                Button key = button(activity, String.valueOf(letter));
                // firstKey ends up as the "a" key, the fallback focus target after selections and
                // re-layouts.
                if (firstKey == null || i == 0) firstKey = key;
                keys[i] = key;
                key.setOnClickListener(view -> changed(model.type(letter)));
            }
            panel.addView(keyboardGrid);

            toolGrid = column(activity);
            toggle = textButton(activity, "");
            toggle.setOnClickListener(view -> changed(model.toggle()));
            // Delete and clear always report the composition as kept, so they clear any notice.
            tools = new Button[]{
                    toggle,
                    action("空格 / 选字", () -> changed(model.type(' '))),
                    action("退格", () -> { model.delete(); changed(true); }),
                    action("清空", () -> { model.clear(); changed(true); })};
            panel.addView(toolGrid);

            LinearLayout actions = new LinearLayout(activity);
            addCell(actions, action("完成输入", () -> dialog.dismiss()), true);
            addCell(actions, action("搜索", () -> search()), true);
            panel.addView(actions);

            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.addView(panel);
            dialog = new AlertDialog.Builder(activity)
                    .setTitle(automatic ? "遥控输入 · 无需系统输入法" : "内置拼音键盘")
                    .setView(scroll)
                    .create();
            // Drops every view reference so the next open builds a fresh set; refresh() and
            // resize() check for these nulls.
            dialog.setOnDismissListener(dismissing -> {
                stopLayout();
                dialog = null;
                if (!destroyed) {
                    if (automatic) launch.requestFocus();
                    // Touch devices get the system keyboard back; TV does not.
                    input.setShowSoftInputOnFocus(mode.softInputAfterDismiss());
                }
                panel = candidateGrid = keyboardGrid = toolGrid = null;
                preview = hint = pageLabel = null;
                candidates = null;
                keys = tools = null;
                firstKey = toggle = previous = next = null;
                layout = null;
            });
            // MENU closes the dialog, mirroring the way it opens it from the input.
            dialog.setOnKeyListener((dismissing, code, event) -> {
                if (code == KeyEvent.KEYCODE_MENU) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        dialog.dismiss();
                    }
                    return true;
                }
                return false;
            });
            // Keeps the system keyboard hidden and stops the dialog window from bringing up the
            // input method while the built-in keys are used.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            panel.addOnLayoutChangeListener(sizeListener);
            activity.getWindow().getDecorView().addOnLayoutChangeListener(sizeListener);
            // The order matters: show() creates the window before resize() sets its width. The
            // panel has no width yet, so the grids are filled by the posted re-layout or by the
            // width listener. refresh() fills the text, and loadDictionary() may call loaded()
            // synchronously.
            dialog.show();
            resize();
            scheduleLayout();
            refresh();
            loadDictionary(Controller.this);
        }

        void scheduleLayout() {
            if (destroyed || dialog == null || layoutPosted) return;
            layoutPosted = true;
            MAIN.post(relayout);
        }

        void resize() {
            if (destroyed || dialog == null || panel == null) return;
            int screenWidth = activity.getWindow().getDecorView().getWidth();
            // Example: a 1080 px screen with a 48 px margin gives a 1032 px window; setLayout runs
            // only when that value changes.
            if (layout.updateWindow(screenWidth, dp(activity, 24), dp(activity, 780))) {
                dialog.getWindow().setLayout(layout.windowWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            int contentWidth = panel.getWidth() - panel.getPaddingLeft() - panel.getPaddingRight();
            // Zero columns means the grids have never been filled, so no earlier focus is worth
            // restoring.
            boolean firstLayout = layout.columns == 0;
            boolean gridChanged = layout.updateGrid(contentWidth,
                    dp(activity, 48) + 2 * dp(activity, 2));
            boolean toolChanged = layout.updateTools(contentWidth, dp(activity, 400));
            if (!gridChanged && !toolChanged) return;

            // The first layout focuses the first key; later re-layouts try to keep the current focus.
            View focused = firstLayout ? null : dialog.getCurrentFocus();
            if (gridChanged) {
                // Candidate rows never have more than six columns, because there are only six
                // slots.
                reflow(candidateGrid, candidates, Math.min(candidates.length, layout.columns), false);
                reflow(keyboardGrid, keys, layout.columns, false);
            }
            if (toolChanged) reflow(toolGrid, tools, layout.toolColumns, true);
            // If no earlier focus exists or it can no longer be focused, focus falls back to the
            // first key.
            if (focused == null || !focused.requestFocus()) firstKey.requestFocus();
        }

        /**
         * Each button is detached from its old row first, because removeAllViews on the grid
         * removes the rows but leaves the buttons inside them. Example: 36 keys in 9 columns make
         * 4 rows.
         */
        void reflow(LinearLayout grid, Button[] buttons, int columns, boolean tools) {
            for (Button button : buttons) {
                if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
            }
            grid.removeAllViews();
            LinearLayout row = null;
            for (int i = 0; i < buttons.length; i++) {
                if (i % columns == 0) {
                    row = new LinearLayout(activity);
                    grid.addView(row);
                }
                addCell(row, buttons[i], tools);
            }
        }

        /**
         * Removing the posted re-layout and both listeners stops resize() from running after the
         * dialog is gone.
         */
        void stopLayout() {
            MAIN.removeCallbacks(relayout);
            layoutPosted = false;
            activity.getWindow().getDecorView().removeOnLayoutChangeListener(sizeListener);
            if (panel != null) panel.removeOnLayoutChangeListener(sizeListener);
        }

        void loaded(PinyinInput.Dictionary loaded) {
            // A failed load passes null, so the model keeps the empty dictionary and refresh()
            // shows the failure hint.
            if (loaded != null && model != null) model.setDictionary(loaded);
            refresh();
        }

        void changed(boolean keptComposition) {
            page = 0;
            // With the composition kept, the notice is cleared. Otherwise it shows the
            // length-limit message when nothing is being composed, or asks the user to pick a
            // character first.
            notice = keptComposition ? ""
                    : (model.composition().isEmpty() ? "最多输入 100 个字" : "请先选字；每次输入一个完整拼音");
            refresh();
        }

        void refresh() {
            // This can be reached after dismiss, for example from loadDictionary when a load has
            // failed, so missing views end the call.
            if (destroyed || dialog == null || preview == null) return;
            String value = model.text();
            if (!value.equals(input.getText().toString())) {
                // The field mirrors the model, and the cursor is moved to the end.
                input.setText(value);
                input.setSelection(input.length());
            }
            preview.setText(value.isEmpty() ? "请输入片名" : value);
            List<String> visible = model.candidates();
            int capacity = candidates.length + visible.size();
            // This is the ceiling of the candidate count over six, at least 1: 0 candidates give
            // 5/6 = 0, so 1 page; 6 give 11/6 = 1 page; 7 give 12/6 = 2 pages.
            int pageCount = Math.max(1, (capacity - 1) / candidates.length);
            page = Math.max(0, Math.min(page, pageCount - 1));

            String help = model.chinese() ? "拼音逐字输入，v 代替 ü；方向键移动，确定选择"
                    : "英文 / 数字：直接输入";
            // While the dictionary is missing, the hint reports either loading or failure instead
            // of the usual instructions.
            if (model.chinese() && dictionary == null) {
                help = loadFailed ? "中文字典加载失败，可切换英文输入" : "正在加载本地中文字典…";
            }
            if (!model.composition().isEmpty()) {
                help += "\n拼音：" + model.composition() + (visible.isEmpty() ? " · 暂无候选，请补全或退格" : " · 请选择汉字");
            }
            if (!notice.isEmpty()) help += "\n" + notice;
            hint.setText(help);
            toggle.setText(model.chinese() ? "中文 → 英文" : "英文 → 中文");

            for (int i = 0; i < candidates.length; i++) {
                int absolute = page * candidates.length + i;
                // Slots past the end of the list show a placeholder and are disabled, so they
                // cannot be selected.
                candidates[i].setText(absolute < visible.size() ? visible.get(absolute) : "·");
                candidates[i].setEnabled(absolute < visible.size());
                candidates[i].setContentDescription(absolute < visible.size()
                        ? "选择汉字 " + visible.get(absolute) : "无候选字");
            }
            pageLabel.setText((page + 1) + " / " + pageCount);
            previous.setEnabled(page > 0);
            next.setEnabled(page + 1 < pageCount);
        }

        void search() {
            if (submitted || destroyed) return;
            // Search is refused while pinyin is still being composed, and focus moves to the first
            // candidate if one exists.
            if (!model.composition().isEmpty()) {
                notice = "请先选择汉字，再搜索；英文请切换到英文模式";
                refresh();
                if (candidates[0].isEnabled()) candidates[0].requestFocus();
                return;
            }
            if (model.text().trim().isEmpty()) {
                notice = "请输入片名后搜索";
                refresh();
                return;
            }
            submitted = true;
            // The callback is captured before dismiss, and the field is checked again afterwards,
            // so the dialog closes first and the search runs only while the controller is live.
            Runnable postponedSearch = submit;
            dialog.dismiss();
            if (!destroyed && postponedSearch != null) postponedSearch.run();
        }

        void destroy() {
            // destroyed is set before dismiss so the dismiss listener skips restoring focus and
            // the soft-input setting.
            destroyed = true;
            stopLayout();
            input.removeCallbacks(initialOpen);
            if (dialog != null) dialog.dismiss();
            input.setOnKeyListener(null);
            input.setOnClickListener(null);
            if (automatic) input.setOnFocusChangeListener(null);
            launch.setOnClickListener(null);
            submit = null;
        }

        Button action(String text, Runnable click) {
            Button button = textButton(activity, text);
            button.setOnClickListener(view -> click.run());
            return button;
        }
    }

    private static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private static TextView label(Context context, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(sizeSp);
        textView.setPadding(dp(context, 4), dp(context, 3), dp(context, 4), dp(context, 3));
        return textView;
    }

    /**
     * StateListDrawable uses the first state that matches, so disabled wins over focused and
     * pressed, and the empty state set is the default. Buttons take focus on touch only in TV
     * mode.
     */
    private static Button button(Context context, String value) {
        Button button = new Button(context);
        button.setId(View.generateViewId());
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setTextColor(Color.WHITE);
        button.setMinWidth(dp(context, 48));
        button.setMinimumWidth(dp(context, 48));
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        button.setPadding(dp(context, 4), 0, dp(context, 4), 0);
        button.setFocusable(true);
        button.setFocusableInTouchMode(AdaptiveUi.isTelevision(context));
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{-android.R.attr.state_enabled},
                shape(context, 0xFF252B35, 0xFF252B35));
        background.addState(new int[]{android.R.attr.state_focused},
                shape(context, Color.rgb(22, 99, 187), Color.WHITE));
        background.addState(new int[]{android.R.attr.state_pressed},
                shape(context, Color.rgb(22, 99, 187), Color.WHITE));
        background.addState(new int[0], shape(context, Color.rgb(54, 68, 89), 0xFF60758C));
        button.setBackground(background);
        return button;
    }

    private static Button textButton(Context context, String value) {
        Button button = button(context, value);
        button.setTextSize(14);
        button.setSingleLine(false);
        button.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
        return button;
    }

    private static GradientDrawable shape(Context context, int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, 6));
        drawable.setStroke(dp(context, 2), stroke);
        return drawable;
    }

    private static void addCell(LinearLayout row, View view) {
        addCell(row, view, false);
    }

    /**
     * Zero width with weight 1 makes every cell in a row the same width; unwrapped cells have a
     * fixed 48 dp height.
     */
    private static void addCell(LinearLayout row, View view, boolean wrapped) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                wrapped ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(row.getContext(), 48), 1);
        params.setMargins(dp(row.getContext(), 2), dp(row.getContext(), 2),
                dp(row.getContext(), 2), dp(row.getContext(), 2));
        row.addView(view, params);
    }

    /**
     * Rounds dp times density; at density 2.0, 48 dp becomes 96 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private TvSearchInput() {}
}
