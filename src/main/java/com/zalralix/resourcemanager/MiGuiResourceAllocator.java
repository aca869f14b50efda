/*
 * Hands out plain or suspendable resources and triggers eviction on exhaustion or to reserve room.
 */
package com.zalralix.resourcemanager;

public interface MiGuiResourceAllocator {

	<R> R allocate(MiGuiResourceInitializer<R> initializer);

	<R> MiSuspendableGuiResource<R> allocateSuspendable(MiGuiResourceInitializer<R> initializer);

	void reportExhaustion();

	void reserve(int size);

}
