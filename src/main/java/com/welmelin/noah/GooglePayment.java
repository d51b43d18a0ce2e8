/*
 * Wraps the Play Billing client for one-time in-app products: it connects, looks up localized
 * prices, launches purchases, reports owned purchases and consumes them by order id. One shared
 * instance keeps the client, the connection flag and several maps, keyed by product id or purchase
 * token, that tie these steps together. init must run first. requestProductPrice must succeed for
 * a product before requestPayment can buy it, because the purchase needs the ProductDetails that
 * the price query caches. Every outcome reaches the caller only through paymentListener, as a JSON
 * object or JSON text.
 */
package com.welmelin.noah;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GooglePayment implements BillingClientStateListener {
    /**
     * The success methods receive a JSON price map or a packed purchase; the failure methods
     * receive the JSON text built by notifyFailed.
     */
    public interface PaymentListener {
        void onRemotePrice(String prices);
        void onPurchased(JSONObject purchaseJson);
        void onRemotePriceFailed(String error);
        void onPurchasedFailed(String error);
    }

    public static GooglePayment shared = new GooglePayment();

    private Activity mActivity;

    private BillingClient mBillingClient;

    /**
     * Maps product id to formatted local price, or to an empty string when a product has no
     * one-time offer. It grows across calls and is sent whole with each price report.
     */
    private final HashMap<String, String> localePrice = new HashMap<>();


    /**
     * Product details from price queries, looked up by requestPayment to launch a purchase.
     */
    private final HashMap<String, ProductDetails> mHashSkuDetail = new HashMap<>();
    /**
     * Only the latest payload per product id is kept. packPurchase reads it only when the purchase
     * carries neither a profile id nor a developer payload.
     */
    private final HashMap<String, String> mProductidPayloadMap = new HashMap<>();//用于支付时储存payload, 在打包购买信息时查找
    /**
     * Purchases seen from updates or queries, keyed by purchase token. consumeProductByOrderId
     * searches it, and the consume response reads it back.
     */
    private final HashMap<String, Purchase> mCachedPostPurchase = new HashMap<>();
    /**
     * Set true only by a successful setup and false on disconnect. The public request methods
     * check it before calling the client.
     */
    private boolean isConnected = false;


    private final PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {//购买监听器
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d("Unity","onPurchasesUpdated:" + billingResult.getResponseCode() + "=>" + billingResult.getDebugMessage());
            // Each returned purchase is cached and reported in turn, whatever its purchase state.
            // A null or empty list becomes a -9115 failure carrying the billing result.
            if(purchases != null && purchases.size() > 0){
                for (Purchase purchase : purchases) {
                    Log.d("Unity","onPurchasesUpdated:" + purchase.getOriginalJson());
                    //发送 通知onPurchase
                    mCachedPostPurchase.put(purchase.getPurchaseToken(), purchase);
                    try {
                        JSONObject p = packPurchase(purchase);
                        if (paymentListener != null)
                        {
                            paymentListener.onPurchased(p);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // -9114 is reported through onPurchasedFailed, because its api name is not
                        // requestProductPrice.
                        notifyFailed(-9114, "requestPayment","pack purchase JSON failed:" + purchase.getOriginalJson() );

                    }
                }

            }else{
                notifyFailed(-9115, "onPurchasesUpdated", "billingResult:" + billingResult  );

            }
        }
    };

    @Override
    public void onBillingServiceDisconnected() {
        isConnected = false;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d("GooglePayment","onBillingSetupFinished:" + billingResult.getResponseCode());

        // Only an OK setup marks the client usable. Any other code leaves isConnected false, so
        // later requests start the connection again.
        if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
            isConnected = true;
        }
    }
    private void startConnection()
    {

        mBillingClient.startConnection(this);
    }
    public PaymentListener paymentListener;

    /**
     * Builds {"error": code, "api": api, "msg": message} and routes it by api name.
     * requestProductPrice goes to onRemotePriceFailed; every other name, such as requestPayment or
     * onConsumeResponse, goes to onPurchasedFailed. With no listener, nothing is built or sent.
     */
    private void notifyFailed(int errorCode ,String api,String message)
    {
        if (paymentListener != null)
        {


            JSONObject data = new JSONObject();
            try
            {
                data.put("error",errorCode);
                data.put("api",api);
                data.put("msg",message);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if ("requestProductPrice".equals(api))
            {
                paymentListener.onRemotePriceFailed(data.toString());
            }
            else {

                paymentListener.onPurchasedFailed(data.toString());
            }

        }
    }

    /**
     * Returns the purchase's own JSON with developerPayload and purchaseToken set. The payload is
     * the first non-empty value among: the profile id on the account identifiers, the purchase's
     * developer payload, and the payload stored for its first product id. For example, if the
     * first two are empty and mProductidPayloadMap maps that product to o1, developerPayload
     * becomes o1.
     */
    private JSONObject packPurchase(Purchase purchase) throws JSONException {
        JSONObject original = new JSONObject(purchase.getOriginalJson());
        String
         obfuscatedProfileId = "";
        if (purchase.getAccountIdentifiers() != null)
        {
            obfuscatedProfileId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
        }

        if (TextUtils.isEmpty(obfuscatedProfileId))
        {
            obfuscatedProfileId = purchase.getDeveloperPayload();
        }

        if (TextUtils.isEmpty(obfuscatedProfileId) && mProductidPayloadMap.containsKey(purchase.getProducts().get(0)))
        {
            obfuscatedProfileId = mProductidPayloadMap.get(purchase.getProducts().get(0)) ;
        }

        original.put("developerPayload",obfuscatedProfileId);
        original.put("purchaseToken",purchase.getPurchaseToken());
        return original;
    }
    /**
     * Builds the client with pending one-time purchases enabled and the purchase listener
     * attached, then starts connecting. Setup completes later, in onBillingSetupFinished.
     */
    public void init(Activity activity){
        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(mActivity)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build();

        startConnection();


    }
    public void requestProductPrice(List<String> productIds){//本地化价格 ，使用 sdk 拉取 。
        // When not connected, it starts a new connection and fails at once with -9111 through
        // onRemotePriceFailed. The caller has to ask again once setup has finished.
        if(!isConnected){
            startConnection();
            notifyFailed(-9111, "requestProductPrice", "Can not connect to Google. retry later");
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (int i = 0; i < productIds.size(); i++)
        {

            productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productIds.get(i))
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                    );

        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();


        Log.d("GooglePayment","requestProductPrice begin:" + queryProductDetailsParams + ",products=" + productList.size());

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {


                        Log.d("GooglePayment","requestProductPrice onProductDetailsResponse:" + productDetailsList.size() + ",billingResult:" + billingResult.getResponseCode() + ","+billingResult.getDebugMessage());
                        // A non-OK result is reported with the billing response code itself as the
                        // error, and nothing is cached.
                        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
                            if(paymentListener != null){
                                notifyFailed(billingResult.getResponseCode(), "requestProductPrice", billingResult.getDebugMessage());

                            }
                            return;
                        }
                        for (int i = 0; i < productDetailsList.size(); i++) {
                            ProductDetails details = productDetailsList.get(i);
                            String productId = details.getProductId();
                            ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();

                            // Details are cached even without a one-time offer, so requestPayment
                            // still finds such a product while its price shows as empty.
                            mHashSkuDetail.put(productId,details);
                            if (oneTimePurchaseOfferDetails != null)
                            {

                                String price = oneTimePurchaseOfferDetails.getFormattedPrice();
                                localePrice.put(productId,price); //本地化
                                Log.d("Unity","productId:" + productId  + ",price:" + price);

                            }
                            else
                            {

                                localePrice.put(productId,""); //本地化
                                Log.d("Unity","productId:" + productId  + ",price: not set");
                            }

                        }


                        if(paymentListener != null){
                            // The report holds every product priced so far, not only this query's.
                            // For example, querying a and then b sends {a, b} on the second call.
                            JSONObject json = new JSONObject(localePrice);
                            String jsonString = json.toString();
                            paymentListener.onRemotePrice(jsonString);//这里需要notify给界面 ,以显示本地化价格
                        }

                        // After each successful price query, owned purchases are fetched again so
                        // that unconsumed ones reach onPurchased.
                        queryPurchases();
                    }
                }
        );
    }

    /**
     * Launches the Play purchase sheet for a product whose details were cached by
     * requestProductPrice. The developerPayload is stored per product and also set as the flow's
     * profile id, which is what consumeProductByOrderId later matches. The result arrives in
     * purchaseUpdateListener, not here.
     */
    public void requestPayment(String productId,String obfuscatedAccountId,String developerPayload) {

        // Not connected: reconnect and fail with -9111. Unknown product: -9112. Any exception
        // while building or launching: -9113. All three go through onPurchasedFailed.
        if (!isConnected) {
            startConnection();

            notifyFailed(-9111, "requestPayment", "Can not connect to Google. retry later");
            return;
        }

        try {
            //传入参数productId, 商品标识
            if (mHashSkuDetail.containsKey(productId)) {
                ProductDetails skuDetails = mHashSkuDetail.get(productId);

                mProductidPayloadMap.put(productId, developerPayload);//加入payload表
                Log.d("probe","requestPayment:productId=" +productId + ",developerPayload="+developerPayload);
                BillingFlowParams.ProductDetailsParams productDetailsParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(skuDetails)
                                .build();

                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                productDetailsParamsList.add(productDetailsParams);

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setObfuscatedAccountId(obfuscatedAccountId)
                        .setObfuscatedProfileId(developerPayload)
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                // The launch result is only logged; a non-OK code from it produces no failure
                // callback here.
                Log.d("Unity","mBillingClient.launchBillingFlow " + mBillingClient.launchBillingFlow(mActivity, billingFlowParams));


            }
            else {
                notifyFailed(-9112, "requestPayment", "No remote price for " +productId  );

            }
        }
        catch (Exception ex)
        {
            notifyFailed(-9113, "requestPayment", ex.getMessage());
            Log.e("Unity","requestPayment" , ex);

        }
        //onPurchase 会被调用
    }

    /**
     * Fetches owned one-time purchases and reports each one in PURCHASED state through
     * onPurchased, refreshing its cache entry; pending and null entries are skipped. A purchase
     * already delivered by purchaseUpdateListener and not yet consumed is reported again, so the
     * receiver can see the same token more than once.
     */
    public void queryPurchases(){
        PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                Log.d("Unity","onQueryPurchasesResponse" + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                            continue;
                        }
                        String token = purchase.getPurchaseToken();

                        if(mCachedPostPurchase.containsKey(token)){
                            mCachedPostPurchase.remove(token);
                        }
                        mCachedPostPurchase.put(token,purchase);
                        if (paymentListener != null)
                        {
                            try {
                                JSONObject p = packPurchase(purchase);
                                paymentListener.onPurchased(p);

                            } catch (JSONException e) {
                                // A purchase whose JSON cannot be packed is skipped with no
                                // failure callback, unlike the -9114 path in the update listener.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        };


        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        Log.d("Unity","queryPurchasesAsync" );

        mBillingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
    }


    /**
     * Finds the cached purchase whose profile id equals orderId, which is the value requestPayment
     * set from its developerPayload argument, and consumes only the first match. With no match it
     * only logs a warning. orderId must not be null.
     */
    public void consumeProductByOrderId (String orderId)
    {
        for (Purchase value: mCachedPostPurchase.values())
        {
            AccountIdentifiers identifiers = value.getAccountIdentifiers();
            if (identifiers != null && orderId.equals(identifiers.getObfuscatedProfileId()))
            {
                consumeProduct(value.getPurchaseToken());
                return;
            }
        }

        Log.w("GooglePayment","consumeProduct failed, orderId not found:" + orderId);
    }


    public void consumeProduct(String purchaseToken){//消耗商品
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                // Handle the result of the consume operation.
                Log.d("GooglePayment","onConsumeResponse:"+ billingResult.getDebugMessage() + ",purchaseToken=" + outToken );

                // On success the cached purchase's state is only logged. A failed consume is
                // reported as -9116 through onPurchasedFailed, since its api name is not
                // requestProductPrice.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Purchase purchase = mCachedPostPurchase.get(outToken);
                    if (purchase != null)
                    {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            Log.d("GooglePayment","onConsumeResponse done:"+ outToken);
                        }
                        else
                        {
                            Log.w("GooglePayment","onConsumeResponse failed:"+ outToken);
                        }
                    }
                    else
                    {
                        Log.w("GooglePayment","onConsumeResponse purchase not found:"+ outToken);
                    }
                }
                else
                {
                    notifyFailed(-9116, "onConsumeResponse", "billingResult:" + billingResult.getDebugMessage() + "," + billingResult.getResponseCode() );

                }
            }
        };


        mBillingClient.consumeAsync(consumeParams, listener);
    }


}
