// Stand-in for the ad SDK's ad load listener (not served): only a type here.
package com.applovin.c;

public interface d {}
