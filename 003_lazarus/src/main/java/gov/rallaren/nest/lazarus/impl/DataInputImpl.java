package gov.rallaren.nest.lazarus.impl;

import gov.rallaren.nest.lazarus.DataInput;
import gov.rallaren.nest.lazarus.DataInputAssociation;
import gov.rallaren.nest.lazarus.Token;

/**
 * This class is used to expose a {@link DataInput} whose value is supplied by a
 * {@link DataInputAssociation}.
 *
 */
public class DataInputImpl implements DataInput {

    /**
     * Creates an instance of {@link DataInputImpl}.
     * 
     * @param identity
     *            The identity of the {@link DataInput}.
     * @param name
     *            The name of the {@link DataInput}. This is used for defining a
     *            {@link DataInputAssociation}.
     * @param association
     *            The {@link DataInputAssociation} of the {@link DataInput}.
     */
    public DataInputImpl(String identity,
                         String name,
                         DataInputAssociation association) {
        this.association = association;
        this.identity = identity;
        this.name = name;
    }

    // /////////////////////////////
    // Instance Methods
    // /////////////////////////////

    /**
     * @see gov.rallaren.nest.lazarus.DataInput#getId()
     */
    @Override
    public String getId() {
        return identity;
    }

    /**
     * @see gov.rallaren.nest.lazarus.DataInput#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @see gov.rallaren.nest.lazarus.DataInput#getValue(gov.rallaren.nest.lazarus.Token)
     */
    @Override
    public Object getValue(Token token) {
        // A DataInput built without an association has no source, so its value is null for every
        // Token.
        if (null == association) {
            return null;
        }
        return association.getValue(token);
    }

    // /////////////////////////////
    // Instance Members
    // /////////////////////////////
    private final String identity;
    /**
     * The name is used to define a DataInputAssociation and is separate from the identity returned
     * by getId.
     */
    private final String name;

    /**
     * May be null. getValue checks for that before every read.
     */
    private final DataInputAssociation association;
}
