/*
 * Checks the ServImg facade in several ways. Its factories return objects defined by an
 * ImgServLoader. Making a connector starts a keep-alive thread that
 * finishImagingServiceKeepAliveThread stops, and a missing file becomes a BlueLineException. TAF
 * nodes are shared across equivalent URL spellings, and blank input gives none. With the loader
 * property set to "off", the implementation comes from the thread's context loader instead. The
 * second test loads ServImg afresh in isolated loaders, so its static initialisation runs while
 * that property is set.
 */
package com.sytavia.sedna.client.bluelineimpl.imagingservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.imagingservice.IImagingServiceConnector;
import com.sytavia.blueline.imagingservice.TargetFormat;

import de.sytavia.swt.shared.singlejar.TestJars;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import org.junit.Test;

/**
 * J6: the facade's factories.
 */
public class ServImgTest {

    /**
     * findPositionWithLoaderOff sets this property to "off" and clears it again in its finally
     * block.
     */
    private static final String LOADER_PROPERTY = "com.sytavia.sedna.client.bluelimeimpl.imagingservice.loader";

    /**
     * Looks for a live thread by its exact name; called before and after the finish call.
     */
    private static boolean keepAliveRuns() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("ImagingServiceKeepAliveThread") && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void factoriesBuildTheImplementationThroughImgServLoader() throws Exception {
        Object properties = ServImg.getRenderPropertiesInstance(300, 10, 20, Collections.singletonList(TargetFormat.PNG));
        assertTrue(properties.getClass().getClassLoader() instanceof ImgServLoader);
        assertEquals("RenderProperties[300, 10, 20, [PNG]]", properties.toString());

        ISession session = new ISession() {
        };
        // The document part is null; the assertions check only the text form and the keep-alive
        // thread.
        IImagingServiceConnector connector = ServImg.getImagingServiceConnectorInstance(session, null);
        assertTrue(connector.toString().startsWith("ImagingServiceConnector[" + session));
        // The thread must be running once a connector exists and must be gone as soon as finish
        // returns.
        assertTrue(keepAliveRuns());
        ServImg.finishImagingServiceKeepAliveThread();
        assertFalse(keepAliveRuns());

        try {
            ServImg.getImagingServiceConnectorInstance(null, session, new File("no-such-file.pdf"));
            fail();
        } catch (BlueLineException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("cannot open"));
        }

        // Surrounding blanks, the letter case of scheme and host, and a trailing slash must not
        // change the cached node; blank input gives null.
        Object node = ServImg.getTAFNode("http://Imaging.example/taf");
        assertEquals("TAFNode[http://Imaging.example/taf]", node.toString());
        assertSame(node, ServImg.getTAFNode(" HTTP://imaging.example/taf/ "));
        assertNull(ServImg.getTAFNode("  "));
    }

    /** Calls getFindPositionInstance of a ServImg initialised with the loader off and the given context loader. */
    private static Object findPositionWithLoaderOff(URLClassLoader context) throws Exception {
        // The previous context loader is saved first and restored in finally together with
        // clearing the property, so a failure leaks neither into later tests.
        Thread thread = Thread.currentThread();
        java.lang.ClassLoader previous = thread.getContextClassLoader();
        System.setProperty(LOADER_PROPERTY, "off");
        thread.setContextClassLoader(context);
        try {
            // Class.forName with initialize true runs ServImg's static initialisation inside the
            // given loader while the property is "off".
            Method m = Class.forName(ServImg.class.getName(), true, context).getMethod("getFindPositionInstance", int.class, int.class);
            return m.invoke(null, 1, 2);
        } finally {
            thread.setContextClassLoader(previous);
            System.clearProperty(LOADER_PROPERTY);
        }
    }

    @Test
    public void loaderOffTakesTheContextLoader() throws Exception {
        URL classes = TestJars.location(ServImg.class);
        URL[] hostClassPath = { classes, TestJars.location(BlueLineException.class), TestJars.location(org.apache.commons.logging.Log.class) };
        // The stub implementation jar lies beside the compiled classes; withImpl adds it on top of
        // the isolated host class path.
        URL impl = new URL(classes, "imagingservice-impl-stub.jar");
        try (URLClassLoader host = TestJars.isolated(hostClassPath);
                URLClassLoader withImpl = new URLClassLoader(new URL[] { impl }, host)) {
            Object position = findPositionWithLoaderOff(withImpl);
            assertEquals("BlFindPosition[1, 2]", position.toString());
            assertSame(withImpl, position.getClass().getClassLoader());
        }
        // Without the implementation jar the factory must fail with a BlueLineException caused by
        // ClassNotFoundException, which reflection wraps in an InvocationTargetException.
        try (URLClassLoader host = TestJars.isolated(hostClassPath)) {
            findPositionWithLoaderOff(host);
            fail();
        } catch (InvocationTargetException e) {
            // Compared by name because this exception class was loaded by the isolated loader, not
            // the test's own.
            assertEquals(BlueLineException.class.getName(), e.getTargetException().getClass().getName());
            assertTrue(e.getTargetException().getCause() instanceof ClassNotFoundException);
        }
    }
}
