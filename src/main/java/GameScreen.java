/*
 * Keeps screen-level game state as static fields, so one copy is shared by every caller and is
 * never reset unless code assigns it. The fields are constant lookup tables (keys, effects, items,
 * enemy patterns, anchors, damage, costs) and mutable counters for score, timers, camera and
 * scaling buffers. The public fields are read and written from outside the class. The one method,
 * setState, records a selection and clears totalPoints. For selection 16 it also removes kind-17
 * units and the boss, then switches MathUtil.updateMode. It raises flagR on every call.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends MathUtil 
{
	private static int currentScreen;

	public static int scrollOffset = 0;

	public static int selectedIndex;

	private static boolean flagR;
	
	private static boolean flagS;
	
	private static int screenTicks;
	
	private static int elapsedTicks;

    /**
     * Starts at -1, a value no array index can take, so it differs from every real index until it
     * is assigned.
     */
    private static int currentIndex2 = -1;
   
	private static int bottomMessage = -1;
	
	private static  boolean fired = false;
    
    private static int itemCount;
    
    private static int bonusTimer;
    
    private static int comboCount;
    
    private static int progressMax;
    
    private static boolean dialogFlag;
    
    private static boolean finished;
    
    private static byte[] levelData;
	
	/**
	 * SOFT_KEY_CODES, effectIds and frameSpeeds each hold seven entries, so one index can address
	 * all three.
	 */
	public static final int[] SOFT_KEY_CODES =
	{
		267, 62, 268, 63, 66, 69, 75
	};
	
	/**
	 * Ten consecutive values, so levelKeyCodes[i] equals 238 + i; for example, index 3 gives 241.
	 */
	public static final int[] levelKeyCodes =
	{
			238, 239, 240, 241, 242, 243, 244, 245, 246, 247
        };
	
	public static final int[] effectIds =
	{
			105, 100, 269, 101, 70, 60, 333
	};
	
	private static int[] colorPalette =
	{
			(0xE5), (0x65), (0x3C), 
	};

	public static final int[] frameSpeeds =
	{
		30, 291, 91, 46, 90, 73, 71
	};
	
	private static int[] branchTable =
	{
		47, 48, 49
	};

	private static int[] cellIndices = new int[6];

	public static int[] currentShowResult;
	
	private static int[] itemFlags = new int[20];

	public static int currentData;

    private static int mapIndex;

	private static int currentMapState;

	private static int lastLevelIndex;

	private static int totalPoints;

	private static boolean flagSetState;

	public static boolean sureClear;

	private static boolean flagDrawData;

	private static int currentIndex;

	private static int dialogFrameOffset;

	private static String debugMessage1;

	private static int currentAttackData;

	private static boolean flagPB;

	private static int itemScale;

	private static int[] index;

	private static int drawSplitFlag;

	static Resource loadedResource;
	
	static byte[][] imageBytes = null;

	public static boolean isNetBattle;

	public static boolean isPrintDamage;

	private static boolean isMinus;

	public static boolean isPausePaint;

	public static boolean flagKai;

	private static boolean flagXR;
	
	/**
	 * Fifty-two rows of three bytes. The first column runs 1 to 5 and the second 1 to 2. The third
	 * column is 1 except at rows 15 to 18, where it is 0.
	 */
	private static byte[][] itemData = 
	{
		{ 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 },
		{ 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 0 }, { 1, 1, 0 },
		{ 1, 1, 0 }, { 1, 1, 0 }, { 2, 1, 1 }, { 2, 1, 1 }, { 5, 1, 1 }, { 4, 1, 1 }, { 2, 2, 1 }, { 2, 2, 1 }, { 2, 2, 1 },
		{ 2, 2, 1 }, { 2, 2, 1 }, { 4, 2, 1 }, { 4, 1, 1 }, { 2, 2, 1 }, { 2, 2, 1 }, { 5, 2, 1 }, { 3, 1, 1 }, { 2, 1, 1 },
		{ 4, 2, 1 }, { 2, 2, 1 }, { 2, 1, 1 }, { 2, 1, 1 }, { 4, 1, 1 }, { 5, 1, 1 }, { 2, 1, 1 }, { 5, 2, 1 }, { 2, 2, 1 },
		{ 5, 1, 1 }, { 2, 2, 1 }, { 4, 2, 1 }, { 2, 2, 1 }, { 2, 1, 1 }, { 5, 1, 1 }, { 2, 1, 1 }, { 2, 1, 1 }
	};
    
    private static int absoluteVolume = 0;

	static Controller controller = null;

	static int lastMapResultIndex = 0;

	static int currentPlayerChoosedMapIndex = 0;
	
	private static int difficulty = 1;
	
	static byte[] bgmData = null;
	
	/**
	 * Ten entries. The two entries holding 1, at indices 2 and 7, sit at the same indices as the
	 * two empty rows of enemyPatterns.
	 */
	private static byte[] layerTypes = { 0, 0, 1, 0, 0, 2, 0, 1, 0, 0 };

    /**
     * Ten rows; rows 2 and 7 have length zero, so any reader must check a row's length before
     * indexing it. In the other rows, positions 0, 2, 3, 4, 7, 8 and 11 are fixed at 1, 3, 0, 2,
     * 10, 0 and 20. Positions 6 and 10 differ by 3 and grow by 6 from one non-empty row to the
     * next; row 0 has 3 and 0, and row 1 has 9 and 6.
     */
    public static final byte[][] enemyPatterns= {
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
	private static byte anchors[][] =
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
	
	private static boolean[] flagArray = null;
	
	static Sprite2 selectLight;

	public static Unit[] cloudSprites;

	public static Unit[] hillSprites;
	
    static boolean fadeOut2 = false;
    
    static boolean busy = false;
    
    private static long startTime = 0L;
    
    private static long elapsedA = 0L;
    
    private static long elapsedB = 0L;
    
    public static ScriptTrack activeDialog;

	public static boolean animating;

	public static byte animFrames[][][];

	public static short animIds[];
	
	private static byte[] hitboxSizes =
	    {
	        8, 4, 4, 4, 4, 4, 2, 3, 4, 8, 4, 4, 10, 4, 10, 1
	    };
	
	public static boolean isScrollingIn = true;
	public static int frameCount = 0;
	private static boolean chaseFlag = false;
	private static boolean autoFire = true;
	private static int chaseCounter = 0;
	/**
	 * Each of these three tables has 120 slots, so any index used with them must stay below 120.
	 */
	private static int[] bonusTable = new int[120];
	private static int[] alphaCache = new int[120];
	private static int[] colorCache = new int[120];
	private static boolean fadeIn = false;
	private static final int[] keyCodes =
	    {
		-1027423550, -1229539658, -2021161081
	    };
	private static boolean fadeOut = false;
	private static int holdCounter = 0;
	private static boolean bossAlive = false;
	private static int flashTimer;
	private static boolean blockFlag = false;
	private static int blockCounter = 0;
	
	private static int rankIndex;
	private static int scaleSrcH;
	private static int scaleDstW;
	private static int scaleDstH;
	/**
	 * Holds 240 entries, while the three tables below hold 320 each, which bounds the indices a
	 * scaling pass can use.
	 */
	private static short[] scaleXMap = new short[240];
	private static short[] scaleYMap = new short[320];
	private static int[] scaleRowOffset = new int[320];
	private static int[] scaleDstRowOffset = new int[320];
	public static boolean hasSave=false;
	public static int cameraX;
	public static int cameraY;
	public static int comboPage;
	private static int blinkCounter = 0;
	private static int fpsTarget = 60;
	private static int fpsTimer = 0;
	public static int scrollState = 0;
	
	public static Sprite2 introAnimation = null;
	public static final int[] powerTable = { 1, 2, 1028, 8, 4112, 16416, 8256, 128, 2304, 512 };
	static int bulletCount;
	private static int scrollOffsetX;
	private static int scrollOffsetY;
	private static int drawHeight;
	static int comboKey;
	private static int size2;
	private static int currentBg;
	private static int currentStateReal;
	private static int rowFrames;
	public static int[] bounds = new int[4];
	public static int[] currentPlayer = new int[4];
	public static int size = 0;
	public static int totalCount = 0;
	public static int bonusCount = 0;

	private static int cameraTargetX = 0;
	private static int cameraTargetY = 0;

	public static int highScore = 0;

	private static int scoreTimer = 0;
	private static int scoreStep = 0;
	public static int currentScore = 0;
	public static int targetScore;
	public static int timeLeft;
	public static int timeLimit;
	private static int messageTimer = 0;
	private static int messageIndex = 0;
	private static int messageState = 0;

	// one switch per entry of the debug option names
	public static boolean[] debugOptions = new boolean[15];
	private static int debugCursor;
	private static int[] animState;
	private static int[] itemFlags2;
	private static int[] column;
	private static int[] layout =
	    {
		263, 295, 261, 262, 264, 536871177
	    };

	private static short[] hpTable =
	    {
		6, 6, 3, 8, 9, 6, 11, 3, 10, 10
	    };
	
	/**
	 * Ten rows, one per entry of hpTable, and each row decreases from left to right; for example,
	 * row 0 falls from 10000 to 8000 to 6000.
	 */
	private static short[][] damageTable =
	    {
		{ 10000, 8000, 6000 },
		{ 6000, 4000, 2000 }, { 7000, 5000, 3000 }, { 8500, 6000, 4000 },
		{ 5500, 4000, 3000 }, { 7000, 5000, 3000 }, { 7000, 5000, 3000 },
		{ 8000, 5000, 3000 }, { 9000, 7000, 5000 }, { 8000, 5000, 3000 },
	    };
	public static boolean gridLocked;
	static final short[][] levelCosts =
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
	 * priceTable and clampBounds hold the same four values in separate arrays.
	 */
	private static short[] priceTable = { 0, 200, 500, 1000 };
	private static short[] clampBounds = { 0, 200, 500, 1000 };
	static final short[] thresholdTable = { 0, 30, 60, 90 };
	/**
	 * Numbered row by row, so comboTable[r][c] equals 300 + 3r + c; for example, [1][2] gives 305.
	 */
	private static short[][] comboTable =
	    {
		{ 300, 301, 302 },
		{ 303, 304, 305 },
		{ 306, 307, 308 }
	    };

	public static int offsetX;
	public static int offsetY;

	private static boolean lastMenuKeyPressed;

	public static Element[] elements;
	private static Element[] elementPool;
	private static String debugMessage2;
	private static int messageX;
	private static int messageY;
	public static short[] scoreTable;
	public static boolean cheatEnabled;
	private static boolean showWarning;
	private static boolean cached;
	private static int waitFrames;
	private static int waitCounter;
	
	private static long lastFpsTime;

	private static Image bufferImage = null;
	
	private static int lastActivityTime = 0;
	
	private static int idleTimeout = 5000;

	private static int lastKeyCode = -1;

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
	 * Stores index as selectedIndex and zeroes totalPoints on every call. For index 16 it first
	 * kills every unit whose kind is 17, drops the boss reference and puts MathUtil.updateMode at
	 * 1. It ends by setting flagR, whatever index was passed.
	 */
	public static void setState(int index)
	{
		int state = 0;
		// state is always 0 at this point, so every call clears totalPoints, whatever the index.
		totalPoints = state; // 0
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
		// Set after the index-16 cleanup, so anything that reacts to flagR sees the units already
		// removed.
		flagR = true;
	}

}
