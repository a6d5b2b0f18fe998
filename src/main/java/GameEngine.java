/*
 * Holds static routines that advance and draw each frame, all sharing state through static fields
 * in GameState. updateGame runs the fade between chapters or the active screen mode: updateCursor
 * handles the cursor and hotspot scene, and mode 4 runs the score meter and answer choices that
 * end in applyCommand. drawScreen renders the same modes, then the cursor and the fade text.
 * Entities are reached by id through IndexUtils.entityIndex, and their positions are kept shifted
 * left by 8, which getPriority blends between current and previous values. layoutDialog turns a
 * stream of control codes into dialog pages, and several record stores are read back as big-endian
 * ints through ByteReader and written through DataOutputStream.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Holds no instance state. Every method is static and works on GameState, so the cursor, scene,
 * dialog and score fields are the same whichever caller reaches them.
 */
public class GameEngine
{

    /**
     * Closes the reader when one is given and always returns null. Callers write field =
     * release(field) to close the reader and clear the field in one step, as loadUnitList,
     * loadInteractions and loadObjects do.
     */
    public static ByteReader release(ByteReader byteReader)
    {
        if(byteReader != null)
            byteReader.close();
        return null;
    }

    /**
     * Stores value in four bytes of GameState.byteBuffer from offset, most significant byte first,
     * so 0x01020304 writes 1, 2, 3, 4. The caller must leave room up to offset + 3. The first byte
     * is the same with >> or >>> because the cast keeps only the low eight bits.
     */
    public static void writeInt2(int offset, int value)
    {
        GameState.byteBuffer[offset] = (byte)(value >> 24);
        GameState.byteBuffer[offset + 1] = (byte)(value >>> 16);
        GameState.byteBuffer[offset + 2] = (byte)(value >>> 8);
        GameState.byteBuffer[offset + 3] = (byte)value;
    }

    /**
     * Copies a mirrorWidth by mirrorHeight block from sourcePixels, read in order from
     * pixelOffset, into mirroredPixels starting at mirrorBase + pixelOffset. Each element is
     * placed by a per-element stride x and a per-column jump y. With fourBytesPerPixel each
     * element is four bytes, and both strides are multiplied by 4. pixelsDirty is set first, so
     * the change to the target buffer is flagged even before the copy runs.
     */
    public static void mirrorPixels(boolean flipX, boolean flipY)
    {
        GameState.pixelsDirty = true;
        // These are the default strides, with no flip. With width 3 and height 2 the destination
        // runs 0, 3; the jump 6 + (-6 + 1) then brings it to 1, giving 1, 4, and then 2, 5. So
        // source element k * h + l lands at l * w + k.
        int x = GameState.mirrorWidth;
        int y = -GameState.mirrorHeight * GameState.mirrorWidth + 1;
        int tileX = GameState.mirrorBase + GameState.pixelOffset;
        int tileY = GameState.pixelOffset;
        // Each flip starts tileX at a different corner of the destination block and reverses the
        // matching stride, so the same copy loop walks the block backwards along each flipped
        // axis.
        if(flipX && flipY)
        {
            x = -GameState.mirrorWidth;
            y = GameState.mirrorWidth * GameState.mirrorHeight - 1;
            // Both flips start at the last element and step backwards. Width 3 and height 2 write
            // 5, 2, then 4, 1, then 3, 0.
            tileX += GameState.fourBytesPerPixel ? (GameState.mirrorHeight * GameState.mirrorWidth - 1) << 2 : GameState.mirrorHeight * GameState.mirrorWidth - 1;
        } else
        if(flipX)
        {
            y = -GameState.mirrorWidth * GameState.mirrorHeight - 1;
            // With only flipX, the copy starts at the end of the first destination row. Width 3
            // and height 2 write 2, 5, then 1, 4, then 0, 3.
            tileX += GameState.fourBytesPerPixel ? (GameState.mirrorWidth - 1) << 2 : GameState.mirrorWidth - 1;
        } else
        if(flipY)
        {
            y = GameState.mirrorWidth * GameState.mirrorHeight + 1;
            x = -GameState.mirrorWidth;
            // With only flipY, the copy starts at the first element of the last destination row.
            // Width 3 and height 2 write 3, 0, then 4, 1, then 5, 2.
            tileX += GameState.fourBytesPerPixel ? (GameState.mirrorWidth * (GameState.mirrorHeight - 1)) << 2 : GameState.mirrorWidth * (GameState.mirrorHeight - 1);
        }
        for(int k = 0; k < GameState.mirrorWidth; k++)
        {
            for(int l = 0; l < GameState.mirrorHeight; l++)
            {
                GameState.mirroredPixels[tileX] = GameState.sourcePixels[tileY];
                if(GameState.fourBytesPerPixel)
                {
                    GameState.mirroredPixels[tileX + 1] = GameState.sourcePixels[tileY + 1];
                    GameState.mirroredPixels[tileX + 2] = GameState.sourcePixels[tileY + 2];
                    GameState.mirroredPixels[tileX + 3] = GameState.sourcePixels[tileY + 3];
                    tileX += x << 2;
                    tileY += 4;
                } else
                {
                    tileX += x;
                    tileY++;
                }
            }

            // After a column of mirrorHeight elements, y moves tileX to the start of the next
            // column. In four-byte mode it is scaled by 4, like the inner step.
            tileX += GameState.fourBytesPerPixel ? y << 2 : y;
        }

    }

    /**
     * Draws an image at posX, posY moved by the anchor offsets for its size. The offsets come from
     * IndexUtils.anchorOffsetX and GameLogic.flagSize, so drawImage itself always gets anchor 0.
     */
    public static void drawSprite(int planeIndex, int posX, int posY, int anchor, int transform)
    {
        int spriteWidth = GameUtils2.getGlyphWidth(planeIndex);
        int spriteHeight = IndexUtils.getSpriteHeight(planeIndex);
        // Transforms 1, 3, 6 and 7 swap width and height before the offsets are taken, so
        // anchoring uses the swapped footprint.
        if(transform == 1 || transform == 3 || transform == 6 || transform == 7)
        {
            int tempSize = spriteWidth;
            spriteWidth = spriteHeight;
            spriteHeight = tempSize;
        }
        int drawX = posX - IndexUtils.anchorOffsetX(anchor, spriteWidth);
        int drawY = posY - GameLogic.flagSize(anchor, spriteHeight);
        // Values above 65535 pick extraImages by the remainder modulo 65536, so 65537 draws
        // extraImages[1], and the transform is not applied on that path. Smaller values are
        // mapped, together with the transform, to a slot of GameState.images by
        // GameUtils.findRelatedIndex.
        if(planeIndex > 65535)
        {
            GameState.graphics.drawImage(GameState.extraImages[planeIndex % 65536], drawX, drawY, 0);
            return;
        } else
        {
            int imageIndex = GameUtils.findRelatedIndex(planeIndex, transform);
            GameState.graphics.drawImage(GameState.images[imageIndex], drawX, drawY, 0);
            return;
        }
    }

    /**
     * Replaces the slot with a new blank mutable image of the given size. Whatever image the slot
     * held before is no longer referenced from it.
     */
    public static void createImage(int imageSlot, int width, int height)
    {
        GameState.images[imageSlot] = Image.createImage(width, height);
    }

    /**
     * Drops the image held in the slot. updateCursor calls this on slot 25 when the zoom view
     * closes.
     */
    public static void releaseImage(int imageSlot)
    {
        GameState.images[imageSlot] = null;
    }

    /**
     * Keeps the clip rectangle in GameState as well as on the Graphics object, so other code can
     * read the current clip from those fields.
     */
    public static void setClip(int x, int y, int width, int height)
    {
        GameState.clipX = x;
        GameState.clipY = y;
        GameState.clipWidth = width;
        GameState.clipHeight = height;
        GameState.graphics.setClip(GameState.clipX, GameState.clipY, GameState.clipWidth, GameState.clipHeight);
    }

    /**
     * Reads spriteTable twice. The entry at handle + 174 gives an offset past 109, and the low 15
     * bits of the entry found there are returned, so bit 15 and above are masked off.
     */
    public static int getWidth(int handle)
    {
        return GameState.spriteTable[109 + GameState.spriteTable[handle + 174]] & 0x7fff;
    }

    /**
     * Acts only when mode is 5 and returns false for any other mode. In mode 5 it returns true for
     * every code, whether the code did anything or not. The item type of the current menu
     * selection decides what code 196641 does.
     */
    public static boolean handleKeyPress(int code, int mode)
    {
        if(mode != 5)
            return false;
        int itemType = 0;
        if(GameState.menuActive)
        {
            if(GameState.menuSelection >= 0)
                itemType = GameState.menuItemTypes[GameState.menuSelection];
        }
        // The two paging codes only scroll when another page exists in that direction, so they do
        // nothing on the last page and the first page respectively.
        if(GameUtils2.matchesCode(code, 131103))
        {
            if(GameState.currentPage < GameState.pageCount - 1)
                GameLogic.tryScroll(2);
        } else
        if(GameUtils2.matchesCode(code, 131101))
        {
            if(GameState.currentPage > 0)
                GameLogic.tryScroll(4);
        } else
        if(GameUtils2.matchesCode(code, 43))
            GameUtils2.popState();
        else
        if(GameUtils2.matchesCode(code, 196641))
        {
            // Item type 5 calls GameUtils.checkAppUrl. Every other type calls GameLogic.quitApp,
            // including 0, which is used when no menu is active or nothing is selected.
            if(itemType == 5)
                GameUtils.checkAppUrl();
            else
                GameLogic.quitApp();
        }
        return true;
    }

    /**
     * Works out the selected item type the same way handleKeyPress does, using 0 when the menu is
     * inactive or the selection is negative. It passes that type as the mode together with code
     * 44, so handleKeyPress only acts here when the type is 5.
     */
    public static boolean handleMenuKey()
    {
        int itemType;
        if(GameState.menuActive)
            if(GameState.menuSelection >= 0)
                itemType = GameState.menuItemTypes[GameState.menuSelection];
            else
                itemType = 0;
        else
            itemType = 0;
        return handleKeyPress(44, itemType);
    }

    /**
     * Finds a target for entity, stores it in GameState.selectedTarget and returns it, with -1
     * meaning none. Mode 0 leaves the search to GameUtils.findNearestNode and returns whatever
     * selectedTarget holds afterwards. Mode 1 searches here, and any other mode returns -1.
     */
    public static int selectTarget(int entity, int x, int y, int filterA, int filterB, int range, int mode)
    {
        // Reset first, so an unknown mode, or a search with no match, reports -1.
        GameState.selectedTarget = -1;
        switch(mode)
        {
        default:
            break;

        case 0:
            GameUtils.findNearestNode(entity, x, y, filterA, filterB, range, 0x80000000);
            break;

        case 1:
        {
            int bestNode = -1;
            int bestDist = 0x7fffffff;
            int originX = GameLogic.sumOffset(entity, 0);
            int originY = GameUtils.getNodeProperty(entity, 0);
            // The reference point is the entity's own position moved by x and y. When |filterA|
            // equals |filterB|, the y axis is used.
            int refA = originX + x;
            int refB = originY + y;
            // search along the axis with the larger direction component
            boolean useXAxis = (filterA < 0 ? -filterA : filterA) > (filterB < 0 ? -filterB : filterB);
            // Scans all 250 entity slots. A candidate must be in use, must not be the searching
            // entity, and must have every bit of range set in its flags, so range 0 accepts any
            // live entity.
            for(int i = 0; i < 250; i++)
            {
                int entId = GameState.entities[i].id;
                if(!GameState.entities[i].free && entId != entity && (GameState.entities[IndexUtils.entityIndex(entId)].flags & range) == range)
                    if(useXAxis)
                    {
                        // A candidate's x is its position plus half of getLimit. Only candidates
                        // strictly on the side that filterA points to count: with filterA 1 and
                        // refA 100, centres 120 and 90 leave only 120, at distance 20.
                        int entCx = GameLogic.sumOffset(entId, 0) + (getLimit(entId) >> 1);
                        if((filterA <= 0 || entCx > refA) && (filterA >= 0 || entCx < refA))
                        {
                            int dist = refA - entCx >= 0 ? refA - entCx : -(refA - entCx);
                            // Ties keep the candidate found first, because only a strictly smaller
                            // distance replaces the best one.
                            if(dist < bestDist)
                            {
                                bestDist = dist;
                                bestNode = entId;
                            }
                        }
                    } else
                    {
                        // The y search adds half of GameLogic.getEntityHeight. With filterB 0 both
                        // side tests pass, so candidates above and below both qualify.
                        int entCy = GameUtils.getNodeProperty(entId, 0) + (GameLogic.getEntityHeight(entId) >> 1);
                        if((filterB <= 0 || entCy > refB) && (filterB >= 0 || entCy < refB))
                        {
                            int dist = refB - entCy >= 0 ? refB - entCy : -(refB - entCy);
                            if(dist < bestDist)
                            {
                                bestDist = dist;
                                bestNode = entId;
                            }
                        }
                    }
            }

            GameState.selectedTarget = bestNode;
            break;
        }
        }
        return GameState.selectedTarget;
    }

    /**
     * For kind 1 entities returns a value clamped to the range from 0 up to a per-entity limit.
     * Kinds 2 and 3, and any other kind, give 0.
     */
    public static int getClampedValue(int handle, int option)
    {
        int value = 0;
        switch(GameState.entities[IndexUtils.entityIndex(handle)].kind)
        {
        default:
            break;

        case 1:
        {
            int mode = 0;
            switch(mode)
            {
            default:
                value = 0;
                break;

            case 1:
                value = GameUtils.getAttribute(handle, 3);
                break;

            case 0:
                // When attribute 4 is set, GameUtils2.getSecondaryValue is clamped to 0..altLimit;
                // otherwise getPriority is clamped to 0..limit. With limit 100, a priority of -3
                // gives 0 and 150 gives 100.
                value = GameUtils.getAttribute(handle, 4) != 0 ? GameUtils2.getSecondaryValue(handle) >= 0 ? GameUtils2.getSecondaryValue(handle) <= GameState.entities[IndexUtils.entityIndex(handle)].altLimit ? GameUtils2.getSecondaryValue(handle) : GameState.entities[IndexUtils.entityIndex(handle)].altLimit : 0 : getPriority(handle) >= 0 ? getPriority(handle) <= GameState.entities[IndexUtils.entityIndex(handle)].limit ? getPriority(handle) : GameState.entities[IndexUtils.entityIndex(handle)].limit : 0;
                break;
            }
            break;
        }

        case 2:
            value = 0;
            break;

        case 3:
            value = 0;
            break;
        }
        return value;
    }

    /**
     * Recomputes the counter and, only when it differs from attribute 3, stores it and raises
     * dirty bit 4194304. storeValue runs before markDirty, so attribute 3 already holds the new
     * value, and eventArgs[0] carries the old one for whatever handles the bit.
     */
    public static void syncCounter(int handle)
    {
        int current = GameUtils.getAttribute(handle, 3);
        int computed = GameUtils.computeCounter(handle);
        if(current != computed)
        {
            storeValue(handle, 3, computed);
            GameState.eventArgs[0] = current;
            GameLogic.markDirty(handle, 4194304);
        }
    }

    /**
     * ORs the bits in, so flags that are already set stay set.
     */
    public static void addFlags(int entityId, int flags)
    {
        GameState.entities[IndexUtils.entityIndex(entityId)].flags |= flags;
    }

    public static int getType(int entityId)
    {
        return GameState.entities[IndexUtils.entityIndex(entityId)].kind;
    }

    /**
     * Moves an entity to newState and raises a GameLogic.markDirty bit for the transition. Id -1
     * is ignored, and once an entity is in state 4 no call changes it. Setting the state it
     * already has does nothing.
     */
    public static void setState(int entityId, int newState)
    {
        if(entityId == -1)
            return;
        Entity entity = GameState.entities[IndexUtils.entityIndex(entityId)];
        if(entity.state == 4)
            return;
        if(entity.state != newState)
        {
            int oldState = entity.state;
            // Entering 4 raises 0x800. Entering 5 raises 0x80000, and leaving 5 raises 0x40000.
            // Each test reads the old state, which is only overwritten near the end of the method.
            if(newState == 4)
                GameLogic.markDirty(entityId, 0x800);
            if(newState == 5)
                GameLogic.markDirty(entityId, 0x80000);
            else
            if(entity.state == 5)
                GameLogic.markDirty(entityId, 0x40000);
            // Entering state 3 resets the entity with GameLogic.initDefaults, then derives
            // params[36] from params[27] by the mode in params[21]. The old-state transition bits
            // below are not raised for this entry.
            if(newState == 3)
            {
                GameLogic.initDefaults(GameState.entities[IndexUtils.entityIndex(entity.id)]);
                if(GameState.entities[IndexUtils.entityIndex(entity.id)].params[21] != 0)
                {
                    int scaledFrames;
                    int total = GameState.entities[IndexUtils.entityIndex(entity.id)].params[27];
                    switch(GameState.entities[IndexUtils.entityIndex(entity.id)].params[21])
                    {
                    default:
                        scaledFrames = 0;
                        break;

                    case 1:
                        scaledFrames = total;
                        break;

                    case 2:
                    case 3:
                        // Modes 2 and 3 divide total shifted left by 8 by params[24], so total 10
                        // with params[24] 128 gives 2560 / 128 = 20. Mode 1 keeps total, and any
                        // other nonzero mode stores 0.
                        scaledFrames = (total << 8) / GameState.entities[IndexUtils.entityIndex(entity.id)].params[24];
                        break;
                    }
                    entity.params[36] = scaledFrames;
                }
            } else
            if(entity.state != 3)
                if(entity.state == 2)
                {
                    // Leaving 3 raises none of these bits. From 2, going to 0 raises 32. From 0,
                    // going to 1 raises 4 and going to 2 raises 16. From 1, going to 0 raises 8
                    // and going to 2 raises 16.
                    if(newState != 1 && newState == 0)
                        GameLogic.markDirty(entityId, 32);
                } else
                if(entity.state == 0)
                {
                    if(newState == 1)
                        GameLogic.markDirty(entityId, 4);
                    else
                    if(newState == 2)
                        GameLogic.markDirty(entityId, 16);
                } else
                if(entity.state == 1)
                    if(newState == 0)
                        GameLogic.markDirty(entityId, 8);
                    else
                    if(newState == 2)
                        GameLogic.markDirty(entityId, 16);
            // IndexUtils.onActivated hears of every move into state 2 before the new state is
            // stored.
            if(newState == 2)
                IndexUtils.onActivated(entity.id);
            entity.state = newState;
            // Tracked entities also get bit 0x100000, with the old and new states written to
            // eventArgs[0] and [1] before the call.
            if(IndexUtils.isTracked(entityId))
            {
                GameState.eventArgs[0] = oldState;
                GameState.eventArgs[1] = newState;
                GameLogic.markDirty(entityId, 0x100000);
            }
        }
    }

    /**
     * Id -1 stands for no entity and gives 0 here, as it does in getRank and getLimit, instead of
     * reaching IndexUtils.entityIndex.
     */
    public static int getAmount(int entityId)
    {
        if(entityId == -1)
            return 0;
        else
            return GameState.entities[IndexUtils.entityIndex(entityId)].amount;
    }

    public static int getRank(int entityId)
    {
        if(entityId == -1)
            return 0;
        else
            return GameState.entities[IndexUtils.entityIndex(entityId)].rank;
    }

    public static int getLimit(int entityId)
    {
        if(entityId == -1)
            return 0;
        else
            return GameState.entities[IndexUtils.entityIndex(entityId)].limit;
    }

    /**
     * Returns entityId, or 0x80000000, which valueOr treats as no result; id -1 returns -1. Only
     * kind 1 with axis 2 can return the id, by comparing the absolute parts of delta.
     */
    public static int selectBySize(int entityId, int axis, int delta[])
    {
        if(entityId == -1)
            return -1;
        int result = 0x80000000;
        switch(GameState.entities[IndexUtils.entityIndex(entityId)].kind)
        {
        default:
            break;

        case 1:
        {
            boolean swapped = GameUtils.getAttribute(entityId, 4) != 0;
            if(axis == 2)
            {
                int dx = delta[0];
                int dy = delta[1];
                if(dx < 0)
                    dx = -dx;
                if(dy < 0)
                    dy = -dy;
                // Attribute 4 flips the test: without it the id is returned when |dx| > |dy|, with
                // it when |dx| < |dy|, and equal parts give 0x80000000. For delta {-5, 3}, |dx| 5
                // > |dy| 3, so the id is returned only without the attribute.
                if(swapped)
                    result = dx < dy ? entityId : 0x80000000;
                else
                    result = dx > dy ? entityId : 0x80000000;
            } else
            {
                result = 0x80000000;
            }
            break;
        }

        case 2:
            result = 0x80000000;
            break;

        case 3:
            result = 0x80000000;
            break;
        }
        return result;
    }

    /**
     * Calls selectBySize with axis 0, so every kind yields 0x80000000 for a real id and fallback
     * is returned; only id -1 returns -1. The null delta is never read, since only axis 2 reads
     * delta.
     */
    public static int valueOr(int entityId, int fallback)
    {
        int value = selectBySize(entityId, 0, null);
        if(value != 0x80000000)
            return value;
        else
            return fallback;
    }

    /**
     * Blends params[0] and params[2], which setPosition and setTarget store shifted left by 8,
     * using interpolationStep as a weight out of 16, and returns the result in whole units. An
     * entity without params gives 0.
     */
    public static int getPriority(int entityId)
    {
        Entity entity = GameState.entities[IndexUtils.entityIndex(entityId)];
        if(entity.params == null)
            return 0;
        // blend of the current and previous value by the interpolation step
        long weight = ((long)GameState.interpolationStep << 8) / 16L;
        // weight is step times 16 on a 0..256 scale, so step 8 gives 128. With params[0] = 100 <<
        // 8 and params[2] = 90 << 8, the sum is 6225920, and >> 16 gives 95. The shift of 16
        // removes both the 8-bit weight and the 8-bit fraction.
        return (int)(entity.params[0] * weight + entity.params[2] * (256L - weight) >> 16);
    }

    public static String getName(int handle)
    {
        return GameState.entities[IndexUtils.entityIndex(handle)].name;
    }

    /**
     * Sets values[index], first growing the list when valueCount is not above index. The growth
     * loop appends index + 1 zeros and calls GameLogic.growArray whenever the array is missing or
     * full, so valueCount 2 with index 4 ends at valueCount 7.
     */
    public static void storeValue(int entityId, int index, int value)
    {
        if(GameState.entities[IndexUtils.entityIndex(entityId)].valueCount <= index)
        {
            for(int i = 0; i <= index; i++)
            {
                if(GameState.entities[IndexUtils.entityIndex(entityId)].values == null || GameState.entities[IndexUtils.entityIndex(entityId)].valueCount >= GameState.entities[IndexUtils.entityIndex(entityId)].values.length)
                    GameState.entities[IndexUtils.entityIndex(entityId)].values = GameLogic.growArray(GameState.entities[IndexUtils.entityIndex(entityId)].values);
                GameState.entities[IndexUtils.entityIndex(entityId)].values[GameState.entities[IndexUtils.entityIndex(entityId)].valueCount] = 0;
                GameState.entities[IndexUtils.entityIndex(entityId)].valueCount++;
            }

        }
        GameState.entities[IndexUtils.entityIndex(entityId)].values[index] = value;
    }

    /**
     * Expires at most one entity per call: the first in-use slot whose lifetime has passed since
     * startTime, measured against GameState.currentTime. startTime -1 means no timer, and
     * startTime -2 expires on the next call whatever the lifetime.
     */
    public static void selectNextUnit()
    {
        for(int i = 0; i < 250; i++)
        {
            int id = GameState.entities[i % 250].id;
            if(!GameState.entities[i].free)
            {
                Entity entity = GameState.entities[IndexUtils.entityIndex(id)];
                if(entity.startTime != -1)
                {
                    int elapsed = GameState.currentTime - entity.startTime;
                    if(elapsed >= entity.lifetime || entity.startTime == -2)
                    {
                        // Returning at once means any other expired entity waits for a later call,
                        // and the loop never continues after IndexUtils.expireEntity has run.
                        IndexUtils.expireEntity(entity.id, false);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Creates a node through GameLogic.createNode with the fixed arguments 16 and true, sets its
     * label, and turns on flag bit 128 before returning the handle.
     */
    public static int createNamedObject(int kind, int owner, String label, int x, int y, int size, int unused)
    {
        int handle = GameLogic.createNode(kind, owner, x, y, size, 16, true);
        GameUtils2.setLabel(handle, label);
        addFlags(handle, 128);
        return handle;
    }

    /**
     * Moves an object at once. Each axis is clamped, x to params[9]..params[8] and y to
     * params[11]..params[10], then shifted left by 8 and written to both the current and previous
     * slots, so getPriority returns the new place without blending. 0x80000000 leaves that axis
     * alone. The upper bound is checked last, so it wins if the bounds cross.
     */
    public static void setPosition(int object, int x, int y)
    {
        Entity entity = GameState.entities[IndexUtils.entityIndex(object)];
        if(x != 0x80000000)
        {
            if(x < entity.params[9])
                x = entity.params[9];
            if(x > entity.params[8])
                x = entity.params[8];
            // x 12 becomes 3072 in both params[0] and params[2]. params[28] is set to 0x80000000
            // alongside.
            entity.params[2] = entity.params[0] = x << 8;
            entity.params[28] = 0x80000000;
        }
        if(y != 0x80000000)
        {
            if(y < entity.params[11])
                y = entity.params[11];
            if(y > entity.params[10])
                y = entity.params[10];
            entity.params[3] = entity.params[1] = y << 8;
            entity.params[29] = 0x80000000;
        }
    }

    /**
     * Uses the same clamping as setPosition but changes only params[0] and params[1]. The previous
     * values stay in params[2] and params[3], so for x, getPriority blends from params[2] towards
     * the new params[0].
     */
    public static void setTarget(int object, int x, int y)
    {
        Entity entity = GameState.entities[IndexUtils.entityIndex(object)];
        if(x != 0x80000000)
        {
            if(x < entity.params[9])
                x = entity.params[9];
            if(x > entity.params[8])
                x = entity.params[8];
            entity.params[0] = x << 8;
        }
        if(y != 0x80000000)
        {
            if(y < entity.params[11])
                y = entity.params[11];
            if(y > entity.params[10])
                y = entity.params[10];
            entity.params[1] = y << 8;
        }
    }

    /**
     * Loads a section's texts into GameState.texts: a count, then that many text ids, then one
     * UTF-8 string for each id that is not -1. A section whose table entry at (section << 2) + 118
     * is 0 returns before IndexUtils.prepareSection runs.
     */
    public static void loadSection(int section)
    {
        if(GameState.sectionTable[(section << 2) + 2 + 116] == 0)
            return;
        IndexUtils.prepareSection(section);
        try
        {
            // Everything below depends on GameUtils2.loadLevelFile succeeding. Any exception while
            // reading is swallowed, and the texts stored before it remain.
            if(GameUtils2.loadLevelFile(section, 1))
            {
                // big-endian ints, -1 once the data runs out
                int count = (GameState.sectionReader.position += 4) > GameState.sectionReader.length && !GameLogic.ensureBytes(GameState.sectionReader, 4) ? -1
                        : ((ByteReader) GameState.sectionReader).data[GameState.sectionReader.position - 4] << 24 | (((ByteReader) GameState.sectionReader).data[GameState.sectionReader.position - 3] & 0xff) << 16
                        | (((ByteReader) GameState.sectionReader).data[GameState.sectionReader.position - 2] & 0xff) << 8 | ((ByteReader) GameState.sectionReader).data[GameState.sectionReader.position - 1] & 0xff;
                // A count of 0, or -1 from data that ran out, reads no ids and no strings.
                if(count > 0)
                {
                    int textIds[] = new int[count];
                    for(int k = 0; k < count; k++)
                        textIds[k] = (GameState.sectionReader.position += 4) > GameState.sectionReader.length && !GameLogic.ensureBytes(GameState.sectionReader, 4) ? -1
                                : ((ByteReader) GameState.sectionReader).data[GameState.sectionReader.position - 4] << 24 | (((ByteReader) GameState.sectionReader).data[GameState.sectionReader.position - 3] & 0xff) << 16
                                | (((ByteReader) GameState.sectionReader).data[GameState.sectionReader.position - 2] & 0xff) << 8 | ((ByteReader) GameState.sectionReader).data[GameState.sectionReader.position - 1] & 0xff;

                    // All ids are read before any string, so the strings follow the id table in id
                    // order. No string is read for an id of -1, and GameLogic.updateTimer receives
                    // the index before each read.
                    for(int l = 0; l < count; l++)
                        if(textIds[l] != -1)
                        {
                            GameLogic.updateTimer(10, l);
                            GameState.texts[textIds[l] % 65443] = GameUtils.readUtf8String(GameState.sectionReader);
                        }

                }
                // GameLogic.clearImage runs only after a read that finished without an exception.
                GameLogic.clearImage();
            }
        }
        catch(Exception ignored) { }
    }

    /**
     * Maps value to a level by thresholds: 65542 and above give 11, 65541 gives 10, 65537 to 65540
     * give 1, and anything below 65537 gives -1.
     */
    public static int getSkillLevel(int value)
    {
        if(value >= 65542)
            return 11;
        if(value >= 65541)
            return 10;
        return value < 65537 ? -1 : 1;
    }

    /**
     * Walks lookupData record by record and returns the int at position field of the first record
     * whose second int equals key, or -1 when no record matches. The callers shown pass field 2 or
     * 3, inside the five-int header.
     */
    public static int lookupTable(int key, int unused, int field)
    {
        int offset = 0;
        int count;
        // records are 5 ints followed by count triples
        do
        {
            count = GameState.lookupData[offset + 4];
            if(GameState.lookupData[offset + 1] == key)
                return GameState.lookupData[offset + field];
            // A record with count 2 spans 5 + 6 = 11 ints, so the next record starts 11 further
            // on.
            offset += 5 + count * 3;
        } while(offset < GameState.lookupData.length);
        return -1;
    }

    /**
     * Writes unitList to the record store "nciMen" as its length followed by each int, in the form
     * loadUnitList reads back. The streams sit in GameState fields only while writing and are
     * cleared before the save.
     */
    public static void saveUnitList()
    {
        try
        {
            int length = GameState.unitList.length;
            GameState.byteOut = new ByteArrayOutputStream();
            GameState.dataOut = new DataOutputStream(GameState.byteOut);
            GameState.dataOut.writeInt(length);
            for(int j = 0; j < length; j++)
                GameState.dataOut.writeInt(GameState.unitList[j]);

        }
        catch(Exception ignored) { }
        // Runs even if writing threw, so whatever was written before the exception is what
        // GameUtils2.saveRecordStore receives.
        byte data[] = GameState.byteOut.toByteArray();
        GameState.byteOut = null;
        GameState.dataOut = null;
        GameUtils2.saveRecordStore("nciMen", data);
    }

    /**
     * Reads back what saveUnitList writes. It returns null when the store is missing, or when
     * reading throws before the array exists; a count of -1 from a too-short store makes new
     * int[-1] throw, which ends the same way. A failure after the array exists returns it partly
     * filled.
     */
    public static int[] loadUnitList()
    {
        int units[] = null;
        byte data[] = IndexUtils.loadRecordStore("nciMen");
        if(data == null)
            return null;
        try
        {
            GameState.reader = GameUtils.createByteReader(data);
            int count = (GameState.reader.position += 4) > GameState.reader.length && !GameLogic.ensureBytes(GameState.reader, 4) ? -1
                    : ((ByteReader) GameState.reader).data[GameState.reader.position - 4] << 24 | (((ByteReader) GameState.reader).data[GameState.reader.position - 3] & 0xff) << 16
                    | (((ByteReader) GameState.reader).data[GameState.reader.position - 2] & 0xff) << 8 | ((ByteReader) GameState.reader).data[GameState.reader.position - 1] & 0xff;
            units = new int[count];
            for(int j = 0; j < count; j++)
                units[j] = (GameState.reader.position += 4) > GameState.reader.length && !GameLogic.ensureBytes(GameState.reader, 4) ? -1
                        : ((ByteReader) GameState.reader).data[GameState.reader.position - 4] << 24 | (((ByteReader) GameState.reader).data[GameState.reader.position - 3] & 0xff) << 16
                        | (((ByteReader) GameState.reader).data[GameState.reader.position - 2] & 0xff) << 8 | ((ByteReader) GameState.reader).data[GameState.reader.position - 1] & 0xff;

            // Reached only when every read succeeded; after an exception GameState.reader still
            // holds the reader.
            GameState.reader = release(GameState.reader);
        }
        catch(Exception ignored) { }
        return units;
    }

    /**
     * Reads unitList as four-int entries keyed by their first int. The first entry whose key
     * equals unitId gets value in its fourth int, and an unknown id changes nothing.
     */
    public static void updateUnitEntry(int unitId, int value, int unused)
    {
        int length = GameState.unitList.length;
        for(int i = 0; i < length; i += 4)
            if(unitId == GameState.unitList[i])
            {
                GameState.unitList[i + 3] = value;
                break;
            }

    }

    /**
     * Handles HUD open and close requests, draws the panel, and while the HUD is shown draws its
     * message and paged menu. A pending open sets hudTimer to 200 unless the HUD is paused or
     * suppressed, and a close sets it to 0. Text and menu are only drawn while the timer is
     * nonzero and no open or close is pending.
     */
    public static void drawHud(int posX, int posY, int bboxWidth, int elementH)
    {
        if(GameState.hudOpening && !GameState.hudPaused && !GameState.hudSuppressed)
        {
            GameState.hudTimer = 200;
            GameState.hudOpening = false;
        }
        if(GameState.hudClosing)
        {
            GameState.hudTimer = 0;
            GameState.hudClosing = false;
            if(!GameState.hudSilentClose)
            {
                // A close while an action is pending without a result records -3 as the result.
                // HUD types 6 and 7 then send commands 10 and 11 to GameUtils.handleCommand; other
                // types send none. A silent close skips all of this.
                if(GameState.pendingAction != -1 && GameState.actionResult == -1)
                    GameState.actionResult = -3;
                switch(GameState.hudType)
                {
                case 6:
                    GameUtils.handleCommand(10, 1);
                    break;

                case 7:
                    GameUtils.handleCommand(11, 1);
                    break;
                }
            }
        }
        GameLogic.drawPanel(-2048, posX, posY, bboxWidth, elementH);
        if(!GameState.hudOpening && !GameState.hudClosing && GameState.hudTimer != 0)
        {
            if(GameState.hudMessage.length() != 0)
            {
                // textTicks advances by frameDelta unless hudTextFrozen is set. The message box
                // starts 8 pixels inside the panel and is 16 pixels narrower.
                if(!GameState.hudTextFrozen)
                    GameState.textTicks += GameState.frameDelta;
                GameUtils2.drawScrollingText(1024, GameState.hudMessage, 17, posX + 8, posY + 8, bboxWidth - 16, 58878);
            }
            if(GameState.menuId != -1)
            {
                GameState.graphics.setColor(0xffffff);
                GameLogic.drawItems(GameState.menuLeft, GameState.menuTop, GameState.menuEntries, GameState.currentPage);
                // An arrow is shown only where another page exists: the next arrow below the
                // menu's bottom edge, the previous arrow near menuBaseY. Both are drawn through
                // GameUtils.drawRectBorder unless arrowsHidden is set.
                boolean showPrev = GameState.currentPage > 0;
                boolean showNext = GameState.currentPage < GameState.pageCount - 1;
                if(!GameState.arrowsHidden)
                {
                    if(showNext)
                        GameUtils.drawRectBorder(IndexUtils.getArrowSprite(), (GameState.menuBaseY + GameState.menuHeight) - (GameState.hudTimer != 0 ? 5 : -1), 4, 6, 3);
                    if(showPrev)
                        GameUtils.drawRectBorder(IndexUtils.getArrowSprite(), (GameState.menuBaseY - 4) - (GameState.hudTimer != 0 ? -5 : 1), 4, 6, 1);
                }
            }
        }
    }

    /**
     * Resets options 2 and 3, saves the options, then deletes six record stores. updateGame calls
     * it once the last chapter has been passed.
     */
    public static void clearSaveSlots()
    {
        GameState.options[3] = 0;
        GameState.options[2] = 0;
        GameUtils2.saveOptions();
        GameUtils2.deleteStore("nciHid");
        GameUtils2.deleteStore("nciInt");
        GameUtils2.deleteStore("nciDia");
        GameUtils2.deleteStore("nciInv");
        GameUtils2.deleteStore("nciEvi");
        GameUtils2.deleteStore("nciObj");
    }

    /**
     * Lowers options[4] by one without letting it go below 0. applyCommand calls it when an answer
     * moves the score away from the target.
     */
    public static void decrementLives(int unused)
    {
        GameState.options[4]--;
        if(GameState.options[4] < 0)
            GameState.options[4] = 0;
    }

    /**
     * Advances one frame and returns false once an exit is requested; otherwise it sets
     * needsRepaint and returns true. While GameUtils.isBusy reports a transition, only the fade
     * logic runs. Otherwise the current screen mode is updated, and a mode that reports it is
     * finished sends returnState to GameUtils.handleMenuEvent.
     */
    public static boolean updateGame()
    {
        GameState.textTicks += GameState.frameDelta;
        if(GameState.exitRequested)
            return false;
        if(GameState.frameSkipped)
            GameState.frameSkipped = false;
        // GameLogic.updateGame runs here for every mode but 0, and again at the end of the busy
        // branch, so in a transition from a nonzero mode it runs twice in one frame.
        if(GameState.screenMode != 0)
            GameLogic.updateGame();
        boolean flag = true;
        if(GameUtils.isBusy())
        {
            // the fade text is held for up to two seconds before the transition goes on
            boolean holding = false;
            if((GameState.screenMode == 4 || GameState.transitionType == 1) && GameState.fadeHold)
                if(GameState.fadeTimer > 2000)
                {
                    holding = false;
                } else
                {
                    GameState.fadeTimer += GameState.frameDelta;
                    holding = true;
                }
            if(!holding)
            {
                // The first busy frame only moves fadeTicks from 0 to 1, which drawScreen reads as
                // the moment for the transition text. Later frames add frameDelta, and the next
                // step waits for fadeTicks to go above 1.
                if(GameState.fadeTicks == 0)
                    GameState.fadeTicks++;
                else
                    GameState.fadeTicks += GameState.frameDelta;
                // Once past that point, a held fade first drops fadeHold and keeps going. On a
                // later frame the transition ends: the next chapter loads, or, after lastChapter,
                // the saves are cleared, nextState becomes 6 and the game exits.
                if(GameState.fadeTicks > 1)
                    if(GameState.fadeHold)
                    {
                        GameState.fadeHold = false;
                    } else
                    {
                        GameState.fadeActive = false;
                        GameLogic.cleanupState();
                        if(GameState.nextChapter <= GameState.lastChapter)
                        {
                            IndexUtils.loadChapter(GameState.nextChapter);
                        } else
                        {
                            GameState.transitionType = 0;
                            clearSaveSlots();
                            GameState.nextState = 6;
                            GameState.exitRequested = true;
                        }
                    }
            }
            GameLogic.updateGame();
        } else
        {
            switch(GameState.screenMode)
            {
            case 1:
                if(!IndexUtils.updateScript())
                    flag = false;
                break;

            case 2:
                if(!updateCursor())
                    flag = false;
                break;

            // Mode 4 tracks idle state, moves displayedScore towards scoreGoal, and advances the
            // running script. When no script runs, it offers hints and applies a pending answer
            // choice.
            case 4:
                // meterTimer works in both signs. When the player moves off item 0 while idle and
                // no script runs, a negative timer is made positive. A positive timer is cleared
                // once an item other than 0 is selected with no script, and any negative timer is
                // pinned at -300.
                if(GameState.idleMode && GameState.selectedItem != 0 && !GameState.scriptRunning)
                    GameState.meterTimer = IndexUtils.abs(GameState.meterTimer);
                GameState.idleMode = GameState.selectedItem == 0;
                if(GameState.meterTimer != 0)
                    if(GameState.meterTimer > 0)
                    {
                        if(!GameState.scriptRunning && GameState.selectedItem != 0)
                            GameState.meterTimer = 0;
                    } else
                    {
                        GameState.meterTimer = -300;
                    }
                // During a script, meterReady becomes true as soon as GameUtils.isLeftSide returns
                // false. At that moment, feedback 1 is triggered if score is further from the
                // target than the shown whole part: target 5, score 2 and shown 3 give 3 > 2. A
                // score already at the target applies action 0.
                if(GameState.scriptRunning && !GameState.meterReady)
                {
                    GameState.meterReady = !GameUtils.isLeftSide();
                    if(GameState.meterReady)
                    {
                        boolean flag2 = IndexUtils.abs(GameState.scoreTarget - GameState.score) > IndexUtils.abs(GameState.scoreTarget - (GameState.displayedScore >> 16));
                        if(flag2)
                            GameUtils2.triggerFeedback(1);
                        if(GameState.score == GameState.scoreTarget)
                            GameLogic.applyAction(0, 1);
                    }
                }
                // With an interaction loaded, a nonzero meterState becomes 0xffff0000 when
                // negative and 0 when positive. A shown score exactly equal to the target then
                // sets meterState to -1.
                if(GameState.meterState != 0 && GameState.interactionLoaded)
                {
                    if(GameState.meterState < 0)
                        GameState.meterState = 0xffff0000;
                    else
                        GameState.meterState = 0;
                }
                if(GameState.displayedScore == GameState.scoreTarget << 16 && GameState.meterState == 0)
                    GameState.meterState = -1;
                // displayedScore and scoreGoal hold whole points shifted left by 16. Each frame
                // moves displayedScore by frameDelta << 6 towards the goal without passing it, so
                // frameDelta 50 gives a step of 3200, and one whole point takes 21 frames.
                if(GameState.meterReady && GameState.displayedScore != GameState.scoreGoal)
                {
                    int speed = GameState.frameDelta << 6;
                    int direction = GameState.scoreGoal > GameState.displayedScore ? 1 : -1;
                    GameState.displayedScore += speed * direction;
                    if(GameState.displayedScore * direction > GameState.scoreGoal * direction)
                        GameState.displayedScore = GameState.scoreGoal;
                }
                // When the script ends, score is copied to previousScore, and reaching the target
                // ends mode 4 through flag. Otherwise either the selection is reset and idle mode
                // is set, or meterTimer is set to 300.
                if(GameState.scriptRunning)
                {
                    if(!IndexUtils.updateScript())
                    {
                        GameState.interactionLoaded = true;
                        GameState.previousScore = GameState.score;
                        if(GameState.score == GameState.scoreTarget)
                        {
                            flag = false;
                            break;
                        }
                        GameState.scriptRunning = false;
                        if(GameState.resumeSelection)
                        {
                            GameState.resumeSelection = false;
                            GameLogic.resetSelection();
                            GameState.idleMode = true;
                        } else
                        {
                            GameState.meterTimer = 300;
                        }
                    }
                } else
                {
                    // Runs only with options[5] equal to 1 and a negative hintTimer. The three
                    // codes checked are those that choiceIndex 0, 1 and 2 produce below, and an
                    // entry helps when its next int has the same sign as direction.
                    if(GameState.options[5] == 1 && GameState.hintTimer < 0)
                    {
                        int cursor = GameState.recordOffset + 2;
                        int direction = GameState.scoreTarget > GameState.score ? 1 : -1;
                        boolean found = false;
                        // look for an answer that moves the score towards the target
                        do
                        {
                            switch(GameState.interactionData[cursor])
                            {
                            case -16777162:
                            case -16777160:
                            case -16777158:
                                found = direction * GameState.interactionData[cursor + 1] > 0;
                                break;
                            }
                            cursor++;
                        } while(!found && GameState.interactionData[cursor] != -16777163);
                        // If nothing helps, hintTimer keeps falling by frameDelta. Below -10000
                        // the third int of the first -16777156 entry pointing the right way
                        // becomes hintTimer. When the current record has none, the search runs
                        // once more after IndexUtils.selectRecord(100).
                        if(!found)
                        {
                            GameState.hintTimer -= GameState.frameDelta;
                            if(GameState.hintTimer < -10000)
                            {
                                GameState.hintTimer = -1;
                                int savedRecordOffset = GameState.recordOffset;
                                for(int pass = 0; pass < 2; pass++)
                                {
                                    int pos = GameState.recordOffset + 2;
                                    do
                                    {
                                        if(GameState.interactionData[pos] == -16777156 && direction * GameState.interactionData[pos + 1] > 0)
                                            GameState.hintTimer = GameState.interactionData[pos + 2];
                                        pos++;
                                    } while(GameState.hintTimer == -1 && GameState.interactionData[pos] != -16777163);
                                    if(pass != 0 || GameState.hintTimer != -1 || !IndexUtils.selectRecord(100))
                                        break;
                                }

                                // The saved recordOffset is put back, so the search leaves the
                                // current record as it found it. The hint is only shown through
                                // GameUtils.showCurrentItem in idle mode.
                                GameState.recordOffset = savedRecordOffset;
                                if(GameState.idleMode)
                                    GameUtils.showCurrentItem(GameState.hintTimer);
                            }
                        }
                    }
                    // A pending choice is applied only once meterTimer is 0. Each choiceIndex maps
                    // to an action code two apart: index 0 gives -16777162, and index 3 gives
                    // -16777156, which resets the selection instead of calling applyCommand.
                    if(GameState.meterTimer == 0 && GameState.choicePending)
                    {
                        GameState.choicePending = false;
                        if(GameState.choiceIndex != -1)
                        {
                            int action = -16777162 + (GameState.choiceIndex << 1);
                            if(action == -16777156)
                            {
                                GameState.meterTimer = -1;
                                GameLogic.resetSelection();
                                GameState.idleMode = true;
                                if(GameState.options[5] == 1 && GameState.hintTimer >= 0)
                                    GameUtils.showCurrentItem(GameState.hintTimer);
                            } else
                            {
                                applyCommand(action, -1);
                            }
                        }
                    }
                }
                flag = true;
                break;
            }
            // Modes 1, 2 and 4 report that they are finished by clearing flag. The menu event then
            // takes the game to returnState.
            if(!flag)
                GameUtils.handleMenuEvent(GameState.returnState);
        }
        // inputHandled is cleared each frame, so updateCursor handles movement again on the next
        // frame. keyHoldTime grows while a key is held and feeds the cursor speed.
        GameState.inputHandled = false;
        if(GameState.keyHeld)
            GameState.keyHoldTime += GameState.frameDelta;
        // Checked again because the transition code above can request an exit in this same frame.
        if(GameState.exitRequested)
            return false;
        GameState.needsRepaint = true;
        return true;
    }

    /**
     * Draws one frame. Mode 0 draws the title; otherwise the background, layers, mode content,
     * GameLogic.drawScreen, the cursor and, during a transition, the black fade and its text are
     * drawn. All drawing uses the full 176 by 205 clip.
     */
    public static void drawScreen()
    {
        setClip(0, 0, 176, 205);
        if(GameState.screenMode == 0)
        {
            GameLogic.drawTitle();
            GameState.titleTime = GameState.currentTime;
            return;
        }
        // The background colour is filled only when the scene image may leave part of the screen
        // bare: a negative size, or an origin to the right of or below 0.
        if(GameState.sceneWidth < 0 || GameState.sceneHeight < 0 || GameState.sceneX > 0 || GameState.sceneY > 0)
        {
            GameState.graphics.setColor(GameState.backgroundColor);
            GameState.graphics.fillRect(0, 0, 176, 205);
        }
        if(GameState.backgroundImage != -1)
            drawSprite(GameState.backgroundImage, GameState.sceneX, GameState.sceneY, 20, 0);
        // layers holds three ints per layer. A first value of -4096 or less names layer -4096 -
        // value, drawn at its offset plus the scene origin, so -4100 draws layer 4. Larger values
        // are skipped here.
        for(int i = 0; i < GameState.layerCount; i++)
        {
            int j = i * 3;
            if(GameState.layers[j] <= -4096)
                IndexUtils.drawLayer(-4096 - GameState.layers[j], GameState.layers[j + 1] + GameState.sceneX, GameState.layers[j + 2] + GameState.sceneY);
        }

        switch(GameState.screenMode)
        {
        case 1:
            GameUtils.drawFrame();
            break;

        case 4:
            IndexUtils.renderScene();
            break;

        case 2:
            GameState.graphics.setColor(0xffffff);
            switch(GameState.zoomMode)
            {
            default:
                break;

            case 0:
            case 1:
            {
                // Hotspot records differ in length, so slot advances by GameUtils.getSlotSize. A
                // type-2 hotspot with a nonzero +14 draws its other image from +13. A child is
                // drawn offset by its parent, and only while GameUtils2.checkState accepts the
                // parent.
                int slot = 0;
                int count = GameState.hotspotCount;
                for(int n = 0; n < count; n++)
                {
                    int drawX = GameState.hotspots[slot + 1] + GameState.sceneX;
                    int drawY = GameState.hotspots[slot + 2] + GameState.sceneY;
                    int parent = IndexUtils.getParentSlot(slot);
                    int image = GameState.hotspots[slot + 12];
                    if(GameState.hotspots[slot] == 2 && GameState.hotspots[slot + 14] != 0)
                        image = GameState.hotspots[slot + 13];
                    if(parent == -1)
                        GameUtils2.applyEffect(image, drawX, drawY);
                    else
                    if(GameUtils2.checkState(parent, 2, true, true))
                        GameUtils2.applyEffect(image, drawX + GameState.hotspots[parent + 1], drawY + GameState.hotspots[parent + 2]);
                    slot = GameUtils.getSlotSize(slot);
                }

                // In zoom mode 1 with zoomState 0, the zoom image is framed by a black rectangle
                // with a white one just inside. 256 * w >> 8 equals w, a scale of one with 8
                // fraction bits, which is also used for the offsets below.
                if(GameState.zoomMode == 1)
                {
                    if(GameState.zoomState == 0)
                    {
                        drawSprite(GameState.zoomImage, GameState.zoomX, GameState.zoomY, 20, 0);
                        int frameW = 256 * GameUtils2.getGlyphWidth(GameState.zoomImage) >> 8;
                        int frameH = 256 * IndexUtils.getSpriteHeight(GameState.zoomImage) >> 8;
                        GameState.graphics.setColor(0);
                        GameState.graphics.drawRect(GameState.zoomX, GameState.zoomY, frameW, frameH);
                        GameState.graphics.setColor(0xffffff);
                        GameState.graphics.drawRect(GameState.zoomX + 1, GameState.zoomY + 1, frameW - 2, frameH - 2);
                    }
                    GameState.graphics.setColor(0xffffff);
                    slot = 0;
                    if(GameState.zoomState == 0)
                    {
                        for(int n = 0; n < count; n++)
                        {
                            int drawX = GameState.zoomX + (256 * GameState.hotspots[slot + 1] >> 8);
                            int drawY = GameState.zoomY + (256 * GameState.hotspots[slot + 2] >> 8);
                            int parent = IndexUtils.getParentSlot(slot);
                            int image = GameState.hotspots[slot + 12];
                            if(GameState.hotspots[slot] == 2 && GameState.hotspots[slot + 14] != 0)
                                image = GameState.hotspots[slot + 13];
                            // Inside the zoom, only hotspots with an image, or of type 2, are
                            // drawn. They are drawn only when their parent is the zoomed hotspot,
                            // or an accepted parent whose +16 points to it.
                            if(image != -1 || GameState.hotspots[slot] == 2)
                                if(GameState.zoomHotspot == parent)
                                    GameUtils2.applyEffect(image, drawX, drawY);
                                else
                                if(parent != -1 && GameUtils2.checkState(parent, 2, false, true) && GameState.hotspots[parent + 16] == GameState.zoomHotspot)
                                    GameUtils2.applyEffect(image, drawX + (256 * GameState.hotspots[parent + 1] >> 8), drawY + (256 * GameState.hotspots[parent + 2] >> 8));
                            slot = GameUtils.getSlotSize(slot);
                        }

                    }
                }
                break;
            }
            }
            // The sparkle is twelve dots around sparkleX, sparkleY, 7680 angle units apart. Angles
            // wrap at 92160, so angle >> 8 indexes 0 to 359 of the angle tables, and neighbouring
            // dots are 30 entries apart. sparkleRadius >> 14 scales the table value and >> 16
            // reduces it, so at 0x78000 the factor is 30.
            if(GameState.sparkleTimer > 0)
            {
                int offsetX = GameState.sceneX;
                int offsetY = GameState.sceneY;
                for(int k2 = 0; k2 < 12; k2++)
                {
                    int angle = GameState.sparkleAngle + k2 * 7680;
                    if(angle >= 92160)
                        angle %= 92160;
                    int dotX = GameState.sparkleX + (GameState.angleTableX[angle >> 8] * (GameState.sparkleRadius >> 14) >> 16);
                    int dotY = GameState.sparkleY + (GameState.angleTableY[angle >> 8] * (GameState.sparkleRadius >> 14) >> 16);
                    // In an open zoom the dots are placed relative to the zoom image instead of
                    // the scene. They alternate between two colours by index.
                    if(GameState.zoomMode == 1 && GameState.zoomState == 0)
                    {
                        offsetX = GameState.zoomX;
                        offsetY = GameState.zoomY;
                    }
                    GameState.graphics.setColor((k2 & 1) != 0 ? 0xffffff : 65535);
                    GameState.graphics.fillArc(dotX + offsetX, dotY + offsetY, 2, 2, 0, 360);
                }

            }
            if(GameState.scriptRunning)
                GameUtils.drawFrame();
            break;
        }
        GameLogic.drawScreen();
        // Cursor sprite 16 is drawn 3 pixels left of the cursor point, with the held item's image
        // at the point itself. This happens only in mode 2, with the cursor shown, no script
        // running and cursorLock -1.
        if(GameState.screenMode == 2 && GameState.cursorVisible && !GameState.scriptRunning && GameState.cursorLock == -1)
        {
            drawSprite(16, GameState.cursorX - 3, GameState.cursorY, 20, 0);
            if(GameState.heldItem != -1)
                drawSprite(GameLogic.getValue(GameState.heldItem, 4), GameState.cursorX, GameState.cursorY, 20, 0);
        }
        if(GameUtils.isBusy())
        {
            int ticks = GameState.fadeTicks;
            boolean hold = GameState.fadeHold;
            setClip(0, 0, 176, 205);
            // != binds tighter than ^, so the screen goes black when exactly one of fadeHold and a
            // nonzero fadeTicks holds: held with ticks 0, or released with ticks running.
            if(hold ^ ticks != 0)
            {
                GameState.graphics.setColor(0);
                GameState.graphics.fillRect(0, 0, 176, 205);
            }
            // The text appears while the fade is held and fadeTicks is still 0. It is the chapter
            // title for transition type 1, a gap, and, in mode 4, text 87 when scoreTarget is
            // above 2 or text 88 otherwise.
            if((GameState.screenMode == 4 || GameState.transitionType == 1) && GameState.fadeHold && GameState.fadeTicks == 0)
            {
                String s = (GameState.transitionType == 1 ? GameState.texts[(65535 + IndexUtils.getChapterTitle(GameState.chapterId, 0)) % 65443] : "")
                        + (GameState.screenMode == 4 ? (GameState.transitionType == 1 ? "\n\n" : "") + GameState.texts[(GameState.scoreTarget > 2 ? 87 : 88) % 65443] : "");
                String lines[] = wrapText(s, 174, 1024);
                int total = 0;
                for(int k6 = 0; k6 < lines.length; k6++)
                    total += lines[k6].length();

                // Lines are centred vertically: with a 14-pixel font and 3 lines, textY = (205 -
                // 42) >> 1 = 81.
                int textY = (205 - IndexUtils.getFontHeight(1024) * lines.length) >> 1;
                int shown = 0;
                int remaining;
                // shown counts the characters already drawn, and each line is cut to what remains.
                // Since total is the sum of every line's length, all lines end up drawn in full.
                for(int j7 = 0; j7 < lines.length && (remaining = total - shown) > 0; j7++)
                {
                    int length = lines[j7].length();
                    if(remaining > length)
                        remaining = length;
                    GameState.graphics.setColor(0xffffff);
                    IndexUtils.drawString(1024, lines[j7].substring(0, remaining), 88, textY, 17);
                    shown += length;
                    textY += IndexUtils.getFontHeight(1024);
                }

                GameLogic.clearArray(lines);
            }
        }
    }

    /**
     * Lays out the next dialog page. It walks dialogData from dialogPos over control codes to a
     * text item, wraps the text into at most five lines, and sets the box size, position and
     * scroll. When the data runs out it restores dialogPos, deletes the "nciDia" store and returns
     * false.
     */
    public static boolean layoutDialog(boolean advance)
    {
        int savedDialogPos = GameState.dialogPos;
        // With advance set and the current item not code -16777203 or -16777202, the same text
        // continues from textEnd if characters remain. Otherwise the loop below moves on and the
        // page starts at text position 0.
        boolean typewriterMode = advance && GameState.dialogData[GameState.dialogPos] != -16777203 && GameState.dialogData[GameState.dialogPos] != -16777202;
        if(typewriterMode)
        {
            if(GameState.textEnd < GameUtils2.getStatusText(false).length())
            {
                GameState.textStart = GameState.textEnd;
            } else
            {
                typewriterMode = false;
                GameState.textStart = 0;
            }
        } else
        {
            GameState.textStart = 0;
        }
        // skip control codes up to the next piece of text
        while(!typewriterMode && GameState.dialogPos < GameState.dialogData.length && (GameState.dialogData[GameState.dialogPos] < -16777206 || GameState.dialogData[GameState.dialogPos] > -16777202 || advance))
            switch(GameState.dialogData[GameState.dialogPos])
            {
            default:
                break;

            // Speaker codes -16777208 and -16777207 set speaker slot 0 or 1 from the next two
            // ints, after copying the old speaker and pose into slot 2 or 3. Each takes three
            // ints.
            case -16777208:
            case -16777207:
            {
                int spkIndex = GameState.dialogData[GameState.dialogPos] == -16777208 ? 0 : 1;
                GameState.speakers[spkIndex + 2] = GameState.speakers[spkIndex];
                GameState.speakerPoses[spkIndex + 2] = GameState.speakerPoses[spkIndex];
                GameState.speakers[spkIndex] = GameState.dialogData[GameState.dialogPos + 1];
                GameState.speakerPoses[spkIndex] = GameState.dialogData[GameState.dialogPos + 2];
                GameState.dialogPos += 3;
                break;
            }

            // Text items -16777206 to -16777204 take 2 + n / 2 ints, n being the int after the
            // code, so n 6 skips 5. Skipping any text item clears advance, so the loop then stops
            // at the following text item.
            case -16777206:
            case -16777205:
            case -16777204:
                advance = false;
                GameState.dialogPos += 2 + (GameState.dialogData[GameState.dialogPos + 1] >> 1);
                break;

            // The codes -16777203 and -16777202 take two ints each and clear advance when skipped,
            // like the other text items.
            case -16777203:
            case -16777202:
                advance = false;
                GameState.dialogPos += 2;
                break;

            // -16777201 turns the effect on, with effectFlag taken from the next int. -16777200
            // turns it off and takes one int.
            case -16777201:
                GameState.effectActive = true;
                GameState.effectFlag = GameState.dialogData[GameState.dialogPos + 1] != 0;
                GameState.dialogPos += 2;
                break;

            case -16777200:
                GameState.effectActive = false;
                GameState.dialogPos++;
                break;
            }
        // Here dialogPos points at a text item, which the loop above stops on.
        if(GameState.dialogPos < GameState.dialogData.length)
        {
            boolean isPureDialog = GameState.dialogData[GameState.dialogPos] == -16777203 || GameState.dialogData[GameState.dialogPos] == -16777202;
            boolean hasLeftMargin = GameState.sceneX > 0;
            int lineHeight = IndexUtils.getFontHeight(1024);
            final int marginHoriz = 2;
            final int paddingX = 11;
            // The width starts from the scene width, or from 176 when the scene is not shifted
            // right, minus 3. The height allows four and a half lines plus 12, so a 14-pixel font
            // gives 11 + 56 + 7 + 1 = 75.
            GameState.dialogWidth = (hasLeftMargin ? GameState.sceneWidth : 176) - marginHoriz - 1;
            GameState.dialogHeight = paddingX + (lineHeight << 2) + (lineHeight >> 1) + 1;
            // For text items other than the two codes, a new page picks one of n / 2 variants at
            // random, n being the int after the code. A continued page keeps the earlier pick.
            if(!isPureDialog && GameState.textStart == 0)
                GameState.dialogVariant = GameLogic.nextRandom() % (GameState.dialogData[GameState.dialogPos + 1] >> 1);
            // GameUtils.isLeftSide picks the speaking slot. An empty slot means no name header, no
            // five-line limit and a centred box.
            boolean cursorBitFlag = GameUtils.isLeftSide();
            boolean isSilentDialog = GameState.speakers[cursorBitFlag ? 0 : 1] == -1;
            // The header is the speaker's name, found through lookupTable field 3, followed by a
            // line holding "|". Silent dialog keeps only the "|" line.
            String textBuf = (isSilentDialog ? "" : GameState.texts[lookupTable(GameState.speakers[cursorBitFlag ? 0 : 1], -1, 3) % 65443] + "\n") + "|\n";
            String statusText = GameUtils2.getStatusText(isPureDialog);
            GameState.textEnd = statusText.length();
            GameLogic.clearArray(GameState.dialogLines);
            GameState.dialogLines = null;
            String fullText;
            boolean tooLong;
            // shorten the page at a sentence end or comma until it fits in five lines
            do
            {
                fullText = textBuf + statusText.substring(GameState.textStart, GameState.textEnd);
                GameState.dialogLines = null;
                GameState.dialogLines = IndexUtils.wrapLines(fullText, GameState.dialogWidth - paddingX, 1024, -1);
                // More than five wrapped lines, header included, counts as too long. Silent dialog
                // is never cut.
                tooLong = !isSilentDialog && GameState.dialogLines.length > 5;
                if(tooLong)
                {
                    int tailOffset = -1;
                    // Searches backwards from two before textEnd for a newline, or for a sentence
                    // end followed by a space, and cuts just after it. Failing that, it cuts after
                    // the last comma before textEnd - 1. With neither, the page is kept as it is.
                    for(int searchI = GameState.textEnd - 2; searchI > GameState.textStart; searchI--)
                    {
                        char searchCh = statusText.charAt(searchI);
                        if(searchCh == '\n' || (searchCh == '.' || searchCh == '?' || searchCh == '!') && statusText.charAt(searchI + 1) == ' ')
                        {
                            tailOffset = searchI;
                            break;
                        }
                    }

                    if(tailOffset != -1)
                    {
                        GameState.textEnd = tailOffset + 1;
                    } else
                    {
                        int comma = statusText.lastIndexOf(',', GameState.textEnd - 2);
                        if(comma != -1 && comma > GameState.textStart)
                        {
                            GameState.textEnd = comma + 1;
                            // continue in a do-while jumps to the while test, and tooLong is
                            // still true there, so the shortened text is wrapped again.
                            continue;
                        }
                        tooLong = false;
                    }
                }
            } while(tooLong);
            // The final wrap passes the line count as a limit, the same two-pass pattern wrapText
            // uses.
            int maxLines = GameState.dialogLines.length;
            GameState.dialogLines = null;
            GameState.dialogLines = IndexUtils.wrapLines(fullText, GameState.dialogWidth - paddingX, 1024, maxLines);
            // A space or newline right after the cut is skipped, so the next page starts on text.
            if(GameState.textEnd < statusText.length())
            {
                char nextCh = statusText.charAt(GameState.textEnd);
                if(nextCh == ' ' || nextCh == '\n')
                    GameState.textEnd++;
            }
            int widestRowPx = 0;
            for(int widestRowIdx = 0; widestRowIdx < GameState.dialogLines.length; widestRowIdx++)
            {
                int rowPx = GameUtils2.measureText(1024, GameState.dialogLines[widestRowIdx]);
                if(rowPx > widestRowPx)
                    widestRowPx = rowPx;
            }

            // The box then shrinks to the widest line plus the 11-pixel padding.
            GameState.dialogWidth = widestRowPx + paddingX;
            if(!isSilentDialog)
            {
                GameState.dialogX = 1;
                if(hasLeftMargin)
                    GameState.dialogX += GameState.sceneX;
                // With a speaker, the box sits at x 1 (plus sceneX when the scene is shifted) for
                // the isLeftSide slot, or is right-aligned for the other. It is widened to
                // spkImgW, derived from IndexUtils.getPortraitWidth, when narrower, and the
                // right-aligned box is moved again after widening.
                int portraitWidth = IndexUtils.getPortraitWidth(cursorBitFlag);
                int spkImgW;
                if(cursorBitFlag)
                {
                    spkImgW = portraitWidth + 8 - GameState.dialogX + paddingX;
                } else
                {
                    spkImgW = 176 - GameState.dialogX - portraitWidth + paddingX;
                    GameState.dialogX = 176 - GameState.dialogX - GameState.dialogWidth;
                }
                if(GameState.dialogWidth < spkImgW)
                {
                    GameState.dialogWidth = spkImgW;
                    if(!cursorBitFlag)
                        GameState.dialogX = 175 - GameState.dialogWidth - (hasLeftMargin ? GameState.sceneX : 0);
                }
            }
            // Five or fewer lines shrink the height to fit, so three 14-pixel lines give 11 + 28 +
            // 1 = 40.
            if(GameState.dialogLines.length <= 5)
                GameState.dialogHeight = paddingX + lineHeight * (GameState.dialogLines.length - 1) + 1;
            if(isSilentDialog)
            {
                // Without a speaker the box is centred on the 176 by 205 screen. - binds tighter
                // than >>, so this computes (176 - width) / 2.
                GameState.dialogX = 176 - GameState.dialogWidth >> 1;
                GameState.dialogY = 205 - GameState.dialogHeight >> 1;
            } else
            {
                // With speakers, the box goes above the tallest speaker sprite: dialogY starts 11
                // above it, then moves up by the box height plus 2 when there is room. Otherwise
                // it moves by the height plus half of (dialogY - height): dialogY 60 with box 70
                // gives 60 - 65 = -5.
                int maxCharHeight = 0;
                for(int spkIdx = 0; spkIdx < 2; spkIdx++)
                    if(GameState.speakers[spkIdx] != -1)
                    {
                        int spriteH = IndexUtils.getSpriteHeight(lookupTable(GameState.speakers[spkIdx], -1, 2));
                        if(spriteH > maxCharHeight)
                            maxCharHeight = spriteH;
                    }

                int dialogBoxH = GameState.dialogHeight + 8;
                GameState.dialogY = 205 - maxCharHeight - paddingX;
                if(GameState.dialogY >= dialogBoxH + 4)
                    GameState.dialogY -= dialogBoxH + 2;
                else
                    GameState.dialogY -= dialogBoxH + (GameState.dialogY - dialogBoxH >> 1);
            }
            // dialogTimer restarts at 250 for each page laid out.
            GameState.dialogTimer = 250;
            int visibleTextH = GameState.dialogHeight - paddingX;
            int textTotalH = (GameState.dialogLines.length - 1) * lineHeight + 1;
            // Text shorter than the box is centred by a negative scroll with 8 fraction bits.
            // Visible 64 and text 29 give (29 - 64) >> 1 = -18, stored as -4608.
            if(textTotalH < visibleTextH)
                GameState.dialogScroll = textTotalH - visibleTextH >> 1 << 8;
            else
                GameState.dialogScroll = 0;
            return true;
        } else
        {
            // Restoring dialogPos keeps a later call at the same position, and the saved dialog
            // store is deleted.
            GameState.dialogPos = savedDialogPos;
            GameUtils2.deleteStore("nciDia");
            return false;
        }
    }

    /**
     * Zeroes the first 600 ints of scratchBuffer, four per step. 600 is a multiple of 4, so no
     * entry is left over.
     */
    public static void clearBuffer()
    {
        for(int i = 0; i < 50 * 12; i += 4)
        {
            GameState.scratchBuffer[i] = 0;
            GameState.scratchBuffer[i + 1] = 0;
            GameState.scratchBuffer[i + 2] = 0;
            GameState.scratchBuffer[i + 3] = 0;
        }

    }

    /**
     * Raises heights of 1 to 19 to 20, while 0 and negative values pass unchanged. updateCursor
     * applies it to touch-area heights.
     */
    private static int clampMinSize(int h)
    {
        if(h > 0 && h < 20)
            h = 20;
        return h;
    }

    /**
     * Reports whether any linked hotspot, one whose +8 or +9 is not -1, points to slotId through
     * its type's field: +14 for types 0 and 3, +13 for type 1, +16 for type 2. Types 2 and 3 also
     * count when they point to slotId and are themselves referenced, found by recursion. slotId -1
     * gives false.
     */
    public static boolean isReferenced(int slotId)
    {
        if(slotId == -1)
            return false;
        boolean linked = false;
        int slot = 0;
        for(int k = 0; k < GameState.hotspotCount; k++)
        {
            // linked is recomputed for each hotspot. slot advances by GameUtils.getSlotSize
            // because records differ in length.
            linked = false;
            if(GameState.hotspots[slot + 8] != -1 || GameState.hotspots[slot + 9] != -1)
                linked = true;
            switch(GameState.hotspots[slot])
            {
            default:
                break;

            case 0:
                if(linked && GameState.hotspots[slot + 14] == slotId)
                    return true;
                break;

            case 1:
                if(linked && GameState.hotspots[slot + 13] == slotId)
                    return true;
                break;

            case 2:
                if(linked && GameState.hotspots[slot + 16] == slotId)
                    return true;
                if(GameState.hotspots[slot + 16] == slotId && isReferenced(slot))
                    return true;
                break;

            case 3:
                if(linked && GameState.hotspots[slot + 14] == slotId)
                    return true;
                if(GameState.hotspots[slot + 14] == slotId && isReferenced(slot))
                    return true;
                break;
            }
            slot = GameUtils.getSlotSize(slot);
        }

        return false;
    }

    /**
     * Clears +9 wherever it equals slotId, so those hotspots stop counting as linked through +9 in
     * isReferenced.
     */
    private static void clearReferences(int slotId)
    {
        int slot = 0;
        for(int k = 0; k < GameState.hotspotCount; k++)
        {
            if(GameState.hotspots[slot + 9] == slotId)
                GameState.hotspots[slot + 9] = -1;
            slot = GameUtils.getSlotSize(slot);
        }

    }

    /**
     * Advances mode 2 by one frame: it runs or starts scripts, moves the cursor and scrolls the
     * scene, handles a tap, then applies deferred changes once no script runs. A nonzero
     * sceneDelay only counts down and returns true. False comes only when the scene is cleared, no
     * script runs, play is not paused and no exit script remains.
     */
    private static boolean updateCursor()
    {
        GameState.sceneTime += GameState.frameDelta;
        if(GameState.sceneDelay > 0)
        {
            GameState.sceneDelay -= GameState.frameDelta;
            return true;
        }
        if(!GameState.scriptRunning && GameState.overlayHeight > 0)
            GameState.overlayHeight = 0;
        if(GameState.scriptRunning)
        {
            // When a script ends, its second scriptTable int is set to 1. A queued script is only
            // loaded while that int is 0, so each runs once, and queued or exit ids that match the
            // ended script are cleared.
            if(!IndexUtils.updateScript())
            {
                GameState.scriptRunning = false;
                GameState.tapPending = false;
                if(GameState.currentScript == GameState.queuedScript)
                    GameState.queuedScript = -1;
                if(GameState.currentScript == GameState.exitScript)
                    GameState.exitScript = -1;
                GameState.scriptTable[(GameState.currentScript << 1) + 1] = 1;
                GameState.currentScript = -1;
            }
            // overlayHeight is held at 205 or more while a script runs, and reset to 0 once none
            // does.
            if(GameState.overlayHeight < 205)
                GameState.overlayHeight = 205;
        }
        if(!GameState.scriptRunning && GameState.queuedScript != -1)
        {
            GameState.currentScript = GameState.queuedScript;
            if(GameState.scriptTable[(GameState.currentScript << 1) + 1] == 0)
            {
                GameLogic.loadBlock(GameState.scriptData, GameState.scriptTable[GameState.currentScript << 1]);
                GameState.scriptRunning = true;
                GameState.sceneTime = 0;
            }
            GameState.queuedScript = -1;
        }
        if(!GameState.scriptRunning && !GameState.inputHandled && !GameState.scenePaused)
        {
            // cursor speed grows while a key is held
            int scrollSpeed = 176 * GameState.frameDelta;
            // Speed is 176 * frameDelta plus keyHoldTime * 64, the extra capped at 25600, divided
            // by 4096 and clamped to 1..10 pixels. frameDelta 50 with 200 ms held gives (8800 +
            // 12800) >> 12 = 5.
            int accel = GameState.keyHoldTime << 6;
            if(accel > 25600)
                accel = 25600;
            scrollSpeed += accel;
            int scrollAmount = scrollSpeed >> 12;
            if(scrollAmount < 1)
                scrollAmount = 1;
            if(scrollAmount > 10)
                scrollAmount = 10;
            // One horizontal and one vertical key count per frame, the first found in the order
            // checked. At an edge the cursor stops and, in zoom mode 0, the scene scrolls the
            // other way by the same amount. The bottom stop is 203.
            if(GameUtils2.isKeyHeld(262160))
            {
                GameState.cursorX -= scrollAmount;
                if(GameState.cursorX < 0)
                {
                    GameState.cursorX = 0;
                    if(GameState.zoomMode == 0)
                        GameState.sceneX += scrollAmount;
                }
            } else
            if(GameUtils2.isKeyHeld(262164))
            {
                GameState.cursorX += scrollAmount;
                if(GameState.cursorX > 176)
                {
                    GameState.cursorX = 176;
                    if(GameState.zoomMode == 0)
                        GameState.sceneX -= scrollAmount;
                }
            }
            if(GameUtils2.isKeyHeld(262152))
            {
                GameState.cursorY -= scrollAmount;
                if(GameState.cursorY < 0)
                {
                    GameState.cursorY = 0;
                    if(GameState.zoomMode == 0)
                        GameState.sceneY += scrollAmount;
                }
            } else
            if(GameUtils2.isKeyHeld(262156))
            {
                GameState.cursorY += scrollAmount;
                if(GameState.cursorY > 205 - 2)
                {
                    GameState.cursorY = 203;
                    if(GameState.zoomMode == 0)
                        GameState.sceneY -= scrollAmount;
                }
            }
            // Any movement marks the frame's input as handled and shows the cursor. In zoom mode 0
            // it also calls IndexUtils.a(false).
            if(GameUtils2.isKeyHeld(262160) || GameUtils2.isKeyHeld(262164) || GameUtils2.isKeyHeld(262152) || GameUtils2.isKeyHeld(262156))
            {
                GameState.inputHandled = true;
                if(!GameState.cursorVisible)
                    GameState.cursorVisible = true;
                if(GameState.zoomMode == 0)
                    IndexUtils.a(false);
            }
        }
        int k = 0;
        // Before a tap is handled, each type-2 hotspot gets +17 set to 1 when +14 is 1 and
        // isReferenced finds it, and 0 otherwise. The tap code below does not toggle a hotspot
        // marked this way.
        if(GameState.tapPending && !GameState.scriptRunning)
        {
            for(int l = 0; l < GameState.hotspotCount; l++)
            {
                if(GameState.hotspots[k] == 2)
                {
                    GameState.hotspots[k + 17] = 0;
                    if(GameState.hotspots[k + 14] == 1)
                        GameState.hotspots[k + 17] = isReferenced(k) ? 1 : 0;
                }
                k = GameUtils.getSlotSize(k);
            }

        }
        // With options[5] set to 1, idle time builds while nothing is held, no script runs and
        // play is not paused. Past 10000 GameLogic.pickTarget runs and the timer restarts.
        if(GameState.options[5] == 1)
        {
            if(GameState.idleTimer > 10000)
            {
                GameLogic.pickTarget();
                GameState.idleTimer = 0;
            } else
            if(GameState.heldItem == -1 && !GameState.scriptRunning && !GameState.scenePaused)
                GameState.idleTimer += GameState.frameDelta;
        }
        // sparkleTimer falls by 25 * frameDelta. Above 58983 the radius grows by 1600 * frameDelta
        // until it reaches 0x78000; below 6553 it shrinks by 3200 * frameDelta to 0. In between it
        // is 0x78000 plus angleTableX at four times the angle, times 15360, >> 14.
        if(GameState.sparkleTimer > 0)
        {
            GameState.sparkleTimer -= 25 * GameState.frameDelta;
            GameState.sparkleAngle += 50 * GameState.frameDelta;
            if(GameState.sparkleAngle >= 92160)
                GameState.sparkleAngle -= 92160;
            if(GameState.sparkleTimer > 58983 && GameState.sparkleRadius < 0x78000)
                GameState.sparkleRadius += 1600 * GameState.frameDelta;
            else
            if(GameState.sparkleTimer < 6553 && GameState.sparkleRadius > 0)
            {
                GameState.sparkleRadius -= 3200 * GameState.frameDelta;
                if(GameState.sparkleRadius < 0)
                    GameState.sparkleRadius = 0;
            } else
            if(GameState.sparkleTimer > 6553)
            {
                int angle = 4 * GameState.sparkleAngle;
                if(angle >= 92160)
                    angle %= 92160;
                GameState.sparkleRadius = 0x78000 + ((GameState.angleTableX[angle >> 8] * 15360) >> 14);
            }
        }
        // noHit becomes true only when a tap is checked and no hotspot takes it. A miss may start
        // the default script, and GameLogic.handleMiss runs after the switch.
        boolean noHit = false;
        switch(GameState.zoomMode)
        {
        case 0:
            if(GameState.tapPending && !GameState.scriptRunning)
            {
                noHit = true;
                k = 0;
                int count = GameState.hotspotCount;
                for(int j2 = 0; j2 < count; j2++)
                {
                    // A touch area is the hotspot position plus the scene origin, or plus the
                    // parent's position when GameUtils2.checkState accepts the parent. The centre
                    // and minimum-size helpers then adjust it before the containment test.
                    int touchX = GameState.hotspots[k + 1] + GameState.sceneX;
                    int touchY = GameState.hotspots[k + 2] + GameState.sceneY;
                    int touchW = GameState.hotspots[k + 3];
                    int touchH = GameState.hotspots[k + 4];
                    int parentIdx = IndexUtils.getParentSlot(k);
                    if(parentIdx != -1 && GameUtils2.checkState(parentIdx, 2, true, false))
                    {
                        touchX = GameState.hotspots[parentIdx + 1] + GameState.hotspots[k + 1] + GameState.sceneX;
                        touchY = GameState.hotspots[parentIdx + 2] + GameState.hotspots[k + 2] + GameState.sceneY;
                    }
                    touchX = GameLogic.centerOffset(touchX, touchW);
                    touchW = IndexUtils.clampMinWidth(touchW);
                    touchY = GameUtils.centerOffsetY(touchY, touchH);
                    touchH = clampMinSize(touchH);
                    if(GameLogic.containsPoint(GameState.cursorX, GameState.cursorY, touchX, touchY, touchW, touchH))
                        switch(GameState.hotspots[k])
                        {
                        default:
                            break;

                        // Type 0 takes the tap only while +13 is not 1. +13 goes from 0 to 1 when
                        // updateSelection accepts the tap, or when +6 is set while +7 and +11 are
                        // -1.
                        case 0:
                            if(GameState.hotspots[k + 13] != 1)
                            {
                                if(parentIdx == -1 || GameUtils2.checkState(parentIdx, 2, true, true))
                                {
                                    if(GameUtils2.updateSelection(k))
                                    {
                                        if(GameState.hotspots[k + 13] == 0)
                                            GameState.hotspots[k + 13] = 1;
                                    } else
                                    if(GameState.hotspots[k + 6] != -1 && GameState.hotspots[k + 7] == -1 && GameState.hotspots[k + 11] == -1 && GameState.hotspots[k + 13] == 0)
                                        GameState.hotspots[k + 13] = 1;
                                }
                                // A hit ends the loop by pushing j2 to the end and clears noHit.
                                j2 = GameState.hotspotCount;
                                noHit = false;
                            }
                            break;

                        // Type 1 takes the tap while +12 is not -1. +12 becomes -1 under the same
                        // conditions that set a type-0 hotspot.
                        case 1:
                            if(GameState.hotspots[k + 12] != -1)
                            {
                                if(parentIdx == -1 || GameUtils2.checkState(parentIdx, 2, true, true))
                                {
                                    if(GameUtils2.updateSelection(k))
                                        GameState.hotspots[k + 12] = -1;
                                    else
                                    if(GameState.hotspots[k + 6] != -1 && GameState.hotspots[k + 7] == -1 && GameState.hotspots[k + 11] == -1)
                                        GameState.hotspots[k + 12] = -1;
                                }
                                j2 = GameState.hotspotCount;
                                noHit = false;
                            }
                            break;

                        // Type 2 toggles +14. It needs +16 to be -1 and +17 to be 0. Bit 0 of +15
                        // allows switching back from 1 to 0; without it only 0 to 1 happens. Bit 1
                        // defers the write through pendingSlot and pendingValue until no script
                        // runs.
                        case 2:
                            if(GameState.hotspots[k + 16] == -1 && GameState.hotspots[k + 17] == 0)
                            {
                                boolean reverse = (GameState.hotspots[k + 15] & 1) == 1;
                                boolean pulse = ((GameState.hotspots[k + 15] >> 1) & 1) != 0;
                                if(!reverse)
                                {
                                    if(GameState.hotspots[k + 14] == 0 && GameUtils2.updateSelection(k))
                                        if(pulse)
                                        {
                                            GameState.pendingSlot = k + 14;
                                            GameState.pendingValue = 1;
                                        } else
                                        {
                                            GameState.hotspots[k + 14] = 1;
                                        }
                                } else
                                if(GameUtils2.updateSelection(k))
                                    if(GameState.hotspots[k + 14] == 1)
                                    {
                                        if(pulse)
                                        {
                                            GameState.pendingSlot = k + 14;
                                            GameState.pendingValue = 0;
                                        } else
                                        {
                                            GameState.hotspots[k + 14] = 0;
                                        }
                                    } else
                                    if(pulse)
                                    {
                                        GameState.pendingSlot = k + 14;
                                        GameState.pendingValue = 1;
                                    } else
                                    {
                                        GameState.hotspots[k + 14] = 1;
                                    }
                                j2 = GameState.hotspotCount;
                                noHit = false;
                            }
                            break;

                        // Type 3 opens the zoom view: its image from +13 is centred at 88, 102,
                        // with zoomOffsetY added to the height, and screen mode 1 is set. Under a
                        // parent that checkState rejects, the tap counts as a hit but the loop
                        // goes on.
                        case 3:
                            if(parentIdx != -1 && !GameUtils2.checkState(parentIdx, 2, true, true))
                            {
                                noHit = false;
                                break;
                            }
                            if(GameUtils2.updateSelection(k))
                            {
                                GameState.zoomHotspot = k;
                                GameState.zoomImage = GameState.hotspots[k + 13];
                                GameUtils.setScreenMode(1);
                                int refImgW = GameUtils2.getGlyphWidth(GameState.zoomImage);
                                int refImgH = IndexUtils.getSpriteHeight(GameState.zoomImage);
                                GameState.zoomX = 88 - (refImgW >> 1);
                                GameState.zoomY = 102 - (refImgH + GameState.zoomOffsetY >> 1);
                            }
                            j2 = GameState.hotspotCount;
                            noHit = false;
                            break;
                        }
                    k = GameUtils.getSlotSize(k);
                }

                // A hit resets hitTimer. A miss starts the default script when both
                // defaultScriptFlag and defaultScript are set, then clears the flag and sets
                // resetPending so the selection resets after the script.
                if(!noHit)
                {
                    GameState.hitTimer = 0;
                } else
                if(GameState.defaultScriptFlag != -1 && GameState.defaultScript != -1)
                {
                    GameState.currentScript = GameState.defaultScript;
                    GameLogic.loadBlock(GameState.scriptData, GameState.scriptTable[GameState.currentScript << 1]);
                    GameState.scriptRunning = true;
                    GameState.sceneTime = 0;
                    GameState.defaultScriptFlag = -1;
                    GameState.resetPending = true;
                }
            }
            break;

        // Zoom mode 1 tests only hotspots whose parent is the zoomed hotspot, or one level deeper
        // under an accepted child whose +16 points to it. Positions are relative to the zoom
        // image.
        case 1:
            if(GameState.zoomState == 0 && !GameState.scriptRunning)
            {
                if(GameState.tapPending)
                {
                    noHit = true;
                    k = 0;
                    int count = GameState.hotspotCount;
                    for(int k2 = 0; k2 < count; k2++)
                    {
                        int touchX = GameState.hotspots[k + 1] + GameState.zoomX;
                        int touchY = GameState.hotspots[k + 2] + GameState.zoomY;
                        int touchW = GameState.hotspots[k + 3];
                        int touchH = GameState.hotspots[k + 4];
                        int parentIdx = IndexUtils.getParentSlot(k);
                        if(GameState.zoomHotspot == parentIdx || parentIdx != -1 && GameUtils2.checkState(parentIdx, 2, false, true) && GameState.hotspots[parentIdx + 16] == GameState.zoomHotspot)
                        {
                            if(GameState.zoomHotspot != parentIdx)
                            {
                                touchX = GameState.hotspots[parentIdx + 1] + GameState.hotspots[k + 1] + GameState.zoomX;
                                touchY = GameState.hotspots[parentIdx + 2] + GameState.hotspots[k + 2] + GameState.zoomY;
                                touchW = GameState.hotspots[k + 3];
                                touchH = GameState.hotspots[k + 4];
                            }
                            touchX = GameLogic.centerOffset(touchX, touchW);
                            touchW = IndexUtils.clampMinWidth(touchW);
                            touchY = GameUtils.centerOffsetY(touchY, touchH);
                            touchH = clampMinSize(touchH);
                            if(GameLogic.containsPoint(GameState.cursorX, GameState.cursorY, touchX, touchY, touchW, touchH))
                                switch(GameState.hotspots[k])
                                {
                                default:
                                    break;

                                case 0:
                                    if(GameState.hotspots[k + 13] != 1)
                                    {
                                        if(GameUtils2.updateSelection(k))
                                        {
                                            if(GameState.hotspots[k + 13] == 0)
                                                GameState.hotspots[k + 13] = 1;
                                        } else
                                        if(GameState.hotspots[k + 6] != -1 && GameState.hotspots[k + 7] == -1 && GameState.hotspots[k + 13] == 0)
                                            GameState.hotspots[k + 13] = 1;
                                        k2 = GameState.hotspotCount;
                                        noHit = false;
                                    }
                                    break;

                                case 1:
                                    if(GameState.hotspots[k + 12] != -1)
                                    {
                                        if(GameUtils2.updateSelection(k))
                                            GameState.hotspots[k + 12] = -1;
                                        else
                                        if(GameState.hotspots[k + 6] != -1 && GameState.hotspots[k + 7] == -1 && GameState.hotspots[k + 11] == -1)
                                            GameState.hotspots[k + 12] = -1;
                                        k2 = GameState.hotspotCount;
                                        noHit = false;
                                    }
                                    break;

                                case 2:
                                    if(GameState.hotspots[k + 17] == 0)
                                    {
                                        boolean reverse = (GameState.hotspots[k + 15] & 1) == 1;
                                        boolean pulse = ((GameState.hotspots[k + 15] >> 1) & 1) != 0;
                                        if(!reverse)
                                        {
                                            if(GameState.hotspots[k + 14] == 0 && GameUtils2.updateSelection(k))
                                                if(pulse)
                                                {
                                                    GameState.pendingSlot = k + 14;
                                                    GameState.pendingValue = 1;
                                                } else
                                                {
                                                    GameState.hotspots[k + 14] = 1;
                                                }
                                        } else
                                        if(GameUtils2.updateSelection(k))
                                            if(GameState.hotspots[k + 14] == 1)
                                            {
                                                if(pulse)
                                                {
                                                    GameState.pendingSlot = k + 14;
                                                    GameState.pendingValue = 0;
                                                } else
                                                {
                                                    GameState.hotspots[k + 14] = 0;
                                                }
                                            } else
                                            if(pulse)
                                            {
                                                GameState.pendingSlot = k + 14;
                                                GameState.pendingValue = 1;
                                            } else
                                            {
                                                GameState.hotspots[k + 14] = 1;
                                            }
                                        k2 = GameState.hotspotCount;
                                        noHit = false;
                                    }
                                    break;
                                }
                        }
                        k = GameUtils.getSlotSize(k);
                    }

                    int cdfX = GameState.zoomX;
                    int cdfY = GameState.zoomY;
                    int cdfW = GameUtils2.getGlyphWidth(GameState.zoomImage);
                    int cdfH = IndexUtils.getSpriteHeight(GameState.zoomImage);
                    // tapping outside the zoomed picture closes it
                    if(!GameLogic.containsPoint(GameState.cursorX, GameState.cursorY, cdfX, cdfY, cdfW, cdfH))
                    {
                        GameState.zoomState = -1;
                        GameUtils2.resetSelection();
                    }
                    if(!noHit)
                    {
                        GameState.hitTimer = 0;
                    } else
                    if(GameState.defaultScriptFlag != -1 && GameState.defaultScript != -1)
                    {
                        GameState.currentScript = GameState.defaultScript;
                        GameLogic.loadBlock(GameState.scriptData, GameState.scriptTable[GameState.currentScript << 1]);
                        GameState.scriptRunning = true;
                        GameState.sceneTime = 0;
                        GameState.defaultScriptFlag = -1;
                        GameState.resetPending = true;
                    }
                }
                break;
            }
            // Reached when zoomState is not 0 or a script runs. A running script keeps the zoom
            // until the scene is cleared. A positive zoomState re-centres the view and becomes 0,
            // and a negative one leaves mode 1 and releases image slot 25.
            if(GameState.scriptRunning && !GameState.sceneCleared)
                break;
            if(GameState.zoomState > 0)
            {
                GameState.zoomState = 0;
                GameState.zoomX = 88 - (GameUtils2.getGlyphWidth(GameState.zoomImage) >> 1);
                GameState.zoomY = 102 - (IndexUtils.getSpriteHeight(GameState.zoomImage) + GameState.zoomOffsetY >> 1);
                break;
            }
            if(GameState.zoomState < 0)
            {
                GameUtils.setScreenMode(0);
                releaseImage(25);
            }
            break;
        }
        if(noHit)
            GameLogic.handleMiss();
        boolean updateFlag = true;
        // Deferred changes apply only when no script runs, in this order: hotspot value, flag set,
        // action start, action apply, flag clear, request, reset. A flag set in the same frame
        // makes GameLogic.startAction get false as its last argument.
        if(!GameState.scriptRunning && GameState.pendingSlot != -1)
        {
            GameState.hotspots[GameState.pendingSlot] = GameState.pendingValue;
            GameState.pendingSlot = -1;
            GameState.pendingValue = -1;
        }
        if(!GameState.scriptRunning && GameState.flagToSet != -1)
        {
            setFlagState(GameState.flagToSet, 1);
            updateFlag = false;
            GameState.flagToSet = -1;
        }
        if(!GameState.scriptRunning && GameState.actionToStart != -1)
        {
            // clearReferences runs before the start, and GameLogic.startAction runs only when
            // GameUtils.containsEntry finds the action. idleTimer restarts either way.
            clearReferences(GameState.actionToStart);
            if(GameUtils.containsEntry(GameState.actionToStart, 0))
                GameLogic.startAction(GameState.actionToStart, 1, updateFlag);
            GameState.actionToStart = -1;
            GameState.idleTimer = 0;
        }
        if(!GameState.scriptRunning && GameState.actionToApply != -1)
        {
            GameLogic.applyAction(GameState.actionToApply, 1);
            GameState.actionToApply = -1;
            GameState.idleTimer = 0;
        }
        if(!GameState.scriptRunning && GameState.flagToClear != -1)
        {
            setFlagState(GameState.flagToClear, 0);
            GameState.flagToClear = -1;
        }
        if(!GameState.scriptRunning && GameState.pendingRequest != -1)
            GameState.pendingRequest = -1;
        if(!GameState.scriptRunning && GameState.resetPending)
        {
            GameLogic.resetSelection();
            GameState.exitBlocked = true;
            GameState.resetPending = false;
        }
        // A queued menu event is handled and ends the frame early, before sceneCleared is checked
        // and before tapPending is reset.
        if(!GameState.scriptRunning && !GameState.scenePaused && GameState.nextMenuEvent != -1)
        {
            int newCs = GameState.nextMenuEvent;
            GameState.nextMenuEvent = -1;
            GameUtils.handleMenuEvent(newCs);
            return true;
        }
        // The scene counts as cleared when page entry 0 is 0 and GameLogic.countPending reports 0
        // for both 2 and 0. Nothing in updateCursor resets sceneCleared.
        if(!GameState.scriptRunning && GameUtils.getPageEntry(0) == 0 && GameLogic.countPending(2) == 0 && GameLogic.countPending(0) == 0)
            GameState.sceneCleared = true;
        GameState.defaultScriptFlag = -1;
        GameState.tapPending = false;
        // A cleared scene with no exit script returns false. With an exit script and exitBlocked
        // false, the script is parsed and started once, and an open zoom view is closed.
        if(!GameState.scriptRunning && !GameState.scenePaused && GameState.sceneCleared)
        {
            if(GameState.exitScript == -1)
                return false;
            if(!GameState.exitBlocked)
            {
                GameState.currentScript = GameState.exitScript;
                GameLogic.parseBlock(GameState.scriptData, GameState.scriptTable[GameState.currentScript << 1], -1, false, GameState.scriptOption, true);
                GameState.exitScript = -1;
                GameState.scriptRunning = true;
                GameState.sceneTime = 0;
                if(GameState.zoomMode == 1)
                {
                    GameState.zoomState = -1;
                    GameUtils2.resetSelection();
                }
            }
        }
        return true;
    }

    /**
     * Drops the held and selected items and clears markers holding 0 to 499. With flag set it also
     * frees cursorLock and clears exitBlocked.
     */
    public static void resetState(boolean flag)
    {
        GameState.heldItem = -1;
        GameState.selectedItem = -1;
        if(flag)
        {
            GameState.cursorLock = -1;
            GameState.exitBlocked = false;
        }
        clearRange(0, 499);
    }

    /**
     * Sets or clears a flag in flagTable, five ints per flag, through IndexUtils.setFlag. Setting
     * first calls GameLogic.noteFlag, then returns false without a change when bit 5 of the row's
     * second int is set. Clearing skips both steps and passes false as the last argument.
     */
    public static boolean setFlagState(int flagId, int value)
    {
        boolean flag = false;
        if(value == 1)
        {
            GameLogic.noteFlag(flagId, true);
            int table[] = GameState.flagTable;
            int index = GameUtils2.indexOfValue(GameState.flagTable, 5, flagId);
            if((table[index * 5 + 1] >> 5 & 1) != 0)
                return false;
            flag = true;
        }
        return IndexUtils.setFlag(GameState.flagTable, 5, flagId, value, flag);
    }

    /**
     * Returns the first flag row after start whose second int has 1 in its low five bits, or -1
     * when none does. start -1 scans from row 0, and row 3 is read at offset 15.
     */
    public static int findNextIndex(int start, int unused)
    {
        int table[] = GameState.flagTable;
        int index = start + 1;
        int offset = index * 5;
        int count = table.length / 5;
        while(index < count)
        {
            if((table[offset + 1] & 0x1f) == 1)
                return index;
            index++;
            offset += 5;
        }
        return -1;
    }

    /**
     * Sets each of the 16 markers within from..to, both ends included, to -1. from -1 clears all
     * 16.
     */
    public static void clearRange(int from, int to)
    {
        for(int k = 0; k < 16; k++)
            if(GameState.markers[k] >= from && GameState.markers[k] <= to || from == -1)
                GameState.markers[k] = -1;

    }

    /**
     * Applies an answer to the current record: it finds the matching entry, moves score towards
     * scoreTarget, marks the answer seen and runs the entry's block as a script. On no match it
     * may retry after IndexUtils.selectRecord switches records. Without a retry, the meter is set
     * to animate from the old goal to the new score.
     */
    public static void applyCommand(int action, int param)
    {
        boolean found = false;
        int k = GameState.recordOffset + 2;
        do
        {
            // Code -16777156 also needs the entry's third int to equal param. Other codes match on
            // the code alone.
            if(GameState.interactionData[k] == action && (action != -16777156 || GameState.interactionData[k + 2] == param))
            {
                int delta = GameState.interactionData[k + 1];
                // one bit per answer records whether it was already given
                int bit = 8 + (action - -16777162 >> 1) + (param - -1);
                // For action -16777160 with param -1, bit is 8 + 1 + 0 = 9. seen is read before
                // the bit is set, so the first use of an answer passes -1 to parseBlock and later
                // uses pass 89.
                boolean seen = (GameState.interactionData[GameState.recordOffset + 1] & 1 << bit) != 0;
                GameState.interactionData[GameState.recordOffset + 1] |= 1 << bit;
                // A -16777156 entry with a nonzero fourth int clears flag param. Its block starts
                // four ints after the code, and other entries' blocks start two after.
                if(action == -16777156 && GameState.interactionData[k + 3] != 0)
                    setFlagState(param, 0);
                int blockStart = k + (action == -16777156 ? 4 : 2);
                int oldScore = GameState.score;
                GameState.score += delta;
                // direction comes from the old score, and the new score is clamped at the target:
                // score 3, target 5 and delta +4 give 5. A delta against direction costs a life
                // through decrementLives, and any nonzero delta resets hintTimer to -1.
                int direction = GameState.scoreTarget > oldScore ? 1 : -1;
                if(GameState.score * direction > GameState.scoreTarget * direction)
                    GameState.score = GameState.scoreTarget;
                if(delta * direction < 0)
                    decrementLives(1);
                if(delta != 0)
                    GameState.hintTimer = -1;
                GameLogic.parseBlock(GameState.interactionData, blockStart, seen ? 89 : -1, false, false, GameState.score == GameState.scoreTarget);
                GameState.scriptRunning = true;
                found = true;
                break;
            }
            k++;
        } while(GameState.interactionData[k] != -16777163);
        // A record is complete when the low byte of its second int is 100. A miss with param -1 on
        // a complete record does nothing more. With a param, it retries as -1 after selecting the
        // record for the current score; on an incomplete record it retries after selecting record
        // 100.
        boolean complete = (GameState.interactionData[GameState.recordOffset + 1] & 0xff) == 100;
        boolean retried = false;
        if(!found && !(complete && param == -1))
        {
            if(complete && param != -1)
            {
                param = -1;
                retried = IndexUtils.selectRecord(GameState.score);
            } else
            {
                retried = IndexUtils.selectRecord(100);
            }
            if(retried)
                applyCommand(action, param);
        }
        // Without a retry, the meter restarts: displayedScore takes the old goal, previousScore
        // its whole part, and scoreGoal the score shifted left by 16. Mode 4 only animates again
        // once meterReady is set, and a nonnegative meterTimer becomes -1.
        if(!retried)
        {
            GameState.meterReady = false;
            GameState.displayedScore = GameState.scoreGoal;
            GameState.previousScore = GameState.scoreGoal >> 16;
            GameState.scoreGoal = GameState.score << 16;
            IndexUtils.selectRecord(GameState.score);
            if(GameState.meterTimer >= 0)
                GameState.meterTimer = -1;
        }
    }

    /**
     * Restores the score state from the "nciInt" store: single bytes for score, previousScore and
     * the loaded flag, then two speaker and pose byte pairs or four skipped bytes. After that, one
     * int is read for each -16777164 marker in interactionData, in array order, into the slot
     * after the marker.
     */
    public static void loadInteractions()
    {
        byte data[] = IndexUtils.loadRecordStore("nciInt");
        if(data == null)
            return;
        try
        {
            GameState.reader = GameUtils.createByteReader(data);
            // Each byte is sign-extended, so stored values run from -128 to 127. A read past the
            // end gives -1.
            GameState.score = ++GameState.reader.position > GameState.reader.length && !GameLogic.ensureBytes(GameState.reader, 1) ? -1 : (int)((ByteReader) GameState.reader).data[GameState.reader.position - 1];
            GameState.previousScore = ++GameState.reader.position > GameState.reader.length && !GameLogic.ensureBytes(GameState.reader, 1) ? -1 : (int)((ByteReader) GameState.reader).data[GameState.reader.position - 1];
            GameState.interactionLoaded = (++GameState.reader.position > GameState.reader.length && !GameLogic.ensureBytes(GameState.reader, 1) ? (byte)-1 : ((ByteReader) GameState.reader).data[GameState.reader.position - 1]) != 0;
            if(GameState.interactionLoaded)
            {
                for(int i = 0; i <= 1; i++)
                {
                    GameState.speakers[i] = ++GameState.reader.position > GameState.reader.length && !GameLogic.ensureBytes(GameState.reader, 1) ? -1 : (int)((ByteReader) GameState.reader).data[GameState.reader.position - 1];
                    GameState.speakerPoses[i] = ++GameState.reader.position > GameState.reader.length && !GameLogic.ensureBytes(GameState.reader, 1) ? -1 : (int)((ByteReader) GameState.reader).data[GameState.reader.position - 1];
                }

            } else
            {
                GameState.reader.position += 4;
            }
            // The shown score and the goal are rebuilt shifted left by 16, so score 4 gives
            // scoreGoal 262144.
            GameState.displayedScore = GameState.previousScore << 16;
            GameState.scoreGoal = GameState.score << 16;
            for(int j = 0; j < GameState.interactionData.length; j++)
                if(GameState.interactionData[j] == -16777164)
                    GameState.interactionData[j + 1] = (GameState.reader.position += 4) > GameState.reader.length && !GameLogic.ensureBytes(GameState.reader, 4) ? -1
                            : ((ByteReader) GameState.reader).data[GameState.reader.position - 4] << 24 | (((ByteReader) GameState.reader).data[GameState.reader.position - 3] & 0xff) << 16
                            | (((ByteReader) GameState.reader).data[GameState.reader.position - 2] & 0xff) << 8 | ((ByteReader) GameState.reader).data[GameState.reader.position - 1] & 0xff;

            IndexUtils.selectRecord(GameState.score);
            GameState.meterReady = false;
            GameState.reader = release(GameState.reader);
        }
        catch(Exception ignored) { }
        // When an interaction was in progress, GameLogic.loadData on the restored data decides
        // whether a script runs.
        if(GameState.interactionLoaded)
            GameState.scriptRunning = GameLogic.loadData(GameState.interactionData);
    }

    /**
     * Returns what GameUtils2.indexOfValue finds for value in valueTable, read in rows of three.
     */
    public static int interpolate(int value)
    {
        return GameUtils2.indexOfValue(GameState.valueTable, 3, value);
    }

    /**
     * Restores objectStates from the "nciObj" store as a count and that many ints, replacing the
     * array when its length differs. A count of -1 clears the field, then new int[-1] throws, so
     * the exception is swallowed with objectStates left null.
     */
    public static void loadObjects()
    {
        byte data[] = IndexUtils.loadRecordStore("nciObj");
        if(data == null)
            return;
        try
        {
            GameState.reader = GameUtils.createByteReader(data);
            int count = (GameState.reader.position += 4) > GameState.reader.length && !GameLogic.ensureBytes(GameState.reader, 4) ? -1
                    : ((ByteReader) GameState.reader).data[GameState.reader.position - 4] << 24 | (((ByteReader) GameState.reader).data[GameState.reader.position - 3] & 0xff) << 16
                    | (((ByteReader) GameState.reader).data[GameState.reader.position - 2] & 0xff) << 8 | ((ByteReader) GameState.reader).data[GameState.reader.position - 1] & 0xff;
            if(GameState.objectStates.length != count)
            {
                GameState.objectStates = null;
                GameState.objectStates = new int[count];
            }
            for(int j = 0; j < count; j++)
                GameState.objectStates[j] = (GameState.reader.position += 4) > GameState.reader.length && !GameLogic.ensureBytes(GameState.reader, 4) ? -1
                        : ((ByteReader) GameState.reader).data[GameState.reader.position - 4] << 24 | (((ByteReader) GameState.reader).data[GameState.reader.position - 3] & 0xff) << 16
                        | (((ByteReader) GameState.reader).data[GameState.reader.position - 2] & 0xff) << 8 | ((ByteReader) GameState.reader).data[GameState.reader.position - 1] & 0xff;

            GameState.reader = release(GameState.reader);
        }
        catch(Exception ignored) { }
    }

    /**
     * Wraps s to width in font 1024 twice: first without a limit to learn the line count, then
     * with that count as the limit.
     */
    public static String[] wrapText(String s, int width, int font)
    {
        String lines[] = IndexUtils.wrapLines(s, width, 1024, -1);
        return IndexUtils.wrapLines(s, width, 1024, lines.length);
    }

    /**
     * Draws a frame barHeight high, with a box filling the rest of the height below it. A fill
     * within 5 of width snaps to full: width 40 with fill 37 becomes 40, and -36 becomes -40.
     * Positive fill starts at x + width - fill, and zero or negative fill starts at x.
     */
    public static void drawProgressBar(int style, int x, int y, int width, int height, int fill, int barHeight)
    {
        if(fill != 0 && width - IndexUtils.abs(fill) < 5)
        {
            if(fill > 0)
                fill = width;
            else
            if(fill < 0)
                fill = -width;
        }
        GameLogic.drawFrame(-2048, x + (fill <= 0 ? 0 : width - fill), y, IndexUtils.abs(fill), barHeight);
        GameLogic.drawBox(-2048, x, y + barHeight, width, height - barHeight, false, false, fill);
    }

    /**
     * Returns the high 16 bits, sign kept, of the third int in the priorityData row that
     * IndexUtils.findPriorityIndex finds for value.
     */
    public static int getPriorityTable(int value)
    {
        return GameState.priorityData[IndexUtils.findPriorityIndex(value) + 2] >> 16;
    }
}
