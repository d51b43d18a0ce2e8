/*
 * Checks how IAPBase routes requests by channel. Provider is registered as the class for channel
 * test, IAPBase.Init creates it, and each request whose JSON channel is test reaches it.
 * Provider.calls is static and cleared in setUp, so it records one test's calls in order; Uninit
 * runs after each test. Requests for other channels, or info that is not JSON, never reach
 * Provider.
 */
package com.welmelin.noah;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import iap.iapbase.IAPBase;
import iap.iapbase.IAPInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IAPChannelTest {
    /** A channel's provider, as IAPBase.Register's caller hands it in. */
    public static class Provider implements IAPInterface {
        /**
         * Static because IAPBase creates the instance from the class, so the test has no other
         * handle on it.
         */
        static final List<String> calls = new ArrayList<>();

        public void Init() { calls.add("Init"); }
        public void Uninit() { calls.add("Uninit"); }
        public void SetUserInfo(String userInfo) { calls.add("SetUserInfo"); }
        public void Refresh() { calls.add("Refresh"); }
        public void RequestRemoteProduct(String productids) { calls.add("RequestRemoteProduct"); }
        public void GetInfo(String info) { calls.add("GetInfo"); }
        public void OnActivityResult(int requestCode, int resultCode, Intent data) { calls.add("OnActivityResult"); }
        public void Finish(String info) { calls.add("Finish"); }

        public void Purchase(String info) {
            calls.add("Purchase");
            // Reporting back through IAPBase passes the info on to the game as IAP/OnPurchase.
            IAPBase.Instance().OnPurchase(info);
        }
    }

    @Before
    public void setUp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Provider.calls.clear();
        IAPBase.Instance().Register("test", Provider.class);
        IAPBase.Instance().Init();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        IAPBase.Instance().Uninit();
    }

    @Test
    public void purchaseOnTheProvidersChannelReachesTheGame() throws Exception {
        String info = "{\"channel\":\"test\",\"productId\":\"a\"}";
        IAPBase.Instance().Purchase(info);
        IAPBase.Instance().Finish(info);
        IAPBase.Instance().Refresh();

        // Refresh reaches the provider even though it carries no channel.
        assertEquals(List.of("Init", "Purchase", "Finish", "Refresh"), Provider.calls);
        assertEquals(info, Engine.lastPayload("IAP/OnPurchase").getString("result"));
    }

    @Test
    public void unknownChannelsReachNoProvider() throws Exception {
        IAPBase.Instance().Purchase("{\"channel\":\"other\"}");
        IAPBase.Instance().Finish("{\"channel\":\"other\"}");
        IAPBase.Instance().Purchase("not json");

        assertEquals(List.of("Init"), Provider.calls);
        // The three unroutable calls produce only two OnPurchaseFailed payloads, each with an
        // empty result and error -99.
        assertEquals(2, Engine.payloads("IAP/OnPurchaseFailed").size());
        assertEquals("", Engine.lastPayload("IAP/OnPurchaseFailed").getString("result"));
        assertEquals("-99", Engine.lastPayload("IAP/OnPurchaseFailed").getString("error"));
    }

    @Test
    public void buildFailedReasonWrapsTheReason() {
        assertEquals("{\"reason\":\"timeout\"}", IAPBase.Instance().BuildFailedReaseon("timeout"));
        // A null reason gives an empty string rather than a JSON object.
        assertEquals("", IAPBase.Instance().BuildFailedReaseon(null));
    }
}
