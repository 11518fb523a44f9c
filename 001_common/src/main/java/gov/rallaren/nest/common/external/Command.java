package gov.rallaren.nest.common.external;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;
import java.util.List;

/**
 * This class provides the ability to execute a command and have its results
 * consumed in particular ways. The command can be built from a single-entry
 * string (whitespace delimited) or from an array of strings. The data written by
 * the command is copied into or consumed by a specified channel. Multiple
 * <code>execute(...)</code> calls should not be made to the same instance of
 * this class.
 */
public class Command {

	/**
	 * This constant is used to determine the time to wait after the process has
	 * finished executing for the processing of any residual data to complete.
	 */
	private static final long DEFAULT_CLOSURE_WAIT = 500L;

	/**
	 * This field contains the array of a command to be executed, if the command
	 * was provided in that form.
	 */
	private final String[] cmdArray;

	/**
	 * This field contains the results of the command if the command failed to
	 * execute.
	 */
	private ExecutionFailedException cmdException;

	/**
	 * This field contains the string of a command to be executed, if the
	 * command was provided in that form.
	 */
	private final String cmdString;

	/**
	 * This field contains any error that occurred while executing the command.
	 */
	private IOException exception;

	/**
	 * This field contains the launched process.
	 */
	private Process process;

	/**
	 * This field is used to access the output of this instance.
	 */
	private StreamHandler stdout;

	/**
	 * This field is used to access errors from this instance.
	 */
	private StreamHandler stderr;

	/**
	 * Create an instance using the specified string. The command string is
	 * assumed to be whitespace delimited. More complex command lines must be
	 * specified using an array of strings.
	 * 
	 * @param cmdstring
	 *            the command to be executed.
	 */
	public Command(String cmdstring) {
		// Runtime.exec splits this string on whitespace, so quoted arguments containing spaces are
		// not kept together; use the array form for those.
		cmdArray = null;
		cmdString = cmdstring;
	}

	/**
	 * Create an instance using the specified array of strings.
	 * 
	 * @param cmdarray
	 *            the command to be executed.
	 */
	public Command(String[] cmdarray) {
		// The array is copied, so later changes to the caller's array do not alter the command. A
		// null array fails here with a NullPointerException.
		int length = cmdarray.length;
		cmdArray = new String[length];
		cmdString = null;
		System.arraycopy(cmdarray,
						 0,
						 cmdArray,
						 0,
						 length);
	}

	/**
	 * Start this instance executing its underlying command. Its standard out
	 * and error outputs are recorded internally as lines of strings. Once
	 * called it should not be called again on the same instance.
	 * 
	 * @return the return code from the command
	 *
	 * @throws IOException
	 *             if the command could not be executed
	 * @throws InterruptedException
	 *             if the command was interrupted before completion
	 */
	public int execute() throws IOException,
								InterruptedException {
		return execute(null,
					   null,
					   null);
	}

	/**
	 * Start this instance executing its underlying command. Its standard out
	 * and error outputs are recorded internally as lines of strings. Once
	 * called it should not be called again on the same instance.
	 * 
	 * @param input
	 *            input is to be supplied, if not null, as the standard
	 *            input of the command.
	 * @return the return code from the command
	 *
	 * @throws IOException
	 *             if the command could not be executed
	 * @throws InterruptedException
	 *             if the command was interrupted before completion
	 */
	public int execute(InputStream input) throws IOException,
										  InterruptedException {
		return execute(input,
					   null,
					   null);
	}

	/**
	 * Start this instance executing its underlying command. The specified
	 * channel is used to record its standard output. Its standard error is
	 * recorded internally as lines of strings. Once called it should not be
	 * called again.
	 * 
	 * @param input
	 *            input is to be supplied, if not null, as the standard
	 *            input of the command.
	 * @param output
	 *            the channel to which this instance's standard output should be
	 *            written, null if no channel should be used and the standard out
	 *            is collected internally.
	 *
	 * @return the return code from the command
	 *
	 * @throws IOException
	 *             if the command could not be executed
	 * @throws InterruptedException
	 *             if the command was interrupted before completion
	 */
	public int execute(InputStream input,
					   WritableByteChannel output) throws IOException,
												   InterruptedException {
		return execute(input,
					   output,
					   null);
	}

	/**
	 * Start this instance executing its underlying command. The specified
	 * channels are used to record its standard output and error. Once called it
	 * should not be called again.
	 * 
	 * @param input
	 *            input is to be supplied, if not null, as the standard
	 *            input of the command.
	 * @param output
	 *            the channel to which this instance's standard output should be
	 *            written, null if no channel should be used.
	 *
	 * @param error
	 *            the channel to which this instance's standard error should be
	 *            written, null if no channel should be used.
	 *
	 * @return the return code from the command
	 *
	 * @throws IOException
	 *             if the command could not be executed
	 * @throws InterruptedException
	 *             if the command was interrupted before completion
	 */
	public int execute(InputStream input,
					   WritableByteChannel output,
					   WritableByteChannel error) throws IOException,
										 InterruptedException {
		// A failure from an earlier launch or run is kept and rethrown, so an instance that has
		// failed never runs again.
		if (null != exception) {
			throw exception;
		}
		// launch returns null when the process was already started by an earlier call. In that
		// case the given input is never copied, and the handlers created by that earlier launch
		// are used.
		OutputStream commandInput = launch(output,
										   error);
		if (null != input) {
			if (null != commandInput) {
				//noinspection resource
				new StreamCopy(input,
							   commandInput);
			}
		}
		// This blocks until the process exits and throws InterruptedException if the waiting
		// thread is interrupted.
		process.waitFor();
		// Output may still be draining after the process exits. The handler gets
		// DEFAULT_CLOSURE_WAIT to finish before it is closed.
		if (!stdout.isConsumed(DEFAULT_CLOSURE_WAIT)) {
			stdout.close();
		}
		// The exception is stored as well as thrown, so any later execute or launch call rethrows
		// it.
		IOException _exception = stdout.getException();
		if (null != _exception) {
			exception = _exception;
			throw exception;
		}

		// Standard error is checked only after standard out succeeded, so a failure on standard
		// out hides any failure on standard error.
		if (!stderr.isConsumed(DEFAULT_CLOSURE_WAIT)) {
			stderr.close();
		}
		_exception = stderr.getException();
		if (null != _exception) {
			exception = _exception;
			throw exception;
		}
		// The exit value is read only when both handlers report completion; otherwise a
		// CompletionException is thrown.
		if ((stdout.isComplete()) && (stderr.isComplete())) {
			int retCode = process.exitValue();
			// A non-zero code is returned, not thrown; the failure is recorded for
			// getCmdException. For example, an exit of 2 returns 2, and getCmdException holds code
			// 2 with the standard error lines.
			if (0 != retCode) {
				String[] errors;
				if (null == stderr) {
					errors = null;
				} else {
					List<String> lines = stderr.getLines();
					errors = lines.toArray(new String[lines.size()]);
				}
				if (null == cmdArray) {
					cmdException = new ExecutionFailedException(cmdString,
																retCode,
																errors);
				} else {
					// The array form is rendered with toString(String[]), so any element
					// containing a space appears in double quotes in the failure.
					cmdException = new ExecutionFailedException(toString(cmdArray),
																retCode,
																errors);
				}
			}
			return retCode;
		}

		throw new CompletionException();
	}

	/**
	 * Start this instance executing its underlying command. The specified
	 * channel is used to record its standard output. Once called it should not
	 * be called again on the same instance.
	 * 
	 * @param output
	 *            the channel to which this instance's standard output should be
	 *            written. The standard error is collected internally.
	 *
	 * @return the return code from the command
	 *
	 * @throws IOException
	 *             if the command could not be executed.
	 * @throws InterruptedException
	 *             if the command was interrupted before completion.
	 */
	public int execute(WritableByteChannel output) throws IOException,
												  InterruptedException {
		return execute(null,
					   output,
					   null);
	}

	/**
	 * Start this instance executing its underlying command. The specified
	 * channels are used to record its output and error. Once called it should
	 * not be called again.
	 * 
	 * @param output
	 *            the channel to which this instance's standard output should be
	 *            written, null if no channel should be used.
	 *
	 * @param error
	 *            the channel to which this instance's standard error should be
	 *            written, null if no channel should be used.
	 *
	 * @return the return code from the command
	 *
	 * @throws IOException
	 *             if the command could not be executed
	 * @throws InterruptedException
	 *             if the command was interrupted before completion
	 */
	public int execute(WritableByteChannel output,
					   WritableByteChannel error) throws IOException,
										 InterruptedException {
		return execute(null,
					   output,
					   error);
	}

	/**
	 * This method returns the exception that was generated by a command
	 * execution that returns a failed return code.
	 * 
	 * @return the execution exception.
	 */
	public ExecutionFailedException getCmdException() {
		// This is null unless a run completed with a non-zero return code.
		return cmdException;
	}

	/**
	 * Returns the standard error of this instance if it exists.
	 * 
	 * @return the standard error, null if it was not recorded.
	 */
	public List<String> getStdErr() {
		// This is null until the process has been launched.
		if (null != stderr) {
			return stderr.getLines();
		}
		return null;
	}

	/**
	 * Returns the standard out of this instance if it exists.
	 * 
	 * @return the standard out, null if it was not recorded.
	 */
	public List<String> getStdOut() {
		if (null != stdout) {
			return stdout.getLines();
		}
		return null;
	}

	/**
	 * Start this instance executing its underlying command. The specified
	 * channels are used to record its output and error. This method returns the
	 * output stream for the command, null if it has already been launched.
	 * @param output the channel to which this instance's standard output should
	 * be written, null if no channel should be used.
	 * @param error the channel to which this instance's standard error should
	 * be written, null if no channel should be used.
	 * @return the output stream for the launched process
	 *
	 * @throws IOException
	 *             if the command could not be executed
	 * @throws InterruptedException
	 *             if the command was interrupted before completion
	 */
	public OutputStream launch(WritableByteChannel output,
							   WritableByteChannel error) throws IOException,
														 InterruptedException {
		if (null != exception) {
			throw exception;
		}
		// A second launch does not start another process; it returns null instead.
		if (null != process) {
			return null;
		}
		try {
			Runtime runtime = Runtime.getRuntime();
			if (null == cmdArray) {
				process = runtime.exec(cmdString);
			} else {
				process = runtime.exec(cmdArray);
			}
		} catch (IOException e) {
			// The exec failure is kept so later execute or launch calls rethrow it without trying
			// again.
			exception = e;
			throw exception;
		}
		// A null channel means the output is collected internally as lines, available through
		// getStdOut or getStdErr.
		if (null == output) {
			stdout = new StreamConsumer(process.getInputStream());
		} else {
			stdout = new StreamCopy(process.getInputStream(),
									output);
		}
		if (null == error) {
			stderr = new StreamConsumer(process.getErrorStream());
		} else {
			stderr = new StreamCopy(process.getErrorStream(),
									error);
		}
		// Writing to this stream feeds the process's standard input.
		return process.getOutputStream();
	}

	/**
	 * Returns the command of this instance as string.
	 * 
	 * @return a string label for this instance.
	 */
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer("external command '");
		if (null == cmdArray) {
			result.append(cmdString);
		} else {
			result.append(toString(cmdArray));
		}
		result.append("'");
		return result.toString();
	}

	/**
	 * Returns the specified command as string.
	 * @param cmdArray the command to be turned into a string.
	 * @return the specified command as string.
	 */
	public static String toString(String[] cmdArray) {
		StringBuffer result = new StringBuffer();
		String conjunction = "";
		for (String element : cmdArray) {
			String delimiter = "";
			// Only a space triggers quoting. For example, {"ls", "my dir"} becomes: ls "my dir".
			if (-1 != element.indexOf(" ")) {
				delimiter = "\"";
			}
			// conjunction is empty for the first element, so the result has no leading space.
			result.append(conjunction + delimiter + element + delimiter);
			conjunction = " ";
		}
		return result.toString();
	}

	/**
	 * This method allows the execution of the external command from the command
	 * line.
	 * @param args the arguments to the command. The first arguments can start
	 * with the characters '-i', '-o' or '-e': '-i' specifies that standard in is
	 * passed to the command, '-o' and '-e' specify that standard out and error
	 * data is to be copied to the specified file.
	 * @exception IOException on I/O error
	 * @exception InterruptedException on interrupt
	 */
	public static void main(String[] args) throws IOException,
										   InterruptedException {
		int begin = 0;
		InputStream inputStream;
		// The options are recognised only in the order -i, -o, -e; an option out of that order is
		// passed on as part of the command. An empty argument list fails here with
		// ArrayIndexOutOfBoundsException.
		if (args[begin].startsWith("-i")) {
			begin++;
			inputStream = System.in;
		} else {
			inputStream = null;
		}
		WritableByteChannel outputChannel;
		if (args[begin].startsWith("-o")) {
			File outputFile;
			// "-o" on its own takes the next argument as the file name, while "-oout.txt" uses the
			// rest of the same argument. Both forms are consumed before the command starts.
			if (2 == args[begin].length()) {
				outputFile = new File(args[begin + 1]);
				begin += 2;
			} else {
				outputFile = new File(args[begin].substring(2));
				begin++;
			}
			FileOutputStream stream = new FileOutputStream(outputFile);
			outputChannel = stream.getChannel();
		} else {
			outputChannel = null;
		}
		WritableByteChannel errorChannel;
		if (args[begin].startsWith("-e")) {
			File errorFile;
			if (2 == args[begin].length()) {
				errorFile = new File(args[begin + 1]);
				begin += 2;
			} else {
				errorFile = new File(args[begin].substring(2));
				begin++;
			}
			FileOutputStream stream = new FileOutputStream(errorFile);
			errorChannel = stream.getChannel();
		} else {
			errorChannel = null;
		}
		// Every argument after the options becomes the command, with the first one as the program.
		String[] arguments = new String[args.length - begin];
		System.arraycopy(args,
						 begin,
						 arguments,
						 0,
						 arguments.length);
		Command command = new Command(arguments);
		int result = command.execute(inputStream,
									 outputChannel,
									 errorChannel);
		// Collected lines are printed only for streams that were not sent to a file.
		if (null == outputChannel) {
			List<String> output = command.getStdOut();
			if (!output.isEmpty()) {
				System.out.println("Standard Out:");
				for (String line : output) {
					System.out.println(line);
				}
			}
		}
		if (null == errorChannel) {
			List<String> error = command.getStdErr();
			if (!error.isEmpty()) {
				System.out.println("Standard Error:");
				for (String line : error) {
					System.err.println(line);
				}
			}
		}
		// The JVM exits with the command's own return code.
		Runtime runtime = Runtime.getRuntime();
		//noinspection CallToSystemExit
		runtime.exit(result);

	}

}
