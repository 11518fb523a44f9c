package gov.rallaren.nest.lazarus;

import java.util.List;
import java.util.Map;

/**
 * This interface provides the features need by its clients to handle multiple
 * instance executions.
 *
 */
public interface MultipleInstance {

	/**
	 * Adds a list of tokens that control the modification of the input
	 * collection.
	 * 
	 * @param tokens
	 *            tokens that can be used to modify the output collection
	 *            data.
	 */
	public void addTokenOrder(List<? extends Token> tokens);

	/**
	 * Create a binding between a collection of {@link Activity} local {@link DataOutput} and a
	 * {@link InternalProcessInstance} of the {@link Process} collection of
	 * {@link DataInputAssociation}s.
	 * 
	 * @param dataInputs
	 *            The {@link Map} of {@link Activity} {@link DataInput}s by their ids.
	 */
	public void bindToCollection(final Map<String, DataInput> dataInputs);

	/**
	 * Create a binding between a collection of {@link Activity} local {@link DataOutput} and a
	 * {@link InternalProcessInstance} of the {@link Process} collection of
	 * {@link DataOutputAssociation}s.
	 * 
	 * @param dataObjects
	 *            The {@link ScopedDataObjects} of {@link Activity} {@link DataOutput}s by their ids.
	 */
	public void bindToCollection(final ScopedDataObjects dataObjects);

	/**
	 * Retrieves the multiple instance loop value for the supplied token.
	 * 
	 * @param token
	 *            The {@link Token} used to identify the multiple instance
	 * 
	 * @return The multiple instance loop value for the supplied token.
	 */
	public Object getLoopValue(final Token token);

	/**
	 * Retrieves the collection of objects for which there is one instance per
	 * completion step.
	 * 
	 * @return The collection of objects for which there is one instance per
	 *         completion step, if any.
	 */
	public InputDataItem getInputDataItem();

	/**
	 * Removes a list of tokens that control the modification of the input
	 * collection.
	 * 
	 * @param tokens
	 *            tokens that can be used to modify the output collection
	 *            data.
	 */
	public void removeTokenOrder(List<? extends Token> tokens);

	/**
	 * Returns the size of the collection defined by the supplied
	 * {@link InputDataItem}
	 * 
	 * @param token
	 *            The {@link Token} of the candidate active {@link ProcessInstance}
	 * 
	 * @return The size of the collection defined by the supplied
	 *         {@link InputDataItem}
	 */
	public int size(final Token token);
}
