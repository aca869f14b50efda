package com.zalralix.resourcemanager.initializers;

import com.zalralix.resourcemanager.MiGuiResourceInitializer;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;

abstract public class McCompositeInitializer<R extends Composite> implements MiGuiResourceInitializer<R> {

	protected final Composite parent;

	protected McCompositeInitializer(Composite parent) {
		this.parent = parent;
	}

	@Override
	public void release(R root) {
		root.dispose();
	}

	public boolean isParentNullOrDisposed() {
		if (parent == null || parent.isDisposed()) {
			return true;
		}
		return false;
	}

	@Override
	public void addImplicitDisposeListener(R root, final MiDisposeListener listener) {
		// Listens on the parent, not root: SWT disposes children along with their parent, so this
		// fires when the parent goes. Parent must be non-null here. It is removed with the root, so
		// released resources leave no listeners on a long-lived parent.
		final DisposeListener parentListener = new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				listener.resourceDisposed();
			}

		};
		parent.addDisposeListener(parentListener);
		root.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				parent.removeDisposeListener(parentListener);
			}

		});
	}

}
