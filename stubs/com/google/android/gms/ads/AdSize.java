// Stand-in for Google's mobile ads AdSize: no ad network is reached here.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
