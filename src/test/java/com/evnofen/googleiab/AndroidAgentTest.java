/*
 * Drives AndroidAgent under Robolectric against a PlayStoreStandIn bound as the device's billing
 * service, and checks the messages collected in UnityPlayer.messages. Each test gets a fresh
 * activity, a store with two products and its own RSA key pair. Init receives the public half and
 * purchases are signed with the private half, so the helper's verification really runs. Purchases
 * are played back by pairing iabPurchase with a hand-made activity result.
 */
package com.evnofen.googleiab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStoreStandIn;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidAgentTest {
    /**
     * Expected messages start with this prefix, followed by the callback name and a colon.
     */
    static final String LISTENER = "GoogleJykIABEventLisener.";
    /**
     * A field initializer, so JUnit's new instance per test gives each test its own key pair.
     */
    private final KeyPair keys = keys();
    private AndroidAgent agent;
    private PlayStoreStandIn store;

    @Before
    public void setUp() {
        // The message list is static and shared across tests, so it is emptied first.
        UnityPlayer.messages.clear();
        agent = Robolectric.buildActivity(AndroidAgent.class).setup().get();
        store = new PlayStoreStandIn(agent);
        store.addProduct("coins_100", "$0.99");
        store.addProduct("coins_500", "$3.99");
    }

    @Test
    public void initSendsTheCatalogue() throws Exception {
        initWithStore();
        // Format the assertion expects: products as sku!price joined by |, then # and the owned
        // purchases, which here are none.
        assertEquals(Collections.singletonList(LISTENER + "onQueryInventoryFinished:coins_100!$0.99|coins_500!$3.99#"), UnityPlayer.messages);
    }

    @Test
    public void purchaseThatVerifiesWithItsPayloadReachesUnity() throws Exception {
        initWithStore();
        UnityPlayer.messages.clear();
        String good = purchase("o1", "p1");
        String otherPayload = purchase("o3", "other");
        // Three results that must send nothing: a cancel, a purchase signed over different JSON,
        // and a correctly signed purchase whose payload isn't the p1 that buy requests.
        buy(Activity.RESULT_CANCELED, null);
        buy(Activity.RESULT_OK, result(good, sign(purchase("o2", "p1"))));
        buy(Activity.RESULT_OK, result(otherPayload, sign(otherPayload)));
        assertTrue(UnityPlayer.messages.isEmpty());
        buy(Activity.RESULT_OK, result(good, sign(good)));
        // Fields in the message: payload, order, sku, signature, JSON and token, joined by &.
        assertEquals(Collections.singletonList(LISTENER + "onIabPurchaseFinished:p1&o1&coins_100&" + sign(good) + "&" + good + "&token-o1"), UnityPlayer.messages);
    }

    @Test
    public void consumeConsumesTheCachedOrderAtTheStore() throws Exception {
        String owned = purchase("o1", "p1");
        // Added before Init so the purchase comes back in the inventory message after the #.
        store.addOwnedPurchase(owned, sign(owned));
        initWithStore();
        assertTrue(UnityPlayer.messages.get(0).endsWith("#p1&o1&coins_100&" + sign(owned) + "&" + owned + "&token-o1"));
        // consume takes the order id; the test expects the agent to find the cached purchase and
        // consume its token at the store.
        agent.consume("o1");
        assertFalse(store.owns("token-o1"));
        // Still cached but no longer owned: the store refuses, and that is only logged.
        agent.consume("o1");
    }

    @Test
    public void withNoStoreSetupFailsAndNothingIsSent() {
        // No service is registered for the bind, so setup cannot succeed and no inventory is
        // queried.
        agent.Init(publicKey(), "coins_100|coins_500");
        // Runs any queued main-thread callback before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(agent.mHelper.mSetupDone);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    private void initWithStore() throws InterruptedException {
        initWithStore(agent, store, publicKey(), "coins_100|coins_500");
    }

    /** Installs the store as the device's, then plays Unity's Init and waits for its answer. */
    static void initWithStore(AndroidAgent agent, PlayStoreStandIn store, String key, String skus) throws InterruptedException {
        // Makes binding the Play Store's component return the given store.
        shadowOf(agent.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
        agent.Init(key, skus);
        // The inventory comes back from a worker thread through the main looper.
        for (int i = 0; i < 500 && UnityPlayer.messages.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void buy(int resultCode, Intent data) {
        // Always coins_100 with payload p1, so each result is judged against that payload.
        agent.iabPurchase("coins_100", "p1");
        agent.onActivityResult(AndroidAgent.RC_REQUEST, resultCode, data);
    }

    private String publicKey() {
        // getEncoded gives the X.509 form that the helper's X509EncodedKeySpec reads back after
        // Base64 decoding.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private static String purchase(String order, String payload) {
        // Example: purchase("o1", "p1") has the token "token-o1", which the consume test looks for
        // at the store.
        return "{\"orderId\":\"" + order + "\",\"productId\":\"coins_100\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"token-" + order + "\"}";
    }

    private String sign(String json) throws Exception {
        // Same algorithm and UTF-8 bytes as verifiedPurchase, so a match depends only on the JSON
        // and the key.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static Intent result(String json, String signature) {
        // The extras handleActivityResult reads, with RESPONSE_CODE 0 for OK.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static KeyPair keys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // A 1024-bit RSA pair; checked exceptions become IllegalStateException so the method
            // can initialize a field.
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
