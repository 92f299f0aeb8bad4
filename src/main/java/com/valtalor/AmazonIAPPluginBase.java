package com.valtalor;

import com.amazon.inapp.purchasing.PurchasingObserver;

/** The singleton of the Amazon plug-in, which the SDK calls back as its purchasing observer. */
public abstract class AmazonIAPPluginBase implements PurchasingObserver {

	public static String MANAGER_NAME = "IABManager";

	static AmazonIAPPlugin _instance = null;

	public static AmazonIAPPlugin instance() {
		if (_instance == null) {
			_instance = new AmazonIAPPlugin();
		}
		return _instance;
	}
}
