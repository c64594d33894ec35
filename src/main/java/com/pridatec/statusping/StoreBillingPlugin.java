/*
 * Exposes Google Play Billing subscriptions to the web layer as the StoreBilling plugin, with
 * methods to list products, buy, restore and open subscription management. Each store method first
 * passes enabled(), which needs the config flag and two distinct product ids. It then goes through
 * connected(), which builds the BillingClient once on the UI thread and either runs the action now
 * or queues it until setup finishes. If setup fails or times out, failConnection() rejects the
 * queued calls. Only one purchase can run at a time, held in purchaseCall; rejectPurchase(),
 * onPurchasesUpdated(), the timeout and destroy each clear that field before settling the call.
 */
package com.pridatec.statusping;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

@CapacitorPlugin(name = "StoreBilling")
public class StoreBillingPlugin extends Plugin implements PurchasesUpdatedListener {
    /**
     * Built on the first connected() call, reused for every later call, and ended in
     * handleOnDestroy().
     */
    private BillingClient client;
    /**
     * Queued actions to run once setup succeeds; waiting holds the matching calls to reject if it
     * fails, and the two lists are always cleared together.
     */
    private final List<Runnable> ready = new ArrayList<>();
    private final List<PluginCall> waiting = new ArrayList<>();
    /**
     * Runs the connection and purchase timeouts on the main thread; handleOnDestroy() removes all
     * of its pending callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a startConnection attempt is outstanding, so later callers only queue instead of
     * starting a second attempt.
     */
    private boolean connecting;
    private boolean destroyed;
    /**
     * Non-null means a purchase is in progress; it is volatile because billing callbacks and
     * timeouts read and clear it.
     */
    private volatile PluginCall purchaseCall;

    /**
     * A set, so identical monthly and annual ids collapse into one entry, and enabled() then
     * refuses because it needs exactly two.
     */
    private Set<String> ids() {
        Set<String> result = new HashSet<>();
        for (String key : Arrays.asList("monthlyProductId", "annualProductId")) {
            String value = getConfig().getString(key, "");
            if (!value.isEmpty()) result.add(value);
        }
        return result;
    }

    /**
     * On false it has already rejected the call with UNAVAILABLE, so callers only need to return.
     */
    private boolean enabled(PluginCall call) {
        if (getConfig().getBoolean("enabled", false) && ids().size() == 2) return true;
        call.reject("Store purchases are not enabled in this test build.", "UNAVAILABLE");
        return false;
    }

    private void connected(PluginCall call, Runnable action) {
        if (!enabled(call)) return;
        if (destroyed || getActivity() == null) {
            call.reject("Open the app before using the store.", "UNAVAILABLE");
            return;
        }
        // Client creation, the queues and the connecting flag are all handled inside this
        // UI-thread runnable.
        getActivity().runOnUiThread(() -> {
            if (client == null) {
                client = BillingClient.newBuilder(getContext())
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                    .enableAutoServiceReconnection()
                    .build();
            }
            // Already connected: run now without queueing, so the call is never added to waiting.
            if (client.isReady()) {
                action.run();
                return;
            }
            ready.add(action);
            waiting.add(call);
            // Only the first caller during an attempt starts the connection; the rest wait in the
            // queues.
            if (connecting) return;
            connecting = true;
            // After 15,000 ms (15 s), any call still queued is rejected; once setup has succeeded
            // connecting is false, so this timer does nothing.
            handler.postDelayed(() -> {
                if (connecting) failConnection();
            }, 15_000);
            client.startConnection(new BillingClientStateListener() {
                @Override public void onBillingSetupFinished(BillingResult result) {
                    if (destroyed || getActivity() == null) {
                        failConnection();
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        // The timeout may already have failed the attempt and cleared the queues,
                        // so a late setup result is ignored.
                        if (!connecting) return;
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            failConnection();
                            return;
                        }
                        connecting = false;
                        // The queue is copied and cleared before the tasks run, so work is not
                        // lost or run twice if a task calls connected() again.
                        List<Runnable> work = new ArrayList<>(ready);
                        ready.clear();
                        waiting.clear();
                        for (Runnable task : work) task.run();
                    });
                }

                // Disconnects are not handled here; the client was built with automatic service
                // reconnection.
                @Override public void onBillingServiceDisconnected() { }
            });
        });
    }

    /**
     * Rejects every waiting call and drops the queued actions; handleOnDestroy() also calls it.
     */
    private void failConnection() {
        connecting = false;
        for (PluginCall call : waiting) {
            call.reject("Google Play Billing could not connect. Please try again.", "STORE_UNAVAILABLE");
        }
        ready.clear();
        waiting.clear();
    }

    /**
     * Asks for SUBS details on every configured id. On failure it rejects through rejectPurchase
     * when the call is the active purchase, so purchaseCall is cleared too. The consumer runs only
     * on an OK response.
     */
    private void details(PluginCall call, Consumer<List<ProductDetails>> consumer) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids()) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id).setProductType(BillingClient.ProductType.SUBS).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
            .setProductList(products).build(), (result, response) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                if (purchaseCall == call) rejectPurchase("Subscription products are unavailable.", "STORE_UNAVAILABLE");
                else call.reject("Subscription products are unavailable.", "STORE_UNAVAILABLE");
                return;
            }
            consumer.accept(response.getProductDetailsList());
        });
    }

    @PluginMethod public void products(PluginCall call) {
        connected(call, () -> details(call, products -> {
            JSArray rows = new JSArray();
            for (ProductDetails product : products) {
                if (product.getSubscriptionOfferDetails() == null) continue;
                // Only base plans (no offer id) with a single, infinitely recurring phase are listed.
                for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
                    if (offer.getOfferId() != null) continue;
                    var phases = offer.getPricingPhases().getPricingPhaseList();
                    if (phases.size() != 1) continue;
                    var price = phases.get(0);
                    if (price.getRecurrenceMode() != ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                        continue;
                    }
                    // One row per qualifying offer, so a product with two plain base plans gives
                    // two rows that share the same id.
                    JSObject row = new JSObject();
                    row.put("id", product.getProductId());
                    row.put("title", product.getName());
                    row.put("displayPrice", price.getFormattedPrice());
                    row.put("period", price.getBillingPeriod());
                    row.put("offerToken", offer.getOfferToken());
                    rows.put(row);
                }
            }
            JSObject result = new JSObject();
            result.put("products", rows);
            call.resolve(result);
        }));
    }

    /**
     * Arguments are checked before connecting: the product must be one of the configured ids, and
     * accountId must be 36 characters of hex digits or hyphens; the hyphen positions are not
     * checked.
     */
    @PluginMethod public void purchase(PluginCall call) {
        String productId = call.getString("productId", "");
        String accountId = call.getString("accountId", "");
        String offerToken = call.getString("offerToken", "");
        if (!ids().contains(productId) || !accountId.matches("[0-9a-fA-F-]{36}") || offerToken.isEmpty()) {
            call.reject("A configured product and verified account are required.", "INVALID_ARGUMENT");
            return;
        }
        connected(call, () -> {
            // This check runs on the UI thread inside connected(), so two purchase calls cannot
            // both pass it.
            if (purchaseCall != null) {
                call.reject("A purchase is already in progress.", "BUSY");
                return;
            }
            purchaseCall = call;
            client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (result, purchases) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    rejectPurchase("Existing purchases could not be checked.", "STORE_UNAVAILABLE");
                    return;
                }
                // Any existing subscription that includes a configured id blocks a new purchase,
                // whichever of the two products was requested.
                for (Purchase purchase : purchases) {
                    for (String owned : purchase.getProducts()) {
                        if (ids().contains(owned)) {
                            rejectPurchase("An existing purchase was found. Use Restore or Manage subscriptions.", "ALREADY_OWNED");
                            return;
                        }
                    }
                }
                details(call, products -> {
                ProductDetails selected = null;
                for (ProductDetails product : products) {
                    if (!product.getProductId().equals(productId) || product.getSubscriptionOfferDetails() == null) continue;
                    for (ProductDetails.SubscriptionOfferDetails offer : product.getSubscriptionOfferDetails()) {
                        // The token must still belong to a base plan (no offer id) of the
                        // requested product; otherwise the client's cached options are stale and
                        // it gets OFFER_CHANGED.
                        if (offer.getOfferToken().equals(offerToken) && offer.getOfferId() == null) {
                            selected = product;
                        }
                    }
                }
                if (selected == null) {
                        rejectPurchase("This offer changed. Refresh the subscription options.", "OFFER_CHANGED");
                        return;
                    }
                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setObfuscatedAccountId(accountId)
                        .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(selected).setOfferToken(offerToken).build()))
                        .build();
                    getActivity().runOnUiThread(() -> {
                    // An OK result only means the purchase sheet opened; the outcome arrives later
                    // in onPurchasesUpdated().
                    BillingResult started = client.launchBillingFlow(getActivity(), flowParams);
                    if (started.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        rejectPurchase("The purchase could not open. No completion is confirmed.", "STORE_ERROR");
                    }
                });
            });
            });
            // The 300,000 ms (5 minute) timeout starts when the store queries begin. It rejects
            // only if this same call is still the active purchase.
            handler.postDelayed(() -> {
                if (purchaseCall == call) {
                    rejectPurchase("Purchase confirmation is taking longer than expected. Use Restore purchases before trying again.", "TIMEOUT");
                }
            }, 300_000);
        });
    }

    /**
     * Clearing the field before rejecting means later callbacks or timers find null and do
     * nothing; if there is no active purchase it is a no-op.
     */
    private void rejectPurchase(String message, String code) {
        PluginCall call = purchaseCall;
        purchaseCall = null;
        if (call != null) call.reject(message, code);
    }

    /**
     * Adds one row per configured product id in each purchase. A null order id is reported as
     * "pending", and any state other than PURCHASED sets pending to true.
     */
    private JSArray receipts(List<Purchase> purchases) {
        JSArray rows = new JSArray();
        for (Purchase purchase : purchases) {
            for (String id : purchase.getProducts()) {
                if (!ids().contains(id)) continue;
                JSObject row = new JSObject();
                row.put("transactionId", purchase.getOrderId() == null ? "pending" : purchase.getOrderId());
                row.put("productId", id);
                row.put("purchaseToken", purchase.getPurchaseToken());
                row.put("pending", purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED);
                rows.put(row);
            }
        }
        return rows;
    }

    /**
     * Purchase updates that arrive with no active purchase call are dropped without any response.
     */
    @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        PluginCall call = purchaseCall;
        purchaseCall = null;
        if (call == null) return;
        JSObject response = new JSObject();
        if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            response.put("status", "cancelled");
            response.put("receipts", new JSArray());
            call.resolve(response);
            return;
        }
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            call.reject("Purchase confirmation failed. Use Restore if charged.", "STORE_ERROR");
            return;
        }
        // The status is "purchased" if any purchase in the list is PURCHASED. For example, one
        // PENDING and one PURCHASED entry give "purchased", while an empty list gives "pending"
        // with no receipts.
        boolean pending = true;
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) pending = false;
        }
        response.put("status", pending ? "pending" : "purchased");
        response.put("receipts", receipts(purchases));
        call.resolve(response);
    }

    /**
     * Lists the current subscriptions for the configured ids; an empty list resolves with an empty
     * receipts array.
     */
    @PluginMethod public void restore(PluginCall call) {
        connected(call, () -> client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
            (result, purchases) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                call.reject("Purchases could not be restored.", "STORE_UNAVAILABLE");
                return;
            }
            JSObject response = new JSObject();
            response.put("receipts", receipts(purchases));
            call.resolve(response);
        }));
    }

    /**
     * Resolves with no data and makes no store call.
     */
    @PluginMethod public void finish(PluginCall call) {
        call.resolve();
    }

    /**
     * Needs the enabled config but no billing connection. It resolves once startActivity returns
     * and rejects if startActivity throws.
     */
    @PluginMethod public void manage(PluginCall call) {
        if (!enabled(call)) return;
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/account/subscriptions")));
                call.resolve();
            } catch (Exception exception) {
                call.reject("Google Play subscription management could not open.", "STORE_UNAVAILABLE");
            }
        });
    }

    /**
     * Sets destroyed first so connected() refuses new work, then cancels timers and rejects queued
     * and active calls, and only then ends the connection.
     */
    @Override protected void handleOnDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        failConnection();
        rejectPurchase("App closed; use Restore purchases next time.", "INTERRUPTED");
        if (client != null) client.endConnection();
        super.handleOnDestroy();
    }
}
