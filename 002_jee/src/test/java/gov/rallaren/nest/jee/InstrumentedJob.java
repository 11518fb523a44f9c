package gov.rallaren.nest.jee;

import gov.rallaren.nest.common.monitor.Instrumentation;

import java.util.Collections;
import java.util.UUID;

import javax.ejb.Stateless;

/**
 * A bean whose business method is instrumented, as the beans of the other
 * parts are.
 */
@Stateless
public class InstrumentedJob {

	public void run(final UUID uuid) {
		final Instrumentation instrumentation = Instrumentation.getInstrumentation("job");
		instrumentation.start(Collections.singletonMap("input", "a"));
		instrumentation.pointOfInterst("step", uuid, null);
		instrumentation.error(3);
		instrumentation.end();
	}
}
