/*
 * Static entry points called from the Unity side that parse JSON text and forward to
 * GooglePayment.shared, plus one method that sends a purchase result back to Unity with
 * UnitySendMessage. Parsing errors are printed and the call is dropped, so a malformed request
 * produces no callback.
 */
package com.welmelin.noah;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPUtil {

    private final static String unityNativeInterface = "(Singleton)_NativeInterface";

    /**
     * Expects text such as {"productId":"p1","invoice":{"orderId":"o1"}}, which becomes
     * requestPayment(p1, google, o1). The order id travels as the payload and profile id that
     * IAP_Finish later matches.
     */
    public static void IAP_Purchase(String detail) {
        // 调用支付sdk接口发起购买
        Log.w("GooglePayment", "probe C# call IAP_Purchase " + detail);

        try {
            JSONObject jsonObject = new JSONObject(detail);
            String productId = jsonObject.getString("productId");
            JSONObject invoiceJson = jsonObject.getJSONObject("invoice");
            String orderId = invoiceJson.getString("orderId");

            GooglePayment.shared.requestPayment(productId, "google" ,orderId);

            // obfuscatedAccountId 固定传入 google

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends {"result":"true" or "false","codestr":platcode,"detail":token} to the
     * NativePurchaseResult method of the Unity object named by unityNativeInterface. result is a
     * string, not a boolean.
     */
    public static void PassResultToCPlus(boolean suc, String platcode, String token) {
        // 把购买结果发送给 Unity
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("result", suc ? "true" : "false");
            jobj.put("codestr", platcode);
            jobj.put("detail", token);
            UnityPlayer.UnitySendMessage(unityNativeInterface, "NativePurchaseResult", jobj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void IAP_Refresh() {
        Log.d("GooglePayment", "probe IAP_Refresh:");
        GooglePayment.shared.queryPurchases();
    }

    public static void IAP_RequestRemoteProduct(String detail) {

        Log.d("GooglePayment", "probe IAP_RequestRemoteProduct:" + detail);
        try {
            JSONArray jsonArray = new JSONArray(detail);

            ArrayList<String> list = new ArrayList<>();
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                // Each element is converted with toString, so ids may be strings or numbers:
                // ["gem", 5] becomes gem and 5.
                String id = jsonArray.get(i).toString();
                list.add(id);
            }
            GooglePayment.shared.requestProductPrice(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void IAP_Finish(String storeOrder) {
        // 按订单号消耗商品
        Log.d("GooglePayment", "probe IAP_Finish:" + storeOrder);
        try {
            JSONObject jsonObject = new JSONObject(storeOrder);
            // Only the orderId field is read. It must equal the order id passed to IAP_Purchase
            // for consumeProductByOrderId to find the purchase.
            String orderId = jsonObject.getString("orderId");


            GooglePayment.shared.consumeProductByOrderId(orderId);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
