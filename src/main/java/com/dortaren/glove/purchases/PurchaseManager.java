/*
 * Common contract for a payment backend. After init receives the game, products are looked up,
 * bought and listed, and each outcome is delivered to an IPurchaseListener rather than returned.
 */
package com.dortaren.glove.purchases;

import com.dortaren.glove.Glove;

import java.util.ArrayList;
import java.util.Set;

/**
 * Abstraction of payment systems
 * 
 */
public interface PurchaseManager {
	public void init(Glove glove);
	String getPlatform();
	void requestProducts(Set<String> productIds, IPurchaseListener<ArrayList<IProduct>> callback);
	void purchaseProduct(String productId, IPurchaseListener<IProduct> callback);
	void getPurchases(IPurchaseListener<ArrayList<String>> callback);
}
