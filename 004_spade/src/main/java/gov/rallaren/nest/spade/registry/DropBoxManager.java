package gov.rallaren.nest.spade.registry;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * This interface specifies methods that a class must provide for
 * processing a {@link List} of {@link DatedFile}s into {@link DroppedFile}s.
 * 
 *
 */
public interface DropBoxManager {

    /**
     * Returns the set of unique locations from the {@link DropBox
     * drop boxes} that are being scanned by this.
     * 
     * @return the set of unique locations from the {@link DropBox
     * drop boxes} that are being scanned by this
     */
    Collection<DropLocation> getLocationsInUse();

    /**
     * Returns the {@link Lock} to be used by {@link DropBoxScanner} and
     * {@link SpaceReclaimer} threads to serialize their activities.
     * 
     * @return the {@link Lock} to be used by {@link DropBoxScanner} and
     * {@link SpaceReclaimer} threads
     */
    Lock getScanLock();

    /**
     * Checks and returns a list of those files that were semaphore files,
     * identifying which {@link DropBox}'s pattern match the file.
     * 
     * @param files
     * the list of files to be checked
     *  
     * @param host
     * the name of the host that is supplying the files
     *
     * @param directory
     * the name of the directory that is supplying the files
     *
     * @return the semaphore files from the specified set of files and the corresponding {@link DropBox}
     *
     */
    Collection<DroppedFile> matchSemaphoreFiles(List<DatedFile> files,
                                                String host,
                                                String directory);
}
