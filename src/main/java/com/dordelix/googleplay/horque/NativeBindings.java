/*
 * Static bridge to the native engine: native entry points for messages, HTTP post results, adjunct
 * loading, consumability and rendering, plus public static path and device strings shared with
 * other code.
 */
package com.dordelix.googleplay.horque;

import java.math.BigInteger;
import java.security.MessageDigest;

public class NativeBindings {
	public static String filesPath, externalFilesPath, externalCachePath, locale, deviceHash, appVersion, accountName;

	public static native void SendNativeMessage(String message, Object... args);
	public static native boolean IsConsumable(String productId);
	public static native boolean HTTPPostData(int requestId, byte[] data, int length);
	public static native void HTTPPostComplete(int requestId, boolean failed, int statusCode);
	public static native void StartLoadingAdjunct(boolean download);
	public static native Integer GetLoadingAdjunctCount();
	public static native String GetAdjunctURL(String name);
	public static native void Render();

	public static String GetMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// The digest is read as an unsigned big integer and printed as 32 lowercase hex
			// digits, zero-padded, so a digest starting with byte 0x0a prints as "0a…" rather than
			// "a…".
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
