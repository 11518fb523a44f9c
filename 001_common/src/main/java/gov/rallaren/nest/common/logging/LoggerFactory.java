package gov.rallaren.nest.common.logging;

/**
 * This class simplifies the acquisition of <code>Logger</code> implementations
 * 
 *
 */
public class LoggerFactory {

	/**
	 * This method returns an instance of a <code>Logger</code> for the given
	 * <code>Class</code>.
	 * 
	 * @param clazz
	 *            the <code>Class</code> that will need to use the
	 *            <code>Logger</code> in debugging.
	 * @return an instance of a <code>Logger</code> for the given
	 *         <code>Class</code>
	 */
	static public Logger createLogger(final Class<?> clazz) {
		// The name comes from Class.toString(), e.g. "class a.b.C", not getName().
		return createLogger(clazz.toString());
	}

	static public Logger createLogger(final String name) {
		// May return null; see Logger.getLogger.
		return Logger.getLogger(name);
	}
}
