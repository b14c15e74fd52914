/*
 * Runs a colored nonogram inside a custom View. The solution picture curr_image comes from an
 * asset or saved text file plus its PNG, from random generation, or from Pictures.RandomState, and
 * its per-row and per-column color runs become the clues. The player paints user_image with
 * touches; each release applies the current cycle or toggle mode to the marked cells, and draw()
 * renders the clue bitmaps, the grid and, once solved, the full picture. findSolutionSteps
 * enumerates the layouts each line's clues allow. Hints apply its steps, and background
 * StoppableThreads reuse it through solve() and guesssolve() to count solutions or to recolor a
 * random puzzle until exactly one remains.
 */
package com.cylelia.picturequest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameView extends View implements View.OnTouchListener {

	/**
	 * The solution picture as ARGB ints indexed [row][column], M rows by N columns;
	 * Color_BACKGROUND cells count as empty.
	 */
	private int[][] curr_image;
	/**
	 * The player's picture with the same shape as curr_image; Color_UNKNOWN marks cells not yet
	 * decided, and every cell starts that way except in a restored random puzzle.
	 */
	private int[][] user_image;
	/**
	 * M is the row count (picture height) and N the column count (width); for a large puzzle both
	 * shrink to the selected region in readFile.
	 */
	private int M, N;
	private String puzzleClue;
	/**
	 * Cells selected during the current gesture; they are recolored together on ACTION_UP and
	 * cleared by unTouchAll.
	 */
	private boolean[][] cellTouched;
	/**
	 * Last handled touch position, used by handleSingleTouchEvent to fill in points between two
	 * move samples.
	 */
	private float prevX, prevY;
	/**
	 * Set in readFile from the puzzle file's third line, or white for random and fallback puzzles;
	 * calculateClues and colorsMatch treat it as empty space.
	 */
	int Color_BACKGROUND;
	/**
	 * The dark gray is replaced in readFile by the gray chosen by furthestColor, so undecided
	 * cells stay distinguishable from every palette and UI color.
	 */
	int Color_UNKNOWN = Color.DKGRAY;
	/**
	 * Recomputed on every draw as whether user_image matches curr_image; it switches the cells to
	 * the solution colors and triggers the completion overlay.
	 */
	private boolean end;

	/**
	 * True while forceUniqueSolution recolors a random puzzle; draw() then only shows progress
	 * messages and onTouch() ignores input.
	 */
	private boolean generating;

	enum PuzzleSource {
		PREDEFINED_PUZZLE, RANDOM_PUZZLE, SAVED_PUZZLE, SAVED_RANDOM_PUZZLE
	}
	
	enum HintType {
		HINT_NONE, HINT_CLUE_MATCH, HINT_FULL_MATCH
	}

	/**
	 * Chooses how readFile loads the puzzle and whether edits are written to Pictures.RandomState.
	 */
	private PuzzleSource puzzleSource;
	private String filename;
	/**
	 * First line of the puzzle file; it locates the PNG and, for large puzzles, identifies the
	 * sibling files that share the same picture.
	 */
	private String pictureFileName;

	/**
	 * The decoded PNG; on completion of a predefined or saved puzzle it is drawn scaled up in
	 * place of the grid.
	 */
	private Bitmap puzzleImage;
	private Bitmap success, wrong, pencil, eraser, forward, hint, reverse;

	// number of clues per row / column
	private int[] rowClueSize;
	private int[] colClueSize;
	// pixel-sizes of GUI
	private int puzzleMarginLeft, puzzleMarginTop, puzzleMarginRight, puzzleMarginBottom;
	private int cellSizeX, cellSizeY;
	// clues (count and color) of the solution and of the user's image
	private Vector<Vector<Clue>> rowClues;
	private Vector<Vector<Clue>> rowUserClues;
	private Vector<Vector<Clue>> colClues;
	private Vector<Vector<Clue>> colUserClues;
	// bitmaps
	private Bitmap rowCluesBitmap, colCluesBitmap;

	// BackPaint
	private Paint p;

	/**
	 * Built in readFile: the picture's non-background colors in ascending int order, then
	 * Color_BACKGROUND, then the unknown gray; runfsm cycles through this order and the pencil
	 * mode paints index 0.
	 */
	int Color_Palette[] = null;

	// Hint icon & clip
	Rect hintButtonRect;
	// FSM icon & clip
	Rect fsmButtonRect;
	
	/**
	 * Input modes for a tap, numbered so that the fsm button steps from FSM_MIN up to FSM_MAX - 1
	 * and wraps; FSM_MAX itself is only the wrap point.
	 */
	static final int FSM_TOGGLE_BACKGROUND_COLOR = -1;
	static final int FSM_TOGGLE_MAIN_COLOR = 0;
	static final int FSM_MIN = -3;
	static final int FSM_CYCLE_FORWARD = -3;
	static final int FSM_CYCLE_REVERSE = -2;
	static final int FSM_MAX = 1;
	/**
	 * The background shows whether auto-solve mode is on, and the same colors fill the screen
	 * behind the completed picture.
	 */
	static final int Color_ASM_OFF = Color.CYAN;
	static final int Color_ASM_ON = Color.YELLOW;
	static final int Color_TOUCHED = Color.BLUE;
	static final int Color_MATCHED = Color.BLUE;
	static final int Color_NOMATCH = Color.RED;

	/**
	 * The current input mode, copied back to Pictures.Config.defaultFsm on every draw so the next
	 * GameView starts in it.
	 */
	private int fsm;
	private boolean fsmButtonTouched, hintButtonTouched;
	/**
	 * Color of the first cell touched in a gesture; Color.TRANSPARENT means none yet, and only
	 * cells of this color join the selection.
	 */
	private int firstTouchColor;
	/**
	 * Set when the puzzle file has a fourth line naming a region, so the puzzle covers only part
	 * of the PNG.
	 */
	private boolean isLargePuzzle;

	/**
	 * Hint descriptions already shown since the last edit, so repeated hint taps move on to new
	 * steps; cleared whenever the picture changes.
	 */
	private List<String> givenHints;
	private final Toast toast;
	/**
	 * Messages queued by background threads and shown by draw(); the copy-on-write lists let a
	 * worker append while draw() iterates and removes expired entries.
	 */
	private List<TimestampedString> generatingToast;
	private List<TimestampedString> uniquenessToast;

	/**
	 * Cancellation is cooperative: the run bodies poll Stop between units of work, so a search
	 * ends only at its next check.
	 */
	class StoppableThread extends Thread {
		public boolean Stop;

		/**
		 * Clears the flag before starting, so a thread object reused after a stop would run again.
		 */
		public void startStoppable() {
			Stop = false;
			super.start();
		}
		
		/**
		 * Sets the flag and blocks the caller, polling every 10 ms, until the thread has exited;
		 * checkUniqueSolution and forceUniqueSolution call it so only one search per slot runs at
		 * a time.
		 */
		public void stopStoppable() {
			Stop = true;
			while (isAlive()) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
			}
		}
	}

	/**
	 * Static, so a newly created GameView stops the search left running by the previous one before
	 * starting its own.
	 */
	static StoppableThread uniqueSolutionCheck = null;

	static StoppableThread uniqueSolutionForce = null;

	/**
	 * Set by the long-press runnable so the ACTION_UP that ends the long press toggles auto-solve
	 * only and does not also request a hint.
	 */
	private boolean ignoreHintButtonActionUp;

	/**
	 * -1 while unknown, running or disabled; 1 when the search found exactly one solution and 0
	 * otherwise; draw() then shows "1" or "M" in the top-left corner.
	 */
	private int solutionCount = -1;

	// line segments (x1, y1, x2, y2, ...) of the digits
	private int[][] font7segment = new int[][] {
		// 0
		{
			0, 0, 0, 2, 0, 2, 1, 2, 1, 2, 1, 0, 1, 0, 0, 0
		},
		// 1
		{
			1, 0, 1, 2
		},
		// 2
		{
			1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1, 2, 1, 2, 0, 2
		},
		// 3
		{
			0, 0, 1, 0, 1, 0, 1, 2, 1, 2, 0, 2, 0, 1, 1, 1
		},
		// 4
		{
			0, 2, 0, 1, 0, 1, 1, 1, 1, 2, 1, 0
		},
		// 5
		{
			0, 0, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1, 0, 2, 0, 2, 1, 2
		},
		// 6
		{
			0, 1, 1, 1, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, 0, 2, 0, 2, 1, 2
		},
		// 7
		{
			0, 2, 1, 2, 1, 2, 1, 0
		},
		// 8
		{
			0, 0, 0, 2, 0, 2, 1, 2, 1, 2, 1, 0, 1, 0, 0, 0, 0, 1, 1, 1
		},
		// 9
		{
			0, 0, 1, 0, 1, 0, 1, 2, 1, 2, 0, 2, 0, 2, 0, 1, 0, 1, 1, 1
		}
	};
	
	/**
	 * Created on the constructing thread; it delays mLongPressed by one second while the hint
	 * button is held and cancels it on release or when the finger leaves.
	 */
	final Handler handler;
	Runnable mLongPressed;
	
    /**
     * Loading order matters: readFile must set Color_Palette, M, N and the clues before the mode
     * clamp reads Color_Palette.length and before the uniqueness check sizes its grid. The
     * long-press runnable toggles auto-solve mode and shows its new state as a toast.
     */
    @SuppressLint("ShowToast")
	public GameView(Context context, PuzzleSource puzzleSource, String filename) {
		super(context);
		this.mLongPressed = new Runnable() {
			public void run() {
				Pictures.Config.autoSolveMode = !Pictures.Config.autoSolveMode;
				ignoreHintButtonActionUp = true;
				invalidate();
				toast.setText(getResources().getString(R.string.autoSolve)
						+ (Pictures.Config.autoSolveMode ? getResources().getString(R.string.on) : getResources().getString(R.string.off)));
				toast.show();
			}
		};
		this.handler = new Handler();
		this.puzzleSource = puzzleSource;
		this.filename = filename;
		this.wrong = BitmapFactory
				.decodeResource(getResources(), R.drawable.wrong);
		this.success = BitmapFactory
				.decodeResource(getResources(), R.drawable.end);
		this.pencil = BitmapFactory.decodeResource(getResources(),
				R.drawable.pencil);
		this.eraser = BitmapFactory.decodeResource(getResources(),
				R.drawable.eraser);
		this.forward = BitmapFactory.decodeResource(getResources(),
				R.drawable.forward);
		this.reverse = BitmapFactory.decodeResource(getResources(),
				R.drawable.reverse);
		this.hint = BitmapFactory.decodeResource(getResources(),
				R.drawable.hint);
		this.p = new Paint();
		toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
		readFile(filename);
		setOnTouchListener(this);
		// Same rule as the fsm button: with more than three palette entries only the two cycle
		// modes are offered, so a saved toggle mode falls back to cycling forward.
		if (Color_Palette.length > 3
				&& Pictures.Config.defaultFsm > FSM_CYCLE_REVERSE) {
			Pictures.Config.defaultFsm = FSM_CYCLE_FORWARD;
		}
		fsm = Pictures.Config.defaultFsm;
		// A puzzle still being generated runs its own uniqueness loop, so a second search would
		// only duplicate that work.
		if (!generating) {
			checkUniqueSolution();
		}
	}

	/**
	 * The worker cannot touch the view directly, so it reports through uniquenessToast and
	 * solutionCount and then calls postInvalidate to let draw() show the result.
	 */
	void checkUniqueSolution() {
		if (uniqueSolutionCheck != null) {
			uniqueSolutionCheck.stopStoppable();
		}
		uniqueSolutionCheck = new StoppableThread() {
	        @Override
			public void run() {
	        	solutionCount = -1;
				if (Pictures.Config.checkSolutionUniqueness) {
					// The search starts from an all-unknown grid, so only the clues decide whether
					// the solution is unique.
					int[][] auto_image = new int[M][N];
					for (int i = 0; i < M; i++) {
						for (int j = 0; j < N; j++) {
							auto_image[i][j] = Color_UNKNOWN;
						}
					}
					boolean unique = hasUniqueSolution(uniqueSolutionCheck, auto_image);
					uniquenessToast.add(new TimestampedString(unique ?
							getResources().getString(R.string.singleSolution)
							: getResources().getString(R.string.multipleSolutions),
							System.currentTimeMillis()));
					solutionCount = unique ? 1 : 0;
					postInvalidate();
				}
			}
		};
		uniqueSolutionCheck.startStoppable();
	}
	
	/**
	 * Returns true only for a count of exactly one; a stopped search returns 0 and therefore also
	 * reads as not unique. M * N bounds the guessing depth.
	 */
	boolean hasUniqueSolution(StoppableThread thread, int[][] auto_image) {
		return guesssolve(thread, M * N, auto_image) == 1;
	}
	
	/**
	 * Only checks that no cell is unknown; whether the cells fit the clues is left to
	 * isUnsolvable.
	 */
	boolean isSolved(int[][] auto_image) {
		for (int i = 0; i < M; i++) {
			for (int j = 0; j < N; j++) {
				if (auto_image[i][j] == Color_UNKNOWN) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * A step with null layouts comes from a line for which no clue layout fits the cells already
	 * decided, so the grid is a contradiction.
	 */
	boolean isUnsolvable(int[][] auto_image) {
		Vector <SolutionStep> steps = findSolutionSteps(auto_image);
		for (SolutionStep step: steps) {
			if (step.layouts == null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts solutions by depth-first search: propagate all deductions with solve(), prune
	 * contradictions, then branch on one line's candidate layouts and add up the counts of the
	 * recursive calls. Each level spends one unit of guesslevel, and a depth limit or a stop
	 * request counts as zero solutions.
	 */
	int guesssolve(StoppableThread thread, int guesslevel, int[][] auto_image) {
		int solutionCount;
		
		if (thread.Stop) {
			return 0;
		}
		solve(thread, auto_image);
		// A line that fits no layout makes even a filled picture a dead end.
		if (isUnsolvable(auto_image)) {
			Log.d("gs", "dead end");
			return 0;			
		}
		if (isSolved(auto_image)) {
			Log.d("gs", "solved");
			return 1;
		} 
		if (guesslevel == 0) {
			Log.d("gs", "reached guesslevel limit");
			return 0;			
		}
		if (thread.Stop) {
			return 0;
		}
		
		// The steps are recomputed after solve() so the layouts reflect every deduction just made.
		Vector <SolutionStep> steps = findSolutionSteps(auto_image);

		Log.d("guesssolve", "" + steps.size());
		for (SolutionStep step: steps) {
			Log.d("gs", (step.layouts != null ? step.layouts.size() : "0") + " layouts: " + step.description);
		}
		List <SolutionStep> sortedSteps = new ArrayList<SolutionStep>(steps);
		// Steps that leave nothing to guess (no layouts, or one layout besides the common cells)
		// sort last; the others sort by ascending layout count.
		Comparator<SolutionStep> comparator =
				new Comparator<SolutionStep>() {
			@Override
			public int compare(SolutionStep ss1, SolutionStep ss2) {
				return Integer.compare(guessOrder(ss1), guessOrder(ss2));
			}
			int guessOrder(SolutionStep ss) {
				return ss.layouts == null || ss.layouts.size() <= 2 ? Integer.MAX_VALUE : ss.layouts.size();
			}
		};
		// Example: a row step with 4 layouts (3 candidates plus the common-cells entry) sorts
		// ahead of a column step with 6, and a single-layout line (size 2 or less) sorts last.
		Collections.sort(sortedSteps, comparator);

		// take the step with the fewest layouts that still leaves a choice, drop its last layout
		// (the common cells) and try each remaining layout as a guess
		SolutionStep selectedStep = sortedSteps.get(0);
		// Removing from the step's own vector is harmless because findSolutionSteps builds fresh
		// steps on every call.
		selectedStep.layouts.remove(selectedStep.layouts.size() - 1);
		solutionCount = 0;
		for (int[] guess: selectedStep.layouts) {
			if (thread.Stop) {
				break;
			}
			String out = "(" + selectedStep.row + "," + selectedStep.col + ") ";
			for (int g: guess) {
				out += (g == -1 ? "0" : "1");
			}
			Log.d("guessing", out);
			// Each guess works on its own copy because solve() writes into the array, so every
			// sibling guess starts from the same state.
			int[][] guess_puzzle = new int[M][N];
			for (int i = 0; i < M; i++) {
				for (int j = 0; j < N; j++) {
					guess_puzzle[i][j] = auto_image[i][j];
				}
			}
			// A row step has col == -1 and a column step has row == -1; the guessed layout
			// overwrites that whole line.
			if (selectedStep.row == -1) {
				for (int i = 0; i < M; i++) {
					guess_puzzle[i][selectedStep.col] = guess[i];
				}
			} else if (selectedStep.col == -1) {
				for (int j = 0; j < N; j++) {
					guess_puzzle[selectedStep.row][j] = guess[j];
				}
			}
			// Example: three guesses that end in a dead end, one solution and a dead end add up to
			// 0 + 1 + 0 = 1.
			solutionCount += guesssolve(thread, guesslevel - 1, guess_puzzle);
			Log.d("gs", "solutionCount=" + solutionCount);
		}
		Log.d("gs", "solutionCount-final=" + solutionCount);
		return solutionCount;
	}
	
	/**
	 * Repeats full passes until a pass changes no cell or the thread is stopped; each pass
	 * recomputes the steps because every applied step narrows the layouts of the crossing lines.
	 */
	void solve(StoppableThread thread, int[][] auto_image) {
		boolean solving = true;
		
		while (solving && !thread.Stop) {
			Vector<SolutionStep> steps = findSolutionSteps(auto_image);
			solving = false;
			for (SolutionStep step: steps) {
				if (step.apply(auto_image)) {
					solving = true;
				}
			}
		}
	}
	
	/**
	 * Loops until the clues have exactly one solution: each failed check lowers the keep
	 * probability by 0.1 and gives every cell a fresh color from the first RandomC palette entries
	 * with probability 1 - limit, then rebuilds the clues. Example: with randomLimit 0.6 the first
	 * retry recolors about half the cells and the next about 60 percent.
	 */
	void forceUniqueSolution(final boolean verbose) {
		if (uniqueSolutionForce != null) {
			uniqueSolutionForce.stopStoppable();
		}
		uniqueSolutionForce = new StoppableThread() {
			// Messages are queued only in verbose mode; draw() shows them as a toast for two
			// seconds.
			public void sendMessage(String text) {
				if (verbose) {
					generatingToast.add(new TimestampedString(text,
							System.currentTimeMillis()));
					postInvalidate();
				}
			}
	        @Override
			public void run() {
				// Minimum priority so the long search yields the processor to the UI thread.
				setPriority(MIN_PRIORITY);
				int[][] auto_image = new int[M][N];
				boolean unique;
				float limit = Pictures.Config.randomLimit;
				while (!uniqueSolutionForce.Stop) {
					sendMessage(getResources().getString(R.string.checkingForUniqueness));
					for (int i = 0; i < M; i++) {
						for (int j = 0; j < N; j++) {
							auto_image[i][j] = Color_UNKNOWN;
						}
					}
					unique = hasUniqueSolution(uniqueSolutionForce, auto_image);
					if (unique) {
						break;
					}
					sendMessage(getResources().getString(R.string.addingMoreColoredCells));
					limit -= 0.1;
					for (int i = 0; i < M; i++) {
						for (int j = 0; j < N; j++) {
							if (Math.random() < limit) {
								continue;
							}
							int c = (int) Math.floor(Math.random()
									* Pictures.Config.RandomC);
							curr_image[i][j] = Color_Palette[c];
						}
					}
					// The uniqueness check reads rowClues and colClues, so they must match the
					// recolored picture before the next round.
					updateClues();
				}
				sendMessage(getResources().getString(R.string.finishedGeneratingRandomPuzzle));
				// New clues can need wider margins: the next draw lays the graphics out again, on
				// the UI thread once the view has its size. generating = false then lets draw() and
				// onTouch() handle the puzzle normally.
				Pictures.graphicsNeedReconfiguration = true;
				generating = false;
				postInvalidate();
			}
		};
		uniqueSolutionForce.startStoppable();
	}

	/**
	 * Draw order: background in the auto-solve color, then only progress messages while
	 * generating; otherwise messages, deferred layout, clue strips colored by the hint mode, clue
	 * bitmaps, solution count, grid lines, cells, buttons, the clue text and finally the
	 * completion overlay.
	 */
	@Override
	public void draw(Canvas canvas) {
		p.setAntiAlias(false);
		p.setStrokeWidth(0);
		p.setFilterBitmap(true);
		// draw background
		Rect RectBack = new Rect(0, 0, getWidth(), getHeight());
		if (Pictures.Config.autoSolveMode) {
			p.setColor(Color_ASM_ON);
		} else {
			p.setColor(Color_ASM_OFF);
		}
		canvas.drawRect(RectBack, p);
		//
		if (generating) {
			if (!generatingToast.isEmpty()) {
				String text = null;
				long now = System.currentTimeMillis();
				for (TimestampedString t : generatingToast) {
					// Entries younger than 2000 ms are joined with newlines into one toast; older
					// ones are removed, which is allowed during the loop because a
					// CopyOnWriteArrayList iterates over a snapshot.
					if (now - t.timestamp < 2000) {
						// The first kept message starts from an empty string and later ones get a
						// newline first, so there is no leading newline.
						text = (text != null) ? text + "\n" : "";
						text += t.data;
					} else {
						generatingToast.remove(t);
					}
				}
				if (text != null) {
					toast.setText(text);
					toast.show();
				}
			}
			return;
		}
		if (!uniquenessToast.isEmpty()) {
			String text = null;
			long now = System.currentTimeMillis();
			for (TimestampedString t : uniquenessToast) {
				if (now - t.timestamp < 2000) {
					text = (text != null) ? text + "\n" : "";
					text += t.data;
				} else {
					uniquenessToast.remove(t);
				}
			}
			if (text != null) {
				toast.setText(text);
				toast.show();
			}
		}
		// Layout needs getWidth() and getHeight(), which are known only once the view has been
		// measured, so it runs here.
		if (Pictures.graphicsNeedReconfiguration) {
			reconfigureGraphics();
		}
		// draw clue backgrounds, red unless the hint matches
		for (int i = 0; i < M; i++) {
			// Each row's clue strip spans the row's height left of the grid; it is red unless the
			// hint mode confirms the row. HINT_CLUE_MATCH compares run lists, while
			// HINT_FULL_MATCH compares cells with unknown counted as background.
			Rect r = new Rect(0, 1 + puzzleMarginTop + cellSizeY * i,
					puzzleMarginLeft, 1 + puzzleMarginTop + cellSizeY * i
							+ cellSizeY - 1);
			p.setColor(Color_NOMATCH);
			switch (Pictures.Config.hintType) {
			case HINT_CLUE_MATCH:
				boolean isClueIdentical = (rowUserClues.get(i).size() == rowClues
						.get(i).size());
				for (int j = 0; isClueIdentical
						&& (j < rowClues.get(i).size()); j++) {
					if ((rowUserClues.get(i).get(j).count != rowClues.get(i)
							.get(j).count)
							|| (rowUserClues.get(i).get(j).color != rowClues
									.get(i).get(j).color)) {
						isClueIdentical = false;
					}
				}
				if (isClueIdentical) {
					p.setColor(Color_MATCHED);
				}
				break;
			case HINT_FULL_MATCH:
				if (isIdentical(curr_image, user_image, i, 0, 1, N)) {
					p.setColor(Color_MATCHED);
				}
				break;
			default:
				break;						
			}
			canvas.drawRect(r, p);
		}
		// Same check for each column's clue strip above the grid.
		for (int i = 0; i < N; i++) {
			Rect r = new Rect(1 + puzzleMarginLeft + cellSizeX * i, 0,
					1 + puzzleMarginLeft + cellSizeX * i + cellSizeX - 1,
					puzzleMarginTop);
			p.setColor(Color_NOMATCH);
			switch (Pictures.Config.hintType) {
			case HINT_CLUE_MATCH:
				boolean isClueIdentical = (colUserClues.get(i).size() == colClues
						.get(i).size());
				for (int j = 0; isClueIdentical
						&& j < colClues.get(i).size(); j++) {
					if ((colUserClues.get(i).get(j).count != colClues.get(i)
							.get(j).count)
							|| (colUserClues.get(i).get(j).color != colClues
									.get(i).get(j).color)) {
						isClueIdentical = false;
					}
				}
				if (isClueIdentical) {
					p.setColor(Color_MATCHED);
				}
				break;
			case HINT_FULL_MATCH:
				if (isIdentical(curr_image, user_image, 0, i, M, 1)) {
					p.setColor(Color_MATCHED);
				}
				break;
			default:
				break;						
			}
			canvas.drawRect(r, p);
		}
		// end of clue backgrounds
		canvas.drawBitmap(rowCluesBitmap, 0, 1 + puzzleMarginTop, p);
		canvas.drawBitmap(colCluesBitmap, 1 + puzzleMarginLeft, 0, p);
		// Unknown cells match background, so the player need not mark empty cells: a solution row
		// [black, white] with white as background matches a user row [black, unknown].
		end = isIdentical(curr_image, user_image, 0, 0, M, N);
		// The label sits left of and above the grid corner, in the space between both clue areas.
		if (solutionCount >= 0) {
			p.setColor(Color.BLACK);
			p.setTextSize(Pictures.Config.puzzleClueSize);
			p.setTextAlign(Paint.Align.RIGHT);
			p.setAntiAlias(true);
			canvas.drawText(solutionCount == 1 ? "1" : "M", puzzleMarginLeft, puzzleMarginTop, p);
			p.setAntiAlias(false);
		}

		p.setColor(Color.BLACK);
		for (int i = 0; i < M + 1; i++) {
			canvas.drawLine(puzzleMarginLeft, puzzleMarginTop + cellSizeY * i,
					puzzleMarginLeft + N * cellSizeX + 1, puzzleMarginTop
					+ cellSizeY * i + 1, p);
		}
		for (int j = 0; j < N + 1; j++) {
			canvas.drawLine(puzzleMarginLeft + cellSizeX * j,
					puzzleMarginTop, puzzleMarginLeft + cellSizeX * j + 1,
					puzzleMarginTop + M * cellSizeY + 1, p);
		}
		p.setStyle(Paint.Style.FILL);
		// Each cell is inset one pixel from the grid lines. A decided but wrong cell shows the
		// wrong bitmap when showErrors is on, selected cells get a blue overlay at alpha 63 of
		// 255, and once solved every cell shows the solution color, so leftover unknown cells
		// appear as background.
		for (int i = 0; i < M; i++) {
			for (int j = 0; j < N; j++) {
				Rect Rectdst = new Rect(puzzleMarginLeft + 1 + cellSizeX * j,
						puzzleMarginTop + 1 + i * cellSizeY,
						puzzleMarginLeft + cellSizeX * (j + 1),
						puzzleMarginTop + cellSizeY * (i + 1)							
);
				if (Pictures.Config.showErrors
						&& !cellTouched[i][j]
						&& user_image[i][j] != Color_UNKNOWN
						&& user_image[i][j] != curr_image[i][j]) {
					canvas.drawBitmap(wrong, null, Rectdst, p);
				} else {
					p.setColor(end ? curr_image[i][j] : user_image[i][j]);
					canvas.drawRect(Rectdst, p);
					if (cellTouched[i][j]) {
						p.setColor(Color_TOUCHED);
						p.setAlpha(63);
						canvas.drawRect(Rectdst, p);
						p.setAlpha(255);						
					}
				}
			}
		}
		switch (fsm) {
		case FSM_CYCLE_REVERSE:
			canvas.drawBitmap(this.reverse, null, fsmButtonRect, p);
			break;
		case FSM_CYCLE_FORWARD:
			canvas.drawBitmap(this.forward, null, fsmButtonRect, p);
			break;
		case FSM_TOGGLE_MAIN_COLOR:
			canvas.drawBitmap(this.pencil, null, fsmButtonRect, p);
			break;
		case FSM_TOGGLE_BACKGROUND_COLOR:
			canvas.drawBitmap(this.eraser, null, fsmButtonRect, p);
			break;
		default:
			break;
		}
		// Persisting the mode here keeps Pictures.Config.defaultFsm current for the next GameView.
		Pictures.Config.defaultFsm = fsm;

		if (fsmButtonTouched) {
			p.setColor(Color_TOUCHED);
			p.setAlpha(63);
			canvas.drawRect(fsmButtonRect, p);
			p.setAlpha(255);						
		}
		
		canvas.drawBitmap(this.hint, null, hintButtonRect, p);
		if (hintButtonTouched) {
			p.setColor(Color_TOUCHED);
			p.setAlpha(63);
			canvas.drawRect(hintButtonRect, p);
			p.setAlpha(255);
		}

		p.setColor(Color.BLACK);
		p.setTextSize(Pictures.Config.puzzleClueSize);
		p.setTextAlign(Paint.Align.LEFT);
		p.setAntiAlias(true);
		// The puzzle clue is drawn in the bottom strip right of the two buttons, each buttonSize
		// wide.
		canvas.drawText(puzzleClue, 2 * Pictures.Config.buttonSize, getHeight()
				- Pictures.Config.buttonSize / 2f, p);
		p.setAntiAlias(false);

		// A solved puzzle no longer needs its random state saved but erased; a predefined puzzle's
		// name before ".txt" joins solvedPuzzles once.
		if (end) {
			Pictures.randomStateNeedsSaving = false;
			Pictures.randomStateNeedsErasing = true;
			if (puzzleSource == PuzzleSource.PREDEFINED_PUZZLE) {
				String[] newpuzzle = filename.split(".txt");
				if (!Pictures.solvedPuzzles.contains(newpuzzle[0])) {
					Pictures.solvedPuzzles.add(newpuzzle[0]);
				}
				// Scans every file in the puzzle's asset directory; those whose first line names
				// the same PNG and that have a region line are parts of this picture. After the
				// copy, the regions of unsolved parts are painted unknown gray, so the picture
				// shows only the solved parts.
				if (isLargePuzzle) {
					ArrayList<String> filesInLargePuzzle = new ArrayList<String>();
					ArrayList<Rect> regionsInLargePuzzle = new ArrayList<Rect>();
					try {
						String path = filename.substring(0,
								filename.lastIndexOf("/"));
						String[] filesInDir = getContext().getAssets().list(
								path);
						for (int i = 0; i < filesInDir.length; i++) {
							AssetManager am = getContext().getAssets();
							InputStream stream = am.open(path + "/"
									+ filesInDir[i]);
							BufferedReader br = new BufferedReader(
									new InputStreamReader(stream));
							// Puzzle files list the PNG name, the clue, the background color and
							// an optional "iStart,jStart,iEnd,jEnd" region, in that order.
							String pngName = br.readLine();
							if (pngName.equals(pictureFileName)) {
								br.readLine(); // ignore clue
								br.readLine(); // ignore background
								String regionString = br.readLine();
								if (regionString != null) {
									String[] parts = regionString.split(",");
									int iStart = Integer.parseInt(parts[0]);
									int jStart = Integer.parseInt(parts[1]);
									int iEnd = Integer.parseInt(parts[2]);
									int jEnd = Integer.parseInt(parts[3]);
									// Stored as path plus name without ".txt", the same form as
									// the names added to solvedPuzzles from filename.
									filesInLargePuzzle.add(path
											+ "/"
											+ filesInDir[i].replace(".txt", ""));
									// The region is given in rows then columns, so it becomes
									// Rect(left = jStart, top = iStart, right = jEnd, bottom =
									// iEnd), and the loops below include both ends.
									regionsInLargePuzzle.add(new Rect(jStart,
											iStart, jEnd, iEnd));
								}
							}
							br.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// setPixel needs a mutable bitmap, which copy(..., true) returns; the decoded
					// one is not.
					puzzleImage = puzzleImage.copy(Bitmap.Config.ARGB_8888, true);
					for (int i = 0; i < filesInLargePuzzle.size(); i++) {
						if (!Pictures.solvedPuzzles.contains(filesInLargePuzzle
								.get(i))) {
							Rect r = regionsInLargePuzzle.get(i);
							for (int y = r.top; y <= r.bottom; y++) {
								for (int x = r.left; x <= r.right; x++) {
									puzzleImage.setPixel(x, y, Color_UNKNOWN);
								}
							}
						}
					}
				}
			}
			// The success bitmap covers the whole view at alpha 127 of 255.
			Rect dst = new Rect(0, 0, getWidth(), getHeight());
			p.setAlpha(127);
			canvas.drawBitmap(success, null, dst, p);
			if (puzzleSource == PuzzleSource.PREDEFINED_PUZZLE
					|| puzzleSource == PuzzleSource.SAVED_PUZZLE) {
				// scaleX1, scaleY1 = screen dimensions vs. picture dimensions
				int scaleX1 = this.getWidth() / puzzleImage.getWidth();
				int scaleY1 = this.getHeight() / puzzleImage.getHeight();
				int originX = (this.getWidth() - puzzleImage.getWidth()
						* Math.min(scaleX1, scaleY1)) / 2;
				int originY = (this.getHeight() - puzzleImage.getHeight()
						* Math.min(scaleX1, scaleY1)) / 2;
				Rect dst1 = new Rect(originX, originY, originX
						+ Math.min(scaleX1, scaleY1) * puzzleImage.getWidth(),
						originY + Math.min(scaleX1, scaleY1)
								* puzzleImage.getHeight());
				// After the picture is shown, handleInterpolatedEvent ignores all further touches
				// in this view.
				ignoreTouches = true;
				if (Pictures.Config.autoSolveMode) {
					p.setColor(Color_ASM_ON);
				} else {
					p.setColor(Color_ASM_OFF);
				}
				// No filtering and DENSITY_NONE keep the scaled pixels as sharp blocks without
				// density scaling.
				p.setFilterBitmap(false);
				puzzleImage.setDensity(Bitmap.DENSITY_NONE);
				canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), p);
				canvas.drawBitmap(puzzleImage, null, dst1, p);
				p.setFilterBitmap(true);
			} else {
				// success
				canvas.drawBitmap(success, null, dst, p);
			}
			p.setAlpha(255);
		}
	}

	/**
	 * Returns the first palette index holding the color, or -1 if the color is not in the palette.
	 */
	int findColorInPalette(int curr_color) {
		for (int i = 0; i < Color_Palette.length; i++) {
			if (curr_color == Color_Palette[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Cycle modes step through Color_Palette with wraparound, background and unknown gray
	 * included, and turn a color outside the palette into unknown. Example: palette [black, red,
	 * white, gray] gives white to gray forward and black to gray backward, since (0 + 4 - 1) % 4 =
	 * 3. The eraser toggles between unknown and background, the pencil between unknown and
	 * Color_Palette[0], and any other color returns to unknown in both.
	 */
	int runfsm(int curr_color) {
		int index = findColorInPalette(curr_color);
		int newcolor = Color_UNKNOWN;
		switch (fsm) {
		case FSM_TOGGLE_BACKGROUND_COLOR:
			newcolor = (curr_color == Color_UNKNOWN ? Color_BACKGROUND
					: Color_UNKNOWN);
			break;
		case FSM_CYCLE_REVERSE:
			newcolor = (index < 0 ? Color_UNKNOWN :
				Color_Palette[(index + Color_Palette.length - 1) % Color_Palette.length]);
			break;
		case FSM_CYCLE_FORWARD:
			newcolor = (index < 0 ? Color_UNKNOWN : 
				Color_Palette[(index + 1) % Color_Palette.length]);
			break;
		case FSM_TOGGLE_MAIN_COLOR:
			newcolor = (curr_color == Color_UNKNOWN ? Color_Palette[0]
					: Color_UNKNOWN);
			break;
		}
		return newcolor;
	}

	/**
	 * Ends a gesture: clears the cell selection and both button highlights and resets
	 * firstTouchColor to no color.
	 */
	void unTouchAll() {
		for (int i = 0; i < M; i++) {
			for (int j = 0; j < N; j++) {
				cellTouched[i][j] = false;
			}
		}
		fsmButtonTouched = false;
		hintButtonTouched = false;
		firstTouchColor = Color.TRANSPARENT;
	}

	/**
	 * Needed whenever curr_image changes, as during random generation; the cached sizes feed
	 * findSolutionSteps and reconfigureGraphics.
	 */
	void updateClues() {
		rowClues = new Vector<Vector<Clue>>();
		colClues = new Vector<Vector<Clue>>();
		for (int i = 0; i < M; i++) {
			rowClues.add(calculateClues(curr_image, N, i, true));
		}
		for (int i = 0; i < N; i++) {
			colClues.add(calculateClues(curr_image, M, i, false));
		}
		rowClueSize = new int[M];
		for (int i = 0; i < M; i++) {
			rowClueSize[i] = rowClues.get(i).size();
		}
		colClueSize = new int[N];
		for (int i = 0; i < N; i++) {
			colClueSize[i] = colClues.get(i).size();
		}
	}

	/**
	 * Called after every edit; only the HINT_CLUE_MATCH strip colors read these user clues.
	 */
	void updateUserClues() {
		rowUserClues = new Vector<Vector<Clue>>();
		colUserClues = new Vector<Vector<Clue>>();
		for (int i = 0; i < M; i++) {
			rowUserClues.add(calculateClues(user_image, N, i, true));
		}
		for (int i = 0; i < N; i++) {
			colUserClues.add(calculateClues(user_image, M, i, false));
		}
	}
	
	private boolean ignoreTouches;
	
	/**
	 * Batched move samples are replayed oldest first so a fast drag touches every cell it passed,
	 * and returning true keeps the gesture's later events coming to this view.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (generating) {
			invalidate();
			return true;
		}
		for (int i = 0; i < event.getHistorySize(); i++) {
			handleSingleTouchEvent(event.getActionMasked(),
					event.getHistoricalX(i), event.getHistoricalY(i));
		}
		return handleSingleTouchEvent(event.getActionMasked(), event.getX(),
				event.getY());
	}

	/**
	 * When a move jumps more than one cell, evenly spaced points are inserted in between. Example:
	 * cellSizeX 40 and a move from x 10 to 130 gives steps = ceil(120 / 40) = 3, so points at 50
	 * and 90 come before 130. prevX and prevY are updated for every action, so a DOWN sets the
	 * start of the next move.
	 */
	public boolean handleSingleTouchEvent(int actionMasked, float x, float y) {
		if (actionMasked == MotionEvent.ACTION_MOVE) {
			float steps = (float) Math.ceil(Math.max(Math.abs(x - prevX)
					/ cellSizeX, Math.abs(y - prevY) / cellSizeY));
			for (int i = 1; i < steps; i++) {
				handleInterpolatedEvent(actionMasked, (prevX * (steps - i) + x
						* i)
						/ steps, (prevY * (steps - i) + y * i) / steps);
			}
		}
		prevX = x;
		prevY = y;
		return handleInterpolatedEvent(actionMasked, x, y);
	}

	/**
	 * Sizes the clue margins from the longest clue lists, fits the cells into the remaining space
	 * above the button strip, places the two buttons and pre-renders the clue bitmaps. It needs
	 * current clues and a measured view.
	 */
	public void reconfigureGraphics() {
		int maxRowClueSize = 0;
		for (int i = 0; i < M; i++) {
			if (maxRowClueSize < rowClueSize[i]) {
				maxRowClueSize = rowClueSize[i];
			}
		}
		int maxColClueSize = 0;
		for (int i = 0; i < N; i++) {
			if (maxColClueSize < colClueSize[i]) {
				maxColClueSize = colClueSize[i];
			}
		}
		// One bitmap per clue count from 0 to 19, indexed directly by Clue.count.
		Bitmap[] digits = new Bitmap[20];
		Paint p = new Paint();
		int clueFontSize = Pictures.Config.clueFontSize;
		p.setStrokeCap(Paint.Cap.SQUARE);
		for (int n = 0; n < digits.length; n++) {
			// Two pixels of padding on each side leave room for the 3-pixel outline stroke.
			digits[n] = Bitmap.createBitmap(clueFontSize + 4, clueFontSize + 4,
					Bitmap.Config.ARGB_8888);
			Canvas digitCanvas = new Canvas(digits[n]);
			digitCanvas.drawColor(Color.TRANSPARENT);
			// The origin moves to the bottom of the glyph and the y axis is flipped so table
			// coordinates grow upward; "1" gets no sideways shift, other single digits shift a
			// quarter width, and two-digit counts start half a width in.
			if (n == 1) {
				digitCanvas.translate(2, (clueFontSize - 1) + 2);
			} else if (n < 10) {
				digitCanvas.translate(2 + ((clueFontSize - 1) / 4f), (clueFontSize - 1) + 2);
			} else {
				digitCanvas.translate(2 + ((clueFontSize - 1) / 2f), (clueFontSize - 1) + 2);
			}
			digitCanvas.scale(1f, -1f);
			// Digits are drawn from the units digit leftward, one digit width per step. Example:
			// 12 draws its 2, moves left by clueFontSize - 1 and draws its 1.
			int x = n;
			do {
				float[] pts = new float[font7segment[x % 10].length];
				for (int s = 0; s < pts.length; s++) {
					pts[s] = font7segment[x % 10][s] * (clueFontSize - 1) / 2f;
				}
				// A 3-pixel black stroke under a 1-pixel white stroke keeps the digit readable on
				// any clue color.
				p.setColor(Color.BLACK);
				p.setStrokeWidth(3);
				digitCanvas.drawLines(pts, p);
				p.setColor(Color.WHITE);
				p.setStrokeWidth(1);
				digitCanvas.drawLines(pts, p);
				digitCanvas.translate(-(clueFontSize - 1), 0);
				x /= 10;
			} while (x > 0);
		}
		// NB that these are solutions for intercell spacing = 1
		puzzleMarginLeft = ((digits[0].getWidth() + 1) * maxRowClueSize) - 1;
		puzzleMarginTop = ((digits[0].getHeight() + 1) * maxColClueSize) - 1;
		puzzleMarginRight = 0;
		puzzleMarginBottom = 0;
		// The bottom buttonSize pixels are reserved for the buttons; squareCells uses the smaller
		// of the two sizes in both directions.
		cellSizeX = (getWidth() - puzzleMarginLeft - puzzleMarginRight) / N;
		cellSizeY = (getHeight() - puzzleMarginTop - puzzleMarginBottom - Pictures.Config.buttonSize)
				/ M;
		if (Pictures.Config.squareCells) {
			cellSizeX = cellSizeY = ((cellSizeX < cellSizeY) ? cellSizeX : cellSizeY);
		}
		// The fsm button takes the first buttonSize slot of the bottom strip and the hint button
		// the second, both inset by buttonMargin.
		this.fsmButtonRect = new Rect(
				Pictures.Config.buttonMargin,
				getHeight() - Pictures.Config.buttonSize
						+ Pictures.Config.buttonMargin,
				Pictures.Config.buttonSize - Pictures.Config.buttonMargin,
				getHeight() - Pictures.Config.buttonMargin);
		this.hintButtonRect = new Rect(
				Pictures.Config.buttonSize + Pictures.Config.buttonMargin,
				getHeight() - Pictures.Config.buttonSize
						+ Pictures.Config.buttonMargin,
				Pictures.Config.buttonSize * 2 - Pictures.Config.buttonMargin,
				getHeight() - Pictures.Config.buttonMargin);
		// Clue j of row i goes into slot j + maxRowClueSize - rowClueSize[i], so lists are
		// right-aligned against the grid, and each glyph is centered vertically in its row. Each
		// clue is a rectangle in its color with the count drawn over it.
		rowCluesBitmap = Bitmap.createBitmap(puzzleMarginLeft,
				M * cellSizeY - 1, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(rowCluesBitmap);
		p.setColor(Color.TRANSPARENT);
		c.drawPaint(p);
		for (int i = 0; i < M; i++) {
			for (int j = rowClueSize[i] - 1; j >= 0; j--) {
				Rect dst = new Rect((j + maxRowClueSize - rowClueSize[i])
						* (digits[0].getWidth() + 1),
							   (cellSizeY - digits[0].getHeight()) / 2
								+ cellSizeY * i,
								(j + maxRowClueSize - rowClueSize[i])
								* (digits[0].getWidth() + 1)
								+ digits[0].getWidth(),
								(cellSizeY - digits[0].getHeight()) / 2
								+ cellSizeY * i
								+ digits[0].getHeight());
				p.setColor(rowClues.get(i).get(j).color);
				c.drawRect(dst, p);
				p.setColor(Color.BLACK);
				c.drawBitmap(digits[rowClues.get(i).get(j).count], dst.left, dst.top, p);
			}
		}
		// Column clues are laid out the same way but stacked downward, bottom-aligned against the
		// grid and centered in each column.
		colCluesBitmap = Bitmap.createBitmap(N * cellSizeX - 1,
				puzzleMarginTop, Bitmap.Config.ARGB_8888);
		c = new Canvas(colCluesBitmap);
		p.setColor(Color.TRANSPARENT);
		c.drawPaint(p);
		for (int i = 0; i < N; i++) {
			for (int j = colClueSize[i] - 1; j >= 0; j--) {
				Rect dst = new Rect((cellSizeX - digits[0].getWidth()) / 2
						+ cellSizeX * i, (j + maxColClueSize - colClueSize[i])
						* (digits[0].getHeight() + 1),
						(cellSizeX - digits[0].getWidth()) / 2 + cellSizeX
								* i + digits[0].getWidth(), (j
								+ maxColClueSize - colClueSize[i])
								* (digits[0].getHeight() + 1)
								+ digits[0].getHeight());
				p.setColor(colClues.get(i).get(j).color);
				c.drawRect(dst, p);
				p.setColor(Color.BLACK);
				c.drawBitmap(digits[colClues.get(i).get(j).count], dst.left, dst.top, p);
			}
		}
		Pictures.graphicsNeedReconfiguration = false;
	}	
	
	/**
	 * Touches fall into three areas: fsm button, hint button and grid. A button is armed by DOWN
	 * and fires on UP only if still armed; moving onto a button clears the other selections but
	 * keeps its armed state, so a drag that started on the grid never fires it.
	 */
	public boolean handleInterpolatedEvent(int actionMasked, float x, float y) {
		if (ignoreTouches) {
			return true;
		}
		if (fsmButtonRect.contains((int) x, (int) y)) {
			handler.removeCallbacks(mLongPressed);
			if (actionMasked == MotionEvent.ACTION_MOVE) {
				boolean myState = fsmButtonTouched;
				unTouchAll();
				fsmButtonTouched = myState;
				invalidate();
			} else if (actionMasked == MotionEvent.ACTION_UP) {
				if (fsmButtonTouched) {
					// Example with four palette entries: -3 goes to -2, then -1 is clamped back to
					// -3; with three or fewer entries the mode runs -3, -2, -1, 0 and wraps at
					// FSM_MAX.
					fsm++;
					if (Color_Palette.length > 3
							&& fsm > FSM_CYCLE_REVERSE) {
						fsm = FSM_CYCLE_FORWARD;
					}
					if (fsm == FSM_MAX) {
						fsm = FSM_MIN;
					}
				}
				unTouchAll();
				invalidate();
			} else {
				fsmButtonTouched = true;
				invalidate();
			}
		} else if (hintButtonRect.contains((int) x, (int) y)) {
			if (actionMasked == MotionEvent.ACTION_MOVE) {
				// keep the pressed state of the hint button
				boolean myState = hintButtonTouched;
				unTouchAll();
				hintButtonTouched = myState;
				invalidate();
			} else if (actionMasked == MotionEvent.ACTION_UP) {
				handler.removeCallbacks(mLongPressed);
				if (hintButtonTouched && !ignoreHintButtonActionUp
						&& !isIdentical(curr_image, user_image, 0, 0, M, N)) {
					// Steps for the player's picture are sorted by difficultyScore, so
					// contradiction steps (score -1, null layouts) come first and their warning is
					// shown. Otherwise the easiest step that decides a new cell is applied to
					// user_image in auto-solve mode, or else shown as text if it was not given
					// before.
					Vector<SolutionStep> steps = findSolutionSteps(user_image);
					List <SolutionStep> sortedSteps = new ArrayList<SolutionStep>(steps);
					Comparator<SolutionStep> comparator =
					        new Comparator<SolutionStep>() {
						@Override
						public int compare(SolutionStep ss1, SolutionStep ss2) {
							return ss1.difficultyScore - ss2.difficultyScore;
						}
					};
					Collections.sort(sortedSteps, comparator);
					// Steps are applied to a copy so a hint can be probed without changing the
					// player's picture outside auto-solve mode.
					int[][] auto_image = new int[M][N];
					for (int i = 0; i < M; i++) {
						for (int j = 0; j < N; j++) {
							auto_image[i][j] = user_image[i][j];
						}
					}
					String text = null;
					for (SolutionStep step: sortedSteps) {
						if (step.layouts == null) {
							text = step.description;
							break;
						}
					}
					if (text == null) {
						for (SolutionStep step: sortedSteps) {
							if (step.apply(auto_image)) {
								if (Pictures.Config.autoSolveMode) {
									for (int i = 0; i < M; i++) {
										for (int j = 0; j < N; j++) {
											user_image[i][j] = auto_image[i][j];
										}
									}
									// Random puzzles hand their current arrays to
									// Pictures.RandomState and flag them for saving after every
									// change.
									if (puzzleSource == PuzzleSource.RANDOM_PUZZLE
											|| puzzleSource == PuzzleSource.SAVED_RANDOM_PUZZLE) {
										Pictures.RandomState.M = M; 
										Pictures.RandomState.N = N; 
										Pictures.RandomState.curr_image = curr_image;
										Pictures.RandomState.user_image = user_image;
										Pictures.randomStateNeedsSaving = true;
									}
									text = step.description;
									givenHints.clear();
									break;
								} else {
									if (!givenHints.contains(step.description)) {
										text = step.description;
										givenHints.add(text);
										break;
									}
								}
							}
						}
					}
					// No step decided anything new: either no hint exists at all or every
					// available hint has already been shown.
					if (text == null) {
						if (givenHints.isEmpty()) {
							text = getResources().getString(R.string.noMoreHintsMakeAGuess);
						} else {
							text = getResources().getString(R.string.allAvailableHintsWereGiven);
						}
					}
					toast.setText(text);
					toast.show();
				}
				ignoreHintButtonActionUp = false;
				updateUserClues();
				unTouchAll();
				invalidate();
			} else {
				hintButtonTouched = true;
				handler.postDelayed(mLongPressed, 1000);
				invalidate();
			}
		} else {
			handler.removeCallbacks(mLongPressed);
			// Touch position to cell indices; a point outside the grid clears the selection and
			// ends handling.
			int touchX = (int) ((x - puzzleMarginLeft) / cellSizeX);
			int touchY = (int) ((y - puzzleMarginTop) / cellSizeY);
			if (touchX < 0 || touchX >= N || touchY < 0 || touchY >= M) {
				unTouchAll();
				invalidate();
				return true;
			}
			// On release every selected cell gets the current mode applied; the picture changed,
			// so earlier hints become valid again and random puzzles are flagged for saving.
			if (actionMasked == MotionEvent.ACTION_UP) {
				for (int i = 0; i < M; i++) {
					for (int j = 0; j < N; j++) {
						if (cellTouched[i][j]) {
							user_image[i][j] = runfsm(user_image[i][j]);
						}
					}
				}
				givenHints.clear();
				if (puzzleSource == PuzzleSource.RANDOM_PUZZLE
						|| puzzleSource == PuzzleSource.SAVED_RANDOM_PUZZLE) {
					Pictures.RandomState.M = M; 
					Pictures.RandomState.N = N; 
					Pictures.RandomState.curr_image = curr_image;
					Pictures.RandomState.user_image = user_image;
					Pictures.randomStateNeedsSaving = true;
				}
				updateUserClues();
				unTouchAll();
				invalidate();
				return true;
			} else if (!cellTouched[touchY][touchX]) {
				// only cells with the color of the first touched cell get selected
				if (firstTouchColor == Color.TRANSPARENT) {
					// The first cell fixes the filter: starting a drag on an unknown cell selects
					// only unknown cells, so painted cells crossed on the way keep their color.
					firstTouchColor = user_image[touchY][touchX];
				}
				if (user_image[touchY][touchX] == firstTouchColor) {
					cellTouched[touchY][touchX] = true;
				}
			}
			invalidate();
		}
		return true;
	}
	
	/**
	 * Unknown and background count as the same color, so undecided cells behave like empty space
	 * in clues and comparisons.
	 */
	boolean colorsMatch(int color1, int color2) {
		return color1 == color2
				|| (color1 == Color_UNKNOWN && color2 == Color_BACKGROUND)
				|| (color2 == Color_UNKNOWN && color1 == Color_BACKGROUND);
	}

	/**
	 * Run-length encodes one line into (count, color) runs, with background and unknown as gaps.
	 * Example with W as background: [R, R, W, R, B] gives (2, R), (1, R), (1, B). A line without
	 * runs gets the single clue (0, Color_Palette[0]), which findSolutionSteps reads as an empty
	 * line.
	 */
	public Vector<Clue> calculateClues(int[][] img, int size, int index,
			boolean alongRows) {
		Vector<Clue> clues = new Vector<Clue>();
		int sameColorN = 0;
		int color = Color_UNKNOWN;
		if (alongRows) {
			for (int i = 0; i < size; i++) {
				int currColor = img[index][i];
				if (colorsMatch(currColor, color)) {
					sameColorN++;
				} else {
					if (sameColorN > 0) {
						clues.add(new Clue(sameColorN, color));
					}
					sameColorN = 1;
				}
				// A gap resets the counter, so the run that ends at it is already stored and none
				// is started.
				if (colorsMatch(currColor, Color_UNKNOWN)) {
					sameColorN = 0;
				}
				color = currColor;
			}
			if (sameColorN > 0) {
				clues.add(new Clue(sameColorN, color));
			}
			if (clues.isEmpty()) {
				clues.add(new Clue(0, Color_Palette[0]));
			}
			return clues;
		}
		// Same encoding down column index.
		for (int i = 0; i < size; i++) {
			int currColor = img[i][index];
			if (colorsMatch(currColor, color)) {
				sameColorN++;
			} else {
				if (sameColorN > 0) {
					clues.add(new Clue(sameColorN, color));
				}
				sameColorN = 1;
			}
			if (colorsMatch(currColor, Color_UNKNOWN)) {
				sameColorN = 0;
			}
			color = currColor;
		}
		if (sameColorN > 0) {
			clues.add(new Clue(sameColorN, color));
		}
		if (clues.isEmpty()) {
			clues.add(new Clue(0, Color_Palette[0]));
		}
		return clues;
	}

	/**
	 * Compares the block of M rows from start_m and N columns from start_n; the parameters shadow
	 * the fields. Unknown and background count as equal.
	 */
	public boolean isIdentical(int[][] img1, int[][] img2, int start_m,
			int start_n, int M, int N) {
		for (int i = start_m; i < start_m + M; i++) {
			for (int j = start_n; j < start_n + N; j++) {
				if (((img1[i][j] == Color_UNKNOWN)
						&& (img2[i][j] == Color_BACKGROUND))
						|| ((img2[i][j] == Color_UNKNOWN) 
								&& (img1[i][j] == Color_BACKGROUND))
								|| (img1[i][j] == img2[i][j]))
					continue;
				return false;
			}
		}
		return true;
	}

	/**
	 * One run of a line: its length and its color.
	 */
	class Clue {
		int count, color;

		public Clue(int count, int color) {
			this.count = count;
			this.color = color;
		}
	}

	/**
	 * Lists every ordered way to write addend as a sum of addendCount non-negative integers,
	 * varying the last element in the outer loop. Example: addend 2 and count 2 give [2, 0], [1,
	 * 1] and [0, 2]. findSolutionSteps uses them as the free background cells in the gaps before,
	 * between and after the runs.
	 */
	private Vector<int[]> createAddendSets(int addend, int addendCount) {
		Vector<int[]> set = new Vector<int[]>();
		int[] currentAddendSet;
		currentAddendSet = new int[addendCount];
		if (addendCount == 1) {
			currentAddendSet[0] = addend;
			// The working array is reused for every combination, so each stored set must be a
			// copy.
			set.add(currentAddendSet.clone());
		} else if (addend == 0) {
				for (int i = 0; i < addendCount; i++) {
					currentAddendSet[i] = 0;
				}
				set.add(currentAddendSet.clone());
		} else {
			for (int i = 0; i <= addend; i++) {
				currentAddendSet[addendCount - 1] = i;
				Vector<int[]> subSets = createAddendSets(addend - i,
						addendCount - 1);
				for (int[] subSet : subSets) {
					for (int j = 0; j < addendCount - 1; j++) {
						currentAddendSet[j] = subSet[j];
					}
					set.add(currentAddendSet.clone());
				}
			}
		}
		return set;
	}

	/**
	 * A single cell fixed where a row and a column meet; both row and col are set, and apply reads
	 * the value from index 0.
	 */
	class CellSolutionStep extends SolutionStep {
		CellSolutionStep(int row, int col, int difficulty, Vector<int[]> iv) {
			super(row, col, getResources().getString(R.string.theCellLocated)
					+ getResources().getString(R.string.inRow) 
					+ (row + 1)
					+ getResources().getString(R.string.and)
					+ getResources().getString(R.string.inColumn)
					+ (col + 1)
					+ getResources().getString(R.string.canBeResolvedSingular),
					difficulty, iv);
		}
	}

	/**
	 * An empty column is entirely background, with difficulty 0 so its hint comes early.
	 */
	class EmptyColSolutionStep extends SolutionStep {
		EmptyColSolutionStep(int col) {
			super(-1, col, getResources().getString(R.string.column)
					+ (col + 1) + 
					getResources().getString(R.string.isEmptyColumn), 0, null);
			Vector<int[]> iv = new Vector<int[]>();
			int[] data = new int[M];
			for (int i = 0; i < M; i++) {
				data[i] = Color_BACKGROUND;
			}
			iv.add(data.clone());
			layouts = iv;
		}
	}

	class EmptyRowSolutionStep extends SolutionStep {
		EmptyRowSolutionStep(int row) {
			super(row, -1, getResources().getString(R.string.row) + (row + 1)
					+ getResources().getString(R.string.isEmptyRow), 0, null);
			Vector<int[]> iv = new Vector<int[]>();
			int[] data = new int[N];
			for (int j = 0; j < N; j++) {
				data[j] = Color_BACKGROUND;
			}
			iv.add(data.clone());
			layouts = iv;
		}
	}

	/**
	 * Difficulty is the smaller of the undecided cell count and the clue count, plus the number of
	 * entries in iv. Example: 5 undecided cells, 2 clues and 4 entries give 2 + 4 = 6.
	 */
	class MultipleLayoutColSolutionStep extends SolutionStep {
		MultipleLayoutColSolutionStep(int col, int remaining, Vector<int[]> iv) {
			super(-1, col, (remaining > 0 ? getResources().getString(R.string.some) : getResources().getString(R.string.all))
					+ getResources().getString(R.string.cellsOfColumn) + (col + 1)
					+  getResources().getString(R.string.canBeResolvedPlural),
					Math.min(remaining, colClues.get(col).size()) + iv.size(), iv);
		}
	}

	class MultipleLayoutRowSolutionStep extends SolutionStep {
		MultipleLayoutRowSolutionStep(int row, int remaining, Vector<int[]> iv) {
			super(row, -1, (remaining > 0 ? getResources().getString(R.string.some) : getResources().getString(R.string.all))
					+ getResources().getString(R.string.cellsOfRow) + (row + 1)
					+ getResources().getString(R.string.canBeResolvedPlural),
					Math.min(remaining, rowClues.get(row).size()) + iv.size(), iv);
		}
	}

	/**
	 * Difficulty equals the clue count; a null layout becomes an all-unknown line.
	 */
	class SingleLayoutColSolutionStep extends SolutionStep {
		SingleLayoutColSolutionStep(int col, int[] data) {
			super(-1, col, getResources().getString(R.string.column)
					+ (col + 1) + getResources().getString(R.string.fullyDefinedColumn),
					colClues.get(col).size(), null);
			Vector<int[]> iv = new Vector<int[]>();
			if (data == null) {
				data = new int[M];
				for (int i = 0; i < M; i++) {
					data[i] = Color_UNKNOWN;
				}
			}
			iv.add(data.clone());
			layouts = iv;
		}
	}

	class SingleLayoutRowSolutionStep extends SolutionStep {
		SingleLayoutRowSolutionStep(int row, int[] data) {
			super(row, -1, getResources().getString(R.string.row) + (row + 1)
					+ getResources().getString(R.string.fullyDefinedRow), rowClues.get(row)
					.size(), null);
			Vector<int[]> iv = new Vector<int[]>();
			if (data == null) {
				data = new int[N];
				for (int j = 0; j < N; j++) {
					data[j] = Color_UNKNOWN;
				}
			}
			iv.add(data.clone());
			layouts = iv;
		}
	}

	/**
	 * Row steps have col == -1, column steps row == -1 and cell steps both set; null layouts mark
	 * a line that fits no layout.
	 */
	class SolutionStep {
		int row, col;
		/**
		 * for multiple layouts* step, layouts.lastElement() stores the common
		 * "forced" pixels (just as the single layout step)
		 */
		Vector<int[]> layouts;
		String description;
		int difficultyScore;
		
		SolutionStep(int row, int col, String description, int difficulty,
				Vector<int[]> iv) {
			this.row = row;
			this.col = col;
			this.description = description;
			layouts = iv;
			difficultyScore = difficulty;
		}

		/**
		 * Returns true only when some still-unknown cell has a decided value in the last layout;
		 * it then writes every decided entry into the line. Cell steps fill their single cell only
		 * if it is still unknown.
		 */
		protected boolean apply(int[][] auto_image) {
			if (layouts == null)
			{
				Log.d("row " + (row+1) + " (" + difficultyScore + ") ", description);
				return false;
			}
			if (col == -1 && row >= 0 && row < M) {
				int[] sameColors = layouts.lastElement();
				boolean solvesNothing = true;
				for (int j = 0; j < N && solvesNothing; j++) {
					if (auto_image[row][j] == Color_UNKNOWN
							&& sameColors[j] != Color_UNKNOWN) {
						solvesNothing = false;
					}
				}
				if (!solvesNothing) {
					Log.d("row " + (row+1) + " (" + difficultyScore + ") ", description);
					for (int j = 0; j < N; j++) {
						if (sameColors[j] != Color_UNKNOWN) {
							auto_image[row][j] = sameColors[j];
						}
					}
					return true;
				}
				return false;
			}
			if (row == -1 && col >= 0 && col < N) {
				int[] sameColors = layouts.lastElement();
				boolean solvesNothing = true;
				for (int i = 0; i < M && solvesNothing; i++) {
					if (auto_image[i][col] == Color_UNKNOWN
							&& sameColors[i] != Color_UNKNOWN) {
						solvesNothing = false;
					}
				}
				if (!solvesNothing) {
					Log.d("col " + (col+1) + " (" + difficultyScore + ") ", description);
					for (int i = 0; i < M; i++) {
						if (sameColors[i] != Color_UNKNOWN) {
							auto_image[i][col] = sameColors[i];
						}
					}
					return true;
				}
				return false;
			}
			if (row >= 0 && row < M && col >= 0 && col < N) {
				if (auto_image[row][col] != Color_UNKNOWN) {
					return false;
				}
				auto_image[row][col] = layouts.lastElement()[0];
				Log.d("row " + (row+1) + ", col " + (col+1) + " (" + difficultyScore + ") ", description);
				return true;
			}
			Log.d("BUG", "not a valid solution step");
			return false;
		}
	}

	/**
	 * For each line it spreads the free background cells over the clueSize + 1 gaps with
	 * createAddendSets, keeps the layouts that fit the decided cells and records the cells common
	 * to all of them. A second pass crosses row and column layouts to fix single cells.
	 */
	Vector<SolutionStep> findSolutionSteps(int[][] auto_image) {
		Vector<SolutionStep> steps = new Vector<SolutionStep>();
		Vector<SolutionStep> rowSteps = new Vector<SolutionStep>();
		Vector<SolutionStep> colSteps = new Vector<SolutionStep>();

		/** Number of background cells in each row and column */
		int[] rowBackgroundClues = new int[M];
		int[] colBackgroundClues = new int[N];
		for (int i = 0; i < M; i++) {
			rowBackgroundClues[i] = N;
			for (int j = 0; j < rowClueSize[i]; j++) {
				rowBackgroundClues[i] -= rowClues.get(i).get(j).count;
			}
		}
		for (int j = 0; j < N; j++) {
			colBackgroundClues[j] = M;
			for (int i = 0; i < colClueSize[j]; i++) {
				colBackgroundClues[j] -= colClues.get(j).get(i).count;
			}
		}

		/** Number of background cells forced between adjacent clues of the same color */
		int[] rowKnownBackgroundCells = new int[M];
		int[] colKnownBackgroundCells = new int[N];
		for (int i = 0; i < M; i++) {
			rowKnownBackgroundCells[i] = 0;
			for (int j = 1; j < rowClueSize[i]; j++) {
				if (rowClues.get(i).get(j - 1).color == rowClues.get(i).get(j).color) {
					rowKnownBackgroundCells[i]++;
				}
			}
		}
		for (int j = 0; j < N; j++) {
			colKnownBackgroundCells[j] = 0;
			for (int i = 1; i < colClueSize[j]; i++) {
				if (colClues.get(j).get(i - 1).color == colClues.get(j).get(i).color) {
					colKnownBackgroundCells[j]++;
				}
			}
		}

		/** Find steps in the rows */
		for (int i = 0; i < M; i++) {
			// A zero first clue comes only from a line without runs.
			if (rowClues.get(i).get(0).count == 0) {
				SolutionStep step = new EmptyRowSolutionStep(i);
				steps.add(step);
				continue;
			}
			Vector<int[]> addendSet = createAddendSets(
					rowBackgroundClues[i] - rowKnownBackgroundCells[i],
					rowClueSize[i] + 1);
			// if only one solution exists, then we have a "really" obvious one
			if (addendSet.size() == 1) {
				// Builds the layout run by run: its leading free cells, the forced gap when it has
				// the previous run's color, then the run; the trailing free cells close the line.
				int[] addends = addendSet.firstElement();
				int[] data = new int[N];
				int cellIndex = 0;
				for (int j = 0; j < rowClueSize[i]; j++) {
					for (int r = 0; r < addends[j]; r++) {
						data[cellIndex++] = Color_BACKGROUND;
					}
					if (j > 0
							&& rowClues.get(i).get(j - 1).color == rowClues
									.get(i).get(j).color) {
						data[cellIndex++] = Color_BACKGROUND;
					}
					for (int r = 0; r < rowClues.get(i).get(j).count; r++) {
						data[cellIndex++] = rowClues.get(i).get(j).color;
					}
				}
				for (int r = 0; r < addends[addends.length - 1]; r++) {
					data[cellIndex++] = Color_BACKGROUND;
				}
				SolutionStep step = new SingleLayoutRowSolutionStep(i,
						data.clone());
				steps.add(step);
				continue;
			}
			Vector<int[]> layouts = new Vector<int[]>();
			int[] row = new int[N];
			int[] sameColors = null;
			for (int[] addends : addendSet) {
				int cellIndex = 0;
				for (int j = 0; j < rowClueSize[i]; j++) {
					for (int r = 0; r < addends[j]; r++) {
						row[cellIndex++] = Color_BACKGROUND;
					}
					if (j > 0
							&& rowClues.get(i).get(j - 1).color == rowClues
									.get(i).get(j).color) {
						row[cellIndex++] = Color_BACKGROUND;
					}
					for (int r = 0; r < rowClues.get(i).get(j).count; r++) {
						row[cellIndex++] = rowClues.get(i).get(j).color;
					}
				}
				for (int r = 0; r < addends[addends.length - 1]; r++) {
					row[cellIndex++] = Color_BACKGROUND;
				}
				// A layout counts only if it agrees with every decided cell in this row.
				boolean inAccordance = true;
				for (int j = 0; inAccordance && j < N; j++) {
					if (auto_image[i][j] == Color_UNKNOWN) {
						continue;
					} else if (auto_image[i][j] != row[j]) {
						inAccordance = false;
					}
				}
				// sameColors keeps, at each position, the color every fitting layout shares, and
				// unknown wherever two layouts differ.
				if (inAccordance) {
					if (sameColors == null) {
						sameColors = row.clone();
					} else {
						for (int j = 0; j < N; j++) {
							if (row[j] != sameColors[j]) {
								sameColors[j] = Color_UNKNOWN;
							}
						}
					}
					layouts.add(row.clone());
				}
			}
			// No layout fits the decided cells, so the row's cells contradict its clues; the step
			// has null layouts and difficulty -1.
			if (sameColors == null) {
				SolutionStep step = new SolutionStep(i, -1,
						getResources().getString(R.string.possibleErrorRow) + (i + 1), -1, null);
				steps.add(step);
			} else {
				// Counts positions the layouts leave open; zero selects the "all cells" wording.
				int remaining = 0;
				for (int j = 0; j < N; j++) {
					if (sameColors[j] == Color_UNKNOWN) {
						remaining++;
					}
				}
				// The common cells go last, where apply and guesssolve expect them.
				layouts.add(sameColors.clone());
				SolutionStep step = new MultipleLayoutRowSolutionStep(i,
						remaining, layouts);
				steps.add(step);
				// Only multiple-layout row steps take part in the crossing pass below.
				rowSteps.add(step);
			}
		}

		/** Find steps in the cols */
		for (int j = 0; j < N; j++) {
			if (colClues.get(j).get(0).count == 0) {
				SolutionStep step = new EmptyColSolutionStep(j);
				steps.add(step);
				continue;
			}
			Vector<int[]> addendSet = createAddendSets(
					colBackgroundClues[j] - colKnownBackgroundCells[j],
					colClueSize[j] + 1);
			// if only one solution exists, then we have a "really" obvious one
			if (addendSet.size() == 1) {
				int[] addends = addendSet.firstElement();
				int[] data = new int[M];
				int cellIndex = 0;
				for (int i = 0; i < colClueSize[j]; i++) {
					for (int r = 0; r < addends[i]; r++) {
						data[cellIndex++] = Color_BACKGROUND;
					}
					if (i > 0
							&& colClues.get(j).get(i - 1).color == colClues
									.get(j).get(i).color) {
						data[cellIndex++] = Color_BACKGROUND;
					}
					for (int r = 0; r < colClues.get(j).get(i).count; r++) {
						data[cellIndex++] = colClues.get(j).get(i).color;
					}
				}
				for (int r = 0; r < addends[addends.length - 1]; r++) {
					data[cellIndex++] = Color_BACKGROUND;
				}
				SolutionStep step = new SingleLayoutColSolutionStep(j,
						data.clone());
				steps.add(step);
				continue;
			}
			Vector<int[]> layouts = new Vector<int[]>();
			int[] col = new int[M];
			int[] sameColors = null;
			for (int[] addends : addendSet) {
				int cellIndex = 0;
				for (int i = 0; i < colClueSize[j]; i++) {
					for (int r = 0; r < addends[i]; r++) {
						col[cellIndex++] = Color_BACKGROUND;
					}
					if (i > 0
							&& colClues.get(j).get(i - 1).color == colClues
									.get(j).get(i).color) {
						col[cellIndex++] = Color_BACKGROUND;
					}
					for (int r = 0; r < colClues.get(j).get(i).count; r++) {
						col[cellIndex++] = colClues.get(j).get(i).color;
					}
						
				}
				for (int r = 0; r < addends[addends.length - 1]; r++) {
					col[cellIndex++] = Color_BACKGROUND;
				}
				boolean inAccordance = true;
				for (int i = 0; inAccordance && i < M; i++) {
					if (auto_image[i][j] == Color_UNKNOWN) {
						continue;
					} else if (auto_image[i][j] != col[i]) {
						inAccordance = false;
					}
				}
				if (inAccordance) {
					if (sameColors == null) {
						sameColors = col.clone();
					} else {
						for (int i = 0; i < M; i++) {
							if (col[i] != sameColors[i]) {
								sameColors[i] = Color_UNKNOWN;
							}
						}
					}
					layouts.add(col.clone());
				}
			}
			// Same as for rows: a column with no fitting layout becomes a contradiction step.
			if (sameColors == null) {
				SolutionStep step = new SolutionStep(j, -1,
						getResources().getString(R.string.possibleErrorColumn) + (j + 1), -1, null);
				steps.add(step);
			} else {
				int remaining = 0;
				for (int i = 0; i < M; i++) {
					if (sameColors[i] == Color_UNKNOWN) {
						remaining++;
					}
				}
				layouts.add(sameColors.clone());
				SolutionStep step = new MultipleLayoutColSolutionStep(j,
						remaining, layouts);
				steps.add(step);
				colSteps.add(step);
			}
		}

		
		// For each unknown cell where a multiple-layout row meets a multiple-layout column, a
		// color counts if some row layout and some column layout both put it there; a single such
		// color fixes the cell. Example: row layouts allow red or white and column layouts only
		// white, so the cell is white.
		for (SolutionStep rowStep: rowSteps) {
			if (rowStep.layouts == null) {
				continue;
			}
			int row = rowStep.row;
			for (SolutionStep colStep: colSteps) {
				if (colStep.layouts == null) {
					continue;
				}
				int col = colStep.col;
				if (auto_image[row][col] != Color_UNKNOWN) {
					continue;
				}
				// (row, col) is still unknown: collect the colors allowed by
				// both a row layout and a column layout
				TreeSet<Integer> possibleColors = new TreeSet<Integer>();
				for (int[] rowLayout: rowStep.layouts) {
					int color = rowLayout[col];
					for (int[] colLayout: colStep.layouts) {
						if (colLayout[row] == color) {
							possibleColors.add(color);
							break;
						}
					}
				}
				// The common-cells entries hold unknown at undecided positions, so unknown can
				// match in both and is dropped here.
				possibleColors.remove(Color_UNKNOWN);
				if (possibleColors.size() != 1) {
					continue;
				}
				int[] c = new int[1];
				c[0] = possibleColors.first();
				Vector<int[]> iv = new Vector<int[]>();
				iv.add(c);
				iv.add(c); // adding it twice, or otherwise the finalization will fail
				// Difficulty is twice the combined layout count, so these harder deductions sort
				// after most line steps in the hint order.
				steps.add(new CellSolutionStep(row, col, (rowStep.layouts.size() + colStep.layouts.size()) * 2,iv));						
			}
		}
		
		return steps;
	}

	/**
	 * Reads the puzzle description and its PNG image, or creates a random puzzle
	 */
	public void readFile(String filename) {
		// Text-file sources read their lines after the switch; the random sources build everything
		// inside it. Any IOException, including an undecodable PNG, falls back to a small random
		// black-and-white puzzle, and the common tail then sets up the player's picture, clues and
		// flags.
		try {
			BufferedReader br = null;
			switch (puzzleSource) {
			case PREDEFINED_PUZZLE:
				AssetManager am = getContext().getAssets();
				InputStream stream = am.open(filename);
				br = new BufferedReader(new InputStreamReader(stream));
				break;
			case SAVED_PUZZLE:
				br = new BufferedReader(new FileReader(new File(getContext().getFilesDir() + "/" + filename)));
				break;
			case RANDOM_PUZZLE:
				// The random palette is black plus RandomC - 2 fully saturated hues at the centers
				// of equal sectors. Example: RandomC 5 gives hues 60, 180 and 300 degrees.
				puzzleClue = getResources().getString(R.string.randomWord);
				Color_BACKGROUND = Color.WHITE;
				TreeSet<Integer> colorPaletteSetRandom = new TreeSet<Integer>();
				colorPaletteSetRandom.add(Color.BLACK);
				for (int c = 0; c < Pictures.Config.RandomC - 2; c++) {
					float[] hsv = new float[3];
					hsv[0] = (c + 0.5f) * (360f / (Pictures.Config.RandomC - 2));
					hsv[1] = 1.0f;
					hsv[2] = 1.0f;
					colorPaletteSetRandom.add(Color.HSVToColor(hsv));
				}
				// Background is removed and appended so it follows the picture colors, with the
				// unknown gray appended after it.
				colorPaletteSetRandom.remove(Color_BACKGROUND);
				LinkedHashSet<Integer> colorPaletteSet = new LinkedHashSet<Integer>(
						colorPaletteSetRandom);
				colorPaletteSet.add(Color_BACKGROUND);
				Color_UNKNOWN = furthestColor(colorPaletteSet);
				colorPaletteSet.add(Color_UNKNOWN);
				Color_Palette = new int[colorPaletteSet.size()];
				int j = 0;
				for (int c : colorPaletteSet) {
					Color_Palette[j++] = c;
				}
				M = Pictures.Config.RandomM;
				N = Pictures.Config.RandomN;
				curr_image = new int[M][N];
				for (int i = 0; i < M; i++) {
					for (j = 0; j < N; j++) {
						// Each cell is background with probability randomLimit, otherwise one of
						// the first RandomC palette entries.
						if (Math.random() < Pictures.Config.randomLimit) {
							curr_image[i][j] = Color_BACKGROUND;
						} else {
							int c = (int) Math.floor(Math.random()
									* Pictures.Config.RandomC);
							curr_image[i][j] = Color_Palette[c];
						}
					}
				}
				break;
			case SAVED_RANDOM_PUZZLE:
				puzzleClue = getResources().getString(R.string.randomWord);
				Color_BACKGROUND = Color.WHITE;
				// The palette is rebuilt from the colors of the restored solution.
				TreeSet<Integer> colorPaletteSetFromRS = new TreeSet<Integer>();
				for (int i = 0; i < Pictures.RandomState.M; i++) {
					for (j = 0; j < Pictures.RandomState.N; j++) {
						colorPaletteSetFromRS
								.add(Pictures.RandomState.curr_image[i][j]);
					}
				}
				colorPaletteSetFromRS.remove(Color_BACKGROUND);
				LinkedHashSet<Integer> colorPaletteSet2 = new LinkedHashSet<Integer>(
						colorPaletteSetFromRS);
				colorPaletteSet2.add(Color_BACKGROUND);
				Color_UNKNOWN = furthestColor(colorPaletteSet2);
				colorPaletteSet2.add(Color_UNKNOWN);
				Color_Palette = new int[colorPaletteSet2.size()];
				j = 0;
				for (int c : colorPaletteSet2) {
					Color_Palette[j++] = c;
				}
				M = Pictures.RandomState.M;
				N = Pictures.RandomState.N;
				curr_image = Pictures.RandomState.curr_image;
				user_image = Pictures.RandomState.user_image;
				// The saved unknown gray may not be this palette's: such cells become unknown.
				for (int i = 0; i < M; i++) {
					for (j = 0; j < N; j++) {
						if (findColorInPalette(user_image[i][j]) < 0) {
							user_image[i][j] = Color_UNKNOWN;
						}
					}
				}
				break;
			default:
				break;
			}
			// File lines: PNG name, clue text, background color as a decimal int, and an optional
			// region "iStart,jStart,iEnd,jEnd" with inclusive picture rows and columns.
			if (br != null) {
				pictureFileName = br.readLine();
				puzzleClue = br.readLine();
				Color_BACKGROUND = Integer.parseInt(br.readLine());
				String regionString = br.readLine();
				int puzzleStartI = 0, puzzleStartJ = 0, puzzleEndI = 0, puzzleEndJ = 0;
				if (regionString != null) {
					String[] parts = regionString.split(",");
					puzzleStartI = Integer.parseInt(parts[0]);
					puzzleStartJ = Integer.parseInt(parts[1]);
					puzzleEndI = Integer.parseInt(parts[2]);
					puzzleEndJ = Integer.parseInt(parts[3]);
					isLargePuzzle = true;
				}
				br.close();

				InputStream pngStream = null;
				switch (puzzleSource) {
				case PREDEFINED_PUZZLE:
					pngStream = getContext().getAssets().open(
							"puzzles/" + pictureFileName);
					break;
				case SAVED_PUZZLE:
					pngStream = new FileInputStream(new File(getContext().getFilesDir() + "/" + pictureFileName));
					break;
				default:
					break;
				}
				// Decoding to ARGB_8888 without dithering keeps the pixel colors exactly as
				// stored, since the palette and clues are built from them.
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inDither = false;
				opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
				puzzleImage = BitmapFactory.decodeStream(pngStream, null, opt);
				// A PNG that cannot be decoded counts as a file that cannot be read.
				if (puzzleImage == null) {
					pngStream.close();
					throw new IOException(pictureFileName);
				}
				// The whole picture is first copied row by row into curr_image.
				M = puzzleImage.getHeight();
				N = puzzleImage.getWidth();
				curr_image = new int[M][N];
				for (int i = 0; i < M; i++) {
					puzzleImage.getPixels(curr_image[i], 0, N, 0, i, N, 1);
				}
				// For a region, M and N shrink to its size and its rows are copied over the start
				// of curr_image, so [0..M-1][0..N-1] holds the region. Example: region 0,10,9,19
				// takes a 10x10 block from columns 10 to 19.
				if (isLargePuzzle) {
					M = puzzleEndI - puzzleStartI + 1;
					N = puzzleEndJ - puzzleStartJ + 1;
					for (int i = puzzleStartI; i <= puzzleEndI; i++) {
						puzzleImage.getPixels(curr_image[i - puzzleStartI], 0,
								N, puzzleStartJ, i, N, 1);
					}
				}
				TreeSet<Integer> colorPaletteSetFromPNG = new TreeSet<Integer>();
				for (int i = 0; i < M; i++) {
					for (int j = 0; j < N; j++) {
						colorPaletteSetFromPNG.add(curr_image[i][j]);
					}
				}
				colorPaletteSetFromPNG.remove(Color_BACKGROUND);
				LinkedHashSet<Integer> colorPaletteSet = new LinkedHashSet<Integer>(
						colorPaletteSetFromPNG);
				colorPaletteSet.add(Color_BACKGROUND);
				Color_UNKNOWN = furthestColor(colorPaletteSet);
				colorPaletteSet.add(Color_UNKNOWN);
				Color_Palette = new int[colorPaletteSet.size()];
				int j = 0;
				for (int c : colorPaletteSet) {
					Color_Palette[j++] = c;
				}
				pngStream.close();
			}
		} catch (IOException e) {
			// The clue shows the exception text, and the fallback grid has 4 to 10 rows and 3 to 5
			// columns.
			puzzleClue = "random(" + e + ")";
			Color_BACKGROUND = Color.WHITE;
			LinkedHashSet<Integer> colorPaletteSet = new LinkedHashSet<Integer>();
			colorPaletteSet.add(Color.BLACK);
			colorPaletteSet.add(Color_BACKGROUND);
			Color_UNKNOWN = furthestColor(colorPaletteSet);
			colorPaletteSet.add(Color_UNKNOWN);
			Color_Palette = new int[colorPaletteSet.size()];
			int j = 0;
			for (int c : colorPaletteSet) {
				Color_Palette[j++] = c;
			}
			M = (int) (Math.random() * 7) + 4;
			N = (int) (Math.random() * 3) + 3;
			curr_image = new int[M][N];
			for (int i = 0; i < M; i++) {
				for (j = 0; j < N; j++) {
					if (Math.random() < Pictures.Config.randomLimit) {
						curr_image[i][j] = Color_BACKGROUND;
					} else {
						curr_image[i][j] = Color_Palette[0];
					}
				}
			}
			e.printStackTrace();
		}
		// A restored random puzzle keeps its saved user_image; every other source starts all
		// unknown.
		if (puzzleSource != PuzzleSource.SAVED_RANDOM_PUZZLE) {
			user_image = new int[M][N];
			for (int i = 0; i < M; i++) {
				for (int j = 0; j < N; j++) {
					user_image[i][j] = Color_UNKNOWN;
				}
			}
		}
		updateClues();
		updateUserClues();
		givenHints = new ArrayList<String>();
		uniquenessToast = new CopyOnWriteArrayList<GameView.TimestampedString>();
		// A random puzzle that must have a unique solution is generated in the background;
		// meanwhile generating makes draw() and onTouch() stand aside.
		if (puzzleSource == PuzzleSource.RANDOM_PUZZLE && !Pictures.Config.allowMultipleSolutions) {
			// Generation is refused above the cell limit because each uniqueness search can take long.
			if (M * N > Pictures.UNIQUE_SOLUTION_CELL_LIMIT) {
				toast.setText(getResources().getString(R.string.notGeneratingRandomPuzzle) + Pictures.UNIQUE_SOLUTION_CELL_LIMIT 
						+ getResources().getString(R.string.takesMuchTime));
				toast.show();							
			} else {
				toast.setText(getResources().getString(R.string.generatingRandomPuzzle));
				toast.show();
				generating = true;
				generatingToast = new CopyOnWriteArrayList<GameView.TimestampedString>();
				generatingToast.add(new TimestampedString(getResources().getString(R.string.generatingRandomPuzzle),
						System.currentTimeMillis()));
				forceUniqueSolution(true);
			}
		}
		// Sized only now, because M and N are final here.
		cellTouched = new boolean[M][N];
		for (int i = 0; i < M; i++) {
			for (int j = 0; j < N; j++) {
				cellTouched[i][j] = false;
			}
		}		
		// Forces the first draw to lay out the graphics for this puzzle.
		Pictures.graphicsNeedReconfiguration = true;
	}

	/**
	 * Euclidean length of an RGB difference vector.
	 */
	double hypot3int(int x, int y, int z) {
		return Math.sqrt((double) x * (double) x + (double) y * (double) y
				+ (double) z * (double) z);
	}

	/**
	 * Tests the grays 64 to 191 and scores each by the sum of inverse RGB distances to the palette
	 * and the four UI colors, adding 1024 for an exact match. The lowest score wins, ties going to
	 * the later, lighter gray because of <=; 0xff888888 remains only if every gray scores above
	 * 1024.
	 */
	private int furthestColor(LinkedHashSet<Integer> colorPaletteSet) {
		// pick the gray that is least "attracted" by the palette and UI colors
		float minVoltage = 1024; // big voltage
		int furthestColor = 0xff888888;
		LinkedHashSet<Integer> local = new LinkedHashSet<Integer>(colorPaletteSet);
		local.add(Color.BLUE);
		local.add(Color.RED);
		local.add(Color.CYAN);
		local.add(Color.YELLOW);
		for (int v = 64; v < 192; v++) {
			int r = v, g = v, b = v;
			float totalVoltage = 0;
			for (int color : local) {
				double d = hypot3int(r - Color.red(color), g
						- Color.green(color), b - Color.blue(color));
				if (d > 0) {
					totalVoltage += 1.0 / d; // inverse distance
				} else {
					totalVoltage += 1024; // big voltage penalty
				}
			}
			if (totalVoltage <= minVoltage) {
				minVoltage = totalVoltage;
				furthestColor = r << 16 | g << 8 | b;
			}
		}
		// The loop assembles only the RGB bits, so full alpha is added afterwards.
		furthestColor |= 0xff << 24; // add alpha channel
		return furthestColor;
	}

	/**
	 * A message with its creation time, so draw() can drop it after two seconds.
	 */
	class TimestampedString {
		public TimestampedString(String data, long timestamp) {
			this.data = data;
			this.timestamp = timestamp;
		}

		String data;
		long timestamp;
	}
}
