package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/** A {@link JarInputStream}-based implementation of {@link ContainerAccessor}. */
public class JarContainerAccessor extends ContainerAccessor {
  /**
   * Matches by name only, ignoring case; directory entries are excluded in readNext.
   */
  private static final Predicate<String> DEFAULT_MODULE_RECOGNIZER = name -> {
    String lowerCaseName = name.toLowerCase();
    return lowerCaseName.endsWith(".jar") || lowerCaseName.endsWith(".zip");
  };
  private final Predicate<String> moduleRecognizer;
  private final JarInputStream jarInput;
  private final URL containerUrl;

  /**
   * @param containerReference to a class located in the container to access.
   * @throws Exception if the {@link #JarContainerAccessor(URL) container-URL} cannot be queried from the sample-URL.
   */
  public JarContainerAccessor(Class<?> containerReference)
      throws Exception {
    this(jarURL(getURL(containerReference)));
  }

  private static URL jarURL(URL url)
      throws IOException {
    URLConnection c = url.openConnection();
    if (!(c instanceof JarURLConnection)) {
      throw new IllegalArgumentException("the sample-URL \"" + url + "\" cannot be accessed as a jar-resource");
    }
    final URL jarFileURL = ((JarURLConnection) c).getJarFileURL();
    if (jarFileURL == null) {
      throw new IllegalArgumentException("the container-URL cannot be queried from the sample-URL \"" + url + "\"");
    }
    return jarFileURL;
  }

  /** Constructor.
   * @param containerUrl to the container to access.
   * @param moduleRecognizer Predicate that determines if some {@link String resource-name}
   *  is indeed a nested module; {@code null} recognizes ".jar" and ".zip" entries.
   * @throws Exception if anything goes wrong. */
  public JarContainerAccessor(URL containerUrl, Predicate<String> moduleRecognizer)
      throws Exception {
    this.containerUrl = containerUrl;
    this.moduleRecognizer = (moduleRecognizer == null) ? DEFAULT_MODULE_RECOGNIZER : moduleRecognizer;

    InputStream in = null;
    try {
      in = containerUrl.openStream();
      // Once the jar stream owns the raw stream, in is set to null so the finally block does not
      // close it.
      this.jarInput = new JarInputStream(in);
      in = null;
    } finally {
      IOUtils.closeQuietly(in);
    }
    // Prefetches the first module; if the container cannot be read, the jar stream is closed and the
    // constructor fails.
    try {
      setNextModuleName();
    } catch (RuntimeException e) {
      IOUtils.closeQuietly(this.jarInput);
      throw e;
    }
  }

  /**
   * @param containerUrl to the container to access
   * @throws Exception if the container cannot be opened.
   */
  public JarContainerAccessor(URL containerUrl)
      throws Exception {
    this(containerUrl, null);
  }

  public URL getContainerUrl() {
    return this.containerUrl;
  }

  @Override
  protected Manifest readManifest() {
    return this.jarInput.getManifest();
  }

  @Override
  protected Module readNext()
      throws Exception {
    JarEntry e;
    while ((e = this.jarInput.getNextJarEntry()) != null) {
      if (!e.isDirectory()) {
        String name = e.getName();
        if (this.moduleRecognizer.test(name)) {
          // The module reads from the shared jar stream, so its content is valid only until the
          // next entry is read.
          return new Module(name, this.jarInput);
        }
      }
    }
    return null;
  }

  @Override
  public File getContainingDirectory()
      throws IOException {
    return getContainingDirectory(this.containerUrl);
  }

  @Override
  public URL getModuleURL(Module module)
      throws IOException {
    // Builds a nested jar URL of the form "jar:<container>!/<entry>".
    return new URL("jar:" + this.containerUrl + "!/" + module.name);
  }

  @Override
  public String getContainerDescription() {
    return this.containerUrl.getProtocol().equals("file") ? this.containerUrl.getFile() : this.containerUrl.toString();
  }

  @Override
  public void close()
      throws IOException {
    if (this.jarInput != null) {
      this.jarInput.close();
    }
  }
}
