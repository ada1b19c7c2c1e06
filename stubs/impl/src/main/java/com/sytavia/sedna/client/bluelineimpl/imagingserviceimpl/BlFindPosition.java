// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import com.sytavia.blueline.imagingservice.IFindPosition;

public class BlFindPosition extends StandIn implements IFindPosition {

  public BlFindPosition(int pageIndex, int offsetOnPage) {
    super(pageIndex, offsetOnPage);
  }
}
