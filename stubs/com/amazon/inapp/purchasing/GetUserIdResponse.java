// Stand-in for a class of Amazon's in-app purchasing SDK, a billing service that is not rebuilt.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	private final String userId;

	GetUserIdResponse(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
