/*
 * Shared static helpers that read and write the global fields of GameState. They cover big-endian
 * writes into the shared byte buffer, decoding image frames and their transformed variants from
 * the current reader, text measurement, scanline triangle fills, frame-time smoothing and
 * record-store persistence. They also lay out menus and dialogs from the packed rows of dataTable,
 * move focus by direction, and choose script blocks for triggers. Several methods advance the same
 * GameState.reader or scriptReader cursor field by field, so callers must have the cursor at the
 * start of the expected layout. Layout code relies on findChildByIndex and the counting loop in
 * layoutMenu applying the same visibility filter.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Stateless holder: every method is static and works through GameState plus the helper classes
 * GameUtils, GameLogic, GameEngine and IndexUtils.
 */
public class GameUtils2 {
	/**
	 * Appends v as four big-endian bytes at bufferPos and advances bufferPos by 4; for example
	 * 0x01020304 becomes 01 02 03 04. No bounds check is made beyond the array's own.
	 */
	public static void writeInt(int v) {
		// Whether the shift is signed or unsigned does not matter here, because the byte cast
		// keeps only the low 8 bits.
		GameState.buffer[GameState.bufferPos++] = (byte) (v >> 24);
		GameState.buffer[GameState.bufferPos++] = (byte) (v >>> 16);
		GameState.buffer[GameState.bufferPos++] = (byte) (v >>> 8);
		GameState.buffer[GameState.bufferPos++] = (byte) v;
	}

	/**
	 * Codes above 65535 index extImageWidths by their low 16 bits, so 65538 reads slot 2, and may
	 * return -1 while loadEpisode's reset value is still there. Smaller codes are mapped to an
	 * image slot and measured from the loaded image.
	 */
	public static int getGlyphWidth(int charCode) {
		if (charCode > 65535) return GameState.extImageWidths[charCode % 65536];
		int idx = GameUtils.findRelatedIndex(charCode, 0);
		return GameState.images[idx].getWidth();
	}

	/**
	 * For base 0 to 2, nulls the image slots from dataTable[53 + base] up to, but not including,
	 * dataTable[54 + base]. For example, base 1 clears dataTable[54] through dataTable[55] - 1.
	 * Any base of 3 or more is handed to the tile cache as base - 3 instead.
	 */
	public static void releaseImages(int base) {
		if (base >= 3) {
			GameUtils.clearTileCache(base - 3);
			return;
		}
		int idx = GameState.dataTable[53 + base];
		for (; idx < GameState.dataTable[53 + base + 1]; idx++)
			GameState.images[idx] = null;
	}

	/**
	 * Decodes one frame header and its pixels from GameState.reader into images[idx], then builds
	 * up to 15 transformed copies in the following slots. Returns the first image slot after the
	 * ones it filled. Example: idx 5 with two ops fills slots 5, 6 and 7 and returns 8. With no
	 * ops it fills only slot 5 and returns 6.
	 */
	public static int readFrameSequence(int idx) {
		try {
			// Each field read bumps pos first and only then checks it against limit. If the buffer
			// is short, tryAdvance gets a chance to refill it, and when that fails the field
			// becomes -1 instead of reading past the data. Width and height are two unsigned
			// big-endian bytes.
			GameState.frameWidth = (GameState.reader.pos += 2) > GameState.reader.limit && !GameLogic.tryAdvance(GameState.reader, 2) ? -1
					: (((ByteReader) GameState.reader).data[GameState.reader.pos - 2] & 0xff) << 8 | ((ByteReader) GameState.reader).data[GameState.reader.pos - 1] & 0xff;
			GameState.frameHeight = (GameState.reader.pos += 2) > GameState.reader.limit && !GameLogic.tryAdvance(GameState.reader, 2) ? -1
					: (((ByteReader) GameState.reader).data[GameState.reader.pos - 2] & 0xff) << 8 | ((ByteReader) GameState.reader).data[GameState.reader.pos - 1] & 0xff;
			GameState.frameFormat = ++GameState.reader.pos > GameState.reader.limit && !GameLogic.tryAdvance(GameState.reader, 1) ? -1
					: ((ByteReader) GameState.reader).data[GameState.reader.pos - 1] & 0xff;
			// Format 255 stores four bytes per pixel and every other format stores one. A 10 x 4
			// frame is therefore 160 bytes in format 255 and 40 bytes otherwise.
			int size = (GameState.frameFormat == 255 ? GameState.frameWidth << 2 : GameState.frameWidth) * GameState.frameHeight;
			// raw data is placed at the end of the shared buffer
			int l = 3450 - size - 1;
			GameUtils.readBytes(GameState.reader, GameState.buffer, l, size);
			GameState.decodePending = false;
			GameState.rawOffset = l;
			// Keeps an untouched copy of the raw bytes, because each transform below works in
			// place on the buffer and the next variant must start from the original.
			for (int k = 0; k < size; k++)
				GameState.rawBackup[k] = GameState.buffer[k + l];
			// preparePixels is given the raw offset while loadImage reads the buffer from index 0.
			// The decoded image is expected at the buffer start, which is why the raw data sits at
			// the far end.
			IndexUtils.preparePixels(l);
			GameState.images[idx] = GameLogic.loadImage(GameState.buffer, 0, GameState.imageParams);
			// Only the low nibble of this attribute byte is used: it is the number of variant ops
			// that follow, each one byte.
			byte attr = ++GameState.reader.pos > GameState.reader.limit && !GameLogic.tryAdvance(GameState.reader, 1) ? (byte) -1
					: ((ByteReader) GameState.reader).data[GameState.reader.pos - 1];
			int opCount = attr & 0x0F;
			if (opCount > 0) {
				int[] ops = new int[opCount];
				for (int j = 0; j < opCount; j++) {
					// Op bytes are taken signed, unlike the masked header bytes. Only values 1 to
					// 7 match a case below.
					ops[j] = ++GameState.reader.pos > GameState.reader.limit && !GameLogic.tryAdvance(GameState.reader, 1) ? -1
							: (int) ((ByteReader) GameState.reader).data[GameState.reader.pos - 1];
				}
				for (int j = 0; j < opCount; j++) {
					int op = ops[j];
					// restore the untransformed pixels before building each variant
					for (int k = 0; k < GameState.rawBackupLength; k++)
						GameState.buffer[k + GameState.rawOffset] = GameState.rawBackup[k];
					// Each op picks a mirror or a shift with fixed flag pairs. Any other value
					// leaves the restored pixels as they are, so that variant is a plain copy of
					// the base frame.
					switch (op) {
					case 1:
						GameEngine.mirrorPixels(true, false);
						break;
					case 2:
						GameLogic.shiftPixels(true, true);
						break;
					case 3:
						GameEngine.mirrorPixels(false, true);
						break;
					case 4:
						GameLogic.shiftPixels(true, false);
						break;
					case 5:
						GameLogic.shiftPixels(false, true);
						break;
					case 6:
						GameEngine.mirrorPixels(false, false);
						break;
					case 7:
						GameEngine.mirrorPixels(true, true);
						break;
					}
					IndexUtils.preparePixels(GameState.rawOffset);
					// Variant j goes to the slot after the current idx. frameTransforms[idx]
					// records the op that produced the next slot, so the chain is read from the
					// base frame forward.
					GameState.images[idx + 1] = GameLogic.loadImage(GameState.buffer, 0, GameState.imageParams);
					GameState.frameTransforms[idx] = ops[j];
					idx++;
				}
				// After the loop idx points at the last variant, and 0xF marks the end of the
				// chain. In the idx 5 example, frameTransforms becomes [5]=op0, [6]=op1, [7]=0xF.
				GameState.frameTransforms[idx] = 0xF;
			}
		} catch (Exception e) {
		}
		// An exception anywhere above is swallowed, and this still returns idx + 1 for however far
		// idx had advanced.
		return idx + 1;
	}

	/**
	 * Sends later drawing into the given image's Graphics. parseRecord switches back to
	 * screenGraphics after it has rendered into slot 24.
	 */
	public static void selectImageGraphics(int imageIdx) {
		GameState.graphics = GameState.images[imageIdx].getGraphics();
	}

	/**
	 * Only the low 7 bits choose the font. Values 0 to 2 use a platform Font, and larger values
	 * use the bitmap tables in fontTable. Because 1024 & 0x7F is 0, calls that pass 1024 take the
	 * platform branch with the full code handed to getFontForStyle.
	 */
	public static int measureText(int fontCode, String text) {
		if ((fontCode & 0x7F) < 3) {
			Font font = GameUtils.getFontForStyle(fontCode);
			return font.stringWidth(text);
		}
		int key = fontCode & 0x7F;
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			// A character missing from the font maps to index 0, so it is measured with the first
			// glyph's width rather than failing.
			int idx = indexOfChar(key, text.charAt(i));
			// fontTable[key - 3] is the start of this font's block, and the glyph widths follow it
			// at offset idx + 1. The string width is the plain sum, with no kerning or spacing.
			width += GameState.fontTable[GameState.fontTable[key - 3 + 0] + idx + 1];
		}
		return width;
	}

	/**
	 * Swaps the ends so the width is never negative. fillRect with width x2 - x1 leaves the right
	 * end pixel out, and equal ends draw nothing.
	 */
	private static void drawHLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int temp = x1;
			x1 = x2;
			x2 = temp;
		}
		GameState.graphics.fillRect(x1, y, x2 - x1, 1);
	}

	/**
	 * Scanline fill. Three compare-and-swap steps sort the vertices so that y0 <= y1 <= y2. Each
	 * row is then drawn between the short edges (0-1, then 1-2) and the long edge 0-2. Rows run
	 * from y0 up to but not including y2, so the bottom vertex row is never drawn.
	 */
	public static void fillTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
		if (y1 < y0) {
			int temp = y1;
			int xtmp = x1;
			y1 = y0;
			x1 = x0;
			y0 = temp;
			x0 = xtmp;
		}
		if (y2 < y1) {
			int temp = y2;
			int xtmp = x2;
			y2 = y1;
			x2 = x1;
			y1 = temp;
			x1 = xtmp;
		}
		if (y1 < y0) {
			int temp = y1;
			int xtmp = x1;
			y1 = y0;
			x1 = x0;
			y0 = temp;
			x0 = xtmp;
		}
		// Rejects a triangle only when it lies wholly above drawTop or wholly at or below drawTop
		// + drawHeight. Partly visible rows are still drawn and left to the graphics clip.
		if (y2 < GameState.drawTop || y0 >= GameState.drawTop + GameState.drawHeight)
			return;
		int height1 = y1 - y0;
		int height2 = y2 - y0;
		int height3 = y2 - y1;
		int dx0 = 0, dx1 = 0, dx2 = 0;
		// Slopes are x steps per row in 8.8 fixed point. For (0,0) to (10,5), the slope is (10 <<
		// 8) / 5 = 512, which is 2 pixels per row. A zero-height edge keeps slope 0, and its loop
		// runs no rows anyway.
		if (height1 != 0)
			dx0 = ((x1 - x0) << 8) / height1;
		if (height2 != 0)
			dx1 = ((x2 - x0) << 8) / height2;
		if (height3 != 0)
			dx2 = ((x2 - x1) << 8) / height3;
		int xa = 0, xb = 0;
		for (int y = y0; y < y1; y++) {
			drawHLine(x0 + (xa >> 8), y, x0 + (xb >> 8));
			xa += dx0;
			xb += dx1;
		}
		xa = 0;
		// xa restarts at x1 for the 1-2 edge, while xb keeps going along the long edge from where
		// the upper half stopped.
		for (int y = y1; y < y2; y++) {
			drawHLine(x1 + (xa >> 8), y, x0 + (xb >> 8));
			xa += dx2;
			xb += dx1;
		}
	}

	/**
	 * Called once per frame. It smooths the real clock into gameTime and derives frameDelta from
	 * it. It also advances playTime and toggles the 300 ms blink flag.
	 */
	public static void updateFrameTimer() {
		GameState.frameCount++;
		GameState.lastGameTime = GameState.gameTime;
		// Milliseconds since startTime, truncated to int.
		GameState.realTime = (int) System.currentTimeMillis() - GameState.startTime;
		// Drift is taken against the previous gameTime, before this frame's update, so a long
		// stall such as a suspend shows up here.
		int drift = GameState.realTime - GameState.lastGameTime;
		// timeHistory keeps the last four real times, oldest first. historySize counts up to 4 as
		// samples arrive.
		for (int k = 0; k < 3; k++)
			GameState.timeHistory[k] = GameState.timeHistory[k + 1];
		GameState.timeHistory[3] = GameState.realTime;
		if (GameState.historySize < 4)
			GameState.historySize++;
		if (GameState.historySize > 1) {
			// The average step is the time from the oldest sample still held to now, divided by
			// the number of intervals. History 0, 40, 80, 120 gives (120 - 0) / 3 = 40.
			GameState.averageStep = (GameState.realTime - GameState.timeHistory[4 - GameState.historySize]) / (GameState.historySize - 1);
		} else {
			GameState.averageStep = 0;
		}
		GameState.frameDelta = GameState.gameTime;
		GameState.gameTime += GameState.averageStep;
		// Subtraction binds tighter than the shift, so gameTime moves a quarter of the remaining
		// gap toward realTime. Example: gameTime 100 plus step 40 gives 140, then realTime 160
		// adds (160 - 140) >> 2 = 5, for 145.
		GameState.gameTime += GameState.realTime - GameState.gameTime >> 2;
		GameState.frameDelta = GameState.gameTime - GameState.frameDelta;
		// After more than a second of drift the frame counts as a fixed 10 ms, so game logic does
		// not jump. gameTime itself still only converges gradually.
		if (drift < -1000 || drift > 1000)
			GameState.frameDelta = 10;
		if (GameState.frameDelta < 0)
			GameState.frameDelta = 0;
		if (GameState.timerRunning)
			GameState.playTime += GameState.frameDelta;
		// blinkOn flips the first frame after gameTime has moved more than 300 past the last flip.
		if (GameState.gameTime - GameState.blinkTime > 300) {
			GameState.blinkOn = !GameState.blinkOn;
			GameState.blinkTime = GameState.gameTime;
		}
	}

	public static void saveOptions() {
		saveRecordStore("ropt", GameState.options);
	}

	/**
	 * Keeps the data as the single record 1 of the named store, creating the store if needed. It
	 * adds the record when the store is empty and overwrites it otherwise. Any exception while
	 * opening or writing, including null data, returns false. Close is always attempted, and a
	 * close failure does not change the result.
	 */
	public static boolean saveRecordStore(String storeName, byte[] data) {
		RecordStore rs = null;
		boolean ok = true;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			// Writing through ByteArrayOutputStream gives payload as a fresh array with the same
			// bytes as data.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(data, 0, data.length);
			byte[] payload = buf.toByteArray();
			int n = rs.getNumRecords();
			if (n == 0) {
				rs.addRecord(payload, 0, payload.length);
			} else {
				rs.setRecord(1, payload, 0, payload.length);
			}
		} catch (Exception e) {
			ok = false;
		}
		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
		return ok;
	}

	/**
	 * Every exception is ignored, including the one for a store that does not exist.
	 */
	public static void deleteStore(String storeName) {
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces only the first "%1" in text. The marker is built from the literal 1, so the idx
	 * argument is not read. For example, "Delete %1?" with "Slot 2" becomes "Delete Slot 2?". Text
	 * without the marker comes back unchanged.
	 */
	private static String replacePlaceholder(String text, String repl, int idx) {
		String marker = new StringBuffer().append("%").append(1).toString();
		int pos = text.indexOf(marker);
		if (pos == -1)
			return text;
		return new StringBuffer(text.substring(0, pos)).append(repl).append(text.substring(pos + marker.length(), text.length())).toString();
	}

	/**
	 * Codes below 65536 name one flag directly, and only indices under 110 can be true. Larger
	 * codes pack a count in the high 16 bits and a dataTable offset in the low 16 bits. The result
	 * is true if any listed flag under 110 is set; for example, (2 << 16) | 300 checks
	 * dataTable[300] and dataTable[301].
	 */
	public static boolean hasFlag(int code) {
		if (code < 65536) {
			if (code < 110)
				return GameState.flags[code];
		} else {
			int count = code >> 16;
			for (int i = 0; i < count; i++) {
				int val = GameState.dataTable[(code & 0xFFFF) + i];
				if (val < 110 && GameState.flags[val])
					return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same packing as hasFlag. A small packed value must equal code. (3 << 16) | 40
	 * matches when code equals any of dataTable[40] to dataTable[42].
	 */
	public static boolean matchesCode(int code, int packed) {
		if (packed < 65536)
			return code == packed;
		int count = packed >> 16;
		for (int i = 0; i < count; i++) {
			if (GameState.dataTable[(packed & 0xFFFF) + i] == code)
				return true;
		}
		return false;
	}

	/**
	 * MIDP's platformRequest returns true when the MIDlet must exit before the request can be
	 * served, and the app then quits. The result is false only when the request throws; a request
	 * served without exit still returns true.
	 */
	public static boolean openUrl(String target) {
		try {
			if (((MIDlet) GameState.midlet).platformRequest(target))
				GameLogic.quitApp();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Clearing timerRunning stops updateFrameTimer from adding frame time to playTime. The main
	 * menu is then rebuilt.
	 */
	public static void resumeGame() {
		GameState.timerRunning = false;
		GameUtils.updateMainMenu();
	}

	/**
	 * dataTable holds one four-int row per entry from offset 187: [0] row type, [1] kind, [2] a
	 * state where 2 hides the row, and [3] its text index. A kind 1 entry needs confirmation. The
	 * first call opens the prompt and returns false, and the next call while confirmPending is set
	 * returns true.
	 */
	public static boolean tryActivateEntry(int entry) {
		int kind = GameState.dataTable[187 + (entry << 2) + 1];
		if (!GameState.confirmPending && kind == 1) {
			GameState.confirmPending = true;
			GameState.confirmEntry = entry;
			GameState.savedSelection = GameState.selection;
			// Fills "%1" in the confirmation template texts[10] with the entry's own label.
			GameState.dialogText = replacePlaceholder(GameState.texts[10], GameState.texts[GameState.dataTable[187 + (entry << 2) + 3] % 65443], 1);
			// Fires event type 2 for the screen on top of the stack, passing the entry. When
			// events are disabled or the stack is empty, screen id 0 is used instead.
			IndexUtils.triggerEvent(GameState.eventsEnabled && GameState.stackDepth >= 0 ? GameState.stackEvents[GameState.stackDepth] : 0, 2, entry);
			return false;
		}
		return true;
	}

	/**
	 * dataTable[174 + parent] locates a child list at 109 + subcall: [2] is the child count and
	 * the ids start at [3]. Returns the target-th child, counting only those that are not -1 and
	 * whose row state is not 2. Children [7, -1, 9, 12] with 9 hidden give 12 for target 1.
	 * Returns -1 if there are too few.
	 */
	private static int findChildByIndex(int parent, int target) {
		int subcall = GameState.dataTable[174 + parent];
		int seen = 0;
		for (int i = 3; i < GameState.dataTable[109 + subcall + 2] + 3; i++) {
			int slot = GameState.dataTable[109 + subcall + i];
			if (slot == -1 || GameState.dataTable[187 + (slot << 2) + 2] == 2)
				continue;
			if (seen == target)
				return slot;
			seen++;
		}
		return -1;
	}

	/**
	 * Back is ignored while both the flag and the special item are active. Otherwise it pops a
	 * pushed screen. At the root, it either sends command 5 with argument 1, or, in compact
	 * layout, requests exit.
	 */
	public static void handleBackKey() {
		if (GameUtils.isFlagSet() && GameUtils.isSpecialItemActive())
			return;
		if (GameState.stackDepth > 0) {
			popState();
		} else {
			if (!GameState.compactLayout) {
				GameUtils.handleCommand(5, 1);
				return;
			}
			GameState.exitRequested = true;
		}
	}

	/**
	 * Fires the leave event (type 1) for the screen being popped before stackDepth drops.
	 * stackDepth must be at least 1, as handleBackKey checks, so that screenStack has a lower
	 * entry to restore.
	 */
	public static void popState() {
		IndexUtils.triggerEvent(GameState.eventsEnabled && GameState.stackDepth >= 0 ? GameState.stackEvents[GameState.stackDepth] : 0, 1, 0);
		GameState.stackDepth--;
		GameState.currentScreen = GameState.screenStack[GameState.stackDepth];
		IndexUtils.refreshState();
	}

	/**
	 * Moves focus in the direction (dx, dy). It first asks selectBySize for a choice. If that
	 * declines with Integer.MIN_VALUE, it casts a ray from the focused node's centre through its
	 * ancestors, and failing that from the far edge of root node 0. dx and dy must not both be
	 * zero, because their length is the divisor.
	 */
	public static void projectDirection(int dx, int dy) {
		if (GameState.focusedNode == -1) return;
		int mag = dx * dx + dy * dy;
		int sqrt = 0;
		int qshift = 0;
		// integer square root of the squared length
		while (mag >= 32768) { mag >>= 2; qshift++; }
		for (int bit = 15; bit >= 0; bit--) {
			int test = sqrt | (1 << bit);
			if (test * test <= mag) sqrt |= test;
		}
		sqrt <<= qshift;
		// Unit vector in 8.8 fixed point. (3, 4) has length 5 and gives 768 / 5 = 153 and 1024 / 5
		// = 204, which is about 0.6 and 0.8 times 256.
		int ux = (dx << 8) / sqrt;
		int uy = (dy << 8) / sqrt;
		Entity focused = GameState.entities[IndexUtils.slotOf(GameState.focusedNode)];
		GameState.direction[0] = ux;
		GameState.direction[1] = uy;
		GameLogic.markDirty(focused.handle, 2097152);
		int result;
		if (GameState.focusedNode == -1) {
			result = -1;
		} else {
			int[] vector = new int[2];
			vector[0] = ux;
			vector[1] = uy;
			result = GameEngine.selectBySize(GameState.focusedNode, 2, vector);
		}
		// Any result other than MIN_VALUE is final, even when it is the node already focused; only
		// a different node is newly selected.
		if (result != Integer.MIN_VALUE) {
			if (result != GameState.focusedNode)
				GameUtils.setSelectedItem(result);
			return;
		}
		// fallback: project through parent chain
		int start = GameState.focusedNode;
		Entity startNode = GameState.entities[IndexUtils.slotOf(start)];
		// The ray starts at the node centre in the node's own coordinates.
		int originX = startNode.width >> 1;
		int originY = startNode.height >> 1;
		int camIdx = start;
		int hit = -1;
		if (GameState.navMode == 0) {
			// In navMode 0, each ancestor is searched in turn, and the origin is then shifted by
			// that node's x and y into its parent's space. The walk stops at the first hit or when
			// the parent is -1.
			for (; hit == -1 && camIdx != -1; camIdx = GameState.entities[IndexUtils.slotOf(camIdx)].parent) {
				hit = GameEngine.selectTarget(camIdx, originX, originY, ux, uy, 128, GameState.navMode);
				originX += GameState.entities[IndexUtils.slotOf(camIdx)].x;
				originY += GameState.entities[IndexUtils.slotOf(camIdx)].y;
			}
		} else {
			hit = GameEngine.selectTarget(start, originX, originY, ux, uy, 128, GameState.navMode);
		}
		if (hit == -1) {
			// nothing found: start again from the root's edge opposite to the direction
			Entity rootNode = GameState.entities[IndexUtils.slotOf(0)];
			// back is the reverse of the motion, so for rightward motion (backX < 0) the restart
			// point is the root's left edge.
			int backX = -ux;
			int backY = -uy;
			int edgeX = originX;
			int edgeY = originY;
			if (GameState.navMode == 0) {
				if (backX < 0) edgeX = rootNode.x;
				if (backX > 0) edgeX = rootNode.x + rootNode.width;
				if (backY < 0) edgeY = rootNode.y;
				if (backY > 0) edgeY = rootNode.y + rootNode.height;
				// The edge point is moved back onto the line through the origin with slope uy/ux.
				// The second formula uses the already adjusted edgeX.
				if (uy != 0) edgeX = (ux * (edgeY - originY) + originX * uy) / uy;
				if (ux != 0) edgeY = (uy * (edgeX - originX) + originY * ux) / ux;
			} else {
				// Outside navMode 0, the restart point is a large constant on the side opposite
				// the motion in each axis that moves.
				if (uy < 0) edgeY = 25600000;
				if (uy > 0) edgeY = -25600000;
				if (ux < 0) edgeX = 25600000;
				if (ux > 0) edgeX = -25600000;
			}
			hit = GameEngine.selectTarget(0, edgeX, edgeY, ux, uy, 128, GameState.navMode);
		}
		if (hit != -1)
			GameUtils.setSelectedItem(hit);
	}

	/**
	 * Positions the bar node at value minus node property 1, scaled by props[24] in 8.8 fixed
	 * point. Value 50 with scale 128 gives 25. Vertical bars set y and keep x from interpolate,
	 * and horizontal bars set x and keep y from getBlendedLevel.
	 */
	public static void drawBarLevel(int entry, int value) {
		value -= GameUtils.getNodeProperty(entry, 1);
		boolean vertical = GameUtils.getNodeProperty(entry, 4) != 0;
		Entity e = GameState.entities[IndexUtils.slotOf(entry)];
		int scale = e.props[24];
		if (vertical) {
			GameEngine.setPosition(entry, GameEngine.interpolate(entry), (value * scale) >> 8);
		} else {
			GameEngine.setPosition(entry, (value * scale) >> 8, getBlendedLevel(entry));
		}
	}

	public static boolean isVisible(int slot) {
		return GameUtils.getNodeProperty(slot, 1) != 0;
	}

	public static void clearFlags(int entry, int flags) {
		GameState.entities[IndexUtils.slotOf(entry)].flags &= ~flags;
	}

	/**
	 * Stores the counter and reorders the node only when the value rises. Equal or lower values
	 * are stored without reordering.
	 */
	public static void setCounter(int idx, int newVal) {
		Entity entry = GameState.entities[IndexUtils.slotOf(idx)];
		boolean changed = newVal > entry.counter;
		entry.counter = newVal;
		if (changed)
			IndexUtils.reorderNode(idx);
	}

	public static void resetSlot(int entry) {
		GameState.entities[IndexUtils.slotOf(entry)].measuredHeight = -2;
		GameState.entities[IndexUtils.slotOf(entry)].measuredWidth = -2;
		GameUtils.applyToSubtree(entry, 4);
	}

	/**
	 * Blends props[1] and props[3] with weight blendStep / 16, scaled to 0 to 256. The result is
	 * that weighted sum shifted right by 16, so the weighted average ends up divided by 256.
	 * blendStep 8 with props[1] = 512 and props[3] = 0 gives (512 * 128) >> 16 = 1. Nodes without
	 * props read 0, and the long maths keeps the products from overflowing.
	 */
	public static int getBlendedLevel(int entry) {
		Entity e = GameState.entities[IndexUtils.slotOf(entry)];
		if (e.props == null) return 0;
		long frac = ((long) GameState.blendStep << 8) / 16L;
		return (int) ((e.props[1] * frac + e.props[3] * (256 - frac)) >> 16);
	}

	public static void setLabel(int entry, String text) {
		// Appending to "" always yields a fresh String, and a null text is stored as "null" by
		// StringBuffer.
		GameState.entities[IndexUtils.slotOf(entry)].label = new StringBuffer().append("").append(text).toString();
	}

	public static boolean isTypeSet(int entry) {
		int kind = GameLogic.getKindOf(entry);
		return kind == 5 || kind == 4;
	}

	public static int getSlotValue(int slot) {
		return GameState.entities[IndexUtils.slotOf(slot)].props[35];
	}

	/**
	 * Does nothing when focusMode is already 1. Otherwise it switches to mode 1 and selects
	 * lastFocus, or node 0 if none was recorded.
	 */
	public static void restoreFocus(int idx) {
		if (1 == GameState.focusMode) return;
		int savedFocus = GameState.focusMode;
		GameState.focusMode = 1;
		if (GameState.lastFocus != -1) {
			GameUtils.setSelectedItem(GameState.lastFocus);
		} else {
			GameUtils.setSelectedItem(0);
		}
		if (savedFocus == 1)
			GameUtils.setSelectedItem(-1);
	}

	/**
	 * Measures the node's children, then stores how far the content overhangs the node's visible
	 * size, clamped to one sign per field. props 8 and 10 hold non-negative values and props 9 and
	 * 11 hold non-positive values. For boundsTop -5, boundsBottom 120 and height 100, props[10] is
	 * 5 and props[11] is -20.
	 */
	public static void updateLayout(int slot, int v) {
		GameUtils.computeChildBounds(slot);
		int screenH = GameLogic.getHeight(slot);
		int screenW = GameEngine.getLimit(slot);
		int clipLeft = -GameState.boundsTop;
		int clipRight = screenH - GameState.boundsBottom;
		int clipTop = -GameState.boundsLeft;
		int clipBottom = screenW - GameState.boundsRight;
		if (clipTop < 0) clipTop = 0;
		if (clipLeft < 0) clipLeft = 0;
		if (clipBottom > 0) clipBottom = 0;
		if (clipRight > 0) clipRight = 0;
		Entity e = GameState.entities[IndexUtils.slotOf(slot)];
		// initDefaults runs before the writes into e.props below.
		GameLogic.initDefaults(e);
		e.props[8] = clipTop;
		e.props[10] = clipLeft;
		e.props[9] = clipBottom;
		e.props[11] = clipRight;
	}

	public static void setSelection(int idx, boolean both) {
		if (both)
			GameState.defaultSelection = idx;
		GameState.selection = idx;
	}

	/**
	 * A font's glyph codes sit from fontTable[fontTable[idx]] + 4 onward, and its count is the gap
	 * to the next font's start. Returns the glyph's position, or 0 when the character is absent.
	 */
	public static int indexOfChar(int idx, char ch) {
		int range = GameState.fontTable[idx + 1 - 3 + 3] - GameState.fontTable[idx - 3 + 3];
		for (int i = 0; i < range; i++) {
			if (GameState.fontTable[GameState.fontTable[idx - 3 + 3] + i + 4] == ch)
				return i;
		}
		return 0;
	}

	/**
	 * On first use, this builds the scene tables and the list of known resource names, and resets
	 * the external image sizes to -1. It then accepts idx and name only when "<idx>_<NAME>" in
	 * upper case is exactly one of those names. For example, 3 and "episode2" match "3_EPISODE2".
	 * Success stores the upper-case name in scenes[idx] and returns -100, and an unknown name
	 * returns -103.
	 */
	public static int loadEpisode(int idx, String name) {
		if (!GameState.scenesReady) {
			// scenes has 12 slots, which covers the highest listed prefix, 11.
			GameState.scenes = new SceneEntry[12];
			for (int i = 0; i < 12; i++) {
				GameState.scenes[i] = new SceneEntry();
				GameState.scenes[i].name = "";
			}
			GameState.sceneNames = new String[26];
			GameState.sceneNames[0] = "0_CATALOG";
			GameState.sceneNames[1] = "1_EPISODE2";
			GameState.sceneNames[2] = "2_EPISODE2";
			GameState.sceneNames[3] = "3_EPISODE2";
			GameState.sceneNames[4] = "4_EPISODE2";
			GameState.sceneNames[5] = "5_EPISODE2";
			GameState.sceneNames[6] = "6_EPISODE2";
			GameState.sceneNames[7] = "7_EPISODE2";
			GameState.sceneNames[8] = "8_EPISODE2";
			GameState.sceneNames[9] = "9_EPISODE2";
			GameState.sceneNames[10] = "10_EPISODE2_SCENE1";
			GameState.sceneNames[11] = "10_EPISODE2_SCENE2";
			GameState.sceneNames[12] = "10_EPISODE2_SCENE3";
			GameState.sceneNames[13] = "10_EPISODE2_SCENE4";
			GameState.sceneNames[14] = "10_EPISODE2_SCENE5";
			GameState.sceneNames[15] = "10_EPISODE2_SCENE6";
			GameState.sceneNames[16] = "10_EPISODE2_SCENE7";
			GameState.sceneNames[17] = "10_EPISODE2_SCENE8";
			GameState.sceneNames[18] = "10_EPISODE2_SCENE9";
			GameState.sceneNames[19] = "10_EPISODE2_SCENE10";
			GameState.sceneNames[20] = "10_EPISODE2_SCENE11";
			GameState.sceneNames[21] = "10_EPISODE2_SCENE12";
			GameState.sceneNames[22] = "10_EPISODE2_SCENE13";
			GameState.sceneNames[23] = "10_EPISODE2_SCENE14";
			GameState.sceneNames[24] = "10_EPISODE2_SCENE15";
			GameState.sceneNames[25] = "11_R";
			GameState.extImageWidths = new int[290];
			GameState.extImageHeights = new int[290];
			for (int i = 0; i < 290; i++) {
				GameState.extImageWidths[i] = -1;
				GameState.extImageHeights[i] = -1;
			}
			GameState.chapterProgress = new int[9];
			GameState.chapterScores = new int[9];
			for (int i = 0; i < 9; i++) {
				GameState.chapterScores[i] = 0;
				GameState.chapterProgress[i] = 0;
			}
			GameState.scenesReady = true;
			GameState.pendingReader = null;
		}
		name = name.toUpperCase();
		String scene = new StringBuffer().append("").append(idx).append("_").append(name).toString();
		scene = scene.toUpperCase();
		boolean found = false;
		for (int i = 0; i < GameState.sceneNames.length; i++) {
			if (GameState.sceneNames[i].equals(scene)) {
				found = true;
				break;
			}
		}
		if (!found)
			return -103;
		GameState.scenes[idx].name = name;
		// The scene is reloaded only when its four-int config row starting at 116 + idx * 4 has a
		// non-zero first value.
		if (GameState.sceneConfig[116 + (idx << 2)] != 0)
			IndexUtils.reloadSlot(idx);
		return -100;
	}

	/**
	 * Opens "<sceneId>_<NAME>_0.<chapterId>"; for example, scene 2 named EPISODE2 and chapter 3
	 * gives "2_EPISODE2_0.3". The current reader is released and replaced only after the new
	 * stream opened. A missing resource or any exception returns false and leaves GameState.reader
	 * unchanged.
	 */
	public static boolean loadLevelFile(int sceneId, int chapterId) {
		boolean ok = false;
		try {
			String two = "_0";
			String prefix = new StringBuffer().append("").append(sceneId).append("_").toString();
			String tlen = new StringBuffer().append(prefix).append(GameState.scenes[sceneId].name.toUpperCase()).toString();
			tlen = new StringBuffer().append(tlen).append(two).toString();
			tlen = new StringBuffer().append(tlen).append(".").toString();
			GameState.pendingReader = GameUtils.openResourceStream(new StringBuffer().append(tlen).append(chapterId).toString(), 0);
			if (GameState.pendingReader == null) {
				return false;
			}
			GameEngine.release(GameState.reader);
			GameState.reader = GameState.pendingReader;
			ok = true;
		} catch (Exception e) {
		}
		return ok;
	}

	/**
	 * Intersects the rectangle with the viewport, converting width and height to right and bottom
	 * edges first. Edges are clamped so the clip size is never negative. Example: viewport x 10
	 * width 100 and rect x 5 width 50 give a clip from 10 to 55, 45 wide; a disjoint rect gives
	 * width 0.
	 */
	public static void clipToBounds(int x1, int y1, int dw, int dh) {
		int cx1 = x1, cy1 = y1;
		int dx2 = dw, dy2 = dh;
		if (GameState.viewportX >= cx1)
			cx1 = GameState.viewportX;
		if (GameState.viewportY >= cy1)
			cy1 = GameState.viewportY;
		if (GameState.viewportX + GameState.viewportWidth <= x1 + dx2)
			dx2 = GameState.viewportX + GameState.viewportWidth;
		else
			dx2 = x1 + dx2;
		if (GameState.viewportY + GameState.viewportHeight <= y1 + dy2)
			dy2 = GameState.viewportY + GameState.viewportHeight;
		else
			dy2 = y1 + dy2;
		if (dx2 < cx1) dx2 = cx1;
		if (dy2 < cy1) dy2 = cy1;
		GameEngine.setClip(cx1, cy1, dx2 - cx1, dy2 - cy1);
	}

	public static void drawScrollingText(int entryId, String txt, int anchor, int x, int clipW, int maxW, int col) {
		GameState.graphics.setColor(col);
		int tw = measureText(entryId, txt);
		// Text is scrolled only when it overflows maxW by more than a small tolerance: 4 px for
		// boxes up to 172 wide, 2 px for wider ones.
		if (tw > maxW + (maxW <= 172 ? 4 : 2)) {
			// text too wide: scroll it back and forth with a pause at each end
			GameUtils.saveClip();
			clipToBounds(x, 0, maxW, 205);
			// Timing is in hundredths of a pixel. The travel is 100 times the overflow, each end
			// pause is a sixth of that, and pauseRight is one sweep including both pauses.
			// Overflow 12 gives travel 1200, pause 200 and half-period 1600.
			int pauseLeft = 100 * (tw - maxW);
			int pauseMid = pauseLeft / 6;
			int pauseRight = pauseLeft + (pauseMid << 1);
			// The phase runs back and forth over a period twice the sweep, so the text slides out
			// and returns. In the example above, tick 900 gives offset 700 (7 px) and tick 1500
			// gives the full 1200 (12 px).
			int phase = GameState.scrollTick % (pauseRight << 1);
			if (phase > pauseRight)
				phase = (pauseRight << 1) - phase;
			int offset;
			if (phase > pauseRight - pauseMid) {
				offset = pauseRight - (pauseMid << 1);
			} else if (phase < pauseMid) {
				offset = 0;
			} else {
				offset = phase - pauseMid;
			}
			IndexUtils.drawText(entryId, txt, x - offset / 100, clipW, 20);
			IndexUtils.restoreClip();
		} else {
			// Anchor 17 moves x to the middle of the box and 24 to its right edge, so callers
			// always pass the box's left edge.
			if (anchor == 17)
				x += maxW >> 1;
			if (anchor == 24)
				x += maxW;
			IndexUtils.drawText(entryId, txt, x, clipW, anchor);
		}
	}

	/**
	 * Counts the visible children of the menu record, then for menus 0, 1, 2, 4, 6 and 7 builds a
	 * centred panel. The panel has a title node, a frame node and a list node, filled with icon
	 * rows, spacers and buttons, or with the three info nodes of menu 6. Other ids only set up
	 * scrolling on menuRoot when its height is negative.
	 */
	public static void layoutMenu(int idx) {
		int codeAt = GameState.dataTable[idx + 174];
		int cnt = 0;
		int type = GameState.dataTable[109 + codeAt];
		// Only record types 5 and 0 have countable children. Other types count as empty.
		if (type != 5 && type != 0) {
			cnt = 0;
		} else {
			for (int i = 3; i < GameState.dataTable[109 + codeAt + 2] + 3; i++) {
				int slot = GameState.dataTable[109 + codeAt + i];
				if (slot == -1 || GameState.dataTable[187 + (slot << 2) + 2] == 2)
					continue;
				cnt++;
			}
		}
		int screenH = GameLogic.getHeight(GameState.menuRoot);
		GameState.navMode = 1;
		switch (idx) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 6:
		case 7: {
			int fontH = IndexUtils.fontHeight(0);
			// rowHeight is max(fontH, 15), and gapHeight works out to max(16, fontH).
			int rowHeight = fontH > 15 ? fontH : 15;
			int gapHeight = 16 >= rowHeight ? 16 : fontH;
			int minW = 0;
			String titleStr = GameState.texts[GameState.titleId % 65443];
			int titleH = fontH + 2;
			int titleW = measureText(0, titleStr) + 16;
			GameState.menuWidth = 0;
			// 4 px between rows is pre-added. With fontH 12 and rows of types 4, 5 and 0, rowsH is
			// 8 + 15 + 16 + 16 = 55.
			int rowsH = (cnt - 1) << 2;
			for (int i = 0; i < cnt; i++) {
				int row = findChildByIndex(idx, i);
				String sub = GameState.texts[GameState.dataTable[187 + (row << 2) + 3] % 65443];
				int w = measureText(0, sub);
				int rowType = GameState.dataTable[187 + (row << 2)];
				if (rowType == 4) {
					// Addition binds tighter than the shift, so icon and spacer rows ask for (w +
					// 16) * 2 of width.
					if (GameState.menuWidth < w + 16 << 1)
						GameState.menuWidth = w + 16 << 1;
					rowsH += rowHeight;
				} else if (rowType == 5) {
					if (GameState.menuWidth < w + 16 << 1)
						GameState.menuWidth = w + 16 << 1;
					rowsH += gapHeight;
				} else {
					if (minW < w + 16)
						minW = w + 16;
					rowsH += 16;
				}
			}
			int warnH = 0;
			int flavorH = 0;
			int menuW;
			int menuX;
			int menuH;
			// Menu 6 sizes itself from the title, the progress line, the wrapped quoted flavour
			// text and texts 41 to 43, all in font 1024. The width is padded by 22 and capped at
			// the 176 px screen width.
			if (idx == 6) {
				menuW = 95;
				int[] widths = { measureText(1024, titleStr),
						measureText(1024, new StringBuffer().append(GameState.texts[39]).append(" 100%").toString()) };
				for (int i = 0; i < 2; i++) {
					if (menuW < widths[i]) menuW = widths[i];
				}
				String[] flavorWrap = GameEngine.wrapText(new StringBuffer().append("\"").append(GameState.texts[(65535 + IndexUtils.episodeValue(GameState.episode, 0)) % 65443]).append("\"").toString(), 165, 1024);
				for (int i = 0; i < flavorWrap.length; i++) {
					int w = measureText(1024, flavorWrap[i]);
					if (menuW < w) menuW = w;
				}
				for (int i = 41; i <= 43; i++) {
					int w = measureText(1024, GameState.texts[i % 65443]);
					if (menuW < w) menuW = w;
				}
				menuW += 22;
				if (menuW > 176) menuW = 176;
				menuX = (176 - menuW) >> 1;
				// When options[4] is below 35, the wrapped warning text sets the warning height.
				// Otherwise two lines are reserved.
				if (GameState.options[4] < 35) {
					String[] warnWrap = GameEngine.wrapText(GameState.texts[40], menuW, 1024);
					warnH = IndexUtils.fontHeight(1024) * warnWrap.length;
					GameLogic.clearArray(warnWrap);
				} else {
					warnH = IndexUtils.fontHeight(1024) << 1;
				}
				flavorH = IndexUtils.fontHeight(1024) * flavorWrap.length + 0 * (flavorWrap.length - 1);
				rowsH = flavorH + warnH + (IndexUtils.fontHeight(1024) << 1);
				menuH = rowsH + titleH + 22 + IndexUtils.fontHeight(1024);
				GameLogic.clearArray(flavorWrap);
			} else {
				GameState.navMode = 1;
				int fullW = minW + 24;
				// A row that would be too wide with its 24 px frame shrinks minW by the excess.
				if (fullW > 176)
					minW -= fullW - 176;
				if (GameState.menuWidth < minW)
					GameState.menuWidth = minW;
				if (GameState.menuWidth < titleW) {
					GameState.menuWidth = titleW;
				}
				menuW = GameState.menuWidth + 24;
				GameState.menuHalfWidth = GameState.menuWidth >> 1;
				// When the panel is too wide, both widths shrink by the excess. The half width is
				// kept at 31 or more.
				if (menuW > 176) {
					GameState.menuWidth -= (menuW - 176);
					GameState.menuHalfWidth -= (menuW - 176);
					if (GameState.menuHalfWidth < 31)
						GameState.menuHalfWidth = 31;
					menuW = 176;
				}
				menuX = (176 - menuW) >> 1;
				menuH = titleH + rowsH + 16;
			}
			// The panel must fit between a header band of fontHeight(1025) + 8 and 4 px above y
			// 185. It is centred in that space; a header of 13 gives a band of 21, and a 100 px
			// panel in the remaining 160 sits at y 51.
			if (menuH > 185 - (IndexUtils.fontHeight(1025) + 8) - 4) {
				menuH = 185 - (IndexUtils.fontHeight(1025) + 8) - 4;
			}
			int menuY = IndexUtils.fontHeight(1025) + 8 + ((185 - (IndexUtils.fontHeight(1025) + 8) - 4 - menuH) >> 1);
			if (titleW > menuW) {
				titleW = menuW;
			}
			// The title node is right-aligned over the panel, and its width is never more than the
			// panel's.
			int titleNode = GameLogic.createNode(15, GameState.menuRoot, menuX + menuW - titleW, menuY, titleW, titleH, true);
			setLabel(titleNode, titleStr);
			int areaY = menuY + titleH;
			int areaH = menuH - titleH;
			int childArea = GameLogic.createNode(14, GameState.menuRoot, menuX, areaY, menuW, areaH, true);
			setLabel(childArea, titleStr);
			menuW -= 16;
			int pageArea = 8;
			areaH -= 16;
			// Content taller than the area gets 8 px more top offset and 16 px less height.
			// Shorter content (except in menu 6) is centred and the list shrinks to its height.
			if (areaH < rowsH) {
				pageArea += 8;
				areaH -= 16;
			} else if (areaH > rowsH && idx != 6) {
				pageArea = 8 + ((areaH - rowsH) >> 1);
				areaH = rowsH;
			}
			int listH = areaH;
			int menuV = GameLogic.createNode(13, childArea, 8, pageArea, menuW, areaH, true);
			IndexUtils.setNodeParam(menuV, 2, rowsH);
			int itemY = 0;
			if (idx == 6) {
				// Raises the episode's stored value 3 to options[4] when the latter is larger, so
				// it only ever increases.
				if (GameState.options[4] > IndexUtils.episodeValue(GameState.episode, 3))
					GameEngine.updateUnitValue(GameState.episode, GameState.options[4], 3);
				GameEngine.refreshValues();
				GameLogic.createNode(21, menuV, 0, 0, menuW, flavorH, true);
				// Precedence makes this half of the space left after flavour, warning and one
				// line. It is only half a line when the content already overflows.
				int handleY = areaH < rowsH ? IndexUtils.fontHeight(1024) >> 1 : listH - flavorH - warnH - IndexUtils.fontHeight(1024) >> 1;
				int warnY = 0 + (flavorH + handleY);
				GameLogic.createNode(22, menuV, 0, warnY, menuW, warnH, true);
				GameLogic.createNode(23, menuV, 0, warnY + (warnH + handleY), menuW, IndexUtils.fontHeight(1024), true);
			} else {
				menuW -= 8;
				int firstItem = -1;
				for (int i = 0; i < cnt; i++) {
					int row = findChildByIndex(idx, i);
					int subType = GameState.dataTable[187 + (row << 2)];
					int titleIdx = GameState.dataTable[187 + ((row << 2) + 3)];
					int entryID;
					int rowH;
					switch (subType) {
					case 4: {
						rowH = rowHeight;
						int iconId = GameState.dataTable[187 + ((row << 2) + 1)];
						String label = GameState.texts[titleIdx % 65443];
						int btn;
						// Icon rows normally take the full list width with parameter 0. A negative
						// width is mirrored into -menuW - 15 with parameter 1.
						if (menuW >= 0) {
							btn = IndexUtils.createIconNode(10, menuV, iconId, 4, itemY + (rowHeight - 15 >> 1), menuW, 15);
							IndexUtils.setNodeParam(btn, 2, 0);
						} else {
							btn = IndexUtils.createIconNode(10, menuV, iconId, 4, itemY + (rowHeight - 15 >> 1), -menuW - 15, 15);
							IndexUtils.setNodeParam(btn, 2, 1);
						}
						IndexUtils.setNodeFlag(btn, 128, true);
						setLabel(btn, label);
						entryID = btn;
						break;
					}
					case 5: {
						rowH = gapHeight;
						entryID = -1;
						break;
					}
					default: {
						rowH = 16;
						String label = GameState.texts[titleIdx % 65443];
						int itemW = 4 + (menuW >> 1);
						// Buttons share the widest plain row's width when there is one. They are
						// centred on 4 + menuW / 2.
						int w = minW > 0 ? minW : measureText(0, label) + 16;
						entryID = GameEngine.createNamedObject(2, menuV, label, itemW - (w >> 1), itemY, w, 16);
						break;
					}
					}
					// Row 0 gets focus unless a later row matches the remembered choice: the
					// sub-menu choice for menus 4 and 7, the main one otherwise.
					if (i == 0 || row == (idx != 4 && idx != 7 ? GameState.mainMenuChoice : GameState.subMenuChoice)) {
						firstItem = entryID;
					}
					IndexUtils.setNodeParam(entryID, 1, row);
					itemY += rowH + 4;
				}
				GameUtils.setFocusedItem(firstItem);
			}
			// Only an overflowing list gets scroll limits and attributes, and menus 4, 7 and 0
			// restore their saved scroll position.
			if (listH < rowsH) {
				GameUtils.markSubtreeDirty(menuV, 28672);
				updateLayout(menuV, 0);
				GameUtils.setNodeAttribute(menuV, 14, 10240);
				GameUtils.setNodeAttribute(menuV, 17, 64);
				if (idx == 4 || idx == 7) {
					GameEngine.setPosition(menuV, 0, GameState.subMenuScroll);
					return;
				}
				if (idx == 0) {
					GameEngine.setPosition(menuV, 0, GameState.mainMenuScroll);
				}
			}
			return;
		}
		default: {
			if (screenH < 0) {
				GameUtils.markSubtreeDirty(GameState.menuRoot, 28672);
				updateLayout(GameState.menuRoot, 0);
				GameUtils.setNodeAttribute(GameState.menuRoot, 14, 10240);
				GameUtils.setNodeAttribute(GameState.menuRoot, 17, 64);
			}
		}
		}
	}

	/**
	 * Builds a dialog from dialogText. Kind 1 is modal with no and yes buttons, kind 0 has the
	 * same two buttons placed on the root, and kind 2 has a single OK button. Other kinds get no
	 * buttons. It also hides the menu trees and, when modal, adds an overlay.
	 */
	public static void showMenu(int dialogKind, int titleIdx) {
		GameState.modalDialog = dialogKind == 1;
		GameState.dialogResult = -1;
		GameState.dialogMessage = GameState.dialogText;
		if (GameState.dialogMessage == null) {
			GameState.dialogMessage = "";
		} else if (titleIdx != -1 || dialogKind == 2 || dialogKind == 1) {
			// With a title, or for kinds 1 and 2, the message's last character is dropped.
			GameState.dialogMessage = GameState.dialogMessage.substring(0, GameState.dialogMessage.length() - 1);
		}
		GameState.dialogTitle = titleIdx;
		String titleStr = titleIdx != -1 ? GameState.texts[GameState.dialogTitle % 65443] : "";
		String noLabel = GameState.texts[8];
		String yesLabel = GameState.texts[9];
		if (dialogKind == 2) {
			yesLabel = GameState.texts[1];
		} else if (dialogKind == 1) {
			noLabel = GameState.texts[2];
			yesLabel = GameState.texts[3];
		}
		int maxW = measureText(1024, GameState.dialogMessage) + 16;
		int maxH = GameState.dialogMessage.length() != 0 ? IndexUtils.fontHeight(1024) + 8 : 0;
		if (maxW > 176) maxW = 176;
		int titleW = 0;
		int bigGap = 8;
		int defaultY = (dialogKind != 2 && !GameState.modalDialog) ? 0 : 24;
		int wrapY = 32;
		int wrapH = 153;
		if (GameState.dialogTitle != -1) {
			// shrink the text area until the dialog fits on screen
			do {
				if (wrapY > maxH + 4) {
					wrapY -= 4;
				} else {
					wrapY = maxH;
					wrapH -= 4;
				}
				GameUtils.drawDialog(1024, titleStr, 8, wrapY, 160, wrapH, 8, 8, 15, true);
				bigGap = GameState.wrapHeight;
			} while (GameState.wrapTop + bigGap + defaultY > 181);
			setSelection(-1, true);
			titleW = GameState.wrapWidth;
		}
		int leftBtnW = measureText(0, noLabel) + 16;
		int midBtnW = measureText(0, yesLabel) + 16;
		// Both buttons share the wider label width plus 16. If two buttons plus 24 px would pass
		// 176, each is fixed at 76.
		if (midBtnW > leftBtnW) leftBtnW = midBtnW;
		int rightGap = (leftBtnW << 1) + 24;
		if (rightGap > 176) {
			rightGap = 176;
			leftBtnW = 76;
		}
		// The dialog is as wide as the largest of the message, the wrapped title and the button
		// row.
		int outerW = maxW > titleW ? (maxW > rightGap ? maxW : rightGap) : (titleW > rightGap ? titleW : rightGap);
		int innerH = maxH + bigGap + defaultY + (GameState.dialogTitle != -1 ? 4 : 0);
		int outerX = (176 - outerW) >> 1;
		int topMargin = (GameState.dialogTitle != -1 ? GameState.wrapTop : 98) - maxH;
		int rightX;
		int ctrlBot;
		int padRight;
		// Modal buttons sit inside the dialog, 24 px above its bottom, either side of centre with
		// an 8 px gap. Non-modal ones sit on the root near the screen's lower corners with smaller
		// margins in compact layout.
		if (GameState.modalDialog) {
			ctrlBot = innerH - 16 - 8;
			padRight = (outerW >> 1) - 4 - leftBtnW;
			rightX = (outerW >> 1) + 4;
		} else {
			ctrlBot = 189 - (GameState.compactLayout ? 3 : 4);
			padRight = GameState.compactLayout ? 2 : 4;
			rightX = 176 - leftBtnW - padRight;
		}
		GameState.dialogNode = GameLogic.createNode(5, 0, outerX, topMargin, outerW, innerH, true);
		// Gives the dialog the largest counter, which also reorders it unless it already held that
		// value.
		setCounter(GameState.dialogNode, Integer.MAX_VALUE);
		// Clears flag 128 on each of the 250 entities that is not persistent, before the dialog's
		// own buttons set it. slot follows entities[i] in step with i.
		for (int i = 0, slot = GameState.entities[0].handle; i < 250; i++, slot = GameState.entities[i % 250].handle) {
			if (!GameState.entities[i].persistent)
				IndexUtils.setNodeFlag(slot, 128, false);
		}
		GameState.noButton = -1;
		GameState.yesButton = -1;
		if (dialogKind != 0 && dialogKind != 1) {
			if (dialogKind == 2) {
				int okBtn = GameEngine.createNamedObject(7, GameState.dialogNode, yesLabel, outerW - leftBtnW >> 1, ctrlBot, leftBtnW, 16);
				IndexUtils.setNodeFlag(okBtn, 128, true);
				IndexUtils.setNodeOption(okBtn, 131099, 1);
				GameUtils.setFocusedItem(okBtn);
			}
		} else {
			int noBtn = GameEngine.createNamedObject(6, GameState.modalDialog ? GameState.dialogNode : 0, noLabel, padRight, ctrlBot, leftBtnW, 16);
			IndexUtils.setNodeOption(noBtn, GameState.modalDialog ? 44 : 196632, 1);
			if (GameState.modalDialog) {
				IndexUtils.setNodeFlag(noBtn, 128, true);
				GameUtils.setFocusedItem(noBtn);
			} else {
				IndexUtils.setNodeFlag(noBtn, 128, false);
				GameState.noButton = noBtn;
			}
			int yesBtn = GameEngine.createNamedObject(7, GameState.modalDialog ? GameState.dialogNode : 0, yesLabel, rightX, ctrlBot, leftBtnW, 16);
			if (!GameState.modalDialog)
				IndexUtils.setNodeOption(yesBtn, 43, 1);
			if (GameState.modalDialog) {
				IndexUtils.setNodeFlag(yesBtn, 128, true);
			} else {
				IndexUtils.setNodeFlag(yesBtn, 128, false);
				GameState.yesButton = yesBtn;
			}
		}
		if (GameState.menuRoot != -1) {
			GameUtils.setSubtreeVisible(GameState.menuRoot, false);
		}
		if (GameState.secondaryRoot != -1) {
			GameUtils.setSubtreeVisible(GameState.secondaryRoot, false);
		}
		if (GameState.modalDialog) {
			GameState.overlayNode = IndexUtils.createOverlay(false, true);
			IndexUtils.setNodeOption(GameState.overlayNode, 43, 1);
		}
		GameState.dialogOpen = true;
		GameState.dialogClosing = false;
	}

	public static String getMenuLabel(int strIdx, int mode, int param) {
		String text = GameState.texts[strIdx % 65443];
		if (mode == 0) {
			if (GameUtils.getEntryValue(param, 1) == 0) {
				String prefix = GameState.texts[78];
				text = new StringBuffer().append(prefix).append(" #").append(param + 1).toString();
			}
		} else if (mode == 1) {
			if (GameUtils.getCellValue(param, 1) == 2)
				return null;
			int page = GameUtils.getPageEntry(1);
			int total = page + GameUtils.getPageEntry(0);
			text = replacePlaceholder(text, new StringBuffer().append("").append(page).append("/").append(total).toString(), 1);
		}
		return text;
	}

	/**
	 * Treats data as records of step ints and returns the index of the first record whose first
	 * int equals value. For step 4, a match at data[8] gives 2. A trailing partial record is
	 * ignored, and -1 means no match.
	 */
	public static int indexOfValue(int[] data, int step, int value) {
		int offset = 0;
		int count = data.length / step;
		for (int i = 0; i < count; i++) {
			if (data[offset] == value)
				return i;
			offset += step;
		}
		return -1;
	}

	/**
	 * Switching to a different episode than the saved one clears the save slots. The scene names
	 * are then registered, and the saved chapter is loaded, or chapter 1 on first run; first run
	 * also sets options[4] to 100 and saves menu state once that load returns -100.
	 */
	public static void enterEpisode() {
		GameState.episodeState = 0;
		GameUtils.updateMainMenu2();
		GameUtils.loadTileSet(4);
		IndexUtils.setLoadPhase(1);
		GameEngine.loadSection(11);
		GameState.episodeLoaded = false;
		if (GameState.selectedEpisode != GameState.options[3])
			GameEngine.clearSaveSlots();
		GameState.episode = GameState.selectedEpisode;
		String prefix = new StringBuffer().append("EPISODE").append(GameState.episode).toString();
		for (int i = 0; i < 9; i++) {
			// Both branches give i + 1, so scenes 1 to 9 are registered with the "EPISODE<n>"
			// name.
			int s = i == 0 ? 1 : i + 1;
			loadEpisode(s, prefix);
		}
		IndexUtils.setLoadPhase(4);
		GameUtils.loadTileSet(8);
		IndexUtils.openScreen(65542);
		int[] items = GameUtils.findNodes(1, 65537, null);
		GameUtils.setNodeAttributes(items, 0);
		boolean first = GameState.options[2] == 0;
		if (first)
			GameState.options[4] = 100;
		int id = IndexUtils.loadChapter(first ? 1 : (int) GameState.options[2]);
		if (id == -100 && first) {
			GameUtils.saveMenuState();
		}
	}

	public static void setSpeedLevel(int level) {
		switch (level) {
		case 0:
			GameUtils.vibrateDevice(100);
			break;
		case 1:
			GameUtils.vibrateDevice(200);
			break;
		case 2:
			GameUtils.vibrateDevice(400);
			break;
		}
	}

	/**
	 * Negative values become 0 and values above hi become hi. For example, clamp(-5, 3, 10) is 0
	 * and clamp(12, 3, 10) is 10.
	 */
	public static int clamp(int value, int lo, int hi) {
		if (value < 0) {
			return 0;
		}
		if (value > hi) {
			return hi;
		}
		return value;
	}

	/**
	 * Reads one record: [1] type, [2] image, [3] and [4] anchor, [5] and [6] size, [7] point
	 * count, then point triples. It returns the index just past the terminator value, which is
	 * where the next record starts.
	 */
	public static int parseRecord(int[] data, int offset) {
		int p = offset;
		do {
			p++;
		} while (data[p] != -16777197);
		GameState.recordType = data[offset + 1];
		GameState.recordImage = data[offset + 2];
		GameState.recordWidth = data[offset + 5];
		GameState.recordHeight = data[offset + 6];
		// Sizes given as -1 are taken from the image, and this must happen before the anchors
		// default to half the size.
		if (GameState.recordImage != -1) {
			if (GameState.recordWidth == -1)
				GameState.recordWidth = getGlyphWidth(GameState.recordImage);
			if (GameState.recordHeight == -1)
				GameState.recordHeight = IndexUtils.getImageHeight(GameState.recordImage);
		}
		GameState.recordAnchorX = data[offset + 3];
		GameState.recordAnchorY = data[offset + 4];
		GameState.recordPointCount = data[offset + 7];
		GameState.recordPoints = null;
		if (GameState.recordPointCount > 0) {
			offset += 8;
			GameState.recordPoints = new int[GameState.recordPointCount * 3];
			System.arraycopy(data, offset, GameState.recordPoints, 0, GameState.recordPointCount * 3);
		}
		GameState.recordAnchorX = IndexUtils.scaleCoord(GameState.recordAnchorX);
		GameState.recordAnchorY = IndexUtils.scaleCoord(GameState.recordAnchorY);
		// An anchor of 65535 after scaling means centre; for example, width 30 gives 15.
		if (GameState.recordAnchorX == 65535)
			GameState.recordAnchorX = GameState.recordWidth >> 1;
		if (GameState.recordAnchorY == 65535)
			GameState.recordAnchorY = GameState.recordHeight >> 1;
		// vector images are rendered into the spare image slot 24
		if (GameState.recordImage <= -4096) {
			// The vector drawing is rendered at 0,0 into image slot 24 at the record's size.
			// Drawing is then pointed back at the screen and the record is redirected to slot 24.
			GameEngine.createImage(24, GameState.recordWidth, GameState.recordHeight);
			selectImageGraphics(24);
			GameEngine.setClip(0, 0, GameState.recordWidth, GameState.recordHeight);
			IndexUtils.drawVector(-4096 - GameState.recordImage, 0, 0);
			GameState.graphics = GameState.screenGraphics;
			GameLogic.removeEntry(GameState.recordImage);
			GameState.recordImage = 24;
		}
		IndexUtils.finishRecord(true);
		return p + 1;
	}

	/**
	 * The header form picks text 81 or 82 depending on whether the current choice starts with the
	 * marker value. Otherwise the result is the choice's text, prefixed with choicePrefix's text
	 * and a space when the selected-state test matches.
	 */
	public static String getStatusText(boolean header) {
		if (header) {
			return GameState.texts[(GameState.choiceData[GameState.choiceIndex] == -16777203 ? 81 : 82) % 65443];
		}
		return new StringBuffer().append((GameState.choicePrefix != -1 && GameUtils.isSelectedStateActive() == GameState.selectedState) ? new StringBuffer().append(GameState.texts[GameState.choicePrefix % 65443]).append(" ").toString() : "").append(GameState.texts[GameState.choiceData[GameState.choiceIndex + 2 + GameState.choiceOffset] % 65443]).toString();
	}

	public static boolean isBusy() {
		return GameState.busyCount != 0;
	}

	/**
	 * Restores saved script state from the stored record. For each trigger it reads bytes for
	 * fields 8, 9 and 10, a big-endian int for field 12, and one type-dependent byte. It then
	 * reads one done-byte per block and twelve scene bytes, and restarts the current block at step
	 * 0. A missing record changes nothing. An exception part way stops the restore with earlier
	 * fields already written.
	 */
	public static void loadResourceData() {
		byte[] data = IndexUtils.readRecord("nciHid");
		if (data == null)
			return;
		try {
			GameState.scriptReader = GameUtils.createByteReader(data);
			int slotOffset = 0;
			for (int k = 0; k < GameState.triggerCount; k++) {
				// Bytes are read signed, so each field holds -128 to 127. A read that cannot be
				// refilled also gives -1.
				GameState.triggers[slotOffset + 8] = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
				GameState.triggers[slotOffset + 9] = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
				GameState.triggers[slotOffset + 10] = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
				GameState.triggers[slotOffset + 12] = (GameState.scriptReader.pos += 4) > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 4) ? -1
						: ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 4] << 24 | (((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 3] & 0xff) << 16
						| (((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 2] & 0xff) << 8 | ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1] & 0xff;
				// Type 0 triggers store one more byte in field 13, and type 2 triggers store one
				// in field 14. Other types store none, so the field order must match the saved
				// layout exactly.
				if (GameState.triggers[slotOffset] == 0)
					GameState.triggers[slotOffset + 13] = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
				else if (GameState.triggers[slotOffset] == 2)
					GameState.triggers[slotOffset + 14] = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
				// Trigger records vary in size, and getSlotSize returns the offset of the next
				// one.
				slotOffset = GameUtils.getSlotSize(slotOffset);
			}
			for (int k = 0; k < GameState.blockCount; k++) {
				GameState.blocks[(k << 1) + 1] = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			}
			GameState.savedCounter = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.currentBlock = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.previousBlock = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.sceneAnchorX = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.sceneAnchorY = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.sceneBackground = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.sceneEffect = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.sceneAction = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.sceneOverlay = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.sceneOffsetX = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.sceneOffsetY = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			GameState.sceneMusic = ++GameState.scriptReader.pos > GameState.scriptReader.limit && !GameLogic.tryAdvance(GameState.scriptReader, 1) ? -1 : (int) ((ByteReader) GameState.scriptReader).data[GameState.scriptReader.pos - 1];
			if (GameState.currentBlock != -1) {
				GameLogic.loadBlock(GameState.script, GameState.blocks[2 * GameState.currentBlock]);
				GameState.blockStarted = true;
				GameState.blockStep = 0;
			}
			GameState.scriptReader = GameEngine.release(GameState.scriptReader);
		} catch (Exception e) {
		}
	}

	/**
	 * idx is a trigger offset, and -1 never matches. The type must equal stateId. Type 2 can be
	 * rejected by a set field 16 or a zero field 14, and type 3 by a team check unless playerMode
	 * is 1 or idx is the current trigger.
	 */
	public static boolean checkState(int idx, int stateId, boolean checkEntity, boolean checkTeam) {
		if (idx == -1)
			return false;
		boolean match = false;
		if (GameState.triggers[idx] == stateId) {
			match = true;
			if (stateId == 2) {
				if (checkEntity && GameState.triggers[idx + 16] != -1)
					match = false;
				if (checkTeam && GameState.triggers[idx + 14] == 0)
					match = false;
			} else if (stateId == 3) {
				if (checkTeam && GameState.playerMode != 1 && GameState.currentTrigger != idx)
					match = false;
			}
		}
		return match;
	}

	public static void resetSelection() {
		GameState.cursorX = 0;
		GameState.cursorY = GameState.cursorX;
		GameState.cursorTarget = -1;
		GameEngine.clearBuffer();
	}

	/**
	 * Chooses the script block for a trigger and starts it. Field 5 is the start block, 6 the end
	 * block, 7 a condition and 11 an event id. Returns whether the trigger advanced, and only then
	 * are its pending scene fields 8 to 10 applied.
	 */
	public static boolean updateSelection(int idx) {
		boolean advance = true;
		GameState.currentBlock = GameState.triggers[idx + 5];
		if (GameState.currentBlock >= 0) {
			// With no condition or event, this takes the first block in the start-to-end range
			// whose done byte is 0. A block before the end does not advance, and a range that is
			// all done lands on the end block.
			if (GameState.triggers[idx + 7] == -1 && GameState.triggers[idx + 11] == -1 && GameState.triggers[idx + 6] != -1) {
				// pick the first unfinished block in the trigger's range
				for (int i = GameState.currentBlock; i <= GameState.triggers[idx + 6]; i++) {
					if (GameState.blocks[i * 2 + 1] == 0) {
						GameState.currentBlock = i;
						if (i != GameState.triggers[idx + 6]) {
							advance = false;
							if (GameState.triggers[idx + 9] != -1)
								GameState.triggers[idx + 9] = -1;
						}
						break;
					} else if (i == GameState.triggers[idx + 6]) {
						GameState.currentBlock = i;
						break;
					}
				}
			} else if (GameState.triggers[idx + 7] == -2 || GameState.triggers[idx + 7] == -1) {
				// keep current
			} else if (!GameUtils.containsEntry(GameState.triggers[idx + 7], 1)) {
				GameState.currentBlock = GameState.triggers[idx + 5];
				advance = false;
			} else {
				GameState.currentBlock = GameState.triggers[idx + 6];
			}
			// With an event id, a matching pending event goes back to the start block. Another
			// pending event jumps to eventBlock, which may be -1 and leave nothing to load. No
			// pending event holds at the end block without advancing.
			if (GameState.triggers[idx + 11] != -1) {
				if (GameState.pendingEvent == GameState.triggers[idx + 11]) {
					GameState.currentBlock = GameState.triggers[idx + 5];
					GameState.pendingEvent = -1;
				} else if (GameState.pendingEvent != -1 && GameState.eventBlock != -1) {
					GameState.pendingEvent = -1;
					GameState.currentBlock = GameState.eventBlock;
					advance = false;
					GameState.eventHandled = true;
				} else if (GameState.pendingEvent != -1) {
					GameState.pendingEvent = -1;
					GameState.currentBlock = GameState.eventBlock;
					advance = false;
					GameState.eventHandled = true;
				} else {
					GameState.currentBlock = GameState.triggers[idx + 6];
					advance = false;
				}
			} else if (GameState.pendingEvent != -1 && GameState.eventBlock != -1) {
				GameState.currentBlock = GameState.eventBlock;
				advance = false;
				GameState.eventHandled = true;
			} else if (GameState.pendingEvent != -1) {
				GameState.eventHandled = true;
			}
		}
		if (advance) {
			if (GameState.triggers[idx + 8] != -1) {
				GameState.sceneAction = GameState.triggers[idx + 8];
				GameState.triggers[idx + 8] = -1;
			}
			if (GameState.triggers[idx + 9] != -1) {
				GameState.sceneEffect = GameState.triggers[idx + 9];
				GameState.triggers[idx + 9] = -1;
			}
			if (GameState.triggers[idx + 10] != -1) {
				GameState.sceneBackground = GameState.triggers[idx + 10];
				GameState.triggers[idx + 10] = -1;
			}
			// Music entries are not consumed, and the last match wins. Overlay entries are marked
			// -1 once used, so each plays once.
			for (int i = 0; i < 2 * GameState.musicMapCount; i += 2) {
				if (GameState.musicMap[i + 0] == idx) {
					GameState.sceneMusic = GameState.musicMap[i + 1];
				}
			}
			for (int i = 0; i < 2 * GameState.overlayMapCount; i += 2) {
				if (GameState.overlayMap[i + 0] == -1)
					continue;
				if (GameState.overlayMap[i + 0] == idx) {
					GameState.sceneOverlay = GameState.overlayMap[i + 1];
					GameState.overlayMap[i + 0] = -1;
				}
			}
			resetSelection();
		}
		if (GameState.currentBlock != -1) {
			// A block that is already done is replaced by fallbackBlock unless the trigger still
			// has pending fields 8 or 9 or is referenced.
			if (GameState.fallbackBlock != -1) {
				if (GameState.blocks[2 * GameState.currentBlock + 1] != 0) {
					boolean skip = false;
					if (GameState.triggers[idx + 8] != -1)
						skip = true;
					if (GameState.triggers[idx + 9] != -1)
						skip = true;
					if (!skip) {
						skip = GameEngine.isReferenced(idx);
					}
					if (!skip) {
						GameState.currentBlock = GameState.fallbackBlock;
					}
				}
			}
		}
		if (GameState.currentBlock != -1) {
			boolean transition = true;
			int scan = 0;
			for (int i = 0; i < GameState.triggerCount; i++) {
				if (GameState.triggers[scan + 8] != -1)
					transition = false;
				if (GameState.triggers[scan + 9] != -1)
					transition = false;
				scan = GameUtils.getSlotSize(scan);
			}
			// The block is parsed as a transition only when no trigger has pending fields 8 or 9,
			// a transition block exists and no music is queued. Otherwise it is loaded normally.
			if (transition && GameState.transitionBlock != -1 && GameState.sceneMusic == -1) {
				GameLogic.parseBlock(GameState.script, GameState.blocks[2 * GameState.currentBlock], -1, false, true, false);
				GameState.transitionPending = false;
			} else {
				GameLogic.loadBlock(GameState.script, GameState.blocks[2 * GameState.currentBlock]);
			}
			GameState.blockStarted = true;
			GameState.blockStep = 0;
			int key = GameState.currentBlock;
			if (key != -1) {
				int offset = 0;
				for (int i = 0; i < GameState.triggerCount; i++) {
					boolean visit = false;
					// Triggers with condition -2 whose end block is the new block apply their
					// scene fields. Each then changes its state: type 0 sets field 13 to 1, type 1
					// sets field 12 to -1, and type 2 flips field 14, so 1 becomes 0 and any other
					// value becomes 1.
					if (GameState.triggers[offset + 7] == -2) {
						if (GameState.triggers[offset + 6] == key)
							visit = true;
					}
					if (visit) {
						if (GameState.triggers[offset + 10] != -1)
							GameState.sceneBackground = GameState.triggers[offset + 10];
						if (GameState.triggers[offset + 9] != -1) {
							GameLogic.startAction(GameState.triggers[offset + 9], 1, true);
						}
						if (GameState.triggers[offset + 8] != -1) {
							GameLogic.applyAction(GameState.triggers[offset + 8], 1);
						}
					}
					if (visit) {
						switch (GameState.triggers[offset]) {
						case 0:
							GameState.triggers[offset + 13] = 1;
							break;
						case 1:
							GameState.triggers[offset + 12] = -1;
							break;
						case 2:
							if (GameState.triggers[offset + 14] == 1)
								GameState.triggers[offset + 14] = 0;
							else
								GameState.triggers[offset + 14] = 1;
							break;
						}
					}
					offset = GameUtils.getSlotSize(offset);
				}
			}
			resetSelection();
		}
		return advance;
	}

	/**
	 * Codes of -4096 and below are vector drawings numbered downward, so -4100 draws vector 4. -1
	 * draws nothing. Anything else is drawn as a sprite with anchor 20.
	 */
	public static void applyEffect(int code, int slot, int flags) {
		if (code <= -4096) {
			IndexUtils.drawVector(-4096 - code, slot, flags);
			return;
		}
		if (code == -1) {
			return;
		}
		GameEngine.drawSprite(code, slot, flags, 20, 0);
	}

	public static void clearCursor() {
		GameState.cursorItem = -1;
		GameEngine.clearRange(0, 499);
	}

	/**
	 * Hotspot edges are inclusive on all sides. The first hit is kept unless its id is above 999,
	 * in which case a later hit replaces it. First hit 1200 then 5 gives 5, while first hit 5
	 * stays 5.
	 */
	public static int findItemAt(int mx, int my) {
		int best = -1;
		for (int k = 0; k < 16; k++) {
			if (GameState.hotspotIds[k] == -1)
				continue;
			if (GameState.hotspotX[k] > mx)
				continue;
			if (GameState.hotspotX[k] + GameState.hotspotWidth[k] < mx)
				continue;
			if (GameState.hotspotY[k] > my)
				continue;
			if (GameState.hotspotY[k] + GameState.hotspotHeight[k] < my)
				continue;
			if (best == -1 || best > 999)
				best = GameState.hotspotIds[k];
		}
		return best;
	}

	public static void reloadImage(int paneId) {
		GameState.paneId = paneId;
		// The old string list is released before the reference is dropped and rebuilt for the new
		// pane.
		GameLogic.clearRange(GameState.paneStrings);
		GameState.paneStrings = null;
		GameState.paneStrings = GameLogic.buildStringList(paneId, GameState.paneData, 3, 2, 0);
	}

	/**
	 * questCheckBusy blocks re-entry while a check is running and is cleared on every return
	 * shown. Each quest record is questStride ints: [0] action, [1] kind, and [3], [4], [5] the
	 * lengths of three id lists stored from [6]. The first action whose requirements are met and
	 * whose applyAction succeeds ends the scan with true.
	 */
	public static boolean hasAvailableQuest() {
		if (GameState.questCheckBusy)
			return false;
		GameState.questCheckBusy = true;
		int stepCount = GameState.quests.length / GameState.questStride;
		int scan = 0;
		for (int i = 0; i < stepCount; i++) {
			int kind = GameState.quests[scan + 1];
			if (kind == 2) {
				// The first list names other quests by their [0] id. Each one's kind must be 1.
				int reqCount = GameState.quests[scan + 3];
				if (reqCount > 0) {
					int p = scan + 6;
					boolean allMet = true;
					for (int j = 0; j < reqCount; j++) {
						int reqId = GameState.quests[p++];
						int idx = indexOfValue(GameState.quests, GameState.questStride, reqId);
						if (GameState.quests[idx * GameState.questStride + 1] != 1) {
							allMet = false;
							break;
						}
					}
					if (allMet) {
						if (GameLogic.applyAction(GameState.quests[scan], 0)) {
							GameState.questCheckBusy = false;
							return true;
						}
					}
				}
				// The second list starts after the first and is checked through the palette
				// lookup. Each entry value 1 must equal 1.
				int altCount = GameState.quests[scan + 4];
				if (altCount > 0) {
					int p = scan + 6 + GameState.quests[scan + 3];
					boolean allMet2 = true;
					for (int j = 0; j < altCount; j++) {
						int reqId = GameState.quests[p++];
						int questIdx = GameEngine.lookupPalette(reqId);
						if (GameUtils.getEntryValue(questIdx, 1) != 1) {
							allMet2 = false;
							break;
						}
					}
					if (allMet2) {
						if (GameLogic.applyAction(GameState.quests[scan], 0)) {
							GameState.questCheckBusy = false;
							return true;
						}
					}
				}
			}
			// Kind 0 quests use only the third list, and their action runs with mode 1 instead of
			// 0.
			if (kind == 0) {
				int scanCount = GameState.quests[scan + 5];
				if (scanCount > 0) {
					int p = scan + 6 + GameState.quests[scan + 3] + GameState.quests[scan + 4];
					boolean allMet3 = true;
					for (int j = 0; j < scanCount; j++) {
						int reqId = GameState.quests[p++];
						int questIdx = GameEngine.lookupPalette(reqId);
						if (GameUtils.getEntryValue(questIdx, 1) != 1) {
							allMet3 = false;
							break;
						}
					}
					if (allMet3) {
						if (GameLogic.applyAction(GameState.quests[scan], 1)) {
							GameState.questCheckBusy = false;
							return true;
						}
					}
				}
			}
			scan += GameState.questStride;
		}
		GameState.questCheckBusy = false;
		return false;
	}

	public static int getFlagWord(int slot) {
		// Returns only the low 16 bits of the third int in the slot's flag table entry.
		return GameState.flagTable[IndexUtils.tableOffset(slot) + 2] & 0xFFFF;
	}

}
