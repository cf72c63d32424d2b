/*
 * Resource lookups and the rates refresh. getName and getIcon resolve codes to string and drawable
 * resources by name, falling back to the code itself or to null, and the other name and flag
 * methods delegate to them. update builds an inner query with the daily token from DisplayUtils,
 * signs it with sign and wraps it in an outer query. It then fetches and parses the whole JSON
 * reply into memory and only after that replaces the database contents, inside one transaction,
 * while holding the database's monitor.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import app.data.RateDatabase;

import com.zalrolia.hkrate.model.Rate;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Names and flags of currency, bank, store and card codes, request signing, and the refresh of
 * the stored rates from the rates server.
 */
public class CurrencyNames {

    public static final String BASE_URL = "https://api.fxrates.example/";

    /**
     * The string resource "name_" + the lower-case code, or the code itself when there is none.
     */
    public static String getName(Context context, String code) {
        if (code == null) {
            return null;
        }
        // Example: "USD" looks up the string "name_usd". Locale.ENGLISH keeps the lower-casing the
        // same whatever the device locale.
        String name = "name_" + code.toLowerCase(Locale.ENGLISH);
        // getIdentifier returns 0 when no resource has that name, which selects the fallback.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : code;
    }

    public static String getDisplayName(Context context, String code) {
        return getName(context, code);
    }

    public static String getCurrencyName(Context context, String code) {
        return getName(context, code);
    }

    /**
     * The drawable resource of exactly this name (callers pass the lower-case code), or null.
     */
    public static Drawable getIcon(Context context, String name) {
        // A null name short-circuits to id 0, so a null name and an unknown name both give null.
        int id = name == null ? 0 : context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? ContextCompat.getDrawable(context, id) : null;
    }

    public static Drawable getFlag(Context context, String name) {
        return getIcon(context, name);
    }

    public static String[] concat(String[] first, String[] second) {
        // copyOf pads first with nulls up to the combined length, and arraycopy overwrites the
        // padding, e.g. {a,b} and {c} give {a,b,c}.
        String[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Appends "&sig=" and the hex HMAC-SHA256 of the encoded inner query, keyed with the package
     * name, which the server checks.
     */
    public static String sign(Context context, String query) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(context.getPackageName().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // The MAC covers the query string exactly as passed, so any change to its encoding
            // changes the signature.
            return query + "&sig=" + DisplayUtils.toHex(mac.doFinal(query.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any crypto failure is rethrown unchecked, so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fetches the latest rates and middle rates and replaces the stored ones in one transaction.
     * A failed fetch or parse leaves the stored rates as they were. Returns whether it stored.
     */
    public static boolean update(Context context) {
        Uri.Builder inner = new Uri.Builder();
        inner.appendQueryParameter("version", String.valueOf(1030500));
        // The current time in milliseconds makes successive queries, and so their signatures,
        // differ.
        inner.appendQueryParameter("key", String.valueOf(System.currentTimeMillis()));
        inner.appendQueryParameter("type", "latest");
        inner.appendQueryParameter("token", DisplayUtils.getToken(BASE_URL));

        Uri.Builder outer = new Uri.Builder();
        outer.appendQueryParameter("s", "hkrate");
        // The inner query is signed after encoding, then encoded again as the "q" value of the
        // outer query.
        outer.appendQueryParameter("q", sign(context, inner.build().getEncodedQuery()));

        List<Rate> rates = new ArrayList<>();
        List<Object[]> middles = new ArrayList<>();
        // The "bank", "curr" and middle "price" fields are required: getString and getDouble throw
        // when they are missing, and that fails the whole update.
        try {
            JSONObject response = new JSONObject(DisplayUtils.fetch(BASE_URL, outer.build().getEncodedQuery()));
            JSONArray array = response.getJSONArray("rates");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Rate rate = new Rate();
                rate.setBank(o.getString("bank"));
                rate.setCurr(o.getString("curr"));
                // Missing prices become 0 rather than failing the parse.
                rate.setTtBuy(o.optDouble("buy_tt", 0));
                rate.setTtSell(o.optDouble("sell_tt", 0));
                rate.setCashBuy(o.optDouble("buy_cash", 0));
                rate.setCashSell(o.optDouble("sell_cash", 0));
                // isNull is also true for a missing key, so an absent time gives a null date; a
                // present time is read as epoch milliseconds.
                rate.setTtTime(o.isNull("time_tt") ? null : new Date(o.getLong("time_tt")));
                rate.setCashTime(o.isNull("time_cash") ? null : new Date(o.getLong("time_cash")));
                rates.add(rate);
            }
            array = response.getJSONArray("middle");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Each middle entry is kept as {time or null, curr, price} until the transaction.
                middles.add(new Object[] {o.isNull("time") ? null : o.getLong("time"), o.getString("curr"), o.getDouble("price")});
            }
        } catch (Exception e) {
            return false;
        }

        // The database lock is held for the whole transaction, so a loader reading on another
        // thread waits for it instead of holding the lock while it waits for the connection.
        RateDatabase db = RateDatabase.getInstance(context);
        synchronized (db) {
            db.beginTransaction();
            try {
                // If any save throws, markTransactionSuccessful is skipped and endTransaction
                // still runs in the finally block.
                db.clearRates();
                for (Rate rate : rates) {
                    db.saveRate(rate);
                }
                for (Object[] m : middles) {
                    // The casts match the Object[] layout built during parsing; a null time stays
                    // a null Long.
                    db.addMiddleRate((Long) m[0], (String) m[1], (Double) m[2]);
                }
                db.markTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        }
    }
}
