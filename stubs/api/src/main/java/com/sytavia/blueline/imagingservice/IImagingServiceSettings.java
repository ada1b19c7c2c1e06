// Stand-in for the imaging service's API type of this name: empty, as the facade calls none of its methods.
package com.sytavia.blueline.imagingservice;

public interface IImagingServiceSettings {
}
