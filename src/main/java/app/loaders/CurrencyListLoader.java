/*
 * Loads the portfolio rates from the shared rate database in the background and caches the result
 * in items, which onStartLoading redelivers before deciding whether to reload. A true "update"
 * flag in the bundle runs a currency-name update before the query.
 */
package app.loaders;

import android.content.Context;
import android.os.Bundle;

import app.data.RateDatabase;
import app.util.CurrencyNames;
import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

public class CurrencyListLoader extends AsyncTaskLoader<List> {

    public RateDatabase repository;

    public List items;

    public boolean forceUpdate;

    public CurrencyListLoader(Context appContext, Bundle params) {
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

        // Cancelling any running load and then dropping the cached list means the next start
        // queries the database again from scratch.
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
        // The whole query runs on the loader's worker thread, after the optional name update has
        // finished.
        return repository.getPortfolioRates();
    }
}
