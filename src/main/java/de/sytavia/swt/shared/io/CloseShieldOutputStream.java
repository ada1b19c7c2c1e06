package de.sytavia.swt.shared.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes on to its target; closing it only flushes, so the target stays open for its owner.
 */
public class CloseShieldOutputStream extends FilterOutputStream {

    public CloseShieldOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * FilterOutputStream writes an array one byte at a time. This passes it on in one call.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        // The target is never closed here, and each call to close flushes again.
        flush();
    }
}
