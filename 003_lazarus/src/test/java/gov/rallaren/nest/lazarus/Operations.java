/*
 * Gives the service tasks of the test documents plain Java methods to call. The fields joins and
 * recorded are static, so every instance and thread adds to the same counter and list, and the
 * tests reset them before they rely on them. The one-argument await never returns: it fails or
 * defers under a Key built from its input, and the two-argument await completes that work by
 * adding the message to the input.
 */
package gov.rallaren.nest.lazarus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Java operations that the service tasks of the test documents call.
 */
public class Operations {

    /** The key under which {@link #await(Integer)} defers. */
    public static class Key implements CorrelationKey {

        private final int n;

        public Key(int n) {
            this.n = n;
        }

        @Override
        public boolean matches(CorrelationKey key) {
            // Keys match only when both are Keys holding the same number, so Key(5) matches Key(5)
            // but not Key(6).
            return key instanceof Key && ((Key) key).n == n;
        }
    }

    static final AtomicInteger joins = new AtomicInteger();

    static final List<String> recorded = Collections.synchronizedList(new ArrayList<>());

    public Integer twice(Integer n) {
        return n * 2;
    }

    public String big(Integer n) {
        return "big";
    }

    public String small(Integer n) {
        return "small";
    }

    public Integer joined(Integer n) {
        return joins.incrementAndGet();
    }

    public void record(String item) {
        recorded.add(item);
    }

    public Integer await(Integer n) throws DeferExecutionException {
        // A negative input fails with the message "negative"; any other input defers under Key(n).
        if (n < 0) {
            throw new IllegalStateException("negative");
        }
        throw new DeferExecutionException(new Key(n));
    }

    public Integer await(Integer n, Object message) {
        return n + (Integer) message;
    }
}
