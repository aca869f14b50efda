/*
 * Builds a resource as root then rest, estimates its handle count, releases it and reports
 * self-disposal.
 */
package com.zalralix.resourcemanager;

public interface MiGuiResourceInitializer<R> {

	R createRoot();

	void createRest(R root);

	void release(final R root);

	int getEstimatedSize();

	void addImplicitDisposeListener(final R root, MiDisposeListener listener);

	public interface MiDisposeListener {

		void resourceDisposed();

	}

}
