/*
 * Runs the per-frame screen state of the game: a colour fade over the screen, a squeezed and
 * swaying sprite draw, key-mask input buffers, the intro phase and the camera. keyToMask turns key
 * events into bit masks, which collect in several masks that the query methods read. updateCamera
 * picks a target from the followed unit according to the camera mode in lastCount and clamps it to
 * Unit.cameraBounds. It then eases or snaps cameraX2 and cameraY2 toward that target, adds any
 * shake, and passes the result to the tile layers and to the view rectangles in bounds and
 * enemyStats. updateEffect does nothing until createEffect has set hasSave.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MathUtil {

	/**
	 * updateCamera reads this: in camera mode 3 the camera is left alone while introPhase is
	 * non-negative and this equals 10.
	 */
	public static int scrollOffset;
	private static boolean flagR;

	private static int currentIndex2 = -1;

	private static boolean dialogFlag;
	private static byte[] levelData;
	private static int[] colorPalette = {229, 101, 60};

	private static int[] colOffsets;
	public static int[] cellIndices;

	private static int[] itemFlags;

	private static boolean active;
	private static boolean gameOver;
	private static int[] spareValues;

	public static boolean isInitialized;
	public static boolean bonusAwarded;
	public static boolean showMenu;
	public static boolean debugMode;
	static Player currentPanel;
	static int lastLevelIndex;
	static int currentIndex;

	private static byte[] layerTypes;

	public static final byte[][] enemyPatterns;
	public static boolean animating;
	public static short[] animIds;
	public static boolean isScrollingIn;

	public static int frameCount;
	private static int[] bonusTable;
	private static boolean fadeIn;
	private static boolean fadeOut;
	private static boolean bossAlive;
	private static boolean blockFlag;
	private static int[] scaleRowOffset;
	public static boolean hasSave;
	/**
	 * While a fade runs, cameraX holds the current ARGB colour and cameraY the target colour, and
	 * updateEffect moves the first toward the second.
	 */
	public static int cameraX;
	public static int cameraY;

	/**
	 * How far each colour channel moves per updateEffect call.
	 */
	public static int effectStep;
	private static int blinkCounter;
	private static int fpsTimer;
	/**
	 * A value of -1 means no intro sequence is running; startLevel sets 0 and exitLevel sets -1,
	 * and isActive reports on it.
	 */
	public static int introPhase;
	public static Sprite2 introAnimation;

	public static final int[] powerTable;

	static int bulletCount;
	private static int keysDown;

	private static int heldKeys;
	/**
	 * Sticky mask of pressed keys: keyPressed ORs bits in and keyReleased never removes them; only
	 * clearInput and clearSoftKeys clear them.
	 */
	private static int coinCount;
	static int clearedKeys;
	private static int hitFlash;
	private static int clearedKeys2;
	private static int ammo;
	private static int bossHP;

	/**
	 * Visible view rectangle as left, top, right, bottom, in camera units: 61440 (240 << 8) wide
	 * and 81920 (320 << 8) tall.
	 */
	public static int[] bounds;
	public static int[] enemyStats;

	/**
	 * Actual camera position, which is converted with MathUtil.toPixels for the layers.
	 */
	public static int cameraX2;
	public static int cameraY2;
	public static int horizonY;
	/**
	 * Position the camera heads toward in the current frame, before easing.
	 */
	private static int cameraTargetX;
	private static int cameraTargetY;

	// camera mode
	public static int lastCount;
	/**
	 * Per-frame camera steps, kept between frames for the easing functions.
	 */
	private static int velocityX;

	private static int velocityY;
	public static int highScore;
	public static int credits;

	public static int scrollLimitY;
	/**
	 * Horizontal offset used by auto-scrolling layers of layer type 2.
	 */
	public static int experience;

	/**
	 * Shake frames left; bombCount and shakeY hold the shake offsets, which are negated every
	 * frame while this counts down.
	 */
	private static int pickupCount;

	private static int bombCount;
	private static int shakeY;
	public static boolean[] cheatEnabled;

	static final short[][] levelCosts;
	private static short[] clampBounds;

	public static Sprite[] sprites;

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
		int offset = 0;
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
			System.arraycopy(scaled, row * cellWidth, out, row * rowWidth + (MathUtil.sin((abs << 6) / half) * abs * shear / half >> 8), cellWidth);
		}
		MathUtil.drawPixels(graphics, out, 0, rowWidth, screenX, screenY, rowWidth, scaledHeight, true);
	}

	/**
	 * Stores the fade colours and step for updateEffect, creates a unit with code 6005 and
	 * drawFlags 128 on the given layer, and switches the fade on.
	 */
	public static Unit createEffect(int startColor, int targetColor, int step, int layer) {
		cameraX = startColor;
		cameraY = targetColor;
		effectStep = step;
		Unit unit;
		(unit = Unit.create(0, 0, -1, -1, 0, layer, 100)).drawFlags = 128;
		unit.code = 6005;
		hasSave = true;
		return unit;
	}

	public static void stopEffect() {
		hasSave = false;
	}

	/**
	 * Moves each ARGB channel of the current colour toward the target colour by the step,
	 * and fills the screen with it while the target is opaque.
	 */
	public static void updateEffect() {
		if (hasSave) {
			if (cameraX != cameraY) {
				// Splits both colours into bytes; the unsigned shift keeps alpha in 0 to 255.
				int alpha = cameraX >>> 24;
				int red = cameraX >> 16 & 0xff;
				int green = cameraX >> 8 & 0xff;
				int blue = cameraX & 0xff;
				int targetAlpha = cameraY >>> 24;
				int targetRed = cameraY >> 16 & 0xff;
				int targetGreen = cameraY >> 8 & 0xff;
				int targetBlue = cameraY & 0xff;
				int deltaAlpha;
				if ((deltaAlpha = targetAlpha - alpha) != 0) {
					int delta = deltaAlpha;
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
					int delta = deltaRed;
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
					int delta = deltaGreen;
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
					int delta = deltaBlue;
					if (Math.abs(deltaBlue) < effectStep) {
						blue = targetBlue;
					} else if (deltaBlue > 0) {
						blue += effectStep;
					} else {
						blue -= effectStep;
					}
				}
				cameraX = alpha << 24 | red << 16 | green << 8 | blue;
			}
			// The fade continues while the current alpha is non-zero; once it reaches zero the
			// effect switches itself off.
			if ((cameraX & ~0xffffff) != 0) {
				int targetTop;
				// The screen is filled only when the target's alpha byte is 0xff, because >> 24
				// then gives -1; the whole 240 by 320 area is filled with the current colour.
				if ((targetTop = cameraY >> 24) == -1) {
					int color = cameraX;
					MathUtil.screenGraphics.setColor(color);
					MathUtil.fillArea(0, 0, 240, 320);
					return;
				}
			} else {
				hasSave = false;
			}
		}
	}

	public static void setScrollX(int value) {
		blinkCounter = value;
	}

	public static void startTimer() {
		fpsTimer = 5;
	}

	public static void stopTimer(int value) {
		fpsTimer = 0;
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
			introAnimation = new Sprite2(sprites[56], 120, 160);
		}
		introAnimation.setAnimation(0, 0);
		introAnimation.play(0, 1, true);
		// Input is cleared so that keys held from before have no effect in the intro.
		clearInput();
		MathUtil.updateStep = 1;
		flushCommands(0);
		queueAction(16, false);
		selectOption(44);
	}

	public static boolean isActive() {
		if (introPhase != -1) {
			return true;
		}
		return false;
	}

	private static void exitLevel(boolean resetPanel) {
		MathUtil.menuState = 0;
		introPhase = -1;
		// The panel is reset only when asked, but its currentValue is set from properties[9]
		// either way.
		if (resetPanel && currentPanel != null) {
			currentPanel.reset();
		}
		currentPanel.currentValue = currentPanel.properties[9];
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
		// keysDown keeps every key pressed since the last clear and is copied into the sticky and
		// held masks, so isHeld still sees a quick press and release.
		keysDown |= keyToMask(key);
		coinCount |= keysDown;
		heldKeys |= keysDown;
	}

	protected final void keyReleased(int key) {
		// Released bits build up in clearedKeys2 and are removed from heldKeys, while the sticky
		// mask keeps them.
		clearedKeys2 |= keyToMask(key);
		heldKeys &= ~clearedKeys2;
	}

	public static boolean isHeld(int mask) {
		if ((coinCount & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean areBothHeld(int mask1, int mask2) {
		if ((coinCount & mask1) != 0 && (coinCount & mask2) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isJustPressed(int mask) {
		if ((bulletCount & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean wasTriggered(int mask) {
		if ((bulletCount & mask) == 0 && (coinCount & mask) == 0) {
			return false;
		}
		return true;
	}

	public static boolean isReleased(int mask) {
		if ((hitFlash & mask) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isTapped(int mask) {
		// A tap also needs bulletCount to equal ammo exactly and bossHP to be below 5.
		if ((bulletCount & mask) != 0 && bulletCount == ammo && bossHP < 5) {
			return true;
		}
		return false;
	}

	public static boolean anyJustPressed() {
		if (bulletCount != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Clears every key buffer.
	 */
	public static void clearInput() {
		// hitFlash and clearedKeys2 are set to 1 rather than 0, so isReleased(1) is true right
		// after a clear.
		heldKeys = 0;
		coinCount = 0;
		bulletCount = 0;
		keysDown = 0;
		hitFlash = 1;
		clearedKeys2 = 1;
		clearedKeys = 0;
	}

	public static void clearSoftKeys(int value) {
		// 0x4020 is 16384 | 32, the bits keyToMask gives for key -5 and for '5', so only those two
		// are dropped; heldKeys keeps them.
		coinCount &= ~0x4020;
		bulletCount &= ~0x4020;
		keysDown &= ~0x4020;
		clearedKeys = 0;
	}

	/**
	 * Moves the camera toward the followed unit according to the camera mode,
	 * clamps it to the level bounds and updates the layers and view rectangles.
	 */
	private static void updateCamera() {
		// With no followed unit nothing moves, and bounds and enemyStats keep last frame's values.
		if (currentPanel == null) {
			return;
		}
		// Hover and second-player links are dropped, with flag 64 cleared, once that unit is
		// outside the followed unit's moveBox.
		if (Unit.hoverTarget != null && !Unit.intersects(currentPanel.moveBox, Unit.hoverTarget.bounds)) {
			Unit.hoverTarget.clearFlag(64);
			Unit.hoverTarget = null;
		}
		if (Unit.player2 != null && !Unit.intersects(currentPanel.moveBox, Unit.player2.bounds)) {
			Unit.player2.clearFlag(64);
			Unit.player2 = null;
		}
		// For this level index the camera mode is forced to 3 on every call, which overrides
		// setMode.
		if (isStateOne(currentIndex)) {
			lastCount = 3;
		} else {
			Unit.updateViewBounds();
		}
		// While shaking, the offsets flip sign each frame so the view jumps to either side of its
		// position; when the count runs out they go back to 0.
		if (pickupCount > 0) {
			pickupCount--;
			bombCount = -bombCount;
			shakeY = -shakeY;
		} else {
			bombCount = 0;
			shakeY = 0;
		}
		int centerX = 0;
		int centerY = 0;
		// State 54 sets this to 0 to restore the previous target after both axes have been
		// computed.
		int keepTarget = 1;
		int previousTargetX = cameraTargetX;
		int previousTargetY = cameraTargetY;
		switch (lastCount) {
			case 0:
				{
					int focusX = ((Unit) currentPanel).posX;
					int unitY;
					// The unit's posZ is subtracted, so a raised unit moves the focus up.
					int focusY = (unitY = ((Unit) currentPanel).posY) - ((Unit) currentPanel).posZ;
					switch (currentPanel.state) {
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
							currentPanel.updateAttachment();
						case 9:
						case 11:
						case 13:
							centerX = !currentPanel.isAirborne() ? 1 : 0;
							centerY = 1;
							break;
						case 54:
							{
								centerX = currentPanel.counters[13] == 0 ? 1 : 0;
								short parentValue = -1;
								if (currentPanel != null && currentPanel.parent != null) {
									parentValue = currentPanel.parent.properties[16];
								}
								if (currentPanel.getAnimation() == parentValue) {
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
							if (currentPanel.partner != null && currentPanel.properties[11] == currentPanel.partner.properties[11] && !currentPanel.isLocked() && !currentPanel.isDisabled()
									&& currentPanel.state != 59
									&& Unit.distance(((Unit) currentPanel).posX, ((Unit) currentPanel).posY, ((Unit) currentPanel.partner).posX, ((Unit) currentPanel.partner).posY) < 160
									&& (currentPanel.partner.isStanding() && currentPanel.partner.isGrounded() || currentPanel.partner.isMoving() && currentPanel.partner.isOnScreen())) {
								int sumX = focusX + ((Unit) currentPanel.partner).posX;
								int sumY = focusY + ((Unit) currentPanel.partner).posY;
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
						setCameraOffset(focusX, focusY, 30720, 40960, currentPanel.isFacingRight(), true, false);
					}
					if (centerY != 0) {
						cameraTargetY = focusY - 40960;
					} else {
						setCameraOffset(focusX, focusY, 30720, 40960, currentPanel.isFacingRight(), false, true);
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
					setCameraOffset(((Unit) currentPanel).posX, ((Unit) currentPanel).posY, 30720, 40960, false, true, true);
					int bossLeft = Unit.currentBoss.bounds2[0];
					int bossLimit = Unit.currentBoss.counters[10];
					int leftCopy = bossLeft;
					// The left limit is the larger of the boss's bounds2[0] and its counters[10].
					// With the camera locked it moves left by ((240 - Unit.cameraY) >> 1) << 8, so
					// a cameraY of 40 takes off 25600.
					int max = Math.max(bossLeft, bossLimit);
					if (Unit.cameraLocked) {
						max -= 240 - Unit.cameraY >> 1 << 8;
					}
					int[] cameraBounds = Unit.cameraBounds;
					int currentLeft = Unit.cameraBounds[0];
					int maxCopy = max;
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
				if (introPhase >= 0 && scrollOffset == 10) {
					return;
				}
				horizonY += highScore;
				cameraY2 = 0;
				cameraX2 = 0;
				// 0 >> 8 is 0, so credits always becomes 120, and scrollLimitY becomes 145 because
				// cameraY2 was just set to 0.
				credits = (0 >> 8) + 120;
				scrollLimitY = (cameraY2 >> 8) + 145;
				break;
			default:
				break;
		}
		int boundLeft = Unit.cameraBounds[0];
		int floorX = 0;
		int leftCopy = boundLeft;
		// The left and top limits are never below 0.
		int minX = Math.max(boundLeft, floorX);
		// For a boss of kind 19 the left limit also stays at least 20480 right of its parent's
		// left edge, and the followed unit is pushed right to that limit.
		if (Unit.currentBoss != null && Unit.currentBoss.kind == 19) {
			int bossEdge = Unit.currentBoss.parent.bounds[0] + 20480;
			if (Unit.cameraLocked) {
				bossEdge -= 240 - Unit.cameraY >> 1 << 8;
			}
			int currentLeft = Unit.cameraBounds[0];
			int edgeCopy = bossEdge;
			int currentCopy = currentLeft;
			minX = Math.max(currentLeft, bossEdge);
			if (((Unit) currentPanel).posX < minX) {
				((Unit) currentPanel).posX = minX;
			}
		}
		int boundRight = Unit.cameraBounds[2];
		int boundTop = Unit.cameraBounds[1];
		int floorY = 0;
		int topCopy = boundTop;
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
		switch (lastCount) {
			case 0:
				// A non-zero counters[27] sets a minimum horizontal step and calls requestPause,
				// without moving the camera in this frame.
				if (currentPanel.counters[27] != 0) {
					if (velocityX < currentPanel.counters[27]) {
						velocityX = currentPanel.counters[27];
					}
					requestPause();
					break;
				}
				// Easing runs only when the unit is free to move and not centred horizontally;
				// otherwise loadLevelData is called and this switch does not move the camera.
				if (currentPanel.target3 == null && !currentPanel.hidden && Unit.paused2 && centerX == 0 && !currentPanel.isDying() && !currentPanel.isFrozen() && !currentPanel.isStunned()
						&& !currentPanel.isMode(96) && !currentPanel.isMode(97) && (!currentPanel.isMode(3) || currentPanel.getAnimation() < 373 || currentPanel.getAnimation() > 378)) {
					if (currentPanel.isKnockedBack()) {
						requestPause();
						break;
					}
					int dx = cameraTargetX - cameraX2;
					int dy = cameraTargetY - cameraY2;
					int dxCopy = dx;
					int distX = Math.abs(dx);
					int dyCopy = dy;
					int distY = Math.abs(dy);
					int oldVelocityX;
					int stepX = Math.abs(oldVelocityX = velocityX);
					int oldVelocityY = velocityY;
					// When the unit is in mode 0, a gap of at most 1280 is eased by clampScrollY
					// with 768, with a minimum step of 256 while the gap is still at least 256.
					// Larger gaps close by a fifth per frame: a gap of 5120 gives a step of 1024.
					if (currentPanel.isMode(0)) {
						if (distX <= 1280) {
							int eased = clampScrollY(velocityX, dx, 768, 0);
							velocityX = eased;
							int easedCopy = eased;
							if ((stepX = Math.abs(eased)) < 256 && distX >= 256) {
								int previous = velocityX;
								int minStep = signedStep(dx, 256);
								velocityX = minStep;
								int stepCopy = minStep;
								stepX = Math.abs(minStep);
							}
						} else {
							int fifth = dx / 5;
							velocityX = fifth;
							int fifthCopy = fifth;
							stepX = Math.abs(fifth);
						}
					} else {
						// In any other unit mode the step comes from clampScrollX with 512 and
						// 5120.
						velocityX = clampScrollX(velocityX, dx, 512, 5120);
					}
					int stepY;
					if (currentPanel.isMode(0)) {
						if (distY <= 1280) {
							int eased = clampScrollY(velocityY, dy, 768, 0);
							velocityY = eased;
							int easedCopy = eased;
							if ((stepY = Math.abs(eased)) < 256 && distY >= 256) {
								int previous = velocityY;
								velocityY = signedStep(dy, 256);
							}
						} else {
							int fifth = dy / 5;
							velocityY = fifth;
							int fifthCopy = fifth;
							stepY = Math.abs(fifth);
						}
					} else {
						int eased = clampScrollX(velocityY, dy, 512, 5120);
						velocityY = eased;
						int easedCopy = eased;
						stepY = Math.abs(eased);
					}
					// The camera moves only while the gap is larger than both the step and 256. A
					// grounded unit whose speed points the other way stops the camera rather than
					// letting it scroll against the unit; smaller gaps snap straight to the target
					// and reset the step.
					if (distX > stepX && distX > 256) {
						if (!currentPanel.isAirborne() && !MathUtil.sameSign(((Unit) currentPanel).speedX, velocityX)) {
							velocityX = 0;
						} else {
							cameraX2 += velocityX;
						}
					} else {
						cameraX2 = cameraTargetX;
						velocityX = 0;
					}
					if (distY > stepY && distY > 256) {
						if (!currentPanel.isAirborne() && !MathUtil.sameSign(currentPanel.speedY, velocityY)) {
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
				loadLevelData();
				break;
			case 1:
				// Scripted mode always snaps to the clamped target.
				cameraX2 = cameraTargetX;
				cameraY2 = cameraTargetY;
				break;
			case 2:
				loadLevelData();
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
		cameraX2 += bombCount << 8;
		cameraY2 += shakeY << 8;
		// Except in state two, negative camera positions, such as those caused by shake, are
		// clamped to 0.
		if (!isCurrentStateTwo()) {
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
				for (int layer = 4; layer < enemyPatterns[currentIndex].length; layer += 4) {
					byte layerId;
					Sprite2.setLayerOffset(layerId = enemyPatterns[currentIndex][layer], pixelX, pixelY);
				}
				break;
			case 2:
				{
					// Type 2 scrolls its layers sideways by 24 per frame and wraps at the first
					// layer's width minus 240: a 480-wide layer wraps at 240, so 232 becomes 256
					// and then 16.
					experience += 24;
					int wrap = Sprite2.getLayerWidth(enemyPatterns[currentIndex][4]) - 240;
					if (experience > wrap) {
						experience -= wrap;
					}
					for (int layer = 4; layer < enemyPatterns[currentIndex].length; layer += 4) {
						byte layerId;
						Sprite2.setLayerOffset(layerId = enemyPatterns[currentIndex][layer], experience, pixelY);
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
		// enemyStats is the view rectangle grown by half a view on every side.
		enemyStats[0] = cameraX2 - 30720;
		enemyStats[1] = cameraY2 - 40960;
		enemyStats[2] = cameraX2 + 61440 + 30720;
		enemyStats[3] = cameraY2 + 81920 + 40960;
	}

	public static void setMode(int mode) {
		if (lastCount != mode) {
			lastCount = mode;
		}
	}

	public static void resetVelocity() {
		pickupCount = 0;
		bombCount = 0;
		shakeY = 0;
	}

	public static void startShake(int offsetX, int offsetY, int frames) {
		// A new shake is ignored while one is still counting down, and notifySound(500) is called
		// only when a shake actually starts.
		if (pickupCount <= 0) {
			bombCount = offsetX;
			shakeY = offsetY;
			pickupCount = frames;
			notifySound(500);
		}
	}

	private static void setCameraOffset(int focusX, int focusY, int offsetX, int offsetY, boolean facingRight, boolean horizontal, boolean vertical) {
		// With the camera locked, the horizontal lead is 30720 plus or minus Unit.cameraY * 10240
		// / 240 depending on facing; a cameraY of 120 gives 35840 facing right and 25600 facing
		// left.
		if (Unit.cameraLocked) {
			int shiftX = Unit.cameraY;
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
				if (currentPanel.state != 27 && currentPanel.state != 29) {
					offsetY = 40960 + shiftY * 23040 / 320;
				} else {
					int frame;
					if ((frame = currentPanel.getAnimFrame()) < currentPanel.counters[11] || frame > currentPanel.counters[12]) {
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

}
