/*
 * Runs one screen's frame cycle on a MIDP canvas. update() turns the key bits gathered since the
 * last frame into this frame's press and hold sets and performs any queued state switch. It then
 * either drives the modal dialog while isFinished is set or passes the frame to runState(1).
 * render() clears the screen, draws the state and any dialog, then optional heap and FPS overlays,
 * and flushes. hideNotify() records the sound on channel 0 and showNotify() restarts it. Nearly
 * all fields are static, so every instance and caller shares them.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MathUtil {
	private static int currentIndex2;
	public static int scrollOffset;
	private static int selectedIndex;
	private static boolean pendingAction;
	private static boolean inGame;
	private static int frameCounter;
	private static int totalTime;
	private static int iconCount = -1;
	private static int bottomMessage = -1;
	private static boolean fired = false;
	private static int[] bestPalette = {229, 101, 60};
	public static int[] cellIndices;
	private static int sequence;
	private static boolean started;
	public static boolean isFinished;
	private static boolean active;
	private static int animFrame;
	private static int animSpeed;
	private static int eventParam;
	private static boolean gameOver;
	private static int bossHeight;
	private static int[] menuItemIndexes;
	private static int bossPhase;
	public static boolean bonusAwarded;
	private static int[] bonusTable;
	private static boolean bossAlive;
	private static boolean blockFlag;
	static int bulletCount;
	private static int keysDown;
	private static int heldKeys;
	private static int coinCount;
	static int actionFlags;
	private static int hitFlash;
	private static int clearedKeys;
	private static int ammo;
	private static int bossHP;
	public static int horizonY;
	public static boolean[] cheatEnabled;
	private static boolean resumePending;
	public static Sprite[] sprites;
	private static String currentText;
	private static int drawMode;
	public static short[] iconSprite;
	public static boolean dirty;
	private static int fpsFrameCount;
	private static int brightness;
	private static long lastFpsTime;
	private static int lastActivityTime;
	private static int idleTimeout;
	private static int bestTime;

	/**
	 * Mode 0 clears the footer messages, flushes commands and shows text 36. Mode 1 maps the first
	 * matching just-pressed key group to a code and switches to state 5 if DeviceInfo reports that
	 * code as mapped; with no match the code stays 0 and is still checked. Modes 2, 4 and 5 draw
	 * the logo or switch sound; any other mode does nothing.
	 */
	private static void runAction(int mode) {
		int i;
		if (mode == 0) {
			setMessage(-1, -1, false);
			flushCommands(0);
			DeviceInfo.showMessage(getText(36), 0);
		}
		if (mode == 1) {
			boolean test = false;
			i = 0;
			if (isJustPressed(1028)) {
				i = 21;
			} else if (isJustPressed(2304)) {
				i = 32;
			} else if (isJustPressed(4112)) {
				i = 23;
			} else if (isJustPressed(8256)) {
				i = 24;
			} else if (isJustPressed(49184)) {
				i = 25;
			} else if (isJustPressed(65536)) {
				i = 26;
			}

			if (test = DeviceInfo.isKeyMapped(i)) {
				setState(5);
			}
		}
		if (mode == 2) {
			DeviceInfo.drawLogo(graphics);
		}
		if (mode == 4) {
			DeviceInfo.setSoundEnabled(false);
		}
		if (mode == 5) {
			DeviceInfo.setSoundEnabled(true);
		}
	}

	/**
	 * Setting inGame makes the first update() zero the counters and call runState(0); a
	 * selectedIndex of -1 means no switch is queued.
	 */
	GameScreen(Object canvas, Object midlet) {
		super(canvas, midlet);
		scrollOffset = 0;
		currentIndex2 = -1;
		selectedIndex = -1;
		pendingAction = false;
		inGame = true;
		frameCounter = 0;
		totalTime = 0;
	}

	final void render() {
		// Scans downward from slotCount-1, so the highest slot wins: states {1,0,1} give
		// activeSlot 2, and no slot in state 1 gives -1.
		int slot = slotCount;
		int activeSlot;

		// find the highest slot in state 1
		while (true) {
			--slot;
			if (slot < 0) {
				activeSlot = -1;
				break;
			}

			if (slotStates[slot] == 1) {
				activeSlot = slot;
				break;
			}
		}

		if (activeSlot != -1) {
			lastActivityTime = frameTime;
		}

		// After idleTimeout passes with no slot in state 1, the lights are set and the timer base
		// resets to 0.
		if (frameTime - lastActivityTime > idleTimeout) {
			DeviceControl.setLights(0, 100);
			lastActivityTime = 0;
		}

		GameScreen gs = this;

		// The black clear runs only when a redraw is due and never in state 10.
		if (scrollOffset != 10 && (dirty || repaintPending)) {
			graphics.setColor(0);
			fillRect(0, 0, screenWidth, screenHeight);
		}

		// The dialog is redrawn only when dirty or a repaint is pending, and dirty is cleared
		// afterwards, so an unchanged dialog costs nothing per frame.
		if (isFinished) {
			if (dirty || repaintPending) {
				gs.runState(2);
				// drawMode is a share out of 300 of the width: screenWidth 240 and drawMode 150
				// give a 120-wide area starting at x 60.
				int barWidth = screenWidth * drawMode / 300;
				fillArea(screenWidth - barWidth >> 1, 0, barWidth, screenHeight);
				drawGradient(0, 0, screenWidth, screenHeight, 2130706432, 2130706432, 16);

				if (animFrame == 2) {
					// The block is text height plus 16 per item plus 74, centred on y 160:
					// bossHeight 40 with 3 items gives 162, so textY = 160-81+20 = 99 and the
					// first item sits at 99+20+37 = 156.
					int height = bossHeight + (menuItemIndexes.length << 4);
					height += 74;
					sprites[55].drawFrame(graphics, 13, 0, 120, 160, 0);
					int textY = 160 - (height >> 1) + (bossHeight >> 1);
					if (!bonusAwarded && animSpeed == 46) {
						textY -= 16;
					}

					sprites[1].setPaletteIndex(1);
					iconSprite = sprites[1].wrapText(currentText, 198, 320);
					sprites[1].drawWrapped(graphics, currentText, iconSprite, screenWidth >> 1, textY, 0, 999, 3);
					int itemY = textY + ((bossHeight >> 1) + 16 + 21);

					for (int item = 0; item < menuItemIndexes.length; item++) {
						sprites[1].setPaletteIndex(1);
						if (item == eventParam) {
							drawErrorBar(20, itemY - 10, 200, 20);
							sprites[1].setPaletteIndex(0);
						}

						// the top bit marks a disabled entry
						if ((menuItemIndexes[item] & -2147483648) != 0) {
							sprites[1].setPaletteIndex(2);
						}

						// Only the low 28 bits select the text, so the flag bit never reaches
						// getText.
						sprites[1].drawText(graphics, getText(menuItemIndexes[item] & 268435455), screenWidth >> 1, itemY - 1, 3);
						itemY += 21;
					}

					if (!bonusAwarded && animSpeed == 46) {
						String hint = getText(324);
						sprites[1].setPaletteIndex(1);
						iconSprite = sprites[1].wrapText(hint, 198, 320);
						sprites[1].drawWrapped(graphics, hint, iconSprite, screenWidth >> 1, itemY + 21, 0, 999, 3);
					}
				} else if (animFrame == 0) {
					sprites[55].drawFrame(graphics, 13, 0, 120, 160, 0);
					sprites[1].setPaletteIndex(1);
					iconSprite = sprites[1].wrapText(currentText, 198, 320);
					sprites[1].drawWrapped(graphics, currentText, iconSprite, screenWidth >> 1, 160, 0, 999, 3);
					sprites[1].setPaletteIndex(0);
				} else if (animFrame == 1) {
					// Two-option dialog: eventParam 1 highlights the first row, 0 the second, and
					// 3 draws no highlight bar.
					int height = bossHeight + (bossPhase << 4);
					height += 106;
					sprites[55].drawFrame(graphics, 13, 0, 120, 160, 0);
					int textY = 160 - (height >> 1) + 16 + (bossHeight >> 1) + (animSpeed == 232 ? -20 : 0);

					sprites[1].setPaletteIndex(1);
					iconSprite = sprites[1].wrapText(currentText, 198, 320);
					sprites[1].drawWrapped(graphics, currentText, iconSprite, screenWidth >> 1, textY, 0, 999, 3);
					int optionY = textY + ((bossHeight >> 1) + 21 + 16);
					if (eventParam != 3) {
						drawErrorBar(20, optionY - 10 + (eventParam == 1 ? 0 : 21), 200, 20);
					}

					sprites[1].setPaletteIndex(eventParam == 1 ? 0 : 1);
					Sprite firstOption = sprites[1];
					Graphics firstGraphics = graphics;
					String label;
					if (animSpeed == 232) {
						label = getText(298);
					} else {
						label = getText(6);
					}

					firstOption.drawText(firstGraphics, label, screenWidth >> 1, optionY, 3);
					optionY += 21;

					sprites[1].setPaletteIndex(eventParam == 0 ? 0 : 1);
					Sprite secondOption = sprites[1];
					Graphics secondGraphics = graphics;
					if (animSpeed == 232) {
						label = getText(299);
					} else {
						label = getText(7);
					}

					secondOption.drawText(secondGraphics, label, screenWidth >> 1, optionY, 3);
					if (animSpeed == 232) {
						String note = getText(328);
						if (eventParam == 0) {
							note = getText(329);
						}

						// Keeps wrapText from receiving null when the text lookup returns nothing.
						if (note == null) {
							note = "";
						}

						sprites[1].setPaletteIndex(1);
						iconSprite = sprites[1].wrapText(note, 198, 320);
						sprites[1].drawWrapped(graphics, note, iconSprite, screenWidth >> 1, optionY + (bossHeight << 1) + 21, 0, 999,
								3);
					}

					sprites[1].setPaletteIndex(0);
				}

				// The footer is swapped for the dialog's own messages only while drawing, then
				// restored, so the saved message state survives.
				int savedIcon = iconCount;
				int savedMessage = bottomMessage;
				boolean savedFired = fired;
				if (gameOver) {
					if (animSpeed == 28) {
						setMessage(-3, -2, true);
					} else {
						setMessage(-2, -2, true);
					}
				} else {
					setMessage(-1, -2, true);
				}

				drawMessages();
				setMessage(savedMessage, savedIcon, savedFired);
				dirty = false;
			}
		} else {
			gs.runState(2);
			drawMessages();
		}

		// debug overlay: heap usage
		if (cheatEnabled[1]) {
			int freeKb = (int) (Runtime.getRuntime().freeMemory() / 1024L);
			int totalKb = (int) (Runtime.getRuntime().totalMemory() / 1024L);
			if (sprites != null && sprites[1] != null && sprites[1].getFrames() != null) {
				fillArea(0, 0, screenWidth, screenHeight);
				graphics.setColor(-16777216);
				fillRect(0, 0, screenWidth, 20);
				graphics.setColor(-1);
				drawString((new StringBuffer()).append("HEAP = ").append(totalKb - freeKb).append("K / ").append(totalKb)
						.append("K").append("    usetime :").append(formatTime()).toString(), 5, 5, 20);
			}
		}

		// debug overlay: frames per second
		if (cheatEnabled[0]) {
			++fpsFrameCount;
			long now;
			if ((now = System.currentTimeMillis()) - lastFpsTime > 1000L) {
				// Frames per elapsed millisecond, scaled to per second: 25 frames over 1250 ms
				// gives 20. The result is kept in brightness.
				brightness = 1000 * fpsFrameCount / (int) (now - lastFpsTime);
				fpsFrameCount = 0;
				lastFpsTime = now;
			}

			if (sprites != null && sprites[1] != null && sprites[1].getFrames() != null) {
				// The FPS bar sits below the heap bar when both overlays are on.
				int overlayY = cheatEnabled[1] ? 20 : 0;

				fillArea(0, 0, screenWidth, screenHeight);
				graphics.setColor(-16777216);
				fillRect(0, overlayY, screenWidth / 3, 20);
				graphics.setColor(-1);
				drawString((new StringBuffer()).append("FPS = ").append(brightness).toString(), 5, overlayY + 5, 20);
			}
		}

		Sprite2.flushFrame();
	}

	public final void update() {
		// ammo keeps the last non-empty press set and bossHP counts the frames since it.
		if (bulletCount != 0) {
			ammo = bulletCount;
			bossHP = 0;
		}

		bossHP++;
		// actionFlags is -1 on the frame the held set changes, then counts up each frame it stays
		// the same and non-empty: holding a key from nothing gives -1, 0, 1, ...
		if (coinCount != heldKeys) {
			actionFlags = -1;
		}

		if (coinCount != 0) {
			actionFlags++;
		}

		// keysDown and clearedKeys build up between frames; they become this frame's press set and
		// hitFlash here and are then zeroed, so each press is seen for one frame only.
		coinCount = heldKeys;
		bulletCount = keysDown & ~clearedKeys;
		hitFlash = clearedKeys;
		heldKeys &= ~clearedKeys;
		keysDown = 0;
		clearedKeys = 0;
		GameScreen gs = this;

		// A queued switch leaves the current state via runState(3), remembers it in currentIndex2
		// and enters the new one through the inGame block below in the same frame.
		if (pendingAction) {
			gs.runState(3);
			pendingAction = false;
			inGame = true;
			currentIndex2 = scrollOffset;
			scrollOffset = selectedIndex;
			selectedIndex = -1;
		}

		if (inGame) {
			inGame = false;
			frameCounter = 0;
			totalTime = 0;
			gs.runState(0);
		}

		if (isFinished) {
			if (active) {
				clearInput();
			}

			if (animFrame == 1 || animFrame == 2) {
				int previous = eventParam;
				if (isJustPressed(1028)) {
					// Adding bossPhase before the modulo keeps the index non-negative: with 3
					// options, 0 moves to (0-1+3)%3 = 2.
					eventParam = (eventParam - 1 + bossPhase) % bossPhase;
				} else if (isJustPressed(2304)) {
					eventParam = (eventParam + 1) % bossPhase;
				}

				if (eventParam != previous) {
					selectOption(32);
					dirty = true;
				}
			}

			// Confirm: in the one-message dialog (animFrame 0) eventParam is forced to 1; active
			// makes later frames clear input while the dialog closes.
			if (isJustPressed(49184)) {
				selectOption(33);
				sequence = 3;
				active = true;

				if (animFrame == 0) {
					eventParam = 1;
				}
			}

			// Cancel works only when gameOver is set and marks no option chosen (3), except in the
			// one-message dialog, where it reports 0.
			if (gameOver && isJustPressed(65536)) {
				selectOption(33);
				active = true;
				sequence = 3;
				if (animFrame == 0) {
					eventParam = 0;
				} else {
					eventParam = 3;
				}
			}

			// updateSlide may clear isFinished; input is then cleared so the keys that closed the
			// dialog do not reach the state.
			updateSlide(true);

			if (!isFinished) {
				clearInput();
				started = false;
			}
		} else {
			gs.runState(1);
		}

		++frameCounter;

		// totalTime adds frameDelta each frame and restarts at zero with frameCounter whenever a
		// state is entered.
		totalTime += frameDelta;
	}

	public final void hideNotify() {
		// The hidden check keeps a repeated notification from overwriting the saved sound.
		if (hidden) {
			return;
		}

		// remember what channel 0 was playing so it can be resumed
		try {
			if (Sprite2.isPlaying(0)) {
				// Sound 16, no sound playing, or any exception leaves -1, which means nothing is
				// restarted on return.
				if ((bestTime = Sprite2.getCurrentSound(0)) == 16) {
					bestTime = -1;
				}
			} else {
				bestTime = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bestTime = -1;
		}

		// Pausing comes before the base class and the state's runState(5) see the hide.
		pauseGame();
		super.hideNotify();
		runState(5);
	}

	public final void showNotify() {
		if (!hidden) {
			return;
		}

		super.showNotify();
		runState(4);
		// State 20 also gets an immediate runState(1) on return.
		if (scrollOffset == 20) {
			runState(1);
		}

		if (scrollOffset != 10) {
			if (bestTime != -1) {
				boolean loop;
				// Only sound 18 restarts looping; any other saved sound plays once.
				if (bestTime == 18) {
					loop = true;
				} else {
					loop = false;
				}

				queueAction(bestTime, loop);
			}
		} else if (!isActive()) {
			resumePending = true;
			setState(7);
		}

		// A returning two-option dialog reselects its default, the first option when animSpeed is
		// 28 and otherwise the second, and forces a redraw.
		if (isFinished && animFrame == 1) {
			if (animSpeed == 28) {
				eventParam = 1;
			} else {
				eventParam = 0;
			}

			dirty = true;
		}
	}
}
