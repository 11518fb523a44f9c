package gov.rallaren.nest.spade.registry;

/**
 * The <code>DatedFile</code> class contains the information
 * associated with a file, its timestamp and location, needed by
 * the {@link BundleRegistry} class.
 * 
 *
 */
public class DatedFile {

    /**
     * Both fields are final, so a DatedFile never changes; the timestamp is stored exactly as
     * supplied.
     */
    final private long lastModified;

    final private String name;

    /**
     * Constructs a full dated file by initializing
     * the structure with the specified values.
     * 
     * @param name
     * the name of the file
     * @param lastModified
     * the time stamp of the file
     */
    public DatedFile(String name,
                     long lastModified) {
        this.lastModified = lastModified;
        this.name = name;
    }

    /**
     * Returns the time stamp.
     * 
     * @return the time stamp
     */
    public long getLastModified() {
        return this.lastModified;
    }

    /**
     * Returns the file name.
     * 
     * @return the file name
     */
    public String getName() {
        return this.name;
    }
}
