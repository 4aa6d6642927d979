/*
 * Robolectric tests that start HorqueActivity and check which messages reach the engine, read from
 * log lines under the HorqueEngine tag. They cover storage checks, HTTP posts, keyboard, email,
 * market, billing, touches, lifecycle and ads. await polls the log while idling the main looper,
 * because answers come back from worker threads. Billing answers come from a Stub whose catalog
 * and owned maps each test fills.
 */
package com.dordelix.googleplay.horque;

import static com.dordelix.googleplay.horque.HorqueActivity.sendMessage;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;
import android.view.MotionEvent;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService.Stub;
import com.sun.net.httpserver.*;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class HorqueActivityTest {
	/**
	 * Messages logged under the HorqueEngine tag, oldest first.
	 */
	static List<String> engineLog() { return ShadowLog.getLogsForTag("HorqueEngine").stream().map(item -> item.msg).toList(); }

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/**
	 * Polls up to 1000 times, 10 ms apart (about 10 s), running queued main-looper tasks between
	 * tries so callbacks posted from worker threads land.
	 */
	static void await(String line) {
		for (int i = 0; i < 1000 && !engineLog().contains(line); ++i) {
			LockSupport.parkNanos(10000000);
			idle();
		}
		assertTrue(line + " not in " + engineLog(), engineLog().contains(line));
	}

	// Starts the activity; billing's first answer to the engine shows that it is up
	static ActivityController<HorqueActivity> start() {
		ActivityController<HorqueActivity> controller = Robolectric.buildActivity(HorqueActivity.class).setup();
		await("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED");
		return controller;
	}

	static String alertMessage() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

	static String serve(HttpHandler handler) throws Exception {
		// Port 0 lets the system choose a free port; the returned URL has no trailing slash.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void storageProblemsStopTheStart() {
		HorqueActivity activity = start().get();
		assertEquals("External storage not available, please ensure external storage is mounted.", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(activity.isFinishing());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 25600, 25600, 25600);
		start();
		assertEquals("Insufficient external storage space available, 100.00MB more required", alertMessage());
		assertFalse(HorqueActivity.isReady());
	}

	@Test
	public void postAsyncHandsTheReplyToTheEngine() throws Exception {
		// Echoes the path, content type and body back with status 201, so the HTTPPostData line
		// shows exactly what postAsync sent.
		String url = serve(exchange -> {
			String body = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(exchange.getRequestBody().readAllBytes());
			exchange.sendResponseHeaders(201, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		start();
		HorqueActivity.postAsync(7, url, "scores", "{\"score\":3}".getBytes());
		await("HTTPPostData 7 /scores application/json {\"score\":3}");
		await("HTTPPostComplete 7 false 201");
		// An unresolvable host must end in a failed completion carrying 700.
		HorqueActivity.postAsync(8, "http://unknown.invalid", "scores", new byte[0]);
		await("HTTPPostComplete 8 true 700");
		HorqueActivity.httpClient.getParams().setIntParameter("http.socket.timeout", 100);
		// Headers promise 9 bytes but no body follows, so after status 200 the read hits the 100
		// ms socket timeout and the post is reported as failed with 200.
		HorqueActivity.postAsync(9, serve(exchange -> exchange.sendResponseHeaders(200, 9)), "", new byte[0]);
		await("HTTPPostComplete 9 true 200");
	}

	@Test
	public void keyboardAnswersTheEngine() {
		HorqueActivity activity = start().get();
		sendMessage("SHOW_KEYBOARD", 0, "Name", "Bob");
		idle();
		((EditText)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Alice");
		activity.keyboardDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("KEYBOARD_FINISHED Alice");
		assertNull(activity.keyboardDialog);

		sendMessage("SHOW_KEYBOARD", 0, "Name", "Bob");
		idle();
		activity.keyboardDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		await("KEYBOARD_CANCELED");
	}

	@Test
	public void emailMarketAndBillingMessages() {
		ActivityController<HorqueActivity> controller = start();
		HorqueActivity activity = controller.get();
		sendMessage("SEND_EMAIL", 0, "a@b.c", "Hi", "Body");
		sendMessage("OPEN_MARKET", 0);
		idle();
		assertEquals("market://details?id=com.dordelix.googleplay.horque", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals("Body", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Pausing and resuming counts as returning from the email client, so the engine hears
		// true.
		controller.pause().resume();
		await("EMAIL_CLIENT_FINISHED true");

		// Makes intents with no matching activity fail, so email and market take their not-found
		// paths.
		shadowOf(activity.getApplication()).checkActivities(true);
		// Forces both billing messages down the not-ready branch.
		activity.inventoryLoaded = false;
		ShadowLog.clear();
		sendMessage("SEND_EMAIL", 0, "a@b.c", "Hi", "Body");
		sendMessage("OPEN_MARKET", 0);
		sendMessage("COMMERCE_PRODUCT_INFO_REQUEST", 0, "gem");
		sendMessage("COMMERCE_PURCHASE", 0, "gem");
		idle();
		assertEquals(asList("EMAIL_CLIENT_FINISHED false", "COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED", "COMMERCE_PURCHASE_CANCELED gem true"), engineLog());
		assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
	}

	// A touch event of the pointers 0, 1... at the x, y pairs
	static MotionEvent touch(int action, float... xy) {
		// Pointer count is half the xy values; ids are fixed at 0 and 1, so at most two pointers.
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < coords.length; ++i) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, coords.length, new int[] { 0, 1 }, coords, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachTheEngineWithTheirPointerIds() {
		GameView view = start().get().glView;
		ShadowLog.clear();
		// Pointer index 1 shifted into the action marks the second finger as the one going down.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		// The move reports both pointers; the up reports only pointer 0.
		assertEquals(asList("TOUCH_BEGAN 0 10.0 20.0", "TOUCH_BEGAN 1 30.0 40.0", "TOUCH_MOVED 0 11.0 21.0", "TOUCH_MOVED 1 31.0 41.0", "TOUCH_ENDED 0 11.0 21.0"), engineLog());
	}

	@Test
	public void lifecycleReachesTheEngineAndTheRenderThreadWithoutASurface() throws Exception {
		ActivityController<HorqueActivity> controller = start();
		HorqueActivity activity = controller.get();
		ShadowLog.clear();
		activity.onWindowFocusChanged(false);
		activity.onWindowFocusChanged(true);
		activity.onBackPressed();
		assertEquals(asList("LOST_FOCUS", "RESUME_AUDIO", "TOUCH_BACK"), engineLog());
		GLThread thread = activity.glView.glThread;
		assertTrue(thread.isAlive());
		// A full teardown must end the render thread within 5 s even though it never had a
		// surface.
		controller.pause().resume().pause().stop().destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void rewardedAdReachesTheEngine() {
		HorqueActivity activity = start().get();
		ShadowLog.clear();
		sendMessage("SHOW_AD", 0, 2);
		idle();
		assertEquals(asList("APPLOVIN_BEGIN", "APPLOVIN_POINTS_AWARDED 1 2", "APPLOVIN_VIDEO_CLOSED"), engineLog());
		assertNotNull(activity.adController.preloaded);
	}

	@Test
	public void setupThenProductInfoForCataloguedProducts() {
		// The catalog JSON uses unquoted keys, which the JSON parser accepts; "unknown" has no
		// entry, so only gem and coin come back.
		Stub.catalog.put("gem", "{productId:gem, price:'$1', title:Gem}");
		Stub.catalog.put("coin", "{productId:coin, price:'$2', title:Coin}");
		assertTrue(start().get().inventoryLoaded);
		sendMessage("COMMERCE_PRODUCT_INFO_REQUEST", 0, "gem", "coin", "unknown");
		await("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED gem $1 Gem coin $2 Coin");
	}

	@Test
	public void purchaseCancelledOrNotVerified() {
		HorqueActivity activity = start().get();
		sendMessage("COMMERCE_PURCHASE", 0, "gem");
		idle();
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		// RESULT_CANCELED gives the user-cancelled code, which reaches the engine as a cancel with
		// false.
		activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		await("COMMERCE_PURCHASE_CANCELED gem false");

		sendMessage("COMMERCE_PURCHASE", 0, "gem");
		idle();
		// This signature does not verify against the key, so success becomes -1003, shown in the
		// alert and reported as a cancel with true.
		Intent bought = new Intent().putExtra("INAPP_PURCHASE_DATA", "{productId:gem, developerPayload:gem, purchaseToken:t}").putExtra("INAPP_DATA_SIGNATURE", "c2ln");
		activity.onActivityResult(requestCode, Activity.RESULT_OK, bought);
		await("COMMERCE_PURCHASE_CANCELED gem true");
		assertEquals("Error: Error purchasing: billing response -1003", alertMessage());
	}

	@Test
	public void unverifiedOwnedPurchaseIsNeitherListedNorConsumedAndDestroyUnbinds() {
		Stub.catalog.put("gem", "{productId:gem, price:'$1', title:Gem}");
		// The owned purchase fails verification, so it never enters the inventory, is never
		// checked for consumability and stays owned; destroy unbinds exactly one connection.
		Stub.owned.put("t", new String[] { "{productId:gem, purchaseToken:t}", "c2ln" });
		ActivityController<HorqueActivity> controller = start();
		assertFalse(engineLog().contains("IsConsumable gem"));
		assertTrue(Stub.owned.containsKey("t"));
		controller.destroy();
		assertEquals(1, shadowOf(controller.get().getApplication()).getUnboundServiceConnections().size());
	}
}
