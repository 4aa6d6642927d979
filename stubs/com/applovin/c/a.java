// Stand-in for the ad SDK's ad.
package com.applovin.c;

public class a {}
