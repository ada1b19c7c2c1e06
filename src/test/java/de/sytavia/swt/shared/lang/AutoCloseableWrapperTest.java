/*
 * Tests AutoCloseableWrapper on two points. Close reaches the held value only once, until set
 * supplies a new one. A failure in close is rethrown as the declared type when it is one, and
 * otherwise wrapped in a RuntimeException.
 */
package de.sytavia.swt.shared.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * J8: the closeable holder.
 */
public class AutoCloseableWrapperTest {

    @Test
    public void closesTheValueOnce() throws IOException {
        AtomicInteger closed = new AtomicInteger();
        AutoCloseableWrapper<AutoCloseable, IOException> wrapper = new AutoCloseableWrapper<>(IOException.class, closed::incrementAndGet);
        wrapper.close();
        // The second close must not reach the value again; after set the new value is closed,
        // raising the count from 1 to 2.
        wrapper.close();
        assertEquals(1, closed.get());
        wrapper.set(closed::incrementAndGet);
        wrapper.close();
        assertEquals(2, closed.get());
    }

    @Test
    public void rethrowsTheDeclaredTypeAndAnyOtherCheckedOneUnchecked() {
        final IOException io = new IOException("io");
        try (AutoCloseableWrapper<AutoCloseable, IOException> wrapper = new AutoCloseableWrapper<>(IOException.class, () -> {
            throw io;
        })) {
            // closed at the end of the block
        } catch (IOException e) {
            // The same IOException instance must arrive, not a copy or a wrapper.
            assertSame(io, e);
        }
        final Exception other = new Exception("other");
        // A plain checked Exception is not an IOException, so it must arrive as the cause of a
        // RuntimeException.
        try (AutoCloseableWrapper<AutoCloseable, IOException> wrapper = new AutoCloseableWrapper<>(IOException.class, () -> {
            throw other;
        })) {
            // closed at the end of the block
        } catch (IOException e) {
            fail();
        } catch (RuntimeException e) {
            assertSame(other, e.getCause());
        }
    }
}
