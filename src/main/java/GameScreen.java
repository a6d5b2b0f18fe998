import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
public final class GameScreen extends GameCanvas implements Runnable
{
    private static BufferBase reader;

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
    
    private static BufferBase palette2;
    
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

    /**
    * Default capacity. rebuildImages enlarges pixelBuffer for a bigger image and restores this
    * length afterwards.
    */
    private static final int pixelBufferSize = 23889;
    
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
    
    private static PlayerListener playerListener = new SoundListener();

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

    private static S midlet;
    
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

    private static BufferBase currentChunk;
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
    private static boolean hasAvailable(BufferBase src, int count) 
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
    private static boolean canPeek(BufferBase src, int count) 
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
    private static String readUtf(BufferBase src) 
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
    private static int readBytes(BufferBase src, byte[] dest, int destOffset, int remaining) 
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
    private static BufferBase closeReader(BufferBase src) 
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


	// Copies the saved pixels back into the PNG buffer, mirrored and/or rotated
	private static void copyFlipped(boolean flip_x, boolean flip_y) {
		flipActive = true;
		// Writes the pixels transposed. Each source pixel moves step_x = height in the target, so
		// source row i lands in target column i. With width 3 and height 2, row 0 goes to 0, 2 and
		// 4, then step_y of -5 brings row 1 to 1, 3 and 5. When flag is set every pixel is four
		// bytes, so both steps are scaled by four.
		int step_x = fontDescent;
		int step_y = -lineHeight * fontDescent + 1;
		int offset = activeLayer + hoverId;
		int src_pos = hoverId;
		// The flips start from the far end of a row, a column or both and walk back with negative
		// steps, so the start offset moves by that many pixels.
		if (flip_x && flip_y) {
			step_x = -fontDescent;
			step_y = fontDescent * lineHeight - 1;
			offset += alphaChannel ? (lineHeight * fontDescent - 1) << 2 : lineHeight * fontDescent - 1;
		} else if (flip_x) {
			step_y = -fontDescent * lineHeight - 1;
			offset += alphaChannel ? (fontDescent - 1) << 2 : fontDescent - 1;
		} else if (flip_y) {
			step_y = fontDescent * lineHeight + 1;
			step_x = -fontDescent;
			offset += alphaChannel ? (fontDescent * (lineHeight - 1)) << 2 : fontDescent * (lineHeight - 1);
		}
		for (int i = 0; i < fontDescent; i++) {
			for (int j = 0; j < lineHeight; j++) {
				pixelBuffer[offset] = bufferB[src_pos];
				if (alphaChannel) {
					pixelBuffer[offset + 1] = bufferB[src_pos + 1];
					pixelBuffer[offset + 2] = bufferB[src_pos + 2];
					pixelBuffer[offset + 3] = bufferB[src_pos + 3];
					offset += step_x << 2;
					src_pos += 4;
				} else {
					offset += step_x;
					src_pos++;
				}
			}
			if (alphaChannel) {
				offset += step_y << 2;
			} else {
				offset += step_y;
			}
		}
	}

	// Maps an image id to its slot, optionally to the slot of a transformed frame
	private static int loadImage(int type, int sub_type) {
		if (type > 65535) {
			return type;
		}
		if (type >= 52) {
			return type;
		}
		int localId = indexTable[type + 63];
		if (sub_type != 0) {
			int transform;
			// frameDelays[slot] holds the transform of the frame in the next slot, and 15 ends
			// the list, so a match returns the slot just after the entry.
			while ((transform = frameDelays[localId]) != 15) {
				localId++;
				if (transform == sub_type) {
					return localId;
				}
			}
		}
		return localId;
	}

	private static int getImageHeight(int id) {
		if (id > 65535) {
			return chunkLengths[id % 65536];
		}
		int localId = loadImage(id, 0);
		return frameImages[localId].getHeight();
	}

	private static int getImageWidth(int id) {
		if (id > 65535) {
			return chunkOffsets2[id % 65536];
		}
		int localId = loadImage(id, 0);
		return frameImages[localId].getWidth();
	}

	/**
	 * Chunks 10 and up fill the ext image tables from a chunk stream, and lower ids decode images
	 * from resource "g" plus the id. Each read advances pos first and yields -1 when the bytes lie
	 * past limit and canPeek cannot supply them.
	 */
	private static void loadChunk(int chunk_id) {
		if (chunk_id >= 10) {
			int chunk_index = chunk_id - 10;
			if (catalogInitialized) {
				clearImages(chunk_index);
				// The chunk is skipped when the second of its four intTable entries from 150 is
				// zero.
				if (intTable[150 + ((chunk_index << 2) + 1)] != 0) {
					try {
						if (openChunkStream(chunk_index, 0)) {
							// image table of the chunk, read as big-endian values
							catalogMeta = new int[entryCount = (currentChunk.position += 4) > currentChunk.limit
									&& !canPeek(currentChunk, 4) ? -1
									: currentChunk.buffer[currentChunk.position - 4] << 24
											| (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
											| (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8
											| currentChunk.buffer[currentChunk.position - 1] & 0xff];
							cellPositions = new int[entryCount];
							coordsY = new int[entryCount];
							for (int i = 0; i < entryCount; i++) {
								coordsY[i] = (currentChunk.position += 4) > currentChunk.limit
										&& !canPeek(currentChunk, 4) ? -1
										: currentChunk.buffer[currentChunk.position - 4] << 24
												| (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
												| (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8
												| currentChunk.buffer[currentChunk.position - 1] & 0xff;
							}
							for (int i = 0; i < entryCount; i++) {
								catalogMeta[i] = ++currentChunk.position > currentChunk.limit
										&& !canPeek(currentChunk, 1) ? -1
										: currentChunk.buffer[currentChunk.position - 1] & 0xff;
							}
							for (int i = 0; i < entryCount; i++) {
								// Sizes are indexed by id modulo 65536, the same slot
								// getImageWidth and getImageHeight use for ids above 65535.
								chunkOffsets2[coordsY[i] % 65536] = (currentChunk.position += 4) > currentChunk.limit
										&& !canPeek(currentChunk, 4) ? -1
										: currentChunk.buffer[currentChunk.position - 4] << 24
												| (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
												| (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8
												| currentChunk.buffer[currentChunk.position - 1] & 0xff;
							}
							for (int i = 0; i < entryCount; i++) {
								chunkLengths[coordsY[i] % 65536] = (currentChunk.position += 4) > currentChunk.limit
										&& !canPeek(currentChunk, 4) ? -1
										: currentChunk.buffer[currentChunk.position - 4] << 24
												| (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
												| (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8
												| currentChunk.buffer[currentChunk.position - 1] & 0xff;
							}
							for (int i = 0; i < entryCount; i++) {
								cellPositions[i] = (currentChunk.position += 4) > currentChunk.limit
										&& !canPeek(currentChunk, 4) ? -1
										: currentChunk.buffer[currentChunk.position - 4] << 24
												| (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
												| (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8
												| currentChunk.buffer[currentChunk.position - 1] & 0xff;
							}
							int size;
							animFrames = new short[size = ++currentChunk.position > currentChunk.limit
									&& !canPeek(currentChunk, 1) ? -1
									: currentChunk.buffer[currentChunk.position - 1] & 0xff][];

							for (int i = 0; i < size; i++) {
								int sub_size = ++currentChunk.position > currentChunk.limit
										&& !canPeek(currentChunk, 1) ? -1
										: currentChunk.buffer[currentChunk.position - 1] & 0xff;
								animFrames[i] = new short[sub_size];
								// Entry 0 of each sub table is never filled, and the stored count
								// includes it.
								for (int j = 1; j < sub_size; j++) {
									animFrames[i][j] = (currentChunk.position += 2) > currentChunk.limit
											&& !canPeek(currentChunk, 2) ? (short) -1
											: (short) (currentChunk.buffer[currentChunk.position - 2] << 8
													| currentChunk.buffer[currentChunk.position - 1] & 0xff);
								}
							}

							// The tables read above are only valid during prepareChunkImages and
							// finishChunkImages, because they are released right after.
							prepareChunkImages();
							sectionStart = chunk_index;
							finishChunkImages();
							for (int i = 0; i < size; i++) {
								animFrames[i] = null;
							}
							animFrames = null;
							coordsY = null;
							catalogMeta = null;
							cellPositions = null;
						}
						return;
					} catch (Exception ex) {
						return;
					}
				}
			}
			return;
		}

		int index = indexTable[chunk_id + 53];

		if (!dirty2) {
			try {
				closeReader(reader);
				reader = openResource("p", 0);
				int counta;
				palette = new short[counta = ++reader.position > reader.limit
						&& !canPeek(reader, 1) ? -1
						: reader.buffer[reader.position - 1] & 0xff][];
				for (int i = 0; i < counta; i++) {
					int sub_count = ++reader.position > reader.limit
							&& !canPeek(reader, 1) ? -1
							: reader.buffer[reader.position - 1] & 0xff;
					palette[i] = new short[sub_count];

					for (int j = 1; j < sub_count; j++) {
						palette[i][j] = (reader.position += 2) > reader.limit
								&& !canPeek(reader, 2) ? (short) -1
								: (short) (reader.buffer[reader.position - 2] << 8
										| reader.buffer[reader.position - 1] & 0xff);
					}
				}

				// This is set only after the whole table was read, so a failed read is tried again
				// on the next call.
				dirty2 = true;
			} catch (Exception ex) {
			}
		}
		// A filled first slot means the chunk is already loaded.
		if (frameImages[index] != null) {
			return;
		}
		try {
			closeReader(reader);
			reader = openResource("g" + chunk_id, 0);
			// Slots from indexTable[53 + chunk_id] up to indexTable[54 + chunk_id] belong to this
			// chunk, and decodePngFrame returns the next slot each time.
			for (; index < indexTable[53 + (chunk_id + 1)]; index = decodePngFrame(index)) {
				reportLoadProgress(2, index);
			}

			reader = closeReader(reader);

		} catch (Exception ex) {
		}
	}

	private static void unloadChunk(int chunk_id) {
		if (chunk_id >= 10) {
			clearImages(chunk_id - 10);
			return;
		}
		for (int i = indexTable[chunk_id + 53]; i < indexTable[53 + (chunk_id + 1)]; i++) {
			frameImages[i] = null;
		}
	}

	private static int decodePngFrame(int index) {
		try {
			lineHeight = (reader.position += 2) > reader.limit && !canPeek(reader, 2) ? -1
					: (reader.buffer[reader.position - 2] & 0xff) << 8 | reader.buffer[reader.position - 1] & 0xff;
			fontDescent = (reader.position += 2) > reader.limit && !canPeek(reader, 2) ? -1
					: (reader.buffer[reader.position - 2] & 0xff) << 8 | reader.buffer[reader.position - 1] & 0xff;
			// format 255 means four bytes per pixel
			int i = ((bufferIndex = ++reader.position > reader.limit && !canPeek(reader, 1) ? -1
					: reader.buffer[reader.position - 1] & 0xff) == 255 ? lineHeight << 2 : lineHeight) * fontDescent;
			// The pixel bytes are read into the tail of pixelBuffer, ending one byte before its end.
			// With width 10, height 8 and format 255 that is 320 bytes at offset 23568, so a frame
			// may have at most 23888 pixel bytes.
			int size = 23889 - i - 1;
			readBytes(reader, pixelBuffer, size, i);
			flipActive = false;
			activeLayer = size;
			// bufferB keeps an unchanged copy of the pixels, since the buffer is rewritten for
			// each transformed frame.
			for (int i1 = 0; i1 < i; i1++) {
				bufferB[i1] = pixelBuffer[i1 + size];
			}
			decode(size);
			frameImages[index] = decodeImage(pixelBuffer, 0, counter);
			// Only the low four bits count, so one image has at most 15 extra frames.
			int frame_count = (++reader.position > reader.limit && !canPeek(reader, 1) ? (byte) -1
					: reader.buffer[reader.position - 1]) & 0xf;
			if (frame_count > 0) {
				int frames[] = new int[frame_count];
				for (int j = 0; j < frame_count; j++) {
					frames[j] = ++reader.position > reader.limit && !canPeek(reader, 1) ? -1
							: reader.buffer[reader.position - 1];
				}
				for (int j = 0; j < frame_count; j++) {
					int frame = frames[j];
					// Restoring the saved bytes first makes every transform start from the
					// original pixels rather than the previous frame's output.
					for (int i1 = 0; i1 < hoverId; i1++) {
						pixelBuffer[i1 + activeLayer] = bufferB[i1];
					}
					// Codes outside 1 to 7 leave the buffer as restored, so that frame is a copy
					// of the base image.
					switch (frame) {
						case 1:
							copyFlipped(true, false);
							break;
						case 2:
							flipBuffer(true, true);
							break;
						case 3:
							copyFlipped(false, true);
							break;
						case 4:
							flipBuffer(true, false);
							break;
						case 5:
							flipBuffer(false, true);
							break;
						case 6:
							copyFlipped(false, false);
							break;
						case 7:
							copyFlipped(true, true);
							break;
						default:
							break;
					}

					decode(activeLayer);
					frameImages[index + 1] = decodeImage(pixelBuffer, 0, counter);

					// Each frame goes in the slot after the previous one, and its code is stored
					// one slot earlier, which is the layout loadImage walks.
					frameDelays[index] = frames[j];
					index++;
				}

				// 15 marks the end of this image's frame list.
				frameDelays[index] = 15;

			}
		} catch (Exception ex) {
		}
		// This is the next free slot after the base image and its frames. It is returned even
		// after an exception, so the load loop in loadChunk keeps advancing.
		return index + 1;
	}

	private static void drawSprite(int index, int x, int y, int anchor, int dir) {
		int w = getImageWidth(index);
		int h = getImageHeight(index);
		// Directions 1, 3, 6 and 7 are the frames built by copyFlipped, which swaps width and
		// height. The size is read from the base image, so the two are swapped back before the
		// anchor is applied.
		if (dir == 1 || dir == 3 || dir == 6 || dir == 7) {
			int k = w;
			w = h;
			h = k;
		}
		int x1 = x - (alignOffsetX(anchor, w));
		int y1 = y - (alignOffsetY(anchor, h));
		if (index > 65535) {
			graphics.drawImage(images[index % 65536], x1, y1, 0);
			return;
		}
		int localId = loadImage(index, dir);
		graphics.drawImage(frameImages[localId], x1, y1, 0);
	}

	private static void createFrameImage(int index, int width, int height) {
		frameImages[index] = Image.createImage(width, height);
	}

	/**
	 * getGraphics works only on a mutable image such as one from createFrameImage. An immutable
	 * image throws IllegalStateException.
	 */
	private static void selectDrawTarget(int indes) {
		graphics = frameImages[indes].getGraphics();
	}

	/**
	 * Loads the sound data of one of three songs. The first call sets up the tables. paused stays
	 * false only until then, and stopSound and unloadSound do nothing before it.
	 */
	private static void loadSound(int song_id) {
		if (!paused) {
			player = null;
			currentSoundId = -1;
			keyStates = new boolean[3];
			chunkTable = new byte[4][];
			for (int i = 0; i < 3; i++) {
				keyStates[i] = false;
			}
			paused = true;
		}
		if (keyStates[song_id]) {
			return;
		}
		short i = indexTable[song_id + 118];
		short j = indexTable[song_id + 115];
		int chunk_id = intTable[i + 6];
		try {
			closeReader(reader);
			reader = openResource("s", chunk_id);
			int index = i;
			// The song's elements start at indexTable[song_id + 118] and run for
			// indexTable[song_id + 115] entries. Other types are skipped by their length to keep
			// the stream in step.
			while (index < i + j) {
				reportLoadProgress(3, index);
				byte word0 = elementTable[index + 4];
				int buf_size = intTable[index + 68];
				switch (word0) {
					case 1:
					case 11:
						short soundIndex = indexTable[index + 121];
						chunkTable[soundIndex] = new byte[buf_size];
						readBytes(reader, chunkTable[soundIndex], 0, buf_size);
						break;
					default:
						reader.position += buf_size;
						break;
				}

				index++;
			}
			keyStates[song_id] = true;
		} catch (Exception ex) {
		}
	}

	private static void unloadSound(int song_id) {
		if (!paused) {
			return;
		}
		int cur_song = song_id;
		if (keyStates[cur_song]) {
			short i = indexTable[cur_song + 118];
			short j = indexTable[cur_song + 115];
			// The sound playing now is stopped first if it is one of this song's elements.
			if (i <= currentSoundId && i + j > currentSoundId) {
				stopSound();
			}
		}
		if (keyStates[song_id]) {
			short i = indexTable[song_id + 118];
			short j = indexTable[song_id + 115];
			int index = i;
			while (index < i + j) {
				byte word0 = elementTable[index + 4];
				switch (word0) {
					case 1:
						short soundIndex = indexTable[index + 121];
						chunkTable[soundIndex] = null;
						break;
					default:
						break;
				}

				index++;
			}
			keyStates[song_id] = false;
		}
	}

	// /////////////////////////////////////////////////////////////
	// / Play Sound
	// ////////////////////////////////////////////////////////////
	private static void playSound(int index, int priority, int loop_count) {
		byte type = elementTable[index + 4];
		if (flagBytes[0] == 0 || type == 0) {
			return;
		}
		// a lower priority sound does not interrupt one that is still playing
		if (priority < frameCounter5 && (frameScale <= 0
				|| currentTime < frameCounter4 + frameScale * inputState)) {
			return;
		}
		stopSound();
		short sound_index = indexTable[index + 121];
		switch (type) {
			case 1: {
				int loops = loop_count;
				String type_string = "audio/midi";
				stopSound();
				try {
					player = Manager.createPlayer(new ByteArrayInputStream(
							chunkTable[sound_index]), type_string);
					player.prefetch();
					player.addPlayerListener(playerListener);
					if (loops != 1) {
						// A loop count of 0 means endless, which the player takes as -1. A count
						// of 1 is the player's default and needs no call.
						if (loops == 0) {
							loops = -1;
						}

						player.setLoopCount(loops);
					}
					player.start();
				} catch (Exception ex) {
				}
				break;
			}
			case 11: {
				stopSound();
				try {
					player = Manager.createPlayer("device://tone");
					// ToneControl is only available once the player is realized.
					player.realize();
					ToneControl c = (ToneControl) player
							.getControl("ToneControl");
					c.setSequence(chunkTable[sound_index]);
					player.start();

				} catch (Exception ex) {
				}
				break;
			}
			default:
				break;
		}
		// The priority, start time, length and loop count are kept for the check above, even if
		// the player failed. With start 100, length 30 and loop count 2, lower priorities are
		// refused until time 160. A loop count of 0 or less refuses them for as long as it plays.
		currentSoundId = index;
		frameCounter4 = currentTime;
		frameCounter5 = priority;
		inputState = intTable[index + 37];
		frameScale = loop_count;
	}

	private static void stopSoundIfCurrent(int sound_id) {
		if (sound_id == currentSoundId) {
			stopSound();
		}
	}

	private static void stopSound() {
		// The priority state is cleared even when nothing plays, so the next playSound is never
		// refused.
		frameCounter4 = 0;
		frameCounter5 = 0;
		inputState = 0;
		if (currentSoundId == -1 || !paused) {
			return;
		}
		try {
			player.stop();
			player.close();
		} catch (Exception ex) {
		}
		player = null;
		currentSoundId = -1;
	}

	private static int alignOffsetX(int align, int size) {
		// HCENTER wins over RIGHT. Halving rounds down, so a width of 7 gives 3.
		if ((align & Graphics.HCENTER) != 0) {
			return size >> 1;
		}
		if ((align & Graphics.RIGHT) != 0) {
			return size;
		}
		return 0;
	}

	private static int alignOffsetY(int align, int size) {
		if ((align & Graphics.VCENTER) != 0) {
			return size >> 1;
		}
		if ((align & Graphics.BOTTOM) != 0) {
			return size;
		}
		return 0;
	}

	private static void drawTextAligned(int font, String string, int x, int y,
			int align) {
		if (string == null) {
			string = "";
		}
		// Font ids 3 and up are bitmap fonts drawn by drawString, which takes no anchor, so
		// alignment is applied here. Device fonts pass align to Graphics.
		final int FONT_ID = font & 0x7f;
		if (FONT_ID >= 3) {
			x -= alignOffsetX(align, measureText(font, string));
			y -= alignOffsetY(align, getFontHeight(font));

		}
		{
			final Graphics g = graphics;
			final int color = (byte) (font & 0x7f) & 0xff;
			// setFont is called only when the target, clipH or font id changed since the last
			// call. selectDrawTarget changes graphics, which forces it again.
			if (cachedGraphics != g || cachedFontKey != clipH
					|| cachedFontId != color) {
				cachedGraphics = g;
				cachedFontKey = clipH;
				cachedFontId = color;
				g.setFont(selectFont(color));
			}

		}

		// The outline is drawn in black four times around the text, then the caller's color is
		// restored for the text on top.
		int color = graphics.getColor();
		graphics.setColor(0x000000);
		// 0x400 draws a one pixel black outline around the text
		if ((font & 0x400) != 0) {
			if (FONT_ID >= 3) {
				drawString(font & 0x7f, string, x - 1, y);
			} else {
				graphics.drawString(string, x - 1, y, align);
			}
			if (FONT_ID >= 3) {
				drawString(font & 0x7f, string, x, y - 1);
			} else {
				graphics.drawString(string, x, y - 1, align);
			}
			if (FONT_ID >= 3) {
				drawString(font & 0x7f, string, x + 1, y);
			} else {
				graphics.drawString(string, x + 1, y, align);
			}
			if (FONT_ID >= 3) {
				drawString(font & 0x7f, string, x, y + 1);
			} else {
				graphics.drawString(string, x, y + 1, align);
			}

		}
		graphics.setColor(color);
		if (FONT_ID >= 3) {
			drawString(font & 0x7f, string, x, y);
		} else {
			graphics.drawString(string, x, y, align);
		}

	}

	private static int measureText(int font, String string) {
		int font_id = font & 0x7f;
		if (font_id >= 3) {
			final String text = string;
			final int idx = font_id;

			int text_width = 0;
			for (int i = 0; i < text.length(); i++) {
				final char ch = text.charAt(i);
				int id = findGlyphIndex(idx, ch);
				// Glyph widths are signed bytes, so a width must be between 0 and 127.
				id += elementTable[idx - 3];
				text_width += elementTable[1 + id];
			}
			return text_width;
		}

		{
			Font f = selectFont(font);
			return f.stringWidth(string);
		}

	}

	/**
	 * Ids other than 0, 1, 2 and 16 give null, and getFontHeight gives -1 for them.
	 */
	private static Font selectFont(int font) {
		switch (font & 0x7f) {
			case 0:
				return smallFont;
			case 1:
				return mediumFont;
			case 2:
				return largeFont;
			case 16:
				return plainFont;
			default:
				break;
		}

		return null;
	}

	private static int getFontHeight(int font) {
		int font_id = font & 0x7f;
		if (font_id >= 3) {
			return elementTable[font_id - 3 + 4];
		}

		int height = -1;
		switch (font & 0x7f) {
			case 0:
				height = smallFont.getHeight();
				break;
			case 1:
				height = mediumFont.getHeight();
				break;
			case 2:
				height = largeFont.getHeight();
				break;
			case 16:
				height = plainFont.getHeight();
				break;
		}
		return height;
	}

	/**
	 * The clip is kept so fillTriangle can skip triangles wholly above or below it.
	 */
	private static void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight2 = h;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight2);
	}

	private static void fillHorizontalLine(int x1, int y, int x2) {
		if (x2 < x1) {
			int k = x1;
			x1 = x2;
			x2 = k;
		}
		// The right end is excluded, so equal ends fill a zero width rect and draw nothing.
		graphics.fillRect(x1, y, x2 - x1, 1);
	}

	private static void fillTriangle(int x, int y, int x1, int y1, int x2,
			int y2) {
		// Three compare-and-swaps sort the vertices by y, carrying each x with its y.
		if (y1 < y) {
			int k = y1;
			y1 = y;
			y = k;
			k = x1;
			x1 = x;
			x = k;
		}
		if (y2 < y1) {
			int k = y2;
			y2 = y1;
			y1 = k;
			k = x2;
			x2 = x1;
			x1 = k;
		}
		if (y1 < y) {
			int k = y1;
			y1 = y;
			y = k;
			k = x1;
			x1 = x;
			x = k;
		}
		// The triangle is skipped when its lowest point is above the clip or its top is below it.
		if (y2 < clipY || y >= clipY + clipHeight2) {
			return;
		}
		int yy2 = y1 - y;
		int yy3 = y2 - y;
		int yy4 = y2 - y1;
		int dx2 = 0;
		int dx3 = 0;
		int dx4 = 0;
		// Slopes are in 8.8 fixed point: 10 pixels over 4 rows gives 2560 / 4 = 640, which is 2.5
		// pixels per row. A flat edge keeps slope 0, so there is no division by zero.
		if (yy2 != 0) {
			dx2 = ((x1 - x) << 8) / yy2;
		}
		if (yy3 != 0) {
			dx3 = ((x2 - x) << 8) / yy3;
		}
		if (yy4 != 0) {
			dx4 = ((x2 - x1) << 8) / yy4;
		}
		int X1 = 0;
		int X2 = 0;
		for (int j = y; j < y1; j++) {
			fillHorizontalLine(x + (X1 >> 8), j, x + (X2 >> 8));
			X1 += dx2;
			X2 += dx3;
		}

		// X2 follows the long edge across both halves, while X1 restarts on the edge from the
		// middle vertex. Row y2 itself is not filled.
		X1 = 0;
		for (int j = y1; j < y2; j++) {
			fillHorizontalLine(x1 + (X1 >> 8), j, x + (X2 >> 8));
			X1 += dx4;
			X2 += dx3;
		}

	}

	private static void drawTriangleOutline(int x1, int y1, int x2, int y2,
			int x3, int y3) {
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x2, y2, x3, y3);
		graphics.drawLine(x3, y3, x1, y1);
	}


	private static void InvalidateTick() {
		clipH = 0;
		clipHeight = 0;
		frameDelta = 0;
		accumulatedMs = 0;
		musicOn = false;
		// Clearing the samples makes the next Tick report a zero average interval.
		currentTime = (int) System.currentTimeMillis() - currentAction;
		for (int i = 0; i < 4; i++) {
			frameTimes[i] = 0;
		}
		blinkOn = true;
		blinkStartMs = 0;
	}

	// Advances the smoothed clock: averages the last frame intervals and eases towards the real time.
	private static void Tick() {
		clipH++;
		clipWidth2 = currentTime;
		clipY2 = (int) System.currentTimeMillis() - currentAction;
		final int adjust = clipY2 - clipWidth2;

		for (int j = 0; j < 3; j++) {
			frameTimes[j] = frameTimes[j + 1];
		}
		frameTimes[3] = clipY2;
		if (clipHeight < 4) clipHeight++;
		// Averages the interval over the stored samples. Times 0, 40, 80 and 120 give (120 - 0) /
		// 3 = 40 ms; a single sample gives 0.
		if (clipHeight > 1)
			averageDelta = (clipY2 - frameTimes[4 - clipHeight]) / (clipHeight - 1);
		else
			averageDelta = 0;
		frameDelta = currentTime;
		currentTime += averageDelta;
		// Closes a quarter of the remaining gap to the real clock. Example: currentTime 100 plus an
		// average of 40 gives 140; with clipY2 160 it gains (160 - 140) >> 2 = 5 and becomes 145.
		currentTime += (clipY2 - currentTime) >> 2;
		frameDelta = currentTime - frameDelta;
		// A jump of more than a second either way between the smoothed and the real clock is
		// treated as a clock change, and the frame is charged a fixed 10 ms instead.
		if (adjust < -1000 || adjust > 1000) frameDelta = 10;
		if (frameDelta < 0) frameDelta = 0;
		if (ended) accumulatedMs += frameDelta;
		// The blink state flips after more than 300 ms of smoothed time.
		if (currentTime - blinkStartMs > 300) {
			blinkOn = !blinkOn;
			blinkStartMs = currentTime;
		}
	}

	private static void saveOptions() {
		writeRecord("ropt", flagBytes);
	}

	private static void doOneLogic(final int beginTime, final int doLogic) {
		final long diff;
		// Runs at most once per 50 ms of wall time. A negative difference, from the system clock
		// going back, is let through.
		if ((diff = System.currentTimeMillis() - startTime) >= 0L && diff < 50L) {
			return;
		}
		if (!dirty3) {
			return;
		}
		Tick();
		// If the smoothed clock went backwards, the last tick is put 1000 ms behind so the 200 ms
		// check below fires at once.
		if (lastDelayMs > currentTime) {
			lastDelayMs = currentTime - 1000;
		}
		// A frame is flushed every 200 ms of smoothed time. messageShown is set only while
		// fastMode is off.
		if (currentTime - lastDelayMs > 200) {
			flushFrame();
			lastDelayMs = currentTime;
			if (!fastMode) {
				messageShown = true;
			}
		}
		startTime = System.currentTimeMillis();
	}

	public final void hideNotify() {
		gamePaused = true;
		if (soundOn && !animating && !escapeAvailable) {
			// keyPressed adds 50 back, so this queues the code held in indexTable[33].
			instance.keyPressed(indexTable[33] - 50);
		}

		stopSound();

		if (ended) {
			pauseGame();
		}
		running = true;
	}

	public final void showNotify() {
		if (!escapeAvailable && isFinished && !paused2 && (ended || !paused2)) {
			playSound(6, 1, 0);
		}
		clearKeyPress();
		isDirty = true;
		if (soundOn && !animating && !escapeAvailable) {
			instance.keyPressed(indexTable[33] - 50);
		}
		running = false;
	}

	private static byte[] readRecord(final String recordName) {
		RecordStore record = null;
		byte[] data = null;

		try {
			// Reading never creates the store. null is returned when the store is missing or
			// record 1 cannot be read, and the store is still closed.
			record = RecordStore.openRecordStore(recordName, false);
			data = record.getRecord(1);
		} catch (Exception ex) {}

		try {
			if (record != null) record.closeRecordStore();
		} catch (Exception ex2) {}

		return data;
	}

	private static boolean writeRecord(final String recordName, final byte[] data) {
		RecordStore record = null;
		boolean ok = true;

		try {
			record = RecordStore.openRecordStore(recordName, true);

			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(data, 0, data.length);
			final byte[] bytes = buf.toByteArray();

			// A fresh store gets its first record added, which makes it record 1. Later writes
			// overwrite record 1.
			if (record.getNumRecords() == 0) {
				record.addRecord(bytes, 0, bytes.length);
			} else {
				record.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			// Any failure, including null data, returns false, and the store is still closed
			// afterwards.
			ok = false;
		}

		try {
			if (record != null) record.closeRecordStore();
		} catch (Exception ex2) {}

		return ok;
	}

	private static void deleteRecord(final String recordName) {
		try {
			// A missing store is ignored.
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception e) {}
	}

	private static BufferBase openResource(final String fileName, int offset) {
		final StreamBuffer cursor = new StreamBuffer();
		((BufferBase) cursor).buffer = new byte[4096];
		cursor.position = 0;
		cursor.limit = 0;
		cursor.input = instance.getClass().getResourceAsStream("/" + fileName);
		// Returns null when the resource is missing. The offset is only recorded in pos here; the
		// stream itself is not advanced.
		if (cursor.input == null) return null;
		cursor.position += offset;
		return cursor;
	}

	/**
	 * Returns a zero-filled array of the requested length when the resource cannot be read.
	 */
	private static byte[] loadBinary(final int bin, final int off, final int length, final byte[] key) {
		final byte[] n = new byte[length];
		try {
			// reader is shared, so any reader left open by an earlier load is closed
			// first.
			closeReader(reader);
			reader = openResource("b" + bin, off);
			readBytes(reader, n, 0, length);
			reader = closeReader(reader);
		} catch (Exception e) {
		}
		return n;
	}

	private static int[] loadIntArray(final int bin, final int off, final int length, final int[] key) {
		final int[] n = new int[length >> 2];
		final byte[] b = loadBinary(bin, off, length, null);
		for (int i = 0; i < length; i += 4) {
			// Bytes are read big-endian, so 00 00 01 02 gives 258. length must be a multiple of 4,
			// or the last read runs past the array.
			n[i >> 2] = ((b[i] & 255) << 24) + ((b[i + 1] & 255) << 16) + ((b[i + 2] & 255) << 8) + (b[i + 3] & 255);
		}
		return n;
	}

	private static void vibrate(final int arg) {
		// Vibrates only when options[1] is nonzero.
		if (flagBytes[1] != 0) S.display.vibrate(arg);
	}

	private static void clearStringRange(final int section) {
		if (section >= 7) {
			clearStringTable(section - 7);
			return;
		}
		// Sections 0 to 6 cover texts from indexTable[46 + section] up to, but not including,
		// indexTable[47 + section]. Higher sections go to the string tables.
		for (int i = indexTable[section + 46]; i < indexTable[46 + (section + 1)]; i++) {
			labels[i] = null;
		}
	}

	private static void loadStringRange(final int section) {
		if (section >= 7) {
			loadStringTable(section - 7);
			return;
		}
		// A section counts as loaded as soon as its first string is set.
		if (labels[indexTable[section + 46]] != null) return;
		try {
			closeReader(reader);
			reader = openResource("l", intTable[section + 0]);
			for (int i = indexTable[section + 46]; i < indexTable[46 + (section + 1)]; i++) {
				labels[i] = readUtf(reader);
			}
			reader = closeReader(reader);
		} catch (Exception e) {
		}
	}

	private static String replacePlaceholder(final String str, final String replacement, final int type) {
		final String key = "%" + 1;
		final int pos;
		// Only the first "%1" is replaced, so "Level %1" with "3" gives "Level 3". Text without it
		// is returned unchanged.
		if ((pos = str.indexOf(key)) == -1) return str;
		String tempStr = str.substring(0, pos);
		tempStr += replacement;
		tempStr += str.substring(pos + key.length(), str.length());
		return tempStr;
	}

	private static void clearKeyPress() {
		frameCounter = 0;
		for (int i = 0; i < 110; i++) {
			flags[i] = false;
		}
	}

	public final void keyPressed(int keyCode) {
		fadeAlpha = (int) System.currentTimeMillis();
		boolean b;
		synchronized (lock) {
			lock.notifyAll();
			// Codes are stored shifted by 50, so only -50 to 59 fit the 110 key slots. Any thread
			// waiting on lock is woken even when the code is dropped.
			b = (keyCode + 50 >= 110);
			b |= (keyCode < -50);
		}
		if (b) return;
		inputPending = true;
		// A queue holding 19 events is emptied, losing the unprocessed ones, so at most 19 events
		// are ever queued.
		if (frameCounter >= 19) clearKeyPress();
		keyCode += 50;
		keyQueueCodes[frameCounter] = keyCode;
		chunkLoaded[frameCounter] = true;
		frameCounter++;
	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= 110 | keyCode < -50) return;
		inputPending = true;
		if (frameCounter >= 19) clearKeyPress();
		keyCode += 50;
		keyQueueCodes[frameCounter] = keyCode;
		chunkLoaded[frameCounter] = false;
		frameCounter++;
	}

	private static void processKeyQueue() {
		for (int i = 0; i < frameCounter; i++) {
			final int keyCode = keyQueueCodes[i];
			if (chunkLoaded[i]) {
				flags[keyCode] = true;
				if (currentFocus != 0) {
					if (currentFocus == 0) {
						continue;
					}
					boolean handled;
					if ((currentFocus & 1) == 1) {
						if (keyIs(keyCode, 131101)) {
							handleSoftKey(4);
							handled = true;
						} else if (keyIs(keyCode, 131103)) {
							handleSoftKey(2);
							handled = true;
						} else {
							handled = false;
						}
					} else {
						handled = false;
					}
					if (handled) {
						continue;
					}
				}
				if (processInput(keyCode, true)) continue;
				if (!ended) {
					if (!updateFlag) {
						final int menuId = fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0;
						if (menuId == 6) {
							if (autoPlaying) {
								handleDialogInput(keyCode);
							} else if (isKeyHeld(131099)) {
								if (cursor2 >> 5 < flagBytes[5]) {
									cursor2 = 3200;
								} else {
									postEvent(new int[]{4}, 64);
								}
							}
						}
						if (!animating) {
							if (soundOn) {
								// The splash ends on a key press only once 6000 ms plus
								// idleTimer2 have passed since cursor2.
								if (dirty4 && currentTime - cursor2 > 6000 + idleTimer2) {
									soundOn = false;
									enterScreen(1);
									clearStringRange(1);
									startMenu();
									clearKeyPress();
								}
							} else {
								switch (focusMode) {
									case 1:
										handleMenuKey(keyCode, fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0);
										break;
									default:
										break;
								}
							}
						}
					}
				} else {
					if (keyIs(keyCode, 262160) || keyIs(keyCode, 262164) || keyIs(keyCode, 262152) || keyIs(keyCode, 262156)) {
						countMoves = true;
						// elapsedMoves grows by the frame delta for each direction press processed.
						elapsedMoves += frameDelta;
					}
					if (!isBusy() && exitCode != 0 && !messageShown) {
						if (autoPlaying) {
							handleDialogInput(keyCode);
						}
						final int btn1 = 131076;
						final int btn2 = 131078;
						if (!actionConsumed) {
							final int oldState = turnCount;
							if (jumping && keyIs(keyCode, 131099)) {
								falling = true;
								actionConsumed = true;
								if (9 <= turnCount && turnCount <= 499) {
									landed = true;
								}
							} else {
								if (keyIs(keyCode, 43)) {
									falling = true;
									turnCount = 3;
									jumping = true;
									actionConsumed = true;
								}
								if (!actionConsumed && jumping && turnCount != 6) {
									switch (mapWidth) {
										case -1:
											if (keyIs(keyCode, 44)) {
												turnCount = -1;
												jumping = false;
												break;
											}
											if (keyIs(keyCode, btn1)) {
												// Focus cycles through 0 to 2. nextMenuFocus gets
												// the slot to start from and the search direction.
												turnCount = nextMenuFocus(turnCount == 0 ? 2 : turnCount - 1, false);
												break;
											}
											if (keyIs(keyCode, btn2)) {
												turnCount = nextMenuFocus(turnCount == 2 ? 0 : turnCount + 1, true);
											}
											break;
										case 0: {
											int pre;
											// Navigation needs items of kind 1. With a slot
											// selected, pre is forced to 0, which disables left
											// and right.
											final int count = (pre = itemCount(1)) + itemCount(0);
											if (tileCount != -1) {
												pre = 0;
											}
											if (keyIs(keyCode, 44)) {
												turnCount = 0;
												falling = true;
												break;
											}
											if (keyIs(keyCode, btn1) && pre > 0) {
												if (turnCount == 0) {
													turnCount = 9 + findPrevMarked(count, 1);
													break;
												}
												// Item focus is stored as the item index plus 9.
												// When no marked item lies before the current one,
												// the search restarts from the end.
												if ((turnCount = findPrevMarked(turnCount - 9, 1)) == -1) {
													turnCount = findPrevMarked(count, 1);
												}
												turnCount += 9;
												break;
											}
											if (keyIs(keyCode, btn2) && pre > 0) {
												if (turnCount == 0) {
													turnCount = 9 + findNextMarked(-1, 1);
													break;
												}
												// Forward search wraps the same way, restarting from
												// before the first item.
												if ((turnCount = findNextMarked(turnCount - 9, 1)) == -1) {
													turnCount = findNextMarked(-1, 1);
												}
												turnCount += 9;
											}
											break;
										}
										case 1:
											if (keyIs(keyCode, 44)) {
												falling = true;
												break;
											}
											if (!keyIs(keyCode, btn1) && !keyIs(keyCode, btn2) || 2 != nextMenuFocus(2, true)) {
												break;
											}
											turnCount = 2;
											falling = true;
											break;
										case 2:
											if (keyIs(keyCode, 44)) {
												falling = true;
												break;
											}
											if (!keyIs(keyCode, btn1) && !keyIs(keyCode, btn2) || 1 != nextMenuFocus(1, false)) {
												break;
											}
											turnCount = 1;
											falling = true;
											break;
										default:
											break;
									}
									actionConsumed = true;
								} else if (!actionConsumed && keyIs(keyCode, 44)) {
									if ((turnCount = nextMenuFocus(0, true)) != -1) jumping = true;
									actionConsumed = true;
									if (oldState == 6) falling = true;
								}
								// While autoPlaying is on, any focus change is undone unless focus 3
								// was activated.
								if (autoPlaying && (!falling || turnCount != 3)) {
									turnCount = oldState;
									jumping = oldState != -1;
								} else {
									if (oldState != turnCount) {
										// A move from 6 to 3 is undone, so focus stays on 6.
										if (oldState == 6 && turnCount == 3) {
											turnCount = oldState;
											jumping = true;
										}
										if (oldState != turnCount && tileCount == -1) {
											if (turnCount >= 9)
												loadSelection(itemAt(turnCount - 9, 0), false);
											else if (oldState == 6 || oldState >= 9)
												resumeFrame();
										}
									}
									if (tileCount != -1) resumeFrame();
								}
							}
						}
						if (attacking && !actionConsumed && !isMessageBusy() && keyIs(keyCode, 131099)) {
							animStarted = true;
							actionConsumed = true;
						}
						switch (exitCode) {
							case 2:
								if (!attacking && !autoPlaying && !actionConsumed && keyIs(keyCode, 131099)) {
									boolean picked;
									// Only presses inside the bar, the bottom stepTimer pixels of
									// the 297 pixel area, can pick a sprite.
									if (cursorPosY >= 297 - stepTimer) {
										final int target = spriteAt(cursorPosX, cursorPosY);
										if (target >= 0 && target < 9 || 9 <= target && target < 499) {
											falling = true;
											turnCount = target;
											jumping = true;
											picked = true;
										} else {
											picked = false;
										}
									} else {
										picked = false;
									}
									if (picked) {
										hotspotActive = false;
										break;
									}
								}
								if (!attacking && !autoPlaying && keyIs(keyCode, 131099) && !actionConsumed) {
									hotspotPressed = true;
									actionConsumed = true;
								}
								if (!attacking && !autoPlaying && hotspotPressed && !hotspotActive) {
									hotspotActive = true;
									hotspotPressed = false;
								}
								break;
							case 4:
								if (!actionConsumed && !attacking && !autoPlaying && !isGridBusy() && shakeX == 0) {
									if (keyIs(keyCode, 131099)) {
										levelStarted = true;
										actionConsumed = true;
										break;
									}
									if ((fading || !keyIs(keyCode, 131076) && !keyIs(keyCode, 131078))
											&& !keyIs(keyCode, 131072) && !keyIs(keyCode, 131074)) {
										break;
									}
									actionConsumed = true;
									// When nothing is selected, the first move only selects cell
									// 0.
									if (levelScore == -1) {
										levelScore = 0;
										break;
									}
									// In two columns, left and right step by one and up and down
									// by two. In a single column only up and down move, by one.
									if (keyIs(keyCode, 131076) & !fading) levelScore -= 1;
									else if (keyIs(keyCode, 131078) & !fading) levelScore += 1;
									else if (keyIs(keyCode, 131072)) levelScore -= fading ? 1 : 2;
									else if (keyIs(keyCode, 131074)) levelScore += fading ? 1 : 2;
									// The four cells wrap: -1 becomes 3 and -2 becomes 2, while 4
									// and 5 become 0 and 1.
									if (levelScore < 0) {
										levelScore = 4 + levelScore;
										break;
									}
									if (levelScore >= 4) levelScore &= 3;
								}
								break;
							case 6:
								if (keyIs(keyCode, 131099) && !actionConsumed) {
									attackPending = true;
									actionConsumed = true;
								}
								if (!actionConsumed) {
									// The index is clamped to 0 .. touchX - 1. With fadeSpeed 3
									// it does not move but still reports a change.
									if (isKeyHeld(131076)) {
										if (fadeSpeed != 3) blockEnd2--;
										dirtyFlag = true;
										actionConsumed = true;
										if (blockEnd2 < 0) blockEnd2 = 0;
									}
									if (isKeyHeld(131078)) {
										if (fadeSpeed != 3) blockEnd2++;
										dirtyFlag = true;
										actionConsumed = true;
										if (blockEnd2 >= touchX) blockEnd2 = touchX - 1;
									}
								}
								if (attackPending) dirtyFlag = true;
								break;
							default:
								break;
						}
					}
				}
			} else if (flags[keyCode]) {
				flags[keyCode] = false;
				// The movement hold ends only when no direction key is still down.
				if (!processInput(keyCode, false)
						&& ended
						&& !isKeyHeld(262160)
						&& !isKeyHeld(262164)
						&& !isKeyHeld(262152)
						&& !isKeyHeld(262156)) {
					countMoves = false;
					elapsedMoves = 0;
				}
			}
		}

		frameCounter = 0;
	}

	// Codes of 65536 and above pack a count (high 16 bits) and an offset into indexTable (low 16 bits).
	private static boolean isKeyHeld(final int key) {
		if (key < 65536) {
			if (key < 110) {
				return flags[key];
			}
		} else {
			// Example: 131099 is count 2 and offset 27, so indexTable[27] and indexTable[28] are
			// checked. Codes from 110 to 65535 are never held.
			for (int i = 0; i < (key >> 16); i++) {
				final short code;
				if ((code = indexTable[(key & 0xffff) + i]) < 110 && flags[code]) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean keyIs(final int key, final int keyCode) {
		if (keyCode < 65536) {
			if (key == keyCode) return true;
			return false;
		}
		// Uses the same packing as isKeyHeld: a code of 65536 or more matches any of its listed
		// indexTable entries.
		for (int i = 0; i < (keyCode >> 16); i++) {
			if (indexTable[(keyCode & 0xffff) + i] == key) return true;
		}
		return false;
	}

	private void requestRepaint() {
		// busy2 is cleared before repainting so flushFrame can wait for this paint.
		// serviceRepaints blocks until pending paints are done.
		busy2 = false;
		keyHeld = true;
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(final Graphics g) {
		// The font cache is reset on every paint because the Graphics object may differ.
		cachedFontId = -1;
		// Repaints not requested through requestRepaint draw nothing.
		if (!keyHeld) return;
		keyHeld = false;
		graphics = g;
		backGraphics = g;

		if (changed) {
			if (isRunning) {
				String var2 = labels[66];
				for (int var3 = 0; var3 < 1 + cursor % 3; var3++) {
					var2 += ".";
				}
				cursor++;

				final int textW;
				// The box is sized on the text with three dots, so its width stays fixed while the
				// dot count cycles from 1 to 3. Its width is the text width plus a quarter.
				final int var6 = (textW = textWidth(0, labels[66] + "...")) + (textW >> 2);
				final int height = smallFont.getHeight();
				final int var5 = 148 - (height >> 1) - height;

				graphics.setColor(0);
				// The drop shadow, offset 1 px left and 2 px down, is drawn before the box.
				graphics.fillRect(120 - (var6 >> 1) - 1, var5 + 2, var6, height << 1);
				graphics.setColor(7829367);
				graphics.fillRect(120 - (var6 >> 1), var5, var6, height << 1);
				graphics.setColor(16777215);
				graphics.drawRect(120 - (var6 >> 1), var5, var6, height << 1);
				drawText(0, var2, 120 - (textWidth(0, labels[66] + "...") >> 1), 148, 36);
				// The loading box is drawn for one logic paint only.
				isRunning = false;
			} else {
				repaintLogic();
			}
		} else if (!ended) {
			clipRect(0, 0, 240, 297);
			if (animating) {
				paintFrame(fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0);
			} else if (soundOn) {
				paintSplash();
			} else {
				stateFlag = true;
				paintFrame(fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0);
			}
		} else {
			paintGame();
		}

		busy2 = true;
	}

	// Forces a repaint through the logic path and waits until paint() has finished.
	private static void flushFrame() {
		// Returns when a paint is already pending, so calls never stack.
		if (!busy2) return;

		isDirty = false;
		changed = true;

		instance.requestRepaint();

		// Spins on yield until paint() sets busy2, so the caller blocks until the frame is
		// drawn.
		do {
			try {
				Thread.yield();
			} catch (Exception e) {}
		} while (!busy2);

		changed = false;
	}

	private static BufferBase wrapBytes(final byte[] bytes) {
		final BufferBase obj = new BufferBase();
		// Reads the whole array, starting at position 0.
		obj.buffer = bytes;
		obj.position = 0;
		obj.limit = bytes.length;
		return obj;
	}


    public GameScreen() {
        super(false);
    }

    /**
     * Sets the shared midlet and instance. The thread is created but not started here.
     */
    public GameScreen(S gameMidlet) {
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
                    : (short) (reader.buffer[reader.position - 2] << 8 | reader.buffer[reader.position - 1] & 0xff);
        }
        intTable = new int[233];
        for (int i = 0; i < 233; i++) {
            // Same scheme with four bytes: 0x00,0x00,0x01,0x00 gives 256. The top byte needs no
            // mask because shifting by 24 pushes any sign extension out.
            intTable[i] = (reader.position += 4) > reader.limit && !fillBuffer(reader, 4) ? -1
                    : reader.buffer[reader.position - 4] << 24 | (reader.buffer[reader.position - 3] & 0xff) << 16
                    | (reader.buffer[reader.position - 2] & 0xff) << 8 | reader.buffer[reader.position - 1] & 0xff;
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
            objectTimers = null;
            activeIds = null;
            promptLines = null;
            optionLabels = null;
            objectX = null;
            cellData = null;
            cellFlags = null;
            cellItems = null;
            stepList = null;
            slotTypes = null;
            slotNext = null;
            bonusTable = null;
            slotSubtypes = null;
            choiceTargets = null;
            mapData = null;
            animationData = null;
            lines = null;
            barHeights = null;
            barTargets = null;
            animIndices = new int[4];
            colorB = new int[4];
            animTimers = new int[2];
            dialogLines = null;
            // objectStates uses -1 for an empty slot; the other index arrays start at 0.
            dialogSeen = new boolean[16];
            for (int i = 0; i < 16; i++) {
                dialogSeen[i] = false;
            }
            objectY = new int[16];
            objectVelX = new int[16];
            objectVelY = new int[16];
            objectTypes = new int[16];
            objectStates = new int[16];
            for (int i = 0; i < 16; i++) {
                objectStates[i] = -1;
            }
            resetLevel();
            footerTable = null;
            objectIndices = null;
            bankNames = null;
            bankTable = null;
            introFrames = null;
            logoFrames = null;
            creditsOffsets = null;
            starX = null;
            starY = null;
            starSpeed = null;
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
            pendingMode = 1;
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
            stateFlag = false;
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
                    addVelocity(-frameDelta * 48);
                }
                // cameraX is scaled by 1024 relative to comboCosts, so a last cost of 300 caps it
                // at 307200. The lineCount test keeps the index from going to -1.
                if (isKeyHeld(131103) && !isAnimating() && lineCount > 0 && cameraX < comboCosts[lineCount - 1] << 10) {
                    addVelocity(frameDelta * 48);
                }
            }
            int prevOffset = frameDelta;
            // Example: with frameDelta 40 and an empty accumulator, two 16 ms steps run and 8 ms
            // carry into the next frame. A frame under 16 ms runs no step at all.
            accumulator += frameDelta;
            // fixed 16 ms steps
            while (accumulator >= 16) {
                if (pendingRow == 1 && !isValidLayer(actionCount)) {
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
                frameCounter2 += frameDelta;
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
                        if ((exitCode == 4 || frameCounter3 == 1) && isFadingIn) {
                            int j;
                            if (flashTimer > 2000) {
                                j = 0;
                            } else {
                                flashTimer += frameDelta;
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
                        elapsedMoves += frameDelta;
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
                    objectX = null;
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
                    layoutText(dialogX2, dialogY, currentSceneKey, dialogW, dialogH, false, dialogActive);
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
            if (!ended & stateFlag & fadeAlpha + 10000 < (int) System.currentTimeMillis()) {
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
                chapters[i].name = null;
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
        S app;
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
        currentChunk.position += cellPositions[0];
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
        updateFlag = false;
        selectedItem = -1;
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
                pendingMode = 2;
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
                    pendingMode = 1;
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
        if (updateFlag) {
            int mode = fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0;
            int flagA = 1;
            int flagB = 1;
            int modeCopy = mode;
            onSceneStateChanged(mode, flagB, flagA);
            return false;
        }
        int mode = fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0;
        if (!messageShown || !hasSave || mode != 0 && mode != 6) {
            if (gamePaused) {
                gamePaused = false;
            }
            if ((mode == 0 || mode == 4 || mode == 2 || mode == 7) && !isSettled) {
                int j = 0;
                int tile = sprites[0].id;
                // The next tile is read after j++, so each pass sees sprites[j]. The %250 wraps
                // the final read to sprites[0], whose value is then discarded. The last matching
                // sprite sets the icon.
                while (j < 250) {
                    if (!sprites[j].free) {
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
                    tile = sprites[j % 250].id;
                }
            }
            // loopTrack is consumed once: -3 notifies the scene if a hint is set, -2 pops, any
            // other value pushes that menu. Push and pop both start the 300 ms hold.
            if (loopTrack != -1) {
                if (loopTrack == -3) {
                    if (lastHint != -1) {
                        onSceneStateChanged(fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0, 4, 0);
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
            frameCounter2 += frameDelta;
            // These busy states clear stateFlag, which keeps the run loop from the idle wait.
            if (fadingIn || dirty || holdActive || isSettled || mode == 6) {
                stateFlag = false;
            }
            if (fadingIn) {
                frameCounter2 = 0;
                if ((fadeLevel2 += frameDelta) >= 1000) {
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
                if ((holdCount += frameDelta) >= 300) {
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
                                int tile = sprites[0].id;
                                while (j < 250) {
                                    if (!sprites[j].free && getCell(tile, 0) == 13 && getH(tile) < getCell(tile, 2)) {
                                        int step;
                                        // Speed is 297/256 per ms with a minimum of 1: a 16 ms
                                        // frame moves 18, a 0 ms frame moves 1.
                                        if ((step = 297 * frameDelta >> 8) <= 0) {
                                            step = 1;
                                        }
                                        setTargetPosition(tile, centerX(tile), centerY(tile) + (isKeyHeld(131072) ? step : -step));
                                    }
                                    j++;
                                    tile = sprites[j % 250].id;
                                }
                            }
                            cursor2 += frameDelta;
                        }
                    }
                } else {
                    int j = 0;
                    // isSettled counts down and dirty counts up to 1500 ms. The deferred
                    // actionType runs when either finishes, but the settle timer fires it only
                    // when no dirty wait is also pending.
                    if (isSettled && (holdCount -= frameDelta) <= 0) {
                        holdCount = 0;
                        isSettled = false;
                        j = !dirty ? 1 : 0;
                    }
                    if (dirty && (fadeLevel2 += frameDelta) >= 1500) {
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


    // commands of kind 1 are first shown as a prompt; returns true when the command may run now
    private static boolean startTransition(int id)
    {
        short kind = indexTable[239 + ((id << 2) + 1)];

        if(!animating && kind==1)
        {
            animating=true;
            gameState=id;
            lastFrame=currentFocus;

            statusText=replacePlaceholder(labels[51],labels[indexTable[239 + ((id << 2) + 3)] % 65388],1);
            // The state code is 2 for a prompt, 3 after confirm or cancel, 1 when a menu is left
            // and 0 when one is shown.
            onSceneStateChanged((fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0, 2,id);
            return false;
        }
        return true;
    }
    private static void runCommand(int id, int arg)
    {
        short type;
        short value;

        type=indexTable[239 + (id << 2)];

        value=indexTable[239 + ((id << 2) + 1)];

        if(id==14)
            openUrl();

        if(type==1)
            pushMenu(value);

        if(type==4)
        {
            // This toggle only works while the flag holds 0 or 1.
            flagBytes[value]=(byte)(1-flagBytes[value]);
            loadOptions();
            if(value==0)
                stopSound();
            // The device vibrates only when option 1 has just been turned on.
            if(value==1 && flagBytes[1]!=0)
                vibrate(200);
            onOptionChanged(value);
        }

        // Type 2 and 3 commands pass through startTransition. A kind 1 command is only recorded
        // and prompted on first use; command 12 then runs it and 13 drops it.
        if(type==2 && startTransition(id))
        {
            int cmd = id;

            if(cmd==9)
                updateFlag=true;

            if(cmd==5)
                destroyMidlet();
            if(cmd==11)popMenu();

            if(cmd==12)
            {
                if(gameState!=-1)
                {
                    // The pending command is rerun while animating is still true, so
                    // startTransition lets it through instead of prompting again. Clear animating
                    // only after this call returns, or the command would prompt a second time.
                    runCommand(gameState,1);
                    animating=false;
                    selectItem(lastFrame,false);
                }
                else
                    animating=false;
                onSceneStateChanged((fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0, 3,
                        gameState);
            }

            if(cmd==13)
            {
                animating=false;
                if(gameState!=-1)
                    selectItem(lastFrame,false);
                // After cancel, gameState is passed on only when it is 7, otherwise -1.
                onSceneStateChanged((fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0, 3,
                        (gameState==7)?gameState:-1);
            }

            if(cmd==7)
                flagBytes[0]=1;

        }


        if(type==3 && startTransition(id))
        {

            int cmd = id;
            switch(cmd)
            {
                case 1:
                    pathLen=2;
                    // pathLen is set first, so command 16 runs when episode 2 is current and 15
                    // otherwise. Both reenter runCommand.
                    runCommand((currentEpisode==pathLen)?16:15,1);
                    break;

                // 15 and 17 store the episode, then fall through to the stop steps shared with 0
                // and 16.
                case 15:
                case 17:
                    currentEpisode=pathLen;
                case 0:
                case 16:
                    fastMode=false;
                    stopSound();
                    updateFlag=true;
                    break;

                case 29:
                    // dialogSeen must hold at least 16 entries.
                    for(int i=0;i<16;i++)
                        dialogSeen[i]=false;

                    saveProgress();

                    flagBytes[8]=0;

                    loadOptions();
                    break;

                case 10:
                    updateFlag=true;
                    fastMode=true;
                    blockMoves=true;
                    break;

                case 30:
                    // catalogTable is read in groups of four, and the fourth field of each is
                    // reset to -1.
                    for(int i=0;i<catalogTable.length;i+=4)
                        catalogTable[i+3]=-1;

                    currentEpisode=0;
                    // 241 is field 2 of command 0's record (239 + (0<<2) + 2). Setting it to 2
                    // makes getChild and refreshSelection skip that command in menus.
                    indexTable[241]=2;

                    saveCatalog();
                    clearSaves();

                    break;
            }
        }

    }
    private static int getFlags(int id)
    {
        short nodeBase = indexTable[id + 225];

        return (short) (indexTable[152 + nodeBase] & ~0x8000);
    }
    private static boolean isLeaf()
    {
        short nodeBase = indexTable[225 + ((fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0)];

        if((indexTable[152 + nodeBase] & 0x8000) != 0)
            return true;

        return false;
    }
    private static int getChild(int id,int index)
    {
        short nodeBase,childId;
        nodeBase = indexTable[id + 225];
        int count=0;
        // Children sit at offsets 3 to count+2 of the node record. Entries of -1 and hidden
        // commands are not counted, so index counts visible children only.
        for(int i=3;i<indexTable[152 + (nodeBase+2)]+3;i++)
            if((childId=indexTable[152 + (nodeBase+i)]) != -1 && indexTable[239 + ((childId << 2) + 2)] != 2)
            {
                if(count==index)
                    return childId;
                count++;
            }
        return -1;
    }
    private static void refreshSelection()
    {
        if(selectedItem >= 0)
        {
            int item = itemFlags[selectedItem];

            short nodeBase = indexTable[item + 225];

            itemKind=(short) (indexTable[152 + nodeBase] & ~0x8000);
            cursorX2=indexTable[152 + (nodeBase+1)];
            fadeStep=0;
            cursorY=0;

            selectItem(0,false);

            int rowHeight=getFontHeight(1024);
            // This is the number of rows between header and footer in a height of 296. For
            // example, a header of 20, a footer of 22+18 and rows of 20 give 11 rows.
            pageIndex=(296-getFontHeight(0)-(22+getFontHeight(1)))/rowHeight;

            // Keeps cursorX inside the window cursorY..cursorY+pageIndex-1. With pageIndex 5 and
            // cursorX 7, cursorY becomes 3.
            if(cursorY>cursorX)
                cursorY=cursorX;

            if(cursorY<=cursorX-pageIndex)
                cursorY=cursorX-pageIndex+1;

            if(itemKind==0)
            {
                for(int i=3;i<indexTable[152 + (nodeBase+2)]+3;i++)
                {
                    short childId;
                    if((childId=indexTable[152 + (nodeBase+i)]) != -1 && indexTable[239 + ((childId << 2) + 2)] != 2)
                    {
                        // itemIds holds 11 entries, so a kind 0 node may have at most 11 visible
                        // children.
                        itemIds[fadeStep]=childId;
                        fadeStep++;
                    }
                }
            }
            else if(itemKind==1)
            {
                String text="";

                short textKind=indexTable[152 + (nodeBase+2)],textIndex=indexTable[152 + (nodeBase+3)];

                switch(textKind)
                {
                    case 1:
                        text=labels[textIndex % 65388];
                        if(item==3)
                            text += "\n\n" + labels[118];
                        break;
                }

                bodyText=text;
                fadeStep++;
            }

            if(!soundOn && !animating)
                onSceneStateChanged(item,0,0);

            if(itemKind==0)
            {
                getFontHeight(1024);
                getFontHeight(1);
            }
        }
    }


    private static void pushMenu(int id)
    {
        if(selectedItem >= 0)
            onSceneStateChanged((fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0,1,0);

        selectedItem++;
        // itemFlags has 5 slots, so menus nest at most five deep (selectedItem 0..4).
        itemFlags[selectedItem]=id;
        cursorX=0;

        refreshSelection();

    }
    private static void handleKeyAction(int id)
    {

        if(isLeaf() && handleLeftKey())
            return;
        runCommand(id,1);
    }
    private static void handleBack()
    {
        if(isLeaf() && handleRightKey())
            return;
        if(selectedItem>0)
        {
            popMenu();
        }
        else if(!paused2)
        {
            // At the root, back runs command 5 through the table, so it may be prompted first like
            // any other command.
            runCommand(5,1);
        }
        else
            updateFlag=true;
    }
    private static void popMenu()
    {

        onSceneStateChanged((fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0,1,0);


        // Returns to the parent level and restores its cursor from commandArgs. Callers need
        // selectedItem > 0.
        cursorX=commandArgs[--selectedItem];

        refreshSelection();

    }
    private static int indexOfChild(int id,int value)
    {
        short nodeBase = indexTable[id + 225];

        for(int i=0;i<indexTable[152 + (nodeBase+2)];i++)
            if(indexTable[152 + (nodeBase+3+i)] == value)
                return i;
        return -1;
    }
    private static boolean handleSoftKey(final int id,final int key)
    {
        if(key==5)
        {
            final int value = (fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0;

            if(keyMatches(id,131103))
            {
                // Scrolling down continues only while cameraX is below the last line's cost
                // shifted left by 10. A cost of 30 gives a limit of 30720.
                if(lineCount>0&&cameraX<comboCosts[lineCount-1]<<10)
                    scrollToLine(2);
            }
            else if(keyMatches(id,131101))
            {
                if(cameraX>0)
                    scrollToLine(4);
            }
            else if(keyMatches(id,43))
                popMenu();
            else if (keyMatches(id, 196641))
            {
                if (value == 5)
                    openUrl();
                else
                    destroyMidlet();
            }
            // Every key reaching menu 5 is consumed, whether or not it matched.
            return true;
        }
        return false;
    }
    private static void openUrl()
    {
        // The MIDlet exits only when launchUrl reports success.
        if(launchUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL")))
            destroyMidlet();
    }
    private static boolean isNone(int value)
    {
        return value == -1;
    }
    private static boolean handleLeftKey()
    {
        return handleSoftKey(44,(fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0);
    }
    private static boolean handleRightKey()
    {
        return handleSoftKey(43,(fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0);
    }
    private static int getLeftCommand()
    {
        if(!isTitleScreen)
            return -1;

        if(soundOn)
            return 74;

        if(animating)
            return 49;

        return 52;
    }
    private static int getRightCommand()
    {
        if(!isTitleScreen)
            return -1;
        if(animating)
            return 50;

        if(selectedItem>0)
            return 53;

        if(paused2)
            return 56;

        return 55;
    }
    private static int[] growArray(final int[] array)
    {
        int[] newArray;

        if(array != null)
        {
            // A zero-length array stays empty, since 0 << 1 is 0. Null gives 8 slots.
            newArray = new int[array.length << 1];

            for(int i = 0; i < array.length; i++)
                newArray[i] = array[i];
        }

        else
            newArray = new int[8];

        return newArray;
    }
    private static int snapToGrid(final int point,final int gridSize)
    {
        final int mod;

        // For negative points this gives a remainder in 0..gridSize-1 instead of Java's negative
        // %. Point -3 on grid 10 gives mod 7, so the result is 0. Exact halves round up, and
        // gridSize must be positive.
        mod = (point >= 0) ? point % gridSize : point - gridSize * ((point + 1) / gridSize - 1);

        if(mod * 2 < gridSize)
            return point - mod;

        return point - mod + gridSize;
    }

    private static int findNodeIndex(final int tileIds)
    {
        // Sprites are placed by id % 250 and probed downward, then upward. Only slots whose active
        // is false match. Callers here index sprites with the result directly, so the id must be
        // present.
        for(int i = tileIds % 250; i >= 0; i--)
            if(!sprites[i].free && sprites[i].id == tileIds)
                return i;

        for(int i = tileIds % 250 + 1; i < 250; i++)
            if(!sprites[i].free && sprites[i].id == tileIds)
                return i;

        return -1;
    }
    private static void setFocusMode(int mode)
    {
        focusMode=mode;
    }

    private static void setFocus(int id)
    {
        Sprite sprite;

        if(isValidLayer(actionCount) && actionCount!=-1)
        {
            int node = actionCount;
            setMode(node,0);

            // The old focus and its ancestors leave mode 1 before the new chain is set, so only
            // the new focus path stays in mode 1.
            for(int parent=sprites[findNodeIndex(node)].parent;parent!=-1;parent=sprites[findNodeIndex(parent)].parent)
                if(getMode(parent)==1)
                    setMode(parent,0);
        }

        // The node and its ancestors change mode only when flag 0x80 is set and it is not an image
        // layer. actionCount takes the id either way.
        if(id!=-1 && ((sprite=sprites[findNodeIndex(id)]).flags & 0x80)!=0 && !isImageLayer(id))
        {
            setMode(id,1);

            for(int parent=sprites[findNodeIndex(id)].parent;parent!=-1;parent=sprites[findNodeIndex(parent)].parent)
                if(getMode(parent)==0)
                    setMode(parent,1);
        }

        actionCount=id;

        if(id!=-1)
            clampChildren(actionCount);
    }

    private static void moveFocusByVector(final int dx,final int dy)
    {
        int unitX;
        int unitY;
        int nearestNode;
        int startNode;
        int magnitude;
        int a;
        int b;
        int c;
        int i;
        Sprite start;

        if(actionCount==-1)
            return;

        a=dx*dx+dy*dy;
        b=0;
        c=0;

        // The squared length is divided by 4 per step until it is below 0x8000, which keeps the
        // 16-bit root in range. c counts the steps, and b<<c undoes the scaling because the root
        // of 4^c is 2^c.
        while(a>=0x8000)
        {
            a>>=0x2;
            c++;
        }

        // integer square root of the scaled-down length
        for(i=0xF;i>=0;i--)
        {
            int candidate;
            if((candidate=b|0x1<<i)*candidate<=a)
                b|=candidate;
        }

        // dx and dy must not both be zero, or magnitude is 0 and the divisions throw. The unit
        // vector is scaled by 256: dx=3, dy=4 gives root 5, so unitX=153 and unitY=204.
        magnitude=b<<c;
        unitX=(dx<<0x8)/magnitude;
        unitY=(dy<<0x8)/magnitude;

        Sprite focused=sprites[findNodeIndex(actionCount)];
        actionIds[0]=unitX;
        actionIds[1]=unitY;
        notifyNode(focused.id,2097152);

        if(actionCount==-1)
            startNode=-1;
        else
            startNode=resolveHit(actionCount,2,new int[]{unitX,unitY});

        // Integer.MIN_VALUE from resolveHit means the node did not take the move. Any other value
        // is the new focus, even when it equals the current one.
        if(startNode!=Integer.MIN_VALUE)
        {
            if(startNode!=actionCount)
                setFocus(startNode);
            return;
        }

        startNode=actionCount;

        start=sprites[findNodeIndex(startNode)];

        b=start.width>>1;
        a=start.height>>1;

        nearestNode=-1;

        if(focusMode==0)
        {
            // Mode 0 widens the search up the parent chain. Adding each node's x and y turns the
            // origin into the next parent's coordinates.
            for(i=startNode;nearestNode==-1 && i!=-1;i=sprites[findNodeIndex(i)].parent)
            {
                nearestNode=findNearestNode(i,b,a,unitX,unitY,128,focusMode);
                b+=sprites[findNodeIndex(i)].x;
                a+=sprites[findNodeIndex(i)].y;
            }
        }
        else
            nearestNode=findNearestNode(startNode,b,a,unitX,unitY,128,focusMode);


        // No target was found, so the search restarts from node 0 at the edge of its sprite
        // opposite the move direction, and focus wraps around.
        if(nearestNode==-1)
        {
            Sprite s = sprites[findNodeIndex(0)];

            int relDirX = -unitX;
            int relDirY = -unitY;

            int targetRelX = b;
            int targetRelY = a;

            if(focusMode == 0)
            {
                if(relDirX < 0)
                    targetRelX = s.x;

                if(relDirX > 0)
                    targetRelX = s.x + s.width;

                if(relDirY < 0)
                    targetRelY = s.y;

                if(relDirY > 0)
                    targetRelY = s.y + s.height;

                // These keep the wrap start on the line through the start centre (b, a) along the
                // move direction. An axis with a zero component keeps the edge value.
                if(unitY != 0)
                    targetRelX = (unitX * (targetRelY - a) + b * unitY) / unitY;

                if(unitX != 0)
                    targetRelY = (unitY * (targetRelX - b) + a * unitX) / unitX;
            }

            else
            {
                // Mode 1 compares only the coordinate along the dominant axis, so a far value on
                // the opposite side puts every candidate ahead.
                if(unitY < 0)
                    targetRelY = 25600000;

                if(unitY > 0)
                    targetRelY = -25600000;

                if(unitX < 0)
                    targetRelX = 25600000;

                if(unitX > 0)
                    targetRelX = -25600000;
            }

            nearestNode=findNearestNode(0,targetRelX,targetRelY,unitX,unitY,128,focusMode);
        }

        if(nearestNode!=-1)
            setFocus(nearestNode);
    }
    private static void clampChildren(int nodeId)
    {
        Sprite n;
        Sprite p;
        int relX;
        int relY;

        // Walks up from the node, shifting each scrolling parent so the child lies inside it. It
        // stops at the first parent without offsets and leaves higher ancestors unchanged.
        // Integer.MIN_VALUE leaves that axis as it is.
        for(; (n = sprites[findNodeIndex(nodeId)]).parent != -1; nodeId = n.parent)
        {
            if((p = sprites[findNodeIndex(n.parent)]).motion == null)
                return;

            relX = pickX(n.id, p.motion[0] >> 8);
            relY = pickY(n.id, p.motion[1] >> 8);

            if(n.x + relX < 0)
                setTargetPosition(n.parent, -n.x, Integer.MIN_VALUE);

            else if(n.x + n.width + relX > p.width)
                setTargetPosition(n.parent, p.width - n.width - n.x, Integer.MIN_VALUE);

            if(n.y + relY < 0)
                setTargetPosition(n.parent, Integer.MIN_VALUE, -n.y);

            else if(n.y + n.height + relY > p.height)
                setTargetPosition(n.parent, Integer.MIN_VALUE, p.height - n.height - n.y);
        }
    }

    private static int findNearestNode(int node,int originX,int originY,int dirX,int dirY,int mask,int mode)
    {
        gridY=-1;

        switch(mode)
        {
            case 0:
                searchNearestNode(node,originX,originY,dirX,dirY,mask,Integer.MIN_VALUE);
                break;

            case 1:
            {
                int x;
                int y;
                int center;
                int distance;
                int slot;
                int candidate;
                int bestScore;
                int bestNode;
                boolean horizontal;

                bestScore=Integer.MAX_VALUE;
                bestNode=-1;

                x=getX(node,0)+originX;
                y=getY(node,0)+originY;

                // Equal components count as vertical. Candidates must lie strictly ahead on that
                // axis. The nearest centre wins, and ties keep the earlier slot.
                horizontal = ((dirX < 0) ? -dirX : dirX) >
                        ((dirY < 0) ? -dirY : dirY);

                slot = 0;
                candidate = sprites[0].id;

                while(slot < 250)
                {
                    if(!sprites[slot].free && candidate != node && (sprites[findNodeIndex(candidate)].flags & mask) == mask)
                    {
                        if(horizontal)
                        {
                            center = getX(candidate,0) + (getW(candidate)>>1);
                            distance = x - center < 0 ? -(x - center) : x - center;

                            if((dirX <= 0 || center > x) && (dirX >= 0 || center < x) && distance < bestScore)
                            {
                                bestScore = distance;
                                bestNode = candidate;
                            }
                        }
                        else
                        {
                            center = getY(candidate,0) + (getH(candidate)>>1);
                            distance = y - center < 0 ? -(y - center) : y - center;

                            if((dirY <= 0 || center > y) && (dirY >= 0 || center < y) && distance < bestScore)
                            {
                                bestScore = distance;
                                bestNode = candidate;
                            }
                        }
                    }

                    slot++;
                    // Reading at slot % 250 keeps the last read, taken after slot reaches 250,
                    // inside the array. That value is never used because the loop then ends.
                    candidate = sprites[slot % 250].id;
                }

                gridY=bestNode;
                break;
            }

            default:
                break;
        }

        return gridY;
    }

    private static int searchNearestNode(int node,int originX,int originY,int dirX,int dirY,int mask,int best)
    {
        Sprite child;
        Sprite sprite;
        int i;

        sprite = sprites[findNodeIndex(node)];

        for(i = 0; i < sprite.childCount; i++)
        {
            if((child = sprites[findNodeIndex(sprite.children[i])]).id != actionCount && !isImageLayer(child.id))
            {
                int nodeX = child.x;
                int nodeY = child.y;
                int width = child.width;
                int height = child.height;
                int right = nodeX + width;
                int centerX = nodeX + (width >> 1);
                int centerY = nodeY + (height >> 1);

                // Children lacking the mask bits are searched as containers. The origin is moved
                // into their coordinates and pushed by the margin on the side the move points to.
                if((child.flags & mask) != mask)
                {
                    computeChildBounds(child.id);

                    int offsetX = 0;
                    int offsetY = 0;

                    if(((dirY < 0) ? -dirY : dirY) > ((dirX < 0) ? -dirX : dirX))
                    {
                        if(dirY > 0)
                            offsetY = 0 + menuY;
                        else
                            offsetY = 0 + menuHeight;
                    }
                    else if(dirX > 0)
                        offsetX = 0 + menuX;
                    else
                        offsetX = 0 + menuWidth;

                    best = searchNearestNode(child.id, originX - nodeX + offsetX, originY - nodeY + offsetY, dirX, dirY, mask, best);
                }
                else
                {
                    int relX = originX - centerX;
                    int relY = originY - centerY;

                    if(relX != 0 || relY != 0)
                    {
                        int cornerX = right - centerX;
                        int cornerY = nodeY - centerY;

                        // which of the four diagonal sectors of the child the origin lies in
                        boolean flagB = cornerX * relY < cornerY * relX;
                        boolean flagC = cornerX * relY < -cornerY * relX;

                        // A leaf counts only when the move points from the origin's sector toward
                        // the child. An origin straight above the child lies in the sector that
                        // requires dirY > 0.
                        if(flagB && flagC ? dirY > 0
                                : !flagB && !flagC ? dirY < 0 : flagB && !flagC ? dirX > 0 : dirX < 0)
                        {
                            int toX = -relX;
                            int toY = -relY;
                            int lengthSq;
                            int score;

                            // The score is the dot product with the 256-scaled direction over the
                            // squared distance, so nearer and better aligned children score
                            // higher. to=(0,100) with dir=(0,256) gives 655. Only non-negative
                            // scores above the best so far replace gridY.
                            if((lengthSq = toX * toX + toY * toY) != 0
                                    && (score = ((toX * dirX + toY * dirY) << 8) / lengthSq) >= 0 && score > best)
                            {
                                best = score;
                                gridY = child.id;
                            }
                        }
                    }
                }
            }
        }

        return best;
    }

    private static void addEffect(int targetAlpha,int originAlpha,int duration)
    {
        // effectCount must stay below particles.length, and those entries must already exist. x
        // receives originAlpha and y receives targetAlpha.
        particles[effectCount].keyMask = originAlpha;
        particles[effectCount].nodeId = targetAlpha;
        particles[effectCount].actionType = 1;
        particles[effectCount].activeAfter=currentTime;
        effectCount++;
    }


    private static void drawWidget(int id, int layer, int x, int y, int width, int height) {
        // Built-in drawing runs only when no custom handler reports that it drew the widget.
        if (!drawCustom(id, sprites[slotOf(id)].handlers, layer, x, y, width, height)) {
            switch (sprites[slotOf(id)].type) {
                case 1:
                    // slider: grey track, white part up to the knob
                    graphics.setColor(11184810);
                    graphics.fillRect(x, y, width, height);
                    graphics.setColor(16777215);
                    graphics.fillRect(x, y, getWidgetValue(id, 0), height);
                    return;
                case 2:
                    // label: text is drawn on the base layer only
                    if (layer == 0) {
                        drawString(getProperty(id, 0), getWidgetName(id), x, y, 20);
                    }
                    break;
                case 3:
                    // checkbox: white frame, a cross when checked
                    graphics.setColor(0);
                    graphics.fillRect(x, y, width, height);
                    graphics.setColor(16777215);
                    graphics.drawRect(x, y, width, height);
                    if (isChecked(id)) {
                        graphics.drawLine(x, y, x + width, y + height);
                        graphics.drawLine(x + width, y, x, y + height);
                    }
                    return;
                default:
                    break;
            }
        }
    }

    private static int getWidgetValue(int id, int mode) {
        int value = 0;
        switch (sprites[slotOf(id)].type) {
            case 1:
                {
                    int query = 0;
                    int result;
                    switch (query) {
                        case 0:
                            // knob position along the slider's axis, clamped to the slider's size
                            result = getProperty(id, 4) == 0
                                    ? interpolatedX(id) < 0 ? 0 : interpolatedX(id) > sprites[slotOf(id)].width ? sprites[slotOf(id)].width : interpolatedX(id)
                                    : interpolatedY(id) < 0 ? 0 : interpolatedY(id) > sprites[slotOf(id)].height ? sprites[slotOf(id)].height : interpolatedY(id);
                            break;
                        case 1:
                            result = getProperty(id, 3);
                            break;
                        default:
                            result = 0;
                            break;
                    }
                    value = result;
                    break;
                }
            case 2:
                value = 0;
                break;
            case 3:
                value = 0;
                break;
            default:
                break;
        }
        return value;
    }

    private static int sliderValueFromKnob(int id) {
        Sprite widget = sprites[slotOf(id)];
        int min = getProperty(id, 1);
        int max = getProperty(id, 2);
        int scale = widget.motion[24];
        // Rounds to the nearest step. motion[24] is pixels per step in 8.8 form and must be
        // nonzero. For example, a knob at x 5 with scale 512 (2 px per step) gives (1280 + 256) /
        // 512 = 3.
        int steps = ((interpolatedX(id) << 8) + (scale >> 1)) / scale;
        // Clamps min + steps into [min, max] taken from properties 1 and 2.
        return steps + min < min ? min : steps + min > max ? max : steps + min;
    }

    private static void updateSliderValue(int id) {
        int oldValue = getProperty(id, 3);
        int newValue = sliderValueFromKnob(id);
        if (oldValue != newValue) {
            setProperty(id, 3, newValue);
            // actionIds[0] holds the previous value while the change event fires.
            actionIds[0] = oldValue;
            fireEvent(id, 4194304);
        }
    }

    private static void setSliderKnob(int id, int value) {
        // This is the inverse of sliderValueFromKnob. With min 0, value 3 and scale 512, 3 * 512
        // >> 8 puts the knob at 6 px.
        int offset = value - getProperty(id, 1);
        boolean vertical = getProperty(id, 4) != 0;
        int scale = sprites[slotOf(id)].motion[24];
        if (vertical) {
            // A vertical slider moves only along Y and keeps its current X.
            setWidgetOffset(id, interpolatedX(id), offset * scale >> 8);
            return;
        }
        setWidgetOffset(id, offset * scale >> 8, interpolatedY(id));
    }

    private static int createCheckbox(int kind, int parent, int settingIndex, int x, int y, int width, int flags) {
        // Checkbox height is fixed at 17 px.
        int id = createWidget(10, parent, x, y, width, 17, true);
        sprites[slotOf(id)].type = 3;
        setProperty(id, 0, settingIndex);
        int checked = 0;
        // A negative setting index leaves the box unbound and unchecked. No event fires on
        // creation.
        if (settingIndex >= 0) {
            checked = flagBytes[settingIndex] != 0 ? 1 : 0;
        }
        setProperty(id, 1, checked);
        return id;
    }

    private static boolean isChecked(int id) {
        if (getProperty(id, 1) != 0) {
            return true;
        }
        return false;
    }

    private static void setChecked(int id, boolean checked) {
        int value = checked ? 1 : 0;
        // Events, setting writes and saving happen only on an actual change.
        if (value != getProperty(id, 1)) {
            setProperty(id, 1, value);
            fireEvent(id, 4194304);
            int settingIndex;
            if ((settingIndex = getProperty(id, 0)) >= 0) {
                flagBytes[settingIndex] = (byte) value;
                // Feedback plays only when setting 1 is switched on, never when it is switched
                // off.
                if (settingIndex == 1 && value > 0) {
                    playFeedback(100);
                }
                // The setting is applied before it is saved.
                applySetting(settingIndex);
                saveSettings();
            }
        }
    }

    private static void setFlags(int id, int mask, boolean on) {
        if (on) {
            addFlags(id, mask);
            return;
        }
        clearFlags(id, mask);
    }

    private static void addFlags(int id, int mask) {
        Sprite widget = sprites[slotOf(id)];
        widget.flags |= mask;
    }

    private static void clearFlags(int id, int mask) {
        Sprite widget = sprites[slotOf(id)];
        widget.flags &= ~mask;
    }

    private static void invalidateMotion(int id, int unused) {
        Sprite widget;
        ensureMotionData(widget = sprites[slotOf(id)]);
        // Motion data is created first, so the flag never refers to a missing block.
        widget.renderFlags |= 0x7000;
    }

    private static int getWidgetType(int id) {
        return sprites[slotOf(id)].type;
    }

    private static void destroyWidget(int id, boolean detached) {
        // The event fires first, while the widget and its children are still intact.
        fireEvent(id, 131072);
        Sprite widget = sprites[slotOf(id)];
        // Children are passed detached = true, so they skip removing themselves from this widget's
        // children array while this loop is walking it.
        for (int i = 0; i < widget.childCount; i++) {
            destroyWidget(widget.children[i], true);
        }
        // Focus moves to the nearest ancestor with flag 0x80, or to the root (0) when none has it.
        if (actionCount == id) {
            int target;
            if ((target = actionCount) != 0) {
                // walk up to the nearest ancestor that can hold the focus
                while ((target = sprites[slotOf(target)].parent) != 0 && (sprites[slotOf(target)].flags & 0x80) == 0) {}
            }
            setFocus(target);
        }
        Sprite parent = sprites[slotOf(widget.parent)];
        if (widget.parent != -1 && !detached) {
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == id) {
                    for (int j = i; j < parent.childCount - 1; j++) {
                        parent.children[j] = parent.children[j + 1];
                    }
                    parent.childCount--;
                    break;
                }
            }
        }
        // The slot goes back on the free stack, where allocateWidget pops it next. The id itself
        // is not reused.
        actionArgs[frameIndex] = slotOf(id);
        frameIndex++;
        releaseWidget(widget);
        nodeCount--;
    }

    private static int childSlot(Sprite widget, int index) {
        return slotOf(widget.children[index]);
    }

    private static void setZOrder(int id, int zOrder) {
        Sprite widget = sprites[slotOf(id)];
        // Only raising re-sorts the siblings. Lowering stores the new value but leaves the child
        // order unchanged.
        boolean raised = zOrder > widget.zOrder;
        widget.zOrder = zOrder;
        if (raised) {
            raiseInParent(id);
        }
    }

    // Moves the widget forward among its siblings by z-order, then does the same for each ancestor.
    private static void raiseInParent(int id) {
        // Siblings are kept with larger zOrder nearer index 0. Each pass repeats this for the
        // parent within the grandparent, so the whole ancestor chain is brought forward until the
        // root, whose parent is -1, is reached.
        while (true) {
            Sprite widget;
            if ((widget = sprites[slotOf(id)]).parent == -1) {
                return;
            }
            Sprite parent = sprites[slotOf(widget.parent)];
            // The widget must be listed among its parent's children. Otherwise from stays -1, and
            // the store at index to has no valid slot.
            int from = -1;
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == widget.id) {
                    from = i;
                    break;
                }
            }
            // Walk back from the widget's own index and stop just after the first earlier sibling
            // with a strictly greater zOrder. This puts the widget ahead of all siblings with an
            // equal zOrder.
            int to = -1;
            for (int i = from; i >= 0; i--) {
                if (i == 0 || sprites[slotOf(parent.children[i - 1])].zOrder > widget.zOrder) {
                    to = i;
                    break;
                }
            }
            for (int i = from; i > to; i--) {
                parent.children[i] = parent.children[i - 1];
            }
            parent.children[to] = widget.id;
            if (widget.parent == -1) {
                break;
            }
            id = widget.parent;
        }
    }

    private static void ensureMotionData(Sprite widget) {
        // The block is created once, and later calls keep existing values. Entries not listed stay
        // zero, including motion[24], the slider scale.
        if (widget.motion == null) {
            widget.motion = new int[37];
            widget.motion[1] = 0;
            widget.motion[0] = 0;
            widget.motion[3] = 0;
            widget.motion[2] = 0;
            widget.motion[5] = 0;
            widget.motion[4] = 0;
            widget.motion[7] = 0;
            widget.motion[6] = 0;
            widget.motion[9] = Integer.MIN_VALUE;
            widget.motion[11] = Integer.MIN_VALUE;
            widget.motion[8] = Integer.MAX_VALUE;
            widget.motion[10] = Integer.MAX_VALUE;
            widget.motion[29] = Integer.MIN_VALUE;
            widget.motion[28] = Integer.MIN_VALUE;
            widget.motion[12] = 1024;
            widget.motion[13] = 1024;
            widget.motion[32] = 0;
            widget.motion[33] = 0;
            widget.motion[14] = 256;
            widget.motion[15] = 256;
            widget.motion[16] = 256;
            widget.motion[17] = 256;
            widget.motion[18] = 256;
            widget.motion[19] = 1024;
            widget.motion[20] = 1024;
            widget.motion[21] = 0;
            widget.motion[22] = 256;
            widget.motion[23] = 256;
        }
    }

    private static void setStateRecursive(int id, int state) {
        Sprite widget = sprites[slotOf(id)];
        setState(id, state);
        for (int i = 0; i < widget.childCount; i++) {
            setStateRecursive(widget.children[i], state);
        }
    }

    private static void closeWidget(int id) {
        Sprite widget;
        (widget = sprites[slotOf(id)]).animFrame = -2;
        widget.animTarget = -2;
        setStateRecursive(id, 4);
    }

    private static void setEnabled(int id, boolean enabled) {
        if (!enabled) {
            setStateRecursive(id, 5);
            return;
        }
        // Re-enabling resets the whole subtree to state 0, but only if this widget itself was
        // disabled.
        if (getState(id) == 5) {
            setStateRecursive(id, 0);
        }
    }

    private static Sprite allocateWidget(int handler, int parentId) {
        // At least one free slot is required; frameIndex must be above zero.
        int slot = actionArgs[frameIndex - 1];
        frameIndex--;
        Sprite widget;
        (widget = sprites[slot]).free = false;
        widget.id = actorCount++;
        widget.parent = parentId;
        widget.handlers = null;
        widget.handlerCount = 0;
        widget.properties = null;
        widget.propertyCount = 0;
        if (widget.handlers == null || widget.handlerCount >= widget.handlers.length) {
            widget.handlers = growArray(widget.handlers);
        }
        widget.handlers[widget.handlerCount] = handler;
        widget.handlerCount++;
        widget.type = 0;
        widget.name = null;
        widget.zOrder = 0;
        widget.height = 0;
        widget.width = 0;
        widget.y = 0;
        widget.x = 0;
        widget.animFrame = 0;
        widget.userData = null;
        widget.flags = 831;
        widget.renderFlags = 12520575;
        widget.animTarget = -1;
        widget.motion = null;
        widget.counter = 0;
        widget.children = null;
        widget.childCount = 0;
        widget.eventData = new int[24];
        nodeCount++;
        // Starting from -1 makes setState(0) a real change, so the generic state event fires for
        // every new widget.
        widget.state = -1;
        setState(widget.id, 0);
        // The widget is appended last among its siblings, with no z-order sorting.
        if (parentId != -1) {
            Sprite parent = sprites[slotOf(parentId)];
            Sprite child = sprites[slotOf(widget.id)];
            child.parent = parent.id;
            if (parent.children == null || parent.childCount >= parent.children.length) {
                parent.children = growArray(parent.children);
            }
            parent.children[parent.childCount] = child.id;
            parent.childCount++;
        }
        // Event 1024 fires only after the widget is fully set up and linked to its parent.
        fireEvent(widget.id, 1024);
        return widget;
    }

    // Returns the child whose anchor point (picked by the anchor bits) lies closest to (x, y).
    private static int findNearestChild(int parentId, int x, int y, int anchor) {
        Sprite parent;
        // The parent's motion block must exist. Its stored position is shifted down by 8 to whole
        // pixels.
        int originX = (parent = sprites[slotOf(parentId)]).motion[0] >> 8;
        int originY = parent.motion[1] >> 8;
        // Starts at the largest int, so -1 is returned when there are no children. The strict
        // comparison lets the earliest child win a tie.
        long bestDistance = 2147483647L;
        int nearest = -1;
        for (int i = 0; i < parent.childCount; i++) {
            Sprite child;
            int childX = (child = sprites[slotOf(parent.children[i])]).x + offsetXOrDefault(child.id, originX);
            int childY = child.y + offsetYOrDefault(child.id, originY);
            // Anchor bit 1 moves the point to the horizontal centre and 8 to the right edge; bit 2
            // moves it to the vertical centre and 0x20 to the bottom. For a width of 40, bit 1
            // adds 20.
            if ((anchor & 1) != 0) {
                childX += child.width >> 1;
            }
            if ((anchor & 8) != 0) {
                childX += child.width;
            }
            if ((anchor & 2) != 0) {
                childY += child.height >> 1;
            }
            if ((anchor & 0x20) != 0) {
                childY += child.height;
            }
            // The squares are computed in long, so large offsets cannot overflow int.
            long dx = childX - x;
            long dy = childY - y;
            long distance;
            if ((distance = dx * dx + dy * dy) < bestDistance) {
                bestDistance = distance;
                nearest = child.id;
            }
        }
        return nearest;
    }

    private static void setState(int id, int state) {
        if (id == -1) {
            return;
        }
        Sprite widget;
        // State 4 (closing) is final. Once a widget reaches it, every later change is ignored.
        if ((widget = sprites[slotOf(id)]).state == 4) {
            return;
        }
        if (widget.state != state) {
            int oldState = widget.state;
            if (state == 4) {
                fireEvent(id, 2048);
            }
            if (state == 5) {
                fireEvent(id, 524288);
            } else if (widget.state == 5) {
                fireEvent(id, 262144);
            }
            // On entering state 3, motion[36] is seeded from motion[27] according to mode
            // motion[21]. Mode 1 copies it, and modes 2 and 3 divide it by motion[24] in 8.8 form.
            // For example, 1024 with scale 512 gives 2.
            if (state == 3) {
                int widgetId = widget.id;
                ensureMotionData(sprites[slotOf(widgetId)]);
                if (sprites[slotOf(widgetId)].motion[21] != 0) {
                    int[] motion = widget.motion;
                    Sprite target;
                    int base = (target = sprites[slotOf(widget.id)]).motion[27];
                    int start;
                    switch (target.motion[21]) {
                        case 1:
                            start = base;
                            break;
                        case 2:
                        case 3:
                            start = (base << 8) / target.motion[24];
                            break;
                        default:
                            start = 0;
                            break;
                    }
                    motion[36] = start;
                }
            } else if (widget.state != 3) {
                if (widget.state == 2) {
                    if (state != 1 && state == 0) {
                        fireEvent(id, 32);
                    }
                } else if (widget.state == 0) {
                    if (state == 1) {
                        fireEvent(id, 4);
                    } else if (state == 2) {
                        fireEvent(id, 16);
                    }
                } else if (widget.state == 1) {
                    if (state == 0) {
                        fireEvent(id, 8);
                    } else if (state == 2) {
                        fireEvent(id, 16);
                    }
                }
            }
            // Entering state 2 brings the widget to the front of its siblings.
            if (state == 2) {
                raiseInParent(widget.id);
            }
            // The new state is stored before the generic event, so handlers see it. The old state
            // is passed in actionIds[0].
            widget.state = state;
            if (wantsStateEvents(id)) {
                actionIds[0] = oldState;
                actionIds[1] = state;
                fireEvent(id, 1048576);
            }
        }
    }

    private static int getState(int id) {
        if (id == -1) {
            return -1;
        }
        return sprites[slotOf(id)].state;
    }

    private static int getX(int id) {
        if (id == -1) {
            return 0;
        }
        return sprites[slotOf(id)].x;
    }

    private static int getY(int id) {
        if (id == -1) {
            return 0;
        }
        return sprites[slotOf(id)].y;
    }

    private static int getWidth(int id) {
        if (id == -1) {
            return 0;
        }
        return sprites[slotOf(id)].width;
    }

    private static int getHeight(int id) {
        if (id == -1) {
            return 0;
        }
        return sprites[slotOf(id)].height;
    }

    // Type-specific query; Integer.MIN_VALUE means the widget has no answer.
    private static int queryWidget(int id, int query, int[] args) {
        // An id of -1 yields -1, not Integer.MIN_VALUE, so the OrDefault helpers use -1 instead of
        // their fallback.
        if (id == -1) {
            return -1;
        }
        int result = Integer.MIN_VALUE;
        switch (sprites[slotOf(id)].type) {
            case 1:
                {
                    boolean vertical = getProperty(id, 4) != 0;
                    int answer;
                    if (query == 2) {
                        // a drag mostly along the slider's own axis is taken by the slider
                        int dx = args[0];
                        int dy = args[1];
                        // When both components are equal, nothing is claimed, so an exact diagonal
                        // drag goes to neither axis.
                        if (vertical) {
                            if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
                                answer = id;
                            } else {
                                answer = Integer.MIN_VALUE;
                            }
                        } else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                            answer = id;
                        } else {
                            answer = Integer.MIN_VALUE;
                        }
                    } else {
                        answer = Integer.MIN_VALUE;
                    }
                    result = answer;
                    break;
                }
            case 2:
                result = Integer.MIN_VALUE;
                break;
            case 3:
                result = Integer.MIN_VALUE;
                break;
            default:
                break;
        }
        return result;
    }

    private static int offsetXOrDefault(int id, int fallback) {
        int offset;
        if ((offset = queryWidget(id, 0, (int[]) null)) != Integer.MIN_VALUE) {
            fallback = offset;
        }
        return fallback;
    }

    private static int offsetYOrDefault(int id, int fallback) {
        int offset;
        if ((offset = queryWidget(id, 1, (int[]) null)) != Integer.MIN_VALUE) {
            fallback = offset;
        }
        return fallback;
    }

    // Blends the current and previous position by the animation step (out of 16).
    private static int interpolatedX(int id) {
        Sprite widget;
        if ((widget = sprites[slotOf(id)]).motion == null) {
            return 0;
        }
        // Positions in motion are 8.8 fixed point, and weight is accumulator out of 16, scaled
        // to 256. For step 8 (weight 128), current 2560 and previous 0 give 2560 * 128 >> 16 = 5
        // px.
        long weight = ((long) accumulator << 8) / 16L;
        return (int) (widget.motion[0] * weight + widget.motion[2] * (256L - weight) >> 16);
    }

    private static int interpolatedY(int id) {
        Sprite widget;
        if ((widget = sprites[slotOf(id)]).motion == null) {
            return 0;
        }
        long weight = ((long) accumulator << 8) / 16L;
        return (int) (widget.motion[1] * weight + widget.motion[3] * (256L - weight) >> 16);
    }

    private static int absoluteX(int id, int x) {
        int parentId;
        for (; id != -1; id = parentId) {
            Sprite widget = sprites[slotOf(id)];
            int scroll = 0;
            // Each level adds its own x plus the parent's interpolated scroll. The root adds only
            // its x.
            if (widget.parent != -1) {
                scroll = offsetXOrDefault(widget.id, interpolatedX(widget.parent));
            }
            parentId = widget.parent;
            x = x + widget.x + scroll;
        }
        return x;
    }

    private static int absoluteY(int id, int y) {
        int parentId;
        for (; id != -1; id = parentId) {
            Sprite widget = sprites[slotOf(id)];
            int scroll = 0;
            if (widget.parent != -1) {
                scroll = offsetYOrDefault(widget.id, interpolatedY(widget.parent));
            }
            parentId = widget.parent;
            y = y + widget.y + scroll;
        }
        return y;
    }

    private static void releaseWidget(Sprite widget) {
        if (widget.children != null) {
            widget.children = null;
        }
        if (widget.handlers != null) {
            widget.handlers = null;
            widget.handlerCount = 0;
        }
        if (widget.properties != null) {
            widget.properties = null;
            widget.propertyCount = 0;
        }
        if (widget.eventData != null) {
            widget.eventData = null;
        }
        if (widget.motion != null) {
            widget.motion = null;
        }
        if (widget.name != null) {
            widget.name = null;
        }
        // The slot is not returned to the free stack here; the caller does that.
        widget.free = true;
    }

    private static void setDefaultFocus(int id) {
        menuCursor = id;
        // The default is applied only in pendingRow mode 1, and only while no widget with flag 0x80
        // holds the focus.
        if (pendingRow == 1 && menuCursor != -1 && (actionCount == -1 || (sprites[slotOf(actionCount)].flags & 0x80) == 0)) {
            setFocus(menuCursor);
        }
    }

    private static void resetWidgets() {
        for (int i = 0; i < 250; i++) {
            releaseWidget(sprites[i]);
        }
        frameIndex = 0;
        // Slots are pushed from 249 down, so the first pop returns slot 0, which the root takes.
        for (int i = 249; i >= 0; i--) {
            actionArgs[frameIndex] = i;
            frameIndex++;
        }
        animFrame = 0;
        nodeCount = 0;
        accumulator = 0;
        Sprite root;
        (root = allocateWidget(0, -1)).id = 0;
        root.y = 0;
        root.x = 0;
        root.width = 240;
        root.height = 297;
        setFlags(0, 1024, true);
        setWidgetName(0, "ROOT");
        pendingRow = 1;
        setDefaultFocus(-1);
        pendingRow = 0;
        actionCount = -1;
        setFocus(0);
        setInputMode(1);
        gridY = 0;
        menuCursor = -1;
        focusMode = 0;
    }

    private static void setWidgetName(int id, String name) {
        // Concatenation turns a null name into the string "null".
        sprites[slotOf(id)].name = "" + name;
    }

    private static String getWidgetName(int id) {
        return sprites[slotOf(id)].name;
    }

    // Grows the property list with zeros as needed before storing the value.
    private static void setProperty(int id, int index, int value) {
        if (sprites[slotOf(id)].propertyCount <= index) {
            // With no properties and index 4, five zeros are appended, so entries 0–4 exist.
            for (int i = 0; i <= index; i++) {
                if (sprites[slotOf(id)].properties == null || sprites[slotOf(id)].propertyCount >= sprites[slotOf(id)].properties.length) {
                    sprites[slotOf(id)].properties = growArray(sprites[slotOf(id)].properties);
                }
                sprites[slotOf(id)].properties[sprites[slotOf(id)].propertyCount] = 0;
                sprites[slotOf(id)].propertyCount++;
            }
        }
        sprites[slotOf(id)].properties[index] = value;
    }

    private static int getProperty(int id, int index) {
        // There is no bounds check. The index must already have been created by setProperty.
        return sprites[slotOf(id)].properties[index];
    }


	/**
	 * When index reaches valueLimit, index + 1 zero entries are appended (growing via growArray
	 * when full). Index then lies below valueCount before the write.
	 */
	private static void setCell(int layer, int index, int value) {
		if (sprites[findNodeIndex(layer)].propertyCount <= index) {
			for (int n = 0; n <= index; n++) {
				if (sprites[findNodeIndex(layer)].properties == null || sprites[findNodeIndex(layer)].propertyCount >= sprites[findNodeIndex(layer)].properties.length) {
					sprites[findNodeIndex(layer)].properties = growArray(sprites[findNodeIndex(layer)].properties);
				}
				sprites[findNodeIndex(layer)].properties[sprites[findNodeIndex(layer)].propertyCount] = 0;
				sprites[findNodeIndex(layer)].propertyCount++;
			}
		}
		sprites[findNodeIndex(layer)].properties[index] = value;
	}

	/**
	 * A missing array or an index at or past valueCount reads as 0.
	 */
	private static int getCell(int layer, int index) {
		if (sprites[findNodeIndex(layer)].properties != null && sprites[findNodeIndex(layer)].propertyCount > index) {
			return sprites[findNodeIndex(layer)].properties[index];
		} else {
			return 0;
		}
	}

    /**
     * Drawn only with flag 1. With flag 0x40 the layer draws pass 0 before its children and pass 1
     * after them. Children run last to first, clipped to the layer box intersected with the
     * current clip. The clip is restored afterwards.
     */
    private static void drawLayer(Sprite layer) {
    	int savedClipX;
    	int savedClipY;
    	int savedClipWidth;
    	int savedClipHeight;
    	int layerX;
    	int layerY;

    	if ((layer.flags & 1) != 0) {

    		savedClipX = clipX;
    		savedClipY = clipY;
    		savedClipWidth = clipWidth;
    		savedClipHeight = clipHeight2;

    		layerX = sumX(layer.id, 0);
    		layerY = sumY(layer.id, 0);
    		if ((layer.flags & 0x40) != 0) {
    			if (layer.type != 0) {
    				drawNode(layer.id, 0, layerX, layerY, layer.width, layer.height);
    			} else {
    				drawMenuItem(layer.id, layer.handlers, 0, layerX, layerY, layer.width, layer.height);
    			}
    		}

    		// The box is one pixel larger than width and height. Example: layer at (10, 20), size
    		// 30x40, clip (0, 0, 25, 100) gives clip (10, 20, 15, 41).
    		int spanWidth = layer.width + 1;
    		int spanHeight = layer.height + 1;
    		int boxWidth = spanWidth;
    		int top = layerY;
    		int left = layerX;
    		int clipLeft = clipX;
    		int clipTop = clipY;
    		int clipRight = clipLeft + clipWidth;
    		int clipBottom = clipTop + clipHeight2;

    		int newLeft = left;
    		int newTop = top;
    		int newRight = left + boxWidth;
    		int newBottom = top + spanHeight;
    		if (left < clipLeft) {
    			newLeft = clipLeft;
    		}

    		if (newRight > clipRight) {
    			newRight = clipRight;
    		}

    		if (top < clipTop) {
    			newTop = clipTop;
    		}

    		if (newBottom > clipBottom) {
    			newBottom = clipBottom;
    		}

    		setClipRect(newLeft, newTop, newRight - newLeft, newBottom - newTop);

    		for (int child = layer.childCount - 1; child >= 0; child--) {
    			drawLayer(sprites[getChildId(layer, child)]);
    		}

    		setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

    		if ((layer.flags & 0x40) != 0) {
    			if (layer.type != 0) {
    				drawNode(layer.id, 1, layerX, layerY, layer.width, layer.height);
    			} else {
    				drawMenuItem(layer.id, layer.handlers, 1, layerX, layerY, layer.width, layer.height);
    			}
    		}
    	}
    }

    private static void translateLayer(int layer, int dx, int dy) {
    	Sprite node = sprites[findNodeIndex(layer)];

    	Sprite alias = node;

    	node.x += dx;
    	alias.y += dy;
    }

    // Removes the first widget whose timeout has run out.
    private static void tickAnimations() {
    	int slot = 0;

    	int layerId = sprites[0].id;

    	// Visits slots 0 to 249 of sprites and removes at most one widget per call.
    	while (slot < 250) {
    		Sprite node;
    		// lastTick -1 means no timeout; -2 expires at once regardless of time.
    		if (!sprites[slot].free && (node = sprites[findNodeIndex(layerId)]).animTarget != -1 && (currentTime - node.animTarget >= node.animFrame || node.animTarget == -2)) {
    			removeWidget(node.id, false);
    			return;
    		}

    		slot++;

    		layerId = sprites[slot % 250].id;
    	}
    }

    /**
     * Children are updated before their parent. A layer counts as moving with an offset of 128 or
     * more on either axis, or in mode 3. The 0x800000 event fires once, on the frame motion stops.
     * State bit 1 remembers the last frame.
     */
    private static void updateLayerTree(Sprite layer) {

    	int childIndex = 0;

    	int childId = (sprites[findNodeIndex(layer.id)].childCount > 0 ? sprites[findNodeIndex(layer.id)].children[0] : -1);

    	while (childIndex < sprites[findNodeIndex(layer.id)].childCount) {

    		updateLayerTree(sprites[findNodeIndex(childId)]);

    		// The modulo keeps the read in range when childIndex reaches childCount; the loop test
    		// then ends.
    		childId = sprites[findNodeIndex(layer.id)].children[++childIndex % sprites[findNodeIndex(layer.id)].childCount];
    	}

    	if (layer.motion != null) {

    		boolean movingX = (getOffsetX(layer.id) < 0 ? -getOffsetX(layer.id) : getOffsetX(layer.id)) < 128 && getMode(layer.id) != 3 ? false : true;

    		boolean movingY = (getOffsetY(layer.id) < 0 ? -getOffsetY(layer.id) : getOffsetY(layer.id)) < 128 && getMode(layer.id) != 3 ? false : true;

    		boolean moving = movingX || movingY;
    		boolean wasMoving = (layer.counter & 1) != 0;

    		if (!moving && wasMoving) {
    			applyFlags(layer.id, 8388608);
    		}

    		layer.counter &= ~1;

    		if (moving) {
    			layer.counter |= 1;
    		}
    	}
    }

    /**
     * Each visit first removes one expired widget, then again after the subtree. A skipped layer
     * skips its whole subtree.
     */
    private static void applyFrameTree(Sprite layer) {
    	tickAnimations();

    	Sprite node;
    	if (layer.free) {
    		return;
    	}
    	int layerId;
    	int lookup = layerId = layer.id;

    	switch ((node = sprites[findNodeIndex(layerId)]).type) {
    	case 1:
    		snapValue(lookup);
    		break;
    	case 2:
    	default:
    		break;
    	case 3:
    		// Type 3 mirrors flagBytes at the index in value 0; -1 means none is bound.
    		if ((lookup = getValue(lookup, 0)) != -1) {
    			setChecked(layerId, flagBytes[lookup] != 0);
    		}
    	}

    	for (int i = 0; i < layer.childCount; i++) {
    		applyFrameTree(sprites[getChildId(layer, i)]);
    	}
    	tickAnimations();
	}

    /**
     * Leaves min x in menuX, min y in menuY, max right edge in menuWidth and max bottom
     * edge in menuHeight. With no children they stay at MAX_VALUE and MIN_VALUE.
     */
    private static void computeChildBounds(int layer) {

    	menuX = Integer.MAX_VALUE;
    	menuY = Integer.MAX_VALUE;
    	menuWidth = Integer.MIN_VALUE;
    	menuHeight = Integer.MIN_VALUE;

    	Sprite parent = sprites[findNodeIndex(layer)];

    	for (int i = 0; i < parent.childCount; i++) {

    		Sprite child = sprites[findNodeIndex(parent.children[i])];

    		if (menuX > child.x) {
    			menuX = child.x;
    		}

    		if (menuY > child.y) {
    			menuY = child.y;
    		}

    		if (menuWidth < child.x + child.width) {
    			menuWidth = child.x + child.width;
    		}

    		if (menuHeight < child.y + child.height) {
    			menuHeight = child.y + child.height;
    		}
    	}
    }

    private static int createLayer(int parentId, int slot, int x, int y, int w, int h, boolean flag) {

    	Sprite node = allocWidget(parentId, slot);

    	node.x = x;
    	node.y = y;
    	node.width = w;
    	node.height = h;
    	// Flag 0x40 makes drawLayer call the draw hooks for this layer.
    	node.flags |= 0x40;

    	return node.id;
    }

    private static int createNamedLayer(int parentId, int slot, String label, int x, int y, int w, int h) {
    	int id = createLayer(parentId, slot, x, y, w, h, true);
    	setLabel(id, label);
    	addFlag(id, 128);

    	return id;
    }

    private static boolean isImageLayer(int layer) {
    	int mode;
    	return (mode = getMode(layer)) == 5 || mode == 4;
    }

    private static boolean isValidLayer(int layer) {
    	// findNodeIndex gives -1 for an unknown id.
    	return findNodeIndex(layer) != -1;
    }

    private static void setLayerProperty(int layer, int index, int value) {

    	// The 0x8000 bit marks a value given in whole units; it is stored shifted into 8.8 fixed point.
    	if ((index & 0x8000) != 0) {

    		index &= ~0x8000;

    		value <<= 8;
    	}

    	// initLayout runs first so props exists before the write.
    	initLayout(sprites[findNodeIndex(layer)]);

    	sprites[findNodeIndex(layer)].motion[index] = value;
    }

    /**
     * Returns the 8.8 push that brings value back inside [low, high], given in whole units; 0 when
     * inside. Integer.MIN_VALUE or MAX_VALUE turns a side off, and the upper check wins if both
     * apply. Example: low = 10, value = 2000 gives 2560 - 2000 = 560.
     */
    private static int clampOffsetX(Sprite layer, int value) {

    	int offset = 0;

    	if (layer.motion != null) {

    		int low = layer.motion[11];
    		int high = layer.motion[10];

    		if (value < low << 8 && low != Integer.MIN_VALUE) {
    			offset = (low << 8) - value;
    		}

    		if (value > high << 8 && high != Integer.MAX_VALUE) {
    			offset = (high << 8) - value;
    		}
    	}

    	return offset;
    }

    private static int clampOffsetY(Sprite layer, int value) {
    	int offset = 0;

    	if (layer.motion != null) {

    		int low = layer.motion[9];
    		int high = layer.motion[8];

    		if (value < low << 8 && low != Integer.MIN_VALUE) {
    			offset = (low << 8) - value;
    		}

    		if (value > high << 8 && high != Integer.MAX_VALUE) {
    			offset = (high << 8) - value;
    		}
    	}

    	return offset;
    }

    /**
     * Integer.MIN_VALUE leaves an axis unchanged. Position and previous position become equal, so
     * velocity is zero, and any pending target on that axis is dropped. props must already exist.
     */
    private static void setPositionAndClamp(int layer, int x, int y) {

    	Sprite node = sprites[findNodeIndex(layer)];

    	if (x != Integer.MIN_VALUE) {

    		if (x < node.motion[9]) {
    			x = node.motion[9];
    		}

    		if (x > node.motion[8]) {
    			x = node.motion[8];
    		}

    		node.motion[0] = x << 8;
    		node.motion[2] = node.motion[0];
    		node.motion[28] = Integer.MIN_VALUE;
    	}

    	if (y != Integer.MIN_VALUE) {

    		if (y < node.motion[11]) {
    			y = node.motion[11];
    		}

    		if (y > node.motion[10]) {
    			y = node.motion[10];
    		}

    		node.motion[1] = y << 8;
    		node.motion[3] = node.motion[1];
    		node.motion[29] = Integer.MIN_VALUE;
    	}
    }

    /**
     * Stores a clamped 8.8 target that updateLayerMotion pulls toward; Integer.MIN_VALUE leaves an
     * axis alone.
     */
    private static void setTargetPosition(int layer, int x, int y) {

    	Sprite node = sprites[findNodeIndex(layer)];

    	if (x != Integer.MIN_VALUE) {

    		if (x < node.motion[9]) {
    			x = node.motion[9];
    		}

    		if (x > node.motion[8]) {
    			x = node.motion[8];
    		}

    		node.motion[28] = x << 8;
    	}

    	if (y != Integer.MIN_VALUE) {

    		if (y < node.motion[11]) {
    			y = node.motion[11];
    		}

    		if (y > node.motion[10]) {
    			y = node.motion[10];
    		}

    		node.motion[29] = y << 8;
    	}
    }

    // Steps the 8.8 fixed-point motion of a layer (pull, bounds, snapping, target, friction), then of its children.
    private static void updateLayerMotion(Sprite layer) {

    	if (layer.motion != null) {

    		int posX = layer.motion[0];
    		int posY = layer.motion[1];
    		int pullX = layer.motion[6];
    		int pullY = layer.motion[7];
    		int restX = layer.motion[4];
    		int restY = layer.motion[5];
    		int minX = layer.motion[9];
    		int maxX = layer.motion[8];

    		int minY = layer.motion[11];
    		int maxY = layer.motion[10];

    		int prevX = layer.motion[2];
    		int prevY = layer.motion[3];

    		int targetX = layer.motion[28];
    		int targetY = layer.motion[29];

    		int pullWeightX = layer.motion[12];
    		int pullWeightY = layer.motion[13];

    		int boundWeightX = layer.motion[14];
    		int boundWeightY = layer.motion[15];
    		int stepX = layer.motion[16];
    		int stepY = layer.motion[17];

    		int frictionScale = layer.motion[18];
    		int followWeightX = layer.motion[22];
    		int followWeightY = layer.motion[23];
    		int snappedIndex = layer.motion[27];

    		int homeX = layer.motion[30] << 8;
    		int homeY = layer.motion[31] << 8;

    		int clampYEnabled = (layer.flags & 0x200) != 0 ? 1 : 0;
    		int clampXEnabled = (layer.flags & 0x100) != 0 ? 1 : 0;

    		int startX = posX;
    		int startY = posY;

    		int pullDeltaX = pullX - restX;
    		int pullDeltaY = pullY - restY;
    		int boundOffsetX = clampOffsetY(layer, posX);
    		int boundOffsetY = clampOffsetX(layer, posY);
    		if (clampYEnabled == 0) {
    			boundOffsetY = 0;
    		}

    		if (clampXEnabled == 0) {
    			boundOffsetX = 0;
    		}

    		// Velocity is implicit: this frame's position minus the previous one (props[2],
    		// props[3]), both in 8.8 fixed point.
    		int velocityX = posX - prevX;
    		int velocityY = posY - prevY;
    		long boundForceY = boundWeightY * boundOffsetY;
    		long pullForceY = pullWeightY * pullDeltaY;
    		long boundForceX = boundWeightX * boundOffsetX;
    		long pullForceX = pullWeightX * pullDeltaX;

    		int snapMode;
    		int snapping = (snapMode = layer.motion[21]) != 0 ? 1 : 0;
    		int snapDeltaX = 0;
    		int snapDeltaY = 0;
    		if (snapping != 0) {
    			int snapY = layer.motion[26];
    			int snapX = layer.motion[25];
    			// Stopping distance from the speed after one more frame of braking by step: (v -
    			// step)^2 / step / 2. Example: v = 1024 (4 px per frame), step = 256 gives
    			// 768*768/256 >> 1 = 1152 (4.5 px). stepX and stepY must be nonzero while snapping
    			// is on.
    			long overshootX = velocityX - (long) (velocityX == 0 ? 0 : velocityX < 0 ? -1 : 1) * stepX;
    			long overshootY = velocityY - (long) (velocityY == 0 ? 0 : velocityY < 0 ? -1 : 1) * stepY;
    			long brakeX = (velocityX == 0 ? 0 : velocityX < 0 ? -1 : 1) * (overshootX * overshootX / stepX) >> 1;
    			long brakeY = (velocityY == 0 ? 0 : velocityY < 0 ? -1 : 1) * (overshootY * overshootY / stepY) >> 1;
    			int nudgeX = 0;
    			int nudgeY = 0;

    			// props[32] and props[33] bias the snap lookup by whole units toward the home
    			// point props[30], props[31].
    			if (posX - homeX > 0) {
    				nudgeX = -layer.motion[32] << 8;
    			}

    			if (posX - homeX < 0) {
    				nudgeX = layer.motion[32] << 8;
    			}

    			if (posY - homeY > 0) {
    				nudgeY = -layer.motion[33] << 8;
    			}

    			if (posY - homeY < 0) {
    				nudgeY = layer.motion[33] << 8;
    			}

    			if (snapMode == 1) {
    				int aimX = (snapX << 8) - (int) brakeX;
    				int aimY = (snapY << 8) - (int) brakeY;
    				int alignFlags = layer.motion[24];
    				int aimedId = findNearest(layer.id, nudgeX + aimX >> 8, nudgeY + aimY >> 8, alignFlags);
    				int nearId = findNearest(layer.id, (nudgeX >> 8) + snapX, (nudgeY >> 8) + snapY, alignFlags);
    				// Snaps only when the child nearest the predicted stop equals the child
    				// nearest the current point, so a fast fling does not lock onto a passing
    				// child.
    				if (aimedId != -1 && nearId != -1 && aimedId == nearId) {
    					Sprite anchor = sprites[findNodeIndex(aimedId)];
    					// setTileIndex and the 65536 event fire once per change of snapped child,
    					// not every frame.
    					if (snappedIndex != nearId) {
    						setTileIndex(0, aimedId);
    						layer.motion[27] = aimedId;
    						applyFlags(layer.id, 65536);
    						snappedIndex = nearId;
    					}

    					if (layer.state == 0 || layer.state == 1) {
    						int alignedX = anchor.x + (posX >> 8);
    						int alignedY = anchor.y + (posY >> 8);
    						if ((alignFlags & 1) != 0) {
    							alignedX += anchor.width >> 1;
    						}

    						if ((alignFlags & 8) != 0) {
    							alignedX += anchor.width;
    						}

    						if ((alignFlags & 2) != 0) {
    							alignedY += anchor.height >> 1;
    						}

    						if ((alignFlags & 0x20) != 0) {
    							alignedY += anchor.height;
    						}

    						snapDeltaX = snapX - alignedX << 8;
    						snapDeltaY = snapY - alignedY << 8;
    					}
    				}
    			}

    			if (snapMode == 2 || snapMode == 3) {

    				int gridSize = layer.motion[24];

    				if (snapMode == 2) {

    					// Grid snap along x: snappedAhead uses the predicted stop and snappedNow
    					// the current position. The pull toward the grid line starts only when
    					// both agree, so a moving layer is not dragged back mid-flight.
    					int snappedAhead = snapToGrid(nudgeX + posX + (int) brakeX, gridSize);

    					int snappedNow = snapToGrid(nudgeX + posX, gridSize);

    					if (snappedAhead >> 8 < minX) {
    						snappedAhead = minX << 8;
    					}

    					if (snappedNow >> 8 < minX) {
    						snappedNow = minX << 8;
    					}

    					if (snappedAhead >> 8 > maxX) {
    						snappedAhead = maxX << 8;
    					}

    					if (snappedNow >> 8 > maxX) {
    						snappedNow = maxX << 8;
    					}

    					if (snappedIndex != snappedAhead >> 8) {
    						setTileIndex(0, snappedAhead / gridSize);
    						applyFlags(layer.id, 65536);
    						snappedIndex = snappedAhead >> 8;
    					}

    					if (snappedAhead == snappedNow && (layer.state == 0 || layer.state == 1)) {
    						snapDeltaX = snappedAhead - posX;
    					}
    				}

    				if (snapMode == 3) {
    					int snappedAhead = snapToGrid(nudgeY + posY + (int) brakeY, gridSize);
    					int snappedNow = snapToGrid(nudgeY + posY, gridSize);

    					if (snappedAhead >> 8 < minY) {
    						snappedAhead = minY << 8;
    					}

    					if (snappedNow >> 8 < minY) {
    						snappedNow = minY << 8;
    					}

    					if (snappedAhead >> 8 > maxY) {
    						snappedAhead = maxY << 8;
    					}

    					if (snappedNow >> 8 > maxY) {
    						snappedNow = maxY << 8;
    					}

    					if (snappedIndex != snappedAhead >> 8) {
    						setTileIndex(0, snappedAhead / gridSize);
    						applyFlags(layer.id, 65536);
    						snappedIndex = snappedAhead >> 8;
    					}

    					if (snappedAhead == snappedNow && (layer.state == 0 || layer.state == 1)) {
    						snapDeltaY = snappedAhead - posY;
    					}
    				}
    			}
    		}

    		int targetDeltaX = 0;
    		int targetDeltaY = 0;

    		// A target clears once its delta shifted by 8 is 0 (delta 0..255). The force below
    		// still uses this frame's delta.
    		if (targetX != Integer.MIN_VALUE && (targetDeltaX = targetX - posX) >> 8 == 0) {
    			layer.motion[28] = Integer.MIN_VALUE;
    		}

    		if (targetY != Integer.MIN_VALUE && (targetDeltaY = targetY - posY) >> 8 == 0) {
    			layer.motion[29] = Integer.MIN_VALUE;
    		}

    		// An active target overrides snapping on that axis.
    		if (targetDeltaX != 0) {
    			snapDeltaX = 0;
    		}

    		if (targetDeltaY != 0) {
    			snapDeltaY = 0;
    		}

    		long snapForceX = followWeightX * snapDeltaX;
    		long snapForceY = followWeightY * snapDeltaY;
    		long targetForceX = followWeightX * targetDeltaX;
    		long targetForceY = followWeightY * targetDeltaY;

    		int accelX = (int) (pullForceX + boundForceX + snapForceX + targetForceX >> 8);
    		int accelY = (int) (pullForceY + boundForceY + snapForceY + targetForceY >> 8);
    		// Per-frame change in velocity is capped at 35 times props[19] or props[20].
    		int speedLimitX = 35 * layer.motion[19];
    		int speedLimitY = 35 * layer.motion[20];
    		int deltaVX = accelX < -speedLimitX ? -speedLimitX : accelX > speedLimitX ? speedLimitX : accelX;
    		int deltaVY = accelY < -speedLimitY ? -speedLimitY : accelY > speedLimitY ? speedLimitY : accelY;
    		int newVelX = velocityX + deltaVX;
    		int newVelY = velocityY + deltaVY;
    		int frictionX = stepX;
    		int frictionY = stepY;
    		// Friction is multiplied by frictionScale while the layer is outside its bounds or
    		// being pulled.
    		if (boundOffsetX != 0 || pullDeltaX != 0) {
    			frictionX = stepX * frictionScale;
    		}

    		if (boundOffsetY != 0 || pullDeltaY != 0) {
    			frictionY = stepY * frictionScale;
    		}

    		int dragX = frictionX * -(newVelX == 0 ? 0 : newVelX < 0 ? -1 : 1);
    		int dragY = frictionY * -(newVelY == 0 ? 0 : newVelY < 0 ? -1 : 1);
    		// Drag may stop the layer but never reverse its direction.
    		if ((dragX < 0 ? -dragX : dragX) > (newVelX < 0 ? -newVelX : newVelX)) {
    			dragX = -newVelX;
    		}

    		if ((dragY < 0 ? -dragY : dragY) > (newVelY < 0 ? -newVelY : newVelY)) {
    			dragY = -newVelY;
    		}

    		int dampedX = newVelX + dragX;
    		int dampedY = newVelY + dragY;

    		// Weighted mean of the vertical forces; used to cap the speed when it points the same way.
    		int averageY = (int) ((targetForceY + snapForceY + boundForceY + pullForceY)
    				/ ((boundOffsetY != 0 ? boundWeightY : 0) + pullWeightY + (snapDeltaY != 0 ? followWeightY : 0) + (targetDeltaY != 0 ? followWeightY : 0)));
    		int magnitudeY;
    		if (deltaVY != 0
    				&& (dampedY + (deltaVY >> 1) == 0 ? 0 : dampedY + (deltaVY >> 1) < 0 ? -1 : 1) == (averageY == 0 ? 0 : averageY < 0 ? -1 : 1)
    				&& (averageY < 0 ? -averageY : averageY) < (dampedY + (deltaVY >> 1) < 0 ? -(dampedY + (deltaVY >> 1)) : dampedY + (deltaVY >> 1))
    				&& (magnitudeY = dampedY + (deltaVY >> 1) < 0 ? -(dampedY + (deltaVY >> 1)) : dampedY + (deltaVY >> 1)) > 0) {
    			deltaVY = (int) (((long) (int) ((long) (averageY < 0 ? -averageY : averageY) * deltaVY >> 8) << 8) / magnitudeY) >> 1;
    			dampedY = (int) (((long) (int) ((long) (averageY < 0 ? -averageY : averageY) * dampedY >> 8) << 8) / magnitudeY) >> 1;
    		}

    		int averageX = (int) ((targetForceX + snapForceX + boundForceX + pullForceX)
    				/ ((boundOffsetX != 0 ? boundWeightX : 0) + pullWeightX + (snapDeltaX != 0 ? followWeightX : 0) + (targetDeltaX != 0 ? followWeightX : 0)));
    		int magnitudeX;
    		if (deltaVX != 0
    				&& (dampedX + (deltaVX >> 1) == 0 ? 0 : dampedX + (deltaVX >> 1) < 0 ? -1 : 1) == (averageX == 0 ? 0 : averageX < 0 ? -1 : 1)
    				&& (averageX < 0 ? -averageX : averageX) < (dampedX + (deltaVX >> 1) < 0 ? -(dampedX + (deltaVX >> 1)) : dampedX + (deltaVX >> 1))
    				&& (magnitudeX = dampedX + (deltaVX >> 1) < 0 ? -(dampedX + (deltaVX >> 1)) : dampedX + (deltaVX >> 1)) > 0) {
    			deltaVX = (int) (((long) (int) ((long) (averageX < 0 ? -averageX : averageX) * deltaVX >> 8) << 8) / magnitudeX) >> 1;
    			dampedX = (int) (((long) (int) ((long) (averageX < 0 ? -averageX : averageX) * dampedX >> 8) << 8) / magnitudeX) >> 1;
    		}

    		int limitedX = dampedX < -speedLimitX ? -speedLimitX : dampedX > speedLimitX ? speedLimitX : dampedX;
    		int limitedY = dampedY < -speedLimitY ? -speedLimitY : dampedY > speedLimitY ? speedLimitY : dampedY;
    		// Adds half this frame's acceleration, i.e. the average of the old and new speed.
    		int moveX = limitedX + (deltaVX >> 1);
    		int moveY = limitedY + (deltaVY >> 1);

    		// props[34] and props[35] hold this frame's move; updateLayerTree treats 128 (half a
    		// unit) or more as moving.
    		layer.motion[34] = moveX;
    		layer.motion[35] = moveY;

    		int nextX = posX + moveX;
    		int nextY = posY + moveY;

    		// The start position becomes the previous position, so next frame's velocity equals
    		// this move.
    		layer.motion[2] = startX;
    		layer.motion[3] = startY;
    		layer.motion[6] = pullX;
    		layer.motion[7] = pullY;

    		layer.motion[0] = nextX;

    		layer.motion[1] = nextY;

    		layer.motion[27] = snappedIndex;
    	}

    	for (int i = 0; i < layer.childCount; i++) {
    		updateLayerMotion(sprites[getChildId(layer, i)]);
    	}
    }

    private static int getOffsetX(int layer) {
    	return sprites[findNodeIndex(layer)].motion[34];
    }

    private static int getOffsetY(int layer) {
    	return sprites[findNodeIndex(layer)].motion[35];
    }

    private static void toggleRenderMode(int value) {
    	// Acts only when entering mode 1. A actionCount of -1 means no saved focus, so focus goes to
    	// 0.
    	if (1 != pendingRow) {

    		int previous = pendingRow;

    		pendingRow = 1;

    		if (actionCount != -1) {
    			setFocus(actionCount);
    		} else {
    			setFocus(0);
    		}

    		if (previous == 1) {
    			setFocus(-1);
    		}
    	}
    }

    private static void setTileIndex(int slot, int tile) {
    	actionIds[slot] = tile;
    }


  private static void applyFlags(int index, int a)
  {
    if (!animating2)
      return;

    if (index == -1)
      return;

    Sprite sprite = sprites[findNodeIndex(index)];

    // events the node does not handle go to its parent
    if ((a & sprite.renderFlags) == 0)
    {
      applyFlags(sprite.parent, a);
      return;
    }

    int b = a;
    int c = 0;

    // Bit k of the event mask stamps eventTimes[k] with the current time; only the low 24 bits are
    // recorded.
    for (int d = 0; d < 24; d++) {
      if ((b & 1) == 1) {
        sprite.eventData[c] = currentTime;
      }
      c++;
      b >>= 1;
    }

    if (a == 128)
      sprite.motion[30] = centerX(index);

    if (a == 4096)
      sprite.motion[31] = centerY(index);

    int d = a;
    int e = index;
    if (d == 131072)
    {
      for (int f = 0; f < effectCount; f++) {
        if (particles[f].nodeId == e) {
          // Remove from the effect list by index
          int g = f;

          effectCount -= 1;

          for (int h = g; h < effectCount; h += 1) {
            particles[h].keyMask = particles[h + 1].keyMask;
            particles[h].nodeId = particles[h + 1].nodeId;
            particles[h].actionType = particles[h + 1].actionType;
            particles[h].activeAfter = particles[h + 1].activeAfter;
          }

          // Re-check the same slot, since the entries after it were just shifted down; otherwise
          // two adjacent entries for this node would leave one behind.
          f--;
        }
      }
    }

    if (sprite.type != 0)
    {
      Sprite i = null;
      int j = 0;

      switch ((i = sprites[findNodeIndex(e)]).type) {
        case 1:
        {
          int k = d;
          int f = e;
          j = getMode(e);

          if (k == 4194304)
          {
            int l = getValue(f, 0);
            byte m = (byte) getValue(f, 3);

            if (l >= 0)
            {
              flagBytes[l] = m;

              toggleMusic(l);
            }
          }

          if ((k == 65536 && j != 3) || k == 256 || k == 8192)
          {
            snapValue(f);
          }

          if (k == 2097152)
          {
            int n = actionIds[0];
            int o = actionIds[1];

            boolean p = getValue(f, 4) != 0;

            boolean q = false;
            boolean r = false;

            // Swipe along one axis only: the other axis' delta must be strictly smaller, so a
            // diagonal with equal deltas moves nothing.
            if (p) {
              int t = n < 0 ? -n : n;
              int u = o < 0 ? -o : o;

              if (t < u) {
                if (o < 0) {
                  q = true;
                }
                if (o > 0) {
                  r = true;
                }
              }
            } else {
              int s = n < 0 ? -n : n;
              int v = o < 0 ? -o : o;

              if (s > v) {
                if (n > 0) {
                  q = true;
                }
                if (n < 0) {
                  r = true;
                }
              }
            }

            int w = getValue(f, 5);

            if (q) {
              int x = clampedOffset(f);
              applyOffset(f, x + w);
            }

            if (r) {
              int y = clampedOffset(f);
              applyOffset(f, y - w);
            }
          }

          break;
        }
        case 3:
        {
          int k = d;
          int f = e;

          if (k == 64) {
            boolean z = isChecked(f);
            setChecked(f, !z);
          }

          break;
        }
        default:
          break;
      }
    }

    handleInput(sprite.handlers, a);
  }

  private static boolean processInput(int a, boolean b)
  {
    int c = actionCount;
    int d = pendingRow;

    toggleRenderMode(1);

    actionIds[0] = a;
    // Pressed keys post event bit 1 to the focused node, other key events bit 2.
    applyFlags(actionCount, b ? 1 : 2);

    int e = 0;

    if (d == 1)
    {
      int f = 0;

      if (b) {
        boolean found = false;
        int h;
        int i = 0;

        // Pass i fires the i-th matching effect that is past its activeAfter time; the loop ends
        // on the first pass that finds no i-th match, so every matching effect fires once.
        do {
          h = -1;
          int j = 0;

          // Go through effect list
          for (int k = 0; k < effectCount; k++) {
            if (keyMatches(a, particles[k].keyMask) && isValidLayer(particles[k].nodeId)) {
              if (currentTime > particles[k].activeAfter) {
                if (j == i)
                {
                  int m = particles[k].nodeId;
                  int n = particles[k].actionType;

                  if (!isImageLayer(m)) {
                    int iter = m;

                    switch (n) {
                      case 0:
                        if (pendingRow == 1) {
                          selectNode(iter);
                        }
                        break;
                      case 1:
                      {
                        int o = getW(iter) >> 1;
                        actionIds[2] = o;
                        int p = getH(iter) >> 1;
                        actionIds[3] = p;
                        applyFlags(iter, 64);
                        break;
                      }
                      default:
                        break;
                    }
                  }

                  h = particles[k].nodeId;
                }

                j++;
              }
            }
          }

          if (h != -1)
          {
            found = true;
            if (isValidLayer(h) && (sprites[findNodeIndex(h)].flags & 0x400) == 0) {
              f = 2;
            } else {
              f = 3;
            }
          }

          i++;
        } while (h != -1);

        if (!found) // no effect took the key
        {
          boolean q = false;
          int r = actionCount;

          if (keyMatches(a, 131074)) {
            moveFocusByVector(0, 1);
            q = true;
          }
          else if (keyMatches(a, 131072)) {
            moveFocusByVector(0, -1);
            q = true;
          }
          else if (keyMatches(a, 131076)) {
            moveFocusByVector(-1, 0);
            q = true;
          }
          else if (keyMatches(a, 131078)) {
            moveFocusByVector(1, 0);
            q = true;
          }
          else if (keyMatches(a, 196632)) {
            applyFlags(actionCount, 64);
          }

          if (q && r != actionCount)
          {
            int s = r;

            boolean t = (sprites[findNodeIndex(s)].flags & 0x400) != 0;
            boolean u = (sprites[findNodeIndex(actionCount)].flags & 0x400) != 0;

            if (t && u) {
              f = 3;
            } else {
              f = 1;
            }
          }
        }
      }

      e = f;
    }

    boolean v = false;

    if (c != -1 && isValidLayer(c)) {
      v = (sprites[findNodeIndex(c)].flags & 0x400) != 0;
    }

    tickAnimations();

    boolean g;
    // Refuses the key when an effect node took it with flag 0x400 set or the node focused before
    // the call had 0x400, except that a plain focus move (e == 1) is always accepted.
    return g = (e != 3 && !v) || e == 1;
  }

  private static void updateOffsets(int a, int b)
  {
    computeChildBounds(a);
    int c = getH(a);
    int d = getW(a);

    int e = -menuY;
    int f = c - menuHeight;

    int g = -menuX;
    int h = d - menuWidth;

    if (g <= 0) {
      g = 0;
    }
    // Offsets 8 and 10 are kept at or above zero and 9 and 11 at or below zero.
    if (e <= 0) {
      e = 0;
    }
    if (h >= 0) {
      h = 0;
    }
    if (f >= 0) {
      f = 0;
    }

    int i = g;
    int j = e;
    int k = h;
    int l = f;

    Sprite sprite = sprites[findNodeIndex(a)];

    initLayout(sprite);

    sprite.motion[8] = i;
    sprite.motion[10] = j;
    sprite.motion[9] = k;
    sprite.motion[11] = l;
  }

  private static boolean isAnimating()
  {
    if ((aiCount + animDuration) > currentTime)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private static void startAnimation(int a, int b)
  {
    animFrame2 = cameraX;
    aiCount = currentTime;
    stepTotal = b;
    animDuration = a;
    // A new eased move stops any glide still running.
    markerCount = 0;
  }

  private static void addVelocity(int a)
  {
    // Adds to the glide speed and cancels any remaining eased move.
    markerCount += a;
    stepTotal = 0;
  }

  private static void clampScroll() {
    if (cameraX < 0) {
      cameraX = 0;
      return;
    }

    // cameraX is in 1/1024 pixel; it stays between 0 and the top of the last scroll line, with
    // only the lower bound applied when there are no lines.
    if (lineCount > 0 && cameraX > (comboCosts[lineCount - 1] << 10)) {
      cameraX = (comboCosts[lineCount - 1] << 10);
    }
  }

  private static void stepScroll()
  {
    if (currentSceneName == null)
    {
      return;
    }

    if ((aiCount + animDuration) > currentTime && animDuration != 0) // within time
    {
      // eased move from animFrame2 by stepTotal over animDuration
      int a;
      int b;
      int c;
      int d;

      // Eased move from animFrame2 over animDuration, slow at both ends: with duration 250 (half
      // 125), elapsed 0 gives g=0, elapsed 62 gives b=-63, d=62, e=3844/125=30, f=-95, g=30,
      // elapsed 125 gives g=125, and g reaches 250 at the end.
      b = (a = currentTime - aiCount) - (animDuration >> 1);
      c = b < 0 ? -b : b;

      int e = (d = (animDuration >> 1) - c) * d / (animDuration >> 1);

      int f = (animDuration >> 1) - e;

      if (b < 0)
      {
        f = -f;
      }

      int g = f + (animDuration >> 1);

      cameraX = animFrame2 + g * stepTotal / animDuration;
    }
    else
    {
      if (markerCount != 0)
      {
        fracTime += frameDelta;

        // Steps of 10 units keep the decay rate independent of how much time passed between calls;
        // the remainder stays in fracTime.
        while (fracTime > 10)
        {
          animFrame2 = cameraX += markerCount;

          // Momentum decays by 920/1024 per 10-unit step, e.g. 100 becomes 89; steps strictly
          // between -10 and 10 stop the glide, so it always ends.
          if ((markerCount = markerCount * 920 >> 10) > -10 && markerCount < 10) {
            markerCount = 0;
          }

          clampScroll();

          fracTime -= 10;
        }
      } else {
        cameraX = animFrame2 + stepTotal;
      }

      clampScroll();

      for (int f = 0; f < lineCount; f++)
      {
        // Needs comboCosts[f + 1], which layout always writes for f below lineCount.
        if (comboCosts[f] <= cameraX >> 10 && comboCosts[f + 1] > cameraX >> 10) {
          currentLine = f; // first visible line
          return;
        }
      }
    }
  }

  private static void setFocus(int a, boolean b) {
    if (b) {
      nextState = a;
    }
    currentFocus = a;
  }

  private static void layoutText(int a, int b, String string, int f, int g, boolean i, boolean j)
  {
    currentLine = 0;
    lineCountTotal = 0;

    cameraX = 0;
    startAnimation(0, 0);

    int lastFlush = (int) System.currentTimeMillis();

    textComplete = false;

    if (i) {
      dialogX2 = a;
      dialogY = b;
      dialogW = f;
      dialogH = g;
      currentSceneKey = string;
      dialogActive = j;
    }

    currentX = a;
    currentSceneName = null;
    currentSceneName = string;

    wrapWidth = g;

    runCount = 0;
    lineCount = 0;

    maxLineWidth = 0;
    pendingLine = -1;

    // each word run takes 6 shorts: start, length, x, y, width, height;
    // negative entries are font or color markers
    int run = 0;
    int pos = 0;
    int y = 0;
    int fontHeight = getFontHeight(b);
    int spaceWidth = measureText(b, " ");
    int maxHeight = 0;
    int align = j ? 2 : 0;

    comboCosts[0] = 0;
    int line = 1;
    int x = 0;
    int right = f;
    int wordWidth = 0;
    int centeredRun = 0;
    boolean alignChanged = false;
    int alignedRun = 0;
    int segmentStart = 0;
    int segmentEnd = 0;
    int nextAlign = align;

    int length = string.length();

    while (pos < length) { // iterate through the text input
      // keep the screen responsive while laying out long texts
      if ((!paused2 || !ended && paused2) && (int) (System.currentTimeMillis() - lastFlush) > 250) {
        isRunning = true;
        flushFrame();
        lastFlush = (int) System.currentTimeMillis();
      }

      char ch = string.charAt(pos);
      pos++;

      boolean lineEnd = false;
      boolean newline = false;

      switch (ch) {
        case 10: // newline
          lineEnd = true;
          newline = true;
          break;
        case 19:
        case 27:
        {
          int X = 0;
          // The number after the marker is read as decimal digits up to ':'; a missing ':' runs
          // past the end of the string.
          for (; string.charAt(pos) != ':'; pos++) {
            X = X * 10 + (string.charAt(pos) - 48);
          }
          pos++;
          if (ch == 27) {
            // color change marker
            glyphRuns[run++] = (short) -(X + 1 + 16383);
            break;
          }
          // font change marker
          glyphRuns[run++] = (short) -(X + 1);

          b = 1024;
          spaceWidth = measureText(1024, " ");
          fontHeight = getFontHeight(1024);
          if (x == segmentStart) {
            maxHeight = fontHeight;
          }
          break;
        }
        case 20:
        case 21:
        case 22: // alignment change
          alignChanged = true;
          nextAlign = ch - 20;

          if (j && align == 1 && nextAlign == 0 && x > segmentStart) {
            lineEnd = true;
          }
          if (align == 2 && nextAlign != 2 && x > segmentStart) {
            lineEnd = true;
          }
          break;
        case ' ':
          if (x > segmentStart) {
            x += spaceWidth;
          }

          while (pos < length && string.charAt(pos) == ' ') {
            pos++;
          }
          break;
        default:
        {
          pos--;
          int start = pos;
          int lastFit = -1;
          int avail = right - x;
          boolean breakAfter = false;

          for (; pos <= length; pos++) {
            int c = pos == length ? -1 : (int) string.charAt(pos);

            if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
              int width = measureText(b, string.substring(start, pos));

              if (width > avail) // overflowed
              {
                if (lastFit >= 0)
                {
                  pos = lastFit;

                  if (c == 32 && width - wordWidth < f)
                  {
                    breakAfter = true;
                  }
                  break;
                }

                // Nothing fitted yet on a partly used line and the word fits a full line: wrap the
                // whole word instead of splitting it.
                if (avail < f && width < f)
                {
                  pos = start;
                  lineEnd = true;
                  break;
                }

                // the word alone is wider than the line: split it
                pos = start + 1;

                int fit;
                int prev = fit = measureText(b, string.substring(start, pos));

                for (; fit < avail; fit = measureText(b, string.substring(start, pos)))
                {
                  pos++;
                  prev = fit;
                }

                wordWidth = prev;
                // When not even one character fits, the line is broken if that character fits a
                // fresh line; otherwise it is placed anyway so the loop always advances.
                if (start == --pos)
                {
                  if (fit < f)
                  {
                    lineEnd = true;
                    break;
                  }

                  pos++;
                  wordWidth = measureText(b, string.substring(start, pos));
                }
                break;
              }

              lastFit = pos;
              wordWidth = width;
              if (c != 32)
              {
                // A run ending at a non-space delimiter drops trailing spaces from its width.
                while (string.charAt(pos - 1) == ' ')
                {
                  pos--;
                }

                wordWidth = pos > start ? measureText(b, string.substring(start, pos)) : 0;
                break;
              }
            }
          }

          if (!lineEnd)
          {
            int startX = x;
            segmentEnd = x += wordWidth;
            glyphRuns[run++] = (short) start;
            glyphRuns[run++] = (short) (pos - start);
            glyphRuns[run++] = (short) startX;
            glyphRuns[run++] = (short) y;
            glyphRuns[run++] = (short) wordWidth;
            glyphRuns[run++] = (short) fontHeight;

            if (breakAfter)
            {
              lineEnd = true;
            }

            if (maxHeight < fontHeight)
            {
              maxHeight = fontHeight;
            }
          }

          break;
        }
      }

      if (pos == length) {
        lineEnd = true;
      }

      if (alignChanged || lineEnd) {
        if (maxLineWidth < x) {
          maxLineWidth = x;
        }
        // Align 1 shifts runs by the full free space, align 2 by half of it rounded up, e.g. 31
        // free pixels move runs by 16.
        if (align != 0) {
          int shift = right - segmentEnd;
          if (align == 2)
          {
            shift = (shift + 1) / 2;
          }
          while (alignedRun < run)
          {
            if (glyphRuns[alignedRun] >= 0)
            {
              glyphRuns[alignedRun + 2] += shift;
              alignedRun += 6;
            }
            else
            {
              alignedRun++;
            }
          }
          if (align == 1)
          {
            maxLineWidth = right;
            x = segmentStart;
            right = segmentStart + shift;
          }
          else if (nextAlign == 1)
          {
            x = segmentEnd;
          }
          else
          {
            x = segmentStart;
            right -= segmentEnd;
          }
        } else {
          alignedRun = run;
        }

        segmentStart = x;

        alignChanged = false;
        align = nextAlign;
      }

      if (lineEnd) {
        // center the runs of the finished line vertically
        while (centeredRun < run) {
          if (glyphRuns[centeredRun] >= 0) {
            glyphRuns[centeredRun + 3] += (maxHeight - glyphRuns[centeredRun + 5]) / 2;
            centeredRun += 6;
          } else {
            centeredRun++;
          }
        }

        y += maxHeight;
        maxHeight = fontHeight;
        x = 0;
        right = f;
        segmentStart = 0;
        segmentEnd = 0;

        // comboCosts[n] holds the top of line n in pixels; with glyphRuns of 1320 shorts the text
        // must stay within 220 rows and 1320 run entries, as neither is bounds-checked.
        comboCosts[line] = (short) y;
        line++;
      }
    }

    contentHeight = y;
    runCount = run;
    lineCountTotal = line;

    // Walks back from the end to find the first line whose top leaves no more than g of text below
    // it; with line tops 0,10,20,30 and end 40, g=25 gives lineCount=3, so scrolling stops at top
    // 20.
    while (line > 1) {
      line--;

      if ((comboCosts[lineCountTotal - 1] - comboCosts[line - 1]) > g) {
        line++;
        break;
      }
    }

    lineCount = line;

    textComplete = true;
    isRunning = false;
  }

  private static void drawText(int font, int a, int b, int d)
  {
    if (!textComplete)
      return;

    int e = graphics.getColor();

    int f = font;

    int j = 0;

    int p = clipX;
    int q = clipY;
    int r = clipWidth;
    int s = clipHeight2;
    int t = p + r;
    int u = q + s;
    int v = b - 1;

    int m = v + boxHeight - ((contentY - boxY) << 1) + 2;
    int l = (p < 0) ? 0 : p;
    int k = (v > q) ? v : q;
    // Clips to the current clip intersected with x 0..240 and the box's text area; both clip and
    // color are restored at the end.
    setClipRect(l, k, (240 < t ? 240 : t) - l, (m < u ? m : u) - k);

    int a2 = d;
    int b2 = (pendingLine >= 0) ? (int) comboCosts[pendingLine] : wrapWidth + 1;

    int c2;
    // The scroll offset is limited so the last screen of text stays full.
    if ((c2 = contentHeight - wrapWidth) > 0 && d > c2) {
      a2 = c2;
    }

    while (j < runCount) {
      if (glyphRuns[j] < 0)
      {
        // markers below 16383 switch the font, the others the color
        int g;
        if ((g = -glyphRuns[j] - 1) < 16383)
        {
          font = (g == 0) ? f : 1024;
        }
        else
        {
          g -= 16383;

          Graphics f_ = graphics;
          int e_;

          if (g == 0)
          {
            e_ = e;
          }
          else
          {
            // Color marker 0 restores the color at entry, 1 gives white, any other value 58878.
            e_ = g == 1 ? 16777215 : 58878;
          }

          f_.setColor(e_);
        }

        j++;
        continue;
      }

      int h;
      // Runs are stored in y order, so the first run at or past the stop row, or below the visible
      // area, ends drawing.
      if ((h = glyphRuns[j + 3] - a2) >= b2) {
        break;
      }

      if (h > -glyphRuns[j + 5] && h <= wrapWidth)
      {
        int dd = h + b;
        int ee = a + glyphRuns[j + 2];
        short gg = glyphRuns[j];
        String ff = currentSceneName.substring(gg, gg + glyphRuns[j + 1]);

        drawTextAligned(font, ff, ee, dd, 20);
      }
      else if (h >= 0)
      {
        break;
      }

      j += 6;
    }

    setClipRect(p, q, r, s);
    graphics.setColor(e);
  }

  private static void setupScrollBox(int font, String text, int a, int b, int c, int d, int e, int f, int g, boolean h)
  {
    boolean p = true;
    int i = d - (f << 1);
    int j = c - (e << 1);
    int l = 1024;

    layoutText(-1, l, text, j - 2, i, p, true);

    itemsPerPage = i / getFontHeight(l);

    // At least one item per page, even when the box is shorter than one line.
    if (itemsPerPage < 1) {
      itemsPerPage = 1;
    }

    pageCount = 1;

    // currentLine is used as the start of the current page while counting pages and reset to 0 at
    // the end.
    for (int m = 1; m < lineCountTotal; m++) {
      if (comboCosts[m] - comboCosts[currentLine] >= wrapWidth) {
        currentLine = m - 1;
        pageCount++;
      }
    }

    lastLine = lineCount - 1;
    boxX = a + e;
    boxY = b + f;
    boxMinX = c - (e << 1);
    boxHeight = d - (f << 1);
    contentX = boxX;
    contentY = boxY;

    int n = contentHeight;

    if (n < boxHeight) {
      contentY += (boxHeight - n) >> 1;
    }

    // A single-page box shrinks to the text height and is centered on the space it gave up.
    if (pageCount == 1) {
      int o = d - (f << 1) - n;
      boxY += o >> 1;
      boxHeight -= o;
    }

    // The box narrows to the widest line plus padding and is centered: c=200, e=10 and width 120
    // give q=60 and a box 140 wide at a+30.
    int q = c - (e << 1) - maxLineWidth;

    boxX += q >> 1;
    boxMinX -= q;
    boxX -= e;
    boxY -= f;
    boxMinX += e << 1;
    boxHeight += f << 1;

    cursorIndex = 1024;

    currentLine = 0;
  }

  private static boolean scrollToLine(int a)
  {
    // Scrolling back from between two lines first snaps to the current line's top instead of
    // moving a whole line.
    if (a == 4 && (cameraX & 0x3ff) != 0 && !isAnimating()) {
      startAnimation(250, -(cameraX - (comboCosts[currentLine] << 10)));
      return true;
    }

    // Returns false at either end so callers can tell the scroll did not move.
    if (a == 2 && ++currentLine > lastLine) {
      currentLine = lastLine;
      return false;
    }

    if (a == 4 && --currentLine < 0) {
      currentLine = 0;
      return false;
    }

    startAnimation(250, (comboCosts[currentLine] << 10) - cameraX);

    return true;
  }

  private static int findGlyphIndex(int a, char b) {
    // elementTable[a] and elementTable[a + 1] bound the characters of font a; an unknown character
    // maps to glyph 0.
    for (int i = 0; i < elementTable[(a + 1 - 3) + 3] - elementTable[(a - 3) + 3]; i++) {
      if (elementTable[elementTable[(a - 3) + 3] + 4 + i] == b) {
        return i;
      }
    }
    return 0;
  }

  private static void drawString(int font, String str, int x, int y)
  {
    for (int n = 0; n < str.length(); n++) {
      int i = findGlyphIndex(font, str.charAt(n));

      byte l;
      // A frame number of 0 draws nothing, but the advance is still added.
      if ((l = elementTable[36 + (elementTable[35 + (font - 3)] + i)]) > 0) {
        // Anchor 20 is TOP | LEFT in MIDP Graphics.
        drawFrame(l - 1, x + elementTable[2 + (elementTable[1 + (font - 3)] + i)],
            y + elementTable[3 + (elementTable[2 + (font - 3)] + i)], 20, 0);
      }

      x += elementTable[1 + (elementTable[0 + (font - 3)] + i)];
    }
  }


    /** Initializes the chapter tables on first use, then checks the scene key and records the chapter's name. */
    private static int resolveSceneKey(int sceneId, String suffix) {
        // catalogInitialized doubles as the first-use flag. The tables are built once; later calls only
        // check the key and record the name.
        if (!catalogInitialized) {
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
            catalogInitialized = true;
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
                        : currentChunk.buffer[currentChunk.position - 4] << 24 | (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
                        | (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8 | currentChunk.buffer[currentChunk.position - 1] & 0xff;
                // A count of zero or -1 leaves the chapter's strings cleared.
                if (count > 0) {
                    int[] keys = new int[count];
                    // All keys are read before any string, so the file holds the key block first
                    // and the strings after it, in the same order.
                    for (i = 0; i < count; i++) {
                        keys[i] = (currentChunk.position += 4) > currentChunk.limit && !ensureAvailable(currentChunk, 4) ? -1
                                : currentChunk.buffer[currentChunk.position - 4] << 24 | (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
                                | (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8 | currentChunk.buffer[currentChunk.position - 1] & 0xff;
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
                            : currentChunk.buffer[currentChunk.position - 4] << 24 | (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
                            | (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8 | currentChunk.buffer[currentChunk.position - 1] & 0xff;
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
                            : currentChunk.buffer[currentChunk.position - 4] << 24 | (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
                            | (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8 | currentChunk.buffer[currentChunk.position - 1] & 0xff;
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
                            : currentChunk.buffer[currentChunk.position - 4] << 24 | (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
                            | (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8 | currentChunk.buffer[currentChunk.position - 1] & 0xff;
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
            // stepTimer while paused2 is set.
            int screenH = 297 - (paused2 ? stepTimer : 0);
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
                        ? (byte) -1 : palette2.buffer[palette2.position - 1]) != 0;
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
            dialogTimer -= frameDelta;
            // Closing ends after 250 units, and returning false tells the caller the dialog is
            // gone. Closing action 0 in menu type 4 chains straight into action 15.
            if (dialogTimer < -250) {
                if (exitCode == 4 && actionIndex == 0) {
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
            dialogTimer -= frameDelta;
            if (dialogTimer <= 0) {
                dialogTimer = 0;
                textProgress = 1;
            }
        }
        // The typewriter effect runs up to 125 units per line, advanced in frameDelta steps.
        if (textProgress > 0
                && textProgress < dialogLines.length * 125) {
            textProgress += frameDelta;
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
                    if (exitCode == 2) {
                        resetSelection();
                    }
                } else if (choiceIndex == 0 && exitCode == 4
                        && flashing) {
                    selectItem(flashColor);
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
                isFinished = flagBytes[0] > 0;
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


    private static void paintFrame(int i) {
        stateFlag = false;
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
        catalogTable = null;
        // Each catalog entry takes four ints; the last one starts unset.
        catalogTable = new int[n << 2];
        for (int i = 0; i < n; ++i) {
            catalogTable[i << 2] = array2[i * 3];
            catalogTable[(i << 2) + 1] = array2[i * 3 + 1];
            catalogTable[(i << 2) + 2] = array2[i * 3 + 2];
            catalogTable[(i << 2) + 3] = -1;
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
                while (n6 < catalogTable.length) {
                    if (n2 != catalogTable[n6]) {
                        n6 += 4;
                    } else {
                        if (n3 == 1) {
                            catalogTable[n6 + 1] = n3;
                        }
                        if (n4 == catalogTable[n6 + 2]) {
                            catalogTable[n6 + 3] = n5;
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
            final int length = catalogTable.length;
            (dataOut = new DataOutputStream(byteBuffer = new ByteArrayOutputStream())).writeInt(length);
            for (int i = 0; i < length; ++i) {
                dataOut.writeInt(catalogTable[i]);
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
            palette2 = wrapBytes(array2);
            // Reads a big-endian 32-bit count. pos moves ahead by 4 first, then the four bytes
            // behind it are combined, and only the first byte keeps its sign. If the record is too
            // short and canPeek fails, the count becomes -1, new int[-1] throws, the empty catch
            // swallows it, and null is returned.
            final int n = ((palette2.position += 4) > palette2.limit && !canPeek(palette2, 4)) ? -1 : ((palette2.buffer[palette2.position - 4] << 24) | ((palette2.buffer[palette2.position - 3] & 0xFF) << 16) | ((palette2.buffer[palette2.position - 2] & 0xFF) << 8) | (palette2.buffer[palette2.position - 1] & 0xFF));
            array = new int[n];
            for (int i = 0; i < n; ++i) {
                // Each entry is read the same way, so a truncated record yields -1 entries rather
                // than an exception.
                array[i] = ((palette2.position += 4) > palette2.limit && !canPeek(palette2, 4)) ? -1 : ((palette2.buffer[palette2.position - 4] << 24) | ((palette2.buffer[palette2.position - 3] & 0xFF) << 16) | ((palette2.buffer[palette2.position - 2] & 0xFF) << 8) | (palette2.buffer[palette2.position - 1] & 0xFF));
            }
            palette2 = closeReader(palette2);
        }
        catch (Exception ex) {}
        return array;
    }

    /**
     * n2 is a slot offset from 0 to 3 within an entry. An unknown key returns 0, which looks the
     * same as a stored 0. With offset 0 it returns the key itself, or 0 when absent.
     */
    private static int getCatalogValue(final int n, final int n2) {
        for (int length = catalogTable.length, i = 0; i < length; i += 4) {
            if (n == catalogTable[i]) {
                return catalogTable[i + n2];
            }
        }
        return 0;
    }

    /**
     * Only the first entry with key n is changed, and always in slot 3 whatever n3 is. An unknown
     * key changes nothing.
     */
    private static void setCatalogFlag(final int n, final int n2, final int n3) {
        for (int length = catalogTable.length, i = 0; i < length; i += 4) {
            if (n == catalogTable[i]) {
                catalogTable[i + 3] = n2;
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


	/**
	 * Pass 0 draws the item itself and pass 1 draws overlays such as scroll arrows. Only types 0,
	 * 1 and 3 are handled. It returns true when the item was drawn here and false otherwise.
	 */
	private static boolean drawItem(int item, int[] data, int pass, int x, int y, int width, int height) {
		int state = getItemState(item);
		int kind = data[0];
		// Highlight and pressed states are suppressed while any slide or dialog animation runs.
		if (holdActive || isSettled || expanding || blockInput || fadingIn || dirty) {
			state = 0;
		}
		if (pass == 0) {
			int type;
			if ((type = getType(item)) == 0 || type == 1 || type == 3) {
				switch (kind) {
					case 1:
						{
							int progress = holdCount;
							int range = 300;
							if (expanding || blockInput || animProgress == 200) {
								progress = 200 - animProgress;
								range = 200;
							}
							if (actionType == 6 && isTitleState(gameState) || expanding && isPausedState(gameState)) {
								progress = 0;
							}
							int dx = 0 - getItemX(item);
							// progress 0 puts the item at y 297, below the screen, and progress
							// equal to range puts it at 0. For 150 of 300 the target is 149. While
							// a dialog is fully open, progress is 0, so the item is pushed off
							// screen.
							int targetY = 297 - progress * 297 / range;
							if (paused2 && holdActive || blockInput) {
								// Sliding out in the alternate layout, or closing a dialog, moves
								// the item up past the top instead.
								targetY = progress * 297 / range - 297;
							}
							int dy = targetY - getItemY(item);
							if (dx != 0 || dy != 0) {
								moveItem(item, dx, dy);
							}
							return true;
						}
					case 2:
					case 24:
					case 25:
						break;
					case 3:
					case 4:
					case 11:
						{
							int progress = holdCount;
							int range = 300;
							if ((expanding || blockInput || animProgress == 200) && (!hasPremiumItem || kind != 4)) {
								progress = 200 - animProgress;
								range = 200;
							}
							if (actionType == 6 && isTitleState(gameState) || expanding && isPausedState(gameState)) {
								progress = 0;
							}
							int frame;
							if (state != 2 && state != 1) {
								frame = kind == 4 ? 25 : 6;
							} else {
								frame = kind == 4 ? 26 : 8;
							}
							// The button starts up to 74 px lower and rises as progress reaches
							// range.
							int top = y + (74 - progress * 74 / range);
							if (state == 2) {
								x += 2;
								top += 2;
							}
							drawButtonFrame(frame, frame, x, top, width, true);
							int centerY = top + (height >> 1);
							if (kind == 4) {
								drawImage(18, x + (width >> 1), centerY, 3, 0);
							} else {
								drawScrollingText(1024, getLabel(item), 17, x + 4, centerY - (getFontHeight(1024) >> 1), width - 8,
										state != 2 && state != 1 ? 58878 : 16777215);
							}
							return true;
						}
					case 5:
						drawDialog(x, y, width, height);
						return true;
					case 6:
					case 7:
						// In-dialog buttons other than the two soft buttons are drawn as plain
						// buttons only while the dialog is fully open; otherwise they are skipped.
						if (item != leftItem && item != rightItem) {
							if (!expanding && !blockInput && animProgress != 0) {
								break;
							}
							return true;
						}
						// The soft buttons start 38 px lower at animProgress 0 and reach y at
						// 200.
						y += 38 - 38 * animProgress / 200;
						break;
					case 8:
						{
							int knobX = x + getItemParam(item, 0);
							int barY = y + (height - 6 >> 1);
							int knobY = y + (height - 10 >> 1);
							width += 10;
							x -= 5;
							drawButtonFrame(22, 22, x, barY, width, true);
							drawImage(24, knobX, knobY, 17, 0);
							int labelWidth = cooldownA - width - 8;
							int labelX = x - (labelWidth + 8);
							int labelY = y + (height - getFontHeight(1024) >> 1);
							drawScrollingText(1024, getLabel(item), 20, labelX, labelY, labelWidth, state != 2 && state != 1 ? 16777215 : 58878);
							return true;
						}
					case 9:
						{
							int font = 1024;
							if (state == 2 || state == 1) {
								font = 0;
							}
							String text = getLabel(item);
							int textY = y + (19 - getFontHeight(font) >> 1);
							graphics.setColor(state != 2 && state != 1 ? 16777215 : 11367);
							drawText(font, text, x, textY, 20);
							return true;
						}
					case 10:
						{
							int align;
							int checkX;
							int checkY;
							int textY;
							int textWidth;
							// check box on the right or on the left of the label
							if ((align = data[2]) == 0) {
								checkX = x + width - 8;
								checkY = y + (height >> 1);
								// The row is at least 17 px high, the check box size, and the text
								// is centred in it.
								textY = y + ((getFontHeight(1024) > 17 ? getFontHeight(1024) : 17) - getFontHeight(1024) >> 1);
								textWidth = cooldownA - 16 - 17;
							} else {
								checkX = x + 8;
								checkY = y + (height >> 1);
								int rowHeight = getFontHeight(1024) > 17 ? getFontHeight(1024) : 17;
								x = checkX + 17 + 4;
								textY = y + (rowHeight - getFontHeight(1024) >> 1);
								textWidth = cooldownA - 16 - 17;
							}
							drawScrollingText(1024, getLabel(item), 20, x, textY, textWidth, state != 2 && state != 1 ? 16777215 : 58878);
							drawImage(19, checkX, checkY, 3, 0);
							drawImage(isChecked(item) ? 20 : 21, checkX, checkY, 3, 0);
							return true;
						}
					case 12:
						if (state == 2) {
							x += 3;
							y += 3;
						}
						graphics.setColor(state != 2 && state != 1 ? 7427351 : 3713675);
						graphics.fillRect(x, y, width, height);
						graphics.setColor(16777215);
						graphics.drawRect(x, y, width, height);
						graphics.setColor(16777215);
						drawText(1024, getLabel(item), x + width / 2, y + (height - getFontHeight(1024)) / 2, 17);
						return true;
					case 14:
						{
							int tabWidth = getTextWidth(1024, getLabel(item));
							tabWidth += 16;
							if (tabWidth > width) {
								tabWidth = width;
							}
							drawFramedBox(10, x, y, width, height, false, false, tabWidth);
							return true;
						}
					case 15:
						drawPanel(10, x, y, width, height);
						x += 8;
						width -= 16;
						y += 4;
						drawScrollingText(1024, getLabel(item), 17, x, y, width, 58878);
						return true;
					case 21:
						{
							graphics.setColor(16777215);
							String[] lines = wrapText(new StringBuffer().append("\"").append(labels[(65535 + getStat(episodeNo, 0)) % 65388])
									.append("\"").toString(), 224, 1024);
							int centerX = x + (width >> 1);
							for (int line = 0; line < lines.length; line++) {
								drawText(1024, lines[line], centerX, y, 17);
								y += getFontHeight(1024);
							}
							releaseLines(lines);
							return true;
						}
					case 22:
						{
							int centerX = x + (width >> 1);
							int percent;
							// cursor2 is in 1/32 percent. The percentage never exceeds
							// flagBytes[5].
							if ((percent = cursor2 >> 5) > flagBytes[5]) {
								percent = flagBytes[5];
							}
							int labelIndex = -1;
							if (percent >= 90) {
								labelIndex = 95;
							} else if (percent >= 60) {
								labelIndex = 96;
							} else if (percent >= 35) {
								labelIndex = 97;
							} else if (percent == flagBytes[5]) {
								labelIndex = 94;
							}
							if (labelIndex != -1) {
								String[] lines = wrapText(labels[labelIndex % 65388], width, 1024);
								int lineY = y + (height - getFontHeight(1024) * lines.length >> 1);
								graphics.setColor(58878);
								for (int line = 0; line < lines.length; line++) {
									drawText(1024, lines[line], centerX, lineY, 17);
									lineY += getFontHeight(1024);
								}
								releaseLines(lines);
							}
							return true;
						}
					case 23:
						{
							int percent;
							if ((percent = cursor2 >> 5) > flagBytes[5]) {
								percent = flagBytes[5];
							}
							graphics.setColor(16777215);
							drawText(1024, new StringBuffer().append(labels[93]).append(" ").append(percent).append("%").toString(),
									x + (width >> 1), y + height, 33);
							return true;
						}
					default:
						return false;
				}
				// plain button
				int frame;
				int font;
				if (state != 2 && state != 1) {
					frame = 0;
					font = 0;
				} else {
					frame = 2;
					font = 1024;
				}
				if (state == 2) {
					x += 2;
					y += 2;
				}
				drawButtonFrame(frame, frame, x, y, width, true);
				x += 8;
				width -= 16;
				int textY = y + (height - getFontHeight(font) >> 1);
				drawScrollingText(font, getLabel(item), 17, x, textY, width, state != 2 && state != 1 ? 11367 : 16777215);
				return true;
			}
		} else {
			int type;
			if (pass == 1 && ((type = getType(item)) == 0 || type == 1 || type == 3)) {
				switch (kind) {
					case 8:
					case 10:
						return true;
					case 13:
						{
							// overflow is negative when the content is taller than the view. The
							// offset then runs from overflow up to 0, and a 1 px tolerance at each
							// end hides arrows at the limits.
							int overflow = height - data[2];
							int offset = getScrollOffset(item);
							int flag;
							// Flags 4 and 7 record the offset as cooldownC and flag 0 as
							// cooldownD. Other flags record nothing.
							if ((flag = fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0) != 4 && flag != 7) {
								if (flag == 0) {
									cooldownD = offset;
								}
							} else {
								cooldownC = offset;
							}
							if (overflow < 0) {
								int centerX = x + (width >> 1);
								if (offset > overflow + 1) {
									drawArrow(centerX - 3, y + height + 8 - 4, 6, 9, 3);
								}
								if (offset < -1) {
									drawArrow(centerX - 3, y - 8 - 4, 6, 9, 1);
								}
							}
							return true;
						}
					default:
						break;
				}
			}
		}
		return false;
	}

	/** draws a text within the given width, sliding it back and forth when it does not fit */
	private static void drawScrollingText(int font, String text, int anchor, int x, int y, int width, int color) {
		graphics.setColor(color);
		int textWidth;
		// A text only scrolls when it overflows by more than 4 px (or 2 px for widths over 236). A
		// smaller overflow is drawn normally and may spill slightly.
		if ((textWidth = getTextWidth(font, text)) > width + (width <= 236 ? 4 : 2)) {
			pushClip();
			setClip(x, 0, width, 297);
			int travel;
			// Speeds are kept in 1/100 pixel: the text waits for pause at each end and slides for
			// travel between. For a text 30 px too wide, travel is 3000, pause 500 and cycle 4000,
			// so the text holds for 5 units, slides 30 px over 30 units, then holds again.
			int pause = (travel = (textWidth - width) * 100) / 6;
			int cycle = travel + (pause << 1);
			int phase;
			// Folding the phase around cycle makes the text slide back and forth instead of
			// jumping back to the start. cycle is never zero here, because the text is at least 3
			// px too wide.
			if ((phase = frameCounter2 % (cycle << 1)) > cycle) {
				phase = (cycle << 1) - phase;
			}
			int shift;
			if (phase > cycle - pause) {
				shift = cycle - (pause << 1);
			} else if (phase < pause) {
				shift = 0;
			} else {
				shift = phase - pause;
			}
			// While scrolling, the anchor argument is ignored and the text is always drawn
			// top-left at the clipped start.
			drawText(font, text, x - shift / 100, y, 20);
			popClip();
			return;
		}
		if (anchor == 17) {
			x += width >> 1;
		}
		if (anchor == 24) {
			x += width;
		}
		drawText(font, text, x, y, anchor);
	}

	private static void buildInfoDialog(int mode) {
		String title = labels[cursorX2 % 65388];
		int titleHeight = getFontHeight(1024) + 2;
		int titleWidth = getTextWidth(1024, title) + 16;
		int boxW = 200;
		int boxLeft = 20;
		// The default box is 200 px wide at x 20. A title wider than 184 px widens the box to
		// title plus 16, up to the full 240. For a title width of 200 the box is 216 wide at x 12.
		if (titleWidth > 184) {
			if (titleWidth < 224) {
				titleWidth = (boxW = titleWidth + 16) - 16;
			} else {
				boxW = 240;
				titleWidth = 240;
			}
			boxLeft = 240 - boxW >> 1;
		}
		boxLeft += 8;
		boxW -= 16;
		int textTop = 62 + (titleHeight + 16);
		int textHeight = 208 - (titleHeight + 32);
		String text = new StringBuffer().append("").append(bodyText).toString();
		switch (mode) {
			case 8:
				text = new StringBuffer().append("").append(labels[76]).append("\n\n").append(labels[77]).append("\n\n")
						.append(text).toString();
				break;
			case 9:
				text = new StringBuffer().append("").append(labels[75]).append("\n\n").append(text).toString();
				break;
			case 10:
				text = new StringBuffer().append(text).append("\n\n").append(labels[84]).toString();
				break;
			default:
				break;
		}
		if (isNone(mode)) {
			text = new StringBuffer().append("").append((String) null).toString();
		}
		if (text.length() <= 0) {
			return;
		}
		if (isNone(mode) && (getRightCommand() != -1 || getLeftCommand() != -1)) {
			textTop -= 13;
		}
		layoutText(1024, text, boxLeft, textTop, boxW, textHeight, 0, 0, 15, true);
		commitTextLayout(-1, true);
		if (contentHeight > textHeight) {
			// snap the visible height to whole lines
			int fontHeight = getFontHeight(1024);
			int remainder;
			// When the last partial line would show less than a third or more than two thirds of a
			// line, the height is changed so exactly half a line is cut. For font height 15 and
			// height 103, the remainder 13 gives adjust 6, so the height becomes 97. Half of
			// adjust goes to the top so the text stays centred.
			if ((remainder = textHeight % fontHeight) < fontHeight / 3 || remainder > (fontHeight << 1) / 3) {
				int adjust = remainder - (fontHeight >> 1);
				textHeight -= adjust;
				textTop += adjust >> 1;
				layoutText(1024, text, boxLeft, textTop, boxW, textHeight, 0, 0, 15, true);
			}
		}
		// The box is narrowed or shortened to the text box left by layoutText, unless the title
		// would then no longer fit.
		if (boxW > boxMinX && titleWidth <= boxMinX + 16) {
			boxW = boxMinX;
			boxLeft = boxX;
		}
		if (textHeight > boxHeight) {
			textHeight = boxHeight;
			textTop = boxY;
		}
		boxLeft -= 8;
		boxW += 16;
		int boxTop = textTop - (titleHeight + 16);
		int boxH = textHeight + (titleHeight + 32);
		int leftCommand = -1;
		int rightCommand = -1;
		int buttonWidth = 0;
		if (isNone(mode)) {
			leftCommand = getLeftCommand();
			rightCommand = getRightCommand();
			buttonWidth = leftCommand == -1 ? 0 : getTextWidth(0, labels[leftCommand % 65388]) + 16;
			int rightWidth;
			if ((rightWidth = rightCommand == -1 ? 0 : getTextWidth(0, labels[rightCommand % 65388]) + 16) > buttonWidth) {
				buttonWidth = rightWidth;
			}
			int minWidth;
			// Two buttons plus 24 px of gaps may not exceed the 240 px screen. At that limit each
			// button is 108 px, since 2 × 108 + 24 = 240.
			if ((minWidth = (buttonWidth << 1) + 24) > 240) {
				minWidth = 240;
				buttonWidth = 108;
			}
			if (boxW < minWidth) {
				boxW = minWidth;
				boxLeft = 240 - minWidth >> 1;
			}
			if (getRightCommand() != -1 || getLeftCommand() != -1) {
				// The 27 px button row is a 19 px button plus an 8 px margin.
				boxH += 27;
			}
		}
		int titleItem;
		// The title tab is aligned to the right edge of the box.
		setLabel(titleItem = addItem(15, lastHint, boxLeft + boxW - titleWidth, boxTop, titleWidth, titleHeight, true), title);
		int bodyTop = boxTop + titleHeight;
		int bodyHeight = boxH - titleHeight;
		int bodyItem;
		setLabel(bodyItem = addItem(14, lastHint, boxLeft, bodyTop, boxW, bodyHeight, true), title);
		if (isNone(mode)) {
			// Button positions are relative to the body item, leaving 8 px plus 2 px under the
			// buttons.
			int buttonY = bodyHeight - 19 - 8 - 2;
			int leftX = (boxW >> 1) - 4 - buttonWidth;
			int rightX = (boxW >> 1) + 4;
			if (leftCommand != -1 && rightCommand != -1) {
				int leftItem;
				setFocus2(leftItem = addLabeledItem(24, bodyItem, labels[leftCommand % 65388], leftX, buttonY, buttonWidth, 19));
				addLabeledItem(25, bodyItem, labels[rightCommand % 65388], rightX, buttonY, buttonWidth, 19);
				return;
			}
			if (leftCommand != -1 || rightCommand != -1) {
				int useRight;
				int button;
				setFocus2(button = addLabeledItem((useRight = rightCommand != -1 ? 1 : 0) != 0 ? 25 : 24, bodyItem, labels[(useRight != 0 ? rightCommand : leftCommand) % 65388],
						boxW - buttonWidth >> 1, buttonY, buttonWidth, 19));
			}
		}
	}

	private static void drawDialog(int x, int y, int width, int height) {
		// Stepping by 1 out of 0 (and out of 200 when closing) makes the first frame of an
		// animation move by one unit whatever time has elapsed. That at once leaves the state that
		// the other checks treat as fully closed or fully open.
		if (expanding && !fadingIn && !holdActive && (animProgress += animProgress == 0 ? 1 : frameDelta) >= 200) {
			animProgress = 200;
			expanding = false;
		}
		if (blockInput && (animProgress -= animProgress == 200 ? 1 : frameDelta) <= 0) {
			animProgress = 0;
			blockInput = false;
			// Once fully closed, the follow-up command runs for dialog types 6 and 7 unless the
			// close was silent. A root menu left with no focus gets loopTrack -3.
			if (!isSettled) {
				if (lastHint != -1 && loopTrack == -1) {
					loopTrack = -3;
				}
				switch (actionType) {
					case 6:
						runCommand(12, 1);
						break;
					case 7:
						runCommand(13, 1);
						break;
					default:
						break;
				}
			}
		}
		// background grows from the center while opening
		int centerX = x + (width >> 1);
		int centerY = y + (height >> 1);
		// The background grows from the centre. At animProgress 100 it is half the width and
		// height.
		int scaledWidth = width * animProgress / 200;
		int scaledHeight = height * animProgress / 200;
		drawBackground(10, centerX - (scaledWidth >> 1), centerY - (scaledHeight >> 1), scaledWidth, scaledHeight);
		// The message, scroll bar and arrows appear only while the dialog is fully open, never
		// during either animation.
		if (!expanding && !blockInput && animProgress != 0) {
			if (errorMessage.length() != 0) {
				if (!exitRequested) {
					frameCounter2 += frameDelta;
				}
				drawScrollingText(1024, errorMessage, 17, x + 8, y + 8, width - 16, 58878);
			}
			if (activeIndex != -1) {
				graphics.setColor(16777215);
				drawScrollBar(cursorIndex, contentX, contentY, cameraX >> 10);
				boolean canScrollUp = cameraX > 0;
				// comboCosts[lineCount - 1] holds the largest scroll offset in pixels.
				// cameraX is compared in 1/1024 units, so the value is shifted by 10.
				boolean canScrollDown = lineCount > 0 && cameraX < comboCosts[lineCount - 1] << 10;
				if (!isRunning) {
					if (canScrollDown) {
						drawArrow(getCenterX(), boxY + boxHeight + (animProgress != 0 ? -5 : 2), 6, 9, 3);
					}
					if (canScrollUp) {
						drawArrow(getCenterX(), boxY - 6 - (animProgress != 0 ? -5 : 2), 6, 9, 1);
					}
				}
			}
		}
	}

	private static void showMessageBox(int mode, int label) {
		hasPremiumItem = mode == 1;
		actionType = -1;
		if ((errorMessage = statusText) == null) {
			errorMessage = "";
		} else if (label != -1 || mode == 2 || mode == 1) {
			// The last character of the pending message is dropped when there is body text or for
			// modes 1 and 2.
			errorMessage = errorMessage.substring(0, errorMessage.length() - 1);
		}
		activeIndex = label;
		String body = label != -1 ? labels[activeIndex % 65388] : "";
		String leftText = labels[49];
		String rightText = labels[50];
		if (mode == 2) {
			rightText = labels[38];
		} else if (mode == 1) {
			leftText = labels[39];
			rightText = labels[40];
		}
		int headerWidth = getTextWidth(1024, errorMessage) + 16;
		int headerHeight = errorMessage.length() != 0 ? getFontHeight(1024) + 8 : 0;
		if (headerWidth > 240) {
			headerWidth = 240;
		}
		int bodyWidth = 0;
		int bodyHeight = 8;
		// Modes 1 and 2 reserve a button row inside the dialog. Mode 0 puts its two buttons along
		// the screen bottom at y 274.
		int buttonRow = mode != 2 && !hasPremiumItem ? 0 : 27;
		int textTop = 35;
		int maxHeight = 239;
		if (activeIndex != -1) {
			// move the text up, then shrink it, until the dialog fits the screen
			do {
				if (textTop > headerHeight + 4) {
					textTop -= 4;
				} else {
					textTop = headerHeight;
					maxHeight -= 4;
				}
				layoutText(1024, body, 8, textTop, 224, maxHeight, 8, 8, 15, true);
				bodyHeight = boxHeight;
			} while (boxY + bodyHeight + buttonRow > 270);
			commitTextLayout(-1, true);
			bodyWidth = boxMinX;
		}
		int buttonWidth = getTextWidth(0, leftText) + 16;
		int rightWidth;
		if ((rightWidth = getTextWidth(0, rightText) + 16) > buttonWidth) {
			buttonWidth = rightWidth;
		}
		int minWidth;
		if ((minWidth = (buttonWidth << 1) + 24) > 240) {
			minWidth = 240;
			buttonWidth = 108;
		}
		// The dialog is as wide as the widest of header, body and the two-button minimum.
		int dialogWidth = headerWidth > bodyWidth ? headerWidth > minWidth ? headerWidth : minWidth : bodyWidth > minWidth ? bodyWidth : minWidth;
		int dialogHeight = headerHeight + bodyHeight + buttonRow + (activeIndex != -1 ? 4 : 0);
		int dialogX = 240 - dialogWidth >> 1;
		int dialogY = (activeIndex != -1 ? boxY : 144) - headerHeight;
		int buttonY;
		int leftX;
		int rightX;
		if (hasPremiumItem) {
			buttonY = dialogHeight - 19 - 8;
			leftX = (dialogWidth >> 1) - 4 - buttonWidth;
			rightX = (dialogWidth >> 1) + 4;
		} else {
			buttonY = 274;
			leftX = paused2 ? 3 : 4;
			rightX = 240 - buttonWidth - leftX;
		}
		// The largest layer keeps the dialog above every other item.
		setItemLayer(mainTrack = addItem(5, 0, dialogX, dialogY, dialogWidth, dialogHeight, true), Integer.MAX_VALUE);
		int index = 0;
		int id = sprites[0].id;
		// This walks the first 250 sprites, so sprites must hold at least 250 entries. Flag 128 is
		// cleared on the item of each inactive sprite.
		while (index < 250) {
			if (!sprites[index].free) {
				setItemFlag(id, 128, false);
			}
			index++;
			id = sprites[index % 250].id;
		}
		leftItem = -1;
		rightItem = -1;
		if (mode != 0 && mode != 1) {
			if (mode == 2) {
				int okButton;
				setItemFlag(okButton = addLabeledItem(7, mainTrack, rightText, dialogWidth - buttonWidth >> 1, buttonY, buttonWidth, 19), 128, true);
				setItemFlags(okButton, 131099, 1);
				setFocus2(okButton);
			}
		} else {
			int first;
			setItemFlags(first = addLabeledItem(6, hasPremiumItem ? mainTrack : 0, leftText, leftX, buttonY, buttonWidth, 19), hasPremiumItem ? 44 : 196632, 1);
			if (hasPremiumItem) {
				setItemFlag(first, 128, true);
				setFocus2(first);
			} else {
				setItemFlag(first, 128, false);
				leftItem = first;
			}
			int second = addLabeledItem(7, hasPremiumItem ? mainTrack : 0, rightText, rightX, buttonY, buttonWidth, 19);
			if (!hasPremiumItem) {
				setItemFlags(second, 43, 1);
			}
			if (hasPremiumItem) {
				setItemFlag(second, 128, true);
			} else {
				setItemFlag(second, 128, false);
				rightItem = second;
			}
		}
		// Menus stay disabled while the dialog is shown.
		if (lastHint != -1) {
			setMenuEnabled(lastHint, false);
		}
		if (pendingKeyA != -1) {
			setMenuEnabled(pendingKeyA, false);
		}
		if (hasPremiumItem) {
			setItemFlags(dialogHandle = drawButton(false, true), 43, 1);
		}
		// drawDialog advances the opening animation from here.
		expanding = true;
		blockInput = false;
	}


    private static void drawCredits() {
        int y, i, elapsed;
        String[] texts;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, 297);
        // Phases run from cursor2: text while elapsed is within idleTimer2, then frame 16 for
        // 2 s, frame 17 for 2 s, then frame 14 from then on.
        elapsed = currentTime - cursor2;

        if (elapsed <= idleTimer2) {
            texts = wrapText(labels[72], 233, 0x400);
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

            graphics.setColor(0xffffff);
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

        s = labels[indexIn % 65388];
        // Mode 0 replaces an entry whose field 1 is 0 with a generic label numbered from 1, so
        // entry 2 gets " #3".
        if (mode == 0) {
            if (readEntryField(current, 1) == 0) {
                s = new StringBuffer().append(labels[134]).append(" #").append(current + 1).toString();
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
                total = softKeyRight;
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
                if (introFrames != null) {
                    try {
                        byteBuffer = new ByteArrayOutputStream();
                        dataOut = new DataOutputStream(byteBuffer);
                        // Record layout: one byte, five ints, one byte, 22 bytes in all.
                        dataOut.writeByte((byte) creditsY);
                        dataOut.writeInt(centerY);
                        dataOut.writeInt(screenHeight);
                        dataOut.writeInt(loadTotal);
                        dataOut.writeInt(fadeColor);
                        dataOut.writeInt(introStep);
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
                    for (int k = 0; k < visibleCount; k++)
                        dataOut.writeByte(cellFlags[(k << 1) + 1]);
                    dataOut.writeByte(rowTop);
                    dataOut.writeByte(bonusIndex);
                    dataOut.writeByte(currentPage);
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
                        palette2 = wrapBytes(arr);
                        // Each inline read advances pos before checking. Past the limit, with
                        // nothing more to peek, it yields -1, so a short record leaves the later
                        // fields at -1 instead of failing.
                        spawnIndex = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        levelIndex = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        levelFailed = (byte) (++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1]) != 0;
                        // Without the extra block, the four bytes it would hold are skipped, so
                        // the event ints that follow sit at the same offset either way.
                        if (levelFailed) {
                            for (i = 0; i <= 1; i++) {
                                animIndices[i] = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                                colorB[i] = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                            }

                        } else palette2.position += 4;
                        // Positions are kept as 16.16 fixed point; a stored levelIndex of 5 becomes
                        // 327680.
                        waveTimer = levelIndex << 16;
                        levelTimer = spawnIndex << 16;
                        // Each entry equal to 0xff000034 takes the next stored int into the slot
                        // after it, in array order. Such a marker must not be the last element.
                        for (i = 0; i < objectTimers.length; i++)
                            if (objectTimers[i] == 0xff000034)
                                objectTimers[i + 1] = (palette2.position += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : palette2.buffer[palette2.position - 4] << 24 | (palette2.buffer[palette2.position - 3] & 0xff) << 16 | (palette2.buffer[palette2.position - 2] & 0xff) << 8 | palette2.buffer[palette2.position - 1] & 0xff;

                        applyPosition(spawnIndex);
                        levelEnded = false;
                        palette2 = closeReader(palette2);
                    } catch (Exception _ex) {
                    }
                    // attacking is recomputed only when the extra block was present; otherwise it
                    // keeps its prior value.
                    if (levelFailed) attacking = hasActiveEvent(objectTimers);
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
                        palette2 = wrapBytes(arr);
                        for (int j = 0; j < cellCount; j++) {
                            cellData[i + 8] = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                            cellData[i + 9] = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                            cellData[i + 10] = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                            cellData[i + 12] = (palette2.position += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : palette2.buffer[palette2.position - 4] << 24 | (palette2.buffer[palette2.position - 3] & 0xff) << 16 | (palette2.buffer[palette2.position - 2] & 0xff) << 8 | palette2.buffer[palette2.position - 1] & 0xff;
                            if (cellData[i] == 0) cellData[i + 13] = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                            else if (cellData[i] == 2)
                                cellData[i + 14] = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                            i = getGlyphOffset(i);
                        }

                        for (int k = 0; k < visibleCount; k++)
                            cellFlags[(k << 1) + 1] = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];

                        rowTop = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        bonusIndex = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        currentPage = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        health = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        pendingToggleValue = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        livesLeft = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        coinsHeld = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        lastLinkB = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        ammo = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        keys = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        extraAction = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        linkTarget = ++palette2.position > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.buffer[palette2.position - 1];
                        // -1 means no bonus. A record too short to hold this byte also reads as
                        // -1, so no animation is restarted then.
                        if (bonusIndex != -1) {
                            // The animation uses the even slot paired with the restored bonus.
                            startAnimation(cellItems, cellFlags[2 * bonusIndex]);
                            attacking = true;
                            commandStep = 0;
                        }
                        palette2 = closeReader(palette2);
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
        if ((useTimeFlag & 2) != 0 && (mapWidth == 1 || mapWidth == 2 || messageX != 0))
            if (messageX == 0) return get;
            else position += delta * messageTimer / 300 * (isInverse ? 1 : -1);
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
        if (mapWidth != 1 && mapWidth != 2 && messageX == 0) return in;
        if (messageX != 0) return in * (300 - messageTimer) / 300;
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
                hotspotPressed = true;
                hotspotMode = evType;
                return true;

            case 4:
                return startScript(evType);

            default:
                return false;
        }
    }
}
