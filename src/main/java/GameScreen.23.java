import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	// ===== Resources and PNG assembly =====
	private static ResourceReader mainReader;
	private static ResourceReader auxReader;
	private static int readerOffset;
	private static byte[] chunkTrns = "tRNS".getBytes();
	private static byte[] chunkIend = "IEND".getBytes();
	private static byte[] chunkIdat = "IDAT".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static byte[] pngData = new byte[23889];
	private static int pngLength;
	private static Image[] images = new Image[67];
	private static int loadedCount = 0;

	// ===== Rendering state =====
	private static int frameTime;
	private static int viewX;
	private static int viewY;
	private static int viewMode;
	private static byte[] settings;
	private static Graphics graphics;
	private static DataOutputStream recordOutput;
	private static boolean soundEnabled;
	private static boolean soundPlaying;
	private static int menuIndex;
	private static int menuCount;
	private static int nextScreen;
	private static int screenParam;
	private static int transitionStep;
	private static int transitionLimit;
	private static short[] textBuffer = new short[220];
	private static Random random;

	// ===== Level data =====
	private static int[] levelMap;
	private static int[] levelFlags;
	private static int[] levelExtras;
	private static boolean gameOver;
	private static boolean screenChanged;
	private static int currentScreen;
	private static boolean screenReady;
	private static boolean optionFlag;
	/** Image used as the drawing target, or -1 for the screen */
	private static int targetImage;
	private static String[] screenTexts;
	private static int[] textOffsets;
	private static int[] textWidths;
	private static int[] textColors;
	private static int[] levelLayers;
	private static int[] levelObjects;
	private static int levelObjectCount;
	private static int[] levelLinks;
	private static int[] levelEvents;
	private static int levelEventCount;
	private static int[] levelItems;
	private static int levelItemCount;
	private static int[] levelEnemies;
	private static int levelEnemyCount;
	private static int[] levelDoors;
	private static int levelDoorCount;
	private static int[] levelTriggers;
	private static int levelTriggerCount;
	private static int[] levelEffects;
	private static int levelEffectCount;
	private static int[] levelPaths;
	private static int levelPathCount;
	private static int[] levelSpawns;

	// ===== Dialogs, menus and shop =====
	private static String[] dialogLines;
	private static String[] dialogNames;
	private static int[] menuData;
	private static int[] shopPrices;
	private static int[] shopStock;
	private static int[] shopItems;
	private static int[] shopIcons;
	private static int[] shopLevels;
	private static int[] shopExtras;
	private static String[] shopTexts;
	private static int[] choiceValues;
	private static String[] choiceTexts;
	private static int[] questValues;
	private static String[] questTexts;

	// ===== Chapters and fading =====
	private static int lastChapter;
	private static int[] chapterResources;
	private static int chapterStep;
	private static int nextChapter;
	private static boolean fadingIn;
	private static boolean fadingOut;
	private static int fadeTime;
	private static int fadeTarget;

	// ===== Script segments =====
	/** Pairs of (segment key, offset into scriptData) */
	private static int[] scriptIndex;
	private static int[] scriptData;
	private static int scriptIndexLength;
	private static int scriptDataLength;

	/**
	 * Releases the current screen's own data first, then the resources shared by every screen, and
	 * stops audio before anything is freed.
	 */
	private static void unloadScreen() {
		stopAudio();
		switch (currentScreen) {
			case 2:
				releaseLevel();
				levelLayers = null;
				levelMap = null;
				levelFlags = null;
				levelObjects = null;
				levelEvents = null;
				levelLinks = null;
				levelItems = null;
				levelEnemies = null;
				levelDoors = null;
				levelTriggers = null;
				levelEffects = null;
				levelPaths = null;
				levelSpawns = null;
				levelObjectCount = 0;
				levelEventCount = 0;
				levelItemCount = 0;
				levelEnemyCount = 0;
				levelDoorCount = 0;
				levelTriggerCount = 0;
				levelEffectCount = 0;
				levelPathCount = 0;
				images[66] = null;
				break;
			case 4:
				menuData = null;
				releaseImageGroup(5);
				break;
			case 6:
				shopPrices = null;
				shopStock = null;
				shopItems = null;
				shopIcons = null;
				shopLevels = null;
				releaseStrings(shopTexts);
				shopTexts = null;
				shopExtras = null;
				break;
			default:
				break;
		}
		releaseGroup(1);
		releaseStrings(screenTexts);
		screenTexts = null;
		textOffsets = null;
		textWidths = null;
		textColors = null;
		screenReady = false;
		resetView();
		releaseImage(20);
		releaseImageGroup(17);
		if (chapterResources != null) {
			// chapterResources holds indexes into the table from resource 65543, not image ids.
			// They are mapped before release, so the table must be read before chapterResources is
			// cleared.
			int[] imageIds = readInts(resourceLength(65543), 65543, null);
			for (int index = 0; index < chapterResources.length; index++) {
				releaseImage(imageIds[chapterResources[index]]);
			}
			chapterResources = null;
		}
		releaseLevel();
		questValues = null;
		releaseStrings(questTexts);
		questTexts = null;
		choiceValues = null;
		releaseStrings(choiceTexts);
		choiceTexts = null;
		releaseStrings(dialogLines);
		dialogLines = null;
		releaseStrings(dialogNames);
		dialogNames = null;
		releaseSoundRange(100, 199);
	}

	/**
	 * True while either a fade in or a fade out is running.
	 */
	private static boolean isFading() {
		if (!fadingIn && !fadingOut) {
			return false;
		}
		return true;
	}

	private static void updateFade() {
		// The first update advances by just 1 whatever frameTime is. fadeTime 0 marks a fade that
		// has not started.
		if (fadeTime == 0) {
			fadeTime++;
		} else {
			fadeTime += frameTime;
		}
		// Fading in ends after 1000 ms and fading out after 1500 ms.
		if (fadeTime > 1000 + (fadingOut ? 500 : 0)) {
			if (fadingIn) {
				fadingIn = false;
				if (fadeTarget != -1) {
					// The option flag is read from settings before the new screen is built.
					optionFlag = settings[0] > 0;
					changeScreen(fadeTarget, 1, 0);
					return;
				}
			} else {
				fadingOut = false;
				unloadScreen();
				// Chapters run until lastChapter. After the last one the step resets and the menu
				// is shown.
				if (nextChapter <= lastChapter) {
					startChapter(nextChapter);
					return;
				}
				chapterStep = 0;
				showMenu();
				int screenId = 6;
				nextScreen = 6;
				screenChanged = true;
			}
		}
	}

	/** Draws horizontal black bars that grow (or shrink when reversed) over one second. */
	private static void drawBlinds(int elapsed, boolean reverse) {
		setClip(0, 0, 240, 297);
		int barHeight;
		// 9 steps per second. For example, elapsed 500 gives bars 4 pixels high, and anything at
		// or past 1000 gives 9.
		if ((barHeight = elapsed * 9 / 1000) > 9) {
			barHeight = 9;
		}
		if (reverse) {
			barHeight = 9 - barHeight;
		}
		if (barHeight == 0) {
			return;
		}
		// Centers each bar in its 9-pixel band: (9 - barHeight) >> 1. 34 bands cover 306 pixels,
		// more than the 297-pixel height.
		int barY = 9 - barHeight >> 1;
		graphics.setColor(0);
		for (int bar = 0; bar < 34; bar++) {
			graphics.fillRect(0, barY, 240, barHeight);
			barY += 9;
		}
	}

	/** Wraps text to maxWidth; with lineCount == -1 only counts the lines. */
	private static String[] wrapText(String text, int maxWidth, int font, int lineCount) {
		int length = text.length();
		int lineWidth = 0;
		int lineStart = 0;
		int pos = 0;
		int lines = 0;
		int lineBreak = 0;
		String[] result = null;
		// With lineCount given, this must equal the count from a counting pass over the same text,
		// width and font, or result[lines] overflows.
		if (lineCount != -1) {
			result = new String[lineCount];
		}
		String line = "";
		for (; pos < length; pos++) {
			char ch = text.charAt(pos);
			// Width is summed one character at a time, so the measured line can differ from the
			// width of the whole string.
			String chStr = text.substring(pos, pos + 1);
			lineWidth += stringWidth(font, chStr);
			if (ch == '\n') {
				lineBreak = 1;
			} else if (lineWidth > maxWidth) {
				int breakAt;
				int lastSpace = breakAt = line.lastIndexOf(32);
				char next;
				// Do not break at a space that is followed by '?', '!' or ':'
				for (String head = line; breakAt != -1 && breakAt < head.length() - 2
						&& ((next = head.charAt(breakAt + 1)) == '?' || next == '!' || next == ':'); breakAt = (head = line
						.substring(0, breakAt)).lastIndexOf(32)) {}
				// 1 drops the space at the break. Punctuation breaks and hard breaks keep the
				// character at the break.
				int dropChar = 1;
				if (breakAt == -1) {
					int best = -1;
					char[] breakChars = {'.', ',', '/', '-', ':', '&'};
					for (int k = 0; k < 6; k++) {
						int found;
						if ((found = line.lastIndexOf(breakChars[k])) > best) {
							best = found;
						}
					}
					// Punctuation is used only when no usable space was found. Without either, the
					// line is cut just before the overflowing character.
					if (best != -1) {
						breakAt = best;
						dropChar = 0;
					} else {
						breakAt = lastSpace;
						if (lastSpace == -1) {
							breakAt = line.length() - 1;
							dropChar = 0;
						}
					}
				}
				lineBreak = 1;
				line = line.substring(0, breakAt + 1 - dropChar);
				// Rewinds to the break in the text. The loop's pos++ then resumes right after it,
				// and the rest is measured again on the next line.
				pos = lineStart + breakAt;
			} else {
				line = new StringBuffer().append(line).append(chStr).toString();
			}
			// pos == length - 1 flushes the final partial line. Empty text yields zero lines.
			if (lineBreak != 0 || pos == length - 1) {
				if (lineCount != -1) {
					result[lines] = line;
				}
				lines++;
				lineWidth = 0;
				lineBreak = 0;
				lineStart = pos + 1;
				line = "";
			}
		}
		if (lineCount == -1) {
			result = new String[lines];
		}
		return result;
	}

	private static String[] splitText(String text, int maxWidth, int font) {
		String[] counted;
		// Counts the lines first, then fills an array of exactly that size. Both passes must see
		// identical arguments.
		return wrapText(text, maxWidth, 1024, (counted = wrapText(text, maxWidth, 1024, -1)).length);
	}

	/** Fills a rectangle with a tile image, or with a solid color for some tiles. */
	private static void fillTiled(int tile, int x, int y, int width, int height, int transform) {
		if (width > 0 && height > 0) {
			clipTo(x, y, width, height);
			int color;
			switch (tile) {
				case 12:
				case 35:
					// These tiles are filled with a solid color and their images are never drawn.
					color = 138066;
					break;
				case 29:
					color = 8958209;
					break;
				default:
					color = -1;
					break;
			}
			if (color != -1) {
				graphics.setColor(color);
				graphics.fillRect(x, y, width, height);
				// Leaves the color at 0 so later drawing does not inherit the fill color.
				graphics.setColor(0);
				return;
			}
			int tileWidth = imageWidth(tile);
			int tileHeight = imageHeight(tile);
			int right = x + width;
			int bottom = y + height;
			int left = x;
			// Whole tiles are drawn. The clip set above trims the last row and column to the
			// rectangle.
			for (; y < bottom; y += tileHeight) {
				int rowStart = left;
				for (int tileX = left; tileX < right; tileX += tileWidth) {
					drawSprite(tile, tileX, y, 20, transform);
				}
			}
			return;
		}
	}

	/** Draws a horizontal piece with mirrored end caps and a tiled middle. */
	private static void drawStretched(int frame, int altFrame, int x, int y, int width, boolean useAlt) {
		if (width <= 0) {
			return;
		}
		// Height comes from frame before altFrame replaces it, so both frames are expected to
		// share one height.
		int pieceHeight = imageHeight(frame);
		if (useAlt) {
			frame = altFrame;
		}
		switch (frame) {
			// These frames are drawn once at their own size and width is ignored.
			case 25:
			case 26:
			case 43:
			case 44:
				drawSprite(frame, x, y, 20, 0);
				return;
			default:
				{
					saveClip();
					int capWidth;
					int narrow;
					// When two caps are wider than width, each cap is clipped to half the width
					// and no middle is drawn. For example, cap 12 and width 20 give capWidth 10.
					if ((narrow = (capWidth = imageWidth(frame)) << 1 > width ? 1 : 0) != 0) {
						capWidth = width >> 1;
						clipTo(x, 0, capWidth + 1, 297);
					}
					int rightX = x + width - capWidth;
					drawSprite(frame, x, y, 20, 0);
					if (narrow != 0) {
						clipTo(rightX, 0, width - capWidth, 297);
					}
					drawSprite(frame, rightX, y, 20, 4);
					if (narrow == 0) {
						// The middle is tiled from the frame after the cap.
						frame++;
						fillTiled(frame, x + capWidth, y, width - (capWidth << 1), pieceHeight, 0);
					}
					restoreClip();
					return;
				}
		}
	}

	private static int menuItemHeight(int index, int count) {
		return fontHeight(1024) + (imageWidth(10) >> 2);
	}

	private static int menuItemWidth(int index, int count, String text) {
		return stringWidth(1024, text) + imageWidth(10);
	}

	private static void drawTabbedPanel(int frame, int x, int y, int width, int height, int tab, int tabHeight) {
		// If less than half a corner would remain beside the tab, the tab takes the full width and
		// keeps its sign.
		if (tab != 0 && width - abs(tab) < imageWidth(10) >> 1) {
			tab = tab > 0 ? width : -width;
		}
		drawTabHeader(10, x + (tab > 0 ? width - tab : 0), y, abs(tab), tabHeight);
		drawPanelFrame(10, x, y + tabHeight, width, height - tabHeight, false, false, tab);
	}

	/** Draws a framed panel; a non-zero tab leaves an opening on the left (negative) or right (positive). */
	private static void drawPanelFrame(int frame, int x, int y, int width, int height, boolean withCursor, boolean cursorMode,
			int tab) {
		int baseFrame = frame;
		int corner = imageWidth(frame);
		// The tab shrinks by one pixel toward zero unless it spans the full width.
		if (tab != 0 && tab != width) {
			if (tab > 0) {
				tab--;
			} else {
				tab++;
			}
		}
		saveClip();
		int rightX = x + width - corner;
		int bottomY = y + height - corner;
		int cornerFrame = frame + 1;
		int fillFrame = frame + 2;
		int rightHalf = width - (width >> 1);
		int bottomHalf = height - (height >> 1);
		// Set when the panel is narrower or lower than two corners. Corners are then clipped to
		// their half of the panel.
		int small = width >= corner << 1 && height >= corner << 1 ? 0 : 1;
		int tabWidth = abs(tab);
		int topHeight = height < corner << 1 ? height >> 1 : corner;
		if (tab < 0) {
			int partial = tabWidth < width >> 1 && width != tab ? 1 : 0;
			clipTo(x, y, partial != 0 ? tabWidth : width >> 1, topHeight);
			drawSprite(baseFrame, x, y, 20, 3);
			if (partial != 0) {
				clipTo(x + tabWidth, y, (width >> 1) - tabWidth, topHeight);
				drawSprite(baseFrame, x, y, 20, 0);
			}
			int shortRight;
			clipTo((shortRight = width - tabWidth < rightHalf ? 1 : 0) != 0 ? rightX + corner - width + tabWidth : rightX + corner
					- rightHalf, y, shortRight != 0 ? width - tabWidth : rightHalf, topHeight);
			drawSprite(width - tabWidth >= corner >> 1 ? cornerFrame : baseFrame, rightX, y, 20, 1);
			if (shortRight != 0) {
				fillTiled(fillFrame, rightX + corner - rightHalf, y, (corner < rightHalf ? corner : rightHalf) - (width - tabWidth),
						topHeight, 0);
			}
		} else if (tab > 0) {
			int partial = width - tab < width >> 1 && width != tab ? 1 : 0;
			clipTo(x, y, partial != 0 ? width - tab : width >> 1, topHeight);
			if (width - tab >= corner >> 1) {
				drawSprite(cornerFrame, x, y, 20, 0);
			} else {
				drawSprite(baseFrame, x, y, 20, 3);
			}
			if (partial != 0) {
				fillTiled(fillFrame, x + (width - tab), y, (corner < width >> 1 ? corner : width >> 1) - (width - tab), topHeight, 0);
			}
			int shortRight;
			clipTo((shortRight = tab < rightHalf ? 1 : 0) != 0 ? rightX + corner - tab : rightX + corner - rightHalf, y,
					shortRight != 0 ? tab : rightHalf, topHeight);
			drawSprite(baseFrame, rightX, y, 20, 1);
			if (shortRight != 0) {
				clipTo(rightX + corner - rightHalf, y, rightHalf - tab, topHeight);
				drawSprite(baseFrame, rightX, y, 20, 0);
			}
		} else {
			if (small != 0) {
				clipTo(x, y, width >> 1, height >> 1);
			}
			drawSprite(cornerFrame, x, y, 20, 0);
			if (small != 0) {
				clipTo(rightX + corner - rightHalf, y, rightHalf, height >> 1);
			}
			drawSprite(cornerFrame, rightX, y, 20, 1);
		}
		if (small != 0) {
			clipTo(x, bottomY + corner - bottomHalf, width >> 1, bottomHalf);
		} else {
			restoreClip();
		}
		drawSprite(cornerFrame, x, bottomY, 20, 3);
		if (small != 0) {
			clipTo(rightX + corner - rightHalf, bottomY + corner - bottomHalf, rightHalf, bottomHalf);
		}
		drawSprite(cornerFrame, rightX, bottomY, 20, 2);
		int innerX = x + corner;
		int innerWidth = width - (corner << 1);
		int innerY = y + corner;
		if (height < corner << 1) {
			innerY = y + (height >> 1);
		}
		int innerHeight = height - (corner << 1);
		int edgeHeight = height < corner << 1 ? height - corner : corner;
		if (withCursor) {
			int cursor = cursorX(cursorMode);
			int cursorWidth = imageWidth(frame + 3);
			// The cursor is drawn only if it lies fully inside the top edge. Otherwise withCursor
			// becomes false and the plain edge is drawn below.
			if (withCursor = cursor >= innerX && cursor + cursorWidth <= innerX + innerWidth) {
				fillTiled(baseFrame, innerX, y, cursor - innerX, edgeHeight, 0);
				restoreClip();
				drawSprite(frame + 3, cursor, innerY, 36, 0);
				int afterCursor = cursor + cursorWidth;
				fillTiled(baseFrame, afterCursor, y, rightX - afterCursor, edgeHeight, 0);
			}
		}
		if (!withCursor) {
			if (tab != 0) {
				// The corner's width is excluded from the tab fill. The clamp below keeps both
				// fills within innerWidth.
				int tabFill = tabWidth < corner ? 0 : tabWidth - corner;
				int plainFill;
				if ((plainFill = innerWidth - tabFill) < 0) {
					tabFill += plainFill;
					plainFill = 0;
				}
				fillTiled(baseFrame, innerX + (tab < 0 ? tabFill : 0), y, plainFill, edgeHeight, 0);
				fillTiled(fillFrame, innerX + (tab < 0 ? 0 : plainFill), y, tabFill, edgeHeight, 0);
			} else {
				fillTiled(baseFrame, innerX, y, innerWidth, edgeHeight, 0);
			}
		}
		fillTiled(baseFrame, innerX, bottomY, innerWidth, corner, 2);
		fillTiled(baseFrame, x, innerY, width < corner << 1 ? width - corner : corner, innerHeight, 3);
		fillTiled(baseFrame, rightX, innerY, corner, innerHeight, 1);
		fillTiled(fillFrame, innerX, innerY, innerWidth, innerHeight, 0);
		restoreClip();
	}

	private static void drawPanel(int frame, int x, int y, int width, int height) {
		drawPanelFrame(10, x, y, width, height, false, false, 0);
	}

	/** Draws a tab: rounded top corners, side edges and a filled body, open at the bottom. */
	private static void drawTabHeader(int frame, int x, int y, int width, int height) {
		int corner = imageWidth(frame);
		saveClip();
		int rightX = x + width - corner;
		int capHeight = corner;
		int cornerFrame = frame + 1;
		if (width >= corner << 1 && height >= corner) {
			restoreClip();
			drawSprite(cornerFrame, x, y, 20, 0);
			drawSprite(cornerFrame, rightX, y, 20, 1);
		} else {
			// A tab lower than a quarter corner is raised to that height while its bottom edge
			// stays put. For example, corner 12 and height 1 give cap 3 with y moved up 2.
			if (height < corner) {
				if (height < corner >> 2) {
					y -= (corner >> 2) - height;
					height = corner >> 2;
				}
				capHeight = height;
			}
			int rightHalf = width - (width >> 1);
			clipTo(x, y, width >> 1, capHeight);
			drawSprite(cornerFrame, x, y, 20, 0);
			clipTo(rightX + corner - rightHalf, y, rightHalf, capHeight);
			drawSprite(cornerFrame, rightX, y, 20, 1);
		}
		int edgeFrame = frame;
		int innerX = x + corner;
		int innerWidth = width - (corner << 1);
		fillTiled(edgeFrame, innerX, y, innerWidth, capHeight, 0);
		int innerY = y + capHeight;
		int innerHeight = height - capHeight;
		fillTiled(edgeFrame, x, innerY, width < corner << 1 ? width - corner : corner, innerHeight, 3);
		fillTiled(edgeFrame, rightX, innerY, corner, innerHeight, 1);
		fillTiled(frame + 2, innerX, innerY, innerWidth, innerHeight, 0);
		restoreClip();
	}

	private static boolean contains(int px, int py, int x, int y, int width, int height) {
		// Inclusive on all edges, so a hit covers width + 1 by height + 1 pixels.
		if (px >= x && px <= x + width && py >= y && py <= y + height) {
			return true;
		}
		return false;
	}

	/** Fills a rectangle with a top-to-bottom color gradient in the given number of steps (8.8 fixed point). */
	private static void fillVerticalGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
		// Nothing is drawn when the rectangle has a negative size or lies wholly off the target.
		if (x < (targetImage != -1 ? imageWidth(targetImage) : 240) && x + width >= 0
				&& y < (targetImage != -1 ? imageHeight(targetImage) : 297) && y + height >= 0 && width >= 0 && height >= 0) {
			int step;
			// step is the band pitch in 8.8 fixed point, and steps must not be 0. One pixel is
			// added so rounding leaves no gaps. For example, height 100 and 8 steps give step 3200
			// (12.5 px) and bands 13 px high.
			int bandHeight = ((step = (height << 8) / steps) >> 8) + 1;
			int red = fromColor >> 16 & 0xff;
			int green = fromColor >> 8 & 0xff;
			int blue = fromColor & 0xff;
			int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
			int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
			int blueStep = ((toColor & 0xff) - blue << 8) / steps;
			int redValue = red << 8;
			int greenValue = green << 8;
			int blueValue = blue << 8;
			int end = y + height << 8;
			for (int pos = y << 8; pos < end; pos += step) {
				// Stops once a band would start below the bottom of the target.
				if (pos >> 8 >= (targetImage != -1 ? imageHeight(targetImage) : 297)) {
					return;
				}
				// Channels are kept in 8.8. The shifts take each integer part into its place in
				// 0xRRGGBB.
				graphics.setColor(redValue << 8 & 0xff0000 | greenValue & 0xff00 | blueValue >> 8 & 0xff);
				graphics.fillRect(x, pos >> 8, width, bandHeight);
				redValue += redStep;
				greenValue += greenStep;
				blueValue += blueStep;
			}
			return;
		}
	}

	/** Fills a rectangle with a left-to-right color gradient in the given number of steps (8.8 fixed point). */
	private static void fillHorizontalGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
		if (x < (targetImage != -1 ? imageWidth(targetImage) : 240) && x + width >= 0
				&& y < (targetImage != -1 ? imageHeight(targetImage) : 297) && y + height >= 0 && width >= 0 && height >= 0) {
			int step;
			// Same scheme as the vertical gradient, across the width, without the early stop at
			// the target's edge.
			int bandWidth = ((step = (width << 8) / steps) >> 8) + 1;
			int red = fromColor >> 16 & 0xff;
			int green = fromColor >> 8 & 0xff;
			int blue = fromColor & 0xff;
			int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
			int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
			int blueStep = ((toColor & 0xff) - blue << 8) / steps;
			int redValue = red << 8;
			int greenValue = green << 8;
			int blueValue = blue << 8;
			int end = x + width << 8;
			for (int pos = x << 8; pos < end; pos += step) {
				graphics.setColor((redValue << 8 & 0xff0000) + (greenValue & 0xff00) + (blueValue >> 8 & 0xff));
				graphics.fillRect(pos >> 8, y, bandWidth, height);
				redValue += redStep;
				greenValue += greenStep;
				blueValue += blueStep;
			}
			return;
		}
	}

	/** Draws a filled, outlined triangle pointing in the given direction. */
	private static void drawArrow(int x, int y, int depth, int breadth, int direction) {
		int x1;
		int y1;
		int x2;
		int y2;
		int x3;
		int y3;
		switch (direction) {
			case 1:
				x1 = x;
				y1 = y + depth;
				x2 = x + (breadth >> 1);
				y2 = y;
				x3 = x + breadth;
				y3 = y1;
				break;
			case 3:
				x1 = x;
				y1 = y;
				x2 = x + breadth;
				y2 = y;
				x3 = x + (breadth >> 1);
				y3 = y + depth;
				break;
			case 4:
				x1 = x;
				y1 = y;
				x2 = x + depth;
				y2 = y + (breadth >> 1);
				x3 = x;
				y3 = y + breadth;
				break;
			default:
				x1 = x + depth;
				y1 = y;
				x2 = x;
				y2 = y + (breadth >> 1);
				x3 = x1;
				y3 = y + breadth;
				break;
		}
		graphics.setColor(9737364);
		fillTriangle(x1, y1, x2, y2, x3, y3);
		graphics.setColor(15790320);
		drawTriangle(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Appends the script segments that follow offset; each segment ends with -16776957
	 * and the list ends with -16776959. Returns the offset after the list.
	 */
	private static int appendScript(int[] script, int offset) {
		// Skips the word at offset itself. At least one segment must follow, because the end
		// marker -16776959 is only checked after a segment has been copied.
		offset++;
		do {
			int start = offset;
			int[] source = script;
			int end;
			// This scan has no bounds check, so every segment must end with -16776957 or the loop
			// runs off the array.
			for (end = start; source[end] != -16776957; end++) {}
			// The count includes the terminator, so it is copied too. For example, start 10 and
			// end 14 give 5 words.
			int segmentLength = end - start + 1;
			if (scriptData == null) {
				scriptIndexLength = 0;
				scriptDataLength = 0;
				scriptData = new int[segmentLength];
				System.arraycopy(source, start, scriptData, 0, segmentLength);
				(scriptIndex = new int[2])[0] = scriptData[1];
				scriptIndex[1] = 0;
			} else {
				// Recorded before scriptDataLength grows at the end of the loop, so the index
				// points at the start of the new segment.
				int segmentOffset = scriptDataLength;
				// Each append allocates both arrays again at exact size, so their lengths always
				// equal scriptDataLength and scriptIndexLength.
				int[] oldData = new int[scriptDataLength];
				System.arraycopy(scriptData, 0, oldData, 0, scriptDataLength);
				scriptData = null;
				scriptData = new int[scriptDataLength + segmentLength];
				System.arraycopy(oldData, 0, scriptData, 0, scriptDataLength);
				System.arraycopy(source, start, scriptData, scriptDataLength, segmentLength);
				int[] oldIndex = new int[scriptIndexLength];
				System.arraycopy(scriptIndex, 0, oldIndex, 0, scriptIndexLength);
				scriptIndex = null;
				scriptIndex = new int[scriptIndexLength + 2];
				System.arraycopy(oldIndex, 0, scriptIndex, 0, scriptIndexLength);
				scriptIndex[scriptIndexLength] = scriptData[segmentOffset + 1];
				scriptIndex[scriptIndexLength + 1] = segmentOffset;
			}
			scriptDataLength += segmentLength;
			scriptIndexLength += 2;
			offset = end + 1;
		} while (script[offset] != -16776959);
		return offset + 1;
	}

	private static void releaseSoundRange(int from, int to) {
		// The upper bound is exclusive, so (100, 199) releases ids 100 to 198.
		for (int id = from; id < to; id++) {
			releaseSound(id);
		}
	}
}
