package gov.rallaren.nest.lazarus;

import java.util.Map;

/**
 * This class represents the starting point of a {@link ProcessInstance}.
 *
 */
public class Start {

    /**
     * The sole constructor for this class.
     * 
     * @param processDefinition
     *            The {@link ProcessDefinition} to which this belongs.
     * @param startable
     *            Ths supplier of events that trigger the starting point of
     *            this process.
     */
    public Start(final ProcessDefinition processDefinition,
                 final Startable startable) {
        // The definition is passed on every start call so that the Startable knows which
        // definition the new instance belongs to.
        this.processDefinition = processDefinition;
        this.startable = startable;
    }

    /**
     * Returns the name of this <code>Start</code> object.
     * 
     * @return the name of this <code>Start</code> object.
     */
    public String getName() {
        // The name comes from the startable, not from the definition.
        return startable.getName();
    }

    /**
     * Starts a {@link ProcessInstance} at that start flow node.
     * 
     * @return The {@link ProcessInstance} that has started. It will have a
     *         <code>null</code> label.
     */
    public ProcessInstance start() {
        // Both label and initial values are null here.
        return start(null,
                     null);
    }

    /**
     * Starts a {@link ProcessInstance} at that start flow node.
     * 
     * @param initialValues
     *            The values to use to initialize the
     *            <code>ProcessInstance</code> being created.
     * 
     * 
     * @return The {@link ProcessInstance} that has started. It will have a
     *         <code>null</code> label.
     */
    public ProcessInstance start(final Map<String, Object> initialValues) {
        // This behaves like start(null, initialValues) but calls the startable directly.
        return startable.start(null,
                               initialValues,
                               processDefinition);
    }

    /**
     * Starts a {@link ProcessInstance} at that start flow node.
     * 
     * @param label
     *            The label to be attached to the <code>ProcessInstance</code>
     *            thereby amending the definitive definition.
     * 
     * @return The {@link ProcessInstance} that has started.
     */
    public ProcessInstance start(final String label) {
        // This gives a labelled instance with no initial values.
        return start(label,
                     null);
    }

    /**
     * Starts a {@link ProcessInstance} at that start flow node.
     * 
     * @param label
     *            The label to be attached to the <code>ProcessInstance</code>
     *            thereby amending the definitive definition.
     * 
     * @param initialValues
     *            The values to use to initialize the
     *            <code>ProcessInstance</code> being created.
     * 
     * @return The <code>ProcessInstance</code> that has started.
     */
    public ProcessInstance start(final String label,
                                 final Map<String, Object> initialValues) {
        return startable.start(label,
                               initialValues,
                               processDefinition);
    }

    /**
     * Starts an <code>ProcessInstance</code> and invoke a callback to allow
     * the application to prepare it before it has started to execute.
     * 
     * @param label
     *            The label to be attached to the <code>ProcessInstance</code>
     *            thereby amending the definitive definition.
     * 
     * @param initialValues
     *            The values to use to initialize the
     *            <code>ProcessInstance</code> being created.
     * @param preparation
     *            The callback to invoke on instance creation.
     * @param token
     *            The {@link Token} associated with the start flow node.
     * 
     * @return The <code>ProcessInstance</code> that has started.
     */
    public ProcessInstance start(final String label,
                                 final Map<String, Object> initialValues,
                                 final Preparation preparation,
                                 final Token token) {
        // Only this overload lets the caller supply a Preparation callback and an initial Token.
        // All the others use the three-argument Startable.start.
        return startable.start(label,
                               initialValues,
                               processDefinition,
                               preparation,
                               token);
    }

    private ProcessDefinition processDefinition;

    private final Startable   startable;
}
