/*
 * When the source fails, calls nextFunction with the error to get a fallback SingleSource and
 * subscribes the same downstream to it; successes pass straight through. The observer is itself
 * the Disposable handed downstream. It is an AtomicReference holding the current upstream, first
 * the source and then the fallback, so disposing it cancels whichever one is active.
 */
package single;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Function;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.internal.observers.ResumeSingleObserver;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import io.reactivex.internal.functions.ObjectHelper;

public final class SingleResumeNext extends Single {

    public final SingleSource source;
    public final Function nextFunction;

    public SingleResumeNext(SingleSource source,
            Function nextFunction) {
        this.source = source;
        this.nextFunction = nextFunction;
    }

    @Override
    public void subscribeActual(final SingleObserver downstream) {
        source.subscribe(new ResumeNextObserver(downstream, nextFunction));
    }

    public static final class ResumeNextObserver extends AtomicReference implements SingleObserver, Disposable {

        public final SingleObserver downstream;
        public final Function nextFunction;

        public ResumeNextObserver(SingleObserver downstream,
                           Function nextFunction) {
            this.downstream = downstream;
            this.nextFunction = nextFunction;
        }

        @Override
        public void onSubscribe(Disposable d) {
            // setOnce accepts only the first disposable, so downstream is subscribed exactly once;
            // the fallback's disposable is later swapped into this same reference by
            // ResumeSingleObserver, without a second onSubscribe downstream.
            if (DisposableHelper.setOnce(this, d)) {
                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(Object value) {
            downstream.onSuccess(value);
        }

        @Override
        public void onError(Throwable e) {
            SingleSource source;

            try {
                // If the function throws or returns null, downstream gets a CompositeException of
                // the original error and that failure, and no fallback is subscribed.
                source = (SingleSource) ObjectHelper.requireNonNull(nextFunction.apply(e), "The nextFunction returned a null SingleSource.");
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                downstream.onError(new CompositeException(e, ex));
                return;
            }

            // The fallback sends its result straight to downstream through ResumeSingleObserver,
            // so a fallback error does not come back here and no second resume is attempted.
            source.subscribe(new ResumeSingleObserver(this, downstream));
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }

        @Override
        public boolean isDisposed() {
            // The reference holds either the current upstream disposable or the disposed marker.
            return DisposableHelper.isDisposed((Disposable) get());
        }
    }
}
