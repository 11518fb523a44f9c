package gov.rallaren.nest.common.monitor;

import java.util.Map;
import java.util.UUID;

/**
 * This abstract class implements similar methods as those of an
 * <code>Instrumentation</code>.
 * 
 *
 */
public abstract class SimpleInstrumentation extends Instrumentation {

	/**
	 * Prefixes every type, so name "job" gives "job.start", "job.end", "job.error" and
	 * "job.<label>".
	 */
	final private String name;

	/**
	 * The only constructor for this abstract class.
	 * 
	 * @param name
	 *            used to prefix the string passed to #pointOfInterst
	 *            implementation
	 */
	protected SimpleInstrumentation(final String name) {
		this.name = name;
	}

	/**
	 * Variants without a status, UUID or attributes pass null, so pointOfInterest implementations
	 * must accept null in those three arguments.
	 */
	@Override
	public void end() {
		String type = name + ".end";
		pointOfInterest(type,
						Level.INFO,
						null,
						null,
						null);
	}

	@Override
	public void end(final Map<String, String> attributes) {
		String type = name + ".end";
		pointOfInterest(type,
						Level.INFO,
						null,
						null,
						attributes);
	}

	@Override
	public void end(final UUID uuid,
					final Map<String, String> attributes) {
		String type = name + ".end";
		String uuidAsString;
		// A null UUID stays null rather than becoming the text "null".
		if (null == uuid) {
			uuidAsString = null;
		} else {
			uuidAsString = uuid.toString();
		}
		pointOfInterest(type,
						Level.INFO,
						null,
						uuidAsString,
						attributes);
	}

	/**
	 * Errors are also recorded at Level.INFO. Only the ".error" suffix and the non-null status
	 * tell them apart.
	 */
	@Override
	public void error(final int status) {
		String type = name + ".error";
		pointOfInterest(type,
						Level.INFO,
						status,
						null,
						null);
	}

	@Override
	public void error(final int status,
					  final Map<String, String> attributes) {
		String type = name + ".error";
		pointOfInterest(type,
						Level.INFO,
						status,
						null,
						attributes);
	}

	@Override
	public void error(final int status,
					  final UUID uuid,
					  final Map<String, String> attributes) {
		String type = name + ".error";
		String uuidAsString;
		if (null == uuid) {
			uuidAsString = null;
		} else {
			uuidAsString = uuid.toString();
		}
		pointOfInterest(type,
						Level.INFO,
						status,
						uuidAsString,
						attributes);
	}

	/**
	 * This method records the current point of interest.
	 * 
	 * @param type
	 *            the type of the point of interest
	 * @param level
	 *            the level of the point of interest
	 * @param status
	 *            the status, if any, of the point of interest
	 * @param uuid
	 *            the UUID, if any, associated with the point of interest
	 * @param attributes
	 *            the attributes, if any, of the point of interest
	 */
	protected abstract void pointOfInterest(String type,
											Level level,
											Integer status,
											String uuid,
											Map<String, String> attributes);

	/**
	 * The label is joined unchecked, so a null label gives "job.null".
	 */
	@Override
	public void pointOfInterst(final String label) {
		String type = name + "." + label;
		pointOfInterest(type,
						Level.INFO,
						null,
						null,
						null);
	}

	@Override
	public void pointOfInterst(final String label,
							   final Map<String, String> attributes) {
		String type = name + "." + label;
		pointOfInterest(type,
						Level.INFO,
						null,
						null,
						attributes);
	}

	@Override
	public void pointOfInterst(final String label,
							   final UUID uuid,
							   final Map<String, String> attributes) {
		String type = name + "." + label;
		String uuidAsString;
		if (null == uuid) {
			uuidAsString = null;
		} else {
			uuidAsString = uuid.toString();
		}
		pointOfInterest(type,
						Level.INFO,
						null,
						uuidAsString,
						attributes);
	}

	@Override
	public void start() {
		String type = name + ".start";
		pointOfInterest(type,
						Level.INFO,
						null,
						null,
						null);
	}

	@Override
	public void start(final Map<String, String> attributes) {
		String type = name + ".start";
		pointOfInterest(type,
						Level.INFO,
						null,
						null,
						attributes);
	}

	@Override
	public void start(final UUID uuid,
					  final Map<String, String> attributes) {
		String type = name + ".start";
		String uuidAsString;
		if (null == uuid) {
			uuidAsString = null;
		} else {
			uuidAsString = uuid.toString();
		}
		pointOfInterest(type,
						Level.INFO,
						null,
						uuidAsString,
						attributes);
	}

}
