// Stand-in for the ad SDK's click listener.
package com.applovin.c;

public interface c {
	void a(a ad);
}
