/*
 * Provides the temporary-file base for nested containers: a nested jar is copied to a local file
 * by a subclass's getTemporaryFile, opened as a JarFile, and its entries are indexed for lookup
 * and URL access. The constructor first proves that a temporary file can be created in
 * tmpDirectory, or in java.io.tmpdir when none is given, checking the default directory only once
 * while this class is loaded. FileBasedNestedContainer.load builds a name-to-entry map and keeps
 * the jar and copy open. close shuts the parent container, then the jar, then deletes the copy if
 * deleteFile is set. LocalURLConnection serves entries as jar: URLs backed by that copy.
 */
package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.io.IOUtils;
import de.sytavia.swt.shared.lang.AutoCloseableReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.attribute.FileTime;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

abstract class AbstractTemporaryFiles extends NestedContainerFactory {

    protected final File tmpDirectory;

    /**
     * Set by the first constructor call that uses the default directory, so later such calls skip
     * the test; an explicit directory is tested on every construction.
     */
    private static final AtomicBoolean TMP_DIR_CHECKED = new AtomicBoolean(false);
    /**
     * @param tmpDirectory used for creating temporary files, or <code>null</code>.
     */
    public AbstractTemporaryFiles(File tmpDirectory) {
        this.tmpDirectory = tmpDirectory;

        // checks that temporary files can be created; the test file is removed again
        try {
            // The reference's close deletes the test file at the end of the try, or marks it for
            // deletion at exit if delete fails; when no file was created, as on a skipped default
            // check, it does nothing.
            try (AutoCloseableReference<File, IOException> testFile=new AutoCloseableReference<File, IOException>() {
                @Override
                public void close() throws IOException {
                    File f=get();
                    if (f != null && !f.delete())
                        f.deleteOnExit();
                }
            }) {
                try {
                    if (tmpDirectory != null) {
                        testFile.set(File.createTempFile(UUID.randomUUID().toString(), "", tmpDirectory));
                    } else if (TMP_DIR_CHECKED.compareAndSet(false, true)) {
                        testFile.set(File.createTempFile(UUID.randomUUID().toString(), ""));
                    }
                } catch (IOException cause) {
                    // The message names the directory actually tried, using the java.io.tmpdir
                    // property when no directory was passed.
                    throw new IOException("unable to create temporary files in \""
                            + (tmpDirectory == null ? System.getProperty("java.io.tmpdir") : tmpDirectory.getPath()) + "\": " + cause, cause);
                }
            }
        } catch (IOException e) {
            // Wrapped unchecked so the constructor declares no IOException; this also covers an
            // IOException thrown by the cleanup in close.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Exposes JarEntry metadata; stream() is supplied per entry by load and bound to the open jar.
     */
    private static abstract class FileEntry implements NestedContainer.Entry {

        final JarEntry jarEntry;

        FileEntry(JarEntry jarEntry) {
            this.jarEntry = jarEntry;
        }

        @Override
        public String name() {
            return jarEntry.getName();
        }

        @Override
        public long size() {
            // JarEntry.getSize returns -1 when the size is not known.
            return jarEntry.getSize();
        }

        @Override
        public boolean isDirectory() {
            return jarEntry.isDirectory();
        }

        @Override
        public FileTime lastModifiedTime() {
            return jarEntry.getLastModifiedTime();
        }

        @Override
        public FileTime creationTime() {
            return jarEntry.getCreationTime();
        }
    }

    /**
     * {@link JarFile} which can not be closed by {@link #close()} (has no effect); {@link #realClose()} closes it.
     */
    static class NotCloseableJarFile extends JarFile {
        public NotCloseableJarFile(File file) throws IOException {
            super(file);
        }

        @Override
        public void close() throws IOException {
            // intentionally ignored
        }

        /**
         * FileBasedNestedContainer.close calls this to release the file handle that the overridden
         * close keeps open.
         */
        void realClose() throws IOException {
            super.close();
        }
    }

    /**
     * Loads and caches all entries of a nested container from a temporary jar file. Closing really closes the jar and
     * afterwards deletes the temporary file (if desired).
     *
     * @see NestedContainer
     */
    abstract class FileBasedNestedContainer extends CachingNestedContainer<FileEntry> {
        /**
         * Both are set by load; before load, jar is null and close skips realClose.
         */
        private File tmpFile;
        private NotCloseableJarFile jar;
        private final boolean deleteFile;

        protected FileBasedNestedContainer(URL moduleUrl, Module module, boolean deleteFile) {
            super(moduleUrl, module);
            this.deleteFile=deleteFile;
        }

        @Override
        public void close() throws IOException {
            // The nested finally blocks make each step run even if an earlier one throws:
            // super.close, then the real jar close, then the optional deletion, so the copy is
            // deleted only after the jar has released it.
            try {
                super.close();
            } finally {
                try {
                    if (jar != null)
                        jar.realClose();
                } finally {
                    if (deleteFile)
                        IOUtils.delete(tmpFile);
                }
            }
        }

        /**
         * creates/or gets a temporary copy of the given {@link InputStream}.
         *
         * @see #deleteFile
         */
        abstract File getTemporaryFile(InputStream container) throws IOException;

        @Override
        Content<FileEntry> load(InputStream container) throws IOException {
            Map<String, FileEntry> entries = new HashMap<>();
            // The subclass decides whether this is a fresh copy or an existing one; deleteFile
            // decides whether close removes it.
            this.tmpFile = getTemporaryFile(container);
            // Opened as NotCloseableJarFile so that code which gets it from getJarFile and closes
            // it cannot break entry streams; only close above really releases it.
            jar = new NotCloseableJarFile(tmpFile);
            Enumeration<JarEntry> jarEntries = jar.entries();
            while (jarEntries.hasMoreElements()) {
                JarEntry e = jarEntries.nextElement();
                String name = e.getName();
                FileEntry fileEntry = new FileEntry(e) {
                    @Override
                    public InputStream stream() throws IOException {
                        // although the InputStream won't be closed, JarFile.close() is ignored...
                        return jar.getInputStream(e);
                    }
                };
                entries.put(name, fileEntry);
                // Directory entries are also registered without their trailing slash, so "lib/" is
                // found under both "lib/" and "lib", and both keys share one FileEntry.
                if (e.isDirectory() && name.endsWith("/"))
                    entries.put(name.substring(0, name.length() - 1), fileEntry);
            }
            // JarFile.getManifest returns null when the jar has no manifest.
            return new Content<>(entries, jar.getManifest());
        }

        /**
         * A JarURLConnection over the temporary copy: a null entry stands for the whole copied
         * jar, otherwise for that one entry.
         */
        public class LocalURLConnection extends JarURLConnection implements ContainerURLConnection {
            private final FileEntry entry;
            private InputStream in;

            LocalURLConnection(URL entryURL, FileEntry entry)
                    throws MalformedURLException {
                // Requires load to have run, since tmpFile is read here; the URL points into the
                // local copy, e.g. "jar:file:/tmp/x!/a/B.class", or ends in "!/" for the whole
                // jar.
                super(new URL("jar:" + tmpFile.toURI().toURL() + "!/" + (entry == null ? "" : entry.name())));
                this.entry = entry;
            }

            @Override
            public JarFile getJarFile() throws IOException {
                return jar;
            }

            @Override
            public InputStream getInputStream()
                    throws IOException {
                // The stream is opened once and the same instance is returned on later calls, so
                // closing it affects every user of this connection.
                if (in == null)
                    in = entry == null ? new FileInputStream(tmpFile) : entry.stream();
                return in;
            }

            @Override
            public long getContentLengthLong() {
                // File length for the whole jar, otherwise the entry size, which may be -1 when
                // unknown.
                return entry == null ? tmpFile.length() : entry.size();
            }

            /**
             * Nothing to do: the jar is already open from load.
             */
            @Override
            public void connect() throws IOException {
            }

            @Override
            public URL getContainerUrl() {
                return moduleUrl;
            }
        }

        @Override
        URLConnection open(URL entryUrl, FileEntry entry)
                throws MalformedURLException {
            return new LocalURLConnection(entryUrl, entry);
        }

    }
}
