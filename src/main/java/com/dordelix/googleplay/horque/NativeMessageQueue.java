/*
 * Runs engine requests on the main thread after a delay. post records each message with its due
 * time in a shared list and schedules it on the main handler, and processPending can run due
 * entries early. Whichever path runs an entry first removes it from the list, so each message is
 * handled once. handle dispatches by name to the activity, billing, the keyboard dialog or the
 * email intent, and answers the engine directly when billing is not ready.
 */
package com.dordelix.googleplay.horque;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class NativeMessageQueue {
	private final HorqueActivity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A synchronized list, since post adds entries and run removes them.
	 */
	private final List<PendingMessage> pending = new Vector<PendingMessage>();

	private class PendingMessage implements Runnable {
		String message;
		Object[] args;
		long dueTime;

		public void run() {
			// remove returns false once the other path has already run this entry, so the second
			// run does nothing.
			if (pending.remove(this)) {
				handle(message, args);
			}
		}
	}

	public NativeMessageQueue(HorqueActivity activity) { this.activity = activity; }

	public void post(String message, long delayMillis, Object... args) {
		PendingMessage entry = new PendingMessage();
		entry.message = message;
		entry.args = args;
		// Uses uptime, the clock postAtTime expects: posted at uptime 5000 with delay 250, the
		// entry is due at 5250.
		entry.dueTime = SystemClock.uptimeMillis() + delayMillis;
		pending.add(entry);
		handler.postAtTime(entry, entry.dueTime);
	}

	public void processPending() {
		// Iterates over a snapshot, so entries removed by run do not disturb the loop.
		for (PendingMessage entry : pending.toArray(new PendingMessage[0])) {
			if (entry.dueTime <= SystemClock.uptimeMillis()) entry.run();
		}
	}

	private void handle(String message, Object[] args) {
		// Billing counts as ready only with a helper and a loaded inventory.
		boolean billingReady = activity.billingHelper != null && activity.inventoryLoaded;
		switch (message) {
		case "SHOW_LOADING_PROGRESS":
			activity.showLoadingProgress();
			break;
		case "SHOW_AD":
			activity.showAd((Integer)args[0]);
			break;
		case "OPEN_MARKET":
			activity.openMarket();
			break;
		case "SHOW_KEYBOARD":
			showKeyboard((String)args[0], (String)args[1]);
			break;
		case "SEND_EMAIL":
			sendEmail((String)args[0], (String)args[1], (String)args[2]);
			break;
		case "COMMERCE_PRODUCT_INFO_REQUEST":
			if (billingReady) {
				// The arguments are copied into a String[]; a non-string argument throws
				// ArrayStoreException.
				List<String> productIds = Arrays.asList(Arrays.copyOf(args, args.length, String[].class));
				activity.billingHelper.queryInventoryAsync(true, productIds, activity.queryListener);
			} else {
				// Without billing, the engine still gets the completion message, with no product
				// data.
				NativeBindings.SendNativeMessage("COMMERCE_PRODUCT_INFO_REQUEST_COMPLETED");
			}
			break;
		case "COMMERCE_PURCHASE":
			String productId = (String)args[0];
			if (billingReady) {
				activity.pendingProductId = productId;
				// The product id doubles as developer payload, and handleActivityResult matches
				// the reply by request code 10001.
				activity.billingHelper.launchPurchaseFlow(activity, productId, 10001, activity.purchaseListener, productId);
			} else {
				NativeBindings.SendNativeMessage("COMMERCE_PURCHASE_CANCELED", productId, true);
			}
			break;
		default:
			Log.w("Horque", "Unknown native message: " + message);
		}
	}

	private void showKeyboard(String title, String text) {
		final EditText input = new EditText(activity);
		input.setText(text);
		activity.keyboardDialog = new AlertDialog.Builder(activity)
			.setTitle(title)
			.setView(input)
			.setCancelable(false)
			.setPositiveButton("OK", (dialog, which) -> closeKeyboard("KEYBOARD_FINISHED", input.getText().toString()))
			.setNegativeButton("Cancel", (dialog, which) -> closeKeyboard("KEYBOARD_CANCELED"))
			.show();
		// Raised when the dialog opens and lowered in closeKeyboard by either button.
		activity.dialogCount++;
	}

	private void closeKeyboard(String message, Object... args) {
		activity.keyboardDialog = null;
		activity.dialogCount--;
		NativeBindings.SendNativeMessage(message, args);
	}

	private void sendEmail(String address, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("message/rfc822").putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		try {
			activity.startActivity(intent.putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, body));
			// Set only when an activity accepted the intent; otherwise the engine is told false at
			// once.
			activity.emailPending = true;
		} catch (ActivityNotFoundException e) {
			NativeBindings.SendNativeMessage("EMAIL_CLIENT_FINISHED", false);
		}
	}
}
