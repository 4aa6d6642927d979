/*
 * Product details JSON from the billing service, with getters for id, price and title, each empty
 * when absent.
 */
package com.dordelix.googleplay.horque;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails extends JSONObject {
	public SkuDetails(String json) throws JSONException { super(json); }

	public String getSku() { return optString("productId"); }
	public String getPrice() { return optString("price"); }
	public String getTitle() { return optString("title"); }
}
