/*
 * Runs the game against a store of three products and shows what Unity gets. Only the skus named
 * in -Dskus are listed, so remove_ads appears only when it is asked for.
 */
package com.evnofen.googleiab;

import com.android.vending.billing.PlayStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, run by the README's start command (surefire's default run leaves it out):
 * Android launches the game, the billing stand-in is the device's store, and Unity calls Init
 * once with the skus given as -Dskus. Each message that Unity receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws InterruptedException {
        AndroidAgent agent = Robolectric.buildActivity(AndroidAgent.class).setup().get();
        PlayStoreStandIn store = new PlayStoreStandIn(agent);
        store.addProduct("coins_100", "$0.99");
        store.addProduct("coins_500", "$3.99");
        store.addProduct("remove_ads", "$1.99");
        // Waits the same way as the tests, up to about 5 seconds, for Unity's first message.
        AndroidAgentTest.initWithStore(agent, store, "YOUR_BASE64_PUBLIC_KEY", System.getProperty("skus", "coins_100|coins_500"));
    }
}
