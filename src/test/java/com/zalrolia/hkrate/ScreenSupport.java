/*
 * Shared helpers for the screen tests, all built on the "HKRPrefsFile" preferences and the main
 * looper. launch() marks the disclaimer as agreed, builds HKRate and calls settle(), which polls
 * until no fragment has a running loader. tab() switches the ViewPager page, settles again and
 * returns the fragment of the requested type. list(), row() and text() then read views as the
 * adapter would draw them. Dialog helpers read what ShadowDialog recorded and run the looper after
 * a tap, so listener effects can be asserted straight away.
 */
package com.zalrolia.hkrate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Helpers of the main-screen tests (written here, not in AppTestBase): launching HKRate, letting
 * loads and delayed posts run on the main looper's clock, reading list rows as shown, and the
 * user's gestures that have no public call (context item, swipe, snackbar action).
 */
public abstract class ScreenSupport extends AppTestBase {

    /**
     * Tests edit this same file before launch, so the activity reads those values when it is
     * created.
     */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
    }

    /** Starts HKRate as a user who agreed to the disclaimer before, and lets its first loads end. */
    protected HKRate launch() throws InterruptedException {
        prefs().edit().putBoolean("disclaimer", true).commit();
        HKRate activity = Robolectric.buildActivity(HKRate.class).setup().get();
        settle(activity);
        return activity;
    }

    /** Waits until no fragment of the activity has a load running for 1 s of looper time. */
    protected static void settle(HKRate activity) throws InterruptedException {
        // A one-element array so the lambda can keep its count between polls.
        int[] quiet = {0};
        waitFor(() -> {
            boolean running = false;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // Fragments that are not added are skipped. A single added fragment with a running
                // loader marks the whole activity as busy.
                running |= f.isAdded() && LoaderManager.getInstance(f).hasRunningLoaders();
            }
            // Any poll that sees a running loader resets the count to zero. Twenty quiet polls in
            // a row are needed, so a load that starts just after another one ends still restarts
            // the wait.
            quiet[0] = running ? 0 : quiet[0] + 1;
            return quiet[0] >= 20;
        });
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T tab(HKRate activity, int index, Class<T> type) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index, false);
        settle(activity);
        // Returns the first fragment of the requested type. If none exists, an AssertionError
        // naming the class fails the test.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    protected static ListView list(Fragment f) {
        return f.getView().findViewById(android.R.id.list);
    }

    /** A row as the list shows it: the text of each given field. */
    protected static String[] row(ListView list, int position, int... fields) {
        // A null convertView makes the adapter inflate a fresh view for that position, so rows
        // that are not on screen can still be read.
        View v = list.getAdapter().getView(position, null, list);
        String[] texts = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            texts[i] = ((TextView) v.findViewById(fields[i])).getText().toString().trim();
        }
        return texts;
    }

    protected static int count(ListView list) {
        // Returns 0 while no adapter has been set yet, rather than throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A long-press menu item of the fragment (group = its class name's hash) on a list row. */
    protected static RoboMenuItem contextItem(Fragment f, int itemId, int position) {
        ListView list = list(f);
        // The position is passed as both the row position and its id.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, position);
        // The item is subclassed so that getMenuInfo hands back the row info, which is what a
        // long-press would attach.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        item.setGroupId(f.getClass().getSimpleName().hashCode());
        return item;
    }

    /** The pull-to-refresh gesture's end: the layout's refresh listener is told. */
    protected static void swipe(Fragment f) throws Exception {
        SwipeRefreshLayout layout = f.getView().findViewById(R.id.swipe_container);
        // SwipeRefreshLayout offers no public getter for its listener, so the private field is
        // read by reflection. If the library renames the field, this throws NoSuchFieldException.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
    }

    /** Taps the action of the snackbar shown in the activity. */
    protected static void tapSnackbarAction(HKRate activity) throws InterruptedException {
        int id = com.google.android.material.R.id.snackbar_action;
        // Waits until the snackbar's action view is attached to the window, since the snackbar is
        // shown after a delay rather than at once.
        waitFor(() -> activity.getWindow().getDecorView().findViewById(id) != null);
        activity.getWindow().getDecorView().findViewById(id).performClick();
    }

    protected static androidx.appcompat.app.AlertDialog latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an appcompat AlertDialog or has already been
        // dismissed. Passing that null to press() fails with a NullPointerException.
        return d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()
                ? (androidx.appcompat.app.AlertDialog) d : null;
    }

    /** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
    protected static void press(androidx.appcompat.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        // Returns null when the dialog has no standard message view.
        return t == null ? null : t.getText().toString();
    }
}
