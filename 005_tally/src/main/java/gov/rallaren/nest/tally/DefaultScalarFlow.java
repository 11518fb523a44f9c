package gov.rallaren.nest.tally;

import java.util.concurrent.TimeUnit;

/**
 * This class joins a {@link ScalarSum} and a {@link ScalarRate} into a
 * {@link ScalarFlow}: each value sent goes to both.
 * 
 */
class DefaultScalarFlow implements ScalarFlow {

    private final ScalarSum sum;

    private final ScalarRate rate;

    /**
     * Creates DefaultScalarFlow using the two monitors it is made of.
     * 
     * @param sum
     *            the monitor giving the totals
     * @param rate
     *            the monitor giving the rate
     */
    DefaultScalarFlow(ScalarSum sum,
                      ScalarRate rate) {
        this.sum = sum;
        this.rate = rate;
    }

    @Override
    public void send(int value) {
        sum.send(value);
        rate.send(value);
    }

    @Override
    public long getTotal() {
        return sum.getTotal();
    }

    @Override
    public long getTotalSinceMark() {
        return sum.getTotalSinceMark();
    }

    @Override
    public void mark() {
        sum.mark();
    }

    @Override
    public float getRate() {
        return rate.getRate();
    }

    @Override
    public TimeUnit getTimeUnit() {
        return rate.getTimeUnit();
    }
}
