/*
 * A nested container that can be loaded ahead of its first use; URLHandler submits preload to a
 * background pool.
 */
package de.sytavia.swt.shared.singlejar;

interface PreloadableNestedContainer extends NestedContainer {

	void preload() throws Exception;

}
