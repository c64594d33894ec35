/*
 * Drives the StoreBilling plugin end to end through the Capacitor bridge under Robolectric. It
 * sends the JSON messages the web layer would post and reads back the replies Capacitor evaluates
 * in the page. Each test gets a newly started MainActivity, but the stub store keeps its held
 * purchases and next-flow outcome in statics, so setup resets them before the start. A test sets
 * the stub's outcome or edits the live plugin config, makes one call, and checks the reply's data
 * or its error code. The close tests instead destroy the activity mid-call and expect the plugin
 * to answer on its own.
 */
package com.pridatec.statusping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreBillingPluginTest {
    /**
     * A well-formed account id; putting one more digit in front of it makes the plugin reject it.
     */
    private static final String ACCOUNT = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
    private ActivityController<MainActivity> app;
    private Bridge bridge;

    @Before public void startApp() {
        // These statics outlive the previous test's activity, so held purchases are emptied and
        // the next billing flow defaults to the buyer leaving.
        BillingClient.purchases.clear();
        BillingClient.testPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        app = WebLayer.start();
        bridge = app.get().getBridge();
    }

    /**
     * Uses the relaxed syntax org.json accepts (unquoted keys, single quotes); options is pasted
     * in raw, so it must itself be the text of a JSON object.
     */
    private static JSONObject message(String method, String options) throws Exception {
        return new JSONObject("{pluginId:'StoreBilling',methodName:'" + method + "',options:" + options + "}");
    }

    /**
     * Values go in unescaped, so none of them may contain a single quote.
     */
    private static String order(String productId, String accountId, String offerToken) {
        return "{productId:'" + productId + "',accountId:'" + accountId + "',offerToken:'" + offerToken + "'}";
    }

    /**
     * Exactly one reply per call is demanded; on any other count the assertion message shows every
     * reply that came back.
     */
    private JSONObject call(String method, String options) throws Exception {
        WebLayer.send(bridge, message(method, options));
        return only(WebLayer.replies());
    }

    private static JSONObject only(List<String> replies) throws Exception {
        assertEquals(replies.toString(), 1, replies.size());
        return new JSONObject(replies.get(0));
    }

    private static String code(JSONObject reply) throws Exception {
        // Throws JSONException when the reply carries no error, so a call that resolved fails the
        // test here.
        return reply.getJSONObject("error").getString("code");
    }

    private JSONObject config() {
        // The live config object the plugin holds: tests edit it in place, and the restore and
        // store-off tests show the plugin reading the change on its next call.
        return bridge.getConfig().getPluginConfiguration("StoreBilling").getConfigJSON();
    }

    @Test public void startLoadsTheConfiguredPlugin() {
        // These three values are what the other tests' product ids and enabled checks rely on.
        assertEquals("{\"enabled\":true,\"monthlyProductId\":\"statusping.monthly\",\"annualProductId\":\"statusping.annual\"}",
            bridge.getPlugin("StoreBilling").getInstance().getConfig().getConfigJSON().toString());
    }

    @Test public void productsListsOnlyBasePlansWithOneInfinitelyRecurringPhase() throws Exception {
        JSONArray products = call("products", "{}").getJSONObject("data").getJSONArray("products");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) rows.add(products.getString(i));
        // Sorting the row texts makes the check independent of the order in which the plugin lists
        // products. Annual sorts before monthly, and double quotes become single so the expected
        // text stays readable.
        Collections.sort(rows);
        assertEquals("[{'id':'statusping.annual','title':'Status Ping Annual','displayPrice':'$24.99','period':'P1Y',"
            + "'offerToken':'annual-base-p1y'}, {'id':'statusping.monthly','title':'Status Ping Monthly',"
            + "'displayPrice':'$2.99','period':'P1M','offerToken':'monthly-base-p1m'}]", rows.toString().replace('"', '\''));
    }

    @Test public void purchaseThatTheBuyerLeavesIsCancelled() throws Exception {
        // With the default UNSPECIFIED_STATE the stub answers USER_CANCELED, which the plugin
        // turns into status cancelled with an empty receipts list.
        JSONObject reply = call("purchase", order("statusping.monthly", ACCOUNT, "monthly-base-p1m"));
        assertEquals("{\"status\":\"cancelled\",\"receipts\":[]}", reply.getString("data"));
    }

    @Test public void purchaseChecksItsArguments() throws Exception {
        // In turn: a product id the config does not name, an account id with an extra leading
        // character, and an empty offer token.
        assertEquals("INVALID_ARGUMENT", code(call("purchase", order("statusping.weekly", ACCOUNT, "monthly-base-p1m"))));
        assertEquals("INVALID_ARGUMENT", code(call("purchase", order("statusping.monthly", "0" + ACCOUNT, "monthly-base-p1m"))));
        assertEquals("INVALID_ARGUMENT", code(call("purchase", order("statusping.monthly", ACCOUNT, ""))));
    }

    @Test public void purchaseOfAnOfferThatIsNoBasePlanIsOfferChanged() throws Exception {
        // An offer token that belongs to the annual product but to no base plan is refused with
        // its own code, not INVALID_ARGUMENT.
        assertEquals("OFFER_CHANGED", code(call("purchase", order("statusping.annual", ACCOUNT, "annual-loyalty"))));
    }

    @Test public void completedFlowReportsPendingOrPurchasedAndBlocksAnother() throws Exception {
        // PENDING makes the stub hold a purchase with no order id. The plugin then reports both
        // status and transactionId as pending, and while that purchase is held it refuses a
        // purchase even of the other product with ALREADY_OWNED.
        BillingClient.testPurchaseState = Purchase.PurchaseState.PENDING;
        JSONObject data = call("purchase", order("statusping.annual", ACCOUNT, "annual-base-p1y")).getJSONObject("data");
        JSONObject receipt = data.getJSONArray("receipts").getJSONObject(0);
        assertEquals("pending", data.getString("status"));
        assertEquals("pending", receipt.getString("transactionId"));
        assertTrue(receipt.getBoolean("pending"));
        assertEquals("ALREADY_OWNED", code(call("purchase", order("statusping.monthly", ACCOUNT, "monthly-base-p1m"))));

        // Emptying the store lifts the block; PURCHASED gives the stored purchase an order id,
        // which becomes the receipt's transactionId.
        BillingClient.purchases.clear();
        BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED;
        data = call("purchase", order("statusping.monthly", ACCOUNT, "monthly-base-p1m")).getJSONObject("data");
        receipt = data.getJSONArray("receipts").getJSONObject(0);
        assertEquals("purchased", data.getString("status"));
        assertEquals(BillingClient.purchases.get(0).getOrderId(), receipt.getString("transactionId"));
        assertFalse(receipt.getBoolean("pending"));
    }

    @Test public void restoreListsThePurchasesOfConfiguredProducts() throws Exception {
        BillingClient.testPurchaseState = Purchase.PurchaseState.PURCHASED;
        JSONObject bought = call("purchase", order("statusping.annual", ACCOUNT, "annual-base-p1y"));
        String receipts = bought.getJSONObject("data").getString("receipts");
        // Restore must return exactly the receipts the purchase reply gave for the same held
        // purchase.
        assertEquals(receipts, call("restore", "{}").getJSONObject("data").getString("receipts"));
        // Once the annual id names a product the store does not hold, the held annual purchase is
        // filtered out and restore gives an empty list.
        config().put("annualProductId", "statusping.weekly");
        assertEquals("[]", call("restore", "{}").getJSONObject("data").getString("receipts"));
    }

    @Test public void finishResolves() throws Exception {
        // finish resolves with success and no checks of its own.
        assertTrue(call("finish", "{}").getBoolean("success"));
    }

    @Test public void manageOpensPlaySubscriptions() throws Exception {
        // The page opened is Play's subscription management, started as an ACTION_VIEW intent from
        // the activity.
        assertTrue(call("manage", "{}").getBoolean("success"));
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", intent.getDataString());
    }

    @Test public void closeRejectsCallsQueuedBehindTheConnection() throws Exception {
        WebLayer.send(bridge, message("products", "{}"));
        // Only one main-looper task runs instead of idling, so the products call is still
        // unanswered when the activity is destroyed. Destroying must then reject it with
        // STORE_UNAVAILABLE.
        shadowOf(Looper.getMainLooper()).runOneTask();
        app.pause().stop().destroy();
        assertEquals("STORE_UNAVAILABLE", code(only(WebLayer.replies())));
    }

    @Test public void closeInterruptsAnOpenPurchase() throws Exception {
        // The earlier products call lets the store connection complete, so this purchase does not
        // wait behind the connection as in the test above. Destroying before its result arrives
        // must give INTERRUPTED.
        call("products", "{}");
        WebLayer.send(bridge, message("purchase", order("statusping.monthly", ACCOUNT, "monthly-base-p1m")));
        shadowOf(Looper.getMainLooper()).runOneTask();
        app.pause().stop().destroy();
        assertEquals("INTERRUPTED", code(only(WebLayer.replies())));
    }

    @Test public void storeOffRejectsCallsAsUnavailable() throws Exception {
        // With enabled false, every method is turned away, even manage, which needs no store;
        // enabled with both product ids the same is refused too.
        config().put("enabled", false);
        assertEquals("UNAVAILABLE", code(call("manage", "{}")));
        config().put("enabled", true).put("annualProductId", "statusping.monthly");
        assertEquals("UNAVAILABLE", code(call("products", "{}")));
    }
}
