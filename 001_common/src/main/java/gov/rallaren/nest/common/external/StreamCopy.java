package gov.rallaren.nest.common.external;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class makes a separate thread to consume an input stream and
 * write it out to some output.
 */
class StreamCopy implements StreamHandler {

    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, allocated for each copy thread.
     */
    private static final int BUFFER_CAPACITY = 16 * 1024 * 1024;

    private static final int EOF = -1;

    private static final AtomicInteger counter = new AtomicInteger(0);

    private final AtomicBoolean complete = new AtomicBoolean();

    private ByteBuffer buffer;

    private boolean consumed = false;

    private final AtomicReference<IOException> exception = new AtomicReference<>();

    private final Object lock = new Object();

    /**
     * Creates a {@link StreamCopy} for an input and output stream.
     * This constructor will use a direct byte buffer where possible.
     * 
     * @param input
     *            the {@link InputStream} to be consumed.
     * @param output
     *            the {@link WritableByteChannel} to write the data
     *            out to.
     */
    StreamCopy(final InputStream input,
               final WritableByteChannel output) {
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    int count = 0;
                    byte[] array;
                    try {
                        // A direct buffer need not expose a backing array. If array() throws
                        // UnsupportedOperationException, a wrapped heap array is used instead,
                        // since InputStream.read needs an array.
                        buffer = ByteBuffer.allocateDirect(BUFFER_CAPACITY);
                        array = buffer.array();
                    } catch (UnsupportedOperationException e) {
                        //
                        // We will try a byte array instead
                        array = new byte[BUFFER_CAPACITY];
                        buffer = ByteBuffer.wrap(array);

                    }
                    while ((count = input.read(array)) != EOF) {
                        // Exposes exactly the count bytes just read into the shared array.
                        buffer.position(0);
                        buffer.limit(count);
                        //
                        // Make sure the entire buffer is written
                        // out.
                        while (buffer.hasRemaining()) {
                            output.write(buffer);
                        }
                    }
                    // The output channel is closed by this thread, which is why close() has
                    // nothing to do.
                    complete.set(true);
                    output.close();
                } catch (IOException e) {
                    exception.set(e);
                } catch (Throwable e) {
                    exception.set(new IOException(e));
                } finally {
                    // A copy that failed closes the channel here, so it is not left open.
                    if (!complete.get()) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                            // The failure of the copy itself is the one kept.
                        }
                    }
                    // Runs in finally, so waiters are released whether the copy succeeded or
                    // failed.
                    synchronized (lock) {
                        consumed = true;
                        lock.notifyAll();
                    }
                }
            }
        }, "StreamCopy-" + counter.getAndIncrement());
        thread.start();
    }

    /**
     * Creates a {@link StreamCopy} for an input and output stream.
     * 
     * @param input
     *            the {@link InputStream} to be consumed.
     * @param output
     *            the {@link OutputStream} to write the data out to.
     */
    StreamCopy(final InputStream input,
               final OutputStream output) {
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    int count = 0;
                    byte[] array = new byte[BUFFER_CAPACITY];
                    while ((count = input.read(array)) != EOF) {
                        // Flushed after each chunk so the output reflects the data as soon as it
                        // is read.
                        output.write(array, 0, count);
                        output.flush();
                    }
                    complete.set(true);
                    output.close();
                } catch (IOException e) {
                    exception.set(e);
                    // A copy that failed closes the output here, so it is not left open.
                    if (!complete.get()) {
                        try {
                            output.close();
                        } catch (IOException ignored) {
                            // The failure of the copy itself is the one kept.
                        }
                    }
                }
                synchronized (lock) {
                    consumed = true;
                    lock.notifyAll();
                }
            }
        }, "StreamCopy-" + counter.getAndIncrement());
        thread.start();
    }

    @Override
    public void close() throws IOException {
        // There is nothing to close always (it got closed at the end
        // of the consumption thread)
    }

    @Override
    public IOException getException() {
        return exception.get();
    }

    @Override
    public List<String> getLines() {
        // This handler keeps no lines; a new empty list is returned on each call.
        return new ArrayList<>(0);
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
            // Waits only once: returns false on timeout, and a timeout of 0 waits until the copy
            // thread finishes.
            lock.wait(timeout);
            return consumed;
        }
    }
}
