package gov.rallaren.nest.lazarus;

/**
 * This interface defines the contract to set the value of the data contained in the data output.
 * 
 */
public interface DataOutput {

    /**
     * This method returns the @{@code name} of this {@link DataOutput}.
     * 
     * @return it returns the name of this {@link DataOutput}.
     */
    public String getName();

    /**
     * This method returns the id of this {@link DataOutput}.
     * 
     * @return it returns the identifier of this {@link DataOutput}.
     */
    public String getId();

    /**
     * This method sets the value of this {@link DataOutput}.
     * 
     * @param token the @{@link Token} for whose data is being set.
     * @param value the value of the data object.
     */
    public void setValue(Token token,
                         Object value);

}
