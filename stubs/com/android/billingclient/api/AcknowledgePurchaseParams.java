// Stand-in for Google Play Billing: a store that is reached but where nothing has been paid.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
	final String purchaseToken;

	private AcknowledgePurchaseParams(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private String token;

		public Builder setPurchaseToken(String purchaseToken) {
			token = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build() {
			return new AcknowledgePurchaseParams(token);
		}
	}
}
