/*
 * Implements in-app purchases through the OUYA facade. Request methods check for OUYA hardware,
 * then start an asynchronous facade call with one of the inner listener classes. That listener
 * passes the result to a matching method on this manager, which updates cached state and calls the
 * caller's IPurchaseListener. purchaseProduct needs the product list from requestProducts to be
 * loaded first. Owned products are mirrored in game data as "purchases.<id>" set to "1", so
 * getPurchasesFailed can report them from that cache when receipts can't be fetched.
 */
package com.dortaren.MetalGlove;

import android.app.Activity;
import android.os.Bundle;

import com.badlogic.gdx.Gdx;
import com.dortaren.glove.Glove;
import com.dortaren.glove.purchases.IProduct;
import com.dortaren.glove.purchases.IPurchaseListener;
import com.dortaren.glove.purchases.PurchaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.ouya.console.api.CancelIgnoringOuyaResponseListener;
import tv.ouya.console.api.GamerInfo;
import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaResponseListener;
import tv.ouya.console.api.Product;
import tv.ouya.console.api.Purchasable;
import tv.ouya.console.api.PurchaseResult;
import tv.ouya.console.api.Receipt;

/**
 * Implementation of PurchaseManager for Ouya
 */
public class PurchaseManagerOuya implements PurchaseManager {
	/**
	 * Passed to every facade request, and used in init to find the installing store.
	 */
	private Activity currentActivity;
    /**
     * Set by setProductList and null until the first list arrives; purchaseProduct refuses to run
     * while it is null.
     */
    public ArrayList<IProduct> productList;
    /**
     * Rebuilt by setPurchases or getPurchasesFailed, and appended to by purchaseSuccess.
     */
    public ArrayList<String> purchasedProductList;
    /**
     * Both gamer fields stay null until GamerInfoListener succeeds.
     */
    public String gamerUUID = null;
    public String gamerUsername = null;
    
    public PurchaseManagerOuya(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }
    
	@Override
	public void init(final Glove glove) {
		// The installer name can be null, for example for a sideloaded install. Comparing from the
		// literal side keeps that from throwing and sends it on to the hardware check.
		String installedFrom = currentActivity.getPackageManager().getInstallerPackageName(currentActivity.getPackageName());
		if("com.android.vending".equals(installedFrom)
				|| "com.amazon.venezia".equals(installedFrom)) {
			// Installed from Google Play / Amazon appstore: gamer info isn't fetched.
		}
		else if(OuyaFacade.getInstance().isRunningOnOUYASupportedHardware()) {
			fetchGamerID();
		}
	}

	@Override
	public String getPlatform() {
		return "ouya";
	}

	@Override
	public void requestProducts(Set<String> productIds, IPurchaseListener<ArrayList<IProduct>> callback) {
		if(OuyaFacade.getInstance().isRunningOnOUYASupportedHardware()) {
			// Wraps each id in a Purchasable. The listener carries the callback, so the result
			// reaches setProductList or failedFetchProductList.
			ArrayList<Purchasable> purchaseables = new ArrayList<Purchasable>(productIds.size());
			Gdx.app.log("MetalGlove", "Loading OUYA product list: " + Arrays.toString(productIds.toArray()));
			for(String productId : productIds) {
				purchaseables.add(new Purchasable(productId));
			}
			OuyaFacade.getInstance().requestProductList(currentActivity, purchaseables, new RequestProductsListener(this, callback));
		}
		else {
			// Code 0 marks the no-hardware case here, in purchaseProduct and in getPurchases.
			callback.onFailure(0, "Not running on OUYA hardware - purchases disabled");
		}
	}
	
	public void getPurchasesFailed(int errorCode, String errorMessage, IPurchaseListener<ArrayList<String>> callback) {
		Gdx.app.error("MetalGlove", "Failed to retrieve purchased products: " + errorMessage);
		
		// Use cached product purchases, and launch callback.
		purchasedProductList = new ArrayList<String>(8);
		// Rebuilds the list from cached flags: a key "purchases.levelpack" with value "1" yields
		// "levelpack". Flags set to "0" by setPurchases are skipped.
		String prefix = "purchases.";
		int prefixLen = prefix.length();
		OuyaFacade facade = OuyaFacade.getInstance();
		Map<String,String> gameData = facade.getAllGameData();
		if(gameData != null) {
			for(String key : gameData.keySet()) {
				if(key.startsWith(prefix)) {
					if(gameData.get(key).equals("1")) {
						String productId = key.substring(prefixLen);
						purchasedProductList.add(productId);
					}
				}
			}
		}
		// The fetch failure is reported as a success carrying the cached ids, so callers get a
		// list either way.
		callback.onSuccess(purchasedProductList);
	}

	public void setPurchases(Collection<Receipt> receipts, IPurchaseListener<ArrayList<String>> callback) {
		
		// Save current purchases for later (local cache for when retrieving the products fails)
		purchasedProductList = new ArrayList<String>(receipts.size());
		String prefix = "purchases.";
		OuyaFacade facade = OuyaFacade.getInstance();
		Map<String,String> gameData = facade.getAllGameData();
		if(gameData != null) {
			// All cached flags are reset to "0" first, so products missing from the new receipts
			// stop counting. Then each receipt's id is written as "1".
			for(String key : gameData.keySet()) {
				if(key.startsWith(prefix)) {
					facade.putGameData(key, "0");
				}
			}
		}
		for(Receipt r : receipts) {
			String productId = r.getIdentifier();
			purchasedProductList.add(productId);
			facade.putGameData(prefix+productId, "1");
		}
		
		callback.onSuccess(purchasedProductList);
        
	}

	public void purchaseFailed(int errorCode, String errorMessage, IPurchaseListener<IProduct> callback) {
    	callback.onFailure(errorCode, errorMessage);
	}

	public void purchaseSuccess(Product result, IPurchaseListener<IProduct> callback) {
    	IProduct p = new GloveProduct(result);
    	// Persists the flag as well, so the cached list used by getPurchasesFailed includes this
    	// purchase.
    	purchasedProductList.add(p.getProductId());
    	OuyaFacade.getInstance().putGameData("purchases." + p.getProductId(), "1");
    	callback.onSuccess(p);
	}
	
	public void purchaseCanceled(IPurchaseListener<IProduct> callback) {
    	callback.onCancel();
	}

	public void failedFetchProductList(int errorCode, String errorMessage, IPurchaseListener<ArrayList<IProduct>> callback) {
		callback.onFailure(errorCode, errorMessage);
	}

	public void setProductList(List<Product> result, IPurchaseListener<ArrayList<IProduct>> callback) {
		productList = new ArrayList<IProduct>(result.size());
		for(Product product : result) {
			productList.add(new GloveProduct(product));
		}
		callback.onSuccess(productList);
	}

	/**
	 * Maps each Purchasable's order id to the product chosen for it. purchaseProduct writes it and
	 * PurchaseProductListener reads it, so every access is synchronized.
	 */
	private HashMap<String,GloveProduct> mOutstandingPurchaseRequests = new HashMap<String,GloveProduct>();
	@Override
	public void purchaseProduct(final String productId, IPurchaseListener<IProduct> callback) {
		if(!OuyaFacade.getInstance().isRunningOnOUYASupportedHardware()) {
			callback.onFailure(0, "Not running on OUYA hardware - purchases disabled");
		}
		else if(productList != null) {
			// Looks the product up by id in the loaded list; an id not in the list leaves this
			// null.
			GloveProduct product = null;
			for(IProduct listedProduct : productList) {
				if(listedProduct.getProductId().equals(productId)) {
					product = (GloveProduct)listedProduct;
					break;
				}
			}

			Purchasable purchasable =
			        new Purchasable(
			                productId);
			// The entry is stored before requestPurchase, so it already exists when the listener
			// looks up the result's order id.
			synchronized(mOutstandingPurchaseRequests) {
				mOutstandingPurchaseRequests.put(purchasable.getOrderId(), product);
			}
			OuyaFacade.getInstance().requestPurchase(currentActivity, purchasable, new PurchaseProductListener(this, callback));
		}
		else {
			// Code -1 marks a purchase attempted before the product list was loaded.
			callback.onFailure(-1, "The product list hasn't been loaded yet.");
		}
	}


	@Override
	public void getPurchases(IPurchaseListener<ArrayList<String>> callback) {
		if(!OuyaFacade.getInstance().isRunningOnOUYASupportedHardware()) {
			callback.onFailure(0, "Not running on OUYA hardware - purchases disabled");
		}
		else {
			OuyaFacade.getInstance().requestReceipts(currentActivity, new GetPurchasesListener(this, callback));
		}
	}

	private void fetchGamerID() {
		OuyaFacade.getInstance().requestGamerInfo(currentActivity, new GamerInfoListener(this));
	}
	
	public void setGamerID(String gamerID) {
		gamerUUID = gamerID;
	}
	
	public void failedFetchGamerID() {
		Gdx.app.error("MetalGlove", "Failed to fetch gamer ID");
	}

	public void setGamerUsername(String name) {
		gamerUsername = name;
	}


	/**
	 * Class that adapts Ouya products to be Glove products, so platforms are generic.
	 */
	private class GloveProduct implements IProduct {
		/**
		 * The wrapped OUYA product; each getter reads directly from it.
		 */
		Product product;
		GloveProduct(Product product) {
			this.product = product;
		}
		@Override
		public String getProductId() {
			return product.getIdentifier();
		}

		@Override
		public String getPrice() {
			return product.getFormattedPrice();
		}
		@Override
		public String getDisplayName() {
			return product.getName();
		}
	}
	
	/**
	 * Routes the product list to setProductList and failures to failedFetchProductList. Cancels
	 * are handled by the base class and reach no callback.
	 */
	private class RequestProductsListener extends CancelIgnoringOuyaResponseListener<List<Product>> {
		PurchaseManagerOuya mgr;
		IPurchaseListener<ArrayList<IProduct>> callback;
		RequestProductsListener(PurchaseManagerOuya mgr, IPurchaseListener<ArrayList<IProduct>> callback) {
			this.mgr = mgr;
			this.callback = callback;
		}
		@Override
		public void onSuccess(final List<Product> result) {
			mgr.setProductList(result, callback);
		}
		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
			mgr.failedFetchProductList(errorCode, errorMessage, callback);
		}
	}
	
	/**
	 * Implements onCancel itself, unlike the other listeners, so a cancelled purchase reaches
	 * purchaseCanceled.
	 */
	private class PurchaseProductListener implements OuyaResponseListener<PurchaseResult> {
		PurchaseManagerOuya mgr;
		IPurchaseListener<IProduct> callback;
		PurchaseProductListener(PurchaseManagerOuya mgr, IPurchaseListener<IProduct> callback) {
			this.mgr = mgr;
			this.callback = callback;
		}
		@Override
        public void onSuccess(final PurchaseResult result) {
			result.getDiagnosticResultCode();
			result.getOrderId();
			result.getProductIdentifier();
			// The result's order id finds the product stored by purchaseProduct. Removing it means
			// a second result for the same order finds nothing.
			String purchaseId = result.getOrderId();
			GloveProduct storedProduct;
			synchronized(mOutstandingPurchaseRequests) {
				storedProduct = mOutstandingPurchaseRequests.remove(purchaseId);
			}
            if (storedProduct == null) {
                // With no stored entry, the result is sent through this listener's own onFailure,
                // so the caller sees failure code 3004.
                onFailure(
                    3004,
                    "No purchase outstanding for the given purchase request",
                    Bundle.EMPTY);
            } else {
            	// Passes the raw OUYA product, which purchaseSuccess wraps again in a
            	// GloveProduct.
            	mgr.purchaseSuccess(storedProduct.product, callback);
            }
        }
		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
			mgr.purchaseFailed(errorCode, errorMessage, callback);
		}
		@Override
		public void onCancel() {
			mgr.purchaseCanceled(callback);
		}
	}
	
	/**
	 * On success stores the gamer's UUID and username on the manager; on failure it only logs.
	 */
	private class GamerInfoListener extends CancelIgnoringOuyaResponseListener<GamerInfo> {
		PurchaseManagerOuya mgr;
		GamerInfoListener(PurchaseManagerOuya mgr) {
			this.mgr = mgr;
		}
		@Override
		public void onSuccess(final GamerInfo gamerInfo) {
			mgr.setGamerID(gamerInfo.getUuid());
			mgr.setGamerUsername(gamerInfo.getUsername());
		}
		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
			mgr.failedFetchGamerID();
		}
	}
	
	/**
	 * Sends receipts to setPurchases, which refreshes the cache. A failure goes to
	 * getPurchasesFailed, which answers from that cache.
	 */
	private class GetPurchasesListener extends CancelIgnoringOuyaResponseListener<Collection<Receipt>> {
		PurchaseManagerOuya mgr;
		IPurchaseListener<ArrayList<String>> callback;
		GetPurchasesListener(PurchaseManagerOuya mgr, IPurchaseListener<ArrayList<String>> callback) {
			this.mgr = mgr;
			this.callback = callback;
		}
		@Override
		public void onSuccess(final Collection<Receipt> receipts) {
			mgr.setPurchases(receipts, callback);
		}
		@Override
		public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) {
			mgr.getPurchasesFailed(errorCode, errorMessage, callback);
		}
	}
    
}
