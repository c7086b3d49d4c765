/*
 * Checks TrickSnackEngine and TrickSnack directly, with no emulator: the snacks on a stepped
 * board, how step treats each kind of snack, and how a cell number maps onto the grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The snack rules that a game rests on: the board's cells and snacks, and how it moves on. */
public class TrickSnackEngineTest {

	@Test
	public void aBoardsSnacksTakeDistinctCellsAndSnacks() {
		// Repeated 200 times so that many boards are checked.
		for (int board = 0; board < 200; board++) {
			TrickSnackEngine engine = new TrickSnackEngine(5);
			engine.step();
			// Arrays of ten cover cells 1 to 9 and snack numbers 0 to 9, flagging any repeat.
			boolean[] cells = new boolean[10], snacks = new boolean[10];
			for (TrickSnack snack : engine.currentSnackes) {
				assertTrue(snack.location >= 1 && snack.location <= 9 && !cells[snack.location]);
				assertTrue(snack.snackNumber >= 0 && snack.snackNumber <= 9 && !snacks[snack.snackNumber]);
				cells[snack.location] = snacks[snack.snackNumber] = true;
			}
		}
	}

	@Test
	public void aStepAdvancesFramesAndReplacesCaughtAndLastFrameSnacks() {
		TrickSnackEngine engine = new TrickSnackEngine(3);
		TrickSnack falling = engine.currentSnackes[0], caught = engine.currentSnackes[1], last = engine.currentSnackes[2];
		// Frame 4 should advance to 5, the caught snack should be replaced, and the snack at frame
		// 5, the last, should be replaced by one starting at frame 0.
		falling.frame = 4;
		caught.caught = true;
		last.frame = 5;
		engine.step();
		assertSame(falling, engine.currentSnackes[0]);
		assertEquals(5, falling.frame);
		assertNotSame(caught, engine.currentSnackes[1]);
		assertNotSame(last, engine.currentSnackes[2]);
		assertEquals(0, engine.currentSnackes[2].frame);
	}

	@Test
	public void eachCellLiesInItsColumnAndRowOfTheGrid() {
		for (int cell = 1; cell <= 9; cell++) {
			TrickSnack snack = new TrickSnack(cell, 0);
			// Cells run row by row: cell 5 is column 1, row 1, and cell 7 is column 0, row 2.
			assertEquals((cell - 1) % 3, snack.pX);
			assertEquals((cell - 1) / 3, snack.pY);
		}
	}
}
