/*
 * Handle to a resource that suspend parks and get brings back until release.
 */
package com.zalralix.resourcemanager;

public interface MiSuspendableGuiResource<R> {

	R get();

	void suspend();

	void release();

	boolean isSuspended();

	boolean isReallocating();

}
