package gov.rallaren.nest.lazarus;

import java.util.List;

/**
 * This class represents an Activity in a @{@link ProcessDefinition}.
 * 
 */
@SuppressWarnings("unused")
public class Activity
                     implements
                     Deferable,
                     FlowNode,
                     FlowNodeSupport.DeferrableNode {

    /**
     * This interface defines the operations that must be implemented to allow a sub-class of
     * {@link Activity} to execute, defer execution until some correlation occurs and then proceed.
     * 
     */
    public interface ActivityDefinition {

        /**
         * This method is responsible for starting the Execution of a @{@link Token} being processed
         * by the {@link Activity}.
         * 
         * @param token the {@link Token} under processing.
         * 
         * @throws DeferExecutionException if the Execution of the underlying {@link Token} should
         *                                 be deferred until some correlation occurs.
         */
        public void execute(Token token) throws DeferExecutionException;

        /**
         * This method is responsible for proceeding the execution of the @{@link Token} being
         * processed by the {@link Activity}.
         * 
         * @param token   the {@link Token} under processing.
         * @param message the message regarding the {@link Token}, causing the proceeding of its
         *                execution.
         * 
         * @throws DeferExecutionException if the Execution of the underlying {@link Token} should
         *                                 be deferred until some correlation occurs.
         */
        public void proceedAfterDeferment(Token token,
                                          Object message)
                                                         throws DeferExecutionException;
    }

    /**
     * The {@link FlowNodeSupport} class supporting the actual operations required of a
     * {@link FlowNode}.
     */
    private final FlowNodeSupport support;

    /**
     * The {@link ActivityDefinition} that controls how the {@link Activity} actually functions.
     */
    private final ActivityDefinition activityDefinition;

    /**
     * Constructor.
     * 
     * @param name               the name of the @{@link FlowNode}.
     * @param registrar          the {@link Registrar} used to register/deregister @{@link Token}s.
     * @param handler            the {@link TokenHandler} to use to control the flow of
     *                           {@link Token}s through this @{@link FlowNode} element.
     * @param executionManager   the {@link ExecutionManager} to be used for all asynchronous
     *                           processing.
     * @param activityDefinition the {@link ActivityDefinition} for the {@link Activity}.
     */
    public Activity(String name,
                    Registrar registrar,
                    TokenHandler handler,
                    ExecutionManager executionManager,
                    ActivityDefinition activityDefinition) {
        // The definition is stored before the support object is built, so both fields are set
        // before anything else receives this Activity.
        this.activityDefinition = activityDefinition;
        support = new FlowNodeSupport(name,
                                      registrar,
                                      handler,
                                      executionManager,
                                      this);
        // A SubProcess definition is told which Activity encloses it. This runs last, so the
        // Activity it receives already has its support in place.
        if (activityDefinition instanceof SubProcess) {
            ((SubProcess) activityDefinition).setEnclosingActivity(this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see Deferable#addDeferment(Deferment)
     */
    @Override
    public void addDeferment(Deferment deferment) {
        support.addDeferment(deferment);
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#addIncoming(SequenceFlow)
     */
    @Override
    public void addIncoming(SequenceFlow incoming) {
        support.addIncoming(incoming);
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#addOutgoing(List)
     */
    @Override
    public void addOutgoing(List<SequenceFlow> outgoing) {
        support.addOutgoing(outgoing);
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNodeSupport.DeferrableNode#execute(Token,TokenTransfer)
     */
    @Override
    public void execute(Token token,
                        TokenTransfer tokenTransfer)
                                                    throws DeferExecutionException {
        // The token is transferred only when the definition returns normally. A deferment is
        // rethrown so the caller can park the token. Any other failure goes to handleThrowable,
        // and the token is not transferred.
        try {
            activityDefinition.execute(token);
            support.transferToken(token,
                                  tokenTransfer);
        } catch (DeferExecutionException e) {
            // do not handle the token.
            throw e;
        } catch (Throwable t) {
            // Catching Throwable here also routes errors and runtime exceptions from the transfer
            // itself to handleThrowable.
            support.handleThrowable(token,
                                    t);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#getName()
     */
    @Override
    public String getName() {
        return support.getName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNode#getTokenTransfer(SequenceFlow)
     */
    @Override
    public TokenTransfer getTokenTransfer(SequenceFlow incoming) {
        return support.getTokenTransfer(incoming);
    }

    /*
     * (non-Javadoc)
     * 
     * @see FlowNodeSupport.DeferrableNode#proceedAfterDeferment(Token,TokenTransfer, Object)
     */
    @Override
    public void proceedAfterDeferment(Token token,
                                      TokenTransfer tokenTransfer,
                                      Object message)
                                                     throws DeferExecutionException {
        // This follows the same rules as execute: transfer only on a normal return, rethrow a
        // deferment, and hand every other failure to handleThrowable.
        try {
            activityDefinition.proceedAfterDeferment(token,
                                                     message);
            support.transferToken(token,
                                       tokenTransfer);
        } catch (DeferExecutionException e) {
            // do not handle the token.
            throw e;
        } catch (Throwable t) {
            support.handleThrowable(token,
                                    t);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see Deferable#proceedWithDeferred(CorrelationKey, Object)
     */
    @Override
    public boolean proceedWithDeferred(CorrelationKey key,
                                       Object message) {
        return support.proceedWithDeferred(key,
                                           message);
    }

    /*
     * (non-Javadoc)
     * 
     * @see Deferable#removeDeferment(Deferment)
     */
    @Override
    public boolean removeDeferment(Deferment deferment) {
        return support.removeDeferment(deferment);
    }

    /**
     * This method is called by the associated {@link ActivityDefinition} when it has finished
     * executing.
     * 
     * @param token         the {@link Token} being executed.
     * @param tokenTransfer the {@link TokenTransfer} to use to transfer the {@link Token}.
     * 
     */
    public void transferToken(Token token,
                              TokenTransfer tokenTransfer) {
        // This lets a definition move the token on by itself. It bypasses the exception handling
        // that wraps execute and proceedAfterDeferment.
        support.transferToken(token,
                              tokenTransfer);
    }

}
