/*
 * Holds the static game logic that works on the shared fields of GameState. It covers bounds
 * helpers for the byte reader used by the resource loaders, pixel copying, and queries and
 * dirty-marking on the entity tree in GameState.entries. It also runs the per-frame input step for
 * dialogs, the item bar and the two popup lists, draws the title, bar, popups and bottom HUD, and
 * loads and saves the inventory, event, dialog and object tables. Methods pass almost nothing as
 * arguments and share GameState instead, so the order of calls matters. For example, markDirty
 * queues an action in actionBusy and actionKind that stepGame dispatches on a later step.
 * updateGame consumes selectPressed and sets the focus fields that drawScreen and drawHud then
 * read.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public class GameLogic
{
    /**
     * Called by the inline readers after they have already moved position forward by n and found
     * it past limit. It moves position back by n, lets the reader refresh itself through
     * resetState, and repeats the n-byte bounds test. On success position is moved forward again
     * and true is returned. On failure position stays rolled back and every caller in this file
     * then uses -1 as the value read.
     */
    public static boolean tryAdvance(ByteReader r, int n) {
        r.position -= n;
        r.resetState();
        // The test is repeated after resetState rather than reusing the first result, so a failed
        // read leaves position where the read began.
        if (r.position + n <= r.limit) {
            r.position += n;
            return true;
        }
        return false;
    }
    /**
     * Same bounds test as tryAdvance without moving position: the reader is refreshed through
     * resetState, then the method reports whether n more bytes fit before limit.
     */
    public static boolean hasRoom(ByteReader r, int n) {
        r.resetState();
        if (r.position + n <= r.limit) {
            return true;
        }
        return false;
    }

    /**
     * Appends the first len bytes of data at GameState.bufferPos and leaves bufferPos just past
     * them. len must not exceed data.length, and bufferPos + len must fit in buffer. Otherwise an
     * ArrayIndexOutOfBoundsException stops the copy part way, with bufferPos already advanced over
     * the bytes that were copied.
     */
    public static void writeBytes(byte[] data, int len)
    {
        for (int i = 0; i < len; i++)
        {
            GameState.buffer[GameState.bufferPos++] = data[i];
        }
    }


    /**
     * Decodes an image from the bytes data[offset] to data[offset + length - 1] with the MIDP
     * Image.createImage, which throws IllegalArgumentException when those bytes are not a
     * decodable image.
     */
    public static Image loadImage(byte[] data, int offset, int length)
    {
        return Image.createImage(data, offset, length);
    }


    /**
     * Copies a rows by cols block of pixels from GameState.source into GameState.buffer,
     * optionally mirrored left to right, top to bottom, or both. A pixel is 4 bytes when
     * alphaEnabled and 1 byte otherwise. The source is always read forward from sourceOffset. Only
     * the destination walk changes with the flags.
     */
    public static void shiftPixels(boolean reverseX, boolean reverseY)
    {    
        GameState.dirty = false;
        
        // xStep is the move between pixels in a row (+1 or -1 pixel). xOffset is the extra jump
        // after each row. Both are counted in pixels and are multiplied by 4 below when pixels are
        // 4 bytes.
        int xStep = 1;
        int xOffset = 0;
        // The destination block starts rowOffset bytes beyond the position the source block starts
        // at.
        int dstOffset = GameState.rowOffset + GameState.sourceOffset;
        int startOffset = GameState.sourceOffset;
        
        // Horizontal mirroring writes each row from right to left. With 1-byte pixels, cols 3 and
        // rows 2, dstOffset starts at base+2 and row 0 fills base+2, base+1, base+0, ending at
        // base-1. xOffset 6 then moves to base+5 for row 1.
        if (reverseX)
        {
            xStep = -1;
            if (GameState.alphaEnabled)
            {
                dstOffset += (GameState.cols - 1) << 2;
            }
            else
            {
                dstOffset += GameState.cols - 1;
            }
            // With both flips the walk already runs backwards through the whole block, so no jump
            // between rows is needed and xOffset stays 0.
            if (!reverseY)
            {
                xOffset = GameState.cols << 1;
            }
        }
        
        // Vertical mirroring starts at the first pixel of the last row. With cols 3 and rows 2 and
        // no reverseX, the start is base+3 and row 0 fills base+3 to base+5, ending at base+6.
        // xOffset -6 then returns to base+0 for row 1.
        if (reverseY)
        {
            if (GameState.alphaEnabled)
            {
                // The multiplication binds before the shift, so the byte offset of the last row is
                // ((rows - 1) * cols) * 4.
                dstOffset += (GameState.rows - 1) * GameState.cols << 2;
            }
            else
            {
                dstOffset += (GameState.rows - 1) * GameState.cols;
            }
            if (!reverseX)
            {
                // Unary minus binds before the shift, so this is -2 * cols pixels: one row to undo
                // the row just written and one more to reach the row above it.
                xOffset = -GameState.cols << 1;
            }
        }
        
        // With both flips the block is turned 180 degrees. For cols 3 and rows 2 the writes go to
        // base+5, 4, 3 and then base+2, 1, 0.
        for (int rowIdx = 0; rowIdx < GameState.rows; rowIdx++)
        {
            for (int colIdx = 0; colIdx < GameState.cols; colIdx++)
            {
                GameState.buffer[dstOffset] = GameState.source[startOffset];
                // A 4-byte pixel is copied byte by byte in source order, so the bytes inside each
                // pixel keep their order even when the pixel order is mirrored.
                if (GameState.alphaEnabled)
                {
                    GameState.buffer[dstOffset + 1] = GameState.source[startOffset + 1];
                    GameState.buffer[dstOffset + 2] = GameState.source[startOffset + 2];
                    GameState.buffer[dstOffset + 3] = GameState.source[startOffset + 3];
                    dstOffset += xStep << 2;
                    startOffset += 4;
                }
                else
                {
                    dstOffset += xStep;
                    startOffset++;
                }
            }
            // The row jump is applied in pixels like xStep, so it is scaled by 4 here for 4-byte
            // pixels.
            if (GameState.alphaEnabled)
            {
                dstOffset += xOffset << 2;
            }
            else
            {
                dstOffset += xOffset;
            }
        }
    }


    /**
     * Returns half of size when bit value 2 is set, otherwise size itself when bit 0x20 is set,
     * otherwise 0. Bit 2 wins when both are set, so flags 0x22 with size 10 gives 5, flags 0x20
     * gives 10 and flags 0 gives 0.
     */
    public static int flagSize(int flags, int size)
    {
        if ((flags & 2) != 0)
        {
            return (size >> 1);
        }
        if ((flags & 0x20) != 0)
        {
            return size;
        }
        return 0;
    }


    /**
     * Outlines the triangle with three drawLine calls in the current colour of GameState.graphics;
     * nothing is filled.
     */
    public static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        GameState.graphics.drawLine(x1, y1, x2, y2);
        GameState.graphics.drawLine(x2, y2, x3, y3);
        GameState.graphics.drawLine(x3, y3, x1, y1);
    }


    /**
     * Returns score, frame time, state, pause flag, phase, elapsedBase and the four counters to
     * zero or false, then re-derives elapsed from the clock. ready is set to true only after
     * everything else has been reset.
     */
    public static void resetState()
    {
        GameState.elapsedBase = 0;
        GameState.score = 0;
        GameState.frameTime = 0;
        GameState.state = 0;
        GameState.paused = false;
        
        // The cast truncates the clock to 32 bits before startTime is subtracted. int subtraction
        // still gives the correct difference modulo 2^32 when the truncated clock has wrapped past
        // startTime.
        GameState.elapsed = (int)System.currentTimeMillis() - GameState.startTime;

        for (int i = 0; i < 4; i++)
        {
            GameState.counters[i] = 0;
        }
        GameState.ready = true;
        GameState.phase = 0;
    }


    /**
     * Drives the periodic timer work from wall-clock time. Calls closer than 50 ms apart return at
     * once. While running, it updates the frame timer through GameUtils2 and, at most once every
     * 200 ms of elapsed time, calls GameUtils.pauseUntilIdle and requests a redraw.
     */
    public static void updateTimer(int microseconds, int duration)
    {
        long now = System.currentTimeMillis();
        long dt = now - GameState.lastCheck;
        // A negative dt, meaning the clock went back, does not throttle, so the call goes on to
        // the checks below.
        if (dt >= 0 && dt < 50)
        {
            return;
        }
        // lastCheck is written only at the end, so while running is false every call passes the
        // throttle and returns here.
        if (!GameState.running) {
            return;
        }
        GameUtils2.updateFrameTimer();
        // If elapsed has fallen below timerBase, for example after resetState recomputed elapsed,
        // the base is moved to 1000 ms before elapsed so the 200 ms test fires at once. For
        // elapsed 500 and timerBase 3000, timerBase becomes -500, and 500 - (-500) = 1000 is over
        // 200.
        if (GameState.timerBase > GameState.elapsed)
        {
            GameState.timerBase = GameState.elapsed - 1000;
        }
        // Once elapsed has moved more than 200 ms past timerBase, the base is moved up to elapsed,
        // so this block runs at most once per 200 ms of elapsed time.
        if (GameState.elapsed - GameState.timerBase > 200)
        {
            GameUtils.pauseUntilIdle();
            GameState.timerBase = GameState.elapsed;
            GameState.needsRedraw = true;
        }
        GameState.lastCheck = System.currentTimeMillis();
    }



    /**
     * Reads size bytes from the resource numbered resourceId, starting at offset, into a new
     * array. The stream is kept in GameState.resourceStream while in use.
     */
    public static byte[] readResource(int resourceId, int offset, int size, byte[] data)
    {
        
        byte[] result = new byte[size];
        try
        {
            // A stream still open from an earlier call is closed first, so
            // GameState.resourceStream refers to at most one stream.
            GameEngine.closeStream(GameState.resourceStream);
            // The resource name is the letter b followed by the decimal id, so id 12 opens "b12".
            GameState.resourceStream = GameUtils.openResourceStream("b" + resourceId, offset);
            // Exceptions from opening or reading are swallowed. The caller still receives a
            // size-byte array with any bytes not read left at zero. A stream left open by a
            // failure is closed by the next call or by tickOver.
            GameUtils.readBytes(GameState.resourceStream, result, 0, size);
            GameState.resourceStream = GameEngine.closeStream(GameState.resourceStream);
        }
        catch (Exception e) {}
        return result;
    }


    /**
     * Values from 7 upwards free slot startIdx - 7 through IndexUtils.freeSlot, so 8 frees slot 1
     * and 17 frees slot 10. Values below 7 null out the half-open string range from table[startIdx
     * + 46] up to table[startIdx + 47]. For example 4 clears strings[table[50]] up to
     * strings[table[51] - 1].
     */
    public static void clearRange(int startIdx)
    {
        if (startIdx >= 7)
        {
            IndexUtils.freeSlot(startIdx - 7);
            return;
        }
        for (int i = GameState.table[startIdx + 46]; i < GameState.table[startIdx + 47]; i++)
        {
            GameState.strings[i] = null;
        }
    }


    /**
     * Passes false to destroyApp on the object held in GameState.device.
     */
    public static void quitApp()
    {
        DeviceHolder device = GameState.device;
        device.destroyApp(false);
    }


    /**
     * Runs one step of the dialog and action logic and sets needsPaint. It returns false only on
     * the inSpecial path. An open dialog blocks every other branch, and inSpecial only runs the
     * cursor action. Otherwise the step scans the entries, dispatches any pending menu action, and
     * then runs at most one of three branches: consuming actionDone, dispatching the busy action
     * queued by markDirty, or adjusting entries in cursor state 6.
     */
    public static boolean stepGame()
    {
        if (GameState.dialogOpen)
        {
            // The key code table[33] - 50 goes to the canvas at most once while dialogKeyDone
            // stays set. While dialogBusy is set the key is held back and the step still only
            // requests a paint.
            if (!GameState.dialogKeyDone && !GameState.dialogBusy)
            {
                GameUtils.initMenuTree();
                GameState.canvas.keyPressed(GameState.table[33] - 50);
                GameState.dialogKeyDone = true;
            }
            GameState.needsPaint = true;
            return true;
        }

        if (GameState.inSpecial)
        {
            // Cursor mode 0 is used whenever there is no cursor or the cursor index is negative.
            // The same lookup is repeated below and in drawHud and drawScreen.
            int actionCode = 0;
            if (GameState.hasCursor && GameState.cursor >= 0)
            {
                actionCode = GameState.cursorModes[GameState.cursor];
            }
            IndexUtils.runAction(actionCode, 1, 1);
            return false;
        }

        int cursorState = 0;
        if (GameState.hasCursor && GameState.cursor >= 0)
        {
            cursorState = GameState.cursorModes[GameState.cursor];
        }

        // while a redraw waits for input on these screens only the paint flag is set
        if (!GameState.needsRedraw || !GameState.pendingInput || cursorState != 0 && cursorState != 6)
        {
            if (GameState.flagM)
            {
                GameState.flagM = false;
            }

            // In cursor states 0, 2, 4 and 7, with no action in progress, every entry is scanned.
            // Inactive entries whose field 0 is 2 and whose kind is 1 or 2 copy their field 1 into
            // targetW (states 4 and 7) or targetX (states 0 and 2). Later matches overwrite
            // earlier ones, so the last qualifying entry in slot order wins.
            if ((cursorState == 0 || cursorState == 4 || (cursorState == 2 || cursorState == 7)) && !GameState.actionBusy)
            {
                int idx = 0;
                // entryId is read one slot ahead of the test. The modulo on the read after the
                // last slot (idx 250) wraps to entries[0], so that read stays inside the 250-slot
                // array.
                int entryId = GameState.entries[idx].id;
                while (idx < 250)
                {
                    if (!GameState.entries[idx].active)
                    {
                        int entryType = getKindOf(entryId);
                        if (getData(entryId, 0) == 2 && (entryType == 2 || entryType == 1))
                        {
                            int fieldValue = getData(entryId, 1);
                            if (cursorState == 4 || cursorState == 7)
                            {
                                GameState.targetW = fieldValue;
                            }
                            else
                            {
                                GameState.targetX = fieldValue;
                            }
                        }
                    }
                    idx++;
                    entryId = GameState.entries[idx % 250].id;
                }
            }

            // pendingAction -1 means nothing is pending. -3 runs cursor action 4 when a target is
            // set. -2 resets the action through GameUtils2.resetAction. Any other value is an
            // option passed to IndexUtils.applyOption. Every case ends with pendingAction back at
            // -1, so each request runs once.
            if (GameState.pendingAction != -1)
            {
                if (GameState.pendingAction == -3)
                {
                    if (GameState.pendingTarget != -1)
                    {
                        int stateCode = 0;
                        if (GameState.hasCursor && GameState.cursor >= 0)
                        {
                            stateCode = GameState.cursorModes[GameState.cursor];
                        }
                        IndexUtils.runAction(stateCode, 4, 0);
                    }
                }
                else if (GameState.pendingAction == -2)
                {
                    // Marking the action done and not busy makes the actionDone branch below
                    // consume it in this same step and clear the time accumulator.
                    GameUtils2.resetAction();
                    GameState.actionDone = true;
                    GameState.actionBusy = false;
                }
                else
                {
                    IndexUtils.applyOption(GameState.pendingAction);
                    GameState.actionDone = true;
                    GameState.actionBusy = false;
                }
                GameState.pendingAction = -1;
            }

            // Frame time and the queued action kind and parameter are read once here, so the
            // dispatch below uses the values that were current at the start of this part of the
            // step.
            int timeDelta = GameState.frameTime;
            int actionKind = GameState.actionKind;
            int paramValue = GameState.actionParam;

            GameState.timeAccum += timeDelta;

            // The second paint flag is dropped whenever a key or action flag is pending or cursor
            // state 6 is active.
            if (GameState.keyA || GameState.keyB || GameState.actionDone || GameState.actionBusy || cursorState == 6)
            {
                GameState.needsPaint2 = false;
            }

            // keyA is a one-shot request: it restarts the time accumulator and clears itself.
            // loadCatalog sets it.
            if (GameState.keyA)
            {
                GameState.timeAccum = 0;
                GameState.keyA = false;
            }

            // actionDone takes priority. It clears the accumulator and itself, and the rest of
            // this chain waits for a later step. The remaining branches run only while keyC and
            // keyD are both clear.
            if (GameState.actionDone)
            {
                GameState.timeAccum = 0;
                GameState.actionDone = false;
            }
            else if (!GameState.keyC && !GameState.keyD)
            {
                // A busy action or keyB is consumed once here: both flags are cleared and the
                // snapshot of actionKind picks the handler. Kind 2 enters state actionParam, 4
                // runs the back-key handler, 6 sends command 10, and any other kind does nothing.
                if (GameState.actionBusy || GameState.keyB)
                {
                    GameState.actionBusy = false;
                    GameState.keyB = false;
                    switch (actionKind)
                    {
                        case 2:
                        {
                            IndexUtils.enterState(paramValue);
                            break;
                        }
                        case 4:
                        {
                            GameUtils2.handleBackKey();
                            break;
                        }
                        case 6:
                        {
                            GameUtils.handleCommand(10, 1);
                            break;
                        }
                        default:
                            break;
                    }
                }
                else if (cursorState == 6 && (GameUtils2.hasFlag(131072) || GameUtils2.hasFlag(131074)))
                {
                    int idx = 0;
                    int entryId = GameState.entries[idx].id;
                    while (idx < 250)
                    {
                        if (!GameState.entries[idx].active && getData(entryId, 0) == 13 && getValueOrZero(entryId) < getData(entryId, 2))
                        {
                            // delta is about 0.8 of the frame time: 205/256 of it. For frameTime
                            // 40 this is 8200 >> 8 = 32, and for frameTime 1 the result 0 is
                            // raised to the minimum step of 1.
                            int delta = (timeDelta * 205) >> 8;
                            if (delta <= 0)
                            {
                                delta = 1;
                            }
                            int currentValue = GameEngine.getValue(entryId);
                            int newTarget = GameUtils2.getBlendedLevel(entryId);
                            if (GameUtils2.hasFlag(131072))
                            {
                                newTarget += delta;
                            }
                            else
                            {
                                newTarget -= delta;
                            }
                            GameEngine.setTarget(entryId, currentValue, newTarget);
                        }
                        idx++;
                        entryId = GameState.entries[idx % 250].id;
                    }
                }
            }
        }

        // Every path that reaches here requests a paint and reports true.
        GameState.needsPaint = true;
        return true;
    }


    /**
     * Looks up a list through table[listId + 174], which gives base. table[109 + base + 2] holds
     * the element count and the elements start at table[109 + base + 3]. Returns the position of
     * the first element equal to value, or -1. With base 10 the count is at table[121] and the
     * elements begin at table[122].
     */
    public static int findListIndex(int listId, int value)
    {
        short base = GameState.table[listId + 174];
        for (int i = 0; i < GameState.table[109 + (base + 2)]; i++)
        {
            if (GameState.table[109 + (base + 3 + i)] == value)
            {
                return i;
            }
        }
        return -1;
    }


    // returns a copy twice as long, or a new array of 8 when there is none
    public static int[] growArray(int[] arr)
    {
        // Old elements keep their indices and the new upper half is zero. An empty array comes
        // back empty because 0 << 1 is 0, so only null gets the 8 starting slots.
        int[] result;
        if (arr != null)
        {
            result = new int[arr.length << 1];
            for (int i = 0; i < arr.length; i++)
            {
                result[i] = arr[i];
            }
        }
        else
        {
            result = new int[8];
        }
        return result;
    }


    // keeps each node of the chain inside the bounds of its parent
    public static void clampToParent(int entryId)
    {
        Entity e;
        // Walks up from entryId one parent at a time. Each pass checks the current node against
        // its parent and then continues with the parent, until a node whose parent is -1 is
        // reached.
        for (; (e = GameState.entries[IndexUtils.resolveIndex(entryId)]).parent != -1; entryId = e.parent)
        {
            Entity parent = GameState.entries[IndexUtils.resolveIndex(e.parent)];
            // The walk stops entirely at the first parent without a transform array, so ancestors
            // above it are not checked.
            if (parent.transform == null)
            {
                return;
            }
            // The parent's transform[0] and transform[1] are shifted right by 8 to drop their 8
            // low bits, then converted for this child through GameEngine.scaleX and
            // IndexUtils.scaleY.
            int dx = GameEngine.scaleX(e.id, parent.transform[0] >> 8);
            int dy = IndexUtils.scaleY(e.id, parent.transform[1] >> 8);
            // Each axis is corrected on its own call, and Integer.MIN_VALUE is passed for the axis
            // that call does not set. For example offsetX 10, width 30, parent width 100 and dx 70
            // gives 10 + 30 + 70 = 110 > 100. The parent's x target becomes 100 - 30 - 10 = 60.
            if (e.offsetX + dx < 0)
            {
                GameEngine.setTarget(e.parent, -e.offsetX, Integer.MIN_VALUE);
            }
            else if (e.offsetX + e.width + dx > parent.width)
            {
                GameEngine.setTarget(e.parent, parent.width - e.width - e.offsetX, Integer.MIN_VALUE);
            }
            if (e.offsetY + dy < 0)
            {
                GameEngine.setTarget(e.parent, Integer.MIN_VALUE, -e.offsetY);
            }
            else if (e.offsetY + e.height + dy > parent.height)
            {
                GameEngine.setTarget(e.parent, Integer.MIN_VALUE, parent.height - e.height - e.offsetY);
            }
        }
    }


    /**
     * IndexUtils.drawCustom gets the first chance to draw. Only when it returns false is the
     * built-in look for kindFlag 1, 2 or 3 drawn, and other kinds draw nothing.
     */
    public static void drawWidget(int entryId, int frame, int x, int y, int w, int h)
    {
        if (!IndexUtils.drawCustom(entryId, GameState.entries[IndexUtils.resolveIndex(entryId)].fields, frame, x, y, w, h))
        {
            Entity e = GameState.entries[IndexUtils.resolveIndex(entryId)];
            switch (e.kindFlag)
            {
                case 1:
                {
                    // Kind 1 is a bar: a full-size 0xAAAAAA grey rectangle, then a white
                    // (0xFFFFFF) rectangle whose width comes from GameEngine.getProgress, so that
                    // value is used directly as a pixel width.
                    GameState.graphics.setColor(11184810);
                    GameState.graphics.fillRect(x, y, w, h);
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.fillRect(x, y, GameEngine.getProgress(entryId, 0), h);
                    return;
                }
                case 2:
                {
                    if (frame == 0)
                    {
                        // Text is drawn only for frame 0. Anchor 20 is Graphics.TOP |
                        // Graphics.LEFT (16 + 4), so x and y are the top-left corner of the text.
                        IndexUtils.drawText(GameUtils.getNodeProperty(entryId, 0), GameEngine.getLabel(entryId), x, y, 20);
                    }
                    break;
                }
                case 3:
                {
                    // Kind 3 is a box: black fill and a white outline, with two diagonals drawn
                    // across it when GameUtils2.isVisible reports true. In MIDP drawRect covers w
                    // + 1 by h + 1 pixels, so the outline reaches one pixel past the fill.
                    GameState.graphics.setColor(0);
                    GameState.graphics.fillRect(x, y, w, h);
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.drawRect(x, y, w, h);
                    if (GameUtils2.isVisible(entryId))
                    {
                        GameState.graphics.drawLine(x, y, x + w, y + h);
                        GameState.graphics.drawLine(x + w, y, x, y + h);
                    }
                    return;
                }
                default:
                    break;
            }
        }
    }


    /**
     * Allocates the 37-int transform array only once; an entity that already has one keeps all its
     * values. Indices 8 and 10 start at Integer.MAX_VALUE, 9, 11, 28 and 29 at Integer.MIN_VALUE,
     * 12, 13, 19 and 20 at 1024, and 14 to 18, 22 and 23 at 256. Every index not written here,
     * such as 24 to 27, 30, 31 and 34 to 36, keeps Java's default of 0.
     */
    public static void initTransform(Entity e)
    {
        if (e.transform == null)
        {
            e.transform = new int[37];
            e.transform[0] = e.transform[1] = 0;
            e.transform[2] = e.transform[3] = 0;
            e.transform[4] = e.transform[5] = 0;
            e.transform[6] = e.transform[7] = 0;
            e.transform[11] = e.transform[9] = Integer.MIN_VALUE;
            e.transform[10] = e.transform[8] = Integer.MAX_VALUE;
            e.transform[28] = e.transform[29] = Integer.MIN_VALUE;
            e.transform[12] = 1024;
            e.transform[13] = 1024;
            e.transform[32] = 0;
            e.transform[33] = 0;
            e.transform[14] = 256;
            e.transform[15] = 256;
            e.transform[16] = 256;
            e.transform[17] = 256;
            e.transform[18] = 256;
            e.transform[19] = 1024;
            e.transform[20] = 1024;
            e.transform[21] = 0;
            e.transform[22] = 256;
            e.transform[23] = 256;
        }
    }


    /**
     * Returns the entry's height field, or 0 when entryId is -1; the id goes through
     * IndexUtils.resolveIndex before indexing entries.
     */
    public static int getValueOrZero(int entryId)
    {
        int result = 0;
        if (entryId != -1)
        {
            Entity e = GameState.entries[IndexUtils.resolveIndex(entryId)];
            result = e.height;
        }
        return result;
    }


    /**
     * Returns the entry's kind field, or -1 when entryId is -1; stepGame and markDirty compare the
     * result with specific kinds.
     */
    public static int getKindOf(int entryId)
    {
        int result = -1;
        if (entryId != -1)
        {
            Entity e = GameState.entries[IndexUtils.resolveIndex(entryId)];
            result = e.kind;
        }
        return result;
    }


    /**
     * Walks from entryId up to the root. Each node adds its offsetX, and each node with a parent
     * also adds the parent's GameEngine.getValue converted through scaleX for that node. For a
     * child with offsetX 5, a parent value that scales to 10, and a root parent with offsetX 20,
     * the result is startX + 5 + 10 + 20.
     */
    public static int sumOffset(int entryId, int startX)
    {
        int totalX = startX;
        
        while (entryId != -1)
        {
            Entity e = GameState.entries[IndexUtils.resolveIndex(entryId)];

            int parentValue = 0;
            if (e.parent != -1)
            {
                parentValue = GameEngine.scaleX(e.id, GameEngine.getValue(e.parent));
            }
            
            entryId = e.parent;
            totalX += e.offsetX + parentValue;
        }
        
        return totalX;
    }


    /**
     * Returns fields[index] only when the fields array exists and count is greater than index, and
     * 0 otherwise. A stored 0 and a missing field therefore look the same to callers.
     */
    public static int getData(int entityId, int index)
    {
        if (GameState.entries[IndexUtils.resolveIndex(entityId)].fields != null && GameState.entries[IndexUtils.resolveIndex(entityId)].count > index)
        {
            return GameState.entries[IndexUtils.resolveIndex(entityId)].fields[index];
        }
        return 0;
    }


    /**
     * Moves the entry by dx and dy relative to its current offsets, with no bounds check;
     * clampToParent is a separate step.
     */
    public static void addOffset(int entryId, int dx, int dy)
    {
        Entity entry = GameState.entries[IndexUtils.resolveIndex(entryId)];
        entry.offsetX += dx;
        entry.offsetY += dy;
    }

    /**
     * Creates the node through GameUtils.createNode, gives it the requested position and size,
     * sets bit 0x40 in its flags, and returns the new node's id rather than the object.
     */
    public static int createNode(int parentId, int childId, int x, int y, int w, int h, boolean overflow)
    {
        Entity node = GameUtils.createNode(parentId, childId);
        node.offsetX = x;
        node.offsetY = y;
        node.width = w;
        node.height = h;
        node.flags |= 0x40;
        return node.id;
    }

    /**
     * Recursively copies the current transform[0] and transform[1] into slots 2 and 3 and slots 28
     * and 29, for e and every descendant. Nodes without a transform are still walked, so their
     * children are reached. Recursion depth equals tree depth.
     */
    public static void updateChildren(Entity e)
    {
        if (e.transform != null)
        {
            e.transform[28] = e.transform[2] = e.transform[0];
            e.transform[29] = e.transform[3] = e.transform[1];
        }
        for (int i = 0; i < e.childCount; i++)
        {
            updateChildren(GameState.entries[IndexUtils.getChildIndex(e, i)]);
        }
    }

    /**
     * Reads transform[34]. Like other transform reads it needs the array allocated, for example by
     * initTransform; otherwise a NullPointerException is thrown.
     */
    public static int getExtra(int entryId)
    {
        return GameState.entries[IndexUtils.resolveIndex(entryId)].transform[34];
    }

    /**
     * Records that the aspects in flagMask changed on an entry and reacts to them. A mask the
     * entry does not listen to is handed up to its parent. A matching entry stamps elapsed into
     * dirtyTime for each bit, saves a value or removes point-table rows for some single-flag
     * masks, and runs widget handling by kindFlag. For mask 64 it also triggers the action in
     * fields[0], either at once or by queuing it in actionBusy and actionKind for stepGame.
     */
    public static void markDirty(int entryId, int flagMask)
    {
        // Nothing is recorded before the tree is ready. Reaching -1 ends the walk to the parents
        // without effect.
        if (!GameState.treeReady) return;
        if (entryId == -1) return;
        
        Entity e = GameState.entries[IndexUtils.resolveIndex(entryId)];
        // If none of the bits in flagMask appear in this entry's mask, the whole call moves to the
        // parent. The first ancestor that listens handles it, and if none does the call ends at
        // the root.
        if ((flagMask & e.mask) == 0)
        {
            markDirty(e.parent, flagMask);
            return;
        }

        // Each of the low 24 bits set in flagMask gets the current elapsed time in dirtyTime. Mask
        // 4160 (bits 6 and 12) stamps dirtyTime[6] and dirtyTime[12].
        int bit = 0;
        int tmpMask = flagMask;
        while (bit < 24)
        {
            if ((tmpMask & 0x1) == 1)
            {
                e.dirtyTime[bit] = GameState.elapsed;
            }
            tmpMask >>= 1;
            bit++;
        }

        // The checks below compare the whole mask with single values, so a combined mask such as
        // 128 | 64 runs none of them. Slots 30 and 31 need the transform array to exist.
        if (flagMask == 128)
        {
            e.transform[30] = GameEngine.getValue(entryId);
        }
        if (flagMask == 4096)
        {
            e.transform[31] = GameUtils2.getBlendedLevel(entryId);
        }
        // Removes every point-table row whose id is this entry, moving the later rows down one
        // place each time.
        if (flagMask == 131072)
        {
            int removed = 0;
            while (removed < GameState.ptCount)
            {
                if (GameState.pointTable[removed].id == entryId)
                {
                    GameState.ptCount--;
                    int idx = removed;
                    while (idx < GameState.ptCount)
                    {
                        GameState.pointTable[idx].type = GameState.pointTable[idx + 1].type;
                        GameState.pointTable[idx].id = GameState.pointTable[idx + 1].id;
                        GameState.pointTable[idx].x = GameState.pointTable[idx + 1].x;
                        GameState.pointTable[idx].y = GameState.pointTable[idx + 1].y;
                        idx++;
                    }
                    // Stepping back re-examines the slot that just received a shifted row. Ids [5,
                    // 7, 7, 9] with count 4 and entry 7 become [5, 7, 9] with count 3, then, after
                    // the recheck of slot 1, [5, 9] with count 2.
                    removed--;
                }
                removed++;
            }
        }

        if (e.kindFlag != 0)
        {
            // Resolves the same entry again; target and e refer to the same slot.
            Entity target = GameState.entries[IndexUtils.resolveIndex(entryId)];
            switch (target.kindFlag)
            {
                case 3:
                {
                    // A kind 3 box reacts only to mask 64 and sets its checked state to the
                    // opposite of GameUtils2.isVisible.
                    if (flagMask == 64)
                    {
                        GameUtils.setItemChecked(entryId, !GameUtils2.isVisible(entryId));
                    }
                    break;
                }
                case 1:
                {
                    int kind = getKindOf(entryId);

                    // Mask 4194304 stores node property 3, cut to a byte, into itemStates at the
                    // slot given by property 0. A negative slot is ignored.
                    if (flagMask == 4194304)
                    {
                        int slot = GameUtils.getNodeProperty(entryId, 0);
                        byte value = (byte)GameUtils.getNodeProperty(entryId, 3);
                        if (slot >= 0)
                        {
                            GameState.itemStates[slot] = value;
                        }
                    }

                    // With mask 65536 the unit value is updated unless the kind is 3. With any
                    // other mask it is updated only for 256 or 8192.
                    if ((flagMask == 65536) ? kind != 3 : (flagMask == 256 || flagMask == 8192))
                    {
                        GameEngine.updateUnitValue(entryId);
                    }

                    // Mask 2097152 turns the last drag delta into one step along the slider's
                    // axis. Property 4 selects vertical, and property 5 is the step added to or
                    // subtracted from GameUtils.getSlotSize.
                    if (flagMask == 2097152)
                    {
                        int dx = GameState.dragDelta[0];
                        int dy = GameState.dragDelta[1];
                        int absDx = dx;
                        int absDy = dy;
                        if (dx < 0) absDx = -dx;
                        if (dy < 0) absDy = -dy;

                        boolean vertical = GameUtils.getNodeProperty(entryId, 4) != 0;
                        boolean positive = false;
                        boolean negative = false;

                        // A horizontal slider reacts only when |dx| > |dy|: right is positive and
                        // left negative. A vertical one reacts only when |dy| > |dx|, and up
                        // (negative dy) is positive. Equal magnitudes do nothing. dx -12 with dy 3
                        // on a horizontal slider gives a step down.
                        if (!vertical)
                        {
                            if (absDx > absDy)
                            {
                                if (dx > 0) positive = true;
                                if (dx < 0) negative = true;
                            }
                        }
                        else if (absDx < absDy)
                        {
                            if (dy < 0) positive = true;
                            if (dy > 0) negative = true;
                        }

                        int stepSize = GameUtils.getNodeProperty(entryId, 5);
                        if (positive)
                        {
                            GameUtils2.setCounter(entryId, GameUtils.getSlotSize(entryId) + stepSize);
                        }
                        if (negative)
                        {
                            GameUtils2.setCounter(entryId, GameUtils.getSlotSize(entryId) - stepSize);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // fields is read for every handled entry from here on, so it must be non-null whenever the
        // test below passes.
        int[] flags = e.fields;

        // Actions start only when no action is queued and no key flag is set. A second action
        // cannot replace one that stepGame has not yet consumed.
        if (!GameState.actionDone && !GameState.actionBusy && !GameState.keyC && !GameState.keyD && !GameState.keyA && !GameState.keyB)
        {
            int action = flags[0];
            // Only mask 64 triggers the entry's action; fields[0] selects which one.
            if (flagMask == 64)
            {
                switch (action)
                {
                    case 3:
                    {
                        GameUtils2.handleBackKey();
                        break;
                    }
                    case 11:
                    {
                        IndexUtils.enterState(-1);
                        break;
                    }
                    case 4:
                    {
                        // The enclosing test already requires keyC and keyD to be false, so this
                        // reduces to confirmExit together with transitionCode 200. The other path
                        // queues kind 4, and stepGame later runs the back-key handler for it.
                        if (GameState.confirmExit && (GameState.keyC || GameState.keyD || GameState.transitionCode == 200))
                        {
                            GameState.actionKind = 7;
                            GameState.actionParam = -1;
                            GameState.keyC = false;
                            GameState.keyD = true;
                        }
                        else
                        {
                            GameState.actionDone = false;
                            GameState.actionBusy = true;
                            GameState.actionKind = 4;
                        }
                        GameState.actionParam = -1;
                        break;
                    }
                    case 7:
                    {
                        GameState.actionParam = -1;
                        GameState.keyC = false;
                        // On screen 14 the save slots are cleared and kind 6 is queued, so
                        // stepGame later sends command 10. Elsewhere a set pendingTarget with
                        // nothing pending becomes request -3 before command 11 is sent.
                        if (GameState.screenId == 14)
                        {
                            GameState.keyD = true;
                            GameEngine.clearSaveSlots();
                            GameState.actionKind = 6;

                            GameState.actionDone = false;
                            GameState.actionBusy = true;
                            GameState.keyA = false;
                            GameState.keyB = true;
                        }
                        else
                        {
                            GameState.transitionCode = 0;
                            if (GameState.pendingTarget != -1 && GameState.pendingAction == -1)
                            {
                                GameState.pendingAction = -3;
                            }
                            GameUtils.handleCommand(11, 1);
                        }
                        break;
                    }
                    case 12:
                    {
                        GameUtils2.resumeGame();
                        break;
                    }
                    case 25:
                    {
                        GameUtils.isSpecialItemActive();
                        break;
                    }
                    case 6:
                    {
                        // Screen 5 sends command 10 at once. Other screens set kind 6 with keyD.
                        // Only screens 8, 14 and 15 also mark the action busy, so that stepGame
                        // dispatches it.
                        if (GameState.screenId == 5)
                        {
                            GameUtils.handleCommand(10, 1);
                        }
                        else
                        {
                            GameState.actionKind = 6;
                            GameState.actionParam = -1;
                            GameState.keyC = false;
                            GameState.keyD = true;

                            switch (GameState.screenId)
                            {
                                case 14:
                                case 15:
                                case 8:
                                {
                                    GameState.actionDone = false;
                                    GameState.actionBusy = true;
                                    GameState.keyA = false;
                                    GameState.keyB = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 24:
                    {
                        GameEngine.handleMenuKey();
                        break;
                    }
                    default:
                    {
                        // Only action 2 is handled here, and not while transitionCode is 200.
                        // fields[1] picks a 4-short row in table starting at 187.
                        if (2 == action && GameState.transitionCode != 200)
                        {
                            // Row n starts at table[187 + 4n]: for fields[1] = 3 the sub-action is
                            // table[199] and the target state table[200].
                            short subAction = GameState.table[187 + (flags[1] << 2)];
                            short targetState = GameState.table[187 + ((flags[1] << 2) + 1)];

                            if (subAction == 1)
                            {
                                GameState.actionDone = false;
                                GameState.actionBusy = true;
                            }

                            // Sub-actions 2 and 3 with target state 0 defer the state change only
                            // for fields[1] equal to 0, 7 or 13; 0 and 13 also set keyB.
                            if ((subAction == 3 || subAction == 2) && targetState == 0)
                            {
                                switch (flags[1])
                                {
                                    case 0:
                                    case 13:
                                    {
                                        GameState.keyA = false;
                                        GameState.keyB = true;
                                        GameState.actionDone = false;
                                        GameState.actionBusy = true;
                                        break;
                                    }
                                    case 7:
                                    {
                                        GameState.actionDone = false;
                                        GameState.actionBusy = true;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }

                            // A busy action defers the state change: kind 2 and fields[1] are
                            // queued, and stepGame later calls IndexUtils.enterState(actionParam).
                            // Otherwise the state is entered at once.
                            if (GameState.actionBusy)
                            {
                                GameState.actionKind = 2;
                                GameState.actionParam = flags[1];
                            }
                            else
                            {
                                IndexUtils.enterState(flags[1]);
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws the laid-out text runs in GameState.itemData over the visible window, starting at the
     * vertical offset widths[lineIndex]. A run is 6 entries: text start, length, x, y, and field
     * 5, which the fit test subtracts from scrollBase; the text comes from GameState.text. Any
     * negative entry is a one-entry control code that changes font or colour. The colour in use on
     * entry is restored at the end.
     */
    public static void drawItems(int font, int x, int y, int lineIndex)
    {
        if (!GameState.visible)
        {
            return;
        }
        
        int savedColor = GameState.graphics.getColor();
        int startX = font;
        int i = 0;
        
        // firstLine is the vertical offset to scroll past. When range is positive it is capped at
        // range, so the window cannot scroll beyond the content.
        int firstLine = GameState.widths[lineIndex];
        // lastLine is the height limit: widths[scrollTop] when scrollTop is set, otherwise
        // scrollBase + 1.
        int lastLine = GameState.scrollTop >= 0 ? GameState.widths[GameState.scrollTop] : GameState.scrollBase + 1;
        
        int range = GameState.scrollEnd - GameState.scrollBase;
        if (range > 0 && firstLine > range)
        {
            firstLine = range;
        }
        
        while (i < GameState.itemCount)
        {
            if (GameState.itemData[i] < 0)
            {
                // negative entries switch the font or the colour
                int code = -GameState.itemData[i] - 1;
                // code = -value - 1. Codes below 16383 choose the font: 0 returns to the starting
                // font, any other code selects font 1024. Higher codes choose a colour after
                // subtracting 16383: 0 restores the saved colour, 1 is white and anything else is
                // 58878. So -1 restores the font and -16385 selects white.
                if (code < 16383)
                {
                    font = (code == 0) ? startX : 1024;
                }
                else
                {
                    code -= 16383;
                    GameState.graphics.setColor(code == 0 ? savedColor : ((code == 1) ? 16777215 : 58878));
                }
                i++;
                continue;
            }

            // Runs are in top-to-bottom order: the first one at or past lastLine ends the loop.
            int lineY = GameState.itemData[i + 3] - firstLine;
            if (lineY >= lastLine)
            {
                break;
            }
            
            // A run is drawn only if it starts at or below the top and its field 5 still fits
            // within scrollBase.
            if (lineY >= 0 && lineY <= GameState.scrollBase - GameState.itemData[i + 5])
            {
                int drawY = lineY + y;
                int drawX = x + GameState.itemData[i + 2];
                short start = GameState.itemData[i];
                String text = GameState.text.substring(start, start + GameState.itemData[i + 1]);
                IndexUtils.drawText(font, text, drawX, drawY, 20);
            }
            else if (lineY >= 0)
            {
                // The first run that starts below the top but does not fit ends the loop, while
                // runs above the top (negative lineY) are skipped and the loop continues.
                break;
            }
            i += 6;
        }
        
        GameState.graphics.setColor(savedColor);
    }

    /**
     * Moves the menu selection: 2 goes one down, capped at menuMax, and 4 goes one up, capped at
     * 0. False means the move hit the cap and menuIndex was put back. Any other value returns true
     * without changing anything. With menuMax 3 and menuIndex 3, navigate(2) gives false and
     * leaves 3.
     */
    public static boolean navigate(int index)
    {
        if (index == 2)
        {
            if (++GameState.menuIndex > GameState.menuMax)
            {
                GameState.menuIndex = GameState.menuMax;
                return false;
            }
        }
        else if (index == 4)
        {
            if (--GameState.menuIndex < 0)
            {
                GameState.menuIndex = 0;
                return false;
            }
        }
        return true;
    }


    /**
     * Draws text glyph by glyph from sprite-based font data. For each character
     * GameUtils2.indexOfChar gives the glyph index, and per-font tables in fontData give the
     * sprite id, the x and y offsets and the advance. The start of each table is looked up at an
     * index derived from fontId - 3, so fontId must be at least 3.
     */
    public static void drawString(int fontId, String text, int x, int y)
    {
        for (int i = 0; i < text.length(); i++)
        {
            int glyphIndex = GameUtils2.indexOfChar(fontId, text.charAt(i));
            byte glyphId = GameState.fontData[36 + (GameState.fontData[35 + (fontId - 3)] + glyphIndex)];
            // A sprite id of 0 or less draws nothing, which suits blanks, but the advance below
            // still moves x.
            if (glyphId > 0)
            {
                // Sprites are numbered from 0, so id n draws sprite n - 1 at the glyph's offsets,
                // with anchor 20, top-left.
                GameEngine.drawSprite(glyphId - 1, x + GameState.fontData[2 + (GameState.fontData[1 + (fontId - 3)] + glyphIndex)], y + GameState.fontData[3 + (GameState.fontData[2 + (fontId - 3)] + glyphIndex)], 20, 0);
            }
            x += GameState.fontData[1 + (GameState.fontData[0 + (fontId - 3)] + glyphIndex)];
        }
    }


    /**
     * Closes the shared resource stream, which closeStream's return value replaces, and drops the
     * cache reference.
     */
    public static void tickOver()
    {
        GameState.resourceStream = GameEngine.closeStream(GameState.resourceStream);
        GameState.cache = null;
    }


    /**
     * Creates the shared Random on first use. Masking off the sign bit gives 0 to 2^31 - 1, so
     * nextRandom() % n is never negative, as pickTarget needs for its indices.
     */
    public static int nextRandom()
    {
        if (GameState.random == null)
        {
            GameState.random = new Random();
        }
        return GameState.random.nextInt() & 0x7fffffff;
    }


    /**
     * Appends one run from data to GameState.dataBuffer and returns the index just past the run's
     * terminator, so calls can be chained over a packed array. data[offset] is skipped and the run
     * starts at data[offset + 1]. The run ends before the first -16777215 found from offset + 2
     * on.
     */
    public static int loadData(int[] data, int offset)
    {
        int size = 0;
        int i = offset + 1;

        // data[offset + 1] is copied without being tested, so every run holds at least one value.
        // A missing terminator runs the scan off the array and throws
        // ArrayIndexOutOfBoundsException. For data [h, a, b, T] with offset 0, size becomes 2, a
        // and b are copied, and 4 is returned.
        do
        {
            size++;
            i++;
        }
        while (data[i] != -16777215);
        
        // The first run creates the buffer; later runs grow it by copying the old contents into a
        // new array with size more slots and appending the new run after them.
        if (GameState.dataBuffer == null)
        {
            GameState.dataBuffer = new int[size];
            System.arraycopy(data, offset + 1, GameState.dataBuffer, 0, size);
        }
        else
        {
            int[] temp = new int[GameState.dataBuffer.length];
            System.arraycopy(GameState.dataBuffer, 0, temp, 0, GameState.dataBuffer.length);
            GameState.dataBuffer = null;
            GameState.dataBuffer = new int[temp.length + size];
            System.arraycopy(temp, 0, GameState.dataBuffer, 0, temp.length);
            System.arraycopy(data, offset + 1, GameState.dataBuffer, temp.length, size);
        }
        
        return i + 1;
    }


    /**
     * Key codes 0, 1, 8, 13, 14, 15 and 16 count as special; every other code returns false.
     */
    public static boolean isSpecialKey(int keyCode)
    {
        switch (keyCode)
        {
            case 8:
            case 0:
            case 1:
            case 13:
            case 14:
            case 15:
            case 16:
                return true;
        }
        return false;
    }


    /**
     * Builds GameState.catalog from list 0 of the catalog episode and merges saved unit data into
     * it. Each catalog row is 4 ints: id, quantity, slot and value, with the value starting at -1.
     * Each saved 4-int record updates the first row with the same id. The merged list is saved
     * again, selection state is derived from itemStates[3], and keyA makes the next stepGame
     * restart its time accumulator.
     */
    public static void loadCatalog()
    {
        GameUtils2.loadEpisode(0, "CATALOG");
        GameUtils.loadBank(7);
        int[] catalogData = GameUtils.loadList(0, 65536, null);
        
        // The list is read as triples, so a leftover value is ignored: a length of 7 gives 2 rows.
        int entryCount = catalogData.length / 3;
        GameState.catalog = null;
        GameState.catalog = new int[entryCount << 2];
        
        for (int i = 0; i < entryCount; i++)
        {
            GameState.catalog[(i << 2)] = catalogData[i * 3];
            GameState.catalog[(i << 2) + 1] = catalogData[i * 3 + 1];
            GameState.catalog[(i << 2) + 2] = catalogData[i * 3 + 2];
            GameState.catalog[(i << 2) + 3] = -1;
        }
        
        int[] inventoryData = GameEngine.loadUnitList();
        if (inventoryData != null)
        {
            for (int i = 0; i < inventoryData.length; i += 4)
            {
                int itemId = inventoryData[i];
                int quantity = inventoryData[i + 1];
                int slotPos = inventoryData[i + 2];
                int itemValue = inventoryData[i + 3];
                
                // Only the first catalog row with a matching id is updated. The quantity is copied
                // only when it is 1, and the value only when the saved slot equals the row's slot.
                for (int j = 0; j < GameState.catalog.length; j += 4)
                {
                    if (itemId == GameState.catalog[j])
                    {
                        if (quantity == 1)
                        {
                            GameState.catalog[j + 1] = quantity;
                        }
                        if (slotPos == GameState.catalog[j + 2])
                        {
                            GameState.catalog[j + 3] = itemValue;
                        }
                        break;
                    }
                }
            }
        }
        
        GameEngine.saveUnitList();
        GameState.selectedFlag = GameState.itemStates[3];
        // table[189] becomes 0 when selectedFlag is positive and 2 when it is 0 or negative.
        GameState.table[189] = (short)(GameState.selectedFlag > 0 ? 0 : 2);
        GameState.keyA = true;
        GameState.keyB = false;
    }


    /**
     * Builds the display lines for a menu from every stride-th value of items, beginning at
     * baseIdx. Each label is wrapped to lineWidth in font 1024, and each line is stored as "i
     * text", where i is the item's position. drawMenu parses the number before the first space to
     * know when a new item starts. A label GameUtils2.getMenuLabel returns as null adds no lines.
     */
    public static String[] buildStringList(int lineWidth, int[] items, int stride, int baseIdx, int startIdx)
    {
        int itemCount = items.length / stride;
        int totalLines = 0;
        for (int i = 0; i < itemCount; i++)
        {
            String menuEntry = GameUtils2.getMenuLabel(items[baseIdx], startIdx, i);
            if (menuEntry != null)
            {
                // The array is sized with IndexUtils.splitText while the fill below uses
                // GameEngine.wrapText with the same width and font, so both must split a label
                // into the same number of lines.
                totalLines += IndexUtils.splitText(menuEntry, lineWidth, 1024, -1).length;
            }
            baseIdx += stride;
        }

        String[] result = new String[totalLines];
        int lineIdx = 0;
        // The counting pass moved baseIdx on by one stride per item; this returns it to the start.
        baseIdx -= itemCount * stride;
        for (int i = 0; i < itemCount; i++)
        {
            String menuEntry = GameUtils2.getMenuLabel(items[baseIdx], startIdx, i);
            if (menuEntry != null)
            {
                String[] lines = GameEngine.wrapText(menuEntry, lineWidth, 1024);
                int linesLen = lines.length;
                for (int k = 0; k < linesLen; k++)
                {
                    // Item 1 whose label wraps into two lines yields "1 first part" and "1 second
                    // part".
                    result[lineIdx + k] = "" + i + " " + lines[k];
                }
                clearArray(lines);
                lineIdx += linesLen;
            }
            baseIdx += stride;
        }
        
        return result;
    }


    /**
     * Sets each element to null so this array no longer holds the strings; a null array is
     * ignored. Callers usually drop their own reference to the array afterwards.
     */
    public static void clearArray(String[] arr)
    {
        if (arr != null)
        {
            for (int i = 0; i < arr.length; i++)
            {
                arr[i] = null;
            }
        }
    }


    /**
     * Releases level data in a fixed order. If nothing is busy it first waits for idle and resets
     * the index. Mode-specific data goes through cleanupState, then buffers, image groups 4 and 1,
     * the string range for 4, and slots 1 and 11 are freed. The catalog is reloaded at the end
     * when catalogOpen is set.
     */
    public static void unloadLevel()
    {
        if (!GameUtils.isBusy())
        {
            GameUtils.pauseUntilIdle();
            IndexUtils.resetIndex();
        }
        
        if (GameState.mode != 0)
        {
            cleanupState();
        }
        
        GameState.dataBuffer = null;
        GameState.inventory = null;
        GameUtils2.releaseImages(4);
        clearRange(8);
        clearRange(4);
        GameUtils2.releaseImages(1);
        IndexUtils.freeSlot(11);
        
        if (GameState.catalogOpen)
        {
            loadCatalog();
        }
    }


    /**
     * Paints the 176 by 205 title screen on black: an optional loading text with 0 to 3 trailing
     * dots and the title text centred at x 88.
     */
    public static void drawTitle()
    {
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 176, 205);
        
        IndexUtils.getLineHeight(1025);
        int startY = 68 + (IndexUtils.getLineHeight(1025) >> 1);
        
        if (GameState.loading)
        {
            // The dot count cycles 0, 1, 2, 3 as loadTick counts up, because & 3 keeps the two low
            // bits.
            int dots = GameState.loadTick & 3;
            GameState.loadTick++;
            
            String dotsStr = GameState.strings[25];
            // The width is measured with three dots whatever the current count, so the text's x
            // position stays fixed while the dots grow.
            int totalWidth = GameUtils2.measureText(1024, dotsStr) + 3 * GameUtils2.measureText(1024, ".");
            
            for (int i = 0; i < dots; i++)
            {
                dotsStr = new StringBuffer().append(dotsStr).append(".").toString();
            }
            
            GameState.graphics.setColor(16777215);
            // x is 176 - totalWidth - 11, or 11 when that would be 0 or less, so long text starts
            // at the left margin instead of off screen.
            GameUtils2.drawText2(1024, dotsStr, 20, 176 - totalWidth - 11 > 0 ? 176 - totalWidth - 11 : 11, 180, 154, 16777215);
        }
        
        // startY adds half a line height and this removes it again, so the title line is at y 68,
        // or 102 when titleMode is 1.
        int titleY = startY - (IndexUtils.getLineHeight(1025) >> 1);
        if (GameState.titleMode == 1)
        {
            titleY = 102;
        }
        
        GameState.graphics.setColor(16777215);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER (16 + 1). The text is centred on x 88 and
        // placed half a line above titleY: a line height of 20 with titleY 68 gives top 58.
        IndexUtils.drawText(1025, GameState.strings[6], 88, titleY - (IndexUtils.getLineHeight(1025) >> 1), 17);
    }


    /**
     * Starts a block with no index, flag1 false, the four slots reset and flag3 true. updateGame
     * uses it to start scripts from GameState.scripts.
     */
    public static int readArrayBlock(int[] data, int offset)
    {
        return readBlock(data, offset, -1, false, true, true);
    }


    /**
     * Copies one block from data into GameState.blockData and resets the block playback state.
     * data[offset] is skipped and the block runs from offset + 1 up to the first -16777211 found
     * from offset + 2, the same scan as loadData. The return value is the index just past the
     * terminator.
     */
    public static int readBlock(int[] data, int offset, int idx, boolean flag1, boolean flag2, boolean flag3)
    {
        GameEngine.resetState(true);
        int size = 0;
        GameState.blockStart = offset;
        int i = offset + 1;
        
        // As in loadData, data[offset + 1] is always included, and a missing terminator throws
        // ArrayIndexOutOfBoundsException.
        do
        {
            size++;
            i++;
        }
        while (data[i] != -16777211);
        
        GameState.blockData = null;
        GameState.blockData = new int[size];
        System.arraycopy(data, offset + 1, GameState.blockData, 0, size);
        
        // flag2 resets all four slots to -1; without it the slots keep their values.
        if (flag2)
        {
            for (int s = 0; s < 4; s++)
            {
                GameState.slots[s] = -1;
            }
        }
        
        GameState.blockFlag1 = flag1;
        GameState.blockArg = idx;
        GameState.blockFlag3 = flag3;
        GameState.blockTime = 0;
        GameState.blockReady = false;
        GameState.blockCounter = 0;
        // Timers and counters are reset before GameEngine.layoutDialog runs, and blockDone is
        // cleared only after layoutDialog returns.
        GameEngine.layoutDialog(false);
        GameState.blockDone = false;
        
        return i + 1;
    }


    //nciDia - dialogs
    public static boolean loadInventory2(int[] blocks)
    {
        // Restores a saved block from a named resource. The layout is a 4-byte big-endian start
        // offset into blocks, a 4-byte value passed to readBlock as idx, and two flag bytes.
        // Returns false only when the resource is missing. Errors while parsing are swallowed and
        // still return true.
        byte[] data = IndexUtils.readNamedResource("nciDia");
        
        if (data == null)
        {
            return false;
        }
        
        try
        {
            ByteReader reader = GameUtils.createByteReader(data);
            GameState.reader = reader;
            
            // Each inline read advances position first, then checks it against limit with
            // tryAdvance as a second chance, and gives -1 when neither succeeds. Otherwise it
            // assembles a big-endian int from the four bytes just passed. Only the top byte is not
            // masked, so its sign carries the sign of the result. Bytes 00 00 01 2C give 300.
            GameState.blockStart = (reader.position += 4) > GameState.reader.limit && !tryAdvance(GameState.reader, 4) ? -1 : ((GameState.reader.data[GameState.reader.position - 4] << 24) | ((GameState.reader.data[GameState.reader.position - 3] & 0xff) << 16) | ((GameState.reader.data[GameState.reader.position - 2] & 0xff) << 8) | (GameState.reader.data[GameState.reader.position - 1] & 0xff));
            
            int size = (GameState.reader.position += 4) > GameState.reader.limit && !tryAdvance(GameState.reader, 4) ? -1 : ((GameState.reader.data[GameState.reader.position - 4] << 24) | ((GameState.reader.data[GameState.reader.position - 3] & 0xff) << 16) | ((GameState.reader.data[GameState.reader.position - 2] & 0xff) << 8) | (GameState.reader.data[GameState.reader.position - 1] & 0xff));
            
            // A flag is true for any non-zero byte, and also when the read fails, because -1 is
            // non-zero.
            boolean isLast = (++GameState.reader.position > GameState.reader.limit && !tryAdvance(GameState.reader, 1) ? (byte) -1 : GameState.reader.data[GameState.reader.position - 1]) != 0;
            
            // The second flag byte is read inside the call and becomes flag3; flag2 is always
            // true, so the four slots are reset.
            readBlock(blocks, GameState.blockStart, size, isLast, true, (++GameState.reader.position > GameState.reader.limit && !tryAdvance(GameState.reader, 1) ? (byte) -1 : GameState.reader.data[GameState.reader.position - 1]) != 0);
            GameState.reader = GameEngine.releaseReader(GameState.reader);
        }
        catch (Exception e) {}
        
        return true;
    }


    /**
     * Scans GameState.pairs, 4 ints per pair: two item ids, a result and a script index. It finds
     * the first pair whose two items both have inventory field 1 equal to 1. On success it starts
     * the pair highlight: pairState 0 with pairA and pairB set to their inventory indices, which
     * drawScreen then animates. Returns whether a pair was found.
     */
    private static boolean findPairTarget()
    {
        int itemA = -1;
        int itemB = -1;
        
        for (int i = 0; i < GameState.pairCount; i += 4)
        {
            itemA = GameState.pairs[i];
            itemB = GameState.pairs[i + 1];
            
            // Field 1 of both items must be exactly 1. Each failed pair resets both ids, so after
            // a full scan with no match itemA and itemB are -1.
            if (getValue(GameUtils.findEntryIndex(itemA), 1) == 1 && getValue(GameUtils.findEntryIndex(itemB), 1) == 1)
            {
                break;
            }
            
            itemA = -1;
            itemB = -1;
        }
        
        if (itemA != -1 && itemB != -1)
        {
            clearCursor();
            GameState.pairState = 0;
            GameState.pairA = GameUtils.findEntryIndex(itemA);
            GameState.pairB = GameUtils.findEntryIndex(itemB);
            // pairSel -1 restarts the animation timer. drawScreen adds frame time to it and moves
            // to the next pairState after more than 1000 ms.
            GameState.pairSel = -1;
            return true;
        }
        
        return false;
    }


    /**
     * A width between 1 and 19 is centred in a 20-pixel cell by moving left half the shortfall:
     * width 8 gives posX - 6. (20 - width) is computed before the shift. Width 0 or less, or 20
     * and up, leaves posX as it is.
     */
    public static int centerOffset(int posX, int width)
    {
        if (width > 0 && width < 20)
        {
            return posX - (20 - width >> 1);
        }
        return posX;
    }


    /**
     * Chooses where to send the moving cursor: it collects the centres of the scene nodes that
     * qualify, then either starts a pair highlight or heads for a random candidate. The choice
     * between the two is a coin toss: with 50% probability the pair search runs first, and any
     * case that finds no pair falls back to a candidate. With no candidates at all only the pair
     * search is tried.
     */
    public static void pickTarget()
    {
        int idx = 0;
        int count = 0;
        
        // Three ints per candidate: x, y and item type. Space for every node is reserved because
        // every node could qualify.
        int[] data = new int[3 * GameState.entryCount];
        int entries = GameState.entryCount;
        for (int i = 0; i < entries; i++)
        {
            boolean valid = false;
            int itemType = GameState.nodes[idx + 11];
            // The candidate point is the centre of the node's rectangle: x + w/2 and y + h/2 from
            // node fields 1 to 4.
            int targetX = GameState.nodes[idx + 1] + (GameState.nodes[idx + 3] >> 1);
            int targetY = GameState.nodes[idx + 2] + (GameState.nodes[idx + 4] >> 1);
            
            // The four tests below make a node valid in these cases: no linked index in mode2 0; a
            // linked index that passes checkState(…, 2, true, true) in mode2 0; in mode2 1 a link
            // to a node whose type is 3; or hint stage 0 with checkState(…, 3, …). The first three
            // linked cases move the point by the linked node's own x and y.
            int effectId = IndexUtils.getNextIndex(idx);
            
            if (effectId == -1 && GameState.mode2 == 0)
            {
                valid = true;
            }
            else if (effectId != -1 && GameState.mode2 == 0 && GameUtils2.checkState(effectId, 2, true, true))
            {
                targetX += GameState.nodes[effectId + 1];
                targetY += GameState.nodes[effectId + 2];
                valid = true;
            }
            else if (effectId != -1 && GameState.mode2 == 1 && GameState.nodes[idx] <= 1 && GameUtils2.checkState(effectId, 2, false, true) && GameState.nodes[effectId + 16] != -1
                    && GameState.nodes[GameState.nodes[effectId + 16]] == 3)
            {
                targetX += GameState.nodes[effectId + 1];
                targetY += GameState.nodes[effectId + 2];
                valid = true;
            }
            else if (effectId != -1 && GameState.nodes[idx] <= 2 && GameState.mode2 == 1 && GameState.hintStage == 0 && GameUtils2.checkState(effectId, 3, false, true))
            {
                valid = true;
            }
            
            // Two conditions always exclude a node: type 2 with field 14 set to 1, and a field 7
            // entry that GameUtils.containsEntry reports with 0.
            if (GameState.nodes[idx] == 2 && GameState.nodes[idx + 14] == 1)
            {
                valid = false;
            }
            
            if (GameState.nodes[idx + 7] > -1 && GameUtils.containsEntry(GameState.nodes[idx + 7], 0))
            {
                valid = false;
            }
            
            // A valid node is kept only if it needs no item or its item has inventory field 1
            // equal to 1, and it has field 8 or 9 set or is referenced elsewhere.
            if (valid && (itemType == -1 || getValue(GameUtils.findEntryIndex(itemType), 1) == 1)
                    && (GameState.nodes[idx + 8] != -1 || GameState.nodes[idx + 9] != -1 || GameEngine.isReferenced(idx)))
            {
                data[count * 3] = targetX;
                data[count * 3 + 1] = targetY;
                data[count * 3 + 2] = itemType;
                count++;
            }
            
            // Nodes have different lengths, so the next one is found through
            // GameUtils.nextNodeOffset rather than a fixed stride.
            idx = GameUtils.nextNodeOffset(idx);
        }
        
        if (count > 0)
        {
            GameUtils2.resetSelection();
            boolean skipPair = true;
            // The 50% coin decides whether a pair highlight is tried first. If it finds a pair, no
            // move is started.
            if (nextRandom() % 100 < 50)
            {
                skipPair = !findPairTarget();
            }
            
            if (skipPair)
            {
                // nextRandom is never negative, so the remainder is a valid candidate index from 0
                // to count - 1.
                int randIdx = nextRandom() % count;
                int targetX = data[randIdx * 3];
                int targetY = data[randIdx * 3 + 1];

                // Sets up a move from the origin toward the chosen point with move mode 65536, and
                // shows the candidate's item when it has one.
                GameState.moveMode = 65536;
                GameState.moveX = 0;
                GameState.moveY = 0;
                GameState.moveTargetX = targetX;
                GameState.moveTargetY = targetY;
     
                if (data[randIdx * 3 + 2] != -1)
                {
                    GameUtils.showCurrentItem(data[randIdx * 3 + 2]);
                }
            }
            return;
        }
        findPairTarget();
    }


    /**
     * Every fifth call calls GameEngine.decrementLives(1) and sets speed level 0, then restarts
     * the count: with tick2 at 4 the next call reaches 5 and fires.
     */
    public static void tickCounter()
    {
        if (++GameState.tick2 >= 5)
        {
            GameEngine.decrementLives(1);
            GameUtils2.setSpeedLevel(0);
            GameState.tick2 = 0;
        }
    }
    /**
     * True only when mode2 is 1, hintStage is 0 and mode is 2. drawHud then shows icon 0 and
     * pressing the back button ends the hint stage.
     */
    private static boolean isSpecialMode()
    {
        if (GameState.mode2 == 1 && GameState.hintStage == 0 && GameState.mode == 2)
        {
            return true;
        }
        return false;
    }


    /**
     * Finds the next focus group that has content, starting from startIndex. The groups are 0, the
     * bar button; 1, items, when their count is positive; and 2, evidence slots, when theirs is
     * positive. Forward order tries 0, 2, 1, 0 and reverse order tries 0, 1, 2, 0. Any other start
     * value returns -1.
     */
    public static int findIndex(int startIndex, boolean reverse)
    {
        while (true)
        {
            int count1 = GameUtils.getCount(1) + GameUtils.getCount(0);
            int count2 = getSlot(0) + getSlot(1);
            
            // This test is the exact opposite of the conditions that make group 0, 1 or 2
            // available, so when it fails some group qualifies and the loop ends within three
            // passes.
            if (count1 == 0 && count2 == 0 && (!GameState.barOpen || GameState.scriptRunning) && GameState.listMode != 0)
            {
                return -1;
            }
            
            switch (startIndex)
            {
                case 0:
                {
                    if (GameState.barOpen && !GameState.scriptRunning || GameState.listMode == 0)
                    {
                        return 0;
                    }
                    startIndex = reverse ? 1 : 2;
                    break;
                }
                case 1:
                {
                    if (count1 > 0)
                    {
                        return 1;
                    }
                    startIndex = reverse ? 2 : 0;
                    break;
                }
                case 2:
                {
                    if (count2 > 0)
                    {
                        return 2;
                    }
                    startIndex = reverse ? 0 : 1;
                    break;
                }
                default:
                {
                    return -1;
                }
            }
        }
    }


    /**
     * Runs one frame of the item bar and list interface and always returns true. It advances the
     * blink timer, moves the drag cursor, scrolls the bar, lists and detail text, and acts on
     * selectPressed according to focusIndex. At the end it consumes selectPressed and sets
     * uiActive. While GameUtils.isBusy only the blink timer runs.
     */
    public static boolean updateGame()
    {
        // The blink timer counts frame time until it passes 1650 ms and then stops. The detail
        // view (focus 6) pauses it. When a blink ends in mode 2 the engine state is reset.
        if (GameState.focusIndex != 6 && GameState.blinkTimer <= 1650)
        {
            GameState.blinkTimer += GameState.frameTime;
            if (GameState.blinking && GameState.blinkTimer > 1650)
            {
                GameState.blinking = false;
                GameState.blinkItem = -1;
                if (GameState.mode == 2)
                {
                    GameEngine.resetState(true);
                }
            }
        }
        
        if (GameUtils.isBusy())
        {
            GameState.uiActive = true;
            return true;
        }
        
        // The focus before any changes in this frame is kept for the drop logic below.
        int lastMenuIndex = GameState.focusIndex;
        // While an item is being dragged, the detail view is closed at the start of every frame.
        if (GameState.dragItem != -1)
        {
            clearSelection();
        }
        
        if (GameState.dragItem != -1)
        {
            // Cursor speed is 176 px per frame-time unit plus an acceleration term capped at
            // 25600, scaled down by 4096. frameTime 50 with cursorAccel 100 gives (8800 + 6400) >>
            // 12 = 3 px. frameTime 20 with no acceleration gives 0, which is raised to 1.
            int moveSpeed = 176 * GameState.frameTime;
            int variableSpeed = GameState.cursorAccel << 6;
            moveSpeed += (variableSpeed > 25600) ? 25600 : variableSpeed;
            
            int moveAmount = moveSpeed >> 12;
            if (moveAmount < 1)
            {
                moveAmount = 1;
            }

            // Flags 262160 and 262164 move the cursor left and right. Left wins when both are
            // held. x stays between 0 and 176.
            if (GameUtils2.hasFlag(262160))
            {
                GameState.cursorMoved = true;
                GameState.cursorX -= moveAmount;
                if (GameState.cursorX < 0)
                {
                    GameState.cursorX = 0;
                    // In mode 2 with mode2 0, pushing past an edge moves the view by the same
                    // amount the other way, so the scene scrolls under the cursor.
                    if (GameState.mode == 2 && GameState.mode2 == 0)
                    {
                        GameState.viewX += moveAmount;
                    }
                }
            }
            else if (GameUtils2.hasFlag(262164))
            {
                GameState.cursorMoved = true;
                GameState.cursorX += moveAmount;
                if (GameState.cursorX > 176)
                {
                    GameState.cursorX = 176;
                    if (GameState.mode == 2 && GameState.mode2 == 0)
                    {
                        GameState.viewX -= moveAmount;
                    }
                }
            }

            // Flags 262152 and 262156 move the cursor up and down within 0 to 203, with the same
            // view push at the edges.
            if (GameUtils2.hasFlag(262152))
            {
                GameState.cursorMoved = true;
                GameState.cursorY -= moveAmount;
                if (GameState.cursorY < 0)
                {
                    GameState.cursorY = 0;
                    if (GameState.mode == 2 && GameState.mode2 == 0)
                    {
                        GameState.viewY += moveAmount;
                    }
                }
            }
            else if (GameUtils2.hasFlag(262156))
            {
                GameState.cursorMoved = true;
                GameState.cursorY += moveAmount;
                if (GameState.cursorY > 203)
                {
                    GameState.cursorY = 203;
                    if (GameState.mode == 2 && GameState.mode2 == 0)
                    {
                        GameState.viewY -= moveAmount;
                    }
                }
            }
            
            // The scene layout is refreshed whenever any direction flag is held in mode 2 with
            // mode2 0, even when the cursor did not reach an edge.
            if ((GameUtils2.hasFlag(262160) || GameUtils2.hasFlag(262164) || GameUtils2.hasFlag(262152) || GameUtils2.hasFlag(262156)) && GameState.mode == 2 && GameState.mode2 == 0)
            {
                IndexUtils.relayout(false);
            }
        }
        
        int scrollDelta = 176;
        // List scroll speed is 176 px per unit scaled down by 2048: frameTime 40 gives 7040 >> 11
        // = 3 px, and the minimum is 1.
        int scrollRate = scrollDelta * GameState.frameTime >> 11;
        if (scrollRate < 1)
        {
            scrollRate = 1;
        }
        int scrollAmount = scrollRate;
        
        if (GameState.listMode == 0)
        {
            // The bar scroll goes through GameUtils2.clamp with bounds 0 and content width minus
            // view width.
            GameState.barScroll = GameUtils2.clamp(GameState.barScroll, 0, GameState.barContentWidth - GameState.barViewWidth);
        }

        if (GameState.listMode == 1 || GameState.listMode == 2)
        {
            // Each list scrolls once per frame at most. Flag 131072 moves up, 131074 moves down,
            // and inputConsumed blocks further scrolling until something clears it.
            if (!GameState.inputConsumed)
            {
                if (GameUtils2.hasFlag(131072))
                {
                    GameState.listScroll -= scrollAmount;
                    GameState.inputConsumed = true;
                }
                else if (GameUtils2.hasFlag(131074))
                {
                    GameState.listScroll += scrollAmount;
                    GameState.inputConsumed = true;
                }
            }
            
            GameState.listScroll = GameUtils2.clamp(GameState.listScroll, 0, GameState.listContentHeight - GameState.listViewHeight);
            // Opening a list with nothing focused puts focus on that list's own button (1 or 2)
            // and locks it.
            if (GameState.focusIndex == -1)
            {
                GameState.focusIndex = (GameState.listMode == 1) ? 1 : 2;
                GameState.focusLocked = true;
            }
        }

        // The detail text scrolls the same way when it is scrollable and either an item (focus 9
        // and up, bar mode) or the detail view (focus 6) has focus.
        if ((GameState.listMode == 0 && GameState.focusIndex >= 9 || GameState.focusIndex == 6) && GameState.detailScrollable == 1)
        {
            if (!GameState.inputConsumed)
            {
                if (GameUtils2.hasFlag(131072))
                {
                    GameState.detailScroll -= scrollAmount;
                    GameState.inputConsumed = true;
                }
                else if (GameUtils2.hasFlag(131074))
                {
                    GameState.detailScroll += scrollAmount;
                    GameState.inputConsumed = true;
                }
            }
            GameState.detailScroll = GameUtils2.clamp(GameState.detailScroll, 0, GameState.detailScrollMax);
        }

        if (GameState.selectPressed)
        {
            switch (GameState.focusIndex)
            {
                // Pressing the bar button in bar mode resets the engine state with !barOpen. In a
                // list it returns to the bar through clearCursor.
                case 0:
                {
                    if (GameState.listMode == 0)
                    {
                        GameEngine.resetState(!GameState.barOpen);
                    }
                    else
                    {
                        clearCursor();
                    }
                    break;
                }
                case 1:
                {
                    // Pressing the open list's own button closes it. Pressing the other list's
                    // button switches to it and sets its scroll metrics to 1, which drawMenu
                    // replaces on its next draw.
                    if (GameState.listMode == 1)
                    {
                        GameUtils2.clearCursor();
                        break;
                    }
                    GameState.listMode = 1;
                    GameUtils.layoutScrollList();

                    GameState.listScroll = 0;
                    GameState.listViewHeight = 1;
                    GameState.listContentHeight = 1;
                    GameState.itemsBlink = false;
                    // Ids 0 to 499 are cleared from the button range so the buttons drawn next
                    // frame can register again.
                    GameEngine.clearRange(0, 499);
                    break;
                }
                case 2:
                {
                    if (GameState.listMode == 2)
                    {
                        GameUtils2.clearCursor();
                        break;
                    }
                    GameState.listMode = 2;
                    GameUtils.layoutScrollList();

                    GameState.listScroll = 0;
                    GameState.listViewHeight = 1;
                    GameState.listContentHeight = 1;
                    GameState.evidenceBlink = false;
                    GameEngine.clearRange(0, 499);
                    break;
                }
                case 3:
                {
                    // The back button returns from bar mode or either list to that view's button.
                    // Only with any other listMode value is focus released and the game resumed,
                    // or the hint stage ended when isSpecialMode is true.
                    if (GameState.listMode == 0)
                    {
                        GameState.focusIndex = 0;
                        GameEngine.resetState(!GameState.barOpen);
                        break;
                    }
                    if (GameState.listMode == 1)
                    {
                        GameState.focusIndex = 1;
                        GameUtils2.clearCursor();
                        break;
                    }
                    if (GameState.listMode == 2)
                    {
                        GameState.focusIndex = 2;
                        GameUtils2.clearCursor();
                        break;
                    }
                    GameState.focusLocked = false;
                    GameState.focusIndex = -1;
                    GameState.actionKind = -1;
                    if (isSpecialMode())
                    {
                        GameState.hintStage = -1;
                        GameUtils2.resetSelection();
                    }
                    else
                    {
                        GameUtils2.resumeGame();
                    }
                    break;
                }
                case 6:
                {
                    clearSelection();
                    break;
                }
                case 7:
                {
                    // Focus 7 and 8 are the bar arrows. They queue a scroll of 27 px left or
                    // right, which drawScreen plays out a step per frame.
                    GameState.pendingScroll = -27;
                    break;
                }
                case 8:
                {
                    GameState.pendingScroll = 27;
                    break;
                }
                default:
                {
                    // Focus ids 9 to 499 are item buttons: focusIndex - 9 is the inventory record
                    // index.
                    if (9 <= GameState.focusIndex && GameState.focusIndex <= 499)
                    {
                        if (GameState.dragItem == -1)
                        {
                            // pick up the focused item
                            GameState.dragItem = GameState.focusIndex - 9;
                            clearSelection();
                            // Picking up an item: in mode 4 GameUtils.hasAvailableQuest may handle
                            // the item at once. If nothing handles it the cursor appears 25 px
                            // above the button's focus point. The break then skips the reset of
                            // dragItem at the end of the case, so the drag continues.
                            int value = getValue(GameState.dragItem, 0);
                            boolean handled;
                            switch (GameState.mode)
                            {
                                case 4:
                                    handled = GameUtils.hasAvailableQuest(value);
                                    break;
                                default:
                                    handled = false;
                                    break;
                            }
                            if (!handled)
                            {
                                GameState.cursorX = GameState.focusX;
                                GameState.cursorY = GameState.focusY - 25;
                                break;
                            }
                        }
                        else
                        {
                            if (GameState.dragItem == -1 && GameState.focusIndex == -1 && lastMenuIndex == -1)
                            {
                                clearSelection();
                                GameState.focusIndex = -1;
                                GameState.focusLocked = false;
                                break;
                            }
                            if (GameState.dragItem == -1)
                            {
                                break;
                            }
                            
                            boolean handled = false;
                            boolean skipCheck = false;
                            // Dropping: the cursor position picks what is under it. Another item
                            // may combine with the carried one, 7 and 8 scroll the bar, and
                            // anything else uses the item on the scene.
                            int itemIdx = GameUtils2.findItemAt(GameState.cursorX, GameState.cursorY);
                            
                            if (9 <= itemIdx && itemIdx <= 499)
                            {
                                if (itemIdx != GameState.focusIndex)
                                {
                                    int data1 = getValue(GameState.dragItem, 0);
                                    int data2 = getValue(itemIdx - 9, 0);
                                    
                                    // Only mode 2 combines items. It searches pairs in both
                                    // orders, and on a match clears both items' flags, stores the
                                    // result and takes the pair's script. With several matches the
                                    // last one wins.
                                    switch (GameState.mode)
                                    {
                                        case 2:
                                        {
                                            GameState.scriptIndex = -1;
                                            boolean matched = false;
                                            
                                            for (int i = 0; i < GameState.pairCount; i += 4)
                                            {
                                                if (data1 != GameState.pairs[i])
                                                {
                                                    if (data1 == GameState.pairs[i + 1] && data2 == GameState.pairs[i])
                                                    {
                                                        GameEngine.setFlagState(data1, 0);
                                                        GameEngine.setFlagState(data2, 0);
                                                        GameState.pairResult = GameState.pairs[i + 2];
                                                        GameEngine.resetState(false);
                                                        GameState.scriptIndex = GameState.pairs[i + 3];
                                                        matched = true;
                                                    }
                                                }
                                                else if (data2 == GameState.pairs[i + 1])
                                                {
                                                    GameEngine.setFlagState(data1, 0);
                                                    GameEngine.setFlagState(data2, 0);
                                                    GameState.pairResult = GameState.pairs[i + 2];
                                                    GameEngine.resetState(false);
                                                    GameState.scriptIndex = GameState.pairs[i + 3];
                                                    matched = true;
                                                }
                                            }
                                            
                                            // With no matching pair, defaultScript runs when one
                                            // is set. readArrayBlock loads the script block and
                                            // scriptRunning with step 0 starts it.
                                            if (GameState.scriptIndex == -1 && !matched && GameState.defaultScript != -1)
                                            {
                                                GameState.scriptIndex = GameState.defaultScript;
                                                readArrayBlock(GameState.scripts, GameState.scriptOffsets[2 * GameState.scriptIndex]);
                                                GameState.scriptRunning = true;
                                                GameState.scriptStep = 0;
                                            }
                                            
                                            if (GameState.scriptIndex != -1)
                                            {
                                                readArrayBlock(GameState.scripts, GameState.scriptOffsets[2 * GameState.scriptIndex]);
                                                GameState.scriptRunning = true;
                                                GameState.scriptStep = 0;
                                            }
                                            
                                            handled = true;
                                            break;
                                        }
                                        default:
                                            handled = false;
                                            break;
                                    }
                                }
                            }
                            else if (itemIdx == 7)
                            {
                                // Dropping on a scroll arrow queues a scroll and returns without
                                // ending the drag, like the pick-up case.
                                GameState.pendingScroll = -27;
                                skipCheck = true;
                            }
                            else if (itemIdx == 8)
                            {
                                GameState.pendingScroll = 27;
                                skipCheck = true;
                            }
                            else
                            {
                                // Dropping on empty space: in mode 2 the carried item's field 0
                                // becomes useItem with useRequested, and inputConsumed is cleared
                                // so the next frame handles input again.
                                int value = getValue(GameState.dragItem, 0);
                                
                                switch (GameState.mode)
                                {
                                    case 2:
                                    {
                                        GameState.inputConsumed = false;
                                        GameState.useRequested = true;
                                        GameState.useItem = value;
                                        handled = true;
                                        break;
                                    }
                                    case 4:
                                    {
                                        handled = GameUtils.hasAvailableQuest(value);
                                        break;
                                    }
                                    default:
                                        handled = false;
                                        break;
                                }
                            }
                            
                            if (skipCheck)
                            {
                                break;
                            }
                            // An unhandled drop reselects the item that was selected before, with
                            // its detail state. A handled one releases focus.
                            if (!handled)
                            {
                                selectItem(GameState.selectedItem, GameState.detailOpen);
                            }
                            else
                            {
                                GameState.focusIndex = -1;
                                GameState.focusLocked = false;
                            }
                        }
                        // The drag ends here for every pick-up the mode handled and for every drop
                        // other than the arrow drops.
                        GameState.dragItem = -1;
                    }
                    break;
                }
            }
        }
        
        // selectPressed is consumed every frame, so a press acts only once.
        GameState.selectPressed = false;
        // uiActive stays set while a list, an item, the detail view or a drag has focus, or while
        // locked without override.
        if (GameState.listMode == 1 || GameState.listMode == 2 || (GameState.listMode == 0 && GameState.focusIndex >= 9) || GameState.focusIndex == 6 || GameState.dragItem != -1 || (!GameState.lockOverride && GameState.locked))
        {
            GameState.uiActive = true;
        }
        else
        {
            GameState.uiActive = false;
        }
        // A locked focus marks input as consumed, so the scroll handlers above ignore held flags
        // until inputConsumed is cleared, as the drop-to-use path does.
        if (GameState.focusLocked)
        {
            GameState.inputConsumed = true;
        }
        return true;
    }


    /**
     * Returns the interface to bar mode. While a script runs it only releases focus. Otherwise it
     * resets the bar scroll metrics, drops any drag, and focuses and selects the first item found
     * by GameEngine.findNextIndex, without the detail view.
     */
    public static void clearCursor()
    {
        if (GameState.scriptRunning)
        {
            GameState.focusIndex = -1;
            GameState.focusLocked = false;
            return;
        }
        
        // When the bar is enabled but closed, focus goes to the bar button; a focusable item found
        // below then replaces it.
        if (GameState.barEnabled && !GameState.barOpen)
        {
            GameState.focusIndex = 0;
            GameState.focusLocked = true;
        }
        
        GameState.listMode = 0;
        GameState.barScroll = 0;
        GameState.barViewWidth = 1;
        GameState.barContentWidth = 1;
        GameState.dragItem = -1;
        GameState.barDirty = false;
        
        int idx;
        if ((idx = GameEngine.findNextIndex(-1, 1)) != -1)
        {
            // Focus ids are inventory indices plus 9; the second line undoes the offset to read
            // the item's field 0 for selectItem.
            int idx2 = idx + 9;
            GameState.focusIndex = idx2;
            idx2 -= 9;
            int val = getValue(idx2, 0);
            selectItem(val, false);
        }
        
        // Ids 0 to 499 are cleared from the button range so that the next draw registers fresh
        // buttons.
        GameEngine.clearRange(0, 499);
    }


    /**
     * Stores the selection and wraps the item's name and description for the detail view. The name
     * comes from inventory field 2 and the description from field 3 of the record
     * GameUtils.findEntryIndex finds for itemId. With detail open, focus moves to 6 and is locked.
     */
    public static void selectItem(int itemId, boolean flag)
    {
        GameState.selectedItem = itemId;
        GameState.detailOpen = flag;
        int idx = GameUtils.findEntryIndex(itemId);
        int nameIdx = getValue(idx, 2);
        idx = GameUtils.findEntryIndex(itemId);
        int descIdx = getValue(idx, 3);
        
        IndexUtils.getLineHeight(1024);
        // The wrap width follows the width of the detail label string, capped at 176 and raised to
        // at least 143, minus 13. A label 100 px wide gives 130 and one 160 px wide gives 147.
        int maxWidth = GameUtils.measureString(1024, GameState.strings[(GameState.detailOpen ? 69 : 70) % 65443]);
        if (maxWidth > 176)
        {
            maxWidth = 176;
        }
        
        int itemWidth = 143;
        if (maxWidth > 143)
        {
            itemWidth = maxWidth;
        }
        itemWidth -= 13;
        
        String nameStr = GameState.strings[nameIdx % 65443];
        // Old line arrays are nulled out and dropped before new ones are made, so only the current
        // lines are kept.
        clearArray(GameState.nameLines);
        GameState.nameLines = null;
        GameState.nameLines = GameEngine.wrapText(nameStr, itemWidth, 1024);
        
        String descStr = GameState.strings[descIdx % 65443];
        clearArray(GameState.descLines);
        GameState.descLines = null;
        GameState.descLines = GameEngine.wrapText(descStr, itemWidth, 1024);
        
        // Detail scrolling starts at the top and as not scrollable; the drawing code sets the real
        // range.
        GameState.detailScroll = 0;
        GameState.detailScrollMax = 1;
        GameState.detailScrollable = 0;
        
        if (GameState.detailOpen)
        {
            if (GameState.listMode == 0)
            {
                // Opening the detail from bar mode resets the engine state first.
                GameEngine.resetState(true);
            }
            GameState.focusIndex = 6;
            GameState.focusLocked = true;
        }
        
        GameState.uiActive = true;
    }


    /**
     * Closes the detail view's focus only when it is open and focused, then always clears button
     * id 6 from the button range.
     */
    public static void clearSelection()
    {
        if (GameState.detailOpen && GameState.focusIndex == 6)
        {
            GameState.focusIndex = -1;
            GameState.focusLocked = false;
        }
        
        GameEngine.clearRange(6, 6);
    }


    /**
     * Draws the popup list for items (listMode 1) or evidence (listMode 2) from the lines made by
     * buildStringList. It has a title, a scrollbar when the content is taller than the view, and
     * an icon for each group of lines. It also writes listViewHeight and listContentHeight, which
     * updateGame uses to bound listScroll.
     */
    private static void drawMenu(int offsetY)
    {
        // The box is centred vertically in the screen height minus panelOffset; the subtraction
        // happens before the shift.
        int centerY = 205 - GameState.panelOffset >> 1;
        int w = GameState.menuWidth;
        int h = GameState.menuHeight;
        
        boolean isMode1 = GameState.listMode == 1;
        
        String title = GameState.strings[(isMode1 ? 77 : 76) % 65443];
        int padding = getPadding(1024);
        int textWidth = GameUtils.measureString(1024, title);
        
        // A title too wide for the box widens it to fit when it is under 165 px; a longer title
        // makes the box at least 176 wide and uses the full width for text.
        if (textWidth > w - 11)
        {
            if (textWidth < 165)
            {
                w = textWidth + 11;
                textWidth = w - 11;
            }
            else
            {
                w = (w < 176) ? 176 : w;
                textWidth = w;
            }
        }
        
        // A positive GameUtils.selectByFlags(0, 300, 1) skips drawing the popup this frame.
        if (GameUtils.selectByFlags(0, 300, 1) > 0)
        {
            return;
        }
        
        int xPos = 88 - (w >> 1);
        int yPos = centerY - (h >> 1);
        GameEngine.drawProgressBar(-2048, xPos, yPos, w, h, textWidth, padding);
        int itemTotal = GameUtils.getCount(1) + GameUtils.getCount(0);
        int evidenceTotal = getSlot(0) + getSlot(1);
        GameUtils2.drawText2(1024, title, 17, xPos + w - textWidth + 5, yPos + padding - IndexUtils.getLineHeight(1024), textWidth - 11, 58878);
        
        int listY = yPos + padding;
        int listH = h - padding;
        
        listY += 6;
        listH -= 12;
        
        int iconX = xPos + 5;
        int iconPadding = 15;
        int xTextOffset = iconX + iconPadding + 5;
        
        int lastEntry = -1;
        
        // The group count equals the number of parsed indices only if each item produced lines; it
        // is taken from the item or evidence totals instead.
        int strListLen = (isMode1 ? GameState.itemLines : GameState.evidenceLines).length;
        
        int lineHeight = IndexUtils.getLineHeight(1024);
        // The icon row is 15 px tall. The part of it not taken by a text line is split as spacing
        // above and below each group's first line, and 0 is used when the text is taller.
        int lineSpacing = iconPadding - IndexUtils.getLineHeight(1024);
        if (lineSpacing < 0)
        {
            lineSpacing = 0;
        }
        
        GameState.listViewHeight = listH;
        GameState.listContentHeight = strListLen * lineHeight;
        int groupCount = isMode1 ? itemTotal : evidenceTotal;
        // Content height is lines × line height plus a gap of spacing + 6 per group, minus the
        // last 6. For 10 lines of 12 px and 3 groups with spacing 3 this is 120 + 27 - 6 = 141.
        GameState.listContentHeight += groupCount * (lineSpacing + 6) - 6;
        
        // When everything fits, listScroll becomes minus half the spare height and the list is
        // drawn that much lower: content 60 in a view of 100 gives -20, centring the list. The
        // content height is then set equal to the view, so nothing can scroll.
        if (GameState.listContentHeight <= GameState.listViewHeight)
        {
            GameState.listScroll = (GameState.listContentHeight - GameState.listViewHeight) >> 1;
            GameState.listContentHeight = GameState.listViewHeight;
        }
        else
        {
            int scrollX = xPos + w - 11 + 2;
            int scrollY = listY + 5;
            int scrollH = listH - 10;
            
            drawTiled(15, scrollX, scrollY, 2, scrollH, 0);
            IndexUtils.endFrame();
            
            int scrollRange = GameState.listContentHeight - GameState.listViewHeight;
            if (scrollRange != 0)
            {
                // The thumb position is proportional to the scroll: a track of 80, scroll 30 and
                // range 120 puts it 20 px down the track.
                scrollY += scrollH * GameState.listScroll / scrollRange;
            }
            
            scrollX++;
            GameEngine.drawSprite(6, scrollX, scrollY, 3, 0);
        }
        
        // Text is clipped to the list area so lines scrolled partly out of view are cut at its
        // edges.
        GameEngine.setClip(0, listY, 176, listH);
        
        int drawY = listY - GameState.listScroll;
        
        // Lines are drawn only until the next one would start below the visible area.
        for (int i = 0; i < strListLen && drawY <= listY + listH; drawY += lineHeight, i++)
        {
            String currentStr;
            if (isMode1)
            {
                currentStr = GameState.itemLines[i];
            }
            else
            {
                currentStr = GameState.evidenceLines[i];
            }
            
            int spacePos;
            if ((spacePos = currentStr.indexOf(' ')) != -1)
            {
                int entryIdx = Integer.parseInt(currentStr.substring(0, spacePos));
                currentStr = currentStr.substring(spacePos + 1);
                
                // A new index number starts a group: a gap before every group but the first, the
                // group icon, a second sprite when the entry value is 1, and half the spacing
                // above its text.
                if (lastEntry != entryIdx)
                {
                    if (lastEntry != -1)
                    {
                        drawY += (lineSpacing >> 1) + 6;
                    }
                    
                    lastEntry = entryIdx;
                    GameEngine.drawSprite(1, iconX, drawY, 20, 0);
                    
                    int status;
                    if (isMode1)
                    {
                        status = GameUtils.getEntryValue(entryIdx, 1) == 1 ? 2 : 3;
                    }
                    else
                    {
                        status = GameUtils.getCellValue(entryIdx, 1) == 1 ? 2 : 3;
                    }
                    
                    if (status == 2)
                    {
                        GameEngine.drawSprite(status, iconX + 7, drawY + 7, 3, 0);
                    }
                    
                    drawY += lineSpacing >> 1;
                }
            }
            
            if (!isMode1)
            {
                // the last "(a/b)" group is drawn in the highlight colour
                String suffix = currentStr;
                // Keeps cutting at the next '(' so suffix ends up as the text from the last '('
                // on: "Key (2/3)" gives "(2/3)".
                for (int open = currentStr.indexOf('('); open != -1; open = suffix.indexOf('(', 1))
                {
                    suffix = suffix.substring(open);
                }
                // The suffix is highlighted only when it has '(' then '/' then ')'. The text
                // before it is drawn in white and the suffix is drawn after it, at the position
                // measured from that text.
                if (suffix.indexOf('(') < suffix.indexOf('/') && suffix.indexOf('/') < suffix.indexOf(')'))
                {
                    currentStr = currentStr.substring(0, currentStr.length() - suffix.length());
                    GameState.graphics.setColor(58878);
                    IndexUtils.drawText(1024, suffix, xTextOffset + GameUtils2.measureText(1024, currentStr), drawY, 20);
                }
            }
            
            GameState.graphics.setColor(16777215);
            IndexUtils.drawText(1024, currentStr, xTextOffset, drawY, 20);
        }
        
        IndexUtils.endFrame();
    }

    /**
     * Draws the bottom row of buttons starting at offsetY: the bar toggle when the bar is open,
     * the items counter, the evidence counter and the back button. The number drawButton receives
     * is the focusIndex value of that button: 0, 1, 2 and 3. A button is drawn active only when
     * not locked without override and not busy.
     */
    private static void drawHud(int offsetY)
    {
        int iconY = offsetY + 8;
        int currentX = 2;
        
        // The bar button is 8 px wider than glyph 9, and at least twice its width: glyph width 10
        // gives 18, raised to 20.
        int w = GameUtils2.getGlyphWidth(9);
        int glyphWidth = GameUtils2.getGlyphWidth(9);
        w += 8;
        if (w < glyphWidth << 1)
        {
            w = glyphWidth << 1;
        }
        
        if (GameState.barOpen)
        {
            boolean selected = GameState.focusIndex == 0;
            // & evaluates both sides, so isBusy is always called here; the result is still true
            // only when neither lock nor busy holds.
            if (GameState.listMode != 1 && GameState.listMode != 2 && (!(!GameState.lockOverride && GameState.locked) & !GameUtils.isBusy()))
            {
                IndexUtils.drawButton(2, offsetY, w, 16, 0);
            }
            else
            {
                selected = false;
            }
            IndexUtils.drawSelector(-1024, -1023, 2, offsetY, w, selected);
            
            GameEngine.drawSprite(GameState.listMode == 0 ? 8 : 9, 2 + (w >> 1), iconY, 3, 0);
            currentX = 2 + (w + 2);
        }
        
        int iconWidth = GameUtils2.getGlyphWidth(10);
        iconWidth += 4;
        
        int found = GameUtils.getCount(1);
        int missing = GameUtils.getCount(0);
        
        // The items counter shows found/total, taken from GameUtils.getCount(1) and getCount(0).
        // Its button is icon 10 width + 4 + text width + 2, and it is drawn only when the total is
        // positive.
        String buf = "" + found + "/" + (missing + found);
        
        int t = GameUtils2.measureText(1024, buf);
        w = iconWidth + (t + 2);
        if (found + missing > 0)
        {
            boolean selected = GameState.focusIndex == 1;
            boolean enabled = GameState.focusIndex != 6 && (!(!GameState.lockOverride && GameState.locked) & !GameUtils.isBusy());
            
            // While itemsBlink is set the button flashes selected for 300 ms out of every 600,
            // until the blink timer passes 1650 ms.
            if (GameState.itemsBlink)
            {
                if (GameState.blinkTimer % 600 < 300)
                {
                    selected = true;
                }
                if (GameState.blinkTimer > 1650)
                {
                    GameState.itemsBlink = false;
                }
            }
            
            // The open list's button records its centre in focusX and focusY; updateGame places
            // the drag cursor from them when an item is picked up.
            if (GameState.listMode == 1)
            {
                GameState.focusX = currentX + (w >> 1);
                GameState.focusY = iconY;
            }
            
            if (enabled)
            {
                IndexUtils.drawButton(currentX, offsetY, w, 16, 1);
            }
            else
            {
                selected = false;
            }
            IndexUtils.drawSelector(-1024, -1023, currentX, offsetY, w, selected);
            GameEngine.drawSprite(10, currentX + (w + t >> 1), iconY, 3, 0);
            
            GameState.graphics.setColor(16777215);
            IndexUtils.drawText(1024, buf, currentX + 2, iconY - (IndexUtils.getLineHeight(1024) >> 1), 20);
            
            currentX += w + 2;
        }
        
        int open = getSlot(0);
        int solved = getSlot(1);
        
        // The evidence counter shows solved/total from getSlot(1) and getSlot(0), drawn the same
        // way as the items counter.
        String buf2 = "" + solved + "/" + (solved + open);
        iconWidth = GameUtils2.getGlyphWidth(12);
        iconWidth += 4;
        t = GameUtils2.measureText(1024, buf2);
        w = iconWidth + (t + 2);
        if (solved + open > 0)
        {
            boolean selected = GameState.focusIndex == 2;
            boolean enabled = GameState.focusIndex != 6 && (!(!GameState.lockOverride && GameState.locked) & !GameUtils.isBusy());
            if (GameState.listMode == 2)
            {
                GameState.focusX = currentX + (w >> 1);
                GameState.focusY = iconY;
            }
            if (enabled)
            {
                IndexUtils.drawButton(currentX, offsetY, w, 16, 2);
            }
            else
            {
                selected = false;
            }
            IndexUtils.drawSelector(-1024, -1023, currentX, offsetY, w, selected);
            
            GameEngine.drawSprite(12, currentX + (w + t >> 1), iconY, 3, 0);
            GameState.graphics.setColor(16777215);
            IndexUtils.drawText(1024, buf2, currentX + 2, iconY - (IndexUtils.getLineHeight(1024) >> 1), 20);
        }
        
        // The back button is left out when locked without override and the cursor mode is not 2,
        // or in bar mode with the bar enabled.
        if (!GameState.lockOverride && GameState.locked && (GameState.hasCursor && GameState.cursor >= 0 ? GameState.cursorModes[GameState.cursor] : 0) != 2 || GameState.listMode == 0 && GameState.barEnabled)
        {
            return;
        }
        
        // The back button shows icon 11 normally and icon 0 inside a list, the detail view or
        // special mode.
        int icon = 11;
        if (GameState.listMode == 1 || GameState.listMode == 2 || GameState.focusIndex == 6)
        {
            icon = 0;
        }
        if (isSpecialMode())
        {
            icon = 0;
        }
        
        IndexUtils.drawButton(157, offsetY - 2, 20, 20, 3);
        IndexUtils.drawSelector(-1022, -1021, 161, offsetY, 13, false | (GameState.focusIndex == 3 && !GameUtils.isBusy()));
        GameEngine.drawSprite(icon, 167, offsetY + 8, 3, 0);
    }

    /**
     * Draws the whole interface layer. In bar mode with the bar enabled it draws the scrolling bar
     * of inventory items, including auto-scroll and highlight animations; otherwise it draws the
     * HUD. Popup lists and the detail submenu are drawn on top. The bar scroll changes made here
     * are bounded by updateGame on the next frame.
     */
    public static void drawScreen()
    {
        GameEngine.setClip(0, 0, 176, 205);
        GameUtils.drawBackground();
        
        int baseY = 188;
        
        // Either branch adds 56, so whenever locked without override the row is drawn at y 244,
        // below the 205-pixel screen.
        if (!GameState.lockOverride && GameState.locked && (GameState.hasCursor && GameState.cursor >= 0 ? GameState.cursorModes[GameState.cursor] : 0) == 2 && (GameState.actionDone && GameState.actionKind == -1 || GameState.actionParam == 7))
        {
            baseY += 56;
        }
        else if (!GameState.lockOverride && GameState.locked)
        {
            baseY += 56;
        }
        
        // The bottom strip repeats sprite 7 across the width.
        drawTiled(7, 0, 194, 176, 11, 0);
        IndexUtils.endFrame();
        
        if (GameState.barEnabled && GameState.listMode == 0)
        {
            int currentY = baseY;
            int iconY = baseY + 8;
            
            int boxWidth = GameUtils2.getGlyphWidth(9);
            int glyphWidth = GameUtils2.getGlyphWidth(9);
            boxWidth += 8;
            if (boxWidth < glyphWidth << 1)
            {
                boxWidth = glyphWidth << 1;
            }
            
            GameEngine.clearRange(0, 499);
            IndexUtils.drawButton(2, currentY, boxWidth, 16, 0);
            IndexUtils.drawSelector(-1024, -1023, 2, currentY, boxWidth, GameState.focusIndex == 0);
            GameEngine.drawSprite(GameState.listMode == 0 ? 8 : 9, 2 + (boxWidth >> 1), iconY, 3, 0);
            // The bar mode's back button is drawn here at fixed coordinates, since drawHud is
            // skipped in this mode.
            IndexUtils.drawSelector(-1022, -1021, 161, 188, 13, GameState.focusIndex == 3 & !GameUtils.isBusy());
            GameEngine.drawSprite(0, 167, 196, 3, 0);
            
            int tempX = 2 + (boxWidth + 2);
            int barWidth = 176 - boxWidth - 13 - 8;
            
            GameState.pageCount = getCountOfPages(1);
            
            int columnWidth = barWidth - 4;
            GameState.visibleColumns = 1;
            // visibleColumns stays 1 unless there are no pages, when it becomes 0.
            if (1 > GameState.pageCount)
            {
                GameState.visibleColumns = GameState.pageCount;
            }
            
            int scrollX = 0;
            int scrollWidth = 176;
            int numArrows = 0;
            int currentX;
            
            // With more pages than fit, left and right arrows are drawn only when there is room to
            // scroll that way. Both arrows reserve 14 px of the bar, and columns start shifted by
            // barScroll.
            if (GameState.pageCount > GameState.visibleColumns)
            {
                currentY = 182;
                if (GameState.barScroll > 0)
                {
                    IndexUtils.drawButton(tempX, 182, 10, 25, 7);
                    GameUtils.drawRectBorder(tempX + 5 - 5, 184, 10, 20, 0);
                }
                
                if (GameState.barScroll < GameState.barContentWidth - GameState.barViewWidth)
                {
                    int arrowX = tempX + barWidth - 10;
                    IndexUtils.drawButton(arrowX, 182, 10, 25, 8);
                    GameUtils.drawRectBorder(arrowX + 5 - 5, 184, 10, 20, 4);
                }
                
                tempX += 14;
                barWidth -= 28;
                GameState.visibleColumns = (barWidth - 4) / (columnWidth + 4);
                numArrows++;
                scrollX = tempX;
                scrollWidth = barWidth;
                currentX = tempX - GameState.barScroll;
                columnWidth = barWidth - 4;
            }
            else
            {
                // Otherwise the visible columns are centred in the bar.
                currentX = tempX + (barWidth >> 1);
                if (GameState.visibleColumns > 0)
                {
                    currentX -= GameState.visibleColumns * columnWidth + (GameState.visibleColumns - 1 << 2) >> 1;
                }
            }
            
            int itemCount = numArrows + GameState.pageCount;
            // With nothing to show, string 79 is drawn in the bar's place.
            if (itemCount == 0)
            {
                GameUtils2.drawText2(1024, GameState.strings[79], 17, currentX - (barWidth >> 1) + 2, currentY, barWidth - 4, 16777215);
            }
            
            // From here columnWidth is the stride between columns, including a 4 px gap.
            columnWidth += 4;
            
            int i = GameEngine.findNextIndex(-1, 1);
            
            GameState.barViewWidth = barWidth;
            // The content width is the page count times the stride, minus the final gap.
            GameState.barContentWidth = GameState.pageCount * columnWidth - 4;
            
            int scrollDelta = 0;
            
            // The auto-scroll step is 176 px per frame-time unit scaled down by 64: frameTime 40
            // gives 110 px, and the minimum is 1.
            int scrollStep = 176 * GameState.frameTime >> 6;
            if (scrollStep < 1)
            {
                scrollStep = 1;
            }
            GameEngine.setClip(scrollX, 0, scrollWidth, 205);
            
            for (int j = 0; j < itemCount; j++)
            {
                boolean flag = false;
                
                // A focused item not fully visible scrolls the bar by one step, unless dragging. A
                // blinking item scrolls eight times as fast.
                if (GameState.focusIndex == i + 9 && GameState.dragItem == -1)
                {
                    if (currentX < scrollX)
                    {
                        scrollDelta = -scrollStep;
                    }
                    else if (currentX + columnWidth - 4 > scrollX + scrollWidth)
                    {
                        scrollDelta = scrollStep;
                    }
                    flag = true;
                }
                else if (GameState.blinking && GameState.blinkItem == i)
                {
                    if (currentX < scrollX)
                    {
                        scrollDelta = -(scrollStep << 3);
                    }
                    else if (currentX + columnWidth - 4 > scrollX + scrollWidth)
                    {
                        scrollDelta = scrollStep << 3;
                    }
                    flag = true;
                }
                
                // The step is cut so the item ends exactly at the view edge. With the view right
                // at 150, the item right at 170 and a step of 110, 170 - 110 = 60 would overshoot,
                // so the step becomes 20. Moving left, scrollX 20, currentX 5 and step -110 become
                // -15.
                if (flag)
                {
                    if (scrollDelta > 0 && currentX + columnWidth - 4 - scrollDelta < scrollX + scrollWidth)
                    {
                        scrollDelta = -scrollX - scrollWidth + currentX + columnWidth - 4;
                    }
                    else if (scrollDelta < 0 && currentX - scrollDelta > scrollX)
                    {
                        scrollDelta = -scrollX + currentX;
                    }
                }
                
                int drawX = currentX + 2 + 2;
                int innerWidth = columnWidth - 4 - 4;
                
                // Only the part of a button inside the scroll window is registered with
                // drawButton. A button wholly outside has its id cleared from the button range.
                if (drawX < scrollX + scrollWidth && drawX + innerWidth > scrollX)
                {
                    int clampedX = drawX > scrollX ? drawX : scrollX;
                    int clampedWidth = drawX + innerWidth - clampedX;
                    if (clampedX + clampedWidth > scrollX + scrollWidth)
                    {
                        clampedWidth = scrollX + scrollWidth - clampedX;
                    }
                    
                    IndexUtils.drawButton(clampedX, 184, clampedWidth, 16, i + 9);
                }
                else
                {
                    GameEngine.clearRange(i + 9, i + 9);
                }
                
                // The focused item's point, 12 px into its column at y 192, feeds the drag cursor
                // when it is picked up.
                if (GameState.focusIndex == i + 9)
                {
                    GameState.focusX = currentX + 12;
                    GameState.focusY = 192;
                }
                
                if (GameState.blinking && GameState.blinkItem == i)
                {
                    IndexUtils.drawSelector(-1024, -1023, drawX, 184, innerWidth, GameState.blinkTimer % 600 < 300);
                }
                else if (GameState.pairState >= 0)
                {
                    // During the pair animation even states highlight pairA and odd states pairB,
                    // scrolling at twice the step to keep it in view.
                    int pairItem = GameState.pairState % 2 == 0 ? GameState.pairA : GameState.pairB;
                    
                    if (pairItem == i)
                    {
                        if (currentX < scrollX)
                        {
                            scrollDelta = -(scrollStep << 1);
                        }
                        else if (currentX + columnWidth - 4 > scrollX + scrollWidth)
                        {
                            scrollDelta = scrollStep << 1;
                        }
                        
                        if (scrollDelta > 0 && currentX + columnWidth - 4 - scrollDelta < scrollX + scrollWidth)
                        {
                            scrollDelta = -scrollX - scrollWidth + currentX + columnWidth - 4;
                        }
                        else if (scrollDelta < 0 && currentX - scrollDelta > scrollX)
                        {
                            scrollDelta = -scrollX + currentX;
                        }
                    }
                    
                    boolean highlight = GameState.focusIndex == i + 9;
                    if (pairItem == i)
                    {
                        highlight = true;
                    }
                    IndexUtils.drawSelector(-1024, -1023, drawX, 184, innerWidth, highlight);
                }
                else
                {
                    IndexUtils.drawSelector(-1024, -1023, drawX, 184, innerWidth, GameState.dragItem == -1 && GameState.focusIndex == i + 9);
                }
                
                // The label is the name string from inventory field 2, the same index selectItem
                // uses for the detail name.
                GameUtils2.drawText2(1024, GameState.strings[getValue(i, 2) % 65443], 17, drawX, 192 - (IndexUtils.getLineHeight(1024) >> 1), barWidth - 4 - 4, 16777215);
                
                if (GameState.pairState >= 0 && (GameState.pairState % 2 == 0 ? GameState.pairA : GameState.pairB) == i)
                {
                    IndexUtils.getLineHeight(1024);
                    // Each state lasts just over 1000 ms. After state 4 the animation ends and the
                    // engine state is reset, so the highlight goes A, B, A, B, A.
                    GameState.pairSel += GameState.frameTime;
                    if (GameState.pairSel > 1000)
                    {
                        GameState.pairSel = -1;
                        GameState.pairState++;
                    }
                    
                    if (GameState.pairState > 4)
                    {
                        GameState.pairState = -1;
                        GameEngine.clearBuffer();
                        GameEngine.resetState(true);
                    }
                }
                
                if ((i = GameEngine.findNextIndex(i, 1)) == -1)
                {
                    break;
                }
                currentX += columnWidth;
            }
            
            if (GameState.pairState >= 0)
            {
                GameState.graphics.setColor(16777215);
                
                // The particle table is 150 records of 4 ints: colour, x, y, and a fourth value
                // that must be positive for the dot to be drawn. Each is drawn as a 2 by 2 filled
                // arc, and only while the pair animation runs.
                for (int k = 0; k < 600; k += 4)
                {
                    if (GameState.particles[k + 3] > 0)
                    {
                        GameState.graphics.setColor(GameState.particles[k]);
                        GameState.graphics.fillArc(GameState.particles[k + 1], GameState.particles[k + 2], 2, 2, 0, 360);
                    }
                }
            }
            
            GameEngine.setClip(0, 0, 176, 205);
            GameUtils.drawBackground();
            // The carried item is drawn after the clip is reset, so the drag cursor and its label,
            // string 80, can cover the whole screen.
            if (GameState.dragItem != -1 && GameState.cursorMoved)
            {
                GameEngine.drawSprite(16, GameState.cursorX - 3, GameState.cursorY, 20, 0);
                GameUtils2.drawText2(1024, GameState.strings[80], 20, GameState.cursorX + 5, GameState.cursorY + 7, 88, 16777215);
            }
            
            // A queued arrow scroll plays out one step per frame unless auto-scroll moved the bar;
            // the last step is trimmed. pendingScroll -27 with step 10 gives moves of -10, -10,
            // -7. Any auto-scroll drops the rest of the queue.
            if (scrollDelta == 0)
            {
                if (GameState.pendingScroll < 0)
                {
                    scrollDelta = -scrollStep;
                    GameState.pendingScroll += scrollStep;
                    if (GameState.pendingScroll > 0)
                    {
                        scrollDelta += GameState.pendingScroll;
                        GameState.pendingScroll = 0;
                    }
                }
                else if (GameState.pendingScroll > 0)
                {
                    scrollDelta = scrollStep;
                    GameState.pendingScroll -= scrollStep;
                    if (GameState.pendingScroll < 0)
                    {
                        scrollDelta += GameState.pendingScroll;
                        GameState.pendingScroll = 0;
                    }
                }
            }
            else
            {
                GameState.pendingScroll = 0;
            }
            GameState.barScroll += scrollDelta;
            
            if (GameState.focusIndex >= 9)
            {
                GameUtils.drawSubmenu();
            }
        }
        
        if ((GameState.listMode == 1) || (GameState.listMode == 2))
        {
            drawMenu(baseY);
        }
        
        if (GameState.focusIndex == 6)
        {
            GameUtils.drawSubmenu();
        }
        
        // In bar mode the back button was already drawn above, so drawHud is not called.
        if (GameState.barEnabled && GameState.listMode == 0)
        {
            return;
        }
        drawHud(baseY);
    }


    //nciInv - inventario
    public static void loadInventory()
    {
        // Fills GameState.inventory from the named resource. The layout is a 4-byte big-endian
        // count of values, then values in records of 5: fields 0 and 1 are single signed bytes and
        // fields 2 to 4 are 4-byte ints, so each record takes 14 bytes. A missing resource leaves
        // the inventory as it was.
        byte[] data = IndexUtils.readNamedResource("nciInv");

        if (data == null)
        {
            return;
        }
        
        try
        {
            ByteReader reader = GameUtils.createByteReader(data);
            GameState.reader = reader;
            
            int size = (reader.position += 4) > GameState.reader.limit && !tryAdvance(GameState.reader, 4) ? -1 : ((GameState.reader.data[GameState.reader.position - 4] << 24) | ((GameState.reader.data[GameState.reader.position - 3] & 0xff) << 16) | ((GameState.reader.data[GameState.reader.position - 2] & 0xff) << 8) | (GameState.reader.data[GameState.reader.position - 1] & 0xff));
            
            // The array is written in place, so it must already hold at least size ints. A read
            // past the end stores -1. An exception ends the load with the earlier values kept.
            for (int i = 0; i < size; i++)
            {
                int value = i % 5;
                int val;
                if (value <= 1)
                {
                    val = (++GameState.reader.position > GameState.reader.limit && !tryAdvance(GameState.reader, 1)) ? -1 : ((int)GameState.reader.data[GameState.reader.position - 1]);
                }
                else
                {
                    val = (GameState.reader.position += 4) > GameState.reader.limit && !tryAdvance(GameState.reader, 4) ? -1 : ((GameState.reader.data[GameState.reader.position - 4] << 24) | ((GameState.reader.data[GameState.reader.position - 3] & 0xff) << 16) | ((GameState.reader.data[GameState.reader.position - 2] & 0xff) << 8) | (GameState.reader.data[GameState.reader.position - 1] & 0xff));
                }
                GameState.inventory[i] = val;
            }
            
            GameState.reader = GameEngine.releaseReader(GameState.reader);
        }
        catch (Exception e) {}
    }


    /**
     * Passes the inventory with a record stride of 5 to GameUtils.selectBySize; drawScreen uses
     * the result as the number of bar columns.
     */
    public static int getCountOfPages(int value)
    {
        return GameUtils.selectBySize(GameState.inventory, 5, value);
    }


    /**
     * Inventory records are 5 ints, so getValue(3, 2) reads inventory[17].
     */
    public static int getValue(int index, int offset)
    {
        int[] data = GameState.inventory;
        return data[index * 5 + offset];
    }


    /**
     * Searches from record count - 1 down to 0 and returns the last record whose field 1 has 1 in
     * its low five bits, or -1. Field 1 equal to 33 (binary 100001) matches, because 33 & 0x1f is
     * 1.
     */
    public static int findIndexInventory(int count, int flag)
    {
        int i = count - 1;
        int[] data = GameState.inventory;
        int offset = i * 5;
        
        while (i >= 0)
        {
            if ((data[offset + 1] & 0x1f) == 1)
            {
                return i;
            }
            i--;
            offset -= 5;
        }
        
        return -1;
    }


    //nciEvi - eventi
    public static void loadEvents()
    {
        // Loads GameState.events from the named resource: a 4-byte count, then records of 3
        // values, where fields 0 and 1 are single signed bytes and field 2 is a 4-byte big-endian
        // int. The existing array is reused when its length equals the count and replaced
        // otherwise. A missing resource returns without change, and exceptions are swallowed.
        byte[] data = IndexUtils.readNamedResource("nciEvi");
        
        if (data == null)
            return;

        try
        {
            ByteReader reader = GameUtils.createByteReader(data);
            GameState.reader = reader;
            
            int size = (reader.position += 4) > GameState.reader.limit && !tryAdvance(GameState.reader, 4) ? -1 : ((GameState.reader.data[GameState.reader.position - 4] << 24) | ((GameState.reader.data[GameState.reader.position - 3] & 0xff) << 16) | ((GameState.reader.data[GameState.reader.position - 2] & 0xff) << 8) | (GameState.reader.data[GameState.reader.position - 1] & 0xff));

            if (GameState.events.length != size)
            {
                GameState.events = null;
                GameState.events = new int[size];
            }
            
            for (int i = 0; i < size; i++)
            {
                int value = i % 3;
                int val;
                if (value == 2)
                {
                    val = (GameState.reader.position += 4) > GameState.reader.limit && !tryAdvance(GameState.reader, 4) ? -1 : ((GameState.reader.data[GameState.reader.position - 4] << 24) | ((GameState.reader.data[GameState.reader.position - 3] & 0xff) << 16) | ((GameState.reader.data[GameState.reader.position - 2] & 0xff) << 8) | (GameState.reader.data[GameState.reader.position - 1] & 0xff));
                }
                else
                {
                    val = (++GameState.reader.position > GameState.reader.limit && !tryAdvance(GameState.reader, 1)) ? -1 : ((int)GameState.reader.data[GameState.reader.position - 1]);
                }
                GameState.events[i] = val;
            }
            
            GameState.reader = GameEngine.releaseReader(GameState.reader);
        }
        catch (Exception e)
        {
            
        }
    }


    /**
     * Sets itemsBlink and restarts the blink timer, so the items button flashes in drawHud, then
     * asks IndexUtils.findRecord to update the event record for action. If that reports true it
     * waits until GameUtils2.hasAvailableQuest returns false and then reloads
     * GameState.eventImage.
     */
    public static boolean startAction(int action, int param, boolean checkOverlay)
    {
        GameState.itemsBlink = true;
        GameState.blinkTimer = 0;
        boolean result = IndexUtils.findRecord(GameState.events, 3, action, 1, true);
        if (result)
        {
            while (GameUtils2.hasAvailableQuest()) {}
            GameUtils2.reloadImage(GameState.eventImage);
        }
        return result;
    }


    //nciObj - oggetti
    public static void saveData()
    {
        // Writes GameState.objects as a 4-byte count followed by each int.
        // DataOutputStream.writeInt writes big-endian, the same layout the loaders here read. The
        // bytes are stored with GameUtils2.saveRecordStore under the object record name. A null
        // table saves nothing.
        if (GameState.objects == null)
            return;
            
        int len = GameState.objects.length;

        try
        {
            GameState.byteStream = new ByteArrayOutputStream();
            GameState.dataStream = new DataOutputStream(GameState.byteStream);
            GameState.dataStream.writeInt(len);
            
            for (int i = 0; i < len; i++)
            {
                GameState.dataStream.writeInt(GameState.objects[i]);
            }
        }
        catch (Exception e) {}
        
        // Exceptions while writing are swallowed, so whatever was written into byteStream is
        // saved.
        byte[] result = GameState.byteStream.toByteArray();
        GameState.byteStream = null;
        GameState.dataStream = null;
        
        GameUtils2.saveRecordStore("nciObj", result);
    }


    /**
     * Passes the object table with objectStride to GameUtils.selectBySize; drawHud and updateGame
     * use index 0 and 1 as open and solved counts.
     */
    public static int getSlot(int index)
    {
        return GameUtils.selectBySize(GameState.objects, GameState.objectStride, index);
    }


    /**
     * Updates the object record through IndexUtils.findRecord and returns its result. On success,
     * with an object page set, it waits until GameUtils2.hasAvailableQuest returns false and then
     * sets that page index.
     */
    public static boolean setSlot(int slot, int value)
    {
        boolean result = IndexUtils.findRecord(GameState.objects, GameState.objectStride, slot, value, true);

        if (result && GameState.objectPage != -1)
        {
            while (GameUtils2.hasAvailableQuest()) {}
            GameUtils.setPageIndex(GameState.objectPage);
        }
        
        return result;
    }


    /**
     * Frees the data for the current level. Mode 2 drops every scene table and zeroes their
     * counts, and mode 4 drops map data and string range 5. Then, whatever the mode, it drops
     * texts, the block, script state, images and the item, evidence and detail lines, and removes
     * entries 100 to 198 through clearRangeStrings.
     */
    public static void cleanupState()
    {
        switch (GameState.mode)
        {
            case 2:
                GameUtils.releaseData();
                GameState.particles     = null;
                GameState.sceneLayers   = null;
                GameState.sceneSprites  = null;
                GameState.nodes         = null;
                GameState.scriptOffsets = null;
                GameState.scripts       = null;
                GameState.pairs         = null;
                GameState.sceneLinks    = null;
                GameState.sceneExits    = null;
                GameState.sceneAreas    = null;
                GameState.sceneTriggers = null;
                GameState.entryCount    = 0;
                GameState.linkCount     = 0;
                GameState.pairCount     = 0;
                GameState.exitCount     = 0;
                GameState.areaCount     = 0;
                GameState.triggerCount  = 0;
                GameState.layerCount    = 0;
                GameState.sceneImages[25] = null;
                break;
            case 4:
                GameState.mapData = null;
                clearRange(5);
                break;
            default:
                break;
        }

        clearArray(GameState.levelTexts);

        GameState.levelTexts = null;
        GameState.blockData = null;
        GameState.scriptRunning = false;
        GameUtils2.releaseImages(13);
        clearRange(17);
        
        // The loaded images are released through a list that maps each stored position to an image
        // group, so this must happen before loadedImages is set to null.
        if (GameState.loadedImages != null)
        {
            int[] arr = GameUtils.loadList(GameEngine.getSkillLevel(65543), 65543, null);
            
            for (int i = 0; i < GameState.loadedImages.length; i++)
            {
                GameUtils2.releaseImages(arr[GameState.loadedImages[i]]);
            }
            GameState.loadedImages = null;
        }
        
        GameUtils.releaseData();
        GameState.objects = null;
        clearArray(GameState.evidenceLines);
        GameState.evidenceLines = null;
        GameState.events = null;
        clearArray(GameState.itemLines);
        GameState.itemLines = null;
        clearArray(GameState.nameLines);
        GameState.nameLines = null;
        clearArray(GameState.descLines);
        GameState.descLines = null;
        clearRangeStrings(100, 199);
    }


    /**
     * Fills the rectangle with copies of sprite index, row by row from the top-left, after
     * clipping to the rectangle so the last row and column are cut at its edge. A width or height
     * of 0 or less draws nothing. The sprite's width and height must be positive, or the loops
     * never end.
     */
    public static void drawTiled(int index, int x, int y, int w, int h, int zIndex)
    {
        if (w <= 0 || h <= 0)
        {
            return;
        }
        
        GameUtils2.clipToBounds(x, y, w, h);
        
        int subImageWidth = GameUtils2.getGlyphWidth(index);
        int subImageHeight = IndexUtils.getTileHeight(index);
        
        int right = x + w;
        int bottom = y + h;
        
        // y itself moves down one tile height per row, and startX keeps the left edge for each new
        // row.
        for (int startX = x; y < bottom; y += subImageHeight)
        {
            for (int currentX = startX; currentX < right; currentX += subImageWidth)
            {
                GameEngine.drawSprite(index, currentX, y, 20, 0);
            }
        }
    }


    /**
     * Returns the line height of font 1024 plus 2 px, the gap drawMenu leaves above its list.
     */
    public static int getPadding(int font)
    {
        return IndexUtils.getLineHeight(1024) + 2;
    }


    /**
     * Draws a filled box with white edges. Type -2046 uses colour 8958209 and any other type
     * 138066. With no bar and no indent the box is a plain outline. Otherwise the sides are drawn
     * with one horizontal edge: the top when hasIndent is set, else the bottom. A non-zero
     * barHeight then draws a shortened top line. With barHeight 0 and hasIndent, the bottom edge
     * gets a triangular marker at IndexUtils.getMarkX(flag).
     */
    public static void drawBox(int type, int x, int y, int w, int h, boolean hasIndent, boolean flag, int barHeight)
    {
        GameState.graphics.setColor((type == -2046) ? 8958209 : 138066);
        GameState.graphics.fillRect(x, y, w, h);
        
        GameState.graphics.setColor(16777215);

        if (barHeight == 0 && !hasIndent)
        {
            GameState.graphics.drawRect(x, y, w - 1, h - 1);
        }
        else
        {
            GameState.graphics.fillRect(x, y, 1, h);
            GameState.graphics.fillRect(x + w - 1, y, 1, h);

            int indentHeight = hasIndent ? 0 : h - 1;
            GameState.graphics.fillRect(x, y + indentHeight, w, 1);

            if (barHeight != 0)
            {
                // A positive barHeight leaves a gap at the right end of the top line and a
                // negative one a gap at the left. With w 100 and barHeight -20 the 81-pixel line
                // starts 20 px in.
                if (barHeight < 0)
                {
                    barHeight = -barHeight;
                    x += barHeight;
                }
                GameState.graphics.fillRect(x, y, w - barHeight + 1, 1);
            }
            else
            {
                int markerW = 8;
                int markerX = IndexUtils.getMarkX(flag);
                
                // The 8 px marker is drawn only when it fits at least 5 px inside both side edges;
                // otherwise the bottom edge is a plain line.
                boolean drawIndicator = markerX >= x + 5 && markerX + markerW < x + w - 5;
                
                int bottomY = y + (h - 1);
                
                if (!drawIndicator)
                {
                    GameState.graphics.fillRect(x, bottomY, w, 1);
                }
                else
                {
                    int triangleHeight = 8;
                    
                    // The bottom line is split around the marker: a line up to it, a triangle 8 px
                    // wide reaching 8 px below the edge, filled in the box colour and outlined on
                    // its two slanted sides, then a line from its right corner to the box edge.
                    GameState.graphics.fillRect(x, bottomY, markerX - x, 1);
                    
                    GameState.graphics.setColor((type == -2046) ? 8958209 : 138066);
                    GameUtils2.fillTriangle(markerX, bottomY, markerX + 4, bottomY + triangleHeight, markerX + markerW, bottomY);
                    
                    GameState.graphics.setColor(16777215);
                    GameState.graphics.drawLine(markerX, bottomY, markerX + 4, bottomY + triangleHeight);
                    GameState.graphics.drawLine(markerX + 4, bottomY + triangleHeight, markerX + markerW, bottomY);
                    GameState.graphics.fillRect(markerX + markerW, bottomY, x + w - (markerX + markerW), 1);
                }
            }
        }
    }


    /**
     * Draws a plain outlined box in the colour for types other than -2046.
     */
    public static void drawPanel(int type, int x, int y, int w, int h)
    {
        drawBox(-2048, x, y, w, h, false, false, 0);
    }


    /**
     * Draws a white outline, then fills its inside with the type's colour. The fill runs from y +
     * 1 to y + h, the same row as the outline's bottom edge, so that edge is painted over except
     * at its two corners.
     */
    public static void drawFrame(int type, int x, int y, int w, int h)
    {
        GameState.graphics.setColor(16777215);
        GameState.graphics.drawRect(x, y, w - 1, h);
        GameState.graphics.setColor((type == -2046) ? 8958209 : 138066);
        GameState.graphics.fillRect(x + 1, y + 1, w - 2, h);
    }


    /**
     * Edges are inclusive, so the rectangle covers rw + 1 by rh + 1 pixels: with rx 10 and rw 5,
     * px 15 is inside and 16 is not.
     */
    public static boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh)
    {
        if (px < rx || px > rx + rw || py < ry || py > ry + rh)
            return false;
        else
            return true;
    }


    /**
     * Removes entry ids from startIdx up to endIdx - 1, so (100, 199) removes 100 to 198.
     */
    public static void clearRangeStrings(int startIdx, int endIdx)
    {
        for (int i = startIdx; i < endIdx; i++)
        {
            removeEntry(i);
        }
    }


    /**
     * Removes one entry from the packed store. entryIndex holds pairs of [id, start], and each
     * entry in entryData runs from its start to a -16776957 terminator. The entry's data,
     * terminator included, is cut out, the start of every later pair is moved down by its length,
     * and its pair is removed. An unknown id changes nothing. Only pairs after the removed one are
     * moved, so the pairs must be in the same order as their data.
     */
    public static void removeEntry(int entryId)
    {
        int startIdx = -1;
        int endIdx = -1;
        int nextIdx = -1;

        // Only the first pair with this id is removed.
        for (int i = 0; i < GameState.indexLength; i += 2)
        {
            if (GameState.entryIndex[i] != entryId)
                continue;

            startIdx = GameState.entryIndex[i + 1];
            endIdx = i;
            nextIdx = i + 2;
            break;
        }
        
        if (startIdx == -1)
            return;

        int endIdx2 = startIdx;
        while (GameState.entryData[endIdx2] != -16776957)
        {
            endIdx2++;
        }
            
        // The size includes the terminator. With index [5, 0, 9, 4], a data length of 7 and the
        // terminator of entry 5 at 3, the size is 4. Data 4 to 6 moves to 0 to 2, and the index
        // becomes [9, 0].
        int containerSize = endIdx2++ + 1 - startIdx;
        
        // If this entry is all the data, both arrays are dropped and both lengths reset to 0.
        if (containerSize == GameState.dataLength)
        {
            GameState.entryData = null;
            GameState.entryIndex = null;
            GameState.entryIndex = null;
            GameState.entryData = null;
            GameState.dataLength = 0;
            GameState.indexLength = 0;
        }
        else
        {
            int[] tempArray = new int[GameState.dataLength - containerSize];
            
            System.arraycopy(GameState.entryData, 0, tempArray, 0, startIdx);
            System.arraycopy(GameState.entryData, endIdx2, tempArray, startIdx, GameState.dataLength - containerSize - startIdx);
            
            GameState.entryData = null;
            GameState.entryData = new int[GameState.dataLength - containerSize];
            System.arraycopy(tempArray, 0, GameState.entryData, 0, GameState.dataLength - containerSize);
            
            // Later pairs are moved down by the removed length so they still point at their own
            // data.
            for (int i = nextIdx; i < GameState.indexLength; i += 2)
            {
                GameState.entryIndex[i + 1] -= containerSize;
            }
            
            int[] tempIndexes = new int[GameState.indexLength - 2];
            
            System.arraycopy(GameState.entryIndex, 0, tempIndexes, 0, endIdx);
            System.arraycopy(GameState.entryIndex, nextIdx, tempIndexes, endIdx, GameState.indexLength - 2 - endIdx);
            
            GameState.entryIndex = null;
            GameState.entryIndex = new int[GameState.indexLength - 2];
            System.arraycopy(tempIndexes, 0, GameState.entryIndex, 0, GameState.indexLength - 2);
            
            GameState.dataLength -= containerSize;
            GameState.indexLength -= 2;
        }
    }
}
