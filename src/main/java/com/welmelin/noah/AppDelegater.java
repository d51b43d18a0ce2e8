/*
 * Wires the Android activity into the sign-in and billing helpers when the app starts, and
 * forwards their callbacks as NativeInterface.callbackJson messages. onCreate binds the activity
 * to the GoogleHelper singleton and to the shared GooglePayment. It then installs listeners that
 * forward each login and billing event with a path, an event name, a status code (0 for success,
 * -1 for cancel, -99 for errors) and a string payload. The other lifecycle methods only pass
 * through to the base class.
 */
package com.welmelin.noah;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppDelegater extends IAppDelegater {

    private IPublisherDelegater m_publisherDelegater;
    Activity mainActivity;
    @Override
    public void onCreate(Context activity) {
        super.onCreate(activity);
        // The cast requires onCreate to receive an Activity. Any other Context throws
        // ClassCastException here, before any helper is set up.
        mainActivity = (Activity)activity;
        // The null check creates the publisher delegate at most once per AppDelegater. Any
        // exception from creating or starting it is swallowed, so the sign-in and billing setup
        // below still run.
        if (m_publisherDelegater == null)
        {
            try
            {
                m_publisherDelegater = new PublisherDelegater();
                m_publisherDelegater.onCreate(activity);
            }
            catch (Exception e)
            {
            }
        }

        GoogleHelper.getInstance().onActivityCreate(mainActivity);
        GoogleHelper.getInstance().callback = new GoogleCallback(){

            @Override
            public void OnLoginSuccess(String token) {
                NativeInterface.callbackJson("Google/OnLoginSuccess","OnLoginSuccess", 0, token,null);
            }

            @Override
            public void OnLoginCancel() {

                NativeInterface.callbackJson("Google/OnLoginCancel","OnLoginCancel",-1, "",null);
            }

            @Override
            public void OnLoginError(String message) {
                NativeInterface.callbackJson("Google/OnLoginError","OnLoginError",-99, message,null);
            }
        };

        GooglePayment.shared.init(mainActivity);
        GooglePayment.shared.paymentListener = new GooglePayment.PaymentListener (){

            @Override
            public void onRemotePrice(String prices) {
                Log.d("GooglePayment","FakeUnity.onRemotePrice:" + prices);
                NativeInterface.callbackJson("Google/onRemotePrice","onRemotePrice", 0, prices,null);
            }

            @Override
            public void onPurchased(JSONObject purchaseJson) {
                Log.d("GooglePayment","FakeUnity.onPurchased:" + purchaseJson);
                try {
                    // The purchase JSON built by GooglePayment.packPurchase is passed on as text,
                    // with developerPayload and purchaseToken already filled in.
                    NativeInterface.callbackJson("Google/onPurchased","onPurchasedSuccess", 0, purchaseJson.toString(),null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRemotePriceFailed(String result) {
                Log.d("GooglePayment","FakeUnity.onRemotePriceFailed:" + result);
                NativeInterface.callbackJson("Google/onRemotePriceFailed","onRemotePriceFailed", -99, result,null);
            }

            @Override
            public void onPurchasedFailed(String result) {
                Log.d("GooglePayment","FakeUnity.onPurchasedFailed:" + result);
                NativeInterface.callbackJson("Google/onPurchasedFailed","onPurchasedFailed", -99, result,null);

            }

        };
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
