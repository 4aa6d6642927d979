// Stand-in for the ad SDK's reward listener.
package com.applovin.c;

import java.util.Map;

public interface e {
	void a(a ad, Map response);
	void b(a ad, Map response);
	void c(a ad, Map response);
	void a(a ad, int errorCode);
	void b_(a ad);
}
