// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import com.sytavia.blueline.imagingservice.FindDirection;
import com.sytavia.blueline.imagingservice.IFindDescription;
import com.sytavia.blueline.imagingservice.IFindPosition;

public class BlFindDescription extends StandIn implements IFindDescription {

  public BlFindDescription(FindDirection direction, IFindPosition findPosition, boolean matchWholeWord, boolean matchCase, String text) {
    super(direction, findPosition, matchWholeWord, matchCase, text);
  }
}
