package com.zalralix.client.os;

/**
 * Facts about the client's operating system that the GUI code needs.
 */
public final class McClientOSToolbox {

	/**
	 * The default per-process quota of USER and GDI handles on Windows. GTK sets no such quota, so
	 * the same budget, in control-count units, is kept there.
	 */
	private static final int HANDLE_LIMIT = 10000;

	private static final McClientOSToolbox clientOsTool = new McClientOSToolbox();

	private McClientOSToolbox() {
	}

	public static McClientOSToolbox getClientOsTool() {
		return clientOsTool;
	}

	public int getHandleLimit() {
		return HANDLE_LIMIT;
	}

}
