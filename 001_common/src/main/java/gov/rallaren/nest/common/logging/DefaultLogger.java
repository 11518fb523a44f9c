package gov.rallaren.nest.common.logging;

/**
 * This class implements a default version of a <code>Logger</code> object. It
 * only prints formatted messages to stdout.
 * 
 *
 */
public class DefaultLogger extends Logger {

	/**
	 * Stays null with the no-argument constructor, so messages then read "INFO:null - text".
	 */
	private String name;

	/**
	 * Creates a <code>Logger</code> without a name.
	 * 
	 */
	public DefaultLogger() {
	}

	/**
	 * Class.toString() adds a kind prefix, so the name reads like "class a.b.C".
	 */
	public DefaultLogger(final Class<?> clazz) {
		this(clazz.toString());
	}

	public DefaultLogger(final String name) {
		this.name = name;
	}

	@Override
	public void debug(final String message) {
		System.out.println("DEBUG:" + name + " - " + message);
	}

	@Override
	public void error(String message) {
		System.out.println("ERROR:" + name + " - " + message);
	}

	@Override
	public void fatal(String message) {
		System.out.println("FATAL:" + name + " - " + message);
	}

	@Override
	public void info(String message) {
		System.out.println("INFO:" + name + " - " + message);
	}

	@Override
	public void warn(String message) {
		System.out.println("WARN:" + name + " - " + message);
	}

}
