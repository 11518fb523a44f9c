/*
 * Keeps the data objects of process instances and tokens in memory maps and mirrors them into a
 * directory tree, so that the constructor can rebuild instances, token registrations and cached
 * values after a restart. Each instance gets a numbered directory under instance_data holding its
 * definition index, label, registered tokens, an optional abridged marker, a classes properties
 * file and one JAXB file per data object. Each token gets a numbered directory under token_data
 * with the same classes file and data files. Writes to an instance go straight to its map and
 * directory. A token read that misses copies the value from the nearest enclosing instance into
 * the token's own cache, where it stays until cleared. Files are written under a .tmp name and
 * then renamed, and the recovery methods purge .tmp entries before reading.
 */
package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.common.xml.item.ValueAdapter;
import gov.rallaren.nest.common.xml.item.ValueAsString;
import gov.rallaren.nest.lazarus.DataObject;
import gov.rallaren.nest.lazarus.InternalProcessInstance;
import gov.rallaren.nest.lazarus.ProcessDefinition;
import gov.rallaren.nest.lazarus.ProcessInstance;
import gov.rallaren.nest.lazarus.TerminatedInstanceException;
import gov.rallaren.nest.lazarus.Token;
import gov.rallaren.nest.lazarus.java.DataCollection;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * This class is a {@link Registrar} which is backed by persistent storage.
 *
 */
public class PersistentRegistrar extends AbstractRegistrar {

    /**
     * Pairs a cached value with the classes needed to build a JAXBContext for it. The same class
     * list is written by updateClassMapping and read back by recoverDataObjects. For a collection
     * its order is DataCollection first, then the collection class, then the element classes.
     */
    private static class PersistentData {
        final Class<?>[] classes;
        final Object value;

        PersistentData(Object value,
                       Class<?>[] classes) {
            this.classes = classes;
            this.value = value;
        }
    }

    /**
     * Collection-valued data object: the collection is carried through JAXB inside a
     * DataCollection wrapper, because the bare collection is not marshalled directly.
     */
    private class PersistentDataCollection extends PersistentDataObject {

        private PersistentDataCollection(String identity,
                                         String name) {
            super(identity, name);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * gov.rallaren.nest.lazarus.tools.PersistentRegistrar.PersistentDataObject#appendPersistentData(java.lang.Object,
         * java.util.Map)
         */
        @Override
        protected Object appendPersistentData(Object value,
                                              Map<String, PersistentData> persistentData) {
            // Builds the class list as DataCollection, then the concrete collection class, then
            // each distinct element class in iteration order. For example, an ArrayList holding
            // two Strings and one Integer gives [DataCollection, ArrayList, String, Integer].
            // recoverDataObjects depends on DataCollection being at index 0 and on the collection
            // class being at index 1.
            List<Class<?>> classes = new ArrayList<Class<?>>();
            classes.add(DataCollection.class);
            classes.add(value.getClass());
            for (Object element : (Collection<?>) value) {
                Class<?> clazz = element.getClass();
                if (!classes.contains(clazz)) {
                    classes.add(clazz);
                }
            }
            // Replaces any previous entry for this identity. Unlike the base class, the collection
            // is stored as is and never wrapped in ValueAsString.
            persistentData.put(identity,
                               new PersistentData(value,
                                                  classes.toArray(new Class<?>[0])));
            return value;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * gov.rallaren.nest.lazarus.tools.PersistentRegistrar.PersistentDataObject#deepCopy(java.lang.Object)
         */
        @Override
        protected Object deepCopy(Object dataObject) {
            // Copies the collection by marshalling the wrapper to a string and unmarshalling it
            // again with the same context. It returns null when JAXB fails.
            StringWriter writer = new StringWriter();
            // Only the first element's class is given to JAXB. An empty collection has none, so
            // DataCollection stands in for it.
            Iterator<?> elements = ((Collection<?>) dataObject).iterator();
            Class<?> elementClass = elements.hasNext() ? elements.next().getClass() : DataCollection.class;
            Class<?>[] classes = new Class<?>[]{
                                                DataCollection.class,
                                                elementClass };
            DataCollection dataCollection = new DataCollection();
            dataCollection.setContent((Collection<?>) dataObject);
            try {
                final JAXBContext jc = JAXBContext.newInstance(classes);
                final Marshaller marshaller = jc.createMarshaller();
                marshaller.marshal(dataCollection,
                                   writer);
                final Unmarshaller unmarshaller = jc.createUnmarshaller();
                final Object result = unmarshaller.unmarshal(new StringReader(writer.toString()));
                // JAXB leaves the content of an empty collection unset.
                final Collection<?> content = ((DataCollection) result).getContent();
                return null == content ? new ArrayList<Object>() : content;
            } catch (JAXBException e) {
                e.printStackTrace();
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * gov.rallaren.nest.lazarus.tools.PersistentRegistrar.PersistentDataObject#storeDataObject(java.lang
         * .Object, java.io.File)
         */
        @Override
        protected void storeDataObject(Object value,
                                       File directory) {
            // Creates the instance or token directory and its data_objects subdirectory if they
            // are absent, then writes identity.tmp inside it.
            directory.mkdirs();
            final File dataDirectory = new File(directory,
                                                DATA_OBJECT_DIRECTORY);
            dataDirectory.mkdir();
            final File tmpFile = new File(dataDirectory,
                                          identity + TMP_SUFFIX);
            // As in deepCopy, DataCollection stands in for the element class of an empty
            // collection.
            Iterator<?> elements = ((Collection<?>) value).iterator();
            Class<?> elementClass = elements.hasNext() ? elements.next().getClass() : DataCollection.class;
            // The context used here holds only DataCollection and the first element's class. The
            // classes file, by contrast, holds every element class recorded by
            // appendPersistentData, and recovery builds its context from that full list.
            Class<?>[] classes = new Class<?>[]{
                                                DataCollection.class,
                                                elementClass };
            DataCollection dataCollection = new DataCollection();
            dataCollection.setContent((Collection<?>) value);
            try {
                final JAXBContext jc = JAXBContext.newInstance(classes);
                final Marshaller marshaller = jc.createMarshaller();
                marshaller.marshal(dataCollection,
                                   tmpFile);
                final File objectFile = new File(dataDirectory,
                                                 identity);
                // The rename result is not checked. Because the file is marshalled under the .tmp
                // name first, a partial write never appears under the identity name that
                // recoverDataObjects reads.
                tmpFile.renameTo(objectFile);
            } catch (JAXBException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A named data object whose value lives under its identity in each instance's map and each
     * token's map. It is a non-static inner class so that it can reach the registrar's
     * instanceData, tokenData and storage directories.
     */
    class PersistentDataObject
                              implements DataObject {

        /**
         * Key of this object in every per-instance and per-token map, the file name in
         * data_objects, and the property key in the classes file.
         */
        protected final String identity;

        /**
         * Only returned by getName; storage and lookup use identity instead.
         */
        protected final String name;

        /**
         * Constructs a <CODE>PersistentDataObject</CODE> with supplied name and identify.
         * 
         * @param identity
         *            the identity used to associate <CODE>Token</CODE> to cache entries.
         * @param name
         *            the name to be used in associating the {@link Variable} in the
         *            <CODE>ProcessDefinition</CODE> to the {@link DataObject} use by the
         *            {@link Activity}.
         */
        private PersistentDataObject(String identity,
                                     String name) {
            this.identity = identity;
            this.name = name;
        }

        /**
         * Updates a persistent data cache with a supplied value. If the supplied value is not JAXB
         * compatible, then it is appended to the cache in a {@link ValueAsString}.
         * 
         * @param value
         *            the value to be cached.
         * @param persistentData
         *            the cache to update.
         * @return the value that was added to the cache.
         */
        protected Object appendPersistentData(Object value,
                                              Map<String, PersistentData> persistentData) {
            // Values whose class ValueAdapter lists as not JAXB-capable are wrapped in
            // ValueAsString, so the recorded class becomes ValueAsString. Both getValue methods
            // unwrap it again through getObject.
            final Class<?> clazz = value.getClass();
            final Object valueToUse;
            if (ValueAdapter.getNonJAXBClasses().contains(clazz)) {
                valueToUse = new ValueAsString(value);
            } else {
                valueToUse = value;
            }
            // The class array always has exactly one entry here, and recoverDataObjects relies on
            // that to tell a plain value apart from a collection.
            persistentData.put(identity,
                               new PersistentData(valueToUse,
                                                  new Class<?>[]{
                                                                 valueToUse.getClass()
                                                  }));
            return valueToUse;
        }

        /**
         * Makes a deep copy of the supplied value.
         * 
         * @param dataObject
         *            the value to be copied.
         * 
         * @return a deep copy of the supplied value, or <CODE>null</CODE> if it could not be
         *         copied.
         */
        protected Object deepCopy(Object dataObject) {
            // Deep copy by a JAXB round trip through a string, with the context built from the
            // runtime class. The value must therefore be something JAXB can marshal on its own,
            // such as an annotated root element or a ValueAsString.
            final StringWriter writer = new StringWriter();
            try {
                final JAXBContext jc = JAXBContext.newInstance(dataObject.getClass());
                final Marshaller marshaller = jc.createMarshaller();
                marshaller.marshal(dataObject,
                                   writer);
                final Unmarshaller unmarshaller = jc.createUnmarshaller();
                return unmarshaller.unmarshal(new StringReader(writer.toString()));
            } catch (JAXBException e) {
                // On failure the stack trace is printed and null is returned instead of throwing.
                e.printStackTrace();
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see gov.rallaren.nest.lazarus.DataObject#getName()
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * Returns the persistent data for this {@link ProcessInstance}.
         *
         * @param instance
         *            the {@link ProcessInstance} requested.
         * @return the persistent data for this {@link ProcessInstance}.
         */
        private PersistentData getPersistentData(ProcessInstance instance) {
            // Returns null both when the instance has no map yet and when its map has no entry for
            // this identity.
            final Map<String, PersistentData> persistentData;
            // The lookup in the outer map is done under the instanceData lock, and the one in the
            // instance's map under that map's own lock, which setValue also holds.
            synchronized (instanceData) {
                persistentData = instanceData.get(instance);
            }
            if (null == persistentData) {
                return null;
            }
            final PersistentData data;
            synchronized (persistentData) {
                data = persistentData.get(identity);
            }
            if (null == data) {
                return null;
            }
            return data;
        }

        /**
         * Walks the instances returned by getNestedProcessInstances in list order and returns the
         * raw stored value (possibly a ValueAsString) of the first one that has an entry for this
         * identity. The value is not copied here, which is why getValue(Token) copies it.
         */
        private Object getScopedValue(Token token) {
            final List<ProcessInstance> instances = PersistentRegistrar.this.getNestedProcessInstances(token);
            for (ProcessInstance instance : instances) {
                final PersistentData result = getPersistentData(instance);
                if (null != result) {
                    return result.value;
                }
            }
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * gov.rallaren.nest.lazarus.DataObject#getValue(gov.rallaren.nest.lazarus.
         * ProcessInstance)
         */
        @Override
        public Object getValue(ProcessInstance instance) {
            // For an unwrapped value, the cached object itself is returned. Changes a caller makes
            // to it reach the in-memory cache but reach disk only when setValue stores it again.
            final PersistentData data = getPersistentData(instance);
            if (null == data) {
                return null;
            }
            if (data.value instanceof ValueAsString) {
                return ((ValueAsString) data.value).getObject();
            }
            return data.value;
        }

        /*
         * (non-Javadoc)
         * 
         * @see gov.rallaren.nest.lazarus.DataObject#getValue(gov.rallaren.nest.
         * lazarus.Token)
         */
        @Override
        public Object getValue(Token token) {
            // The token's map is created on first access under the tokenData lock, so the append
            // further down always has a map to write into.
            Map<String, PersistentData> persistentDataToUse;
            synchronized (tokenData) {
                final Map<String, PersistentData> persistentData = tokenData.get(token);
                if (null == persistentData) {
                    persistentDataToUse = new HashMap<String, PersistentData>();
                    tokenData.put(token,
                                  persistentDataToUse);
                } else {
                    persistentDataToUse = persistentData;
                }
            }
            // A hit returns the token's own copy. Once a token has cached a copy, later setValue
            // calls on its instance are not seen through this token until clearCachedDataObjects
            // removes the copy.
            final PersistentData persistentData = persistentDataToUse.get(identity);
            if (null != persistentData) {
                if (persistentData.value instanceof ValueAsString) {
                    return ((ValueAsString) persistentData.value).getObject();
                }
                return persistentData.value;
            }
            // When no enclosing instance holds the identity, null is returned and nothing is
            // cached, so the next call searches the instances again.
            final Object value = getScopedValue(token);
            if (null == value) {
                return null;
            }
            // The copy isolates the token: changes made through the token's value do not reach the
            // instance's stored value. A ValueAsString stays wrapped through the copy and is
            // unwrapped only on return.
            final Object result = deepCopy(value);
            appendPersistentData(result,
                                 persistentDataToUse);
            // The token directory is named by the PersistentToken number, so the token must come
            // from PersistentTokenHandler. The classes file is rewritten before the data file. If
            // the process stops between the two writes, the class entry has no data file, and
            // recovery, which iterates data files, skips it. In the opposite order, a data file
            // could exist without a class entry.
            final File tokenCache = new File(tokenDataDir,
                                             Integer.toString(((PersistentTokenHandler.PersistentToken) token).number));
            updateClassMapping(persistentDataToUse,
                               tokenCache);
            storeDataObject(result,
                            tokenCache);
            if (result instanceof ValueAsString) {
                return ((ValueAsString) result).getObject();
            }
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * gov.rallaren.nest.lazarus.DataObject#setValue(gov.rallaren.nest.lazarus
         * .ProcessInstance, java.lang.Object)
         */
        @Override
        public void setValue(ProcessInstance instance,
                             Object value) {
            // The instance's map is created lazily under the instanceData lock. The entry itself
            // is replaced under the lock of that map.
            final Map<String, PersistentData> persistentDataToUse;
            synchronized (instanceData) {
                final Map<String, PersistentData> persistentData = instanceData.get(instance);
                if (null == persistentData) {
                    persistentDataToUse = new HashMap<String, PersistentData>();
                    instanceData.put(instance,
                                     persistentDataToUse);
                } else {
                    persistentDataToUse = persistentData;
                }
            }
            // The instance directory is named by the instance number, which createProcessInstance
            // copies from the creating token, so the instance must be a
            // PersistentProcessInstanceImpl.
            final File instanceCache = new File(instanceDataDir,
                                                Integer.toString(((PersistentProcessInstanceImpl) instance).number));
            // This must be read before appendPersistentData, which replaces the entry. The classes
            // file is rewritten only when identity is new to this instance or the value's classes
            // differ from those recorded for the previous one.
            final Object appendedValue;
            synchronized (persistentDataToUse) {
                final PersistentData previous = persistentDataToUse.get(identity);
                appendedValue = appendPersistentData(value,
                                                     persistentDataToUse);
                if (null == previous || !Arrays.equals(previous.classes,
                                                       persistentDataToUse.get(identity).classes)) {
                    updateClassMapping(persistentDataToUse,
                                       instanceCache);
                }
            }
            // The data file is rewritten on every call, even when the classes file is left as it
            // is. The value written is the possibly wrapped value, matching the class recorded for
            // it. Token copies already cached from this instance are not touched.
            storeDataObject(appendedValue,
                            instanceCache);
        }

        /*
         * (non-Javadoc)
         * 
         * @see gov.rallaren.nest.lazarus.DataObject#setValue(gov.rallaren.nest.
         * lazarus.Token, java.lang.Object)
         */
        @Override
        public void setValue(Token token,
                             Object value) {
            // A token write goes to the token's process instance, not to the token cache. As a
            // result, a token that already holds a cached copy keeps reading that copy.
            final ProcessInstance processInstance = PersistentRegistrar.this.getProcessInstance(token);
            setValue(processInstance,
                     value);
        }

        /**
         * Saves a value to persistent storage.
         * 
         * @param value
         *            the value to be saved.
         * @param directory
         *            the directory to use as the persistent storage.
         */
        protected void storeDataObject(Object value,
                                       File directory) {

            // Shared by instance and token storage: it creates the directories as needed, marshals
            // to identity.tmp with a context from the value's runtime class, then renames the file
            // to identity. On a JAXBException the stack trace is printed and the previous file, if
            // any, is left in place.
            directory.mkdirs();
            final File dataDirectory = new File(directory,
                                                DATA_OBJECT_DIRECTORY);
            dataDirectory.mkdir();
            final File tmpFile = new File(dataDirectory,
                                          identity + TMP_SUFFIX);
            try {
                final JAXBContext jc = JAXBContext.newInstance(value.getClass());
                final Marshaller marshaller = jc.createMarshaller();
                marshaller.marshal(value,
                                   tmpFile);
                final File objectFile = new File(dataDirectory,
                                                 identity);
                tmpFile.renameTo(objectFile);
            } catch (JAXBException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This is a {@link InternalProcessInstance} specific to this {@link Registrar}.
     */
    protected class PersistentProcessInstanceImpl
                                                 extends AbstractProcessInstance {

        /**
         * Index into the registrar's definitions list. It is saved in the definition file and
         * resolved only when getProcessDefinition is called.
         */
        private final int definitionIndex;

        private final String label;

        /**
         * Names the instance directory. It is assigned after construction, from the token number
         * in createProcessInstance or from the directory name during recovery.
         */
        private int number;

        /**
         * Constructs a <CODE>PersistentProcessInstance</CODE> with supplied process definition
         * index.
         * 
         * @param label
         *            a label which may be applied to this process instance.
         * @param index
         *            the process definition index.
         */
        PersistentProcessInstanceImpl(String label,
                                      int index) {
            this.label = label;
            this.definitionIndex = index;
        }

        /*
         * (non-Javadoc)
         * 
         * @see gov.rallaren.nest.lazarus.ProcessInstance#getLabel()
         */
        @Override
        public String getLabel() {
            return label;
        }

        /**
         * Returns the {@link ProcessDefinition} that this instance instantiates.
         *
         * @return the {@link ProcessDefinition} that this instance instantiates.
         */
        @Override
        protected ProcessDefinition getProcessDefinition() {
            // Because only the index is saved, a recovered instance gets the right definition only
            // if definitions are supplied in the same order as before the restart.
            return definitions.get(definitionIndex);
        }

        /**
         * Marks this process instance as being abridged.
         */
        void setAbriged() {
            // Sets the shared terminated counter to ABRIDGED under that counter's own lock.
            // Recovery calls this when the abridged marker file exists.
            final AtomicInteger terminated = getTerminated();
            synchronized (terminated) {
                terminated.set(ABRIDGED);
            }
        }
    }

    /**
     * Signature of the single-Collection constructor that recoverDataObjects looks up to rebuild
     * the recorded collection class.
     */
    private static final Class<?>[] COLLECTION_PARAM = new Class<?>[]{Collection.class};

    /**
     * Properties file in each instance or token directory that maps every identity to its class
     * names joined by CLASS_CONJUNCTION.
     */
    private static final String CLASSES_FILE = "classes";

    /**
     * Separator for the class names in the classes file, split on again during recovery.
     */
    private static final String CLASS_CONJUNCTION = ":";

    /**
     * Subdirectory holding one JAXB file per identity, each named by the identity.
     */
    private static final String DATA_OBJECT_DIRECTORY = "data_objects";

    /**
     * Holds the instance label on one line. The file is written only for a non-null label.
     */
    private static final String LABEL_FILE = "label";

    /**
     * Directory under the root whose subdirectories are instances, each named by instance number.
     */
    private static final String INSTANCE_DATA = "instance_data";

    /**
     * Holds the instance's definition index as a decimal line.
     */
    private static final String PROCESS_DEFINITION_FILE = "definition";

    /**
     * Token list of an instance, written and read through PersistentTokenHandler.
     */
    private static final String REGISTERED_TOKENS_FILE = "registrations";

    /**
     * Suffix for files and directories that are still being written or are being deleted. The
     * recovery methods purge such entries.
     */
    private static final String TMP_SUFFIX = ".tmp";

    /**
     * Directory under the root whose subdirectories are token caches, each named by token number.
     */
    private static final String TOKEN_DATA = "token_data";

    /**
     * Empty marker file: only its presence matters.
     */
    private static final String ABRIDGED_FILE = "abridged";

    /**
     * The <CODE>ProcessDefinition</CODE> objects that can be made {@link ProcessInstance}s.
     */
    private final List<ProcessDefinition> definitions = new ArrayList<ProcessDefinition>();

    /**
     * The current <I>user</I> available data for each instance.
     */
    private final Map<ProcessInstance, Map<String, PersistentData>> instanceData = new HashMap<ProcessInstance, Map<String, PersistentData>>();

    /**
     * The persistent storage for <CODE>instanceData</CODE>.
     */
    private final File instanceDataDir;

    /**
     * Filled only by recover. It maps each token listed in an instance's registrations file to
     * that instance, and keys are matched through PERSISTENT_TOKEN_COMPARATOR rather than equals
     * and hashCode.
     */
    private final Map<Token, PersistentProcessInstanceImpl> recoveredTokens = new TreeMap<Token, PersistentProcessInstanceImpl>(PersistentTokenHandler.PERSISTENT_TOKEN_COMPARATOR);

    /**
     * The current cache for each token for which data is created, created by this
     * <CODE>Scope</CODE> or passed up by nested <CODE>Scope</CODE>s.
     */
    private final Map<Token, Map<String, PersistentData>> tokenData = new TreeMap<Token, Map<String, PersistentData>>(PersistentTokenHandler.PERSISTENT_TOKEN_COMPARATOR);

    /**
     * The persistent storage for <CODE>tokenData</CODE>.
     */
    private final File tokenDataDir;

    /**
     * Constructs a <CODE>PersistentRegistrar</CODE>.
     * 
     * @param preserve
     *            the flag passed on to the {@link AbstractRegistrar}.
     * @param identity
     *            not used by this implementation.
     * @param directory
     *            the directory use for persistent storage.
     * @throws ClassNotFoundException
     *             if the recovery of previously stored {@link Variable} cannot be completed.
     */
    public PersistentRegistrar(boolean preserve,
                               String identity,
                               File directory)
                                               throws ClassNotFoundException {
        // Both storage directories are created before recover reads them. The identity argument is
        // ignored.
        super(preserve);
        this.instanceDataDir = new File(directory,
                                        INSTANCE_DATA);
        instanceDataDir.mkdirs();
        this.tokenDataDir = new File(directory,
                                     TOKEN_DATA);
        tokenDataDir.mkdirs();
        // Placeholder at index 0. A definition passed to setProcessDefinition is inserted at index
        // 0 and pushes the placeholder to index 1, so when setProcessDefinition comes first,
        // definitions from addProcessDefinition start at index 2. These indexes are saved on disk,
        // so the order of these calls must repeat after a restart.
        definitions.add(null);
        // Recovery runs before any definition is added, which works because recovered instances
        // keep only their definition index.
        recover();
    }

    @Override
    public void addProcessDefinition(ProcessDefinition definition) {
        definitions.add(definition);

    }

    @Override
    public void clearCachedDataObjects(Token token) {
        // The in-memory token map is dropped first, so the next getValue(Token) copies again from
        // the enclosing instances. The data files and the classes file are then deleted, while the
        // token directory itself stays.
        synchronized (tokenData) {
            tokenData.remove(token);
        }
        final File tokenDir = new File(tokenDataDir,
                                       Integer.toString(((PersistentTokenHandler.PersistentToken) token).number));
        final File dataDirectory = new File(tokenDir,
                                            DATA_OBJECT_DIRECTORY);
        final File[] files = dataDirectory.listFiles();
        // listFiles returns null when the token never stored anything, and then there is nothing
        // to delete.
        if (null != files) {
            for (File file : files) {
                PersistentTokenHandler.delete(file);
            }
        }
        final File classesFile = new File(tokenDir,
                                          CLASSES_FILE);
        classesFile.delete();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * gov.rallaren.nest.lazarus.tools.AbstractRegistrar#createDataCollection(java.lang.String,
     * java.lang.String)
     */
    @Override
    public DataObject createDataCollection(String identity,
                                           String name) {
        // The caller chooses the collection variant, whose values must be Collections, because
        // both the collection class and the element classes are recorded.
        return new PersistentDataCollection(identity,
                                            name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.rallaren.nest.lazarus.tools.AbstractRegistrar#createDataObject(java.lang.String,
     * java.lang.String)
     */
    @Override
    public DataObject createDataObject(String identity,
                                       String name) {
        return new PersistentDataObject(identity,
                                        name);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * gov.rallaren.nest.lazarus.tools.AbstractRegistrar#createProcessInstance(java.lang.String,
     * gov.rallaren.nest.lazarus.Token, gov.rallaren.nest.lazarus.ProcessDefinition)
     */
    @Override
    protected InternalProcessInstance createProcessInstance(String label,
                                                            Token token,
                                                            ProcessDefinition processDefinition) {
        // The definition must have been added through addProcessDefinition or
        // setProcessDefinition, because its list index is what gets stored.
        final int index = definitions.indexOf(processDefinition);
        if (-1 == index) {
            throw new IllegalStateException("This is not the Registrar of the supplied ProcessDefinition");
        }
        final PersistentProcessInstanceImpl result = new PersistentProcessInstanceImpl(label,
                                                                                       index);
        // The instance takes the token's number, so the instance directory and the token directory
        // share that number under their two roots. The definition index, label and registration
        // list are then each written as a .tmp file and renamed.
        result.number = ((PersistentTokenHandler.PersistentToken) token).number;
        storeDefinitionIndex(result);
        storeLabel(result);
        final List<Token> tokens = new ArrayList<Token>();
        tokens.add(token);
        storeTokensInInstance(result,
                              tokens);
        return result;
    }

    @Override
    protected InternalProcessInstance getRecoveredProcessInstance(final Token token,
                                                                  ProcessDefinition processDefinition) {
        // Only instances rebuilt from disk are returned; the definition argument is not consulted.
        // An unknown token gives null.
        final PersistentProcessInstanceImpl recoveredInstance = recoveredTokens.get(token);
        if (null != recoveredInstance) {
            return recoveredInstance;
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.rallaren.nest.lazarus.tools.AbstractRegistrar#instanceAbridged(gov.rallaren.nest.lazarus.
     * ProcessInstance)
     */
    @Override
    protected void instanceAbridged(ProcessInstance instance) {
        // Creates the abridged marker at most once. Recovery turns the marker back into the
        // ABRIDGED state through setAbriged.
        final String instanceNumber = Integer.toString(((PersistentProcessInstanceImpl) instance).number);
        final File instanceDir = new File(instanceDataDir,
                                          instanceNumber);
        final File abridged = new File(instanceDir,
                                       ABRIDGED_FILE);
        try {
            if (!abridged.exists()) {
                abridged.createNewFile();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    private void recover() throws ClassNotFoundException {
        // Instances and their tokens are recovered first, because the instance caches need the
        // instance objects and the token caches need the set of registered tokens to decide which
        // token directories to keep.
        final Collection<PersistentProcessInstanceImpl> instances = recoverInstancesTokens(instanceDataDir,
                                                                                           recoveredTokens);
        // Class names in the classes files are loaded through the class loader that loaded this
        // registrar.
        final ClassLoader classLoader = getClass().getClassLoader();
        instanceData.putAll(recoverInstancesCaches(instances,
                                                   instanceDataDir,
                                                   classLoader));
        tokenData.putAll(recoverTokenCaches(tokenDataDir,
                                            recoveredTokens.keySet(),
                                            classLoader));
    }

    /**
     * Each entry left after purging must be a directory named by a decimal instance number, as
     * createProcessInstance writes them. An IOException on one instance prints a trace and skips
     * that instance.
     */
    private Collection<PersistentProcessInstanceImpl> recoverInstancesTokens(File directory,
                                                                             Map<Token, PersistentProcessInstanceImpl> instancesTokens) {
        final List<PersistentProcessInstanceImpl> result = new ArrayList<PersistentProcessInstanceImpl>();
        // Purged before listing, so an instance directory renamed by an interrupted unregister is
        // not taken for an instance.
        PersistentTokenHandler.purgeTmpFiles(directory);
        final File[] files = directory.listFiles();
        if ((null != files) && (0 != files.length)) {
            for (File instanceDir : files) {
                BufferedReader br = null;
                try {
                    // Each instance directory is purged before its files are read, as the outer
                    // directory was.
                    PersistentTokenHandler.purgeTmpFiles(instanceDir);
                    final int definitionIndex = recoverDefinitionIndex(instanceDir);
                    final String label;
                    final File labelFile = new File(instanceDir,
                                                    LABEL_FILE);
                    if (labelFile.exists()) {
                        br = new BufferedReader(new FileReader(labelFile));
                        // Only the first line is read back, so a label that contains a line break
                        // returns shortened.
                        label = br.readLine();
                    } else {
                        label = null;
                    }
                    final PersistentProcessInstanceImpl instance = new PersistentProcessInstanceImpl(label,
                                                                                                     definitionIndex);
                    final File abridged = new File(instanceDir,
                                                   ABRIDGED_FILE);
                    if (abridged.exists()) {
                        instance.setAbriged();
                    }
                    // The number is taken from the directory name, matching how the directory was
                    // named when the instance was created.
                    instance.number = Integer.parseInt(instanceDir.getName());
                    result.add(instance);
                    // Each token in the instance's registrations file is mapped to this instance,
                    // so getRecoveredProcessInstance can return it.
                    recoverRegisteredTokens(instance,
                                            instanceDir,
                                            instancesTokens);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (null != br) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.rallaren.nest.lazarus.tools.AbstractRegistrar#register(java.util.Collection,
     * gov.rallaren.nest.lazarus.Token)
     */
    @Override
    synchronized public void register(Collection<? extends Token> tokens,
                                      Token proxy)
                                                  throws TerminatedInstanceException {
        // After the superclass records the registration, the whole token list of the proxy's
        // instance is rewritten to disk, replacing the previous list.
        super.register(tokens,
                       proxy);
        final PersistentProcessInstanceImpl instance = (PersistentProcessInstanceImpl) getProcessInstance(proxy);
        storeTokensInInstance(instance,
                              getTokensInInstance(instance));
    }

    @Override
    public void setProcessDefinition(ProcessDefinition definition) {
        // Inserting at index 0 shifts every existing entry up by one, and the superclass is
        // informed only afterwards.
        definitions.add(0,
                        definition);
        super.setProcessDefinition(definition);

    }

    /**
     * Store the index in <CODE>definitions</CODE> of the {@link ProcessDefinition} associated with
     * a {@link ProcessInstance}.
     * 
     * @param instance
     *            the <CODE>ProcessInstance</CODE> to store the index.
     */
    private void storeDefinitionIndex(PersistentProcessInstanceImpl instance) {
        // mkdir is enough because instanceDataDir was created by the constructor. The index is
        // written as one line to a .tmp file and then renamed to the definition file.
        final File instanceDirectory = new File(instanceDataDir,
                                                Integer.toString(instance.number));
        instanceDirectory.mkdir();
        final File tmpFile = new File(instanceDirectory,
                                      PROCESS_DEFINITION_FILE + TMP_SUFFIX);
        try {
            final BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile));
            final String line = Integer.toString(instance.definitionIndex);
            bw.write(line);
            bw.newLine();
            bw.close();
            final File indexFile = new File(instanceDirectory,
                                            PROCESS_DEFINITION_FILE);
            tmpFile.renameTo(indexFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void storeLabel(PersistentProcessInstanceImpl instance) {
        // A null label writes no file, and recovery then restores the label as null.
        if (null == instance.getLabel()) {
            return;
        }
        final File instanceDirectory = new File(instanceDataDir,
                                                Integer.toString(instance.number));
        instanceDirectory.mkdir();
        final File tmpFile = new File(instanceDirectory,
                                      LABEL_FILE + TMP_SUFFIX);
        try {
            final BufferedWriter bw = new BufferedWriter(new FileWriter(tmpFile));
            bw.write(instance.getLabel());
            bw.newLine();
            bw.close();
            final File labelFile = new File(instanceDirectory,
                                            LABEL_FILE);
            tmpFile.renameTo(labelFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always writes the complete list, so the file holds exactly the tokens passed in.
     */
    private void storeTokensInInstance(PersistentProcessInstanceImpl instance,
                                       List<Token> instanceTokens) {
        final File instanceDirectory = new File(instanceDataDir,
                                                Integer.toString(instance.number));
        instanceDirectory.mkdir();
        PersistentTokenHandler.storeTokenList(instanceTokens,
                                              instanceDirectory,
                                              REGISTERED_TOKENS_FILE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see gov.rallaren.nest.lazarus.tools.AbstractRegistrar#unregistered(gov.rallaren.nest.lazarus.
     * Token, gov.rallaren.nest.lazarus.ProcessInstance)
     */
    @Override
    protected void unregistered(Token token,
                                ProcessInstance instance) {

        // Cached data goes first, then the token directory is renamed to a .tmp name before
        // deletion. A deletion that is cut short then leaves a name that the recovery methods
        // purge, instead of a numbered directory.
        clearCachedDataObjects(token);
        final String tokenNumber = Integer.toString(((PersistentTokenHandler.PersistentToken) token).number);
        final File tokenDir = new File(tokenDataDir,
                                       tokenNumber);
        final File tmpTokenDir = new File(tokenDataDir,
                                          tokenNumber + TMP_SUFFIX);
        tokenDir.renameTo(tmpTokenDir);
        PersistentTokenHandler.delete(tmpTokenDir);

        final PersistentProcessInstanceImpl persistantInstance = (PersistentProcessInstanceImpl) instance;
        final List<Token> tokens = getTokensInInstance(instance);
        // When the last token has gone, the instance is removed from memory and its directory is
        // deleted through the same rename-then-delete steps. Otherwise only its registration list
        // is rewritten.
        if (tokens.isEmpty()) {
            synchronized (instanceData) {
                instanceData.remove(instance);
            }
            final String instanceNumber = Integer.toString(((PersistentProcessInstanceImpl) instance).number);
            final File instanceDir = new File(instanceDataDir,
                                              instanceNumber);
            final File tmpInstanceDir = new File(instanceDataDir,
                                                 instanceNumber + TMP_SUFFIX);
            instanceDir.renameTo(tmpInstanceDir);
            PersistentTokenHandler.delete(tmpInstanceDir);
        } else {
            storeTokensInInstance(persistantInstance,
                                  tokens);
        }
    }

    /**
     * Writes out the object name with the associated class name to a property file.
     * 
     * @param persistentData
     *            the mapping of properties to objects.
     * @param directory
     *            the directory where to store.
     */
    private void updateClassMapping(Map<String, PersistentData> persistentData,
                                    File directory) {
        // Every entry of the map is written, not just the changed one, so the file always mirrors
        // the whole map. For example, entry a holding a String and entry b holding an ArrayList of
        // Integers give a=java.lang.String and b=DataCollection's
        // name:java.util.ArrayList:java.lang.Integer.
        Properties classesProps = new Properties();
        for (Object name : persistentData.keySet()) {
            final Class<?>[] clazzes = persistentData.get(name).classes;
            final StringBuilder sb = new StringBuilder();
            String conjunction = "";
            for (Class<?> clazz : clazzes) {
                sb.append(conjunction);
                sb.append(clazz.getName());
                conjunction = CLASS_CONJUNCTION;
            }
            classesProps.put(name,
                             sb.toString());
        }
        // The properties are stored to classes.tmp and renamed only after a successful store. On
        // any failure the previous classes file remains in place.
        directory.mkdir();
        final File tmpFile = new File(directory,
                                      CLASSES_FILE + TMP_SUFFIX);
        try (FileOutputStream out = new FileOutputStream(tmpFile)) {
            classesProps.store(out,
                               null);
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        final File classesFile = new File(directory,
                                          CLASSES_FILE);
        tmpFile.renameTo(classesFile);
    }

    /**
     * Attempt to recover any <I>persisted</I> data objects.
     * 
     * @param directory
     *            the directory from which to recover <I>persisted</I> data.
     * @param classLoader
     *            the class loader to use for the recovery.
     * @return a <CODE>Map</CODE> with the <I>names</I> being the key and the recovered objects as
     *         the value.
     * @throws ClassNotFoundException
     *             if a JAXB class cannot be found.
     */
    private static Map<String, PersistentData> recoverDataObjects(File directory,
                                                                  ClassLoader classLoader)
                                                                                          throws ClassNotFoundException {
        // Without a classes file, the result is empty and any data files are ignored. A class that
        // cannot be loaded throws ClassNotFoundException, which propagates out of the constructor.
        final Map<String, List<Class<?>>> classes;
        try {
            classes = new HashMap<String, List<Class<?>>>();
            final File classesFile = new File(directory,
                                              CLASSES_FILE);
            final Properties classesProps = new Properties();
            try (FileInputStream in = new FileInputStream(classesFile)) {
                classesProps.load(in);
            }
            for (String identity : classesProps.stringPropertyNames()) {
                final String classNames = classesProps.getProperty(identity);
                if (null != classNames) {
                    // Splitting on the separator reverses the join in updateClassMapping, giving
                    // the list in its recorded order.
                    String[] names = classNames.trim().split(CLASS_CONJUNCTION);
                    final List<Class<?>> clazzes = new ArrayList<Class<?>>();
                    for (String name : names) {
                        final Class<?> clazz = classLoader.loadClass(name);
                        clazzes.add(clazz);
                    }
                    classes.put(identity,
                                clazzes);
                }
            }
        } catch (FileNotFoundException e) {
            return new HashMap<String, PersistentData>();
        } catch (IOException e) {
            e.printStackTrace();
            return new HashMap<String, PersistentData>();
        }

        final File dataDirectory = new File(directory,
                                            DATA_OBJECT_DIRECTORY);
        // Leftover .tmp data files are purged before listing, so only files named by an identity
        // are read.
        PersistentTokenHandler.purgeTmpFiles(dataDirectory);
        final Map<String, PersistentData> results = new HashMap<String, PersistentData>();
        final File[] dataFiles = dataDirectory.listFiles();
        if ((null != dataFiles) && (0 != dataFiles.length)) {
            for (File dataFile : dataFiles) {
                final String name = dataFile.getName();
                try {
                    // The data file name is the identity, which picks its class list. The list
                    // feeds the unmarshalling context.
                    final Class<?>[] clazzes = classes.get(name).toArray(new Class<?>[0]);
                    final JAXBContext jc = JAXBContext.newInstance(clazzes);
                    final Unmarshaller unmarshaller = jc.createUnmarshaller();
                    final Object value = unmarshaller.unmarshal(dataFile);
                    // A one-class list is a plain value, possibly a ValueAsString, and is kept
                    // exactly as unmarshalled.
                    if (1 == clazzes.length) {
                        results.put(name,
                                    new PersistentData(value,
                                                       clazzes));
                    } else if (DataCollection.class.equals(clazzes[0])) {
                        final Class<?> collection = clazzes[1];
                        final Constructor<?> constructor = collection.getConstructor(COLLECTION_PARAM);
                        // JAXB leaves the content of an empty collection unset.
                        final Collection<?> content = ((DataCollection) value).getContent();
                        final Object result = constructor.newInstance(null == content ? new ArrayList<Object>() : content);
                        results.put(name,
                                    new PersistentData(result,
                                                       clazzes));
                    }
                } catch (JAXBException e) {
                    // Each reflection or JAXB failure prints a trace and drops only that one
                    // entry, so the other data objects are still recovered.
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        return results;
    }

    /**
     * Attempt to recover the index of the {@link ProcessDefinition} object used by a
     * {@link ProcessInstance} when being created.
     * 
     * @param directory
     *            the directory from which to recover restore.
     * @return the index of the previously selected {@link ProcessDefinition} object, or -1 if it
     *         could not be read.
     */
    private static int recoverDefinitionIndex(File directory) {
        // The first non-empty line is parsed as the index. On an IO failure, -1 is returned.
        try {
            final BufferedReader br = new BufferedReader(new FileReader(new File(directory,
                                                                                 PROCESS_DEFINITION_FILE)));
            String line = br.readLine();
            Integer index = null;
            while ((null != line) && (null == index)) {
                if (!"".equals(line)) {
                    index = Integer.parseInt(line);
                }
                line = br.readLine();
            }
            br.close();
            return index;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Attempt to recover mapping of {@link ProcessInstance}s to any <I>persisted</I> objects.
     * 
     * @param instances
     *            the {@link ProcessInstance}s to be use.
     * @param directory
     *            the directory from which to recover restore.
     * @param classLoader
     *            the class loader to use for the recovery.
     * @return the <CODE>Map</CODE> with the keys being the recovered {@link ProcessInstance} and the
     *         value being a mapping of names to <I>persisted</I> objects.
     * @throws ClassNotFoundException
     *             if the required JAXB classes cannot be found.
     */
    private static Map<ProcessInstance, Map<String, PersistentData>> recoverInstancesCaches(Collection<PersistentProcessInstanceImpl> instances,
                                                                                            File directory,
                                                                                            ClassLoader classLoader)
                                                                                                                    throws ClassNotFoundException {
        // Every recovered instance gets a map in the result, and the map is empty when its
        // directory holds no classes file.
        PersistentTokenHandler.purgeTmpFiles(directory);
        final Map<ProcessInstance, Map<String, PersistentData>> results = new HashMap<ProcessInstance, Map<String, PersistentData>>();
        for (PersistentProcessInstanceImpl instance : instances) {
            final File instanceDir = new File(directory,
                                              Integer.toString(instance.number));
            final Map<String, PersistentData> dataObjects = recoverDataObjects(instanceDir,
                                                                               classLoader);
            results.put(instance,
                        dataObjects);
        }
        return results;
    }

    private static void recoverRegisteredTokens(PersistentProcessInstanceImpl instance,
                                                File directory,
                                                Map<Token, PersistentProcessInstanceImpl> instancesTokens) {
        // A null list means nothing was recovered for this instance, and then no tokens are
        // mapped.
        final List<Token> tokens = PersistentTokenHandler.recoverTokenList(directory,
                                                                           REGISTERED_TOKENS_FILE);
        if (null != tokens) {
            for (Token token : tokens) {
                instancesTokens.put(token,
                                    instance);
            }
        }
    }

    /**
     * Attempt to recover mapping of {@link Token}s to any <I>persisted</I> objects.
     * 
     * @param directory
     *            the directory from which to recover restore.
     * @param recoveredTokens
     *            the recovered {@link Token}s whose caches are to be kept.
     * @param classLoader
     *            the class loader to use for the recovery.
     * @return the <CODE>Map</CODE> with the keys being the recovered {@link Token} and the value
     *         being a mapping of names to <I>persisted</I> objects.
     * @throws ClassNotFoundException
     *             if the required JAXB classes cannot be found.
     */
    private static Map<Token, Map<String, PersistentData>> recoverTokenCaches(File directory,
                                                                              Set<Token> recoveredTokens,
                                                                              ClassLoader classLoader)
                                                                                                      throws ClassNotFoundException {
        // Token directories are matched to recovered tokens by number. Directories whose number
        // belongs to no registered token are collected and deleted after the scan. For example,
        // with tokens 3 and 7 registered and directories 3, 5 and 7, directory 5 is deleted.
        PersistentTokenHandler.purgeTmpFiles(directory);
        final Map<Token, Map<String, PersistentData>> results = new HashMap<Token, Map<String, PersistentData>>();
        final File[] tokenCaches = directory.listFiles();
        if ((null != tokenCaches) && (0 != tokenCaches.length)) {
            final Map<Integer, PersistentTokenHandler.PersistentToken> mappedTokens = new HashMap<Integer, PersistentTokenHandler.PersistentToken>();
            for (Token token : recoveredTokens) {
                final PersistentTokenHandler.PersistentToken persistentToken = (PersistentTokenHandler.PersistentToken) token;
                mappedTokens.put(persistentToken.number,
                                 persistentToken);
            }
            final List<File> deadCaches = new ArrayList<File>();
            for (File tokenCache : tokenCaches) {
                // Purging first ensures that a directory renamed with the .tmp suffix by
                // unregistered is not reached here, where every name is parsed as a decimal token
                // number.
                final int tokenNumber = Integer.parseInt(tokenCache.getName());
                final PersistentTokenHandler.PersistentToken token = mappedTokens.get(tokenNumber);
                if (null == token) {
                    deadCaches.add(tokenCache);
                } else {
                    final Map<String, PersistentData> dataObjects = recoverDataObjects(tokenCache,
                                                                                       classLoader);
                    results.put(token,
                                dataObjects);
                }
            }
            for (File deadCache : deadCaches) {
                PersistentTokenHandler.delete(deadCache);
            }
        }
        return results;
    }
}
