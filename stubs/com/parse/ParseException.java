// Stand-in for the Parse SDK's com.parse.ParseException: an error with a Parse code, as the local
// Parse stand-in (LocalParseStore) reports it.
package com.parse;

public class ParseException extends Exception {
	public static final int OTHER_CAUSE = -1;
	public static final int CONNECTION_FAILED = 100;
	public static final int OBJECT_NOT_FOUND = 101;
	public static final int MISSING_OBJECT_ID = 104;
	public static final int INVALID_EMAIL_ADDRESS = 125;
	public static final int USERNAME_MISSING = 200;
	public static final int PASSWORD_MISSING = 201;
	public static final int USERNAME_TAKEN = 202;
	public static final int EMAIL_TAKEN = 203;
	public static final int EMAIL_MISSING = 204;
	public static final int EMAIL_NOT_FOUND = 205;

	private final int code;

	public ParseException(int code, String message) {
		super(message);
		this.code = code;
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
		this.code = OTHER_CAUSE;
	}

	public int getCode() {
		return code;
	}
}
