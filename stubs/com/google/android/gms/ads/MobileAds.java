// Stand-in for Google's mobile ads MobileAds: no ad network is reached here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String appId) {
	}
}
