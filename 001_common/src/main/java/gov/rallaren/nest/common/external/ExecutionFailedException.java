package gov.rallaren.nest.common.external;

import java.util.Arrays;

/**
 * This exception represents the case where a command failed.
 */
public class ExecutionFailedException extends Exception {

	/**
	 * This constant defines the version UUID. This is required for all {@link Serializable} objects.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This constant contains the command which failed in the form of a single string.
	 */
	private final String cmdString;

	/**
	 * This constant contains the return code that indicates the command failed.
	 */
	private final int retCode;

	/**
	 * This constant contains the standard error output that was generated.
	 */
	private final String[] stderr;

	/**
	 * Create an instance from the specified command and return code.
	 * @param cmdString the command which failed
	 * @param retCode the return code that indicated the failure
	 * @param stdErr the standard error output that was generated
	 */
	public ExecutionFailedException(String cmdString,
									int retCode,
									final String[] stdErr) {
		this.cmdString = cmdString;
		if (null == stdErr) {
			stderr = null;
		} else {
			// The copy keeps later changes to the caller's array from altering the recorded
			// output. A null array stays null.
			stderr = Arrays.copyOf(stdErr,
								   stdErr.length);
		}
		this.retCode = retCode;
	}

	/**
	 * Returns the command that failed.
	 * @return the command that failed
	 */
	public String getCmdString() {
		return cmdString;
	}

	/**
	 * This method returns the return code that indicated the failure.
	 * @return the return code that indicated the failure
	 */
	public int getRetCode() {
		return retCode;
	}

	/**
	 * This method returns the standard error that was generated.
	 * @return the standard error that was generated
	 */
	public String[] getStdErr() {
		// The internal array itself is returned, so changes made through it are seen by later
		// calls.
		return stderr;
	}
}
