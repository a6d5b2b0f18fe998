import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

	private static ByteReader reader;
	private static ByteReader palette2;
	private static int[] argbBuffer;
	private static int counter;
	/** PNG end chunk tag */
	private static byte[] iendTag = "IEND".getBytes();
	/** PNG image data chunk tag */
	private static byte[] idatTag = "IDAT".getBytes();
	private static boolean ready = false;
	private static byte[] pixelBuffer = new byte[23889];
	private static int lastReadBits;
	private static int frameCounter = 0;
	private static Font fontSmall = Font.getFont(64, 1, 8);
	private static Font fontMedium = Font.getFont(64, 1, 0);
	private static Font fontLarge = Font.getFont(64, 1, 16);
	private static int paintCount;
	private static int tickCount;
	/** time elapsed since the previous frame */
	private static int elapsedMs;
	private static int originX;
	private static int originY;
	private static byte[] levelData;
	private static byte[] elementTable;
	private static int[] intTable;
	private static long startTime;
	private static boolean hideArrows;
	private static int pendingDialog;
	private static String[] labels = new String[386];
	private static boolean keyLocked;
	private static Graphics graphics;
	private static boolean dirty2 = false;
	private static boolean altLayout;
	private static boolean selecting;
	public static Thread gameThread;
	private static boolean menuActive;
	private static int levelId;
	private static String pendingMessage;
	private static int[] itemFlags = new int[5];
	private static int itemIndex;
	private static int titleLabel;
	private static String bodyText;
	private static Sprite[] sprites;
	private static int[] actionIds;
	private static int[] actionArgs;
	/** text content vertical offset, in 1/1024 units */
	private static int scrollOffset;
	private static short[] comboCosts = new short[220];
	private static int lineCount;
	private static int contentHeight;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int scrollBarY;
	private static int scrollBarHeight;
	private static int scrollBarX;
	private static int[] levelStats;
	private static boolean[] dialogSeen;
	private static boolean marqueePaused;
	private static int rootMenu;
	private static int secondaryMenu;
	private static int focusedItem;
	private static int dialogHandle;
	private static int messageLabel;
	private static String messageText;
	private static boolean openBlocked;
	private static boolean slideHold;
	private static boolean dialogOpening;
	private static boolean dialogClosing;
	/** dialog open animation progress, 0 to 200 */
	private static int dialogProgress;
	private static boolean slidingOut;
	private static boolean closeSilently;
	private static int slideProgress;
	private static int dialogType;
	private static int menuWidth;
	/** running time driving the scrolling of too long texts */
	private static int marqueeTime;
	private static int secondaryScroll;
	private static int primaryScroll;
	private static int leftButton;
	private static int rightButton;
	private static boolean confirmDialog;
	private static int backButton;
	private static int loadProgress;
	private static int quoteIndex;

	/**
	 * Pass 0 draws the item itself and pass 1 draws overlays such as scroll arrows. Only types 0,
	 * 1 and 3 are handled. It returns true when the item was drawn here and false otherwise.
	 */
	private static boolean drawItem(int item, int[] data, int pass, int x, int y, int width, int height) {
		int state = getItemState(item);
		int kind = data[0];
		// Highlight and pressed states are suppressed while any slide or dialog animation runs.
		if (slidingOut || closeSilently || dialogOpening || dialogClosing || openBlocked || slideHold) {
			state = 0;
		}
		if (pass == 0) {
			int type;
			if ((type = getType(item)) == 0 || type == 1 || type == 3) {
				switch (kind) {
					case 1:
						{
							int progress = slideProgress;
							int range = 300;
							if (dialogOpening || dialogClosing || dialogProgress == 200) {
								progress = 200 - dialogProgress;
								range = 200;
							}
							if (dialogType == 6 && isTitleState(levelId) || dialogOpening && isPausedState(levelId)) {
								progress = 0;
							}
							int dx = 0 - getItemX(item);
							// progress 0 puts the item at y 297, below the screen, and progress
							// equal to range puts it at 0. For 150 of 300 the target is 149. While
							// a dialog is fully open, progress is 0, so the item is pushed off
							// screen.
							int targetY = 297 - progress * 297 / range;
							if (altLayout && slidingOut || dialogClosing) {
								// Sliding out in the alternate layout, or closing a dialog, moves
								// the item up past the top instead.
								targetY = progress * 297 / range - 297;
							}
							int dy = targetY - getItemY(item);
							if (dx != 0 || dy != 0) {
								moveItem(item, dx, dy);
							}
							return true;
						}
					case 2:
					case 24:
					case 25:
						break;
					case 3:
					case 4:
					case 11:
						{
							int progress = slideProgress;
							int range = 300;
							if ((dialogOpening || dialogClosing || dialogProgress == 200) && (!confirmDialog || kind != 4)) {
								progress = 200 - dialogProgress;
								range = 200;
							}
							if (dialogType == 6 && isTitleState(levelId) || dialogOpening && isPausedState(levelId)) {
								progress = 0;
							}
							int frame;
							if (state != 2 && state != 1) {
								frame = kind == 4 ? 25 : 6;
							} else {
								frame = kind == 4 ? 26 : 8;
							}
							// The button starts up to 74 px lower and rises as progress reaches
							// range.
							int top = y + (74 - progress * 74 / range);
							if (state == 2) {
								x += 2;
								top += 2;
							}
							drawButtonFrame(frame, frame, x, top, width, true);
							int centerY = top + (height >> 1);
							if (kind == 4) {
								drawImage(18, x + (width >> 1), centerY, 3, 0);
							} else {
								drawScrollingText(1024, getLabel(item), 17, x + 4, centerY - (getFontHeight(1024) >> 1), width - 8,
										state != 2 && state != 1 ? 58878 : 16777215);
							}
							return true;
						}
					case 5:
						drawDialog(x, y, width, height);
						return true;
					case 6:
					case 7:
						// In-dialog buttons other than the two soft buttons are drawn as plain
						// buttons only while the dialog is fully open; otherwise they are skipped.
						if (item != leftButton && item != rightButton) {
							if (!dialogOpening && !dialogClosing && dialogProgress != 0) {
								break;
							}
							return true;
						}
						// The soft buttons start 38 px lower at dialogProgress 0 and reach y at
						// 200.
						y += 38 - 38 * dialogProgress / 200;
						break;
					case 8:
						{
							int knobX = x + getItemParam(item, 0);
							int barY = y + (height - 6 >> 1);
							int knobY = y + (height - 10 >> 1);
							width += 10;
							x -= 5;
							drawButtonFrame(22, 22, x, barY, width, true);
							drawImage(24, knobX, knobY, 17, 0);
							int labelWidth = menuWidth - width - 8;
							int labelX = x - (labelWidth + 8);
							int labelY = y + (height - getFontHeight(1024) >> 1);
							drawScrollingText(1024, getLabel(item), 20, labelX, labelY, labelWidth, state != 2 && state != 1 ? 16777215 : 58878);
							return true;
						}
					case 9:
						{
							int font = 1024;
							if (state == 2 || state == 1) {
								font = 0;
							}
							String text = getLabel(item);
							int textY = y + (19 - getFontHeight(font) >> 1);
							graphics.setColor(state != 2 && state != 1 ? 16777215 : 11367);
							drawText(font, text, x, textY, 20);
							return true;
						}
					case 10:
						{
							int align;
							int checkX;
							int checkY;
							int textY;
							int textWidth;
							// check box on the right or on the left of the label
							if ((align = data[2]) == 0) {
								checkX = x + width - 8;
								checkY = y + (height >> 1);
								// The row is at least 17 px high, the check box size, and the text
								// is centred in it.
								textY = y + ((getFontHeight(1024) > 17 ? getFontHeight(1024) : 17) - getFontHeight(1024) >> 1);
								textWidth = menuWidth - 16 - 17;
							} else {
								checkX = x + 8;
								checkY = y + (height >> 1);
								int rowHeight = getFontHeight(1024) > 17 ? getFontHeight(1024) : 17;
								x = checkX + 17 + 4;
								textY = y + (rowHeight - getFontHeight(1024) >> 1);
								textWidth = menuWidth - 16 - 17;
							}
							drawScrollingText(1024, getLabel(item), 20, x, textY, textWidth, state != 2 && state != 1 ? 16777215 : 58878);
							drawImage(19, checkX, checkY, 3, 0);
							drawImage(isChecked(item) ? 20 : 21, checkX, checkY, 3, 0);
							return true;
						}
					case 12:
						if (state == 2) {
							x += 3;
							y += 3;
						}
						graphics.setColor(state != 2 && state != 1 ? 7427351 : 3713675);
						graphics.fillRect(x, y, width, height);
						graphics.setColor(16777215);
						graphics.drawRect(x, y, width, height);
						graphics.setColor(16777215);
						drawText(1024, getLabel(item), x + width / 2, y + (height - getFontHeight(1024)) / 2, 17);
						return true;
					case 14:
						{
							int tabWidth = getTextWidth(1024, getLabel(item));
							tabWidth += 16;
							if (tabWidth > width) {
								tabWidth = width;
							}
							drawFramedBox(10, x, y, width, height, false, false, tabWidth);
							return true;
						}
					case 15:
						drawPanel(10, x, y, width, height);
						x += 8;
						width -= 16;
						y += 4;
						drawScrollingText(1024, getLabel(item), 17, x, y, width, 58878);
						return true;
					case 21:
						{
							graphics.setColor(16777215);
							String[] lines = wrapText(new StringBuffer().append("\"").append(labels[(65535 + getStat(quoteIndex, 0)) % 65388])
									.append("\"").toString(), 224, 1024);
							int centerX = x + (width >> 1);
							for (int line = 0; line < lines.length; line++) {
								drawText(1024, lines[line], centerX, y, 17);
								y += getFontHeight(1024);
							}
							releaseLines(lines);
							return true;
						}
					case 22:
						{
							int centerX = x + (width >> 1);
							int percent;
							// loadProgress is in 1/32 percent. The percentage never exceeds
							// levelData[5].
							if ((percent = loadProgress >> 5) > levelData[5]) {
								percent = levelData[5];
							}
							int labelIndex = -1;
							if (percent >= 90) {
								labelIndex = 95;
							} else if (percent >= 60) {
								labelIndex = 96;
							} else if (percent >= 35) {
								labelIndex = 97;
							} else if (percent == levelData[5]) {
								labelIndex = 94;
							}
							if (labelIndex != -1) {
								String[] lines = wrapText(labels[labelIndex % 65388], width, 1024);
								int lineY = y + (height - getFontHeight(1024) * lines.length >> 1);
								graphics.setColor(58878);
								for (int line = 0; line < lines.length; line++) {
									drawText(1024, lines[line], centerX, lineY, 17);
									lineY += getFontHeight(1024);
								}
								releaseLines(lines);
							}
							return true;
						}
					case 23:
						{
							int percent;
							if ((percent = loadProgress >> 5) > levelData[5]) {
								percent = levelData[5];
							}
							graphics.setColor(16777215);
							drawText(1024, new StringBuffer().append(labels[93]).append(" ").append(percent).append("%").toString(),
									x + (width >> 1), y + height, 33);
							return true;
						}
					default:
						return false;
				}
				// plain button
				int frame;
				int font;
				if (state != 2 && state != 1) {
					frame = 0;
					font = 0;
				} else {
					frame = 2;
					font = 1024;
				}
				if (state == 2) {
					x += 2;
					y += 2;
				}
				drawButtonFrame(frame, frame, x, y, width, true);
				x += 8;
				width -= 16;
				int textY = y + (height - getFontHeight(font) >> 1);
				drawScrollingText(font, getLabel(item), 17, x, textY, width, state != 2 && state != 1 ? 11367 : 16777215);
				return true;
			}
		} else {
			int type;
			if (pass == 1 && ((type = getType(item)) == 0 || type == 1 || type == 3)) {
				switch (kind) {
					case 8:
					case 10:
						return true;
					case 13:
						{
							// overflow is negative when the content is taller than the view. The
							// offset then runs from overflow up to 0, and a 1 px tolerance at each
							// end hides arrows at the limits.
							int overflow = height - data[2];
							int offset = getScrollOffset(item);
							int flag;
							// Flags 4 and 7 record the offset as secondaryScroll and flag 0 as
							// primaryScroll. Other flags record nothing.
							if ((flag = menuActive && itemIndex >= 0 ? itemFlags[itemIndex] : 0) != 4 && flag != 7) {
								if (flag == 0) {
									primaryScroll = offset;
								}
							} else {
								secondaryScroll = offset;
							}
							if (overflow < 0) {
								int centerX = x + (width >> 1);
								if (offset > overflow + 1) {
									drawArrow(centerX - 3, y + height + 8 - 4, 6, 9, 3);
								}
								if (offset < -1) {
									drawArrow(centerX - 3, y - 8 - 4, 6, 9, 1);
								}
							}
							return true;
						}
					default:
						break;
				}
			}
		}
		return false;
	}

	/** draws a text within the given width, sliding it back and forth when it does not fit */
	private static void drawScrollingText(int font, String text, int anchor, int x, int y, int width, int color) {
		graphics.setColor(color);
		int textWidth;
		// A text only scrolls when it overflows by more than 4 px (or 2 px for widths over 236). A
		// smaller overflow is drawn normally and may spill slightly.
		if ((textWidth = getTextWidth(font, text)) > width + (width <= 236 ? 4 : 2)) {
			pushClip();
			setClip(x, 0, width, 297);
			int travel;
			// Speeds are kept in 1/100 pixel: the text waits for pause at each end and slides for
			// travel between. For a text 30 px too wide, travel is 3000, pause 500 and cycle 4000,
			// so the text holds for 5 units, slides 30 px over 30 units, then holds again.
			int pause = (travel = (textWidth - width) * 100) / 6;
			int cycle = travel + (pause << 1);
			int phase;
			// Folding the phase around cycle makes the text slide back and forth instead of
			// jumping back to the start. cycle is never zero here, because the text is at least 3
			// px too wide.
			if ((phase = marqueeTime % (cycle << 1)) > cycle) {
				phase = (cycle << 1) - phase;
			}
			int shift;
			if (phase > cycle - pause) {
				shift = cycle - (pause << 1);
			} else if (phase < pause) {
				shift = 0;
			} else {
				shift = phase - pause;
			}
			// While scrolling, the anchor argument is ignored and the text is always drawn
			// top-left at the clipped start.
			drawText(font, text, x - shift / 100, y, 20);
			popClip();
			return;
		}
		if (anchor == 17) {
			x += width >> 1;
		}
		if (anchor == 24) {
			x += width;
		}
		drawText(font, text, x, y, anchor);
	}

	private static void buildInfoDialog(int mode) {
		String title = labels[titleLabel % 65388];
		int titleHeight = getFontHeight(1024) + 2;
		int titleWidth = getTextWidth(1024, title) + 16;
		int boxW = 200;
		int boxLeft = 20;
		// The default box is 200 px wide at x 20. A title wider than 184 px widens the box to
		// title plus 16, up to the full 240. For a title width of 200 the box is 216 wide at x 12.
		if (titleWidth > 184) {
			if (titleWidth < 224) {
				titleWidth = (boxW = titleWidth + 16) - 16;
			} else {
				boxW = 240;
				titleWidth = 240;
			}
			boxLeft = 240 - boxW >> 1;
		}
		boxLeft += 8;
		boxW -= 16;
		int textTop = 62 + (titleHeight + 16);
		int textHeight = 208 - (titleHeight + 32);
		String text = new StringBuffer().append("").append(bodyText).toString();
		switch (mode) {
			case 8:
				text = new StringBuffer().append("").append(labels[76]).append("\n\n").append(labels[77]).append("\n\n")
						.append(text).toString();
				break;
			case 9:
				text = new StringBuffer().append("").append(labels[75]).append("\n\n").append(text).toString();
				break;
			case 10:
				text = new StringBuffer().append(text).append("\n\n").append(labels[84]).toString();
				break;
			default:
				break;
		}
		if (isNone(mode)) {
			text = new StringBuffer().append("").append((String) null).toString();
		}
		if (text.length() <= 0) {
			return;
		}
		if (isNone(mode) && (getRightCommand() != -1 || getLeftCommand() != -1)) {
			textTop -= 13;
		}
		layoutText(1024, text, boxLeft, textTop, boxW, textHeight, 0, 0, 15, true);
		commitTextLayout(-1, true);
		if (contentHeight > textHeight) {
			// snap the visible height to whole lines
			int fontHeight = getFontHeight(1024);
			int remainder;
			// When the last partial line would show less than a third or more than two thirds of a
			// line, the height is changed so exactly half a line is cut. For font height 15 and
			// height 103, the remainder 13 gives adjust 6, so the height becomes 97. Half of
			// adjust goes to the top so the text stays centred.
			if ((remainder = textHeight % fontHeight) < fontHeight / 3 || remainder > (fontHeight << 1) / 3) {
				int adjust = remainder - (fontHeight >> 1);
				textHeight -= adjust;
				textTop += adjust >> 1;
				layoutText(1024, text, boxLeft, textTop, boxW, textHeight, 0, 0, 15, true);
			}
		}
		// The box is narrowed or shortened to the text box left by layoutText, unless the title
		// would then no longer fit.
		if (boxW > boxWidth && titleWidth <= boxWidth + 16) {
			boxW = boxWidth;
			boxLeft = boxX;
		}
		if (textHeight > boxHeight) {
			textHeight = boxHeight;
			textTop = boxY;
		}
		boxLeft -= 8;
		boxW += 16;
		int boxTop = textTop - (titleHeight + 16);
		int boxH = textHeight + (titleHeight + 32);
		int leftCommand = -1;
		int rightCommand = -1;
		int buttonWidth = 0;
		if (isNone(mode)) {
			leftCommand = getLeftCommand();
			rightCommand = getRightCommand();
			buttonWidth = leftCommand == -1 ? 0 : getTextWidth(0, labels[leftCommand % 65388]) + 16;
			int rightWidth;
			if ((rightWidth = rightCommand == -1 ? 0 : getTextWidth(0, labels[rightCommand % 65388]) + 16) > buttonWidth) {
				buttonWidth = rightWidth;
			}
			int minWidth;
			// Two buttons plus 24 px of gaps may not exceed the 240 px screen. At that limit each
			// button is 108 px, since 2 × 108 + 24 = 240.
			if ((minWidth = (buttonWidth << 1) + 24) > 240) {
				minWidth = 240;
				buttonWidth = 108;
			}
			if (boxW < minWidth) {
				boxW = minWidth;
				boxLeft = 240 - minWidth >> 1;
			}
			if (getRightCommand() != -1 || getLeftCommand() != -1) {
				// The 27 px button row is a 19 px button plus an 8 px margin.
				boxH += 27;
			}
		}
		int titleItem;
		// The title tab is aligned to the right edge of the box.
		setLabel(titleItem = addItem(15, rootMenu, boxLeft + boxW - titleWidth, boxTop, titleWidth, titleHeight, true), title);
		int bodyTop = boxTop + titleHeight;
		int bodyHeight = boxH - titleHeight;
		int bodyItem;
		setLabel(bodyItem = addItem(14, rootMenu, boxLeft, bodyTop, boxW, bodyHeight, true), title);
		if (isNone(mode)) {
			// Button positions are relative to the body item, leaving 8 px plus 2 px under the
			// buttons.
			int buttonY = bodyHeight - 19 - 8 - 2;
			int leftX = (boxW >> 1) - 4 - buttonWidth;
			int rightX = (boxW >> 1) + 4;
			if (leftCommand != -1 && rightCommand != -1) {
				int leftItem;
				setFocus2(leftItem = addLabeledItem(24, bodyItem, labels[leftCommand % 65388], leftX, buttonY, buttonWidth, 19));
				addLabeledItem(25, bodyItem, labels[rightCommand % 65388], rightX, buttonY, buttonWidth, 19);
				return;
			}
			if (leftCommand != -1 || rightCommand != -1) {
				int useRight;
				int button;
				setFocus2(button = addLabeledItem((useRight = rightCommand != -1 ? 1 : 0) != 0 ? 25 : 24, bodyItem, labels[(useRight != 0 ? rightCommand : leftCommand) % 65388],
						boxW - buttonWidth >> 1, buttonY, buttonWidth, 19));
			}
		}
	}

	private static void drawDialog(int x, int y, int width, int height) {
		// Stepping by 1 out of 0 (and out of 200 when closing) makes the first frame of an
		// animation move by one unit whatever time has elapsed. That at once leaves the state that
		// the other checks treat as fully closed or fully open.
		if (dialogOpening && !openBlocked && !slidingOut && (dialogProgress += dialogProgress == 0 ? 1 : elapsedMs) >= 200) {
			dialogProgress = 200;
			dialogOpening = false;
		}
		if (dialogClosing && (dialogProgress -= dialogProgress == 200 ? 1 : elapsedMs) <= 0) {
			dialogProgress = 0;
			dialogClosing = false;
			// Once fully closed, the follow-up command runs for dialog types 6 and 7 unless the
			// close was silent. A root menu left with no focus gets focusedItem -3.
			if (!closeSilently) {
				if (rootMenu != -1 && focusedItem == -1) {
					focusedItem = -3;
				}
				switch (dialogType) {
					case 6:
						runCommand(12, 1);
						break;
					case 7:
						runCommand(13, 1);
						break;
					default:
						break;
				}
			}
		}
		// background grows from the center while opening
		int centerX = x + (width >> 1);
		int centerY = y + (height >> 1);
		// The background grows from the centre. At dialogProgress 100 it is half the width and
		// height.
		int scaledWidth = width * dialogProgress / 200;
		int scaledHeight = height * dialogProgress / 200;
		drawBackground(10, centerX - (scaledWidth >> 1), centerY - (scaledHeight >> 1), scaledWidth, scaledHeight);
		// The message, scroll bar and arrows appear only while the dialog is fully open, never
		// during either animation.
		if (!dialogOpening && !dialogClosing && dialogProgress != 0) {
			if (messageText.length() != 0) {
				if (!marqueePaused) {
					marqueeTime += elapsedMs;
				}
				drawScrollingText(1024, messageText, 17, x + 8, y + 8, width - 16, 58878);
			}
			if (messageLabel != -1) {
				graphics.setColor(16777215);
				drawScrollBar(scrollBarX, scrollBarY, scrollBarHeight, scrollOffset >> 10);
				boolean canScrollUp = scrollOffset > 0;
				// comboCosts[lineCount - 1] holds the largest scroll offset in pixels.
				// scrollOffset is compared in 1/1024 units, so the value is shifted by 10.
				boolean canScrollDown = lineCount > 0 && scrollOffset < comboCosts[lineCount - 1] << 10;
				if (!hideArrows) {
					if (canScrollDown) {
						drawArrow(getCenterX(), boxY + boxHeight + (dialogProgress != 0 ? -5 : 2), 6, 9, 3);
					}
					if (canScrollUp) {
						drawArrow(getCenterX(), boxY - 6 - (dialogProgress != 0 ? -5 : 2), 6, 9, 1);
					}
				}
			}
		}
	}

	private static void showMessageBox(int mode, int label) {
		confirmDialog = mode == 1;
		dialogType = -1;
		if ((messageText = pendingMessage) == null) {
			messageText = "";
		} else if (label != -1 || mode == 2 || mode == 1) {
			// The last character of the pending message is dropped when there is body text or for
			// modes 1 and 2.
			messageText = messageText.substring(0, messageText.length() - 1);
		}
		messageLabel = label;
		String body = label != -1 ? labels[messageLabel % 65388] : "";
		String leftText = labels[49];
		String rightText = labels[50];
		if (mode == 2) {
			rightText = labels[38];
		} else if (mode == 1) {
			leftText = labels[39];
			rightText = labels[40];
		}
		int headerWidth = getTextWidth(1024, messageText) + 16;
		int headerHeight = messageText.length() != 0 ? getFontHeight(1024) + 8 : 0;
		if (headerWidth > 240) {
			headerWidth = 240;
		}
		int bodyWidth = 0;
		int bodyHeight = 8;
		// Modes 1 and 2 reserve a button row inside the dialog. Mode 0 puts its two buttons along
		// the screen bottom at y 274.
		int buttonRow = mode != 2 && !confirmDialog ? 0 : 27;
		int textTop = 35;
		int maxHeight = 239;
		if (messageLabel != -1) {
			// move the text up, then shrink it, until the dialog fits the screen
			do {
				if (textTop > headerHeight + 4) {
					textTop -= 4;
				} else {
					textTop = headerHeight;
					maxHeight -= 4;
				}
				layoutText(1024, body, 8, textTop, 224, maxHeight, 8, 8, 15, true);
				bodyHeight = boxHeight;
			} while (boxY + bodyHeight + buttonRow > 270);
			commitTextLayout(-1, true);
			bodyWidth = boxWidth;
		}
		int buttonWidth = getTextWidth(0, leftText) + 16;
		int rightWidth;
		if ((rightWidth = getTextWidth(0, rightText) + 16) > buttonWidth) {
			buttonWidth = rightWidth;
		}
		int minWidth;
		if ((minWidth = (buttonWidth << 1) + 24) > 240) {
			minWidth = 240;
			buttonWidth = 108;
		}
		// The dialog is as wide as the widest of header, body and the two-button minimum.
		int dialogWidth = headerWidth > bodyWidth ? headerWidth > minWidth ? headerWidth : minWidth : bodyWidth > minWidth ? bodyWidth : minWidth;
		int dialogHeight = headerHeight + bodyHeight + buttonRow + (messageLabel != -1 ? 4 : 0);
		int dialogX = 240 - dialogWidth >> 1;
		int dialogY = (messageLabel != -1 ? boxY : 144) - headerHeight;
		int buttonY;
		int leftX;
		int rightX;
		if (confirmDialog) {
			buttonY = dialogHeight - 19 - 8;
			leftX = (dialogWidth >> 1) - 4 - buttonWidth;
			rightX = (dialogWidth >> 1) + 4;
		} else {
			buttonY = 274;
			leftX = altLayout ? 3 : 4;
			rightX = 240 - buttonWidth - leftX;
		}
		// The largest layer keeps the dialog above every other item.
		setItemLayer(dialogHandle = addItem(5, 0, dialogX, dialogY, dialogWidth, dialogHeight, true), Integer.MAX_VALUE);
		int index = 0;
		int id = sprites[0].id;
		// This walks the first 250 sprites, so sprites must hold at least 250 entries. Flag 128 is
		// cleared on the item of each inactive sprite.
		while (index < 250) {
			if (!sprites[index].active) {
				setItemFlag(id, 128, false);
			}
			index++;
			id = sprites[index % 250].id;
		}
		leftButton = -1;
		rightButton = -1;
		if (mode != 0 && mode != 1) {
			if (mode == 2) {
				int okButton;
				setItemFlag(okButton = addLabeledItem(7, dialogHandle, rightText, dialogWidth - buttonWidth >> 1, buttonY, buttonWidth, 19), 128, true);
				setItemFlags(okButton, 131099, 1);
				setFocus2(okButton);
			}
		} else {
			int first;
			setItemFlags(first = addLabeledItem(6, confirmDialog ? dialogHandle : 0, leftText, leftX, buttonY, buttonWidth, 19), confirmDialog ? 44 : 196632, 1);
			if (confirmDialog) {
				setItemFlag(first, 128, true);
				setFocus2(first);
			} else {
				setItemFlag(first, 128, false);
				leftButton = first;
			}
			int second = addLabeledItem(7, confirmDialog ? dialogHandle : 0, rightText, rightX, buttonY, buttonWidth, 19);
			if (!confirmDialog) {
				setItemFlags(second, 43, 1);
			}
			if (confirmDialog) {
				setItemFlag(second, 128, true);
			} else {
				setItemFlag(second, 128, false);
				rightButton = second;
			}
		}
		// Menus stay disabled while the dialog is shown.
		if (rootMenu != -1) {
			setMenuEnabled(rootMenu, false);
		}
		if (secondaryMenu != -1) {
			setMenuEnabled(secondaryMenu, false);
		}
		if (confirmDialog) {
			setItemFlags(backButton = drawButton(false, true), 43, 1);
		}
		// drawDialog advances the opening animation from here.
		dialogOpening = true;
		dialogClosing = false;
	}
}
