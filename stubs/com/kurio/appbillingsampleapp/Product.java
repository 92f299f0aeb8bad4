// Stand-in for a class of Kurio's in-app billing helper, a billing service that is not rebuilt.
package com.kurio.appbillingsampleapp;

public class Product {

	private final String sku, name, priceFormatted;

	public Product(String sku, String name, String priceFormatted) {
		this.sku = sku;
		this.name = name;
		this.priceFormatted = priceFormatted;
	}

	public String getSku() {
		return sku;
	}

	public String getName() {
		return name;
	}

	public String getPriceFormatted() {
		return priceFormatted;
	}
}
