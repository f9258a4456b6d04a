/*
 * Builds per-id sprites on demand, loads and unloads sounds from per-id request bits, and runs a
 * paged menu with a sliding panel. setItems must run before the menu methods, because it fills
 * itemFlags and sets entryCount, which every later loop relies on. Each item word keeps its id in
 * the low 28 bits; bit 31 marks an entry that the cursor skips and that is drawn with frame 3, and
 * bit 29 switches its drawing to frame 4. moveCursor and updateSlide change cursor, pageStart and
 * drawMode and set dirty, and paintItems then draws the visible window from that shared state.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MathUtil {

  /**
   * Read only by moveCursor, where the values 5 and 7 turn on the jump handling for key masks
   * 0x1010 and 0x2040.
   */
  public static int           scrollOffset;
  private static boolean      flagR;
  private static boolean      flagS;
  private static int          bonusTimer;
  /**
   * Per-sound request bits read by updateSound; requestSound writes exactly 1 here, replacing any
   * other bits.
   */
  private static byte[]       levelData;
  /**
   * Also works as a marker: activateItem checks whether cellIndices is this very array instance,
   * not whether the contents are equal.
   */
  public static final int[]   SOFT_KEY_CODES = {
    0x010b, 0x003e, 0x010c, 0x003f, 0x0042, 0x0045, 0x004b
  };
  /**
   * Indexed by the menuId given to setItems to pick the starting cursor row.
   */
  private static int[]        colOffsets;
  /**
   * Holds the same array passed to setItems, not a copy; the flag bits are kept in itemFlags
   * instead.
   */
  public static int[]         cellIndices;
  /**
   * Working copy of the menu items plus their flag bits; it must be at least as long as any list
   * passed to setItems.
   */
  private static int[]        itemFlags;
  public static int           cursor;
  /**
   * Index of the first visible row; the window covers pageStart to pageStart + pageSize - 1.
   */
  private static int          pageStart;
  private static int          entryCount;
  private static int          pageSize;
  /**
   * A nonzero value starts a slide-out in updateSlide, and its value picks what happens when
   * drawMode reaches 0.
   */
  private static int          actionType;
  private static boolean      flagW;
  public static boolean       isFinished;
  public static boolean       isInitialized;
  private static boolean      hasLeftPanel;
  public static boolean       showMenu;
  private static boolean      centerActive;
  /**
   * Per sound id: element [1] is the loop count passed to SoundManager.load, and element [2] equal
   * to 1 becomes its boolean argument.
   */
  private static byte[][]     itemData;
  static int                  currentIndex;
  /**
   * initSprite only builds a sprite whose entry here is true.
   */
  private static boolean[]    flagArray;
  private static boolean      blockFlag;
  public static int           flagBits;
  /**
   * Lazily filled cache indexed by sprite id; an entry stays null until initSprite builds it.
   */
  public static Sprite[]      sprites;
  /**
   * Slide direction: positive means sliding in, negative means sliding out, 0 means idle.
   */
  private static int          menuMode;
  /**
   * Slide progress, kept between 0 and 300 by updateSlide.
   */
  private static int          drawMode;
  public static boolean       dirty;

  /**
   * Builds sprites[id] at most once, and only while it is null and flagArray[id] is set. Every id
   * shares one 11000-byte buffer on Sprite, which is created on the first build. Each id then
   * takes a fixed path: palette tweaks, frame or animation setup, and either buildImages followed
   * by dropping rawData, or prepare, which keeps rawData.
   */
  private static void initSprite(int id) {
    if (sprites[id] == null && flagArray[id]) {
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
          sprites[id] = createSprite(id, 1, false, false);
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
              if (isAltStage()) {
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
          sprites[id] = createSprite(id, 1, false, false);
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
          sprites[id] = createSprite(id, 1, false, false);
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
          sprites[id] = createSprite(id, 1, false, false);
          // Ids 19 and 27 only fix the first palette of set 0, not every palette as the other
          // cases do.
          for (int i = 0; i < sprites[id].palettes[0][0].length; i++) {
            if ((sprites[id].palettes[0][0][i] & 0xffffff) == 0) {
              sprites[id].palettes[0][0][i] = Integer.MIN_VALUE;
            }
          }
          if (isFlippedLevel(currentIndex)) {
            sprites[id].setFlipped(true);
          }
          sprites[id].playAnimation(0, 0, -1, -1);
          sprites[id].prepare();
          return;
        case 22:
          sprites[id] = createSprite(id, 1, false, false);
          sprites[id].addFrameRange(0, 0, 9, -1);
          sprites[id].setAlpha(0, 187);
          sprites[id].addFrame(0, 17);
          sprites[id].setAlpha(0, 255);
          sprites[id].buildImages(true);
          sprites[id].setAnimation(0, -1);
          sprites[id].rawData = null;
          return;
        case 36: {
          sprites[id] = createSprite(id, 1, false, false);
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
          sprites[id] = createSprite(id, 1, false, false);
          // useAltPalette picks palette frame 1 or 0 for both arguments.
          sprites[id].setPaletteFrames(0, useAltPalette() ? 1 : 0, useAltPalette() ? 1 : 0);
          sprites[id].prepare();
          return;
        case 38:
        case 42:
          if (useAltPalette()) {
            // The alternate-palette version passes 2 instead of 1 and then shows frame 1;
            // otherwise frame selection is left to createSprite.
            sprites[id] = createSprite(id, 2, true, true, true);
            sprites[id].setCurrentFrame(1);
            return;
          }
          sprites[id] = createSprite(id, 1, true, true, true);
          return;
        case 39:
          sprites[id] = createSprite(id, 1, false, false);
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
          sprites[id] = createSprite(id, 1, false, false);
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
          sprites[id] = createSprite(id, 1, false, false);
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
          sprites[id] = createSprite(id, 1, true, true, true);
          return;
        case 45: {
          sprites[id] = createSprite(id, 1, false, false);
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
          sprites[id] = createSprite(id, 1, false, false);
          sprites[id].copyPalette(0, 1);
          sprites[id].playAnimation(0, 0, -1, -1);
          sprites[id].prepare();
          return;
        case 56: {
          sprites[id] = createSprite(id, 1, false, false);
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
          sprites[id] = createSprite(id, 1, false, false);
          sprites[id].copyPalette(0, 1);
          sprites[id].addFrame(0, 1);
          sprites[id].addFrame(0, 4);
          sprites[id].buildImages(true);
          sprites[id].setAnimation(0, -1);
          sprites[id].rawData = null;
          return;
        default:
          // Any id not listed gets plain construction with both flags true and no further setup.
          sprites[id] = createSprite(id, 1, true, true);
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
    if (levelData[id] == 0) {
      return true;
    }
    if ((levelData[id] & 5) != 0) {
      if (SoundManager.isLoaded(id)) {
        return true;
      }
      try {
        // On platforms whose name contains j108 or w705 the loop count is forced to 1; everywhere
        // else it comes from itemData[id][1]. Any exception here, including one from the property
        // lookup, is swallowed.
        String platform = System.getProperty("microedition.platform").toLowerCase();
        int singleLoop = 0;
        if (platform.indexOf("j108") != -1 || platform.indexOf("w705") != -1) {
          singleLoop = 1;
        }
        SoundManager.load("/3", id, itemData[id][2] == 1, singleLoop != 0 ? 1 : itemData[id][1]);
        // Only bit 1 is cleared. If bit 4 was set, later calls keep taking this branch and return
        // true once isLoaded reports the sound.
        levelData[id] &= ~1;
      } catch (Exception e) {}
      released = false;
    } else if ((levelData[id] & 0xa) != 0) {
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
      levelData[id] = 1;
    }
  }

  /**
   * menuId selects a remembered cursor row from colOffsets, and a negative menuId starts at row 0.
   * If the cursor lies past the window, the window is scrolled so the cursor is the last visible
   * row: with pageSize 4 and cursor 6, pageStart becomes 3.
   */
  public static void setItems(int menuId, int[] items, int visibleCount) {
    cellIndices = items;
    entryCount = items.length;
    for (int i = 0; i < entryCount; i++) {
      itemFlags[i] = items[i];
    }
    pageStart = 0;
    pageSize = visibleCount;
    cursor = menuId < 0 ? 0 : colOffsets[menuId];
    if (cursor > entryCount) cursor = 0;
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
   * index is a position in itemFlags. The extra soft-key handling runs only when cellIndices is
   * SOFT_KEY_CODES itself, and that is also the only case that returns true.
   */
  public static boolean activateItem(int index, boolean paramBoolean) {
    boolean bool = false;
    int j = itemFlags[index] & 0xfffffff;
      if (cellIndices == SOFT_KEY_CODES) {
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
        if (j == 267 && !isInitialized) {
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
      if (cursor > entryCount) cursor = 0;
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
    if (flagW) return;
    // The starting row is kept so selectOption(32) runs only when the cursor actually moved.
    int i = cursor;
    if ((scrollOffset == 5 || scrollOffset == 7) && (isJustPressed(0x1010) || isJustPressed(0x2040))) {
      // With scrollOffset 5 and mask 0x2040, the cursor walks back, wrapping, to the entry whose
      // id is 0x45; such an entry must exist or this loop never ends.
      boolean rightFlag = (isJustPressed(0x2040) && scrollOffset == 5);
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
          cursor = 0;
        }
        else if (isJustPressed(0x1010)) {
          cursor = scrollOffset == 5 ? entryCount - 2 : entryCount - 1;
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
    if(itemFlags[cursor] == 0x45) return;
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
      selectOption(32);
    }


  }

  /**
   * Any pending actionType while idle starts a slide-out. Returns true only on the call where a
   * slide finishes. Example: drawMode 280 and deltaTime 40 sum to 320, which is clamped to 300,
   * and the call returns true.
   */
  private static boolean updateSlide(boolean flag) {
    if (actionType != 0 && menuMode == 0) menuMode = -1;
    if (menuMode > 0) {
      drawMode += deltaTime;
      dirty = true;
      if (drawMode > 300) {
        drawMode = 300;
        menuMode = 0;
        return true;
      }
    } else if (menuMode < 0) {
      drawMode -= deltaTime;
      dirty = true;
      if (drawMode <= 0) {
        drawMode = 0;
        menuMode = 0;
        // When the slide-out ends, action 4 switches to the state stored in bonusTimer and action
        // 1 to state 3. Actions 2 and 3 set isFinished to true or false and start sliding back in.
        // actionType is then reset.
        if (actionType == 4) {
          setState(bonusTimer);
        }
        else if (actionType == 1) {
          setState(3);
        }
        else if (actionType == 2) {
          isFinished = true;
          menuMode = 1;
        }
        else if (actionType == 3) {
          isFinished = false;
          menuMode = 1;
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
        String str = getString(itemFlags[k] & 0xfffffff);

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

        // Ids 30, 91 and 291 draw a toggle whose offset is 76 or 150 depending on centerActive,
        // showMenu or hasLeftPanel. Ids 71 and 73 are drawn at fixed places instead of in the row.
        switch (i1) {
          case 30:
            l = centerActive ? 76 : 150;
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
            l = showMenu ? 76 : 150;
            break;
          case 291:
            l = hasLeftPanel ? 76 : 150;
            break;
          default:
            break;
        }
        if (l >  0) {
          // Needs sprites[55] to be built by initSprite before a toggle row is painted. The two
          // labels come from strings 0x22 and 0x23 at fixed x positions.
          sprites[55].drawFrame(screen, 19, 0, l, i, 0);
          ui.drawText(screen, getString(0x22), 110, i + 3, 17);
          ui.drawText(screen, getString(0x23), 185, i + 3, 17);

        } else ui.drawText(screen, str, 149, i + 3, 17);
        ui.setCurrentFrame(0);
      }

      i += 32;

    }
  }
}
