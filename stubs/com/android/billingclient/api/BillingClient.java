// Stand-in for Google Play billing, not the real library.
// Sells the subscriptions of stubs/catalog.json. Every buyer leaves the purchase flow unpaid, unless
// test code sets testPurchaseState; the store then holds that purchase. Callbacks run on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BillingClient {
    /** Purchases the store holds for this buyer. */
    public static final List<Purchase> purchases = new ArrayList<>();
    /** Set by tests alone: Purchase.PurchaseState.PURCHASED or PENDING completes the flow. */
    public static int testPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always succeeds here and never calls onBillingServiceDisconnected, unlike the real client
     * when Play drops.
     */
    public void startConnection(BillingClientStateListener listener) {
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    /** An ended connection delivers nothing more. */
    public void endConnection() {
        ready = false;
        main.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the catalog.json resource, not Play, matching productId only; the product type is
     * ignored.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        try (InputStream in = BillingClient.class.getResourceAsStream("/catalog.json")) {
            JSONArray catalog = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (QueryProductDetailsParams.Product product : params.products) {
                for (int i = 0; i < catalog.length(); i++) {
                    if (catalog.getJSONObject(i).getString("productId").equals(product.productId)) {
                        found.add(new ProductDetails(catalog.getJSONObject(i)));
                    }
                }
            }
        } catch (IOException | JSONException exception) {
            throw new IllegalStateException("stubs/catalog.json is unreadable", exception);
        }
        main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
            new QueryProductDetailsResult(found)));
    }

    /**
     * Filters nothing by product type, unlike the real query.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> held = new ArrayList<>(purchases);
        main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held));
    }

    /**
     * Opens no Play screen, unlike the real client; testPurchaseState alone picks the outcome.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int state = testPurchaseState;
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        } else {
            String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
            String orderId = state == Purchase.PurchaseState.PURCHASED ? "GPA." + UUID.randomUUID() : null;
            Purchase purchase = new Purchase(productId, orderId, UUID.randomUUID().toString(), state);
            purchases.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), List.of(purchase)));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public interface BillingResponseCode {
        int USER_CANCELED = 1;
        int OK = 0;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * A no-op here; the real builder enables automatic reconnection.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
