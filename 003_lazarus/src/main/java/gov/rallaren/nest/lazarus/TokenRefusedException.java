package gov.rallaren.nest.lazarus;

/**
 * This class represents a request to refuse custody of a {@link Token}, because
 * it is invalid in some way to the client.
 *
 */
public class TokenRefusedException
    extends LazarusException {

    /**
     * Creates an instance of {@link TokenRefusedException}.
     */
    public TokenRefusedException() {
        // This form gives no reason for the refusal. The other constructors add a message, a cause
        // or both.
        super();
    }

    /**
     * Creates an instance of {@link TokenRefusedException}.
     * 
     * @param message
     *            The detail message for this exception. The detail message is
     *            saved for later retrieval by the {@link #getMessage()} method.
     */
    public TokenRefusedException(String message) {
        super(message);
    }

    /**
     * Creates an instance of {@link TokenRefusedException}.
     * 
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A {@code null} value is
     *            permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public TokenRefusedException(Throwable cause) {
        super(cause);
    }

    /**
     * Creates an instance of {@link TokenRefusedException}.
     * 
     * @param message
     *            The detail message for this exception. The detail message is
     *            saved for later retrieval by the {@link #getMessage()} method.
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A {@code null} value is
     *            permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public TokenRefusedException(String message,
                                 Throwable cause) {
        // A client throws this from TokenTransfer.initiateTransfer to refuse custody of a Token.
        // The cause may be null.
        super(message,
              cause);
    }

    // /////////////////////////////
    // Class Members
    // /////////////////////////////
    private static final long serialVersionUID = 1L;

}
