/*
 * Loads four native libraries in a fixed order when the application class is initialized, before
 * native code is called.
 */
package com.dordelix.googleplay.horque;

import android.app.Application;

public class HorqueApplication extends Application {
	
	static {
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("fmodex");
		System.loadLibrary("fmodevent");
		System.loadLibrary("horque");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
