package gov.rallaren.nest.lazarus.xml;

import gov.rallaren.nest.lazarus.Abridgment;
import gov.rallaren.nest.lazarus.ProcessInstance;
import gov.rallaren.nest.lazarus.Token;

/**
 * The {@link Abridgment} that {@link ParseXml} gives every sub-process definition: it reports the
 * cause and asks for nothing to be kept.
 * 
 */
public class DefaultAbridgment
    implements Abridgment {

    @Override
    public boolean abridged(ProcessInstance processInstance,
                            String activityId,
                            Token token,
                            Throwable cause) {
        if (null != cause) {
            cause.printStackTrace();
        }
        return false;
    }

}
