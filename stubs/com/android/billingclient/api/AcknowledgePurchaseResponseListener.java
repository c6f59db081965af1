// Stand-in for Google Play Billing: a store that is reached but where nothing has been paid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
