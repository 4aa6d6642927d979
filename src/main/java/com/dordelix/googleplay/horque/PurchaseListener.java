package com.dordelix.googleplay.horque;

public interface PurchaseListener {
	void onPurchaseFinished(BillingResult result, Purchase purchase);
}
