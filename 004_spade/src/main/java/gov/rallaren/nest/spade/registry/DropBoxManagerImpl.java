package gov.rallaren.nest.spade.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class contain the logic for matching {@link DatedFile}s against {@link DropBox}s.
 * 
 *
 */
public abstract class DropBoxManagerImpl
    implements DropBoxManager {

    /**
     * Constructs a {@link DroppedFile}.
     * 
     * @param dropBox
     * the {@link DropBox} corresponding to the semaphore file
     * 
     * @param datedFile
     * the dated file representing the semaphore file
     * 
     * @return the created {@link DroppedFile}
     */
    protected abstract DroppedFile createDroppedFile(DropBox dropBox,
                                                     DatedFile datedFile);

    /**
     * Returns the set of unique {@link DropBox}es being scanned.
     * 
     * @return the {@link Collection} of {@link DropBox}es being scanned
     */
    protected abstract Collection<DropBox> getDropBoxesInUse();

    @Override
    public Collection<DropLocation> getLocationsInUse() {
        // A list with a contains check keeps first-seen order; duplicates are judged by
        // DropLocation.equals, which compares host and resolved directory.
        Collection<DropLocation> result = new ArrayList<>();
        for (DropBox dropBox : getDropBoxesInUse()) {
            DropLocation location = dropBox.getLocation();
            if (!result.contains(location)) {
                result.add(location);
            }
        }
        return result;
    }

    /**
     * Returns the appropriate {@link DropBox} for the specified file name,
     * host and directory.
     * 
     * @param fileName
     * the name of the file to be matched
     * 
     * @param host
     * the name of the host that is supplying the file
     *
     * @param directory
     * the name of the directory that is supplying the file
     *
     * @return the {@link DropBox} that is appropriate, or {@code null} if
     * none was found
     */
    private DropBox getSemaphoreDropBox(String fileName,
                                        String host,
                                        String directory) {

        // The first drop box that matches wins, so the order of getDropBoxesInUse decides between
        // overlapping patterns.
        for (DropBox dropBox : getDropBoxesInUse()) {
            DropLocation location = dropBox.getLocation();
            // Compares against the resolved directory, so callers must pass a directory with '~'
            // already expanded; a null host throws here.
            if (host.equals(location.getHost()) && directory.equals(location.getResolvedDirectory())) {
                DropPattern pattern = dropBox.getPattern();
                // The whole file name must match the regex plus the semaphore suffix.
                if (pattern.matches(fileName)) {
                    return dropBox;
                }
            }
        }
        return null;
    }

    @Override
    public Collection<DroppedFile> matchSemaphoreFiles(List<DatedFile> datedFiles,
                                                       String host,
                                                       String directory) {
        List<DroppedFile> result = new ArrayList<>();

        // Files matching no drop box are silently left out; the result keeps the input order.
        for (DatedFile datedFile : datedFiles) {

            String fileName = datedFile.getName();
            DropBox dropBox = getSemaphoreDropBox(fileName,
                                                  host,
                                                  directory);
            if (null != dropBox) {
                result.add(createDroppedFile(dropBox,
                                             datedFile));
            }
        }
        return result;
    }
}
