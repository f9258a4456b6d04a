/*
 * Drives a staged loader and a soft-key message overlay for the game screen. runStep is called
 * repeatedly: itemCount picks one of three loading sequences and comboCount is the step within it.
 * Each call does one step, such as opening an archive, decoding sprites or parsing animation data,
 * and then advances comboCount until it reaches progressMax, when finished is set. The loaded
 * sprites, extraSprites, animFrames and bgmData stay in static fields for drawing and scripting
 * code. setMessage only stores message indices, and drawMessages renders them each frame.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends MathUtil {

  public static int MAX_FRAMES;

  private static boolean flagR;
  private static boolean flagS;

  /**
   * currentIndex2 holds the left message and bottomMessage the right one. -1 means nothing is
   * drawn there, and the negative codes -2 and -3 select fixed icons instead of a frame lookup.
   */
  private static int currentIndex2 = -1;
  private static int bottomMessage = -1;
  private static boolean fired = false;
  private static int itemCount;
  private static int bonusTimer;
  private static int comboCount;
  private static int progressMax;
  private static boolean finished;

  private static int[] branchTable;
  private static int[] colOffsets;
  public static int[] cellIndices;

  static byte[][] imageBytes;

  private static boolean hasLeftPanel;
  private static boolean centerActive;
  static int currentIndex;
  static byte[] bgmData;

  public static final byte[][] enemyPatterns;

  private static byte[][] anchors;

  public static ScriptTrack activeDialog;

  public static boolean animating;

  public static byte[][][] animFrames;
  public static short[] animIds;

  private static int[] bonusTable;

  static int bulletCount;

  static int actionFlags;

  public static int cameraX2;

  public static int lastCount;

  public static int flagBits;

  public static Sprite[] sprites;
  private static Sprite[] extraSprites;

  private static boolean introStarted;

  private static Image backImage;

  /**
   * The right message comes first and the left second. The values are only stored, so nothing
   * appears until drawMessages runs.
   */
  private static void setMessage(int rightMessage, int leftMessage, boolean fire) {
    currentIndex2 = leftMessage;
    bottomMessage = rightMessage;
    fired = fire;
  }

  private static void drawMessages() {
    // Nothing is drawn until sprite slot 1 is loaded, so messages set early in loading stay
    // hidden. The left slot uses animation 0, and the right slot switches to animation 5 before it
    // draws.
    if (sprites != null && sprites[1] != null) {
      sprites[1].setAnimation(0);

      if (currentIndex2 != -1) {
        // A left code of -2 fills a box in the bottom-left corner and draws frame 105 of sprite 7
        // over it.
        if (currentIndex2 == -2) {
          MathUtil.fillRect(0, 302, 50, 18, -16777216, 0, 8);
          sprites[7].draw(MathUtil.graphics, 105, 0, 2, 305, 0);
        } else {
          int frame = getFrame(currentIndex2);
          // Anchor 0x24 is the MIDP LEFT|BOTTOM combination, so the frame's bottom-left corner
          // sits at (3, posY - 3).
          sprites[1].draw(graphics, frame, 3, posY - 3, 0x24);
        }
      }

      if (bottomMessage != -1) {
        // Right codes -3 and -2 draw frames 136 and 106 of sprite 7 over a box at x 190. Any other
        // value is looked up and anchored RIGHT|BOTTOM (0x28) at (posX - 3, posY - 3).
        if (bottomMessage == -3) {
          MathUtil.fillRect(190, 302, 50, 18, -16777216, 0, 4);
          sprites[7].draw(MathUtil.graphics, 136, 0, 215, 305, 0);
        } else if (bottomMessage == -2) {
          MathUtil.fillRect(190, 302, 50, 18, -16777216, 0, 4);
          sprites[7].draw(MathUtil.graphics, 106, 0, 213, 305, 0);
        } else {
          sprites[1].setAnimation(5);
          int frame = getFrame(bottomMessage);
          sprites[1].draw(MathUtil.graphics, frame, posX - 3, posY - 3, 0x28);
        }
      }
    }

    if (animating) {
      // This extra prompt is drawn only when MAX_FRAMES is 10, the active dialog is interruptible,
      // a boss exists and canContinue returns false. It is anchored right-bottom at (236, 316).
      if (MAX_FRAMES == 10 && activeDialog.interruptible && Unit.boss != null && !canContinue()) {
        sprites[1].setAnimation(5);
        sprites[1].draw(MathUtil.graphics, getFrame(5), 480 - 244, 320 - 4, 0x28);
      }
    }
  }

  // Performs one loading step of the current loading sequence and advances the step counter.
  private static void runStep() {
    // The catch swallows any exception from a step, so a step that throws still lets the counter
    // advance below.
    try {
      switch (itemCount) {
        case 0: {
          // Steps 10 to 67 of sequence 0 read one archive: step 10 opens it, allocates 57 empty
          // slots and loads entry 0. Steps 11 to 66 load entry comboCount - 10, so step 30 loads
          // entry 20, and step 67 flushes.
          if (comboCount >= 10 && comboCount <= 67) {
            if (comboCount == 10) {
              MathUtil.openResource("/5");
              imageBytes = new byte[57][];
              for (int i = 0; i < imageBytes.length; i++) {
                imageBytes[i] = null;
              }
              loadResource2(0);
            } else if (comboCount == 67) {
              MathUtil.flush();
            } else {
              loadResource2(comboCount - 10);
            }
          }

          // Steps 69 to 116 mark and load entries 0 to 47, and step 69 also sets volume 48 and
          // speed 100. Step 117 does nothing. Steps 10 to 68 also reach the switch below but match
          // none of its cases.
          if (comboCount >= 69 && comboCount <= 117) {
            if (comboCount == 69) {
              MathUtil.loadSet("/0");
              DeviceInfo.setVolume(48);
              DeviceInfo.setSpeed(100);
              markPending(0);
              loadResource(0);
            } else if (comboCount != 117) {
              markPending(comboCount - 69);
              loadResource(comboCount - 69);
            }
          } else {
            switch (comboCount) {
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
                layoutA = (int[])MathUtil.loadIntArray(layoutIndex);
                pixelOffsets = (int[])MathUtil.loadIntArray(pixelIndex);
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
                loadLayer(5);
                break;

              case 6:
                loadLayer(7);
                break;

              case 7:
                loadLayer(22);
                loadLayer(19);
                break;

              case 8:
                loadLayer(55);
                loadLayer(61);
                break;

              case 9:
                loadLayer(6);
                MathUtil.flush();
                break;

              case 118: {
                MathUtil.openResource("/11");
                byte[] bs = MathUtil.loadBytes(0);
                backImage = Image.createImage(bs, 0, bs.length);
                MathUtil.flush();
                DisplayManager.setup(GloftTASM.instance, MathUtil.screen, MathUtil.posX, MathUtil.posY);
                break;
              }

              // The final step sets bonusTimer to 4 and enables both panels only if introStarted
              // was set, which step 0 does. Otherwise bonusTimer ends as 2.
              case 119:
                bonusTimer = 4;
                if (introStarted) {
                  hasLeftPanel = true;
                  centerActive = true;
                } else {
                  bonusTimer = 2;
                }
                break;
            }
          }
          break;
        }
        case 1:
          // Steps 9 to 71 of sequence 1 load layers from one archive: step 9 opens it and loads
          // layer 0, steps 10 to 70 load layers 1 to 61, and step 71 flushes.
          if (comboCount >= 9 && comboCount <= 71) {
            if (comboCount == 9) {
              MathUtil.openResource("/4");
              loadLayer(0);
            } else if (comboCount == 71) {
              MathUtil.flush();
            } else {
              loadLayer(comboCount - 9);
            }
          } else {
            switch (comboCount) {
              case 0:
                clearAll();
                // Releases every sprite slot from 0 to 61 except those isSpecialIndex keeps. For
                // any currentIndex above 0 it then clears bit 1 of flagBits through the mask
                // 0xFFFFFFFD.
                for (int i = 0; i < 62; i++) {
                  if (isSpecialIndex(i)) {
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
                // Setting comboCount to 5 makes the increment at the end of runStep move the next
                // call to step 6. This skips the enemy sprite and tile steps 3 to 5.
                if (isStateOne(currentIndex)) {
                  comboCount = 5;
                } else {
                  if (extraSprites == null) {
                    extraSprites = new Sprite[3];
                  }
                  MathUtil.openResource("/9");
                  // In the level's enemyPatterns row, byte 0 is an extraSprites slot and byte 1
                  // its archive entry. Bytes 4 and 5 form the second pair, and from index 8 every
                  // group of four bytes starts with another slot/entry pair.
                  extraSprites[enemyPatterns[currentIndex][0]] = loadSprite(enemyPatterns[currentIndex][1], 1, true, true);
                }
                break;

              case 3:
                // In state two the sprite loads with mask 2, which applies offsets to animation 1,
                // and animation 1 is made current. Otherwise mask 1 applies offsets to animation
                // 0.
                if (isCurrentStateTwo()) {
                  extraSprites[enemyPatterns[currentIndex][4]] = loadSprite(enemyPatterns[currentIndex][5], 2, true, true);
                  extraSprites[enemyPatterns[currentIndex][4]].setAnimation(1);
                } else {
                  extraSprites[enemyPatterns[currentIndex][4]] = loadSprite(enemyPatterns[currentIndex][5], 1, true, true);
                }
                break;

              case 4: {
                for (int i = 8; i < enemyPatterns[currentIndex].length; i += 4) {
                  int slot = enemyPatterns[currentIndex][i];
                  if (isCurrentStateTwo()) {
                    extraSprites[slot] = loadSprite(enemyPatterns[currentIndex][i + 1], 2, true, true);
                    extraSprites[slot].setAnimation(1);
                  } else {
                    // Entry 8 is loaded without offsets or preparation so its raw pixels can be
                    // edited first. Pixels whose RGB bits are all zero are set to 0x80000000, and
                    // only then are animation 0 offsets applied and the sprite prepared.
                    if (enemyPatterns[currentIndex][i + 1] == 8) {
                      extraSprites[slot] = loadSprite(enemyPatterns[currentIndex][i + 1], 1, false, false);
                      // Black pixels of this sprite become transparent.
                      for (int j = 0; j < extraSprites[slot].pixelData[0][0].length; j++) {
                        if ((extraSprites[slot].pixelData[0][0][j] & 0xFFFFFF) == 0) {
                          extraSprites[slot].pixelData[0][0][j] = -2147483648;
                        }
                      }
                      extraSprites[slot].setOffset(0, 0, -1, -1);
                      extraSprites[slot].prepare();
                    } else {
                      extraSprites[slot] = loadSprite(enemyPatterns[currentIndex][i + 1], 1, true, true);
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
                for (int i = 4; i < enemyPatterns[currentIndex].length; i += 4) {
                  int tileId = enemyPatterns[currentIndex][i];
                  byte[] extraData = loadBytes(enemyPatterns[currentIndex][i + 2] + 2);
                  byte[] mainData = loadBytes(enemyPatterns[currentIndex][i + 2]);
                  byte[] auxData = loadBytes(enemyPatterns[currentIndex][i + 2] + 1);
                  DeviceInfo.drawTile(tileId, extraData, mainData, auxData, extraSprites[enemyPatterns[currentIndex][i]], enemyPatterns[currentIndex][4], 16, 1, 2);
                }
                MathUtil.flush();
                break;

              case 6:
                MathUtil.openResource("/6");
                // bgmData keeps this level's entry for steps 8 and 74, which pass it to loadFlags
                // and runScript, so this step must run before them.
                bgmData = MathUtil.loadBytes(currentIndex);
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
                short frameCount;
                animFrames = new byte[frameCount = (short)arr[offset - 1]][][];
                animIds = new short[frameCount];

                byte[][] patch = null;

                for (int i = 0; i < frameCount; i++) {
                  animIds[i] = readShort(arr, offset);
                  offset += 2;

                  short dataLength = (byte)arr[offset++];
                  offset += 2;

                  animFrames[i] = new byte[dataLength][];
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
                        // Opcodes of 100 and above take their operand length from lookupValue.
                        // Opcodes below 100 that are not listed have no operand bytes.
                        if ((op = (byte) arr[offset++] & 0xFF) >= 100) {
                          offset += lookupValue(op);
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
                    animFrames[i][j] = new byte[size + 2];
                    // The stored value is the header length from the entry start to its first
                    // paint. A type 2 entry has 1 + 1 + 2 + 2 = 6 header bytes and stores 6 then
                    // 0.
                    frameSizes[j] = afterHeader - startOffset;

                    System.arraycopy(arr, startOffset, animFrames[i][j], 0, size);
                    animFrames[i][j][size] = (byte) frameSizes[j];
                    animFrames[i][j][size + 1] = (byte) (frameSizes[j] >> 8);
                  }
                }

                MathUtil.flush();
                break;

              case 8:
                loadFlags(bgmData);
                break;

              case 72:
                MathUtil.openResource("/10");
                // Each anchors row gives a sprite slot, a target index and an archive entry. Slots
                // whose sprite is not loaded are skipped.
                for (int i = 0; i < anchors.length; i++) {
                  if (sprites[anchors[i][0]] != null) {
                    sprites[anchors[i][0]].load(anchors[i][1], MathUtil.loadBytes(anchors[i][2]));
                  }
                }
                MathUtil.flush();
                break;

              case 73:
                loadLevelData();
                break;

              case 74:
                runScript(bgmData, 0);
                break;
            }
          }
          break;

        // Sequence 2 tears a level down. It clears unit lists, releases extra sprites and tile
        // slots, and releases the non-special sprite slots. It then reloads sprite 3 and zeroes
        // colOffsets 0 and 2.
        case 2:
          switch (comboCount) {

            case 0:
              Unit.clearLists();
              clearAll();
              break;

            case 1:
              clearScene();
              break;

            case 2:

              for (int i = 0; i < 62; i++) {
                if (isSpecialIndex(i)) {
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

              colOffsets[0] = 0;
              colOffsets[2] = 0;
              break;
          }
          break;
      }

    } catch (Exception exception) {
    }

    // When comboCount reaches progressMax, finished is set and comboCount stops advancing. Later
    // calls therefore rerun that last step.
    if (!finished) {
      if (comboCount >= progressMax) {
        finished = true;
      } else {
        comboCount++;
      }
    }
  }

  /**
   * Releases and nulls every extra sprite, skipping that part when extraSprites was never
   * allocated. It then resets DeviceInfo slots 0 to 2 and clears unit sprites.
   */
  private static void clearScene() {
    if (extraSprites != null) {
      for (int i = 0; i < extraSprites.length; i++) {
        if (extraSprites[i] != null) {
          extraSprites[i].release();
          extraSprites[i] = null;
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
}
