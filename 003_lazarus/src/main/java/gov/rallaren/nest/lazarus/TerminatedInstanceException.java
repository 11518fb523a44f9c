package gov.rallaren.nest.lazarus;

/**
 * This exception is thrown when an operation is attempted on an instance of a
 * process that has already been terminated. The exception contains an indicator
 * as to whether the instance was terminated normally when it's {@link Token}
 * merged or abnormally when it's {@link Token} was lost.
 *
 */
public class TerminatedInstanceException
    extends LazarusException {

    /**
     * Creates an instance of {@link TerminatedInstanceException}.
     */
    public TerminatedInstanceException() {
        // Without a preserve argument the instance is reported as having lost its Token, not as
        // terminated normally.
        preserve = false;
    }

    /**
     * Creates an instance of {@link TerminatedInstanceException}.
     * 
     * @param preserve
     *            If {@code true} the instance was terminated using normal
     *            means, i.e. merged or abridged, if {@code false} the
     *            {@link Token} was lost.
     */
    public TerminatedInstanceException(boolean preserve) {
        // true means the instance ended by merge or abridgment. false means its Token was lost.
        this.preserve = preserve;
    }

    /**
     * Creates an instance of {@link TerminatedInstanceException}.
     * 
     * @param preserve
     *            If {@code true} the instance was terminated using normal
     *            means, i.e. merged or abridged, if {@code false} the
     *            {@link Token} was lost.
     * @param message
     *            The detail message for this exception. The detail message is
     *            saved for later retrieval by the {@link #getMessage()} method.
     */
    public TerminatedInstanceException(boolean preserve,
                                       String message) {
        // In a Java constructor the super call must come before the flag is assigned.
        super(message);
        this.preserve = preserve;
    }

    /**
     * Creates an instance of {@link TerminatedInstanceException}.
     * 
     * @param preserve
     *            If {@code true} the instance was terminated using normal
     *            means, i.e. merged or abridged, if {@code false} the
     *            {@link Token} was lost.
     * @param message
     *            The detail message for this exception. The detail message is
     *            saved for later retrieval by the {@link #getMessage()} method.
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A {@code null} value is
     *            permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public TerminatedInstanceException(boolean preserve,
                                       String message,
                                       Throwable cause) {
        super(message, cause);
        this.preserve = preserve;
    }

    /**
     * Creates an instance of {@link TerminatedInstanceException}.
     * 
     * @param preserve
     *            If {@code true} the instance was terminated using normal
     *            means, i.e. merged or abridged, if {@code false} the
     *            {@link Token} was lost.
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A {@code null} value is
     *            permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public TerminatedInstanceException(boolean preserve,
                                       Throwable cause) {
        super(cause);
        this.preserve = preserve;
    }

    /**
     * Creates an instance of {@link TerminatedInstanceException}.
     * 
     * @param message
     *            The detail message for this exception. The detail message is
     *            saved for later retrieval by the {@link #getMessage()} method.
     */
    public TerminatedInstanceException(String message) {
        super(message);
        // The message-only form also reports a lost Token, since preserve defaults to false.
        preserve = false;
    }

    /**
     * Creates an instance of {@link TerminatedInstanceException}.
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
    public TerminatedInstanceException(String message,
                                       Throwable cause) {
        super(message, cause);
        // preserve defaults to false here as well, so callers who need a normal termination must
        // use a constructor taking preserve.
        preserve = false;
    }

    /**
     * Creates an instance of {@link TerminatedInstanceException}.
     * 
     * @param cause
     *            the cause (which is saved for later retrieval by the
     *            {@link #getCause()} method). (A {@code null} value is
     *            permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public TerminatedInstanceException(Throwable cause) {
        super(cause);
        // A cause on its own also leaves preserve false.
        preserve = false;
    }

    /**
     * Returns if the instance was terminated normally or not.
     * 
     * @return If {@code true} the instance was terminated using normal means,
     *         i.e. merged or abridged, if {@code false} the {@link Token} was
     *         lost.
     */
    public boolean getPreserve() {
        // The value is fixed at construction; this class offers no way to change it.
        return preserve;
    }

    // /////////////////////////////
    // Instance Members
    // /////////////////////////////
    private final boolean preserve;

    // /////////////////////////////
    // Class Members
    // /////////////////////////////
    private static final long serialVersionUID = 1L;

}
