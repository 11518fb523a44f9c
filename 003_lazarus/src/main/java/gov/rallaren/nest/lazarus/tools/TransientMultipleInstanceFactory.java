/*
 * Builds in-memory multiple-instance objects for the XML loader. Each call returns a new
 * TransientMultipleInstance, and the identity argument is ignored.
 */
package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.MultipleInstance;
import gov.rallaren.nest.lazarus.xml.MultipleInstanceFactory;

/**
 * This is a MultipleInstanceFactory that constructs TransientMultipleInstances.
 *
 */
public class TransientMultipleInstanceFactory
    implements MultipleInstanceFactory {

    @Override
    public MultipleInstance createMultipleInstance(String identity,
                                                   String loopDataRef,
                                                   String inputDataItemId,
                                                   String inputDataItemName) {
        // Only the loop reference and input data item identity and name reach the instance, so
        // equal arguments under different identities give separate but equivalent objects.
        return new TransientMultipleInstance(loopDataRef,
                                             inputDataItemId,
                                             inputDataItemName);
    }

}
