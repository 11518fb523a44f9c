package gov.rallaren.nest.tally;

/**
 * This class is the plain {@link ScalarLoad}: the last value sent and the
 * average of all the values sent.
 * 
 */
class DefaultScalarLoad implements ScalarLoad {

    /**
     * The last value sent
     */
    private int last;

    /**
     * The sum of all the values sent
     */
    private long total;

    /**
     * The number of values sent
     */
    private long count;

    @Override
    public void send(int value) {
        last = value;
        total += value;
        count++;
    }

    @Override
    public int getLast() {
        return last;
    }

    @Override
    public float getLoad() {
        return (float) total / count;
    }
}
