package gov.rallaren.nest.lazarus.impl;

import gov.rallaren.nest.lazarus.DataOutput;
import gov.rallaren.nest.lazarus.DataOutputAssociation;
import gov.rallaren.nest.lazarus.Token;

/**
 * This class is used to expose a {@link DataOutput} whose value is passed on to
 * a {@link DataOutputAssociation}.
 *
 */
public class DataOutputImpl implements DataOutput {

    /**
     * Creates an instance of {@link DataOutputImpl}.
     * 
     * @param identity
     *            The identity of the {@link DataOutput}.
     * @param name
     *            The name of the {@link DataOutput}. This is used for defining a
     *            {@link DataOutputAssociation}.
     * @param association
     *            The {@link DataOutputAssociation} of the {@link DataOutput}.
     */
    public DataOutputImpl(String identity,
                          String name,
                          DataOutputAssociation association) {
        this.association = association;
        this.identity = identity;
        this.name = name;
    }

    // /////////////////////////////
    // Instance Methods
    // /////////////////////////////

    /**
     * @see gov.rallaren.nest.lazarus.DataOutput#getId()
     */
    @Override
    public String getId() {
        return identity;
    }

    /**
     * @see gov.rallaren.nest.lazarus.DataOutput#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @see gov.rallaren.nest.lazarus.DataOutput#setValue(gov.rallaren.nest.lazarus.Token,
     *      java.lang.Object)
     */
    @Override
    public void setValue(Token token,
                         Object value) {
        // Without an association the value is dropped without error, so setting a value on such an
        // output has no effect.
        if (null == association) {
            return;
        }
        association.setValue(token,
                             value);
    }

    // /////////////////////////////
    // Instance Members
    // /////////////////////////////
    private final String identity;
    /**
     * The name is used to define a DataOutputAssociation and is separate from the identity
     * returned by getId.
     */
    private final String name;

    /**
     * May be null. setValue checks for that before every write.
     */
    private final DataOutputAssociation association;

}
