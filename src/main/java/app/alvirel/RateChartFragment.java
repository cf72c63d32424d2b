/*
 * Charts the history of buy, sell and middle rates for the bank and currency in the "rate"
 * argument, over the "days" and "ttcash" values passed with it. onViewCreated reads the arguments
 * and the "inverse" preference, chooses the marker's price format and starts loader 0, a
 * RateHistoryLoader. A non-empty result goes through onDataLoaded to plotRates, which parses each
 * date to epoch milliseconds, sorts by time and builds three line data sets on the left axis. The
 * inner ChartMarker formats the touched point using the fragment's priceFormat and dateFormat and
 * the data set order chosen in plotRates.
 */
package app.alvirel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.Rate;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import app.loaders.RateHistoryLoader;
import com.zalrolia.hkrate.model.HistoryRate;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RateChartFragment extends Fragment implements LoaderCallbacks<List<HistoryRate>>
{
    public LineChart chart;

    public Rate rate;

    /**
     * When true, plotRates draws 1/rate for every currency except "CNZ"; the value is read once
     * from preferences in onViewCreated.
     */
    public boolean inverse;

    public String ttCash;

    /**
     * Passed unchanged to the loader as "days"; getInt yields 0 when the argument is absent.
     */
    public int days;

    public View progressBar;

    public SharedPreferences prefs;

    public DecimalFormat priceFormat;

    /**
     * Parses the loader's date strings into X values and formats marker dates; SimpleDateFormat
     * works in the device's default time zone.
     */
    public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

    public DateFormat shortDateFormat = new SimpleDateFormat("dd/MM", Locale.ENGLISH);

    /** Half a day in ms: added to a float X value before its day is formatted (see the axis formatter). */
    static final long HALF_DAY = 12 * 60 * 60 * 1000L;

    public RateChartFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.graph, container, false);

        progressBar = view.findViewById(R.id.progressBarHolder);

        chart = view.findViewById(R.id.chart);
        chart.getDescription().setEnabled(false);
        chart.setBackgroundColor(Color.BLACK);
        chart.setTouchEnabled(true);
        chart.setScaleEnabled(true);
        // With pinch zoom off, the chart scales the X and Y axes separately.
        chart.setPinchZoom(false);

        chart.setDoubleTapToZoomEnabled(false);
        chart.setHardwareAccelerationEnabled(true);

        // Only the left axis is drawn, and all three data sets are bound to it in plotRates.
        chart.getAxisRight().setEnabled(false);

        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        ChartMarker mv = new ChartMarker(getActivity(), R.layout.chart_marker);

        // set the marker to the chart
        chart.setMarker(mv);
        chart.setNoDataText(getString(R.string.no_chart_data));

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must include a "rate" parcelable; its bank and currency are also used to
        // build the loader arguments below.
        rate = getArguments().getParcelable("rate");
        ttCash = getArguments().getString("ttcash");
        days = getArguments().getInt("days");
        prefs = getActivity().getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
        inverse = prefs.getBoolean("inverse", false);
        // The marker's decimal places depend on the currency only in inverse mode (three for KRW,
        // two for IDR, four otherwise). Otherwise five are used, so 7.81234567 is shown as
        // 7.81235.
        if (inverse)
        {
            if (rate.getCurr().equals("KRW"))
            {
                priceFormat = new DecimalFormat("#.###");
            }
            else if (rate.getCurr().equals("IDR"))
            {
                priceFormat = new DecimalFormat("#.##");
            }
            else
            {
                priceFormat = new DecimalFormat("#.####");
            }
        }
        else
        {
            priceFormat = new DecimalFormat("#.#####");
        }

        Bundle args = new Bundle();
        args.putString("bank", rate.getBank());
        args.putString("curr", rate.getCurr());
        args.putString("ttcash", ttCash);
        args.putInt("days", days);
        LoaderManager.getInstance(this).initLoader(0, args, this);
    }

    public final void plotRates(final List<HistoryRate> rates)
    {
        // Clearing first means that if a date fails to parse, the chart is left empty rather than
        // showing stale data.
        chart.clear();
        try
        {
            for (final HistoryRate rate : rates)
            {
                // Sets the time on, and then sorts, the loader's own list in place, so the caller
                // sees both changes.
                rate.setTime(dateFormat.parse(rate.getDate()).getTime());
            }
            Collections.sort(rates, new Comparator<HistoryRate>()
            {
                @Override
                public int compare(HistoryRate o1, HistoryRate o2)
                {
                    return Long.compare(o1.getTime(), o2.getTime());
                }
            });
            // Equals the first sorted entry's time. rates must be non-empty, which onDataLoaded
            // ensures before calling.
            long min = dateFormat.parse(rates.get(0).getDate()).getTime();
            final List<Entry> buyRates = new ArrayList<>();
            final List<Entry> sellRates = new ArrayList<>();
            final List<Entry> middleRates = new ArrayList<>();
            for (final HistoryRate rate : rates)
            {
                double buy = rate.getBuy();
                double sell = rate.getSell();
                double middle = rate.getMiddle();
                // Zero or negative values are skipped, so a series can have gaps or be empty, and
                // inversion never divides by zero.
                if (buy > 0)
                {
                    // Example: a buy rate of 7.8 is plotted as 1/7.8, about 0.1282, unless the
                    // currency is "CNZ".
                    if (inverse && !this.rate.getCurr().equals("CNZ"))
                    {
                        // X is the epoch time as a float; at present-day magnitudes, float steps
                        // are 131072 ms, about two minutes, which is why the day formatters add
                        // HALF_DAY.
                        buyRates.add(new Entry(rate.getTime(), (float) (1 / buy)));
                    }
                    else
                    {
                        buyRates.add(new Entry(rate.getTime(), (float) buy));
                    }
                }
                if (sell > 0)
                {
                    if (inverse && !this.rate.getCurr().equals("CNZ"))
                    {
                        sellRates.add(new Entry(rate.getTime(), (float) (1 / sell)));
                    }
                    else
                    {
                        sellRates.add(new Entry(rate.getTime(), (float) sell));
                    }
                }
                if (middle > 0)
                {
                    if (inverse && !this.rate.getCurr().equals("CNZ"))
                    {
                        middleRates.add(new Entry(rate.getTime(), (float) (1 / middle)));
                    }
                    else
                    {
                        middleRates.add(new Entry(rate.getTime(), (float) middle));
                    }
                }
            }
            // The order buy, sell, middle fixes the data set indexes 0, 1 and 2 that ChartMarker
            // maps back to labels.
            LineDataSet buyDataSet = new LineDataSet(buyRates, getString(R.string.buy));
            buyDataSet.setColor(Color.RED);
            buyDataSet.setLineWidth(1f);
            buyDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            buyDataSet.setDrawCircles(false);

            LineDataSet sellDataSet = new LineDataSet(sellRates, getString(R.string.sell));
            sellDataSet.setColor(Color.GREEN);
            sellDataSet.setLineWidth(1f);
            sellDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            sellDataSet.setDrawCircles(false);

            LineDataSet middleDataSet = new LineDataSet(middleRates, getString(R.string.middle));
            middleDataSet.setColor(Color.YELLOW);
            middleDataSet.setLineWidth(0.7f);
            middleDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            middleDataSet.setDrawCircles(false);

            List<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(buyDataSet);
            dataSets.add(sellDataSet);
            dataSets.add(middleDataSet);
            LineData data = new LineData(dataSets);

            chart.setData(data);

            final XAxis xAxis = chart.getXAxis();
            xAxis.setDrawAxisLine(true);
            xAxis.setDrawGridLines(true);
            // The axis starts at the earliest date, so the first point sits on the left edge.
            xAxis.setAxisMinimum(min);
            xAxis.setEnabled(true);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setValueFormatter(new ValueFormatter()
            {
                @Override
                public String getFormattedValue(float value)
                {
                    // X values are epoch milliseconds, so the label is the "dd/MM" day of that
                    // instant. A day's midnight stored as a float may fall up to a float step
                    // before it, so the day is taken from the nearest midnight.
                    return shortDateFormat.format(new Date((long) value + HALF_DAY));
                }
            });

            final YAxis yAxis = chart.getAxisLeft();
            yAxis.setDrawAxisLine(true);
            yAxis.setDrawGridLines(true);
            yAxis.setTextColor(Color.WHITE);

            final Legend legend = chart.getLegend();
            legend.setWordWrapEnabled(true);
            legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            legend.setDrawInside(false);
            legend.setTextColor(Color.WHITE);
        }
        catch (ParseException e)
        {
        }

        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    @Override
    public Loader<List<HistoryRate>> onCreateLoader(final int id, final Bundle args)
    {
        // onCreateLoader runs only when a new loader is made, so a reused loader's result is
        // delivered without showing progress.
        showProgress();
        return new RateHistoryLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(final Loader<List<HistoryRate>> loader, final List<HistoryRate> data)
    {
        onDataLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(final Loader<List<HistoryRate>> loader)
    {
        hideProgress();
    }

    public void onDataLoaded(final Loader<List<HistoryRate>> loader, final List<HistoryRate> data)
    {
        // A null or empty result leaves the chart without data, so it keeps showing the no-data
        // text.
        if (data != null && !data.isEmpty())
        {
            plotRates(data);
        }
        hideProgress();
    }

    public void showProgress()
    {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress()
    {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Inner class reading the enclosing fragment's chart, priceFormat and dateFormat.
     */
    public class ChartMarker extends MarkerView
    {
        public TextView content;

        /**
         * Constructor. Sets up the MarkerView with a custom layout resource.
         *
         * @param layoutResource the layout resource to use for the MarkerView
         */
        public ChartMarker(final Context context, final int layoutResource)
        {
            super(context, layoutResource);
            content = findViewById(R.id.tvContent);
        }

        @Override
        public void draw(final Canvas canvas, final float posx, final float posy)
        {
            float posX = posx;
            float posY = posy;

            int sX = RateChartFragment.this.chart.getWidth();
            int sY = RateChartFragment.this.chart.getHeight();
            int w = getWidth();
            int h = getHeight();

            // The marker is moved to the left of the point when less than twice its width remains
            // to the right. Example: on a 1000-wide chart with a 200-wide marker, a point at x=700
            // leaves 1000-700-200=100, which is below 200, so drawing starts at 500.
            if (sX - posX - w < w)
            {
                posX -= w;
            }
            // The same flip applies vertically, moving the marker above the point when less than
            // twice its height (allowing 20 extra pixels) remains below it.
            if (sY - posY + 20 - h < h)
            {
                posY -= h;
            }

            canvas.translate(posX, posY);
            // This is the one-argument View.draw, not a recursive call; the translations around it
            // move the canvas origin to the marker position and then restore it.
            draw(canvas);
            canvas.translate(-posX, -posY);
        }

        @Override
        public void refreshContent(final Entry e, final Highlight highlight)
        {

            StringBuilder s = new StringBuilder();
            s.append(priceFormat.format(e.getY()));
            s.append("\n");
            // Indexes follow the order in which plotRates added the buy, sell and middle data
            // sets; any other index gets no label.
            if (highlight.getDataSetIndex() == 0)
            {
                s.append(getString(R.string.buy));
            }
            else if (highlight.getDataSetIndex() == 1)
            {
                s.append(getString(R.string.sell));
            }
            else if (highlight.getDataSetIndex() == 2)
            {
                s.append(getString(R.string.middle));
            }
            s.append("\n");
            // Uses the same half-day shift as the axis labels, so the marker's full date matches
            // the day shown on the axis.
            s.append(dateFormat.format(new Date((long) e.getX() + HALF_DAY)));
            content.setText(s.toString());

            // The superclass call lets MarkerView measure and lay out the new text, so getWidth
            // and getHeight in draw match it.
            super.refreshContent(e, highlight);
        }
    }
}
