package gov.rallaren.nest.tally;

/**
 * This class is a {@link VectorSum} made of one {@link ScalarSum} for each
 * dimension.
 * 
 */
class DefaultVectorSum implements VectorSum {

    private final ScalarSum[] scalars;

    /**
     * Creates DefaultVectorSum using one monitor for each dimension.
     * 
     * @param scalars
     *            the monitors, one for each dimension
     */
    DefaultVectorSum(ScalarSum[] scalars) {
        this.scalars = scalars;
    }

    @Override
    public void send(int[] values) {
        for (int i = 0; scalars.length != i; i++) {
            scalars[i].send(values[i]);
        }
    }

    @Override
    public long[] getTotal() {
        final long[] result = new long[scalars.length];
        for (int i = 0; scalars.length != i; i++) {
            result[i] = scalars[i].getTotal();
        }
        return result;
    }

    @Override
    public long[] getTotalSinceMark() {
        final long[] result = new long[scalars.length];
        for (int i = 0; scalars.length != i; i++) {
            result[i] = scalars[i].getTotalSinceMark();
        }
        return result;
    }

    @Override
    public void mark() {
        for (ScalarSum sum : scalars) {
            sum.mark();
        }
    }
}
