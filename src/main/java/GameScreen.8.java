/**
 * Runs a set of full-screen states: the results sequence, the options, difficulty, level-select
 * and message screens, a sound prompt, and an upgrade board whose tiers are checked by the static
 * upgrade helpers. Each handler takes a phase: 0 sets up on entry, 1 reads input and updates, 2
 * draws, 3 tears down, and the board also takes phase 4. Handlers share static state: menuState
 * and menuFrame, the dialog fields filled when a dialog is answered, the progress bits in
 * progressFlags, and the per-screen arrays introValues and shopState. Before leaving for state 3,
 * a handler sets transitionMode and transitionSpeed first, so that state can use them.
 */
public final class GameScreen extends MathUtil {
    /**
     * Records the state to go back to; the options screen returns to it, and the board screen
     * changes its behaviour when it equals 7.
     */
    private static int previousState;
    public static int currentState;
    public static int nextState;
    private static boolean initialized = false;

    /**
     * Set together with transitionSpeed just before setState(3): mode 1 with speed 10 when going
     * forward, mode 2 or speed 5 when backing out.
     */
    private static int transitionMode;
    private static int transitionSpeed;
    public static final int[] levelItemIds = {238, 239, 240, 241, 242, 243, 244, 245, 246, 247};
    private static int[] headerTextIds = {229, 101, 60};
    public static final int[] stageValues;
    private static int[] difficultyMenu;
    private static int[] menuItems;
    /**
     * Board state, allocated fresh in board phase 0. Index 0 is the selected row (upgrade type)
     * and 1 the column. Index 2 is the score moved in but not yet committed, and 3 marks that this
     * hold has spent score. Index 4 is the input mode, 5 the target row, 7 a redraw flag and 9 the
     * rank before this frame.
     */
    public static int[] shopState;
    /**
     * Entries with the sign bit set are skipped by the level cursor on the continue screen.
     */
    private static int[] levelFlags;
    public static int selectedLevel;
    private static int scrollOffset;
    private static int levelCount;
    private static int visibleRows;
    private static int menuReturnMode;
    /**
     * Set while a dialog or text page is on screen; draw phases skip painting the unit group while
     * it is true.
     */
    public static boolean dialogActive;
    /**
     * Raised when a dialog closes; each handler clears it before reading dialogId and
     * dialogSelection, so an answer is acted on only once.
     */
    private static boolean dialogAnswered;
    private static int dialogType;
    private static int dialogId;
    private static int dialogSelection;
    private static boolean optionsOpen;

    static byte[][] scripts;
    public static boolean optionFlag;
    public static boolean specialEndingSeen;
    private static boolean soundOn;
    private static boolean soundChosen;
    static Player player;
    static int lastLevel;
    static int currentLevel;
    private static int unlockedLevels;
    public static Unit[] units;
    static boolean levelStarted;
    static boolean levelFinished;
    public static int frameCounter;
    private static boolean inputLocked;
    public static boolean demoMode;

    public static final int[] scoreThresholds;
    public static int[] bounds;
    public static int[] statValues;
    public static int frameTime;

    public static boolean[] cheatEnabled;
    private static int introStep;
    /**
     * Results-screen scratch values. Indices 0–3 are the x, y, width and height of the shrinking
     * snapshot. Index 4 is a countdown, 5 the latched key mask, 6 and 7 counters, 9 the level just
     * played and 10 its score.
     */
    private static int[] introValues;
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
    public static boolean optionEnabled;
    /**
     * One row per upgrade type, with three tier costs per row; tiers unlock by cumulative sum, so
     * a row {5,10,20} needs 5, 15 and 35.
     */
    static final short[][] upgradeCosts;
    /**
     * Indexed by getSlotLevel(0), which ranges 0–3, so it is read at up to four positions.
     */
    private static short[] priceTable;
    /**
     * Indexed by getSlotLevel(2), in the range 0–3, and added to the base of 800 for
     * Player.levelLimit.
     */
    private static short[] clampBounds;
    private static short[][] upgradeTextIds;
    public static int progressValue;
    /**
     * Bit 3 is set by the continue screen and stops the results screen from advancing the level.
     * Bit 4 is set when the last level is passed. Bit 5 selects the special ending text on the
     * message screen.
     */
    public static int progressFlags;
    private static boolean resultShown;
    public static Sprite[] sprites;
    private static String messageText;
    private static int menuState;
    private static int menuFrame;

    public static short[] iconSprite;
    /**
     * Tells the board's draw phase to repaint the unit group into the back buffer before drawing
     * the screen image.
     */
    public static boolean dirty;

    /**
     * Results sequence. On entry it scores the level, moves to the next level, stores stars and
     * saves, then snapshots the screen. Each draw frame runs one step of introStep: shrink the
     * snapshot, place health icons, draw stat rows, zoom the star frame, then wait for a key that
     * picks the next state.
     */
    private static void playIntroScreen(int phase) {
        if (phase == 0) {
            setMessage(-2, -1, false);
            clearScene();
            menuState = 1;
            menuFrame = 0;
            introStep = 0;
            introValues = new int[11];
            introValues[4] = 10;
            introValues[5] = 0;
            introValues[0] = 0;
            introValues[1] = 0;
            introValues[9] = currentLevel;
            // Score is computed once here and kept in introValues[10]; only whole thousands go to
            // savedScore, so 12500 adds 12.
            introValues[10] = computeScore();
            SaveState.savedScore += introValues[10] / 1000;
            MathUtil.pressedKeys = 0;
            flushCommands(0);
            queueAction(15, false);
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
            // Bit 3 means the level was chosen from the continue screen, so the level counter is
            // not advanced and the last-level checks are skipped.
            if ((progressFlags & 8) == 0) {
                // Ten levels, 0–9. Finishing level 9 makes 10, which is clamped back to 9 and sets
                // bit 4. Bit 5 and the special ending are set only once, and only when
                // savedRecordTime is 1.
                if (++currentLevel >= 10) {
                    currentLevel = 9;
                    progressFlags |= 1 << 4;
                    if (!specialEndingSeen && SaveState.savedRecordTime == 1) {
                        progressFlags |= 1 << 5;
                        specialEndingSeen = true;
                    }
                    if (SaveState.savedRank == 0) {
                        SaveState.savedRank = 8;
                    }
                }
            }
            int stars = computeStars();
            int savedValue;
            // introValues[9] keeps the level that was just played, because currentLevel may have
            // moved on. A stored value of 0 counts as empty and is always overwritten; otherwise
            // the new stars are written only when they are lower than the stored value.
            if ((savedValue = SaveState.getValue(introValues[9])) == 0 || savedValue > stars) {
                SaveState.setValue(introValues[9], stars);
            }
            SaveState.savePlayerState(true);
            SaveState.saveSettings(true);
        }
        if (phase == 3) {
            SaveState.savePlayerState(true);
            resultShown = false;
            introValues = null;
            screenPixels = null;
            speedX = null;
        }
        if (phase == 1) {
            // Keys are only latched here and acted on in the draw steps. The 32768 key is accepted
            // only once the sequence has reached step 7.
            if (isJustPressed(16416)) {
                introValues[5] = 16416;
            } else if (isJustPressed(32768) && introStep == 7) {
                introValues[5] = 32768;
            } else if (isJustPressed(65536)) {
                introValues[5] = 65536;
            }
        }
        if (phase == 2) {
            // The base image is redrawn every frame, so the animated layer is drawn fresh on top
            // of it each time.
            MathUtil.graphics.drawImage(MathUtil.screenImage, 0, 0, 0);
            switch (introStep) {
                case 0:
                    // The countdown runs from 10 to 0 and shrinks the rectangle toward x16, y84,
                    // 98×115. At a count of 9, the values are dw 127, dh 184, dx 14 and dy 75,
                    // giving x2, y9 and a size of 225×299.
                    introValues[4]--;
                    int dw = 142 * introValues[4] / 10;
                    int dh = 205 * introValues[4] / 10;
                    int dx = 16 * introValues[4] / 10;
                    int dy = 84 * introValues[4] / 10;
                    if (introValues[4] == 0) {
                        introValues[0] = 16;
                        introValues[1] = 84;
                        introValues[2] = 98;
                        introValues[3] = 115;
                        introValues[7] = 0;
                        introStep = 1;
                    } else {
                        introValues[0] = 16 - dx;
                        introValues[1] = 84 - dy;
                        introValues[2] = 98 + dw;
                        introValues[3] = 115 + dh;
                    }
                    int area = introValues[2] * introValues[3];
                    speedX = null;
                    speedX = new int[area];
                    scaleImage(screenPixels, speedX, 240, 320, introValues[2], introValues[3]);
                    MathUtil.drawPixels(MathUtil.graphics, speedX, 0, introValues[2], introValues[0], introValues[1], introValues[2], introValues[3], true);
                    // On the last frame the shrunk image is also written into the back buffer, so
                    // it stays under later steps.
                    if (introValues[4] == 0) {
                        MathUtil.drawPixels(MathUtil.bufferGraphics, speedX, 0, introValues[2], introValues[0], introValues[1], introValues[2], introValues[3], true);
                    }
                    break;

                case 1:
                    // One health icon per frame, 34 px apart starting at x136 (136, 170, 204…).
                    // When savedHealth is 0, nothing is drawn and the step moves on after one
                    // frame.
                    int slotX = 136 + introValues[7] * 34;
                    if (introValues[7] < SaveState.savedHealth) {
                        sprites[55].drawFrame(MathUtil.bufferGraphics, 10, 0, slotX, 146, 0);
                    }
                    introValues[7]++;
                    if (introValues[7] >= SaveState.savedHealth) {
                        introValues[4] = 6;
                        introStep = 2;
                    }
                    break;

                case 2:
                    // A skip key during the stat rows jumps to step 3, which calls drawStatRow
                    // with true instead of false.
                    if (introValues[5] == 16416 || introValues[5] == 65536) {
                        introStep = 3;
                        selectOption(33);
                        return;
                    }
                    if (drawStatRow(false)) {
                        introValues[4] = 6;
                        introStep = 4;
                    }
                    break;

                case 3:
                    if (drawStatRow(true)) {
                        introValues[4] = 6;
                        introStep = 4;
                    }
                    break;

                case 4:
                    // The countdown runs 6 to 0, and at each count the star frame is drawn scaled.
                    // At 6 the values are size 2200, x −45 and y 5; at 0 they are size 100, x45
                    // and y275, where the frame is also written into the buffer.
                    int step = introValues[4];
                    int sizeA = 100 + step * 350;
                    int posA = 45 - step * 15;
                    int posB = 275 - step * 45;
                    int stars = computeStars();
                    sprites[55].drawScaledFrame(MathUtil.graphics, stars, 0, posA, posB, 0, sizeA);
                    if (introValues[4] == 0) {
                        selectOption(37);
                        introValues[6] = 0;
                        introValues[7] = 0;
                        // A latched 16416 is cleared so the key that skipped the animation is not
                        // reused. A latched 65536 is kept, so a back press made earlier still
                        // applies in step 7.
                        introValues[5] = introValues[5] == 16416 ? 0 : introValues[5];
                        introStep = 7;
                        sprites[55].drawScaledFrame(MathUtil.bufferGraphics, stars, 0, posA, posB, 0, sizeA);
                        break;
                    }
                    introValues[4]--;
                    break;

                case 7:
                    if ((progressFlags & 8) == 0) {
                        setMessage(-2, -2, false);
                    }
                    // Continue is honoured only when the level was not picked from the continue
                    // screen. A non-zero savedRank sends play to state 20; otherwise it goes
                    // through the forward transition to state 3.
                    if (introValues[5] == 32768 && (progressFlags & 8) == 0) {
                        selectOption(33);
                        if (SaveState.savedRank != 0) {
                            setState(20);
                            break;
                        }
                        transitionSpeed = 10;
                        transitionMode = 1;
                        setState(3);
                        break;
                    } else if (introValues[5] == 65536) {
                        selectOption(33);
                        transitionMode = 2;
                        transitionSpeed = 5;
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
    private static void handleOptionsScreen(int phase) {
        if (phase == 0) {
            setMessage(-1, -1, false);
            showDialog(232, optionEnabled ? 1 : 0, false);
            dialogActive = true;
            optionsOpen = true;
            menuState = 1;
            menuFrame = 0;
        }
        if (phase == 1 && dialogAnswered) {
            dialogAnswered = false;
            if (dialogId == 232) {
                // Only selection 1 turns the option on; any other answer turns it off.
                if (dialogSelection == 1) {
                    optionEnabled = true;
                } else {
                    optionEnabled = false;
                }
                // Selection 3 returns without saving; every other answer saves player state first.
                if (dialogSelection == 3) {
                    menuReturnMode = 4;
                    setState(previousState);
                } else {
                    SaveState.savePlayerState(true);
                    menuReturnMode = 4;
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
     * other selection is stored as savedRecordTime, which later indexes Player.baseMoveTimers and
     * picks the ending text.
     */
    private static void handleShopScreen(int phase) {
        if (phase == 0) {
            setMessage(-1, -1, false);
            initMenuList(difficultyMenu, 46, true);
            dialogActive = true;
            menuState = 1;
            menuFrame = 0;
        }
        if (phase == 1 && dialogAnswered) {
            dialogAnswered = false;
            if (dialogId == 46) {
                if (dialogSelection == 3) {
                    menuReturnMode = 4;
                    setState(5);
                } else {
                    SaveState.savedRecordTime = dialogSelection;
                    SaveState.savePlayerState(true);
                    menuReturnMode = 1;
                    transitionSpeed = 10;
                    transitionMode = 1;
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
    private static void handleContinueScreen(int phase) {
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
                Object tmp = null;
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
                    removeItem(levelItemIds[idx], false);
                }
            }
            menuState = 1;
            menuFrame = 0;
            dirty = true;
            selectedLevel = -1;
            // advance to the first level that is not flagged as locked
            do {
                if (++selectedLevel > scrollOffset + visibleRows - 1) {
                    scrollOffset++;
                }
                if (selectedLevel == levelCount) {
                    selectedLevel = 0;
                    scrollOffset = 0;
                }
            } while ((levelFlags[selectedLevel] & 0x80000000) == Integer.MIN_VALUE);
            progressFlags |= 1 << 3;
            // Keeps the level that was current on entry before a selection overwrites
            // currentLevel.
            lastLevel = currentLevel;
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                menuFrame = 0;
                menuState = 1;
            }
            Unit.renderGroup(1);
            // Confirm starts the highlighted level through the forward transition to state 3.
            if (isJustPressed(49184)) {
                selectOption(33);
                currentLevel = selectedLevel;
                menuReturnMode = 1;
                transitionSpeed = 10;
                transitionMode = 1;
                setState(3);
            } else if (isJustPressed(65536)) {
                selectOption(33);
                menuReturnMode = 4;
                transitionSpeed = 5;
            } else {
                moveCursor();
            }
            updateSlide(true);
        }
        if (phase == 2 && !dialogActive) {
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
     * amount is added only for the row under the cursor, so shopState must already be allocated.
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
    private void handleBoardScreen(int phase) {
        if (phase == 0) {
            // Entered from state 7, the board changes its message, skips saving on exit, and
            // returns to state 7 with the back key.
            if (previousState == 7) {
                setMessage(-2, -1, false);
            } else {
                setMessage(-1, -2, false);
            }
            flushCommands(0);
            Unit.clearGroup(1);
            runScript(scripts[8], 1);
            menuState = 1;
            menuFrame = 0;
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
                menuFrame = 0;
                menuState = 1;
                // A type-0 dialog applies the bonus of the current tier directly: move time for
                // row 0, level for row 2. The limits are then rebuilt from the tier levels.
                if (dialogType == 0) {
                    if (shopState[0] == 0) {
                        player.moveTimer += priceTable[getSlotLevel(0)];
                        Player.moveTimerLimit = Player.baseMoveTimers[SaveState.savedRecordTime] + priceTable[getSlotLevel(0)];
                    } else if (shopState[0] == 2) {
                        SaveState.savedLevel += clampBounds[getSlotLevel(2)];
                        Player.levelLimit = 800 + clampBounds[getSlotLevel(2)];
                    }
                    Player.moveTimerLimit = Player.baseMoveTimers[SaveState.savedRecordTime] + priceTable[getSlotLevel(0)];
                    Player.levelLimit = 800 + clampBounds[getSlotLevel(2)];
                    return;
                }
                // Selection 1 commits the pending amount to saved progress; any other answer
                // returns it to savedScore. Either way the pending amount and the hold flag are
                // cleared.
                if (dialogId == 284 || dialogId == 309) {
                    if (dialogSelection == 1) {
                        SaveState.addProgress(shopState[0], shopState[2]);
                    } else {
                        SaveState.savedScore += shopState[2];
                    }
                    shopState[2] = 0;
                    shopState[3] = 0;
                    int slot;
                    // When the committed stock lands exactly on a tier boundary, that tier's text
                    // page is shown.
                    if (dialogSelection == 1 && (slot = findSlotIndex(shopState[0])) != -1) {
                        loadTextPage(upgradeTextIds[shopState[0]][slot], false);
                        dialogActive = true;
                        menuState = 1;
                        menuFrame = 0;
                    }
                    Player.moveTimerLimit = Player.baseMoveTimers[SaveState.savedRecordTime] + priceTable[getSlotLevel(0)];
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
                                selectOption(32);
                                clearInput();
                                int[] arr = shopState;
                                arr[1]--;
                                int[] arr2 = shopState;
                                // Wraps after the decrement; column 0 becomes −1 and then 2.
                                arr2[1] = (shopState[1] + 3) % 3;
                                shopState[7] = 1;
                                dirty = true;
                            } else if (isJustPressed(8256)) {
                                selectOption(32);
                                clearInput();
                                shopState[1]++;
                                shopState[1] %= 3;
                                shopState[7] = 1;
                                dirty = true;
                            } else if (isJustPressed(1028)) {
                                selectOption(32);
                                clearInput();
                                shopState[5] = shopState[0];
                                shopState[5]--;
                                shopState[5] = (shopState[5] + 3) % 3;
                                shopState[4] = 1;
                                shopState[7] = 1;
                                dirty = true;
                            } else if (isJustPressed(2304)) {
                                selectOption(32);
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
                            if ((remaining = (cumulative = getCumulativeCost(shopState[0])) - stock) <= 0 || (SaveState.savedScore <= 0 && shopState[3] != 1) || isAllUnlocked(shopState[0])) {
                                break shop;
                            }
                            // On release with something pending, dialog 284 asks whether to
                            // commit.
                            if (released) {
                                if (shopState[2] > 0) {
                                    showDialog(284, 0, false);
                                    dialogActive = true;
                                    menuState = 1;
                                    menuFrame = 0;
                                }
                                break shop;
                            }
                            if (SaveState.savedScore > 0) {
                                // The increment is undone when the stock read before it already
                                // exceeds the row's total cost. Score is not deducted while
                                // cheatEnabled[13] is set.
                                shopState[2]++;
                                if (stock > cost) {
                                    shopState[2]--;
                                    break shop;
                                }
                                if (!cheatEnabled[13]) {
                                    SaveState.savedScore--;
                                }
                                remaining--;
                                shopState[3] = 1;
                                // Reaching the next tier's cost opens a confirm dialog
                                // immediately: 309 normally, or 284 when the row × 3 + slot code
                                // is 8.
                                if (remaining == 0) {
                                    int code;
                                    if ((code = shopState[0] * 3 + findSlotIndex(shopState[0])) != 8) {
                                        showDialog(309, 0, false);
                                    } else {
                                        showDialog(284, 0, false);
                                    }
                                    dialogActive = true;
                                    menuState = 1;
                                    menuFrame = 0;
                                    clearInput();
                                }
                            }
                            dirty = true;
                        }
                        shopState[9] = SaveState.savedRank;
                        // Rank becomes row × 3 + column when the third column of the row is
                        // unlocked, or when the bonus is unlocked and the cursor is on index 8. A
                        // change in rank plays option 33.
                        if (shopState[1] == 2 && isUnlockedAt(shopState[0], shopState[1]) || SaveState.bonusUnlocked && shopState[0] * 3 + shopState[1] == 8) {
                            SaveState.savedRank = shopState[0] * 3 + shopState[1];
                        }
                        if (shopState[9] != SaveState.savedRank) {
                            selectOption(33);
                        }
                    }
                }
                if (previousState == 7) {
                    if (shopState[2] == 0 && isJustPressed(65536)) {
                        selectOption(33);
                        setState(previousState);
                    }
                    setMessage(shopState[2] != 0 ? -1 : -2, -1, false);
                } else if (isJustPressed(32768)) {
                    selectOption(33);
                    if ((progressFlags & 1 << 4) == 0) {
                        transitionSpeed = 10;
                        transitionMode = 1;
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
                if (!dialogActive) {
                    MathUtil.graphics = MathUtil.bufferGraphics;
                    Unit.paintGroup(1);
                    MathUtil.graphics = null;
                    Object tmp = null;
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
     * savedRecordTime, starting at 330. Confirm moves on to state 12.
     */
    private static void handleMessageScreen(int phase) {
        if (phase == 0) {
            setMessage(-1, -1, false);
            if ((progressFlags & 1 << 5) != 0) {
                int textId = 106;
                messageText = MathUtil.getText(106);
            } else {
                int textId;
                messageText = MathUtil.getText(textId = 330 + SaveState.savedRecordTime);
            }
            // The wrap result is kept in iconSprite and passed back in when the text is drawn,
            // with the width 20 px under the screen width.
            iconSprite = sprites[1].wrapText(messageText, MathUtil.screenWidth - 20, 0);

            menuState = 0;
            flushCommands(0);
        }
        if (phase == 1 && isJustPressed(16416)) {
            selectOption(33);
            setState(12);
        }
        if (phase == 2) {
            MathUtil.graphics.setColor(0);
            MathUtil.fillArea(0, 0, MathUtil.screenWidth, MathUtil.screenHeight);
            sprites[1].setPalette(0);
            sprites[1].drawWrappedText(MathUtil.graphics, messageText, iconSprite, MathUtil.screenWidth >> 1, MathUtil.screenHeight >> 1, 0, 999, 17);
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
    private static void handleAboutScreen(int phase) {
        if (phase == 0) {
            setMessage(-1, -1, false);
            showDialog(28, 1, false);
            dialogActive = true;
            menuState = 1;
            menuFrame = 0;
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                if (dialogId == 28) {
                    if (dialogSelection == 1) {
                        soundChosen = true;
                        soundOn = true;
                    } else {
                        soundChosen = false;
                        soundOn = false;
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
}
