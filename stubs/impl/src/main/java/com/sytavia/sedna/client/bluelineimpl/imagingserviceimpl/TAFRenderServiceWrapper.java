// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import de.serac.bluelineimpl.interfaces.IInternalRenderServiceWrapper;
import java.util.List;

public class TAFRenderServiceWrapper extends StandIn implements IInternalRenderServiceWrapper {

  public TAFRenderServiceWrapper(List<?> nodes, String serverKey) {
    super(nodes, serverKey);
  }
}
