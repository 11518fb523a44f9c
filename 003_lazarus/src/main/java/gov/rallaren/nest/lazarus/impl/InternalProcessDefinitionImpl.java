package gov.rallaren.nest.lazarus.impl;

import gov.rallaren.nest.lazarus.Abridgment;
import gov.rallaren.nest.lazarus.Completion;
import gov.rallaren.nest.lazarus.DataObject;
import gov.rallaren.nest.lazarus.Deferment;
import gov.rallaren.nest.lazarus.DeferredExecution;
import gov.rallaren.nest.lazarus.InstanceLookup;
import gov.rallaren.nest.lazarus.ProcessDefinition;
import gov.rallaren.nest.lazarus.ProcessInstance;
import gov.rallaren.nest.lazarus.ScopedDataObjects;
import gov.rallaren.nest.lazarus.Start;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is an implementation of the {@link ProcessDefinition} interface.
 *
 */
public class InternalProcessDefinitionImpl implements ProcessDefinition {

    // /////////////////////////////
    // Constructors
    // /////////////////////////////

    /**
     * Creates an instance of {@link InternalProcessDefinitionImpl}.
     * 
     * @param label
     *            The human readable label of the process.
     * @param scopedDataObjects
     *            The {@link ScopedDataObjects} that can be used with objects
     *            connected to this object.
     * @param deferredExecutions
     *            The {@link Collection} of {@link DeferredExecutionImpl}s that
     *            can be correlated with this object, can be {@code null}.
     * @param instanceLookup
     *            The object that is used to look up {@link ProcessInstance}s.
     * @see DeferredExecution
     * @see #addDeferment(String, Deferment)
     */
    public InternalProcessDefinitionImpl(String label,
                                         ScopedDataObjects scopedDataObjects,
                                         Collection<DeferredExecutionImpl> deferredExecutions,
                                         InstanceLookup instanceLookup) {
        this.instanceLookup = instanceLookup;
        this.label = label;
        // A null argument becomes an empty list, so the loops over messageTargets need no null
        // check.
        if (null == deferredExecutions) {
            messageTargets = new ArrayList<DeferredExecutionImpl>();
        }
        else {
            // The supplied collection is kept as given, not copied, so later changes by the caller
            // are seen here.
            messageTargets = deferredExecutions;
        }
        this.scopedDataObjects = scopedDataObjects;
    }

    // /////////////////////////////
    // Instance Methods
    // /////////////////////////////

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#addAbridgment(gov.rallaren.nest.lazarus.Abridgment)
     */
    @Override
    public void addAbridgment(Abridgment abridgment) {
        abridgments.add(abridgment);
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#addCompletion(gov.rallaren.nest.lazarus.Completion)
     */
    @Override
    public void addCompletion(Completion completion) {
        completions.add(completion);
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#addDeferment(java.lang.String,
     *      gov.rallaren.nest.lazarus.Deferment)
     */
    @Override
    public boolean addDeferment(String name,
                                Deferment deferment) {
        // Only the first target whose name matches gets the deferment. If none matches, false is
        // returned and the deferment is not recorded. A null name throws NullPointerException.
        for (DeferredExecutionImpl target : messageTargets) {
            if (name.equals(target.getName())) {
                target.addDeferment(deferment);
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the specified {@link Start} to the {@link ProcessDefinition}.
     * 
     * @param start
     *            The {@link Start} to add.
     */
    public void addStart(Start start) {
        starts.add(start);
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#getLabel()
     */
    @Override
    public String getLabel() {
        return label;
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#getProcessInstance(java.lang.String)
     */
    @Override
    public ProcessInstance getProcessInstance(String correlate) {
        return instanceLookup.getProcessInstance(correlate);
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#getAbridgments()
     */
    @Override
    public Collection<Abridgment> getAbridgments() {
        // The view follows later additions and removals, but callers cannot change it through this
        // view.
        return Collections.unmodifiableCollection(abridgments);
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#getCompletions()
     */
    @Override
    public Collection<Completion> getCompletions() {
        // Same as getAbridgments: the view follows the list of completions, but callers cannot
        // change it through this view.
        return Collections.unmodifiableCollection(completions);
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#getDeferredExecution(java.lang.String)
     */
    @Override
    public DeferredExecution getDeferredExecution(String name) {
        for (DeferredExecutionImpl target : messageTargets) {
            if (name.equals(target.getName())) {
                return target;
            }
        }
        return null;
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#getStart()
     */
    @Override
    public Start getStart() {
        // null is returned both when no Start was added and when several were. SubProcess relies
        // on this to reject definitions without exactly one Start. getStart(String) picks among
        // several.
        if (1 != starts.size()) {
            return null;
        }
        return starts.iterator()
                     .next();
    }

    /**
     * @param name
     *            The name of the {@link Start} to return.
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#getStart(java.lang.String)
     */
    @Override
    public Start getStart(String name) {
        // The first Start with a matching name wins, and a null name throws NullPointerException.
        for (Start start : starts) {
            if (name.equals(start.getName())) {
                return start;
            }
        }
        return null;
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#getValues(gov.rallaren.nest.lazarus.ProcessInstance)
     */
    @Override
    public Map<String, Object> getValues(ProcessInstance instance) {
        Map<String, Object> results = new HashMap<String, Object>();
        // A fresh map is built on each call, keyed by name. Changes to it do not affect the
        // instance.
        for (String name : scopedDataObjects.getNames()) {
            results.put(name,
                        scopedDataObjects.getByName(name)
                                         .getValue(instance));
        }
        return results;
    }

    /**
     * Sets the values of the given {@link ProcessInstance}. The keys for the
     * {@link Map} are the identities of the defined values and the values are the
     * initial values of the values.
     * 
     * @param instance
     *            The {@link ProcessInstance} being initialized.
     * @param initialValues
     *            The {@link Map} of initial values, can be {@code null}.
     */
    @Override
    public void initializeInstance(ProcessInstance instance,
                                   Map<String, Object> initialValues) {
        if (null != initialValues) {
            // Keys are identities. An unknown identity throws IllegalArgumentException part way
            // through, and values already set stay set. The order follows the map's iteration
            // order.
            for (String identity : initialValues.keySet()) {
                setDataObject(instance,
                              identity,
                              initialValues.get(identity));
            }
        }
    }

    /**
     * Sets the values of the given {@link ProcessInstance}. The keys for the
     * {@link Map} are the names of the defined values and the values are the
     * initial values of the values.
     * 
     * @param instance
     *            The {@link ProcessInstance} being initialized.
     * @param initialValues
     *            The {@link Map} of initial values, can be {@code null}.
     */
    @Override
    public void initializeInstanceByNames(ProcessInstance instance,
                                          Map<String, Object> initialValues) {
        if (null != initialValues) {
            // Keys are names, not identities. An unknown name throws IllegalArgumentException, and
            // values already set stay set.
            for (String name : initialValues.keySet()) {
                setDataObjectByName(instance,
                                    name,
                                    initialValues.get(name));
            }
        }
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#removeAbridgment(gov.rallaren.nest.lazarus.Abridgment)
     */
    @Override
    public boolean removeAbridgment(Abridgment abridgment) {
        return abridgments.remove(abridgment);
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#removeCompletion(gov.rallaren.nest.lazarus.Completion)
     */
    @Override
    public boolean removeCompletion(Completion completion) {
        return completions.remove(completion);
    }

    /**
     * @see gov.rallaren.nest.lazarus.ProcessDefinition#removeDeferment(gov.rallaren.nest.lazarus.Deferment)
     */
    @Override
    public boolean removeDeferment(Deferment deferment) {
        // The search stops at the first target that reports a removal, so at most one target loses
        // the deferment.
        for (DeferredExecutionImpl target : messageTargets) {
            if (target.removeDeferment(deferment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the value of the {@link DataObject} identified by the given id.
     * 
     * @param instance
     *            The {@link ProcessInstance} where the values is being changed.
     * @param id
     *            The identity of the {@link DataObject} to set the value of.
     * @param value
     *            The value to be set, it can be {@code null}.
     */
    public void setDataObject(ProcessInstance instance,
                              String id,
                              Object value) {
        DataObject dataObject = scopedDataObjects.get(id);
        // An unknown identity is an error rather than a silent no-op, so a misspelt id is
        // detected.
        if (null == dataObject) {
            throw new IllegalArgumentException("Data Object \"" + id + "\" does not exist");
        }
        dataObject.setValue(instance,
                            value);
    }

    /**
     * Sets the value of the {@link DataObject} identified by the given name.
     * 
     * @param instance
     *            The {@link ProcessInstance} where the values is being changed.
     * @param name
     *            The name of the {@link DataObject}.
     * @param value
     *            The value to be set, it can be {@code null}.
     */
    public void setDataObjectByName(ProcessInstance instance,
                                    String name,
                                    Object value) {
        DataObject dataObject = scopedDataObjects.getByName(name);
        // An unknown name is an error rather than a silent no-op.
        if (null == dataObject) {
            throw new IllegalArgumentException("Data Object \"" + name + "\" does not exist");
        }
        dataObject.setValue(instance,
                            value);
    }

    // /////////////////////////////
    // Instance Members
    // /////////////////////////////

    private final Collection<Abridgment> abridgments = new ArrayList<Abridgment>();
    private final Collection<Completion> completions = new ArrayList<Completion>();
    private final Collection<DeferredExecutionImpl> messageTargets;
    /**
     * Starts are kept in the order added, and duplicates are kept. Any second entry makes
     * getStart() return null.
     */
    private Collection<Start> starts = new ArrayList<Start>();
    private final ScopedDataObjects scopedDataObjects;

    private final InstanceLookup instanceLookup;
    private final String label;
}
