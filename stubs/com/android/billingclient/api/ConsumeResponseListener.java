/*
 * Stand-in for Play Billing (a billing service is not rebuilt here): see BillingClient.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
