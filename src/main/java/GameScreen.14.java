import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;

    private static ByteReader palette2;

    private static int[] argbBuffer;

    private static int counter;

    private static byte[] iendTag = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static int bufferIndex;

    private static int lineHeight;

    private static Image[] images = new Image[290];

    private static Image[] frameImages = new Image[67];

    private static boolean[] keyStates;

    private static int clipY;

    private static int frameDelta;

    private static int blinkStartMs;

    private static int clipY2;

    private static String[] labels = new String[386];

    private static boolean[] flags = new boolean[110];

    private static Graphics graphics;

    private static Graphics backGraphics;

    public static boolean running;

    private static boolean soundOn;

    private static boolean animating;

    private static boolean dirty4;

    private static int gameState;

    private static int nextPhase;

    private static int cursorY2;

    private static Sprite[] sprites;

    private static Particle[] particles;

    private static String currentSceneName;

    private static ChapterInfo[] chapters;

    private static Random random;

    private static boolean dirty;

    private static boolean expanding;

    private static int clipIndex;

    private static int cameraX2;

    private static int levelWidth;

    private static int scrollPosition;

    private static String[] lines;

    private static int boxHeight2;

    private static int boxWidth;

    private static int boxX2;

    private static int boxY2;

    private static int[] animationData;

    private static int animFrame3;

    private static int typingOffset;

    private static int[] animTimers;

    private static int closingTimer;

    private static int idleTimer2;

    private static boolean isLooping;

    private static int[] animIndices;

    private static int[] colorB;

    private static int animDuration2;

    private static boolean isReversed;

    private static boolean animStarted;

    private static int animId;

    private static boolean animFinished;

    private static boolean faceRight;

    private static int[] barHeights;

    private static int[] barTargets;

    private static int animStep;

    private static int animPrevStep;

    private static int charEnd;

    private static int[] cellGs;

    private static int gridIndex;

    private static int boardType;

    private static int commandStep;

    private static int[] cellData;

    private static int dragItem;

    private static int dragItemKind;

    private static int activeUnit;

    private static int dialogHeightOffset;

    private static String[] labelTable;

    private static String[] bankNames;

    private static String[] footerTable;

    /**
     * Reads two big-endian ints and two flag bytes; any read past the data yields -1.
     */
    private static boolean loadAnimation(int[] animWords) {
        byte[] bytes;

        // Only a missing record gives false; an exception during parsing is swallowed and still
        // returns true.
        if ((bytes = readRecord("nciDia")) == null)
            return false;

        try {
            ByteReader source = wrapBytes(bytes);
            palette2 = source;
            // big-endian ints and single bytes, -1 once the record runs out
            animId = (source.position += 4) > palette2.limit && !refill(palette2, 4) ? -1
                    : palette2.data[palette2.position - 4] << 24 | (palette2.data[palette2.position - 3] & 0xff) << 16
                    | (palette2.data[palette2.position - 2] & 0xff) << 8 | palette2.data[palette2.position - 1] & 0xff;
            int frameSize = (palette2.position += 4) > palette2.limit && !refill(palette2, 4) ? -1
                    : palette2.data[palette2.position - 4] << 24 | (palette2.data[palette2.position - 3] & 0xff) << 16
                    | (palette2.data[palette2.position - 2] & 0xff) << 8 | palette2.data[palette2.position - 1] & 0xff;
            boolean looping = (++palette2.position > palette2.limit && !refill(palette2, 1) ? (byte) -1
                    : palette2.data[palette2.position - 1]) != 0;
            parseAnimation(animWords, animId, frameSize, looping, true,
                    (++palette2.position > palette2.limit && !refill(palette2, 1) ? (byte) -1
                            : palette2.data[palette2.position - 1]) != 0);
            palette2 = closeReader(palette2);

        } catch (Exception e) {
        }

        return true;
    }

    private static boolean advanceScript(boolean advance) {
        int savedFrame;
        boolean inText;

        savedFrame = animFrame3;

        // A text entry whose line runs past charEnd is paged: the next call shows the rest from
        // charEnd instead of moving to the next entry.
        if (inText = advance && animationData[animFrame3] != -16777203
                && animationData[animFrame3] != -16777202) {
            if (charEnd < currentLine(false).length())
                animPrevStep = charEnd;
            else {
                inText = false;
                animPrevStep = 0;
            }

        } else
            animPrevStep = 0;

        // Stops at the next text or label entry; advance lets exactly one such entry be stepped
        // over, since consuming it clears advance.
        while (!inText && animFrame3 < animationData.length &&
                (animationData[animFrame3] < -16777206 ||
                        animationData[animFrame3] > -16777202 || advance))
            switch (animationData[animFrame3]) {
                case -16777208:
                case -16777207:
                    int i = animationData[animFrame3] == -16777208 ? 0 : 1;
                    animIndices[2 + i] = animIndices[i];
                    colorB[2 + i] = colorB[i];
                    animIndices[i] = animationData[animFrame3 + 1];
                    colorB[i] = animationData[animFrame3 + 2];

                    if (animIndices[i] != animIndices[2 + i])
                        animTimers[i] = 300;

                    animFrame3 += 3;
                    break;
                case -16777206:
                case -16777205:
                case -16777204:
                    advance = false;
                    // The word after this opcode holds the variant count shifted left by one, with
                    // the side in its low bit, so 7 means three variants on the right side and
                    // skips 2 + 3 words.
                    animFrame3 += 2 + (animationData[animFrame3 + 1] >> 1);
                    break;
                case -16777203:
                case -16777202:
                    advance = false;
                    animFrame3 += 2;
                    break;
                case -16777201:
                    animFinished = true;
                    faceRight = animationData[animFrame3 + 1] != 0;
                    animStep = 250;
                    animFrame3 += 2;
                    break;
                case -16777200:
                    animFinished = false;
                    animStep = 1;
                    animFrame3 += 1;
                    break;
                default:
                    break;
            }

        if (animFrame3 < animationData.length) {
            layoutText(true);
            return true;
        } else {
            // At the end of the script the position is restored, so the last entry stays readable,
            // and the record is deleted.
            animFrame3 = savedFrame;
            deleteRecord("nciDia");
            return false;
        }
    }

    private static String currentLine(boolean labelOnly) {
        if (labelOnly) {
            // The % 65388 applies to every label index here.
            return labels[(animationData[animFrame3] == -16777203 ? 136 : 137) % 65388];
        } else
            return new StringBuffer()
                    .append(animDuration2 != -1 && isRightSide() == isReversed
                            ? new StringBuffer()
                                    .append(labels[animDuration2 % 65388])
                                    .append(" ") // name + " "
                                    .toString()
                            : "")
                    .append(labels[animationData[animFrame3 + 2 + typingOffset] % 65388])
                    .toString();
    }

    private static void layoutText(boolean randomizeOffset) {
        boolean isReverseAction, forceReplace, hasScrollbar;

        isReverseAction = animationData[animFrame3] == -16777203 ||
                animationData[animFrame3] == -16777202;
        forceReplace = animationData[animFrame3] == -16777204 || isReverseAction;
        hasScrollbar = cameraX2 > 0;
        int panelWidth = getImageWidth(getAnchorHeight());
        int fontHeight = getFontHeight(1024);
        // boxHeight2 is first the wrap width and later the box width; boxWidth is the box height.
        boxHeight2 = (hasScrollbar ? levelWidth : 240) - 3 - 1;
        boxWidth = panelWidth + (fontHeight << 2) + (fontHeight >> 1) + 1;

        if (randomizeOffset && !isReverseAction && animPrevStep == 0)
            typingOffset = nextRandom() % (animationData[1 + animFrame3] >> 1);

        boolean rightSide = isRightSide();
        boolean noSpeaker = animIndices[rightSide ? 0 : 1] == -1;
        // The "|" line separates the speaker name from the body; drawing and reading time both
        // look for it.
        String header = new StringBuffer()
                .append(noSpeaker ? ""
                        : new StringBuffer()
                                .append(labels[getCacheValue(animIndices[rightSide ? 0 : 1], -1, 3) % 65388])
                                .append("\n").toString())
                .append("|\n").toString();

        String text;
        charEnd = (text = currentLine(isReverseAction)).length();
        clearStrings(lines);
        lines = null;

        String resizedText;
        boolean tooLong;
        do {
            resizedText = new StringBuffer()
                    .append(header)
                    .append(text.substring(animPrevStep, charEnd))
                    .toString();
            lines = null;
            lines = wrapText(resizedText, boxHeight2 - (panelWidth << (forceReplace ? 1 : 0)), 1024, -1);
            // more than five lines: cut the text at a sentence end or a comma
            if (tooLong = !noSpeaker && lines.length > 5) {
                int v8 = -1;

                for (int i = (-2 + charEnd); i > animPrevStep; --i) {
                    char tmpChar;
                    if ((tmpChar = text.charAt(i)) == '\n' ||
                            (tmpChar == '.' || tmpChar == '?' || tmpChar == '!') &&
                                    text.charAt(1 + i) == ' ') {
                        v8 = i;
                        break;
                    }
                }

                if (v8 != -1) {
                    charEnd = v8 + 1;
                } else {
                    // 44 is a comma; when none lies after animPrevStep the text is kept whole,
                    // even past five lines.
                    v8 = text.lastIndexOf(44, -2 + charEnd);
                    if (v8 != -1 && v8 > animPrevStep) {
                        charEnd = v8 + 1;
                        continue;
                    }
                    tooLong = false;
                }
            }
        } while (tooLong);

        int tempLines = lines.length;
        lines = null;
        // Wrapped again with the final line count once the cut point is settled.
        lines = wrapText(resizedText, boxHeight2 - (panelWidth << (forceReplace ? 1 : 0)), 1024, tempLines);

        char c;
        // The next page must not start with the space or newline at the cut.
        if (charEnd < text.length() && ((c = text.charAt(charEnd)) == ' ' || c == '\n'))
            charEnd++;

        int speakerWidth = 0;
        for (int i = 0; i < lines.length; i++) {
            int v10;
            if ((v10 = measureText(1024, lines[i])) > speakerWidth)
                speakerWidth = v10;
        }

        boxHeight2 = (panelWidth << (forceReplace ? 1 : 0)) + speakerWidth;
        if (!noSpeaker) {
            boxX2 = 1;
            if (hasScrollbar)
                boxX2 += cameraX2;

            int nextTextX2 = computeTextX(rightSide);
            int boxOtherSide;
            if (rightSide) {
                boxOtherSide = nextTextX2 + getImageWidth(getAnchorHeight() + 3) - boxX2 + panelWidth;
            } else {
                boxOtherSide = 240 - boxX2 - nextTextX2 + panelWidth;
                boxX2 = 240 - boxX2 - boxHeight2;
            }

            if (boxHeight2 < boxOtherSide) {
                boxHeight2 = boxOtherSide;
                if (!rightSide)
                    boxX2 = 239 - boxHeight2 - (hasScrollbar ? cameraX2 : 0);
            }
            boxY2 = 297 - dialogHeightOffset - (boxWidth > 112 ? 0 : 1) - boxWidth;
        }

        if (lines.length <= 5) {
            int prevDialogWidth = boxWidth;
            boxWidth = panelWidth + fontHeight * (lines.length - 1) + 1;

            if (!noSpeaker && prevDialogWidth > 112)
                boxY2 = 297 - dialogHeightOffset - prevDialogWidth + (fontHeight >> 1);
        }

        if (noSpeaker) {
            // Shifts bind looser than minus, so this is (240 - boxHeight2) >> 1; a 100 px box
            // starts at 70.
            boxX2 = 240 - boxHeight2 >> 1;
            boxY2 = 297 - boxWidth >> 1;
        }

        if (randomizeOffset)
            closingTimer = 250;

        int v14 = boxWidth - panelWidth;
        int v15;
        if ((v15 = (lines.length - 1) * fontHeight + 1) < v14) {
            // Precedence gives ((v15 - v14) >> 1) << 8: a negative 8.8 offset that centres short
            // text, e.g. 41 px of text in 61 px gives -2560.
            scrollPosition = v15 - v14 >> 1 << 8;
        } else
            scrollPosition = 0;

        if (animFinished) {
            barHeights = null;
            barTargets = null;
            int barCount;
            // One bar per 6 px column of the side panel, plus three, with height equal to target
            // to start.
            barHeights = new int[barCount = getPanelWidth() / 6 + 3];
            barTargets = new int[barCount];
            for (int i = 0; i < barCount; i++) {
                barTargets[i] = nextRandom() % 608256;
                barHeights[i] = barTargets[i];
            }
        }
    }

    private static int getTopPadding() {
        if (cameraX2 > 0)
            return 3 + cameraX2;
        return 0;
    }

    private static int computeTextX(boolean flipped) {
        int tmpFaceWidth = getImageWidth(getAnchorHeight() + 3);
        int tmpW = getCacheValue(animIndices[flipped ? 0 : 1], -1, 2);
        int offset = getTopPadding() + (getImageWidth(tmpW) - tmpFaceWidth >> 1);
        if (flipped)
            return offset;
        return 240 - offset - tmpFaceWidth;
    }

    private static boolean isRightSide() {
        return (animationData[1 + animFrame3] & 1) != 0;
    }

    private static boolean isShifting() {
        return animTimers[0] != 0 || animTimers[1] != 0;
    }

    private static boolean isAnimating2() {
        return isShifting() || closingTimer != 0;
    }

    private static boolean updateShift() {
        for (int i = 0; i < 2; i++) {
            if (animTimers[i] > 0) {
                // A fresh timer of 300 drops by only 1 on its first frame, so the slide starts
                // from its full offset however long that frame was.
                animTimers[i] -= animTimers[i] == 300 ? 1 : frameDelta;
                if (animTimers[i] < 0)
                    animTimers[i] = 0;
            }
        }
        return isShifting();
    }

    private static boolean updateFrame2() {
        if (scaleByModifier(1) != 1)
            return true;

        if (animFinished) {
            // v1 is false only while a settled, open page on faceRight's side is on show; it then
            // turns true once idleTimer2 passes 64 ms per body character, at least 500 ms.
            boolean v1 = (animStep == 0 && idleTimer2 != 0 && closingTimer == 0
                    && isRightSide() == faceRight
                    && animationData[animFrame3] != -16777203
                    && animationData[animFrame3] != -16777202) ? false
                            : true;

            if (v1 == false) {
                int v2 = 0;
                boolean v3 = false;
                for (int i = 0; i < lines.length; i++) {
                    if (v3) {
                        // Only characters after the "|" separator count, so the speaker name adds
                        // no time.
                        v2 += lines[i].length();
                    } else
                        v3 = lines[i].equals("|");
                }

                int v4;
                if ((v4 = v2 << 6) < 500)
                    v4 = 500;

                v1 = idleTimer2 > v4;
            }

            for (int i = 0; i < barHeights.length; i++) {
                int v7 = barTargets[i] >= barHeights[i] ? 1 : -1;
                // Heights are 16.16 fixed point; the speed is four times higher while v1 is false
                // or the bar is above 608256, which is about 9 px.
                barHeights[i] += frameDelta * 297 * v7 * ((nextRandom() & 7) + 9)
                        << (v1 && barHeights[i] < 608256 ? 0 : 2);

                // Multiplying both sides by the direction catches the target whether the bar was
                // rising or falling; it snaps and picks a new target.
                if (barHeights[i] * v7 >= barTargets[i] * v7) {
                    barHeights[i] = barTargets[i];
                    // Quiet targets stay under 9 px; otherwise they fall between 18 and about 74
                    // px.
                    barTargets[i] = v1 ? nextRandom() % 608256
                            : 1216512 + nextRandom() % 3649536;
                }
            }
        }

        // closingTimer runs 250 down to 0 while opening, 0 while open, -1 to -250 while closing;
        // passing -250 fetches the next entry, whose layout resets it to 250.
        if (closingTimer < 0 && closingTimer >= -250 && (closingTimer -= frameDelta) < -250
                && !advanceScript(true)) {
            // With no entry left, looping moves both portraits to the outgoing slots so they slide
            // out before the scene ends.
            if (isLooping) {
                for (int i = 0; i < 2; i++) {
                    animIndices[2 + i] = animIndices[i];
                    animIndices[i] = -1;
                    animTimers[i] = 300;
                }
                if (animFinished) {
                    animFinished = false;
                    animStep = 1;
                }
            } else if (!isShifting())
                return false;
        }

        if (animStep != 0 && (animStep += frameDelta * (animFinished ? -1 : 1)) < 0)
            animStep = 0;

        boolean v8 = updateShift();

        if (closingTimer < -250 && v8 == false)
            return false;

        boolean isTalkingScene = animationData[animFrame3] == -16777203
                || animationData[animFrame3] == -16777202;

        if (closingTimer > 0 && !v8 && (closingTimer -= frameDelta) <= 0) {
            closingTimer = 0;
            idleTimer2 = 1;

            if (isTalkingScene)
                playSound(17, 128, 1);
        }

        if (isAnimating2())
            return true;

        if (idleTimer2 > 0) {
            if (isTalkingScene) {
                // Label entries page on by themselves after 1500 ms plus 125 ms per extra line.
                if (idleTimer2 > 1500 + (-1 + lines.length) * 125) {
                    animStarted = true;
                }
            }

            idleTimer2 += frameDelta;
        }

        int v10 = boxWidth - getImageHeight(getAnchorHeight());
        int v11 = 1 + getFontHeight(1024) * (-1 + lines.length);

        scrollPosition = clampScroll(v10, v11, scrollPosition);

        if (animStarted) {
            animStarted = false;
            // Pages down by one view height, floored to whole lines, e.g. view 61 and font 13 move
            // 52 px; at the bottom the box starts closing instead.
            if (v11 > v10 && scrollPosition < (v11 - v10) << 8) {
                int v12 = getFontHeight(1024);
                scrollPosition += v10 << 8;
                scrollPosition = scrollPosition - (scrollPosition % (v12 << 8));
                scrollPosition = clamp(scrollPosition, 0, (v11 - v10) << 8);
            } else
                closingTimer = -1;
        }
        return true;
    }

    private static int clampScroll(int v10, int v11, int scrollPosition) {
        if (v11 > v10 && (isKeyHeld(131072) || isKeyHeld(131074))) {
            // Scroll is in 1/256 px, so frameDelta 40 moves 5 px.
            scrollPosition += (frameDelta << 5) * (isKeyHeld(131072) ? -1 : 1);
            scrollPosition = clamp(scrollPosition, 0, (v11 - v10) << 8);
        }
        return scrollPosition;
    }

    private static void drawSlot(int slot, boolean transitionVisuals) {
        if (animIndices[slot] == -1)
            return;

        int sceneValue = getCacheValue(animIndices[slot], -1, 2);
        int s1 = getImageWidth(sceneValue);
        boolean isSecond = slot >= 2;
        int v6 = slot - (isSecond ? 2 : 0);
        boolean isFirst = v6 == 0;
        int tmpFaceHeight = getTopPadding();

        boolean flapAppear = cameraX2 > 0;
        if (flapAppear) {
            // Portraits are clipped to the scrolled area and the viewport restored afterwards.
            saveViewport();
            setClipRect(cameraX2, 0, levelWidth, 297);
        }

        int v8 = isFirst ? tmpFaceHeight : 240 - tmpFaceHeight - s1;

        if (animTimers[v6] > 0) {
            int v10 = (flapAppear ? cameraX2 : 0) +
                    (isFirst ? -s1 : (flapAppear ? levelWidth : 240));
            int v11 = isFirst ? (v8 - v10) : (v10 - v8);
            int v12 = (v11 * animTimers[v6]) / 300;

            // The incoming portrait moves from off screen to its place as the timer falls to 0;
            // the outgoing one in slot 2 or 3 moves the opposite way.
            v8 = isFirst ? (v10 + (isSecond ? v12 : (-v12 + v11))) : (v8 + (isSecond ? (-v12 + v11) : v12));
        }

        int v14 = animIndices[slot];
        int v15 = 282;
        int v16 = v8;
        int v17 = v14;
        if (v17 != -1)
            drawFrame(getCacheValue(v17, -1, 2), v16, v15, 36, 0);

        if (flapAppear)
            restoreViewport();
    }

    private static int getAnchorHeight() {
        return animationData[animFrame3] == -16777206 ? 10
                : (animationData[animFrame3] == -16777205 ? 33 : 27);
    }

    private static int getPanelWidth() {
        int sceneIndex = animIndices[faceRight ? 0 : 1];
        if (sceneIndex == -1)
            sceneIndex = animIndices[faceRight ? 2 : 3];

        // With neither the current nor the outgoing portrait present this is -9 + 6 = -3.
        int width = sceneIndex != -1 ? getImageWidth(getCacheValue(sceneIndex, -1, 2)) : -9;
        return width + 6;
    }

    private static void paintTransition() {
        // animStep 250 gives a zero-width panel and 0 a full one; it counts down while
        // animFinished and up afterwards.
        if (animFinished || animStep > 0 && animStep < 250) {
            int width = getPanelWidth() * (250 - animStep) / 250;
            int offset = getTopPadding() - 3;
            if (!faceRight)
                offset = 240 - offset - width;

            drawGradientRect(offset, 0, width, 148, 0, 4682666, 37);
            drawGradientRect(offset, 148, width, 149, 4682666, 0, 37);
            setClipRect(offset, 0, width, 297);
            graphics.setColor(4292006);
            int left = offset;
            int right = offset + width;
            offset -= 3;
            do {
                // Grid lines every 6 px, every fifth one 2 px wide.
                graphics.fillRect(offset, 0, offset % 30 < 6 ? 2 : 1, 297);
                offset += 6;
            } while (offset < right);

            int row = 3;
            do {
                graphics.fillRect(left, row, width, row % 30 < 6 ? 2 : 1);
                row += 6;
            } while (row < 297);

            int i = 0;
            for (int barX = left - 3 + 1; i < barHeights.length && barX < right; barX += 6, i++) {
                int v4;
                int v5;
                // Fewer gradient steps for short bars, never fewer than one.
                if ((v5 = (v4 = barHeights[i] >> 16) / (v4 > 15 ? 3 : (v4 > 8 ? 2 : 1))) == 0)
                    v5 = 1;
                drawGradientRect(barX, 148 - v4, 5, v4, 6211583, 750816, v5);
                drawGradientRect(barX, 148, 5, v4, 750816, 6211583, v5);
            }

            setClipRect(0, 0, 240, 297);

            int v7;
            int v8 = v7 = left + (faceRight ? width : 0);
            int v9 = 12697027;
            int v1 = 297;
            int v10 = v7;
            int v11 = 0;
            int v12 = v8;
            // edge line, darker towards the outside
            for (int k = 2; k > 0; k--) {
                if (k != 0) {
                    int v14 = 0;
                    for (int j = 0; j < 3; j++) {
                        int v15;
                        if ((v15 = ((v9 >> (j << 3)) & 255) -
                                (k - 1) * 20) < 0)
                            v15 = 0;
                        v14 |= (v15 << (j << 3));
                    }
                    graphics.setColor(v14);
                } else {
                    graphics.setColor(v9);
                }
                for (int j = -k; j < k; j++) {
                    for (int m = -k; m < k; m++) {
                        graphics.drawLine(v12 + j, m + 0, v10 + j, m + 297);
                    }
                }
            }
        }

        boolean rightSide = isRightSide();
        boolean v2 = animationData[animFrame3] == -16777203
                || animationData[animFrame3] == -16777202;

        // The side not speaking and any outgoing portraits draw first, so the speaker's portrait
        // ends up on top.
        int v3 = rightSide ? 1 : 0;
        int v4 = rightSide ? 0 : 1;
        if (animTimers[v3] > 0) {
            drawSlot(2 + v3, false);
        }
        drawSlot(v3, false);
        if (animTimers[v4] > 0) {
            drawSlot(2 + v4, false);
        }
        // Read before drawing the speaker slot; an empty speaker slot centres the box.
        boolean v5 = animIndices[v4] == -1;
        drawSlot(v4, false);

        int anchor;
        int v6 = getImageHeight(anchor = getAnchorHeight());
        int v7;
        if ((v7 = 250 - absolute(closingTimer)) > 250)
            return;
        if ((v7 = scaleByModifier(v7)) <= 0)
            return;

        int v8 = v6 << 1;
        int v9 = v6 << 1;
        // The box grows from twice the panel image height to full size, e.g. 16 + 100 * 125 / 250
        // = 66 halfway to a width of 116.
        int v10 = v8 + (((boxHeight2 - v8) * v7) / 250);
        int v11 = v9 + (((boxWidth - v9) * v7) / 250);
        int v12;
        int v13;
        if (v5) {
            v12 = boxX2 + (boxHeight2 - v10 >> 1);
            v13 = boxY2 + (boxWidth - v11 >> 1);
        } else {
            v12 = boxX2 + (rightSide ? 0 : boxHeight2 - v10);
            v13 = boxY2;
        }
        int v14 = v12;
        int v15 = v13;

        drawPanel(anchor, v14, v15, v10, v11, !v2 & !v5, rightSide, 0);
        if (animationData[animFrame3] == -16777204 || v2) {
            int v16 = v6 >> 2;
            drawFrame(32, v14 + v16, v15 + v16, 20, 0);
            drawFrame(31, v14 + v10 - v16, v15 + v16, 24, 0);
        }

        // Text is drawn only once the box is fully open.
        if (v7 != 250)
            return;
        int v20 = v15 + (v6 >> 1);
        setClipRect(v14, v20, v10, v11 - v6);
        drawLines(v14 + (v10 >> 1), v20 - (scrollPosition >> 8), lines, 1024, 1024,
                idleTimer2, 16777215, 58878);

    }

    private static void drawLines(int x, int y, String[] text, int anchor, int vertical, int loopCount,
            int fromColor, int toColor) {
        boolean writeMode = fromColor == toColor;
        for (int i = 0; i < text.length; i++) {
            // Lines before "|" draw in toColor, the "|" line is hidden, and later lines draw in
            // fromColor; with equal colors every line, "|" included, draws in one color.
            if (writeMode || !(writeMode = text[i].equals("|"))) {
                int alpha;
                // Line i fades in between i*125 and (i+1)*125 ms, e.g. loopCount 200 and i 1 give
                // alpha 153 of 256; the first unstarted line ends the whole draw.
                if ((alpha = (loopCount - i * 125 << 8) / 125) <= 0)
                    return;
                if (alpha > 256)
                    alpha = 256;
                int color = 0;
                for (int j = 0; j < 3; j++) {
                    color |= clamp(((writeMode ? fromColor : toColor) >> (j << 3) & 0xff) * alpha >> 8, 0,
                            255) << (j << 3);
                }

                graphics.setColor(color);
                drawTextAligned(anchor, text[i], x, y, 17);
                y += getFontHeight(vertical);
            }
        }
    }

    private static void clearGrid() {
        // Assumes cellGs holds at least 600 entries.
        for (int i = 0; i < 600; i += 4) {
            cellGs[i] = 0;
            cellGs[1 + i] = 0;
            cellGs[2 + i] = 0;
            cellGs[3 + i] = 0;
        }

        gridIndex = 0;
    }

    private static void setPhase(int phase) {
        boardType = phase;
        commandStep = 0;
        switch (boardType) {
            case 0:
                dragItem = -1;
                dragItemKind = -1;
                frameImages[66] = null;
                return;

            case 1:
                activeUnit = 1;
                // Kinds at or below -4096 stand for shape -4096 - kind; it is drawn once into
                // frame image 66 and the kind replaced by 66, so it is not redrawn.
                if (dragItemKind <= -4096) {
                    int v1 = getWidth2(-4096 - dragItemKind);
                    int v2 = getHeight2(-4096 - dragItemKind);
                    createFrameImage(66, v1, v2);
                    selectDrawTarget(66);
                    clipIndex = 66;
                    setClipRect(0, 0, v1, v2);
                    drawShape(-4096 - dragItemKind, 0, 0);
                    // The back-buffer target must be restored after drawing into image 66.
                    graphics = backGraphics;
                    clipIndex = -1;
                    dragItemKind = 66;
                }
                break;

            default:
                break;
        }
    }

    private static int getGlyphOffset(int glyph) {
        // Cell types outside 0 to 3 leave the glyph unchanged.
        switch (cellData[glyph]) {
            case 0:
                glyph += 15;
                break;
            case 1:
                glyph += 14;
                break;
            case 2:
                glyph += 18;
                break;
            case 3:
                glyph += 15;
                break;
        }

        return glyph;
    }

}
