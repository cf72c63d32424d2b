/*
 * Shows a currency converter for one bank's rate, using the "tt" or "cash" figures named in the
 * fragment arguments, with paired HKD and foreign-amount fields for the buy and sell sides.
 * onCreate reads the rate and its type. onCreateView binds the views and hides any side whose rate
 * is zero. onViewCreated fills the fields, attaches the converters and double-tap clearing, then
 * starts a loader whose result fills the range and change rows. The inner listener classes reach
 * fragment state through the static accessors at the bottom, and the fields are filled before any
 * watcher is attached.
 */
package app.alvirel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import ads.AdHelper;
import app.loaders.RateSummaryLoader;
import com.zalrolia.hkrate.model.RateRange;
import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.Rate;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Implements the raw LoaderCallbacks type, so loader results arrive as Object and are cast in
 * onLoadFinished.
 */
public class RateCalculatorFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Set in onCreate and read by every later lifecycle method and inner listener, so all of them
     * assume it is non-null.
     */
    public Rate rate;
    /**
     * Expected to be "tt" or "cash"; any other value skips the last-update text, the zero-rate
     * hiding, the field filling and the watchers' rate lookup.
     */
    public String rateType;

    /**
     * Created in onViewCreated; the watchers and updateRates both use it, so they rely on
     * onViewCreated having run first.
     */
    public DecimalFormat decimalFormat;

    public EditText buyHkdField;
    public EditText sellHkdField;
    public EditText buyForField;
    public EditText sellForField;

    /**
     * Assigned only when the bank is not in the credit list, so null here means no branch link is
     * shown or wired.
     */
    public TextView branchField;
    public AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values come from the arguments bundle, so the fragment must be created with
        // arguments set.
        rate = getArguments().getParcelable("rate");
        rateType = getArguments().getString("ttcash");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.alvirel, container, false);

        buyHkdField = v.findViewById(R.id.buy_hkd_field);
        sellHkdField = v.findViewById(R.id.sell_hkd_field);
        buyForField = v.findViewById(R.id.buy_for_field);
        sellForField = v.findViewById(R.id.sell_for_field);

        // currency labels
        String currency = rate.getCurr();
        TextView buyForName = v.findViewById(R.id.buy_for_name);
        buyForName.setText(currency);
        TextView sellForName = v.findViewById(R.id.sell_for_name);
        sellForName.setText(currency);

        // lastUpdate
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
        if ("tt".equals(rateType)) {
            TextView lastUpdateField = v.findViewById(R.id.lastUpdateField);
            lastUpdateField.setText(getString(R.string.last_update_at, getString(R.string.tt), sdf.format(rate.getTtTime())));
        } else if ("cash".equals(rateType)) {
            TextView lastUpdateField = v.findViewById(R.id.lastUpdateField);
            lastUpdateField.setText(getString(R.string.last_update_at, getString(R.string.cash), sdf.format(rate.getCashTime())));
        }

        // check visibility
        if ("tt".equals(rateType)) {
            // A zero rate is treated as "not quoted": both the rate label and its input group are
            // removed for that side.
            if (rate.getTtBuy() == 0) {
                v.findViewById(R.id.buyField).setVisibility(View.GONE);
                v.findViewById(R.id.buyGroup).setVisibility(View.GONE);
            }
            if (rate.getTtSell() == 0) {
                v.findViewById(R.id.sellField).setVisibility(View.GONE);
                v.findViewById(R.id.sellGroup).setVisibility(View.GONE);
            }
        } else if ("cash".equals(rateType)) {
            if (rate.getCashBuy() == 0) {
                v.findViewById(R.id.buyField).setVisibility(View.GONE);
                v.findViewById(R.id.buyGroup).setVisibility(View.GONE);
            }
            if (rate.getCashSell() == 0) {
                v.findViewById(R.id.sellField).setVisibility(View.GONE);
                v.findViewById(R.id.sellGroup).setVisibility(View.GONE);
            }
        }


        // show the branch link unless the bank is in the credit list
        List<String> list = Arrays.asList(getActivity().getResources().getStringArray(R.array.store));
        // Only the credit array decides visibility here, because the list read from the store
        // array is replaced before use.
        list = Arrays.asList(getActivity().getResources().getStringArray(R.array.credit));
        if (!list.contains(rate.getBank())) {
            branchField = v.findViewById(R.id.branchField);
            branchField.setVisibility(View.VISIBLE);
        }

        adView = v.findViewById(R.id.adView);
        // The banner view is released again in onDestroyView.
        AdHelper.loadBannerAd(getActivity(), adView, false, null);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Guards against a view that was never inflated, so destroy is called only on a loaded
        // AdView.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // "CNZ" rates are shown with up to three fraction digits; all other currencies get up to
        // five.
        if (rate.getCurr().equals("CNZ")) {
            decimalFormat = new DecimalFormat("#.###");
        } else {
            decimalFormat = new DecimalFormat("#.#####");
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
        boolean isInverse = prefs.getBoolean("inverse", false);

        // For "CNZ" the rate is treated as the foreign amount per 100 HKD. Both HKD fields get
        // "100" and each foreign field gets its rate; a buy rate of 90 shows 90 against 100.
        if (rate.getCurr().equals("CNZ")) {
            if ("tt".equals(rateType)) {
                buyForField.setText(decimalFormat.format(rate.getTtBuy()));
                sellForField.setText(decimalFormat.format(rate.getTtSell()));
                buyHkdField.setText("100");
                sellHkdField.setText("100");
            } else if ("cash".equals(rateType)) {
                buyForField.setText(decimalFormat.format(rate.getCashBuy()));
                sellForField.setText(decimalFormat.format(rate.getCashSell()));
                buyHkdField.setText("100");
                sellHkdField.setText("100");
            }
        } else if (isInverse) {
            if ("tt".equals(rateType)) {
                buyForField.setText(decimalFormat.format(1 / rate.getTtBuy()));
                sellForField.setText(decimalFormat.format(1 / rate.getTtSell()));
            } else if ("cash".equals(rateType)) {
                buyForField.setText(decimalFormat.format(1 / rate.getCashBuy()));
                sellForField.setText(decimalFormat.format(1 / rate.getCashSell()));
            }
        } else if ("tt".equals(rateType)) {
            buyHkdField.setText(decimalFormat.format(rate.getTtBuy()));
            sellHkdField.setText(decimalFormat.format(rate.getTtSell()));
        } else if ("cash".equals(rateType)) {
            buyHkdField.setText(decimalFormat.format(rate.getCashBuy()));
            sellHkdField.setText(decimalFormat.format(rate.getCashSell()));
        }

        // Attached only after the fields are filled, so the filling above does not start a
        // conversion.
        buyHkdField.addTextChangedListener(new AmountWatcher("buy", "hkd", buyHkdField));
        sellHkdField.addTextChangedListener(new AmountWatcher("sell", "hkd", sellHkdField));
        buyForField.addTextChangedListener(new AmountWatcher("buy", "for", buyForField));
        sellForField.addTextChangedListener(new AmountWatcher("sell", "for", sellForField));

        // Each field gets its own gesture detector, so a double tap clears only the field that was
        // tapped.
        buyHkdField.setOnTouchListener(new DoubleTapTouchListener(buyHkdField));
        sellHkdField.setOnTouchListener(new DoubleTapTouchListener(sellHkdField));
        buyForField.setOnTouchListener(new DoubleTapTouchListener(buyForField));
        sellForField.setOnTouchListener(new DoubleTapTouchListener(sellForField));


        // branchField is non-null only when onCreateView made the link visible.
        if (branchField != null) {
            branchField.setText(HtmlCompat.fromHtml("<u>" + getString(R.string.branch) + "</u>", HtmlCompat.FROM_HTML_MODE_LEGACY));
            branchField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    // Logs the bank and currency joined by a hyphen, for example "X-Y", before
                    // opening the branch page.
                    bundle.putString("RATE", getRate(RateCalculatorFragment.this).getBank() + "-" + getRate(RateCalculatorFragment.this).getCurr());
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("BRANCH_LINK", bundle);
                    String url = "https://branches.example/branch.php?bank=" + getRate(RateCalculatorFragment.this).getBank();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getActivity().startActivity(i);
                }
            });
        }


        // The date is formatted as yyyy-MM-dd in GMT+08:00, so the loader gets a calendar day
        // rather than a time.
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        String nowStr = sdf.format(now);

        String lastUpdate;
        if ("tt".equals(rateType)) {
            lastUpdate = sdf.format(rate.getTtTime());
        } else {
            lastUpdate = sdf.format(rate.getCashTime());
        }
        Bundle bundle = new Bundle();
        bundle.putString("bank", rate.getBank());
        bundle.putString("curr", rate.getCurr());
        bundle.putString("ttcash", rateType);
        bundle.putString("lastupdate", lastUpdate);
        // initLoader with id 0 reuses an existing loader with that id, so after recreation the
        // bundle is only used when no loader exists yet.
        LoaderManager.getInstance(this).initLoader(0, bundle, this);
    }


    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The loader is built from the bank, currency, type and last-update date packed in
        // onViewCreated.
        return new RateSummaryLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // A null result skips every update in updateRates and leaves the summary group in its
        // layout state.
        RateRange rateRange = (RateRange) data;
        updateRates(loader, rateRange);
    }

    /**
     * Fills the range and change rows from the loaded summary. It needs getView() and
     * decimalFormat, so it must run after onViewCreated.
     */
    public void updateRates(Loader loader, RateRange rateRange) {
        if (rateRange != null) {
            // The summary group is shown only when data arrived.
            getView().findViewById(R.id.techGroup).setVisibility(View.VISIBLE);

            // A high of zero means no sell range, so the group is hidden rather than showing "0 -
            // 0".
            if (rateRange.getSellHigh() == 0) {
                getView().findViewById(R.id.sellRangeGroup).setVisibility(View.GONE);
            } else {
                TextView sellRange = getView().findViewById(R.id.sellRangeField);
                sellRange.setText(decimalFormat.format(rateRange.getSellLow())
                        + " - "
                        + decimalFormat.format(rateRange.getSellHigh()));
            }

            if (rateRange.getBuyHigh() == 0) {
                getView().findViewById(R.id.buyRangeGroup).setVisibility(View.GONE);
            } else {
                TextView buyRange = getView().findViewById(R.id.buyRangeField);
                buyRange.setText(decimalFormat.format(rateRange.getBuyLow())
                        + " - "
                        + decimalFormat.format(rateRange.getBuyHigh()));
            }

            // These stay zero when rateType is neither "tt" nor "cash", which makes both rows show
            // "-" unless the last value is zero.
            double buyChange = 0;
            double buyChangePercent = 0;
            double sellChange = 0;
            double sellChangePercent = 0;

            if ("tt".equals(rateType)) {
                // The change is the current rate minus the last rate, and the percentage is taken
                // against the current rate. For 7.8 now and 7.75 before, the change is 0.05 and
                // the percentage is about 0.64.
                buyChange = rate.getTtBuy() - rateRange.getLastBuy();
                buyChangePercent = (buyChange / rate.getTtBuy()) * 100;

                sellChange = rate.getTtSell() - rateRange.getLastSell();
                sellChangePercent = (sellChange / rate.getTtSell()) * 100;
            } else if ("cash".equals(rateType)) {
                buyChange = rate.getCashBuy() - rateRange.getLastBuy();
                buyChangePercent = (buyChange / rate.getCashBuy()) * 100;

                sellChange = rate.getCashSell() - rateRange.getLastSell();
                sellChangePercent = (sellChange / rate.getCashSell()) * 100;
            }

            // A zero last sell means there is nothing to compare with, so the row is hidden
            // instead of showing a change.
            if (rateRange.getLastSell() == 0) {
                getView().findViewById(R.id.sellChangeGroup).setVisibility(View.GONE);
            } else if (sellChange == 0) {
                TextView sellChangeField = getView().findViewById(R.id.sellChangeField);
                sellChangeField.setText("-");
            } else if (sellChange > 0) {
                TextView sellChangeField = getView().findViewById(R.id.sellChangeField);
                sellChangeField.setText("+" + decimalFormat.format(sellChange) + " (+" + decimalFormat.format(sellChangePercent) + "%)");
                sellChangeField.setTextColor(Color.RED);
            } else {
                TextView sellChangeField = getView().findViewById(R.id.sellChangeField);
                sellChangeField.setText(decimalFormat.format(sellChange) + " (" + decimalFormat.format(sellChangePercent) + "%)");
                sellChangeField.setTextColor(0xFF66FF00);
            }

            // The buy row follows the same rules as the sell row.
            if (rateRange.getLastBuy() == 0) {
                getView().findViewById(R.id.buyChangeGroup).setVisibility(View.GONE);
            } else if (buyChange == 0) {
                TextView buyChangeField = getView().findViewById(R.id.buyChangeField);
                buyChangeField.setText("-");
            } else if (buyChange > 0) {
                TextView buyChangeField = getView().findViewById(R.id.buyChangeField);
                buyChangeField.setText("+" + decimalFormat.format(buyChange) + " (+" + decimalFormat.format(buyChangePercent) + "%)");
                buyChangeField.setTextColor(0xFF66FF00);
            } else {
                TextView buyChangeField = getView().findViewById(R.id.buyChangeField);
                buyChangeField.setText(decimalFormat.format(buyChange) + " (" + decimalFormat.format(buyChangePercent) + "%)");
                buyChangeField.setTextColor(Color.RED);
            }
        }
    }

    /**
     * Nothing is cached from the loader, so there is nothing to release on reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Static accessor used by the inner classes and the click handler to read the fragment's rate.
     */
    public static Rate getRate(RateCalculatorFragment fragment) {
        return fragment.rate;
    }

    /**
     * Converts one field's text into its paired field on the same side: kind picks buy or sell,
     * and currency says whether this field holds HKD ("hkd") or the foreign amount ("for").
     */
    public class AmountWatcher implements TextWatcher {
        public String kind;
        public String currency;
        public EditText editText;

        /**
         * Read once in the constructor, so later changes to the fragment's rate do not reach an
         * existing watcher. Both stay null when rateType is neither "tt" nor "cash".
         */
        public Double buyRate;
        public Double sellRate;

        public AmountWatcher(String kind, String currency, EditText view) {
            this.kind = kind;
            this.currency = currency;
            this.editText = view;

            // Runs while onViewCreated attaches the watchers, so rateType is already set from
            // onCreate.
            if ("tt".equals(getRateType(RateCalculatorFragment.this))) {
                buyRate = getRate(RateCalculatorFragment.this).getTtBuy();
                sellRate = getRate(RateCalculatorFragment.this).getTtSell();
            } else if ("cash".equals(getRateType(RateCalculatorFragment.this))) {
                buyRate = getRate(RateCalculatorFragment.this).getCashBuy();
                sellRate = getRate(RateCalculatorFragment.this).getCashSell();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the field the user is typing in converts. When the paired field is set in code
            // it is not focused, so its watcher returns here and the two fields do not keep
            // updating each other.
            if (!editText.isFocused()) {
                return;
            }

            if (s != null && !s.equals("")) {
                // Empty or unparsable text makes parseDouble throw; the catch below leaves the
                // paired field unchanged, which also covers a field cleared by double tap.
                try {
                    Rate rate = getRate(RateCalculatorFragment.this);
                    // For "CNZ" the rate is the foreign amount per 100 HKD. With a buy rate of 90,
                    // typing 90 in the foreign field gives 90 × (100 / 90) = 100 HKD, and typing
                    // 100 HKD gives 100 / (100 / 90) = 90 foreign.
                    if (rate.getCurr().equals("CNZ")) {
                        if ("buy".equals(kind) && "for".equals(currency)) {
                            getBuyHkdField(RateCalculatorFragment.this).setText(getDecimalFormat(RateCalculatorFragment.this).format(Double.parseDouble(s.toString()) * (100.0 / buyRate)));
                        } else if ("buy".equals(kind) && "hkd".equals(currency)) {
                            getBuyForField(RateCalculatorFragment.this).setText(getDecimalFormat(RateCalculatorFragment.this).format(Double.parseDouble(s.toString()) / (100.0 / buyRate)));
                        } else if ("sell".equals(kind) && "for".equals(currency)) {
                            getSellHkdField(RateCalculatorFragment.this).setText(getDecimalFormat(RateCalculatorFragment.this).format(Double.parseDouble(s.toString()) * (100.0 / sellRate)));
                        } else if ("sell".equals(kind) && "hkd".equals(currency)) {
                            getSellForField(RateCalculatorFragment.this).setText(getDecimalFormat(RateCalculatorFragment.this).format(Double.parseDouble(s.toString()) / (100.0 / sellRate)));
                        }
                    } else {
                        // For other currencies the rate is HKD per foreign unit. With a rate of
                        // 7.8, 10 foreign gives 78 HKD, and 78 HKD gives 10 foreign.
                        if ("buy".equals(kind) && "for".equals(currency)) {
                            getBuyHkdField(RateCalculatorFragment.this).setText(getDecimalFormat(RateCalculatorFragment.this).format(Double.parseDouble(s.toString()) * buyRate));
                        } else if ("buy".equals(kind) && "hkd".equals(currency)) {
                            getBuyForField(RateCalculatorFragment.this).setText(getDecimalFormat(RateCalculatorFragment.this).format(Double.parseDouble(s.toString()) / buyRate));
                        } else if ("sell".equals(kind) && "for".equals(currency)) {
                            getSellHkdField(RateCalculatorFragment.this).setText(getDecimalFormat(RateCalculatorFragment.this).format(Double.parseDouble(s.toString()) * sellRate));
                        } else if ("sell".equals(kind) && "hkd".equals(currency)) {
                            getSellForField(RateCalculatorFragment.this).setText(getDecimalFormat(RateCalculatorFragment.this).format(Double.parseDouble(s.toString()) / sellRate));
                        }
                    }
                } catch (Exception e) {
                    // unparsable input is ignored
                }
            }
        }
    }

    /**
     * Gesture callback that empties its field on a double tap.
     */
    public class ClearOnDoubleTapListener extends GestureDetector.SimpleOnGestureListener {

        public EditText editText;

        public ClearOnDoubleTapListener(EditText editText) {
            this.editText = editText;
        }

        /**
         * Returning true reports the double tap as handled.
         */
        public boolean onDoubleTap(MotionEvent event) {
            editText.setText("");
            return true;
        }
    }

    /**
     * Sends each touch on a field to a gesture detector so that double taps can be recognised.
     */
    public class DoubleTapTouchListener implements View.OnTouchListener {

        public GestureDetector gestureDetector;

        public DoubleTapTouchListener(EditText editText) {
            // getActivity() is read when the listener is built in onViewCreated, while the
            // fragment is attached.
            gestureDetector = new GestureDetector(getActivity(), new ClearOnDoubleTapListener(editText));
        }

        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // Returns the detector's result, so touches it does not handle go on to the field's
            // own handling, such as focus and cursor placement.
            return gestureDetector.onTouchEvent(motionEvent);
        }
    }

    /**
     * Static accessors like this one let the inner listener classes read the fragment's fields
     * through an explicit fragment reference.
     */
    public static EditText getBuyHkdField(RateCalculatorFragment fragment) {
        return fragment.buyHkdField;
    }

    public static EditText getSellHkdField(RateCalculatorFragment fragment) {
        return fragment.sellHkdField;
    }

    public static EditText getBuyForField(RateCalculatorFragment fragment) {
        return fragment.buyForField;
    }

    public static EditText getSellForField(RateCalculatorFragment fragment) {
        return fragment.sellForField;
    }

    public static DecimalFormat getDecimalFormat(RateCalculatorFragment fragment) {
        return fragment.decimalFormat;
    }

    public static String getRateType(RateCalculatorFragment fragment) {
        return fragment.rateType;
    }

}
