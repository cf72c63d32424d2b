/*
 * Loads a sorted list of rates from the shared database, selected by a RateGroup plus the "code"
 * and "ttcash" values from the bundle. Results are cached in items and redelivered when the loader
 * restarts. A true "update" flag runs a currency-name update before the query.
 */
package app.loaders;

import android.content.Context;
import android.os.Bundle;

import app.data.RateDatabase;
import app.util.CurrencyNames;
import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

public class GroupRateLoader extends AsyncTaskLoader<List> {

    public RateDatabase repository;

    public List items;

    public GroupRateLoader.RateGroup group;

    public String code;

    public boolean forceUpdate;

    public String ttCash;

    public GroupRateLoader(Context appContext,
                           GroupRateLoader.RateGroup group, Bundle params) {
        super(appContext);

        repository = RateDatabase.getInstance(appContext);

        this.group = group;
        // getString gives null when a key is missing, and such nulls are passed to getSortedRates
        // unchanged.
        this.code = params.getString("code");
        this.forceUpdate = params.getBoolean("update", false);
        this.ttCash = params.getString("ttcash");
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

        // Content changes force a reload even when a cached list exists; a null list always
        // reloads.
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
        // group, code and ttCash are fixed at construction, so a different selection needs a new
        // loader instance.
        return repository.getSortedRates(group, code, ttCash);
    }

    /**
     * The chosen value is passed straight to getSortedRates; CURR and BANK are its only two cases.
     */
    public enum RateGroup {
        CURR,
        BANK
    }
}
