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
    
    private static BufferBase dataReader;
    
    /**
     * Holds the 256-entry CRC-32 lookup table, built on the first call to updateCrc and reused
     * after that.
     */
    private static int[] crcTable;
    /**
     * Running CRC-32 register: writeChunk sets it to -1 before each chunk and writes out its
     * complement afterwards.
     */
    private static int crcValue;
    /**
     * Write position in pixelBuffer while encodePng builds a PNG there; pngLength receives the final
     * PNG length.
     */
    private static int pngWritePos;
    private static int pngLength;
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
     * Each row holds 16-bit 5-6-5 colours and is selected by pixelFormat; encodePng never reads a
     * row when pixelFormat is 255, because 255 selects RGBA output.
     */
    private static short[][] palette;

    /**
    * Default capacity. rebuildImages enlarges pixelBuffer for a bigger image and restores this
    * length afterwards.
    */
    private static final int pixelBufferSize = 23889;
    
    private static boolean paletteLoaded = false;
    
    /**
     * Holds the data of one chunk before writeChunk copies it out; the deflate block caps in
     * encodePng keep a block plus its 5-byte header within these 4096 bytes.
     */
    private static byte[] pngChunkData = new byte[4096];
    /**
     * Receives the encoded PNG from index 0 while encodePng reads source pixels from the same
     * array further on.
     */
    private static byte[] pixelBuffer = new byte[pixelBufferSize];
    
    private static int pixelFormat;
    /**
     * When set, encodePng swaps the two dimensions; flipBuffer clears it.
     */
    private static boolean dimensionsSwapped;
    /**
     * In flipBuffer this is the pixel count per row and srcImageHeight is the row count.
     */
    private static int srcImageWidth;
    private static int srcImageHeight;
    /**
     * Same size as pixelBuffer; flipBuffer copies from here back into pixelBuffer at matching
     * offsets.
     */
    private static byte[] pixelCopy = new byte[pixelBufferSize];
    
    private static int rawPixelStart;

    private static Image[] images = new Image[290];
    
    private static Image[] frameImages = new Image[67];
    
    private static int[] frameTransforms = new int[65];
    
    private static int srcPixelOffset;
    
    private static int soundStartTime = 0;
    
    private static int soundPriority = 0;

    private static int soundLength = 0;

    private static int soundLoopCount = 1;

    private static boolean[] songLoaded;
    
    private static int currentSoundId;
    
    private static byte[][] soundData;
    
    private static PlayerListener playerListener = new SoundListener();

    private static Player player;

    private static boolean soundInitialized = false;

    /**
     * MIDP font constants: face 64 is proportional and 0 is system, style 1 is bold and 0 is
     * plain, size 8 is small, 0 is medium and 16 is large.
     */
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font mediumFont = Font.getFont(64, 1, 0);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font plainFont = Font.getFont(0, 0, 8);
    private static int cachedFontId = -1;

    private static int cachedFontTick = -1;
    
    private static Graphics cachedGraphics = null;
    
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipRectHeight;

    private static int tickCount;

    private static int currentTime;
    private static int accumulatedMs;
    private static int frameDelta;

    private static boolean blinkOn;

    private static int blinkStartMs;

    private static boolean musicOn;

    private static int realTime;

    private static int prevSmoothedTime;

    private static int frameSampleCount;

    private static int averageDelta;
    
    private static int clockBase;
    
    private static int[] frameTimes = new int[4];
    
    private static byte[] flagBytes;
    private static byte[] elementTable;
    private static short[] indexTable;
    private static int[] intTable;
    private static boolean gameInitialized;
    
    private static boolean startupDone;
    
    
    private static long lastLoadTickMs;
    private static boolean layoutBusy;

    private static int loadingDotCount;
    
    private static String[] labels = new String[386];

    private static int[] keyQueueCodes = new int[20];
    
    private static boolean[] keysDown = new boolean[110];
    
    private static boolean[] keyQueuePressed = new boolean[20];

    private static int keyQueueLength = 0;
    
    private static boolean inputPending;
    
    private static Graphics graphics;
    
    private static Graphics backGraphics;
    
    private static boolean repaintRequested = false;

    private static boolean framePainted;

    private static ByteArrayOutputStream byteBuffer;
    
    private static DataOutputStream dataOut;
    
    private static boolean gameInProgress;
    
    private static boolean ended;
    
    private static boolean flushing;
    
    public static boolean hidden;
    
    private static boolean isDirty;
 
    private static boolean episodeSwitching = false;

    private static S midlet;
    
    public static Thread gameThread;
    
    private static GameScreen instance;

	private static int lastKeyTime;
    private static Object lock = new Object();
    private static boolean idleWaitAllowed;
    private static boolean leaveMenuRequested;
    private static boolean soundOn;
    private static boolean animating;

    private static boolean splashStarted;

    private static boolean fireHeld;

    private static int gameState;

	private static String statusText;

    private static int[] itemFlags = new int[5];
    private static int[] savedMenuRows = new int[5];
    private static int[] itemIds = new int[11];
    private static int selectedItem;
    private static int menuRow;

    private static int fadeStep;

    private static int itemKind;

    private static int menuTitleLabel;
    private static int menuTopRow;

    private static int pendingMainSubmenu;

    private static int pendingMenu;

    private static int menuRowsPerPage;

    private static String bodyText;

    private static int animFrame;

    private static int keyFocusMode;

    private static boolean spritesReady;

    private static Sprite[] sprites;

    private static int nodeCount;

    private static int[] eventParams;

    private static int nextWidgetId;
    
    private static int[] freeSlots;
    private static int freeSlotCount;

    private static int accumulator;
    private static int actionCount;
    private static int focusMode;

    private static int nearestNodeId;

    private static Particle[] keyBindings;

    private static int keyBindingCount;

    private static int childMinX;
    private static int childMinY;
    private static int childMaxX;
    private static int childMaxY;
    private static int defaultFocus;

    private static int textScrollPos;

    private static int scrollFrom;

	private static int scrollDuration;

    private static int scrollStartTime;

    private static int scrollDistance;

    private static int scrollVelocity;

	private static int fracTime;

    private static int activeKeyMode;

    private static int keyModeBeforePrompt;

    private static int savedKeyMode;

    private static String layoutString;

    private static short[] glyphRuns = new short[1320];
    private static short[] lineTops = new short[220];

    private static int runCount;

    private static int scrollLineCount;

    private static int lineCountTotal;
    
    private static int textViewHeight;
    
    private static int contentHeight;
	private static int currentX;
    private static int savedLayoutX;
 
    private static int drawStopLine;

    private static int itemsPerPage;
    private static int pageCount;

    private static int lastLine;

    private static int savedLayoutFont;

    private static int savedLayoutWidth;

    private static int savedLayoutHeight;

    private static String savedLayoutText;

    private static boolean savedLayoutCentered;

    private static int boxX;

    private static int boxY;

    private static int scrollBoxWidth;
    private static int boxHeight;

    private static int contentX;

	private static int contentY;

    private static int maxLineWidth;

	private static int scrollBoxFont;

    private static int currentLine;

    private static boolean textComplete;

    private static ChapterInfo[] chapters;

    private static String[] sceneNames;

    private static BufferBase currentChunk;
    private static boolean chapterTablesReady;
    private static int[] extImageWidths;
	private static int[] extImageHeights;
    private static short[][] chunkPalettes;
    private static int[] chunkImageIds;
    private static int[] chunkImageFormats;
    private static int[] chunkImageOffsets;

    private static int entryCount;
    private static int imageChunkIndex;

	private static int[] entryOffsets;

    private static int[] chunkSizes;

	private static int savedViewX;

    private static int savedViewY;

    private static int savedViewWidth;

    private static int savedViewHeight;

    private static Random random;

    private static int[] sineTable;
	private static int[] cosineTable;
    private static int[] sceneTable;

    private static int actionIndex;

	private static boolean[] dialogSeen;

    private static int dialogX;

    private static int dialogTop;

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

    private static int chosenEpisode;

	private static boolean exitRequested;

    private static int targetX;

    private static int lastChoice;

    private static boolean menuAssetsLoaded;

	private static int menuRootLayer;
	private static int menuSoftKeyButton;
	private static int pendingMenuOp;
    private static int messageBoxLayer;
    private static int messageBodyLabel;

	private static String messageTitle;

    private static boolean fadingIn;
    private static boolean blindsClosing;
    
    private static int blindsTime;
    
    private static boolean expanding;
    private static boolean blockInput;

	private static int animProgress;

	private static boolean holdActive;
	private static boolean isSettled;

    private static int menuSlideTime;

    private static int pendingActionChild;

	private static int pendingAction;
    private static int menuRowWidth;
    private static int cooldownB;

    private static int marqueeTime;

    private static int helpListOffset;
    private static int mainListOffset;
    private static int helpFocusChild;

    private static int mainFocusChild;
    private static int leftItem;
    private static int rightItem;

    private static boolean buttonsInBox;

    private static int dialogSoftKey;

    private static boolean leaveEpisode;

    private static int cursorPosX;

    private static int cursorPosY;

    private static boolean actionConsumed;

    private static int moveHoldTime;

    private static boolean moveKeyHeld;

    private static int exitCode;
    private static boolean attacking;
    private static boolean autoPlaying;

	private static String[] quoteLines;

    private static int[] barColors;

    private static int[] barPositions;

	private static int[] barSpeeds;

    private static int lastPaintTime;

    private static int phaseClock;

    private static int quoteIndex;

    private static int[] quoteAuthors;

    private static int quoteLineCount;
    private static int dotPhase;
    
    private static int wipeX;

    private static boolean messageShown;
    private static boolean keyPromptShown;

    private static boolean skipQuoteScreen;

	private static byte pendingMode;

    private static boolean gamePaused;

    private static boolean musicStarted;

	private static int drawTargetImage;

	private static int backgroundImageId;
    private static int backgroundColor;

	private static int sceneOffsetX;

    private static int sceneOffsetY;

    private static int levelFocusX;
    private static int levelFocusY;

    private static int levelWidth;
    
    private static int levelHeight;
    
    private static int[] levelShapes;

    private static int levelShapeCount;

    private static int scrollPosition;

    private static String[] lines;

    private static int speechBoxWidth;

    private static int speechBoxHeight;

    private static int speechBoxX;

    private static int speechBoxY;

    private static int[] scriptData;

    private static int scriptPos;
    private static int textVariant;
    private static int[] slideTimers;
    private static int speechBoxTimer;

    private static int textShowTime;
    private static boolean clearSpeakersAtEnd;

    private static int[] speakerIds;
    private static int[] colorB;

    private static int nameLabel;

    private static boolean nameOnRight;

    private static boolean advanceRequested;

	private static int scriptStart;

	private static boolean panelOpen;

	private static boolean faceRight;

    private static int[] barHeights;

    private static int[] barTargets;

	private static int animStep;

    private static int pageStart;

	private static int charEnd;

    private static int[] hintSparks;

    private static int nextHintSpark;

	private static int scenePhase;
    private static int commandStep;
	private static boolean sceneSolved;
	private static boolean flagB;

	private static int pendingGainItem;

    private static int pendingBankEvent;

    private static int pendingObjectEvent;

    private static int pendingSceneSwitch;
    private static int pendingSound;

    private static int pendingFlashMode;

    private static int pendingSwitchSlot;

	private static int pendingToggleValue;

	private static int pendingLoseItem;
	private static int[] cellData;

    private static int cellCount;

	private static int[] sceneScripts;

    private static int[] scriptEntries;

	private static int sceneScriptCount;

    private static int activeScript;

    private static int introScript;

    private static int outroScript;

    private static int missScript;

    private static int failedComboScript;

    private static int repeatScript;

    private static boolean slotsReady;

	private static int[] itemCombos;

    private static int itemComboCount;

    private static int[] cellSceneLinks;

    private static int cellSceneLinkCount;

    private static int[] cellTakeItems;

	private static int cellTakeItemCount;

	private static int[] cellSounds;

    private static int cellSoundCount;

	private static int[] cellResultSounds;

    private static int cellResultSoundCount;

	private static int[] cellModes;

    private static int cellModeCount;

    private static int flashTimer;

    private static int flashMode;

    private static int zoomCell;

    private static int zoomImage;

	private static int zoomDirection;

    private static int zoomX;

	private static int zoomY;

    private static int zoomScale;

    private static int zoomStartScale;

    private static int zoomFromX;

    private static int zoomFromY;

    private static int zoomToX;

    private static int zoomToY;

    private static int usedItemId;

    private static boolean hotspotActive;

    private static boolean hotspotPressed;

    private static int startDelay;

    private static int missCount;

    private static int hintTimer;

	private static int ringLife;

	private static int ringAngle;

    private static int ringRadius;

    private static int ringX;

    private static int ringY;

    private static int burstLife;

    private static int burstX;

    private static int burstY;

	private static int coastX;

    private static int coastY;

    private static boolean reopenBarPending;

    private static int energyLevel;

    private static int[] soundTable;

    private static int barPanel;
    private static int itemScroll;
    private static int pendingItemScroll;
    private static int barItemCount;
    private static int visibleSlots;
    private static int heldItem;
    private static int itemViewWidth;
    private static int itemRowWidth;

    private static boolean itemBlinking;

    private static int blinkItem;
    private static int pairHintStep;
    private static int pairHintFirst;
    private static int pairHintSecond;
    private static int playerSpeed;
    private static int hintSparkX;
    private static int hintSparkY;
    private static int bottomBarHeight;
    private static int barFocus;

    private static boolean barBusy;
    private static boolean barFocused;
    private static boolean barPressPending;
    private static boolean landed;
    private static boolean blocked;
    private static boolean bankCounterBlink;

    private static int blinkTimer;
    private static int itemBarSlide;
    private static int itemBarSlideDir;

    private static String listTitle;

    private static int listSlide;
    private static int listSlideDir;
    private static int panelOriginX;
    private static int panelOriginY;
    private static int infoItemId;

    private static boolean infoItemGained;

    private static int infoSlide;
    private static int infoSlideDir;

    private static String[] infoHeaderLines;
    private static String[] infoBodyLines;

    private static int infoScroll;
    private static int infoScrollMax;
    private static int infoScrollable;
    private static int listScroll;
    private static int listContentHeight;
    private static int listViewHeight;

    private static boolean isCursorScene;
    private static boolean hasItemBar;
    private static boolean cursorMovedByKey;

    private static int listPanelWidth;
    private static int listPanelHeight;

    private static int[] inventoryTable;
    private static int[] hitAreaX;
    private static int[] hitAreaY;
    private static int[] hitAreaWidth;
    private static int[] hitAreaHeight;
    private static int[] hitAreaIds;
    private static int[] nodeScript;

    private static int nodeHeaderPos;
    private static int currentNode;
    private static int goalNode;
    private static int progressMax;
    private static int meterPos;
    private static int meterFromNode;
    private static int meterTarget;
    private static int turnButton;

    private static boolean turnButtonPressed;
    private static boolean stepResolved;
    private static boolean introFinished;

    private static int shakeX;
    private static int progressPanelTimer;

    private static boolean nodeUnchanged;
    private static boolean itemBarWasOpen;
    private static boolean buttonsStacked;

    private static int revealTimer;
    private static int hintItem;
    private static int fadeColor;
    private static int prevChoiceState;
    private static int choiceLayout;
    private static int shufflePages;
    private static int targetPickMode;
    private static int pageMode;

    private static boolean lastItemReserved;

    private static int[] choiceData;

    private static int choiceDataLength;
    private static int correctAnim;
    private static int wrongAnim;
    private static int finalAnim;
    private static int firstPageAnim;
    private static int pageEntryAnim;
    private static int lastWrongAnim;
    private static int lastCorrectAnim;

    private static int[] pageOrder;

    private static int pageIndex;
    private static int pageTotal;
    private static int pageStartPos;

    private static int[] stripImages;
    private static int[] slotOverlays;
    private static int[] slotKinds;
    private static int[] headerTargets;

    private static int targetLabel;
    private static int pageCaption;
    private static int recordStart;
    private static int recordEnd;
    private static int stripItemCount;
    private static int stripGap;
    private static int stripFits;
    private static int touchStartY;
    private static int stripX;
    private static int stripScroll;
    private static int stripWidth;
    private static int softKeyLeft;
    private static int pagesNeeded;
    private static int answerImage;
    private static int prevAnswerImage;
    private static int mainImage;
    private static int prevMainImage;
    private static int captionLabel;
    private static int mainOverlay;
    private static int pickedTarget;
    private static int answerKind;
    private static int headerHeight;
    private static int stripRowY;
    private static int labelPadding;
    private static int stripTargetItem;
    private static int stripTargetScroll;
    private static int stripScrollFrom;
    private static int stripMaxWidth;
    private static int stripMaxHeight;
    private static int stripScrollMax;
    private static int noticeLabel;

    private static String[] noticeLines;

    private static int extraLines;

    private static int maxTextWidth;

    private static int timeoutMs;

    private static int animStart;

    private static int slideAmount;

    private static int noticePageTimer;

    private static int recordStride;

    private static int baseY;

	private static boolean confirmPressed;

	private static boolean cursorShown;

    private static int stripSelected;

    private static int stripRequested;

    private static int pagesDone;

	private static boolean isComplete;

    private static boolean eventAnimArmed;

	private static int[] bankTable;
    private static String[] bankNames;
    private static int bankWrapWidth;
    private static int[] objectTable;
    private static String[] objectNames;
    private static int objectStride;
    private static int objectWrapWidth;
    private static boolean isScanning;
    private static int lastScene;
    private static int episodeNo;
	private static int[] activeIds;
    private static int frameCounter3;
    private static int nextScene;
    private static int pendingScene;
    private static boolean isFadingIn;
    private static boolean isDirtyFrame;
    private static int fadeTimer;
    private static int defaultMusic;
    
    private static int[] shapeIndex;
    private static int[] shapeData;
    
    private static int shapeIndexLength;
    private static int shapeDataLength;

    // Background colour value meaning "no background fill".
    private static final int NO_BACKGROUND = 16711935;

    private static final int SHAPE_END = -16776957;

    private static final int SHAPE_LINE = -16776956;

    private static final int SHAPE_RECT_OUTLINE = -16776955;

    private static final int SHAPE_RECT_FILL = -16776954;

    private static final int SHAPE_GRADIENT_H = -16776953;

    private static final int SHAPE_GRADIENT_V = -16776952;

    private static final int SHAPE_TRIANGLE_OUTLINE = -16776951;

    private static final int SHAPE_TRIANGLE_FILL = -16776950;

    private static final int SHAPE_TRIANGLE_FAN = -16776949;

    private static final int SHAPE_CIRCLE_OUTLINE = -16776948;

    private static final int SHAPE_CIRCLE_FILL = -16776947;

    private static final int SHAPE_ELLIPSE = -16776946;

    private static final int SHAPE_ELLIPSE_FILL = -16776945;

    // Refills the reader and reports whether count bytes are available.
    private static boolean hasAvailable(BufferBase src, int count) 
    {
        src.fill(count);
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
        src.fill(count);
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
        if (crcTable == null) {
            crcTable = new int[256];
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
                crcTable[index] = value;
            }
        }
        for (int i = 0; i < length; i++) {
            // data[i] is a signed byte; the & 0xff drops the sign-extended high bits, so the index
            // stays within 0..255.
            crcValue = crcTable[(crcValue ^ data[i]) & 0xff] ^ (crcValue >>> 8);
        }
    }

    /**
     * Big-endian, as PNG stores lengths and IHDR fields.
     */
    private static void writeIntTo(int offset, int value) 
    {
        pngChunkData[offset] = (byte) (value >> 24);
        pngChunkData[offset + 1] = (byte) (value >>> 16);
        pngChunkData[offset + 2] = (byte) (value >>> 8);
        pngChunkData[offset + 3] = (byte) value;
    }

    private static void appendBytes(byte[] data, int length) 
    {
        for (int i = 0; i < length; i++) {
            pixelBuffer[pngWritePos++] = data[i];
        }
    }

    private static void appendInt(int value) 
    {
        pixelBuffer[pngWritePos++] = (byte) (value >> 24);
        pixelBuffer[pngWritePos++] = (byte) (value >>> 16);
        pixelBuffer[pngWritePos++] = (byte) (value >>> 8);
        pixelBuffer[pngWritePos++] = (byte) value;
    }

    // Appends a PNG chunk (length, type, data from pngChunkData, CRC).
    private static void writeChunk(byte[] type, int length) 
    {
        // The CRC covers the type and data but not the length field. Data always comes from
        // pngChunkData, so the caller fills pngChunkData[0..length) first.
        crcValue = -1;
        appendInt(length);
        appendBytes(type, 4);
        appendBytes(pngChunkData, length);
        updateCrc(type, 4);
        updateCrc(pngChunkData, length);
        appendInt(~crcValue);
    }

    // Builds a PNG from raw pixel data using uncompressed deflate blocks.
    private static int encodePng(int srcOffset) 
    {
        // Output starts at index 0 of pixelBuffer while pixels are read from srcOffset in the same
        // array. srcOffset must sit far enough ahead that the growing output (signature, chunk
        // framing, one filter byte per row) never overwrites unread pixels.
        pngWritePos = 0;
        byte[] signature;
        // The signature must come before IHDR.
        appendBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        int width = dimensionsSwapped ? srcImageHeight : srcImageWidth;
        int height = dimensionsSwapped ? srcImageWidth : srcImageHeight;
        int colorMode = pixelFormat;
        writeIntTo(0, width);
        writeIntTo(4, height);
        // IHDR: bit depth 8, colour type 6 (RGBA) or 3 (indexed), then compression, filter and
        // interlace all 0.
        pngChunkData[8] = 8;
        if (alphaChannel = (colorMode == 255)) {
            pngChunkData[9] = 6;
        } else {
            pngChunkData[9] = 3;
        }
        pngChunkData[10] = 0;
        pngChunkData[11] = 0;
        pngChunkData[12] = 0;
        writeChunk(chunkTypeIhdr, 13);
        if (colorMode != 255) {
            // Starts at entry 1. Expands 5-6-5 to 8 bits by repeating the top bits: red 31 becomes
            // (31 << 3) + (31 >> 2) = 255, and green 63 becomes 252 + 3 = 255.
            for (int p = 1; p < palette[colorMode].length; p++) {
                short entry;
                int red = (entry = palette[colorMode][p]) >> 11 & 0x1f;
                pngChunkData[p * 3] = (byte) ((red << 3) + (red >> 2));
                int green = entry >> 5 & 0x3f;
                pngChunkData[p * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = entry & 0x1f;
                pngChunkData[p * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }
            writeChunk(plteChunkName, palette[colorMode].length * 3 + 3);
            // A one-byte tRNS sets alpha only for palette index 0; all other entries stay opaque.
            writeChunk(chunkTypeTrns, 1);
        }
        // Remembers where the source pixels began, relative to rawPixelStart, so flipBuffer can
        // write back to the same place.
        srcPixelOffset = srcOffset - rawPixelStart;
        // zlib stream header in its own IDAT chunk; PNG decoders join the data of consecutive IDAT
        // chunks into one stream.
        pngChunkData[0] = 120;
        pngChunkData[1] = -38;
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
            // header is 4092; both fit pngChunkData.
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
                    int pixelGreen;
                    int pixelBlue;
                    int alphaOrFilter = 0;
                    // At the start of a row nothing is read and only the filter byte 0 goes out.
                    // Otherwise source bytes b0 b1 b2 b3 are written as b2 b1 b0 b3.
                    if (produced % (width + 1) != 0) {
                        pixelBlue = pixelBuffer[srcOffset];
                        srcOffset++;
                        pixelGreen = pixelBuffer[srcOffset];
                        srcOffset++;
                        int pixelRed = pixelBuffer[srcOffset];
                        srcOffset++;
                        alphaOrFilter = pixelBuffer[srcOffset];
                        srcOffset++;
                        if (alphaOrFilter < 0) {
                            alphaOrFilter += 256;
                        }
                        if (pixelRed < 0) {
                            pixelRed += 256;
                        }
                        if (pixelGreen < 0) {
                            pixelGreen += 256;
                        }
                        if (pixelBlue < 0) {
                            pixelBlue += 256;
                        }
                        pngChunkData[out + 5] = (byte) pixelRed;
                        int newSumA = sumA + pixelRed;
                        int newSumB = sumB + newSumA;
                        newSumA %= 65521;
                        newSumB %= 65521;
                        pngChunkData[++out + 5] = (byte) pixelGreen;
                        newSumA = newSumA + pixelGreen;
                        newSumB = newSumB + newSumA;
                        newSumA %= 65521;
                        newSumB %= 65521;
                        pngChunkData[++out + 5] = (byte) pixelBlue;
                        newSumA = newSumA + pixelBlue;
                        newSumB = newSumB + newSumA;
                        sumA = newSumA % 65521;
                        sumB = newSumB % 65521;
                        out++;
                    }
                    produced++;
                    // Shared tail: writes the row's filter byte or the pixel's fourth byte, and
                    // adds it to the checksum.
                    pngChunkData[out + 5] = (byte) alphaOrFilter;
                    if (alphaOrFilter < 0) {
                        alphaOrFilter += 256;
                    }
                    int tailSumA = sumA + alphaOrFilter;
                    int tailSumB = sumB + tailSumA;
                    sumA = tailSumA % 65521;
                    sumB = tailSumB % 65521;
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
                    pngChunkData[out + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int newSumA = sumA + value;
                    int newSumB = sumB + newSumA;
                    sumA = newSumA % 65521;
                    sumB = newSumB % 65521;
                }
            }
            // Stored deflate block header: BFINAL is set only on the last block, then LEN and its
            // ones' complement NLEN, both little-endian. For LEN 4087 (0x0FF7), NLEN is 0xF008.
            if (remaining == 0) {
                pngChunkData[0] = 1;
            } else {
                pngChunkData[0] = 0;
            }
            pngChunkData[1] = (byte) blockLen;
            pngChunkData[2] = (byte) (blockLen >>> 8);
            pngChunkData[3] = (byte) (65535 - blockLen);
            pngChunkData[4] = (byte) ((65535 - blockLen) >>> 8);
            writeChunk(idatTag, blockLen + 5);
        } while (remaining > 0);
        // The zlib trailer is the Adler-32 in big-endian order, sent in its own IDAT chunk before
        // IEND.
        writeIntTo(0, (sumB << 16) + sumA);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        // Total PNG byte count, all at the start of pixelBuffer.
        pngLength = pngWritePos;
        // Points just past the last source pixel read.
        return srcOffset;
    }

    private static Image decodeImage(byte[] data, int offset, int length) 
    {
        Image image;
        return (image = Image.createImage(data, offset, length));
    }

    // Copies the saved pixels back into pixelBuffer, mirrored horizontally and/or vertically.
    private static void flipBuffer(boolean flipX, boolean flipY) 
    {
        // Reads pixelCopy from srcPixelOffset and writes to rawPixelStart + srcPixelOffset, so it
        // relies on srcPixelOffset and alphaChannel from the latest encodePng.
        dimensionsSwapped = false;
        int step = 1;
        int skip = 0;
        int dst = rawPixelStart + srcPixelOffset;
        int srcIdx = srcPixelOffset;
        // Example with 3 pixels per row and 2 rows. Mirroring left-right writes 2,1,0 and then
        // 5,4,3: after a row dst is at -1, and skip 6 moves it to 5.
        if (flipX) {
            step = -1;
            dst += alphaChannel ? (((srcImageWidth - 1) << 2)) : (srcImageWidth - 1);
            if (!flipY) {
                skip = srcImageWidth << 1;
            }
        }
        // Up-down only: starts at row 1 and writes 3,4,5 then 0,1,2, with skip -6. Both flips
        // start at the last pixel with step -1 and skip 0, which simply reverses the order.
        if (flipY) {
            dst += alphaChannel ? (((srcImageWidth * (srcImageHeight - 1)) << 2)) : (srcImageWidth * (srcImageHeight - 1));
            if (!flipX) {
                skip = -srcImageWidth << 1;
            }
        }
        for (int row = 0; row < srcImageHeight; row++) {
            for (int col = 0; col < srcImageWidth; col++) {
                pixelBuffer[dst] = pixelCopy[srcIdx];
                // The bytes within a pixel keep their order; only whole 4-byte pixels move, so
                // step and skip are scaled by 4.
                if (alphaChannel) {
                    pixelBuffer[dst + 1] = pixelCopy[srcIdx + 1];
                    pixelBuffer[dst + 2] = pixelCopy[srcIdx + 2];
                    pixelBuffer[dst + 3] = pixelCopy[srcIdx + 3];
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
	private static void copyFlipped(boolean flipX, boolean flipY) {
		dimensionsSwapped = true;
		// Writes the pixels transposed. Each source pixel moves stepX = height in the target, so
		// source row i lands in target column i. With width 3 and height 2, row 0 goes to 0, 2 and
		// 4, then stepY of -5 brings row 1 to 1, 3 and 5. When flag is set every pixel is four
		// bytes, so both steps are scaled by four.
		int stepX = srcImageHeight;
		int stepY = -srcImageWidth * srcImageHeight + 1;
		int offset = rawPixelStart + srcPixelOffset;
		int srcPos = srcPixelOffset;
		// The flips start from the far end of a row, a column or both and walk back with negative
		// steps, so the start offset moves by that many pixels.
		if (flipX && flipY) {
			stepX = -srcImageHeight;
			stepY = srcImageHeight * srcImageWidth - 1;
			offset += alphaChannel ? (srcImageWidth * srcImageHeight - 1) << 2 : srcImageWidth * srcImageHeight - 1;
		} else if (flipX) {
			stepY = -srcImageHeight * srcImageWidth - 1;
			offset += alphaChannel ? (srcImageHeight - 1) << 2 : srcImageHeight - 1;
		} else if (flipY) {
			stepY = srcImageHeight * srcImageWidth + 1;
			stepX = -srcImageHeight;
			offset += alphaChannel ? (srcImageHeight * (srcImageWidth - 1)) << 2 : srcImageHeight * (srcImageWidth - 1);
		}
		for (int i = 0; i < srcImageHeight; i++) {
			for (int j = 0; j < srcImageWidth; j++) {
				pixelBuffer[offset] = pixelCopy[srcPos];
				if (alphaChannel) {
					pixelBuffer[offset + 1] = pixelCopy[srcPos + 1];
					pixelBuffer[offset + 2] = pixelCopy[srcPos + 2];
					pixelBuffer[offset + 3] = pixelCopy[srcPos + 3];
					offset += stepX << 2;
					srcPos += 4;
				} else {
					offset += stepX;
					srcPos++;
				}
			}
			if (alphaChannel) {
				offset += stepY << 2;
			} else {
				offset += stepY;
			}
		}
	}

	// Maps an image id to its slot, optionally to the slot of a transformed frame
	private static int loadImage(int imageId, int wantedTransform) {
		if (imageId > 65535) {
			return imageId;
		}
		if (imageId >= 52) {
			return imageId;
		}
		int localId = indexTable[imageId + 63];
		if (wantedTransform != 0) {
			int transform;
			// frameTransforms[slot] holds the transform of the frame in the next slot, and 15 ends
			// the list, so a match returns the slot just after the entry.
			while ((transform = frameTransforms[localId]) != 15) {
				localId++;
				if (transform == wantedTransform) {
					return localId;
				}
			}
		}
		return localId;
	}

	private static int getImageHeight(int id) {
		if (id > 65535) {
			return extImageHeights[id % 65536];
		}
		int localId = loadImage(id, 0);
		return frameImages[localId].getHeight();
	}

	private static int getImageWidth(int id) {
		if (id > 65535) {
			return extImageWidths[id % 65536];
		}
		int localId = loadImage(id, 0);
		return frameImages[localId].getWidth();
	}

	/**
	 * Chunks 10 and up fill the ext image tables from a chunk stream, and lower ids decode images
	 * from resource "g" plus the id. Each read advances pos first and yields -1 when the bytes lie
	 * past limit and canPeek cannot supply them.
	 */
	private static void loadChunk(int chunkId) {
		if (chunkId >= 10) {
			int chunkIndex = chunkId - 10;
			if (chapterTablesReady) {
				clearImages(chunkIndex);
				// The chunk is skipped when the second of its four intTable entries from 150 is
				// zero.
				if (intTable[SCENE_INDEX_BASE + ((chunkIndex << 2) + 1)] != 0) {
					try {
						if (openChunkStream(chunkIndex, 0)) {
							// image table of the chunk, read as big-endian values
							chunkImageFormats = new int[entryCount = (currentChunk.position += 4) > currentChunk.limit
									&& !canPeek(currentChunk, 4) ? -1
									: currentChunk.buffer[currentChunk.position - 4] << 24
											| (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
											| (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8
											| currentChunk.buffer[currentChunk.position - 1] & 0xff];
							chunkImageOffsets = new int[entryCount];
							chunkImageIds = new int[entryCount];
							for (int i = 0; i < entryCount; i++) {
								chunkImageIds[i] = (currentChunk.position += 4) > currentChunk.limit
										&& !canPeek(currentChunk, 4) ? -1
										: currentChunk.buffer[currentChunk.position - 4] << 24
												| (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
												| (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8
												| currentChunk.buffer[currentChunk.position - 1] & 0xff;
							}
							for (int i = 0; i < entryCount; i++) {
								chunkImageFormats[i] = ++currentChunk.position > currentChunk.limit
										&& !canPeek(currentChunk, 1) ? -1
										: currentChunk.buffer[currentChunk.position - 1] & 0xff;
							}
							for (int i = 0; i < entryCount; i++) {
								// Sizes are indexed by id modulo 65536, the same slot
								// getImageWidth and getImageHeight use for ids above 65535.
								extImageWidths[chunkImageIds[i] % 65536] = (currentChunk.position += 4) > currentChunk.limit
										&& !canPeek(currentChunk, 4) ? -1
										: currentChunk.buffer[currentChunk.position - 4] << 24
												| (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
												| (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8
												| currentChunk.buffer[currentChunk.position - 1] & 0xff;
							}
							for (int i = 0; i < entryCount; i++) {
								extImageHeights[chunkImageIds[i] % 65536] = (currentChunk.position += 4) > currentChunk.limit
										&& !canPeek(currentChunk, 4) ? -1
										: currentChunk.buffer[currentChunk.position - 4] << 24
												| (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
												| (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8
												| currentChunk.buffer[currentChunk.position - 1] & 0xff;
							}
							for (int i = 0; i < entryCount; i++) {
								chunkImageOffsets[i] = (currentChunk.position += 4) > currentChunk.limit
										&& !canPeek(currentChunk, 4) ? -1
										: currentChunk.buffer[currentChunk.position - 4] << 24
												| (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
												| (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8
												| currentChunk.buffer[currentChunk.position - 1] & 0xff;
							}
							int chunkPaletteCount;
							chunkPalettes = new short[chunkPaletteCount = ++currentChunk.position > currentChunk.limit
									&& !canPeek(currentChunk, 1) ? -1
									: currentChunk.buffer[currentChunk.position - 1] & 0xff][];

							for (int i = 0; i < chunkPaletteCount; i++) {
								int chunkColorCount = ++currentChunk.position > currentChunk.limit
										&& !canPeek(currentChunk, 1) ? -1
										: currentChunk.buffer[currentChunk.position - 1] & 0xff;
								chunkPalettes[i] = new short[chunkColorCount];
								// Entry 0 of each sub table is never filled, and the stored count
								// includes it.
								for (int j = 1; j < chunkColorCount; j++) {
									chunkPalettes[i][j] = (currentChunk.position += 2) > currentChunk.limit
											&& !canPeek(currentChunk, 2) ? (short) -1
											: (short) (currentChunk.buffer[currentChunk.position - 2] << 8
													| currentChunk.buffer[currentChunk.position - 1] & 0xff);
								}
							}

							// The tables read above are only valid during prepareChunkImages and
							// rebuildImages, because they are released right after.
							prepareChunkImages();
							imageChunkIndex = chunkIndex;
							rebuildImages();
							for (int i = 0; i < chunkPaletteCount; i++) {
								chunkPalettes[i] = null;
							}
							chunkPalettes = null;
							chunkImageIds = null;
							chunkImageFormats = null;
							chunkImageOffsets = null;
						}
						return;
					} catch (Exception ex) {
						return;
					}
				}
			}
			return;
		}

		int index = indexTable[chunkId + 53];

		if (!paletteLoaded) {
			try {
				closeReader(reader);
				reader = openResource("p", 0);
				int paletteCount;
				palette = new short[paletteCount = ++reader.position > reader.limit
						&& !canPeek(reader, 1) ? -1
						: reader.buffer[reader.position - 1] & 0xff][];
				for (int i = 0; i < paletteCount; i++) {
					int colorCount = ++reader.position > reader.limit
							&& !canPeek(reader, 1) ? -1
							: reader.buffer[reader.position - 1] & 0xff;
					palette[i] = new short[colorCount];

					for (int j = 1; j < colorCount; j++) {
						palette[i][j] = (reader.position += 2) > reader.limit
								&& !canPeek(reader, 2) ? (short) -1
								: (short) (reader.buffer[reader.position - 2] << 8
										| reader.buffer[reader.position - 1] & 0xff);
					}
				}

				// This is set only after the whole table was read, so a failed read is tried again
				// on the next call.
				paletteLoaded = true;
			} catch (Exception ex) {
			}
		}
		// A filled first slot means the chunk is already loaded.
		if (frameImages[index] != null) {
			return;
		}
		try {
			closeReader(reader);
			reader = openResource("g" + chunkId, 0);
			// Slots from indexTable[53 + chunkId] up to indexTable[54 + chunkId] belong to this
			// chunk, and decodePngFrame returns the next slot each time.
			for (; index < indexTable[53 + (chunkId + 1)]; index = decodePngFrame(index)) {
				tickWhileLoading(2, index);
			}

			reader = closeReader(reader);

		} catch (Exception ex) {
		}
	}

	private static void unloadChunk(int chunkId) {
		if (chunkId >= 10) {
			clearImages(chunkId - 10);
			return;
		}
		for (int i = indexTable[chunkId + 53]; i < indexTable[53 + (chunkId + 1)]; i++) {
			frameImages[i] = null;
		}
	}

	/**
	 * Runs between reading a chunk's image table and rebuildImages. The header stream is closed
	 * because rebuildImages reopens the file and seeks to the pixel data itself. dimensionsSwapped may
	 * still be set by the last rotated "g" frame (copyFlipped), and encodePng would then swap the
	 * width and height of every chunk image, so it is cleared as decodePngFrame does before a base
	 * image.
	 */
	private static void prepareChunkImages() {
		closeCurrentChunk();
		dimensionsSwapped = false;
	}

	private static int decodePngFrame(int index) {
		try {
			srcImageWidth = (reader.position += 2) > reader.limit && !canPeek(reader, 2) ? -1
					: (reader.buffer[reader.position - 2] & 0xff) << 8 | reader.buffer[reader.position - 1] & 0xff;
			srcImageHeight = (reader.position += 2) > reader.limit && !canPeek(reader, 2) ? -1
					: (reader.buffer[reader.position - 2] & 0xff) << 8 | reader.buffer[reader.position - 1] & 0xff;
			// format 255 means four bytes per pixel
			int pixelBytes = ((pixelFormat = ++reader.position > reader.limit && !canPeek(reader, 1) ? -1
					: reader.buffer[reader.position - 1] & 0xff) == 255 ? srcImageWidth << 2 : srcImageWidth) * srcImageHeight;
			// The pixel bytes are read into the tail of pixelBuffer, ending one byte before its end.
			// With width 10, height 8 and format 255 that is 320 bytes at offset 23568, so a frame
			// may have at most 23888 pixel bytes.
			int pixelStart = pixelBufferSize - pixelBytes - 1;
			readBytes(reader, pixelBuffer, pixelStart, pixelBytes);
			dimensionsSwapped = false;
			rawPixelStart = pixelStart;
			// pixelCopy keeps an unchanged copy of the pixels, since the buffer is rewritten for
			// each transformed frame.
			for (int i1 = 0; i1 < pixelBytes; i1++) {
				pixelCopy[i1] = pixelBuffer[i1 + pixelStart];
			}
			encodePng(pixelStart);
			frameImages[index] = decodeImage(pixelBuffer, 0, pngLength);
			// Only the low four bits count, so one image has at most 15 extra frames.
			int frameCount = (++reader.position > reader.limit && !canPeek(reader, 1) ? (byte) -1
					: reader.buffer[reader.position - 1]) & 0xf;
			if (frameCount > 0) {
				int frames[] = new int[frameCount];
				for (int j = 0; j < frameCount; j++) {
					frames[j] = ++reader.position > reader.limit && !canPeek(reader, 1) ? -1
							: reader.buffer[reader.position - 1];
				}
				for (int j = 0; j < frameCount; j++) {
					int transformCode = frames[j];
					// Restoring the saved bytes first makes every transform start from the
					// original pixels rather than the previous frame's output.
					for (int i1 = 0; i1 < srcPixelOffset; i1++) {
						pixelBuffer[i1 + rawPixelStart] = pixelCopy[i1];
					}
					// Codes outside 1 to 7 leave the buffer as restored, so that frame is a copy
					// of the base image.
					switch (transformCode) {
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

					encodePng(rawPixelStart);
					frameImages[index + 1] = decodeImage(pixelBuffer, 0, pngLength);

					// Each frame goes in the slot after the previous one, and its code is stored
					// one slot earlier, which is the layout loadImage walks.
					frameTransforms[index] = frames[j];
					index++;
				}

				// 15 marks the end of this image's frame list.
				frameTransforms[index] = 15;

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
	private static void selectDrawTarget(int slot) {
		graphics = frameImages[slot].getGraphics();
	}

	/**
	 * Loads the sound data of one of three songs. The first call sets up the tables. soundInitialized stays
	 * false only until then, and stopSound and unloadSound do nothing before it.
	 */
	private static void loadSound(int songId) {
		if (!soundInitialized) {
			player = null;
			currentSoundId = -1;
			songLoaded = new boolean[3];
			soundData = new byte[4][];
			for (int i = 0; i < 3; i++) {
				songLoaded[i] = false;
			}
			soundInitialized = true;
		}
		if (songLoaded[songId]) {
			return;
		}
		short i = indexTable[songId + 118];
		short elementCount = indexTable[songId + 115];
		int chunkId = intTable[i + 6];
		try {
			closeReader(reader);
			reader = openResource("s", chunkId);
			int index = i;
			// The song's elements start at indexTable[songId + 118] and run for
			// indexTable[songId + 115] entries. Other types are skipped by their length to keep
			// the stream in step.
			while (index < i + elementCount) {
				tickWhileLoading(3, index);
				byte elementType = elementTable[index + 4];
				int bufSize = intTable[index + 68];
				switch (elementType) {
					case 1:
					case 11:
						short soundIndex = indexTable[index + 121];
						soundData[soundIndex] = new byte[bufSize];
						readBytes(reader, soundData[soundIndex], 0, bufSize);
						break;
					default:
						reader.position += bufSize;
						break;
				}

				index++;
			}
			songLoaded[songId] = true;
		} catch (Exception ex) {
		}
	}

	private static void unloadSound(int songId) {
		if (!soundInitialized) {
			return;
		}
		if (songLoaded[songId]) {
			short firstElement = indexTable[songId + 118];
			short elementCount = indexTable[songId + 115];
			// The sound playing now is stopped first if it is one of this song's elements.
			if (firstElement <= currentSoundId && firstElement + elementCount > currentSoundId) {
				stopSound();
			}
		}
		if (songLoaded[songId]) {
			short firstElement = indexTable[songId + 118];
			short elementCount = indexTable[songId + 115];
			int index = firstElement;
			while (index < firstElement + elementCount) {
				byte elementType = elementTable[index + 4];
				switch (elementType) {
					case 1:
						short soundIndex = indexTable[index + 121];
						soundData[soundIndex] = null;
						break;
					default:
						break;
				}

				index++;
			}
			songLoaded[songId] = false;
		}
	}

	// /////////////////////////////////////////////////////////////
	// / Play Sound
	// ////////////////////////////////////////////////////////////
	private static void playSound(int index, int priority, int loopCount) {
		byte type = elementTable[index + 4];
		if (flagBytes[0] == 0 || type == 0) {
			return;
		}
		// a lower priority sound does not interrupt one that is still playing
		if (priority < soundPriority && (soundLoopCount <= 0
				|| currentTime < soundStartTime + soundLoopCount * soundLength)) {
			return;
		}
		stopSound();
		short soundIndex = indexTable[index + 121];
		switch (type) {
			case 1: {
				int loops = loopCount;
				String typeString = "audio/midi";
				stopSound();
				try {
					player = Manager.createPlayer(new ByteArrayInputStream(
							soundData[soundIndex]), typeString);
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
					ToneControl toneControl = (ToneControl) player
							.getControl("ToneControl");
					toneControl.setSequence(soundData[soundIndex]);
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
		soundStartTime = currentTime;
		soundPriority = priority;
		soundLength = intTable[index + 37];
		soundLoopCount = loopCount;
	}

	private static void stopSoundIfCurrent(int soundId) {
		if (soundId == currentSoundId) {
			stopSound();
		}
	}

	private static void stopSound() {
		// The priority state is cleared even when nothing plays, so the next playSound is never
		// refused.
		soundStartTime = 0;
		soundPriority = 0;
		soundLength = 0;
		if (currentSoundId == -1 || !soundInitialized) {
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
		final int fontId = font & 0x7f;
		if (fontId >= 3) {
			x -= alignOffsetX(align, measureText(font, string));
			y -= alignOffsetY(align, getFontHeight(font));

		}
		{
			final Graphics g = graphics;
			final int fontIndex = (byte) (font & 0x7f) & 0xff;
			// setFont is called only when the target, tickCount or font id changed since the last
			// call. selectDrawTarget changes graphics, which forces it again.
			if (cachedGraphics != g || cachedFontTick != tickCount
					|| cachedFontId != fontIndex) {
				cachedGraphics = g;
				cachedFontTick = tickCount;
				cachedFontId = fontIndex;
				g.setFont(selectFont(fontIndex));
			}

		}

		// The outline is drawn in black four times around the text, then the caller's color is
		// restored for the text on top.
		int color = graphics.getColor();
		graphics.setColor(0x000000);
		// 0x400 draws a one pixel black outline around the text
		if ((font & 0x400) != 0) {
			if (fontId >= 3) {
				drawString(font & 0x7f, string, x - 1, y);
			} else {
				graphics.drawString(string, x - 1, y, align);
			}
			if (fontId >= 3) {
				drawString(font & 0x7f, string, x, y - 1);
			} else {
				graphics.drawString(string, x, y - 1, align);
			}
			if (fontId >= 3) {
				drawString(font & 0x7f, string, x + 1, y);
			} else {
				graphics.drawString(string, x + 1, y, align);
			}
			if (fontId >= 3) {
				drawString(font & 0x7f, string, x, y + 1);
			} else {
				graphics.drawString(string, x, y + 1, align);
			}

		}
		graphics.setColor(color);
		if (fontId >= 3) {
			drawString(font & 0x7f, string, x, y);
		} else {
			graphics.drawString(string, x, y, align);
		}

	}

	private static int measureText(int font, String string) {
		int fontId = font & 0x7f;
		if (fontId >= 3) {

			int textWidth = 0;
			for (int i = 0; i < string.length(); i++) {
				final char ch = string.charAt(i);
				int glyphIndex = findGlyphIndex(fontId, ch);
				// Glyph widths are signed bytes, so a width must be between 0 and 127.
				glyphIndex += elementTable[fontId - 3];
				textWidth += elementTable[1 + glyphIndex];
			}
			return textWidth;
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
		int fontId = font & 0x7f;
		if (fontId >= 3) {
			return elementTable[fontId - 3 + 4];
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
		clipRectHeight = h;
		graphics.setClip(clipX, clipY, clipWidth, clipRectHeight);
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
		if (y2 < clipY || y >= clipY + clipRectHeight) {
			return;
		}
		int upperHeight = y1 - y;
		int totalHeight = y2 - y;
		int lowerHeight = y2 - y1;
		int upperSlope = 0;
		int longSlope = 0;
		int lowerSlope = 0;
		// Slopes are in 8.8 fixed point: 10 pixels over 4 rows gives 2560 / 4 = 640, which is 2.5
		// pixels per row. A flat edge keeps slope 0, so there is no division by zero.
		if (upperHeight != 0) {
			upperSlope = ((x1 - x) << 8) / upperHeight;
		}
		if (totalHeight != 0) {
			longSlope = ((x2 - x) << 8) / totalHeight;
		}
		if (lowerHeight != 0) {
			lowerSlope = ((x2 - x1) << 8) / lowerHeight;
		}
		int shortEdgeX = 0;
		int longEdgeX = 0;
		for (int j = y; j < y1; j++) {
			fillHorizontalLine(x + (shortEdgeX >> 8), j, x + (longEdgeX >> 8));
			shortEdgeX += upperSlope;
			longEdgeX += longSlope;
		}

		// longEdgeX follows the long edge across both halves, while shortEdgeX restarts on the edge from the
		// middle vertex. Row y2 itself is not filled.
		shortEdgeX = 0;
		for (int j = y1; j < y2; j++) {
			fillHorizontalLine(x1 + (shortEdgeX >> 8), j, x + (longEdgeX >> 8));
			shortEdgeX += lowerSlope;
			longEdgeX += longSlope;
		}

	}

	private static void drawTriangleOutline(int x1, int y1, int x2, int y2,
			int x3, int y3) {
		graphics.drawLine(x1, y1, x2, y2);
		graphics.drawLine(x2, y2, x3, y3);
		graphics.drawLine(x3, y3, x1, y1);
	}


	private static void resetClock() {
		tickCount = 0;
		frameSampleCount = 0;
		frameDelta = 0;
		accumulatedMs = 0;
		musicOn = false;
		// Clearing the samples makes the next tickClock report a zero average interval.
		currentTime = (int) System.currentTimeMillis() - clockBase;
		for (int i = 0; i < 4; i++) {
			frameTimes[i] = 0;
		}
		blinkOn = true;
		blinkStartMs = 0;
	}

	// Advances the smoothed clock: averages the last frame intervals and eases towards the real time.
	private static void tickClock() {
		tickCount++;
		prevSmoothedTime = currentTime;
		realTime = (int) System.currentTimeMillis() - clockBase;
		final int adjust = realTime - prevSmoothedTime;

		for (int j = 0; j < 3; j++) {
			frameTimes[j] = frameTimes[j + 1];
		}
		frameTimes[3] = realTime;
		if (frameSampleCount < 4) frameSampleCount++;
		// Averages the interval over the stored samples. Times 0, 40, 80 and 120 give (120 - 0) /
		// 3 = 40 ms; a single sample gives 0.
		if (frameSampleCount > 1)
			averageDelta = (realTime - frameTimes[4 - frameSampleCount]) / (frameSampleCount - 1);
		else
			averageDelta = 0;
		frameDelta = currentTime;
		currentTime += averageDelta;
		// Closes a quarter of the remaining gap to the real clock. Example: currentTime 100 plus an
		// average of 40 gives 140; with realTime 160 it gains (160 - 140) >> 2 = 5 and becomes 145.
		currentTime += (realTime - currentTime) >> 2;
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

	private static void tickWhileLoading(final int loadStage, final int loadIndex) {
		final long diff;
		// Runs at most once per 50 ms of wall time. A negative difference, from the system clock
		// going back, is let through.
		if ((diff = System.currentTimeMillis() - lastLoadTickMs) >= 0L && diff < 50L) {
			return;
		}
		if (!gameInitialized) {
			return;
		}
		tickClock();
		// If the smoothed clock went backwards, the last tick is put 1000 ms behind so the 200 ms
		// check below fires at once.
		if (lastPaintTime > currentTime) {
			lastPaintTime = currentTime - 1000;
		}
		// A frame is flushed every 200 ms of smoothed time. messageShown is set only while
		// skipQuoteScreen is off.
		if (currentTime - lastPaintTime > 200) {
			flushFrame();
			lastPaintTime = currentTime;
			if (!skipQuoteScreen) {
				messageShown = true;
			}
		}
		lastLoadTickMs = System.currentTimeMillis();
	}

	public final void hideNotify() {
		gamePaused = true;
		if (soundOn && !animating && !episodeSwitching) {
			// keyPressed adds 50 back, so this queues the code held in indexTable[33].
			instance.keyPressed(indexTable[33] - 50);
		}

		stopSound();

		if (ended) {
			returnToMenu();
		}
		hidden = true;
	}

	public final void showNotify() {
		if (!episodeSwitching && musicStarted && !gameInProgress && (ended || !gameInProgress)) {
			playSound(6, 1, 0);
		}
		clearKeyPress();
		isDirty = true;
		if (soundOn && !animating && !episodeSwitching) {
			instance.keyPressed(indexTable[33] - 50);
		}
		hidden = false;
	}

	private static byte[] readRecord(final String recordName) {
		RecordStore recordStore = null;
		byte[] data = null;

		try {
			// Reading never creates the store. null is returned when the store is missing or
			// record 1 cannot be read, and the store is still closed.
			recordStore = RecordStore.openRecordStore(recordName, false);
			data = recordStore.getRecord(1);
		} catch (Exception ex) {}

		try {
			if (recordStore != null) recordStore.closeRecordStore();
		} catch (Exception ex2) {}

		return data;
	}

	private static boolean writeRecord(final String recordName, final byte[] data) {
		RecordStore recordStore = null;
		boolean ok = true;

		try {
			recordStore = RecordStore.openRecordStore(recordName, true);

			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(data, 0, data.length);
			final byte[] bytes = buf.toByteArray();

			// A fresh store gets its first record added, which makes it record 1. Later writes
			// overwrite record 1.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				recordStore.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception ex) {
			// Any failure, including null data, returns false, and the store is still closed
			// afterwards.
			ok = false;
		}

		try {
			if (recordStore != null) recordStore.closeRecordStore();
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
		cursor.buffer = new byte[4096];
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
		final byte[] data = new byte[length];
		try {
			// reader is shared, so any reader left open by an earlier load is closed
			// first.
			closeReader(reader);
			reader = openResource("b" + bin, off);
			readBytes(reader, data, 0, length);
			reader = closeReader(reader);
		} catch (Exception e) {
		}
		return data;
	}

	private static int[] loadIntArray(final int bin, final int off, final int length, final int[] key) {
		final int[] values = new int[length >> 2];
		final byte[] rawBytes = loadBinary(bin, off, length, null);
		for (int i = 0; i < length; i += 4) {
			// Bytes are read big-endian, so 00 00 01 02 gives 258. length must be a multiple of 4,
			// or the last read runs past the array.
			values[i >> 2] = ((rawBytes[i] & 255) << 24) + ((rawBytes[i + 1] & 255) << 16) + ((rawBytes[i + 2] & 255) << 8) + (rawBytes[i + 3] & 255);
		}
		return values;
	}

	private static void vibrate(final int durationMs) {
		// Vibrates only when options[1] is nonzero.
		if (flagBytes[1] != 0) S.display.vibrate(durationMs);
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
		String result = str.substring(0, pos);
		result += replacement;
		result += str.substring(pos + key.length(), str.length());
		return result;
	}

	private static void clearKeyPress() {
		keyQueueLength = 0;
		for (int i = 0; i < 110; i++) {
			keysDown[i] = false;
		}
	}

	public final void keyPressed(int keyCode) {
		lastKeyTime = (int) System.currentTimeMillis();
		boolean outOfRange;
		synchronized (lock) {
			lock.notifyAll();
			// Codes are stored shifted by 50, so only -50 to 59 fit the 110 key slots. Any thread
			// waiting on lock is woken even when the code is dropped.
			outOfRange = (keyCode + 50 >= 110);
			outOfRange |= (keyCode < -50);
		}
		if (outOfRange) return;
		inputPending = true;
		// A queue holding 19 events is emptied, losing the unprocessed ones, so at most 19 events
		// are ever queued.
		if (keyQueueLength >= 19) clearKeyPress();
		keyCode += 50;
		keyQueueCodes[keyQueueLength] = keyCode;
		keyQueuePressed[keyQueueLength] = true;
		keyQueueLength++;
	}

	public final void keyReleased(int keyCode) {
		if (keyCode + 50 >= 110 | keyCode < -50) return;
		inputPending = true;
		if (keyQueueLength >= 19) clearKeyPress();
		keyCode += 50;
		keyQueueCodes[keyQueueLength] = keyCode;
		keyQueuePressed[keyQueueLength] = false;
		keyQueueLength++;
	}

	private static void processKeyQueue() {
		for (int i = 0; i < keyQueueLength; i++) {
			final int keyCode = keyQueueCodes[i];
			if (keyQueuePressed[i]) {
				keysDown[keyCode] = true;
				if (activeKeyMode != 0) {
					if (activeKeyMode == 0) {
						continue;
					}
					boolean handled;
					if ((activeKeyMode & 1) == 1) {
						if (keyIs(keyCode, 131101)) {
							scrollToLine(4);
							handled = true;
						} else if (keyIs(keyCode, 131103)) {
							scrollToLine(2);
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
					if (!leaveMenuRequested) {
						final int menuId = fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0;
						if (menuId == 6) {
							if (autoPlaying) {
								handleDialogInput(keyCode);
							} else if (isKeyHeld(131099)) {
								if (phaseClock >> 5 < flagBytes[5]) {
									phaseClock = 3200;
								} else {
									handleInput(new int[]{4}, 64);
								}
							}
						}
						if (!animating) {
							if (soundOn) {
								// The splash ends on a key press only once 6000 ms plus
								// textShowTime have passed since phaseClock.
								if (splashStarted && currentTime - phaseClock > 6000 + textShowTime) {
									soundOn = false;
									unloadChunk(1);
									clearStringRange(1);
									updateMenu();
									clearKeyPress();
								}
							} else {
								switch (focusMode) {
									case 1:
										handleSoftKey(keyCode, fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0);
										break;
									default:
										break;
								}
							}
						}
					}
				} else {
					if (keyIs(keyCode, 262160) || keyIs(keyCode, 262164) || keyIs(keyCode, 262152) || keyIs(keyCode, 262156)) {
						moveKeyHeld = true;
						// moveHoldTime grows by the frame delta for each direction press processed.
						moveHoldTime += frameDelta;
					}
					if (!isFading() && exitCode != 0 && !messageShown) {
						if (autoPlaying) {
							handleDialogInput(keyCode);
						}
						final int leftKey = 131076;
						final int rightKey = 131078;
						if (!actionConsumed) {
							final int oldFocus = barFocus;
							if (barFocused && keyIs(keyCode, 131099)) {
								barPressPending = true;
								actionConsumed = true;
								if (9 <= barFocus && barFocus <= 499) {
									landed = true;
								}
							} else {
								if (keyIs(keyCode, 43)) {
									barPressPending = true;
									barFocus = 3;
									barFocused = true;
									actionConsumed = true;
								}
								if (!actionConsumed && barFocused && barFocus != 6) {
									switch (barPanel) {
										case -1:
											if (keyIs(keyCode, 44)) {
												barFocus = -1;
												barFocused = false;
												break;
											}
											if (keyIs(keyCode, leftKey)) {
												// Focus cycles through 0 to 2. nextMenuFocus gets
												// the slot to start from and the search direction.
												barFocus = nextMenuFocus(barFocus == 0 ? 2 : barFocus - 1, false);
												break;
											}
											if (keyIs(keyCode, rightKey)) {
												barFocus = nextMenuFocus(barFocus == 2 ? 0 : barFocus + 1, true);
											}
											break;
										case 0: {
											int pre;
											// Navigation needs items of kind 1. With a slot
											// selected, pre is forced to 0, which disables left
											// and right.
											final int count = (pre = countInventoryItems(1)) + countInventoryItems(0);
											if (heldItem != -1) {
												pre = 0;
											}
											if (keyIs(keyCode, 44)) {
												barFocus = 0;
												barPressPending = true;
												break;
											}
											if (keyIs(keyCode, leftKey) && pre > 0) {
												if (barFocus == 0) {
													barFocus = 9 + findPrevMarked(count, 1);
													break;
												}
												// Item focus is stored as the item index plus 9.
												// When no marked item lies before the current one,
												// the search restarts from the end.
												if ((barFocus = findPrevMarked(barFocus - 9, 1)) == -1) {
													barFocus = findPrevMarked(count, 1);
												}
												barFocus += 9;
												break;
											}
											if (keyIs(keyCode, rightKey) && pre > 0) {
												if (barFocus == 0) {
													barFocus = 9 + findNextMarked(-1, 1);
													break;
												}
												// Forward search wraps the same way, restarting from
												// before the first item.
												if ((barFocus = findNextMarked(barFocus - 9, 1)) == -1) {
													barFocus = findNextMarked(-1, 1);
												}
												barFocus += 9;
											}
											break;
										}
										case 1:
											if (keyIs(keyCode, 44)) {
												barPressPending = true;
												break;
											}
											if (!keyIs(keyCode, leftKey) && !keyIs(keyCode, rightKey) || 2 != nextMenuFocus(2, true)) {
												break;
											}
											barFocus = 2;
											barPressPending = true;
											break;
										case 2:
											if (keyIs(keyCode, 44)) {
												barPressPending = true;
												break;
											}
											if (!keyIs(keyCode, leftKey) && !keyIs(keyCode, rightKey) || 1 != nextMenuFocus(1, false)) {
												break;
											}
											barFocus = 1;
											barPressPending = true;
											break;
										default:
											break;
									}
									actionConsumed = true;
								} else if (!actionConsumed && keyIs(keyCode, 44)) {
									if ((barFocus = nextMenuFocus(0, true)) != -1) barFocused = true;
									actionConsumed = true;
									if (oldFocus == 6) barPressPending = true;
								}
								// While autoPlaying is on, any focus change is undone unless focus 3
								// was activated.
								if (autoPlaying && (!barPressPending || barFocus != 3)) {
									barFocus = oldFocus;
									barFocused = oldFocus != -1;
								} else {
									if (oldFocus != barFocus) {
										// A move from 6 to 3 is undone, so focus stays on 6.
										if (oldFocus == 6 && barFocus == 3) {
											barFocus = oldFocus;
											barFocused = true;
										}
										if (oldFocus != barFocus && heldItem == -1) {
											if (barFocus >= 9)
												openInfoPanel(getInventoryField(barFocus - 9, 0), false);
											else if (oldFocus == 6 || oldFocus >= 9)
												closeInfoPanel();
										}
									}
									if (heldItem != -1) closeInfoPanel();
								}
							}
						}
						if (attacking && !actionConsumed && !isSpeechAnimating() && keyIs(keyCode, 131099)) {
							advanceRequested = true;
							actionConsumed = true;
						}
						switch (exitCode) {
							case 2:
								if (!attacking && !autoPlaying && !actionConsumed && keyIs(keyCode, 131099)) {
									boolean picked;
									// Only presses inside the bar, the bottom bottomBarHeight pixels of
									// the 297 pixel area, can pick a sprite.
									if (cursorPosY >= 297 - bottomBarHeight) {
										final int target = hitAreaAt(cursorPosX, cursorPosY);
										if (target >= 0 && target < 9 || 9 <= target && target < 499) {
											barPressPending = true;
											barFocus = target;
											barFocused = true;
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
								if (!actionConsumed && !attacking && !autoPlaying && !isShifting() && shakeX == 0) {
									if (keyIs(keyCode, 131099)) {
										turnButtonPressed = true;
										actionConsumed = true;
										break;
									}
									if ((buttonsStacked || !keyIs(keyCode, 131076) && !keyIs(keyCode, 131078))
											&& !keyIs(keyCode, 131072) && !keyIs(keyCode, 131074)) {
										break;
									}
									actionConsumed = true;
									// When nothing is selected, the first move only selects cell
									// 0.
									if (turnButton == -1) {
										turnButton = 0;
										break;
									}
									// In two columns, left and right step by one and up and down
									// by two. In a single column only up and down move, by one.
									if (keyIs(keyCode, 131076) & !buttonsStacked) turnButton -= 1;
									else if (keyIs(keyCode, 131078) & !buttonsStacked) turnButton += 1;
									else if (keyIs(keyCode, 131072)) turnButton -= buttonsStacked ? 1 : 2;
									else if (keyIs(keyCode, 131074)) turnButton += buttonsStacked ? 1 : 2;
									// The four cells wrap: -1 becomes 3 and -2 becomes 2, while 4
									// and 5 become 0 and 1.
									if (turnButton < 0) {
										turnButton = 4 + turnButton;
										break;
									}
									if (turnButton >= 4) turnButton &= 3;
								}
								break;
							case 6:
								if (keyIs(keyCode, 131099) && !actionConsumed) {
									confirmPressed = true;
									actionConsumed = true;
								}
								if (!actionConsumed) {
									// The index is clamped to 0 .. stripItemCount - 1. With choiceLayout 3
									// it does not move but still reports a change.
									if (isKeyHeld(131076)) {
										if (choiceLayout != 3) stripRequested--;
										cursorShown = true;
										actionConsumed = true;
										if (stripRequested < 0) stripRequested = 0;
									}
									if (isKeyHeld(131078)) {
										if (choiceLayout != 3) stripRequested++;
										cursorShown = true;
										actionConsumed = true;
										if (stripRequested >= stripItemCount) stripRequested = stripItemCount - 1;
									}
								}
								if (confirmPressed) cursorShown = true;
								break;
							default:
								break;
						}
					}
				}
			} else if (keysDown[keyCode]) {
				keysDown[keyCode] = false;
				// The movement hold ends only when no direction key is still down.
				if (!processInput(keyCode, false)
						&& ended
						&& !isKeyHeld(262160)
						&& !isKeyHeld(262164)
						&& !isKeyHeld(262152)
						&& !isKeyHeld(262156)) {
					moveKeyHeld = false;
					moveHoldTime = 0;
				}
			}
		}

		keyQueueLength = 0;
	}

	// Codes of 65536 and above pack a count (high 16 bits) and an offset into indexTable (low 16 bits).
	private static boolean isKeyHeld(final int key) {
		if (key < 65536) {
			if (key < 110) {
				return keysDown[key];
			}
		} else {
			// Example: 131099 is count 2 and offset 27, so indexTable[27] and indexTable[28] are
			// checked. Codes from 110 to 65535 are never held.
			for (int i = 0; i < (key >> 16); i++) {
				final short code;
				if ((code = indexTable[(key & 0xffff) + i]) < 110 && keysDown[code]) {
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
		// framePainted is cleared before repainting so flushFrame can wait for this paint.
		// serviceRepaints blocks until pending paints are done.
		framePainted = false;
		repaintRequested = true;
		this.repaint();
		this.serviceRepaints();
	}

	public final void paint(final Graphics g) {
		// The font cache is reset on every paint because the Graphics object may differ.
		cachedFontId = -1;
		// Repaints not requested through requestRepaint draw nothing.
		if (!repaintRequested) return;
		repaintRequested = false;
		graphics = g;
		backGraphics = g;

		if (flushing) {
			if (layoutBusy) {
				String loadingText = labels[66];
				for (int dotIndex = 0; dotIndex < 1 + loadingDotCount % 3; dotIndex++) {
					loadingText += ".";
				}
				loadingDotCount++;

				final int textW;
				// The box is sized on the text with three dots, so its width stays fixed while the
				// dot count cycles from 1 to 3. Its width is the text width plus a quarter.
				final int loadBoxWidth = (textW = measureText(0, labels[66] + "...")) + (textW >> 2);
				final int height = smallFont.getHeight();
				final int loadBoxTop = 148 - (height >> 1) - height;

				graphics.setColor(0);
				// The drop shadow, offset 1 px left and 2 px down, is drawn before the box.
				graphics.fillRect(120 - (loadBoxWidth >> 1) - 1, loadBoxTop + 2, loadBoxWidth, height << 1);
				graphics.setColor(7829367);
				graphics.fillRect(120 - (loadBoxWidth >> 1), loadBoxTop, loadBoxWidth, height << 1);
				graphics.setColor(16777215);
				graphics.drawRect(120 - (loadBoxWidth >> 1), loadBoxTop, loadBoxWidth, height << 1);
				drawTextAligned(0, loadingText, 120 - (measureText(0, labels[66] + "...") >> 1), 148, 36);
				// The loading box is drawn for one logic paint only.
				layoutBusy = false;
			} else {
				paintLoading();
			}
		} else if (!ended) {
			setClipRect(0, 0, 240, 297);
			if (animating) {
				paintMenuScreen(fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0);
			} else if (soundOn) {
				drawCredits();
			} else {
				idleWaitAllowed = true;
				paintMenuScreen(fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0);
			}
		} else {
			paintScene();
		}

		framePainted = true;
	}

	// Forces a repaint through the logic path and waits until paint() has finished.
	private static void flushFrame() {
		// Returns when a paint is already pending, so calls never stack.
		if (!framePainted) return;

		isDirty = false;
		flushing = true;

		instance.requestRepaint();

		// Spins on yield until paint() sets framePainted, so the caller blocks until the frame is
		// drawn.
		do {
			try {
				Thread.yield();
			} catch (Exception e) {}
		} while (!framePainted);

		flushing = false;
	}

	private static BufferBase wrapBytes(final byte[] bytes) {
		final BufferBase wrapper = new BufferBase();
		// Reads the whole array, starting at position 0.
		wrapper.buffer = bytes;
		wrapper.position = 0;
		wrapper.limit = bytes.length;
		return wrapper;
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
        gameInitialized = false;
        framePainted = true;
        activeKeyMode = 0;
        startScroll(0, 0);
        textScrollPos = 0;
        fracTime = 0;
        scrollStartTime = 0;
        layoutString = null;
        closeReader(reader);
        reader = openResource("i", 0);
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
            indexTable[i] = (reader.position += 2) > reader.limit && !canPeek(reader, 2) ? (short) -1
                    : (short) (reader.buffer[reader.position - 2] << 8 | reader.buffer[reader.position - 1] & 0xff);
        }
        intTable = new int[233];
        for (int i = 0; i < 233; i++) {
            // Same scheme with four bytes: 0x00,0x00,0x01,0x00 gives 256. The top byte needs no
            // mask because shifting by 24 pushes any sign extension out.
            intTable[i] = (reader.position += 4) > reader.limit && !canPeek(reader, 4) ? -1
                    : reader.buffer[reader.position - 4] << 24 | (reader.buffer[reader.position - 3] & 0xff) << 16
                    | (reader.buffer[reader.position - 2] & 0xff) << 8 | reader.buffer[reader.position - 1] & 0xff;
        }
        reader = closeReader(reader);
        gameInProgress = false;
        ended = false;
        flushing = false;
        isDirty = false;
        if (!gameInitialized) {
            // The cast keeps the low 32 bits of the clock, so the value may be negative.
            clockBase = (int) System.currentTimeMillis();
            currentTime = 0;
            realTime = 0;
            prevSmoothedTime = 0;
            resetClock();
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
            spritesReady = true;
            sprites = new Sprite[250];
            for (int i = 0; i < 250; i++) {
                sprites[i] = new Sprite();
            }
            freeSlots = new int[250];
            freeSlotCount = 0;
            eventParams = new int[4];
            keyBindings = new Particle[25];
            for (int i = 0; i < 25; i++) {
                keyBindings[i] = new Particle();
            }
            keyBindingCount = 0;
            nextWidgetId = 1;
            resetWidgets();
            soundOn = true;
            pendingMainSubmenu = -1;
            splashStarted = false;
            fireHeld = false;
            menuTitleLabel = -1;
            pendingMenu = -1;
            animating = false;
            leaveEpisode = false;
            catalogTable = null;
            currentEpisode = 0;
            chosenEpisode = 0;
            exitRequested = false;
            targetX = -1;
            lastChoice = -1;
            menuAssetsLoaded = false;
            menuRootLayer = -1;
            menuSoftKeyButton = -1;
            pendingMenuOp = -1;
            messageBoxLayer = -1;
            messageBodyLabel = -1;
            messageTitle = "";
            fadingIn = false;
            blindsClosing = false;
            blindsTime = 0;
            expanding = false;
            blockInput = false;
            animProgress = 0;
            holdActive = false;
            isSettled = false;
            menuSlideTime = 0;
            pendingActionChild = -1;
            pendingAction = -1;
            menuRowWidth = 0;
            cooldownB = 0;
            marqueeTime = 0;
            helpListOffset = 0;
            mainListOffset = 0;
            helpFocusChild = -1;
            mainFocusChild = -1;
            sceneTable = null;
            levelShapes = null;
            nodeScript = null;
            activeIds = null;
            infoHeaderLines = null;
            infoBodyLines = null;
            inventoryTable = null;
            cellData = null;
            scriptEntries = null;
            sceneScripts = null;
            itemCombos = null;
            cellSceneLinks = null;
            cellTakeItems = null;
            cellSounds = null;
            cellResultSounds = null;
            cellModes = null;
            soundTable = null;
            scriptData = null;
            lines = null;
            barHeights = null;
            barTargets = null;
            speakerIds = new int[4];
            colorB = new int[4];
            slideTimers = new int[2];
            dialogLines = null;
            // hitAreaIds uses -1 for an empty slot; the other index arrays start at 0.
            dialogSeen = new boolean[16];
            for (int i = 0; i < 16; i++) {
                dialogSeen[i] = false;
            }
            hitAreaX = new int[16];
            hitAreaY = new int[16];
            hitAreaWidth = new int[16];
            hitAreaHeight = new int[16];
            hitAreaIds = new int[16];
            for (int i = 0; i < 16; i++) {
                hitAreaIds[i] = -1;
            }
            resetLevel();
            objectNames = null;
            objectTable = null;
            bankNames = null;
            bankTable = null;
            choiceData = null;
            pageOrder = null;
            stripImages = null;
            slotOverlays = null;
            slotKinds = null;
            headerTargets = null;
            noticeLines = null;
            attacking = false;
            autoPlaying = false;
            moveHoldTime = 0;
            lastPaintTime = currentTime;
            quoteLines = null;
            barColors = new int[8];
            barPositions = new int[8];
            barSpeeds = new int[8];
            messageShown = false;
            keyPromptShown = false;
            phaseClock = 0;
            quoteIndex = -1;
            quoteAuthors = loadIntArray(1, 0, 120, null);
            skipQuoteScreen = true;
            pendingMode = 1;
            gamePaused = false;
            resolveSceneKey(11, "R");
            drawTargetImage = -1;
            loadStringRange(0);
            gameInitialized = true;
            loadChunk(0);
            startupDone = true;
        }
        gameInProgress = false;
        ended = false;
        flushing = false;
        isDirty = false;
        layoutBusy = false;
        hidden = false;
        updateMenu();
        clearKeyPress();
        // shutdown nulls gameThread, so the loop re-checks it after every call that can end the
        // game and returns at once.
        while (gameThread != null) {
            idleWaitAllowed = false;
            // While hidden is set, the loop only polls every 100 ms.
            while (hidden) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {}
                if (gameThread == null) {
                    return;
                }
            }
            tickClock();
            processKeyQueue();
            if (gameThread == null) {
                return;
            }
            if (activeKeyMode != 0 && (activeKeyMode & 1) != 0) {
                if (isKeyHeld(131101) && !isScrolling() && textScrollPos > 0) {
                    // Speed scales with frame time: a 33 ms frame adds 1584.
                    addVelocity(-frameDelta * 48);
                }
                // textScrollPos is scaled by 1024 relative to lineTops, so a last cost of 300 caps it
                // at 307200. The scrollLineCount test keeps the index from going to -1.
                if (isKeyHeld(131103) && !isScrolling() && scrollLineCount > 0 && textScrollPos < lineTops[scrollLineCount - 1] << 10) {
                    addVelocity(frameDelta * 48);
                }
            }
            int savedDelta = frameDelta;
            // Example: with frameDelta 40 and an empty accumulator, two 16 ms steps run and 8 ms
            // carry into the next frame. A frame under 16 ms runs no step at all.
            accumulator += frameDelta;
            // fixed 16 ms steps
            while (accumulator >= 16) {
                if (keyFocusMode == 1 && !isValidLayer(actionCount)) {
                    actionCount = 0;
                }
                updateLayerMotion(sprites[0]);
                updateLayerTree(sprites[0]);
                accumulator -= 16;
            }
            // Runs once per frame, however many fixed steps ran, including none.
            applyFrameTree(sprites[0]);
            animFrame = savedDelta;
            if (ended) {
                marqueeTime += frameDelta;
                int keepEpisode;
                if (leaveEpisode) {
                    keepEpisode = 0;
                } else if (messageShown) {
                    if (!keyPromptShown) {
                        keyPromptShown = true;
                    }
                    // Keys are cleared after the dismiss key so the same press is not handled
                    // again by the next screen.
                    if (isKeyHeld(262182)) {
                        messageShown = false;
                        keyPromptShown = false;
                        isFadingIn = true;
                        fadeTimer = 0;
                        clearKeyPress();
                        playSound(20, 128, 1);
                    }
                    isDirty = true;
                    keepEpisode = 1;
                } else {
                    if (exitCode != 0) {
                        updateBottomBar();
                    }
                    boolean ok = true;
                    if (!isFading()) {
                        switch (exitCode) {
                            case 1:
                                ok = updateScript();
                                break;
                            case 2:
                                ok = updateCursorScene();
                                break;
                            case 4:
                                ok = updateTurnScene();
                                break;
                            case 6:
                                ok = updateChoiceScene();
                                break;
                            default:
                                break;
                        }
                        if (!ok) {
                            switchScene(nextScene);
                        }
                    } else {
                        // For exitCode 4 or message type 1 during a fade-in, the transition is
                        // held until elapsed passes 2000 ms, counted in frame time.
                        if ((exitCode == 4 || frameCounter3 == 1) && isFadingIn) {
                            int holdFade;
                            if (revealTimer > 2000) {
                                holdFade = 0;
                            } else {
                                revealTimer += frameDelta;
                                holdFade = 1;
                            }
                            if (holdFade == 0) {
                                updateFade();
                            }
                        } else {
                            updateFade();
                        }
                        updateBottomBar();
                    }
                    actionConsumed = false;
                    if (moveKeyHeld) {
                        moveHoldTime += frameDelta;
                    }
                    if (leaveEpisode) {
                        keepEpisode = 0;
                    } else {
                        isDirty = true;
                        keepEpisode = 1;
                    }
                }
                // Leaving the episode: flush and save only when no transition is active, release
                // what exitCode loaded, unload the episode sections and strings, then rebuild the
                // menu. episodeSwitching stays raised for the whole switch.
                if (keepEpisode == 0) {
                    episodeSwitching = true;
                    if (gameThread == null) {
                        return;
                    }
                    if (leaveEpisode) {
                        stopSound();
                    }
                    skipQuoteScreen = true;
                    if (!isFading()) {
                        flushFrame();
                        saveProgress();
                    }
                    if (exitCode != 0) {
                        unloadScreen();
                    }
                    sceneTable = null;
                    inventoryTable = null;
                    unloadChunk(11);
                    clearStringRange(8);
                    clearStringRange(4);
                    unloadChunk(3);
                    clearStringTable(11);
                    if (leaveEpisode) {
                        loadCatalog();
                    }
                    resetClock();
                    gameInProgress = false;
                    ended = false;
                    isDirty = false;
                    updateMenu();
                    clearKeyPress();
                    episodeSwitching = false;
                }
            } else if (!updateMenuScreen()) {
                episodeSwitching = true;
                if (gameThread == null) {
                    return;
                }
                isDirty = false;
                ended = true;
                if (!gameInProgress) {
                    resetState();
                    resetClock();
                    gameInProgress = true;
                    startEpisode();
                } else if (savedLayoutText != null) {
                    layoutText(savedLayoutX, savedLayoutFont, savedLayoutText, savedLayoutWidth, savedLayoutHeight, false, savedLayoutCentered);
                    activeKeyMode = savedKeyMode;
                }
                clearKeyPress();
                episodeSwitching = false;
            }
            if (gameThread == null) {
                return;
            }
            stepScroll();
            if (isDirty) {
                instance.requestRepaint();
                // inputPending is cleared on every pass, so the wait ends only after a yield
                // during which no input arrived and framePainted is set. If framePainted stays
                // false, this thread keeps yielding.
                do {
                    inputPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {}
                } while (!framePainted || inputPending);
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
            // millisecond clock. A timeout leaves lastKeyTime unchanged, so the 10 s wait repeats on
            // later frames while the conditions hold; only an interrupt restamps lastKeyTime.
            if (!ended & idleWaitAllowed & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception ex) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * gameThread is cleared first so the run loop returns at its next check. The loops assume
     * chapters holds 12 entries whenever chapterTablesReady is set.
     */
    public static void shutdown() {
        gameThread = null;
        stopSound();
        saveOptions();
        if (chapterTablesReady) {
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
            extImageWidths = null;
            extImageHeights = null;
            for (int i = 0; i < 12; i++) {
                clearStringTable(i);
            }
            chunkSizes = null;
            entryOffsets = null;
            chapterTablesReady = false;
        }
    }

    private static void destroyMidlet() {
        S app;
        (app = midlet).destroyApp(false);
    }

    private static void returnToMenu() {
        stopSound();
        ended = false;
        updateMenu();
    }

    private static void rebuildImages() {
        int section = imageChunkIndex;
        if (entryCount < 1) {
            return;
        }
        int originalLength = pixelBuffer.length;
        // The palette is deep-copied because chunkPalettes replaces it while decoding, and the copy
        // is put back after closeCurrentChunk.
        short[][] savedPalette = new short[palette.length][0];
        for (int i = 0; i < palette.length; i++) {
            savedPalette[i] = new short[palette[i].length];
            for (int j = 0; j < palette[i].length; j++) {
                savedPalette[i][j] = palette[i][j];
            }
        }
        palette = chunkPalettes;
        openChunkStream(section, 0);
        currentChunk.position += chunkImageOffsets[0];
        for (int i = 0; i < entryCount; i++) {
            // Only the low 16 bits are used for non-negative values, so 70000 gives slot 4464.
            int slot = chunkImageIds[i] % 65536;
            tickWhileLoading(10, i);
            int width = extImageWidths[slot];
            int height = extImageHeights[slot];
            if (width > 0 && height > 0) {
                pixelFormat = chunkImageFormats[i];
                srcImageWidth = width;
                srcImageHeight = height;
                int pixelBytes;
                int neededLength;
                // A type of 255 means four bytes per pixel, otherwise one. For 40x30 at type 255,
                // pixelBytes is 4800 and neededLength is 4800+37+500+768 = 6105, which fits the
                // default 23889 buffer, so nothing is reallocated.
                if ((neededLength = (pixelBytes = (pixelFormat == 255 ? srcImageWidth << 2 : srcImageWidth) * srcImageHeight) + (pixelBytes >> 7) + 500 + 768) > pixelBuffer.length) {
                    pixelBuffer = null;
                    pixelBuffer = new byte[neededLength];
                }
                // The raw pixels are read into the tail of pixelBuffer and encodePng is given
                // their start, leaving the front of the buffer for the encoded image, whose length
                // is then taken from pngLength.
                int start = pixelBuffer.length - pixelBytes - 1;
                readBytes(currentChunk, pixelBuffer, start, pixelBytes);
                try {
                    encodePng(start);
                    images[slot] = Image.createImage(pixelBuffer, 0, pngLength);
                } catch (Exception ex) {}
                // A buffer enlarged for one large image goes back to its original length before
                // the next entry, so the larger array is not kept.
                if (originalLength != pixelBuffer.length) {
                    pixelBuffer = null;
                    pixelBuffer = new byte[originalLength];
                }
            }
        }
        closeCurrentChunk();
        palette = savedPalette;
    }

    private static void clearImages(int sectionIndex) {
        // Entries 126..137 hold each section's first image index and 138..149 its image count, so
        // sectionIndex must be 0..11.
        int first = intTable[sectionIndex + 126];
        int count = intTable[sectionIndex + 138];
        for (int j = 0; j < count; j++) {
            images[first % 65536 + j] = null;
        }
    }

    private static void updateMenu() {
        if (soundOn) {
            loadChunk(1);
            loadStringRange(1);
            flagBytes[0] = 0;
            startTransition(7);
            return;
        }
        leaveMenuRequested = false;
        selectedItem = -1;
        // A pendingMenu is pushed once and then cleared; otherwise menu 2 is used.
        if (gameInProgress) {
            if (pendingMenu != -1) {
                pushMenu(pendingMenu);
                pendingMenu = -1;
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
            int index = indexOfChild(0, 3);
            short menuBase = indexTable[225];
            short nextChild = indexTable[152 + (menuBase + 4 + index)];
            int urlCommand = 14;
            int insertAt = indexOfChild(0, nextChild);
            short base = indexTable[0 + 225];
            // shift the tail up by one and insert the entry
            for (int k = indexTable[152 + (base + 2)] - 1; k > insertAt; k--) {
                indexTable[152 + (base + k + 3)] = indexTable[152 + (base + k + 2)];
            }
            indexTable[152 + (base + insertAt + 3)] = (short) urlCommand;
            if (!fireHeld) {
                loadStringRange(2);
                loadChunk(2);
                loadCatalog();
                menuAssetsLoaded = true;
                pendingMode = 2;
                fireHeld = true;
            }
        }
        pushMenu(0);
        // pendingMainSubmenu is one-shot, pushed above menu 0.
        if (pendingMainSubmenu != -1) {
            pushMenu(pendingMainSubmenu);
            pendingMainSubmenu = -1;
        }
    }

    private static void resetState() {
        clearStringRange(3);
        unloadSound(0);
        statusText = null;
    }

    private static boolean updateMenuScreen() {
        if (soundOn) {
            if (!animating) {
                if (!splashStarted) {
                    resetWidgets();
                    loadSound(0);
                    phaseClock = currentTime;
                    textShowTime = 3000;
                    splashStarted = true;
                }
                // phaseClock is a timestamp here. With textShowTime at 3000, a key press is synthesized
                // after 9000 ms, and sound 6 plays once after 3000 ms; musicStarted latches it.
                if (currentTime - phaseClock > 6000 + textShowTime) {
                    pendingMode = 1;
                    instance.keyPressed(indexTable[33] - 50);
                }
                if (currentTime - phaseClock > textShowTime && flagBytes[0] > 0 && !musicStarted) {
                    musicStarted = true;
                    playSound(6, 1, 0);
                }
            }
            isDirty = true;
            return true;
        }
        if (leaveMenuRequested) {
            int mode = fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0;
            int resultCode = 1;
            int stateCode = 1;
            onSceneStateChanged(mode, stateCode, resultCode);
            return false;
        }
        int mode = fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0;
        if (!messageShown || !menuAssetsLoaded || mode != 0 && mode != 6) {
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
                        int kind = getState(tile);
                        if (getCell(tile, 0) == 2 && (kind == 2 || kind == 1)) {
                            int focusedChildId = getCell(tile, 1);
                            if (mode != 4 && mode != 7) {
                                mainFocusChild = focusedChildId;
                            } else {
                                helpFocusChild = focusedChildId;
                            }
                        }
                    }
                    j++;
                    tile = sprites[j % 250].id;
                }
            }
            // pendingMenuOp is consumed once: -3 notifies the scene if a hint is set, -2 pops, any
            // other value pushes that menu. Push and pop both start the 300 ms hold.
            if (pendingMenuOp != -1) {
                if (pendingMenuOp == -3) {
                    if (menuRootLayer != -1) {
                        onSceneStateChanged(fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0, 4, 0);
                    }
                } else if (pendingMenuOp == -2) {
                    popMenu();
                    menuSlideTime = 0;
                    holdActive = true;
                    isSettled = false;
                } else {
                    pushMenu(pendingMenuOp);
                    menuSlideTime = 0;
                    holdActive = true;
                    isSettled = false;
                }
                pendingMenuOp = -1;
            }
            marqueeTime += frameDelta;
            // These busy states clear idleWaitAllowed, which keeps the run loop from the idle wait.
            if (fadingIn || blindsClosing || holdActive || isSettled || mode == 6) {
                idleWaitAllowed = false;
            }
            if (fadingIn) {
                marqueeTime = 0;
                if ((blindsTime += frameDelta) >= 1000) {
                    blindsTime = 0;
                    fadingIn = false;
                }
                // For the first 700 ms of the 1000 ms fade, the frame returns before any input is
                // handled.
                if (blindsTime < 700) {
                    isDirty = true;
                    return true;
                }
            }
            if (holdActive) {
                marqueeTime = 0;
                if ((menuSlideTime += frameDelta) >= 300) {
                    menuSlideTime = 300;
                    holdActive = false;
                }
                // In mode 6 with autoplay on, logic keeps running during the hold.
                if (mode != 6 || !autoPlaying) {
                    isDirty = true;
                    return true;
                }
            }
            if (!expanding && !blockInput) {
                if (!isSettled && !blindsClosing) {
                    if (mode == 6) {
                        if (autoPlaying) {
                            menuSlideTime = 0;
                            if (!updateDialog()) {
                                autoPlaying = false;
                                holdActive = true;
                                playSound(flagBytes[5] >= 35 ? 30 : 29, 1, 1);
                            }
                        } else {
                            if (isKeyHeld(131072) || isKeyHeld(131074)) {
                                int j = 0;
                                int tile = sprites[0].id;
                                while (j < 250) {
                                    if (!sprites[j].free && getCell(tile, 0) == 13 && getHeight(tile) < getCell(tile, 2)) {
                                        int step;
                                        // Speed is 297/256 per ms with a minimum of 1: a 16 ms
                                        // frame moves 18, a 0 ms frame moves 1.
                                        if ((step = 297 * frameDelta >> 8) <= 0) {
                                            step = 1;
                                        }
                                        setTargetPosition(tile, interpolatedX(tile), interpolatedY(tile) + (isKeyHeld(131072) ? step : -step));
                                    }
                                    j++;
                                    tile = sprites[j % 250].id;
                                }
                            }
                            phaseClock += frameDelta;
                        }
                    }
                } else {
                    int j = 0;
                    // isSettled counts down and the blindsClosing wait counts up to 1500 ms. The
                    // deferred pendingAction runs when either finishes, but the settle timer fires
                    // it only when no blindsClosing wait is also pending.
                    if (isSettled && (menuSlideTime -= frameDelta) <= 0) {
                        menuSlideTime = 0;
                        isSettled = false;
                        j = !blindsClosing ? 1 : 0;
                    }
                    if (blindsClosing && (blindsTime += frameDelta) >= 1500) {
                        blindsClosing = false;
                        j = 1;
                    }
                    if (j != 0) {
                        switch (pendingAction) {
                            case 2:
                                handleKeyAction(pendingActionChild);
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
                        if (mode == 2 && (pendingAction == 2 && pendingActionChild == 9 || pendingAction == 4)) {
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
            keyModeBeforePrompt=activeKeyMode;

            statusText=replacePlaceholder(labels[51],labels[indexTable[239 + ((id << 2) + 3)] % STR_LIMIT],1);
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
            saveOptions();
            if(value==0)
                stopSound();
            // The device vibrates only when option 1 has just been turned on.
            if(value==1 && flagBytes[1]!=0)
                vibrate(200);
            toggleMusic(value);
        }

        // Type 2 and 3 commands pass through startTransition. A kind 1 command is only recorded
        // and prompted on first use; command 12 then runs it and 13 drops it.
        if(type==2 && startTransition(id))
        {

            if(id==9)
                leaveMenuRequested=true;

            if(id==5)
                destroyMidlet();
            if(id==11)popMenu();

            if(id==12)
            {
                if(gameState!=-1)
                {
                    // The pending command is rerun while animating is still true, so
                    // startTransition lets it through instead of prompting again. Clear animating
                    // only after this call returns, or the command would prompt a second time.
                    runCommand(gameState,1);
                    animating=false;
                    setKeyMode(keyModeBeforePrompt,false);
                }
                else
                    animating=false;
                onSceneStateChanged((fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0, 3,
                        gameState);
            }

            if(id==13)
            {
                animating=false;
                if(gameState!=-1)
                    setKeyMode(keyModeBeforePrompt,false);
                // After cancel, gameState is passed on only when it is 7, otherwise -1.
                onSceneStateChanged((fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0, 3,
                        (gameState==7)?gameState:-1);
            }

            if(id==7)
                flagBytes[0]=1;

        }


        if(type==3 && startTransition(id))
        {

            switch(id)
            {
                case 1:
                    chosenEpisode=2;
                    // chosenEpisode is set first, so command 16 runs when episode 2 is current and 15
                    // otherwise. Both reenter runCommand.
                    runCommand((currentEpisode==chosenEpisode)?16:15,1);
                    break;

                // 15 and 17 store the episode, then fall through to the stop steps shared with 0
                // and 16.
                case 15:
                case 17:
                    currentEpisode=chosenEpisode;
                case 0:
                case 16:
                    skipQuoteScreen=false;
                    stopSound();
                    leaveMenuRequested=true;
                    break;

                case 29:
                    // dialogSeen must hold at least 16 entries.
                    for(int i=0;i<16;i++)
                        dialogSeen[i]=false;

                    saveProgress();

                    flagBytes[8]=0;

                    saveOptions();
                    break;

                case 10:
                    leaveMenuRequested=true;
                    skipQuoteScreen=true;
                    leaveEpisode=true;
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
            menuTitleLabel=indexTable[152 + (nodeBase+1)];
            fadeStep=0;
            menuTopRow=0;

            setKeyMode(0,false);

            int rowHeight=getFontHeight(1024);
            // This is the number of rows between header and footer in a height of 296. For
            // example, a header of 20, a footer of 22+18 and rows of 20 give 11 rows.
            menuRowsPerPage=(296-getFontHeight(0)-(22+getFontHeight(1)))/rowHeight;

            // Keeps menuRow inside the window menuTopRow..menuTopRow+menuRowsPerPage-1. With
            // menuRowsPerPage 5 and menuRow 7, menuTopRow becomes 3.
            if(menuTopRow>menuRow)
                menuTopRow=menuRow;

            if(menuTopRow<=menuRow-menuRowsPerPage)
                menuTopRow=menuRow-menuRowsPerPage+1;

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
                        text=labels[textIndex % STR_LIMIT];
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
        {
            onSceneStateChanged((fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0,1,0);
            savedMenuRows[selectedItem]=menuRow;
        }

        selectedItem++;
        // itemFlags has 5 slots, so menus nest at most five deep (selectedItem 0..4).
        itemFlags[selectedItem]=id;
        menuRow=0;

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
        else if(!gameInProgress)
        {
            // At the root, back runs command 5 through the table, so it may be prompted first like
            // any other command.
            runCommand(5,1);
        }
        else
            leaveMenuRequested=true;
    }
    private static void popMenu()
    {

        onSceneStateChanged((fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0,1,0);


        // Returns to the parent level and restores its cursor from savedMenuRows. Callers need
        // selectedItem > 0.
        menuRow=savedMenuRows[--selectedItem];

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
    private static boolean handleSoftKey(final int pressedKey,final int activeMenu)
    {
        if(activeMenu==5)
        {
            final int currentMenu = (fireHeld && selectedItem >= 0)?itemFlags[selectedItem]:0;

            if(keyIs(pressedKey,131103))
            {
                // Scrolling down continues only while textScrollPos is below the last line's cost
                // shifted left by 10. A cost of 30 gives a limit of 30720.
                if(scrollLineCount>0&&textScrollPos<lineTops[scrollLineCount-1]<<10)
                    scrollToLine(2);
            }
            else if(keyIs(pressedKey,131101))
            {
                if(textScrollPos>0)
                    scrollToLine(4);
            }
            else if(keyIs(pressedKey,43))
                popMenu();
            else if (keyIs(pressedKey, 196641))
            {
                if (currentMenu == 5)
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
        if(!startupDone)
            return -1;

        if(soundOn)
            return 74;

        if(animating)
            return 49;

        return 52;
    }
    private static int getRightCommand()
    {
        if(!startupDone)
            return -1;
        if(animating)
            return 50;

        if(selectedItem>0)
            return 53;

        if(gameInProgress)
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

    private static int findNodeIndex(final int nodeId)
    {
        // Sprites are placed by id % 250 and probed downward, then upward. Only slots whose active
        // is false match. Callers here index sprites with the result directly, so the id must be
        // present.
        for(int i = nodeId % 250; i >= 0; i--)
            if(!sprites[i].free && sprites[i].id == nodeId)
                return i;

        for(int i = nodeId % 250 + 1; i < 250; i++)
            if(!sprites[i].free && sprites[i].id == nodeId)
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
            setState(node,0);

            // The old focus and its ancestors leave mode 1 before the new chain is set, so only
            // the new focus path stays in mode 1.
            for(int parent=sprites[findNodeIndex(node)].parent;parent!=-1;parent=sprites[findNodeIndex(parent)].parent)
                if(getState(parent)==1)
                    setState(parent,0);
        }

        // The node and its ancestors change mode only when flag 0x80 is set and it is not an image
        // layer. actionCount takes the id either way.
        if(id!=-1 && ((sprite=sprites[findNodeIndex(id)]).flags & 0x80)!=0 && !isImageLayer(id))
        {
            setState(id,1);

            for(int parent=sprites[findNodeIndex(id)].parent;parent!=-1;parent=sprites[findNodeIndex(parent)].parent)
                if(getState(parent)==0)
                    setState(parent,1);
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
        int rootShift;
        int i;
        Sprite start;

        if(actionCount==-1)
            return;

        a=dx*dx+dy*dy;
        b=0;
        rootShift=0;

        // The squared length is divided by 4 per step until it is below 0x8000, which keeps the
        // 16-bit root in range. rootShift counts the steps, and b<<rootShift undoes the scaling
        // because the root of 4^rootShift is 2^rootShift.
        while(a>=0x8000)
        {
            a>>=0x2;
            rootShift++;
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
        magnitude=b<<rootShift;
        unitX=(dx<<0x8)/magnitude;
        unitY=(dy<<0x8)/magnitude;

        Sprite focused=sprites[findNodeIndex(actionCount)];
        eventParams[0]=unitX;
        eventParams[1]=unitY;
        applyFlags(focused.id,2097152);

        if(actionCount==-1)
            startNode=-1;
        else
            startNode=queryWidget(actionCount,2,new int[]{unitX,unitY});

        // Integer.MIN_VALUE from queryWidget means the node did not take the move. Any other value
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
            Sprite rootSprite = sprites[findNodeIndex(0)];

            int relDirX = -unitX;
            int relDirY = -unitY;

            int targetRelX = b;
            int targetRelY = a;

            if(focusMode == 0)
            {
                if(relDirX < 0)
                    targetRelX = rootSprite.x;

                if(relDirX > 0)
                    targetRelX = rootSprite.x + rootSprite.width;

                if(relDirY < 0)
                    targetRelY = rootSprite.y;

                if(relDirY > 0)
                    targetRelY = rootSprite.y + rootSprite.height;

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
        Sprite childSprite;
        Sprite parentSprite;
        int relX;
        int relY;

        // Walks up from the node, shifting each scrolling parent so the child lies inside it. It
        // stops at the first parent without offsets and leaves higher ancestors unchanged.
        // Integer.MIN_VALUE leaves that axis as it is.
        for(; (childSprite = sprites[findNodeIndex(nodeId)]).parent != -1; nodeId = childSprite.parent)
        {
            if((parentSprite = sprites[findNodeIndex(childSprite.parent)]).motion == null)
                return;

            relX = offsetXOrDefault(childSprite.id, parentSprite.motion[0] >> 8);
            relY = offsetYOrDefault(childSprite.id, parentSprite.motion[1] >> 8);

            if(childSprite.x + relX < 0)
                setTargetPosition(childSprite.parent, -childSprite.x, Integer.MIN_VALUE);

            else if(childSprite.x + childSprite.width + relX > parentSprite.width)
                setTargetPosition(childSprite.parent, parentSprite.width - childSprite.width - childSprite.x, Integer.MIN_VALUE);

            if(childSprite.y + relY < 0)
                setTargetPosition(childSprite.parent, Integer.MIN_VALUE, -childSprite.y);

            else if(childSprite.y + childSprite.height + relY > parentSprite.height)
                setTargetPosition(childSprite.parent, Integer.MIN_VALUE, parentSprite.height - childSprite.height - childSprite.y);
        }
    }

    private static int findNearestNode(int node,int originX,int originY,int dirX,int dirY,int mask,int mode)
    {
        nearestNodeId=-1;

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

                x=absoluteX(node,0)+originX;
                y=absoluteY(node,0)+originY;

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
                            center = absoluteX(candidate,0) + (getWidth(candidate)>>1);
                            distance = x - center < 0 ? -(x - center) : x - center;

                            if((dirX <= 0 || center > x) && (dirX >= 0 || center < x) && distance < bestScore)
                            {
                                bestScore = distance;
                                bestNode = candidate;
                            }
                        }
                        else
                        {
                            center = absoluteY(candidate,0) + (getHeight(candidate)>>1);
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

                nearestNodeId=bestNode;
                break;
            }

            default:
                break;
        }

        return nearestNodeId;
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
                            offsetY = 0 + childMinY;
                        else
                            offsetY = 0 + childMaxY;
                    }
                    else if(dirX > 0)
                        offsetX = 0 + childMinX;
                    else
                        offsetX = 0 + childMaxX;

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
                        boolean upperLeftSide = cornerX * relY < cornerY * relX;
                        boolean upperRightSide = cornerX * relY < -cornerY * relX;

                        // A leaf counts only when the move points from the origin's sector toward
                        // the child. An origin straight above the child lies in the sector that
                        // requires dirY > 0.
                        if(upperLeftSide && upperRightSide ? dirY > 0
                                : !upperLeftSide && !upperRightSide ? dirY < 0 : upperLeftSide && !upperRightSide ? dirX > 0 : dirX < 0)
                        {
                            int toX = -relX;
                            int toY = -relY;
                            int lengthSq;
                            int score;

                            // The score is the dot product with the 256-scaled direction over the
                            // squared distance, so nearer and better aligned children score
                            // higher. to=(0,100) with dir=(0,256) gives 655. Only non-negative
                            // scores above the best so far replace nearestNodeId.
                            if((lengthSq = toX * toX + toY * toY) != 0
                                    && (score = ((toX * dirX + toY * dirY) << 8) / lengthSq) >= 0 && score > best)
                            {
                                best = score;
                                nearestNodeId = child.id;
                            }
                        }
                    }
                }
            }
        }

        return best;
    }

    private static void addEffect(int widgetId,int boundKey,int duration)
    {
        // keyBindingCount must stay below keyBindings.length, and those entries must already exist. x
        // receives boundKey and y receives widgetId.
        keyBindings[keyBindingCount].keyMask = boundKey;
        keyBindings[keyBindingCount].nodeId = widgetId;
        keyBindings[keyBindingCount].actionType = 1;
        keyBindings[keyBindingCount].activeAfter=currentTime;
        keyBindingCount++;
    }


    private static void drawWidget(int id, int layer, int x, int y, int width, int height) {
        // Built-in drawing runs only when no custom handler reports that it drew the widget.
        if (!drawItem(id, sprites[findNodeIndex(id)].handlers, layer, x, y, width, height)) {
            switch (sprites[findNodeIndex(id)].type) {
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
                        drawTextAligned(getProperty(id, 0), getWidgetName(id), x, y, 20);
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
        switch (sprites[findNodeIndex(id)].type) {
            case 1:
                {
                    int query = 0;
                    int result;
                    switch (query) {
                        case 0:
                            // knob position along the slider's axis, clamped to the slider's size
                            result = getProperty(id, 4) == 0
                                    ? interpolatedX(id) < 0 ? 0 : interpolatedX(id) > sprites[findNodeIndex(id)].width ? sprites[findNodeIndex(id)].width : interpolatedX(id)
                                    : interpolatedY(id) < 0 ? 0 : interpolatedY(id) > sprites[findNodeIndex(id)].height ? sprites[findNodeIndex(id)].height : interpolatedY(id);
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
        Sprite widget = sprites[findNodeIndex(id)];
        int min = getProperty(id, 1);
        int max = getProperty(id, 2);
        int scale = widget.motion[24];
        // Rounds to the nearest step. motion[24] is pixels per step in 8.8 form and must be
        // nonzero. For example, a knob at 5 along the slider's axis with scale 512 (2 px per step)
        // gives (1280 + 256) / 512 = 3.
        int steps = (((getProperty(id, 4) != 0 ? interpolatedY(id) : interpolatedX(id)) << 8) + (scale >> 1)) / scale;
        // Clamps min + steps into [min, max] taken from properties 1 and 2.
        return steps + min < min ? min : steps + min > max ? max : steps + min;
    }

    private static void updateSliderValue(int id) {
        int oldValue = getProperty(id, 3);
        int newValue = sliderValueFromKnob(id);
        if (oldValue != newValue) {
            setProperty(id, 3, newValue);
            // eventParams[0] holds the previous value while the change event fires.
            eventParams[0] = oldValue;
            applyFlags(id, 4194304);
        }
    }

    private static void setSliderKnob(int id, int value) {
        // This is the inverse of sliderValueFromKnob. With min 0, value 3 and scale 512, 3 * 512
        // >> 8 puts the knob at 6 px.
        int offset = value - getProperty(id, 1);
        boolean vertical = getProperty(id, 4) != 0;
        int scale = sprites[findNodeIndex(id)].motion[24];
        if (vertical) {
            // A vertical slider moves only along Y and keeps its current X.
            setPositionAndClamp(id, interpolatedX(id), offset * scale >> 8);
            return;
        }
        setPositionAndClamp(id, offset * scale >> 8, interpolatedY(id));
    }

    private static int createCheckbox(int kind, int parent, int settingIndex, int x, int y, int width, int flags) {
        // Checkbox height is fixed at 17 px.
        int id = createLayer(10, parent, x, y, width, 17, true);
        sprites[findNodeIndex(id)].type = 3;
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
            applyFlags(id, 4194304);
            int settingIndex;
            if ((settingIndex = getProperty(id, 0)) >= 0) {
                flagBytes[settingIndex] = (byte) value;
                // Feedback plays only when setting 1 is switched on, never when it is switched
                // off.
                if (settingIndex == 1 && value > 0) {
                    vibrate(100);
                }
                // The setting is applied before it is saved.
                toggleMusic(settingIndex);
                saveOptions();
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
        Sprite widget = sprites[findNodeIndex(id)];
        widget.flags |= mask;
    }

    private static void clearFlags(int id, int mask) {
        Sprite widget = sprites[findNodeIndex(id)];
        widget.flags &= ~mask;
    }

    private static void invalidateMotion(int id, int unused) {
        Sprite widget;
        ensureMotionData(widget = sprites[findNodeIndex(id)]);
        // Motion data is created first, so the flag never refers to a missing block.
        widget.eventMask |= 0x7000;
    }

    private static int getWidgetType(int id) {
        return sprites[findNodeIndex(id)].type;
    }

    private static void destroyWidget(int id, boolean detached) {
        // The event fires first, while the widget and its children are still intact.
        applyFlags(id, 131072);
        Sprite widget = sprites[findNodeIndex(id)];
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
                while ((target = sprites[findNodeIndex(target)].parent) != 0 && (sprites[findNodeIndex(target)].flags & 0x80) == 0) {}
            }
            setFocus(target);
        }
        Sprite parent = sprites[findNodeIndex(widget.parent)];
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
        freeSlots[freeSlotCount] = findNodeIndex(id);
        freeSlotCount++;
        releaseWidget(widget);
        nodeCount--;
    }

    private static int childSlot(Sprite widget, int index) {
        return findNodeIndex(widget.children[index]);
    }

    private static void setZOrder(int id, int zOrder) {
        Sprite widget = sprites[findNodeIndex(id)];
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
            if ((widget = sprites[findNodeIndex(id)]).parent == -1) {
                return;
            }
            Sprite parent = sprites[findNodeIndex(widget.parent)];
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
                if (i == 0 || sprites[findNodeIndex(parent.children[i - 1])].zOrder > widget.zOrder) {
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
        Sprite widget = sprites[findNodeIndex(id)];
        setState(id, state);
        for (int i = 0; i < widget.childCount; i++) {
            setStateRecursive(widget.children[i], state);
        }
    }

    private static void closeWidget(int id) {
        Sprite widget;
        (widget = sprites[findNodeIndex(id)]).timeoutLength = -2;
        widget.timeoutStart = -2;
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
        // At least one free slot is required; freeSlotCount must be above zero.
        int slot = freeSlots[freeSlotCount - 1];
        freeSlotCount--;
        Sprite widget;
        (widget = sprites[slot]).free = false;
        widget.id = nextWidgetId++;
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
        widget.timeoutLength = 0;
        widget.userData = null;
        widget.flags = 831;
        widget.eventMask = 12520575;
        widget.timeoutStart = -1;
        widget.motion = null;
        widget.moveFlags = 0;
        widget.children = null;
        widget.childCount = 0;
        widget.lastEventTimes = new int[24];
        nodeCount++;
        // Starting from -1 makes setState(0) a real change, so the generic state event fires for
        // every new widget.
        widget.state = -1;
        setState(widget.id, 0);
        // The widget is appended last among its siblings, with no z-order sorting.
        if (parentId != -1) {
            Sprite parent = sprites[findNodeIndex(parentId)];
            Sprite child = sprites[findNodeIndex(widget.id)];
            child.parent = parent.id;
            if (parent.children == null || parent.childCount >= parent.children.length) {
                parent.children = growArray(parent.children);
            }
            parent.children[parent.childCount] = child.id;
            parent.childCount++;
        }
        // Event 1024 fires only after the widget is fully set up and linked to its parent.
        applyFlags(widget.id, 1024);
        return widget;
    }

    // Returns the child whose anchor point (picked by the anchor bits) lies closest to (x, y).
    private static int findNearestChild(int parentId, int x, int y, int anchor) {
        Sprite parent;
        // The parent's motion block must exist. Its stored position is shifted down by 8 to whole
        // pixels.
        int originX = (parent = sprites[findNodeIndex(parentId)]).motion[0] >> 8;
        int originY = parent.motion[1] >> 8;
        // Starts at the largest int, so -1 is returned when there are no children. The strict
        // comparison lets the earliest child win a tie.
        long bestDistance = 2147483647L;
        int nearest = -1;
        for (int i = 0; i < parent.childCount; i++) {
            Sprite child;
            int childX = (child = sprites[findNodeIndex(parent.children[i])]).x + offsetXOrDefault(child.id, originX);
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
        if ((widget = sprites[findNodeIndex(id)]).state == 4) {
            return;
        }
        if (widget.state != state) {
            int oldState = widget.state;
            if (state == 4) {
                applyFlags(id, 2048);
            }
            if (state == 5) {
                applyFlags(id, 524288);
            } else if (widget.state == 5) {
                applyFlags(id, 262144);
            }
            // On entering state 3, motion[36] is seeded from motion[27] according to mode
            // motion[21]. Mode 1 copies it, and modes 2 and 3 divide it by motion[24] in 8.8 form.
            // For example, 1024 with scale 512 gives 2.
            if (state == 3) {
                int widgetId = widget.id;
                ensureMotionData(sprites[findNodeIndex(widgetId)]);
                if (sprites[findNodeIndex(widgetId)].motion[21] != 0) {
                    int[] motion = widget.motion;
                    Sprite target;
                    int base = (target = sprites[findNodeIndex(widget.id)]).motion[27];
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
                        applyFlags(id, 32);
                    }
                } else if (widget.state == 0) {
                    if (state == 1) {
                        applyFlags(id, 4);
                    } else if (state == 2) {
                        applyFlags(id, 16);
                    }
                } else if (widget.state == 1) {
                    if (state == 0) {
                        applyFlags(id, 8);
                    } else if (state == 2) {
                        applyFlags(id, 16);
                    }
                }
            }
            // Entering state 2 brings the widget to the front of its siblings.
            if (state == 2) {
                raiseInParent(widget.id);
            }
            // The new state is stored before the generic event, so handlers see it. The old state
            // is passed in eventParams[0].
            widget.state = state;
            if (isValidLayer(id)) {
                eventParams[0] = oldState;
                eventParams[1] = state;
                applyFlags(id, 1048576);
            }
        }
    }

    private static int getState(int id) {
        if (id == -1) {
            return -1;
        }
        return sprites[findNodeIndex(id)].state;
    }

    private static int getX(int id) {
        if (id == -1) {
            return 0;
        }
        return sprites[findNodeIndex(id)].x;
    }

    private static int getY(int id) {
        if (id == -1) {
            return 0;
        }
        return sprites[findNodeIndex(id)].y;
    }

    private static int getWidth(int id) {
        if (id == -1) {
            return 0;
        }
        return sprites[findNodeIndex(id)].width;
    }

    private static int getHeight(int id) {
        if (id == -1) {
            return 0;
        }
        return sprites[findNodeIndex(id)].height;
    }

    // Type-specific query; Integer.MIN_VALUE means the widget has no answer.
    private static int queryWidget(int id, int query, int[] args) {
        // An id of -1 yields -1, not Integer.MIN_VALUE, so the OrDefault helpers use -1 instead of
        // their fallback.
        if (id == -1) {
            return -1;
        }
        int result = Integer.MIN_VALUE;
        switch (sprites[findNodeIndex(id)].type) {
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
        if ((offset = queryWidget(id, 0, null)) != Integer.MIN_VALUE) {
            fallback = offset;
        }
        return fallback;
    }

    private static int offsetYOrDefault(int id, int fallback) {
        int offset;
        if ((offset = queryWidget(id, 1, null)) != Integer.MIN_VALUE) {
            fallback = offset;
        }
        return fallback;
    }

    // Blends the current and previous position by the animation step (out of 16).
    private static int interpolatedX(int id) {
        Sprite widget;
        if ((widget = sprites[findNodeIndex(id)]).motion == null) {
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
        if ((widget = sprites[findNodeIndex(id)]).motion == null) {
            return 0;
        }
        long weight = ((long) accumulator << 8) / 16L;
        return (int) (widget.motion[1] * weight + widget.motion[3] * (256L - weight) >> 16);
    }

    private static int absoluteX(int id, int x) {
        int parentId;
        for (; id != -1; id = parentId) {
            Sprite widget = sprites[findNodeIndex(id)];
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
            Sprite widget = sprites[findNodeIndex(id)];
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
        if (widget.lastEventTimes != null) {
            widget.lastEventTimes = null;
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
        defaultFocus = id;
        // The default is applied only in keyFocusMode mode 1, and only while no widget with flag 0x80
        // holds the focus.
        if (keyFocusMode == 1 && defaultFocus != -1 && (actionCount == -1 || (sprites[findNodeIndex(actionCount)].flags & 0x80) == 0)) {
            setFocus(defaultFocus);
        }
    }

    private static void resetWidgets() {
        for (int i = 0; i < 250; i++) {
            releaseWidget(sprites[i]);
        }
        freeSlotCount = 0;
        // Slots are pushed from 249 down, so the first pop returns slot 0, which the root takes.
        for (int i = 249; i >= 0; i--) {
            freeSlots[freeSlotCount] = i;
            freeSlotCount++;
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
        keyFocusMode = 1;
        setDefaultFocus(-1);
        keyFocusMode = 0;
        actionCount = -1;
        setFocus(0);
        enterFocusMode(1);
        keyBindingCount = 0;
        defaultFocus = -1;
        focusMode = 0;
    }

    private static void setWidgetName(int id, String name) {
        // Concatenation turns a null name into the string "null".
        sprites[findNodeIndex(id)].name = "" + name;
    }

    private static String getWidgetName(int id) {
        return sprites[findNodeIndex(id)].name;
    }

    // Grows the property list with zeros as needed before storing the value.
    private static void setProperty(int id, int index, int value) {
        if (sprites[findNodeIndex(id)].propertyCount <= index) {
            // With no properties and index 4, five zeros are appended, so entries 0–4 exist.
            for (int i = 0; i <= index; i++) {
                if (sprites[findNodeIndex(id)].properties == null || sprites[findNodeIndex(id)].propertyCount >= sprites[findNodeIndex(id)].properties.length) {
                    sprites[findNodeIndex(id)].properties = growArray(sprites[findNodeIndex(id)].properties);
                }
                sprites[findNodeIndex(id)].properties[sprites[findNodeIndex(id)].propertyCount] = 0;
                sprites[findNodeIndex(id)].propertyCount++;
            }
        }
        sprites[findNodeIndex(id)].properties[index] = value;
    }

    private static int getProperty(int id, int index) {
        // There is no bounds check. The index must already have been created by setProperty.
        return sprites[findNodeIndex(id)].properties[index];
    }


	/**
	 * When index reaches handlerCount, index + 1 zero entries are appended (growing via growArray
	 * when full). Index then lies below handlerCount before the write.
	 */
	private static void setCell(int layer, int index, int value) {
		if (sprites[findNodeIndex(layer)].handlerCount <= index) {
			for (int n = 0; n <= index; n++) {
				if (sprites[findNodeIndex(layer)].handlers == null || sprites[findNodeIndex(layer)].handlerCount >= sprites[findNodeIndex(layer)].handlers.length) {
					sprites[findNodeIndex(layer)].handlers = growArray(sprites[findNodeIndex(layer)].handlers);
				}
				sprites[findNodeIndex(layer)].handlers[sprites[findNodeIndex(layer)].handlerCount] = 0;
				sprites[findNodeIndex(layer)].handlerCount++;
			}
		}
		sprites[findNodeIndex(layer)].handlers[index] = value;
	}

	/**
	 * A missing array or an index at or past handlerCount reads as 0.
	 */
	private static int getCell(int layer, int index) {
		if (sprites[findNodeIndex(layer)].handlers != null && sprites[findNodeIndex(layer)].handlerCount > index) {
			return sprites[findNodeIndex(layer)].handlers[index];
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
    		savedClipHeight = clipRectHeight;

    		layerX = absoluteX(layer.id, 0);
    		layerY = absoluteY(layer.id, 0);
    		if ((layer.flags & 0x40) != 0) {
    			if (layer.type != 0) {
    				drawWidget(layer.id, 0, layerX, layerY, layer.width, layer.height);
    			} else {
    				drawItem(layer.id, layer.handlers, 0, layerX, layerY, layer.width, layer.height);
    			}
    		}

    		// The box is one pixel larger than width and height. Example: layer at (10, 20), size
    		// 30x40, clip (0, 0, 25, 100) gives clip (10, 20, 15, 41).
    		int spanWidth = layer.width + 1;
    		int spanHeight = layer.height + 1;
    		int clipLeft = clipX;
    		int clipTop = clipY;
    		int clipRight = clipLeft + clipWidth;
    		int clipBottom = clipTop + clipRectHeight;

    		int newLeft = layerX;
    		int newTop = layerY;
    		int newRight = layerX + spanWidth;
    		int newBottom = layerY + spanHeight;
    		if (layerX < clipLeft) {
    			newLeft = clipLeft;
    		}

    		if (newRight > clipRight) {
    			newRight = clipRight;
    		}

    		if (layerY < clipTop) {
    			newTop = clipTop;
    		}

    		if (newBottom > clipBottom) {
    			newBottom = clipBottom;
    		}

    		setClipRect(newLeft, newTop, newRight - newLeft, newBottom - newTop);

    		for (int child = layer.childCount - 1; child >= 0; child--) {
    			drawLayer(sprites[childSlot(layer, child)]);
    		}

    		setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

    		if ((layer.flags & 0x40) != 0) {
    			if (layer.type != 0) {
    				drawWidget(layer.id, 1, layerX, layerY, layer.width, layer.height);
    			} else {
    				drawItem(layer.id, layer.handlers, 1, layerX, layerY, layer.width, layer.height);
    			}
    		}
    	}
    }

    private static void translateLayer(int layer, int dx, int dy) {
    	Sprite node = sprites[findNodeIndex(layer)];

    	node.x += dx;
    	node.y += dy;
    }

    // Removes the first widget whose timeout has run out.
    private static void removeExpiredWidget() {
    	int slot = 0;

    	int layerId = sprites[0].id;

    	// Visits slots 0 to 249 of sprites and removes at most one widget per call.
    	while (slot < 250) {
    		Sprite node;
    		// timeoutStart -1 means no timeout; -2 expires at once regardless of time.
    		if (!sprites[slot].free && (node = sprites[findNodeIndex(layerId)]).timeoutStart != -1 && (currentTime - node.timeoutStart >= node.timeoutLength || node.timeoutStart == -2)) {
    			destroyWidget(node.id, false);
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

    		boolean movingX = (getOffsetX(layer.id) < 0 ? -getOffsetX(layer.id) : getOffsetX(layer.id)) < 128 && getState(layer.id) != 3 ? false : true;

    		boolean movingY = (getOffsetY(layer.id) < 0 ? -getOffsetY(layer.id) : getOffsetY(layer.id)) < 128 && getState(layer.id) != 3 ? false : true;

    		boolean moving = movingX || movingY;
    		boolean wasMoving = (layer.moveFlags & 1) != 0;

    		if (!moving && wasMoving) {
    			applyFlags(layer.id, 8388608);
    		}

    		layer.moveFlags &= ~1;

    		if (moving) {
    			layer.moveFlags |= 1;
    		}
    	}
    }

    /**
     * Each visit first removes one expired widget, then again after the subtree. A skipped layer
     * skips its whole subtree.
     */
    private static void applyFrameTree(Sprite layer) {
    	removeExpiredWidget();

    	Sprite node;
    	if (layer.free) {
    		return;
    	}
    	int layerId;
    	int lookup = layerId = layer.id;

    	switch ((node = sprites[findNodeIndex(layerId)]).type) {
    	case 1:
    		updateSliderValue(lookup);
    		break;
    	case 2:
    	default:
    		break;
    	case 3:
    		// Type 3 mirrors flagBytes at the index in value 0; -1 means none is bound.
    		if ((lookup = getProperty(lookup, 0)) != -1) {
    			setChecked(layerId, flagBytes[lookup] != 0);
    		}
    	}

    	for (int i = 0; i < layer.childCount; i++) {
    		applyFrameTree(sprites[childSlot(layer, i)]);
    	}
    	removeExpiredWidget();
	}

    /**
     * Leaves min x in childMinX, min y in childMinY, max right edge in childMaxX and max bottom
     * edge in childMaxY. With no children they stay at MAX_VALUE and MIN_VALUE.
     */
    private static void computeChildBounds(int layer) {

    	childMinX = Integer.MAX_VALUE;
    	childMinY = Integer.MAX_VALUE;
    	childMaxX = Integer.MIN_VALUE;
    	childMaxY = Integer.MIN_VALUE;

    	Sprite parent = sprites[findNodeIndex(layer)];

    	for (int i = 0; i < parent.childCount; i++) {

    		Sprite child = sprites[findNodeIndex(parent.children[i])];

    		if (childMinX > child.x) {
    			childMinX = child.x;
    		}

    		if (childMinY > child.y) {
    			childMinY = child.y;
    		}

    		if (childMaxX < child.x + child.width) {
    			childMaxX = child.x + child.width;
    		}

    		if (childMaxY < child.y + child.height) {
    			childMaxY = child.y + child.height;
    		}
    	}
    }

    private static int createLayer(int handler, int parent, int x, int y, int w, int h, boolean flag) {

    	Sprite node = allocateWidget(handler, parent);

    	node.x = x;
    	node.y = y;
    	node.width = w;
    	node.height = h;
    	// Flag 0x40 makes drawLayer call the draw hooks for this layer.
    	node.flags |= 0x40;

    	return node.id;
    }

    private static int createNamedLayer(int handler, int parent, String label, int x, int y, int w, int h) {
    	int id = createLayer(handler, parent, x, y, w, h, true);
    	setWidgetName(id, label);
    	addFlags(id, 128);

    	return id;
    }

    private static boolean isImageLayer(int layer) {
    	int state;
    	return (state = getState(layer)) == 5 || state == 4;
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

    	// ensureMotionData runs first so motion exists before the write.
    	ensureMotionData(sprites[findNodeIndex(layer)]);

    	sprites[findNodeIndex(layer)].motion[index] = value;
    }

    /**
     * Returns the 8.8 push that brings value back inside [low, high], given in whole units; 0 when
     * inside. Integer.MIN_VALUE or MAX_VALUE turns a side off, and the upper check wins if both
     * apply. Example: low = 10, value = 2000 gives 2560 - 2000 = 560.
     */
    private static int clampOffsetY(Sprite layer, int value) {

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

    private static int clampOffsetX(Sprite layer, int value) {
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
     * velocity is zero, and any pending target on that axis is dropped. motion must already exist.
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


    		int pullDeltaX = pullX - restX;
    		int pullDeltaY = pullY - restY;
    		int boundOffsetX = clampOffsetX(layer, posX);
    		int boundOffsetY = clampOffsetY(layer, posY);
    		if (clampYEnabled == 0) {
    			boundOffsetY = 0;
    		}

    		if (clampXEnabled == 0) {
    			boundOffsetX = 0;
    		}

    		// Velocity is implicit: this frame's position minus the previous one (motion[2],
    		// motion[3]), both in 8.8 fixed point.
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

    			// motion[32] and motion[33] bias the snap lookup by whole units toward the home
    			// point motion[30], motion[31].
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
    				int aimedId = findNearestChild(layer.id, nudgeX + aimX >> 8, nudgeY + aimY >> 8, alignFlags);
    				int nearId = findNearestChild(layer.id, (nudgeX >> 8) + snapX, (nudgeY >> 8) + snapY, alignFlags);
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
    		// Per-frame change in velocity is capped at 35 times motion[19] or motion[20].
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

    		// motion[34] and motion[35] hold this frame's move; updateLayerTree treats 128 (half a
    		// unit) or more as moving.
    		layer.motion[34] = moveX;
    		layer.motion[35] = moveY;

    		int nextX = posX + moveX;
    		int nextY = posY + moveY;

    		// The start position becomes the previous position, so next frame's velocity equals
    		// this move.
    		layer.motion[2] = posX;
    		layer.motion[3] = posY;
    		layer.motion[6] = pullX;
    		layer.motion[7] = pullY;

    		layer.motion[0] = nextX;

    		layer.motion[1] = nextY;

    		layer.motion[27] = snappedIndex;
    	}

    	for (int i = 0; i < layer.childCount; i++) {
    		updateLayerMotion(sprites[childSlot(layer, i)]);
    	}
    }

    private static int getOffsetX(int layer) {
    	return sprites[findNodeIndex(layer)].motion[34];
    }

    private static int getOffsetY(int layer) {
    	return sprites[findNodeIndex(layer)].motion[35];
    }

    private static void enterFocusMode(int value) {
    	// Acts only when entering mode 1. A actionCount of -1 means no saved focus, so focus goes to
    	// 0.
    	if (1 != keyFocusMode) {

    		int previous = keyFocusMode;

    		keyFocusMode = 1;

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
    	eventParams[slot] = tile;
    }


  private static void applyFlags(int targetNode, int eventBit)
  {
    if (!spritesReady)
      return;

    if (targetNode == -1)
      return;

    Sprite sprite = sprites[findNodeIndex(targetNode)];

    // events the node does not handle go to its parent
    if ((eventBit & sprite.eventMask) == 0)
    {
      applyFlags(sprite.parent, eventBit);
      return;
    }

    int remaining = eventBit;
    int timeSlot = 0;

    // Bit k of the event mask stamps lastEventTimes[k] with the current time; only the low 24 bits are
    // recorded.
    for (int d = 0; d < 24; d++) {
      if ((remaining & 1) == 1) {
        sprite.lastEventTimes[timeSlot] = currentTime;
      }
      timeSlot++;
      remaining >>= 1;
    }

    if (eventBit == 128)
      sprite.motion[30] = interpolatedX(targetNode);

    if (eventBit == 4096)
      sprite.motion[31] = interpolatedY(targetNode);

    if (eventBit == 131072)
    {
      for (int f = 0; f < keyBindingCount; f++) {
        if (keyBindings[f].nodeId == targetNode) {
          // Remove from the effect list by index
          int removeAt = f;

          keyBindingCount -= 1;

          for (int h = removeAt; h < keyBindingCount; h += 1) {
            keyBindings[h].keyMask = keyBindings[h + 1].keyMask;
            keyBindings[h].nodeId = keyBindings[h + 1].nodeId;
            keyBindings[h].actionType = keyBindings[h + 1].actionType;
            keyBindings[h].activeAfter = keyBindings[h + 1].activeAfter;
          }

          // Re-check the same slot, since the entries after it were just shifted down; otherwise
          // two adjacent entries for this node would leave one behind.
          f--;
        }
      }
    }

    if (sprite.type != 0)
    {
      Sprite widget = null;
      int state = 0;

      switch ((widget = sprites[findNodeIndex(targetNode)]).type) {
        case 1:
        {
          state = getState(targetNode);

          if (eventBit == 4194304)
          {
            int flagIndex = getProperty(targetNode, 0);
            byte flagValue = (byte) getProperty(targetNode, 3);

            if (flagIndex >= 0)
            {
              flagBytes[flagIndex] = flagValue;

              toggleMusic(flagIndex);
            }
          }

          if ((eventBit == 65536 && state != 3) || eventBit == 256 || eventBit == 8192)
          {
            updateSliderValue(targetNode);
          }

          if (eventBit == 2097152)
          {
            int dirX = eventParams[0];
            int dirY = eventParams[1];

            boolean vertical = getProperty(targetNode, 4) != 0;

            boolean increase = false;
            boolean decrease = false;

            // Swipe along one axis only: the other axis' delta must be strictly smaller, so a
            // diagonal with equal deltas moves nothing.
            if (vertical) {
              int absX = dirX < 0 ? -dirX : dirX;
              int absY = dirY < 0 ? -dirY : dirY;

              if (absX < absY) {
                if (dirY < 0) {
                  increase = true;
                }
                if (dirY > 0) {
                  decrease = true;
                }
              }
            } else {
              int magX = dirX < 0 ? -dirX : dirX;
              int magY = dirY < 0 ? -dirY : dirY;

              if (magX > magY) {
                if (dirX > 0) {
                  increase = true;
                }
                if (dirX < 0) {
                  decrease = true;
                }
              }
            }

            int step = getProperty(targetNode, 5);

            if (increase) {
              int raiseFrom = sliderValueFromKnob(targetNode);
              setSliderKnob(targetNode, raiseFrom + step);
            }

            if (decrease) {
              int lowerFrom = sliderValueFromKnob(targetNode);
              setSliderKnob(targetNode, lowerFrom - step);
            }
          }

          break;
        }
        case 3:
        {

          if (eventBit == 64) {
            boolean checked = isChecked(targetNode);
            setChecked(targetNode, !checked);
          }

          break;
        }
        default:
          break;
      }
    }

    handleInput(sprite.handlers, eventBit);
  }

  private static boolean processInput(int inputKey, boolean pressed)
  {
    int prevFocus = actionCount;
    int prevMode = keyFocusMode;

    enterFocusMode(1);

    eventParams[0] = inputKey;
    // Pressed keys post event bit 1 to the focused node, other key events bit 2.
    applyFlags(actionCount, pressed ? 1 : 2);

    int outcome = 0;

    if (prevMode == 1)
    {
      int keyOutcome = 0;

      if (pressed) {
        boolean found = false;
        int firedNode;
        int passNo = 0;

        // Pass passNo fires the passNo-th matching effect past its activeAfter time; the loop
        // ends on the first pass that finds no such match, so every matching effect fires once.
        do {
          firedNode = -1;
          int matchIndex = 0;

          // Go through effect list
          for (int k = 0; k < keyBindingCount; k++) {
            if (keyIs(inputKey, keyBindings[k].keyMask) && isValidLayer(keyBindings[k].nodeId)) {
              if (currentTime > keyBindings[k].activeAfter) {
                if (matchIndex == passNo)
                {
                  int effectNode = keyBindings[k].nodeId;
                  int action = keyBindings[k].actionType;

                  if (!isImageLayer(effectNode)) {

                    switch (action) {
                      case 0:
                        if (keyFocusMode == 1) {
                          setFocus(effectNode);
                        }
                        break;
                      case 1:
                      {
                        int midX = getWidth(effectNode) >> 1;
                        eventParams[2] = midX;
                        int midY = getHeight(effectNode) >> 1;
                        eventParams[3] = midY;
                        applyFlags(effectNode, 64);
                        break;
                      }
                      default:
                        break;
                    }
                  }

                  firedNode = keyBindings[k].nodeId;
                }

                matchIndex++;
              }
            }
          }

          if (firedNode != -1)
          {
            found = true;
            if (isValidLayer(firedNode) && (sprites[findNodeIndex(firedNode)].flags & 0x400) == 0) {
              keyOutcome = 2;
            } else {
              keyOutcome = 3;
            }
          }

          passNo++;
        } while (firedNode != -1);

        if (!found) // no effect took the key
        {
          boolean moved = false;
          int oldFocus = actionCount;

          if (keyIs(inputKey, 131074)) {
            moveFocusByVector(0, 1);
            moved = true;
          }
          else if (keyIs(inputKey, 131072)) {
            moveFocusByVector(0, -1);
            moved = true;
          }
          else if (keyIs(inputKey, 131076)) {
            moveFocusByVector(-1, 0);
            moved = true;
          }
          else if (keyIs(inputKey, 131078)) {
            moveFocusByVector(1, 0);
            moved = true;
          }
          else if (keyIs(inputKey, 196632)) {
            applyFlags(actionCount, 64);
          }

          if (moved && oldFocus != actionCount)
          {

            boolean fromPassThrough = (sprites[findNodeIndex(oldFocus)].flags & 0x400) != 0;
            boolean toPassThrough = (sprites[findNodeIndex(actionCount)].flags & 0x400) != 0;

            if (fromPassThrough && toPassThrough) {
              keyOutcome = 3;
            } else {
              keyOutcome = 1;
            }
          }
        }
      }

      outcome = keyOutcome;
    }

    boolean prevPassThrough = false;

    if (prevFocus != -1 && isValidLayer(prevFocus)) {
      prevPassThrough = (sprites[findNodeIndex(prevFocus)].flags & 0x400) != 0;
    }

    removeExpiredWidget();

    boolean handled;
    // Refuses the key when an effect node took it with flag 0x400 set or the node focused before
    // the call had 0x400, except that a plain focus move (outcome == 1) is always accepted.
    return handled = (outcome != 3 && !prevPassThrough) || outcome == 1;
  }

  private static void updateOffsets(int node, int b)
  {
    computeChildBounds(node);
    int nodeHeight = getHeight(node);
    int nodeWidth = getWidth(node);

    int maxY = -childMinY;
    int minY = nodeHeight - childMaxY;

    int maxX = -childMinX;
    int minX = nodeWidth - childMaxX;

    if (maxX <= 0) {
      maxX = 0;
    }
    // Offsets 8 and 10 are kept at or above zero and 9 and 11 at or below zero.
    if (maxY <= 0) {
      maxY = 0;
    }
    if (minX >= 0) {
      minX = 0;
    }
    if (minY >= 0) {
      minY = 0;
    }


    Sprite sprite = sprites[findNodeIndex(node)];

    ensureMotionData(sprite);

    sprite.motion[8] = maxX;
    sprite.motion[10] = maxY;
    sprite.motion[9] = minX;
    sprite.motion[11] = minY;
  }

  private static boolean isScrolling()
  {
    if ((scrollStartTime + scrollDuration) > currentTime)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  private static void startScroll(int duration, int distance)
  {
    scrollFrom = textScrollPos;
    scrollStartTime = currentTime;
    scrollDistance = distance;
    scrollDuration = duration;
    // A new eased move stops any glide still running.
    scrollVelocity = 0;
  }

  private static void addVelocity(int delta)
  {
    // Adds to the glide speed and cancels any remaining eased move.
    scrollVelocity += delta;
    scrollDistance = 0;
  }

  private static void clampScroll() {
    if (textScrollPos < 0) {
      textScrollPos = 0;
      return;
    }

    // textScrollPos is in 1/1024 pixel; it stays between 0 and the top of the last scroll line, with
    // only the lower bound applied when there are no lines.
    if (scrollLineCount > 0 && textScrollPos > (lineTops[scrollLineCount - 1] << 10)) {
      textScrollPos = (lineTops[scrollLineCount - 1] << 10);
    }
  }

  private static void stepScroll()
  {
    if (layoutString == null)
    {
      return;
    }

    if ((scrollStartTime + scrollDuration) > currentTime && scrollDuration != 0) // within time
    {
      // eased move from scrollFrom by scrollDistance over scrollDuration
      int sinceStart;
      int fromMid;
      int distFromMid;
      int toEdge;

      // Eased move from scrollFrom over scrollDuration, slow at both ends: with duration 250 (half
      // 125), elapsed 0 gives easedTime=0, elapsed 62 gives fromMid=-63, toEdge=62, curve=3844/125=30,
      // f=-95, easedTime=30, elapsed 125 gives easedTime=125, and easedTime reaches 250 at the end.
      fromMid = (sinceStart = currentTime - scrollStartTime) - (scrollDuration >> 1);
      distFromMid = fromMid < 0 ? -fromMid : fromMid;

      int curve = (toEdge = (scrollDuration >> 1) - distFromMid) * toEdge / (scrollDuration >> 1);

      int f = (scrollDuration >> 1) - curve;

      if (fromMid < 0)
      {
        f = -f;
      }

      int easedTime = f + (scrollDuration >> 1);

      textScrollPos = scrollFrom + easedTime * scrollDistance / scrollDuration;
    }
    else
    {
      if (scrollVelocity != 0)
      {
        fracTime += frameDelta;

        // Steps of 10 units keep the decay rate independent of how much time passed between calls;
        // the remainder stays in fracTime.
        while (fracTime > 10)
        {
          scrollFrom = textScrollPos += scrollVelocity;

          // Momentum decays by 920/1024 per 10-unit step, e.g. 100 becomes 89; steps strictly
          // between -10 and 10 stop the glide, so it always ends.
          if ((scrollVelocity = scrollVelocity * 920 >> 10) > -10 && scrollVelocity < 10) {
            scrollVelocity = 0;
          }

          clampScroll();

          fracTime -= 10;
        }
      } else {
        textScrollPos = scrollFrom + scrollDistance;
      }

      clampScroll();

      for (int f = 0; f < scrollLineCount; f++)
      {
        // Needs lineTops[f + 1], which layout always writes for f below scrollLineCount.
        if (lineTops[f] <= textScrollPos >> 10 && lineTops[f + 1] > textScrollPos >> 10) {
          currentLine = f; // first visible line
          return;
        }
      }
    }
  }

  private static void setKeyMode(int keyMode, boolean updateNext) {
    if (updateNext) {
      savedKeyMode = keyMode;
    }
    activeKeyMode = keyMode;
  }

  private static void layoutText(int originX, int fontId, String content, int lineWidth, int viewHeight, boolean storeArgs, boolean centered)
  {
    currentLine = 0;
    lineCountTotal = 0;

    textScrollPos = 0;
    startScroll(0, 0);

    int lastFlush = (int) System.currentTimeMillis();

    textComplete = false;

    if (storeArgs) {
      savedLayoutX = originX;
      savedLayoutFont = fontId;
      savedLayoutWidth = lineWidth;
      savedLayoutHeight = viewHeight;
      savedLayoutText = content;
      savedLayoutCentered = centered;
    }

    currentX = originX;
    layoutString = null;
    layoutString = content;

    textViewHeight = viewHeight;

    runCount = 0;
    scrollLineCount = 0;

    maxLineWidth = 0;
    drawStopLine = -1;

    // each word run takes 6 shorts: start, length, x, y, width, height;
    // negative entries are font or color markers
    int run = 0;
    int pos = 0;
    int y = 0;
    int fontHeight = getFontHeight(fontId);
    int spaceWidth = measureText(fontId, " ");
    int maxHeight = 0;
    int align = centered ? 2 : 0;

    lineTops[0] = 0;
    int line = 1;
    int x = 0;
    int right = lineWidth;
    int wordWidth = 0;
    int centeredRun = 0;
    boolean alignChanged = false;
    int alignedRun = 0;
    int segmentStart = 0;
    int segmentEnd = 0;
    int nextAlign = align;

    int length = content.length();

    while (pos < length) { // iterate through the text input
      // keep the screen responsive while laying out long texts
      if ((!gameInProgress || !ended && gameInProgress) && (int) (System.currentTimeMillis() - lastFlush) > 250) {
        layoutBusy = true;
        flushFrame();
        lastFlush = (int) System.currentTimeMillis();
      }

      char ch = content.charAt(pos);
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
          int markerArg = 0;
          // The number after the marker is read as decimal digits up to ':'; a missing ':' runs
          // past the end of the string.
          for (; content.charAt(pos) != ':'; pos++) {
            markerArg = markerArg * 10 + (content.charAt(pos) - 48);
          }
          pos++;
          if (ch == 27) {
            // color change marker
            glyphRuns[run++] = (short) -(markerArg + 1 + 16383);
            break;
          }
          // font change marker
          glyphRuns[run++] = (short) -(markerArg + 1);

          fontId = 1024;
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

          if (centered && align == 1 && nextAlign == 0 && x > segmentStart) {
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

          while (pos < length && content.charAt(pos) == ' ') {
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
            int c = pos == length ? -1 : (int) content.charAt(pos);

            // The run's first character is part of it even when it is a delimiter no case above
            // takes (tab, codes 23 to 26 and 28), so each run moves pos on.
            if (pos > start && (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28) || c == -1) {
              int width = measureText(fontId, content.substring(start, pos));

              if (width > avail) // overflowed
              {
                if (lastFit >= 0)
                {
                  pos = lastFit;

                  if (c == 32 && width - wordWidth < lineWidth)
                  {
                    breakAfter = true;
                  }
                  break;
                }

                // Nothing fitted yet on a partly used line and the word fits a full line: wrap the
                // whole word instead of splitting it.
                if (avail < lineWidth && width < lineWidth)
                {
                  pos = start;
                  lineEnd = true;
                  break;
                }

                // the word alone is wider than the line: split it
                pos = start + 1;

                int fit;
                int prev = fit = measureText(fontId, content.substring(start, pos));

                for (; fit < avail; fit = measureText(fontId, content.substring(start, pos)))
                {
                  pos++;
                  prev = fit;
                }

                wordWidth = prev;
                // When not even one character fits, the line is broken if that character fits a
                // fresh line; otherwise it is placed anyway so the loop always advances.
                if (start == --pos)
                {
                  if (fit < lineWidth)
                  {
                    lineEnd = true;
                    break;
                  }

                  pos++;
                  wordWidth = measureText(fontId, content.substring(start, pos));
                }
                break;
              }

              lastFit = pos;
              wordWidth = width;
              if (c != 32)
              {
                // A run ending at a non-space delimiter drops trailing spaces from its width.
                while (content.charAt(pos - 1) == ' ')
                {
                  pos--;
                }

                wordWidth = pos > start ? measureText(fontId, content.substring(start, pos)) : 0;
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
        right = lineWidth;
        segmentStart = 0;
        segmentEnd = 0;

        // lineTops[n] holds the top of line n in pixels; with glyphRuns of 1320 shorts the text
        // must stay within 220 rows and 1320 run entries, as neither is bounds-checked.
        lineTops[line] = (short) y;
        line++;
      }
    }

    contentHeight = y;
    runCount = run;
    lineCountTotal = line;

    // Walks back from the end to find the first line whose top leaves no more than viewHeight
    // of text below it; with line tops 0,10,20,30 and end 40, viewHeight=25 gives scrollLineCount=3,
    // so scrolling stops at top 20.
    while (line > 1) {
      line--;

      if ((lineTops[lineCountTotal - 1] - lineTops[line - 1]) > viewHeight) {
        line++;
        break;
      }
    }

    scrollLineCount = line;

    textComplete = true;
    layoutBusy = false;
  }

  private static void drawText(int font, int originX, int originY, int scrollY)
  {
    if (!textComplete)
      return;

    int savedColor = graphics.getColor();

    int baseFont = font;

    int runPos = 0;

    int oldClipX = clipX;
    int oldClipY = clipY;
    int oldClipW = clipWidth;
    int oldClipH = clipRectHeight;
    int clipRight = oldClipX + oldClipW;
    int clipBottom = oldClipY + oldClipH;
    int textTop = originY - 1;

    int textBottom = textTop + boxHeight - ((contentY - boxY) << 1) + 2;
    int clipLeft = (oldClipX < 0) ? 0 : oldClipX;
    int clipTop = (textTop > oldClipY) ? textTop : oldClipY;
    // Clips to the current clip intersected with x 0..240 and the box's text area; both clip and
    // color are restored at the end.
    setClipRect(clipLeft, clipTop, (240 < clipRight ? 240 : clipRight) - clipLeft, (textBottom < clipBottom ? textBottom : clipBottom) - clipTop);

    int scrollOffset = scrollY;
    int stopY = (drawStopLine >= 0) ? (int) lineTops[drawStopLine] : textViewHeight + 1;

    int maxScroll;
    // The scroll offset is limited so the last screen of text stays full.
    if ((maxScroll = contentHeight - textViewHeight) > 0 && scrollY > maxScroll) {
      scrollOffset = maxScroll;
    }

    while (runPos < runCount) {
      if (glyphRuns[runPos] < 0)
      {
        // markers below 16383 switch the font, the others the color
        int markerCode;
        if ((markerCode = -glyphRuns[runPos] - 1) < 16383)
        {
          font = (markerCode == 0) ? baseFont : 1024;
        }
        else
        {
          markerCode -= 16383;

          Graphics gfx = graphics;
          int newColor;

          if (markerCode == 0)
          {
            newColor = savedColor;
          }
          else
          {
            // Color marker 0 restores the color at entry, 1 gives white, any other value 58878.
            newColor = markerCode == 1 ? 16777215 : 58878;
          }

          gfx.setColor(newColor);
        }

        runPos++;
        continue;
      }

      int relY;
      // Runs are stored in y order, so the first run at or past the stop row, or below the visible
      // area, ends drawing.
      if ((relY = glyphRuns[runPos + 3] - scrollOffset) >= stopY) {
        break;
      }

      if (relY > -glyphRuns[runPos + 5] && relY <= textViewHeight)
      {
        int screenY = relY + originY;
        int screenX = originX + glyphRuns[runPos + 2];
        short runStart = glyphRuns[runPos];
        String runText = layoutString.substring(runStart, runStart + glyphRuns[runPos + 1]);

        drawTextAligned(font, runText, screenX, screenY, 20);
      }
      else if (relY >= 0)
      {
        break;
      }

      runPos += 6;
    }

    setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
    graphics.setColor(savedColor);
  }

  private static void setupScrollBox(int font, String text, int areaX, int areaY, int areaWidth, int areaHeight, int padX, int padY, int g, boolean h)
  {
    boolean storeArgs = true;
    int innerHeight = areaHeight - (padY << 1);
    int innerWidth = areaWidth - (padX << 1);
    int textFont = 1024;

    layoutText(-1, textFont, text, innerWidth - 2, innerHeight, storeArgs, true);

    itemsPerPage = innerHeight / getFontHeight(textFont);

    // At least one item per page, even when the box is shorter than one line.
    if (itemsPerPage < 1) {
      itemsPerPage = 1;
    }

    pageCount = 1;

    // currentLine is used as the start of the current page while counting pages and reset to 0 at
    // the end.
    for (int m = 1; m < lineCountTotal; m++) {
      if (lineTops[m] - lineTops[currentLine] >= textViewHeight) {
        currentLine = m - 1;
        pageCount++;
      }
    }

    lastLine = scrollLineCount - 1;
    boxX = areaX + padX;
    boxY = areaY + padY;
    scrollBoxWidth = areaWidth - (padX << 1);
    boxHeight = areaHeight - (padY << 1);
    contentX = boxX;
    contentY = boxY;

    int textHeight = contentHeight;

    if (textHeight < boxHeight) {
      contentY += (boxHeight - textHeight) >> 1;
    }

    // A single-page box shrinks to the text height and is centered on the space it gave up.
    if (pageCount == 1) {
      int spareHeight = areaHeight - (padY << 1) - textHeight;
      boxY += spareHeight >> 1;
      boxHeight -= spareHeight;
    }

    // The box narrows to the widest line plus padding and is centered: areaWidth=200, padX=10 and
    // width 120 give spareWidth=60 and a box 140 wide at areaX+30.
    int spareWidth = areaWidth - (padX << 1) - maxLineWidth;

    boxX += spareWidth >> 1;
    scrollBoxWidth -= spareWidth;
    boxX -= padX;
    boxY -= padY;
    scrollBoxWidth += padX << 1;
    boxHeight += padY << 1;

    scrollBoxFont = 1024;

    currentLine = 0;
  }

  private static boolean scrollToLine(int direction)
  {
    // Scrolling back from between two lines first snaps to the current line's top instead of
    // moving a whole line.
    if (direction == 4 && (textScrollPos & 0x3ff) != 0 && !isScrolling()) {
      startScroll(250, -(textScrollPos - (lineTops[currentLine] << 10)));
      return true;
    }

    // Returns false at either end so callers can tell the scroll did not move.
    if (direction == 2 && ++currentLine > lastLine) {
      currentLine = lastLine;
      return false;
    }

    if (direction == 4 && --currentLine < 0) {
      currentLine = 0;
      return false;
    }

    startScroll(250, (lineTops[currentLine] << 10) - textScrollPos);

    return true;
  }

  private static int findGlyphIndex(int fontId, char lookupChar) {
    // elementTable[fontId] and elementTable[fontId + 1] bound the characters of font fontId; an
    // unknown character maps to glyph 0.
    for (int i = 0; i < elementTable[(fontId + 1 - 3) + 3] - elementTable[(fontId - 3) + 3]; i++) {
      if (elementTable[elementTable[(fontId - 3) + 3] + 4 + i] == lookupChar) {
        return i;
      }
    }
    return 0;
  }

  private static void drawString(int font, String str, int x, int y)
  {
    for (int n = 0; n < str.length(); n++) {
      int glyph = findGlyphIndex(font, str.charAt(n));

      byte frameNo;
      // A frame number of 0 draws nothing, but the advance is still added.
      if ((frameNo = elementTable[36 + (elementTable[35 + (font - 3)] + glyph)]) > 0) {
        // Anchor 20 is TOP | LEFT in MIDP Graphics.
        drawSprite(frameNo - 1, x + elementTable[2 + (elementTable[1 + (font - 3)] + glyph)],
            y + elementTable[3 + (elementTable[2 + (font - 3)] + glyph)], 20, 0);
      }

      x += elementTable[1 + (elementTable[0 + (font - 3)] + glyph)];
    }
  }


    /** Initializes the chapter tables on first use, then checks the scene key and records the chapter's name. */
    private static int resolveSceneKey(int sceneId, String suffix) {
        // chapterTablesReady doubles as the first-use flag. The tables are built once; later calls only
        // check the key and record the name.
        if (!chapterTablesReady) {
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
            extImageWidths = new int[CHUNK_TABLE_SIZE];
            extImageHeights = new int[CHUNK_TABLE_SIZE];
            for (int i = 0; i < CHUNK_TABLE_SIZE; i++) {
                // -1 marks a slot with no chunk data yet.
                extImageWidths[i] = -1;
                extImageHeights[i] = -1;
            }
            entryOffsets = new int[MAX_CHAPTERS];
            chunkSizes = new int[MAX_CHAPTERS];
            for (int i = 0; i < MAX_CHAPTERS; i++) {
                chunkSizes[i] = 0;
                entryOffsets[i] = 0;
            }
            chapterTablesReady = true;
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
    private static void closeCurrentChunk() {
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
                int count = (currentChunk.position += 4) > currentChunk.limit && !canPeek(currentChunk, 4) ? -1
                        : currentChunk.buffer[currentChunk.position - 4] << 24 | (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
                        | (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8 | currentChunk.buffer[currentChunk.position - 1] & 0xff;
                // A count of zero or -1 leaves the chapter's strings cleared.
                if (count > 0) {
                    int[] keys = new int[count];
                    // All keys are read before any string, so the file holds the key block first
                    // and the strings after it, in the same order.
                    for (i = 0; i < count; i++) {
                        keys[i] = (currentChunk.position += 4) > currentChunk.limit && !canPeek(currentChunk, 4) ? -1
                                : currentChunk.buffer[currentChunk.position - 4] << 24 | (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
                                | (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8 | currentChunk.buffer[currentChunk.position - 1] & 0xff;
                    }
                    for (i = 0; i < count; i++) {
                        if (keys[i] != -1) {
                            tickWhileLoading(10, i);
                            // Keys wrap modulo 65388 onto a label slot; key 65429 lands in
                            // labels[41].
                            labels[keys[i] % STR_LIMIT] = readUtf(currentChunk);
                        }
                    }
                }
                closeCurrentChunk();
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
    private static int chapterOfKey(int key) {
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
                    int idSlot = 222 + (intTable[chapterId + 198] + i);
                    int index = intTable[idSlot] % 65535;
                    int byteLength = (currentChunk.position += 4) > currentChunk.limit && !canPeek(currentChunk, 4) ? -1
                            : currentChunk.buffer[currentChunk.position - 4] << 24 | (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
                            | (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8 | currentChunk.buffer[currentChunk.position - 1] & 0xff;
                    // The first block of ints goes into chunkSizes and the second into entryOffsets.
                    // readIntChunk uses the first as an entry's byte length, and seekChunkEntry
                    // uses the second as a byte offset from the start of the file. Each block
                    // holds intTable[chapterId + 210] values, in the same entry order.
                    chunkSizes[index] = byteLength;
                }
                for (int i = 0; i < intTable[chapterId + 210]; i++) {
                    int idSlot = 222 + (intTable[chapterId + 198] + i);
                    int index = intTable[idSlot] % 65535;
                    int byteOffset = (currentChunk.position += 4) > currentChunk.limit && !canPeek(currentChunk, 4) ? -1
                            : currentChunk.buffer[currentChunk.position - 4] << 24 | (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
                            | (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8 | currentChunk.buffer[currentChunk.position - 1] & 0xff;
                    entryOffsets[index] = byteOffset;
                }
                closeCurrentChunk();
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
                // closeCurrentChunk.
                reader.position += entryOffsets[chunkId];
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
                    defaultValues[i] = (currentChunk.position += 4) > currentChunk.limit && !canPeek(currentChunk, 4) ? -1
                            : currentChunk.buffer[currentChunk.position - 4] << 24 | (currentChunk.buffer[currentChunk.position - 3] & 0xff) << 16
                            | (currentChunk.buffer[currentChunk.position - 2] & 0xff) << 8 | currentChunk.buffer[currentChunk.position - 1] & 0xff;
                }
                closeCurrentChunk();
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
        savedViewHeight = clipRectHeight;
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
        if (sceneTable == null) {
            sceneTable = new int[count];
            System.arraycopy(buffer, start, sceneTable, 0, count);
        } else {
            // Grows by copying into a new array each time; earlier records stay at the front.
            int[] oldTable = new int[sceneTable.length];
            System.arraycopy(sceneTable, 0, oldTable, 0, oldTable.length);
            sceneTable = null;
            sceneTable = new int[oldTable.length + count];
            System.arraycopy(oldTable, 0, sceneTable, 0, oldTable.length);
            System.arraycopy(buffer, start, sceneTable, oldTable.length, count);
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
            skip = sceneTable[i + 4];
            if (sceneTable[i + 1] == key) {
                return sceneTable[i + index];
            }
            i += 5 + skip * 3;
        } while (i < sceneTable.length);
        return -1;
    }

    /** Opens a dialog once per action and lays out its size and text. */
    private static boolean startDialog(int actionId) {
        dialogOpened = false;
        // Each action opens only once until its dialogSeen flag is cleared, and actionId must be
        // below dialogSeen's length.
        if (flagBytes[6] != 0 && !dialogSeen[actionId]) {
            if (actionId == 14) {
                closeItemBar(true);
            }
            dialogSeen[actionId] = true;
            actionIndex = actionId;
            textProgress = 0;
            // A positive dialogTimer is the opening animation counting down to 0; a negative one
            // is the closing animation counting down to -250.
            dialogTimer = 250;
            int lineH = getFontHeight(1024);
            int promptH = menuItemHeight(10, 1024);
            int contentW = menuItemWidth(10, 1024, labels[41]);
            dialogWidth = clampInt(120, contentW + 16, TARGET_DIALOG_WIDTH);
            // The default height is 7.5 lines plus a 17 px margin, and it stays in use when the
            // text must scroll.
            dialogHeight = 16 + lineH * 7 + (lineH >> 1) + 1;
            // 297 matches the full clip height used when drawing, and it shrinks by
            // bottomBarHeight while gameInProgress is set.
            int screenH = 297 - (gameInProgress ? bottomBarHeight : 0);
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
            dialogTop = (screenH - dialogHeight) >> 1;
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
    private static void saveTutorialsSeen() {
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            for (int i = 0; i < 16; i++) {
                // Exactly 16 flags are written, one byte each; loadTutorialsSeen reads the same count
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
    private static boolean loadTutorialsSeen() {
        byte[] data = readRecord("nciTut");
        if (data == null) {
            return false;
        }
        try {
            dataReader = wrapBytes(data);
            for (int i = 0; i < 16; i++) {
                // A short record reads as -1 past its end, which counts as seen.
                dialogSeen[i] = (++dataReader.position > dataReader.limit && !canPeek(dataReader, 1)
                        ? (byte) -1 : dataReader.buffer[dataReader.position - 1]) != 0;
            }
            dataReader = closeReader(dataReader);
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
            if (keyIs(key, 131099)) {
                // On action 14, a choiceIndex of -1 blocks confirming.
                if (actionIndex != 14 || choiceIndex != -1) {
                    canContinue = true;
                }
            } else if (actionIndex == 14
                    && (keyIs(key, 131078) || keyIs(key, 131076))) {
                choiceIndex = ++choiceIndex & 1;
            }
        }
        if (actionIndex == 14) {
            // Keys 43 and 44 pick a button directly, and they work even during the animation.
            if (keyIs(key, 43)) {
                choiceIndex = 1;
                canContinue = true;
                actionConsumed = gameInProgress;
            } else if (keyIs(key, 44)) {
                choiceIndex = 0;
                canContinue = true;
                actionConsumed = gameInProgress;
            }
        }
        if (!keyIs(key, 43)) {
            actionConsumed = gameInProgress & absolute(dialogTimer) < 250;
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
                    openItemBar();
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
        int promptH = menuItemHeight(10, 1024);
        int visibleHeight = dialogHeight - promptH - 16;
        int bodyHeight = dialogLines.length * getFontHeight(1024) + 1;
        if (actionIndex == 14) {
            visibleHeight -= 23;
        }
        textScroll = scrollByHeldKeys(visibleHeight, bodyHeight, textScroll);
        actionConsumed = gameInProgress;
        if (canContinue) {
            canContinue = false;
            if (actionIndex == 14) {
                if (choiceIndex == 1) {
                    // Choice 1 clears flagBytes[7] and reloads options. Choice 0 acts only in menu
                    // type 4 with a pending entry.
                    flagBytes[7] = 0;
                    saveOptions();
                    if (exitCode == 2) {
                        resetSelection();
                    }
                } else if (choiceIndex == 0 && exitCode == 4
                        && itemBarWasOpen) {
                    selectItem(hintItem);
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
        int y = dialogTop + ((dialogHeight - currentHeight) >> 1);
        int promptH = menuItemHeight(10, 1024);
        int promptW = menuItemWidth(10, 1024, labels[41]);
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
        drawTabbedPanel(10, x, y, currentWidth, currentHeight, promptW * scale / 250, promptH * scale / 250);
        // Text and buttons appear only at full scale.
        if (scale != 250) {
            return;
        }
        drawScrollingText(1024, labels[41], 17, x + currentWidth - promptW + 8, dialogTop + promptH - getFontHeight(1024), promptW - 16, 58878);
        int bodyClipY = dialogTop + promptH + 8;
        setClipRect(dialogX, bodyClipY, dialogWidth, dialogHeight - promptH - 16 - (actionIndex == 14 ? 23 : 0));
        int lineY = bodyClipY - (textScroll >> 8);
        drawLines(dialogX + (dialogWidth >> 1), lineY, dialogLines, 1024, 1024, textProgress, 0xffffff, 0xffffff);
        if (actionIndex == 14) {
            setClipRect(0, 0, 240, 297);
            int buttonY = dialogTop - 8 + dialogHeight - 19 + 4;
            // The buttons sit on either side of x 120 with a 7 px gap: the left one ends at 113
            // and the right one starts at 127.
            int leftX = 120 - choiceWidth - 7;
            boolean focusLeft = choiceIndex == 0;
            drawStretched(0, 2, leftX, buttonY, choiceWidth, focusLeft);
            graphics.setColor(focusLeft ? 0xffffff : 0x00002c67);
            // (19 - font height) >> 1 centres the text in the 19 px button; the minus binds before
            // the shift.
            drawTextAligned(focusLeft ? 1024 : 0, labels[49], leftX + (choiceWidth >> 1), buttonY + (19 - getFontHeight(1024) >> 1), Graphics.TOP | Graphics.HCENTER);
            boolean focusRight = choiceIndex == 1;
            drawStretched(0, 2, 127, buttonY, choiceWidth, focusRight);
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
            resetWidgets();
            setKeyMode(0, true);
            // Leaving subtype 6 saves the seen-dialog flags before the dialog is closed.
            if (subType == 6) {
                stopSoundIfCurrent(flagBytes[5] >= 35 ? 30 : 29);
                unloadSound(2);
                musicStarted = flagBytes[0] > 0;
                playSound(6, 1, 0);
                saveTutorialsSeen();
                closeDialog();
                return;
            }
        } else {
            if (state == 0) {
                if (subType == 6) {
                    autoPlaying = startDialog(7);
                    phaseClock = 0;
                } else if (subType == 1) {
                    indexTable[361] = (short) (gameInProgress ? 2 : 0);
                }
                buildMenu(subType);
                if (gamePaused) {
                    gamePaused = false;
                    holdActive = false;
                    // Resuming from a pause sets menuSlideTime to 300 and leaves the hold inactive.
                    menuSlideTime = 300;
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
                        showMessageBox(1, 100);
                        return;
                    }
                    if (result == 18) {
                        showMessageBox(2, 104);
                        return;
                    }
                    if (result == 17) {
                        showMessageBox(0, 102);
                        return;
                    }
                    if (result == 29) {
                        showMessageBox(0, 44);
                        return;
                    }
                    if (result == 30) {
                        showMessageBox(0, 45);
                        return;
                    }
                    if (result == 10) {
                        showMessageBox(0, 37);
                        return;
                    }
                    showMessageBox(0, -1);
                    return;
                }
                buildMenu(subType);
                showMessageBox(2, lastChoice);
                return;
            }
            if (state == 3) {
                closeWidget(messageBoxLayer);
                if (leftItem != -1) {
                    closeWidget(leftItem);
                }
                if (rightItem != -1) {
                    closeWidget(rightItem);
                }
                if (buttonsInBox) {
                    closeWidget(dialogSoftKey);
                }
                // The two focus targets are restored only when pendingMenuOp is not -3.
                if (pendingMenuOp != -3) {
                    if (menuRootLayer != -1) {
                        setEnabled(menuRootLayer, true);
                    }
                    if (menuSoftKeyButton != -1) {
                        setEnabled(menuSoftKeyButton, true);
                    }
                }
                gameState = -1;
                return;
            }
            if (state == 4) {
                buildMenu(subType);
            }
        }
    }


    private static void paintMenuScreen(int menuNo) {
        idleWaitAllowed = false;
        // With a message and a save present, event 2 dismisses the message. Events 0 and 6 switch
        // to fast loading, record the time and restart the hold from 0.
        if (messageShown && menuAssetsLoaded && (menuNo == 0 || menuNo == 6 || menuNo == 2)) {
            if (menuNo == 2) {
                messageShown = false;
                keyPromptShown = false;
            } else {
                if (!keyPromptShown) {
                    keyPromptShown = true;
                }
                skipQuoteScreen = true;
                paintLoading();
                lastPaintTime = currentTime;
                messageShown = false;
                keyPromptShown = false;
                menuSlideTime = 0;
                holdActive = true;
            }
        }
        if (menuAssetsLoaded) {
            if (gameInProgress) {
                paintScene();
            } else {
                // The bar slides from y -54 to y 4 as barPos goes from 0 to barRange. For example,
                // menuSlideTime 150 of 300 gives y -25. During expand or block the fraction is
                // (200 - animProgress) / 200.
                int barPos = menuSlideTime;
                int barRange = 300;
                if (expanding || blockInput || animProgress == 200) {
                    barPos = 200 - animProgress;
                    barRange = 200;
                }
                // These state checks force barPos to 0, which pins the bar fully out at -54.
                if ((pendingAction == 6 && isTitleState(gameState)) || (expanding && isPausedState(gameState))) {
                    barPos = 0;
                }
                graphics.setColor(2049910);
                graphics.fillRect(0, 0, 240, 297);
                drawSprite(15, 120, barPos * 58 / barRange - 54, 17, 0);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 297);
        }
        drawLayer(sprites[0]);
        // Text is drawn only for flags 1 or 4 and while neither holdActive nor isSettled. textScrollPos
        // is shifted right 10 bits, so 5120 passes 5.
        if ((getFlags(menuNo) == 1 || getFlags(menuNo) == 4) && !holdActive && !isSettled) {
            graphics.setColor(16777215);
            drawText(scrollBoxFont, contentX, contentY, textScrollPos >> 10);
        }
        // The selected item's flag counts only while fire is held and the selection is valid;
        // otherwise it is 0.
        if ((fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0) == 6 && autoPlaying) {
            paintDialog();
        }
        // Drawn last so the fade bars cover everything else.
        drawBlinds(blindsTime, fadingIn);
    }

    private static boolean isTitleState(int state) {
        switch (state) {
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

    private static boolean isPausedState(int state) {
        switch (state) {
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
        int[] rawEntries;
        resolveSceneKey(0, "CATALOG");
        loadStringRange(7);
        // The chunk holds three ints per entry, and any leftover ints are ignored. For example, 10
        // ints give 3 entries.
        final int entryTotal = (rawEntries = readIntChunk(0, 65536, null)).length / 3;
        catalogTable = null;
        // Each catalog entry takes four ints; the last one starts unset.
        catalogTable = new int[entryTotal << 2];
        for (int i = 0; i < entryTotal; ++i) {
            catalogTable[i << 2] = rawEntries[i * 3];
            catalogTable[(i << 2) + 1] = rawEntries[i * 3 + 1];
            catalogTable[(i << 2) + 2] = rawEntries[i * 3 + 2];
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
                final int savedKey = catalogData[j];
                final int savedFlag = catalogData[j + 1];
                final int savedValue = catalogData[j + 2];
                final int savedSlot3 = catalogData[j + 3];
                int livePos = 0;
                while (livePos < catalogTable.length) {
                    if (savedKey != catalogTable[livePos]) {
                        livePos += 4;
                    } else {
                        if (savedFlag == 1) {
                            catalogTable[livePos + 1] = savedFlag;
                        }
                        if (savedValue == catalogTable[livePos + 2]) {
                            catalogTable[livePos + 3] = savedSlot3;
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
        blindsClosing = false;
        blindsTime = 0;
        loadSound(0);
        // & evaluates both sides, which here gives the same result as &&. When frameCounter3 is 0,
        // music plays only if flagBytes[6] is 0 or dialog 7 has been seen. A nonzero frameCounter3
        // takes the else branch.
        if ((leaveEpisode & frameCounter3 == 0)) {
            loadSound(2);
            if (flagBytes[6] == 0 || dialogSeen[7]) {
                playSound((flagBytes[5] >= 35) ? 30 : 29, 1, 1);
                return;
            }
        }
        else if (leaveEpisode) {
            musicStarted = (flagBytes[0] > 0);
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
        int[] values = null;
        byte[] recordBytes;
        if ((recordBytes = readRecord("nciMen")) == null) {
            return null;
        }
        try {
            dataReader = wrapBytes(recordBytes);
            // Reads a big-endian 32-bit count. pos moves ahead by 4 first, then the four bytes
            // behind it are combined, and only the first byte keeps its sign. If the record is too
            // short and canPeek fails, the count becomes -1, new int[-1] throws, the empty catch
            // swallows it, and null is returned.
            final int total = ((dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4)) ? -1 : ((dataReader.buffer[dataReader.position - 4] << 24) | ((dataReader.buffer[dataReader.position - 3] & 0xFF) << 16) | ((dataReader.buffer[dataReader.position - 2] & 0xFF) << 8) | (dataReader.buffer[dataReader.position - 1] & 0xFF));
            values = new int[total];
            for (int i = 0; i < total; ++i) {
                // Each entry is read the same way, so a truncated record yields -1 entries rather
                // than an exception.
                values[i] = ((dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4)) ? -1 : ((dataReader.buffer[dataReader.position - 4] << 24) | ((dataReader.buffer[dataReader.position - 3] & 0xFF) << 16) | ((dataReader.buffer[dataReader.position - 2] & 0xFF) << 8) | (dataReader.buffer[dataReader.position - 1] & 0xFF));
            }
            dataReader = closeReader(dataReader);
        }
        catch (Exception ex) {}
        return values;
    }

    /**
     * slot is an offset from 0 to 3 within an entry. An unknown key returns 0, which looks the
     * same as a stored 0. With offset 0 it returns the key itself, or 0 when absent.
     */
    private static int getCatalogValue(final int catalogKey, final int slot) {
        for (int length = catalogTable.length, i = 0; i < length; i += 4) {
            if (catalogKey == catalogTable[i]) {
                return catalogTable[i + slot];
            }
        }
        return 0;
    }

    /**
     * Only the first entry with key catalogKey is changed, and always in slot 3 whatever n3 is.
     * An unknown key changes nothing.
     */
    private static void setCatalogFlag(final int catalogKey, final int newValue, final int n3) {
        for (int length = catalogTable.length, i = 0; i < length; i += 4) {
            if (catalogKey == catalogTable[i]) {
                catalogTable[i + 3] = newValue;
                break;
            }
        }
    }

    private static void buildMenu(final int menuNo) {
        resetWidgets();
        final String rootTitle = labels[menuTitleLabel % STR_LIMIT];
        setWidgetName(menuRootLayer = createLayer(1, 0, 0, 0, 240, 297, true), rootTitle);
        if (getFlags(menuNo) != 0 && getFlags(menuNo) != 5) {
            if ((getFlags(menuNo) == 1 || getFlags(menuNo) == 4) && !isNone(menuNo)) {
                buildInfoDialog(menuNo);
            }
        } else {
            final short start = indexTable[menuNo + 225];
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
            final int rootH = getHeight(menuRootLayer);
            setFocusMode(1);
            switch (menuNo) {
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
                    final String title = labels[menuTitleLabel % STR_LIMIT];
                    final int titleH = fontHeight + 2;
                    int titleW = measureText(0, title) + 16;
                    menuRowWidth = 0;
                    // Parses as (itemCount - 1) << 2, one 4 px gap between rows. For example, 5
                    // items give 16. It matches the 4 px step at the end of each row.
                    int contentH = itemCount - 1 << 2;
                    for (int i = 0; i < itemCount; i++) {
                        // Child records sit at 239 + child*4 as type, value, (slot 2), label id.
                        final int childLabelW = measureText(0, labels[indexTable[239 + ((getChild(menuNo, i) << 2) + 3)] % STR_LIMIT]);
                        switch (indexTable[239 + (getChild(menuNo, i) << 2)]) {
                            case 4:
                                // Parses as (childLabelW + 16) << 1, twice the padded label width. For
                                // example, childLabelW = 40 gives 112.
                                if (menuRowWidth < childLabelW + 16 << 1) {
                                    menuRowWidth = childLabelW + 16 << 1;
                                }
                                contentH += checkRowH;
                                break;
                            case 5:
                                if (menuRowWidth < childLabelW + 16 << 1) {
                                    menuRowWidth = childLabelW + 16 << 1;
                                }
                                contentH += sliderRowH;
                                break;
                            default:
                                if (labelW < childLabelW + 16) {
                                    labelW = childLabelW + 16;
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
                    if (menuNo == 6) {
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
                        final String[] wrapTextLines = splitText(new StringBuffer().append("\"").append(labels[(65535 + getCatalogValue(episodeNo, 0)) % STR_LIMIT])
                                .append("\"").toString(), 224, 1024);
                        for (int l = 0; l < wrapTextLines.length; l++) {
                            final int lineW = measureText(1024, wrapTextLines[l]);
                            if (boxW < lineW) {
                                boxW = lineW;
                            }
                        }
                        for (int verdictLabel = 95; verdictLabel <= 97; verdictLabel++) {
                            final int verdictW = measureText(1024, labels[verdictLabel % STR_LIMIT]);
                            if (boxW < verdictW) {
                                boxW = verdictW;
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
                            final String[] noteLines = splitText(labels[94], boxW, 1024);
                            extraH = getFontHeight(1024) * noteLines.length;
                            clearStrings(noteLines);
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
                        if (menuRowWidth < labelW) {
                            menuRowWidth = labelW;
                        }
                        if (menuRowWidth < titleW) {
                            menuRowWidth = titleW;
                        }
                        boxW = menuRowWidth + 24;
                        cooldownB = menuRowWidth >> 1;
                        if (boxW > 240) {
                            menuRowWidth -= boxW - 240;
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
                    setWidgetName(createLayer(15, menuRootLayer, boxLeft + boxW - titleW, boxTop, titleW, titleH, true), title);
                    final int bodyTop = boxTop + titleH;
                    int bodyH = boxH - titleH;
                    int body;
                    setWidgetName(body = createLayer(14, menuRootLayer, boxLeft, bodyTop, boxW, bodyH, true), title);
                    boxW -= 16;
                    int innerTop = 8;
                    bodyH -= 16;
                    // When content overflows, the list starts 8 px lower and loses a further 16
                    // px. When it fits, it is centered and shrunk to the content height, except in
                    // menu 6, which spreads its rows with gaps instead.
                    if (bodyH < contentH) {
                        innerTop += 8;
                        bodyH -= 16;
                    } else if (bodyH > contentH && menuNo != 6) {
                        innerTop = 8 + (bodyH - contentH >> 1);
                        bodyH = contentH;
                    }
                    // The visible height is kept so the comparison with contentH below decides
                    // whether scrolling is set up.
                    final int viewH = bodyH;
                    int list;
                    setCell(list = createLayer(13, body, 8, innerTop, boxW, bodyH, true), 2, contentH);
                    int rowY = 0;
                    if (menuNo == 6) {
                        // Slot 3 only ever grows here, and the table is saved every time this box
                        // is built.
                        if (flagBytes[5] > getCatalogValue(episodeNo, 3)) {
                            setCatalogFlag(episodeNo, flagBytes[5], 3);
                        }
                        saveCatalog();
                        createLayer(21, list, 0, 0, boxW, textH, true);
                        // Parses as (viewH - textH - extraH - getFontHeight(1024)) >> 1, two equal
                        // gaps around the middle block. For example, 150, 40, 30 and 20 give 30. On
                        // overflow the gap is half a font line.
                        final int gap = bodyH < contentH ? getFontHeight(1024) >> 1 : viewH - textH - extraH - getFontHeight(1024) >> 1;
                        final int y = 0 + (textH + gap);
                        createLayer(22, list, 0, y, boxW, extraH, true);
                        createLayer(23, list, 0, y + (extraH + gap), boxW, getFontHeight(1024), true);
                    } else {
                        boxW -= 8;
                        int focus = -1;
                        for (int i = 0; i < itemCount; i++) {
                            final int child = getChild(menuNo, i);
                            final short type = indexTable[239 + (child << 2)];
                            final short labelId = indexTable[239 + ((child << 2) + 3)];
                            int rowH;
                            int item;
                            switch (type) {
                                case 4: {
                                    rowH = checkRowH;
                                    final short value = indexTable[239 + ((child << 2) + 1)];
                                    final String label = labels[labelId % STR_LIMIT];
                                    int widget;
                                    if (boxW >= 0) {
                                        setCell(widget = createCheckbox(10, list, value, 4, rowY + (rowH - 17 >> 1), boxW, 17), 2, 0);
                                    } else {
                                        setCell(widget = createCheckbox(10, list, value, 4, rowY + (rowH - 17 >> 1), -boxW - 17, 17), 2, 1);
                                    }
                                    setFlags(widget, 128, true);
                                    setWidgetName(widget, label);
                                    item = widget;
                                    break;
                                }
                                case 5:
                                    rowH = sliderRowH;
                                    item = -1;
                                    break;
                                default: {
                                    rowH = 19;
                                    final String label = labels[labelId % STR_LIMIT];
                                    final int width = labelW > 0 ? labelW : measureText(0, label) + 16;
                                    item = createNamedLayer(2, list, label, 4 + (boxW >> 1) - (width >> 1), rowY, width, 19);
                                    break;
                                }
                            }
                            // The first row gets focus, but a later row whose child is mainFocusChild
                            // (helpFocusChild in menus 4 and 7) takes it over.
                            if (i == 0 || child == (menuNo != 4 && menuNo != 7 ? mainFocusChild : helpFocusChild)) {
                                focus = item;
                            }
                            setCell(item, 1, child);
                            rowY += rowH + 4;
                        }
                        setDefaultFocus(focus);
                    }
                    // Scroll settings apply only when content is taller than the view. Menu 0
                    // restores offset mainListOffset, menus 4 and 7 restore helpListOffset, and
                    // other menus keep 0.
                    if (viewH < contentH) {
                        invalidateMotion(list, 28672);
                        updateOffsets(list, 0);
                        setLayerProperty(list, 14, 10240);
                        setLayerProperty(list, 17, 64);
                        if (menuNo != 4 && menuNo != 7) {
                            if (menuNo == 0) {
                                setPositionAndClamp(list, 0, mainListOffset);
                            }
                            break;
                        }
                        setPositionAndClamp(list, 0, helpListOffset);
                    }
                    break;
                }
                default: {
                    if (rootH < 0) {
                        invalidateMotion(menuRootLayer, 28672);
                        updateOffsets(menuRootLayer, 0);
                        setLayerProperty(menuRootLayer, 14, 10240);
                        setLayerProperty(menuRootLayer, 17, 64);
                    }
                    break;
                }
            }
        }
        // The root layer gets these settings on every path; in the default case, when rootH < 0,
        // they are applied twice.
        updateOffsets(menuRootLayer, 0);
        setLayerProperty(menuRootLayer, 14, 10240);
        setLayerProperty(menuRootLayer, 17, 64);
        // createSoftKeyButton runs with animating false, and the previous value is put back after it.
        final boolean wasAnimating = animating;
        animating = false;
        if (getRightCommand() != -1) {
            // Every menu but 0 gets the compact 19x19 button.
            menuSoftKeyButton = createSoftKeyButton(false, menuNo != 0);
        }
        else {
            menuSoftKeyButton = -1;
        }
        animating = wasAnimating;
    }

    private static int createSoftKeyButton(boolean b, final boolean compact) {
        final String caption = labels[getRightCommand() % STR_LIMIT];
        int width;
        int height;
        if (compact) {
            width = 19;
            height = 19;
        }
        else {
            width = measureText(1024, caption) + 16;
            height = 18;
            // The text button is kept within half the screen: width + margin <= 120, where margin
            // is 9 when paused and 10 otherwise.
            final int margin = 6 + (gameInProgress ? 3 : 4);
            if (width + margin > 120) {
                width = 120 - margin;
            }
        }
        // Right-aligned with a 3 or 4 px inset and 4 px above the bottom. For example, a 60 px
        // label gives width 76, x 160 and y 275.
        final int buttonX = 240 - width - (gameInProgress ? 3 : 4);
        final int buttonId;
        // Maximum priority keeps the button above every other layer.
        setZOrder(buttonId = createNamedLayer(compact ? 4 : 3, 0, caption, buttonX, 297 - height - 4, width, height), Integer.MAX_VALUE);
        clearFlags(buttonId, 128);
        addEffect(buttonId, 43, 1);
        return buttonId;
    }

    private static boolean isReadyToContinue() {
        if (!ended && gameInProgress && (fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0) == 2
                && ((holdActive && pendingAction == -1) || pendingActionChild == 9)) {
            return true;
        }
        return false;
    }

    private static int getCenterX() {
        return boxX + (scrollBoxWidth - 9 >> 1);
    }

    private static void toggleMusic(final int flagIndex) {
        // Only mode 0 does anything. While flagBytes[0] is positive, sound 1 replays on every
        // call, and track 6 starts once, only when not paused. When it drops to 0, whichever track
        // was started is stopped.
        if (flagIndex == 0) {
            if (flagBytes[0] > 0) {
                playSound(1, 128, 1);
                if (!gameInProgress && !musicStarted) {
                    playSound(6, 1, 0);
                    musicStarted = true;
                    return;
                }
            }
            else if (musicStarted) {
                stopSoundIfCurrent(gameInProgress ? defaultMusic : 6);
                musicStarted = false;
            }
        }
    }

    private static void handleInput(final int[] handler, final int event) {
        // All input is ignored while any transition or hold flag is set.
        if (holdActive || isSettled || expanding || blockInput || fadingIn || blindsClosing) {
            return;
        }
        final int commandId = handler[0];
        // Only events of kind 64 are handled. handler[0] is the command, and for command 2 handler[1]
        // is the child id.
        if (event == 64) {
            switch (commandId) {
                case 3: {
                    handleBack();
                    return;
                }
                case 4: {
                    // During an expand, block or finished animation, the premium path blocks with
                    // action 7; otherwise the screen settles with action 4.
                    if (buttonsInBox && (expanding || blockInput || animProgress == 200)) {
                        pendingAction = 7;
                        pendingActionChild = -1;
                        expanding = false;
                        blockInput = true;
                    }
                    else {
                        holdActive = false;
                        isSettled = true;
                        pendingAction = 4;
                    }
                    pendingActionChild = -1;
                    return;
                }
                case 6: {
                    // In state 5, command 6 runs command 12 instead of starting a transition.
                    if (gameState == 5) {
                        runCommand(12, 1);
                        return;
                    }
                    pendingAction = 6;
                    pendingActionChild = -1;
                    expanding = false;
                    blockInput = true;
                    switch (gameState) {
                        case 10:
                        case 16:
                        case 17: {
                            holdActive = false;
                            isSettled = true;
                            fadingIn = false;
                            blindsClosing = true;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    return;
                }
                case 7: {
                    pendingActionChild = -1;
                    expanding = false;
                    pendingAction = 7;
                    blockInput = true;
                    // In state 16 saves are cleared and the screen then settles exactly like
                    // command 6 does for states 10, 16 and 17.
                    if (gameState == 16) {
                        clearSaves();
                        pendingAction = 6;
                        holdActive = false;
                        isSettled = true;
                        fadingIn = false;
                        blindsClosing = true;
                        return;
                    }
                    break;
                }
                case 11: {
                    handleKeyAction(-1);
                    return;
                }
                case 12: {
                    returnToMenu();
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
                    // children 0, 9 and 15, and children 0 and 15 also set blindsClosing. A settled
                    // choice is stored for later; any other choice is acted on at once.
                    if (commandId == 2 && animProgress != 200) {
                        final short childType = indexTable[239 + (handler[1] << 2)];
                        final short childValue = indexTable[239 + ((handler[1] << 2) + 1)];
                        if (childType == 1) {
                            holdActive = false;
                            isSettled = true;
                        }
                        if ((childType == 3 || childType == 2) && childValue == 0) {
                            switch (handler[1]) {
                                case 0:
                                case 15: {
                                    fadingIn = false;
                                    blindsClosing = true;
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
                            pendingAction = 2;
                            pendingActionChild = handler[1];
                            return;
                        }
                        handleKeyAction(handler[1]);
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
		int state = getState(item);
		int kind = data[0];
		// Highlight and pressed states are suppressed while any slide or dialog animation runs.
		if (holdActive || isSettled || expanding || blockInput || fadingIn || blindsClosing) {
			state = 0;
		}
		if (pass == 0) {
			int type;
			if ((type = getWidgetType(item)) == 0 || type == 1 || type == 3) {
				switch (kind) {
					case 1:
						{
							int progress = menuSlideTime;
							int range = 300;
							if (expanding || blockInput || animProgress == 200) {
								progress = 200 - animProgress;
								range = 200;
							}
							if (pendingAction == 6 && isTitleState(gameState) || expanding && isPausedState(gameState)) {
								progress = 0;
							}
							int dx = 0 - getX(item);
							// progress 0 puts the item at y 297, below the screen, and progress
							// equal to range puts it at 0. For 150 of 300 the target is 149. While
							// a dialog is fully open, progress is 0, so the item is pushed off
							// screen.
							int targetY = 297 - progress * 297 / range;
							if (gameInProgress && holdActive || blockInput) {
								// Sliding out in the alternate layout, or closing a dialog, moves
								// the item up past the top instead.
								targetY = progress * 297 / range - 297;
							}
							int dy = targetY - getY(item);
							if (dx != 0 || dy != 0) {
								translateLayer(item, dx, dy);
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
							int progress = menuSlideTime;
							int range = 300;
							if ((expanding || blockInput || animProgress == 200) && (!buttonsInBox || kind != 4)) {
								progress = 200 - animProgress;
								range = 200;
							}
							if (pendingAction == 6 && isTitleState(gameState) || expanding && isPausedState(gameState)) {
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
							drawStretched(frame, frame, x, top, width, true);
							int centerY = top + (height >> 1);
							if (kind == 4) {
								drawSprite(18, x + (width >> 1), centerY, 3, 0);
							} else {
								drawScrollingText(1024, getWidgetName(item), 17, x + 4, centerY - (getFontHeight(1024) >> 1), width - 8,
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
							int knobX = x + getWidgetValue(item, 0);
							int barY = y + (height - 6 >> 1);
							int knobY = y + (height - 10 >> 1);
							width += 10;
							x -= 5;
							drawStretched(22, 22, x, barY, width, true);
							drawSprite(24, knobX, knobY, 17, 0);
							int labelWidth = menuRowWidth - width - 8;
							int labelX = x - (labelWidth + 8);
							int labelY = y + (height - getFontHeight(1024) >> 1);
							drawScrollingText(1024, getWidgetName(item), 20, labelX, labelY, labelWidth, state != 2 && state != 1 ? 16777215 : 58878);
							return true;
						}
					case 9:
						{
							int font = 1024;
							if (state == 2 || state == 1) {
								font = 0;
							}
							String text = getWidgetName(item);
							int textY = y + (19 - getFontHeight(font) >> 1);
							graphics.setColor(state != 2 && state != 1 ? 16777215 : 11367);
							drawTextAligned(font, text, x, textY, 20);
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
								textWidth = menuRowWidth - 16 - 17;
							} else {
								checkX = x + 8;
								checkY = y + (height >> 1);
								int rowHeight = getFontHeight(1024) > 17 ? getFontHeight(1024) : 17;
								x = checkX + 17 + 4;
								textY = y + (rowHeight - getFontHeight(1024) >> 1);
								textWidth = menuRowWidth - 16 - 17;
							}
							drawScrollingText(1024, getWidgetName(item), 20, x, textY, textWidth, state != 2 && state != 1 ? 16777215 : 58878);
							drawSprite(19, checkX, checkY, 3, 0);
							drawSprite(isChecked(item) ? 20 : 21, checkX, checkY, 3, 0);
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
						drawTextAligned(1024, getWidgetName(item), x + width / 2, y + (height - getFontHeight(1024)) / 2, 17);
						return true;
					case 14:
						{
							int tabWidth = measureText(1024, getWidgetName(item));
							tabWidth += 16;
							if (tabWidth > width) {
								tabWidth = width;
							}
							drawPanelFrame(10, x, y, width, height, false, false, tabWidth);
							return true;
						}
					case 15:
						drawPanel(10, x, y, width, height);
						x += 8;
						width -= 16;
						y += 4;
						drawScrollingText(1024, getWidgetName(item), 17, x, y, width, 58878);
						return true;
					case 21:
						{
							graphics.setColor(16777215);
							String[] lines = splitText(new StringBuffer().append("\"").append(labels[(65535 + getCatalogValue(episodeNo, 0)) % STR_LIMIT])
									.append("\"").toString(), 224, 1024);
							int centerX = x + (width >> 1);
							for (int line = 0; line < lines.length; line++) {
								drawTextAligned(1024, lines[line], centerX, y, 17);
								y += getFontHeight(1024);
							}
							clearStrings(lines);
							return true;
						}
					case 22:
						{
							int centerX = x + (width >> 1);
							int percent;
							// phaseClock is in 1/32 percent. The percentage never exceeds
							// flagBytes[5].
							if ((percent = phaseClock >> 5) > flagBytes[5]) {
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
								String[] lines = splitText(labels[labelIndex % STR_LIMIT], width, 1024);
								int lineY = y + (height - getFontHeight(1024) * lines.length >> 1);
								graphics.setColor(58878);
								for (int line = 0; line < lines.length; line++) {
									drawTextAligned(1024, lines[line], centerX, lineY, 17);
									lineY += getFontHeight(1024);
								}
								clearStrings(lines);
							}
							return true;
						}
					case 23:
						{
							int percent;
							if ((percent = phaseClock >> 5) > flagBytes[5]) {
								percent = flagBytes[5];
							}
							graphics.setColor(16777215);
							drawTextAligned(1024, new StringBuffer().append(labels[93]).append(" ").append(percent).append("%").toString(),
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
				drawStretched(frame, frame, x, y, width, true);
				x += 8;
				width -= 16;
				int textY = y + (height - getFontHeight(font) >> 1);
				drawScrollingText(font, getWidgetName(item), 17, x, textY, width, state != 2 && state != 1 ? 11367 : 16777215);
				return true;
			}
		} else {
			int type;
			if (pass == 1 && ((type = getWidgetType(item)) == 0 || type == 1 || type == 3)) {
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
							int offset = interpolatedY(item);
							int flag;
							// Flags 4 and 7 record the offset as helpListOffset and flag 0 as
							// mainListOffset. Other flags record nothing.
							if ((flag = fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0) != 4 && flag != 7) {
								if (flag == 0) {
									mainListOffset = offset;
								}
							} else {
								helpListOffset = offset;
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
		if ((textWidth = measureText(font, text)) > width + (width <= 236 ? 4 : 2)) {
			saveViewport();
			clipViewport(x, 0, width, 297);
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
			if ((phase = marqueeTime % (cycle << 1)) > cycle) {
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
			drawTextAligned(font, text, x - shift / 100, y, 20);
			restoreViewport();
			return;
		}
		if (anchor == 17) {
			x += width >> 1;
		}
		if (anchor == 24) {
			x += width;
		}
		drawTextAligned(font, text, x, y, anchor);
	}

	private static void buildInfoDialog(int mode) {
		String title = labels[menuTitleLabel % STR_LIMIT];
		int titleHeight = getFontHeight(1024) + 2;
		int titleWidth = measureText(1024, title) + 16;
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
		setupScrollBox(1024, text, boxLeft, textTop, boxW, textHeight, 0, 0, 15, true);
		setKeyMode(-1, true);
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
				setupScrollBox(1024, text, boxLeft, textTop, boxW, textHeight, 0, 0, 15, true);
			}
		}
		// The box is narrowed or shortened to the text box left by layoutText, unless the title
		// would then no longer fit.
		if (boxW > scrollBoxWidth && titleWidth <= scrollBoxWidth + 16) {
			boxW = scrollBoxWidth;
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
			buttonWidth = leftCommand == -1 ? 0 : measureText(0, labels[leftCommand % STR_LIMIT]) + 16;
			int rightWidth;
			if ((rightWidth = rightCommand == -1 ? 0 : measureText(0, labels[rightCommand % STR_LIMIT]) + 16) > buttonWidth) {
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
		setWidgetName(titleItem = createLayer(15, menuRootLayer, boxLeft + boxW - titleWidth, boxTop, titleWidth, titleHeight, true), title);
		int bodyTop = boxTop + titleHeight;
		int bodyHeight = boxH - titleHeight;
		int bodyItem;
		setWidgetName(bodyItem = createLayer(14, menuRootLayer, boxLeft, bodyTop, boxW, bodyHeight, true), title);
		if (isNone(mode)) {
			// Button positions are relative to the body item, leaving 8 px plus 2 px under the
			// buttons.
			int buttonY = bodyHeight - 19 - 8 - 2;
			int leftX = (boxW >> 1) - 4 - buttonWidth;
			int rightX = (boxW >> 1) + 4;
			if (leftCommand != -1 && rightCommand != -1) {
				int leftItem;
				setDefaultFocus(leftItem = createNamedLayer(24, bodyItem, labels[leftCommand % STR_LIMIT], leftX, buttonY, buttonWidth, 19));
				createNamedLayer(25, bodyItem, labels[rightCommand % STR_LIMIT], rightX, buttonY, buttonWidth, 19);
				return;
			}
			if (leftCommand != -1 || rightCommand != -1) {
				int useRight;
				int button;
				setDefaultFocus(button = createNamedLayer((useRight = rightCommand != -1 ? 1 : 0) != 0 ? 25 : 24, bodyItem, labels[(useRight != 0 ? rightCommand : leftCommand) % STR_LIMIT],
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
			// close was silent. A root menu left with no focus gets pendingMenuOp -3.
			if (!isSettled) {
				if (menuRootLayer != -1 && pendingMenuOp == -1) {
					pendingMenuOp = -3;
				}
				switch (pendingAction) {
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
		drawPanel(10, centerX - (scaledWidth >> 1), centerY - (scaledHeight >> 1), scaledWidth, scaledHeight);
		// The message, scroll bar and arrows appear only while the dialog is fully open, never
		// during either animation.
		if (!expanding && !blockInput && animProgress != 0) {
			if (messageTitle.length() != 0) {
				if (!exitRequested) {
					marqueeTime += frameDelta;
				}
				drawScrollingText(1024, messageTitle, 17, x + 8, y + 8, width - 16, 58878);
			}
			if (messageBodyLabel != -1) {
				graphics.setColor(16777215);
				drawText(scrollBoxFont, contentX, contentY, textScrollPos >> 10);
				boolean canScrollUp = textScrollPos > 0;
				// lineTops[scrollLineCount - 1] holds the largest scroll offset in pixels.
				// textScrollPos is compared in 1/1024 units, so the value is shifted by 10.
				boolean canScrollDown = scrollLineCount > 0 && textScrollPos < lineTops[scrollLineCount - 1] << 10;
				if (!layoutBusy) {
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
		buttonsInBox = mode == 1;
		pendingAction = -1;
		if ((messageTitle = statusText) == null) {
			messageTitle = "";
		} else if (label != -1 || mode == 2 || mode == 1) {
			// The last character of the pending message is dropped when there is body text or for
			// modes 1 and 2.
			messageTitle = messageTitle.substring(0, messageTitle.length() - 1);
		}
		messageBodyLabel = label;
		String body = label != -1 ? labels[messageBodyLabel % STR_LIMIT] : "";
		String leftText = labels[49];
		String rightText = labels[50];
		if (mode == 2) {
			rightText = labels[38];
		} else if (mode == 1) {
			leftText = labels[39];
			rightText = labels[40];
		}
		int headerWidth = measureText(1024, messageTitle) + 16;
		int headerHeight = messageTitle.length() != 0 ? getFontHeight(1024) + 8 : 0;
		if (headerWidth > 240) {
			headerWidth = 240;
		}
		int bodyWidth = 0;
		int bodyHeight = 8;
		// Modes 1 and 2 reserve a button row inside the dialog. Mode 0 puts its two buttons along
		// the screen bottom at y 274.
		int buttonRow = mode != 2 && !buttonsInBox ? 0 : 27;
		int textTop = 35;
		int maxHeight = 239;
		if (messageBodyLabel != -1) {
			// move the text up, then shrink it, until the dialog fits the screen
			do {
				if (textTop > headerHeight + 4) {
					textTop -= 4;
				} else {
					textTop = headerHeight;
					maxHeight -= 4;
				}
				setupScrollBox(1024, body, 8, textTop, 224, maxHeight, 8, 8, 15, true);
				bodyHeight = boxHeight;
			} while (boxY + bodyHeight + buttonRow > 270);
			setKeyMode(-1, true);
			bodyWidth = scrollBoxWidth;
		}
		int buttonWidth = measureText(0, leftText) + 16;
		int rightWidth;
		if ((rightWidth = measureText(0, rightText) + 16) > buttonWidth) {
			buttonWidth = rightWidth;
		}
		int minWidth;
		if ((minWidth = (buttonWidth << 1) + 24) > 240) {
			minWidth = 240;
			buttonWidth = 108;
		}
		// The dialog is as wide as the widest of header, body and the two-button minimum.
		int dialogWidth = headerWidth > bodyWidth ? headerWidth > minWidth ? headerWidth : minWidth : bodyWidth > minWidth ? bodyWidth : minWidth;
		int dialogHeight = headerHeight + bodyHeight + buttonRow + (messageBodyLabel != -1 ? 4 : 0);
		int dialogX = 240 - dialogWidth >> 1;
		int dialogY = (messageBodyLabel != -1 ? boxY : 144) - headerHeight;
		int buttonY;
		int leftX;
		int rightX;
		if (buttonsInBox) {
			buttonY = dialogHeight - 19 - 8;
			leftX = (dialogWidth >> 1) - 4 - buttonWidth;
			rightX = (dialogWidth >> 1) + 4;
		} else {
			buttonY = 274;
			leftX = gameInProgress ? 3 : 4;
			rightX = 240 - buttonWidth - leftX;
		}
		// The largest layer keeps the dialog above every other item.
		setZOrder(messageBoxLayer = createLayer(5, 0, dialogX, dialogY, dialogWidth, dialogHeight, true), Integer.MAX_VALUE);
		int index = 0;
		int id = sprites[0].id;
		// This walks the first 250 sprites, so sprites must hold at least 250 entries. Flag 128 is
		// cleared on the item of each inactive sprite.
		while (index < 250) {
			if (!sprites[index].free) {
				setFlags(id, 128, false);
			}
			index++;
			id = sprites[index % 250].id;
		}
		leftItem = -1;
		rightItem = -1;
		if (mode != 0 && mode != 1) {
			if (mode == 2) {
				int okButton;
				setFlags(okButton = createNamedLayer(7, messageBoxLayer, rightText, dialogWidth - buttonWidth >> 1, buttonY, buttonWidth, 19), 128, true);
				addEffect(okButton, 131099, 1);
				setDefaultFocus(okButton);
			}
		} else {
			int first;
			addEffect(first = createNamedLayer(6, buttonsInBox ? messageBoxLayer : 0, leftText, leftX, buttonY, buttonWidth, 19), buttonsInBox ? 44 : 196632, 1);
			if (buttonsInBox) {
				setFlags(first, 128, true);
				setDefaultFocus(first);
			} else {
				setFlags(first, 128, false);
				leftItem = first;
			}
			int second = createNamedLayer(7, buttonsInBox ? messageBoxLayer : 0, rightText, rightX, buttonY, buttonWidth, 19);
			if (!buttonsInBox) {
				addEffect(second, 43, 1);
			}
			if (buttonsInBox) {
				setFlags(second, 128, true);
			} else {
				setFlags(second, 128, false);
				rightItem = second;
			}
		}
		// Menus stay disabled while the dialog is shown.
		if (menuRootLayer != -1) {
			setEnabled(menuRootLayer, false);
		}
		if (menuSoftKeyButton != -1) {
			setEnabled(menuSoftKeyButton, false);
		}
		if (buttonsInBox) {
			addEffect(dialogSoftKey = createSoftKeyButton(false, true), 43, 1);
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
        // Phases run from phaseClock: text while elapsed is within textShowTime, then frame 16 for
        // 2 s, frame 17 for 2 s, then frame 14 from then on.
        elapsed = currentTime - phaseClock;

        if (elapsed <= textShowTime) {
            texts = splitText(labels[72], 233, 0x400);
            int totalHeight = texts.length * getFontHeight(0x400);
            // y is negative when the text overflows; a 397-pixel block gives -100.
            y = 297 - totalHeight;
            // Overflowing text also fixes textShowTime at 6000, which shifts when the later frames
            // appear.
            if (totalHeight > 297) {
                // text taller than the screen: scroll it up over the middle three fifths
                textShowTime = 6000;
                // Before 1200 ms the top line is at y 0; after 4800 ms the block stays
                // bottom-aligned. At 3000 ms y is -100 * 1800 / 3600 = -50.
                if (elapsed < textShowTime * 4 / 5) {
                    if (elapsed < textShowTime / 5) {
                        y = 0;
                    } else {
                        y = y * (elapsed - textShowTime / 5) / (textShowTime * 3 / 5);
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
        } else if (elapsed <= textShowTime + 2000) {
            drawSprite(16, 120, 148, 3, 0);
        } else if (elapsed <= textShowTime + 4000) {
            drawSprite(17, 120, 148, 3, 0);
        } else {
            drawSprite(14, 120, 148, 3, 0);
        }
    }

    private static String buildLabel(int labelNo, int mode, int current) {
        String caption;
        int done, total;

        caption = labels[labelNo % STR_LIMIT];
        // Mode 0 replaces an entry whose field 1 is 0 with a generic label numbered from 1, so
        // entry 2 gets " #3".
        if (mode == 0) {
            if (readEntryField(current, 1) == 0) {
                caption = new StringBuffer().append(labels[134]).append(" #").append(current + 1).toString();
            }
        } else if (mode == 1) {
            // Returning null drops the entry; buildMenuList skips nulls both when counting and
            // when filling.
            if (readObjectField(current, 1) == 2) {
                return null;
            }
            // Outside exitCode 6, bank entry 1 is the done count and the total adds entry 0 to it.
            if (exitCode != 6) {
                done = countBankEntries(1);
                total = done + countBankEntries(0);
            } else {
                done = pagesDone;
                total = pagesNeeded;
            }
            caption = replacePlaceholder(caption, new StringBuffer().append("").append(done).append("/").append(total).toString(), 1);
        }

        return caption;
    }

    private static String[] buildMenuList(int maxWidth, int[] arr, int stride, int index, int mode) {
        String caption;
        String[] result;
        String[] pieces;
        int count, total, lineIndex;
        int i, j, k;

        // Entries are stride ints long; a trailing partial entry is ignored.
        count = arr.length / stride;
        total = 0;
        k = index;
        for (i = 0; i < count; i++) {
            caption = buildLabel(arr[k], mode, i);
            // This pass only counts wrapped lines to size the result.
            if (caption != null) total += wrapText(caption, maxWidth, 0x400, -1).length;
            k += stride;
        }

        result = new String[total];
        k = index;
        lineIndex = 0;
        for (i = 0; i < count; i++) {
            caption = buildLabel(arr[k], mode, i);
            if (caption != null) {
                pieces = splitText(caption, maxWidth, 0x400);
                int length = pieces.length;
                for (j = 0; j < length; j++)
                    result[lineIndex + j] = new StringBuffer().append("").append(i).append(" ").append(pieces[j]).toString();
                clearStrings(pieces);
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

    private static boolean markItem(int[] arr, int stride, int itemId, int mask, boolean toFront) {
        int entryNo, offset, i, j, swapped;
        entryNo = findItemIndex(arr, stride, itemId);
        if (entryNo != -1) {
            offset = entryNo * stride;
            // Only the low 5 bits are replaced: 0x47 with mask 3 becomes 0x43. A mask above 31
            // would also set upper bits.
            arr[offset + 1] = arr[offset + 1] >> 5 << 5 | mask;
            if (toFront) {
                // move the entry to the front of the list
                for (i = entryNo - 1; i >= 0; i--) {
                    offset -= stride;
                    for (j = 0; j < stride; j++) {
                        swapped = arr[offset + j];
                        arr[offset + j] = arr[offset + stride + j];
                        arr[offset + stride + j] = swapped;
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
        int i, n, offset;
        offset = 0;
        n = arr.length / stride;
        for (i = 0; i < n; i++) {
            if (arr[offset] == targetId) return i;
            offset += stride;
        }

        return -1;
    }

    private static void clearStrings(String[] arr) {
        int i;
        if (arr != null)
            for (i = 0; i < arr.length; i++) arr[i] = null;
    }

    private static void startEpisode() {
        String suffix;
        int scriptNo, result, i;
        boolean newGame;
        exitCode = 0;
        resetWidgets();
        blindsTime = 0;
        loadStringRange(4);
        loadChunk(3);
        loadStringTable(11);
        leaveEpisode = false;
        // A stored episode that differs from the current one discards every save before anything
        // is loaded.
        if (currentEpisode != flagBytes[4]) clearSaves();
        episodeNo = currentEpisode;
        suffix = new StringBuffer().append("EPISODE").append(episodeNo).toString();
        // Resolves scene keys 1 through 9 against "EPISODE" plus the number.
        for (i = 0; i < 9; i++)
            resolveSceneKey(i == 0 ? 1 : i + 1, suffix);

        loadChunk(11);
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
        int cellOffset;
        // Stored as a byte. A zero here makes the next startEpisode treat the game as new.
        flagBytes[3] = (byte) frameCounter3;
        // With no progress to record, only the options are saved and every record is left as it
        // was.
        if (frameCounter3 == 0) {
            saveOptions();
            return;
        }

        flagBytes[4] = (byte) episodeNo;
        saveOptions();
        byte[] recordBytes;
        switch (exitCode) {
            case 4:
                saveTurnScene();
                if (attacking) saveSpeechScript();
                break;

            case 6:
                if (choiceData != null) {
                    try {
                        byteBuffer = new ByteArrayOutputStream();
                        dataOut = new DataOutputStream(byteBuffer);
                        // Record layout: one byte, five ints, one byte, 22 bytes in all.
                        dataOut.writeByte((byte) pageIndex);
                        dataOut.writeInt(prevMainImage);
                        dataOut.writeInt(prevAnswerImage);
                        dataOut.writeInt(noticeLabel);
                        dataOut.writeInt(fadeColor);
                        dataOut.writeInt(pageMode);
                        dataOut.writeByte((byte) pagesDone);
                    } catch (Exception ex) {
                    }
                    recordBytes = byteBuffer.toByteArray();
                    byteBuffer = null;
                    dataOut = null;
                    writeRecord("nciMat", recordBytes);
                }
                if (attacking) saveSpeechScript();
                break;
            case 2:
                cellOffset = 0;
                try {
                    byteBuffer = new ByteArrayOutputStream();
                    dataOut = new DataOutputStream(byteBuffer);
                    // This layout must match the read order in loadProgress field for field. Every
                    // value except the int goes out as its low 8 bits, so only values in -128..127
                    // come back unchanged.
                    for (int j = 0; j < cellCount; j++) {
                        dataOut.writeByte(cellData[cellOffset + 8]);
                        dataOut.writeByte(cellData[cellOffset + 9]);
                        dataOut.writeByte(cellData[cellOffset + 10]);
                        dataOut.writeInt(cellData[cellOffset + 12]);
                        // Only cells whose type field is 0 or 2 carry a fifth byte, and the slot
                        // it comes from depends on that type.
                        if (cellData[cellOffset] == 0) dataOut.writeByte(cellData[cellOffset + 13]);
                        else if (cellData[cellOffset] == 2) dataOut.writeByte(cellData[cellOffset + 14]);
                        // Cells are not a fixed size; nextCellOffset(cellOffset) gives the start of the
                        // next one.
                        cellOffset = nextCellOffset(cellOffset);
                    }
                    for (int k = 0; k < sceneScriptCount; k++)
                        dataOut.writeByte(scriptEntries[(k << 1) + 1]);
                    dataOut.writeByte(missCount);
                    dataOut.writeByte(activeScript);
                    dataOut.writeByte(introScript);
                    dataOut.writeByte(pendingSwitchSlot);
                    dataOut.writeByte(pendingToggleValue);
                    dataOut.writeByte(pendingGainItem);
                    dataOut.writeByte(pendingBankEvent);
                    dataOut.writeByte(pendingObjectEvent);
                    dataOut.writeByte(pendingLoseItem);
                    dataOut.writeByte(pendingSound);
                    dataOut.writeByte(pendingFlashMode);
                    dataOut.writeByte(pendingSceneSwitch);
                } catch (Exception ex) {
                }
                recordBytes = byteBuffer.toByteArray();
                byteBuffer = null;
                dataOut = null;
                writeRecord("nciHid", recordBytes);
                break;
        }
        // The shared tables are saved for every exitCode, after the mode-specific record.
        saveCatalog();
        saveTutorialsSeen();
        saveInventory();
        saveBankTable();
        saveObjectTable();
    }

    private static void loadProgress() {
        int i;
        byte[] recordBytes = null;
        switch (exitCode) {
            case 4:
                recordBytes = readRecord(RINT);
                if (recordBytes != null) {
                    try {
                        dataReader = wrapBytes(recordBytes);
                        // Each inline read advances pos before checking. Past the limit, with
                        // nothing more to peek, it yields -1, so a short record leaves the later
                        // fields at -1 instead of failing.
                        currentNode = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        meterFromNode = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        introFinished = (++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1]) != 0;
                        // Without the extra block, the four bytes it would hold are skipped, so
                        // the event ints that follow sit at the same offset either way.
                        if (introFinished) {
                            for (i = 0; i <= 1; i++) {
                                speakerIds[i] = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                                colorB[i] = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                            }

                        } else dataReader.position += 4;
                        // Positions are kept as 16.16 fixed point; a stored meterFromNode of 5 becomes
                        // 327680.
                        meterPos = meterFromNode << 16;
                        meterTarget = currentNode << 16;
                        // Each entry equal to 0xff000034 takes the next stored int into the slot
                        // after it, in array order. Such a marker must not be the last element.
                        for (i = 0; i < nodeScript.length; i++)
                            if (nodeScript[i] == 0xff000034)
                                nodeScript[i + 1] = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : dataReader.buffer[dataReader.position - 4] << 24 | (dataReader.buffer[dataReader.position - 3] & 0xff) << 16 | (dataReader.buffer[dataReader.position - 2] & 0xff) << 8 | dataReader.buffer[dataReader.position - 1] & 0xff;

                        hasScriptOp(currentNode);
                        stepResolved = false;
                        dataReader = closeReader(dataReader);
                    } catch (Exception ex) {
                    }
                    // attacking is recomputed only when the extra block was present; otherwise it
                    // keeps its prior value.
                    if (introFinished) attacking = loadSpeechScript(nodeScript);
                }
                break;

            case 6:
                loadChoiceScene();
                break;

            case 2:
                recordBytes = readRecord("nciHid");
                if (recordBytes != null) {
                    i = 0;
                    try {
                        dataReader = wrapBytes(recordBytes);
                        for (int j = 0; j < cellCount; j++) {
                            cellData[i + 8] = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                            cellData[i + 9] = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                            cellData[i + 10] = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                            cellData[i + 12] = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : dataReader.buffer[dataReader.position - 4] << 24 | (dataReader.buffer[dataReader.position - 3] & 0xff) << 16 | (dataReader.buffer[dataReader.position - 2] & 0xff) << 8 | dataReader.buffer[dataReader.position - 1] & 0xff;
                            if (cellData[i] == 0) cellData[i + 13] = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                            else if (cellData[i] == 2)
                                cellData[i + 14] = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                            i = nextCellOffset(i);
                        }

                        for (int k = 0; k < sceneScriptCount; k++)
                            scriptEntries[(k << 1) + 1] = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];

                        missCount = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        activeScript = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        introScript = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        pendingSwitchSlot = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        pendingToggleValue = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        pendingGainItem = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        pendingBankEvent = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        pendingObjectEvent = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        pendingLoseItem = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        pendingSound = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        pendingFlashMode = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        pendingSceneSwitch = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1];
                        // -1 means no bonus. A record too short to hold this byte also reads as
                        // -1, so no animation is restarted then.
                        if (activeScript != -1) {
                            // The animation uses the even slot paired with the restored bonus.
                            startSpeechScript(sceneScripts, scriptEntries[2 * activeScript]);
                            attacking = true;
                            commandStep = 0;
                        }
                        dataReader = closeReader(dataReader);
                    } catch (Exception ex) {
                    }
                }
                break;
        }
        // The shared tables load for every exitCode, whether or not the mode record existed.
        loadInventory();
        loadBankTable();
        loadObjectTable();
    }

    private static void clearSaves() {
        // Zeroing the episode and scene bytes makes the next startEpisode start a new game.
        flagBytes[4] = 0;
        flagBytes[3] = 0;
        saveOptions();
        deleteRecord("nciHid");
        deleteRecord(RINT);
        deleteRecord("nciMat");
        deleteRecord("nciDia");
        deleteRecord(RIDS);
        deleteRecord("nciEvi");
        deleteRecord("nciObj");
    }

    private static void loseRatingPoint(int i) {
        // Counts down by one per call and stops at zero.
        flagBytes[5]--;
        if (flagBytes[5] < 0) flagBytes[5] = 0;
    }

    private static void signalPenalty(int strength) {
        // startDialog(13) is retried on each call until it reports true.
        if (!autoPlaying) autoPlaying = startDialog(13);
        // Values other than 0, 1 and 2 vibrate nothing.
        switch (strength) {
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
    private static int clampInt(int input, int min, int max) {
        if (input < min) return min;
        if (input > max) return max;
        else return input;
    }

    /**
     * The bits of modifiers: 1 pause hold, 2 menu or boost, 4 attack, 8 dialog.
     * They add to position in turn, and a blocked one returns fallback at once, skipping the rest.
     * Multiplying before dividing keeps precision: delta 60 with menuSlideTime 150 moves by 30.
     * isInverse adds the offset; otherwise it is subtracted.
     */
    private static int applyModifiers(int position, int delta, int fallback, boolean isInverse, int modifiers) {
        if (!ended && gameInProgress && (modifiers & 1) != 0)
            if (isReadyToContinue()) position += delta * menuSlideTime / 300 * (isInverse ? 1 : -1);
            else return fallback;
        if ((modifiers & 2) != 0 && (barPanel == 1 || barPanel == 2 || listSlideDir != 0))
            if (listSlideDir == 0) return fallback;
            else position += delta * listSlide / 300 * (isInverse ? 1 : -1);
        if (attacking && (modifiers & 4) != 0) {
            // The attack factor is clamped at zero. The dialog factor below is not, so it goes
            // negative once |dialogTimer| exceeds 250.
            int attackFactor = 250 - absolute(speechBoxTimer);
            if (attackFactor < 0) attackFactor = 0;
            position += delta * attackFactor / 250 * (isInverse ? 1 : -1);
        }
        if (autoPlaying && (modifiers & 8) != 0) {
            if (exitCode == 4 && (actionIndex == 0 && dialogTimer < 0 || actionIndex == 15 && dialogOpened && dialogTimer > 0))
                return fallback;
            position += delta * (250 - absolute(dialogTimer)) / 250 * (isInverse ? 1 : -1);
        }

        return position;
    }

    /**
     * Non-positive input yields 0. While paused, 90 with menuSlideTime 100 becomes 60. Menu kinds 1 or
     * 2 with no boost give 0.
     */
    private static int scaleByModifier(int in) {
        if (in <= 0) return 0;
        if (!ended && gameInProgress)
            if (isReadyToContinue()) in = in * (300 - menuSlideTime) / 300;
            else return 0;
        if (barPanel != 1 && barPanel != 2 && listSlideDir == 0) return in;
        if (listSlideDir != 0) return in * (300 - listSlide) / 300;
        else return 0;
    }

    /**
     * In exitCode 2 the key is stored and always reported as handled. Modes other than 2 and 4
     * report false.
     */
    private static boolean useHeldItem(int evType, int target, int osType) {
        switch (exitCode) {
            case 2:
                actionConsumed = false;
                hotspotPressed = true;
                usedItemId = evType;
                return true;

            case 4:
                return startScript(evType);

            default:
                return false;
        }
    }

    
    static
    {
      frameImages = new Image[67];
    }
    
    
    private static void paintScene()
    {
      setClipRect(0, 0, 240, 297);
      
      // lastPaintTime stores this frame's time, so elapsed in paintLoading is the gap between
      // loading frames.
      if ((messageShown) || (exitCode == 0))
      {
        paintLoading();
        lastPaintTime = currentTime;
        return;
      }
      
      // Clear only when the level image cannot cover the screen, either because there is no level
      // size or because the camera has shifted it right or down.
      if ((levelWidth < 0) || (levelHeight < 0) || (sceneOffsetX > 0) || (sceneOffsetY > 0))
      {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, 240, 297);
      }
      if (hasBackgroundImage()) {
        drawSprite(backgroundImageId, sceneOffsetX, sceneOffsetY, 20, 0);
      }
      for (int box = 0; box < levelShapeCount; box++)
      {
        int base = box * 3;
        // Boxes are stored three ints apiece; a first value of -4096 or less marks a shape drawn
        // at the next two values, offset by the camera.
        if (levelShapes[base] <= -4096) {
          drawShape(-4096 - levelShapes[base], levelShapes[base + 1] + sceneOffsetX, levelShapes[base + 2] + sceneOffsetY);
        }
      }
      
      switch (exitCode)
      {
    
        case 1: 
          paintScript();
          break;
        case 2: 
          int px;
          int py;
          int spr;
          graphics.setColor(16777215);
          switch (scenePhase)
          {
          
            case 0: 
            case 1: 
              int cellIndex = 0;
              int count = cellCount;
              for (int n = 0; n < count; n++)
              {
                px = cellData[cellIndex + 1] + sceneOffsetX;
                py = cellData[cellIndex + 2] + sceneOffsetY;
                int link = getNextLink(cellIndex);
                
                spr = cellData[cellIndex + 12];
                // Type-2 cells with a nonzero value at +14 use the alternate sprite at +13.
                if ((cellData[cellIndex] == 2) && (cellData[(cellIndex + 14)] != 0)) {
                  spr = cellData[(cellIndex + 13)];
                }
                // A linked cell is drawn relative to its link, and only when the link matches.
                if (link == -1) {
                  drawImageOrShape(spr, px, py);
                } else if (isMatchingCell(link, 2, true, true)) {
                  drawImageOrShape(spr, px + cellData[(link + 1)], py + cellData[(link + 2)]);
                }
                // Records have no fixed stride; nextCellOffset yields the next one.
                cellIndex = nextCellOffset(cellIndex);
              }
              
              if (scenePhase == 1)
              {
                if (zoomDirection == 0)
                {
                  drawSprite(zoomImage, zoomX, zoomY, 20, 0);
                  // Scaling by 256 then >> 8 is 1:1, so the frame is the image size.
                  int dragW = 256 * getImageWidth(zoomImage) >> 8;
                  int dragH = 256 * getImageHeight(zoomImage) >> 8;
                  graphics.setColor(0);
                  graphics.drawRect(zoomX, zoomY, dragW, dragH);
                  graphics.setColor(16777215);
                  graphics.drawRect(zoomX + 1, zoomY + 1, dragW - 2, dragH - 2);
                }
                else if (zoomScale > zoomStartScale)
                {
                  graphics.setColor(0);
                  int dragW = 256 * getImageWidth(zoomImage) >> 8;
                  int dragH = 256 * getImageHeight(zoomImage) >> 8;
                  graphics.drawRect(zoomX, zoomY, dragW, dragH);
                  graphics.setColor(16777215);
                  graphics.drawRect(zoomX + 1, zoomY + 1, dragW - 2, dragH - 2);
                }
                graphics.setColor(16777215);
                int dragIndex = 0;
                if (zoomDirection == 0)
                {
                  for (int k = 0; k < count; k++)
                  {
                    // Cell offsets use the same 1:1 scaling as the frame.
                    int cx = zoomX + (256 * cellData[(dragIndex + 1)] >> 8);
                    int cy = zoomY + (256 * cellData[(dragIndex + 2)] >> 8);
                    int link = getNextLink(dragIndex);
                    spr = cellData[(dragIndex + 12)];
                    if ((cellData[dragIndex] == 2) && (cellData[(dragIndex + 14)] != 0)) {
                      spr = cellData[(dragIndex + 13)];
                    }
                    // Cells without a sprite are skipped unless they are type 2.
                    if ((spr != -1) || (cellData[dragIndex] == 2))
                    {
                      if (zoomCell == link) {
                        drawImageOrShape(spr, cx, cy);
                      } else if ((link != -1) && (isMatchingCell(link, 2, false, true)) && (cellData[(link + 16)] == zoomCell)) {
                        drawImageOrShape(spr, cx + (256 * cellData[(link + 1)] >> 8), cy + (256 * cellData[(link + 2)] >> 8));
                      }
                    }
                    dragIndex = nextCellOffset(dragIndex);
                  }
                }
              }
              break;
            }
            
            if ((ringLife > 0) && (!autoPlaying))
            {
              int drawX = sceneOffsetX;
              int drawY = sceneOffsetY;
              for (int p = 0; p < 12; p++)
              {
                int idx;
                // Angles are held in 1/256 degree, so 92160 is 360 * 256 and 7680 is 30 degrees.
                // That spaces the 12 dots evenly, and idx >> 8 stays within 0..359 for the tables.
                if ((idx = ringAngle + p * 7680) >= 92160) {
                  idx %= 92160;
                }
                int ox = ringX + (sineTable[(idx >> 8)] * (ringRadius >> 14) >> 16);
                int oy = ringY + (cosineTable[(idx >> 8)] * (ringRadius >> 14) >> 16);
                if ((scenePhase == 1) && (zoomDirection == 0))
                {
                  drawX = zoomX;
                  drawY = zoomY;
                }
                graphics.setColor((p & 0x1) == 0 ? 65535 : 16777215);
                graphics.fillArc(ox + drawX, oy + drawY, 4, 4, 0, 360);
              }
            }
            
            if ((burstLife > 0) && (!autoPlaying))
            {
              // The radius grows as burstLife falls. For example, burstLife 32768 gives spread
              // 393216, and 393216 >> 14 = 24.
              int spread = 12 * (65536 - burstLife);
              for (int p = 0; p < 12; p++)
              {
                int idx;
                if ((idx = p * 7680) >= 92160) {
                  idx %= 92160;
                }
                int bx = burstX + (sineTable[(idx >> 8)] * (spread >> 14) >> 16);
                int by = burstY + (cosineTable[(idx >> 8)] * (spread >> 14) >> 16);
                graphics.setColor((p & 0x1) == 0 ? 65535 : 16777215);
                graphics.fillArc(bx, by, 4, 4, 0, 360);
              }
            }
            
            if (flashTimer != 0) {
              switch (flashMode)
              {
              case 0: 
              {
                int coolLevel = flashTimer;
                int shade;
                // Brightness rises with flashTimer and then folds back above 255. For example,
                // flashTimer 50 gives 256, which folds to 256 and is clamped to 255; flashTimer 100
                // gives 320, which folds to 192.
                if ((shade = 192 + (coolLevel << 7) / 100) > 255) {
                  shade = 512 - shade;
                }
                if (shade > 255) {
                  shade = 255;
                }
                graphics.setColor(shade | shade << 8 | shade << 16);
                graphics.fillRect(0, 0, 240, 297);
                break;
              }
              case 1: 
              {
                if (flashTimer < 150)
                {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 297);
                }
                int shade;
                // This runs over a 300-step range: flashTimer 150 peaks at 255 and flashTimer 300
                // folds back to 192.
                if ((shade = 192 + 128 * flashTimer / 300) > 255) {
                  shade = 512 - shade;
                }
                if (shade > 255) {
                  shade = 255;
                }
                if (flashTimer > 1)
                {
                  graphics.setColor(shade | shade << 8 | shade << 16);
                  graphics.fillRect(0, 0, 240, 297);
                }
                break;
              }
              }
            }
            if ((attacking) && (!autoPlaying)) {
              paintScript();
            }
            if (autoPlaying) {
              paintDialog();
            }
            break;
          case 4: 
            drawTurnScene();
            break;
          case 6: 
            drawChoiceScene();
            break;
          }
          

          // Earlier drawing may have narrowed the clip.
          setClipRect(0, 0, 240, 297);
          
          saveViewport();
          int buttonDy = 277;
          if (isReadyToContinue()) {
            // The bar slides down by up to 78 px as menuSlideTime reaches 300; for example, 150 gives
            // 316.
            buttonDy = 277 + (78 * menuSlideTime / 300);
          } else if ((!ended) && (gameInProgress)) {
            buttonDy += 78;
          }
          fillTiled(37, 0, 282, 240, 15, 0);
          restoreViewport();
          
          int slideY = 0;
          int slideH = 0;
          
          if (itemBarSlideDir != 0)
          {
            slideH = 78;
            // itemBarSlide 300 gives slideY 0, and 0 gives 78.
            slideY = (300 - itemBarSlide) * 78 / 300;
          }
          
          if ((hasItemBar) && ((barPanel == 0) || (itemBarSlideDir == 2)))
          {
            drawItemBar(buttonDy, slideY, slideH);
            if (barFocus >= 9) {
              drawInfoPanel(infoSlide, 300);
            }
          }
           if ((barPanel == 1) || (barPanel == 2) || (listSlideDir == 2))
          {
            if (listSlideDir != 0) {
              drawListPanel(buttonDy, listSlide, 300);
            } else {
              drawListPanel(buttonDy, 0, 0);
            }
          }
           if ((barFocus == 6) || (infoSlideDir == 2)) {
            drawInfoPanel(infoSlide, 300);
          }
           if ((!hasItemBar) || (barPanel != 0) || (itemBarSlideDir != 0)) {
            drawCounterBar(buttonDy, slideY, slideH);
          }
          if ((exitCode == 2) && (hotspotActive) && (!attacking) && (!autoPlaying) && (barFocus == -1))
          {
            drawSprite(46, cursorPosX - 5, cursorPosY, 20, 0);
            if (heldItem != -1) {
              drawSprite(getInventoryField(heldItem, 4), cursorPosX, cursorPosY, 20, 0);
            }
          }
          if (isFading())
          {
            drawBlinds(fadeTimer, isFadingIn);
            if (((exitCode == 4) || (frameCounter3 == 1)) && (isFadingIn)) {
              drawMessage();
            }
          }
        }

    private static boolean hasBackgroundImage()
    {
      return backgroundImageId != -1;
    }
    
    private static void paintLoading()
    {
     
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 297);
      int topY;
      int bottomY;
      if (startupDone)
      {
        topY = 70;
        bottomY = 126;
      }
      else
      {
        topY = 60;
        bottomY = 136;
      }
      int elapsed = currentTime - lastPaintTime;
      if (startupDone)
      {
        // Pick a random quote once per loading screen
        if ((!skipQuoteScreen) && ((!messageShown) || (quoteIndex == -1)))
        {
          // A negative roll leaves the previous lines in place. The attribution is wrapped alone
          // first, so quoteLineCount ends up as the number of lines of the quoted part alone.
          phaseClock = currentTime;if ((quoteIndex = nextRandom() % 30) >= 0)
          {
            String combined = new StringBuffer().append("\"").append(labels[((1 + quoteIndex) % STR_LIMIT)]).append("\"\n").append(labels[(quoteAuthors[quoteIndex] % STR_LIMIT)]).toString();
            clearStrings(quoteLines);
            quoteLines = null;
            quoteLineCount = (quoteLines = wrapText(labels[(quoteAuthors[quoteIndex] % STR_LIMIT)], 225, 1024, -1)).length;
            quoteLines = null;
            quoteLineCount = (quoteLines = splitText(combined, 225, 1024)).length - quoteLineCount;
          }
          messageShown = true;
        }
        if ((quoteLines != null) && (!skipQuoteScreen))
        {
          int textHeight = quoteLines.length * getFontHeight(1024);
          // Centre the text on y 198, kept below the lower band and ending by y 256.
          int textY = 198 - (textHeight >> 1);
          int scrollOff = 0;
          if (textY < bottomY + 4) {
            textY = bottomY + 4;
          }
          if (textY + textHeight > 256)
          {
            int overflow = textY + textHeight - 256;
            if (topY - overflow < 0) {
              overflow -= overflow - topY;
            }
            bottomY -= overflow;
            textY -= overflow;
          }
          if (textY + textHeight > 256)
          {
            // Text still too tall: scroll it up and down inside the clip
            int overflow = textY + textHeight - 256;
            setClipRect(0, textY, 240, textHeight - overflow);
            int stepSpan = overflow * 140 << 2;
            // Looping scroll whose period is stepSpan = overflow * 140 * 4 ms, counted in 140 ms
            // steps. Segment 0 holds at the top, 1 scrolls down, 2 holds at the bottom and 3
            // scrolls back. For example, overflow 10 gives a 5600 ms cycle; at 2000 ms lineStep is
            // 14, segment is 13 / 10 = 1 and scrollOff is 3. The stepSpan > 0 guard avoids a
            // modulo by zero.
            int elapsedInCycle;int lineStep; int segment; switch (segment = ((lineStep = (elapsedInCycle = (currentTime - phaseClock) % (stepSpan > 0 ? stepSpan : 1)) / 140) - 1) / overflow)
            {
            case 0: 
              scrollOff = 0;
              
            
            break;
            case 1: 
              scrollOff = (lineStep - 1) % overflow;
              
             
              break;
            case 2: 
              scrollOff = overflow;
              
            
            break;
            case 3: 
              scrollOff = overflow - (lineStep - 1) % overflow;
            }
            
          }
          if (keyPromptShown)
          {
            int speed;
            // The speed never drops below 1, and the elapsed > 0 check guards the division.
            if ((speed = elapsed / 200) < 1) {
              speed = 1;
            }
            drawBackdrop(textY, textY + textHeight, 1, 2, speed, 2, 1, 16512, 4208704, 2, 6, true, (elapsed > 0 ? 200 / elapsed : 1) * 400);
          }
          else
          {
            drawBackdrop(textY, textY + textHeight, 2, 8, elapsed, 2, 1, 16512, 4208704, 2, 6, true, 400);
          }
          graphics.setColor(16777215);
          for (int line = 0; line < quoteLines.length; line++)
          {
            int last = line == quoteLines.length - 1 ? 1 : 0;
            // The last line gets the alternate position only when the quoted part occupies every
            // line except the last.
            if (quoteLineCount < quoteLines.length - 1) {
              last = 0;
            }
            drawTextAligned(1024, quoteLines[line], last != 0 ? 233 : 120, textY - scrollOff, last != 0 ? 24 : 17);
            textY += getFontHeight(1024);
          }
          setClipRect(0, 0, 240, 297);
        }
        int phase = dotPhase & 0x3;
        dotPhase++;
        String msg = labels[66];
        
        int msgWidth;
        if ((skipQuoteScreen) || (!keyPromptShown))
        {
          // Width is reserved for three dots so the text does not shift as dots appear.
          msgWidth = measureText(1024, msg) + 3 * measureText(1024, ".");
          for (int dot = 0; dot < phase; dot++) {
            msg = new StringBuffer().append(msg).append(".").toString();
          }
        }
        else {
          msg = labels[0];
          msgWidth = measureText(1024, msg);
        }
        // With keyPromptShown set, the message blinks: it is shown for 600 ms of every 1200 ms.
        if ((!keyPromptShown) || (currentTime % 1200 > 600))
        {
          graphics.setColor(16777215);
          // Right edge 15 px from the screen side, with x never below 15.
          drawScrollingText(1024, msg, 20, 240 - msgWidth - 15 > 0 ? 240 - msgWidth - 15 : 15, 260, 210, 16777215);
        }
      }
      else
      {
        drawBackdrop(99, 198, 2, 8, elapsed, 2, 1, 16512, 4208704, 2, 6, true, 400);
      }
      if (startupDone)
      {
        int logoY = bottomY - 27;
        if (pendingMode == 1) {
          logoY = 148;
        }
        drawSprite(14, 120, logoY, 3, 0);
      }
    }
    
    private static void drawBackdrop(int minPos, int maxPos, int minOff, int maxOff, int speed, int unused6, int unused7, int unused8, int colour, int unused10, int unused11, boolean unused12, int timeScale)
    {
      // wipeX 0 means the wipe is idle. A negative value is a delay of 2000 ms or more that counts
      // up by frame time; once it passes 0 it is set to 1 so the streak starts at the left edge.
      if (wipeX == 0) {
        wipeX = -(2000 + nextRandom() % 4000);
      }
      if (wipeX < 0)
      {
        wipeX += currentTime - lastPaintTime;
        if (wipeX > 0) {
          wipeX = 1;
        }
      }
      int[] cur = new int[3];
      int[] target = new int[3];
      int[] step = new int[3];
      for (int lane = 0; lane < 8; lane++)
      {
        int colorCur = barColors[lane];
        int posVal = barPositions[lane];
        int speedVal = barSpeeds[lane];
        int laneColor = lane < 2 ? 16512 : colour;
        for (int ch = 0; ch < 3; ch++) {
          target[ch] = (laneColor >> 16 - (ch << 3) & 0xFF);
        }
        for (int ch = 0; ch < 3; ch++) {
          cur[ch] = (colorCur >> 16 - (ch << 3) & 0xFF);
        }
        for (int ch = 0; ch < 3; ch++)
        {
          // The per-channel step is speed * 100 / 1024 scaled by target / 256, with a minimum of 1
          // so the fade always progresses. For example, speed 16 gives 1, and 1 * 128 >> 8 = 0,
          // which becomes 1.
          step[ch] = (speed * 100 >> 10);
          step[ch] = (step[ch] * target[ch] >> 8);
          if (step[ch] == 0) {
            step[ch] = 1;
          }
        }
        // Position 0 marks an unset lane. This needs maxPos > minPos and maxOff > minOff, or the
        // modulo throws ArithmeticException.
        if (posVal == 0)
        {
          posVal = nextRandom() % (maxPos - minPos) + minPos;
          speedVal = nextRandom() % (maxOff - minOff) + minOff;
          if ((nextRandom() & 0x1) == 0) {
            speedVal = -speedVal;
          }
        }
        // About one frame in 25 gives the lane a fresh negative speed.
        if (nextRandom() % 25 == 0)
        {
          int offset;
          speedVal = -(offset = nextRandom() % (maxOff - minOff) + minOff);
        }
        int dir;
        // The sign of a stored lane position encodes its fade direction: negative fades toward
        // black, positive fades toward the lane colour. Reaching the target stores -pos and
        // reaching black stores +pos, so the colour pulses.
        if (posVal < 0)
        {
          dir = 0;
          posVal = -posVal;
        }
        else
        {
          dir = 1;
        }
        int packed;
        int nextDir;
        if (dir == 0)
        {
          packed = 0;
          int sum = 0;
          for (int ch = 0; ch < 3; ch++)
          {
            if (cur[ch] - step[ch] >= 0) {
              cur[ch] -= step[ch];
            }
            if (absolute(cur[ch]) <= step[ch]) {
              cur[ch] = 0;
            }
            sum += cur[ch];
            packed |= cur[ch] << 16 - (ch << 3);
          }
          nextDir = sum == 0 ? 1 : 0;
        }
        else
        {
          int sum = 0;
          packed = 0;
          for (int ch = 0; ch < 3; ch++)
          {
            if (cur[ch] < target[ch]) {
              cur[ch] += step[ch];
            }
            if (cur[ch] > target[ch]) {
              cur[ch] -= step[ch];
            }
            if (absolute(target[ch] - cur[ch]) <= absolute(step[ch])) {
              cur[ch] = target[ch];
            }
            packed |= cur[ch] << 16 - (ch << 3);
            sum += (cur[ch] == target[ch] ? 1 : 0);
          }
          nextDir = sum == 3 ? 0 : 1;
        }
        // Lanes 2 and up always draw their flat colour; only the first two lanes show the pulse.
        if (lane >= 2) {
          packed = laneColor;
        }
        int dist;
        // Extra speed grows as the bar nears y 148, using a ratio in 1/1024 units. For example,
        // with minPos 99 and an offset range of 6, posVal 148 gives dist 49, a ratio of 1024 and
        // span 6, while posVal 99 gives span 0. The checks below keep |speed + span| within
        // maxOff.
        int span = (maxOff - minOff) * ((absolute(dist = 148 - minPos - absolute(148 - posVal)) << 10) / (148 - minPos != 0 ? 148 - minPos : 1)) >> 10;
        if (speedVal > 0)
        {
          if (speedVal + span > maxOff) {
            span = maxOff - speedVal;
          }
        }
        else
        {
          span = -span;
          if (-speedVal - span > maxOff) {
            span = -(maxOff + speedVal);
          }
        }
        int pos;
        if ((pos = posVal + (speedVal + span)) < minPos)
        {
          pos = minPos;
          speedVal = -speedVal;
        }
        if (pos > maxPos)
        {
          pos = maxPos;
          speedVal = -speedVal;
        }
        graphics.setColor(packed);
        graphics.fillRect(0, pos, 240, lane < 2 ? 2 : 1);
        if (wipeX > 0)
        {
          // The offset of half the distance from minPos shifts lower bars left, so the streak is
          // slanted.
          int halfW = (pos - minPos >> 1);
          graphics.setColor(16777215);
          graphics.fillRect(wipeX - halfW, pos, 7, lane < 2 ? 2 : 1);
        }
        barColors[lane] = packed;
        barPositions[lane] = (nextDir == 1 ? pos : -pos);
        barSpeeds[lane] = speedVal;
      }
      if (wipeX > 0)
      {
        int stepPx;
        // The wipe moves speed * timeScale / 1024 px per frame, at least 1. Past 240 it returns to
        // idle, and the next call schedules a new delay.
        if ((stepPx = speed * timeScale >> 10) < 1) {
          stepPx = 1;
        }
        if ((wipeX += stepPx) > 240) {
          wipeX = 0;
        }
      }
    }
    
    private static void resetLevel()
    {
      levelShapes = null;
      backgroundImageId = -1;
      levelShapeCount = 0;
      backgroundColor = 0;
      removeShapeRange(0, 99);
      frameImages[65] = null;
    }
    
    private static int loadLevel(int[] data, int start)
    {
      // Scanning starts at start + 1, and a terminator must follow or the scan overruns data. The
      // return value is the index just past it.
      int end = start;
      // Scan to the level record terminator
      do
      {
        end++;
      } while (data[end] != -16777197);
      backgroundColor = data[(start + 1)];
      backgroundImageId = data[(start + 2)];
      levelWidth = data[(start + 5)];
      levelHeight = data[(start + 6)];
      if (backgroundImageId != -1)
      {
        // -1 means use the background image's size.
        if (levelWidth == -1) {
          levelWidth = getImageWidth(backgroundImageId);
        }
        if (levelHeight == -1) {
          levelHeight = getImageHeight(backgroundImageId);
        }
      }
      levelFocusX = data[(start + 3)];
      levelFocusY = data[(start + 4)];
      levelShapeCount = data[(start + 7)];
      levelShapes = null;
      if (levelShapeCount > 0)
      {
        start += 8;
        levelShapes = new int[3 * levelShapeCount];
        System.arraycopy(data, start, levelShapes, 0, 3 * levelShapeCount);
      }
      levelFocusX = absolute(levelFocusX);
      levelFocusY = absolute(levelFocusY);
      // 65535 means the level centre.
      if (levelFocusX == 65535) {
        levelFocusX = (levelWidth >> 1);
      }
      if (levelFocusY == 65535) {
        levelFocusY = (levelHeight >> 1);
      }
      // Shape-based backgrounds are pre-rendered into frame image 65
      if (backgroundImageId <= -4096)
      {
        createFrameImage(65, levelWidth, levelHeight);
        selectDrawTarget(65);
        // The shape must be drawn before its id is replaced. Drawing then returns to backGraphics,
        // and frame 65 becomes the background image.
        drawTargetImage = 65;setClipRect(0, 0, levelWidth, levelHeight);
        drawShape(-4096 - backgroundImageId, 0, 0);
        graphics = backGraphics;
        drawTargetImage = -1;
        removeShape(backgroundImageId);
        backgroundImageId = 65;
      }
      updateCamera(true);
      return end + 1;
    }
    
    private static void updateCamera(boolean recenter)
    {
      if ((levelWidth < 0) && (levelHeight < 0))
      {
        sceneOffsetX = 0;
        sceneOffsetY = 0;
        return;
      }
      if (recenter)
      {
        // Put the level point (levelFocusX, levelFocusY) at screen point (120, 148).
        sceneOffsetX = 120 - levelFocusX;
        sceneOffsetY = 148 - levelFocusY;
      }
      int minX = 240 - levelWidth;
      int minY = 282 - levelHeight;
      // Narrow levels are centred, while wider ones keep the camera between 240 - levelWidth and 0
      // so no gap shows.
      if (240 > levelWidth)
      {
        sceneOffsetX = 240 - levelWidth >> 1;
      }
      else
      {
        if (sceneOffsetX < minX) {
          sceneOffsetX = minX;
        }
        if (sceneOffsetX > 0) {
          sceneOffsetX = 0;
        }
      }
      if (282 > levelHeight)
      {
        // Short levels sit at the bottom of the 282 px view; for example, height 200 gives sceneOffsetY
        // 82.
        sceneOffsetY = 282 - levelHeight;
        return;
      }
      if (sceneOffsetY < minY) {
        sceneOffsetY = minY;
      }
      if (sceneOffsetY > 0) {
        sceneOffsetY = 0;
      }
    }
    
    private static int startSpeechScript(int[] data, int start)
    {
      return parseSpeechScript(data, start, -1, false, true, true);
    }
    
    private static int parseSpeechScript(int[] data, int start, int nameLabelId, boolean nameRight, boolean resetArrays, boolean clearSpeakers)
    {
      closeItemBar(true);
      
      int count = 0;
      // The record start index identifies the script and is written by saveSpeechScript.
      scriptStart = start;
      start++;
      int end = start;
      // count is the number of entries from start up to, but not including, the terminator; the
      // copy and the return value both depend on this.
      do
      {
        count++;
        end++;
      } while (data[end] != -16777211);
      scriptData = null;
      scriptData = new int[count];
      System.arraycopy(data, start, scriptData, 0, count);if (resetArrays)
      {
        for (int k = 0; k < 4; k++) {
          speakerIds[k] = -1;
        }
        for (int k = 0; k < 2; k++) {
          slideTimers[k] = 0;
        }
      }
      nameOnRight = nameRight;
      nameLabel = nameLabelId;
      clearSpeakersAtEnd = clearSpeakers;
      scriptPos = 0;
      panelOpen = false;
      animStep = 0;
      pageStart = 0;
      // advanceRequested is cleared after the first advanceScript call.
      advanceScript(false);
      advanceRequested = false;
      return end + 1;
    }
    
    private static void saveSpeechScript()
    {
      try
      {

        byteBuffer = new ByteArrayOutputStream();
        (dataOut = new DataOutputStream(byteBuffer)).writeInt(scriptStart);
        dataOut.writeInt(nameLabel);
        dataOut.writeBoolean(nameOnRight);
        dataOut.writeBoolean(clearSpeakersAtEnd);
      }
      catch (Exception e) {}
      byte[] bytes = byteBuffer.toByteArray();
      
      byteBuffer = null;
      dataOut = null;
      writeRecord("nciDia", bytes);
    }


    /**
     * Reads two big-endian ints and two flag bytes; any read past the data yields -1.
     */
    private static boolean loadSpeechScript(int[] animWords) {
        byte[] bytes;

        // Only a missing record gives false; an exception during parsing is swallowed and still
        // returns true.
        if ((bytes = readRecord("nciDia")) == null)
            return false;

        try {
            BufferBase source = wrapBytes(bytes);
            dataReader = source;
            // big-endian ints and single bytes, -1 once the record runs out
            scriptStart = (source.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1
                    : dataReader.buffer[dataReader.position - 4] << 24 | (dataReader.buffer[dataReader.position - 3] & 0xff) << 16
                    | (dataReader.buffer[dataReader.position - 2] & 0xff) << 8 | dataReader.buffer[dataReader.position - 1] & 0xff;
            int nameLabelId = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1
                    : dataReader.buffer[dataReader.position - 4] << 24 | (dataReader.buffer[dataReader.position - 3] & 0xff) << 16
                    | (dataReader.buffer[dataReader.position - 2] & 0xff) << 8 | dataReader.buffer[dataReader.position - 1] & 0xff;
            boolean nameRight = (++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? (byte) -1
                    : dataReader.buffer[dataReader.position - 1]) != 0;
            parseSpeechScript(animWords, scriptStart, nameLabelId, nameRight, true,
                    (++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? (byte) -1
                            : dataReader.buffer[dataReader.position - 1]) != 0);
            dataReader = closeReader(dataReader);

        } catch (Exception e) {
        }

        return true;
    }

    private static boolean advanceScript(boolean advance) {
        int savedFrame;
        boolean inText;

        savedFrame = scriptPos;

        // A text entry whose line runs past charEnd is paged: the next call shows the rest from
        // charEnd instead of moving to the next entry.
        if (inText = advance && scriptData[scriptPos] != -16777203
                && scriptData[scriptPos] != -16777202) {
            if (charEnd < currentLine(false).length())
                pageStart = charEnd;
            else {
                inText = false;
                pageStart = 0;
            }

        } else
            pageStart = 0;

        // Stops at the next text or label entry; advance lets exactly one such entry be stepped
        // over, since consuming it clears advance.
        while (!inText && scriptPos < scriptData.length &&
                (scriptData[scriptPos] < -16777206 ||
                        scriptData[scriptPos] > -16777202 || advance))
            switch (scriptData[scriptPos]) {
                case -16777208:
                case -16777207:
                    int sideSlot = scriptData[scriptPos] == -16777208 ? 0 : 1;
                    speakerIds[2 + sideSlot] = speakerIds[sideSlot];
                    colorB[2 + sideSlot] = colorB[sideSlot];
                    speakerIds[sideSlot] = scriptData[scriptPos + 1];
                    colorB[sideSlot] = scriptData[scriptPos + 2];

                    if (speakerIds[sideSlot] != speakerIds[2 + sideSlot])
                        slideTimers[sideSlot] = 300;

                    scriptPos += 3;
                    break;
                case -16777206:
                case -16777205:
                case -16777204:
                    advance = false;
                    // The word after this opcode holds the variant count shifted left by one, with
                    // the side in its low bit, so 7 means three variants on the right side and
                    // skips 2 + 3 words.
                    scriptPos += 2 + (scriptData[scriptPos + 1] >> 1);
                    break;
                case -16777203:
                case -16777202:
                    advance = false;
                    scriptPos += 2;
                    break;
                case -16777201:
                    panelOpen = true;
                    faceRight = scriptData[scriptPos + 1] != 0;
                    animStep = 250;
                    scriptPos += 2;
                    break;
                case -16777200:
                    panelOpen = false;
                    animStep = 1;
                    scriptPos += 1;
                    break;
                default:
                    break;
            }

        if (scriptPos < scriptData.length) {
            layoutSpeechBox(true);
            return true;
        } else {
            // At the end of the script the position is restored, so the last entry stays readable,
            // and the record is deleted.
            scriptPos = savedFrame;
            deleteRecord("nciDia");
            return false;
        }
    }

    private static String currentLine(boolean labelOnly) {
        if (labelOnly) {
            // The % 65388 applies to every label index here.
            return labels[(scriptData[scriptPos] == -16777203 ? 136 : 137) % STR_LIMIT];
        } else
            return new StringBuffer()
                    .append(nameLabel != -1 && isRightSide() == nameOnRight
                            ? new StringBuffer()
                                    .append(labels[nameLabel % STR_LIMIT])
                                    .append(" ") // name + " "
                                    .toString()
                            : "")
                    .append(labels[scriptData[scriptPos + 2 + textVariant] % STR_LIMIT])
                    .toString();
    }

    private static void layoutSpeechBox(boolean randomizeOffset) {
        boolean labelEntry, forceReplace, narrowLevel;

        labelEntry = scriptData[scriptPos] == -16777203 ||
                scriptData[scriptPos] == -16777202;
        forceReplace = scriptData[scriptPos] == -16777204 || labelEntry;
        narrowLevel = sceneOffsetX > 0;
        int panelWidth = getImageWidth(getSpeechBoxImage());
        int fontHeight = getFontHeight(1024);
        // speechBoxWidth is first the wrap width and later the box width; speechBoxHeight is the
        // box height.
        speechBoxWidth = (narrowLevel ? levelWidth : 240) - 3 - 1;
        speechBoxHeight = panelWidth + (fontHeight << 2) + (fontHeight >> 1) + 1;

        if (randomizeOffset && !labelEntry && pageStart == 0)
            textVariant = nextRandom() % (scriptData[1 + scriptPos] >> 1);

        boolean rightSide = isRightSide();
        boolean noSpeaker = speakerIds[rightSide ? 0 : 1] == -1;
        // The "|" line separates the speaker name from the body; drawing and reading time both
        // look for it.
        String header = new StringBuffer()
                .append(noSpeaker ? ""
                        : new StringBuffer()
                                .append(labels[findSceneValue(speakerIds[rightSide ? 0 : 1], -1, 3) % STR_LIMIT])
                                .append("\n").toString())
                .append("|\n").toString();

        String text;
        charEnd = (text = currentLine(labelEntry)).length();
        clearStrings(lines);
        lines = null;

        String resizedText;
        boolean tooLong;
        do {
            resizedText = new StringBuffer()
                    .append(header)
                    .append(text.substring(pageStart, charEnd))
                    .toString();
            lines = null;
            lines = wrapText(resizedText, speechBoxWidth - (panelWidth << (forceReplace ? 1 : 0)), 1024, -1);
            // more than five lines: cut the text at a sentence end or a comma
            if (tooLong = !noSpeaker && lines.length > 5) {
                int cutAt = -1;

                for (int i = (-2 + charEnd); i > pageStart; --i) {
                    char endChar;
                    if ((endChar = text.charAt(i)) == '\n' ||
                            (endChar == '.' || endChar == '?' || endChar == '!') &&
                                    text.charAt(1 + i) == ' ') {
                        cutAt = i;
                        break;
                    }
                }

                if (cutAt != -1) {
                    charEnd = cutAt + 1;
                } else {
                    // 44 is a comma; when none lies after pageStart the text is kept whole,
                    // even past five lines.
                    cutAt = text.lastIndexOf(44, -2 + charEnd);
                    if (cutAt != -1 && cutAt > pageStart) {
                        charEnd = cutAt + 1;
                        continue;
                    }
                    tooLong = false;
                }
            }
        } while (tooLong);

        int lineTotal = lines.length;
        lines = null;
        // Wrapped again with the final line count once the cut point is settled.
        lines = wrapText(resizedText, speechBoxWidth - (panelWidth << (forceReplace ? 1 : 0)), 1024, lineTotal);

        char c;
        // The next page must not start with the space or newline at the cut.
        if (charEnd < text.length() && ((c = text.charAt(charEnd)) == ' ' || c == '\n'))
            charEnd++;

        int widestLine = 0;
        for (int i = 0; i < lines.length; i++) {
            int lineW;
            if ((lineW = measureText(1024, lines[i])) > widestLine)
                widestLine = lineW;
        }

        speechBoxWidth = (panelWidth << (forceReplace ? 1 : 0)) + widestLine;
        if (!noSpeaker) {
            speechBoxX = 1;
            if (narrowLevel)
                speechBoxX += sceneOffsetX;

            int tailX = computeTailX(rightSide);
            int boxOtherSide;
            if (rightSide) {
                boxOtherSide = tailX + getImageWidth(getSpeechBoxImage() + 3) - speechBoxX + panelWidth;
            } else {
                boxOtherSide = 240 - speechBoxX - tailX + panelWidth;
                speechBoxX = 240 - speechBoxX - speechBoxWidth;
            }

            if (speechBoxWidth < boxOtherSide) {
                speechBoxWidth = boxOtherSide;
                if (!rightSide)
                    speechBoxX = 239 - speechBoxWidth - (narrowLevel ? sceneOffsetX : 0);
            }
            speechBoxY = 297 - bottomBarHeight - (speechBoxHeight > 112 ? 0 : 1) - speechBoxHeight;
        }

        if (lines.length <= 5) {
            int prevBoxHeight = speechBoxHeight;
            speechBoxHeight = panelWidth + fontHeight * (lines.length - 1) + 1;

            if (!noSpeaker && prevBoxHeight > 112)
                speechBoxY = 297 - bottomBarHeight - prevBoxHeight + (fontHeight >> 1);
        }

        if (noSpeaker) {
            // Shifts bind looser than minus, so this is (240 - speechBoxWidth) >> 1; a 100 px box
            // starts at 70.
            speechBoxX = 240 - speechBoxWidth >> 1;
            speechBoxY = 297 - speechBoxHeight >> 1;
        }

        if (randomizeOffset)
            speechBoxTimer = 250;

        int viewHeight = speechBoxHeight - panelWidth;
        int textHeight;
        if ((textHeight = (lines.length - 1) * fontHeight + 1) < viewHeight) {
            // Precedence gives ((textHeight - viewHeight) >> 1) << 8: a negative 8.8 offset that
            // centres short text, e.g. 41 px of text in 61 px gives -2560.
            scrollPosition = textHeight - viewHeight >> 1 << 8;
        } else
            scrollPosition = 0;

        if (panelOpen) {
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

    private static int getSideMargin() {
        if (sceneOffsetX > 0)
            return 3 + sceneOffsetX;
        return 0;
    }

    private static int computeTailX(boolean flipped) {
        int tailWidth = getImageWidth(getSpeechBoxImage() + 3);
        int portrait = findSceneValue(speakerIds[flipped ? 0 : 1], -1, 2);
        int offset = getSideMargin() + (getImageWidth(portrait) - tailWidth >> 1);
        if (flipped)
            return offset;
        return 240 - offset - tailWidth;
    }

    private static boolean isRightSide() {
        return (scriptData[1 + scriptPos] & 1) != 0;
    }

    private static boolean isShifting() {
        return slideTimers[0] != 0 || slideTimers[1] != 0;
    }

    private static boolean isSpeechAnimating() {
        return isShifting() || speechBoxTimer != 0;
    }

    private static boolean updateShift() {
        for (int i = 0; i < 2; i++) {
            if (slideTimers[i] > 0) {
                // A fresh timer of 300 drops by only 1 on its first frame, so the slide starts
                // from its full offset however long that frame was.
                slideTimers[i] -= slideTimers[i] == 300 ? 1 : frameDelta;
                if (slideTimers[i] < 0)
                    slideTimers[i] = 0;
            }
        }
        return isShifting();
    }

    private static boolean updateScript() {
        if (scaleByModifier(1) != 1)
            return true;

        if (panelOpen) {
            // quiet is false only while a settled, open page on faceRight's side is on show; it then
            // turns true once textShowTime passes 64 ms per body character, at least 500 ms.
            boolean quiet = (animStep == 0 && textShowTime != 0 && speechBoxTimer == 0
                    && isRightSide() == faceRight
                    && scriptData[scriptPos] != -16777203
                    && scriptData[scriptPos] != -16777202) ? false
                            : true;

            if (quiet == false) {
                int bodyChars = 0;
                boolean pastHeader = false;
                for (int i = 0; i < lines.length; i++) {
                    if (pastHeader) {
                        // Only characters after the "|" separator count, so the speaker name adds
                        // no time.
                        bodyChars += lines[i].length();
                    } else
                        pastHeader = lines[i].equals("|");
                }

                int readTime;
                if ((readTime = bodyChars << 6) < 500)
                    readTime = 500;

                quiet = textShowTime > readTime;
            }

            for (int i = 0; i < barHeights.length; i++) {
                int sign = barTargets[i] >= barHeights[i] ? 1 : -1;
                // Heights are 16.16 fixed point; the speed is four times higher while quiet is false
                // or the bar is above 608256, which is about 9 px.
                barHeights[i] += frameDelta * 297 * sign * ((nextRandom() & 7) + 9)
                        << (quiet && barHeights[i] < 608256 ? 0 : 2);

                // Multiplying both sides by the direction catches the target whether the bar was
                // rising or falling; it snaps and picks a new target.
                if (barHeights[i] * sign >= barTargets[i] * sign) {
                    barHeights[i] = barTargets[i];
                    // Quiet targets stay under 9 px; otherwise they fall between 18 and about 74
                    // px.
                    barTargets[i] = quiet ? nextRandom() % 608256
                            : 1216512 + nextRandom() % 3649536;
                }
            }
        }

        // speechBoxTimer runs 250 down to 0 while opening, 0 while open, -1 to -250 while closing;
        // passing -250 fetches the next entry, whose layout resets it to 250.
        if (speechBoxTimer < 0 && speechBoxTimer >= -250 && (speechBoxTimer -= frameDelta) < -250
                && !advanceScript(true)) {
            // With no entry left, looping moves both portraits to the outgoing slots so they slide
            // out before the scene ends.
            if (clearSpeakersAtEnd) {
                for (int i = 0; i < 2; i++) {
                    speakerIds[2 + i] = speakerIds[i];
                    speakerIds[i] = -1;
                    slideTimers[i] = 300;
                }
                if (panelOpen) {
                    panelOpen = false;
                    animStep = 1;
                }
            } else if (!isShifting())
                return false;
        }

        if (animStep != 0 && (animStep += frameDelta * (panelOpen ? -1 : 1)) < 0)
            animStep = 0;

        boolean shifting = updateShift();

        if (speechBoxTimer < -250 && shifting == false)
            return false;

        boolean labelEntry = scriptData[scriptPos] == -16777203
                || scriptData[scriptPos] == -16777202;

        if (speechBoxTimer > 0 && !shifting && (speechBoxTimer -= frameDelta) <= 0) {
            speechBoxTimer = 0;
            textShowTime = 1;

            if (labelEntry)
                playSound(17, 128, 1);
        }

        if (isSpeechAnimating())
            return true;

        if (textShowTime > 0) {
            if (labelEntry) {
                // Label entries page on by themselves after 1500 ms plus 125 ms per extra line.
                if (textShowTime > 1500 + (-1 + lines.length) * 125) {
                    advanceRequested = true;
                }
            }

            textShowTime += frameDelta;
        }

        int viewHeight = speechBoxHeight - getImageHeight(getSpeechBoxImage());
        int textHeight = 1 + getFontHeight(1024) * (-1 + lines.length);

        scrollPosition = scrollByHeldKeys(viewHeight, textHeight, scrollPosition);

        if (advanceRequested) {
            advanceRequested = false;
            // Pages down by one view height, floored to whole lines, e.g. view 61 and font 13 move
            // 52 px; at the bottom the box starts closing instead.
            if (textHeight > viewHeight && scrollPosition < (textHeight - viewHeight) << 8) {
                int lineH = getFontHeight(1024);
                scrollPosition += viewHeight << 8;
                scrollPosition = scrollPosition - (scrollPosition % (lineH << 8));
                scrollPosition = clampInt(scrollPosition, 0, (textHeight - viewHeight) << 8);
            } else
                speechBoxTimer = -1;
        }
        return true;
    }

    private static int scrollByHeldKeys(int visibleHeight, int textHeight, int scrollPosition) {
        if (textHeight > visibleHeight && (isKeyHeld(131072) || isKeyHeld(131074))) {
            // Scroll is in 1/256 px, so frameDelta 40 moves 5 px.
            scrollPosition += (frameDelta << 5) * (isKeyHeld(131072) ? -1 : 1);
            scrollPosition = clampInt(scrollPosition, 0, (textHeight - visibleHeight) << 8);
        }
        return scrollPosition;
    }

    private static void drawPortrait(int slot, boolean transitionVisuals) {
        if (speakerIds[slot] == -1)
            return;

        int sceneValue = findSceneValue(speakerIds[slot], -1, 2);
        int portraitWidth = getImageWidth(sceneValue);
        boolean isOutgoing = slot >= 2;
        int side = slot - (isOutgoing ? 2 : 0);
        boolean isLeft = side == 0;
        int sideMargin = getSideMargin();

        boolean clipToView = sceneOffsetX > 0;
        if (clipToView) {
            // Portraits are clipped to the scrolled area and the viewport restored afterwards.
            saveViewport();
            setClipRect(sceneOffsetX, 0, levelWidth, 297);
        }

        int portraitX = isLeft ? sideMargin : 240 - sideMargin - portraitWidth;

        if (slideTimers[side] > 0) {
            int offscreenX = (clipToView ? sceneOffsetX : 0) +
                    (isLeft ? -portraitWidth : (clipToView ? levelWidth : 240));
            int slideDistance = isLeft ? (portraitX - offscreenX) : (offscreenX - portraitX);
            int remainingDistance = (slideDistance * slideTimers[side]) / 300;

            // The incoming portrait moves from off screen to its place as the timer falls to 0;
            // the outgoing one in slot 2 or 3 moves the opposite way.
            portraitX = isLeft ? (offscreenX + (isOutgoing ? remainingDistance : (-remainingDistance + slideDistance))) : (portraitX + (isOutgoing ? (-remainingDistance + slideDistance) : remainingDistance));
        }

        int portraitIndex = speakerIds[slot];
        int bottomY = 282;
        if (portraitIndex != -1)
            drawSprite(findSceneValue(portraitIndex, -1, 2), portraitX, bottomY, 36, 0);

        if (clipToView)
            restoreViewport();
    }

    private static int getSpeechBoxImage() {
        return scriptData[scriptPos] == -16777206 ? 10
                : (scriptData[scriptPos] == -16777205 ? 33 : 27);
    }

    private static int getPanelWidth() {
        int sceneIndex = speakerIds[faceRight ? 0 : 1];
        if (sceneIndex == -1)
            sceneIndex = speakerIds[faceRight ? 2 : 3];

        // With neither the current nor the outgoing portrait present this is -9 + 6 = -3.
        int width = sceneIndex != -1 ? getImageWidth(findSceneValue(sceneIndex, -1, 2)) : -9;
        return width + 6;
    }

    private static void paintScript() {
        // animStep 250 gives a zero-width panel and 0 a full one; it counts down while
        // panelOpen and up afterwards.
        if (panelOpen || animStep > 0 && animStep < 250) {
            int width = getPanelWidth() * (250 - animStep) / 250;
            int offset = getSideMargin() - 3;
            if (!faceRight)
                offset = 240 - offset - width;

            fillVerticalGradient(offset, 0, width, 148, 0, 4682666, 37);
            fillVerticalGradient(offset, 148, width, 149, 4682666, 0, 37);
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
                int barLength;
                int gradientSteps;
                // Fewer gradient steps for short bars, never fewer than one.
                if ((gradientSteps = (barLength = barHeights[i] >> 16) / (barLength > 15 ? 3 : (barLength > 8 ? 2 : 1))) == 0)
                    gradientSteps = 1;
                fillVerticalGradient(barX, 148 - barLength, 5, barLength, 6211583, 750816, gradientSteps);
                fillVerticalGradient(barX, 148, 5, barLength, 750816, 6211583, gradientSteps);
            }

            setClipRect(0, 0, 240, 297);

            int edgeBottomX;
            int edgeTopX = edgeBottomX = left + (faceRight ? width : 0);
            int edgeColor = 12697027;
            // edge line, darker towards the outside
            for (int k = 2; k > 0; k--) {
                if (k != 0) {
                    int shadeColor = 0;
                    for (int j = 0; j < 3; j++) {
                        int channel;
                        if ((channel = ((edgeColor >> (j << 3)) & 255) -
                                (k - 1) * 20) < 0)
                            channel = 0;
                        shadeColor |= (channel << (j << 3));
                    }
                    graphics.setColor(shadeColor);
                } else {
                    graphics.setColor(edgeColor);
                }
                for (int j = -k; j < k; j++) {
                    for (int m = -k; m < k; m++) {
                        graphics.drawLine(edgeTopX + j, m + 0, edgeBottomX + j, m + 297);
                    }
                }
            }
        }

        boolean rightSide = isRightSide();
        boolean isLabelEntry = scriptData[scriptPos] == -16777203
                || scriptData[scriptPos] == -16777202;

        // The side not speaking and any outgoing portraits draw first, so the speaker's portrait
        // ends up on top.
        int otherSide = rightSide ? 1 : 0;
        int speakerSide = rightSide ? 0 : 1;
        if (slideTimers[otherSide] > 0) {
            drawPortrait(2 + otherSide, false);
        }
        drawPortrait(otherSide, false);
        if (slideTimers[speakerSide] > 0) {
            drawPortrait(2 + speakerSide, false);
        }
        // Read before drawing the speaker slot; an empty speaker slot centres the box.
        boolean speakerEmpty = speakerIds[speakerSide] == -1;
        drawPortrait(speakerSide, false);

        int panelFrame;
        int frameHeight = getImageHeight(panelFrame = getSpeechBoxImage());
        int openProgress;
        if ((openProgress = 250 - absolute(speechBoxTimer)) > 250)
            return;
        if ((openProgress = scaleByModifier(openProgress)) <= 0)
            return;

        int startWidth = frameHeight << 1;
        int startHeight = frameHeight << 1;
        // The box grows from twice the panel image height to full size, e.g. 16 + 100 * 125 / 250
        // = 66 halfway to a width of 116.
        int boxW = startWidth + (((speechBoxWidth - startWidth) * openProgress) / 250);
        int boxH = startHeight + (((speechBoxHeight - startHeight) * openProgress) / 250);
        int boxLeftX;
        int boxTopY;
        if (speakerEmpty) {
            boxLeftX = speechBoxX + (speechBoxWidth - boxW >> 1);
            boxTopY = speechBoxY + (speechBoxHeight - boxH >> 1);
        } else {
            boxLeftX = speechBoxX + (rightSide ? 0 : speechBoxWidth - boxW);
            boxTopY = speechBoxY;
        }

        drawPanelFrame(panelFrame, boxLeftX, boxTopY, boxW, boxH, !isLabelEntry & !speakerEmpty, rightSide, 0);
        if (scriptData[scriptPos] == -16777204 || isLabelEntry) {
            int iconInset = frameHeight >> 2;
            drawSprite(32, boxLeftX + iconInset, boxTopY + iconInset, 20, 0);
            drawSprite(31, boxLeftX + boxW - iconInset, boxTopY + iconInset, 24, 0);
        }

        // Text is drawn only once the box is fully open.
        if (openProgress != 250)
            return;
        int textTop = boxTopY + (frameHeight >> 1);
        setClipRect(boxLeftX, textTop, boxW, boxH - frameHeight);
        drawLines(boxLeftX + (boxW >> 1), textTop - (scrollPosition >> 8), lines, 1024, 1024,
                textShowTime, 16777215, 58878);

    }

    private static void drawLines(int x, int y, String[] text, int font, int lineFont, int elapsed,
            int fromColor, int toColor) {
        boolean useFromColor = fromColor == toColor;
        for (int i = 0; i < text.length; i++) {
            // Lines before "|" draw in toColor, the "|" line is hidden, and later lines draw in
            // fromColor; with equal colors every line, "|" included, draws in one color.
            if (useFromColor || !(useFromColor = text[i].equals("|"))) {
                int alpha;
                // Line i fades in between i*125 and (i+1)*125 ms, e.g. elapsed 200 and i 1 give
                // alpha 153 of 256; the first unstarted line ends the whole draw.
                if ((alpha = (elapsed - i * 125 << 8) / 125) <= 0)
                    return;
                if (alpha > 256)
                    alpha = 256;
                int color = 0;
                for (int j = 0; j < 3; j++) {
                    color |= clampInt(((useFromColor ? fromColor : toColor) >> (j << 3) & 0xff) * alpha >> 8, 0,
                            255) << (j << 3);
                }

                graphics.setColor(color);
                drawTextAligned(font, text[i], x, y, 17);
                y += getFontHeight(lineFont);
            }
        }
    }

    private static void clearGrid() {
        // Assumes hintSparks holds at least 600 entries.
        for (int i = 0; i < 600; i += 4) {
            hintSparks[i] = 0;
            hintSparks[1 + i] = 0;
            hintSparks[2 + i] = 0;
            hintSparks[3 + i] = 0;
        }

        nextHintSpark = 0;
    }

    private static void setPhase(int phase) {
        scenePhase = phase;
        commandStep = 0;
        switch (scenePhase) {
            case 0:
                zoomCell = -1;
                zoomImage = -1;
                frameImages[66] = null;
                return;

            case 1:
                zoomDirection = 1;
                // Kinds at or below -4096 stand for shape -4096 - kind; it is drawn once into
                // frame image 66 and the kind replaced by 66, so it is not redrawn.
                if (zoomImage <= -4096) {
                    int shapeWidth = getShapeWidth(-4096 - zoomImage);
                    int shapeHeight = getShapeHeight(-4096 - zoomImage);
                    createFrameImage(66, shapeWidth, shapeHeight);
                    selectDrawTarget(66);
                    drawTargetImage = 66;
                    setClipRect(0, 0, shapeWidth, shapeHeight);
                    drawShape(-4096 - zoomImage, 0, 0);
                    // The back-buffer target must be restored after drawing into image 66.
                    graphics = backGraphics;
                    drawTargetImage = -1;
                    zoomImage = 66;
                }
                break;

            default:
                break;
        }
    }

    private static int nextCellOffset(int cellOffset) {
        // Cell types outside 0 to 3 leave the glyph unchanged.
        switch (cellData[cellOffset]) {
            case 0:
                cellOffset += 15;
                break;
            case 1:
                cellOffset += 14;
                break;
            case 2:
                cellOffset += 18;
                break;
            case 3:
                cellOffset += 15;
                break;
        }

        return cellOffset;
    }

	
	//**************************************************************************
	private static boolean findMatchingPair(){
		int firstItem=-1;
		int secondItem=-1;
		// itemCombos is read in steps of 4, and only the first two ints are used as a pair. Both cells
		// must report value 1, or the pair is reset to -1.
		for(int index=0;index<itemComboCount;index+=4) {
			firstItem=itemCombos[index];
			secondItem=itemCombos[index+1];
			if (getInventoryField(findInventoryItem(firstItem),1)==1 && getInventoryField(findInventoryItem(secondItem),1)==1)
				{
					break;
				} else {
					firstItem=-1;
					secondItem=-1;
			};			
		}
		if (firstItem!=-1 && secondItem!=-1) {
			// Only the counter increment depends on this test; the dialog and the animation setup
			// run for any found pair.
			if (flagBytes[8]< 1) flagBytes[8]++;			
				autoPlaying=startDialog(12);
				//start animation from the first cell to the second
				openItemBar();
				pairHintStep=0;
				pairHintFirst=findInventoryItem(firstItem);
				pairHintSecond=findInventoryItem(secondItem);
				playerSpeed=-1;
				hintSparkX=-1;
				hintSparkY=-1;					
				return true;
		} else return false;
	}
	/**
	 * Sizes from 1 to 27 are widened to 28 and the position moves back by half the gap. For
	 * example, pos 100 and size 10 give 100 - (18>>1) = 91. Zero, negative and sizes of 28 or more
	 * stay unchanged.
	 */
	private static int centerOffsetX(int pos, int size) {
	      return size > 0 && size < 28 ? pos - (28 - size >> 1) : pos;
	}	  		  
	private static int minSizeX(int size) {
		return size > 0 && size < 28 ? 28 : size;
	}
	
	private static int centerOffsetY(int pos, int size) {
		return size > 0 && size < 28 ? pos - (28 - size >> 1) : pos;
	}

	private static int minSizeY(int size) {
		return size > 0 && size < 28 ? 28 : size;
	}	
	
	
	
	/**
	 * Returns false for -1 or a type mismatch. In type 2, checkTarget rejects a set +16 link and
	 * checkPower rejects +14 == 0. In type 3, checkPower passes on board 1 and otherwise needs the
	 * cell to be zoomCell.
	 */
	private static boolean isMatchingCell(int cell, int typeId, boolean checkTarget, boolean checkPower) {
		boolean matches=false;		
		if (cell==-1) return false;		
		if (cellData[cell]!=typeId) return false;
			else matches=true;
		if (typeId==2) {
			if (checkTarget && cellData[cell+16]!=-1) matches=false;
			if (checkPower && cellData[cell+14]==0) matches=false;
		} else if (typeId==3) {
			if (checkPower) {
				if (scenePhase==1) {					
				} else if (zoomCell!=cell) matches=false;
			}
		}
		return matches;
	}	
		
	private static void resetSelection() {
		ringLife=0;
		hintTimer=0;
		pairHintStep=-1;
		clearGrid();
	}		
	
	/**
	 * The link slot depends on cell type: 0 and 3 use +14, 1 uses +13, 2 uses +16. Any other type,
	 * or a negative index, gives -1.
	 */
	private static int getNextLink(int index) {		
		int result=-1;
		if (index<0) return -1;
		switch (cellData[index]) {
			case 0:
				result=cellData[index+14];
				break;
			case 1:
				 result=cellData[index+13];
				break;
			case 2:				
				result=cellData[index+16];
				break;			
			case 3:
				result=cellData[index+14];
				break;
		}
		return result;
	}
	
	/**
	 * Cells have varying lengths, so the walk steps with nextCellOffset. For types 2 and 3 the
	 * check recurses, so a cell that points at the target counts when something else links to that
	 * cell.
	 */
	private static boolean hasLinkTo(int targetIndex) {
		if (targetIndex==-1) return false;
		int offset=0;
		for(int i=0;i<cellCount;i++) {			
			boolean hasPending=false;			
			if (cellData[offset+8]!=-1 || cellData[offset+9]!=-1)
					hasPending=true;	
			switch (cellData[offset]) {
				case 0:
					if(hasPending)
						if (cellData[offset+14]==targetIndex) return true;  
					break;
				case 1:
					if(hasPending)
						if (cellData[offset+13]==targetIndex) return true;
					break;
				case 2:
					if(hasPending) {
						if (cellData[offset+16]==targetIndex) return true;
					}
					if (cellData[offset+16]==targetIndex && hasLinkTo(offset)) return true;
					break;
				case 3:
					if(hasPending) {
						if (cellData[offset+14]==targetIndex) return true;
					}
					if (cellData[offset+14]==targetIndex && hasLinkTo(offset)) return true;
					break;
			}			
			offset=nextCellOffset(offset);
		}
		return false;
	}
	
	private static void showHint() {
		//Try to start a move
		int candidateCount=0;
		int index=0;
		// Three ints per candidate: x, y, and the colour gate from +11. The point is the cell
		// centre, plus the linked cell's position when there is a link.
		int [] candidates = new int[3*(cellCount)];
		int total=cellCount;
		for(int unit=0;unit<total;unit++) {
			boolean eligible=false;
			int requiredItem=cellData[index+11];
			int x=cellData[index+1]+(cellData[index+3]>>1);
			int y=cellData[index+2]+(cellData[index+4]>>1);
			int nextLink;
			if ((nextLink = getNextLink(index)) == -1 && scenePhase==0) {
				//Target of link empty
				eligible=true;
			} else if (nextLink!=-1 && scenePhase==0 && isMatchingCell(nextLink,2,true,true)) {
				x += cellData[nextLink+1];
				y += cellData[nextLink+2];
				eligible=true;
			} else if (nextLink!=-1 && scenePhase==1 && cellData[index]<=1
					&& isMatchingCell(nextLink,2,false,true)
					&& cellData[nextLink+16]!=-1
					&& cellData[cellData[nextLink+16]]==3) {
				x += cellData[nextLink+1];
				y += cellData[nextLink+2];
				eligible=true;
			} else if (nextLink!=-1 && cellData[index]<=2 && scenePhase==1 && zoomDirection==0
					&& isMatchingCell(nextLink,3,false,true)) {
				eligible=true;
			}
			// A type 2 cell with +14 == 1 is never offered, even if a branch above matched it.
			if(cellData[index] == 2 && cellData[index + 14] == 1)
						eligible = false;
			if (cellData[index+7]>-1 && hasEntryWithFlag(cellData[index+7],0)) eligible=false;
			if (eligible
					&& (requiredItem==-1 || getInventoryField(findInventoryItem(requiredItem),1)==1)
					&& (cellData[index+8]!=-1 || cellData[index+9]!=-1 || hasLinkTo(index))) {
				candidates[candidateCount*3]=x;
				candidates[candidateCount*3+1]=y;
				candidates[candidateCount*3+2] = requiredItem;
				candidateCount++;
			}
				
			index=nextCellOffset(index);
		}
		if (candidateCount>0) {
			if (flagBytes[8]>=1) autoPlaying=startDialog(14);
			resetSelection();
			int startMove=1;
			if (!autoPlaying) {
				// Half the time a matching pair is tried first. A pair found sets startMove to 0,
				// so the random unit move is skipped.
				if (nextRandom()%100<50) startMove=!findMatchingPair()?1:0;
			}
			if (startMove!=0 && !autoPlaying) {
				int pick = nextRandom()%candidateCount;
				int x=candidates[pick*3];
				int y=candidates[pick*3+1];
				ringLife=1<<16;
				ringAngle=0;
				ringRadius=0;
				ringX=x;
				ringY=y;
				if (flagBytes[8]<1) flagBytes[8]++;
				if (candidates[pick*3+2]!=-1) {
					autoPlaying=startDialog(11);
					selectItem(candidates[pick*3+2]);
				}
			}
		} else {
			//No candidate move: try a matching pair instead
			findMatchingPair();
		}
	}
	
	private static void clearLinksTo(int destIndex) {
		//Clear all links to index
		int offset=0;
		for(int i=0;i<cellCount;i++) {
			if (cellData[offset+9]==destIndex) cellData[offset+9]=-1;
			offset=nextCellOffset(offset);
		}
	}
	
	/**
	 * Applies a cell's result. Returns false when the chosen slot is not the cell's final one, and
	 * in that case the one-shot fields in +8, +9 and +10 stay in place.
	 */
	private static boolean updateCell(int cellIndex) {		
		boolean accepted=true;
		//Control destiny
		if ((activeScript=cellData[cellIndex+5])>=0) {
			if (cellData[cellIndex+7]==-1 && cellData[cellIndex+11]==-1 && cellData[cellIndex+6]!=-1) {
				//Conditional destiny: first slot with a zero flag, or the last slot
				for(int slot=activeScript;slot<=cellData[cellIndex+6];slot++) {
					if (scriptEntries[slot*2+1]==0) {
						activeScript=slot;
						if (slot!=cellData[cellIndex+6]) {
							accepted=false;
							if (cellData[cellIndex+9]!=-1) cellData[cellIndex+9]=-1;
						}
						break;
					}
					if (slot==cellData[cellIndex+6]) {
						activeScript=slot;
						break;
					}
				}
			} else if (cellData[cellIndex+7]!=-2 && cellData[cellIndex+7]!=-1) {
				//Sleep
				if (hasEntryWithFlag(cellData[cellIndex+7],1)) {
					activeScript=cellData[cellIndex+6];
				} else {
					activeScript=cellData[cellIndex+5];
					accepted=false;
				}
			}

			// Slot +11 holds an expected input. A match gives slot +5 and sound 14. A wrong input
			// goes to missScript with sound 13 and sets reopenBarPending. No input at all gives slot +6,
			// rejected.
			if (cellData[cellIndex+11]!=-1) {
				if (usedItemId==cellData[cellIndex+11]) {
					activeScript=cellData[cellIndex+5];								
					usedItemId=-1;
					playSound(14,128,1);
				} else if (usedItemId!=-1 && missScript!=-1) {
					usedItemId=-1;
					activeScript=missScript;
					accepted=false;																
					playSound(13,128,1);
					reopenBarPending=true;
				} else if (usedItemId!=-1) {
					usedItemId=-1;
					activeScript=missScript;
					accepted=false;
					playSound(13,128,1);
					reopenBarPending=true;
				} else {
					activeScript=cellData[cellIndex+6];
					accepted=false;
				}											
			} else if (usedItemId!=-1 && missScript!=-1) {
				activeScript=missScript;
				accepted=false;
				playSound(13,128,1);
				reopenBarPending=true;
			} else if (usedItemId!=-1) {
				playSound(13,128,1);
				reopenBarPending=true;
			}
		}
		//Now check all conditions that must be done
		int soundIndex=-1;
		if (accepted) {
			// These slots are cleared to -1 after being copied, so each one fires only once per
			// cell.
			if (cellData[cellIndex+8]!=-1) {
				pendingObjectEvent=cellData[cellIndex+8];
				cellData[cellIndex+8]=-1;
			}
			if (cellData[cellIndex+9]!=-1) {
				pendingBankEvent=cellData[cellIndex+9];
				cellData[cellIndex+9]=-1;
			}
			if(cellData[cellIndex + 10] != -1) {
				pendingGainItem = cellData[cellIndex + 10];
				cellData[cellIndex + 10]=-1;
			}
			for(int i=0;i<2*cellSceneLinkCount;i+=2) {
				if (cellSceneLinks[i]==cellIndex) pendingSceneSwitch=cellSceneLinks[i+1];
			}
			for(int i=0;i<2*cellTakeItemCount;i+=2) {
				if (cellTakeItems[i]!=-1 && cellTakeItems[i]==cellIndex) {
					pendingLoseItem=cellTakeItems[i+1];
					// Clearing the key makes each bonus entry pay out only once.
					cellTakeItems[i]=-1;
				}
			}
			// cellSounds holds three ints per entry and cellResultSounds five: cell, entry, kind. Kind 1 sets
			// pendingSound from soundTable; any other kind queues a sound. Only the last queued sound is
			// played.
			for(int i=0;i<3*cellSoundCount;i+=3) {
				int entry;
				if (cellSounds[i]==cellIndex && (entry=cellSounds[i+1])!=-1) {
					if (cellSounds[i+2]==1) {
						pendingSound=soundTable[entry];
					} else {
						soundIndex=entry;
					}
				}
			}
			for(int i=0;i<5*cellResultSoundCount;i+=5) {
				int entry;
				if (cellResultSounds[i]==cellIndex && (entry=cellResultSounds[i+1])!=-1) {
					if (cellResultSounds[i+2]==1) {
						pendingSound=soundTable[entry];
					} else {
						soundIndex=entry;
					}
				}
			}			
			for(int i=0;i<3*cellModeCount;i+=3) {
				if (cellModes[i]==cellIndex) {
					if (cellModes[i+2]==1) {
						pendingFlashMode=cellModes[i+1];
					} else
						startFlash(cellModes[i+1]);
				}
			}
			resetSelection();				
		} else {
			for(int i=0;i<5*cellResultSoundCount;i+=5) {
				int entry;
				if (cellResultSounds[i]==cellIndex && (entry=cellResultSounds[i+3])!=-1) {
					if (cellResultSounds[i+4]==1) {
						pendingSound=soundTable[entry];
					} else {
						soundIndex=entry;
					}
				}
			}
		}				
		if (soundIndex!=-1) playSound(soundTable[soundIndex],128,1);
		// A slot with a nonzero flag is replaced by repeatScript when this cell has nothing
		// pending: no +8 or +9, and no incoming link.
		if (activeScript!=-1 && repeatScript!=-1 && scriptEntries[2*activeScript+1]!=0) {
			boolean hasPending=false;
			if (cellData[cellIndex+8]!=-1 || cellData[cellIndex+9]!=-1 || hasLinkTo(cellIndex)) {
				hasPending=true;
			}
			if (!hasPending) activeScript=repeatScript;
		}
		if (activeScript!=-1) {
			boolean nothingPending=true;
			int offset=0;
			for(int i=0;i<cellCount;i++) {
				if (cellData[offset+8]!=-1) nothingPending=false;
				if (cellData[offset+9]!=-1) nothingPending=false;
				offset=nextCellOffset(offset);
			}
			//Exit gate
			if (nothingPending && outroScript!=-1 && pendingSceneSwitch==-1) {
				parseSpeechScript(sceneScripts, scriptEntries[2 * activeScript],-1,false,true,false);
				slotsReady=false;
			} else startSpeechScript(sceneScripts, scriptEntries[2 * activeScript]);
			attacking=true;
			commandStep=0;
			int target;
			if ((target=activeScript)!=-1) {
				offset=0;
				for(int i=0;i<cellCount;i++) {
					boolean triggered=false;
					//condition teleport
					if (cellData[offset + 7] == -2 && cellData[offset + 6] == target) {
						if (cellData[offset + 10] != -1) {
							pendingGainItem = cellData[offset+10];
						}
						if(cellData[offset + 9] != -1) activateBankEntry(cellData[offset + 9], 1,true);
						if(cellData[offset + 8] != -1) checkObjectTrigger(cellData[offset + 8], 1);
						triggered = true;
					}
					if (triggered) {
						switch (cellData[offset]) {
							case 0:
								cellData[offset+13]=1;
								break;
							case 1:
								cellData[offset+12]=-1;
								break;
							case 2:
								if (cellData[offset+14] == 1) {
									cellData[offset + 14] = 0;
									break;
								}
								cellData[offset + 14] = 1;
								break;
							default:
								break;
						}
					}
					offset=nextCellOffset(offset);
				}
			}
			resetSelection();
			int x = cursorPosX;
			int y = cursorPosY;
			burstLife=1<<16;
			burstX=x;
			burstY=y;
		}
		return accepted;
	}
	
	
	private static void countMiss() {
		missCount++;
		// The save timer and effect run only on every fifth call.
		if(missCount >= 5) {
			loseRatingPoint(1);
			signalPenalty(0);
			missCount = 0;
		}		
	}


	/**
	 * Modes other than 0 and 1 keep the current flashTimer.
	 */
	private static void startFlash(int mode) {
		flashMode = mode;
		switch(flashMode) {
			case 0:
				flashTimer = 100;
				break;
			case 1:
				flashTimer = 300;
				startDelay = 300;
				break;
		}
	}
	
	/**
	 * Subtracts frameDelta on each call. In mode 1 the value stops at 1 instead of 0: with
	 * flashTimer 5 and frameDelta 8, mode 1 leaves 1 and other modes leave 0. A negative flashTimer is
	 * left unchanged.
	 */
	private static void decayFlash() {
		if(flashTimer == 0) return;
		if(flashTimer > 0) {
			flashTimer -= frameDelta;
			if (flashMode==1) {
				if (flashTimer<=0) flashTimer=1;
			}
			if(flashTimer < 0) flashTimer = 0;
		}
	}


    /**
     * Runs one frame. It returns false only when sceneSolved is set, nothing is attacking or looping,
     * and outroScript is -1.
     */
    private static boolean updateCursorScene() {
        commandStep += frameDelta;
        // While startDelay runs, the frame does nothing but decay the flash. Input and deferred
        // actions wait.
        if (startDelay > 0) {
            startDelay -= frameDelta;
            decayFlash();
            return true;
        }
        // A running dialog also blocks the rest of the frame, and energy refills toward 297
        // meanwhile.
        if (autoPlaying) {
            if (!updateDialog()) autoPlaying = false;
            if (energyLevel < 297 && (energyLevel += frameDelta) > 297) energyLevel = 297;
            return true;
        }
        // Energy drains while idle and refills while attacking or in dialog, and it stays within
        // 0..297.
        if (!attacking && energyLevel > 0 && (energyLevel -= frameDelta) < 0) energyLevel = 0;
        if (attacking) {
            // When the attack animation finishes, pending introScript or outroScript entries naming the
            // same index are dropped so it does not play twice. Its played flag, the odd slot of
            // the scriptEntries pair, is then set.
            if (!updateScript()) {
                attacking = false;
                hotspotPressed = false;
                if (activeScript == introScript) introScript = -1;
                if (activeScript == outroScript) outroScript = -1;
                scriptEntries[2 * activeScript + 1] = 1;
                activeScript = -1;
            }
            if (energyLevel < 297 && (energyLevel += frameDelta) > 297) energyLevel = 297;
        }
        // A queued entry starts only if its played flag is 0. The queue is cleared either way, so
        // an already played entry is dropped silently.
        if (!attacking && introScript != -1) {
            activeScript = introScript;
            if (scriptEntries[2 * activeScript + 1] == 0) {
                startSpeechScript(sceneScripts, scriptEntries[2 * activeScript]);
                attacking = true;
                commandStep = 0;
            }
            introScript = -1;
        }
        if (!attacking && !autoPlaying) {
            // Dialogs are tried in the order 3, 1, 2, and the first that starts wins.
            if (!(autoPlaying = startDialog(3))) {
                autoPlaying = startDialog(1);
            }
            if (!autoPlaying) autoPlaying = startDialog(2);
        }
        decayFlash();
        if (!attacking && !actionConsumed && !barBusy) {
            // cursor speed grows with the number of moves, clamped to 1..14
            int step = 240 * frameDelta + (moveHoldTime << 6 > 25600 ? 25600 : moveHoldTime << 6) >> 12;
            // For example, frameDelta 50 with no moves gives 12000>>12 = 2. The move bonus stops
            // growing at 400 moves, giving (12000+25600)>>12 = 9.
            if (step < 1) step = 1;
            if (step > 14) step = 14;
            if (isKeyHeld(262160)) {
                cursorPosX -= step;
                // Moving against leftover coasting cancels it.
                if (coastX < 0) coastX = 0;
                // At the edge the cursor stays put and, on board 0, the camera scrolls instead.
                // coastX keeps step<<5 so the camera coasts after the key is released.
                if (cursorPosX < 0) {
                    cursorPosX = 0;
                    if (scenePhase == 0) {
                        sceneOffsetX += step;
                        coastX = step << 5;
                    }
                }
            } else if (isKeyHeld(262164)) {
                cursorPosX += step;
                if (coastX > 0) coastX = 0;
                if (cursorPosX > 240) {
                    cursorPosX = 240;
                    if (scenePhase == 0) {
                        sceneOffsetX -= step;
                        coastX = -(step << 5);
                    }
                }
            }
            if (isKeyHeld(262152)) {
                cursorPosY -= step;
                if (coastY < 0) coastY = 0;
                if (cursorPosY < 0) {
                    cursorPosY = 0;
                    if (scenePhase == 0) {
                        sceneOffsetY += step;
                        coastY = step << 5;
                    }
                }
            } else if (isKeyHeld(262156)) {
                cursorPosY += step;
                if (coastY > 0) coastY = 0;
                // The cursor stays within 0..240 horizontally and 0..293 vertically.
                if (cursorPosY > 293) {
                    cursorPosY = 293;
                    if (scenePhase == 0) {
                        sceneOffsetY -= step;
                        coastY = -(step << 5);
                    }
                }
            }
            // A held direction sets actionConsumed, which also holds off camera coasting in the
            // board 0 case below.
            if (isKeyHeld(262160) || isKeyHeld(262164) || isKeyHeld(262152) || isKeyHeld(262156)) {
                actionConsumed = true;
                if (!hotspotActive) hotspotActive = true;
                if (scenePhase == 0) updateCamera(false);
            }
        }
        int index = 0;
        if (hotspotPressed && !attacking) {
            // Records in cellData are walked with nextCellOffset, not a fixed stride. Fields are
            // read at offsets 0 to 17 from each record start.
            for (int n = 0; n < cellCount; n++) {
                if (cellData[index] == 2) {
                    cellData[index + 17] = 0;
                    if (cellData[index + 14] == 1) {
                        cellData[index + 17] = hasLinkTo(index) ? 1 : 0;
                    }
                }
                index = nextCellOffset(index);
            }
        }
        // With flagBytes[7] == 1, showHint fires after hintTimer passes 10000. The timer only
        // accumulates while nothing is selected, animating, looping or in dialog.
        if (flagBytes[7] == 1) {
            if (hintTimer > 10000) {
                showHint();
                hintTimer = 0;
            } else if (heldItem == -1 && !attacking && !autoPlaying && !barBusy) {
                hintTimer += frameDelta;
            }
        }
        if (ringLife > 0 && !autoPlaying) {
            ringLife -= 25 * frameDelta;
            // ringAngle wraps at 92160 and is read as phase>>8, so sineTable needs at least 360
            // entries.
            if ((ringAngle += 50 * frameDelta) >= 92160) ringAngle -= 92160;
            // ringRadius climbs while ringLife is high and drops twice as fast when it is low.
            // Otherwise it swings around 491520 at four times ringAngle's rate, where an entry of
            // 16384 gives an offset of 15360. At exactly 6553 no branch runs and ringRadius holds.
            if (ringLife > 58983 && ringRadius < 491520) {
                ringRadius += 1600 * frameDelta;
            } else if (ringLife < 6553 && ringRadius > 0) {
                if ((ringRadius -= 3200 * frameDelta) < 0) ringRadius = 0;
            } else if (ringLife > 6553) {
                int phase;
                if ((phase = 4 * ringAngle) >= 92160) phase %= 92160;
                ringRadius = 491520 + (sineTable[phase >> 8] * 15360 >> 14);
            }
        }
        if (burstLife > 0) burstLife -= 200 * frameDelta;
        int missed = 0;
        switch (scenePhase) {
            case 0:
                if (!attacking && !actionConsumed) {
                    // While coasting, the camera moves coastX>>5 per frame as coastX shrinks by
                    // frameDelta toward 0. For example, step 4 gives coastX 128, so the first
                    // glide is 4 pixels.
                    if (coastX != 0) {
                        sceneOffsetX += coastX >> 5;
                        if (absolute(coastX += coastX > 0 ? -frameDelta : frameDelta) <= frameDelta) coastX = 0;
                        updateCamera(false);
                    }
                    if (coastY != 0) {
                        sceneOffsetY += coastY >> 5;
                        if (absolute(coastY += coastY > 0 ? -frameDelta : frameDelta) <= frameDelta) coastY = 0;
                        updateCamera(false);
                    }
                }
                if (hotspotPressed && !attacking) {
                    missed = 1;
                    int cellOffset = 0;
                    int count = cellCount;
                    for (int n = 0; n < count; n++) {
                        int linkIndex;
                        int top;
                        int width;
                        int height;
                        int cellW;
                        int left = cellData[cellOffset + 1] + sceneOffsetX;
                        top = cellData[cellOffset + 2] + sceneOffsetY;
                        width = cellData[cellOffset + 3];
                        height = cellData[cellOffset + 4];
                        // A cell linked to a matching switch is placed relative to that switch's
                        // position.
                        if ((linkIndex = getNextLink(cellOffset)) != -1 && isMatchingCell(linkIndex, 2, true, false)) {
                            left = cellData[linkIndex + 1] + cellData[cellOffset + 1] + sceneOffsetX;
                            top = cellData[linkIndex + 2] + cellData[cellOffset + 2] + sceneOffsetY;
                        }
                        int cellX = centerOffsetX(left, width);
                        cellW = minSizeX(width);
                        int cellY = centerOffsetY(top, height);
                        int cellH = minSizeY(height);
                        if (contains(cursorPosX, cursorPosY, cellX, cellY, cellW, cellH)) {
                            switch (cellData[cellOffset]) {
                                case 0:
                                    if (cellData[cellOffset + 13] != 1) {
                                        if (linkIndex == -1 || isMatchingCell(linkIndex, 2, true, true)) {
                                            if (updateCell(cellOffset)) {
                                                if (cellData[cellOffset + 13] == 0) cellData[cellOffset + 13] = 1;
                                            } else if (cellData[cellOffset + 6] != -1 && cellData[cellOffset + 7] == -1 && cellData[cellOffset + 11] == -1 && cellData[cellOffset + 13] == 0) {
                                                cellData[cellOffset + 13] = 1;
                                            }
                                        }
                                        // Setting n to cellCount ends the scan after the first
                                        // cell that claims the press. A spent cell (slot 13 == 1)
                                        // lets the press fall through to later cells.
                                        n = cellCount;
                                        missed = 0;
                                    }
                                    break;
                                case 1:
                                    // Slot 12 == -1 marks the cell as spent, and the press passes
                                    // on.
                                    if (cellData[cellOffset + 12] != -1) {
                                        if (linkIndex == -1 || isMatchingCell(linkIndex, 2, true, true)) {
                                            if (updateCell(cellOffset)) {
                                                cellData[cellOffset + 12] = -1;
                                            } else if (cellData[cellOffset + 6] != -1 && cellData[cellOffset + 7] == -1 && cellData[cellOffset + 11] == -1) {
                                                cellData[cellOffset + 12] = -1;
                                            }
                                        }
                                        n = cellCount;
                                        missed = 0;
                                    }
                                    break;
                                case 2:
                                    // Slot 17 is recomputed every frame in the loop near the top,
                                    // so a switch that is on and has a link to it is locked. Only
                                    // switches with slot 16 == -1 respond on this board.
                                    if (cellData[cellOffset + 16] == -1 && cellData[cellOffset + 17] == 0) {
                                        // Bit 0 of slot 15 makes a two-way switch; with it clear
                                        // the switch only goes from 0 to 1. Bit 1 defers the write
                                        // through pendingSwitchSlot and pendingToggleValue until
                                        // the attack animation ends.
                                        int twoWay = (cellData[cellOffset + 15] & 1) == 1 ? 1 : 0;
                                        int deferWrite = (cellData[cellOffset + 15] >> 1 & 1) != 0 ? 1 : 0;
                                        if (twoWay == 0) {
                                            if (cellData[cellOffset + 14] == 0 && updateCell(cellOffset)) {
                                                if (deferWrite != 0) {
                                                    pendingSwitchSlot = cellOffset + 14;
                                                    pendingToggleValue = 1;
                                                } else {
                                                    cellData[cellOffset + 14] = 1;
                                                }
                                            }
                                        } else if (updateCell(cellOffset)) {
                                            if (cellData[cellOffset + 14] == 1) {
                                                if (deferWrite != 0) {
                                                    pendingSwitchSlot = cellOffset + 14;
                                                    pendingToggleValue = 0;
                                                } else {
                                                    cellData[cellOffset + 14] = 0;
                                                }
                                            } else if (deferWrite != 0) {
                                                pendingSwitchSlot = cellOffset + 14;
                                                pendingToggleValue = 1;
                                            } else {
                                                cellData[cellOffset + 14] = 1;
                                            }
                                        }
                                        n = cellCount;
                                        missed = 0;
                                    }
                                    break;
                                case 3:
                                    // A blocked linked item sets missed to 0 but only leaves the
                                    // switch, so the scan goes on to later cells.
                                    if (linkIndex != -1 && !isMatchingCell(linkIndex, 2, true, true)) {
                                        missed = 0;
                                        break;
                                    }
                                    if (updateCell(cellOffset)) {
                                        zoomCell = cellOffset;
                                        zoomImage = cellData[cellOffset + 13];
                                        setPhase(1);
                                        int imgW = getImageWidth(zoomImage);
                                        int imgH = getImageHeight(zoomImage);
                                        // start scale is the cell's width relative to the image, capped at 1/4
                                        if ((zoomStartScale = 65536 * ((cellW << 8) / imgW) >> 8) > 16384) {
                                            zoomStartScale = 16384;
                                        }
                                        zoomScale = zoomStartScale;
                                        // The start rectangle is the cell's rectangle scaled by
                                        // zoomStartScale and centered on the cell. The target
                                        // centers the image on (120,148), raised by half of
                                        // bottomBarHeight.
                                        zoomX = cellX + (cellW >> 1) - (cellW * zoomStartScale >> 16 >> 1);
                                        zoomY = cellY + (cellH >> 1) - (cellH * zoomStartScale >> 16 >> 1);
                                        zoomFromX = zoomX;
                                        zoomFromY = zoomY;
                                        zoomToX = 120 - (imgW >> 1);
                                        zoomToY = 148 - (imgH + bottomBarHeight >> 1);
                                    }
                                    // Any item under the cursor ends the scan, even when
                                    // updateCell refuses it.
                                    n = cellCount;
                                    missed = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        cellOffset = nextCellOffset(cellOffset);
                    }
                    // missed 0 means some cell took the press. Otherwise missScript's animation
                    // plays if an input was recorded, and countMiss runs below.
                    if (missed == 0) {
                        missCount = 0;
                        break;
                    }
                    if (usedItemId != -1 && missScript != -1) {
                        activeScript = missScript;
                        startSpeechScript(sceneScripts, scriptEntries[2 * activeScript]);
                        attacking = true;
                        commandStep = 0;
                        usedItemId = -1;
                        reopenBarPending = true;
                    }
                }
                break;
            case 1:
                if (zoomDirection == 0 && !attacking) {
                    if (hotspotPressed) {
                        missed = 1;
                        int cellOffset = 0;
                        int count = cellCount;
                        for (int n = 0; n < count; n++) {
                            int linkIndex;
                            int top;
                            int width;
                            int height;
                            int cellW;
                            int left = cellData[cellOffset + 1] + zoomX;
                            top = cellData[cellOffset + 2] + zoomY;
                            width = cellData[cellOffset + 3];
                            height = cellData[cellOffset + 4];
                            // On the zoom board the only cells tested are those linked to
                            // zoomCell, either directly or through a switch whose slot 16 is
                            // zoomCell. Their positions are relative to zoomX/zoomY rather than
                            // the camera.
                            if (zoomCell == (linkIndex = getNextLink(cellOffset)) || linkIndex != -1 && isMatchingCell(linkIndex, 2, false, true) && cellData[linkIndex + 16] == zoomCell) {
                                if (zoomCell != linkIndex) {
                                    left = cellData[linkIndex + 1] + cellData[cellOffset + 1] + zoomX;
                                    top = cellData[linkIndex + 2] + cellData[cellOffset + 2] + zoomY;
                                    width = cellData[cellOffset + 3];
                                    height = cellData[cellOffset + 4];
                                }
                                int cellX = centerOffsetX(left, width);
                                cellW = minSizeX(width);
                                int cellY = centerOffsetY(top, height);
                                int cellH = minSizeY(height);
                                if (contains(cursorPosX, cursorPosY, cellX, cellY, cellW, cellH)) {
                                    switch (cellData[cellOffset]) {
                                        case 0:
                                            // Unlike board 0, there is no link check here, and the
                                            // fallback does not require slot 11 == -1.
                                            if (cellData[cellOffset + 13] != 1) {
                                                if (updateCell(cellOffset)) {
                                                    if (cellData[cellOffset + 13] == 0) cellData[cellOffset + 13] = 1;
                                                } else if (cellData[cellOffset + 6] != -1 && cellData[cellOffset + 7] == -1 && cellData[cellOffset + 13] == 0) {
                                                    cellData[cellOffset + 13] = 1;
                                                }
                                                n = cellCount;
                                                missed = 0;
                                            }
                                            break;
                                        case 1:
                                            if (cellData[cellOffset + 12] != -1) {
                                                if (updateCell(cellOffset)) {
                                                    cellData[cellOffset + 12] = -1;
                                                } else if (cellData[cellOffset + 6] != -1 && cellData[cellOffset + 7] == -1 && cellData[cellOffset + 11] == -1) {
                                                    cellData[cellOffset + 12] = -1;
                                                }
                                                n = cellCount;
                                                missed = 0;
                                            }
                                            break;
                                        case 2:
                                            if (cellData[cellOffset + 17] == 0) {
                                                int twoWay = (cellData[cellOffset + 15] & 1) == 1 ? 1 : 0;
                                                int deferWrite = (cellData[cellOffset + 15] >> 1 & 1) != 0 ? 1 : 0;
                                                if (twoWay == 0) {
                                                    if (cellData[cellOffset + 14] == 0 && updateCell(cellOffset)) {
                                                        if (deferWrite != 0) {
                                                            pendingSwitchSlot = cellOffset + 14;
                                                            pendingToggleValue = 1;
                                                        } else {
                                                            cellData[cellOffset + 14] = 1;
                                                        }
                                                    }
                                                } else if (updateCell(cellOffset)) {
                                                    if (cellData[cellOffset + 14] == 1) {
                                                        if (deferWrite != 0) {
                                                            pendingSwitchSlot = cellOffset + 14;
                                                            pendingToggleValue = 0;
                                                        } else {
                                                            cellData[cellOffset + 14] = 0;
                                                        }
                                                    } else if (deferWrite != 0) {
                                                        pendingSwitchSlot = cellOffset + 14;
                                                        pendingToggleValue = 1;
                                                    } else {
                                                        cellData[cellOffset + 14] = 1;
                                                    }
                                                }
                                                n = cellCount;
                                                missed = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            cellOffset = nextCellOffset(cellOffset);
                        }
                        int px = zoomX;
                        int py = zoomY;
                        int imgW = getImageWidth(zoomImage);
                        int imgH = getImageHeight(zoomImage);
                        // A press outside the zoomed image, at full image size, starts closing the
                        // zoom (zoomDirection -1), whether or not a cell took the press.
                        if (!contains(cursorPosX, cursorPosY, px, py, imgW, imgH)) {
                            zoomDirection = -1;
                            resetSelection();
                        }
                        if (missed == 0) {
                            missCount = 0;
                            break;
                        }
                        if (usedItemId != -1 && missScript != -1) {
                            activeScript = missScript;
                            startSpeechScript(sceneScripts, scriptEntries[2 * activeScript]);
                            attacking = true;
                            commandStep = 0;
                            usedItemId = -1;
                            reopenBarPending = true;
                        }
                    }
                    break;
                }
                // The zoom freezes while an attack animation plays, unless sceneSolved is set.
                if (attacking && !sceneSolved) break;
                // zoomDirection is the zoom direction (1 in, -1 out, 0 settled), and it moves
                // zoomScale by 128 per time unit. t runs 0..256 from the start pose to the
                // target. With zoomStartScale 16384 the divisor is 49152>>8 = 192, so zoomScale
                // 40960 gives t = 24576/192 = 128, which is halfway. The 16384 cap on zoomStartScale
                // keeps this divisor at 192 or more.
                int t = ((zoomScale += (zoomDirection << 7) * frameDelta) - zoomStartScale) / (65536 - zoomStartScale >> 8);
                zoomX = zoomFromX + (t * (zoomToX - zoomFromX) >> 8);
                zoomY = zoomFromY + (t * (zoomToY - zoomFromY) >> 8);
                // Past full size, the zoom snaps to its final centered position and settles.
                if (zoomScale > 65536) {
                    zoomScale = 65536;
                    zoomDirection = 0;
                    zoomX = 120 - (getImageWidth(zoomImage) >> 1);
                    zoomY = 148 - (getImageHeight(zoomImage) + bottomBarHeight >> 1);
                    break;
                }
                // Once it shrinks below the start scale, the zoom-out is over.
                if (zoomScale < zoomStartScale) {
                    setPhase(0);
                    break;
                }
                break;
        }
        // countMiss runs only when the press landed on no cell.
        if (missed != 0) {
            countMiss();
        }
        // allowNext goes false when a pendingGainItem placement ran this frame, and it is passed on to
        // activateBankEntry.
        boolean allowNext = true;
        // Deferred actions run only once no attack animation plays, and each resets its slot to -1
        // so it fires once. pendingSwitchSlot holds a cellData index. The queued switch write
        // lands first, before the other queued actions run.
        if (!attacking && pendingSwitchSlot != -1) {
            cellData[pendingSwitchSlot] = pendingToggleValue;
            pendingSwitchSlot = -1;
            pendingToggleValue = -1;
        }
        if (!attacking && pendingGainItem != -1) {
            setInventoryState(pendingGainItem, 1);
            allowNext = false;
            pendingGainItem = -1;
        }
        if (!attacking && pendingBankEvent != -1) {
            clearLinksTo(pendingBankEvent);
            if (hasEntryWithFlag(pendingBankEvent, 0)) {
                activateBankEntry(pendingBankEvent, 1, allowNext);
            }
            pendingBankEvent = -1;
            hintTimer = 0;
        }
        if (!attacking && pendingObjectEvent != -1) {
            checkObjectTrigger(pendingObjectEvent, 1);
            pendingObjectEvent = -1;
            hintTimer = 0;
        }
        if (!attacking && pendingLoseItem != -1) {
            setInventoryState(pendingLoseItem, 0);
            pendingLoseItem = -1;
        }
        if (!attacking && pendingSound != -1) {
            playSound(pendingSound, 128, 1);
            pendingSound = -1;
        }
        if (!attacking && reopenBarPending) {
            openItemBar();
            barFocused = true;
            reopenBarPending = false;
        }
        if (!attacking && pendingFlashMode != -1) {
            startFlash(pendingFlashMode);
            pendingFlashMode = -1;
            // Returning here, or at the pendingSceneSwitch return below, skips the clearing of
            // usedItemId and dragging at the end, so that input is still seen on the next frame.
            return true;
        }
        if (!attacking && !barBusy && pendingSceneSwitch != -1) {
            int target = pendingSceneSwitch;
            pendingSceneSwitch = -1;
            switchScene(target);
            return true;
        }
        // This method only ever sets sceneSolved, and only once bank entry 0 and object entries 2 and 0
        // all read zero.
        if (!attacking && countBankEntries(0) == 0 && countObjectEntries(2) == 0 && countObjectEntries(0) == 0) {
            sceneSolved = true;
        }
        // Press state lasts one frame.
        usedItemId = -1;
        hotspotPressed = false;
        // After sceneSolved, the frame returns false once outroScript is empty. Otherwise outroScript's
        // animation plays unless barFocused is set, and on board 1 the zoom closes.
        if (!attacking && !barBusy && sceneSolved) {
            if (outroScript == -1) return false;
            if (!barFocused) {
                activeScript = outroScript;
                parseSpeechScript(sceneScripts, scriptEntries[2 * activeScript], -1, false, slotsReady, true);
                outroScript = -1;
                attacking = true;
                commandStep = 0;
                if (scenePhase == 1) {
                    zoomDirection = -1;
                    resetSelection();
                }
            }
        }
        return true;
    }

    private static void drawImageOrShape(int value, int x, int y) {
        // A value of -4096 or below encodes a shape as -4096 - value, so -4100 draws shape 4. -1
        // draws nothing, and every other value goes to drawSprite.
        if (value <= -4096) {
            drawShape(-4096 - value, x, y);
        } else if (value != -1) {
            drawSprite(value, x, y, 20, 0);
        }
    }

	
	// Parses one script block ending at the -16777195 marker and returns the index after it.
	private static int loadScript(int[] values, int start) {
		// The scan starts at start + 1, so the value at start is never taken as the end marker. If
		// no -16777195 follows, this throws ArrayIndexOutOfBoundsException.
		int end = start;
	
		do {
			++end;
		} while (values[end] != -16777195);
	
		for (int pos = start; pos < end; ++pos) {
			switch (values[pos]) {
				case -16777196: {
					// The six values after the -16777196 marker are header fields, read in fixed
					// order.
					++pos;
					introScript = values[pos];
					outroScript = values[pos + 1];
					missScript = values[pos + 2];
					failedComboScript = values[pos + 3];
					repeatScript = values[pos + 4];
					startDelay = values[pos + 5];
					activeScript = -1;
					sceneScriptCount = 0;
					int headStart = 0;
					int headEnd = 0;
	
					// The header list runs from just after -16777210 to just before -16777209.
					// -16777212 entries inside it are counted into sceneScriptCount, and -16777189 stops the
					// scan.
					for (int scan = start; scan < end; ++scan) {
						if (values[scan] == -16777210)
							headStart = scan + 1;
	
						if (values[scan] == -16777212)
							++sceneScriptCount;
	
						if (values[scan] == -16777209) {
							headEnd = scan - 1;
							break;
						}
	
						if (values[scan] == -16777189)
							break;
					}
	
					// The copy is inclusive at both ends. With headStart 10 and headEnd 14, sceneScripts
					// gets 5 values.
					sceneScripts = new int[headEnd - headStart + 1];
					System.arraycopy(values, headStart, sceneScripts, 0, headEnd - headStart + 1);
					// Each -16777212 gets a pair: its index within sceneScripts, then 0.
					scriptEntries = new int[2 * sceneScriptCount];
					int pairPos = 0;
	
					for (int idx = 0; idx < headEnd - headStart; ++idx) {
						if (sceneScripts[idx] == -16777212) {
							scriptEntries[pairPos] = idx;
							scriptEntries[pairPos + 1] = 0;
							pairPos += 2;
						}
					}
	
					// A -16777184 record is a count followed by that many 4-value groups. The scan
					// stops at the first -16777194, so records must come before the first cell.
					for (int p = start; p < end; ++p) {
						if (values[p] == -16777184) {
							++p;
							itemComboCount = values[p];
							++p;
							itemCombos = new int[4 * itemComboCount];
	
							for (int q = 0; q < 4 * itemComboCount; q += 4) {
								System.arraycopy(values, p, itemCombos, q, 4);
								p += 4;
							}
						}
	
						if (values[p] == -16777194)
							break;
					}
	
					cellCount = 0;
					cellSceneLinkCount = 0;
					cellTakeItemCount = 0;
					cellSoundCount = 0;
					cellResultSoundCount = 0;
					cellModeCount = 0;
					int cellSizeSum = 0;
	
					// The first pass only counts, to size the arrays. Per-cell widths match the
					// slots the second pass writes: type 0 is 14 copied + parent = 15, type 1 is
					// 13 + 1 = 14, type 2 is 16 + parent + zero = 18, and type 3 is 14 + 1 = 15.
					for (int scanIdx = start; scanIdx < end; ++scanIdx) {
						if (values[scanIdx] == -16777194) {
							++cellCount;
							++scanIdx;
							switch (values[scanIdx]) {
								case 0 : {
									cellSizeSum += 15;
									break;
								}
								case 1 : {
									cellSizeSum += 14;
									break;
								}
								case 2 : {
									cellSizeSum += 18;
									break;
								}
								case 3 : {
									cellSizeSum += 15;
								}
							}
						} else if (values[scanIdx] == -16777182) {
							++cellSceneLinkCount;
						} else if (values[scanIdx] == -16777181) {
							++cellTakeItemCount;
						} else if (values[scanIdx] == -16777178) {
							++cellSoundCount;
						} else if (values[scanIdx] == -16777177) {
							++cellResultSoundCount;
						} else if (values[scanIdx] == -16777176) {
							++cellModeCount;
						}
	
						if (values[scanIdx] == -16777195 || values[scanIdx] == -16777186)
							break;
					}
	
					// Arrays are only reallocated when their count is nonzero. Otherwise the
					// previous block's arrays stay in place.
					if (cellSceneLinkCount > 0)
						cellSceneLinks = new int[2 * cellSceneLinkCount];
	
					if (cellTakeItemCount > 0)
						cellTakeItems = new int[2 * cellTakeItemCount];
	
					if (cellSoundCount > 0)
						cellSounds = new int[3 * cellSoundCount];
	
					if (cellResultSoundCount > 0)
						cellResultSounds = new int[5 * cellResultSoundCount];
	
					if (cellModeCount > 0)
						cellModes = new int[3 * cellModeCount];
	
					// cellSizeSum is multiplied by the cell count. A type 0 and a type 2 cell
					// give 33 * 2 = 66 ints.
					cellData = new int[cellSizeSum * cellCount];
					int cellPos = 0;
					int depth = 0;
					int[] parentStack = new int[] {
							-1, -1, -1
					};
					// The counts restart at zero so the second pass can use them as write cursors.
					cellSceneLinkCount = 0;
					cellTakeItemCount = 0;
					cellSoundCount = 0;
					cellResultSoundCount = 0;
					cellModeCount = 0;
	
					for (int item = pos; item < end; ++item) {
						int[] arr; 
						int slot; 
						int val; 
						if (values[item] == -16777194) {
							++item;
							// The copy includes the type value itself at cellPos. The slot after
							// the copied run holds the enclosing cell's offset, or -1 at top
							// level.
							cellData[cellPos] = values[item];
							switch (values[item]) {
								case 0 : {
									System.arraycopy(values, item, cellData, cellPos, 14);
									cellData[cellPos + 14] = depth > 0 ? parentStack[depth - 1] : -1;
									break;
								}
								case 1 : {
									System.arraycopy(values, item, cellData, cellPos, 13);
									cellData[cellPos + 13] = depth > 0 ? parentStack[depth - 1] : -1;
									break;
								}
								case 2 : {
									System.arraycopy(values, item, cellData, cellPos, 16);
									cellData[cellPos + 16] = depth > 0 ? parentStack[depth - 1] : -1;
									arr = cellData;
									slot = cellPos + 17;
									val = 0;
									arr[slot] = val;
									break;
								}
								case 3 : {
									System.arraycopy(values, item, cellData, cellPos, 14);
									arr = cellData;
									slot = cellPos + 14;
									val = depth > 0 ? parentStack[depth - 1] : -1;
									arr[slot] = val;
								}
							}
	
							// parentStack has three entries, so cells may nest at most three deep.
							parentStack[depth] = cellPos;
							int link;
							// Slot 12 is a link. When width (slot 3) or height (slot 4) is -1, it
							// is filled from it. Links at or below -4096 go through the second
							// lookup with -4096 - link, so -4098 becomes 2.
							if ((link = cellData[cellPos + 12]) != -1 && cellData[cellPos + 3] == -1)
								if (link <= -4096)
									cellData[cellPos + 3] = getShapeWidth(-4096 - link);
								else
									cellData[cellPos + 3] = getImageWidth(link);
	
							if (link != -1 && cellData[cellPos + 4] == -1)
								if (link <= -4096)
									cellData[cellPos + 4] = getShapeHeight(-4096 - link);
								else
									cellData[cellPos + 4] = getImageHeight(link);
	
							++depth;
							item += 12;
							cellPos = nextCellOffset(cellPos);
						} else if (values[item] == -16777182) {
							// These records take their owner from parentStack[depth - 1], so they
							// must appear inside an open cell. At depth 0 the index is -1 and
							// throws.
							cellSceneLinks[1 + (cellSceneLinkCount << 1)] = values[item + 1];
							cellSceneLinks[cellSceneLinkCount << 1] = parentStack[depth - 1];
							++cellSceneLinkCount;
						} else if (values[item] == -16777181) {
							cellTakeItems[1 + (cellTakeItemCount << 1)] = values[item + 1];
							cellTakeItems[cellTakeItemCount << 1] = parentStack[depth - 1];
							++cellTakeItemCount;
						} else if (values[item] == -16777178) {
							cellSounds[cellSoundCount * 3 + 1] = values[item + 1];
							cellSounds[cellSoundCount * 3 + 2] = values[item + 2];
							cellSounds[cellSoundCount * 3] = parentStack[depth - 1];
							++cellSoundCount;
						} else if (values[item] == -16777177) {
							cellResultSounds[cellResultSoundCount * 5 + 1] = values[item + 1];
							cellResultSounds[cellResultSoundCount * 5 + 2] = values[item + 2];
							cellResultSounds[cellResultSoundCount * 5 + 3] = values[item + 3];
							cellResultSounds[cellResultSoundCount * 5 + 4] = values[item + 4];
							cellResultSounds[cellResultSoundCount * 5] = parentStack[depth - 1];
							++cellResultSoundCount;
						} else if (values[item] == -16777176) {
							cellModes[cellModeCount * 3 + 1] = values[item + 1];
							cellModes[cellModeCount * 3 + 2] = values[item + 2];
							cellModes[cellModeCount * 3] = parentStack[depth - 1];
							++cellModeCount;
						} else if (values[item] == -16777193) {
							if (depth > 0)
								parentStack[depth - 1] = -1;
	
							if (--depth < 0)
								depth = 0;
						}
					}
					break;
				}
			}
		}
	
		// This reset runs for every block, even one without a -16777196 header.
		setPhase(0);
		hotspotPressed = false;
		cursorPosX = 120;
		cursorPosY = 148;
		hotspotActive = true;
		sceneSolved = false;
		flagB = false;
		pendingGainItem = -1;
		pendingLoseItem = -1;
		pendingBankEvent = -1;
		pendingObjectEvent = -1;
		pendingSceneSwitch = -1;
		pendingSound = -1;
		pendingFlashMode = -1;
		attacking = false;
		missCount = 0;
		slotsReady = true;
		pendingSwitchSlot = -1;
		pendingToggleValue = -1;
		coastX = 0;
		coastY = 0;
		flashTimer = 0;
		flashMode = -1;
		reopenBarPending = false;
		energyLevel = 297;
		soundTable = readIntChunk(chapterOfKey(65544), 65544, null);
		hintSparks = new int[600];
		clearGrid();
		resetSelection();
		burstLife = 0;
	
		// Fixed-point (16.16) cosine table from the recurrence
		// cos((n+1)x) = 2cos(x)cos(nx) - cos((n-1)x); sineTable is it shifted by 270 degrees.
		if (sineTable == null) {
			sineTable = new int[360];
			cosineTable = new int[360];
			// 1073741824 is 2^30, cos 0 in 2.30 fixed point. 1073578287 is about cos 1 degree *
			// 2^30, and 2147156574 is about 2cos 1 degree * 2^30. Shifting right by 14 turns 2^30
			// into 65536, which is 1.0 in 16.16, so indices are degrees.
			long prev = 1073741824L;
			long cur = 1073578287L;
			cosineTable[0] = (int) (prev >> 14);
			cosineTable[1] = (int) (cur >> 14);
	
			for (int idx = 2; idx < 90; ++idx) {
				long next = (cur * 2147156574L >> 30) - prev;
				cosineTable[idx] = (int) (next >> 14);
				prev = cur;
				cur = next;
			}
	
			cosineTable[90] = 0;
	
			// Degrees 91..179 mirror 89..1 with the sign flipped, and 181..359 mirror 179..1.
			for (int idx = 89; idx > 0; --idx)
				cosineTable[idx + 90] = -cosineTable[90 - idx];
	
			cosineTable[180] = -65536;
	
			for (int idx = 179; idx > 0; --idx)
				cosineTable[idx + 180] = cosineTable[180 - idx];
	
			// cos(i + 270) equals sin(i), so sineTable[90] = cosineTable[0] = 65536.
			for (int idx = 359; idx >= 0; --idx)
				sineTable[idx] = cosineTable[(idx + 270) % 360];
		}
	
		// This is the index just past the end marker, where the next block starts.
		return end + 1;
	}
	
	private static boolean isZoomOpen() {
		return scenePhase == 1 && zoomDirection == 0 && exitCode == 2;
	}
	
	private static void layoutMenu() {
		listPanelWidth = 195;
		int rowY = 195;
		int colX = listPanelWidth;
		int pitch = measureText(1024, " ") + 17 + 14 + 17;
	
		do {
			loadObjectNames(rowY - pitch);
		} while ((rowY += measureText(1024, " ")) <= 233 && objectNames.length > 
		
				countObjectEntries(0) + countObjectEntries(1));
	
		int lastRowY = rowY - measureText(1024, " ");
	
		do {
			loadBankNames(colX - pitch);
		} while ((colX += measureText(1024, " ")) <= 233 && bankNames.length > 
		
				countBankEntries(0) + countBankEntries(1));
	
		int lastColX = colX - measureText(1024, " ");
		listPanelWidth = barPanel == 1
		              ? lastColX
		              : lastRowY;
		int headerH = menuItemHeight(10, 1024);
		int lineH = getFontHeight(1024);
		int gap;
		// A font taller than 17 gives no negative gap.
		if ((gap = 17 - getFontHeight(1024)) < 0)
			gap = 0;
	
		int totalH;
		// Content that fits in 148 still gets height 148. Taller content is capped at 297 -
		// bottomBarHeight - 18. With headerH 20, lineH 12, gap 5 and 10 entries, the total is 20 + 9
		// + 26 * 10 = 289, which is capped.
		if ((totalH = headerH + 9 + (lineH + gap + 9) * (
				barPanel == 1 ? bankNames.length : objectNames.length
		)) > 148) {
			listPanelHeight = totalH;
			int maxY = 297 - bottomBarHeight - 18;
			if (listPanelHeight > maxY)
				listPanelHeight = maxY;
		} else
			listPanelHeight = 148;
	}
	
	// Steps through the menu tabs until one that has entries is found; -1 if none has.
	private static int nextMenuFocus(int current, boolean preferFirst) {
		// This always ends. When both counts are zero, either the first check returns -1 or tab 0
		// returns 0, and otherwise the tab with entries is reached within three steps. preferFirst
		// cycles 0, 1, 2 and the opposite order cycles 0, 2, 1.
		while (true) {
			int leftCount = countBankEntries(1) + countBankEntries(0);
			int rightCount = countObjectEntries(0) + countObjectEntries(1);
			if (leftCount == 0 && rightCount == 0 && (!isCursorScene || attacking) && barPanel != 0)
				return -1;
	
			switch (current) {
				case 0 : {
					if (isCursorScene && !attacking || barPanel == 0)
						return 0;
	
					current = preferFirst
					          ? 1
					          : 2;
					break;
				}
				case 1 : {
					if (leftCount > 0)
						return 1;
	
					current = preferFirst
					          ? 2
					          : 0;
					break;
				}
				case 2 : {
					if (rightCount > 0)
						return 2;
	
					current = preferFirst
					          ? 0
					          : 1;
					break;
				}
				default :
					return -1;
			}
		}
	}
	
	private static boolean updateBottomBar() {
		// The timer stops growing once past 1650, so the itemBlinking branch fires at most once per run.
		if (barFocus != 6 && blinkTimer <= 1650 && (!autoPlaying)) {
			blinkTimer += frameDelta;
	
			if (itemBlinking && blinkTimer > 1650) {
				itemBlinking = false;
				blinkItem = -1;
				if (exitCode == 2)
					closeItemBar(true);
			}
		}
	
		// Each of the three fades moves by frameDelta toward 300 (direction 1) or 0 (any other
		// nonzero), is clamped there and then stops.
		if (itemBarSlideDir != 0)
			if (itemBarSlideDir == 1) {
				if ((itemBarSlide += frameDelta) >= 300) {
					itemBarSlideDir = 0;
					itemBarSlide = 300;
				}
			} else if ((itemBarSlide -= frameDelta) < 0) {
				itemBarSlideDir = 0;
				itemBarSlide = 0;
			}
	
		if (listSlideDir != 0)
			if (listSlideDir == 1) {
				if ((listSlide += frameDelta) >= 300) {
					listSlideDir = 0;
					listSlide = 300;
				}
			} else if ((listSlide -= frameDelta) < 0) {
				listSlideDir = 0;
				listSlide = 0;
			}
	
		if (infoSlideDir != 0)
			if (infoSlideDir == 1) {
				if ((infoSlide += frameDelta) >= 300) {
					infoSlideDir = 0;
					infoSlide = 300;
				}
			} else if ((infoSlide -= frameDelta) < 0) {
				infoSlideDir = 0;
				infoSlide = 0;
			}
	
		// Nothing below runs during a transition, including input.
		if (isFading()) {
			barBusy = true;
			return true;
		}
		int prevMenuState = barFocus;
	
		// While autoplaying, only a confirm in barFocus 3 gets through. Other requests are
		// dropped.
		if (autoPlaying && (
				!barPressPending || barFocus != 3)) {
			barFocus = prevMenuState;
			barFocused = prevMenuState != -1;
			barPressPending = false;
			return true;
		}
	
		if (heldItem != -1)
			closeInfoPanel();
	
		if (heldItem != -1) {
			int rawSpeed;
			int sumSpeed;
			int step;
			// Speed grows with moveHoldTime, capped at 25600. At frameDelta 50 the step is 12000
			// >> 12 = 2, and with the cap it is 37600 >> 12 = 9. It is never below 1.
			if ((step = ((sumSpeed = (rawSpeed = 240 * frameDelta) + (
					moveHoldTime << 6 > 25600
					? 25600
					: moveHoldTime << 6
			))) >> 12) < 1)
				step = 1;
	
			if (isKeyHeld(262160)) {
				cursorMovedByKey = true;
				// The cursor stays within 0..240 by 0..293. On board type 0 with exitCode 2,
				// pushing past an edge scrolls the camera the other way instead.
				if ((cursorPosX -= step) < 0) {
					cursorPosX = 0;
					if (exitCode == 2 && scenePhase == 0)
						sceneOffsetX += step;
				}
			} else if (isKeyHeld(262164)) {
				cursorMovedByKey = true;
				if ((cursorPosX += step) > 240) {
					cursorPosX = 240;
					if (exitCode == 2 && scenePhase == 0)
						sceneOffsetX -= step;
				}
			}
	
			if (isKeyHeld(262152)) {
				cursorMovedByKey = true;
				if ((cursorPosY -= step) < 0) {
					cursorPosY = 0;
					if (exitCode == 2 && scenePhase == 0)
						sceneOffsetY += step;
				}
			} else if (isKeyHeld(262156)) {
				cursorMovedByKey = true;
				if ((cursorPosY += step) > 293) {
					cursorPosY = 293;
					if (exitCode == 2 && scenePhase == 0)
						sceneOffsetY -= step;
				}
			}
	
			if ((isKeyHeld(262160) || isKeyHeld(262164) || isKeyHeld(262152) || isKeyHeld(
					262156)) && exitCode == 2 && scenePhase == 0)
				updateCamera(false);
		}
	
		int rawScroll;
		int scrollStep;
		// At frameDelta 50 this is 12000 >> 11 = 5.
		if ((scrollStep = (rawScroll = 240 * frameDelta) >> 11) < 1)
			scrollStep = 1;
	
		if (barPanel == 0)
			itemScroll = clampInt(itemScroll, 0, itemRowWidth - itemViewWidth);
	
		if (barPanel == 1 || barPanel == 2) {
			// Only one scroll key is taken per consumed cycle. actionConsumed blocks repeats until
			// it is cleared.
			if (!actionConsumed) {
				if (isKeyHeld(131072)) {
					listScroll -= scrollStep;
					actionConsumed = true;
				} else if (isKeyHeld(131074)) {
					listScroll += scrollStep;
					actionConsumed = true;
				}
			}
	
			listScroll = clampInt(listScroll, 0, listContentHeight - listViewHeight);
	
			if (barFocus == -1) {
				if (barPanel == 1)
					barFocus = 1;
				else
					barFocus = 2;
	
				barFocused = true;
			}
		}
	
		if ((barPanel == 0 && barFocus >= 9 || barFocus == 6) && infoScrollable == 1) {
			if (!actionConsumed) {
				if (isKeyHeld(131072)) {
					infoScroll -= scrollStep;
					actionConsumed = true;
				} else if (isKeyHeld(131074)) {
					infoScroll += scrollStep;
					actionConsumed = true;
				}
			}
	
			infoScroll = clampInt(infoScroll, 0, infoScrollMax);
		}
	
		if (barPressPending) {
			if (heldItem == -1 && barFocus != -1 && barFocus != 0)
				playSound(0, 128, 1);
	
			switch (barFocus) {
				case 6 : {
					closeInfoPanel();
					break;
				}
				case 3 : {
					if (barPanel == 0) {
						barFocus = 0;
						closeItemBar(!isCursorScene);
						break;
					}
	
					if (barPanel == 1) {
						barFocus = 1;
						closeListPanel();
						break;
					}
	
					if (barPanel == 2) {
						barFocus = 2;
						closeListPanel();
						break;
					}
	
					barFocused = false;
					barFocus = -1;
					pendingAction = -1;
	
					if (isZoomOpen()) {
						zoomDirection = -1;
						resetSelection();
					} else
						returnToMenu();
					break;
				}
				case 0 : {
					if (barPanel == 0)
						closeItemBar(!isCursorScene);
					else
						openItemBar();
					break;
				}
				case 1 : {
					if (barPanel == 1) {
						closeListPanel();
						break;
					}
	
					listSlideDir = 1;
					barPanel = 1;
					layoutMenu();
					listScroll = 0;
					listViewHeight = 1;
					listContentHeight = 1;
					bankCounterBlink = false;
					removeHitAreas(0, 499);
					break;
				}
				case 2 : {
					if (barPanel == 2) {
						closeListPanel();
						break;
					}
	
					listSlideDir = 1;
					barPanel = 2;
					layoutMenu();
					listScroll = 0;
					listViewHeight = 1;
					listContentHeight = 1;
					blocked = false;
					removeHitAreas(0, 499);
					break;
				}
				case 7 : {
					pendingItemScroll = -38;
					break;
				}
				case 8 : {
					pendingItemScroll = 38;
					break;
				}
				default : {
					// States 9..499 stand for items; the item index is barFocus - 9.
					if (9 <= barFocus && barFocus <= 499) {
						if (heldItem == -1) {
							heldItem = barFocus - 9;
							closeInfoPanel();
							int cell = getInventoryField(heldItem, 0);
							boolean scripted;
							switch (exitCode) {
								case 4 : {
									scripted = startScript(cell);
									break;
								}
								default :
									scripted = false;
							}
	
							if (!scripted) {
								cursorPosX = panelOriginX;
								cursorPosY = panelOriginY - 35;
								// Breaking here skips the clear below, so an item that did not
								// start a script stays held at its anchor.
								break;
							}
						} else {
							if (heldItem == -1 && barFocus == -1 && prevMenuState == -1) {
								closeInfoPanel();
								barFocus = -1;
								barFocused = false;
								break;
							}
							if (heldItem == -1)
								break;
	
							boolean handled = false;
							int consumed = 0;
							int target = hitAreaAt(cursorPosX, cursorPosY);
	
							if (9 <= target && target <= 499) {
								if (target != barFocus) {
									int cell = getInventoryField(heldItem, 0);
									int otherCell = getInventoryField(target - 9, 0);
									switch (exitCode) {
										case 2 : {
											activeScript = -1;
											int matched = 0;
											// A pair matches in either order. If several records
											// match, the last one sets activeScript.
											for (int pairIdx = 0; pairIdx < 4 * itemComboCount; pairIdx += 4) {
												if (cell == itemCombos[pairIdx]) {
													if (otherCell == itemCombos[pairIdx + 1]) {
														setInventoryState(cell, 0);
														setInventoryState(otherCell, 0);
														pendingGainItem = itemCombos[pairIdx + 2];
														closeItemBar(false);
														activeScript = itemCombos[pairIdx + 3];
														matched = 1;
													}
												} else if (cell == itemCombos[pairIdx + 1] && otherCell == itemCombos[pairIdx]) {
													setInventoryState(cell, 0);
													setInventoryState(otherCell, 0);
													pendingGainItem = itemCombos[pairIdx + 2];
													closeItemBar(false);
													activeScript = itemCombos[pairIdx + 3];
													matched = 1;
												}
											}
											if (activeScript == -1 && matched == 0 && failedComboScript != -1) {
												activeScript = failedComboScript;
												startSpeechScript(sceneScripts, scriptEntries[2 * activeScript]);
												attacking = true;
												commandStep = 0;
												playSound(13, 128, 1);
											}
											if (activeScript != -1) {
												startSpeechScript(sceneScripts, scriptEntries[2 * activeScript]);
												attacking = true;
												commandStep = 0;
												playSound(14, 128, 1);
											} else
												playSound(13, 128, 1);
											handled = true;
										}
									}
	
								}
							} else if (target == 7) {
								pendingItemScroll = -38;
								consumed = 1;
							} else if (target == 8) {
								pendingItemScroll = 38;
								consumed = 1;
							} else
								handled = useHeldItem(getInventoryField(heldItem, 0), cursorPosX, cursorPosY);
	
							// Targets 7 and 8 scroll without dropping the held item.
							if (consumed != 0)
								break;
	
							if (handled) {
								barFocus = -1;
								barFocused = false;
							} else
								openInfoPanel(infoItemId, infoItemGained);
						}
	
						// The held item is released after a drop, whether or not the drop was
						// handled.
						heldItem = -1;
					}
				}
			}
		}
	
		barPressPending = false;
		// Running stops only with no menu panel, no item held, state not 6 or 9+, and the game
		// either ended or not paused.
		barBusy = !(barPanel != 1 && barPanel != 2 && (barPanel != 0 || barFocus < 9) && barFocus != 
				6 && heldItem == -1 && (ended || !gameInProgress));
	
		// A pending action blocks scroll input on the next pass.
		if (barFocused)
			actionConsumed = true;
	
		return true;
	}


    /**
     * Returns the bar to menu mode 0. While an enemy acts, only the focus is dropped and nothing
     * else changes.
     */
    private static void openItemBar() {
        if (attacking) {
            barFocus = -1;
            barFocused = false;
            return;
        }
        if (hasItemBar && !isCursorScene) {
            barFocus = 0;
            barFocused = true;
        }
        // The sounds play only when coming from another mode.
        if (barPanel != 0) {
            playSound(0, 128, 1);
            playSound(23, 128, 1);
        }
        // If a dialog starts, the first item is not focused and its info panel stays closed.
        if (countInventoryItems(1) > 0) {
            autoPlaying = startDialog(0);
        }
        itemBarSlideDir = 1;
        barPanel = 0;
        itemScroll = 0;
        // A viewport and content of 1 give a scroll range of 0 until drawItemBar measures the row
        // again.
        itemViewWidth = 1;
        itemRowWidth = 1;
        heldItem = -1;
        landed = false;
        int firstItem;
        if ((firstItem = findNextMarked(-1, 1)) != -1 && !autoPlaying) {
            // focus the first item and open its info panel
            openInfoPanel(getInventoryField((barFocus = firstItem + 9) - 9, 0), false);
        }
        removeHitAreas(0, 499);
    }

    /**
     * The sound plays only when leaving mode 0. Passing true also drops the focus.
     */
    private static void closeItemBar(boolean dropFocus) {
        if (barPanel == 0) {
            playSound(22, 128, 1);
        }
        heldItem = -1;
        barPanel = -1;
        itemBarSlideDir = 2;
        if (dropFocus) {
            barFocus = -1;
            barFocused = false;
        }
        removeHitAreas(0, 499);
    }

    private static void closeListPanel() {
        listSlideDir = 2;
        barPanel = -1;
        removeHitAreas(0, 499);
    }

    private static void openInfoPanel(int chapterId, boolean checkWinStatus) {
        infoItemId = chapterId;
        infoItemGained = checkWinStatus;
        infoSlideDir = 1;
        int headerStringIndex = getInventoryField(findInventoryItem(chapterId), 2);
        int bodyStringIndex = getInventoryField(findInventoryItem(chapterId), 3);
        getFontHeight(1024);
        int titleWidth;
        // The title width is capped at the 240 px screen. Wrapping uses the larger of 195 and the
        // title width, minus 19 px of margin, e.g. a 210 px title wraps at 191.
        if ((titleWidth = menuItemWidth(10, 1024, labels[(infoItemGained ? 125 : 126) % STR_LIMIT])) > 240) {
            titleWidth = 240;
        }
        int wrapWidth = 195;
        if (titleWidth > 195) {
            wrapWidth = titleWidth;
        }
        wrapWidth -= 19;
        String headerText = labels[headerStringIndex % STR_LIMIT];
        // The old lines are released before rewrapping.
        clearStrings(infoHeaderLines);
        infoHeaderLines = null;
        infoHeaderLines = splitText(headerText, wrapWidth, 1024);
        String bodyText = labels[bodyStringIndex % STR_LIMIT];
        clearStrings(infoBodyLines);
        infoBodyLines = null;
        infoBodyLines = splitText(bodyText, wrapWidth, 1024);
        infoScroll = 0;
        infoScrollMax = 1;
        infoScrollable = 0;
        // On an ending map the bar closes from mode 0 and focus moves to id 6.
        if (infoItemGained) {
            if (barPanel == 0) {
                closeItemBar(true);
            }
            barFocus = 6;
            barFocused = true;
        }
        barBusy = true;
    }

    private static void closeInfoPanel() {
        infoSlideDir = 2;
        // Focus 6 is dropped only if the ending map still holds it.
        if (infoItemGained && barFocus == 6) {
            barFocus = -1;
            barFocused = false;
        }
        removeHitAreas(6, 6);
    }

    private static void selectItem(int id) {
        // Items whose field 1 is 0 cannot be selected.
        if (getInventoryField(findInventoryItem(id), 1) == 0) {
            return;
        }
        // Engine type 4 keeps the current mode and only moves the focus, unless a dialog changed
        // the background. Other types reset the bar first.
        if (exitCode != 4) {
            openItemBar();
        } else if (!autoPlaying) {
            barFocus = 9 + findInventoryItem(id);
        }
        // Restarts the blink phase.
        blinkTimer = 0;
        itemBlinking = true;
        blinkItem = findInventoryItem(id);
    }

    /**
     * Draws the bottom bar and registers its touch areas: menu button (id 0), scroll arrows (7, 8)
     * and one area per item with id item + 9. It also moves the scroll offset and the swap effect,
     * so state advances on every call.
     */
    private static void drawItemBar(int top, int slideY, int slideHeight) {
        if (!isCursorScene) {
            top += slideY;
        }
        int titleY = top + 9;
        int barWidth = getImageWidth(39);
        int iconWidth = getImageWidth(39);
        barWidth += 12;
        // The button is the image width plus 12 but at least twice the image width, e.g. a 30 px
        // image gives 42, raised to 60.
        if (barWidth < iconWidth << 1) {
            barWidth = iconWidth << 1;
        }
        removeHitAreas(0, 499);
        addHitArea(3, top, barWidth, 18, 0);
        drawStretched(6, 8, 3, top, barWidth, barFocus == 0 && !autoPlaying);
        drawSprite(barPanel == 0 ? 38 : 39, 3 + (barWidth >> 1), titleY, 3, 0);
        int actionIcon = 41;
        if (slideY <= slideHeight >> 1) {
            actionIcon = 18;
        }
        // Summon chapters always use icon 18, whatever the offset.
        if (isZoomOpen()) {
            actionIcon = 18;
        }
        drawStretched(25, 26, 218, 276, 19, barFocus == 3 & !isFading());
        drawSprite(actionIcon, 227, 285, 3, 0);
        int listX = 3 + (barWidth + 3);
        // Row width is the screen width minus the button, the 19 px action button and margins,
        // e.g. a 60 px button leaves 149.
        int listWidth = 240 - barWidth - 19 - 12;
        barItemCount = countInventoryItems(1);
        int itemWidth = getImageWidth(43);
        // Slots take itemWidth plus a 3 px gap, e.g. (149 - 3) / 38 = 3 slots of 35 px, capped at
        // the item count.
        if ((visibleSlots = (listWidth - 3) / (itemWidth + 3)) > barItemCount) {
            visibleSlots = barItemCount;
        }
        int clipX = 0;
        int clipWidth = 240;
        int extraSlots = 0;
        int itemX;
        if (barItemCount > visibleSlots) {
            // the list overflows: scroll arrows take room at both ends
            top = slideY + 258;
            if (itemScroll > 0) {
                addHitArea(listX, top, 15, 35, 7);
                drawArrow(listX + 7 - 7, top + 17 - 14, 15, 28, 0);
            }
            // The right arrow shows only while some content is still past the right edge.
            if (itemScroll < itemRowWidth - itemViewWidth) {
                int rightArrowX;
                addHitArea(rightArrowX = listX + listWidth - 15, top, 15, 35, 8);
                drawArrow(rightArrowX + 7 - 7, top + 17 - 14, 15, 28, 4);
            }
            listX += 18;
            // Each arrow takes 18 px, so the row loses 36 and the slot count is recomputed for the
            // narrower width.
            visibleSlots = ((listWidth -= 36) - 3) / (itemWidth + 3);
            extraSlots++;
            clipX = listX;
            clipWidth = listWidth;
            itemX = listX - itemScroll;
        } else {
            // Without overflow the row is centred, e.g. 3 slots of 35 with two gaps are 111 px
            // wide, so it starts 55 px left of centre.
            itemX = listX + (listWidth >> 1);
            if (visibleSlots > 0) {
                itemX -= visibleSlots * itemWidth + (visibleSlots - 1) * 3 >> 1;
            }
        }
        int total;
        if ((total = extraSlots + barItemCount) == 0) {
            drawScrollingText(1024, labels[135], 17, itemX - (listWidth >> 1) + 3, top + slideY, listWidth - 6, 16777215);
        }
        // From here itemWidth includes the gap, which is why the edge checks subtract 3 again.
        itemWidth += 3;
        int itemY = slideY + 276;
        int item = findNextMarked(-1, 1);
        itemViewWidth = listWidth;
        // Content width has no trailing gap: n * (w + 3) - 3, e.g. 5 slots of 35 give 187.
        itemRowWidth = barItemCount * itemWidth - 3;
        int scrollDelta = 0;
        int scrollStep;
        // Scroll speed scales with frame time, e.g. frameDelta 50 gives 12000 >> 11 = 5 px. It is
        // at least 1 px so scrolling never stalls.
        if ((scrollStep = 240 * frameDelta >> 11) < 1) {
            scrollStep = 1;
        }
        setClipRect(clipX, 0, clipWidth, 297);
        for (int i = 0; i < total; i++) {
            // keep the focused or highlighted item in view
            if (barFocus == item + 9 && heldItem == -1) {
                if (itemX < clipX) {
                    scrollDelta = -scrollStep;
                } else if (itemX + itemWidth - 3 > clipX + clipWidth) {
                    scrollDelta = scrollStep;
                }
            } else if (itemBlinking && blinkItem == item) {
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
                addHitArea(hitX, itemY - 17, itemX + 35 < clipX + clipWidth ? itemX + 35 - hitX : clipX + clipWidth - hitX, 35, item + 9);
            } else {
                removeHitAreas(item + 9, item + 9);
            }
            if (barFocus == item + 9) {
                panelOriginX = itemX + 17;
                panelOriginY = itemY;
            }
            if (itemBlinking && blinkItem == item) {
                // The highlighted item blinks: lit for 300 of every 600 time units.
                drawStretched(43, 44, itemX, itemY - 17, 35, blinkTimer % 600 < 300);
            } else if (pairHintStep >= 0) {
                int swapTarget;
                // The swap alternates targets: pairHintFirst on even steps, pairHintSecond on odd ones.
                if ((swapTarget = pairHintStep % 2 == 0 ? pairHintFirst : pairHintSecond) == item) {
                    if (itemX < clipX) {
                        scrollDelta = -(scrollStep << 1);
                    } else if (itemX + itemWidth - 3 > clipX + clipWidth) {
                        scrollDelta = scrollStep << 1;
                    }
                }
                boolean highlighted = barFocus == item + 9;
                if (swapTarget == item) {
                    highlighted = true;
                }
                drawStretched(43, 44, itemX, itemY - 17, 35, highlighted);
            } else {
                boolean highlighted = false;
                // While dragging, the slot under the pointer lights up, but only if the pointer is
                // also inside the visible row.
                if (heldItem != -1 && clipX <= cursorPosX && cursorPosX <= clipX + clipWidth && itemX <= cursorPosX && cursorPosX <= itemX + 35 && itemY - 17 <= cursorPosY
                        && cursorPosY <= itemY + 17) {
                    highlighted = true;
                } else if (heldItem == -1 && barFocus == item + 9) {
                    highlighted = true;
                }
                drawStretched(43, 44, itemX, itemY - 17, 35, highlighted);
            }
            // The dragged item's icon leaves its slot and is drawn at the pointer instead.
            if (heldItem != item && getInventoryField(item, 4) != -1) {
                drawSprite(getInventoryField(item, 4), itemX + 17, itemY, 3, 0);
            }
            if (pairHintStep >= 0 && !autoPlaying && (pairHintStep % 2 == 0 ? pairHintFirst : pairHintSecond) == item) {
                // move the spark effect towards the current swap target
                int rowY = itemY - 17 + (itemWidth >> 1);
                int targetX = itemX + (itemWidth >> 1);
                // hintSparkX holds 4 fraction bits (x * 16), and -1 means the effect has not
                // started yet. Y jumps straight to the target row.
                if (hintSparkX == -1) {
                    hintSparkX = targetX << 4;
                    hintSparkY = rowY;
                } else if (hintSparkY != rowY) {
                    hintSparkY = rowY;
                }
                int distance = targetX - (hintSparkX >> 4);
                int speed;
                // The speed is in 1/16 px and at least 1 so the effect always moves.
                if ((speed = 2 * frameDelta) == 0) {
                    speed = 1;
                }
                hintSparkX += distance > 0 ? speed : -speed;
                // On arrival the effect snaps to the target, the swap moves to its next step and
                // the direction flips.
                if (distance >= 0 && targetX - (hintSparkX >> 4) < 0 || distance <= 0 && targetX - (hintSparkX >> 4) > 15) {
                    hintSparkX = targetX << 4;
                    pairHintStep++;
                    playerSpeed = -playerSpeed;
                }
                // Steps 0 to 6 make seven legs between the two items. After the last one the swap
                // ends and the bar switches to the game-over panel.
                if (pairHintStep > 6) {
                    pairHintStep = -1;
                    clearGrid();
                    closeItemBar(true);
                } else {
                    int sparkX = hintSparkX >> 4;
                    int sparkY = hintSparkY;
                    for (int k = 0; k < 3; k++) {
                        // Particles form a ring of 150 entries of four ints (600 in all). The
                        // index wraps to 0 and new sparks overwrite the oldest.
                        int base = nextHintSpark << 2;
                        hintSparks[base] = nextRandom() % 100 < 50 ? 16777215 : 65535;
                        hintSparks[base + 1] = sparkX - 1 + nextRandom() % 2;
                        hintSparks[base + 2] = sparkY - 1 + nextRandom() % 2;
                        hintSparks[base + 3] = 256;
                        if (++nextHintSpark >= 150) {
                            nextHintSpark = 0;
                        }
                    }
                }
            }
            if ((item = findNextMarked(item, 1)) == -1) {
                break;
            }
            itemX += itemWidth;
        }
        // Particles are drawn only while a swap runs.
        if (pairHintStep >= 0) {
            graphics.setColor(16777215);
            // each particle: color, x, y, alpha
            for (int p = 0; p < 600; p += 4) {
                if (hintSparks[p + 3] > 0) {
                    graphics.setColor(hintSparks[p]);
                    graphics.fillArc(hintSparks[p + 1], hintSparks[p + 2], 4, 4, 0, 360);
                }
            }
        }
        setClipRect(0, 0, 240, 297);
        saveViewport();
        if (heldItem != -1 && cursorMovedByKey) {
            drawSprite(46, cursorPosX - 5, cursorPosY, 20, 0);
            drawSprite(getInventoryField(heldItem, 4), cursorPosX + 10 - 8, cursorPosY + 21 - 8, 20, 0);
        }
        if (scrollDelta == 0) {
            // let the remaining scroll momentum run out
            if (pendingItemScroll < 0) {
                scrollDelta = -scrollStep;
                // When the momentum crosses zero, the overshoot is taken off the last step, e.g.
                // momentum -3 with step 5 gives delta -3 and momentum 0.
                if ((pendingItemScroll += scrollStep) > 0) {
                    scrollDelta += pendingItemScroll;
                    pendingItemScroll = 0;
                }
            } else if (pendingItemScroll > 0) {
                scrollDelta = scrollStep;
                if ((pendingItemScroll -= scrollStep) < 0) {
                    scrollDelta += pendingItemScroll;
                    pendingItemScroll = 0;
                }
            }
        } else {
            // Any forced scroll in this frame cancels the leftover momentum.
            pendingItemScroll = 0;
        }
        itemScroll += scrollDelta;
    }

    private static void drawListPanel(int barTop, int progress, int duration) {
        int centerX = 120;
        int centerY = 297 - bottomBarHeight >> 1;
        int width = listPanelWidth;
        int height = listPanelHeight;
        boolean clueList;
        if (clueList = barPanel == 1) {
            listTitle = labels[133];
        } else if (barPanel == 2) {
            listTitle = labels[132];
        }
        int titleHeight = menuItemHeight(10, 1024);
        int titleWidth;
        // A title wider than the panel minus 16 px of padding widens the panel to fit. Titles of
        // 224 px or more get the full panel, at least 240 wide. E.g. a 200 px title widens the
        // panel to 216.
        if ((titleWidth = menuItemWidth(10, 1024, listTitle)) > width - 16) {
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
            centerX = panelOriginX + (120 - panelOriginX) * progress / duration;
            centerY = panelOriginY + (centerY - panelOriginY) * progress / duration;
        }
        int x = centerX - (width >> 1);
        int y = centerY - (height >> 1);
        drawTabbedPanel(10, x, y, width, height, titleWidth, titleHeight);
        int entryGroups = countBankEntries(1) + countBankEntries(0);
        int objectGroups = countObjectEntries(0) + countObjectEntries(1);
        // The text is drawn only once the panel is fully open.
        if (progress >= duration && (clueList || barPanel == 2)) {
            drawScrollingText(1024, listTitle, 17, x + width - titleWidth + 8, y + titleHeight - getFontHeight(1024), titleWidth - 16, 58878);
            int listY = y + titleHeight;
            int listHeight = height - titleHeight;
            listY += 9;
            listHeight -= 18;
            int iconX;
            int textX = (iconX = x + 7) + 17 + 7;
            int currentGroup = -1;
            int lineCount = (clueList ? bankNames : objectNames).length;
            int lineHeight = getFontHeight(1024);
            int groupGap;
            // The group gap is what remains of a 17 px row, never negative.
            if ((groupGap = 17 - getFontHeight(1024)) < 0) {
                groupGap = 0;
            }
            listViewHeight = listHeight;
            listContentHeight = lineCount * lineHeight;
            int groupCount = clueList ? entryGroups : objectGroups;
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
                fillTiled(45, barX, barY, 3, barHeight, 0);
                restoreViewport();
                int scrollRange;
                // A zero range would divide by zero, so the thumb then stays at the top.
                if ((scrollRange = listContentHeight - listViewHeight) != 0) {
                    barY += barHeight * listScroll / scrollRange;
                }
                barX++;
                drawSprite(24, barX, barY, 3, 0);
            }
            setClipRect(0, listY, 240, listHeight);
            int lineY = listY - listScroll;
            int line = 0;
            // Drawing stops after the first line below the view.
            for (; line < lineCount && lineY <= listY + listHeight; lineY += lineHeight, line++) {
                String text;
                if (clueList) {
                    text = bankNames[line];
                } else {
                    text = objectNames[line];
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
                        drawSprite(19, iconX, lineY, 20, 0);
                        int stateIcon;
                        if (clueList) {
                            stateIcon = readEntryField(group, 1) == 1 ? 20 : 21;
                        } else {
                            stateIcon = readObjectField(group, 1) == 1 ? 20 : 21;
                        }
                        // Only state 1 draws a mark, and icon 21 is never drawn.
                        if (stateIcon == 20) {
                            drawSprite(stateIcon, iconX + 8, lineY + 8, 3, 0);
                        }
                        lineY += groupGap >> 1;
                    }
                }
                if (!clueList) {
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

    private static void drawInfoPanel(int progress, int duration) {
        if (progress != 0 && infoItemId != -1) {
            int centerX = 120;
            int centerY = 297 - bottomBarHeight >> 1;
            String title = labels[(infoItemGained ? 125 : 126) % STR_LIMIT];
            int titleHeight = menuItemHeight(10, 1024);
            int titleWidth = menuItemWidth(10, 1024, title);
            int width = 195;
            int height = 148;
            int image = getInventoryField(findInventoryItem(infoItemId), 4);
            int lineHeight;
            int gap = lineHeight = getFontHeight(1024);
            int headerHeight = lineHeight * infoHeaderLines.length;
            int imageHeight = image != -1 ? getImageHeight(image) : 0;
            int bodyHeight = lineHeight * infoBodyLines.length;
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
            if (!infoItemGained) {
                centerX = panelOriginX + (120 - panelOriginX) * progress / 300;
                centerY = panelOriginY + (centerY - panelOriginY) * progress / 300;
            }
            int x = centerX - (scaledWidth >> 1);
            int frameY = centerY - (scaledHeight >> 1) - scaledTitleHeight;
            int frameHeight = scaledHeight + scaledTitleHeight;
            if (frameY < 0) {
                frameY = 0;
            }
            drawTabbedPanel(10, x, frameY, scaledWidth, frameHeight, scaledTitleWidth, scaledTitleHeight);
            int contentY = frameY + scaledTitleHeight;
            int contentHeight = frameHeight - scaledTitleHeight;
            if (progress == 300) {
                drawScrollingText(1024, title, 17, x + scaledWidth - scaledTitleWidth + 8, contentY - getFontHeight(1024), scaledTitleWidth - 16, 58878);
                if (totalHeight <= contentHeight) {
                    contentY += contentHeight - totalHeight >> 1;
                }
                int textX = x + (scaledWidth >> 1);
                // A full gap is used when everything fits, half a gap when the body scrolls.
                int lineY = contentY + (gap >> (totalHeight <= contentHeight ? 0 : 1));
                graphics.setColor(16777215);
                for (int k = 0; k < infoHeaderLines.length; k++) {
                    drawTextAligned(1024, infoHeaderLines[k], textX, lineY, 17);
                    lineY += lineHeight;
                }
                int imageY = lineY + gap;
                if (image != -1) {
                    // The 35 px slot frame is centred vertically on the image.
                    int imageFrameY = imageY + (imageHeight - 35 >> 1);
                    int imageFrameX = textX - 17;
                    drawStretched(43, 43, imageFrameX, imageFrameY, 35, false);
                    drawSprite(image, textX, imageY, 17, 0);
                }
                int bodyY = imageY + (imageHeight + gap);
                if (totalHeight > contentHeight) {
                    // the body text does not fit: add a scroll bar next to it
                    textX -= 7;
                    int maxLineWidth = 0;
                    for (int k = 0; k < infoBodyLines.length; k++) {
                        int lineWidth;
                        if ((lineWidth = measureText(1024, infoBodyLines[k])) > maxLineWidth) {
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
                    fillTiled(45, barX, barY, 3, barHeight, 0);
                    restoreViewport();
                    drawSprite(24, barX + 1, barY + infoScroll * barHeight / infoScrollMax, 3, 0);
                    if (infoScrollable == 0) {
                        infoScrollable = 1;
                    }
                    setClipRect(x, bodyY, scaledWidth, bodyViewHeight);
                }
                graphics.setColor(16777215);
                for (int k = 0; k < infoBodyLines.length; k++) {
                    // Lines move up by infoScroll, and the clip set above hides those outside the
                    // view.
                    drawTextAligned(1024, infoBodyLines[k], textX, bodyY - infoScroll, 17);
                    bodyY += lineHeight;
                }
                restoreViewport();
            }
        }
    }



    private static void drawCounterBar(
        int barTop,
        int slideY,
        int slideHeight
    ) {
        int midY = barTop + 9;
        int nextX = 3;
        int buttonWidth = getImageWidth(39);
        int iconWidth = getImageWidth(39);
        buttonWidth += 12;
        // The width is the larger of icon width + 12 and twice the icon width. For example, width
        // 10 gives 22.
        if (buttonWidth < iconWidth << 1) {buttonWidth = iconWidth << 1;}

        if (isCursorScene) {
            if (itemBarSlideDir == 0) {
                boolean sel = (barFocus == 0) && !autoPlaying;
                boolean active = (barPanel != 1) && (barPanel != 2)
                    && ((ended || !gameInProgress) & !isFading() & !autoPlaying);
                if (active) {addHitArea(3, barTop, buttonWidth, 18, 0);}
                else {sel = false;}
                drawStretched(6, 8, 3, barTop, buttonWidth, sel);
                drawSprite((barPanel == 0) ? 38 : 39, 3 + (buttonWidth >> 1), midY, 3, 0);
            }
            nextX = 3 + (buttonWidth + 3);
        }

        int wPar = getImageWidth(40);
        wPar += 6;
        int parGot = countBankEntries(1);
        int parLeft = countBankEntries(0);
        String strPar = "" + parGot + "/" + (parLeft + parGot);
        int tPar = measureText(1024, strPar);
        int boxPar = wPar + (tPar + 3);
        // the counter row sits lower by the difference of the two heights
        int rowY = barTop + (slideHeight - slideY);
        midY = rowY + 9;

        if (parGot + parLeft > 0) {
            boolean sel = (barFocus == 1) && !autoPlaying;
            boolean active = (barFocus != 6) && ((ended || !gameInProgress) & !isFading() & !autoPlaying);
            if (bankCounterBlink) {
                // Blinks 300 on and 300 off, and stops once blinkTimer passes 1650.
                if (blinkTimer % 600 < 300) {
                    sel = true;
                }
                if (blinkTimer > 1650) {
                    bankCounterBlink = false;
                }
            }
            if (autoPlaying && (actionIndex == 1)) {
                if (accumulatedMs % 600 < 300) {
                    sel = true;
                    active = true;
                } else {
                    sel = false;
                    active = false;
                }
            }
            // Records where the pointer points when this counter is the one selected.
            if (barPanel == 1) {panelOriginX = nextX + (boxPar >> 1); panelOriginY = midY;}
            if (active) {addHitArea(nextX, rowY, boxPar, 18, 1);}
            else {sel = false;}
            drawStretched(6, 8, nextX, rowY, boxPar, sel);
            drawSprite(40, nextX + (boxPar + tPar >> 1), midY, 3, 0);
            graphics.setColor(COLOR_NUMBER);
            drawTextAligned(1024, strPar, nextX + 3, midY - (getFontHeight(1024) >> 1), 20);
            nextX += boxPar + 3;
        }

        int hwLeft = countObjectEntries(0);
        int hwGot = countObjectEntries(1);
        String strHw = "" + hwGot + "/" + (hwGot + hwLeft);
        int wHw = getImageWidth(42);
        wHw += 6;
        int tHw = measureText(1024, strHw);
        int boxHw = wHw + (tHw + 3);

        if (hwGot + hwLeft > 0) {
            boolean sel = (barFocus == 2) && !autoPlaying;
            boolean active = (barFocus != 6) && ((ended || !gameInProgress) & !isFading() & !autoPlaying);
            if (autoPlaying && (actionIndex == 2)) {
                if (accumulatedMs % 600 < 300) {
                    sel = true;
                    active = true;
                } else {
                    sel = false;
                    active = false;
                }
            }
            if (barPanel == 2) {panelOriginX = nextX + (boxHw >> 1); panelOriginY = midY;}
            if (active) {addHitArea(nextX, rowY, boxHw, 18, 2);}
            else {sel = false;}
            drawStretched(6, 8, nextX, rowY, boxHw, sel);
            drawSprite(42, nextX + (boxHw + tHw >> 1), midY, 3, 0);
            graphics.setColor(COLOR_NUMBER);
            drawTextAligned(1024, strHw, nextX + 3, midY - (getFontHeight(1024) >> 1), 20);
        }

        // Returns before the arrow button, which is hidden while paused unless the pressed item's
        // kind is 2.
        if ((!ended && gameInProgress && (fireHeld && selectedItem >= 0 ? itemFlags[selectedItem] : 0) != 2)
                || (barPanel == 0) || (itemBarSlideDir != 0 && hasItemBar)) {
            return;
        }
        int actionIcon = 41;
        if ((barPanel == 1) || (barPanel == 2) || (barFocus == 6)) {actionIcon = 18;}
        if (isZoomOpen()) {actionIcon = 18;}
        // rowY minus the height difference is barTop, so the arrow sits one pixel above the panel top.
        int arrowY = rowY - (slideHeight - slideY);
        arrowY--;
        // The hit box is wider than the drawn frame to give a larger touch target.
        addHitArea(213, arrowY - 5, 28, 28, 3);
        drawStretched(25, 26, 218, arrowY, 19, (barFocus == 3 && !isFading()));
        drawSprite(actionIcon, 227, arrowY + 9, 3, 0);
    }


    // record layout: entry count, then per entry two bytes followed by three ints
    private static void saveInventory() {
        if (inventoryTable == null) {return;}
        int len = inventoryTable.length;
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            // This count is cells.length, five ints per entry, not the number of entries.
            dataOut.writeInt(len);
            for (int i = 0; i < len; i++) {
                // Columns 0 and 1 are written as single bytes and read back sign-extended, so they
                // round-trip only for -128..127.
                if ((i%5 <= 1)) dataOut.writeByte(inventoryTable[i]);
                else dataOut.writeInt(inventoryTable[i]);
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
        int valueCount;
        try {
            dataReader = wrapBytes(data);
            // A big-endian int. With too few bytes it is -1, and nothing is loaded.
            valueCount = (((dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4))
                ? -1
                : (dataReader.buffer[dataReader.position - 4] << 24)
                | ((dataReader.buffer[dataReader.position - 3] & 0xFF) << 16)
                | ((dataReader.buffer[dataReader.position - 2] & 0xFF) << 8)
                | (dataReader.buffer[dataReader.position - 1] & 0xFF));
            // This writes into the existing cells array, which must hold at least valueCount slots. An
            // overrun is caught, leaving the cells before it already overwritten.
            for (int i = 0; i < valueCount; i++) {
                inventoryTable[i] = (i%5 <= 1) ? (int)(((++dataReader.position > dataReader.limit && !canPeek(dataReader, 1)) ? -1 : dataReader.buffer[dataReader.position - 1])) : (((dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4)) ? -1 : (dataReader.buffer[dataReader.position - 4] << 24) | ((dataReader.buffer[dataReader.position - 3] & 0xFF) << 16) | ((dataReader.buffer[dataReader.position - 2] & 0xFF) << 8) | (dataReader.buffer[dataReader.position - 1] & 0xFF));
            }
            dataReader = closeReader(dataReader);
        }
        catch (Exception e) {
            return;
        }
    }

    private static int countInventoryItems(int state) {
        return countItemsOfType(inventoryTable, 5, state);
    }

    private static boolean setInventoryState(int item, int state) {
        boolean force = false;
        if (state == 1) {
            playSound(1, 128, 1);
            openInfoPanel(item, true);
            int[] table = inventoryTable;
            int index = findItemIndex(inventoryTable, 5, item);
            // a set bit 5 in the flags column refuses the change
            if ((table[index * 5 + 1] >> 5 & 1) != 0) {
                return false;
            }
            force = true;
        }
        return markItem(inventoryTable, 5, item, state, force);
    }

    private static int getInventoryField(int entry, int column) {
        return inventoryTable[5*entry+column];
    }

    private static int findInventoryItem(int itemId) {
        return findItemIndex(inventoryTable, 5, itemId);
    }

    private static int findNextMarked(int from, int excludeMask) {
        int pos = 5*(from+1);
        int count = inventoryTable.length / 5;
        for (int i = from + 1; i < count; pos += 5,i++) {
            // An entry counts as marked when the low five bits of column 1 equal 1. Returns -1
            // when none follows.
            if ((inventoryTable[pos + 1] & 31) == 1) {
                return i;
            }
        }
        return -1;
    }

    private static int findPrevMarked(int from, int excludeMask) {
        int pos = 5*(from-1);
        for (int i = from - 1; i >= 0; pos -= 5,i--) {
            if ((inventoryTable[pos + 1] & 31) == 1) {
                return i;
            }
        }
        return -1;
    }

    private static void addHitArea(
        int x,
        int y,
        int w,
        int h,
        int id
    ) {
        int i;
        for (i = 0; i < 16; i++) {
            // An existing id is updated in place. With all 16 slots taken, a new id is dropped.
            if (hitAreaIds[i] == id) {
                hitAreaX[i] = x; hitAreaY[i] = y; hitAreaWidth[i] = w; hitAreaHeight[i] = h;
                return;
            }
        }

        // take the first free slot, if any
        i = 0;
        while (hitAreaIds[i] != -1) {
            i++;
            if (i >= 16) return;
        }
        hitAreaX[i] = x; hitAreaY[i] = y; hitAreaWidth[i] = w; hitAreaHeight[i] = h; hitAreaIds[i] = id;
    }

    private static int hitAreaAt(
        int x,
        int y
    ) {
        int hitId;
        hitId = -1;
        for (int i = 0; i < 16; i++) {
            // Edges are inclusive, so a box reaches x + w and y + h.
            if ((hitAreaIds[i] != -1)
                    && (hitAreaX[i] <= x) && (hitAreaX[i] + hitAreaWidth[i] >= x)
                    && (hitAreaY[i] <= y) && (hitAreaY[i] + hitAreaHeight[i] >= y)) {
                // An id of 999 or below found first is kept. An id above 999 gives way to any
                // later hit.
                if ((hitId == -1) || (hitId > 999)) {
                    hitId = hitAreaIds[i];
                }
            }
        }
        return hitId;
    }

    private static void removeHitAreas(
        int start,
        int end
    ) {
        for (int i = 0; i < 16; i++) {
            if (((hitAreaIds[i]) >= start) && (hitAreaIds[i] <= end)) {
                hitAreaIds[i] = -1;
                continue;
            }
            // start -1 clears every slot.
            if (start == -1) {
                hitAreaIds[i] = -1;
            }
        }
    }

    private static boolean hasScriptOp(int nodeId) {
        // This has a side effect: nodeHeaderPos is left on the matching ETK_DYNL header, or at
        // nodeScript.length when none matches, and callers rely on it.
        nodeHeaderPos = 0;
        while (nodeHeaderPos < nodeScript.length) {
            // The low 8 bits of the word after the header hold the node id. The higher bits are
            // the per-step visit flags.
            if (nodeScript[nodeHeaderPos] == ETK_DYNL
                    && ((nodeScript[nodeHeaderPos + 1] & 255) == nodeId)) {
                return true;
            }
            nodeHeaderPos++;
        }
        return false;
    }

    private static void runScriptStep(int stepToken, int itemId) {
        boolean ranBefore;
        int stepDelta;
        boolean found;

        int k;
        found = false;

        k = nodeHeaderPos+2;
        do {
            if ((nodeScript[k] == stepToken)
                    && ((stepToken != ETK_RU) || (nodeScript[k + 2] == itemId))) {
                stepDelta = nodeScript[k + 1];
                // each step remembers in a bit of the header whether it has run before
                ranBefore = ((nodeScript[nodeHeaderPos + 1] & (1 << (8 + (stepToken - ETK_RD >> 1) + (itemId - -1)))) != 0);
                nodeScript[nodeHeaderPos + 1] |= 1 << (8 + (stepToken - ETK_RD >> 1) + (itemId - -1));
                if ((stepToken == ETK_RU) && (nodeScript[k + 3] != 0)) {
                    setInventoryState(itemId, 0);
                }

                // ETK_RU entries are four words (token, delta, item, flag) and the others are two
                // (token, delta). The animation data starts right after them.
                k += stepToken == ETK_RU ? 4 : 2;

                int prevIndex = currentNode;
                currentNode += stepDelta;
                // Clamp so the step never overshoots goalNode. For example, currentNode 3, stepDelta 4
                // and goalNode 5 give 7, which is cut back to 5.
                int direction = (goalNode > prevIndex) ? 1 : -1;
                if (currentNode * direction > goalNode * direction) {currentNode = goalNode;}
                // A step that moves away from goalNode costs one unit.
                if (stepDelta * direction < 0) {loseRatingPoint(1);}
                if (stepDelta != 0) {hintItem = -1;}
                parseSpeechScript(nodeScript, k, ranBefore ? 144 : -1, false, false, currentNode == goalNode);
                attacking = true;
                found = true;
                break;
            }
            // The scan relies on every node being closed by ETK_END. The first word is compared
            // before any end check.
            k++;
        } while (nodeScript[k] != ETK_END);

        // Node 100 is the fallback. A miss in a normal node retries in node 100. A miss in node
        // 100 with an item retries the current node with itemId = -1. A miss in node 100 with
        // itemId = -1 stops, which ends the recursion.
        boolean inFallbackNode = (nodeScript[nodeHeaderPos+1] & 255) == 100;
        boolean retried = false;
        if (!found & (!inFallbackNode || (itemId != -1))) {
            if (inFallbackNode && (itemId != -1)) {
                itemId = -1;
                retried = hasScriptOp(currentNode);
            } else {
                retried = (hasScriptOp(100));
            }
            if (retried) {runScriptStep(stepToken, itemId);}
        }

        // This also runs after a matched step. It moves meterTarget to the new node in 16.16
        // fixed point and puts nodeHeaderPos back on that node's header.
        if (!retried) {
            stepResolved = false;
            meterPos = meterTarget;
            meterFromNode = meterTarget >> 16;
            meterTarget = currentNode << 16;
            hasScriptOp(currentNode);
            if (shakeX >= 0) {
                shakeX = -1;
            }
        }
    }

    private static boolean startScript(int item) {
        if (!attacking) {
            runScriptStep(ETK_RU, item);
            // True when the step left the node unchanged, since meterFromNode was set to the old
            // target's integer part.
            nodeUnchanged = meterFromNode == meterTarget >> 16;
            return true;
        } else {
            return false;
        }
    }

    private static void saveTurnScene() {
        if (inventoryTable == null) {return;}
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);

            // Only the low 8 bits of each value are kept.
            dataOut.writeByte((byte) currentNode);
            dataOut.writeByte((byte) meterFromNode);
            dataOut.writeBoolean(introFinished);
            for (int i = 0; i <= 1; i++) {
                dataOut.writeByte((byte) speakerIds[i]);
                dataOut.writeByte((byte) colorB[i]);
            }

            // Only the header flag words are stored, in nodeScript order, so they match only the
            // same nodeScript layout.
            for (int i = 0; i < nodeScript.length; i++) {
                if (nodeScript[i] == ETK_DYNL) {
                    dataOut.writeInt(nodeScript[i+1]);
                }
            }
        }
        catch (Exception e) {}
        byte[] data = byteBuffer.toByteArray();
        byteBuffer = null;
        dataOut = null;

        writeRecord(RINT, data);
    }

    private static boolean updateTurnScene() {
        if (itemBarWasOpen && (barPanel != 0) && !attacking) {
            // Leaving barPanel 0 while idle turns a negative cooldown positive, so the turn
            // countdown resumes.
            shakeX = absolute(shakeX);
        }
        itemBarWasOpen = barPanel == 0;

        if (shakeX != 0) {
            if (shakeX > 0) {
                if (!autoPlaying && !attacking && !isShifting() && (barPanel != 0)) {
                    // The first tick from TURN_TIME takes only 1, and later ticks take frameDelta.
                    // It stops at 0.
                    shakeX -= (shakeX == TURN_TIME) ? 1 : frameDelta;
                    if (shakeX < 0) {
                        shakeX = 0;
                    }
                }
            } else {
                shakeX -= frameDelta;
                // A negative cooldown keeps running down but never goes below -TURN_TIME.
                if (shakeX < -TURN_TIME) {shakeX = -TURN_TIME;}
            }
        }
        if (attacking && !stepResolved) {
            stepResolved = !isRightSide();
            if (stepResolved) {
                // True when the step ended farther from goalNode than the meter's previous
                // position.
                boolean movedAway = absolute(goalNode - currentNode) > absolute(goalNode - (meterPos >> 16));
                if (meterTarget != meterPos) {
                    playSound(movedAway ? 13 : 14, 128, 1);
                }
                if (movedAway) {signalPenalty(1);}
                if (currentNode == goalNode) {checkObjectTrigger(0, 1);}
            }
        }

        if ((progressPanelTimer != 0) && introFinished && !autoPlaying) {
                if (progressPanelTimer < 0) {
                    progressPanelTimer -= frameDelta;
                } else if (!isShifting()) {
                    progressPanelTimer -= frameDelta;
                    if (progressPanelTimer < 0) {progressPanelTimer = 0;}
                }
        }
        if (meterPos == goalNode << 16 && progressPanelTimer == 0) {
            progressPanelTimer = -1;
        }
        // camera positions are 16.16 fixed point
        if (stepResolved && (meterPos != meterTarget)) {
            int direction = (meterTarget > meterPos) ? 1 : -1;
            // frameDelta << 6 per frame in 16.16 fixed point, so a frameDelta of 1024 moves one
            // whole unit.
            meterPos += (frameDelta << 6) * direction;
            if (meterPos * direction > meterTarget * direction) {meterPos = meterTarget;}
        }
        if (attacking) {
            if (!updateScript()) {
                introFinished = true;
                meterFromNode = currentNode;
                // On reaching the target this returns false and attacking stays true.
                if (currentNode == goalNode) {return false;}
                attacking = false;
                if (nodeUnchanged) {
                    nodeUnchanged = false;
                    openItemBar();
                    itemBarWasOpen = true;
                } else {
                    shakeX = TURN_TIME;
                }
            }
        } else {
            if (updateShift()) return true;
            if (autoPlaying) {
                if (!updateDialog()) {
                    autoPlaying = false;
                }
                return true;
            }
            // Hint: when no move in this node heads toward goalNode, hintItem counts down from
            // -1 and past -10000 picks an ETK_RU item that does.
            if (flagBytes[7] == 1 && hintItem < 0) {
                int k;
                int direction = (goalNode > currentNode) ? 1 : -1;
                k = nodeHeaderPos + 2;
                boolean movesCloser = false;
                do {
                    switch (nodeScript[k]) {
                        case ETK_RD:
                        case ETK_RD2:
                        case ETK_SHIFT1:
                            movesCloser = direction * nodeScript[k + 1] > 0;
                            break;
                        default:
                            break;
                    }
                    k++;
                } while (!movesCloser && (nodeScript[k] != ETK_END));

                if (!movesCloser) {
                    hintItem -= frameDelta;
                    if (hintItem < -10000) {
                        hintItem = -1;
                        int savedHeaderPos = nodeHeaderPos;
                        for (int i = 0; i < 2; i++) {
                            k = nodeHeaderPos + 2;
                            do {
                                if ((nodeScript[k] == ETK_RU)
                                        && (direction * nodeScript[k + 1] > 0)) {
                                    hintItem = nodeScript[k + 2];
                                }
                                k++;
                            } while ((hintItem == -1) && (nodeScript[k] != ETK_END));
                            // The first pass may retry in node 100. hasScriptOp moves nodeHeaderPos,
                            // so it is restored afterwards.
                            if (i == 0 && hintItem == -1 && hasScriptOp(100)) {continue;}
                            break;
                        }
                        nodeHeaderPos = savedHeaderPos;
                        if (flagBytes[8] < 1) {
                            flagBytes[8]++;
                            if (flagBytes[8] >= 1) {autoPlaying = startDialog(14);}
                        }
                        if (!autoPlaying && itemBarWasOpen) {
                            selectItem(hintItem);
                        }
                    }
                }
            }
            if (shakeX != 0) {
                return true;
            }
            if (turnButtonPressed) {
                turnButtonPressed = false;
                if (turnButton != -1) {
                    playSound(0, 128, 1);
                    // turnButton 0..3 maps to ETK_RD, ETK_RD2, ETK_SHIFT1 and ETK_RU, which are
                    // two apart.
                    int act = ETK_RD + (turnButton << 1);
                    if (act == ETK_RU) {
                        shakeX = -1;
                        openItemBar();
                        itemBarWasOpen = true;
                        if (flagBytes[7] == 1 && hintItem >= 0) {
                            selectItem(hintItem);
                        }
                        if (!autoPlaying && countInventoryItems(1) > 0) {autoPlaying = startDialog(15);}
                    }
                    else {
                        runScriptStep(act, -1);
                    }
                }
            }
        }
        return true;
    }


    private static void drawTurnScene() {
                
                // Layer 1 is painted before layer 0. While the view is shifting, only the layers
                // are drawn.
                if (!attacking) {
                        drawPortrait(1, false);
                        drawPortrait(0, false);
                        if (isShifting()) {
                                return;
                        }
                }
                else {
                        paintScript();
                        
                        // Resets the clip to the full 240 by 297 screen after the transition.
                        setClipRect(0, 0, 240, 297);
                }
                
                if (introFinished) {
                        if ((!isShifting()) || (speakerIds[2] != -1 || speakerIds[3] != -1)) {
                                
                                int boxTextWidth;
                                int index = goalNode > 2 ? 146 : 147;
                                int w = measureText(1024, labels[index % STR_LIMIT]);
                                int h = getFontHeight(1024);
                                if (w > 208) {
                                        w = 208;
                                }
                                if (w < 80) {
                                        boxTextWidth = 80;
                                }
                                else {
                                        boxTextWidth = w;
                                }
                                // Centres a box of the clamped width plus 32. For example, text 50
                                // wide is widened to 80, giving x = (240 - 112) >> 1 = 64.
                                int x = 240 - (boxTextWidth + 32) >> 1;
                                int boxH = h + 16 + 12;
                                // distance the panel travels while sliding in or out
                                int slide = boxH + 4;
                                int panelY = 4;
                                // Between -1500 and 0 the panel rests at y 4. Outside that range
                                // it slides up in proportion. For example, slide 40 with
                                // progressPanelTimer 150 or -1650 gives 4 - 40 * 150 / 300 = -16.
                                if (progressPanelTimer > 0 || progressPanelTimer < -1500) {
                                        panelY = 4 - slide * (absolute(progressPanelTimer) - (progressPanelTimer > 0 ? 0 : 1500)) / 300;
                                }
                                // The panel is drawn only while some part of it remains below the
                                // top edge.
                                if ((panelY = applyModifiers(panelY, slide, -slide, false, 11)) > -slide) {
                                        drawPanel(5 << 1, x, panelY, boxTextWidth + 32, boxH);
                                        int rowY = panelY + 4;
                                        drawScrollingText(1024, labels[index % STR_LIMIT], 17, 240 - w >> 1, rowY, w, 58878);
                                        rowY += h + 4;
                                        // Maps meterPos between 65536 and progressMax onto 80 pixels,
                                        // so halfway along gives 40.
                                        int fillWidth = 80 * (meterPos - 65536) / (progressMax - 65536);
                                        graphics.setColor(16777215);
                                        graphics.drawRect(80, rowY, 79, 15);
                                        graphics.setColor(138066);
                                        ++rowY;
                                        graphics.fillRect(81, rowY, 78, 14);
                                        // The fill blinks while moving toward a different target
                                        // with stepResolved set, visible for half of every 300 counts.
                                        if (meterPos == meterTarget || !stepResolved || accumulatedMs % 300 < 150) {
                                                setClipRect(81, rowY, fillWidth - 2, 16);
                                                fillHorizontalGradient(81, rowY, fillWidth - 2, 14, 9485332, 13697281, 26);
                                        }
                                        // Restores the full-screen clip after the bar's clipped
                                        // gradient.
                                        setClipRect(0, 0, 240, 297);
                                }}
                        
                }
                if (absolute(shakeX) < 300) {
                        int dxGap = 9;
                        int dyGap = 9;
                        String[] buttons = new String[] { labels[138 % STR_LIMIT], labels[139 % STR_LIMIT], labels[140 % STR_LIMIT], labels[141 % STR_LIMIT] };
                        int maxBtnWidth = 0;
                        for (int i = 0; i < 4; ++i) {
                                int btnWidth;
                                if ((btnWidth = measureText(1024, buttons[i])) > maxBtnWidth) {
                                        maxBtnWidth = btnWidth;
                                }
                        }
                        maxBtnWidth += 2 * 9;
                        int msgHeight = menuItemHeight(10, 1024);
                        int msgWidth = menuItemWidth(10, 1024, labels[145]);
                        buttonsStacked = false;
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
                                        buttonsStacked = true;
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
                        if (buttonsStacked) {
                                boxHeight = msgHeight + dyGap * 6 + 76;
                        }
                        else {
                                boxHeight = msgHeight + 16 + (dyGap << 1) + 38;
                        }
                        // The box is anchored 4 pixels above the area reserved by
                        // bottomBarHeight.
                        int panelY = 297 - bottomBarHeight - boxHeight - 4;
                        int endY = 297 - panelY;
                        int y;
                        // At cooldown 0 the box sits at panelY. At |cooldown| 300 it would reach 297,
                        // the bottom edge. For example, panelY 200, endY 97 and cooldown 150 give 248
                        // before applyModifiers.
                        if ((y = applyModifiers(panelY + endY * absolute(shakeX) / 300, endY, 297, true, 11)) < 297) {
                                drawTabbedPanel(10, x, y, boxWidth, boxHeight, msgWidth, msgHeight);
                                drawScrollingText(1024, labels[145], 17, x - msgWidth + 2 * 4 + boxWidth, y + msgHeight - getFontHeight(1024), msgWidth - 16, 58878);
                                y += msgHeight;
                                if (buttonsStacked) {
                                        y += dyGap * 3 >> 1;
                                }
                                else {
                                        y += (dyGap + 16 >> 1) + 2;
                                }
                                int buttonsX = x + (boxWidth - (buttonsStacked ? maxBtnWidth : 2 * maxBtnWidth + dxGap) >> 1);
                                // Buttons are highlighted only when no loop, transition, cooldown
                                // or auto-play is active.
                                boolean buttonsActive = !barBusy && !isFading() && shakeX == 0 && !autoPlaying;
                                for (int i = 0; i < 4; ++i) {
                                        // In the grid, odd buttons take the right column and the
                                        // row is i >> 1. Stacked buttons use one row each. Every
                                        // row is 19 plus dyGap tall.
                                        int buttonX = buttonsX + (((i & 1) == 1 && !buttonsStacked) ? maxBtnWidth + dxGap : 0);
                                        int rowY = y + (dyGap + 19) * (i >> (buttonsStacked ? 0 : 1));
                                        // Besides the focused button, button 3 blinks for half of
                                        // every 600 counts when flagBytes[7] is 1 and hintItem
                                        // is non-negative.
                                        boolean lit = ((!barFocused & turnButton == i)
                                                || i == 3 && flagBytes[7] == 1 && hintItem >= 0 && accumulatedMs % 600 < 300);
                                        drawStretched(0, 1 << 1, buttonX, rowY, maxBtnWidth, buttonsActive & lit);
                                        graphics.setColor((buttonsActive & lit) ? 16777215 : 11367);
                                        drawScrollingText(buttonsActive & lit ? 1024 : 0, buttons[i],
                                                17, buttonX + dxGap, rowY + (19 - getFontHeight(1024) >> 1), maxBtnWidth - 2 * dxGap, buttonsActive & lit ? 16777215 : 11367);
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
                String[] textLines = splitText(((frameCounter3 == 1) ? labels[(65535 + getCatalogValue(episodeNo, 0)) % STR_LIMIT] : "") + (exitCode == 4 ? ("" + ((frameCounter3 == 1) ? "\n\n" : "") + labels[(goalNode > 2 ? 142 : 143) % STR_LIMIT]) : ""), 237, 1024);
                int revealedChars = 0;
                for (int i = 0; i < textLines.length; i++) {
                    revealedChars += textLines[i].length();
                }
                // number of characters revealed so far
                revealedChars = revealTimer * revealedChars / 1750;
                // Centres the block vertically on the 297-pixel screen. The shift applies to the
                // whole difference, because subtraction binds tighter than >>.
                int y = 297 - getFontHeight(1024) * textLines.length >> 1;
                // Stops at the first line with nothing left to reveal. visibleChars is capped so a
                // partly revealed line is cut mid-way.
                for (int i = 0, charsBefore = 0, visibleChars; i < textLines.length && (visibleChars = revealedChars - charsBefore) > 0; i++) {
                        int l = textLines[i].length();
                        if (visibleChars > l) {
                                visibleChars = l;
                        }
                        graphics.setColor(16777215);
                        drawTextAligned(1024, textLines[i].substring(0, visibleChars), 120, y, 17);
                        charsBefore += l;
                        y += getFontHeight(1024);
                }
                clearStrings(textLines);
        }

        private static void loadChoiceScene() {
                
                byte[] recordBytes;
                BufferBase input;
                int i;
                // Without a saved record the current state is left untouched.
                if ((recordBytes = readRecord("nciMat")) == null) {
                        return;
                }
                // Animation and selection state is cleared before parsing, so stale values never
                // survive a load.
                for (i = 0; i < 4; ++i) {
                        speakerIds[i] = -1;
                }
                for (i = 0; i < 2; ++i) {
                        slideTimers[i] = 0;
                }
                eventAnimArmed = attacking = false;
                try {
                        input = wrapBytes(recordBytes);
                        dataReader = input;
                        // one byte, then five big-endian ints, then one byte
                        pageIndex = ++input.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : (int) dataReader.buffer[dataReader.position - 1];
                        prevMainImage = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : (dataReader.buffer[dataReader.position - 4] & 0xff) << 24
                                        | (dataReader.buffer[dataReader.position - 3] & 0xff) << 16 | (dataReader.buffer[dataReader.position - 2] & 0xff) << 8
                                        | (dataReader.buffer[dataReader.position - 1] & 0xff);
                        prevAnswerImage = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : (dataReader.buffer[dataReader.position - 4] & 0xff) << 24
                                        | (dataReader.buffer[dataReader.position - 3] & 0xff) << 16 | (dataReader.buffer[dataReader.position - 2] & 0xff) << 8
                                        | (dataReader.buffer[dataReader.position - 1] & 0xff);
                        noticeLabel = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : (dataReader.buffer[dataReader.position - 4] & 0xff) << 24
                                        | (dataReader.buffer[dataReader.position - 3] & 0xff) << 16 | (dataReader.buffer[dataReader.position - 2] & 0xff) << 8
                                        | (dataReader.buffer[dataReader.position - 1] & 0xff);
                        fadeColor = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : (dataReader.buffer[dataReader.position - 4] & 0xff) << 24
                                        | (dataReader.buffer[dataReader.position - 3] & 0xff) << 16 | (dataReader.buffer[dataReader.position - 2] & 0xff) << 8
                                        | (dataReader.buffer[dataReader.position - 1] & 0xff);
                        pageMode = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : (dataReader.buffer[dataReader.position - 4] & 0xff) << 24
                                        | (dataReader.buffer[dataReader.position - 3] & 0xff) << 16 | (dataReader.buffer[dataReader.position - 2] & 0xff) << 8
                                        | (dataReader.buffer[dataReader.position - 1] & 0xff);
                        pagesDone = ++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : (int) dataReader.buffer[dataReader.position - 1];
                        dataReader = closeReader(dataReader);
                } catch (Exception e) {
                }
                // Passing through state -2 makes state 1 rebuild the page with slideAmount 700 and
                // skip the pre- and post-item animations. Setting state to -1 afterwards stops
                // changeState(oldState) from returning early because of whatever state the first
                // call left behind.
                if (choiceLayout != 3) {
                        int oldState = fadeColor;
                        if (pageIndex >= pageTotal) {
                                correctAnim = 0;
                        }
                        fadeColor = -2;
                        changeState(1);
                        fadeColor = -1;
                        changeState(oldState);
                        openMessage();
                }
        }

        private static void changeState(int newState) {
                
                // prevChoiceState is overwritten before the equality test, so after a repeated call
                // prevChoiceState equals state.
                prevChoiceState = fadeColor;
                fadeColor = newState;
                if (newState == prevChoiceState) {
                        return;
                }
                switch (fadeColor) {
                    case 1: {
                        
                        int i;
                        if (prevChoiceState < 0) {
                                slideAmount = 700;
                        }
                        baseY = 99;
                        // Past the last page, state 5 takes over. It only calls back into state 1
                        // while pages remain, so the two cases cannot bounce forever.
                        if (pageIndex >= pageTotal) {
                                changeState(5);
                                return;
                        }
                        int p1 = pageOrder[pageIndex];
                        int p2 = -1;
                        int nextPageStart = 0;
                        if (pageIndex + 1 < pageTotal) {
                                p2 = pageOrder[pageIndex + 1];
                        }
                        pageStartPos = 0;
                        int p4 = 0;
                        extraLines = 0;
                        // The p1-th -16777142 marker gives the page start and the p2-th gives the
                        // next page start. When there is no next page, p2 stays -1 and
                        // nextPageStart stays 0.
                        for (i = 0; i < choiceDataLength; ++i) {
                                if (choiceData[i] == -16777142) {
                                        if (p4 == p1) {
                                                pageStartPos = i;
                                        }
                                        if (p4 == p2) {
                                                nextPageStart = i;
                                        }
                                        ++p4;
                                }
                        }
                        softKeyLeft = stripScroll = stripRequested = recordStart = recordEnd = 0;
                        stripGap = 2;
                        i = pageStartPos;
                        // Scans to the page's -16777141 terminator, keeping the last block-start
                        // and block-end markers seen before it.
                        while (i < choiceDataLength) {
                                if (choiceData[i] == -16777140) {
                                        recordStart = i;
                                }
                                if (choiceData[i] == -16777139) {
                                        recordEnd = i;
                                }
                                if (choiceData[i] == -16777141) {
                                        break;
                                }
                                ++i;
                        }
                        int timerMarker = -1;
                        int altItemMarker = -1;
                        if (lastItemReserved) {
                                timerMarker = choiceData[recordStart + 3];
                                altItemMarker = choiceData[recordStart + 4];
                        }
                        int nextMarker = choiceData[pageStartPos + 1];
                        int altMarker = choiceData[pageStartPos + 2];
                        noticeLabel = choiceData[pageStartPos + 3];
                        correctAnim = wrongAnim = lastCorrectAnim = lastWrongAnim = -1;
                        // Converts marker ordinals from the page header into token indices by
                        // counting -16777212 markers. Any ordinal that is not found leaves its
                        // index at -1.
                        for (i = p4 = 0; i < choiceDataLength; ++i) {
                                if (choiceData[i] == -16777212) {
                                        if (p4 == nextMarker) {
                                                correctAnim = i;
                                        }
                                        if (p4 == altMarker) {
                                                wrongAnim = i;
                                        }
                                        if (timerMarker >= 0 && timerMarker == p4) {
                                                lastCorrectAnim = i;
                                        }
                                        if (altItemMarker >= 0 && altItemMarker == p4) {
                                                lastWrongAnim = i;
                                        }
                                        ++p4;
                                }
                        }
                        // Entry animations play only on a fresh entry. Reloading through state -2
                        // skips them. The pre-item animation belongs to the first page and the
                        // post-item animation to later pages.
                        if (firstPageAnim > 0 && pageIndex == 0 && prevChoiceState != -2) {
                                startSpeechScript(choiceData, firstPageAnim);
                                eventAnimArmed = true;
                                attacking = true;
                        }
                        else if (pageEntryAnim > 0 && pageIndex > 0 && prevChoiceState != -2) {
                                if (correctAnim > 0) {
                                        parseSpeechScript(choiceData, pageEntryAnim, -1, false, false, true);
                                }
                                else {
                                        startSpeechScript(choiceData, pageEntryAnim);
                                }
                                eventAnimArmed = true;
                                attacking = true;
                        }
                        p1 = p2 = 0;
                        for (i = recordStart + 6; i < choiceDataLength && choiceData[i] != -16777139; i += recordStride) {
                                int image;
                                if ((image = choiceData[i]) >= 0) {
                                        if (getImageWidth(image) > p1) {
                                                p1 = getImageWidth(image);
                                        }
                                        if (getImageHeight(image) > p2) {
                                                p2 = getImageHeight(image);
                                        }
                                }
                        }
                        // Six header tokens precede the records. For example, recordStart 10,
                        // recordEnd 28 and recordStride 3 give (28 - 10 - 6) / 3 = 4 items.
                        stripItemCount = (recordEnd - recordStart - 6) / recordStride;
                        pageMode = choiceData[recordStart + 1];
                        targetLabel = choiceData[recordStart + 5];
                        int slotCount;
                        // A slot count of 0 means one slot per item, and a negative count is taken
                        // by its magnitude.
                        if ((slotCount = choiceData[recordStart + 2]) == 0) {
                                slotCount = stripItemCount;
                        }
                        if (slotCount < 0) {
                                slotCount = -slotCount;
                        }
                        // From here on, recordStart points at the first record instead of the
                        // header.
                        recordStart += 6;
                        stripImages = null;
                        slotOverlays = null;
                        slotKinds = null;
                        stripImages = new int[slotCount];
                        slotOverlays = new int[slotCount];
                        slotKinds = new int[slotCount];
                        for (int s = 0; s < slotCount; ++s) {
                                stripImages[s] = -1;
                                slotKinds[s] = -1;
                                slotOverlays[s] = -1;
                        }
                        if (pageMode == 0 && choiceLayout != 3) {
                                int s = 0;
                                for (p4 = recordStart; p4 < choiceDataLength && choiceData[p4] != -16777139 && recordStride != 0; p4 += recordStride) {
                                        s = (p4 - recordStart) / recordStride;
                                        stripImages[s] = choiceData[p4];
                                        slotKinds[s] = choiceData[p4 + 1];
                                        slotOverlays[s] = -1;
                                }
                        }
                        if ((pageMode == 1 || pageMode == 2 || pageMode == 3 || pageMode == 4) && choiceLayout != 3) {
                                // fill the slots with randomly picked, not yet used entries
                                int s = 0;
                                int typedCandidate = -1;
                                int[] used = new int[stripItemCount];
                                for (int u = 0; u < 0 + stripItemCount; ++u) {
                                        used[u] = 0;
                                }
                                // This loop ends only after slotCount entries have been accepted.
                                // It rejects entries already used and entries whose non-negative
                                // type already sits in a slot, so the block must offer that many
                                // distinct candidates.
                                while (s < slotCount) {
                                        int candidate;
                                        if (!lastItemReserved) {
                                                candidate = nextRandom() % stripItemCount;
                                        }
                                        else {
                                                // In randomized mode the last item is held back from
                                                // the random draw. The final slot is then forced to
                                                // that item, except in mode 4.
                                                candidate = nextRandom() % (stripItemCount - 1);
                                                if ((s == slotCount - 1) && pageMode != 4) {
                                                        candidate = stripItemCount - 1;
                                                }
                                                // Mode 4 works on record pairs, so the pick is
                                                // rounded down to an even index and slotOverlays takes
                                                // the partner record's id.
                                                if (pageMode == 4 && (candidate & 1) != 0) {
                                                        --candidate;
                                                }
                                        }
                                        int id = choiceData[recordStart + candidate * recordStride];
                                        int type;
                                        if ((type = choiceData[recordStart + candidate * recordStride + 1]) >= 0) {
                                                typedCandidate = candidate;
                                        }
                                        boolean typeTaken = false;
                                        if (used[candidate] != 1) {
                                                for (int j = 0; j < slotCount; ++j) {
                                                        if (slotKinds[j] == type && type >= 0) {
                                                                typeTaken = true;
                                                        }
                                                }
                                                if (!typeTaken) {
                                                        stripImages[s] = id;
                                                        slotKinds[s] = type;
                                                        if (pageMode == 4) {
                                                                slotOverlays[s] = choiceData[recordStart + (candidate + 1) * recordStride];
                                                        }
                                                        used[candidate] = 1;
                                                        ++s;
                                                }
                                        }
                                }
                                // If no accepted entry had a non-negative type, every typed item
                                // is placed directly. With more than two slots, slot 0 is avoided:
                                // with 4 slots, 1 + r % 3 gives slots 1 to 3.
                                if (typedCandidate < 0) {
                                        for (int p = 0; p < stripItemCount; ++p) {
                                                int id = choiceData[recordStart + p * recordStride];
                                                int type;
                                                if ((type = choiceData[recordStart + p * recordStride + 1]) >= 0) {
                                                        int slot = nextRandom() % slotCount;
                                                        if (slotCount > 2) {
                                                                slot = nextRandom() % (slotCount - 1);
                                                                ++slot;
                                                        }
                                                        stripImages[slot] = id;
                                                        slotKinds[slot] = type;
                                                }
                                        }
                                }
                        }
                        // The previous centre icon and start marker are kept before this page
                        // overwrites them.
                        prevMainImage = mainImage;
                        prevAnswerImage = answerImage;
                        // The end token and two following tokens are skipped. pageCaption is the
                        // token at recordEnd + 2, and the hotspot records begin at recordEnd + 3,
                        // ending at -16777137.
                        p2 = recordEnd;
                        ++p2;
                        pageCaption = choiceData[p2 + 1];
                        ++p2;
                        if (choiceLayout == 2) {
                                captionLabel = pageCaption;
                        }
                        ++p2;
                        // Picks a random id from 0 to the largest id in the list. When some items
                        // got no slot, it picks again until the chosen entry's type is present
                        // among the slot subtypes.
                        if (targetPickMode == 0 && answerKind == -1) {
                                int retry = 1;
                                while (retry > 0 && retry < 100) {
                                        int maxId = 0;
                                        for (int k = p2; k < choiceDataLength && choiceData[k] != -16777137; k += recordStride) {
                                                int value;
                                                if ((value = choiceData[k + 2]) > maxId) {
                                                        maxId = value;
                                                }
                                        }
                                        int pick = nextRandom() % (maxId + 1);
                                        retry = 0;
                                        pickedTarget = pick;
                                        if (stripItemCount != slotCount) {
                                                int pickedType = -1;
                                                for (int k = p2; k < choiceDataLength && choiceData[k] != -16777137; k += recordStride) {
                                                        if (choiceData[k + 2] == pickedTarget) {
                                                                pickedType = choiceData[k + 1];
                                                        }
                                                }
                                                retry = 1;
                                                for (int j = 0; j < slotCount; ++j) {
                                                        if (slotKinds[j] == pickedType) {
                                                                retry = 0;
                                                        }
                                                }
                                        }
                                }
                        }
                        if (stripItemCount > slotCount) {
                                stripItemCount = slotCount;
                        }
                        // Variant 1 takes the last listed cell whose low five state bits equal 1.
                        // If no cell qualifies, pickedTarget stays -1.
                        if (targetPickMode == 1) {
                                pickedTarget = -1;
                                for (int k = p2; k < choiceDataLength && choiceData[k] != -16777137; k += recordStride) {
                                        int cellId;
                                        if ((cellId = choiceData[k + 2]) >= 0) {
                                                int idx = findInventoryItem(cellId);
                                                int cellState = -1;
                                                if (idx >= 0) {
                                                        cellState = getInventoryField(idx, 1) & 31;
                                                }
                                                if (cellState == 1) {
                                                        pickedTarget = cellId;
                                                }
                                        }
                                }
                        }
                        // In mode 4 the hotspot records come in pairs, and the first token of the
                        // partner record gives mainOverlay.
                        int step = pageMode == 4 ? recordStride << 1 : recordStride;
                        for (int p = p2; p < choiceDataLength && choiceData[p] != -16777137; p += step) {
                                if (choiceData[p + 2] == pickedTarget) {
                                        mainImage = choiceData[p];
                                        answerKind = choiceData[p + 1];
                                        if (pageMode == 4) {
                                                mainOverlay = choiceData[p + recordStride];
                                        }
                                }
                        }
                        // answerImage becomes the id of the last block record whose type matches
                        // answerKind.
                        for (i = recordStart; i < choiceDataLength && choiceData[i] != -16777139; i += recordStride) {
                                if (choiceData[i + 1] == answerKind) {
                                        answerImage = choiceData[i];
                                }
                        }
                        if (stripItemCount > slotCount) {
                                stripItemCount = slotCount;
                        }
                        // Mode 3 reads mainOverlay from the next page's lists. After each -16777138
                        // marker it skips two tokens and matches records against pickedTarget.
                        if (pageMode == 3 && nextPageStart > 0 && nextPageStart < choiceDataLength) {
                                for (int p = nextPageStart; p < choiceDataLength; ++p) {
                                        if (choiceData[p] == -16777138) {
                                                p += 2;
                                                for (int q = p; q != -16777137 && choiceData[q] != -16777137; q += recordStride) {
                                                        if (choiceData[q + 2] == pickedTarget) {
                                                                mainOverlay = choiceData[q];
                                                        }
                                                }
                                        }
                                }
                        }
                        measureItems();
                        return;
                    }

                    case 2: {
                        
                        int i = -1;
                        switch (choiceLayout) {
                            case 1:
                                
                                i = lastItemReserved ? 10 : 6;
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
                        headerHeight = -1;
                        stripTargetScroll = -1;
                        // Coming straight from state 1, only the text lines are reloaded. Any
                        // other source relays the items out.
                        if (prevChoiceState == 1) {
                                openMessage();
                                return;
                        }
                        measureItems();
                        return;
                    }

                    case 3: {
                        
                        int total = countObjectEntries(0) + countObjectEntries(1);
                        // The object trigger fires only for pages inside both the choice count and
                        // the number of object entries.
                        if (pageIndex < pageTotal && pageIndex < total && isComplete) {
                                checkObjectTrigger(0 + pageIndex, 1);
                        }
                        if (choiceLayout == 3 || !isComplete) {
                                if (choiceLayout != 3) {
                                        pagesDone = pageIndex + 1;
                                }
                                timeoutMs = 400;
                                // Progress counts completed pages. The next-page animation starts
                                // only once that count reaches pagesNeeded.
                                if (pagesDone >= pagesNeeded && correctAnim >= 0) {
                                        if (finalAnim > 0 || pageEntryAnim > 0) {
                                                parseSpeechScript(choiceData, correctAnim, -1, false, true, false);
                                        }
                                        else {
                                                startSpeechScript(choiceData, correctAnim);
                                        }
                                        eventAnimArmed = true;
                                }
                                checkObjectTrigger(0, pagesDone >= pagesNeeded ? 1 : 0);
                        }
                        if (choiceLayout != 3) {
                                timeoutMs = 400;
                                timeoutMs = 400;
                                int animOffset;
                                // In randomized mode, focusing the last item swaps in the timer
                                // animation in place of the next-page one.
                                if (lastItemReserved && headerHeight == stripItemCount - 1) {
                                        animOffset = lastCorrectAnim;
                                }
                                else {
                                        animOffset = correctAnim;
                                }
                                if (animOffset > 0) {
                                        if (finalAnim <= 0 || pageIndex < pageTotal - 1) {
                                                if (pageEntryAnim > 0) {
                                                        parseSpeechScript(choiceData, animOffset, -1, false, true, false);
                                                }
                                                else {
                                                        startSpeechScript(choiceData, animOffset);
                                                }
                                        }
                                        else {
                                                parseSpeechScript(choiceData, animOffset, -1, false, true, false);
                                        }
                                        eventAnimArmed = true;
                                }
                        }
                        slideAmount = 1;
                        return;
                    }

                    case 4: {
                        
                        int animOffset;
                        timeoutMs = 400;
                        // As in state 3, the last item in randomized mode uses its own alternate
                        // animation.
                        if (lastItemReserved && headerHeight == stripItemCount - 1) {
                                animOffset = lastWrongAnim;
                        }
                        else {
                                animOffset = wrongAnim;
                        }
                        if (animOffset > 0) {
                                startSpeechScript(choiceData, animOffset);
                                eventAnimArmed = true;
                        }
                        loseRatingPoint(1);
                        return;
                    }

                    case 5:
                        
                        // pageIndex increments even past the end, so later checks against
                        // pageTotal see the last page as finished.
                        if (++pageIndex >= pageTotal) {
                                if (finalAnim > 0) {
                                        if (correctAnim > 0) {
                                                parseSpeechScript(choiceData, finalAnim, -1, false, false, true);
                                        }
                                        else {
                                                startSpeechScript(choiceData, finalAnim);
                                        }
                                        attacking = true;
                                        eventAnimArmed = true;
                                }
                        }
                        else {
                                changeState(1);
                        }
                        if (pageIndex >= pageTotal && choiceLayout != 3) {
                                slideAmount = 1;
                        }
                        break;

                    default:
                        break;
                }
        }


    // Computes the total and maximum sizes of the menu items for the current layout.
    private static void measureItems() {
        // Layouts 1 and 3 show all items in one row. Other layouts scroll through them and track
        // stripScrollMax.
        stripWidth = 0;
        stripMaxWidth = 0;
        stripMaxHeight = 0;
        if (choiceLayout != 1 && choiceLayout != 3) {
            stripFits = 0;
            stripTargetItem = 0;
            for (int i = 0; i < stripItemCount; i++) {
                int image;
                if ((image = stripImages[i]) != -1) {
                    // Holds the summed widths before the last item that has an image. The gaps are
                    // added after the loop.
                    stripScrollMax = stripWidth;
                    stripWidth += getImageWidth(image);
                    int width = getImageWidth(image);
                    int height = getImageHeight(image);
                    if (width > stripMaxWidth) {
                        stripMaxWidth = width;
                    }
                    if (height > stripMaxHeight) {
                        stripMaxHeight = height;
                    }
                }
            }
            stripWidth += (stripItemCount - 1) * stripGap;
            stripScrollMax += (stripItemCount - 1) * stripGap;
            return;
        }
        for (int i = 0; i < stripItemCount; i++) {
            int image;
            if ((image = stripImages[i]) != -1) {
                stripWidth += getImageWidth(image);
                int width = getImageWidth(image);
                int height = getImageHeight(image);
                if (width > stripMaxWidth) {
                    stripMaxWidth = width;
                }
                if (height > stripMaxHeight) {
                    stripMaxHeight = height;
                }
            }
        }
        // Adds one sixth of headroom, so a tallest item of 48 gives a row height of 56.
        stripMaxHeight += stripMaxHeight / 6;
        // 0 means the row plus its gaps is wider than 240 and must scroll; 1 means it fits and is
        // centred. A 300-pixel row gives 0 and a 200-pixel row gives 1.
        stripFits = 240 / (stripWidth + (stripItemCount - 1) * stripGap);
        stripWidth += (stripItemCount - 1) * stripGap;
        baseY = 99;
    }

    // Arms (true) or disarms (false) the page's event animation. Disarming also stops it if it is
    // already running, as every other place that clears eventAnimArmed clears attacking with it.
    private static void setOverlay(boolean on) {
        eventAnimArmed = on;
        if (!on) {
            attacking = false;
        }
    }

    private static void openMessage() {
        String text = labels[noticeLabel % STR_LIMIT];
        clearStrings(noticeLines);
        noticeLines = null;
        // Wraps to 192 pixels in font 1024. The widest wrapped line sets the message panel width.
        noticeLines = splitText(text, 192, 1024);
        maxTextWidth = 0;
        for (int i = 0; i < noticeLines.length; i++) {
            int width;
            maxTextWidth = (width = measureText(1024, noticeLines[i])) > maxTextWidth ? width : maxTextWidth;
        }
        switch (fadeColor) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // State 2 keeps the overlay; states 1 and 3 to 5 switch it off when it is enabled.
                if (fadeColor != 2 && eventAnimArmed) {
                    setOverlay(false);
                }
                stripScroll = 0;
                softKeyLeft = 0;
                noticePageTimer = 0;
                labelPadding = 1;
                if (1 < 1) {
                    labelPadding = 1;
                }
                // Items are remeasured because a new message resets the scroll position and
                // timers.
                measureItems();
                break;
            default:
                break;
        }
    }

    private static boolean updateChoiceScene() {
        // The transition advances first, and autoPlaying stays set until updateDialog
        // returns false.
        if (autoPlaying) {
            autoPlaying = updateDialog();
        }
        switch (fadeColor) {
            case 1:
            case 2:
                // -1 means not measured yet, so items are measured on first use.
                if (stripFits == -1) {
                    measureItems();
                }
                if (fadeColor == 1) {
                    if (attacking && !autoPlaying) {
                        if (!updateScript()) {
                            attacking = false;
                            eventAnimArmed = false;
                        }
                    } else {
                        // State 1 moves to 2 unless an overlay is running with no transition.
                        changeState(2);
                    }
                    if (stripFits == 1) {
                        stripX = 240 - stripWidth >> 1;
                    }
                    break;
                }
                // In state 2 the slide counts back down and is clamped at zero, since one
                // frameDelta can overshoot.
                if (slideAmount > 0 && !autoPlaying) {
                    slideAmount -= frameDelta;
                }
                if (slideAmount < 0) {
                    slideAmount = 0;
                }
                if (choiceLayout != 1 && choiceLayout != 3) {
                    if (stripItemCount > 1) {
                        if (stripScroll > stripScrollMax) {
                            stripScroll = stripScrollMax;
                        }
                        stripX = -stripScroll;
                    }
                    int moveBack = 0;
                    int moveForward = 0;
                    int confirm = 0;
                    // A new request is ignored while an animated scroll is running, so steps never
                    // stack.
                    if (stripRequested != stripSelected && stripTargetScroll == -1) {
                        if (stripRequested > stripSelected) {
                            moveForward = 1;
                        } else {
                            moveBack = 1;
                        }
                        stripSelected = stripRequested;
                    }
                    if (stripSelected != -1 && confirmPressed) {
                        confirm = 1;
                        confirmPressed = false;
                    }
                    // Finds the last item whose left edge is strictly before stripScroll, i.e.
                    // the one partly scrolled off the left.
                    if (moveBack != 0) {
                        int index = 0;
                        int offset = 0;
                        for (int i = 0; i < stripItemCount; i++) {
                            int image;
                            if ((image = stripImages[i]) != -1) {
                                if (offset < stripScroll) {
                                    index = i;
                                }
                                offset = offset + getImageWidth(image) + stripGap;
                            }
                        }
                        stripTargetItem = index;
                        if (index < 0) {
                            stripTargetItem = 0;
                        }
                        animStart = currentTime;
                    }
                    // Finds the last item starting at or before stripScroll, then moves one past
                    // it. The result is clamped to the final slot.
                    if (moveForward != 0) {
                        int index = 0;
                        int offset = 0;
                        for (int i = 0; i < stripItemCount; i++) {
                            int image;
                            if ((image = stripImages[i]) != -1) {
                                if (offset <= stripScroll) {
                                    index = i;
                                }
                                offset = offset + getImageWidth(image) + stripGap;
                            }
                        }
                        index++;
                        stripTargetItem = index;
                        if (index >= stripItemCount) {
                            stripTargetItem = stripItemCount - 1;
                        }
                        animStart = currentTime;
                    }
                    if (confirm != 0) {
                        int chosen;
                        if (confirmPressed) {
                            chosen = stripSelected;
                        } else {
                            chosen = stripTargetItem;
                        }
                        int remaining = stripTargetScroll - stripScroll;
                        // no choice while the list is still scrolling
                        if (stripTargetScroll != -1 && remaining != 0) {
                            chosen = -1;
                        }
                        // An out-of-range or blocked choice does nothing. A value equal to
                        // answerKind leads to state 3, any other to state 4.
                        if (chosen >= 0 && chosen < stripItemCount) {
                            int value;
                            if ((value = slotKinds[chosen]) == answerKind) {
                                changeState(3);
                            } else {
                                changeState(4);
                            }
                        }
                    }
                    // The target offset is the left edge of stripTargetItem: the widths plus gaps of
                    // every imaged item before it. stripScrollFrom fixes where the animation starts
                    // from.
                    if ((moveBack != 0 || moveForward != 0) && stripTargetItem >= 0 && stripTargetItem < stripItemCount) {
                        stripTargetScroll = 0;
                        for (int i = 0; i < stripTargetItem; i++) {
                            int image;
                            if ((image = stripImages[i]) != -1) {
                                stripTargetScroll = stripTargetScroll + getImageWidth(image) + stripGap;
                            }
                        }
                        stripScrollFrom = stripScroll;
                    }
                    if (stripTargetScroll >= 0) {
                        int distance;
                        if (absolute(distance = stripTargetScroll - stripScroll) != 0) {
                            int elapsed;
                            int scaled;
                            // Linear scroll: step grows by 600/1024 per time unit. After 200 units
                            // it is 120000 >> 10 = 117 pixels. It is clamped below so the offset
                            // never passes stripTargetScroll.
                            int step = (scaled = (elapsed = currentTime - animStart) * 600) >> 10;
                            if (distance > 0) {
                                if ((stripScroll = stripScrollFrom + step) > stripTargetScroll) {
                                    stripScroll = stripTargetScroll;
                                }
                                break;
                            }
                            if ((stripScroll = stripScrollFrom - step) < stripTargetScroll) {
                                stripScroll = stripTargetScroll;
                            }
                            break;
                        }
                        // Setting -1 marks the scroll as finished. Only then does a new
                        // stripRequested get taken.
                        stripTargetScroll = -1;
                    }
                    break;
                }
                if (choiceLayout != 3) {
                    if (stripFits == 0) {
                        stripX = -stripScroll;
                    } else {
                        stripX = 240 - stripWidth >> 1;
                    }
                }
                if (stripRequested != stripSelected) {
                    int index = stripRequested;
                    int found = 0;
                    // skip empty slots in the direction of movement
                    while (index < stripItemCount && index >= 0 && found == 0) {
                        if (stripImages[index] < 0) {
                            if ((index += stripRequested - stripSelected > 0 ? 1 : -1) >= 0 && index < stripItemCount) {
                                continue;
                            }
                            index = stripSelected;
                            continue;
                        }
                        found = 1;
                    }
                    stripRequested = index;
                    if (choiceLayout != 3) {
                        stripSelected = stripRequested;
                        if (stripFits == 0) {
                            // The visible window spans x 31 to 209, the same as the clip set while
                            // drawing. shift brings the selected item fully inside it. An item at
                            // x 200 with width 20 gets shift 13, which includes 2 pixels of margin
                            // on the right.
                            int x = stripX;
                            int shift = 0;
                            x += 31;
                            for (int i = 0; i < stripItemCount; i++) {
                                int image;
                                if ((image = stripImages[i]) != -1) {
                                    int width = getImageWidth(image);
                                    if (i == stripRequested) {
                                        if (x + width > 209) {
                                            shift = x + width - 209 + 2;
                                        }
                                        if (x < 31) {
                                            shift = -(31 - x);
                                        }
                                    }
                                    x += stripGap + getImageWidth(image);
                                }
                            }
                            stripScroll += shift;
                        }
                    }
                }
                // In layout 3 a press is consumed but causes no state change.
                if (stripSelected != -1 && confirmPressed && stripSelected == stripRequested) {
                    if (choiceLayout != 3) {
                        changeState(slotKinds[stripSelected] == answerKind ? 3 : 4);
                    }
                    confirmPressed = false;
                }
                // Select is cleared every frame, so a press not used in this frame is dropped.
                confirmPressed = false;
                break;
            case 3:
            case 4:
                {
                    // Outcome 3 leads to 5 and outcome 4 back to 2. Layout 3 returns to 2 until
                    // pagesDone reaches pagesNeeded.
                    int nextState = fadeColor == 3 ? 5 : 2;
                    if (choiceLayout == 3 && pagesDone < pagesNeeded) {
                        nextState = 2;
                    }
                    // A negative timer marks the first frame of the outcome: the sound plays once,
                    // and state 4 also triggers feedback.
                    if (timeoutMs < 0) {
                        timeoutMs = 0;
                        if (eventAnimArmed) {
                            attacking = true;
                        }
                        if (fadeColor == 4) {
                            signalPenalty(1);
                            playSound(0, 128, 1);
                        } else {
                            playSound(16, 128, 1);
                        }
                    }
                    if (timeoutMs > 0) {
                        timeoutMs -= frameDelta;
                        attacking = false;
                        // A countdown that lands exactly on zero is set to -1, which re-arms the
                        // block above on the next frame.
                        if (timeoutMs == 0) {
                            timeoutMs--;
                        }
                    }
                    if (timeoutMs == 0 && fadeColor == 3 && (!eventAnimArmed && !attacking || pageIndex == pageTotal - 1)) {
                        // slideAmount only advances if it is already above zero, and it is
                        // capped at 700. The state changes once it reaches 700 with no overlay.
                        if (slideAmount > 0 && !autoPlaying && (slideAmount += frameDelta) > 700) {
                            slideAmount = 700;
                        }
                        if (slideAmount == 700 && !attacking) {
                            changeState(nextState);
                        }
                    }
                    if (attacking && !autoPlaying && !updateScript()) {
                        attacking = false;
                        eventAnimArmed = false;
                        changeState(nextState);
                    }
                    if (stripFits == 1) {
                        stripX = 240 - stripWidth >> 1;
                    }
                    break;
                }
            case 5:
                if (attacking) {
                    if (updateScript()) {
                        return true;
                    }
                    attacking = false;
                }
                // The only path that returns false is the state 5 slide reaching 700.
                if (slideAmount > 0 && (slideAmount += frameDelta) > 700) {
                    slideAmount = 700;
                    return false;
                }
                return true;
            default:
                break;
        }
        // Lines scroll one per 2200 time units, and the timer wraps after extraLines + 1 periods.
        // With 2 hidden lines it resets at 6600, showing first lines 0, 1 and 2.
        if (extraLines > 0 && !autoPlaying && (noticePageTimer += frameDelta) >= (extraLines + 1) * 2200) {
            noticePageTimer = 0;
        }
        confirmPressed = false;
        return true;
    }

    // The row background spans the whole width, so the clip is opened to the full area first.
    private static void prepareMenuDraw() {
        setClipRect(0, 0, 240, 297);
    }

    private static void drawChoiceScene() {
        // Fixed-point slide: (slideAmount << 10) / 700 is the fraction done in 1024ths. With
        // slideAmount 350 and stripWidth 200, that gives 512 * 200 >> 10 = 100, so the row is
        // drawn 100 pixels to the left.
        int slide = -((slideAmount << 10) / 700 * stripWidth >> 10);
        if (fadeColor == 3) {
            // In state 3 the row slides the other way, far enough to clear 240 plus any width
            // beyond 240. On the last page it stays in place.
            int overflow = stripWidth > 240 ? stripWidth - 240 : 0;
            slide = (slideAmount << 10) / 700 * (240 + overflow) >> 10;
            if (pageIndex == pageTotal - 1) {
                slide = 0;
            }
        }
        switch (fadeColor) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (choiceLayout == 1 || choiceLayout == 3) {
                    // Nothing is drawn for a non-positive layout size.
                    if (recordStart <= 0 || recordEnd <= 0) {
                        break;
                    }
                    stripRowY = baseY;
                    prepareMenuDraw();
                    int rowHeight = stripMaxHeight;
                    if (choiceLayout != 3) {
                        graphics.setColor(4341053);
                        graphics.fillRect(0, stripRowY + slide, 240, rowHeight);
                        graphics.setColor(2105376);
                        graphics.drawRect(0, stripRowY + slide, 239, rowHeight - 1);
                    }
                    touchStartY = 0;
                    int x = stripX;
                    stripRowY = baseY;
                    if (stripFits == 0) {
                        // Scrolling rows are clipped to x 31 through 209, and drawing starts at
                        // 31.
                        setClipRect(31, 0, 178, 297);
                        x += 31;
                    }
                    for (int i = 0; i < stripItemCount; i++) {
                        int image;
                        if ((image = stripImages[i]) != -1) {
                            int width = getImageWidth(image);
                            // Stops once an item would start past the visible window.
                            if (stripFits == 0 && x >= 209) {
                                break;
                            }
                            int hidden = 0;
                            if (headerHeight == i && choiceLayout != 3 || stripSelected == i && choiceLayout == 3) {
                                int phase;
                                // Hidden for the second half of each 200-unit cycle, so the item
                                // blinks. A negative timeoutMs gives a non-positive remainder and
                                // never hides it.
                                hidden = (phase = timeoutMs % 200) > 100 ? 1 : 0;
                            }
                            // Centres each item vertically within the row height.
                            int top = stripMaxHeight - getImageHeight(image) >> 1;
                            if (stripSelected == i && cursorShown) {
                                if (stripFits == 0) {
                                    // The clip is widened by the spacing on both sides so the
                                    // cursor panel around an edge item is not cut off.
                                    setClipRect(31 - stripGap, 0, 178 + (stripGap << 1), 297);
                                }
                                if (choiceLayout != 3) {
                                    drawPanel(10, x - stripGap, stripRowY + stripGap + slide, getImageWidth(image) + (stripGap << 1), stripMaxHeight - (stripGap << 1));
                                }
                                if (stripFits == 0) {
                                    setClipRect(31, 0, 178, 297);
                                }
                            }
                            // Items lying entirely left of x 0 are skipped.
                            if (x + width < 0) {
                                hidden = 1;
                            }
                            if (hidden == 0) {
                                if (pageMode == 2 && prevAnswerImage != -1) {
                                    drawSprite(prevAnswerImage, x, stripRowY + top + slide, 20, 0);
                                }
                                drawSprite(image, x, stripRowY + top + slide, 20, 0);
                            }
                            x += stripGap + width;
                        }
                    }
                    // Resets the clip to the full 240 by 297 area before arrows and the main image
                    // are drawn.
                    setClipRect(0, 0, 240, 297);
                    if ((stripFits == 0 || choiceLayout == 3) && slideAmount == 0) {
                        int arrowY = stripMaxHeight - 28 >> 1;
                        if (stripScroll != 0 && choiceLayout != 3 || choiceLayout == 3) {
                            drawArrow(8, stripRowY + arrowY, 15, 28, 0);
                        }
                        int visibleEnd;
                        // 240 - 30 - 32 leaves 178 visible pixels. The right arrow shows while
                        // content extends past stripScroll + 178. Layout 3 always shows both
                        // arrows.
                        if ((visibleEnd = stripScroll + 240 - 30 - 32) < stripWidth && choiceLayout != 3 || choiceLayout == 3) {
                            drawArrow(217, stripRowY + arrowY, 15, 28, 4);
                        }
                    }
                    // Centres the main image between the bottom of the row and y 297, moving
                    // opposite to the row slide.
                    int mainY = stripRowY + stripMaxHeight + (297 - (stripRowY + stripMaxHeight) >> 1) - slide;
                    if (choiceLayout != 3) {
                        if (pageMode == 2 && prevMainImage != -1) {
                            drawSprite(prevMainImage, 120, mainY, 3, 0);
                        }
                        drawSprite(mainImage, 120, mainY, 3, 0);
                        if (pageMode == 3 && mainOverlay != -1) {
                            drawSprite(mainOverlay, 120, mainY, 3, 0);
                        }
                    }
                } else {
                    int targetImage = 0;
                    int targetTextId = 0;
                    if (stripTargetItem >= 0 && stripTargetItem < stripItemCount) {
                        targetImage = stripImages[stripTargetItem];
                        targetTextId = targetLabel;
                    }
                    int leftX = 60;
                    int rightX = 180;
                    graphics.setColor(16777215);
                    int frameImage = -1;
                    if (1 < headerTargets.length) {
                        frameImage = headerTargets[1];
                    }
                    int mainWidth;
                    // Circle size is 1.5 times the larger image side. A 40 by 30 image gives 60.
                    int diameter = (mainWidth = getImageWidth(mainImage)) + (mainWidth >> 1);
                    int mainHeight;
                    int diameterY;
                    if ((diameterY = (mainHeight = getImageHeight(mainImage)) + (mainHeight >> 1)) > diameter) {
                        diameter = diameterY;
                    } else {
                        diameterY = diameter;
                    }
                    int ring;
                    // The ring is one eighth of the diameter, at least 5, and forced odd. The
                    // diameter is also made odd, so 60 becomes a ring of 7 and a diameter of 61.
                    if (((ring = diameter >> 3 > 5 ? diameter >> 3 : 5) & 1) == 0) {
                        ring++;
                    }
                    if ((diameter & 1) == 0) {
                        diameter++;
                        diameterY++;
                    }
                    int rightEdge = 180 + (diameter >> 1) + labelPadding + 15;
                    getImageWidth(targetImage);
                    getImageWidth(mainImage);
                    int leftEdge = 180 - (diameter >> 1) - 15 - labelPadding;
                    int leftLimit = 60 + (diameter >> 1);
                    // pull both circles apart when they would overlap
                    if (leftEdge < leftLimit && rightEdge < 240) {
                        int overlap = leftLimit - leftEdge;
                        leftX = 60 - (overlap >> 1) - 15;
                        rightX = 180 + (overlap >> 1) - 15;
                    }
                    // When the right circle and its margin reach x 240, its label is moved in by
                    // 15 and narrowed by 30.
                    int narrow = rightEdge >= 240 ? 1 : 0;
                    graphics.setColor(16777215);
                    int leftRadius = diameter >> 1;
                    graphics.setColor(3421236);
                    // A dark full disc with a lighter disc drawn over it, inset by ring / 2,
                    // leaves a border about half a ring wide.
                    graphics.fillArc(leftX - leftRadius, 148 - leftRadius, leftRadius << 1, leftRadius << 1, 0, 360);
                    graphics.setColor(14079702);
                    graphics.fillArc(leftX - leftRadius + (ring >> 1), 148 - leftRadius + (ring >> 1), (leftRadius << 1) - ring, (leftRadius << 1) - ring, 0, 360);
                    setClipRect(leftX - (stripMaxWidth >> 1), 148 - (stripMaxHeight >> 1), stripMaxWidth, stripMaxHeight);
                    if (mainImage >= 0) {
                        drawSprite(mainImage, leftX, 148, 3, 0);
                    }
                    if (pageMode == 4 && mainOverlay != -1) {
                        drawSprite(mainOverlay, leftX, 148, 3, 0);
                    }
                    setClipRect(0, 0, 240, 297);
                    if (captionLabel > 0 && fadeColor != 5) {
                        getImageHeight(targetImage);
                        int textY = 148 + (diameter >> 1) + labelPadding;
                        // The caption slides left by up to leftX + 240, enough to leave the screen
                        // fully.
                        int textSlide = (slideAmount << 10) / 700 * (leftX + 240) >> 10;
                        drawScrollingText(1024, labels[captionLabel % STR_LIMIT], 17, labelPadding - textSlide - applyModifiers(0, leftX << 1, leftX << 1, true, 15), textY, 118, 16777215);
                    }
                    setClipRect(0, 0, 240, 297);
                    graphics.setColor(16777215);
                    int rightRadius = diameter >> 1;
                    graphics.setColor(3421236);
                    graphics.fillArc(rightX - rightRadius, 148 - rightRadius, rightRadius << 1, rightRadius << 1, 0, 360);
                    graphics.setColor(14079702);
                    graphics.fillArc(rightX - rightRadius + (ring >> 1), 148 - rightRadius + (ring >> 1), (rightRadius << 1) - ring, (rightRadius << 1) - ring, 0, 360);
                    if (stripTargetItem >= 0 && stripTargetItem < stripItemCount) {
                        int clipX = rightX - (stripMaxWidth >> 1);
                        int clipWidth = stripMaxWidth;
                        setClipRect(clipX, 148 - (stripMaxHeight >> 1), clipWidth, stripMaxWidth);
                        if (frameImage > 0) {
                            drawSprite(frameImage, leftX, 148, 3, 0);
                            drawSprite(frameImage, rightX, 148, 3, 0);
                        }
                        int offset = 0;
                        for (int i = 0; i < stripItemCount; i++) {
                            int image = stripImages[i];
                            int overlay = slotOverlays[i];
                            // Items are laid out from the right circle's centre, shifted by
                            // stripX, and clipped to one item width around that centre.
                            int itemX = rightX + stripX + offset;
                            if (image != -1) {
                                drawSprite(image, itemX, 148, 3, 0);
                                if (overlay != -1) {
                                    drawSprite(overlay, itemX, 148, 3, 0);
                                }
                                offset = offset + getImageWidth(image) + stripGap;
                                if (itemX > clipX && itemX < clipX + clipWidth) {
                                    getImageWidth(image);
                                }
                            }
                        }
                        setClipRect(0, 0, 240, 297);
                        getImageHeight(targetImage);
                        int textY = 148 + (diameter >> 1) + labelPadding;
                        int textSlide = (slideAmount << 10) / 700 * 240 >> 10;
                        if (targetTextId > 0 && fadeColor != 5) {
                            drawScrollingText(1024, labels[targetTextId % STR_LIMIT], 17,
                                    120 + labelPadding + (narrow != 0 ? 15 : 0) + textSlide + applyModifiers(0, rightX << 1, rightX << 1, true, 15), textY,
                                    120 - (labelPadding << 1) - (narrow != 0 ? 30 : 0), 16777215);
                        }
                        getImageWidth(targetImage);
                        getImageWidth(targetImage);
                        int arrowLeft = rightX - (diameter >> 1) - labelPadding - 15;
                        int arrowRight = rightX + (diameter >> 1) + labelPadding;
                        // The left arrow shows once scrolled and the right arrow while below
                        // stripScrollMax. Neither shows in state 5.
                        if (stripScroll > 0 && fadeColor != 5) {
                            int arrowX = arrowLeft;
                            int arrowY = 134;
                            if (narrow != 0) {
                                int lineY = 148 + (diameterY >> 1) + labelPadding;
                                int labelWidth;
                                if ((labelWidth = measureText(1024, labels[targetLabel % STR_LIMIT])) > 120 - (labelPadding << 1) - 30) {
                                    labelWidth = 120 - (labelPadding << 1) - 30;
                                }
                                arrowX = 180 - (labelWidth >> 1) - labelPadding - 15;
                                // In the narrow layout the arrows sit beside the label line,
                                // vertically centred against half the font height.
                                arrowY = lineY + ((getFontHeight(1024) >> 1) - 14 >> 1);
                            }
                            drawArrow(arrowX + textSlide + applyModifiers(0, arrowX << 1, arrowX << 1, true, 15), arrowY, 15, 28, 0);
                        }
                        if (stripScroll < stripScrollMax && fadeColor != 5) {
                            int arrowX = arrowRight;
                            int arrowY = 134;
                            if (narrow != 0) {
                                int lineY = 148 + (diameterY >> 1) + labelPadding;
                                int labelWidth;
                                if ((labelWidth = measureText(1024, labels[targetTextId % STR_LIMIT])) > 120 - (labelPadding << 1) - 30) {
                                    labelWidth = 120 - (labelPadding << 1) - 30;
                                }
                                arrowX = 180 + (labelWidth >> 1) + labelPadding;
                                arrowY = lineY + ((getFontHeight(1024) >> 1) - 14 >> 1);
                            }
                            drawArrow(arrowX + textSlide + applyModifiers(0, arrowX << 1, arrowX << 1, true, 15), arrowY, 15, 28, 4);
                        }
                    }
                }
                if (fadeColor == 2 || fadeColor == 3 || fadeColor == 4) {
                    int length = noticeLines.length;
                    int boxHeight = getFontHeight(1024) * (length + 1);
                    int boxWidth = maxTextWidth + 8;
                    int panelY;
                    // The panel starts at y 0 and rises by its own height as slideAmount goes to
                    // 700.
                    int lineY = (panelY = 0 - ((slideAmount << 10) / 700 * (0 - -boxHeight) >> 10)) - applyModifiers(0, boxHeight << 1, boxHeight << 1, true, 15);
                    int space = baseY - getFontHeight(1024);
                    int needed = getFontHeight(1024) * length + (getFontHeight(1024) >> 1);
                    // show only as many lines as fit above the items; the rest scroll
                    if (space < needed) {
                        int shown;
                        // Drops lines until they fit above the items, but keeps at least one. With
                        // font height 16 and baseY 99, space is 83. Six lines need 104, five
                        // need 88 and four need 72, so 4 are shown and 2 hidden.
                        for (shown = length; space < needed && shown > 0; shown--, needed = getFontHeight(1024) * shown + (getFontHeight(1024) >> 1)) {}
                        extraLines = length - shown;
                        length = shown < 1 ? 1 : shown;
                        boxHeight = getFontHeight(1024) * (length + 1);
                    } else {
                        extraLines = 0;
                    }
                    drawPanel(10, 120 - (boxWidth >> 1) - 8, lineY - (getFontHeight(1024) >> 1), boxWidth + 16, boxHeight);
                    graphics.setColor(16777215);
                    int firstLine = 0;
                    if (noticePageTimer > 0) {
                        firstLine = noticePageTimer / 2200;
                    }
                    graphics.setColor(16777215);
                    for (int i = 0; i < length; i++) {
                        // When the scrolled line would run past the end, line i is shown instead.
                        drawTextAligned(1024, noticeLines[i + firstLine < noticeLines.length ? i + firstLine : i], 120, lineY, 17);
                        lineY += getFontHeight(1024);
                    }
                }
                if ((fadeColor == 1 || fadeColor == 5 || fadeColor == 3 || fadeColor == 4) && attacking && !autoPlaying) {
                    paintScript();
                    setClipRect(0, 0, 240, 297);
                }
                if (autoPlaying) {
                    paintDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Writes an int count and then each value: positions 2, 5, 8 and so on as 4-byte ints, every
     * other position as one byte. Ten values take 4 + 7*1 + 3*4 = 23 bytes. Any reader must follow
     * the same pattern. Does nothing when bankTable is null.
     */
    private static void saveBankTable() {
        if (bankTable == null) {
            return;
        }
        int length = bankTable.length;
        try {
            byteBuffer = new ByteArrayOutputStream();
            (dataOut = new DataOutputStream(byteBuffer)).writeInt(length);
            // every third value is stored as an int, the others as bytes
            for (int i = 0; i < length; i++) {
                if (i % 3 == 2) {
                    dataOut.writeInt(bankTable[i]);
                } else {
                    // writeByte keeps only the low 8 bits, so values at these positions must fit
                    // in a byte to read back unchanged.
                    dataOut.writeByte(bankTable[i]);
                }
            }
        } catch (Exception e) {}
        byte[] data = byteBuffer.toByteArray();
        // The streams are static, so they are dropped after each save instead of being reused.
        byteBuffer = null;
        dataOut = null;
        writeRecord("nciEvi", data);
    }


   private static void loadBankTable() {
      byte[] bytes;
      if ((bytes = readRecord("nciEvi")) == null) {
         return;
      }

      try {
         dataReader = wrapBytes(bytes);
         // Big-endian 32-bit count, or -1 when fewer than 4 bytes remain and canPeek fails. Any
         // exception, including a null table or a negative count, is swallowed and leaves
         // bankTable with whatever was read so far.
         int valueCount = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : dataReader.buffer[dataReader.position - 4] << 24 | (dataReader.buffer[dataReader.position - 3] & 255) << 16 | (dataReader.buffer[dataReader.position - 2] & 255) << 8 | dataReader.buffer[dataReader.position - 1] & 255;
         if (bankTable.length != valueCount) {
            bankTable = null;
            bankTable = new int[valueCount];
         }

         // every third value is a 32-bit int, the others are single bytes
         for(int i = 0; i < valueCount; ++i) {
            // Single-byte values are sign-extended, so they range from -128 to 127.
            bankTable[i] = i % 3 == 2 ? ((dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : dataReader.buffer[dataReader.position - 4] << 24 | (dataReader.buffer[dataReader.position - 3] & 255) << 16 | (dataReader.buffer[dataReader.position - 2] & 255) << 8 | dataReader.buffer[dataReader.position - 1] & 255) : (++dataReader.position > dataReader.limit && !canPeek(dataReader, 1) ? -1 : dataReader.buffer[dataReader.position - 1]);
         }

         dataReader = closeReader(dataReader);
      } catch (Exception e) {
      }

   }

   private static void loadBankNames(int type) {
      bankWrapWidth = type;
      // Old strings are cleared before the list is rebuilt for the given type.
      clearStrings(bankNames);
      bankNames = buildMenuList(type, bankTable, 3, 2, 0);
   }

   private static int countBankEntries(int state) {
      return countItemsOfType(bankTable, 3, state);
   }

   private static boolean activateBankEntry(int eventId, int mode, boolean playSound) {
      if (playSound) {
         playSound(16, 128, 1);
      }

      bankCounterBlink = true;
      blinkTimer = 0;
      boolean activated;
      // The trigger cascade and the rebuilt name list follow only when markItem reports
      // activation.
      if (activated = markItem(bankTable, 3, eventId, 1, true)) {
         while(scanTriggers()) {
         }

         loadBankNames(bankWrapWidth);
      }

      return activated;
   }

   private static boolean hasEntryWithFlag(int eventId, int state) {
      boolean val = false;
      int pos = findItemIndex(bankTable, 3, eventId);
      if (pos != -1) {
         // Only the low 5 bits of the entry's second value are compared.
         val = (bankTable[pos * 3 + 1] & 31) == state;
      }

      return val;
   }

   private static int readEntryField(int entryIndex, int field) {
      // field is not used. entryIndex is an entry index here, and the value always comes from offset
      // 1 of that entry.
      return bankTable[entryIndex * 3 + 1];
   }

   private static int findBankEntry(int id) {
      return findItemIndex(bankTable, 3, id);
   }

   private static void saveObjectTable() {
      // With no table nothing is written, and any stored record stays as it was.
      if (objectTable == null) {
         return;
      }

      int length = objectTable.length;

      try {
         byteBuffer = new ByteArrayOutputStream();
         dataOut = new DataOutputStream(byteBuffer);
         // Written as a count followed by big-endian ints, the layout loadObjectTable reads back.
         dataOut.writeInt(length);

         for(int i = 0; i < length; ++i) {
            dataOut.writeInt(objectTable[i]);
         }
      } catch (Exception e) {
      }

      byte[] bytes = byteBuffer.toByteArray();
      byteBuffer = null;
      dataOut = null;
      writeRecord("nciObj", bytes);
   }

   private static void loadObjectTable() {
      byte[] bytes;
      if ((bytes = readRecord("nciObj")) == null) {
         return;
      }

      try {
         dataReader = wrapBytes(bytes);
         int valueCount = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : dataReader.buffer[dataReader.position - 4] << 24 | (dataReader.buffer[dataReader.position - 3] & 255) << 16 | (dataReader.buffer[dataReader.position - 2] & 255) << 8 | dataReader.buffer[dataReader.position - 1] & 255;
         // The table must already exist; a null table throws here, the exception is swallowed and
         // nothing is loaded.
         if (objectTable.length != valueCount) {
            objectTable = null;
            objectTable = new int[valueCount];
         }

         for(int i = 0; i < valueCount; ++i) {
            objectTable[i] = (dataReader.position += 4) > dataReader.limit && !canPeek(dataReader, 4) ? -1 : dataReader.buffer[dataReader.position - 4] << 24 | (dataReader.buffer[dataReader.position - 3] & 255) << 16 | (dataReader.buffer[dataReader.position - 2] & 255) << 8 | dataReader.buffer[dataReader.position - 1] & 255;
         }

         dataReader = closeReader(dataReader);
      } catch (Exception e) {
      }

   }

   /**
    * Fires at most one trigger per call and returns true when it does, so callers repeat until a
    * pass fires nothing. The isScanning guard makes the nested call made through
    * checkObjectTrigger return false at once. It is cleared before every return so the caller's
    * next pass can run.
    */
   private static boolean scanTriggers() {
      if (isScanning) {
         return false;
      }

      isScanning = true;
      int length = objectTable.length / objectStride;
      int pos = 0;

      // Entry layout: [0] id, [1] state, [3], [4] and [5] list lengths, then the three id lists
      // back to back from [6]. Only entries in state 2 check the first two lists, and only state 0
      // checks the third. An empty list never fires.
      for(int k = 0; k < length; ++k) {
         int entryState;
         if ((entryState = objectTable[pos + 1]) == 2) {
            int count;
            if ((count = objectTable[pos + 3]) > 0) {
               int p = pos + 6;
               boolean allMarked = true;

               for(int i = 0; i < count; ++i) {
                  int id = objectTable[p++];
                  int entry = findItemIndex(objectTable, objectStride, id);
                  if (readObjectField(entry, 1) != 1) {
                     allMarked = false;
                     break;
                  }
               }

               if (allMarked && checkObjectTrigger(objectTable[pos], 0)) {
                  isScanning = false;
                  return true;
               }
            }

            int bankCount;
            if ((bankCount = objectTable[pos + 4]) > 0) {
               int p = pos + 6 + objectTable[pos + 3];
               boolean allMarked = true;

               for(int i = 0; i < bankCount; ++i) {
                  int id = objectTable[p++];
                  int entry = findBankEntry(id);
                  if (readEntryField(entry, 1) != 1) {
                     allMarked = false;
                     break;
                  }
               }

               if (allMarked && checkObjectTrigger(objectTable[pos], 0)) {
                  isScanning = false;
                  return true;
               }
            }
         }

         int count;
         if (entryState == 0 && (count = objectTable[pos + 5]) > 0) {
            int p = pos + 6 + objectTable[pos + 3] + objectTable[pos + 4];
            boolean allMarked = true;

            for(int i = 0; i < count; ++i) {
               int id = objectTable[p++];
               int entry = findBankEntry(id);
               if (readEntryField(entry, 1) != 1) {
                  allMarked = false;
                  break;
               }
            }

            if (allMarked && checkObjectTrigger(objectTable[pos], 1)) {
               isScanning = false;
               return true;
            }
         }

         pos += objectStride;
      }

      isScanning = false;
      return false;
   }

   private static void loadObjectNames(int type) {
      objectWrapWidth = type;
      clearStrings(objectNames);
      objectNames = buildMenuList(type, objectTable, objectStride, 2, 1);
   }

   private static int countObjectEntries(int state) {
      return countItemsOfType(objectTable, objectStride, state);
   }

   private static boolean checkObjectTrigger(int eventId, int action) {
      boolean activated;
      // Cascades only while a name list is loaded. objectWrapWidth is -1 from the time the table is
      // parsed until loadObjectNames is called.
      if ((activated = markItem(objectTable, objectStride, eventId, action, true)) && objectWrapWidth != -1) {
         while(scanTriggers()) {
         }

         loadObjectNames(objectWrapWidth);
      }

      return activated;
   }

   private static int readObjectField(int entryIndex, int field) {
      // field is not used. entryIndex is an entry index here, and the value always comes from offset
      // 1 of that entry.
      return objectTable[entryIndex * objectStride + 1];
   }

   private static int parseEventScript(int[] entries, int offset) {
      lastScene = entries[1];
      int pos = 2;

      do {
         // Only the listed tokens may appear at the top level; any other value leaves pos where it
         // is.
         switch (entries[pos]) {
            case -16777216:
               pos = appendSceneData(entries, pos);
               break;
            case -16777171:
               int count = 0;
               ++pos;
               int end = pos;

               // Copies the values after the -16777171 marker up to, but not including, -16777170.
               // The first value is counted without being checked, so at least one must come
               // before the terminator.
               do {
                  ++count;
                  ++end;
               } while(entries[end] != -16777170);

               inventoryTable = null;
               inventoryTable = new int[count];
               System.arraycopy(entries, pos, inventoryTable, 0, count);
               pos = end + 1;
               break;
            case -16776995:
               ++pos;
               break;
            case -16776960:
               pos = appendShapes(entries, pos);
               break;
            default:
               break;
         }
      } while(pos < entries.length);

      // Always -100, whatever was parsed.
      return -100;
   }

   private static int loadSceneByNumber(int number) {
      frameCounter3 = number;
      int id;
      // E.g. episode 2, number 5 gives "EPISODE2_SCENE5". The scene body is only read when
      // resolveSceneKey returns -100.
      if ((id = resolveSceneKey(10, new StringBuffer().append("EPISODE").append(episodeNo).append("_SCENE").append(frameCounter3).toString())) == -100) {
         loadChunk(20);
         loadStringRange(17);
         int[] entries = readIntChunk(10, 65541, null);
         runSceneScript(entries, 0);
      }

      return id;
   }

   private static int runSceneScript(int[] entries, int offset) {
      nextScene = entries[1];
      activeIds = null;
      activeIds = new int[entries[2]];
      // Header: [1] next scene id, [2] count of active ids, [3] count of block ids. The ids
      // follow from [4], then the block ids, then the tokens. E.g. [2] = 3 puts the ids at 4 to 6
      // and the first block id at 7.
      System.arraycopy(entries, 4, activeIds, 0, activeIds.length);
      int[] chunkIds = readIntChunk(chapterOfKey(65543), 65543, null);

      int i;
      for(i = 0; i < activeIds.length; ++i) {
         // A -1 in the lookup means the id has no section to load.
         if (chunkIds[activeIds[i]] != -1) {
            loadChunk(chunkIds[activeIds[i]]);
         }
      }

      int pos = 4 + activeIds.length;

      for(i = 0; i < entries[3]; ++i) {
         runEventBlock(entries[pos]);
         ++pos;
      }

      bottomBarHeight = 22;
      barPanel = -1;
      removeHitAreas(-1, -1);
      revealTimer = 0;

      for(i = 0; i < 4; ++i) {
         speakerIds[i] = -1;
      }

      loadTutorialsSeen();
      defaultMusic = 27;

      // Each case must move pos past its own data; an unknown token leaves pos unchanged.
      do {
         switch (entries[pos]) {
            case -16777212:
               exitCode = 1;
               pos = startSpeechScript(entries, pos);
               attacking = true;
               defaultMusic = 27;
               break;
            case -16777198:
               pos = loadLevel(entries, pos);
               break;
            case -16777196:
               exitCode = 2;
               pos = loadScript(entries, pos);
               break;
            case -16777166: {
               exitCode = 4;
               loadStringRange(5);
               int tokenCount = 0;
               currentNode = entries[pos + 1];
               goalNode = entries[pos + 2];
               meterFromNode = currentNode;
               meterTarget = meterPos = currentNode << 16;
               // Positions are 16.16 fixed point: width 3 and height 5 give meterPos 196608, and
               // progressMax 327680 from the larger side.
               progressMax = (currentNode >= goalNode ? currentNode : goalNode) << 16;
               pos += 3;
               attacking = false;

               // Only the markers handled here may come before -16777164; any other value leaves
               // pos unchanged.
               while(entries[pos] != ETK_DYNL) {
                  switch (entries[pos]) {
                     case -16777212:
                        pos = parseSpeechScript(entries, pos, -1, false, true, false);
                        attacking = true;
                        break;
                     case -16777208:
                     case -16777207: {
                        int slot = entries[pos] == -16777208 ? 0 : 1;
                        speakerIds[slot] = entries[pos + 1];
                        colorB[slot] = entries[pos + 2];
                        pos += 3;
                        break;
                     }
                     default:
                        break;
                  }
               }

               // nodeScript starts at the -16777164 marker and stops before -16777165, which is
               // skipped.
               int end = pos;

               do {
                  ++tokenCount;
                  ++end;
               } while(entries[end] != -16777165);

               nodeScript = null;
               nodeScript = new int[tokenCount];
               System.arraycopy(entries, pos, nodeScript, 0, tokenCount);
               // Without a -16777212 animation, slots 2 and 3 are cleared and both timers restart
               // at 300.
               if (introFinished = !attacking) {
                  for(int k = 0; k < 2; ++k) {
                     speakerIds[k + 2] = -1;
                     slideTimers[k] = 300;
                  }
               }

               autoPlaying = startDialog(goalNode > 2 ? 8 : 9);
               progressPanelTimer = 300;
               shakeX = 300;
               nodeHeaderPos = 0;
               hasScriptOp(currentNode);
               turnButton = 0;
               turnButtonPressed = false;
               itemBarWasOpen = false;
               nodeUnchanged = false;
               hintItem = -1;
               pos = end + 1;
               break;
            }
            case -16777146: {
               exitCode = 6;
               prevMainImage = -1;
               prevAnswerImage = -1;
               mainOverlay = -1;
               captionLabel = -1;
               answerKind = -1;
               pickedTarget = -1;
               timeoutMs = 400;
               confirmPressed = false;
               cursorShown = false;
               stripFits = -1;
               choiceDataLength = 0;
               int end = pos;

               do {
                  ++choiceDataLength;
                  ++end;
               } while(entries[end] != -16777145);

               choiceData = null;
               choiceData = new int[choiceDataLength];
               System.arraycopy(entries, pos, choiceData, 0, choiceDataLength);
               int headerPos = 0;
               pageTotal = 0;

               // headerPos ends at the last -16777146 in the copy. The copy starts at that marker,
               // so index 0 always matches.
               for(int k = 0; k < choiceDataLength; ++k) {
                  if (choiceData[k] == -16777142) {
                     ++pageTotal;
                  }

                  if (choiceData[k] == -16777146) {
                     headerPos = k;
                  }
               }

               int foundCount = countObjectEntries(0) + countObjectEntries(1);
               choiceLayout = choiceData[headerPos + 1];
               recordStride = 3;
               // Type 5 behaves as type 1 with the last item kept for the final slot.
               if (choiceLayout == 5) {
                  choiceLayout = 1;
                  lastItemReserved = true;
               }

               // Complete when the objects counted for kinds 0 and 1 together equal the number of
               // -16777142 choices. pagesNeeded keeps its old value for type 3 or a completed event.
               isComplete = foundCount == pageTotal;
               if (choiceLayout != 3 && !isComplete) {
                  pagesNeeded = pageTotal;
               }

               shufflePages = choiceData[headerPos + 2];
               targetPickMode = choiceData[headerPos + 3];
               int firstPageBlock = choiceData[headerPos + 4];
               int finalBlock = choiceData[headerPos + 5];
               int pageEntryBlock = choiceData[headerPos + 6];
               firstPageAnim = 0;
               finalAnim = 0;
               pageEntryAnim = 0;
               int blockNo = 0;

               // finalAnim, firstPageAnim and pageEntryAnim become the positions of the Nth -16777212
               // token before -16777209, counting from 0. A block number that is never reached
               // leaves its position at 0.
               for(int k = 0; choiceData[k] != -16777209; ++k) {
                  if (choiceData[k] == -16777212) {
                     if (blockNo == firstPageBlock) {
                        firstPageAnim = k;
                     }

                     if (blockNo == finalBlock) {
                        finalAnim = k;
                     }

                     if (blockNo == pageEntryBlock) {
                        pageEntryAnim = k;
                     }

                     ++blockNo;
                  }
               }

               pageIndex = 0;
               if (choiceLayout == 1) {
                  stripSelected = -1;
                  stripRequested = -1;
                  stripSelected = 0;
                  stripRequested = 0;
                  cursorShown = true;
               } else {
                  stripSelected = 0;
                  stripRequested = 0;
               }

               pageOrder = null;
               pageOrder = new int[pageTotal];
               if (shufflePages == 0) {
                  for(int k = 0; k < pageTotal; ++k) {
                     pageOrder[k] = k;
                  }
               } else {
                  for(int k = 0; k < pageTotal; ++k) {
                     pageOrder[k] = -1;
                  }

                  // fill with a random permutation of the choice indices
                  int filled = 0;

                  // Draws until every index from 0 to pageTotal-1 is placed, rejecting repeats.
                  // With pageTotal 0 the loop is skipped, so the modulo never divides by zero.
                  while(filled < pageTotal) {
                     int pick = nextRandom() % pageTotal;
                     boolean exists = false;

                     for(int k = 0; k < pageTotal; ++k) {
                        if (pageOrder[k] == pick) {
                           exists = true;
                           break;
                        }
                     }

                     if (!exists) {
                        pageOrder[filled] = pick;
                        ++filled;
                     }
                  }
               }

               int targetCount = 0;
               // Targets begin 8 slots past the header. The first value is counted without being
               // checked, so at least one target must be listed before -16777143.
               int scan = headerPos + 7 + 1;

               do {
                  ++targetCount;
                  ++scan;
               } while(choiceData[scan] != -16777143);

               // At least 3 slots are kept; slots with no listed target stay -1.
               if (targetCount < 3) {
                  targetCount = 3;
               }

               headerTargets = null;
               headerTargets = new int[targetCount];

               for(int k = 0; k < targetCount; ++k) {
                  headerTargets[k] = -1;
               }

               int amount = 0;

               for(int k = headerPos + 7 + 1; choiceData[k] != -16777143; ++k) {
                  headerTargets[amount] = choiceData[k];
                  ++amount;
               }

               fadeColor = -1;
               changeState(1);
               labelPadding = 1;
               if (1 < 1) {
                  labelPadding = 1;
               }

               pos = end + 1;
               break;
            }
            case -16777086: {
               objectWrapWidth = -1;
               objectStride = 3;
               isScanning = false;
               int entryTotal = 0;
               int start = pos + 1;
               int scan = start;

               // the widest entry decides the stride of the object table
               while(entries[scan] != -16777085) {
                  // An entry is 6 header slots plus its three list lengths, e.g. lengths 1, 0, 2
                  // give 9. With entries of 9 and 6 the stride is 9, the table holds 18 ints, and
                  // the shorter entry's last 3 slots stay 0. Every entry is at least 6, so the
                  // stride stays 3 only when the list is empty.
                  int size = 6 + entries[scan + 3] + entries[scan + 4] + entries[scan + 5];
                  if (objectStride < size) {
                     objectStride = size;
                  }

                  scan += size;
                  ++entryTotal;
               }

               objectTable = null;
               objectTable = new int[entryTotal * objectStride];
               int src = start;
               int dst = 0;

               while(entries[src] != -16777085) {
                  int size = 6 + entries[src + 3] + entries[src + 4] + entries[src + 5];
                  System.arraycopy(entries, src, objectTable, dst, size);
                  src += size;
                  dst += objectStride;
               }

               pos = src + 1;
               break;
            }
            case -16777001: {
               bankWrapWidth = -1;
               int length = 0;
               int start = pos + 1;
               int end;

               // A terminator right after the marker gives a zero-length bank table.
               for(end = start; entries[end] != -16777000; ++end) {
                  ++length;
               }

               bankTable = null;
               bankTable = new int[length];
               System.arraycopy(entries, start, bankTable, 0, length);
               pos = end + 1;
               break;
            }
            case -16776960:
               pos = appendShapes(entries, pos);
               break;
            case -16776913:
               ++pos;
               break;
            default:
               break;
         }
      } while(pos < entries.length);

      // busy only in mode 2; hasItemBar in modes 2 and 4.
      isCursorScene = exitCode == 2;
      hasItemBar = isCursorScene | exitCode == 4;
      barPanel = -1;
      heldItem = -1;
      barItemCount = 0;
      visibleSlots = 0;
      itemViewWidth = 1;
      itemRowWidth = 1;
      itemScroll = 0;
      pendingItemScroll = 0;
      listContentHeight = listViewHeight = 1;
      listScroll = 0;
      menuItemHeight(10, 1024);
      listPanelHeight = 148;
      listPanelWidth = 195;
      layoutMenu();
      bottomBarHeight = 22;
      // infoItemId still holds the value from before this scene here. It is reset to -1 just
      // below, so openInfoPanel must come first.
      if (barPanel == 0 && infoItemId != -1 || barFocus == 6) {
         openInfoPanel(infoItemId, infoItemGained);
      }

      itemBarSlideDir = itemBarSlide = 0;
      listSlideDir = listSlide = 0;
      infoItemId = -1;
      infoSlideDir = infoSlide = 0;
      blocked = landed = false;
      bankCounterBlink = false;
      blinkTimer = 0;
      barBusy = false;
      barFocused = false;
      barFocus = -1;
      itemBlinking = false;
      blinkItem = -1;
      pairHintStep = -1;
      cursorMovedByKey = false;
      listTitle = "";
      isFadingIn = true;
      isDirtyFrame = false;
      fadeTimer = 0;
      loadProgress();
      saveProgress();
      loadSound(1);
      clearKeyPress();
      // Returns the position just past the last token read.
      return pos + 1;
   }

   private static void runEventBlock(int segId) {
      // Ids above 65535 name a chunk. Smaller ids pick a triple from intTable starting at 99, e.g.
      // id 4 reads intTable[111] to [113].
      int[] data = segId > 65535 ? readIntChunk(chapterOfKey(segId), segId, null)
            : loadIntArray(intTable[99 + segId * 3], intTable[99 + (segId * 3 + 1)], intTable[99 + (segId * 3 + 2)], null);
      int pos = 0;

      do {
         switch (data[pos]) {
            case -16777216:
               pos = appendSceneData(data, pos);
               break;
            case -16777198:
               pos = loadLevel(data, pos);
               break;
            case -16776960:
               pos = appendShapes(data, pos);
               break;
            default:
               break;
         }
      } while(pos < data.length);

   }

   private static void switchScene(int id) {
      closeItemBar(true);
      // Only the low 16 bits count, so 0x10005 switches to scene 5.
      pendingScene = id & 0xffff;
      isDirtyFrame = true;
      fadeTimer = 0;
      // Going on to nextScene saves inventory and progress, then drops the mode's own record
      // and the shared dialog, event and object records.
      if (pendingScene == nextScene) {
         saveInventory();
         saveTutorialsSeen();
         switch (exitCode) {
            case 2:
               deleteRecord("nciHid");
               break;
            case 4:
               deleteRecord(RINT);
               break;
            case 6:
               deleteRecord("nciMat");
               break;
            default:
               break;
         }

         deleteRecord("nciDia");
         deleteRecord("nciEvi");
         deleteRecord("nciObj");
      }

      // Ids above lastScene store 0. The byte cast keeps the low 8 bits, so ids above 127 read
      // back negative.
      flagBytes[3] = pendingScene <= lastScene ? (byte)pendingScene : 0;
      saveOptions();
   }


	/**
	 * Releases the current screen's own data first, then the resources shared by every screen, and
	 * stops audio before anything is freed.
	 */
	private static void unloadScreen() {
		stopSound();
		switch (exitCode) {
			case 2:
				resetLevel();
				hintSparks = null;
				sineTable = null;
				cosineTable = null;
				cellData = null;
				scriptEntries = null;
				sceneScripts = null;
				itemCombos = null;
				cellSceneLinks = null;
				cellTakeItems = null;
				cellSounds = null;
				cellResultSounds = null;
				cellModes = null;
				soundTable = null;
				cellCount = 0;
				sceneScriptCount = 0;
				itemComboCount = 0;
				cellSceneLinkCount = 0;
				cellTakeItemCount = 0;
				cellSoundCount = 0;
				cellResultSoundCount = 0;
				cellModeCount = 0;
				frameImages[66] = null;
				break;
			case 4:
				nodeScript = null;
				clearStringRange(5);
				break;
			case 6:
				choiceData = null;
				pageOrder = null;
				stripImages = null;
				slotOverlays = null;
				slotKinds = null;
				clearStrings(noticeLines);
				noticeLines = null;
				headerTargets = null;
				break;
			default:
				break;
		}
		unloadSound(1);
		clearStrings(lines);
		lines = null;
		scriptData = null;
		barHeights = null;
		barTargets = null;
		attacking = false;
		closeDialog();
		unloadChunk(20);
		clearStringRange(17);
		if (activeIds != null) {
			// activeIds holds indexes into the table from resource 65543, not image ids.
			// They are mapped before release, so the table must be read before activeIds is
			// cleared.
			int[] chunkIds = readIntChunk(chapterOfKey(65543), 65543, null);
			for (int index = 0; index < activeIds.length; index++) {
				unloadChunk(chunkIds[activeIds[index]]);
			}
			activeIds = null;
		}
		resetLevel();
		objectTable = null;
		clearStrings(objectNames);
		objectNames = null;
		bankTable = null;
		clearStrings(bankNames);
		bankNames = null;
		clearStrings(infoHeaderLines);
		infoHeaderLines = null;
		clearStrings(infoBodyLines);
		infoBodyLines = null;
		removeShapeRange(100, 199);
	}

	/**
	 * True while either a fade in or a fade out is running.
	 */
	private static boolean isFading() {
		if (!isFadingIn && !isDirtyFrame) {
			return false;
		}
		return true;
	}

	private static void updateFade() {
		// The first update advances by just 1 whatever frameDelta is. fadeTimer 0 marks a fade that
		// has not started.
		if (fadeTimer == 0) {
			fadeTimer++;
		} else {
			fadeTimer += frameDelta;
		}
		// Fading in ends after 1000 ms and fading out after 1500 ms.
		if (fadeTimer > 1000 + (isDirtyFrame ? 500 : 0)) {
			if (isFadingIn) {
				isFadingIn = false;
				if (defaultMusic != -1) {
					// The option flag is read from settings before the new screen is built.
					musicStarted = flagBytes[0] > 0;
					playSound(defaultMusic, 1, 0);
					return;
				}
			} else {
				isDirtyFrame = false;
				unloadScreen();
				// Chapters run until lastScene. After the last one the step resets and the menu
				// is shown.
				if (pendingScene <= lastScene) {
					loadSceneByNumber(pendingScene);
					return;
				}
				frameCounter3 = 0;
				clearSaves();
				pendingMainSubmenu = 6;
				leaveEpisode = true;
			}
		}
	}

	/** Draws horizontal black bars that grow (or shrink when reversed) over one second. */
	private static void drawBlinds(int elapsed, boolean reverse) {
		setClipRect(0, 0, 240, 297);
		int barHeight;
		// 9 steps per second. For example, elapsed 500 gives bars 4 pixels high, and anything at
		// or past 1000 gives 9.
		if ((barHeight = elapsed * 9 / 1000) > 9) {
			barHeight = 9;
		}
		if (reverse) {
			barHeight = 9 - barHeight;
		}
		if (barHeight == 0) {
			return;
		}
		// Centers each bar in its 9-pixel band: (9 - barHeight) >> 1. 34 bands cover 306 pixels,
		// more than the 297-pixel height.
		int barY = 9 - barHeight >> 1;
		graphics.setColor(0);
		for (int bar = 0; bar < 34; bar++) {
			graphics.fillRect(0, barY, 240, barHeight);
			barY += 9;
		}
	}

	/** Wraps text to maxWidth; with lineCount == -1 only counts the lines. */
	private static String[] wrapText(String text, int maxWidth, int font, int lineCount) {
		int length = text.length();
		int lineWidth = 0;
		int lineStart = 0;
		int pos = 0;
		int lines = 0;
		int lineBreak = 0;
		String[] result = null;
		// With lineCount given, this must equal the count from a counting pass over the same text,
		// width and font, or result[lines] overflows.
		if (lineCount != -1) {
			result = new String[lineCount];
		}
		String line = "";
		for (; pos < length; pos++) {
			char ch = text.charAt(pos);
			// Width is summed one character at a time, so the measured line can differ from the
			// width of the whole string.
			String chStr = text.substring(pos, pos + 1);
			lineWidth += measureText(font, chStr);
			if (ch == '\n') {
				lineBreak = 1;
			} else if (lineWidth > maxWidth) {
				int breakAt;
				int lastSpace = breakAt = line.lastIndexOf(32);
				char next;
				// Do not break at a space that is followed by '?', '!' or ':'
				for (String head = line; breakAt != -1 && breakAt < head.length() - 2
						&& ((next = head.charAt(breakAt + 1)) == '?' || next == '!' || next == ':'); breakAt = (head = line
						.substring(0, breakAt)).lastIndexOf(32)) {}
				// 1 drops the space at the break. Punctuation breaks and hard breaks keep the
				// character at the break.
				int dropChar = 1;
				if (breakAt == -1) {
					int best = -1;
					char[] breakChars = {'.', ',', '/', '-', ':', '&'};
					for (int k = 0; k < 6; k++) {
						int found;
						if ((found = line.lastIndexOf(breakChars[k])) > best) {
							best = found;
						}
					}
					// Punctuation is used only when no usable space was found. Without either, the
					// line is cut just before the overflowing character.
					if (best != -1) {
						breakAt = best;
						dropChar = 0;
					} else {
						breakAt = lastSpace;
						if (lastSpace == -1) {
							breakAt = line.length() - 1;
							dropChar = 0;
						}
					}
				}
				lineBreak = 1;
				line = line.substring(0, breakAt + 1 - dropChar);
				// Rewinds to the break in the text. The loop's pos++ then resumes right after it,
				// and the rest is measured again on the next line.
				pos = lineStart + breakAt;
			} else {
				line = new StringBuffer().append(line).append(chStr).toString();
			}
			// pos == length - 1 flushes the final partial line. Empty text yields zero lines.
			if (lineBreak != 0 || pos == length - 1) {
				if (lineCount != -1) {
					result[lines] = line;
				}
				lines++;
				lineWidth = 0;
				lineBreak = 0;
				lineStart = pos + 1;
				line = "";
			}
		}
		if (lineCount == -1) {
			result = new String[lines];
		}
		return result;
	}

	private static String[] splitText(String text, int maxWidth, int font) {
		String[] counted;
		// Counts the lines first, then fills an array of exactly that size. Both passes must see
		// identical arguments.
		return wrapText(text, maxWidth, 1024, (counted = wrapText(text, maxWidth, 1024, -1)).length);
	}

	/** Fills a rectangle with a tile image, or with a solid color for some tiles. */
	private static void fillTiled(int tile, int x, int y, int width, int height, int transform) {
		if (width > 0 && height > 0) {
			clipViewport(x, y, width, height);
			int color;
			switch (tile) {
				case 12:
				case 35:
					// These tiles are filled with a solid color and their images are never drawn.
					color = 138066;
					break;
				case 29:
					color = 8958209;
					break;
				default:
					color = -1;
					break;
			}
			if (color != -1) {
				graphics.setColor(color);
				graphics.fillRect(x, y, width, height);
				// Leaves the color at 0 so later drawing does not inherit the fill color.
				graphics.setColor(0);
				return;
			}
			int tileWidth = getImageWidth(tile);
			int tileHeight = getImageHeight(tile);
			int right = x + width;
			int bottom = y + height;
			// Whole tiles are drawn. The clip set above trims the last row and column to the
			// rectangle.
			for (; y < bottom; y += tileHeight) {
				for (int tileX = x; tileX < right; tileX += tileWidth) {
					drawSprite(tile, tileX, y, 20, transform);
				}
			}
			return;
		}
	}

	/** Draws a horizontal piece with mirrored end caps and a tiled middle. */
	private static void drawStretched(int frame, int altFrame, int x, int y, int width, boolean useAlt) {
		if (width <= 0) {
			return;
		}
		// Height comes from frame before altFrame replaces it, so both frames are expected to
		// share one height.
		int pieceHeight = getImageHeight(frame);
		if (useAlt) {
			frame = altFrame;
		}
		switch (frame) {
			// These frames are drawn once at their own size and width is ignored.
			case 25:
			case 26:
			case 43:
			case 44:
				drawSprite(frame, x, y, 20, 0);
				return;
			default:
				{
					saveViewport();
					int capWidth;
					int narrow;
					// When two caps are wider than width, each cap is clipped to half the width
					// and no middle is drawn. For example, cap 12 and width 20 give capWidth 10.
					if ((narrow = (capWidth = getImageWidth(frame)) << 1 > width ? 1 : 0) != 0) {
						capWidth = width >> 1;
						clipViewport(x, 0, capWidth + 1, 297);
					}
					int rightX = x + width - capWidth;
					drawSprite(frame, x, y, 20, 0);
					if (narrow != 0) {
						clipViewport(rightX, 0, width - capWidth, 297);
					}
					drawSprite(frame, rightX, y, 20, 4);
					if (narrow == 0) {
						// The middle is tiled from the frame after the cap.
						frame++;
						fillTiled(frame, x + capWidth, y, width - (capWidth << 1), pieceHeight, 0);
					}
					restoreViewport();
					return;
				}
		}
	}

	private static int menuItemHeight(int frame, int font) {
		return getFontHeight(1024) + (getImageWidth(10) >> 2);
	}

	private static int menuItemWidth(int frame, int font, String text) {
		return measureText(1024, text) + getImageWidth(10);
	}

	private static void drawTabbedPanel(int frame, int x, int y, int width, int height, int tab, int tabHeight) {
		// If less than half a corner would remain beside the tab, the tab takes the full width and
		// keeps its sign.
		if (tab != 0 && width - absolute(tab) < getImageWidth(10) >> 1) {
			tab = tab > 0 ? width : -width;
		}
		drawTabHeader(10, x + (tab > 0 ? width - tab : 0), y, absolute(tab), tabHeight);
		drawPanelFrame(10, x, y + tabHeight, width, height - tabHeight, false, false, tab);
	}

	/** Draws a framed panel; a non-zero tab leaves an opening on the left (negative) or right (positive). */
	private static void drawPanelFrame(int frame, int x, int y, int width, int height, boolean withCursor, boolean cursorMode,
			int tab) {
		int corner = getImageWidth(frame);
		// The tab shrinks by one pixel toward zero unless it spans the full width.
		if (tab != 0 && tab != width) {
			if (tab > 0) {
				tab--;
			} else {
				tab++;
			}
		}
		saveViewport();
		int rightX = x + width - corner;
		int bottomY = y + height - corner;
		int cornerFrame = frame + 1;
		int fillFrame = frame + 2;
		int rightHalf = width - (width >> 1);
		int bottomHalf = height - (height >> 1);
		// Set when the panel is narrower or lower than two corners. Corners are then clipped to
		// their half of the panel.
		int small = width >= corner << 1 && height >= corner << 1 ? 0 : 1;
		int tabWidth = absolute(tab);
		int topHeight = height < corner << 1 ? height >> 1 : corner;
		if (tab < 0) {
			int partial = tabWidth < width >> 1 && width != tab ? 1 : 0;
			clipViewport(x, y, partial != 0 ? tabWidth : width >> 1, topHeight);
			drawSprite(frame, x, y, 20, 3);
			if (partial != 0) {
				clipViewport(x + tabWidth, y, (width >> 1) - tabWidth, topHeight);
				drawSprite(frame, x, y, 20, 0);
			}
			int shortRight;
			clipViewport((shortRight = width - tabWidth < rightHalf ? 1 : 0) != 0 ? rightX + corner - width + tabWidth : rightX + corner
					- rightHalf, y, shortRight != 0 ? width - tabWidth : rightHalf, topHeight);
			drawSprite(width - tabWidth >= corner >> 1 ? cornerFrame : frame, rightX, y, 20, 1);
			if (shortRight != 0) {
				fillTiled(fillFrame, rightX + corner - rightHalf, y, (corner < rightHalf ? corner : rightHalf) - (width - tabWidth),
						topHeight, 0);
			}
		} else if (tab > 0) {
			int partial = width - tab < width >> 1 && width != tab ? 1 : 0;
			clipViewport(x, y, partial != 0 ? width - tab : width >> 1, topHeight);
			if (width - tab >= corner >> 1) {
				drawSprite(cornerFrame, x, y, 20, 0);
			} else {
				drawSprite(frame, x, y, 20, 3);
			}
			if (partial != 0) {
				fillTiled(fillFrame, x + (width - tab), y, (corner < width >> 1 ? corner : width >> 1) - (width - tab), topHeight, 0);
			}
			int shortRight;
			clipViewport((shortRight = tab < rightHalf ? 1 : 0) != 0 ? rightX + corner - tab : rightX + corner - rightHalf, y,
					shortRight != 0 ? tab : rightHalf, topHeight);
			drawSprite(frame, rightX, y, 20, 1);
			if (shortRight != 0) {
				clipViewport(rightX + corner - rightHalf, y, rightHalf - tab, topHeight);
				drawSprite(frame, rightX, y, 20, 0);
			}
		} else {
			if (small != 0) {
				clipViewport(x, y, width >> 1, height >> 1);
			}
			drawSprite(cornerFrame, x, y, 20, 0);
			if (small != 0) {
				clipViewport(rightX + corner - rightHalf, y, rightHalf, height >> 1);
			}
			drawSprite(cornerFrame, rightX, y, 20, 1);
		}
		if (small != 0) {
			clipViewport(x, bottomY + corner - bottomHalf, width >> 1, bottomHalf);
		} else {
			restoreViewport();
		}
		drawSprite(cornerFrame, x, bottomY, 20, 3);
		if (small != 0) {
			clipViewport(rightX + corner - rightHalf, bottomY + corner - bottomHalf, rightHalf, bottomHalf);
		}
		drawSprite(cornerFrame, rightX, bottomY, 20, 2);
		int innerX = x + corner;
		int innerWidth = width - (corner << 1);
		int innerY = y + corner;
		if (height < corner << 1) {
			innerY = y + (height >> 1);
		}
		int innerHeight = height - (corner << 1);
		int edgeHeight = height < corner << 1 ? height - corner : corner;
		if (withCursor) {
			int cursor = computeTailX(cursorMode);
			int cursorWidth = getImageWidth(frame + 3);
			// The cursor is drawn only if it lies fully inside the top edge. Otherwise withCursor
			// becomes false and the plain edge is drawn below.
			if (withCursor = cursor >= innerX && cursor + cursorWidth <= innerX + innerWidth) {
				fillTiled(frame, innerX, y, cursor - innerX, edgeHeight, 0);
				restoreViewport();
				drawSprite(frame + 3, cursor, innerY, 36, 0);
				int afterCursor = cursor + cursorWidth;
				fillTiled(frame, afterCursor, y, rightX - afterCursor, edgeHeight, 0);
			}
		}
		if (!withCursor) {
			if (tab != 0) {
				// The corner's width is excluded from the tab fill. The clamp below keeps both
				// fills within innerWidth.
				int tabFill = tabWidth < corner ? 0 : tabWidth - corner;
				int plainFill;
				if ((plainFill = innerWidth - tabFill) < 0) {
					tabFill += plainFill;
					plainFill = 0;
				}
				fillTiled(frame, innerX + (tab < 0 ? tabFill : 0), y, plainFill, edgeHeight, 0);
				fillTiled(fillFrame, innerX + (tab < 0 ? 0 : plainFill), y, tabFill, edgeHeight, 0);
			} else {
				fillTiled(frame, innerX, y, innerWidth, edgeHeight, 0);
			}
		}
		fillTiled(frame, innerX, bottomY, innerWidth, corner, 2);
		fillTiled(frame, x, innerY, width < corner << 1 ? width - corner : corner, innerHeight, 3);
		fillTiled(frame, rightX, innerY, corner, innerHeight, 1);
		fillTiled(fillFrame, innerX, innerY, innerWidth, innerHeight, 0);
		restoreViewport();
	}

	private static void drawPanel(int frame, int x, int y, int width, int height) {
		drawPanelFrame(10, x, y, width, height, false, false, 0);
	}

	/** Draws a tab: rounded top corners, side edges and a filled body, open at the bottom. */
	private static void drawTabHeader(int frame, int x, int y, int width, int height) {
		int corner = getImageWidth(frame);
		saveViewport();
		int rightX = x + width - corner;
		int capHeight = corner;
		int cornerFrame = frame + 1;
		if (width >= corner << 1 && height >= corner) {
			restoreViewport();
			drawSprite(cornerFrame, x, y, 20, 0);
			drawSprite(cornerFrame, rightX, y, 20, 1);
		} else {
			// A tab lower than a quarter corner is raised to that height while its bottom edge
			// stays put. For example, corner 12 and height 1 give cap 3 with y moved up 2.
			if (height < corner) {
				if (height < corner >> 2) {
					y -= (corner >> 2) - height;
					height = corner >> 2;
				}
				capHeight = height;
			}
			int rightHalf = width - (width >> 1);
			clipViewport(x, y, width >> 1, capHeight);
			drawSprite(cornerFrame, x, y, 20, 0);
			clipViewport(rightX + corner - rightHalf, y, rightHalf, capHeight);
			drawSprite(cornerFrame, rightX, y, 20, 1);
		}
		int innerX = x + corner;
		int innerWidth = width - (corner << 1);
		fillTiled(frame, innerX, y, innerWidth, capHeight, 0);
		int innerY = y + capHeight;
		int innerHeight = height - capHeight;
		fillTiled(frame, x, innerY, width < corner << 1 ? width - corner : corner, innerHeight, 3);
		fillTiled(frame, rightX, innerY, corner, innerHeight, 1);
		fillTiled(frame + 2, innerX, innerY, innerWidth, innerHeight, 0);
		restoreViewport();
	}

	private static boolean contains(int px, int py, int x, int y, int width, int height) {
		// Inclusive on all edges, so a hit covers width + 1 by height + 1 pixels.
		if (px >= x && px <= x + width && py >= y && py <= y + height) {
			return true;
		}
		return false;
	}

	/** Fills a rectangle with a top-to-bottom color gradient in the given number of steps (8.8 fixed point). */
	private static void fillVerticalGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
		// Nothing is drawn when the rectangle has a negative size or lies wholly off the target.
		if (x < (drawTargetImage != -1 ? getImageWidth(drawTargetImage) : 240) && x + width >= 0
				&& y < (drawTargetImage != -1 ? getImageHeight(drawTargetImage) : 297) && y + height >= 0 && width >= 0 && height >= 0) {
			int step;
			// step is the band pitch in 8.8 fixed point, and steps must not be 0. One pixel is
			// added so rounding leaves no gaps. For example, height 100 and 8 steps give step 3200
			// (12.5 px) and bands 13 px high.
			int bandHeight = ((step = (height << 8) / steps) >> 8) + 1;
			int red = fromColor >> 16 & 0xff;
			int green = fromColor >> 8 & 0xff;
			int blue = fromColor & 0xff;
			int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
			int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
			int blueStep = ((toColor & 0xff) - blue << 8) / steps;
			int redValue = red << 8;
			int greenValue = green << 8;
			int blueValue = blue << 8;
			int end = y + height << 8;
			for (int pos = y << 8; pos < end; pos += step) {
				// Stops once a band would start below the bottom of the target.
				if (pos >> 8 >= (drawTargetImage != -1 ? getImageHeight(drawTargetImage) : 297)) {
					return;
				}
				// Channels are kept in 8.8. The shifts take each integer part into its place in
				// 0xRRGGBB.
				graphics.setColor(redValue << 8 & 0xff0000 | greenValue & 0xff00 | blueValue >> 8 & 0xff);
				graphics.fillRect(x, pos >> 8, width, bandHeight);
				redValue += redStep;
				greenValue += greenStep;
				blueValue += blueStep;
			}
			return;
		}
	}

	/** Fills a rectangle with a left-to-right color gradient in the given number of steps (8.8 fixed point). */
	private static void fillHorizontalGradient(int x, int y, int width, int height, int fromColor, int toColor, int steps) {
		if (x < (drawTargetImage != -1 ? getImageWidth(drawTargetImage) : 240) && x + width >= 0
				&& y < (drawTargetImage != -1 ? getImageHeight(drawTargetImage) : 297) && y + height >= 0 && width >= 0 && height >= 0) {
			int step;
			// Same scheme as the vertical gradient, across the width, without the early stop at
			// the target's edge.
			int bandWidth = ((step = (width << 8) / steps) >> 8) + 1;
			int red = fromColor >> 16 & 0xff;
			int green = fromColor >> 8 & 0xff;
			int blue = fromColor & 0xff;
			int redStep = ((toColor >> 16 & 0xff) - red << 8) / steps;
			int greenStep = ((toColor >> 8 & 0xff) - green << 8) / steps;
			int blueStep = ((toColor & 0xff) - blue << 8) / steps;
			int redValue = red << 8;
			int greenValue = green << 8;
			int blueValue = blue << 8;
			int end = x + width << 8;
			for (int pos = x << 8; pos < end; pos += step) {
				graphics.setColor((redValue << 8 & 0xff0000) + (greenValue & 0xff00) + (blueValue >> 8 & 0xff));
				graphics.fillRect(pos >> 8, y, bandWidth, height);
				redValue += redStep;
				greenValue += greenStep;
				blueValue += blueStep;
			}
			return;
		}
	}

	/** Draws a filled, outlined triangle pointing in the given direction. */
	private static void drawArrow(int x, int y, int depth, int breadth, int direction) {
		int x1;
		int y1;
		int x2;
		int y2;
		int x3;
		int y3;
		switch (direction) {
			case 1:
				x1 = x;
				y1 = y + depth;
				x2 = x + (breadth >> 1);
				y2 = y;
				x3 = x + breadth;
				y3 = y1;
				break;
			case 3:
				x1 = x;
				y1 = y;
				x2 = x + breadth;
				y2 = y;
				x3 = x + (breadth >> 1);
				y3 = y + depth;
				break;
			case 4:
				x1 = x;
				y1 = y;
				x2 = x + depth;
				y2 = y + (breadth >> 1);
				x3 = x;
				y3 = y + breadth;
				break;
			default:
				x1 = x + depth;
				y1 = y;
				x2 = x;
				y2 = y + (breadth >> 1);
				x3 = x1;
				y3 = y + breadth;
				break;
		}
		graphics.setColor(9737364);
		fillTriangle(x1, y1, x2, y2, x3, y3);
		graphics.setColor(15790320);
		drawTriangleOutline(x1, y1, x2, y2, x3, y3);
	}

	/**
	 * Appends the shape records that follow offset in script; each record ends with SHAPE_END
	 * and the list ends with -16776959. Returns the offset after the list.
	 */
	private static int appendShapes(int[] script, int offset) {
		// Skips the word at offset itself. At least one segment must follow, because the end
		// marker -16776959 is only checked after a segment has been copied.
		offset++;
		do {
			int start = offset;
			int end;
			// This scan has no bounds check, so every record must end with SHAPE_END or the loop
			// runs off the array.
			for (end = start; script[end] != SHAPE_END; end++) {}
			// The count includes the terminator, so it is copied too. For example, start 10 and
			// end 14 give 5 words.
			int segmentLength = end - start + 1;
			if (shapeData == null) {
				shapeIndexLength = 0;
				shapeDataLength = 0;
				shapeData = new int[segmentLength];
				System.arraycopy(script, start, shapeData, 0, segmentLength);
				(shapeIndex = new int[2])[0] = shapeData[1];
				shapeIndex[1] = 0;
			} else {
				// Recorded before shapeDataLength grows at the end of the loop, so the index
				// points at the start of the new segment.
				int segmentOffset = shapeDataLength;
				// Each append allocates both arrays again at exact size, so their lengths always
				// equal shapeDataLength and shapeIndexLength.
				int[] oldData = new int[shapeDataLength];
				System.arraycopy(shapeData, 0, oldData, 0, shapeDataLength);
				shapeData = null;
				shapeData = new int[shapeDataLength + segmentLength];
				System.arraycopy(oldData, 0, shapeData, 0, shapeDataLength);
				System.arraycopy(script, start, shapeData, shapeDataLength, segmentLength);
				int[] oldIndex = new int[shapeIndexLength];
				System.arraycopy(shapeIndex, 0, oldIndex, 0, shapeIndexLength);
				shapeIndex = null;
				shapeIndex = new int[shapeIndexLength + 2];
				System.arraycopy(oldIndex, 0, shapeIndex, 0, shapeIndexLength);
				shapeIndex[shapeIndexLength] = shapeData[segmentOffset + 1];
				shapeIndex[shapeIndexLength + 1] = segmentOffset;
			}
			shapeDataLength += segmentLength;
			shapeIndexLength += 2;
			offset = end + 1;
		} while (script[offset] != -16776959);
		return offset + 1;
	}

	private static void removeShapeRange(int from, int to) {
		// The upper bound is exclusive, so (100, 199) releases ids 100 to 198.
		for (int id = from; id < to; id++) {
			removeShape(id);
		}
	}


	private static void removeShape(int shapeId) {
		int start = -1;
		int entryIndex = -1;
		int nextEntry = -1;

		for (int index = 0; index < shapeIndexLength; index += 2) {
			if (shapeIndex[index] == shapeId) {
				start = shapeIndex[index + 1];
				entryIndex = index;
				nextEntry = index + 2;
				break;
			}
		}

		if (start == -1)
			return;

		int end;
		// Finds the record's SHAPE_END marker. The ++end below makes the marker part of the
		// removed span.
		for (end = start; shapeData[end] != SHAPE_END; ++end)
			;

		++end;
		final int removed;
		// If this record was the whole store, both arrays are dropped and the counts reset, so
		// findShapeOffset then returns -1 for every id.
		if ((removed = end - start) == shapeDataLength) {
			shapeData = null;
			shapeIndex = null;
			shapeIndex = null;
			shapeData = null;
			shapeDataLength = 0;
			shapeIndexLength = 0;
		} else {
			int[] data = new int[shapeDataLength - removed];
			System.arraycopy(shapeData, 0, data, 0, start);
			System.arraycopy(shapeData, end, data, start, shapeDataLength - removed - start);
			shapeData = null;
			shapeData = new int[shapeDataLength - removed];
			System.arraycopy(data, 0, shapeData, 0, shapeDataLength - removed);

			// Only entries after the removed one are shifted, so this relies on later entries
			// pointing to records stored later in shapeData.
			for (int index = nextEntry; index < shapeIndexLength; index += 2) {
				shapeIndex[index + 1] -= removed;
			}

			int[] offsets = new int[shapeIndexLength - 2];
			System.arraycopy(shapeIndex, 0, offsets, 0, entryIndex);
			System.arraycopy(shapeIndex, nextEntry, offsets, entryIndex, shapeIndexLength - 2 - entryIndex);
			shapeIndex = null;
			shapeIndex = new int[shapeIndexLength - 2];
			System.arraycopy(offsets, 0, shapeIndex, 0, shapeIndexLength - 2);
			shapeDataLength -= removed;
			shapeIndexLength -= 2;
		}
	}

	/**
	 * Entries are (id, offset) pairs. The first matching id wins, and -1 means the id is not
	 * stored.
	 */
	private static int findShapeOffset(int shapeId) {
		int offset = -1;

		for (int i = 0; i < shapeIndexLength; i += 2) {
			if (shapeIndex[i] == shapeId) {
				offset = shapeIndex[i + 1];
				break;
			}
		}

		return offset;
	}

	private static int getShapeWidth(final int shapeId) {
		// Word 2 of a record packs width in the low 16 bits and height in the high 16 bits, so
		// 0x00280050 gives width 80 and height 40.
		return shapeData[findShapeOffset(shapeId) + 2] & 0xFFFF;
	}

	private static int getShapeHeight(final int shapeId) {
		return shapeData[findShapeOffset(shapeId) + 2] >> 16;
	}

	// Points are packed as x in the low 16 bits and y in the high 16 bits.
	private static void drawShape(final int shapeId, int x, int y) {
		int pos = findShapeOffset(shapeId);
		if (shapeData[pos + 3] != NO_BACKGROUND) {
			graphics.setColor(shapeData[pos + 3]);
			graphics.fillRect(x, y, getShapeWidth(shapeId), getShapeHeight(shapeId));
		}

		// Word 2 holds the size and word 3 the background, so drawing ops start at word 4.
		pos += 4;
		final int[] xs = new int[] { 0, 0, 0 };
		final int[] ys = new int[]{0, 0, 0};

		// A continue in this do-while jumps straight to the SHAPE_END test. Cases that advance pos
		// themselves use continue, while line and circle records break to share the pos += 4
		// below.
		do {
			int op;
			if ((op = shapeData[pos]) != SHAPE_GRADIENT_H
					&& op != SHAPE_GRADIENT_V) {
				graphics.setColor(shapeData[pos + 1]);
			}

			switch (op) {
				case SHAPE_LINE: {
					int from = shapeData[pos + 2];
					int to = shapeData[pos + 3];
					graphics.drawLine(x + (from & 65535), y + (from >> 16), x + (to & 65535),
							y + (to >> 16));
					break;
				}
				case SHAPE_RECT_OUTLINE:
				case SHAPE_RECT_FILL:
				case SHAPE_GRADIENT_H:
				case SHAPE_GRADIENT_V:
				case SHAPE_ELLIPSE:
				case SHAPE_ELLIPSE_FILL: {
					int position = shapeData[pos + 2];
					final int top = position >> 16;
					final int left = position & 65535;
					int size = shapeData[pos + 3];
					final int height = size >> 16;
					final int width = size & 65535;
					switch (op) {
						case SHAPE_RECT_OUTLINE:
							graphics.drawRect(x + left, y + top, width, height);
							break;
						case SHAPE_RECT_FILL:
							graphics.fillRect(x + left, y + top, width, height);
							break;
						case SHAPE_GRADIENT_H: {
							int step;
							// The step shrinks with the size. Width 30 gives 10, width 10 gives 5,
							// width 5 gives 3, and width 3 stays 3.
							if (width >= 25) {
								step = width / 3;
							} else if (width >= 6) {
								step = width >> 1;
							} else if (width >= 4) {
								step = 3;
							} else {
								step = width;
							}

							fillHorizontalGradient(x + left, y + top, width, height,
									shapeData[pos + 1], shapeData[pos + 4], step);
							break;
						}
						case SHAPE_GRADIENT_V: {
							int step;
							if (height >= 25) {
								step = height / 3;
							} else if (height >= 6) {
								step = height >> 1;
							} else if (height >= 4) {
								step = 3;
							} else {
								step = height;
							}

							fillVerticalGradient(x + left, y + top, width, height,
									shapeData[pos + 1], shapeData[pos + 4], step);
							break;
						}
						case SHAPE_ELLIPSE:
							graphics.drawArc(x + left, y + top, width, height, 0, 360);
							break;
						case SHAPE_ELLIPSE_FILL:
							graphics.fillArc(x + left, y + top, width, height, 0, 360);
							break;
						default:
							break;
					}

					// Gradients carry a second colour, so their record is one word longer.
					pos += (op != SHAPE_GRADIENT_V && op != SHAPE_GRADIENT_H) ? 4 : 5;
					continue;
				}
				case SHAPE_TRIANGLE_OUTLINE:
				case SHAPE_TRIANGLE_FILL: {
					for (int i = 0; i < 3; ++i) {
						xs[i] = shapeData[pos + 2 + i];
						// The arithmetic shift sign-extends y, while x is masked to 0..65535.
						ys[i] = xs[i] >> 16;
						xs[i] &= 65535;
					}

					if (op == SHAPE_TRIANGLE_OUTLINE) {
						drawTriangleOutline(x + xs[0], y + ys[0], x + xs[1], y + ys[1],
								x + xs[2], y + ys[2]);
					} else {
						fillTriangle(x + xs[0], y + ys[0], x + xs[1], y + ys[1],
								x + xs[2], y + ys[2]);
					}

					pos += 5;
					continue;
				}
				case SHAPE_TRIANGLE_FAN: {
					int count = shapeData[pos + 2];
					pos += 3;
					// The count covers the centre and every rim point, so count 5 gives 3
					// triangles and the record is 3 + 5 = 8 words long.
					final int end = pos + count;
					int center = shapeData[pos];
					final int centerY = center >> 16;
					final int centerX = center & 65535;
					int previous = shapeData[pos + 1];

					for (int i = pos + 2; i < end; ++i) {
						int current = shapeData[i];
						fillTriangle(x + centerX, y + centerY, x + (previous & 65535), y + (previous >> 16),
								x + (current & 65535), y + (current >> 16));
						previous = current;
					}

					pos = end;
					continue;
				}
				case SHAPE_CIRCLE_OUTLINE:
				case SHAPE_CIRCLE_FILL: {
					int position = shapeData[pos + 2];
					final int top = position >> 16;
					final int left = position & 65535;
					if (op == SHAPE_CIRCLE_OUTLINE) {
						// Word 3 is one diameter, used for both the width and the height.
						graphics.drawArc(x + left, y + top, shapeData[pos + 3],
								shapeData[pos + 3], 0, 360);
						break;
					}
					graphics.fillArc(x + left, y + top, shapeData[pos + 3],
							shapeData[pos + 3], 0, 360);
					break;
				}
				default:
					continue;
			}

			pos += 4;
		} while (shapeData[pos] != SHAPE_END);
	}
}
