package gov.rallaren.nest.lazarus;

import java.util.Map;

/**
 * This <CODE>InternalProcessInstance</CODE> interface is an extension of the
 * the <CODE>ProcessInstance</CODE> that adds some internal functionality to it that should not be
 * part of the public API.
 *
 */
public interface InternalProcessInstance extends ProcessInstance {

    /**
     * Internal routine for recording the abridged status of the <CODE>ProcessInstance</CODE>
     * 
     * @param source <CODE>String</CODE> the identity of the throwing source
     * @param token <CODE>Token</CODE> instance to be notified
     * @param t <CODE>Throwable</CODE> to be processed
     * 
     * @return the token to be disposed or not
     */
    boolean setAbridged(final String source,
                        Token token,
                        Throwable t);

    /**
     * FOR INTERNAL USE ONLY!!!
     * 
     * Marks this instance as completed.
     *
     */
    void setCompleted();

    /**
     * This method is used internally to file initial values for the instance data
     * 
     * @param values Map&lt;String, Object&gt;
     */
    void setInitialValues(Map<String, Object> values);

    /**
     * This method is used internally to file initial values for the instance data
     * by name.
     * 
     * @param values Map&lt;String, Object&gt;
     */
    void setInitialValuesByName(Map<String, Object> values);
}
