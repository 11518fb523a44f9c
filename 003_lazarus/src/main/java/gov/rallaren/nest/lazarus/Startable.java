package gov.rallaren.nest.lazarus;

import java.util.Map;

/**
 * This interface defines the features that an object that manages the start of
 * a <code>Process</code> has to implement.
 *
 */
public interface Startable {

    /**
     * Returns the name of the supplier of the event triggering the start of a
     * <code>Process</code>
     * 
     * @return the name of the supplier of the event triggering the start of a
     *         <code>Process</code>
     * 
     */
    public String getName();

    /**
     * Starts an instance of a {@link ProcessInstance} from an instance of the start event.
     *
     * @param label
     *            The possibly empty label associated with the
     *            <code>ProcessInstance</code>.
     * 
     * @param values
     *            The values to use to initialize the
     *            <code>ProcessInstance</code> being created.
     * 
     * @param definition
     *            The <code>ProcessDefinition</code> of this instance.
     * @return The started <code>ProcessInstance</code>.
     */
    public ProcessInstance start(final String label,
                                 final Map<String, Object> values,
                                 final ProcessDefinition definition);

    /**
     * Starts an instance of a {@link Process} from an instance of the start event and
     * invokes the supplied application callback prior to beginning execution
     * of the <code>ProcessInstance</code>. This method is useful if any
     * listener of the <code>ProcessSkeleton</code> - including this -
     * requires the value of the <code>ProcessInstance</code> in a fully
     * executable state.
     *
     * @param label
     *            The possibly empty label associated with the
     *            <code>ProcessInstance</code>.
     * 
     * @param values
     *            The values to use to initialize the
     *            <code>ProcessInstance</code> being created.
     * 
     * @param definition
     *            The <code>ProcessDefinition</code> of this instance.
     * @param preparation
     *            The application callback to invoke before starting
     *            the <code>ProcessInstance</code>
     * @param initialToken
     *            The {@link Token} that this object is preparing to execute
     *            against.
     * 
     * @return The started <code>ProcessInstance</code>.
     */
    public ProcessInstance start(final String label,
                                 Map<String, Object> values,
                                 final ProcessDefinition definition,
                                 final Preparation preparation,
                                 final Token initialToken);
}
