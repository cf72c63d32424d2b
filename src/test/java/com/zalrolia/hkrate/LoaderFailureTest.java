/*
 * Runs the history and summary loaders directly, and the details screen built on them, with the
 * server stopped or with requests made under a different package name. The results are checked
 * against a baseline load that uses the real application context. Every test uses the same
 * arguments from args(). On the screen, the tests also set the reported network state, which
 * decides whether the toast appears.
 */
package com.zalrolia.hkrate;

import static com.zalrolia.hkrate.DetailsJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.alvirel.RateChartFragment;
import app.loaders.RateHistoryLoader;
import app.loaders.RateSummaryLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** When the rates server cannot be reached or refuses a request: empty results, no crash, the offline toast. */
public class LoaderFailureTest extends AppTestBase {

    /**
     * Fixed loader input: USD, HSBC, the tt side and a 90-day window ending today, so a good
     * history load yields 90 entries.
     */
    static Bundle args() {
        Bundle args = new Bundle();
        args.putString("curr", "USD");
        args.putString("bank", "HSBC");
        args.putString("ttcash", "tt");
        args.putInt("days", 90);
        args.putString("lastupdate", today().toString());
        return args;
    }

    /** The app under another package name: its requests carry a signature the server does not accept. */
    static Context otherSigner() {
        // Wraps the real application and overrides only its package name and its application
        // context.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    @Test
    public void loadersGiveEmptyHistoryAndNoRangeWhenTheServerRefusesTheSignature() {
        Context app = RuntimeEnvironment.getApplication();
        // Baseline with the real context: a full 90-entry history and a non-null range, so the
        // empty results below come from the other signer and not from the arguments.
        assertEquals(90, new RateHistoryLoader(app, args()).loadInBackground().size());
        assertNotNull(new RateSummaryLoader(app, args()).loadInBackground());

        assertTrue(new RateHistoryLoader(otherSigner(), args()).loadInBackground().isEmpty());
        assertNull(new RateSummaryLoader(otherSigner(), args()).loadInBackground());
    }

    @Test
    public void loadersGiveEmptyHistoryAndNoRangeWhenTheServerIsDown() {
        // The server is stopped before any load, so every request of both loaders fails.
        server.stop();
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(new RateHistoryLoader(app, args()).loadInBackground().isEmpty());
        assertNull(new RateSummaryLoader(app, args()).loadInBackground());
    }

    @Test
    public void offlineDetailsShowNoDataAndTheInternetToast() throws Exception {
        // The callback stops the server and also reports a disconnected Wi-Fi network, which is
        // what brings up the connection toast checked below.
        RateDetailsActivity a = openDetails("USD", "HSBC", "tt", () -> {
            server.stop();
            ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        });
        ListView history = loadedHistory(a);
        assertEquals(0, history.getAdapter().getCount());
        assertEquals("An Internet connection is required to update rates.", ShadowToast.getTextOfLatestToast());

        RateChartFragment chart = page(a, 1);
        // The chart page loads on its own, so wait until its progress bar is gone before reading
        // its data.
        waitFor(() -> chart.progressBar.getVisibility() == View.GONE);
        assertNull(chart.chart.getData());
        assertEquals("No chart data available.", chart.chart.getNoDataText());
        assertEquals(View.GONE, page(a, 0).getView().findViewById(R.id.techGroup).getVisibility());
        // The buy price still shows though every load failed, so this field of the first page does
        // not rest on those loads.
        assertEquals("7.80671", text(page(a, 0).getView(), R.id.buy_hkd_field));
    }

    @Test
    public void serverDownWhileOnlineGivesAnEmptyHistoryWithoutTheToast() throws Exception {
        // Only the server stops and the network stays connected, so the history is empty without
        // any toast: the toast follows connectivity, not the failed request.
        RateDetailsActivity a = openDetails("USD", "HSBC", "tt", server::stop);
        assertEquals(0, loadedHistory(a).getAdapter().getCount());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
