package dratanex.slots.millionair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: does a phone's part, with the store's billing service installed, and launches the game. */
@RunWith(RobolectricTestRunner.class)
public class SlotsLauncher {

    /** A store selling the seven skus of the shop. */
    public static BillingServiceStandIn store() {
        // The four numeric skus are the coin packs that Slots.completeBuyInApp credits as coins.
        Map<String, String> catalogue = new LinkedHashMap<>();
        catalogue.put("12000", "$0.99");
        catalogue.put("36000", "$2.99");
        catalogue.put("252000", "$19.99");
        catalogue.put("2400000", "$99.99");
        catalogue.put("silverwheel", "$1.99");
        catalogue.put("goldwheel", "$4.99");
        catalogue.put("platinumwheel", "$9.99");
        return new BillingServiceStandIn(RuntimeEnvironment.getApplication(), catalogue);
    }

    /** Binds the store for the intent loadInApp binds, launches Slots and runs the main looper. */
    public static Slots launch(BillingServiceStandIn store) {
        // This must equal the intent loadInApp binds, action and package both, or this store is
        // not the one bound.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), store);
        Slots slots = Robolectric.buildActivity(Slots.class).setup().get();
        // Runs posted work, such as the service connection and queued events, so loading has
        // finished when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return slots;
    }

    @Test
    public void start() {
        // It only prints and asserts nothing.
        Application app = launch(store()).getApplication();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("user settings: " + app.getSharedPreferences("Cocos2dxPrefsFile", 0).getAll());
    }
}
