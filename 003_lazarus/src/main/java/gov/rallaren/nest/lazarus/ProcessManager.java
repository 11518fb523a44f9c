package gov.rallaren.nest.lazarus;

import java.util.Map;

/**
 * This interface defines the features that an object that manages a
 * <code>Process</code> has to implement.
 * 
 * This interface manages the properties of a <code>Process</code> definition.
 *
 */
public interface ProcessManager
                               extends
                               InstanceLookup {

    /**
     * Adds an {@link Abridgment} to the calling <code>ProcessInstance</code>.
     * 
     * @param abridgment
     *            The {@link Abridgment} to add to the per-{@link Lazarus}
     *            <code>Process</code> object of the calling
     *            <code>ProcessInstance</code>.
     */
    public void addAbridgment(final Abridgment abridgment);

    /**
     * Adds an {@link Completion} to the calling <code>ProcessInstance</code>.
     * 
     * @param completion
     *            The {@link Completion} to add to the per-{@link Lazarus}
     *            <code>Process</code> object of the calling
     *            <code>ProcessInstance</code>.
     */
    public void addCompletion(final Completion completion);

    /**
     * Adds an object for deferred execution to the calling
     * <code>ProcessInstance</code>.
     * 
     * @param name
     *            The name associated with the {@link Deferment} to add to the
     *            per-{@link Lazarus} <code>Process</code> object of the calling
     *            <code>ProcessInstance</code>.
     * @param deferment
     *            The {@link Deferment} to add.
     * @return <code>true</code> if the supplied {@link Deferment} was accepted.
     */
    public boolean addDeferment(final String name,
                                final Deferment deferment);

    /**
     * Retrieve an object for deferred execution to the calling
     * <code>ProcessInstance</code>.
     * 
     * @param name
     *            The name associated with the {@link DeferredExecution}
     *            retrieved.
     * @return The retrieved {@link DeferredExecution}.
     * 
     */
    public DeferredExecution getDeferredExecution(final String name);

    /**
     * Returns the label of the calling <code>ProcessInstance</code>.
     * 
     * @return The label of the <code>ProcessInstance</code>.
     */
    public String getLabel();

    /**
     * Returns the default <code>Process</code> to start for a per-
     * {@link Lazarus} <code>Process</code> object.
     * 
     * @return The default <code>Process</code> to start.
     */
    public Start getStart();

    /**
     * Returns the named <code>Process</code> to start for a per-
     * {@link GenericProcess} <code>Process</code> object.
     * 
     * @param name
     *            The name of the <code>Process</code> to start.
     * @return The <code>Process</code> to start.
     */
    public Start getStart(final String name);

    /**
     * Returns the values of the calling <code>ProcessInstance</code>. While
     * this method is being executed the calling <code>ProcessInstance</code>
     * can not proceed - it blocks until this method is complete.
     * 
     * @param activeProcess
     *            Ignored since set to <code>null</code>
     * 
     * @return values of the <code>ProcessInstance</code>.
     */
    public Map<String, Object> getValues(final ProcessInstance activeProcess);

    /**
     * Removes a {@link Abridgment} from the calling
     * <code>ProcessInstance</code>.
     * 
     * @param abridgment
     *            The {@link Abridgment} to remove from the per-{@link Lazarus}
     *            <code>Process</code> object of the calling
     *            <code>ProcessInstance</code>.
     * @return <code>true</code> if the <code>Process</code> changed as a result
     *         of the call.
     */
    public boolean removeAbridgment(final Abridgment abridgment);

    /**
     * Removes a {@link Completion} from the calling
     * <code>ProcessInstance</code>.
     * 
     * @param completion
     *            The {@link Completion} to remove from the per-{@link Lazarus}
     *            <code>Process</code> object of the calling
     *            <code>ProcessInstance</code>.
     * @return <code>true</code> if the <code>Process</code> changed as a result
     *         of the call.
     */
    public boolean removeCompletion(final Completion completion);

    /**
     * Removes an object for application callback to the calling
     * <code>ProcessInstance</code>.
     * 
     * @param deferment
     *            The {@link Deferment} to remove.
     * @return <code>true</code> if the <code>Deferment</code> was removed.
     */
    public boolean removeDeferment(final Deferment deferment);
}
