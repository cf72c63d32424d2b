/*
 * Loads data for one bank, currency and number of days through loader 0, and adds a chart view
 * built from that data to the layout's chart container. onActivityCreated reads the "rate",
 * "ttcash" and "days" arguments and copies them into the loader arguments. The progress overlay is
 * shown when a loader is created and hidden when a result arrives or the loader resets.
 */
package com.zalrolia.hkrate.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.loader.GraphRateLoader;
import com.zalrolia.hkrate.model.Rate;

import org.achartengine.GraphicalView;

public class GraphFragment extends Fragment implements LoaderManager.LoaderCallbacks<org.achartengine.b.d> {
    
    /**
     * Filled from the fragment arguments in onActivityCreated, not in onCreate.
     */
    private Rate rate;
    private String ttCash;
    private int days;
    
	private View progressHolder;
	private LinearLayout chartContainer;
    private GraphicalView chartView;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.graph, container, false);
		progressHolder = view.findViewById(R.id.progressBarHolder);
		// The chart container stays empty until showChart gets a non-null result.
		chartContainer = view.findViewById(R.id.chart);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
        
        // getArguments() must be non-null and hold a "rate" parcelable, or rate.getBank() below
        // fails; a missing "days" reads as 0, the getInt default.
        rate = getArguments().getParcelable("rate");
        ttCash = getArguments().getString("ttcash");
        days = getArguments().getInt("days");

        // The loader gets plain bank and currency strings rather than the Rate object itself.
        Bundle args = new Bundle();
        args.putString("bank", rate.getBank());
        args.putString("curr", rate.getCurr());
        args.putString("ttcash", ttCash);
        args.putInt("days", days);

	    // initLoader calls onCreateLoader only when no loader 0 exists, so a reused loader
	    // delivers its result without the overlay being shown again.
	    getLoaderManager().initLoader(0, args, this);
	}

	@Override
	public Loader<org.achartengine.b.d> onCreateLoader(int id, Bundle args) {
	    // The only place that shows the overlay, so it appears once per created loader.
	    showProgress();
		return new GraphRateLoader(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<org.achartengine.b.d> loader, org.achartengine.b.d data) {
	    showChart(loader, data);
	}

	@Override
	public void onLoaderReset(Loader<org.achartengine.b.d> loader) {
	    hideProgress();
	}
	
    public void showChart(Loader<org.achartengine.b.d> loader, org.achartengine.b.d data) {
        
        // A null result adds no chart but still hides the overlay, which leaves the container
        // empty.
        if (data != null) {
            // The view is built from the loaded data, the renderer from buildChartRenderer and the
            // "dd/M" string, then stretched to fill the container.
            chartView = org.achartengine.a_2.a(getActivity(), data, buildChartRenderer(), "dd/M");
            chartContainer.addView(chartView, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        
        hideProgress();
    }
	
    /**
     * Sets fixed literal values on multipleRenderer, then attaches three objects of c.f in order,
     * given Color.YELLOW, Color.GREEN and Color.RED; only the first two also receive 2.0F.
     */
    private org.achartengine.c.d buildChartRenderer() {
        org.achartengine.c.d multipleRenderer = new org.achartengine.c.d();
        multipleRenderer.e(16.0F);
        multipleRenderer.a(20.0F);
        multipleRenderer.b(20.0F);
        multipleRenderer.c(20.0F);
        multipleRenderer.f(3.0F);
        multipleRenderer.a(new int[] { 10, 25, 15, 10 });
        multipleRenderer.b(true);
        multipleRenderer.c(true);

        org.achartengine.c.f r = new org.achartengine.c.f();
        r.a(Color.YELLOW);
        r.a(2.0F);
        multipleRenderer.a(r);
        r = new org.achartengine.c.f();
        r.a(Color.GREEN);
        r.a(2.0F);
        multipleRenderer.a(r);
        r = new org.achartengine.c.f();
        r.a(Color.RED);
        multipleRenderer.a(r);
        // Both of these calls receive Color.WHITE.
        multipleRenderer.b(Color.WHITE);
        multipleRenderer.e(Color.WHITE);
        multipleRenderer.c(false, false);
        multipleRenderer.b(false, false);
        
        return multipleRenderer;
    }

    protected void showProgress() {
        progressHolder.setVisibility(View.VISIBLE);
    }

    protected void hideProgress() {
        progressHolder.setVisibility(View.GONE);
    }
}
