package gov.rallaren.nest.lazarus.java;

import gov.rallaren.nest.common.external.Command;
import gov.rallaren.nest.common.external.ExecutionFailedException;
import gov.rallaren.nest.lazarus.DeferExecutionException;
import gov.rallaren.nest.lazarus.OperationException;
import gov.rallaren.nest.lazarus.ScriptTask;
import gov.rallaren.nest.lazarus.Token;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This class is a shell script implementation of <code>ScriptTask</code>.
 * 
 */
public class ScriptTaskImpl extends ScriptTask {

    /**
     * This class defines basic traits for a particular type of script, such as
     * the file extension, and an embedded preamble
     */
    private static class Trait {

        /**
         * The specification of a Multipurpose Internet Mail Extension (MIME)
         * type for the script format.
         */
        private String format;

        /**
         * The preamble to insert at the top of the script if not already
         * supplied. Should begin with the string "#!".
         */
        private String preamble;

        /**
         * The file extension to associate with scripts of the format
         */
        private String suffix;

        /**
         * Creates an instance of this class.
         * 
         * @param _format
         *            The specification of a Multipurpose Internet Mail
         *            Extension (MIME) type for the script format.
         * @param _suffix
         *            The file extension to associate with scripts of the format
         * @param _preamble
         *            The preamble to insert at the top of the script if not
         *            already supplied. Should begin with the string "#!".
         */
        public Trait(final String _format,
                     final String _suffix,
                     final String _preamble) {
            format = _format;
            preamble = _preamble;
            suffix = _suffix;
        }
    }

    /**
     * The directory containing configuration resources.
     */
    private static final String CONFIG_DIR = "/META-INF/config";

    /**
     * The name of this SPI.
     */
    private static final String SPI_NAME = ScriptTaskImpl.class.getCanonicalName();

    /**
     * An instance of file attributes to use when creating temporary files.
     */
    private static final FileAttribute<?>[] NO_FILE_ATTRIBUTES = new FileAttribute<?>[0];

    /**
     * The <code>Path</code> that indicates no base directory has been supplied.
     */
    private static final Path NO_BASE_DIR = Paths.get("/dev/null");

    /**
     * The set of known traits of implicitly known scripting languages
     */
    private static final List<Trait> TRAITS = Arrays.asList(new Trait("application/x-sh",
                                                                      ".sh",
                                                                      "#!/bin/sh"),
                                                            new Trait("application/x-bsh",
                                                                      ".sh",
                                                                      "#!/bin/bash"),
                                                            new Trait("application/x-csh",
                                                                      ".csh",
                                                                      "#!/bin/csh"),
                                                            new Trait("application/x-python",
                                                                      ".py",
                                                                      "#!/usr/bin/env python"));

    /**
     * Held while a script file is open for writing and while a script is launched, so that no
     * launch in another thread hands its child a copy of a script file still open for writing,
     * which makes running that script fail with "Text file busy".
     */
    private static final Object LAUNCH_LOCK = new Object();

    /**
     * The base path under which temporary directories will be created.
     */
    private Path basePath;

    /**
     * The lines of this script
     */
    private final String[] lines;

    /**
     * The basic traits of this script.
     */
    private final Trait trait;

    /**
     * Creates an instance of this class.
     */
    public ScriptTaskImpl() {
        // This instance has no lines, so execute checks the data maps and then returns without
        // running anything.
        lines = null;
        trait = null;
    }

    /**
     * Creates an instance of this class.
     * 
     * @param _format
     *            The specification of a Multipurpose Internet Mail Extension
     *            (MIME) type for the script format.
     * @param _lines
     *            The lines of this script
     */
    public ScriptTaskImpl(final String _format,
                          final String[] _lines) {
        // Takes the first trait whose MIME type equals the format exactly, so matching is
        // case-sensitive. A null format matches nothing and throws below. The x-sh and x-bsh types
        // share the .sh suffix but differ in interpreter.
        Iterator<Trait> iter = TRAITS.iterator();
        Trait traitToUse = null;
        while (null == traitToUse && iter.hasNext()) {
            final Trait candidate = iter.next();
            if (candidate.format.equals(_format)) {
                traitToUse = candidate;
            }
        }
        if (null == traitToUse) {
            throw new IllegalArgumentException("This class can not execute \"" + _format
                                               + "\" scripts");
        }
        trait = traitToUse;
        lines = _lines;
    }

    @SuppressWarnings("resource")
    @Override
    public void execute(Map<String, Object> _inputs,
                        Map<String, Object> _outputs,
                        final Token _token)
                                           throws DeferExecutionException {
        // The counts are checked before the empty-script return, so even a script without lines
        // rejects a wrong number of data items.
        if (1 != _inputs.size()) {
            throw new IllegalStateException("One and only one DataInput is supported"
                                            + " for this ScriptTask implementation");
        }
        if (_outputs.size() > 1) {
            throw new IllegalStateException("Only zero or one DataOutputs are supported"
                                            + " for this ScriptTask implementation");
        }
        if (null == lines || 0 == lines.length) {
            return;
        }
        FileOutputStream stdoutStream = null;
        FileOutputStream stderrStream = null;
        BufferedReader br = null;
        FileWriter inputsWriter = null;
        FileWriter scriptWriter = null;
        Path rootPath = null;
        // Starts false, so the temporary tree is deleted in finally unless outputs.txt asks to
        // keep it.
        boolean preserve = false;
        try {
            Path basePathToUse = getBasePath();
            // Compared by reference, so only the NO_BASE_DIR constant itself selects the system
            // temporary directory. A configured base path is used as the parent and must already
            // exist.
            if (NO_BASE_DIR == basePathToUse) {
                rootPath = Files.createTempDirectory("lzrs_",
                                                     NO_FILE_ATTRIBUTES);
            }
            else {
                rootPath = Files.createTempDirectory(basePathToUse,
                                                     "lzrs_",
                                                     NO_FILE_ATTRIBUTES);
            }
            // Layout under the lzrs_ root: files/ holds the script, inputs.txt, outputs.txt,
            // stdout and stderr, and work/ is the script's current directory.
            Path filesDir = Files.createDirectory(rootPath.resolve("files"),
                                                  NO_FILE_ATTRIBUTES);
            File scriptFile = Files.createFile(filesDir.resolve("script" + trait.suffix),
                                               NO_FILE_ATTRIBUTES).toFile();
            synchronized (LAUNCH_LOCK) {
                scriptWriter = new FileWriter(scriptFile);
                // Only the first line decides whether a preamble is added, and its leading
                // whitespace is ignored. For example, "  #!/bin/zsh" keeps the script's own
                // interpreter. An empty first line gets the preamble.
                String firstLine = lines[0].trim();
                if (!firstLine.startsWith("#!")) {
                    scriptWriter.write(trait.preamble
                                       + "\n");
                }
                // Every line gets a newline appended, including the last.
                for (String line : lines) {
                    scriptWriter.write(line
                                       + "\n");
                }
                // Closed before the script runs so its contents are flushed. Nulling it stops
                // finally from closing it again.
                scriptWriter.close();
                scriptWriter = null;
            }
            scriptFile.setExecutable(true);
            File inputsFile = Files.createFile(filesDir.resolve("inputs.txt"),
                                               NO_FILE_ATTRIBUTES).toFile();
            inputsWriter = new FileWriter(inputsFile);
            Path workDir = Files.createDirectory(rootPath.resolve("work"),
                                                 NO_FILE_ATTRIBUTES);
            // inputs.txt starts with BPMN_WORK_DIR, followed by one NAME='value' line per
            // variable. For example, a variable A with value 1 is written as A='1'. A ' in a value
            // is written '\'' so the shell reads every value as it is.
            inputsWriter.write("BPMN_WORK_DIR="
                               + workDir.toAbsolutePath()
                               + "\n");
            // The only input must be an Environment; any other type throws ClassCastException,
            // which is reported below as a failure of the task. The same object is later updated
            // in place from outputs.txt.
            Environment environment = (Environment) _inputs.values().iterator().next();
            Collection<Environment.Variable> variables = environment.getVariables();
            for (Environment.Variable variable : variables) {
                inputsWriter.write(variable.getName()
                                   + "='"
                                   + String.valueOf(variable.getValue()).replace("'", "'\\''")
                                   + "'\n");
            }
            inputsWriter.close();
            inputsWriter = null;
            File outputsFile = Files.createFile(filesDir.resolve("outputs.txt"),
                                                NO_FILE_ATTRIBUTES).toFile();
            // Runs through bash -c from work/, and passes the inputs and outputs file paths as the
            // script's two arguments.
            String[] cmdArray = new String[] { "bash",
                                               "-c",
                                               "cd "
                                                       + workDir.toAbsolutePath()
                                                       + "; "
                                                       + scriptFile.getAbsolutePath()
                                                       + " "
                                                       + inputsFile.getAbsolutePath()
                                                       + " "
                                                       + outputsFile.getAbsolutePath() };
            Command command = new Command(cmdArray);
            // Standard output and error go to files beside the script, so they remain when the
            // tree is preserved.
            stdoutStream = new FileOutputStream(Files.createFile(filesDir.resolve("stdout"),
                                                                 NO_FILE_ATTRIBUTES).toFile());
            stderrStream = new FileOutputStream(Files.createFile(filesDir.resolve("stderr"),
                                                                 NO_FILE_ATTRIBUTES).toFile());
            synchronized (LAUNCH_LOCK) {
                command.launch(stdoutStream.getChannel(),
                               stderrStream.getChannel());
            }
            // execute waits, outside the lock, for the process launched above.
            command.execute(stdoutStream.getChannel(),
                            stderrStream.getChannel());
            stdoutStream.close();
            stdoutStream = null;
            stderrStream.close();
            stderrStream = null;
            // Command reports a failed run through getCmdException rather than by throwing from
            // execute.
            ExecutionFailedException cmdException = command.getCmdException();
            if (null != cmdException) {
                throw new OperationException(cmdException);
            }
            // outputs.txt is read only when there is one data output. Otherwise the Environment
            // and the output map are left as they were.
            if (1 == _outputs.size()) {
                br = new BufferedReader(new FileReader(outputsFile));
                String line = br.readLine();
                for (; null != line; line = br.readLine()) {
                    // Splits at the first '=' only, so "A=x=y" sets A to "x=y" and "A=" sets A to
                    // an empty string. A line without '=' removes that name, so an empty line
                    // removes only a variable with an empty name. Values are stored as written,
                    // quotes included. Later lines override earlier ones.
                    String[] parts = line.split("=",
                                                2);
                    if (2 == parts.length) {
                        // Only a value equal to "true", ignoring case, keeps the temporary tree.
                        // The variable itself is not added to the Environment.
                        if ("BPMN_PRESERVE_WORK".equals(parts[0])) {
                            preserve = Boolean.parseBoolean(parts[1]);
                        }
                        else {
                            environment.updateVariable(parts[0],
                                                       parts[1]);
                        }
                    }
                    else {
                        environment.removeVariable(parts[0]);
                    }
                }
                br.close();
                br = null;
                // The output holds the same Environment instance that came in as input, now
                // modified.
                _outputs.put(_outputs.keySet().iterator().next(),
                             environment);
            }
        }
        catch (IOException e) {
            throw new OperationException(e);
        }
        catch (InterruptedException e) {
            // The interrupt is kept for the thread's owner to see.
            Thread.currentThread().interrupt();
            throw new OperationException(e);
        }
        catch (OperationException e) {
            throw e;
        }
        catch (Exception e) {
            // Any other exception, such as an input that is not an Environment, fails the task
            // too, so the caller never takes the missing outputs for a success.
            throw new OperationException(e);
        }
        finally {
            // Anything still non-null here was left open because an exception interrupted the
            // normal path.
            if (null != stderrStream) {
                try {
                    stderrStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != stdoutStream) {
                try {
                    stdoutStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != br) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != inputsWriter) {
                try {
                    inputsWriter.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != scriptWriter) {
                try {
                    scriptWriter.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Deletion runs after failures as well. The preserve flag can be set only while
            // reading outputs.txt, so a run that fails before then is always removed.
            if (null != rootPath && !preserve) {
                try {
                    removeRecursive(rootPath);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the base directory for temporary files associated with
     * executions.
     * 
     * @return The base directory for temporary files associated with
     *         executions.
     */
    public Path getBasePath() {
        // Read once and cached. A missing resource, a missing base_dir property or a read error
        // all fall back to NO_BASE_DIR, and the lookup is not retried. The resource is named after
        // this class's canonical name under /META-INF/config.
        if (null == basePath) {
            // The resource, if any, is closed on leaving the try, after a read error too.
            try (InputStream is = this.getClass().getResourceAsStream(CONFIG_DIR
                                                                      + "/"
                                                                      + SPI_NAME)) {
                if (null == is) {
                    basePath = NO_BASE_DIR;
                }
                else {
                    Properties props = new Properties();
                    props.load(is);
                    String path = props.getProperty("base_dir");
                    if (null == path) {
                        basePath = NO_BASE_DIR;
                    }
                    else {
                        basePath = Paths.get(path);
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                basePath = NO_BASE_DIR;
            }
        }
        return basePath;
    }

    @Override
    public void proceedAfterDeferment(final Map<String, Object> _inputs,
                                      final Map<String, Object> _outputs,
                                      final Token _token,
                                      final Object _message)
                                                            throws DeferExecutionException {
        // execute never throws DeferExecutionException, so a script task is never resumed.
        throw new UnsupportedOperationException();
    }

    /**
     * Removes the contents of a directory recursively (similar to <code>rm
     * -r</code>), and the directory afterwards.
     * 
     * @param _rootPath
     *            The path of the root directory to delete.
     * @throws IOException
     *             when a file or directory can not be deleted.
     */
    public static void removeRecursive(final Path _rootPath) throws IOException {
        // Deletes files as they are visited and each directory after its contents, since a
        // directory must be empty before it can be deleted. Symbolic links are not followed, so
        // only the links themselves are removed.
        Files.walkFileTree(_rootPath,
                           new FileVisitor<Path>() {

                               @Override
                               public FileVisitResult preVisitDirectory(final Path dir,
                                                                        final BasicFileAttributes attrs)
                                                                                                        throws IOException {
                                   return FileVisitResult.CONTINUE;
                               }

                               @Override
                               public FileVisitResult visitFile(final Path file,
                                                                final BasicFileAttributes attrs)
                                                                                                throws IOException {
                                   Files.delete(file);
                                   return FileVisitResult.CONTINUE;
                               }

                               @Override
                               public FileVisitResult visitFileFailed(final Path file,
                                                                      final IOException exc)
                                                                                            throws IOException {
                                   Files.delete(file); // try to delete the file
                                                       // anyway
                                   return FileVisitResult.CONTINUE;
                               }

                               @Override
                               public FileVisitResult postVisitDirectory(final Path dir,
                                                                         final IOException exc)
                                                                                               throws IOException {
                                   // A directory whose traversal failed is not deleted. The error
                                   // is rethrown and ends the walk.
                                   if (exc == null) {
                                       Files.delete(dir);
                                       return FileVisitResult.CONTINUE;
                                   }
                                   throw exc;
                               }

                           });
    }

}
