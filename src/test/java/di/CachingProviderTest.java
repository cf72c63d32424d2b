/*
 * Covers CachingProvider's handling of re-entry and of null results. reentrant() builds a provider
 * whose delegate calls get() on that same provider during its first computation, then returns the
 * entry of `answers` picked by a shared call counter. Different inner and outer answers must raise
 * IllegalStateException. The same object is cached, and a null result is also cached after one
 * delegate call.
 */
package di;

import static org.junit.Assert.*;

import javax.inject.Provider;

import org.junit.Test;

/** CachingProvider's check against a delegate that reaches the same provider again while it computes. */
public class CachingProviderTest {

    /** A provider whose delegate calls get() once re-entrantly, then answers from answers[call]. */
    static CachingProvider reentrant(Object[] answers, int[] calls) {
        // A one-element array lets the lambda refer to the provider that is still being
        // constructed.
        CachingProvider[] self = new CachingProvider[1];
        self[0] = new CachingProvider(() -> {
            // The outer call takes index 0 and re-enters get(). The inner call takes index 1 and
            // returns answers[1] before the outer returns answers[0].
            int call = calls[0]++;
            if (call == 0) {
                self[0].get();
            }
            return answers[call];
        });
        return self[0];
    }

    @Test
    public void aRecursiveCallWithADifferentResultThrows() {
        CachingProvider provider = reentrant(new Object[] {"outer", "inner"}, new int[1]);
        IllegalStateException e = assertThrows(IllegalStateException.class, provider::get);
        // The inner result is produced first, so the message names "inner" before "outer".
        assertTrue(e.getMessage(), e.getMessage().contains("invoked recursively returning different results: inner & outer"));
    }

    @Test
    public void aRecursiveCallWithTheSameResultAndANullResultAreCachedOnce() {
        Object same = new Object();
        int[] calls = {0};
        CachingProvider provider = reentrant(new Object[] {same, same}, calls);
        assertSame(same, provider.get());
        assertSame(same, provider.get());
        // Two delegate calls in total: the outer and the re-entrant inner. The second get() is
        // answered from the cache.
        assertEquals(2, calls[0]);

        int[] nullCalls = {0};
        Provider nothing = CachingProvider.wrap(() -> {
            nullCalls[0]++;
            return null;
        });
        assertNull(nothing.get());
        assertNull(nothing.get());
        // null is cached like any other value, so the delegate is not called again.
        assertEquals(1, nullCalls[0]);
    }
}
