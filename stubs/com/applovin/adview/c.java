// Stand-in for the ad SDK's rewarded video controller, which is not served.
// It preloads a pretend ad and shows it at once: shown, video began, video ended fully watched, hidden.
package com.applovin.adview;

import android.app.Activity;
import android.content.Context;

import com.applovin.c.a;
import com.applovin.c.b;
import com.applovin.c.d;
import com.applovin.c.e;
import com.applovin.c.j;

public class c {
	public a preloaded;

	public static c a(Context context) {
		return new c();
	}

	public void a(d listener) {
		preloaded = new a();
	}

	public void a(Activity activity, e rewardListener, j videoListener, b displayListener, com.applovin.c.c clickListener) {
		a ad = preloaded;
		preloaded = null;
		displayListener.b(ad);
		videoListener.c(ad);
		videoListener.a(ad, 100.0, true);
		displayListener.a_(ad);
	}
}
