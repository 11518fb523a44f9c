package gov.rallaren.nest.lazarus;

import java.util.Collection;
import java.util.Map;

/**
 * This interface provides the definition of a <code>Process</code>.
 */
public interface ProcessDefinition
                                  extends
                                  ProcessManager {

    /**
     * Returns the {@link Abridgment} to use on the calling
     * <code>ProcessInstance</code>.
     * 
     * @return The {@link Abridgment} to use on the calling
     *         <code>ProcessInstance</code>.
     */
    public Collection<Abridgment> getAbridgments();

    /**
     * Returns the {@link Completion} to use on the calling
     * <code>ProcessInstance</code>.
     * 
     * @return The {@link Completion} to use on the calling
     *         <code>ProcessInstance</code>.
     */
    public Collection<Completion> getCompletions();

    /**
     * Initializes an newly created <code>ProcessInstance</code> of a per-{@link Lazarus} <code>Process</code>
     * object with the supplied values.
     * @param instance The newly created <code>ProcessInstance</code> to initialize.
     * 
     * @param initialValues The values to use to initialize the calling *
     *            <code>ProcessInstance</code>.
     */
    public void initializeInstance(final ProcessInstance instance,
                                   final Map<String, Object> initialValues);

    /**
     * Initializes an newly created <code>ProcessInstance</code> of a {@link GenericProcess} <code>Process</code>
     * object with the supplied values.
     * @param instance The newly created <code>ProcessInstance</code> to initialize.
     * 
     * @param initialValues The values to use to initialize the calling *
     *            <code>ProcessInstance</code>.
     */
    public void initializeInstanceByNames(final ProcessInstance instance,
                                          final Map<String, Object> initialValues);

}
