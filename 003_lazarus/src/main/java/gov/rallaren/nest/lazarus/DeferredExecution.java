package gov.rallaren.nest.lazarus;

/**
 * This interface lists the method requires to proceed with process execution at the point where it
 * was deferred.
 * 
 */
public interface DeferredExecution {

    /**
     * This method is called to cause the execution to proceed at asynchronous @{@link Deferable}
     * component of the process model from a deferred position.
     * 
     * @param message the message to be passed to the deferable.
     * @param key     the {@link CorrelationKey} used to correlate the desferments.
     * 
     * @return {@code true} if the {@code Token} has successfully proceeded.
     */
    public boolean proceed(CorrelationKey key,
                           Object message);

}
