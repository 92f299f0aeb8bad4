// Stand-in for a class of Kurio's in-app billing helper, a billing service that is not rebuilt.
package com.kurio.appbillingsampleapp;

public class Error {

	private final int code;
	private final String message;

	Error(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/** 0 is OK. */
	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
