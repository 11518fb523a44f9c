/*
 * Keeps process data values in memory, in maps keyed by process instance, one map per data object
 * or collection. A read through a token searches the nested process instances for a value, while a
 * write through a token stores it under the single instance that getProcessInstance resolves. When
 * a terminated instance is unregistered, its values are removed from every data object.
 * Definitions, caching and abridging store nothing, and recovery is refused because nothing
 * outlives the registrar.
 */
package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.DataObject;
import gov.rallaren.nest.lazarus.InternalProcessInstance;
import gov.rallaren.nest.lazarus.ProcessDefinition;
import gov.rallaren.nest.lazarus.ProcessInstance;
import gov.rallaren.nest.lazarus.Token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a transient implementation of an instance register. Data values of a
 * ProcessInstance are dropped once that instance is unregistered after it has
 * terminated.
 *
 */
public class TransientRegistrar
    extends AbstractRegistrar {

    /**
     * One instance exists per created data member; its map holds one value per process instance.
     */
    class TransientDataObject
        implements DataObject {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Object getValue(Token token) {
            // Instances are tried in the order the list gives, and the first non-null value wins,
            // so a stored null counts as absent and the search moves on.
            List<ProcessInstance> instances = getNestedProcessInstances(token);
            for (ProcessInstance instance : instances) {
                Object result = getValue(instance);
                if (null != result) {
                    return result;
                }
            }
            // Reached when the list is empty or no instance holds a non-null value.
            return null;
        }

        @Override
        public Object getValue(ProcessInstance instance) {
            return values.get(instance);
        }

        /**
         * Called from unregistered for each data object once an instance has terminated.
         */
        protected void remove(ProcessInstance processInstance) {
            values.remove(processInstance);
        }

        @Override
        public void setValue(Token token,
                             Object value) {
            // Unlike the token read, which searches several nested instances, the write goes to
            // this one resolved instance only.
            ProcessInstance processInstance = getProcessInstance(token);
            setValue(processInstance,
                     value);

        }

        @Override
        public void setValue(ProcessInstance processInstance,
                             Object value) {
            values.put(processInstance,
                       value);
        }

        TransientDataObject(String name) {
            this.name = name;
        }

        private final String name;

        /**
         * Keys depend on ProcessInstance equality; HashMap accepts a null value, which later reads
         * treat the same as a missing one.
         */
        private final Map<ProcessInstance, Object> values = new HashMap<ProcessInstance, Object>();
    }

    /**
     * Entries are only added here, so each data object stays reachable for purging in
     * unregistered.
     */
    private final Collection<TransientDataObject> dataObjects = new ArrayList<TransientDataObject>();

    /**
     * The preserve flag is handed to AbstractRegistrar unchanged.
     */
    protected TransientRegistrar(boolean preserve) {
        super(preserve);
    }

    @Override
    public void addProcessDefinition(ProcessDefinition definition) {
        // Nothing to store
    }

    @Override
    public void clearCachedDataObjects(Token token) {
        // Nothing is cached
    }

    /**
     * Collections and plain data objects share one type here; the identity is ignored, and a
     * repeated name still creates a separate object.
     */
    @Override
    public DataObject createDataCollection(String identity,
                                           String name) {
        TransientDataObject result = new TransientDataObject(name);
        dataObjects.add(result);
        return result;
    }

    @Override
    public DataObject createDataObject(String identity,
                                       String name) {
        TransientDataObject result = new TransientDataObject(name);
        dataObjects.add(result);
        return result;
    }

    @Override
    protected InternalProcessInstance createProcessInstance(String label,
                                                            Token token,
                                                            ProcessDefinition processDefinition) {
        // The token is not used; the instance comes from the label and the definition alone.
        return new ProcessInstanceImpl(label,
                                       processDefinition);
    }

    @Override
    protected InternalProcessInstance getRecoveredProcessInstance(Token token,
                                                                  ProcessDefinition processDefinition) {
        // No state is ever persisted, so any request to recover an instance ends in
        // IllegalStateException.
        throw new IllegalStateException("There can not be any recovered instances");
    }

    @Override
    protected void instanceAbridged(ProcessInstance instance) {
        // Nothing to store
    }

    @Override
    protected void unregistered(Token token,
                                ProcessInstance instance) {
        // Instances still running keep their values when unregistered; only terminated ones are
        // purged.
        if (instance.isTerminated()) {
            for (TransientDataObject dataObject : dataObjects) {
                dataObject.remove(instance);
            }
        }
    }
}
