/*
 * Checks Title's first page, the mode locks, mode and game selection, the intent that starts a
 * game, the volume options and their storage in ini.ini, the credits overlay and the back key.
 * Each test launches the app through title(), and most taps go where a fresh draw has laid out the
 * hit areas. Volumes are read from Title's static fields, so a relaunch shows what was loaded from
 * ini.ini.
 */
package fenlenor.jp.gobyebye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Title's jobs, tapped where onDraw lays things out. */
public class TitleTest extends AppTest {
	@Test
	public void appStartsOnTheTitleTopPage() throws Exception {
		Title t = title();
		Title.ImgView v = tv();
		assertEquals(1, v.page);
		// A selectedLevel of -1 means no mode menu is open.
		assertEquals(-1, v.selectedLevel);
		for (Rect r : v.itemRect) {
			assertNotNull("item not laid out", r);
		}
		// A locked mode carries the lock (red) where onDraw puts it; mode 0 does not.
		Rect r = v.itemRect[1];
		// The sample point sits right of and below the item's centre, at width/8 and height/3,
		// where the lock is drawn.
		assertTrue(near(pixel(v, r.centerX() + r.width() / 8, r.centerY() + r.height() / 3), 0xc02020));
		r = v.itemRect[0];
		assertFalse(near(pixel(v, r.centerX() + r.width() / 8, r.centerY() + r.height() / 3), 0xc02020));
		assertFalse(t.isFinishing());
	}

	@Test
	public void freshInstallOpensModeZeroAndItsFirstGameStarts() throws Exception {
		Title t = title();
		// On a fresh install, modes 1 to 7 stay closed when tapped.
		for (int i = 1; i < 8; i++) {
			tapItem(i);
			assertEquals("mode " + i + " opened while locked", -1, tv().selectedLevel);
		}
		tapItem(0);
		assertEquals(0, tv().selectedLevel);
		assertEquals("only game 1 is open", 1, tv().sujiRect.size());
		tapGame(0);
		assertEquals(0, tv().selectedGameNum);
		tapStart();
		ShadowActivity.IntentForResult started = shadowOf(t).getNextStartedActivityForResult();
		Intent i = started.intent;
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra("stage", -1));
		assertEquals(0, i.getIntExtra("start", -1));
		// Game 1 of mode 0 starts at 0 and ends at 5, and the intent also carries the current
		// volumes.
		assertEquals(5, i.getIntExtra("end", -1));
		assertEquals(Title.seVol, i.getIntExtra("seVol", -1));
		assertEquals(Title.bgmVol, i.getIntExtra("bgmVol", -1));

		// With this save line, modes 2 to 7 open; each one then closes on a tap off the menu.
		write("savedata.ini", "1:0\r\n");
		title();
		for (int i2 = 2; i2 < 8; i2++) {
			tapItem(i2);
			assertEquals(i2, tv().selectedLevel);
			tapTitle(1, 1); // off the menu: it closes
			assertEquals(-1, tv().selectedLevel);
		}
	}

	@Test
	public void optionsCycleTheVolumesAndKeepThem() throws Exception {
		title();
		tapItem(8);
		assertEquals(2, tv().page);
		int se = Title.seVol, bgm = Title.bgmVol;
		// The effects volume starts at 9 on a fresh install.
		assertEquals(9, se);
		tapOption(0);
		assertEquals("9 wraps to 0", 0, Title.seVol);
		tapOption(0);
		// Effects go 9 to 0 to 1 over two taps; one tap on BGM takes it to 0.
		tapOption(1);
		assertEquals(1, Title.seVol);
		assertEquals(0, Title.bgmVol);
		String ini = read("ini.ini");
		// Each tap writes both volumes to ini.ini under keys, and a relaunch reads them back.
		assertTrue(ini, ini.contains("se:1") && ini.contains("bgm:0"));
		Title.ImgView v = tv();
		tapTitle(v.canvasX * 2 / 100, v.canvasY / 2); // the left arrow
		assertEquals(1, tv().page);

		title();
		assertEquals(1, Title.seVol);
		assertEquals(0, Title.bgmVol);

		// An older ini.ini has no keys: bgm, then se.
		write("ini.ini", "3\r\n7\r\n");
		title();
		// The keyless format is read as BGM on the first line and effects on the second.
		assertEquals(3, Title.bgmVol);
		assertEquals(7, Title.seVol);
	}

	@Test
	public void creditsOpenTheSiteAndCloseOnATapOutside() throws Exception {
		Title t = title();
		tapItem(9);
		assertTrue(tv().dispCredit);
		Rect c = tv().creditRect;
		// A tap just inside the credit's bottom edge opens an ACTION_VIEW intent with data.
		tapTitle(c.centerX(), c.bottom - 2);
		Intent web = shadowOf(t).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertNotNull(web.getData());
		// Halfway to the top-left corner lies outside creditRect, so the tap closes the credits.
		tapTitle(c.left / 2, c.top / 2);
		assertFalse(tv().dispCredit);
	}

	@Test
	public void backKeyStepsOutOneLevelAtATime() throws Exception {
		Title t = title();
		// A volume key must not be treated as the back key.
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse("a volume key closed the app", t.isFinishing());
		tapItem(8);
		tapOption(2); // 追加: the list of sets is an overlay view
		assertEquals(3, Title.fl.getChildCount());
		// Each back press removes one layer: the list overlay, then the options page, then the
		// credits; the last press finishes Title.
		Host.back(t);
		assertEquals(2, Title.fl.getChildCount());
		assertEquals(2, tv().page);
		Host.back(t);
		assertEquals(1, tv().page);
		tapItem(9);
		Host.back(t);
		assertFalse(tv().dispCredit);
		assertFalse(t.isFinishing());
		Host.back(t);
		assertTrue(t.isFinishing());
	}
}
