package gov.rallaren.nest.lazarus;

/**
 * This <CODE>InputDataItem</CODE> class is a container for the result of the BPMN dataInput element
 * within a multiple instance activity.
 *
 */
public class InputDataItem
    implements DataInput,
               DataSource {

    private final String identity;

    private final MultipleInstance multipleInstance;

    private final String name;

    public InputDataItem(String identity,
                         String name,
                         MultipleInstance multipleInstance) {
        this.identity = identity;
        this.multipleInstance = multipleInstance;
        this.name = name;
    }

    @Override
    public String getId() {
        return identity;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue(Token token) {
        // Nothing is stored here. The value is the multiple instance's current loop value for the
        // given token.
        return multipleInstance.getLoopValue(token);
    }

}
