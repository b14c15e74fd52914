/*
 * Tests the puzzle editor: drawing cells with taps and drags, its bottom row of buttons, saving to
 * the files folder, reopening a saved puzzle, and listing and playing saved puzzles. Cell and
 * button positions are computed from the editor view's size, the dimensions of user_image and the
 * configured button size. picture() turns the grid into a short text so that each step can be
 * checked in one assertion.
 */
package com.cylelia.picturequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The puzzle editor and the saved puzzles (jobs 8 and 9). */
public class EditorTest extends AppTestBase {

	EditorView openEditor() {
		click(R.id.btnCreatePuzzle);
		return (EditorView) screen();
	}

	static float[] editorCell(EditorView editor, int row, int col) {
		int[][] image = field(editor, "user_image");
		// The grid sits inside a 2 pixel border, and the button row of height buttonSize sits
		// below it. For example, a width of 484 with 4 columns gives cells (484 - 4) / 4 = 120
		// wide, so column 1 is centred at 2 + 120 * 1.5 = 182.
		int width = (editor.getWidth() - 4) / image[0].length;
		int height = (editor.getHeight() - 4 - Pictures.Config.buttonSize) / image.length;
		return new float[] { 2 + width * (col + 0.5f), 2 + height * (row + 0.5f) };
	}

	static void tapEditorCell(EditorView editor, int row, int col) {
		float[] xy = editorCell(editor, row, col);
		tap(editor, xy[0], xy[1]);
	}

	/** The editor's buttons, from the right: save, cut, invert, symmetry, open. */
	static void tapButton(EditorView editor, int fromRight) {
		int size = Pictures.Config.buttonSize;
		// A square button of side size on the bottom edge. fromRight 0 is the rightmost square;
		// fromRight 1 spans from width - 2*size to width - size.
		tap(editor, new Rect(editor.getWidth() - size * (fromRight + 1), editor.getHeight() - size,
				editor.getWidth() - size * fromRight, editor.getHeight()));
	}

	static String picture(EditorView editor) {
		StringBuilder text = new StringBuilder();
		for (int[] row : AppTestBase.<int[][]>field(editor, "user_image")) {
			for (int color : row) {
				// White becomes '.', black 'X', red 'R' and any other colour 'c'. Each row ends
				// with '/'.
				text.append(color == Color.WHITE ? '.' : color == Color.BLACK ? 'X' : color == Color.RED ? 'R' : 'c');
			}
			text.append('/');
		}
		return text.toString();
	}

	@Test
	public void editorDrawsCropsInvertsMirrorsAndSaves() throws Exception {
		Pictures.Config.puzzleRows = 3;
		Pictures.Config.puzzleCols = 4;
		launch();
		EditorView editor = openEditor();
		// The grid is 3 rows by 4 columns, taken from puzzleRows and puzzleCols before launch.
		assertEquals("..../..../..../", picture(editor));
		tapEditorCell(editor, 1, 1);
		float[] from = editorCell(editor, 1, 2), to = editorCell(editor, 1, 0);
		// Dragging from (1,2) to (1,0) fills every cell along the way, so cell (1,1), already
		// black from the tap, stays black.
		touch(editor, MotionEvent.ACTION_DOWN, from[0], from[1]);
		touch(editor, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(editor, MotionEvent.ACTION_UP, to[0], to[1]);
		assertEquals("..../XXX./..../", picture(editor));
		// Tapping the black cell again turns it red.
		tapEditorCell(editor, 1, 1);
		assertEquals("..../XRX./..../", picture(editor));
		// The cut button leaves only the block that holds non-white cells, which is row 1, columns
		// 0 to 2.
		tapButton(editor, 1);
		assertEquals("XRX/", picture(editor));
		// Invert swaps black and white and gives the red cell another colour ('c'). A second
		// invert restores the picture.
		tapButton(editor, 2);
		assertEquals(".c./", picture(editor));
		tapButton(editor, 2);
		// Each symmetry tap grows the picture by mirroring. Here it goes from 1 by 3 to 2 by 6,
		// and two more taps reach 4 rows.
		tapButton(editor, 3);
		assertEquals("XRXXRX/XRXXRX/", picture(editor));
		tapButton(editor, 3);
		tapButton(editor, 3);
		assertEquals(4, AppTestBase.<int[][]>field(editor, "user_image").length);
		tapButton(editor, 0);
		List<String> form = texts(screen());
		assertEquals(Arrays.asList("Puzzle clue", "My puzzle", "Puzzle name", "mypuzzle", "Save puzzle"), form);
		find(screen(), EditText.class, "mypuzzle").setText("two rows");
		find(screen(), Button.class, "Save puzzle").performClick();
		assertTrue(texts(screen()).contains("Create puzzle"));
		// Spaces are dropped from the typed name "two rows" in both file names.
		assertEquals("tworows.png\nMy puzzle\n-1\n", readFile("tworows.txt"));
		Bitmap png = BitmapFactory.decodeFile(new File(filesDir(), "tworows.png").getPath());
		// The saved image is 12 by 4 pixels, so pixel (10,3) falls on a red cell of the mirrored
		// picture.
		assertEquals(12, png.getWidth());
		assertEquals(4, png.getHeight());
		assertEquals(Color.RED, png.getPixel(10, 3));
	}

	@Test
	public void editorOpensASavedPuzzle() throws Exception {
		launch();
		EditorView editor = openEditor();
		// With nothing saved, the open button shows a message, and Back returns to the same editor
		// instance with its picture intact.
		tapButton(editor, 4);
		assertTrue(texts(screen()).contains("There are no saved puzzles."));
		back();
		assertEquals(editor, screen());
		// The puzzle is saved while the editor is open; the open button finds it on its next use.
		savePuzzle("corner", "X.", "..");
		tapButton(editor, 4);
		pick("corner");
		assertEquals(editor, screen());
		assertEquals("X./../", picture(editor));
		tapButton(editor, 0);
		assertEquals(Arrays.asList("Puzzle clue", "clue of corner", "Puzzle name", "corner", "Save puzzle"), texts(screen()));
	}

	@Test
	public void savedPuzzlesAreListedAndPlayed() throws Exception {
		launch();
		click(R.id.btnSavedPuzzle);
		// With nothing saved, the list holds only its title and the message.
		assertEquals(Arrays.asList("Pick a puzzle", "There are no saved puzzles."), texts(screen()));
		back();
		savePuzzle("plus", ".X.", "XXX", ".X.");
		click(R.id.btnSavedPuzzle);
		assertEquals(Arrays.asList("Pick a puzzle", "plus"), texts(screen()));
		pick("plus");
		View game = screen();
		draw(game);
		tapCells(game, ".X.", "XXX", ".X.");
		// Once the taps match the picture, the drawn bitmaps include the puzzle image.
		assertTrue(draw(game).contains(field(game, "puzzleImage")));
		back();
		assertTrue(texts(screen()).contains("Create puzzle"));
	}
}
