package dratanex.slots.millionair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SlotsTest {

    private final SharedPreferences settings =
            RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0);

    @Test
    public void startLoadsTheShopsPrices() {
        Slots slots = SlotsLauncher.launch(SlotsLauncher.store());
        assertTrue(slots.getApplication() instanceof ApplicationGame);
        // 1 marks a load that succeeded; the failure test expects 0.
        assertEquals(1, settings.getInt("inAppLoaded", -1));
        // Coin skus appear as sku#price% and wheel skus as sku% with no price, in catalogue order.
        assertEquals("12000#$0.99%36000#$2.99%252000#$19.99%2400000#$99.99%silverwheel%goldwheel%platinumwheel%",
                settings.getString("ALL_inAppSettingsPrice", null));
    }

    @Test
    public void aStoreErrorLoadsNoPrices() {
        // One store answers response code 6 and the other throws a RemoteException. Both must
        // leave inAppLoaded at 0 and store no price string.
        BillingServiceStandIn[] stores = {
            new BillingServiceStandIn(RuntimeEnvironment.getApplication(), Map.of()) {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                    Bundle answer = new Bundle();
                    answer.putInt("RESPONSE_CODE", 6);
                    return answer;
                }
            },
            new BillingServiceStandIn(RuntimeEnvironment.getApplication(), Map.of()) {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
                        throws RemoteException {
                    throw new RemoteException();
                }
            }
        };
        for (BillingServiceStandIn store : stores) {
            // Cleared on each pass, so the second store's check cannot pass on values the first
            // launch wrote.
            settings.edit().clear().commit();
            SlotsLauncher.launch(store);
            assertEquals(0, settings.getInt("inAppLoaded", -1));
            assertNull(settings.getString("ALL_inAppSettingsPrice", null));
        }
    }

    @Test
    public void aPaidPurchaseIsCreditedAndConsumed() {
        BillingServiceStandIn store = SlotsLauncher.store();
        Slots slots = SlotsLauncher.launch(store);
        for (String sku : new String[] {"12000", "goldwheel"}) {
            slots.inAppHelper.buyInApp(sku);
            // buyInApp starts the store's buy intent, and the test plays the purchase screen by
            // sending back the result that store.pay gives.
            ShadowActivity.IntentForResult screen = shadowOf(slots).getNextStartedActivityForResult();
            assertEquals(1001, screen.requestCode);
            shadowOf(slots).receiveResult(screen.intent, Activity.RESULT_OK, store.pay(sku));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sku, settings.getString("inAppBought", null));
        }
        // Only the coin sku adds coins; goldwheel is counted under its own key.
        assertEquals(12000, settings.getInt("coins", 0));
        assertEquals(1, settings.getInt("goldwheel", 0));
        // An empty list shows that each paid purchase was consumed after it was credited.
        assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void aFailedPurchaseReportsErrorAndCreditsNothing() {
        Slots slots = SlotsLauncher.launch(SlotsLauncher.store());

        slots.inAppHelper.buyInApp("12000");
        Intent screen = shadowOf(slots).getNextStartedActivityForResult().intent;
        shadowOf(slots).receiveResult(screen, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertBoughtError();

        // The sku is not in the catalogue, so the store answers 4 and no screen starts.
        slots.inAppHelper.buyInApp("diamondwheel");
        assertNull(shadowOf(slots).getNextStartedActivityForResult());
        assertBoughtError();

        // This helper never ran loadInApp, so it has no store and its purchase ends in ERROR.
        InAppHelper unbound = new InAppHelper();
        unbound.init(slots, slots);
        unbound.buyInApp("12000");
        assertBoughtError();

        assertFalse(settings.contains("coins"));
    }

    private void assertBoughtError() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR", settings.getString("inAppBought", null));
        // Removing the key means the next check cannot pass on a leftover ERROR.
        settings.edit().remove("inAppBought").commit();
    }

    @Test
    public void aTestPurchaseIsCreditedWithoutTheStore() {
        Slots slots = SlotsLauncher.launch(SlotsLauncher.store());
        Slots.__TEST_INAPP = true;
        try {
            slots.inAppHelper.buyInApp("platinumwheel");
        } finally {
            // The flag is static and outlives the test, so finally resets it even if buyInApp
            // throws.
            Slots.__TEST_INAPP = false;
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(slots).getNextStartedActivityForResult());
        assertEquals(1, settings.getInt("platinumwheel", 0));
    }

    @Test
    public void restoreCreditsAndConsumesWhatTheStoreHolds() throws RemoteException {
        BillingServiceStandIn store = SlotsLauncher.store();
        Slots slots = SlotsLauncher.launch(store);
        // Paying directly models purchases the store holds that the game has not yet credited.
        store.pay("36000");
        store.pay("goldwheel");
        // The second pass shows that restore does not credit twice: the first pass consumed both
        // purchases, so coins stay at 36000.
        for (int i = 0; i < 2; i++) {
            slots.inAppHelper.restoreInApp(true);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(36000, settings.getInt("coins", 0));
            assertEquals(1, settings.getInt("goldwheel", 0));
            assertTrue(store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        }
    }
}
