/*
 * Writes a module list with Module.dump, packs it into a jar beside the module entries it names
 * and reads it back through PureURLContainerAccessor. One test checks that name, size and digest
 * survive the round trip in the written order. The other checks that a malformed list line fails
 * with its line number, counted from 1, in the message of the exception's cause.
 */
package de.sytavia.swt.shared.singlejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J3: a module list written by Module.dump and read back by an accessor.
 */
public class ModuleListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * ClassLoader here is the package's own class, which shadows java.lang.ClassLoader; the
     * accessor opens the jar's root as a "jar:...!/" URL.
     */
    private PureURLContainerAccessor accessor(byte[] list, Map<String, byte[]> modules) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>(modules);
        entries.put(ClassLoader.MODULE_LIST_RESOURCE, list);
        URL container = TestJars.jar(tmp.newFile(), null, entries).toURI().toURL();
        return new PureURLContainerAccessor(new URL("jar:" + container + "!/"));
    }

    @Test
    public void writtenListReadsBack() throws Exception {
        byte[] a = "first module".getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[100000];
        Arrays.fill(b, (byte) 7);
        // Module reads its whole stream to get the size and an MD5 digest, which is written as
        // URL-safe Base64, as the next two lines check.
        Module ma = new Module("a.jar", new ByteArrayInputStream(a));
        assertEquals(a.length, ma.size);
        assertEquals(Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(a)), ma.digestHash);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The names keep the order given to dump, which the loop below relies on when it walks the
        // modules in the same order.
        Module.dump(out, Arrays.asList(ma, new Module("lib/b.jar", new ByteArrayInputStream(b))));
        Map<String, byte[]> modules = new LinkedHashMap<>();
        modules.put("a.jar", a);
        modules.put("lib/b.jar", b);
        try (PureURLContainerAccessor accessor = accessor(out.toByteArray(), modules)) {
            for (Map.Entry<String, byte[]> expected : modules.entrySet()) {
                Module m = accessor.next();
                assertEquals(expected.getKey(), m.name);
                assertEquals(expected.getValue().length, m.size);
                // Rehashing the entry that getModuleURL opens ties each listed digest to the bytes
                // actually stored.
                Module read = new Module(m.name, accessor.getModuleURL(m).openStream());
                assertEquals(read.digestHash, m.digestHash);
            }
            // After the two listed modules nothing remains.
            assertFalse(accessor.hasNext());
        }
    }

    @Test
    public void badLineFailsWithItsLineNumber() throws Exception {
        // A list line holds the digest, the size and the name, separated by tabs.
        String good = "AAAAAAAAAAAAAAAAAAAAAA==\t1\ta.jar\n";
        // The second line is bad in two ways in turn: a size that is not a number, and a missing
        // name.
        for (String list : new String[] { good + "AAAAAAAAAAAAAAAAAAAAAA==\tnine\tb.jar\n", good + "AAAAAAAAAAAAAAAAAAAAAA==\t9\n" }) {
            try (PureURLContainerAccessor accessor = accessor(list.getBytes(StandardCharsets.UTF_8), new LinkedHashMap<>())) {
                assertEquals("a.jar", accessor.next().name);
                // fail throws an AssertionError, which the RuntimeException catch below does not
                // swallow, so a bad line that reads without error fails the test.
                fail("read " + accessor.next());
            } catch (RuntimeException e) {
                assertTrue(e.toString(), e.getCause().getMessage().contains("of the line 2"));
            }
        }
    }
}
