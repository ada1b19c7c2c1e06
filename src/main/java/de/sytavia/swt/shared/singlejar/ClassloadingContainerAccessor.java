/*
 * Finds resources inside one particular container, identified by a class that lives in it. The
 * constructor takes the URL of that class's own .class resource and cuts off the class's resource
 * path, which leaves a prefix common to all entries of that container. getLocalResource asks the
 * reference class's loader for every copy of a path and returns the first one whose URL starts
 * with this prefix, so same-named resources from other containers are ignored.
 */
package de.sytavia.swt.shared.singlejar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

public class ClassloadingContainerAccessor extends AbstractURLContainerAccessor {

  private String containerUrlPrefix;
  protected final Class<?> containerReference;

  /** Constructor.
   * @param containerReference to a class located in the container to access.
   * @throws Exception if anything goes wrong. */
  public ClassloadingContainerAccessor(Class<?> containerReference)
      throws Exception {
    super(getURL(containerReference));
    this.containerReference = containerReference;
    String shortName = containerReference.getSimpleName();
    URL u = containerReference.getResource(shortName + ".class");
    if (u == null) {
      throw new Exception("the container-reference-class \"" + shortName + "\" can not be located");
    }
    String resourcePath = containerReference.getName().replace('.', '/') + ".class";
    this.containerUrlPrefix = u.toExternalForm();
    // The class file found by its simple name must sit under its full package path, or no prefix
    // can be cut off.
    if (!this.containerUrlPrefix.endsWith(resourcePath)) {
      throw new Exception("no container-specific URL-prefix could be extracted from \"" + this.containerUrlPrefix
          + "\" (resource-path: \"" + resourcePath + "\")");
    }
    // For example, "jar:file:/app.jar!/a/B.class" minus "a/B.class" leaves "jar:file:/app.jar!/".
    this.containerUrlPrefix = this.containerUrlPrefix.substring(0,
        this.containerUrlPrefix.length() - resourcePath.length());
  }

  @Override
  protected URL getLocalResource(String path)
      throws IOException {

    Enumeration<URL> e = this.containerReference.getClassLoader().getResources(path);
    if (e == null) {
      return null;
    }
    // A null result means no copy of the path lies in this container.
    while (e.hasMoreElements()) {
      URL u = e.nextElement();
      if (u.toExternalForm().startsWith(this.containerUrlPrefix)) {
        return u;
      }
    }
    return null;
  }

  @Override
  public String getContainerDescription() {
    String url = this.sampleUrl.toString();
    String pathToContainerReferenceClass = this.containerReference.getName().replace('.', '/');
    // Without that suffix, the description falls back to the root "/" of the sample URL, or to a
    // text naming the URL if that root cannot be formed.
    if (!url.endsWith(pathToContainerReferenceClass)) {
      try {
        return new URL(this.sampleUrl, "/").toExternalForm();
      } catch (MalformedURLException e) {
        return "container of \"" + url + "\"";
      }
    }
    return (url.substring(0, url.length() - pathToContainerReferenceClass.length()));
  }

}
