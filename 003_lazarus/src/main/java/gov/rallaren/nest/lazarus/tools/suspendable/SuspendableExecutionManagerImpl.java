package gov.rallaren.nest.lazarus.tools.suspendable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is a MutableManager whose submitted work waits while either this manager
 * or its application is suspended.
 *
 */
public class SuspendableExecutionManagerImpl
    implements MutableManager {

    /**
     * This interface defines events to track of suspendable work.
     * 
     *
     */
    public interface ExecutionStatus {

        /**
         * Called when execution is finished.
         */
        void executingStopped();

        /**
         * Called when the manager wait state changes from pending to
         * executing.
         */
        void pendingToExecuting();

        /**
         * Called when the manager wait state changes from pending to suspended.
         */
        void pendingToSuspended();

        /**
         * Called when this manager is reset for reuse.
         */
        void reset();

        /**
         * Called when starting work.
         */
        void startPending();

        /**
         * Called when the manager wait state goes from suspended to pending.
         */
        void suspendedToPending();
    }

    /**
     * Constructs an instance
     * 
     * @param executorService
     *            the ExecutorService that runs the submitted work
     * @param application
     *            the Application whose suspension also suspends this manager,
     *            or null if there is none
     * @param stateChange
     *            the ExecutionStatus to notify of state changes, or null if
     *            there is none
     */
    public SuspendableExecutionManagerImpl(ExecutorService executorService,
                                           Application application,
                                           ExecutionStatus stateChange) {
        // A null application is replaced by one that is never suspended, so later code calls it
        // without null checks.
        if (null == application) {
            this.application = new Application() {

                @Override
                public boolean isSuspended() {
                    return false;
                }

                @Override
                public void waitWhileSuspended() throws InterruptedException {
                    // Intentionally empty
                }
            };
        } else {
            this.application = application;
        }
        this.executorService = executorService;
        // A null listener is replaced by one that ignores every event, for the same reason.
        if (null == stateChange) {
            this.stateChange = new ExecutionStatus() {

                @Override
                public void executingStopped() {
                    // Intentionally Empty
                }

                @Override
                public void pendingToExecuting() {
                    // Intentionally Empty
                }

                @Override
                public void pendingToSuspended() {
                    // Intentionally Empty
                }

                @Override
                public void reset() {
                    // Intentionally Empty
                }

                @Override
                public void startPending() {
                    // Intentionally Empty
                }

                @Override
                public void suspendedToPending() {
                    // Intentionally Empty
                }
            };
        } else {
            this.stateChange = stateChange;
        }
    }

    @Override
    public void execute(Runnable runnable) {
        // startPending fires on the caller's thread before submission. All later events fire on
        // the executor's thread.
        stateChange.startPending();
        executorService.execute(new SuspendableRunnable(runnable));
    }

    @Override
    public void executeExternallyDeferred(Runnable runnable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void executeInternallyDeferred(Runnable runnable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean isSuspended() {
        return suspended.get() || application.isSuspended();
    }

    @Override
    public final void setSuspended(boolean suspend) {
        if (suspended.get() == suspend) {
            return;
        }
        synchronized (suspended) {
            suspended.set(suspend);
            suspended.notifyAll();
        }
    }

    private class SuspendableRunnable
        implements Runnable {

        private SuspendableRunnable(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // While suspended, the task holds an executor thread. If the executor shuts down
            // before the task runs, it returns without running and without executingStopped.
            while (!executorService.isShutdown()) {
                // Either this manager or the application being suspended is enough to hold the
                // task back.
                if (isSuspended() || application.isSuspended()) {
                    stateChange.pendingToSuspended();
                    // An interrupt ends the wait early. suspendedToPending still fires, and the
                    // loop re-checks, so the task may suspend again rather than run.
                    try {
                        // Waits for the application first, without holding this manager's lock.
                        application.waitWhileSuspended();
                        synchronized (suspended) {
                            while (suspended.get()) {
                                suspended.wait();
                            }
                        }
                        // The application is waited on again, also without this manager's lock,
                        // so setSuspended never waits for the application. The outer loop then
                        // re-checks both before the task proceeds.
                        application.waitWhileSuspended();
                    } catch (InterruptedException e) {
                        // This thread continues after being interrupted.
                    } finally {
                        stateChange.suspendedToPending();
                    }
                } else {
                    stateChange.pendingToExecuting();
                    // If the runnable throws, executingStopped is not reported.
                    runnable.run();
                    stateChange.executingStopped();
                    // The task runs at most once.
                    return;
                }
            }
        }

        private final Runnable runnable;
    }

    private final Application application;

    private final ExecutorService executorService;

    private final ExecutionStatus stateChange;

    private final AtomicBoolean suspended = new AtomicBoolean();
}
