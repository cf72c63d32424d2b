/*
 * A Single operator that passes each success value to a consumer before forwarding it, while
 * subscription and errors pass through untouched. A failing consumer converts the success into an
 * error.
 */
package single;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

public final class SingleDoOnSuccess extends Single {

    public final SingleSource source;

    public final Consumer onSuccessConsumer;

    public SingleDoOnSuccess(SingleSource source, Consumer onSuccessConsumer) {
        this.source = source;
        this.onSuccessConsumer = onSuccessConsumer;
    }

    @Override
    public void subscribeActual(SingleObserver actual) {
        source.subscribe(new DoOnSuccessObserver(actual));
    }

    public final class DoOnSuccessObserver implements SingleObserver {

        public final SingleObserver downstream;

        public DoOnSuccessObserver(SingleObserver actual) {
            this.downstream = actual;
        }

        @Override
        public void onSubscribe(Disposable d) {
            downstream.onSubscribe(d);
        }

        @Override
        public void onSuccess(Object value) {
            // A non-fatal consumer failure is sent as onError with that exception, and the return
            // prevents onSuccess from also being delivered; a fatal error propagates out of this
            // method.
            try {
                onSuccessConsumer.accept(value);
            } catch (Throwable e) {
                Exceptions.throwIfFatal(e);
                downstream.onError(e);
                return;
            }

            downstream.onSuccess(value);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

    }
}
