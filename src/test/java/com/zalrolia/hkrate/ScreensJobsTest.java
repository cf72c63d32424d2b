/*
 * Tests the settings screen, backup and restore, and a few building blocks. The settings test taps
 * preferences through their fragment, types into EditTextPreference dialogs, and checks both the
 * summaries and the stored values. The backup and restore test seeds the database, and pick()
 * answers each document request with a temporary file. It then changes the data, restores only
 * after the confirm dialog is accepted, and compares snapshot strings. The last test shows
 * ProgressDialogFragment's dialog and builds a chain of `single` operators. It also checks that
 * CachingProvider calls its delegate only once.
 */
package com.zalrolia.hkrate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.zalrolia.hkrate.fragment.ProgressDialogFragment;
import com.zalrolia.hkrate.model.FavoriteRate;
import com.zalrolia.hkrate.model.PortfolioRate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.data.RateDatabase;
import app.util.CurrencyNames;
import di.CachingProvider;
import io.reactivex.subscribers.TestSubscriber;
import single.SingleDoOnError;
import single.SingleDoOnSuccess;
import single.SingleJust;
import single.SingleResumeNext;
import single.SingleToFlowable;

/** Settings, backup and restore, and the progress dialog with the `single` and `di` pieces. */
public class ScreensJobsTest extends AppTestBase {

    /**
     * These activities host their PreferenceFragmentCompat in android.R.id.content. Each call
     * builds a new activity, which rereads the stored preferences.
     */
    static PreferenceFragmentCompat screen(Class<? extends AppCompatActivity> activity) {
        AppCompatActivity a = Robolectric.buildActivity(activity).setup().get();
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    static void tap(PreferenceFragmentCompat screen, String key) {
        screen.findPreference(key).performClick();
        // idle() runs work the click posted to the main looper, so assertions see its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String summary(PreferenceFragmentCompat screen, String key) {
        return screen.findPreference(key).getSummary().toString();
    }

    /** Taps an EditTextPreference, types the value in its dialog and presses OK. */
    static void enter(PreferenceFragmentCompat screen, String key, String value) {
        tap(screen, key);
        // The latest dialog is the editor that the tap on the EditTextPreference just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a backup screen entry and answers the document picker it starts with the given file. */
    static Intent pick(PreferenceFragmentCompat screen, String key, File file) {
        // The file is written through the resolver's stream for its Uri: Robolectric's own close of
        // a file descriptor needs java.io opened to it on JDK 17, which this build does not do.
        shadowOf(screen.getActivity().getContentResolver()).registerOutputStreamSupplier(Uri.fromFile(file), () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                // The supplier lambda cannot throw a checked IOException, so the exception is
                // wrapped.
                throw new UncheckedIOException(e);
            }
        });
        tap(screen, key);
        // Takes the picker intent the tap started and answers it with RESULT_OK and the file's
        // Uri, as a document picker would.
        IntentForResult started = shadowOf(screen.getActivity()).getNextStartedActivityForResult();
        shadowOf(screen.getActivity()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        // The request is returned so the caller can check its action, MIME type and suggested
        // title.
        return started.intent;
    }

    static PortfolioRate entry(String curr, String bank, double amount, double price) {
        PortfolioRate p = new PortfolioRate();
        p.setCurr(curr);
        p.setBank(bank);
        p.setAmount(amount);
        p.setPrice(price);
        // A fixed time in epoch milliseconds, so the entry read back after restore matches the one
        // saved.
        p.setTime(new Date(1700000000000L));
        return p;
    }

    static List<String> favourites(RateDatabase db) {
        List<String> out = new ArrayList<>();
        for (FavoriteRate f : db.getFavoriteRates()) {
            // Each favourite becomes a "curr/bank/ttCash" string, so two snapshots can be compared
            // with equals.
            out.add(f.getCurr() + "/" + f.getBank() + "/" + f.getTtCash());
        }
        return out;
    }

    static List<String> portfolio(RateDatabase db) {
        List<String> out = new ArrayList<>();
        for (PortfolioRate p : db.getPortfolioRates()) {
            // The time is reduced to whole seconds: 1700000000000 ms becomes 1700000000.
            out.add(p.getCurr() + "/" + p.getBank() + "/" + p.getTtCash() + "/" + p.getAmount() + "@" + p.getPrice() + "/" + p.getTime().getTime() / 1000);
        }
        return out;
    }

    @Test
    public void settingsStoreDisplayChoicesAndShowChargeSummaries() {
        PreferenceFragmentCompat s = screen(SettingActivity.class);
        // Defaults before any edit: 1.95% for Visa and Master, 0% for UNP and JCB.
        assertEquals("1.95%", summary(s, "charge_visa"));
        assertEquals("1.95%", summary(s, "charge_master"));
        assertEquals("0%", summary(s, "charge_unp"));
        assertEquals("0%", summary(s, "charge_jcb"));

        tap(s, "hide_store");
        tap(s, "hide_credit");
        tap(s, "inverse");
        // Entering an empty Visa charge stores "" while the summary shows 0%.
        enter(s, "charge_visa", "");
        enter(s, "charge_jcb", "1.5");

        assertEquals("0%", summary(s, "charge_visa"));
        assertEquals("1.5%", summary(s, "charge_jcb"));
        SharedPreferences prefs = s.getActivity().getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("hide_store", false));
        assertTrue(prefs.getBoolean("hide_credit", false));
        assertTrue(prefs.getBoolean("inverse", false));
        assertEquals("", prefs.getString("charge_visa", null));
        assertEquals("1.5", prefs.getString("charge_jcb", null));

        // A fresh screen shows summaries built from the stored values, not from the previous
        // fragment's state.
        PreferenceFragmentCompat again = screen(SettingActivity.class);
        assertEquals("0%", summary(again, "charge_visa"));
        assertEquals("1.5%", summary(again, "charge_jcb"));
    }

    @Test
    public void backupThenRestoreAfterConfirmationBringsBackFavouritesAndPortfolio() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The test requires the currency-name update to succeed before any data is seeded.
        assertTrue(CurrencyNames.update(app));
        RateDatabase db = RateDatabase.getInstance(app);
        db.addFavorite("USD", "HSBC", "tt");
        db.addFavorite("CNZ", "BOC", "cash");
        db.savePortfolioRate(entry("EUR", "DBS", 250, 8.41));
        // Snapshots are taken before the backup so the restored data can be compared against them.
        List<String> favourites = favourites(db), portfolio = portfolio(db);
        File file = File.createTempFile("hkrate", ".txt");
        file.deleteOnExit();

        PreferenceFragmentCompat s = screen(BackupActivity.class);
        Intent create = pick(s, "backup", file);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("text/plain", create.getType());
        assertEquals("hkfxrate_backup.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Backup saved.", ShadowToast.getTextOfLatestToast());
        // The file's text must include the CNZ favourite's "curr" field.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("\"curr\":\"CNZ\""));

        // After the backup the data changes: the favourites are swapped for one JPY entry and the
        // portfolio is emptied. A restore that only added rows would fail the comparison.
        db.clearFavorites();
        db.addFavorite("JPY", "SCB", "tt");
        db.clearPortfolio();

        Intent open = pick(s, "restore", file);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        // Until the confirm dialog is accepted, picking the file leaves the database as it was.
        assertEquals(List.of("JPY/SCB/tt"), favourites(db));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(favourites, favourites(db));
        assertEquals(portfolio, portfolio(db));
        assertEquals("Restore completed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressDialogAndSingleOperatorsAndCachingProvider() {
        AppCompatActivity a = Robolectric.buildActivity(BackupActivity.class).setup().get();
        // The dialog's title and message arrive through the fragment's arguments, under the keys
        // "title" and "message".
        ProgressDialogFragment progress = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", "Backup");
        args.putString("message", "Saving…");
        progress.setArguments(args);
        progress.show(a.getSupportFragmentManager(), "progress");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = progress.getDialog();
        assertTrue(shown instanceof ProgressDialog && shown.isShowing());
        assertEquals("Backup", shadowOf(shown).getTitle().toString());
        assertEquals("Saving…", shadowOf((ProgressDialog) shown).getMessage().toString());

        List<Object> seen = new ArrayList<>();
        TestSubscriber<Object> sub = new TestSubscriber<>();
        // SingleJust emits an exception object as its value. doOnSuccess throws that value,
        // turning the success into the error "first", which doOnError records. resumeNext replaces
        // the error with a Single of "fallback", whose doOnSuccess records it. toFlowable passes
        // "fallback" to the subscriber, so seen ends as [first error, "fallback"].
        new SingleToFlowable(new SingleResumeNext(
                new SingleDoOnError(new SingleDoOnSuccess(new SingleJust(new RuntimeException("first")), v -> {
                    throw (RuntimeException) v;
                }), seen::add),
                e -> new SingleDoOnSuccess(new SingleJust("fallback"), seen::add))).subscribe(sub);
        sub.assertResult("fallback");
        assertEquals(2, seen.size());
        assertEquals("first", ((Throwable) seen.get(0)).getMessage());
        assertEquals("fallback", seen.get(1));

        int[] calls = {0};
        // wrap() caches its delegate's first result. Wrapping an already wrapping provider returns
        // that same instance instead of adding another layer.
        javax.inject.Provider cached = CachingProvider.wrap(() -> "value" + ++calls[0]);
        assertSame(cached, CachingProvider.wrap(cached));
        assertEquals("value1", cached.get());
        assertEquals("value1", cached.get());
        // The delegate ran once, so ++calls[0] yielded "value1" for both get() calls.
        assertEquals(1, calls[0]);
    }
}
