package gov.rallaren.nest.lazarus;

import java.util.Collection;

/**
 * This <CODE>InputSet</CODE> class is a container for several BPMN dataInput elements.
 *
 */
public interface InputSet {

    /**
     * @return Collection&lt;DataInput&gt;
     */
    Collection<DataInput> getDataInputs();

    /**
     * @return int the number of BPMN dataInput elements. 
     */
    int size();
}
