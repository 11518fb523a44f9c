package gov.rallaren.nest.lazarus;

/**
 * This exception indicates that the execution of the {@link Token}, passed in the context of which the
 * exception occurred, should be deferred.
 * 
 */
public class DeferExecutionException
                                     extends
                                     LazarusException {

    private static final long serialVersionUID = 1L;

    /**
     * The correlation key representing the deferment.
     */
    private final CorrelationKey key;

    /**
     * Constructor.
     * 
     * @param key the correlation key representing the deferment.
     */
    public DeferExecutionException(CorrelationKey key) {
        // The key travels with the exception so the catcher can record the deferment under it. It
        // is not checked for null.
        this.key = key;
    }

    /**
     * This method fetches the correlation key representing the deferment.
     * 
     * @return the correlation key representing the deferment.
     */
    public CorrelationKey getKey() {
        return key;
    }

}
