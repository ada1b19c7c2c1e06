// Stand-in for the imaging service's API enum of this name, with the constants the example passes.
package com.sytavia.blueline.imagingservice;

public enum HighlightNavigationMode {
  NEXT
}
