package gov.rallaren.nest.common.monitor;

import java.lang.reflect.Constructor;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;

/**
 * Records start, end, error and labelled points of one named activity. The concrete class comes
 * from ServiceLoader.
 */
public abstract class Instrumentation {

	static final private ServiceLoader<Instrumentation> instrumentationLoader = ServiceLoader.load(Instrumentation.class,
			Instrumentation.class.getClassLoader());

	public abstract void end();

	public abstract void end(Map<String, String> attributes);

	public abstract void end(UUID uuid,
							 Map<String, String> attributes);

	/**
	 * Status is an int here, so an error always carries one.
	 */
	public abstract void error(int status);

	public abstract void error(int status,
							   Map<String, String> attributes);

	public abstract void error(int status,
							   UUID uuid,
							   Map<String, String> attributes);

	public abstract void pointOfInterst(String label);

	public abstract void pointOfInterst(String label,
										Map<String, String> attributes);

	public abstract void pointOfInterst(String label,
										UUID uuid,
										Map<String, String> attributes);

	public abstract void start();

	public abstract void start(Map<String, String> attributes);

	public abstract void start(UUID uuid,
							   Map<String, String> attributes);
	
	/**
	 * This method gets a new <code>Instrumentation</code> object
	 * 
	 * @param clazz
	 *            a <code>Class</code> of the object that will use the
	 *            <code>Instrumentation</code> object to be used in the messages
	 *            produced by the <code>Instrumentation</code>.
	 * @return the requested <code>Instrumentation</code>
	 */
	public static Instrumentation getInstrumentation(final Class<?> clazz) {
		// Uses getName(), e.g. "a.b.C", without the "class " prefix that LoggerFactory adds.
		return getInstrumentation(clazz.getName());
	}

	/**
	 * This method gets a new <code>Instrumentation</code> object
	 * 
	 * @param name
	 *            the name to use in the messages produced by the
	 *            <code>Instrumentation</code>.
	 * @return the requested <code>Instrumentation</code>
	 */
	public static Instrumentation getInstrumentation(final String name) {
		// Only the first provider counts. It needs a public no-argument constructor for
		// ServiceLoader and a public String one for the copy returned. Null comes back when none
		// is listed or that constructor fails.
		Iterator<Instrumentation> instrumentationIterator = instrumentationLoader.iterator();
		if (instrumentationIterator.hasNext()) {
			Instrumentation instrumentationToUse = instrumentationIterator.next();
			Class<? extends Instrumentation> clazz = instrumentationToUse.getClass();
			try {
				Constructor<? extends Instrumentation> constructor = clazz.getConstructor(String.class);
				return constructor.newInstance(name);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

}
