// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import com.sytavia.blueline.metaDataComponents.IColor;
import com.sytavia.blueline.imagingservice.IPenaltyColor;

public class BlPenaltyColor extends StandIn implements IPenaltyColor {

  public BlPenaltyColor(IColor color, float penalty) {
    super(color, penalty);
  }
}
