/*
 * Adapts JFace dialogs as GUI resources: createRest builds the dialog, release closes it, and
 * shell disposal signals the listener.
 */
package com.zalralix.resourcemanager.initializers;

import com.zalralix.resourcemanager.MiGuiResourceInitializer;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

abstract public class McDialogInitializer<R extends Dialog> implements MiGuiResourceInitializer<R> {

	@Override
	public void release(Dialog root) {
		// Closing disposes the shell, which also fires the listener added below.
		root.close();
	}

	@Override
	public void createRest(Dialog root) {
		root.create();
	}

	@Override
	public void addImplicitDisposeListener(Dialog root, final MiDisposeListener listener) {
		// Needs the shell that createRest built; before create() a JFace dialog has no shell.
		root.getShell().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				listener.resourceDisposed();
			}
		});
	}

}
