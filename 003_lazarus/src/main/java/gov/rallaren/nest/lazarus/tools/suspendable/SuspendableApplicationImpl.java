package gov.rallaren.nest.lazarus.tools.suspendable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is a basic implementation of a MutableApplication.
 *
 */
public class SuspendableApplicationImpl
    implements MutableApplication {

    /**
     * Constructs an instance.
     */
    public SuspendableApplicationImpl() {
    }

    /**
     * Constructs an instance.
     * 
     * @param suspend
     *            if true then the application will be constructed suspended
     */
    public SuspendableApplicationImpl(boolean suspend) {
        setSuspended(suspend);
    }

    @Override
    public final boolean isSuspended() {
        if (suspended.get()) {
            return true;
        }
        return false;
    }

    @Override
    public final void setSuspended(boolean suspend) {
        // An unchanged value returns early without locking or waking waiters.
        if (suspended.get() == suspend) {
            return;
        }
        // The flag is set and waiters notified under the same monitor that waitWhileSuspended
        // waits on. A waiter therefore cannot check the flag and then miss the wake-up.
        synchronized (suspended) {
            suspended.set(suspend);
            suspended.notifyAll();
        }
    }

    @Override
    public final void waitWhileSuspended() throws InterruptedException {
        synchronized (suspended) {
            // The flag is re-checked after every wake, which covers spurious wake-ups and a
            // re-suspend before the waiter runs.
            while (suspended.get()) {
                suspended.wait();
            }
        }
    }

    private final AtomicBoolean suspended = new AtomicBoolean();

}
