package de.sytavia.swt.shared.singlejar;

import de.sytavia.swt.shared.io.IOUtils;
import de.sytavia.swt.shared.lang.LangUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.jar.Manifest;

/**
 * Reads one module ahead: nextModule holds the upcoming module, or null once the container is
 * exhausted.
 */
public abstract class ContainerAccessor implements Iterator<Module>, AutoCloseable {
  private Module nextModule;
  private Manifest manifest;

  /** Method to be implemented to read the {@link Manifest} (which
   * {@link #getManifest() caches} before returning).
   * @throws IOException if the access to read the manifest fails. */
  protected abstract Manifest readManifest()
      throws IOException;

  /**
   * @return the {@link Manifest} of the container or {@code null} if not given.
   * @throws IOException if the access to read the manifest fails. */
  public Manifest getManifest()
      throws IOException {

    // A null manifest is not cached, so readManifest runs again on every call until it returns
    // one.
    if (this.manifest == null) {
      this.manifest = readManifest();
    }
    return this.manifest;
  }

  /** Method to be implemented to read the next {@link Module}.
   * @return the next module or {@code null} if there is none.
   * @throws Exception if the access to read the next element fails. */
  protected abstract Module readNext()
      throws Exception;

  @Override
  public boolean hasNext() {
    return this.nextModule != null;
  }

  /**
   * Subclasses must call this once they are ready, so the first module is available before hasNext
   * is called.
   */
  protected void setNextModuleName() {
    try {
      this.nextModule = readNext();
    } catch (Exception e) {
      // Checked exceptions are rethrown unchecked because Iterator methods cannot declare them.
      LangUtils.throwRuntimeException(e);
      throw new AssertionError();
    }
  }

  @Override
  public Module next() {
    if (this.nextModule == null) {
      throw new NoSuchElementException();
    }
    Module next = this.nextModule;
    // Advancing may invalidate the stream of the module being returned, since both share one
    // underlying stream.
    setNextModuleName();
    return next;
  }

  /**
   * @param module {@link #next() next} {@link Module}.
   * @return the URL of the given module.
   * @throws IOException if the access to read the URL of the module fails. */
  public abstract URL getModuleURL(Module module)
      throws IOException;

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  /**
   * @return The parent directory of the container or {@code null} if unavailable.
   * @throws IOException if the access to read the parentDirectory fails. */
  public abstract File getContainingDirectory()
      throws IOException;

  /**
   * @return a textual description of the container.
   */
  public abstract String getContainerDescription();

  static File getContainingDirectory(URL containerUrl)
      throws IOException {

    File container = IOUtils.getContainer(containerUrl);
    return (container == null) ? null : container.getParentFile();
  }

  static URL getURL(Class<?> containerReference)
      throws Exception {

    String shortName = containerReference.getSimpleName();
    URL u = containerReference.getResource(shortName + ".class");
    if (u == null) {
      throw new Exception("the container-reference-class \"" + shortName + "\" can not be located");
    }
    return u;
  }
}
