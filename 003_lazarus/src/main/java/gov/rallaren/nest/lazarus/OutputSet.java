package gov.rallaren.nest.lazarus;

import java.util.Collection;

/**
 * This interface represents the data transferred in an interaction as used by
 * {@link IoSpecInteractionDefinition}.
 *
 */
public interface OutputSet {

	/**
	 * Returns an unmodifiable view of the collection of
	 * {@link DataOutput}s defined by this set.
	 * 
	 * @return An unmodifiable view of the collection of
	 *         {@link DataOutput}s defined by this set.
	 */
	public Collection<DataOutput> getDataOutputs();

	/**
	 * Returns the size of this set.
	 * 
	 * @return the size of this set.
	 */
	public int size();

}
