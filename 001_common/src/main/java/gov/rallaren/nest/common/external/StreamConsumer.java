/*
 * Reads a child process's stream line by line on a thread of its own so the process does not block
 * on a full pipe. Lines collect in a list guarded by its own monitor, and getLines hands out
 * copies. The thread sets complete only on reaching end of stream and records any failure as an
 * IOException. Whether it ends or fails, it sets consumed under lock and wakes waiters, so
 * isConsumed can wait for it with a timeout.
 */
package gov.rallaren.nest.common.external;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class consumes an {@link InputStream} to make sure the child
 * process does not block on an "empty" buffer.
 */
class StreamConsumer implements StreamHandler {

    /**
     * Shared by all instances, so the threads are named StreamConsummer-0, StreamConsummer-1 and
     * so on.
     */
    private static final AtomicInteger counter = new AtomicInteger(0);

    private final BufferedReader bufferedReader;

    private final AtomicBoolean complete = new AtomicBoolean();

    /**
     * Read and written only while holding lock, which makes its value visible across threads.
     */
    private boolean consumed = false;

    private final AtomicReference<IOException> exception = new AtomicReference<>();

    private final List<String> lines = new ArrayList<>();

    private final Object lock = new Object();

    /**
     * Creates a {@link StreamConsumer} for a specific {@link InputStream}.
     * 
     * @param stream
     *            the {@link InputStream} to be consumed.
     */
    StreamConsumer(final InputStream stream) {
        bufferedReader = new BufferedReader(new InputStreamReader(stream));
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String line = null;
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        synchronized (lines) {
                            lines.add(line);
                        }
                    }
                    // Set before close, so a failing close leaves complete true with an exception
                    // recorded.
                    complete.set(true);
                    bufferedReader.close();
                } catch (IOException e) {
                    exception.set(e);
                } catch (Throwable e) {
                    exception.set(new IOException(e));
                } finally {
                    synchronized (lock) {
                        consumed = true;
                        lock.notifyAll();
                    }
                }
            }
        }, "StreamConsummer-" + counter.getAndIncrement());
        thread.start();
    }

    @Override
    public void close() throws IOException {
        bufferedReader.close();
    }

    @Override
    public IOException getException() {
        return exception.get();
    }

    @Override
    public List<String> getLines() {
        List<String> result;
        synchronized (lines) {
            // Copied under the same monitor the reader adds under, so the caller gets a stable
            // snapshot.
            result = new ArrayList<>(lines);
        }
        return result;
    }

    @Override
    public boolean isComplete() {
        return complete.get();
    }

    @Override
    public boolean isConsumed(final int timeout) throws InterruptedException {
        return isConsumed((long) timeout);
    }

    @Override
    public boolean isConsumed(final long timeout) throws InterruptedException {
        synchronized (lock) {
            if (consumed) {
                return true;
            }
            // Waits once with no loop, so a timeout or early wakeup returns consumed as it stands,
            // possibly false; a timeout of 0 waits until notified.
            lock.wait(timeout);
            return consumed;
        }
    }
}
