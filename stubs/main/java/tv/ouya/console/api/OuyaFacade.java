// Stand-in for the OUYA SDK's facade (the console's services are not rebuilt here). Game data is
// stored for real, in the SharedPreferences of the context given to init. The store is a billing
// service: product information comes from the catalogue file beside this class, and it answers
// unpaid (no receipts; a purchase request fails). Only code among the tests switches it to paid.
// Answers arrive later on the main thread, as the console's service answers do.
package tv.ouya.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class OuyaFacade {
    private static final OuyaFacade INSTANCE = new OuyaFacade();
    /** Paid: purchases go through. Set only by code among the tests. */
    static boolean paid = false;

    private SharedPreferences gameData;
    private final Map<String, Product> catalogue = new HashMap<String, Product>();
    private final List<Receipt> receipts = new ArrayList<Receipt>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public static OuyaFacade getInstance() {
        return INSTANCE;
    }

    public void init(Context context, Bundle developerInfo) {
        gameData = context.getSharedPreferences("ouya_game_data", Context.MODE_PRIVATE);
        if (catalogue.isEmpty()) {
            try (InputStream in = OuyaFacade.class.getResourceAsStream("catalogue.json")) {
                JSONArray products = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (int i = 0; i < products.length(); i++) {
                    JSONObject p = products.getJSONObject(i);
                    catalogue.put(p.getString("identifier"), new Product(p.getString("identifier"),
                            p.getString("name"), p.getInt("priceInCents")));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Store catalogue unreadable", e);
            }
        }
    }

    public void shutdown() {
        gameData = null;
    }

    public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public boolean isRunningOnOUYASupportedHardware() {
        return true;
    }

    public String getGameData(String key) {
        return gameData.getString(key, null);
    }

    public void putGameData(String key, String value) {
        gameData.edit().putString(key, value).commit();
    }

    /** A copy: callers write game data while they iterate it. */
    public Map<String, String> getAllGameData() {
        Map<String, String> copy = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : gameData.getAll().entrySet()) {
            copy.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return copy;
    }

    public void requestProductList(Activity activity, List<Purchasable> purchasables,
            final OuyaResponseListener<List<Product>> listener) {
        final List<Product> products = new ArrayList<Product>();
        for (Purchasable purchasable : purchasables) {
            Product product = catalogue.get(purchasable.getProductId());
            if (product != null) {
                products.add(product);
            }
        }
        mainThread.post(() -> listener.onSuccess(products));
    }

    public void requestPurchase(Activity activity, final Purchasable purchasable,
            final OuyaResponseListener<PurchaseResult> listener) {
        final boolean known = catalogue.containsKey(purchasable.getProductId());
        if (paid && known) {
            receipts.add(new Receipt(purchasable.getProductId()));
        }
        final boolean bought = paid && known;
        mainThread.post(() -> {
            if (bought) {
                listener.onSuccess(new PurchaseResult(purchasable.getProductId(), purchasable.getOrderId()));
            } else {
                listener.onFailure(2001, known ? "Purchase refused: no payment" : "Unknown product", Bundle.EMPTY);
            }
        });
    }

    public void requestReceipts(Activity activity, final OuyaResponseListener<Collection<Receipt>> listener) {
        final List<Receipt> owned = new ArrayList<Receipt>(paid ? receipts : new ArrayList<Receipt>());
        mainThread.post(() -> listener.onSuccess(owned));
    }

    public void requestGamerInfo(Activity activity, final OuyaResponseListener<GamerInfo> listener) {
        mainThread.post(() -> listener.onSuccess(new GamerInfo("00000000-0000-0000-0000-000000000001", "player")));
    }
}
