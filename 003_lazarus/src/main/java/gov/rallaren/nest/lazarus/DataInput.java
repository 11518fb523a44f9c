package gov.rallaren.nest.lazarus;

/**
 * This interface defines the contract to access that data contained in the data input.
 * 
 */
public interface DataInput extends DataSource {

    /**
     * This method returns the @{@code id} of this {@link DataInput}.
     * 
     * @return it returns the identifier of this {@link DataInput}.
     */
    public String getId();

}
