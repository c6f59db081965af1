// Stand-in for Google Play Billing: a store that is reached but where nothing has been paid.
// Only a test's own call to the static test* methods adds an owned purchase, hands a finished
// purchase to the app, or makes the store unreachable.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
	private static final List<Purchase> owned = new ArrayList<>();
	private static boolean reachable = true;
	private static BillingClient latest;

	private final PurchasesUpdatedListener listener;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
		latest = this;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
			listener = purchasesUpdatedListener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public static class BillingResponseCode {
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int OK = 0;
	}

	public static class SkuType {
		public static final String INAPP = "inapp";
	}

	private static BillingResult answer() {
		return new BillingResult(reachable ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE);
	}

	public void startConnection(BillingClientStateListener stateListener) {
		stateListener.onBillingSetupFinished(answer());
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> details = new ArrayList<>();
		if (reachable) {
			for (String sku : params.skus) {
				details.add(new SkuDetails(sku));
			}
		}
		responseListener.onSkuDetailsResponse(answer(), details);
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		return new Purchase.PurchasesResult(reachable ? new ArrayList<>(owned) : new ArrayList<Purchase>());
	}

	/** No payment is taken here, so the flow never completes. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
		if (reachable) {
			for (Purchase p : owned) {
				if (p.getPurchaseToken().equals(params.purchaseToken)) {
					p.acknowledged = true;
				}
			}
		}
		responseListener.onAcknowledgePurchaseResponse(answer());
	}

	/** For tests only: the store starts over, reached and with nothing owned. */
	public static void testReset() {
		owned.clear();
		reachable = true;
		latest = null;
	}

	/** For tests only: the set is owned, as if bought and acknowledged earlier. */
	public static Purchase testAddOwned(String sku) {
		Purchase p = new Purchase(sku);
		p.acknowledged = true;
		owned.add(p);
		return p;
	}

	/** For tests only: reached or not; when not, every answer is SERVICE_UNAVAILABLE. */
	public static void testSetReachable(boolean isReachable) {
		reachable = isReachable;
	}

	/** For tests only: a purchase of the set finishes and is handed to the newest client's listener. */
	public static Purchase testFinishPurchase(String sku) {
		Purchase p = new Purchase(sku);
		owned.add(p);
		List<Purchase> purchases = new ArrayList<>();
		purchases.add(p);
		latest.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
		return p;
	}
}
