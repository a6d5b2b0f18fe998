import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static final String JOIN_CHAR = "_";
    private static final int SCENE_INDEX_BASE = 150;
    private static final int CHUNK_TABLE_SIZE = 290;
    private static final int STR_OFFSET_COUNT = 114;
    private static final int STR_OFFSET_BASE = 102;
    private static final int STR_LIMIT = 65388;
    private static final int MAX_CHAPTERS = 12;
    private static final int MAX_SCENES = 26;
    private static final int LINE_THRESHOLD = 6;
    private static final int TARGET_DIALOG_WIDTH = 240;

    private static ByteReader reader;
    private static ByteReader palette2;
    private static int[] argbBuffer;
    private static int counter;
    private static boolean alphaChannel;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBuffer = new byte[23889];
    private static int lineHeight;
    private static int inputState = 0;
    private static byte[][] byteTables;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight2;
    private static int averageDelta;
    private static int posX;
    private static int posY;
    private static int posZ;
    private static int pendingValue;
    private static int pendingValue2;
    private static byte[] flagBytes;
    private static short[] indexTable;
    private static int[] intTable;
    private static String[] labels = new String[386];
    private static boolean[] flagTable = new boolean[110];
    private static boolean[] flagTable2 = new boolean[20];
    private static Graphics graphics;
    private static Graphics bufferGraphics;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;
    private static boolean paused2;
    public static boolean enabled;
    private static boolean modeFlag1;
    private static boolean modeFlag2;
    private static boolean modeFlag3;
    private static boolean modeFlag4;
    private static int gameState;
    private static int[] slotValues = new int[11];
    private static int selectedIndex;
    private static int pageIndex;
    private static int scrollIndex;
    private static String currentText;
    private static String pendingText;
    private static ChapterInfo[] chapters;
    private static String[] sceneNames;
    private static ByteReader currentChunk;
    private static boolean hasSaveData;
    private static int[] chunkOffsets2;
    private static int[] chunkLengths;
    private static int[] cellStates;
    private static int[] chunkSizes;
    private static int savedViewX;
    private static int savedViewY;
    private static int savedViewWidth;
    private static int savedViewHeight;
    private static Random random;
    private static int[] animTable;
    private static int actionIndex;
    private static boolean[] dialogSeen;
    private static int dialogX;
    private static int dialogY2;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int textScroll;
    private static String[] dialogLines;
    private static int dialogTimer;
    private static int textProgress;
    private static boolean canContinue;
    private static int choiceWidth;
    private static int choiceIndex;
    private static boolean dialogOpened;
    private static int lastChoice;
    private static int lastHint;
    private static int pendingKeyA;
    private static int loopTrack;
    private static int mainTrack;
    private static boolean holdActive;
    private static boolean isSettled;
    private static int holdCount;
    private static int leftItem;
    private static int rightItem;
    private static boolean hasPremiumItem;
    private static int dialogHandle;
    private static boolean actionConsumed;
    private static int menuType;
    private static boolean autoPlaying;
    private static int cursor2;
    private static boolean gamePaused;
    private static boolean flagT;
    private static int dialogHeightOffset;
    private static String statusText;
    private static String[] textLines;
    private static boolean hasEntry;
    private static int entryIndex;

    /** Initializes the chapter tables on first use, then checks the scene key and records the chapter's name. */
    private static int resolveSceneKey(int sceneId, String suffix) {
        // hasSaveData doubles as the first-use flag. The tables are built once; later calls only
        // check the key and record the name.
        if (!hasSaveData) {
            chapters = new ChapterInfo[MAX_CHAPTERS];
            for (int i = 0; i < MAX_CHAPTERS; i++) {
                chapters[i] = new ChapterInfo();
                chapters[i].name = "";
            }
            sceneNames = new String[MAX_SCENES];
            sceneNames[0] = "0_CATALOG";
            sceneNames[1] = "1_EPISODE2";
            sceneNames[2] = "2_EPISODE2";
            sceneNames[3] = "3_EPISODE2";
            sceneNames[4] = "4_EPISODE2";
            sceneNames[5] = "5_EPISODE2";
            sceneNames[6] = "6_EPISODE2";
            sceneNames[7] = "7_EPISODE2";
            sceneNames[8] = "8_EPISODE2";
            sceneNames[9] = "9_EPISODE2";
            sceneNames[10] = "10_EPISODE2_SCENE1";
            sceneNames[11] = "10_EPISODE2_SCENE2";
            sceneNames[12] = "10_EPISODE2_SCENE3";
            sceneNames[13] = "10_EPISODE2_SCENE4";
            sceneNames[14] = "10_EPISODE2_SCENE5";
            sceneNames[15] = "10_EPISODE2_SCENE6";
            sceneNames[16] = "10_EPISODE2_SCENE7";
            sceneNames[17] = "10_EPISODE2_SCENE8";
            sceneNames[18] = "10_EPISODE2_SCENE9";
            sceneNames[19] = "10_EPISODE2_SCENE10";
            sceneNames[20] = "10_EPISODE2_SCENE11";
            sceneNames[21] = "10_EPISODE2_SCENE12";
            sceneNames[22] = "10_EPISODE2_SCENE13";
            sceneNames[23] = "10_EPISODE2_SCENE14";
            sceneNames[24] = "10_EPISODE2_SCENE15";
            sceneNames[25] = "11_R";
            chunkOffsets2 = new int[CHUNK_TABLE_SIZE];
            chunkLengths = new int[CHUNK_TABLE_SIZE];
            for (int i = 0; i < CHUNK_TABLE_SIZE; i++) {
                // -1 marks a slot with no chunk data yet.
                chunkOffsets2[i] = -1;
                chunkLengths[i] = -1;
            }
            cellStates = new int[MAX_CHAPTERS];
            chunkSizes = new int[MAX_CHAPTERS];
            for (int i = 0; i < MAX_CHAPTERS; i++) {
                chunkSizes[i] = 0;
                cellStates[i] = 0;
            }
            hasSaveData = true;
            currentChunk = null;
        }
        suffix = suffix.toUpperCase();
        // For example, sceneId 10 with "episode2_scene3" gives "10_EPISODE2_SCENE3".
        String candidate = sceneId + JOIN_CHAR + suffix;
        candidate = candidate.toUpperCase();
        boolean found = false;
        for (int i = 0; i < sceneNames.length; i++) {
            // A match also proves sceneId lies in 0..11, because every name starts with one of
            // those numbers, so chapters[sceneId] below is in range.
            if (sceneNames[i].equals(candidate)) {
                found = true;
                break;
            }
        }
        if (!found) {
            // -103 means the key is not in sceneNames and nothing changes; -100 means success.
            return -103;
        }
        chapters[sceneId].name = suffix;
        // Each scene owns four intTable slots starting at 150, and a non-zero slot 0 means it has
        // an offset file. sceneId 3 reads intTable[162].
        if (intTable[SCENE_INDEX_BASE + (sceneId << 2)] != 0) {
            loadSceneOffsets(sceneId);
        }
        return -100;
    }

    /** Closes the active reader and forgets the current chunk. */
    private static void reloadCurrentChunk() {
        reader = closeReader(reader);
        currentChunk = null;
    }

    /** Opens the chunk file of the given type for a chapter and makes it the active reader. */
    private static boolean openChunkStream(int chapterId, int fileType) {
        boolean success = false;
        try {
            // Chapter 10 named "EPISODE2_SCENE3" with type 2 opens "10_EPISODE2_SCENE3_0.2".
            String path = chapterId + JOIN_CHAR
                + chapters[chapterId].name.toUpperCase()
                + "_0" + "." + fileType;
            currentChunk = openResource(path, 0);
            if (currentChunk == null) {
                return false;
            }
            // The previous reader is closed only once the new one has opened, so a failed open
            // leaves it in place.
            closeReader(reader);
            reader = currentChunk;
            success = true;
        } catch (Exception ignored) {}
        return success;
    }

    /** Loads the chapter's string records into the label table. */
    private static void loadStringTable(int chapterId) {
        // Slot 2 of the scene's four intTable entries gates the string file.
        if (intTable[SCENE_INDEX_BASE + ((chapterId << 2) + 2)] == 0) {
            return;
        }
        // The chapter's old strings are cleared even if the file then fails to open.
        clearStringTable(chapterId);
        try {
            if (openChunkStream(chapterId, 1)) {
                int i = 0;
                // big-endian int, -1 past the end of the data
                int count = (currentChunk.position += 4) > currentChunk.limit && !ensureAvailable(currentChunk, 4) ? -1
                        : currentChunk.data[currentChunk.position - 4] << 24 | (currentChunk.data[currentChunk.position - 3] & 0xff) << 16
                        | (currentChunk.data[currentChunk.position - 2] & 0xff) << 8 | currentChunk.data[currentChunk.position - 1] & 0xff;
                // A count of zero or -1 leaves the chapter's strings cleared.
                if (count > 0) {
                    int[] keys = new int[count];
                    // All keys are read before any string, so the file holds the key block first
                    // and the strings after it, in the same order.
                    for (i = 0; i < count; i++) {
                        keys[i] = (currentChunk.position += 4) > currentChunk.limit && !ensureAvailable(currentChunk, 4) ? -1
                                : currentChunk.data[currentChunk.position - 4] << 24 | (currentChunk.data[currentChunk.position - 3] & 0xff) << 16
                                | (currentChunk.data[currentChunk.position - 2] & 0xff) << 8 | currentChunk.data[currentChunk.position - 1] & 0xff;
                    }
                    for (i = 0; i < count; i++) {
                        if (keys[i] != -1) {
                            tick(10, i);
                            // Keys wrap modulo 65388 onto a label slot; key 65429 lands in
                            // labels[41].
                            labels[keys[i] % STR_LIMIT] = readUtf(currentChunk);
                        }
                    }
                }
                reloadCurrentChunk();
            }
        } catch (Exception ignored) {}
    }

    /** Clears the chapter's entries in the label table. */
    private static void clearStringTable(int chapterId) {
        if (intTable[chapterId + STR_OFFSET_COUNT] <= 0) {
            return;
        }
        for (int i = 0; i < intTable[chapterId + STR_OFFSET_COUNT]; i++) {
            // With base 65400 and count 3, labels 12, 13 and 14 are cleared.
            int sharedId = (intTable[chapterId + STR_OFFSET_BASE] + i) % STR_LIMIT;
            labels[sharedId] = null;
        }
    }

    /** Maps an id to its group: 11, 10 or 1, and -1 below 65537. */
    private static int keyToMediaType(int key) {
        if (key >= 65542) {
            return 11;
        }
        if (key >= 65541) {
            return 10;
        }
        if (key >= 65537) {
            return 1;
        }
        return -1;
    }

    /** Load the active resource offset/length tables for the selected chapter. */
    private static int loadSceneOffsets(int chapterId) {
        int result = -102;
        try {
            if (openChunkStream(chapterId, 2)) {
                for (int i = 0; i < intTable[chapterId + 210]; i++) {
                    // Entry ids are read from intTable starting at 222 plus the chapter's base at
                    // intTable[chapterId + 198]. After % 65535 they index arrays of MAX_CHAPTERS
                    // slots.
                    int chunkId = 222 + (intTable[chapterId + 198] + i);
                    int index = intTable[chunkId] % 65535;
                    int offset = (currentChunk.position += 4) > currentChunk.limit && !ensureAvailable(currentChunk, 4) ? -1
                            : currentChunk.data[currentChunk.position - 4] << 24 | (currentChunk.data[currentChunk.position - 3] & 0xff) << 16
                            | (currentChunk.data[currentChunk.position - 2] & 0xff) << 8 | currentChunk.data[currentChunk.position - 1] & 0xff;
                    // The first block of ints goes into chunkSizes and the second into cellStates.
                    // readIntChunk uses the first as an entry's byte length, and seekChunkEntry
                    // uses the second as a byte offset from the start of the file. Each block
                    // holds intTable[chapterId + 210] values, in the same entry order.
                    chunkSizes[index] = offset;
                }
                for (int i = 0; i < intTable[chapterId + 210]; i++) {
                    int chunkId = 222 + (intTable[chapterId + 198] + i);
                    int index = intTable[chunkId] % 65535;
                    int length = (currentChunk.position += 4) > currentChunk.limit && !ensureAvailable(currentChunk, 4) ? -1
                            : currentChunk.data[currentChunk.position - 4] << 24 | (currentChunk.data[currentChunk.position - 3] & 0xff) << 16
                            | (currentChunk.data[currentChunk.position - 2] & 0xff) << 8 | currentChunk.data[currentChunk.position - 1] & 0xff;
                    cellStates[index] = length;
                }
                reloadCurrentChunk();
                result = -100;
            }
        } catch (Exception ignored) {}
        return result;
    }

    /** Seek the active chunk stream to the requested resource entry. */
    private static boolean seekChunkEntry(int chapterId, int chunkId) {
        chunkId %= 65535;
        boolean success = false;
        try {
            if (openChunkStream(chapterId, 2)) {
                // The stream was just reopened, so the offset counts from the start of the file.
                // On success the stream stays open as the active reader, and the caller must call
                // reloadCurrentChunk.
                reader.position += cellStates[chunkId];
                success = true;
            }
        } catch (Exception ignored) {}
        return success;
    }

    /** Reads an entry as an int array; returns the given array if the entry can't be opened. */
    private static int[] readIntChunk(int chapterId, int chunkId, int[] defaultValues) {
        chunkId %= 65535;
        try {
            if (seekChunkEntry(chapterId, chunkId)) {
                // The size is in bytes, four per int, and values past the data read as -1. On any
                // failure the caller's array comes back unchanged.
                defaultValues = new int[chunkSizes[chunkId] / 4];
                for (int i = 0, pos = 0; pos < chunkSizes[chunkId]; i++, pos += 4) {
                    defaultValues[i] = (currentChunk.position += 4) > currentChunk.limit && !ensureAvailable(currentChunk, 4) ? -1
                            : currentChunk.data[currentChunk.position - 4] << 24 | (currentChunk.data[currentChunk.position - 3] & 0xff) << 16
                            | (currentChunk.data[currentChunk.position - 2] & 0xff) << 8 | currentChunk.data[currentChunk.position - 1] & 0xff;
                }
                reloadCurrentChunk();
            }
        } catch (Exception ignored) {}
        return defaultValues;
    }

    /** Returns the absolute value. */
    private static int absolute(int value) {
        return value < 0 ? -value : value;
    }

    /** Save the current clip rectangle. */
    private static void saveViewport() {
        savedViewX = clipX;
        savedViewY = clipY;
        savedViewWidth = clipWidth;
        savedViewHeight = clipHeight2;
    }

    /** Restore the most recently saved viewport clip rectangle. */
    private static void restoreViewport() {
        setClipRect(savedViewX, savedViewY, savedViewWidth, savedViewHeight);
    }

    /** Intersect drawing with a sub-rectangle and leave the restore point unchanged. */
    private static void clipViewport(int x, int y, int w, int h) {
        // Intersects with the saved viewport rather than the current clip, so repeated calls don't
        // narrow each other. A saved area of (0,0,240,297) and (200,10,100,50) give
        // (200,10,40,50).
        int left = savedViewX >= x ? savedViewX : x;
        int top = savedViewY >= y ? savedViewY : y;
        int right = savedViewX + savedViewWidth <= x + w ? savedViewX + savedViewWidth : x + w;
        int bottom = savedViewY + savedViewHeight <= y + h ? savedViewY + savedViewHeight : y + h;
        // A disjoint rectangle collapses to zero size instead of a negative one.
        if (right < left) {
            right = left;
        }
        if (bottom < top) {
            bottom = top;
        }
        setClipRect(left, top, right - left, bottom - top);
    }

    /** Returns a non-negative random value. */
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        // Clearing the sign bit gives 0..2147483647, and Integer.MIN_VALUE becomes 0.
        return random.nextInt() & 0x7fffffff;
    }

    /** Appends the values of one record, up to its -16777215 terminator, to the scene table. */
    private static int appendSceneData(int[] buffer, int start) {
        int count = 0;
        // The value at start itself is skipped and copying begins at start + 1. The terminator
        // test begins one index further on, so that first value is always copied. With start 0 and
        // the terminator at 4, indices 1..3 are appended and 5 is returned.
        int i = ++start;
        while (true) {
            count++;
            if (buffer[++i] == -16777215) {
                break;
            }
        }
        if (animTable == null) {
            animTable = new int[count];
            System.arraycopy(buffer, start, animTable, 0, count);
        } else {
            // Grows by copying into a new array each time; earlier records stay at the front.
            int[] temp = new int[animTable.length];
            System.arraycopy(animTable, 0, temp, 0, temp.length);
            animTable = null;
            animTable = new int[temp.length + count];
            System.arraycopy(temp, 0, animTable, 0, temp.length);
            System.arraycopy(buffer, start, animTable, temp.length, count);
        }
        // Returns the index just past the terminator, ready for the next record.
        return i + 1;
    }

    /** Looks up a record by key in the scene table and returns one of its values, or -1. */
    private static int findSceneValue(int key, int defaultValue, int index) {
        int i = 0, skip = 0;
        do {
            // A record is 5 ints plus 3 per count stored at offset 4, with the key at offset 1. A
            // first record with count 2 puts the next record at 11. Expects at least one record;
            // an empty table throws.
            skip = animTable[i + 4];
            if (animTable[i + 1] == key) {
                return animTable[i + index];
            }
            i += 5 + skip * 3;
        } while (i < animTable.length);
        return -1;
    }

    /** Opens a dialog once per action and lays out its size and text. */
    private static boolean startDialog(int actionId) {
        dialogOpened = false;
        // Each action opens only once until its dialogSeen flag is cleared, and actionId must be
        // below dialogSeen's length.
        if (flagBytes[6] != 0 && !dialogSeen[actionId]) {
            if (actionId == 14) {
                showGameOver(true);
            }
            dialogSeen[actionId] = true;
            actionIndex = actionId;
            textProgress = 0;
            // A positive dialogTimer is the opening animation counting down to 0; a negative one
            // is the closing animation counting down to -250.
            dialogTimer = 250;
            int lineH = getFontHeight(1024);
            int promptH = randomCoordinate(10, 1024);
            int contentW = measureJitteredText(10, 1024, labels[41]);
            dialogWidth = clampInt(120, contentW + 16, TARGET_DIALOG_WIDTH);
            // The default height is 7.5 lines plus a 17 px margin, and it stays in use when the
            // text must scroll.
            dialogHeight = 16 + lineH * 7 + (lineH >> 1) + 1;
            // 297 matches the full clip height used when drawing, and it shrinks by
            // dialogHeightOffset while paused2 is set.
            int screenH = 297 - (paused2 ? dialogHeightOffset : 0);
            if (dialogHeight > screenH) {
                dialogHeight = screenH;
            }
            String message = labels[(75 + actionIndex) % STR_LIMIT];
            if (actionIndex == 10) {
                message = labels[81] + " " + message;
            } else if (actionIndex == 13) {
                message = message + " " + labels[91];
            }
            if (actionIndex == 14 && dialogWidth < (choiceWidth << 1) + 16 + 3) {
                dialogWidth = (choiceWidth << 1) + 16 + 3;
            }
            clearStrings(dialogLines);
            dialogLines = null;
            do {
                dialogLines = null;
                dialogLines = wrapText(message, dialogWidth - 16, 1024, -1);
                // Widens by 32 per try until the text fits in six lines or the width passes 240.
                // The width is always left 32 past the last wrap tried.
                dialogWidth += 32;
                if (dialogWidth > TARGET_DIALOG_WIDTH) {
                    break;
                }
            } while (dialogLines.length > LINE_THRESHOLD);
            int referenceLines = dialogLines.length;
            dialogLines = null;
            // Because of that extra 32, dialogWidth - 48 re-wraps at the last width tried minus
            // 16, now passing the line count found above.
            dialogLines = wrapText(message, dialogWidth - 48, 1024, referenceLines);
            int longest = 0;
            for (int i = 0; i < dialogLines.length; i++) {
                int length = measureText(1024, dialogLines[i]);
                if (length > longest) {
                    longest = length;
                }
            }
            dialogWidth = clampInt(longest + 16, contentW + 16, TARGET_DIALOG_WIDTH);
            int textHeight = 16 + lineH * dialogLines.length + 1;
            // Text of six lines or fewer, or text that fits in four fifths of the screen, gets an
            // exact height. Otherwise the 7.5-line height from above stays and the body scrolls.
            // With screenH 297 that limit is 237 px.
            if (dialogLines.length <= LINE_THRESHOLD || textHeight + promptH <= (screenH << 2) / 5) {
                dialogHeight = textHeight;
            }
            if (actionIndex == 14) {
                // Action 14 reserves 23 px for the two choice buttons, here and in every
                // visible-height calculation.
                dialogHeight += 23;
            }
            dialogHeight += promptH;
            if (dialogHeight > screenH) {
                dialogHeight = screenH;
            }
            dialogX = (240 - dialogWidth) >> 1;
            dialogY2 = (screenH - dialogHeight) >> 1;
            int visibleHeight = dialogHeight - promptH - 16;
            if (actionIndex == 14) {
                visibleHeight -= 23;
            }
            int bodyHeight = dialogLines.length * lineH + 1;
            if (bodyHeight < visibleHeight) {
                // textScroll is 8.8 fixed point, and the draw subtracts it from the body top, so a
                // negative value centres a short body. Body 41 and visible 81 give -5120, which
                // moves the text down 20 px.
                textScroll = ((bodyHeight - visibleHeight) >> 1) << 8;
            } else {
                textScroll = 0;
            }
            choiceWidth = 15 + measureText(1024, labels[49]);
            canContinue = false;
            choiceIndex = 0;
            return true;
        }
        return false;
    }

    /** Saves the shown-dialog flags to the record store. */
    private static void saveProgress2() {
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            for (int i = 0; i < 16; i++) {
                // Exactly 16 flags are written, one byte each; loadProgress2 reads the same count
                // in the same order.
                dataOut.writeBoolean(dialogSeen[i]);
            }
        } catch (Exception ignored) {}
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        writeRecord("nciTut", data);
    }

    /** Loads the shown-dialog flags from the record store. */
    private static boolean loadProgress2() {
        byte[] data = readRecord("nciTut");
        if (data == null) {
            return false;
        }
        try {
            palette2 = wrapBytes(data);
            for (int i = 0; i < 16; i++) {
                // A short record reads as -1 past its end, which counts as seen.
                dialogSeen[i] = (++palette2.position > palette2.limit && !ensureAvailable(palette2, 1)
                        ? (byte) -1 : palette2.data[palette2.position - 1]) != 0;
            }
            palette2 = closeReader(palette2);
        } catch (Exception ignored) {}
        // Returns true whenever the record exists, even if parsing stopped early.
        return true;
    }

    /** Close the active dialog and release its wrapped text. */
    private static void closeDialog() {
        clearStrings(dialogLines);
        dialogLines = null;
        autoPlaying = false;
    }

    /** Accept or advance the current dialog/confirm prompt. */
    private static void handleDialogInput(int key) {
        // Navigation and confirm are ignored while the window animates or while actionConsumed is
        // set.
        if (!actionConsumed && dialogTimer == 0) {
            if (keyMatches(key, 131099)) {
                // On action 14, a choiceIndex of -1 blocks confirming.
                if (actionIndex != 14 || choiceIndex != -1) {
                    canContinue = true;
                }
            } else if (actionIndex == 14
                    && (keyMatches(key, 131078) || keyMatches(key, 131076))) {
                choiceIndex = ++choiceIndex & 1;
            }
        }
        if (actionIndex == 14) {
            // Keys 43 and 44 pick a button directly, and they work even during the animation.
            if (keyMatches(key, 43)) {
                choiceIndex = 1;
                canContinue = true;
                actionConsumed = paused2;
            } else if (keyMatches(key, 44)) {
                choiceIndex = 0;
                canContinue = true;
                actionConsumed = paused2;
            }
        }
        if (!keyMatches(key, 43)) {
            actionConsumed = paused2 & absolute(dialogTimer) < 250;
        }
    }

    /** Update dialog opening, closing, typewriter progress and confirm choice. */
    private static boolean updateDialog() {
        if (dialogTimer < 0) {
            dialogTimer -= averageDelta;
            // Closing ends after 250 units, and returning false tells the caller the dialog is
            // gone. Closing action 0 in menu type 4 chains straight into action 15.
            if (dialogTimer < -250) {
                if (menuType == 4 && actionIndex == 0) {
                    autoPlaying = startDialog(15);
                    if (autoPlaying) {
                        dialogOpened = true;
                        return true;
                    }
                } else if (actionIndex == 15 || actionIndex == 0) {
                    resetSelection2();
                }
                return false;
            }
        } else if (dialogTimer > 0) {
            dialogTimer -= averageDelta;
            if (dialogTimer <= 0) {
                dialogTimer = 0;
                textProgress = 1;
            }
        }
        // The typewriter effect runs up to 125 units per line, advanced in averageDelta steps.
        if (textProgress > 0
                && textProgress < dialogLines.length * 125) {
            textProgress += averageDelta;
        }
        if (dialogTimer != 0) {
            return true;
        }
        int promptH = randomCoordinate(10, 1024);
        int visibleHeight = dialogHeight - promptH - 16;
        int bodyHeight = dialogLines.length * getFontHeight(1024) + 1;
        if (actionIndex == 14) {
            visibleHeight -= 23;
        }
        textScroll = clampScroll(visibleHeight, bodyHeight, textScroll);
        actionConsumed = paused2;
        if (canContinue) {
            canContinue = false;
            if (actionIndex == 14) {
                if (choiceIndex == 1) {
                    // Choice 1 clears flagBytes[7] and reloads options. Choice 0 acts only in menu
                    // type 4 with a pending entry.
                    flagBytes[7] = 0;
                    loadOptions();
                    if (menuType == 2) {
                        resetSelection();
                    }
                } else if (choiceIndex == 0 && menuType == 4
                        && hasEntry) {
                    selectItem(entryIndex);
                }
                // -1 starts the closing animation.
                dialogTimer = -1;
            } else if (bodyHeight > visibleHeight
                    && textScroll < bodyHeight - visibleHeight << 8) {
                int lineH = getFontHeight(1024);
                // Pages by one visible height, then snaps back to a whole line. With lineH 16 and
                // visibleHeight 81, starting from 0, 20736 becomes 20480, which is 80 px or five
                // lines.
                textScroll += visibleHeight << 8;
                textScroll -= textScroll % (lineH << 8);
                textScroll = clampInt(textScroll, 0, bodyHeight - visibleHeight << 8);
            } else {
                dialogTimer = -1;
            }
        }
        return true;
    }

    /** Draw the speech window, wrapped text and the two choice buttons. */
    private static void paintDialog() {
        // progress runs from 0 to 250 while opening and from 250 back to 0 while closing; nothing
        // is drawn at scale 0.
        int progress = 250 - absolute(dialogTimer);
        int scale = scaleByModifier(progress);
        if (scale <= 0) {
            return;
        }
        setClipRect(0, 0, 240, 297);
        // The box grows from 32x32 to full size around the dialog centre.
        int currentWidth = 32 + (dialogWidth - 32) * scale / 250;
        int currentHeight = 32 + (dialogHeight - 32) * scale / 250;
        int x = dialogX + ((dialogWidth - currentWidth) >> 1);
        int y = dialogY2 + ((dialogHeight - currentHeight) >> 1);
        int promptH = randomCoordinate(10, 1024);
        int promptW = measureJitteredText(10, 1024, labels[41]);
        // A prompt wider than the body area widens the dialog, up to 240. At 224 or more, the
        // prompt takes the full dialog width.
        if (promptW > dialogWidth - 16) {
            if (promptW < 224) {
                dialogWidth = promptW + 16;
                promptW = dialogWidth - 16;
            } else {
                if (dialogWidth < TARGET_DIALOG_WIDTH) {
                    dialogWidth = TARGET_DIALOG_WIDTH;
                }
                promptW = dialogWidth;
            }
        }
        drawSlider(10, x, y, currentWidth, currentHeight, promptW * scale / 250, promptH * scale / 250);
        // Text and buttons appear only at full scale.
        if (scale != 250) {
            return;
        }
        drawWrappedText(1024, labels[41], 17, x + currentWidth - promptW + 8, dialogY2 + promptH - getFontHeight(1024), promptW - 16, 58878);
        int bodyClipY = dialogY2 + promptH + 8;
        setClipRect(dialogX, bodyClipY, dialogWidth, dialogHeight - promptH - 16 - (actionIndex == 14 ? 23 : 0));
        int lineY = bodyClipY - (textScroll >> 8);
        drawLines(dialogX + (dialogWidth >> 1), lineY, dialogLines, 1024, 1024, textProgress, 0xffffff, 0xffffff);
        if (actionIndex == 14) {
            setClipRect(0, 0, 240, 297);
            int buttonY = dialogY2 - 8 + dialogHeight - 19 + 4;
            // The buttons sit on either side of x 120 with a 7 px gap: the left one ends at 113
            // and the right one starts at 127.
            int leftX = 120 - choiceWidth - 7;
            boolean focusLeft = choiceIndex == 0;
            drawFrame(0, 2, leftX, buttonY, choiceWidth, focusLeft);
            graphics.setColor(focusLeft ? 0xffffff : 0x00002c67);
            // (19 - font height) >> 1 centres the text in the 19 px button; the minus binds before
            // the shift.
            drawTextAligned(focusLeft ? 1024 : 0, labels[49], leftX + (choiceWidth >> 1), buttonY + (19 - getFontHeight(1024) >> 1), Graphics.TOP | Graphics.HCENTER);
            boolean focusRight = choiceIndex == 1;
            drawFrame(0, 2, 127, buttonY, choiceWidth, focusRight);
            graphics.setColor(focusRight ? 0xffffff : 0x00002c67);
            drawTextAligned(focusRight ? 1024 : 0, labels[50],
                    127 + (choiceWidth >> 1),
                    buttonY + (19 - getFontHeight(1024) >> 1),
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Responds to a scene state change. */
    private static void onSceneStateChanged(int subType, int state, int result) {
        if (state == 1) {
            initAll();
            setFocus(0, true);
            // Leaving subtype 6 saves the seen-dialog flags before the dialog is closed.
            if (subType == 6) {
                stopSoundIfCurrent(flagBytes[5] >= 35 ? 30 : 29);
                unloadSound(2);
                flagT = flagBytes[0] > 0;
                playSound(6, 1, 0);
                saveProgress2();
                closeDialog();
                return;
            }
        } else {
            if (state == 0) {
                if (subType == 6) {
                    autoPlaying = startDialog(7);
                    cursor2 = 0;
                } else if (subType == 1) {
                    indexTable[361] = (short) (paused2 ? 2 : 0);
                }
                drawMenuItems(subType);
                if (gamePaused) {
                    gamePaused = false;
                    holdActive = false;
                    // Resuming from a pause sets holdCount to 300 and leaves the hold inactive.
                    holdCount = 300;
                } else {
                    holdActive = true;
                }
                isSettled = false;
                return;
            }
            if (state == 2) {
                // Results 19 and 20 redraw and return to screen 2 at lastChoice. Other results
                // open a fixed screen, and unlisted ones open it with -1.
                if (result != 19 && result != 20) {
                    if (result == 16) {
                        openScreen(1, 100);
                        return;
                    }
                    if (result == 18) {
                        openScreen(2, 104);
                        return;
                    }
                    if (result == 17) {
                        openScreen(0, 102);
                        return;
                    }
                    if (result == 29) {
                        openScreen(0, 44);
                        return;
                    }
                    if (result == 30) {
                        openScreen(0, 45);
                        return;
                    }
                    if (result == 10) {
                        openScreen(0, 37);
                        return;
                    }
                    openScreen(0, -1);
                    return;
                }
                drawMenuItems(subType);
                openScreen(2, lastChoice);
                return;
            }
            if (state == 3) {
                resetState(mainTrack);
                if (leftItem != -1) {
                    resetState(leftItem);
                }
                if (rightItem != -1) {
                    resetState(rightItem);
                }
                if (hasPremiumItem) {
                    resetState(dialogHandle);
                }
                // The two focus targets are restored only when loopTrack is not -3.
                if (loopTrack != -3) {
                    if (lastHint != -1) {
                        setActive(lastHint, true);
                    }
                    if (pendingKeyA != -1) {
                        setActive(pendingKeyA, true);
                    }
                }
                gameState = -1;
                return;
            }
            if (state == 4) {
                drawMenuItems(subType);
            }
        }
    }
}
