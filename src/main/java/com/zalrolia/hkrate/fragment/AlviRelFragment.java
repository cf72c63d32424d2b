/*
 * Shows a conversion screen for one bank rate, passed in the arguments as a Rate together with a
 * "tt" or "cash" mode. onCreate reads these arguments. onCreateView inflates the fields, sets the
 * currency labels and last-update text, and hides any side that has no quote. onActivityCreated
 * then fills the rate fields, attaches the text and touch listeners, and starts loader 0 with the
 * bank, currency, mode and last-update day. When RateStatisticsLoader delivers, updateRates fills
 * the range and change rows using rateFormat, which onActivityCreated must already have set.
 */
package com.zalrolia.hkrate.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.loader.RateStatisticsLoader;
import com.zalrolia.hkrate.model.Rate;
import com.zalrolia.hkrate.model.RateStatistics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AlviRelFragment extends Fragment implements
		LoaderCallbacks<RateStatistics> {
	/**
	 * Four editable amounts; each gets a CalculateTextWatcher tagged with its side ("buy"/"sell")
	 * and currency ("hkd"/"for").
	 */
	EditText buyForField, buyHkdField, sellForField, sellHkdField;
	Rate rate;
	/**
	 * Expected to be "tt" or "cash"; any other value leaves the mode-specific text and values
	 * unset.
	 */
	String ttCash;
	/**
	 * Set in onActivityCreated: at most three decimals for CNZ and five otherwise; trailing zeros
	 * are dropped, so 7.8 prints as "7.8".
	 */
	DecimalFormat rateFormat;
	/**
	 * Stays null unless the bank is missing from the credit list; the later null check decides
	 * whether the branch link gets wired.
	 */
	private TextView branchField;

	@Override
	public void onLoadFinished(Loader<RateStatistics> loader, RateStatistics data) {
		updateRates(loader, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both arguments are required; without an arguments Bundle, getArguments() returns null
		// here.
		rate = getArguments().getParcelable("rate");
		ttCash = getArguments().getString("ttcash");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.alvirel, container, false);

		buyHkdField = layout.findViewById(R.id.buy_hkd_field);
		sellHkdField = layout.findViewById(R.id.sell_hkd_field);
		buyForField = layout.findViewById(R.id.buy_for_field);
		sellForField = layout.findViewById(R.id.sell_for_field);

		((TextView) layout.findViewById(R.id.buy_for_name)).setText(rate
				.getCurrency());
		((TextView) layout.findViewById(R.id.sell_for_name)).setText(rate
				.getCurrency());

		// Uses the device's default time zone, unlike the day format in onActivityCreated, which
		// fixes GMT+08:00.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.ENGLISH);

		if ("tt".equals(ttCash)) {

			((TextView) layout.findViewById(R.id.lastUpdateField))
					.setText(getString(R.string.last_update_at,
							getString(R.string.tt), df.format(rate.getTtLastUpdate())));
		} else if ("cash".equals(ttCash)) {

			((TextView) layout.findViewById(R.id.lastUpdateField))
					.setText(getString(R.string.last_update_at,
							getString(R.string.cash), df.format(rate.getCashLastUpdate())));
		}

		// Hide the buy or sell side when the bank quotes no rate for it
		if ("tt".equals(ttCash)) {

			// A zero rate means no quote for that side, so its label and input group are hidden.
			if (rate.getTtBuy() == 0) {
				layout.findViewById(R.id.buyField).setVisibility(View.GONE);
				layout.findViewById(R.id.buyGroup).setVisibility(View.GONE);
			}
			if (rate.getTtSell() == 0) {
				layout.findViewById(R.id.sellField).setVisibility(View.GONE);
				layout.findViewById(R.id.sellGroup).setVisibility(View.GONE);
			}

		} else if ("cash".equals(ttCash)) {
			if (rate.getCashBuy() == 0) {
				layout.findViewById(R.id.buyField).setVisibility(View.GONE);
				layout.findViewById(R.id.buyGroup).setVisibility(View.GONE);
			}
			if (rate.getCashSell() == 0) {
				layout.findViewById(R.id.sellField).setVisibility(View.GONE);
				layout.findViewById(R.id.sellGroup).setVisibility(View.GONE);
			}

		}

		List<String> store = Arrays.asList(getActivity().getResources()
				.getStringArray(R.array.store));

		List<String> credit = Arrays.asList(getActivity().getResources()
				.getStringArray(R.array.credit));

		// Banks not in the credit list get a visible branch link; its text and click handler are
		// set in onActivityCreated.
		if (!credit.contains(rate.getBank())) {
			branchField = layout.findViewById(R.id.branchField);
			branchField.setVisibility(View.VISIBLE);

		}

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Same CNZ test as the value filling below; both must agree so ranges and changes use the
		// same precision.
		if (rate.getCurrency().equals("CNZ")) {
			rateFormat = new DecimalFormat("#.###");
		} else {
			rateFormat = new DecimalFormat("#.#####");
		}

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"HKRPrefsFile", Context.MODE_PRIVATE);

		// For CNZ both sides show the rate against a fixed 100 HKD, e.g. a tt buy rate of 88.5
		// puts "88.5" beside "100".
		if (rate.getCurrency().equals("CNZ")) {
			if ("tt".equals(ttCash)) {
				buyForField.setText(rateFormat.format(rate.getTtBuy()));
				sellForField.setText(rateFormat.format(rate.getTtSell()));
				buyHkdField.setText("100");
				sellHkdField.setText("100");
			} else if ("cash".equals(ttCash)) {
				buyForField.setText(rateFormat.format(rate.getCashBuy()));
				sellForField.setText(rateFormat.format(rate.getCashSell()));
				buyHkdField.setText("100");
				sellHkdField.setText("100");
			}

		}

		else {

			// With the inverse preference the foreign fields get the reciprocal, e.g. a buy rate
			// of 7.8 shows 1/7.8 as 0.12821 at five decimals.
			if (prefs.getBoolean("inverse", false)) {
				if ("tt".equals(ttCash)) {
					buyForField.setText(rateFormat.format(1 / rate.getTtBuy()));
					sellForField.setText(rateFormat.format(1 / rate.getTtSell()));
				} else if ("cash".equals(ttCash)) {
					buyForField.setText(rateFormat.format(1 / rate.getCashBuy()));
					sellForField.setText(rateFormat.format(1 / rate.getCashSell()));
				}

			} else {
				// Without it the rate goes into the HKD fields and the foreign fields are not set
				// here.
				if ("tt".equals(ttCash)) {
					buyHkdField.setText(rateFormat.format(rate.getTtBuy()));
					sellHkdField.setText(rateFormat.format(rate.getTtSell()));
				} else if ("cash".equals(ttCash)) {
					buyHkdField.setText(rateFormat.format(rate.getCashBuy()));
					sellHkdField.setText(rateFormat.format(rate.getCashSell()));
				}

			}
		}

		// Watchers are attached after the initial values are set, so those setText calls do not
		// trigger them.
		buyHkdField.addTextChangedListener(new CalculateTextWatcher(this, "buy",
				"hkd", buyHkdField));
		sellHkdField.addTextChangedListener(new CalculateTextWatcher(this, "sell",
				"hkd", sellHkdField));
		buyForField.addTextChangedListener(new CalculateTextWatcher(this, "buy",
				"for", buyForField));
		sellForField.addTextChangedListener(new CalculateTextWatcher(this, "sell",
				"for", sellForField));

		buyHkdField.setOnTouchListener(new AutoSelectOnTouchListener(this,
				buyHkdField));
		sellHkdField.setOnTouchListener(new AutoSelectOnTouchListener(this,
				sellHkdField));

		buyForField.setOnTouchListener(new AutoSelectOnTouchListener(this,
				buyForField));
		sellForField.setOnTouchListener(new AutoSelectOnTouchListener(this,
				sellForField));

		// Non-null only when onCreateView made the branch link visible.
		if (branchField != null) {

			branchField.setText(Html.fromHtml("<u>"
					+ getString(R.string.branch) + "</u>"));
			branchField.setOnClickListener(new BranchClickListener(this));
		}

		// The day is computed in GMT+08:00 whatever the device's zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		df.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
		Date today = new Date();
		// Today's date is only a placeholder; both branches below overwrite it with the rate's own
		// update day.
		String lastupdate = df.format(today);

		// Any mode other than "tt" uses the cash update time.
		if ("tt".equals(ttCash)) {

			lastupdate = df.format(rate.getTtLastUpdate());
		} else {

			lastupdate = df.format(rate.getCashLastUpdate());
		}

		Bundle args = new Bundle();
		args.putString("bank", rate.getBank());
		args.putString("curr", rate.getCurrency());
		args.putString("ttcash", ttCash);
		args.putString("lastupdate", lastupdate);

		// Loader id 0; if a loader with this id already exists, for example after recreation,
		// initLoader reuses it and ignores these args.
		getLoaderManager().initLoader(0, args, this);

	}

	@Override
	public Loader<RateStatistics> onCreateLoader(int id, Bundle args) {

		return new RateStatisticsLoader(getActivity(), args);
	}

	@Override
	public void onLoaderReset(Loader<RateStatistics> loader) {

	}

	// Shows the rate ranges and the change against the loaded statistics
	public void updateRates(Loader<RateStatistics> loader, RateStatistics data) {

		// A null result skips the whole statistics section.
		if (data != null) {

			getView().findViewById(R.id.techGroup).setVisibility(View.VISIBLE);

			// A zero maximum means no range data, so that row is hidden.
			if (data.getSellMax() == 0) {
				getView().findViewById(R.id.sellRangeGroup).setVisibility(
						View.GONE);
			} else {
				((TextView) getView().findViewById(R.id.sellRangeField))
						.setText(rateFormat.format(data.getSellMin()) + " - "
								+ rateFormat.format(data.getSellMax()));

			}

			if (data.getBuyMax() == 0) {
				getView().findViewById(R.id.buyRangeGroup).setVisibility(
						View.GONE);
			} else {
				((TextView) getView().findViewById(R.id.buyRangeField))
						.setText(rateFormat.format(data.getBuyMin()) + " - "
								+ rateFormat.format(data.getBuyMax()));

			}

			// The differences stay zero when the mode is neither "tt" nor "cash".
			double buyDiff = 0;
			double buyDiffPercent = 0;
			double sellDiff = 0;
			double sellDiffPercent = 0;

			if ("tt".equals(ttCash)) {

				buyDiff = rate.getTtBuy() - data.getPreviousBuy();
				// Percent is relative to the current rate, e.g. current 7.80 and previous 7.78
				// give a diff of about 0.02 and 0.02/7.80*100, about 0.25641%.
				buyDiffPercent = buyDiff / rate.getTtBuy() * 100;
				sellDiff = rate.getTtSell() - data.getPreviousSell();
				sellDiffPercent = sellDiff / rate.getTtSell() * 100;
			} else if ("cash".equals(ttCash)) {
				buyDiff = rate.getCashBuy() - data.getPreviousBuy();
				buyDiffPercent = buyDiff / rate.getCashBuy() * 100;

				sellDiff = rate.getCashSell() - data.getPreviousSell();
				sellDiffPercent = sellDiff / rate.getCashSell() * 100;
			}

			// A zero previous rate means no earlier data, so the row is hidden instead of showing
			// the whole rate as a change.
			if (data.getPreviousSell() == 0) {
				getView().findViewById(R.id.sellChangeGroup).setVisibility(
						View.GONE);
			} else {

				// No change shows "-"; a rise gets a "+" sign and red, and a fall keeps the minus
				// sign from formatting and gets 0xFF66FF00.
				if (sellDiff == 0) {
					((TextView) getView().findViewById(R.id.sellChangeField))
							.setText("-");
				} else if (sellDiff > 0) {
					((TextView) getView().findViewById(R.id.sellChangeField))
							.setText("+" + rateFormat.format(sellDiff)
									+ " (+" + rateFormat.format(sellDiffPercent)
									+ "%)");
					((TextView) getView().findViewById(R.id.sellChangeField))
							.setTextColor(Color.RED);
				} else {

					((TextView) getView().findViewById(R.id.sellChangeField))
							.setText(rateFormat.format(sellDiff)
									+ " (" + rateFormat.format(sellDiffPercent)
									+ "%)");
					((TextView) getView().findViewById(R.id.sellChangeField))
							.setTextColor(0xFF66FF00);

				}
			}

			if (data.getPreviousBuy() == 0) {
				getView().findViewById(R.id.buyChangeGroup).setVisibility(
						View.GONE);
			} else {

				// The buy side swaps the sell colors: a rise gets 0xFF66FF00 and a fall gets red.
				if (buyDiff == 0) {
					((TextView) getView().findViewById(R.id.buyChangeField))
							.setText("-");
				} else if (buyDiff > 0) {
					((TextView) getView().findViewById(R.id.buyChangeField))
							.setText("+" + rateFormat.format(buyDiff) + " (+"
									+ rateFormat.format(buyDiffPercent)
									+ "%)");
					((TextView) getView().findViewById(R.id.buyChangeField))
							.setTextColor(0xFF66FF00);

				} else {
					((TextView) getView().findViewById(R.id.buyChangeField))
							.setText(rateFormat.format(buyDiff)+ " ("
									+ rateFormat.format(buyDiffPercent) + "%)");
					((TextView) getView().findViewById(R.id.buyChangeField))
							.setTextColor(Color.RED);

				}

			}

		}

	}

}
