/*
 * Small helpers plus the HTTP side of the rates refresh. It covers dp conversion, the connectivity
 * check used before forced refreshes, and the daily token and hex encoding that CurrencyNames uses
 * to build and sign queries. fetch performs the GET. Each alias method delegates to a single
 * implementation.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Screen sizes, network state and the rates server's transport.
 */
public class DisplayUtils {

    /**
     * The system property that points fetch at another server than the caller's base URL, for
     * example the local stand-in "http://127.0.0.1:8765/".
     */
    public static final String SERVER_PROPERTY = "hkrate.server";

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5, which rounds to 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int toPixels(Context context, int dp) {
        return dpToPx(context, dp);
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        // A null context or a missing service counts as offline instead of throwing.
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only the active network is checked; getActiveNetworkInfo is deprecated, hence the
        // suppression.
        return info != null && info.isConnected();
    }

    public static boolean isConnected(Context context) {
        return isOnline(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isOnline(context);
    }

    /**
     * The day's request token: the first 16 hex chars of SHA-256(baseUrl + "|" + yyyyMMdd), the
     * date taken in GMT+08:00. The server accepts today's and yesterday's.
     */
    public static String getToken(String baseUrl) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        // The fixed zone makes the date roll over at midnight GMT+08:00 whatever the device's
        // zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest((baseUrl + "|" + sdf.format(new Date())).getBytes(StandardCharsets.UTF_8));
            // The 32 digest bytes give 64 hex characters, of which the first 16 are kept.
            return toHex(digest).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GETs base + "?" + query and returns the body. The base is the "hkrate.server" system
     * property when set, else baseUrl. A reply other than 200 throws IOException.
     */
    public static String fetch(String baseUrl, String query) throws IOException {
        // When the property is unset, baseUrl is used unchanged.
        String base = System.getProperty(SERVER_PROPERTY, baseUrl);
        HttpURLConnection conn = (HttpURLConnection) new URL(base + "?" + query).openConnection();
        // 15 s for the connect and again for each read. A timeout surfaces as an IOException,
        // which update turns into false.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        try {
            // getResponseCode performs the request. Any status other than 200 throws, including
            // other 2xx codes.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + base);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the reply declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs after a success, a non-200 reply or a read failure alike.
            conn.disconnect();
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a negative byte as its two's-complement value, e.g. (byte) -1 gives
            // "ff", so each byte always yields two lowercase digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
