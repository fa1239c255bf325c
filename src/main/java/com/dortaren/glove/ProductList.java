package com.dortaren.glove;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Json;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class ProductList {
    public ArrayList<ProductInfo> products = new ArrayList<ProductInfo>();
    public HashMap<String,ProductInfo> byName = new HashMap<String,ProductInfo>();

    /**
     * Load the product dictionary
     * @param resolver
     * @param dictFile
     */
    public void load(FileHandleResolver resolver, String dictFile) {

        // Load product dictionary from JSON file
        Json json = new Json();
        // The file must hold a top-level JSON array of ProductInfo objects.
        Class c = ProductInfo[].class;
        FileHandle productDict = resolver.resolve(dictFile);
        String text = productDict.readString();
        ProductInfo[] productArray = (ProductInfo[])json.fromJson(c, text);
        products = new ArrayList<ProductInfo>(Arrays.asList(productArray));
        // Collections.sort is stable, so products with equal sortOrder keep their file order.
        Collections.sort(products);

        // Update hashmap of all products
        for (ProductInfo info : products) {
            // byName is never cleared, so entries from an earlier load remain. For a duplicate
            // productId, the one later in sorted order wins.
            byName.put(info.productId, info);
        }

    }

    /**
     * Return info about a product
     * @param productId ID of the product to look-up
     * @return The product, otherwise null if it doesn't exist
     */
    public ProductInfo getProduct(String productId) {
        // Returns null for an unknown id.
        ProductInfo product = byName.get(productId);
        return product;
    }

}
