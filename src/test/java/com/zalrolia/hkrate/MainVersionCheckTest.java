/*
 * Drives the version check at start-up. Before each launch it writes the remote
 * "deprecated_version" and "unsupported_version" values, then inspects the dialogs Robolectric
 * recorded and whether the activity is finishing after a button press. start() resets the recorded
 * dialogs every time, so each count covers only the latest launch. The last test finishes and
 * destroys the activity while main-looper work is held back, proving that a check completing late
 * shows nothing.
 */
package com.zalrolia.hkrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import remoteconfig.RemoteConfig;

/**
 * The remote versions at or above this build (1030500) raise a dialog at start: "unsupported" blocks
 * (cancel ends the app) and wins over "deprecated" (cancel goes on); OK opens the store page.
 */
public class MainVersionCheckTest extends ScreenSupport {

    /**
     * The data Uri the OK button's ACTION_VIEW intent must carry: a market: Uri naming the app's
     * package id.
     */
    private static final String STORE = "market://details?id=com.zalrolia.hkrate";

    @Test
    public void belowThisBuildNothingAtItDeprecatedLetsTheUserGoOn() throws Exception {
        // Both values are one below the build, so no dialog is shown.
        start("1030499", "1030499");
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // A deprecated value equal to the build is enough to trigger its dialog, because the
        // comparison is "at or above".
        HKRate activity = start("1030500", "1030499");
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(1, dialogs.size());
        AlertDialog deprecated = (AlertDialog) dialogs.get(0);
        assertEquals(RemoteConfig.getInstance().getString("deprecated_version_message"), message(deprecated));
        press(deprecated, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(deprecated.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unsupportedWinsOverDeprecatedAndOnlyTheStoreOrLeavingRemain() throws Exception {
        // Both values equal the build, yet only one dialog appears, and it carries the unsupported
        // message.
        HKRate activity = start("1030500", "1030500");
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        assertEquals(1, dialogs.size());
        AlertDialog unsupported = (AlertDialog) dialogs.get(0);
        assertEquals(RemoteConfig.getInstance().getString("unsupported_version_message"), message(unsupported));
        press(unsupported, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());

        // Deprecated is "0" and unsupported is above the build, so only the unsupported dialog
        // applies. Its negative button finishes the activity.
        activity = start("0", "1030501");
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCheckThatEndsAfterTheUserLeftShowsNoDialog() {
        RemoteConfig.getInstance().setValueForTest("unsupported_version", "1030500");
        // The disclaimer flag is set so that the only dialog this start could raise is the version
        // one.
        prefs().edit().putBoolean("disclaimer", true).commit();
        ShadowDialog.reset();
        ActivityController<HKRate> controller = Robolectric.buildActivity(HKRate.class);
        // runPaused holds posted main-looper work while create() and finish() run. The version
        // check's result therefore stays queued until after destroy(), and idle() then delivers it
        // to an activity that has already gone.
        shadowOf(Looper.getMainLooper()).runPaused(() -> controller.create().get().finish());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    /**
     * Sets both remote values, clears the dialog record and launches, so each call starts from a
     * clean dialog history.
     */
    private HKRate start(String deprecated, String unsupported) throws InterruptedException {
        RemoteConfig.getInstance().setValueForTest("deprecated_version", deprecated);
        RemoteConfig.getInstance().setValueForTest("unsupported_version", unsupported);
        ShadowDialog.reset();
        return launch();
    }
}
