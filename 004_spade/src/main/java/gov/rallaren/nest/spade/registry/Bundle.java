package gov.rallaren.nest.spade.registry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This container provides information on what data is the subject of
 * the {@link BundleRegistry}.
 * 
 *
 */
public class Bundle {

    /**
     * This containee class provides information on what data is being
     * directly provided for data associated with a bundle.
     * 
     *
     */
    public class Element {

        /**
         * When true, location is relative to the bundle root and getFullLocation prefixes the
         * root; when false, location is used as it stands.
         */
        final private boolean belowRoot;

        final private String location;

        final private File withinBundle;

        private Element(String location,
                        boolean belowRoot,
                        File path) {
            this.belowRoot = belowRoot;
            this.location = location;
            this.withinBundle = path;
        }

        /**
         * Compute the full URI of the element, i.e. combining root and location.
         * 
         * @return the full URI for this element
         */
        public String getFullLocation() {

            // A container root always ends with File.separator, so plain concatenation gives a
            // complete path, e.g. "h:/d/" + "a" gives "h:/d/a".
            if ((null != root) && belowRoot) {
                return root + location;
            }
            return location;
        }

        /**
         * Returns the location of the element relative to the root of
         * the bundle.
         * @return the location, relative to the root of the bundle,
         * of the element
         */
        public String getRelativeLocation() {
            // A null return marks an element whose location does not sit below the root.
            if (belowRoot) {
                return location;
            }
            return null;
        }

        /**
         * Returns the full path, within the configuration
         * directory, of the data supplied by this element.
         * 
         * @return the full path, within the configuration
         * directory, of the data supplied by this element
         */
        public File getWithinBundle() {
            return withinBundle;
        }

        /**
         * Returns whether the location is relative to the root of the
         * bundle.
         * @return {@code true} if the location is relative to the
         * root of the bundle, otherwise {@code false} is returned
         */
        public boolean isBelowRoot() {
            return belowRoot;
        }
    }

    final private List<Element> elements;

    final private String name;

    final private String root;

    /**
     * This constructor creates a simple <code>Bundle</code> with the
     * specified name and root location. It is useful if the
     * <code>Bundle</code> is just going to be used in a
     * <code>Query</code>. This sets the root and container flag, so
     * it is not possible for this to be a container <code>Bundle</code>.
     *
     * @param name
     * the name of this <code>Bundle</code>
     * @param location
     * the root location of this <code>Bundle</code>
     */
    public Bundle(String name,
                  String location) {
        // With no element list this bundle is never a container, so addElement always throws and
        // no separator is appended to the root.
        this.elements = null;
        this.name = name;
        // The location must contain a ':' separating host from path; a null location fails here
        // with a NullPointerException.
        if (-1 == location.indexOf(":")) {
            throw new IllegalArgumentException("location must include host");
        }
        this.root = location;
    }

    /**
     * This constructor creates a <code>Bundle</code> with the
     * specified name and no root location.
     *
     * @param name
     * the name of this <code>Bundle</code>
     */
    public Bundle(String name) {
        this(name,
             true,
             null);
    }

    /**
     * This constructor creates a <code>Bundle</code> with the
     * specified name and root location, and defines whether the
     * <code>Bundle</code> is made of just one file/directory or
     * more than one.
     *
     * @param container
     * if <code>true</code> the specified root should have elements
     * added to it
     * @param location
     * the root location of this <code>Bundle</code>
     * @param name
     * the name of this <code>Bundle</code>
     */
    public Bundle(String name,
                  boolean container,
                  String location) {
        // Unlike the two-argument constructor, a null location is accepted here; only a non-null
        // one must include a host.
        if ((null != location) && -1 == location.indexOf(":")) {
            throw new IllegalArgumentException("location must include host");
        }
        if (container) {
            this.elements = new ArrayList<>();
            // Appends a separator so that root + relative location joins cleanly, e.g. "h:/data"
            // becomes "h:/data/".
            if ((null != location) && !location.endsWith(File.separator)) {
                this.root = location + File.separator;
            }
            else {
                this.root = location;
            }
        }
        else {
            this.elements = null;
            this.root = location;
        }
        this.name = name;
    }

    /**
     * Adds an element to the bundle. It is an error to call this method if
     * this bundle is not a container.
     *
     * @param location
     * the location of the element
     * @param directory
     * the directory on the container configuration containing the data to be dropped
     */
    public void addElement(String location,
                           File directory) {
        if (null == this.elements) {
            throw new IllegalStateException("This bundle is not a container");
        }
        // A limit of 2 means only the first ':' separates host from path; a single part means no
        // host was given.
        String[] parts = location.split(":",
                                        2);
        if (1 == parts.length) {
            String fileName = parts[0];
            // An absolute path without a host is not stored as below root; this branch needs a
            // non-null root.
            if (fileName.startsWith("/")) {
                this.elements.add(new Element(root.substring(0, root.indexOf(":") + 1) + location,
                                              false,
                                              directory));
            }
            else {
                // A relative path without a host is kept as given and treated as relative to the
                // root.
                this.elements.add(new Element(location,
                                              true,
                                              directory));
            }
        }
        else {
            // A hosted location under the root is stored with the root stripped, e.g. root "h:/d/"
            // and "h:/d/a/b" gives "a/b".
            if ((null != root) && location.startsWith(root)) {
                this.elements.add(new Element(location.substring(root.length()),
                                              true,
                                              directory));
            }
            else {
                // Any other hosted location is kept whole and is not below root.
                this.elements.add(new Element(location,
                                              false,
                                              directory));
            }
        }
    }

    /**
     * Returns the {@link Element Elements} being directly supplied
     * by this container.
     * 
     * @return the elements being directly supplied by this container
     */
    public Collection<Element> getElements() {
        // Returns the live list, or null for a non-container, so callers must check isContainer
        // first.
        return this.elements;
    }

    /**
     * Returns the root location of the data covered by this bundle,
     * {@code null} if this is a container.
     * 
     * @return the root location of the data covered by this bundle,
     * {@code null} if this is a container
     */
    public String getLocation() {
        // A container reports no location even when its root is set.
        if (isContainer()) {
            return null;
        }
        return root;
    }

    /**
     * Returns the name of this container.
     * 
     * @return the name of this container
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns whether this is a container for a bundle, or whether
     * it represents a bundle.
     * 
     * @return {@code true} if this container provides {@link Element}s
     * for a bundle, otherwise {@code false} is returned
     */
    public boolean isContainer() {
        // Being a container is decided solely by whether the element list exists.
        return null != elements;
    }
}
