import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

// Main game canvas: frame timing, record store access, resource loading, key input and painting.
public final class GameScreen extends GameCanvas implements Runnable {

	private static ByteReader stringTableStream_1;
	private static ByteReader stringTableStream_2;
	private static int[] imageBuffer;
	private static int imageBufferPos;
	private static boolean needsAlpha;
	private static byte[] PNG_tRNS = "tRNS".getBytes();
	private static byte[] PNG_IEND = "IEND".getBytes();
	private static byte[] PNG_IDAT = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] rowBuf_1 = new byte[23889];
	private static byte[] rowBuf_2 = new byte[23889];
	private static Image[] cachedImages = new Image[290];
	private static int[] frameDurations = new int[65];
	private static int nextBg = 0;
	private static int lastBg = 0;
	private static int prevKeyPressed = 0;
	private static boolean[] flags;
	private static int lastSoundInit;
	private static byte[][] stringTable;
	private static Font mainFont = Font.getFont(64, 1, 8);
	private static int lastFont = -1;
	private static int timerKey_1;
	private static int timerKey_2;
	private static int frameCount;
	private static int smoothTime;
	private static int playTime;
	private static int frameDelta;
	private static boolean blinkOn;
	private static int lastBlinkTime;
	private static boolean timerFlag;
	private static int rawTime;
	private static int previousTime;
	private static int sampleCount;
	private static int averageInterval;
	private static int timeBase;
	private static int[] frameTimes = new int[4];
	private static byte[] options;
	private static short[] shortArray;
	private static int[] stringOffsets;
	private static boolean timerRunning;
	private static long lastLogicTime;
	private static boolean showLoading;
	private static int loadingDots;
	private static String[] texts = new String[386];
	private static int[] keyQueue = new int[20];
	private static boolean[] keysDown = new boolean[110];
	private static boolean[] keyQueuePressed = new boolean[20];
	private static int keyQueueCount = 0;
	private static boolean keyTouched;
	private static Graphics cachedGraphics;
	private static Graphics screenGraphics;
	private static boolean repaintRequested = false;
	private static boolean paintDone;
	private static ByteArrayOutputStream output;
	private static boolean quietResume;
	private static boolean inGame;
	private static boolean inLogicPaint;
	public static boolean isHidden;
	private static boolean justShown;
	private static boolean blockNotify = false;
	private static GameScreen instance;
	private static int lastKeyTime;
	private static Object keyLock = new Object();
	private static boolean menuPainted;
	private static boolean menuInputBlocked;
	private static boolean splashActive;
	private static boolean popupActive;
	private static boolean splashSkippable;
	private static boolean hasMenu;
	private static int[] menuStack = new int[5];
	private static int[] menuSelections = new int[5];
	private static int menuDepth;
	private static int sceneId;
	private static int mode;
	private static int pendingValue;
	private static int softKeyFlags;
	private static boolean altFlag;
	private static int[] layoutData;
	private static int cursorX;
	private static int cursorY;
	private static boolean inputConsumed;
	private static int holdTime;
	private static boolean directionHeld;
	private static int panelType;
	private static boolean messageShown;
	private static boolean autoPlay;
	private static int lastLogicTick;
	private static int timeMark;
	private static boolean logicStepped;
	private static boolean stepLocked;
	private static byte itemCreated;
	private static boolean wasHidden;
	private static boolean musicEnabled;
	private static int splashExtra;
	private static boolean messageConfirmed;
	private static boolean anchorRelease;
	private static boolean anchorPress;
	private static int barMode;
	private static int selectedSlot;
	private static int barHeight;
	private static int barFocus;
	private static boolean barActive;
	private static boolean barActivated;
	private static boolean itemChosen;
	private static int gridIndex;
	private static boolean gridConfirmed;
	private static int gridDelay;
	private static boolean singleColumn;
	private static int listMode;
	private static int listSize;
	private static boolean listConfirmed;
	private static boolean listChanged;
	private static int listIndex;
	private static String[] extraTexts;

	private static void InvalidateTick() {
		frameCount = 0;
		sampleCount = 0;
		frameDelta = 0;
		playTime = 0;
		timerFlag = false;
		// Clearing the samples makes the next Tick report a zero average interval.
		smoothTime = (int) System.currentTimeMillis() - timeBase;
		for (int i = 0; i < 4; i++) {
			frameTimes[i] = 0;
		}
		blinkOn = true;
		lastBlinkTime = 0;
	}

	// Advances the smoothed clock: averages the last frame intervals and eases towards the real time.
	private static void Tick() {
		frameCount++;
		previousTime = smoothTime;
		rawTime = (int) System.currentTimeMillis() - timeBase;
		final int adjust = rawTime - previousTime;

		for (int j = 0; j < 3; j++) {
			frameTimes[j] = frameTimes[j + 1];
		}
		frameTimes[3] = rawTime;
		if (sampleCount < 4) sampleCount++;
		// Averages the interval over the stored samples. Times 0, 40, 80 and 120 give (120 - 0) /
		// 3 = 40 ms; a single sample gives 0.
		if (sampleCount > 1)
			averageInterval = (rawTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
		else
			averageInterval = 0;
		frameDelta = smoothTime;
		smoothTime += averageInterval;
		// Closes a quarter of the remaining gap to the real clock. Example: smoothTime 100 plus an
		// average of 40 gives 140; with rawTime 160 it gains (160 - 140) >> 2 = 5 and becomes 145.
		smoothTime += (rawTime - smoothTime) >> 2;
		frameDelta = smoothTime - frameDelta;
		// A jump of more than a second either way between the smoothed and the real clock is
		// treated as a clock change, and the frame is charged a fixed 10 ms instead.
		if (adjust < -1000 || adjust > 1000) frameDelta = 10;
		if (frameDelta < 0) frameDelta = 0;
		if (inGame) playTime += frameDelta;
		// The blink state flips after more than 300 ms of smoothed time.
		if (smoothTime - lastBlinkTime > 300) {
			blinkOn = !blinkOn;
			lastBlinkTime = smoothTime;
		}
	}

	private static void saveOptions() {
		writeRecord("ropt", options);
	}

	private static void doOneLogic(final int beginTime, final int doLogic) {
		final long diff;
		// Runs at most once per 50 ms of wall time. A negative difference, from the system clock
		// going back, is let through.
		if ((diff = System.currentTimeMillis() - lastLogicTime) >= 0L && diff < 50L) {
			return;
		}
		if (!timerRunning) {
			return;
		}
		Tick();
		// If the smoothed clock went backwards, the last tick is put 1000 ms behind so the 200 ms
		// check below fires at once.
		if (lastLogicTick > smoothTime) {
			lastLogicTick = smoothTime - 1000;
		}
		// A frame is flushed every 200 ms of smoothed time. logicStepped is set only while
		// stepLocked is off.
		if (smoothTime - lastLogicTick > 200) {
			flushFrame();
			lastLogicTick = smoothTime;
			if (!stepLocked) {
				logicStepped = true;
			}
		}
		lastLogicTime = System.currentTimeMillis();
	}

	public final void hideNotify() {
		wasHidden = true;
		if (splashActive && !popupActive && !blockNotify) {
			// keyPressed adds 50 back, so this queues the code held in shortArray[33].
			instance.keyPressed(shortArray[33] - 50);
		}

		stopSound();

		if (inGame) {
			pauseGame();
		}
		isHidden = true;
	}

	public final void showNotify() {
		if (!blockNotify && musicEnabled && !quietResume && (inGame || !quietResume)) {
			playSound(6, 1, 0);
		}
		clearKeyPress();
		justShown = true;
		if (splashActive && !popupActive && !blockNotify) {
			instance.keyPressed(shortArray[33] - 50);
		}
		isHidden = false;
	}

	private static byte[] readRecord(final String recordName) {
		RecordStore record = null;
		byte[] data = null;

		try {
			// Reading never creates the store. null is returned when the store is missing or
			// record 1 cannot be read, and the store is still closed.
			record = RecordStore.openRecordStore(recordName, false);
			data = record.getRecord(1);
		} catch (Exception ex) {}

		try {
			if (record != null) record.closeRecordStore();
		} catch (Exception ex2) {}

		return data;
	}

	private static boolean writeRecord(final String recordName, final byte[] data) {
		RecordStore record = null;
		boolean ok = true;

		try {
			record = RecordStore.openRecordStore(recordName, true);

			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(data, 0, data.length);
			final byte[] bytes = buf.toByteArray();

			// A fresh store gets its first record added, which makes it record 1. Later writes
			// overwrite record 1.
			if (record.getNumRecords() == 0) {
				record.addRecord(bytes, 0, bytes.length);
			} else {
				record.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			// Any failure, including null data, returns false, and the store is still closed
			// afterwards.
			ok = false;
		}

		try {
			if (record != null) record.closeRecordStore();
		} catch (Exception ex2) {}

		return ok;
	}

	private static void deleteRecord(final String recordName) {
		try {
			// A missing store is ignored.
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception e) {}
	}

	private static ByteReader openResource(final String fileName, int offset) {
		final ResourceCursor cursor = new ResourceCursor();
		((ByteReader) cursor).data = new byte[4096];
		cursor.pos = 0;
		cursor.length = 0;
		cursor.stream = instance.getClass().getResourceAsStream("/" + fileName);
		// Returns null when the resource is missing. The offset is only recorded in pos here; the
		// stream itself is not advanced.
		if (cursor.stream == null) return null;
		cursor.pos += offset;
		return cursor;
	}

	/**
	 * Returns a zero-filled array of the requested length when the resource cannot be read.
	 */
	private static byte[] loadBinary(final int bin, final int off, final int length, final byte[] key) {
		final byte[] n = new byte[length];
		try {
			// stringTableStream_1 is shared, so any reader left open by an earlier load is closed
			// first.
			closeReader(stringTableStream_1);
			stringTableStream_1 = openResource("b" + bin, off);
			readBytes(stringTableStream_1, n, 0, length);
			stringTableStream_1 = closeReader(stringTableStream_1);
		} catch (Exception e) {
		}
		return n;
	}

	private static int[] loadIntArray(final int bin, final int off, final int length, final int[] key) {
		final int[] n = new int[length >> 2];
		final byte[] b = loadBinary(bin, off, length, null);
		for (int i = 0; i < length; i += 4) {
			// Bytes are read big-endian, so 00 00 01 02 gives 258. length must be a multiple of 4,
			// or the last read runs past the array.
			n[i >> 2] = ((b[i] & 255) << 24) + ((b[i + 1] & 255) << 16) + ((b[i + 2] & 255) << 8) + (b[i + 3] & 255);
		}
		return n;
	}

	private static void vibrate(final int arg) {
		// Vibrates only when options[1] is nonzero.
		if (options[1] != 0) GameMidlet.display.vibrate(arg);
	}

	private static void clearStringRange(final int section) {
		if (section >= 7) {
			clearStringTable(section - 7);
			return;
		}
		// Sections 0 to 6 cover texts from shortArray[46 + section] up to, but not including,
		// shortArray[47 + section]. Higher sections go to the string tables.
		for (int i = shortArray[section + 46]; i < shortArray[46 + (section + 1)]; i++) {
			texts[i] = null;
		}
	}

	private static void loadStringRange(final int section) {
		if (section >= 7) {
			loadStringTable(section - 7);
			return;
		}
		// A section counts as loaded as soon as its first string is set.
		if (texts[shortArray[section + 46]] != null) return;
		try {
			closeReader(stringTableStream_1);
			stringTableStream_1 = openResource("l", stringOffsets[section + 0]);
			for (int i = shortArray[section + 46]; i < shortArray[46 + (section + 1)]; i++) {
				texts[i] = readUtf(stringTableStream_1);
			}
			stringTableStream_1 = closeReader(stringTableStream_1);
		} catch (Exception e) {
		}
	}

	private static String replacePlaceholder(final String str, final String replacement, final int type) {
		final String key = "%" + 1;
		final int pos;
		// Only the first "%1" is replaced, so "Level %1" with "3" gives "Level 3". Text without it
		// is returned unchanged.
		if ((pos = str.indexOf(key)) == -1) return str;
		String tempStr = str.substring(0, pos);
		tempStr += replacement;
		tempStr += str.substring(pos + key.length(), str.length());
		return tempStr;
	}

	private static void clearKeyPress() {
		keyQueueCount = 0;
		for (int i = 0; i < 110; i++) {
			keysDown[i] = false;
		}
	}

	public final void keyPressed(int keyCode) {
		lastKeyTime = (int) System.currentTimeMillis();
		boolean b;
		synchronized (keyLock) {
			keyLock.notifyAll();
			// Codes are stored shifted by 50, so only -50 to 59 fit the 110 key slots. Any thread
			// waiting on keyLock is woken even when the code is dropped.
			b = (keyCode + 50 >= 110);
			b |= (keyCode < -50);
		}
		if (b) return;
		keyTouched = true;
		// A queue holding 19 events is emptied, losing the unprocessed ones, so at most 19 events
		// are ever queued.
		if (keyQueueCount >= 19) clearKeyPress();
		keyCode += 50;
		keyQueue[keyQueueCount] = keyCode;
		keyQueuePressed[keyQueueCount] = true;
		keyQueueCount++;
	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= 110 | keyCode < -50) return;
		keyTouched = true;
		if (keyQueueCount >= 19) clearKeyPress();
		keyCode += 50;
		keyQueue[keyQueueCount] = keyCode;
		keyQueuePressed[keyQueueCount] = false;
		keyQueueCount++;
	}

	private static void processKeyQueue() {
		for (int i = 0; i < keyQueueCount; i++) {
			final int keyCode = keyQueue[i];
			if (keyQueuePressed[i]) {
				keysDown[keyCode] = true;
				if (softKeyFlags != 0) {
					if (softKeyFlags == 0) {
						continue;
					}
					boolean handled;
					if ((softKeyFlags & 1) == 1) {
						if (keyIs(keyCode, 131101)) {
							handleSoftKey(4);
							handled = true;
						} else if (keyIs(keyCode, 131103)) {
							handleSoftKey(2);
							handled = true;
						} else {
							handled = false;
						}
					} else {
						handled = false;
					}
					if (handled) {
						continue;
					}
				}
				if (processInput(keyCode, true)) continue;
				if (!inGame) {
					if (!menuInputBlocked) {
						final int menuId = hasMenu && menuDepth >= 0 ? menuStack[menuDepth] : 0;
						if (menuId == 6) {
							if (autoPlay) {
								handleDialogInput(keyCode);
							} else if (isKeyHeld(131099)) {
								if (timeMark >> 5 < options[5]) {
									timeMark = 3200;
								} else {
									postEvent(new int[]{4}, 64);
								}
							}
						}
						if (!popupActive) {
							if (splashActive) {
								// The splash ends on a key press only once 6000 ms plus
								// splashExtra have passed since timeMark.
								if (splashSkippable && smoothTime - timeMark > 6000 + splashExtra) {
									splashActive = false;
									enterScreen(1);
									clearStringRange(1);
									startMenu();
									clearKeyPress();
								}
							} else {
								switch (mode) {
									case 1:
										handleMenuKey(keyCode, hasMenu && menuDepth >= 0 ? menuStack[menuDepth] : 0);
										break;
									default:
										break;
								}
							}
						}
					}
				} else {
					if (keyIs(keyCode, 262160) || keyIs(keyCode, 262164) || keyIs(keyCode, 262152) || keyIs(keyCode, 262156)) {
						directionHeld = true;
						// holdTime grows by the frame delta for each direction press processed.
						holdTime += frameDelta;
					}
					if (!isBusy() && panelType != 0 && !logicStepped) {
						if (autoPlay) {
							handleDialogInput(keyCode);
						}
						final int btn1 = 131076;
						final int btn2 = 131078;
						if (!inputConsumed) {
							final int oldState = barFocus;
							if (barActive && keyIs(keyCode, 131099)) {
								barActivated = true;
								inputConsumed = true;
								if (9 <= barFocus && barFocus <= 499) {
									itemChosen = true;
								}
							} else {
								if (keyIs(keyCode, 43)) {
									barActivated = true;
									barFocus = 3;
									barActive = true;
									inputConsumed = true;
								}
								if (!inputConsumed && barActive && barFocus != 6) {
									switch (barMode) {
										case -1:
											if (keyIs(keyCode, 44)) {
												barFocus = -1;
												barActive = false;
												break;
											}
											if (keyIs(keyCode, btn1)) {
												// Focus cycles through 0 to 2. nextMenuFocus gets
												// the slot to start from and the search direction.
												barFocus = nextMenuFocus(barFocus == 0 ? 2 : barFocus - 1, false);
												break;
											}
											if (keyIs(keyCode, btn2)) {
												barFocus = nextMenuFocus(barFocus == 2 ? 0 : barFocus + 1, true);
											}
											break;
										case 0: {
											int pre;
											// Navigation needs items of kind 1. With a slot
											// selected, pre is forced to 0, which disables left
											// and right.
											final int count = (pre = itemCount(1)) + itemCount(0);
											if (selectedSlot != -1) {
												pre = 0;
											}
											if (keyIs(keyCode, 44)) {
												barFocus = 0;
												barActivated = true;
												break;
											}
											if (keyIs(keyCode, btn1) && pre > 0) {
												if (barFocus == 0) {
													barFocus = 9 + findPrevMarked(count, 1);
													break;
												}
												// Item focus is stored as the item index plus 9.
												// When no marked item lies before the current one,
												// the search restarts from the end.
												if ((barFocus = findPrevMarked(barFocus - 9, 1)) == -1) {
													barFocus = findPrevMarked(count, 1);
												}
												barFocus += 9;
												break;
											}
											if (keyIs(keyCode, btn2) && pre > 0) {
												if (barFocus == 0) {
													barFocus = 9 + findNextMarked(-1, 1);
													break;
												}
												// Forward search wraps the same way, restarting from
												// before the first item.
												if ((barFocus = findNextMarked(barFocus - 9, 1)) == -1) {
													barFocus = findNextMarked(-1, 1);
												}
												barFocus += 9;
											}
											break;
										}
										case 1:
											if (keyIs(keyCode, 44)) {
												barActivated = true;
												break;
											}
											if (!keyIs(keyCode, btn1) && !keyIs(keyCode, btn2) || 2 != nextMenuFocus(2, true)) {
												break;
											}
											barFocus = 2;
											barActivated = true;
											break;
										case 2:
											if (keyIs(keyCode, 44)) {
												barActivated = true;
												break;
											}
											if (!keyIs(keyCode, btn1) && !keyIs(keyCode, btn2) || 1 != nextMenuFocus(1, false)) {
												break;
											}
											barFocus = 1;
											barActivated = true;
											break;
										default:
											break;
									}
									inputConsumed = true;
								} else if (!inputConsumed && keyIs(keyCode, 44)) {
									if ((barFocus = nextMenuFocus(0, true)) != -1) barActive = true;
									inputConsumed = true;
									if (oldState == 6) barActivated = true;
								}
								// While autoPlay is on, any focus change is undone unless focus 3
								// was activated.
								if (autoPlay && (!barActivated || barFocus != 3)) {
									barFocus = oldState;
									barActive = oldState != -1;
								} else {
									if (oldState != barFocus) {
										// A move from 6 to 3 is undone, so focus stays on 6.
										if (oldState == 6 && barFocus == 3) {
											barFocus = oldState;
											barActive = true;
										}
										if (oldState != barFocus && selectedSlot == -1) {
											if (barFocus >= 9)
												loadSelection(itemAt(barFocus - 9, 0), false);
											else if (oldState == 6 || oldState >= 9)
												resumeFrame();
										}
									}
									if (selectedSlot != -1) resumeFrame();
								}
							}
						}
						if (messageShown && !inputConsumed && !isMessageBusy() && keyIs(keyCode, 131099)) {
							messageConfirmed = true;
							inputConsumed = true;
						}
						switch (panelType) {
							case 2:
								if (!messageShown && !autoPlay && !inputConsumed && keyIs(keyCode, 131099)) {
									boolean picked;
									// Only presses inside the bar, the bottom barHeight pixels of
									// the 297 pixel area, can pick a sprite.
									if (cursorY >= 297 - barHeight) {
										final int target = spriteAt(cursorX, cursorY);
										if (target >= 0 && target < 9 || 9 <= target && target < 499) {
											barActivated = true;
											barFocus = target;
											barActive = true;
											picked = true;
										} else {
											picked = false;
										}
									} else {
										picked = false;
									}
									if (picked) {
										anchorRelease = false;
										break;
									}
								}
								if (!messageShown && !autoPlay && keyIs(keyCode, 131099) && !inputConsumed) {
									anchorPress = true;
									inputConsumed = true;
								}
								if (!messageShown && !autoPlay && anchorPress && !anchorRelease) {
									anchorRelease = true;
									anchorPress = false;
								}
								break;
							case 4:
								if (!inputConsumed && !messageShown && !autoPlay && !isGridBusy() && gridDelay == 0) {
									if (keyIs(keyCode, 131099)) {
										gridConfirmed = true;
										inputConsumed = true;
										break;
									}
									if ((singleColumn || !keyIs(keyCode, 131076) && !keyIs(keyCode, 131078))
											&& !keyIs(keyCode, 131072) && !keyIs(keyCode, 131074)) {
										break;
									}
									inputConsumed = true;
									// When nothing is selected, the first move only selects cell
									// 0.
									if (gridIndex == -1) {
										gridIndex = 0;
										break;
									}
									// In two columns, left and right step by one and up and down
									// by two. In a single column only up and down move, by one.
									if (keyIs(keyCode, 131076) & !singleColumn) gridIndex -= 1;
									else if (keyIs(keyCode, 131078) & !singleColumn) gridIndex += 1;
									else if (keyIs(keyCode, 131072)) gridIndex -= singleColumn ? 1 : 2;
									else if (keyIs(keyCode, 131074)) gridIndex += singleColumn ? 1 : 2;
									// The four cells wrap: -1 becomes 3 and -2 becomes 2, while 4
									// and 5 become 0 and 1.
									if (gridIndex < 0) {
										gridIndex = 4 + gridIndex;
										break;
									}
									if (gridIndex >= 4) gridIndex &= 3;
								}
								break;
							case 6:
								if (keyIs(keyCode, 131099) && !inputConsumed) {
									listConfirmed = true;
									inputConsumed = true;
								}
								if (!inputConsumed) {
									// The index is clamped to 0 .. listSize - 1. With listMode 3
									// it does not move but still reports a change.
									if (isKeyHeld(131076)) {
										if (listMode != 3) listIndex--;
										listChanged = true;
										inputConsumed = true;
										if (listIndex < 0) listIndex = 0;
									}
									if (isKeyHeld(131078)) {
										if (listMode != 3) listIndex++;
										listChanged = true;
										inputConsumed = true;
										if (listIndex >= listSize) listIndex = listSize - 1;
									}
								}
								if (listConfirmed) listChanged = true;
								break;
							default:
								break;
						}
					}
				}
			} else if (keysDown[keyCode]) {
				keysDown[keyCode] = false;
				// The movement hold ends only when no direction key is still down.
				if (!processInput(keyCode, false)
						&& inGame
						&& !isKeyHeld(262160)
						&& !isKeyHeld(262164)
						&& !isKeyHeld(262152)
						&& !isKeyHeld(262156)) {
					directionHeld = false;
					holdTime = 0;
				}
			}
		}

		keyQueueCount = 0;
	}

	// Codes of 65536 and above pack a count (high 16 bits) and an offset into shortArray (low 16 bits).
	private static boolean isKeyHeld(final int key) {
		if (key < 65536) {
			if (key < 110) {
				return keysDown[key];
			}
		} else {
			// Example: 131099 is count 2 and offset 27, so shortArray[27] and shortArray[28] are
			// checked. Codes from 110 to 65535 are never held.
			for (int i = 0; i < (key >> 16); i++) {
				final short code;
				if ((code = shortArray[(key & 0xffff) + i]) < 110 && keysDown[code]) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean keyIs(final int key, final int keyCode) {
		if (keyCode < 65536) {
			if (key == keyCode) return true;
			return false;
		}
		// Uses the same packing as isKeyHeld: a code of 65536 or more matches any of its listed
		// shortArray entries.
		for (int i = 0; i < (keyCode >> 16); i++) {
			if (shortArray[(keyCode & 0xffff) + i] == key) return true;
		}
		return false;
	}

	private void requestRepaint() {
		// paintDone is cleared before repainting so flushFrame can wait for this paint.
		// serviceRepaints blocks until pending paints are done.
		paintDone = false;
		repaintRequested = true;
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(final Graphics g) {
		// The font cache is reset on every paint because the Graphics object may differ.
		lastFont = -1;
		// Repaints not requested through requestRepaint draw nothing.
		if (!repaintRequested) return;
		repaintRequested = false;
		cachedGraphics = g;
		screenGraphics = g;

		if (inLogicPaint) {
			if (showLoading) {
				String var2 = texts[66];
				for (int var3 = 0; var3 < 1 + loadingDots % 3; var3++) {
					var2 += ".";
				}
				loadingDots++;

				final int textW;
				// The box is sized on the text with three dots, so its width stays fixed while the
				// dot count cycles from 1 to 3. Its width is the text width plus a quarter.
				final int var6 = (textW = textWidth(0, texts[66] + "...")) + (textW >> 2);
				final int height = mainFont.getHeight();
				final int var5 = 148 - (height >> 1) - height;

				cachedGraphics.setColor(0);
				// The drop shadow, offset 1 px left and 2 px down, is drawn before the box.
				cachedGraphics.fillRect(120 - (var6 >> 1) - 1, var5 + 2, var6, height << 1);
				cachedGraphics.setColor(7829367);
				cachedGraphics.fillRect(120 - (var6 >> 1), var5, var6, height << 1);
				cachedGraphics.setColor(16777215);
				cachedGraphics.drawRect(120 - (var6 >> 1), var5, var6, height << 1);
				drawText(0, var2, 120 - (textWidth(0, texts[66] + "...") >> 1), 148, 36);
				// The loading box is drawn for one logic paint only.
				showLoading = false;
			} else {
				repaintLogic();
			}
		} else if (!inGame) {
			clipRect(0, 0, 240, 297);
			if (popupActive) {
				paintFrame(hasMenu && menuDepth >= 0 ? menuStack[menuDepth] : 0);
			} else if (splashActive) {
				paintSplash();
			} else {
				menuPainted = true;
				paintFrame(hasMenu && menuDepth >= 0 ? menuStack[menuDepth] : 0);
			}
		} else {
			paintGame();
		}

		paintDone = true;
	}

	// Forces a repaint through the logic path and waits until paint() has finished.
	private static void flushFrame() {
		// Returns when a paint is already pending, so calls never stack.
		if (!paintDone) return;

		justShown = false;
		inLogicPaint = true;

		instance.requestRepaint();

		// Spins on yield until paint() sets paintDone, so the caller blocks until the frame is
		// drawn.
		do {
			try {
				Thread.yield();
			} catch (Exception e) {}
		} while (!paintDone);

		inLogicPaint = false;
	}

	private static ByteReader wrapBytes(final byte[] bytes) {
		final ByteReader obj = new ByteReader();
		// Reads the whole array, starting at position 0.
		obj.data = bytes;
		obj.pos = 0;
		obj.length = bytes.length;
		return obj;
	}
}
