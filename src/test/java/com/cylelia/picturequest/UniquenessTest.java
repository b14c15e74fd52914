/*
 * Checks the uniqueness search. check() saves a picture, opens it from the saved list, waits for
 * the static search thread, draws once so the view can show its toast, and returns that toast.
 */
package com.cylelia.picturequest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The uniqueness check counts solutions that only a guess reaches (job 5). */
public class UniquenessTest extends AppTestBase {

	String check(String name, String... picture) throws Exception {
		savePuzzle(name, picture);
		launch();
		click(R.id.btnSavedPuzzle);
		pick(name);
		GameView game = (GameView) screen();
		GameView.uniqueSolutionCheck.join();
		draw(game);
		return toast();
	}

	@Test
	public void puzzleThatNeedsAGuessHasOneSolution() throws Exception {
		assertEquals("This puzzle has a single solution.", check("guess", ".XX.", "..X.", "X..X", "...."));
	}

	@Test
	public void diagonalHasTwoSolutions() throws Exception {
		// A diagonal and its mirror image both have one black cell in each row and column, so the
		// clues fit two pictures.
		assertEquals("This puzzle has multiple solutions.", check("diagonal", "X.", ".X"));
	}
}
