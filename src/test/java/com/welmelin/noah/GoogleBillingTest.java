/*
 * Drives the Google Play billing and sign-in bridge through IAPUtil and GoogleHelper.
 * BillingClient and CredentialManager are reset in setUp; each test then puts in prices, allows or
 * refuses payment, and signs an account in or not. Requests are answered on the main looper, so
 * each call is followed by idle() before its payload is read. Failures carry the store's own code
 * inside the result JSON, which storeError digs out. replays counts the onPurchased events a
 * refresh sends for one order, which is how ownership and consumption are observed.
 */
package com.welmelin.noah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.credentials.CredentialManager;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;

import com.android.billingclient.api.BillingClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
    @Before
    public void setUp() {
        // Store and credential state are reset before the activity is built, so earlier tests
        // cannot leak into this one.
        BillingClient.reset();
        CredentialManager.signIn(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLog.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The store's own failure object carried in a payload's result. */
    private static int storeError(JSONObject payload) throws Exception {
        // The payload's result is itself JSON text. Its error field holds the store's code, which
        // is separate from the payload's own error.
        return new JSONObject(payload.getString("result")).getInt("error");
    }

    private static void loadPrices() {
        BillingClient.putProduct("a", "$0.99");
        BillingClient.putProduct("b", "$4.99");
        IAPUtil.IAP_RequestRemoteProduct("[\"a\",\"b\"]");
        idle();
    }

    private static void purchase(String productId, String orderId) {
        // The order id travels as invoice.orderId and comes back as the purchase's
        // developerPayload.
        IAPUtil.IAP_Purchase("{\"productId\":\"" + productId + "\",\"invoice\":{\"orderId\":\"" + orderId + "\"}}");
        idle();
    }

    private static void buy(String orderId) {
        loadPrices();
        BillingClient.setPaymentAllowed(true);
        purchase("a", orderId);
    }

    private static int replays(String orderId) throws Exception {
        ShadowLog.clear();
        // Clearing the log first means only payloads from this refresh are counted.
        IAPUtil.IAP_Refresh();
        idle();
        int count = 0;
        for (JSONObject payload : Engine.payloads("Google/onPurchased")) {
            if (orderId.equals(new JSONObject(payload.getString("result")).getString("developerPayload"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void loginSendsTheSignedInAccountsIdToken() throws Exception {
        CredentialManager.signIn("id-token-1");
        GoogleHelper.Login();
        assertEquals("id-token-1", Engine.lastPayload("Google/OnLoginSuccess").getString("result"));
    }

    @Test
    public void loginWithoutAnAccountOrWithAnotherCredentialFails() throws Exception {
        GoogleHelper.Login();
        // With no signed-in account, Login fails with error -99 and sends no success.
        assertEquals("-99", Engine.lastPayload("Google/OnLoginError").getString("error"));
        assertNull(Engine.lastPayload("Google/OnLoginSuccess"));

        // A response holding a credential of another type is rejected, with that type named in the
        // result.
        GoogleHelper.getInstance().handleSignIn(new GetCredentialResponse(new CustomCredential("password", new Bundle())));
        assertEquals("unhandled credential type:password", Engine.lastPayload("Google/OnLoginError").getString("result"));
    }

    @Test
    public void remotePricesComeFromTheStore() throws Exception {
        loadPrices();
        JSONObject prices = new JSONObject(Engine.lastPayload("Google/onRemotePrice").getString("result"));
        assertEquals("$0.99", prices.getString("a"));
        assertEquals("$4.99", prices.getString("b"));
    }

    @Test
    public void requestsBeforeTheConnectionFailWithNotConnected() throws Exception {
        // Marking the service disconnected makes both the price request and the purchase fail with
        // -9111.
        GooglePayment.shared.onBillingServiceDisconnected();
        IAPUtil.IAP_RequestRemoteProduct("[\"a\"]");
        purchase("a", "order-offline");

        assertEquals(-9111, storeError(Engine.lastPayload("Google/onRemotePriceFailed")));
        assertEquals(-9111, storeError(Engine.lastPayload("Google/onPurchasedFailed")));
    }

    @Test
    public void purchaseIsPaidOnlyWhenThePaymentGoesThrough() throws Exception {
        loadPrices();
        purchase("a", "order-unpaid");
        // Without payment allowed, the purchase fails with -9115 and no onPurchased is sent.
        assertEquals(-9115, storeError(Engine.lastPayload("Google/onPurchasedFailed")));
        assertNull(Engine.lastPayload("Google/onPurchased"));

        BillingClient.setPaymentAllowed(true);
        purchase("a", "order-paid");
        JSONObject purchase = new JSONObject(Engine.lastPayload("Google/onPurchased").getString("result"));
        assertEquals("order-paid", purchase.getString("developerPayload"));
        assertEquals("a", purchase.getString("productId"));
    }

    @Test
    public void purchaseOfAProductWithoutAPriceFails() throws Exception {
        loadPrices();
        purchase("unpriced", "order-unpriced");
        // A product the store never priced fails with -9112.
        assertEquals(-9112, storeError(Engine.lastPayload("Google/onPurchasedFailed")));
    }

    @Test
    public void refreshReplaysOwnedPurchases() throws Exception {
        buy("order-owned");
        // A paid purchase stays owned, so a refresh sends it back exactly once.
        assertEquals(1, replays("order-owned"));
    }

    @Test
    public void finishConsumesThePurchaseOfThatOrderOnly() throws Exception {
        buy("order-finish");
        IAPUtil.IAP_Finish("{\"orderId\":\"order-unknown\"}");
        idle();
        // Finishing an unknown order consumes nothing, so the owned purchase is still replayed.
        assertEquals(1, replays("order-finish"));

        IAPUtil.IAP_Finish("{\"orderId\":\"order-finish\"}");
        idle();
        // Finishing the real order consumes it, and the next refresh no longer replays it.
        assertEquals(0, replays("order-finish"));

        // The store no longer owns it, so a second finish is a failed consume.
        IAPUtil.IAP_Finish("{\"orderId\":\"order-finish\"}");
        idle();
        // The failed consume arrives as onPurchasedFailed with store code -9116.
        assertEquals(-9116, storeError(Engine.lastPayload("Google/onPurchasedFailed")));
    }

    @Test
    public void passResultToCPlusSendsTheResultAsAString() throws Exception {
        IAPUtil.PassResultToCPlus(true, "0", "token");
        assertTrue(Engine.last().startsWith("(Singleton)_NativeInterface.NativePurchaseResult "));
        // The message after the first space is JSON, and the boolean outcome is sent as the string
        // true or false.
        JSONObject result = new JSONObject(Engine.last().substring(Engine.last().indexOf(' ') + 1));
        assertEquals("true", result.getString("result"));
        assertEquals("token", result.getString("detail"));

        IAPUtil.PassResultToCPlus(false, "-1", "");
        assertTrue(Engine.last().contains("\"result\":\"false\""));
    }
}
