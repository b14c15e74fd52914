/*
 * Tests the app's start, music, help, options menu, configuration screen and file, the older
 * configuration format, Back, and pause and resume. Configuration lives in the "configuration"
 * file as name=value lines. Tests write that file before launch, or between pause and resume, to
 * steer what the activity reads. Static configuration fields are read directly to see what was
 * loaded.
 */
package com.cylelia.picturequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.util.Arrays;

/** Start, help, options menu, configuration, Back, pause and resume (jobs 1 and 10 to 14). */
public class PicturesTest extends AppTestBase {

	static final String MUSIC_ON = "the long goodbye";

	@Test
	public void startShowsTheMainMenuAndPlaysTheDefaultTrack() {
		launch();
		View main = screen();
		assertEquals(Arrays.asList("Predefined puzzle", "Random puzzle", "Saved puzzle", "Create puzzle", "Configuration", "Help"),
				texts(main));
		// Each listed id must resolve to a Button on the main screen.
		for (int id : new int[] { R.id.btnPredefPuzzle, R.id.btnRandomPuzzle, R.id.btnSavedPuzzle, R.id.btnCreatePuzzle,
				R.id.btnGameConfiguration, R.id.btnHelp }) {
			assertTrue(main.findViewById(id) instanceof Button);
		}
		assertTrue(activity.mp.isPlaying());
		// The default track name selects the raw resource the_long_goodbye.
		assertEquals(R.raw.the_long_goodbye, shadowOf(activity.mp).getSourceResId());
	}

	@Test
	public void musicFollowsTheSetTrackOrStaysOff() throws Exception {
		// The track name in the file selects the matching raw resource, with the space shown as an
		// underscore in its id.
		writeFile("configuration", "musicFileName=i dunno\n");
		launch();
		assertEquals(R.raw.i_dunno, shadowOf(activity.mp).getSourceResId());
		// The file is rewritten between pause and resume; the resumed activity reads "off" and
		// then has no player.
		controller.pause();
		writeFile("configuration", "musicFileName=off\n");
		controller.resume();
		assertNull(activity.mp);
	}

	@Test
	public void helpShowsFromTheButtonAndFromTheMenu() {
		launch();
		String gameHelp = activity.getString(R.string.game_screen_text);
		click(R.id.btnHelp);
		assertTrue(texts(screen()).contains(gameHelp));
		assertTrue(texts(screen()).contains(activity.getString(R.string.save_text)));
		back();
		assertTrue(texts(screen()).contains("Create puzzle"));
		// The options menu is built by hand into a RoboMenu so that clickMenuItem can find its
		// items.
		activity.onCreateOptionsMenu(new RoboMenu(activity));
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		assertTrue(texts(screen()).contains(gameHelp));
	}

	@Test
	public void optionsMenuOpensEachScreen() {
		launch();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Each item is paired by index with a text its screen shows, so the two arrays must stay
		// aligned.
		assertEquals(5, menu.size());
		int[] items = { R.id.menu_config, R.id.menu_about, R.id.menu_credits, R.id.menu_help, R.id.menu_rate };
		String[] shown = { "Square cells", "Version ", "i dunno", "Pencil", "Rate Picture Quest" };
		for (int i = 0; i < items.length; i++) {
			assertTrue(menu.findItem(items[i]).getTitle().length() > 0);
			shadowOf(activity).clickMenuItem(items[i]);
			assertTrue(shown[i] + " in " + texts(screen()), texts(screen()).contains(shown[i]));
		}
		// The last item opened the rate screen, which is still showing here.
		assertTrue(texts(screen()).contains("If you enjoy using Picture Quest, please take a moment to rate it."));
		find(screen(), Button.class, "Rate Picture Quest").performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.cylelia.picturequest", intent.getDataString());
	}

	/** The configuration field below its label. */
	EditText fieldAfter(String label) {
		// The configuration screen's first child holds labels, each followed by its field. The
		// loop stops one child early so that i + 1 always exists. Labels match by prefix because
		// they carry more text, such as "The maximum value is 32".
		ViewGroup table = (ViewGroup) ((ViewGroup) screen()).getChildAt(0);
		for (int i = 0; i < table.getChildCount() - 1; i++) {
			View child = table.getChildAt(i);
			if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(label)) {
				return (EditText) table.getChildAt(i + 1);
			}
		}
		throw new AssertionError(label + " in " + texts(table));
	}

	@Test
	public void configurationKeepsChangesInItsFile() throws Exception {
		launch();
		click(R.id.btnGameConfiguration);
		assertTrue(texts(screen()).contains("Clue font size. The maximum value is 32"));
		fieldAfter("Clue font size.").setText("40");
		// A value above the maximum is clamped to 32 as soon as the text changes.
		assertEquals(32, Pictures.Config.clueFontSize);
		fieldAfter("Random puzzle rows.").setText("abc");
		// Text that is not a number leaves the previous value of 11.
		assertEquals(11, Pictures.Config.RandomM);
		fieldAfter("Random puzzle density").setText("0.25");
		// The file is expected to hold RandomC=7 for the typed 9.
		fieldAfter("Random puzzle colours.").setText("9");
		find(screen(), android.widget.CheckBox.class, "Square cells").setChecked(true);
		fieldAfter("Volume.").setText("5");
		assertTrue(activity.mp.isPlaying());
		find(screen(), RadioButton.class, "i dunno").setChecked(true);
		assertEquals(R.raw.i_dunno, shadowOf(activity.mp).getSourceResId());
		// Back from the configuration screen writes the file, which is checked line by line next.
		back();
		String file = readFile("configuration");
		for (String line : new String[] { "clueFontSize=32", "RandomM=11", "randomLimit=0.25", "RandomC=7", "squareCells=true",
				"startupVolume=5", "musicFileName=i dunno" }) {
			assertTrue(line + " in " + file, file.contains(line + "\n"));
		}
		// Resuming reloads 32 from the file over the in-memory value of 20.
		controller.pause();
		Pictures.Config.clueFontSize = 20;
		controller.resume();
		assertEquals(32, Pictures.Config.clueFontSize);
	}

	@Test
	public void olderOneValueALineConfigurationIsRead() throws Exception {
		// The older format has one value per line, by position. The assertions below check
		// squareCells, showErrors, randomLimit, rows 9, cols 8, font 14, RandomM 5, RandomN 6,
		// music "off", allowMultipleSolutions, RandomC 3 and volume 4. The sixth line is not
		// checked.
		writeFile("configuration", "true\ntrue\n0.3\n9\n8\nfalse\n14\n5\n6\noff\nfalse\n3\n4\n");
		launch();
		assertTrue(Pictures.Config.squareCells && Pictures.Config.showErrors);
		assertEquals(0.3f, Pictures.Config.randomLimit, 0);
		assertEquals(Arrays.asList(9, 8, 14, 5, 6, 3, 4), Arrays.asList(Pictures.Config.puzzleRows, Pictures.Config.puzzleCols,
				Pictures.Config.clueFontSize, Pictures.Config.RandomM, Pictures.Config.RandomN, Pictures.Config.RandomC,
				Pictures.Config.startupVolume));
		assertEquals("off", Pictures.Config.musicFileName);
		assertFalse(Pictures.Config.allowMultipleSolutions);
		assertNull(activity.mp);
	}

	@Test
	public void backReturnsToTheScreenBeforeAndClosesFromTheMainMenu() throws Exception {
		launch();
		click(R.id.btnGameConfiguration);
		find(screen(), android.widget.CheckBox.class, "Show errors").setChecked(true);
		back();
		assertTrue(texts(screen()).contains("Saved puzzle"));
		assertTrue(readFile("configuration").contains("showErrors=true\n"));
		click(R.id.btnPredefPuzzle);
		pick("cross");
		back();
		// Leaving the game with Back sets the Stop flag of the static uniqueness search thread.
		assertTrue(GameView.uniqueSolutionCheck.Stop);
		assertTrue(texts(screen()).contains("Saved puzzle"));
		// Back from a game returns to the main menu. Only Back from the main menu finishes the
		// activity.
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseStopsTheMusicAndWritesStateThatResumeReadsBack() throws Exception {
		// The solved list is given before launch, then written back unchanged on pause.
		writeFile("solvedpredefpuzzles", "puzzles/cross\n");
		launch();
		click(R.id.btnPredefPuzzle);
		View list = screen();
		Pictures.Config.showErrors = true;
		// Pause stops the music and writes the solved list and the configuration, including the
		// showErrors value changed just before.
		controller.pause();
		assertNull(activity.mp);
		assertEquals("puzzles/cross\n", readFile("solvedpredefpuzzles"));
		assertTrue(readFile("configuration").contains("showErrors=true\n"));
		Pictures.Config.showErrors = false;
		controller.resume();
		assertTrue(Pictures.Config.showErrors);
		assertTrue(activity.mp.isPlaying());
		// Resume keeps the same list screen instance and starts the music again.
		assertEquals(list, screen());
	}
}
