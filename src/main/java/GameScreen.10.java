import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader secondReader;
    private static int[] argbBuffer;
    private static int counter;
    /**
     * PNG chunk type names kept as raw bytes.
     */
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean dirty2 = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBuffer = new byte[23889];
    private static boolean flipActive;
    private static int lineHeight;
    private static int fontDescent;
    private static byte[] bufferB = new byte[23889];
    private static int frameCounter4 = 0;
    private static int frameCounter5 = 0;
    private static int inputState = 0;
    private static int frameScale = 1;
    private static int currentSoundId;
    /**
     * 64 is Font.FACE_PROPORTIONAL.
     */
    private static Font mediumFont = Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static Font largeFont = Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static int cachedFontId = -1;
    private static int clipX;
    private static int clipHeight2;
    private static int clipH;
    private static int currentTime;
    private static boolean musicOn;
    private static int clipHeight;
    private static int averageDelta;
    private static int currentAction;
    private static int[] frameTimes = new int[4];
    private static byte[] flagBytes;
    private static short[] indexTable;
    private static long startTime;
    private static int cursor;
    private static String[] labels = new String[386];
    private static Graphics graphics;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;
    private static boolean paused2;
    private static boolean ended;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean flagS;
    private static boolean animating;
    private static boolean fireHeld;
    private static int gameState;
    private static int[] itemFlags = new int[5];
    private static int selectedItem;
    private static int cursorX;
    private static int fadeStep;
    private static int ticksTotal;
    private static int cursorX2;
    private static Sprite[] sprites;
    private static int[] actionIds;
    private static int[] actionArgs;
    private static int cameraX;
    private static int boxX;
    private static int boxMinX;
    private static int contentX;
    private static int contentY;
    private static int cursorIndex;
    private static int[] scoreTable;
    private static boolean[] dialogSeen;
    private static int[] levelIndexes;
    private static int currentEpisode;
    private static boolean hasSave;
    private static int lastHint;
    private static int pendingKeyA;
    private static boolean fadingIn;
    private static boolean dirty;
    private static int fadeLevel2;
    private static boolean expanding;
    private static boolean blockInput;
    private static int animProgress;
    private static boolean holdActive;
    private static boolean isSettled;
    private static int holdCount;
    private static int lastAction;
    private static int actionType;
    private static int cooldownA;
    private static int cooldownB;
    private static int cooldownC;
    private static int cooldownD;
    private static int helpIcon;
    private static int backIcon;
    private static boolean hasPremiumItem;
    private static boolean blockMoves;
    private static boolean autoPlaying;
    private static int lastDelayMs;
    private static boolean messageShown;
    private static boolean exitConfirm;
    private static boolean fastMode;
    private static boolean isFinished;
    private static String[] labels3;
    private static int episodeNo;
    private static int frameCounter3;
    private static int defaultMusic;

    private static void paintFrame(int i) {
        flagS = false;
        // With a message and a save present, event 2 dismisses the message. Events 0 and 6 switch
        // to fast loading, record the time and restart the hold from 0.
        if (messageShown && hasSave && (i == 0 || i == 6 || i == 2)) {
            if (i == 2) {
                messageShown = false;
                exitConfirm = false;
            } else {
                if (!exitConfirm) {
                    exitConfirm = true;
                }
                fastMode = true;
                paintLoading();
                lastDelayMs = currentTime;
                messageShown = false;
                exitConfirm = false;
                holdCount = 0;
                holdActive = true;
            }
        }
        if (hasSave) {
            if (paused2) {
                paintPaused();
            } else {
                // The bar slides from x -54 to x 4 as n goes from 0 to n2. For example, holdCount
                // 150 of 300 gives x -25. During expand or block the fraction is (200 -
                // animProgress) / 200.
                int n = holdCount;
                int n2 = 300;
                if (expanding || blockInput || animProgress == 200) {
                    n = 200 - animProgress;
                    n2 = 200;
                }
                // These state checks force n to 0, which pins the bar fully out at -54.
                if ((actionType == 6 && isTitleState(gameState)) || (expanding && isPausedState(gameState))) {
                    n = 0;
                }
                graphics.setColor(2049910);
                graphics.fillRect(0, 0, 240, 297);
                drawFrame(15, 120, n * 58 / n2 - 54, 17, 0);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 297);
        }
        drawLayer(sprites[0]);
        // Text is drawn only for flags 1 or 4 and while neither holdActive nor isSettled. cameraX
        // is shifted right 10 bits, so 5120 passes 5.
        if ((getFlags(i) == 1 || getFlags(i) == 4) && !holdActive && !isSettled) {
            graphics.setColor(16777215);
            drawText(cursorIndex, contentX, contentY, cameraX >> 10);
        }
        // The selected item's flag counts only while fire is held and the selection is valid;
        // otherwise it is 0.
        if ((fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0) == 6 && autoPlaying) {
            paintDialog();
        }
        // Drawn last so the fade bars cover everything else.
        drawFadeBars(fadeLevel2, fadingIn);
    }

    private static boolean isTitleState(int n) {
        switch (n) {
            case 0: {
                return true;
            }
            case 1: {
                return true;
            }
            case 10: {
                return true;
            }
            case 15: {
                return true;
            }
            case 16: {
                return true;
            }
            case 17: {
                return true;
            }
            case 18: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    private static boolean isPausedState(int n) {
        switch (n) {
            case 19: {
                return true;
            }
            case 20: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    private static void loadCatalog() {
        int[] array2;
        resolveSceneKey(0, "CATALOG");
        loadStringRange(7);
        // The chunk holds three ints per entry, and any leftover ints are ignored. For example, 10
        // ints give 3 entries.
        final int n = (array2 = readIntChunk(0, 65536, null)).length / 3;
        levelIndexes = null;
        // Each catalog entry takes four ints; the last one starts unset.
        levelIndexes = new int[n << 2];
        for (int i = 0; i < n; ++i) {
            levelIndexes[i << 2] = array2[i * 3];
            levelIndexes[(i << 2) + 1] = array2[i * 3 + 1];
            levelIndexes[(i << 2) + 2] = array2[i * 3 + 2];
            levelIndexes[(i << 2) + 3] = -1;
        }
        final int[] catalogData;
        if ((catalogData = loadCatalogData()) != null) {
            // Saved data is merged four ints at a time: key, flag, value, stored slot 3. Only the
            // first live entry with the same key is touched. A saved flag is copied only when it
            // is 1, so it can set slot 1 but never clear it. Slot 3 is restored only when the
            // saved slot-2 value still matches; otherwise it keeps its -1. Saved keys missing from
            // the live catalog are dropped.
            for (int j = 0; j < catalogData.length; j += 4) {
                final int n2 = catalogData[j];
                final int n3 = catalogData[j + 1];
                final int n4 = catalogData[j + 2];
                final int n5 = catalogData[j + 3];
                int n6 = 0;
                while (n6 < levelIndexes.length) {
                    if (n2 != levelIndexes[n6]) {
                        n6 += 4;
                    } else {
                        if (n3 == 1) {
                            levelIndexes[n6 + 1] = n3;
                        }
                        if (n4 == levelIndexes[n6 + 2]) {
                            levelIndexes[n6 + 3] = n5;
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // The merged table is written back at once, so keys no longer in the catalog also vanish
        // from the record.
        saveCatalog();
        currentEpisode = flagBytes[4];
        // Episodes of 0 or below store 2, and positive ones store 0.
        indexTable[241] = (short) ((currentEpisode > 0) ? 0 : 2);
        fadingIn = true;
        dirty = false;
        fadeLevel2 = 0;
        loadSound(0);
        // & evaluates both sides, which here gives the same result as &&. When frameCounter3 is 0,
        // music plays only if flagBytes[6] is 0 or dialog 7 has been seen. A nonzero frameCounter3
        // takes the else branch.
        if ((blockMoves & frameCounter3 == 0)) {
            loadSound(2);
            if (flagBytes[6] == 0 || dialogSeen[7]) {
                playSound((flagBytes[5] >= 35) ? 30 : 29, 1, 1);
                return;
            }
        }
        else if (blockMoves) {
            isFinished = (flagBytes[0] > 0);
            playSound(6, 1, 0);
        }
    }

    private static void saveCatalog() {
        try {
            final int length = levelIndexes.length;
            (dataOut = new DataOutputStream(byteBuffer = new ByteArrayOutputStream())).writeInt(length);
            for (int i = 0; i < length; ++i) {
                dataOut.writeInt(levelIndexes[i]);
            }
        }
        catch (Exception ex) {}
        final byte[] byteArray = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;
        writeRecord("nciMen", byteArray);
    }

    private static int[] loadCatalogData() {
        int[] array = null;
        byte[] array2;
        if ((array2 = readRecord("nciMen")) == null) {
            return null;
        }
        try {
            secondReader = wrapBytes(array2);
            // Reads a big-endian 32-bit count. pos moves ahead by 4 first, then the four bytes
            // behind it are combined, and only the first byte keeps its sign. If the record is too
            // short and canPeek fails, the count becomes -1, new int[-1] throws, the empty catch
            // swallows it, and null is returned.
            final int n = ((secondReader.pos += 4) > secondReader.limit && !canPeek(secondReader, 4)) ? -1 : ((secondReader.data[secondReader.pos - 4] << 24) | ((secondReader.data[secondReader.pos - 3] & 0xFF) << 16) | ((secondReader.data[secondReader.pos - 2] & 0xFF) << 8) | (secondReader.data[secondReader.pos - 1] & 0xFF));
            array = new int[n];
            for (int i = 0; i < n; ++i) {
                // Each entry is read the same way, so a truncated record yields -1 entries rather
                // than an exception.
                array[i] = ((secondReader.pos += 4) > secondReader.limit && !canPeek(secondReader, 4)) ? -1 : ((secondReader.data[secondReader.pos - 4] << 24) | ((secondReader.data[secondReader.pos - 3] & 0xFF) << 16) | ((secondReader.data[secondReader.pos - 2] & 0xFF) << 8) | (secondReader.data[secondReader.pos - 1] & 0xFF));
            }
            secondReader = closeReader(secondReader);
        }
        catch (Exception ex) {}
        return array;
    }

    /**
     * n2 is a slot offset from 0 to 3 within an entry. An unknown key returns 0, which looks the
     * same as a stored 0. With offset 0 it returns the key itself, or 0 when absent.
     */
    private static int getCatalogValue(final int n, final int n2) {
        for (int length = levelIndexes.length, i = 0; i < length; i += 4) {
            if (n == levelIndexes[i]) {
                return levelIndexes[i + n2];
            }
        }
        return 0;
    }

    /**
     * Only the first entry with key n is changed, and always in slot 3 whatever n3 is. An unknown
     * key changes nothing.
     */
    private static void setCatalogFlag(final int n, final int n2, final int n3) {
        for (int length = levelIndexes.length, i = 0; i < length; i += 4) {
            if (n == levelIndexes[i]) {
                levelIndexes[i + 3] = n2;
                break;
            }
        }
    }

    private static void drawMenuItems(final int n) {
        initAll();
        final String s = labels[cursorX2 % 65388];
        setLabel(lastHint = createLayer(1, 0, 0, 0, 240, 297, true), s);
        if (getFlags(n) != 0 && getFlags(n) != 5) {
            if ((getFlags(n) == 1 || getFlags(n) == 4) && !isNone(n)) {
                drawMessageBox(n);
            }
        } else {
            final int menu = n;
            final short start = indexTable[n + 225];
            short kind;
            int visible;
            // Only menu kinds 0 and 5 list children. Entry 152+start holds the kind, 152+start+2
            // the child count, and the children follow from offset 3. A child of -1, or one whose
            // record slot 2 equals 2, is not counted.
            if ((kind = indexTable[152 + start]) != 5 && kind != 0) {
                visible = 0;
            } else {
                int count = 0;
                for (int i = 3; i < indexTable[152 + (start + 2)] + 3; i++) {
                    short child;
                    if ((child = indexTable[152 + (start + i)]) != -1 && indexTable[239 + ((child << 2) + 2)] != 2) {
                        count++;
                    }
                }
                visible = count;
            }
            final int itemCount = visible;
            final int rootH = getH(lastHint);
            setFocusMode(1);
            switch (menu) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 6:
                case 7: {
                    int fontHeight;
                    // Check rows are at least 17 px tall, or the font height if that is larger.
                    // Slider rows stay 19 px unless the check row exceeds 19, then they use the
                    // font height. For example, font 15 gives 17 and 19; font 22 gives 22 and 22.
                    final int checkRowH = (fontHeight = getFontHeight(0)) > 17 ? fontHeight : 17;
                    final int sliderRowH = 19 >= checkRowH ? 19 : fontHeight;
                    int labelW = 0;
                    final String title = labels[cursorX2 % 65388];
                    final int titleH = fontHeight + 2;
                    int titleW = measureText(0, title) + 16;
                    cooldownA = 0;
                    // Parses as (itemCount - 1) << 2, one 4 px gap between rows. For example, 5
                    // items give 16. It matches the 4 px step at the end of each row.
                    int contentH = itemCount - 1 << 2;
                    for (int i = 0; i < itemCount; i++) {
                        // Child records sit at 239 + child*4 as type, value, (slot 2), label id.
                        final int w = measureText(0, labels[indexTable[239 + ((getChild(menu, i) << 2) + 3)] % 65388]);
                        switch (indexTable[239 + (getChild(menu, i) << 2)]) {
                            case 4:
                                // Parses as (w + 16) << 1, twice the padded label width. For
                                // example, w = 40 gives 112.
                                if (cooldownA < w + 16 << 1) {
                                    cooldownA = w + 16 << 1;
                                }
                                contentH += checkRowH;
                                break;
                            case 5:
                                if (cooldownA < w + 16 << 1) {
                                    cooldownA = w + 16 << 1;
                                }
                                contentH += sliderRowH;
                                break;
                            default:
                                if (labelW < w + 16) {
                                    labelW = w + 16;
                                }
                                contentH += 19;
                                break;
                        }
                    }
                    int extraH = 0;
                    int textH = 0;
                    int boxW;
                    int boxLeft;
                    int boxH;
                    if (menu == 6) {
                        boxW = 128;
                        final int[] widths = {measureText(1024, title),
                                measureText(1024, new StringBuffer().append(labels[93]).append(" 100%").toString())};
                        for (int k = 0; k < 2; k++) {
                            if (boxW < widths[k]) {
                                boxW = widths[k];
                            }
                        }
                        // 65535 % 65388 is 147, so a found key k picks labels[147 + k] and an
                        // absent key picks labels[147].
                        final String[] wrapTextLines = wrapTextLines(new StringBuffer().append("\"").append(labels[(65535 + getCatalogValue(episodeNo, 0)) % 65388])
                                .append("\"").toString(), 224, 1024);
                        for (int l = 0; l < wrapTextLines.length; l++) {
                            final int measureText2 = measureText(1024, wrapTextLines[l]);
                            if (boxW < measureText2) {
                                boxW = measureText2;
                            }
                        }
                        for (int n19 = 95; n19 <= 97; n19++) {
                            final int measureText3 = measureText(1024, labels[n19 % 65388]);
                            if (boxW < measureText3) {
                                boxW = measureText3;
                            }
                        }
                        // 16 px padding per side, capped at the 240 px screen width.
                        boxW += 32;
                        if (boxW > 240) {
                            boxW = 240;
                        }
                        // Centers the box horizontally. For example, boxW 200 gives 20.
                        boxLeft = 240 - boxW >> 1;
                        // Below 35, labels[94] is wrapped to the box width; otherwise exactly two
                        // lines are reserved.
                        if (flagBytes[5] < 35) {
                            final String[] wrapTextLines2 = wrapTextLines(labels[94], boxW, 1024);
                            extraH = getFontHeight(1024) * wrapTextLines2.length;
                            clearStrings(wrapTextLines2);
                        } else {
                            extraH = getFontHeight(1024) << 1;
                        }
                        // contentH is reset to the inner height: text, extra lines and two font
                        // lines. Title height, 32 px padding and one more font line are added for
                        // the box. The 0 * term adds nothing.
                        boxH = (contentH = (textH = getFontHeight(1024) * wrapTextLines.length + 0 * (wrapTextLines.length - 1)) + extraH + (getFontHeight(1024) << 1))
                                + titleH + 32 + getFontHeight(1024);
                        clearStrings(wrapTextLines);
                    } else {
                        setFocusMode(1);
                        int fullW;
                        // labelW is shrunk so that labelW + 24 fits in 240. The box then takes the
                        // widest of the widget, label and title widths, plus 24. cooldownB is half
                        // that width and never drops below 33 once the box is clamped.
                        if ((fullW = labelW + 24) > 240) {
                            labelW -= fullW - 240;
                        }
                        if (cooldownA < labelW) {
                            cooldownA = labelW;
                        }
                        if (cooldownA < titleW) {
                            cooldownA = titleW;
                        }
                        boxW = cooldownA + 24;
                        cooldownB = cooldownA >> 1;
                        if (boxW > 240) {
                            cooldownA -= boxW - 240;
                            if ((cooldownB -= boxW - 240) < 33) {
                                cooldownB = 33;
                            }
                            boxW = 240;
                        }
                        boxLeft = 240 - boxW >> 1;
                        boxH = titleH + contentH + 16;
                    }
                    // Height is capped at 208 and centered in the band that starts at y 62. For
                    // example, boxH 160 gives a top of 86, and the bottom never passes 270.
                    if (boxH > 208) {
                        boxH = 208;
                    }
                    final int boxTop = 62 + (208 - boxH >> 1);
                    if (titleW > boxW) {
                        titleW = boxW;
                    }
                    // The title tab is right-aligned to the box edge and never wider than the box.
                    setLabel(createLayer(15, lastHint, boxLeft + boxW - titleW, boxTop, titleW, titleH, true), title);
                    final int bodyTop = boxTop + titleH;
                    int bodyH = boxH - titleH;
                    int body;
                    setLabel(body = createLayer(14, lastHint, boxLeft, bodyTop, boxW, bodyH, true), title);
                    boxW -= 16;
                    int innerTop = 8;
                    bodyH -= 16;
                    // When content overflows, the list starts 8 px lower and loses a further 16
                    // px. When it fits, it is centered and shrunk to the content height, except in
                    // menu 6, which spreads its rows with gaps instead.
                    if (bodyH < contentH) {
                        innerTop += 8;
                        bodyH -= 16;
                    } else if (bodyH > contentH && menu != 6) {
                        innerTop = 8 + (bodyH - contentH >> 1);
                        bodyH = contentH;
                    }
                    // The visible height is kept so the comparison with contentH below decides
                    // whether scrolling is set up.
                    final int viewH = bodyH;
                    int list;
                    setCell(list = createLayer(13, body, 8, innerTop, boxW, bodyH, true), 2, contentH);
                    int rowY = 0;
                    if (menu == 6) {
                        // Slot 3 only ever grows here, and the table is saved every time this box
                        // is built.
                        if (flagBytes[5] > getCatalogValue(episodeNo, 3)) {
                            setCatalogFlag(episodeNo, flagBytes[5], 3);
                        }
                        saveCatalog();
                        createLayer(21, list, 0, 0, boxW, textH, true);
                        // Parses as (viewH - textH - extraH - fontH) >> 1, two equal gaps around
                        // the middle block. For example, 150, 40, 30 and 20 give 30. On overflow
                        // the gap is half a font line.
                        final int gap = bodyH < contentH ? getFontHeight(1024) >> 1 : viewH - textH - extraH - getFontHeight(1024) >> 1;
                        final int y = 0 + (textH + gap);
                        createLayer(22, list, 0, y, boxW, extraH, true);
                        createLayer(23, list, 0, y + (extraH + gap), boxW, getFontHeight(1024), true);
                    } else {
                        boxW -= 8;
                        int focus = -1;
                        for (int i = 0; i < itemCount; i++) {
                            final int child = getChild(menu, i);
                            final short type = indexTable[239 + (child << 2)];
                            final short labelId = indexTable[239 + ((child << 2) + 3)];
                            int rowH;
                            int item;
                            switch (type) {
                                case 4: {
                                    rowH = checkRowH;
                                    final short value = indexTable[239 + ((child << 2) + 1)];
                                    final String label = labels[labelId % 65388];
                                    int widget;
                                    if (boxW >= 0) {
                                        setCell(widget = createWidget(10, list, value, 4, rowY + (rowH - 17 >> 1), boxW, 17), 2, 0);
                                    } else {
                                        setCell(widget = createWidget(10, list, value, 4, rowY + (rowH - 17 >> 1), -boxW - 17, 17), 2, 1);
                                    }
                                    setFlag(widget, 128, true);
                                    setLabel(widget, label);
                                    item = widget;
                                    break;
                                }
                                case 5:
                                    rowH = sliderRowH;
                                    item = -1;
                                    break;
                                default: {
                                    rowH = 19;
                                    final String label = labels[labelId % 65388];
                                    final int width = labelW > 0 ? labelW : measureText(0, label) + 16;
                                    item = createNamedLayer(2, list, label, 4 + (boxW >> 1) - (width >> 1), rowY, width, 19);
                                    break;
                                }
                            }
                            // The first row gets focus, but a later row whose child is backIcon
                            // (helpIcon in menus 4 and 7) takes it over.
                            if (i == 0 || child == (menu != 4 && menu != 7 ? backIcon : helpIcon)) {
                                focus = item;
                            }
                            setCell(item, 1, child);
                            rowY += rowH + 4;
                        }
                        setFocus2(focus);
                    }
                    // Scroll settings apply only when content is taller than the view. Menu 0
                    // restores offset cooldownD, menus 4 and 7 restore cooldownC, and other menus
                    // keep 0.
                    if (viewH < contentH) {
                        markLayout(list, 28672);
                        updateOffsets(list, 0);
                        setLayerProperty(list, 14, 10240);
                        setLayerProperty(list, 17, 64);
                        if (menu != 4 && menu != 7) {
                            if (menu == 0) {
                                epFix(list, 0, cooldownD);
                            }
                            break;
                        }
                        epFix(list, 0, cooldownC);
                    }
                    break;
                }
                default: {
                    if (rootH < 0) {
                        markLayout(lastHint, 28672);
                        updateOffsets(lastHint, 0);
                        setLayerProperty(lastHint, 14, 10240);
                        setLayerProperty(lastHint, 17, 64);
                    }
                    break;
                }
            }
        }
        // The root layer gets these settings on every path; in the default case, when rootH < 0,
        // they are applied twice.
        updateOffsets(lastHint, 0);
        setLayerProperty(lastHint, 14, 10240);
        setLayerProperty(lastHint, 17, 64);
        // drawButton runs with animating false, and the previous value is put back after it.
        final boolean b = animating;
        animating = false;
        if (getRightCommand() != -1) {
            // Every menu but 0 gets the compact 19x19 button.
            pendingKeyA = drawButton(false, n != 0);
        }
        else {
            pendingKeyA = -1;
        }
        animating = b;
    }

    private static int drawButton(boolean b, final boolean b2) {
        final String s = labels[getRightCommand() % 65388];
        int width;
        int height;
        if (b2) {
            width = 19;
            height = 19;
        }
        else {
            width = measureText(1024, s) + 16;
            height = 18;
            // The text button is kept within half the screen: width + margin <= 120, where margin
            // is 9 when paused and 10 otherwise.
            final int margin = 6 + (paused2 ? 3 : 4);
            if (width + margin > 120) {
                width = 120 - margin;
            }
        }
        // Right-aligned with a 3 or 4 px inset and 4 px above the bottom. For example, a 60 px
        // label gives width 76, x 160 and y 275.
        final int n = 240 - width - (paused2 ? 3 : 4);
        final int n3;
        // Maximum priority keeps the button above every other layer.
        setPriority(n3 = createNamedLayer(b2 ? 4 : 3, 0, s, n, 297 - height - 4, width, height), Integer.MAX_VALUE);
        removeFlag(n3, 128);
        addEffect(n3, 43, 1);
        return n3;
    }

    private static boolean isReadyToContinue() {
        if (!ended && paused2 && (fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0) == 2
                && ((holdActive && actionType == -1) || lastAction == 9)) {
            return true;
        }
        return false;
    }

    private static int getCenterX() {
        return boxX + (boxMinX - 9 >> 1);
    }

    private static void toggleMusic(final int n) {
        // Only mode 0 does anything. While flagBytes[0] is positive, sound 1 replays on every
        // call, and track 6 starts once, only when not paused. When it drops to 0, whichever track
        // was started is stopped.
        if (n == 0) {
            if (flagBytes[0] > 0) {
                playSound(1, 128, 1);
                if (!paused2 && !isFinished) {
                    playSound(6, 1, 0);
                    isFinished = true;
                    return;
                }
            }
            else if (isFinished) {
                stopSoundIfCurrent(paused2 ? defaultMusic : 6);
                isFinished = false;
            }
        }
    }

    private static void handleInput(final int[] array, final int n) {
        // All input is ignored while any transition or hold flag is set.
        if (holdActive || isSettled || expanding || blockInput || fadingIn || dirty) {
            return;
        }
        final int n2 = array[0];
        // Only events of kind 64 are handled. array[0] is the command, and for command 2 array[1]
        // is the child id.
        if (n == 64) {
            switch (n2) {
                case 3: {
                    handleBack();
                    return;
                }
                case 4: {
                    // During an expand, block or finished animation, the premium path blocks with
                    // action 7; otherwise the screen settles with action 4.
                    if (hasPremiumItem && (expanding || blockInput || animProgress == 200)) {
                        actionType = 7;
                        lastAction = -1;
                        expanding = false;
                        blockInput = true;
                    }
                    else {
                        holdActive = false;
                        isSettled = true;
                        actionType = 4;
                    }
                    lastAction = -1;
                    return;
                }
                case 6: {
                    // In state 5, command 6 runs command 12 instead of starting a transition.
                    if (gameState == 5) {
                        runCommand(12, 1);
                        return;
                    }
                    actionType = 6;
                    lastAction = -1;
                    expanding = false;
                    blockInput = true;
                    switch (gameState) {
                        case 10:
                        case 16:
                        case 17: {
                            holdActive = false;
                            isSettled = true;
                            fadingIn = false;
                            dirty = true;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                case 7: {
                    lastAction = -1;
                    expanding = false;
                    actionType = 7;
                    blockInput = true;
                    // In state 16 saves are cleared and the screen then settles exactly like
                    // command 6 does for states 10, 16 and 17.
                    if (gameState == 16) {
                        clearSaves();
                        actionType = 6;
                        holdActive = false;
                        isSettled = true;
                        fadingIn = false;
                        dirty = true;
                        return;
                    }
                    break;
                }
                case 11: {
                    handleKeyAction(-1);
                    return;
                }
                case 12: {
                    restartGame();
                    return;
                }
                case 24: {
                    handleLeftKey();
                    return;
                }
                case 25: {
                    handleRightKey();
                    return;
                }
                default: {
                    // Type 1 children always settle. Types 2 and 3 with value 0 settle for
                    // children 0, 9 and 15, and children 0 and 15 also set dirty. A settled choice
                    // is stored for later; any other choice is acted on at once.
                    if (n2 == 2 && animProgress != 200) {
                        final short n6 = indexTable[239 + (array[1] << 2)];
                        final short n7 = indexTable[239 + ((array[1] << 2) + 1)];
                        if (n6 == 1) {
                            holdActive = false;
                            isSettled = true;
                        }
                        if ((n6 == 3 || n6 == 2) && n7 == 0) {
                            switch (array[1]) {
                                case 0:
                                case 15: {
                                    fadingIn = false;
                                    dirty = true;
                                    holdActive = false;
                                    isSettled = true;
                                    break;
                                }
                                case 9: {
                                    holdActive = false;
                                    isSettled = true;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        if (isSettled) {
                            actionType = 2;
                            lastAction = array[1];
                            return;
                        }
                        handleKeyAction(array[1]);
                    }
                    break;
                }
            }
        }
    }
}
