/*
 * Snapshots the stored favourites and portfolio before each test and compares them afterwards,
 * driving the backup screen with helpers from ScreensJobsTest. One test cancels both pickers and
 * declines a valid restore; the other confirms files that aren't backups and expects the error
 * toast.
 */
package com.zalrolia.hkrate;

import static com.zalrolia.hkrate.ScreensJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.data.RateDatabase;
import app.util.CurrencyNames;

/** Restore replaces favourites and portfolio only with a backup the user confirmed; nothing else touches them. */
public class BackupRestoreRulesTest extends AppTestBase {

    RateDatabase db;
    List<String> favourites, portfolio;
    File file;

    @Before
    public void storeData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(CurrencyNames.update(app));
        db = RateDatabase.getInstance(app);
        db.addFavorite("GBP", "HANGSENG", "cash");
        db.savePortfolioRate(entry("AUD", "BOC", 1000, 5.12));
        // Snapshot that assertUnchanged compares against.
        favourites = favourites(db);
        portfolio = portfolio(db);
        // Starts empty, so a length of 0 later proves no backup was written.
        file = File.createTempFile("hkrate", ".txt");
        file.deleteOnExit();
    }

    void assertUnchanged() {
        assertEquals(favourites, favourites(db));
        assertEquals(portfolio, portfolio(db));
    }

    @Test
    public void cancelledPickersAndADeclinedRestoreChangeNothing() throws Exception {
        PreferenceFragmentCompat s = screen(BackupActivity.class);
        // Each key opens a picker for a result; returning RESULT_CANCELED must end the flow with
        // no dialog, toast or write.
        for (String key : new String[] {"backup", "restore"}) {
            tap(s, key);
            Intent started = shadowOf(s.getActivity()).getNextStartedActivityForResult().intent;
            shadowOf(s.getActivity()).receiveResult(started, Activity.RESULT_CANCELED, null);
            // Idling lets any posted result handling run before the checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(0, file.length());

        // A well-formed but empty backup, so only declining the dialog keeps the data from being
        // replaced by empty lists.
        Files.write(file.toPath(), "{\"favoriteRate\":[],\"portfolioRates\":[]}".getBytes(StandardCharsets.UTF_8));
        pick(s, "restore", file);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertUnchanged();
    }

    @Test
    public void aConfirmedFileThatIsNotABackupChangesNothingAndSaysSo() throws Exception {
        PreferenceFragmentCompat s = screen(BackupActivity.class);
        // Empty text, an empty JSON object and plain text must each be rejected with the same
        // restore_error toast.
        for (String text : new String[] {"", "{}", "not a backup"}) {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
            pick(s, "restore", file);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling lets any work posted by the button finish before the data is compared.
            shadowOf(Looper.getMainLooper()).idle();
            assertUnchanged();
            assertEquals(s.getString(R.string.restore_error), ShadowToast.getTextOfLatestToast());
        }
    }
}
