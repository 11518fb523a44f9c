package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.Abridgment;
import gov.rallaren.nest.lazarus.Completion;
import gov.rallaren.nest.lazarus.InternalProcessInstance;
import gov.rallaren.nest.lazarus.ProcessDefinition;
import gov.rallaren.nest.lazarus.Token;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The abstract implementation of the {@link ProcessInstance} interface.
 */
public abstract class AbstractProcessInstance
    implements
    InternalProcessInstance {

    /**
     * The value returned once an instance has been successfully completed.
     */
    protected static final int COMPLETED = 1;

    /**
     * The value returned once an instance has terminated through an uncaught
     * exception.
     */
    protected static final int ABRIDGED = 2;

    /**
     * The value returned while the instance has not yet terminated.
     */
    protected static final int UNTERMINATED = 0;

    /**
     * Holds UNTERMINATED, COMPLETED or ABRIDGED. It is also the monitor for wait and notifyAll.
     * Every read and change happens while holding it, so a waiter cannot miss a transition.
     */
    private final AtomicInteger terminated = new AtomicInteger(UNTERMINATED);

    /**
     * {@inheritDoc}.
     * 
     * @param timeout
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     *
     * @throws InterruptedException
     *             {@inheritDoc}.
     */
    @Override
    public boolean awaitTermination(long timeout) throws InterruptedException {
        boolean result;
        synchronized (terminated) {
            // The state is checked under the lock first. An instance that has already terminated
            // returns at once, instead of waiting for a notification that has already been sent. A
            // timeout of 0 waits without limit, as Object.wait does.
            if (UNTERMINATED == terminated.get()) {
                terminated.wait(timeout);
            }
            // The state is read again after waking. Only one wait is made, so a timeout or a
            // spurious wakeup returns false.
            result = (UNTERMINATED != terminated.get());
        }
        return result;
    }

    /**
     * This method provides the underlying {@link ProcessDefinition} instance to
     * be accessed by all {@link ProcessInstance} methods.
     * 
     * @return the underlying {@link ProcessDefinition} instance.
     */
    abstract protected ProcessDefinition getProcessDefinition();

    /**
     * This method provides access to the internal {@link AtomicInteger} whose
     * value is set on completion. Subclasses can use this to determine if the
     * instance as been completed.
     * 
     * @return the {@link AtomicInteger} storing the completion statue.
     * 
     * @see {@link #UNTERMINATED}, ({@link #COMPLETED}, or {@link #ABRIDGED}.
     */
    protected AtomicInteger getTerminated() {
        return terminated;
    }

    /**
     * {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public Map<String, Object> getValues() {
        return getProcessDefinition().getValues(this);
    }

    /**
     * {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public boolean isAbridged() {
        synchronized (terminated) {
            return ABRIDGED == terminated.get();
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public boolean isComplete() {
        synchronized (terminated) {
            return COMPLETED == terminated.get();
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     */
    @Override
    public boolean isTerminated() {
        synchronized (terminated) {
            return ABRIDGED == terminated.get() || COMPLETED == terminated.get();
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @param activityId
     *            {@inheritDoc}.
     * @param token
     *            {@inheritDoc}.
     * @param t
     *            {@inheritDoc}.
     * 
     * @return {@inheritDoc}.
     *
     */
    @Override
    public boolean setAbridged(String activityId,
                               Token token,
                               Throwable t) {
        synchronized (terminated) {
            // Only the first of setAbridged or setCompleted takes effect. Later calls run no
            // callbacks and leave the state as it is.
            if (terminated.compareAndSet(UNTERMINATED,
                                         ABRIDGED)) {
                Collection<Abridgment> abridgments = getProcessDefinition().getAbridgments();
                boolean result = false;
                if (null != abridgments) {
                    for (Abridgment abridgment : abridgments) {
                        // The call comes before "||" so that every abridgment is invoked. With the
                        // operands reversed, the remaining callbacks would be skipped once one
                        // returned true. The result is true if any callback returns true.
                        result = abridgment.abridged(this,
                                                     activityId,
                                                     token,
                                                     t) || result;
                    }
                }
                // Waiters are woken only after every callback has run. The callbacks themselves
                // run while the monitor is held.
                terminated.notifyAll();
                return result;
            }
            // An instance that has already terminated reports true, and no callbacks run.
            return true;
        }
    }

    /**
     * {@inheritDoc}.
     *
     */
    @Override
    public void setCompleted() {
        synchronized (terminated) {
            // A completed instance can never become abridged afterwards, and an abridged one can
            // never become completed.
            if (terminated.compareAndSet(UNTERMINATED,
                                         COMPLETED)) {
                Collection<Completion> completions = getProcessDefinition().getCompletions();
                if (null != completions) {
                    for (Completion completion : completions) {
                        completion.completed(this);
                    }
                }
                terminated.notifyAll();
            }
        }
    }

    /**
     * {@inheritDoc}.
     * 
     * @param initialValues
     *            {@inheritDoc}.
     * 
     * @exception IllegalArgumentException
     *                A value cannot be found for any of the supplied property
     *                names.
     */
    @Override
    public void setInitialValues(Map<String, Object> initialValues) {
        getProcessDefinition().initializeInstance(this,
                                                  initialValues);
    }

    /**
     * {@inheritDoc}.
     * 
     * @param initialValues
     *            {@inheritDoc}.
     * 
     * @exception IllegalArgumentException
     *                A value cannot be found for any of the supplied property
     *                names.
     */
    @Override
    public void setInitialValuesByName(Map<String, Object> initialValues) {
        getProcessDefinition().initializeInstanceByNames(this,
                                                         initialValues);
    }

}
