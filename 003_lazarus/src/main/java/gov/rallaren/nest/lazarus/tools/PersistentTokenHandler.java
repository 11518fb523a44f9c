/*
 * Keeps workflow token state on disk so that a restarted process can rebuild it. Each token's
 * state is the name of an empty file in a tokens directory, correlation keys of deferred
 * executions are saved as XML under deferred_data, and fork and join token lists are saved as
 * files with one number per line. A root handler owns the next_number file and hands out token
 * numbers for its whole tree, while child and named handlers live in subdirectories and ask their
 * parent for numbers. Both constructors recover states and keys first, and recoverChildren then
 * rebuilds numbered children and settles interrupted forks and joins. Writes go to a .tmp name and
 * are then renamed into place, and recovery deletes any leftover .tmp entries.
 */
package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.CorrelationKey;
import gov.rallaren.nest.lazarus.Registrar;
import gov.rallaren.nest.lazarus.Token;
import gov.rallaren.nest.lazarus.TokenHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * A PersistentTokenHandler is used to store the Workflow state to rotating disk in a way that safe from process
 * failure.
 * 
 */
public class PersistentTokenHandler
                                   extends
                                     AbstractTokenHandler {

    /**
     * A token's state is held only in its file name, state.toString() + "." + number, inside
     * tokenDirectory, so a state change renames the file. setDestroying and setTransferring change
     * only the in-memory field and leave the file name as it was.
     */
    private class PersistentState
                                  implements
                                    AbstractTokenHandler.State {

        /**
         * Set by the recovery constructor to the file found on disk, or created by the first
         * setFile call when the state is built from a token.
         */
        private File file;

        private ValidState state = ValidState.UNDEFINED;

        private final String token;

        /**
         * Creates the file at once under the UNDEFINED state, so even a token that has not been
         * accepted yet is seen again on restart.
         */
        public PersistentState(String token) {
            this.token = token;
            setFile();
        }

        /**
         * Rebuilds a state from a file found in tokenDirectory by matching the name's prefix
         * against the state strings, falling back to UNDEFINED when nothing matches.
         */
        public PersistentState(File file) {
            final String filename = file.getName();
            if (filename.startsWith(UNDEFINED_AS_STRING)) {
                state = ValidState.UNDEFINED;
            } else if (filename.startsWith(ACCEPTED_AS_STRING)) {
                state = ValidState.ACCEPTED;
            } else if (filename.startsWith(READY_AS_STRING)) {
                state = ValidState.READY;
            } else if (filename.startsWith(TRANSFERRING_AS_STRING)) {
                state = ValidState.TRANSFERRING;
            } else {
                state = ValidState.UNDEFINED;
            }
            // Drops the state text and the dot that follows it: for a file named with the READY
            // string followed by ".12", the substring starting at that string's length plus one is
            // "12".
            final String tokenNumber = filename.substring(state.toString()
                                                               .length() + 1);
            this.file = file;
            token = tokenNumber;
        }

        @Override
        public boolean isAccepted() {
            return ValidState.ACCEPTED == state;
        }

        @Override
        public boolean isDestroying() {
            return ValidState.DESTROYING == state;
        }

        @Override
        public boolean isReady() {
            return ValidState.READY == state;
        }

        @Override
        public boolean isTransferring() {
            return ValidState.TRANSFERRING == state;
        }

        @Override
        public void setAccepted() {
            state = ValidState.ACCEPTED;
            setFile();
        }

        /**
         * On the first call this creates the empty state file, and a failure is rethrown as a
         * RuntimeException. On later calls it moves the existing file to the name for the current
         * state, so there is one file per token whose name follows the state.
         */
        private void setFile() {
            if (null == file) {
                file = new File(tokenDirectory,
                                state.toString() + "." + token);
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return;
            }
            final File existingFile = file;
            file = new File(tokenDirectory,
                            state.toString() + "." + token);
            // A rename rather than create-then-delete means a crash never leaves two state files
            // for one token.
            existingFile.renameTo(file);
        }

        @Override
        public void setDestroying() {
            state = ValidState.DESTROYING;
        }

        @Override
        public void setReady() {
            state = ValidState.READY;
            setFile();
        }

        @Override
        public void setTransferring() {
            state = ValidState.TRANSFERRING;
        }

        @Override
        public void setUnused() {
            // Deleting the file means the token is not recovered on the next start.
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * A token carries only its number. Lookups by number in this class go through a TreeMap with
     * PERSISTENT_TOKEN_COMPARATOR or a map keyed by the Integer itself, because recovery creates
     * new token objects.
     */
    static class PersistentToken
                                 implements
                                   Token {

        int number;

        @Override
        public String toString() {
            return "Token#" + Integer.toString(number);
        }

    }

    /**
     * These strings are the prefixes that the recovery constructor of PersistentState matches
     * against file names.
     */
    static final String UNDEFINED_AS_STRING = ValidState.UNDEFINED.toString();

    static final String ACCEPTED_AS_STRING = ValidState.ACCEPTED.toString();

    static final String READY_AS_STRING = ValidState.READY.toString();

    static final String TRANSFERRING_AS_STRING = ValidState.TRANSFERRING.toString();

    /**
     * The {@link Comparator} used to order {@link PersistentToken}s.
     */
    static final Comparator<Token> PERSISTENT_TOKEN_COMPARATOR = new Comparator<Token>() {
        @Override
        public int compare(Token first,
                           Token second) {
            final PersistentToken lhs = (PersistentToken) first;
            final PersistentToken rhs = (PersistentToken) second;
            // Orders tokens by ascending number through subtraction: tokens 3 and 5 give -2, so 3
            // sorts first.
            return lhs.number - rhs.number;
        }
    };

    /**
     * Layout under each handler root: children/<n> for numbered child handlers, tokens for state
     * files, deferred_data for key caches, and forks and joins for token lists. Named child
     * handlers sit at this same level.
     */
    private static final String CHILD_SUBDIR = "children";

    private static final String CLASS_FILE = "class";

    private static final String KEY_FILE = "key";

    /**
     * Only the root handler opens this file. It holds the next token number as decimal text.
     */
    private static final String NEXT_NUMBER_FILE = "next_number";

    private static final String TOKEN_SUBDIR = "tokens";

    private static final String DEFERRED_DATA = "deferred_data";

    private static final String FORK_SUBDIR = "forks";

    private static final String JOIN_SUBDIR = "joins";

    private static final String TMP_SUFFIX = ".tmp";

    /**
     * The list position of a child equals its number, which is also its directory name under
     * children.
     */
    private final List<PersistentTokenHandler> children = new ArrayList<>();

    private final File deferredDataDir;

    private final File tokenDirectory;

    /**
     * -1 means the counter has not yet been read from nextNumberFile in this process.
     */
    private int nextNumber = -1;

    /**
     * Null on every non-root handler. On the root it is also the lock that makes number generation
     * one call at a time.
     */
    private final RandomAccessFile nextNumberFile;

    private final PersistentTokenHandler parent;

    private File forkDirectory;

    private File joinDirectory;

    /**
     * Filled once by recoverStates and read by getRecoveredKey. The comparator lets a fresh token
     * with the same number find its entry.
     */
    private final Map<Token, CorrelationKey> recoveredKeys = new TreeMap<Token, CorrelationKey>(PERSISTENT_TOKEN_COMPARATOR);

    /**
     * Creates a PersistentTokenHandler from the Handler root directory.
     * 
     * @param directory
     *            The directory where the recoverable states can be found.
     */
    public PersistentTokenHandler(final File directory) {
        super("");
        deferredDataDir = new File(directory,
                                   DEFERRED_DATA);
        deferredDataDir.mkdirs();
        tokenDirectory = new File(directory,
                                  TOKEN_SUBDIR);
        tokenDirectory.mkdirs();
        parent = null;
        try {
            // Mode "rwd" makes each write to the file's content reach the storage device before
            // the call returns, so a counter value that has been handed out is never lost.
            nextNumberFile = new RandomAccessFile(new File(directory,
                                                           NEXT_NUMBER_FILE),
                                                  "rwd");
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Could not create file",
                                            e);
        }
        // Recovery runs after every field is set, because recoverStates reads tokenDirectory and
        // deferredDataDir and fills recoveredKeys.
        setRecoveredStates(recoverStates());
    }

    /**
     * Builds a child handler without a counter file, so its token numbers come from the parent
     * chain and stay unique across the tree.
     */
    private PersistentTokenHandler(final String identity,
                                   final PersistentTokenHandler parent,
                                   final File directory) {
        super(identity,
              parent);
        deferredDataDir = new File(directory,
                                   DEFERRED_DATA);
        deferredDataDir.mkdirs();
        tokenDirectory = new File(directory,
                                  TOKEN_SUBDIR);
        tokenDirectory.mkdirs();
        this.parent = parent;
        nextNumberFile = null;
        setRecoveredStates(recoverStates());
    }

    /**
     * This method caches the supplied {@link Registrar.DeferredExecution}. A {@link CorrelationKey}
     * attached to the {@link Registrar.DeferredExecution} is also persistently cached when a
     * {@link Registrar.DeferredExecution} is added so that it can be recovered when the process is restarted.
     * 
     * @param deferred
     *            See {@link #addDeferredExecution(Registrar.DeferredExecution)}
     */
    @Override
    public void addDeferredExecution(final Registrar.DeferredExecution deferred) {
        // The in-memory entry is added first. The class name and marshalled key are then written
        // into a "<number>.tmp" directory, which is renamed to "<number>" only when both files are
        // complete. A crash before the rename leaves a .tmp directory that recovery purges. JAXB
        // and I/O failures are only printed, and the in-memory entry stays.
        super.addDeferredExecution(deferred);
        final String tokenNumber = Integer.toString(((PersistentToken) deferred.getToken()).number);
        final File tmpKeyCache = new File(deferredDataDir,
                                          tokenNumber + TMP_SUFFIX);
        tmpKeyCache.mkdirs();
        final File classFile = new File(tmpKeyCache,
                                        CLASS_FILE);
        try {
            // The class name is written first because recoverCorrelationKey needs it to load the
            // class before it can build a JAXB context to read the key.
            final BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(classFile)));
            final CorrelationKey key = deferred.getKey();
            final Class<?> clazz = key.getClass();
            try {
                bw.write(clazz.getName());
            } finally {
                bw.close();
            }
            final File keyFile = new File(tmpKeyCache,
                                          KEY_FILE);
            final JAXBContext jc = JAXBContext.newInstance(clazz);
            final Marshaller marshaller = jc.createMarshaller();
            marshaller.marshal(key,
                               keyFile);
            final File keyCache = new File(deferredDataDir,
                                           tokenNumber);
            tmpKeyCache.renameTo(keyCache);
        } catch (JAXBException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the fork or join list file named by the token's number.
     */
    private void disposeCleanup(final Token token,
                                final File directory) {
        final File file = new File(directory,
                                   Integer.toString(((PersistentToken) token).number));
        file.delete();
    }

    @Override
    protected void disposeForkCleanup(final Token token) {
        disposeCleanup(token,
                       getForkDirectory());
    }

    @Override
    protected void disposeJoinCleanup(final Token token) {
        disposeCleanup(token,
                       getJoinDirectory());
    }

    /**
     * An index already held in children returns the handler that was rebuilt at recovery.
     * Otherwise a new handler is made in children/<index> and appended. recoverChildren calls this
     * with children.size(), so list position and directory name agree.
     */
    @Override
    protected AbstractTokenHandler generateHandler(int index) {
        if (index < children.size()) {
            final PersistentTokenHandler recovered = children.get(index);
            if (null != recovered) {
                return recovered;
            } else {
                throw new IllegalStateException("Requested child handler was not recovered");
            }
        }
        final File childDir = new File(tokenDirectory.getParentFile(),
                                       CHILD_SUBDIR);
        if (!childDir.exists()) {
            childDir.mkdir();
        }
        final String name = Integer.toString(index);
        final File handlerDir = new File(childDir,
                                         name);
        // mkdir fails quietly when the directory already exists, so a directory left from an
        // earlier run is reused and its contents are recovered by the constructor.
        handlerDir.mkdir();
        final PersistentTokenHandler result = new PersistentTokenHandler(name,
                                                                         this,
                                                                         handlerDir);
        children.add(result);
        return result;
    }

    /**
     * Named handlers get a directory of that name next to tokens rather than under children, and
     * they are not kept in children, so recoverChildren never returns them.
     */
    @Override
    protected AbstractTokenHandler generateHandler(final String identity) {
        // Named handler directories sit beside "children", "tokens", "deferred_data", "forks" and
        // "joins" in the same parent, so those names would collide.
        if (CHILD_SUBDIR.equals(identity) || TOKEN_SUBDIR.equals(identity) || DEFERRED_DATA.equals(identity)
            || FORK_SUBDIR.equals(identity) || JOIN_SUBDIR.equals(identity)) {
            throw new IllegalArgumentException(identity + " is a reserved name for a TokenHander");
        }
        final File handlerDir = new File(tokenDirectory.getParentFile(),
                                         identity);
        handlerDir.mkdir();
        // Each call builds a new handler, which recovers whatever the named directory already
        // holds.
        return new PersistentTokenHandler(identity,
                                          this,
                                          handlerDir);
    }

    @Override
    protected State generateState(Token token) {
        // Building the state creates its file on disk immediately.
        return new PersistentState(Integer.toString(((PersistentToken) token).number));
    }

    @Override
    protected Token generateToken() {
        // Only the root has the counter file, so a child walks up its parents until it reaches the
        // root.
        if (null == nextNumberFile) {
            return parent.generateToken();
        }
        final PersistentToken result;
        // Worked trace: with next_number empty, the first call returns 0 and writes "1"; the
        // second returns 1 and writes "2"; after a restart the file is read and the next call
        // returns 2. The file is overwritten from offset 0 without truncation, which leaves no
        // stale digits because the number only grows, so its text never gets shorter.
        synchronized (nextNumberFile) {
            result = new PersistentToken();
            try {
                if (-1 == nextNumber) {
                    if (0 == nextNumberFile.length()) {
                        nextNumber = 0;
                    } else {
                        nextNumberFile.seek(0);
                        nextNumber = Integer.parseInt(nextNumberFile.readLine());
                    }
                }
                result.number = nextNumber;
                nextNumber = nextNumber + 1;
                nextNumberFile.seek(0);
                nextNumberFile.writeBytes(Integer.toString(nextNumber));
            } catch (IOException e) {
                throw new IllegalStateException("Could not save next number",
                                                e);
            }
        }
        return result;
    }

    @Override
    protected Comparator<Token> getComparator() {
        return PERSISTENT_TOKEN_COMPARATOR;
    }

    /**
     * Created on first use so that handlers that never fork have no forks directory.
     */
    private File getForkDirectory() {
        if (null == forkDirectory) {
            forkDirectory = new File(tokenDirectory.getParentFile(),
                                     FORK_SUBDIR);
            forkDirectory.mkdir();
        }
        return forkDirectory;
    }

    /**
     * Created on first use, like the forks directory.
     */
    private File getJoinDirectory() {
        if (null == joinDirectory) {
            joinDirectory = new File(tokenDirectory.getParentFile(),
                                     JOIN_SUBDIR);
            joinDirectory.mkdir();
        }
        return joinDirectory;
    }

    /**
     * Returns null for a token whose key cache was missing, unreadable or deleted as dead at
     * recovery.
     */
    @Override
    public CorrelationKey getRecoveredKey(final Token token) {
        return recoveredKeys.get(token);
    }

    @Override
    public List<? extends TokenHandler> recoverChildren(final boolean diverging) {
        // Child handlers found on disk and not yet made again are made here, in the order of
        // their numbers.
        final File[] childDirs = new File(tokenDirectory.getParentFile(),
                                          CHILD_SUBDIR).listFiles();
        // Each generateHandler call appends one child, so the loop ends once every directory under
        // children has a handler.
        while (null != childDirs && children.size() < childDirs.length) {
            generateHandler(children.size());
        }
        final File directory;
        if (diverging) {
            directory = getForkDirectory();
        } else {
            directory = getJoinDirectory();
        }
        // A list left half-written under its temporary name is purged, so every remaining name
        // parses as a token number.
        purgeTmpFiles(directory);
        // Each file name is the number of the token that was forked or joined, and its content
        // lists the related tokens.
        final File files[] = directory.listFiles();
        if (null != files) {
            for (File file : files) {
                final String name = file.getName();
                final PersistentToken token = new PersistentToken();
                token.number = Integer.parseInt(name);
                final State state = getState(token);
                // A token without a recovered state is skipped.
                if (null == state) {
                    continue;
                }
                // An interrupted join whose token was still ACCEPTED is undone by destroying that
                // token. A READY fork or join has its list read, the i-th listed token is
                // destroyed in the i-th child, and the list file is removed.
                if ((state.isAccepted()) && (!diverging)) {
                    destroyRecovered(token);
                } else if (state.isReady()) {
                    final List<Token> tokens = recoverTokenList(directory,
                                                                name);
                    final Iterator<Token> iterator = tokens.iterator();
                    // The list needs at least one entry per child, or next() throws
                    // NoSuchElementException.
                    for (PersistentTokenHandler child : children) {
                        child.destroyRecovered(iterator.next());
                    }
                    disposeCleanup(token,
                                   directory);
                }
            }
        }
        // Returns the live children list, not a copy.
        return children;
    }

    /**
     * Every file in tokenDirectory becomes one recovered state, keyed by a new token with the
     * number parsed from the name. Keys are then loaded only for numbers that have a state file.
     */
    private Map<Token, State> recoverStates() {
        final Map<Token, State> result = new HashMap<>();
        // The filter is used only to visit each entry: it records the state and accepts the file,
        // and the returned array is discarded.
        tokenDirectory.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                final PersistentState state = new PersistentState(pathname);
                final int number = Integer.parseInt(state.token);
                final PersistentToken token = new PersistentToken();
                token.number = number;
                result.put(token,
                           state);
                return true;
            }
        });
        try {
            recoveredKeys.putAll(recoverCorrelationKeys(deferredDataDir,
                                                        result.keySet(),
                                                        getClass().getClassLoader()));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void storeForkCleanup(Token tokenToFork,
                                    List<Token> tokens) {
        // The list file is named by the number of the token being forked, and its lines are the
        // new tokens.
        storeTokenList(tokens,
                       getForkDirectory(),
                       Integer.toString(((PersistentToken) tokenToFork).number));
    }

    /**
     * This method removes a {@link Registrar.DeferredExecution} from the Workflow and removes any recover data caches
     * associated with it.
     * 
     * @param deferred
     *            See {@link #removeDeferredExecution(Registrar.DeferredExecution)}
     * @return <BOOL>true</BOOL> if the {@link Registrar.DeferredExecution} was found, <BOOL>false</BOOL> otherwise.
     */
    @Override
    public boolean removeDeferredExecution(final Registrar.DeferredExecution deferred) {
        // Disk caches are touched only when the superclass found and removed the deferred
        // execution.
        final boolean result = super.removeDeferredExecution(deferred);
        if (!result) {
            return false;
        }
        final String tokenNumber = Integer.toString(((PersistentToken) deferred.getToken()).number);
        final File keyCache = new File(deferredDataDir,
                                       tokenNumber);
        final File tmpKeyCache = new File(deferredDataDir,
                                          tokenNumber + TMP_SUFFIX);
        // Renaming to .tmp before the recursive delete means a crash in the middle leaves a .tmp
        // entry that recovery purges, not a partly deleted cache that would look complete.
        keyCache.renameTo(tmpKeyCache);
        delete(tmpKeyCache);
        return true;
    }

    @Override
    protected void storeJoinCleanup(List<Token> tokensToJoin,
                                    Token token) {
        // The list file is named by the joined result token, and its lines are the tokens being
        // joined.
        storeTokenList(tokensToJoin,
                       getJoinDirectory(),
                       Integer.toString(((PersistentToken) token).number));
    }

    /**
     * Deletes depth first, since a directory can only be deleted once it is empty. Failures are
     * not reported.
     */
    static void delete(File file) {
        if (file.isDirectory()) {
            final File members[] = file.listFiles();
            if (null != members) {
                for (File member : members) {
                    delete(member);
                }
            }
        }
        file.delete();
    }

    /**
     * Removes every entry whose name ends in .tmp, including whole directories, so later listings
     * see only completed writes.
     */
    static void purgeTmpFiles(final File directory) {
        final File tmpFiles[] = directory.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir,
                                  String name) {
                return name.endsWith(TMP_SUFFIX);
            }
        });
        if (null != tmpFiles) {
            for (File tmpFile : tmpFiles) {
                delete(tmpFile);
            }
        }
    }

    /**
     * Reads the first line of the class file, loads that class and unmarshals the key file with
     * JAXB. I/O and JAXB failures return null, which the caller skips, while
     * ClassNotFoundException propagates.
     */
    private static CorrelationKey recoverCorrelationKey(File directory,
                                                        ClassLoader classLoader) throws ClassNotFoundException {
        CorrelationKey key;
        try {
            final File classFile = new File(directory,
                                            CLASS_FILE);
            final BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(classFile)));
            final String name = br.readLine();
            br.close();
            final Class<?> clazz = classLoader.loadClass(name);
            JAXBContext jc = JAXBContext.newInstance(clazz);
            final Unmarshaller unmarshaller = jc.createUnmarshaller();
            final File keyFile = new File(directory,
                                          KEY_FILE);
            key = (CorrelationKey) unmarshaller.unmarshal(keyFile);
        } catch (JAXBException e1) {
            e1.printStackTrace();
            key = null;
        } catch (IOException e1) {
            e1.printStackTrace();
            key = null;
        }
        return key;
    }

    /**
     * Example: with caches "3" and "5" and recovered states for tokens 3 and 4, the key for 3 is
     * loaded and cache 5 is deleted as dead. Tokens are matched by their Integer number because
     * the recovered tokens are new objects.
     */
    private static Map<Token, CorrelationKey> recoverCorrelationKeys(final File directory,
                                                                     final Set<Token> recoveredTokens,
                                                                     final ClassLoader classLoader) throws ClassNotFoundException {
        // Purging first ensures that every remaining name parses as a number.
        purgeTmpFiles(directory);
        final Map<Token, CorrelationKey> results = new HashMap<>();
        final File keysCaches[] = directory.listFiles();
        if ((null != keysCaches) && (0 != keysCaches.length)) {
            final Map<Integer, PersistentToken> mappedTokens = new HashMap<>();
            for (Token token : recoveredTokens) {
                final PersistentToken persistentToken = (PersistentToken) token;
                mappedTokens.put(persistentToken.number,
                                 persistentToken);
            }
            final List<File> deadCaches = new ArrayList<>();
            for (File keyCache : keysCaches) {
                final int tokenNumber = Integer.parseInt(keyCache.getName());
                final PersistentToken token = mappedTokens.get(tokenNumber);
                if (null == token) {
                    deadCaches.add(keyCache);
                    continue;
                }
                final CorrelationKey key = recoverCorrelationKey(keyCache,
                                                                 classLoader);
                if (null != key) {
                    results.put(token,
                                key);
                }
            }
            // Dead caches are deleted only after the loop has finished walking the listing.
            for (File deadCache : deadCaches) {
                delete(deadCache);
            }
        }
        return results;
    }

    /**
     * Returns null when the file is missing or cannot be read. Blank lines are skipped, so the
     * trailing newline adds nothing.
     */
    static List<Token> recoverTokenList(final File directory,
                                        final String name) {
        final List<Token> tokens = new ArrayList<>();
        try {
            final BufferedReader br = new BufferedReader(new FileReader(new File(directory,
                                                                                 name)));
            try {
                String line = br.readLine();
                while (null != line) {
                    if (!"".equals(line)) {
                        final PersistentToken token = new PersistentToken();
                        token.number = Integer.parseInt(line);
                        tokens.add(token);
                    }
                    line = br.readLine();
                }
            } finally {
                br.close();
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return tokens;
    }

    /**
     * A null list deletes the file. Otherwise the list is written to "<name>.tmp" and renamed, so
     * tokens 4 and 5 under name "3" give a file "3" containing "4\n5\n". An I/O failure is only
     * printed and leaves any earlier file unchanged.
     */
    static void storeTokenList(final List<Token> tokens,
                               final File directory,
                               final String name) {
        final File indexFile = new File(directory,
                                        name);
        if (null == tokens) {
            indexFile.delete();
            return;
        }
        final File tmpFile = new File(directory,
                                      name + TMP_SUFFIX);
        try {
            final BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile));
            try {
                for (Token token : tokens) {
                    bw.write(Integer.toString(((PersistentToken) token).number));
                    bw.newLine();
                }
            } finally {
                bw.close();
            }
            tmpFile.renameTo(indexFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
