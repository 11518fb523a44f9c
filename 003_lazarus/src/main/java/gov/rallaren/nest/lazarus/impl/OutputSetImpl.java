package gov.rallaren.nest.lazarus.impl;

import gov.rallaren.nest.lazarus.DataOutput;
import gov.rallaren.nest.lazarus.OutputSet;

import java.util.Collection;
import java.util.Collections;

/**
 * A null collection stands for an empty set, and getDataOutputs and size both treat it that way.
 */
public class OutputSetImpl implements OutputSet {

    /**
     * Creates an instance of {@link OutputSetImpl}.
     */
    public OutputSetImpl() {
        this(null);
    }

    /**
     * Creates an instance of {@link OutputSetImpl}.
     * 
     * @param dataOutputs
     *            The {@link Collection} of {@link DataOutput}s.
     */
    public OutputSetImpl(Collection<DataOutput> dataOutputs) {
        this.dataOutputs = dataOutputs;
    }

    // /////////////////////////////
    // Instance Methods
    // /////////////////////////////

    /**
     * @see gov.rallaren.nest.lazarus.OutputSet#getDataOutputs()
     */
    @Override
    public Collection<DataOutput> getDataOutputs() {
        if (null == dataOutputs) {
            // One shared empty list is returned for every null set. It can not be changed, so
            // every empty OutputSetImpl stays empty.
            return NULL_DATAOUTPUTS;
        }
        return dataOutputs;
    }

    /**
     * @see gov.rallaren.nest.lazarus.OutputSet#size()
     */
    @Override
    public int size() {
        if (null == dataOutputs) {
            return 0;
        }
        return dataOutputs.size();
    }

    // /////////////////////////////
    // Class Members
    // /////////////////////////////

    private static final Collection<DataOutput> NULL_DATAOUTPUTS = Collections.emptyList();

    // /////////////////////////////
    // Instance Members
    // /////////////////////////////

    private Collection<DataOutput> dataOutputs;

}
