/*
 * Static state and phase-driven handlers for several menu-style screens: a main menu, a scrolling
 * text screen, a level-select list and a results tally, plus camera smoothing and score helpers.
 * Each screen handler takes a phase: 0 builds the screen (items, script, cursor), 1 reads input
 * and updates, 2 paints, and 3 tears down, so phase 0 must run before 1 and 2. All state is static
 * and shared: cursor, pageStart, entryCount and itemFlags describe the current item list, and
 * dirty forces the off-screen buffer to be repainted. When active is set, phase 1 acts on the
 * stored animSpeed and eventParam results instead of reading keys. The camera methods move
 * cameraX2/cameraY2 toward cameraTargetX/cameraTargetY through velocityX/velocityY, and the score
 * helpers turn SaveState fields into the tally rows.
 */
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends MathUtil
{
  private static int currentScreen;
  public static int selectedIndex;
  private static int itemCount;
  private static int bonusTimer;
  private static int comboCount;
  private static boolean dialogFlag;
  private static boolean finished;
  /**
   * Item ids given to setItems for the main menu; phase 1 of updateMainMenu compares each masked
   * itemFlags entry against these values.
   */
  public static final int[] effectIds = {105, 100, 269, 101, 70, 60, 333};
  /**
   * Item ids for the level-select list (229, 101, 60), not colours; phase 1 of updateLevelSelect
   * dispatches on them.
   */
  private static int[] colorPalette = { 229, 101, 60 };
  private static int[] colOffsets;
  public static int[] cellIndices;
  /**
   * Low 28 bits (mask 0xFFFFFFF) hold an entry's item id; entries with the top bit set are skipped
   * by the initial cursor search in updateLevelSelect.
   */
  private static int[] itemFlags;
  public static int cursor;
  private static int pageStart;
  private static int entryCount;
  private static int pageSize;
  private static int actionType;
  private static boolean flagW;
  public static boolean isFinished;
  private static boolean active;
  private static int animSpeed;
  private static int eventParam;
  static byte[][] imageBytes;
  public static boolean debugMode;
  static Player currentPanel;
  static int currentIndex;
  static boolean fadeOut2;
  private static boolean blockFlag;
  public static int introPhase;
  public static int[] bounds;
  public static int cameraX2;
  public static int cameraY2;
  private static int cameraTargetX;
  private static int cameraTargetY;
  private static int velocityX;
  private static int velocityY;
  public static int credits;
  public static int extraCount;
  /**
   * Tally state read by drawStatRow and computeStars: index 7 is the counting value, 8 the current
   * row, 9 the damageTable row and 10 an amount added to savedLives after dividing by 1000.
   */
  private static int[] animState;
  /**
   * One flag word per tally row: the low 28 bits are the text id that chooses the row's value, and
   * bit 0x20000000 selects palette 4.
   */
  private static int[] itemFlags2;
  /**
   * Per-index limit in minutes; computeScore subtracts 1000 for each minute over it.
   */
  private static short[] hpTable;
  /**
   * Score thresholds per row, tried at columns 0 to 2 by computeStars.
   */
  private static short[][] damageTable;
  static final short[][] levelCosts;
  public static int coinRate;
  private static boolean inGame;
  public static Sprite[] sprites;
  private static String currentText;
  private static int menuMode;
  private static int drawMode;
  public static short[] iconSprite;
  public static boolean dirty;
  private static int bestTime;






  /**
   * Keeps scroll only when it has the same sign as dir, otherwise restarts from 0, then adds 512
   * toward dir and caps the magnitude at 5120. Example: scroll 4800, dir 1 gives 5312, capped to
   * 5120.
   */
  private static int clampScrollX(int scroll, int dir, int extra1, int extra2)
  {
    scroll = (MathUtil.sameSign(scroll, dir) ? scroll : 0) + (dir < 0 ? -512 : 512);

    if (Math.abs(scroll) > 5120) {
      scroll = scroll < 0 ? -5120 : 5120;
    }
    return scroll;
  }

  private static int clampScrollY(int scroll, int dir, int extra1, int extra2)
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
  private static void updateCamera2() {
    int dx = cameraTargetX - cameraX2;
    int dy = cameraTargetY - cameraY2;

    if (Unit.cameraLocked)
    {
      velocityX = (currentPanel.getAnimationId() == 285 ? dx : dx / 3);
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
    if (currentPanel.cameraFollow) {
      int dx2 = cameraTargetX - cameraX2; int dy2 = cameraTargetY - cameraY2;
      if ((Math.abs(dx2) <= 10) && (Math.abs(dy2) <= 5))
        currentPanel.cameraFollow = false;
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
    if ((currentPanel.states[27] == 0) && (currentPanel.hitBox[0] > bounds[0]) && (currentPanel.hitBox[2] < bounds[2]) && (currentPanel.hitBox[1] > bounds[1]) && (currentPanel.hitBox[3] < bounds[3]) && ((!isHeld(16350)) || ((dx == 0) && (dy == 0)))) {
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
    // flagged 131072 together with the unit in the next slot, and those pointing further down
    // shift by one to match the shortened list.
    for (int i = 0; i < Unit.deathTimer; i++) {
      le = Unit.activeUnits[i];
      if (le.kind == 42)
      {
        if (le.stats[8] == idx) {
          le.setFlag(131072);
          Unit.activeUnits[(i + 1)].setFlag(131072);
        } else if (le.stats[8] > idx) {
          le.stats[8] -= 1;
        }
      }
    }
    Unit.compactTertiary();
  }

  private void updateMainMenu(int action) {
    if (action == 0) {
      exitLevel(false);

      setItems(2, effectIds, 9);

      Unit.clearGroup(1);
      runScript(imageBytes[2], 1);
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
      // Remembers the active Sprite2 id unless returning from screen 6; id 16 is stored as -1,
      // meaning nothing to queue on exit.
      if ((currentScreen != 6) && (Sprite2.isActive(0))) {
        bestTime = Sprite2.getActiveId(0);
        if (bestTime == 16) {
          bestTime = -1;
        }
      }
      flushCommands(0);
      clearInput();
      menuMode = 1;
      drawMode = 0;
      dirty = true;
      // Restores the row saved by phase 3 so reopening the menu returns to the same entry.
      if (colOffsets[2] != 0) {
        cursor = colOffsets[2];
      }
    }
    if (action == 3) {
      inGame = false;

      Unit.clearGroup(1);
      if (Unit.firstUnit != null) {
        runScript(imageBytes[Unit.firstUnit.stats[14]], 1);
      }
      // On leaving with selectedIndex 10 the remembered id is queued and the saved row is cleared;
      // otherwise the cursor row is kept in colOffsets[2].
      if ((selectedIndex == 10) && (bestTime != -1)) {
        queueAction(bestTime, (bestTime <= 3) || (bestTime >= 18));
      }
      if (selectedIndex == 10)
        colOffsets[2] = 0;
      else {
        colOffsets[2] = cursor;
      }
    }
    if (action == 1) {
      if (active) {
        active = false;
        drawMode = 0;
        menuMode = 1;
        // Acts only when eventParam is 1: result 103 saves settings and moves to state 3, 102
        // resets, and 39 saves player state and settings and sets nextState to -1.
        if ((animSpeed == 103) && (eventParam == 1)) {
          SaveState.saveSettings(true);
          itemCount = 2;
          bonusTimer = 5;
          setState(3);
        }
        else if ((animSpeed == 102) && (eventParam == 1)) {
          reset();
        }
        else if ((animSpeed == 39) && (eventParam == 1)) {
          SaveState.savePlayerState(true); SaveState.saveSettings(true);
          MathUtil.nextState = -1;
        }
      }
      else {
        Unit.renderGroup(1);
        moveCursor();
        if (isJustPressed(49184)) {
          selectOption(33);
          if ((itemFlags[cursor] & 0xFFFFFFF) == 100) {
            actionType = 4;
            bonusTimer = 10;
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 101) {
            actionType = 2;
            loadListPage(102, 0, false);
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 70) {
            actionType = 4;
            bonusTimer = 6;
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 71) {
            actionType = 4;
            bonusTimer = 11;
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 60) {
            actionType = 2;
            loadListPage(103, 0, false);
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 105) {
            // The game is paused before the platform request; debugMode is set and settings saved
            // only if the request does not throw, and an exception just leaves the menu as it was.
            MathUtil.pauseGame();
            try {
              String url = ((MIDlet)GloftTASM.instance).getAppProperty("URL-SUPPORT");
              if (url != null) MathUtil.midlet.platformRequest(url);
              debugMode = true;
              SaveState.saveSettings(true);
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
          else if ((itemFlags[cursor] & 0xFFFFFFF) == 333) {
            actionType = 2;
            loadListPage(39, 0, false);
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
        if (!isFinished) {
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
      if ((!isFinished) && (Unit.activeUnit != null) && (Unit.activeUnit.kind == 1))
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

  private static void updateMessageScreen(int phase)
  {
    if (phase == 0) {
      setMessage(currentScreen == 21 ? 5 : -2, -1, false);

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

      iconSprite = sprites[1].wrapText(currentText, MathUtil.screenWidth - 30, 0);
      // comboCount is the text's scroll position, starting at the screen height so the text enters
      // from below.
      comboCount = MathUtil.screenHeight;
      menuMode = 0;

      if (currentScreen == 21) {
        queueAction(18, true);
      }
    }
    if (phase == 1) {
      int step = 2;
      // limit is the full height of the wrapped text in pixels (line count in iconSprite[0] times
      // line height).
      int limit = iconSprite[0] * sprites[1].getLineHeight();

      if (isJustPressed(65536)) {
        // On screen 21, a press before the end jumps the scroll to -limit - 1.5 × screenHeight,
        // within 30 pixels of the stop point, so the end prompt follows within a few frames;
        // without DeviceInfo it moves to state 3 instead.
        if (currentScreen == 21) {
          if (menuMode != 1) {
            selectOption(33);
            if (DeviceInfo.isAvailable()) {
              comboCount = (-limit - MathUtil.screenHeight * 3 / 2);
              setMessage(-1, -1, false);
            } else {
              itemCount = 2;
              bonusTimer = 5;
              setState(3);
            }
          }
        } else {
          selectOption(33);
          setState(6);
        }
      } else if ((menuMode == 1) && (isJustPressed(16416)) && (currentScreen == 21)) {
        selectOption(33);
        if (DeviceInfo.isAvailable()) {
          setState(13);
        } else {
          itemCount = 2;
          bonusTimer = 5;
          setState(3);
        }
      } else if ((isJustPressed(2304)) || (isHeld(2304))) {
        if (isJustPressed(2304)) selectOption(32);
        step *= 2;
      } else if ((isHeld(1028)) || (isJustPressed(1028))) {
        if (isJustPressed(1028)) selectOption(32);
        step = 1;
      }
      // Scrolls until the text is above the view. Example: 20 lines of 12 px (limit 240) on a
      // 320-pixel screen stop at -750; other screens then restart at the bottom, while screen 21
      // sets menuMode 1 and waits for a key.
      if (comboCount > -limit - MathUtil.screenHeight * 3 / 2 - 30)
        comboCount -= step;
      else if (currentScreen != 21)
        comboCount = MathUtil.screenHeight;
      else
        menuMode = 1;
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
      sprites[1].drawWrappedText(MathUtil.graphics, currentText, iconSprite, MathUtil.screenWidth >> 1, comboCount, 0, 999, 17);
      MathUtil.graphics.setClip(0, 0, 240, 320);
      MathUtil.fillGradient(0, MathUtil.screenHeight >> 1, MathUtil.screenWidth, MathUtil.screenHeight >> 1, -16777216, 
        0, 16);

      if ((menuMode == 1) && (currentScreen == 21)) {
        setMessage(-1, -1, false);

        if (DeviceInfo.isAvailable()) {
          String text = MathUtil.getText(322);
          sprites[1].setPalette(5);
          iconSprite = sprites[1].wrapText(text, MathUtil.screenWidth - 30, 0);
          sprites[1].drawWrappedText(MathUtil.graphics, text, iconSprite, MathUtil.screenWidth >> 1, 160, 0, 999, 3);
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

  private static void updateLevelSelect(int phase) {
    if (phase == 0) {
      setItems(2, colorPalette, 9);

      Unit.clearGroup(1);
      runScript(imageBytes[7], 1);

      if (!SaveState.isSnapshotted()) {
        removeItem(229, false);
      }
      setMessage(-1, -2, false);
      menuMode = 1;
      drawMode = 0;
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

      while ((itemFlags[cursor] & 0x80000000) == -2147483648);

      queueAction(17, false);
      dirty = true;
    }
    if (phase == 3) {
      inGame = false;

      Unit.clearGroup(1);
    }
    if (phase == 1) {
      if (active) {
        active = false;
        drawMode = 0;
        menuMode = 1;

        // Acts only when eventParam is 1 for list 41: item 101 resets, and item 60 moves to state
        // 3.
        if ((animSpeed == 41) && (eventParam == 1)) {
          if ((itemFlags[cursor] & 0xFFFFFFF) == 101) {
            reset();
          } else if ((itemFlags[cursor] & 0xFFFFFFF) == 60) {
            itemCount = 2;
            bonusTimer = 5;
            setState(3);
          }
        }
      }
      else {
        Unit.renderGroup(1);
        moveCursor();
        if (isJustPressed(49184)) {
          selectOption(33);
          // Item 229 switches to state 10 before restoring the snapshot; any other item opens list
          // 41 and waits for its result through the active branch.
          if ((itemFlags[cursor] & 0xFFFFFFF) == 229) {
            actionType = 4;
            setState(10);
            SaveState.restore();
          } else {
            loadListPage(41, 0, false);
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
      if ((!isFinished) && (Unit.activeUnit != null) && (Unit.activeUnit.kind == 1))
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
    // Play time in whole minutes from savedPhase milliseconds.
    int time = SaveState.savedPhase / 1000 / 60;
    int score;

    if (isStateOne(currentIndex)) {
      score = SaveState.savedLives * 10 + SaveState.savedHealth * 1000 - SaveState.turnCount * 1000;
    } else {
      // Example: lives 50, health 3, tickCounter 2, savedTime 400 and turnCount 1 give 500 + 3000
      // + 200 + 400 - 1000 = 3100; with 7 minutes against an hpTable limit of 5 it drops by 2000
      // to 1100.
      score = SaveState.savedLives * 10 + 
        SaveState.savedHealth * 1000 + 
        SaveState.tickCounter * 100 + 
        SaveState.savedTime - SaveState.turnCount * 1000;
      if (time > hpTable[currentIndex]) {
        score -= (time - hpTable[currentIndex]) * 1000;
      }
    }
    // Negative totals are clamped to 0.
    return score > 0 ? score : 0;
  }

  /**
   * Formats savedPhase milliseconds as minutes and two-digit seconds; 65000 gives "1:05".
   */
  private static String formatTime()
  {
    int totalSeconds = SaveState.savedPhase / 1000;
    int minutes = totalSeconds / 60;
    int seconds = totalSeconds % 60;

    if (seconds < 10) {
      return new StringBuffer().append(minutes).append(":0").append(seconds).toString();
    }
    return new StringBuffer().append(minutes).append(":").append(seconds).toString();
  }

  /**
   * Returns 2 plus the first column whose threshold the score meets, so 2 to 5, where 5 means no
   * threshold was met. Column 0 counts only when turnCount is 0 or less and savedHealth is at
   * least 3. Example: score 3100 with thresholds {5000, 3000, 1000} and turnCount 1 skips column
   * 0, meets column 1 and returns 3.
   */
  private static int computeStars()
  {
    int score = computeScore();
    int stars = 0;
    while (stars < 3)
    {
      if ((stars != 0) || ((SaveState.turnCount <= 0) && (SaveState.savedHealth >= 3))) {
        if (score >= damageTable[animState[9]][stars]) {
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
   * Returns true once every row in itemFlags2 is done.
   */
  private static boolean drawStatRow(boolean instant)
  {
    int i = animState[8];
    int key = itemFlags2[i] & 0xFFFFFFF;
    int value = animState[7];
    boolean increment = false;
    String text = null;
    int maxValue = -1;

    switch (key)
    {
    case 262:
      maxValue = SaveState.turnCount;
      text = MathUtil.formatNumber(instant ? maxValue : value >= maxValue ? maxValue : value, coinRate);
      break;
    case 265:
      text = MathUtil.formatNumber(computeScore(), coinRate);
      // Score and time rows are always shown in full, so they finish in a single call.
      instant = true;
      break;
    case 264:
      text = formatTime();
      instant = true;
      break;
    case 295:
      maxValue = SaveState.savedTime;
      text = MathUtil.formatNumber(instant ? maxValue : value >= maxValue ? maxValue : value, coinRate);
      break;
    case 263:
      maxValue = SaveState.savedLives + animState[10] / 1000;
      text = MathUtil.formatNumber(instant ? maxValue : value >= maxValue ? maxValue : value, coinRate);
      break;
    case 261:
      maxValue = SaveState.tickCounter;
      text = MathUtil.formatNumber(instant ? maxValue : value >= maxValue ? maxValue : value, coinRate);
    }

    // Example: with turnCount 3 the row shows 0, 1, 2 and then 3, finishing on its fourth call,
    // which resets the counter and advances the row.
    if ((value < maxValue) && (!instant))
      animState[7] += 1;
    else {
      animState[7] = 0;
      increment = true;
      animState[8] += 1;
    }
    int y = 216 + i * 12;

    if ((itemFlags2[i] & 0x20000000) != 0) {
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

    if (animState[8] >= itemFlags2.length)
      return true;
    return false;
  }
}
