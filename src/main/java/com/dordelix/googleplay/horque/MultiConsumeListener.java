package com.dordelix.googleplay.horque;

import java.util.List;

/**
 * Callback for consuming several purchases, with results in the same order as the purchases.
 */
public interface MultiConsumeListener {
	void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
}
