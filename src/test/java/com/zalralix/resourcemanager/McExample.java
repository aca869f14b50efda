/*
 * Runs one short demonstration of the GUI allocation service. Two button pages and a small dialog
 * are allocated on a shell as suspendable resources and suspended, and then a reservation forces
 * one eviction. Each step prints the suspension flags and the current control count. The shell
 * then opens and runs the SWT event loop until it is closed. print reads the three static resource
 * fields, so it may run only after all three are assigned.
 */
package com.zalralix.resourcemanager;

import com.zalralix.client.os.McClientOSToolbox;
import com.zalralix.resourcemanager.initializers.McCompositeInitializer;
import com.zalralix.resourcemanager.initializers.McDialogInitializer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The caller's part in one short run: its own initializers, and each step printed.
 */
public class McExample {

	/**
	 * Builds a bordered composite holding three vertical push buttons; the estimate of 4 is the
	 * composite plus its three buttons.
	 */
	private static class McButtonPageInitializer extends McCompositeInitializer<Composite> {
		private final String name;

		McButtonPageInitializer(final Composite parent, final String name) {
			super(parent);
			this.name = name;
		}

		@Override
		public Composite createRoot() {
			return new Composite(parent, SWT.BORDER);
		}

		@Override
		public void createRest(final Composite root) {
			root.setLayout(new RowLayout(SWT.VERTICAL));
			for (int i = 1; i <= 3; i++) {
				new Button(root, SWT.PUSH).setText(name + " page, button " + i);
			}
		}

		@Override
		public int getEstimatedSize() {
			return 4;
		}
	}

	/**
	 * Uses an anonymous subclass because JFace's Dialog is abstract; it is package-private, and
	 * the test in this package reuses it.
	 */
	static class McSmallDialogInitializer extends McDialogInitializer<Dialog> {
		private final Shell parent;

		McSmallDialogInitializer(final Shell parent) {
			this.parent = parent;
		}

		@Override
		public Dialog createRoot() {
			return new Dialog(parent) {
			};
		}

		@Override
		public int getEstimatedSize() {
			return 6;
		}
	}

	private static MiSuspendableGuiResource<Composite> first;
	private static MiSuspendableGuiResource<Composite> second;
	private static MiSuspendableGuiResource<Dialog> dialog;

	private static void print(final String step) {
		System.out.println(step + ": first suspended=" + first.isSuspended() + ", second suspended=" + second.isSuspended()
				+ ", dialog suspended=" + dialog.isSuspended() + ", controls=" + McGuiAllocationService.getCurrentSizeMetrics());
	}

	public static void main(final String[] args) {
		final Display display = Display.getDefault();
		final Shell shell = new Shell(display);
		shell.setText("Resource manager example");
		shell.setLayout(new FillLayout());
		final MiGuiResourceAllocator allocator = McGuiAllocationServiceFactory.getAllocationService();
		first = allocator.allocateSuspendable(new McButtonPageInitializer(shell, "First"));
		second = allocator.allocateSuspendable(new McButtonPageInitializer(shell, "Second"));
		dialog = allocator.allocateSuspendable(new McSmallDialogInitializer(shell));
		print("allocated two pages and a dialog");
		// Keeps the first root so later steps can check whether it was disposed and later
		// replaced.
		final Composite firstRoot = first.get();
		// The order of suspension sets the order of eviction, so the first page has been suspended
		// longest.
		first.suspend();
		second.suspend();
		dialog.suspend();
		print("suspended all three, first page first");
		// One control more than fits under the limit: only the longest-suspended page has to go.
		allocator.reserve(McClientOSToolbox.getClientOsTool().getHandleLimit() - McGuiAllocationService.getCurrentSizeMetrics() + 1);
		// The reserve above asks for the handle limit minus the current count plus one; with 20
		// controls that is 10000 - 20 + 1 = 9981, one more than fits.
		print("reserved room, first page evicted=" + firstRoot.isDisposed());
		// get on an evicted resource builds a new root through its initializer, so recreated is a
		// different object from firstRoot.
		final Composite recreated = first.get();
		print("got the first page again, re-created=" + (recreated != firstRoot));
		second.get();
		// Only the two pages come back for display; releasing disposes the dialog, and the dialog
		// resource is not used again.
		dialog.release();
		print("got the second page back and released the dialog");
		// Pages were created and re-created after the shell set its layout, so all descendants are
		// laid out again before opening.
		shell.layout(true, true);
		shell.setSize(400, 300);
		shell.open();
		// Standard SWT loop: it sleeps while no events are pending, ends once the user closes the
		// shell, and then disposes the display.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

}
