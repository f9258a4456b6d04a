/*
 * Keeps screen-level game state as static fields, so one copy is shared by every caller and is
 * never reset unless code assigns it. The fields are constant lookup tables (keys, menu items, sounds,
 * level layers, palette sets, score limits, costs) and mutable counters for score, timers, camera and
 * scaling buffers. The public fields are read and written from outside the class. The one method,
 * setState, records a selection and clears actionType. For selection 16 it also removes kind-17
 * units and the boss, then switches MathUtil.updateMode. It raises pendingAction on every call.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends MathUtil 
{

	public static int selectedIndex;
	
	private static boolean enterPending;
	
	private static int elapsedTicks;
  /**
   * leftSoftKeyLabel holds the left message and rightSoftKeyLabel the right one. -1 means nothing is
   * drawn there, and the negative codes -2 and -3 select fixed icons instead of a frame lookup.
   *
     * Starts at -1, a value no array index can take, so it differs from every real index until it
     * is assigned.
     */
    private static int leftSoftKeyLabel = -1;
   
	private static int rightSoftKeyLabel = -1;
	
	private static  boolean fired = false;
	/**
	 * Holds the state number that state 3 switches to once loading is finished.
	 * -1 means there is no target, and 10 takes its own key-press path.
	 */
    
    private static int stateAfterLoading;
	/**
	 * Counts loading steps in state 1 and is the progress numerator in state 3.
	 */
    
    private static int loadingStep;
	/**
	 * Divisor of the state 3 progress bar. It keeps its earlier value when loadingSequence is outside
	 * 0 to 2.
	 */
    
    private static int progressMax;
    
    private static boolean dialogFlag;
    
    private static boolean finished;
  /**
   * Per-sound request bits read by updateSound; requestSound writes exactly 1 here, replacing any
   * other bits.
   */
    
    private static byte[] soundRequests;
  /**
   * Also works as a marker: activateItem checks whether sourceItems is this very array instance,
   * not whether the contents are equal.
	 *
	 * mainMenuItems, pauseMenuItems and optionsMenuItems each hold seven entries.
	 */
	public static final int[] mainMenuItems =
	{
		267, 62, 268, 63, 66, 69, 75
	};
	
	/**
	 * Ten consecutive values, so levelMenuItems[i] equals 238 + i; for example, index 3 gives 241.
	 */
	public static final int[] levelMenuItems =
	{
			238, 239, 240, 241, 242, 243, 244, 245, 246, 247
        };
  /**
   * Item ids given to setItems for the pause menu; phase 1 of handlePauseMenu compares each masked
   * itemFlags entry against these values.
   */
	
	public static final int[] pauseMenuItems =
	{
			105, 100, 269, 101, 70, 60, 333
	};
  /**
   * Item ids for the mission-failed list (229, 101, 60); phase 1 of handleMissionFailedScreen
   * dispatches on them.
   */
	
	private static int[] missionFailedItems =
	{
			(0xE5), (0x65), (0x3C), 
	};

	public static final int[] optionsMenuItems =
	{
		30, 291, 91, 46, 90, 73, 71
	};
	
	private static int[] difficultyItems =
	{
		47, 48, 49
	};
  /**
   * Indexed by the menuId given to setItems to pick the starting cursor row.
   */

	private static int[] savedCursorRows = new int[6];
	/**
	 * Menu entries: entries with the top bit set are static and skipped by the cursor, and the low
	 * 28 bits hold the item id compared in states 5 and 6.
   *
   * Working copy of the menu items plus their flag bits; it must be at least as long as any list
   * passed to setItems.
   *
   * Low 28 bits (mask 0xFFFFFFF) hold an entry's item id; entries with the top bit set are skipped
   * by the initial cursor search in handleMissionFailedScreen.
   *
     * Entries with the sign bit set are skipped by the level cursor on the level-select screen.
     */
	
	private static int[] itemFlags = new int[20];
	/**
	 * Script blocks passed to runScript: slot 0 in state 4, 1 in state 5, 3 in state 6, 5 in state
	 * 11, and a random slot from 9 upward in state 3.
	 */
	
	static byte[][] scripts = null;
  /**
   * Per sound id: element [1] is the loop count passed to SoundManager.load, and element [2] equal
   * to 1 becomes its boolean argument.
   */
	
	/**
	 * Fifty-two rows of three bytes. The first column runs 1 to 5 and the second 1 to 2. The third
	 * column is 1 except at rows 15 to 18, where it is 0.
	 */
	private static byte[][] soundSettings = 
	{
		{ 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 },
		{ 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 0 }, { 1, 1, 0 },
		{ 1, 1, 0 }, { 1, 1, 0 }, { 2, 1, 1 }, { 2, 1, 1 }, { 5, 1, 1 }, { 4, 1, 1 }, { 2, 2, 1 }, { 2, 2, 1 }, { 2, 2, 1 },
		{ 2, 2, 1 }, { 2, 2, 1 }, { 4, 2, 1 }, { 4, 1, 1 }, { 2, 2, 1 }, { 2, 2, 1 }, { 5, 2, 1 }, { 3, 1, 1 }, { 2, 1, 1 },
		{ 4, 2, 1 }, { 2, 2, 1 }, { 2, 1, 1 }, { 2, 1, 1 }, { 4, 1, 1 }, { 5, 1, 1 }, { 2, 1, 1 }, { 5, 2, 1 }, { 2, 2, 1 },
		{ 5, 1, 1 }, { 2, 2, 1 }, { 4, 2, 1 }, { 2, 2, 1 }, { 2, 1, 1 }, { 5, 1, 1 }, { 2, 1, 1 }, { 2, 1, 1 }
	};
	
	private static int unlockedLevels = 1;
	
	static byte[] levelScript = null;
	
	/**
	 * Ten entries. The two entries holding 1, at indices 2 and 7, sit at the same indices as the
	 * two empty rows of levelLayers.
	 */
	private static byte[] layerTypes = { 0, 0, 1, 0, 0, 2, 0, 1, 0, 0 };

    /**
     * Ten rows; rows 2 and 7 have length zero, so any reader must check a row's length before
     * indexing it. In the other rows, positions 0, 2, 3, 4, 7, 8 and 11 are fixed at 1, 3, 0, 2,
     * 10, 0 and 20. Positions 6 and 10 differ by 3 and grow by 6 from one non-empty row to the
     * next; row 0 has 3 and 0, and row 1 has 9 and 6.
     */
    public static final byte[][] levelLayers= {
        {1, 0, 3, 0, 2, 1, 3, 10, 0, 2, 0, 20},
        {1, 0, 3, 0, 2, 1, 9, 10, 0, 2, 6, 20},
        {},
        {1, 3, 3, 0, 2, 4, 15, 10, 0, 5, 12, 20},
        {1, 6, 3, 0, 2, 7, 21, 10, 0, 8, 18, 20},
        {1, 3, 3, 0, 2, 1, 27, 10, 0, 2, 24, 20},
        {1, 3, 3, 0, 2, 9, 33, 10, 0, 10, 30, 20},
        {},
        {1, 6, 3, 0, 2, 7, 39, 10, 0, 8, 36, 20},
        {1, 0, 3, 0, 2, 9, 45, 10, 0, 10, 42, 20},
   };
    
	/**
	 * Twenty-two rows whose third byte counts 0 to 21 in order. Rows 0 to 16 share first byte 12
	 * and have a second byte equal to the row number. The last five rows pair 30, 26 or 32 with 0
	 * or 1.
	 */
	private static byte paletteSets[][] =
	{
		{12,0,0},
		{12,1,1},
		{12,2,2},
		{12,3,3},
		{12,4,4},
		{12,5,5},
		{12,6,6},
		{12,7,7},
		{12,8,8},
		{12,9,9},
		{12,10,10},
		{12,11,11},
		{12,12,12},
		{12,13,13},
		{12,14,14},
		{12,15,15},
		{12,16,16},
		{30,0,17},
		{30,1,18},
		{26,0,19},
		{32,0,20},
		{32,1,21},
	};
  /**
   * initSprite only builds a sprite whose entry here is true.
   */
	
	private static boolean[] spriteNeeded = null;
    
    static boolean busy = false;
	/**
	 * Play time is now minus startTime minus pausedDuration. pauseStart is nonzero only while a
	 * pause interval is open.
	 */
    
    private static long startTime = 0L;
    
    public static ScriptTrack activeDialog;

	public static boolean animating;

	public static byte scriptTracks[][][];

	public static short scriptIds[];
	
	private static byte[] operandLengths =
	    {
	        8, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1
	    };
	
	public static boolean isScrollingIn = true;
	/**
	 * Zoom size in percent of the screen. It rises by 10 per painted frame while scrolling in.
	 * While it is under 150, the update in state 10 moves only the camera.
	 */
	public static int frameCount = 0;
	private static boolean chaseFlag = false;
	private static boolean weatherOn = true;
	/**
	 * Rain and storm share these 100 drop slots. Each effect fills them once, guarded by its own
	 * initialized flag.
	 */
	/**
	 * Each of these three tables has 120 slots, so any index used with them must stay below 120.
	 */
	private static int[] dropX = new int[120];
	private static int[] dropY = new int[120];
	private static int[] dropColor = new int[120];
	private static final int[] DROP_COLORS =
	    {
		-1027423550, -1229539658, -2021161081
	    };
	private static boolean fadeOut = false;
	private static boolean blockFlag = false;
	private static int scaleSrcH;
	private static int scaleDstW;
	private static int scaleDstH;
	/**
	 * scaleImageRegion writes dstW entries into scaleXMap and dstH entries into the three row
	 * arrays, so all four must be allocated at least that large before the first scaling call.
	 */
	/**
	 * Holds 240 entries, while the three tables below hold 320 each, which bounds the indices a
	 * scaling pass can use.
	 */
	private static short[] scaleXMap = new short[240];
	private static short[] scaleYMap = new short[320];
	private static int[] scaleRowOffset = new int[320];
	private static int[] scaleDstRowOffset = new int[320];
	public static boolean fadeActive=false;
	/**
	 * While a fade runs, fadeColor holds the current ARGB colour and fadeTargetColor the target colour, and
	 * updateEffect moves the first toward the second.
	 */
	public static int fadeColor;
	public static int fadeTargetColor;
	private static int alarmAlpha = 60;
	
	public static AnimatedSprite introAnimation = null;
	public static final int[] digitKeyMasks = { 1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512 };
	static int justPressedKeys;
	/**
	 * Visible view rectangle as left, top, right, bottom, in camera units: 61440 (240 << 8) wide
	 * and 81920 (320 << 8) tall.
	 */
	public static int[] bounds = new int[4];
	public static int[] extendedBounds = new int[4];
	/**
	 * Position the camera heads toward in the current frame, before easing.
	 */

	private static int cameraTargetX = 0;
	private static int cameraTargetY = 0;

	// one switch per entry of the debug option names
	public static boolean[] cheatEnabled = new boolean[15];
  /**
   * One flag word per tally row: the low 28 bits are the text id that chooses the row's value, and
   * bit 0x20000000 selects palette 4.
   */
	private static int[] resultRows =
	    {
		263, 295, 261, 262, 264, 536871177
	    };
  /**
   * Per-index limit in minutes; computeScore subtracts 1000 for each minute over it.
   */

	private static short[] levelTimeLimits =
	    {
		6, 6, 3, 8, 9, 6, 11, 3, 10, 10
	    };
  /**
   * Score thresholds per row, tried at columns 0 to 2 by computeStars.
   */
	
	/**
	 * Ten rows, one per entry of levelTimeLimits, and each row decreases from left to right; for example,
	 * row 0 falls from 10000 to 8000 to 6000.
	 */
	private static short[][] starThresholds =
	    {
		{ 10000, 8000, 6000 },
		{ 6000, 4000, 2000 }, { 7000, 5000, 3000 }, { 8500, 6000, 4000 },
		{ 5500, 4000, 3000 }, { 7000, 5000, 3000 }, { 7000, 5000, 3000 },
		{ 8000, 5000, 3000 }, { 9000, 7000, 5000 }, { 8000, 5000, 3000 },
	    };
	public static boolean gridLocked;
    /**
     * One row per upgrade type, with three tier costs per row; tiers unlock by cumulative sum, so
     * a row {5,10,20} needs 5, 15 and 35.
     */
	static final short[][] upgradeCosts =
	    {
		{ 200, 300, 500 }, { 200, 300, 500 }, { 200, 300, 500 }
	    };
	/**
	 * Each row starts with its own value, 285 to 287. Four consecutive numbers follow, and each
	 * row's run begins four above the previous one: 270, 274 and 278.
	 */
	static final short[][] weaponTableB =
	    {
		{ 285, 270,271, 272, 273},
		{ 286, 274,275, 276, 277},
		{ 287, 278,279, 280, 281}
	    };
	
	/**
	 * Numbered row by row, so weaponTableC[r][c] equals 49 + 3r + c.
	 */
	static final short[][] weaponTableC =
	    {
		{ 49, 50, 51 }, {52, 53, 54}  
	    };
    /**
     * Indexed by getSlotLevel(0), which ranges 0–3, so it is read at up to four positions.
     */
	
	/**
	 * priceTable and clampBounds hold the same four values in separate arrays.
	 */
	private static short[] priceTable = { 0, 200, 500, 1000 };
    /**
     * Indexed by getSlotLevel(2), in the range 0–3, and added to the base of 800 for
     * Player.levelLimit.
     */
	private static short[] clampBounds = { 0, 200, 500, 1000 };
	static final short[] thresholdTable = { 0, 30, 60, 90 };
	/**
	 * Numbered row by row, so upgradeTextIds[r][c] equals 300 + 3r + c; for example, [1][2] gives 305.
	 */
	private static short[][] upgradeTextIds =
	    {
		{ 300, 301, 302 },
		{ 303, 304, 305 },
		{ 306, 307, 308 }
	    };
	private static boolean cached;
	
	private static long lastFpsTime;
	
	private static int lastActivityTime = 0;
	
	private static int idleTimeout = 5000;

	private static int musicToResume = -1;

	static
	{
		int[] buttonFrames = { 34, 35 };
		int[] arrowFrames = { 6, 7 };
		(new int[1])[0] = 10;
		int[] keyMasks = { 524288, 4, 1, 2, 2, 1, 256 };
		String[] debugOptionNames = { "FPS", "MEM", "FastMove", "OBJ ID And Maker", "ActorRect", "Colission", "Invincible",
				"Mission Complete", "Mission Failed", "Add Enemy Pressing RS", "Super Attack", "Enable All Skills",
				"Unlock Levels", "Unlimited coins", "Unlimited Energy" };
	}
	
	/**
	 * Stores index as selectedIndex and zeroes actionType on every call. For index 16 it first
	 * kills every unit whose kind is 17, drops the boss reference and puts MathUtil.updateMode at
	 * 1. It ends by setting pendingAction, whatever index was passed.
	 */
	public static void setState(int index)
	{
		// Every call clears actionType, whatever the index.
		actionType = 0;
		selectedIndex = index;
		if (index == 16)
		{
			// The bound Unit.entityCount is read again before each pass, so the loop follows that
			// count as it stands at each check.
			for (int i = 0; i < Unit.entityCount; i++)
			{
				if (Unit.entities[i].kind == 17)
				{
					Unit.entities[i].kill();
				}
			}
			// The boss reference is cleared only after the kind-17 sweep, so the boss is dropped
			// even if it was not among those units.
			Unit.boss = null;
			MathUtil.updateMode = 1;
		}
		// Set after the index-16 cleanup, so anything that reacts to pendingAction sees the units already
		// removed.
		pendingAction = true;
	}


/*
 * Runs a frame-driven screen state machine in which runState passes a message number to the
 * handler for currentState. Handlers switch screens through setState. States pass work to each
 * other through shared static fields. For example, the main menu in state 5 stores a target state
 * in stateAfterLoading and a style in loadingSequence, and the loading state 3 reads both later. State 1
 * spreads resource loading over update ticks, states 5 and 6 run menus built by runScript into
 * unit group 1, and state 10 runs play, dialogs, the ending sequence, weather overlays and the
 * zoom transition on a 240 by 320 screen.
 */
    /**
     * Records the state to go back to; the options screen returns to it, and the board screen
     * changes its behaviour when it equals 7.
     */

	/**
	 * Read by states 5 and 11 to choose behaviour from the state shown before the current one.
	 */
	private static int previousState;
  /**
   * Read only by moveCursor, where the values 5 and 7 turn on the jump handling for key masks
   * 0x1010 and 0x2040.
   */
	/**
	 * updateCamera reads this: in camera mode 3 the camera is left alone while introPhase is
	 * non-negative and this equals 10.
	 */
	public static int currentState;
    /**
     * Set together with transitionSpeed just before setState(3): mode 1 with speed 10 when going
     * forward, mode 2 or speed 5 when backing out.
     */
	/**
	 * In state 3, picks progressMax (0 gives 120, 1 gives 76, 2 gives 4) and whether the darkened
	 * back image is drawn. States 3 and 10 set it to 3 on leaving.
	 */
	private static int loadingSequence;
	public static int cursor;
  /**
   * Index of the first visible row; the window covers pageStart to pageStart + pageSize - 1.
   */
	private static int pageStart;
	private static int entryCount;
	private static int pageSize;
  /**
   * A nonzero value starts a slide-out in updateSlide, and its value picks what happens when
   * slideProgress reaches 0.
   */
	private static int actionType;
    /**
     * Set while a dialog or text page is on screen; draw phases skip painting the unit group while
     * it is true.
     */
	public static boolean dialogOpen;
	private static int dialogSelection;
	static SpeechBubble speechBubble;
	public static boolean isFreshGame;
	public static boolean hardModeUnlocked;
	private static boolean soundEffectsOn;
	public static boolean vibrationOn;
	private static boolean musicOn;
	private static int tempTimer;
	static int reachedLevelIndex;
	static int currentIndex;
	static AnimatedSprite sceneActor;
	public static Unit[] sceneInnerUnits;
	public static Unit[] sceneOuterUnits;
	static boolean cameraLocked;
	private static long pausedDuration;
	private static long pauseStart;
	private static int stormAmount;
	private static boolean stormInitialized;
	private static int rainAmount;
	private static boolean rainInitialized;
	private static int flashStep;
	/**
	 * Height in pixels of the top and bottom bar shading, kept between 0 and 36 in steps of 4.
	 */
	private static int barHeight;
	/**
	 * Negative means no blinking. Otherwise it is counted down once per painted frame.
	 */
	private static int blinkTimer;
	private static int alarmTimer;
	public static int languageId;
    /**
     * Bit 3 is set by the level-select screen and stops the results screen from advancing the level.
     * Bit 4 is set when the last level is passed. Bit 5 selects the special ending text on the
     * message screen.
     */
	public static int flagBits;
	private static boolean inGame;
  /**
   * Lazily filled cache indexed by sprite id; an entry stays null until initSprite builds it.
   */
	public static Sprite[] sprites;
  /**
   * Slide direction: positive means sliding in, negative means sliding out, 0 means idle.
   */
	private static int slideDirection;
  /**
   * Slide progress, kept between 0 and 300 by updateSlide.
   */
	private static int slideProgress;
    /**
     * Tells the board's draw phase to repaint the unit group into the back buffer before drawing
     * the screen image.
     */
	public static boolean dirty;
	private static boolean iconVisible;

	// Dispatches a message (0 enter, 1 update, 2 paint, 3 exit) to the current state
	private void runState(int message)
	{
		// Any exception thrown by a handler is caught at the end, so the rest of that message's
		// work is skipped.
		try {
			switch(currentState)
			{

			case 0:
			{
				if(message==0)
				{
					// Allocates the 62-slot sprite table that every later state indexes directly,
					// so state 0 must run first.
					MathUtil.encoding="UTF-8";
					sprites = new Sprite[62];
					loadFlags(null); // use no file

					soundRequests = new byte[48];
					isFreshGame=true;

					soundEffectsOn=false;
					vibrationOn=false;
					inGame=false;
					// State 1 checks for languageId 15 or 16 to choose which sprite fills slot 0.
					// With 10, it takes the default path.
					languageId=10;
				}
				if(message==1)
				{
					// The first update moves straight to state 1, so state 0 lasts a single tick.
					setState(1);
				}
				if(message==2)
				{

					MathUtil.screenGraphics.setColor(0x000000);
					MathUtil.screenGraphics.setClip(0, 0, 240, 320);
					MathUtil.screenGraphics.fillRect(0, 0, 240, 320);
				}
				if(message==4)
				{
					// Messages 4 and 5 only flip inGame. State 10 reads it to decide whether a
					// repaint request opens state 7.
					inGame=false;
				}
				if(message==5)
				{
					inGame=true;
				}
			}
			break;

			case 1:
			{
				if(message==0)
				{
					MathUtil.loadPack("/4");
					
					// Sprite 9 is the image centred on the black loading screen, so it is loaded
					// before any stepped work.
					sprites[9]=loadSprite(9, 1, true, true);

					// Init State Data
					loadingStep=0;
					
					dirty=true;


				}
				if(message==1)
				{

					// Loading is spread over several frames
					switch(++loadingStep)
					{
					case 3:if(languageId==15||languageId==16){sprites[0]=loadSprite(1, 1, false, false);}else{sprites[0]=loadSprite(0, 1, false, false);}break;
					// With languageId 15 or 16, step 3 loaded image 1 into slot 0, so slot 1 shares
					// that same sprite instead of loading it again.
					case 4:  if(languageId==15||languageId==16){sprites[1]=sprites[0];}else{sprites[1]=loadSprite(1, 1, false, false);}sprites[2]=loadSprite(2, 1, false, false);break;
					case 5:initSprite(24);
					MathUtil.releaseBuffers();
					MathUtil.viewX=0;
					MathUtil.viewWidth=MathUtil.screenWidth();
					MathUtil.viewHeight=MathUtil.screenHeight();
					// Only layers 1 and 13 of the 18 slots are filled here.
					MathUtil.layerData=new int[18][];
					MathUtil.layerData[1]=new int[6];
					MathUtil.loadLayer(1);
					MathUtil.layerData[13]=new int[5];
					MathUtil.loadLayer(13);
					// The back buffer uses the view size set just above, so these assignments must
					// come first.
					MathUtil.backBuffer=Image.createImage(MathUtil.viewWidth, MathUtil.viewHeight);
					MathUtil.backGraphics = MathUtil.backBuffer.getGraphics();

					MathUtil.scrollPos=0;

					MathUtil.bufferReady=true;
					break;
					case 6:
						MathUtil.loadPack("/2");


						// The short array from pack "/2" is handed to sprites 0 to 2. This relies
						// on steps 3 and 4 having filled those slots.
						short [] mapx = MathUtil.loadShortArray(0); 

						MathUtil.releaseBuffers();
						sprites[1].setData(mapx);
						sprites[0].setData(mapx);
						sprites[2].setData(mapx);

						break;
					case 7:
						// Loads pack "/4" again, after step 6 loaded "/2", before reading sprites
						// 60 and 3.
						MathUtil.loadPack("/4");					
						sprites[60]=loadSprite(60, 1, true, true);
						sprites[3]=loadSprite(3, 1, true, true);
						MathUtil.releaseBuffers();
					
						break;
					default:
						// Once elapsedTicks passes 3000, a repaint is forced so the paint switches
						// to the second screen.
						if(elapsedTicks>3000){dirty=true;}
						break;
					}

					// Leaves only after all seven steps and 7000 elapsed ticks. loadingSequence 0
					// makes state 3 use progressMax 120 and the darkened sprite 3 backdrop.
					if(loadingStep>7&&elapsedTicks>7000){
						loadingSequence=0;
						setState(3);}

				}
				if(message==2)
				{
					// Paints only when dirty or a repaint is requested. Otherwise the last frame
					// stays on screen.
					if(dirty||MathUtil.repaintRequested)
					{
						// There are two screens. After loading and 3000 ticks, it draws fill
						// colour 0xffffffff with sprite 60 at the origin. Before that, it draws
						// 0xff000000 with sprite 9 at the centre (screenWidth()>>1 is 120 on a
						// 240-wide screen).
						if(loadingStep>7&&elapsedTicks>3000)
						{
							MathUtil.setFillColor(0xffffffff);
							MathUtil.fillRect(0, 0,MathUtil.screenWidth(), MathUtil.screenHeight());
							sprites[60].drawAt(MathUtil.screenGraphics, 0, 0, 0, 0);
						}else{
							MathUtil.setFillColor(0xff000000);
							MathUtil.fillRect(0, 0,MathUtil.screenWidth(), MathUtil.screenHeight());
							sprites[9].drawAt(MathUtil.screenGraphics, 0, MathUtil.screenWidth()>>1, MathUtil.screenHeight()>>1, 0);
							
						}
						dirty=false;
					}
				}

				if(message==3)
				{
					// Sprites 9 and 60 are used only by this state, so they are released here and
					// their slots cleared.
					MathUtil.releaseBuffers();

					loadingStep=0;

					Unit.graphics=MathUtil.screenGraphics;
					
					sprites[9].release();sprites[9]=null;
					
					sprites[60].release();sprites[60]=null;
					
				}
			}
			break;

			case 2:
				handleSoundPromptScreen(message);
				break;

			case 3:
			{
				if(message==0)
				{

					setMessage(-1, -1, false);
					// Init State Data
					finished=false;
					dialogFlag=true;
					
					loadingStep=0;

					// The bar width is 200*loadingStep/progressMax. With loadingSequence 1,
					// progressMax is 76, so a loadingStep of 38 gives a 100-pixel bar.
					switch(loadingSequence)
					{
					case 0:
						progressMax=120;break;
					case 1:
						progressMax=76;break;
					case 2:
						progressMax=4;break;
					default:
						break;
					}


					// Pending commands in queue 0 are flushed before loading starts.
					if(AnimatedSprite.isChannelActive(0))
					{
						stopChannel(0);
					}
					
					// When the target is state 10, sprite 3 is freed and a randomly chosen script
					// is run into unit group 2. Its units are paused while the loading screen
					// shows.
					if(stateAfterLoading==10)
					{
						if(sprites[3]!=null){
							sprites[3].release();
							sprites[3]=null;
						}
						Unit.clearGroup(2);
						runScript(scripts[MathUtil.randomRange(9, 34)], 2);
						Unit.paused=true;
					}else{
						// For loadingSequence 0, sprite 3 is drawn through the graphics from
						// createGraphics and covered with a 0x7f000000 fill before the graphics
						// are reset to null.
						if(loadingSequence==0)
						{
							MathUtil.screenGraphics=MathUtil.createGraphics();
							sprites[3].draw(MathUtil.screenGraphics, 0, 0, 0, 0, 0);
							MathUtil.fillAlpha(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight(), 0x7f000000, 0x7f000000, 16);
							MathUtil.screenGraphics=null;
							MathUtil.setGraphics(null);
						}
					}

				}
				if(message==3)
				{
					// Unpauses and clears group 2 so the next state starts without the loading
					// units. lastKey is reset so a held key is not read again.
					Unit.paused=false;
					Unit.clearGroup(2);
					MathUtil.lastKey = -1;
					loadingSequence=3;

				}

				if(message==1)
				{
					runStep();
					// For target 10, leaving needs both finished and a key press. The other
					// targets leave on finished alone, through dialogFlag further down.
					if(stateAfterLoading==10) // Start scene never cuts out
					{
						if( finished && isJustPressed(16416))
						{
							playSoundEffect(33);

							// setState reads stateAfterLoading before it is reset to -1, so this order
							// matters. The player state is saved on the way into play.
							setState(stateAfterLoading);
							stateAfterLoading = -1;
							isFreshGame=false;
							SaveState.savePlayerState(true);
							refreshScreen();

						}
						Unit.renderGroup(2);
					}
					clearInput();
					// dialogFlag makes this switch happen once after loading finishes.
					if(dialogFlag && finished)
					{
						if(stateAfterLoading!= 10 && stateAfterLoading != -1)
						{
							setState(stateAfterLoading);
							stateAfterLoading  = -1;
						}
						dialogFlag=false;
					}

				}


				if(message==2)
				{
					MathUtil.setFillColor(0);
					MathUtil.fillRect(0, 0,240, 320);
					// Progress bar width
					int fBarSize=(200*loadingStep)/progressMax;
					// Clamps the bar. For example, loadingStep 150 with progressMax 120 gives 250,
					// which is cut to 200.
					if(fBarSize>200){fBarSize=200;}

					if(sprites[0]!=null&&stateAfterLoading==10)
					{
						Unit.paintGroup(2);

					}

					if(loadingSequence==0)
					{
						MathUtil.screenGraphics.drawImage(MathUtil.getBackImage(), 0, 0, 0);
					}

					// With stateAfterLoading at -1 there is no pending target, so neither the bar nor the
					// text is drawn.
					if(stateAfterLoading != -1)
					{

						if(!finished)
						{
							// Draws frame 0 as the bar back, then frame 2 clipped to fBarSize
							// pixels from x 20, then restores the full clip and draws frame 1 on
							// top.
							sprites[24].draw(MathUtil.screenGraphics, 0, 0, 120, 285, 0);
							MathUtil.screenGraphics.setClip(20, 265, fBarSize, 40);
							sprites[24].draw(MathUtil.screenGraphics, 2, 0, 120, 285, 0);
							MathUtil.screenGraphics.setClip(0,0,240, 320);
							sprites[24].draw(MathUtil.screenGraphics, 1, 0, 120, 285, 1);
						}
						if(sprites[0]!=null)
						{
							// Text is drawn only when pendingKeys exists and its first entry is
							// not negative.
							if(MathUtil.pendingKeys!=null&&MathUtil.pendingKeys[0]>=0)
							{
								if(stateAfterLoading==10)
								{

									// The text id is offset by currentIndex, so each level index
									// shows its own line from id 238 onward.
									sprites[0].drawString(MathUtil.screenGraphics, getText(238+currentIndex), 20, 70, 6);

									sprites[0].setPlayback(1);

									// Bit 0x200 of the clock flips every 512 ms, which makes the
									// prompt text 38 blink once loading is finished.
									if(finished&&(System.currentTimeMillis()&0x200)!=0)
									{
										sprites[1].setPlayback(1);
										sprites[1].drawString(MathUtil.screenGraphics, getText(38), 120, 275, 17);
									}
								}
								sprites[0].setPlayback(1);
								if(!finished){
									sprites[0].drawString(MathUtil.screenGraphics, getText(36), 120, 285, 3);
								}
								// Playback of sprite 0 is set back to 0, so later draws of the
								// shared font start from the same setting.
								sprites[0].setPlayback(0);
							}
						}
					}
				}

			}
			break;

			case 4:
			{
				if(message==0)
				{


					setMessage(-1, -1, false);
					// Init State Data
					slideDirection=1;
					slideProgress=0;
					// Runs the title script from scripts[0] into group 1. Its slot is cleared
					// on exit.
					runScript(scripts[0], 1);
				}
				if(message==1)
				{
					if(isJustPressed(16416))
					{
						playSoundEffect(33);
						setState(5);
					}
					// slideProgress counts ticks. Every 33 ticks it resets and action 18 is queued,
					// unless 18 already sits at the head of queue 0, so it is never stacked.
					++slideProgress;
					if(slideProgress>32)
					{
						slideProgress=0;
						if(!AnimatedSprite.isChannelActive(0) || AnimatedSprite.getChannelValue(0) != 18)
						playMusic(18, true);
					}

					Unit.renderGroup(1);
					dirty=true;
				}
				if(message==2)
				{
					Unit.paintGroup(1);
				}
				if(message==3)
				{
					Unit.clearGroup(1);
					// The title script slot is cleared here, so it has to be refilled before state
					// 4 can run its script again.
					scripts[0] = null;
					
				}
				
				if(message==4)
				{
					// Message 4 queues action 18 only when musicToResume is -1.
					if(musicToResume==-1)
						playMusic(18, true);
				}
			}
			break;

			case 5:
			{
				if(message==0)
				{
					
					
					setItems(0, mainMenuItems, 9);
					setMessage(-1, -2, false);					

					// Init State Data
					slideDirection=1;
					slideProgress=0;
					dirty=true;

					// Bit 8 of flagBits asks to restore currentIndex from reachedLevelIndex. The mask
					// 0x3b then clears bits 1, 2, 8, 16 and 32 and keeps bit 4.
					if((flagBits&8) != 0)
						currentIndex = reachedLevelIndex;
					flagBits &= ~0x3b;
					
					// Create The main menu screen
					Unit.clearGroup(1);
					runScript(scripts[1], 1);
					
					// Without soft keys, entries 63 and 66 are removed. With soft keys but no
					// touch, only 66 is removed.
					if(!DeviceInfo.hasSoftKeys())
					{
						removeEntry(63);
						removeEntry(66);
					}
					else if(!DeviceInfo.hasTouch())
					{
						removeEntry(66);
					}
					
					// Arriving from state 4, 3 or 13 queues action 18, unless it is already at the
					// head of queue 0.
					if((	previousState == 4 ||	previousState == 3 ||	previousState == 13)
							&& (!AnimatedSprite.isChannelActive(0) || AnimatedSprite.getChannelValue(0) != 18))
					playMusic(18, true);
					
					// Only if no save was created
					if (SaveState.getValue(0) == 0 && !cheatEnabled[12])
					{
						// Cheat 12 keeps item 268 even with no save.
						removeItem(268, false);
					}
					
					// Skip static entries
					cursor = -1;
					// Advances past entries whose top bit is set. pageStart scrolls when the
					// cursor passes the page end, and both wrap to 0 at entryCount. At least one
					// entry must lack that bit, or the loop never ends.
					do
					{
						cursor++;
						if (cursor >(pageStart+pageSize)-1)
							pageStart++;
						if (cursor == entryCount)
						{
							cursor = 0;
							pageStart = 0;
						}

					} while ((itemFlags[cursor] & 0x80000000) == Integer.MIN_VALUE);
					
					// The cursor is then replaced by the index saved on the last exit, so of the
					// loop's work only the pageStart changes remain.
					cursor = savedCursorRows[0];
					flagBits &= ~8;
					
				}
				if(message==3)
				{					
					// Saves the selection so that re-entering state 5 puts the cursor back on it.
					savedCursorRows[0] = cursor;
					Unit.clearGroup(1);									
				}
				if(message==1)
				{					
					if(dialogAnswered)
					{
						dialogAnswered=false;
						slideProgress=0;
						slideDirection=1;
						// A confirmed answer of 1 to list 39 saves both records and shuts down.
						// Answer 1 to list 42 resets the save data and starts state 18. The break
						// leaves the switch, so updateSlide is skipped.
						if(dialogId==39&&dialogSelection==1)
						{
							SaveState.savePlayerState(true);
							SaveState.saveSettings(true);
							MathUtil.mainInstance.shutdown();
							break;
						}
						if(dialogId==42&&dialogSelection==1)
						{
							currentIndex=0;
							SaveState.createDefaults();
							SaveState.loadPlayerState(false);
							SaveState.saveSettings(true);
							setState(18);
							break;
						}
					}else{




						Unit.renderGroup(1);
						moveCursor();
						if(isJustPressed(49184))
						{
							playSoundEffect(33);
							// Item ids come from the low 28 bits. Items 99 and 267 record state 10
							// as the target in stateAfterLoading, with loadingSequence 1, but no state
							// change happens in this method.
							if((itemFlags[cursor]&0xfffffff)==99||(itemFlags[cursor]&0xfffffff)==267)
							{
								actionType=1;

								stateAfterLoading=10;


								loadingSequence=1;

								if((itemFlags[cursor]&0xfffffff)==267) 
								{
									// Bit 2 of flagBits marks that the game was started from item
									// 267.
									flagBits|=2;
								}

							}else	if((itemFlags[cursor]&0xfffffff)==62)
							{
								// With a fresh start and no save value for the current index, item
								// 62 goes straight to state 18. Otherwise it opens confirm list
								// 42, which is answered in the confirmPending branch above.
								if(isFreshGame && SaveState.getValue(currentIndex)==0)
								{
									setState(18);
								}else{

									// Setup Confirm & Confirm switch states
									actionType=2;
									showYesNoDialog(42, 0, false);
								}
							}else if((itemFlags[cursor]&0xfffffff)==268)
							{
								// The remaining items store their target in stateAfterLoading: 268 gives
								// 19, 63 to 65 give 13, 69 gives 6 (also resetting
								// savedCursorRows[1]), 71 gives 11 and 73 gives 12. Item 75 opens
								// confirm list 39.
								actionType=4;
								stateAfterLoading=19;
								

							}else	if((itemFlags[cursor]&0xfffffff)==63||(itemFlags[cursor]&0xfffffff)==64||(itemFlags[cursor]&0xfffffff)==65)
							{
								actionType=4;
								stateAfterLoading=13;
							}else if((itemFlags[cursor]&0xfffffff)==66)
							{
								DeviceInfo.performAction();

							}else		if((itemFlags[cursor]&0xfffffff)==69)
							{
								actionType=4;
								stateAfterLoading=6;
								savedCursorRows[1]=0;
							}else if((itemFlags[cursor]&0xfffffff)==71)
							{
								actionType=4;
								stateAfterLoading=11;
							}else if((itemFlags[cursor]&0xfffffff)==73)
							{
								actionType=4;
								stateAfterLoading=12;
							}else	if((itemFlags[cursor]&0xfffffff)==75)
							{
								// Setup Confirm & Confirm switch states
								actionType=2;
								showYesNoDialog(39, 0, false);
							}
						}
					}
					// Runs on every update tick, including after an answer that was not accepted.
					updateSlide(true);
				}
				if(message==2)
				{
					// iconVisible forces a single extra repaint and is then cleared.
					if(iconVisible)
					{
						dirty=true;
						iconVisible=false;
					}

					// Menu units are painted into the back buffer only when something changed. The
					// back image is then copied to the screen on every frame.
					if(dirty||MathUtil.repaintRequested)
					{
						if(!dialogOpen)
						{
							MathUtil.screenGraphics=MathUtil.createGraphics();

							Unit.paintGroup(1);
							MathUtil.screenGraphics=null;

							MathUtil.setGraphics(null);
						}
						dirty=false;
					}
					MathUtil.screenGraphics.drawImage(MathUtil.getBackImage(), 0, 0, 0);
					if(!dialogOpen)
					{
						if(Unit.activeUnit!=null &&Unit.activeUnit.kind==1)
						{
							// Picks the text style of the active menu unit: 2 by default, 4 when
							// its stats[11] is 63 or 66, and 5 while bit 0x100 of the clock is
							// clear. Style 5 therefore takes over for 256 ms in every 512 ms.
							int earth=2;
							if(Unit.activeUnit.stats[11]==63||Unit.activeUnit.stats[11]==66) 
							{
								earth=4;
							}
							if((System.currentTimeMillis()&0x100)==0)
								earth=5;

							Unit.activeUnit.drawText(MathUtil.screenGraphics, earth, null);
						}
					}
				}

			}
			break;

			case 6:
			{
				if(message==0)
				{

					setMessage(-2, -2, false);
					// Init State Data

					Unit.clearGroup(1);
					// Create The options menu screen

					runScript(scripts[3], 1);
					// Item 90 is hidden while the game is fresh and no bonus was awarded.
					if(isFreshGame && !hardModeUnlocked)
					{

						removeItem(90, false);
					}
					// With bit 1 of flagBits set, item 46 is removed, 90 is replaced by 71, and 71
					// and 73 are removed with the true flag.
					if((flagBits & 1)!=0)
					{
						removeItem(46, false);
						replaceItem(90,71);
						removeItem(71, true);
						removeItem(73, true);
					}

					slideDirection=1;
					slideProgress=0;
					dirty=true;
				}
				if(message==3)
				{
					Unit.clearGroup(1);
				}
				if(message==1)
				{
					if(dialogAnswered)
					{
						dialogAnswered=false;
						slideProgress=0;
						slideDirection=1;
						// Answer 1 to list 93 clears the record, reloads the player state and
						// shows text page 94. Setting dialogOpen stops the menu from painting.
						// List 46 with any answer but 3 stores that answer as difficulty and
						// opens state 17.
						if(dialogId==93&&dialogSelection==1)
						{

							hardModeUnlocked=false;
							vibrationOn=false;
							SaveState.clearRecord();
							SaveState.saveSettings(true);
							SaveState.loadPlayerState(true);
							removeItem(90, false);
							cursor=0;
							showTextDialog(94, false);
							dialogOpen=true;
						}
						else if(dialogId==46&&dialogSelection!=3)
						{
							SaveState.difficulty=dialogSelection;
							SaveState.savePlayerState(true);
							setState(17);
						}
					}else{



						// Group 1 is updated with units paused, and the flag is restored right
						// after.
						Unit.paused=true;
						Unit.renderGroup(1);
						Unit.paused=false;
						// Only when none of the three select keys is pressed does key 65536 go
						// back: to state 7 when bit 1 of flagBits is set, otherwise to state 5.
						if(!isJustPressed(49184)&&!isJustPressed(4112)&&!isJustPressed(8256))
						{
							if(isJustPressed(65536))
							{
								playSoundEffect(33);
								if((flagBits&1)!=0)
									setState(7);
								else
									setState(5);
							}
						}else
						{
							// Items 46, 291, 91 and 30 react to any of the three select keys.
							// Items 90, 73 and 71 react only to key 49184.
							if((itemFlags[cursor]&0xfffffff)==46)
							{
								playSoundEffect(33);
								actionType=2;
								showListDialog(difficultyItems, 46, true);
							}else
								if((itemFlags[cursor]&0xfffffff)==291)
								{
									soundEffectsOn=!soundEffectsOn;
									playSoundEffect(33);

								}else
									if((itemFlags[cursor]&0xfffffff)==91)
									{
										playSoundEffect(33);
										// The assignment inside the condition toggles vibrationOn,
										// and sound 300 plays only when it turns on. Settings are
										// saved either way.
										if((vibrationOn = !vibrationOn))
										{
											vibrate(300);
										}
										SaveState.saveSettings(true);
									}else if((itemFlags[cursor]&0xfffffff)==30)
									{
										// Item 30 flushes queue 0, toggles musicOn and queues
										// action 15 when bit 1 of flagBits is set, or action 18
										// otherwise.
										stopChannel(0);
										musicOn = !musicOn;
										if((flagBits&1)!=0)
											playMusic(15, false);	
										else
											playMusic(18, true);
									}

							if(isJustPressed(49184))
							{
								if((itemFlags[cursor]&0xfffffff)==90)
								{
									playSoundEffect(33);

									// Setup Confirm & Confirm switch states
									actionType=2;
									showYesNoDialog(93, 0, false);
								}else if((itemFlags[cursor]&0xfffffff)==73)
								{
									playSoundEffect(33);
									actionType=4;
									stateAfterLoading=12;
								}else if((itemFlags[cursor]&0xfffffff)==71)
								{
									playSoundEffect(33);
									actionType=4;
									stateAfterLoading=11;
								}

							}

							dirty=true;
						}
					}
					updateSlide(true);
				}
				if(message==2)
				{
					if(dirty||MathUtil.repaintRequested)
					{
						if(!dialogOpen)
						{
							MathUtil.screenGraphics=MathUtil.createGraphics();

							Unit.paintGroup(1);
							MathUtil.screenGraphics=null;
							MathUtil.setGraphics(null);
							// Restores the full clip after painting into the back buffer.
							MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
						}
						dirty=false;
					}



					MathUtil.screenGraphics.drawImage(MathUtil.getBackImage(), 0, 0, 0);



					if(!dialogOpen)
					{

						// Group 1 is also painted straight onto the screen every frame, over the
						// copied back image.
						Unit.paintGroup(1);
					}



				}

			}
			break;

			case 7:
				handlePauseMenu(message);
				break;

			case 10:
			{
				if(message==0)
				{
					// Add the time spent paused
					if(pauseStart!=0L)
					{
						// Adds the interval since the pause began. Setting pauseStart to 0 marks
						// that no pause is open.
						pausedDuration+=System.currentTimeMillis()-pauseStart;
						pauseStart=0L;
					}

					setMessage(-1, -1, false);
					// Clears queues 0 to 2 so actions from the previous state do not run during
					// play.
					for(int i=0;i<3;++i)
					{

						AnimatedSprite.resetChannel(i);
					}
					if(!isScrollingIn&&isCurrentSceneLevel())
					{
						requestPause();
					}

					// Entering play sets tempTimer to 16 and loadingSequence to 3, and refreshes
					// status and effects.
					tempTimer=16;
					checkStatus();
					resetVelocity();
					loadingSequence=3;
				}
				if(message==1)
				{
					// For example, startTime 1000, now 61000 and pausedDuration 5000 give a play
					// time of 55000 ms.
					SaveState.playTime = (int) (System.currentTimeMillis()-startTime-pausedDuration);
					// playerLife counts down only while positive, so endTimer runs once, on the
					// tick it reaches 0.
					if(Unit.playerLife>0&&--Unit.playerLife==0)
					{	
						Unit.endTimer();
					}

					if(cheatEnabled[9]&&isJustPressed(65536)&&activeDialog==null)
					{
						Unit.spawnCharacter(30, 0, 0, 2, 2, 2, 2, -1, 1, 1000);
					}

					// Labelled so that a dialog that clears itself during its tick can skip the
					// rest of the update.
					update:
					{
						// Cheat 7 or busy sends play to state 16 and clears it. Cheat 8 goes to
						// state 15.
						if(!cheatEnabled[7]&&!busy)
						{
							if(cheatEnabled[8])
							{
								setState(15);
							}else if(isCurrentSceneLevel()&&isScrollingIn&&frameCount<150)
							{
								sceneScrollSpeed=0;
								updateCamera();

							}else{
								if(speechBubble!=null)
								{
									speechBubble.update();

									// A shown text is dismissed by a key press or canContinue, but
									// only if the dialog is interruptible and either waiting for text or
									// its text is not instant. The dialog then resumes marked as
									// skipping, and the text is dropped.
									if((isJustPressed(65536)||canContinue()) && activeDialog!=null&&(activeDialog.waitingForText||!speechBubble.waitsForKeyPress())&&activeDialog.interruptible){
										if(isJustPressed(65536))
										{
											playSoundEffect(33);
										}
										activeDialog.resume();
										activeDialog.skipping=true;
										speechBubble.reset();
										speechBubble=null;
									}
									if(speechBubble!=null&&!speechBubble.isActive())
									{
										speechBubble=null;
									}

								}


								animating=false;
								if(activeDialog!=null)
								{
									tempTimer=0;

									// Only a dialog with a script id and a non-negative position
									// is ticked.
									if(activeDialog.scriptIndex>=0&&activeDialog.position>=0)
									{
										activeDialog.update(MathUtil.frameDelta);
										// The tick can clear activeDialog itself, so it is checked
										// before use.
										if(activeDialog==null)
										{
											break update;
										}
										if(activeDialog.isFinished())
										{
											activeDialog =null;

										}else if(activeDialog.skipping)
										{
											// Run the skipping dialog to its end at once
											boolean	oldValue = soundEffectsOn;
											// soundEffectsOn is off while the dialog is
											// fast-forwarded, then restored.
											soundEffectsOn=false;

											while(activeDialog!=null&&!activeDialog.isFinished())activeDialog.update(MathUtil.frameDelta);

											soundEffectsOn=oldValue;
											activeDialog =null;
											MathUtil.nextFrame();
											clearShake();
										}else
										{
											animating=true;
										}

									}
								}
								checkStatus();																	

								// The camera is updated before units render. If rendering sets
								// cameraLocked, one more camera and render pass runs in the same
								// tick.
								updateCamera();
								Unit.resetSpeed();
								Unit.renderGroup(0);

								if(cameraLocked)
								{
									cameraLocked=false;
									updateCamera();
									Unit.resetSpeed();
									Unit.renderGroup(0);
								}
							}
						}else
						{
							busy=false;
							setState(16);
						}
					}

					// When the game is not active and no other switch is queued, key 32768, or a
					// repaint request while inGame is false, opens state 7 and sets inGame.
					if(!isActive()&&selectedIndex==-1&&(isJustPressed(32768)||MathUtil.repaintRequested&&!inGame))
					{
						if(isJustPressed(32768))
						{
							playSoundEffect(33);
						}

						inGame=true;
						setState(7);
					}
				}

				if(message==2)
				{
					if(Unit.letterbox&&currentState==10)
					{
						// Centres the letterbox. For example, a view of 200 by 280 gives a clip
						// starting at (20, 20).
						MathUtil.setClip((240-Unit.viewWidth)/2, (320-Unit.viewHeight)/2, Unit.viewWidth, Unit.viewHeight);
					}else
					{
						MathUtil.setClip(0, 0, 240, 320);
					}
					Unit.prepareDraw();

					// Ending sequence, steps until introPhase reaches 28
					boolean endingShown;
					// A negative introPhase means normal play drawing.
					if(introPhase<0)
					{
						endingShown=false;
					}else
					{
						switch(introPhase)
						{
						case 0:
							// Step 0 starts a fade. Steps 1 and 2 fill the screen with colours 0
							// and -1, and step 3 draws the back image under a translucent fill.
							MathUtil.startFade(1, 4, 1);
							introPhase=1;
							endingShown=false;
							break;
						case 1:
							MathUtil.nextFrame();
							introPhase++;
							MathUtil.setFillColor(0);
							MathUtil.fillRect(0, 0, 240, 320);
							endingShown=true;
							break;
						case 2:
							introPhase++;
							MathUtil.setFillColor(-1);
							MathUtil.fillRect(0, 0, 240, 320);
							endingShown=true;
							break;
						case 3:
							introPhase++;
							MathUtil.drawImage(MathUtil.screenGraphics, MathUtil.getBackImage(), 0, 0, 20);
							MathUtil.setAlphaColor(-1996488705);
							MathUtil.fillAlphaRect(MathUtil.screenGraphics, 0, 0, 240, 320);
							endingShown=true;
							break;
						case 4:
						{
							// Tint the back image in four bands
							int[] pixels;
							// Reads the back image in four 240-by-80 bands and ORs 0x111100 into
							// each pixel before writing the band back. There is no break, so this
							// step also runs the case 5 code.
							int[] tinted = Sprite.otherBuffer(pixels = Sprite.otherBuffer(null));
							for(int band=0;band<4;band++)
							{
								MathUtil.getBackImage().getRGB(pixels, 0, 240, 0, band*80, 240, 80);
								int length=pixels.length;
								for(int k=0;k<length;k++)
								{
									tinted[k]=pixels[k]|0x111100;
								}
								MathUtil.createGraphics().drawRGB(tinted, 0, 240, 0, band*80, 240, 80, false);
							}
						}
						case 5:
						case 6:
						case 7:
							introPhase++;
							MathUtil.drawImage(MathUtil.screenGraphics, MathUtil.getBackImage(), 0, 0, 20);
							endingShown=true;
							break;
						default:
							// From step 8, the back image is redrawn under introAnimation.
							// introPhase advances only on frames where the animation is finished,
							// and at 28 exitLevel is called.
							MathUtil.drawImage(MathUtil.screenGraphics, MathUtil.getBackImage(), 0, 0, 20);
							introAnimation.update(MathUtil.frameDelta);
							introAnimation.draw();
							if(introAnimation.isFinished()&&++introPhase>=28)
							{
								exitLevel(!isEndingComplete());
							}
							endingShown=true;
							break;
						}
					}

					if(!endingShown)
					{
						// On the final stage, the ending actor is created once at (120, 160),
						// using animation 1 for the alternate ending.
						if(isSceneLevel(currentIndex))
						{
							if(sceneActor==null)
							{
								sceneActor=new AnimatedSprite(sprites[37], 120, 160);
								sceneActor.setAnimation(useAltPalette()?1:0, -1);
							}
							sceneActor.draw();
							sceneActor.update(MathUtil.frameDelta);
							if(sceneInnerUnits==null)
							{
								// Builds 8 pairs 8448 units either side of centerX<<8, placed 4388
								// apart downward from viewTop: pair 0 at viewTop, pair 1 at
								// viewTop+4388, and so on.
								sceneInnerUnits=new Unit[16];
								for(int k=0;k<sceneInnerUnits.length;k+=2)
								{
									sceneInnerUnits[k]=Unit.createUnit((sceneCenterX<<8)-8448, 0, 42, -1, MathUtil.randomRange(2, 4), 20, -1);
									sceneInnerUnits[k+1]=Unit.createUnit((sceneCenterX<<8)+8448, 0, 42, -1, MathUtil.randomRange(0, 2), 20, -1);
									sceneInnerUnits[k].kind=sceneInnerUnits[k+1].kind=30;
									sceneInnerUnits[k].posY=sceneInnerUnits[k+1].posY=sceneScrollY+k/2*4388;
									sceneInnerUnits[k].activate();
									sceneInnerUnits[k+1].activate();
									Unit.resetSpeed();
									sceneInnerUnits[k].setFlag(Unit.DETACHED);
									sceneInnerUnits[k+1].setFlag(Unit.DETACHED);
									if(useAltPalette())
									{
										sceneInnerUnits[k].setVariant(1);
										sceneInnerUnits[k+1].setVariant(1);
									}
								}
							}
							MathUtil.screenGraphics.setClip(0, 150, 240, 170);
							for(int k=0;k<sceneInnerUnits.length;k++)
							{
								// Units that left the view are moved behind the last pair
								if(sceneInnerUnits[k].posY<sceneScrollY)
								{
									// ((k/2+7)%8)<<1 is the first slot of the previous pair in the
									// ring. For example, k 0 or 1 gives slot 14 and k 4 gives slot
									// 2, so a unit above the view moves 4388 behind that pair.
									sceneInnerUnits[k].posY=sceneInnerUnits[(k/2+8-1)%8<<1].posY+4388;
									sceneInnerUnits[k].setAnimation(k%2==0?MathUtil.randomRange(2, 4):MathUtil.randomRange(0, 2), -1);
								}
								if(sceneInnerUnits[k].isVisible())
								{
									sceneInnerUnits[k].draw();
								}
							}
							if(sceneOuterUnits==null)
							{
								// Track pairs are spaced 2560 apart from viewTop+2560, 12800
								// either side of centre. Only the left unit of each pair is drawn.
								sceneOuterUnits=new Unit[16];
								for(int k=0;k<sceneOuterUnits.length;k+=2)
								{
									sceneOuterUnits[k]=Unit.createUnit((sceneCenterX<<8)-12800, 15616, 39, -1, 0, 20, -1);
									sceneOuterUnits[k+1]=Unit.createUnit((sceneCenterX<<8)+12800, 15616, 39, -1, 1, 20, -1);
									sceneOuterUnits[k].kind=sceneOuterUnits[k+1].kind=31;
									sceneOuterUnits[k].posY=sceneOuterUnits[k+1].posY=sceneScrollY+k/2*2560+2560;
									sceneOuterUnits[k].activate();
									sceneOuterUnits[k+1].activate();
									Unit.resetSpeed();
									sceneOuterUnits[k].setFlag(Unit.DETACHED);
									sceneOuterUnits[k+1].setFlag(Unit.DETACHED);
								}
							}
							MathUtil.screenGraphics.setClip(0, 0, 240, 320);
							for(int k=0;k<sceneOuterUnits.length;k++)
							{
								// Recycled with the same ring rule once a unit is above
								// viewTop+2560.
								if(sceneOuterUnits[k].posY<sceneScrollY+2560)
								{
									sceneOuterUnits[k].posY=sceneOuterUnits[(k/2+8-1)%8<<1].posY+2560;
									sceneOuterUnits[k].setAnimation(k%2==0?0:1, -1);
								}
								if(sceneOuterUnits[k].isVisible()&&k%2==0)
								{
									sceneOuterUnits[k].draw();
								}
							}
						}
						Unit.paintGroup(0);
						Unit.paintEffects();
						Unit.paintOverlays();
						// Weather and overlay effects are skipped in scene 61.
						if(player==null||player.state!=61)
						{
							// Rain
							Graphics rainGraphics=MathUtil.screenGraphics;
							weatherOn=fadeOut;
							if(weatherOn||rainAmount>0)
							{
								if(!rainInitialized)
								{
									for(int k=0;k<100;k++)
									{
										dropX[k]=MathUtil.random();
										dropY[k]=MathUtil.random();
										dropColor[k]=DROP_COLORS[MathUtil.randomRange(0, DROP_COLORS.length)];
									}
									rainInitialized=true;
								}
								// rainAmount ramps by 1 per frame up to 100 while rain is on, and
								// back down to 0 after. It is the number of drops drawn, so rain
								// fades in and out.
								if(weatherOn)
								{
									if(++rainAmount>=100)
									{
										rainAmount=100;
									}
								}else if(--rainAmount<=0)
								{
									rainAmount=0;
								}
								for(int k=0;k<rainAmount;k++)
								{
									// Drops fall 12 pixels per frame and wrap inside the camera
									// view. For example, offsetX 100 and dropX 50 give
									// (50-100+240)%240+100 = 290, drawn at screen x 190.
									dropY[k]+=12;
									dropX[k]=(dropX[k]-AnimatedSprite.offsetX(0)+240)%240+AnimatedSprite.offsetX(0);
									dropY[k]=(dropY[k]-AnimatedSprite.offsetY(0)+320)%320+AnimatedSprite.offsetY(0);
									rainGraphics.setColor(dropColor[k]);
									MathUtil.drawLine(dropX[k]-AnimatedSprite.offsetX(0), dropY[k]-AnimatedSprite.offsetY(0), dropX[k]-AnimatedSprite.offsetX(0),
											dropY[k]-AnimatedSprite.offsetY(0)+5);
								}
							}
							// Storm with slanted rain and lightning
							Graphics stormGraphics=MathUtil.screenGraphics;
							weatherOn=chaseFlag;
							if(weatherOn||stormAmount>0)
							{
								if(!stormInitialized)
								{
									for(int k=0;k<100;k++)
									{
										dropX[k]=MathUtil.random();
										dropY[k]=MathUtil.random();
										dropColor[k]=DROP_COLORS[MathUtil.randomRange(0, DROP_COLORS.length)];
									}
									stormInitialized=true;
								}
								if(weatherOn)
								{
									if(++stormAmount>=100)
									{
										stormAmount=100;
									}
									// A flash is drawn only in frames where the random draw hits
									// 50: a full-screen fill for that frame, after which flashStep
									// is stepped and may reset.
									if(MathUtil.randomRange(0, 5000)==50)
									{
										flashStep=1;
										if(flashStep>0)
										{
											stormGraphics.setColor(flashStep>1?-805306369:1879048191);
											stormGraphics.fillRect(0, 0, 240, 320);
											if(++flashStep>=MathUtil.randomRange(2, 3))
											{
												flashStep=0;
											}
										}
									}
								}else if(--stormAmount<=0)
								{
									stormAmount=0;
								}
								for(int k=0;k<stormAmount;k++)
								{
									// Storm drops move 6 left and 12 down each frame. They are
									// drawn as lines slanted 2 pixels.
									dropX[k]-=6;
									dropY[k]+=12;
									dropX[k]=(dropX[k]-AnimatedSprite.offsetX(0)+240)%240+AnimatedSprite.offsetX(0);
									dropY[k]=(dropY[k]-AnimatedSprite.offsetY(0)+320)%320+AnimatedSprite.offsetY(0);
									stormGraphics.setColor(dropColor[k]);
									MathUtil.drawLine(dropX[k]-AnimatedSprite.offsetX(0), dropY[k]-AnimatedSprite.offsetY(0), dropX[k]-AnimatedSprite.offsetX(0)-2,
											dropY[k]-AnimatedSprite.offsetY(0)+5);
								}
							}
							// Letterbox bars
							Graphics barGraphics=MathUtil.screenGraphics;
							if(blockFlag)
							{
								// Bars grow or shrink by 4 pixels per frame, within 0 to 36.
								if((barHeight+=4)>36)
								{
									barHeight=36;
								}
							}else if((barHeight-=4)<0)
							{
								barHeight=0;
							}
							if(barHeight>0)
							{
								int limit=barHeight-4;
								for(int y=0;y<limit;y+=4)
								{
									// Stripes are 4 rows high, most opaque at the edge. y 0 gives
									// alpha 255, and y 16 gives 34+221*20/36 = 156.
									int alpha=(34+221*(36-y)/36)&0xff;
									MathUtil.setAlphaColor(alpha<<24);
									MathUtil.fillAlphaRect(barGraphics, 0, y, 240, 4);
									MathUtil.fillAlphaRect(barGraphics, 0, 316-y, 240, 4);
								}
							}
							// Black and white blinking
							if(blinkTimer>=0)
							{
								// The counter is decremented before the test. Starting from 8, it
								// gives 7 (colour 0), 5 (-1), 3 (0), 1 (-1), then stops once it is
								// below 0.
								if(--blinkTimer%4==3)
								{
									MathUtil.setFillColor(0);
									MathUtil.fillRect(0, 0, 240, 320);
								}
								if(blinkTimer%4==1)
								{
									MathUtil.setFillColor(-1);
									MathUtil.fillRect(0, 0, 240, 320);
								}
							}
							// Red alarm border
							if(alarmTimer>0)
							{
								alarmTimer--;
								// alarmAlpha cycles 50, 40 and so on down to 10, then back to 60.
								// The alpha is 255*alarmAlpha/100, so 60 gives 153, painted as
								// 5-pixel strips on all four edges.
								if((alarmAlpha-=10)<=0)
								{
									alarmAlpha=60;
								}
								MathUtil.setAlphaColor((255*alarmAlpha/100<<24)|0xff0000);
								MathUtil.fillAlphaRect(MathUtil.screenGraphics, 5, 0, 230, 5);
								MathUtil.fillAlphaRect(MathUtil.screenGraphics, 5, 315, 230, 5);
								MathUtil.fillAlphaRect(MathUtil.screenGraphics, 0, 0, 5, 320);
								MathUtil.fillAlphaRect(MathUtil.screenGraphics, 235, 0, 5, 320);
							}
						}
						Unit.paintHud();
						// Zoom of the level image while scrolling in or out
						Graphics zoomGraphics=MathUtil.screenGraphics;
						zoom:
						{
							if(isScrollingIn)
							{
								// Scrolling in, the zoom stops drawing once frameCount reaches
								// 150. Scrolling out, at 15 or below it only fills the screen with
								// colour 0.
								if((frameCount+=10)>=150)
								{
									break zoom;
								}
							}else if((frameCount-=10)<=15)
							{
								MathUtil.setFillColor(0);
								MathUtil.fillRect(0, 0, 240, 320);
								break zoom;
							}
							Sprite zoomSprite=sprites[22];
							int frame=zoomSprite.findFrame(14, 0);
							int frameW=zoomSprite.frameWidth(frame);
							int frameH=zoomSprite.frameHeight(frame);
							int[] src;
							int[] dst;
							// dst must hold at least 19200 ints, one 240-by-80 output band.
							if((dst=Sprite.otherBuffer(src=zoomSprite.framePixels(frame)))==null||dst.length<19200)
							{
								dst=new int[19200];
							}
							// For example, frameCount 50 gives a 120-by-160 image.
							int zoomW=240*frameCount/100;
							int zoomH=320*frameCount/100;
							if(frameCount<=100)
							{
								// At 100 or below, the image is centred with margins of fill
								// colour 0. At 50, that gives left 60 and top 80. Each quarter
								// band is moved to the start of src, then scaled to zoomW by
								// zoomH/4.
								int left=(240-zoomW)/2;
								int top=(320-zoomH)/2;
								MathUtil.setFillColor(0);
								MathUtil.fillRect(0, 0, left, 320);
								MathUtil.fillRect(left+zoomW, 0, left+10, 320);
								MathUtil.fillRect(0, 0, 240, top);
								MathUtil.fillRect(0, top+zoomH, 240, top+10);
								int bandH=frameH>>2;
								int outBandH=zoomH>>2;
								int bandSize=frameW*bandH;
								for(int band=0;band<4;band++)
								{
									if(band!=0)
									{
										System.arraycopy(src, band*bandSize, src, 0, bandSize);
									}
									scaleImage(src, dst, frameW, bandH, zoomW, outBandH);
									MathUtil.drawRGB(zoomGraphics, dst, 0, zoomW, left, top+outBandH*band, zoomW, outBandH, true);
								}
							}else
							{
								// Above 100, the centre is cropped. For example, 120 gives zoomW
								// 288, so cropX is 24 and cropW is frameW-48. Each crop band is
								// scaled to a 240-by-80 screen band.
								int cropX=(zoomW-240)/2;
								int cropY=(zoomH-320)/2;
								int cropW=frameW-(cropX<<1);
								int cropH=frameH-(cropY<<1);
								// Stops the zoom when the crop leaves nothing to draw.
								if(cropW<=0||cropH<=0)
								{
									break zoom;
								}
								for(int row=0;row<cropH;row++)
								{
									int to=row*cropW;
									int from=(row+cropY)*frameW+cropX;
									for(int col=0;col<cropW;col++)
									{
										dst[to+col]=src[from+col];
									}
								}
								int cropSize=cropW*cropH;
								// The crop is copied back to src so that the band loop below reads
								// from the start of the array.
								for(int k=0;k<cropSize;k++)
								{
									src[k]=dst[k];
								}
								int bandH=cropH>>2;
								int bandSize=cropW*bandH;
								for(int band=0;band<4;band++)
								{
									if(band!=0)
									{
										System.arraycopy(src, band*bandSize, src, 0, bandSize);
									}
									scaleImage(src, dst, cropW, bandH, 240, 80);
									MathUtil.drawRGB(zoomGraphics, dst, 0, 240, 0, band*80, 240, 80, true);
								}
							}
							// Prompt text 5 is shown only while a talker exists and the active
							// dialog can be interrupted.
							if(Unit.talker!=null&&currentState==10&&activeDialog!=null&&activeDialog.interruptible)
							{
								sprites[1].setPlayback(5);
								sprites[1].drawString(zoomGraphics, getText(5), 236, 316, 40);
							}
						}
						if(speechBubble!=null)
						{
							// Level text is drawn last, on top of every effect.
							speechBubble.draw();
						}
					}
					// Pairs with prepareDraw at the start of painting.
					Unit.finishDraw();
				}
				if(message==4)
				{
					inGame=false;
					// Message 4 and the exit message both open a pause interval if none is open.
					// Entering state 10 then subtracts that interval from play time.
					if(pauseStart==0L)
					{
						pauseStart=System.currentTimeMillis();
					}
				}
				if(message==5)
				{
					inGame=true;
				}
				// Hiding opens one as well: hidden time is not play time either.
				if((message==3||message==5)&&pauseStart==0L)
				{
					pauseStart=System.currentTimeMillis();
				}
			}
			break;

			case 11:
			{
				if(message==0)
				{
					setMessage(-2, -1, false);
					Unit.clearGroup(1);
					Unit.clearGroup(2);
					// Runs the script from scripts[5] into group 2 after clearing both unit
					// groups.
					runScript(scripts[5], 2);
				}
				if(message==1)
				{
					if(isJustPressed(65536))
					{
						playSoundEffect(33);
						// The back key returns to state 6 when state 11 was opened from there, and
						// otherwise to state 7.
						if(previousState==6)
						{
							setState(6);
							return;
						}
						setState(7);
						break;
					}
					// Group 2 is updated and painted with units paused, and the flag is reset
					// after each call.
					Unit.paused=true;
					Unit.renderGroup(2);
					Unit.paused=false;
				}
				if(message==2)
				{
					Unit.paused=true;
					Unit.paintGroup(2);
					Unit.paused=false;
				}
				if(message==3)
				{
					Unit.clearGroup(1);
					Unit.clearGroup(2);
				}
			}
			break;

			case 12:
				handleCreditsScreen(message);
				break;

			case 13:
				handleDeviceScreen(message);
				break;

			case 15:
				handleMissionFailedScreen(message);
				break;

			case 16:
				handleResultsScreen(message);
				break;

			case 17:
				handleDifficultyChangeScreen(message);
				break;

			case 18:
				handleDifficultyScreen(message);
				break;

			case 19:
				handleLevelSelectScreen(message);
				break;

			case 20:
				handleUpgradeScreen(message);
				break;

			case 21:
				handleEndingScreen(message);
				break;

			default:
				new StringBuffer().append("State [").append(currentState).append("] is undefined. Message sent was: ").append(message);
				break;
			}
		}catch(Exception ex)
		{
			new StringBuffer().append("Exception from StateMachine messageID[").append(message).append( "] and stateID[").append(currentState).append("]");
		}
	}

/*
 * Drives a staged loader and a soft-key message overlay for the game screen. runStep is called
 * repeatedly: loadingSequence picks one of three loading sequences and loadingStep is the step within it.
 * Each call does one step, such as opening an archive, decoding sprites or parsing animation data,
 * and then advances loadingStep until it reaches progressMax, when finished is set. The loaded
 * sprites, levelSprites, scriptTracks and levelScript stay in static fields for drawing and scripting
 * code. setMessage only stores message indices, and drawMessages renders them each frame.
 */
  /**
   * Holds the same array passed to setItems, not a copy; the flag bits are kept in itemFlags
   * instead.
   */
  public static int[] sourceItems;

  static int heldFrameCount;
	/**
	 * Actual camera position, which is converted with MathUtil.toPixels for the layers.
	 */

  public static int cameraX2;
  private static Sprite[] levelSprites;

  private static boolean introStarted;

  private static Image itemIcon;

  /**
   * The right message comes first and the left second. The values are only stored, so nothing
   * appears until drawMessages runs.
   */
  private static void setMessage(int rightMessage, int leftMessage, boolean fire) {
    leftSoftKeyLabel = leftMessage;
    rightSoftKeyLabel = rightMessage;
    fired = fire;
  }

  private static void drawMessages() {
    // Nothing is drawn until sprite slot 1 is loaded, so messages set early in loading stay
    // hidden. The left slot uses animation 0, and the right slot switches to animation 5 before it
    // draws.
    if (sprites != null && sprites[1] != null) {
      sprites[1].setAnimation(0);

      if (leftSoftKeyLabel != -1) {
        // A left code of -2 fills a box in the bottom-left corner and draws frame 105 of sprite 7
        // over it.
        if (leftSoftKeyLabel == -2) {
          MathUtil.fillRect(0, 302, 50, 18, -16777216, 0, 8);
          sprites[7].draw(MathUtil.graphics, 105, 0, 2, 305, 0);
        } else {
          String label = getText(leftSoftKeyLabel);
          // Anchor 0x24 is the MIDP LEFT|BOTTOM combination, so the frame's bottom-left corner
          // sits at (3, posY - 3).
          sprites[1].drawString(graphics, label, 3, posY - 3, 0x24);
        }
      }

      if (rightSoftKeyLabel != -1) {
        // Right codes -3 and -2 draw frames 136 and 106 of sprite 7 over a box at x 190. Any other
        // value is looked up and anchored RIGHT|BOTTOM (0x28) at (posX - 3, posY - 3).
        if (rightSoftKeyLabel == -3) {
          MathUtil.fillRect(190, 302, 50, 18, -16777216, 0, 4);
          sprites[7].draw(MathUtil.graphics, 136, 0, 215, 305, 0);
        } else if (rightSoftKeyLabel == -2) {
          MathUtil.fillRect(190, 302, 50, 18, -16777216, 0, 4);
          sprites[7].draw(MathUtil.graphics, 106, 0, 213, 305, 0);
        } else {
          sprites[1].setAnimation(5);
          String label = getText(rightSoftKeyLabel);
          sprites[1].drawString(MathUtil.graphics, label, posX - 3, posY - 3, 0x28);
        }
      }
    }

    if (animating) {
      // This extra prompt is drawn only when currentState is 10, the active dialog is interruptible,
      // a boss exists and canContinue returns false. It is anchored right-bottom at (236, 316).
      if (currentState == 10 && activeDialog.interruptible && Unit.boss != null && !canContinue()) {
        sprites[1].setAnimation(5);
        sprites[1].drawString(MathUtil.graphics, getText(5), 480 - 244, 320 - 4, 0x28);
      }
    }
  }

  // Performs one loading step of the current loading sequence and advances the step counter.
  private static void runStep() {
    // The catch swallows any exception from a step, so a step that throws still lets the counter
    // advance below.
    try {
      switch (loadingSequence) {
        case 0: {
          // Steps 10 to 67 of sequence 0 read one archive: step 10 opens it, allocates 57 empty
          // slots and loads entry 0. Steps 11 to 66 load entry loadingStep - 10, so step 30 loads
          // entry 20, and step 67 flushes.
          if (loadingStep >= 10 && loadingStep <= 67) {
            if (loadingStep == 10) {
              MathUtil.openResource("/5");
              scripts = new byte[57][];
              for (int i = 0; i < scripts.length; i++) {
                scripts[i] = null;
              }
              loadScript(0);
            } else if (loadingStep == 67) {
              MathUtil.flush();
            } else {
              loadScript(loadingStep - 10);
            }
          }

          // Steps 69 to 116 mark and load entries 0 to 47, and step 69 also sets volume 48 and
          // speed 100. Step 117 does nothing. Steps 10 to 68 also reach the switch below but match
          // none of its cases.
          if (loadingStep >= 69 && loadingStep <= 117) {
            if (loadingStep == 69) {
              MathUtil.loadSet("/0");
              DeviceInfo.setVolume(48);
              DeviceInfo.setSpeed(100);
              requestSound(0);
              updateSound(0);
            } else if (loadingStep != 117) {
              requestSound(loadingStep - 69);
              updateSound(loadingStep - 69);
            }
          } else {
            switch (loadingStep) {
              case 0:
                introStarted = true;
                break;

              case 1:
                SaveState.loadSettings(true);
                SaveState.loadPlayerState(true);
                break;

              // Entry 1 of the archive becomes layoutA and entry 0 becomes pixelOffsets, both read
              // as int arrays before the flush.
              case 2: {
                String s = "/1";
                MathUtil.openResource("/1");
                int pixelIndex = 0;
                int layoutIndex = 1;
                layoutA = MathUtil.loadIntArray(layoutIndex);
                pixelOffsets = MathUtil.loadIntArray(pixelIndex);
                MathUtil.flush();
                break;
              }

              case 3:
                MathUtil.openResource("/EN", 0);
                break;

              case 4:
                MathUtil.openResource("/4");
                break;

              case 5:
                initSprite(5);
                break;

              case 6:
                initSprite(7);
                break;

              case 7:
                initSprite(22);
                initSprite(19);
                break;

              case 8:
                initSprite(55);
                initSprite(61);
                break;

              case 9:
                initSprite(6);
                MathUtil.flush();
                break;

              case 118: {
                MathUtil.openResource("/11");
                byte[] bs = MathUtil.loadBytes(0);
                itemIcon = Image.createImage(bs, 0, bs.length);
                MathUtil.flush();
                DisplayManager.setup(GloftTASM.instance, MathUtil.screen, MathUtil.posX, MathUtil.posY);
                break;
              }

              // The final step sets stateAfterLoading to 4 and turns sound effects and music on only if introStarted
              // was set, which step 0 does. Otherwise stateAfterLoading ends as 2.
              case 119:
                stateAfterLoading = 4;
                if (introStarted) {
                  soundEffectsOn = true;
                  musicOn = true;
                } else {
                  stateAfterLoading = 2;
                }
                break;
            }
          }
          break;
        }
        case 1:
          // Steps 9 to 71 of sequence 1 load layers from one archive: step 9 opens it and loads
          // layer 0, steps 10 to 70 load layers 1 to 61, and step 71 flushes.
          if (loadingStep >= 9 && loadingStep <= 71) {
            if (loadingStep == 9) {
              MathUtil.openResource("/4");
              initSprite(0);
            } else if (loadingStep == 71) {
              MathUtil.flush();
            } else {
              initSprite(loadingStep - 9);
            }
          } else {
            switch (loadingStep) {
              case 0:
                clearAll();
                // Releases every sprite slot from 0 to 61 except those isResidentSprite keeps. For
                // any currentIndex above 0 it then clears bit 1 of flagBits through the mask
                // 0xFFFFFFFD.
                for (int i = 0; i < 62; i++) {
                  if (isResidentSprite(i)) {
                    continue;
                  }
                  if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                  }
                }

                if (currentIndex > 0) {
                  flagBits &= 0xFFFFFFFD;
                }
                break;

              case 1:
                // The text resource index is offset by one from the level index, so level 0 reads
                // index 1.
                MathUtil.openResource("/EN", 0 + currentIndex + 1);
                break;

              case 2:
                // Setting loadingStep to 5 makes the increment at the end of runStep move the next
                // call to step 6. This skips the enemy sprite and tile steps 3 to 5.
                if (isSceneLevel(currentIndex)) {
                  loadingStep = 5;
                } else {
                  if (levelSprites == null) {
                    levelSprites = new Sprite[3];
                  }
                  MathUtil.openResource("/9");
                  // In the level's levelLayers row, byte 0 is a levelSprites slot and byte 1
                  // its archive entry. Bytes 4 and 5 form the second pair, and from index 8 every
                  // group of four bytes starts with another slot/entry pair.
                  levelSprites[levelLayers[currentIndex][0]] = loadSprite(levelLayers[currentIndex][1], 1, true, true);
                }
                break;

              case 3:
                // In state two the sprite loads with mask 2, which applies offsets to animation 1,
                // and animation 1 is made current. Otherwise mask 1 applies offsets to animation
                // 0.
                if (isCurrentAutoScrollLevel()) {
                  levelSprites[levelLayers[currentIndex][4]] = loadSprite(levelLayers[currentIndex][5], 2, true, true);
                  levelSprites[levelLayers[currentIndex][4]].setAnimation(1);
                } else {
                  levelSprites[levelLayers[currentIndex][4]] = loadSprite(levelLayers[currentIndex][5], 1, true, true);
                }
                break;

              case 4: {
                for (int i = 8; i < levelLayers[currentIndex].length; i += 4) {
                  int slot = levelLayers[currentIndex][i];
                  if (isCurrentAutoScrollLevel()) {
                    levelSprites[slot] = loadSprite(levelLayers[currentIndex][i + 1], 2, true, true);
                    levelSprites[slot].setAnimation(1);
                  } else {
                    // Entry 8 is loaded without offsets or preparation so its raw pixels can be
                    // edited first. Pixels whose RGB bits are all zero are set to 0x80000000, and
                    // only then are animation 0 offsets applied and the sprite prepared.
                    if (levelLayers[currentIndex][i + 1] == 8) {
                      levelSprites[slot] = loadSprite(levelLayers[currentIndex][i + 1], 1, false, false);
                      // Black pixels of this sprite become transparent.
                      for (int j = 0; j < levelSprites[slot].pixelData[0][0].length; j++) {
                        if ((levelSprites[slot].pixelData[0][0][j] & 0xFFFFFF) == 0) {
                          levelSprites[slot].pixelData[0][0][j] = Integer.MIN_VALUE;
                        }
                      }
                      levelSprites[slot].setOffset(0, 0, -1, -1);
                      levelSprites[slot].prepare();
                    } else {
                      levelSprites[slot] = loadSprite(levelLayers[currentIndex][i + 1], 1, true, true);
                    }
                  }
                }
                MathUtil.flush();
                break;
              }
              case 5:
                MathUtil.openResource("/8");
                DeviceInfo.setClip(240, 320, 20, 20);
                // For each four-byte group from index 4, three consecutive archive entries are
                // read, starting at the group's third byte, in the order +2, +0, +1. A third byte
                // of 6 reads entries 8, 6 and 7. These go to drawTile with the sprite in that
                // group's slot.
                for (int i = 4; i < levelLayers[currentIndex].length; i += 4) {
                  int tileId = levelLayers[currentIndex][i];
                  byte[] extraData = loadBytes(levelLayers[currentIndex][i + 2] + 2);
                  byte[] mainData = loadBytes(levelLayers[currentIndex][i + 2]);
                  byte[] auxData = loadBytes(levelLayers[currentIndex][i + 2] + 1);
                  DeviceInfo.drawTile(tileId, extraData, mainData, auxData, levelSprites[levelLayers[currentIndex][i]], levelLayers[currentIndex][4], 16, 1, 2);
                }
                MathUtil.flush();
                break;

              case 6:
                MathUtil.openResource("/6");
                // levelScript keeps this level's entry for steps 8 and 74, which pass it to loadFlags
                // and runScript, so this step must run before them.
                levelScript = MathUtil.loadBytes(currentIndex);
                MathUtil.flush();
                break;

              case 7:
                MathUtil.openResource("/7");
                // Byte 0 of the table is the record count. Each record has a 2-byte id, a 1-byte
                // entry count and two skipped bytes. Each entry starts with a type byte and a
                // skipped byte, two more bytes for types 2 and 3, then a 2-byte paint count.
                byte[] arr = MathUtil.loadBytes(currentIndex);
                int offset = 0;

                // offset moves past the count byte first, so arr[offset - 1] reads arr[0].
                offset++; 
                short scriptCount;
                scriptTracks = new byte[scriptCount = arr[offset - 1]][][];
                scriptIds = new short[scriptCount];


                for (int i = 0; i < scriptCount; i++) {
                  scriptIds[i] = readShort(arr, offset);
                  offset += 2;

                  short dataLength = arr[offset++];
                  offset += 2;

                  scriptTracks[i] = new byte[dataLength][];
                  int[] frameSizes = new int[dataLength];

                  for (int j = 0; j < dataLength; j++) {
                    int startOffset = offset;

                    byte typeFlags = arr[offset++];
                    offset++;

                    switch (typeFlags) {
                      case 2: {
                        offset += 2;
                        break;
                      }
                      case 3: {
                        offset += 2;
                        break;
                      }
                    }

                    short paintCount = readShort(arr, offset);
                    offset += 2;

                    int afterHeader = offset;

                    // Skip the instructions to find the size of this entry.
                    for (int p = 0; p < paintCount; p++) {
                      // Each paint starts with two bytes and an instruction count. Each
                      // instruction is an opcode followed by an operand whose length depends on
                      // the opcode.
                      offset += 2;
                      byte instructionCount = arr[offset++];

                      for (int k = 0; k < instructionCount; k++) {
                        int op;
                        // Opcodes of 100 and above take their operand length from getOperandLength.
                        // Opcodes below 100 that are not listed have no operand bytes.
                        if ((op = arr[offset++] & 0xFF) >= 100) {
                          offset += getOperandLength(op);
                        } else {
                          switch (op) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                              offset += 4;
                              break;

                            case 22:
                            case 42:
                              offset += 3;
                              break;

                            case 23:
                            case 24:
                            case 43:
                            case 44:
                              offset += 4;
                              break;

                            case 32:
                              offset += 2;
                              break;

                            case 34:
                            case 35:
                            case 36:
                              // Opcodes 34, 35 and 36 skip 2, 4 or 6 bytes plus 2. For example, op
                              // 35 gives ((1 % 3) + 1) << 1 = 4, plus 2, so 6 bytes.
                              offset += ((op - 34) % 3 + 1 << 1) + 2;
                              break;

                            case 37:
                            case 38:
                            case 39:
                              // Opcodes 37, 38 and 39 skip 2, 4 and 6 bytes, because (op - 34) % 3
                              // gives 0, 1 and 2.
                              offset += (op - 34) % 3 + 1 << 1;
                              break;
                          }
                        }
                      }
                    }

                    int size = offset - startOffset;

                    // The entry is followed by the little-endian offset of its instruction data.
                    scriptTracks[i][j] = new byte[size + 2];
                    // The stored value is the header length from the entry start to its first
                    // paint. A type 2 entry has 1 + 1 + 2 + 2 = 6 header bytes and stores 6 then
                    // 0.
                    frameSizes[j] = afterHeader - startOffset;

                    System.arraycopy(arr, startOffset, scriptTracks[i][j], 0, size);
                    scriptTracks[i][j][size] = (byte) frameSizes[j];
                    scriptTracks[i][j][size + 1] = (byte) (frameSizes[j] >> 8);
                  }
                }

                MathUtil.flush();
                break;

              case 8:
                loadFlags(levelScript);
                break;

              case 72:
                MathUtil.openResource("/10");
                // Each paletteSets row gives a sprite slot, a target index and an archive entry. Slots
                // whose sprite is not loaded are skipped.
                for (int i = 0; i < paletteSets.length; i++) {
                  if (sprites[paletteSets[i][0]] != null) {
                    sprites[paletteSets[i][0]].load(paletteSets[i][1], MathUtil.loadBytes(paletteSets[i][2]));
                  }
                }
                MathUtil.flush();
                break;

              case 73:
                createLevelUnits();
                break;

              case 74:
                runScript(levelScript, 0);
                break;
            }
          }
          break;

        // Sequence 2 tears a level down. It clears unit lists, releases extra sprites and tile
        // slots, and releases the non-special sprite slots. It then reloads sprite 3 and zeroes
        // savedCursorRows 0 and 2.
        case 2:
          switch (loadingStep) {

            case 0:
              Unit.clearLists();
              clearAll();
              break;

            case 1:
              clearScene();
              break;

            case 2:

              for (int i = 0; i < 62; i++) {
                if (isResidentSprite(i)) {
                  continue;
                }

                if (sprites[i] != null) {
                  sprites[i].release();
                }
                // Unlike step 0 of sequence 1, this nulls the slot even when it was already empty.
                sprites[i] = null;
              }
              break;

            case 3:

              MathUtil.openResource("/4");
              sprites[3] = loadSprite(3, 1, true, true);
              MathUtil.flush();

              savedCursorRows[0] = 0;
              savedCursorRows[2] = 0;
              break;
          }
          break;
      }

    } catch (Exception exception) {
    }

    // When loadingStep reaches progressMax, finished is set and loadingStep stops advancing. Later
    // calls therefore rerun that last step.
    if (!finished) {
      if (loadingStep >= progressMax) {
        finished = true;
      } else {
        loadingStep++;
      }
    }
  }

  /**
   * Releases and nulls every extra sprite, skipping that part when levelSprites was never
   * allocated. It then resets DeviceInfo slots 0 to 2 and clears unit sprites.
   */
  private static void clearScene() {
    if (levelSprites != null) {
      for (int i = 0; i < levelSprites.length; i++) {
        if (levelSprites[i] != null) {
          levelSprites[i].release();
          levelSprites[i] = null;
        }
      }
    }

    for (int i = 0; i < 3; i++) {
        DeviceInfo.reset(i);
    }

    Unit.clearSprites();
  }

  /**
   * Always builds at origin 0,0 with offsets, preparation and flipping all enabled.
   */
  private static Sprite loadSpriteAll(int index, int animMask, boolean applyOffsets, boolean prepare, boolean flip) {
    return buildSprite(index, animMask, 0, 0, true, true, true);
  }

  private static Sprite loadSprite(int index, int animMask, boolean applyOffsets, boolean prepare) {
    return buildSprite(index, animMask, 0, 0, applyOffsets, prepare, false);
  }

  /**
   * Reads archive entry idx from whichever resource is currently open, so callers open the archive
   * before calling and flush afterwards.
   */
  private static Sprite buildSprite(int idx, int p, int x, int y, boolean flag, boolean prepare, boolean flip) {
    Sprite la = new Sprite();

    la.load(MathUtil.loadBytes(idx), 0);

    if (flip) {
      la.setFlip(true);
    }

    // Every set bit of the mask selects an animation whose offsets are applied.
    int j = 0;
    // Each set bit of the mask is applied in turn. Mask 5 (binary 101) applies offsets to
    // animations 0 and 2, and the loop stops once no higher bits remain, so mask 0 applies none.
    while ((p >> j) != 0) {
      if (((p >> j) & 1) != 0) {
        if (flag) {
          la.setOffset(j, 0, -1, -1);
        }
      }
      j++;
    }

    // Preparation happens only when offsets were applied, so a sprite loaded with the flag false
    // stays unprepared for its caller to finish.
    if (flag && prepare) {
      la.prepare();
    }

    return la;
  }

/*
 * Builds per-id sprites on demand, loads and unloads sounds from per-id request bits, and runs a
 * paged menu with a sliding panel. setItems must run before the menu methods, because it fills
 * itemFlags and sets entryCount, which every later loop relies on. Each item word keeps its id in
 * the low 28 bits; bit 31 marks an entry that the cursor skips and that is drawn with frame 3, and
 * bit 29 switches its drawing to frame 4. moveCursor and updateSlide change cursor, pageStart and
 * slideProgress and set dirty, and paintItems then draws the visible window from that shared state.
 */
  private static boolean      cursorLocked;

  /**
   * Builds sprites[id] at most once, and only while it is null and spriteNeeded[id] is set. Every id
   * shares one 11000-byte buffer on Sprite, which is created on the first build. Each id then
   * takes a fixed path: palette tweaks, frame or animation setup, and either buildImages followed
   * by dropping rawData, or prepare, which keeps rawData.
   */
  private static void initSprite(int id) {
    if (sprites[id] == null && spriteNeeded[id]) {
      if (Sprite.sharedBuffer == null) {
        Sprite.sharedBuffer = new byte[11000];
      }
      switch (id) {
        case 2:
        case 5:
        case 6:
        case 7:
        case 10:
        case 11:
        case 12:
        case 13:
        case 15:
        case 18:
        case 20:
        case 21:
        case 23:
        case 25:
        case 26:
        case 28:
        case 30:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 43:
        case 48:
        case 49:
        case 50:
        case 54:
        case 55:
        case 57:
        case 58: {
          // Every id in this group first has the black entries of all palettes in set 0 replaced.
          // The inner switch then picks the final setup.
          sprites[id] = loadSprite(id, 1, false, false);
          int count = sprites[id].getPaletteCount();
          // pure black palette entries become half-transparent black
          for (int i = 0; i < count; i++) {
            for (int j = 0; j < sprites[id].palettes[0][i].length; j++) {
              if ((sprites[id].palettes[0][i][j] & 0xffffff) == 0) {
                sprites[id].palettes[0][i][j] = Integer.MIN_VALUE;
              }
            }
          }
          // Ids 2, 12, 30, 55 and 58 break out of this switch, as does 26 when currentIndex is not
          // 8, and all of them finish with the shared setup after it.
          switch (id) {
            case 2:
            case 12:
            case 30:
            case 55:
            case 58:
              break;
            case 5:
            case 32:
            case 57:
              sprites[id].clearCache();
              sprites[id].mapPalette(0, sprites[id].getPaletteCount() - 1);
              sprites[id].buildImages(true);
              sprites[id].setAnimation(0, -1);
              // Paths that end in buildImages clear rawData afterwards; the paths that end in
              // prepare() leave it in place.
              sprites[id].rawData = null;
              return;
            case 6:
              for (int i = 3; i <= 10; i++) {
                sprites[id].addFrame(0, i);
              }
              // setAlpha(0, 170) sits between the frame 3–10 loop and frames 0 and 11, so keep
              // this order when editing the frame list.
              sprites[id].setAlpha(0, 170);
              sprites[id].addFrame(0, 0);
              sprites[id].addFrame(0, 11);
              sprites[id].prepare();
              return;
            case 7: {
              int paletteCount = sprites[id].getPaletteCount();
              sprites[id].clearCache();
              sprites[id].mapPalette(0, paletteCount);
              sprites[id].copyPalette(paletteCount, 1);
              sprites[id].mapPalette(paletteCount, 1);
              sprites[id].buildImages(true);
              sprites[id].setAnimation(0, -1);
              sprites[id].rawData = null;
              return;
            }
            case 10:
            case 49:
              sprites[id].copyPalette(0, 1);
              sprites[id].playAnimation(0, 0, -1, -1);
              sprites[id].prepare();
              return;
            case 26:
              // Id 26 gets the looping animation only when currentIndex is 8; any other index
              // falls through to the shared clearCache setup below.
              if (currentIndex == 8) {
                sprites[id].playAnimation(0, 0, -1, -1);
                sprites[id].prepare();
                return;
              }
              break;
            case 28:
              sprites[id].playAnimation(0, 0, -1, -1);
              sprites[id].prepare();
              return;
            case 43:
              // For id 43, isAltStage chooses between an animated sprite kept with prepare() and
              // plain built images.
              if (isCurrentAutoScrollLevel()) {
                sprites[id].playAnimation(0, 0, -1, -1);
                sprites[id].prepare();
                return;
              }
              sprites[id].buildImages(true);
              sprites[id].setAnimation(0, -1);
              sprites[id].rawData = null;
              return;
            case 48: {
              int paletteCount = sprites[id].getPaletteCount();
              sprites[id].clearCache();
              sprites[id].mapPalette(0, paletteCount);
              sprites[id].copyPalette(paletteCount, 1);
              sprites[id].mapPalette(paletteCount, 0);
              sprites[id].playAnimation(0, 0, -1, -1);
              sprites[id].prepare();
              return;
            }
            default:
              sprites[id].buildImages(true);
              sprites[id].setAnimation(0, -1);
              sprites[id].rawData = null;
              return;
          }
          // Reached only through the breaks above. Unlike the default case, it clears the cache
          // before building images.
          sprites[id].clearCache();
          sprites[id].buildImages(true);
          sprites[id].setAnimation(0, -1);
          sprites[id].rawData = null;
          return;
        }
        case 4: {
          sprites[id] = loadSprite(id, 1, false, false);
          int count = sprites[id].getPaletteCount();
          for (int i = 0; i < count; i++) {
            for (int j = 0; j < sprites[id].palettes[0][i].length; j++) {
              if ((sprites[id].palettes[0][i][j] & 0xffffff) == 0) {
                sprites[id].palettes[0][i][j] = Integer.MIN_VALUE;
              }
            }
          }
          sprites[id].playAnimation(0, 0, -1, -1);
          sprites[id].prepare();
          return;
        }
        case 8:
        case 61: {
          sprites[id] = loadSprite(id, 1, false, false);
          int count = sprites[id].getPaletteCount();
          for (int i = 0; i < count; i++) {
            for (int j = 0; j < sprites[id].palettes[0][i].length; j++) {
              if ((sprites[id].palettes[0][i][j] & 0xffffff) == 0) {
                // Ids 8 and 61 use alpha 0xcc instead of 0x80, so their black comes out darker
                // than the half-transparent black used elsewhere.
                sprites[id].palettes[0][i][j] = 0xcc000000;
              }
            }
          }
          sprites[id].buildImages(true);
          sprites[id].setAnimation(0, -1);
          sprites[id].rawData = null;
          return;
        }
        case 19:
        case 27:
          sprites[id] = loadSprite(id, 1, false, false);
          // Ids 19 and 27 only fix the first palette of set 0, not every palette as the other
          // cases do.
          for (int i = 0; i < sprites[id].palettes[0][0].length; i++) {
            if ((sprites[id].palettes[0][0][i] & 0xffffff) == 0) {
              sprites[id].palettes[0][0][i] = Integer.MIN_VALUE;
            }
          }
          if (isSceneLevel(currentIndex)) {
            sprites[id].setFlipped(true);
          }
          sprites[id].playAnimation(0, 0, -1, -1);
          sprites[id].prepare();
          return;
        case 22:
          sprites[id] = loadSprite(id, 1, false, false);
          sprites[id].addFrameRange(0, 0, 9, -1);
          sprites[id].setAlpha(0, 187);
          sprites[id].addFrame(0, 17);
          sprites[id].setAlpha(0, 255);
          sprites[id].buildImages(true);
          sprites[id].setAnimation(0, -1);
          sprites[id].rawData = null;
          return;
        case 36: {
          sprites[id] = loadSprite(id, 1, false, false);
          int count = sprites[id].getPaletteCount();
          sprites[id].clearCache();
          sprites[id].mapPalette(0, count);
          sprites[id].copyPalette(count, 1);
          sprites[id].mapPalette(count, 1);
          sprites[id].buildImages(true);
          sprites[id].setAnimation(0, -1);
          sprites[id].rawData = null;
          // Id 36 swaps its black entries after buildImages has run, then leaves through the break
          // to the final return.
          for (int i = 0; i < sprites[id].palettes[0][0].length; i++) {
            if ((sprites[id].palettes[0][0][i] & 0xffffff) == 0) {
              sprites[id].palettes[0][0][i] = Integer.MIN_VALUE;
            }
          }
          break;
        }
        case 37:
          sprites[id] = loadSprite(id, 1, false, false);
          // useAltPalette picks palette frame 1 or 0 for both arguments.
          sprites[id].setPaletteFrames(0, useAltPalette() ? 1 : 0, useAltPalette() ? 1 : 0);
          sprites[id].prepare();
          return;
        case 38:
        case 42:
          if (useAltPalette()) {
            // The alternate-palette version passes 2 instead of 1 and then shows frame 1;
            // otherwise frame selection is left to createSprite.
            sprites[id] = loadSpriteAll(id, 2, true, true, true);
            sprites[id].setCurrentFrame(1);
            return;
          }
          sprites[id] = loadSpriteAll(id, 1, true, true, true);
          return;
        case 39:
          sprites[id] = loadSprite(id, 1, false, false);
          sprites[id].copyPalette(0, 2);
          sprites[id].copyPalette(1, 3);
          sprites[id].setFlipped(true);
          // Palettes 0 and 1 are copied to 2 and 3 before the flip; useAltPalette then chooses
          // animation 1 or 0 and, when set, frame 1.
          sprites[id].playAnimation(useAltPalette() ? 1 : 0, 0, -1, -1);
          sprites[id].prepare();
          if (useAltPalette()) {
            sprites[id].setCurrentFrame(1);
            return;
          }
          break;
        case 40: {
          sprites[id] = loadSprite(id, 1, false, false);
          int count = sprites[id].getPaletteCount();
          sprites[id].setFlipped(true);
          for (int i = 0; i < count; i++) {
            for (int j = 0; j < sprites[id].palettes[0][i].length; j++) {
              if ((sprites[id].palettes[0][i][j] & 0xffffff) == 0) {
                sprites[id].palettes[0][i][j] = Integer.MIN_VALUE;
              }
            }
            // Ids 40 and 41 start animation i for every palette index i inside the palette loop;
            // only 40 is flipped.
            sprites[id].playAnimation(i, 0, -1, -1);
          }
          sprites[id].prepare();
          return;
        }
        case 41: {
          sprites[id] = loadSprite(id, 1, false, false);
          int count = sprites[id].getPaletteCount();
          for (int i = 0; i < count; i++) {
            for (int j = 0; j < sprites[id].palettes[0][i].length; j++) {
              if ((sprites[id].palettes[0][i][j] & 0xffffff) == 0) {
                sprites[id].palettes[0][i][j] = Integer.MIN_VALUE;
              }
            }
            sprites[id].playAnimation(i, 0, -1, -1);
          }
          sprites[id].prepare();
          return;
        }
        case 44:
        case 46:
        case 47:
          sprites[id] = loadSpriteAll(id, 1, true, true, true);
          return;
        case 45: {
          sprites[id] = loadSprite(id, 1, false, false);
          int count = sprites[id].getPaletteCount();
          sprites[id].clearCache();
          sprites[id].mapPalette(0, count);
          sprites[id].copyPalette(count, 1);
          sprites[id].mapPalette(count, 1);
          sprites[id].addFrame(0, 0);
          sprites[id].buildImages(true);
          sprites[id].setAnimation(0, -1);
          sprites[id].rawData = null;
          return;
        }
        case 53:
          sprites[id] = loadSprite(id, 1, false, false);
          sprites[id].copyPalette(0, 1);
          sprites[id].playAnimation(0, 0, -1, -1);
          sprites[id].prepare();
          return;
        case 56: {
          sprites[id] = loadSprite(id, 1, false, false);
          int count = sprites[id].getPaletteCount();
          for (int i = 0; i < count; i++) {
            for (int j = 0; j < sprites[id].palettes[0][i].length; j++) {
              if ((sprites[id].palettes[0][i][j] & 0xffffff) == 0) {
                // Id 56 uses alpha 0xbb for black entries.
                sprites[id].palettes[0][i][j] = 0xbb000000;
              }
            }
          }
          sprites[id].buildImages(true);
          sprites[id].setAnimation(0, -1);
          sprites[id].rawData = null;
          return;
        }
        case 59:
          sprites[id] = loadSprite(id, 1, false, false);
          sprites[id].copyPalette(0, 1);
          sprites[id].addFrame(0, 1);
          sprites[id].addFrame(0, 4);
          sprites[id].buildImages(true);
          sprites[id].setAnimation(0, -1);
          sprites[id].rawData = null;
          return;
        default:
          // Any id not listed gets plain construction with both flags true and no further setup.
          sprites[id] = loadSprite(id, 1, true, true);
          break;
      }
      return;
    }
  }

  // bits 1|4 request loading the sound, bits 2|8 request releasing it
  private static boolean updateSound(int id) {
    // Returns true when there is nothing to do: the bits are 0, a load request finds the sound
    // already loaded, or a release request finds it already unloaded. It also returns true after
    // an unload. A load attempt returns false even if load threw, and so does a nonzero value with
    // none of bits 1, 2, 4 or 8 set.
    boolean released = false;
    if (soundRequests[id] == 0) {
      return true;
    }
    if ((soundRequests[id] & 5) != 0) {
      if (SoundManager.isLoaded(id)) {
        return true;
      }
      try {
        // On platforms whose name contains j108 or w705 the loop count is forced to 1; everywhere
        // else it comes from soundSettings[id][1]. Any exception here, including one from the property
        // lookup, is swallowed.
        String platform = System.getProperty("microedition.platform").toLowerCase();
        int singleLoop = 0;
        if (platform.indexOf("j108") != -1 || platform.indexOf("w705") != -1) {
          singleLoop = 1;
        }
        SoundManager.load("/3", id, soundSettings[id][2] == 1, singleLoop != 0 ? 1 : soundSettings[id][1]);
        // Only bit 1 is cleared. If bit 4 was set, later calls keep taking this branch and return
        // true once isLoaded reports the sound.
        soundRequests[id] &= ~1;
      } catch (Exception e) {}
      released = false;
    } else if ((soundRequests[id] & 0xa) != 0) {
      if (!SoundManager.isLoaded(id)) {
        return true;
      }
      try {
        // Bits 2 and 8 stay set, so later calls return true as soon as the sound is no longer
        // loaded.
        SoundManager.unload(id);
      } catch (Exception e) {}
      released = true;
    }
    return released;
  }

  /**
   * Marks a sound for loading by updateSound unless it is already loaded.
   */
  private static void requestSound(int id) {
    if (!SoundManager.isLoaded(id)) {
      soundRequests[id] = 1;
    }
  }

  /**
   * menuId selects a remembered cursor row from savedCursorRows, and a negative menuId starts at row 0.
   * If the cursor lies past the window, the window is scrolled so the cursor is the last visible
   * row: with pageSize 4 and cursor 6, pageStart becomes 3.
   */
  public static void setItems(int menuId, int[] items, int visibleCount) {
    sourceItems = items;
    entryCount = items.length;
    for (int i = 0; i < entryCount; i++) {
      itemFlags[i] = items[i];
    }
    pageStart = 0;
    pageSize = visibleCount;
    cursor = menuId < 0 ? 0 : savedCursorRows[menuId];
    if (cursor >= entryCount) cursor = 0;
    if (cursor > pageSize - 1) pageStart = cursor - (pageSize - 1);
  }

  /**
   * The 0xfffffff mask keeps the low 28 bits, so flag bits never affect the id match. Returns true
   * only if an entry with that id also has bit 31 set.
   */
  public static boolean hasMarkedItem(int paramInt) {
    //判断选项
    for (int i = 0; i < entryCount; i++){
      int value = itemFlags[i] & 0xfffffff;
      if ( value == paramInt && (itemFlags[i] & 0x80000000) != 0) return true;
    }
    return false;
  }
  /**
   * True only when the entry under the cursor has the given id.
   */
  public static boolean isCursorOn(int paramInt) {
    //判断当前菜单光标位置
    for (int i = 0; i < entryCount; i++){
      int j = itemFlags[i] & 0xfffffff;
      if ( j == paramInt && i == cursor) return true;
    }
    return false;
  }
  /**
   * index is a position in itemFlags. The extra soft-key handling runs only when sourceItems is
   * mainMenuItems itself, and that is also the only case that returns true.
   */
  public static boolean activateItem(int index, boolean paramBoolean) {
    boolean bool = false;
    int j = itemFlags[index] & 0xfffffff;
      if (sourceItems == mainMenuItems) {
        int i;
        switch (i = DeviceInfo.supportsTouch() ? 0 : -1) {
          case 0:
            // Touch devices rewrite a bare 63 entry to id 63 with bits 29 and 30 set. Non-touch
            // devices mark entry 63 when it is the one activated.
            replaceItem(63, 0x6000003f);
            break;
          default:
            if (j == 63) {
              removeItem(63, false);
            }
        }
        bool = true;
        removeItem(66, false);
        if (j == 267 && !isFreshGame) {
          replaceItem(267, 99);
        }
      }
    // When paramBoolean is set, the activated entry and every other entry with the same id get bit
    // 31, so the cursor skips them from then on.
    if (paramBoolean) {
      itemFlags[index] |= 0x80000000;
      removeItem(j, false);
    }
    return bool;

    //item激活
  }
  /**
   * Sets bit 31 on every entry with itemId. Only with updateFlag true does it also shift the later
   * entries down, reduce entryCount and re-clamp cursor and pageStart. Every call shown passes
   * false, so they only mark entries.
   */
  private static void removeItem(int itemId, boolean updateFlag){
    boolean z = false;
    for (int i = 0; i < entryCount; i++) {
      int j = itemFlags[i] & 0xfffffff;
      if (j == itemId ) {
        itemFlags[i] |= 0x80000000;
        if (updateFlag) {
          z = true;
        }
      }
      if (z) itemFlags[i] = itemFlags[i + 1];
    }
    if (z) {
      entryCount--;
      if (cursor >= entryCount) cursor = 0;
      if (cursor > pageSize - 1) pageStart = cursor - (pageSize - 1);
    }
  }
  /**
   * Compares the whole word including flag bits, so an entry that already carries a flag never
   * matches. Only the first match is replaced.
   */
  private static void replaceItem(int index, int value) {
    for (int i = 0; i < entryCount; i++) {
      if (itemFlags[i] == index) {
        itemFlags[i] = value;
        return;
      }
    }
  }
  public static void moveCursor() {
    if (cursorLocked) return;
    // The starting row is kept so playSoundEffect(32) runs only when the cursor actually moved.
    int i = cursor;
    if ((currentState == 5 || currentState == 7) && (isJustPressed(0x1010) || isJustPressed(0x2040))) {
      // With scrollOffset 5 and mask 0x2040, the cursor walks back, wrapping, to the entry whose
      // id is 0x45; such an entry must exist or this loop never ends.
      boolean rightFlag = (isJustPressed(0x2040) && currentState == 5);
      clearInput();
      if (rightFlag) {
        while ((itemFlags[cursor] & 0xfffffff) != 0x45) {
          cursor--;
          if (cursor < pageStart) pageStart--;
          if (cursor < 0) {
            cursor = entryCount - 1;
            // Wrapping past row 0 lands on the last entry and shows the last full page: entryCount
            // 10 and pageSize 4 give pageStart 6, and fewer entries than pageSize give 0.
            pageStart = 0 > entryCount - pageSize ? 0 : entryCount - pageSize;
          }
        }
      }
      else {
        // From an entry with id 0x45 or 0x4b the jump goes to row 0. Otherwise mask 0x1010 goes to
        // the next-to-last row (scrollOffset 5) or the last row, and then walks back past entries
        // with bit 31.
        if ((itemFlags[cursor] & 0xfffffff) == 0x45 || (itemFlags[cursor] & 0xfffffff) == 0x4b) {
          cursor = pageStart = 0;
        }
        else if (isJustPressed(0x1010)) {
          cursor = currentState == 5 ? entryCount - 2 : entryCount - 1;
          if (cursor > pageStart + pageSize - 1) pageStart = cursor - (pageSize - 1);
        }
        while ((itemFlags[cursor] & 0x80000000) == Integer.MIN_VALUE) {
          cursor--;
          if (cursor < pageStart) pageStart--;
          if (cursor < 0) {
            cursor = entryCount - 1;
            pageStart = 0 > entryCount - pageSize ? 0 : entryCount - pageSize;
          }
        }
      }
      dirty = true;
    }
    // An unflagged 0x45 entry under the cursor blocks the stepping keys below.
    if(itemFlags[cursor] == 0x45) {
      if (cursor != i) playSoundEffect(32);
      return;
    }
    // Mask 0x0404 steps back one row, skipping entries with bit 31 and bare 0x45 entries. At least
    // one other row must be selectable or the loop never ends.
    if (isJustPressed(0x0404)) {
      clearInput();
      do {
        cursor--;
        if (cursor < pageStart) pageStart--;
        if (cursor < 0) {
          cursor = entryCount - 1;
          pageStart = 0 > entryCount - pageSize ? 0 : entryCount - pageSize;
        }
      } while ((itemFlags[cursor] & 0x80000000) == Integer.MIN_VALUE || itemFlags[cursor] == 0x45);
      dirty = true;
    }
    if (isJustPressed(0x0900)) {
      clearInput();
      do {
        cursor++;
        // Moving below the bottom visible row scrolls by one: with pageStart 0 and pageSize 4,
        // cursor 3 to 4 gives pageStart 1. Reaching entryCount wraps both values to 0.
        if (cursor > pageStart + pageSize - 1) pageStart++;
        if (cursor == entryCount) cursor = pageStart = 0;
      } while ((itemFlags[cursor] & 0x80000000) == Integer.MIN_VALUE || itemFlags[cursor] == 0x45);
      dirty = true;
    }
    if (cursor != i) {
      playSoundEffect(32);
    }


  }

  /**
   * Any pending actionType while idle starts a slide-out. Returns true only on the call where a
   * slide finishes. Example: slideProgress 280 and deltaTime 40 sum to 320, which is clamped to 300,
   * and the call returns true.
   */
  private static boolean updateSlide(boolean flag) {
    if (actionType != 0 && slideDirection == 0) slideDirection = -1;
    if (slideDirection > 0) {
      slideProgress += frameDelta;
      dirty = true;
      if (slideProgress > 300) {
        slideProgress = 300;
        slideDirection = 0;
        return true;
      }
    } else if (slideDirection < 0) {
      slideProgress -= frameDelta;
      dirty = true;
      if (slideProgress <= 0) {
        slideProgress = 0;
        slideDirection = 0;
        // When the slide-out ends, action 4 switches to the state stored in stateAfterLoading and action
        // 1 to state 3. Actions 2 and 3 set dialogOpen to true or false and start sliding back in.
        // actionType is then reset.
        if (actionType == 4) {
          setState(stateAfterLoading);
        }
        else if (actionType == 1) {
          setState(3);
        }
        else if (actionType == 2) {
          dialogOpen = true;
          slideDirection = 1;
        }
        else if (actionType == 3) {
          dialogOpen = false;
          slideDirection = 1;
        }
        actionType = 0;
        return true;
      }
    }

    return false;
  }
  public static void paintItems(Sprite ui) {
    //菜单绘制
    int i = 110;
    // At most min(entryCount, pageSize) rows are drawn. The row position starts at 110 and grows
    // by 32 per drawn row; the modulo wraps indexes past the end back to the top.
    for (int j = 0; j < (entryCount < pageSize ? entryCount : pageSize); j++) {
      int k = (pageStart + j) % entryCount;
      int l = 0;
      int i1 = itemFlags[k] & 0xfffffff;
      if (k >= 0) {
        String str = MathUtil.getText(itemFlags[k] & 0xfffffff);

        // A marked entry uses frame 3. The cursor row blinks between frames 2 and 5 as bit 8 of
        // the clock flips every 256 ms. Bit 29 overrides either choice with frame 4.
        if ((itemFlags[k] & 0x80000000) == Integer.MIN_VALUE)
          ui.setCurrentFrame(3);
        else if (j + pageStart == cursor) {
            if ((System.currentTimeMillis() & 256L) == 0L) {
              ui.setCurrentFrame(2);
            } else ui.setCurrentFrame(5);
          if ((itemFlags[k] & 0x20000000) == 0x20000000)
            ui.setCurrentFrame(4);
        } else {
          ui.setCurrentFrame(0);
          if ((itemFlags[k] & 0x20000000) == 0x20000000)
            ui.setCurrentFrame(4);
        }

        // Ids 30, 91 and 291 draw a toggle whose offset is 76 or 150 depending on musicOn,
        // vibrationOn or soundEffectsOn. Ids 71 and 73 are drawn at fixed places instead of in the row.
        switch (i1) {
          case 30:
            l = musicOn ? 76 : 150;
            break;
          case 71:
            // Bit 0 of flagBits chooses which of two fixed positions and anchors id 71 is drawn
            // at.
            if ((flagBits & 1) != 0) {
              if (j + pageStart != cursor) {
                ui.setCurrentFrame(0);
              }
              ui.drawText(screen, str, 147, 241, 17);
            } else {
              if (j + pageStart != cursor) {
                ui.setCurrentFrame(1);
              }
              ui.drawText(screen, str, 225, 283, 24);
            }
            ui.setCurrentFrame(0);
            // drawn at a fixed position, the row position does not advance
            continue;
          case 73:
            if (j + pageStart != cursor) {
              ui.setCurrentFrame(1);
            }
            ui.drawText(screen, str, 110, 262, 20);
            ui.setCurrentFrame(0);
            continue;
          case 91:
            l = vibrationOn ? 76 : 150;
            break;
          case 291:
            l = soundEffectsOn ? 76 : 150;
            break;
          default:
            break;
        }
        if (l >  0) {
          // Needs sprites[55] to be built by initSprite before a toggle row is painted. The two
          // labels come from strings 0x22 and 0x23 at fixed x positions.
          sprites[55].drawFrame(screen, 19, 0, l, i, 0);
          ui.drawText(screen, MathUtil.getText(0x22), 110, i + 3, 17);
          ui.drawText(screen, MathUtil.getText(0x23), 185, i + 3, 17);

        } else ui.drawText(screen, str, 149, i + 3, 17);
        ui.setCurrentFrame(0);
      }

      i += 32;

    }
  }

/*
 * Holds the game's shared static state and drives menu drawing, level setup, script parsing,
 * command channels, pause and chase timers, and image scaling. Byte scripts go through runScript,
 * which turns count-prefixed records into player, trigger or unit spawns. reset, createLevelUnits and
 * restoreState then rebuild a level and place the camera on the spawned player. Sound-like
 * commands pass through playSoundEffect, playMusic and sendCommand to AnimatedSprite channels, gated by
 * musicOn and soundEffectsOn. The three page loaders fill the fields (animFrame, dialogText,
 * wrappedLines, dialogTextHeight, dirty) that the rest of the screen reads.
 */
	private static int animFrame;
	private static int dialogId;
	private static String dialogText;
	private static boolean dialogCancelable;
	private static int[] dialogItems;
	private static int dialogOptionCount;
	static Player player;

	private static int scaleSrcW;
	/**
	 * Per-frame camera steps, kept between frames for the easing functions.
	 */

	private static int velocityX;
	private static int velocityY;

	public static int sceneScrollSpeed;
	/**
	 * Horizontal offset used by auto-scrolling layers of layer type 2.
	 */
	public static int layerScrollX;
	private static String currentText;

	public static short[] wrappedLines;

	/**
	 * Draws at most min(entryCount, pageSize) rows starting at pageStart, wrapping modulo
	 * entryCount; rows are spaced boxH + spacing apart. For example, with entryCount 5, pageSize 3
	 * and pageStart 4, the rows show entries 4, 0 and 1. When entryCount is 0 the loop bound is 0,
	 * so nothing is drawn and the modulo never runs.
	 */
	public static void drawMenuItems(Sprite font, int x, int y, int boxW,
			int boxH, int spacing, int textColor) {

		int drawY = y;
		int stepH = spacing + boxH;

		for (int i = 0; i < (entryCount < pageSize ? entryCount : pageSize); i++) {
			int idx = (pageStart + i) % entryCount;
			if (idx >= 0) {
				String label;

				// toggle entries show their current on/off state
				if ((itemFlags[idx] & 0x0fffffff) == 91) {
					label = getText(91) + " "
							+ (vibrationOn ? getText(34) : getText(35));
				} else if ((itemFlags[idx] & 0x0fffffff) == 291) {
					label = getText(291) + " "
							+ (soundEffectsOn ? getText(34) : getText(35));
				} else if ((itemFlags[idx] & 0x0fffffff) == 30) {
					label = getText(30) + " "
							+ (musicOn ? getText(34) : getText(35));
				} else {
					label = getText(itemFlags[idx] & 0x0fffffff);
				}

				font.setText(label.toUpperCase());
				Sprite.resetLayout();
				Sprite.resetEffects();

				// Comparing with Integer.MIN_VALUE tests only the top bit. When it is set, palette
				// 3 wins over every other palette choice and no selection highlight is drawn.
				if ((itemFlags[idx] & 0x80000000) == Integer.MIN_VALUE) {
					font.setPalette(3);
				} else if (i + pageStart == cursor) { // selected item
					// Bit 8 of the millisecond clock flips every 256 ms, so the selected label
					// alternates between palettes 9 and 5. Flag 0x20000000 then overrides the
					// blink with palette 4.
					if ((System.currentTimeMillis() & 0x100L) == 0L) {
						font.setPalette(9);
					} else {
						font.setPalette(5);
					}

					if ((itemFlags[idx] & 0x20000000) == 0x20000000) {
						font.setPalette(4);
					}
					Unit.fillTranslucentRect(0x7FFF0000, x, drawY + 1, boxW, boxH);
				} else {
					font.setPalette(1);
					if ((itemFlags[idx] & 0x20000000) == 0x20000000) {
						font.setPalette(4);
					}
				}
				// Flag 0x40000000 draws an icon at a fixed x of 219; the return value of drawIcon
				// is kept in iconVisible.
				if ((itemFlags[idx] & 0x40000000) == 0x40000000) {
					iconVisible = DeviceInfo.drawIcon(graphics, itemIcon, 219,
							drawY + 2, 24);
				}

				if (sourceItems == levelMenuItems) {
					sprites[61].paint(graphics, idx + 4, 0, x + 121, drawY + 3, 0);
					// The second sprite is drawn only for a non-zero saved value, and its frame is
					// that value plus 4.
					if (SaveState.getValue(idx) != 0) {
						sprites[55].paint(graphics, SaveState.getValue(idx) + 4,
								0, x + 140, drawY + 22, 0);
					}
				}

				font.drawLabel(graphics, label, x + 4, drawY + 4, textColor);
				// Palette 0 is restored after every row so that later text drawn with this font is
				// not tinted.
				font.setPalette(0);
			}
			drawY += stepH;
		}
	}


	/**
	 * Sets up list mode 2. dialogOptionCount counts the selectable items. When hardModeUnlocked is false, the
	 * last item gets its top bit set (the same bit drawMenuItems paints with palette 3) and is
	 * left out of the count. items must be non-empty, or index -1 throws.
	 */
	private static void showListDialog(int[] items, int pagef, boolean clearDialog) {
		animFrame = 2;
		dialogCancelable = true;
		dialogItems = items;
		dialogId = 46;
		dialogText = MathUtil.getText(46);
		dialogSelection = 0;
		dialogOptionCount = items.length;

		// This overwrites the 0 set a few lines above, so dialogSelection ends up holding the saved
		// record time.
		dialogSelection = SaveState.difficulty;

		if (!hardModeUnlocked) {
			dialogItems[dialogOptionCount - 1] |= 0x80000000;
			--dialogOptionCount;
		} else {
			dialogItems[dialogOptionCount - 1] &= 0x7fffffff;
		}

		currentText = dialogText;
		sprites[1].setPalette(1);
		// wrapText lays the hint out in a 198 by 320 box. Its first element is multiplied by the
		// line height to give dialogTextHeight, the total height of the wrapped text.
		wrappedLines = sprites[1].wrapText(currentText, 198, 320);
		dialogTextHeight = wrappedLines[0] * sprites[1].getLineHeight();
		dirty = true;
	}

	/**
	 * Sets up text mode 0: the text id is kept in dialogId and its string is wrapped like the
	 * other page loaders.
	 */
	private static void showTextDialog(int textFile, boolean clearDialog) {
		cursorLocked = true;
		animFrame = 0;
		dialogCancelable = false;
		dialogId = textFile;
		dialogText = MathUtil.getText(textFile);

		currentText = dialogText;
		sprites[1].setPalette(1);
		wrappedLines = sprites[1].wrapText(currentText, 198, 320);
		dialogTextHeight = wrappedLines[0] * sprites[1].getLineHeight();
		dirty = true;
	}

	/**
	 * Sets up list mode 1 with two entries (dialogOptionCount 2) and keeps mask in dialogSelection.
	 */
	private static void showYesNoDialog(int listId, int mask, boolean b2) {
		cursorLocked = true;
		animFrame = 1;
		dialogCancelable = false;
		dialogId = listId;
		dialogText = MathUtil.getText(listId);
		dialogSelection = mask;
		dialogOptionCount = 2;

		currentText = dialogText;
		sprites[1].setPalette(1);
		wrappedLines = sprites[1].wrapText(currentText, 198, 320);
		dialogTextHeight = wrappedLines[0] * sprites[1].getLineHeight();
		dirty = true;

	}

	public static final String getText(int e) {
		return MathUtil.getText(e);
	}

	// each record: a count byte followed by that many 16-bit values
	static void runScript(byte[] script, int layer) {
		// One try covers the whole parse. A truncated record, or one with count 0 (args[0] on an
		// empty array), ends parsing silently, and finishLoading still runs for the layer. Type 93
		// registers a trigger; types other than 6 and 28 become plain units.
		try {
			int pos = 0;
			while (pos < script.length) {
				int count = script[pos++] & 0xff;
				short[] args = new short[count];
				for (int k = 0; k < count; k++) {
					args[k] = MathUtil.readShort(script, pos);
					pos += 2;
				}
				short type = args[0];
				if (type != 6 && type != 28) {
					if (type == 93) {
						Trigger.register(args);
						continue;
					}
					Unit.spawn(type, layer, args);
					continue;
				}
				// Types 6 and 28 spawn the player into both GameScreen.player and Unit.player, so a
				// later such record replaces an earlier one. The player gets flags 64 on layer
				// type 1 levels and 192 otherwise.
				player = Unit.player = (Player) Player.spawn(type, layer, args);
				if (isSceneLevel(currentIndex)) {
					player.setFlags(64);
					continue;
				}
				player.setFlags(192);
			}
		} catch (Exception ignored) {
		}
		Unit.finishLoading(layer);
	}

	public static void startPage(int pageId) {
		openPage(pageId, false);
	}

	/**
	 * Negative ids are ignored. Otherwise the current firstUnit is detached and zeroed, and any
	 * running dialog is stopped before a new one starts, so at most one ScriptTrack is active.
	 * When direct is true, pageId is already a track index; otherwise findScriptIndex resolves it, and a
	 * negative result leaves no dialog running.
	 */
	public static void openPage(int pageId, boolean direct) {
		if (pageId < 0) {
			return;
		}
		if (Unit.firstUnit != null) {
			Unit.firstUnit.detach();
			Unit.clearGroup(1);
			Unit.firstUnit.state = 0;
			Unit.firstUnit.timer = 0;
			Unit.firstUnit = null;
		}
		if (activeDialog != null) {
			activeDialog.stop();
			activeDialog = null;
		}
		int dialogIndex = direct ? pageId : ScriptTrack.findScriptIndex(pageId);
		if (dialogIndex >= 0) {
			// A boss target that is attacking or stunned is halted before the dialog starts.
			if (player != null && player.target != null) {
				if (player.target.isBossAttacking()
						|| player.target.isBossStunned()) {
					player.target.halt();
				}
			}
			activeDialog = new ScriptTrack();
			activeDialog.startScriptOn(dialogIndex, null);
			activeDialog.rewind();
		}
	}

	/**
	 * The order matters: commands are flushed and the player is killed before Unit.resetAll. Then,
	 * if levelScript is set, the level data is recreated and the script respawns the player.
	 * restoreState reads player.posX, so levelScript must contain a type 6 or 28 record.
	 */
	public static void reset() {
		clearPending();
		clearInput();
		if (player != null) {
			player.kill();
		}
		Unit.player = null;
		player = null;
		speechBubble = null;
		activeDialog = null;
		Unit.resetAll();
		if (levelScript != null) {
			createLevelUnits();
			runScript(levelScript, 0);
		}
		restoreState(false);
		setState(10);
	}

	/**
	 * Each resource id is loaded once and cached in scripts; later calls return immediately.
	 */
	private static void loadScript(int id) {

		if (scripts[id] != null) {
			return;
		}

		scripts[id] = MathUtil.loadBytes(id);
	}



	/**
	 * Fills a fixed 200 by 20 red bar at x 20 and the given y.
	 */
	private static void drawHighlightBar(int alpha, int y, int h, int padding) {

		graphics.setColor(0xff0000);
		fillRect(20, y, 200, 20);
	}

	private static void checkStatus() {
		// Runs only when nothing is active, no dialog is open and no level is set.
		if (!isActive() && activeDialog == null && speechBubble == null) {
			if (isSceneLevel(currentIndex)) {
				try {

					if (AnimatedSprite.isChannelActive(0)) {
						return;
					}
				} catch (Exception ignored) {
				}
				// On layer type 1 levels, action 2 is queued whenever channel 0 is idle. If the
				// AnimatedSprite query throws, the method still queues.
				playMusic(2, false);
			} else {
				// If AnimatedSprite throws, channel 0 is treated as idle with value 1.
				boolean isActive = false;
				int type = 1;
				try {
					isActive = AnimatedSprite.isChannelActive(0);
					type = AnimatedSprite.getChannelValue(0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (isActive) {
					switch (type) {
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
						return;
					default:
						break;
					}
				}

				// The wanted value is 0 while units exist and nothing is animating, and 1
				// otherwise. Nothing is sent if channel 0 already plays it.
				int wantType = 1;
				if (Unit.count > 0 && !animating) {
					wantType = 0;
				}

				try {
					if (isActive && wantType == AnimatedSprite.getChannelValue(0)) {
						return;
					}
				} catch (Exception ignored) {
				}

				// This throttles resends: 31 calls return early, and the 32nd resets bonusCount
				// and queues the wanted value with updateType true.
				if (++tempTimer < 32) {
					return;
				}
				tempTimer = 0;
				playMusic(wantType, true);

			}

		}
	}

	/**
	 * Chooses channel 1 or 2. If channel 1 is idle, channel 1 is used. If only channel 2 is idle,
	 * channel 2 is used. If both are busy, the first soundSettings byte of each channel's current value
	 * decides, and the new option replaces channel 1 when channel 1's byte is larger. Any
	 * exception flushes all channels instead.
	 */
	public static void playSoundEffect(int optionIndex) {
		if (soundEffectsOn) {
			try {
				if (AnimatedSprite.isChannelActive(1)) {
					int time = AnimatedSprite.getChannelValue(1);
					if (AnimatedSprite.isChannelActive(2)) {
						int time2 = AnimatedSprite.getChannelValue(2);
						if (soundSettings[time][0] > soundSettings[time2][0]) {
							sendCommand(1, optionIndex, 1,
									soundSettings[optionIndex][0]);
						} else {
							sendCommand(2, optionIndex, 1,
									soundSettings[optionIndex][0]);
						}
					} else {
						sendCommand(2, optionIndex, 1, soundSettings[optionIndex][0]);
					}
				} else {
					sendCommand(1, optionIndex, 1, soundSettings[optionIndex][0]);
				}
			} catch (Exception ignored) {
				clearPending();
			}
		}
	}

	/**
	 * Channel 0 is reset and given a 10 ms pause before each command. Nothing is queued while
	 * MathUtil.busy is set.
	 */
	private static void sendCommand(int channel, int commandId, int forceFlag,
			int playId) {

		if (channel == 0) {
			AnimatedSprite.resetChannel(channel);
			try {
				Thread.sleep(10);
			} catch (Exception ignored) {
			}
		}
		if (!MathUtil.busy) {
			AnimatedSprite.queueCommand(channel, commandId, forceFlag, 100,
					playId);
			AnimatedSprite.flush();
		}
	}

	public static void playMusic(int soundId, boolean loop) {
		if (musicOn) {
			// loop true sends forceFlag 0, and false sends 1.
			sendCommand(0, soundId, loop ? 0 : 1, 0);
		}
	}

	/**
	 * Any non-zero channel also resets channel 2, so stopChannel(1) clears both channels that
	 * playSoundEffect uses.
	 */
	public static void stopChannel(int channel) {
		AnimatedSprite.resetChannel(channel);
		AnimatedSprite.flush();
		if (channel != 0) {
			AnimatedSprite.resetChannel(2);
			AnimatedSprite.flush();
		}
	}

	private static void clearPending() {
		if (musicOn)
			stopChannel(0);
		if (soundEffectsOn)
			stopChannel(1);
	}

	public static void vibrate(int prebake) {
		if (vibrationOn)
			MathUtil.playSound(prebake);
	}

	/**
	 * layerTypes must be loaded and hold an entry for levelId, or this throws.
	 */
	private static boolean isSceneLevel(int levelId) {
		return layerTypes[levelId] == 1;
	}


	static boolean isCurrentSceneLevel() {
		return isSceneLevel(currentIndex);
	}

	static boolean isCurrentAutoScrollLevel() {
		return layerTypes[currentIndex] == 2;
	}

	static boolean useAltPalette() {
		return currentIndex == 2;
	}

	/**
	 * Index 48 counts as special only on levels 0 and 6; the other listed indices always do.
	 */
	private static boolean isResidentSprite(int idx) {
		switch (idx) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
		case 8:
		case 14:
		case 17:
		case 19:
		case 21:
		case 22:
		case 24:
		case 27:
		case 28:
		case 29:
		case 55:
		case 56:
		case 59:
		case 61:
			return true;
		case 48:
			return currentIndex == 0 || currentIndex == 6;
		default:
			return false;
		}
	}

	/**
	 * Every one of the 62 flags starts at its isResidentSprite default. Records in the runScript
	 * format then set spriteNeeded[arg[4]] for every type not listed, and null data keeps the
	 * defaults. A record shorter than 5 values, or an arg[4] of 62 or more, throws and silently
	 * ends parsing.
	 */
	private static void loadFlags(byte[] data) {
		if (spriteNeeded == null)
			spriteNeeded = new boolean[62];
		for (int i = 0; i < 62; i++)
			spriteNeeded[i] = isResidentSprite(i);
		if (data == null)
			return;
		try {
			for (int i = 0; i < data.length;) {
				short[] arg = new short[data[i++] & 0xff];
				for (int j = 0; j < arg.length; j++) {
					arg[j] = MathUtil.readShort(data, i);
					i += 2;
				}
				switch (arg[0]) {
				case 1:
				case 2:
				case 7:
				case 8:
				case 11:
				case 93:
				case 94:
				case 95:
				case 96:
					break;
				default:
					if (arg[4] >= 0) {
						spriteNeeded[arg[4]] = true;
					}
				}
			}
		} catch (Exception ignored) {
		}
	}
	
	private static void clearAll() {
		MathUtil.setScreen(currentIndex + 1);
		
		if (player != null) {
			player.kill();
		}
		Unit.player = null;
		player = null;
		// Clearing levelScript means a later reset skips reloading level data and rerunning the
		// script.
		levelScript = null;
		Unit.resetAll();
		speechBubble = null;
		activeDialog = null;
		animating = false;
		clearPending();
	}

	static void refreshScreen() {
		restoreState(false);
	}

	static void restoreState(boolean keepState) {

		// Bit 1 of flagBits is always set here. Bit 4 gates both the saved-flag reads and the
		// timer restart below.
		flagBits |= 1;
		if (isCurrentAutoScrollLevel()) {
			layerScrollX = 0;
		}
		if (!keepState) {
			sceneScrollSpeed = 0;
			sceneScrollY = 0;
		}
		// The camera target and current position both start at the player position minus fixed
		// offsets. After the updateCamera calls, the current position is snapped to the target, so
		// the camera does not ease in.
		cameraTargetX = cameraX2 = player.posX - 0x7800;
		cameraTargetY = cameraY2 = player.posY - 0xA000;
		if (!isSceneLevel(currentIndex)) {
			updateCamera();
		}
		if (keepState) {
			updateCamera();
			Unit.player.update();
		} else {
			if ((flagBits & 4) == 0) {
				SaveState.savedFlag = SaveState.getValue(19) == 1;
				SaveState.savedRank = SaveState.getValue(23);
			}
			Unit.renderGroup(0);
			Unit.renderGroup(0);
			updateCamera();
		}
		if (!isSceneLevel(currentIndex)) {
			updateCamera();
		}
		cameraX2 = cameraTargetX;
		cameraY2 = cameraTargetY;
		velocityY = 0;
		velocityX = 0;
		blockFlag = false;
		clearPause();
		Unit.clearFrameState();
		fadeActive = false;
		if (sprites[25] != null) {
			sprites[25].flags |= 16384;
		}
		// This is true only on level 4, and then only when no snapshot exists.
		if ((currentIndex == 4 ? 1 : 0) != 0 && !SaveState.isSnapshotted()) {
			chaseFlag = true;
		}
		if ((flagBits & 4) == 0) {
			pausedDuration = pauseStart = 0;
			startTime = System.currentTimeMillis();
			if (currentIndex == 0) {
				player.activeEffect = new AnimatedSprite(sprites[7], 0, 0);
				player.activeEffect.setValue(132, 1);
			}
		}
		exitLevel(false);
		introAnimation = null;
		SaveState.resetLevelStats();
		if (Unit.isRunning()) {
			SaveState.playerHealth = Player.scoreLimit;
		} else {
			SaveState.playerHealth = 0;
		}
	}

	static void createLevelUnits() {
		// Each levelLayers row has a 4-byte header (byte 0 indexes levelSprites, byte 1 goes to
		// updateEntities) followed by 4-byte groups. For a group whose first byte is 3,
		// Unit.create(8003, {3, 8003, 0, 0, fourth byte}) is called.
		for (int i = 4; i < levelLayers[currentIndex].length; i += 4) {
			Unit.create(8000 + levelLayers[currentIndex][i],
					new short[] {
							levelLayers[currentIndex][i],
							(short) (8000 + levelLayers[currentIndex][i]), 0,
							0, levelLayers[currentIndex][i + 3] });
		}
		Unit.create(17, new short[] {17, 6021, 0, 0, 59, -1,
				-1, 0, 64, 200, -1, 100, -1, 3});
		if (!isSceneLevel(currentIndex)) {
			Unit.create(18, new short[] { 18, 6023, 0, 0, 7, -1,
					0, 0, 64, 200, -1, 100, -1 });
			Unit.updateEntities(levelSprites[levelLayers[currentIndex][0]],
					levelLayers[currentIndex][1]);
		}
		// scoreBase combines the difficulty's score with the price for slot 0's level, and
		// scoreLimit is 800 plus the bound for slot 2's level.
		Player.scoreBase = Player.scoreTable[SaveState.difficulty]
				+ priceTable[getSlotLevel(0)];
		Player.scoreLimit = 800 + clampBounds[getSlotLevel(2)];
	}

	static boolean canContinue() {
		return SaveState.playTime < 16000
				&& Unit.testBits(flagBits, 2);
	}

	/**
	 * Ids start at 100, so id 100 reads index 0, and any id below 100 throws.
	 */
	static final int getOperandLength(int levelId) {
		return operandLengths[levelId - 100];
	}

	public static void requestPause() {
		// Pause starts when there is no dialog, when continuing is not allowed, or when the dialog
		// has reached position 10. Option 38 is sent only if soundEffectsOn is set.
		if (activeDialog == null || !canContinue()
				|| activeDialog.position >= 10) {
			isScrollingIn = true;
			frameCount = 15;
			playSoundEffect(38);
		}
	}

	public static void resumeFromPause() {
		isScrollingIn = false;
		frameCount = 150;
		playSoundEffect(38);
	}

	public static void clearPause() {
		isScrollingIn = false;
		frameCount = 15;
	}

	public static void clearTimerFlags() {
		chaseFlag = false;
		weatherOn = false;
	}

	public static void setChaseFlag() {
		chaseFlag = true;
	}

	public static void resetChase() {
		chaseFlag = false;
		weatherOn = false;
		stormAmount = 0;
	}

	public static void resetHold() {
		rainAmount = 0;
		fadeOut = false;
		weatherOn = false;
	}

	public static void setHoldFlag() {
		fadeOut = true;
	}

	public static void clearHold() {
		fadeOut = false;
		weatherOn = false;
		rainAmount = 0;
	}

	public static void setBlockFlag() {
		// Repeated calls keep the first blockCounter reset, so the counter is cleared only when
		// the flag turns on.
		if (blockFlag) {
			return;
		}
		blockFlag = true;
		barHeight = 0;
	}

	public static void clearBlockFlag() {
		blockFlag = false;
	}

	static void scaleImage(int[] src, int[] dst, int srcW, int srcH, int dstW,
			int dstH) {
		// The source stride equals its width, so rows are packed with no padding.
		scaleImageRegion(src, dst, srcW, srcW, srcH, dstW, dstH);
	}

	// nearest-neighbour scaling; the column/row maps are cached between calls
	static void scaleImageRegion(int[] src, int[] dst, int srcStride, int srcW,
			int srcH, int dstW, int dstH) {
		// When the sizes match, srcW*srcH values are copied as one contiguous block.
		if (srcW == dstW && srcH == dstH) {
			System.arraycopy(src, 0, dst, 0, srcW * srcH);
			return;
		}

		// The maps are rebuilt only when one of the four sizes changes. With srcW 4 and dstW 6,
		// x*4/6 gives the column map 0, 0, 1, 2, 2, 3.
		if (scaleSrcW != srcW || scaleSrcH != srcH || scaleDstW != dstW
				|| scaleDstH != dstH) {
			for (int x = 0; x < dstW; x++) {
				scaleXMap[x] = (short) (x * srcW / dstW);
			}
			for (int y = 0; y < dstH; y++) {
				scaleYMap[y] = (short) (y * srcH / dstH);
				scaleRowOffset[y] = scaleYMap[y] * srcStride;
				scaleDstRowOffset[y] = y * dstW;
			}
		}

		scaleSrcW = srcW;
		scaleSrcH = srcH;
		scaleDstW = dstW;
		scaleDstH = dstH;
		for (int y = 0; y < dstH; y++) {
			int rowSrc = scaleRowOffset[y];
			int rowDst = scaleDstRowOffset[y];
			// When two destination rows map to the same source row, both are filled in one pass
			// and y skips ahead. Within a row, equal adjacent map entries let one source read fill
			// two or four pixels.
			if (y + 1 < dstH && scaleYMap[y] == scaleYMap[y + 1]) {
				int row1 = scaleDstRowOffset[y + 1];
				for (int x = 0; x < dstW; x++) {
					if (x + 1 < dstW && scaleXMap[x] == scaleXMap[x + 1]) {
						int v = src[rowSrc + scaleXMap[x]];
						dst[rowDst + x + 1] = v;
						dst[rowDst + x] = v;
						dst[row1 + x + 1] = v;
						dst[row1 + x] = v;
						x++;
					} else {
						int v = src[rowSrc + scaleXMap[x]];
						dst[rowDst + x] = v;
						dst[row1 + x] = v;
					}
				}
				y++;
			} else {
				for (int x = 0; x < dstW; x++) {
					if (x + 1 < dstW && scaleXMap[x] == scaleXMap[x + 1]) {
						int v = src[rowSrc + scaleXMap[x]];
						dst[rowDst + x + 1] = v;
						dst[rowDst + x] = v;
						x++;
					} else {
						dst[rowDst + x] = src[rowSrc + scaleXMap[x]];
					}
				}
			}
		}
	}


/*
 * Runs the per-frame screen state of the game: a colour fade over the screen, a squeezed and
 * swaying sprite draw, key-mask input buffers, the intro phase and the camera. keyToMask turns key
 * events into bit masks, which collect in several masks that the query methods read. updateCamera
 * picks a target from the followed unit according to the camera mode in cameraMode and clamps it to
 * Unit.cameraBounds. It then eases or snaps cameraX2 and cameraY2 toward that target, adds any
 * shake, and passes the result to the tile layers and to the view rectangles in bounds and
 * extendedBounds. updateEffect does nothing until createEffect has set fadeActive.
 */
	public static boolean supportLinkOpened;

	/**
	 * How far each colour channel moves per updateEffect call.
	 */
	public static int effectStep;
	/**
	 * Negative when no ending runs. Otherwise it is the step of the ending sequence, which ends at
	 * 28.
	 */
	/**
	 * A value of -1 means no intro sequence is running; startLevel sets 0 and exitLevel sets -1,
	 * and isActive reports on it.
	 */
	public static int introPhase;
	private static int pendingPressedKeys;

	private static int heldKeys;
	/**
	 * Sticky mask of pressed keys: keyPressed ORs bits in and keyReleased never removes them; only
	 * clearInput and clearSoftKeys clear them.
	 */
	private static int frameHeldKeys;
	private static int releasedKeys;
	private static int lastPressedKeys;
	private static int framesSincePress;
	public static int cameraY2;
	public static int sceneScrollY;

	// camera mode
	public static int cameraMode;
	public static int sceneCenterX;

	public static int scrollLimitY;

	/**
	 * Shake frames left; shakeX and shakeY hold the shake offsets, which are negated every
	 * frame while this counts down.
	 */
	private static int shakeFrames;

	private static int shakeX;
	private static int shakeY;

	/**
	 * Draws the unit's current frame squeezed to the given percentage of its height,
	 * with its rows pushed sideways in a wave; the key colours are made transparent.
	 */
	static void drawFadeFrame(Graphics graphics, Unit unit, int percent) {
		Sprite map = unit.tileMap;
		int frame = unit.getFrame();
		int cellWidth = map.getFrameWidth(frame);
		int cellHeight = map.getFrameHeight(frame);
		// The sway grows as percent falls: at 100 it is 0, and at 50 with a 20-pixel-wide frame it
		// is 40 * 50 / 100 = 20.
		int shear = (cellWidth << 1) * (100 - percent) / 100;
		int scaledHeight = cellHeight * percent / 100;
		int scaledSize = cellWidth * scaledHeight;
		unit.prepare(2);
		int screenX = unit.toScreenX(unit.bounds[0], true);
		// Shifts the squeezed image down by half the lost height so it stays centred: a 40-row
		// frame at 50 percent keeps 20 rows and moves down 10.
		int screenY = unit.toScreenY(unit.bounds[1], true) + (cellHeight - scaledHeight) / 2;
		int[] pixels;
		int[] scaled;
		// Reuses a spare buffer for the scaled rows when it is large enough, and otherwise
		// allocates width times scaled height.
		if ((scaled = Sprite.spareBuffer(pixels = map.getFrameData(frame, 0, map.getVariant(unit.getAnimation(), unit.getAnimFrame(), unit.drawFlags)))) == null || scaled.length < scaledSize) {
			scaled = new int[scaledSize];
		}
		// Pixels of the two key colours are zeroed in the frame array before scaling, so they come
		// out as 0 in the output.
		for (int index = 0; index < pixels.length; index++) {
			int rgb;
			if ((rgb = pixels[index] & 0xffffff) == 8323199 || rgb == 16711935) {
				pixels[index] = 0;
			}
		}
		scaleImage(pixels, scaled, cellWidth, cellHeight, cellWidth, scaledHeight);
		int[] out = Sprite.spareBuffer(scaled);
		// Output rows are three frame widths wide, which leaves room for each row to be shifted
		// sideways.
		int rowWidth = cellWidth * 3;
		int outSize = scaledHeight * rowWidth;
		if (out == null || out.length < outSize) {
			out = new int[outSize];
		}
		// The output buffer may be a reused one, so it is cleared before the rows are copied in.
		for (int index = 0; index < outSize; index++) {
			out[index] = 0;
		}
		int half = scaledHeight / 2;
		for (int row = 0; row < scaledHeight; row++) {
			int distance;
			int abs = Math.abs(distance = half - row);
			// The shift depends on the row's distance from the middle row: the middle row (abs 0)
			// is never shifted, and rows further out are scaled through MathUtil.sin.
			System.arraycopy(scaled, row * cellWidth, out, row * rowWidth + (half == 0 ? 0 : MathUtil.sin((abs << 6) / half) * abs * shear / half >> 8), cellWidth);
		}
		MathUtil.drawPixels(graphics, out, 0, rowWidth, screenX, screenY, rowWidth, scaledHeight, true);
	}

	/**
	 * Stores the fade colours and step for updateEffect, creates a unit with code 6005 and
	 * drawFlags 128 on the given layer, and switches the fade on.
	 */
	public static Unit createEffect(int startColor, int targetColor, int step, int layer) {
		fadeColor = startColor;
		fadeTargetColor = targetColor;
		effectStep = step;
		Unit unit;
		(unit = Unit.create(0, 0, -1, -1, 0, layer, 100)).drawFlags = 128;
		unit.code = 6005;
		fadeActive = true;
		return unit;
	}

	public static void stopEffect() {
		fadeActive = false;
	}

	/**
	 * Moves each ARGB channel of the current colour toward the target colour by the step,
	 * and fills the screen with it while the target is opaque.
	 */
	public static void updateEffect() {
		if (fadeActive) {
			if (fadeColor != fadeTargetColor) {
				// Splits both colours into bytes; the unsigned shift keeps alpha in 0 to 255.
				int alpha = fadeColor >>> 24;
				int red = fadeColor >> 16 & 0xff;
				int green = fadeColor >> 8 & 0xff;
				int blue = fadeColor & 0xff;
				int targetAlpha = fadeTargetColor >>> 24;
				int targetRed = fadeTargetColor >> 16 & 0xff;
				int targetGreen = fadeTargetColor >> 8 & 0xff;
				int targetBlue = fadeTargetColor & 0xff;
				int deltaAlpha;
				if ((deltaAlpha = targetAlpha - alpha) != 0) {
					// Each channel moves by effectStep per call and snaps to the target once it is
					// closer than one step, so alpha going from 0 to 255 with step 64 passes 64,
					// 128, 192 and then 255.
					if (Math.abs(deltaAlpha) < effectStep) {
						alpha = targetAlpha;
					} else if (deltaAlpha > 0) {
						alpha += effectStep;
					} else {
						alpha -= effectStep;
					}
				}
				int deltaRed;
				if ((deltaRed = targetRed - red) != 0) {
					if (Math.abs(deltaRed) < effectStep) {
						red = targetRed;
					} else if (deltaRed > 0) {
						red += effectStep;
					} else {
						red -= effectStep;
					}
				}
				int deltaGreen;
				if ((deltaGreen = targetGreen - green) != 0) {
					if (Math.abs(deltaGreen) < effectStep) {
						green = targetGreen;
					} else if (deltaGreen > 0) {
						green += effectStep;
					} else {
						green -= effectStep;
					}
				}
				int deltaBlue;
				if ((deltaBlue = targetBlue - blue) != 0) {
					if (Math.abs(deltaBlue) < effectStep) {
						blue = targetBlue;
					} else if (deltaBlue > 0) {
						blue += effectStep;
					} else {
						blue -= effectStep;
					}
				}
				fadeColor = alpha << 24 | red << 16 | green << 8 | blue;
			}
			// The fade continues while the current alpha is non-zero; once it reaches zero the
			// effect switches itself off.
			if ((fadeColor & ~0xffffff) != 0) {
				int targetTop;
				// The screen is filled only when the target's alpha byte is 0xff, because >> 24
				// then gives -1; the whole 240 by 320 area is filled with the current colour.
				if ((targetTop = fadeTargetColor >> 24) == -1) {
					int color = fadeColor;
					MathUtil.screenGraphics.setColor(color);
					MathUtil.fillArea(0, 0, 240, 320);
					return;
				}
			} else {
				fadeActive = false;
			}
		}
	}

	public static void startBlink(int value) {
		blinkTimer = value;
	}

	public static void startTimer() {
		alarmTimer = 5;
	}

	public static void stopTimer(int value) {
		alarmTimer = 0;
	}

	public static void startLevel() {
		// Any unit still marked active is stopped and released before the intro starts.
		if (Unit.activeUnit != null) {
			Unit.activeUnit.stop();
			Unit.setGlobalMode(1);
			Unit.activeUnit.state = 0;
			Unit.activeUnit.drawFlags = 0;
			Unit.activeUnit = null;
		}
		introPhase = 0;
		// The intro sprite is created once, centred at 120,160 on the 240 by 320 screen, and
		// reused after that.
		if (introAnimation == null) {
			introAnimation = new AnimatedSprite(sprites[56], 120, 160);
		}
		introAnimation.setAnimation(0, 0);
		introAnimation.play(0, 1, true);
		// Input is cleared so that keys held from before have no effect in the intro.
		clearInput();
		MathUtil.updateStep = 1;
		stopChannel(0);
		playMusic(16, false);
		playSoundEffect(44);
	}

	public static boolean isActive() {
		if (introPhase != -1) {
			return true;
		}
		return false;
	}

	// The game's ending has been reached: finishing the last level sets bit 4 of flagBits.
	private static boolean isEndingComplete() {
		return (flagBits & 16) != 0;
	}

	private static void exitLevel(boolean resetPanel) {
		MathUtil.menuState = 0;
		introPhase = -1;
		// The panel is reset only when asked, but its currentValue is set from properties[9]
		// either way.
		if (resetPanel && player != null) {
			player.reset();
		}
		player.currentValue = player.properties[9];
	}

	/**
	 * Maps a key code to its bit in the key masks.
	 */
	private static int keyToMask(int key) {
		// Digit keys '0' to '9' (codes 48 to 57) map to bits 0 to 9, codes -1 to -8 map to bits 10
		// to 17, '*' to bit 18 and '#' to bit 19. Any other key gives 0 and sets no bit; '5', for
		// example, gives 32.
		switch (key) {
			case -8:
				return 131072;
			case -7:
				return 65536;
			case -6:
				return 32768;
			case -5:
				return 16384;
			case -4:
				return 8192;
			case -3:
				return 4096;
			case -2:
				return 2048;
			case -1:
				return 1024;
			case 35:
				return 524288;
			case 42:
				return 262144;
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
		}
	}

	protected final void keyPressed(int key) {
		// pendingPressedKeys keeps every key pressed since the last clear and is copied into the sticky and
		// held masks, so isHeld still sees a quick press and release.
		pendingPressedKeys |= keyToMask(key);
		frameHeldKeys |= pendingPressedKeys;
		heldKeys |= pendingPressedKeys;
	}

	protected final void keyReleased(int key) {
		// Released bits build up in pendingReleasedKeys and are removed from heldKeys, while the sticky
		// mask keeps them.
		pendingReleasedKeys |= keyToMask(key);
		heldKeys &= ~pendingReleasedKeys;
	}

	public static boolean isHeld(int mask) {
		if ((frameHeldKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean areBothHeld(int mask1, int mask2) {
		if ((frameHeldKeys & mask1) != 0 && (frameHeldKeys & mask2) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isJustPressed(int mask) {
		if ((justPressedKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean wasTriggered(int mask) {
		if ((justPressedKeys & mask) == 0 && (frameHeldKeys & mask) == 0) {
			return false;
		}
		return true;
	}

	public static boolean isReleased(int mask) {
		if ((releasedKeys & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isTapped(int mask) {
		// A tap also needs justPressedKeys to equal lastPressedKeys exactly and framesSincePress to be below 5.
		if ((justPressedKeys & mask) != 0 && justPressedKeys == lastPressedKeys && framesSincePress < 5) {
			return true;
		}
		return false;
	}

	public static boolean anyJustPressed() {
		if (justPressedKeys != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears every key buffer.
	 */
	public static void clearInput() {
		// releasedKeys and pendingReleasedKeys are set to 1 rather than 0, so isReleased(1) is true right
		// after a clear.
		heldKeys = 0;
		frameHeldKeys = 0;
		justPressedKeys = 0;
		pendingPressedKeys = 0;
		releasedKeys = 1;
		pendingReleasedKeys = 1;
		heldFrameCount = 0;
	}

	public static void clearSoftKeys(int value) {
		// 0x4020 is 16384 | 32, the bits keyToMask gives for key -5 and for '5', so only those two
		// are dropped; heldKeys keeps them.
		frameHeldKeys &= ~0x4020;
		justPressedKeys &= ~0x4020;
		pendingPressedKeys &= ~0x4020;
		heldFrameCount = 0;
	}

	/**
	 * Moves the camera toward the followed unit according to the camera mode,
	 * clamps it to the level bounds and updates the layers and view rectangles.
	 */
	private static void updateCamera() {
		// With no followed unit nothing moves, and bounds and extendedBounds keep last frame's values.
		if (player == null) {
			return;
		}
		// Hover and second-player links are dropped, with flag 64 cleared, once that unit is
		// outside the followed unit's moveBox.
		if (Unit.hoverTarget != null && !Unit.intersects(player.moveBox, Unit.hoverTarget.bounds)) {
			Unit.hoverTarget.clearFlag(64);
			Unit.hoverTarget = null;
		}
		if (Unit.player2 != null && !Unit.intersects(player.moveBox, Unit.player2.bounds)) {
			Unit.player2.clearFlag(64);
			Unit.player2 = null;
		}
		// For this level index the camera mode is forced to 3 on every call, which overrides
		// setCameraMode.
		if (isSceneLevel(currentIndex)) {
			cameraMode = 3;
		} else {
			Unit.updateViewBounds();
		}
		// While shaking, the offsets flip sign each frame so the view jumps to either side of its
		// position; when the count runs out they go back to 0.
		if (shakeFrames > 0) {
			shakeFrames--;
			shakeX = -shakeX;
			shakeY = -shakeY;
		} else {
			shakeX = 0;
			shakeY = 0;
		}
		int centerX = 0;
		int centerY = 0;
		// State 54 sets this to 0 to restore the previous target after both axes have been
		// computed.
		int keepTarget = 1;
		int previousTargetX = cameraTargetX;
		int previousTargetY = cameraTargetY;
		switch (cameraMode) {
			case 0:
				{
					int focusX = player.posX;
					int unitY;
					// The unit's posZ is subtracted, so a raised unit moves the focus up.
					int focusY = (unitY = player.posY) - player.posZ;
					switch (player.state) {
						case 4:
						case 27:
						case 30:
						case 64:
						case 72:
						case 84:
						case 85:
						case 86:
						case 87:
						case 88:
							centerX = 1;
							break;
						case 8:
						case 10:
						case 12:
							// States 8, 10 and 12 refresh the attachment and then fall through to
							// the shared handling of 9, 11 and 13. That handling always centres
							// vertically and centres horizontally only when the unit is not
							// airborne.
							player.updateAttachment();
						case 9:
						case 11:
						case 13:
							centerX = !player.isAirborne() ? 1 : 0;
							centerY = 1;
							break;
						case 54:
							{
								centerX = player.counters[13] == 0 ? 1 : 0;
								short parentValue = -1;
								if (player != null && player.parent != null) {
									parentValue = player.parent.properties[16];
								}
								if (player.getAnimation() == parentValue) {
									centerY = 1;
									break;
								}
								keepTarget = 0;
								break;
							}
						case 59:
							// State 59 sets both the target and the camera to focusX - 10240 at
							// once, skipping the easing; 30720 - 20480 is 10240.
							cameraX2 = cameraTargetX = focusX - 30720 + 20480;
							break;
						case 60:
						case 61:
							// States 60 and 61 leave the camera, the layers and the view
							// rectangles unchanged for this frame.
							return;
						default:
							// When the partner shares properties[11], is closer than 160, and is
							// either settled or moving on screen, the focus becomes the midpoint
							// of the two units; x values 1000 and 3000 give 2000.
							if (player.partner != null && player.properties[11] == player.partner.properties[11] && !player.isLocked() && !player.isDisabled()
									&& player.state != 59
									&& Unit.distance(player.posX, player.posY, player.partner.posX, player.partner.posY) < 160
									&& (player.partner.isStanding() && player.partner.isGrounded() || player.partner.isMoving() && player.partner.isOnScreen())) {
								int sumX = focusX + player.partner.posX;
								int sumY = focusY + player.partner.posY;
								focusX = sumX >> 1;
								focusY = sumY >> 1;
								centerX = 1;
							}
							break;
					}
					if (centerX != 0) {
						// Centring puts the focus 30720 to the right of the view's left edge, half
						// of the 61440 width; vertically, 40960 is half of 81920.
						cameraTargetX = focusX - 30720;
					} else {
						setCameraTarget(focusX, focusY, 30720, 40960, player.isFacingRight(), true, false);
					}
					if (centerY != 0) {
						cameraTargetY = focusY - 40960;
					} else {
						setCameraTarget(focusX, focusY, 30720, 40960, player.isFacingRight(), false, true);
					}
					if (keepTarget == 0) {
						cameraTargetX = previousTargetX;
						cameraTargetY = previousTargetY;
					}
					break;
				}
			case 1:
				// updateScriptedView sets cameraX2 and cameraY2 directly, and those become the
				// target so the later clamps still apply to them.
				Unit.updateScriptedView();
				cameraTargetX = cameraX2;
				cameraTargetY = cameraY2;
				break;
			case 2:
				{
					setCameraTarget(player.posX, player.posY, 30720, 40960, false, true, true);
					int bossLeft = Unit.currentBoss.bounds2[0];
					int bossLimit = Unit.currentBoss.counters[10];
					// The left limit is the larger of the boss's bounds2[0] and its counters[10].
					// With the camera locked it moves left by ((240 - Unit.lockedViewWidth) >> 1) << 8, so
					// a lockedViewWidth of 40 takes off 25600.
					int max = Math.max(bossLeft, bossLimit);
					if (Unit.cameraLocked) {
						max -= 240 - Unit.lockedViewWidth >> 1 << 8;
					}
					int[] cameraBounds = Unit.cameraBounds;
					int currentLeft = Unit.cameraBounds[0];
					// cameraBounds[0] only ever grows here, so during a boss fight the view cannot
					// scroll back left; the camera is also pushed right to at least the target.
					cameraBounds[0] = Math.max(max, currentLeft);
					if (cameraTargetX < Unit.cameraBounds[0]) {
						cameraTargetX = Unit.cameraBounds[0];
					}
					if (cameraX2 < cameraTargetX) {
						cameraX2 = cameraTargetX;
					}
					break;
				}
			case 3:
				// With the intro running and scrollOffset at 10, mode 3 returns before any
				// clamping or layer update.
				if (introPhase >= 0 && currentState == 10) {
					return;
				}
				sceneScrollY += sceneScrollSpeed;
				cameraY2 = 0;
				cameraX2 = 0;
				// 0 >> 8 is 0, so sceneCenterX always becomes 120, and scrollLimitY becomes 145 because
				// cameraY2 was just set to 0.
				sceneCenterX = (0 >> 8) + 120;
				scrollLimitY = (cameraY2 >> 8) + 145;
				break;
			default:
				break;
		}
		int boundLeft = Unit.cameraBounds[0];
		int floorX = 0;
		// The left and top limits are never below 0.
		int minX = Math.max(boundLeft, floorX);
		// For a boss of kind 19 the left limit also stays at least 20480 right of its parent's
		// left edge, and the followed unit is pushed right to that limit.
		if (Unit.currentBoss != null && Unit.currentBoss.kind == 19) {
			int bossEdge = Unit.currentBoss.parent.bounds[0] + 20480;
			if (Unit.cameraLocked) {
				bossEdge -= 240 - Unit.lockedViewWidth >> 1 << 8;
			}
			int currentLeft = Unit.cameraBounds[0];
			minX = Math.max(currentLeft, bossEdge);
			if (player.posX < minX) {
				player.posX = minX;
			}
		}
		int boundRight = Unit.cameraBounds[2];
		int boundTop = Unit.cameraBounds[1];
		int floorY = 0;
		int minY = Math.max(boundTop, floorY);
		int boundBottom = Unit.cameraBounds[3];
		// The right and bottom limits subtract the view size so the whole view stays inside the
		// bounds; a right bound of 153600 allows a target x of at most 92160.
		int maxX = boundRight - 61440;
		int maxY = boundBottom - 81920;
		if (cameraTargetX < minX) {
			cameraTargetX = minX;
		} else if (cameraTargetX > maxX) {
			cameraTargetX = maxX;
		}
		if (cameraTargetY < minY) {
			cameraTargetY = minY;
		} else if (cameraTargetY > maxY) {
			cameraTargetY = maxY;
		}
		switch (cameraMode) {
			case 0:
				// A non-zero counters[27] sets a minimum horizontal step and calls moveCameraTowardTarget,
				// without moving the camera in this frame.
				if (player.counters[27] != 0) {
					if (velocityX < player.counters[27]) {
						velocityX = player.counters[27];
					}
					moveCameraTowardTarget();
					break;
				}
				// Easing runs only when the unit is free to move and not centred horizontally;
				// otherwise easeCameraToTarget is called and this switch does not move the camera.
				if (player.target3 == null && !player.hidden && Unit.paused2 && centerX == 0 && !player.isDying() && !player.isFrozen() && !player.isStunned()
						&& !player.isMode(96) && !player.isMode(97) && (!player.isMode(3) || player.getAnimation() < 373 || player.getAnimation() > 378)) {
					if (player.isKnockedBack()) {
						moveCameraTowardTarget();
						break;
					}
					int dx = cameraTargetX - cameraX2;
					int dy = cameraTargetY - cameraY2;
					int distX = Math.abs(dx);
					int distY = Math.abs(dy);
					int stepX = Math.abs(velocityX);
					// When the unit is in mode 0, a gap of at most 1280 is eased by brakeVelocity
					// with 768, with a minimum step of 256 while the gap is still at least 256.
					// Larger gaps close by a fifth per frame: a gap of 5120 gives a step of 1024.
					if (player.isMode(0)) {
						if (distX <= 1280) {
							int eased = brakeVelocity(velocityX, dx, 768, 0);
							velocityX = eased;
							if ((stepX = Math.abs(eased)) < 256 && distX >= 256) {
								int minStep = signedStep(dx, 256);
								velocityX = minStep;
								stepX = Math.abs(minStep);
							}
						} else {
							int fifth = dx / 5;
							velocityX = fifth;
							stepX = Math.abs(fifth);
						}
					} else {
						// In any other unit mode the step comes from accelerateVelocity with 512 and
						// 5120.
						velocityX = accelerateVelocity(velocityX, dx, 512, 5120);
						stepX = Math.abs(velocityX);
					}
					int stepY;
					if (player.isMode(0)) {
						if (distY <= 1280) {
							int eased = brakeVelocity(velocityY, dy, 768, 0);
							velocityY = eased;
							if ((stepY = Math.abs(eased)) < 256 && distY >= 256) {
								velocityY = signedStep(dy, 256);
							}
						} else {
							int fifth = dy / 5;
							velocityY = fifth;
							stepY = Math.abs(fifth);
						}
					} else {
						int eased = accelerateVelocity(velocityY, dy, 512, 5120);
						velocityY = eased;
						stepY = Math.abs(eased);
					}
					// The camera moves only while the gap is larger than both the step and 256. A
					// grounded unit whose speed points the other way stops the camera rather than
					// letting it scroll against the unit; smaller gaps snap straight to the target
					// and reset the step.
					if (distX > stepX && distX > 256) {
						if (!player.isAirborne() && !MathUtil.sameSign(player.speedX, velocityX)) {
							velocityX = 0;
						} else {
							cameraX2 += velocityX;
						}
					} else {
						cameraX2 = cameraTargetX;
						velocityX = 0;
					}
					if (distY > stepY && distY > 256) {
						if (!player.isAirborne() && !MathUtil.sameSign(player.speedY, velocityY)) {
							velocityY = 0;
							break;
						}
						cameraY2 += velocityY;
						break;
					}
					cameraY2 = cameraTargetY;
					velocityY = 0;
					break;
				}
				easeCameraToTarget();
				break;
			case 1:
				// Scripted mode always snaps to the clamped target.
				cameraX2 = cameraTargetX;
				cameraY2 = cameraTargetY;
				break;
			case 2:
				easeCameraToTarget();
				break;
			default:
				break;
		}
		// With cheat 2 on, the camera drops the hover and second-player links and snaps to the
		// target every frame.
		if (cheatEnabled[2]) {
			Unit.hoverTarget = null;
			Unit.player2 = null;
			cameraX2 = cameraTargetX;
			cameraY2 = cameraTargetY;
		}
		// Shake is added after easing, shifted left by 8 to match the camera units.
		cameraX2 += shakeX << 8;
		cameraY2 += shakeY << 8;
		// Except in state two, negative camera positions, such as those caused by shake, are
		// clamped to 0.
		if (!isCurrentAutoScrollLevel()) {
			if (cameraX2 < 0) {
				cameraX2 = 0;
			}
			if (cameraY2 < 0) {
				cameraY2 = 0;
			}
		}
		int pixelX = MathUtil.toPixels(cameraX2);
		int pixelY = MathUtil.toPixels(cameraY2);
		switch (layerTypes[currentIndex]) {
			case 0:
				// Layer ids sit at every fourth byte of the level's pattern row, starting at index
				// 4, and each of those layers is offset to the camera's pixel position.
				for (int layer = 4; layer < levelLayers[currentIndex].length; layer += 4) {
					byte layerId;
					AnimatedSprite.setLayerOffset(layerId = levelLayers[currentIndex][layer], pixelX, pixelY);
				}
				break;
			case 2:
				{
					// Type 2 scrolls its layers sideways by 24 per frame and wraps at the first
					// layer's width minus 240: a 480-wide layer wraps at 240, so 232 becomes 256
					// and then 16.
					layerScrollX += 24;
					int wrap = AnimatedSprite.getLayerWidth(levelLayers[currentIndex][4]) - 240;
					if (layerScrollX > wrap) {
						layerScrollX -= wrap;
					}
					for (int layer = 4; layer < levelLayers[currentIndex].length; layer += 4) {
						byte layerId;
						AnimatedSprite.setLayerOffset(layerId = levelLayers[currentIndex][layer], layerScrollX, pixelY);
					}
					break;
				}
			default:
				break;
		}
		bounds[0] = cameraX2;
		bounds[1] = cameraY2;
		bounds[2] = cameraX2 + 61440;
		bounds[3] = cameraY2 + 81920;
		// extendedBounds is the view rectangle grown by half a view on every side.
		extendedBounds[0] = cameraX2 - 30720;
		extendedBounds[1] = cameraY2 - 40960;
		extendedBounds[2] = cameraX2 + 61440 + 30720;
		extendedBounds[3] = cameraY2 + 81920 + 40960;
	}

	public static void setCameraMode(int mode) {
		if (cameraMode != mode) {
			cameraMode = mode;
		}
	}

	public static void clearShake() {
		shakeFrames = 0;
		shakeX = 0;
		shakeY = 0;
	}

	public static void startShake(int offsetX, int offsetY, int frames) {
		// A new shake is ignored while one is still counting down, and vibrate(500) is called
		// only when a shake actually starts.
		if (shakeFrames <= 0) {
			shakeX = offsetX;
			shakeY = offsetY;
			shakeFrames = frames;
			vibrate(500);
		}
	}

	private static void setCameraTarget(int focusX, int focusY, int offsetX, int offsetY, boolean facingRight, boolean horizontal, boolean vertical) {
		// With the camera locked, the horizontal lead is 30720 plus or minus Unit.lockedViewWidth * 10240
		// / 240 depending on facing; a lockedViewWidth of 120 gives 35840 facing right and 25600 facing
		// left.
		if (Unit.cameraLocked) {
			int shiftX = Unit.lockedViewWidth;
			int shiftY = Unit.viewHeight;
			if (horizontal) {
				if (facingRight) {
					offsetX = 30720 + shiftX * 10240 / 240;
				} else {
					offsetX = 30720 - shiftX * 10240 / 240;
				}
			}
			if (vertical) {
				// The vertical offset becomes 40960 plus Unit.viewHeight * 23040 / 320, except in
				// states 27 and 29 while the animation frame lies within counters[11] to
				// counters[12], where the offsetY passed in is kept.
				if (player.state != 27 && player.state != 29) {
					offsetY = 40960 + shiftY * 23040 / 320;
				} else {
					int frame;
					if ((frame = player.getAnimFrame()) < player.counters[11] || frame > player.counters[12]) {
						offsetY = 40960 + shiftY * 23040 / 320;
					}
				}
			}
		} else {
			// When the camera is unlocked the offsets are fixed: 40960 facing right, 20480 facing
			// left and 64000 vertically.
			if (horizontal) {
				if (facingRight) {
					offsetX = 40960;
				} else {
					offsetX = 20480;
				}
			}
			if (vertical) {
				offsetY = 64000;
			}
		}
		// Only the requested axes are written, so a caller can set one axis and leave the other
		// target unchanged.
		if (horizontal) {
			cameraTargetX = focusX - offsetX;
		}
		if (vertical) {
			cameraTargetY = focusY - offsetY;
		}
	}


/*
 * Static state and phase-driven handlers for several menu-style screens: a pause menu, a scrolling
 * credits screen, a mission-failed list and a results tally, plus camera smoothing and score helpers.
 * Each screen handler takes a phase: 0 builds the screen (items, script, cursor), 1 reads input
 * and updates, 2 paints, and 3 tears down, so phase 0 must run before 1 and 2. All state is static
 * and shared: cursor, pageStart, entryCount and itemFlags describe the current item list, and
 * dirty forces the off-screen buffer to be repainted. When active is set, phase 1 acts on the
 * stored dialogId and dialogSelection results instead of reading keys. The camera methods move
 * cameraX2/cameraY2 toward cameraTargetX/cameraTargetY through velocityX/velocityY, and the score
 * helpers turn SaveState fields into the tally rows.
 */






  /**
   * Keeps scroll only when it has the same sign as dir, otherwise restarts from 0, then adds 512
   * toward dir and caps the magnitude at 5120. Example: scroll 4800, dir 1 gives 5312, capped to
   * 5120.
   */
  private static int accelerateVelocity(int scroll, int dir, int extra1, int extra2)
  {
    scroll = (MathUtil.sameSign(scroll, dir) ? scroll : 0) + (dir < 0 ? -512 : 512);

    if (Math.abs(scroll) > 5120) {
      scroll = scroll < 0 ? -5120 : 5120;
    }
    return scroll;
  }

  private static int brakeVelocity(int scroll, int dir, int extra1, int extra2)
  {
    scroll = (MathUtil.sameSign(scroll, dir) ? scroll : 0) + (dir < 0 ? 768 : -768);

    if (Math.abs(scroll) > 0) {
      scroll = 0;
    }
    return scroll;
  }

  private static int signedStep(int value, int magnitude)
  {
    return value >= 0 ? 256 : -256;
  }

  /**
   * Velocity is a fraction of the remaining distance: a third when Unit.cameraLocked is set (the
   * full dx when the panel animation is 285), otherwise a fifth.
   */
  private static void easeCameraToTarget() {
    int dx = cameraTargetX - cameraX2;
    int dy = cameraTargetY - cameraY2;

    if (Unit.cameraLocked)
    {
      velocityX = (player.getAnimationId() == 285 ? dx : dx / 3);
      velocityY = dy / 3;
    }
    else {
      velocityX = dx / 5;
      velocityY = dy / 5;
    }

    int absDx = Math.abs(dx);
    int absDy = Math.abs(dy);

    // Integer division leaves small fractions (dx 600 / 5 = 120), so any step under 256 becomes
    // the remaining distance capped at 256; dx 100 moves exactly 100 and lands on the target
    // instead of stalling.
    if ((Math.abs(velocityX) < 256) && (absDx != 0)) {
      if (absDx > 256) absDx = 256;
      velocityX = (dx > 0 ? absDx : -absDx);
    }
    if ((Math.abs(velocityY) < 256) && (absDy != 0)) {
      if (absDy > 256) absDy = 256;
      velocityY = (dy > 0 ? absDy : -absDy);
    }

    cameraX2 += velocityX;
    cameraY2 += velocityY;

    // The follow flag clears once the camera is within 10 horizontally and 5 vertically of the
    // target.
    if (player.cameraFollow) {
      int dx2 = cameraTargetX - cameraX2; int dy2 = cameraTargetY - cameraY2;
      if ((Math.abs(dx2) <= 10) && (Math.abs(dy2) <= 5))
        player.cameraFollow = false;
    }
  }

  /**
   * Here velocityX/velocityY act as non-negative magnitudes that accelerate and brake, not as
   * fractions of the distance.
   */
  private static void moveCameraTowardTarget() {
    int dx = cameraTargetX - cameraX2;
    int dy = cameraTargetY - cameraY2;

    int absDx = Math.abs(dx);
    int absDy = Math.abs(dy);

    // Brakes by 768 per call, down to 0, when panel state 27 is 0, its hitBox lies strictly inside
    // bounds (indices 0 and 1 as lower limits, 2 and 3 as upper), and key mask 16350 is not held
    // or the camera is already on target; otherwise it accelerates by 512 up to 5120.
    if ((player.states[27] == 0) && (player.hitBox[0] > bounds[0]) && (player.hitBox[2] < bounds[2]) && (player.hitBox[1] > bounds[1]) && (player.hitBox[3] < bounds[3]) && ((!isHeld(16350)) || ((dx == 0) && (dy == 0)))) {
      velocityX = Math.max(velocityX - 768, 0);
      velocityY = Math.max(velocityY - 768, 0);
    } else {
      velocityX = Math.min(velocityX + 512, 5120);
      velocityY = Math.min(velocityY + 512, 5120);
    }

    // Steps by the velocity toward the target and snaps onto it once the distance is no more than
    // the velocity or no more than 256; with velocity 0 and a distance above 256 the camera holds
    // still.
    if ((absDx > velocityX) && (absDx > 256))
      cameraX2 += (dx > 0 ? velocityX : -velocityX);
    else {
      cameraX2 = cameraTargetX;
    }

    if ((absDy > velocityY) && (absDy > 256))
      cameraY2 += (dy > 0 ? velocityY : -velocityY);
    else
      cameraY2 = cameraTargetY;
  }

  public static void resetVelocity()
  {
    velocityY = 0;
    velocityX = 0;
  }

  /**
   * Finds the list position of the entry whose masked id equals id and returns if there is none;
   * that position is what linked units store.
   */
  private static void removeEntry(int id)
  {
    int idx = -1;
    for (int i = 0; i < entryCount; i++) {
      if ((itemFlags[i] & 0xFFFFFFF) == id) {
        idx = i;
        break;
      }
    }
    if (idx == -1) return;

    removeItem(id, true);

    Unit le = null;
    // Units of kind 42 keep a list position in stats[8]: one pointing at the removed row is
    // flagged Unit.DETACHED together with the unit in the next slot, and those pointing further down
    // shift by one to match the shortened list.
    for (int i = 0; i < Unit.deathTimer; i++) {
      le = Unit.activeUnits[i];
      if (le.kind == 42)
      {
        if (le.stats[8] == idx) {
          le.setFlag(Unit.DETACHED);
          Unit.activeUnits[(i + 1)].setFlag(Unit.DETACHED);
        } else if (le.stats[8] > idx) {
          le.stats[8] -= 1;
        }
      }
    }
    Unit.compactTertiary();
  }

  private void handlePauseMenu(int action) {
    if (action == 0) {
      exitLevel(false);

      setItems(2, pauseMenuItems, 9);

      Unit.clearGroup(1);
      runScript(scripts[2], 1);
      // When the URL-SUPPORT property is "0", entry 105 (the one that opens the support URL) is
      // removed; otherwise the cursor starts on row 1.
      String url = MathUtil.midlet.getAppProperty("URL-SUPPORT");
      if ((url != null) && (url.compareTo("0") == 0))
      {
        removeEntry(105);
      }
      else {
        cursor = 1;
      }
      if (SaveState.savedRank == 0) {
        removeItem(269, false);
      }
      setMessage(-1, -2, false);
      // Remembers the active AnimatedSprite id unless returning from screen 6; id 16 is stored as -1,
      // meaning nothing to queue on exit.
      if ((previousState != 6) && (AnimatedSprite.isActive(0))) {
        musicToResume = AnimatedSprite.getActiveId(0);
        if (musicToResume == 16) {
          musicToResume = -1;
        }
      }
      stopChannel(0);
      clearInput();
      slideDirection = 1;
      slideProgress = 0;
      dirty = true;
      // Restores the row saved by phase 3 so reopening the menu returns to the same entry.
      if (savedCursorRows[2] != 0) {
        cursor = savedCursorRows[2];
      }
    }
    if (action == 3) {
      inGame = false;

      Unit.clearGroup(1);
      if (Unit.firstUnit != null) {
        runScript(scripts[Unit.firstUnit.stats[14]], 1);
      }
      // On leaving with selectedIndex 10 the remembered id is queued and the saved row is cleared;
      // otherwise the cursor row is kept in savedCursorRows[2].
      if ((selectedIndex == 10) && (musicToResume != -1)) {
        playMusic(musicToResume, (musicToResume <= 3) || (musicToResume >= 18));
      }
      if (selectedIndex == 10)
        savedCursorRows[2] = 0;
      else {
        savedCursorRows[2] = cursor;
      }
    }
    if (action == 1) {
      if (dialogAnswered) {
        dialogAnswered = false;
        slideProgress = 0;
        slideDirection = 1;
        // Acts only when dialogSelection is 1: result 103 saves settings and moves to state 3, 102
        // resets, and 39 saves player state and settings and sets nextState to -1.
        if ((dialogId == 103) && (dialogSelection == 1)) {
          SaveState.saveSettings(true);
          loadingSequence = 2;
          stateAfterLoading = 5;
          setState(3);
        }
        else if ((dialogId == 102) && (dialogSelection == 1)) {
          reset();
        }
        else if ((dialogId == 39) && (dialogSelection == 1)) {
          SaveState.savePlayerState(true); SaveState.saveSettings(true);
          MathUtil.nextState = -1;
        }
      }
      else {
        Unit.renderGroup(1);
        moveCursor();
        if (isJustPressed(49184)) {
          playSoundEffect(33);
          if ((itemFlags[cursor] & 0xFFFFFFF) == 100) {
            actionType = 4;
            stateAfterLoading = 10;
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 101) {
            actionType = 2;
            showYesNoDialog(102, 0, false);
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 70) {
            actionType = 4;
            stateAfterLoading = 6;
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 71) {
            actionType = 4;
            stateAfterLoading = 11;
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 60) {
            actionType = 2;
            showYesNoDialog(103, 0, false);
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 105) {
            // The game is paused before the platform request; supportLinkOpened is set and settings saved
            // only if the request does not throw, and an exception just leaves the menu as it was.
            MathUtil.pauseGame();
            try {
              String url = GloftTASM.instance.getAppProperty("URL-SUPPORT");
              if (url != null) MathUtil.midlet.platformRequest(url);
              supportLinkOpened = true;
              SaveState.saveSettings(true);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          else if ((itemFlags[cursor] & 0xFFFFFFF) == 333) {
            actionType = 2;
            showYesNoDialog(39, 0, false);
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 269) {
            setState(20);
          }
        }
        updateSlide(true);
      }
    }
    if (action == 2) {
      if (selectedIndex != -1)
        return;
      // The buffer is repainted only when dirty or forceRedraw is set; the buffer image is copied
      // to the screen every frame either way.
      if ((dirty) || (MathUtil.forceRedraw)) {
        if (!dialogOpen) {
          MathUtil.graphics = MathUtil.bufferGraphics;
          MathUtil.graphics.setClip(0, 0, 240, 320);
          Unit.paintGroup(1);
          MathUtil.graphics = null;
          MathUtil.graphics = MathUtil.screenGraphics;
          MathUtil.setClipArea(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        }
        dirty = false;
      }
      MathUtil.graphics.drawImage(MathUtil.bufferImage, 0, 0, 0);
      if ((!dialogOpen) && (Unit.activeUnit != null) && (Unit.activeUnit.kind == 1))
      {
        short s1 = 2;
        // Bit 0x100 of the clock flips about every 256 ms, blinking the text between palette 2 and
        // either stats[5] (when stats[11] is 63) or 5.
        if (((0x100L & System.currentTimeMillis()) == 0L)) {
          if (Unit.activeUnit.stats[11] == 63)
            s1 = Unit.activeUnit.stats[5];
          else
            s1 = 5;
        }
        Unit.activeUnit.drawText(MathUtil.graphics, s1, null);
      }
    }
  }

  private static void handleCreditsScreen(int phase)
  {
    if (phase == 0) {
      setMessage(previousState == 21 ? 5 : -2, -1, false);

      int idx = 147;
      String text = MathUtil.getText(idx);
      currentText = text;
      String version = MathUtil.midlet.getAppProperty("MIDlet-Version");
      String[] array = { version };
      String text2 = text;
      String out = "";
      int start = 0;
      int pos;
      // replaces each "%sN" placeholder with array[N]
      if ((pos = text2.indexOf('%')) >= 0)
      {
        start = 0;
        pos = 0;
        do
        {
          if ((pos = text2.indexOf('%', pos)) < 0)
            break;
          if (pos == text2.length() - 1) break;
          char ch1 = text2.charAt(pos + 1);
          char ch2 = '\000';

          if (ch1 == 's') {
            int val = -1;
            if (pos + 2 < text2.length())
            {
              ch2 = text2.charAt(pos + 2);
            }

            val = ch2 - '0';
            if ((val < 0) || (val > 9)) {
              pos++;
            }
            else {
              out = new StringBuffer().append(out).append(text2.substring(start, pos)).toString();
              out = new StringBuffer().append(out).append(array[val]).toString();

              pos += 3;
              start = pos;
            }
          }
          else
          {
            pos++;
          }
        }
        while (pos >= 0);
        out = new StringBuffer().append(out).append(text2.substring(start)).toString();
      }
      else {
        out = text2;
      }
      text = out;
      currentText = text;

      wrappedLines = sprites[1].wrapText(currentText, MathUtil.screenWidth - 30, 0);
      // loadingStep is the text's scroll position, starting at the screen height so the text enters
      // from below.
      loadingStep = MathUtil.screenHeight;
      slideDirection = 0;

      if (previousState == 21) {
        playMusic(18, true);
      }
    }
    if (phase == 1) {
      int step = 2;
      // limit is the full height of the wrapped text in pixels (line count in wrappedLines[0] times
      // line height).
      int limit = wrappedLines[0] * sprites[1].getLineHeight();

      if (isJustPressed(65536)) {
        // On screen 21, a press before the end jumps the scroll to -limit - 1.5 × screenHeight,
        // within 30 pixels of the stop point, so the end prompt follows within a few frames;
        // without DeviceInfo it moves to state 3 instead.
        if (previousState == 21) {
          if (slideDirection != 1) {
            playSoundEffect(33);
            if (DeviceInfo.isAvailable()) {
              loadingStep = (-limit - MathUtil.screenHeight * 3 / 2);
              setMessage(-1, -1, false);
            } else {
              loadingSequence = 2;
              stateAfterLoading = 5;
              setState(3);
            }
          }
        } else {
          playSoundEffect(33);
          setState(6);
        }
      } else if ((slideDirection == 1) && (isJustPressed(16416)) && (previousState == 21)) {
        playSoundEffect(33);
        if (DeviceInfo.isAvailable()) {
          setState(13);
        } else {
          loadingSequence = 2;
          stateAfterLoading = 5;
          setState(3);
        }
      } else if ((isJustPressed(2304)) || (isHeld(2304))) {
        if (isJustPressed(2304)) playSoundEffect(32);
        step *= 2;
      } else if ((isHeld(1028)) || (isJustPressed(1028))) {
        if (isJustPressed(1028)) playSoundEffect(32);
        step = 1;
      }
      // Scrolls until the text is above the view. Example: 20 lines of 12 px (limit 240) on a
      // 320-pixel screen stop at -750; other screens then restart at the bottom, while screen 21
      // sets slideDirection 1 and waits for a key.
      if (loadingStep > -limit - MathUtil.screenHeight * 3 / 2 - 30)
        loadingStep -= step;
      else if (previousState != 21)
        loadingStep = MathUtil.screenHeight;
      else
        slideDirection = 1;
    }
    if (phase == 2) {
      MathUtil.graphics.setColor(0);
      MathUtil.fillRect(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
      sprites[55].paintFrame(MathUtil.graphics, 33, 0, 120, 160, 0);
      sprites[1].setPalette(5);
      sprites[1].drawString(MathUtil.graphics, MathUtil.getText(73), 120, 64, 17);

      // The scrolling text is clipped to the band from y 100 to 280, then the full clip is
      // restored before the gradient.
      MathUtil.graphics.setClip(0, 100, 240, 180);
      sprites[1].setPalette(0);
      sprites[1].drawWrappedText(MathUtil.graphics, currentText, wrappedLines, MathUtil.screenWidth >> 1, loadingStep, 0, 999, 17);
      MathUtil.graphics.setClip(0, 0, 240, 320);
      MathUtil.fillGradient(0, MathUtil.screenHeight >> 1, MathUtil.screenWidth, MathUtil.screenHeight >> 1, -16777216, 
        0, 16);

      if ((slideDirection == 1) && (previousState == 21)) {
        setMessage(-1, -1, false);

        if (DeviceInfo.isAvailable()) {
          String text = MathUtil.getText(322);
          sprites[1].setPalette(5);
          wrappedLines = sprites[1].wrapText(text, MathUtil.screenWidth - 30, 0);
          sprites[1].drawWrappedText(MathUtil.graphics, text, wrappedLines, MathUtil.screenWidth >> 1, 160, 0, 999, 3);
        }

        // Bit 0x200 of the clock blinks text 38 about every 512 ms.
        if (((0x200L & System.currentTimeMillis()) != 0L)) {
          sprites[1].setPalette(0);
          sprites[1].drawString(MathUtil.graphics, MathUtil.getText(38), 120, 275, 17);
        }
      }
      else {
        int y1 = 195;
        int y2 = 190;
        int offset = 0;

        // Bit 0x100 bobs the two frames apart by 2 pixels about every 256 ms.
        if (((0x100L & System.currentTimeMillis()) != 0L)) {
          offset = 2;
        }
        sprites[55].paintFrame(MathUtil.graphics, 35, 0, 120, 93 - offset, 0);
        sprites[55].paintFrame(MathUtil.graphics, 36, 0, 120, 287 + offset, 0);
      }
    }
  }

  private static void handleMissionFailedScreen(int phase) {
    if (phase == 0) {
      setItems(2, missionFailedItems, 9);

      Unit.clearGroup(1);
      runScript(scripts[7], 1);

      if (!SaveState.isSnapshotted()) {
        removeItem(229, false);
      }
      setMessage(-1, -2, false);
      slideDirection = 1;
      slideProgress = 0;
      cursor = -1;
      // Starting before row 0, advances to the first entry without the top flag bit, moving
      // pageStart when the cursor passes the visible page and wrapping to row 0 at entryCount.
      do
      {
        cursor += 1;
        if (cursor > pageStart + pageSize - 1)
          pageStart += 1;
        if (cursor == entryCount) {
          cursor = 0;
          pageStart = 0;
        }
      }

      while ((itemFlags[cursor] & 0x80000000) == Integer.MIN_VALUE);

      playMusic(17, false);
      dirty = true;
    }
    if (phase == 3) {
      inGame = false;

      Unit.clearGroup(1);
    }
    if (phase == 1) {
      if (dialogAnswered) {
        dialogAnswered = false;
        slideProgress = 0;
        slideDirection = 1;

        // Acts only when dialogSelection is 1 for list 41: item 101 resets, and item 60 moves to state
        // 3.
        if ((dialogId == 41) && (dialogSelection == 1)) {
          if ((itemFlags[cursor] & 0xFFFFFFF) == 101) {
            reset();
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 60) {
            loadingSequence = 2;
            stateAfterLoading = 5;
            setState(3);
          }
        }
      }
      else {
        Unit.renderGroup(1);
        moveCursor();
        if (isJustPressed(49184)) {
          playSoundEffect(33);
          // Item 229 switches to state 10 before restoring the snapshot; any other item opens list
          // 41 and waits for its result through the active branch.
          if ((itemFlags[cursor] & 0xFFFFFFF) == 229) {
            actionType = 4;
            setState(10);
            SaveState.restore();
          } else {
            showYesNoDialog(41, 0, false);
            actionType = 2;
          }
        }
        updateSlide(true);
      }
    }
    if (phase == 2)
    {
      if (selectedIndex != -1)
        return;
      if ((dirty) || (MathUtil.forceRedraw)) {
        MathUtil.graphics = MathUtil.bufferGraphics;
        MathUtil.setClipArea(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        Unit.paintGroup(1);
        MathUtil.graphics = null;
        MathUtil.graphics = MathUtil.screenGraphics;
        MathUtil.setClipArea(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
        dirty = false;
      }
      MathUtil.graphics.drawImage(MathUtil.bufferImage, 0, 0, 0);
      if ((!dialogOpen) && (Unit.activeUnit != null) && (Unit.activeUnit.kind == 1))
      {
        short s1 = 2;
        if (((0x100L & System.currentTimeMillis()) == 0L)) {
          if (Unit.activeUnit.stats[11] == 63)
            s1 = Unit.activeUnit.stats[5];
          else
            s1 = 5;
        }
        Unit.activeUnit.drawText(MathUtil.graphics, s1, null);
      }
    }
  }

  private static int computeScore()
  {
    // Play time in whole minutes from playTime milliseconds.
    int time = SaveState.playTime / 1000 / 60;
    int score;

    if (isSceneLevel(resultsValues[9])) {
      score = SaveState.hitCount * 10 + SaveState.healthIconCount * 1000 - SaveState.continuesUsed * 1000;
    } else {
      // Example: hits 50, health icons 3, enemiesDefeated 2, bonusPoints 400 and continuesUsed 1 give 500 + 3000
      // + 200 + 400 - 1000 = 3100; with 7 minutes against a levelTimeLimits limit of 5 it drops by 2000
      // to 1100.
      score = SaveState.hitCount * 10 + 
        SaveState.healthIconCount * 1000 + 
        SaveState.enemiesDefeated * 100 + 
        SaveState.bonusPoints - SaveState.continuesUsed * 1000;
      if (time > levelTimeLimits[resultsValues[9]]) {
        score -= (time - levelTimeLimits[resultsValues[9]]) * 1000;
      }
    }
    // Negative totals are clamped to 0.
    return score > 0 ? score : 0;
  }

  /**
   * Formats playTime milliseconds as minutes and two-digit seconds; 65000 gives "1:05".
   */
  private static String formatTime()
  {
    int totalSeconds = SaveState.playTime / 1000;
    int minutes = totalSeconds / 60;
    int seconds = totalSeconds % 60;

    if (seconds < 10) {
      return new StringBuffer().append(minutes).append(":0").append(seconds).toString();
    }
    return new StringBuffer().append(minutes).append(":").append(seconds).toString();
  }

  /**
   * Returns 2 plus the first column whose threshold the score meets, so 2 to 5, where 5 means no
   * threshold was met. Column 0 counts only when continuesUsed is 0 or less and healthIconCount is at
   * least 3. Example: score 3100 with thresholds {5000, 3000, 1000} and continuesUsed 1 skips column
   * 0, meets column 1 and returns 3.
   */
  private static int computeStars()
  {
    int score = computeScore();
    int stars = 0;
    while (stars < 3)
    {
      if ((stars != 0) || ((SaveState.continuesUsed <= 0) && (SaveState.healthIconCount >= 3))) {
        if (score >= starThresholds[resultsValues[9]][stars]) {
          break;
        }
      }
      stars++;
    }
    return stars + 2;
  }

  /**
   * Draws the tally row at animState[8]; each call counts the shown value up by one until it
   * reaches the row's maximum, then the row is finished and the next call starts the next row.
   * Returns true once every row in resultRows is done.
   */
  private static boolean drawStatRow(boolean instant)
  {
    int i = resultsValues[8];
    int key = resultRows[i] & 0xFFFFFFF;
    int value = resultsValues[7];
    boolean increment = false;
    String text = null;
    int maxValue = -1;

    switch (key)
    {
    case 262:
      maxValue = SaveState.continuesUsed;
      text = MathUtil.formatNumber(instant ? maxValue : value >= maxValue ? maxValue : value, languageId);
      break;
    case 265:
      text = MathUtil.formatNumber(computeScore(), languageId);
      // Score and time rows are always shown in full, so they finish in a single call.
      instant = true;
      break;
    case 264:
      text = formatTime();
      instant = true;
      break;
    case 295:
      maxValue = SaveState.bonusPoints;
      text = MathUtil.formatNumber(instant ? maxValue : value >= maxValue ? maxValue : value, languageId);
      break;
    case 263:
      maxValue = SaveState.hitCount + resultsValues[10] / 1000;
      text = MathUtil.formatNumber(instant ? maxValue : value >= maxValue ? maxValue : value, languageId);
      break;
    case 261:
      maxValue = SaveState.enemiesDefeated;
      text = MathUtil.formatNumber(instant ? maxValue : value >= maxValue ? maxValue : value, languageId);
    }

    // Example: with continuesUsed 3 the row shows 0, 1, 2 and then 3, finishing on its fourth call,
    // which resets the counter and advances the row.
    if ((value < maxValue) && (!instant))
      resultsValues[7] += 1;
    else {
      resultsValues[7] = 0;
      increment = true;
      resultsValues[8] += 1;
    }
    int y = 216 + i * 12;

    if ((resultRows[i] & 0x20000000) != 0) {
      sprites[1].setPalette(4);
    }
    else {
      sprites[1].setPalette(1);
    }

    sprites[1].drawString(MathUtil.graphics, 
      MathUtil.getText(key), 80, y, 20);
    sprites[1].drawString(MathUtil.graphics, text, 210, y, 24);

    // A finished row is also drawn into the off-screen buffer so it stays visible when the buffer
    // is copied over the screen on later frames.
    if (increment) {
      sprites[1].drawString(MathUtil.bufferGraphics, 
        MathUtil.getText(key), 80, y, 20);
      sprites[1].drawString(MathUtil.bufferGraphics, text, 210, y, 24);
    }

    sprites[1].setPalette(0);

    if (resultsValues[8] >= resultRows.length)
      return true;
    return false;
  }

/**
 * Runs a set of full-screen states: the results sequence, the difficulty-change prompt, difficulty, level-select
 * and ending screens, a sound prompt, and an upgrade board whose tiers are checked by the static
 * upgrade helpers. Each handler takes a phase: 0 sets up on entry, 1 reads input and updates, 2
 * draws, 3 tears down, and the board also takes phase 4. Handlers share static state: menuState
 * and menuFrame, the dialog fields filled when a dialog is answered, the progress bits in
 * progressFlags, and the per-screen arrays resultsValues and shopState. Before leaving for state 3,
 * a handler sets transitionMode and transitionSpeed first, so that state can use them.
 */
    /**
     * Board state, allocated fresh in board phase 0. Index 0 is the selected row (upgrade type)
     * and 1 the column. Index 2 is the score moved in but not yet committed, and 3 marks that this
     * hold has spent score. Index 4 is the input mode, 5 the target row, 7 a redraw flag and 9 the
     * rank before this frame.
     */
    public static int[] shopState = new int[10];
	/**
	 * Set when a confirm list answers. dialogId then holds the list id (39, 42, 46 or 93) and
	 * dialogSelection the chosen answer.
	 */
    /**
     * Raised when a dialog closes; each handler clears it before reading dialogId and
     * dialogSelection, so an answer is acted on only once.
     */
    private static boolean dialogAnswered;
    private static int resultsStep;
  /**
   * Tally state read by drawStatRow and computeStars: index 7 is the counting value, 8 the current
   * row, 9 the starThresholds row and 10 an amount added to upgradePoints after dividing by 1000.
   */
    /**
     * Results-screen scratch values. Indices 0–3 are the x, y, width and height of the shrinking
     * snapshot. Index 4 is a countdown, 5 the latched key mask, 6 and 7 counters, 9 the level just
     * played and 10 its score.
     */
    private static int[] resultsValues;
    /**
     * Copy of the whole 240×320 screen (76800 ints) taken on results entry, which the shrink
     * animation scales down.
     */
    private static int[] screenPixels;

    /**
     * Scaled-pixel buffer for the shrink animation, reallocated each frame to the current width ×
     * height.
     */
    private static int[] speedX;

    /**
     * Results sequence. On entry it scores the level, moves to the next level, stores stars and
     * saves, then snapshots the screen. Each draw frame runs one step of resultsStep: shrink the
     * snapshot, place health icons, draw stat rows, zoom the star frame, then wait for a key that
     * picks the next state.
     */
    private static void handleResultsScreen(int phase) {
        if (phase == 0) {
            setMessage(-2, -1, false);
            clearScene();
            slideDirection = 1;
            slideProgress = 0;
            resultsStep = 0;
            resultsValues = new int[11];
            resultsValues[4] = 10;
            resultsValues[5] = 0;
            resultsValues[0] = 0;
            resultsValues[1] = 0;
            resultsValues[9] = currentIndex;
            // Score is computed once here and kept in resultsValues[10]; only whole thousands go to
            // upgradePoints, so 12500 adds 12.
            resultsValues[10] = computeScore();
            SaveState.upgradePoints += resultsValues[10] / 1000;
            MathUtil.pressedKeys = 0;
            stopChannel(0);
            playMusic(15, false);
            // getRGB with offset 0 and scanlength 240 fills the buffer row by row for the full
            // 240×320 screen.
            screenPixels = new int[76800];
            MathUtil.screenImage.getRGB(screenPixels, 0, 240, 0, 0, 240, 320);
            MathUtil.loadResources("/4");
            sprites[55] = loadSprite(55, 1, false, false);
            MathUtil.prepareBuffer();
            sprites[55].drawFrame(MathUtil.bufferGraphics, 1, 0, 120, 160, 0);
            sprites[1].drawString(MathUtil.bufferGraphics, MathUtil.getText(320), 118, 92, 6);
            dirty = true;
            // Bit 3 means the level was chosen from the level-select screen, so the level counter is
            // not advanced and the last-level checks are skipped.
            if ((flagBits & 8) == 0) {
                // Ten levels, 0–9. Finishing level 9 makes 10, which is clamped back to 9 and sets
                // bit 4. Bit 5 and the special ending are set only once, and only when
                // difficulty is 1.
                if (++currentIndex >= 10) {
                    currentIndex = 9;
                    flagBits |= 1 << 4;
                    if (!hardModeUnlocked && SaveState.difficulty == 1) {
                        flagBits |= 1 << 5;
                        hardModeUnlocked = true;
                    }
                    if (SaveState.savedRank == 0) {
                        SaveState.savedRank = 8;
                    }
                }
            }
            int stars = computeStars();
            int savedValue;
            // resultsValues[9] keeps the level that was just played, because currentIndex may have
            // moved on. A stored value of 0 counts as empty and is always overwritten; otherwise
            // the new stars are written only when they are lower than the stored value.
            if ((savedValue = SaveState.getValue(resultsValues[9])) == 0 || savedValue > stars) {
                SaveState.setValue(resultsValues[9], stars);
            }
            SaveState.savePlayerState(true);
            SaveState.saveSettings(true);
        }
        if (phase == 3) {
            SaveState.savePlayerState(true);
            inGame = false;
            resultsValues = null;
            screenPixels = null;
            speedX = null;
        }
        if (phase == 1) {
            // Keys are only latched here and acted on in the draw steps. The 32768 key is accepted
            // only once the sequence has reached step 7.
            if (isJustPressed(16416)) {
                resultsValues[5] = 16416;
            } else if (isJustPressed(32768) && resultsStep == 7) {
                resultsValues[5] = 32768;
            } else if (isJustPressed(65536)) {
                resultsValues[5] = 65536;
            }
        }
        if (phase == 2) {
            // The base image is redrawn every frame, so the animated layer is drawn fresh on top
            // of it each time.
            MathUtil.graphics.drawImage(MathUtil.screenImage, 0, 0, 0);
            switch (resultsStep) {
                case 0:
                    // The countdown runs from 10 to 0 and shrinks the rectangle toward x16, y84,
                    // 98×115. At a count of 9, the values are dw 127, dh 184, dx 14 and dy 75,
                    // giving x2, y9 and a size of 225×299.
                    resultsValues[4]--;
                    int dw = 142 * resultsValues[4] / 10;
                    int dh = 205 * resultsValues[4] / 10;
                    int dx = 16 * resultsValues[4] / 10;
                    int dy = 84 * resultsValues[4] / 10;
                    if (resultsValues[4] == 0) {
                        resultsValues[0] = 16;
                        resultsValues[1] = 84;
                        resultsValues[2] = 98;
                        resultsValues[3] = 115;
                        resultsValues[7] = 0;
                        resultsStep = 1;
                    } else {
                        resultsValues[0] = 16 - dx;
                        resultsValues[1] = 84 - dy;
                        resultsValues[2] = 98 + dw;
                        resultsValues[3] = 115 + dh;
                    }
                    int area = resultsValues[2] * resultsValues[3];
                    speedX = null;
                    speedX = new int[area];
                    scaleImage(screenPixels, speedX, 240, 320, resultsValues[2], resultsValues[3]);
                    MathUtil.drawPixels(MathUtil.graphics, speedX, 0, resultsValues[2], resultsValues[0], resultsValues[1], resultsValues[2], resultsValues[3], true);
                    // On the last frame the shrunk image is also written into the back buffer, so
                    // it stays under later steps.
                    if (resultsValues[4] == 0) {
                        MathUtil.drawPixels(MathUtil.bufferGraphics, speedX, 0, resultsValues[2], resultsValues[0], resultsValues[1], resultsValues[2], resultsValues[3], true);
                    }
                    break;

                case 1:
                    // One health icon per frame, 34 px apart starting at x136 (136, 170, 204…).
                    // When healthIconCount is 0, nothing is drawn and the step moves on after one
                    // frame.
                    int slotX = 136 + resultsValues[7] * 34;
                    if (resultsValues[7] < SaveState.healthIconCount) {
                        sprites[55].drawFrame(MathUtil.bufferGraphics, 10, 0, slotX, 146, 0);
                    }
                    resultsValues[7]++;
                    if (resultsValues[7] >= SaveState.healthIconCount) {
                        resultsValues[4] = 6;
                        resultsStep = 2;
                    }
                    break;

                case 2:
                    // A skip key during the stat rows jumps to step 3, which calls drawStatRow
                    // with true instead of false.
                    if (resultsValues[5] == 16416 || resultsValues[5] == 65536) {
                        resultsStep = 3;
                        playSoundEffect(33);
                        return;
                    }
                    if (drawStatRow(false)) {
                        resultsValues[4] = 6;
                        resultsStep = 4;
                    }
                    break;

                case 3:
                    if (drawStatRow(true)) {
                        resultsValues[4] = 6;
                        resultsStep = 4;
                    }
                    break;

                case 4:
                    // The countdown runs 6 to 0, and at each count the star frame is drawn scaled.
                    // At 6 the values are size 2200, x −45 and y 5; at 0 they are size 100, x45
                    // and y275, where the frame is also written into the buffer.
                    int step = resultsValues[4];
                    int sizeA = 100 + step * 350;
                    int posA = 45 - step * 15;
                    int posB = 275 - step * 45;
                    int stars = computeStars();
                    sprites[55].drawScaledFrame(MathUtil.graphics, stars, 0, posA, posB, 0, sizeA);
                    if (resultsValues[4] == 0) {
                        playSoundEffect(37);
                        resultsValues[6] = 0;
                        resultsValues[7] = 0;
                        // A latched 16416 is cleared so the key that skipped the animation is not
                        // reused. A latched 65536 is kept, so a back press made earlier still
                        // applies in step 7.
                        resultsValues[5] = resultsValues[5] == 16416 ? 0 : resultsValues[5];
                        resultsStep = 7;
                        sprites[55].drawScaledFrame(MathUtil.bufferGraphics, stars, 0, posA, posB, 0, sizeA);
                        break;
                    }
                    resultsValues[4]--;
                    break;

                case 7:
                    if ((flagBits & 8) == 0) {
                        setMessage(-2, -2, false);
                    }
                    // Continue is honoured only when the level was not picked from the continue
                    // screen. A non-zero savedRank sends play to state 20; otherwise it goes
                    // through the forward transition to state 3.
                    if (resultsValues[5] == 32768 && (flagBits & 8) == 0) {
                        playSoundEffect(33);
                        if (SaveState.savedRank != 0) {
                            setState(20);
                            break;
                        }
                        stateAfterLoading = 10;
                        loadingSequence = 1;
                        setState(3);
                        break;
                    } else if (resultsValues[5] == 65536) {
                        playSoundEffect(33);
                        loadingSequence = 2;
                        stateAfterLoading = 5;
                        setState(3);
                    }
                    break;
            }
        }
    }

    /**
     * Single yes/no dialog 232, pre-selected from optionEnabled. Whatever the answer, the screen
     * returns to previousState with menuReturnMode 4.
     */
    private static void handleDifficultyChangeScreen(int phase) {
        if (phase == 0) {
            setMessage(-1, -1, false);
            showYesNoDialog(232, gridLocked ? 1 : 0, false);
            dialogOpen = true;
            dialogCancelable = true;
            slideDirection = 1;
            slideProgress = 0;
        }
        if (phase == 1 && dialogAnswered) {
            dialogAnswered = false;
            if (dialogId == 232) {
                // Only selection 1 turns the option on; any other answer turns it off.
                if (dialogSelection == 1) {
                    gridLocked = true;
                } else {
                    gridLocked = false;
                }
                // Selection 3 returns without saving; every other answer saves player state first.
                if (dialogSelection == 3) {
                    actionType = 4;
                    setState(previousState);
                } else {
                    SaveState.savePlayerState(true);
                    actionType = 4;
                    setState(previousState);
                }
            }
        }
        if (phase == 2) {
            MathUtil.graphics.drawImage(MathUtil.screenImage, 0, 0, 0);
        }
    }

    /**
     * Difficulty menu drawn over sprite 3 as dialog 46. Selection 3 backs out to state 5. Any
     * other selection is stored as difficulty, which later indexes Player.baseMoveTimers and
     * picks the ending text.
     */
    private static void handleDifficultyScreen(int phase) {
        if (phase == 0) {
            setMessage(-1, -1, false);
            showListDialog(difficultyItems, 46, true);
            dialogOpen = true;
            slideDirection = 1;
            slideProgress = 0;
        }
        if (phase == 1 && dialogAnswered) {
            dialogAnswered = false;
            if (dialogId == 46) {
                if (dialogSelection == 3) {
                    actionType = 4;
                    setState(5);
                } else {
                    SaveState.difficulty = dialogSelection;
                    SaveState.savePlayerState(true);
                    actionType = 1;
                    stateAfterLoading = 10;
                    loadingSequence = 1;
                    setState(3);
                }
            }
        }
        if (phase == 2) {
            sprites[3].drawFrame(MathUtil.graphics, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Level-select screen. It works out how many levels are reachable, builds the unit group from
     * script 6, trims the list, and places the cursor. It also sets progress bit 3 so the next
     * results screen replays instead of advancing.
     */
    private static void handleLevelSelectScreen(int phase) {
        if (phase == 0) {
            unlockedLevels = 0;
            // Counts leading levels with a non-zero saved value; the count stops at the first
            // zero, so later entries are not counted.
            for (int index = 0; index < 10 && SaveState.getValue(index) != 0; index++) {
                unlockedLevels++;
            }
            setMessage(-2, -2, false);
            Unit.clearGroup(1);
            runScript(scripts[6], 1);
            // With at most one level reached, every kind-0 unit after the first kind-2 unit is
            // killed, and then the group is compacted.
            if (unlockedLevels <= 1) {
                int found = 0;
                for (int unitIndex = 0; unitIndex < Unit.deathTimer; unitIndex++) {
                    Unit unit;
                    if ((unit = Unit.activeUnits[unitIndex]).kind == 2) {
                        found = 1;
                    } else if (found != 0 && unit.kind == 0) {
                        unit.kill();
                    }
                }
                Unit.compactTertiary();
            }
            // Items for levels past the reached count are removed, unless cheatEnabled[12] is set.
            if (!cheatEnabled[12]) {
                for (int idx = unlockedLevels; idx < 10; idx++) {
                    removeItem(levelMenuItems[idx], false);
                }
            }
            slideDirection = 1;
            slideProgress = 0;
            dirty = true;
            cursor = -1;
            // advance to the first level that is not flagged as locked
            do {
                if (++cursor > pageStart + pageSize - 1) {
                    pageStart++;
                }
                if (cursor == entryCount) {
                    cursor = 0;
                    pageStart = 0;
                }
            } while ((itemFlags[cursor] & 0x80000000) == Integer.MIN_VALUE);
            flagBits |= 1 << 3;
            // Keeps the level that was current on entry before a selection overwrites
            // currentIndex.
            reachedLevelIndex = currentIndex;
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                slideProgress = 0;
                slideDirection = 1;
            }
            Unit.renderGroup(1);
            // Confirm starts the highlighted level through the forward transition to state 3.
            if (isJustPressed(49184)) {
                playSoundEffect(33);
                currentIndex = cursor;
                actionType = 1;
                stateAfterLoading = 10;
                loadingSequence = 1;
                setState(3);
            } else if (isJustPressed(65536)) {
                playSoundEffect(33);
                actionType = 4;
                stateAfterLoading = 5;
            } else {
                moveCursor();
            }
            updateSlide(true);
        }
        if (phase == 2 && !dialogOpen) {
            Unit.paintGroup(1);
        }
        if (phase == 3) {
            Unit.clearGroup(1);
        }
    }

    /**
     * Stock minus the summed cost of the first count tiers. With costs {5,10,20}, a stock of 12
     * and count 1, the result is 7.
     */
    static int getAvailableCount(int type, int count) {
        int sum = 0;
        for (int k = 0; k < count; k++) {
            sum += upgradeCosts[type][k];
        }
        int stock;
        return (stock = getStockCount(type)) - sum;
    }

    /**
     * Reads the saved amount for type 0, 1 or 2; any other type starts at 0. The board's pending
     * amount is added only for the row under the cursor.
     */
    static int getStockCount(int type) {
        int stock = 0;
        switch (type) {
            case 0:
                stock = SaveState.savedPower;
                break;

            case 1:
                stock = SaveState.savedCoins;
                break;

            case 2:
                stock = SaveState.savedKeys;
                break;

            default:
                break;
        }
        if (type == shopState[0]) {
            stock += shopState[2];
        }
        return stock;
    }

    /**
     * True only when all three tiers of the type pass isUnlockedAt.
     */
    static boolean isAllUnlocked(int type) {
        if (isUnlockedAt(type, 0) && isUnlockedAt(type, 1) && isUnlockedAt(type, 2)) {
            return true;
        }
        return false;
    }

    /**
     * A tier is unlocked when the stock covers the cumulative cost up to and including it. With
     * costs {5,10,20} and a stock of 15, tier 1 needs 15 and passes, while tier 2 needs 35 and
     * fails. cheatEnabled[11] unlocks everything.
     */
    static boolean isUnlockedAt(int type, int level) {
        if (cheatEnabled[11]) {
            return true;
        }
        int row = SaveState.savedRank / 3;
        int col = SaveState.savedRank % 3;
        int stock = getStockCount(type);
        int need = 0;
        for (int k = 0; k <= level; k++) {
            need += upgradeCosts[type][k];
        }
        if (level == 2 && level == col && row == type && stock >= need) {
            return true;
        }
        if (stock >= need) {
            return true;
        }
        return false;
    }

    /**
     * Splits a flat index 0–8 into a type and a tier; for example, 7 gives type 2, tier 1.
     */
    static boolean isUnlockedIndex(int index) {
        return isUnlockedAt(index / 3, index % 3);
    }

    /**
     * Returns the cumulative cost of the first tier the stock does not cover, or the full total
     * when all are covered. With {5,10,20}, a stock of 12 gives 15 and a stock of 40 gives 35.
     */
    static int getCumulativeCost(int type) {
        int total = 0;
        int stock = getStockCount(type);
        for (int k = 0; k < 3; k++) {
            total += upgradeCosts[type][k];
            if (stock < total) {
                break;
            }
        }
        return total;
    }

    /**
     * Returns the tier whose cumulative cost equals the stock exactly, or −1. With {5,10,20}, a
     * stock of 15 gives 1 and a stock of 12 gives −1.
     */
    private static int findSlotIndex(int type) {
        int stock = getStockCount(type);
        int sum = 0;
        for (int k = 0; k < 3; k++) {
            if ((sum += upgradeCosts[type][k]) == stock) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Counts the fully covered tiers, from 0 to 3. With {5,10,20}, a stock of 12 gives 1 and a
     * stock of 35 gives 3.
     */
    static int getSlotLevel(int type) {
        int stock = getStockCount(type);
        int level = 0;
        int sum = 0;
        for (; level < 3 && (sum += upgradeCosts[type][level]) <= stock; level++) {
            ;
        }
        return level;
    }

    /**
     * Upgrade board. Holding a key moves score into the pending amount for the selected row, one
     * point per frame. Releasing it, or reaching the next tier, opens a confirm dialog that either
     * commits the amount or refunds it. The player limits are rebuilt from the new tier levels.
     */
    private void handleUpgradeScreen(int phase) {
        if (phase == 0) {
            // Entered from state 7, the board changes its message, skips saving on exit, and
            // returns to state 7 with the back key.
            if (previousState == 7) {
                setMessage(-2, -1, false);
            } else {
                setMessage(-1, -2, false);
            }
            stopChannel(0);
            Unit.clearGroup(1);
            runScript(scripts[8], 1);
            slideDirection = 1;
            slideProgress = 0;
            dirty = true;
            shopState = new int[10];
        }
        if (phase == 3) {
            if (previousState != 7) {
                SaveState.savePlayerState(true);
            }
            Unit.clearGroup(1);
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                slideProgress = 0;
                slideDirection = 1;
                // A type-0 dialog applies the bonus of the current tier directly: move time for
                // row 0, level for row 2. The limits are then rebuilt from the tier levels.
                if (animFrame == 0) {
                    if (shopState[0] == 0) {
                        player.moveTimer += priceTable[getSlotLevel(0)];
                        Player.moveTimerLimit = Player.baseMoveTimers[SaveState.difficulty] + priceTable[getSlotLevel(0)];
                    } else if (shopState[0] == 2) {
                        SaveState.playerHealth += clampBounds[getSlotLevel(2)];
                        Player.levelLimit = 800 + clampBounds[getSlotLevel(2)];
                    }
                    Player.moveTimerLimit = Player.baseMoveTimers[SaveState.difficulty] + priceTable[getSlotLevel(0)];
                    Player.levelLimit = 800 + clampBounds[getSlotLevel(2)];
                    return;
                }
                // Selection 1 commits the pending amount to saved progress; any other answer
                // returns it to upgradePoints. Either way the pending amount and the hold flag are
                // cleared.
                if (dialogId == 284 || dialogId == 309) {
                    if (dialogSelection == 1) {
                        SaveState.addUpgradeStock(shopState[0], shopState[2]);
                    } else {
                        SaveState.upgradePoints += shopState[2];
                    }
                    shopState[2] = 0;
                    shopState[3] = 0;
                    int slot;
                    // When the committed stock lands exactly on a tier boundary, that tier's text
                    // page is shown.
                    if (dialogSelection == 1 && (slot = findSlotIndex(shopState[0])) != -1) {
                        showTextDialog(upgradeTextIds[shopState[0]][slot], false);
                        dialogOpen = true;
                        slideDirection = 1;
                        slideProgress = 0;
                    }
                    Player.moveTimerLimit = Player.baseMoveTimers[SaveState.difficulty] + priceTable[getSlotLevel(0)];
                    Player.levelLimit = 800 + clampBounds[getSlotLevel(2)];
                    return;
                }
            } else {
                Unit.paused = true;
                Unit.renderGroup(1);
                Unit.paused = false;
                shop: {
                    int mode;
                    // In mode 2, the cursor moves only while the hold key is neither held nor just
                    // released. Column changes wrap within 0–2. Row changes store the wrapped
                    // target in shopState[5] and switch to mode 1.
                    if ((mode = shopState[4]) == 2) {
                        if (!isHeld(16416) && !isReleased(16416)) {
                            if (isJustPressed(4112)) {
                                playSoundEffect(32);
                                clearInput();
                                int[] arr = shopState;
                                arr[1]--;
                                int[] arr2 = shopState;
                                // Wraps after the decrement; column 0 becomes −1 and then 2.
                                arr2[1] = (shopState[1] + 3) % 3;
                                shopState[7] = 1;
                                dirty = true;
                            } else if (isJustPressed(8256)) {
                                playSoundEffect(32);
                                clearInput();
                                shopState[1]++;
                                shopState[1] %= 3;
                                shopState[7] = 1;
                                dirty = true;
                            } else if (isJustPressed(1028)) {
                                playSoundEffect(32);
                                clearInput();
                                shopState[5] = shopState[0];
                                shopState[5]--;
                                shopState[5] = (shopState[5] + 3) % 3;
                                shopState[4] = 1;
                                shopState[7] = 1;
                                dirty = true;
                            } else if (isJustPressed(2304)) {
                                playSoundEffect(32);
                                clearInput();
                                shopState[5] = shopState[0];
                                shopState[5]++;
                                shopState[5] = shopState[5] % 3;
                                shopState[4] = 1;
                                shopState[7] = 1;
                                dirty = true;
                            }
                        } else {
                            boolean released = isReleased(16416);
                            int row = shopState[0];
                            int total = 0;
                            for (int k = 0; k < 3; k++) {
                                total += upgradeCosts[row][k];
                            }
                            int cost = total;
                            int stock = getStockCount(shopState[0]);
                            int cumulative;
                            int remaining;
                            // Holding does nothing in three cases: the row's next tier is already
                            // covered, there is no score and none was spent in this hold, or all
                            // tiers are unlocked.
                            if ((remaining = (cumulative = getCumulativeCost(shopState[0])) - stock) <= 0 || (SaveState.upgradePoints <= 0 && shopState[3] != 1) || isAllUnlocked(shopState[0])) {
                                break shop;
                            }
                            // On release with something pending, dialog 284 asks whether to
                            // commit.
                            if (released) {
                                if (shopState[2] > 0) {
                                    showYesNoDialog(284, 0, false);
                                    dialogOpen = true;
                                    slideDirection = 1;
                                    slideProgress = 0;
                                }
                                break shop;
                            }
                            if (SaveState.upgradePoints > 0) {
                                // The increment is undone when the stock read before it already
                                // exceeds the row's total cost. Score is not deducted while
                                // cheatEnabled[13] is set.
                                shopState[2]++;
                                if (stock > cost) {
                                    shopState[2]--;
                                    break shop;
                                }
                                if (!cheatEnabled[13]) {
                                    SaveState.upgradePoints--;
                                }
                                remaining--;
                                shopState[3] = 1;
                                // Reaching the next tier's cost opens a confirm dialog
                                // immediately: 309 normally, or 284 when the row × 3 + slot code
                                // is 8.
                                if (remaining == 0) {
                                    int code;
                                    if ((code = shopState[0] * 3 + findSlotIndex(shopState[0])) != 8) {
                                        showYesNoDialog(309, 0, false);
                                    } else {
                                        showYesNoDialog(284, 0, false);
                                    }
                                    dialogOpen = true;
                                    slideDirection = 1;
                                    slideProgress = 0;
                                    clearInput();
                                }
                            }
                            dirty = true;
                        }
                        shopState[9] = SaveState.savedRank;
                        // Rank becomes row × 3 + column when the third column of the row is
                        // unlocked, or when the bonus is unlocked and the cursor is on index 8. A
                        // change in rank plays option 33.
                        if (shopState[1] == 2 && isUnlockedAt(shopState[0], shopState[1]) || SaveState.savedFlag && shopState[0] * 3 + shopState[1] == 8) {
                            SaveState.savedRank = shopState[0] * 3 + shopState[1];
                        }
                        if (shopState[9] != SaveState.savedRank) {
                            playSoundEffect(33);
                        }
                    }
                }
                if (previousState == 7) {
                    if (shopState[2] == 0 && isJustPressed(65536)) {
                        playSoundEffect(33);
                        setState(previousState);
                    }
                    setMessage(shopState[2] != 0 ? -1 : -2, -1, false);
                } else if (shopState[2] == 0 && isJustPressed(32768)) {
                    playSoundEffect(33);
                    if ((flagBits & 1 << 4) == 0) {
                        stateAfterLoading = 10;
                        loadingSequence = 1;
                        setState(3);
                    } else {
                        setState(21);
                    }
                }
                updateSlide(true);
            }
        }
        if (phase == 2) {
            Unit.paused = true;
            // When dirty, the unit group is painted into the back buffer and that area is
            // refreshed. Each frame then draws the buffer image and paints the group again on top.
            if (dirty || MathUtil.repaintAll) {
                if (!dialogOpen) {
                    MathUtil.graphics = MathUtil.bufferGraphics;
                    Unit.paintGroup(1);
                    MathUtil.graphics = null;
                    MathUtil.graphics = MathUtil.screenGraphics;
                    MathUtil.refreshArea(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
                }
                dirty = false;
            }
            MathUtil.graphics.drawImage(MathUtil.screenImage, 0, 0, 0);
            Unit.paintGroup(1);
            Unit.paused = false;
        }
        // Runs in every phase. The label blinks on bit 9 of the millisecond clock, so it switches
        // on and off every 512 ms.
        if (cheatEnabled[13] && (System.currentTimeMillis() & 512L) != 0L) {
            sprites[1].setPalette(5);
            sprites[1].drawString(MathUtil.graphics, "CHEAT MAX COINS", 120, 20, 17);
            sprites[1].setPalette(0);
        }
        if (phase == 4) {
            clearInput();
            keyReleased(53);
        }
    }

    /**
     * Shows wrapped ending text. Progress bit 5 selects text 106; otherwise the text is chosen by
     * difficulty, starting at 330. Confirm moves on to state 12.
     */
    private static void handleEndingScreen(int phase) {
        if (phase == 0) {
            setMessage(-1, -1, false);
            if ((flagBits & 1 << 5) != 0) {
                currentText = MathUtil.getText(106);
            } else {
                int textId;
                currentText = MathUtil.getText(textId = 330 + SaveState.difficulty);
            }
            // The wrap result is kept in wrappedLines and passed back in when the text is drawn,
            // with the width 20 px under the screen width.
            wrappedLines = sprites[1].wrapText(currentText, MathUtil.screenWidth - 20, 0);

            slideDirection = 0;
            stopChannel(0);
        }
        if (phase == 1 && isJustPressed(16416)) {
            playSoundEffect(33);
            setState(12);
        }
        if (phase == 2) {
            MathUtil.graphics.setColor(0);
            MathUtil.fillArea(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
            sprites[1].setPalette(0);
            sprites[1].drawWrappedText(MathUtil.graphics, currentText, wrappedLines, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 999, 17);
            sprites[1].resetStyle();
            if ((System.currentTimeMillis() & 512L) != 0L) {
                sprites[1].setPalette(0);
                sprites[1].drawString(MathUtil.graphics, MathUtil.getText(38), 120, 275, 17);
            }
        }
    }

    /**
     * Sound prompt as dialog 28, with 1 pre-selected; selection 1 turns sound on and any other
     * answer turns it off.
     */
    private static void handleSoundPromptScreen(int phase) {
        if (phase == 0) {
            setMessage(-1, -1, false);
            showYesNoDialog(28, 1, false);
            dialogOpen = true;
            slideDirection = 1;
            slideProgress = 0;
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                if (dialogId == 28) {
                    if (dialogSelection == 1) {
                        musicOn = true;
                        soundEffectsOn = true;
                    } else {
                        musicOn = false;
                        soundEffectsOn = false;
                    }
                }
            }
            // Runs on every update frame whether or not the dialog has been answered, so the
            // screen moves to state 4 on its first update.
            setState(4);
        }
        if (phase == 2) {
            MathUtil.graphics.setColor(0);
            MathUtil.graphics.fillRect(0, 0, 240, 320);
            MathUtil.graphics.drawImage(MathUtil.screenImage, 0, 0, 0);
        }
    }

/*
 * Runs one screen's frame cycle on a MIDP canvas. update() turns the key bits gathered since the
 * last frame into this frame's press and hold sets and performs any queued state switch. It then
 * either drives the modal dialog while dialogOpen is set or passes the frame to runState(1).
 * render() clears the screen, draws the state and any dialog, then optional heap and FPS overlays,
 * and flushes. hideNotify() records the sound on channel 0 and showNotify() restarts it. Nearly
 * all fields are static, so every instance and caller shares them.
 */
	private static boolean pendingAction;
	private static int frameCounter;
	private static int dialogTextHeight;
	private static int pendingReleasedKeys;
	private static int fpsFrameCount;
	private static int measuredFps;

	/**
	 * Mode 0 clears the footer messages, flushes commands and shows text 36. Mode 1 maps the first
	 * matching just-pressed key group to a code and switches to state 5 if DeviceInfo reports that
	 * code as mapped; with no match the code stays 0 and is still checked. Modes 2, 4 and 5 draw
	 * the logo or switch sound; any other mode does nothing.
	 */
	private static void handleDeviceScreen(int mode) {
		int i;
		if (mode == 0) {
			setMessage(-1, -1, false);
			stopChannel(0);
			DeviceInfo.showMessage(getText(36), 0);
		}
		if (mode == 1) {
			boolean test = false;
			i = 0;
			if (isJustPressed(1028)) {
				i = 21;
			} else if (isJustPressed(2304)) {
				i = 22;
			} else if (isJustPressed(4112)) {
				i = 23;
			} else if (isJustPressed(8256)) {
				i = 24;
			} else if (isJustPressed(49184)) {
				i = 25;
			} else if (isJustPressed(65536)) {
				i = 26;
			}

			if (test = DeviceInfo.isKeyMapped(i)) {
				setState(5);
			}
		}
		if (mode == 2) {
			DeviceInfo.drawLogo(graphics);
		}
		if (mode == 4) {
			DeviceInfo.setSoundEnabled(false);
		}
		if (mode == 5) {
			DeviceInfo.setSoundEnabled(true);
		}
	}

	/**
	 * Setting enterPending makes the first update() zero the counters and call runState(0); a
	 * selectedIndex of -1 means no switch is queued.
	 */
	GameScreen(Object canvas, Object midlet) {
		super(canvas, midlet);
		currentState = 0;
		previousState = -1;
		selectedIndex = -1;
		pendingAction = false;
		enterPending = true;
		frameCounter = 0;
		elapsedTicks = 0;
	}

	final void render() {
		// Scans downward from slotCount-1, so the highest slot wins: states {1,0,1} give
		// activeSlot 2, and no slot in state 1 gives -1.
		int slot = slotCount;
		int activeSlot;

		// find the highest slot in state 1
		while (true) {
			--slot;
			if (slot < 0) {
				activeSlot = -1;
				break;
			}

			if (slotStates[slot] == 1) {
				activeSlot = slot;
				break;
			}
		}

		if (activeSlot != -1) {
			lastActivityTime = frameTime;
		}

		// After idleTimeout passes with no slot in state 1, the lights are set and the timer base
		// resets to 0.
		if (frameTime - lastActivityTime > idleTimeout) {
			DeviceControl.setLights(0, 100);
			lastActivityTime = 0;
		}

		GameScreen gs = this;

		// The black clear runs only when a redraw is due and never in state 10.
		if (currentState != 10 && (dirty || repaintRequested)) {
			graphics.setColor(0);
			fillRect(0, 0, screenWidth, screenHeight);
		}

		// The dialog is redrawn only when dirty or a repaint is pending, and dirty is cleared
		// afterwards, so an unchanged dialog costs nothing per frame.
		if (dialogOpen) {
			if (dirty || repaintRequested) {
				gs.runState(2);
				// slideProgress is a share out of 300 of the width: screenWidth 240 and slideProgress 150
				// give a 120-wide area starting at x 60.
				int barWidth = screenWidth * slideProgress / 300;
				fillArea(screenWidth - barWidth >> 1, 0, barWidth, screenHeight);
				fillGradient(0, 0, screenWidth, screenHeight, 2130706432, 2130706432, 16);

				if (animFrame == 2) {
					// The block is text height plus 16 per item plus 74, centred on y 160:
					// dialogTextHeight 40 with 3 items gives 162, so textY = 160-81+20 = 99 and the
					// first item sits at 99+20+37 = 156.
					int height = dialogTextHeight + (dialogItems.length << 4);
					height += 74;
					sprites[55].drawFrame(graphics, 13, 0, 120, 160, 0);
					int textY = 160 - (height >> 1) + (dialogTextHeight >> 1);
					if (!hardModeUnlocked && dialogId == 46) {
						textY -= 16;
					}

					sprites[1].setPaletteIndex(1);
					wrappedLines = sprites[1].wrapText(currentText, 198, 320);
					sprites[1].drawWrapped(graphics, currentText, wrappedLines, screenWidth >> 1, textY, 0, 999, 3);
					int itemY = textY + ((dialogTextHeight >> 1) + 16 + 21);

					for (int item = 0; item < dialogItems.length; item++) {
						sprites[1].setPaletteIndex(1);
						if (item == dialogSelection) {
							drawHighlightBar(20, itemY - 10, 200, 20);
							sprites[1].setPaletteIndex(0);
						}

						// the top bit marks a disabled entry
						if ((dialogItems[item] & Integer.MIN_VALUE) != 0) {
							sprites[1].setPaletteIndex(2);
						}

						// Only the low 28 bits select the text, so the flag bit never reaches
						// getText.
						sprites[1].drawText(graphics, getText(dialogItems[item] & 268435455), screenWidth >> 1, itemY - 1, 3);
						itemY += 21;
					}

					if (!hardModeUnlocked && dialogId == 46) {
						String hint = getText(324);
						sprites[1].setPaletteIndex(1);
						wrappedLines = sprites[1].wrapText(hint, 198, 320);
						sprites[1].drawWrapped(graphics, hint, wrappedLines, screenWidth >> 1, itemY + 21, 0, 999, 3);
					}
				} else if (animFrame == 0) {
					sprites[55].drawFrame(graphics, 13, 0, 120, 160, 0);
					sprites[1].setPaletteIndex(1);
					wrappedLines = sprites[1].wrapText(currentText, 198, 320);
					sprites[1].drawWrapped(graphics, currentText, wrappedLines, screenWidth >> 1, 160, 0, 999, 3);
					sprites[1].setPaletteIndex(0);
				} else if (animFrame == 1) {
					// Two-option dialog: dialogSelection 1 highlights the first row, 0 the second, and
					// 3 draws no highlight bar.
					int height = dialogTextHeight + (dialogOptionCount << 4);
					height += 106;
					sprites[55].drawFrame(graphics, 13, 0, 120, 160, 0);
					int textY = 160 - (height >> 1) + 16 + (dialogTextHeight >> 1) + (dialogId == 232 ? -20 : 0);

					sprites[1].setPaletteIndex(1);
					wrappedLines = sprites[1].wrapText(currentText, 198, 320);
					sprites[1].drawWrapped(graphics, currentText, wrappedLines, screenWidth >> 1, textY, 0, 999, 3);
					int optionY = textY + ((dialogTextHeight >> 1) + 21 + 16);
					if (dialogSelection != 3) {
						drawHighlightBar(20, optionY - 10 + (dialogSelection == 1 ? 0 : 21), 200, 20);
					}

					sprites[1].setPaletteIndex(dialogSelection == 1 ? 0 : 1);
					Sprite firstOption = sprites[1];
					Graphics firstGraphics = graphics;
					String label;
					if (dialogId == 232) {
						label = getText(298);
					} else {
						label = getText(6);
					}

					firstOption.drawText(firstGraphics, label, screenWidth >> 1, optionY, 3);
					optionY += 21;

					sprites[1].setPaletteIndex(dialogSelection == 0 ? 0 : 1);
					Sprite secondOption = sprites[1];
					Graphics secondGraphics = graphics;
					if (dialogId == 232) {
						label = getText(299);
					} else {
						label = getText(7);
					}

					secondOption.drawText(secondGraphics, label, screenWidth >> 1, optionY, 3);
					if (dialogId == 232) {
						String note = getText(328);
						if (dialogSelection == 0) {
							note = getText(329);
						}

						// Keeps wrapText from receiving null when the text lookup returns nothing.
						if (note == null) {
							note = "";
						}

						sprites[1].setPaletteIndex(1);
						wrappedLines = sprites[1].wrapText(note, 198, 320);
						sprites[1].drawWrapped(graphics, note, wrappedLines, screenWidth >> 1, optionY + (dialogTextHeight << 1) + 21, 0, 999,
								3);
					}

					sprites[1].setPaletteIndex(0);
				}

				// The footer is swapped for the dialog's own messages only while drawing, then
				// restored, so the saved message state survives.
				int savedIcon = leftSoftKeyLabel;
				int savedMessage = rightSoftKeyLabel;
				boolean savedFired = fired;
				if (dialogCancelable) {
					if (dialogId == 28) {
						setMessage(-3, -2, true);
					} else {
						setMessage(-2, -2, true);
					}
				} else {
					setMessage(-1, -2, true);
				}

				drawMessages();
				setMessage(savedMessage, savedIcon, savedFired);
				dirty = false;
			}
		} else {
			gs.runState(2);
			drawMessages();
		}

		// debug overlay: heap usage
		if (cheatEnabled[1]) {
			int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
			int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);
			if (sprites != null && sprites[1] != null && sprites[1].getFrames() != null) {
				fillArea(0, 0, screenWidth, screenHeight);
				graphics.setColor(-16777216);
				fillRect(0, 0, screenWidth, 20);
				graphics.setColor(-1);
				drawString((new StringBuffer()).append("HEAP = ").append(totalKb - freeKb).append("K / ").append(totalKb)
						.append("K").append("    usetime :").append(formatTime()).toString(), 5, 5, 20);
			}
		}

		// debug overlay: frames per second
		if (cheatEnabled[0]) {
			++fpsFrameCount;
			long now;
			if ((now = System.currentTimeMillis()) - lastFpsTime > 1000L) {
				// Frames per elapsed millisecond, scaled to per second: 25 frames over 1250 ms
				// gives 20. The result is kept in measuredFps.
				measuredFps = 1000 * fpsFrameCount / (int) (now - lastFpsTime);
				fpsFrameCount = 0;
				lastFpsTime = now;
			}

			if (sprites != null && sprites[1] != null && sprites[1].getFrames() != null) {
				// The FPS bar sits below the heap bar when both overlays are on.
				int overlayY = cheatEnabled[1] ? 20 : 0;

				fillArea(0, 0, screenWidth, screenHeight);
				graphics.setColor(-16777216);
				fillRect(0, overlayY, screenWidth / 3, 20);
				graphics.setColor(-1);
				drawString((new StringBuffer()).append("FPS = ").append(measuredFps).toString(), 5, overlayY + 5, 20);
			}
		}

		AnimatedSprite.flushFrame();
	}

	public final void update() {
		// lastPressedKeys keeps the last non-empty press set and framesSincePress counts the frames since it.
		if (justPressedKeys != 0) {
			lastPressedKeys = justPressedKeys;
			framesSincePress = 0;
		}

		framesSincePress++;
		// heldFrameCount is -1 on the frame the held set changes, then counts up each frame it stays
		// the same and non-empty: holding a key from nothing gives -1, 0, 1, ...
		if (frameHeldKeys != heldKeys) {
			heldFrameCount = -1;
		}

		if (frameHeldKeys != 0) {
			heldFrameCount++;
		}

		// pendingPressedKeys and pendingReleasedKeys build up between frames; they become this frame's press set and
		// releasedKeys here and are then zeroed, so each press is seen for one frame only.
		frameHeldKeys = heldKeys;
		justPressedKeys = pendingPressedKeys & ~pendingReleasedKeys;
		releasedKeys = pendingReleasedKeys;
		heldKeys &= ~pendingReleasedKeys;
		pendingPressedKeys = 0;
		pendingReleasedKeys = 0;
		GameScreen gs = this;

		// A queued switch leaves the current state via runState(3), remembers it in previousState
		// and enters the new one through the enterPending block below in the same frame.
		if (pendingAction) {
			gs.runState(3);
			pendingAction = false;
			enterPending = true;
			previousState = currentState;
			currentState = selectedIndex;
			selectedIndex = -1;
		}

		if (enterPending) {
			enterPending = false;
			frameCounter = 0;
			elapsedTicks = 0;
			gs.runState(0);
		}

		if (dialogOpen) {
			if (dialogAnswered) {
				clearInput();
			}

			if (animFrame == 1 || animFrame == 2) {
				int previous = dialogSelection;
				if (isJustPressed(1028)) {
					// Adding dialogOptionCount before the modulo keeps the index non-negative: with 3
					// options, 0 moves to (0-1+3)%3 = 2.
					dialogSelection = (dialogSelection - 1 + dialogOptionCount) % dialogOptionCount;
				} else if (isJustPressed(2304)) {
					dialogSelection = (dialogSelection + 1) % dialogOptionCount;
				}

				if (dialogSelection != previous) {
					playSoundEffect(32);
					dirty = true;
				}
			}

			// Confirm: in the one-message dialog (animFrame 0) dialogSelection is forced to 1; active
			// makes later frames clear input while the dialog closes.
			if (isJustPressed(49184)) {
				playSoundEffect(33);
				actionType = 3;
				dialogAnswered = true;

				if (animFrame == 0) {
					dialogSelection = 1;
				}
			}

			// Cancel works only when dialogCancelable is set and marks no option chosen (3), except in the
			// one-message dialog, where it reports 0.
			if (dialogCancelable && isJustPressed(65536)) {
				playSoundEffect(33);
				dialogAnswered = true;
				actionType = 3;
				if (animFrame == 0) {
					dialogSelection = 0;
				} else {
					dialogSelection = 3;
				}
			}

			// updateSlide may clear dialogOpen; input is then cleared so the keys that closed the
			// dialog do not reach the state.
			updateSlide(true);

			if (!dialogOpen) {
				clearInput();
				cursorLocked = false;
			}
		} else {
			gs.runState(1);
		}

		++frameCounter;

		// totalTime adds frameDelta each frame and restarts at zero with frameCounter whenever a
		// state is entered.
		elapsedTicks += frameDelta;
	}

	public final void hideNotify() {
		// The hidden check keeps a repeated notification from overwriting the saved sound.
		if (hidden) {
			return;
		}

		// remember what channel 0 was playing so it can be resumed
		try {
			if (AnimatedSprite.isPlaying(0)) {
				// Sound 16, no sound playing, or any exception leaves -1, which means nothing is
				// restarted on return.
				if ((musicToResume = AnimatedSprite.getCurrentSound(0)) == 16) {
					musicToResume = -1;
				}
			} else {
				musicToResume = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			musicToResume = -1;
		}

		// Pausing comes before the base class and the state's runState(5) see the hide.
		pauseGame();
		super.hideNotify();
		runState(5);
	}

	public final void showNotify() {
		if (!hidden) {
			return;
		}

		super.showNotify();
		runState(4);
		// State 20 also gets an immediate runState(1) on return.
		if (currentState == 20) {
			runState(1);
		}

		if (currentState != 10) {
			if (musicToResume != -1) {
				boolean loop;
				// Only sound 18 restarts looping; any other saved sound plays once.
				if (musicToResume == 18) {
					loop = true;
				} else {
					loop = false;
				}

				playMusic(musicToResume, loop);
			}
		} else if (!isActive()) {
			inGame = true;
			setState(7);
		}

		// A returning two-option dialog reselects its default, the first option when dialogId is
		// 28 and otherwise the second, and forces a redraw.
		if (dialogOpen && animFrame == 1) {
			if (dialogId == 28) {
				dialogSelection = 1;
			} else {
				dialogSelection = 0;
			}

			dirty = true;
		}
	}
}
