// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import com.sytavia.blueline.metaDataComponents.IColor;
import com.sytavia.blueline.imagingservice.IFindRenderProperties;
import com.sytavia.blueline.imagingservice.IFindResult;

public class BlFindRenderProperties extends StandIn implements IFindRenderProperties {

  public BlFindRenderProperties(IFindResult result, IColor focusColor, IColor hitColor) {
    super(result, focusColor, hitColor);
  }
}
