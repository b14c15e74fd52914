/*
 * Provides an Android view where the user paints a grid picture for a puzzle and manages it
 * through a row of five icon buttons. The grid lives in user_image (M rows by N columns of ARGB
 * ints), which draw paints along with a red tint over selected cells and pressed buttons. Touches
 * go from onTouch through handleSingleTouchEvent, which fills in skipped points, to
 * handleInterpolatedEvent. That method either arms a button or selects cells, then on release runs
 * the armed button's action or cycles the selected cells through the palette. The crop, mirror,
 * invert and open actions rewrite the grid, and save writes it to a text file plus a PNG in app
 * storage.
 */
package com.cylelia.picturequest;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;

public class EditorView extends View implements View.OnTouchListener {

	/**
	 * Cell colors cycle through this order on each release; after WHITE, the last entry, comes
	 * BLACK again.
	 */
	static final int[] predefinedPalette = { Color.BLACK, Color.RED,
		Color.GREEN, Color.YELLOW, Color.BLUE, Color.MAGENTA, Color.CYAN,
		Color.WHITE };

	/**
	 * Palette used by findColorInPalette and by the color cycle; the constructor points it at
	 * predefinedPalette.
	 */
	private int[] Color_Palette = null;

	/**
	 * Tint laid over selected cells and pressed buttons.
	 */
	static final int Color_TOUCHED = Color.RED;
	/**
	 * Picture pixels as ARGB ints, indexed [row][column]. Its size must always match M and N, so
	 * every method that changes M or N also replaces this array and cellTouched.
	 */
	private int[][] user_image;
	/**
	 * Cells selected in the current gesture; cleared by unTouchAll and reallocated whenever the
	 * grid is resized.
	 */
	private boolean[][] cellTouched;

	/**
	 * M is the row count and N the column count; both divide the drawable area into cell sizes.
	 */
	private int M, N;
	/**
	 * Color of the first cell touched in a gesture, with 0 meaning none yet; during the drag, only
	 * cells of this color get selected.
	 */
	private int firstTouchColor = 0;

	private Paint p = new Paint();
	private String pictureFileName = "";
	private String puzzleClue = "";
	
	/**
	 * Icons are decoded once when the view is built and scaled into their button rectangles on
	 * every draw.
	 */
	private Bitmap save = BitmapFactory.decodeResource(getResources(),
			R.drawable.save);
	private Bitmap cut = BitmapFactory.decodeResource(getResources(),
			R.drawable.cut);
	private Bitmap invert = BitmapFactory.decodeResource(getResources(),
			R.drawable.invert);
	private Bitmap sym = BitmapFactory.decodeResource(getResources(),
			R.drawable.symmetry);
	private Bitmap open = BitmapFactory.decodeResource(getResources(),
			R.drawable.openfile);

	/**
	 * Each flag is set while a finger is on its button, and it makes the release run that button's
	 * action.
	 */
	private boolean saveButtonTouched;
	private boolean cutButtonTouched;
	private boolean invertButtonTouched;
	private boolean symButtonTouched;
	private boolean openButtonTouched;

	/**
	 * Position of the last handled point, used as the start when interpolating the next move.
	 */
	private float prevX, prevY;
	static final String defaultSavedPuzzleFilename = "mypuzzle";

	public EditorView(Context context) {
		super(context);
		// Registering itself as listener means all input reaches onTouch.
		setOnTouchListener(this);
		M = Pictures.Config.puzzleRows;
		N = Pictures.Config.puzzleCols;
		// Both arrays must exist before unTouchAll, which walks cellTouched using M and N.
		user_image = new int[M][N];
		cellTouched = new boolean[M][N];
		for (int i = 0; i < M; i++)
			for (int j = 0; j < N; j++)
				user_image[i][j] = Color.WHITE;
		Color_Palette = predefinedPalette;
		unTouchAll();
	}

	@Override
	public void draw(Canvas canvas) {

		p.setAntiAlias(false);
		p.setStrokeWidth(0);
		p.setFilterBitmap(true);

		// Cell width is the space between the horizontal margins split over N columns. Height is
		// the space between the vertical margins, less the bottom button row, split over M rows.
		// For example, width 480 with margins 10 and 10 and N of 10 gives 46. The touch handlers
		// repeat this formula, so hit tests line up with what is drawn.
		int cellSizeX = (getWidth() - Pictures.Config.puzzleMarginLeft - Pictures.Config.puzzleMarginRight)
				/ N;
		int cellSizeY = (getHeight() - Pictures.Config.puzzleMarginTop
				- Pictures.Config.puzzleMarginBottom - Pictures.Config.buttonSize)
				/ M;

		// Square cells use the smaller size on both axes, leaving spare room at the right or
		// bottom.
		if (Pictures.Config.squareCells)
			cellSizeX = cellSizeY = Math.min(cellSizeX, cellSizeY);

		Rect RectBack = new Rect(0, 0, getWidth(), getHeight());
		p.setColor(Color.CYAN);
		canvas.drawRect(RectBack, p);

		// Drawing grid
		p.setColor(Color.BLACK);
		p.setStyle(Paint.Style.FILL);

		// M+1 horizontal and N+1 vertical lines frame every cell.
		for (int i = 0; i < M + 1; i++)
			canvas.drawLine(Pictures.Config.puzzleMarginLeft, Pictures.Config.puzzleMarginTop + cellSizeY
					* i, Pictures.Config.puzzleMarginLeft + N * cellSizeX + 1, Pictures.Config.puzzleMarginTop + cellSizeY
					* i + 1, p);

		for (int j = 0; j < N + 1; j++)
			canvas.drawLine(Pictures.Config.puzzleMarginLeft + cellSizeX * j, Pictures.Config.puzzleMarginTop,
					Pictures.Config.puzzleMarginLeft + cellSizeX * j + 1, Pictures.Config.puzzleMarginTop + M
							* cellSizeY + 1, p);

		// Painting the cells
		for (int i = 0; i < M; i++)
			for (int j = 0; j < N; j++) {
				// Each cell rectangle starts one pixel inside its left and top grid lines so the
				// lines stay visible.
				Rect Rectdst = new Rect(Pictures.Config.puzzleMarginLeft + 1 + cellSizeX * j, Pictures.Config.puzzleMarginTop + 1
						+ cellSizeY * i, Pictures.Config.puzzleMarginLeft + (j + 1) * cellSizeX, Pictures.Config.puzzleMarginTop
						+ (i + 1) * cellSizeY);
				p.setColor(user_image[i][j]);
				canvas.drawRect(Rectdst, p);
				if (cellTouched[i][j]) {
					p.setColor(Color_TOUCHED);
					// setColor resets alpha to opaque, so alpha is lowered afterwards to lay a
					// translucent red over the cell's color. It goes back to 255 because the same
					// paint later draws the button bitmaps, which would otherwise come out faded.
					p.setAlpha(63);
					canvas.drawRect(Rectdst, p);
					p.setAlpha(255);
				}
			}

		// Draw buttons

		Rect btnSave = new Rect(getWidth() - Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getHeight()
				- Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getWidth() - Pictures.Config.buttonMargin,
				getHeight() - Pictures.Config.buttonMargin);

		// Buttons sit in a row along the bottom right, each one buttonSize wide and inset by
		// buttonMargin: save at the far right, then cut, invert, symmetry and open moving left.
		// handleInterpolatedEvent rebuilds the same rectangles for hit testing.
		canvas.drawBitmap(save, null, btnSave, p);

		Rect btnCut = new Rect(getWidth() - Pictures.Config.buttonSize * 2 + Pictures.Config.buttonMargin, getHeight()
				- Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getWidth() - Pictures.Config.buttonMargin
				- Pictures.Config.buttonSize, getHeight() - Pictures.Config.buttonMargin);

		canvas.drawBitmap(cut, null, btnCut, p);

		Rect btnInvert = new Rect(getWidth() - Pictures.Config.buttonSize * 3 + Pictures.Config.buttonMargin, getHeight()
				- Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getWidth() - Pictures.Config.buttonMargin
				- Pictures.Config.buttonSize * 2, getHeight() - Pictures.Config.buttonMargin);

		canvas.drawBitmap(invert, null, btnInvert, p);

		Rect btnSym = new Rect(getWidth() - Pictures.Config.buttonSize * 4 + Pictures.Config.buttonMargin, getHeight()
				- Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getWidth() - Pictures.Config.buttonMargin
				- Pictures.Config.buttonSize * 3, getHeight() - Pictures.Config.buttonMargin);

		canvas.drawBitmap(sym, null, btnSym, p);

		Rect btnOpen = new Rect(getWidth() - Pictures.Config.buttonSize * 5 + Pictures.Config.buttonMargin, getHeight()
				- Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getWidth() - Pictures.Config.buttonMargin
				- Pictures.Config.buttonSize * 4, getHeight() - Pictures.Config.buttonMargin);
		canvas.drawBitmap(open, null, btnOpen, p);

		// Highlight pressed button(s)

		if (saveButtonTouched) {
			// Pressed buttons get the same translucent overlay as selected cells, drawn after the
			// icons so it sits on top.
			p.setColor(Color_TOUCHED);
			p.setAlpha(63);
			canvas.drawRect(btnSave, p);
			p.setAlpha(255);
		}

		if (cutButtonTouched) {
			p.setColor(Color_TOUCHED);
			p.setAlpha(63);
			canvas.drawRect(btnCut, p);
			p.setAlpha(255);
		}

		if (invertButtonTouched) {
			p.setColor(Color_TOUCHED);
			p.setAlpha(63);
			canvas.drawRect(btnInvert, p);
			p.setAlpha(255);
		}

		if (symButtonTouched) {
			p.setColor(Color_TOUCHED);
			p.setAlpha(63);
			canvas.drawRect(btnSym, p);
			p.setAlpha(255);
		}

		if (openButtonTouched) {
			p.setColor(Color_TOUCHED);
			p.setAlpha(63);
			canvas.drawRect(btnOpen, p);
			p.setAlpha(255);
		}
	}

	/**
	 * Returns the index of an exact ARGB match in the palette, or -1 when the color is absent, for
	 * example a color taken from an opened PNG.
	 */
	int findColorInPalette(int c) {
		for (int i = 0; i < Color_Palette.length; i++)
			if (c == Color_Palette[i])
				return i;
		return -1;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Batched historical points are replayed oldest first, before the current one, so each
		// step interpolates from the point just before it; all of them carry the event's current
		// action.
		for (int i = 0; i < event.getHistorySize(); i++){
			handleSingleTouchEvent( event.getActionMasked(), event.getHistoricalX(i),  event.getHistoricalY(i));
		}
		return handleSingleTouchEvent( event.getActionMasked(), event.getX(),  event.getY());
	}

	/**
	 * Only moves are interpolated; a down or up just records the position, so the next move starts
	 * from where the finger landed.
	 */
	public boolean handleSingleTouchEvent( int action, float x, float y) 
	{
		if( action == MotionEvent.ACTION_MOVE) {
			int cellSizeX = (getWidth() - Pictures.Config.puzzleMarginLeft - Pictures.Config.puzzleMarginRight)
					/ N;
			int cellSizeY = (getHeight() - Pictures.Config.puzzleMarginTop
					- Pictures.Config.puzzleMarginBottom - Pictures.Config.buttonSize)
					/ M;
			if (Pictures.Config.squareCells)
				cellSizeX = cellSizeY = Math.min(cellSizeX, cellSizeY);
			// Interpolate intermediate points so fast moves don't skip cells
			float movement = (float) Math.ceil(Math.max(Math.abs(x - prevX) / cellSizeX, Math.abs(y - prevY) / cellSizeY));
			// movement is the number of cells crossed on the larger axis, rounded up, and the loop
			// adds movement-1 evenly spaced points in between. For example, a move from x 10 to
			// 100 with 30-pixel cells gives 3, adding points at x 40 and 70. A move inside one
			// cell gives 1 and adds none.
			for( int j = 1; j < movement; j++)
				handleInterpolatedEvent( action, (j * x + prevX * (movement - j)) / movement, (j * y + prevY * (movement - j)) / movement);
		}
		prevX = x;
		prevY = y;
		return handleInterpolatedEvent( action, x, y);
	}

	/**
	 * Buttons are tested before the grid, and each hit returns at once. A press or move inside a
	 * button arms its flag. A release runs the action only if that flag was armed, so lifting on a
	 * button the gesture never pressed does nothing, and every release clears all selection.
	 */
	public boolean handleInterpolatedEvent( int actionMasked, float x, float y) {
		//Save changes
		Rect btnSave = new Rect(getWidth() - Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getHeight()
				- Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getWidth() - Pictures.Config.buttonMargin,
				getHeight() - Pictures.Config.buttonMargin);
		if (btnSave.contains((int) x, (int) y)) {
			if (actionMasked == MotionEvent.ACTION_UP) {
				if (saveButtonTouched)
					saveAtFile();
				// unTouchAll runs after the action so the cleared selection matches any grid the
				// action built, and invalidate redraws it.
				unTouchAll();
				invalidate();
			} else {
				saveButtonTouched = true;
				invalidate();
			}
			return true;
		}

		//Cut
		Rect btnCut = new Rect(getWidth() - Pictures.Config.buttonSize * 2 + Pictures.Config.buttonMargin, getHeight()
				- Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getWidth() - Pictures.Config.buttonMargin
				- Pictures.Config.buttonSize, getHeight() - Pictures.Config.buttonMargin);
		if (btnCut.contains((int) x, (int) y)) {
			if (actionMasked == MotionEvent.ACTION_UP) {
				if (cutButtonTouched)
					shrink();
				unTouchAll();
				invalidate();
			} else {
				cutButtonTouched = true;
				invalidate();
			}
			return true;
		}

		//Invert
		Rect btnInvert = new Rect(getWidth() - Pictures.Config.buttonSize * 3 + Pictures.Config.buttonMargin, getHeight()
				- Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getWidth() - Pictures.Config.buttonMargin
				- Pictures.Config.buttonSize * 2, getHeight() - Pictures.Config.buttonMargin);
		if (btnInvert.contains((int) x, (int) y)) {
			if (actionMasked == MotionEvent.ACTION_UP) {
				if (invertButtonTouched)
					invert();
				// invert requests no redraw of its own, so this invalidate is what shows the
				// inverted picture.
				unTouchAll();
				invalidate();
			} else {
				invertButtonTouched = true;
				invalidate();
			}
			return true;
		}
		//Symmetry
		Rect btnSym = new Rect(getWidth() - Pictures.Config.buttonSize * 4 + Pictures.Config.buttonMargin, getHeight()
				- Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getWidth() - Pictures.Config.buttonMargin
				- Pictures.Config.buttonSize * 3, getHeight() - Pictures.Config.buttonMargin);
		if (btnSym.contains((int) x, (int) y)) {
			if (actionMasked == MotionEvent.ACTION_UP) {
				if (symButtonTouched)
					symmetry();
				unTouchAll();
				invalidate();
			} else {
				symButtonTouched = true;
				invalidate();
			}
			return true;
		}
		//Open
		Rect btnOpen = new Rect(getWidth() - Pictures.Config.buttonSize * 5 + Pictures.Config.buttonMargin, getHeight()
				- Pictures.Config.buttonSize + Pictures.Config.buttonMargin, getWidth() - Pictures.Config.buttonMargin
				- Pictures.Config.buttonSize * 4, getHeight() - Pictures.Config.buttonMargin);
		if (btnOpen.contains((int) x, (int) y)) {
			if (actionMasked == MotionEvent.ACTION_UP) {
				if (openButtonTouched)
					openFile();
				unTouchAll();
				invalidate();
			} else {
				openButtonTouched = true;
				invalidate();
			}
			return true;
		}
		//Get cell
		int cellSizeX = (getWidth() - Pictures.Config.puzzleMarginLeft - Pictures.Config.puzzleMarginRight)
				/ N;
		int cellSizeY = (getHeight() - Pictures.Config.puzzleMarginTop
				- Pictures.Config.puzzleMarginBottom - Pictures.Config.buttonSize)
				/ M;
		if (Pictures.Config.squareCells)
			cellSizeX = cellSizeY = Math.min(cellSizeX, cellSizeY);
		// Float division then truncation turns the point into column touchX and row touchY. Values
		// outside 0..N-1 or 0..M-1 clear every selection and armed button, so dragging off the
		// grid cancels the gesture. A point less than one cell left of or above the grid truncates
		// to 0 and still counts as inside.
		int touchX = (int) (((x - Pictures.Config.puzzleMarginLeft) / cellSizeX));
		int touchY = (int) (((y - Pictures.Config.puzzleMarginTop) / cellSizeY));
		if (touchX < 0 || touchX >= N || touchY < 0 || touchY >= M) {
			unTouchAll();
			invalidate();
		} else {
			//Cycle color of touched cells
			if (actionMasked == MotionEvent.ACTION_UP) {
				// A release on the grid advances every selected cell one palette step: BLACK
				// (index 0) becomes RED, WHITE (index 7) wraps to BLACK, and a color missing from
				// the palette becomes WHITE.
				for (int i = 0; i < M; i++)
					for (int j = 0; j < N; j++)
						if (cellTouched[i][j]) {
							int colorIndex = findColorInPalette(user_image[i][j]);
							if (colorIndex < 0)
								user_image[i][j] = Color.WHITE;
							else
								user_image[i][j] = Color_Palette[(colorIndex + 1)
										% Color_Palette.length];
						}
				unTouchAll();
				invalidate();
			} else {
				//Select cells to change
				if (!cellTouched[touchY][touchX]) {
					// The first cell reached fixes firstTouchColor; after that a cell is added
					// only if it has that same color, so a stroke changes just the matching cells
					// it crosses.
					if (firstTouchColor == 0)
						firstTouchColor = user_image[touchY][touchX];
					if (user_image[touchY][touchX] == firstTouchColor) {
						cellTouched[touchY][touchX] = true;
					}
				}
				invalidate();
			}
		}
		return true;
	}

	void openFile(){
		// Lists the app's files directory and keeps names containing .txt, the descriptions
		// written by saveAtFile; the picker shows them without the extension.
		File[] files = getContext().getFilesDir().listFiles(); 
		ArrayList<String> fls = new ArrayList<String>(); 

		for(File f : files){ 
			String[] filesplit = f.toString().split("files/"); 
			if(filesplit[1].contains(".txt"))
				fls.add(filesplit[1]); 
		}
		
		CharSequence[] items = new CharSequence[fls.size()];

		for(int i = 0; i<fls.size();i++){
			items[i]=fls.get(i).replace(".txt", ""); 
		}
		
		// The picker screen is a scrolling table holding a title and one radio button per
		// description, plus a notice when there are none.
		ScrollView sv = new ScrollView(getContext());
		TableLayout tl = new  TableLayout(getContext());
		TextView title = new TextView(getContext());
		RadioGroup rg = new RadioGroup(getContext());
		RadioButton[] rb = new RadioButton[items.length];
		title.setText(getResources().getString(R.string.pickaPuzzle));

		for(int i = 0; i< items.length; i++){
			rb[i] = new RadioButton(getContext());
			rb[i].setText(items[i]);
			rb[i].setChecked(false);
			rb[i].setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if(isChecked){
								String rbText = buttonView.getText().toString();
								String filename = rbText+".txt"; 
								BufferedReader descriptionReader;
								try {
									descriptionReader = new BufferedReader(new FileReader(new File(getContext().getFilesDir()+"/"+ filename)));

									// The description's first line names the PNG and the second
									// holds the clue; both are kept so a later save prefills them.
									pictureFileName = descriptionReader.readLine();
									puzzleClue = descriptionReader.readLine();
									descriptionReader.close();
									InputStream fis = new FileInputStream(new File(getContext().getFilesDir()+"/"+ pictureFileName));
									BitmapFactory.Options opt = new BitmapFactory.Options();
									opt.inDither = false;
									opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
									Bitmap b = BitmapFactory.decodeStream(fis,null,opt);
									// A PNG that cannot be decoded counts as a file that cannot be read.
									if (b == null) {
										fis.close();
										throw new IOException(pictureFileName);
									}
									// The grid takes the image's size, one cell per pixel, and
									// each pixel row is copied straight into user_image as ARGB
									// values.
									M = b.getHeight();
									N = b.getWidth();
									user_image = new int[M][N];
									cellTouched = new boolean[M][N];
									for(int i = 0; i<M; i++){
										b.getPixels(user_image[i], 0, N, 0, i, N, 1);
									}
									fis.close();
									invalidate();
								} catch (FileNotFoundException e) {
									// A read failure is only logged. In either case the picker is
									// then popped and the screen beneath it shown again.
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								((Pictures)getContext()).viewStack.pop();
								((Activity) getContext()).setContentView(((Pictures)getContext()).viewStack.lastElement());
							} 
						} 
					} 
					); 
			rg.addView(rb[i]);
		}
		tl.addView(title);
		tl.addView(rg);
		if(items.length==0){
			TextView tv = new TextView(getContext());
			tv.setText(getResources().getString(R.string.noSavedPuzzles));
			tl.addView(tv);
		}
		// The picker is shown and pushed onto viewStack; choosing an entry pops it and shows
		// whatever is then on top.
		sv.addView(tl);

		((Activity) getContext()).setContentView(sv);
		((Pictures)getContext()).viewStack.push(sv);
	}

	/**
	 * Mirrors the picture into a grid twice as tall and twice as wide. The first pass copies each
	 * row and its horizontal mirror into the top half, and the second reflects that top half into
	 * the bottom. For example, a 2x3 grid becomes 4x6, and pixel (0,0) also lands at (0,5), (3,5)
	 * and (3,0).
	 */
	void symmetry(){
		// Doubling is refused when either side would go past MAX_PUZZLE_SIZE cells.
		if((M*2>Pictures.MAX_PUZZLE_SIZE)||(N*2>Pictures.MAX_PUZZLE_SIZE))
			return;
		int Mprev = M;
		int Nprev = N;
		M*=2;
		N*=2;
		int[][] new_image = new int[M][N];
		for(int i=0; i<Mprev; i++)
			for(int j=0; j<Nprev; j++){
				new_image[i][j] = user_image[i][j];
				new_image[i][Nprev*2-1-j] = user_image[i][j];
			}

		for(int i=0; i<Mprev; i++)
			for(int j=0; j<Nprev; j++){
				new_image[Mprev*2-1-i][Nprev*2-1-j] = new_image[i][j];
				new_image[Mprev*2-1-i][j] = new_image[i][j];
			}
		cellTouched = new boolean[M][N];
		user_image = new_image;
		invalidate();
	}

	/**
	 * XOR with 0xFFFFFF flips the red, green and blue bits and leaves alpha alone, so BLACK
	 * 0xFF000000 becomes WHITE 0xFFFFFFFF and the reverse.
	 */
	void invert(){
		for(int i = 0; i<M; i++)
			for(int j = 0; j<N; j++)
				user_image[i][j]^=0xFFFFFF;
	}

	/**
	 * Crops the grid to the smallest rectangle holding every non-white pixel; an all-white grid
	 * leaves the bounds at -1 and returns unchanged. For example, non-white cells only at (2,3)
	 * and (4,7) give rows 2 to 4 and columns 3 to 7, a 3x5 grid.
	 */
	void shrink(){
		int r1 = -1; int r2 = -1; int c1 = -1; int c2 = -1;
		for(int i = 0; i<M; i++)
			for(int j = 0; j<N; j++){
				// The break leaves only the inner loop, so r2 ends as the last row holding a
				// non-white pixel. In the same way, c2 is the last such
				// column, and r1 and c1 are the first.
				if(user_image[i][j] !=Color.WHITE){ r2 = i; break; }
			}
		for(int j = 0; j<N; j++)
			for(int i = 0; i<M; i++){
				if(user_image[i][j] !=Color.WHITE){ c2 = j; break; }
			}
		for(int i = M-1; i>=0; i--)
			for(int j = N-1; j>=0; j--){
				if(user_image[i][j] !=Color.WHITE){ r1 = i; break; }
			}
		for(int j = N-1; j>=0; j--)
			for(int i = M-1; i>=0; i--){
				if(user_image[i][j] !=Color.WHITE){ c1 = j; break; }
			}
		if(r1==-1||r2==-1||c1==-1||c2==-1)
			return;

		M = r2-r1+1;
		N = c2-c1+1;
		int[][] new_image = new int[M][N];
		for(int i = r1; i<=r2; i++)
			for(int j = c1; j<=c2; j++){
				new_image[i-r1][j-c1]=user_image[i][j];
			}
		cellTouched = new boolean[M][N];
		user_image = new_image;
		invalidate();
	}

	/**
	 * Clears the selection, every armed button and firstTouchColor so the next gesture starts
	 * fresh; it walks M by N, so cellTouched must already match those sizes.
	 */
	void unTouchAll() {
		for (int i = 0; i < M; i++)
			for (int j = 0; j < N; j++)
				cellTouched[i][j] = false;
		openButtonTouched = symButtonTouched = cutButtonTouched = invertButtonTouched = saveButtonTouched = false;
		firstTouchColor = 0;
	}

	/**
	 * Builds a comma-separated row of N flags, 1 where the pixel is exactly BLACK and 0 otherwise;
	 * for example, BLACK, WHITE, RED gives "1,0,0".
	 */
	public String line(int[][] array, int row){
		String ln="";
		for(int j = 0; j<N; j++){
			ln+=(array[row][j]==Color.BLACK?1:0)+",";
		}
		return ln.substring(0, ln.length()-1);
	}

	/**
	 * Swaps in a form for the clue and name. It is prefilled with defaults or, after a file was
	 * opened, with that file's clue and name. Its button writes both files.
	 */
	public void saveAtFile() { 

		ScrollView sv = new ScrollView(getContext());
		TableLayout tl = new  TableLayout(getContext());
		
		TextView ct = new TextView(getContext());
		ct.setText(getResources().getString(R.string.puzzleClue));
		final EditText inputClue = new EditText(getContext());
		inputClue.setText(getResources().getString(R.string.clueForMyPuzzle));
		
		if(!pictureFileName.equals("")){			
			inputClue.setText(puzzleClue);
		}
		
		TextView t = new TextView(getContext());
		t.setText(getResources().getString(R.string.puzzleName));
		final EditText input = new EditText(getContext());
		input.setText(defaultSavedPuzzleFilename);
		
		if(!pictureFileName.equals("")){			
			input.setText(pictureFileName.replace(".png", ""));
		}
		
		Button save = new Button(getContext());
		save.setText(getResources().getString(R.string.savePuzzle));
		tl.addView(ct);
		tl.addView(inputClue);
		tl.addView(t);
		tl.addView(input);
		tl.addView(save);
		sv.addView(tl);

		((Activity) getContext()).setContentView(sv);
		((Pictures)getContext()).viewStack.push(sv);

		save.setOnClickListener(new View.OnClickListener(){  
			public void onClick(View v)  {

				Editable value = input.getText();  
				Editable valueClue = inputClue.getText();  
				// On success, two viewStack entries are popped, the form and the one beneath it,
				// and the activity's onResume is called directly.
				try {          
					File file;  
					// Spaces are stripped from the name, which then becomes the base for both
					// name.txt and name.png; any same-named pair is overwritten.
					String filename = value.toString().replace(" ", "");

					/* Saving Text*/
					file = new File(getContext().getFilesDir()+"/"+ filename + ".txt");
					file.createNewFile();
					PrintStream ps = new PrintStream(file);
					// The three lines follow the layout openFile reads: image file name, clue,
					// then -1.
					ps.println(filename+".png");
					ps.println(valueClue);
					ps.println("-1");
					ps.close();

					/* Saving PNG*/
					file = new File(getContext().getFilesDir()+"/"+ filename + ".png"); 
					file.createNewFile();
					FileOutputStream fs = new FileOutputStream(file);
					// Bitmap width is N and height M, filled row by row. PNG is lossless, so the
					// quality argument of 0 is ignored.
					Bitmap b = Bitmap.createBitmap(N, M, Bitmap.Config.ARGB_8888);
					for(int i = 0; i<M; i++)
						b.setPixels(user_image[i], 0, N, 0, i, N, 1);
					b.compress(Bitmap.CompressFormat.PNG, 0, fs);
					
					fs.close();

				} catch (IOException ioe) {  
					ioe.printStackTrace();  
					// The puzzle stays on the save screen, so another name can be tried.
					Toast.makeText(getContext(), ioe.toString(), Toast.LENGTH_LONG).show();
					return;
				}
				((Pictures)getContext()).viewStack.pop();
				((Pictures)getContext()).viewStack.pop();
				((Pictures)getContext()).onResume();
			}  
		}
		); 
	} 

}
