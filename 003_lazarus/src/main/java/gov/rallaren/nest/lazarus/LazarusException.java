package gov.rallaren.nest.lazarus;

/**
 * Lazarus is used for the run-time execution of competed BPMN Process Artifacts
 * so many problems can be encountered requiring an exception.
 *
 */
public class LazarusException
    extends Exception {

    /**
     * A fixed serial version keeps serialized instances readable while the class's fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * construct an exception without details
     */
    public LazarusException() {
        super();
    }

    /**
     * construct an exception with the given message
     * 
     * @param message
     */
    public LazarusException(String message) {
        super(message);
    }

    /**
     * construct an exception caused by the original throwable
     * 
     * @param cause
     */
    public LazarusException(Throwable cause) {
        super(cause);
    }

    /**
     * contruct an exception with the given message caused by
     * the original throwable
     * 
     * @param message
     * @param cause
     */
    public LazarusException(String message,
                            Throwable cause) {
        super(message,
              cause);
    }

}
