/*
 * Wraps an input stream and echoes every byte it reads to a dump stream. The dump is appended to
 * the named file, or goes to System.out when no name is given or the file cannot be opened. Each
 * read variant prints the bytes as chars and counts them, and once the count exceeds lineWidth a
 * newline is written before the next byte. close closes the wrapped stream, ends the current line
 * and closes the dump unless it is System.out.
 */
package com.renlerex.sae.cad;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

class LoggingInputStream extends FilterInputStream {

    /**
     * Shared by all read variants, so line breaking carries on across calls.
     */
    private int charsWritten = 0;
    private PrintStream dump = System.out;
    private final int lineWidth;

    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING",
            justification = "Keep default encoding system dependent")
    LoggingInputStream(InputStream input, String filename, int lineWidth) {
        super(input);
        this.lineWidth = lineWidth;
        if (filename != null) {
            try {
                // Opened in append mode, so earlier sessions' output is kept.
                dump = new PrintStream(new FileOutputStream(filename, true));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int read() throws IOException {
        int c = super.read();
        if (c == -1) {
            return c;
        }
        // With lineWidth 80, the newline comes before the 82nd byte, so each full line holds 81
        // chars.
        if (charsWritten > lineWidth) {
            dump.print('\n');
            charsWritten = 0;
        }
        dump.print((char) c);
        charsWritten++;
        return c;
    }

    @Override
    public int read(byte[] inbuf) throws IOException {
        // Reads from the wrapped stream directly. FilterInputStream's read(byte[]) would forward
        // to the overridden three-argument read, and every byte would be logged twice.
        int bytesRead = in.read(inbuf);

        // At end of stream bytesRead is -1, so nothing is logged and -1 is returned.
        for (int i = 0; i < bytesRead; i++) {
            if (charsWritten > lineWidth) {
                dump.print('\n');
                charsWritten = 0;
            }

            dump.print((char) inbuf[i]);
            charsWritten++;
        }
        return bytesRead;
    }

    @Override
    public int read(byte[] inbuf, int offset, int len) throws IOException {
        int bytesRead = super.read(inbuf, offset, len);

        // Only the filled range from offset to offset + bytesRead is logged.
        for (int i = offset; i < offset + bytesRead; i++) {
            if (charsWritten > lineWidth) {
                dump.print('\n');
                charsWritten = 0;
            }

            dump.print((char) inbuf[i]);
            charsWritten++;
        }
        return bytesRead;
    }

    @Override
    public void close() throws IOException {
        super.close();
        dump.print('\n');
        charsWritten = 0;
        // System.out stays open for the rest of the program.
        if (dump != System.out) {
            dump.close();
        }
    }
}
