/*
 * Tests predefined puzzles and play. It covers browsing folders, filling cells by taps and drags,
 * the fill-mode button, clue colours and error marks, a region puzzle, hints and auto-solve by
 * short and long presses, the background uniqueness check, and random puzzles with their saved
 * state. open() walks the predefined list to a game and draws it once before the test taps cells.
 * Static fields on Pictures and GameView carry the configuration, the solved list and the search
 * threads between the view and the test.
 */
package com.cylelia.picturequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Predefined puzzles and play (jobs 2 to 5). */
public class PuzzleTest extends AppTestBase {

	GameView open(String... entries) {
		launch();
		click(R.id.btnPredefPuzzle);
		for (String entry : entries) {
			pick(entry);
		}
		View game = screen();
		draw(game);
		return (GameView) game;
	}

	@Test
	public void browserListsFoldersFirstAndOpensAPuzzle() throws Exception {
		writeFile("solvedpredefpuzzles", "puzzles/flower\n");
		launch();
		click(R.id.btnPredefPuzzle);
		// Folders are listed first with a trailing '/', then puzzles. A puzzle named in the solved
		// file is shown in red.
		assertEquals(Arrays.asList("Pick a puzzle", "house/", "more/", "cross", "flower"), texts(screen()));
		assertEquals(Color.RED, find(screen(), android.widget.RadioButton.class, "flower").getCurrentTextColor());
		pick("more/");
		// Inside a folder, ".." leads back to the parent list.
		assertEquals(Arrays.asList("Pick a puzzle", "..", "arrow"), texts(screen()));
		pick("..");
		assertTrue(texts(screen()).contains("cross"));
		pick("more/");
		pick("arrow");
		assertTrue(screen() instanceof GameView);
		assertEquals("An arrow", field(screen(), "puzzleClue"));
		back();
		assertTrue(texts(screen()).contains("Create puzzle"));
	}

	@Test
	public void playSelectsCellsOfTheFirstColourAndFinishesWithThePicture() throws Exception {
		GameView game = open("cross");
		int[][] user = field(game, "user_image");
		tapCell(game, 2, 2);
		assertEquals(Color.BLACK, user[2][2]);
		// Dragging across row 2 from column 0 to column 4 turns the whole row black.
		float[] from = cell(game, 2, 0), to = cell(game, 2, 4);
		touch(game, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(game, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(game, MotionEvent.ACTION_UP, to[0], to[1]);
		for (int j = 0; j < 5; j++) {
			assertEquals(Color.BLACK, user[2][j]);
		}
		int[] modes = new int[4];
		for (int i = 0; i < 4; i++) {
			// Each tap on the mode button moves to the next fill mode, which the test reads back
			// from Config.defaultFsm. In the background-toggle mode, tapping (0,0) must leave it
			// white.
			tap(game, game.fsmButtonRect);
			draw(game);
			modes[i] = Pictures.Config.defaultFsm;
			if (modes[i] == GameView.FSM_TOGGLE_BACKGROUND_COLOR) {
				tapCell(game, 0, 0);
				assertEquals(Color.WHITE, user[0][0]);
			}
		}
		assertEquals(Arrays.toString(new int[] { GameView.FSM_CYCLE_FORWARD, GameView.FSM_CYCLE_REVERSE,
				GameView.FSM_TOGGLE_BACKGROUND_COLOR, GameView.FSM_TOGGLE_MAIN_COLOR }), Arrays.toString(modes));
		// This completes the cross in column 2, since row 2 is already black. The last mode
		// reached is the main-colour toggle, so these taps set cells black.
		tapCells(game, "..X..", "..X..", ".....", "..X..", "..X..");
		assertTrue(draw(game).contains(field(game, "puzzleImage")));
		// After the puzzle is solved, tapping (0,0) is expected to leave it white.
		tapCell(game, 0, 0);
		assertEquals(Color.WHITE, user[0][0]);
		controller.pause();
		// Pause writes the solved puzzle into the solved list file.
		assertEquals("puzzles/cross\n", readFile("solvedpredefpuzzles"));
	}

	@Test
	public void matchedCluesTurnBlueAndWrongCellsAreMarked() {
		Pictures.Config.showErrors = true;
		GameView game = open("cross");
		// Fills (1,0), which is not part of the cross, and all of row 2, which matches its clue.
		tapCells(game, ".....", "X....", "XXXXX");
		Map<Rect, Integer> rectangles = new HashMap<Rect, Integer>();
		List<Bitmap> drawn = draw(game, rectangles);
		int left = AppTestBase.<Integer>field(game, "puzzleMarginLeft");
		int top = AppTestBase.<Integer>field(game, "puzzleMarginTop");
		int height = AppTestBase.<Integer>field(game, "cellSizeY");
		// A clue area spans x from 0 to the left margin, and from one pixel below the row's top to
		// the next row's top. Row 0 is expected red and row 2 blue.
		assertEquals(Color.RED, (int) rectangles.get(new Rect(0, 1 + top, left, top + height)));
		assertEquals(Color.BLUE, (int) rectangles.get(new Rect(0, 1 + top + 2 * height, left, top + 3 * height)));
		assertTrue(drawn.contains(field(game, "wrong")));
		// Clearing the wrong cell (1,0) removes the error mark from the next drawing.
		tapCell(game, 1, 0);
		assertFalse(draw(game).contains(field(game, "wrong")));
	}

	@Test
	public void regionPuzzleRecordsItselfAndShowsTheSolvedRegions() {
		GameView game = open("house/", "left");
		tapCells(game, "...X", "..XX", ".XXX", "XXXX", ".X.X", ".XXX");
		draw(game);
		assertTrue(Pictures.solvedPuzzles.contains("puzzles/house/left"));
		Bitmap picture = field(game, "puzzleImage");
		// The picture is 8 pixels wide while this region's grid is 4 wide. Column 3 is black, and
		// column 4 still shows the unknown colour.
		assertEquals(8, picture.getWidth());
		assertEquals(Color.BLACK, picture.getPixel(3, 0));
		assertEquals(game.Color_UNKNOWN, picture.getPixel(4, 0));
	}

	void pressHint(GameView game, long millis) {
		touch(game, MotionEvent.ACTION_DOWN, game.hintButtonRect.centerX(), game.hintButtonRect.centerY());
		// idleMainLooper advances the clock by millis and runs tasks that fall due. A 0 ms press
		// gives a hint, while a 1000 ms hold is expected to turn auto-solve on.
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		touch(game, MotionEvent.ACTION_UP, game.hintButtonRect.centerX(), game.hintButtonRect.centerY());
	}

	@Test
	public void hintsNameStepsOnceAndAutoSolveAppliesThem() {
		GameView game = open("cross");
		// Each hint names a different step, so the second press moves on to column 3.
		pressHint(game, 0);
		assertEquals("Row 3 is fully defined by its clues.", toast());
		pressHint(game, 0);
		assertEquals("Column 3 is fully defined by its clues.", toast());
		pressHint(game, 1000);
		assertEquals("Auto-solve on", toast());
		assertTrue(Pictures.Config.autoSolveMode);
		// In auto-solve mode, the hint also applies its step, filling row 3 (index 2).
		pressHint(game, 0);
		assertEquals("Row 3 is fully defined by its clues.", toast());
		int[][] user = field(game, "user_image");
		for (int j = 0; j < 5; j++) {
			assertEquals(Color.BLACK, user[2][j]);
		}
		// Two taps in row 1 fill cells that are not part of the cross, so the next hint reports an
		// error there.
		tapCell(game, 0, 0);
		tapCell(game, 0, 1);
		pressHint(game, 0);
		assertEquals("There is an error in row 1", toast());
	}

	@Test
	public void uniquenessCheckEndsWithItsMessage() throws Exception {
		GameView game = open("flower");
		// join waits for the search thread to end; drawing afterwards lets the view show its
		// result toast.
		GameView.uniqueSolutionCheck.join();
		draw(game);
		assertEquals("This puzzle has a single solution.", toast());
		assertEquals(1, (int) AppTestBase.<Integer>field(game, "solutionCount"));
	}

	@Test
	public void randomPuzzleIsMadeUniqueUpTo120Cells() throws Exception {
		Pictures.Config.RandomM = 4;
		Pictures.Config.RandomN = 5;
		Pictures.Config.allowMultipleSolutions = false;
		launch();
		// The search can end before the view is first laid out.
		activity.findViewById(R.id.btnRandomPuzzle).performClick();
		GameView.uniqueSolutionForce.join();
		GameView game = (GameView) screen();
		assertFalse(AppTestBase.<Boolean>field(game, "generating"));
		draw(game);
		assertTrue(AppTestBase.<Integer>field(game, "cellSizeY") > 0);
		int[][] user = field(game, "user_image");
		assertEquals(4, user.length);
		assertEquals(5, user[0].length);
		int[][] unknown = new int[4][5];
		for (int[] row : unknown) {
			Arrays.fill(row, game.Color_UNKNOWN);
		}
		// A fresh StoppableThread is passed as the stop handle. Starting from an all-unknown grid,
		// the clues alone must allow only one picture.
		assertTrue(game.hasUniqueSolution(game.new StoppableThread(), unknown));
		List<GameView.TimestampedString> messages = field(game, "generatingToast");
		// The last message in generatingToast announces the finished puzzle.
		assertEquals("The random puzzle is ready.", messages.get(messages.size() - 1).data);
		back();
		Pictures.Config.RandomM = 11;
		Pictures.Config.RandomN = 11;
		// 11 * 11 = 121 cells is above the 120-cell limit, so no puzzle opens and a toast explains
		// why.
		click(R.id.btnRandomPuzzle);
		assertEquals("A random puzzle with a single solution is not generated above 120 cells: the check would take too much time.",
				toast());
	}

	@Test
	public void savedRandomGameIsOfferedAgainAndErasedWhenSolved() throws Exception {
		Pictures.Config.RandomM = 3;
		Pictures.Config.RandomN = 3;
		Pictures.Config.RandomC = 1;
		Pictures.Config.randomLimit = 0;
		launch();
		click(R.id.btnRandomPuzzle);
		GameView game = (GameView) screen();
		draw(game);
		tapCell(game, 0, 0);
		back();
		// Back from an unsolved random game saves the state, starting with 3 rows and 3 columns.
		assertTrue(readFile("randomstate").startsWith("3\n3\n"));
		click(R.id.btnRandomPuzzle);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Continue the saved random game?", shadowOf(offer).getMessage().toString());
		// Declining the saved game starts a new one, whose (0,0) is unknown.
		offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(((GameView) screen()).Color_UNKNOWN, ((int[][]) field(screen(), "user_image"))[0][0]);
		back();
		click(R.id.btnRandomPuzzle);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		game = (GameView) screen();
		draw(game);
		assertEquals(Color.BLACK, ((int[][]) field(game, "user_image"))[0][0]);
		tapCells(game, ".XX", "XXX", "XXX");
		draw(game);
		back();
		// Leaving a solved random game erases the saved state file.
		assertFalse(new File(filesDir(), "randomstate").exists());
	}

	@Test
	public void continuedRandomGameTurnsTheOldUnknownGreyIntoItsOwn() throws Exception {
		Pictures.Config.RandomM = 3;
		Pictures.Config.RandomN = 3;
		Pictures.Config.RandomC = 7;
		launch();
		click(R.id.btnRandomPuzzle);
		int oldGrey = ((GameView) screen()).Color_UNKNOWN;
		back();
		// As this test lays it out, the file holds rows, columns, nine picture values, then nine
		// user values: here one black cell and eight cells in the old unknown grey.
		StringBuilder state = new StringBuilder("3\n3\n");
		for (int k = 0; k < 9; k++) {
			state.append(Color.BLACK).append('\n');
		}
		state.append(Color.BLACK).append('\n');
		for (int k = 1; k < 9; k++) {
			state.append(oldGrey).append('\n');
		}
		writeFile("randomstate", state.toString());
		click(R.id.btnRandomPuzzle);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		GameView game = (GameView) screen();
		draw(game);
		// The new game has its own unknown colour, and the old grey cells are read as unknown.
		assertTrue(oldGrey != game.Color_UNKNOWN);
		int[][] user = field(game, "user_image");
		assertEquals(Color.BLACK, user[0][0]);
		assertEquals(game.Color_UNKNOWN, user[2][2]);
		pressHint(game, 0);
		assertEquals("Row 1 is fully defined by its clues.", toast());
	}
}
