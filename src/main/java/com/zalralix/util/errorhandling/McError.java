package com.zalralix.util.errorhandling;

/**
 * Unchecked error for broken program state, such as a misused managed resource.
 */
public class McError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private McError(final String message) {
		super(message);
	}

	public static McError create(final String message) {
		return new McError(message);
	}

}
