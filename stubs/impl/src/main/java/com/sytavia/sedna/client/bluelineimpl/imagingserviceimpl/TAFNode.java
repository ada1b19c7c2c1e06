// Stand-in for the imaging service's implementation class of this name: keeps its arguments.
package com.sytavia.sedna.client.bluelineimpl.imagingserviceimpl;

import java.net.URL;

public class TAFNode extends StandIn {

  public TAFNode(URL url) {
    super(url);
  }
}
