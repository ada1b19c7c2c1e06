// Stand-in for the imaging service's connector: keeps its arguments and starts the keep-alive thread; a file
// that does not exist cannot be opened.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import com.sytavia.blueline.BlueLineException;
import com.sytavia.blueline.IDocumentPart;
import com.sytavia.blueline.ISession;
import com.sytavia.blueline.imagingservice.IImagingServiceConnector;
import de.serac.bluelineimpl.interfaces.IInternalRenderServiceWrapper;
import java.io.File;

public class ImagingServiceConnector extends StandIn implements IImagingServiceConnector {

  public ImagingServiceConnector(ISession session, IDocumentPart documentPart) {
    super(session, documentPart);
    ImagingServiceKeepAliveThread.ensureRunning();
  }

  public ImagingServiceConnector(IInternalRenderServiceWrapper renderService, ISession session, File file) {
    super(renderService, session, file);
    if (!file.isFile()) {
      throw new BlueLineException("cannot open \"" + file + "\": no such file");
    }
    ImagingServiceKeepAliveThread.ensureRunning();
  }
}
