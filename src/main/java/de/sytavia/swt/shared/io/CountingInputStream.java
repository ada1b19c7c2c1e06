/*
 * Wraps a stream and keeps a running total of the bytes its reads actually return.
 */
package de.sytavia.swt.shared.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read through it.
 */
public class CountingInputStream extends FilterInputStream {

    private long count;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // At end of stream read returns -1, which is not counted.
        if (b >= 0) {
            count++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // A result of -1 at end of stream, or 0 for a zero-length request, leaves the total
        // unchanged.
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public long getCount() {
        return count;
    }
}
