package gov.rallaren.nest.lazarus;

import java.util.Collection;

/**
 * This class is used to transfer the responsibility of the care of a
 * {@link Token} to a client. It contains the logic for ending the custody of a
 * {@link Token} for the current {@link TokenHandler}.
 *
 */
public interface TokenTransfer {

    // /////////////////////////////
    // Instance Methods
    // /////////////////////////////

    /**
     * Returns the {@link Collection} of {@link Token}s for which the custody
     * has not been committed to the client.
     * 
     * @return The {@link Collection} of {@link Token}s awaiting custody
     *         completion.
     * @throws NonExistentTargetException
     */
    public Collection<Token> getAwaitingCompletion() throws NonExistentTargetException;

    /**
     * Notify the {@link TokenTransfer} that the custody of the specified
     * {@link Token} has been transferred to the client.
     * 
     * @param token
     *            The {@link Token} that has had it's custody committed to the
     *            client.
     * @throws NonExistentTargetException
     */
    public void completedTransfer(Token token) throws NonExistentTargetException;

    /**
     * Requests the transferring of the custody of the specified {@link Token}
     * to the client.
     * 
     * @param token
     *            The {@link Token} to transfer.
     * @throws TokenRefusedException
     *             The client has refused custody of the {@link Token}.
     * @throws NonExistentTargetException
     */
    public void initiateTransfer(Token token) throws TokenRefusedException,
                                              NonExistentTargetException;

}
