package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Builds the jars and class loaders that the tests load from.
 */
public final class TestJars {

    private TestJars() {
    }

    /** Entries holding the class files of the given classes. */
    public static Map<String, byte[]> classes(Class<?>... classes) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (Class<?> c : classes) {
            // From the binary name, so a nested class keeps its '$': a.b.C$D gives a/b/C$D.class.
            String name = c.getName().replace('.', '/') + ".class";
            // Reads the class file from the loader that defined the class.
            entries.put(name, read(c.getClassLoader().getResourceAsStream(name)));
        }
        return entries;
    }

    /** Adds the files under root/dir as entries named by their path below root. */
    public static Map<String, byte[]> addTree(Map<String, byte[]> entries, File root, String dir) throws IOException {
        File[] files = new File(root, dir).listFiles();
        for (File f : files) {
            // Names always use '/', whatever the platform: with dir "a", the file root/a/b/c.txt
            // becomes "a/b/c.txt".
            String name = dir + "/" + f.getName();
            if (f.isDirectory()) {
                addTree(entries, root, name);
            } else {
                entries.put(name, read(f));
            }
        }
        return entries;
    }

    /** Writes a jar; manifest holds "Name: value" lines, or is null for a jar without a manifest. */
    public static File jar(File file, String manifest, Map<String, byte[]> entries) throws IOException {
        // Manifest-Version is added in front, so callers pass only their own lines, each ending in
        // a newline.
        try (JarOutputStream out = manifest == null ? new JarOutputStream(new FileOutputStream(file))
                : new JarOutputStream(new FileOutputStream(file), new Manifest(new ByteArrayInputStream(
                        ("Manifest-Version: 1.0\n" + manifest).getBytes(StandardCharsets.UTF_8))))) {
            // Entries are written in map iteration order.
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new JarEntry(e.getKey()));
                out.write(e.getValue());
            }
        }
        return file;
    }

    public static byte[] read(InputStream in) throws IOException {
        // Closes the given stream, even when copying fails.
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(i, out);
            return out.toByteArray();
        }
    }

    public static byte[] read(File file) throws IOException {
        return read(new FileInputStream(file));
    }

    public static String text(URL url) throws IOException {
        return new String(read(url.openStream()), StandardCharsets.UTF_8);
    }

    /** The class directory or jar that the class was loaded from. */
    public static URL location(Class<?> c) {
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    /** A loader over the given URLs that sees the JDK but not the test's class path. */
    public static URLClassLoader isolated(URL... urls) {
        // The parent of the system loader sees JDK classes but not the class path.
        return new URLClassLoader(urls, java.lang.ClassLoader.getSystemClassLoader().getParent());
    }
}
