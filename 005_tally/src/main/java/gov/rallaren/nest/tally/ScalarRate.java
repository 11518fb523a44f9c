package gov.rallaren.nest.tally;

import java.util.concurrent.TimeUnit;

/**
 * This class provides a monitor for keeping track of the total since the gauge
 * as well as getting an average over a configurable time line.
 * 
 */
public interface ScalarRate extends ScalarMonitor {

    /**
     * @return the rate in units indicated by {@link #getTimeUnit()}
     */
    @SuppressWarnings("unused")
    float getRate();

    /**
     * @return The units used when giving the rate
     */
    @SuppressWarnings("unused")
    TimeUnit getTimeUnit();
}
