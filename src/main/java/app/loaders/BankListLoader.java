/*
 * Loads the favorite rates from the shared rate database on a background thread and keeps the last
 * list in items, so a restarted loader can hand it back at once without a new query. When the
 * bundle's "update" flag is true, a currency-name update runs before the database is queried.
 */
package app.loaders;

import android.content.Context;
import android.os.Bundle;

import app.data.RateDatabase;
import app.util.CurrencyNames;
import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

public class BankListLoader extends AsyncTaskLoader<List> {

    public RateDatabase repository;

    public List items;

    public boolean forceUpdate;

    public BankListLoader(Context appContext, Bundle params) {
        super(appContext);

        repository = RateDatabase.getInstance(appContext);
        forceUpdate = params.getBoolean("update", false);
    }

    @Override
    public void deliverResult(List data) {
        storeAndDeliver(data);
    }

    @Override
    public void onCanceled(List data) {
        baseOnCanceled(data);
    }

    public void baseOnCanceled(List data) {
        super.onCanceled(data);
    }

    public void storeAndDeliver(List data) {
        // The list is stored even while the loader is stopped, so the next onStartLoading has it
        // ready to redeliver.
        items = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onStartLoading() {
        if (items != null) {
            storeAndDeliver(items);
        }

        // A cached list is reloaded only if content changed since the last start; a null list
        // always starts a load.
        if (takeContentChanged() || items == null) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onReset() {
        super.onReset();

        onStopLoading();

        if (items != null) {
            items = null;
        }
    }

    @Override
    public List loadInBackground() {
        Context c = getContext();
        if (forceUpdate) {
            CurrencyNames.update(c);
        }
        return repository.getFavoriteRates();
    }
}
