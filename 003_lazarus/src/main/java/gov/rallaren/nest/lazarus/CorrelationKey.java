package gov.rallaren.nest.lazarus;

/**
 * This interface is used to control the correlation of a {@link Deferable} that has be deferred and
 * the message signalling the occurrence of an event that allow the execution of the {@code Token}
 * under process to be continued.
 * 
 */
public interface CorrelationKey {

    /**
     * This method is called to determine whether a {@link CorrelationKey} match the {@link IntermediateEvent} this
     * {@link CorrelationKey} had been passed to.
     * 
     * @param message the {@link CorrelationKey} to be tested asses.
     * 
     * @return {@code true} if the {@code message} match this {@code CorrelationKey}.
     */
    public boolean matches(CorrelationKey message);
}
