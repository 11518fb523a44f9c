package gov.rallaren.nest.lazarus.xml;

import gov.rallaren.nest.lazarus.MultipleInstance;

/**
 * This interface lists the method used by {@link ParseXml} to obtain the {@link MultipleInstance}
 * of each multi-instance activity it parses.
 * 
 */
public interface MultipleInstanceFactory {

    /**
     * Creates the {@link MultipleInstance} for an activity.
     * 
     * @param identity          the id of the activity.
     * @param loopDataRef       the identity of the collection the activity loops over.
     * @param inputDataItemId   the id of the input data item of each instance.
     * @param inputDataItemName the name of the input data item of each instance.
     * 
     * @return the {@link MultipleInstance} for the activity.
     */
    public MultipleInstance createMultipleInstance(String identity,
                                                   String loopDataRef,
                                                   String inputDataItemId,
                                                   String inputDataItemName);

}
