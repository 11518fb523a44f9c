package gov.rallaren.nest.lazarus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Instances of this class hold a set of <code>DataObject</code>s.
 * 
 * This class is not thread safe.
 *
 */
public class ScopedDataObjects {

	/**
	 * The sole constructor for this class.
	 * 
	 * @param outerScope
	 *            The outer scope of this scope, if any.
	 */
	public ScopedDataObjects(final ScopedDataObjects outerScope) {
		this.outerScope = outerScope;
	}

	/**
	 * Returns the {@link DataObject} with the supplied identity.
	 * 
	 * @param id
	 *            The requested identity.
	 * @return The {@link DataObject} with the supplied identity.
	 */
	public DataObject get(final String id) {
		// This scope is searched first and then each outer scope, so an inner object shadows an
		// outer one with the same id. A null stored here counts as absent and falls through.
		final DataObject result = dataObjects.get(id);
		if (null == result)
			if (null == outerScope)
				return null;
			else
				return outerScope.get(id);
		return result;
	}

	/**
	 * Returns the {@link DataObject} with the supplied name.
	 * 
	 * @param name
	 *            The requested name.
	 * @return The {@link DataObject} with the supplied name.
	 */
	public DataObject getByName(final String name) {
		// A name resolves to an id only within its own scope. If the name is unknown here, the
		// outer scope is searched by name, not by this scope's id.
		final String id = names.get(name);
		final DataObject result = dataObjects.get(id);
		if (null == result)
			if (null == outerScope)
				return null;
			else
				return outerScope.getByName(name);
		return result;
	}

	/**
	 * Returns the names of the supplied {@link DataObject}s.
	 * 
	 * @return the names of the supplied {@link DataObject}s.
	 */
	public Set<String> getNames() {
		// This returns a new set holding the union of this and all enclosing scopes, with
		// duplicate names collapsed.
		final Set<String> result = new HashSet<String>(names.keySet());
		if (null != outerScope)
			result.addAll(outerScope.getNames());
		return result;
	}

	/**
	 * Inserts the supplied <code>DataObject</code> into this scope.
	 * 
	 * @param name
	 *            The name associated with the <code>DataObject</code>.
	 * @param id
	 *            The identity associated with the <code>DataObject</code>.
	 * @param object
	 *            The <code>DataObject</code> to insert.
	 * @return The value of {@link java.util.Map#put(Object, Object)}.
	 */
	public DataObject put(final String name,
	                      final String id,
	                      final DataObject object) {
		// Re-putting a name replaces its id mapping, but the object under the old id remains
		// reachable through get(oldId).
		names.put(name,
		          id);
		return dataObjects.put(id,
		                       object);
	}

	private final Map<String, DataObject> dataObjects = new HashMap<String, DataObject>();

	private final Map<String, String> names = new HashMap<String, String>();

	private final ScopedDataObjects outerScope;
}
