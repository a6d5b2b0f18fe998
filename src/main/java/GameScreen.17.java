import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
		extends GameCanvas
		implements Runnable {
	private static ByteReader reader;
	private static ByteReader palette2;
	private static int counter;
	private static byte[] iendTag = "IEND".getBytes();
	private static 
	byte[] readBuffer = new byte[4096];
	private static int lineHeight;
	private static int inputState = 0;
	private static 
	boolean[] keyStates;
	private static int clipH;
	private static int frameDelta;
	private static boolean[] flags = new boolean[110];
	private static 
	DataOutputStream dataOut;
	private static boolean paused2;
	private static boolean ended;
	private static boolean flagS;
	private static boolean dirty4;
	private static int gameState;
	private static String statusText;
	private static int cursorX2;
	private static int cursorY;
	private static int cursorY2;
	private static int pageIndex;
	private static int actorCount;
	private static int frameIndex;
	private static int accumulator;
	private static int actionCount;
	private static int[] chunkSizes;
	private static int[] cosTable;
	private static int[] cosTable2;
	private static boolean canContinue;
	private static int[] catalogTable;
	private static boolean exitRequested;
	private static boolean dirty;
	private static boolean expanding;
	private static int actionType;
	private static int cursorPosX;
	private static int cursorPosY;
	private static boolean actionConsumed;
	private static int elapsedMoves;
	private static int exitCode;
	private static boolean attacking;
	private static boolean autoPlaying;
	private static byte focusIndex;
	private static int cameraX2;
	private static int cameraY;
	private static 
	int[] cellGs;
	private static int boardType;
	private static int commandStep;
	private static boolean flagA;
	private static boolean flagB;
	private static int livesLeft;
	private static int coinsHeld;
	private static int lastLinkB;
	private static int linkTarget;
	private static int keys;
	private static int extraAction;
	private static int health;
	private static int pendingToggleValue;
	private static int ammo;
	private static int[] cellData;
	private static int cellCount;
	private static 
	int[] cellIs;
	private static 
	int[] cellFlags;
	private static int countV;
	private static int bonusIndex;
	private static int pageWidth;
	private static int backItem;
	private static int fallbackTarget;
	private static int defaultLink;
	private static int defaultTarget;
	private static boolean inputEnabled;
	private static int[] cellKs;
	private static int pairCount;
	private static int[] cellLs;
	private static int countD;
	private static int[] bonusTable;
	private static int bonusCount;
	private static int[] cellNs;
	private static int countF;
	private static int[] cellOs;
	private static int countG;
	private static int[] actionTable;
	private static int actionCount2;
	private static int coolDown;
	private static int flashType;
	private static int activeUnit;
	private static boolean flagC;
	private static boolean dragging;
	private static int delayTimer;
	private static int idleTimer;
	private static int burstLevel;
	private static int timerB;
	private static int timerC;
	private static boolean flagE;
	private static int energy;
	private static int[] cellQs;
	private static int menuKind;
	private static int scrollOffset;
	private static int fadeLevel3;
	private static int activeItem;
	private static int contentWidth;
	private static int contentHeight2;
	private static boolean flagF;
	private static int highlightIndex;
	private static int footerHeight;
	private static int menuState;
	private static boolean isLoopRunning;
	private static boolean actionPending;
	private static boolean actionRequested;
	private static boolean flagG;
	private static boolean flagH;
	private static int blinkTimer;
	private static int fadeInAmount;
	private static int fadeInDir;
	private static int fadeOut;
	private static int boostTimer;
	private static int anchorX2;
	private static int anchorY2;
	private static int currentIndex;
	private static boolean hasPendingEvent;
	private static int panelProgress;
	private static int drawPhase;
	private static int columnScroll;
	private static int columnRange;
	private static int columnDone;
	private static int bgOffsetX;
	private static int bgOffsetY;
	private static int bgScale;
	private static int bannerWidth;
	private static boolean busy;
	private static boolean confirmFlag;
	private static int bannerHeight;
	private static 
	String[] bankNames;
	private static 
	String[] footerTable;
	
	// Parses one script block ending at the -16777195 marker and returns the index after it.
	private static int loadScript(int[] values, int start) {
		// The scan starts at start + 1, so the value at start is never taken as the end marker. If
		// no -16777195 follows, this throws ArrayIndexOutOfBoundsException.
		int end = start;
	
		do {
			++end;
		} while (values[end] != -16777195);
	
		for (int pos = start; pos < end; ++pos) {
			switch (values[pos]) {
				case -16777196: {
					// The six values after the -16777196 marker are header fields, read in fixed
					// order.
					++pos;
					pageWidth = values[pos];
					backItem = values[pos + 1];
					fallbackTarget = values[pos + 2];
					defaultLink = values[pos + 3];
					defaultTarget = values[pos + 4];
					delayTimer = values[pos + 5];
					bonusIndex = -1;
					countV = 0;
					int headStart = 0;
					int headEnd = 0;
	
					// The header list runs from just after -16777210 to just before -16777209.
					// -16777212 entries inside it are counted into countV, and -16777189 stops the
					// scan.
					for (int scan = start; scan < end; ++scan) {
						if (values[scan] == -16777210)
							headStart = scan + 1;
	
						if (values[scan] == -16777212)
							++countV;
	
						if (values[scan] == -16777209) {
							headEnd = scan - 1;
							break;
						}
	
						if (values[scan] == -16777189)
							break;
					}
	
					// The copy is inclusive at both ends. With headStart 10 and headEnd 14, cellIs
					// gets 5 values.
					cellIs = new int[headEnd - headStart + 1];
					System.arraycopy(values, headStart, cellIs, 0, headEnd - headStart + 1);
					// Each -16777212 gets a pair: its index within cellIs, then 0.
					cellFlags = new int[2 * countV];
					int pairPos = 0;
	
					for (int idx = 0; idx < headEnd - headStart; ++idx) {
						if (cellIs[idx] == -16777212) {
							cellFlags[pairPos] = idx;
							cellFlags[pairPos + 1] = 0;
							pairPos += 2;
						}
					}
	
					// A -16777184 record is a count followed by that many 4-value groups. The scan
					// stops at the first -16777194, so records must come before the first cell.
					for (int p = start; p < end; ++p) {
						if (values[p] == -16777184) {
							++p;
							pairCount = values[p];
							++p;
							cellKs = new int[4 * pairCount];
	
							for (int q = 0; q < 4 * pairCount; q += 4) {
								System.arraycopy(values, p, cellKs, q, 4);
								p += 4;
							}
						}
	
						if (values[p] == -16777194)
							break;
					}
	
					cellCount = 0;
					countD = 0;
					bonusCount = 0;
					countF = 0;
					countG = 0;
					actionCount2 = 0;
					int width = 0;
	
					// The first pass only counts, to size the arrays. Per-cell widths match the
					// slots the second pass writes: type 0 is 14 copied + parent = 15, type 1 is
					// 13 + 1 = 14, type 2 is 16 + parent + zero = 18, and type 3 is 14 + 1 = 15.
					for (int scanIdx = start; scanIdx < end; ++scanIdx) {
						if (values[scanIdx] == -16777194) {
							++cellCount;
							++scanIdx;
							switch (values[scanIdx]) {
								case 0 : {
									width += 15;
									break;
								}
								case 1 : {
									width += 14;
									break;
								}
								case 2 : {
									width += 18;
									break;
								}
								case 3 : {
									width += 15;
								}
							}
						} else if (values[scanIdx] == -16777182) {
							++countD;
						} else if (values[scanIdx] == -16777181) {
							++bonusCount;
						} else if (values[scanIdx] == -16777178) {
							++countF;
						} else if (values[scanIdx] == -16777177) {
							++countG;
						} else if (values[scanIdx] == -16777176) {
							++actionCount2;
						}
	
						if (values[scanIdx] == -16777195 || values[scanIdx] == -16777186)
							break;
					}
	
					// Arrays are only reallocated when their count is nonzero. Otherwise the
					// previous block's arrays stay in place.
					if (countD > 0)
						cellLs = new int[2 * countD];
	
					if (bonusCount > 0)
						bonusTable = new int[2 * bonusCount];
	
					if (countF > 0)
						cellNs = new int[3 * countF];
	
					if (countG > 0)
						cellOs = new int[5 * countG];
	
					if (actionCount2 > 0)
						actionTable = new int[3 * actionCount2];
	
					// The summed width is multiplied by the cell count. A type 0 and a type 2 cell
					// give 33 * 2 = 66 ints.
					cellData = new int[width * cellCount];
					int cellPos = 0;
					int depth = 0;
					int[] parentStack = new int[] {
							-1, -1, -1
					};
					// The counts restart at zero so the second pass can use them as write cursors.
					countD = 0;
					bonusCount = 0;
					countF = 0;
					countG = 0;
					actionCount2 = 0;
	
					for (int item = pos; item < end; ++item) {
						int[] arr; 
						int slot; 
						int val; 
						if (values[item] == -16777194) {
							++item;
							// The copy includes the type value itself at cellPos. The slot after
							// the copied run holds the enclosing cell's offset, or -1 at top
							// level.
							cellData[cellPos] = values[item];
							switch (values[item]) {
								case 0 : {
									System.arraycopy(values, item, cellData, cellPos, 14);
									cellData[cellPos + 14] = depth > 0 ? parentStack[depth - 1] : -1;
									break;
								}
								case 1 : {
									System.arraycopy(values, item, cellData, cellPos, 13);
									cellData[cellPos + 13] = depth > 0 ? parentStack[depth - 1] : -1;
									break;
								}
								case 2 : {
									System.arraycopy(values, item, cellData, cellPos, 16);
									cellData[cellPos + 16] = depth > 0 ? parentStack[depth - 1] : -1;
									arr = cellData;
									slot = cellPos + 17;
									val = 0;
									arr[slot] = val;
									break;
								}
								case 3 : {
									System.arraycopy(values, item, cellData, cellPos, 14);
									arr = cellData;
									slot = cellPos + 14;
									val = depth > 0 ? parentStack[depth - 1] : -1;
									arr[slot] = val;
								}
							}
	
							// parentStack has three entries, so cells may nest at most three deep.
							parentStack[depth] = cellPos;
							int link;
							// Slot 12 is a link. When width (slot 3) or height (slot 4) is -1, it
							// is filled from it. Links at or below -4096 go through the second
							// lookup with -4096 - link, so -4098 becomes 2.
							if ((link = cellData[cellPos + 12]) != -1 && cellData[cellPos + 3] == -1)
								if (link <= -4096)
									cellData[cellPos + 3] = getWidth2(-4096 - link);
								else
									cellData[cellPos + 3] = getImageWidth(link);
	
							if (link != -1 && cellData[cellPos + 4] == -1)
								if (link <= -4096)
									cellData[cellPos + 4] = getHeight2(-4096 - link);
								else
									cellData[cellPos + 4] = getImageHeight(link);
	
							++depth;
							item += 12;
							cellPos = getGlyphOffset(cellPos);
						} else if (values[item] == -16777182) {
							// These records take their owner from parentStack[depth - 1], so they
							// must appear inside an open cell. At depth 0 the index is -1 and
							// throws.
							cellLs[1 + (countD << 1)] = values[item + 1];
							cellLs[countD << 1] = parentStack[depth - 1];
							++countD;
						} else if (values[item] == -16777181) {
							bonusTable[1 + (bonusCount << 1)] = values[item + 1];
							bonusTable[bonusCount << 1] = parentStack[depth - 1];
							++bonusCount;
						} else if (values[item] == -16777178) {
							cellNs[countF * 3 + 1] = values[item + 1];
							cellNs[countF * 3 + 2] = values[item + 2];
							cellNs[countF * 3] = parentStack[depth - 1];
							++countF;
						} else if (values[item] == -16777177) {
							cellOs[countG * 5 + 1] = values[item + 1];
							cellOs[countG * 5 + 2] = values[item + 2];
							cellOs[countG * 5 + 3] = values[item + 3];
							cellOs[countG * 5 + 4] = values[item + 4];
							cellOs[countG * 5] = parentStack[depth - 1];
							++countG;
						} else if (values[item] == -16777176) {
							actionTable[actionCount2 * 3 + 1] = values[item + 1];
							actionTable[actionCount2 * 3 + 2] = values[item + 2];
							actionTable[actionCount2 * 3] = parentStack[depth - 1];
							++actionCount2;
						} else if (values[item] == -16777193) {
							if (depth > 0)
								parentStack[depth - 1] = -1;
	
							if (--depth < 0)
								depth = 0;
						}
					}
					break;
				}
			}
		}
	
		// This reset runs for every block, even one without a -16777196 header.
		setPhase(0);
		dragging = false;
		cursorPosX = 120;
		cursorPosY = 148;
		flagC = true;
		flagA = false;
		flagB = false;
		livesLeft = -1;
		ammo = -1;
		coinsHeld = -1;
		lastLinkB = -1;
		linkTarget = -1;
		keys = -1;
		extraAction = -1;
		attacking = false;
		idleTimer = 0;
		inputEnabled = true;
		health = -1;
		pendingToggleValue = -1;
		timerB = 0;
		timerC = 0;
		coolDown = 0;
		flashType = -1;
		flagE = false;
		energy = 297;
		cellQs = readIntChunk(keyToMediaType(65544), 65544, null);
		cellGs = new int[600];
		clearGrid();
		resetSelection();
		burstLevel = 0;
	
		// Fixed-point (16.16) cosine table from the recurrence
		// cos((n+1)x) = 2cos(x)cos(nx) - cos((n-1)x); cosTable is it shifted by 270 degrees.
		if (cosTable == null) {
			cosTable = new int[360];
			cosTable2 = new int[360];
			// 1073741824 is 2^30, cos 0 in 2.30 fixed point. 1073578287 is about cos 1 degree *
			// 2^30, and 2147156574 is about 2cos 1 degree * 2^30. Shifting right by 14 turns 2^30
			// into 65536, which is 1.0 in 16.16, so indices are degrees.
			long prev = 1073741824L;
			long cur = 1073578287L;
			cosTable2[0] = (int) (prev >> 14);
			cosTable2[1] = (int) (cur >> 14);
	
			for (int idx = 2; idx < 90; ++idx) {
				long next = (cur * 2147156574L >> 30) - prev;
				cosTable2[idx] = (int) (next >> 14);
				prev = cur;
				cur = next;
			}
	
			cosTable2[90] = 0;
	
			// Degrees 91..179 mirror 89..1 with the sign flipped, and 181..359 mirror 179..1.
			for (int idx = 89; idx > 0; --idx)
				cosTable2[idx + 90] = -cosTable2[90 - idx];
	
			cosTable2[180] = -65536;
	
			for (int idx = 179; idx > 0; --idx)
				cosTable2[idx + 180] = cosTable2[180 - idx];
	
			// cos(i + 270) equals sin(i), so cosTable[90] = cosTable2[0] = 65536.
			for (int idx = 359; idx >= 0; --idx)
				cosTable[idx] = cosTable2[(idx + 270) % 360];
		}
	
		// This is the index just past the end marker, where the next block starts.
		return end + 1;
	}
	
	private static boolean isPlayerTurn() {
		return boardType == 1 && activeUnit == 0 && exitCode == 2;
	}
	
	private static void layoutMenu() {
		bannerWidth = 195;
		int rowY = 195;
		int colX = bannerWidth;
		int pitch = measureText(1024, " ") + 17 + 14 + 17;
	
		do {
			loadObjectNames(rowY - pitch);
		} while ((rowY += measureText(1024, " ")) <= 233 && footerTable.length > 
		
				findObjectEntry(0) + findObjectEntry(1));
	
		int lastRowY = rowY - measureText(1024, " ");
	
		do {
			loadBankNames(colX - pitch);
		} while ((colX += measureText(1024, " ")) <= 233 && bankNames.length > 
		
				readBankEntry(0) + readBankEntry(1));
	
		int lastColX = colX - measureText(1024, " ");
		bannerWidth = menuKind == 1
		              ? lastColX
		              : lastRowY;
		int headerH = randomCoordinate(10, 1024);
		int lineH = getFontHeight(1024);
		int gap;
		// A font taller than 17 gives no negative gap.
		if ((gap = 17 - getFontHeight(1024)) < 0)
			gap = 0;
	
		int totalH;
		// Content that fits in 148 still gets height 148. Taller content is capped at 297 -
		// footerHeight - 18. With headerH 20, lineH 12, gap 5 and 10 entries, the total is 20 + 9
		// + 26 * 10 = 289, which is capped.
		if ((totalH = headerH + 9 + (lineH + gap + 9) * (
				menuKind == 1 ? bankNames.length : footerTable.length
		)) > 148) {
			bannerHeight = totalH;
			int maxY = 297 - footerHeight - 18;
			if (bannerHeight > maxY)
				bannerHeight = maxY;
		} else
			bannerHeight = 148;
	}
	
	// Steps through the menu tabs until one that has entries is found; -1 if none has.
	private static int nextMenuFocus(int current, boolean preferFirst) {
		// This always ends. When both counts are zero, either the first check returns -1 or tab 0
		// returns 0, and otherwise the tab with entries is reached within three steps. preferFirst
		// cycles 0, 1, 2 and the opposite order cycles 0, 2, 1.
		while (true) {
			int leftCount = readBankEntry(1) + readBankEntry(0);
			int rightCount = findObjectEntry(0) + findObjectEntry(1);
			if (leftCount == 0 && rightCount == 0 && (!busy || attacking) && menuKind != 0)
				return -1;
	
			switch (current) {
				case 0 : {
					if (busy && !attacking || menuKind == 0)
						return 0;
	
					current = preferFirst
					          ? 1
					          : 2;
					break;
				}
				case 1 : {
					if (leftCount > 0)
						return 1;
	
					current = preferFirst
					          ? 2
					          : 0;
					break;
				}
				case 2 : {
					if (rightCount > 0)
						return 2;
	
					current = preferFirst
					          ? 0
					          : 1;
					break;
				}
				default :
					return -1;
			}
		}
	}
	
	private static boolean update() {
		// The timer stops growing once past 1650, so the flagF branch fires at most once per run.
		if (menuState != 6 && blinkTimer <= 1650 && (!autoPlaying)) {
			blinkTimer += frameDelta;
	
			if (flagF && blinkTimer > 1650) {
				flagF = false;
				highlightIndex = -1;
				if (exitCode == 2)
					showGameOver(true);
			}
		}
	
		// Each of the three fades moves by frameDelta toward 300 (direction 1) or 0 (any other
		// nonzero), is clamped there and then stops.
		if (fadeInDir != 0)
			if (fadeInDir == 1) {
				if ((fadeInAmount += frameDelta) >= 300) {
					fadeInDir = 0;
					fadeInAmount = 300;
				}
			} else if ((fadeInAmount -= frameDelta) < 0) {
				fadeInDir = 0;
				fadeInAmount = 0;
			}
	
		if (boostTimer != 0)
			if (boostTimer == 1) {
				if ((fadeOut += frameDelta) >= 300) {
					boostTimer = 0;
					fadeOut = 300;
				}
			} else if ((fadeOut -= frameDelta) < 0) {
				boostTimer = 0;
				fadeOut = 0;
			}
	
		if (drawPhase != 0)
			if (drawPhase == 1) {
				if ((panelProgress += frameDelta) >= 300) {
					drawPhase = 0;
					panelProgress = 300;
				}
			} else if ((panelProgress -= frameDelta) < 0) {
				drawPhase = 0;
				panelProgress = 0;
			}
	
		// Nothing below runs during a transition, including input.
		if (isTransitioning()) {
			isLoopRunning = true;
			return true;
		}
		int prevMenuState = menuState;
	
		// While autoplaying, only a confirm in menuState 3 gets through. Other requests are
		// dropped.
		if (autoPlaying && (
				!actionRequested || menuState != 3)) {
			menuState = prevMenuState;
			actionPending = prevMenuState != -1;
			actionRequested = false;
			return true;
		}
	
		if (activeItem != -1)
			resumeFrame();
	
		if (activeItem != -1) {
			int rawSpeed;
			int sumSpeed;
			int step;
			// Speed grows with elapsedMoves, capped at 25600. At frameDelta 50 the step is 12000
			// >> 12 = 2, and with the cap it is 37600 >> 12 = 9. It is never below 1.
			if ((step = ((sumSpeed = (rawSpeed = 240 * frameDelta) + (
					elapsedMoves << 6 > 25600
					? 25600
					: elapsedMoves << 6
			))) >> 12) < 1)
				step = 1;
	
			if (isKeyHeld(262160)) {
				confirmFlag = true;
				// The cursor stays within 0..240 by 0..293. On board type 0 with exitCode 2,
				// pushing past an edge scrolls the camera the other way instead.
				if ((cursorPosX -= step) < 0) {
					cursorPosX = 0;
					if (exitCode == 2 && boardType == 0)
						cameraX2 += step;
				}
			} else if (isKeyHeld(262164)) {
				confirmFlag = true;
				if ((cursorPosX += step) > 240) {
					cursorPosX = 240;
					if (exitCode == 2 && boardType == 0)
						cameraX2 -= step;
				}
			}
	
			if (isKeyHeld(262152)) {
				confirmFlag = true;
				if ((cursorPosY -= step) < 0) {
					cursorPosY = 0;
					if (exitCode == 2 && boardType == 0)
						cameraY += step;
				}
			} else if (isKeyHeld(262156)) {
				confirmFlag = true;
				if ((cursorPosY += step) > 293) {
					cursorPosY = 293;
					if (exitCode == 2 && boardType == 0)
						cameraY -= step;
				}
			}
	
			if ((isKeyHeld(262160) || isKeyHeld(262164) || isKeyHeld(262152) || isKeyHeld(
					262156)) && exitCode == 2 && boardType == 0)
				updateCamera(false);
		}
	
		int rawScroll;
		int scrollStep;
		// At frameDelta 50 this is 12000 >> 11 = 5.
		if ((scrollStep = (rawScroll = 240 * frameDelta) >> 11) < 1)
			scrollStep = 1;
	
		if (menuKind == 0)
			scrollOffset = clampInt(scrollOffset, 0, contentHeight2 - contentWidth);
	
		if (menuKind == 1 || menuKind == 2) {
			// Only one scroll key is taken per consumed cycle. actionConsumed blocks repeats until
			// it is cleared.
			if (!actionConsumed) {
				if (isKeyHeld(131072)) {
					bgOffsetX -= scrollStep;
					actionConsumed = true;
				} else if (isKeyHeld(131074)) {
					bgOffsetX += scrollStep;
					actionConsumed = true;
				}
			}
	
			bgOffsetX = clampInt(bgOffsetX, 0, bgOffsetY - bgScale);
	
			if (menuState == -1) {
				if (menuKind == 1)
					menuState = 1;
				else
					menuState = 2;
	
				actionPending = true;
			}
		}
	
		if ((menuKind == 0 && menuState >= 9 || menuState == 6) && columnDone == 1) {
			if (!actionConsumed) {
				if (isKeyHeld(131072)) {
					columnScroll -= scrollStep;
					actionConsumed = true;
				} else if (isKeyHeld(131074)) {
					columnScroll += scrollStep;
					actionConsumed = true;
				}
			}
	
			columnScroll = clampInt(columnScroll, 0, columnRange);
		}
	
		if (actionRequested) {
			if (activeItem == -1 && menuState != -1 && menuState != 0)
				playSound(0, 128, 1);
	
			switch (menuState) {
				case 6 : {
					resumeFrame();
					break;
				}
				case 3 : {
					if (menuKind == 0) {
						menuState = 0;
						showGameOver(!busy);
						break;
					}
	
					if (menuKind == 1) {
						menuState = 1;
						showLoading();
						break;
					}
	
					if (menuKind == 2) {
						menuState = 2;
						showLoading();
						break;
					}
	
					actionPending = false;
					menuState = -1;
					actionType = -1;
	
					if (isPlayerTurn()) {
						activeUnit = -1;
						resetSelection();
					} else
						restartGame();
					break;
				}
				case 0 : {
					if (menuKind == 0)
						showGameOver(!busy);
					else
						resetSelection2();
					break;
				}
				case 1 : {
					if (menuKind == 1) {
						showLoading();
						break;
					}
	
					boostTimer = 1;
					menuKind = 1;
					layoutMenu();
					bgOffsetX = 0;
					bgScale = 1;
					bgOffsetY = 1;
					flagH = false;
					removeSprites(0, 499);
					break;
				}
				case 2 : {
					if (menuKind == 2) {
						showLoading();
						break;
					}
	
					boostTimer = 1;
					menuKind = 2;
					layoutMenu();
					bgOffsetX = 0;
					bgScale = 1;
					bgOffsetY = 1;
					flagG = false;
					removeSprites(0, 499);
					break;
				}
				case 7 : {
					fadeLevel3 = -38;
					break;
				}
				case 8 : {
					fadeLevel3 = 38;
					break;
				}
				default : {
					// States 9..499 stand for items; the item index is menuState - 9.
					if (9 <= menuState && menuState <= 499) {
						if (activeItem == -1) {
							activeItem = menuState - 9;
							resumeFrame();
							int cell = getCellValue(activeItem, 0);
							boolean scripted;
							switch (exitCode) {
								case 4 : {
									scripted = startScript(cell);
									break;
								}
								default :
									scripted = false;
							}
	
							if (!scripted) {
								cursorPosX = anchorX2;
								cursorPosY = anchorY2 - 35;
								// Breaking here skips the clear below, so an item that did not
								// start a script stays held at its anchor.
								break;
							}
						} else {
							if (activeItem == -1 && menuState == -1 && prevMenuState == -1) {
								resumeFrame();
								menuState = -1;
								actionPending = false;
								break;
							}
							if (activeItem == -1)
								break;
	
							boolean handled = false;
							int consumed = 0;
							int target = spriteAt(cursorPosX, cursorPosY);
	
							if (9 <= target && target <= 499) {
								if (target != menuState) {
									int cell = getCellValue(activeItem, 0);
									int otherCell = getCellValue(target - 9, 0);
									int cellA = cell;
									switch (exitCode) {
										case 2 : {
											int second = otherCell;
											int first = cellA;
											bonusIndex = -1;
											int matched = 0;
											// A pair matches in either order. If several records
											// match, the last one sets bonusIndex.
											for (int pairIdx = 0; pairIdx < 4 * pairCount; pairIdx += 4) {
												if (first == cellKs[pairIdx]) {
													if (second == cellKs[pairIdx + 1]) {
														canPlaceAt(first, 0);
														canPlaceAt(second, 0);
														livesLeft = cellKs[pairIdx + 2];
														showGameOver(false);
														bonusIndex = cellKs[pairIdx + 3];
														matched = 1;
													}
												} else if (first == cellKs[pairIdx + 1] && second == cellKs[pairIdx]) {
													canPlaceAt(first, 0);
													canPlaceAt(second, 0);
													livesLeft = cellKs[pairIdx + 2];
													showGameOver(false);
													bonusIndex = cellKs[pairIdx + 3];
													matched = 1;
												}
											}
											if (bonusIndex == -1 && matched == 0 && defaultLink != -1) {
												bonusIndex = defaultLink;
												startAnimation(cellIs, cellFlags[2 * bonusIndex]);
												attacking = true;
												commandStep = 0;
												playSound(13, 128, 1);
											}
											if (bonusIndex != -1) {
												startAnimation(cellIs, cellFlags[2 * bonusIndex]);
												attacking = true;
												commandStep = 0;
												playSound(14, 128, 1);
											} else
												playSound(13, 128, 1);
											handled = true;
										}
									}
	
								}
							} else if (target == 7) {
								fadeLevel3 = -38;
								consumed = 1;
							} else if (target == 8) {
								fadeLevel3 = 38;
								consumed = 1;
							} else
								handled = handleKeyEvent(getCellValue(activeItem, 0), cursorPosX, cursorPosY);
	
							// Targets 7 and 8 scroll without dropping the held item.
							if (consumed != 0)
								break;
	
							if (handled) {
								menuState = -1;
								actionPending = false;
							} else
								loadSelection(currentIndex, hasPendingEvent);
						}
	
						// The held item is released after a drop, whether or not the drop was
						// handled.
						activeItem = -1;
					}
				}
			}
		}
	
		actionRequested = false;
		// Running stops only with no menu panel, no item held, state not 6 or 9+, and the game
		// either ended or not paused.
		isLoopRunning = !(menuKind != 1 && menuKind != 2 && (menuKind != 0 || menuState < 9) && menuState != 
				6 && activeItem == -1 && (ended || !paused2));
	
		// A pending action blocks scroll input on the next pass.
		if (actionPending)
			actionConsumed = true;
	
		return true;
	}
}
