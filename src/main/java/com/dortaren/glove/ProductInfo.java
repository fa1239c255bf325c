package com.dortaren.glove;

/**
 * Download information about a product
 */
public class ProductInfo implements Comparable<ProductInfo> {
	public String productId;
	public String displayName;
	public String description;
	public String world;
	public String[] platforms;
	public boolean providesAllContent;
	public String[] providedProductIds;
	public int sortOrder = 0;

	@Override
	public int compareTo(ProductInfo other) {
		// Sorts ascending by sortOrder.
		return sortOrder - other.sortOrder;
	}

	/**
	 * Returns true if this product provides the queried product
	 * @param queryProductId
	 * @return true if all content or the queried product is provided
	 */
	public boolean providesProduct(String queryProductId) {
		// When providesAllContent is true, every id matches. providedProductIds must be non-null,
		// or the loop throws.
		boolean result = providesAllContent;
		for (String checkId : providedProductIds) {
			if (checkId.equals(queryProductId)) {
				result = true;
				break;
			}
		}
		return result;
	}
};
