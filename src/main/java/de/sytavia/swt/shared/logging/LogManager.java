package de.sytavia.swt.shared.logging;

/**
 * java.util.logging LogManager whose {@link #reset()} is ignored; {@link #physicalReset()} performs the actual reset.
 */
public class LogManager extends java.util.logging.LogManager {

    /**
     * reset() is a no-op so configuration and handlers survive calls to LogManager.reset().
     */
    @Override
    public void reset() throws SecurityException {
        // intentionally ignored
    }

    public void physicalReset() {
        super.reset();
    }
}
