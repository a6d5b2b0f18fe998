import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

/**
 * Keeps image, sound, text and clip state in static fields, so all drawing shares one set.
 */
public final class GameScreen extends GameCanvas
implements Runnable {

	private static ByteReader	reader;
	private static ByteReader	auxReader;
	private static int[]	crcTable;
	private static int	crcValue;
	private static int	adlerValue;
	private static int	decodedLength;
	private static boolean	flag;

	private static byte[]	chunkType_IHDR	= "IHDR".getBytes();
	private static byte[]	chunkType_tRNS	= "tRNS".getBytes();
	private static byte[]	chunkType_IEND	= "IEND".getBytes();
	private static byte[]	chunkType_IDAT	= "IDAT".getBytes();
	private static short[][]	paletteTable;
	private static boolean	paletteLoaded = false;

	private static byte[]	scratchBuffer	= new byte[4096];
	private static byte[]	pngBuffer		= new byte[23889];
	private static int	pixelFormat;
	private static boolean	flipActive;
	private static int	width;
	private static int	height;
	private static byte[]	pngData			= new byte[23889];
	private static int	dataOffset;
	private static Image[]	extImages		= new Image[290];
	private static Image[]	images			= new Image[67];
	private static int[]	frameTransforms	= new int[65];
	private static int	pixelOffset;

	private static int	currentTime;
	private static int	timerValue;
	private static byte[]	settings;
	private static byte[]	elementTable;
	private static short[]	indexTable;
	private static int[]	intTable;
	private static boolean[]	stateFlags	= new boolean[20];
	private static Graphics	graphics;
	private static ByteReader	chunkReader;
	private static boolean	chunksEnabled;
	private static int[]	extImageWidths;
	private static int[]	extImageHeights;
	private static short[][]	chunkTable;
	private static int[]	chunkImageIds;
	private static int[]	chunkImageTypes;
	private static int[]	chunkImageData;
	private static int	chunkImageCount;
	private static int	loadedChunkId;

	// Copies the saved pixels back into the PNG buffer, mirrored and/or rotated
	private static void copyFlipped(boolean flip_x, boolean flip_y) {
		flipActive = true;
		// Writes the pixels transposed. Each source pixel moves step_x = height in the target, so
		// source row i lands in target column i. With width 3 and height 2, row 0 goes to 0, 2 and
		// 4, then step_y of -5 brings row 1 to 1, 3 and 5. When flag is set every pixel is four
		// bytes, so both steps are scaled by four.
		int step_x = height;
		int step_y = -width * height + 1;
		int offset = dataOffset + pixelOffset;
		int src_pos = pixelOffset;
		// The flips start from the far end of a row, a column or both and walk back with negative
		// steps, so the start offset moves by that many pixels.
		if (flip_x && flip_y) {
			step_x = -height;
			step_y = height * width - 1;
			offset += flag ? (width * height - 1) << 2 : width * height - 1;
		} else if (flip_x) {
			step_y = -height * width - 1;
			offset += flag ? (height - 1) << 2 : height - 1;
		} else if (flip_y) {
			step_y = height * width + 1;
			step_x = -height;
			offset += flag ? (height * (width - 1)) << 2 : height * (width - 1);
		}
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				pngBuffer[offset] = pngData[src_pos];
				if (flag) {
					pngBuffer[offset + 1] = pngData[src_pos + 1];
					pngBuffer[offset + 2] = pngData[src_pos + 2];
					pngBuffer[offset + 3] = pngData[src_pos + 3];
					offset += step_x << 2;
					src_pos += 4;
				} else {
					offset += step_x;
					src_pos++;
				}
			}
			if (flag) {
				offset += step_y << 2;
			} else {
				offset += step_y;
			}
		}
	}

	// Maps an image id to its slot, optionally to the slot of a transformed frame
	private static int loadImage(int type, int sub_type) {
		if (type > 65535) {
			return type;
		}
		if (type >= 52) {
			return type;
		}
		int localId = indexTable[type + 63];
		if (sub_type != 0) {
			int transform;
			// frameTransforms[slot] holds the transform of the frame in the next slot, and 15 ends
			// the list, so a match returns the slot just after the entry.
			while ((transform = frameTransforms[localId]) != 15) {
				localId++;
				if (transform == sub_type) {
					return localId;
				}
			}
		}
		return localId;
	}

	private static int getImageHeight(int id) {
		if (id > 65535) {
			return extImageHeights[id % 65536];
		}
		int localId = loadImage(id, 0);
		return images[localId].getHeight();
	}

	private static int getImageWidth(int id) {
		if (id > 65535) {
			return extImageWidths[id % 65536];
		}
		int localId = loadImage(id, 0);
		return images[localId].getWidth();
	}

	/**
	 * Chunks 10 and up fill the ext image tables from a chunk stream, and lower ids decode images
	 * from resource "g" plus the id. Each read advances pos first and yields -1 when the bytes lie
	 * past limit and canPeek cannot supply them.
	 */
	private static void loadChunk(int chunk_id) {
		if (chunk_id >= 10) {
			int chunk_index = chunk_id - 10;
			if (chunksEnabled) {
				clearImages(chunk_index);
				// The chunk is skipped when the second of its four intTable entries from 150 is
				// zero.
				if (intTable[150 + ((chunk_index << 2) + 1)] != 0) {
					try {
						if (openChunkStream(chunk_index, 0)) {
							// image table of the chunk, read as big-endian values
							chunkImageTypes = new int[chunkImageCount = (chunkReader.pos += 4) > chunkReader.limit
									&& !canPeek(chunkReader, 4) ? -1
									: chunkReader.data[chunkReader.pos - 4] << 24
											| (chunkReader.data[chunkReader.pos - 3] & 0xff) << 16
											| (chunkReader.data[chunkReader.pos - 2] & 0xff) << 8
											| chunkReader.data[chunkReader.pos - 1] & 0xff];
							chunkImageData = new int[chunkImageCount];
							chunkImageIds = new int[chunkImageCount];
							for (int i = 0; i < chunkImageCount; i++) {
								chunkImageIds[i] = (chunkReader.pos += 4) > chunkReader.limit
										&& !canPeek(chunkReader, 4) ? -1
										: chunkReader.data[chunkReader.pos - 4] << 24
												| (chunkReader.data[chunkReader.pos - 3] & 0xff) << 16
												| (chunkReader.data[chunkReader.pos - 2] & 0xff) << 8
												| chunkReader.data[chunkReader.pos - 1] & 0xff;
							}
							for (int i = 0; i < chunkImageCount; i++) {
								chunkImageTypes[i] = ++chunkReader.pos > chunkReader.limit
										&& !canPeek(chunkReader, 1) ? -1
										: chunkReader.data[chunkReader.pos - 1] & 0xff;
							}
							for (int i = 0; i < chunkImageCount; i++) {
								// Sizes are indexed by id modulo 65536, the same slot
								// getImageWidth and getImageHeight use for ids above 65535.
								extImageWidths[chunkImageIds[i] % 65536] = (chunkReader.pos += 4) > chunkReader.limit
										&& !canPeek(chunkReader, 4) ? -1
										: chunkReader.data[chunkReader.pos - 4] << 24
												| (chunkReader.data[chunkReader.pos - 3] & 0xff) << 16
												| (chunkReader.data[chunkReader.pos - 2] & 0xff) << 8
												| chunkReader.data[chunkReader.pos - 1] & 0xff;
							}
							for (int i = 0; i < chunkImageCount; i++) {
								extImageHeights[chunkImageIds[i] % 65536] = (chunkReader.pos += 4) > chunkReader.limit
										&& !canPeek(chunkReader, 4) ? -1
										: chunkReader.data[chunkReader.pos - 4] << 24
												| (chunkReader.data[chunkReader.pos - 3] & 0xff) << 16
												| (chunkReader.data[chunkReader.pos - 2] & 0xff) << 8
												| chunkReader.data[chunkReader.pos - 1] & 0xff;
							}
							for (int i = 0; i < chunkImageCount; i++) {
								chunkImageData[i] = (chunkReader.pos += 4) > chunkReader.limit
										&& !canPeek(chunkReader, 4) ? -1
										: chunkReader.data[chunkReader.pos - 4] << 24
												| (chunkReader.data[chunkReader.pos - 3] & 0xff) << 16
												| (chunkReader.data[chunkReader.pos - 2] & 0xff) << 8
												| chunkReader.data[chunkReader.pos - 1] & 0xff;
							}
							int size;
							chunkTable = new short[size = ++chunkReader.pos > chunkReader.limit
									&& !canPeek(chunkReader, 1) ? -1
									: chunkReader.data[chunkReader.pos - 1] & 0xff][];

							for (int i = 0; i < size; i++) {
								int sub_size = ++chunkReader.pos > chunkReader.limit
										&& !canPeek(chunkReader, 1) ? -1
										: chunkReader.data[chunkReader.pos - 1] & 0xff;
								chunkTable[i] = new short[sub_size];
								// Entry 0 of each sub table is never filled, and the stored count
								// includes it.
								for (int j = 1; j < sub_size; j++) {
									chunkTable[i][j] = (chunkReader.pos += 2) > chunkReader.limit
											&& !canPeek(chunkReader, 2) ? (short) -1
											: (short) (chunkReader.data[chunkReader.pos - 2] << 8
													| chunkReader.data[chunkReader.pos - 1] & 0xff);
								}
							}

							// The tables read above are only valid during prepareChunkImages and
							// finishChunkImages, because they are released right after.
							prepareChunkImages();
							loadedChunkId = chunk_index;
							finishChunkImages();
							for (int i = 0; i < size; i++) {
								chunkTable[i] = null;
							}
							chunkTable = null;
							chunkImageIds = null;
							chunkImageTypes = null;
							chunkImageData = null;
						}
						return;
					} catch (Exception ex) {
						return;
					}
				}
			}
			return;
		}

		int index = indexTable[chunk_id + 53];

		if (!paletteLoaded) {
			try {
				closeReader(reader);
				reader = openResource("p", 0);
				int counta;
				paletteTable = new short[counta = ++reader.pos > reader.limit
						&& !canPeek(reader, 1) ? -1
						: reader.data[reader.pos - 1] & 0xff][];
				for (int i = 0; i < counta; i++) {
					int sub_count = ++reader.pos > reader.limit
							&& !canPeek(reader, 1) ? -1
							: reader.data[reader.pos - 1] & 0xff;
					paletteTable[i] = new short[sub_count];

					for (int j = 1; j < sub_count; j++) {
						paletteTable[i][j] = (reader.pos += 2) > reader.limit
								&& !canPeek(reader, 2) ? (short) -1
								: (short) (reader.data[reader.pos - 2] << 8
										| reader.data[reader.pos - 1] & 0xff);
					}
				}

				// This is set only after the whole table was read, so a failed read is tried again
				// on the next call.
				paletteLoaded = true;
			} catch (Exception ex) {
			}
		}
		// A filled first slot means the chunk is already loaded.
		if (images[index] != null) {
			return;
		}
		try {
			closeReader(reader);
			reader = openResource("g" + chunk_id, 0);
			// Slots from indexTable[53 + chunk_id] up to indexTable[54 + chunk_id] belong to this
			// chunk, and decodePngFrame returns the next slot each time.
			for (; index < indexTable[53 + (chunk_id + 1)]; index = decodePngFrame(index)) {
				reportLoadProgress(2, index);
			}

			reader = closeReader(reader);

		} catch (Exception ex) {
		}
	}

	private static void unloadChunk(int chunk_id) {
		if (chunk_id >= 10) {
			clearImages(chunk_id - 10);
			return;
		}
		for (int i = indexTable[chunk_id + 53]; i < indexTable[53 + (chunk_id + 1)]; i++) {
			images[i] = null;
		}
	}

	private static int decodePngFrame(int index) {
		try {
			width = (reader.pos += 2) > reader.limit && !canPeek(reader, 2) ? -1
					: (reader.data[reader.pos - 2] & 0xff) << 8 | reader.data[reader.pos - 1] & 0xff;
			height = (reader.pos += 2) > reader.limit && !canPeek(reader, 2) ? -1
					: (reader.data[reader.pos - 2] & 0xff) << 8 | reader.data[reader.pos - 1] & 0xff;
			// format 255 means four bytes per pixel
			int i = ((pixelFormat = ++reader.pos > reader.limit && !canPeek(reader, 1) ? -1
					: reader.data[reader.pos - 1] & 0xff) == 255 ? width << 2 : width) * height;
			// The pixel bytes are read into the tail of pngBuffer, ending one byte before its end.
			// With width 10, height 8 and format 255 that is 320 bytes at offset 23568, so a frame
			// may have at most 23888 pixel bytes.
			int size = 23889 - i - 1;
			readBytes(reader, pngBuffer, size, i);
			flipActive = false;
			dataOffset = size;
			// pngData keeps an unchanged copy of the pixels, since the buffer is rewritten for
			// each transformed frame.
			for (int i1 = 0; i1 < i; i1++) {
				pngData[i1] = pngBuffer[i1 + size];
			}
			decode(size);
			images[index] = decodeImage(pngBuffer, 0, decodedLength);
			// Only the low four bits count, so one image has at most 15 extra frames.
			int frame_count = (++reader.pos > reader.limit && !canPeek(reader, 1) ? (byte) -1
					: reader.data[reader.pos - 1]) & 0xf;
			if (frame_count > 0) {
				int frames[] = new int[frame_count];
				for (int j = 0; j < frame_count; j++) {
					frames[j] = ++reader.pos > reader.limit && !canPeek(reader, 1) ? -1
							: reader.data[reader.pos - 1];
				}
				for (int j = 0; j < frame_count; j++) {
					int frame = frames[j];
					// Restoring the saved bytes first makes every transform start from the
					// original pixels rather than the previous frame's output.
					for (int i1 = 0; i1 < pixelOffset; i1++) {
						pngBuffer[i1 + dataOffset] = pngData[i1];
					}
					// Codes outside 1 to 7 leave the buffer as restored, so that frame is a copy
					// of the base image.
					switch (frame) {
						case 1:
							copyFlipped(true, false);
							break;
						case 2:
							flipBuffer(true, true);
							break;
						case 3:
							copyFlipped(false, true);
							break;
						case 4:
							flipBuffer(true, false);
							break;
						case 5:
							flipBuffer(false, true);
							break;
						case 6:
							copyFlipped(false, false);
							break;
						case 7:
							copyFlipped(true, true);
							break;
						default:
							break;
					}

					decode(dataOffset);
					images[index + 1] = decodeImage(pngBuffer, 0, decodedLength);

					// Each frame goes in the slot after the previous one, and its code is stored
					// one slot earlier, which is the layout loadImage walks.
					frameTransforms[index] = frames[j];
					index++;
				}

				// 15 marks the end of this image's frame list.
				frameTransforms[index] = 15;

			}
		} catch (Exception ex) {
		}
		// This is the next free slot after the base image and its frames. It is returned even
		// after an exception, so the load loop in loadChunk keeps advancing.
		return index + 1;
	}

	private static void drawSprite(int index, int x, int y, int anchor, int dir) {
		int w = getImageWidth(index);
		int h = getImageHeight(index);
		// Directions 1, 3, 6 and 7 are the frames built by copyFlipped, which swaps width and
		// height. The size is read from the base image, so the two are swapped back before the
		// anchor is applied.
		if (dir == 1 || dir == 3 || dir == 6 || dir == 7) {
			int k = w;
			w = h;
			h = k;
		}
		int x1 = x - (alignOffsetX(anchor, w));
		int y1 = y - (alignOffsetY(anchor, h));
		if (index > 65535) {
			graphics.drawImage(extImages[index % 65536], x1, y1, 0);
			return;
		}
		int localId = loadImage(index, dir);
		graphics.drawImage(images[localId], x1, y1, 0);
	}

	private static void createFrameImage(int index, int width, int height) {
		images[index] = Image.createImage(width, height);
	}

	/**
	 * getGraphics works only on a mutable image such as one from createFrameImage. An immutable
	 * image throws IllegalStateException.
	 */
	private static void selectDrawTarget(int indes) {
		graphics = images[indes].getGraphics();
	}

	private static int frameCounter4 = 0;
	private static int frameCounter5 = 0;
	private static int inputState = 0;

	private static int frameScale = 1;
	private static boolean[] soundLoaded;

	private static int currentSoundId;
	private static byte[][] soundData;
	private static PlayerListener playerListener = new MediaListener();
	private static Player player;
	private static boolean paused = false;

	/**
	 * Loads the sound data of one of three songs. The first call sets up the tables. paused stays
	 * false only until then, and stopSound and unloadSound do nothing before it.
	 */
	private static void loadSound(int song_id) {
		if (!paused) {
			player = null;
			currentSoundId = -1;
			soundLoaded = new boolean[3];
			soundData = new byte[4][];
			for (int i = 0; i < 3; i++) {
				soundLoaded[i] = false;
			}
			paused = true;
		}
		if (soundLoaded[song_id]) {
			return;
		}
		short i = indexTable[song_id + 118];
		short j = indexTable[song_id + 115];
		int chunk_id = intTable[i + 6];
		try {
			closeReader(reader);
			reader = openResource("s", chunk_id);
			int index = i;
			// The song's elements start at indexTable[song_id + 118] and run for
			// indexTable[song_id + 115] entries. Other types are skipped by their length to keep
			// the stream in step.
			while (index < i + j) {
				reportLoadProgress(3, index);
				byte word0 = elementTable[index + 4];
				int buf_size = intTable[index + 68];
				switch (word0) {
					case 1:
					case 11:
						short soundIndex = indexTable[index + 121];
						soundData[soundIndex] = new byte[buf_size];
						readBytes(reader, soundData[soundIndex], 0, buf_size);
						break;
					default:
						reader.pos += buf_size;
						break;
				}

				index++;
			}
			soundLoaded[song_id] = true;
		} catch (Exception ex) {
		}
	}

	private static void unloadSound(int song_id) {
		if (!paused) {
			return;
		}
		int cur_song = song_id;
		if (soundLoaded[cur_song]) {
			short i = indexTable[cur_song + 118];
			short j = indexTable[cur_song + 115];
			// The sound playing now is stopped first if it is one of this song's elements.
			if (i <= currentSoundId && i + j > currentSoundId) {
				stopSound();
			}
		}
		if (soundLoaded[song_id]) {
			short i = indexTable[song_id + 118];
			short j = indexTable[song_id + 115];
			int index = i;
			while (index < i + j) {
				byte word0 = elementTable[index + 4];
				switch (word0) {
					case 1:
						short soundIndex = indexTable[index + 121];
						soundData[soundIndex] = null;
						break;
					default:
						break;
				}

				index++;
			}
			soundLoaded[song_id] = false;
		}
	}

	// /////////////////////////////////////////////////////////////
	// / Play Sound
	// ////////////////////////////////////////////////////////////
	private static void playSound(int index, int priority, int loop_count) {
		byte type = elementTable[index + 4];
		if (settings[0] == 0 || type == 0) {
			return;
		}
		// a lower priority sound does not interrupt one that is still playing
		if (priority < frameCounter5 && (frameScale <= 0
				|| currentTime < frameCounter4 + frameScale * inputState)) {
			return;
		}
		stopSound();
		short sound_index = indexTable[index + 121];
		switch (type) {
			case 1: {
				int loops = loop_count;
				String type_string = "audio/midi";
				stopSound();
				try {
					player = Manager.createPlayer(new ByteArrayInputStream(
							soundData[sound_index]), type_string);
					player.prefetch();
					player.addPlayerListener(playerListener);
					if (loops != 1) {
						// A loop count of 0 means endless, which the player takes as -1. A count
						// of 1 is the player's default and needs no call.
						if (loops == 0) {
							loops = -1;
						}

						player.setLoopCount(loops);
					}
					player.start();
				} catch (Exception ex) {
				}
				break;
			}
			case 11: {
				stopSound();
				try {
					player = Manager.createPlayer("device://tone");
					// ToneControl is only available once the player is realized.
					player.realize();
					ToneControl c = (ToneControl) player
							.getControl("ToneControl");
					c.setSequence(soundData[sound_index]);
					player.start();

				} catch (Exception ex) {
				}
				break;
			}
			default:
				break;
		}
		// The priority, start time, length and loop count are kept for the check above, even if
		// the player failed. With start 100, length 30 and loop count 2, lower priorities are
		// refused until time 160. A loop count of 0 or less refuses them for as long as it plays.
		currentSoundId = index;
		frameCounter4 = currentTime;
		frameCounter5 = priority;
		inputState = intTable[index + 37];
		frameScale = loop_count;
	}

	private static void stopSoundIfCurrent(int sound_id) {
		if (sound_id == currentSoundId) {
			stopSound();
		}
	}

	private static void stopSound() {
		// The priority state is cleared even when nothing plays, so the next playSound is never
		// refused.
		frameCounter4 = 0;
		frameCounter5 = 0;
		inputState = 0;
		if (currentSoundId == -1 || !paused) {
			return;
		}
		try {
			player.stop();
			player.close();
		} catch (Exception ex) {
		}
		player = null;
		currentSoundId = -1;
	}

	// ////////////////////////////////////////////////////////
	// Text
	// ///////////////////////////////////////////////////////////
	private static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	private static Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	private static Font plainFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static int cachedFontId = -1;
	private static int cachedFontKey = -1;
	private static Graphics cachedGraphics = null;

	private static int alignOffsetX(int align, int size) {
		// HCENTER wins over RIGHT. Halving rounds down, so a width of 7 gives 3.
		if ((align & Graphics.HCENTER) != 0) {
			return size >> 1;
		}
		if ((align & Graphics.RIGHT) != 0) {
			return size;
		}
		return 0;
	}

	private static int alignOffsetY(int align, int size) {
		if ((align & Graphics.VCENTER) != 0) {
			return size >> 1;
		}
		if ((align & Graphics.BOTTOM) != 0) {
			return size;
		}
		return 0;
	}

	private static void drawTextAligned(int font, String string, int x, int y,
			int align) {
		if (string == null) {
			string = "";
		}
		// Font ids 3 and up are bitmap fonts drawn by drawString, which takes no anchor, so
		// alignment is applied here. Device fonts pass align to Graphics.
		final int FONT_ID = font & 0x7f;
		if (FONT_ID >= 3) {
			x -= alignOffsetX(align, measureText(font, string));
			y -= alignOffsetY(align, getFontHeight(font));

		}
		{
			final Graphics g = graphics;
			final int color = (byte) (font & 0x7f) & 0xff;
			// setFont is called only when the target, clipH or font id changed since the last
			// call. selectDrawTarget changes graphics, which forces it again.
			if (cachedGraphics != g || cachedFontKey != clipH
					|| cachedFontId != color) {
				cachedGraphics = g;
				cachedFontKey = clipH;
				cachedFontId = color;
				g.setFont(selectFont(color));
			}

		}

		// The outline is drawn in black four times around the text, then the caller's color is
		// restored for the text on top.
		int color = graphics.getColor();
		graphics.setColor(0x000000);
		// 0x400 draws a one pixel black outline around the text
		if ((font & 0x400) != 0) {
			if (FONT_ID >= 3) {
				drawString(font & 0x7f, string, x - 1, y);
			} else {
				graphics.drawString(string, x - 1, y, align);
			}
			if (FONT_ID >= 3) {
				drawString(font & 0x7f, string, x, y - 1);
			} else {
				graphics.drawString(string, x, y - 1, align);
			}
			if (FONT_ID >= 3) {
				drawString(font & 0x7f, string, x + 1, y);
			} else {
				graphics.drawString(string, x + 1, y, align);
			}
			if (FONT_ID >= 3) {
				drawString(font & 0x7f, string, x, y + 1);
			} else {
				graphics.drawString(string, x, y + 1, align);
			}

		}
		graphics.setColor(color);
		if (FONT_ID >= 3) {
			drawString(font & 0x7f, string, x, y);
		} else {
			graphics.drawString(string, x, y, align);
		}

	}

	private static int measureText(int font, String string) {
		int font_id = font & 0x7f;
		if (font_id >= 3) {
			final String text = string;
			final int idx = font_id;

			int text_width = 0;
			for (int i = 0; i < text.length(); i++) {
				final char ch = text.charAt(i);
				int id = findGlyphIndex(idx, ch);
				// Glyph widths are signed bytes, so a width must be between 0 and 127.
				id += elementTable[idx - 3];
				text_width += elementTable[1 + id];
			}
			return text_width;
		}

		{
			Font f = selectFont(font);
			return f.stringWidth(string);
		}

	}

	/**
	 * Ids other than 0, 1, 2 and 16 give null, and getFontHeight gives -1 for them.
	 */
	private static Font selectFont(int font) {
		switch (font & 0x7f) {
			case 0:
				return smallFont;
			case 1:
				return mediumFont;
			case 2:
				return largeFont;
			case 16:
				return plainFont;
			default:
				break;
		}

		return null;
	}

	private static int getFontHeight(int font) {
		int font_id = font & 0x7f;
		if (font_id >= 3) {
			return elementTable[font_id - 3 + 4];
		}

		int height = -1;
		switch (font & 0x7f) {
			case 0:
				height = smallFont.getHeight();
				break;
			case 1:
				height = mediumFont.getHeight();
				break;
			case 2:
				height = largeFont.getHeight();
				break;
			case 16:
				height = plainFont.getHeight();
				break;
		}
		return height;
	}

	// //////////////////////////////////////////////////////////
	// Clip
	// /////////////////////////////////////////////////////////
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight2;
	private static int clipH;

	/**
	 * The clip is kept so fillTriangle can skip triangles wholly above or below it.
	 */
	private static void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight2 = h;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight2);
	}

	private static void fillHorizontalLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int k = x1;
			x1 = x2;
			x2 = k;
		}
		// The right end is excluded, so equal ends fill a zero width rect and draw nothing.
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	private static void fillTriangle(int x, int y, int x1, int y1, int x2,
			int y2) {
		// Three compare-and-swaps sort the vertices by y, carrying each x with its y.
		if (y1 < y) {
			int k = y1;
			y1 = y;
			y = k;
			k = x1;
			x1 = x;
			x = k;
		}
		if (y2 < y1) {
			int k = y2;
			y2 = y1;
			y1 = k;
			k = x2;
			x2 = x1;
			x1 = k;
		}
		if (y1 < y) {
			int k = y1;
			y1 = y;
			y = k;
			k = x1;
			x1 = x;
			x = k;
		}
		// The triangle is skipped when its lowest point is above the clip or its top is below it.
		if (y2 < clipY || y >= clipY + clipHeight2) {
			return;
		}
		int yy2 = y1 - y;
		int yy3 = y2 - y;
		int yy4 = y2 - y1;
		int dx2 = 0;
		int dx3 = 0;
		int dx4 = 0;
		// Slopes are in 8.8 fixed point: 10 pixels over 4 rows gives 2560 / 4 = 640, which is 2.5
		// pixels per row. A flat edge keeps slope 0, so there is no division by zero.
		if (yy2 != 0) {
			dx2 = ((x1 - x) << 8) / yy2;
		}
		if (yy3 != 0) {
			dx3 = ((x2 - x) << 8) / yy3;
		}
		if (yy4 != 0) {
			dx4 = ((x2 - x1) << 8) / yy4;
		}
		int X1 = 0;
		int X2 = 0;
		for (int j = y; j < y1; j++) {
			fillHorizontalLine(x + (X1 >> 8), j, x + (X2 >> 8));
			X1 += dx2;
			X2 += dx3;
		}

		// X2 follows the long edge across both halves, while X1 restarts on the edge from the
		// middle vertex. Row y2 itself is not filled.
		X1 = 0;
		for (int j = y1; j < y2; j++) {
			fillHorizontalLine(x1 + (X1 >> 8), j, x + (X2 >> 8));
			X1 += dx4;
			X2 += dx3;
		}

	}

	private static void drawTriangleOutline(int x1, int y1, int x2, int y2,
			int x3, int y3) {
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x2, y2, x3, y3);
		graphics.drawLine(x3, y3, x1, y1);
	}

}
