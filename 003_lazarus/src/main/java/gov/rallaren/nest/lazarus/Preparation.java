package gov.rallaren.nest.lazarus;

/**
 * This interface defines the features that an object that prepares a
 * <code>ProcessInstance</code> to start has to implement.
 *
 */
public interface Preparation {

	/**
	 * This method is called once the <code>ProcessInstance</code> has been
	 * prepared, but before it is executed.
	 * 
	 * @param prepared
	 *            The newly prepared <code>ProcessInstance</code>.
	 */
	public void prepared(final ProcessInstance prepared);
}
