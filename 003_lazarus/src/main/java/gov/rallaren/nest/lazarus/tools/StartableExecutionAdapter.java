package gov.rallaren.nest.lazarus.tools;

import gov.rallaren.nest.lazarus.ExecutionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class holds back the execution of {@link Runnable}s by an {@link ExecutionManager} until the
 * {@link #start()} method is called.
 * 
 */
public class StartableExecutionAdapter
                                       implements
                                         ExecutionManager {

    /**
     * The list of {@link Runnable}s which are waiting for execution until the {@link #start()} method is called.
     */
    private List<Runnable> awaiting = new ArrayList<>();

    /**
     * A list of the {@link Runnable} objects awaiting external completion by the {@link #executeExternallyDeferred(Runnable)}
     * method.
     */
    private List<Runnable> awaitingExternallyDeferred = new ArrayList<>();

    /**
     * A list of the {@link Runnable} objects awaiting internal completion by the
     * {@link #executeInternallyDeferred(Runnable)} method.
     */
    private List<Runnable> awaitingInternallyDeferred = new ArrayList<>();

    /**
     * All calls are forwarded to this manager once start() has run.
     */
    private final ExecutionManager manager;

    /**
     * This flag indicates that runner has started.
     */
    private AtomicBoolean started = new AtomicBoolean();

    /**
     * Constructs a fully populated object.
     * 
     * @param manager
     *            See {@link #manager}.
     */
    public StartableExecutionAdapter(final ExecutionManager manager) {
        this.manager = manager;
    }

    /**
     * Double-checked under the lock: a call racing with start() waits for it, then goes straight
     * to the manager after the queued runnables.
     */
    @Override
    public void execute(Runnable runnable) {
        if (!started.get()) {
            synchronized (started) {
                if (!started.get()) {
                    awaiting.add(runnable);
                    return;
                }
            }
        }
        manager.execute(runnable);
    }

    @Override
    public void executeExternallyDeferred(final Runnable runnable) {
        if (!started.get()) {
            synchronized (started) {
                if (!started.get()) {
                    awaitingExternallyDeferred.add(runnable);
                    return;
                }
            }
        }
        manager.executeExternallyDeferred(runnable);
    }

    @Override
    public void executeInternallyDeferred(final Runnable runnable) {
        if (!started.get()) {
            synchronized (started) {
                if (!started.get()) {
                    awaitingInternallyDeferred.add(runnable);
                    return;
                }
            }
        }
        manager.executeInternallyDeferred(runnable);
    }

    /**
     * This method starts the ExecutionManager, passing on all {@link Runnable}s that have been waiting.
     */
    public void start() {
        // The queues are flushed one kind at a time: all plain runnables first, then externally
        // deferred, then internally deferred. Order is kept within each kind, but not across
        // kinds.
        if (!started.get()) {
            synchronized (started) {
                if (!started.get()) {
                    for (Runnable runnable : awaiting) {
                        manager.execute(runnable);
                    }
                    for (Runnable runnable : awaitingExternallyDeferred) {
                        manager.executeExternallyDeferred(runnable);
                    }
                    for (Runnable runnable : awaitingInternallyDeferred) {
                        manager.executeInternallyDeferred(runnable);
                    }
                    // Set only after the queues are flushed, so no new runnable can reach the
                    // manager ahead of a queued one. Later calls to start() do nothing.
                    started.set(true);
                }
            }
        }
    }

}
