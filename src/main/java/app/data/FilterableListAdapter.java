package app.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base adapter whose displayed rows are always read from items. After the first filter pass,
 * originalItems holds the full list and items holds only the rows that matched.
 */
public abstract class FilterableListAdapter extends BaseAdapter implements Filterable {
	public final Object lock = new Object();
	public List items;
	public ArrayList originalItems;
	public Context context;
	public int resource;
	public int dropDownResource;
	public int fieldId = 0;
	public boolean notifyOnChange = true;
	public LayoutInflater inflater;

	public ListFilter filter;

	public FilterableListAdapter(Context context, int resource, List items) {
		init(context, resource, 0, items);
	}

	/**
	 * 创建视图组件并赋值
	 */
	public final View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;
		TextView text;

		if (convertView == null) {
			view = inflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		try {
			// A fieldId of 0 means the whole inflated layout must be the TextView. Otherwise the
			// layout must contain a TextView with that id. Any other view type throws
			// IllegalStateException.
			if (fieldId == 0) {
				//  If no custom field is assigned, assume the whole resource is a TextView
				text = (TextView)view;
			} else {
				//  Otherwise, find the TextView field within the layout
				text = view.findViewById(fieldId);
			}
		} catch (ClassCastException e) {
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException(
					"ArrayAdapter requires the resource ID to be a TextView", e);
		}

		Object item = getItem(position);
		if (item instanceof CharSequence) {
			text.setText((CharSequence)item);
		} else {
			text.setText(item.toString());
		}

		return view;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, dropDownResource);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ListFilter();
		}
		return filter;
	}

	/**
	 * 获取列表对象
	 */
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 初始化适配器对象
	 */
	public final void init(Context context, int resource, int textViewResourceId, List objects) {
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dropDownResource = resource;
		this.resource = resource;
		this.items = objects;
		fieldId = textViewResourceId;
	}

	/**
	 * Once a filter has run, the new data replaces the full snapshot in originalItems, not the
	 * visible list. The visible rows change only on the next filter pass.
	 */
	public void addAll(Collection collection) {
		// A copy first: the collection may be the very list shown (a loader re-delivers its cached
		// list), which the clear below would empty.
		collection = new ArrayList(collection);
		synchronized (lock) {
			if (originalItems != null) {
				originalItems.clear();
				originalItems.addAll(collection);
			} else {
				items.clear();
				items.addAll(collection);
			}
		}
		if (notifyOnChange) {
			notifyDataSetChanged();
		}
	}

	/**
	 * 对数据进行排序
	 */
	public void sort(Comparator comparator) {
		// Sorts whichever list addAll would write to, which is the snapshot once filtering has
		// started.
		synchronized (lock) {
			if (originalItems != null) {
				Collections.sort(originalItems, comparator);
			} else {
				Collections.sort(items, comparator);
			}
		}
		if (notifyOnChange) {
			notifyDataSetChanged();
		}
	}

	/**
	 * Notifies the attached View that the underlying data has been changed
	 * and it should refresh itself.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Re-arms notifyOnChange, so every notification leaves automatic notification switched on.
		notifyOnChange = true;
	}

	/**
	 * 实现列表项搜索
	 */
	public class ListFilter extends Filter {
		@Override
		public FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The snapshot is taken once, from the list as it stands at the first filter. Every
			// later pass searches this snapshot rather than the narrowed items.
			if (originalItems == null) {
				synchronized (lock) {
					originalItems = new ArrayList(items);
				}
			}

			// A null or empty prefix returns a copy of the whole snapshot, which restores the
			// unfiltered list.
			if (prefix == null || prefix.length() == 0) {
				ArrayList list;
				synchronized (lock) {
					list = new ArrayList(originalItems);
				}
				results.values = list;
				results.count = list.size();
			} else {
				String prefixString = prefix.toString().toLowerCase();

				ArrayList values;
				synchronized (lock) {
					values = new ArrayList(originalItems);
				}

				final int count = values.size();
				ArrayList newValues = new ArrayList();

				for (int i = 0; i < count; i++) {
					final Object value = values.get(i);
					final String valueText = value.toString().toLowerCase();

					// First match against the whole, non-splitted value
					if (valueText.startsWith(prefixString)) {
						newValues.add(value);
					} else {
						final String[] words = valueText.split(" ");
						for (String word : words) {
							if (word.startsWith(prefixString)) {
								newValues.add(value);
								break;
							}
						}
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		public void publishResults(CharSequence constraint, FilterResults results) {
			// The result list becomes the displayed list. An empty result invalidates the view
			// instead of just refreshing it.
			items = (List)results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
