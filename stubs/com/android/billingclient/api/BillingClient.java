/*
 * Stand-in for Play Billing's client (a billing service is not rebuilt here). A plain store in the
 * process: the catalog (product id to formatted price) holds only what a caller's own putProduct
 * puts in it, and a purchase stays unpaid (USER_CANCELED, no purchases) unless a caller's own
 * setPaymentAllowed(true) lets payment through. Paid purchases stay owned until consumed. Every
 * answer arrives later on the main looper, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, String> catalog = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean paymentAllowed = false;

    public static synchronized void putProduct(String productId, String formattedPrice) {
        catalog.put(productId, formattedPrice);
    }

    public static synchronized void setPaymentAllowed(boolean allowed) {
        paymentAllowed = allowed;
    }

    /** Empties the store: catalog, owned purchases and payment. */
    public static synchronized void reset() {
        catalog.clear();
        owned.clear();
        paymentAllowed = false;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored and nothing is required, whereas Play Billing's build fails
         * unless pending purchases were enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * A null listener is accepted here, while Play Billing's build rejects a client without a
         * purchases-updated listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup always reports OK and never disconnects, unlike Play Billing, which can report setup
     * errors or a lost service connection.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                String price = catalog.get(product.productId);
                if (price != null) {
                    details.add(new ProductDetails(product.productId, price));
                }
            }
        }
        handler.post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<Purchase> purchases = new ArrayList<>();
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED, "payment not made");
        synchronized (BillingClient.class) {
            if (paymentAllowed) {
                String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
                String token = UUID.randomUUID().toString();
                JSONObject json = new JSONObject();
                try {
                    json.put("orderId", "order-" + token);
                    json.put("productId", productId);
                    json.put("purchaseToken", token);
                    json.put("purchaseState", Purchase.PurchaseState.PURCHASED);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Purchase purchase = new Purchase(json.toString(),
                        new AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId));
                owned.put(token, purchase);
                purchases.add(purchase);
                result = new BillingResult(BillingResponseCode.OK, "");
            }
        }
        BillingResult answer = result;
        handler.post(() -> listener.onPurchasesUpdated(answer, purchases));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /**
     * The product type in params is ignored, so every owned purchase comes back, while Play
     * Billing returns only purchases of the requested type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned.values());
        }
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean consumed;
        synchronized (BillingClient.class) {
            consumed = owned.remove(params.purchaseToken) != null;
        }
        BillingResult result = consumed ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        handler.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }
}
