/*
 * Pull-to-refresh handler: it sets the fragment's one-shot forceUpdate flag and calls refresh,
 * which passes that flag to the loader as update=true.
 */
package app.alvirel;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A swipe on the rate list asks the server for new rates.
 */
public class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

    public final BaseRateFragment fragment;

    public RefreshListener(BaseRateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRefresh() {
        fragment.forceUpdate = true;
        fragment.refresh();
    }
}
