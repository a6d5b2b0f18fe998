import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static ByteReader reader;

    private static ByteReader palette2;

    private static int[] intData;

    private static int pngOffset;

    private static byte[] iendTag = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static int pngLength;

    private static int counter;

    private static int lineHeight;

    private static int frameDelta;

    private static byte[] flagBytes;

    private static String[] labels = new String[386];

    private static int frameCounter = 0;

    private static Graphics graphics;

    private static Graphics backGraphics;

    private static boolean soundOn;

    private static int[] itemIds = new int[11];

    private static int itemKind;

    private static int nextPhase;

    private static int fadeLevel;

    private static int borderLeft;

    private static int alphaCounter;

    private static int anchorY;

    private static int anchorX;

    private static short[] comboCosts = new short[220];

    private static boolean catalogInitialized;

    private static int[] catalogMeta;

    private static int[] catalogTable;

    private static boolean exitRequested;

    private static int exitCode;

    private static boolean attacking;

    private static boolean autoPlaying;

    private static int[] selectedSlots;

    private static int[] animIndices;

    private static int dialogHeightOffset;

    private static boolean isLoopRunning;

    private static boolean actionPending;

    private static int boxHeight3;

    private static int clipRight;

    private static int camPos;

    private static int camTarget;

    private static int facingIndex;

    private static boolean moveDone;

    private static boolean hasExtra;

    private static int cooldown;

    private static int cooldown2;

    private static boolean runningFlag;

    private static int editCursor;

    private static int entryIndex;

    private static int state;

    private static int prevState;

    private static int eventType;

    private static int variant;

    private static int iconMode;

    private static boolean isRandomized;

    private static int[] eventData;

    private static int tokenCount;

    private static int nextIdx;

    private static int altIdx;

    private static int bonusCount;

    private static int preItemId;

    private static int postItemId;

    private static int altItemIdx;

    private static int timerIdx;

    private static int[] stepList;

    private static int currentPage;

    private static int choiceCount;

    private static int startIdx;

    private static int[] slotTypes;

    private static int[] slotNext;

    private static int[] slotSubtypes;

    private static int selectedId;

    private static int nextValue;

    private static int blockStart;

    private static int blockEnd;

    private static int itemCount;

    private static int itemGap;

    private static int scrollPos;

    private static int colIdx;

    private static int maxLives;

    private static int startMarker;

    private static int hotspotIndex;

    private static int centerIcon;

    private static int hotspotX;

    private static int bannerIndex;

    private static int hotspotW;

    private static int chosenId;

    private static int hotspotMode;

    private static int focusIndex2;

    private static int targetOffset;

    private static int mapData;

    private static int baseY;

    private static int timeoutMs;

    private static int slideAmount;

    private static int recordSize;

    private static int timerMax;

    private static int rowCursor;

    private static int elapsedFrames;

    private static boolean isComplete;

    private static boolean exitRequested2;

    private static String[] footerTable;

    private static int episodeNo;

    private static int frameCounter3;

    private static int fadeTimer;

    private static void drawStatusPanel() {
                
                // Layer 1 is painted before layer 0. While the view is shifting, only the layers
                // are drawn.
                if (!attacking) {
                        paintLayer(1, false);
                        paintLayer(0, false);
                        if (isShifting()) {
                                return;
                        }
                }
                else {
                        paintTransition();
                        
                        // Resets the clip to the full 240 by 297 screen after the transition.
                        setClipRect(0, 0, 240, 297);
                }
                
                if (hasExtra) {
                        if ((!isShifting()) || (animIndices[2] != -1 || animIndices[3] != -1)) {
                                
                                int dw;
                                int index = boxHeight3 > 2 ? 146 : 147;
                                int w = measureText(1024, labels[index % 65388]);
                                int h = getFontHeight(1024);
                                if (w > 208) {
                                        w = 208;
                                }
                                if (w < 80) {
                                        dw = 80;
                                }
                                else {
                                        dw = w;
                                }
                                // Centres a box of the clamped width plus 32. For example, text 50
                                // wide is widened to 80, giving x = (240 - 112) >> 1 = 64.
                                int x = 240 - (dw + 32) >> 1;
                                int boxH = h + 16 + 12;
                                // distance the panel travels while sliding in or out
                                int slide = boxH + 4;
                                int y2 = 4;
                                // Between -1500 and 0 the panel rests at y 4. Outside that range
                                // it slides up in proportion. For example, slide 40 with cooldown2
                                // 150 or -1650 gives 4 - 40 * 150 / 300 = -16.
                                if (cooldown2 > 0 || cooldown2 < -1500) {
                                        y2 = 4 - slide * (abs(cooldown2) - (cooldown2 > 0 ? 0 : 1500)) / 300;
                                }
                                // The panel is drawn only while some part of it remains below the
                                // top edge.
                                if ((y2 = applyModifiers(y2, slide, -slide, false, 11)) > -slide) {
                                        paintBox(5 << 1, x, y2, dw + 32, boxH);
                                        int _y2 = y2 + 4;
                                        drawWrappedText(1024, labels[index % 65388], 17, 240 - w >> 1, _y2, w, 58878);
                                        _y2 += h + 4;
                                        // Maps camPos between 65536 and clipRight onto 80 pixels,
                                        // so halfway along gives 40.
                                        int w1 = 80 * (camPos - 65536) / (clipRight - 65536);
                                        graphics.setColor(16777215);
                                        graphics.drawRect(80, _y2, 79, 15);
                                        graphics.setColor(138066);
                                        ++_y2;
                                        graphics.fillRect(81, _y2, 78, 14);
                                        // The fill blinks while moving toward a different target
                                        // with moveDone set, visible for half of every 300 counts.
                                        if (camPos == camTarget || !moveDone || counter % 300 < 150) {
                                                setClipRect(81, _y2, w1 - 2, 16);
                                                drawGradientRectH(81, _y2, w1 - 2, 14, 9485332, 13697281, 26);
                                        }
                                        // Restores the full-screen clip after the bar's clipped
                                        // gradient.
                                        setClipRect(0, 0, 240, 297);
                                }}
                        
                }
                if (abs(cooldown) < 300) {
                        int dxGap = 9;
                        int dyGap = 9;
                        String[] buttons = new String[] { labels[138 % 65388], labels[139 % 65388], labels[140 % 65388], labels[141 % 65388] };
                        int maxBtnWidth = 0;
                        for (int i = 0; i < 4; ++i) {
                                int btnWidth;
                                if ((btnWidth = measureText(1024, buttons[i])) > maxBtnWidth) {
                                        maxBtnWidth = btnWidth;
                                }
                        }
                        maxBtnWidth += 2 * 9;
                        int msgHeight = getWrappedHeight(10, 1024);
                        int msgWidth = getLinkCount(10, 1024, labels[145]);
                        runningFlag = false;
                        int boxWidth;
                        // The grid needs two buttons plus three 9-pixel gaps (27). The message
                        // needs its width plus 4 on each side. The wider of the two is used.
                        if ((boxWidth = (maxBtnWidth << 1) + 27 >= msgWidth + 2 * 4 ? (maxBtnWidth << 1) + 27 : msgWidth + 2 * 4) > 240) {
                                boxWidth = 240;
                                int innerWidth = maxBtnWidth - 2 * 9;
                                // The spare width after two buttons is split into seven parts. For
                                // example, innerWidth 100 gives (231 - 200) / 7 = 4, the smallest
                                // gap that keeps the grid.
                                if ((dxGap = (231 - 2 * innerWidth) / 7) < 4) {
                                        // buttons no longer fit side by side: stack them in one column
                                        dxGap = 9;
                                        dyGap = 4;
                                        runningFlag = true;
                                        if (msgWidth > 240) {
                                                msgWidth = 240;
                                        }
                                        int newBoxWidth = msgWidth + 2 * 4;
                                        if (innerWidth > 213) {
                                                innerWidth = 213;
                                        }
                                        boxWidth = innerWidth + 27 >= (newBoxWidth > 240 ? msgWidth : newBoxWidth) ? innerWidth + 27 : (newBoxWidth > 240 ? msgWidth : newBoxWidth);
                                }
                                // Buttons are re-padded with the gap that was finally chosen.
                                maxBtnWidth = innerWidth + 2 * dxGap;
                        }
                        else if (boxWidth < 196) {
                                // Narrow boxes grow by up to 72 but never past 196.
                                boxWidth = boxWidth + 4 * 18 <= 196 ? boxWidth + 4 * 18 : 196;
                        }
                        int x = 240 - boxWidth >> 1;
                        int boxHeight;
                        if (runningFlag) {
                                boxHeight = msgHeight + dyGap * 6 + 76;
                        }
                        else {
                                boxHeight = msgHeight + 16 + (dyGap << 1) + 38;
                        }
                        // The box is anchored 4 pixels above the area reserved by
                        // dialogHeightOffset.
                        int y2 = 297 - dialogHeightOffset - boxHeight - 4;
                        int endY = 297 - y2;
                        int y;
                        // At cooldown 0 the box sits at y2. At |cooldown| 300 it would reach 297,
                        // the bottom edge. For example, y2 200, endY 97 and cooldown 150 give 248
                        // before applyModifiers.
                        if ((y = applyModifiers(y2 + endY * abs(cooldown) / 300, endY, 297, true, 11)) < 297) {
                                paintMessageBox(10, x, y, boxWidth, boxHeight, msgWidth, msgHeight);
                                drawWrappedText(1024, labels[145], 17, x - msgWidth + 2 * 4 + boxWidth, y + msgHeight - getFontHeight(1024), msgWidth - 16, 58878);
                                y += msgHeight;
                                if (runningFlag) {
                                        y += dyGap * 3 >> 1;
                                }
                                else {
                                        y += (dyGap + 16 >> 1) + 2;
                                }
                                int _x = x + (boxWidth - (runningFlag ? maxBtnWidth : 2 * maxBtnWidth + dxGap) >> 1);
                                // Buttons are highlighted only when no loop, transition, cooldown
                                // or auto-play is active.
                                boolean flg = !isLoopRunning && !isTransitioning() && cooldown == 0 && !autoPlaying;
                                for (int i = 0; i < 4; ++i) {
                                        // In the grid, odd buttons take the right column and the
                                        // row is i >> 1. Stacked buttons use one row each. Every
                                        // row is 19 plus dyGap tall.
                                        int _x2 = _x + (((i & 1) == 1 && !runningFlag) ? maxBtnWidth + dxGap : 0);
                                        int _y2 = y + (dyGap + 19) * (i >> (runningFlag ? 0 : 1));
                                        // Besides the focused button, button 3 blinks for half of
                                        // every 600 counts when flagBytes[7] is 1 and entryIndex
                                        // is non-negative.
                                        boolean aux = ((!actionPending & facingIndex == i)
                                                || i == 3 && flagBytes[7] == 1 && entryIndex >= 0 && counter % 600 < 300);
                                        drawFrame(0, 1 << 1, _x2, _y2, maxBtnWidth, flg & aux);
                                        graphics.setColor((flg & aux) ? 16777215 : 11367);
                                        drawWrappedText(flg & aux ? 1024 : 0, buttons[i],
                                                17, _x2 + dxGap, _y2 + (19 - getFontHeight(1024) >> 1), maxBtnWidth - 2 * dxGap, flg & aux ? 16777215 : 11367);
                                }
                        }
                }
                // The auto-play dialog is painted last so it covers the panel and the buttons.
                if (autoPlaying) {
                        paintDialog();
                        return;
                }
        }

        private static void drawMessage() {
                
                if (fadeTimer != 0) {
                        return;
                }
                // The second label is added only for exitCode 4. It gets a blank-line separator
                // only when the catalog label comes first.
                String[] s = wrapTextLines(((frameCounter3 == 1) ? labels[(65535 + getCatalogValue(episodeNo, 0)) % 65388] : "") + (exitCode == 4 ? ("" + ((frameCounter3 == 1) ? "\n\n" : "") + labels[(boxHeight3 > 2 ? 142 : 143) % 65388]) : ""), 237, 1024);
                int _l = 0;
                for (int i = 0; i < s.length; i++) {
                    _l += s[i].length();
                }
                // number of characters revealed so far
                _l = editCursor * _l / 1750;
                // Centres the block vertically on the 297-pixel screen. The shift applies to the
                // whole difference, because subtraction binds tighter than >>.
                int y = 297 - getFontHeight(1024) * s.length >> 1;
                // Stops at the first line with nothing left to reveal. z is capped so a partly
                // revealed line is cut mid-way.
                for (int i = 0, _l2 = 0, z; i < s.length && (z = _l - _l2) > 0; i++) {
                        int l = s[i].length();
                        if (z > l) {
                                z = l;
                        }
                        graphics.setColor(16777215);
                        drawTextAligned(1024, s[i].substring(0, z), 120, y, 17);
                        _l2 += l;
                        y += getFontHeight(1024);
                }
                clearStrings(s);
        }

        private static void loadState() {
                
                byte[] imgBuff;
                ByteReader src_stream;
                int i;
                // Without a saved record the current state is left untouched.
                if ((imgBuff = readRecord("nciMat")) == null) {
                        return;
                }
                // Animation and selection state is cleared before parsing, so stale values never
                // survive a load.
                for (i = 0; i < 4; ++i) {
                        animIndices[i] = -1;
                }
                for (i = 0; i < 2; ++i) {
                        selectedSlots[i] = 0;
                }
                exitRequested2 = attacking = false;
                try {
                        src_stream = wrapBytes(imgBuff);
                        palette2 = src_stream;
                        // one byte, then five big-endian ints, then one byte
                        currentPage = ++src_stream.position > palette2.limit && !canPeek(palette2, 1) ? -1 : (int) palette2.data[palette2.position - 1];
                        hotspotX = (palette2.position += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : (palette2.data[palette2.position - 4] & 0xff) << 24
                                        | (palette2.data[palette2.position - 3] & 0xff) << 16 | (palette2.data[palette2.position - 2] & 0xff) << 8
                                        | (palette2.data[palette2.position - 1] & 0xff);
                        hotspotIndex = (palette2.position += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : (palette2.data[palette2.position - 4] & 0xff) << 24
                                        | (palette2.data[palette2.position - 3] & 0xff) << 16 | (palette2.data[palette2.position - 2] & 0xff) << 8
                                        | (palette2.data[palette2.position - 1] & 0xff);
                        mapData = (palette2.position += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : (palette2.data[palette2.position - 4] & 0xff) << 24
                                        | (palette2.data[palette2.position - 3] & 0xff) << 16 | (palette2.data[palette2.position - 2] & 0xff) << 8
                                        | (palette2.data[palette2.position - 1] & 0xff);
                        state = (palette2.position += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : (palette2.data[palette2.position - 4] & 0xff) << 24
                                        | (palette2.data[palette2.position - 3] & 0xff) << 16 | (palette2.data[palette2.position - 2] & 0xff) << 8
                                        | (palette2.data[palette2.position - 1] & 0xff);
                        iconMode = (palette2.position += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : (palette2.data[palette2.position - 4] & 0xff) << 24
                                        | (palette2.data[palette2.position - 3] & 0xff) << 16 | (palette2.data[palette2.position - 2] & 0xff) << 8
                                        | (palette2.data[palette2.position - 1] & 0xff);
                        elapsedFrames = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : (int) palette2.data[palette2.position - 1];
                        palette2 = closeReader(palette2);
                } catch (Exception e) {
                }
                // Passing through state -2 makes state 1 rebuild the page with slideAmount 700 and
                // skip the pre- and post-item animations. Setting state to -1 afterwards stops
                // changeState(oldState) from returning early because of whatever state the first
                // call left behind.
                if (eventType != 3) {
                        int oldState = state;
                        if (currentPage >= choiceCount) {
                                nextIdx = 0;
                        }
                        state = -2;
                        changeState(1);
                        state = -1;
                        changeState(oldState);
                        loadTextLines();
                }
        }

        private static void changeState(int newState) {
                
                // prevState is overwritten before the equality test, so after a repeated call
                // prevState equals state.
                prevState = state;
                state = newState;
                if (newState == prevState) {
                        return;
                }
                switch (state) {
                    case 1: {
                        
                        int i;
                        if (prevState < 0) {
                                slideAmount = 700;
                        }
                        timerMax = 99;
                        // Past the last page, state 5 takes over. It only calls back into state 1
                        // while pages remain, so the two cases cannot bounce forever.
                        if (currentPage >= choiceCount) {
                                changeState(5);
                                return;
                        }
                        int p1 = stepList[currentPage];
                        int p2 = -1;
                        int p3 = 0;
                        if (currentPage + 1 < choiceCount) {
                                p2 = stepList[currentPage + 1];
                        }
                        startIdx = 0;
                        int p4 = 0;
                        baseY = 0;
                        // The p1-th -16777142 marker gives the page start and the p2-th gives the
                        // next page start. When there is no next page, p2 stays -1 and p3 stays 0.
                        for (i = 0; i < tokenCount; ++i) {
                                if (eventData[i] == -16777142) {
                                        if (p4 == p1) {
                                                startIdx = i;
                                        }
                                        if (p4 == p2) {
                                                p3 = i;
                                        }
                                        ++p4;
                                }
                        }
                        colIdx = scrollPos = rowCursor = blockStart = blockEnd = 0;
                        itemGap = 2;
                        i = startIdx;
                        // Scans to the page's -16777141 terminator, keeping the last block-start
                        // and block-end markers seen before it.
                        while (i < tokenCount) {
                                if (eventData[i] == -16777140) {
                                        blockStart = i;
                                }
                                if (eventData[i] == -16777139) {
                                        blockEnd = i;
                                }
                                if (eventData[i] == -16777141) {
                                        break;
                                }
                                ++i;
                        }
                        int timerMarker = -1;
                        int altItemMarker = -1;
                        if (isRandomized) {
                                timerMarker = eventData[blockStart + 3];
                                altItemMarker = eventData[blockStart + 4];
                        }
                        int nextMarker = eventData[startIdx + 1];
                        int altMarker = eventData[startIdx + 2];
                        mapData = eventData[startIdx + 3];
                        nextIdx = altIdx = timerIdx = altItemIdx = -1;
                        // Converts marker ordinals from the page header into token indices by
                        // counting -16777212 markers. Any ordinal that is not found leaves its
                        // index at -1.
                        for (i = p4 = 0; i < tokenCount; ++i) {
                                if (eventData[i] == -16777212) {
                                        if (p4 == nextMarker) {
                                                nextIdx = i;
                                        }
                                        if (p4 == altMarker) {
                                                altIdx = i;
                                        }
                                        if (timerMarker >= 0 && timerMarker == p4) {
                                                timerIdx = i;
                                        }
                                        if (altItemMarker >= 0 && altItemMarker == p4) {
                                                altItemIdx = i;
                                        }
                                        ++p4;
                                }
                        }
                        // Entry animations play only on a fresh entry. Reloading through state -2
                        // skips them. The pre-item animation belongs to the first page and the
                        // post-item animation to later pages.
                        if (preItemId > 0 && currentPage == 0 && prevState != -2) {
                                startAnimation(eventData, preItemId);
                                exitRequested2 = true;
                                attacking = true;
                        }
                        else if (postItemId > 0 && currentPage > 0 && prevState != -2) {
                                if (nextIdx > 0) {
                                        parseAnimation(eventData, postItemId, -1, false, false, true);
                                }
                                else {
                                        startAnimation(eventData, postItemId);
                                }
                                exitRequested2 = true;
                                attacking = true;
                        }
                        p1 = p2 = 0;
                        for (i = blockStart + 6; i < tokenCount && eventData[i] != -16777139; i += recordSize) {
                                int t;
                                if ((t = eventData[i]) >= 0) {
                                        if (getImageWidth(t) > p1) {
                                                p1 = getImageWidth(t);
                                        }
                                        if (getImageHeight(t) > p2) {
                                                p2 = getImageHeight(t);
                                        }
                                }
                        }
                        // Six header tokens precede the records. For example, blockStart 10,
                        // blockEnd 28 and recordSize 3 give (28 - 10 - 6) / 3 = 4 items.
                        itemCount = (blockEnd - blockStart - 6) / recordSize;
                        iconMode = eventData[blockStart + 1];
                        selectedId = eventData[blockStart + 5];
                        int slotCount;
                        // A slot count of 0 means one slot per item, and a negative count is taken
                        // by its magnitude.
                        if ((slotCount = eventData[blockStart + 2]) == 0) {
                                slotCount = itemCount;
                        }
                        if (slotCount < 0) {
                                slotCount = -slotCount;
                        }
                        // From here on, blockStart points at the first record instead of the
                        // header.
                        blockStart += 6;
                        slotTypes = null;
                        slotNext = null;
                        slotSubtypes = null;
                        slotTypes = new int[slotCount];
                        slotNext = new int[slotCount];
                        slotSubtypes = new int[slotCount];
                        for (int s = 0; s < slotCount; ++s) {
                                slotTypes[s] = -1;
                                slotSubtypes[s] = -1;
                                slotNext[s] = -1;
                        }
                        if (iconMode == 0 && eventType != 3) {
                                int s = 0;
                                for (p4 = blockStart; p4 < tokenCount && eventData[p4] != -16777139 && recordSize != 0; p4 += recordSize) {
                                        s = (p4 - blockStart) / recordSize;
                                        slotTypes[s] = eventData[p4];
                                        slotSubtypes[s] = eventData[p4 + 1];
                                        slotNext[s] = -1;
                                }
                        }
                        if ((iconMode == 1 || iconMode == 2 || iconMode == 3 || iconMode == 4) && eventType != 3) {
                                // fill the slots with randomly picked, not yet used entries
                                int s = 0;
                                int ci = -1;
                                int[] used = new int[itemCount];
                                for (int u = 0; u < 0 + itemCount; ++u) {
                                        used[u] = 0;
                                }
                                // This loop ends only after slotCount entries have been accepted.
                                // It rejects entries already used and entries whose non-negative
                                // type already sits in a slot, so the block must offer that many
                                // distinct candidates.
                                while (s < slotCount) {
                                        int c;
                                        if (!isRandomized) {
                                                c = nextRandom() % itemCount;
                                        }
                                        else {
                                                // In randomized mode the last item is held back from
                                                // the random draw. The final slot is then forced to
                                                // that item, except in mode 4.
                                                c = nextRandom() % (itemCount - 1);
                                                if ((s == slotCount - 1) && iconMode != 4) {
                                                        c = itemCount - 1;
                                                }
                                                // Mode 4 works on record pairs, so the pick is
                                                // rounded down to an even index and slotNext takes
                                                // the partner record's id.
                                                if (iconMode == 4 && (c & 1) != 0) {
                                                        --c;
                                                }
                                        }
                                        int id = eventData[blockStart + c * recordSize];
                                        int type;
                                        if ((type = eventData[blockStart + c * recordSize + 1]) >= 0) {
                                                ci = c;
                                        }
                                        boolean ok = false;
                                        if (used[c] != 1) {
                                                for (int j = 0; j < slotCount; ++j) {
                                                        if (slotSubtypes[j] == type && type >= 0) {
                                                                ok = true;
                                                        }
                                                }
                                                if (!ok) {
                                                        slotTypes[s] = id;
                                                        slotSubtypes[s] = type;
                                                        if (iconMode == 4) {
                                                                slotNext[s] = eventData[blockStart + (c + 1) * recordSize];
                                                        }
                                                        used[c] = 1;
                                                        ++s;
                                                }
                                        }
                                }
                                // If no accepted entry had a non-negative type, every typed item
                                // is placed directly. With more than two slots, slot 0 is avoided:
                                // with 4 slots, 1 + r % 3 gives slots 1 to 3.
                                if (ci < 0) {
                                        for (int p = 0; p < itemCount; ++p) {
                                                int id = eventData[blockStart + p * recordSize];
                                                int type;
                                                if ((type = eventData[blockStart + p * recordSize + 1]) >= 0) {
                                                        int slot = nextRandom() % slotCount;
                                                        if (slotCount > 2) {
                                                                slot = nextRandom() % (slotCount - 1);
                                                                ++slot;
                                                        }
                                                        slotTypes[slot] = id;
                                                        slotSubtypes[slot] = type;
                                                }
                                        }
                                }
                        }
                        // The previous centre icon and start marker are kept before this page
                        // overwrites them.
                        hotspotX = centerIcon;
                        hotspotIndex = startMarker;
                        // The end token and two following tokens are skipped. nextValue is the
                        // token at blockEnd + 2, and the hotspot records begin at blockEnd + 3,
                        // ending at -16777137.
                        p2 = blockEnd;
                        ++p2;
                        nextValue = eventData[p2 + 1];
                        ++p2;
                        if (eventType == 2) {
                                bannerIndex = nextValue;
                        }
                        ++p2;
                        // Picks a random id from 0 to the largest id in the list. When some items
                        // got no slot, it picks again until the chosen entry's type is present
                        // among the slot subtypes.
                        if (variant == 0 && hotspotMode == -1) {
                                int retry = 1;
                                while (retry > 0 && retry < 100) {
                                        int maxId = 0;
                                        for (int k = p2; k < tokenCount && eventData[k] != -16777137; k += recordSize) {
                                                int value;
                                                if ((value = eventData[k + 2]) > maxId) {
                                                        maxId = value;
                                                }
                                        }
                                        int pick = nextRandom() % (maxId + 1);
                                        retry = 0;
                                        chosenId = pick;
                                        if (itemCount != slotCount) {
                                                int tIc = -1;
                                                for (int k = p2; k < tokenCount && eventData[k] != -16777137; k += recordSize) {
                                                        if (eventData[k + 2] == chosenId) {
                                                                tIc = eventData[k + 1];
                                                        }
                                                }
                                                retry = 1;
                                                for (int j = 0; j < slotCount; ++j) {
                                                        if (slotSubtypes[j] == tIc) {
                                                                retry = 0;
                                                        }
                                                }
                                        }
                                }
                        }
                        if (itemCount > slotCount) {
                                itemCount = slotCount;
                        }
                        // Variant 1 takes the last listed cell whose low five state bits equal 1.
                        // If no cell qualifies, chosenId stays -1.
                        if (variant == 1) {
                                chosenId = -1;
                                for (int k = p2; k < tokenCount && eventData[k] != -16777137; k += recordSize) {
                                        int cellId;
                                        if ((cellId = eventData[k + 2]) >= 0) {
                                                int idx = findCell(cellId);
                                                int cellState = -1;
                                                if (idx >= 0) {
                                                        cellState = getCellValue(idx, 1) & 31;
                                                }
                                                if (cellState == 1) {
                                                        chosenId = cellId;
                                                }
                                        }
                                }
                        }
                        // In mode 4 the hotspot records come in pairs, and the first token of the
                        // partner record gives hotspotW.
                        int step = iconMode == 4 ? recordSize << 1 : recordSize;
                        for (int p = p2; p < tokenCount && eventData[p] != -16777137; p += step) {
                                if (eventData[p + 2] == chosenId) {
                                        centerIcon = eventData[p];
                                        hotspotMode = eventData[p + 1];
                                        if (iconMode == 4) {
                                                hotspotW = eventData[p + recordSize];
                                        }
                                }
                        }
                        // startMarker becomes the id of the last block record whose type matches
                        // hotspotMode.
                        for (i = blockStart; i < tokenCount && eventData[i] != -16777139; i += recordSize) {
                                if (eventData[i + 1] == hotspotMode) {
                                        startMarker = eventData[i];
                                }
                        }
                        if (itemCount > slotCount) {
                                itemCount = slotCount;
                        }
                        // Mode 3 reads hotspotW from the next page's lists. After each -16777138
                        // marker it skips two tokens and matches records against chosenId.
                        if (iconMode == 3 && p3 > 0 && p3 < tokenCount) {
                                for (int p = p3; p < tokenCount; ++p) {
                                        if (eventData[p] == -16777138) {
                                                p += 2;
                                                for (int q = p; q != -16777137 && eventData[q] != -16777137; q += recordSize) {
                                                        if (eventData[q + 2] == chosenId) {
                                                                hotspotW = eventData[q];
                                                        }
                                                }
                                        }
                                }
                        }
                        layoutItems();
                        return;
                    }

                    case 2: {
                        
                        int i = -1;
                        switch (eventType) {
                            case 1:
                                
                                i = isRandomized ? 10 : 6;
                                break;
                            case 2:
                                
                                i = 5;
                                break;
                            default:
                                break;
                        }
                        if (i != -1) {
                                autoPlaying = startDialog(i);
                        }
                        focusIndex2 = -1;
                        targetOffset = -1;
                        // Coming straight from state 1, only the text lines are reloaded. Any
                        // other source relays the items out.
                        if (prevState == 1) {
                                loadTextLines();
                                return;
                        }
                        layoutItems();
                        return;
                    }

                    case 3: {
                        
                        int total = findObjectEntry(0) + findObjectEntry(1);
                        // The object trigger fires only for pages inside both the choice count and
                        // the number of object entries.
                        if (currentPage < choiceCount && currentPage < total && isComplete) {
                                checkObjectTrigger(0 + currentPage, 1);
                        }
                        if (eventType == 3 || !isComplete) {
                                if (eventType != 3) {
                                        elapsedFrames = currentPage + 1;
                                }
                                timeoutMs = 400;
                                // Progress counts completed pages. The next-page animation starts
                                // only once that count reaches maxLives.
                                if (elapsedFrames >= maxLives && nextIdx >= 0) {
                                        if (bonusCount > 0 || postItemId > 0) {
                                                parseAnimation(eventData, nextIdx, -1, false, true, false);
                                        }
                                        else {
                                                startAnimation(eventData, nextIdx);
                                        }
                                        exitRequested2 = true;
                                }
                                checkObjectTrigger(0, elapsedFrames >= maxLives ? 1 : 0);
                        }
                        if (eventType != 3) {
                                timeoutMs = 400;
                                timeoutMs = 400;
                                int tIndex;
                                // In randomized mode, focusing the last item swaps in the timer
                                // animation in place of the next-page one.
                                if (isRandomized && focusIndex2 == itemCount - 1) {
                                        tIndex = timerIdx;
                                }
                                else {
                                        tIndex = nextIdx;
                                }
                                if (tIndex > 0) {
                                        if (bonusCount <= 0 || currentPage < choiceCount - 1) {
                                                if (postItemId > 0) {
                                                        parseAnimation(eventData, tIndex, -1, false, true, false);
                                                }
                                                else {
                                                        startAnimation(eventData, tIndex);
                                                }
                                        }
                                        else {
                                                parseAnimation(eventData, tIndex, -1, false, true, false);
                                        }
                                        exitRequested2 = true;
                                }
                        }
                        slideAmount = 1;
                        return;
                    }

                    case 4: {
                        
                        int tIndex;
                        timeoutMs = 400;
                        // As in state 3, the last item in randomized mode uses its own alternate
                        // animation.
                        if (isRandomized && focusIndex2 == itemCount - 1) {
                                tIndex = altItemIdx;
                        }
                        else {
                                tIndex = altIdx;
                        }
                        if (tIndex > 0) {
                                startAnimation(eventData, tIndex);
                                exitRequested2 = true;
                        }
                        decrementSaveTimer(1);
                        return;
                    }

                    case 5:
                        
                        // currentPage increments even past the end, so later checks against
                        // choiceCount see the last page as finished.
                        if (++currentPage >= choiceCount) {
                                if (bonusCount > 0) {
                                        if (nextIdx > 0) {
                                                parseAnimation(eventData, bonusCount, -1, false, false, true);
                                        }
                                        else {
                                                startAnimation(eventData, bonusCount);
                                        }
                                        attacking = true;
                                        exitRequested2 = true;
                                }
                        }
                        else {
                                changeState(1);
                        }
                        if (currentPage >= choiceCount && eventType != 3) {
                                slideAmount = 1;
                        }
                        break;

                    default:
                        break;
                }
        }

}
