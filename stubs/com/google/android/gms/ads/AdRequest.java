// Stand-in for Google's mobile ads AdRequest: no ad network is reached here.
package com.google.android.gms.ads;

public class AdRequest {
	/** The code a failed load reports when there is no ad network. */
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
