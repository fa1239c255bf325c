/*
 * Read-only description of a purchasable item: its id, price text and display name.
 */
package com.dortaren.glove.purchases;

public interface IProduct {
	String getProductId();
	String getPrice();
	String getDisplayName();
}
