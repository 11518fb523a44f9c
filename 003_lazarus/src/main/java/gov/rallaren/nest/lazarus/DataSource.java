package gov.rallaren.nest.lazarus;

/**
 * This interface provides access to the data contained in the data source.
 * 
 */
public interface DataSource {

    /**
     * This method returns the name of the data object.
     * 
     * @return the name of the data object.
     */
    public String getName();

    /**
     * This method returns the value of the data object.
     * 
     * @param token the @{@link Token} for whose data is being requested.
     * 
     * @return the value of the data object associated with the {@link Token}.
     */
    public Object getValue(Token token);

}
