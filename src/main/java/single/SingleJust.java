/*
 * A Single that, on each subscription, gives the observer an empty disposable and then the stored
 * value, synchronously on the subscribing thread.
 */
package single;

import io.reactivex.disposables.Disposables;
import io.reactivex.Single;
import io.reactivex.SingleObserver;

/**
 * Wraps a single value
 */
public final class SingleJust extends Single {
    public final Object value;

    public SingleJust(final Object value) {
        this.value = value;
    }

    @Override
    public void subscribeActual(final SingleObserver s) {
        s.onSubscribe(Disposables.empty());
        s.onSuccess(value);
    }
}
