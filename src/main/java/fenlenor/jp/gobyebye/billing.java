/*
 * Drives in-app purchases for the stage packs through the Play Billing client and keeps the list
 * of bought SKUs in memory and on disk. Construction loads the saved list and starts the
 * connection. A successful setup, each completed purchase and each acknowledgement call
 * requestSkuList, which queries product details, rebuilds stillBought from the owned purchases and
 * saves it. getAbleToBuy shows a scrollable radio list of products not yet owned, and picking one
 * launches the purchase flow through buy, whose result returns through onPurchasesUpdated to
 * handlePurchase. getIsBought answers from stillBought alone, so it reflects the last completed
 * sync.
 */
package fenlenor.jp.gobyebye;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class billing extends Title {
	BillingClient billingClient;
	Context titleContext = null;
	final int[] maxNum = {2,2,2,2};
	/**
	 * Holds the mode passed to the most recent requestSkuList call; its async callback reads this
	 * field rather than the argument, so a later call changes what an earlier pending callback
	 * reports.
	 */
	int justSync = 0;
	/**
	 * Modes for requestSkuList: BUYING reports only a failed query, SYNC reports success or
	 * failure, NO_MSG reports nothing.
	 */
	static final int BUYING = 0;
	static final int SYNC = 1;
	static final int NO_MSG = 2;
	/**
	 * Field initializers run before the constructor body, so the saved list is loaded before
	 * connect starts and getIsBought can answer before any query returns.
	 */
	ArrayList<String> stillBought = (new saveData(sd.context)).new saveLoadPurchaseData().loadPurchaseData();
	boolean connected = false;
	billing(Context _c){
		titleContext = _c;
		connect();
	}
	void connect(){
		PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
				// On OK each purchase is processed and the owned list is then refreshed without a
				// message; a user cancel sets the billing-failure code; any other code, such as a
				// pending payment, only clears connected.
				if((billingResult!=null)&&(purchases!=null)) {
					if ((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) && purchases != null) {
						for (Purchase purchase : purchases) {
							handlePurchase(purchase);
						}
						requestSkuList(NO_MSG);
					} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
						//キャンセル
						iv.dispErrorCode = ImgView.errorcodeBillFail;
						iv.invalidate();
					} else {
						// 支払い保留中など
						connected = false;
					}

				}
			}
		};
		// The listener attached here receives the result of every purchase flow started by buy.
		billingClient = BillingClient.newBuilder(titleContext).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {

			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if(billingResult == null){return;}
				int responseCode = billingResult.getResponseCode();
				// Only a successful setup triggers the initial silent sync; otherwise stillBought
				// stays as loaded from the file.
				if (responseCode == BillingClient.BillingResponseCode.OK) {
					// The BillingClient is ready. You can query purchases here.
					requestSkuList(NO_MSG);
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				// 接続できない時とか
				connected = false;
			}
		});
	}
	void requestSkuList(int toSync){
		//購入済みアイテムの取得(stillBoughtの保存)
		justSync = toSync;
		// The same eight SKUs are listed in getAbleToBuy, so a SKU added in one place must be
		// added in the other.
		List<String> skuList = new ArrayList<>();
		skuList.add("stage4.0");
		skuList.add("stage4.1");
		skuList.add("stage5.0");
		skuList.add("stage5.1");
		skuList.add("stage6.0");
		skuList.add("stage6.1");
		skuList.add("stage7.0");
		skuList.add("stage7.1");
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// Process the result.
				if((billingResult!=null)&&(skuDetailsList!=null)) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// The list is rebuilt from scratch: an owned purchase is kept only if its
						// SKU is among the returned product details, so a product absent from the
						// query drops out of stillBought and of the saved file.
						stillBought.clear();
						Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
						if(result == null){return;}
						List<Purchase> purchases = result.getPurchasesList();
						for(Purchase p : purchases){
							for(SkuDetails d : skuDetailsList){
								if(d.getSku().equals(p.getSku())){
									stillBought.add(d.getSku());
									break;
								}
							}
						}
						(new saveData(sd.context)).new saveLoadPurchaseData().savePurchaseData(stillBought);
						if(justSync == SYNC) {
							iv.dispErrorCode = ImgView.errorcodeSuccessSomething;
							iv.invalidate();
						}
					}
					else{
						if(justSync == SYNC) {
							iv.dispErrorCode = ImgView.errorcodeNoSync;
							iv.invalidate();
						}
						else if(justSync == BUYING){
							iv.dispErrorCode = ImgView.errorcodeBillFail;
							iv.invalidate();
						}
					}
				}
			}
		});
	}
	void getAbleToBuy(){
		//未購入アイテムと購入可能アイテムからラジオボタンの表示
		List<String> skuList = new ArrayList<>();
		skuList.add("stage4.0");
		skuList.add("stage4.1");
		skuList.add("stage5.0");
		skuList.add("stage5.1");
		skuList.add("stage6.0");
		skuList.add("stage6.1");
		skuList.add("stage7.0");
		skuList.add("stage7.1");
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// Process the result.
				if((billingResult!=null)&&(skuDetailsList!=null)) {
					if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						//ラジオボタンの表示。(skuDetailsList or stillBoughtからfor文、もしなければRadioButtonの追加)
						//選択し、購入ボタンの実装
						ArrayList<Purchase> buyings = new ArrayList<>();
						// Ownership here is taken from the client's current purchases, not from
						// stillBought.
						Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
						List<Purchase> purchases = result.getPurchasesList();
						for(Purchase p : purchases){
							for(String s : stillBought){
								if(s.equals(p.getSku())){
									buyings.add(p);
									break;
								}
							}
						}
						createRadios(purchases,skuDetailsList);
					}
					else{
						iv.dispErrorCode = ImgView.errorcodeBillFail;
						iv.invalidate();
					}
				}
			}
		});
	}
	/**
	 * Shows nothing when either list is null. Each product whose SKU matches no purchase gets a
	 * radio button carrying its SkuDetails in the tag; the back button is added last so it ends
	 * the list.
	 */
	void createRadios(List<Purchase> purchases,List<SkuDetails> skuDetailsList){
		if((purchases==null)||(skuDetailsList==null)){return;}
		final RadioGroup radioGroup = new RadioGroup(titleContext);
		final ScrollView scrollView = new ScrollView(titleContext);
		scrollView.addView(radioGroup);
		for(SkuDetails d : skuDetailsList){
			boolean isNotBought = true;
			for(Purchase p: purchases){
				if(d.getSku().equals(p.getSku())){
					isNotBought = false;
					break;
				}
			}
			if(isNotBought){
				RadioButton rb = new RadioButton(titleContext);
				rb.setText(d.getTitle()+" - "+"50問");
				rb.setTag(d);
				rb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The list is removed before the flow starts; a non-OK result from
						// launchBillingFlow sets the failure code at once, while the final outcome
						// arrives later through onPurchasesUpdated.
						fl.removeView(scrollView);
						SkuDetails sd = (SkuDetails)v.getTag();
						BillingResult result = buy(sd);
						if(result.getResponseCode() != BillingClient.BillingResponseCode.OK){
							iv.dispErrorCode = ImgView.errorcodeBillFail;
							iv.invalidate();
						}
					}
				});
				radioGroup.addView(rb);
			}
		}
		RadioButton rb = new RadioButton(titleContext);
		rb.setText("戻る");
		rb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fl.removeView(scrollView);
			}
		});
		radioGroup.setBackgroundColor(Color.BLACK);
		radioGroup.addView(rb);
		fl.addView(scrollView);
	}
	BillingResult buy(SkuDetails _s){
		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(_s).build();
		// titleContext must be an Activity, or the cast throws ClassCastException.
		return billingClient.launchBillingFlow((Activity) titleContext, flowParams);
	}
	void handlePurchase(Purchase purchase) {
		if(purchase == null){return;}
		// Only completed purchases that are not yet acknowledged are acted on; pending or already
		// acknowledged ones are skipped.
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			// 購入済みの場合
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
						AcknowledgePurchaseParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();
				billingClient.acknowledgePurchase(acknowledgePurchaseParams,
						new AcknowledgePurchaseResponseListener() {
							@Override
							public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
								// 購入承認済みにする
								requestSkuList(BUYING);
								iv.dispErrorCode = ImgView.errorcodeBillSuccess;
								iv.invalidate();
							}
						});
			}
		}
	}
	boolean getIsBought(int worldNum,int stageNum){
		// stageNum is one-based and SKUs zero-based: world 4, stage 1 gives "stage4.0". The text
		// is used as a regular expression matched anywhere in each stored SKU.
		String str = "stage"+Integer.toString(worldNum)+"."+Integer.toString(stageNum-1);
		for(String s : stillBought){
			if(s.matches(".*"+str+".*")){
				return true;
			}
		}
		return false;
	}
}
