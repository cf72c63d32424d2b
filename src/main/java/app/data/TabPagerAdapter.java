/*
 * Backs a tabbed pager with a list of TabInfo entries that holds each tab's title, fragment class
 * and arguments. addTab appends an entry and notifies the pager, and getItem creates the fragment
 * for a position from its class name and arguments.
 */
package app.data;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TabPagerAdapter extends FragmentPagerAdapter {

	public final Context context;
    public final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

    public class TabInfo {
        public final String title;
        public final Class<?> fragmentClass;
        public final Bundle args;

        public TabInfo(String title, Class<?> fragmentClass, Bundle args) {
            this.title = title;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }
    
	public TabPagerAdapter(AppCompatActivity activity) {
		super(activity.getSupportFragmentManager());
		this.context = activity;
	}
	
	@Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }

	@Override
	public Fragment getItem(int position) {
        TabInfo info = tabs.get(position);
		// Fragment.instantiate builds the fragment by reflection from the class name and attaches
		// the arguments bundle, so the class needs a public no-argument constructor.
		return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
	}

    /**
     * Tabs take positions in the order they are added.
     */
    public void addTab(String title, Class<?> fragmentClass, Bundle args) {
        TabInfo info = new TabInfo(title, fragmentClass, args);
        tabs.add(info);

        // Notify a change on the data set
        notifyDataSetChanged();
    }

}
