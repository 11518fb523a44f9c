package gov.rallaren.nest.lazarus;

/**
 * This interface lists the method that is called asynchronously when a token is to be abridged.
 * 
 */
public interface Abridgment {

    /**
     * This method is called if an Abridgement for the {@link Token} was initiated. The methods
     * return value is {@code true} if the {@link Abridgment} will be passed to the token. It is
     * {@code false} if the {@link Token} has already been disposed.
     * 
     * @param processInstance the {@link ProcessInstance} for the {@link Token} being
     *                        abridged.
     * @param activityId      the id of the activity in which the cause was thrown.
     * @param token           the {@link Token} being abridged.
     * @param cause           the {@link Throwable} being the cause of the {@link Abridgment}.
     * 
     * @return {@code true} if the {@code Token} has been abridged.
     */
    public boolean abridged(ProcessInstance processInstance,
                            String activityId,
                            Token token,
                            Throwable cause);

}
