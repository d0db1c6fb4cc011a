package com.teldatix.pm;

/** A refusal or failure from the licence service, with a message for the user. */
final class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The HTTP status, or 0 when the service gave no answer. */
	private final int status;
	/**
	 * The service's code, or one made here: "offline", "interrupted", or "http_" followed by the
	 * status.
	 */
	private final String code;

	LicenseException(int status, String code, String message) {
		super(message);
		this.status = status;
		this.code = code;
	}

	String getCode() {
		return code;
	}

	/** The session is no longer valid, so this computer is signed out. */
	boolean isSignedOut() {
		// Only 401 counts. A 403, other errors and status 0 do not mean signed out.
		return status == 401;
	}
}
