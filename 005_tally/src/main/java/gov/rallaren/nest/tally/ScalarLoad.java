package gov.rallaren.nest.tally;

/**
 * This class provides a monitor for keeping track of the last value sent as
 * well as averaging them onto a configurable time line.
 * 
 */
public interface ScalarLoad extends ScalarMonitor {

    /**
     * @return the last value sent
     */
    @SuppressWarnings("unused")
    int getLast();

    /**
     * @return the average of all the values sent for time slices started since
     *         the monitor was initialized.
     */
    @SuppressWarnings("unused")
    float getLoad();
}
