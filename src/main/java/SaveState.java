/**
 * Keeps a 36-byte persistent record and a set of in-memory progress counters, and can hold an
 * in-memory snapshot of the running level so it can be rebuilt later. getValue and setValue map
 * numbered slots onto the byte array. The save and load methods copy GameScreen settings and
 * player progress into and out of fixed slots, and the save methods write the array back through
 * MathUtil.writeRecord. snapshot copies actor positions, the player, the camera and the counters.
 * restore rebuilds the level units, matches actors by actorId and puts the saved values back, and
 * resetLevelStats later keeps or drops those values depending on flag bit 4.
 */
public final class SaveState {
   /**
    * Backing bytes for every slot. It stays null until loadRecord or createDefaults runs, and
    * while it is null the slot accessors only call MathUtil.ensureInit.
    */
   private static byte[] record;
   static int playerHealth = 0;
   static int upgradePoints = 0;
   static int hitCount = 0;
   static int bonusPoints = 0;
   static int healthIconCount = 0;
   static int enemiesDefeated = 0;
   static int continuesUsed = 0;
   static int playTime = 0;
   static int savedPower = 0;
   static int savedCoins = 0;
   static int savedKeys = 0;
   static int savedRank = 0;
   static int difficulty = 0;
   /**
    * Banner animation id captured by snapshot (0 when there is no banner) and reapplied by
    * restore.
    */
   private static int snapshotBannerAnimation = -1;
   /**
    * Set by snapshot and by loadPlayerState, and cleared by resetLevelStats. While it is false,
    * restore only calls MathUtil.ensureInit.
    */
   private static boolean hasSnapshot = false;
   static boolean savedFlag = false;
   /**
    * 29 values indexed as snapshot fills them. resetLevelStats sets it back to null, and restore
    * then skips the actor and value copy.
    */
   private static int[] snapshotValues;
   /**
    * One row per actor slot holding id, x, y, state, frame, facing sign and lives. Rows for
    * skipped actors stay all zero.
    */
   private static int[][] snapshotEntries;

   public static void createDefaults() {
      // A zeroed 36-byte record covers byte slots 0-14 and short slots 15-24, whose last bytes sit
      // at offsets 34-35.
      record = new byte[36];
      MathUtil.writeRecord("SPIDEMAN4", record);
   }

   private static void loadRecord() {
      // A null read means nothing is stored yet, so a zeroed record is created and written at
      // once.
      if((record = MathUtil.readRecord("SPIDEMAN4")) == null) {
         System.out.println("Init Record!!!!!");
         createDefaults();
      }

   }

   private static void saveRecord() {
      MathUtil.writeRecord("SPIDEMAN4", record);
   }

   // Slots up to 14 are single bytes; higher slots are shorts stored after them.
   public static int getValue(int index) {
      if(record == null) {
         MathUtil.ensureInit();
         return -1;
      } else if(index > 14) {
         index -= 14;
         return MathUtil.readShort(record, 14 + (index << 1));
      } else {
         return MathUtil.readByte(record, index);
      }
   }

   /**
    * The casts keep only the low 8 bits for byte slots and the low 16 bits for short slots. With
    * no record loaded the write is dropped after ensureInit.
    */
   public static void setValue(int index, int value) {
      if(record == null) {
         MathUtil.ensureInit();
      } else if(index > 14) {
         index -= 14;
         MathUtil.writeShort(record, 14 + (index << 1), (short)value);
      } else {
         MathUtil.writeByte(record, index, (byte)value);
      }
   }

   public static void saveSettings(boolean flag) {
      // The three settings are stored as 0 or 1 in byte slots 11-13. saveRecord then writes the
      // whole array, including any player-state slots already changed in memory.
      setValue(11, GameScreen.hardModeUnlocked?1:0);
      setValue(13, GameScreen.vibrationOn?1:0);
      setValue(12, GameScreen.supportLinkOpened?1:0);
      saveRecord();
   }

   public static void loadSettings(boolean flag) {
      // The record is reloaded before reading, so slots set in memory but not saved are replaced.
      // Any slot value other than 1 reads as false.
      loadRecord();
      GameScreen.hardModeUnlocked = getValue(11) == 1;
      GameScreen.supportLinkOpened = getValue(12) == 1;
      GameScreen.vibrationOn = getValue(13) == 1;
   }

   public static void savePlayerState(boolean flag) {
      // Slot 15 holds 1 once the game is no longer fresh, and loadPlayerState treats 0 as fresh.
      setValue(15, GameScreen.isFreshGame?0:1);
      setValue(19, savedFlag?1:0);
      // With flag bit 8 set, the furthest reached level index is saved instead of the current one.
      setValue(16, (GameScreen.flagBits & 8) != 0?GameScreen.reachedLevelIndex:GameScreen.currentIndex);
      setValue(17, difficulty);
      // gridLocked is stored inverted, so 1 means unlocked.
      setValue(18, GameScreen.gridLocked?0:1);
      setValue(20, savedPower);
      setValue(21, savedCoins);
      setValue(22, savedKeys);
      setValue(23, savedRank);
      setValue(24, upgradePoints);
      saveRecord();
   }

   public static void loadPlayerState(boolean reload) {
      // Passing false reads the record already in memory, for example one just filled by
      // savePlayerState.
      if(reload) {
         loadRecord();
      }

      GameScreen.currentIndex = getValue(16);
      GameScreen.isFreshGame = getValue(15) == 0;
      savedFlag = getValue(19) == 1;
      // A fresh game, with slot 15 at 0, counts as snapshotted, so restore goes past its guard
      // even while snapshotValues is null.
      hasSnapshot = getValue(15) == 0;
      savedPower = getValue(20);
      savedCoins = getValue(21);
      savedKeys = getValue(22);
      savedRank = getValue(23);
      upgradePoints = getValue(24);
      difficulty = getValue(17);
      GameScreen.gridLocked = getValue(18) == 0;
   }

   public static void clearRecord() {
      // Only the stored bytes are zeroed. The static counters keep their values. Any exception
      // from the write is ignored, so the record in memory is zeroed whatever the write does.
      if(record == null) {
         return;
      } else {
         for(int i = 0; i < 36; ++i) {
            record[i] = 0;
         }

         try {
            MathUtil.writeRecord("SPIDEMAN4", record);
         } catch (Exception e) {
         }

      }
   }

   public static void snapshot() {
      // Rows are sized to actorCount at snapshot time. restore finds rows by actorId, not by
      // position, so the rebuilt actor list may come in another order.
      snapshotEntries = new int[Unit.actorCount][7];

      int i;
      for(i = 0; i < Unit.actorCount; ++i) {
         // An actor is left out if it is kind 7001, a targetable kind 41, detached, or a character
         // whose timer is 0.
         if(Unit.actors[i].kind != 7001 && (Unit.actors[i].kind != 41 || !Unit.actors[i].canBeTargeted()) && !Unit.actors[i].hasFlag(Unit.DETACHED) && (!Unit.actors[i].isCharacter() || Unit.actors[i].timer != 0)) {
            snapshotEntries[i][0] = Unit.actors[i].actorId;
            snapshotEntries[i][1] = Unit.actors[i].posX;
            snapshotEntries[i][2] = Unit.actors[i].posY;
            snapshotEntries[i][6] = Unit.actors[i].lives;
            // State, frame and facing sign are saved only for kinds 26, 15 and 14 that have a
            // tileMap, and restore applies them under the same test.
            if((Unit.actors[i].kind == 26 || Unit.actors[i].kind == 15 || Unit.actors[i].kind == 14) && Unit.actors[i].tileMap != null) {
               snapshotEntries[i][3] = Unit.actors[i].state;
               snapshotEntries[i][4] = Unit.actors[i].getAnimFrame();
               snapshotEntries[i][5] = Unit.actors[i].getFacing() < 0?-1:1;
            }
         }
      }

      if(Unit.bannerSprites == null) {
         snapshotBannerAnimation = 0;
      } else {
         snapshotBannerAnimation = Unit.bannerSprites.getAnimId();
      }

      snapshotValues = new int[29];
      snapshotValues[0] = GameScreen.cameraX2;
      snapshotValues[1] = GameScreen.cameraY2;
      snapshotValues[2] = GameScreen.sceneScrollY;
      snapshotValues[3] = Unit.player.velX;
      snapshotValues[4] = Unit.player.velY;
      snapshotValues[5] = Unit.player.speed;
      snapshotValues[6] = Unit.player.posX;
      snapshotValues[7] = Unit.player.posY;
      snapshotValues[8] = Unit.player.height;
      // Mount values 9-14 are filled only in level scenes and otherwise stay 0. restore also reads
      // them only in level scenes.
      if(GameScreen.isCurrentSceneLevel()) {
         snapshotValues[9] = Unit.player.target.velX;
         snapshotValues[10] = Unit.player.target.velY;
         snapshotValues[11] = Unit.player.target.speed;
         snapshotValues[12] = Unit.player.target.posX;
         snapshotValues[13] = Unit.player.target.posY;
         snapshotValues[14] = Unit.player.target.height;
      }

      snapshotValues[15] = Unit.player.timer;
      snapshotValues[16] = Unit.player.getAnimFrame();
      snapshotValues[17] = Unit.player.lives;
      snapshotValues[18] = playerHealth;
      snapshotValues[19] = upgradePoints;
      snapshotValues[21] = bonusPoints;
      snapshotValues[22] = healthIconCount;
      snapshotValues[23] = savedRank;
      snapshotValues[20] = playTime;
      snapshotValues[24] = savedPower;
      snapshotValues[25] = savedCoins;
      snapshotValues[26] = savedKeys;
      snapshotValues[28] = hitCount;
      snapshotValues[27] = savedFlag?1:0;
      hasSnapshot = true;
   }

   /**
    * The level is rebuilt first (resetAll, createLevelUnits, then the level script from 0),
    * because the matching loop walks the new actor list. For each actor it scans the snapshot rows
    * for the first row with an equal actorId, copies the saved values into it, and kills any actor
    * that has no row.
    */
   public static void restore() {
      if(!hasSnapshot) {
         MathUtil.ensureInit();
      } else {
         if(snapshotValues != null) {
            Unit.resetAll();
            GameScreen.createLevelUnits();
            GameScreen.runScript(GameScreen.levelScript, 0);

            for(int i = 0; i < Unit.actorCount; ++i) {
               boolean found = false;
               int entry = 0;

               while(entry < snapshotEntries.length) {
                  if(Unit.actors[i].actorId != snapshotEntries[entry][0]) {
                     ++entry;
                     continue;
                  }

                  Unit.actors[i].posX = snapshotEntries[entry][1];
                  Unit.actors[i].posY = snapshotEntries[entry][2];
                  Unit.actors[i].lives = snapshotEntries[entry][6];
                  if((Unit.actors[i].kind == 26 || Unit.actors[i].kind == 15 || Unit.actors[i].kind == 14) && Unit.actors[i].tileMap != null) {
                     Unit.actors[i].state = snapshotEntries[entry][3];
                     // setFacing receives the saved animation frame and the saved facing sign.
                     Unit.actors[i].setFacing(snapshotEntries[entry][4], snapshotEntries[entry][5]);
                  }

                  if(Unit.actors[i].kind == 23) {
                     // Kind 23 actors have flag bits 240 cleared, and characters lose flag 64.
                     Unit.actors[i].clearFlag(240);
                  }

                  if(Unit.actors[i].isCharacter()) {
                     Unit.actors[i].clearFlag(64);
                  }

                  // For kind 14 with stats[13] equal to 2, state 7 goes back to 0, and any other
                  // state except 0 becomes 8 with facing taken from stats[6] + 2.
                  if(Unit.actors[i].kind == 14 && Unit.actors[i].stats[13] == 2) {
                     if(Unit.actors[i].state != 0 && Unit.actors[i].state != 7) {
                        Unit.actors[i].state = 8;
                        Unit.actors[i].setFacing(Unit.actors[i].stats[6] + 2, -1);
                     } else if(Unit.actors[i].state == 7) {
                        Unit.actors[i].state = 0;
                     }
                  }

                  found = true;
                  break;
               }

               // target2 is cleared on every actor, matched or not.
               Unit.actors[i].target2 = null;
               if(!found) {
                  Unit.actors[i].kill();
                  // Beaten (timer 0) until the level drops it, so a snapshot taken before then
                  // leaves it out, as snapshot() does for the enemies beaten in play.
                  Unit.actors[i].timer = 0;
               }
            }

            GameScreen.cameraX2 = snapshotValues[0];
            GameScreen.cameraY2 = snapshotValues[1];
            GameScreen.sceneScrollY = snapshotValues[2];
            Unit.player.velX = snapshotValues[3];
            Unit.player.velY = snapshotValues[4];
            Unit.player.speed = snapshotValues[5];
            Unit.player.posX = snapshotValues[6];
            Unit.player.posY = snapshotValues[7];
            Unit.player.height = snapshotValues[8];
            Unit mount;
            // The mount is found by the id in player.stats[13]. If no unit has that id, the six
            // saved mount values are dropped.
            if(GameScreen.isCurrentSceneLevel() && (mount = Unit.findEntityById(Unit.player.stats[13])) != null) {
               mount.velX = snapshotValues[9];
               mount.velY = snapshotValues[10];
               mount.speed = snapshotValues[11];
               mount.posX = snapshotValues[12];
               mount.posY = snapshotValues[13];
               mount.height = snapshotValues[14];
            }

            // The player's timer is set from Player.tickCount, not from the snapshot.
            Unit.player.timer = Player.tickCount;
            Unit.player.setFacing(snapshotValues[16], 1);
            playerHealth = snapshotValues[18];
            upgradePoints = snapshotValues[19];
            bonusPoints = snapshotValues[21];
            healthIconCount = snapshotValues[22];
            playTime = snapshotValues[20];
            savedRank = snapshotValues[23];
            savedPower = snapshotValues[24];
            savedCoins = snapshotValues[25];
            savedKeys = snapshotValues[26];
            hitCount = snapshotValues[28];
            savedFlag = snapshotValues[27] == 1;
         }

         // Flag bit 4 marks a restore from snapshot values. resetLevelStats reads it to keep the
         // snapshot's score and health, then clears it.
         if(snapshotValues != null) {
            GameScreen.flagBits |= 4;
         }
         if(GameScreen.isCurrentSceneLevel()) {
            // restoreState is told whether snapshot values were applied.
            GameScreen.restoreState(snapshotValues != null);
         } else {
            GameScreen.refreshScreen();
         }

         Unit.player.updateBounds(100);
         if(Unit.bannerSprites != null) {
            Unit.bannerSprites.setAnimation(snapshotBannerAnimation, -1);
         }

         if(Unit.player.findNearest(Unit.player.moveBox, false) == 0) {
            Unit.player.canAct2();
         }

         GameScreen.requestPause();
         // continuesUsed counts restores and is cleared by resetLevelStats.
         ++continuesUsed;

         // Banners 0, 1 and 2 are refreshed after the restore.
         for(int i = 0; i < 3; ++i) {
            AnimatedSprite.updateBanner(i);
         }

      }
   }

   static boolean isSnapshotted() {
      return hasSnapshot;
   }

   static void resetLevelStats() {
      // upgradePoints is read from slot 24 first and then overwritten in the restore branch.
      upgradePoints = getValue(24);
      if((GameScreen.flagBits & 4) != 0) {
         upgradePoints = snapshotValues[19];
         healthIconCount = snapshotValues[22];
         GameScreen.flagBits &= ~4;
      } else {
         // Without a pending restore, progress comes back from the saved slots, the counters start
         // at zero and the snapshot is dropped, so isSnapshotted returns false until the next
         // snapshot.
         savedFlag = getValue(19) == 1;
         savedRank = getValue(23);
         savedPower = getValue(20);
         savedCoins = getValue(21);
         savedKeys = getValue(22);
         hitCount = 0;
         bonusPoints = 0;
         healthIconCount = 0;
         enemiesDefeated = 0;
         continuesUsed = 0;
         playTime = 0;
         hasSnapshot = false;
         snapshotValues = null;
      }

   }

   static void addUpgradeStock(int upgradeRow, int amount) {
      // Row 0 adds to power, row 1 to coins and row 2 to keys. Any other row changes nothing, and
      // a negative amount subtracts with no bound check.
      switch(upgradeRow) {
      case 0:
         savedPower += amount;
         break;
      case 1:
         savedCoins += amount;
         break;
      case 2:
         savedKeys += amount;
      }

   }
}
