/*
 * Builds a container jar holding Ref, a nested module jar and the module list written by
 * Module.dump. The module jar holds NestedApp, a data file and a manifest version. The test then
 * checks that ClassLoader defines NestedApp itself and reads its package version. It also checks
 * that the loader serves the data file through a URL of URLHandler.PROTOCOL and leaves one file in
 * the store directory.
 */
package de.sytavia.swt.shared.singlejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.NestedApp;
import sample.Ref;

/**
 * J2: a container's nested modules loaded through "singlejar:" URLs.
 */
public class ClassLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loadsClassesResourcesAndPackageAttributesOfNestedModules() throws Exception {
        Map<String, byte[]> module = TestJars.classes(NestedApp.class);
        module.put("sample/data.txt", "nested data".getBytes(StandardCharsets.UTF_8));
        byte[] moduleJar = TestJars.read(
                TestJars.jar(tmp.newFile("module.jar"), "Implementation-Version: 7.7\n", module));
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        // The list describes module.jar by its name and its bytes; it is stored under
        // MODULE_LIST_RESOURCE, where the loader looks for it.
        Module.dump(list, Collections.singletonList(new Module("module.jar", new ByteArrayInputStream(moduleJar))));
        Map<String, byte[]> container = TestJars.classes(Ref.class);
        container.put(ClassLoader.MODULE_LIST_RESOURCE, list.toByteArray());
        container.put("module.jar", moduleJar);
        File store = tmp.newFolder("store");

        try (URLClassLoader outer = TestJars.isolated(TestJars.jar(tmp.newFile("container.jar"), null, container).toURI().toURL())) {
            // The loader gets a class of the container, loaded by the isolated outer loader, and a
            // TemporaryFiles store in the test's folder.
            ClassLoader loader = new ClassLoader(outer.loadClass(Ref.class.getName()), new TemporaryFiles(store, "test"));
            try {
                Class<?> c = loader.loadClass(NestedApp.class.getName());
                assertSame(loader, c.getClassLoader());
                assertEquals("7.7", c.getPackage().getImplementationVersion());
                assertEquals(URLHandler.PROTOCOL, loader.getResource("sample/data.txt").getProtocol());
                assertEquals("nested data", TestJars.text(loader.getResource("sample/data.txt")));
                // Loading from the module must leave exactly one file in the store.
                assertEquals(1, store.list().length);
            } finally {
                // Closing in finally ensures the loader is closed even when an assertion fails.
                loader.close();
            }
        }
    }
}
