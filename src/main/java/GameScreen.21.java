import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every instance shares one menu, message and save buffer.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static DataFile mainFile;
    private static DataFile altFile;
    private static int resourceIndex;
    /**
     * ASCII names of the PNG end and image-data chunk types.
     */
    private static byte[] pngEndTag = "IEND".getBytes();
    private static byte[] pngDataTag = "IDAT".getBytes();
    private static int chunkLength;
    private static int currentTime;
    private static int frameDelta;
    private static int previousTime;
    private static int frameCounter;
    private static String[] texts = new String[386];
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static int feedbackMode;
    private static boolean soundEnabled;
    private static int pendingKey;
    private static int heldKey;
    private static int areaLeft;
    private static int areaTop;
    private static int areaWidth;
    private static int areaHeight;
    private static boolean overlayActive;
    private static boolean transitionActive;
    private static String[] optionLabels;
    private static int menuState;
    private static int menuLayout;
    private static int decorationMode;
    private static int pageIndex;
    private static int pageCount;
    private static int[] itemImages;
    private static int[] itemOverlays;
    private static int[] itemValues;
    private static int[] frameImages;
    private static int selectedTextId;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int itemCount;
    private static int itemSpacing;
    private static int itemsFit;
    private static int rowOffset;
    private static int itemsX;
    private static int scrollOffset;
    private static int totalWidth;
    private static int selectionTimer;
    private static int stepLimit;
    private static int itemBackImage;
    private static int mainImage;
    private static int mainBackImage;
    private static int captionTextId;
    private static int mainOverImage;
    private static int correctValue;
    private static int blinkIndex;
    private static int itemsY;
    private static int textMargin;
    private static int targetIndex;
    private static int targetScroll;
    private static int scrollStart;
    private static int maxItemWidth;
    private static int maxItemHeight;
    private static int maxScroll;
    private static int messageTextId;
    private static String[] messageLines;
    private static int hiddenLines;
    private static int messageWidth;
    private static int blinkTimer;
    private static int scrollStartTime;
    private static int slideProgress;
    private static int lineScrollTimer;
    private static int itemsTop;
    private static boolean selectPressed;
    private static boolean showCursor;
    private static int currentIndex;
    private static int requestedIndex;
    private static int stepIndex;
    private static boolean overlayEnabled;
    private static int[] saveData;

    // Computes the total and maximum sizes of the menu items for the current layout.
    private static void measureItems() {
        // Layouts 1 and 3 show all items in one row. Other layouts scroll through them and track
        // maxScroll.
        totalWidth = 0;
        maxItemWidth = 0;
        maxItemHeight = 0;
        if (menuLayout != 1 && menuLayout != 3) {
            itemsFit = 0;
            targetIndex = 0;
            for (int i = 0; i < itemCount; i++) {
                int image;
                if ((image = itemImages[i]) != -1) {
                    // Holds the summed widths before the last item that has an image. The gaps are
                    // added after the loop.
                    maxScroll = totalWidth;
                    totalWidth += imageWidth(image);
                    int width = imageWidth(image);
                    int height = imageHeight(image);
                    if (width > maxItemWidth) {
                        maxItemWidth = width;
                    }
                    if (height > maxItemHeight) {
                        maxItemHeight = height;
                    }
                }
            }
            totalWidth += (itemCount - 1) * itemSpacing;
            maxScroll += (itemCount - 1) * itemSpacing;
            return;
        }
        for (int i = 0; i < itemCount; i++) {
            int image;
            if ((image = itemImages[i]) != -1) {
                totalWidth += imageWidth(image);
                int width = imageWidth(image);
                int height = imageHeight(image);
                if (width > maxItemWidth) {
                    maxItemWidth = width;
                }
                if (height > maxItemHeight) {
                    maxItemHeight = height;
                }
            }
        }
        // Adds one sixth of headroom, so a tallest item of 48 gives a row height of 56.
        maxItemHeight += maxItemHeight / 6;
        // 0 means the row plus its gaps is wider than 240 and must scroll; 1 means it fits and is
        // centred. A 300-pixel row gives 0 and a 200-pixel row gives 1.
        itemsFit = 240 / (totalWidth + (itemCount - 1) * itemSpacing);
        totalWidth += (itemCount - 1) * itemSpacing;
        itemsTop = 99;
    }

    private static void openMessage() {
        String text = texts[messageTextId % 65388];
        clearLines(messageLines);
        messageLines = null;
        // Wraps to 192 pixels in font 1024. The widest wrapped line sets the message panel width.
        messageLines = wrapText(text, 192, 1024);
        messageWidth = 0;
        for (int i = 0; i < messageLines.length; i++) {
            int width;
            messageWidth = (width = textWidth(1024, messageLines[i])) > messageWidth ? width : messageWidth;
        }
        switch (menuState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // State 2 keeps the overlay; states 1 and 3 to 5 switch it off when it is enabled.
                if (menuState != 2 && overlayEnabled) {
                    setOverlay(false);
                }
                scrollOffset = 0;
                selectionTimer = 0;
                lineScrollTimer = 0;
                textMargin = 1;
                if (1 < 1) {
                    textMargin = 1;
                }
                // Items are remeasured because a new message resets the scroll position and
                // timers.
                measureItems();
                break;
            default:
                break;
        }
    }

    private static boolean updateMenu() {
        // The transition advances first, and transitionActive stays set until updateTransition
        // returns false.
        if (transitionActive) {
            transitionActive = updateTransition();
        }
        switch (menuState) {
            case 1:
            case 2:
                // -1 means not measured yet, so items are measured on first use.
                if (itemsFit == -1) {
                    measureItems();
                }
                if (menuState == 1) {
                    if (overlayActive && !transitionActive) {
                        if (!updateOverlay()) {
                            overlayActive = false;
                            overlayEnabled = false;
                        }
                    } else {
                        // State 1 moves to 2 unless an overlay is running with no transition.
                        setMenuState(2);
                    }
                    if (itemsFit == 1) {
                        itemsX = 240 - totalWidth >> 1;
                    }
                    break;
                }
                // In state 2 the slide counts back down and is clamped at zero, since one
                // frameDelta can overshoot.
                if (slideProgress > 0 && !transitionActive) {
                    slideProgress -= frameDelta;
                }
                if (slideProgress < 0) {
                    slideProgress = 0;
                }
                if (menuLayout != 1 && menuLayout != 3) {
                    if (itemCount > 1) {
                        if (scrollOffset > maxScroll) {
                            scrollOffset = maxScroll;
                        }
                        itemsX = -scrollOffset;
                    }
                    int moveBack = 0;
                    int moveForward = 0;
                    int confirm = 0;
                    // A new request is ignored while an animated scroll is running, so steps never
                    // stack.
                    if (requestedIndex != currentIndex && targetScroll == -1) {
                        if (requestedIndex > currentIndex) {
                            moveForward = 1;
                        } else {
                            moveBack = 1;
                        }
                        currentIndex = requestedIndex;
                    }
                    if (currentIndex != -1 && selectPressed) {
                        confirm = 1;
                        selectPressed = false;
                    }
                    // Finds the last item whose left edge is strictly before scrollOffset, i.e.
                    // the one partly scrolled off the left.
                    if (moveBack != 0) {
                        int index = 0;
                        int offset = 0;
                        for (int i = 0; i < itemCount; i++) {
                            int image;
                            if ((image = itemImages[i]) != -1) {
                                if (offset < scrollOffset) {
                                    index = i;
                                }
                                offset = offset + imageWidth(image) + itemSpacing;
                            }
                        }
                        targetIndex = index;
                        if (index < 0) {
                            targetIndex = 0;
                        }
                        scrollStartTime = currentTime;
                    }
                    // Finds the last item starting at or before scrollOffset, then moves one past
                    // it. The result is clamped to the final slot.
                    if (moveForward != 0) {
                        int index = 0;
                        int offset = 0;
                        for (int i = 0; i < itemCount; i++) {
                            int image;
                            if ((image = itemImages[i]) != -1) {
                                if (offset <= scrollOffset) {
                                    index = i;
                                }
                                offset = offset + imageWidth(image) + itemSpacing;
                            }
                        }
                        index++;
                        targetIndex = index;
                        if (index >= itemCount) {
                            targetIndex = itemCount - 1;
                        }
                        scrollStartTime = currentTime;
                    }
                    if (confirm != 0) {
                        int chosen;
                        if (selectPressed) {
                            chosen = currentIndex;
                        } else {
                            chosen = targetIndex;
                        }
                        int remaining = targetScroll - scrollOffset;
                        // no choice while the list is still scrolling
                        if (targetScroll != -1 && remaining != 0) {
                            chosen = -1;
                        }
                        // An out-of-range or blocked choice does nothing. A value equal to
                        // correctValue leads to state 3, any other to state 4.
                        if (chosen >= 0 && chosen < itemCount) {
                            int value;
                            if ((value = itemValues[chosen]) == correctValue) {
                                setMenuState(3);
                            } else {
                                setMenuState(4);
                            }
                        }
                    }
                    // The target offset is the left edge of targetIndex: the widths plus gaps of
                    // every imaged item before it. scrollStart fixes where the animation starts
                    // from.
                    if ((moveBack != 0 || moveForward != 0) && targetIndex >= 0 && targetIndex < itemCount) {
                        targetScroll = 0;
                        for (int i = 0; i < targetIndex; i++) {
                            int image;
                            if ((image = itemImages[i]) != -1) {
                                targetScroll = targetScroll + imageWidth(image) + itemSpacing;
                            }
                        }
                        scrollStart = scrollOffset;
                    }
                    if (targetScroll >= 0) {
                        int distance;
                        if (absolute(distance = targetScroll - scrollOffset) != 0) {
                            int elapsed;
                            int scaled;
                            // Linear scroll: step grows by 600/1024 per time unit. After 200 units
                            // it is 120000 >> 10 = 117 pixels. It is clamped below so the offset
                            // never passes targetScroll.
                            int step = (scaled = (elapsed = currentTime - scrollStartTime) * 600) >> 10;
                            if (distance > 0) {
                                if ((scrollOffset = scrollStart + step) > targetScroll) {
                                    scrollOffset = targetScroll;
                                }
                                break;
                            }
                            if ((scrollOffset = scrollStart - step) < targetScroll) {
                                scrollOffset = targetScroll;
                            }
                            break;
                        }
                        // Setting -1 marks the scroll as finished. Only then does a new
                        // requestedIndex get taken.
                        targetScroll = -1;
                    }
                    break;
                }
                if (menuLayout != 3) {
                    if (itemsFit == 0) {
                        itemsX = -scrollOffset;
                    } else {
                        itemsX = 240 - totalWidth >> 1;
                    }
                }
                if (requestedIndex != currentIndex) {
                    int index = requestedIndex;
                    int found = 0;
                    // skip empty slots in the direction of movement
                    while (index < itemCount && index >= 0 && found == 0) {
                        if (itemImages[index] < 0) {
                            if ((index += requestedIndex - currentIndex > 0 ? 1 : -1) >= 0 && index < itemCount) {
                                continue;
                            }
                            index = currentIndex;
                            continue;
                        }
                        found = 1;
                    }
                    requestedIndex = index;
                    if (menuLayout != 3) {
                        currentIndex = requestedIndex;
                        if (itemsFit == 0) {
                            // The visible window spans x 31 to 209, the same as the clip set while
                            // drawing. shift brings the selected item fully inside it. An item at
                            // x 200 with width 20 gets shift 13, which includes 2 pixels of margin
                            // on the right.
                            int x = itemsX;
                            int shift = 0;
                            x += 31;
                            for (int i = 0; i < itemCount; i++) {
                                int image;
                                if ((image = itemImages[i]) != -1) {
                                    int width = imageWidth(image);
                                    if (i == requestedIndex) {
                                        if (x + width > 209) {
                                            shift = x + width - 209 + 2;
                                        }
                                        if (x < 31) {
                                            shift = -(31 - x);
                                        }
                                    }
                                    x += itemSpacing + imageWidth(image);
                                }
                            }
                            scrollOffset += shift;
                        }
                    }
                }
                // In layout 3 a press is consumed but causes no state change.
                if (currentIndex != -1 && selectPressed && currentIndex == requestedIndex) {
                    if (menuLayout != 3) {
                        setMenuState(itemValues[currentIndex] == correctValue ? 3 : 4);
                    }
                    selectPressed = false;
                }
                // Select is cleared every frame, so a press not used in this frame is dropped.
                selectPressed = false;
                break;
            case 3:
            case 4:
                {
                    // Outcome 3 leads to 5 and outcome 4 back to 2. Layout 3 returns to 2 until
                    // stepIndex reaches stepLimit.
                    int nextState = menuState == 3 ? 5 : 2;
                    if (menuLayout == 3 && stepIndex < stepLimit) {
                        nextState = 2;
                    }
                    // A negative timer marks the first frame of the outcome: the sound plays once,
                    // and state 4 also triggers feedback.
                    if (blinkTimer < 0) {
                        blinkTimer = 0;
                        if (overlayEnabled) {
                            overlayActive = true;
                        }
                        if (menuState == 4) {
                            triggerFeedback(1);
                            playSound(0, 128, 1);
                        } else {
                            playSound(16, 128, 1);
                        }
                    }
                    if (blinkTimer > 0) {
                        blinkTimer -= frameDelta;
                        overlayActive = false;
                        // A countdown that lands exactly on zero is set to -1, which re-arms the
                        // block above on the next frame.
                        if (blinkTimer == 0) {
                            blinkTimer--;
                        }
                    }
                    if (blinkTimer == 0 && menuState == 3 && (!overlayEnabled && !overlayActive || pageIndex == pageCount - 1)) {
                        // slideProgress only advances if it is already above zero, and it is
                        // capped at 700. The state changes once it reaches 700 with no overlay.
                        if (slideProgress > 0 && !transitionActive && (slideProgress += frameDelta) > 700) {
                            slideProgress = 700;
                        }
                        if (slideProgress == 700 && !overlayActive) {
                            setMenuState(nextState);
                        }
                    }
                    if (overlayActive && !transitionActive && !updateOverlay()) {
                        overlayActive = false;
                        overlayEnabled = false;
                        setMenuState(nextState);
                    }
                    if (itemsFit == 1) {
                        itemsX = 240 - totalWidth >> 1;
                    }
                    break;
                }
            case 5:
                if (overlayActive) {
                    if (updateOverlay()) {
                        return true;
                    }
                    overlayActive = false;
                }
                // The only path that returns false is the state 5 slide reaching 700.
                if (slideProgress > 0 && (slideProgress += frameDelta) > 700) {
                    slideProgress = 700;
                    return false;
                }
                return true;
            default:
                break;
        }
        // Lines scroll one per 2200 time units, and the timer wraps after hiddenLines + 1 periods.
        // With 2 hidden lines it resets at 6600, showing first lines 0, 1 and 2.
        if (hiddenLines > 0 && !transitionActive && (lineScrollTimer += frameDelta) >= (hiddenLines + 1) * 2200) {
            lineScrollTimer = 0;
        }
        selectPressed = false;
        return true;
    }

    private static void drawMenu() {
        // Fixed-point slide: (slideProgress << 10) / 700 is the fraction done in 1024ths. With
        // slideProgress 350 and totalWidth 200, that gives 512 * 200 >> 10 = 100, so the row is
        // drawn 100 pixels to the left.
        int slide = -((slideProgress << 10) / 700 * totalWidth >> 10);
        if (menuState == 3) {
            // In state 3 the row slides the other way, far enough to clear 240 plus any width
            // beyond 240. On the last page it stays in place.
            int overflow = totalWidth > 240 ? totalWidth - 240 : 0;
            slide = (slideProgress << 10) / 700 * (240 + overflow) >> 10;
            if (pageIndex == pageCount - 1) {
                slide = 0;
            }
        }
        switch (menuState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (menuLayout == 1 || menuLayout == 3) {
                    // Nothing is drawn for a non-positive layout size.
                    if (layoutWidth <= 0 || layoutHeight <= 0) {
                        break;
                    }
                    itemsY = itemsTop;
                    prepareMenuDraw();
                    int rowHeight = maxItemHeight;
                    if (menuLayout != 3) {
                        graphics.setColor(4341053);
                        graphics.fillRect(0, itemsY + slide, 240, rowHeight);
                        graphics.setColor(2105376);
                        graphics.drawRect(0, itemsY + slide, 239, rowHeight - 1);
                    }
                    rowOffset = 0;
                    int x = itemsX;
                    itemsY = itemsTop;
                    if (itemsFit == 0) {
                        // Scrolling rows are clipped to x 31 through 209, and drawing starts at
                        // 31.
                        setClip(31, 0, 178, 297);
                        x += 31;
                    }
                    for (int i = 0; i < itemCount; i++) {
                        int image;
                        if ((image = itemImages[i]) != -1) {
                            int width = imageWidth(image);
                            // Stops once an item would start past the visible window.
                            if (itemsFit == 0 && x >= 209) {
                                break;
                            }
                            int hidden = 0;
                            if (blinkIndex == i && menuLayout != 3 || currentIndex == i && menuLayout == 3) {
                                int phase;
                                // Hidden for the second half of each 200-unit cycle, so the item
                                // blinks. A negative blinkTimer gives a non-positive remainder and
                                // never hides it.
                                hidden = (phase = blinkTimer % 200) > 100 ? 1 : 0;
                            }
                            // Centres each item vertically within the row height.
                            int top = maxItemHeight - imageHeight(image) >> 1;
                            if (currentIndex == i && showCursor) {
                                if (itemsFit == 0) {
                                    // The clip is widened by the spacing on both sides so the
                                    // cursor panel around an edge item is not cut off.
                                    setClip(31 - itemSpacing, 0, 178 + (itemSpacing << 1), 297);
                                }
                                if (menuLayout != 3) {
                                    drawPanel(10, x - itemSpacing, itemsY + itemSpacing + slide, imageWidth(image) + (itemSpacing << 1), maxItemHeight - (itemSpacing << 1));
                                }
                                if (itemsFit == 0) {
                                    setClip(31, 0, 178, 297);
                                }
                            }
                            // Items lying entirely left of x 0 are skipped.
                            if (x + width < 0) {
                                hidden = 1;
                            }
                            if (hidden == 0) {
                                if (decorationMode == 2 && itemBackImage != -1) {
                                    drawImage(itemBackImage, x, itemsY + top + slide, 20, 0);
                                }
                                drawImage(image, x, itemsY + top + slide, 20, 0);
                            }
                            x += itemSpacing + width;
                        }
                    }
                    // Resets the clip to the full 240 by 297 area before arrows and the main image
                    // are drawn.
                    setClip(0, 0, 240, 297);
                    if ((itemsFit == 0 || menuLayout == 3) && slideProgress == 0) {
                        int arrowY = maxItemHeight - 28 >> 1;
                        if (scrollOffset != 0 && menuLayout != 3 || menuLayout == 3) {
                            drawArrow(8, itemsY + arrowY, 15, 28, 0);
                        }
                        int visibleEnd;
                        // 240 - 30 - 32 leaves 178 visible pixels. The right arrow shows while
                        // content extends past scrollOffset + 178. Layout 3 always shows both
                        // arrows.
                        if ((visibleEnd = scrollOffset + 240 - 30 - 32) < totalWidth && menuLayout != 3 || menuLayout == 3) {
                            drawArrow(217, itemsY + arrowY, 15, 28, 4);
                        }
                    }
                    // Centres the main image between the bottom of the row and y 297, moving
                    // opposite to the row slide.
                    int mainY = itemsY + maxItemHeight + (297 - (itemsY + maxItemHeight) >> 1) - slide;
                    if (menuLayout != 3) {
                        if (decorationMode == 2 && mainBackImage != -1) {
                            drawImage(mainBackImage, 120, mainY, 3, 0);
                        }
                        drawImage(mainImage, 120, mainY, 3, 0);
                        if (decorationMode == 3 && mainOverImage != -1) {
                            drawImage(mainOverImage, 120, mainY, 3, 0);
                        }
                    }
                } else {
                    int targetImage = 0;
                    int targetTextId = 0;
                    if (targetIndex >= 0 && targetIndex < itemCount) {
                        targetImage = itemImages[targetIndex];
                        targetTextId = selectedTextId;
                    }
                    int leftX = 60;
                    int rightX = 180;
                    graphics.setColor(16777215);
                    int frameImage = -1;
                    if (1 < frameImages.length) {
                        frameImage = frameImages[1];
                    }
                    int mainWidth;
                    // Circle size is 1.5 times the larger image side. A 40 by 30 image gives 60.
                    int diameter = (mainWidth = imageWidth(mainImage)) + (mainWidth >> 1);
                    int mainHeight;
                    int diameterY;
                    if ((diameterY = (mainHeight = imageHeight(mainImage)) + (mainHeight >> 1)) > diameter) {
                        diameter = diameterY;
                    } else {
                        diameterY = diameter;
                    }
                    int ring;
                    // The ring is one eighth of the diameter, at least 5, and forced odd. The
                    // diameter is also made odd, so 60 becomes a ring of 7 and a diameter of 61.
                    if (((ring = diameter >> 3 > 5 ? diameter >> 3 : 5) & 1) == 0) {
                        ring++;
                    }
                    if ((diameter & 1) == 0) {
                        diameter++;
                        diameterY++;
                    }
                    int rightEdge = 180 + (diameter >> 1) + textMargin + 15;
                    imageWidth(targetImage);
                    int leftShift = 0;
                    imageWidth(mainImage);
                    int mainShift = 0;
                    int leftEdge = 180 - (diameter >> 1) - 15 - textMargin;
                    int leftLimit = 60 + (diameter >> 1);
                    // pull both circles apart when they would overlap
                    if (leftEdge < leftLimit && rightEdge < 240) {
                        int overlap = leftLimit - leftEdge;
                        leftX = 60 - (overlap >> 1) - 15;
                        rightX = 180 + (overlap >> 1) - 15;
                    }
                    // When the right circle and its margin reach x 240, its label is moved in by
                    // 15 and narrowed by 30.
                    int narrow = rightEdge >= 240 ? 1 : 0;
                    graphics.setColor(16777215);
                    int leftRadius = diameter >> 1;
                    graphics.setColor(3421236);
                    // A dark full disc with a lighter disc drawn over it, inset by ring / 2,
                    // leaves a border about half a ring wide.
                    graphics.fillArc(leftX - leftRadius, 148 - leftRadius, leftRadius << 1, leftRadius << 1, 0, 360);
                    graphics.setColor(14079702);
                    graphics.fillArc(leftX - leftRadius + (ring >> 1), 148 - leftRadius + (ring >> 1), (leftRadius << 1) - ring, (leftRadius << 1) - ring, 0, 360);
                    setClip(leftX - (maxItemWidth >> 1), 148 - (maxItemHeight >> 1), maxItemWidth, maxItemHeight);
                    if (mainImage >= 0) {
                        drawImage(mainImage, leftX, 148, 3, 0);
                    }
                    if (decorationMode == 4 && mainOverImage != -1) {
                        drawImage(mainOverImage, leftX, 148, 3, 0);
                    }
                    setClip(0, 0, 240, 297);
                    if (captionTextId > 0 && menuState != 5) {
                        imageHeight(targetImage);
                        int textY = 148 + (diameter >> 1) + textMargin;
                        // The caption slides left by up to leftX + 240, enough to leave the screen
                        // fully.
                        int textSlide = (slideProgress << 10) / 700 * (leftX + 240) >> 10;
                        drawTextInBox(1024, texts[captionTextId % 65388], 17, textMargin - textSlide - easeOffset(0, leftX << 1, leftX << 1, true, 15), textY, 118, 16777215);
                    }
                    setClip(0, 0, 240, 297);
                    graphics.setColor(16777215);
                    int rightRadius = diameter >> 1;
                    graphics.setColor(3421236);
                    graphics.fillArc(rightX - rightRadius, 148 - rightRadius, rightRadius << 1, rightRadius << 1, 0, 360);
                    graphics.setColor(14079702);
                    graphics.fillArc(rightX - rightRadius + (ring >> 1), 148 - rightRadius + (ring >> 1), (rightRadius << 1) - ring, (rightRadius << 1) - ring, 0, 360);
                    if (targetIndex >= 0 && targetIndex < itemCount) {
                        int clipX = rightX - (maxItemWidth >> 1);
                        int clipWidth = maxItemWidth;
                        setClip(clipX, 148 - (maxItemHeight >> 1), clipWidth, maxItemWidth);
                        if (frameImage > 0) {
                            drawImage(frameImage, leftX, 148, 3, 0);
                            drawImage(frameImage, rightX, 148, 3, 0);
                        }
                        int offset = 0;
                        for (int i = 0; i < itemCount; i++) {
                            int image = itemImages[i];
                            int overlay = itemOverlays[i];
                            // Items are laid out from the right circle's centre, shifted by
                            // itemsX, and clipped to one item width around that centre.
                            int itemX = rightX + itemsX + offset;
                            if (image != -1) {
                                drawImage(image, itemX, 148, 3, 0);
                                if (overlay != -1) {
                                    drawImage(overlay, itemX, 148, 3, 0);
                                }
                                offset = offset + imageWidth(image) + itemSpacing;
                                if (itemX > clipX && itemX < clipX + clipWidth) {
                                    imageWidth(image);
                                }
                            }
                        }
                        setClip(0, 0, 240, 297);
                        imageHeight(targetImage);
                        int textY = 148 + (diameter >> 1) + textMargin;
                        int textSlide = (slideProgress << 10) / 700 * 240 >> 10;
                        if (targetTextId > 0 && menuState != 5) {
                            drawTextInBox(1024, texts[targetTextId % 65388], 17,
                                    120 + textMargin + (narrow != 0 ? 15 : 0) + textSlide + easeOffset(0, rightX << 1, rightX << 1, true, 15), textY,
                                    120 - (textMargin << 1) - (narrow != 0 ? 30 : 0), 16777215);
                        }
                        imageWidth(targetImage);
                        int rightShift = 0;
                        imageWidth(targetImage);
                        int targetShift = 0;
                        int arrowLeft = rightX - (diameter >> 1) - textMargin - 15;
                        int arrowRight = rightX + (diameter >> 1) + textMargin;
                        // The left arrow shows once scrolled and the right arrow while below
                        // maxScroll. Neither shows in state 5.
                        if (scrollOffset > 0 && menuState != 5) {
                            int arrowX = arrowLeft;
                            int arrowY = 134;
                            if (narrow != 0) {
                                int lineY = 148 + (diameterY >> 1) + textMargin;
                                int labelWidth;
                                if ((labelWidth = textWidth(1024, texts[selectedTextId % 65388])) > 120 - (textMargin << 1) - 30) {
                                    labelWidth = 120 - (textMargin << 1) - 30;
                                }
                                arrowX = 180 - (labelWidth >> 1) - textMargin - 15;
                                // In the narrow layout the arrows sit beside the label line,
                                // vertically centred against half the font height.
                                arrowY = lineY + ((fontHeight(1024) >> 1) - 14 >> 1);
                            }
                            drawArrow(arrowX + textSlide + easeOffset(0, arrowX << 1, arrowX << 1, true, 15), arrowY, 15, 28, 0);
                        }
                        if (scrollOffset < maxScroll && menuState != 5) {
                            int arrowX = arrowRight;
                            int arrowY = 134;
                            if (narrow != 0) {
                                int lineY = 148 + (diameterY >> 1) + textMargin;
                                int labelWidth;
                                if ((labelWidth = textWidth(1024, texts[targetTextId % 65388])) > 120 - (textMargin << 1) - 30) {
                                    labelWidth = 120 - (textMargin << 1) - 30;
                                }
                                arrowX = 180 + (labelWidth >> 1) + textMargin;
                                arrowY = lineY + ((fontHeight(1024) >> 1) - 14 >> 1);
                            }
                            drawArrow(arrowX + textSlide + easeOffset(0, arrowX << 1, arrowX << 1, true, 15), arrowY, 15, 28, 4);
                        }
                    }
                }
                if (menuState == 2 || menuState == 3 || menuState == 4) {
                    int length = messageLines.length;
                    int boxHeight = fontHeight(1024) * (length + 1);
                    int boxWidth = messageWidth + 8;
                    int baseY;
                    // The panel starts at y 0 and rises by its own height as slideProgress goes to
                    // 700.
                    int lineY = (baseY = 0 - ((slideProgress << 10) / 700 * (0 - -boxHeight) >> 10)) - easeOffset(0, boxHeight << 1, boxHeight << 1, true, 15);
                    int space = itemsTop - fontHeight(1024);
                    int needed = fontHeight(1024) * length + (fontHeight(1024) >> 1);
                    // show only as many lines as fit above the items; the rest scroll
                    if (space < needed) {
                        int shown;
                        // Drops lines until they fit above the items, but keeps at least one. With
                        // font height 16 and itemsTop 99, space is 83. Six lines need 104, five
                        // need 88 and four need 72, so 4 are shown and 2 hidden.
                        for (shown = length; space < needed && shown > 0; shown--, needed = fontHeight(1024) * shown + (fontHeight(1024) >> 1)) {}
                        hiddenLines = length - shown;
                        length = shown < 1 ? 1 : shown;
                        boxHeight = fontHeight(1024) * (length + 1);
                    } else {
                        hiddenLines = 0;
                    }
                    drawPanel(10, 120 - (boxWidth >> 1) - 8, lineY - (fontHeight(1024) >> 1), boxWidth + 16, boxHeight);
                    graphics.setColor(16777215);
                    int firstLine = 0;
                    if (lineScrollTimer > 0) {
                        firstLine = lineScrollTimer / 2200;
                    }
                    graphics.setColor(16777215);
                    for (int i = 0; i < length; i++) {
                        // When the scrolled line would run past the end, line i is shown instead.
                        drawString(1024, messageLines[i + firstLine < messageLines.length ? i + firstLine : i], 120, lineY, 17);
                        lineY += fontHeight(1024);
                    }
                }
                if ((menuState == 1 || menuState == 5 || menuState == 3 || menuState == 4) && overlayActive && !transitionActive) {
                    drawOverlay();
                    setClip(0, 0, 240, 297);
                }
                if (transitionActive) {
                    drawTransition();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes an int count and then each value: positions 2, 5, 8 and so on as 4-byte ints, every
     * other position as one byte. Ten values take 4 + 7*1 + 3*4 = 23 bytes. Any reader must follow
     * the same pattern. Does nothing when saveData is null.
     */
    private static void saveRecords() {
        if (saveData == null) {
            return;
        }
        int length = saveData.length;
        try {
            byteOut = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(byteOut)).writeInt(length);
            // every third value is stored as an int, the others as bytes
            for (int i = 0; i < length; i++) {
                if (i % 3 == 2) {
                    dataOut.writeInt(saveData[i]);
                } else {
                    // writeByte keeps only the low 8 bits, so values at these positions must fit
                    // in a byte to read back unchanged.
                    dataOut.writeByte(saveData[i]);
                }
            }
        } catch (Exception e) {}
        byte[] data = byteOut.toByteArray();
        // The streams are static, so they are dropped after each save instead of being reused.
        byteOut = null;
        dataOut = null;
        writeRecord("nciEvi", data);
    }
}
