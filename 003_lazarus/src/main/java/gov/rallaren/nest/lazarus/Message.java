package gov.rallaren.nest.lazarus;

/**
 * This class describes the contents of the data transferred in an
 * interaction as used by {@link IoSpecInteractionDefinition}.
 *
 */
public class Message {

	private final ItemDefinition definition;

	private final String identity;

	/**
	 * The sole constructor for this class.
	 * 
	 * @param identity
	 *            An optional identity of the message.
	 * @param definition
	 *            The structure definition of the message.
	 *
	 */
	public Message(String identity,
	               ItemDefinition definition) {
		this.definition = definition;
		this.identity = identity;
	}

	/**
	 * Returns the identity of the definition, if set.
	 * 
	 * @return The identity of the definition, if set.
	 */
	public String getId() {
		// This may be null because the identity is optional.
		return identity;
	}

	/**
	 * Returns the class associated with this representation of the
	 * transferred data, if known.
	 * 
	 * @return The class associated with this representation if known, null
	 *         otherwise.
	 *
	 */
	public Class<?> getStructure() {
		// The definition is optional, so without one the structure class is unknown and null is
		// returned rather than dereferencing a null definition.
		if (null == definition)
			return null;
		return definition.getStructureClass();
	}
}
