package gov.rallaren.nest.jee.monitor;

import gov.rallaren.nest.common.monitor.Level;
import gov.rallaren.nest.common.monitor.SimpleInstrumentation;
import gov.rallaren.nest.common.monitor.SimpleInstrumentationManager;

import java.util.Date;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * This class forwards observed points-of-interest to the
 * {@link SimpleInstrumentationManager} found in the module's JNDI context.
 */
public class SimpleInstrumentationImpl extends SimpleInstrumentation {

	/**
	 * This is looked up lazily and cached once found. It stays null while the lookup fails.
	 */
	private SimpleInstrumentationManager manager;

	/**
	 * Create an instance.
	 */
	public SimpleInstrumentationImpl() {
		super(null);
	}

	/**
	 * Create an instance.
	 * 
	 * @param name
	 *            The name associated with this instance.
	 */
	public SimpleInstrumentationImpl(final String name) {
		super(name);
	}

	/**
	 * The timestamp is taken here, when the point is observed, not when the manager handles it.
	 */
	@Override
	protected void pointOfInterest(final String type,
								   final Level level,
								   final Integer status,
								   final String guid,
								   final Map<String, String> attributes) {
		// The lookup is retried on every call until it succeeds. Until then, points are dropped
		// silently.
		lookUpSimpleInstrumentationManager();
		if (null == manager) {
			return;
		}
		manager.pointOfInterest(new Date(), //
								type, //
								level, //
								status, //
								guid, //
								attributes);
	}

	/**
	 * Look up the {@link SimpleInstrumentationManager} instance, if it has not
	 * already been found.
	 * 
	 */
	private void lookUpSimpleInstrumentationManager() {
		if (null == manager) {
			try {
				// A java:module name resolves only within the same deployed module.
				manager = (SimpleInstrumentationManager) new InitialContext().lookup("java:module/SimpleInstrumentationManagerImpl");
			} catch (final NamingException e) {
				// The failure is printed, not thrown, so instrumentation never fails its caller.
				e.printStackTrace();
			}
		}
	}

}
