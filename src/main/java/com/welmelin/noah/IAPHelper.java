/*
 * Implements the IAPBase listener so that every provider event becomes one
 * NativeInterface.callback. The info string passes through unchanged and becomes the payload's
 * result, which is how IAPChannelTest reads it back.
 */
package com.welmelin.noah;

import iap.iapbase.IAPBaseListener;

/**
 * Forwards each IAPBase event to the game as "IAP/<event>"; the two failures carry error -99.
 */
public class IAPHelper implements IAPBaseListener {
    @Override
    public void OnRemoteProduct(String info) {
        // Success events report error 0; only the two failure methods use -99.
        NativeInterface.callback("IAP/OnRemoteProduct", "OnRemoteProduct", 0, info);
    }

    @Override
    public void OnRemoteProductFailed(String info) {
        NativeInterface.callback("IAP/OnRemoteProductFailed", "OnRemoteProductFailed", -99, info);
    }

    @Override
    public void OnPurchase(String info) {
        NativeInterface.callback("IAP/OnPurchase", "OnPurchase", 0, info);
    }

    @Override
    public void OnPurchaseFailed(String info) {
        NativeInterface.callback("IAP/OnPurchaseFailed", "OnPurchaseFailed", -99, info);
    }

    @Override
    public void OnGetInfo(String info) {
        NativeInterface.callback("IAP/OnGetInfo", "OnGetInfo", 0, info);
    }
}
