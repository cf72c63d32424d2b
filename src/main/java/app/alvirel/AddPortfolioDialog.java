/*
 * A dialog for adding or editing one portfolio holding. The user picks a currency and a bank from
 * two spinners, chooses tt or cash, and enters an amount, an entry price and a date. The fields
 * curr, bank and ttCash hold the live selection: the listeners update them, and computeRateText
 * reads them to look up the current sell rate for the entry field. On the positive button the
 * input is checked, written into the same PortfolioRate, saved through RateDatabase and logged to
 * analytics. The target PortfolioFragment is then reloaded and a snackbar is shown.
 */
package app.alvirel;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.data.SpinnerAdapter;
import app.data.RateDatabase;
import com.zalrolia.hkrate.model.CurrencyItem;
import app.loaders.GroupRateLoader;
import app.util.CurrencyNames;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.PortfolioRate;
import com.zalrolia.hkrate.model.Rate;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AddPortfolioDialog extends DialogFragment {

    /**
     * Whether forButton is checked decides, at save time, whether the typed amount is stored as is
     * or divided by the entry price.
     */
    private EditText amountField, entryField;
    private RadioButton forButton;
    /**
     * ttCash is set to "tt" or "cash" by the radio group, and curr and bank hold codes from the
     * currency and bank arrays; computeRateText and the save both read these three.
     */
    private String ttCash, curr, bank;
    /**
     * The date chosen for the holding; month is zero-based as in Calendar.MONTH and is shown plus
     * one.
     */
    private int year, month, day;
    private String[] currencies, banks;
    private PortfolioRate portfolio;
    /**
     * The amount is shown with at most two decimals, so 1000.5 shows as "1000.5" and 12.345 is
     * rounded to two places.
     */
    private DecimalFormat amountFormat = new DecimalFormat("#.##");
    /**
     * Rates are shown with at most five decimals, so a sell rate of 0.92345678 becomes "0.92346".
     */
    private DecimalFormat rateFormat = new DecimalFormat("#.#####");
    /**
     * Bound to the looper of the thread that builds the fragment, which is where the delayed price
     * restore runs.
     */
    private final Handler handler = new Handler();

    /**
     * Starts from an empty PortfolioRate, so curr and bank stay null until onCreateDialog gives
     * them the first array entries.
     */
    public AddPortfolioDialog() {
        this(new PortfolioRate());
    }

    /**
     * The given item is the object the save mutates and stores, so editing an existing holding
     * updates that same instance.
     */
    public AddPortfolioDialog(PortfolioRate item) {
        portfolio = item;
        ttCash = item.getTtCash();
        curr = item.getCurr();
        bank = item.getBank();
        // Kept in the arguments too: a dialog that the system rebuilds with the no-argument
        // constructor takes the item back from them in onCreate.
        Bundle args = new Bundle();
        args.putParcelable("portfolio", item);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fields are reloaded only when the fragment is being recreated; on a fresh start the
        // constructor has already set them.
        if (savedInstanceState != null) {
            portfolio = getArguments().getParcelable("portfolio");
            ttCash = portfolio.getTtCash();
            curr = portfolio.getCurr();
            bank = portfolio.getBank();
        }
    }

    /**
     * Looks up the stored rate for the current curr, bank and ttCash. It takes the cash sell rate
     * when ttCash is "cash" and the tt sell rate otherwise. The result is an empty string when
     * there is no rate or the sell rate is zero or negative, and the save treats an empty string
     * as "rate not available".
     */
    private String computeRateText() {
        final RateDatabase dbInstance = RateDatabase.getInstance(getActivity());
        final Rate rate = dbInstance.getRate(curr, bank, ttCash);
        String rateText = "";
        if (rate != null) {
            double sellRate = 0;
            if ("cash".equals(ttCash)) {
                sellRate = rate.getCashSell();
            } else {
                sellRate = rate.getTtSell();
            }
            if (sellRate > 0) {
                rateText = rateFormat.format(sellRate);
            }
        }
        return rateText;
    }

    /**
     * Overwrites anything the user typed in the entry field.
     */
    private void updateEntryText() {
        entryField.setText(computeRateText());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.addportfolio, null);
        forButton = dialogView.findViewById(R.id.for_button);
        amountField = dialogView.findViewById(R.id.amount);
        entryField = dialogView.findViewById(R.id.entry);
        ArrayList<CurrencyItem> currList = new ArrayList<>();
        final Spinner currSpinner = dialogView.findViewById(R.id.curr_spinner);
        currencies = getActivity().getResources().getStringArray(R.array.currency);
        // Only a new item has no currency; it then defaults to the first one in the array.
        if (curr == null) {
            curr = currencies[0];
        }
        // The bank is defaulted before any spinner is set: a spinner may report its selection at
        // once (as under Robolectric), and the rate lookup then needs both codes.
        banks = getActivity().getResources().getStringArray(R.array.bank);
        if (bank == null) {
            bank = banks[0];
        }
        // Each spinner row carries the code together with its display name from CurrencyNames, in
        // array order, so a position maps straight back to currencies.
        for (int i = 0; i < currencies.length; ++i) {
            CurrencyItem item = new CurrencyItem();
            item.setCode(currencies[i]);
            item.setName(CurrencyNames.getName(getActivity(), currencies[i]));
            currList.add(item);
        }
        SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), currList, GroupRateLoader.RateGroup.CURR);
        currSpinner.setAdapter(adapter);
        // Spinners also report their initial selection after layout, so this runs once on open; it
        // fills in the current rate unless a stored price is kept, which only a real change replaces.
        currSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // The comparison is made against curr before it is reassigned. The callback that
                // follows setSelection finds the same code, so changed is false and a stored
                // non-zero price survives.
                boolean changed = !currencies[position].equals(curr);
                curr = currencies[position];
                // The button label follows the selected currency code.
                forButton.setText(currencies[position]);
                if (changed || portfolio.getPrice() == 0) {
                    updateEntryText();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Finds the spinner position of curr. If the code is not in the array, the loop ends with
        // index equal to the length and falls back to 0; the first callback then sees a different
        // code and refreshes the entry field.
        int index = 0;
        for (index = 0; index < currencies.length; ++index) {
            if (currencies[index].equals(curr)) {
                break;
            }
        }
        if (index == currencies.length) {
            index = 0;
        }
        currSpinner.setSelection(index);
        List<CurrencyItem> bankList = new ArrayList<>();
        final Spinner bankSpinner = dialogView.findViewById(R.id.bank_spinner);
        for (int i = 0; i < banks.length; ++i) {
            CurrencyItem item = new CurrencyItem();
            item.setCode(banks[i]);
            item.setName(CurrencyNames.getName(getActivity(), banks[i]));
            bankList.add(item);
        }
        SpinnerAdapter bankAdapter = new SpinnerAdapter(getActivity(), bankList, GroupRateLoader.RateGroup.BANK);
        bankSpinner.setAdapter(bankAdapter);
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                // Same rule as the currency spinner: only a real change of bank, or a zero stored
                // price, refreshes the entry field.
                boolean changed = !banks[position].equals(bank);
                bank = banks[position];
                if (changed || portfolio.getPrice() == 0) {
                    updateEntryText();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Same lookup for the bank, reusing index, with a fallback to the first bank.
        index = 0;
        for (index = 0; index < banks.length; ++index) {
            if (banks[index].equals(bank)) {
                break;
            }
        }
        if (index == banks.length) {
            index = 0;
        }
        bankSpinner.setSelection(index);
        RadioGroup group = dialogView.findViewById(R.id.tt_cash_group);
        // The button is checked before the listener is attached, so restoring the type does not
        // recompute the entry. A value other than "tt" or "cash" leaves both buttons unchecked.
        if ("tt".equals(ttCash)) {
            RadioButton button = dialogView.findViewById(R.id.tt_button);
            button.setChecked(true);
        } else if ("cash".equals(ttCash)) {
            RadioButton button = dialogView.findViewById(R.id.cash_button);
            button.setChecked(true);
        }

        // Unlike the spinners, any change of type recomputes the entry field, replacing a stored
        // price. An id that matches neither button leaves ttCash as it is but still recomputes.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int id) {
                if (id == R.id.cash_button) {
                    ttCash = "cash";
                } else if (id == R.id.tt_button) {
                    ttCash = "tt";
                }
                updateEntryText();
            }
        });

        // A zero amount, as on a new item, leaves the field empty.
        if (portfolio.getAmount() != 0) {
            amountField.setText(amountFormat.format(portfolio.getAmount()));
        }
        // Puts a stored price in the entry field, whenever the spinners' initial callbacks come: they
        // leave it alone. A zero price keeps the current rate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (portfolio.getPrice() != 0) {
                    entryField.setText(rateFormat.format(portfolio.getPrice()));
                }
            }
        }, 200);

        // The date defaults to today, or to the item's stored time when it has one.
        final Calendar today = Calendar.getInstance();
        if (portfolio.getTime() != null) {
            today.setTime(portfolio.getTime());
        }
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        day = today.get(Calendar.DAY_OF_MONTH);
        final EditText entryDate = dialogView.findViewById(R.id.entry_date);
        // Written unpadded as year-month-day, with the zero-based month shifted up by one.
        entryDate.setText(year + "-" + (month + 1) + "-" + day);
        entryDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the date currently held in the fields, and its callback
                // stores the picked date back into them.
                final DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String value = year + "-" + (month + 1) + "-" + dayOfMonth;
                        entryDate.setText(value);
                        AddPortfolioDialog.this.year = year;
                        AddPortfolioDialog.this.month = month;
                        AddPortfolioDialog.this.day = dayOfMonth;
                    }
                }, AddPortfolioDialog.this.year, AddPortfolioDialog.this.month, AddPortfolioDialog.this.day);
                // Future days cannot be picked. The save still rejects a future date on its own.
                dialog.getDatePicker().setMaxDate(new Date().getTime());
                dialog.show();
            }
        });

        // The positive button gets no listener here; its click handler is set in onShow instead.
        // Failed validation can then return without the default dismiss closing the dialog.
        builder.setTitle(R.string.portfolio).setIcon(R.drawable.outline_savings_white_24)
                .setView(dialogView).setPositiveButton(R.string.buy_btn, null).setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInter) {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An unparseable or empty field leaves its value at 0, and the checks
                        // below reject that. Amount is checked first, then entry, then rate
                        // availability.
                        double entry = 0.0, amount = 0.0;
                        try {
                            entry = Double.parseDouble(entryField.getText().toString());
                        } catch (NumberFormatException ignored) {
                        }
                        try {
                            amount = Double.parseDouble(amountField.getText().toString());
                        } catch (NumberFormatException ignored) {
                        }
                        if (amount <= 0.0) {
                            Toast.makeText(getActivity(), R.string.invalid_amount, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (entry <= 0.0) {
                            Toast.makeText(getActivity(), R.string.invalid_entry, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Saving is refused when no current rate exists for the selection, even if
                        // an entry price was typed.
                        String cmpRate = computeRateText();
                        if (cmpRate.equals("")) {
                            Toast.makeText(getActivity(), R.string.rate_not_available, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The amount was not entered in the selected currency; convert it with the entry rate
                        if (!forButton.isChecked()) {
                            if (curr.equals("CNZ")) {
                                amount /= (100.0 / entry);
                            } else {
                                amount /= entry;
                            }
                        }
                        // set keeps the current time of day, so today's date is not after the
                        // later Calendar.getInstance() and passes the check, while any future day
                        // fails it.
                        Calendar for_date = Calendar.getInstance();
                        for_date.set(year, month, day);
                        if (for_date.after(Calendar.getInstance())) {
                            Toast.makeText(getActivity(), R.string.invalid_date, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The save writes into the instance handed to the constructor, so an
                        // edited holding changes in place before it is stored.
                        portfolio.setAmount(amount);
                        portfolio.setPrice(entry);
                        portfolio.setCurr(curr);
                        portfolio.setBank(bank);
                        portfolio.setTtCash(ttCash);
                        portfolio.setTime(for_date.getTime());
                        RateDatabase.getInstance(getActivity()).savePortfolioRate(portfolio);
                        Bundle bundle = new Bundle();
                        // The event's RATE parameter is the bank and the currency joined by a
                        // hyphen.
                        bundle.putString("RATE", portfolio.getBank() + "-" + portfolio.getCurr());
                        FirebaseAnalytics.getInstance(getActivity()).logEvent("PORTFOLIO", bundle);
                        // Only a target of type PortfolioFragment is told to reload its data.
                        if (getTargetFragment() instanceof PortfolioFragment) {
                            ((PortfolioFragment) getTargetFragment()).loadData();
                        }
                        // The dialog is dismissed before the snackbar, which is anchored to the
                        // activity's content view. Any exception while building the snackbar is
                        // swallowed; the holding has already been saved by then.
                        AddPortfolioDialog.this.dismiss();
                        try {
                            Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                                    getString(R.string.port_added, CurrencyNames.getName(getActivity(), bank) + " - " + curr + " " + amount + "@" + entry), Snackbar.LENGTH_SHORT);
                            snackbar.show();
                        } catch (Exception ex) {
                        }
                    }
                });
            }
        });
        return dialog;
    }
}
