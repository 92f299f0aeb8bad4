// Stand-in for a class of the Chartboost SDK, an ad service that is not rebuilt: there is no ad server.
package com.chartboost.sdk.Model;

public class CBError {

	public enum CBImpressionError { NO_AD_FOUND }

	public enum CBClickError { URI_INVALID }
}
