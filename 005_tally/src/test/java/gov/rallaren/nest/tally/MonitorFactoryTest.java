/*
 * Checks the monitors handed out by the registered MonitorFactory. Scalar sum, load and rate are
 * fed the same three values and their reports are checked against hand totals and timing bounds.
 * Vector sums and flows are fed arrays and checked element by element. Classes given to the wrong
 * factory method, or to no monitor kind at all, must raise ClassNotFoundException.
 */
package gov.rallaren.nest.tally;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MonitorFactoryTest {

    private final MonitorFactory factory = MonitorFactory.getMonitorFactory();

    @Test
    public void scalarMonitorsGiveTheirTotalsRateAndLoad() throws Exception {
        final ScalarSum sum = factory.newScalarMonitor(MonitorFactory.SCALAR_SUM);
        final ScalarLoad load = factory.newScalarMonitor(MonitorFactory.SCALAR_LOAD);
        // before and created bracket the making of the rate monitor, whose clock starts when it is
        // made, so the true elapsed time lies between the two intervals used below.
        final long before = System.nanoTime();
        final ScalarRate rate = factory.newScalarMonitor(MonitorFactory.SCALAR_RATE);
        final long created = System.nanoTime();
        for (int value : new int[] { 4, 8, 6 }) {
            sum.send(value);
            load.send(value);
            rate.send(value);
        }
        // 4 + 8 + 6 = 18; after the mark the 5 sent raises the total to 23, while only that 5
        // counts since the mark.
        assertEquals(18, sum.getTotal());
        sum.mark();
        sum.send(5);
        assertEquals(23, sum.getTotal());
        assertEquals(5, sum.getTotalSinceMark());
        // The average (4 + 8 + 6) / 3 is 6, and the last value was also 6, so both are exact and
        // need zero tolerance.
        assertEquals(6, load.getLast());
        assertEquals(6f, load.getLoad(), 0f);

        // The pause puts about 0.1 s between creation and the query, so the rate should be near 18
        // / 0.1 = 180 per second.
        Thread.sleep(100);
        final long asked = System.nanoTime();
        final float perSecond = rate.getRate();
        final long after = System.nanoTime();
        assertEquals(TimeUnit.SECONDS, rate.getTimeUnit());
        // The rate is total over elapsed seconds, 18e9 over nanoseconds: the longest possible
        // interval, after - before, gives the lowest bound and the shortest, asked - created, the
        // highest, each widened by 0.1% for float rounding.
        assertTrue(perSecond >= 18e9f / (after - before) * 0.999f);
        assertTrue(perSecond <= 18e9f / (asked - created) * 1.001f);
    }

    @Test
    public void vectorMonitorsAndFlowsGoElementByElement() throws Exception {
        // Dimension i adds element i of every array sent: 1+4, 2+5 and 3+6.
        final VectorSum sum = factory.newVectorMonitor(MonitorFactory.VECTOR_SUM,
                                                       3);
        sum.send(new int[] { 1, 2, 3 });
        sum.send(new int[] { 4, 5, 6 });
        assertArrayEquals(new long[] { 5, 7, 9 }, sum.getTotal());

        final ScalarFlow flow = factory.newScalarMonitor(MonitorFactory.SCALAR_FLOW,
                                                         "family");
        flow.send(3);
        flow.send(4);
        assertEquals(7, flow.getTotal());
        assertTrue(flow.getRate() > 0);

        final VectorFlow vector = factory.newVectorMonitor(MonitorFactory.VECTOR_FLOW,
                                                           2);
        // Over both sends the first dimension totals 1 + 2 = 3, but only 2 since the mark; the
        // second only ever gets 0, so its rate is exactly 0.
        vector.send(new int[] { 1, 0 });
        vector.mark();
        vector.send(new int[] { 2, 0 });
        assertArrayEquals(new long[] { 3, 0 }, vector.getTotal());
        assertArrayEquals(new long[] { 2, 0 }, vector.getTotalSinceMark());
        final float[] rates = vector.getRate();
        assertTrue(rates[0] > 0);
        assertEquals(0f, rates[1], 0f);
        assertEquals(TimeUnit.SECONDS, vector.getTimeUnit());
    }

    @Test
    public void unknownClassesAreRefused() {
        // VECTOR_SUM is a vector kind and String is no monitor, so newScalarMonitor must throw for
        // both; reaching the AssertionError means a monitor came back instead.
        for (Class<?> clazz : new Class<?>[] { MonitorFactory.VECTOR_SUM, String.class }) {
            try {
                factory.newScalarMonitor(clazz);
                throw new AssertionError(clazz);
            } catch (ClassNotFoundException expected) {
                // refused
            }
        }
        try {
            // The reverse mismatch: a scalar kind asked of newVectorMonitor is refused too.
            factory.newVectorMonitor(MonitorFactory.SCALAR_SUM,
                                     2);
            throw new AssertionError();
        } catch (ClassNotFoundException expected) {
            // refused
        }
    }
}
