/*
 * Holds the game's shared static state and drives menu drawing, level setup, script parsing,
 * command channels, pause and chase timers, and image scaling. Byte scripts go through runScript,
 * which turns count-prefixed records into player, trigger or unit spawns. reset, loadLevelData and
 * restoreState then rebuild a level and place the camera on the spawned player. Sound-like
 * commands pass through selectOption, queueAction and sendCommand to Sprite2 channels, gated by
 * centerActive and hasLeftPanel. The three page loaders fill the fields (animFrame, hintText,
 * iconSprite, itemHeight, dirty) that the rest of the screen reads.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends MathUtil {

	public static int scrollOffset;
	public static int selectedIndex;

	private static boolean flagR, flagS;
	private static boolean fired = false;
	private static boolean dialogFlag;
	private static boolean finished;

	public static final int[] levelKeyCodes = { 238, 239, 240, 241, 242, 243,
			244, 245, 246, 247 };

	private static int[] presetValues = { 229, 101, 60 };
	private static int[] auxValues;
	public static int[] cellIndices;
	private static int[] itemFlags;

	public static int cursor;
	private static int pageStart;
	private static int entryCount;
	private static int pageSize;
	private static boolean flagW;
	private static boolean active;
	private static int animFrame;
	private static int animSpeed;
	private static String hintText;
	private static int eventParam;
	private static boolean gameOver;
	private static int itemHeight;
	private static int[] menuItemIndexes;
	private static int bossPhase;

	static Level currentLevel;
	static byte[][] imageBytes;

	public static boolean leftActor;
	private static boolean hasLeftPanel;
	public static boolean showMenu;
	private static boolean centerActive;

	private static byte[][] itemData;
	private static int bonusCount;
	static Player currentPanel;
	static int currentIndex;

	static byte[] bgmData;
	private static byte[] layerTypes;

	public static final byte[][] enemyPatterns;
	private static boolean[] flagArray;

	static Sprite2 sharedEffect;
	private static long startTime;
	private static long elapsedB;
	private static long elapsedA;

	public static ScriptTrack activeDialog;
	public static boolean animating;
	public static byte[][][] animFrames;
	private static byte[] hitboxSizes;

	public static boolean isScrollingIn;
	public static int frameCount;
	private static boolean chaseFlag;
	private static boolean autoFire;
	private static int chaseCounter;
	private static int[] queueValues;
	private static boolean fadeOut;
	private static int holdCounter;
	private static boolean blockFlag;
	private static int blockCounter;

	private static int scaleSrcW;
	private static int scaleSrcH;
	private static int scaleDstW;
	private static int scaleDstH;
	/**
	 * scaleImageRegion writes dstW entries into scaleXMap and dstH entries into the three row
	 * arrays, so all four must be allocated at least that large before the first scaling call.
	 */
	private static short[] scaleXMap;
	private static short[] scaleYMap;
	private static int[] scaleRowOffset;
	private static int[] scaleDstRowOffset;

	public static boolean hasSave;
	public static Sprite2 introAnimation;

	public static int cameraX2, cameraY2;
	public static int lastCount;

	private static int cameraTargetX;
	private static int cameraTargetY;

	public static int horizonY;

	private static int velocityX;
	private static int velocityY;

	public static int highScore;
	public static int experience;

	private static short[] priceTable;
	private static short[] clampBounds;

	public static int flagBits;
	public static Sprite[] sprites;

	private static Sprite[] extraSprites;
	private static String currentText;

	public static short[] iconSprite;
	public static boolean dirty;
	private static boolean iconVisible;
	private static Image backImage;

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
							+ (showMenu ? getText(34) : getText(35));
				} else if ((itemFlags[idx] & 0x0fffffff) == 291) {
					label = getText(291) + " "
							+ (hasLeftPanel ? getText(34) : getText(35));
				} else if ((itemFlags[idx] & 0x0fffffff) == 30) {
					label = getText(30) + " "
							+ (centerActive ? getText(34) : getText(35));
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
					iconVisible = DeviceInfo.drawIcon(graphics, backImage, 219,
							drawY + 2, 24);
				}

				if (cellIndices == levelKeyCodes) {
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
	 * Sets up list mode 2. bossPhase counts the selectable items. When leftActor is false, the
	 * last item gets its top bit set (the same bit drawMenuItems paints with palette 3) and is
	 * left out of the count. items must be non-empty, or index -1 throws.
	 */
	private static void initMenuList(int[] items, int pagef, boolean clearDialog) {
		animFrame = 2;
		gameOver = true;
		menuItemIndexes = items;
		animSpeed = 46;
		hintText = getString(46);
		eventParam = 0;
		bossPhase = items.length;

		// This overwrites the 0 set a few lines above, so eventParam ends up holding the saved
		// record time.
		eventParam = SaveState.savedRecordTime;

		if (!leftActor) {
			menuItemIndexes[bossPhase - 1] |= 0x80000000;
			--bossPhase;
		} else {
			menuItemIndexes[bossPhase - 1] &= 0x7fffffff;
		}

		currentText = hintText;
		sprites[1].setPalette(1);
		// wrapText lays the hint out in a 198 by 320 box. Its first element is multiplied by the
		// line height to give itemHeight, the total height of the wrapped text.
		iconSprite = sprites[1].wrapText(currentText, 198, 320);
		itemHeight = iconSprite[0] * sprites[1].getLineHeight();
		dirty = true;
	}

	/**
	 * Sets up text mode 0: the text id is kept in animSpeed and its string is wrapped like the
	 * other page loaders.
	 */
	private static void loadTextPage(int textFile, boolean clearDialog) {
		flagW = true;
		animFrame = 0;
		gameOver = false;
		animSpeed = textFile;
		hintText = getString(textFile);

		currentText = hintText;
		sprites[1].setPalette(1);
		iconSprite = sprites[1].wrapText(currentText, 198, 320);
		itemHeight = iconSprite[0] * sprites[1].getLineHeight();
		dirty = true;
	}

	/**
	 * Sets up list mode 1 with two entries (bossPhase 2) and keeps mask in eventParam.
	 */
	private static void loadListPage(int listId, int mask, boolean b2) {
		flagW = true;
		animFrame = 1;
		gameOver = false;
		animSpeed = listId;
		hintText = getString(listId);
		eventParam = mask;
		bossPhase = 2;

		currentText = hintText;
		sprites[1].setPalette(1);
		iconSprite = sprites[1].wrapText(currentText, 198, 320);
		itemHeight = iconSprite[0] * sprites[1].getLineHeight();
		dirty = true;

	}

	public static final String getText(int e) {
		return getString(e);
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
				// Types 6 and 28 spawn the player into both currentPanel and Unit.player, so a
				// later such record replaces an earlier one. The player gets flags 64 on layer
				// type 1 levels and 192 otherwise.
				currentPanel = Unit.player = (Player) Player.spawn(type, layer, args);
				if (isStateOne(currentIndex)) {
					currentPanel.setFlags(64);
					continue;
				}
				currentPanel.setFlags(192);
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
	 * When direct is true, pageId is already a track index; otherwise findIndex resolves it, and a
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
		int dialogIndex = direct ? pageId : ScriptTrack.findIndex(pageId);
		if (dialogIndex >= 0) {
			// A boss target that is attacking or stunned is halted before the dialog starts.
			if (currentPanel != null && currentPanel.target != null) {
				if (currentPanel.target.isBossAttacking()
						|| currentPanel.target.isBossStunned()) {
					currentPanel.target.halt();
				}
			}
			activeDialog = new ScriptTrack();
			activeDialog.load(dialogIndex, null);
			activeDialog.start();
		}
	}

	/**
	 * The order matters: commands are flushed and the player is killed before Unit.resetAll. Then,
	 * if bgmData is set, the level data is recreated and the script respawns the player.
	 * restoreState reads currentPanel.posX, so bgmData must contain a type 6 or 28 record.
	 */
	public static void reset() {
		clearPending();
		clearInput();
		if (currentPanel != null) {
			currentPanel.kill();
		}
		Unit.player = null;
		currentPanel = null;
		currentLevel = null;
		activeDialog = null;
		Unit.resetAll();
		if (bgmData != null) {
			loadLevelData();
			runScript(bgmData, 0);
		}
		restoreState(false);
		setState(10);
	}

	/**
	 * Each resource id is loaded once and cached in imageBytes; later calls return immediately.
	 */
	private static void loadResource2(int id) {

		if (imageBytes[id] != null) {
			return;
		}

		imageBytes[id] = MathUtil.loadBytes(id);
	}



	/**
	 * Fills a fixed 200 by 20 red bar at x 20 and the given y.
	 */
	private static void drawErrorBar(int alpha, int y, int h, int padding) {

		graphics.setColor(0xff0000);
		fillRect(20, y, 200, 20);
	}

	private static void checkStatus() {
		// Runs only when nothing is active, no dialog is open and no level is set.
		if (!isActive() && activeDialog == null && currentLevel == null) {
			if (isStateOne(currentIndex)) {
				try {

					if (Sprite2.isChannelActive(0)) {
						return;
					}
				} catch (Exception ignored) {
				}
				// On layer type 1 levels, action 2 is queued whenever channel 0 is idle. If the
				// Sprite2 query throws, the method still queues.
				queueAction(2, false);
			} else {
				// If Sprite2 throws, channel 0 is treated as idle with value 1.
				boolean isActive = false;
				int type = 1;
				try {
					isActive = Sprite2.isChannelActive(0);
					type = Sprite2.getChannelValue(0);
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
					if (isActive && wantType == Sprite2.getChannelValue(0)) {
						return;
					}
				} catch (Exception ignored) {
				}

				// This throttles resends: 31 calls return early, and the 32nd resets bonusCount
				// and queues the wanted value with updateType true.
				if (++bonusCount < 32) {
					return;
				}
				bonusCount = 0;
				queueAction(wantType, true);

			}

		}
	}

	/**
	 * Chooses channel 1 or 2. If channel 1 is idle, channel 1 is used. If only channel 2 is idle,
	 * channel 2 is used. If both are busy, the first itemData byte of each channel's current value
	 * decides, and the new option replaces channel 1 when channel 1's byte is larger. Any
	 * exception flushes all channels instead.
	 */
	public static void selectOption(int optionIndex) {
		if (hasLeftPanel) {
			try {
				if (Sprite2.isChannelActive(1)) {
					int time = Sprite2.getChannelValue(1);
					if (Sprite2.isChannelActive(2)) {
						int time2 = Sprite2.getChannelValue(2);
						if (itemData[time][0] > itemData[time2][0]) {
							sendCommand(1, optionIndex, 1,
									itemData[optionIndex][0]);
						} else {
							sendCommand(2, optionIndex, 1,
									itemData[optionIndex][0]);
						}
					} else {
						sendCommand(2, optionIndex, 1, itemData[optionIndex][0]);
					}
				} else {
					sendCommand(1, optionIndex, 1, itemData[optionIndex][0]);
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
			Sprite2.resetChannel(channel);
			try {
				Thread.sleep(10);
			} catch (Exception ignored) {
			}
		}
		if (!MathUtil.busy) {
			Sprite2.queueCommand(channel, commandId, forceFlag, 100,
					playId);
			Sprite2.flush();
		}
	}

	public static void queueAction(int actionType, boolean updateType) {
		if (centerActive) {
			// updateType true sends forceFlag 0, and false sends 1.
			sendCommand(0, actionType, updateType ? 0 : 1, 0);
		}
	}

	/**
	 * Any non-zero channel also resets channel 2, so flushCommands(1) clears both channels that
	 * selectOption uses.
	 */
	public static void flushCommands(int channel) {
		Sprite2.resetChannel(channel);
		Sprite2.flush();
		if (channel != 0) {
			Sprite2.resetChannel(2);
			Sprite2.flush();
		}
	}

	private static void clearPending() {
		if (centerActive)
			flushCommands(0);
		if (hasLeftPanel)
			flushCommands(1);
	}

	public static void notifySound(int prebake) {
		if (showMenu)
			MathUtil.playSound(prebake);
	}

	/**
	 * layerTypes must be loaded and hold an entry for levelId, or this throws.
	 */
	private static boolean isStateOne(int levelId) {
		return layerTypes[levelId] == 1;
	}


	static boolean isCurrentStateOne() {
		return isStateOne(currentIndex);
	}

	static boolean isCurrentStateTwo() {
		return layerTypes[currentIndex] == 2;
	}

	static boolean isModeTwo() {
		return currentIndex == 2;
	}

	/**
	 * Index 48 counts as special only on levels 0 and 6; the other listed indices always do.
	 */
	private static boolean isSpecialIndex(int idx) {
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
	 * Every one of the 62 flags starts at its isSpecialIndex default. Records in the runScript
	 * format then set flagArray[arg[4]] for every type not listed, and null data keeps the
	 * defaults. A record shorter than 5 values, or an arg[4] of 62 or more, throws and silently
	 * ends parsing.
	 */
	private static void loadFlags(byte[] data) {
		if (flagArray == null)
			flagArray = new boolean[62];
		for (int i = 0; i < 62; i++)
			flagArray[i] = isSpecialIndex(i);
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
						flagArray[arg[4]] = true;
					}
				}
			}
		} catch (Exception ignored) {
		}
	}
	
	private static void clearAll() {
		MathUtil.setScreen(currentIndex + 1);
		
		if (currentPanel != null) {
			currentPanel.kill();
		}
		Unit.player = null;
		currentPanel = null;
		// Clearing bgmData means a later reset skips reloading level data and rerunning the
		// script.
		bgmData = null;
		Unit.resetAll();
		currentLevel = null;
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
		if (isCurrentStateTwo()) {
			experience = 0;
		}
		if (!keepState) {
			highScore = 0;
			lastCount = 0;
		}
		// The camera target and current position both start at the player position minus fixed
		// offsets. After the updateCamera calls, the current position is snapped to the target, so
		// the camera does not ease in.
		cameraTargetX = cameraX2 = ((Unit) currentPanel).posX - 0x7800;
		cameraTargetY = cameraY2 = ((Unit) currentPanel).posY - 0xA000;
		if (!isStateOne(currentIndex)) {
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
		if (!isStateOne(currentIndex)) {
			updateCamera();
		}
		cameraX2 = cameraTargetX;
		cameraY2 = cameraTargetY;
		velocityY = 0;
		velocityX = 0;
		blockFlag = false;
		clearPause();
		Unit.clearFrameState();
		hasSave = false;
		if (sprites[25] != null) {
			sprites[25].flags |= 16384;
		}
		// This is true only on level 4, and then only when no snapshot exists.
		if ((currentIndex == 4 ? 1 : 0) != 0 && !SaveState.isSnapshotted()) {
			chaseFlag = true;
		}
		if ((flagBits & 4) == 0) {
			elapsedB = elapsedA = 0;
			startTime = System.currentTimeMillis();
			if (currentIndex == 0) {
				currentPanel.activeEffect = new Sprite2(sprites[7], 0, 0);
				currentPanel.activeEffect.setValue(132, 1);
			}
		}
		exitLevel(false);
		introAnimation = null;
		SaveState.resetState();
		if (Unit.isRunning()) {
			SaveState.savedLevel = Player.scoreLimit;
		} else {
			SaveState.savedLevel = 0;
		}
	}

	static void loadLevelData() {
		// Each enemyPatterns row has a 4-byte header (byte 0 indexes extraSprites, byte 1 goes to
		// updateEntities) followed by 4-byte groups. For a group whose first byte is 3,
		// Unit.create(8003, {3, 8003, 0, 0, fourth byte}) is called.
		for (int i = 4; i < enemyPatterns[currentIndex].length; i += 4) {
			Unit.create(8000 + enemyPatterns[currentIndex][i],
					new short[] {
							enemyPatterns[currentIndex][i],
							(short) (8000 + enemyPatterns[currentIndex][i]), 0,
							0, enemyPatterns[currentIndex][i + 3] });
		}
		Unit.create(17, new short[] {17, 6021, 0, 0, 59, -1,
				-1, 0, 64, 200, -1, 100, -1, 3});
		if (!isStateOne(currentIndex)) {
			Unit.create(18, new short[] { 18, 6023, 0, 0, 7, -1,
					0, 0, 64, 200, -1, 100, -1 });
			Unit.updateEntities(extraSprites[enemyPatterns[currentIndex][0]],
					enemyPatterns[currentIndex][1]);
		}
		// scoreBase combines the record-time score with the price for slot 0's level, and
		// scoreLimit is 800 plus the bound for slot 2's level.
		Player.scoreBase = Player.scoreTable[SaveState.savedRecordTime]
				+ priceTable[getSlotLevel(0)];
		Player.scoreLimit = 800 + clampBounds[getSlotLevel(2)];
	}

	static boolean canContinue() {
		return SaveState.savedPhase < 16000
				&& Unit.testBits(flagBits, 2);
	}

	/**
	 * Ids start at 100, so id 100 reads index 0, and any id below 100 throws.
	 */
	static final int lookupValue(int levelId) {
		return hitboxSizes[levelId - 100];
	}

	public static void requestPause() {
		// Pause starts when there is no dialog, when continuing is not allowed, or when the dialog
		// has reached position 10. Option 38 is sent only if hasLeftPanel is set.
		if (activeDialog == null || !canContinue()
				|| activeDialog.position >= 10) {
			isScrollingIn = true;
			frameCount = 15;
			selectOption(38);
		}
	}

	public static void resumeFromPause() {
		isScrollingIn = false;
		frameCount = 150;
		selectOption(38);
	}

	public static void clearPause() {
		isScrollingIn = false;
		frameCount = 15;
	}

	public static void clearTimerFlags() {
		chaseFlag = false;
		autoFire = false;
	}

	public static void setChaseFlag() {
		chaseFlag = true;
	}

	public static void resetChase() {
		chaseFlag = false;
		autoFire = false;
		chaseCounter = 0;
	}

	public static void resetHold() {
		holdCounter = 0;
		fadeOut = false;
		autoFire = false;
	}

	public static void setHoldFlag() {
		fadeOut = true;
	}

	public static void clearHold() {
		fadeOut = false;
		autoFire = false;
		holdCounter = 0;
	}

	public static void setBlockFlag() {
		// Repeated calls keep the first blockCounter reset, so the counter is cleared only when
		// the flag turns on.
		if (blockFlag) {
			return;
		}
		blockFlag = true;
		blockCounter = 0;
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

}
