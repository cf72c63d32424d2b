/*
 * Renders each saved favourite rate as a list row: a two-line title with currency and bank icons,
 * the buy and sell figures, and the update time. Rows come from the inherited item list through
 * getItem, so the base adapter's filtering and addAll decide which favourites appear. The inverse
 * flag is read from the shared preferences file when the adapter is built and again on every
 * notifyDataSetChanged. getView uses that flag to choose the number format and whether to show
 * reciprocals.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrolia.hkrate.R;
import com.zalrolia.hkrate.model.FavoriteRate;

import app.util.CurrencyNames;
import app.util.DisplayUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FavoriteAdapter extends FilterableListAdapter {
    public LayoutInflater inflater;
    /**
     * Cached copy of the "inverse" preference; it is refreshed only in the constructor and in
     * notifyDataSetChanged.
     */
    public boolean inverse;
    public Context context;
    /**
     * Rebuilt in each getView call from the row's currency and the inverse flag, so it holds the
     * format of the last row drawn.
     */
    public DecimalFormat decimalFormat;
    public SimpleDateFormat dateFormat;
    public SharedPreferences preferences;

    public FavoriteAdapter(Context context, List list) {
        // Resource 0 is passed because getView inflates its own row layout instead of using the
        // base class resource.
        super(context, 0, list);
        this.context = context;
        dateFormat = new SimpleDateFormat("dd/M HH:mm", Locale.ENGLISH);
        inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = context.getSharedPreferences("HKRPrefsFile", Context.MODE_PRIVATE);
        inverse = preferences.getBoolean("inverse", false);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        FavoriteRate favoriteRate = (FavoriteRate)getItem(position);
        LinearLayout rowView;
        // A new row wraps the inflated rate layout in a LinearLayout, which the cast in the else
        // branch relies on when a view is recycled.
        if (view == null) {
            rowView = new LinearLayout(getContext());
            inflater.inflate(R.layout.rate, rowView, true);
        } else {
            rowView = (LinearLayout)view;
        }
        TextView titleView = rowView.findViewById(R.id.nameField);
        TextView sellView = rowView.findViewById(R.id.sellField);
        TextView buyView = rowView.findViewById(R.id.buyField);
        TextView updateView = rowView.findViewById(R.id.updateField);

        String curr=favoriteRate.getCurr();

        String bank = CurrencyNames.getName(context, favoriteRate.getBank());
        String ttStr = favoriteRate.getTtCash();
        String nameStr = bank;
        String ttCash = "";
        // Any tt_cash value other than "tt" gets the cash label.
        if (ttStr.equals("tt")) {
            ttCash = context.getString(R.string.tt);
        } else {
            ttCash = context.getString(R.string.cash);
        }   
        nameStr += " (" + ttCash + ")";
        // Each line starts with two spaces. The flag ImageSpan replaces the first character at
        // range [0,1), and the second space keeps a gap before the text; with no flag, both stay
        // plain spaces.
        SpannableString name = new SpannableString("  " + curr + "/" + CurrencyNames.getName(context, favoriteRate.getCurr()));
        SpannableString bankCash = new SpannableString("  " + nameStr);
        
        Drawable currFlag = CurrencyNames.getFlag(context, favoriteRate.getCurr().toLowerCase(Locale.ENGLISH));
        Drawable bankFlag = CurrencyNames.getFlag(context, favoriteRate.getBank().toLowerCase(Locale.ENGLISH));
        // Flags are scaled to a square of 21 dp in pixels; the drawables are cast to
        // BitmapDrawable to get a bitmap to scale.
        int dimension = DisplayUtils.toPixels(getContext(), 21);
        
        if (currFlag != null) {
            Bitmap bitmap = ((BitmapDrawable) currFlag).getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap, dimension, dimension, true);
            ImageSpan imageSpan = new ImageSpan(context, bitmap);
            name.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (bankFlag != null) {
            Bitmap bitmap = ((BitmapDrawable) bankFlag).getBitmap();
            bitmap = Bitmap.createScaledBitmap(bitmap, dimension, dimension, true);
            ImageSpan imageSpan = new ImageSpan(context, bitmap);
            bankCash.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }   
        
        titleView.setText(TextUtils.concat(name, "\n", bankCash));        
        
        // Inverted KRW gets 3 decimals, inverted IDR 2 and other inverted rates 4; non-inverted
        // CNZ gets 3 and everything else 5. For example, a USD sell of 7.8123456 shown directly
        // prints as 7.81235, and an inverted KRW rate of 0.005 prints as 200 because # drops
        // trailing zeros.
        if (inverse) {
            if (curr.equals("KRW")) {
                decimalFormat = new DecimalFormat("#.###");
            } else if (curr.equals("IDR")) {
                decimalFormat = new DecimalFormat("#.##");
            } else {
                decimalFormat = new DecimalFormat("#.####");
            }
        } else {
            if (curr.equals("CNZ")) {
                decimalFormat = new DecimalFormat("#.###");
            } else {
                decimalFormat = new DecimalFormat("#.#####");
            }
        }
        // 反向显示时取倒数, CNZ 始终显示原值
        double sellValue = favoriteRate.getSell();        
        // A zero rate leaves the field blank, which also keeps 1.0/0 from being formatted when
        // inverted.
        if (sellValue != 0) {
            if (inverse && !curr.equals("CNZ")) {
                sellView.setText(decimalFormat.format(1.0/sellValue));
            } else {
                sellView.setText(decimalFormat.format(sellValue));  
            }
        } else {
            sellView.setText("");
        }
        
        double buyValue = favoriteRate.getBuy();
        if (buyValue != 0) {   
            if (inverse && !curr.equals("CNZ")) {
                buyView.setText(decimalFormat.format(1.0/buyValue));
            } else {
                buyView.setText(decimalFormat.format(buyValue));
            }
        } else {
            buyView.setText("");
        }
        
        Date time = favoriteRate.getTime();
        // Uses dd/M HH:mm in the English locale, so 5 March at 14:07 shows as 05/3 14:07.
        updateView.setText(dateFormat.format(time));
        return rowView;
    }
    
    @Override  
    public void notifyDataSetChanged() {
        // Re-reading the preference before the base notify lets a change to inverse show on the
        // next redraw without building a new adapter.
        inverse = preferences.getBoolean("inverse", false);
        super.notifyDataSetChanged();  
    }
}
