package gov.rallaren.nest.tally;

import java.util.concurrent.TimeUnit;

/**
 * This class joins a {@link VectorSum} and a {@link VectorRate} into a
 * {@link VectorFlow}: each vector sent goes to both.
 * 
 */
class DefaultVectorFlow implements VectorFlow {

    private final VectorSum sum;

    private final VectorRate rate;

    /**
     * Creates DefaultVectorFlow using the two monitors it is made of.
     * 
     * @param sum
     *            the monitor giving the totals
     * @param rate
     *            the monitor giving the rates
     */
    DefaultVectorFlow(VectorSum sum,
                      VectorRate rate) {
        this.sum = sum;
        this.rate = rate;
    }

    @Override
    public void send(int[] values) {
        sum.send(values);
        rate.send(values);
    }

    @Override
    public long[] getTotal() {
        return sum.getTotal();
    }

    @Override
    public long[] getTotalSinceMark() {
        return sum.getTotalSinceMark();
    }

    @Override
    public void mark() {
        sum.mark();
    }

    @Override
    public float[] getRate() {
        return rate.getRate();
    }

    @Override
    public TimeUnit getTimeUnit() {
        return rate.getTimeUnit();
    }
}
