package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolia.hkrate.R;

import java.text.DecimalFormat;
import java.util.List;

import com.zalrolia.hkrate.model.HistoryRate;

/**
 * Rows of one currency's rate history. Each nonzero sell, buy and middle value is shown either as
 * stored or inverted (1/rate), depending on the "inverse" preference.
 */
public class HistoryRateAdapter extends FilterableListAdapter {

	public LayoutInflater inflater;
    public Context context;
	public SharedPreferences prefs;
	public String currency;
	public boolean inverse;
	public DecimalFormat format;
	
	public HistoryRateAdapter(Context context, List<HistoryRate> items,
			String currencyCode) {
		super(context, 0, items);
		
		this.context = context;
		this.currency = currencyCode;
		
		inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		prefs = context.getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
		inverse = prefs.getBoolean("inverse", false);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Pick up the object for this row
		HistoryRate item = (HistoryRate) this.getItem(position);
		// Check for recycled view, if null, inflate a new one
		LinearLayout layout;
		if (convertView == null) {
			layout = new LinearLayout(this.getContext());
			inflater.inflate(R.layout.historyrate, layout, true);
		} else {
			layout = (LinearLayout) convertView;
		}

		// Set the individual fields of the row
		TextView dateField = layout.findViewById(R.id.dateField);
		TextView sellField = layout.findViewById(R.id.sellField);
		TextView buyField = layout.findViewById(R.id.buyField);
		TextView middleField = layout.findViewById(R.id.middleField);

		dateField.setText(item.getDate());
		// The pattern follows the flag as last read, which notifyDataSetChanged refreshes.
		// Inverted KRW and IDR values get fewer decimals than other currencies.
		if(inverse)
		{
			if(currency.equals("KRW")) {
				format = new DecimalFormat("#.###");
			}
			else if(currency.equals("IDR")) {
				format = new DecimalFormat("#.##");
			} else {
				// For example, 1/0.0123 prints as 81.3008.
				format = new DecimalFormat("#.####");
			}
		}
		else
		{
			format = new DecimalFormat("#.#####");
		}
		// A recycled row may hold another entry's values, so a zero value shows blank.
		sellField.setText("");
		buyField.setText("");
		middleField.setText("");
		// A zero value is skipped, so the inverted branch never divides by zero.
		if(item.getSell() !=0) {
			// "CNZ" is always shown as stored, even when inverse is on.
			if( inverse && !currency.equals("CNZ"))
				sellField.setText(format.format(1/item.getSell() ));
			else
				sellField.setText(format.format(item.getSell() ));
		}
		if(item.getBuy() !=0) {
			if( inverse && !currency.equals("CNZ"))
				buyField.setText(format.format(1/item.getBuy() ));
			else
				buyField.setText(format.format(item.getBuy() ));
		}
		if(item.getMiddle() !=0) {
			if( inverse && !currency.equals("CNZ"))
				middleField.setText(format.format(1/item.getMiddle() ));
			else
				middleField.setText(format.format(item.getMiddle() ));
		}
		return layout;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Re-read before super so that the redraw it starts uses the current setting.
		inverse = prefs.getBoolean("inverse", false);
		super.notifyDataSetChanged();
	}
}
