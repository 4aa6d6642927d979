// Stand-in for the ad SDK's display listener.
package com.applovin.c;

public interface b {
	void b(a ad);
	void a_(a ad);
}
