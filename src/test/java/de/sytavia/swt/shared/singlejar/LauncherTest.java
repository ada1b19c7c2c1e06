/*
 * Builds a single jar whose Main-Class is the singlejar ClassLoader, holding the compiled "de"
 * package tree and a nested app.jar. Each test starts it as a separate "java -jar" process and
 * checks the exit code and merged output. The tests cover three cases: launching the nested main
 * class with both container factories, listing a missing Class-Path library, and the messages for
 * a bad option and an absent main-class attribute.
 */
package de.sytavia.swt.shared.singlejar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sample.NestedApp;

/**
 * J1: the launcher started as "java -jar" on a single jar.
 */
public class LauncherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File singleJar(String manifest) throws Exception {
        // The folder name holds a space and a '#', so the jar's path contains characters that must
        // be escaped in a URL.
        File dir = tmp.newFolder("a b#c");
        Map<String, byte[]> entries = TestJars.addTree(TestJars.classes(), new File(TestJars.location(ClassLoader.class).toURI()), "de");
        entries.put("app.jar", TestJars.read(
                TestJars.jar(tmp.newFile("app.jar"), null, TestJars.classes(NestedApp.class))));
        return TestJars.jar(new File(dir, "single.jar"), "Main-Class: " + ClassLoader.class.getName() + "\n" + manifest, entries);
    }

    /** Runs java with the options, then -jar and the arguments; returns the exit code and the output. */
    private String[] run(File jar, String... optionsThenArgs) throws IOException, InterruptedException {
        java.util.List<String> command = new java.util.ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Keep the launcher's temporary copies in the test's folder.
        command.add("-Djava.io.tmpdir=" + tmp.getRoot());
        int i = 0;
        // Leading "-D" arguments go before -jar as JVM options; the first other argument and all
        // after it follow the jar as program arguments.
        while (i < optionsThenArgs.length && optionsThenArgs[i].startsWith("-D")) {
            command.add(optionsThenArgs[i++]);
        }
        command.add("-jar");
        command.add(jar.getPath());
        while (i < optionsThenArgs.length) {
            command.add(optionsThenArgs[i++]);
        }
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Standard error is merged into the output, which is read fully before waitFor so the
        // child cannot block on a full pipe.
        String out = new String(TestJars.read(p.getInputStream()), StandardCharsets.UTF_8);
        // Index 0 holds the exit code as text, index 1 the output.
        return new String[] { Integer.toString(p.waitFor()), out };
    }

    @Test
    public void launchesTheNestedMainClassWithItsArguments() throws Exception {
        File jar = singleJar(ClassLoader.MAIN_CLASS_ATTRIBUTE + ": " + NestedApp.class.getName() + "\n");
        for (String store : new String[] { "tempFile", "memory" }) {
            // "y z" is a single argument, so the expected output joins the two as "x,y z".
            String[] r = run(jar, "-Dsinglejar.containerFactory=" + store, "x", "y z");
            assertEquals(r[1], "0", r[0]);
            assertTrue(r[1], r[1].contains("args=x,y z loader=" + ClassLoader.class.getName()));
        }
    }

    @Test
    public void missingClassPathLibraryIsListedAndExitsWithOne() throws Exception {
        File jar = singleJar(ClassLoader.MAIN_CLASS_ATTRIBUTE + ": " + NestedApp.class.getName() + "\n"
                + ClassLoader.CLASS_PATH_ATTRIBUTE + ": lib/missing.jar app.jar\n");
        String[] r = run(jar);
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].contains("- missing.jar") && !r[1].contains("- app.jar") && !r[1].contains("args="));
    }

    @Test
    public void badOptionOrMissingMainClassEndsInItsOwnMessage() throws Exception {
        File jar = singleJar("");
        // "zip" must be rejected as a value of singlejar.accessor; the second run uses no options,
        // so it reaches the manifest's absent main-class attribute.
        String[] r = run(jar, "-Dsinglejar.accessor=zip");
        assertTrue(r[1], r[1].contains("invalid value \"zip\" of the system-property \"singlejar.accessor\""));
        r = run(jar);
        assertTrue(r[1], r[1].contains("has no attribute \"" + ClassLoader.MAIN_CLASS_ATTRIBUTE + "\""));
    }
}
