package gov.rallaren.nest.lazarus;

import java.util.Collection;
import java.util.List;

/**
 * This object is responsible for controlling the progress of {@link Token}s
 * through a process instance.
 * 
 *
 */
public interface TokenHandler {

    /**
     * Groups the Tokens a handler holds after recover, by the stage of transit each one was in.
     * The accepted Tokens were transferred in but not yet reported ready. The ready Tokens are
     * committed but not yet transferring. The transferring Tokens have started moving out. The
     * exchanging Tokens were transferred in but not committed. The destroying Tokens are between
     * initiateDestruction and completeDestruction.
     */
    static public interface RecoveredTokens {

        /**
         * Return the {@link Collection} of {@link Token}s that have been
         * accepted,
         * 
         * @return {@link Token}s transferred to the handler but not yet
         *         reported.
         */
        Collection<Token> getAccepted();

        /**
         * Return the {@link Collection} of {@link Token}s that are being
         * destroyed,
         * 
         * @return {@link Token}s being destroyed by the handler.
         */
        Collection<Token> getDestroying();

        /**
         * Return the {@link Collection} of {@link Token}s that have not been
         * committed,
         * 
         * @return {@link Token}s transferred to the handler but not yet
         *         committed.
         */
        Collection<Token> getExchanging();

        /**
         * Return the {@link Collection} of {@link Token}s that have been
         * committed but have not yet started being transferred,
         * 
         * @return {@link Token}s that are committed and ready for transfer.
         */
        Collection<Token> getReady();

        /**
         * Return the {@link Collection} of {@link Token}s that started being
         * transferred,
         * 
         * @return {@link Token}s that started being transferred.
         */
        Collection<Token> getTransferring();
    }

    // /////////////////////////////
    // Instance Methods
    // /////////////////////////////

    /**
     * Accepts responsibility for the progress of the specified {@link Token}. It
     * is not processed whilst at this stage.
     * 
     * @param token
     *            The {@link Token} to be accepted.
     */
    public void accept(Token token);

    /**
     * Adds a {@link Deferment} to the {@link Registrar} associated with this
     * handler.
     * 
     * @param deferment
     *            The {@link Deferment} to add.
     */
    public void addDeferment(Deferment deferment);

    /**
     * Adds a {@link Registrar.DeferredExecution} to the {@link Registrar}
     * associated with this handler.
     * 
     * @param execution
     *            The {@link Registrar.DeferredExecution} to add.
     */
    public void addDeferredExecution(Registrar.DeferredExecution execution);

    /**
     * Completes the destruction of the specified {@link Token}.
     *
     * @param token
     *            The {@link Token} whose destruction is complete.
     */
    public void completeDestruction(Token token);

    /**
     * Creates a child instance of this class.
     * 
     * @return The newly spawned child {@link TokenHandler}.
     */
    public TokenHandler createChild();

    /**
     * Creates an instance of {@link TokenHandler} that has the properties of
     * {@code this} except for the specified name.
     * 
     * @param name
     *            The name to assign to the returned {@link TokenHandler}.
     * @return The newly made {@link TokenHandler}.
     */
    public TokenHandler createHandler(String name);

    /**
     * Generates a new {@link Token}.
     * 
     * @return The newly created {@link Token}.
     */
    public Token createToken();

    /**
     * This {@link Token} is forked and the results are supplied.
     * 
     * @param token
     *            The {@link Token} to fork.
     * @param outputs
     *            {@link TokenHandler}s that will accept {@link Token}s.
     * @return The ordered {@link List} of {@link Token}s.
     */
    public List<Token> fork(Token token,
                            List<TokenHandler> outputs);

    /**
     * Returns the {@link Collection} of {@link Token}s that have been
     * transferred but not yet reported as ready.
     * 
     * @return The {@link Collection} of accepted {@link Token}s.
     */
    public Collection<Token> getAccepted();

    /**
     * Returns the {@link CorrelationKey} for the specified {@link Token} or
     * {@code null} if one does not exist.
     * 
     * @param token
     *            The {@link Token} whose key should be returned.
     * @return The {@link Token}'s associated {@link CorrelationKey}.
     */
    public CorrelationKey getRecoveredKey(Token token);

    /**
     * Destruction starts on the specified {@link Token}.
     * <p>
     * It is removed from the {@link Collection} of being destroyed when the
     * {@link #completeDestruction(Token)} method is called for it.
     * 
     * @param token
     *            The {@link Token} to destroy.
     */
    public void initiateDestruction(Token token);

    /**
     * This {@link Token} has completed from a single input sequence flow of a
     * generic AND gateway.
     * 
     * @param inputs
     *            The {@link Token}s that has completed the sequence flow.
     * 
     * @return A single {@link Token} that is now free to proceed. In the
     *         degenerate case where {@code inputs} contains a single
     *         {@link Token} then this method may return that {@link Token} but
     *         <em>the return value should not depend on this behaviour</em>.
     */
    public Token joinBegin(List<Token> inputs);

    /**
     * This method needs to be called after {@link Token}'s created in
     * {@link #joinBegin(List)} are processed and shutdown.
     * 
     * @param token
     *            The {@link Token} generated in {@link #joinBegin(List)}.
     */
    public void joinEnd(Token token);

    /**
     * Returns the {@link Registrar.DeferredExecution} for the {@link Token}
     * associated with the specified {@link CorrelationKey} or {@code null} if one
     * does not exist.
     * 
     * @param key
     *            The {@link CorrelationKey} associated with the execution to
     *            return.
     * 
     * @return The value of the {@link Registrar.DeferredExecution}.
     */
    public Registrar.DeferredExecution getDeferred(CorrelationKey key);

    /**
     * Marks the specified {@link Token} as ready.
     * 
     * @param token
     *            The {@link Token} that is ready.
     */
    public void ready(Token token);

    /**
     * Supplies a {@link RecoveredTokens} containing {@link Collection}s of
     * {@link Token}s to be recovered of the different states of transit.
     * 
     * @param removals
     *            The {@link Collection} of {@link Token}s known to have been
     *            removed.
     * @return The {@link RecoveredTokens} that are in a known state after the
     *         recovery operation.
     */
    public RecoveredTokens recover(Collection<Token> removals);

    /**
     * Recovering the {@link TokenHandler}s that should be managed by this
     * handler.
     * 
     * @param active
     *            If {@code true}, only active handlers including exchanging
     *            source handlers should be returned, if {@code false} then both
     *            active and default handlers should be returned.
     * @return The {@link List} of recovered {@link TokenHandler}s.
     */
    public List<? extends TokenHandler> recoverChildren(boolean active);

    /**
     * Removes the specified {@link Token} from the ready {@link Collection}.
     * 
     * @param token
     *            The {@link Token} to remove.
     */
    public void remove(Token token);

    /**
     * Removes a {@link Deferment} from the {@link Registrar} associated with this
     * handler.
     * 
     * @param deferment
     *            The {@link Deferment} to remove.
     * @return If {@code true} then the deferment was removed, if {@code false} it
     *         was not.
     */
    public boolean removeDeferment(Deferment deferment);

    /**
     * Removes a {@link Registrar.DeferredExecution} from the {@link Registrar}
     * associated with this handler.
     * 
     * @param execution
     *            The {@link Registrar.DeferredExecution} to remove.
     * @return If {@code true} then the deferred execution was removed, if
     *         {@code false} it was not.
     */
    public boolean removeDeferredExecution(Registrar.DeferredExecution execution);

    /**
     * Removes the specified {@link Token} from the {@link Collection} of the
     * transferred but not yet acknowledged {@link Token}s.
     * 
     * @param token
     *            The {@link Token} to remove.
     */
    public void removeAccepted(Token token);

    /**
     * Removes the specified {@link Token} from the {@link Collection} of exchanged
     * {@link Token}s.
     * 
     * @param token
     *            The {@link Token} to remove.
     */
    public void removeExchanging(Token token);

    /**
     * Starts the transferring the specified {@link Token}.
     * <p>
     * It is removed from being ready and added to the being transferred
     * {@link Collection}.
     * 
     * @param token
     *            The {@link Token} to transfer.
     */
    public void transferring(Token token);

}
