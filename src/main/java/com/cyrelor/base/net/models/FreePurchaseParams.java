/*
 * Carries a SKU and an app string, both package-private and set only through the constructor.
 */
package com.cyrelor.base.net.models;

public class FreePurchaseParams {
	String sku;
	String app;
	
	public FreePurchaseParams(String sku, String app) {
		this.sku = sku;
		this.app = app;
	}
}
