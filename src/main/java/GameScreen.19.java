import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
    extends GameCanvas
    implements Runnable
{
    private static final String RIDS = "nciInv";
    private static final String RINT = "nciInt";

    private static final int TURN_TIME = 300;

    private static final int COLOR_NUMBER = 0x00FFFFFF;

    private static final int ETK_RD = -16777162;
    private static final int ETK_DYNL = -16777164;
    private static final int ETK_RD2 = -16777160;
    private static final int ETK_SHIFT1 = -16777158;
    private static final int ETK_RU = -16777156;
    private static final int ETK_END = -16777163;

    private static ByteReader reader;
    private static ByteReader palette2;

    private static int[] argbBuffer;
    private static int counter;
    private static byte[] IEND = "IEND".getBytes();
    private static byte[] rbuf = new byte[4096];
    private static int lineHeight;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int accumulatedMs;
    private static int frameDelta;
    private static byte[] flagBytes;
    private static int frameCounter = 0;
    private static Graphics graphics;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;

    private static boolean paused;
    private static boolean ended;
    private static int fadeAlpha;
    private static boolean fadeDone;
    private static boolean itemInitialized;
    private static int[] firstItems = new int[5];
    private static int[] catalogTable = new int[11];
    private static int itemPressed;
    private static int fadeStep;
    private static int frameIndex;
    private static int focusMode;
    private static int gridY;
    private static int selectedItem;
    private static boolean introShown;
    private static boolean framed;
    private static int[] auxIndices;
    private static int[] auxValues;
    private static int actionIndex;
    private static boolean hasSave;
    private static int[] extraTable;
    private static boolean mainStopThd;
    private static boolean attacking;
    private static boolean autoPlay;
    private static int[] animIndices;
    private static int[] colorB;
    private static int selectKind;
    private static int menuState;
    private static boolean flagH;
    private static int blinkTimer;
    private static int fadeInDir;
    private static int anchorX2;
    private static int anchorY2;
    private static String[] labels2;
    private static boolean paused2;
    private static boolean arrowHidden;
    private static int[] cells;
    private static int[] indexS;
    private static int[] indexT;
    private static int[] indexU;
    private static int[] indexV;
    private static int[] indexW;
    private static int[] eventList;
    private static int scriptPos;
    private static int boxWidth2;
    private static int boxHeight3;
    private static int camPos;
    private static int clipTop;
    private static int camTarget;
    private static int facingIndex;
    private static boolean actionQueued;
    private static boolean moveDone;
    private static boolean hasExtra;
    private static int cooldown;
    private static int cooldown2;
    private static boolean isLooping2;
    private static boolean hasEntry;
    private static int entryIndex;
    private static String[] bankNames;
    private static String[] footerTable;


    private static void drawPanel(
        int py,
        int par,
        int hw
    ) {
        int my = py + 9;
        int mx = 3;
        int wScore = getImageWidth(39);
        int hScore = getImageWidth(39);
        wScore += 12;
        // The width is the larger of icon width + 12 and twice the icon width. For example, width
        // 10 gives 22.
        if (wScore < hScore << 1) {wScore = hScore << 1;}

        if (paused2) {
            if (fadeInDir == 0) {
                boolean sel = (menuState == 0) && !autoPlay;
                boolean active = (selectKind != 1) && (selectKind != 2)
                    && ((ended || !paused) & !isTransitioning() & !autoPlay);
                if (active) {addSprite(3, py, wScore, 18, 0);}
                else {sel = false;}
                drawFrame(6, 8, 3, py, wScore, sel);
                drawIcon((selectKind == 0) ? 38 : 39, 3 + (wScore >> 1), my, 3, 0);
            }
            mx = 3 + (wScore + 3);
        }

        int wPar = getImageWidth(40);
        wPar += 6;
        int parGot = findObjectEntry(1);
        int parLeft = findObjectEntry(0);
        String strPar = "" + parGot + "/" + (parLeft + parGot);
        int tPar = measureText(1024, strPar);
        int boxPar = wPar + (tPar + 3);
        // the counter row sits lower by the difference of the two heights
        int rowY = py + (hw - par);
        my = rowY + 9;

        if (parGot + parLeft > 0) {
            boolean sel = (menuState == 1) && !autoPlay;
            boolean active = (menuState != 6) && ((ended || !paused) & !isTransitioning() & !autoPlay);
            if (flagH) {
                // Blinks 300 on and 300 off, and stops once blinkTimer passes 1650.
                if (blinkTimer % 600 < 300) {
                    sel = true;
                }
                if (blinkTimer > 1650) {
                    flagH = false;
                }
            }
            if (autoPlay && (actionIndex == 1)) {
                if (accumulatedMs % 600 < 300) {
                    sel = true;
                    active = true;
                } else {
                    sel = false;
                    active = false;
                }
            }
            // Records where the pointer points when this counter is the one selected.
            if (selectKind == 1) {anchorX2 = mx + (boxPar >> 1); anchorY2 = my;}
            if (active) {addSprite(mx, rowY, boxPar, 18, 1);}
            else {sel = false;}
            drawFrame(6, 8, mx, rowY, boxPar, sel);
            drawIcon(40, mx + (boxPar + tPar >> 1), my, 3, 0);
            graphics.setColor(COLOR_NUMBER);
            drawTextAligned(1024, strPar, mx + 3, my - (getFontHeight(1024) >> 1), 20);
            mx += boxPar + 3;
        }

        int hwLeft = findRecordEntry(0);
        int hwGot = findRecordEntry(1);
        String strHw = "" + hwGot + "/" + (hwGot + hwLeft);
        int wHw = getImageWidth(42);
        wHw += 6;
        int tHw = measureText(1024, strHw);
        int boxHw = wHw + (tHw + 3);

        if (hwGot + hwLeft > 0) {
            boolean sel = (menuState == 2) && !autoPlay;
            boolean active = (menuState != 6) && ((ended || !paused) & !isTransitioning() & !autoPlay);
            if (autoPlay && (actionIndex == 2)) {
                if (accumulatedMs % 600 < 300) {
                    sel = true;
                    active = true;
                } else {
                    sel = false;
                    active = false;
                }
            }
            if (selectKind == 2) {anchorX2 = mx + (boxHw >> 1); anchorY2 = my;}
            if (active) {addSprite(mx, rowY, boxHw, 18, 2);}
            else {sel = false;}
            drawFrame(6, 8, mx, rowY, boxHw, sel);
            drawIcon(42, mx + (boxHw + tHw >> 1), my, 3, 0);
            graphics.setColor(COLOR_NUMBER);
            drawTextAligned(1024, strHw, mx + 3, my - (getFontHeight(1024) >> 1), 20);
        }

        // Returns before the arrow button, which is hidden while paused unless the pressed item's
        // kind is 2.
        if ((!ended && paused && (itemInitialized && itemPressed >= 0 ? firstItems[itemPressed] : 0) != 2)
                || (selectKind == 0) || (fadeInDir != 0 && arrowHidden)) {
            return;
        }
        int arrIco = 41;
        if ((selectKind == 1) || (selectKind == 2) || (menuState == 6)) {arrIco = 18;}
        if (isPlayerTurn()) {arrIco = 18;}
        // rowY minus the height difference is py, so the arrow sits one pixel above the panel top.
        int ar = rowY - (hw - par);
        ar--;
        // The hit box is wider than the drawn frame to give a larger touch target.
        addSprite(213, ar - 5, 28, 28, 3);
        drawFrame(25, 26, 218, ar, 19, (menuState == 3 && !isTransitioning()));
        drawIcon(arrIco, 227, ar + 9, 3, 0);
    }


    // record layout: entry count, then per entry two bytes followed by three ints
    private static void saveInventory() {
        if (cells == null) {return;}
        int len = cells.length;
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            // This count is cells.length, five ints per entry, not the number of entries.
            dataOut.writeInt(len);
            for (int i = 0; i < len; i++) {
                // Columns 0 and 1 are written as single bytes and read back sign-extended, so they
                // round-trip only for -128..127.
                if ((i%5 <= 1)) dataOut.writeByte(cells[i]);
                else dataOut.writeInt(cells[i]);
            }
        }
        catch (Exception e) {}
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;

        writeRecord(RIDS, data);
    }

    private static void loadInventory() {
        byte[] data;
        if ((data = readRecord(RIDS)) == null) {return;}
        int g;
        try {
            palette2 = wrapBytes(data);
            // A big-endian int. With too few bytes it is -1, and nothing is loaded.
            g = (((palette2.position += 4) > palette2.limit && !canPeek(palette2, 4))
                ? -1
                : (palette2.buffer[palette2.position - 4] << 24)
                | ((palette2.buffer[palette2.position - 3] & 0xFF) << 16)
                | ((palette2.buffer[palette2.position - 2] & 0xFF) << 8)
                | (palette2.buffer[palette2.position - 1] & 0xFF));
            // This writes into the existing cells array, which must hold at least g slots. An
            // overrun is caught, leaving the cells before it already overwritten.
            for (int i = 0; i < g; i++) {
                cells[i] = (i%5 <= 1) ? (int)(((++palette2.position > palette2.limit && !canPeek(palette2, 1)) ? -1 : palette2.buffer[palette2.position - 1])) : (int)(((palette2.position += 4) > palette2.limit && !canPeek(palette2, 4)) ? -1 : (palette2.buffer[palette2.position - 4] << 24) | ((palette2.buffer[palette2.position - 3] & 0xFF) << 16) | ((palette2.buffer[palette2.position - 2] & 0xFF) << 8) | (palette2.buffer[palette2.position - 1] & 0xFF));
            }
            palette2 = closeReader(palette2);
        }
        catch (Exception e) {
            return;
        }
    }

    private static int findNextStartUnflagged(int wcut) {
        return countItems(cells, 5, wcut);
    }

    private static boolean canPlaceAt(int item, int state) {
        boolean force = false;
        if (state == 1) {
            playSound(1, 128, 1);
            focusItem(item, true);
            int[] table = cells;
            int index = findItemIndex(cells, 5, item);
            // a set bit 5 in the flags column refuses the change
            if ((table[index * 5 + 1] >> 5 & 1) != 0) {
                return false;
            }
            force = true;
        }
        return setItemState(cells, 5, item, state, force);
    }

    private static int getCellValue(int a, int b) {
        return cells[5*a+b];
    }

    private static int findCell(int state) {
        return findItemIndex(cells, 5, state);
    }

    private static int findNextMarked(int from, int excludeMask) {
        int pos = 5*(from+1);
        int count = cells.length / 5;
        for (int i = from + 1; i < count; pos += 5,i++) {
            // An entry counts as marked when the low five bits of column 1 equal 1. Returns -1
            // when none follows.
            if ((cells[pos + 1] & 31) == 1) {
                return i;
            }
        }
        return -1;
    }

    private static int findPrevMarked(int from, int excludeMask) {
        int pos = 5*(from-1);
        for (int i = from - 1; i >= 0; pos -= 5,i--) {
            if ((cells[pos + 1] & 31) == 1) {
                return i;
            }
        }
        return -1;
    }

    private static void addSprite(
        int x,
        int y,
        int w,
        int h,
        int id
    ) {
        int i;
        for (i = 0; i < 16; i++) {
            // An existing id is updated in place. With all 16 slots taken, a new id is dropped.
            if (indexW[i] == id) {
                indexS[i] = x; indexT[i] = y; indexU[i] = w; indexV[i] = h;
                return;
            }
        }

        // take the first free slot, if any
        i = 0;
        while (indexW[i] != -1) {
            i++;
            if (i >= 16) return;
        }
        indexS[i] = x; indexT[i] = y; indexU[i] = w; indexV[i] = h; indexW[i] = id;
    }

    private static int spriteAt(
        int x,
        int y
    ) {
        int gVal;
        gVal = -1;
        for (int i = 0; i < 16; i++) {
            // Edges are inclusive, so a box reaches x + w and y + h.
            if ((indexW[i] != -1)
                    && (indexS[i] <= x) && (indexS[i] + indexU[i] >= x)
                    && (indexT[i] <= y) && (indexT[i] + indexV[i] >= y)) {
                // An id of 999 or below found first is kept. An id above 999 gives way to any
                // later hit.
                if ((gVal == -1) || (gVal > 999)) {
                    gVal = indexW[i];
                }
            }
        }
        return gVal;
    }

    private static void removeSprites(
        int start,
        int end
    ) {
        for (int i = 0; i < 16; i++) {
            if (((indexW[i]) >= start) && (indexW[i] <= end)) {
                indexW[i] = -1;
                continue;
            }
            // start -1 clears every slot.
            if (start == -1) {
                indexW[i] = -1;
            }
        }
    }

    private static boolean hasScriptOp(int a) {
        // This has a side effect: scriptPos is left on the matching ETK_DYNL header, or at
        // eventList.length when none matches, and callers rely on it.
        scriptPos = 0;
        while (scriptPos < eventList.length) {
            // The low 8 bits of the word after the header hold the node id. The higher bits are
            // the per-step visit flags.
            if (eventList[scriptPos] == ETK_DYNL
                    && ((eventList[scriptPos + 1] & 255) == a)) {
                return true;
            }
            scriptPos++;
        }
        return false;
    }

    private static void runScriptStep(int state, int a) {
        boolean ind;
        int hi;
        boolean found;

        int k;
        found = false;

        k = scriptPos+2;
        do {
            if ((eventList[k] == state)
                    && ((state != ETK_RU) || (eventList[k + 2] == a))) {
                hi = eventList[k + 1];
                // each step remembers in a bit of the header whether it has run before
                ind = ((eventList[scriptPos + 1] & (1 << (8 + (state - ETK_RD >> 1) + (a - -1)))) != 0);
                eventList[scriptPos + 1] |= 1 << (8 + (state - ETK_RD >> 1) + (a - -1));
                if ((state == ETK_RU) && (eventList[k + 3] != 0)) {
                    canPlaceAt(a, 0);
                }

                // ETK_RU entries are four words (token, delta, item, flag) and the others are two
                // (token, delta). The animation data starts right after them.
                k += state == ETK_RU ? 4 : 2;

                int tmp = boxWidth2;
                boxWidth2 += hi;
                // Clamp so the step never overshoots boxHeight3. For example, boxWidth2 3, hi 4
                // and boxHeight3 5 give 7, which is cut back to 5.
                int fMin = (boxHeight3 > tmp) ? 1 : -1;
                if (boxWidth2 * fMin > boxHeight3 * fMin) {boxWidth2 = boxHeight3;}
                // A step that moves away from boxHeight3 costs one unit.
                if (hi * fMin < 0) {decrementSaveTimer(1);}
                if (hi != 0) {entryIndex = -1;}
                parseAnimation(eventList, k, ind ? 144 : -1, false, false, boxWidth2 == boxHeight3);
                attacking = true;
                found = true;
                break;
            }
            // The scan relies on every node being closed by ETK_END. The first word is compared
            // before any end check.
            k++;
        } while (eventList[k] != ETK_END);

        // Node 100 is the fallback. A miss in a normal node retries in node 100. A miss in node
        // 100 with an item retries the current node with a = -1. A miss in node 100 with a = -1
        // stops, which ends the recursion.
        boolean mix = (eventList[scriptPos+1] & 255) == 100;
        boolean mres = false;
        if (!found & (!mix || (a != -1))) {
            if (mix && (a != -1)) {
                a = -1;
                mres = hasScriptOp(boxWidth2);
            } else {
                mres = (hasScriptOp(100));
            }
            if (mres) {runScriptStep(state, a);}
        }

        // This also runs after a matched step. It moves the camera target to the new node in 16.16
        // fixed point and puts scriptPos back on that node's header.
        if (!mres) {
            moveDone = false;
            camPos = camTarget;
            clipTop = camTarget >> 16;
            camTarget = boxWidth2 << 16;
            hasScriptOp(boxWidth2);
            if (cooldown >= 0) {
                cooldown = -1;
            }
        }
    }

    private static boolean startScript(int a) {
        if (!attacking) {
            runScriptStep(ETK_RU, a);
            // True when the step left the node unchanged, since clipTop was set to the old
            // target's integer part.
            isLooping2 = clipTop == camTarget >> 16;
            return true;
        } else {
            return false;
        }
    }

    private static void saveState2() {
        if (cells == null) {return;}
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);

            // Only the low 8 bits of each value are kept.
            dataOut.writeByte((byte) boxWidth2);
            dataOut.writeByte((byte) clipTop);
            dataOut.writeBoolean(hasExtra);
            for (int i = 0; i <= 1; i++) {
                dataOut.writeByte((byte) animIndices[i]);
                dataOut.writeByte((byte) colorB[i]);
            }

            // Only the header flag words are stored, in eventList order, so they match only the
            // same eventList layout.
            for (int i = 0; i < eventList.length; i++) {
                if (eventList[i] == ETK_DYNL) {
                    dataOut.writeInt(eventList[i+1]);
                }
            }
        }
        catch (Exception e) {}
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;

        writeRecord(RINT, data);
    }

    private static boolean updateFrame4() {
        if (hasEntry && (selectKind != 0) && !attacking) {
            // Leaving selectKind 0 while idle turns a negative cooldown positive, so the turn
            // countdown resumes.
            cooldown = absolute(cooldown);
        }
        hasEntry = selectKind == 0;

        if (cooldown != 0) {
            if (cooldown > 0) {
                if (!autoPlay && !attacking && !isShifting() && (selectKind != 0)) {
                    // The first tick from TURN_TIME takes only 1, and later ticks take frameDelta.
                    // It stops at 0.
                    cooldown -= (cooldown == TURN_TIME) ? 1 : frameDelta;
                    if (cooldown < 0) {
                        cooldown = 0;
                    }
                }
            } else {
                cooldown -= frameDelta;
                // A negative cooldown keeps running down but never goes below -TURN_TIME.
                if (cooldown < -TURN_TIME) {cooldown = -TURN_TIME;}
            }
        }
        if (attacking && !moveDone) {
            moveDone = !isRightSide();
            if (moveDone) {
                // True when the step ended closer to boxHeight3 than the camera's previous
                // position.
                boolean b = absolute(boxHeight3 - boxWidth2) > absolute(boxHeight3 - (camPos >> 16));
                if (camTarget != camPos) {
                    playSound(b ? 13 : 14, 128, 1);
                }
                if (b) {playEffect(1);}
                if (boxWidth2 == boxHeight3) {checkObjectTrigger(0, 1);}
            }
        }

        if ((cooldown2 != 0) && hasExtra && !autoPlay) {
                if (cooldown2 < 0) {
                    cooldown2 -= frameDelta;
                } else if (!isShifting()) {
                    cooldown2 -= frameDelta;
                    if (cooldown2 < 0) {cooldown2 = 0;}
                }
        }
        if (camPos == boxHeight3 << 16 && cooldown2 == 0) {
            cooldown2 = -1;
        }
        // camera positions are 16.16 fixed point
        if (moveDone && (camPos != camTarget)) {
            int fMin = (camTarget > camPos) ? 1 : -1;
            // frameDelta << 6 per frame in 16.16 fixed point, so a frameDelta of 1024 moves one
            // whole unit.
            camPos += (frameDelta << 6) * fMin;
            if (camPos * fMin > camTarget * fMin) {camPos = camTarget;}
        }
        if (attacking) {
            if (!updateFrame2()) {
                hasExtra = true;
                clipTop = boxWidth2;
                // On reaching the target this returns false and attacking stays true.
                if (boxWidth2 == boxHeight3) {return false;}
                attacking = false;
                if (isLooping2) {
                    isLooping2 = false;
                    resetSelection2();
                    hasEntry = true;
                } else {
                    cooldown = TURN_TIME;
                }
            }
        } else {
            if (updateShift()) return true;
            if (autoPlay) {
                if (!updateDialog()) {
                    autoPlay = false;
                }
                return true;
            }
            // Hint: when no move in this node heads toward boxHeight3, entryIndex counts down from
            // -1 and past -10000 picks an ETK_RU item that does.
            if (flagBytes[7] == 1 && entryIndex < 0) {
                int k;
                int fMin = (boxHeight3 > boxWidth2) ? 1 : -1;
                k = scriptPos + 2;
                boolean b = false;
                do {
                    switch (eventList[k]) {
                        case ETK_RD:
                        case ETK_RD2:
                        case ETK_SHIFT1:
                            b = fMin * eventList[k + 1] > 0;
                            break;
                        default:
                            break;
                    }
                    k++;
                } while (!b && (eventList[k] != ETK_END));

                if (!b) {
                    entryIndex -= frameDelta;
                    if (entryIndex < -10000) {
                        entryIndex = -1;
                        int m = scriptPos;
                        for (int i = 0; i < 2; i++) {
                            k = scriptPos + 2;
                            do {
                                if ((eventList[k] == ETK_RU)
                                        && (fMin * eventList[k + 1] > 0)) {
                                    entryIndex = eventList[k + 2];
                                }
                                k++;
                            } while ((entryIndex == -1) && (eventList[k] != ETK_END));
                            // The first pass may retry in node 100. hasScriptOp moves scriptPos,
                            // so it is restored afterwards.
                            if (i == 0 && entryIndex == -1 && hasScriptOp(100)) {continue;}
                            break;
                        }
                        scriptPos = m;
                        if (flagBytes[8] < 1) {
                            flagBytes[8]++;
                            if (flagBytes[8] >= 1) {autoPlay = startDialog(14);}
                        }
                        if (!autoPlay && hasEntry) {
                            selectItem(entryIndex);
                        }
                    }
                }
            }
            if (cooldown != 0) {
                return true;
            }
            if (actionQueued) {
                actionQueued = false;
                if (facingIndex != -1) {
                    playSound(0, 128, 1);
                    // facingIndex 0..3 maps to ETK_RD, ETK_RD2, ETK_SHIFT1 and ETK_RU, which are
                    // two apart.
                    int act = ETK_RD + (facingIndex << 1);
                    if (act == ETK_RU) {
                        cooldown = -1;
                        resetSelection2();
                        hasEntry = true;
                        if (flagBytes[7] == 1 && entryIndex >= 0) {
                            selectItem(entryIndex);
                        }
                        if (!autoPlay && findNextStartUnflagged(1) > 0) {autoPlay = startDialog(15);}
                    }
                    else {
                        runScriptStep(act, -1);
                    }
                }
            }
        }
        return true;
    }

}
