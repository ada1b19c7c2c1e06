/*
 * Reads a container's module list and manifest straight from resources that the subclass resolves
 * through getLocalResource. The module list resource is opened lazily on the first hasNext or next
 * call and read line by line as tab-separated digest, size and name. readNext turns each line into
 * a Module and returns null at end of input. close releases that reader.
 */
package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.Utils;
import de.sytavia.swt.shared.io.IOUtils;
import de.sytavia.swt.shared.lang.LangUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.URL;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.jar.Manifest;

/**
 * The {@link ContainerAccessor} implementation lists and opens the modules and the manifest directly from the local
 * target.
 * <p>
 * On direct list/open of modules, the manifest and modules file needs to be read, which is done by this accessor.
 */
public abstract class AbstractURLContainerAccessor extends ContainerAccessor {

    private LineNumberReader modulesFileReader;
    protected final URL sampleUrl;

    protected AbstractURLContainerAccessor(URL sampleUrl) {
        this.sampleUrl=sampleUrl;
    }

    /**
     * @param resourcePath the path/name of the resource (example: "com/example/Sample.class")
     */
    protected abstract URL getLocalResource(String resourcePath) throws IOException;

    /**
     * Unlike getLocalResource, this turns a missing resource into an IOException naming the path.
     */
    protected InputStream forceOpenResource(String resourcePath) throws IOException {
        URL url = getLocalResource(resourcePath);
        if (url == null)
            throw new IOException("no such resource \"" + resourcePath + "\"");
        return url.openStream();
    }

    @Override
    protected Module readNext()
            throws Exception {
        String line = modulesFileReader.readLine();
        if (line == null)
            return null;
        // Example: a line with "ab12", tab, "2048", tab, "lib/x.jar" gives digest "ab12", size
        // 2048 and name "lib/x.jar"; fields after the name are ignored.
        Iterator<String> fields = Utils.parseEnumeration(line, '\t', false);
        try {
            String digestHash = fields.next();
            long size = Long.parseLong(fields.next());
            String name = fields.next();
            return new Module(name, size, digestHash);
        } catch (NumberFormatException | NoSuchElementException e) {
            throw new Exception("invalid content \"" + line + "\" of the line " + modulesFileReader.getLineNumber() + " (expected <digest-hash><TAB><size><TAB><name>");
        }
    }

    @SuppressWarnings("resource")
    private void checkAndOpenModulesFile() {
        if (modulesFileReader == null) {
            try {
                // closeable tracks the outermost object opened so far and is reset to null once
                // the reader is stored, so the finally closes resources only when opening failed.
                Closeable closeable = null;
                try {
                    InputStream in = forceOpenResource(ClassLoader.MODULE_LIST_RESOURCE);
                    closeable = in;
                    Reader reader = new InputStreamReader(in, ClassLoader.MODULE_LIST_ENCODING);
                    closeable = reader;
                    modulesFileReader = new LineNumberReader(reader);
                    closeable = null;
                } finally {
                    IOUtils.closeQuietly(closeable);
                }
            } catch (Exception e) {
                // Should throwRuntimeException return normally, the AssertionError still stops
                // execution, so setNextModuleName never runs without a reader.
                LangUtils.throwRuntimeException(e);
                throw new AssertionError();
            }
            // Reached once, right after the reader is stored, because the non-null reader then
            // keeps the whole block from running again.
            setNextModuleName();
        }
    }

    @Override
    public boolean hasNext() {
        checkAndOpenModulesFile();
        // Both hasNext and next open the list first, so either may be called first.
        return super.hasNext();
    }

    @Override
    public Module next() {
        checkAndOpenModulesFile();
        return super.next();
    }

    @Override
    public URL getModuleURL(Module module) throws IOException {
        // A module's name is used directly as its resource path.
        return getLocalResource(module.name);
    }

    @Override
    public Manifest readManifest() throws IOException {
        Manifest manifest = new Manifest();
        // The manifest is read fresh on each call; try-with-resources closes the stream even if
        // parsing fails.
        try (InputStream in = forceOpenResource("META-INF/MANIFEST.MF")) {
            manifest.read(in);
        }
        return manifest;
    }

    @Override
    public File getContainingDirectory() throws IOException {
        return getContainingDirectory(sampleUrl);
    }

    @Override
    public void close() throws IOException {
        // Null when iteration never started, in which case close does nothing.
        if (modulesFileReader != null) {
            modulesFileReader.close();
        }
    }

}
