/*
 * Grants products without any payment. requestProducts matches the requested ids against the
 * game's product catalog, offers each match at "$0.00" and marks it purchased at once.
 * purchaseProduct and getPurchases then work on the lists that requestProducts filled. Every
 * callback runs synchronously before the method returns.
 */
package com.dortaren.glove.purchases;

import com.dortaren.glove.Glove;
import com.dortaren.glove.ProductInfo;

import java.util.ArrayList;
import java.util.Set;

/**
 * Simulate paying without actually paying
 */
public class PurchaseManagerNull implements PurchaseManager {
    private class Product implements IProduct {
        
        private String productId;
        private String price;
        private String displayName;

        public Product(String productId, String price, String displayName) {
            this.productId = productId;
            this.price = price;
            this.displayName = displayName;
        }
        
        @Override
        public String getProductId() {
            return productId;
        }

        @Override
        public String getPrice() {
            return price;
        }
        
        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
    
    private Glove glove;
    public String gamerUUID = null;
    /**
     * Shared with callers as it is: getPurchases hands over this same list, not a copy.
     */
    public ArrayList<String> purchasedProductList = new ArrayList<String>();
    /**
     * Null until requestProducts runs; purchaseProduct iterates it, so requestProducts must be
     * called first.
     */
    public ArrayList<IProduct> productList;

    public void init(Glove glove) {
        this.glove = glove;
    }
    
    public String getPlatform() {
        return "none";
    }

    public void requestProducts(Set<String> productIds, IPurchaseListener<ArrayList<IProduct>> callback) {
        productList = new ArrayList<IProduct>(productIds.size());
        for (String productId : productIds) {
            // Nested scan: an id absent from the catalog adds nothing, and a catalog that lists
            // the same id twice adds it twice.
            for (ProductInfo info : glove.getProductList().products) {
                if (info.productId != null && info.productId.equals(productId)) {
                    productList.add(new Product(productId, "$0.00", info.displayName));
                    purchasedProductList.add(productId); // assume everything is purchased if NULL
                }
            }
        }
        callback.onSuccess(productList);
    }

    public void purchaseProduct(String productId, IPurchaseListener<IProduct> callback) {
        for (IProduct p : productList) {
            if (p.getProductId().equals(productId)) {
                // Appends even if the id is already present, so an id that was requested and then
                // bought appears twice in getPurchases.
                purchasedProductList.add(productId);
                callback.onSuccess(p);
                return;
            }
        }
        // Reached only when no requested product has this id; the code -1 is passed to the
        // listener.
        callback.onFailure(-1, "No product " + productId);
    }

    public void getPurchases(IPurchaseListener<ArrayList<String>> callback) {
        callback.onSuccess(purchasedProductList);
    }
}
