// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import com.sytavia.blueline.imagingservice.IRenderProperties;
import java.util.List;

public class RenderProperties extends StandIn implements IRenderProperties {

  public RenderProperties(long dpi, long width, long height, List<?> targetFormats) {
    super(dpi, width, height, targetFormats);
  }
}
