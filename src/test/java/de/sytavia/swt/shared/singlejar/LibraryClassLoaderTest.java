/*
 * Checks the child-first lookup of LibraryClassLoader against a parent whose jar holds NestedApp,
 * Ref, r.txt ("parent") and p.txt ("parent only"), while the loader's own jar holds NestedApp and
 * r.txt ("local"). Each test builds a loader whose two parent hooks are fixed predicates. It then
 * checks which loader defines each class, which copy getResource returns and in which order
 * getResources lists the copies. The three cases are no hooks at all, names taken from the parent
 * first, and names the parent must never supply.
 */
package de.sytavia.swt.shared.singlejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.NestedApp;
import sample.Ref;

/**
 * J4: child-first loading with parent-preferred and parent-ignored names.
 */
public class LibraryClassLoaderTest {

    /**
     * Gives each test fresh files for the two jars and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private URLClassLoader parent;
    private URL local;

    @Before
    public void setUp() throws Exception {
        Map<String, byte[]> parentEntries = TestJars.classes(NestedApp.class, Ref.class);
        parentEntries.put("r.txt", "parent".getBytes(StandardCharsets.UTF_8));
        parentEntries.put("p.txt", "parent only".getBytes(StandardCharsets.UTF_8));
        // The parent sees only the JDK and its own jar, not the test class path; otherwise it
        // would delegate to the application loader, which also has the sample classes, and Ref's
        // defining loader would not be this parent.
        parent = TestJars.isolated(TestJars.jar(tmp.newFile(), null, parentEntries).toURI().toURL());
        Map<String, byte[]> localEntries = TestJars.classes(NestedApp.class);
        localEntries.put("r.txt", "local".getBytes(StandardCharsets.UTF_8));
        // Ref is left out of this jar so that it can only come from the parent.
        local = TestJars.jar(tmp.newFile(), null, localEntries).toURI().toURL();
    }

    /**
     * Subclasses LibraryClassLoader so each test decides per resource name whether the parent is
     * asked first or never asked; the local jar is added only after construction.
     */
    private LibraryClassLoader loader(final Predicate<String> preferred, final Predicate<String> ignored) {
        LibraryClassLoader loader = new LibraryClassLoader(new URLHandler(new Memory()), parent) {
            @Override
            protected boolean isParentPreferred(String resource) {
                return preferred.test(resource);
            }

            @Override
            protected boolean isParentIgnored(String resource) {
                return ignored.test(resource);
            }
        };
        loader.addURL(local);
        return loader;
    }

    /**
     * Reads every resource of that name in the order the enumeration yields, so tests can check
     * whether the local or the parent copy comes first.
     */
    private static List<String> texts(java.lang.ClassLoader loader, String name) throws IOException {
        List<String> texts = new ArrayList<>();
        for (URL u : Collections.list(loader.getResources(name))) {
            texts.add(TestJars.text(u));
        }
        return texts;
    }

    @Test
    public void looksLocallyBeforeTheParent() throws Exception {
        try (LibraryClassLoader loader = loader(r -> false, r -> false)) {
            // NestedApp exists in both jars and is defined locally, while Ref exists only in the
            // parent and is found there as the fallback.
            assertSame(loader, loader.loadClass(NestedApp.class.getName()).getClassLoader());
            assertSame(parent, loader.loadClass(Ref.class.getName()).getClassLoader());
            assertEquals("local", TestJars.text(loader.getResource("r.txt")));
            assertEquals("parent only", TestJars.text(loader.getResource("p.txt")));
            // getResources lists the local copy before the parent's.
            assertEquals(Arrays.asList("local", "parent"), texts(loader, "r.txt"));
        }
    }

    @Test
    public void takesPreferredNamesFromTheParentFirst() throws Exception {
        // The predicate gets slash-separated names: a "sample/" prefix is enough to send the
        // NestedApp class lookup to the parent.
        try (LibraryClassLoader loader = loader(r -> r.startsWith("sample/") || r.equals("r.txt"), r -> false)) {
            assertSame(parent, loader.loadClass(NestedApp.class.getName()).getClassLoader());
            assertEquals("parent", TestJars.text(loader.getResource("r.txt")));
            // A preferred name also reverses the getResources order.
            assertEquals(Arrays.asList("parent", "local"), texts(loader, "r.txt"));
        }
    }

    @Test
    public void neverTakesIgnoredNamesFromTheParent() throws Exception {
        // The "sample" prefix matches class names both as resource paths and in dotted form, and
        // every .txt name is ignored.
        try (LibraryClassLoader loader = loader(r -> false, r -> r.startsWith("sample") || r.endsWith(".txt"))) {
            assertSame(loader, loader.loadClass(NestedApp.class.getName()).getClassLoader());
            try {
                // Ref exists only in the parent, so ignoring the parent leaves it unfound.
                loader.loadClass(Ref.class.getName());
                fail();
            } catch (ClassNotFoundException expected) {
            }
            assertEquals(null, loader.getResource("p.txt"));
            // Only the local copy of r.txt remains.
            assertEquals(Collections.singletonList("local"), texts(loader, "r.txt"));
        }
    }
}
