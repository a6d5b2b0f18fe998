/*
 * Provides static helpers that mostly read and write shared fields of GameState rather than
 * returning results. It reads length-prefixed UTF-8 strings and raw bytes from ByteReader buffers,
 * asking GameLogic.hasRoom for more data when a read would pass the limit. It builds CRC-32 framed
 * output and manages a pool of 250 Entity slots that form a UI tree, covering allocation, focus,
 * directional search and per-tick refresh. It also word-wraps text into a token array, lays out
 * dialogs and panels, and parses integer-coded level data into menu, page, image and toggle
 * tables. Call order matters: for example, measureChildBounds must fill the bounds fields before
 * findNearestNode reads them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class GameUtils {

	/**
	 * Reads a big-endian two-byte length, then that many UTF-8 bytes, and returns the decoded
	 * string. It returns null when either the prefix or the payload cannot be made available. Only
	 * the leading byte's high bits choose the sequence length. For example, bytes C3 A9 give one
	 * extra byte; 0xC3 & 0x3F is 0x03, and (0x03 << 6) | (0xA9 & 0x3F) gives 0xE9.
	 */
	public static String readUtf8String(ByteReader reader) {
		int lenBytes = 2;
		String result = "";
		int byteLen;

		// GameLogic.hasRoom is consulted only when the two prefix bytes lie beyond the current
		// limit.
		if (reader.position + lenBytes > reader.limit) {
			if (!GameLogic.hasRoom(reader, lenBytes)) {
				return null;
			}
		}

		// Both bytes are masked to 0..255 before combining, so byteLen ranges from 0 to 65535.
		byteLen = ((reader.buffer[reader.position] & 0xFF) << 8)
				| ((reader.buffer[reader.position + 1] & 0xFF));

		// The prefix and the whole payload must both fit before position moves, so a failed check
		// leaves position on the length prefix.
		if (byteLen < 0
				|| (reader.position + lenBytes + byteLen > reader.limit && !GameLogic
						.hasRoom(reader, byteLen + lenBytes))) {
			return null;
		}

		// The prefix is skipped only after the payload is known to be present.
		reader.position += lenBytes;

		// Decode UTF-8 into Unicode characters
		int extraBytes;
		// byteLen counts bytes, not characters; each continuation byte also decrements it in the
		// inner loop.
		while (byteLen > 0) {
			// get the next byte
			int first = reader.buffer[reader.position++] & 0xFF;
			byteLen--;

			// the high bits of the leading byte tell the sequence length
			if ((first & 0x80) != 0) {
				// Leading bytes with bit 7 set use bit 5 and then bit 4 to pick one, two or three
				// continuation bytes.
				if ((first & 0x20) != 0) {
					if ((first & 0x10) != 0) {
						extraBytes = 3;
					} else {
						extraBytes = 2;
					}
				} else {
					extraBytes = 1;
				}
			} else {
				extraBytes = 0;
			}

			// extract the valid bits from the leading byte
			int fullChar = first & (0x7F >> extraBytes);

			// read all remaining bytes
			while (extraBytes-- > 0) {
				int next = reader.buffer[reader.position++] & 0xFF;
				byteLen--;
				// Each continuation byte adds its low six bits below the bits collected so far.
				fullChar = fullChar << 6 | next & 0x3F;
			}

			// The cast to char keeps only the low 16 bits of the decoded value.
			result += (char) fullChar;
		}
		return result;
	}

	/**
	 * Copies up to len bytes into b starting at off, in chunks of at most 4096, and returns the
	 * number actually copied. Each pass subtracts only what was really copied from len. For
	 * example, with len 5000 and only 1000 bytes obtainable, the first pass copies 1000 and the
	 * second finds nothing available, so the method returns 1000.
	 */
	public static int readBytes(ByteReader reader, byte b[], int off, int len) {
		int read;
		int readChunk;
		int available;
		for (read = 0; len > 0; len -= readChunk) {
			readChunk = 4096 < len ? 4096 : len;
			// The result of hasRoom is not used; the available count recomputed from limit below
			// decides how much is copied.
			if (reader.position + readChunk > reader.limit)
				GameLogic.hasRoom(reader, readChunk);

			// The available amount is capped at the remaining len, so a chunk never overshoots the
			// requested total.
			available = reader.limit - reader.position;
			if (available > len)
				available = len;
			readChunk = available;
			if (available <= 0)
				break;

			System.arraycopy(reader.buffer, reader.position, b, off + read,
					available);
			reader.position += available;
			read += available;
		}
		return read;
	}

	/**
	 * Builds the CRC-32 lookup table for the reflected polynomial 0xEDB88320 on first use and
	 * keeps it in GameState.crcTable. It then folds length bytes into GameState.crcValue. The
	 * caller must preset crcValue to -1 and complement it afterwards, as computeChecksum does.
	 */
	private static void updateCrc32(byte buffer[], int length) {
		if (GameState.crcTable == null) {
			GameState.crcTable = new int[256];
			for (int i = 0; i < 256; i++) {
				int c = i;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) != 0)
						c = 0xedb88320 ^ (c >>> 1);
					else
						c >>>= 1;
				}
				GameState.crcTable[i] = c;
			}
		}

		for (int i = 0; i < length; i++) {
			// buffer[i] is sign-extended, but the & 0xff applied after the XOR keeps the table
			// index within 0..255.
			GameState.crcValue = GameState.crcTable[(GameState.crcValue ^ buffer[i]) & 0xff]
					^ (GameState.crcValue >>> 8);
		}
	}

	/**
	 * Writes size_ as an int, passes the first four bytes of buffer and size_ bytes of
	 * GameState.checksumData to GameLogic.writeBytes, and then writes the complemented CRC of
	 * those same bytes.
	 */
	public static void computeChecksum(byte buffer[], int size_) {
		// Starting from all one bits matches the standard CRC-32 initial value that the final
		// complement pairs with.
		GameState.crcValue = -1;
		GameUtils2.writeInt(size_);

		GameLogic.writeBytes(buffer, 4);
		GameLogic.writeBytes(GameState.checksumData, size_);

		// The CRC covers buffer's first four bytes and then the payload, the same order in which
		// they were written.
		updateCrc32(buffer, 4);
		updateCrc32(GameState.checksumData, size_);

		GameUtils2.writeInt(~GameState.crcValue);
	}

	/**
	 * Returns index_1_ unchanged when it is 22 or more. Otherwise it takes a start position from
	 * attrs[index_1_ + 56]. With value 0 that start is returned. Otherwise typeTable is scanned
	 * until an entry of 15. For example, with start 10 and typeTable[10..12] = 3, 7, 15, value 3
	 * returns 11, while value 9 returns 12, the position of the terminator.
	 */
	public static int findRelatedIndex(int index_1_, int value) {
		if (index_1_ > 65535)
			return index_1_;
		if (index_1_ >= 22)
			return index_1_;
		int index = GameState.attrs[index_1_ + 56];
		if (value != 0) {
			int type;
			// A match returns the position just after the matching entry, because index is
			// incremented before the comparison.
			while ((type = GameState.typeTable[index]) != 15) {
				index++;
				if (type == value)
					return index;
			}
		}
		return index;
	}

	/**
	 * Bit 7 of style is ignored, so 0x81 selects fontMedium like 0x01. Styles other than the four
	 * listed give null.
	 */
	public static Font getFontForStyle(int style) {
		switch (style & 0x7F) {
		case 0x00:
			return GameState.fontSmall;
		case 0x01:
			return GameState.fontMedium;
		case 0x02:
			return GameState.fontLarge;
		case 0x10:
			return GameState.fontBold;
		default:
			return null;
		}
	}

	/**
	 * Creates a ResourceReader with an empty 4096-byte buffer (position and limit both 0) over the
	 * classpath resource "/" + filename, resolved through the game thread's class. Returns null
	 * when the resource is absent.
	 */
	public static ByteReader openResourceStream(String filename, int seek) {
		ResourceReader reader = new ResourceReader();
		reader.buffer = new byte[4096];
		reader.position = 0;
		reader.limit = 0;
		reader.stream = GameState.gameThread.getClass().getResourceAsStream(
				"/" + filename);
		if (reader.stream == null)
			return null;
		// The seek only moves position ahead of limit, so the next bounded read fails its limit
		// check and goes through GameLogic.hasRoom.
		reader.position += seek;
		return reader;
	}

	/**
	 * Vibrates only when option slot 0 is nonzero; handleCommand and setItemChecked switch that
	 * slot and vibrate when turning it on.
	 */
	public static void vibrateDevice(int ms) {
		if (GameState.options[0] != 0) {
			DeviceHolder.device.vibrate(ms);
		}
	}

	/**
	 * Ids of 7 and above are handed to GameEngine.loadSection with 7 subtracted. A lower id loads
	 * the strings in slots attrs[id + 46] up to, but not including, attrs[id + 47]. They are read
	 * in sequence from resource "l", starting at offset layoutTable[id]. A non-null first slot
	 * marks the set as already loaded. Any exception ends loading quietly and keeps the strings
	 * read so far.
	 */
	public static void loadTileSet(int tileset_) {
		if (tileset_ >= 7) {
			GameEngine.loadSection(tileset_ - 7);
			return;
		}

		// Skip if already loaded
		if (GameState.strings[GameState.attrs[tileset_ + 46]] != null)
			return;

		try {
			// Any reader still held in currentReader is released before it is replaced.
			GameEngine.release(GameState.currentReader);
			// If the resource is missing, the null reader makes the first string read throw, and
			// the catch below absorbs it.
			GameState.currentReader = openResourceStream("l",
					GameState.layoutTable[tileset_ + 0]);

			// Load the strings of this set
			for (int currString = GameState.attrs[tileset_ + 46]; currString < GameState.attrs[46 + (tileset_ + 1)]; currString++)
				GameState.strings[currString] = readUtf8String(GameState.currentReader);

			GameState.currentReader = GameEngine.release(GameState.currentReader);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Acts only when engineIdle is already true on entry. It clears running, raises
	 * pauseRequested, asks the game thread for a redraw, and then yields until engineIdle reads
	 * true before lowering pauseRequested. running stays false on return.
	 */
	public static void pauseUntilIdle() {
		if (!GameState.engineIdle)
			return;
		GameState.running = false;
		GameState.pauseRequested = true;
		GameState.gameThread.requestRedraw();
		// The loop depends on another thread keeping engineIdle current; Thread.yield lets that
		// thread run.
		do
		{
			try {
				Thread.yield();
			} catch (Exception e) {
				continue;
			}
			if(GameState.engineIdle)
				break;
		} while (true);
		GameState.pauseRequested = false;
	}

	/**
	 * Wraps the given array without copying it; limit is the array length, so reads past the end
	 * go through hasRoom.
	 */
	public static ByteReader createByteReader(byte buffer[]) {
		ByteReader byteReader = new ByteReader();
		byteReader.buffer = buffer;
		byteReader.position = 0;
		byteReader.limit = buffer.length;
		return byteReader;
	}

	/**
	 * Clears count cache entries starting at layoutTable[tileset + 92] taken modulo 65536; for
	 * example, a start of 65540 with count 3 clears entries 4, 5 and 6.
	 */
	public static void clearTileCache(int tileset) {
		int pos = GameState.layoutTable[tileset + 92];
		int count = GameState.layoutTable[tileset + 104];
		for (int i = 0; i < count; i++)
			GameState.tileCache[pos % 65536 + i] = null;
	}

	/**
	 * Chooses what the main menu shows. An exit request only loads string set 1. Demo mode shows
	 * pendingScreen once, or screen 2. Otherwise it loads set 3 and runs the one-time setup
	 * guarded by menuReady. Then it shows screen 0, followed by any queuedScreen.
	 */
	public static void updateMainMenu() {

		if (GameState.exitRequested) {
			loadTileSet(1);
			return;
		}

		// Clearing focusIndex to -1 makes every later focusIndex >= 0 test fall back to entry
		// value 0.
		GameState.needsRedraw = false;
		GameState.focusIndex = -1;

		if (GameState.demoMode) {
			if (GameState.pendingScreen != -1) {
				IndexUtils.showScreen(GameState.pendingScreen);
				GameState.pendingScreen = -1;
				return;
			}
			IndexUtils.showScreen(2);
			return;
		}

		loadTileSet(3);

		if (!GameState.menuReady) {
			try {
				// getAppProperty reads a MIDlet descriptor attribute; a null or empty value, or
				// any exception, stores 2 in attrs[237].
				String highScoreUrl = ((MIDlet) GameState.midlet)
						.getAppProperty("X-Mrg-GMG-URL");
				if (highScoreUrl == null || highScoreUrl.equals("")) {
					GameState.attrs[237] = 2;
				}
			} catch (Exception e) {
				GameState.attrs[237] = 2;
			}

			// The list sits in attrs from 109 + base + 3, with its length at 109 + base + 2.
			// Entries from pos up to the second-to-last move one place down the list, the last is
			// overwritten, and 12 goes in at pos. For example, [a, b, c, d] with pos 1 becomes [a,
			// 12, b, c].
			int slot = GameLogic.indexOfValue(0, 3);
			short menuBase = GameState.attrs[174];
			short entryCount = GameState.attrs[109 + (menuBase + 4 + slot)];
			int value = 12;

			int pos = GameLogic.indexOfValue(0, entryCount);
			short base = GameState.attrs[0 + 174];

			// insert the entry at the chosen position
			for (int i = GameState.attrs[109 + (base + 2)] - 1; i > pos; i--)
				GameState.attrs[109 + (base + i + 3)] = GameState.attrs[109 + (base + i + 2)];

			GameState.attrs[109 + (base + pos + 3)] = (short) value;
			if (!GameState.menuReady) {
				loadTileSet(2);
				IndexUtils.loadImage(0);
				GameLogic.loadCatalog();

				// Setting menuReady makes this setup block run only once; later calls skip
				// straight to showing screens.
				GameState.sectionLoaded = true;
				GameState.mainState = 2;

				GameState.menuReady = true;
			}
		}

		IndexUtils.showScreen(0);

		// queuedScreen is shown once after screen 0 and then reset to -1.
		if (GameState.queuedScreen != -1) {
			IndexUtils.showScreen(GameState.queuedScreen);
			GameState.queuedScreen = -1;
		}
	}

	/**
	 * Each command occupies four words of attrs from 187 + index * 4: a type, then a parameter.
	 * Type 1 shows the screen named by the parameter. Type 4 flips options[parameter], saves it,
	 * and vibrates if slot 0 was turned on. Types 2 and 3 run index-specific actions, but only
	 * when GameUtils2.isCommandEnabled allows them. Index 12 first tries to open the application
	 * URL, whatever its type.
	 */
	public static void handleCommand(int index, int commandType) {
		short command = GameState.attrs[187 + (index << 2)];
		short commandParam = GameState.attrs[187 + ((index << 2) + 1)];

		if (index == 12) {
			checkAppUrl();
		}

		if (command == 1) {
			IndexUtils.showScreen(commandParam);
		}

		if (command == 4) {
			// 1 - x turns 0 into 1 and 1 into 0.
			GameState.options[commandParam] = (byte) (1 - GameState.options[commandParam]);
			GameUtils2.saveOptions();

			if (commandParam == 0 && GameState.options[0] != 0)
				vibrateDevice(200);
		}

		if (command == 2 && GameUtils2.isCommandEnabled(index)) {
			if (index == 7) {
				GameState.needsRedraw = true;
			}
			if (index == 5) {
				GameLogic.quitApp();
			}
			if (index == 9) {
				GameUtils2.popState();
			}
			// Index 10 first runs the stored command selectedTarget recursively, then restores
			// savedSelection. Index 11 skips running it and restores the selection only when a
			// target is set. Both then report through selectAction.
			if (index == 10) {
				if (GameState.selectedTarget != -1) {
					handleCommand(GameState.selectedTarget, 1);
					GameState.pendingAction = false;
					GameUtils2.setSelection(GameState.savedSelection, false);
				} else
					GameState.pendingAction = false;

				// The focused entry's value is used only when the menu is ready and an entry has
				// focus; otherwise 0 is passed.
				int triggerIndex = GameState.menuReady && GameState.focusIndex >= 0 ? GameState.entryValues[GameState.focusIndex]
						: 0;

				IndexUtils.selectAction(triggerIndex, 3, GameState.selectedTarget);
			}
			if (index == 11) {
				GameState.pendingAction = false;
				if (GameState.selectedTarget != -1)
					GameUtils2.setSelection(GameState.savedSelection, false);

				int triggerIndex = GameState.menuReady && GameState.focusIndex >= 0 ? GameState.entryValues[GameState.focusIndex]
						: 0;

				IndexUtils.selectAction(triggerIndex, 3, GameState.selectedTarget);
			}
		}

		if (command == 3 && GameUtils2.isCommandEnabled(index)) {

			switch (index) {

			case 0:
			case 14:
				GameState.needsRedraw = true;
				return;

			// Stages mode 2 and then dispatches index 14 (redraw only) when it is already current,
			// or 13 otherwise. Index 13, when stored as an enabled type-3 command, copies
			// pendingMode into currentMode below.
			case 1:
				GameState.pendingMode = 2;
				handleCommand(GameState.currentMode == GameState.pendingMode ? 14 : 13, 1);
				return;

			case 8:
				GameState.needsRedraw = true;
				GameState.redrawAll = true;
				return;

			case 13:
			case 15:
				GameState.currentMode = GameState.pendingMode;
				GameState.needsRedraw = true;
				return;

			// bestTargets holds records of four ints; word 3 of every record is set to -1 before
			// the mode is reset and high scores are cleared and stored.
			case 25:
				for (int i = 0; i < GameState.bestTargets.length; i += 4)
					GameState.bestTargets[i + 3] = -1;

				GameState.currentMode = 0;
				GameState.attrs[189] = 2;

				GameEngine.resetHighscores();
				GameEngine.storeHighscores();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Looks up a node index in attrs[174 + k], where k is the focused entry value or 0. It then
	 * tests bit 15 of attrs[109 + that index]. Because attrs holds shorts, this is true exactly
	 * when that short is negative.
	 */
	public static boolean isFlagSet() {
		short entry = GameState.attrs[174 + (GameState.menuReady && GameState.focusIndex >= 0 ? GameState.entryValues[GameState.focusIndex]
				: 0)];
		if ((GameState.attrs[109 + entry] & 0x8000) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * The application quits only when GameUtils2.openUrl reports success for the descriptor's URL
	 * attribute.
	 */
	public static void checkAppUrl() {
		if (GameUtils2.openUrl(((MIDlet) GameState.midlet)
				.getAppProperty("X-Mrg-GMG-URL"))) {
			GameLogic.quitApp();
		}
	}

	/**
	 * Queries flag 43 for the focused entry's value, or for 0 when nothing is focused or the menu
	 * is not ready.
	 */
	public static boolean isSpecialItemActive() {
		return GameEngine.checkFlag(43, GameState.menuReady
				&& GameState.focusIndex >= 0 ? GameState.entryValues[GameState.focusIndex] : 0);
	}

	/**
	 * Moves focus to selectedItem. The old focused node is set to state 0, along with each
	 * ancestor for which getKindOf gives 1. The new node is set to state 1, along with each
	 * ancestor of kind 0, but only if its flags include 0x80 and GameUtils2.isTypeSet is false.
	 * Passing -1 just clears the old focus.
	 */
	public static void setSelectedItem(int selectedItem) {

		// The parent chains end at -1, so each walk stops at the root.
		if (IndexUtils.isValidIndex(GameState.focusedNode)
				&& GameState.focusedNode != -1) {
			int elem = GameState.focusedNode;
			GameEngine.setState(elem, 0);

			for (int parent = GameState.nodes[IndexUtils.slotOf(elem)].parent; parent != -1; parent = GameState.nodes[IndexUtils
					.slotOf(parent)].parent) {
				if (GameLogic.getKindOf(parent) == 1)
					GameEngine.setState(parent, 0);
			}
		}

		if (selectedItem != -1
				&& (GameState.nodes[IndexUtils.slotOf(selectedItem)].flags & 0x80) != 0
				&& !GameUtils2.isTypeSet(selectedItem)) {
			int elem = selectedItem;
			GameEngine.setState(selectedItem, 1);
			for (int parent = GameState.nodes[IndexUtils.slotOf(elem)].parent; parent != -1; parent = GameState.nodes[IndexUtils
					.slotOf(parent)].parent) {
				if (GameLogic.getKindOf(parent) == 0)
					GameEngine.setState(parent, 1);
			}
		}

		// focusedNode is updated even when the new node was not set to state 1, and the layout
		// update runs for any id other than -1.
		GameState.focusedNode = selectedItem;
		if (selectedItem != -1)
			GameLogic.updateLayout(GameState.focusedNode);
	}

	/**
	 * Searches the children of index for the node best placed in direction (directionX,
	 * directionY) from the point (centerX, centerY) in that node's coordinates. A child that lacks
	 * any filterFlag bit is searched as a container; any other child is scored. The best id goes
	 * to GameState.bestTarget, and the best score is returned so callers can chain searches. For
	 * example, moving right, a candidate 10 px away scores (10 << 8) / 100 = 25, while one 20 px
	 * away scores (20 << 8) / 400 = 12, so nearer wins.
	 */
	public static int findNearestNode(int index, int centerX, int centerY,
			int directionX, int directionY, int filterFlag, int bestScore) {
		Entity pElemCur = GameState.nodes[IndexUtils.slotOf(index)];

		for (int i = 0; i < pElemCur.childCount; i++) {
			Entity pElem = GameState.nodes[IndexUtils
					.slotOf(pElemCur.children[i])];
			// The focused node and nodes with isTypeSet are never candidates, and neither are
			// their subtrees.
			if (pElem.id == GameState.focusedNode
					|| GameUtils2.isTypeSet(pElem.id))
				continue;
			int left = pElem.left, top = pElem.top, width = pElem.width, height = pElem.height;

			int right = left + width;
			int centerElemX = left + (width >> 1);
			int centerElemY = top + (height >> 1);

			// The point is moved into the child's coordinates and then onto the children's
			// bounding edge facing the approach. Moving down uses the top bound, up the bottom,
			// right the left, and left the right.
			if ((pElem.flags & filterFlag) != filterFlag) {
				// search inside the container, entering it from its border
				measureChildBounds(pElem.id);
				int offsetX = 0;
				int offsetY = 0;

				// Whichever of the two direction components has the larger magnitude picks the
				// entry edge; a tie uses the horizontal rule.
				if ((((directionY < 0) ? (-directionY) : directionY)) > (((directionX < 0) ? (-directionX)
						: directionX))) {
					if (directionY > 0) {
						offsetY = GameState.boundsTop;
					} else {
						offsetY = GameState.boundsBottom;
					}
				} else if (directionX > 0) {
					offsetX = GameState.boundsLeft;
				} else {
					offsetX = GameState.boundsRight;
				}

				bestScore = findNearestNode(pElem.id, centerX - left + offsetX,
						centerY - top + offsetY, directionX, directionY,
						filterFlag, bestScore);
			} else {
				int dx = centerX - centerElemX;
				int dy = centerY - centerElemY;

				// A candidate whose center coincides with the reference point is skipped, which
				// also keeps dist nonzero for the division.
				if ((dx != 0) || (dy != 0)) {
					// v1 runs from the candidate's center to its top-right corner. The signs of
					// the two cross-product tests place (dx, dy) against the candidate's
					// diagonals, and the direction component for that sector must have the
					// matching sign.
					int v1x = right - centerElemX;
					int v1y = top - centerElemY;
					boolean side1 = v1x * dy < v1y * dx;
					boolean side2 = v1x * dy < -v1y * dx;
					// check that the element lies in the searched direction
					if (side1 && side2 ? directionY > 0
							: !side1 && !side2 ? directionY < 0
									: side1 && !side2 ? directionX > 0 : directionX < 0) {
						int vx = -dx;
						int vy = -dy;
						int dist = vx * vx + vy * vy;

						if (dist != 0) {
							// projection on the direction relative to the distance
							int score = ((vx * directionX + vy * directionY) << 8)
									/ dist;
							// Negative scores lie behind the direction and are rejected; the
							// strict comparison keeps the earlier candidate on a tie.
							if ((score >= 0) && (score > bestScore)) {
								bestScore = score;
								GameState.bestTarget = pElem.id;
							}
						}
					}
				}
			}
		}

		return bestScore;
	}

	/**
	 * Converts the GameEngine.getWidth value into a position between cell values 1 (min) and 2
	 * (max), using step from layout field 24.
	 */
	public static int computeScrollOffset(int scrollerIndex) {
		Entity scroller = GameState.nodes[IndexUtils.slotOf(scrollerIndex)];
		int min = getCellValue(scrollerIndex, 1);
		int max = getCellValue(scrollerIndex, 2);
		int step = scroller.layoutFields[24];
		// Rounded division: adding half of step before dividing. For example, with width 3 and
		// step 512, (768 + 256) / 512 = 2; with min 10 and max 100 the result is 12.
		int value = ((GameEngine.getWidth(scrollerIndex) << 8) + (step >> 1))
				/ step;

		// The result is clamped to the range min..max; the lower bound applies only when the
		// scaled value is negative.
		return (value + min < min) ? min : (value + min > max) ? max : value + min;
	}

	/**
	 * Does nothing when cell 1 already holds the requested state. Otherwise it stores it and marks
	 * the node dirty. If cell 0 holds an option index of 0 or more, the state is mirrored into
	 * options and saved; turning on slot 0 also gives a 100 ms vibration.
	 */
	public static void setItemChecked(int index, boolean checked) {
		int value = checked ? 1 : 0;

		if (value != getCellValue(index, 1)) {
			GameEngine.storeValue(index, 1, value);
			GameLogic.markDirty(index, 4194304);

			int optionIndex;
			if ((optionIndex = getCellValue(index, 0)) >= 0) {
				GameState.options[optionIndex] = (byte) value;
				if (optionIndex == 0 && value > 0)
					vibrateDevice(100);
				GameUtils2.saveOptions();
			}
		}
	}

	/**
	 * Only the given node is touched: its layout fields are ensured and changeFlags bits 0x7000
	 * are set; no children are visited.
	 */
	public static void markSubtreeDirty(int listIndex_, int modeMask) {
		Entity pElem = GameState.nodes[IndexUtils.slotOf(listIndex_)];
		GameLogic.ensureLayoutFields(pElem);
		pElem.changeFlags |= 0x7000;
	}

	/**
	 * Applies setState in preorder to the node and every descendant; recursion depth equals tree
	 * depth.
	 */
	public static void applyToSubtree(int start, int Mask) {
		Entity pParent = GameState.nodes[IndexUtils.slotOf(start)];
		GameEngine.setState(start, Mask);

		for (int i = 0; i < pParent.childCount; i++) {
			applyToSubtree(pParent.children[i], Mask);
		}
	}

	/**
	 * Hiding sets state 5 over the whole subtree. Showing resets it to 0 only when
	 * GameLogic.getKindOf reports 5 for the root; otherwise nothing changes.
	 */
	public static void setSubtreeVisible(int index, boolean visible) {
		if (!visible) {
			applyToSubtree(index, 5);
			return;
		}
		if (GameLogic.getKindOf(index) == 5)
			applyToSubtree(index, 0);
	}

	/**
	 * Takes a slot from the top of the freeIds stack, so freeCount must be positive on entry. It
	 * reinitialises every field and gives the node a fresh id from nextId. Because ids and slots
	 * differ, lookups go through IndexUtils.slotOf. The node gets the single tag and state 0, is
	 * appended to its parent when parentId is not -1, and is marked for layout.
	 */
	public static Entity createNode(int tag, int parentId) {
		Entity returnElem;

		// get free element id
		int slot = GameState.freeIds[GameState.freeCount - 1];
		// The slot stays out of the pool until resetNodes rebuilds freeIds.
		GameState.freeCount--;
		returnElem = GameState.nodes[slot];

		// create new element
		returnElem.visible = false;
		returnElem.id = GameState.nextId++;
		returnElem.parent = parentId;
		returnElem.tags = null;
		returnElem.tagCount = 0;
		returnElem.values = null;
		returnElem.valueCount = 0;
		// tags was cleared just above, so this grow always runs and gives room for the first tag.
		if (returnElem.tags == null
				|| returnElem.tagCount >= returnElem.tags.length) {
			returnElem.tags = GameLogic.growArray(returnElem.tags);
		}
		returnElem.tags[returnElem.tagCount] = tag;
		returnElem.tagCount++;
		returnElem.kind = 0;
		returnElem.extra = null;
		returnElem.scroll = 0;
		returnElem.height = 0;
		returnElem.width = 0;
		returnElem.top = 0;
		returnElem.left = 0;
		returnElem.offset = 0;
		returnElem.text = null;
		returnElem.flags = 831;
		returnElem.changeFlags = 12520575;
		returnElem.image = -1;
		returnElem.layoutFields = null;
		returnElem.font = 0;
		returnElem.children = null;
		returnElem.childCount = 0;
		returnElem.metrics = new int[24];
		GameState.nodeCount++;
		returnElem.action = -1;
		// The node must be in the pool and have its id before setState looks it up.
		GameEngine.setState(returnElem.id, 0);
		// and insert child in the parent
		if (parentId != -1) {
			// The parent's children array grows when it is null or full, then the child id is
			// appended at childCount.
			Entity parent = GameState.nodes[IndexUtils.slotOf(parentId)];
			Entity child = GameState.nodes[IndexUtils.slotOf(returnElem.id)];
			child.parent = parent.id;
			if (parent.children == null
					|| parent.childCount >= parent.children.length) {
				parent.children = GameLogic.growArray(parent.children);
			}
			parent.children[parent.childCount] = child.id;
			parent.childCount++;
		}

		// needs layouting
		GameLogic.markDirty(returnElem.id, 1024);

		return returnElem;
	}

	/**
	 * Walks from node startHeight up to the root. At each step it adds the node's top plus the
	 * offset IndexUtils.computeOffset gives against its parent, on top of returnValue. For
	 * example, starting at 5 with a node at top 10 under a parent at top 30 under a root at 0, and
	 * all offsets 0, the result is 45.
	 */
	public static int sumNodeHeights(int startHeight, int returnValue) {

		Entity pElem;

		while (startHeight != -1) {
			pElem = GameState.nodes[IndexUtils.slotOf(startHeight)];
			int offset = 0;
			// The root has parent -1 and contributes only its own top.
			if (pElem.parent != -1)
				offset = IndexUtils.computeOffset(pElem.id,
						GameUtils2.findItemAt(pElem.parent));
			startHeight = pElem.parent;
			returnValue = returnValue + pElem.top + offset;
		}
		return returnValue;
	}

	/**
	 * Drops every array a node holds so that the slot can be reused.
	 */
	public static void resetNode(Entity parent) {
		// remove children
		if (parent.children != null) {
			parent.children = null;
		}

		if (parent.tags != null) {
			parent.tags = null;
			parent.tagCount = 0;
		}

		// remove extra attributes and allocation, needed for these
		if (parent.values != null) {
			parent.values = null;
			parent.valueCount = 0;
		}
		if (parent.metrics != null) {
			parent.metrics = null;
		}
		if (parent.layoutFields != null) {
			parent.layoutFields = null;
		}
		if (parent.extra != null) {
			parent.extra = null;
		}

		// createNode sets visible to false, and updateNodeTree returns early for nodes with
		// visible true, so reset slots and their subtrees are skipped by the per-frame refresh.
		parent.visible = true;
	}

	/**
	 * Records the hovered node. In navigation mode 1 it also moves focus there, provided nothing
	 * is focused or the focused node lacks flag 0x80.
	 */
	public static void setPendingSelection(int id) {
		GameState.hoverNode = id;
		// With id -1 the condition fails, so only hoverNode changes.
		if (GameState.navigationMode == 1
				&& GameState.hoverNode != -1
				&& (GameState.focusedNode == -1 || (GameState.nodes[IndexUtils
						.slotOf(GameState.focusedNode)].flags & 0x80) == 0)) {
			setSelectedItem(GameState.hoverNode);
		}
	}

	/**
	 * Empties the whole node pool and rebuilds it with a single root. The root covers 176 by 205
	 * pixels, has font 1024 and the text "ROOT", and ends up focused, with hover, tree offset and
	 * tree state cleared.
	 */
	public static void resetNodes() {
		for (int i = 0; i < 250; i++) {
			resetNode(GameState.nodes[i]);
		}
		GameState.freeCount = 0;
		// Pushing 249 down to 0 leaves slot 0 on top of the stack, so the root created next takes
		// slot 0.
		for (int i = 249; i >= 0; i--) {
			GameState.freeIds[GameState.freeCount] = i;
			GameState.freeCount++;
		}
		GameState.lastFrameTime = 0;
		GameState.nodeCount = 0;
		GameState.tickAccumulator = 0;
		Entity root;
		(root = createNode(0, -1)).id = 0;
		// The root's id is forced to 0 after creation, although createNode has already advanced
		// nextId.
		root.top = 0;
		root.left = 0;
		root.width = 176;
		root.height = 205;
		IndexUtils.setNodeFont(0, 1024, true);
		GameUtils2.setNodeText(0, "ROOT");
		// navigationMode is 1 only while setPendingSelection(-1) runs; with -1 that call just
		// clears hoverNode, and the mode then drops back to 0.
		GameState.navigationMode = 1;
		setPendingSelection(-1);
		GameState.navigationMode = 0;
		GameState.focusedNode = -1;
		setSelectedItem(0);
		GameUtils2.setLayoutMode(1);
		GameState.treeOffset = 0;
		GameState.hoverNode = -1;
		GameState.treeState = 0;
	}

	/**
	 * Reads column column of the node's values array; the node must already have values of at
	 * least that length.
	 */
	public static int getCellValue(int element, int column) {
		return GameState.nodes[IndexUtils.slotOf(element)].values[column];
	}

	/**
	 * Refreshes the tree depth-first once per frame. Kind 1 nodes update their scroller. Kind 3
	 * nodes whose cell 0 names an option slot take their checked state from options. Event polling
	 * runs before and after each node.
	 */
	private static void updateNodeTree(Entity node) {
		GameEngine.pollEvents();
		// A node whose visible flag is true is skipped together with its whole subtree.
		if (node.visible) {
			return;
		}
		int id = node.id;
		switch (GameState.nodes[IndexUtils.slotOf(id)].kind) {
		case 1:
			GameEngine.updateScroller(id);
			break;
		case 3: {
			int optionIndex;
			if ((optionIndex = getCellValue(id, 0)) != -1) {
				setItemChecked(id, GameState.options[optionIndex] != 0);
			}
			break;
		}
		default:
			break;
		}
		for (int i = 0; i < node.childCount; i++) {
			updateNodeTree(GameState.nodes[IndexUtils.childSlot(node, i)]);
		}
		GameEngine.pollEvents();
	}

	/**
	 * Stores the bounding box of the direct children, in the parent's coordinates, into the
	 * GameState.bounds fields. With no children the fields keep their MAX/MIN starting values, so
	 * left exceeds right.
	 */
	public static void measureChildBounds(int index) {
		GameState.boundsLeft = Integer.MAX_VALUE;
		GameState.boundsTop = Integer.MAX_VALUE;
		GameState.boundsRight = Integer.MIN_VALUE;
		GameState.boundsBottom = Integer.MIN_VALUE;
		Entity parent = GameState.nodes[IndexUtils.slotOf(index)];
		for (int i = 0; i < parent.childCount; i++) {
			Entity child = GameState.nodes[IndexUtils.slotOf(parent.children[i])];
			if (GameState.boundsLeft > child.left) {
				GameState.boundsLeft = child.left;
			}
			if (GameState.boundsTop > child.top) {
				GameState.boundsTop = child.top;
			}
			if (GameState.boundsRight < child.left + child.width) {
				GameState.boundsRight = child.left + child.width;
			}
			if (GameState.boundsBottom < child.top + child.height) {
				GameState.boundsBottom = child.top + child.height;
			}
		}
	}

	/**
	 * Runs whole fixed steps of 16 time units from the accumulated frame time and carries the
	 * remainder over. For example, a carry of 5 plus a frame of 40 gives 45, so two steps run and
	 * 13 is kept. The tree refresh then runs once, whatever the step count.
	 */
	public static void tickNodes() {
		int frameTime = GameState.frameTime;
		// The time is added before the loop, so frames shorter than 16 units build up until a step
		// is due.
		GameState.tickAccumulator += GameState.frameTime;
		// run fixed steps of 16 time units
		while (GameState.tickAccumulator >= 16) {
			// In navigation mode 1, an invalid focus is pointed back at the root before each step.
			if (GameState.navigationMode == 1
					&& !IndexUtils.isValidIndex(GameState.focusedNode)) {
				GameState.focusedNode = 0;
			}
			GameLogic.animateNode(GameState.nodes[0]);
			IndexUtils.layoutNode(GameState.nodes[0]);
			GameState.tickAccumulator -= 16;
		}
		updateNodeTree(GameState.nodes[0]);
		GameState.lastFrameTime = frameTime;
	}

	/**
	 * Fields with bit 15 set take their value in whole units and store it shifted into 8.8 fixed
	 * point. For example, field 0x800E with value 40 stores 10240 into field 14.
	 */
	public static void setLayoutField(int id, int field, int value) {
		// the high bit marks a value given in whole units
		if ((field & 0x8000) != 0) {
			// The marker bit is removed so the value indexes the real field.
			field &= ~0x8000;
			value <<= 8;
		}
		GameLogic.ensureLayoutFields(GameState.nodes[IndexUtils.slotOf(id)]);
		GameState.nodes[IndexUtils.slotOf(id)].layoutFields[field] = value;
	}

	/**
	 * Word-wraps text to width and writes the result as tokens. Each placed run becomes six
	 * shorts: start index, length, x, y, width and line height. Each inline reference becomes one
	 * negative short. Line tops go to lineOffsets, starting with 0. Results are published in
	 * textHeight, textWidth, lineCount and lastPageLine. With store set, the arguments are also
	 * kept in the saved fields.
	 */
	public static void layoutText(int textId, int font, String text, int width,
			int height, boolean store, boolean centered) {
		GameState.pageStartLine = 0;
		GameState.lineCount = 0;
		int startTime = (int) System.currentTimeMillis();
		GameState.textLaidOut = false;
		// The saved copy lets the same text be laid out again later with identical arguments.
		if (store) {
			GameState.savedTextId = textId;
			GameState.savedFont = font;
			GameState.savedWidth = width;
			GameState.savedHeight = height;
			GameState.savedText = text;
			GameState.savedCentered = centered;
		}
		GameState.textId = textId;
		GameState.layoutString = null;
		GameState.layoutString = text;
		GameState.pageHeight = height;
		GameState.textTokenCount = 0;
		GameState.lastPageLine = 0;
		GameState.textWidth = 0;
		GameState.textCursor = -1;
		int tokenCount = 0;
		int pos = 0;
		int lineY = 0;
		int lineHeight = IndexUtils.getFontHeight(font);
		int spaceWidth = GameUtils2.measureText(font, " ");
		int maxLineHeight = 0;
		int align = centered ? 2 : 0;
		// lineOffsets gains one entry per completed line, so lineCount ends one above the number
		// of breaks.
		GameState.lineOffsets[0] = 0;
		int lineIndex = 1;
		int x = 0;
		int lineRight = width;
		int wordWidth = 0;
		int heightFixIndex = 0;
		boolean alignChanged = false;
		int alignFixIndex = 0;
		int segmentStart = 0;
		int segmentEnd = 0;
		int nextAlign = align;
		int length = text.length();
		// Each pass handles one control character, one run of spaces, or one run of words, and
		// then finishes the segment or line if needed.
		while (pos < length) {
			// keep the application responsive on long texts
			if ((!GameState.demoMode || !GameState.demoActive && GameState.demoMode)
					&& (int) (System.currentTimeMillis() - startTime) > 250) {
				// Unless the demo is both on and active, a layout running past 250 ms yields
				// through pauseUntilIdle and restarts its timer.
				GameState.layoutBusy = true;
				pauseUntilIdle();
				startTime = (int) System.currentTimeMillis();
			}
			char ch = text.charAt(pos);
			pos++;
			boolean newLine = false;
			switch (ch) {
			case '\n':
				newLine = true;
				break;
			case '\u0013':
			case '\u001b': {
				// inline reference terminated by ':'
				int number = 0;
				// A reference without a closing ':' would run past the end of text and throw.
				for (; text.charAt(pos) != ':'; pos++) {
					number = number * 10 + (text.charAt(pos) - 48);
				}
				pos++;
				if (ch == '\u001b') {
					GameState.textTokens[tokenCount++] = (short) -(number + 1 + 16383);
					break;
				}
				GameState.textTokens[tokenCount++] = (short) -(number + 1);
				font = 1024;
				spaceWidth = GameUtils2.measureText(1024, " ");
				lineHeight = IndexUtils.getFontHeight(1024);
				if (x == segmentStart) {
					maxLineHeight = lineHeight;
				}
				break;
			}
			// Characters 20, 21 and 22 select alignment 0, 1 and 2 for the next segment; 1 is
			// handled as right-aligned and 2 as centred in the flush below.
			case '\u0014':
			case '\u0015':
			case '\u0016':
				// alignment change
				alignChanged = true;
				// Leaving a centred segment, or ending a right segment inside centred text, forces
				// a line break when the segment already holds words.
				nextAlign = ch - 20;
				if (centered && align == 1 && nextAlign == 0 && x > segmentStart) {
					newLine = true;
				}
				if (align == 2 && nextAlign != 2 && x > segmentStart) {
					newLine = true;
				}
				break;
			case ' ':
				// A space adds width only when the segment already holds something, and the
				// following spaces are skipped.
				if (x > segmentStart) {
					x += spaceWidth;
				}
				for (; pos < length && text.charAt(pos) == ' '; pos++) {
				}
				break;
			// Scans forward to delimiters (space, newline, tab, characters 19 to 28, or the end)
			// and measures text from wordStart at each one. At a space that still fits it keeps
			// going, so one token can span several words. It stops at a non-space delimiter, or at
			// the first delimiter where the run no longer fits in lineRight - x.
			default: {
				pos--;
				int wordStart = pos;
				int lastBreak = -1;
				int available = lineRight - x;
				boolean breakAfter = false;
				// pos may equal length so that the end of text acts as a final delimiter.
				for (; pos <= length; pos++) {
					int c;
					if ((c = pos == length ? -1 : (int) text.charAt(pos)) == 32 || c == 10 || c == 9
							|| c >= 19 && c <= 28 || c == -1) {
						int w;
						if ((w = GameUtils2.measureText(font, text.substring(wordStart, pos))) > available) {
							// When a shorter run already fitted, the token ends there. breakAfter
							// is set when the overflow happened at a space and the rest of the run
							// is narrower than a full line, so the next word starts a new line.
							if (lastBreak >= 0) {
								pos = lastBreak;
								if (c == 32 && w - wordWidth < width) {
									breakAfter = true;
								}
								break;
							}
							// When nothing fits yet but the word fits on an empty line, it is
							// pushed to the next line instead of being cut.
							if (available < width && w < width) {
								pos = wordStart;
								newLine = true;
								break;
							}
							// the word is too long for a line: cut it
							pos = wordStart + 1;
							// The loop grows the prefix one character at a time until its width
							// reaches available. Stepping back one then gives the longest prefix
							// that fits.
							int fitWidth;
							int prevWidth = fitWidth = GameUtils2.measureText(font, text.substring(wordStart, pos));
							for (; fitWidth < available; fitWidth = GameUtils2.measureText(font,
									text.substring(wordStart, pos))) {
								pos++;
								prevWidth = fitWidth;
							}
							wordWidth = prevWidth;
							// If not even one character fits, a fresh line is tried. On an already
							// empty line one character is taken anyway, so the loop always makes
							// progress.
							if (wordStart == --pos) {
								if (fitWidth < width) {
									newLine = true;
									break;
								}
								pos++;
								wordWidth = GameUtils2.measureText(font, text.substring(wordStart, pos));
							}
							break;
						}
						// The fitting position is remembered so that a later overflow can fall
						// back to it.
						lastBreak = pos;
						wordWidth = w;
						// Before a non-space delimiter, trailing spaces are trimmed and the run is
						// measured again, so they add no width.
						if (c != 32) {
							for (; text.charAt(pos - 1) == ' '; pos--) {
							}
							wordWidth = pos > wordStart ? GameUtils2.measureText(font,
									text.substring(wordStart, pos)) : 0;
							break;
						}
					}
				}
				// A placed run advances x, and segmentEnd marks the right edge of the last run in
				// the current segment.
				if (!newLine) {
					int wordX = x;
					segmentEnd = x += wordWidth;
					GameState.textTokens[tokenCount++] = (short) wordStart;
					GameState.textTokens[tokenCount++] = (short) (pos - wordStart);
					GameState.textTokens[tokenCount++] = (short) wordX;
					GameState.textTokens[tokenCount++] = (short) lineY;
					GameState.textTokens[tokenCount++] = (short) wordWidth;
					GameState.textTokens[tokenCount++] = (short) lineHeight;
					if (breakAfter) {
						newLine = true;
					}
					if (maxLineHeight < lineHeight) {
						maxLineHeight = lineHeight;
					}
				}
				break;
			}
			}
			// Reaching the end of text forces a final flush, so the last line gets its alignment,
			// centring and offset entry.
			if (pos == length) {
				newLine = true;
			}
			// On an alignment change or a line break, the finished segment's runs are shifted for
			// their alignment, and the widest x is kept as textWidth.
			if (alignChanged || newLine) {
				if (GameState.textWidth < x) {
					GameState.textWidth = x;
				}
				// For example, with lineRight 100 and segmentEnd 61, a right-aligned segment
				// shifts by 39 and a centred one by (39 + 1) / 2 = 20.
				if (align != 0) {
					int shift = lineRight - segmentEnd;
					if (align == 2) {
						shift = (shift + 1) / 2;
					}
					// Word tokens have a non-negative first short and are stepped over six at a
					// time; reference tokens are stepped over one at a time.
					while (alignFixIndex < tokenCount) {
						if (GameState.textTokens[alignFixIndex] >= 0) {
							GameState.textTokens[alignFixIndex + 2] += shift;
							alignFixIndex += 6;
							continue;
						}
						alignFixIndex++;
					}
					// After a right-aligned segment, x returns to the segment start and lineRight
					// shrinks to segmentStart + shift, limiting the room left for a later segment
					// on the same line.
					if (align == 1) {
						GameState.textWidth = lineRight;
						x = segmentStart;
						lineRight = segmentStart + shift;
					} else if (nextAlign == 1) {
						x = segmentEnd;
					} else {
						x = segmentStart;
						lineRight -= segmentEnd;
					}
				} else {
					// Left-aligned runs need no shift, so the fix index simply moves past them.
					alignFixIndex = tokenCount;
				}
				segmentStart = x;
				alignChanged = false;
				align = nextAlign;
			}
			if (newLine) {
				// center the words vertically within the line
				while (heightFixIndex < tokenCount) {
					if (GameState.textTokens[heightFixIndex] >= 0) {
						GameState.textTokens[heightFixIndex + 3] += (maxLineHeight - GameState.textTokens[heightFixIndex + 5]) / 2;
						heightFixIndex += 6;
						continue;
					}
					heightFixIndex++;
				}
				// The next line starts below the tallest run of this one, and the height tracking
				// restarts at the current font's height.
				lineY += maxLineHeight;
				maxLineHeight = lineHeight;
				x = 0;
				lineRight = width;
				segmentStart = 0;
				segmentEnd = 0;
				GameState.lineOffsets[lineIndex] = (short) lineY;
				lineIndex++;
			}
		}
		GameState.textHeight = lineY;
		GameState.textTokenCount = tokenCount;
		GameState.lineCount = lineIndex;
		// find the first line of the last page
		while (lineIndex > 1) {
			lineIndex--;
			if (GameState.lineOffsets[GameState.lineCount - 1] - GameState.lineOffsets[lineIndex - 1] > height) {
				lineIndex++;
				break;
			}
		}
		// lastPageLine is the first line of the last full page; layoutTextBox derives lastPage
		// from it.
		GameState.lastPageLine = lineIndex;
		GameState.textLaidOut = true;
		GameState.layoutBusy = false;
	}

	/**
	 * Lays out text in font 1024, centred, 2 px narrower than the padded box. It counts pages and
	 * then shrink-wraps the box: boxX/boxY/boxWidth/boxHeight describe the frame and textX/textY
	 * where text starts. For example, with height 100, padY 0, content 40 and a single page, the
	 * box moves down 30 and becomes 40 high.
	 */
	public static void layoutTextBox(int font, String text, int x, int y, int width,
			int height, int padX, int padY, int style, boolean flag) {
		int innerHeight = height - (padY << 1);
		int innerWidth = width - (padX << 1);
		// The font argument is not what layoutText receives here; font 1024 is passed directly.
		layoutText(-1, 1024, text, innerWidth - 2, innerHeight, true, true);
		// At least one line is always considered visible, even when the box is shorter than a
		// line.
		if ((GameState.visibleLines = innerHeight / IndexUtils.getFontHeight(1024)) < 1) {
			GameState.visibleLines = 1;
		}
		GameState.pageCount = 1;
		// A new page begins when a line's top is at least pageHeight below the current page start;
		// it begins one line earlier, so consecutive pages share a line.
		for (int line = 1; line < GameState.lineCount; line++) {
			if (GameState.lineOffsets[line] - GameState.lineOffsets[GameState.pageStartLine] >= GameState.pageHeight) {
				GameState.pageStartLine = line - 1;
				GameState.pageCount++;
			}
		}
		// lastPage is one below lastPageLine.
		GameState.lastPage = GameState.lastPageLine - 1;
		GameState.boxX = x + padX;
		GameState.boxY = y + padY;
		GameState.boxWidth = width - (padX << 1);
		GameState.boxHeight = height - (padY << 1);
		GameState.textX = GameState.boxX;
		GameState.textY = GameState.boxY;
		int contentHeight;
		// Text shorter than the box is centred vertically within it.
		if ((contentHeight = GameState.textHeight) < GameState.boxHeight) {
			GameState.textY += GameState.boxHeight - contentHeight >> 1;
		}
		// A single page shrinks the box to the content height and moves it down by half the spare
		// space, keeping it centred.
		if (GameState.pageCount == 1) {
			int spareHeight = height - (padY << 1) - contentHeight;
			GameState.boxY += spareHeight >> 1;
			GameState.boxHeight -= spareHeight;
		}
		// The width always shrinks to textWidth and is centred; the padding is then added back
		// around it.
		int spareWidth = width - (padX << 1) - GameState.textWidth;
		GameState.boxX += spareWidth >> 1;
		GameState.boxWidth -= spareWidth;
		GameState.boxX -= padX;
		GameState.boxY -= padY;
		GameState.boxWidth += padX << 1;
		GameState.boxHeight += padY << 1;
		GameState.textFont = 1024;
		GameState.pageStartLine = 0;
	}

	/**
	 * Opens resource set 2 through GameUtils2.openResource and moves currentReader forward by the
	 * stored offset of id modulo 65536. It returns false when opening fails or throws.
	 */
	private static boolean seekResource(int priority, int id) {
		int index = id % 65536;
		boolean found = false;
		try {
			if (GameUtils2.openResource(priority, 2)) {
				// The offset is applied only by moving position, so the following reads go through
				// the reader's limit checks.
				GameState.currentReader.position += GameState.resourceOffsets[index];
				found = true;
			}
		} catch (Exception e) {
		}
		return found;
	}

	/**
	 * Reads resourceSizes[index] / 4 big-endian ints for the resource and returns a new array. If
	 * the seek fails, the passed-in result is returned unchanged. For example, the bytes 00 00 01
	 * 02 give 258.
	 */
	public static int[] readIntArray(int priority, int id, int[] result) {
		int index = id % 65536;
		try {
			if (seekResource(priority, index)) {
				result = new int[GameState.resourceSizes[index] / 4];
				int count = 0;
				// position is advanced before the limit check, so each int is assembled from the
				// four bytes just behind it.
				for (int off = 0; off < GameState.resourceSizes[index]; off += 4) {
					// big-endian int, -1 when the data ran out
					result[count] = (GameState.resourceReader.position += 4) > GameState.resourceReader.limit
							&& !GameLogic.hasRoomAfter(GameState.resourceReader, 4) ? -1
							: GameState.resourceReader.buffer[GameState.resourceReader.position - 4] << 24
									| (GameState.resourceReader.buffer[GameState.resourceReader.position - 3] & 0xff) << 16
									| (GameState.resourceReader.buffer[GameState.resourceReader.position - 2] & 0xff) << 8
									| GameState.resourceReader.buffer[GameState.resourceReader.position - 1] & 0xff;
					count++;
				}
				GameLogic.closeResourceReader();
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Copies the current clip rectangle into the saved clip fields.
	 */
	public static void storeClip() {
		GameState.savedClipX = GameState.clipX;
		GameState.savedClipY = GameState.clipY;
		GameState.savedClipWidth = GameState.clipWidth;
		GameState.savedClipHeight = GameState.clipHeight;
	}

	/**
	 * Only kinds 17 and 18 count as lists.
	 */
	public static boolean isListKind(int kind) {
		switch (kind) {
		case 17:
		case 18:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Rebuilds the node tree as a full-screen dialog view titled with strings[dialogTitle %
	 * 65443]. Dialog kinds 0 and 5 go to GameUtils2.showSpecialDialog. Kinds 1 and 4 without
	 * buttons get a framed text body sized to the laid-out text. Afterwards the view gets its
	 * style and layout fields, and soft keys are made when a right button exists.
	 */
	public static void showDialog(int type) {
		resetNodes();
		String title = GameState.strings[GameState.dialogTitle % 65443];
		GameUtils2.setNodeText(GameState.dialogView = GameLogic.createView(1, 0, 0, 0, 176, 205, true), title);
		if (GameEngine.getDialogKind(type) != 0 && GameEngine.getDialogKind(type) != 5) {
			if ((GameEngine.getDialogKind(type) == 1 || GameEngine.getDialogKind(type) == 4)
					&& !IndexUtils.hasButtons(type)) {
				String caption = GameState.strings[GameState.dialogTitle % 65443];
				int lineHeight = IndexUtils.getFontHeight(1024) + 2;
				int titleWidth = GameUtils2.measureText(1024, caption) + 16;
				int top = IndexUtils.getFontHeight(1025) + 8;
				int bottom = 185 - (IndexUtils.getFontHeight(1025) + 8) - 4;
				int boxWidth = 146;
				int boxX = 14;
				// The title tab is the title width plus 16. Between 135 and 165 the box widens to
				// the tab plus 11; beyond that it spans 176. For example, a tab of 150 gives a box
				// of 161 at x = 7, which the inset below turns into x 15 and width 145.
				if (titleWidth > 135) {
					if (titleWidth < 165) {
						titleWidth = (boxWidth = titleWidth + 11) - 11;
					} else {
						boxWidth = 176;
						titleWidth = 176;
					}
					boxX = 176 - boxWidth >> 1;
				}
				// Text is laid out 8 px inside each side of the frame; the inset is removed again
				// after layout.
				boxX += 8;
				boxWidth -= 16;
				int textY = top + (lineHeight + 5);
				int textHeight = bottom - (lineHeight + 11);
				String text = "" + GameState.dialogText;
				// Types 8, 9 and 10 add fixed string-table entries before or after the message,
				// separated by blank lines.
				switch (type) {
				case 8:
					text = "" + GameState.strings[32] + "\n\n" + GameState.strings[33] + "\n\n" + text;
					break;
				case 9:
					text = "" + GameState.strings[31] + "\n\n" + text;
					break;
				case 10:
					text = text + "\n\n" + GameState.strings[36];
					break;
				default:
					break;
				}
				if (IndexUtils.hasButtons(type)) {
					text = "" + (String) null;
				}
				if (text.length() > 0) {
					if (IndexUtils.hasButtons(type)
							&& (IndexUtils.getRightButton() != -1 || IndexUtils.getLeftButton() != -1)) {
						textY -= 12;
					}
					layoutTextBox(1024, text, boxX, textY, boxWidth, textHeight, 0, 0, 15, true);
					GameUtils2.setSelection(-1, true);
					// shrink the box to the laid out text
					if (boxWidth > GameState.boxWidth && titleWidth <= GameState.boxWidth + 16) {
						boxWidth = GameState.boxWidth;
						boxX = GameState.boxX;
					}
					if (textHeight > GameState.boxHeight) {
						textHeight = GameState.boxHeight;
						textY = GameState.boxY;
					}
					// The 8 px side inset is added back, and the frame grows upward to make room
					// for the title row.
					boxX -= 8;
					boxWidth += 16;
					int frameY = textY - (lineHeight + 5);
					int frameHeight = textHeight + (lineHeight + 11);
					int leftKey = -1;
					int rightKey = -1;
					int buttonWidth = 0;
					if (IndexUtils.hasButtons(type)) {
						leftKey = IndexUtils.getLeftButton();
						rightKey = IndexUtils.getRightButton();
						buttonWidth = leftKey == -1 ? 0 : GameUtils2.measureText(0, GameState.strings[leftKey % 65443]) + 16;
						int rightWidth;
						if ((rightWidth = rightKey == -1 ? 0 : GameUtils2.measureText(0, GameState.strings[rightKey % 65443]) + 16) > buttonWidth) {
							buttonWidth = rightWidth;
						}
						int minWidth;
						// Two buttons need twice the widest label plus 24; above 176 the box is
						// capped at 176 and each button at 76.
						if ((minWidth = (buttonWidth << 1) + 24) > 176) {
							minWidth = 176;
							buttonWidth = 76;
						}
						if (boxWidth < minWidth) {
							boxWidth = minWidth;
							boxX = 176 - minWidth >> 1;
						}
						if (IndexUtils.getRightButton() != -1 || IndexUtils.getLeftButton() != -1) {
							frameHeight += 24;
						}
					}
					GameUtils2.setNodeText(GameLogic.createView(15, GameState.dialogView, boxX + boxWidth - titleWidth,
							frameY, titleWidth, lineHeight, true), caption);
					int bodyY = frameY + lineHeight;
					int bodyHeight = frameHeight - lineHeight;
					int bodyView;
					GameUtils2.setNodeText(bodyView = GameLogic.createView(14, GameState.dialogView, boxX, bodyY,
							boxWidth, bodyHeight, true), caption);
					// Buttons sit 26 px above the bottom of the body. With two buttons they flank
					// the centre 4 px apart; a single button is centred. The left button, or a
					// lone one, takes the pending selection.
					if (IndexUtils.hasButtons(type)) {
						int buttonY = bodyHeight - 16 - 8 - 2;
						int leftX = (boxWidth >> 1) - 4 - buttonWidth;
						int rightX = (boxWidth >> 1) + 4;
						if (leftKey != -1 && rightKey != -1) {
							setPendingSelection(GameEngine.createButton(24, bodyView,
									GameState.strings[leftKey % 65443], leftX, buttonY, buttonWidth, 16));
							GameEngine.createButton(25, bodyView, GameState.strings[rightKey % 65443], rightX,
									buttonY, buttonWidth, 16);
						} else if (leftKey != -1 || rightKey != -1) {
							boolean right = rightKey != -1;
							setPendingSelection(GameEngine.createButton(right ? 25 : 24, bodyView,
									GameState.strings[(right ? rightKey : leftKey) % 65443],
									boxWidth - buttonWidth >> 1, buttonY, buttonWidth, 16));
						}
					}
				}
			}
		} else {
			GameUtils2.showSpecialDialog(type);
		}
		GameUtils2.setNodeStyle(GameState.dialogView, 0);
		setLayoutField(GameState.dialogView, 14, 10240);
		setLayoutField(GameState.dialogView, 17, 64);
		// pendingAction is cleared while the soft keys are created and then restored.
		boolean wasPending = GameState.pendingAction;
		GameState.pendingAction = false;
		if (IndexUtils.getRightButton() != -1) {
			GameState.softKeyView = IndexUtils.createSoftKeys(false, type != 0);
		} else {
			GameState.softKeyView = -1;
		}
		GameState.pendingAction = wasPending;
	}

	/**
	 * Counts the rows of table, taken stride ints at a time, whose second int has low five bits
	 * equal to type. For example, rows whose second words are 33 and 1 both match type 1. A
	 * partial trailing row is ignored.
	 */
	public static int countEntries(int[] table, int stride, int type) {
		int count = 0;
		int index = 1;
		int rows = table.length / stride;
		for (int row = 0; row < rows; row++) {
			if ((table[index] & 0x1f) == type) {
				count++;
			}
			index += stride;
		}
		return count;
	}

	/**
	 * Returns alternative when any mode bit's condition holds. Bit 0 applies when demo mode is on
	 * but not active, bit 1 when list 1 or 2 is active, and bit 2 when a business block is loaded.
	 * Otherwise value is returned.
	 */
	public static int pickValue(int value, int alternative, int mode) {
		if (!GameState.demoActive && GameState.demoMode && (mode & 1) != 0) {
			return alternative;
		}
		if ((mode & 2) != 0 && (GameState.activeList == 1 || GameState.activeList == 2)) {
			return alternative;
		}
		if (GameState.businessLoaded && (mode & 4) != 0) {
			return alternative;
		}
		return value;
	}

	/**
	 * Drops the animation data, resets the frame to -1 and time and index to 0, releases slots
	 * through releaseSlots(0, 99), and clears image slot 24.
	 */
	public static void resetAnimation() {
		GameState.animationData = null;
		GameState.animationFrame = -1;
		GameState.animationTime = 0;
		GameState.animationIndex = 0;
		GameLogic.releaseSlots(0, 99);
		GameState.imageSlots[24] = null;
	}

	/**
	 * Tests bit 0 of the help token just after helpIndex.
	 */
	public static boolean isHelpFlagged() {
		if ((GameState.helpTokens[GameState.helpIndex + 1] & 1) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws an optional strip along one side, filled with a grid, with a shaded edge. It then
	 * draws the help panel frame and its centred text lines once the panel's animation step
	 * reaches 250.
	 */
	public static void drawInfoPanel() {
		if (GameState.showSidePanel) {
			int icon;
			// The strip's icon comes from key slot 0 or 1, depending on the side, with slot 2 or 3
			// as a fallback.
			if ((icon = GameState.keyIcons[GameState.panelOnRight ? 0 : 1]) == -1) {
				icon = GameState.keyIcons[GameState.panelOnRight ? 2 : 3];
			}
			int stripWidth = (icon != -1 ? GameUtils2.getGlyphWidth2(GameEngine.getKeyIcon(icon, -1, 2)) : -6) + 4;
			int stripX = IndexUtils.getPanelWidth() - 2;
			// On the left side, the position is mirrored across the 176-pixel width.
			if (!GameState.panelOnRight) {
				stripX = 176 - stripX - stripWidth;
			}
			GameState.drawTarget.setColor(0);
			GameState.drawTarget.fillRect(stripX, 0, stripWidth, 205);
			GameEngine.setClip(stripX, 0, stripWidth, 205);
			GameState.drawTarget.setColor(4292006);
			int left = stripX;
			int right = stripX + stripWidth;
			// Grid lines fall every 4 pixels; where the coordinate modulo 20 is below 4 the line
			// is 2 px thick, otherwise 1 px.
			stripX -= 2;
			// grid pattern
			do {
				GameState.drawTarget.fillRect(stripX, 0, stripX % 20 < 4 ? 2 : 1, 205);
				stripX += 4;
			} while (stripX < right);
			int lineY = 2;
			do {
				GameState.drawTarget.fillRect(left, lineY, stripWidth, lineY % 20 < 4 ? 2 : 1);
				lineY += 4;
			} while (lineY < 205);
			GameEngine.setClip(0, 0, 176, 205);
			// The edge sits on the strip's outer side: its right end when the panel is on the
			// right, otherwise its left end.
			int edgeX = left + (GameState.panelOnRight ? stripWidth : 0);
			int edgeColor = 12697027;
			// draw the edge with a darkened border
			for (int size = 2; size > 0; size--) {
				// The first pass (size 2) darkens each colour channel by 20, clamped at 0. The
				// second pass (size 1) subtracts nothing and so draws the plain colour, over a
				// smaller square.
				if (size != 0) {
					int color = 0;
					for (int channel = 0; channel < 3; channel++) {
						int component;
						if ((component = (edgeColor >> (channel << 3) & 0xff) - (size - 1) * 20) < 0) {
							component = 0;
						}
						color |= component << (channel << 3);
					}
					GameState.drawTarget.setColor(color);
				} else {
					GameState.drawTarget.setColor(edgeColor);
				}
				// Each pass draws vertical lines at every offset in a 2*size square around the
				// edge, thickening it.
				for (int dx = -size; dx < size; dx++) {
					for (int dy = -size; dy < size; dy++) {
						GameState.drawTarget.drawLine(edgeX + dx, dy + 0, edgeX + dx, dy + 205);
					}
				}
			}
		}
		// A set help flag swaps which of the two keys is counted as shown; both keys are hidden
		// here, but the hidden key's icon slot still decides noKey for the frame.
		boolean flagged = isHelpFlagged();
		boolean special = GameState.helpTokens[GameState.helpIndex] == -16777203
				|| GameState.helpTokens[GameState.helpIndex] == -16777202;
		int shownKey = flagged ? 1 : 0;
		int hiddenKey = flagged ? 0 : 1;
		IndexUtils.setKeyVisible(shownKey, false);
		boolean noKey = GameState.keyIcons[hiddenKey] == -1;
		IndexUtils.setKeyVisible(hiddenKey, false);
		// The current help token selects one of three frame kinds.
		int frameKind = GameState.helpTokens[GameState.helpIndex] == -16777206 ? -2048
				: GameState.helpTokens[GameState.helpIndex] == -16777205 ? -2047 : -2046;
		// The frame and text are drawn only when getAnimationStep returns 250; any other step
		// returns before drawing.
		if (IndexUtils.getAnimationStep(250 - IndexUtils.getAnimationTime(GameState.panelStartTime)) != 250) {
			return;
		}
		int width = GameState.panelWidth;
		int height = GameState.panelHeight;
		int x = GameState.panelX;
		int y = GameState.panelY;
		GameLogic.drawFrame(frameKind, x, y, width, height, !special & !noKey, flagged, 0);
		y += 5;
		GameEngine.setClip(x, y, width, height - 11);
		// panelScroll is kept in 8.8 fixed point, so shifting by 8 gives the pixel scroll.
		int textY = y - (GameState.panelScroll >> 8);
		String[] lines = GameState.panelLines;
		int centerX = x + (width >> 1);
		boolean separatorSeen = false;
		// lines after the "|" separator are drawn in white
		for (int i = 0; i < lines.length; i++) {
			// The "|" line itself is never drawn; lines before it use one colour, and lines after
			// it use white.
			if (separatorSeen || !(separatorSeen = lines[i].equals("|"))) {
				GameState.drawTarget.setColor(separatorSeen ? 16777215 : 58878);
				IndexUtils.drawText(1024, lines[i], centerX, textY, 17);
				textY += IndexUtils.getFontHeight(1024);
			}
		}
	}

	/**
	 * Sets the screen mode and clears mode2. Mode 0 drops the cursor position and image slot 25.
	 * Mode 1 sets cursorFlag and may turn the cursor image into a mutable copy.
	 */
	public static void setScreenMode(int screenMode) {

		GameState.screenMode = screenMode;
		GameState.mode2 = 0;

		switch (GameState.screenMode) {
		case 0:
			GameState.cursorX = -1;
			GameState.cursorY = -1;

			GameState.imageSlots[25] = null;
			return;

		case 1:
			GameState.cursorFlag = 1;

			// check if the mutable image is already created
			if (GameState.cursorY <= -4096) {
				// cursorY at or below -4096 encodes image -4096 - cursorY (for example, -4100
				// means image 4). That image is drawn into new image 25, and cursorY is replaced
				// with 25, so the copy is made only once.
				int width = GameUtils2.getGlyphWidth(-4096 - GameState.cursorY);
				int height = GameEngine.getHeight(-4096 - GameState.cursorY);

				GameEngine.createImage(25, width, height);

				GameUtils2.releaseImages(25);
				GameEngine.setClip(0, 0, width, height);

				IndexUtils.setBitmap(-4096 - GameState.cursorY, 0, 0);

				GameState.drawTarget = GameState.backBuffer;

				// drawTarget is pointed at the back buffer after drawing into the new image.
				GameState.cursorY = 25;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Element records in menuElements take 15, 14, 18 or 15 ints for kinds 0 to 3, matching the
	 * copy sizes plus the parent-offset words written in parseEntryBlock. An unknown kind returns
	 * the same offset.
	 */
	public static int nextElementOffset(int offset) {
		switch (GameState.menuElements[offset]) {
		case 0:
			return offset + 15;
		case 1:
			return offset + 14;
		case 2:
			return offset + 18;
		case 3:
			return offset + 15;
		default:
			return offset;
		}
	}

	/**
	 * Moves start back by half the shortfall from 20 for sizes 1 to 19. For example, start 50 with
	 * size 10 gives 45. Other sizes return start.
	 */
	public static int adjustOffset(int start, int size) {
		int amount;

		if (size <= 0 || size >= 20)
			return start;

		amount = (20 - size) >> 1;

		return start - amount;
	}

	/**
	 * Parses one menu block from cur to its end marker and returns the index just after that
	 * marker. The main-entry marker loads the entry header, entry list, time records, counts for
	 * elements, links, dialog links, sub levels and minigames, and then the element records.
	 * Afterwards all menu interaction state is reset and the trigonometric tables are built once.
	 */
	private static int parseEntryBlock(int data[], int cur) {
		// Search for the end of the menuentry block
		int end = cur;
		// The end marker must be present, or the scan runs off the array and throws.
		while (data[++end] != -16777195)
			;

		// Collect important values
		for (int t = cur; t < end; t++) {
			// Only the main-entry marker triggers parsing; other words are passed over by the
			// scan.
			switch (data[t]) {

			// Main menu entry
			case -16777196: {
				// Read bounds of main menu entry
				GameState.entryX = data[++t];
				// The six words after the marker are the entry's x, y, width, height, style and
				// order.
				GameState.entryY = data[t + 1];
				GameState.entryWidth = data[t + 2];
				GameState.entryHeight = data[t + 3];
				GameState.entryStyle = data[t + 4];
				GameState.entryOrder = data[t + 5];

				GameState.preferredChild = -1;

				int pEntry = 0;
				GameState.entryCount = 0;
				int pEntryEnd = 0;

				// The entry range starts after the last entry-start marker and ends just before
				// the entry-end marker; entryCount counts the entry markers seen on the way.
				for (int i = cur; i < end; i++) {
					// find entries
					if (data[i] == -16777210)
						pEntry = i + 1;
					if (data[i] == -16777212)
						GameState.entryCount++;
					if (data[i] == -16777209) {
						pEntryEnd = i - 1;
						break;
					}
					if (data[i] == -16777189) {
						break;
					}
				}

				// collect child pointer
				GameState.entryData = new int[pEntryEnd - pEntry + 1];
				System.arraycopy(data, pEntry, GameState.entryData, 0, pEntryEnd
						- pEntry + 1);

				// create list
				GameState.entryOffsets = new int[2 * GameState.entryCount];

				// and set offsets and defaults
				int order = 0;
				// entryOffsets holds pairs of (position of an entry marker in entryData, 0).
				for (int i = 0; i < pEntryEnd - pEntry; i++) {
					if (GameState.entryData[i] == -16777212) {
						GameState.entryOffsets[order] = i;
						GameState.entryOffsets[order + 1] = 0;
						order += 2;
					}
				}

				// collect required game time
				for (int i = cur; i < end; i++) {
					// Each time record is four ints; the scan stops at the first element marker.
					if (data[i] == -16777184) {
						i++;
						GameState.timeCount = data[i];
						i++;
						GameState.timeData = new int[4 * GameState.timeCount];

						for (int j = 0; j < 4 * GameState.timeCount; j += 4) {
							System.arraycopy(data, i, GameState.timeData, j, 4);
							i += 4;
						}
					}
					if (data[i] == -16777194)
						break;
				}

				// count sub elements and create lists
				GameState.elementCount = 0;
				// This first pass only sizes the arrays; the counters are zeroed again before the
				// second pass fills them.
				GameState.linkCount = 0;
				GameState.dialogLinkCount = 0;
				GameState.subLevelCount = 0;
				GameState.miniGameCount = 0;

				int numElementChars = 0;
				// The counting stops at the block end or at the marker -16777186.
				for (int i = cur; i < end; i++) {
					// an element
					if (data[i] == -16777194) {
						GameState.elementCount++;
						i++;

						switch (data[i]) {
						case 0:
							numElementChars += 15;
							break;
						case 1:
							numElementChars += 14;
							break;
						case 2:
							numElementChars += 18;
							break;
						case 3:
							numElementChars += 15;
							break;
						default:
							break;
						}
					}
					// or a link
					else if (data[i] == -16777182)
						GameState.linkCount++;
					// or a start dia
					else if (data[i] == -16777181)
						GameState.dialogLinkCount++;
					// or a sub level
					else if (data[i] == -16777178)
						GameState.subLevelCount++;
					// or a start minigame
					else if (data[i] == -16777177)
						GameState.miniGameCount++;

					if (data[i] == -16777195 || data[i] == -16777186)
						break;
				}

				if (GameState.linkCount > 0)
					GameState.links = new int[2 * GameState.linkCount];
				if (GameState.dialogLinkCount > 0)
					GameState.dialogLinks = new int[2 * GameState.dialogLinkCount];
				if (GameState.subLevelCount > 0)
					GameState.subLevels = new int[3 * GameState.subLevelCount];
				if (GameState.miniGameCount > 0)
					GameState.miniGames = new int[5 * GameState.miniGameCount];

				// menuElements is sized by multiplying the summed record sizes by the element
				// count.
				GameState.menuElements = new int[numElementChars * GameState.elementCount];

				// collect elements
				int numImages = 0;
				int currOff = 0;
				int[] offs = { -1, -1, -1 };
				GameState.linkCount = 0;
				GameState.dialogLinkCount = 0;
				GameState.subLevelCount = 0;
				GameState.miniGameCount = 0;

				// The second pass starts from the header position t. offs is a stack of up to
				// three enclosing element offsets, currOff is its depth, and each record's last
				// slot stores its parent offset or -1.
				for (int i = t; i < end; i++) {
					// element
					if (data[i] == -16777194) {
						// The word after the element marker is the kind, and the copy below starts
						// from that same word.
						i++;

						// get kind of element
						GameState.menuElements[numImages] = data[i];

						// copy element and set the reference to the enclosing element
						switch (data[i]) {
						case 0:
							System.arraycopy(data, i, GameState.menuElements, numImages, 14);
							GameState.menuElements[numImages + 14] = currOff > 0 ? offs[currOff - 1] : -1;
							break;
						case 1:
							System.arraycopy(data, i, GameState.menuElements, numImages, 13);
							GameState.menuElements[numImages + 13] = currOff > 0 ? offs[currOff - 1] : -1;
							break;
						case 2:
							System.arraycopy(data, i, GameState.menuElements, numImages, 16);
							GameState.menuElements[numImages + 16] = currOff > 0 ? offs[currOff - 1] : -1;
							GameState.menuElements[numImages + 17] = 0;
							break;
						case 3:
							System.arraycopy(data, i, GameState.menuElements, numImages, 14);
							GameState.menuElements[numImages + 14] = currOff > 0 ? offs[currOff - 1] : -1;
							break;
						default:
							break;
						}

						// The new element becomes the innermost open element for links and nested
						// elements that follow.
						offs[currOff] = numImages;

						int image = GameState.menuElements[numImages + 12];

						// fill in missing width
						if (image != -1 && GameState.menuElements[numImages + 3] == -1) {
							// A width or height of -1 is taken from the element's image. Ids at or
							// below -4096 encode image -4096 - id, and other ids are measured as
							// glyphs.
							if (image <= -4096)
								GameState.menuElements[numImages + 3] = GameUtils2.getGlyphWidth(-4096 - image);
							else
								GameState.menuElements[numImages + 3] = GameUtils2.getGlyphWidth2(image);
						}

						// fill in missing height
						if (image != -1 && GameState.menuElements[numImages + 4] == -1) {
							if (image <= -4096)
								GameState.menuElements[numImages + 4] = GameEngine.getHeight(-4096 - image);
							else
								GameState.menuElements[numImages + 4] = IndexUtils.getImageIndex(image);
						}

						currOff++;
						i += 12;
						numImages = nextElementOffset(numImages);
					}
					// collect link
					else if (data[i] == -16777182) {
						// A link stores (offset of the innermost open element, target); dialog
						// links, sub levels and minigames follow the same pattern with more data
						// words.
						GameState.links[(GameState.linkCount << 1) + 1] = data[i + 1];
						GameState.links[GameState.linkCount << 1] = offs[currOff - 1];
						GameState.linkCount++;
					}
					// collect initial dia
					else if (data[i] == -16777181) {
						GameState.dialogLinks[(GameState.dialogLinkCount << 1) + 1] = data[i + 1];
						GameState.dialogLinks[GameState.dialogLinkCount << 1] = offs[currOff - 1];
						GameState.dialogLinkCount++;
					}
					// collect sublevel
					else if (data[i] == -16777178) {
						GameState.subLevels[GameState.subLevelCount * 3 + 1] = data[i + 1];
						GameState.subLevels[GameState.subLevelCount * 3 + 2] = data[i + 2];
						GameState.subLevels[GameState.subLevelCount * 3] = offs[currOff - 1];
						GameState.subLevelCount++;
					}
					// collect minigame data
					else if (data[i] == -16777177) {
						GameState.miniGames[GameState.miniGameCount * 5 + 1] = data[i + 1];
						GameState.miniGames[GameState.miniGameCount * 5 + 2] = data[i + 2];
						GameState.miniGames[GameState.miniGameCount * 5 + 3] = data[i + 3];
						GameState.miniGames[GameState.miniGameCount * 5 + 4] = data[i + 4];
						GameState.miniGames[GameState.miniGameCount * 5] = offs[currOff - 1];
						GameState.miniGameCount++;
					}
					// element end
					else if (data[i] == -16777193) {
						// An element end pops the nesting stack, and the depth is clamped at 0.
						if (currOff > 0)
							offs[currOff - 1] = -1;
						currOff--;
						if (currOff < 0)
							currOff = 0;
					}
				}

				break;
			}
			default:
				break;
			}
		}

		// set default values
		setScreenMode(0);

		// These defaults run for every block, including blocks without a main-entry marker.
		GameState.displayListReady = false;
		GameState.centerX = 88;
		GameState.centerY = 102;

		GameState.menuVisible = true;
		GameState.menuScrolling = false;
		GameState.menuDragging = false;
		GameState.hoverElement = -1;
		GameState.pressedElement = -1;
		GameState.dragStartX = -1;
		GameState.dragStartY = -1;
		GameState.dragX = -1;
		GameState.dragY = -1;
		GameState.dragElement = -1;

		GameState.businessLoaded = false;
		GameState.menuScroll = 0;
		GameState.menuDirty = true;
		GameState.activeLink = -1;
		GameState.activeSubLevel = -1;

		GameState.menuAnimating = false;

		GameState.animationOffset = 205;

		// initialize helper field
		GameState.spriteBuffer = new int[600];
		GameEngine.resetSprites();
		GameUtils2.resetHelpers();

		// build the trigonometric tables
		if (GameState.sinTable == null) {
			// Values are in 16.16 fixed point, where 65536 is 1.0. a and b hold cos 0 and cos 1
			// degree in 2.30 form, and >> 14 converts them; for example, 2^30 >> 14 = 65536.
			GameState.sinTable = new int[360];
			GameState.cosTable = new int[360];
			long a = 1073741824L;
			long b = 1073578287L;

			// cos(n) = 2 * cos(1) * cos(n - 1) - cos(n - 2), n = 2 .. 89
			GameState.cosTable[0] = (int) (a >> 14);
			GameState.cosTable[1] = (int) (b >> 14);
			for (int i1 = 2; i1 < 90; i1++) {
				long c = (b * 2147156574L >> 30) - a;
				GameState.cosTable[i1] = (int) (c >> 14);
				a = b;
				b = c;
			}

			GameState.cosTable[90] = 0;

			// cos(180 - i) = -cos(i)
			for (int i1 = 89; i1 > 0; i1--) {
				GameState.cosTable[i1 + 90] = -GameState.cosTable[90 - i1];
			}

			// cos(360 - i) = cos(i)
			GameState.cosTable[180] = -65536;
			// cos 181..359 mirrors cos 179..1.
			for (int i1 = 179; i1 > 0; i1--) {
				GameState.cosTable[i1 + 180] = GameState.cosTable[180 - i1];
			}

			// sin(i) = cos(i + 270)
			for (int i1 = 359; i1 >= 0; i1--) {
				// sin(i) = cos(i + 270) modulo 360; for example, sin 90 reads cos 0 = 65536.
				GameState.sinTable[i1] = GameState.cosTable[(i1 + 270) % 360];
			}
		}

		// The index after the end marker lets the caller continue parsing.
		return end + 1;
	}

	/**
	 * Steps down from y = 143 by the width of a space while y stays at or below 171 and the list
	 * is longer than the two values summed. On each step it reloads the secondary list, or draws
	 * the primary section. The lower y reached sets listTop for the active list. listHeight is
	 * then the size of the active list, kept at 102 or more and capped above the bottom margin.
	 */
	public static void layoutScrollList() {

		GameState.listTop = 143;
		int y = 143;
		int yOffs = GameState.listTop;
		// itemOffset is one space width plus 36 and is subtracted from y before each page call.
		int itemOffset = GameUtils2.measureText(1024, " ") + 11 + 10 + 15;

		do {
			setPageIndex(y - itemOffset);
		} while ((y += GameUtils2.measureText(1024, " ")) <= 171
				&& GameState.secondaryList.length > GameLogic.getValue(0)
						+ GameLogic.getValue(1));

		// height from 1. to last element of the secondary list
		int y1 = y - GameUtils2.measureText(1024, " ");
		do {
			GameUtils2.drawSection(yOffs - itemOffset);
		} while ((yOffs += GameUtils2.measureText(1024, " ")) <= 171
				&& GameState.primaryList.length > getPageEntry(0)
						+ getPageEntry(1));

		// height from 1. to last element of the primary list
		int y2 = yOffs - GameUtils2.measureText(1024, " ");

		// listTop takes the primary result when list 1 is active, and the secondary result
		// otherwise.
		GameState.listTop = GameState.activeList == 1 ? y2 : y1;

		// total size of list
		int padding = GameLogic.getPadding(1024);
		int fontHeight = IndexUtils.getFontHeight(1024);
		int gap;
		// The gap pads each row to at least 15 px; a font taller than 15 gets no gap.
		if ((gap = 15 - IndexUtils.getFontHeight(1024)) < 0) {
			gap = 0;
		}
		int size;
		// For example, padding 10, font height 12 (gap 3) and 5 items give 10 + 6 + 21 * 5 = 121,
		// above 102. With a bottom margin of 19 the cap is 174, so 121 is kept.
		if ((size = padding + 6 + (fontHeight + gap + 6)
				* (GameState.activeList == 1 ? GameState.primaryList.length
						: GameState.secondaryList.length)) > 102) {
			GameState.listHeight = size;
			int position = 205 - GameState.listBottomMargin - 12;
			// ensuring no exceeding bottom
			if (GameState.listHeight > position)
				GameState.listHeight = position;
			return;
		}
		GameState.listHeight = 102;
	}

	/**
	 * Moves the fine cursor for one key press. Cursor values 0 to 2 are the fixed targets, 3 and 6
	 * special states, and 9 and up a list item (9 + item index). keyHandled makes only the first
	 * handler act on a key, and a change of cursor selects or refreshes the entry afterwards.
	 */
	public static void handleKeyInput(int key) {
		int upKey = 131076;
		int downKey = 131078;

		if (GameState.keyHandled)
			return;

		int tempState = GameState.cursorIndex;

		// Confirming while the cursor is active also marks that the cursor sits on an item when it
		// is in the range 9 to 499.
		if (GameState.cursorActive && GameUtils2.isKeyPressed(key, 131099)) {
			GameState.cursorConfirmed = true;
			GameState.keyHandled = true;

			if (9 <= GameState.cursorIndex && GameState.cursorIndex <= 499) {
				GameState.cursorOnItem = true;
			}
			return;
		}

		// Key 43 jumps the cursor to state 3 and activates it.
		if (GameUtils2.isKeyPressed(key, 43)) {
			GameState.cursorConfirmed = true;
			GameState.cursorIndex = 3;
			GameState.cursorActive = true;
			GameState.keyHandled = true;
		}

		// move pointer for fine selection
		if (!GameState.keyHandled && GameState.cursorActive
				&& GameState.cursorIndex != 6) {
			// Movement depends on which list is active: -1 cycles the three fixed targets, 0 steps
			// through items, and 1 and 2 jump to the other list's target.
			switch (GameState.activeList) {
			case -1:
				if (GameUtils2.isKeyPressed(key, 44)) {
					GameState.cursorIndex = -1;
					GameState.cursorActive = false;
					break;
				}
				// Moving up from 0 wraps to 2 and moving down from 2 wraps to 0;
				// GameLogic.navigate may then adjust the target.
				if (GameUtils2.isKeyPressed(key, upKey)) {
					GameState.cursorIndex = GameLogic.navigate(
							GameState.cursorIndex == 0 ? 2 : GameState.cursorIndex - 1, false);
					break;
				}
				if (GameUtils2.isKeyPressed(key, downKey)) {
					GameState.cursorIndex = GameLogic.navigate(
							GameState.cursorIndex == 2 ? 0 : GameState.cursorIndex + 1, true);
				}
				break;

			case 0: {
				int numD = GameLogic.getCount(1);
				int numA = numD + GameLogic.getCount(0);
				if (GameState.detailIndex != -1) {
					numD = 0;
				}

				if (GameUtils2.isKeyPressed(key, 44)) {
					GameState.cursorIndex = 0;
					GameState.cursorConfirmed = true;
					break;
				}

				// move up
				if (GameUtils2.isKeyPressed(key, upKey) && numD > 0) {
					// With the cursor at 0, up goes to item findIndex(numA, 1). From an item, a -1
					// result from the search wraps to that same item; the 9 offset is added back
					// afterwards.
					if (GameState.cursorIndex == 0) {
						GameState.cursorIndex = 9 + GameLogic.findIndex(numA, 1);
						break;
					}
					// Item movement is only allowed when numD is positive, and numD is forced to 0
					// while a detail view is open.
					if ((GameState.cursorIndex = GameLogic.findIndex(GameState.cursorIndex - 9, 1)) == -1) {
						GameState.cursorIndex = GameLogic.findIndex(numA, 1);
					}
					GameState.cursorIndex += 9;
					break;
				}
				// move down
				if (GameUtils2.isKeyPressed(key, downKey) && numD > 0) {
					if (GameState.cursorIndex == 0) {
						GameState.cursorIndex = 9 + GameEngine.findNextIndex(-1, 1);
						break;
					}
					if ((GameState.cursorIndex = GameEngine.findNextIndex(GameState.cursorIndex - 9, 1)) == -1) {
						GameState.cursorIndex = GameEngine.findNextIndex(-1, 1);
					}
					GameState.cursorIndex += 9;
				}
				break;
			}

			case 1:
				if (GameUtils2.isKeyPressed(key, 44)) {
					GameState.cursorConfirmed = true;
					break;
				}
				// Lists 1 and 2 move only when an up or down key was pressed and navigate confirms
				// the other target.
				if (!GameUtils2.isKeyPressed(key, upKey) && !GameUtils2.isKeyPressed(key, downKey)
						|| 2 != GameLogic.navigate(2, true)) {
					break;
				}
				GameState.cursorIndex = 2;
				GameState.cursorConfirmed = true;
				break;

			case 2:
				if (GameUtils2.isKeyPressed(key, 44)) {
					GameState.cursorConfirmed = true;
					break;
				}
				if (!GameUtils2.isKeyPressed(key, upKey) && !GameUtils2.isKeyPressed(key, downKey)
						|| 1 != GameLogic.navigate(1, false)) {
					break;
				}
				GameState.cursorIndex = 1;
				GameState.cursorConfirmed = true;
				break;

			default:
				break;
			}
			GameState.keyHandled = true;
		} else if (!GameState.keyHandled && GameUtils2.isKeyPressed(key, 44)) {
			// find first item
			if ((GameState.cursorIndex = GameLogic.navigate(0, true)) != -1) {
				// The cursor becomes active only when navigate finds a first target; coming from
				// state 6 it is also confirmed.
				GameState.cursorActive = true;
			}

			GameState.keyHandled = true;

			if (tempState == 6) {
				GameState.cursorConfirmed = true;
			}
		}

		// update fine cursor
		if (tempState != GameState.cursorIndex) {
			// A move from state 6 to 3 is undone, so state 6 is kept.
			if (tempState == 6 && GameState.cursorIndex == 3) {
				GameState.cursorIndex = tempState;
				GameState.cursorActive = true;
			}
			// While no detail is open, reaching an item selects its entry, and leaving state 6 or
			// an item refreshes the selection.
			if (tempState != GameState.cursorIndex && GameState.detailIndex == -1) {
				if (GameState.cursorIndex >= 9) {
					GameLogic.selectEntry(GameLogic.getFlagValue(GameState.cursorIndex - 9, 0), false);
				} else if (tempState == 6 || tempState >= 9)
					GameLogic.refreshSelection();
			}
		}

		// With a detail open, the selection is refreshed on every call.
		if (GameState.detailIndex != -1)
			GameLogic.refreshSelection();
	}

	/**
	 * Does nothing when flag 1 of the entry for id is 0. Menu type 4 moves the cursor onto the
	 * item instead of opening details. Both paths reset the detail scroll and record the entry as
	 * open.
	 */
	public static void showCurrentItem(int id) {
		if (GameLogic.getFlagValue(findEntryIndex(id), 1) == 0)
			return;
		// Menu type 4 is the forum layout set up in parseResources.
		if (GameState.menuType != 4) {
			GameLogic.showEntryDetails();
		} else {
			GameState.cursorIndex = 9 + findEntryIndex(id);
		}
		GameState.detailScroll = 0;
		GameState.detailOpen = true;
		GameState.detailEntry = findEntryIndex(id);
	}

	/**
	 * Draws the detail box for the selected entry: title tab, header lines, optional icon and body
	 * lines. A scrollbar and clip are added when the body does not fit. Nothing is drawn while a
	 * detail index is set, while no entry is selected, or while pickValue reports demo
	 * suppression.
	 */
	public static void drawSubmenu() {

		if (GameState.detailIndex != -1 || GameState.selectedEntry == -1)
			return;

		// s is half the height left above the bottom margin and serves as the vertical centre line
		// of the box.
		final int s = (205 - GameState.listBottomMargin) >> 1;
		String title = GameState.strings[(GameState.entryUnlocked ? 69 : 70) % 65443];

		final int upperOffset = GameLogic.getPadding(1024);

		int titleWidth = measureItemWidth(1024, title);
		int sizeX = 143;
		int boxY = 102;

		int icon = GameLogic.getFlagValue(findEntryIndex(GameState.selectedEntry), 4);

		int lineHeight = IndexUtils.getFontHeight(1024);
		int spacing = lineHeight;
		// For example, line height 12, two header lines, no icon and eight body lines give an
		// upper part of 48 and a total of 168. Over 102 the spacing drops to 3, making 30 and 132.
		int headerHeight = lineHeight * GameState.detailHeader.length;
		int iconHeight = icon != -1 ? IndexUtils.getImageIndex(icon) : 0;
		int bodyHeight = lineHeight * GameState.detailLines.length;

		// determine size
		int upperHeight = headerHeight + iconHeight + (lineHeight << 1);
		int contentHeight = upperHeight + bodyHeight + (lineHeight << 1);
		if (contentHeight > 102) {
			spacing = lineHeight >> 2;
			upperHeight = headerHeight + iconHeight + (spacing << 1);
			contentHeight = upperHeight + bodyHeight + (spacing << 1);
		}

		// increase box height
		for (int i = 0; i < 3; i++) {
			// The box grows by up to three lines while content is taller. For example, 132 grows
			// 102 to 114, 126 and then 138.
			if (contentHeight > boxY) {
				boxY += lineHeight;
			}
		}

		// keep the box on the screen
		int overflow;
		// If the centred box would start above the top padding, its height is reduced by the
		// overflow.
		if ((overflow = s - (boxY >> 1) - upperOffset) < 0) {
			boxY += overflow;
		}

		// room for the scrollbar
		if (contentHeight > boxY)
			sizeX += 11;

		// calculate box width
		if (titleWidth > sizeX - 11) {
			// The title tab widens the box the same way as in showDialog, with 11 px extra; titles
			// of 165 or more fill the screen width.
			if (titleWidth < 165) {
				titleWidth = (sizeX = titleWidth + 11) - 11;
			} else {
				if (sizeX < 176) {
					sizeX = 176;
				}
				titleWidth = sizeX;
			}
		}

		// switch off as long as system dialogs are active
		if (pickValue(0, 400, 1) > 0)
			return;

		// The box is centred on x = 88, and its top is clamped to 0.
		int boxX = 88 - (sizeX >> 1);
		int frameY = s - (boxY >> 1) - upperOffset;
		int frameHeight = boxY + upperOffset;
		if (frameY < 0) {
			frameY = 0;
		}

		// draw dialog frame
		GameEngine.drawScrollbar(-2048, boxX, frameY, sizeX, frameHeight, titleWidth, upperOffset);

		int y1 = frameY + upperOffset;
		int innerHeight = frameHeight - upperOffset;

		// draw title
		GameUtils2.drawScrollingText(1024, title, 17, boxX + sizeX - titleWidth + 5,
				y1 - IndexUtils.getFontHeight(1024), titleWidth - 11, 58878);

		// Content that fits is centred in the inner area; otherwise the first spacing is halved.
		if (contentHeight <= innerHeight)
			y1 += innerHeight - contentHeight >> 1;

		int centerX = boxX + (sizeX >> 1);
		int y = y1 + (spacing >> (contentHeight <= innerHeight ? 0 : 1));

		GameState.drawTarget.setColor(16777215);
		for (int i = 0; i < GameState.detailHeader.length; i++) {
			IndexUtils.drawText(1024, GameState.detailHeader[i], centerX, y, 17);
			y += lineHeight;
		}

		int iconY = y + spacing;

		if (icon != -1) {
			int starY = iconY + (iconHeight - 25 >> 1);
			IndexUtils.drawIcon(13, 13, centerX - 12, starY, 25, false);
			GameEngine.drawSprite(icon, centerX, iconY, 17, 0);
		}
		int bodyY = iconY + (iconHeight + spacing);

		// When the body overflows, the text shifts 5 px left and a bar is placed just right of the
		// widest body line. The thumb sits at detailScrollPos * barHeight / detailScrollMax, and
		// the body is clipped to the bar area plus two spacings.
		if (contentHeight > innerHeight) {
			centerX -= 5;
			int maxW = 0;
			for (int i = 0; i < GameState.detailLines.length; i++) {
				int size = GameUtils2.measureText(1024, GameState.detailLines[i]);
				if (size > maxW) {
					maxW = size;
				}
			}

			int scrollX = centerX + (maxW + 5 + 5 >> 1);
			int scrollY = bodyY + spacing;

			// barHeight is the inner height minus the upper part and four spacings;
			// detailScrollMax is the body overflow beyond the clip.
			int barHeight = innerHeight - upperHeight - (spacing << 2);
			int clipHeight = barHeight + (spacing << 1);

			// additional scrolling space
			GameState.detailScrollMax = bodyHeight - clipHeight;

			GameLogic.drawTiled(15, scrollX, scrollY, 2, barHeight, 0);
			IndexUtils.flush();

			// scrolling position
			GameEngine.drawSprite(6, scrollX + 1,
					scrollY + GameState.detailScrollPos * barHeight / GameState.detailScrollMax, 3, 0);

			if (GameState.detailScrollActive == 0) {
				GameState.detailScrollActive = 1;
			}

			GameEngine.setClip(boxX, bodyY, sizeX, clipHeight);
		}

		GameState.drawTarget.setColor(16777215);
		for (int i = 0; i < GameState.detailLines.length; i++) {
			IndexUtils.drawText(1024, GameState.detailLines[i], centerX,
					bodyY - GameState.detailScrollPos, 17);
			bodyY += lineHeight;
		}
		IndexUtils.flush();
		return;
	}

	/**
	 * Serialises inventory to the record store "nciInv" as a count followed by five-field records.
	 * Fields 0 and 1 are written as bytes and fields 2 to 4 as ints. For example, ten ints give 4
	 * + 2 * (2 + 12) = 32 bytes.
	 */
	public static void saveMenuState() {
		if (GameState.inventory == null)
			return;
		final int size = GameState.inventory.length;
		int i;

		try {
			GameState.byteStream = new ByteArrayOutputStream();
			GameState.dataStream = new DataOutputStream(GameState.byteStream);

			GameState.dataStream.writeInt(size);

			// every record: two bytes followed by three ints
			for (i = 0; i < size; i++) {
				// The position within the five-int record decides the field width, so inventory is
				// read as records of five.
				int rest = i % 5;
				if (rest <= 1)
					GameState.dataStream.writeByte(GameState.inventory[i]);
				else
					GameState.dataStream.writeInt(GameState.inventory[i]);
			}

		} catch (Exception e) {
		}
		byte buf[] = GameState.byteStream.toByteArray();
		GameState.byteStream = null;
		GameState.dataStream = null;
		GameUtils2.saveRecordStore("nciInv", buf);
	}

	/**
	 * Looks up id in inventory, read as rows of five ints, through GameUtils2.findEntryValue.
	 */
	public static int findEntryIndex(int id) {
		return GameUtils2.findEntryValue(GameState.inventory, 5, id);
	}

	/**
	 * Refuses while a business block is loaded. Otherwise it applies the prompt command for id and
	 * records whether currentPage equals the integer part of the 16.16 pagePosition.
	 */
	public static boolean tryShowPrompt(int id) {

		if (GameState.businessLoaded)
			return false;

		GameEngine.applyCommand(-16777156, id);

		GameState.onTargetPage = GameState.currentPage == (GameState.pagePosition >> 16);

		return true;
	}

	/**
	 * Changes the selected category among 0 to 3 and wraps around. Up and down step by one, but
	 * only outside the compact layout. The two horizontal keys step by one in the compact layout
	 * and by two otherwise. The first press while nothing is selected only selects category 0.
	 */
	public static void handleDirectionalKey(int keyPressed) {

		if (GameState.keyHandled || GameState.businessLoaded || GameState.transitionTime != 0)
			return;

		if (GameUtils2.isKeyPressed(keyPressed, 131099)) {
			GameState.closeRequested = true;
			GameState.keyHandled = true;
			return;
		}

		// The confirm key requests closing, and all input is ignored while a transition runs or a
		// business block is loaded.
		boolean upOrDown = GameUtils2.isKeyPressed(keyPressed, 131076)
				|| GameUtils2.isKeyPressed(keyPressed, 131078);

		// change the selected category
		if ((!GameState.compactLayout & upOrDown)
				|| GameUtils2.isKeyPressed(keyPressed, 131072)
				|| GameUtils2.isKeyPressed(keyPressed, 131074)) {
			GameState.keyHandled = true;
			if (GameState.selectedCategory == -1) {
				GameState.selectedCategory = 0;
				return;
			}
			if (GameUtils2.isKeyPressed(keyPressed, 131076) & !GameState.compactLayout)
				GameState.selectedCategory--;
			else if (GameUtils2.isKeyPressed(keyPressed, 131078) & !GameState.compactLayout)
				GameState.selectedCategory++;
			else if (GameUtils2.isKeyPressed(keyPressed, 131072))
				GameState.selectedCategory -= GameState.compactLayout ? 1 : 2;
			else if (GameUtils2.isKeyPressed(keyPressed, 131074))
				GameState.selectedCategory += GameState.compactLayout ? 1 : 2;

			// For example, category 1 moving back by two gives -1 and wraps to 3, and category 3
			// moving forward by two gives 5, which & 3 turns into 1.
			if (GameState.selectedCategory < 0) {
				GameState.selectedCategory = 4 + GameState.selectedCategory;
				return;
			}
			if (GameState.selectedCategory >= 4)
				GameState.selectedCategory &= 3;
		}
	}

	/**
	 * Writes the forum settings to the record store "nciInt". These are the start and current page
	 * as bytes, the no-business flag, and icon and offset bytes for key slots 0 and 1. Then, for
	 * every page-id marker, the int that follows it. Byte casts keep only the low eight bits.
	 */
	public static void saveSettings() {
		if (GameState.inventory == null)
			return;

		int i;

		try {
			GameState.byteStream = new ByteArrayOutputStream();
			GameState.dataStream = new DataOutputStream(GameState.byteStream);

			GameState.dataStream.writeByte((byte) GameState.startPage);
			GameState.dataStream.writeByte((byte) GameState.currentPage);
			GameState.dataStream.writeBoolean(GameState.noBusinessId);

			for (i = 0; i <= 1; i++) {
				GameState.dataStream.writeByte((byte) GameState.keyIcons[i]);
				GameState.dataStream.writeByte((byte) GameState.keyOffsets[i]);
			}

			for (i = 0; i < GameState.pageIds.length; i++)
				if (GameState.pageIds[i] == -16777164)
					GameState.dataStream.writeInt(GameState.pageIds[i + 1]);
		} catch (Exception e) {
		}
		byte buf[] = GameState.byteStream.toByteArray();
		GameState.byteStream = null;
		GameState.dataStream = null;
		GameUtils2.saveRecordStore("nciInt", buf);
	}

	/**
	 * Counts the toggle set entries of the given type.
	 */
	public static int getPageEntry(int toggleset) {
		return countEntries(GameState.toggleSets, 3, toggleset);
	}

	/**
	 * Finds the toggle-set row through GameUtils2.findEntryValue with rows of three. It is true
	 * when the low five bits of that row's second word equal mask.
	 */
	public static boolean containsEntry(int toggleset, int mask) {
		int i;
		if ((i = GameUtils2.findEntryValue(GameState.toggleSets, 3,
				toggleset)) != -1) {
			if ((GameState.toggleSets[(i * 3) + 1] & 31) == mask)

				return true;
		}
		return false;
	}

	/**
	 * Returns the second word of row toggleSet in toggleSets, unmasked.
	 */
	public static int getEntryValue(int toggleSet, int mask) {
		return GameState.toggleSets[3 * toggleSet + 1];
	}

	/**
	 * Releases the previous secondary list and loads a fresh copy for index from imageTable, using
	 * the current stride.
	 */
	public static void setPageIndex(int index) {
		GameState.pageIndex = index;

		GameLogic.clearArray(GameState.secondaryList);
		GameState.secondaryList = null;
		GameState.secondaryList = GameLogic.loadTableCopy(
				index, GameState.imageTable, GameState.imageStride, 2, 1);

	}

	/**
	 * Reads the word at element * imageStride + 1 in imageTable.
	 */
	public static int getTableCell(int element, int column) {
		return GameState.imageTable[element * GameState.imageStride + 1];
	}

	/**
	 * Records levelCount from data[1], then walks the data from index 2. Inventory blocks are
	 * copied into GameState.inventory, while document and other blocks are skipped through their
	 * helpers. The return value is always -100.
	 */
	public static int computeChildBounds(int data[], int cur) {
		GameState.levelCount = data[1];
		int i = 2;

		do {
			switch (data[i]) {

			case -16777216:
				i = GameLogic.skipDocument(data, i);
				break;

			// Collect the inventory data
			case -16777171: {
				// The inventory runs from the word after its marker up to, but not including, the
				// closing marker; the walk resumes after that marker.
				int start = i + 1;
				int cnt = 0;
				int t2 = start;
				do {
					cnt++;
					t2++;
				} while (data[t2] != -16777170);

				GameState.inventory = null;
				GameState.inventory = new int[cnt];
				System.arraycopy(data, start, GameState.inventory, 0, cnt);

				i = t2 + 1;
				break;
			}

			case -16776995:
				i++;
				break;

			// Move over blocks
			case -16776960:
				i = IndexUtils.skipBlock(data, i);
				break;

			default:
				break;
			}
		} while (i < data.length);

		return -100;
	}

	/**
	 * Parses a level's resource block. data[1] is the reset level, data[2] is the number of
	 * preload images (listed from data[4]), and data[3] is the number of flag ids that follow
	 * them. The tagged sections are then dispatched until the array ends, each setting menuType
	 * and its tables. Afterwards list, cursor and detail state are reset and the view for the menu
	 * type is set up. The return value is the index after the last one read.
	 */
	public static int parseResources(int data[], int cur) {
		int i;

		GameState.resetLevel = data[1];

		// copy images to load
		GameState.preloadImages = null;
		GameState.preloadImages = new int[data[2]];
		System.arraycopy(data, 4, GameState.preloadImages, 0, GameState.preloadImages.length);

		// The int table of resource 65543 maps preload indices to image ids; entries of -1 are not
		// loaded.
		int[] pImages = readIntArray(GameEngine.getPriority(65543), 65543, null);

		for (i = 0; i < GameState.preloadImages.length; i++) {
			if (pImages[GameState.preloadImages[i]] != -1) {
				IndexUtils.loadImage(pImages[GameState.preloadImages[i]]);
			}
		}

		// The flag ids start right after the preload list.
		int o = 4 + GameState.preloadImages.length;

		// Collect preferred items
		for (i = 0; i < data[3]; i++) {
			IndexUtils.loadFlag(data[o]);
			o++;
		}

		GameState.listBottomMargin = 19;
		GameState.activeList = -1;

		GameEngine.clearRange(-1, -1);
		GameState.dialogDepth = 0;

		// Reset all hardware button offsets
		for (i = 0; i < 4; i++)
			GameState.keyIcons[i] = -1;

		// Each case advances o past its section; unknown words are handled by the default case.
		do {
			switch (data[o]) {

			case -16777212:
				GameState.menuType = 1;
				o = GameLogic.loadBlock(data, o);
				GameState.businessLoaded = true;
				break;

			case -16777198:
				o = GameUtils2.parseSection(data, o);
				break;

			case -16777196:
				GameState.menuType = 2; // Main menu
				o = parseEntryBlock(data, o);
				break;

			case -16777166: {
				GameState.menuType = 4; // Forum
				int t = o;

				loadTileSet(5);

				int ids = 0;
				GameState.startPage = data[t + 1];
				GameState.endPage = data[t + 2];
				GameState.currentPage = GameState.startPage;
				// Page positions are 16.16 fixed point; for example, start page 3 gives 196608,
				// and the maximum uses the larger of the start and end pages.
				GameState.pagePosition = GameState.pageTarget = GameState.startPage << 16;
				GameState.maxPagePosition = ((GameState.startPage >= GameState.endPage) ? GameState.startPage
						: GameState.endPage) << 16;
				t += 3;

				GameState.businessLoaded = false;
				while (data[t] != -16777164) {
					switch (data[t]) {

					case -16777212:
						t = GameLogic.parseBusinessBlock(data, t, -1, false, true, false);
						GameState.businessLoaded = true;
						continue;

					case -16777208:
					case -16777207: {
						// Key slots 0 and 1 each take an icon and an offset from the two words
						// after their marker.
						int side = (data[t] == -16777208) ? 0 : 1;
						// Load hardware button offset
						GameState.keyIcons[side] = data[t + 1];
						GameState.keyOffsets[side] = data[t + 2];
						t += 3;
						continue;
					}
					default:
						continue;
					}
				}

				// pageIds covers the words from the page-id marker up to, but not including, the
				// closing marker.
				int end = t;
				do {
					ids++;
					end++;
				} while (data[end] != -16777165);

				// Create the array of id's
				GameState.pageIds = null;
				GameState.pageIds = new int[ids];
				System.arraycopy(data, t, GameState.pageIds, 0, ids);

				// No offsets if no business id has been loaded
				if (GameState.noBusinessId = !GameState.businessLoaded) {
					// Without a business block, key slots 2 and 3 are cleared as well; the flag is
					// also saved by saveSettings.
					for (int k = 0; k < 2; k++) {
						GameState.keyIcons[k + 2] = -1;
					}
				}

				GameState.transitionDuration = 300;
				GameState.transitionTime = 300;

				GameState.tabIndex = 0;
				IndexUtils.resetSlots(GameState.startPage);

				GameState.selectedCategory = 0;
				GameState.closeRequested = false;
				GameState.pageChanged = false;
				GameState.onTargetPage = false;
				GameState.pendingPage = -1;
				o = end + 1;
				break;
			}

			case -16777086: {
				int nImages = 0;
				int t = o + 1;

				GameState.pageIndex = -1;
				GameState.imageStride = 3;
				GameState.imagesLoaded = false;

				// Calculate number of rows and the widest row
				int I = t;
				while (data[I] != -16777085) {
					// Each row spans 6 words plus the three counts at offsets 3 to 5. The stride
					// is the longest row, at least 3. For example, rows of 8 and 11 give a stride
					// of 11 and a table of 22 ints, with the shorter row padded with zeros.
					int value = 6 + data[I + 3] + data[I + 4] + data[I + 5];
					if (GameState.imageStride < value)
						GameState.imageStride = value;
					I += value;
					nImages++;
				}

				// Create and collect data in the array
				GameState.imageTable = null;
				GameState.imageTable = new int[nImages * GameState.imageStride];

				int i2 = t;
				int i3 = 0;

				while (data[i2] != -16777085) {
					int value = 6 + data[i2 + 3] + data[i2 + 4] + data[i2 + 5];
					System.arraycopy(data, i2, GameState.imageTable, i3, value);
					i2 += value;
					i3 += GameState.imageStride;
				}
				o = i2 + 1;
				break;
			}

			case -16777001: {
				GameState.toggleIndex = -1;
				int count = 0;
				int start = o + 1;
				int p;
				for (p = start; data[p] != -16777000; p++) {
					count++;
				}
				// toggleSets copies everything between its opening and closing markers and is read
				// later as rows of three.
				GameState.toggleSets = null;
				GameState.toggleSets = new int[count];
				System.arraycopy(data, start, GameState.toggleSets, 0, count);
				o = p + 1;
				break;
			}

			case -16776960:
				o = IndexUtils.skipBlock(data, o);
				break;

			case -16776913:
				o++;
				break;

			default:
				break;
			}
		} while (o < data.length);

		// isMainMenu is set for type 2, and hasMenuView for types 2 or 4.
		GameState.hasMenuView = (GameState.isMainMenu = (GameState.menuType == 2))
				| (GameState.menuType == 4);

		GameState.activeList = -1;
		GameState.detailIndex = -1;
		GameState.primaryScroll = 0;
		GameState.secondaryScroll = 0;
		GameState.primaryDirection = 1;
		GameState.secondaryDirection = 1;

		GameState.primaryOffset = 0;
		GameState.secondaryOffset = 0;

		GameState.primaryStep = 1;
		GameState.secondaryStep = 1;
		GameState.listAnimation = 0;

		GameLogic.getPadding(1024);

		GameState.listTop = 143;
		GameState.listHeight = 102;

		layoutScrollList();

		GameState.listBottomMargin = 19;

		// The previous entry is reselected before the selection is invalidated below.
		if ((GameState.activeList == 0 && GameState.selectedEntry != -1)
				|| GameState.cursorIndex == 6)
			GameLogic.selectEntry(GameState.selectedEntry, GameState.entryUnlocked);

		// invalidate selection
		GameState.selectedEntry = -1;
		GameState.entryChanged = false;
		GameState.entryPressed = false;
		GameState.entryReleased = false;
		GameState.detailScroll = 0;
		GameState.detailClosing = false;

		// reset fine cursor
		GameState.cursorActive = false;
		GameState.cursorIndex = -1;

		GameState.detailOpen = false;
		GameState.detailEntry = -1;
		GameState.detailTarget = -1;

		GameState.cursorOnItem = false;
		GameState.loading = true;

		GameState.levelPending = false;
		GameState.loadStep = 0;

		switch (GameState.menuType) {
		case 2:
			GameUtils2.initMenuView();
			break;
		case 4:
			GameEngine.initForum();
			break;
		default:
			break;
		}

		GameLogic.resetInputState();
		GameLogic.resetMenuState();

		GameEngine.initMenuDefaults();
		IndexUtils.resetDialogs();
		IndexUtils.resetKeys();

		return o + 1;
	}

	/**
	 * Starts loading the level in the low 16 bits of event; for example, 0x30005 selects level 5.
	 * Choosing the reset level saves the inventory and deletes the progress stores for the current
	 * menu type. The chosen level is saved as option 2 when it does not exceed levelCount, and 0
	 * otherwise.
	 */
	public static void handleMenuEvent(int event) {
		GameEngine.resetState(true);

		GameState.selectedLevel = event & 0x00FFFF;
		GameState.levelPending = true;
		GameState.loadStep = 0;

		if (GameState.selectedLevel == GameState.resetLevel) {
			saveMenuState();
			switch (GameState.menuType) {
			case 2:
				GameUtils2.deleteStore("nciHid");
				break;
			case 4:
				GameUtils2.deleteStore("nciInt");
				break;
			default:
				break;
			}
			GameUtils2.deleteStore("nciDia");
			GameUtils2.deleteStore("nciEvi");
			GameUtils2.deleteStore("nciObj");
		}

		GameState.options[2] = (GameState.selectedLevel <= GameState.levelCount) ? (byte) (GameState.selectedLevel)
				: (byte) 0;
		GameUtils2.saveOptions();
	}

	/**
	 * Busy while the menu is still loading or a level load is pending.
	 */
	public static boolean isBusy() {
		return GameState.loading | GameState.levelPending;
	}

	/**
	 * Width of item in font 1024 plus 11 px for padding.
	 */
	public static int measureItemWidth(int fontId, String item) {
		return GameUtils2.measureText(1024, item) + 11;
	}

	/**
	 * Fills and then outlines a triangle in a box at (x, y). Side 1 points up and 3 down, using
	 * height vertically and width horizontally. Side 4 points right and any other value left, with
	 * height as the horizontal extent and width as the vertical one. For example, side 1 at (0, 0)
	 * with height 8 and width 10 gives (0, 8), (5, 0), (10, 8).
	 */
	public static void drawRectBorder(int x, int y, int height, int width,
			int side) {
		int x1, y1, x2, y2, x3, y3;

		switch (side) {
		case 1:
			x1 = x;
			y1 = y + height;
			x2 = x + (width >> 1);
			y2 = y;
			x3 = x + width;
			y3 = y1;
			break;
		case 3:
			x1 = x;
			y1 = y;
			x2 = x + width;
			y2 = y;
			x3 = x + (width >> 1);
			y3 = y + height;
			break;
		case 4:
			x1 = x;
			y1 = y;
			x2 = x + height;
			y2 = y + (width >> 1);
			x3 = x;
			y3 = y + width;
			break;
		default:
			x1 = x + height;
			y1 = y;
			x2 = x;
			y2 = y + (width >> 1);
			x3 = x1;
			y3 = y + width;
			break;
		}

		// The fill is drawn first so that the outline colour stays on top.
		GameState.drawTarget.setColor(9737364);
		GameUtils2.fillTriangle(x1, y1, x2, y2, x3, y3);
		GameState.drawTarget.setColor(15790320);
		GameLogic.drawTriangle(x1, y1, x2, y2, x3, y3);
	}

}
