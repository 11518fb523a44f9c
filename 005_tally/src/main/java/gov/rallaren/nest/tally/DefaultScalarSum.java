package gov.rallaren.nest.tally;

/**
 * This class is the plain {@link ScalarSum}: it adds up the values sent.
 * 
 */
class DefaultScalarSum implements ScalarSum {

    /**
     * The sum of all the values sent
     */
    private long total;

    /**
     * The total at the last call to {@link #mark()}
     */
    private long marked;

    @Override
    public void send(int value) {
        total += value;
    }

    @Override
    public long getTotal() {
        return total;
    }

    @Override
    public long getTotalSinceMark() {
        return total - marked;
    }

    @Override
    public void mark() {
        marked = total;
    }
}
