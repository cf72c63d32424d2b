/*
 * A Single operator that passes subscription and success from the source through unchanged. On
 * error, it first hands the throwable to a consumer and then relays the error downstream. The
 * observer holds no state of its own beyond the downstream reference.
 */
package single;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;

public final class SingleDoOnError extends Single {
    public final SingleSource source;

    public final Consumer onErrorConsumer;

    public SingleDoOnError(SingleSource source, Consumer onErrorConsumer) {
        this.source = source;
        this.onErrorConsumer = onErrorConsumer;
    }

    @Override
    public void subscribeActual(SingleObserver actual) {
        source.subscribe(new DoOnErrorObserver(actual));
    }

    public final class DoOnErrorObserver implements SingleObserver {
        public final SingleObserver downstream;

        public DoOnErrorObserver(SingleObserver actual) {
            this.downstream = actual;
        }

        @Override
        public void onSubscribe(Disposable d) {
            downstream.onSubscribe(d);
        }

        @Override
        public void onSuccess(Object value) {
            downstream.onSuccess(value);
        }

        @Override
        public void onError(Throwable e) {
            // If the consumer throws a non-fatal error, downstream receives a CompositeException
            // of the original and consumer errors, so neither is lost; fatal errors are rethrown
            // by throwIfFatal, and downstream then receives nothing.
            try {
                onErrorConsumer.accept(e);
            } catch (Throwable ex) {
                Exceptions.throwIfFatal(ex);
                e = new CompositeException(e, ex);
            }
            downstream.onError(e);
        }
    }
}
