/*
 * Wraps an input stream so that every byte consumed through it is counted and reported to the
 * application's PerspectiveStatus under the given description. Construction starts a progress
 * entry sized by the expected length, each read, skip or reset updates it with the running total,
 * and close ends it. mark and reset keep the count in step with the stream position.
 */
package com.renlerex.saf.core;

import com.renlerex.util.extensions.ExtensionInterface;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Notifies client application through the Application perspective of how much data has been read
 * through this stream
 */
@ExtensionInterface
public class PerspectiveStatusInputStream extends FilterInputStream {

    private int bytesRead = 0;
    private int markPosition = 0;
    private String progressName = null;
    private PerspectiveStatus status = Application.getApplication().getStatus();

    public PerspectiveStatusInputStream(final String description, long expectedSize, final InputStream in) {
        super(in);
        this.progressName = description;
        // A negative size means unknown, so the bytes available right now are used instead, or 0
        // if that query fails.
        if (expectedSize < 0) {
            try {
                expectedSize = in.available();
            }
            catch (final IOException e) {
                expectedSize = 0;
            }
        }
        status.startProgress(description, (int) expectedSize);
    }

    public PerspectiveStatusInputStream(final String description, final InputStream in) {
        this(description, -1, in);
    }

    @Override
    public int read() throws IOException {
        final int read = in.read();
        // -1 marks end of stream and is not counted.
        if (read >= 0) {
            status.updateProgress(progressName, ++bytesRead);
        }
        return read;
    }

    @Override
    public int read(final byte[] b) throws IOException {
        // Calls the wrapped stream directly rather than super.read(b), since FilterInputStream
        // would route that through read(b, off, len) and count the bytes twice.
        final int read = in.read(b);
        if (read > 0) {
            bytesRead += read;
            status.updateProgress(progressName, bytesRead);
        }
        return read;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int read = in.read(b, off, len);
        if (read > 0) {
            bytesRead += read;
            status.updateProgress(progressName, bytesRead);
        }
        return read;
    }

    @Override
    public long skip(final long n) throws IOException {
        final long skipped = in.skip(n);
        if (skipped > 0) {
            bytesRead += skipped;
            status.updateProgress(progressName, bytesRead);
        }

        return skipped;
    }

    @Override
    public void close() {
        try {
            in.close();
            // Progress ends only after the wrapped stream closes without error.
            status.endProgress(progressName);
        }
        catch (Throwable t) {
            // close() here declares no IOException, so any failure is rethrown unchecked through
            // sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    @Override
    public synchronized void mark(final int readlimit) {
        in.mark(readlimit);
        // Remembers the count at the mark so reset can roll it back with the stream.
        markPosition = bytesRead;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        // If in.reset() throws, this line is skipped and the count stays unchanged.
        bytesRead = markPosition;
        status.updateProgress(progressName, bytesRead);
    }

    // Rethrows the given throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through undeclared;
        // the return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
