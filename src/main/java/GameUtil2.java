/*
 * Static helpers that work almost entirely through shared fields of GameState, with no state of
 * their own. They turn packed records from the shared reader into PNG bytes and flipped variants,
 * fill triangles by scanline, smooth the frame clock, and step game logic in fixed ticks before
 * walking the actor tree once. They also drive actor state changes and sibling ordering, lay out
 * menu and dialog panels from item records, and write save and event tables to records. Most
 * inputs are packed arrays (table, slotBase, actorData, unlockTable) that the code reads by fixed
 * offsets and passes on to GameEngine, GameLogic, TextUtil and GameUtil.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameUtil2 {

	// Standard CRC-32 (polynomial 0xedb88320), table built lazily on first use
	public static void updateCrc32(byte[] data, int length) {
		// The table is built only on the first call and kept in GameState, so later calls share
		// it; GameState.crc is neither preset nor inverted here, so the caller sets its start
		// value and any final inversion, and repeated calls extend one running checksum.
		if (GameState.crcTable == null) {
			GameState.crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				for (int k = 0; k < 8; k++) {
					if ((c & 1) != 0)
						c = 0xedb88320 ^ (c >>> 1);
					else
						c >>>= 1;
				}
				GameState.crcTable[n] = c;
			}
		}
		// Sign extension of data[i] only touches high bits, which the & 0xff mask drops, so
		// negative bytes index the table correctly.
		for (int i = 0; i < length; i++)
			GameState.crc = GameState.crcTable[(GameState.crc ^ data[i]) & 0xff] ^ (GameState.crc >>> 8);
	}

	/**
	 * Reads one image record from GameState.reader: two big-endian 16-bit header values, a mode
	 * byte, the pixel bytes, then a byte whose low four bits count extra variants. The base image
	 * goes in images[slot], and each variant goes in the next slot. Any exception stops decoding
	 * quietly, and the method still returns one past the last slot written.
	 */
	public static int decodeCommands(int slot) {
		try {
			// Each read moves pos forward first; if that passes limit, skipBytes is asked to
			// supply more data, and when it can't, the value becomes -1. Otherwise the two bytes
			// just passed are combined high byte first.
			GameState.headerA = (GameState.reader.pos += 2) > GameState.reader.limit
					&& !GameLogic.skipBytes(GameState.reader, 2) ? -1
							: (((ByteReader) GameState.reader).data[GameState.reader.pos - 2] & 255) << 8
									| ((ByteReader) GameState.reader).data[GameState.reader.pos - 1] & 255;
			GameState.headerB = (GameState.reader.pos += 2) > GameState.reader.limit
					&& !GameLogic.skipBytes(GameState.reader, 2) ? -1
							: (((ByteReader) GameState.reader).data[GameState.reader.pos - 2] & 255) << 8
									| ((ByteReader) GameState.reader).data[GameState.reader.pos - 1] & 255;
			GameState.mode = ++GameState.reader.pos > GameState.reader.limit
					&& !GameLogic.skipBytes(GameState.reader, 1) ? -1
							: ((ByteReader) GameState.reader).data[GameState.reader.pos - 1] & 255;
			// Mode 255 makes each unit of headerA four bytes wide. For example, headerA 10,
			// headerB 3 and mode 255 give 40 * 3 = 120 bytes; any other mode gives 30.
			int length = (GameState.mode == 255 ? GameState.headerA << 2 : GameState.headerA) * GameState.headerB;
			// The pixel bytes are placed so they end at index 3448 of the buffer, which leaves the
			// front free for the PNG that writePng builds; a length of 120 gives an offset of
			// 3329.
			int offset = 3450 - length - 1;
			GameUtil.readBytes(GameState.reader, GameState.buffer, offset, length);
			GameState.dirty = false;
			int count = length;
			int start = offset;
			GameState.bufferOffset = offset;
			// Keeps an untouched copy of the pixels, because each variant below changes the buffer
			// in place.
			for (int i = 0; i < count; i++)
				GameState.rowBuffer[i] = GameState.buffer[i + start];
			GameLogic.writePng(offset);
			// The bytes writePng produced in buffer[0, bufferLength) are passed to
			// TextUtil.hashBytes, and its result becomes the base image.
			GameState.images[slot] = TextUtil.hashBytes(GameState.buffer, 0, GameState.bufferLength);
			byte op;
			int opCount;
			// Only the low nibble counts, so up to 15 variant codes follow; a count of 0 skips
			// variants and leaves imageKinds untouched.
			if ((opCount = (op = ++GameState.reader.pos > GameState.reader.limit
					&& !GameLogic.skipBytes(GameState.reader, 1) ? (byte) -1
							: ((ByteReader) GameState.reader).data[GameState.reader.pos - 1]) & 15) > 0) {
				int[] codes = new int[opCount];
				for (int k = 0; k < opCount; k++)
					codes[k] = ++GameState.reader.pos > GameState.reader.limit
							&& !GameLogic.skipBytes(GameState.reader, 1) ? -1
									: (int) ((ByteReader) GameState.reader).data[GameState.reader.pos - 1];
				for (int k = 0; k < opCount; k++) {
					int code = codes[k];
					// Restores rowSize bytes from the saved copy before every variant, so each
					// flip starts from the original pixels and flips never stack.
					for (int j = 0; j < GameState.rowSize; j++)
						GameState.buffer[j + GameState.bufferOffset] = GameState.rowBuffer[j];
					// Codes 1 to 7 pick a flip call; any other code adds the unflipped pixels
					// again as a variant.
					switch (code) {
						case 1:
							GameEngine.flipImage(true, false);
							break;
						case 2:
							TextUtil.setFlip(true, true);
							break;
						case 3:
							GameEngine.flipImage(false, true);
							break;
						case 4:
							TextUtil.setFlip(true, false);
							break;
						case 5:
							TextUtil.setFlip(false, true);
							break;
						case 6:
							GameEngine.flipImage(false, false);
							break;
						case 7:
							GameEngine.flipImage(true, true);
							break;
					}
					GameLogic.writePng(GameState.bufferOffset);
					// A variant is stored one past the current slot, and its code is stored at the
					// current slot. Starting at slot 4 with two codes, images 5 and 6 are filled,
					// imageKinds[4] and [5] hold the codes, imageKinds[6] gets 15, and 7 is
					// returned.
					GameState.images[slot + 1] = TextUtil.hashBytes(GameState.buffer, 0, GameState.bufferLength);
					GameState.imageKinds[slot] = codes[k];
					slot++;
				}
				// A 15 ends the list of kinds after the last variant.
				GameState.imageKinds[slot] = 15;
			}
		} catch (Exception ex) {
		}
		return slot + 1;
	}

	public static void createImage(int slot, int width, int height) {
		GameState.images[slot] = Image.createImage(width, height);
	}

	public static void selectGraphics(int slot) {
		// Image.getGraphics only works on mutable images, so the slot must hold one made by
		// createImage or similar.
		GameState.graphics = GameState.images[slot].getGraphics();
	}

	/**
	 * Bit 1 takes precedence over bit 8: flags 9 with value 20 give 10, flags 8 give 20, and flags
	 * with neither bit give 0.
	 */
	public static int flagValue(int flags, int value) {
		if ((flags & 1) != 0)
			return value >> 1;
		if ((flags & 8) != 0)
			return value;
		return 0;
	}

	// Scanline fill; vertices are sorted by y and edges stepped in 8.8 fixed point
	public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		int temp;
		// Three compare-swaps sort the vertices so that y1 <= y2 <= y3, and each x moves with its
		// y.
		if (y2 < y1) {
			temp = y2;
			y2 = y1;
			y1 = temp;
			int tx = x2;
			x2 = x1;
			x1 = tx;
		}
		if (y3 < y2) {
			temp = y3;
			y3 = y2;
			y2 = temp;
			int tx = x3;
			x3 = x2;
			x2 = tx;
		}
		if (y2 < y1) {
			temp = y2;
			y2 = y1;
			y1 = temp;
			int tx = x1;
			x1 = x2;
			x2 = tx;
		}
		// Returns early when the y span lies wholly outside the range clipX .. clipX + clipWidth.
		if (y3 < GameState.clipX || y1 >= GameState.clipX + GameState.clipWidth)
			return;
		int dy1 = y2 - y1;
		int dy2 = y3 - y1;
		int dy3 = y3 - y2;
		int step1 = 0;
		int step2 = 0;
		int step3 = 0;
		// Edges with no height keep a step of 0, so no division by zero occurs. Steps are x change
		// per row in 8.8: x1 0, x2 10 and dy1 5 give 2560 / 5 = 512, which is two pixels a row.
		if (dy1 != 0)
			step1 = (x2 - x1 << 8) / dy1;
		if (dy2 != 0)
			step2 = (x3 - x1 << 8) / dy2;
		if (dy3 != 0)
			step3 = (x3 - x2 << 8) / dy3;
		// xa and xb are offsets from x1 in 8.8 fixed point, along the short edge 1-2 and the long
		// edge 1-3.
		int xa = 0;
		int xb = 0;
		// Upper half covers rows y1 up to, but not including, y2; each span goes to drawSprite as
		// one edge's x, the row, then the other edge's x, in no fixed left-right order.
		for (int y = y1; y < y2; y++) {
			GameUtil.drawSprite(x1 + (xa >> 8), y, x1 + (xb >> 8));
			xa += step1;
			xb += step2;
		}
		int xc = 0;
		// Lower half switches to edge 2-3, measured from x2, while xb carries on along the long
		// edge from where the upper half stopped; row y3 itself is never drawn.
		for (int y = y2; y < y3; y++) {
			GameUtil.drawSprite(x2 + (xc >> 8), y, x1 + (xb >> 8));
			xc += step3;
			xb += step2;
		}
	}

	// Smooths the frame clock over the last four samples
	public static void updateTimer() {
		GameState.frameCount++;
		int drift;
		int delta;
		GameState.lastTime = GameState.now;
		// elapsed is milliseconds since startTime, cut to int; drift measures how far the real
		// clock has moved from the smoothed clock of the previous frame.
		GameState.elapsed = (int) System.currentTimeMillis() - GameState.startTime;
		delta = GameState.lastTime;
		drift = GameState.elapsed - delta;
		// Shifts the four-sample window left by one and puts the newest reading last.
		for (int i = 0; i < 3; i++)
			GameState.timeSamples[i] = GameState.timeSamples[i + 1];
		GameState.timeSamples[3] = GameState.elapsed;
		if (GameState.sampleCount < 4)
			GameState.sampleCount++;
		// Average interval across the filled part of the window: samples 100, 116, 133 and 150
		// with a count of 4 give (150 - 100) / 3 = 16 ms.
		if (GameState.sampleCount > 1)
			GameState.frameDelta = (GameState.elapsed - GameState.timeSamples[4 - GameState.sampleCount])
					/ (GameState.sampleCount - 1);
		else
			GameState.frameDelta = 0;
		// now first moves ahead by the predicted interval, then closes a quarter of the remaining
		// gap to the real time. With now 100, frameDelta 16 and elapsed 124, now becomes 116 and
		// then 116 + (8 >> 2) = 118, so dt is 18.
		delta = GameState.now;
		GameState.dt = delta;
		GameState.now = delta + GameState.frameDelta;
		delta = GameState.now;
		GameState.now = delta + (GameState.elapsed - delta >> 2);
		delta = GameState.now;
		GameState.dt = delta - GameState.dt;
		// If the real clock jumped more than a second either way, for example after a pause, the
		// step is replaced by a nominal 10 ms; negative steps are then raised to 0.
		if (drift < -1000 || drift > 1000)
			GameState.dt = 10;
		if (GameState.dt < 0)
			GameState.dt = 0;
		// Game time in accum only advances while running is set.
		if (GameState.running)
			GameState.accum = GameState.accum + GameState.dt;
		// Blink flips once more than 300 ms of smoothed time has passed since the last flip.
		if (GameState.now - GameState.lastBlinkTime > 300) {
			GameState.blink = !GameState.blink;
			GameState.lastBlinkTime = GameState.now;
		}
	}

	public static void clearTriggers() {
		GameState.triggerCount = 0;
		// flagBits must have at least 110 entries; each one is reset along with the count.
		for (int i = 0; i < 110; i++)
			GameState.flagBits[i] = false;
	}

	// Codes of 65536 and above hold a count in the high half and a table offset in the low half
	public static boolean isTriggered(int code) {
		// A plain code of 110 or more is never triggered.
		if (code < 65536) {
			if (code < 110)
				return GameState.flagBits[code];
		} else {
			// 196618 (0x3000A) checks table[10], table[11] and table[12], and returns true on the
			// first entry below 110 whose flag is set.
			for (int i = 0; i < code >> 16; i++) {
				short s;
				if ((s = GameState.table[(code & 65535) + i]) < 110 && GameState.flagBits[s])
					return true;
			}
		}
		return false;
	}

	/**
	 * Uses the same packing as isTriggered: 131103 (2 << 16 | 31) matches value against table[31]
	 * and table[32].
	 */
	public static boolean matchesSlot(int value, int slot) {
		if (slot < 65536) {
			if (value == slot)
				return true;
		} else {
			for (int i = 0; i < slot >> 16; i++)
				if (GameState.table[(slot & 65535) + i] == value)
					return true;
		}
		return false;
	}

	public static void quitApp() {
		MainMidlet midlet;
		(midlet = GameState.midlet).destroyApp(false);
	}

	public static void restartGame() {
		int unused = 1;
		// With running cleared, updateTimer stops adding to accum until something sets it again.
		GameState.running = false;
		processMenu();
	}

	/**
	 * slotBase holds each slot's start at 92 + slot and its count at 104 + slot; only the low 16
	 * bits of start index cache.
	 */
	public static void clearRange(int slot) {
		int start = GameState.slotBase[slot + 92];
		int count = GameState.slotBase[slot + 104];
		for (int i = 0; i < count; i++)
			GameState.cache[start % 65536 + i] = null;
	}

	public static void processMenu() {
		// A pending exit only loads page 1 and returns, leaving menu state as it is.
		if (GameState.pendingExit) {
			GameEngine.loadPage(1);
			return;
		}
		GameState.inMenu = false;
		GameState.selected = -1;
		// The trial path pushes the pending level, or else screen 2, and never loads page 3 or
		// runs the first-start setup.
		if (GameState.isTrial) {
			if (GameState.pendingLevel != -1) {
				GameLogic.pushScreen(GameState.pendingLevel);
				GameState.pendingLevel = -1;
				return;
			}
			GameLogic.pushScreen(2);
			return;
		}
		GameEngine.loadPage(3);
		// Runs only until started is set below, so the setup happens once per session.
		if (!GameState.started) {
			try {
				String url;
				// A missing or empty app property, or any exception while reading it, stores 2 in
				// table[232].
				if ((url = ((MIDlet) GameState.midlet).getAppProperty("X-Mrg-GMG-URL")) == null
						|| url.equals(""))
					GameState.table[232] = 2;
			} catch (Exception ex) {
				GameState.table[232] = 2;
			}
			int unusedA = 3;
			int unusedB = 11;
			int unusedC = 0;
			int rnd = GameUtil.nextRandomIn(0, 3);
			short head = GameState.table[173];
			// The insertion bound is read from the list that starts at table[109 + head], at
			// offset 4 + rnd.
			short count = GameState.table[109 + (head + 4 + rnd)];
			int slotValue = 11;
			int pick = GameUtil.nextRandomIn(0, count);
			int value = slotValue;
			short head2 = GameState.table[0 + 173];
			// List words sit at 109 + head2 + 3 + i, and the length is at offset 2. Entries from
			// pick onward move back one place, so the last entry is overwritten, the length stays
			// the same, and 11 is written at position pick.
			for (int i = GameState.table[109 + (head2 + 2)] - 1; i > pick; i--)
				GameState.table[109 + (head2 + i + 3)] = GameState.table[109 + (head2 + i + 2)];
			GameState.table[109 + (head2 + pick + 3)] = (short) value;
			// First start: loads page 2, opens level 0, loads the catalog, and marks a refresh
			// with menu mode 2.
			if (!GameState.started) {
				GameEngine.loadPage(2);
				GameLogic.openLevel(0);
				GameUtil.loadCatalog();
				GameState.pendingRefresh = true;
				GameState.menuMode = 2;
				GameState.started = true;
			}
		}
		// Screen 0 is always pushed, and a queued next screen is pushed over it and then cleared.
		GameLogic.pushScreen(0);
		if (GameState.pendingNext != -1) {
			GameLogic.pushScreen(GameState.pendingNext);
			GameState.pendingNext = -1;
		}
	}

	public static boolean isLeftPressed() {
		// Uses the list head for the current mode (slotMap of the selection once started, else 0)
		// and tests bit 15 of the list's first word.
		short s = GameState.table[173 + (GameState.started && GameState.selected >= 0 ? GameState.slotMap[GameState.selected] : 0)];
		if ((GameState.table[109 + s] & 32768) != 0)
			return true;
		return false;
	}

	public static boolean handleKeyEvent(int key, int action) {
		// Only action 5 is handled, and it returns true for any key, even one that matches no
		// branch.
		if (action == 5) {
			int mode = GameState.started && GameState.selected >= 0 ? GameState.slotMap[GameState.selected] : 0;
			int k = key;
			// 131103 covers the two keys in table[31..32]; stepping forward is skipped when the
			// cursor is already at cursorMax - 1.
			if (matchesSlot(key, 131103)) {
				if (GameState.cursor < GameState.cursorMax - 1)
					tryStep(2);
			} else if (matchesSlot(k, 131101)) {
				if (GameState.cursor > 0)
					tryStep(4);
			} else if (matchesSlot(k, 43))
				TextUtil.handleBack();
			else if (matchesSlot(k, 196641)) {
				int m = mode;
				if (mode == 5)
					GameUtil.closeScreen();
				else
					quitApp();
			}
			return true;
		}
		return false;
	}

	public static int computeAttribute(int slot, int kind) {
		int result = 0;
		// Only type 1 can give a nonzero result, and within it only the first inner branch applies
		// because sub is 0.
		switch (GameState.actors[GameUtil.indexOfActor(slot)].type) {
			case 1: {
				int sub = 0;
				int id = slot;
				int value;
				switch (sub) {
					case 0: {
						int flag;
						// If flag 4 is clear, getCount is clamped to [0, max], so 150 with max 100
						// gives 100; if it is set, getState2 is clamped to [0, min].
						value = (flag = GameLogic.flagSet(id, 4) != 0 ? 1 : 0) == 0
								? TextUtil.getCount(id) < 0 ? 0
										: TextUtil.getCount(id) > GameState.actors[GameUtil.indexOfActor(id)].max
												? GameState.actors[GameUtil.indexOfActor(id)].max : TextUtil.getCount(id)
								: GameLogic.getState2(id) < 0 ? 0
										: GameLogic.getState2(id) > GameState.actors[GameUtil.indexOfActor(id)].min
												? GameState.actors[GameUtil
														.indexOfActor(id)].min
												: GameLogic.getState2(id);
						break;
					}
					case 1: {
						int m = id;
						value = GameLogic.flagSet(id, 3);
						break;
					}
					default:
						value = 0;
						break;
				}
				result = value;
				break;
			}
			case 2:
				result = 0;
				break;
			case 3:
				result = 0;
				break;
		}
		return result;
	}

	/**
	 * Turns the count into steps of attr[24] / 256 with rounding, by adding half the divisor
	 * before dividing, then offsets by field 1 and clamps to [field 1, field 2]. Count 3 with step
	 * 128 gives (768 + 64) / 128 = 6; low 10 and high 14 give 16, clamped to 14. attr[24] is the
	 * divisor, so it must be nonzero.
	 */
	public static int computeClampedValue(int id) {
		ActorEntry actor = GameState.actors[GameUtil.indexOfActor(id)];
		int low = GameLogic.flagSet(id, 1);
		int high = GameLogic.flagSet(id, 2);
		int step = actor.attr[24];
		int raw;
		int scaled;
		return scaled = (raw = ((TextUtil.getCount(id) << 8) + (step >> 1)) / step) + low < low ? low
				: raw + low > high ? high : raw + low;
	}

	public static void adjustStat(int id) {
		int current = GameLogic.flagSet(id, 3);
		int computed = computeClampedValue(id);
		// Only a change is written back, and the old value goes out in args[0] with the property
		// event.
		if (current != computed) {
			TextUtil.setCount(id, 3, computed);
			GameState.args[0] = current;
			GameEngine.applyProperty(id, 4194304);
		}
	}

	/**
	 * Inverts computeClampedValue: value 16, low 10 and scale 128 give (6 * 128) >> 8 = 3. Flag 4
	 * decides whether this lands in the second or the first setValue argument, and the other
	 * argument keeps its current value.
	 */
	public static void applyAttribute(int id, int value) {
		int delta = value - GameLogic.flagSet(id, 1);
		int hasBit = GameLogic.flagSet(id, 4) != 0 ? 1 : 0;
		int scale = GameState.actors[GameUtil.indexOfActor(id)].attr[24];
		if (hasBit != 0)
			GameLogic.setValue(id, TextUtil.getCount(id), delta * scale >> 8);
		else
			GameLogic.setValue(id, delta * scale >> 8, GameLogic.getState2(id));
	}

	public static boolean isEnabled(int id) {
		if (GameLogic.flagSet(id, 1) != 0)
			return true;
		return false;
	}

	public static void setEnabled(int id, boolean enabled) {
		int value = enabled ? 1 : 0;
		int slot;
		// Does nothing when the value is unchanged; otherwise it stores field 1, fires the
		// property event, and copies the value into itemStates when field 0 holds a slot of 0 or
		// more.
		if (value != GameLogic.flagSet(id, 1)) {
			TextUtil.setCount(id, 1, value);
			GameEngine.applyProperty(id, 4194304);
			if ((slot = GameLogic.flagSet(id, 0)) >= 0) {
				GameState.itemStates[slot] = (byte) value;
				TextUtil.refresh();
			}
		}
	}

	public static void addFlags(int id, int flags) {
		ActorEntry actor = GameState.actors[GameUtil.indexOfActor(id)];
		ActorEntry a2 = actor;
		// Only ORs bits in; no bit is ever cleared here.
		actor.flags |= flags;
	}

	// Moves the actor within its parent's child list so the list stays sorted by order, up the tree
	public static void propagateOrder(int id) {
		while (true) {
			ActorEntry actor;
			if ((actor = GameState.actors[GameUtil.indexOfActor(id)]).parent == -1)
				return;
			ActorEntry parent = GameState.actors[GameUtil.indexOfActor(actor.parent)];
			int index = -1;
			for (int i = 0; i < parent.childCount; i++) {
				if (parent.children[i] == actor.id) {
					index = i;
					break;
				}
			}
			int target = -1;
			// Walks back from the actor's index to the first position whose predecessor has a
			// higher order, or to the front, so children stay in descending order. Orders [9, 5,
			// 3, 7] with the actor at index 3 give target 1 and then [9, 7, 5, 3].
			for (int i = index; i >= 0; i--) {
				if (i == 0 || GameState.actors[GameUtil.indexOfActor(parent.children[i - 1])].order > actor.order) {
					target = i;
					break;
				}
			}
			// Moves the siblings between target and index back one place, then puts the actor at
			// target; it never moves an actor toward the back.
			for (int i = index; i > target; i--)
				parent.children[i] = parent.children[i - 1];
			parent.children[target] = actor.id;
			if (actor.parent == -1)
				break;
			// Repeats the same placement for the parent within its own parent, up to the root.
			id = actor.parent;
		}
	}

	public static void setState(int id, int state) {
		if (id == -1)
			return;
		ActorEntry actor;
		// State 4 is final: once an actor reaches it, every later call returns here.
		if ((actor = GameState.actors[GameUtil.indexOfActor(id)]).state == 4)
			return;
		if (actor.state != state) {
			int oldState = actor.state;
			// Entering 4 sends 2048; entering 5 sends 524288, and leaving 5 sends 262144.
			if (state == 4)
				GameEngine.applyProperty(id, 2048);
			if (state == 5)
				GameEngine.applyProperty(id, 524288);
			else if (actor.state == 5)
				GameEngine.applyProperty(id, 262144);
			// On entering state 3, attr[36] is recomputed from attr[27] according to attr[21]:
			// mode 1 copies it, and modes 2 and 3 scale it by 256 / attr[24], so 64 with 128 gives
			// 128. Any other mode gives 0, and a zero attr[21] leaves attr[36] as it was.
			if (state == 3) {
				int actorId = actor.id;
				int one = 21;
				int idx = actorId;
				GameUtil.ensureTransform(GameState.actors[GameUtil.indexOfActor(idx)]);
				if (GameState.actors[GameUtil.indexOfActor(idx)].attr[21] != 0) {
					int[] attr = actor.attr;
					int owner = actor.id;
					ActorEntry owned;
					int speed = (owned = GameState.actors[GameUtil.indexOfActor(owner)]).attr[27];
					int result;
					switch (owned.attr[21]) {
						case 1:
							result = speed;
							break;
						case 2:
						case 3:
							result = (speed << 8) / owned.attr[24];
							break;
						default:
							result = 0;
							break;
					}
					attr[36] = result;
				}
			} else if (actor.state != 3) {
				if (actor.state == 2) {
					if (state != 1 && state == 0)
						GameEngine.applyProperty(id, 32);
				} else if (actor.state == 0) {
					if (state == 1)
						GameEngine.applyProperty(id, 4);
					else if (state == 2)
						GameEngine.applyProperty(id, 16);
				} else if (actor.state == 1) {
					if (state == 0)
						GameEngine.applyProperty(id, 8);
					else if (state == 2)
						GameEngine.applyProperty(id, 16);
				}
			}
			// Entering state 2 re-sorts the actor among its siblings and its ancestors among
			// theirs.
			if (state == 2)
				propagateOrder(actor.id);
			// The new state is stored before the change notification, which carries the old and
			// new state in args[0] and args[1].
			actor.state = state;
			if (TextUtil.isActive(id)) {
				GameState.args[0] = oldState;
				GameState.args[1] = state;
				GameEngine.applyProperty(id, 1048576);
			}
		}
	}

	public static int getState(int id) {
		// An id of -1 gives -1 without looking up an actor.
		if (id == -1)
			return -1;
		return GameState.actors[GameUtil.indexOfActor(id)].state;
	}

	public static int getValueOrDefault(int id, int fallback) {
		int value;
		// Integer.MIN_VALUE from getValue means no value, and only then is the fallback kept.
		if ((value = TextUtil.getValue(id, 1, null)) != Integer.MIN_VALUE)
			fallback = value;
		return fallback;
	}

	/**
	 * Releases all per-actor arrays and text and sets cleared; updateNode and the showDialog loop
	 * skip cleared actors.
	 */
	public static void clearCache(ActorEntry actor) {
		if (actor.children != null)
			actor.children = null;
		if (actor.valueArray != null) {
			actor.valueArray = null;
			actor.valueCount = 0;
		}
		if (actor.dataArray != null) {
			actor.dataArray = null;
			actor.dataCount = 0;
		}
		if (actor.extraList != null)
			actor.extraList = null;
		if (actor.attr != null)
			actor.attr = null;
		if (actor.nameText != null)
			actor.nameText = null;
		actor.cleared = true;
	}

	public static String getName(int id) {
		return GameState.actors[GameUtil.indexOfActor(id)].nameText;
	}

	public static int getItem(int id, int index) {
		// The bound is valueCount, not the array length; any index at or past it returns 0.
		if (GameState.actors[GameUtil.indexOfActor(id)].valueArray != null
				&& GameState.actors[GameUtil.indexOfActor(id)].valueCount > index)
			return GameState.actors[GameUtil.indexOfActor(id)].valueArray[index];
		return 0;
	}

	public static void moveBy(int id, int dx, int dy) {
		ActorEntry actor = GameState.actors[GameUtil.indexOfActor(id)];
		ActorEntry a2 = actor;
		actor.x += dx;
		a2.y += dy;
	}

	/**
	 * Depth-first walk: type 1 actors recompute their stat, and type 3 actors take their enabled
	 * flag from itemStates, the reverse of the copy setEnabled makes. resetState runs before and
	 * after each node.
	 */
	private static void updateNode(ActorEntry actor) {
		GameUtil.resetState();
		if (actor.cleared)
			return;
		int id = actor.id;
		ActorEntry node;
		switch ((node = GameState.actors[GameUtil.indexOfActor(id)]).type) {
			case 1: {
				int i = id;
				adjustStat(id);
				break;
			}
			case 3: {
				int i = id;
				int slot;
				if ((slot = GameLogic.flagSet(id, 0)) != -1)
					setEnabled(i, GameState.itemStates[slot] != 0);
				break;
			}
		}
		for (int i = 0; i < actor.childCount; i++)
			updateNode(GameState.actors[GameLogic.getChild(actor, i)]);
		GameUtil.resetState();
	}

	// Runs the logic in fixed steps of 16 ms
	public static void updateFrame() {
		int saved = GameState.dt;
		// Leftover milliseconds carry over between frames: a dt of 40 with 5 left over makes 45,
		// which runs two ticks and keeps 13.
		GameState.accumRemainder += GameState.dt;
		while (GameState.accumRemainder >= 16) {
			// In mode2 1, a selected actor that is no longer active gives way to id 0 before each
			// tick.
			if (GameState.mode2 == 1 && !TextUtil.isActive(GameState.selectedId))
				GameState.selectedId = 0;
			GameLogic.updateActor(GameState.actors[0]);
			TextUtil.tick(GameState.actors[0]);
			GameState.accumRemainder -= 16;
		}
		// The tree walk runs once per frame, even on a frame where the remainder allowed no tick.
		updateNode(GameState.actors[0]);
		GameState.lastDt = saved;
	}

	public static boolean resolveMove(int id, boolean forward) {
		int prevSelected = GameState.selectedId;
		int prevMode = GameState.mode2;
		// Switches to mode 1 and tells the selected actor about the move (1 forward, 2 back), with
		// id in args[0]; targets are only scanned if the previous mode was 1 and the move is
		// forward.
		TextUtil.setMode(1);
		GameState.args[0] = id;
		GameEngine.applyProperty(GameState.selectedId, forward ? 1 : 2);
		int result = 0;
		if (prevMode == 1) {
			int found = 0;
			boolean fwd = forward;
			int target = id;
			int nextResult = 0;
			if (fwd) {
				int flagA = 0;
				int flagB = 0;
				int found2;
				do {
					int counter = flagB;
					int t = target;
					int best = -1;
					int hits = 0;
					// Each pass handles the counter-th target that matches the key, is active and
					// whose readyTime has passed. Because counter rises by one each pass, every
					// matching target is handled once, in table order, until a pass finds none.
					for (int i = 0; i < GameState.targetCount; i++) {
						if (matchesSlot(t, GameState.targets[i].keyCode) && TextUtil.isActive(GameState.targets[i].actorId)
								&& GameState.now > GameState.targets[i].readyTime) {
							if (hits == counter) {
								int b = GameState.targets[i].actorId;
								int c1 = GameState.targets[i].action;
								int id2 = b;
								// Locked targets are still counted and reported but run no action:
								// action 0 scans the actor's script while in mode2 1, and action 1
								// sends 64 with half of its centre x and half of its y in args[2]
								// and args[3].
								if (!TextUtil.isLocked(b))
									switch (c1) {
										case 0:
											if (GameState.mode2 == 1)
												GameEngine.scanScriptAt(id2);
											break;
										case 1:
											int half = GameLogic.getCenterX(id2) >> 1;
											GameState.args[2] = half;
											int halfY = GameUtil.getActorY(id2) >> 1;
											GameState.args[3] = halfY;
											GameEngine.applyProperty(id2, 64);
											break;
									}
								best = GameState.targets[i].actorId;
							}
							hits++;
						}
					}
					found2 = best;
					// found is left as 2 if the last handled target is active and lacks flag 1024,
					// or as 3 otherwise.
					if (best != -1) {
						flagA = 1;
						if (TextUtil.isActive(found2) && (GameState.actors[GameUtil.indexOfActor(found2)].flags & 1024) == 0)
							found = 2;
						else
							found = 3;
					}
					flagB++;
				} while (found2 != -1);
				// If no target matched, the direction keys (131074, 131072, 131076, 131078, each a
				// pair in the table) move the cursor by one step on an axis, and 196632 sends 64
				// to the selection.
				if (flagA == 0) {
					int moved = 0;
					int before = GameState.selectedId;
					if (matchesSlot(target, 131074)) {
						GameEngine.moveCursor(0, 1);
						moved = 1;
					} else if (matchesSlot(target, 131072)) {
						GameEngine.moveCursor(0, -1);
						moved = 1;
					} else if (matchesSlot(target, 131076)) {
						GameEngine.moveCursor(-1, 0);
						moved = 1;
					} else if (matchesSlot(target, 131078)) {
						GameEngine.moveCursor(1, 0);
						moved = 1;
					} else if (matchesSlot(target, 196632))
						GameEngine.applyProperty(GameState.selectedId, 64);
					// A move that changed the selection gives 3 when both old and new actors have
					// flag 1024, and 1 otherwise.
					if (moved != 0 && before != GameState.selectedId) {
						int a = (GameState.actors[GameUtil.indexOfActor(before)].flags & 1024) != 0 ? 1 : 0;
						int b = (GameState.actors[GameUtil.indexOfActor(GameState.selectedId)].flags & 1024) != 0 ? 1 : 0;
						if (a != 0 && b != 0)
							found = 3;
						else
							found = 1;
					}
				}
			}
			result = found;
		}
		int blocked = 0;
		if (prevSelected != -1 && TextUtil.isActive(prevSelected))
			blocked = (GameState.actors[GameUtil.indexOfActor(prevSelected)].flags & 1024) != 0 ? 1 : 0;
		GameUtil.resetState();
		boolean ok;
		// Accepts a result of 1 always, and otherwise any result except 3 unless the earlier
		// selection is still active and has flag 1024.
		return ok = result != 3 && blocked == 0 || result == 1;
	}

	public static boolean tryStep(int dir) {
		// Direction 2 steps forward and direction 4 steps back, each clamped to [0, cursorLimit];
		// a clamped step returns false, and any other direction returns true with no change.
		if (dir == 2 && ++GameState.cursor > GameState.cursorLimit) {
			GameState.cursor = GameState.cursorLimit;
			return false;
		}
		if (dir == 4 && --GameState.cursor < 0) {
			GameState.cursor = 0;
			return false;
		}
		return true;
	}

	public static int registerLevel(int index, String name) {
		// The first call builds 12 empty catalog entries, the 26 allowed level keys, 290 slot
		// pairs set to -1, and 9 zeroed page entries.
		if (!GameState.catalogReady) {
			GameState.catalog = new CatalogEntry[12];
			for (int i = 0; i < 12; i++) {
				GameState.catalog[i] = new CatalogEntry();
				GameState.catalog[i].name = "";
			}
			GameState.levelNames = new String[26];
			(GameState.levelNames)[0] = "0_CATALOG";
			(GameState.levelNames)[1] = "1_EPISODE2";
			(GameState.levelNames)[2] = "2_EPISODE2";
			(GameState.levelNames)[3] = "3_EPISODE2";
			(GameState.levelNames)[4] = "4_EPISODE2";
			(GameState.levelNames)[5] = "5_EPISODE2";
			(GameState.levelNames)[6] = "6_EPISODE2";
			(GameState.levelNames)[7] = "7_EPISODE2";
			(GameState.levelNames)[8] = "8_EPISODE2";
			(GameState.levelNames)[9] = "9_EPISODE2";
			(GameState.levelNames)[10] = "10_EPISODE2_SCENE1";
			(GameState.levelNames)[11] = "10_EPISODE2_SCENE2";
			(GameState.levelNames)[12] = "10_EPISODE2_SCENE3";
			(GameState.levelNames)[13] = "10_EPISODE2_SCENE4";
			(GameState.levelNames)[14] = "10_EPISODE2_SCENE5";
			(GameState.levelNames)[15] = "10_EPISODE2_SCENE6";
			(GameState.levelNames)[16] = "10_EPISODE2_SCENE7";
			(GameState.levelNames)[17] = "10_EPISODE2_SCENE8";
			(GameState.levelNames)[18] = "10_EPISODE2_SCENE9";
			(GameState.levelNames)[19] = "10_EPISODE2_SCENE10";
			(GameState.levelNames)[20] = "10_EPISODE2_SCENE11";
			(GameState.levelNames)[21] = "10_EPISODE2_SCENE12";
			(GameState.levelNames)[22] = "10_EPISODE2_SCENE13";
			(GameState.levelNames)[23] = "10_EPISODE2_SCENE14";
			(GameState.levelNames)[24] = "10_EPISODE2_SCENE15";
			(GameState.levelNames)[25] = "11_R";
			GameState.slotKeys = new int[290];
			GameState.slotValues = new int[290];
			for (int i = 0; i < 290; i++) {
				GameState.slotKeys[i] = -1;
				GameState.slotValues[i] = -1;
			}
			GameState.pageIndex = new int[9];
			GameState.pageValue = new int[9];
			for (int i = 0; i < 9; i++) {
				GameState.pageValue[i] = 0;
				GameState.pageIndex[i] = 0;
			}
			GameState.catalogReady = true;
			GameState.catalogStream = null;
		}
		String rawName = name;
		String upper = name.toUpperCase();
		String key;
		// The key is "index_NAME" in upper case and must match a listed level name, or -103 is
		// returned. For example, 10 with "episode2_scene3" becomes "10_EPISODE2_SCENE3", which is
		// accepted.
		String keyUpper = (key = new StringBuffer().append("").append(index).append("_").append(upper)
				.toString()).toUpperCase();
		int found = 0;
		for (int i = 0; i < (GameState.levelNames).length; i++) {
			if (GameState.levelNames[i].equals(keyUpper)) {
				found = 1;
				break;
			}
		}
		if (found == 0)
			return -103;
		// Index must be 0 to 11 to fit the catalog; a nonzero slotBase[116 + index * 4] has
		// clearSlot called for that index before -100 reports success.
		GameState.catalog[index].name = upper;
		if (GameState.slotBase[116 + (index << 2)] != 0)
			TextUtil.clearSlot(index);
		return -100;
	}

	/**
	 * Opens the resource "index_NAME_0.kind": index 3 with catalog name EPISODE2 and kind 2 gives
	 * "3_EPISODE2_0.2". Only after it opens is the old reader closed and replaced; a null stream
	 * or any exception returns false.
	 */
	public static boolean loadLevelFile(int index, int kind) {
		boolean ok = false;
		try {
			ok = false;
			String suffix = "_0";
			String prefix = new StringBuffer().append("").append(index).append("_").toString();
			String name = new StringBuffer().append(prefix).append(GameState.catalog[index].name.toUpperCase())
					.toString();
			String withSuffix = new StringBuffer().append(name).append(suffix).toString();
			String withDot = new StringBuffer().append(withSuffix).append(".").toString();
			String full;
			if ((GameState.catalogStream = GameUtil
					.openResource(full = new StringBuffer().append(withDot).append(kind).toString(), 0)) == null)
				return false;
			GameUtil.closeReader(GameState.reader);
			GameState.reader = GameState.catalogStream;
			ok = true;
		} catch (Exception ex) {
		}
		return ok;
	}

	public static void saveData() {
		try {
			// Record layout: an int count, followed by each saveData value as an int.
			int length = (GameState.saveData).length;
			GameState.byteStream = new ByteArrayOutputStream();
			(GameState.dataStream = new DataOutputStream(GameState.byteStream)).writeInt(length);
			for (int i = 0; i < length; i++)
				GameState.dataStream.writeInt(GameState.saveData[i]);
		} catch (Exception ex) {
		}
		// The stream fields are cleared after the bytes are taken, so the streams are not held
		// between saves.
		byte[] bytes = GameState.byteStream.toByteArray();
		GameState.byteStream = null;
		GameState.dataStream = null;
		GameEngine.writeRecord("nciMen", bytes);
	}

	/**
	 * saveData is read as rows of four ints, id in column 0 and value in column 3; only the first
	 * matching row changes, and a missing id changes nothing.
	 */
	private static void updateSaveSlot(int id, int value, int unused) {
		int length = (GameState.saveData).length;
		for (int i = 0; i < length; i += 4) {
			if (id == GameState.saveData[i]) {
				(GameState.saveData)[i + 3] = value;
				break;
			}
		}
	}

	public static void buildMenu(int id) {
		short head = GameState.table[id + 173];
		short kind;
		int total;
		// Only lists of kind 5 or 0 have items. List words from offset 3 to 3 + length count when
		// not -1 and when the item record at 186 + entry * 4 has a field 2 other than 2.
		if ((kind = GameState.table[109 + head]) == 5 || kind == 0) {
			int count = 0;
			for (int i = 3; i < GameState.table[109 + (head + 2)] + 3; i++) {
				short entry;
				if ((entry = GameState.table[109 + (head + i)]) != -1
						&& GameState.table[186 + ((entry << 2) + 2)] != 2)
					count++;
			}
			total = count;
		} else
			total = 0;
		int itemCount = total;
		int menuId = GameUtil.getActorY(GameState.menuRoot);
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 1;
		GameState.menuRows = 1;
		// Ids 0, 1, 2, 4, 6 and 7 get a full panel layout; any other id only sets scrolling on
		// menuRoot, and only when menuRoot's y is negative.
		switch (id) {
			case 0:
			case 1:
			case 2:
			case 4:
			case 6:
			case 7:
				int textH;
				// Rows of type 4 are at least 10 px high; type 5 rows use 17 unless the text is
				// taller, in which case they use the text height.
				int rowH = (textH = TextUtil.lineHeight(0)) > 10 ? textH : 10;
				int rowH2 = 17 >= rowH ? 17 : textH;
				int maxW = 0;
				String title = (GameState.strings)[GameState.titleIndex % 65445];
				int pad = textH + 2;
				int titleW = GameEngine.stringWidth(0, title) + 16;
				GameState.menuMaxW = 0;
				// Starts from the 4 px gaps between items, (n - 1) * 4; n = 0 gives -4.
				int totalH = itemCount - 1 << 2;
				for (int i = 0; i < itemCount; i++) {
					int itemW = GameEngine.stringWidth(0, (GameState.strings)[GameState.table[186
							+ ((GameEngine.getNthValidIndex(id, i) << 2) + 3)] % 65445]);
					switch (GameState.table[186 + (GameEngine.getNthValidIndex(id, i) << 2)]) {
						case 4:
							// Precedence makes this (itemW + 16) * 2, so a 30 px label widens
							// menuMaxW to 92; other item types are 17 px buttons that widen maxW
							// instead.
							if (GameState.menuMaxW < itemW + 16 << 1)
								GameState.menuMaxW = itemW + 16 << 1;
							totalH += rowH;
							break;
						case 5:
							if (GameState.menuMaxW < itemW + 16 << 1)
								GameState.menuMaxW = itemW + 16 << 1;
							totalH += rowH2;
							break;
						default:
							if (maxW < itemW + 16)
								maxW = itemW + 16;
							totalH += 17;
							break;
					}
				}
				int extraH = 0;
				int extraH2 = 0;
				int panelW;
				int panelX;
				int panelH;
				// Id 6 is a summary panel sized to its title, strings[37] + " 100%", the wrapped
				// quoted text and strings 39 to 41, plus 16, and capped at 128.
				if (id == 6) {
					panelW = 85;
					int[] widths = { GameEngine.stringWidth(1024, title),
							GameEngine.stringWidth(1024,
									new StringBuffer().append(GameState.strings[37]).append(" 100%").toString()) };
					for (int i = 0; i < 2; i++) {
						if (panelW < widths[i])
							panelW = widths[i];
					}
					String[] lines = TextUtil.wrap(
							new StringBuffer().append("\"")
									.append(GameState.strings[(65535
											+ GameEngine.readValue(GameState.currentEpisode, 0)) % 65445])
									.append("\"").toString(),
							120, 1024);
					for (int i = 0; i < lines.length; i++) {
						int lw = GameEngine.stringWidth(1024, lines[i]);
						if (panelW < lw)
							panelW = lw;
					}
					for (int i = 39; i <= 41; i++) {
						int lw = GameEngine.stringWidth(1024, (GameState.strings)[i % 65445]);
						if (panelW < lw)
							panelW = lw;
					}
					panelW += 16;
					if (panelW > 128)
						panelW = 128;
					panelX = 128 - panelW >> 1;
					// Below 35 in itemStates[3], strings[38] is wrapped to the panel width;
					// otherwise two lines are reserved.
					if (GameState.itemStates[3] < 35) {
						String[] wrapped = TextUtil.wrap(GameState.strings[38], panelW, 1024);
						extraH = TextUtil.lineHeight(1024) * wrapped.length;
						GameEngine.releaseText(wrapped);
					} else
						extraH = TextUtil.lineHeight(1024) << 1;
					// totalH is the quote lines plus extraH plus two lines; the panel adds the
					// title tab, 16 px of margin and one more line.
					panelH = (totalH = (extraH2 = TextUtil.lineHeight(1024) * lines.length + 0 * (lines.length - 1))
							+ extraH + (TextUtil.lineHeight(1024) << 1)) + pad + 16 + TextUtil.lineHeight(1024);
					GameEngine.releaseText(lines);
				} else {
					int one = 1;
					GameState.menuRows = 1;
					int maxH;
					// Keeps maxW + 24 within 128, then makes menuMaxW at least the button width
					// and the title width; if the panel still exceeds 128, both widths shrink by
					// the excess, and menuHalf never goes below 26.
					if ((maxH = maxW + 24) > 128)
						maxW -= maxH - 128;
					if (GameState.menuMaxW < maxW)
						GameState.menuMaxW = maxW;
					if (GameState.menuMaxW < titleW)
						GameState.menuMaxW = titleW;
					panelW = GameState.menuMaxW + 24;
					GameState.menuHalf = GameState.menuMaxW >> 1;
					if (panelW > 128) {
						GameState.menuMaxW -= panelW - 128;
						if ((GameState.menuHalf -= panelW - 128) < 26)
							GameState.menuHalf = 26;
						panelW = 128;
					}
					panelX = 128 - panelW >> 1;
					panelH = pad + totalH + 16;
				}
				// Height is capped to the band under the top bar and then centred in it: with
				// lineHeight(1025) 12 the bar is 20, the cap is 115, and an 80 px panel sits at 20
				// + (35 >> 1) = 37.
				if (panelH > 139 - (TextUtil.lineHeight(1025) + 8) - 4)
					panelH = 139 - (TextUtil.lineHeight(1025) + 8) - 4;
				int panelY = TextUtil.lineHeight(1025) + 8
						+ (139 - (TextUtil.lineHeight(1025) + 8) - 4 - panelH >> 1);
				if (titleW > panelW)
					titleW = panelW;
				int titleId;
				// The title tab is right-aligned above the body and no wider than it.
				GameUtil.setActorLabel(titleId = GameLogic.createPanel(15, GameState.menuRoot,
						panelX + panelW - titleW, panelY, titleW, pad, true), title);
				int bodyY = panelY + pad;
				int bodyH = panelH - pad;
				int bodyId;
				GameUtil.setActorLabel(bodyId = GameLogic.createPanel(14, GameState.menuRoot, panelX, bodyY,
						panelW, bodyH, true), title);
				// Leaves an 8 px margin on each side for the inner list.
				panelW -= 16;
				int innerPad = 8;
				bodyH -= 16;
				// Content taller than the body adds another 8 px of inset and takes 16 px more
				// height for scrolling; shorter content outside id 6 is centred vertically.
				if (bodyH < totalH) {
					innerPad += 8;
					bodyH -= 16;
				} else if (bodyH > totalH && id != 6) {
					innerPad = 8 + (bodyH - totalH >> 1);
					bodyH = totalH;
				}
				int listH = bodyH;
				int listId;
				TextUtil.setSize(listId = GameLogic.createPanel(13, bodyId, 8, innerPad, panelW, bodyH, true),
						2, totalH);
				int tail = 0;
				if (id == 6) {
					// A higher itemStates[3] than the stored value updates the save row, and the
					// whole save table is then written.
					if (GameState.itemStates[3] > GameEngine.readValue(GameState.currentEpisode, 3))
						updateSaveSlot(GameState.currentEpisode, GameState.itemStates[3], 3);
					saveData();
					GameLogic.createPanel(21, listId, 0, 0, panelW, extraH2, true);
					// Three panels stack with one gap: half a line when content overflows, or
					// otherwise half of the spare height.
					int gap = bodyH < totalH ? TextUtil.lineHeight(1024) >> 1
							: listH - extraH2 - extraH - TextUtil.lineHeight(1024) >> 1;
					int yA = 0 + (extraH2 + gap);
					GameLogic.createPanel(22, listId, 0, yA, panelW, extraH, true);
					GameLogic.createPanel(23, listId, 0, yA + (extraH + gap), panelW,
							TextUtil.lineHeight(1024), true);
				} else {
					int rowHeight;
					panelW -= 8;
					int firstId = -1;
					for (int i = 0; i < itemCount; i++) {
						int itemIndex = GameEngine.getNthValidIndex(id, i);
						short itemType = GameState.table[186 + (itemIndex << 2)];
						short itemValue = GameState.table[186 + ((itemIndex << 2) + 3)];
						int rowId;
						switch (itemType) {
							case 4: {
								rowHeight = rowH;
								short text = GameState.table[186 + ((itemIndex << 2) + 1)];
								String label = (GameState.strings)[itemValue % 65445];
								int k = rowHeight;
								int k2 = panelW;
								int k3 = tail;
								short sh = text;
								int parent = listId;
								int numId;
								String l = label;
								int k4 = 4;
								// A value row is a 10 px bar centred in its row; a negative width
								// is handled by using -width - 10 and mode 1 instead of 0.
								if (k2 >= 0)
									TextUtil.setSize(numId = GameLogic.createValuePanel(10, parent, sh, k4,
											k3 + (k - 10 >> 1), k2, 10), 2, 0);
								else
									TextUtil.setSize(numId = GameLogic.createValuePanel(10, parent, sh, k4,
											k3 + (k - 10 >> 1), -k2 - 10, 10), 2, 1);
								GameUtil.setSpriteSize(numId, 128, true);
								GameUtil.setActorLabel(numId, l);
								rowId = numId;
								break;
							}
							// Type 5 rows make no actor but still take their height.
							case 5:
								rowHeight = rowH2;
								rowId = -1;
								break;
							default: {
								rowHeight = 17;
								String label = (GameState.strings)[itemValue % 65445];
								int k = 1;
								int k2 = 17;
								int k3 = maxW;
								int k4 = tail;
								int k5 = 4 + (panelW >> 1);
								int parent = listId;
								int k6 = 2;
								String l = label;
								// A positive maxW gives all buttons one width; otherwise each is
								// its label width plus 16, centred on the panel's middle.
								int width = k3 > 0 ? k3 : GameEngine.stringWidth(0, l) + 16;
								int textId;
								textId = GameLogic.createPanelPart(2, parent, l, k5 - (width >> 1), k4, width, 17);
								rowId = textId;
								break;
							}
						}
						// The row matching the remembered selection (selectRowB for ids 4 and 7,
						// selectRowA otherwise), or else the first row, gets the idle mark.
						if (i == 0 || itemIndex == (id != 4 && id != 7 ? GameState.selectRowA : GameState.selectRowB))
							firstId = rowId;
						// Each row is tagged with its item index so later lookups can find the
						// item behind it.
						TextUtil.setSize(rowId, 1, itemIndex);
						tail += rowHeight + 4;
					}
					TextUtil.markIdle(firstId);
				}
				// Overflowing lists get clip and scroll flags, and their scroll position is
				// restored from selectionA (ids 4 and 7) or selectionB (id 0).
				if (listH < totalH) {
					GameEngine.setClipRect(listId, 28672);
					GameUtil.setRowVisible(listId, 0);
					GameUtil.setActorFlag(listId, 14, 10240);
					GameUtil.setActorFlag(listId, 17, 64);
					if (id == 4 || id == 7)
						GameLogic.setValue(listId, 0, GameState.selectionA);
					else if (id == 0)
						GameLogic.setValue(listId, 0, GameState.selectionB);
				}
				break;
			default:
				if (menuId < 0) {
					GameEngine.setClipRect(GameState.menuRoot, 28672);
					GameUtil.setRowVisible(GameState.menuRoot, 0);
					GameUtil.setActorFlag(GameState.menuRoot, 14, 10240);
					GameUtil.setActorFlag(GameState.menuRoot, 17, 64);
				}
				break;
		}
	}

	public static void showDialog(int kind, int target) {
		// Only kind 1 sets dialogKind; kind 2 is treated like it for height but places its buttons
		// differently.
		GameState.dialogKind = kind == 1;
		GameState.dialogSel = -1;
		// A null pendingText becomes empty; otherwise the last character is dropped when there is
		// a header or the kind is 1 or 2, so the text must not be empty in those cases.
		if ((GameState.dialogText = GameState.pendingText) == null)
			GameState.dialogText = "";
		else if (target != -1 || kind == 2 || kind == 1)
			(GameState.dialogText) = GameState.dialogText.substring(0,
					(GameState.dialogText).length() - 1);
		GameState.dialogTarget = target;
		String header = target != -1 ? (GameState.strings)[GameState.dialogTarget % 65445] : "";
		String okLabel = (GameState.strings)[7];
		String cancelLabel = (GameState.strings)[8];
		// Default labels are strings 7 and 8; kind 2 uses strings[1] for cancel, and kind 1 uses
		// strings 2 and 3.
		if (kind == 2)
			cancelLabel = GameState.strings[1];
		else if (kind == 1) {
			okLabel = GameState.strings[2];
			cancelLabel = GameState.strings[3];
		}
		int textW = GameEngine.stringWidth(1024, GameState.dialogText) + 16;
		// A single line of text takes its line height plus 8; an empty text takes none.
		int textH = (GameState.dialogText).length() != 0 ? TextUtil.lineHeight(1024) + 8 : 0;
		if (textW > 128)
			textW = 128;
		int headerH = 0;
		int okW = 0;
		int btnW = 0;
		int headerGap = 8;
		// Kinds 1 and 2 reserve 25 px for a button row inside the panel.
		int extra = kind != 2 && !GameState.dialogKind ? 0 : 25;
		int listY = 33;
		int listX = 106;
		if (GameState.dialogTarget != -1) {
			// Shrink the header text box until the whole dialog fits on screen
			do {
				// Each pass lowers listY by 4 until it would reach textH + 4, then fixes it at
				// textH and narrows listX by 4 instead. The header is redrawn each time until
				// headerWidth + headerH + extra is at most 135.
				if (listY > textH + 4)
					listY -= 4;
				else {
					listY = textH;
					listX -= 4;
				}
				GameLogic.drawDialogText(1024, header, 8, listY, 112, listX, 8, 8, 15, true);
				headerGap = GameState.headerH;
			} while (GameState.headerWidth + headerGap + extra > 135);
			GameEngine.setActiveIndex(-1, true);
			headerH = GameState.headerWidthValue;
		}
		// Both buttons share the width of the wider label plus 16; if two of them plus 24 exceed
		// 128, each becomes 52. Labels of 30 and 40 give 56, then 136, then 52.
		okW = GameEngine.stringWidth(0, okLabel) + 16;
		int cancelW;
		if ((cancelW = GameEngine.stringWidth(0, cancelLabel) + 16) > okW)
			okW = cancelW;
		if ((btnW = (okW << 1) + 24) > 128) {
			btnW = 128;
			okW = 52;
		}
		// The panel width is the largest of the text, header and button-row widths.
		int panelW = textW > headerH ? textW > btnW ? textW : btnW : headerH > btnW ? headerH : btnW;
		int panelH = textH + headerGap + extra + (GameState.dialogTarget != -1 ? 4 : 0);
		int panelX = 128 - panelW >> 1;
		int panelY = (GameState.dialogTarget != -1 ? GameState.headerWidth : 76) - textH;
		int okX;
		int okY;
		int cancelX;
		// okX is the button row's y in every case. Inside the panel it sits 25 px above the bottom
		// with buttons on either side of centre; outside, the buttons sit near the bottom of the
		// screen, with 2 px insets in trial mode and 4 px otherwise.
		if (GameState.dialogKind) {
			okX = panelH - 17 - 8;
			okY = (panelW >> 1) - 4 - okW;
			cancelX = (panelW >> 1) + 4;
		} else {
			okX = 143 - (GameState.isTrial ? 2 : 4);
			okY = GameState.isTrial ? 2 : 4;
			cancelX = 128 - okW - okY;
		}
		GameEngine.setDialogFlag(GameState.dialogId = GameLogic.createPanel(5, 0, panelX, panelY, panelW,
				panelH, true), Integer.MAX_VALUE);
		int index = 0;
		int actorId = (GameState.actors)[0].id;
		// Every actor that is not cleared, among the first 250, gets setSpriteSize(id, 128,
		// false); buttons made after this loop set their own size.
		while (index < 250) {
			if (!(GameState.actors)[index].cleared)
				GameUtil.setSpriteSize(actorId, 128, false);
			actorId = (GameState.actors)[++index % 250].id;
		}
		GameState.selectedA = -1;
		GameState.selectedB = -1;
		// Kind 2 gets one centred cancel button bound to 131099; kinds 0 and 1 get two buttons;
		// any other kind gets none.
		if (kind != 0 && kind != 1) {
			if (kind == 2) {
				int btn;
				GameUtil.setSpriteSize(
						btn = GameLogic.createPanelPart(7, GameState.dialogId, cancelLabel,
								panelW - okW >> 1, okX, okW, 17),
						128, true);
				GameEngine.setFlag(btn, 131099, 1);
				TextUtil.markIdle(btn);
			}
		} else {
			int btn;
			// Kind 0 buttons are children of actor 0, are bound to 196632 and 43, and are
			// remembered in selectedA and selectedB; kind 1 buttons belong to the dialog, and ok
			// is bound to 44.
			GameEngine.setFlag(btn = GameLogic.createPanelPart(6,
					GameState.dialogKind ? GameState.dialogId : 0, okLabel, okY, okX, okW, 17),
					GameState.dialogKind ? 44 : 196632, 1);
			if (GameState.dialogKind) {
				GameUtil.setSpriteSize(btn, 128, true);
				TextUtil.markIdle(btn);
			} else {
				GameUtil.setSpriteSize(btn, 128, false);
				GameState.selectedA = btn;
			}
			int btn2 = GameLogic.createPanelPart(7,
					GameState.dialogKind ? GameState.dialogId : 0, cancelLabel, cancelX, okX, okW, 17);
			if (!GameState.dialogKind)
				GameEngine.setFlag(btn2, 43, 1);
			if (GameState.dialogKind)
				GameUtil.setSpriteSize(btn2, 128, true);
			else {
				GameUtil.setSpriteSize(btn2, 128, false);
				GameState.selectedB = btn2;
			}
		}
		// The menu and the next selection are hidden while the dialog is open.
		if (GameState.menuRoot != -1)
			TextUtil.setVisible(GameState.menuRoot, false);
		if (GameState.selectedNext != -1)
			TextUtil.setVisible(GameState.selectedNext, false);
		if (GameState.dialogKind) {
			GameEngine.setFlag(GameState.dialogSprite = TextUtil.getInputId(false, true), 43, 1);
		}
		GameState.dialogOpen = true;
		GameState.dialogPending = false;
	}

	// Sets the low five bits of the row's second column; optionally bubbles the row to the front
	public static boolean moveEntry(int[] table, int stride, int key, int value, boolean move) {
		int index;
		if ((index = GameLogic.findRow(table, stride, key)) != -1) {
			int pos = index * stride;
			// Keeps bits 5 and up and ORs in value, so value is expected to fit in 0 to 31: an old
			// 0x47 with value 3 becomes 0x43.
			table[pos + 1] = value | table[pos + 1] >> 5 << 5;
			if (move) {
				// Swaps the row with each row before it, one stride at a time, until it reaches
				// row 0; the rows it passes each move back one place in their original order.
				for (int i = index - 1; i >= 0; i--) {
					pos -= stride;
					for (int j = 0; j < stride; j++) {
						int tmp = table[pos + j];
						table[pos + j] = table[pos + stride + j];
						table[pos + stride + j] = tmp;
					}
				}
			}
			return true;
		}
		return false;
	}

	public static void clearTable() {
		// Zeroes the first 600 ints of entries, four per pass, so entries must hold at least 600.
		for (int i = 0; i < 600; i += 4) {
			(GameState.entries)[i] = 0;
			(GameState.entries)[i + 1] = 0;
			(GameState.entries)[i + 2] = 0;
			(GameState.entries)[i + 3] = 0;
		}
	}

	/**
	 * Picks the cell index for the actorData record at base id (+5 start, +6 end, +7 link, +8 to
	 * +10 one-shot values, +11 trigger). It returns true when the record has settled, and then
	 * starts the dialog for the chosen cell.
	 */
	public static boolean updateActor(int id) {
		boolean result = true;
		if ((GameState.curIndex = (GameState.actorData)[id + 5]) >= 0) {
			// With no link and no trigger, the scan stops at the first cell from start to end
			// whose second word is 0. Stopping before the end returns false and clears +9; if no
			// such cell exists, the end is used.
			if ((GameState.actorData)[id + 7] == -1 && (GameState.actorData)[id + 11] == -1
					&& (GameState.actorData)[id + 6] != -1) {
				for (int k = GameState.curIndex; k <= (GameState.actorData)[id + 6]; k++) {
					if ((GameState.cellData)[k * 2 + 1] == 0) {
						GameState.curIndex = k;
						if (k != (GameState.actorData)[id + 6]) {
							result = false;
							if ((GameState.actorData)[id + 9] != -1)
								(GameState.actorData)[id + 9] = -1;
						}
						break;
					}
					if (k == (GameState.actorData)[id + 6]) {
						GameState.curIndex = k;
						break;
					}
				}
			} else if ((GameState.actorData)[id + 7] != -2 && (GameState.actorData)[id + 7] != -1) {
				if (GameEngine.isActorOn((GameState.actorData)[id + 7], 1))
					GameState.curIndex = (GameState.actorData)[id + 6];
				else {
					GameState.curIndex = (GameState.actorData)[id + 5];
					result = false;
				}
			}
			// With a trigger set, a matching pending trigger resets to the start and is consumed;
			// any other pending trigger jumps to curTarget and raises pendingFlag; with none
			// pending, the end is used, and each of those two cases returns false.
			if ((GameState.actorData)[id + 11] != -1) {
				if (GameState.pendingTrigger == (GameState.actorData)[id + 11]) {
					GameState.curIndex = (GameState.actorData)[id + 5];
					GameState.pendingTrigger = -1;
				} else if (GameState.pendingTrigger != -1 && GameState.curTarget != -1) {
					GameState.pendingTrigger = -1;
					GameState.curIndex = GameState.curTarget;
					result = false;
					GameState.pendingFlag = true;
				} else if (GameState.pendingTrigger != -1) {
					GameState.pendingTrigger = -1;
					GameState.curIndex = GameState.curTarget;
					result = false;
					GameState.pendingFlag = true;
				} else {
					GameState.curIndex = (GameState.actorData)[id + 6];
					result = false;
				}
			} else if (GameState.pendingTrigger != -1 && GameState.curTarget != -1) {
				GameState.curIndex = GameState.curTarget;
				result = false;
				GameState.pendingFlag = true;
			} else if (GameState.pendingTrigger != -1)
				GameState.pendingFlag = true;
		}
		// A settled record hands its one-shot values at +8, +9 and +10 to curA, curB and curC and
		// resets them to -1. The last matching binding wins, and each matching event is copied and
		// marked used with -1.
		if (result) {
			if ((GameState.actorData)[id + 8] != -1) {
				GameState.curA = (GameState.actorData)[id + 8];
				(GameState.actorData)[id + 8] = -1;
			}
			if ((GameState.actorData)[id + 9] != -1) {
				GameState.curB = (GameState.actorData)[id + 9];
				(GameState.actorData)[id + 9] = -1;
			}
			if ((GameState.actorData)[id + 10] != -1) {
				GameState.curC = (GameState.actorData)[id + 10];
				(GameState.actorData)[id + 10] = -1;
			}
			for (int i = 0; i < 2 * GameState.bindCount; i += 2) {
				if (GameState.bindings[i] == id)
					GameState.curBinding = GameState.bindings[i + 1];
			}
			for (int i = 0; i < 2 * GameState.eventCount; i += 2) {
				if (GameState.events[i] != -1 && GameState.events[i] == id) {
					GameState.curEvent = GameState.events[i + 1];
					GameState.events[i] = -1;
				}
			}
			GameEngine.resetCursor();
		}
		// bestValue overrides the cell when the cell's second word is nonzero and the record has
		// no pending +8 or +9 and no entry.
		if (GameState.curIndex != -1 && GameState.bestValue != -1
				&& (GameState.cellData)[2 * GameState.curIndex + 1] != 0) {
			int blocked = 0;
			if ((GameState.actorData)[id + 8] != -1 || (GameState.actorData)[id + 9] != -1
					|| GameEngine.hasEntry(id))
				blocked = 1;
			if (blocked == 0)
				GameState.curIndex = GameState.bestValue;
		}
		if (GameState.curIndex != -1) {
			int free = 1;
			int off = 0;
			// Walks chainLength records through nextOffset; the record set counts as free only if
			// no record has a pending +8 or +9.
			for (int i = 0; i < GameState.chainLength; i++) {
				if ((GameState.actorData)[off + 8] != -1)
					free = 0;
				if ((GameState.actorData)[off + 9] != -1)
					free = 0;
				off = GameUtil.nextOffset(off);
			}
			if (free != 0 && GameState.bestSlot != -1 && GameState.curBinding == -1) {
				GameEngine.startDialogAt(GameState.cellTable,
						(GameState.cellData)[2 * GameState.curIndex], -1, false, true, false);
				GameState.pendingSwap = false;
			} else
				GameEngine.startDialog(GameState.cellTable, (GameState.cellData)[2 * GameState.curIndex]);
			GameState.pendingUpdate = true;
			GameState.curDelay = 0;
			int k;
			if ((k = GameState.curIndex) != -1) {
				int off2 = 0;
				// Records linked by -2 to this cell fire their own +10, +9 and +8 values, then
				// change by type at +0: type 0 sets +13 to 1, type 1 resets +12 to -1, and type 2
				// toggles +14 between 0 and 1.
				for (int i = 0; i < GameState.chainLength; i++) {
					int ok = 0;
					if ((GameState.actorData)[off2 + 7] == -2 && (GameState.actorData)[off2 + 6] == k) {
						if ((GameState.actorData)[off2 + 10] != -1)
							GameState.curC = (GameState.actorData)[off2 + 10];
						if ((GameState.actorData)[off2 + 9] != -1)
							GameUtil.startEvent((GameState.actorData)[off2 + 9], 1, true);
						if ((GameState.actorData)[off2 + 8] != -1)
							GameUtil.queueEvent((GameState.actorData)[off2 + 8], 1);
						ok = 1;
					}
					if (ok != 0) {
						switch ((GameState.actorData)[off2]) {
							case 0:
								(GameState.actorData)[off2 + 13] = 1;
								break;
							case 1:
								(GameState.actorData)[off2 + 12] = -1;
								break;
							case 2:
								if ((GameState.actorData)[off2 + 14] == 1)
									(GameState.actorData)[off2 + 14] = 0;
								else
									(GameState.actorData)[off2 + 14] = 1;
								break;
						}
					}
					off2 = GameUtil.nextOffset(off2);
				}
			}
			GameEngine.resetCursor();
		}
		return result;
	}

	public static void tickCounter() {
		// Every fifth call resets timer 1 and starts the count again.
		if (++GameState.tick >= 5) {
			GameLogic.resetTimer(1);
			GameState.tick = 0;
		}
	}

	/**
	 * Rotates forward through 0, 1, 2 (or backward) from dir and returns the first direction that
	 * has work. Direction 1 needs pending values, direction 2 needs flags, and direction 0 needs
	 * an open pending item or an empty queue. When both sums are zero, exactly one of the -1 test
	 * and the direction-0 test holds, so the loop ends. For example, a = 0, b = 2, dir 0 forward,
	 * nothing pending and a queue of 3 give 2.
	 */
	public static int nextDirection(int dir, boolean forward) {
		while (true) {
			int a = readPendingValue(1) + readPendingValue(0);
			int b = GameLogic.getFlag(0) + GameLogic.getFlag(1);
			if (a == 0 && b == 0 && (!GameState.hasPending || GameState.pendingUpdate)
					&& GameState.queueLength != 0)
				return -1;
			switch (dir) {
				case 0:
					if ((GameState.hasPending && !GameState.pendingUpdate) || GameState.queueLength == 0)
						return 0;
					dir = forward ? 1 : 2;
					break;
				case 1:
					if (a > 0)
						return 1;
					dir = forward ? 2 : 0;
					break;
				case 2:
					if (b > 0)
						return 2;
					dir = forward ? 0 : 1;
					break;
				default:
					return -1;
			}
		}
	}

	public static void setCurrentItem(int item, boolean flag) {
		GameState.currentItem = item;
		GameState.itemFlag = flag;
		int nameId = GameUtil.getItemNameId(GameLogic.getItemRecord(GameState.currentItem), 2);
		int descId = GameUtil.getItemNameId(GameLogic.getItemRecord(GameState.currentItem), 3);
		TextUtil.lineHeight(1024);
		int maxW;
		// The wrap width is the fitted label width capped at 128, but at least 104, minus 10: a
		// fit of 90 gives 94.
		if ((maxW = GameLogic.stringFit(1024,
				GameState.strings[(GameState.itemFlag ? 67 : 68) % 65445])) > 128)
			maxW = 128;
		int width = 104;
		if (maxW > 104)
			width = maxW;
		width -= 10;
		String nameText = (GameState.strings)[nameId % 65445];
		// Earlier wrapped arrays are released before new ones replace them, and the scroll
		// positions are reset.
		GameEngine.releaseText(GameState.nameLines);
		GameState.nameLines = null;
		GameState.nameLines = TextUtil.wrap(nameText, width, 1024);
		String descText = (GameState.strings)[descId % 65445];
		GameEngine.releaseText(GameState.descLines);
		GameState.descLines = null;
		GameState.descLines = TextUtil.wrap(descText, width, 1024);
		GameState.nameScroll = 0;
		GameState.descScroll = 1;
		GameState.descOffset = 0;
		// A flagged item sets itemState to 6 and readies the display, showing it right away only
		// when the queue is empty.
		if (GameState.itemFlag) {
			if (GameState.queueLength == 0)
				GameUtil.setDisplayItem(true);
			GameState.itemState = 6;
			GameState.itemReady = true;
		}
		GameState.itemPending = true;
	}

	public static void registerSlot(int x, int y, int w, int h, int id) {
		// Holds up to 16 hit rectangles keyed by id: a known id has its rectangle replaced;
		// otherwise the first slot marked -1 is used, and a full table ignores the call.
		for (int i = 0; i < 16; i++)
			if (GameState.slotIds[i] == id) {
				(GameState.slotX)[i] = x;
				(GameState.slotY)[i] = y;
				(GameState.slotW)[i] = w;
				(GameState.slotH)[i] = h;
				return;
			}
		int id2 = id;
		int h2 = h;
		int w2 = w;
		int y2 = y;
		int x2 = x;
		int free = 0;
		while ((GameState.slotIds)[free] != -1)
			if (++free >= 16)
				return;
		(GameState.slotX)[free] = x2;
		(GameState.slotY)[free] = y2;
		(GameState.slotW)[free] = w2;
		(GameState.slotH)[free] = h2;
		(GameState.slotIds)[free] = id2;
	}

	public static int findSlot(int x, int y) {
		int found = -1;
		// Bounds include both edges. A later hit replaces the found id only while it is -1 or
		// above 999, so the first id of 999 or less that matches is kept.
		for (int i = 0; i < 16; i++)
			if (GameState.slotIds[i] != -1 && GameState.slotX[i] <= x && GameState.slotX[i] + GameState.slotW[i] >= x
					&& GameState.slotY[i] <= y && GameState.slotY[i] + GameState.slotH[i] >= y
					&& (found == -1 || found > 999))
				found = GameState.slotIds[i];
		return found;
	}

	// Every third value is written as an int, the others as single bytes
	public static void saveEvents() {
		if (GameState.events2 == null)
			return;
		// The layout is an int count, then rows of three where the third value is an int and the
		// first two are bytes, so only their low 8 bits are written.
		int length = (GameState.events2).length;
		try {
			GameState.byteStream = new ByteArrayOutputStream();
			(GameState.dataStream = new DataOutputStream(GameState.byteStream)).writeInt(length);
			for (int i = 0; i < length; i++) {
				if (i % 3 == 2)
					GameState.dataStream.writeInt(GameState.events2[i]);
				else
					GameState.dataStream.writeByte(GameState.events2[i]);
			}
		} catch (Exception ex) {
		}
		byte[] bytes = GameState.byteStream.toByteArray();
		GameState.byteStream = null;
		GameState.dataStream = null;
		GameEngine.writeRecord("nciEvi", bytes);
	}

	public static void setDisplayEpisode(int episode) {
		GameState.episode = episode;
		// The previous image is released before a new one is built from events2 with a row stride
		// of 3.
		GameEngine.releaseImage(GameState.episodeImage);
		GameState.episodeImage = null;
		GameState.episodeImage = GameLogic.createEpisodeImage(episode, GameState.events2, 3, 2, 0);
	}

	public static int readPendingValue(int index) {
		// Reads events2 as rows of three values.
		return GameLogic.readEventValue(GameState.events2, 3, index);
	}

	public static boolean hasPendingUnlock() {
		// unlockChecked stops nested calls for the length of a scan and is cleared again before
		// every return.
		if (GameState.unlockChecked)
			return false;
		GameState.unlockChecked = true;
		int count = GameState.unlockTable.length / GameState.unlockStride;
		int pos = 0;
		for (int i = 0; i < count; i++) {
			int kind;
			// Rows of unlockStride ints hold [0] id, [1] kind, [3], [4] and [5] the lengths of
			// lists A, B and C, and the lists packed from +6.
			if ((kind = GameState.unlockTable[pos + 1]) == 2) {
				int reqA;
				if ((reqA = GameState.unlockTable[pos + 3]) > 0) {
					int p = pos + 6;
					int ok = 1;
					// Kind 2, list A: every listed id must have a row whose kind column is 1; the
					// first fully met list whose event queueEvent accepts returns true.
					for (int j = 0; j < reqA; j++) {
						int idx;
						int entry = idx = GameState.unlockTable[p++];
						int rowOff = GameLogic.findRow(GameState.unlockTable,
								GameState.unlockStride, entry);
						if (GameState.unlockTable[rowOff * GameState.unlockStride + 1] != 1) {
							ok = 0;
							break;
						}
					}
					if (ok == 1 && GameUtil.queueEvent(GameState.unlockTable[pos], 0)) {
						GameState.unlockChecked = false;
						return true;
					}
				}
				int reqB;
				// List B follows list A, and every item value on it must be recorded.
				if ((reqB = GameState.unlockTable[pos + 4]) > 0) {
					int p = pos + 6 + GameState.unlockTable[pos + 3];
					int ok = 1;
					for (int j = 0; j < reqB; j++) {
						int idx;
						int value;
						if (TextUtil.isRecorded(value = GameEngine.getItemValue(
								idx = GameState.unlockTable[p++]), 1) != 1) {
							ok = 0;
							break;
						}
					}
					if (ok == 1 && GameUtil.queueEvent(GameState.unlockTable[pos], 0)) {
						GameState.unlockChecked = false;
						return true;
					}
				}
			}
			int reqC;
			// Kind 0 rows check list C, after lists A and B, the same way, but queue with 1
			// instead of 0.
			if (kind == 0 && (reqC = GameState.unlockTable[pos + 5]) > 0) {
				int p = pos + 6 + GameState.unlockTable[pos + 3] + GameState.unlockTable[pos + 4];
				int ok = 1;
				for (int j = 0; j < reqC; j++) {
					int idx;
					int value;
					if (TextUtil.isRecorded(value = GameEngine.getItemValue(
							idx = GameState.unlockTable[p++]), 1) != 1) {
						ok = 0;
						break;
					}
				}
				if (ok == 1 && GameUtil.queueEvent(GameState.unlockTable[pos], 1)) {
					GameState.unlockChecked = false;
					return true;
				}
			}
			pos += GameState.unlockStride;
		}
		GameState.unlockChecked = false;
		return false;
	}

	public static int readFrameValue(int index, int unused) {
		int[] table = GameState.unlockTable;
		int stride = GameState.unlockStride;
		int col = 1;
		int row = index;
		int s = stride;
		int[] t = table;
		// Returns column 1 of the given row, the same column hasPendingUnlock reads as a kind.
		return table[row * s + col];
	}

	public static int loadScene(int episodeId) {
		int[] data;
		GameState.scene = episodeId;
		int result;
		// Registers "EPISODE<currentEpisode>_SCENE<scene>" at index 10, so episode 2 scene 3 is
		// checked as "10_EPISODE2_SCENE3". Only on success (-100) does it open level 13, load page
		// 17 and run the scene script; otherwise -103 comes back with nothing loaded.
		if ((result = registerLevel(10, new StringBuffer().append("EPISODE").append(GameState.currentEpisode)
				.append("_SCENE").append(GameState.scene).toString())) == -100) {
			GameLogic.openLevel(13);
			GameEngine.loadPage(17);
			GameLogic.runScript(data = GameLogic.getImageData(10, 65541, null), 0);
		}
		return result;
	}

	public static void runScript(int id) {
		int[] script;
		// Ids above 65535 fetch their script through a row lookup; smaller ids use slotBase[68 +
		// id * 3] through slotBase[68 + id * 3 + 2] as kind, count and byte length, where the byte
		// length must be a multiple of 4.
		if (id > 65535) {
			script = GameLogic.getImageData(GameEngine.getRowId(id), id, null);
		} else {
			int flagA = GameState.slotBase[68 + id * 3];
			int flagB = GameState.slotBase[68 + (id * 3 + 1)];
			int flagC = GameState.slotBase[68 + (id * 3 + 2)];
			Object object = null;
			int byteLen = flagC;
			int count = flagB;
			int kind = flagA;
			int[] words = new int[byteLen >> 2];
			byte[] bytes = GameLogic.getBytes(kind, count, byteLen, null);
			// Big-endian 32-bit words
			for (int i = 0; i < byteLen; i += 4)
				words[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16)
						+ ((bytes[i + 2] & 255) << 8) + (bytes[i + 3] & 255);
			script = words;
		}
		int[] code = script;
		int pc = 0;
		// Every handler takes the code and pc and returns the next pc; the loop runs at least
		// once, so the script must not be empty, and it ends when pc reaches the end.
		do {
			switch (code[pc]) {
				case -16777216:
					pc = GameLogic.runBlock(code, pc);
					break;
				case -16777198:
					pc = TextUtil.runBlock(code, pc);
					break;
				case -16776960:
					pc = GameUtil.runBlock(code, pc);
					break;
			}
		} while (pc < code.length);
	}

	public static boolean isBusy() {
		// True when either busy flag is set.
		if (!GameState.busyA && !GameState.busyB)
			return false;
		return true;
	}
}
