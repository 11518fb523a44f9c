package gov.rallaren.nest.tally;

/**
 * This class provides a monitor which keeps track of the running total as well
 * as the counts since the last call to {@link #mark()}.
 * 
 */
public interface VectorSum extends VectorMonitor {

    /**
     * @return the sum of all the Events associated with this gauge for the
     *         corresponding dimension
     */
    long[] getTotal();

    /**
     * @return the total number of Events associated with each dimension
     *         registered since the last call to {@link #mark()}
     */
    @SuppressWarnings("unused")
    long[] getTotalSinceMark();

    /**
     * Stores the call as the point from which to get time slice information.
     */
    void mark();
}
