import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * State lives in static fields, so it is shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static ByteReader reader;
    private static ByteReader tempReader;
    private static int[] intBuffer;
    private static int stateValue;
    private static int stateCount;
    /**
     * Four-byte PNG chunk type names.
     */
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static int bufferPos;

    private static byte[] imageBuffer = new byte[23889];

    private static Image[] images = new Image[290];

    private static int lastTimeMs2 = 0;

    private static int clipHeight2;

    private static int currentTime;

    private static int accumulatedMs;

    private static int timeMark;

    private static int clipWidth2;

    private static byte[] flagBytes;

    private static int cursor;

    private static String[] strings = new String[386];

    private static boolean[] flags = new boolean[110];

    private static int osLastTime = 0;

    private static Graphics gfx;

    private static ByteArrayOutputStream byteBuffer;

    private static DataOutputStream dataOut;

    private static boolean paused2;

    private static boolean ended;

    private static int fadeAlpha;

    private static Object lock = new Object();

    private static boolean soundOn;

    private static boolean animating;

    private static boolean dirty4;

    private static int gameState;

    private static String statusText;

    private static int[] itemIds = new int[11];

    private static int selectedItem;

    private static int cursorX;

    private static int cursorY;

    private static int nextPhase;

    private static Sprite[] sprites;

    private static int focusMode;

    private static int gridY;

    private static int effectCount;

    private static int alphaCounter;

    private static int animFrame2;

    private static int animDuration;

    private static int idleCount;

    private static int stepCount;

    private static int actionIndex;

    private static int dialogTimer;

    private static boolean canContinue;

    private static boolean dialogOpened;

    private static int currentEpisode;

    private static boolean hasSave;

    private static int fadeLevel2;

    private static int holdCount;

    private static boolean blockMoves;

    private static boolean actionConsumed;

    private static int exitCode;

    private static boolean attacking;

    private static boolean autoPlaying;

    private static int blinkStartMs;

    private static int closingTimer;

    private static int idleTimer2;

    private static int[] animIndices;

    private static int[] colorB;

    private static int commandStep;

    private static int livesLeft;

    private static int coinsHeld;

    private static int lastLinkB;

    private static int linkTarget;

    private static int keys;

    private static int extraAction;

    private static int health;

    private static int pendingToggleValue;

    private static int ammo;

    private static int[] cellData;

    private static int cellCount;

    private static int[] cellIs;

    private static int[] cellFlags;

    private static int countV;

    private static int bonusIndex;

    private static int pageWidth;

    private static int lastInput;

    private static boolean dragging;

    private static int idleTimer;

    private static int menuKind;

    private static int fadeOut;

    private static int boostTimer;

    private static int[] eventList;

    private static int boxWidth2;

    private static int camPos;

    private static int clipTop;

    private static int camTarget;

    private static boolean moveDone;

    private static boolean hasExtra;

    private static int choiceIndex2;

    private static int iconMode;

    private static int[] eventData;

    private static int currentPage;

    private static int maxLives;

    private static int hotspotIndex;

    private static int hotspotX;

    private static int mapData;

    private static String[] labels3;

    private static int elapsedFrames;

    private static int episodeNo;

    private static int frameCounter3;

    private static void drawCredits() {
        int y, i, elapsed;
        String[] texts;
        gfx.setColor(0x000000);
        gfx.fillRect(0, 0, 240, 297);
        // Phases run from blinkStartMs: text while elapsed is within idleTimer2, then frame 16 for
        // 2 s, frame 17 for 2 s, then frame 14 from then on.
        elapsed = currentTime - blinkStartMs;

        if (elapsed <= idleTimer2) {
            texts = wrapText(strings[72], 233, 0x400);
            int totalHeight = texts.length * getFontHeight(0x400);
            // y is negative when the text overflows; a 397-pixel block gives -100.
            y = 297 - totalHeight;
            // Overflowing text also fixes idleTimer2 at 6000, which shifts when the later frames
            // appear.
            if (totalHeight > 297) {
                // text taller than the screen: scroll it up over the middle three fifths
                idleTimer2 = 6000;
                // Before 1200 ms the top line is at y 0; after 4800 ms the block stays
                // bottom-aligned. At 3000 ms y is -100 * 1800 / 3600 = -50.
                if (elapsed < idleTimer2 * 4 / 5) {
                    if (elapsed < idleTimer2 / 5) {
                        y = 0;
                    } else {
                        y = y * (elapsed - idleTimer2 / 5) / (idleTimer2 * 3 / 5);
                    }
                }
            } else {
                // Short text is centred vertically at (297 - height) / 2.
                y >>= 1;
            }

            gfx.setColor(0xffffff);
            for (i = 0; i < texts.length; i++) {
                drawTextAligned(0x400, texts[i], 120, y, 17);
                y += getFontHeight(0x400);
            }
            // The wrapped lines are rebuilt on every draw, so they are released here.
            clearStrings(texts);
        } else if (elapsed <= idleTimer2 + 2000) {
            drawFrame(16, 120, 148, 3, 0);
        } else if (elapsed <= idleTimer2 + 4000) {
            drawFrame(17, 120, 148, 3, 0);
        } else {
            drawFrame(14, 120, 148, 3, 0);
        }
    }

    private static String buildLabel(int indexIn, int mode, int current) {
        String s;
        int done, total;

        s = strings[indexIn % 65388];
        // Mode 0 replaces an entry whose field 1 is 0 with a generic label numbered from 1, so
        // entry 2 gets " #3".
        if (mode == 0) {
            if (readEntryField(current, 1) == 0) {
                s = new StringBuffer().append(strings[134]).append(" #").append(current + 1).toString();
            }
        } else if (mode == 1) {
            // Returning null drops the entry; buildMenuList skips nulls both when counting and
            // when filling.
            if (readObjectField(current, 1) == 2) {
                return null;
            }
            // Outside exitCode 6, bank entry 1 is the done count and the total adds entry 0 to it.
            if (exitCode != 6) {
                done = readBankEntry(1);
                total = done + readBankEntry(0);
            } else {
                done = elapsedFrames;
                total = maxLives;
            }
            s = replacePlaceholder(s, new StringBuffer().append("").append(done).append("/").append(total).toString(), 1);
        }

        return s;
    }

    private static String[] buildMenuList(int maxWidth, int[] arr, int stride, int index, int callId) {
        String str;
        String[] result;
        String[] tmp;
        int count, total, lineIndex;
        int i, j, k;

        // Entries are stride ints long; a trailing partial entry is ignored.
        count = arr.length / stride;
        total = 0;
        k = index;
        for (i = 0; i < count; i++) {
            str = buildLabel(arr[k], callId, i);
            // This pass only counts wrapped lines to size the result.
            if (str != null) total += wrapText(str, maxWidth, 0x400, -1).length;
            k += stride;
        }

        result = new String[total];
        k = 2;
        lineIndex = 0;
        for (i = 0; i < count; i++) {
            str = buildLabel(arr[k], callId, i);
            if (str != null) {
                tmp = wrapText(str, maxWidth, 0x400);
                int length = tmp.length;
                for (j = 0; j < length; j++)
                    result[lineIndex + j] = new StringBuffer().append("").append(i).append(" ").append(tmp[j]).toString();
                clearStrings(tmp);
                lineIndex += length;
            }
            k += stride;
        }

        return result;
    }

    private static int countItemsOfType(int[] arr, int stride, int type) {
        int i, j, n, count;
        count = 0;
        j = 1;
        n = arr.length / stride;
        for (i = 0; i < n; i++) {
            // The low 5 bits of an entry's second int hold its type.
            if ((arr[j] & 31) == type) count++;
            j += stride;
        }

        return count;
    }

    private static boolean markItem(int[] arr, int stride, int itemId, int mask, boolean flag) {
        int result, offset, i, j, temp;
        result = findItemIndex(arr, stride, itemId);
        if (result != -1) {
            offset = result * stride;
            // Only the low 5 bits are replaced: 0x47 with mask 3 becomes 0x43. A mask above 31
            // would also set upper bits.
            arr[offset + 1] = arr[offset + 1] >> 5 << 5 | mask;
            if (flag) {
                // move the entry to the front of the list
                for (i = result - 1; i >= 0; i--) {
                    offset -= stride;
                    for (j = 0; j < stride; j++) {
                        temp = arr[offset + j];
                        arr[offset + j] = arr[offset + stride + j];
                        arr[offset + stride + j] = temp;
                    }
                }
            }
            return true;
        } else return false;
    }

    /**
     * Returns the entry number, not the array offset. The first match wins, and -1 means no
     * entry's first int matches.
     */
    private static int findItemIndex(int[] arr, int stride, int targetId) {
        int i, n, tmp;
        tmp = 0;
        n = arr.length / stride;
        for (i = 0; i < n; i++) {
            if (arr[tmp] == targetId) return i;
            tmp += stride;
        }

        return -1;
    }

    private static void clearStrings(String[] arr) {
        int i;
        if (arr != null)
            for (i = 0; i < arr.length; i++) arr[i] = null;
    }

    private static void startEpisode() {
        String s;
        int scriptNo, result, i;
        boolean newGame;
        exitCode = 0;
        initAll();
        fadeLevel2 = 0;
        loadStringRange(4);
        loadSection(3);
        loadStringTable(11);
        blockMoves = false;
        // A stored episode that differs from the current one discards every save before anything
        // is loaded.
        if (currentEpisode != flagBytes[4]) clearSaves();
        episodeNo = currentEpisode;
        s = new StringBuffer().append("EPISODE").append(episodeNo).toString();
        // Resolves scene keys 1 through 9 against "EPISODE" plus the number.
        for (i = 0; i < 9; i++)
            resolveSceneKey(i == 0 ? 1 : i + 1, s);

        loadSection(11);
        loadStringRange(8);
        runEventBlock(0x10006);
        scriptNo = 0;
        parseEventScript(readIntChunk(1, 0x10001, null), scriptNo);
        // A zero scene byte means no saved progress. New games start at scene 1 with flagBytes[5]
        // set to 100.
        newGame = flagBytes[3] == 0;
        if (newGame) flagBytes[5] = 100;
        result = loadSceneByNumber(newGame ? 1 : flagBytes[3]);
        // Inventory is written at once only for a new game whose first scene load returned -100.
        if (result == -100 && newGame) saveInventory();
    }

    private static void saveProgress() {
        int i;
        // Stored as a byte. A zero here makes the next startEpisode treat the game as new.
        flagBytes[3] = (byte) frameCounter3;
        // With no progress to record, only the options are saved and every record is left as it
        // was.
        if (frameCounter3 == 0) {
            loadOptions();
            return;
        }

        flagBytes[4] = (byte) episodeNo;
        loadOptions();
        byte[] arr;
        switch (exitCode) {
            case 4:
                clearAttackState();
                if (attacking) saveState();
                break;

            case 6:
                if (eventData != null) {
                    try {
                        byteBuffer = new ByteArrayOutputStream();
                        dataOut = new DataOutputStream(byteBuffer);
                        // Record layout: one byte, five ints, one byte, 22 bytes in all.
                        dataOut.writeByte((byte) currentPage);
                        dataOut.writeInt(hotspotX);
                        dataOut.writeInt(hotspotIndex);
                        dataOut.writeInt(mapData);
                        dataOut.writeInt(choiceIndex2);
                        dataOut.writeInt(iconMode);
                        dataOut.writeByte((byte) elapsedFrames);
                    } catch (Exception _ex) {
                    }
                    arr = byteBuffer.toByteArray();
                    byteBuffer = null;
                    dataOut = null;
                    writeRecord("nciMat", arr);
                }
                if (attacking) saveState();
                break;
            case 2:
                i = 0;
                try {
                    byteBuffer = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(byteBuffer);
                    // This layout must match the read order in loadProgress field for field. Every
                    // value except the int goes out as its low 8 bits, so only values in -128..127
                    // come back unchanged.
                    for (int j = 0; j < cellCount; j++) {
                        dataOut.writeByte(cellData[i + 8]);
                        dataOut.writeByte(cellData[i + 9]);
                        dataOut.writeByte(cellData[i + 10]);
                        dataOut.writeInt(cellData[i + 12]);
                        // Only cells whose type field is 0 or 2 carry a fifth byte, and the slot
                        // it comes from depends on that type.
                        if (cellData[i] == 0) dataOut.writeByte(cellData[i + 13]);
                        else if (cellData[i] == 2) dataOut.writeByte(cellData[i + 14]);
                        // Cells are not a fixed size; getGlyphOffset(i) gives the start of the
                        // next one.
                        i = getGlyphOffset(i);
                    }
                    for (int k = 0; k < countV; k++)
                        dataOut.writeByte(cellFlags[(k << 1) + 1]);
                    dataOut.writeByte(idleTimer);
                    dataOut.writeByte(bonusIndex);
                    dataOut.writeByte(pageWidth);
                    dataOut.writeByte(health);
                    dataOut.writeByte(pendingToggleValue);
                    dataOut.writeByte(livesLeft);
                    dataOut.writeByte(coinsHeld);
                    dataOut.writeByte(lastLinkB);
                    dataOut.writeByte(ammo);
                    dataOut.writeByte(keys);
                    dataOut.writeByte(extraAction);
                    dataOut.writeByte(linkTarget);
                } catch (Exception _ex) {
                }
                arr = byteBuffer.toByteArray();
                byteBuffer = null;
                dataOut = null;
                writeRecord("nciHid", arr);
                break;
        }
        // The shared tables are saved for every exitCode, after the mode-specific record.
        saveCatalog();
        saveProgress2();
        saveInventory();
        saveState3();
        saveObjectTable();
    }

    private static void loadProgress() {
        int i;
        byte[] arr = null;
        switch (exitCode) {
            case 4:
                arr = readRecord("nciInt");
                if (arr != null) {
                    try {
                        tempReader = wrapBytes(arr);
                        // Each inline read advances pos before checking. Past the limit, with
                        // nothing more to peek, it yields -1, so a short record leaves the later
                        // fields at -1 instead of failing.
                        boxWidth2 = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        clipTop = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        hasExtra = (byte) (++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1]) != 0;
                        // Without the extra block, the four bytes it would hold are skipped, so
                        // the event ints that follow sit at the same offset either way.
                        if (hasExtra) {
                            for (i = 0; i <= 1; i++) {
                                animIndices[i] = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                                colorB[i] = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                            }

                        } else tempReader.pos += 4;
                        // Positions are kept as 16.16 fixed point; a stored clipTop of 5 becomes
                        // 327680.
                        camPos = clipTop << 16;
                        camTarget = boxWidth2 << 16;
                        // Each entry equal to 0xff000034 takes the next stored int into the slot
                        // after it, in array order. Such a marker must not be the last element.
                        for (i = 0; i < eventList.length; i++)
                            if (eventList[i] == 0xff000034)
                                eventList[i + 1] = (tempReader.pos += 4) > tempReader.limit && !canPeek(tempReader, 4) ? -1 : tempReader.data[tempReader.pos - 4] << 24 | (tempReader.data[tempReader.pos - 3] & 0xff) << 16 | (tempReader.data[tempReader.pos - 2] & 0xff) << 8 | tempReader.data[tempReader.pos - 1] & 0xff;

                        applyPosition(boxWidth2);
                        moveDone = false;
                        tempReader = closeReader(tempReader);
                    } catch (Exception _ex) {
                    }
                    // attacking is recomputed only when the extra block was present; otherwise it
                    // keeps its prior value.
                    if (hasExtra) attacking = hasActiveEvent(eventList);
                }
                break;

            case 6:
                loadMaterialState();
                break;

            case 2:
                arr = readRecord("nciHid");
                if (arr != null) {
                    i = 0;
                    try {
                        tempReader = wrapBytes(arr);
                        for (int j = 0; j < cellCount; j++) {
                            cellData[i + 8] = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                            cellData[i + 9] = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                            cellData[i + 10] = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                            cellData[i + 12] = (tempReader.pos += 4) > tempReader.limit && !canPeek(tempReader, 4) ? -1 : tempReader.data[tempReader.pos - 4] << 24 | (tempReader.data[tempReader.pos - 3] & 0xff) << 16 | (tempReader.data[tempReader.pos - 2] & 0xff) << 8 | tempReader.data[tempReader.pos - 1] & 0xff;
                            if (cellData[i] == 0) cellData[i + 13] = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                            else if (cellData[i] == 2)
                                cellData[i + 14] = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                            i = getGlyphOffset(i);
                        }

                        for (int k = 0; k < countV; k++)
                            cellFlags[(k << 1) + 1] = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];

                        idleTimer = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        bonusIndex = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        pageWidth = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        health = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        pendingToggleValue = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        livesLeft = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        coinsHeld = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        lastLinkB = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        ammo = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        keys = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        extraAction = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        linkTarget = ++tempReader.pos > tempReader.limit && !canPeek(tempReader, 1) ? -1 : tempReader.data[tempReader.pos - 1];
                        // -1 means no bonus. A record too short to hold this byte also reads as
                        // -1, so no animation is restarted then.
                        if (bonusIndex != -1) {
                            // The animation uses the even slot paired with the restored bonus.
                            startAnimation(cellIs, cellFlags[2 * bonusIndex]);
                            attacking = true;
                            commandStep = 0;
                        }
                        tempReader = closeReader(tempReader);
                    } catch (Exception _ex) {
                    }
                }
                break;
        }
        // The shared tables load for every exitCode, whether or not the mode record existed.
        loadInventory();
        readEventTable();
        loadObjectTable();
    }

    private static void clearSaves() {
        // Zeroing the episode and scene bytes makes the next startEpisode start a new game.
        flagBytes[4] = 0;
        flagBytes[3] = 0;
        loadOptions();
        deleteRecord("nciHid");
        deleteRecord("nciInt");
        deleteRecord("nciMat");
        deleteRecord("nciDia");
        deleteRecord("nciInv");
        deleteRecord("nciEvi");
        deleteRecord("nciObj");
    }

    private static void decrementSaveTimer(int i) {
        // Counts down by one per call and stops at zero.
        flagBytes[5]--;
        if (flagBytes[5] < 0) flagBytes[5] = 0;
    }

    private static void playEffect(int i) {
        // startDialog(13) is retried on each call until it reports true.
        if (!autoPlaying) autoPlaying = startDialog(13);
        // Values other than 0, 1 and 2 vibrate nothing.
        switch (i) {
            case 0:
                vibrate(100);
                break;

            case 1:
                vibrate(200);
                break;

            case 2:
                vibrate(450);
                break;
        }
    }

    /**
     * Expects min <= max. Otherwise inputs below min give min and all others give max.
     */
    private static int clampInt(int index, int min, int max) {
        if (index < min) return min;
        if (index > max) return max;
        else return index;
    }

    /**
     * Bits of useTimeFlag pick the modifiers: 1 pause hold, 2 menu or boost, 4 attack, 8 dialog.
     * They add to position in turn, and a blocked one returns get at once, skipping the rest.
     * Multiplying before dividing keeps precision: delta 60 with holdCount 150 moves by 30.
     * isInverse adds the offset; otherwise it is subtracted.
     */
    private static int applyModifiers(int position, int delta, int get, boolean isInverse, int useTimeFlag) {
        if (!ended && paused2 && (useTimeFlag & 1) != 0)
            if (isReadyToContinue()) position += delta * holdCount / 300 * (isInverse ? 1 : -1);
            else return get;
        if ((useTimeFlag & 2) != 0 && (menuKind == 1 || menuKind == 2 || boostTimer != 0))
            if (boostTimer == 0) return get;
            else position += delta * fadeOut / 300 * (isInverse ? 1 : -1);
        if (attacking && (useTimeFlag & 4) != 0) {
            // The attack factor is clamped at zero. The dialog factor below is not, so it goes
            // negative once |dialogTimer| exceeds 250.
            int i1 = 250 - absolute(closingTimer);
            if (i1 < 0) i1 = 0;
            position += delta * i1 / 250 * (isInverse ? 1 : -1);
        }
        if (autoPlaying && (useTimeFlag & 8) != 0) {
            if (exitCode == 4 && (actionIndex == 0 && dialogTimer < 0 || actionIndex == 15 && dialogOpened && dialogTimer > 0))
                return get;
            position += delta * (250 - absolute(dialogTimer)) / 250 * (isInverse ? 1 : -1);
        }

        return position;
    }

    /**
     * Non-positive input yields 0. While paused, 90 with holdCount 100 becomes 60. Menu kinds 1 or
     * 2 with no boost give 0.
     */
    private static int scaleByModifier(int in) {
        if (in <= 0) return 0;
        if (!ended && paused2)
            if (isReadyToContinue()) in = in * (300 - holdCount) / 300;
            else return 0;
        if (menuKind != 1 && menuKind != 2 && boostTimer == 0) return in;
        if (boostTimer != 0) return in * (300 - fadeOut) / 300;
        else return 0;
    }

    /**
     * In exitCode 2 the key is stored and always reported as handled. Modes other than 2 and 4
     * report false.
     */
    private static boolean handleKeyEvent(int evType, int target, int osType) {
        switch (exitCode) {
            case 2:
                actionConsumed = false;
                dragging = true;
                lastInput = evType;
                return true;

            case 4:
                return startScript(evType);

            default:
                return false;
        }
    }

}
