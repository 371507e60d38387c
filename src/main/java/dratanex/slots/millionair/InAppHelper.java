/*
 * Connects to the Google Play in-app billing service (API version 3), loads product prices, starts
 * purchases and reports each outcome to the Cocos2d-x side through static Slots callbacks queued
 * on the GL thread. Callers run init, then loadInApp; the connection callback stores mService and
 * at once calls loadPrices, which also fills skuList_box_2. buyInApp, restoreInApp and
 * onActivityResultLol use mService, and the last two also read skuList_box_2, so they rely on the
 * connection having completed. Bought SKUs not found in skuList_box_2 are consumed right after
 * being reported, so they can be bought again.
 */
package dratanex.slots.millionair;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppHelper extends Activity {

    String packegeName;
    Context mContex;
    /**
     * Game activity that receives the pending intent in buyInApp.
     */
    Slots mSlots;
    /**
     * Billing service proxy; set in onServiceConnected and cleared on disconnect, so buyInApp
     * treats null as not connected.
     */
    IInAppBillingService mService;
    /**
     * Passed unchanged as the last argument of getBuyIntent for every purchase.
     */
    String codeInApp;
    ServiceConnection mServiceConn;
    /**
     * Checked by restoreInApp and onActivityResultLol to skip consuming a SKU; it stays null until
     * loadPrices assigns it, so both need the price load to have run first.
     */
    ArrayList<String> skuList_box_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run before loadInApp, because binding goes through mContex and every billing call
     * passes packegeName.
     */
    public void init(Context context, Slots act) {
        mContex = context;
        mSlots = act;
        codeInApp = "MillionClubCodeInAPP123";
        packegeName = mContex.getPackageName();
    }

    /**
     * Binding is asynchronous: this returns at once, and prices load only when onServiceConnected
     * fires.
     */
    public void loadInApp() throws RemoteException {
        this.mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name,
                                           IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                loadPrices();
            }
        };

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit to the Play Store app; newer Android
        // versions refuse to bind implicit service intents.
        serviceIntent.setPackage("com.android.vending");
        mContex.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Queries the coin and wheel SKUs, then the non-consumable list, and sends the game one
     * status: 0 if a query fails, otherwise 1 together with the joined price string saved under
     * the user setting ALL_inAppSettingsPrice.
     */
    private void loadPrices() {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add("12000");
        skuList.add("36000");
        skuList.add("252000");
        skuList.add("2400000");
        skuList.add("silverwheel");
        skuList.add("goldwheel");
        skuList.add("platinumwheel");

        // Non-consumable SKUs; purchases of these are never consumed
        ArrayList<String> skuList_box = new ArrayList<String>();
        skuList_box_2 = new ArrayList<String>();
        // skuList_box starts empty, so this copies nothing and skuList_box_2 ends up empty; only
        // IDs added to skuList_box are kept from being consumed.
        for (int i = 0; i < skuList_box.size(); i++) {
            skuList_box_2.add(skuList_box.get(i));
        }

        final String priceShop = getInAppDetails(skuList);

        if (priceShop.equals("ERROR")) {
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    Slots.completeLoadInApp(0);
                }
            });
        } else {
            String priceShop_box = getInAppDetails(skuList_box);
            // With an empty skuList_box a failed query is ignored, because the size check keeps
            // this branch from reporting 0.
            if (priceShop_box.equals("ERROR") && skuList_box.size() != 0) {
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Slots.completeLoadInApp(0);
                    }
                });
            } else {
                // Drops whatever the empty-list query returned, including "ERROR", so it never
                // reaches the saved price string.
                if (skuList_box.size() == 0) {
                    priceShop_box = "";
                }

                // Coin entries come first, e.g. "12000#0.99%silverwheel%", followed by any box
                // entries.
                final String finalPriceShop = priceShop + priceShop_box;
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Slots.completeLoadInApp(1);
                        Slots.setUserSettingString("ALL_inAppSettingsPrice", finalPriceShop);
                    }
                });
            }
        }
    }

    /**
     * Builds one string where each SKU ends in "%", with its price after "#" only for the four
     * coin SKUs; e.g. productId "36000" priced "1.99" adds "36000#1.99%", while "goldwheel" adds
     * "goldwheel%". A non-zero response code, a remote failure or bad JSON returns "ERROR" and
     * discards anything already appended. Needs mService to be non-null.
     */
    private String getInAppDetails(ArrayList<String> skuList) {
        String finalPriceShop = "";
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            // Response code 0 means success; SKUs the store does not know are left out of
            // DETAILS_LIST, so the result can list fewer items than were asked for.
            Bundle skuDetails = mService.getSkuDetails(3, packegeName, "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList
                        = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    if (sku.equals("12000") || sku.equals("36000") || sku.equals("252000") || sku.equals("2400000")) {
                        finalPriceShop += sku + "#" + price + "%";
                    } else {
                        finalPriceShop += sku + "%";
                    }
                }
            } else {
                finalPriceShop = "ERROR";
            }
        } catch (RemoteException | JSONException e) {
            finalPriceShop = "ERROR";
        }
        return finalPriceShop;
    }

    /**
     * Reports through Slots.completeBuyInApp: the SKU itself in test mode, and "ERROR" when the
     * service, context, buy bundle, pending intent or its intent sender is missing. Otherwise it
     * hands the pending intent to mSlots.testInApp and reports nothing itself.
     */
    public void buyInApp(final String _sku) {
        // In test mode no billing call is made and the SKU is reported as bought at once.
        if (Slots.__TEST_INAPP) {
            final String _f = _sku;
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    Slots.completeBuyInApp(_f);
                }
            });
        } else {
            Log.e("SLOTS INAPP BUY", _sku);
            if (mService == null) {
                Log.e("SLOTS INAPP", "mService == null");
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Slots.completeBuyInApp("ERROR");
                    }
                });
            } else if (mContex == null) {
                Log.e("SLOTS INAPP", "mContex == null");
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Slots.completeBuyInApp("ERROR");
                    }
                });
            } else {

                Bundle buyIntentBundle = null;
                try {
                    String type = "inapp";
                    // A RemoteException here returns without any completeBuyInApp call, so the
                    // game gets no result for this attempt.
                    buyIntentBundle = mService.getBuyIntent(3, packegeName, _sku, type, codeInApp);
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                    return;
                }

                if (buyIntentBundle == null) {
                    Log.e("SLOTS INAPP", "buyIntentBundle == null");
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Slots.completeBuyInApp("ERROR");
                        }
                    });
                } else {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent == null) {
                        Log.e("SLOTS INAPP", "pendingIntent == null");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Slots.completeBuyInApp("ERROR");
                            }
                        });
                    } else if (pendingIntent.getIntentSender() == null) {
                        Log.e("SLOTS INAPP", "getIntentSender() == null");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Slots.completeBuyInApp("ERROR");
                            }
                        });
                    } else {
                        mSlots.testInApp(pendingIntent);
                    }
                }
            }
        }
    }

    /**
     * Walks every page of owned "inapp" purchases, reporting each SKU to the game as bought and
     * consuming those not listed in skuList_box_2; does nothing when restore is false. A
     * RemoteException from getPurchases or consumePurchase propagates to the caller.
     */
    public void restoreInApp(boolean restore) throws RemoteException {
        if (restore) {
            Log.e("SLOTS INAPP::", "RESTORE");
            String continueToken = null;
            do {
                Bundle ownedItems = mService.getPurchases(3, packegeName, "inapp", continueToken);

                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                // The three lists are parallel: index i in each refers to the same purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String s = signatureList.get(i);
                    final String sku = ownedSkus.get(i);

                    Log.e("SLOTS INAPP::", "RESTORE " + sku);
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Slots.completeBuyInApp(sku);
                        }
                    });

                    // Linear search; setting a to the list size ends the loop after the first
                    // match.
                    boolean box = false;
                    for (int a = 0; a < skuList_box_2.size(); a++) {
                        String _id = skuList_box_2.get(a);
                        if (sku.equals(_id)) {
                            box = true;
                            a = skuList_box_2.size();
                        }
                    }

                    if (box == false) {

                        try {
                            JSONObject jo = new JSONObject(purchaseData);
                            // The token comes from "token", falling back to "purchaseToken", or an
                            // empty string if neither key exists; a result of 0 means the consume
                            // succeeded.
                            int response_c = mService.consumePurchase(3, packegeName,
                                    jo.optString("token", jo.optString("purchaseToken")));
                            if (response_c == 0) {
                                Log.e("SLOTS INAPP::", "COMPLETE CONSUME");
                            } else {
                                Log.e("SLOTS INAPP::", "ERROR CONSUME");
                            }
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                        }
                    }
                }

                // A null or empty continuation token means the last page has been read, which ends
                // the loop.
                continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));
            Log.e("SLOTS INAPP::", "RESTORE END");
        }
    }

    /**
     * Handles only request code 1001 with non-null data; anything else returns without a callback.
     * On RESULT_OK the productId from the purchase JSON is reported and, unless it is in
     * skuList_box_2, the purchase is consumed; any other result code reports "ERROR".
     */
    public void onActivityResultLol(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (data != null) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        final String sku = jo.getString("productId");
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Slots.completeBuyInApp(sku);
                            }
                        });

                        boolean box = false;
                        for (int a = 0; a < skuList_box_2.size(); a++) {
                            String _id = skuList_box_2.get(a);
                            if (sku.equals(_id)) {
                                box = true;
                                a = skuList_box_2.size();
                            }
                        }

                        if (box == false) {
                            int response_c = mService.consumePurchase(3, packegeName,
                                    jo.optString("token", jo.optString("purchaseToken")));
                            if (response_c == 0) {
                                Log.e("SLOTS INAPP::", "COMPLETE CONSUME");
                            } else {
                                Log.e("SLOTS INAPP::", "ERROR CONSUME");
                            }
                        }
                    } catch (JSONException e) {
                        // JSON parsing can only fail before the SKU is queued, so in that case the
                        // game receives just "ERROR".
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                Slots.completeBuyInApp("ERROR");
                            }
                        });
                    } catch (RemoteException e) {
                        // This comes after the SKU was reported, so the purchase stays reported to
                        // the game but unconsumed.
                        e.printStackTrace();
                    }
                } else {
                    Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            Slots.completeBuyInApp("ERROR");
                        }
                    });

                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When no connection was made or it was lost, mService is null and unbinding is skipped.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

}
