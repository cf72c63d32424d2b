/*
 * Fills the rows of a rate list owned by a BaseRateFragment. On each getView, the fragment's sort
 * mode chooses the label: the bank name and icon for CURR, the currency code and name with its
 * icon for BANK, and no label for other modes. The fragment's "tt" or "cash" choice chooses which
 * pair of sell and buy rates and which update time are shown. The inverse flag is read from
 * preferences at construction and again on every notifyDataSetChanged. When it is set, it turns
 * the rates of currencies other than CNZ into their reciprocals.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.Rate;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.alvirel.BaseRateFragment;
import app.util.CurrencyNames;
import app.util.DisplayUtils;

public class RateAdapter extends FilterableListAdapter {

	public final LayoutInflater inflater;
    public final Context context;
	/**
	 * Queried on every getView, so a change of sort mode or of tt and cash takes effect once the
	 * list redraws.
	 */
	public final BaseRateFragment fragment;
	public final SharedPreferences prefs;
	public final SimpleDateFormat updateFormat;
	public boolean inverse;
	
	public RateAdapter(Context context, List<Rate> items, BaseRateFragment fragment) {
		super(context, 0, items);
		
		this.context = context;
		this.fragment = fragment;

		updateFormat = new SimpleDateFormat("dd/M HH:mm", Locale.ENGLISH);
		inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		prefs = context.getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
		inverse = prefs.getBoolean("inverse", false);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Pick up the object for this row
		Rate item = (Rate) this.getItem(position);
		NumberFormat format;
		Drawable flag;
		// Stays null for sort modes other than CURR and BANK, which leaves the name field empty.
		SpannableString name = null;
		
		// Check for recycled view, if null, inflate a new one
		LinearLayout layout;
		if (convertView == null) {
			layout = new LinearLayout(this.getContext());
			inflater.inflate(R.layout.rate, layout, true);
		} else {
			layout = (LinearLayout) convertView;
		}

		// Set the individual fields of the row
		TextView nameField = layout.findViewById(R.id.nameField);
		TextView sellField = layout.findViewById(R.id.sellField);
		TextView buyField = layout.findViewById(R.id.buyField);
		TextView updateField = layout.findViewById(R.id.updateField);
		
		String currencyCode = item.getCurr();

		switch(fragment.getSortMode()) {
			case CURR :
				name = new SpannableString("  " + CurrencyNames.getDisplayName(context,item.getBank()));
				flag = CurrencyNames.getIcon(context, item.getBank().toLowerCase(Locale.ENGLISH));
				break;
			case BANK :
				name = new SpannableString("  " + item.getCurr()
						+ "/" + CurrencyNames.getDisplayName(context, item.getCurr()));
				flag = CurrencyNames.getIcon(context, item.getCurr().toLowerCase(Locale.ENGLISH));
				break;
			default :
				flag = null;
				break;
		}
		
		// The icon replaces the first of the two leading spaces, at span 0 to 1, and is scaled to
		// a 21 dp square.
		if (flag != null && name != null) {
			int size = DisplayUtils.dpToPx(getContext(), 21);
			Bitmap bitmap = ((BitmapDrawable) flag).getBitmap();
			Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, size,
					size, true);
			ImageSpan iSpan = new ImageSpan(context, bitmapResized);
			name.setSpan(iSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		nameField.setText(name);
		
		// Decimal places follow the same rule as in the portfolio rows: inverted KRW 3, IDR 2,
		// others 4; not inverted CNZ 3, others 5.
		if(inverse)
		{
			if(currencyCode.equals("KRW")) {
				format = new DecimalFormat("#.###");
			}
			else if(currencyCode.equals("IDR")) {
				format = new DecimalFormat("#.##");
			} else {
				format = new DecimalFormat("#.####");
			}
		}
		else 
		{
			if(currencyCode.equals("CNZ")) {
				format = new DecimalFormat("#.###");
			} else {
				format = new DecimalFormat("#.#####");
			}
		}
		
		// Any value other than "tt" or "cash" leaves the sell, buy and update fields unchanged.
		if("tt".equals(fragment.getTtCash())){
			// A zero rate shows as blank, and the explicit empty text also clears a value left in
			// a recycled row. An inverted non-CNZ sell rate of 0.1254 becomes 1/0.1254 = 7.97448…,
			// shown as "7.9745".
			if(item.getTtSell() !=0) {
				if( inverse && !currencyCode.equals("CNZ"))
					sellField.setText(format.format(1/item.getTtSell() ));
				else
					sellField.setText(format.format(item.getTtSell() ));
			} else {
				sellField.setText("");
			}
			if(item.getTtBuy() !=0) {
				if( inverse && !currencyCode.equals("CNZ"))
					buyField.setText(format.format(1/item.getTtBuy() ));
				else
					buyField.setText(format.format(item.getTtBuy() ));
			} else {
				buyField.setText("");
			}
			// Uses the TT time, and the cash branch uses the cash time, so the time shown matches
			// the pair of rates shown.
			updateField.setText(updateFormat.format(item.getTtTime()));
		} else if("cash".equals(fragment.getTtCash())){
			if(item.getCashSell() !=0) {
				if( inverse && !currencyCode.equals("CNZ"))
					sellField.setText(format.format(1/item.getCashSell() ));
				else
					sellField.setText(format.format(item.getCashSell() ));
			} else {
				sellField.setText("");
			}
			if(item.getCashBuy() !=0) {
				if( inverse && !currencyCode.equals("CNZ"))
					buyField.setText(format.format(1/item.getCashBuy() ));
				else
					buyField.setText(format.format(item.getCashBuy() ));
			} else {
				buyField.setText("");
			}
			updateField.setText(updateFormat.format(item.getCashTime()));
		}
		
		return layout;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// The flag is reread before the superclass call so the redrawn rows use the current
		// preference.
		inverse = prefs.getBoolean("inverse", false);
		super.notifyDataSetChanged();
	}
}
