/*
 * Tests that LogFactory picks commons-logging when it can load it and java.util.logging otherwise,
 * and that LogManager.reset keeps handlers while physicalReset removes them.
 */
package de.sytavia.swt.shared.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.sytavia.swt.shared.logging.jcl.JCLLogFactory;
import de.sytavia.swt.shared.logging.jdk.JDKLogFactory;
import de.sytavia.swt.shared.singlejar.TestJars;

import java.net.URLClassLoader;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * J7: the logging facade.
 */
public class LoggingTest {

    @Test
    public void takesCommonsLoggingWhenPresentElseJavaUtilLogging() throws Exception {
        // The returned logs are nested classes, so the chosen factory is identified through their
        // enclosing class.
        assertEquals(JCLLogFactory.class, LogFactory.get(LoggingTest.class).getClass().getEnclosingClass());
        // The isolated loader sees only LogFactory's own location, so commons-logging cannot be
        // loaded; the factory is compared by name since it comes from another loader.
        try (URLClassLoader withoutCommonsLogging = TestJars.isolated(TestJars.location(LogFactory.class))) {
            Object log = withoutCommonsLogging.loadClass(LogFactory.class.getName()).getMethod("get", String.class).invoke(null, "x");
            assertEquals(JDKLogFactory.class.getName(), log.getClass().getEnclosingClass().getName());
        }
    }

    @Test
    public void resetKeepsHandlersAndPhysicalResetDropsThem() {
        LogManager manager = new LogManager();
        Handler handler = new ConsoleHandler();
        Logger named = new Logger("de.sytavia.test", null) {
        };
        named.addHandler(handler);
        manager.addLogger(named);
        // After reset the handler must still be attached; only physicalReset empties the handler
        // list.
        manager.reset();
        assertArrayEquals(new Handler[] { handler }, named.getHandlers());
        manager.physicalReset();
        assertArrayEquals(new Handler[0], named.getHandlers());
    }
}
