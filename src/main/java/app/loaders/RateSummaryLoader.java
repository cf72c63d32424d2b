package app.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;

import com.zalrolia.hkrate.model.RateRange;
import app.util.CurrencyNames;
import app.util.DisplayUtils;
import androidx.loader.content.AsyncTaskLoader;

public class RateSummaryLoader extends AsyncTaskLoader<RateRange> {

    public String currency;

    public String bank;

    public String ttCash;

    public String lastUpdate;

    public RateRange summary;

    public RateSummaryLoader(Context appContext, Bundle params) {
        super(appContext);
        // All request parameters are read once here; later reloads reuse them.
        currency = params.getString("curr");
        bank = params.getString("bank");
        ttCash = params.getString("ttcash");
        lastUpdate = params.getString("lastupdate");
    }

    @Override
    public void deliverResult(RateRange data) {
        storeAndDeliver(data);
    }

    @Override
    public void onCanceled(RateRange data) {
        deliverToBase(data);
    }

    public void deliverToBase(RateRange data) {
        super.onCanceled(data);
    }

    /**
     * The summary is cached even when the loader is stopped, so the next start can deliver it at
     * once.
     */
    public void storeAndDeliver(RateRange data) {
        summary = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onStartLoading() {
        // A cached summary is shown first. A fetch happens only when content changed or nothing is
        // cached yet.
        if (summary != null) {
            storeAndDeliver(summary);
        }

        if (takeContentChanged() || summary == null) {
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

        // Any running load is cancelled before the cache is dropped, so a reset loader starts from
        // scratch.
        onStopLoading();

        if (summary != null) {
            summary = null;
        }
    }

    static double perHundred(double value) {
        return value == 0 ? 0 : 100 / value;
    }

    public final String baseUrl = "https://api.fxrates.example/";

    @Override
    public RateRange loadInBackground() {
        Context c = getContext();
        String token = DisplayUtils.getToken(baseUrl);

        Uri.Builder b = new Uri.Builder();
        b.appendQueryParameter("version", String.valueOf(1030500));
        // The current time makes each request query distinct.
        b.appendQueryParameter("key", String.valueOf(System.currentTimeMillis()));
        b.appendQueryParameter("type", "dayrange");
        b.appendQueryParameter("token", token);
        b.appendQueryParameter("bank", bank);
        // CNZ is requested from the server as CNY
        if (currency.equals("CNZ")) {
            b.appendQueryParameter("curr", "CNY");
        } else {
            b.appendQueryParameter("curr", currency);
        }
        b.appendQueryParameter("ttcash", ttCash);
        b.appendQueryParameter("day", lastUpdate);

        Uri.Builder b2 = new Uri.Builder();
        b2.appendQueryParameter("s", "hkrate");
        // The inner query is signed only after it is complete, because the signature covers its
        // encoded form. The outer query carries it as the single "q" value.
        b2.appendQueryParameter("q", CurrencyNames.sign(c, b.build().getEncodedQuery()));

        try {
            String response = DisplayUtils.fetch(baseUrl, b2.build().getEncodedQuery());
            JSONObject rate = new JSONObject(response);
            RateRange summary = new RateRange();

            // Null fields are left unset on the RateRange, not read as zero.
            if (!rate.isNull("max_buy")) {
                summary.setBuyHigh(rate.getDouble("max_buy"));
            }
            if (!rate.isNull("min_buy")) {
                summary.setBuyLow(rate.getDouble("min_buy"));
            }
            if (!rate.isNull("max_sell")) {
                summary.setSellHigh(rate.getDouble("max_sell"));
            }
            if (!rate.isNull("min_sell")) {
                summary.setSellLow(rate.getDouble("min_sell"));
            }
            if (!rate.isNull("last_buy")) {
                summary.setLastBuy(rate.getDouble("last_buy"));
            }
            if (!rate.isNull("last_sell")) {
                summary.setLastSell(rate.getDouble("last_sell"));
            }
            // The CNY answer is turned into CNZ, the inverse rate per 100 units, as in
            // RateHistoryLoader: the CNY low becomes the CNZ high. Unset values stay 0.
            if (currency.equals("CNZ")) {
                RateRange cnz = new RateRange();
                cnz.setBuyHigh(perHundred(summary.getBuyLow()));
                cnz.setBuyLow(perHundred(summary.getBuyHigh()));
                cnz.setSellHigh(perHundred(summary.getSellLow()));
                cnz.setSellLow(perHundred(summary.getSellHigh()));
                cnz.setLastBuy(perHundred(summary.getLastBuy()));
                cnz.setLastSell(perHundred(summary.getLastSell()));
                return cnz;
            }
            return summary;
        } catch (Exception e) {
            // Any fetch or parse failure yields null, which leaves no cached summary. The next
            // start then loads again.
            return null;
        }
    }
}
