/*
 * Builds the rows of a portfolio list, where each row shows the currency and bank labels with
 * scaled icons, the amount held, the current buy rate, the value, and the profit or loss coloured
 * by its sign. The row at expandedPosition is built from a detail layout that also shows entry
 * rate, cost, percentage change and entry date, and it fades in. toggleExpanded moves or clears
 * that position and then calls notifyDataSetChanged, which rereads the "inverse" preference before
 * the list redraws. When that flag is set, rates of currencies other than CNZ are shown as 1
 * divided by the stored rate.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.PortfolioRate;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.util.CurrencyNames;
import app.util.DisplayUtils;

public class PortfolioRateAdapter extends FilterableListAdapter {

	public LayoutInflater inflater;
    public Context context;
	public SharedPreferences prefs;

	/**
	 * Groups thousands and keeps at most two decimals, so 1234567.891 becomes "1,234,567.89".
	 */
	public DecimalFormat amountFormat = new DecimalFormat("#,###,###.##");
    /**
     * The negative subpattern puts the sign before the dollar sign, so -12.5 becomes "-$12.5" and
     * 12.5 becomes "+$12.5".
     */
    public DecimalFormat signedMoneyFormat = new DecimalFormat("+$#,###,###.##;-$#,###,###.##");
    /**
     * The percent suffix multiplies by 100, so 0.0505 becomes "+5.05%".
     */
    public DecimalFormat signedPercentFormat = new DecimalFormat("+#,###,###.##%;-#,###,###.##%");

    /**
     * Reassigned for each row in getView from that row's currency and the inverse flag, then used
     * for both the buy and entry rates of that row.
     */
    public DecimalFormat rateFormat;
    public SimpleDateFormat updateFormat;
    public SimpleDateFormat entryDateFormat;
    public boolean inverse;
	/**
	 * -1 matches no position, so no row is expanded; only one position is held at a time.
	 */
	public int expandedPosition = -1;
	
	public PortfolioRateAdapter(Context context, List<PortfolioRate> items) {
		super(context, 0, items);
		
		this.context = context;
        this.updateFormat = new SimpleDateFormat("dd/M HH:mm", Locale.ENGLISH);
        this.entryDateFormat = new SimpleDateFormat("yyyy-M-d", Locale.ENGLISH);
		
		inflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		prefs = context.getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
		inverse = prefs.getBoolean("inverse", false);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Pick up the object for this row
		PortfolioRate item = (PortfolioRate) this.getItem(position);
		
		// Check for recycled view, if null, inflate a new one
		LinearLayout layout;

		// The expanded row gets a fresh view with the detail layout instead of a recycled one, and
		// the true tag marks it so it is not later reused as a plain row.
		if(position == expandedPosition) {
			layout = new LinearLayout(this.getContext());
			inflater.inflate(R.layout.portratedetails, layout, true);

	    	layout.setTag(true);
	    	
	    	AnimationSet set = new AnimationSet(true);
	        
	        Animation animation = new AlphaAnimation(0.0f, 1.0f);
	        animation.setDuration(200);
	        set.addAnimation(animation);
	        
	        LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
	        layout.setLayoutAnimation(controller);
		}
		else
		{
			// A recycled view is reused only if it has amountField and is not tagged as a detail
			// row; otherwise a plain row is inflated, so a detail view never shows up in a
			// collapsed position.
			if (convertView == null || 
					convertView.findViewById(R.id.amountField) == null || 
					(convertView.getTag() != null && 
					(Boolean)convertView.getTag()==true )) {

				layout = new LinearLayout(this.getContext());
				inflater.inflate(R.layout.portrate, layout, true);
			} else {
				layout = (LinearLayout) convertView;
			}
		}
			
		// Set the individual fields of the row
		TextView nameField = layout.findViewById(R.id.nameField);
		TextView amountField = layout.findViewById(R.id.amountField);
		TextView buyField = layout.findViewById(R.id.buyField);
		TextView valueField = layout.findViewById(R.id.valueField);
		TextView paLField = layout.findViewById(R.id.paLField);
		TextView updateField = layout.findViewById(R.id.updateField);
		
		String curr = item.getCurr();
		// Any value other than "tt" gets the cash label.
		String ttCash = " (" + (item.getTtCash().equals("tt") ? context.getString(R.string.tt)
				: context.getString(R.string.cash)) + ")";
		
		String infoText = CurrencyNames.getDisplayName(context,item.getBank()) + ttCash;

		// The first of the two leading spaces is replaced by the icon span set below, and the
		// second keeps a gap between icon and text.
		SpannableString currency = new SpannableString(
				"  " + curr + "/" + CurrencyNames.getDisplayName(context, item.getCurr()));
		SpannableString info = new SpannableString("  " + infoText);
		
		// Icons are looked up by lower-case code; when none is found, the label is shown without
		// an image.
		Drawable currFlag = CurrencyNames.getIcon(context, item.getCurr().toLowerCase(Locale.ENGLISH));
		Drawable infoFlag = CurrencyNames.getIcon(context, item.getBank().toLowerCase(Locale.ENGLISH));
		// Converts 21 dp to pixels, and the icons are scaled to a square of that size.
		int size = DisplayUtils.dpToPx(getContext(), 21);

		if (currFlag != null) {
			Bitmap bitmap = ((BitmapDrawable) currFlag).getBitmap();
			Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, size, size, true);
			ImageSpan iSpan = new ImageSpan(context, bitmapResized);
			currency.setSpan(iSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (infoFlag != null) {
			Bitmap bitmap = ((BitmapDrawable) infoFlag).getBitmap();
			bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
			ImageSpan iSpan = new ImageSpan(context, bitmap);
			info.setSpan(iSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		nameField.setText(TextUtils.concat(currency, "  ", info));
		
		// Inverted, KRW gets 3 decimals, IDR 2 and others 4; otherwise CNZ gets 3 and others 5.
		// For example, an inverted KRW buy rate of 0.0058 becomes 1/0.0058 = 172.41379…, shown as
		// "172.414".
		if(inverse)
		{
			if(curr.equals("KRW")) {
				rateFormat = new DecimalFormat("#.###");
			}
			else if(curr.equals("IDR")) {
				rateFormat = new DecimalFormat("#.##");
			} else {
				rateFormat = new DecimalFormat("#.####");
			}
		}
		else 
		{
			if(curr.equals("CNZ")) {
				rateFormat = new DecimalFormat("#.###");
			} else {
				rateFormat = new DecimalFormat("#.#####");
			}
		}
		
		double cost = item.getCost();
        double value = item.getValue();

        amountField.setText(amountFormat.format(item.getAmount()));
		
		// CNZ is never inverted, even when the flag is set.
		if( inverse && !curr.equals("CNZ"))
			buyField.setText(rateFormat.format(1d/item.getCurrentBuy() ));
		else
			buyField.setText(rateFormat.format(item.getCurrentBuy() ));

        valueField.setText("$"+amountFormat.format(value) );
        // Value minus cost, so a cost of 1000 and a value of 1050.5 give "+$50.5", drawn in green.
        paLField.setText(signedMoneyFormat.format(value-cost));
		if(cost > value)
			paLField.setTextColor(0xFFFF0000);
		else if (cost < value)
			paLField.setTextColor(0xFF66FF00);
		else
			paLField.setTextColor(getContext().getResources().getColor(R.color.text_light));
		updateField.setText(updateFormat.format(item.getCurrentTime()));

        // The entry, cost, change and entry date fields exist only in the detail layout, so they
        // are filled under the same condition that chose it.
        if(position == expandedPosition) {
        	TextView entryField = layout.findViewById(R.id.entryField);
        	TextView costField = layout.findViewById(R.id.costField);
        	TextView changeField = layout.findViewById(R.id.changeField);
        	TextView entryDateField = layout.findViewById(R.id.entryDateField);

        	if( inverse && !curr.equals("CNZ"))
        		entryField.setText(rateFormat.format(1d/item.getPrice()));
        	else
        		entryField.setText(rateFormat.format(item.getPrice()));
        	
        	costField.setText("$" + amountFormat.format(cost));

            // The guard keeps the division away from a zero or negative cost. Tracing the example
            // above: (1050.5 - 1000) / 1000 = 0.0505, shown as "+5.05%".
            if(cost > 0)
                changeField.setText(signedPercentFormat.format((value-cost) / cost));

    		if(cost > value)
    			changeField.setTextColor(0xFFFF0000);
    		else if (cost < value)
    			changeField.setTextColor(0xFF66FF00);
    		else
    			changeField.setTextColor(getContext().getResources().getColor(R.color.text_light));
            
            entryDateField.setText(entryDateFormat.format(item.getTime()));
        }
        
		return layout;
	}
	
	/**
	 * Calling this with the expanded position collapses it, and any other position moves the
	 * expansion there.
	 */
	public void toggleExpanded(int position) {
		if(position == expandedPosition)
			expandedPosition = -1;
		else
			expandedPosition = position;
		
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// The flag is reread before the superclass call, so the rows redrawn after it use the
		// current preference.
		inverse = prefs.getBoolean("inverse", false);
		super.notifyDataSetChanged();
	}
}
