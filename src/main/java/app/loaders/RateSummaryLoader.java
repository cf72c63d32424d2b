/*
 * Fetches the day range of buy and sell rates (high, low and last) for one currency, bank and
 * ttcash type from the remote service. It uses the same signed, nested query as RateHistoryLoader,
 * but with type "dayrange". JSON fields that are missing or null leave the matching RateRange
 * value unset. The result is cached in summary and redelivered on restart; a failed fetch delivers
 * null.
 */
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
        currency = params.getString("curr");
        bank = params.getString("bank");
        ttCash = params.getString("ttcash");
        // lastUpdate is sent as the "day" parameter as it stands, with no check like the one
        // RateHistoryLoader applies to its days value.
        lastUpdate = params.getString("lastupdate");
    }

    @Override
    public void deliverResult(RateRange data) {
        storeAndDeliver(data);
    }

    @Override
    public void onCanceled(RateRange data) {
        baseOnCanceled(data);
    }

    public void baseOnCanceled(RateRange data) {
        super.onCanceled(data);
    }

    public void storeAndDeliver(RateRange data) {
        summary = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    public void onStartLoading() {
        if (summary != null) {
            storeAndDeliver(summary);
        }

        // A null summary, as left by a failed fetch, makes every later start try the load again.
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

        onStopLoading();

        if (summary != null) {
            summary = null;
        }
    }

    /**
     * The 0 check avoids dividing by zero, which for doubles would give positive infinity instead
     * of 0; example: 0.85 maps to about 117.65.
     */
    static double perHundred(double value) {
        return value == 0 ? 0 : 100 / value;
    }

    public final String baseUrl = "https://api.fxrates.example/";

    @Override
    public RateRange loadInBackground() {
        Context c = getContext();
        String token = DisplayUtils.getToken(baseUrl);

        Uri.Builder inner = new Uri.Builder();
        inner.appendQueryParameter("version", String.valueOf(1030500));
        inner.appendQueryParameter("key", String.valueOf(System.currentTimeMillis()));
        inner.appendQueryParameter("type", "dayrange");
        inner.appendQueryParameter("token", token);
        inner.appendQueryParameter("bank", bank);
        // CNZ is requested from the server as CNY
        if (currency.equals("CNZ")) {
            inner.appendQueryParameter("curr", "CNY");
        } else {
            inner.appendQueryParameter("curr", currency);
        }
        inner.appendQueryParameter("ttcash", ttCash);
        inner.appendQueryParameter("day", lastUpdate);

        Uri.Builder outer = new Uri.Builder();
        outer.appendQueryParameter("s", "hkrate");
        outer.appendQueryParameter("q", CurrencyNames.sign(c, inner.build().getEncodedQuery()));

        try {
            String response = DisplayUtils.fetch(baseUrl, outer.build().getEncodedQuery());
            // The response must be a single JSON object; a parse error jumps to the catch and
            // yields null.
            JSONObject rate = new JSONObject(response);
            RateRange range = new RateRange();

            if (!rate.isNull("max_buy")) {
                range.setBuyHigh(rate.getDouble("max_buy"));
            }
            if (!rate.isNull("min_buy")) {
                range.setBuyLow(rate.getDouble("min_buy"));
            }
            if (!rate.isNull("max_sell")) {
                range.setSellHigh(rate.getDouble("max_sell"));
            }
            if (!rate.isNull("min_sell")) {
                range.setSellLow(rate.getDouble("min_sell"));
            }
            if (!rate.isNull("last_buy")) {
                range.setLastBuy(rate.getDouble("last_buy"));
            }
            if (!rate.isNull("last_sell")) {
                range.setLastSell(rate.getDouble("last_sell"));
            }
            // The CNY answer is turned into CNZ, the inverse rate per 100 units, as in
            // RateHistoryLoader: the CNY low becomes the CNZ high. Unset values stay 0.
            if (currency.equals("CNZ")) {
                RateRange cnz = new RateRange();
                // Example: a CNY buy range of 0.84 to 0.86 gives a CNZ buy high of 100 / 0.84 ≈
                // 119.05 and a low of 100 / 0.86 ≈ 116.28.
                cnz.setBuyHigh(perHundred(range.getBuyLow()));
                cnz.setBuyLow(perHundred(range.getBuyHigh()));
                cnz.setSellHigh(perHundred(range.getSellLow()));
                cnz.setSellLow(perHundred(range.getSellHigh()));
                cnz.setLastBuy(perHundred(range.getLastBuy()));
                cnz.setLastSell(perHundred(range.getLastSell()));
                return cnz;
            }
            return range;
        } catch (Exception e) {
            // Any failure, in the fetch or in parsing, returns null, and the null stored in
            // summary makes the next start load again.
            return null;
        }
    }
}
