package com.zalralix.resourcemanager;

import com.zalralix.client.os.McClientOSToolbox;
import com.zalralix.util.typesafe.McTypeSafe;
import com.zalralix.util.typesafe.MiDeque;
import com.zalralix.util.typesafe.MiList;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A global service for allocating GUI resources. The service allows to both allocate and suspend/restore GUI resources,
 * keep the number of GUI handles under control and re-initialize GUI resource that has been disposed by Zalralix for us
 * because of handle pressure from the OS.
 */

/* This is how we evict handles when the limit is about to be reached
 * First we evict those that were suspended first: This way we prefer to first evict those resources that seem to be
 * left standing around for a long while
 */

class McGuiAllocationService implements MiGuiResourceAllocator {
	/**
	 * Milliseconds, as timerExec expects, so the idle eviction pass runs every 30 seconds.
	 */
	private static final int EVICTOR_INTERVAL = 30000;

	private static class Evictor {
		private static final int RESOURCE_LIMIT_SAFETY_RESERVE = 500;
		/**
		 * Idle passes evict down to limit minus this, e.g. limit 10000 gives an idle target of
		 * 9800.
		 */
		private static final int IDLE_LIMIT_RESERVE = 200;

		public static enum Mode {
			Idle, Preallocate, Emergency
		};

		/**
		 * Starts at the OS handle limit; only lowerLimits changes it, and only downwards.
		 */
		private int limit = McClientOSToolbox.getClientOsTool().getHandleLimit();
		/**
		 * Ordered by suspension time, so iteration evicts the longest-suspended resources first.
		 */
		private final MiDeque<MiEvictable> evictables = McTypeSafe.createArrayDeque();

		public void addEvictable(final MiEvictable evictable) {
			evictables.addLast(evictable);
		}

		public void removeEvictable(final MiEvictable evictable) {
			evictables.removeTS(evictable);
		}

		@SuppressWarnings("unused")
		private boolean evict(final Mode mode) {
			return evict(mode, 0);
		}

		@SuppressWarnings({ "boxing" })
		private void lowerLimits() {
			// Kick something if the totalmetric is already very high
			final int suggestedLimit = getCurrentSizeMetrics() - RESOURCE_LIMIT_SAFETY_RESERVE;
			// Metrics 3000 and limit 10000 give a new limit of 2500; metrics 12000 suggests 11500,
			// so the limit just drops by 500 to 9500.
			if (limit > suggestedLimit) {
				limit = suggestedLimit;
			} else {
				limit -= RESOURCE_LIMIT_SAFETY_RESERVE;
			}
			if (logger.isErrorEnabled()) {
				logger.error("New limit : " + limit);
			}
		}

		@SuppressWarnings({ "boxing" })
		private boolean evict(final Mode mode, final int sizeNeeded) {
			if (mode == Mode.Emergency) {
				lowerLimits();
			}
			// Iterate a copy: evict() releases a suspended resource, which removes it from the
			// deque being walked.
			final MiList<MiEvictable> evictablesCopy = McTypeSafe.createArrayList(evictables);
			final Iterator<MiEvictable> iterator = evictablesCopy.iterator();
			// True when any candidate existed, even if the loop evicts nothing because usage is
			// already under the limit.
			final boolean canEvict = iterator.hasNext();
			// Metrics are recounted after every eviction, since the real drop can differ from any
			// estimate.
			while (iterator.hasNext() && (getCurrentSizeMetrics() + sizeNeeded) > getLimit(mode)) {
				final MiEvictable evictable = iterator.next();
				final int oldMetrics = getCurrentSizeMetrics();
				evictable.evict();
				final int newMetrics = getCurrentSizeMetrics();
				if (logger.isDebugEnabled()) {
					logger.debug("Eviction: " + oldMetrics + " => " + newMetrics + "; Target=" + (getLimit(mode) - sizeNeeded) + "  Limit(" + mode + ")=" + getLimit(mode) + " Required=" + sizeNeeded);
				}
			}
			return canEvict;
		}

		private int getLimit(final Mode mode) {
			if (mode == Mode.Idle) {
				return limit - IDLE_LIMIT_RESERVE;
			} else {
				return limit;
			}
		}

	}

	private static final Logger logger = LoggerFactory.getLogger(McGuiAllocationService.class);
	private final Evictor evictor = new Evictor();

	// should be a single instance only
	McGuiAllocationService() {
		// The service only works once this timer is scheduled; each run reschedules itself.
		start();
	}

	public void start() {
		Display.getDefault().timerExec(EVICTOR_INTERVAL, new Runnable() {
			@Override
			public void run() {
				evictor.evict(Evictor.Mode.Idle);
				start();
			}
		});
	}

	@Override
	public <R> R allocate(final MiGuiResourceInitializer<R> initializer) {
		final McRawAllocator<R> alloc = new McRawAllocator<R>(initializer);
		return alloc.getResource();
	}

	@Override
	public <R> MiSuspendableGuiResource<R> allocateSuspendable(final MiGuiResourceInitializer<R> initializer) {
		final McRawAllocator<R> alloc = new McRawAllocator<R>(initializer);
		final R root = alloc.getResource();
		final McSuspendableGuiResource<R> resource = new McSuspendableGuiResource<R>(this, initializer, root);
		// Once the root is disposed elsewhere, the resource must leave the deque so it is never
		// evicted.
		initializer.addImplicitDisposeListener(root, new MiGuiResourceInitializer.MiDisposeListener() {
			@Override
			public void resourceDisposed() {
				evictor.removeEvictable(resource);
			}
		});
		return resource;
	}

	private final class McRawAllocator<R> {
		@SuppressWarnings("boxing")
		private McRawAllocator(final MiGuiResourceInitializer<R> initializer) {
			final int estimatedSize = initializer.getEstimatedSize();
			// We could get the statistics now from here on and compare it with the difference between next snapshot and this one
			// and add those up. Then snapshots are taken when the total count reaches estimatedSize. It all works in single
			// threaded anyway.
			while (true) {
				try {
					// Evicts first so the estimated new controls fit under the limit.
					evictor.evict(Evictor.Mode.Preallocate, estimatedSize);
					final int metricBefore = getCurrentSizeMetrics();
					root = initializer.createRoot();
					initializer.createRest(root);
					occupiedSize = getCurrentSizeMetrics() - metricBefore;
					// Estimate 200 and real 150 give 25; real 250 gives -25. An estimate of 0
					// would throw ArithmeticException here.
					final int errorPercent = ((estimatedSize - occupiedSize) * 100) / estimatedSize;
					if (logger.isDebugEnabled()) {
						logger.debug("Allocated : " + root + " , Estimated size: " + estimatedSize + "    Real size : " + occupiedSize + "///////////////// Error is " + errorPercent + " %");
					}
					return;
				} catch (final SWTError e) {
					if (logger.isErrorEnabled()) {
						logger.error("Allocation failed, launching Emergency evictor");
					}
					rethrowOtherException(e);
					// With no candidates left, retrying cannot help, so the original error is
					// rethrown.
					final boolean canEvict = evictor.evict(Evictor.Mode.Emergency);
					// A partly built root is released so the retry starts from scratch, or the rethrow
					// leaves none of its handles behind.
					if (root != null) {
						initializer.release(root);
						root = null;
					}
					if (!canEvict) {
						throw e;
					}
				}
			}
		}

		private R getResource() {
			return root;
		}

		private R root = null;
		private int occupiedSize;
	}

	/**
	 * Measure the effect on the total sum of the metrics when including this control, which is the count of all controls in
	 * its hierarchy, the control itself included. This is used as an indicator of how many GUI handles are in use.
	 */
	private static int getControlSizeMetrics(final Control control) {
		// Counts the control and all descendants: a composite holding two buttons counts 3.
		int count = 1;
		if (control instanceof Composite) {
			final Composite composite = (Composite )control;
			for (final Control ctrl : composite.getChildren()) {
				count += getControlSizeMetrics(ctrl);
			}
		}
		return count;
	}

	public static int getCurrentSizeMetrics() {
		// Display.getCurrent() is null off the UI thread, so this must run on it.
		final Shell[] shells = Display.getCurrent().getShells();
		int count = 0;
		for (final Shell shell : shells) {
			count += getControlSizeMetrics(shell);
		}
		return count;
	}

	@SuppressWarnings("unused")
	private void rethrowOtherException(final SWTError e) {

		// Only running out of handles can be helped by evicting resources; any other SWTError is passed on.
		if (!isNoMoreHandleException(e)) {
			throw e;
		}
	}

	private boolean isNoMoreHandleException(final Throwable exception) {
		boolean result = false;
		// Walks the cause chain and stops at the first ERROR_NO_HANDLES.
		for (Throwable anException = exception; (anException != null) && !result; anException = anException.getCause()) {
			if (anException instanceof SWTError) {
				result = (((SWTError )anException).code == SWT.ERROR_NO_HANDLES);
			}
		}
		return result;
	}

	void addEvictable(final MiEvictable evictable) {
		evictor.addEvictable(evictable);
	}

	void removeEvictable(final MiEvictable evictable) {
		evictor.removeEvictable(evictable);
	}

	@Override
	public void reportExhaustion() {
		// Lowers the limit and evicts as if an allocation had failed.
		evictor.evict(Evictor.Mode.Emergency);
	}

	@Override
	public void reserve(final int size) {
		// Evicts until size more would fit under the limit.
		evictor.evict(Evictor.Mode.Preallocate, size);
	}

}
