/*
 * Builds nested containers that keep a module's jar entries in byte arrays, deflated at the
 * configured level unless it is NO_COMPRESSION. create reserves the module's size against maxSize
 * under the instance lock; if it fits, or there is no limit, it returns a caching container whose
 * load copies every jar entry into a MemEntry, and otherwise the fallback factory builds the
 * container. Entries are read through LocalURLConnection, which inflates on each read, and getSize
 * reports the running total of reserved sizes.
 */
package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.Utils;
import de.sytavia.swt.shared.io.CountingInputStream;
import de.sytavia.swt.shared.io.IOUtils;
import de.sytavia.swt.shared.logging.Log;
import de.sytavia.swt.shared.logging.LogFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class Memory extends NestedContainerFactory {

    private static final Log log = LogFactory.get(Memory.class);

    /**
     * Deflater level for stored entries; NO_COMPRESSION keeps the raw bytes and skips inflation on
     * read.
     */
    private final int compressionLevel;
    /**
     * Limit on summed module sizes held in memory; zero or negative means unlimited.
     */
    private final long maxSize;
    private final NestedContainerFactory fallbackContainerFactory;

    public Memory(int compressionLevel, long maxSize, NestedContainerFactory fallbackContainerFactory) {
        this.compressionLevel = compressionLevel;
        this.maxSize = maxSize;
        // A positive limit needs a fallback, since modules that do not fit go to it; e.g.
        // Memory(BEST_SPEED, 1024, null) throws, while Memory(BEST_SPEED, 0, null) is accepted.
        if (maxSize <= 0 || fallbackContainerFactory != null) this.fallbackContainerFactory = fallbackContainerFactory;
        else throw new IllegalArgumentException("fallbackContainerFactory cannot be null, if a memory-size-limit (here " + maxSize + ") is provided");
    }

    public Memory() {
        // Fastest deflating and no limit, so no fallback is needed.
        this(Deflater.BEST_SPEED,0,null);
    }


    /**
     * Stores one entry's bytes, deflated or raw, with the size reported for it; subclasses supply
     * name, directory flag and times.
     */
    abstract class MemEntry implements NestedContainer.Entry {

        final byte[] data;
        final long uncompressedSize;

        public MemEntry(byte[] data, long uncompressedSize) {
            this.data = data;
            this.uncompressedSize = uncompressedSize;
        }

        @Override
        public long size() {
            return uncompressedSize;
        }

        @Override
        public InputStream stream() {
            InputStream in = new ByteArrayInputStream(data);
            // Data stays deflated unless the level is NO_COMPRESSION, so it is inflated on
            // every read.
            if (compressionLevel != Deflater.NO_COMPRESSION) in = new InflaterInputStream(in);
            return in;
        }
    }

    /**
     * Serves a MemEntry as a URL connection; a null entry reads as an empty stream and reports
     * length -1.
     */
    public class LocalURLConnection extends URLConnection implements ContainerURLConnection {

        private final MemEntry entry;
        private final URL moduleUrl;
        private InputStream in;

        public LocalURLConnection(URL entryUrl, MemEntry entry, URL moduleUrl) {
            super(entryUrl);
            this.entry = entry;
            this.moduleUrl = moduleUrl;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // The entry stream is created once and returned again on later calls; the empty stream
            // for a null entry is built anew each time.
            if (in == null) {
                if (entry == null) return new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return -1;
                    }
                };
                in = entry.stream();
            }
            return in;
        }

        @Override
        public long getContentLengthLong() {
            // This is the size passed in from the jar entry header, which JarEntry reports as -1
            // when the jar did not record it.
            return entry == null ? -1 : entry.uncompressedSize;
        }

        @Override
        public void connect() throws IOException {
            //in a memory-content nothing needs to be done
        }

        @Override
        public URL getContainerUrl() {
            return moduleUrl;
        }
    }

    @Override
    NestedContainer create(URL container, Module module) {
        boolean loadableInMemory = false;
        // The check and the update share one lock with getSize, so concurrent creates cannot
        // jointly exceed maxSize; e.g. maxSize 100, size 60, module 50 gives 110, so the fallback
        // is used and size stays 60.
        synchronized (this) {
            if (maxSize > 0) {
                long n = size + module.size;
                if (n <= maxSize) {
                    size = n;
                    loadableInMemory = true;
                }
            } else loadableInMemory = true;
        }
        return loadableInMemory ? new CachingNestedContainer<MemEntry>(container, module) {

            @Override
            Content<MemEntry> load(InputStream container) throws IOException {
                boolean trace = log.isTraceEnabled();
                Map<String, MemEntry> entries = new HashMap<>();
                try ( JarInputStream jar = new JarInputStream(container)) {
                    JarEntry jarEntry;
                    // Sums this module's stored bytes for the trace message; it shadows the outer
                    // size field.
                    long size = 0;
                    while ((jarEntry = jar.getNextJarEntry()) != null) {
                        final boolean isDirectory = jarEntry.isDirectory();
                        byte[] data;
                        long length;
                        if (isDirectory) {
                            data = new byte[0];
                            length = 0;
                        } else
                            try ( ByteArrayOutputStream buff = new ByteArrayOutputStream()) {
                                    // Counts the uncompressed bytes read from the current entry,
                                    // used only in the trace message.
                                    CountingInputStream in = new CountingInputStream(jar);
                                if (compressionLevel == Deflater.NO_COMPRESSION) {
                                    IOUtils.copy(in, buff);
                                    buff.flush();
                                } else {
                                    // A new Deflater per entry, released in finally after the
                                    // output stream is closed, which writes the remaining
                                    // compressed bytes into buff.
                                    Deflater deflater = new Deflater(compressionLevel);
                                    try ( OutputStream out = new DeflaterOutputStream(buff, deflater)
                                    ) {
                                        IOUtils.copy(in, out);
                                    } finally {
                                        IOUtils.closeQuietly(deflater);
                                    }
                                }
                                // Taken after the deflating stream is closed, so the array holds
                                // the complete compressed data.
                                data = buff.toByteArray();
                                length = in.getCount();
                            }
                        final String name = jarEntry.getName();
                        final FileTime creationTime = jarEntry.getCreationTime();
                        final FileTime lastModTime = jarEntry.getLastModifiedTime();
                        // jarEntry.getSize() is the header size, not the counted length above.
                        MemEntry memEntry = new MemEntry(data, jarEntry.getSize()) {

                            @Override
                            public String name() {
                                return name;
                            }

                            @Override
                            public boolean isDirectory() {
                                return isDirectory;
                            }

                            @Override
                            public FileTime lastModifiedTime() {
                                return lastModTime;
                            }

                            @Override
                            public FileTime creationTime() {
                                return creationTime;
                            }

                        };
                        entries.put(name, memEntry);
                        // A directory is also stored without its trailing slash, so a lookup for
                        // a/b finds a/b/.
                        if (isDirectory && name.endsWith("/"))
                            entries.put(name.substring(0, name.length() - 1),
                                memEntry);
                        // Adds stored, possibly compressed, bytes rather than uncompressed ones.
                        size += data.length;
                        if (trace)
                            log.trace("entry \"" + jarEntry.getName() + "\" of size "
                                + Utils.formatComputingUnitSize(length) + " bytes"
                                + " loaded" + " (requires "
                                + Utils.formatComputingUnitSize(data.length) + " bytes)");
                    }
                    if (trace) log.trace("\"" + module.name + "\" loaded" + " ("
                        + Utils.formatComputingUnitSize(size) + " bytes" + ", total "
                        + Utils.formatComputingUnitSize(Memory.this.getSize()) + " bytes)");
                    // The manifest is taken from the JarInputStream and passed apart from the
                    // entry map.
                    return new Content<>(entries, jar.getManifest());
                }
            }

            @Override
            URLConnection open(URL entryUrl, MemEntry entry) throws IOException {
                // moduleUrl comes from the enclosing container and is what the connection returns
                // from getContainerUrl.
                return new LocalURLConnection(entryUrl, entry, moduleUrl);
            }

            @Override
            public void close() throws IOException {
                //entries remain in memory
            }
        } : fallbackContainerFactory.create(container, module);
    }

    /**
     * Sum of module sizes reserved by create; nothing in this class subtracts from it.
     */
    private long size;

    public synchronized long getSize() {
        return size;
    }

}
