// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import de.serac.bluelineimpl.interfaces.IInternalRenderServiceWrapper;

public class RenderServiceWrapperImpl extends StandIn implements IInternalRenderServiceWrapper {

  public RenderServiceWrapperImpl(String imagingServiceURL, String serverKey) {
    super(imagingServiceURL, serverKey);
  }
}
