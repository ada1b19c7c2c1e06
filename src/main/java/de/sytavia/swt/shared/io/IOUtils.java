package de.sytavia.swt.shared.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.Deflater;

/**
 * Stream, file and URL helpers of the singlejar loader.
 */
public class IOUtils {

    private IOUtils() {
    }

    /**
     * Returns the local file that holds the given URL: the archive of a "jar:file:...!/..." URL, the file itself
     * for a "file:" URL, or null for anything else (a nested archive, "singlejar:", a remote URL).
     */
    public static File getContainer(URL url) {
        String s = url.toExternalForm();
        if (s.startsWith("jar:")) {
            // "jar:file:/a/b.jar!/x" gives "file:/a/b.jar". Without "!/", the rest of the URL is
            // taken. A nested "jar:jar:..." then lacks "file:" and gives null.
            int p = s.indexOf("!/");
            s = s.substring("jar:".length(), p < 0 ? s.length() : p);
        }
        if (!s.startsWith("file:")) {
            return null;
        }
        try {
            // Going through the URI decodes escapes such as "%20" to a space. File(URI) rejects
            // URIs with an authority or query.
            return new File(new URL(s).toURI());
        } catch (URISyntaxException | IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Closes c, if not null, and ignores any failure.
     */
    public static void closeQuietly(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Ends the deflater, if not null, releasing its native memory.
     */
    public static void closeQuietly(Deflater deflater) {
        if (deflater != null) {
            deflater.end();
        }
    }

    /**
     * Copies the rest of in to out; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // 32 KiB buffer.
        byte[] buffer = new byte[0x8000];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Writes the rest of in to the file, replacing its content; in is not closed.
     */
    public static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    /**
     * Deletes the file, if not null; one that cannot be deleted now is deleted when the JVM exits.
     */
    public static void delete(File f) {
        // Nothing is scheduled if the file is already gone.
        if (f != null && !f.delete() && f.exists()) {
            f.deleteOnExit();
        }
    }

    /**
     * The JVM's directory for temporary files ("java.io.tmpdir").
     */
    public static File defaultTemporaryDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
