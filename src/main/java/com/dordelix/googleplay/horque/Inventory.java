/*
 * Result of an inventory query: verified owned purchases and product details, each keyed by SKU
 * and filled in by BillingHelper. getOwnedSkus returns a copy of the keys.
 */
package com.dordelix.googleplay.horque;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public List<String> getOwnedSkus() { return new ArrayList<String>(purchases.keySet()); }
	public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
