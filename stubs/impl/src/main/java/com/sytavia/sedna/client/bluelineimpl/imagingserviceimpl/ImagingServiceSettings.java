// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import com.sytavia.blueline.imagingservice.IImagingServiceSettings;
import de.serac.bluelineimpl.interfaces.IInternalRenderServiceWrapper;

public class ImagingServiceSettings extends StandIn implements IImagingServiceSettings {

  public ImagingServiceSettings(IInternalRenderServiceWrapper renderServiceWrapper, String sessionID) {
    super(renderServiceWrapper, sessionID);
  }
}
