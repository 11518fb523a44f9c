package gov.rallaren.nest.common.external;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides the ability to execute a external script.
 */
public class ScriptExecution {

    /**
     * This inner class defines the traits of the different types of
     * scripts.
     */
    private static class Trait {

        @SuppressWarnings("hiding")
        private String format;

        @SuppressWarnings("hiding")
        private String preamble;

        @SuppressWarnings("hiding")
        private String suffix;

        /**
         * Creates a {@link Trait} from format, file name suffix,
         * and preamble line (if needed), values.
         * 
         * @param format
         *            the format.
         * @param suffix
         *            the file name suffix.
         * @param preamble
         *            the preamble.
         */
        public Trait(final String format,
                     final String suffix,
                     final String preamble) {
            this.format = format;
            this.preamble = preamble;
            this.suffix = suffix;
        }
    }

    /**
     * The format for <code>bash</code> tool scripts.
     */
    public final static String APPLICATION_X_BSH = "application/x-bsh";

    /**
     * The format for <code>cshell</code> tool scripts.
     */
    public final static String APPLICATION_X_CSH = "application/x-csh";

    /**
     * The format for <code>python</code> tool scripts.
     */
    public final static String APPLICATION_X_PYTHON = "application/x-python";

    /**
     * The format for <code>Bourne shell</code> tool scripts.
     */
    public final static String APPLICATION_X_SH = "application/x-sh";

    /**
     * An empty varargs array passed to every Files.create call, so new entries get the file
     * system's default attributes.
     */
    protected static final FileAttribute<?>[] NO_FILE_ATTRIBUTES = new FileAttribute<?>[0];

    private static final Logger LOG = LoggerFactory.getLogger(ScriptExecution.class);

    private static final String NEST_PRESERVE_WORK = "NEST_PRESERVE_WORK";

    private static final String CONFIG_DIR = "/META-INF/config";

    private static final String FILES_DIR = "files";

    private static final String INPUTS_FILENAME = "inputs.txt";

    private static final String DEFAULT_TMP_PREFIX = "nst_";

    /**
     * This sentinel is compared by identity in execute() and is never used as a path. Only this
     * instance means "create the work area in the system temporary directory".
     */
    private static final Path NO_BASE_DIR = Paths.get("/dev/null");

    private static final String OUTPUTS_FILENAME = "outputs.txt";

    /**
     * The fully qualified class name, so the optional configuration resource is
     * /META-INF/config/gov.rallaren.nest.common.external.ScriptExecution.
     */
    private static final String SPI_NAME = ScriptExecution.class.getCanonicalName();

    private static final String STDERR_FILENAME = "stderr";

    private static final String STDOUT_FILENAME = "stdout";

    // This is the list of the scripting languages that this class
    // supports. When more traits are added, make sure the preamble
    // goes before any prefixes, or else the prefix will match first.
    private final static List<Trait> TRAITS = Arrays.asList(new Trait(APPLICATION_X_SH,
                                                                      ".sh",
                                                                      "#!/bin/sh"),
                                                            new Trait(APPLICATION_X_BSH,
                                                                      ".sh",
                                                                      "#!/bin/bash"),
                                                            new Trait(APPLICATION_X_CSH,
                                                                      ".csh",
                                                                      "#!/bin/csh"),
                                                            new Trait(APPLICATION_X_PYTHON,
                                                                      ".py",
                                                                      "#!/usr/bin/env python"));

    /**
     * The script runs in this directory, kept apart from the files directory.
     */
    private static final String WORK_DIR = "work";

    private Path basePath;

    private final String[] lines;

    private final Trait trait;

    /**
     * Creates a {@link ScriptExecution} instance.
     * 
     * @param format
     *            the format of the script.
     * @param lines
     *            the content of the script.
     */
    public ScriptExecution(final String format,
                           final String[] lines) {
        // The first trait whose format equals the requested one is used. A null or unknown format
        // matches none and is rejected below.
        Trait traitToUse = null;
        for (Iterator<Trait> iterator = TRAITS.iterator(); null == traitToUse && iterator.hasNext();) {
            final Trait traitToTest = iterator.next();
            if (traitToTest.format.equals(format)) {
                traitToUse = traitToTest;
            }
        }
        if (null == traitToUse) {
            throw new IllegalArgumentException("This class can not execute \"" + format + "\" scripts");
        }
        trait = traitToUse;
        // May be null or empty, in which case execute does nothing.
        this.lines = lines;
    }

    /**
     * Creates a {@link String} array containing the command needed to
     * launch this type of script.
     * 
     * @param workDir
     *            the work directory to use.
     * @param scriptFile
     *            the script file to use.
     * @param inputsFile
     *            the inputs file to use.
     * @param outputsFile
     *            the outputs file to use.
     * @return a {@link String} array containing the command needed to
     *         launch this type of script.
     */
    protected String[] createCmdArray(final Path workDir,
                                      final File scriptFile,
                                      final File inputsFile,
                                      final File outputsFile) {
        // The script is started by bash from inside the work directory and gets the inputs and
        // outputs file paths as its two arguments. For example: "cd /tmp/nst_1/work;
        // /tmp/nst_1/files/script.sh /tmp/nst_1/files/inputs.txt /tmp/nst_1/files/outputs.txt".
        return new String[] {"bash",
                             "-c",
                             "cd " + workDir.toAbsolutePath()
                                           + "; "
                                           + scriptFile.getAbsolutePath()
                                           + " "
                                           + inputsFile.getAbsolutePath()
                                           + " "
                                           + outputsFile.getAbsolutePath()};
    }

    /**
     * Executes the script.
     * 
     * @param preserve
     *            if true, then the work area is not removed.
     * 
     * @throws ExecutionFailedException
     *             when the execution failed.
     */
    protected void execute(final boolean preserve) throws ExecutionFailedException {
        // The preserve flag reaches the script as the variable NEST_PRESERVE_WORK=true. The script
        // may keep or drop it, and execute(Map, Map) decides from the final value.
        final List<ScriptData.Datum> variables = new ArrayList<>();
        if (preserve) {
            variables.add(new ScriptData.Datum(NEST_PRESERVE_WORK, Boolean.TRUE.toString()));
        }
        final ScriptData inputEnvironment = new ScriptData();
        final Map<String, Object> inputs = new HashMap<>();
        // Both maps have a single entry under the same key. execute(Map, Map) uses only the first
        // input value and writes results back under the single output key.
        final String ENV_KEY = "Env";
        inputs.put(ENV_KEY, inputEnvironment);
        inputEnvironment.setData(variables);
        final ScriptData outputEnvironment = new ScriptData();
        final Map<String, Object> outputs = new HashMap<>();
        outputs.put(ENV_KEY, outputEnvironment);
        execute(inputs, outputs);
        // After a successful run this is the input ScriptData, updated with the script's outputs;
        // the output ScriptData created above has been replaced.
        final ScriptData environment = (ScriptData) outputs.get(ENV_KEY);
        for (ScriptData.Datum variable : environment.getData()) {
            LOG.info("  " + variable.getName() + "=" + variable.getValue());
        }
    }

    /**
     * Executes the script.
     * <p>
     * The outputs are returned in the outputs parameter. The format of
     * the contents is:
     * <blockquote>
     * <p>
     * key1=value1<br>
     * ...<br>
     * keyN=valueN<br>
     * </blockquote>
     * 
     * @param inputs
     *            the inputs to use while executing the script.
     * @param outputs
     *            the outputs from the script.
     * 
     * @throws ExecutionFailedException
     *             when the execution failed.
     */
    public void execute(final Map<String, Object> inputs,
                        final Map<String, Object> outputs) throws ExecutionFailedException {
        // For a null or empty script nothing is created or run, and outputs are left untouched.
        if (null == lines || 0 == lines.length) {
            return;
        }
        Path rootPath = null;
        boolean preserve = false;
        BufferedReader br = null;
        FileOutputStream stdoutStream = null, stderrStream = null;
        try {
            final Path basePathToUse = getBasePath();
            // Each run gets its own nst_-prefixed directory, under the configured base directory
            // or the system default.
            if (NO_BASE_DIR == basePathToUse) {
                rootPath = Files.createTempDirectory(DEFAULT_TMP_PREFIX, NO_FILE_ATTRIBUTES);
            } else {
                rootPath = Files.createTempDirectory(basePathToUse, DEFAULT_TMP_PREFIX, NO_FILE_ATTRIBUTES);
            }
            // This directory holds the script, inputs.txt, outputs.txt, stdout and stderr.
            final Path filesDir = Files.createDirectory(rootPath.resolve(FILES_DIR), NO_FILE_ATTRIBUTES);
            final File scriptFile = writeScriptFile(filesDir);
            // Only the first value of inputs is used, and it must be a ScriptData. With more than
            // one entry, the HashMap order decides which one. An empty map or another value type
            // fails here and ends in the generic catch below, so the call throws an
            // ExecutionFailedException without running anything.
            final ScriptData scriptData = (ScriptData) inputs.values().iterator().next();
            final File inputsFile = writeInputsFile(filesDir, scriptData);
            // Created empty before the run, so the script only has to append key=value lines to
            // it.
            final File outputsFile = Files.createFile(filesDir.resolve(OUTPUTS_FILENAME), NO_FILE_ATTRIBUTES)
                                          .toFile();
            final Path workDir = Files.createDirectory(rootPath.resolve(WORK_DIR), NO_FILE_ATTRIBUTES);
            final String[] cmdArray = createCmdArray(workDir, scriptFile, inputsFile, outputsFile);
            final Command command = new Command(cmdArray);
            //
            // Execute the command
            stdoutStream = new FileOutputStream(Files.createFile(filesDir.resolve(STDOUT_FILENAME), NO_FILE_ATTRIBUTES)
                                                     .toFile());
            stderrStream = new FileOutputStream(Files.createFile(filesDir.resolve(STDERR_FILENAME), NO_FILE_ATTRIBUTES)
                                                     .toFile());
            command.execute(stdoutStream.getChannel(),
                            stderrStream.getChannel());
            // Each stream is closed and nulled once the command returns, so the finally block only
            // closes streams left open by an exception.
            stdoutStream.close();
            stdoutStream = null;
            stderrStream.close();
            stderrStream = null;
            final ExecutionFailedException cmdException = command.getCmdException();
            if (null != cmdException) {
                //
                // The execution failed
                preserve = null != scriptData.getDatum(NEST_PRESERVE_WORK);
                throw cmdException;
            }
            //
            // Read in the outputs
            if ((null != outputs) && (1 == outputs.size())) {
                br = new BufferedReader(new FileReader(outputsFile));
                String line = br.readLine();
                while (null != line) {
                    // The line is split at the first '=' only, so values may contain '='. For
                    // example, "A=b=c" sets A to "b=c", while a line with no '=' such as "A"
                    // removes A.
                    final String[] parts = line.split("=", 2);
                    if (2 == parts.length) {
                        scriptData.updateDatum(parts[0], parts[1]);
                    } else {
                        scriptData.removeDatum(parts[0]);
                    }
                    line = br.readLine();
                }
                br.close();
                br = null;
                // The script can set or remove NEST_PRESERVE_WORK in its outputs to override the
                // flag it was given.
                preserve = null != scriptData.getDatum(NEST_PRESERVE_WORK);
                // The single output key now maps to the input ScriptData, which has been updated
                // in place.
                outputs.put(outputs.keySet().iterator().next(), scriptData);
            }

        } catch (ExecutionFailedException e) {
            throw e;
        } catch (IOException e) {
            // A run that could not be made or finished has no return code (-1) and its cause tells
            // why; the caller learns of it as of any failed run.
            throw (ExecutionFailedException) new ExecutionFailedException(null, -1, null).initCause(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw (ExecutionFailedException) new ExecutionFailedException(null, -1, null).initCause(e);
        } catch (Exception e) {
            throw (ExecutionFailedException) new ExecutionFailedException(null, -1, null).initCause(e);
        } finally {
            //
            // Close any pending IO
            if (null != stderrStream) {
                try {
                    stderrStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != stdoutStream) {
                try {
                    stdoutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //
            // Remove the work directory
            if (null != rootPath) {
                // preserve is true only when NEST_PRESERVE_WORK was present in the data when the
                // run ended. Every other path removes the whole work area.
                if (preserve) {
                    LOG.info("Preserved work area \"" + rootPath + "\"");
                } else {
                    try {
                        removeRecursive(rootPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns the base directory for this {@link ScriptExecution}
     * instance.
     * 
     * @return the base directory for this {@link ScriptExecution}
     *         instance.
     */
    public Path getBasePath() {
        // The path is resolved on the first call and cached. The sentinel is cached too when the
        // resource or its base_dir property is missing or loading fails, so later changes to the
        // resource are not seen.
        if (null == basePath) {
            // Looked up through this object's runtime class, so a subclass resolves the
            // resource with its own class loader. The stream, when there is one, is closed.
            try (final InputStream is = this.getClass()
                                            .getResourceAsStream(CONFIG_DIR
                                                                 + "/"
                                                                 + SPI_NAME)) {
                if (null == is) {
                    basePath = NO_BASE_DIR;
                } else {
                    final Properties props = new Properties();
                    props.load(is);
                    String path = props.getProperty("base_dir");
                    if (null == path) {
                        basePath = NO_BASE_DIR;
                    } else {
                        basePath = Paths.get(path);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                basePath = NO_BASE_DIR;
            }
        }
        return basePath;
    }

    /**
     * Writes out the variables and their values assigned to in the
     * <code>environment</code> to a file as variable
     * assignment statements to be sourced before the script
     * launch.
     * There is one statement per line: variable='value'
     * 
     * @param directory
     *            the directory to write the file into.
     * 
     * @param environment
     *            a Map of variables and their values
     * 
     * @return file containing the sequence of variable assignments.
     * 
     * @throws IOException
     */
    private File writeInputsFile(final Path directory,
                                 final ScriptData environment) throws IOException {
        // Each datum becomes a line name='value', such as NEST_PRESERVE_WORK='true', in the data's
        // iteration order. A ' in a value is written '\'' so the shell reads every value as it is.
        FileWriter inputsWriter = null;
        try {
            final File inputsFile = Files.createFile(directory.resolve(INPUTS_FILENAME), NO_FILE_ATTRIBUTES)
                                         .toFile();
            inputsWriter = new FileWriter(inputsFile);
            Collection<ScriptData.Datum> variables = environment.getData();
            for (ScriptData.Datum variable : variables) {
                inputsWriter.write(variable.getName() + "='" + String.valueOf(variable.getValue()).replace("'", "'\\''") + "'" + "\n");
            }
            // Closed and nulled on success, so the finally block closes the writer only after a
            // failed write.
            inputsWriter.close();
            inputsWriter = null;
            return inputsFile;
        } finally {
            if (null != inputsWriter) {
                try {
                    inputsWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Writes the script being executed to a file.
     * 
     * @param directory
     *            the directory to write the script into.
     * 
     * @return the file that was written.
     * 
     * @throws IOException
     *             when the script file can not be written.
     */
    private File writeScriptFile(final Path directory) throws IOException {
        FileWriter scriptWriter = null;
        try {
            // The suffix follows the format: script.sh for both sh and bash, script.py for python.
            final File scriptFile = Files.createFile(directory.resolve("script" + trait.suffix), NO_FILE_ATTRIBUTES)
                                         .toFile();
            scriptWriter = new FileWriter(scriptFile);
            //
            // See if the script has a structured preamble. If not,
            // add a simple one.
            final String firstLine = lines[0].trim();
            // Without a "#!" first line the trait's preamble is prepended, so the file can be run
            // directly by path.
            if (!firstLine.startsWith("#!")) {
                scriptWriter.write(trait.preamble + "\n");
            }
            for (String line : lines) {
                scriptWriter.write(line + "\n");
            }
            scriptWriter.close();
            scriptWriter = null;
            // Needed because the command line runs the script by path rather than through an
            // interpreter.
            scriptFile.setExecutable(true);
            return scriptFile;
        } finally {
            if (null != scriptWriter) {
                try {
                    scriptWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes all the files and directories from the work tree
     * rooted at <code>path</code>.
     * 
     * @param path
     *            the root of the work tree to be removed.
     * 
     * @throws IOException
     *             when a file in the work tree can not be removed.
     */
    public static void removeRecursive(final Path path) throws IOException {
        // Deletes files as they are visited and each directory only after its contents, so the
        // tree, including path itself, is removed bottom-up.
        Files.walkFileTree(path, new FileVisitor<Path>() {

            @Override
            public FileVisitResult preVisitDirectory(final Path dir,
                                                     BasicFileAttributes attrs) throws IOException {
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path file,
                                             BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(final Path file,
                                                   IOException exc) throws IOException {
                // An entry whose attributes could not be read is still deleted. If that deletion
                // fails, the IOException ends the walk.
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(final Path dir,
                                                      IOException exc) throws IOException {
                // A failed directory listing is rethrown, stopping the walk and leaving the rest
                // of the tree in place.
                if (exc == null) {
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                } else {
                    // directory iteration failed
                    throw exc;
                }
            }
        });
    }

    /**
     * Picks the format whose preamble the first line starts with, trying TRAITS in order; the
     * first match wins. "#!/bin/bash" does not start with "#!/bin/sh", so it selects bash, while
     * "#!/bin/sh -e" selects sh. A null line (empty file) or no match gives the first trait, sh.
     */
    private static String selectFormat(final String line) {
        if (null == line) {
            return TRAITS.get(0).format;
        }
        // Try to match any preamble lines. Since magic lines will
        // look different, it shouldn't match. If it has the same
        // preamble, then use this one.
        for (Trait trait : TRAITS) {
            if (line.startsWith(trait.preamble)) {
                return trait.format;
            }
        }
        //
        // If there are no matches, then use the default format
        return TRAITS.get(0).format;
    }

    /**
     * Executes the script file specified.
     * 
     * @param args
     *            Command line arguments.
     * <ul>
     * <li>-p this option tells the scripting environment to preserve
     * the work areas.
     * </ul>
     *  
     * @throws IOException
     *             when the script file can not be loaded.
     * @throws InterruptedException
     *             when the script file can not be executed.
     */
    public static void main(String[] args) throws IOException,
                                           InterruptedException {
        int begin = 0;
        boolean preserve;
        // args must hold at least one element. A first argument starting with "-p" turns on
        // preservation and is dropped from the arguments.
        if (args[begin].startsWith("-p")) {
            begin++;
            preserve = true;
        } else {
            preserve = false;
        }
        String[] arguments = new String[args.length - begin];
        System.arraycopy(args, begin, arguments, 0, arguments.length);
        // After the option, exactly one script file path must remain.
        if (1 != arguments.length) {
            throw new IllegalArgumentException("Must specify one, and only one script file");
        }
        final List<String> list = new ArrayList<>();
        final FileInputStream is = new FileInputStream(arguments[0]);
        // Read with the platform default charset.
        final InputStreamReader reader = new InputStreamReader(is);
        final BufferedReader br = new BufferedReader(reader);
        String format = null;
        try {
            String line = br.readLine();
            format = selectFormat(line);
            while (null != line) {
                list.add(line);
                line = br.readLine();
            }
        } finally {
            br.close();
        }
        String[] lines = list.toArray(new String[list.size()]);
        final ScriptExecution scriptExecution = new ScriptExecution(format, lines);
        try {
            // Logs the resulting variables on success. An execution failure exits with status 1,
            // and one that kept the script from running is logged with its cause.
            scriptExecution.execute(preserve);
        } catch (ExecutionFailedException e) {
            LOG.error("Execution failed", e.getCause());
            System.exit(1);
        }
    }
}
