package dratanex.slots.millionair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlotsTest {

    private final SharedPreferences settings =
            RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0);

    @Test
    public void startLoadsTheShopsPrices() {
        Slots slots = SlotsLauncher.launch(SlotsLauncher.store());
        assertTrue(slots.getApplication() instanceof ApplicationGame);
        assertEquals(1, settings.getInt("inAppLoaded", -1));
        assertEquals("12000#$0.99%36000#$2.99%252000#$19.99%2400000#$99.99%silverwheel%goldwheel%platinumwheel%",
                settings.getString("ALL_inAppSettingsPrice", null));
    }

    @Test
    public void aStoreErrorLoadsNoPrices() {
        BillingServiceStandIn[] stores = {
            new BillingServiceStandIn(RuntimeEnvironment.getApplication(), java.util.Map.of()) {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                    Bundle answer = new Bundle();
                    answer.putInt("RESPONSE_CODE", 6);
                    return answer;
                }
            },
            new BillingServiceStandIn(RuntimeEnvironment.getApplication(), java.util.Map.of()) {
                @Override
                public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
                        throws RemoteException {
                    throw new RemoteException();
                }
            }
        };
        for (BillingServiceStandIn store : stores) {
            settings.edit().clear().commit();
            SlotsLauncher.launch(store);
            assertEquals(0, settings.getInt("inAppLoaded", -1));
            assertNull(settings.getString("ALL_inAppSettingsPrice", null));
        }
    }

}
