/*
 * Tests three things about ImgServLoader: it defines the nested implementation's classes itself,
 * its parent-ignore and parent-prefer rules combine built-in defaults with system properties under
 * PREFIX, and it orders the URLs it assembles in a fixed way. After each test clearProperties
 * removes whatever a test set, so the next loader sees only the defaults. Every loader is created
 * in try-with-resources and is therefore closed at the end of its block.
 */
package com.sytavia.sedna.client.bluelineimpl.imagingservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.sytavia.swt.shared.singlejar.TestJars;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.Ref;

/**
 * J5: the imaging service's loader.
 */
public class ImgServLoaderTest {

    /**
     * Prefix of the system properties the loader reads; clearProperties removes every property
     * that starts with it.
     */
    private static final String PREFIX = "com.sytavia.sedna.client.bluelimeimpl.imagingservice.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearProperties() {
        // stringPropertyNames returns a set not backed by the properties, so clearing entries
        // inside the loop does not disturb the iteration.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(PREFIX)) {
                System.clearProperty(name);
            }
        }
    }

    @Test
    public void loadsTheNestedImplementation() throws Exception {
        try (ImgServLoader loader = new ImgServLoader()) {
            Class<?> c = loader.loadClass("com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl.TAFNode");
            // The class must be defined by this loader, not by a parent that might also see it.
            assertSame(loader, c.getClassLoader());
        }
    }

    @Test
    public void rulesTakeDefaultsAndProperties() throws Exception {
        try (ImgServLoader loader = new ImgServLoader()) {
            // Both the resource form with slashes and the class-name form with dots must match the
            // springframework ignore rule.
            assertTrue(loader.isParentIgnored("org/springframework/X.class"));
            assertTrue(loader.isParentIgnored("org.springframework.context.X"));
            assertTrue(loader.isParentIgnored("META-INF/services/x"));
            assertFalse(loader.isParentIgnored("org/apache/commons/logging/Log.class"));
            assertTrue(loader.isParentPreferred("org/apache/commons/logging/Log.class"));
            assertFalse(loader.isParentPreferred("com/x/Y.class"));
        }
        // prepend and append add to the default preferParent list, so commons-logging still
        // matches below; ignoreParent replaces the defaults, so springframework is no longer
        // ignored.
        System.setProperty(PREFIX + "loader.preferParent.prepend", "x/.*");
        System.setProperty(PREFIX + "loader.preferParent.append", "y/.*");
        System.setProperty(PREFIX + "loader.ignoreParent", "z/.*");
        try (ImgServLoader loader = new ImgServLoader()) {
            assertTrue(loader.isParentPreferred("x/A.class"));
            assertTrue(loader.isParentPreferred("y/B.class"));
            assertTrue(loader.isParentPreferred("org/apache/commons/logging/Log.class"));
            assertTrue(loader.isParentIgnored("z/C.class"));
            assertFalse(loader.isParentIgnored("org/springframework/X.class"));
        }
    }

    @Test
    public void addsLibrariesBeforeNeighboursBeforeNestedBeforeAppended() throws Exception {
        // ImgServLoader in a jar of its own, with the module list and the nested implementation, and x.ijar beside it
        File classes = new File(TestJars.location(ImgServLoader.class).toURI());
        // product.jar gets the loader's classes, the META-INF tree holding the module list and the
        // nested implementation jar, so the loader finds its module inside the jar it came from.
        Map<String, byte[]> entries = TestJars.classes(ImgServLoader.class);
        TestJars.addTree(entries, classes, "META-INF");
        entries.put("imagingservice-impl-stub.jar", TestJars.read(new File(classes, "imagingservice-impl-stub.jar")));
        File dir = tmp.newFolder();
        File product = TestJars.jar(new File(dir, "product.jar"), null, entries);
        // x.ijar lies in the same directory as product.jar; the test expects it on the loader's
        // path as a neighbour.
        File neighbour = TestJars.jar(new File(dir, "x.ijar"), null, TestJars.classes(Ref.class));
        File before = tmp.newFile("before.jar");
        File after = tmp.newFile("after.jar");
        // The leading separator and the doubled trailing one create empty entries; the expected
        // total of four URLs requires empty entries to be skipped.
        System.setProperty(PREFIX + "libraries.before", File.pathSeparator + before.getPath());
        System.setProperty(PREFIX + "libraries.after", after.getPath() + File.pathSeparator + File.pathSeparator);

        try (URLClassLoader isolated = TestJars.isolated(product.toURI().toURL(), classes.toURI().toURL(),
                TestJars.location(org.apache.commons.logging.Log.class));
                URLClassLoader loader = (URLClassLoader) isolated.loadClass(ImgServLoader.class.getName()).getConstructor().newInstance()) {
            List<String> urls = new ArrayList<>();
            for (URL u : loader.getURLs()) {
                urls.add(u.toExternalForm());
            }
            // The expected order is before.jar, the neighbour x.ijar, the nested implementation as
            // a "singlejar:" URL, then after.jar.
            assertEquals(4, urls.size());
            assertEquals(Arrays.asList(before.toURI().toString(), neighbour.toURI().toString(), after.toURI().toString()),
                    Arrays.asList(urls.get(0), urls.get(1), urls.get(3)));
            assertTrue(urls.get(2), urls.get(2).startsWith("singlejar:") && urls.get(2).endsWith("/imagingservice-impl-stub.jar!/"));
            // The assertion requires the loader itself, not its isolated parent, to define Ref,
            // which x.ijar holds.
            assertSame(loader, loader.loadClass(Ref.class.getName()).getClassLoader());
        }
    }
}
