package fenlenor.jp.gobyebye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/** The problem sets against the game's own rules: mondai.chkByeBye, then the fall. */
public class MondaiTest extends AppTest {
	static final int[][] SIZES = {{2, 3}, {2, 3}, {3, 3}, {3, 3}, {3, 3}, {3, 4}};
	static final int[] ROWS = {16, 12, 120, 120, 120, 120};

	final int[][][] sets = new mondaishu().mondais.toArray(new int[0][][]);

	static MainActivity.mondai board(int[] row, int tate, int yoko) {
		MainActivity.mondai md = new MainActivity().new mondai(5);
		md.sizeTate = tate;
		md.sizeYoko = yoko;
		for (int i = 0; i < tate * yoko; i++) {
			md.matrix[i / yoko][i % yoko] = row[i];
		}
		return md;
	}

	/** The breaking cells go and each column drops down, as fall does. */
	static void fall(MainActivity.mondai md) {
		for (int cell : md.breaking) {
			md.matrix[cell / 10][cell % 10] = 0;
		}
		for (int j = 0; j < md.sizeYoko; j++) {
			int to = md.sizeTate - 1;
			for (int i = md.sizeTate - 1; i >= 0; i--) {
				int v = md.matrix[i][j];
				md.matrix[i][j] = 0;
				if (v != 0) {
					md.matrix[to--][j] = v;
				}
			}
		}
	}

	/** Plays the answer cell -> digit; returns the chkByeBye result that ends the chains. */
	static int play(MainActivity.mondai md, int cell, int digit) {
		md.matrix[cell / md.sizeYoko][cell % md.sizeYoko] = digit;
		int r;
		while ((r = md.chkByeBye()) > 0) {
			fall(md);
		}
		return r;
	}

	@Test
	public void everyRowKeepsTheRulesAndItsAnswerClears() {
		assertEquals(6, sets.length);
		HashSet<String> extra = new HashSet<>();
		for (int s = 0; s < sets.length; s++) {
			int tate = SIZES[s][0], yoko = SIZES[s][1];
			assertEquals(ROWS[s], sets[s].length);
			HashSet<String> seen = new HashSet<>();
			for (int[] row : sets[s]) {
				String what = "set " + s + " " + Arrays.toString(row);
				assertEquals(what, tate * yoko + 1, row.length);
				String key = Arrays.toString(Arrays.copyOf(row, tate * yoko));
				assertTrue(what + " repeats", seen.add(key));
				if (s >= 2 && s <= 4) {
					assertTrue(what + " repeats across sets 2 to 4", extra.add(key));
				}
				for (int i = 0; i < tate * yoko; i++) {
					assertTrue(what, row[i] >= 0 && row[i] <= 9 && row[i] != 5);
					if (i >= yoko && row[i - yoko] != 0) {
						assertNotEquals(what + " has a cell over an empty one", 0, row[i]);
					}
				}
				MainActivity.mondai md = board(row, tate, yoko);
				assertEquals(what + " starts with a pair", 0, md.chkByeBye());
				int cell = row[tate * yoko] / 10, digit = row[tate * yoko] % 10;
				int before = row[cell];
				assertTrue(what, cell < tate * yoko && before != 0 && before != 9 && digit > before);
				assertEquals(what + " is not cleared by its answer", -1, play(md, cell, digit));
			}
		}
	}

	@Test
	public void tutorialRowsFitTheirSteps() {
		int[][] set0 = sets[0];
		// Row 0: 4 at row 1, column 0 becomes 6 (the pad's second key), pairs with row 1, column 1
		// (step 3's frame); after the fall row 1, columns 1 and 2 pair (step 6's frame), then empty.
		assertEquals(4, set0[0][3]);
		assertEquals(36, set0[0][6]);
		MainActivity.mondai md = board(set0[0], 2, 3);
		md.matrix[1][0] = 6;
		assertEquals(1, md.chkByeBye());
		assertEquals(new HashSet<>(Arrays.asList(10, 11)), new HashSet<>(md.breaking));
		fall(md);
		assertEquals(1, md.chkByeBye());
		assertEquals(new HashSet<>(Arrays.asList(11, 12)), new HashSet<>(md.breaking));
		fall(md);
		assertEquals(-1, md.chkByeBye());

		// Row 15: row 1, column 0 below 6 becomes 6, a cell falls, then row 1 pairs across the gap.
		assertTrue(set0[15][3] < 6);
		assertEquals(36, set0[15][6]);
		md = board(set0[15], 2, 3);
		md.matrix[1][0] = 6;
		assertEquals(1, md.chkByeBye());
		int[] top = md.matrix[0].clone();
		fall(md);
		assertFalse("no cell falls", Arrays.equals(top, md.matrix[0]));
		assertEquals(1, md.chkByeBye());
		assertEquals(new HashSet<>(Arrays.asList(10, 12)), new HashSet<>(md.breaking));
		fall(md);
		assertEquals(-1, md.chkByeBye());

		// Row 12: row 1, column 1 becomes 8, explodes a pair and then fails; the answer is another move.
		int v = set0[12][4];
		assertTrue(v != 0 && v < 8);
		assertNotEquals(48, set0[12][6]);
		md = board(set0[12], 2, 3);
		md.matrix[1][1] = 8;
		assertEquals(1, md.chkByeBye());
		assertTrue(md.breaking.size() >= 2);
		fall(md);
		int r;
		while ((r = md.chkByeBye()) > 0) {
			fall(md);
		}
		assertEquals(0, r);
	}

	@Test
	public void modeThreeHintsTheAnswerOfTheBoardShown() throws Exception {
		MainActivity m = play(3, 0, 5);
		int[] nums = {2, 7, 9, 10, 11};
		for (int n = 0; n < 5; n++) {
			m.md.loadmondai(3, n);
			int[] row = sets[1][nums[n]];
			for (int i = 0; i < 6; i++) {
				assertEquals(row[i], m.md.matrix[i / 3][i % 3]);
			}
			assertEquals(row[6], m.md.correctAnswer);
		}
	}
}
