/*
 * Runs a process task by handing its single input to an Operation and, when the operation returns
 * a value and one output slot exists, storing that value under that slot's key. execute handles
 * the first call, and proceedAfterDeferment handles a resumed call that carries a message. Both
 * unwrap a DeferExecutionException thrown by the invoked method from its OperationException and
 * InvocationTargetException wrappers, so the caller receives the deferment instead of a failure.
 */
package gov.rallaren.nest.lazarus.java;

import gov.rallaren.nest.lazarus.DeferExecutionException;
import gov.rallaren.nest.lazarus.Operation;
import gov.rallaren.nest.lazarus.OperationException;
import gov.rallaren.nest.lazarus.ServiceTask;
import gov.rallaren.nest.lazarus.Token;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * This class is a Java implementation of <code>ServiceTask</code>
 * 
 */
public class ServiceTaskImpl extends ServiceTask {

    /**
     * The operation to invoke.
     */
    private final Operation operation;

    /**
     * Creates an instance of this class.
     */
    public ServiceTaskImpl() {
        operation = null;
    }

    /**
     * Creates an instance of this class.
     * 
     * @param _operation
     *            The operation to invoke.
     */
    public ServiceTaskImpl(final Operation _operation) {
        operation = _operation;
    }

    @Override
    public void execute(final Map<String, Object> _inputs,
                        Map<String, Object> _outputs,
                        final Token _token)
                                           throws DeferExecutionException {
        // An empty input map or one with more than one entry is rejected before the operation
        // runs.
        if (1 != _inputs.size()) {
            throw new IllegalStateException("One and only one DataInput is allowed in a ServiceTask InputSet");
        }
        if (_outputs.size() > 1) {
            throw new IllegalStateException("Only zero or one DataOutputs are allowed in a ServiceTask InputSet");
        }
        // The map's only value is passed even when it is null; OperationImpl then invokes its
        // method with no arguments.
        final Object input = _inputs.values().iterator().next();
        try {
            // A void operation's return is never read, so the outputs stay untouched even when a
            // slot exists.
            if (operation.isVoid()) {
                operation.executeWithoutResult(input);
            }
            else {
                final Object result = operation.executeWithResult(input);
                // With zero output slots the result is dropped; with one, its single key receives
                // it, e.g. {"out": null} becomes {"out": result}.
                if (1 == _outputs.size()) {
                    _outputs.put(_outputs.keySet().iterator().next(),
                                 result);
                }
            }
        }
        catch (OperationException t) {
            // A deferment raised by the invoked method arrives as OperationException, then
            // InvocationTargetException, then DeferExecutionException. Unwrapping both levels
            // rethrows it as the checked deferment; any other cause rethrows the original
            // OperationException.
            final Throwable cause = t.getCause();
            if (cause instanceof InvocationTargetException) {
                Throwable targetException = ((InvocationTargetException) cause).getTargetException();
                if (targetException instanceof DeferExecutionException) {
                    throw (DeferExecutionException) targetException;
                }
            }
            throw t;
        }
    }

    @Override
    public void proceedAfterDeferment(final Map<String, Object> _inputs,
                                      final Map<String, Object> _outputs,
                                      final Token _token,
                                      final Object _message)
                                                            throws DeferExecutionException {
        // Unlike execute, the output count is not checked here; with several slots, only the first
        // key the iterator returns gets the result.
        if (1 != _inputs.size()) {
            throw new IllegalStateException("One and only one DataInput is allowed in a ServiceTask InputSet");
        }
        final Object input = _inputs.values().iterator().next();
        try {
            if (operation.isVoid()) {
                // The message is passed alongside the input; OperationImpl supplies it as the
                // trailing Object argument of its deferred method.
                operation.executeWithMessageWithoutResult(input,
                                                          _message);
            }
            else {
                final Object result = operation.executeWithMessageWithResult(input,
                                                                             _message);
                if (1 == _outputs.size()) {
                    _outputs.put(_outputs.keySet().iterator().next(),
                                 result);
                }
            }
        }
        catch (OperationException t) {
            // The same two-level unwrapping as in execute.
            final Throwable cause = t.getCause();
            if (cause instanceof InvocationTargetException) {
                Throwable targetException = ((InvocationTargetException) cause).getTargetException();
                if (targetException instanceof DeferExecutionException) {
                    throw (DeferExecutionException) targetException;
                }
            }
            throw t;
        }
    }

}
