// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import com.sytavia.blueline.imagingservice.IHighlightRenderProperties;

public class HighlightRenderProperties extends StandIn implements IHighlightRenderProperties {

  public HighlightRenderProperties(boolean drawFocussedHighlights, boolean drawHighlights) {
    super(drawFocussedHighlights, drawHighlights);
  }
}
