package gov.rallaren.nest.tally;

/**
 * This class is the common ground of the monitors which are sent one value at a
 * time.
 * 
 */
public interface ScalarMonitor {

    /**
     * Registers a value with the monitor.
     * 
     * @param value
     *            the value sent
     */
    void send(int value);
}
