package gov.rallaren.nest.lazarus.impl;

import gov.rallaren.nest.lazarus.DataInput;
import gov.rallaren.nest.lazarus.InputSet;

import java.util.Collection;
import java.util.Collections;

/**
 * A null collection stands for an empty set, and getDataInputs and size both treat it that way.
 */
public class InputSetImpl implements InputSet {

    /**
     * Creates an instance of {@link InputSetImpl}.
     */
    public InputSetImpl() {
        this(null);
    }

    /**
     * Creates an instance of {@link InputSetImpl}.
     * 
     * @param dataInputs
     *            The {@link Collection} of {@link DataInput}s.
     */
    public InputSetImpl(Collection<DataInput> dataInputs) {
        this.dataInputs = dataInputs;
    }

    // /////////////////////////////
    // Instance Methods
    // /////////////////////////////

    /**
     * @see gov.rallaren.nest.lazarus.InputSet#getDataInputs()
     */
    @Override
    public Collection<DataInput> getDataInputs() {
        if (null == dataInputs) {
            // One shared empty list is returned for every null set. It can not be changed, so
            // every empty InputSetImpl stays empty.
            return NULL_DATAINPUTS;
        }
        return dataInputs;
    }

    /**
     * @see gov.rallaren.nest.lazarus.InputSet#size()
     */
    @Override
    public int size() {
        if (null == dataInputs) {
            return 0;
        }
        return dataInputs.size();
    }

    // /////////////////////////////
    // Class Members
    // /////////////////////////////

    private static final Collection<DataInput> NULL_DATAINPUTS = Collections.emptyList();

    // /////////////////////////////
    // Instance Members
    // /////////////////////////////

    private Collection<DataInput> dataInputs;

}
