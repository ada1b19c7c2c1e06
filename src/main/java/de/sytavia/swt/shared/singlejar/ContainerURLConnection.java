package de.sytavia.swt.shared.singlejar;

import java.net.URL;

/**
 * Implemented by connections that can report the URL of the container that holds a resource.
 */
public interface ContainerURLConnection {
  /**
   * @return the {@link URL} of the container of the resource.
   */
  URL getContainerUrl();
}
