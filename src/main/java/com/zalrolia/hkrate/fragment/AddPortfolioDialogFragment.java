/*
 * Builds an alert dialog for entering a portfolio position, with currency and bank spinners, a
 * TT/cash choice, an amount, an entry price and an entry date, all prefilled from the
 * PortfolioRate passed in. The current choices live in the fields currency, bank, ttCash and
 * year/month/day, and each listener object gets this fragment so it can reach them. computePrice
 * looks up the stored rate for the current currency, bank and TT/cash choice, and updateEntry
 * writes it into the entry field. The positive button gets no click listener here; the dialog gets
 * a show listener that receives it.
 */
package com.zalrolia.hkrate.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.adapter.ItemSpinnerAdapter;
import com.zalrolia.hkrate.adapter.RateDatabase;
import com.zalrolia.hkrate.loader.RateType;
import com.zalrolia.hkrate.model.CurrencyItem;
import com.zalrolia.hkrate.model.PortfolioRate;
import com.zalrolia.hkrate.model.Rate;
import com.zalrolia.hkrate.util.BankNames;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddPortfolioDialogFragment extends DialogFragment {
    /**
     * Up to two decimals with trailing zeros dropped, e.g. 1500.50 shows as "1500.5" and 100.0 as
     * "100".
     */
    private DecimalFormat amountFormat = new DecimalFormat("#.##");
    /**
     * Up to five decimals, e.g. 7.8123456 shows as "7.81235".
     */
    DecimalFormat rateFormat = new DecimalFormat("#.#####");
    /**
     * Created with the fragment and later used to post the entry price update 200 ms after the
     * dialog is built.
     */
    private final Handler handler = new Handler();

    /**
     * The position being edited; the constructor copies its TT/cash, currency and bank into the
     * fields below.
     */
    final PortfolioRate portfolioRate;
    RadioButton forButton;
    EditText amountInput;
    EditText entryInput;

    /**
     * A null value here means onCreateDialog falls back to a default.
     */
    String ttCash;
    String currency;
    String bank;
    /**
     * month is zero-based, as Calendar.MONTH returns it.
     */
    int year;
    int month;
    int day;

    String[] currencies;
    String[] banks;

    /**
     * A fragment with a non-default constructor: if the system recreates it, it uses the no-arg
     * constructor, so the passed-in rate is replaced by an empty one.
     */
    @SuppressLint("ValidFragment")
    public AddPortfolioDialogFragment(PortfolioRate portfolioRate) {
        super();
        this.portfolioRate = portfolioRate;
        ttCash = portfolioRate.getTtCash();
        currency = portfolioRate.getCurr();
        bank = portfolioRate.getBank();
    }

    /**
     * Starts from an empty PortfolioRate, so fields take whatever its getters return.
     */
    public AddPortfolioDialogFragment() {
        this(new PortfolioRate());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null root is used because the dialog supplies the container.
        @SuppressLint("InflateParams") final View view = inflater.inflate(R.layout.addportfolio, null);

        forButton = view.findViewById(R.id.for_button);
        amountInput = view.findViewById(R.id.amount);
        entryInput = view.findViewById(R.id.entry);

        //setup up currency spinner
        final Spinner currSpinner = view.findViewById(R.id.curr_spinner);
        List<CurrencyItem> currItems = new ArrayList<>();
        currencies = getActivity().getResources().getStringArray(R.array.currency);
        // A missing currency falls back to the first entry of the currency array.
        if (currency == null)
            currency = currencies[0];
        for (int i = 0; i < currencies.length; i++) {
            CurrencyItem item = new CurrencyItem();
            item.setCode(currencies[i]);
            item.setName(BankNames.getDisplayName(getActivity(), currencies[i]));
            currItems.add(item);
        }

        ItemSpinnerAdapter currAdapter = new ItemSpinnerAdapter(getActivity(), currItems, RateType.CURR);
        currSpinner.setAdapter(currAdapter);
        currSpinner.setOnItemSelectedListener(new CurrencySelectListener(this));
        // Finds the spinner position of the current currency; if none matches, index stays 0 and
        // the first entry is selected.
        int index = 0;
        for (int i = 0; i < currencies.length; i++) {
            if (currencies[i].equals(currency)) {
                index = i;
                break;
            }
        }
        currSpinner.setSelection(index);

        //setup up bank spinner
        final Spinner bankSpinner = view.findViewById(R.id.bank_spinner);
        List<CurrencyItem> bankItems = new ArrayList<>();
        banks = getActivity().getResources().getStringArray(R.array.bank);
        // A missing bank falls back to the first entry of the bank array.
        if (bank == null)
            bank = banks[0];
        for (int i = 0; i < banks.length; i++) {
            CurrencyItem item = new CurrencyItem();
            item.setCode(banks[i]);
            item.setName(BankNames.getDisplayName(getActivity(), banks[i]));
            bankItems.add(item);
        }
        ItemSpinnerAdapter bankAdapter = new ItemSpinnerAdapter(getActivity(), bankItems, RateType.BANK);
        bankSpinner.setAdapter(bankAdapter);
        bankSpinner.setOnItemSelectedListener(new BankSelectListener(this));
        // Same search as for currency; with no match, the first bank is selected.
        index = 0;
        for (int i = 0; i < banks.length; i++) {
            if (banks[i].equals(bank)) {
                index = i;
                break;
            }
        }
        bankSpinner.setSelection(index);

        RadioGroup group = view.findViewById(R.id.tt_cash_group);
        // Any value other than "tt" or "cash", including null, checks neither button here.
        if ("tt".equals(ttCash)) {
            RadioButton button = view.findViewById(R.id.tt_button);
            button.setChecked(true);
        }
        else if ("cash".equals(ttCash)) {
            RadioButton button = view.findViewById(R.id.cash_button);
            button.setChecked(true);
        }
        group.setOnCheckedChangeListener(new TtCashGroupListener2(this));

        // An amount of 0 counts as unset, so the field is left empty.
        if (portfolioRate.getAmount() != 0) {
            amountInput.setText(amountFormat.format(portfolioRate.getAmount()));
        }

        handler.postDelayed(new EntryPriceUpdater(this), 200);

        Calendar cal = Calendar.getInstance();
        // With no stored time, the date defaults to today.
        if (portfolioRate.getTime() != null)
            cal.setTime(portfolioRate.getTime());
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);

        final EditText entryDate = view.findViewById(R.id.entry_date);
        // Adds 1 because Calendar months start at 0, e.g. month 2 shows as 3, giving text like
        // year-3-5 with no zero padding.
        entryDate.setText(year + "-" + (month + 1) + "-" + day);
        entryDate.setOnClickListener(new DatePickerListener(this, entryDate));

        builder.setTitle(R.string.portfolio).setView(view)
                .setPositiveButton(R.string.buy_btn, null)
                .setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(this, dialog));
        return dialog;
    }

    final void updateEntry() {
        entryInput.setText(computePrice());
    }

    /**
     * Returns "" when no rate is stored or the chosen price is not positive. The cash rate is used
     * only when ttCash is "cash"; otherwise, including null, the TT rate is used, e.g. a TT rate
     * of 7.8 gives "7.8".
     */
    final String computePrice() {
        String priceText = "";
        RateDatabase db = RateDatabase.getInstance(getActivity());
        Rate rate = db.getRate(currency, bank, ttCash);

        if (rate != null) {
            double price = "cash".equals(ttCash) ? rate.getCashRate() : rate.getTtRate();
            if (price > 0)
                priceText = rateFormat.format(price);
        }

        return priceText;
    }
}
