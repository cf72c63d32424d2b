/*
 * Restores a backup when the user confirms the dialog. It reads the picked document, parses it
 * with Gson into a BackupContainer, then replaces the stored portfolio rates and favorites with
 * the container's contents. Success or failure is reported by running a toast Runnable on the
 * fragment's UI thread, and the reader is closed on every path.
 */
package com.zalrolia.hkrate.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.data.RateDatabase;

import com.zalrolia.hkrate.model.BackupContainer;
import com.zalrolia.hkrate.model.FavoriteRate;
import com.zalrolia.hkrate.model.PortfolioRate;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class RestoreClickListener implements DialogInterface.OnClickListener {
    public final BackupFragment fragment;
    public final Intent intent;

    public RestoreClickListener(BackupFragment fragment, Intent intent) {
        this.fragment = fragment;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BufferedReader reader = null;
        try {
            Uri uri = intent.getData();
            InputStream inputStream = fragment.getContext().getContentResolver().openInputStream(uri);
            reader = new BufferedReader(new InputStreamReader(inputStream));

            Gson gson = new Gson();
            // The file is parsed before anything is cleared, so a file that can't be read or is
            // not a backup (empty, other text, either list missing) leaves existing data in place.
            BackupContainer backupData = gson.fromJson(reader, BackupContainer.class);
            if (backupData == null || backupData.getPortfolioRates() == null || backupData.getFavoriteRate() == null) {
                throw new IOException("not a backup");
            }
            RateDatabase.getInstance(fragment.getContext()).clearPortfolio();
            List<PortfolioRate> portfolioRates = backupData.getPortfolioRates();
            for (PortfolioRate pr : portfolioRates) {
                // Each id is set back to -1, the value a new PortfolioRate starts with, before
                // savePortfolioRate stores it.
                pr.setId(-1);
                RateDatabase.getInstance(fragment.getContext()).savePortfolioRate(pr);
            }

            RateDatabase.getInstance(fragment.getContext()).clearFavorites();
            List<FavoriteRate> favoriteRates = backupData.getFavoriteRate();
            for (FavoriteRate fr : favoriteRates) {
                // Only currency, bank and ttCash are passed on; any time, buy or sell value a
                // backed-up favorite holds is not restored.
                RateDatabase.getInstance(fragment.getContext()).addFavorite(fr.getCurr(), fr.getBank(), fr.getTtCash());
            }

            fragment.getActivity().runOnUiThread(new RestoreSuccessToast(this));
        } catch (IOException | JsonParseException e) {
            fragment.getActivity().runOnUiThread(new RestoreErrorToast(this));
        } finally {
            // Runs on success and failure alike. The reader stays null if openInputStream threw,
            // and an error while closing is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
