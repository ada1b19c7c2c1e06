// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import com.sytavia.blueline.imagingservice.HighlightNavigationMode;
import com.sytavia.blueline.imagingservice.IHighlightNavigator;
import com.sytavia.blueline.imagingservice.IHighlightPosition;

public class BlHighlightNavigator extends StandIn implements IHighlightNavigator {

  public BlHighlightNavigator(String highlightID, HighlightNavigationMode mode, IHighlightPosition position) {
    super(highlightID, mode, position);
  }
}
