package gov.rallaren.nest.lazarus;

/**
 * This exception is thrown when the {@link InternalProcessInstance} that a
 * {@link Token} belongs to can not be found.
 *
 */
public class NoSuchInstanceException
    extends LazarusException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an instance of {@link NoSuchInstanceException}.
     */
    public NoSuchInstanceException() {
        super();
    }

}
