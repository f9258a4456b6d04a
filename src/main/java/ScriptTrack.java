public final class ScriptTrack {
    /**
     * When true and skipping is false, update returns before it checks input or plays frames;
     * resume clears it. While skipping, frames still play, but unit moves from coordinate ops are
     * withheld as long as this stays true, while camera moves are not.
     */
    public boolean waitingForText;
    /**
     * While set, update advances one frame per call regardless of time and ignores waitingForText.
     */
    public boolean skipping;
    /**
     * Set by command 0 of opcode 32 and read by stop, which then reloads the same script at frame
     * 0 instead of releasing it. startScriptOn clears it again, so a script that should keep
     * looping must reach command 0 on every pass.
     */
    private boolean restartOnEnd;
    /**
     * Frame counter. It is -1 after startScriptOn until rewind sets it to 0, and -2 after stop,
     * and update plays nothing while it is negative. runOpcode decrements it to repeat a key
     * frame.
     */
    public int position;
    /**
     * One read offset per track into that track's byte array, pointing at the next block to parse.
     * A track counts as exhausted once its offset reaches the array length minus 2, where the two
     * trailing bytes that gave its starting offset begin.
     */
    public int[] offsets;
    /**
     * Index into GameScreen.scriptTracks, -1 before any start. stop keeps it, so a stopped track
     * still reports finished, through position -2.
     */
    public int scriptIndex = -1;
    /**
     * Owner passed to startScriptOn. When set, it replaces the id lookups of track types 2 and 3
     * and of codes 34 to 36, so the same script drives whichever unit owns it.
     */
    private Unit target = null;
    /**
     * Set on each frame in which a type 1 track is read. stop then releases Unit.hoverTarget and
     * Unit.player2 and sets camera mode 0. Only startScriptOn clears it; stop leaves it set.
     */
    private boolean pendingFlush = false;
    /**
     * Time carried between calls. A frame is due once this reaches 62; the frame step subtracts 62
     * and then adds the new elapsed. Example: 70 with elapsed 30 becomes 38, so the next call only
     * accumulates.
     */
    private int tickAccum;
    /**
     * Set by script command 1. While true, a skip request sets skipping.
     */
    public boolean interruptible = false;
    /**
     * Reset to -1 at the top of each update. If it is not -1 once the tracks are processed, update
     * stops this script, starts the queued one, rewinds it and plays its first frame in the same
     * call.
     */
    private int queuedScript = -1;
    /**
     * Slot from the uid operand of opcode 101, also used as the index into
     * GameScreen.digitKeyMasks. While it is 0 or above, runOpcode runs opcode 102 on every frame
     * and not only at the key frame.
     */
    private int activeSlot = -1;
    /**
     * Frame on which opcode 101 opened the window; opcode 102 splits the span from here to its key
     * frame in half to choose the score.
     */
    private int startFrame = -1;
    /**
     * Set once the slot's key is triggered inside the window; at the key frame it selects the
     * success page over the miss page.
     */
    private boolean engaged = false;
    /**
     * Cleared together with engaged by opcode 101; opcode 102 checks both flags before it eases
     * the parent's counter and reads keys.
     */
    private boolean abort = false;

    /**
     * Starts a script with no owner, so track units come from id lookups. position is left at -1,
     * so nothing plays until rewind.
     */
    public final void startScript(int id) {
        startScriptOn(id, null);
    }

    /**
     * Resets playback state and rebuilds offsets for the script at index id, which must be a valid
     * index into GameScreen.scriptTracks; findScriptIndex turns a script id into one. The skip and
     * interrupt flags, the text wait, restartOnEnd, pendingFlush and tickAccum are all cleared.
     * position becomes -1, so the caller must rewind before update plays a frame.
     */
    public final void startScriptOn(int id, Unit owner) {
        this.target = owner;
        this.position = -1;
        this.tickAccum = 0;
        this.pendingFlush = false;
        this.restartOnEnd = false;
        this.skipping = false;
        this.restartOnEnd = false;
        this.interruptible = false;
        this.waitingForText = false;
        byte[][] frames = GameScreen.scriptTracks[id];
        this.offsets = null;
        this.offsets = new int[frames.length];
        // Each track's starting offset comes from its last two bytes. Example: in a 20-byte track,
        // bytes 18 and 19 give the offset of the first block, and the track is exhausted once its
        // offset reaches 18.
        for (int i = 0; i < frames.length; i++) {
            byte[] frame = frames[i];
            this.offsets[i] = MathUtil.readShort(frame, frame.length - 2);
        }
        this.scriptIndex = id;
    }

    /**
     * Also clears skipping, so playback restarts at normal speed.
     */
    public final void rewind() {
        this.skipping = false;
        // With position 0, the next due frame is processed with pos 0, which is the frame on which
        // type 2 tracks clear the two low flag bits of their unit. tickAccum is not touched, so a
        // fresh track still waits for 62 units of time before frame 0, unless it is skipping.
        this.position = 0;
    }

    /**
     * Ends playback by setting position to -2 and clearing skipping and interruptible. With
     * pendingFlush set, it clears flag 64 on Unit.hoverTarget and Unit.player2 and drops them,
     * unless Unit.areBothHeld reports them held with the player's moveBox, and it returns the
     * camera to mode 0. With restartOnEnd set, it reloads the same script for the same target;
     * otherwise it drops offsets and target.
     */
    public final void stop() {
        this.interruptible = false;
        this.skipping = false;
        this.position = -2;
        if (this.pendingFlush) {
            if (Unit.hoverTarget != null
                    && !Unit.areBothHeld(
                            Unit.player.moveBox,
                            Unit.hoverTarget.bounds)) {
                Unit.hoverTarget.clearFlag(64);
                Unit.hoverTarget = null;
            }
            if (Unit.player2 != null
                    && !Unit.areBothHeld(
                            Unit.player.moveBox,
                            Unit.player2.bounds)) {
                Unit.player2.clearFlag(64);
                Unit.player2 = null;
            }
            GameScreen.setCameraMode(0);
        }
        // startScriptOn clears restartOnEnd and pendingFlush and sets position to -1, so position
        // is set to 0 afterwards to resume playback without a rewind call.
        if (this.restartOnEnd) {
            ScriptTrack self = this;
            self.tickAccum = 0;
            self.interruptible = false;
            self.startScriptOn(self.scriptIndex, self.target);
            self.position = 0;
        } else {
            // isFinished now reports true through position -2. scriptIndex is kept.
            this.offsets = null;
            this.target = null;
        }
    }

    public final void resume() {
        // Clears only the text wait; skipping, position and timing are left as they are.
        this.waitingForText = false;
    }

    public static int findScriptIndex(int id) {
        // Ids of 0 or below never match. The result indexes GameScreen.scriptTracks, as startScript
        // expects.
        if (id <= 0) {
            return -1;
        }
        for (int i = 0; i < GameScreen.scriptIds.length; i++) {
            if (GameScreen.scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True before any script was started and after stop. A started script still at position -1,
     * waiting for rewind, counts as unfinished, as does one that stop restarted.
     */
    public final boolean isFinished() {
        if (this.scriptIndex < 0) {
            return true;
        }
        if (this.position == -2) {
            return true;
        }
        return false;
    }

    /**
     * Advances playback by elapsed time units, scaled by Unit.getSpeed as a percentage. Each due
     * frame walks every track and applies its current block's ops against pos, the position before
     * the increment. Ops gated by pos <= keyFrame step toward their target on every frame up to
     * the key frame; ops gated by keyFrame <= pos or keyFrame == pos act on the frame the block is
     * consumed. A track's offset moves past a block only once pos reaches its key frame, so on
     * earlier frames the same block is parsed again. stop is called once every track is exhausted.
     */
    public final void update(int elapsed) {
        // A skipping track keeps running even while waitingForText.
        if (this.waitingForText && !this.skipping) {
            return;
        }
        this.queuedScript = -1;
        Unit unit = null;
        // Once command 1 has made the script interruptible, any of these puts it into skipping
        // mode. Frames then advance on every call. Input is cleared so the same press is not seen
        // twice.
        if (this.interruptible
                && (GameScreen.cheatEnabled[2]
                        || GameScreen.isJustPressed(65536)
                        || GameScreen.canContinue())) {
            // Only a fresh press of input 65536 plays sound 33; the cheat flag and canContinue arm
            // skipping without a sound.
            if (GameScreen.isJustPressed(65536)) {
                GameScreen.playSoundEffect(33);
            }
            this.skipping = true;
            GameScreen.clearInput();
        }
        // Comes after the skip test, so skipping can be armed while a track is unrewound or
        // stopped. Tracks at -1 or -2 play nothing from here on.
        if (this.scriptIndex < 0 || this.position < 0) {
            return;
        }
        // Stays 1 only if no track still has a block left after this frame; it decides the stop
        // after the loop.
        int allDone = 1;
        byte[][] frames = GameScreen.scriptTracks[this.scriptIndex];
        // pos keeps the position from before the increment below. Every key frame test in this
        // frame uses pos, while the early return for held opcodes compares against position.
        int pos = this.position;
        // Speed is a percentage. Example: speed 50 turns elapsed 40 into 20, and speed 200 turns
        // it into 80; a speed of 0 or below leaves elapsed unscaled.
        if (Unit.getSpeed() != 100 && Unit.getSpeed() > 0) {
            elapsed = elapsed * Unit.getSpeed() / 100;
        }
        // a frame advances every 62 time units, or at once while skipping
        if (this.skipping || this.tickAccum >= 62) {
            // Example from a fresh start with elapsed 20 on each call: tickAccum goes 20, 40, 60,
            // 80, and the fifth call plays frame 0 and leaves 38. While skipping, the subtraction
            // still happens on every call, so 10 becomes 10 - 62 + 20 = -32, and after skipping
            // ends more time must build up before the next frame.
            this.tickAccum -= 62;
            this.tickAccum += elapsed;
            this.position++;
            for (int track = 0; track < frames.length; track++) {
                Unit trackUnit = null;
                int destX = 0;
                int destY = 0;
                byte[] frame = frames[track];
                // A track whose offset has reached its two trailer bytes is passed over; it
                // neither runs ops nor clears allDone.
                if (this.offsets[track] < frame.length - 2) {
                    byte opType;
                    // frame[0] is the track type and is read on every frame. Type 1 sets camera
                    // mode 1 and marks pendingFlush; types 2 and 3 bind trackUnit. Any other type
                    // leaves trackUnit null, so its coordinate ops move nothing.
                    switch (opType = frame[0]) {
                        case 1:
                            GameScreen.setCameraMode(1);
                            this.pendingFlush = true;
                            break;
                        case 2: {
                            short uid = MathUtil.readShort(frame, 2);
                            if (this.target != null) {
                                trackUnit = this.target;
                            } else {
                                trackUnit = Unit.findEntityById(uid);
                            }
                            // Only on the script's first frame, and before any op of the block can
                            // set them again, the unit's two low flag bits are cleared.
                            if (pos == 0 && trackUnit != null) {
                                trackUnit.flags &= ~3;
                            }
                            // A missing unit is reported through MathUtil.reportError, and the
                            // track still runs with trackUnit null, so its moves and flag ops do
                            // nothing.
                            if (trackUnit == null) {
                                new StringBuffer()
                                        .append("unknow uid=").append(uid)
                                        .append(" in CTRACK OBJ LAYER");
                                MathUtil.reportError();
                            }
                            break;
                        }
                        case 3: {
                            short uid = MathUtil.readShort(frame, 2);
                            // Type 3 looks units up by a composite key: uid in the high 16 bits,
                            // script index in bits 8 to 15, and track number in the low 8.
                            // Example: uid 5, script 2, track 1 gives 327680 + 512 + 1 = 328193.
                            int key = (uid << 16)
                                    + (this.scriptIndex << 8) + track;
                            if (this.target != null) {
                                trackUnit = this.target;
                            } else {
                                trackUnit = Unit.findEntityById(key);
                            }
                            if (trackUnit == null) {
                                new StringBuffer()
                                        .append("unknow uid=").append(key)
                                        .append(" in SI");
                                MathUtil.reportError();
                            }
                            break;
                        }
                    }
                    // each block starts with its key frame and the number of ops
                    int cursor = this.offsets[track];
                    // Remains -1 unless a coordinate op in this block set a destination on this
                    // frame; it selects the camera or unit step after the ops.
                    int endFrame = -1;
                    // Read byte by byte, low byte first, like the coordinates and arguments of
                    // codes 34 to 39 below. Example: bytes 10 and 0 give key frame 10.
                    short keyFrame = (short) ((frame[cursor] & 255)
                            + ((frame[cursor + 1] & 255) << 8));
                    cursor = cursor + 2;
                    // count is a signed byte, so a stored value of 128 or more reads as negative
                    // and no op of the block runs.
                    byte count = frame[cursor++];
                    for (int op = 0; op < count; op++) {
                        int code;
                        if ((code = frame[cursor++] & 255) == 103) {
                            // moves stats[11] of a unit toward a value by the key frame
                            trackUnit = null;
                            short id;
                            if ((id = MathUtil.readShort(frame, cursor)) > 0) {
                                trackUnit = Unit.findById(0, id);
                            }
                            cursor = cursor + 2;
                            short value = MathUtil.readShort(frame, cursor);
                            cursor = cursor + 2;
                            // Example: stats[11] at 100, value 40, key frame 4. At pos 2 the span
                            // is 3 and the stat becomes 80, at pos 3 the span is 2 and it becomes
                            // 60, and at pos 4 the span is 1 and it lands exactly on 40.
                            if (pos <= keyFrame) {
                                int span = keyFrame - pos + 1;
                                if (trackUnit != null) {
                                    // A negative stats[11] is taken as unset and starts from 100
                                    // before the step.
                                    if (trackUnit.stats[11] < 0) {
                                        trackUnit.stats[11] = 100;
                                    }
                                    trackUnit.stats[11] +=
                                            (value - trackUnit.stats[11]) / span;
                                }
                            }
                        } else if (code >= 100) {
                            cursor += this.runOpcode(
                                    code, frame, cursor, pos, keyFrame);
                            // runOpcode returns GameScreen.getOperandLength(opcode), and that is the
                            // only thing that moves cursor past the operands of codes 100 and
                            // above. Its own offset changes stay local, so getOperandLength must give
                            // the operand length of each such code. The early return fires once
                            // position equals the key frame. That happens either because runOpcode
                            // held the script on its key frame with position--, or because the
                            // next frame is the key frame. In both cases the remaining tracks are
                            // skipped this tick and offsets[track] is not saved, so the same block
                            // is read again.
                            if ((code == 102
                                            || (code == 111
                                                    && Unit.player.target != null)
                                            || code == 115)
                                    && this.position == keyFrame) {
                                return;
                            }
                        } else {
                            switch (code) {
                                case 12:
                                case 21:
                                case 11:
                                case 31:
                                case 41:
                                    // The destination is two signed 16-bit values, low byte first,
                                    // in whole units; the step after the ops shifts them left by 8
                                    // before comparing them with posX and posY.
                                    short rawX = (short) ((frame[cursor] & 255)
                                            + ((frame[cursor + 1] & 255) << 8));
                                    cursor = cursor + 2;
                                    short rawY = (short) ((frame[cursor] & 255)
                                            + ((frame[cursor + 1] & 255) << 8));
                                    cursor = cursor + 2;
                                    // Up to and on the key frame, the destination is set again on
                                    // each frame, so the step divides the remaining distance by
                                    // the frames left. After the key frame, the operands are only
                                    // skipped.
                                    if (pos <= keyFrame) {
                                        destX = rawX;
                                        destY = rawY;
                                        // Code 12 subtracts 120 and 160, half of the 240 and 320
                                        // that are taken off the screen size in the limits below.
                                        if (code == 12) {
                                            destX -= 120;
                                            destY -= 160;
                                        }
                                        // Codes 11 and 12 pass each coordinate to
                                        // Unit.computeDistance with 0 and a limit of screenWidth
                                        // minus 240 for x and screenHeight minus 320 for y; on an
                                        // auto-scroll level the x limit is 99999999.
                                        if (code == 11 || code == 12) {
                                            destX = Unit.computeDistance(
                                                    destX,
                                                    0,
                                                    GameScreen.isCurrentAutoScrollLevel()
                                                            ? 99999999
                                                            : AnimatedSprite
                                                                            .screenWidth(
                                                                                    0)
                                                                    - 240);
                                            destY = Unit.computeDistance(
                                                    destY,
                                                    0,
                                                    AnimatedSprite.screenHeight(0)
                                                            - 320);
                                        }
                                        endFrame = keyFrame;
                                    }
                                    // continue goes to the next op and skips the argument decoding
                                    // meant for codes 34 to 39.
                                    continue;
                                case 22:
                                case 42:
                                    // The facing, flag-set and flag-clear ops act on the frame
                                    // their block is consumed, and they read past their operands
                                    // whether they act or not.
                                    if (keyFrame <= pos) {
                                        short param = MathUtil.readShort(
                                                frame, cursor);
                                        byte sign = MathUtil.readByte(
                                                frame, cursor + 2);
                                        if (trackUnit != null
                                                && trackUnit.tileMap != null) {
                                            // The operands are a short and a byte; a byte of 0
                                            // selects direction 1, and any other value selects -1.
                                            trackUnit.setFacing(param, sign == 0
                                                            ? 1
                                                            : -1);
                                        }
                                    }
                                    cursor += 3;
                                    continue;
                                case 23:
                                case 43:
                                    if (keyFrame <= pos) {
                                        int mask = MathUtil.readInt(
                                                frame, cursor);
                                        if (trackUnit != null) {
                                            trackUnit.flags |= mask;
                                            if (trackUnit.tileMap != null) {
                                                trackUnit.flags |= mask & 3;
                                            }
                                        }
                                    }
                                    cursor += 4;
                                    continue;
                                case 24:
                                case 44:
                                    if (keyFrame <= pos) {
                                        int mask = MathUtil.readInt(
                                                frame, cursor);
                                        if (trackUnit != null) {
                                            trackUnit.flags &= ~mask;
                                            if (trackUnit.tileMap != null) {
                                                trackUnit.flags &=
                                                        ~(mask & 3);
                                            }
                                        }
                                    }
                                    cursor += 4;
                                    continue;
                                case 32:
                                    // Commands fire only when pos equals the key frame exactly;
                                    // the two-byte operand is skipped in every case.
                                    if (keyFrame == pos) {
                                        short command = MathUtil
                                                .readShort(frame, cursor);
                                        ScriptTrack self = this;
                                        // Command 1 arms interruptible and command 0 arms
                                        // restartOnEnd; the other commands call into GameScreen or
                                        // the player. A command without a case does nothing.
                                        switch (command) {
                                            case 5:
                                                GameScreen
                                                        .clearTimerFlags();
                                                break;
                                            case 8:
                                                Unit.player.isFrozen();
                                                Unit.player
                                                        .canAct2();
                                                break;
                                            case 1:
                                                self.interruptible = true;
                                                break;
                                            case 2:
                                                GameScreen.setBlockFlag();
                                                break;
                                            case 3:
                                                GameScreen
                                                        .clearBlockFlag();
                                                break;
                                            case 4:
                                                GameScreen.setChaseFlag();
                                                break;
                                            case 0:
                                                self.restartOnEnd =
                                                        true;
                                                break;
                                            case 9:
                                                GameScreen.setHoldFlag();
                                                break;
                                            case 10:
                                                GameScreen.resetHold();
                                                break;
                                            case 13:
                                                GameScreen
                                                        .requestPause();
                                                break;
                                            case 14:
                                                GameScreen
                                                        .resumeFromPause();
                                                break;
                                            case 15:
                                                GameScreen.clearPause();
                                                break;
                                            case 16:
                                                GameScreen.stopChannel(
                                                        0);
                                                break;
                                            case 11:
                                                GameScreen.busy = true;
                                                break;
                                            case 12:
                                                GameScreen.setState(
                                                        15);
                                                break;
                                        }
                                    }
                                    cursor += 2;
                                    continue;
                                case 34:
                                case 35:
                                case 36:
                                    // Codes 34 to 36 start with a unit id, low byte first,
                                    // resolved like track type 2: the owner if one is set,
                                    // otherwise Unit.findEntityById.
                                    int unitId = frame[cursor] & 255;
                                    cursor = cursor + 1;
                                    unitId += (frame[cursor] & 255) << 8;
                                    cursor = cursor + 1;
                                    if (this.target != null) {
                                        unit = this.target;
                                    } else {
                                        unit = Unit.findEntityById(unitId);
                                    }
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    break;
                                // Codes below 100 without a case are taken to have no operands, so
                                // cursor is left where it is.
                                default:
                                    continue;
                            }
                            // codes 34..39 carry one to three arguments
                            int argCount = (code - 34) % 3 + 1;
                            int thirdArg = -1;
                            int secondArg = -1;
                            int firstArg = -1;
                            // Example: code 35 gives (35 - 34) % 3 + 1 = 2 arguments and code 39
                            // gives 3. Each argument is an unsigned 16-bit value read low byte
                            // first, and any argument not read stays -1.
                            if (argCount > 0) {
                                int lowIndex = cursor;
                                firstArg = frame[lowIndex] & 255;
                                firstArg += (frame[(cursor = lowIndex + 1)]
                                                & 255)
                                        << 8;
                                cursor++;
                            }
                            if (argCount >= 2) {
                                byte lowByte = frame[cursor];
                                int highIndex = cursor + 1;
                                secondArg = lowByte & 255;
                                secondArg +=
                                        (frame[highIndex] & 255) << 8;
                                cursor = highIndex + 1;
                            }
                            if (argCount >= 3) {
                                thirdArg = frame[cursor] & 255;
                                thirdArg += (frame[(cursor = cursor + 1)]
                                                & 255)
                                        << 8;
                                cursor++;
                            }
                            // When codes 34 to 36 resolved a unit, the unit is cleared and the
                            // arguments are not applied. The command switch is reached by codes 37
                            // to 39 or by a failed lookup, and only when pos is the key frame.
                            if (unit != null) {
                                unit = null;
                            } else if (keyFrame == pos) {
                                int argc = argCount;
                                int third = thirdArg;
                                int second = secondArg;
                                int first = firstArg;
                                // With one argument, first selects a global action; values without
                                // a case are ignored.
                                if (argc == 1) {
                                    switch (first) {
                                        case 5:
                                            GameScreen.stopEffect();
                                            break;
                                        case 3:
                                            Unit.player
                                                    .isFrozen();
                                            Unit.player
                                                    .canAct2();
                                            break;
                                        case 2:
                                            // Case 2 uses Unit.currentBoss and its tileMap
                                            // directly, so a boss with a tileMap must exist when
                                            // this runs.
                                            Unit.currentBoss
                                                    .counters[0] =
                                                    90;
                                            Unit.currentBoss
                                                    .counters[10] =
                                                    1;
                                            Unit.currentBoss
                                                    .setAnimation(3);
                                            Unit.currentBoss
                                                    .tileMap
                                                    .flags &= ~16384;
                                            Unit.currentBoss
                                                    .setState(0);
                                            break;
                                        case 0:
                                            GameScreen.startTimer();
                                            break;
                                        case 1:
                                            GameScreen.stopTimer(
                                                    0);
                                            break;
                                        case 4:
                                            // The death timer is reset only while
                                            // Unit.cursorTarget is null.
                                            if (Unit.cursorTarget == null) {
                                                Unit.resetDeathTimer();
                                            }
                                            break;
                                    }
                                } else if (argc == 2) {
                                    // With two arguments, first selects the action and second is
                                    // an entity id, a player state or a plain value.
                                    switch (first) {
                                        case 1:
                                            Unit deadUnit =
                                                    Unit.findEntityById(
                                                            second);
                                            if (deadUnit != null) {
                                                deadUnit.kill();
                                            }
                                            break;
                                        case 8:
                                            // Player states 36, 1 and 23 also play sound 46 before
                                            // the state is set.
                                            if (second == 36
                                                    || second == 1
                                                    || second == 23) {
                                                GameScreen.playSoundEffect(46);
                                            }
                                            Unit.player
                                                    .setState(
                                                            second);
                                            break;
                                        case 0:
                                            Unit.setSpeed(second);
                                            break;
                                        case 3:
                                            Unit hiddenUnit =
                                                    Unit.findEntityById(
                                                            second);
                                            if (hiddenUnit != null) {
                                                hiddenUnit.deactivate();
                                            }
                                            break;
                                        case 6:
                                            Unit.bannerSprites.setBannerState(
                                                    second, -1);
                                            break;
                                        case 2:
                                            Unit shownUnit =
                                                    Unit.findEntityById(
                                                            second);
                                            if (shownUnit != null) {
                                                shownUnit.activate();
                                            }
                                            break;
                                        case 4:
                                            // The timer is reduced by second, passed through
                                            // MathUtil.clamp with 1, and then restarted with
                                            // startTimer.
                                            GameScreen.player
                                                    .timer = MathUtil
                                                    .clamp(
                                                            GameScreen
                                                                            .player
                                                                            .timer
                                                                    - second,
                                                            1);
                                            GameScreen.startTimer();
                                            break;
                                        case 7:
                                            // second is shifted left by 8, the same scaling used
                                            // for positions in this file, and the guard reference
                                            // is dropped.
                                            Unit.player
                                                    .counters[27] =
                                                    second << 8;
                                            Unit.player.guard = null;
                                            break;
                                        case 5:
                                            Unit targetUnit =
                                                    Unit.findEntityById(
                                                            second);
                                            // target3 becomes null when no entity has that id.
                                            Unit.player.target3 =
                                                    targetUnit;
                                            break;
                                    }
                                } else if (argc == 3) {
                                    switch (first) {
                                        case 1:
                                            Unit scriptedUnit =
                                                    Unit.findEntityById(
                                                            second);
                                            int unitScriptIndex;
                                            if (scriptedUnit != null
                                                    && (unitScriptIndex = findScriptIndex(
                                                                    third))
                                                            >= 0) {
                                                // third is an animation id converted to a script
                                                // index by findScriptIndex. The unit gets its own track
                                                // started and rewound, so it plays from frame 0. An
                                                // unknown id or a missing unit does nothing.
                                                scriptedUnit.pendingAction =
                                                        new
                                                                ScriptTrack();
                                                scriptedUnit.pendingAction
                                                        .startScript(
                                                                unitScriptIndex);
                                                scriptedUnit.pendingAction
                                                        .rewind();
                                            }
                                            break;
                                        case 0:
                                            // third is stored both as layer and, cast to a short,
                                            // as stats[9].
                                            Unit moved =
                                                    Unit.findEntityById(
                                                            second);
                                            if (moved != null) {
                                                moved.layer = third;
                                                moved.stats[9] = (short) third;
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }
                    // If the track was stopped while its ops ran, update returns without saving
                    // the offset, because stop may have set offsets to null; tracks not yet read
                    // on this frame are left for the next one.
                    if (this.isFinished()) {
                        return;
                    }
                    // The offset moves past the block only once pos reaches its key frame. Before
                    // that, the same block is parsed again on the next frame, which is what lets
                    // the ops gated by pos <= keyFrame take one step per frame.
                    if (keyFrame == pos) {
                        this.offsets[track] = cursor;
                    } else if (keyFrame < pos) {
                        this.offsets[track] = cursor;
                    }
                    // Any track that still has a block after this frame keeps the script running.
                    if (this.offsets[track] < frame.length - 2) {
                        allDone = 0;
                    }
                    // endFrame is set only while pos <= keyFrame, so the divisor endFrame - pos +
                    // 1 is at least 1. Example: camera x at 0, destination 100 (25600 after the
                    // shift), pos 3 and end 4 give a divisor of 2 and a step of 12800; on the next
                    // frame the divisor is 1 and the camera lands on 25600.
                    if (endFrame >= 0) {
                        if (opType == 1) {
                            int sx = destX << 8;
                            int sy = destY << 8;
                            GameScreen.cameraX2 +=
                                    (sx - GameScreen.cameraX2)
                                    / (endFrame - pos + 1);
                            GameScreen.cameraY2 +=
                                    (sy - GameScreen.cameraY2)
                                    / (endFrame - pos + 1);
                        } else if (trackUnit != null && !this.waitingForText) {
                            int stepX = ((destX << 8) - trackUnit.posX)
                                    / (endFrame - pos + 1);
                            int stepY = ((destY << 8) - trackUnit.posY)
                                    / (endFrame - pos + 1);
                            trackUnit.posX += stepX;
                            trackUnit.posY += stepY;
                            trackUnit.setFlag(Unit.MOVED);
                            // When the player is moved outside a scene level,
                            // Unit.player.isMinionGuarding is also called.
                            if (trackUnit == Unit.player
                                    && !GameScreen.isCurrentSceneLevel()) {
                                Unit.player.isMinionGuarding();
                            }
                        }
                    }
                }
            }
            // The old script is stopped first so its restart and camera cleanup run, then the
            // queued one is started and rewound, because update plays nothing at position -1. Its
            // first frame is played right away with MathUtil.nextTrack as the elapsed time.
            if (this.queuedScript != -1) {
                this.stop();
                this.startScript(this.queuedScript);
                this.rewind();
                this.queuedScript = -1;
                this.update(MathUtil.nextTrack);
            } else if (allDone != 0) {
                // Reached only when every track is past its last block; an opcode that holds the
                // key frame returns earlier and never gets here.
                this.stop();
            }
        } else {
            // No frame is due yet, so only time is added.
            this.tickAccum += elapsed;
        }
    }

    /**
     * Runs one opcode of 100 or above whose operands start at offset in script. current is the
     * frame being processed, and targetFrame is the key frame of the block. Whether or not the
     * opcode acts, the return value is GameScreen.getOperandLength(opcode). Opcodes that must wait
     * on a condition decrement position, so the same key frame is processed again on the next
     * frame.
     */
    private int runOpcode(int opcode, byte[] script, int offset,
                          int current, int targetFrame) {
        int result = GameScreen.getOperandLength(opcode);
        // && binds tighter than ||, so the test is (activeSlot of 0 or above and opcode 102) or
        // current equal to the key frame; every opcode other than 102 acts only at its key frame.
        if (this.activeSlot >= 0
                && opcode == 102
                || current == targetFrame) {
            switch (opcode) {
                case 115:
                    // While there is no intro animation, the level is started and the key frame
                    // repeats, and while introPhase is 0 or above it keeps repeating. Once
                    // introPhase is negative, the animation is cleared and playback moves on.
                    if (GameScreen.introAnimation == null) {
                        GameScreen.startLevel();
                        this.position--;
                    } else if (GameScreen.introPhase >= 0) {
                        this.position--;
                    } else {
                        GameScreen.introAnimation = null;
                    }
                    break;
                case 105:
                case 104: {
                    Unit unit = null;
                    short uid;
                    if ((uid = MathUtil.readShort(script, offset)) > 0) {
                        unit = Unit.findById(0, uid);
                    }
                    offset += 2;
                    short flag = MathUtil.readShort(script, offset);
                    if (unit != null) {
                        // The flag operand is a bit number. Example: flag 3 sets or clears bit
                        // value 8.
                        if (opcode == 104) {
                            unit.setFlag(1 << flag);
                        } else if (opcode == 105) {
                            unit.clearFlag(1 << flag);
                        }
                    }
                    break;
                }
                case 106: {
                    byte soundId = MathUtil.readByte(script, offset);
                    offset++;
                    // repeat is true when the second byte is 0.
                    boolean repeat = MathUtil.readByte(
                            script, offset) == 0;
                    // Ids of 48 and above are reported. Ids up to 18 are queued through
                    // playMusic, which is skipped when canContinue is true. Ids 9, 4 and 13 pick
                    // a random id from their range. Other ids go to playSoundEffect, except while
                    // skipping.
                    if (soundId >= 48) {
                        new StringBuffer().append("Wrong commond of PlaySound:")
                                .append(soundId);
                        MathUtil.reportError();
                    } else if (soundId <= 18) {
                        GameScreen.stopChannel(0);
                        if (!GameScreen.canContinue()) {
                            switch (soundId) {
                                case 9:
                                    GameScreen.playMusic(
                                            MathUtil.randomInRange(9, 13),
                                            repeat);
                                    break;
                                case 4:
                                    GameScreen.playMusic(
                                            MathUtil.randomInRange(4, 9),
                                            repeat);
                                    break;
                                case 13:
                                    GameScreen.playMusic(
                                            MathUtil.randomInRange(13, 15),
                                            repeat);
                                    break;
                                default:
                                    GameScreen.playMusic(
                                            soundId, repeat);
                            }
                        }
                    } else if (!this.skipping) {
                        GameScreen.playSoundEffect(soundId);
                    }
                    break;
                }
                case 100:
                    // No speech bubble is shown while skipping. A uid of 0 or below, or one that
                    // is not found, puts the bubble on speechBubble with no owner.
                    if (!this.skipping) {
                        Unit entity = null;
                        short uid;
                        if ((uid = MathUtil.readShort(script, offset)) > 0) {
                            entity = Unit.findById(0, uid);
                        }
                        if (entity == null) {
                            GameScreen.speechBubble = null;
                            (GameScreen.speechBubble =
                                    new SpeechBubble())
                                    .show(
                                            null,
                                            GameScreen.sprites[1],
                                            MathUtil.readShort(
                                                    script, offset + 2),
                                            MathUtil.readShort(
                                                    script, offset + 4),
                                            MathUtil.readShort(
                                                    script, offset + 6));
                        } else {
                            entity.animation = null;
                            entity.animation =
                                    new SpeechBubble();
                            entity.animation
                                    .show(
                                            entity,
                                            GameScreen.sprites[1],
                                            MathUtil.readShort(
                                                    script, offset + 2),
                                            MathUtil.readShort(
                                                    script, offset + 4),
                                            MathUtil.readShort(
                                                    script, offset + 6));
                        }
                    }
                    break;
                case 107:
                    // Three signed bytes are passed directly to startShake.
                    GameScreen.startShake(
                            MathUtil.readByte(script, offset),
                            MathUtil.readByte(script, offset + 1),
                            MathUtil.readByte(script, offset + 2));
                    break;
                case 108:
                    // The short is shifted left by 8 to match the position scaling.
                    GameScreen.player
                            .updateMarkAt(
                                    MathUtil.readShort(script, offset) <<
                                            8);
                    break;
                case 109:
                    // Four consecutive shorts fill player counters 16 to 19 in order.
                    Unit.player.counters[16] =
                            MathUtil.readShort(script, offset);
                    Unit.player.counters[17] =
                            MathUtil.readShort(script, offset + 2);
                    Unit.player.counters[18] =
                            MathUtil.readShort(script, offset + 4);
                    Unit.player.counters[19] =
                            MathUtil.readShort(script, offset + 6);
                    break;
                case 110: {
                    Unit unit = null;
                    short uid;
                    if ((uid = MathUtil.readShort(script, offset)) > 0) {
                        unit = Unit.findById(0, uid);
                    }
                    offset += 2;
                    // A uid of 0 or below, or one that is not found, skips all of the fixed values
                    // below, including the global Unit.kills.
                    if (unit == null) {
                        break;
                    }
                    unit.setState(MathUtil.readShort(script, offset));
                    unit.counters[0] = 0;
                    unit.counters[1] = 1;
                    unit.stats[6] = 86;
                    Unit.kills = 80;
                    break;
                }
                case 111: {
                    // The anchor is bounds plus 30720 and 40960, which are 120 and 160 shifted
                    // left by 8; the parent is placed 12800, that is 50 shifted, above it.
                    int x = GameScreen.bounds[0] + 30720;
                    int y = GameScreen.bounds[1] + 40960;
                    // If the player's parent has flag 32 and a target exists, both are placed at
                    // the anchor. Otherwise the player is moved, its child is dropped, and a new
                    // unit from Unit.createHero becomes the target with stats[14] set to 50.
                    if (((Unit)Unit.player).parent != null
                            && ((Unit)Unit.player).parent.hasFlag(32)
                            && Unit.player.target != null) {
                        ((Unit)((Unit)Unit.player).parent)
                                .posX = x;
                        ((Unit)((Unit)Unit.player).parent)
                                .posY = y - 12800;
                        ((Unit)Unit.player.target).posX = x;
                        ((Unit)Unit.player.target).posY = y;
                    } else {
                        Unit.player.tryMove(113, x, y - 12800);
                        Unit.player.dropChild();
                        Unit.player.target =
                                Unit.createHero(
                                        0, 0, 19, -1, 0, 200, 100);
                        ((Unit)Unit.player.target).posX = x;
                        ((Unit)Unit.player.target).posY = y;
                        Unit.player.target.stats[14] = 50;
                    }
                    // the target's stats[14] decides between the two pages
                    short hp = Unit.player.target.stats[14];
                    short winId = MathUtil.readShort(script, offset);
                    offset += 2;
                    short loseId = MathUtil.readShort(script, offset);
                    // Example: a value of 50 decrements position, so the key frame repeats and
                    // update returns early while the target exists. A value of 0 or below opens
                    // loseId and a value of 100 or above opens winId; either way the target is
                    // killed and cleared and the parent's facing is set.
                    if (hp <= 0) {
                        GameScreen.startPage(loseId);
                        Unit.player.target.kill();
                        Unit.player.target = null;
                        ((Unit)Unit.player).parent.setFacing(6, 1);
                    } else if (hp >= 100) {
                        GameScreen.startPage(winId);
                        Unit.player.target.kill();
                        Unit.player.target = null;
                        ((Unit)Unit.player).parent.setFacing(16, 1);
                    } else {
                        this.position--;
                    }
                    break;
                }
                case 112: {
                    Unit unit = null;
                    short uid;
                    if ((uid = MathUtil.readShort(script, offset)) > 0) {
                        unit = Unit.findById(0, uid);
                    }
                    offset += 2;
                    short x1 = MathUtil.readShort(script, offset);
                    offset += 2;
                    short y1 = MathUtil.readShort(script, offset);
                    offset += 2;
                    short x2 = MathUtil.readShort(script, offset);
                    offset += 2;
                    short y2 = MathUtil.readShort(script, offset);
                    // Only units of kind 0 get this path. counters 0 and 1 hold the start point
                    // shifted left by 8, and counters 2 and 3 hold the unshifted x and y deltas.
                    // Example: from (10, 20) to (40, 20) it stores 2560, 5120, 30 and 0.
                    if (unit != null && unit.kind == 0) {
                        if (unit.counters == null) {
                            unit.counters = new int[4];
                        }
                        unit.counters[0] = x1 << 8;
                        unit.counters[1] = y1 << 8;
                        unit.counters[2] = x2 - x1;
                        unit.counters[3] = y2 - y1;
                    }
                    break;
                }
                case 113: {
                    Unit source = null;
                    short uid;
                    if ((uid = MathUtil.readShort(script, offset)) > 0) {
                        source = Unit.findById(0, uid);
                    }
                    offset += 2;
                    short destId = MathUtil.readShort(script, offset);
                    Unit dest = null;
                    if (destId > 0) {
                        dest = Unit.findById(0, destId);
                    }
                    if (source != null && dest != null) {
                        // With a point count of 0, the loop makes no lookup.
                        int pointCount = source.getPointCount();
                        // stops at the first index the lookup finds
                        for (int i = 0; i < pointCount
                                && source.tileMap.findPoint(
                                        i, 0, Unit.pointBuffer) == null; i++) {}
                        // launchAt gets the source position offset by Unit.pointBuffer, with fixed
                        // values for its remaining arguments.
                        source.launchAt(dest,
                                source.posX + Unit.pointBuffer[0],
                                source.posY + Unit.pointBuffer[1],
                                17, 0, 0, 130, 2, 30);
                    }
                    break;
                }
                case 114: {
                    // Two ints and two bytes, each byte masked to the range 0 to 255, are passed
                    // on to GameScreen.createEffect.
                    int startColor = MathUtil.readInt(script, offset);
                    offset += 4;
                    int targetColor = MathUtil.readInt(script, offset);
                    offset += 4;
                    int fadeStep = MathUtil.readByte(script, offset) & 255;
                    offset++;
                    GameScreen.createEffect(startColor, targetColor,
                            fadeStep,
                            MathUtil.readByte(script, offset) & 255);
                    break;
                }
                case 101: {
                    short uid = MathUtil.readShort(script, offset);
                    offset += 2;
                    short flag = MathUtil.readShort(script, offset);
                    // Opens the key-press window. The slot and the start frame are recorded, and
                    // if moveToward succeeds with 108 plus the slot, the parent gets flag 524288
                    // and, for a flag of 0 or above, stats[10] of 3 and counters[0] of 100 when it
                    // has no counters. Input is then cleared and engaged and abort are reset, so
                    // presses made earlier do not count.
                    this.activeSlot = uid;
                    this.startFrame = current;
                    if (GameScreen.player
                            .moveToward(108 + this.activeSlot,
                                    ((Unit)GameScreen.player).posX,
                                    ((Unit)GameScreen.player)
                                            .posY - 25600,
                                    -1, true)) {
                        if (flag >= 0) {
                            ((Unit)GameScreen
                                    .player).parent.stats[10] = 3;
                            if (((Unit)GameScreen
                                    .player).parent.counters
                                    == null) {
                                ((Unit)GameScreen.player)
                                        .parent.counters = new int[1];
                                ((Unit)GameScreen.player)
                                        .parent.counters[0] = 100;
                            }
                        }
                        ((Unit)GameScreen
                                .player).parent.setFlag(524288);
                        GameScreen.player.dropChild();
                    }
                    GameScreen.clearInput();
                    this.engaged = false;
                    this.abort = false;
                    break;
                }
                case 102: {
                    short uid = MathUtil.readShort(script, offset);
                    offset += 2;
                    short flag = MathUtil.readShort(script, offset);
                    // Before the key frame, and while neither flag is set, the parent's
                    // counters[0] eases toward 40 whenever its stats[10] is 3. Example: 100 with 4
                    // frames left becomes 100 + (-60) / 4 = 85.
                    if (current < targetFrame
                            && !this.engaged
                            && !this.abort) {
                        int old;
                        int next;
                        if (((Unit)GameScreen
                                .player).parent != null
                                && ((Unit)GameScreen
                                        .player).parent
                                .stats[10] == 3) {
                            next = (old = ((Unit)GameScreen
                                            .player)
                                    .parent.counters[0])
                                    + (40 - old)
                                    / (targetFrame - current);
                            ((Unit)GameScreen
                                    .player).parent.counters[0] = next;
                        }
                        for (int idx = 0;
                                idx < GameScreen.digitKeyMasks.length;
                                idx++) {
                            // engaged is set once GameScreen.wasTriggered reports the mask at
                            // activeSlot in digitKeyMasks.
                            if (GameScreen
                                    .wasTriggered(
                                            GameScreen.digitKeyMasks[
                                                    this.activeSlot])) {
                                this.engaged = true;
                                break;
                            }
                        }
                        if (this.engaged && GameScreen.anyJustPressed()) {
                            this.abort = true;
                        }
                        if (this.engaged) {
                            // pressing in the first half of the window scores higher
                            next = current <=
                                    this.startFrame
                                    + (targetFrame - this.startFrame) / 2
                                    ? 1
                                    : 0;
                            // Example: a window opened at frame 10 with key frame 20 has its
                            // midpoint at 15. A press seen at frame 15 gives 500 bonus points and
                            // moveToward with 76 plus the slot; a press at frame 16 gives 300 and
                            // 11 plus the slot.
                            GameScreen.player.moveToward(
                                    (next != 0 ? 76 : 11) +
                                            this.activeSlot,
                                    ((Unit)GameScreen
                                            .player).posX,
                                    ((Unit)GameScreen
                                            .player).posY - 25600,
                                    1, false);
                            GameScreen.player.dropChild();
                            SaveState.bonusPoints += (next != 0 ? 500 : 300);
                        }
                    }
                    // On the last frame before the key frame with no press yet, moveToward is
                    // called with 1 plus the slot.
                    if (current == targetFrame - 1 && !this.engaged) {
                        GameScreen.player.moveToward(
                                1 + this.activeSlot,
                                ((Unit)GameScreen.player).posX,
                                ((Unit)GameScreen.player).posY - 25600,
                                1, false);
                        GameScreen.player.dropChild();
                    }
                    if (current == targetFrame) {
                        // At the key frame, the result is applied only when the parent is missing,
                        // has no tileMap, or isBusy reports true; otherwise position is
                        // decremented and the key frame repeats until one of these holds. Applying
                        // it releases the child and zeroes the player's velocity before the page
                        // opens.
                        if (((Unit)GameScreen
                                .player).parent == null
                                || ((Unit)GameScreen
                                            .player).parent
                                        .tileMap == null
                                || ((Unit)GameScreen
                                            .player).parent
                                        .isBusy()) {
                            GameScreen.player.releaseChild();
                            ((Unit)GameScreen
                                    .player).velX = 0;
                            GameScreen.player
                                    .velY = 0;
                            // Success opens page uid. A miss takes 200 from playerHealth, passed
                            // through clamp with 0, and opens page flag.
                            if (this.engaged) {
                                GameScreen.startPage(
                                        uid);
                            } else {
                                SaveState.playerHealth =
                                        MathUtil.clamp(
                                                SaveState.playerHealth
                                                        - 200, 0);
                                GameScreen.startPage(
                                        flag);
                            }
                        } else {
                            this.position--;
                        }
                    }
                    break;
                }
            }
        }
        return result;
    }
}
