// Stand-in for the ad SDK's entry point: b(Context) starts the SDK and does nothing here.
package com.applovin.c;

import android.content.Context;

public class n {
	public static void b(Context context) {}
}
