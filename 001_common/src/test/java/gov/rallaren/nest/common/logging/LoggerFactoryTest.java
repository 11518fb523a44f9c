/*
 * Checks that a created logger writes its level, class and message to System.out, which is swapped
 * for a buffer and restored in finally.
 */
package gov.rallaren.nest.common.logging;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LoggerFactoryTest {

	@Test
	public void createdLoggerWrites() {
		final PrintStream out = System.out;
		final ByteArrayOutputStream written = new ByteArrayOutputStream();
		System.setOut(new PrintStream(written, true));
		try {
			LoggerFactory.createLogger(LoggerFactoryTest.class).warn("careful");
		} finally {
			System.setOut(out);
		}
		// The class appears through Class.toString, hence the "class " prefix.
		assertEquals("WARN:class " + LoggerFactoryTest.class.getName() + " - careful\n", written.toString());
	}
}
