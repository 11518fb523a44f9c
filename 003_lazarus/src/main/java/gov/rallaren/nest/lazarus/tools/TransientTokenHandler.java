/*
 * Supplies the in-memory parts that AbstractTokenHandler needs: content-free tokens, per-token
 * state flags and child handlers. Fork and join cleanup do nothing. Recovery returns an empty list
 * and no comparator is supplied, because no history exists. The root handler has an empty
 * identity. Each child is built through the private constructor with this handler as its parent,
 * and is named either by the given identity or by its index.
 */
package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.Token;
import gov.rallaren.nest.lazarus.TokenHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This is a TokenHandler for operation with Flow implementations that do not persist
 * execution state. It recovers no historical state information.
 *
 */
public class TransientTokenHandler
    extends AbstractTokenHandler {

    /*
     * (non-Javadoc)
     * 
     * @see
     * gov.rallaren.nest.lazarus.tools.AbstractTokenHandler#disposeForkCleanup(gov.rallaren.nest
     * .lazarus.Token)
     */
    @Override
    protected void disposeForkCleanup(Token tokenToFork) {
        // Not required
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * gov.rallaren.nest.lazarus.tools.AbstractTokenHandler#disposeJoinCleanup(gov.rallaren.nest
     * .lazarus.Token)
     */
    @Override
    protected void disposeJoinCleanup(Token joinedToken) {
        // Not required
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * gov.rallaren.nest.lazarus.tools.AbstractTokenHandler#generateHandler(java.lang.String
     * )
     */
    @Override
    protected AbstractTokenHandler generateHandler(String identity) {
        // The child takes the identity as given and records this handler as its parent.
        return new TransientTokenHandler(identity, this);
    }

    @Override
    protected AbstractTokenHandler generateHandler(int index) {
        // The identity is built from the index, so index 3 gives "childern/3".
        return new TransientTokenHandler("childern/" + Integer.toString(index), this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.rallaren.nest.lazarus.tools.AbstractTokenHandler#generateState(gov.rallaren.nest.lazarus.Token)
     */
    @Override
    protected State generateState(Token token) {
        // A fresh state is made for each call and starts UNDEFINED; the token is not used, so no
        // state is shared between calls.
        return new TransientState();
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.rallaren.nest.lazarus.tools.AbstractTokenHandler#generateToken()
     */
    @Override
    protected Token generateToken() {
        // Each call gives a new token with no fields, so tokens differ only by object identity
        // under Object's equals and hashCode.
        return new TransientToken();
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.rallaren.nest.lazarus.tools.AbstractTokenHandler#getComparator()
     */
    @Override
    protected Comparator<Token> getComparator() {
        // No Token strategy described-- no comparator is required
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * gov.rallaren.nest.lazarus.tools.AbstractTokenHandler#recoverChildren(boolean)
     */
    @Override
    public List<? extends TokenHandler> recoverChildren(boolean diverging) {
        // There is no history-- nothing to recover
        return new ArrayList<TokenHandler>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * gov.rallaren.nest.lazarus.tools.AbstractTokenHandler#storeForkCleanup(gov.rallaren.nest.
     * lazarus.Token, java.util.List)
     */
    @Override
    protected void storeForkCleanup(Token tokenToFork,
                                    List<Token> tokens) {
        // Not required
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.rallaren.nest.lazarus.tools.AbstractTokenHandler#storeJoinCleanup(java.util.
     * List, gov.rallaren.nest.lazarus.Token)
     */
    @Override
    protected void storeJoinCleanup(List<Token> tokensToJoin,
                                    Token token) {
        // Not required
    }

    /**
     * Has no members; it serves only as a distinct object identity.
     */
    static class TransientToken
        implements Token {

    }

    /**
     * Holds a single ValidState, so at most one of the four is-queries is true at any time.
     */
    private static class TransientState
        implements State {

        @Override
        public boolean isAccepted() {
            // Enum constants are singletons, so comparing references is enough.
            return ValidState.ACCEPTED == state;
        }

        /*
         * (non-Javadoc)
         * 
         * @see gov.rallaren.nest.lazarus.tools.AbstractTokenHandler.State#isDestroying()
         */
        @Override
        public boolean isDestroying() {
            return ValidState.DESTROYING == state;
        }

        @Override
        public boolean isReady() {
            return ValidState.READY == state;
        }

        @Override
        public boolean isTransferring() {
            return ValidState.TRANSFERRING == state;
        }

        @Override
        public void setAccepted() {
            // Setters overwrite the state without checking the current one, so any transition is
            // allowed, for example READY straight to DESTROYING.
            state = ValidState.ACCEPTED;
        }

        /*
         * (non-Javadoc)
         * 
         * @see gov.rallaren.nest.lazarus.tools.AbstractTokenHandler.State#setDestroying()
         */
        @Override
        public void setDestroying() {
            state = ValidState.DESTROYING;
        }

        @Override
        public void setReady() {
            state = ValidState.READY;
        }

        @Override
        public void setTransferring() {
            state = ValidState.TRANSFERRING;
        }

        @Override
        public void setUnused() {
            // Back to UNDEFINED, where all four is-queries return false.
            state = ValidState.UNDEFINED;
        }

        /**
         * Starts UNDEFINED until a setter is called.
         */
        private ValidState state = ValidState.UNDEFINED;
    }

    /**
     * Constructs an instance.
     */
    public TransientTokenHandler() {
        // The root handler has an empty identity and no parent.
        super("");
    }

    /**
     * Private, so child handlers are made only through the generateHandler methods, which pass
     * this handler as the parent.
     */
    private TransientTokenHandler(String identity,
                                  TransientTokenHandler parent) {
        super(identity,
              parent);
    }
}
