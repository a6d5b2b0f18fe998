import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static ByteReader reader;
    
    private static ByteReader palette2;
    
    /**
     * Holds the 256-entry CRC-32 lookup table, built on the first call to updateCrc and reused
     * after that.
     */
    private static int[] argbBuffer;
    /**
     * Running CRC-32 register: writeChunk sets it to -1 before each chunk and writes out its
     * complement afterwards.
     */
    private static int bufferOffset;
    /**
     * Write position in pixelBuffer while encodePng builds a PNG there; counter receives the final
     * PNG length.
     */
    private static int chunkPos;
    private static int counter;
    /**
     * Set by encodePng for the image just built; flipBuffer uses it to copy 4 bytes per pixel
     * instead of 1, so it must follow the matching encodePng.
     */
    private static boolean alphaChannel;
    
    /**
     * Chunk type names are four ASCII bytes each; writeChunk always appends exactly 4 bytes of
     * them.
     */
    private static byte[] chunkTypeIhdr = "IHDR".getBytes();
    private static byte[] plteChunkName = "PLTE".getBytes();
    private static byte[] chunkTypeTrns = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    
    /**
     * Each row holds 16-bit 5-6-5 colours and is selected by bufferIndex; encodePng never reads a
     * row when bufferIndex is 255, because 255 selects RGBA output.
     */
    private static short[][] palette;
    
    private static boolean dirty2 = false;
    
    /**
     * Holds the data of one chunk before writeChunk copies it out; the deflate block caps in
     * encodePng keep a block plus its 5-byte header within these 4096 bytes.
     */
    private static byte[] readBuffer = new byte[4096];
    /**
     * Receives the encoded PNG from index 0 while encodePng reads source pixels from the same
     * array further on.
     */
    private static byte[] pixelBuffer = new byte[23889];
    
    private static int bufferIndex;
    /**
     * When set, encodePng swaps the two dimensions; flipBuffer clears it.
     */
    private static boolean flipActive;
    /**
     * In flipBuffer this is the pixel count per row and fontDescent is the row count.
     */
    private static int lineHeight;
    private static int fontDescent;
    /**
     * Same size as pixelBuffer; flipBuffer copies from here back into pixelBuffer at matching
     * offsets.
     */
    private static byte[] bufferB = new byte[23889];
    
    private static int activeLayer;

    private static Image[] images = new Image[290];
    
    private static Image[] frameImages = new Image[67];
    
    private static int[] frameDelays = new int[65];
    
    private static int hoverId;
    
    private static int frameCounter4 = 0;
    
    private static int frameCounter5 = 0;

    private static int inputState = 0;

    private static int frameScale = 1;

    private static boolean[] keyStates;
    
    private static int currentSoundId;
    
    private static byte[][] chunkTable;
    
    private static PlayerListener playerListener = new IDAT_TAG();

    private static Player player;

    private static boolean paused = false;

    /**
     * MIDP font constants: face 64 is proportional and 0 is system, style 1 is bold and 0 is
     * plain, size 8 is small, 0 is medium and 16 is large.
     */
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font mediumFont = Font.getFont(64, 1, 0);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font plainFont = Font.getFont(0, 0, 8);
    private static int cachedFontId = -1;

    private static int cachedFontKey = -1;
    
    private static Graphics cachedGraphics = null;
    
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight2;

    private static int clipH;

    private static int currentTime;
    private static int accumulatedMs;
    private static int frameDelta;

    private static boolean blinkOn;

    private static int blinkStartMs;

    private static boolean musicOn;

    private static int clipY2;

    private static int clipWidth2;

    private static int clipHeight;

    private static int averageDelta;
    
    private static int currentAction;
    
    private static int[] frameTimes = new int[4];
    
    private static byte[] flagBytes;
    private static byte[] elementTable;
    private static short[] indexTable;
    private static int[] intTable;
    private static boolean dirty3;
    
    private static boolean isTitleScreen;
    
    
    private static long startTime;
    private static boolean isRunning;

    private static int cursor;
    
    private static String[] labels = new String[386];

    private static int[] keyQueueCodes = new int[20];
    
    private static boolean[] flags = new boolean[110];
    
    private static boolean[] chunkLoaded = new boolean[20];

    private static int frameCounter = 0;
    
    private static boolean inputPending;
    
    private static Graphics graphics;
    
    private static Graphics backGraphics;
    
    private static boolean keyHeld = false;

    private static boolean busy2;

    private static ByteArrayOutputStream byteBuffer;
    
    private static DataOutputStream dataOut;
    
    private static boolean paused2;
    
    private static boolean ended;
    
    private static boolean changed;
    
    public static boolean running;
    
    private static boolean isDirty;
 
    private static boolean escapeAvailable = false;

    private static GameMidlet midlet;
    
    public static Thread gameThread;
    
    private static GameScreen instance;

	private static int fadeAlpha;
    private static Object lock = new Object();
    private static boolean stateFlag;
    private static boolean updateFlag;
    private static boolean soundOn;
    private static boolean animating;

    private static boolean dirty4;

    private static boolean fireHeld;

    private static int gameState;

	private static String statusText;

    private static int[] itemFlags = new int[5];
    private static int[] commandArgs = new int[5];
    private static int[] itemIds = new int[11];
    private static int selectedItem;
    private static int cursorX;

    private static int fadeStep;

    private static int itemKind;

    private static int cursorX2;
    private static int cursorY;

    private static int nextPhase;

    private static int cursorY2;

    private static int pageIndex;

    private static String bodyText;

    private static int animFrame;

    private static int pendingRow;

    private static boolean animating2;

    private static Sprite[] sprites;

    private static int nodeCount;

    private static int[] actionIds;

    private static int actorCount;
    
    private static int[] actionArgs;
    private static int frameIndex;

    private static int accumulator;
    private static int actionCount;
    private static int focusMode;

    private static int gridY;

    private static Particle[] particles;

    private static int effectCount;

    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuCursor;

    private static int cameraX;

    private static int animFrame2;

	private static int animDuration;

    private static int aiCount;

    private static int stepTotal;

    private static int markerCount;

	private static int fracTime;

    private static int currentFocus;

    private static int lastFrame;

    private static int nextState;

    private static String currentSceneName;

    private static short[] glyphRuns = new short[1320];
    private static short[] comboCosts = new short[220];

    private static int runCount;

    private static int lineCount;

    private static int lineCountTotal;
    
    private static int wrapWidth;
    
    private static int contentHeight;
	private static int currentX;
    private static int dialogX2;
 
    private static int pendingLine;

    private static int itemsPerPage;
    private static int pageCount;

    private static int lastLine;

    private static int dialogY;

    private static int dialogW;

    private static int dialogH;

    private static String currentSceneKey;

    private static boolean dialogActive;

    private static int boxX;

    private static int boxY;

    private static int boxMinX;
    private static int boxHeight;

    private static int contentX;

	private static int contentY;

    private static int maxLineWidth;

	private static int cursorIndex;

    private static int currentLine;

    private static boolean textComplete;

    private static ChapterInfo[] chapters;

    private static String[] sceneNames;

    private static ByteReader currentChunk;
    private static boolean catalogInitialized;
    private static int[] chunkOffsets2;
	private static int[] chunkLengths;
    private static short[][] animFrames;
    private static int[] coordsY;
    private static int[] catalogMeta;
    private static int[] cellPositions;

    private static int entryCount;
    private static int sectionStart;

	private static int[] cellStates;

    private static int[] chunkSizes;

	private static int savedViewX;

    private static int savedViewY;

    private static int savedViewWidth;

    private static int savedViewHeight;

    private static Random random;

    private static int[] cosTable;
	private static int[] cosTable2;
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
    private static int leftItem;
    private static int rightItem;

    private static boolean hasPremiumItem;

    private static int dialogHandle;

    private static boolean blockMoves;

    private static int cursorPosX;

    private static int cursorPosY;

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

    private static int messageLineDelta;
    private static int dotPhase;
    
    private static int wipeX;

    private static boolean messageShown;
    private static boolean exitConfirm;

    private static boolean fastMode;

	private static byte pendingMode;

    private static boolean gamePaused;

    private static boolean isFinished;

	private static int clipIndex;

	private static int currentSpriteId;
    private static int backgroundColor;

	private static int cameraX2;

    private static int cameraY;

    private static int halfWidth;
    private static int halfHeight;

    private static int levelWidth;
    
    private static int levelHeight;
    
    private static int[] collisionBoxes;

    private static int boxCount;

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

    private static int[] cellGroups;

    private static int gridIndex;

	private static int boardType;
    private static int commandStep;
	private static boolean flagA;
	private static boolean flagB;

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

	private static int[] cellItems;

    private static int[] cellFlags;

	private static int visibleCount;

    private static int bonusIndex;

    private static int currentPage;

    private static int choiceCount;

    private static int startIdx;

    private static int bonusCount;

    private static int selectedId;

    private static boolean slotsReady;

	private static int[] stepList;

    private static int nextValue;

    private static int[] slotTypes;

    private static int blockStart;

    private static int[] slotNext;

	private static int blockEnd;

	private static int[] bonusTable;

    private static int itemCount;

	private static int[] slotSubtypes;

    private static int itemGap;

	private static int[] choiceTargets;

    private static int alignMode;

    private static int drawX;

    private static int scrollPos;

    private static int pixelOffset;

    private static int totalWidth;

	private static int spinCounter;

    private static int maxLives;

	private static int startMarker;

    private static int hotspotIndex;

    private static int centerIcon;

    private static int hotspotX;

    private static int bannerIndex;

    private static int hotspotW;

    private static int hotspotH;

    private static int hotspotMode;

    private static boolean hotspotActive;

    private static boolean hotspotPressed;

    private static int focusIndex2;

    private static int rowTop;

    private static int eventStep;

	private static int focusItem;

	private static int targetOffset;

    private static int startOffset;

    private static int maxItemWidth;

    private static int maxItemHeight;

    private static int prevTotalWidth;

    private static int blockStart3;

    private static int blockEnd3;

	private static int blockStart4;

    private static int rowBottom;

    private static boolean rowSelected;

    private static int rowCount;

    private static int[] mapData;

    private static int mapWidth;
    private static int mapHeight;
    private static int mapX;
    private static int mapY;
    private static int tileSize;
    private static int tileCount;
    private static int viewCol;
    private static int viewRow;

    private static boolean mapLoaded;

    private static int playerX;
    private static int playerY;
    private static int playerDir;
    private static int playerFrame;
    private static int playerSpeed;
    private static int targetY;
    private static int moveTimer;
    private static int stepTimer;
    private static int turnCount;

    private static boolean moving;
    private static boolean jumping;
    private static boolean falling;
    private static boolean landed;
    private static boolean blocked;
    private static boolean visible;

    private static int scoreValue;
    private static int bestScore;
    private static int bonusScore;

    private static String scoreText;

    private static int messageTimer;
    private static int messageX;
    private static int messageY;
    private static int messageWidth;
    private static int messageHeight;

    private static boolean messageVisible;

    private static int promptIndex;
    private static int promptCount;

    private static String[] promptLines;
    private static String[] optionLabels;

    private static int optionIndex;
    private static int optionCount;
    private static int optionX;
    private static int optionY;
    private static int optionWidth;
    private static int optionHeight;

    private static boolean optionsOpen;
    private static boolean optionChosen;
    private static boolean optionLocked;

    private static int tableIndex;
    private static int tableSize;

    private static int[] objectX;
    private static int[] objectY;
    private static int[] objectVelX;
    private static int[] objectVelY;
    private static int[] objectTypes;
    private static int[] objectStates;
    private static int[] objectTimers;

    private static int spawnTimer;
    private static int spawnIndex;
    private static int spawnCount;
    private static int waveIndex;
    private static int waveTimer;
    private static int levelIndex;
    private static int levelTimer;
    private static int levelScore;

    private static boolean levelStarted;
    private static boolean levelEnded;
    private static boolean levelFailed;

    private static int shakeX;
    private static int shakeY;

    private static boolean shaking;
    private static boolean flashing;
    private static boolean fading;

    private static int flashTimer;
    private static int flashColor;
    private static int fadeColor;
    private static int fadeLevel;
    private static int fadeSpeed;
    private static int fadeTarget;
    private static int introTimer;
    private static int introStep;

    private static boolean introDone;

    private static int[] introFrames;

    private static int titleX;
    private static int titleY;
    private static int titleFrame;
    private static int titleTimer;
    private static int logoX;
    private static int logoY;
    private static int logoFrame;
    private static int logoTimer;

    private static int[] logoFrames;

    private static int creditsY;
    private static int creditsSpeed;
    private static int creditsLine;

    private static int[] creditsOffsets;
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;

    private static int keyCode;
    private static int keyRepeat;
    private static int keyTimer;
    private static int lastKey;
    private static int touchX;
    private static int touchY;
    private static int touchStartX;
    private static int touchStartY;
    private static int dragX;
    private static int dragY;
    private static int tapTimer;
    private static int softKeyLeft;
    private static int softKeyRight;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    private static int topMargin;
    private static int bottomMargin;
    private static int leftMargin;
    private static int rightMargin;
    private static int headerHeight;
    private static int footerHeight;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int barValue;
    private static int barMax;
    private static int loadStep;
    private static int loadTotal;

    private static String[] labels3;

    private static int extraLines;

    private static int maxTextWidth;

    private static int timeoutMs;

    private static int animStart;

    private static int slideAmount;

    private static int idleTimer3;

    private static int eventState;

    private static int baseY;

	private static boolean attackPending;

	private static boolean dirtyFlag;

    private static int blockStart2;

    private static int blockEnd2;

    private static int elapsedFrames;

	private static boolean isComplete;

    private static boolean exitRequested2;

	private static int[] bankTable;
    private static String[] bankNames;
    private static int bankIndex;
    private static int[] objectIndices;
    private static String[] footerTable;
    private static int objectStride;
    private static int objectIndex;
    private static boolean isScanning;
    private static int maxObjectId;
    private static int episodeNo;
	private static int[] activeIds;
    private static int frameCounter3;
    private static int failState;
    private static int selectedObjectId;
    private static boolean isFadingIn;
    private static boolean isDirtyFrame;
    private static int fadeTimer;
    private static int defaultMusic;
    
    private static int[] chunkOffsets;
    private static int[] chunkData;
    
    private static int chunkOffsetCount;
    private static int chunkDataLength;

    // Refills the reader and reports whether count bytes are available.
    private static boolean hasAvailable(ByteReader src, int count) 
    {
        src.fill();
        if (src.position + count <= src.limit) {
            return true;
        }
        return false;
    }

    /**
     * Steps back over the last count bytes and, after a refill, checks they are still in the
     * buffer; on success the position is put back where it was.
     */
    private static boolean canPeek(ByteReader src, int count) 
    {
        src.position -= count;
        src.fill();
        if (src.position + count <= src.limit) {
            src.position += count;
            return true;
        }
        return false;
    }

    // Reads a length-prefixed UTF-8 string; returns null if not enough data.
    private static String readUtf(ByteReader src) 
    {
        String text = "";
        int length;
        // The 2-byte big-endian prefix counts encoded bytes, not characters. Returns null when the
        // prefix or the whole body can't be buffered, and "" for a zero length.
        if ((length = (src.position + 2 > src.limit && !hasAvailable(src, 2)) ? -1 : ((src.buffer[src.position] & 0xff) << 8 | src.buffer[src.position + 1] & 0xff)) >= 0 && (src.position + (length + 2) <= src.limit || hasAvailable(src, length + 2))) {
            src.position += 2;
            for (; length > 0; length--) {
                int extra;
                int lead = src.buffer[src.position++] & 0xff;
                // The lead byte gives the number of continuation bytes: 0xxxxxxx has none,
                // 110xxxxx one, 1110xxxx two, 1111xxxx three.
                extra = (lead & 0x80) != 0 ? (((lead & 0x20) != 0) ? (((lead & 0x10) != 0) ? 3 : 2) : 1) : 0;
                // Strips the lead marker bits. Example: C3 A9 gives 0xC3 & 0x3F = 3, then (3 << 6)
                // | 0x29 = 0xE9.
                int code = lead & (127 >> extra);
                while (extra-- > 0) {
                    int cont = src.buffer[src.position++] & 0xff;
                    // Continuation bytes also count against the byte length, so the outer loop
                    // stops at the end of the encoded body.
                    length--;
                    code = (code << 6) | (cont & 0x3f);
                }
                // The cast keeps only the low 16 bits of code.
                text = new StringBuffer().append(text).append((char) code).toString();
            }
            return text;
        }
        return null;
    }

    /**
     * Copies up to remaining bytes in pieces of at most 4096, refilling when fewer bytes are
     * buffered. Returns the count actually copied, which is less than requested when the source
     * runs dry.
     */
    private static int readBytes(ByteReader src, byte[] dest, int destOffset, int remaining) 
    {
        int total = 0;
        while (remaining > 0) {
            int step = 4096 < remaining ? 4096 : remaining;
            if (src.position + step > src.limit) {
                hasAvailable(src, step);
            }
            int chunk;
            if ((chunk = src.limit - src.position) > remaining) {
                chunk = remaining;
            }
            // A refill that added nothing ends the copy instead of looping forever.
            if (chunk <= 0) {
                break;
            }
            System.arraycopy(src.buffer, src.position, dest, destOffset + total, chunk);
            src.position += chunk;
            remaining -= chunk;
            total += chunk;
        }
        return total;
    }

    /**
     * Returns null so a caller can close and clear a field in one assignment; a null reader is
     * accepted.
     */
    private static ByteReader closeReader(ByteReader src) 
    {
        if (src != null) {
            src.close();
        }
        return null;
    }

    // CRC-32 over the given bytes, table built lazily.
    private static void updateCrc(byte[] data, int length) 
    {
        if (argbBuffer == null) {
            argbBuffer = new int[256];
            for (int index = 0; index < 256; index++) {
                int value = index;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        // Reflected CRC-32 polynomial, processing the low bit first, as PNG
                        // requires.
                        value = 0xedb88320 ^ (value >>> 1);
                    } else {
                        value >>>= 1;
                    }
                }
                argbBuffer[index] = value;
            }
        }
        for (int i = 0; i < length; i++) {
            // data[i] is a signed byte; the & 0xff drops the sign-extended high bits, so the index
            // stays within 0..255.
            bufferOffset = argbBuffer[(bufferOffset ^ data[i]) & 0xff] ^ (bufferOffset >>> 8);
        }
    }

    /**
     * Big-endian, as PNG stores lengths and IHDR fields.
     */
    private static void writeIntTo(int offset, int value) 
    {
        readBuffer[offset] = (byte) (value >> 24);
        readBuffer[offset + 1] = (byte) (value >>> 16);
        readBuffer[offset + 2] = (byte) (value >>> 8);
        readBuffer[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) 
    {
        for (int i = 0; i < length; i++) {
            pixelBuffer[chunkPos++] = data[i];
        }
    }

    private static void appendInt(int value) 
    {
        pixelBuffer[chunkPos++] = (byte) (value >> 24);
        pixelBuffer[chunkPos++] = (byte) (value >>> 16);
        pixelBuffer[chunkPos++] = (byte) (value >>> 8);
        pixelBuffer[chunkPos++] = (byte) value;
    }

    // Appends a PNG chunk (length, type, data from readBuffer, CRC).
    private static void writeChunk(byte[] type, int length) 
    {
        // The CRC covers the type and data but not the length field. Data always comes from
        // readBuffer, so the caller fills readBuffer[0..length) first.
        bufferOffset = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(readBuffer, length);
        updateCrc(type, 4);
        updateCrc(readBuffer, length);
        appendInt(~bufferOffset);
    }

    // Builds a PNG from raw pixel data using uncompressed deflate blocks.
    private static int encodePng(int srcOffset) 
    {
        // Output starts at index 0 of pixelBuffer while pixels are read from srcOffset in the same
        // array. srcOffset must sit far enough ahead that the growing output (signature, chunk
        // framing, one filter byte per row) never overwrites unread pixels.
        chunkPos = 0;
        byte[] signature;
        // The signature must come before IHDR.
        appendBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = flipActive ? fontDescent : lineHeight;
        int height = flipActive ? lineHeight : fontDescent;
        int colorMode = bufferIndex;
        writeIntTo(0, width);
        writeIntTo(4, height);
        // IHDR: bit depth 8, colour type 6 (RGBA) or 3 (indexed), then compression, filter and
        // interlace all 0.
        readBuffer[8] = 8;
        if (alphaChannel = (colorMode == 255)) {
            readBuffer[9] = 6;
        } else {
            readBuffer[9] = 3;
        }
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(chunkTypeIhdr, 13);
        if (colorMode != 255) {
            // Starts at entry 1. Expands 5-6-5 to 8 bits by repeating the top bits: red 31 becomes
            // (31 << 3) + (31 >> 2) = 255, and green 63 becomes 252 + 3 = 255.
            for (int p = 1; p < palette[colorMode].length; p++) {
                short entry;
                int red = (entry = palette[colorMode][p]) >> 11 & 0x1f;
                readBuffer[p * 3] = (byte) ((red << 3) + (red >> 2));
                int green = entry >> 5 & 0x3f;
                readBuffer[p * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = entry & 0x1f;
                readBuffer[p * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(plteChunkName, palette[colorMode].length * 3 + 3);
            // A one-byte tRNS sets alpha only for palette index 0; all other entries stay opaque.
            writeChunk(chunkTypeTrns, 1);
        }
        // Remembers where the source pixels began, relative to activeLayer, so flipBuffer can
        // write back to the same place.
        hoverId = srcOffset - activeLayer;
        // zlib stream header in its own IDAT chunk; PNG decoders join the data of consecutive IDAT
        // chunks into one stream.
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        writeChunk(idatTag, 2);
        // Adler-32 over the uncompressed stream, starting at 1 and 0. Reducing mod 65521 after
        // every byte keeps both sums far from int overflow.
        int sumA = 1;
        int sumB = 0;
        // Each row is one filter byte (0, none) followed by width samples; for RGBA one unit here
        // is a whole 4-byte pixel.
        int remaining = (width + 1) * height;
        int produced = 0;
        do {
            int blockLen = remaining;
            // 1015 RGBA units are at most 4060 bytes, and 4087 indexed bytes plus the 5-byte block
            // header is 4092; both fit readBuffer.
            if (colorMode == 255 && blockLen > 1015) {
                blockLen = 1015;
            } else if (blockLen > 4087) {
                blockLen = 4087;
            }
            remaining -= blockLen;
            if (colorMode == 255) {
                int out = 0;
                int count = 0;
                while (count < blockLen) {
                    int v1;
                    int v0;
                    int filter = 0;
                    // At the start of a row nothing is read and only the filter byte 0 goes out.
                    // Otherwise source bytes b0 b1 b2 b3 are written as b2 b1 b0 b3.
                    if (produced % (width + 1) != 0) {
                        v0 = pixelBuffer[srcOffset];
                        srcOffset++;
                        v1 = pixelBuffer[srcOffset];
                        srcOffset++;
                        int v2 = pixelBuffer[srcOffset];
                        srcOffset++;
                        filter = pixelBuffer[srcOffset];
                        srcOffset++;
                        if (filter < 0) {
                            filter += 256;
                        }
                        if (v2 < 0) {
                            v2 += 256;
                        }
                        if (v1 < 0) {
                            v1 += 256;
                        }
                        if (v0 < 0) {
                            v0 += 256;
                        }
                        readBuffer[out + 5] = (byte) v2;
                        int t1 = sumA + v2;
                        int t2 = sumB + t1;
                        t1 %= 65521;
                        t2 %= 65521;
                        readBuffer[++out + 5] = (byte) v1;
                        t1 = t1 + v1;
                        t2 = t2 + t1;
                        t1 %= 65521;
                        t2 %= 65521;
                        readBuffer[++out + 5] = (byte) v0;
                        t1 = t1 + v0;
                        t2 = t2 + t1;
                        sumA = t1 % 65521;
                        sumB = t2 % 65521;
                        out++;
                    }
                    produced++;
                    // Shared tail: writes the row's filter byte or the pixel's fourth byte, and
                    // adds it to the checksum.
                    readBuffer[out + 5] = (byte) filter;
                    if (filter < 0) {
                        filter += 256;
                    }
                    int s1 = sumA + filter;
                    int s2 = sumB + s1;
                    sumA = s1 % 65521;
                    sumB = s2 % 65521;
                    count++;
                    out++;
                }
                // Turns the unit count into the byte count that the stored block header needs.
                blockLen = out;
            } else {
                for (int out = 0; out < blockLen; out++) {
                    int value = 0;
                    if (produced % (width + 1) != 0) {
                        value = pixelBuffer[srcOffset];
                        srcOffset++;
                    }
                    produced++;
                    readBuffer[out + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int t1 = sumA + value;
                    int t2 = sumB + t1;
                    sumA = t1 % 65521;
                    sumB = t2 % 65521;
                }
            }
            // Stored deflate block header: BFINAL is set only on the last block, then LEN and its
            // ones' complement NLEN, both little-endian. For LEN 4087 (0x0FF7), NLEN is 0xF008.
            if (remaining == 0) {
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }
            readBuffer[1] = (byte) blockLen;
            readBuffer[2] = (byte) (blockLen >>> 8);
            readBuffer[3] = (byte) (65535 - blockLen);
            readBuffer[4] = (byte) ((65535 - blockLen) >>> 8);
            writeChunk(idatTag, blockLen + 5);
        } while (remaining > 0);
        // The zlib trailer is the Adler-32 in big-endian order, sent in its own IDAT chunk before
        // IEND.
        writeIntTo(0, (sumB << 16) + sumA);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        // Total PNG byte count, all at the start of pixelBuffer.
        counter = chunkPos;
        // Points just past the last source pixel read.
        return srcOffset;
    }

    private static Image decodeImage(byte[] data, int offset, int length) 
    {
        Image image;
        return (image = Image.createImage(data, 0, length));
    }

    // Copies the saved pixels back into pixelBuffer, mirrored horizontally and/or vertically.
    private static void flipBuffer(boolean flipX, boolean flipY) 
    {
        // Reads bufferB from hoverId and writes to activeLayer + hoverId, so it relies on hoverId
        // and alphaChannel from the latest encodePng.
        flipActive = false;
        int step = 1;
        int skip = 0;
        int dst = activeLayer + hoverId;
        int srcIdx = hoverId;
        // Example with 3 pixels per row and 2 rows. Mirroring left-right writes 2,1,0 and then
        // 5,4,3: after a row dst is at -1, and skip 6 moves it to 5.
        if (flipX) {
            step = -1;
            dst += alphaChannel ? (((lineHeight - 1) << 2)) : (lineHeight - 1);
            if (!flipY) {
                skip = lineHeight << 1;
            }
        }
        // Up-down only: starts at row 1 and writes 3,4,5 then 0,1,2, with skip -6. Both flips
        // start at the last pixel with step -1 and skip 0, which simply reverses the order.
        if (flipY) {
            dst += alphaChannel ? (((lineHeight * (fontDescent - 1)) << 2)) : (lineHeight * (fontDescent - 1));
            if (!flipX) {
                skip = -lineHeight << 1;
            }
        }
        for (int row = 0; row < fontDescent; row++) {
            for (int col = 0; col < lineHeight; col++) {
                pixelBuffer[dst] = bufferB[srcIdx];
                // The bytes within a pixel keep their order; only whole 4-byte pixels move, so
                // step and skip are scaled by 4.
                if (alphaChannel) {
                    pixelBuffer[dst + 1] = bufferB[srcIdx + 1];
                    pixelBuffer[dst + 2] = bufferB[srcIdx + 2];
                    pixelBuffer[dst + 3] = bufferB[srcIdx + 3];
                    dst += step << 2;
                    srcIdx += 4;
                } else {
                    dst += step;
                    srcIdx++;
                }
            }
            dst += alphaChannel ? (skip << 2) : skip;
        }
    }
}
