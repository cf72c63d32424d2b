/*
 * Fetches one currency's rate history for one bank from a remote service and turns the JSON array
 * it returns into HistoryRate entries. The request is an inner query of type "history", signed
 * with CurrencyNames.sign and sent as the "q" parameter of an outer query through
 * DisplayUtils.fetch. CNZ is requested as CNY and every value is inverted; card sell rates receive
 * a markup. Results are cached in items and redelivered on restart.
 */
package app.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import com.zalrolia.hkrate.model.HistoryRate;
import app.util.CurrencyNames;
import app.util.DisplayUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import androidx.loader.content.AsyncTaskLoader;

public class RateHistoryLoader extends AsyncTaskLoader<List<HistoryRate>> {

    public String currency;

    public String bank;

    public String ttCash;

    public int days;

    public List<HistoryRate> items;

    public RateHistoryLoader(Context appContext, Bundle params) {
        super(appContext);

        currency = params.getString("curr");
        bank = params.getString("bank");
        ttCash = params.getString("ttcash");
        // With the default of 0, or any negative value, the "day" parameter is left out of the
        // request.
        days = params.getInt("days", 0);
    }

    @Override
    public void deliverResult(List<HistoryRate> data) {
        storeAndDeliver(data);
    }

    @Override
    public void onCanceled(List<HistoryRate> data) {
        baseOnCanceled(data);
    }

    public void baseOnCanceled(List<HistoryRate> data) {
        super.onCanceled(data);
    }

    public void storeAndDeliver(List<HistoryRate> data) {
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

        onStopLoading();

        if (items != null) {
            items = null;
        }
    }

    /**
     * The same base address is given both to getToken and to fetch.
     */
    public final String baseUrl = "https://api.fxrates.example/";

    @Override
    public List<HistoryRate> loadInBackground() {
        List<HistoryRate> list = new ArrayList<>();

        Context c = getContext();
        String token = DisplayUtils.getToken(baseUrl);

        Uri.Builder inner = new Uri.Builder();
        inner.appendQueryParameter("version", String.valueOf(1030500));
        // The current time in milliseconds makes each request's query differ, even when every
        // other parameter is the same.
        inner.appendQueryParameter("key", String.valueOf(System.currentTimeMillis()));
        inner.appendQueryParameter("type", "history");
        inner.appendQueryParameter("token", token);
        inner.appendQueryParameter("bank", bank);
        // CNZ is requested from the server as CNY
        if (currency.equals("CNZ")) {
            inner.appendQueryParameter("curr", "CNY");
        } else {
            inner.appendQueryParameter("curr", currency);
        }
        inner.appendQueryParameter("ttcash", ttCash);
        if (days > 0) {
            inner.appendQueryParameter("day", Integer.toString(days));
        }

        // The inner query must be fully built before it is signed, because only its encoded form
        // is signed and carried as "q".
        Uri.Builder outer = new Uri.Builder();
        outer.appendQueryParameter("s", "hkrate");
        outer.appendQueryParameter("q", CurrencyNames.sign(c, inner.build().getEncodedQuery()));

        try {
            String response = DisplayUtils.fetch(baseUrl, outer.build().getEncodedQuery());
            // The response must parse as a JSON array; anything else throws and ends up in the
            // catch below.
            JSONArray rates = new JSONArray(response);

            for (int i = 0; i < rates.length(); i++) {

                JSONObject rate = rates.getJSONObject(i);

                HistoryRate r = new HistoryRate();
                r.setDate(rate.getString("date"));

                // value is reused for buy, sell and price in turn, each read fresh from the JSON,
                // so a null field just skips its setter.
                Double value = null;

                // CNZ values are shown as the inverse rate per 100 units
                value = !rate.isNull("buy") ? rate.getDouble("buy") : null;
                if (value != null && currency.equals("CNZ")) {
                    // Example: a CNY buy of 0.85 becomes 100 / 0.85 ≈ 117.65 for CNZ.
                    value = 100 / value;
                }
                if (value != null) {
                    r.setBuy(value);
                }

                value = !rate.isNull("sell") ? rate.getDouble("sell") : null;
                if (value != null && currency.equals("CNZ")) {
                    value = 100 / value;
                }
                if (value != null) {
                    // card sell rates get a markup: 1% for VISA and MASTER, 2.7% for AMEX
                    if (bank.equals("VISA") || bank.equals("MASTER")) {
                        // The markup is applied after the CNZ inversion: a VISA CNZ sell of 0.86
                        // gives 100 / 0.86 ≈ 116.28, then × 1.010 ≈ 117.44.
                        value *= 1.010;
                    } else if (bank.equals("AMEX")) {
                        value *= 1.027;
                    }
                    r.setSell(value);
                }

                value = !rate.isNull("price") ? rate.getDouble("price") : null;
                if (value != null && currency.equals("CNZ")) {
                    value = 100 / value;
                }
                if (value != null) {
                    r.setMiddle(value);
                }

                // Each array element is added even when buy, sell and price are all null, leaving
                // only the date set.
                list.add(r);
            }
        } catch (Exception e) {

        }

        // Any exception ends parsing and returns the entries built so far; a failed fetch yields
        // an empty list, never null.
        return list;
    }
}
