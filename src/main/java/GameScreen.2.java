/*
 * Runs a frame-driven screen state machine in which runState passes a message number to the
 * handler for currentState. Handlers switch screens through setState. States pass work to each
 * other through shared static fields. For example, the main menu in state 5 stores a target state
 * in bonusTimer and a style in loadingStyle, and the loading state 3 reads both later. State 1
 * spreads resource loading over update ticks, states 5 and 6 run menus built by runScript into
 * unit group 1, and state 10 runs play, dialogs, the ending sequence, weather overlays and the
 * zoom transition on a 240 by 320 screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends MathUtil {

	/**
	 * Read by states 5 and 11 to choose behaviour from the state shown before the current one.
	 */
	private static int previousState;
	public static int currentState;
	public static int requestedState;
	private static boolean redrawAll;
	private static int elapsedTicks;
	/**
	 * In state 3, picks progressMax (0 gives 120, 1 gives 76, 2 gives 4) and whether the darkened
	 * back image is drawn. States 3 and 10 set it to 3 on leaving.
	 */
	private static int loadingStyle;
	/**
	 * Despite its name, holds the state number that state 3 switches to once loading is finished.
	 * -1 means there is no target, and 10 takes its own key-press path.
	 */
	private static int bonusTimer;
	/**
	 * Counts loading steps in state 1 and is the progress numerator in state 3.
	 */
	private static int comboCount;
	/**
	 * Divisor of the state 3 progress bar. It keeps its earlier value when loadingStyle is outside
	 * 0 to 2.
	 */
	private static int progressMax;
	private static boolean dialogFlag;
	private static boolean finished;
	private static byte[] levelData;
	public static final int[] SOFT_KEY_CODES = {267, 62, 268, 63, 66, 69, 75};
	private static int[] presetValues = {229, 101, 60};
	private static int[] branchTable;
	private static int[] menuItemIndexes;
	public static int[] stateValues;
	/**
	 * Menu entries: entries with the top bit set are static and skipped by the cursor, and the low
	 * 28 bits hold the item id compared in states 5 and 6.
	 */
	private static int[] menuP;
	public static int cursor;
	private static int pageStart;
	private static int entryCount;
	private static int pageSize;
	private static int actionType;
	private static boolean menuLocked;
	public static boolean isFinished;
	/**
	 * Set when a confirm list answers. elapsedA then holds the list id (39, 42, 46 or 93) and
	 * eventParam the chosen answer.
	 */
	private static boolean confirmPending;
	private static int elapsedA;
	private static int eventParam;
	private static boolean dialogOpen;
	private static int[] menuLayout;
	static TextBox currentLevel;
	/**
	 * Script blocks passed to runScript: slot 0 in state 4, 1 in state 5, 3 in state 6, 5 in state
	 * 11, and a random slot from 9 upward in state 3.
	 */
	static byte[][] imageBytes;
	public static boolean isInitialized;
	public static boolean bonusAwarded;
	private static boolean hasLeftPanel;
	public static boolean showMenu;
	public static boolean optionFlag;
	private static boolean centerActive;
	private static int tempTimer;
	static Scene currentScene;
	static int lastLevelIndex;
	static int currentIndex;
	static Actor endingActor;
	public static Unit[] creditUnits;
	public static Unit[] trackUnits;
	static boolean cameraLocked;
	static boolean busy;
	/**
	 * Play time is now minus startTime minus pausedDuration. pauseStart is nonzero only while a
	 * pause interval is open.
	 */
	private static long startTime;
	private static long pausedDuration;
	private static long pauseStart;
	public static Dialog activeDialog;
	public static boolean talking;
	public static boolean isScrollingIn;
	/**
	 * Zoom size in percent of the screen. It rises by 10 per painted frame while scrolling in.
	 * While it is under 150, the update in state 10 moves only the camera.
	 */
	public static int frameCount;
	private static boolean stormActive;
	private static boolean weatherOn;
	private static int stormAmount;
	/**
	 * Rain and storm share these 100 drop slots. Each effect fills them once, guarded by its own
	 * initialized flag.
	 */
	private static int[] dropX;
	private static int[] dropY;
	private static int[] dropColor;
	private static boolean stormInitialized;
	private static final int[] DROP_COLORS;
	private static boolean rainActive;
	private static int rainAmount;
	private static boolean rainInitialized;
	private static int flashStep;
	private static boolean barsActive;
	/**
	 * Height in pixels of the top and bottom bar shading, kept between 0 and 36 in steps of 4.
	 */
	private static int barHeight;
	public static int shakeAmount;
	/**
	 * Negative means no blinking. Otherwise it is counted down once per painted frame.
	 */
	private static int blinkTimer;
	private static int alarmAlpha;
	private static int alarmTimer;
	/**
	 * Negative when no ending runs. Otherwise it is the step of the ending sequence, which ends at
	 * 28.
	 */
	public static int endingStep;
	public static Actor endingAnimation;
	static int cameraX;
	static int cameraY;
	public static int viewLeft;
	public static int viewTop;
	public static int cameraShift;
	public static int centerX;
	public static boolean[] cheatEnabled;
	public static int coinRate;
	public static int flagBits;
	private static boolean inGame;
	public static Sprite[] sprites;
	private static int menuMode;
	private static int drawMode;
	public static boolean dirty;
	private static boolean iconVisible;
	private static int bestTime;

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
					loadFlags((byte[]) null); // use no file

					levelData = new byte[48];
					isInitialized=true;

					hasLeftPanel=false;
					showMenu=false;
					inGame=false;
					// State 1 checks for coinRate 15 or 16 to choose which sprite fills slot 0.
					// With 10, it takes the default path.
					coinRate=10;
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
					comboCount=0;
					
					dirty=true;


				}
				if(message==1)
				{

					// Loading is spread over several frames
					switch(++comboCount)
					{
					case 3:if(coinRate==15||coinRate==16){sprites[0]=loadSprite(1, 1, false, false);}else{sprites[0]=loadSprite(0, 1, false, false);}break;
					// With coinRate 15 or 16, step 3 loaded image 1 into slot 0, so slot 1 shares
					// that same sprite instead of loading it again.
					case 4:  if(coinRate==15||coinRate==16){sprites[1]=sprites[0];}else{sprites[1]=loadSprite(1, 1, false, false);}sprites[2]=loadSprite(2, 1, false, false);break;
					case 5:loadResources(24);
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
						short [] mapx = (short[])MathUtil.loadShortArray(0); 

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

					// Leaves only after all seven steps and 7000 elapsed ticks. loadingStyle 0
					// makes state 3 use progressMax 120 and the darkened sprite 3 backdrop.
					if(comboCount>7&&elapsedTicks>7000){
						loadingStyle=0;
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
						if(comboCount>7&&elapsedTicks>3000)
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

					comboCount=0;

					Unit.graphics=MathUtil.screenGraphics;
					
					sprites[9].release();sprites[9]=null;
					
					sprites[60].release();sprites[60]=null;
					
				}
			}
			break;

			case 2:
				handleState2(message);
				break;

			case 3:
			{
				if(message==0)
				{

					setMessage(-1, -1, false);
					// Init State Data
					finished=false;
					dialogFlag=true;
					
					comboCount=0;

					// The bar width is 200*comboCount/progressMax. With loadingStyle 1,
					// progressMax is 76, so a comboCount of 38 gives a 100-pixel bar.
					switch(loadingStyle)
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
					if(Actor.hasEvent(0))
					{
						flushCommands(0);
					}
					
					// When the target is state 10, sprite 3 is freed and a randomly chosen script
					// is run into unit group 2. Its units are paused while the loading screen
					// shows.
					if(bonusTimer==10)
					{
						if(sprites[3]!=null){
							sprites[3].release();
							sprites[3]=null;
						}
						Unit.clearGroup(2);
						runScript(imageBytes[MathUtil.randomRange(9, 34)], 2);
						Unit.paused=true;
					}else{
						// For loadingStyle 0, sprite 3 is drawn through the graphics from
						// createGraphics and covered with a 0x7f000000 fill before the graphics
						// are reset to null.
						if(loadingStyle==0)
						{
							MathUtil.screenGraphics=MathUtil.createGraphics();
							sprites[3].draw(MathUtil.screenGraphics, 0, 0, 0, 0, 0);
							MathUtil.fillAlpha(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight(), 0x7f000000, 0x7f000000, 16);
							MathUtil.screenGraphics=null;
							MathUtil.setGraphics((Graphics) null);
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
					loadingStyle=3;

				}

				if(message==1)
				{
					// For target 10, leaving needs both finished and a key press. The other
					// targets leave on finished alone, through dialogFlag further down.
					if(bonusTimer==10) // Start scene never cuts out
					{
						if( finished && isJustPressed(16416))
						{
							selectOption(33);

							// setState reads bonusTimer before it is reset to -1, so this order
							// matters. The player state is saved on the way into play.
							setState(bonusTimer);
							bonusTimer = -1;
							isInitialized=false;
							SaveState.savePlayerState(true);
							refreshScreen();

						}
						Unit.renderGroup(2);
					}
					clearInput();
					// dialogFlag makes this switch happen once after loading finishes.
					if(dialogFlag && finished)
					{
						if(bonusTimer!= 10)
						{
							setState(bonusTimer);
							bonusTimer  = -1;
						}
						dialogFlag=false;
					}

				}


				if(message==2)
				{
					MathUtil.setFillColor(0);
					MathUtil.fillRect(0, 0,240, 320);
					// Progress bar width
					int fBarSize=(200*comboCount)/progressMax;
					// Clamps the bar. For example, comboCount 150 with progressMax 120 gives 250,
					// which is cut to 200.
					if(fBarSize>200){fBarSize=200;}

					if(sprites[0]!=null&&bonusTimer==10)
					{
						Unit.paintGroup(2);

					}

					if(loadingStyle==0)
					{
						MathUtil.screenGraphics.drawImage(MathUtil.getBackImage(), 0, 0, 0);
					}

					// With bonusTimer at -1 there is no pending target, so neither the bar nor the
					// text is drawn.
					if(bonusTimer != -1)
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
								if(bonusTimer==10)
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
					menuMode=1;
					drawMode=0;
					// Runs the title script from imageBytes[0] into group 1. Its slot is cleared
					// on exit.
					runScript(imageBytes[0], 1);
				}
				if(message==1)
				{
					if(isJustPressed(16416))
					{
						selectOption(33);
						setState(5);
					}
					// drawMode counts ticks. Every 33 ticks it resets and action 18 is queued,
					// unless 18 already sits at the head of queue 0, so it is never stacked.
					++drawMode;
					if(drawMode>32)
					{
						drawMode=0;
						if(!Actor.hasQueued(0) || Actor.peekQueued(0) != 18)
						queueAction(18, true);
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
					imageBytes[0] = null;
					
				}
				
				if(message==4)
				{
					// Message 4 queues action 18 only when bestTime is -1.
					if(bestTime==-1)
						queueAction(18, true);
				}
			}
			break;

			case 5:
			{
				if(message==0)
				{
					
					
					setItems(0, SOFT_KEY_CODES, 9);
					setMessage(-1, -2, false);					

					// Init State Data
					menuMode=1;
					drawMode=0;
					dirty=true;

					// Bit 8 of flagBits asks to restore currentIndex from lastLevelIndex. The mask
					// 0x3b then clears bits 1, 2, 8, 16 and 32 and keeps bit 4.
					if((flagBits&8) != 0)
						currentIndex = lastLevelIndex;
					flagBits &= ~0x3b;
					
					// Create The main menu screen
					Unit.clearGroup(1);
					runScript(imageBytes[1], 1);
					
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
							&& (!Actor.hasQueued(0) || Actor.peekQueued(0) != 18))
					queueAction(18, true);
					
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

					} while ((menuP[cursor] & 0x80000000) == Integer.MIN_VALUE);
					
					// The cursor is then replaced by the index saved on the last exit, so of the
					// loop's work only the pageStart changes remain.
					cursor = menuItemIndexes[0];
					flagBits &= ~8;
					
				}
				if(message==3)
				{					
					// Saves the selection so that re-entering state 5 puts the cursor back on it.
					menuItemIndexes[0] = cursor;
					Unit.clearGroup(1);									
				}
				if(message==1)
				{					
					if(confirmPending)
					{
						confirmPending=false;
						drawMode=0;
						menuMode=1;
						// A confirmed answer of 1 to list 39 saves both records and shuts down.
						// Answer 1 to list 42 resets the save data and starts state 18. The break
						// leaves the switch, so updateSlide is skipped.
						if(elapsedA==39&&eventParam==1)
						{
							SaveState.savePlayerState(true);
							SaveState.saveSettings(true);
							MathUtil.mainInstance.shutdown();
							break;
						}
						if(elapsedA==42&&eventParam==1)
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
							selectOption(33);
							// Item ids come from the low 28 bits. Items 99 and 267 record state 10
							// as the target in bonusTimer, with loadingStyle 1, but no state
							// change happens in this method.
							if((menuP[cursor]&0xfffffff)==99||(menuP[cursor]&0xfffffff)==267)
							{
								actionType=1;

								bonusTimer=10;


								loadingStyle=1;

								if((menuP[cursor]&0xfffffff)==267) 
								{
									// Bit 2 of flagBits marks that the game was started from item
									// 267.
									flagBits|=2;
								}

							}else	if((menuP[cursor]&0xfffffff)==62)
							{
								// With a fresh start and no save value for the current index, item
								// 62 goes straight to state 18. Otherwise it opens confirm list
								// 42, which is answered in the confirmPending branch above.
								if(isInitialized && SaveState.getValue(currentIndex)==0)
								{
									setState(18);
								}else{

									// Setup Confirm & Confirm switch states
									actionType=2;
									loadListPage(42, 0, false);
								}
							}else if((menuP[cursor]&0xfffffff)==268)
							{
								// The remaining items store their target in bonusTimer: 268 gives
								// 19, 63 to 65 give 13, 69 gives 6 (also resetting
								// menuItemIndexes[1]), 71 gives 11 and 73 gives 12. Item 75 opens
								// confirm list 39.
								actionType=4;
								bonusTimer=19;
								

							}else	if((menuP[cursor]&0xfffffff)==63||(menuP[cursor]&0xfffffff)==64||(menuP[cursor]&0xfffffff)==65)
							{
								actionType=4;
								bonusTimer=13;
							}else if((menuP[cursor]&0xfffffff)==66)
							{
								DeviceInfo.performAction();

							}else		if((menuP[cursor]&0xfffffff)==69)
							{
								actionType=4;
								bonusTimer=6;
								menuItemIndexes[1]=0;
							}else if((menuP[cursor]&0xfffffff)==71)
							{
								actionType=4;
								bonusTimer=11;
							}else if((menuP[cursor]&0xfffffff)==73)
							{
								actionType=4;
								bonusTimer=12;
							}else	if((menuP[cursor]&0xfffffff)==75)
							{
								// Setup Confirm & Confirm switch states
								actionType=2;
								loadListPage(39, 0, false);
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
						if(!isFinished)
						{
							MathUtil.screenGraphics=MathUtil.createGraphics();

							Unit.paintGroup(1);
							MathUtil.screenGraphics=null;

							MathUtil.setGraphics((Graphics) null);
						}
						dirty=false;
					}
					MathUtil.screenGraphics.drawImage(MathUtil.getBackImage(), 0, 0, 0);
					if(!isFinished)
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

					runScript(imageBytes[3], 1);
					// Item 90 is hidden while the game is fresh and no bonus was awarded.
					if(isInitialized && !bonusAwarded)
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

					menuMode=1;
					drawMode=0;
					dirty=true;
				}
				if(message==3)
				{
					Unit.clearGroup(1);
				}
				if(message==1)
				{
					if(confirmPending)
					{
						confirmPending=false;
						drawMode=0;
						menuMode=1;
						// Answer 1 to list 93 clears the record, reloads the player state and
						// shows text page 94. Setting isFinished stops the menu from painting.
						// List 46 with any answer but 3 stores that answer as savedRecordTime and
						// opens state 17.
						if(elapsedA==93&&eventParam==1)
						{

							bonusAwarded=false;
							showMenu=false;
							SaveState.clearRecord();
							SaveState.saveSettings(true);
							SaveState.loadPlayerState(true);
							removeItem(90, false);
							cursor=0;
							loadTextPage(94, false);
							isFinished=true;
						}
						else if(elapsedA==46&&eventParam!=3)
						{
							SaveState.savedRecordTime=eventParam;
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
								selectOption(33);
								if((flagBits&1)!=0)
									setState(7);
								else
									setState(5);
							}
						}else
						{
							// Items 46, 291, 91 and 30 react to any of the three select keys.
							// Items 90, 73 and 71 react only to key 49184.
							if((menuP[cursor]&0xfffffff)==46)
							{
								selectOption(33);
								actionType=2;
								initMenuList(branchTable, 46, true);
							}else
								if((menuP[cursor]&0xfffffff)==291)
								{
									hasLeftPanel=!hasLeftPanel;
									selectOption(33);

								}else
									if((menuP[cursor]&0xfffffff)==91)
									{
										selectOption(33);
										// The assignment inside the condition toggles showMenu,
										// and sound 300 plays only when it turns on. Settings are
										// saved either way.
										if((showMenu = !showMenu))
										{
											notifySound(300);
										}
										SaveState.saveSettings(true);
									}else if((menuP[cursor]&0xfffffff)==30)
									{
										// Item 30 flushes queue 0, toggles centerActive and queues
										// action 15 when bit 1 of flagBits is set, or action 18
										// otherwise.
										flushCommands(0);
										centerActive = !centerActive;
										if((flagBits&1)!=0)
											queueAction(15, false);	
										else
											queueAction(18, true);
									}

							if(isJustPressed(49184))
							{
								if((menuP[cursor]&0xfffffff)==90)
								{
									selectOption(33);

									// Setup Confirm & Confirm switch states
									actionType=2;
									loadListPage(93, 0, false);
								}else if((menuP[cursor]&0xfffffff)==73)
								{
									selectOption(33);
									actionType=4;
									bonusTimer=12;
								}else if((menuP[cursor]&0xfffffff)==71)
								{
									selectOption(33);
									actionType=4;
									bonusTimer=11;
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
						if(!isFinished)
						{
							MathUtil.screenGraphics=MathUtil.createGraphics();

							Unit.paintGroup(1);
							MathUtil.screenGraphics=null;
							MathUtil.setGraphics((Graphics) null);
							// Restores the full clip after painting into the back buffer.
							MathUtil.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
						}
						dirty=false;
					}



					MathUtil.screenGraphics.drawImage(MathUtil.getBackImage(), 0, 0, 0);



					if(!isFinished)
					{

						// Group 1 is also painted straight onto the screen every frame, over the
						// copied back image.
						Unit.paintGroup(1);
					}



				}

			}
			break;

			case 7:
				handleState7(message);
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

						Actor.clearQueue(i);
					}
					if(!isScrollingIn&&isCurrentStateOne())
					{
						startScrollIn();
					}

					// Entering play sets tempTimer to 16 and loadingStyle to 3, and refreshes
					// status and effects.
					tempTimer=16;
					checkStatus();
					resetEffects();
					loadingStyle=3;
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
						// Cheat 7 or busy sends play to state 16 and clears busy. Cheat 8 goes to
						// state 15.
						if(!cheatEnabled[7]&&!busy)
						{
							if(cheatEnabled[8])
							{
								setState(15);
							}else if(isCurrentStateOne()&&isScrollingIn&&frameCount<150)
							{
								cameraShift=0;
								updateCamera();

							}else{
								if(currentLevel!=null)
								{
									currentLevel.update();

									// A shown text is dismissed by a key press or canContinue, but
									// only if the dialog is interruptible and either stopped or
									// its text is not instant. The dialog then resumes marked as
									// blocked, and the text is dropped.
									if((isJustPressed(65536)||canContinue()) && activeDialog!=null&&(activeDialog.stopped||!currentLevel.isInstant())&&activeDialog.interruptible){
										if(isJustPressed(65536))
										{
											selectOption(33);
										}
										activeDialog.resume();
										activeDialog.blocked=true;
										currentLevel.reset();
										currentLevel=null;
									}
									if(currentLevel!=null&&!currentLevel.isActive())
									{
										currentLevel=null;
									}

								}


								talking=false;
								if(activeDialog!=null)
								{
									tempTimer=0;

									// Only a dialog with a script id and a non-negative position
									// is ticked.
									if(activeDialog.scriptId>=0&&activeDialog.position>=0)
									{
										activeDialog.tick(MathUtil.frameDelta);
										// The tick can clear activeDialog itself, so it is checked
										// before use.
										if(activeDialog==null)
										{
											break update;
										}
										if(activeDialog.isFinished())
										{
											activeDialog =null;

										}else if(activeDialog.blocked)
										{
											// Run the blocked dialog to its end at once
											boolean	oldValue = hasLeftPanel;
											// hasLeftPanel is off while the dialog is
											// fast-forwarded, then restored.
											hasLeftPanel=false;

											while(!activeDialog.isFinished())activeDialog.tick(MathUtil.frameDelta);

											hasLeftPanel=oldValue;
											activeDialog =null;
											MathUtil.nextFrame();
											clearShake();
										}else
										{
											talking=true;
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

					// When the game is not active, key 32768, or a repaint request while inGame is
					// false, opens state 7 and sets inGame.
					if(!isActive()&&(isJustPressed(32768)||MathUtil.repaintRequested&&!inGame))
					{
						if(isJustPressed(32768))
						{
							selectOption(33);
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

					// Ending sequence, steps until endingStep reaches 28
					boolean endingShown;
					// A negative endingStep means normal play drawing.
					if(endingStep<0)
					{
						endingShown=false;
					}else
					{
						switch(endingStep)
						{
						case 0:
							// Step 0 starts a fade. Steps 1 and 2 fill the screen with colours 0
							// and -1, and step 3 draws the back image under a translucent fill.
							MathUtil.startFade(1, 4, 1);
							endingStep=1;
							endingShown=false;
							break;
						case 1:
							MathUtil.nextFrame();
							endingStep++;
							MathUtil.setFillColor(0);
							MathUtil.fillRect(0, 0, 240, 320);
							endingShown=true;
							break;
						case 2:
							endingStep++;
							MathUtil.setFillColor(-1);
							MathUtil.fillRect(0, 0, 240, 320);
							endingShown=true;
							break;
						case 3:
							endingStep++;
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
							int[] tinted = Sprite.otherBuffer(pixels = Sprite.otherBuffer((int[]) null));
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
							endingStep++;
							MathUtil.drawImage(MathUtil.screenGraphics, MathUtil.getBackImage(), 0, 0, 20);
							endingShown=true;
							break;
						default:
							// From step 8, the back image is redrawn under endingAnimation.
							// endingStep advances only on frames where the animation is finished,
							// and at 28 endSequence is called.
							MathUtil.drawImage(MathUtil.screenGraphics, MathUtil.getBackImage(), 0, 0, 20);
							endingAnimation.tick(MathUtil.frameDelta);
							endingAnimation.draw();
							if(endingAnimation.isFinished()&&++endingStep>=28)
							{
								endSequence(!isEndingComplete());
							}
							endingShown=true;
							break;
						}
					}

					if(!endingShown)
					{
						// On the final stage, the ending actor is created once at (120, 160),
						// using animation 1 for the alternate ending.
						if(isFinalStage(currentIndex))
						{
							if(endingActor==null)
							{
								endingActor=new Actor(sprites[37], 120, 160);
								endingActor.setAnimation(isAlternateEnding()?1:0, -1);
							}
							endingActor.draw();
							endingActor.tick(MathUtil.frameDelta);
							if(creditUnits==null)
							{
								// Builds 8 pairs 8448 units either side of centerX<<8, placed 4388
								// apart downward from viewTop: pair 0 at viewTop, pair 1 at
								// viewTop+4388, and so on.
								creditUnits=new Unit[16];
								for(int k=0;k<creditUnits.length;k+=2)
								{
									creditUnits[k]=Unit.createUnit((centerX<<8)-8448, 0, 42, -1, MathUtil.randomRange(2, 4), 20, -1);
									creditUnits[k+1]=Unit.createUnit((centerX<<8)+8448, 0, 42, -1, MathUtil.randomRange(0, 2), 20, -1);
									creditUnits[k].kind=creditUnits[k+1].kind=30;
									creditUnits[k].posY=creditUnits[k+1].posY=viewTop+k/2*4388;
									creditUnits[k].activate();
									creditUnits[k+1].activate();
									Unit.resetSpeed();
									creditUnits[k].setFlag(131072);
									creditUnits[k+1].setFlag(131072);
									if(isAlternateEnding())
									{
										creditUnits[k].setVariant(1);
										creditUnits[k+1].setVariant(1);
									}
								}
							}
							MathUtil.screenGraphics.setClip(0, 150, 240, 170);
							for(int k=0;k<creditUnits.length;k++)
							{
								// Units that left the view are moved behind the last pair
								if(creditUnits[k].posY<viewTop)
								{
									// ((k/2+7)%8)<<1 is the first slot of the previous pair in the
									// ring. For example, k 0 or 1 gives slot 14 and k 4 gives slot
									// 2, so a unit above the view moves 4388 behind that pair.
									creditUnits[k].posY=creditUnits[(k/2+8-1)%8<<1].posY+4388;
									creditUnits[k].setAnimation(k%2==0?MathUtil.randomRange(2, 4):MathUtil.randomRange(0, 2), -1);
								}
								if(creditUnits[k].isVisible())
								{
									creditUnits[k].draw();
								}
							}
							if(trackUnits==null)
							{
								// Track pairs are spaced 2560 apart from viewTop+2560, 12800
								// either side of centre. Only the left unit of each pair is drawn.
								trackUnits=new Unit[16];
								for(int k=0;k<trackUnits.length;k+=2)
								{
									trackUnits[k]=Unit.createUnit((centerX<<8)-12800, 15616, 39, -1, 0, 20, -1);
									trackUnits[k+1]=Unit.createUnit((centerX<<8)+12800, 15616, 39, -1, 1, 20, -1);
									trackUnits[k].kind=trackUnits[k+1].kind=31;
									trackUnits[k].posY=trackUnits[k+1].posY=viewTop+k/2*2560+2560;
									trackUnits[k].activate();
									trackUnits[k+1].activate();
									Unit.resetSpeed();
									trackUnits[k].setFlag(131072);
									trackUnits[k+1].setFlag(131072);
								}
							}
							MathUtil.screenGraphics.setClip(0, 0, 240, 320);
							for(int k=0;k<trackUnits.length;k++)
							{
								// Recycled with the same ring rule once a unit is above
								// viewTop+2560.
								if(trackUnits[k].posY<viewTop+2560)
								{
									trackUnits[k].posY=trackUnits[(k/2+8-1)%8<<1].posY+2560;
									trackUnits[k].setAnimation(k%2==0?0:1, -1);
								}
								if(trackUnits[k].isVisible()&&k%2==0)
								{
									trackUnits[k].draw();
								}
							}
						}
						Unit.paintGroup(0);
						Unit.paintEffects();
						Unit.paintOverlays();
						// Weather and overlay effects are skipped in scene 61.
						if(currentScene==null||currentScene.id!=61)
						{
							// Rain
							Graphics rainGraphics=MathUtil.screenGraphics;
							weatherOn=rainActive;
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
									dropX[k]=(dropX[k]-Actor.offsetX(0)+240)%240+Actor.offsetX(0);
									dropY[k]=(dropY[k]-Actor.offsetY(0)+320)%320+Actor.offsetY(0);
									rainGraphics.setColor(dropColor[k]);
									MathUtil.drawLine(dropX[k]-Actor.offsetX(0), dropY[k]-Actor.offsetY(0), dropX[k]-Actor.offsetX(0),
											dropY[k]-Actor.offsetY(0)+5);
								}
							}
							// Storm with slanted rain and lightning
							Graphics stormGraphics=MathUtil.screenGraphics;
							weatherOn=stormActive;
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
									dropX[k]=(dropX[k]-Actor.offsetX(0)+240)%240+Actor.offsetX(0);
									dropY[k]=(dropY[k]-Actor.offsetY(0)+320)%320+Actor.offsetY(0);
									stormGraphics.setColor(dropColor[k]);
									MathUtil.drawLine(dropX[k]-Actor.offsetX(0), dropY[k]-Actor.offsetY(0), dropX[k]-Actor.offsetX(0)-2,
											dropY[k]-Actor.offsetY(0)+5);
								}
							}
							// Letterbox bars
							Graphics barGraphics=MathUtil.screenGraphics;
							if(barsActive)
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
									MathUtil.fillAlphaRect(barGraphics, 0, 320-y, 240, 4);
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
									scalePixels(src, dst, frameW, bandH, zoomW, outBandH);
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
									scalePixels(src, dst, cropW, bandH, 240, 80);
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
						if(currentLevel!=null)
						{
							// Level text is drawn last, on top of every effect.
							currentLevel.draw();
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
				if(message==3&&pauseStart==0L)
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
					// Runs the script from imageBytes[5] into group 2 after clearing both unit
					// groups.
					runScript(imageBytes[5], 2);
				}
				if(message==1)
				{
					if(isJustPressed(65536))
					{
						selectOption(33);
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
				handleState12(message);
				break;

			case 13:
				handleState13(message);
				break;

			case 15:
				handleState15(message);
				break;

			case 16:
				handleState16(message);
				break;

			case 17:
				handleState17(message);
				break;

			case 18:
				handleState18(message);
				break;

			case 19:
				handleState19(message);
				break;

			case 20:
				handleState20(message);
				break;

			case 21:
				handleState21(message);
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
}
