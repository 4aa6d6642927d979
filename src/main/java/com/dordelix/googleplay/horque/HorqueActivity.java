/*
 * Hosts a native game inside an Android activity and connects it to ads, in-app billing, HTTP
 * posts, storage checks and lifecycle events. Most outcomes reach the native side as named string
 * messages through NativeBindings.SendNativeMessage. The native side calls the static entry points
 * (sendMessage, lockNative, postAsync), which reach the current activity through the static
 * instance. Static state such as the audio device, HTTP client, native lock and readiness flags is
 * built once, on the first onCreate in the process, and is reused when the activity is re-created.
 * Billing runs from setupBilling through queryListener, purchaseListener and the consume
 * listeners, and each of them returns early once billingHelper has been cleared.
 */
package com.dordelix.googleplay.horque;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpRetryException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRoute;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.fmod.FMODAudioDevice;

/**
 * The same object is handed five times to adController.a in showAd; the single-letter overloads
 * below only log or forward events to native code.
 */
public class HorqueActivity extends Activity implements com.applovin.c.e, com.applovin.c.j, com.applovin.c.b, com.applovin.c.c {
	/**
	 * True only until the first onCreate in this process, so later activity instances skip
	 * initNativeState and reuse the static services it built.
	 */
	private static boolean firstRun = true;

	/**
	 * Created in initNativeState, so onStart and onStop depend on that first onCreate having run.
	 */
	private static FMODAudioDevice audioDevice = null;
	/**
	 * Set in onCreate and cleared first thing in onDestroy; the static helpers check it for null
	 * before use.
	 */
	private static HorqueActivity instance = null;
	/**
	 * Shared by every postAsync thread; createHttpClient gives it a thread-safe connection manager
	 * so those threads can run at once.
	 */
	static HttpClient httpClient = null;

	/**
	 * Guards calls into native code; lockNative spins on tryLock rather than blocking.
	 */
	private static Lock nativeLock = new ReentrantLock();
	/**
	 * Holds storageReady && gameReady as one atomic value, so other threads can poll isReady.
	 */
	private static AtomicBoolean readyFlag = new AtomicBoolean(false);
	private static boolean storageReady = false;
	static boolean gameReady = false;
	
	// AppLovin
	com.applovin.adview.c adController;
	/**
	 * Stays -1 until showAd first runs; it is echoed to native when a video is fully watched.
	 */
	private int adId = -1;
	public void showAd(int type) {
		adId = type;
		adController.a(this, this, this, this, this);
		Log.d("Horque", "ShowAd " + adId);
	}
	
	
	/**
	 * Reads the currency and amount entries from the response map and only logs them; the reward
	 * itself reaches native through the fully-watched callback.
	 */
	public void a(com.applovin.c.a appLovinAd, Map response) {
		String currLabel = (String)response.get("currency");
		String currAmount = (String)response.get("amount");
		Log.d("Horque", "Rewarded " + currAmount + " " + currLabel + " " + adId);
	}

	public void b(com.applovin.c.a appLovinAd, Map response) {
		Log.d("Horque", "Reward validation request exceeded quota with response: " + response);
	}

	public void c(com.applovin.c.a appLovinAd, Map response) {
		Log.d("Horque", "Reward validation request was rejected with response: " + response);
	}

	public void a(com.applovin.c.a appLovinAd, int errorCode) {
		Log.d("Horque", "Reward validation request failed with error code: " + errorCode);
	}

	public void b_(com.applovin.c.a appLovinAd) {
		Log.d("Horque", "User declined to view ad");
	}

	public void a(com.applovin.c.a appLovinAd) {
		Log.d("Horque", "Ad Clicked");
	}

	public void c(com.applovin.c.a appLovinAd) {
		// Sends APPLOVIN_BEGIN so the native side knows video playback has begun.
		Log.d("Horque", "Video Started");
		NativeBindings.SendNativeMessage("APPLOVIN_BEGIN");
	}

	/**
	 * Only a fully watched video sends APPLOVIN_POINTS_AWARDED, with 1 and the adId stored by
	 * showAd; partial views send nothing.
	 */
	public void a(com.applovin.c.a appLovinAd, double percentViewed, boolean fullyWatched) {
		if (fullyWatched) {
			NativeBindings.SendNativeMessage("APPLOVIN_POINTS_AWARDED", 1, adId);
			Log.d("Horque", "Video Ended");
		}
	}

	public void b(com.applovin.c.a appLovinAd) {
		Log.d("Horque", "Ad Displayed");
	}

	public void a_(com.applovin.c.a appLovinAd) {
		// Sends APPLOVIN_VIDEO_CLOSED, then repeats the adController.a(null) call that onCreate
		// makes.
		NativeBindings.SendNativeMessage("APPLOVIN_VIDEO_CLOSED");
		adController.a((com.applovin.c.d)null);
		Log.d("Horque", "Ad Dismissed");
	}

	
	
	// In-App Billing
	BillingHelper billingHelper;
	
	/**
	 * Logs the message and also shows it to the user, prefixed with "Error: ".
	 */
	void showBillingError(String message) {
		Log.e("Horque", "**** IAB Error: " + message);
		showAlert("Error: " + message);
	}
	void showAlert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		// The OK button has a null listener, so it only dismisses; unlike the storage dialog, this
		// one is not counted in dialogCount.
		bld.setNeutralButton("OK", null);
		Log.d("Horque", "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	/**
	 * Disposes any existing helper first, so at most one helper is alive at a time. Setup is
	 * asynchronous: on success it sets inventoryLoaded and queries inventory for the given
	 * products. On failure it returns silently, leaving the helper in place and inventoryLoaded
	 * false.
	 */
	private void setupBilling(final List<String> products) {
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
		
		// Create the helper, passing it our context and the public key to verify signatures with
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		billingHelper = new BillingHelper(this, base64EncodedPublicKey);

		// Start setup
		billingHelper.startSetup(new BillingSetupListener() {
			public void onSetupFinished(BillingResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (billingHelper == null) return;

				// Set as soon as setup succeeds, before the inventory query has returned.
				inventoryLoaded = true;
				
				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				billingHelper.queryInventoryAsync(true, products, queryListener);
			}
		});
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	InventoryQueryListener queryListener = new InventoryQueryListener() {
		// A failed query disposes the helper, which turns every later billing listener into a
		// no-op. On success, owned consumables are consumed again and the product details are sent
		// to native.
		public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
			if (billingHelper == null) {
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				if (billingHelper != null) {
					billingHelper.dispose();
					billingHelper = null;
				}
				return;
			}

			// Check for consumable items we own
			List<String> consumeableList = inventory.getOwnedSkus();
			List<Purchase> consumeablePurchases = new ArrayList<Purchase>();
			
			for (String sku : consumeableList) {
				if(NativeBindings.IsConsumable(sku))
				{
					// Only SKUs the native side reports as consumable are collected; owned
					// non-consumables are left alone.
					consumeablePurchases.add(inventory.getPurchase(sku));	
				}
			}

			// We know this user owns these consumable items for our app.
			// They must be consumed since there's no point in storing items they already own.
			if (!consumeablePurchases.isEmpty()) {
				// Each result comes back through consumeFinishedListener and then consumeListener,
				// so native receives COMMERCE_PURCHASE_COMPLETED for every leftover consumable
				// that is consumed successfully.
				billingHelper.consumeAsync(consumeablePurchases, consumeFinishedListener);
			}
		
			// Flattened into sku, price, title triples in skuDetails iteration order; for example,
			// two products give six strings.
			List<String> productInfoList = new ArrayList<String>();
			for (SkuDetails product : inventory.skuDetails.values()) {
				productInfoList.add(product.getSku());
				productInfoList.add(product.getPrice());
				productInfoList.add(product.getTitle());
			}
			
			// Sent on every successful query, whether or not anything was consumed.
			NativeBindings.SendNativeMessage("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED", productInfoList.toArray(new String[]{}));
		}
	};
	
	// Listener for purchase completion
	PurchaseListener purchaseListener = new PurchaseListener() {
		// The checks run in order. A -1005 response cancels with false. Any other failure shows an
		// alert and cancels with true. A payload mismatch also cancels with true. Consumables are
		// consumed before completion is reported, and non-consumables complete at once.
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			if (billingHelper == null) {
				return;
			}

			if (result.getResponse() == -1005) {
				NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", pendingProductId, false);
			} else if (result.isFailure()) {
				showBillingError("Error purchasing: " + result);
				NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", pendingProductId, true);
			} else if (!isPurchaseVerified(purchase)) {
				showBillingError("Error purchasing. Authenticity verification failed.");
				// Unlike the other cancel messages, this one carries the purchase's own developer
				// payload instead of pendingProductId.
				NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", purchase.getDeveloperPayload(), true);
			} else if (NativeBindings.IsConsumable(purchase.getSku())) {
				billingHelper.consumeAsync(purchase, consumeListener);
			} else {
				// Completion carries four fields: sku, developer payload, original JSON and
				// signature.
				NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
			}
		}
	};

	/**
	 * Returns true only when the purchase's developer payload equals pendingProductId; a null
	 * purchase is never verified.
	 */
	private boolean isPurchaseVerified(Purchase purchase) {
		if (purchase == null) {
			return false;
		} else {
			String productId = purchase.getDeveloperPayload();
			return pendingProductId.equals(productId);
		}
	}
	
	// Called when consuming is finished
	ConsumeListener consumeListener = new ConsumeListener() {
		// A successful consume reports the same four fields as a non-consumable purchase. A failed
		// consume only shows an alert, and native gets no message for it.
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			if (billingHelper == null) {
				return;
			}

			if (result.isSuccess()) {
				NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_COMPLETED", purchase.getSku(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());
			} else {
				showBillingError("Error while consuming: " + result);
			}
		}
	};
	
	// Called when consuming several items is finished
	MultiConsumeListener consumeFinishedListener = new MultiConsumeListener() {
		
		@Override
		public void onConsumeMultiFinished(List<Purchase> itemInfos, List<BillingResult> results) {
			// Pairs entries by index, so results must hold an entry at each index of itemInfos.
			for (int i = 0; i < itemInfos.size(); ++i) {
				consumeListener.onConsumeFinished(itemInfos.get(i), results.get(i));
			}
		}
	};
	
	/**
	 * Created in onCreate; sendMessage and lockNative reach it through the static instance.
	 */
	private NativeMessageQueue messenger = null;
	GameView glView = null;
	private LoadingDialog loadingDialog = null;
	/**
	 * While non-null, onPause cancels this dialog and reports KEYBOARD_CANCELED to native.
	 */
	AlertDialog keyboardDialog = null;
	/**
	 * Counts the dialogs that this class opens and closes; showLoadingProgress opens the loading
	 * dialog only when it is zero.
	 */
	int dialogCount = 0;
	
	/**
	 * When true on resume, EMAIL_CLIENT_FINISHED is sent once and the flag is cleared.
	 */
	boolean emailPending = false;
	private boolean windowFocused = false;
	boolean inventoryLoaded = false;
	/**
	 * The product id a purchase's developer payload must match in isPurchaseVerified; starts
	 * empty.
	 */
	String pendingProductId = "";
	private HashMap productMap = null;

	/**
	 * Both accessors synchronize on the class, so a read sees the latest activity that was set.
	 */
	public static synchronized void setInstance(HorqueActivity activity) { instance = activity; }
	public static synchronized HorqueActivity getInstance() { return instance; }
	/**
	 * Posts to the current activity's messenger. With no activity, the message is logged and
	 * dropped.
	 */
	public static void sendMessage(String message, long time, Object... args) { 
		if (instance != null) {
			instance.messenger.post(message, time, args);
		} else {
			Log.w("Horque", "No activity to recieve message: " + message);
		}
	}
	
	/**
	 * While another thread holds the lock, this drains the current messenger's pending messages
	 * and yields, so queued messages are still handled during the wait.
	 */
	public static void lockNative() {
		while (!nativeLock.tryLock()) {
			if (instance != null) {
				instance.messenger.processPending();
			}
			Thread.yield();
		}
	}
	/**
	 * Returns at once; callers must call unlockNative only after a true result, because unlocking
	 * a ReentrantLock they do not hold throws IllegalMonitorStateException.
	 */
	public static boolean tryLockNative() { return nativeLock.tryLock(); }
	public static void unlockNative() { nativeLock.unlock(); }
	public static boolean isReady() { return readyFlag.get(); }
	
	/**
	 * Each call starts its own thread that posts postData as JSON to baseUrl/endpoint. The
	 * response streams to native in chunks of up to 8192 bytes, and native is then told whether
	 * the request failed and which status it got.
	 */
	public static void postAsync(final int requestId, final String baseUrl, final String endpoint, final byte[] postData) { 
		Runnable task = new Runnable() {
			public void run() {
				HttpResponse postResponse = null;
				// Stays 0 when only the generic Exception branch catches, so native receives
				// (requestId, true, 0).
				int statusCode = 0;
				HttpPost post = new HttpPost(baseUrl + '/' + endpoint);
				post.setHeader("Content-Type", "application/json");
				post.setEntity(new ByteArrayEntity(postData));
				try {
					postResponse = httpClient.execute(post);
				} catch (HttpRetryException e) {
					Log.e("Horque", e.getMessage());
					// Keeps the server's own status code from the retry exception.
					statusCode = e.responseCode();
				} catch (UnknownHostException e) {
					Log.e("Horque", e.getMessage());
					// Codes 700 to 703 lie above the HTTP status range, so native can tell these
					// failures apart: 700 unknown host, 701 interrupted or timed-out I/O, 702 SSL,
					// 703 socket errors.
					statusCode = 700;
				} catch (InterruptedIOException e) {
					Log.e("Horque", e.getMessage());
					statusCode = 701;
				} catch (SSLException e) {
					Log.e("Horque", e.getMessage());
					statusCode = 702;
				} catch (SocketException e) {
					Log.e("Horque", e.getMessage());
					statusCode = 703;
				} catch (Exception e) {
					Log.e("Horque", e.getMessage(), e);
				}
				
				if (postResponse != null) {
					HttpEntity entity = postResponse.getEntity();
					boolean readFailed = false;
					if (entity != null) {
						try {
							InputStream in = entity.getContent();
							byte[] buffer = new byte[8192];
							int read;
							// Loops until read returns -1 at the end of the stream; each chunk
							// passes only the first read bytes of the reused buffer.
							while ((read = in.read(buffer)) > 0) {
								// A false result from native aborts the request and returns
								// without HTTPPostComplete, so native gets no completion call for
								// that request.
								if (!NativeBindings.HTTPPostData(requestId, buffer, read)) {
									post.abort();
									return;
								}
							}
						} catch (Exception e) {
							Log.e("Horque", e.getMessage());
							readFailed = true;
						}
					}
					// readFailed is true only if reading the body threw; the status always comes
					// from the server's status line.
					NativeBindings.HTTPPostComplete(requestId, readFailed, postResponse.getStatusLine().getStatusCode());
				} else {
					// No response at all counts as a failure, with the code chosen in the catch
					// blocks above.
					NativeBindings.HTTPPostComplete(requestId, true, statusCode);
				}
			}
		};
		// One new thread per request, with no pool or limit beyond the connection manager's.
		new Thread(task).start();
	}
	
	
	// 5895 = SYSTEM_UI_FLAG_LOW_PROFILE | SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_STABLE
	//      | SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	private void hideSystemUi() { getWindow().getDecorView().setSystemUiVisibility(5895); }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: static setup runs once, then instance and messenger are set, the
		// storage flag is reset, and billing, the view, ads and the storage check follow. Adjunct
		// downloads start only on the process's first onCreate, and only if storage passes.
		super.onCreate(savedInstanceState);
		// Captured before firstRun is cleared, so the download decision below still sees the first
		// start.
		boolean justStarted = firstRun;
		if (firstRun) {
			initNativeState();
			firstRun = false;
		}
		
		// Setup instance, messenger & readiness
		setInstance(this);
		// Reset so isReady reports false until checkStorage passes again.
		storageReady = false;
		updateReadyState();
		messenger = new NativeMessageQueue(this);
		
		// Setup billing
		List<String> products = new ArrayList<String>();
		// Passes an empty list, so the inventory query names no specific products.
		setupBilling(products);
		
		// Setup OpenGL view
		glView = new GameView(this);
		glView.setKeepScreenOn(false);
		setContentView(glView);
		com.applovin.c.n.b(getApplicationContext());
		adController = com.applovin.adview.c.a(getApplicationContext());
		adController.a((com.applovin.c.d)null);
		// Hide the system UI
		hideSystemUi();
		
		// Storage readiness is always checked
		if (checkStorage()) {
			// If application is starting and storage readiness has passed, begin downloading adjunct files
			if (justStarted) {
				// Called before the download task starts, so native already counts the adjunct
				// loads when showLoadingProgress checks GetLoadingAdjunctCount.
				NativeBindings.StartLoadingAdjunct(true);
				
				// Only downloading "scripts" and "content"
				new AdjunctDownloadTask(this).execute("scripts", "content");
			}
			// Runs on every onCreate whose storage check passes, not only on the first start.
			showLoadingProgress();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Called after stopping the activity but before it is started again
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Called every time this activity starts
		audioDevice.a();
		hideSystemUi();
		NativeBindings.SendNativeMessage("GAINED_FOCUS");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Called every time this activity resumes
		if (emailPending) {
			NativeBindings.SendNativeMessage("EMAIL_CLIENT_FINISHED", true);
			emailPending = false;
		}
		glView.resumeRendering();
		hideSystemUi();
	}
	
	@Override
	protected void onPause() {
		// Cancels an open keyboard dialog, tells native, and decrements dialogCount to keep the
		// count matching.
		if (keyboardDialog != null) {
			NativeBindings.SendNativeMessage("KEYBOARD_CANCELED");
			keyboardDialog.dismiss();
			dialogCount--;
			keyboardDialog = null;
		}
		// Rendering pauses before super.onPause.
		glView.pauseRendering();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		audioDevice.b();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// instance is cleared first, so new static messages stop targeting this activity. Pending
		// ones are drained after that, and billing is disposed so late listener calls return
		// early.
		setInstance(null);
		messenger.processPending();
		dismissLoadingProgress();
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
		super.onDestroy();
	}
	
	/**
	 * super is not called, so the back button never finishes the activity; native decides what to
	 * do.
	 */
	@Override
	public void onBackPressed() { NativeBindings.SendNativeMessage("TOUCH_BACK"); }
	
	/**
	 * Gaining focus sends RESUME_AUDIO and hides the system UI again; losing it sends LOST_FOCUS.
	 * The state is kept for isWindowFocused.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			NativeBindings.SendNativeMessage("RESUME_AUDIO");
			hideSystemUi();
		} else {
			NativeBindings.SendNativeMessage("LOST_FOCUS");
		}
		windowFocused = hasFocus;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the first chance at the result; anything it does not handle goes
		// to the default handling.
		if (billingHelper == null || !billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);	
		}
	}
	
	public boolean isWindowFocused() { return windowFocused; }
	
	/**
	 * Fills the NativeBindings static fields once per process. Paths become empty strings when a
	 * directory is unavailable or external storage is not mounted, and the locale falls back to
	 * "en".
	 */
	private void initNativeState() {
		NativeBindings.filesPath = (getFilesDir() != null) ? getFilesDir().getAbsolutePath() : "";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			NativeBindings.externalFilesPath = (getExternalFilesDir(null) != null) ? getExternalFilesDir(null).getAbsolutePath() : "";
			NativeBindings.externalCachePath = (getExternalCacheDir() != null) ? getExternalCacheDir().getAbsolutePath() : "";
		} else {
			NativeBindings.externalFilesPath = "";
			NativeBindings.externalCachePath = "";
		}
		NativeBindings.locale = ((Locale.getDefault() != null) ? Locale.getDefault().toString() : "en");
		NativeBindings.deviceHash = getDeviceHash();
		NativeBindings.appVersion = getAppVersion();
		NativeBindings.accountName = getAccountName();
		audioDevice = new FMODAudioDevice();
		httpClient = createHttpClient();
	}

	/**
	 * Concatenates the device id and the Wi-Fi MAC address, using "0" for either when it is
	 * missing or empty, and passes the result to NativeBindings.GetMD5; with both missing the
	 * input is "00".
	 */
	private String getDeviceHash() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String id = (telephonyManager != null) ? telephonyManager.getDeviceId() : null;
		if (id == null || id.length() <= 0) {
			id = "0";
		}
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		String mac = (wifiManager != null) ? wifiManager.getConnectionInfo().getMacAddress() : null;
		if (mac == null || mac.length() <= 0) {
			mac = "0";
		}
		return NativeBindings.GetMD5(id + mac);
	}
	
	private String getAppVersion() {
		String version;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Falls back to "?" when the package lookup fails.
			version = "?";
		}
		return version;
	}
	
	/**
	 * Takes the first account whose name contains "@" and returns the text before the first "@";
	 * with no such account it returns an empty string.
	 */
	private String getAccountName() {
		String accountName = "";
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts) {
		    if (account.name.contains("@")) {
		    	accountName = account.name.split("@")[0];
		    	break;
		    }
		}
		return accountName;
	}
	
	/**
	 * Uses HTTP/1.1 with UTF-8 and 8192-byte socket buffers. Connect, read and SSL handshake
	 * timeouts are 300000 ms, which is five minutes. It allows 100 connections in total and 25 per
	 * route, with https on 443 through a session-cached SSL factory and http on 80.
	 */
	private HttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpConnectionParams.setConnectionTimeout(params, 300000);
		HttpConnectionParams.setSoTimeout(params, 300000);
		ConnManagerParams.setMaxTotalConnections(params, 100);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRoute() {
			@Override public int getMaxForRoute(HttpRoute route) { return 25; }
		});
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(300000, new SSLSessionCache(this)), 443));
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
	
	/**
	 * Multiplies available blocks by block size in long arithmetic; for example, 1000 blocks of
	 * 4096 bytes give 4096000 bytes.
	 */
	private static long getAvailableStorage() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blocks = stat.getAvailableBlocks();
		return stat.getBlockSize() * blocks;
	}
	
	/**
	 * Sums file lengths recursively; a null directory or a listing that returns null counts as 0.
	 */
	private static long getDirectorySize(File directory) {
		long size = 0;
		if (directory != null) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; ++i) {
					if (files[i].isDirectory()) {
				        size += getDirectorySize(files[i]);
				    } else {
				        size += files[i].length();
				    }
				}
			}
		}
		return size;
	}
	
	/**
	 * Space the app already uses in its external files and cache directories counts toward the
	 * 200MB target. For example, 150MB free with 80MB used passes, because 150 is not below 120.
	 * With only 20MB used it fails, because 150 is below 180, and the message asks for 30.00MB
	 * more.
	 */
	private boolean checkStorage() {
		// Check if external storage is mounted
		String errorMessage = null;
		long freeSpace;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			errorMessage = "External storage not available, please ensure external storage is mounted.";
		}
		// Check if there is at least 200MB of free space on the storage device
		else if ((freeSpace = getAvailableStorage()) < 209715200L) {
			// Otherwise, check how much inadequate space is available and if the currently used directories from Horque account for at least that
			long currentStorageUsage = getDirectorySize(getExternalFilesDir(null)) + getDirectorySize(getExternalCacheDir());
			if (freeSpace < 209715200L - currentStorageUsage) {
				long moreRequired = 209715200L - currentStorageUsage - freeSpace;
				// Converts the byte shortfall to megabytes by dividing by 1048576 and formats it
				// to two decimals.
				errorMessage = "Insufficient external storage space available, " + String.format("%.2f", moreRequired / 1048576.0f) + "MB more required";
			}
		}
		
		if (errorMessage != null) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Error");
			dialogBuilder.setMessage(errorMessage);
			// The dialog cannot be cancelled; only Exit closes it, and that finishes the activity.
			dialogBuilder.setCancelable(false);
			dialogBuilder.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					--dialogCount;
					finish();
				}
			});
			AlertDialog dialog = dialogBuilder.create();
			dialog.setOwnerActivity(this);
			dialog.show();
			// Counted as an open dialog, so showLoadingProgress will not open the loading dialog
			// over it.
			++dialogCount;
			storageReady = false;
			updateReadyState();
		} else {
			// No errors
			storageReady = true;
			updateReadyState();
		}
		return storageReady;
	}
	
	final void updateReadyState() { readyFlag.set(storageReady && gameReady); }
	
	/**
	 * With no dialog open, the loading dialog opens only if native reports at least one adjunct
	 * still loading. With another dialog open, SHOW_LOADING_PROGRESS is posted to retry later. If
	 * the loading dialog is already open, nothing happens.
	 */
	final void showLoadingProgress() {
		if (dialogCount == 0) {
			if (NativeBindings.GetLoadingAdjunctCount().intValue() > 0) {
				loadingDialog = LoadingDialog.open(this);
				++dialogCount;
			}
		} else if (loadingDialog == null) {
			messenger.post("SHOW_LOADING_PROGRESS", 0);
		}
	}
	
	/**
	 * Does nothing when no loading dialog is open, so dialogCount drops only for a dialog this
	 * class opened.
	 */
	final void dismissLoadingProgress() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
			--dialogCount;
		}
	}
	
	public void openMarket() {
		// Opens the store page for this package through a market: URI; a toast is shown if no app
		// handles it.
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
		try {
		  startActivity(marketIntent);
		} catch (ActivityNotFoundException e) {
		  Toast.makeText(this, " unable to find market app", Toast.LENGTH_LONG).show();
		}
	}
}
