/*
 * A purchase's JSON parsed into a JSONObject that also keeps the exact original text and
 * signature; each getter returns an empty string for a missing field.
 */
package com.dordelix.googleplay.horque;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase extends JSONObject {
	private final String originalJson;
	private final String signature;

	public Purchase(String originalJson, String signature) throws JSONException {
		super(originalJson);
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getSku() { return optString("productId"); }
	public String getDeveloperPayload() { return optString("developerPayload"); }
	public String getToken() { return optString("purchaseToken"); }
	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }
}
