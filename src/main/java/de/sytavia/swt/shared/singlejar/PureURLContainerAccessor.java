/*
 * Resolves entry paths of an exploded container against the root of its sample URL, and describes
 * the container by that root URL.
 */
package de.sytavia.swt.shared.singlejar;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Access for the entries of in a "exploded" container
 *
 */
public class PureURLContainerAccessor extends AbstractURLContainerAccessor {

	public PureURLContainerAccessor(URL sampleUrl) throws Exception {
		super(sampleUrl);
	}
	
	@Override
	protected URL getLocalResource(String path) throws IOException {
		// Forcing a leading slash resolves the path from the URL's root, e.g. "a/B.class" becomes
		// "/a/B.class", replacing the sample's own path.
		return new URL(this.sampleUrl, path.startsWith("/") ? path : "/" + path);
	}

	@Override
	public String getContainerDescription() {
		try {
			return new URL(sampleUrl, "/").toExternalForm();
		} catch (MalformedURLException e) {
			return "container of \"" + this.sampleUrl + "\"";
		}
	}

}
