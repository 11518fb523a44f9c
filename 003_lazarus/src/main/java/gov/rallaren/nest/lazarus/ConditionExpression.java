package gov.rallaren.nest.lazarus;

/**
 * This interface is used to define a function to which a @{@link Token}'s data can be passed in
 * order to perform a test on it.
 * 
 */
public interface ConditionExpression {

    /**
     * This method is called to perform a test on the {@link Token}'s data passed to it and return a
     * boolean indicator on the outcome of the test.
     * 
     * @param token the @{@link Token} to perform the test on.
     * 
     * @return {@code true} if the {@link Token} passed the test.
     */
    public boolean evaluate(Token token);

}
