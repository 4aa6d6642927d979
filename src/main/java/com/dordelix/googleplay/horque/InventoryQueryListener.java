package com.dordelix.googleplay.horque;

/**
 * Callback receiving the query result together with the inventory it filled.
 */
public interface InventoryQueryListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
