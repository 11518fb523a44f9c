package gov.rallaren.nest.jee.watching;

/**
 * This class represents exceptions that occur while the changes seen by a
 * watcher are reported, wrapping their cause.
 */
public class WatchingException extends Exception {

	/**
	 * The version identifier are requires for all {@link java.io.Serializable}
	 * classes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception for the given cause.
	 * 
	 * @param cause
	 *            the exception that stopped the report.
	 */
	public WatchingException(final Throwable cause) {
		super(cause);
	}
}
