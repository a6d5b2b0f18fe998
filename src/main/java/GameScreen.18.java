import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader primaryReader;
    private static ByteReader secondaryReader;
    private static int streamOffset;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int chunkLength;
    private static int currentSound = -1;
    private static int pendingSound = -1;
    private static int frameCount;
    private static int elapsedTime;
    private static int timeAccumulator;
    private static int lastTime;
    private static int timeDelta;
    private static int frameTime;
    private static int sleepTime;
    private static String[] languageList = new String[386];
    private static Graphics graphics;
    private static Graphics bufferGraphics;
    private static int[] soundSlots = new int[11];
    private static int gameState;
    private static int gameSubState;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static boolean paused;
    private static boolean soundEnabled;
    private static int[] frameTable;
    private static boolean vibrationEnabled;
    private static int[] objectTable;
    private static boolean dataLoaded;
    private static int pointerX;
    private static int pointerY;
    private static int engineType;
    private static boolean enemyActing;
    private static boolean isChangeBackgroundImage;
    private static int[] particles;
    private static int particleIndex;
    private static int menuMode;
    private static int scrollOffset;
    private static int scrollMomentum;
    private static int itemCount;
    private static int visibleItemCount;
    private static int draggedItem;
    private static int viewportLength;
    private static int contentLength;
    private static boolean highlightActive;
    private static int highlightedItem;
    private static int swapStep;
    private static int swapFirst;
    private static int swapSecond;
    private static int swapDirection;
    private static int swapEffectX;
    private static int swapEffectY;
    private static int bottomBarHeight;
    private static int animationState;
    private static boolean infoPanelOpen;
    private static boolean animation;
    private static boolean dragStarted;
    private static int highlightTime;
    private static int panelState;
    private static String popupTitle;
    private static int optionsState;
    private static int popupOriginX;
    private static int popupOriginY;
    private static int currentSelectedChapter;
    private static boolean isEndingMap;
    private static int infoState;
    private static String[] headerLines;
    private static String[] bodyLines;
    private static int infoScroll;
    private static int infoScrollMax;
    private static int infoScrollShown;
    private static int listScroll;
    private static int listContentHeight;
    private static int listViewHeight;
    private static boolean menuDocked;
    private static boolean autoFocus;
    private static boolean dragVisible;
    private static int popupWidth;
    private static int popupHeight;
    private static String[] settingsLines;
    private static String[] saveLines;

    /**
     * Returns the bar to menu mode 0. While an enemy acts, only the focus is dropped and nothing
     * else changes.
     */
    private static void resetSelection2() {
        if (enemyActing) {
            animationState = -1;
            animation = false;
            return;
        }
        if (autoFocus && !menuDocked) {
            animationState = 0;
            animation = true;
        }
        // The sounds play only when coming from another mode.
        if (menuMode != 0) {
            playSound(0, 128, 1);
            playSound(23, 128, 1);
        }
        // If a dialog starts, the first item is not focused and its info panel stays closed.
        if (getStatusArrayCount(1) > 0) {
            isChangeBackgroundImage = startDialog(0);
        }
        panelState = 1;
        menuMode = 0;
        scrollOffset = 0;
        // A viewport and content of 1 give a scroll range of 0 until drawMenu measures the row
        // again.
        viewportLength = 1;
        contentLength = 1;
        draggedItem = -1;
        dragStarted = false;
        int firstItem;
        if ((firstItem = findNextStatus(-1, 1)) != -1 && !isChangeBackgroundImage) {
            // focus the first item and open its info panel
            loadSelection(getStatusValue((animationState = firstItem + 9) - 9, 0), false);
        }
        clearSpriteFramesNotUseForIndex(0, 499);
    }

    /**
     * The sound plays only when leaving mode 0. Passing true also drops the focus.
     */
    private static void showGameOver(boolean enableAnimation) {
        if (menuMode == 0) {
            playSound(22, 128, 1);
        }
        draggedItem = -1;
        menuMode = -1;
        panelState = 2;
        if (enableAnimation) {
            animationState = -1;
            animation = false;
        }
        clearSpriteFramesNotUseForIndex(0, 499);
    }

    private static void showLoading() {
        optionsState = 2;
        menuMode = -1;
        clearSpriteFramesNotUseForIndex(0, 499);
    }

    private static void loadSelection(int chapterId, boolean checkWinStatus) {
        currentSelectedChapter = chapterId;
        isEndingMap = checkWinStatus;
        infoState = 1;
        int headerStringIndex = getStatusValue(getStatusArrayIndexByTeamIndex(chapterId), 2);
        int bodyStringIndex = getStatusValue(getStatusArrayIndexByTeamIndex(chapterId), 3);
        getFontHeight(1024);
        int titleWidth;
        // The title width is capped at the 240 px screen. Wrapping uses the larger of 195 and the
        // title width, minus 19 px of margin, e.g. a 210 px title wraps at 191.
        if ((titleWidth = measureTitleText(10, 1024, languageList[(isEndingMap ? 125 : 126) % 65388])) > 240) {
            titleWidth = 240;
        }
        int wrapWidth = 195;
        if (titleWidth > 195) {
            wrapWidth = titleWidth;
        }
        wrapWidth -= 19;
        String headerText = languageList[headerStringIndex % 65388];
        // The old lines are released before rewrapping.
        clearStrings(headerLines);
        headerLines = null;
        headerLines = wrapTextLines(headerText, wrapWidth, 1024);
        String bodyText = languageList[bodyStringIndex % 65388];
        clearStrings(bodyLines);
        bodyLines = null;
        bodyLines = wrapTextLines(bodyText, wrapWidth, 1024);
        infoScroll = 0;
        infoScrollMax = 1;
        infoScrollShown = 0;
        // On an ending map the bar closes from mode 0 and focus moves to id 6.
        if (isEndingMap) {
            if (menuMode == 0) {
                showGameOver(true);
            }
            animationState = 6;
            animation = true;
        }
        infoPanelOpen = true;
    }

    private static void resumeFrame() {
        infoState = 2;
        // Focus 6 is dropped only if the ending map still holds it.
        if (isEndingMap && animationState == 6) {
            animationState = -1;
            animation = false;
        }
        clearSpriteFramesNotUseForIndex(6, 6);
    }

    private static void selectItem(int id) {
        // Items whose field 1 is 0 cannot be selected.
        if (getStatusValue(getStatusArrayIndexByTeamIndex(id), 1) == 0) {
            return;
        }
        // Engine type 4 keeps the current mode and only moves the focus, unless a dialog changed
        // the background. Other types reset the bar first.
        if (engineType != 4) {
            resetSelection2();
        } else if (!isChangeBackgroundImage) {
            animationState = 9 + getStatusArrayIndexByTeamIndex(id);
        }
        // Restarts the blink phase.
        highlightTime = 0;
        highlightActive = true;
        highlightedItem = getStatusArrayIndexByTeamIndex(id);
    }

    /**
     * Draws the bottom bar and registers its touch areas: menu button (id 0), scroll arrows (7, 8)
     * and one area per item with id item + 9. It also moves the scroll offset and the swap effect,
     * so state advances on every call.
     */
    private static void drawMenu(int top, int offset, int range) {
        if (!menuDocked) {
            top += offset;
        }
        int titleY = top + 9;
        int barWidth = getImageWidth(39);
        int minWidth = getImageWidth(39);
        barWidth += 12;
        // The button is the image width plus 12 but at least twice the image width, e.g. a 30 px
        // image gives 42, raised to 60.
        if (barWidth < minWidth << 1) {
            barWidth = minWidth << 1;
        }
        clearSpriteFramesNotUseForIndex(0, 499);
        addSpriteStatusArray(3, top, barWidth, 18, 0);
        drawButtonFrame(6, 8, 3, top, barWidth, animationState == 0 && !isChangeBackgroundImage);
        drawFrame(menuMode == 0 ? 38 : 39, 3 + (barWidth >> 1), titleY, 3, 0);
        int actionIcon = 41;
        if (offset <= range >> 1) {
            actionIcon = 18;
        }
        // Summon chapters always use icon 18, whatever the offset.
        if (isSummonChapter()) {
            actionIcon = 18;
        }
        drawButtonFrame(25, 26, 218, 276, 19, animationState == 3 & !isBackLocked());
        drawFrame(actionIcon, 227, 285, 3, 0);
        int listX = 3 + (barWidth + 3);
        // Row width is the screen width minus the button, the 19 px action button and margins,
        // e.g. a 60 px button leaves 149.
        int listWidth = 240 - barWidth - 19 - 12;
        itemCount = getStatusArrayCount(1);
        int itemWidth = getImageWidth(43);
        // Slots take itemWidth plus a 3 px gap, e.g. (149 - 3) / 38 = 3 slots of 35 px, capped at
        // the item count.
        if ((visibleItemCount = (listWidth - 3) / (itemWidth + 3)) > itemCount) {
            visibleItemCount = itemCount;
        }
        int clipX = 0;
        int clipWidth = 240;
        int extraSlots = 0;
        int itemX;
        if (itemCount > visibleItemCount) {
            // the list overflows: scroll arrows take room at both ends
            top = offset + 258;
            if (scrollOffset > 0) {
                addSpriteStatusArray(listX, top, 15, 35, 7);
                drawArrow(listX + 7 - 7, top + 17 - 14, 15, 28, 0);
            }
            // The right arrow shows only while some content is still past the right edge.
            if (scrollOffset < contentLength - viewportLength) {
                int rightArrowX;
                addSpriteStatusArray(rightArrowX = listX + listWidth - 15, top, 15, 35, 8);
                drawArrow(rightArrowX + 7 - 7, top + 17 - 14, 15, 28, 4);
            }
            listX += 18;
            // Each arrow takes 18 px, so the row loses 36 and the slot count is recomputed for the
            // narrower width.
            visibleItemCount = ((listWidth -= 36) - 3) / (itemWidth + 3);
            extraSlots++;
            clipX = listX;
            clipWidth = listWidth;
            itemX = listX - scrollOffset;
        } else {
            // Without overflow the row is centred, e.g. 3 slots of 35 with two gaps are 111 px
            // wide, so it starts 55 px left of centre.
            itemX = listX + (listWidth >> 1);
            if (visibleItemCount > 0) {
                itemX -= visibleItemCount * itemWidth + (visibleItemCount - 1) * 3 >> 1;
            }
        }
        int total;
        if ((total = extraSlots + itemCount) == 0) {
            drawWrappedText(1024, languageList[135], 17, itemX - (listWidth >> 1) + 3, top + offset, listWidth - 6, 16777215);
        }
        // From here itemWidth includes the gap, which is why the edge checks subtract 3 again.
        itemWidth += 3;
        int itemY = offset + 276;
        int item = findNextStatus(-1, 1);
        viewportLength = listWidth;
        // Content width has no trailing gap: n * (w + 3) - 3, e.g. 5 slots of 35 give 187.
        contentLength = itemCount * itemWidth - 3;
        int scrollDelta = 0;
        int scrollStep;
        // Scroll speed scales with frame time, e.g. timeDelta 50 gives 12000 >> 11 = 5 px. It is
        // at least 1 px so scrolling never stalls.
        if ((scrollStep = 240 * timeDelta >> 11) < 1) {
            scrollStep = 1;
        }
        setClip(clipX, 0, clipWidth, 297);
        for (int i = 0; i < total; i++) {
            // keep the focused or highlighted item in view
            if (animationState == item + 9 && draggedItem == -1) {
                if (itemX < clipX) {
                    scrollDelta = -scrollStep;
                } else if (itemX + itemWidth - 3 > clipX + clipWidth) {
                    scrollDelta = scrollStep;
                }
            } else if (highlightActive && highlightedItem == item) {
                if (itemX < clipX) {
                    scrollDelta = -(scrollStep << 3);
                } else if (itemX + itemWidth - 3 > clipX + clipWidth) {
                    scrollDelta = scrollStep << 3;
                }
            }
            // The touch area is cut to the visible part of the slot. Slots fully outside the clip
            // have their area removed so hidden items cannot be hit.
            if (itemX + 3 + 1 > clipX && itemX < clipX + clipWidth) {
                int hitX = itemX > clipX ? itemX : clipX;
                addSpriteStatusArray(hitX, itemY - 17, itemX + 35 < clipX + clipWidth ? itemX + 35 - hitX : clipX + clipWidth - hitX, 35, item + 9);
            } else {
                clearSpriteFramesNotUseForIndex(item + 9, item + 9);
            }
            if (animationState == item + 9) {
                popupOriginX = itemX + 17;
                popupOriginY = itemY;
            }
            if (highlightActive && highlightedItem == item) {
                // The highlighted item blinks: lit for 300 of every 600 time units.
                drawButtonFrame(43, 44, itemX, itemY - 17, 35, highlightTime % 600 < 300);
            } else if (swapStep >= 0) {
                int swapTarget;
                // The swap alternates targets: swapFirst on even steps, swapSecond on odd ones.
                if ((swapTarget = swapStep % 2 == 0 ? swapFirst : swapSecond) == item) {
                    if (itemX < clipX) {
                        scrollDelta = -(scrollStep << 1);
                    } else if (itemX + itemWidth - 3 > clipX + clipWidth) {
                        scrollDelta = scrollStep << 1;
                    }
                }
                boolean highlighted = animationState == item + 9;
                if (swapTarget == item) {
                    highlighted = true;
                }
                drawButtonFrame(43, 44, itemX, itemY - 17, 35, highlighted);
            } else {
                boolean highlighted = false;
                // While dragging, the slot under the pointer lights up, but only if the pointer is
                // also inside the visible row.
                if (draggedItem != -1 && clipX <= pointerX && pointerX <= clipX + clipWidth && itemX <= pointerX && pointerX <= itemX + 35 && itemY - 17 <= pointerY
                        && pointerY <= itemY + 17) {
                    highlighted = true;
                } else if (draggedItem == -1 && animationState == item + 9) {
                    highlighted = true;
                }
                drawButtonFrame(43, 44, itemX, itemY - 17, 35, highlighted);
            }
            // The dragged item's icon leaves its slot and is drawn at the pointer instead.
            if (draggedItem != item && getStatusValue(item, 4) != -1) {
                drawFrame(getStatusValue(item, 4), itemX + 17, itemY, 3, 0);
            }
            if (swapStep >= 0 && !isChangeBackgroundImage && (swapStep % 2 == 0 ? swapFirst : swapSecond) == item) {
                // move the spark effect towards the current swap target
                int targetY = itemY - 17 + (itemWidth >> 1);
                int targetX = itemX + (itemWidth >> 1);
                // swapEffectX holds 4 fraction bits (x * 16), and -1 means the effect has not
                // started yet. Y jumps straight to the target row.
                if (swapEffectX == -1) {
                    swapEffectX = targetX << 4;
                    swapEffectY = targetY;
                } else if (swapEffectY != targetY) {
                    swapEffectY = targetY;
                }
                int distance = targetX - (swapEffectX >> 4);
                int speed;
                // The speed is in 1/16 px and at least 1 so the effect always moves.
                if ((speed = 2 * timeDelta) == 0) {
                    speed = 1;
                }
                swapEffectX += distance > 0 ? speed : -speed;
                // On arrival the effect snaps to the target, the swap moves to its next step and
                // the direction flips.
                if (distance >= 0 && targetX - (swapEffectX >> 4) < 0 || distance <= 0 && targetX - (swapEffectX >> 4) > 15) {
                    swapEffectX = targetX << 4;
                    swapStep++;
                    swapDirection = -swapDirection;
                }
                // Steps 0 to 6 make seven legs between the two items. After the last one the swap
                // ends and the bar switches to the game-over panel.
                if (swapStep > 6) {
                    swapStep = -1;
                    clearAllData();
                    showGameOver(true);
                } else {
                    int sparkX = swapEffectX >> 4;
                    int sparkY = swapEffectY;
                    for (int k = 0; k < 3; k++) {
                        // Particles form a ring of 150 entries of four ints (600 in all). The
                        // index wraps to 0 and new sparks overwrite the oldest.
                        int base = particleIndex << 2;
                        particles[base] = nextRandom() % 100 < 50 ? 16777215 : 65535;
                        particles[base + 1] = sparkX - 1 + nextRandom() % 2;
                        particles[base + 2] = sparkY - 1 + nextRandom() % 2;
                        particles[base + 3] = 256;
                        if (++particleIndex >= 150) {
                            particleIndex = 0;
                        }
                    }
                }
            }
            if ((item = findNextStatus(item, 1)) == -1) {
                break;
            }
            itemX += itemWidth;
        }
        // Particles are drawn only while a swap runs.
        if (swapStep >= 0) {
            graphics.setColor(16777215);
            // each particle: color, x, y, alpha
            for (int p = 0; p < 600; p += 4) {
                if (particles[p + 3] > 0) {
                    graphics.setColor(particles[p]);
                    graphics.fillArc(particles[p + 1], particles[p + 2], 4, 4, 0, 360);
                }
            }
        }
        setClip(0, 0, 240, 297);
        applyClip();
        if (draggedItem != -1 && dragVisible) {
            drawFrame(46, pointerX - 5, pointerY, 20, 0);
            drawFrame(getStatusValue(draggedItem, 4), pointerX + 10 - 8, pointerY + 21 - 8, 20, 0);
        }
        if (scrollDelta == 0) {
            // let the remaining scroll momentum run out
            if (scrollMomentum < 0) {
                scrollDelta = -scrollStep;
                // When the momentum crosses zero, the overshoot is taken off the last step, e.g.
                // momentum -3 with step 5 gives delta -3 and momentum 0.
                if ((scrollMomentum += scrollStep) > 0) {
                    scrollDelta += scrollMomentum;
                    scrollMomentum = 0;
                }
            } else if (scrollMomentum > 0) {
                scrollDelta = scrollStep;
                if ((scrollMomentum -= scrollStep) < 0) {
                    scrollDelta += scrollMomentum;
                    scrollMomentum = 0;
                }
            }
        } else {
            // Any forced scroll in this frame cancels the leftover momentum.
            scrollMomentum = 0;
        }
        scrollOffset += scrollDelta;
    }

    private static void drawOptionsPanel(int layer, int progress, int duration) {
        int centerX = 120;
        int centerY = 297 - bottomBarHeight >> 1;
        int width = popupWidth;
        int height = popupHeight;
        boolean settingsMenu;
        if (settingsMenu = menuMode == 1) {
            popupTitle = languageList[133];
        } else if (menuMode == 2) {
            popupTitle = languageList[132];
        }
        int titleHeight = getTitleHeight(10, 1024);
        int titleWidth;
        // A title wider than the panel minus 16 px of padding widens the panel to fit. Titles of
        // 224 px or more get the full panel, at least 240 wide. E.g. a 200 px title widens the
        // panel to 216.
        if ((titleWidth = measureTitleText(10, 1024, popupTitle)) > width - 16) {
            if (titleWidth < 224) {
                titleWidth = (width = titleWidth + 16) - 16;
            } else {
                if (width < 240) {
                    width = 240;
                }
                titleWidth = width;
            }
        }
        int closing;
        // While closing, progress runs backwards from 300.
        if ((closing = applyModifiers(0, 300, 300, true, 1)) > 0) {
            progress = 300 - closing;
            duration = 300;
        }
        if (duration != 0) {
            // grow the panel out of the item it was opened from
            if (progress < duration >> 4) {
                return;
            }
            width = width * progress / duration;
            height = height * progress / duration;
            titleWidth = titleWidth * progress / duration;
            titleHeight = titleHeight * progress / duration;
            // The centre moves linearly from the item's origin to the screen centre.
            centerX = popupOriginX + (120 - popupOriginX) * progress / duration;
            centerY = popupOriginY + (centerY - popupOriginY) * progress / duration;
        }
        int x = centerX - (width >> 1);
        int y = centerY - (height >> 1);
        drawSlider(10, x, y, width, height, titleWidth, titleHeight);
        int entryGroups = countEntries(1) + countEntries(0);
        int objectGroups = countObjects(0) + countObjects(1);
        // The text is drawn only once the panel is fully open.
        if (progress >= duration && (settingsMenu || menuMode == 2)) {
            drawWrappedText(1024, popupTitle, 17, x + width - titleWidth + 8, y + titleHeight - getFontHeight(1024), titleWidth - 16, 58878);
            int listY = y + titleHeight;
            int listHeight = height - titleHeight;
            listY += 9;
            listHeight -= 18;
            int iconX;
            int textX = (iconX = x + 7) + 17 + 7;
            int currentGroup = -1;
            int lineCount = (settingsMenu ? settingsLines : saveLines).length;
            int lineHeight = getFontHeight(1024);
            int groupGap;
            // The group gap is what remains of a 17 px row, never negative.
            if ((groupGap = 17 - getFontHeight(1024)) < 0) {
                groupGap = 0;
            }
            listViewHeight = listHeight;
            listContentHeight = lineCount * lineHeight;
            int groupCount = settingsMenu ? entryGroups : objectGroups;
            // Every group adds groupGap, and every group but the first adds 9 more. If all fits,
            // listScroll becomes half the negative slack, which centres the lines, e.g. 100 in 140
            // gives -20.
            if ((listContentHeight += groupCount * (groupGap + 9) - 9) <= listViewHeight) {
                listScroll = listContentHeight - listViewHeight >> 1;
                listContentHeight = listViewHeight;
            } else {
                int barX = x + width - 17 + 3;
                int barY = listY + 7;
                int barHeight = listHeight - 14;
                fillTiledArea(45, barX, barY, 3, barHeight, 0);
                restoreViewport();
                int scrollRange;
                // A zero range would divide by zero, so the thumb then stays at the top.
                if ((scrollRange = listContentHeight - listViewHeight) != 0) {
                    barY += barHeight * listScroll / scrollRange;
                }
                barX++;
                drawFrame(24, barX, barY, 3, 0);
            }
            setClip(0, listY, 240, listHeight);
            int lineY = listY - listScroll;
            int line = 0;
            // Drawing stops after the first line below the view.
            for (; line < lineCount && lineY <= listY + listHeight; lineY += lineHeight, line++) {
                String text;
                if (settingsMenu) {
                    text = settingsLines[line];
                } else {
                    text = saveLines[line];
                }
                // lines may start with "<group> " to open a new group
                int space;
                if ((space = text.indexOf(' ')) != -1) {
                    // Any line containing a space must start with a number, otherwise
                    // Integer.parseInt throws NumberFormatException.
                    int group = Integer.parseInt(text.substring(0, space));
                    text = text.substring(space + 1);
                    if (currentGroup != group) {
                        if (currentGroup != -1) {
                            lineY += (groupGap >> 1) + 9;
                        }
                        currentGroup = group;
                        drawFrame(19, iconX, lineY, 20, 0);
                        int stateIcon;
                        if (settingsMenu) {
                            stateIcon = readEntryField(group, 1) == 1 ? 20 : 21;
                        } else {
                            stateIcon = readObjectField(group, 1) == 1 ? 20 : 21;
                        }
                        // Only state 1 draws a mark, and icon 21 is never drawn.
                        if (stateIcon == 20) {
                            drawFrame(stateIcon, iconX + 8, lineY + 8, 3, 0);
                        }
                        lineY += groupGap >> 1;
                    }
                }
                if (!settingsMenu) {
                    // a trailing "(a/b)" is drawn in the highlight color
                    String suffix = text;
                    // Leaves suffix at the last '(', e.g. "Find (2/5)" gives "(2/5)".
                    for (int open = text.indexOf('('); open != -1; open = (suffix = suffix.substring(open))
                            .indexOf('(', 1)) {}
                    if (suffix.indexOf('(') < suffix.indexOf('/') && suffix.indexOf('/') < suffix.indexOf(')')) {
                        text = text.substring(0, text.length() - suffix.length());
                        graphics.setColor(58878);
                        drawTextAligned(1024, suffix, textX + measureText(1024, text), lineY, 20);
                    }
                }
                graphics.setColor(16777215);
                drawTextAligned(1024, text, textX, lineY, 20);
            }
            restoreViewport();
        }
    }

    private static void drawInfoPanel(int progress, int phase) {
        if (progress != 0 && currentSelectedChapter != -1) {
            int centerX = 120;
            int centerY = 297 - bottomBarHeight >> 1;
            String title = languageList[(isEndingMap ? 125 : 126) % 65388];
            int titleHeight = getTitleHeight(10, 1024);
            int titleWidth = measureTitleText(10, 1024, title);
            int width = 195;
            int height = 148;
            int image = getStatusValue(getStatusArrayIndexByTeamIndex(currentSelectedChapter), 4);
            int lineHeight;
            int gap = lineHeight = getFontHeight(1024);
            int headerHeight = lineHeight * headerLines.length;
            int imageHeight = image != -1 ? getImageHeight(image) : 0;
            int bodyHeight = lineHeight * bodyLines.length;
            int upperHeight;
            int totalHeight;
            // The height counts header, image and body plus four line-high gaps. Above 148 px the
            // gaps shrink to a quarter line, e.g. 16 becomes 4.
            if ((totalHeight = (upperHeight = headerHeight + imageHeight + (lineHeight << 1)) + bodyHeight + (lineHeight << 1)) > 148) {
                gap = lineHeight >> 2;
                totalHeight = (upperHeight = headerHeight + imageHeight + (gap << 1)) + bodyHeight + (gap << 1);
            }
            // The panel grows by at most three lines to fit.
            for (int k = 0; k < 3; k++) {
                if (totalHeight > height) {
                    height += lineHeight;
                }
            }
            int panelTop;
            // A top above the screen is taken off the height so the frame starts on screen.
            if ((panelTop = centerY - (height >> 1) - titleHeight) < 0) {
                height += panelTop;
            }
            // Overflowing text gets 17 px more width for the scroll bar.
            if (totalHeight > height) {
                width += 17;
            }
            if (titleWidth > width - 16) {
                if (titleWidth < 224) {
                    titleWidth = (width = titleWidth + 16) - 16;
                } else {
                    if (width < 240) {
                        width = 240;
                    }
                    titleWidth = width;
                }
            }
            int closing;
            // Closing runs progress backwards from 300 over 400 time units.
            if ((closing = applyModifiers(0, 300, 400, true, 1)) > 0) {
                progress = 300 - closing;
            }
            // Below 18 of 300 nothing is drawn.
            if (progress < 18) {
                return;
            }
            int scaledWidth = width * progress / 300;
            int scaledHeight = height * progress / 300;
            int scaledTitleHeight = titleHeight * progress / 300;
            int scaledTitleWidth = titleWidth * progress / 300;
            // An ending-map panel stays centred. Others grow out of the focused item.
            if (!isEndingMap) {
                centerX = popupOriginX + (120 - popupOriginX) * progress / 300;
                centerY = popupOriginY + (centerY - popupOriginY) * progress / 300;
            }
            int x = centerX - (scaledWidth >> 1);
            int frameY = centerY - (scaledHeight >> 1) - scaledTitleHeight;
            int frameHeight = scaledHeight + scaledTitleHeight;
            if (frameY < 0) {
                frameY = 0;
            }
            drawSlider(10, x, frameY, scaledWidth, frameHeight, scaledTitleWidth, scaledTitleHeight);
            int contentY = frameY + scaledTitleHeight;
            int contentHeight = frameHeight - scaledTitleHeight;
            if (progress == 300) {
                drawWrappedText(1024, title, 17, x + scaledWidth - scaledTitleWidth + 8, contentY - getFontHeight(1024), scaledTitleWidth - 16, 58878);
                if (totalHeight <= contentHeight) {
                    contentY += contentHeight - totalHeight >> 1;
                }
                int textX = x + (scaledWidth >> 1);
                // A full gap is used when everything fits, half a gap when the body scrolls.
                int lineY = contentY + (gap >> (totalHeight <= contentHeight ? 0 : 1));
                graphics.setColor(16777215);
                for (int k = 0; k < headerLines.length; k++) {
                    drawTextAligned(1024, headerLines[k], textX, lineY, 17);
                    lineY += lineHeight;
                }
                int imageY = lineY + gap;
                if (image != -1) {
                    // The 35 px slot frame is centred vertically on the image.
                    int imageFrameY = imageY + (imageHeight - 35 >> 1);
                    int imageFrameX = textX - 17;
                    drawButtonFrame(43, 43, imageFrameX, imageFrameY, 35, false);
                    drawFrame(image, textX, imageY, 17, 0);
                }
                int bodyY = imageY + (imageHeight + gap);
                if (totalHeight > contentHeight) {
                    // the body text does not fit: add a scroll bar next to it
                    textX -= 7;
                    int maxLineWidth = 0;
                    for (int k = 0; k < bodyLines.length; k++) {
                        int lineWidth;
                        if ((lineWidth = measureText(1024, bodyLines[k])) > maxLineWidth) {
                            maxLineWidth = lineWidth;
                        }
                    }
                    // The bar sits just right of the widest body line.
                    int barX = textX + (maxLineWidth + 7 + 8 >> 1);
                    int barY = bodyY + gap;
                    int barHeight;
                    // The bar spans the space below the upper part minus four gaps, and the view
                    // adds two gaps back. infoScrollMax is the body height that does not fit.
                    int bodyViewHeight = (barHeight = contentHeight - upperHeight - (gap << 2)) + (gap << 1);
                    infoScrollMax = bodyHeight - bodyViewHeight;
                    fillTiledArea(45, barX, barY, 3, barHeight, 0);
                    restoreViewport();
                    drawFrame(24, barX + 1, barY + infoScroll * barHeight / infoScrollMax, 3, 0);
                    if (infoScrollShown == 0) {
                        infoScrollShown = 1;
                    }
                    setClip(x, bodyY, scaledWidth, bodyViewHeight);
                }
                graphics.setColor(16777215);
                for (int k = 0; k < bodyLines.length; k++) {
                    // Lines move up by infoScroll, and the clip set above hides those outside the
                    // view.
                    drawTextAligned(1024, bodyLines[k], textX, bodyY - infoScroll, 17);
                    bodyY += lineHeight;
                }
                restoreViewport();
            }
        }
    }
}
