// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import com.sytavia.blueline.imagingservice.IHighlightPosition;

public class BlHighlightPosition extends StandIn implements IHighlightPosition {

  public BlHighlightPosition(long pageIndex, long indexOnPage) {
    super(pageIndex, indexOnPage);
  }
}
