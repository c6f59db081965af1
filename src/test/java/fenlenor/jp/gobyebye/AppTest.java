package fenlenor.jp.gobyebye;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.stream.Collectors;

/** The phone every test runs on, with the app's own files and taps where onDraw lays things out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	Host host;

	@Before
	public void freshStore() {
		BillingClient.testReset();
	}

	@After
	public void stopTimers() {
		if (host != null) {
			for (ActivityController<? extends Activity> c : host.stack) {
				Activity a = c.get();
				if (a instanceof MainActivity && ((MainActivity) a).mTimer != null) {
					((MainActivity) a).mTimer.cancel();
				}
			}
		}
	}

	Title title() throws Exception {
		host = new Host().launch();
		return (Title) host.front();
	}

	/** A game started the way Title starts one, brought up as the phone would. */
	MainActivity play(int level, int start, int end) throws Exception {
		title().startMainActivity(level, start, end);
		host.settle();
		return (MainActivity) host.front();
	}

	static void write(String name, String text) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		try (Writer w = new OutputStreamWriter(c.openFileOutput(name, Context.MODE_PRIVATE))) {
			w.write(text);
		}
	}

	static String read(String name) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(c.openFileInput(name)))) {
			return r.lines().collect(Collectors.joining("\n"));
		}
	}

	// Title: taps in its ImgView, after a draw has laid out the hit areas.
	static Title.ImgView tv() {
		Host.draw(Title.iv);
		return Title.iv;
	}

	static void tapTitle(int x, int y) {
		Host.tap(Title.iv, x, y);
	}

	static void tapIn(Rect r) {
		tapTitle(r.centerX(), r.centerY());
	}

	static void tapItem(int i) {
		tapIn(tv().itemRect[i]);
	}

	/** The options page's rows: 0 effects, 1 BGM, 2 buy (追加), 3 sync (同期). */
	static void tapOption(int i) {
		tapIn(tv().page2IteRect[i]);
	}

	/** The stage menu's game i (0-based, counted from the page shown). */
	static void tapGame(int i) {
		tapIn(tv().sujiRect.get(i));
	}

	static void tapStart() {
		Title.ImgView v = tv();
		tapTitle(v.canvasX / 2, v.canvasY / 2);
	}

	// MainActivity: taps on the board and the pad where onDraw puts them.
	static Point cellCentre(MainActivity m, int row, int col, float down) {
		MainActivity.ImgView v = m.iv;
		Host.draw(v);
		Point p = v.convertCellToPos(col, row);
		return new Point(p.x + (int) (v.canvasX * v.cellsize.x / 2), p.y + (int) (v.canvasY * v.cellsize.y * down));
	}

	/** A tap on the lower part of the cell. */
	static void tapCell(MainActivity m, int row, int col) {
		Point p = cellCentre(m, row, col, 0.8f);
		Host.tap(m.iv, p.x, p.y);
	}

	/** A tap on the pad's key for digit, with the cell holding value selected. */
	static void tapDigit(MainActivity m, int value, int digit) {
		MainActivity.ImgView v = m.iv;
		int k = digit - value - 1;
		Host.draw(v);
		Host.tap(v, v.canvasX * 60 / 100 + (k % 3) * v.canvasX * 12 / 100 + v.canvasX * 6 / 100,
				v.canvasY * 10 / 100 + (k / 3) * v.canvasY * 18 / 100 + v.canvasY * 9 / 100);
	}

	static void move(MainActivity m, int row, int col, int digit) {
		int value = m.md.matrix[row][col];
		tapCell(m, row, col);
		tapDigit(m, value, digit);
	}

	/** The row's answer, played as a player would. */
	static void solve(MainActivity m) {
		int cell = m.md.correctAnswer / 10;
		move(m, cell / m.md.sizeYoko, cell % m.md.sizeYoko, m.md.correctAnswer % 10);
	}

	/** The tutorial's next button and the hint share this area. */
	static void tapNextOrHint(MainActivity m) {
		MainActivity.ImgView v = m.iv;
		Host.draw(v);
		Host.tap(v, v.canvasX * 65 / 100, v.canvasY * 64 / 100);
	}

	/** The top-right button: retry after a failure, next after a clear. */
	static void tapRetryOrNext(MainActivity m) {
		Host.draw(m.iv);
		Host.tap(m.iv, m.iv.rectRetry.centerX(), m.iv.rectRetry.centerY());
	}

	static boolean cleared(MainActivity m) {
		return m.iv.scss.moving && m.iv.scss.mg.alpha == 0;
	}

	static boolean failed(MainActivity m) {
		return m.md.loose && m.iv.sp.waitCnt == 0;
	}

	static boolean still(MainActivity m) {
		return m.mTimer == null;
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
		assertTrue("timed out", Host.until(condition, 30000));
	}

	static boolean near(int colour, int rgb) {
		return Math.abs(Color.red(colour) - Color.red(rgb)) < 40 && Math.abs(Color.green(colour) - Color.green(rgb)) < 40
				&& Math.abs(Color.blue(colour) - Color.blue(rgb)) < 40;
	}

	static int pixel(View v, int x, int y) {
		return Host.draw(v).getPixel(x, y);
	}
}
