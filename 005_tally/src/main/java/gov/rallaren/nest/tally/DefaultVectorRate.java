package gov.rallaren.nest.tally;

import java.util.concurrent.TimeUnit;

/**
 * This class is a {@link VectorRate} made of one {@link ScalarRate} for each
 * dimension.
 * 
 */
class DefaultVectorRate implements VectorRate {

    private final ScalarRate[] scalars;

    /**
     * Creates DefaultVectorRate using one monitor for each dimension.
     * 
     * @param scalars
     *            the monitors, one for each dimension
     */
    DefaultVectorRate(ScalarRate[] scalars) {
        this.scalars = scalars;
    }

    @Override
    public void send(int[] values) {
        for (int i = 0; scalars.length != i; i++) {
            scalars[i].send(values[i]);
        }
    }

    @Override
    public float[] getRate() {
        final float[] result = new float[scalars.length];
        for (int i = 0; scalars.length != i; i++) {
            result[i] = scalars[i].getRate();
        }
        return result;
    }

    /**
     * @return the units of the monitors of the dimensions, or <code>null</code>
     *         for a vector of no dimension
     */
    @Override
    public TimeUnit getTimeUnit() {
        return 0 == scalars.length ? null : scalars[0].getTimeUnit();
    }
}
