/*
 * Runs Command and ScriptExecution as separate java processes through run, which starts them with
 * this JVM's own java binary and class path inside the temporary folder, writes any input to their
 * standard input and returns their exit code. Their standard output and error go into one console
 * file, which read decodes as UTF-8 for the assertions. The last two tests call StreamCopy and
 * ScriptExecution directly in this JVM instead.
 */
package gov.rallaren.nest.common.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Command and ScriptExecution as the README does, in a JVM of their own, and the parts of
 * them that a program's run cannot reach in this one.
 */
public class ProgramsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The child's error stream is merged into its output, so one file catches both, and
	 * redirecting to a file replaces whatever that file held before.
	 */
	private int run(final Class<?> main,
					final String input,
					final File output,
					final String... args) throws Exception {
		final List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(Arrays.asList(args));
		final ProcessBuilder builder = new ProcessBuilder(command).directory(folder.getRoot())
				.redirectErrorStream(true).redirectOutput(output);
		final Process process = builder.start();
		if (null != input) {
			process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		}
		// Standard input is closed even when no input is given, so a child that reads it, such as
		// cat, sees its end instead of blocking, and waitFor can return.
		process.getOutputStream().close();
		return process.waitFor();
	}

	private String read(final File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void commandSendsOutputAndErrorToFilesPassesInputAndExitsWithItsCode() throws Exception {
		final File out = new File(folder.getRoot(), "out.txt");
		final File err = new File(folder.getRoot(), "err.txt");
		final File console = folder.newFile();
		// Here "-o" takes its path as the next argument while "-e" has it attached. The shell
		// copies the input to out, writes oops to err and exits 3, and the test expects 3 as the
		// launcher's own exit code.
		assertEquals(3, run(Command.class, "hello\n", console, "-i", "-o", out.getPath(), "-e" + err.getPath(), "sh", "-c",
				"cat; echo oops >&2; exit 3"));
		assertEquals("hello\n", read(out));
		assertEquals("oops\n", read(err));
	}

	@Test
	public void commandWithoutOptionsPrintsWhatItCollected() throws Exception {
		final File console = folder.newFile();
		assertEquals(0, run(Command.class, null, console, "sh", "-c", "echo hi; echo ho >&2"));
		// The (?s) flag lets .* cross line ends, so other text may come before ho in the error
		// section. The console text is passed as the failure message.
		assertTrue(read(console), read(console).matches("(?s)Standard Out:\nhi\nStandard Error:\n.*ho\n"));
	}

	@Test
	public void scriptOutputsAreLoggedAndTheWorkAreaGoesUnlessKept() throws Exception {
		final File script = folder.newFile("script.sh");
		Files.write(script.toPath(), Arrays.asList("#!/bin/bash", "source \"$1\"",
				"echo \"kept=$NEST_PRESERVE_WORK\" >> \"$2\"", "echo 'greeting=hello world' >> \"$2\""));
		final File console = folder.newFile();
		assertEquals(0, run(ScriptExecution.class, null, console, script.getPath()));
		assertTrue(read(console), read(console).contains("greeting=hello world"));
		assertFalse(read(console).contains("Preserved work area"));

		// The second run overwrites the console file, so log holds only this run's output. Index 1
		// of outputs.txt is the greeting because the script appended the kept line first.
		assertEquals(0, run(ScriptExecution.class, null, console, "-p", script.getPath()));
		final String log = read(console);
		assertTrue(log, log.contains("kept=true"));
		final Matcher matcher = Pattern.compile("Preserved work area \"(.*)\"").matcher(log);
		assertTrue(log, matcher.find());
		final File area = new File(matcher.group(1));
		assertEquals("greeting=hello world", Files.readAllLines(new File(area, "files/outputs.txt").toPath()).get(1));
		// The kept work area is removed here, since the program left it in place.
		ScriptExecution.removeRecursive(area.toPath());
	}

	@Test
	public void aFailingScriptEndsTheProgramWithOne() throws Exception {
		final File script = folder.newFile("fail.sh");
		Files.write(script.toPath(), Arrays.asList("#!/bin/bash", "exit 4"));
		final File console = folder.newFile();
		// A failing script is expected to end the program with 1, not with the script's own code
		// 4.
		assertEquals(1, run(ScriptExecution.class, null, console, script.getPath()));
		assertTrue(read(console), read(console).contains("Execution failed"));
	}

	@Test
	public void aCopyToAStreamIsCompleteAtTheEnd() throws Exception {
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		final StreamCopy copy = new StreamCopy(new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8)), output);
		assertTrue(copy.isConsumed(0L));
		assertEquals("data", output.toString(StandardCharsets.UTF_8));
		assertTrue(copy.isComplete());
	}

	@Test(expected = ExecutionFailedException.class)
	public void aScriptInterruptedBeforeItEndsFailsItsCaller() throws Exception {
		final Map<String, Object> inputs = new HashMap<>();
		inputs.put("Env", new ScriptData());
		final Map<String, Object> outputs = new HashMap<>();
		outputs.put("Env", new ScriptData());
		// The interrupt flag is set before execute, so the script is expected to fail. The finally
		// block clears the flag so it does not reach later tests on this thread.
		Thread.currentThread().interrupt();
		try {
			new ScriptExecution(ScriptExecution.APPLICATION_X_SH, new String[] {"sleep 1"}).execute(inputs, outputs);
		} finally {
			Thread.interrupted();
		}
	}
}
