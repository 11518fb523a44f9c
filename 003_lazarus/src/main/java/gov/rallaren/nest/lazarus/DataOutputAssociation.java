package gov.rallaren.nest.lazarus;

/**
 * This class represents a BPMN 2.0 Data Output Association.
 * 
 */
@SuppressWarnings("unused")
public class DataOutputAssociation {

    /**
     * The target for data.
     */
    private final DataTarget target;

    /**
     * Constructor.
     * 
     * @param target the {@link DataTarget} of the output associated with this object.
     */
    public DataOutputAssociation(DataTarget target) {
        this.target = target;
    }

    /**
     * This method uses the information contained in this association to set the value of the
     * data associated with the {@link Token}.
     * 
     * @param token the {@link Token} whose data is being set.
     * @param value the value of the data object associated with the {@link Token}.
     */
    public void setValue(Token token,
                         Object value) {
        // This uses the Token overload of DataTarget.setValue, not the ProcessInstance one.
        target.setValue(token,
                        value);
    }

}
