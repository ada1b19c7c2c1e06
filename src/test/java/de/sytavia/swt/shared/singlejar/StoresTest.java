/*
 * Builds nested-container stores from option strings with NestedContainerFactoryParser and checks
 * that each one serves r.txt ("content") from a small m.jar module. setUp writes the jar, computes
 * its Module from the bytes and points the parser's temporary directory at a test folder, which
 * the tests then inspect. The tests cover the parsing and rejection of option strings, the memory
 * store with its size limit and fallback, and when a reusable temporary copy is kept or rewritten.
 */
package de.sytavia.swt.shared.singlejar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The stores of nested modules and the parsing of their settings.
 */
public class StoresTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File tmpDir;
    private File moduleFile;
    private URL moduleUrl;
    private Module module;
    private NestedContainerFactoryParser parser;

    @Before
    public void setUp() throws Exception {
        // Every store in these tests writes under this folder, so its content can be asserted.
        tmpDir = tmp.newFolder("store");
        Map<String, byte[]> entries = TestJars.classes();
        entries.put("r.txt", "content".getBytes(StandardCharsets.UTF_8));
        moduleFile = TestJars.jar(tmp.newFile("m.jar"), null, entries);
        moduleUrl = moduleFile.toURI().toURL();
        try (FileInputStream in = new FileInputStream(moduleFile)) {
            // The Module takes its size and digest from the jar's bytes, and read() and the stores
            // rely on these matching the file at moduleUrl.
            module = new Module("m.jar", in);
        }
        // Overriding getTempDir keeps each parsed file store inside the test folder.
        parser = new NestedContainerFactoryParser(StoresTest.class, "m") {
            @Override
            protected File getTempDir() {
                return tmpDir;
            }
        };
    }

    /**
     * Opens r.txt through a container that the store creates for the module, and closes the
     * container before returning the text.
     */
    private String read(NestedContainerFactory store, Module m) throws IOException {
        try (NestedContainer c = store.create(moduleUrl, m)) {
            return new String(TestJars.read(c.open(moduleUrl, "r.txt").getInputStream()), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void parserBuildsEachStoreAndRejectsBadOptions() throws Exception {
        assertTrue(parser.parse("tempFile") instanceof TemporaryFiles);
        try {
            // Without an overridden getModuleId this parser cannot build a reusable store, and its
            // message says so.
            parser.parse("reusableTempFile");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no implementation-version"));
        }
        NestedContainerFactoryParser versioned = new NestedContainerFactoryParser(StoresTest.class, "m") {
            @Override
            protected String getModuleId() {
                // With a module id of "7" the same option parses.
                return "7";
            }
        };
        assertTrue(versioned.parse("reusableTempFile") instanceof ReusableTemporaryFiles);
        // Each differs from the accepted forms: an unknown name, a non-numeric limit, a limit with
        // no fallback store named, and a non-numeric compression level.
        for (String bad : new String[] { "disk", "memory_x", "memory(compression=1)_5", "memory(compression=x)" }) {
            try {
                parser.parse(bad);
                fail(bad);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("unsupported"));
            }
        }
    }

    @Test
    public void memoryReadsBackAtEachCompressionAndHandsLargeModulesToItsFallback() throws Exception {
        // Compression levels 0 and 9 both read back, and spaces inside the parentheses are
        // accepted.
        for (String s : new String[] { "memory", "memory(compression=0)", "memory( compression = 9 )" }) {
            assertEquals(s, "content", read(parser.parse(s), module));
        }
        // The form is store(options)_limit_fallback, so modules above the limit of 1 go to the
        // tempFile store.
        NestedContainerFactory limited = parser.parse("memory(compression=0)_1_tempFile");
        // This module only declares a 2 MiB size while its content is still m.jar, so the store
        // choice rests on the declared size alone: 2 MiB is above the limit, and the real m.jar is
        // below it.
        Module big = new Module("big.jar", 2 * 1024 * 1024, module.digestHash);
        assertTrue(limited.create(moduleUrl, big) instanceof AbstractTemporaryFiles.FileBasedNestedContainer);
        assertFalse(limited.create(moduleUrl, module) instanceof AbstractTemporaryFiles.FileBasedNestedContainer);
        assertEquals("content", read(limited, big));
        // The fallback leaves no file behind in the store folder.
        assertArrayEquals(new String[0], tmpDir.list());
    }

    @Test
    public void reusableTempFileKeepsTheRightContentAndRewritesAWrongOne() throws Exception {
        // The copy lands under the temporary folder, then the user name, then the id, and keeps
        // the module's name.
        ReusableTemporaryFiles store = new ReusableTemporaryFiles(tmpDir, "id");
        File copy = new File(new File(new File(tmpDir, System.getProperty("user.name")), "id"), "m.jar");
        assertEquals("content", read(store, module));
        byte[] expected = TestJars.read(moduleFile);
        assertArrayEquals(expected, TestJars.read(copy));

        // A set timestamp that survives the next read shows that a copy with the right content is
        // reused, not rewritten.
        assertTrue(copy.setLastModified(1000000000L));
        assertEquals("content", read(store, module));
        assertEquals(1000000000L, copy.lastModified());

        // Zeros of the same length keep the size but change the content, so only a content check
        // can catch them; the next read must restore the original bytes.
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write(new byte[expected.length]);
        }
        assertEquals("content", read(store, module));
        assertArrayEquals(expected, TestJars.read(copy));
    }
}
