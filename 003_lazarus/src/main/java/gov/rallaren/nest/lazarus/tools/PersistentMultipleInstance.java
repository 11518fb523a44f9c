package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.Token;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The persistent implementation of the {@link MultipleInstance} interface. NOTE: every time an object of this class is
 * created the {@link Token}s are recovered and the indices used by them are also recovered
 * 
 */
public class PersistentMultipleInstance extends AbstractMultipleInstance {

    /**
     * Suffix for index files still being written; any file with it is incomplete and is deleted
     * when instances are recovered.
     */
    private static final String TMP_SUFFIX = ".tmp";

    private final File directory;

    /**
     * Creates fully populated {@link PersistentMultipleInstance} with the pertinent {@link Token}s already recovered. NOTE: every time a new object of this class is
     * created the the indices used by existing {@link Token}s is recovered
     * 
     * @param loopDataRef
     *            See {@link #getLoopDataRef()}.
     * @param inputDataItemId
     *            See {@link #getInputDataItemId()}.
     * @param inputDataItemName
     *            See {@link #getInputDataItemName()}.
     * @param directory
     *            The directory where the {@link Token} index files are to be stored. There is a file for each index
     *            which is a text file with list of the decimal {@link Token} numbers associated with
     *            that index. Each number is on a new line and there is a trailing new line.
     */
    public PersistentMultipleInstance(final String loopDataRef,
                                      final String inputDataItemId,
                                      final String inputDataItemName,
                                      final File directory) {
        // The recovered token indices are read before mkdirs() runs; a missing directory just
        // gives an empty map.
        super(loopDataRef,
              inputDataItemId,
              inputDataItemName,
              recoveredTokenIndicies(directory));
        this.directory = directory;
        directory.mkdirs();
    }

    /**
     * Persists the order under the number of its first token, then updates the in-memory state. An
     * empty list throws IndexOutOfBoundsException before anything is written.
     */
    @Override
    public void addTokenOrder(final List<? extends Token> order) {
        final PersistentTokenHandler.PersistentToken key = (PersistentTokenHandler.PersistentToken) order.get(0);
        // Written under a temporary name first, so a file with the final name only ever appears
        // complete.
        final File tmpFile = new File(directory,
                                      Integer.toString(key.number) + TMP_SUFFIX);
        try {
            final BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile));
            try {
                for (Token token : order) {
                    bw.write(Integer.toString(((PersistentTokenHandler.PersistentToken) token).number));
                    bw.newLine();
                }
            } finally {
                bw.close();
            }
            final File indexFile = new File(directory,
                                            Integer.toString(key.number));
            // On an IOException nothing is renamed, and the failure is thrown before the order is
            // added in memory.
            tmpFile.renameTo(indexFile);
        } catch (IOException e) {
            throw new IllegalStateException("Could not save token order",
                                            e);
        }

        super.addTokenOrder(order);
    }

    /**
     * Removes the file named after the first token of the order, if present, then the in-memory
     * order.
     */
    @Override
    public void removeTokenOrder(final List<? extends Token> order) {
        final PersistentTokenHandler.PersistentToken key = (PersistentTokenHandler.PersistentToken) order.get(0);
        final File indexFile = new File(directory,
                                        Integer.toString(key.number));
        if (indexFile.exists()) {
            indexFile.delete();
        }
        super.removeTokenOrder(order);
    }

    /**
     * Rebuilds the map from token to its position within its order. Each file restarts at 0, so a
     * file holding "12", "15" and "19" maps 12 to 0, 15 to 1 and 19 to 2. Blank lines are skipped.
     */
    private static Map<Token, Integer> recoveredTokenIndicies(final File directory) {
        final File tmpFiles[] = directory.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir,
                                  String name) {
                return name.endsWith(TMP_SUFFIX);
            }
        });
        // Leftover temporary files are deleted first, so only completed index files are read
        // below.
        if (null != tmpFiles) {
            for (File tmpFile : tmpFiles) {
                tmpFile.delete();
            }
        }
        final Map<Token, Integer> result = new TreeMap<Token, Integer>(PersistentTokenHandler.PERSISTENT_TOKEN_COMPARATOR);
        final File indexFiles[] = directory.listFiles();
        if (null != indexFiles) {
            for (File indexFile : indexFiles) {
                try {
                    final BufferedReader br = new BufferedReader(new FileReader(indexFile));
                    try {
                        int index = -1;
                        String line = br.readLine();
                        while (null != line) {
                            if (!"".equals(line)) {
                                final PersistentTokenHandler.PersistentToken token = new PersistentTokenHandler.PersistentToken();
                                token.number = Integer.parseInt(line);
                                index++;
                                result.put(token,
                                           index);
                            }
                            line = br.readLine();
                        }
                    } finally {
                        br.close();
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Could not recover token order",
                                                    e);
                }
            }
        }
        return result;
    }

}
