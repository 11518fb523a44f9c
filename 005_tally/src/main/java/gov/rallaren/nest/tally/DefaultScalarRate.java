package gov.rallaren.nest.tally;

import java.util.concurrent.TimeUnit;

/**
 * This class is the plain {@link ScalarRate}: the total of the values sent per
 * second since the monitor was created.
 * 
 */
class DefaultScalarRate implements ScalarRate {

    /**
     * When the monitor was created, in nanoseconds
     */
    private final long start = System.nanoTime();

    /**
     * The sum of all the values sent
     */
    private long total;

    @Override
    public void send(int value) {
        total += value;
    }

    @Override
    public float getRate() {
        return (float) total * getTimeUnit().toNanos(1) / (System.nanoTime() - start);
    }

    @Override
    public TimeUnit getTimeUnit() {
        return TimeUnit.SECONDS;
    }
}
