package gov.rallaren.nest.common.monitor;

/**
 * This enumeration lists possible level of notification.
 *
 */
public enum Level {

	/**
	 * Make a system unusable.
	 */
	FATAL,

	/**
	 * Action must be taken immediately.
	 */
	ALERT,

	/**
	 * Critical conditions, e.g., hard device errors.
	 */
	CRITICAL,

	/**
	 * Error conditions.
	 */
	ERROR,

	/**
	 * Warning conditions.
	 */
	WARNING,

	/**
	 * Normal but significant condition.
	 */
	NOTICE,

	/**
	 * Informational messages.
	 */
	INFO,

	/**
	 * Debugging messages.
	 */
	DEBUG,

	/**
	 * Tracing messages.
	 */
	TRACE;
}
