/*
 * Adapts a Single into a Flowable that emits at most one item. The success value is held by the
 * DeferredScalarSubscription base until downstream requests, then emitted together with
 * completion. Errors pass straight through, and cancelling also disposes the Single's upstream.
 */
package single;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.disposables.DisposableHelper;
import io.reactivex.Flowable;
import io.reactivex.SingleObserver;
import io.reactivex.SingleSource;
import org.reactivestreams.Subscriber;
import io.reactivex.internal.subscriptions.DeferredScalarSubscription;

public final class SingleToFlowable extends Flowable {

    public final SingleSource source;

    public SingleToFlowable(SingleSource source) {
        this.source = source;
    }

    @Override
    public void subscribeActual(Subscriber s) {
        source.subscribe(new SingleToFlowableObserver(s));
    }

    public static final class SingleToFlowableObserver extends DeferredScalarSubscription implements SingleObserver {

        public Disposable upstream;

        public SingleToFlowableObserver(Subscriber downstream) {
            super(downstream);
        }

        @Override
        public void onSubscribe(Disposable d) {
            // validate rejects a second onSubscribe and disposes the extra disposable, so
            // downstream is subscribed only once.
            if (DisposableHelper.validate(upstream, d)) {
                upstream = d;

                downstream.onSubscribe(this);
            }
        }

        @Override
        public void onSuccess(Object value) {
            // complete emits the value and completion immediately if demand already exists;
            // otherwise it stores the value until a request arrives.
            complete(value);
        }

        @Override
        public void onError(Throwable e) {
            downstream.onError(e);
        }

        @Override
        public void cancel() {
            // Marks the subscription cancelled and then disposes the Single upstream, so a late
            // success is not emitted and the source's work is stopped.
            super.cancel();
            upstream.dispose();
        }
    }

}
