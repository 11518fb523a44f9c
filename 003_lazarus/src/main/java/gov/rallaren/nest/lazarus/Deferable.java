package gov.rallaren.nest.lazarus;

/**
 * This interface lists the method required of an element that may be deferred.
 * <p>
 * This class of element can access the {@code proceedAfterDeferment} method
 * via its {@link FlowNodeSupport.DeferrableNode} interface.
 *
 * @see FlowNodeSupport.DeferrableNode
 *
 */
public interface Deferable {

    /**
     * This method registers the @{@link Deferment} with this {@link Deferable} that it has been
     * deferred.
     * 
     * @param deferment the {@link Deferment} to add.
     */
    public void addDeferment(Deferment deferment);

    /**
     * This method returns the name of this @{@link Deferable} element of the @{@link ProcessDefinition}.
     * 
     * @return the name of this @{@link Deferable} element.
     */
    public String getName();

    /**
     * This method is called to cause the execution to proceed at this asynchronous @{@link Deferable} component of the
     * process model from a deferred position.
     * 
     * @param key     the {@link CorrelationKey} used to correlate the desferments.
     * @param message the message to be passed to the deferable.
     * 
     * @return {@code true} if the {@code Token} has successfully proceeded.
     */
    public boolean proceedWithDeferred(CorrelationKey key,
                                       Object message);

    /**
     * This method removes the @{@link Deferment} from this {@link Deferable} that it has been
     * deferred.
     * <p/>
     * It returns {@code true} if the {@link Deferment} had indeed been previously registered.
     * 
     * @param deferment the {@link Deferment} to remove from this {@link Deferable}.
     * 
     * @return {@code true} if the {@link Deferment} had indeed been registered before.
     */
    public boolean removeDeferment(Deferment deferment);
}
