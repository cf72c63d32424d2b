/*
 * Shows CurrencyItem entries in a spinner. The closed spinner uses the spinner layout and the
 * dropdown uses the spinner_item layout, and both pass through bindView. In bindView, the group
 * given at construction decides whether the text is "code/name" (CURR) or only the name, and a
 * flag icon is shown when one is found for the lower-cased code.
 */
package app.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrolia.hkrate.R;

import java.util.List;
import java.util.Locale;

import app.loaders.GroupRateLoader;
import com.zalrolia.hkrate.model.CurrencyItem;
import app.util.CurrencyNames;

public class SpinnerAdapter extends FilterableListAdapter {

	public LayoutInflater inflater;
	public GroupRateLoader.RateGroup mode;
	
	/**
	 * Adapter for Spinner
	 */
	public SpinnerAdapter(Context context, List<CurrencyItem> items, GroupRateLoader.RateGroup group) {
		super(context, 0, items);
		this.mode = group;
		inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        if (view == null) {
	        // A passed-in view is reused as is, so the dropdown only receives views of its own
	        // layout.
	        view = inflater.inflate(R.layout.spinner_item, parent, false);
        } 
		return bindView(position, view);
    }

	@Override
    public View getView(int position, View view, ViewGroup parent) {
		
        if (view == null) {
        	view = inflater.inflate(R.layout.spinner, parent, false);
        } 
		return bindView(position, view);
    }

	public View bindView(int position, View view) {
		
		TextView text = view.findViewById(R.id.textView1);
		
		CurrencyItem currencyItem = (CurrencyItem) this.getItem(position);
		
		String name = currencyItem.getName();
		
		// CURR shows "code/name"; other groups show only the name.
		if(mode == GroupRateLoader.RateGroup.CURR)
			text.setText(currencyItem.getCode() + "/" + currencyItem.getName());
		else
			text.setText(name);

		ImageView img = view.findViewById(R.id.imageView1);
		// The icon is hidden before the lookup, so a reused view whose code has no icon does not
		// keep the previous item's image.
		img.setVisibility(View.GONE);
		Drawable flag = CurrencyNames.getIcon(this.getContext(), currencyItem.getCode().toLowerCase(Locale.ENGLISH));

		if (flag != null) {
			img.setImageDrawable(flag);
			img.setVisibility(View.VISIBLE);
		}
        return view;
    }
}
