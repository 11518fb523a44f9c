package gov.rallaren.nest.spade.registry;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.xml.bind.annotation.XmlElement;

/**
 * 
 * The <code>DropMapping</code> class defines information needed by
 * the {@link BundleLocator} in order to locate the actual data.
 * 
 *
 */
public class DropMapping {

    /**
     * Created lazily from locatorClass and then cached; it takes no part in equals or hashCode.
     */
    private DataLocator dataLocator;

    private String dataSuffix;

    private String locatorClass;

    /**
     * A Boolean rather than a boolean, so an absent owner setting stays null.
     */
    private Boolean owner;

    /**
     * Default constructor needed by JAXB.
     */
    protected DropMapping() {
        // do nothing
    }

    /**
     * Constructs a <code>DropMapping</code> by initializing
     * the structure with the specified values.
     * 
     * @param locator
     * the method of determining what data is covered, by the bundle
     * and how to actually locator the actual data
     * @param owner
     * whether the data being identify represents a bundle being that is
     * being deliveried, or whether it just a location from which some
     * of the bundle's data can be found
     */
    public DropMapping(DataLocator locator,
                       boolean owner) {
        this.dataLocator = locator;
        this.dataSuffix = null;
        // Records the class name so that equality and XML output depend on the name, not the
        // instance.
        this.locatorClass = locator.getClass().getName();
        this.owner = owner;
    }

    /**
     * Constructs full <code>DropMapping</code> by creating a new one
     * with essentially of the values of an existing one.
     * 
     * @param rhs
     * the <code>DropMapping</code> supplying the initial value for this
     * one
     */
    protected DropMapping(DropMapping rhs) {
        // Shares the same DataLocator instance rather than creating a new one.
        this.dataLocator = rhs.dataLocator;
        this.dataSuffix = rhs.dataSuffix;
        this.locatorClass = rhs.locatorClass;
        this.owner = rhs.owner;
    }

    /**
     * Constructs a <code>DropMapping</code> by initializing
     * the structure with the specified values.
     * 
     * @param suffix
     * the suffix to use to create location URIs from
     * the bundle bundle name
     */
    public DropMapping(String suffix) {
        // No locator class is set, so getBundle returns null for this mapping.
        this.dataSuffix = suffix;
    }

    /**
     * Ignores dataLocator, so two mappings naming the same class are equal whether or not either
     * has created its locator.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DropMapping other = (DropMapping) obj;
        if (dataSuffix == null) {
            if (other.dataSuffix != null) {
                return false;
            }
        }
        else if (!dataSuffix.equals(other.dataSuffix)) {
            return false;
        }
        if (locatorClass == null) {
            if (other.locatorClass != null) {
                return false;
            }
        }
        else if (!locatorClass.equals(other.locatorClass)) {
            return false;
        }
        if (owner == null) {
            if (other.owner != null) {
                return false;
            }
        }
        else if (!owner.equals(other.owner)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the {@link Bundle} created from the specified information
     * using, via, a registry.
     * 
     * @param name
     * the name of the bundle in the {@link BundleRegistry}
     * @param dropLocation
     * the site at which the bundle is ready to be delivered to
     * @param dropDirectory
     * the directory, in the containers configuration directory, in which
     * the data, now covered by the {@link BundleRegistry}, had been
     * deposited for delivery
     * @param locatorDirectory
     * the directory, in the containers configuration directory, in
     *  which data can persistently store information
     * 
     * @return the {@link Bundle} created from the specified information
     * using, via, a registry
     */
    public Bundle getBundle(String name,
                            DropLocation dropLocation,
                            File dropDirectory,
                            File locatorDirectory) {
        // A suffix-only mapping has no locator, so callers must handle a null bundle.
        if (null == locatorClass) {
            return null;
        }
        // locatorDirectory is only used when the locator is first created; later calls reuse the
        // cached one whatever directory they pass.
        return getDataLocator(locatorDirectory).createBundle(name,
                                                             dropLocation,
                                                             dropDirectory);
    }

    /**
     * Returns the <code>DataLocator</code> from which the actual data can
     * be looked up.
     * 
     * @param configurationDirectory
     * the directory, in the containers configuration directory, in
     *  which data can persistently store information  
     * 
     * @return the <code>DataLocator</code> from which the actual data can
     * be looked up
     */
    @SuppressWarnings("unchecked")
    private DataLocator getDataLocator(File configurationDirectory) {
        // Builds the locator only once per class name; setLocatorClass clears the cache when the
        // name changes.
        if ((null != locatorClass) && (null == dataLocator)) {
            // Uses this class's loader, so the locator class must be visible to it.
            ClassLoader loader = getClass().getClassLoader();
            try {
                Class<DataLocator> clazz = (Class<DataLocator>) loader.loadClass(locatorClass);
                Constructor<DataLocator> constructor;
                try {
                    // Prefers a constructor taking the configuration directory, so the locator can
                    // keep persistent data.
                    constructor = clazz.getConstructor(File.class);
                    dataLocator = constructor.newInstance(configurationDirectory);
                }
                catch (NoSuchMethodException | IllegalAccessException cause) {
                    // Fall back to the default constructor
                }
                // Reached only when no accessible File constructor exists; failures inside that
                // constructor go to the outer catches instead of falling back.
                if (null == dataLocator) {
                    constructor = clazz.getConstructor();
                    dataLocator = constructor.newInstance();
                }
            }
            catch (NoSuchMethodException nsme) {
                // Every reflective failure becomes an IllegalArgumentException naming the class.
                throw new IllegalArgumentException("No default constructor of class \"" + locatorClass);
            }
            catch (SecurityException se) {
                throw new IllegalArgumentException("Constructor of class \"" + locatorClass + "\" can not be accessed with its Activity as an argument");
            }
            catch (ClassNotFoundException cnfe) {
                throw new IllegalArgumentException("No such class as \"" + locatorClass + "\"");
            }
            catch (InstantiationException ie) {
                throw new IllegalArgumentException("Can not instantiate class \"" + locatorClass + "\"");
            }
            catch (IllegalAccessException iae) {
                throw new IllegalArgumentException("Constructor of class \"" + locatorClass + "\" can not be accessed");
            }
            catch (InvocationTargetException ite) {
                throw new IllegalArgumentException("Can not invoke default constructor of class \"" + locatorClass);
            }
        }
        return dataLocator;
    }

    /**
     * Returns the suffix to use to create location URIs from
     * the bundle bundle name.
     * 
     * @return the suffix to use to create location URIs from
     * the bundle bundle name
     */
    @XmlElement
    protected String getDataSuffix() {
        return dataSuffix;
    }

    /**
     * Returns the method of determining what data is covered, by the bundle.
     * 
     * @return the method of determining what data is covered, by the bundle
     */
    @XmlElement
    protected String getLocatorClass() {
        return locatorClass;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((dataSuffix == null) ? 0 : dataSuffix.hashCode());
        result = prime * result + ((locatorClass == null) ? 0 : locatorClass.hashCode());
        result = prime * result + ((owner == null) ? 0 : owner.hashCode());
        return result;
    }

    /**
     * Returns whether this {@link DropMapping} supplies data for a bundle
     * being deliveried, it it is only providing a location for a only a
     * portion of the bundle, i.e. is used by another {@link DropBox} to
     * get the actual data.
     * 
     * @return {@link Boolean#TRUE} if this {@link DropMapping} provides
     * a location for a bundle, otherwise {@link Boolean#FALSE}
     */
    @XmlElement(name = "owner")
    public Boolean isOwner() {
        // May be null when no owner value was set.
        return owner;
    }

    /**
     * Sets the suffix to use to create location URIs from
     * the bundle bundle name.
     * 
     * @param suffix
     * the suffix to use to create location URIs from
     * the bundle bundle name
     */
    protected void setDataSuffix(String suffix) {
        this.dataSuffix = suffix;
    }

    /**
     * Sets the method of determining what data is covered, by the bundle.
     * 
     * @param locatorClass
     * the name of the <code>DataLocator</code> class
     */
    protected void setLocatorClass(String locatorClass) {
        // Setting the same class name keeps the cached locator; any other value, including null,
        // discards it so that it is rebuilt.
        if ((null != this.locatorClass) && (null != locatorClass) && this.locatorClass.equals(locatorClass)) {
            return;
        }
        this.dataLocator = null;
        this.locatorClass = locatorClass;
    }

    /**
     * Sets the owner flag of the {@link DropMapping}
     * 
     * @param owner
     * if the data being identify represents a bundle being that is
     * being deliveried, otherwise if is just a location from which some
     * of the bundle's data can be found
     */
    protected void setOwner(Boolean owner) {
        this.owner = owner;
    }
}
