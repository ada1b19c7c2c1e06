package de.sytavia.swt.shared.singlejar;

/**
 * Provides access for the contained items in a container, in this case
 * for classloading.
 *
 * @deprecated use {@link ClassloadingContainerAccessor} instead
 */
@Deprecated
public class URLContainerAccessor extends ClassloadingContainerAccessor {

	/**
	 * Only passes through to the superclass.
	 */
	public URLContainerAccessor(Class<?> containerReference) throws Exception {
		super(containerReference);
	}
	
}
