/*
 * Covers the error paths of the `single` operators. Sources are SingleJust, Single.error or a
 * SingleSubject, subscribed through TestObserver or TestSubscriber. When both the source and a
 * callback fail, parts() unwraps the one CompositeException and returns its errors in order. A
 * fatal error from a consumer must be thrown rather than delivered. SingleToFlowable must honour
 * demand and dispose its source on cancel.
 */
package single;

import static org.junit.Assert.*;

import io.reactivex.Single;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.SingleSubject;
import io.reactivex.subscribers.TestSubscriber;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

/** What the `single` operators hand downstream when the source, a consumer or the fallback fails. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SingleErrorPathsTest {

    // Shared instances, so assertions can compare errors by identity and by order.
    static final IOException FIRST = new IOException("first");
    static final IOException SECOND = new IOException("second");

    // Requires that no value arrived and that the single error is a CompositeException, then
    // returns its inner errors in order.
    static List<Throwable> parts(TestObserver observer) {
        observer.assertNoValues();
        observer.assertError(CompositeException.class);
        return ((CompositeException) observer.errors().get(0)).getExceptions();
    }

    @Test
    public void doOnSuccessTurnsAFailingConsumerIntoTheOnlySignal() {
        TestObserver observer = new SingleDoOnSuccess(new SingleJust("v"), v -> {
            throw SECOND;
        }).test();
        observer.assertNoValues();
        // The value "v" is never delivered. The consumer's error is the only signal.
        observer.assertError(SECOND);
    }

    @Test
    public void doOnErrorJoinsAFailingConsumersErrorAndRethrowsFatalOnes() {
        // The source error comes first and the consumer's error second.
        assertEquals(List.of(FIRST, SECOND), parts(new SingleDoOnError(Single.error(FIRST), e -> {
            throw SECOND;
        }).test()));

        Object[] seen = {null};
        // On success the error consumer is not called, so seen stays null.
        new SingleDoOnError(new SingleJust("v"), e -> seen[0] = e).test().assertResult("v");
        assertNull(seen[0]);

        LinkageError fatal = new LinkageError("fatal");
        // The LinkageError escapes test() as a thrown error instead of being delivered to the
        // observer.
        assertSame(fatal, assertThrows(LinkageError.class, () -> new SingleDoOnError(Single.error(FIRST), e -> {
            throw fatal;
        }).test()));
    }

    @Test
    public void resumeNextReportsBothErrorsWhenNoFallbackIsHad() {
        assertEquals(List.of(FIRST, SECOND), parts(new SingleResumeNext(Single.error(FIRST), e -> {
            throw SECOND;
        }).test()));

        // A mapper that returns null adds a NullPointerException after the original error.
        List<Throwable> nullFallback = parts(new SingleResumeNext(Single.error(FIRST), e -> null).test());
        assertSame(FIRST, nullFallback.get(0));
        assertTrue(nullFallback.get(1) instanceof NullPointerException);

        // When the fallback Single itself fails, its error passes alone, without being combined
        // with FIRST.
        new SingleResumeNext(Single.error(FIRST), e -> Single.error(SECOND)).test().assertError(SECOND);
    }

    @Test
    public void toFlowableWaitsForDemandForwardsErrorsAndCancelDisposesTheSingle() {
        SingleSubject<String> source = SingleSubject.create();
        // Requesting 0 starts with no demand, so the value is held until request(1).
        TestSubscriber subscriber = new TestSubscriber(0);
        new SingleToFlowable(source).subscribe(subscriber);
        source.onSuccess("v");
        subscriber.assertNoValues();
        subscriber.request(1);
        subscriber.assertResult("v");

        SingleSubject<String> pending = SingleSubject.create();
        TestSubscriber cancelled = new TestSubscriber();
        new SingleToFlowable(pending).subscribe(cancelled);
        // Subscribing leaves an observer on the subject, and cancelling removes it.
        assertTrue(pending.hasObservers());
        cancelled.cancel();
        assertFalse(pending.hasObservers());

        TestSubscriber failed = new TestSubscriber();
        new SingleToFlowable(Single.error(FIRST)).subscribe(failed);
        failed.assertError(FIRST);
    }
}
