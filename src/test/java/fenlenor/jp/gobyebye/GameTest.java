/*
 * Plays MainActivity games started through Title or play(), stepping the main loop with waitFor
 * until cleared, failed or still holds. The tests then check board arrays, the win and loose
 * counters in savedata.ini, Title's static save data, MediaPlayer state and the back key. The
 * board helpers put the live board and a problem row into the same shape, so assertArrayEquals can
 * compare them. wrongMove and noPairMove search the current board for a suitable move and play it
 * through the real taps.
 */
package fenlenor.jp.gobyebye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;

/** MainActivity's jobs, started from Title, with taps where onDraw puts things and the timer let run. */
public class GameTest extends AppTest {
	/**
	 * copyOf trims each row to sizeYoko, so the result matches a board built from a problem row.
	 */
	static int[][] board(MainActivity m) {
		int[][] b = new int[m.md.sizeTate][];
		for (int i = 0; i < b.length; i++) {
			b[i] = java.util.Arrays.copyOf(m.md.matrix[i], m.md.sizeYoko);
		}
		return b;
	}

	/**
	 * The row is read row-major and only tate*yoko entries are used, so the trailing answer is
	 * ignored; with yoko 3, index 4 goes to row 1, column 1.
	 */
	static int[][] board(int[] row, int tate, int yoko) {
		int[][] b = new int[tate][yoko];
		for (int i = 0; i < tate * yoko; i++) {
			b[i / yoko][i % yoko] = row[i];
		}
		return b;
	}

	/** Any move but the answer; every row has one answer, so it fails. */
	static void wrongMove(MainActivity m) {
		for (int r = 0; r < m.md.sizeTate; r++) {
			for (int c = 0; c < m.md.sizeYoko; c++) {
				int v = m.md.matrix[r][c];
				// Digits start above the cell's value, matching tapDigit's key index digit - value
				// - 1, and empty cells are skipped. A candidate is encoded like correctAnswer, as
				// cell index times 10 plus digit: row 1, column 0 on a 3-wide board with digit 6
				// gives 36.
				for (int d = v + 1; v != 0 && d <= 9; d++) {
					if ((r * m.md.sizeYoko + c) * 10 + d != m.md.correctAnswer) {
						move(m, r, c, d);
						return;
					}
				}
			}
		}
	}

	/** A move that leaves no pair, so the board fails with no explosion. */
	static void noPairMove(MainActivity m) {
		for (int r = 0; r < m.md.sizeTate; r++) {
			for (int c = 0; c < m.md.sizeYoko; c++) {
				int v = m.md.matrix[r][c];
				for (int d = v + 1; v != 0 && d <= 9; d++) {
					m.md.matrix[r][c] = d;
					boolean none = m.md.chkByeBye() == 0;
					// The value is put back before the real move, so the probe leaves the board as
					// it was; a result of 0 means no pair.
					m.md.matrix[r][c] = v;
					if (none) {
						move(m, r, c, d);
						return;
					}
				}
			}
		}
		// Reached only when no cell has any higher digit that leaves the board without a pair.
		throw new AssertionError("no such move");
	}

	ActivityController<?> frontController() {
		// The last controller is the front activity's, which the pause and resume calls need.
		return host.stack.get(host.stack.size() - 1);
	}

	@Test
	public void solvedGamesAreRecordedAndTheLastOneFinishes() throws Exception {
		// Games 0 to 2 of mode 2 are saved, so the fourth game (index 3) can be picked; the clear
		// then adds 2:3.
		write("savedata.ini", "1:0\r\n2:0\r\n2:1\r\n2:2\r\n");
		title();
		tapItem(2);
		tapGame(3);
		tapStart();
		host.settle();
		MainActivity m = (MainActivity) host.front();
		int[][] set1 = new mondaishu().mondais.get(1);
		assertArrayEquals(board(set1[3], 2, 3), board(m));

		solve(m);
		waitFor(() -> cleared(m));
		// The clear empties all three cells of the bottom row.
		assertEquals(0, m.md.matrix[1][0] + m.md.matrix[1][1] + m.md.matrix[1][2]);
		String saved = read("savedata.ini");
		assertTrue(saved, saved.contains("2:3") && saved.contains("win:1"));
		// seiha stays false until the second clear finishes mode 2.
		assertFalse(Title.sd.gd.seiha);

		tapRetryOrNext(m);
		assertEquals(4, m.md.mName);
		waitFor(() -> still(m));
		assertArrayEquals(board(set1[8], 2, 3), board(m));
		solve(m);
		waitFor(() -> cleared(m));
		assertTrue("mode 2 is now fully cleared", Title.sd.gd.seiha);
		assertTrue(read("savedata.ini").contains("win:2"));

		tapRetryOrNext(m);
		// Next after the last game finishes the activity, and settle hands its result back to
		// Title.
		assertTrue(m.isFinishing());
		host.settle();
		assertTrue(host.front() instanceof Title);
		// Title's stage menu is still on mode 2 and shows game 5's check (green).
		Rect s = tv().sujiRect.get(4);
		// The sample point lies right of and below the game's centre, at 26/64 of the half-width
		// and 48/64 of the half-height, where the check is drawn.
		int x = s.centerX() + (s.right - s.centerX()) * 26 / 64, y = s.centerY() + (s.bottom - s.centerY()) * 48 / 64;
		assertTrue(near(pixel(Title.iv, x, y), 0x20c040));
	}

	@Test
	public void wrongMoveFailsAndRetryBringsTheBoardBack() throws Exception {
		MainActivity m = play(2, 0, 5);
		int[][] start = board(m);
		wrongMove(m);
		waitFor(() -> failed(m));
		assertTrue(read("savedata.ini").contains("loose:1"));
		tapRetryOrNext(m);
		assertFalse(m.md.loose);
		// Retry restores the exact starting board and clears loose.
		assertArrayEquals(start, board(m));
		waitFor(() -> still(m));
		// The second failure comes from a move that makes no pair, and it still increments the
		// loose count.
		noPairMove(m);
		waitFor(() -> failed(m));
		assertTrue(read("savedata.ini").contains("loose:2"));
	}

	@Test
	public void hintMarksTheAnswerCell() throws Exception {
		MainActivity m = play(1, 0, 5);
		tapCell(m, 1, 0);
		assertFalse(m.iv.dispHint);
		// After a cell is selected, the hint button appears only after a tap off the board.
		Host.tap(m.iv, m.iv.canvasX / 2, m.iv.canvasY * 8 / 100); // off the board
		assertTrue(m.iv.dispHint);
		tapNextOrHint(m);
		assertTrue(m.iv.selectedHint);
		Point answer = m.md.getAnswerPos();
		for (int r = 0; r < 2; r++) {
			for (int c = 0; c < 3; c++) {
				if (m.md.matrix[r][c] == 0) {
					continue;
				}
				Point p = cellCentre(m, r, c, 0.15f);
				// The pixel is taken near the cell's top-left, 0.35 of a cell width left of
				// centre; it should be yellow only on the answer cell.
				int corner = pixel(m.iv, p.x - (int) (m.iv.canvasX * m.iv.cellsize.x * 0.35f), p.y);
				assertEquals("cell " + r + "," + c, answer.equals(r, c), near(corner, 0xffff00));
			}
		}

		// At mode 7: the hidden shortcut, and a tap on the lower part of a cell picks that cell.
		MainActivity m7 = play(7, 0, 20);
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 4; c++) {
				// getpos returns (row, column), so a tap 0.9 of the way down a cell on the 3x4
				// board maps to that cell.
				assertEquals(new Point(r, c), m7.iv.getpos(cellCentre(m7, r, c, 0.9f)));
			}
		}
		// A press from the lower left to the upper right selects the hint with no visible button.
		Host.press(m7.iv, m7.iv.canvasX / 20, m7.iv.canvasY * 9 / 10, m7.iv.canvasX * 95 / 100, m7.iv.canvasY / 20);
		assertTrue(m7.iv.selectedHint);
	}

	@Test
	public void tutorialWalksThroughToTheClear() throws Exception {
		MainActivity m = play(0, 0, 5);
		MainActivity.ImgView v = m.iv;
		// The tutorial starts at step 15, moves to 16, then runs from 0; a wrong cell or a wrong
		// key leaves the step unchanged.
		assertEquals(15, v.setsumeiNo);
		tapNextOrHint(m);
		assertEquals(16, v.setsumeiNo);
		tapNextOrHint(m);
		assertEquals(0, v.setsumeiNo);
		tapNextOrHint(m);
		assertEquals(1, v.setsumeiNo);
		tapCell(m, 1, 1); // not the framed cell
		assertEquals(1, v.setsumeiNo);
		tapCell(m, 1, 0);
		assertEquals(2, v.setsumeiNo);
		tapDigit(m, 4, 7); // not the framed key
		assertEquals(2, v.setsumeiNo);
		tapDigit(m, 4, 6);
		assertEquals(3, v.setsumeiNo);
		waitFor(() -> still(m));
		assertEquals(6, m.md.matrix[1][0]);
		tapNextOrHint(m);
		assertEquals(4, v.setsumeiNo);
		// The next step is accepted only after the explosion, the vibration and the fall have
		// finished.
		waitFor(() -> v.dc.timeCounter == 0 && v.vb.timesCounter == 0 && !v.fl.fallingOver);
		tapNextOrHint(m);
		assertEquals(5, v.setsumeiNo);
		waitFor(() -> still(m));
		tapNextOrHint(m);
		assertEquals(6, v.setsumeiNo);
		tapNextOrHint(m);
		assertEquals(7, v.setsumeiNo);
		waitFor(() -> cleared(m));
		assertTrue(Title.sd.gd.checkClearedGames(0, 0));
	}

	@Test
	public void backButtonFinishesButNotTheBackKeyWhileMoving() throws Exception {
		MainActivity m = play(2, 0, 5);
		solve(m);
		// The back key is ignored while the solved cell is still changing; the on-screen back
		// button works after the clear.
		Host.back(m);
		assertFalse("the back key left while a cell was changing", m.isFinishing());
		waitFor(() -> cleared(m));
		Host.draw(m.iv);
		Host.tap(m.iv, m.iv.rectBack.centerX(), m.iv.rectBack.centerY());
		assertTrue(m.isFinishing());
	}

	@Test
	public void bgmFollowsTheVolumeAndPausesWithTheGame() throws Exception {
		write("ini.ini", "bgm:3\r\nse:4\r\nuraBgm:true\r\n");
		MainActivity m = play(2, 0, 5);
		ShadowMediaPlayer bgm = shadowOf(m.mp);
		assertTrue(m.mp.isPlaying());
		// bgm:3 plays at 3/9, so volumes run on a scale of 0 to 9.
		assertEquals(3 / 9f, bgm.getLeftVolume(), 0.001f);

		long start = m.startTime;
		frontController().pause();
		assertFalse(m.mp.isPlaying());
		Host.run(400);
		frontController().resume();
		assertTrue(m.mp.isPlaying());
		// Of the 400 ms paused, at least 350 are added to startTime, so the pause does not count
		// toward play time.
		assertTrue(m.startTime - start >= 350);

		solve(m);
		waitFor(() -> cleared(m));
		assertTrue("the clear time counts the paused time", m.finaltap - start - m.iv.clearedTime >= 350);
		ShadowMediaPlayer clear = shadowOf(m.iv.scss.mediaPlayer);
		assertTrue(clear.getState() == ShadowMediaPlayer.State.STARTED || clear.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
		assertEquals(3 / 9f, clear.getLeftVolume(), 0.001f);
		frontController().pause();
		frontController().resume();
		// Resuming during the clear music keeps the BGM stopped.
		assertFalse("the BGM came back over the clear music", m.mp.isPlaying());
	}

	@Test
	public void afterAFailureTheAdAnswersAndTheBackKeyLeaves() throws Exception {
		MainActivity m = play(2, 0, 5);
		wrongMove(m);
		// This waits only for loose, so the back key lands during the failure wait and is ignored.
		waitFor(() -> m.md.loose);
		Host.back(m);
		assertFalse("the back key left during the failure wait", m.isFinishing());
		waitFor(() -> failed(m));
		Host.run(100);
		assertFalse(m.dispingInterstitial);

		// A loaded ad that this failure does not show gives no callback, and blocks nothing.
		Field ad = MainActivity.class.getDeclaredField("interstitialAd");
		ad.setAccessible(true);
		// The private field is replaced by reflection with an ad that reports itself loaded; after
		// this failure, the back key must still finish the activity.
		ad.set(m, new InterstitialAd(m) {
			@Override
			public boolean isLoaded() {
				return true;
			}
		});
		tapRetryOrNext(m);
		waitFor(() -> still(m));
		wrongMove(m);
		waitFor(() -> failed(m));
		Host.run(100);
		Host.back(m);
		assertTrue(m.isFinishing());
	}
}
