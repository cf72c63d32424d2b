/*
 * Preference screen that saves the portfolio and favorite rates as JSON to a text document the
 * user picks, and restores them from one. A click on the "backup" or "restore" preference opens
 * the system document picker through one of two result launchers. The picked URI comes back to
 * handleBackupResult or handleRestoreResult. Backup writes a Gson-serialized BackupContainer
 * straight away, while restore first asks for confirmation and then hands the URI to
 * RestoreClickListener. Outcomes are reported by toast Runnables run on the UI thread.
 */
package com.zalrolia.hkrate.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.preference.Preference;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import app.data.RateDatabase;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.BackupContainer;

import androidx.activity.result.contract.ActivityResultContracts;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import prefs.BasePreferenceFragment;

public class BackupFragment extends BasePreferenceFragment {

    /**
     * These launchers are registered in field initializers, which run during construction;
     * AndroidX requires registration before the fragment is started. Each launcher sends its
     * result to its own handler.
     */
    public ActivityResultLauncher<Intent> backupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleBackupResult);
    public ActivityResultLauncher<Intent> restoreLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleRestoreResult);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource, so the inflated preferences read and write
        // the HKRPrefsFile store rather than the default one.
        getPreferenceManager().setSharedPreferencesName("HKRPrefsFile");
        addPreferencesFromResource(R.xml.backup);

        findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                launchBackupPicker(BackupFragment.this);
                return true;
            }
        });

        findPreference("restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                launchRestorePicker(BackupFragment.this);
                return true;
            }
        });
    }

    public static void launchBackupPicker(BackupFragment fragment) {
        fragment.startBackupCreate();
    }

    public static void launchRestorePicker(BackupFragment fragment) {
        fragment.startRestorePick();
    }

    /**
     * Only a RESULT_OK pick does anything. The URI is not opened here; it travels inside
     * resultData to RestoreClickListener, which runs only if the user taps OK. Cancel has no
     * listener and just closes the dialog.
     */
    private void handleRestoreResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultData = result.getData();
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.restore_now)
                    .setMessage(R.string.restore_confirm)
                    .setPositiveButton(android.R.string.ok, new RestoreClickListener(this, resultData))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    private void handleBackupResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent resultData = result.getData();
            Uri uri;
            OutputStreamWriter writer = null;
            try {
                uri = resultData.getData();
                OutputStream outputStream = getContext().getContentResolver().openOutputStream(uri);
                writer = new OutputStreamWriter(outputStream);

                Gson gson = new Gson();
                BackupContainer backupData = new BackupContainer();
                // Both lists are read from RateDatabase into one container, so the JSON carries
                // the keys named by BackupContainer's fields.
                backupData.setPortfolioRates(RateDatabase.getInstance(getContext()).getPortfolioRates());
                backupData.setFavoriteRate(RateDatabase.getInstance(getContext()).getFavoriteRates());
                String bkupTxt = gson.toJson(backupData);

                writer.write(bkupTxt);
                // Closing flushes the writer's buffer into the document. The success toast is
                // posted only after this, so a failed write or close ends in the catch instead.
                writer.close();

                getActivity().runOnUiThread(new BackupSuccessToast(this));
            } catch (IOException e) {
                // The writer is still null if opening the stream failed, so only a writer that was
                // created gets closed. A second failure while closing is dropped before the error
                // toast is shown.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
                getActivity().runOnUiThread(new BackupErrorToast(this));
            }
        }
    }

    public final void startBackupCreate() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, which
        // openOutputStream needs. EXTRA_TITLE is the suggested file name.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, "hkfxrate_backup.txt");
        backupLauncher.launch(intent);
    }

    public final void startRestorePick() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TITLE, "hkfxrate_backup.txt");
        restoreLauncher.launch(intent);
    }
}
