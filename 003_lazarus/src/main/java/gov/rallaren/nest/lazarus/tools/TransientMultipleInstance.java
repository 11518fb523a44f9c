package gov.rallaren.nest.lazarus.tools;

import java.util.HashMap;

/**
 * This is a transient MultipleInstance.
 *
 */
public class TransientMultipleInstance
    extends AbstractMultipleInstance {

    /**
     * @param loopDataRef
     *            the identity of the data member used to select the instances
     *            of this MultipleInstance
     * @param inputDataItemId
     *            the identity of the sub-process data member that provides
     *            index to the DataAssociation
     * @param inputDataItemName
     *            the name of the sub-process data member that provides index to
     *            the DataAssociation
     */
    public TransientMultipleInstance(String loopDataRef,
                                     String inputDataItemId,
                                     String inputDataItemName) {
        // Each instance gets its own new HashMap, so no map is shared between instances and
        // nothing is written to storage here.
        super(loopDataRef,
              inputDataItemId,
              inputDataItemName,
              new HashMap<>());
    }
}
