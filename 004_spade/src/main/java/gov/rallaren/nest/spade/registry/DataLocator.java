package gov.rallaren.nest.spade.registry;

import java.io.File;

/**
 * This abstract class defines methods for determining what data is covered
 * by a particular bundle.
 *
 */
public abstract class DataLocator {

    /**
     * Null when the no-argument constructor was used, so subclasses must allow for a missing
     * directory.
     */
    private final File configurationDirectory;

    /**
     * Constructs a <code>DataLocator</code>.
     */
    protected DataLocator() {
        configurationDirectory = null;
    }

    /**
     * Constructs a <code>DataLocator</code>, and explicitly defines the
     * configuration directory where persistent data is stored.
     * 
     * @param configurationDirectory
     * the configuration directory where persistent data is stored
     */
    protected DataLocator(File configurationDirectory) {
        this.configurationDirectory = configurationDirectory;
    }

    /**
     * Creates a <code>Bundle</code> representing those data in the delivery
     * being covered by a {@link BundleRegistry}, i.e. described by the
     * information in this.
     *
     * @param name
     * the name of the bundle in the {@link BundleRegistry}
     * @param dropLocation
     * the site at which the bundle is ready to be delivered to
     * @param dropDirectory
     * the directory, in the containers configuration directory, in which
     * the data, now covered by the {@link BundleRegistry}, had been
     * deposited for delivery
     *
     * @return the created <code>Bundle</code>
     */
    public abstract Bundle createBundle(String name,
                                        DropLocation dropLocation,
                                        File dropDirectory);

    /**
     * Returns the configuration directory where this {@link
     * DataLocator} can store persistent data.
     * 
     * @return the configuration directory where this {@link
     * DataLocator} can store persistent data
     */
    protected File getConfigurationDirectory() {
        return configurationDirectory;
    }

    /**
     * Returns the specified path as a location that includes a host. A path
     * without a host is prefixed with the host of the {@link DropLocation}
     * and, if relative, with its resolved directory.
     *
     * @param dropLocation
     * the {@link DropLocation} supplying the host and directory
     * @param path
     * the path to normalize
     * 
     * @return the normalized location
     */
    public static String normalizeLocation(DropLocation dropLocation,
                                           String path) {
        // A limit of 2 means only the first ':' marks the host, e.g. "h:/a:b" is left unchanged.
        String[] parts = path.split(":",
                                    2);
        if (1 == parts.length) {
            if (parts[0].startsWith("/")) {
                // An absolute path only gains the host, e.g. host "h" and "/x" gives "h:/x".
                return dropLocation.getHost() + ":" + path;
            }
            // A relative path is placed under the resolved drop directory using '/', e.g. "/drop"
            // and "x" gives "h:/drop/x".
            return dropLocation.getHost() + ":" + dropLocation.getResolvedDirectory() + "/" + path;
        }
        // The path already names a host and is returned unchanged.
        return path;
    }
}
