// Stand-in for a class of Amazon's in-app purchasing SDK, a billing service that is not rebuilt.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {
}
