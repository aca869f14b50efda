/*
 * Wraps one GUI resource root in a four-state lifecycle so it can be parked, discarded under
 * handle pressure and rebuilt on demand. Suspending an active resource registers it with the
 * allocation service as evictable. The service's evict call then frees the root and marks it
 * Evicted, and a later get rebuilds it through the same initializer. Getting a merely suspended
 * resource just unregisters it again.
 */
package com.zalralix.resourcemanager;

import com.zalralix.util.McOpt;
import com.zalralix.util.MiOpt;
import com.zalralix.util.errorhandling.McAssert;
import com.zalralix.util.errorhandling.McError;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McSuspendableGuiResource<R> implements MiSuspendableGuiResource<R>, MiEvictable {

	private static final Logger logger = LoggerFactory.getLogger(McSuspendableGuiResource.class);
	private enum State {
		Active,
		Suspended,
		Evicted,
		Released
	}

	private final MiGuiResourceInitializer<R> initializer;
	private final McGuiAllocationService allocator;
	/**
	 * Empty after release or eviction, so get on an evicted resource must reallocate before
	 * reading it.
	 */
	private MiOpt<R> resourcePtr;
	private boolean isReallocating = false;
	private State state;

	McSuspendableGuiResource(final McGuiAllocationService allocator, final MiGuiResourceInitializer<R> initializer, final R resource) {
		this.initializer = initializer;
		this.allocator = allocator;
		resourcePtr = McOpt.opt(resource);
		state = State.Active;
	}

	private void reallocate() {
		// The old value is restored rather than reset to false, so a nested reallocation leaves
		// the outer one still flagged.
		final boolean wasReallocating = isReallocating;
		isReallocating = true;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("reallocate");
			}
			// Uses allocate rather than allocateSuspendable so no second wrapper is made; the
			// allocator may first evict other suspended resources to make room.
			resourcePtr = McOpt.opt(allocator.allocate(initializer));
			// The new root gets the listener that allocateSuspendable gave the first one.
			initializer.addImplicitDisposeListener(resourcePtr.get(), () -> allocator.removeEvictable(this));
			state = State.Active;
			allocator.removeEvictable(this);
		} finally {
			isReallocating = wasReallocating;
		}
	}

	@Override
	public R get() {
		switch (state) {
		case Suspended:
			restore();
			break;
		case Evicted:
			reallocate();
			break;
		case Released:
			throw McError.create("Attempt to get a released managed resource");
		default:
		}
		return resourcePtr.get();
	}

	private void restore() {
		if (logger.isDebugEnabled()) {
			logger.debug("restore to active");
		}
		// Unregistered before going active so the evictor can no longer free a root that is back
		// in use.
		allocator.removeEvictable(this);
		state = State.Active;
	}

	@Override
	public void suspend() {
		if (logger.isDebugEnabled()) {
			logger.debug("suspend");
		}
		// Suspending twice, or suspending an evicted resource, does nothing; only Released reaches
		// the default branch and fails.
		switch (state) {
		case Suspended:
		case Evicted:
			break;
		case Active:
			state = State.Suspended;
			allocator.addEvictable(this);
			break;
		default:
			throw McError.create("Attempt to suspend a managed resource not in active state");

		}
	}

	@Override
	public void release() {
		if (logger.isDebugEnabled()) {
			logger.debug("release, state: " + state);
		}
		// Only Active and Suspended still own a root; Evicted and Released have already given it
		// up.
		switch (state) {
		case Active:
			initializer.release(resourcePtr.get());
			break;
		case Suspended:
			allocator.removeEvictable(this);
			initializer.release(resourcePtr.get());
			break;
		default:
		}
		state = State.Released;
		resourcePtr = McOpt.none();
	}

	@Override
	public void evict() {
		McAssert.assertEquals(State.Suspended, state, "Resource being evicted must be in suspended state");
		// release takes the Suspended branch, unregistering and freeing the root; the state is
		// then moved from Released to Evicted so a later get rebuilds instead of failing.
		release();
		state = State.Evicted;
	}

	@Override
	public boolean isSuspended() {
		// An evicted resource still counts as suspended, since get brings it back.
		return (state == State.Suspended) || (state == State.Evicted);
	}

	@Override
	public boolean isReallocating() {
		return isReallocating;
	}

}
