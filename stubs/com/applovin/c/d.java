// Stand-in for the ad SDK's ad load listener: only a type here.
package com.applovin.c;

public interface d {}
