/*
 * Talks to the in-app billing service in the com.android.vending package. startSetup binds it and
 * checks support, inventory queries and consumption run on worker threads and post their answers
 * to the main thread, and a purchase runs as an activity for result whose reply arrives through
 * handleActivityResult. Purchases from the service pass RSA signature verification against the
 * public key; those that fail are dropped or reported as -1003. service stays null until the
 * connection callback runs, so the other calls need startSetup's listener to have fired first.
 */
package com.dordelix.googleplay.horque;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingHelper {
	private final Context context;
	private final String publicKey;
	/**
	 * Bound to the main looper, so listener callbacks started on worker threads run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * Request code and listener of the one purchase flow in flight; a second launchPurchaseFlow
	 * overwrites both.
	 */
	private int purchaseRequestCode;
	private PurchaseListener purchaseListener;

	public BillingHelper(Context context, String base64PublicKey) {
		this.context = context;
		publicKey = base64PublicKey;
	}

	public void startSetup(final BillingSetupListener listener) {
		connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					// Uses API version 3 and the "inapp" item type; an exception maps to -1001,
					// the same code queryInventory and consumeAsync use for a failed call.
					response = service.isBillingSupported(3, context.getPackageName(), "inapp");
				} catch (Exception e) {
					response = -1001;
				}
				listener.onSetupFinished(new BillingResult(response));
			}

			public void onServiceDisconnected(ComponentName name) {}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Call only after startSetup, which creates connection.
	 */
	public void dispose() { context.unbindService(connection); }

	/**
	 * Runs queryInventory on a new thread and hands the result and inventory to the listener on
	 * the main thread; if the query fails partway, the inventory keeps whatever was filled before
	 * the failure.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, InventoryQueryListener listener) {
		new Thread(() -> {
			Inventory inventory = new Inventory();
			BillingResult result = queryInventory(inventory, querySkuDetails, moreSkus);
			handler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		}).start();
	}

	private BillingResult queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus) {
		try {
			// Passes no continuation token and reads only this one reply.
			Bundle owned = service.getPurchases(3, context.getPackageName(), "inapp", null);
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are parallel, so signature i belongs to data i. Purchases that fail
			// verification are skipped, and a later purchase of the same SKU replaces an earlier
			// one in the map.
			for (int i = 0; i < data.size(); ++i) {
				Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
				if (purchase != null) inventory.purchases.put(purchase.getSku(), purchase);
			}
			// Without a details query, the owned purchases alone count as success, code 0.
			if (!querySkuDetails) return new BillingResult(0);
			// Details are asked for owned SKUs plus the caller's extra ones; owned gem plus
			// requested gem and coin sends gem twice.
			ArrayList<String> skus = new ArrayList<String>(inventory.purchases.keySet());
			skus.addAll(moreSkus);
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", skus);
			Bundle details = service.getSkuDetails(3, context.getPackageName(), "inapp", query);
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				SkuDetails product = new SkuDetails(json);
				inventory.skuDetails.put(product.getSku(), product);
			}
			return new BillingResult(details.getInt("RESPONSE_CODE"));
		} catch (Exception e) {
			return new BillingResult(-1001);
		}
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String developerPayload) {
		int response;
		try {
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, "inapp", developerPayload);
			response = buy.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent intent = buy.getParcelable("BUY_INTENT");
				// The request code and listener are stored only after the flow starts, so a failed
				// start leaves an earlier flow's listener in place.
				activity.startIntentSenderForResult(intent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				purchaseRequestCode = requestCode;
				purchaseListener = listener;
				return;
			}
		} catch (Exception e) {
			response = -1004; // sending failed
		}
		// A non-zero response or an exception is reported to the listener at once, with a null
		// purchase.
		listener.onPurchaseFinished(new BillingResult(response), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for another request code, or arriving with no flow in flight, return false and
		// are left to the caller.
		if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
		// The listener is cleared before being called, so a repeated result for the same request
		// is ignored.
		PurchaseListener listener = purchaseListener;
		purchaseListener = null;
		// On RESULT_OK, a missing RESPONSE_CODE extra counts as 0, success.
		int response = (resultCode == Activity.RESULT_OK) ? data.getIntExtra("RESPONSE_CODE", 0) : -1005; // user cancelled
		Purchase purchase = null;
		if (response == 0) {
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			if (purchase == null) response = -1003; // signature not verified
		}
		listener.onPurchaseFinished(new BillingResult(response), purchase);
		return true;
	}

	public void consumeAsync(Purchase purchase, ConsumeListener listener) {
		// Wraps the single purchase in a one-element list and unpacks the one result.
		consumeAsync(Collections.singletonList(purchase), (purchases, results) -> listener.onConsumeFinished(purchase, results.get(0)));
	}

	public void consumeAsync(List<Purchase> purchases, MultiConsumeListener listener) {
		new Thread(() -> {
			List<BillingResult> results = new ArrayList<BillingResult>();
			// Purchases are consumed one after another; a failure does not stop the rest, and
			// results match purchases by index.
			for (Purchase purchase : purchases) {
				int response;
				try {
					response = service.consumePurchase(3, context.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					response = -1001;
				}
				results.add(new BillingResult(response));
			}
			handler.post(() -> listener.onConsumeMultiFinished(purchases, results));
		}).start();
	}

	// The purchase, or null when its signature does not verify with the public key
	private Purchase verifiedPurchase(String json, String signature) {
		try {
			// The key is decoded from base64 X.509 on every call, and the JSON is hashed as
			// default-charset bytes; an error parsing the key, signature or JSON also gives null.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			verifier.update(json.getBytes());
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(json, signature) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
