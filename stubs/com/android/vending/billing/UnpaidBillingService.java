/*
 * Stand-in for the Play store's billing service, answering as Play answers a user who has not
 * paid: it owns nothing, sells nothing (no BUY_INTENT, billing unavailable) and knows no prices.
 * Only a test's own call to ownPurchase hands it an owned purchase.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnpaidBillingService extends IInAppBillingService.Stub {
    private final Map<String, String> ownedPurchases = new LinkedHashMap<>();

    public UnpaidBillingService() {
        attachInterface(this, DESCRIPTOR);
    }

    public void ownPurchase(String sku, String purchaseDataJson) {
        ownedPurchases.put(sku, purchaseDataJson);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 3);
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedPurchases.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedPurchases.values()));
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String> purchase : ownedPurchases.entrySet()) {
            try {
                if (new JSONObject(purchase.getValue()).getString("purchaseToken").equals(purchaseToken)) {
                    ownedPurchases.remove(purchase.getKey());
                    return 0;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 8;
    }
}
