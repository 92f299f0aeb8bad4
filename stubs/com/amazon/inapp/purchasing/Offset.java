// Stand-in for a class of Amazon's in-app purchasing SDK, a billing service that is not rebuilt.
// An offset is the position in the user's receipts after which purchase updates are returned.
package com.amazon.inapp.purchasing;

public class Offset {

	public static final Offset BEGINNING = new Offset(0);

	final int position;

	Offset(int position) {
		this.position = position;
	}

	/** A null string is the beginning. */
	public static Offset fromString(String offset) {
		return offset == null ? BEGINNING : new Offset(Integer.parseInt(offset));
	}

	@Override
	public String toString() {
		return String.valueOf(position);
	}
}
