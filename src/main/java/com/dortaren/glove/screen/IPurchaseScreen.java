/*
 * Callbacks a store screen receives: the full product list, single purchase outcomes, a refresh
 * request, and a notice that purchasing is unavailable.
 */
package com.dortaren.glove.screen;

import com.dortaren.glove.purchases.IProduct;

import java.util.ArrayList;

public interface IPurchaseScreen {
	void refreshPurchases();
	void setAllProducts(ArrayList<IProduct> products);
	void addPurchasedProduct(IProduct product);
	void cancelPurchaseProduct();
	void failedPurchaseProduct(int errorCode, String message);
	void setPurchaseUnavailable();
}
