/*
 * Stand-in for Play Billing (a billing service is not rebuilt here): see BillingClient.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    private final String originalJson;
    private final JSONObject json;
    private final AccountIdentifiers accountIdentifiers;

    Purchase(String originalJson, AccountIdentifiers accountIdentifiers) {
        this.originalJson = originalJson;
        this.accountIdentifiers = accountIdentifiers;
        try {
            json = new JSONObject(originalJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * Gives the raw JSON value, 0 when absent; Play Billing maps it to PURCHASED or PENDING.
     */
    public int getPurchaseState() {
        return json.optInt("purchaseState");
    }

    public List<String> getProducts() {
        return Collections.singletonList(json.optString("productId"));
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    /**
     * Always empty here; Play Billing reads it from the JSON.
     */
    public String getDeveloperPayload() {
        return "";
    }
}
