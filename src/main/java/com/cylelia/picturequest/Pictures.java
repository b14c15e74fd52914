/*
 * Main activity of a picture puzzle game: it builds the main menu and opens the game, editor,
 * puzzle browsers, configuration and info screens. It also saves settings, the list of solved
 * predefined puzzles and an unfinished random puzzle to files in the app's private directory. Each
 * screen passed to setContentView is pushed on viewStack. The back key pops the top screen and
 * calls onResume to show the new top, and it finishes the activity once only the main menu is
 * left. onResume reloads settings and the solved list and starts music; onPause stops music and
 * writes everything back, using flags to decide whether the random puzzle state file is written or
 * deleted.
 */
package com.cylelia.picturequest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.cylelia.picturequest.GameView.PuzzleSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Stack;

public class Pictures extends Activity {
	
	// number of buttons that must fit in one row of the editor view
	static final int BUTTONS_IN_EDITOR_VIEW = 5;
	/**
	 * Physical sizes in millimetres; onCreate turns them into pixels using the display density, so
	 * controls keep the same physical size on any screen.
	 */
	static final float buttonSizeMillimeters = (float)16.;
	static final float buttonMarginMillimeters = (float)4;
	static final float MILLIMETERS_PER_INCH = (float)25.4;
	static final int MAX_CLUE_FONT_SIZE = 32; // clues font size can not exceed this
	/**
	 * Turned into Config.puzzleClueSize in onCreate; at 320 dpi, 2.5*320/25.4 = 31.496 rounds to
	 * 31 pixels.
	 */
	static final float puzzleClueSizeMillimeters = (float)2.5;
	/**
	 * Upper clamp for the editor row and column counts and the random puzzle dimensions entered in
	 * the configuration screen.
	 */
	static final int MAX_PUZZLE_SIZE = 19;  // a maximum of 19 rows or columns.
	static final int UNIQUE_SOLUTION_CELL_LIMIT = 120;
	/**
	 * Names of files in getFilesDir(): configuration holds "key=value" lines, randomstate holds
	 * one number per line and solvedpredefpuzzles holds one puzzle path per line.
	 */
	static final String configurationFile = "configuration";
	static final String randomPuzzleStateFile = "randomstate";
	static final String solvedPuzzlesFile = "solvedpredefpuzzles";
	/**
	 * Root folder in the APK assets that holds the predefined puzzles, and the one folder where
	 * showFolderItems offers no ".." entry.
	 */
	static final String predefinedPuzzlesRootFolder = "puzzles";
	/**
	 * Upper clamp for the volume setting; startMusic maps 0..MAX_VOLUME to a player volume between
	 * 0 and 1.
	 */
	static final int MAX_VOLUME = 10;
	/**
	 * Upper clamp for Config.RandomC in the configuration screen.
	 */
	static final int MAX_PUZZLE_COLORS = 7;
	
	/**
	 * config variables
	 */
	static class Config {
		/**
		 * Compared with the literal names "the long goodbye", "i dunno" and "off" in startMusic
		 * and in the music radio buttons, so it must match one of those texts exactly.
		 */
		public static String musicFileName="the long goodbye";
		public static boolean squareCells = false;
		/**
		 * Placeholder in pixels; onCreate recomputes buttonSize and buttonMargin from the display,
		 * and neither is written to the configuration file.
		 */
		public static int buttonSize = 48;
		public static int buttonMargin= 0;
		public static int startupVolume = 2;
		public static boolean showErrors=false;
		public static GameView.HintType hintType = GameView.HintType.HINT_CLUE_MATCH;
		/**
		 * Kept in the range 0.0 to 1.0 by the configuration screen's text watcher.
		 */
		public static float randomLimit = (float)0.5;
		public static int defaultFsm=0;
		public static boolean autoSolveMode=false;
		public static int clueFontSize = 11;
		/**
		 * Computed in onCreate from puzzleClueSizeMillimeters, not read from the configuration
		 * file.
		 */
		public static float puzzleClueSize = 11;
		public static boolean checkSolutionUniqueness = true;
		/**
		 * Rows, columns and colour count for random puzzles, each clamped by the configuration
		 * screen to MAX_PUZZLE_SIZE or MAX_PUZZLE_COLORS.
		 */
		public static int RandomM=11;
		public static int RandomN=7;
		public static int RandomC=4;
		public static boolean allowMultipleSolutions = true;
		/**
		 * Default editor grid size: 19-8 = 11 rows and 19-12 = 7 columns.
		 */
		public static int puzzleRows = MAX_PUZZLE_SIZE-8;
		public static int puzzleCols = MAX_PUZZLE_SIZE-12;
		public static int puzzleMarginTop = 2;
		public static int puzzleMarginLeft = 2;
		public static int puzzleMarginRight = 2;
		public static int puzzleMarginBottom = 2;
	}
	
	/**
	 * state of the random puzzle in progress
	 */
	static class RandomState {
		/**
		 * M is the row count and N the column count; both arrays are M by N when the state is
		 * saved or restored.
		 */
		static int M;
		static int N;
		/**
		 * saveRandomState writes curr_image then user_image row by row, and restoreRandomState
		 * rebuilds them in that same order, so the two methods must change together.
		 */
		public static int[][] curr_image;
		public static int[][] user_image;
	}
	
	/**
	 * Set by every configuration widget and reset by readConfiguration; only onKeyUp checks it,
	 * while onPause writes the configuration every time.
	 */
	static boolean configNeedsSaving = false;
	/**
	 * Flags checked by onPause and onKeyUp; saveRandomState and eraseRandomState each clear their
	 * own flag. When both are set, the erase runs second, so the file ends up deleted.
	 */
	static boolean randomStateNeedsSaving = false;
	static boolean randomStateNeedsErasing = false;
	/**
	 * Starts true and is set again whenever a display-related setting changes; the random puzzle
	 * size, colour and multiple-solution settings do not set it.
	 */
	static boolean graphicsNeedReconfiguration = true;
    /**
     * Null whenever no music is playing; startMusic only creates a player while this is null, so a
     * second call cannot start a second track.
     */
    MediaPlayer mp;
	/**
	 * The top element is the view currently shown; a size of one means the main menu is on screen.
	 */
	Stack<View> viewStack=new Stack<View>();
	

	
	
	 /**
	  * Sets up a full-screen portrait window without a title bar and sizes buttons from the screen
	  * density; no content view is set here, because onResume builds the main menu when viewStack
	  * is empty.
	  */
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // The smaller of the horizontal and vertical densities is used, so a button is never
        // larger than 16 mm along either axis.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        float dots_per_inch = Math.min(dm.xdpi,dm.ydpi);
    	// Example at 320 dpi: 16*320/25.4 = 201.57 rounds to 202 px, and the margin 4*320/25.4 =
    	// 50.39 rounds to 50 px.
    	Config.buttonSize = Math.round(buttonSizeMillimeters*dots_per_inch/MILLIMETERS_PER_INCH);
    	Config.buttonMargin = Math.round(buttonMarginMillimeters*dots_per_inch/MILLIMETERS_PER_INCH);
    	Config.puzzleClueSize = Math.round(puzzleClueSizeMillimeters*dots_per_inch/MILLIMETERS_PER_INCH);
        Log.d("onCreate","desired buttonSize "+Config.buttonSize);
        Log.d("onCreate","desired buttonMargin "+Config.buttonMargin);
        // Five buttons and four margins must fit across the screen: 202*5+50*4 = 1210 px. On a 720
        // px screen that is too wide, so the fallback below applies.
        if (Config.buttonSize*BUTTONS_IN_EDITOR_VIEW+Config.buttonMargin*(BUTTONS_IN_EDITOR_VIEW-1)>dm.widthPixels){
            // Each button gets a fifth of the width, 720/5 = 144 px in the example. The margin
            // then comes only from the leftover pixels of that division split four ways, so it is
            // 0 here and at most 1 (for example a width of 724 gives 4/4 = 1).
            Config.buttonSize = dm.widthPixels/BUTTONS_IN_EDITOR_VIEW;
            Config.buttonMargin = Math.min((dm.widthPixels-Config.buttonSize*BUTTONS_IN_EDITOR_VIEW)/(BUTTONS_IN_EDITOR_VIEW-1),Config.buttonMargin);                                                                                                                  
        }                                                                                                                                                 
        Log.d("onCreate","buttonSize "+Config.buttonSize);                                                                                    
        Log.d("onCreate","buttonMargin "+Config.buttonMargin);
    }
	 
	 /**
	  * Loaded once per process; later calls to readSolvedPuzzles keep the in-memory list, which
	  * showFolderItems reads to colour solved entries.
	  */
	 static ArrayList<String> solvedPuzzles = null;
	 
	 /**
	  * Fills solvedPuzzles from its file the first time only. A missing file just leaves an empty
	  * list, so a first run starts with nothing marked as solved.
	  */
	 void readSolvedPuzzles() {
		 if (null==solvedPuzzles){
			 solvedPuzzles=new ArrayList<String>();
			try{
				// Each line is one puzzle path in the form folder/name without ".txt", the same
				// key that showFolderItems looks up.
				BufferedReader br=new BufferedReader(new FileReader(new File(getFilesDir()+"/"+solvedPuzzlesFile)));
				String puzzle;
				while (null!=(puzzle = br.readLine())){
					solvedPuzzles.add(puzzle);							
			    }
				br.close();
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	 
	 
	 /**
	  * Rewrites the whole solved-puzzles file from the in-memory list, one entry per line,
	  * replacing any earlier contents.
	  */
	 void writeSolvedPuzzles() {
		try {
			PrintStream ps=new PrintStream(new File(getFilesDir()+"/"+solvedPuzzlesFile));
			for (String puzzleS : solvedPuzzles) 
				ps.println(puzzleS);
			ps.close();
		} catch (FileNotFoundException e) {
			 e.printStackTrace();
		} 
	}


	/**
	 * Loads Config from the configuration file and accepts two layouts. If the first line has an
	 * "=", every line is a key=value pair; otherwise values come in a fixed order, one per line. A
	 * missing file throws FileNotFoundException, which is an IOException and is caught, so the
	 * defaults stay in effect.
	 */
	void readConfiguration() {
		String line;
		try {
			BufferedReader br=new BufferedReader(new FileReader(new File(getFilesDir()+"/"+configurationFile)));
			line=br.readLine();
			// writeConfiguration only writes the key=value layout, so once the app has saved, this
			// branch is the one taken.
			if (line.indexOf("=")!=-1){ // new configuration file format "variable=value"
				while (null != line){
					// Keys are matched without regard to case and unknown keys are ignored; for
					// "clueFontSize=14", s[0] is "clueFontSize" and s[1] is "14".
					String[] s = line.split("=");
					if (s[0].equalsIgnoreCase("squareCells"))
						Config.squareCells=Boolean.parseBoolean(s[1]);
					if (s[0].equalsIgnoreCase("showErrors"))
						Config.showErrors=Boolean.parseBoolean(s[1]);
					if (s[0].equalsIgnoreCase("randomLimit"))
						Config.randomLimit=Float.parseFloat(s[1]);
					if (s[0].equalsIgnoreCase("puzzleRows"))
						Config.puzzleRows=Integer.parseInt(s[1]);
					if (s[0].equalsIgnoreCase("puzzleCols"))
						Config.puzzleCols=Integer.parseInt(s[1]);
					if (s[0].equalsIgnoreCase("autoSolveMode"))
						Config.autoSolveMode=Boolean.parseBoolean(s[1]);
					if (s[0].equalsIgnoreCase("clueFontSize"))
						Config.clueFontSize=Integer.parseInt(s[1]);
					if (s[0].equalsIgnoreCase("RandomM"))
						Config.RandomM=Integer.parseInt(s[1]);
					if (s[0].equalsIgnoreCase("RandomN"))
						Config.RandomN=Integer.parseInt(s[1]);
					if (s[0].equalsIgnoreCase("RandomC"))
						Config.RandomC=Integer.parseInt(s[1]);
					if (s[0].equalsIgnoreCase("musicFileName"))
						Config.musicFileName=s[1];
					if (s[0].equalsIgnoreCase("allowMultipleSolutions"))
						Config.allowMultipleSolutions=Boolean.parseBoolean(s[1]);
					if (s[0].equalsIgnoreCase("startupVolume"))
						Config.startupVolume=Integer.parseInt(s[1]);
					line=br.readLine();
				}
			}
			else{   // old configuration file format, one value per line
				// In the positional layout the first five values are read unconditionally; each
				// later value is optional and is applied only if its line exists.
				Config.squareCells=Boolean.parseBoolean(line);
				Config.showErrors=Boolean.parseBoolean(br.readLine());
				Config.randomLimit=Float.parseFloat(br.readLine());
				Config.puzzleRows=Integer.parseInt(br.readLine());
				Config.puzzleCols=Integer.parseInt(br.readLine());
				
				line=br.readLine();
				if (line != null)
					Config.autoSolveMode=Boolean.parseBoolean(line);
				
				line=br.readLine();
				if (line != null)
					Config.clueFontSize=Integer.parseInt(line);
				
				line=br.readLine();
				if (line != null)
					Config.RandomM=Integer.parseInt(line);
				
				line=br.readLine();
				if (line != null)
					Config.RandomN=Integer.parseInt(line);
				
				line=br.readLine();
				if (line != null)
					Config.musicFileName=line;
				
				line=br.readLine();
				if (line != null)
					Config.allowMultipleSolutions=Boolean.parseBoolean(line);
				
				line=br.readLine();
				if (line != null)
					Config.RandomC=Integer.parseInt(line);

				line=br.readLine();             //for startup volume
				if (line != null)
					Config.startupVolume=Integer.parseInt(line);
			}
			br.close();
		} catch (IOException e) {
		}
		// the values read from configuration file obviously need not be saved
		configNeedsSaving = false;
    }

    /**
     * Writes all thirteen persisted settings as key=value lines, one for each key
     * readConfiguration recognises, replacing the previous file.
     */
    public void writeConfiguration() {
    	File configFile = new File(getFilesDir()+"/"+configurationFile);
    	try {
			configFile.createNewFile();
			PrintStream ps=new PrintStream(configFile);
			ps.println("squareCells="+Config.squareCells);
			ps.println("showErrors="+Config.showErrors);
			ps.println("randomLimit="+Config.randomLimit);
			ps.println("puzzleRows="+Config.puzzleRows);
			ps.println("puzzleCols="+Config.puzzleCols);
			ps.println("autoSolveMode="+Config.autoSolveMode);
			ps.println("clueFontSize="+Config.clueFontSize);
			ps.println("RandomM="+Config.RandomM);
			ps.println("RandomN="+Config.RandomN);
            ps.println("musicFileName="+Config.musicFileName);
            ps.println("allowMultipleSolutions="+Config.allowMultipleSolutions);
            ps.println("RandomC="+Config.RandomC);
            ps.println("startupVolume="+Config.startupVolume);
			ps.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	/**
	 * Writes the random puzzle as M, then N, then M*N values of curr_image and M*N values of
	 * user_image, one number per line; a 2 by 3 puzzle gives 2+6+6 = 14 lines. Both arrays must be
	 * at least M by N when this runs.
	 */
	public void saveRandomState() {
    	File randomStateFile = new File(getFilesDir()+"/"+randomPuzzleStateFile);
    	try {
			randomStateFile.createNewFile();
			PrintStream ps=new PrintStream(randomStateFile);
			ps.println(RandomState.M);
			ps.println(RandomState.N);
			for(int i=0;i<RandomState.M;i++)
				for (int j=0;j<RandomState.N;j++)
					ps.println(RandomState.curr_image[i][j]);
			for(int i=0;i<RandomState.M;i++)
				for (int j=0;j<RandomState.N;j++)
					ps.println(RandomState.user_image[i][j]);
			ps.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	// The flag is cleared even if writing failed, so onPause and onKeyUp do not retry until
    	// something sets it again.
    	randomStateNeedsSaving=false;
	}
	
	/**
	 * Reads back exactly the layout written by saveRandomState and allocates fresh arrays of the
	 * stored size before filling them.
	 */
	public void restoreRandomState() {
    	File randomStateFile = new File(getFilesDir()+"/"+randomPuzzleStateFile);
    	try {
    		BufferedReader br=new BufferedReader(new FileReader(randomStateFile));
    		RandomState.M=Integer.parseInt(br.readLine());
    		RandomState.N=Integer.parseInt(br.readLine());
    		RandomState.curr_image = new int[RandomState.M][RandomState.N];
			for(int i=0;i<RandomState.M;i++)
				for (int j=0;j<RandomState.N;j++){
					RandomState.curr_image[i][j]=Integer.parseInt(br.readLine());
				}
			RandomState.user_image = new int[RandomState.M][RandomState.N];
			for(int i=0;i<RandomState.M;i++)
				for (int j=0;j<RandomState.N;j++) {
					RandomState.user_image[i][j]=Integer.parseInt(br.readLine());
				}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the saved random puzzle and resets the in-memory state to an empty 0 by 0 puzzle
	 * with null arrays.
	 */
	public void eraseRandomState() {
    	File randomStateFile = new File(getFilesDir()+"/"+randomPuzzleStateFile);
    	randomStateFile.delete();
    	randomStateNeedsErasing=false;
    	RandomState.M=0;
    	RandomState.N=0;
    	RandomState.curr_image=null;
    	RandomState.user_image=null;
	}
	

	 
	/**
	 * Does nothing when music is set to "off" or a player already exists; any name other than "the
	 * long goodbye" selects the second track.
	 */
	void startMusic(){
		if (mp == null && !Config.musicFileName.equals("off")) {
			mp = MediaPlayer.create(this,Config.musicFileName.equals("the long goodbye")?R.raw.the_long_goodbye:R.raw.i_dunno);
			mp.setLooping(true);
			// logarithmic mapping of the volume setting to the player volume
			float volume=(float)(1.-Math.log(Math.max(1,MAX_VOLUME-Config.startupVolume))/Math.log(MAX_VOLUME));
			// Examples of the mapping: a setting of 0 gives 1-log(10)/log(10) = 0; 2 gives
			// 1-log(8)/log(10), about 0.10; 9 and 10 both hit the max(1, ...) floor and give full
			// volume 1.0.
			mp.setVolume(volume,volume);
			mp.start();
		}
	}
	
	/**
	 * Releasing the player and clearing mp lets the next startMusic call create a new one with the
	 * current track and volume.
	 */
	void stopMusic() {   // complement of startMusic()
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}
	
	    /**
	     * Saves everything when the activity leaves the foreground; the configuration and solved
	     * list are written every time, whether or not they changed.
	     */
	    @Override
	    protected void onPause() {
	    	super.onPause();
	    	stopMusic();
	    	writeSolvedPuzzles();
   	   		writeConfiguration();
   	   		if (randomStateNeedsSaving) saveRandomState();
   	   		if (randomStateNeedsErasing) eraseRandomState();
	    }
	     
	    /**
	     * Reloads settings from disk, starts music and shows the top of viewStack. Only on the
	     * first run, with an empty stack, does it inflate the main menu and attach its button
	     * handlers. onKeyUp also calls this directly to redisplay a screen after a pop.
	     */
	    @Override
	    protected void onResume() {
	    	super.onResume();
	    	// Overwrites Config with the stored values and resets configNeedsSaving, so unsaved
	    	// edits would be lost here; onPause and onKeyUp therefore write the configuration
	    	// before this runs.
	    	readConfiguration();
	    	readSolvedPuzzles();
	    	startMusic();
        	// The main menu is built and wired only once; later calls show the existing view again
        	// with its handlers still attached.
        	if (viewStack.size() > 0) 
				setContentView(viewStack.lastElement());
        	else {
        	View currView = View.inflate(this,R.layout.activity_main,null);
        	currView.invalidate();
            setContentView(currView);
            viewStack.push(currView);
        	
	        // handle help button touches
	        Button help=findViewById(R.id.btnHelp);
	        // Each screen opened from the menu is pushed so that the back key in onKeyUp can pop
	        // it and return to the menu.
	        help.setOnClickListener(new OnClickListener() 
				{ 
					public void onClick(View arg0) {
			    		View menuView = View.inflate(Pictures.this,R.layout.help,null);
			            setContentView(menuView);
			            Pictures.this.viewStack.push(menuView);
					} 
		        });
	        
	        // handle configuration button touches
	        Button configuration=findViewById(R.id.btnGameConfiguration);
	        configuration.setOnClickListener(new OnClickListener() {
		        	public void onClick(View arg0) { showConfiguration();} 
	        });
	        
	        // handle predefined puzzle button touches
	        Button predefPuzzle=findViewById(R.id.btnPredefPuzzle);
	        predefPuzzle.setOnClickListener(new OnClickListener() { 
	        	public void onClick(View arg0) { 
	        		// The static browse folder remembers the last predefined folder visited, so
	        		// the browser reopens where the user left it.
	        		if (predefinedPuzzlesBrowseFolder==null) predefinedPuzzlesBrowseFolder=predefinedPuzzlesRootFolder;
	        		showFolderItems(predefinedPuzzlesBrowseFolder);
	        	}
			});
	        
	        
	        // handle random puzzle button touches
	        Button randomPuzzle=findViewById(R.id.btnRandomPuzzle);
	        // Opening the random-state file only tests whether it exists: if it opens, the user is
	        // asked whether to continue the saved puzzle; if it does not, a new random puzzle
	        // starts at once.
	        randomPuzzle.setOnClickListener(new OnClickListener() { public void onClick(View arg0) { 
	        	// check if a saved state exists
    	    	File randomStateFile = new File(getFilesDir()+"/"+randomPuzzleStateFile);
    	    	BufferedReader br;
				try {
					br = new BufferedReader(new FileReader(randomStateFile));
					AlertDialog alert = new AlertDialog.Builder(Pictures.this).create();
		        	alert.setMessage(getResources().getString(R.string.continueSavedGame));
		        	// Yes restores the arrays from disk before building the view, so the game view
		        	// finds RandomState filled in.
		        	alert.setButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
		        		restoreRandomState(); // restore and continue
						View currView = new GameView(Pictures.this,PuzzleSource.SAVED_RANDOM_PUZZLE,null);
		            	setContentView(currView);
		            	viewStack.push(currView);
					} });
		        	// No starts a new random puzzle and leaves the saved file on disk.
		        	alert.setButton2(getResources().getString(R.string.no),new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { 
		        		View currView = new GameView(Pictures.this,PuzzleSource.RANDOM_PUZZLE,null);
		            	Pictures.this.setContentView(currView);
		            	Pictures.this.viewStack.push(currView);
					} });
					alert.show();
					// The probe reader is closed right after the dialog is shown; the dialog
					// handlers run later and do not use it.
					br.close();
				} catch (IOException e2) {
	        		// Reached when the state file cannot be opened, usually because none was
	        		// saved.
	        		View currView = new GameView(Pictures.this,PuzzleSource.RANDOM_PUZZLE,null);
	            	Pictures.this.setContentView(currView);
	            	Pictures.this.viewStack.push(currView);
				}
	        	} });
	        
	        // handle create new puzzle button touches
	        Button createPuzzle=findViewById(R.id.btnCreatePuzzle);
	        createPuzzle.setOnClickListener(new OnClickListener() {
		        public void onClick(View arg0) {
		        	View currView = new EditorView(Pictures.this);
		            setContentView(currView);
		            viewStack.push(currView);
		        }
	        });
	        		        
	        // handle saved puzzle button touches
	        Button savedPuzzle=findViewById(R.id.btnSavedPuzzle);
	        savedPuzzle.setOnClickListener(new OnClickListener() {
		        public void onClick(View arg0) {              
		    		// Lists the app's files whose names contain ".txt", which excludes the
		    		// configuration, random-state and solved-list files since their names have no
		    		// extension.
		    		ArrayList<String> fls = new ArrayList<String>();
		    		File[] files = getApplicationContext().getFilesDir().listFiles();
		    		for(File f:files){
		    			// The part after "files/" in the full path is the bare file name, for
		    			// example "cat.txt".
		    			String[] filesplit=f.toString().split("files/");	
		    				if(filesplit[1].contains(".txt")){   // only saved puzzles
		    					fls.add(filesplit[1]);
		    				}
		    		}
		    		
		    		// Shown names drop ".txt"; the selection handler adds it back to rebuild the
		    		// file name.
		    		CharSequence[] items = new CharSequence[fls.size()];
		    		for(int i=0;i<fls.size();i++){
		    			items[i]=fls.get(i).replace(".txt", "");
		    		}
		    		
		    		int i;
		    		ScrollView sv = new ScrollView(Pictures.this);
		    		TableLayout tl = new TableLayout(Pictures.this);
		    		TextView title = new TextView(Pictures.this);
		    		RadioGroup rg = new RadioGroup(Pictures.this);
		    		RadioButton[] rb = new RadioButton[items.length];
	    			title.setText(getResources().getString(R.string.pickaPuzzle));
		    		for(i=0;i<items.length;i++)
		    		{
		    			rb[i] = new RadioButton(Pictures.this);
		    			rb[i].setText(items[i]);
		    			rb[i].setChecked(false);
		    			rb[i].setOnCheckedChangeListener(new OnCheckedChangeListener() {
			    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    				if (isChecked) {
			    					String rbText=buttonView.getText().toString();
			    					// The picker view is popped and the game pushed in its place,
			    					// so back from the game returns to the main menu, not to the
			    					// list.
			    					String filename = rbText+".txt";
				            		View currView = new GameView(Pictures.this,PuzzleSource.SAVED_PUZZLE,filename);
					        		setContentView(currView);
					            	viewStack.pop();
					            	viewStack.push(currView);
			                    }
			    			}
			            });
		    			rg.addView(rb[i]);
		    		}
            		tl.addView(title);		   
		    		tl.addView(rg);
		    		// With no saved puzzles the radio group stays empty and a message is shown
		    		// instead.
		    		if (items.length==0) {
		    			TextView tv=new TextView(Pictures.this);
		    			tv.setText(getResources().getString(R.string.noSavedPuzzles));
		    			tl.addView(tv);
		    		}
		    		sv.addView(tl);
		    		setContentView(sv);
		            viewStack.push(sv);		      
		        }
	        });
        }
	    }
	    
	    /**
	     * Null until the predefined browser is first opened; then it holds the asset path
	     * currently being browsed, such as "puzzles/easy".
	     */
	    static String predefinedPuzzlesBrowseFolder=null;
	    /**
	     * Builds a radio list of one asset folder, with subfolders first (shown with a trailing
	     * "/") and then puzzles without ".txt". A subfolder or ".." opens another listing in
	     * place, and a puzzle opens the game. Every navigation pops the current list before
	     * pushing the next view, so the stack holds only one entry for the whole browser.
	     */
	    public void showFolderItems(final String folder){
	    	String[] files = null;
			try {files = getApplication().getAssets().list(folder);} 
			catch (IOException e) {e.printStackTrace();}
    		
			ArrayList<String> drs = new ArrayList<String>();  // directories
    		ArrayList<String> fls = new ArrayList<String>();  // files
    		// Each entry is probed by opening it. A successful open marks a file, and only ".txt"
    		// files are listed; a FileNotFoundException is taken to mean a folder.
    		for(String f:files){
	        		InputStream is = null;
					try {is = getApplication().getAssets().open(folder+"/"+f);
					is.close();
	        		if (f.endsWith(".txt"))
		    			fls.add(f.replace(".txt", ""));
					} catch (FileNotFoundException e1) {
	        			drs.add(f+"/");
					} catch (IOException e) {
						e.printStackTrace();
					}
    		}
    		
    		// Folders are copied into items before files, which puts them at the top of the list.
    		int k=0;
    		String[] items = new String[drs.size()+fls.size()];
    		for (String d : drs) items[k++] = d;
    		for (String f : fls) items[k++] = f;
    		
    		int i;
    		ScrollView sv = new ScrollView(this);
    		TableLayout tl = new TableLayout(this);
    		TextView title = new TextView(this);
    		RadioGroup rg = new RadioGroup(this);
    		RadioButton[] rb = new RadioButton[items.length];
			title.setText(getResources().getString(R.string.pickaPuzzle));
			// Only below predefinedPuzzlesRootFolder is a ".." entry offered.
			if (!folder.equals(predefinedPuzzlesRootFolder)){   // add navigation item
    			// ".." goes to the parent by cutting at the last "/": from "puzzles/easy" it
    			// returns to "puzzles".
    			RadioButton rbParent = new RadioButton(this);
    			rbParent.setText("..");
    			rbParent.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    				if (isChecked) {
	    					// The new folder is stored in the static field as well, so reopening
	    					// the browser from the menu resumes there.
	    					predefinedPuzzlesBrowseFolder = folder.substring(0,folder.lastIndexOf("/"));
			        		viewStack.pop();
			        		showFolderItems(predefinedPuzzlesBrowseFolder);
	                    }
	    			}
	            });
    			rg.addView(rbParent);
			}
    		// Relies on solvedPuzzles, which onResume loads before any menu button can be used.
    		for(i=0;i<items.length;i++){
    			rb[i] = new RadioButton(this);
    			rb[i].setText(items[i]);
    			// Solved puzzles are shown in red; the key is folder plus "/" plus the displayed
    			// name, for example "puzzles/easy/cat".
    			if (solvedPuzzles.contains(folder+"/"+items[i])){
    				rb[i].setTextColor(Color.RED);
    			}
    			rb[i].setChecked(false);
    			rb[i].setOnCheckedChangeListener(new OnCheckedChangeListener() {
	    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    				if (isChecked) {
	    					String filename=buttonView.getText().toString();
	    					// Only folder entries contain "/", because they end with one; "easy/"
	    					// in "puzzles" leads to "puzzles/easy" once the trailing slash is
	    					// removed.
	    					if (filename.contains("/")) {
	    						predefinedPuzzlesBrowseFolder=folder+"/"+filename.substring(0, filename.length()-1);
			            		viewStack.pop();
			            		showFolderItems(predefinedPuzzlesBrowseFolder);
	    					}
	    					else {
		    					// Rebuilds the asset path, for example "puzzles/easy/cat.txt", and
		    					// swaps the browser view for the game on the stack.
		    					filename = folder+"/"+filename+".txt";
			            		View currView = new GameView(Pictures.this,PuzzleSource.PREDEFINED_PUZZLE,filename);
			            		setContentView(currView);
			            		viewStack.pop();
			            		viewStack.push(currView);
	    					}
	                    }
	    			}
	            });
    			rg.addView(rb[i]);
    		}
    		tl.addView(title);		   
    		tl.addView(rg);
    		// An empty folder shows a message below the title and, outside the root, still offers
    		// "..".
    		if (items.length==0) {
    			TextView tv=new TextView(this);
    			tv.setText(getResources().getString(R.string.noPredefPuzzles));
    			tl.addView(tv);
    		}
    		sv.addView(tl);
    		setContentView(sv);
            viewStack.push(sv);		      
	    }
		 	    
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        getMenuInflater().inflate(R.menu.menu, menu);
	        return true;
	    }
	    
	    /**
	     * Builds the settings screen. Every widget writes its Config field as soon as it changes
	     * and sets configNeedsSaving, so there is no separate apply step. Text fields show the
	     * current value only as a hint, so a field left untouched changes nothing.
	     */
	    public void showConfiguration() {
    		ScrollView sv = new ScrollView(Pictures.this);
    		TableLayout tl = new TableLayout(Pictures.this);
    		
    		// Check boxes start from the current Config value; their listeners run only when the
    		// user toggles them.
    		CheckBox sc = new CheckBox(this);
            sc.setText(getResources().getString(R.string.squareCells));
    		sc.setChecked(Config.squareCells);
    		sc.setOnCheckedChangeListener(new OnCheckedChangeListener(){
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
    				Config.squareCells=isChecked;
    				configNeedsSaving=true;
    				graphicsNeedReconfiguration=true;
    			}
    		});
    		
    		CheckBox se = new CheckBox(this);
            se.setText(getResources().getString(R.string.showErrors));
    		se.setChecked(Config.showErrors);
    		se.setOnCheckedChangeListener(new OnCheckedChangeListener(){
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
    				Config.showErrors=isChecked;
    				configNeedsSaving=true;
    				graphicsNeedReconfiguration=true;
    			}
    		});

    		// Clamped to 0.0..1.0: typing "1.5" stores 1.0. A field that cannot be parsed, such as
    		// an empty one, throws NumberFormatException and the last stored value is kept.
    		TextView rlt = new TextView(this);
            rlt.setText(getResources().getString(R.string.randomLimit));
            EditText rl = new EditText(this);
            rl.setHint(getResources().getString(R.string.currentValue)+Config.randomLimit);
            // Decimal input type, so fractions such as 0.35 can be typed.
            rl.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_CLASS_NUMBER);
    		rl.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                 
                public void afterTextChanged(Editable s) {
                    try{
                    	Config.randomLimit=Float.parseFloat(s.toString());
                    	if (Config.randomLimit>1.0)
                    		Config.randomLimit=(float) 1.0;
                    	if (Config.randomLimit<0.0)
                    		Config.randomLimit=(float) 0.0;
        				configNeedsSaving=true;
                    } 
                    catch(NumberFormatException e){}
                }
            });
            
    		// Row and column fields apply each keystroke and clamp to MAX_PUZZLE_SIZE: typing "25"
    		// stores 2, then 25, which is clamped to 19.
    		TextView prt = new TextView(this);
            prt.setText(getResources().getString(R.string.editorPuzzleRows)+getResources().getString(R.string.maxValueIs)+MAX_PUZZLE_SIZE);
            EditText pr = new EditText(this);
           	pr.setInputType(InputType.TYPE_CLASS_NUMBER);
            pr.setHint(getResources().getString(R.string.currentValue)+Config.puzzleRows);
    		pr.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                 
                // Deleting all text makes parseInt fail, so clearing the field leaves the last
                // value in Config.
                public void afterTextChanged(Editable s) {
                    try{
                    	Config.puzzleRows=Integer.parseInt(s.toString());
                    	if (Config.puzzleRows>MAX_PUZZLE_SIZE)
                    		Config.puzzleRows=MAX_PUZZLE_SIZE;
    					configNeedsSaving=true;
    					graphicsNeedReconfiguration=true;
                    }
                    catch(NumberFormatException e){}
                }
            });
    		
    		TextView pct = new TextView(this);
            pct.setText(getResources().getString(R.string.editorPuzzleColumns)+getResources().getString(R.string.maxValueIs)+MAX_PUZZLE_SIZE);
            EditText pc = new EditText(this);
           	pc.setInputType(InputType.TYPE_CLASS_NUMBER);
            pc.setHint(getResources().getString(R.string.currentValue)+Config.puzzleCols);
    		pc.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                 
                public void afterTextChanged(Editable s) {
                    try{
                    	Config.puzzleCols=Integer.parseInt(s.toString());
                    	if (Config.puzzleCols>MAX_PUZZLE_SIZE)
                    		Config.puzzleCols=MAX_PUZZLE_SIZE;
    					configNeedsSaving=true;
    					graphicsNeedReconfiguration=true;
                    }
                    catch(NumberFormatException e){}
                }
            });
    		
    		CheckBox asm = new CheckBox(this);
            asm.setText(getResources().getString(R.string.autoSolveMode));
    		asm.setChecked(Config.autoSolveMode);
    		asm.setOnCheckedChangeListener(new OnCheckedChangeListener(){
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
    				Config.autoSolveMode=isChecked;
    				configNeedsSaving=true;
    				graphicsNeedReconfiguration=true;
    			}
    		});
    		
            // Clue font size is clamped to MAX_CLUE_FONT_SIZE and marks graphics for
            // reconfiguration, the same way as the grid size fields.
            TextView cfst = new TextView(this);
            cfst.setText(getResources().getString(R.string.cluesFontSize)+getResources().getString(R.string.maxValueIs)+MAX_CLUE_FONT_SIZE);
            EditText cfs = new EditText(this);
           	cfs.setInputType(InputType.TYPE_CLASS_NUMBER);
            cfs.setHint(getResources().getString(R.string.currentValue)+Config.clueFontSize);
    		cfs.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                 
                public void afterTextChanged(Editable s) {
                    try{
                    	Config.clueFontSize=Integer.parseInt(s.toString());
                    	if (Config.clueFontSize>MAX_CLUE_FONT_SIZE)
                    		Config.clueFontSize=MAX_CLUE_FONT_SIZE;
    					configNeedsSaving=true;
    					graphicsNeedReconfiguration=true;
                    }
                    catch(NumberFormatException e){}
                }
            });
            
    		// Random puzzle rows and columns are clamped to MAX_PUZZLE_SIZE but do not set
    		// graphicsNeedReconfiguration.
    		TextView rmt = new TextView(this);
            rmt.setText(getResources().getString(R.string.randomPuzzleRows)+getResources().getString(R.string.maxValueIs)+MAX_PUZZLE_SIZE);
            EditText rm = new EditText(this);
           	rm.setInputType(InputType.TYPE_CLASS_NUMBER);
            rm.setHint(getResources().getString(R.string.currentValue)+Config.RandomM);
    		rm.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                 
                public void afterTextChanged(Editable s) {
                    try{
                    	Config.RandomM=Integer.parseInt(s.toString());
                    	if (Config.RandomM>MAX_PUZZLE_SIZE)
                    		Config.RandomM=MAX_PUZZLE_SIZE;
    					configNeedsSaving=true;
                    }
                    catch(NumberFormatException e){}
                }
            });
            
    		TextView rnt = new TextView(this);
            rnt.setText(getResources().getString(R.string.randomPuzzleColumns)+getResources().getString(R.string.maxValueIs)+MAX_PUZZLE_SIZE);
            EditText rn = new EditText(this);
           	rn.setInputType(InputType.TYPE_CLASS_NUMBER);
            rn.setHint(getResources().getString(R.string.currentValue)+Config.RandomN);
    		rn.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                 
                public void afterTextChanged(Editable s) {
                    try{
                    	Config.RandomN=Integer.parseInt(s.toString());
                    	if (Config.RandomN>MAX_PUZZLE_SIZE)
                    		Config.RandomN=MAX_PUZZLE_SIZE;
    					configNeedsSaving=true;
                    }
                    catch(NumberFormatException e){}
                }
            });
    		
    		// The colour count for random puzzles is clamped to MAX_PUZZLE_COLORS, 7.
    		TextView rct = new TextView(this);
            rct.setText(getResources().getString(R.string.randomPuzzleColors)+getResources().getString(R.string.maxValueIs)+MAX_PUZZLE_COLORS);
            EditText rc = new EditText(this);
           	rc.setInputType(InputType.TYPE_CLASS_NUMBER);
            rc.setHint(getResources().getString(R.string.currentValue)+Config.RandomC);
    		rc.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                 
                public void afterTextChanged(Editable s) {
                    try{
                    	Config.RandomC=Integer.parseInt(s.toString());
                    	if (Config.RandomC>MAX_PUZZLE_COLORS)
                    		Config.RandomC=MAX_PUZZLE_COLORS;
    					configNeedsSaving=true;
                    }
                    catch(NumberFormatException e){}
                }
            });
    		
    		// Saved like the other settings; nothing else changes on screen when it is toggled.
    		CheckBox ams = new CheckBox(this);
            ams.setText(getResources().getString(R.string.allowMultipleSolutions));
    		ams.setChecked(Config.allowMultipleSolutions);
    		ams.setOnCheckedChangeListener(new OnCheckedChangeListener(){
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
    				Config.allowMultipleSolutions=isChecked;
    				configNeedsSaving=true;
    			}
    		});
            
            // The button texts double as the stored musicFileName values that startMusic tests, so
            // changing a label changes which track plays.
            TextView mfnt = new TextView(this);
           	mfnt.setText(getResources().getString(R.string.backgroundMusic));
            RadioGroup mfn = new RadioGroup(this);
            RadioButton[] mrb = new RadioButton[3];
            mrb[0] = new RadioButton(this);
            mrb[0].setText("the long goodbye");
            mrb[1] = new RadioButton(this);
            mrb[1].setText("i dunno");
            mrb[2] = new RadioButton(this);
            mrb[2].setText("off");
            mfn.addView(mrb[0]);
            mfn.addView(mrb[1]);
            mfn.addView(mrb[2]);
            for (RadioButton rb:mrb) {
            	// Pre-checks the button whose text matches the stored music name; its listener is
            	// attached only afterwards, so this initial check does not restart the music.
            	if (Config.musicFileName.equals(rb.getText()))
             	   rb.setChecked(true);
            	else
             	   rb.setChecked(false);
             	rb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                     		String music=buttonView.getText().toString();
                        	// Selecting the track already playing does nothing. A new choice stops
                        	// the player first, because startMusic creates a new player only when
                        	// mp is null.
                        	if (!music.equals(Config.musicFileName)) {
                        		Config.musicFileName=music;
	                     		configNeedsSaving=true;
	                     		stopMusic();
	                     		startMusic();
                        	}
                        }
                    }
                });
             }

           	// Volume is clamped to MAX_VOLUME and takes effect at once by restarting the player,
           	// which plays the track again from its start.
           	TextView svt = new TextView(this);
            svt.setText("Volume."+getResources().getString(R.string.maxValueIs)+MAX_VOLUME);
            EditText svol = new EditText(this);
           	svol.setInputType(InputType.TYPE_CLASS_NUMBER);
            svol.setHint(getResources().getString(R.string.currentValue)+Config.startupVolume);
    		svol.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                 
                public void afterTextChanged(Editable s) {
                    try{
                    	Config.startupVolume=Integer.parseInt(s.toString());
                    	if (Config.startupVolume>MAX_VOLUME)
                    		Config.startupVolume=MAX_VOLUME;
    					configNeedsSaving=true;
                 		stopMusic();
                 		startMusic();
                    }
                    catch(NumberFormatException e){}
                }
            });
            
    		// This adding order, not the order of creation above, sets the order of the settings
    		// on screen.
    		tl.addView(sc);
    		tl.addView(se);
    		tl.addView(asm);
    		tl.addView(cfst);
    		tl.addView(cfs);
    		tl.addView(rlt);
    		tl.addView(rl);
    		tl.addView(prt);
    		tl.addView(pr);
    		tl.addView(pct);
    		tl.addView(pc);
    		tl.addView(rmt);
    		tl.addView(rm);
    		tl.addView(rnt);
    		tl.addView(rn);
    		tl.addView(rct);
    		tl.addView(rc);
    		tl.addView(ams);
    		tl.addView(mfnt);
    		tl.addView(mfn);
    		tl.addView(svt);
    		tl.addView(svol);
    		sv.addView(tl);
            setContentView(sv);
            viewStack.push(sv);
	    }
	    	
	    /**
	     * Handles options menu items; every item that shows a screen pushes it on viewStack so the
	     * back key can return from it.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
		        // The rate screen offers one button that opens the app's own store page using its
		        // package name.
		        case R.id.menu_rate:
		    		LinearLayout ll = new LinearLayout(this);
		    		ll.setOrientation(LinearLayout.VERTICAL);
		    		TextView tv=new TextView(Pictures.this);
		    		tv.setText(getResources().getString(R.string.ifYouEnjoyUsing)+getResources().getString(R.string.app_name)+getResources().getString(R.string.pleaseRate));
		    		ll.addView(tv);
		    		Button b1 = new Button(this);
		    		b1.setText(getResources().getString(R.string.rate)+getResources().getString(R.string.app_name));
		    		b1.setOnClickListener(new OnClickListener(){
						public void onClick(View v) {
			        		// The market scheme needs an app registered to handle it;
			        		// startActivity is not guarded here.
			        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())));
						}
		    		});
		    		ll.addView(b1);
		    		setContentView(ll);
		            viewStack.push(ll);
		            return true;
	        	case R.id.menu_about:
		    		View aboutView = View.inflate(this,R.layout.about,null);
		            setContentView(aboutView);
		            viewStack.push(aboutView);
	        		return true;
	            case R.id.menu_help:
		    		View menuView = View.inflate(this,R.layout.help,null);
		            setContentView(menuView);
		            viewStack.push(menuView);
	                return true;
	            case R.id.menu_config:
	            	showConfiguration();
	                return true;
	            case R.id.menu_credits:
		    		View creditsView = View.inflate(this,R.layout.credits,null);
		            setContentView(creditsView);
		            viewStack.push(creditsView);
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }
	    
	    /**
	     * Handles only the back key. It stops GameView's running solution searches, saves pending
	     * data, then pops the current screen: from the main menu it finishes the activity;
	     * otherwise it shows the previous screen through onResume.
	     */
	    @Override
	    public boolean onKeyUp(int keyCode, KeyEvent event) {
	    	 boolean handled = true;
	         switch(keyCode) {
	         	 case KeyEvent.KEYCODE_BACK:
		 			// Setting Stop on each running object, when one exists, asks it to end; this
		 			// happens before the screen is popped.
		 			if (GameView.uniqueSolutionCheck != null)
		 				GameView.uniqueSolutionCheck.Stop=true; 
		 			if (GameView.uniqueSolutionForce != null)
		 				GameView.uniqueSolutionForce.Stop=true; 

		 			// Must run before the onResume call below, because onResume reloads the
		 			// configuration file and would otherwise discard unsaved edits.
		 			if (configNeedsSaving) writeConfiguration();
     	   			if (randomStateNeedsSaving) saveRandomState();
     	   			if (randomStateNeedsErasing) eraseRandomState();
		        	if (viewStack.size()==1) // main menu visible
		        		{viewStack.pop();finish();}  // pop buffered View off stack and exit, calling onPause() first
		        	else {viewStack.pop();onResume();} // pop buffered View off stack and show new top of stack
		            break;
	             default:
	                 // Returning false for other keys lets the system handle them.
	                 handled = false;
	                 break; 
	         }
	         return handled;
	    }
	    
}
