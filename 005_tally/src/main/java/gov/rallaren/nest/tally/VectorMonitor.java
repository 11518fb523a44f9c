package gov.rallaren.nest.tally;

/**
 * This class is the common ground of the monitors which are sent one value for
 * each dimension at a time.
 * 
 */
public interface VectorMonitor {

    /**
     * Registers one value for each dimension with the monitor.
     * 
     * @param values
     *            the values sent, one for each dimension
     */
    void send(int[] values);
}
