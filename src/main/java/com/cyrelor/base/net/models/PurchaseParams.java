/*
 * Bundles a SKU with its purchase JSON and signature, all fixed once in the constructor.
 */
package com.cyrelor.base.net.models;

public class PurchaseParams {

    final String sku;
    final String json;
    final String signature;

    public PurchaseParams(String sku, String json, String signature) {
        this.sku = sku;
        this.json = json;
        this.signature = signature;
    }
}
