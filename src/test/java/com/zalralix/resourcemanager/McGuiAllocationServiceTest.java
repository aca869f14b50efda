/*
 * Tests the GUI allocation service against a real SWT display, with a fresh service and shell for
 * each test. Pages of a known size in controls are allocated, and eviction, re-creation,
 * suspension state and error recovery are judged by whether roots were disposed. A page records
 * every root it creates and can be told to throw one SWTError from createRest, so a test can count
 * the service's build attempts. Limits are set by padding the live control count, which comes from
 * the static getCurrentSizeMetrics, with extra buttons and then calling reportExhaustion.
 */
package com.zalralix.resourcemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalralix.resourcemanager.initializers.McCompositeInitializer;
import com.zalralix.util.errorhandling.McError;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class McGuiAllocationServiceTest {

	/**
	 * A composite of size controls: itself and size - 1 buttons.
	 */
	private static class McPageInitializer extends McCompositeInitializer<Composite> {
		private final int size;
		/**
		 * Every root createRoot made, in order, so tests can count build attempts and reach
		 * discarded roots.
		 */
		private final List<Composite> roots = new ArrayList<Composite>();
		/**
		 * Thrown once at the end of createRest, after the buttons exist, so the partly built root
		 * already holds controls.
		 */
		private SWTError failure;
		/**
		 * Set by a test so createRoot can record whether the resource reported reallocating while
		 * building.
		 */
		private MiSuspendableGuiResource<Composite> resource;
		private boolean sawReallocating = false;

		McPageInitializer(final Composite parent, final int size) {
			super(parent);
			this.size = size;
		}

		@Override
		public Composite createRoot() {
			sawReallocating = (resource != null) && resource.isReallocating();
			roots.add(new Composite(parent, SWT.NONE));
			return roots.get(roots.size() - 1);
		}

		@Override
		public void createRest(final Composite root) {
			// Starts at 1 because the root counts as one control: size 6 gives 5 buttons.
			for (int i = 1; i < size; i++) {
				new Button(root, SWT.PUSH);
			}
			// Cleared before throwing so only the first attempt fails and a retry succeeds.
			final SWTError error = failure;
			failure = null;
			if (error != null) {
				throw error;
			}
		}

		@Override
		public int getEstimatedSize() {
			return size;
		}
	}

	/**
	 * A reservation no test's control count comes near, used to make the service evict every
	 * suspended resource it still queues.
	 */
	private static final int EVERYTHING = 100000;
	private final Display display = Display.getDefault();
	private Shell shell;
	private McGuiAllocationService service;

	@BeforeEach
	void setUp() {
		shell = new Shell(display);
		service = new McGuiAllocationService();
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	private McPageInitializer page(final int size) {
		return new McPageInitializer(shell, size);
	}

	/**
	 * Builds a page directly, outside the service, to raise the live control count by size without
	 * it being tracked or evictable.
	 */
	private Composite pad(final int size) {
		final McPageInitializer padding = page(size);
		final Composite root = padding.createRoot();
		padding.createRest(root);
		return root;
	}

	private static int metrics() {
		return McGuiAllocationService.getCurrentSizeMetrics();
	}

	/**
	 * With nothing suspended, reportExhaustion only sets the limit to the control count less 500.
	 */
	private void lowerLimitTo(final int limit) {
		// To reach limit L from count C, the padding adds L + 500 - C, so reportExhaustion sees L
		// + 500 and sets L, and disposing the padding returns the count to C; with C = 40,
		// lowerLimitTo(40) pads 500.
		final Composite padding = pad(limit + 500 - metrics());
		service.reportExhaustion();
		padding.dispose();
	}

	@Test
	void factoryGivesTheProgramOneAllocator() {
		final MiGuiResourceAllocator allocator = McGuiAllocationServiceFactory.getAllocationService();
		assertSame(allocator, McGuiAllocationServiceFactory.getAllocationService());
		// page(3) is a composite plus 2 buttons, so 2 children.
		assertEquals(2, allocator.allocate(page(3)).getChildren().length);
	}

	@Test
	void allocateEvictsFirstThenBuildsRootAndRest() {
		final MiSuspendableGuiResource<Composite> suspended = service.allocateSuspendable(page(6));
		final Composite suspendedRoot = suspended.get();
		// With the limit at the current count, the next allocation of 6 only fits by evicting;
		// suspending after the limit falls puts the page in the queue.
		lowerLimitTo(metrics());
		suspended.suspend();
		final Composite root = service.allocate(page(6));
		assertTrue(suspendedRoot.isDisposed());
		assertFalse(root.isDisposed());
		assertEquals(5, root.getChildren().length);
	}

	@Test
	void allocateRecoversFromHandleExhaustion() {
		final MiSuspendableGuiResource<Composite> suspended = service.allocateSuspendable(page(6));
		final Composite suspendedRoot = suspended.get();
		suspended.suspend();
		final McPageInitializer initializer = page(6);
		// Simulates the OS running out of handles during the first build only.
		initializer.failure = new SWTError(SWT.ERROR_NO_HANDLES);
		final Composite root = service.allocate(initializer);
		// The limit fell below the control count, so the suspended page went; the partly built
		// root was released and the build tried again.
		assertTrue(suspendedRoot.isDisposed());
		assertEquals(2, initializer.roots.size());
		assertTrue(initializer.roots.get(0).isDisposed());
		assertSame(initializer.roots.get(1), root);
		assertFalse(root.isDisposed());
	}

	@Test
	void emergencyPathRetriesOnlyNoHandlesWhileSomethingCanBeEvicted() {
		final MiSuspendableGuiResource<Composite> suspended = service.allocateSuspendable(page(6));
		final Composite suspendedRoot = suspended.get();
		suspended.suspend();
		final McPageInitializer other = page(6);
		final SWTError otherError = new SWTError(SWT.ERROR_NOT_IMPLEMENTED);
		other.failure = otherError;
		// An SWTError with another code passes through unchanged, with one build attempt and no
		// eviction.
		assertSame(otherError, assertThrows(SWTError.class, () -> service.allocate(other)));
		assertEquals(1, other.roots.size());
		assertFalse(suspendedRoot.isDisposed());

		final McPageInitializer wrapped = page(6);
		wrapped.failure = new SWTError(SWT.ERROR_UNSPECIFIED);
		// The no-handles code sits in the wrapped throwable, and the service still treats it as
		// exhaustion and evicts.
		wrapped.failure.throwable = new SWTError(SWT.ERROR_NO_HANDLES);
		service.allocate(wrapped);
		assertTrue(suspendedRoot.isDisposed());

		final McPageInitializer nothingLeft = page(6);
		final SWTError noHandles = new SWTError(SWT.ERROR_NO_HANDLES);
		nothingLeft.failure = noHandles;
		// With the only suspended page gone, nothing is left to evict, so the original error is
		// rethrown after the partial root is disposed.
		assertSame(noHandles, assertThrows(SWTError.class, () -> service.allocate(nothingLeft)));
		assertTrue(nothingLeft.roots.get(0).isDisposed());
	}

	@Test
	void suspendedResourceComesBackWithoutRecreation() {
		final McPageInitializer initializer = page(3);
		final MiSuspendableGuiResource<Composite> resource = service.allocateSuspendable(initializer);
		final Composite root = resource.get();
		resource.suspend();
		// A second suspend is accepted and leaves the state unchanged.
		resource.suspend();
		assertTrue(resource.isSuspended());
		assertSame(root, resource.get());
		assertFalse(resource.isSuspended());
		// Back from suspension it is out of the eviction queue.
		service.reserve(EVERYTHING);
		assertFalse(root.isDisposed());
		assertEquals(1, initializer.roots.size());
		resource.release();
		assertTrue(root.isDisposed());
		// After release, both get and suspend throw McError.
		assertThrows(McError.class, resource::get);
		assertThrows(McError.class, resource::suspend);
	}

	@Test
	void releasedOrEvictedResourcesFollowTheStateRules() {
		final MiSuspendableGuiResource<Composite> released = service.allocateSuspendable(page(3));
		released.suspend();
		released.release();
		// A second release is accepted without error.
		released.release();
		// Evicting a resource that is not suspended fails, so the released one has left the queue.
		service.reserve(EVERYTHING);

		final MiSuspendableGuiResource<Composite> evicted = service.allocateSuspendable(page(3));
		final Composite root = evicted.get();
		evicted.suspend();
		service.reserve(EVERYTHING);
		assertTrue(root.isDisposed());
		// Eviction keeps the resource suspended; suspend and release still work on it, and after
		// release get fails instead of re-creating.
		assertTrue(evicted.isSuspended());
		evicted.suspend();
		evicted.release();
		assertThrows(McError.class, evicted::get);
	}

	@Test
	void evictedResourceIsRecreatedByGet() {
		final McPageInitializer initializer = page(3);
		final MiSuspendableGuiResource<Composite> resource = service.allocateSuspendable(initializer);
		// Gives the initializer its resource so createRoot can record isReallocating during
		// re-creation.
		initializer.resource = resource;
		final Composite root = resource.get();
		resource.suspend();
		service.reserve(EVERYTHING);
		assertTrue(root.isDisposed());
		final Composite recreated = resource.get();
		assertNotSame(root, recreated);
		assertEquals(2, recreated.getChildren().length);
		// Reallocating holds only while get rebuilds the root and is false again afterwards.
		assertTrue(initializer.sawReallocating);
		assertFalse(resource.isReallocating());
		assertFalse(resource.isSuspended());
	}

	@Test
	void reserveEvictsLongestSuspendedFirstAndNoFurther() {
		final List<MiSuspendableGuiResource<Composite>> resources = new ArrayList<MiSuspendableGuiResource<Composite>>();
		final List<Composite> roots = new ArrayList<Composite>();
		for (int i = 0; i < 3; i++) {
			resources.add(service.allocateSuspendable(page(6)));
			roots.add(resources.get(i).get());
		}
		lowerLimitTo(metrics());
		// Suspended in the order 2, 0, 1, so eviction follows the order of suspension, not of
		// allocation.
		resources.get(2).suspend();
		resources.get(0).suspend();
		resources.get(1).suspend();
		// 10 more controls need two pages of 6 to go.
		service.reserve(10);
		// Trace: page 2 frees 6, still short of 10; page 0 brings the total to 12, so page 1 is
		// left alone.
		assertTrue(roots.get(2).isDisposed());
		assertTrue(roots.get(0).isDisposed());
		assertFalse(roots.get(1).isDisposed());
	}

	@Test
	void reportExhaustionLowersTheLimitAndEvicts() {
		final MiSuspendableGuiResource<Composite> first = service.allocateSuspendable(page(6));
		final Composite firstRoot = first.get();
		first.suspend();
		// The count includes the suspended first page, which is still live.
		final int base = metrics();
		final Composite padding = pad(1000);
		// The limit falls from the OS limit to the control count less 500, base + 500.
		service.reportExhaustion();
		assertTrue(firstRoot.isDisposed());
		final Composite more = pad(100);
		// Count less 500 is not below the limit now, so it drops by 500, to base.
		service.reportExhaustion();
		padding.dispose();
		more.dispose();
		// Disposing both paddings and dropping the evicted page, then adding a new page of 6,
		// brings the count back to base, which equals the limit.
		final MiSuspendableGuiResource<Composite> second = service.allocateSuspendable(page(6));
		final Composite secondRoot = second.get();
		second.suspend();
		assertEquals(base, metrics());
		// Reserving 0 fits exactly at the limit, so nothing goes; reserving 1 is one over, which
		// evicts the second page.
		service.reserve(0);
		assertFalse(secondRoot.isDisposed());
		service.reserve(1);
		assertTrue(secondRoot.isDisposed());
	}

	@Test
	void idleTimerEvictsDownToLimitLess200() {
		// With count C, the limit becomes C + 100, so the page's C + 6 fits and reserve(0) evicts
		// nothing.
		lowerLimitTo(metrics() + 100);
		final MiSuspendableGuiResource<Composite> resource = service.allocateSuspendable(page(6));
		final Composite root = resource.get();
		resource.suspend();
		service.reserve(0);
		assertFalse(root.isDisposed());
		// The idle pass targets the limit less 200, C - 100, which C + 6 exceeds, so only that
		// pass can dispose the root.
		final long deadline = System.currentTimeMillis() + 35000;
		// An empty timer at the deadline makes display.sleep wake even if no other events arrive.
		display.timerExec(35000, () -> {
		});
		while (!root.isDisposed() && (System.currentTimeMillis() < deadline)) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		assertTrue(root.isDisposed());
	}

	@Test
	void compositeResourceLeavesTheQueueWithItsParent() {
		// A separate parent that the test can dispose without disposing the shell.
		final Composite parent = new Composite(shell, SWT.NONE);
		final McPageInitializer initializer = new McPageInitializer(parent, 3);
		final MiSuspendableGuiResource<Composite> resource = service.allocateSuspendable(initializer);
		// Evicted and re-created first: the new root must leave the queue with the parent too.
		resource.suspend();
		service.reserve(EVERYTHING);
		final Composite root = resource.get();
		// A released resource leaves no dispose listener on the parent.
		final int listeners = parent.getListeners(SWT.Dispose).length;
		service.allocateSuspendable(new McPageInitializer(parent, 3)).release();
		assertEquals(listeners, parent.getListeners(SWT.Dispose).length);
		resource.suspend();
		assertFalse(initializer.isParentNullOrDisposed());
		parent.dispose();
		assertTrue(initializer.isParentNullOrDisposed());
		// A null parent counts the same as a disposed one.
		assertTrue(new McPageInitializer(null, 3).isParentNullOrDisposed());
		// The resource left the queue with its parent, so reserve evicts nothing and get returns
		// the already disposed root without a third build.
		service.reserve(EVERYTHING);
		assertSame(root, resource.get());
		assertEquals(2, initializer.roots.size());
	}

	@Test
	void dialogResourceIsCreatedReleasedAndLeavesTheQueueWithItsShell() {
		final MiSuspendableGuiResource<Dialog> released = service.allocateSuspendable(new McExample.McSmallDialogInitializer(shell));
		// A JFace Dialog has no shell until it is created, so a non-null shell shows that get
		// built it.
		final Shell releasedShell = released.get().getShell();
		assertNotNull(releasedShell);
		released.release();
		assertTrue(releasedShell.isDisposed());

		final MiSuspendableGuiResource<Dialog> resource = service.allocateSuspendable(new McExample.McSmallDialogInitializer(shell));
		final Dialog dialog = resource.get();
		resource.suspend();
		// Disposing the dialog's shell directly takes it out of the queue, so reserve leaves it
		// and get returns the same dialog.
		dialog.getShell().dispose();
		service.reserve(EVERYTHING);
		assertSame(dialog, resource.get());
	}

}
