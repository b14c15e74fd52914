/*
 * Base for Robolectric tests that launch the Pictures activity and drive it like a user, then
 * inspect the resulting screen texts, drawn bitmaps, toasts and private fields (read by
 * reflection). Before each test, static configuration and saved state are reset and every music
 * source gets a fake duration. A test may then write files into the app's files folder before
 * calling launch(), since the activity reads them at start. Each action helper runs the main
 * looper afterwards, so posted work has finished before the test asserts. After each test, any
 * background uniqueness search still held in GameView's static fields is stopped.
 */
package com.cylelia.picturequest;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts Pictures as the launcher does and drives it as a user would: buttons, touches on the
 * views, Back. Robolectric plays the phone; the music files only need a duration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneAssets.class)
public abstract class AppTestBase {

	ActivityController<Pictures> controller;
	Pictures activity;

	@Before
	public void startApp() {
		resetStaticState();
		// Gives every data source a 1000 ms duration and no preparation delay, so the media player
		// can be set up on whichever track the configuration names.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Starts the app; a test may first put files in place, as an earlier run would have. */
	Pictures launch() {
		// setup() takes the activity through create, start and resume, so files the test wrote
		// beforehand are already read once this returns.
		controller = Robolectric.buildActivity(Pictures.class).setup();
		activity = controller.get();
		return activity;
	}

	@After
	public void stopSearches() {
		// The search threads live in static fields and can still be running when the test ends.
		// Each field stays null if no game started that search.
		if (GameView.uniqueSolutionCheck != null) {
			GameView.uniqueSolutionCheck.stopStoppable();
		}
		if (GameView.uniqueSolutionForce != null) {
			GameView.uniqueSolutionForce.stopStoppable();
		}
	}

	/** Static state outlives one test in Robolectric: each test starts from the defaults. */
	static void resetStaticState() {
		// These are the defaults the tests assert against, for example a clue font size of 11 and
		// RandomM of 11 when the configuration field gets bad input.
		Pictures.Config.musicFileName = "the long goodbye";
		Pictures.Config.squareCells = false;
		Pictures.Config.startupVolume = 2;
		Pictures.Config.showErrors = false;
		Pictures.Config.randomLimit = 0.5f;
		Pictures.Config.defaultFsm = 0;
		Pictures.Config.autoSolveMode = false;
		Pictures.Config.clueFontSize = 11;
		Pictures.Config.RandomM = 11;
		Pictures.Config.RandomN = 7;
		Pictures.Config.RandomC = 4;
		Pictures.Config.allowMultipleSolutions = true;
		Pictures.Config.puzzleRows = 11;
		Pictures.Config.puzzleCols = 7;
		Pictures.configNeedsSaving = false;
		Pictures.randomStateNeedsSaving = false;
		Pictures.randomStateNeedsErasing = false;
		Pictures.RandomState.M = 0;
		Pictures.RandomState.N = 0;
		Pictures.RandomState.curr_image = null;
		Pictures.RandomState.user_image = null;
		// Setting these to null makes the next launch rebuild them from the files instead of
		// reusing a list from an earlier test.
		Pictures.solvedPuzzles = null;
		Pictures.predefinedPuzzlesBrowseFolder = null;
		GameView.uniqueSolutionCheck = null;
		GameView.uniqueSolutionForce = null;
	}

	static File filesDir() {
		return org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
	}

	static String readFile(String name) throws Exception {
		// Reads the whole file as UTF-8. A missing file throws, which fails the test.
		return new String(Files.readAllBytes(new File(filesDir(), name).toPath()), StandardCharsets.UTF_8);
	}

	static void writeFile(String name, String text) throws Exception {
		// Replaces any existing content of the file.
		Files.write(new File(filesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Leaves a saved puzzle in the app's files, as the editor writes it (X black, . white). */
	static void savePuzzle(String name, String... picture) throws Exception {
		// The width comes from the first row, so all rows should have the same length. For
		// example, "X." and ".." give a 2 by 2 bitmap with only pixel (0,0) black.
		Bitmap bitmap = Bitmap.createBitmap(picture[0].length(), picture.length, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < picture.length; i++) {
			for (int j = 0; j < picture[i].length(); j++) {
				bitmap.setPixel(j, i, picture[i].charAt(j) == 'X' ? Color.BLACK : Color.WHITE);
			}
		}
		try (FileOutputStream png = new FileOutputStream(new File(filesDir(), name + ".png"))) {
			// PNG is lossless and ignores the quality argument, so the exact black and white
			// pixels survive.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, png);
		}
		// Uses the same three-line form that the editor test reads back after saving: image file,
		// clue, then -1.
		writeFile(name + ".txt", name + ".png\nclue of " + name + "\n-1\n");
	}

	void idle() {
		// Runs the tasks posted to the main looper that are due now. Delayed tasks wait until the
		// clock is advanced.
		shadowOf(Looper.getMainLooper()).idle();
	}

	View screen() {
		idle();
		// Idles first so a pending screen change has been applied. The screen the activity set is
		// the first child of the content frame.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	void back() {
		// Sends a single key-up event, then runs whatever the activity posted in response.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/**
	 * Depth-first and parents before children, so the list follows layout order. Tests compare it
	 * with whole lists, so order matters.
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	static <T extends View> T find(View view, Class<T> type, String text) {
		// The cast assumes that type is a TextView subclass. The first match in depth-first order
		// wins, and null means no view matched.
		if (type.isInstance(view) && ((TextView) view).getText().toString().equals(text)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Picks an entry of a puzzle list, as a tap on its radio button does. */
	void pick(String entry) {
		RadioButton button = find(screen(), RadioButton.class, entry);
		// On failure, the message lists every text on the screen.
		assertNotNull(entry + " in " + texts(screen()), button);
		// setChecked runs the checked-change listeners just as a tap would, and idling lets the
		// next screen appear.
		button.setChecked(true);
		idle();
	}

	/** Draws the view once, as the phone does, and returns the bitmaps it drew. */
	static List<Bitmap> draw(View view) {
		// Passes a throwaway map when only the bitmaps matter.
		return draw(view, new HashMap<Rect, Integer>());
	}

	/** The same, keeping the colour of each rectangle drawn. */
	static List<Bitmap> draw(View view, final Map<Rect, Integer> rectangles) {
		final List<Bitmap> drawn = new ArrayList<Bitmap>();
		// The Canvas subclass records calls and then passes them on to the real canvas. The view
		// must already be laid out, because a zero width or height is rejected by createBitmap.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				drawn.add(bitmap);
				super.drawBitmap(bitmap, src, dst, paint);
			}

			@Override
			public void drawRect(Rect rect, Paint paint) {
				// The Rect is copied in case the caller reuses it. Keys compare by value, so if
				// the same rectangle is drawn twice, the later colour wins.
				rectangles.put(new Rect(rect), paint.getColor());
				super.drawRect(rect, paint);
			}
		});
		return drawn;
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Each event uses its own time as the down time, with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	static void tap(View view, Rect button) {
		tap(view, button.centerX(), button.centerY());
	}

	static float[] cell(View game, int row, int col) {
		int left = AppTestBase.<Integer>field(game, "puzzleMarginLeft");
		int top = AppTestBase.<Integer>field(game, "puzzleMarginTop");
		int width = AppTestBase.<Integer>field(game, "cellSizeX");
		int height = AppTestBase.<Integer>field(game, "cellSizeY");
		// Returns the centre of the cell in view coordinates. For example, with a left margin of
		// 10 and a cell width of 20, column 2 gives x = 10 + 20 * 2.5 = 60.
		return new float[] { left + width * (col + 0.5f), top + height * (row + 0.5f) };
	}

	static void tapCell(View game, int row, int col) {
		float[] xy = cell(game, row, col);
		tap(game, xy[0], xy[1]);
	}

	/** Taps every cell marked X in the picture (rows of '.' and 'X'). */
	static void tapCells(View game, String... picture) {
		for (int i = 0; i < picture.length; i++) {
			for (int j = 0; j < picture[i].length(); j++) {
				if (picture[i].charAt(j) == 'X') {
					tapCell(game, i, j);
				}
			}
		}
	}

	static String toast() {
		// Returns null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object object, String name) {
		try {
			// getDeclaredField only looks at the runtime class itself, not its superclasses. A
			// missing name becomes an AssertionError, which fails the test.
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(object);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
