package gov.rallaren.nest.lazarus.impl;

import gov.rallaren.nest.lazarus.DeferExecutionException;
import gov.rallaren.nest.lazarus.IoSpecAdapter;
import gov.rallaren.nest.lazarus.Token;

import java.util.Map;

/**
 * This is a concrete implementation of the
 * {@link IoSpecAdapter.IoSpecActivityDefinition} interface. It is just a dummy
 * implementation, i.e. a <em>no operation</em> implementation so should only be
 * used in <em>task</em> scenarios that do not need to perform any real work or
 * a skeleton with which to develop more complex solutions.
 *
 */
public class NopTask implements IoSpecAdapter.IoSpecActivityDefinition {

    /**
     * @see gov.rallaren.nest.lazarus.IoSpecAdapter.IoSpecActivityDefinition#execute(java.util.Map,
     *      java.util.Map, gov.rallaren.nest.lazarus.Token)
     */
    @Override
    public void execute(final Map<String, Object> inputs,
                        final Map<String, Object> outputs,
                        final Token token) {
    }

    /**
     * @throws DeferExecutionException
     * @see gov.rallaren.nest.lazarus.IoSpecAdapter.IoSpecActivityDefinition#proceedAfterDeferment(java.util.Map,
     *      java.util.Map, gov.rallaren.nest.lazarus.Token, java.lang.Object)
     */
    @Override
    public void proceedAfterDeferment(final Map<String, Object> inputs,
                                      final Map<String, Object> outputs,
                                      final Token token,
                                      final Object content) throws DeferExecutionException {
        // execute never defers, so this should never be reached. Reaching it means a deferment was
        // routed to the wrong activity.
        throw new UnsupportedOperationException();
    }

}
