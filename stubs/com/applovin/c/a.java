// Stand-in for the ad SDK's ad (not served).
package com.applovin.c;

public class a {}
