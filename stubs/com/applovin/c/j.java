// Stand-in for the ad SDK's video playback listener.
package com.applovin.c;

public interface j {
	void c(a ad);
	void a(a ad, double percentViewed, boolean fullyWatched);
}
