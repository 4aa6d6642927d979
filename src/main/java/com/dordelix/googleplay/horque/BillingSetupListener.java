/*
 * Callback receiving the outcome of binding to billing and checking support.
 */
package com.dordelix.googleplay.horque;

public interface BillingSetupListener {
	void onSetupFinished(BillingResult result);
}
