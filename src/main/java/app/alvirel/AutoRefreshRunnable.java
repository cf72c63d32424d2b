/*
 * Posted by finishLoad after the first load. It sets forceUpdate before calling refresh, so the
 * restarted loader receives update=true.
 */
package app.alvirel;

/**
 * The one forced refresh that follows the first load.
 */
public class AutoRefreshRunnable implements Runnable {

    public final BaseRateFragment fragment;

    public AutoRefreshRunnable(BaseRateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.forceUpdate = true;
        fragment.refresh();
    }
}
