// Stand-in for a class of Kurio's in-app billing helper, a billing service that is not rebuilt.
package com.kurio.appbillingsampleapp;

import java.util.List;

public class Inventory {

	private final List<Product> products;

	Inventory(List<Product> products) {
		this.products = products;
	}

	public List<Product> getProducts() {
		return products;
	}
}
