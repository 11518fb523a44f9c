package gov.rallaren.nest.lazarus;

/**
 * This interface defines the interface the the {@link ServiceTask}.
 *
 */
public interface Operation {

	/**
	 * Invokes an operation on a Web Service with no output.
	 * 
	 * @param request
	 *            It has been prepared according to a WSDL
	 */
	public void executeWithoutResult(Object request);

	/**
	 * Execute a Job
	 * 
	 * @param request
	 *            The request passed in.
	 * @return A job response
	 */
	public Object executeWithResult(Object request);

	/**
	 * Invokes an operation on a Web Service with no output and test for a
	 * particular Message return.
	 * 
	 * @param operation
	 *            It has been prepared according to a WSDL
	 * @param message
	 *            The message to check for
	 */
	public void executeWithMessageWithoutResult(Object operation,
	                                            Object message);

	/**
	 * Invokes an operation on a Web Service and test for a particular Message
	 * return.
	 * 
	 * @param operation
	 *            It has been prepared according to a WSDL
	 * @param message
	 *            The message to check for
	 * @return A job response
	 */
	public Object executeWithMessageWithResult(Object operation,
	                                           Object message);

	/**
	 * Returns The Identity of the Operation.
	 * 
	 * @return The Identity of the Operation.
	 */
	public String getId();

	/**
	 * Returns <code>true</code> if the Operation return no value.
	 * 
	 * @return <code>true</code> if the Operation return no value.
	 */
	public boolean isVoid();

}
