package gov.rallaren.nest.common.external;

import java.io.IOException;

/**
 * This class represents exceptions that occur when a process has been completed
 * before having been properly reaped by obtaining it return code or "exchange
 * value".
 */
public class CompletionException extends IOException {

	/**
	 * The version identifier are requires for all {@link Serializable} classes.
	 */
	private static final long serialVersionUID = 1L;
}
