// Stand-in for Google Play's in-app billing service (version 3), not served: a store in this process that answers
// unpaid (no RESPONSE_CODE reads as OK), empty until a test adds to it; only a test answers its buy intent.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface IInAppBillingService {
	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);

	class Stub implements IInAppBillingService {
		public static final Map<String, String> catalog = new HashMap<String, String>();
		// purchase token: purchase JSON, signature
		public static final Map<String, String[]> owned = new HashMap<String, String[]>();

		/**
		 * Ignores the binder and returns a new Stub over the shared static maps, where a generated
		 * AIDL asInterface wraps the binder it is given.
		 */
		public static IInAppBillingService asInterface(IBinder binder) { return new Stub(); }

		public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				if (catalog.containsKey(sku)) details.add(catalog.get(sku));
			}
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("DETAILS_LIST", details);
			return bundle;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		/**
		 * Ignores type and continuationToken and returns every owned purchase in one page, with no
		 * continuation token.
		 */
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			String[] keys = { "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" };
			Bundle bundle = new Bundle();
			for (int i = 0; i < keys.length; ++i) {
				ArrayList<String> list = new ArrayList<String>();
				for (String[] purchase : owned.values()) list.add(purchase[i]);
				bundle.putStringArrayList(keys[i], list);
			}
			return bundle;
		}

		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return (owned.remove(purchaseToken) != null) ? 0 : 8; // 8: item not owned
		}
	}
}
