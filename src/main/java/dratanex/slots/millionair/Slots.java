/*
 * Hosts the cocos2d-x game view and connects it to the store's in-app billing through an
 * InAppHelper, which onCreate builds after the view and then asks to load the shop. The static
 * methods write billing outcomes into the Cocos2dxPrefsFile preferences through
 * Cocos2dxGLSurfaceView.getInstance(), so they rely on the view made in onCreate. Purchase screens
 * start with request code 1001, and every result goes back to the helper.
 */
package dratanex.slots.millionair;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class Slots extends Activity {

    /**
     * When set, buyInApp credits the sku at once without starting a purchase screen, as the tests
     * check.
     */
    public static boolean __TEST_INAPP = false;

    InAppHelper inAppHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new Cocos2dxGLSurfaceView(this));
        inAppHelper = new InAppHelper();
        inAppHelper.init(this, this);
        try {
            inAppHelper.loadInApp();
        } catch (RemoteException e) {
            Log.e("SLOTS INAPP", "loadInApp", e);
        }
    }

    // The game's user settings, kept where cocos2d-x keeps them on Android.
    public static void setUserSettingString(String key, String value) {
        Cocos2dxGLSurfaceView.getInstance().getContext()
                .getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void completeLoadInApp(int result) {
        Cocos2dxGLSurfaceView.getInstance().getContext()
                .getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE).edit().putInt("inAppLoaded", result).apply();
    }

    public static void completeBuyInApp(String sku) {
        SharedPreferences settings = Cocos2dxGLSurfaceView.getInstance().getContext()
                .getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit().putString("inAppBought", sku);
        // A coin sku is its own amount, so "36000" adds 36000 to coins. Any other sku except
        // "ERROR", such as "goldwheel", adds one under its own key, and "ERROR" only sets
        // inAppBought.
        if (sku.equals("12000") || sku.equals("36000") || sku.equals("252000") || sku.equals("2400000")) {
            editor.putInt("coins", settings.getInt("coins", 0) + Integer.parseInt(sku));
        } else if (!sku.equals("ERROR")) {
            editor.putInt(sku, settings.getInt(sku, 0) + 1);
        }
        editor.apply();
    }

    public void testInApp(PendingIntent pendingIntent) {
        try {
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            completeBuyInApp("ERROR");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        inAppHelper.onActivityResultLol(requestCode, resultCode, data);
    }
}
