package com.dordelix.googleplay.horque;

/**
 * Callback for the outcome of consuming a single purchase.
 */
public interface ConsumeListener {
	void onConsumeFinished(Purchase purchase, BillingResult result);
}
