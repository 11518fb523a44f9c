package gov.rallaren.nest.lazarus.java;

import gov.rallaren.nest.lazarus.ItemDefinition;

/**
 * This class defines a type that can be used in data objects.
 * 
 */
public class ItemDefinitionImpl implements ItemDefinition {

    /**
     * The unique identifier of the type.
     */
    private final String identity;

    /**
     * The class of the type.
     */
    private final Class<?> structure;

    /**
     * Creates an instance of this class.
     * 
     * @param _identity
     *            The identity of this definition.
     * @param _structure
     *            The class of this definition.
     * @param _isCollection
     *            Is this type a collection?
     * @throws ClassNotFoundException
     *             May be thrown by <code>ClassLoader.loadClass</code>
     */
    public ItemDefinitionImpl(final String _identity,
                              final String _structure,
                              final Boolean _isCollection)
                                                          throws ClassNotFoundException {
        identity = _identity;
        // A null structure name gives a null structure class rather than an exception.
        if (null == _structure) {
            structure = null;
        }
        else {
            // A null or false flag loads the named class. True replaces it with java.util.List, so
            // the named class is then never loaded or checked.
            if (null == _isCollection || !_isCollection.equals(Boolean.TRUE)) {
                structure = getClass().getClassLoader().loadClass(_structure);
            }
            else {
                structure = getClass().getClassLoader().loadClass("java.util.List");
            }
        }
    }

    @Override
    public String getId() {
        return identity;
    }

    @Override
    public Class<?> getStructureClass() {
        return structure;
    }

}
