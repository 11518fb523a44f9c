package gov.rallaren.nest.lazarus;

/**
 * This exception is thrown by the {@link Registrar} client if an attempt is
 * made to recover Tokens that do not have corresponding
 * {@link InternalProcessInstance}s.
 *
 */
public class NonExistentTargetException
                                       extends
                                       LazarusException {

    /**
     * For file serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a <code>NonExistentTargetException</code> with no detail
     * message.
     */
    public NonExistentTargetException() {
        // There is no message and no cause, so getMessage() returns null unless LazarusException
        // supplies one.
        super();
    }

    /**
     * Constructs a <code>NonExistentTargetException</code> with the specified
     * detail message.
     * 
     * @param s
     *            the detail message.
     */
    public NonExistentTargetException(final String s) {
        // Each constructor passes straight through to the matching LazarusException overload, so
        // callers can catch either type.
        super(s);
    }

    /**
     * Constructs a new <code>Exception</code> with the specified cause.
     * 
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link Throwable#getCause()} method). (A <code>null</code>
     *            value is permitted, and indicates that the cause is
     *            nonexistent or unknown.)
     */
    public NonExistentTargetException(final Throwable cause) {
        super(cause);
    }

    /**
     * Constructs a new <code>Exception</code> with the specified detail
     * message and cause.
     * 
     * <p>
     * Note that the detail message associated with <code>cause</code> is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.
     *
     * @param message
     *            the detail message (which is saved for later retrieval by
     *            the {@link Throwable#getMessage()} method).
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link Throwable#getCause()} method). (A <code>null</code>
     *            value is permitted, and indicates that the cause is
     *            nonexistent or unknown.)
     */
    public NonExistentTargetException(final String message,
            final Throwable cause) {
        // The message and the cause are kept separately, and the cause's message is not merged
        // into this one.
        super(message,
                cause);
    }

}
