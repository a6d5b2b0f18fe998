import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static short[] comboCosts = new short[220];
	private static ByteReader reader;

	private static ByteReader palette2;
	private static byte[] pngEndChunk = "IEND".getBytes();
	private static int[] chunkOffsets, chunkData;
	private static int chunkOffsetCount, chunkDataLength;

	// Background colour value meaning "no background fill".
	private static final int NO_BACKGROUND = 16711935;
	private static final int SHAPE_END = -16776957;
	private static final int SHAPE_LINE = -16776956;
	private static final int SHAPE_RECT_OUTLINE = -16776955;
	private static final int SHAPE_RECT_FILL = -16776954;
	private static final int SHAPE_GRADIENT_H = -16776953;
	private static final int SHAPE_GRADIENT_V = -16776952;
	private static final int SHAPE_TRIANGLE_OUTLINE = -16776951;
	private static final int SHAPE_TRIANGLE_FILL = -16776950;
	private static final int SHAPE_TRIANGLE_FAN = -16776949;
	private static final int SHAPE_CIRCLE_OUTLINE = -16776948;
	private static final int SHAPE_CIRCLE_FILL = -16776947;
	private static final int SHAPE_ELLIPSE = -16776946;
	private static final int SHAPE_ELLIPSE_FILL = -16776945;

	private static boolean dirty, expanding, fadingIn;

	private static Graphics graphics;
	private static int spriteIndex;
	private static int pageIndex;

	private static void removeShape(int __id) {
		int start = -1;
		int entryIndex = -1;
		int nextEntry = -1;

		for (int index = 0; index < chunkOffsetCount; index += 2) {
			if (chunkOffsets[index] == __id) {
				start = chunkOffsets[index + 1];
				entryIndex = index;
				nextEntry = index + 2;
				break;
			}
		}

		if (start == -1)
			return;

		int end;
		// Finds the record's SHAPE_END marker. The ++end below makes the marker part of the
		// removed span.
		for (end = start; chunkData[end] != SHAPE_END; ++end)
			;

		++end;
		final int removed;
		// If this record was the whole store, both arrays are dropped and the counts reset, so
		// findOffset then returns -1 for every id.
		if ((removed = end - start) == chunkDataLength) {
			chunkData = null;
			chunkOffsets = null;
			chunkOffsets = null;
			chunkData = null;
			chunkDataLength = 0;
			chunkOffsetCount = 0;
		} else {
			int[] data = new int[chunkDataLength - removed];
			System.arraycopy(chunkData, 0, data, 0, start);
			System.arraycopy(chunkData, end, data, start, chunkDataLength - removed - start);
			chunkData = null;
			chunkData = new int[chunkDataLength - removed];
			System.arraycopy(data, 0, chunkData, 0, chunkDataLength - removed);

			// Only entries after the removed one are shifted, so this relies on later entries
			// pointing to records stored later in chunkData.
			for (int index = nextEntry; index < chunkOffsetCount; index += 2) {
				chunkOffsets[index + 1] -= removed;
			}

			int[] offsets = new int[chunkOffsetCount - 2];
			System.arraycopy(chunkOffsets, 0, offsets, 0, entryIndex);
			System.arraycopy(chunkOffsets, nextEntry, offsets, entryIndex, chunkOffsetCount - 2 - entryIndex);
			chunkOffsets = null;
			chunkOffsets = new int[chunkOffsetCount - 2];
			System.arraycopy(offsets, 0, chunkOffsets, 0, chunkOffsetCount - 2);
			chunkDataLength -= removed;
			chunkOffsetCount -= 2;
		}
	}

	/**
	 * Entries are (id, offset) pairs. The first matching id wins, and -1 means the id is not
	 * stored.
	 */
	private static int findOffset(int __id) {
		int offset = -1;

		for (int i = 0; i < chunkOffsetCount; i += 2) {
			if (chunkOffsets[i] == __id) {
				offset = chunkOffsets[i + 1];
				break;
			}
		}

		return offset;
	}

	private static int getWidth2(final int _var) {
		// Word 2 of a record packs width in the low 16 bits and height in the high 16 bits, so
		// 0x00280050 gives width 80 and height 40.
		return chunkData[findOffset(_var) + 2] & 0xFFFF;
	}

	private static int getHeight2(final int _var) {
		return chunkData[findOffset(_var) + 2] >> 16;
	}

	// Points are packed as x in the low 16 bits and y in the high 16 bits.
	private static void drawShape(final int __id, int x, int y) {
		int pos = findOffset(__id);
		if (chunkData[pos + 3] != NO_BACKGROUND) {
			graphics.setColor(chunkData[pos + 3]);
			graphics.fillRect(x, y, getWidth2(__id), getHeight2(__id));
		}

		// Word 2 holds the size and word 3 the background, so drawing ops start at word 4.
		pos += 4;
		final int[] xs = new int[] { 0, 0, 0 };
		final int[] ys = new int[]{0, 0, 0};

		// A continue in this do-while jumps straight to the SHAPE_END test. Cases that advance pos
		// themselves use continue, while line and circle records break to share the pos += 4
		// below.
		do {
			int op;
			if ((op = chunkData[pos]) != SHAPE_GRADIENT_H
					&& op != SHAPE_GRADIENT_V) {
				graphics.setColor(chunkData[pos + 1]);
			}

			switch (op) {
				case SHAPE_LINE: {
					int from = chunkData[pos + 2];
					int to = chunkData[pos + 3];
					graphics.drawLine(x + (from & 65535), y + (from >> 16), x + (to & 65535),
							y + (to >> 16));
					break;
				}
				case SHAPE_RECT_OUTLINE:
				case SHAPE_RECT_FILL:
				case SHAPE_GRADIENT_H:
				case SHAPE_GRADIENT_V:
				case SHAPE_ELLIPSE:
				case SHAPE_ELLIPSE_FILL: {
					int position = chunkData[pos + 2];
					final int top = position >> 16;
					final int left = position & 65535;
					int size = chunkData[pos + 3];
					final int height = size >> 16;
					final int width = size & 65535;
					switch (op) {
						case SHAPE_RECT_OUTLINE:
							graphics.drawRect(x + left, y + top, width, height);
							break;
						case SHAPE_RECT_FILL:
							graphics.fillRect(x + left, y + top, width, height);
							break;
						case SHAPE_GRADIENT_H: {
							int step;
							// The step shrinks with the size. Width 30 gives 10, width 10 gives 5,
							// width 5 gives 3, and width 3 stays 3.
							if (width >= 25) {
								step = width / 3;
							} else if (width >= 6) {
								step = width >> 1;
							} else if (width >= 4) {
								step = 3;
							} else {
								step = width;
							}

							drawGradientRectH(x + left, y + top, width, height,
									chunkData[pos + 1], chunkData[pos + 4], step);
							break;
						}
						case SHAPE_GRADIENT_V: {
							int step;
							if (height >= 25) {
								step = height / 3;
							} else if (height >= 6) {
								step = height >> 1;
							} else if (height >= 4) {
								step = 3;
							} else {
								step = height;
							}

							drawGradientRect(x + left, y + top, width, height,
									chunkData[pos + 1], chunkData[pos + 4], step);
							break;
						}
						case SHAPE_ELLIPSE:
							graphics.drawArc(x + left, y + top, width, height, 0, 360);
							break;
						case SHAPE_ELLIPSE_FILL:
							graphics.fillArc(x + left, y + top, width, height, 0, 360);
							break;
						default:
							break;
					}

					// Gradients carry a second colour, so their record is one word longer.
					pos += (op != SHAPE_GRADIENT_V && op != SHAPE_GRADIENT_H) ? 4 : 5;
					continue;
				}
				case SHAPE_TRIANGLE_OUTLINE:
				case SHAPE_TRIANGLE_FILL: {
					for (int i = 0; i < 3; ++i) {
						xs[i] = chunkData[pos + 2 + i];
						// The arithmetic shift sign-extends y, while x is masked to 0..65535.
						ys[i] = xs[i] >> 16;
						xs[i] &= 65535;
					}

					if (op == SHAPE_TRIANGLE_OUTLINE) {
						drawTriangleOutline(x + xs[0], y + ys[0], x + xs[1], y + ys[1],
								x + xs[2], y + ys[2]);
					} else {
						fillTriangle(x + xs[0], y + ys[0], x + xs[1], y + ys[1],
								x + xs[2], y + ys[2]);
					}

					pos += 5;
					continue;
				}
				case SHAPE_TRIANGLE_FAN: {
					int count = chunkData[pos + 2];
					pos += 3;
					// The count covers the centre and every rim point, so count 5 gives 3
					// triangles and the record is 3 + 5 = 8 words long.
					final int end = pos + count;
					int center = chunkData[pos];
					final int centerY = center >> 16;
					final int centerX = center & 65535;
					int previous = chunkData[pos + 1];

					for (int i = pos + 2; i < end; ++i) {
						int current = chunkData[i];
						fillTriangle(x + centerX, y + centerY, x + (previous & 65535), y + (previous >> 16),
								x + (current & 65535), y + (current >> 16));
						previous = current;
					}

					pos = end;
					continue;
				}
				case SHAPE_CIRCLE_OUTLINE:
				case SHAPE_CIRCLE_FILL: {
					int position = chunkData[pos + 2];
					final int top = position >> 16;
					final int left = position & 65535;
					if (op == SHAPE_CIRCLE_OUTLINE) {
						// Word 3 is one diameter, used for both the width and the height.
						graphics.drawArc(x + left, y + top, chunkData[pos + 3],
								chunkData[pos + 3], 0, 360);
						break;
					}
					graphics.fillArc(x + left, y + top, chunkData[pos + 3],
							chunkData[pos + 3], 0, 360);
					break;
				}
				default:
					continue;
			}

			pos += 4;
		} while (chunkData[pos] != SHAPE_END);
	}
}
