/*
 * Drives Title's options page and mode 4's extra-set tab against BillingClient's test hooks, which
 * AppTest resets before each test. Each test seeds the owned sets or reachability, taps as a
 * player would, and then checks Title's dispErrorCode, the contents of purchase.ini, the buy
 * list's rows or the intent that starts a game. openExtraSet and buyList are shared steps: the
 * first needs mode 4 to be openable, and the second needs the list overlay to be shown.
 */
package fenlenor.jp.gobyebye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

/** Buying and syncing the extra sets through Title, against the billing stand-in. */
public class BillingTest extends AppTest {
	/** Opens mode 4's stage menu and taps its extra-set tab once. */
	static void openExtraSet() {
		// tv() draws again before each tap so that tsuikaRect is laid out; the check on tsuikaNum
		// proves a single tap switched the menu to the extra set.
		tapItem(4);
		tapIn(tv().tsuikaRect);
		assertEquals(1, tv().tsuikaNum);
	}

	static RadioGroup buyList() {
		// The list is present only while Title.fl has three children; the ScrollView at index 2
		// wraps the RadioGroup.
		assertEquals("no list shown", 3, Title.fl.getChildCount());
		return (RadioGroup) ((ScrollView) Title.fl.getChildAt(2)).getChildAt(0);
	}

	@Test
	public void syncWithNothingPaidLeavesTheExtraSetsUnbought() throws Exception {
		// This is the save line TitleTest uses to make modes 2 to 7 openable; without it,
		// tapItem(4) would leave mode 4's menu closed.
		write("savedata.ini", "1:0\r\n");
		title();
		tapItem(8);
		tapOption(3); // 同期
		assertEquals(Title.ImgView.errorcodeSuccessSomething, tv().dispErrorCode);
		// A sync that finds nothing owned still reports success, but it leaves purchase.ini empty.
		assertEquals("", read("purchase.ini"));
		tapTitle(1, 1); // closes the overlay
		tapTitle(1, tv().canvasY / 2); // the left arrow
		openExtraSet();
		assertEquals(Title.ImgView.errorcodeDidntBill, tv().dispErrorCode);

		// The not-bought overlay: its lower half opens the options page, its upper half starts buying.
		tapTitle(tv().canvasX / 2, tv().canvasY * 5 / 8);
		assertEquals(2, tv().page);
		assertEquals(0, tv().dispErrorCode);
		tapTitle(1, tv().canvasY / 2);
		openExtraSet();
		// With nothing owned, the list has nine rows, one more than in the next test, where one
		// set is already owned.
		tapTitle(tv().canvasX / 2, tv().canvasY * 3 / 8);
		assertEquals(9, buyList().getChildCount());
	}

	@Test
	public void syncWithTheStoreUnreachableShowsNotFound() throws Exception {
		title();
		// The store is made unreachable only after launch, so only the sync sees it.
		BillingClient.testSetReachable(false);
		tapItem(8);
		tapOption(3);
		assertEquals(Title.ImgView.errorcodeNoSync, tv().dispErrorCode);
	}

	@Test
	public void buyListsTheSetsNotBoughtAndTheFlowFails() throws Exception {
		// The set is owned before Title builds its list, so its row is left out.
		BillingClient.testAddOwned("stage4.1");
		title();
		tapItem(8);
		tapOption(2); // 追加
		RadioGroup list = buyList();
		assertEquals("seven sets and 戻る", 8, list.getChildCount());
		assertTrue("names readable on the black list",
				Color.luminance(((RadioButton) list.getChildAt(0)).getCurrentTextColor()) > 0.5f);
		for (int i = 0; i < list.getChildCount(); i++) {
			assertFalse(((RadioButton) list.getChildAt(i)).getText().toString().contains("stage4.1"));
		}
		// Host.idle runs the posted billing work; the failed flow removes the overlay (two
		// children again) and shows errorcodeBillFail.
		list.getChildAt(0).performClick();
		Host.idle();
		assertEquals(2, Title.fl.getChildCount());
		assertEquals(Title.ImgView.errorcodeBillFail, tv().dispErrorCode);
	}

	@Test
	public void boughtSetIsSyncedAndItsGamesStart() throws Exception {
		write("savedata.ini", "1:0\r\n");
		Title t = title();
		// The set is added after launch, so only the sync can record it.
		BillingClient.testAddOwned("stage4.0");
		tapItem(8);
		tapOption(3);
		assertEquals("stage4.0", read("purchase.ini"));
		tapTitle(1, 1);
		tapTitle(1, tv().canvasY / 2);
		openExtraSet();
		assertEquals(0, tv().dispErrorCode);
		assertEquals(20, tv().sujiRect.size());
		tapGame(0);
		tapStart();
		Intent i = shadowOf(t).getNextStartedActivityForResult().intent;
		// Game 0 gives start 20 here and start 40 once startNum is 20, so the page offset adds to
		// a base of 20 on the extra set.
		assertEquals(4, i.getIntExtra("stage", -1));
		assertEquals(20, i.getIntExtra("start", -1));
		assertEquals(70, i.getIntExtra("end", -1));

		// The menu stays on the extra set; the triangle pages on by 20 games.
		tapIn(tv().sankakuRect);
		assertEquals(20, tv().startNum);
		tapGame(0);
		tapStart();
		assertEquals(40, shadowOf(t).getNextStartedActivityForResult().intent.getIntExtra("start", -1));
	}

	@Test
	public void finishedPurchaseIsAcknowledgedAndSynced() throws Exception {
		title();
		// The finished purchase must be acknowledged, written to purchase.ini and reported as
		// bought by getIsBought(5, 1).
		Purchase p = BillingClient.testFinishPurchase("stage5.0");
		assertTrue(p.isAcknowledged());
		assertEquals("stage5.0", read("purchase.ini"));
		assertEquals(Title.ImgView.errorcodeBillSuccess, tv().dispErrorCode);
		assertTrue(Title.bl.getIsBought(5, 1));
	}
}
