/*
 * Binds to the in-app billing service and, as soon as it connects, asks for every owned in-app
 * purchase and consumes each one so it can be bought again. The bound service is kept in a field
 * that onServiceDisconnected clears, so getBillingService returns null before connecting and after
 * a disconnect.
 */
package com.galmetor.android.fax.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

public class InAppBillingConnection implements ServiceConnection {
	IInAppBillingService billingService;

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		billingService = IInAppBillingService.Stub.asInterface(service);
		Bundle ownedItems;
		try {
			ownedItems = billingService.getPurchases(3, "com.galmetor.android.fax", "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			// Response code 0 means the request succeeded; any other code skips consumption
			// without logging.
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				// consume every owned purchase
				for (int j = 0; j < ownedSkus.size(); j++) {
					// Each entry in the data list is the JSON for the purchase at the same index
					// in the SKU list, and its purchaseToken is what consumePurchase needs.
					JSONObject object = new JSONObject(purchaseDataList.get(j));
					String purchaseToken = object.getString("purchaseToken");
					Log.d("Con", "" + billingService.consumePurchase(3, "com.galmetor.android.fax", purchaseToken));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		billingService = null;
	}

	public IInAppBillingService getBillingService() {
		return billingService;
	}
}
