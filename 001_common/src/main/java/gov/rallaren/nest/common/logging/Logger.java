package gov.rallaren.nest.common.logging;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * This class is the top level logging client.
 * 
 *
 */
public abstract class Logger {

	/**
	 * Providers load through this class's own loader, and ServiceLoader builds each one with its
	 * public no-argument constructor.
	 */
	static final private ServiceLoader<Logger> loggerLoader = ServiceLoader.load(Logger.class,
			Logger.class.getClassLoader());

	/**
	 * Write debugging messages.
	 * 
	 * @param message
	 *            The message to be written.
	 */
	public abstract void debug(String message);

	/**
	 * Write error messages.
	 * 
	 * @param message
	 *            The message to be written.
	 */
	public abstract void error(String message);

	/**
	 * Write fatal messages.
	 * 
	 * @param message
	 *            The message to be written.
	 */
	public abstract void fatal(String message);

	/**
	 * Write information messages.
	 * 
	 * @param message
	 *            The message to be written.
	 */
	public abstract void info(String message);

	/**
	 * Write warning messages.
	 * 
	 * @param message
	 *            The message to be written.
	 */
	public abstract void warn(String message);

	/**
	 * This method gets a new <code>Logger</code> object
	 * 
	 * @param name
	 *            the name to use in the messages produced by the
	 *            <code>Logger</code>.
	 * @return the requested <code>Logger</code>
	 */
	public static Logger getLogger(final String name) {
		// Only the first provider counts, and its instance is just a pattern: a new one is built
		// through its public String constructor. Null comes back when no provider is listed or
		// that constructor is missing or throws.
		Iterator<Logger> loggerIterator = loggerLoader.iterator();
		if (loggerIterator.hasNext()) {
			Logger loggerToUse = loggerIterator.next();
			Class<? extends Logger> clazz = loggerToUse.getClass();
			try {
				Constructor<? extends Logger> constructor = clazz.getConstructor(String.class);
				return constructor.newInstance(name);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
