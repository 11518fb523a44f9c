package gov.rallaren.nest.lazarus;

/**
 * The<CODE>ItemDefinition</CODE> interface is the definition of an incoming
 * or outgoing data item to either a ProcessDefinition, Activity, or something else.
 *
 */
public interface ItemDefinition {

    /**
     * This method returns the identifier associated with this <CODE>ItemDefinition</CODE>
     * 
     * @return a <CODE>String</CODE> representation of the identifier
     */
    String getId();

    /**
     * This method return the Java application's data class associated with this <CODE>ItemDefinition</CODE>
     * 
     * @return <CODE>Class&lt;?&gt;</CODE> Java Class associated with this <CODE>ItemDefinition</CODE>
     */
    Class<?> getStructureClass();
}
