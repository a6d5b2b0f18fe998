import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader palette2;
    private static int[] argbBuffer;
    private static int bufferOffset;
    private static int chunkPos;
    private static int counter;
    private static boolean alphaChannel;
    /**
     * Four-byte PNG chunk type names.
     */
    private static byte[] chunkTypeTrns = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();

    private static short[][] palette;
    /**
     * Default capacity. rebuildImages enlarges pixelBuffer for a bigger image and restores this
     * length afterwards.
     */
    private static final int pixelBufferSize = 23889;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBuffer = new byte[pixelBufferSize];
    private static int bufferIndex;
    private static int lineHeight;
    private static byte[] bufferB = new byte[pixelBufferSize];
    
    private static int frameCounter4 = 0;
    private static int frameCounter5 = 0;
    
    private static int inputState = 0;
    private static boolean[] keyStates;
    
    private static int currentSoundId;
    private static PlayerListener playerListener = new SoundListener();
    private static Player player;
    private static int currentSoundId2 = -1;
    private static int cachedFontId = -1;
    private static int cachedFontKey;
    
    private static int currentTime;
    private static int tickCounter;
    private static int menuOffset;
    private static int clipY2;
    private static int clipWidth2;

    private static int currentAction;
    private static byte[] flagBytes;
    private static byte[] elementTable;
    private static short[] indexTable;
    private static int[] intTable;
    private static boolean dirty3;
    private static boolean isTitleScreen;
    private static boolean isRunning;
    private static boolean inputPending;
    private static boolean busy2;
    private static boolean paused2;
    private static boolean ended;
    private static boolean changed;
    private static boolean isDirty;
    public static boolean running;
    private static boolean escapeAvailable = false;

    private static GameMidlet midlet;

    public static Thread gameThread;
    private static GameScreen instance;
    private static int fadeAlpha;
    private static Object lock = new Object();

    private static boolean flagS;
    private static boolean soundOn;
    private static boolean animating;
    private static boolean dirty4;
    private static boolean fireHeld;

    private static int gameState;
    private static int[] itemFlags = new int[5];
    private static int cursorX2;
    private static int nextPhase;
    private static int cursorY2;
    private static int animFrame;
    private static int helpMode;
    private static boolean animating2;

    private static Sprite[] sprites;
    private static int[] actionIds;
    private static int actorCount;
    private static int[] actionArgs;
    private static int frameIndex;
    private static int accumulator;
    private static int actionCount;
    private static Particle[] particles;
    private static int effectCount;
    private static int cameraX;
    private static int aiCount;
    private static int markerCount;
    private static int fracTime;
    private static int currentFocus;
    private static int nextState;

    private static String currentSceneName;

    private static short[] comboCosts = new short[220];
    private static int lineCount;
    private static int dialogX2;
    private static int dialogY;
    private static int dialogW;
    private static int dialogH;
    private static String currentSceneKey;
    private static boolean dialogWrap;

    private static ChapterInfo[] chapters;
    private static String[] sceneNames;

    private static boolean catalogInitialized;

    private static int[] chunkOffsets2;
    private static int[] chunkLengths;
    private static int[] cellStates;
    private static int[] chunkSizes;
    private static int[] animTable;

    private static boolean[] dialogSeen;
    private static String[] dialogLines;

    private static int[] catalogTable;
    private static int currentEpisode;
    private static int pathLen;

    private static boolean exitRequested;
    private static int targetX;
    private static int lastChoice;
    private static boolean hasSave;
    private static int lastHint;
    private static int pendingKeyA;
    private static int loopTrack;
    private static int mainTrack;
    private static int activeIndex;
    private static String errorMessage;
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
    private static int frameCounter2;
    private static int cooldownC;
    private static int cooldownD;
    private static int helpIcon;
    private static int backIcon;
    private static boolean blockMoves;
    private static boolean actionConsumed;
    private static int elapsedMoves;
    private static boolean countMoves;
    private static int exitCode;
    private static boolean attacking;
    private static boolean autoPlaying;
    private static String[] messageLines;
    private static int[] barColors;
    private static int[] barPositions;
    private static int[] barSpeeds;
    private static int lastDelayMs;
    private static int cursor2;
    private static int cursorTarget;
    private static int[] menuItems;
    private static boolean messageShown;
    private static boolean exitConfirm;
    private static boolean fastMode;
    private static byte focusIndex;
    private static boolean gamePaused;
    private static int clipIndex;
    private static int[] collisionBoxes;
    private static String[] lines;
    private static int[] animationData;
    private static int[] animTimers;
    private static int[] animIndices;
    private static int[] colorB;
    private static int[] barHeights;
    private static int[] barTargets;
    private static int[] cellData;
    private static int[] cellIs;
    private static int[] cellFlags;
    private static int[] cellKs;
    private static int[] cellLs;
    private static int[] bonusTable;
    private static int[] cellNs;
    private static int[] cellPositions;
    private static int[] actionTable;
    private static int[] cellQs;
    private static String[] labelTable;
    private static String[] labels2;
    private static int[] cells;
    private static int[] indexS;
    private static int[] indexT;
    private static int[] indexU;
    private static int[] indexV;
    private static int[] indexW;
    private static int[] eventData;
    private static int elapsed;
    private static int[] eventSteps;
    private static int[] stepList;
    private static int[] slotTypes;
    private static int[] slotNext;
    private static int[] slotSubtypes;
    private static int[] choiceTargets;
    private static String[] labels3;
    private static int[] bankTable;
    private static String[] bankNames;
    private static int[] indexAf;
    private static String[] labels;
    private static int[] activeIds;
    private static int messageType;
    private static int failState;
    private static boolean isFadingIn;
    private static int fadeTimer;

    public GameScreen() {
        super(false);
    }

    /**
     * Sets the shared midlet and instance. The thread is created but not started here.
     */
    public GameScreen(GameMidlet gameMidlet) {
        super(false);
        midlet = gameMidlet;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * When platformRequest returns true, MIDP requires the MIDlet to exit before the request can
     * be served, so it is destroyed here. true is returned either way; false only when the request
     * throws.
     */
    private static boolean launchUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public final void run() {
        dirty3 = false;
        busy2 = true;
        currentFocus = 0;
        startAnimation(0, 0);
        cameraX = 0;
        fracTime = 0;
        aiCount = 0;
        currentSceneName = null;
        closeReader(reader);
        reader = openReader("i", 0);
        // The stream layout is fixed: 36 bytes here, then 367 shorts (734 bytes), then 233 ints
        // (932 bytes), 1702 bytes in all. The reads must stay in this order.
        elementTable = new byte[36];
        readBytes(reader, elementTable, 0, 36);
        // big-endian values; -1 when the stream runs out
        indexTable = new short[367];
        for (int i = 0; i < 367; i++) {
            // Position is advanced before the bounds test, so the two bytes just consumed sit at
            // position-2 and position-1. Only the low byte is masked, keeping the high byte's
            // sign: 0x01,0x2C gives 300 and 0xFF,0xFE gives -2. A stored 0xFFFF reads the same as
            // the end-of-stream -1.
            indexTable[i] = (reader.position += 2) > reader.limit && !fillBuffer(reader, 2) ? (short) -1
                    : (short) (reader.data[reader.position - 2] << 8 | reader.data[reader.position - 1] & 0xff);
        }
        intTable = new int[233];
        for (int i = 0; i < 233; i++) {
            // Same scheme with four bytes: 0x00,0x00,0x01,0x00 gives 256. The top byte needs no
            // mask because shifting by 24 pushes any sign extension out.
            intTable[i] = (reader.position += 4) > reader.limit && !fillBuffer(reader, 4) ? -1
                    : reader.data[reader.position - 4] << 24 | (reader.data[reader.position - 3] & 0xff) << 16
                    | (reader.data[reader.position - 2] & 0xff) << 8 | reader.data[reader.position - 1] & 0xff;
        }
        reader = closeReader(reader);
        paused2 = false;
        ended = false;
        changed = false;
        isDirty = false;
        if (!dirty3) {
            // The cast keeps the low 32 bits of the clock, so the value may be negative.
            currentAction = (int) System.currentTimeMillis();
            currentTime = 0;
            clipY2 = 0;
            clipWidth2 = 0;
            resetFrameTimer();
            // Anything other than a 9-byte record is replaced by defaults with bytes 0, 1, 6 and 7
            // set to 1.
            if ((flagBytes = readRecord("ropt")) == null || flagBytes.length != 9) {
                if (flagBytes != null) {
                    flagBytes = null;
                }
                flagBytes = new byte[9];
                for (int i = 0; i < 9; i++) {
                    flagBytes[i] = 0;
                }
                flagBytes[0] = 1;
                flagBytes[1] = 1;
                flagBytes[6] = 1;
                flagBytes[7] = 1;
            }
            // Byte 0 is cleared on every start, whether the record was loaded or defaulted.
            flagBytes[0] = 0;
            animating2 = true;
            sprites = new Sprite[250];
            for (int i = 0; i < 250; i++) {
                sprites[i] = new Sprite();
            }
            actionArgs = new int[250];
            frameIndex = 0;
            actionIds = new int[4];
            particles = new Particle[25];
            for (int i = 0; i < 25; i++) {
                particles[i] = new Particle();
            }
            effectCount = 0;
            actorCount = 1;
            initAll();
            soundOn = true;
            nextPhase = -1;
            dirty4 = false;
            fireHeld = false;
            cursorX2 = -1;
            cursorY2 = -1;
            animating = false;
            blockMoves = false;
            catalogTable = null;
            currentEpisode = 0;
            pathLen = 0;
            exitRequested = false;
            targetX = -1;
            lastChoice = -1;
            hasSave = false;
            lastHint = -1;
            pendingKeyA = -1;
            loopTrack = -1;
            mainTrack = -1;
            activeIndex = -1;
            errorMessage = "";
            fadingIn = false;
            dirty = false;
            fadeLevel2 = 0;
            expanding = false;
            blockInput = false;
            animProgress = 0;
            holdActive = false;
            isSettled = false;
            holdCount = 0;
            lastAction = -1;
            actionType = -1;
            cooldownA = 0;
            cooldownB = 0;
            frameCounter2 = 0;
            cooldownC = 0;
            cooldownD = 0;
            helpIcon = -1;
            backIcon = -1;
            animTable = null;
            collisionBoxes = null;
            eventData = null;
            activeIds = null;
            labelTable = null;
            labels2 = null;
            cells = null;
            cellData = null;
            cellFlags = null;
            cellIs = null;
            cellKs = null;
            cellLs = null;
            bonusTable = null;
            cellNs = null;
            cellPositions = null;
            actionTable = null;
            cellQs = null;
            animationData = null;
            lines = null;
            barHeights = null;
            barTargets = null;
            animIndices = new int[4];
            colorB = new int[4];
            animTimers = new int[2];
            dialogLines = null;
            // indexW uses -1 for an empty slot; the other index arrays start at 0.
            dialogSeen = new boolean[16];
            for (int i = 0; i < 16; i++) {
                dialogSeen[i] = false;
            }
            indexS = new int[16];
            indexT = new int[16];
            indexU = new int[16];
            indexV = new int[16];
            indexW = new int[16];
            for (int i = 0; i < 16; i++) {
                indexW[i] = -1;
            }
            resetLevel();
            labels = null;
            indexAf = null;
            bankNames = null;
            bankTable = null;
            eventSteps = null;
            stepList = null;
            slotTypes = null;
            slotNext = null;
            slotSubtypes = null;
            choiceTargets = null;
            labels3 = null;
            attacking = false;
            autoPlaying = false;
            elapsedMoves = 0;
            lastDelayMs = currentTime;
            messageLines = null;
            barColors = new int[8];
            barPositions = new int[8];
            barSpeeds = new int[8];
            messageShown = false;
            exitConfirm = false;
            cursor2 = 0;
            cursorTarget = -1;
            menuItems = loadIntArray(1, 0, 120, (int[]) null);
            fastMode = true;
            focusIndex = 1;
            gamePaused = false;
            loadResource(11, "R");
            clipIndex = -1;
            loadStringRange(0);
            dirty3 = true;
            loadSection(0);
            isTitleScreen = true;
        }
        paused2 = false;
        ended = false;
        changed = false;
        isDirty = false;
        isRunning = false;
        running = false;
        updateMenu();
        clearKeyStates();
        // shutdown nulls gameThread, so the loop re-checks it after every call that can end the
        // game and returns at once.
        while (gameThread != null) {
            flagS = false;
            // While running is set, the loop only polls every 100 ms.
            while (running) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
                if (gameThread == null) {
                    return;
                }
            }
            updateFrameTimer();
            processKeyQueue();
            if (gameThread == null) {
                return;
            }
            if (currentFocus != 0 && (currentFocus & 1) != 0) {
                if (isKeyHeld(131101) && !isAnimating() && cameraX > 0) {
                    // Speed scales with frame time: a 33 ms frame adds 1584.
                    addVelocity(-menuOffset * 48);
                }
                // cameraX is scaled by 1024 relative to comboCosts, so a last cost of 300 caps it
                // at 307200. The lineCount test keeps the index from going to -1.
                if (isKeyHeld(131103) && !isAnimating() && lineCount > 0 && cameraX < comboCosts[lineCount - 1] << 10) {
                    addVelocity(menuOffset * 48);
                }
            }
            int prevOffset = menuOffset;
            // Example: with menuOffset 40 and an empty accumulator, two 16 ms steps run and 8 ms
            // carry into the next frame. A frame under 16 ms runs no step at all.
            accumulator += menuOffset;
            // fixed 16 ms steps
            while (accumulator >= 16) {
                if (helpMode == 1 && !isValidLayer(actionCount)) {
                    actionCount = 0;
                }
                updateLayerMotion(sprites[0]);
                updateLayerTree(sprites[0]);
                accumulator -= 16;
            }
            // Runs once per frame, however many fixed steps ran, including none.
            applyFrameTree(sprites[0]);
            animFrame = prevOffset;
            if (ended) {
                frameCounter2 += menuOffset;
                int next;
                if (blockMoves) {
                    next = 0;
                } else if (messageShown) {
                    if (!exitConfirm) {
                        exitConfirm = true;
                    }
                    // Keys are cleared after the dismiss key so the same press is not handled
                    // again by the next screen.
                    if (isKeyHeld(262182)) {
                        messageShown = false;
                        exitConfirm = false;
                        isFadingIn = true;
                        fadeTimer = 0;
                        clearKeyStates();
                        playSound(20, 128, 1);
                    }
                    isDirty = true;
                    next = 1;
                } else {
                    if (exitCode != 0) {
                        update();
                    }
                    boolean ok = true;
                    if (!updateTransition2()) {
                        switch (exitCode) {
                            case 1:
                                ok = updateFrame2();
                                break;
                            case 2:
                                ok = updateFrame3();
                                break;
                            case 4:
                                ok = updateFrame4();
                                break;
                            case 6:
                                ok = updateState();
                                break;
                            default:
                                break;
                        }
                        if (!ok) {
                            selectObject(failState);
                        }
                    } else {
                        // For exitCode 4 or message type 1 during a fade-in, the transition is
                        // held until elapsed passes 2000 ms, counted in frame time.
                        if ((exitCode == 4 || messageType == 1) && isFadingIn) {
                            int j;
                            if (elapsed > 2000) {
                                j = 0;
                            } else {
                                elapsed += menuOffset;
                                j = 1;
                            }
                            if (j == 0) {
                                updateTransition();
                            }
                        } else {
                            updateTransition();
                        }
                        update();
                    }
                    actionConsumed = false;
                    if (countMoves) {
                        elapsedMoves += menuOffset;
                    }
                    if (blockMoves) {
                        next = 0;
                    } else {
                        isDirty = true;
                        next = 1;
                    }
                }
                // Leaving the episode: flush and save only when no transition is active, release
                // what exitCode loaded, unload the episode sections and strings, then rebuild the
                // menu. escapeAvailable stays raised for the whole switch.
                if (next == 0) {
                    escapeAvailable = true;
                    if (gameThread == null) {
                        return;
                    }
                    if (blockMoves) {
                        stopSound();
                    }
                    fastMode = true;
                    if (!updateTransition2()) {
                        flushFrame();
                        saveProgress();
                    }
                    if (exitCode != 0) {
                        releaseResources();
                    }
                    animTable = null;
                    cells = null;
                    unloadSection(11);
                    clearStringRange(8);
                    clearStringRange(4);
                    unloadSection(3);
                    clearStringTable(11);
                    if (blockMoves) {
                        loadCatalog();
                    }
                    resetFrameTimer();
                    paused2 = false;
                    ended = false;
                    isDirty = false;
                    updateMenu();
                    clearKeyStates();
                    escapeAvailable = false;
                }
            } else if (!updateFrame()) {
                escapeAvailable = true;
                if (gameThread == null) {
                    return;
                }
                isDirty = false;
                ended = true;
                if (!paused2) {
                    resetState();
                    resetFrameTimer();
                    paused2 = true;
                    startEpisode();
                } else if (currentSceneKey != null) {
                    layoutText(dialogX2, dialogY, currentSceneKey, dialogW, dialogH, false, dialogWrap);
                    currentFocus = nextState;
                }
                clearKeyStates();
                escapeAvailable = false;
            }
            if (gameThread == null) {
                return;
            }
            stepScroll();
            if (isDirty) {
                instance.requestRepaint();
                // inputPending is cleared on every pass, so the wait ends only after a yield
                // during which no input arrived and busy2 is set. If busy2 stays false, this
                // thread keeps yielding.
                do {
                    inputPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while (!busy2 || inputPending);
                isDirty = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception ex) {}
            }
            // The non-short-circuit & evaluates every term. Times are the low 32 bits of the
            // millisecond clock. A timeout leaves fadeAlpha unchanged, so the 10 s wait repeats on
            // later frames while the conditions hold; only an interrupt restamps fadeAlpha.
            if (!ended & flagS & fadeAlpha + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception ex) {
                        fadeAlpha = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * gameThread is cleared first so the run loop returns at its next check. The loops assume
     * chapters holds 12 entries whenever catalogInitialized is set.
     */
    public static void shutdown() {
        gameThread = null;
        stopSound();
        loadOptions();
        if (catalogInitialized) {
            for (int i = 0; i < 12; i++) {
                chapters[i].data = null;
                chapters[i] = null;
            }
            chapters = null;
            for (int i = 0; i < sceneNames.length; i++) {
                sceneNames[i] = null;
            }
            sceneNames = null;
            for (int i = 0; i < 12; i++) {
                clearImages(i);
            }
            chunkOffsets2 = null;
            chunkLengths = null;
            for (int i = 0; i < 12; i++) {
                clearStringTable(i);
            }
            chunkSizes = null;
            cellStates = null;
            catalogInitialized = false;
        }
    }

    private static void destroyMidlet() {
        GameMidlet app;
        (app = midlet).destroyApp(false);
    }

    private static void restartGame() {
        int i = 1;
        stopSound();
        ended = false;
        updateMenu();
    }

    private static void rebuildImages() {
        int section = sectionStart;
        if (entryCount < 1) {
            return;
        }
        int length = pixelBuffer.length;
        // The palette is deep-copied because animFrames replaces it while decoding, and the copy
        // is put back after reloadCurrentChunk.
        short[][] savedPalette = new short[palette.length][0];
        for (int i = 0; i < palette.length; i++) {
            savedPalette[i] = new short[palette[i].length];
            for (int j = 0; j < palette[i].length; j++) {
                savedPalette[i][j] = palette[i][j];
            }
        }
        palette = animFrames;
        openChunkStream(section, 0);
        currentChunk.position += chunkBaseOffsets[0];
        for (int i = 0; i < entryCount; i++) {
            // Only the low 16 bits are used for non-negative values, so 70000 gives slot 4464.
            int slot = coordsY[i] % 65536;
            tick(10, i);
            int width = chunkOffsets2[slot];
            int height = chunkLengths[slot];
            if (width > 0 && height > 0) {
                bufferIndex = catalogMeta[i];
                lineHeight = width;
                fontDescent = height;
                int size;
                int total;
                // A type of 255 means four bytes per pixel, otherwise one. For 40x30 at type 255,
                // size is 4800 and total is 4800+37+500+768 = 6105, which fits the default 23889
                // buffer, so nothing is reallocated.
                if ((total = (size = (bufferIndex == 255 ? lineHeight << 2 : lineHeight) * fontDescent) + (size >> 7) + 500 + 768) > pixelBuffer.length) {
                    pixelBuffer = null;
                    pixelBuffer = new byte[total];
                }
                // The raw pixels are read into the tail of pixelBuffer and encodePng is given
                // their start, leaving the front of the buffer for the encoded image, whose length
                // is then taken from counter.
                int start = pixelBuffer.length - size - 1;
                readBytes(currentChunk, pixelBuffer, start, size);
                try {
                    encodePng(start);
                    images[slot] = Image.createImage(pixelBuffer, 0, counter);
                } catch (Exception ex) {}
                // A buffer enlarged for one large image goes back to its original length before
                // the next entry, so the larger array is not kept.
                if (length != pixelBuffer.length) {
                    pixelBuffer = null;
                    pixelBuffer = new byte[length];
                }
            }
        }
        reloadCurrentChunk();
        palette = savedPalette;
    }

    private static void clearImages(int i) {
        // Entries 126..137 hold each section's first image index and 138..149 its image count, so
        // i must be 0..11.
        int first = intTable[i + 126];
        int count = intTable[i + 138];
        for (int j = 0; j < count; j++) {
            images[first % 65536 + j] = null;
        }
    }

    private static void updateMenu() {
        if (soundOn) {
            loadSection(1);
            loadStringRange(1);
            flagBytes[0] = 0;
            startTransition(7);
            return;
        }
        flagT = false;
        itemIndex = -1;
        // A pending cursorY2 menu is pushed once and then cleared; otherwise menu 2 is used.
        if (paused2) {
            if (cursorY2 != -1) {
                pushMenu(cursorY2);
                cursorY2 = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        loadStringRange(3);
        loadSound(0);
        if (!fireHeld) {
            try {
                String appProperty;
                // A missing or empty property, or a failing lookup, sets indexTable[297] to 2.
                if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
                    indexTable[297] = 2;
                }
            } catch (Exception ex) {
                indexTable[297] = 2;
            }
            int kind = 3;
            int base2 = 14;
            int zero = 0;
            int index = indexOfChild(0, 3);
            short count = indexTable[225];
            short slot = indexTable[152 + (count + 4 + index)];
            int value = 14;
            int insertAt = indexOfChild(0, slot);
            int copy = value;
            short base = indexTable[0 + 225];
            // shift the tail up by one and insert the entry
            for (int k = indexTable[152 + (base + 2)] - 1; k > insertAt; k--) {
                indexTable[152 + (base + k + 3)] = indexTable[152 + (base + k + 2)];
            }
            indexTable[152 + (base + insertAt + 3)] = (short) copy;
            if (!fireHeld) {
                loadStringRange(2);
                loadSection(2);
                loadCatalog();
                hasSave = true;
                focusIndex = 2;
                fireHeld = true;
            }
        }
        pushMenu(0);
        // nextPhase is one-shot, pushed above menu 0.
        if (nextPhase != -1) {
            pushMenu(nextPhase);
            nextPhase = -1;
        }
    }

    private static void resetState() {
        clearStringRange(3);
        unloadSound(0);
        statusText = null;
    }

    private static boolean updateFrame() {
        if (soundOn) {
            if (!animating) {
                if (!dirty4) {
                    initAll();
                    loadSound(0);
                    cursor2 = currentTime;
                    idleTimer2 = 3000;
                    dirty4 = true;
                }
                // cursor2 is a timestamp here. With idleTimer2 at 3000, a key press is synthesized
                // after 9000 ms, and sound 6 plays once after 3000 ms; isFinished latches it.
                if (currentTime - cursor2 > 6000 + idleTimer2) {
                    focusIndex = 1;
                    instance.keyPressed(indexTable[33] - 50);
                }
                if (currentTime - cursor2 > idleTimer2 && flagBytes[0] > 0 && !isFinished) {
                    isFinished = true;
                    playSound(6, 1, 0);
                }
            }
            isDirty = true;
            return true;
        }
        if (flagT) {
            int mode = fireHeld && itemIndex >= 0 ? itemFlags[itemIndex] : 0;
            int flagA = 1;
            int flagB = 1;
            int modeCopy = mode;
            onSceneStateChanged(mode, flagB, flagA);
            return false;
        }
        int mode = fireHeld && itemIndex >= 0 ? itemFlags[itemIndex] : 0;
        if (!messageShown || !hasSave || mode != 0 && mode != 6) {
            if (gamePaused) {
                gamePaused = false;
            }
            if ((mode == 0 || mode == 4 || mode == 2 || mode == 7) && !isSettled) {
                int j = 0;
                int tile = sprites[0].tileIds;
                // The next tile is read after j++, so each pass sees sprites[j]. The %250 wraps
                // the final read to sprites[0], whose value is then discarded. The last matching
                // sprite sets the icon.
                while (j < 250) {
                    if (!sprites[j].active) {
                        int kind = getMode(tile);
                        if (getCell(tile, 0) == 2 && (kind == 2 || kind == 1)) {
                            int valueM = getCell(tile, 1);
                            if (mode != 4 && mode != 7) {
                                backIcon = valueM;
                            } else {
                                helpIcon = valueM;
                            }
                        }
                    }
                    j++;
                    tile = sprites[j % 250].tileIds;
                }
            }
            // loopTrack is consumed once: -3 notifies the scene if a hint is set, -2 pops, any
            // other value pushes that menu. Push and pop both start the 300 ms hold.
            if (loopTrack != -1) {
                if (loopTrack == -3) {
                    if (lastHint != -1) {
                        onSceneStateChanged(fireHeld && itemIndex >= 0 ? itemFlags[itemIndex] : 0, 4, 0);
                    }
                } else if (loopTrack == -2) {
                    popMenu();
                    holdCount = 0;
                    holdActive = true;
                    isSettled = false;
                } else {
                    pushMenu(loopTrack);
                    holdCount = 0;
                    holdActive = true;
                    isSettled = false;
                }
                loopTrack = -1;
            }
            frameCounter2 += menuOffset;
            // These busy states clear flagS, which keeps the run loop from the idle wait.
            if (fadingIn || dirty || holdActive || isSettled || mode == 6) {
                flagS = false;
            }
            if (fadingIn) {
                frameCounter2 = 0;
                if ((fadeLevel2 += menuOffset) >= 1000) {
                    fadeLevel2 = 0;
                    fadingIn = false;
                }
                // For the first 700 ms of the 1000 ms fade, the frame returns before any input is
                // handled.
                if (fadeLevel2 < 700) {
                    isDirty = true;
                    return true;
                }
            }
            if (holdActive) {
                frameCounter2 = 0;
                if ((holdCount += menuOffset) >= 300) {
                    holdCount = 300;
                    holdActive = false;
                }
                // In mode 6 with autoplay on, logic keeps running during the hold.
                if (mode != 6 || !autoPlaying) {
                    isDirty = true;
                    return true;
                }
            }
            if (!expanding && !blockInput) {
                if (!isSettled && !dirty) {
                    if (mode == 6) {
                        if (autoPlaying) {
                            holdCount = 0;
                            if (!isFinished2()) {
                                autoPlaying = false;
                                holdActive = true;
                                playSound(flagBytes[5] >= 35 ? 30 : 29, 1, 1);
                            }
                        } else {
                            if (isKeyHeld(131072) || isKeyHeld(131074)) {
                                int j = 0;
                                int tile = sprites[0].tileIds;
                                while (j < 250) {
                                    if (!sprites[j].active && getCell(tile, 0) == 13 && getH(tile) < getCell(tile, 2)) {
                                        int step;
                                        // Speed is 297/256 per ms with a minimum of 1: a 16 ms
                                        // frame moves 18, a 0 ms frame moves 1.
                                        if ((step = 297 * menuOffset >> 8) <= 0) {
                                            step = 1;
                                        }
                                        setTargetPosition(tile, centerX(tile), centerY(tile) + (isKeyHeld(131072) ? step : -step));
                                    }
                                    j++;
                                    tile = sprites[j % 250].tileIds;
                                }
                            }
                            cursor2 += menuOffset;
                        }
                    }
                } else {
                    int j = 0;
                    // isSettled counts down and dirty counts up to 1500 ms. The deferred
                    // actionType runs when either finishes, but the settle timer fires it only
                    // when no dirty wait is also pending.
                    if (isSettled && (holdCount -= menuOffset) <= 0) {
                        holdCount = 0;
                        isSettled = false;
                        j = !dirty ? 1 : 0;
                    }
                    if (dirty && (fadeLevel2 += menuOffset) >= 1500) {
                        dirty = false;
                        j = 1;
                    }
                    if (j != 0) {
                        switch (actionType) {
                            case 2:
                                handleKeyAction(lastAction);
                                break;
                            case 4:
                                handleBack();
                                break;
                            case 6:
                                runCommand(12, 1);
                                break;
                            default:
                                break;
                        }
                        if (mode == 2 && (actionType == 2 && lastAction == 9 || actionType == 4)) {
                            playSound(defaultMusic, 1, 0);
                        }
                    }
                }
            }
        }
        isDirty = true;
        return true;
    }

}
