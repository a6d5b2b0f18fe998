/*
 * Gathers static helpers that the game runs on the shared fields of GameState: buffered byte
 * reading and resource opening, sprite lookup and drawing, a pool of 250 actors kept as a tree
 * (allocation, lookup by id, child bounds, lazily built transform arrays, picking a target in a
 * direction), word-wrapping text layout into flat token arrays, menu and dialog actions with key
 * handling, catalog and record-store load and save, and scene-script parsing into frame tables
 * plus sine and cosine tables. Methods pass results mostly through GameState rather than return
 * values, so call order matters: clearMarks fills the bound fields that placeActor and
 * searchTargets read right after it, and each record loader parks its reader in
 * GameState.currentReader and clears it through closeReader.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * Has only static methods and no fields of its own; every piece of state it touches lives in
 * GameState.
 */
public class GameUtil {
    /**
     * Copies up to length bytes from the reader's window into out, starting at outOffset, and
     * returns how many were copied. Each pass asks GameLogic.fill for at most 4096 bytes when the
     * next chunk would run past limit, then copies whatever lies between position and limit,
     * capped at what is still wanted. For example, with length 5000 and 4096 bytes in the window,
     * the first pass copies 4096 and the second tries to copy the remaining 904.
     */
    public static int readBytes(ByteReader reader, byte[] out, int outOffset, int length) {
        int total = 0;
        while (length > 0) {
            int chunk = 4096 < length ? 4096 : length;
            // A refill is only requested when the pending chunk does not fit between position and
            // limit; bytes already in the window are used first.
            if (reader.position + chunk > reader.limit) {
                GameLogic.fill(reader, chunk);
            }
            int avail = reader.limit - reader.position;
            int n = avail > length ? length : avail;
            // When nothing is available even after a refill the loop stops, so a short source
            // gives a total below the requested length instead of looping forever.
            if (n <= 0) break;
            System.arraycopy(reader.buffer, reader.position, out, outOffset + total, n);
            reader.position += n;
            total += n;
            length -= n;
        }
        return total;
    }

    /**
     * Always returns null, so callers write reader = closeReader(reader) and drop their reference
     * in the same statement, as the record loaders in this class do with GameState.currentReader.
     */
    public static ByteReader closeReader(ByteReader reader) {
        if (reader != null) {
            reader.close();
        }
        return null;
    }

    /**
     * Appends value as four big-endian bytes at GameState.outPos and advances outPos by 4. The
     * caller must leave four bytes of room in outBuffer, or the store throws
     * ArrayIndexOutOfBoundsException; the byte casts keep only the low eight bits of each shifted
     * value, so >> and >>> give the same bytes.
     */
    public static void writeInt2(int value) {
        GameState.outBuffer[GameState.outPos++] = (byte) (value >> 24);
        GameState.outBuffer[GameState.outPos++] = (byte) (value >>> 16);
        GameState.outBuffer[GameState.outPos++] = (byte) (value >>> 8);
        GameState.outBuffer[GameState.outPos++] = (byte) value;
    }

    /**
     * Maps a sprite type to an index into GameState.images. Ids above 65535 and types from 22 up
     * come back unchanged; other types start at slots[type + 56]. With sub 0 that start is
     * returned; otherwise slotTags is scanned forward until tag 15, and the index just after the
     * first entry whose tag equals sub is returned. For example, tags 3, 1, 15 from the start with
     * sub 1 give start + 2; with no match the result is the index holding tag 15.
     */
    public static int findSlot(int type, int sub) {
        if (type > 65535) return type;
        if (type >= 22) return type;
        int idx = GameState.slots[type + 56];
        if (sub != 0) {
            int kind;
            // The scan relies on a tag of 15 closing every run; the increment happens before the
            // match test, so a match yields the position after it.
            while ((kind = GameState.slotTags[idx]) != 15) {
                idx++;
                if (kind == sub) break;
            }
        }
        return idx;
    }

    /**
     * Ids above 65535 read a width from glyphWidths at id modulo 65536 (so 65540 reads entry 4);
     * other ids ask the Image at the base slot that findSlot returns for sub 0.
     */
    public static int getSpriteWidth(int id) {
        if (id > 65535) {
            return GameState.glyphWidths[id % 65536];
        }
        int idx = findSlot(id, 0);
        return GameState.images[idx].getWidth();
    }

    /**
     * Types 3 and above are handed to GameUtil2.clearRange with type - 3. Types 0 to 2 null every
     * image in the half-open range from slots[53 + type] up to slots[54 + type], so neighbouring
     * slot entries act as range boundaries and an end not above the start clears nothing.
     */
    public static void clearImages(int type) {
        if (type >= 3) {
            GameUtil2.clearRange(type - 3);
            return;
        }
        // Only the references in images are dropped; the Image objects themselves are left to the
        // garbage collector.
        for (int idx = GameState.slots[53 + type]; idx < GameState.slots[53 + type + 1]; ++idx) {
            GameState.images[idx] = null;
        }
    }

    /**
     * Draws sprite id so that the point x, y sits where anchor asks, using the width and height of
     * the unflipped image to place it. Glyph ids above 65535 come from rawImages and ignore flip;
     * other ids pick their flip variant through findSlot(id, flip).
     */
    public static void drawSprite(int id, int x, int y, int anchor, int flip) {
        int w = getSpriteWidth(id);
        int h = TextUtil.getSpriteHeight(id);
        // For flip codes 1, 3, 6 and 7 width and height trade places before the anchor offsets are
        // worked out.
        if (flip == 1 || flip == 3 || flip == 6 || flip == 7) {
            int tmp = w; w = h; h = tmp;
        }
        // The anchor offsets are subtracted from x and y, so the final draw can always use anchor
        // 0, which MIDP treats as top-left.
        int ox = x - GameUtil2.flagValue(anchor, w);
        int oy = y - GameEngine.getCenterY2(anchor, h);
        if (id > 65535) {
            GameState.graphics.drawImage(GameState.rawImages[id % 65536], ox, oy, 0);
            return;
        }
        int idx = findSlot(id, flip);
        GameState.graphics.drawImage(GameState.images[idx], ox, oy, 0);
    }

    /**
     * Fills a one-pixel-high row between the two x values in the current colour. The swap makes
     * the width non-negative; the width x2 - x1 leaves the pixel at x2 unfilled, and equal ends
     * give width 0, which fillRect draws as nothing.
     */
    public static void fillHorizontalLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int tmp = x1; x1 = x2; x2 = tmp;
        }
        GameState.graphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Draws only the outline: three drawLine calls, the last one closing back to the first vertex;
     * nothing is filled.
     */
    public static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        GameState.graphics.drawLine(x1, y1, x2, y2);
        GameState.graphics.drawLine(x2, y2, x3, y3);
        GameState.graphics.drawLine(x3, y3, x1, y1);
    }

    /**
     * Resets the camera, frame step, pending and cleared flags and the four counters, and restarts
     * the timer accumulator, so timing after this call counts from a fresh base.
     */
    public static void resetState() {
        GameState.cameraX = 0;
        GameState.cameraY = 0;
        GameState.frameStep = 0;
        GameState.pendingFlag = 0;
        GameState.clearedFlag = false;
        // Both terms are int, so elapsedMs is the wall-clock time since startMs truncated to 32
        // bits, the same form that updateSelection compares actor timers against.
        GameState.elapsedMs = (int) System.currentTimeMillis() - GameState.startMs;
        for (int i = 0; i < 4; i++) {
            GameState.counters[i] = 0;
        }
        GameState.timerReady = true;
        GameState.timerAccum = 0;
    }

    /**
     * Builds a ResourceReader with an empty 4096-byte window (position and limit both 0) over a
     * classpath resource, and returns null when the resource cannot be found.
     */
    public static ByteReader openResource(String name, int offset) {
        ResourceReader result = new ResourceReader();
        result.buffer = new byte[4096];
        result.position = 0;
        result.limit = 0;
        // The leading slash makes getResourceAsStream resolve name from the root of the
        // application's classpath rather than relative to the class's package.
        result.stream = ((Object) GameState.appInstance).getClass().getResourceAsStream("/" + name);
        if (result.stream == null) return null;
        // The offset is only recorded in position; no stream data has been read yet, so for any
        // positive offset position lies beyond limit and the first read goes through a refill.
        result.position += offset;
        return result;
    }

    /**
     * Reads the four-short action record at slots[186 + index * 4]. When its second field is 1 and
     * no dialog is open, it opens a confirmation: inDialog is set, activeSlot and previousIndex
     * remember where to return, dialogResult is strings[9] formatted with the string named by the
     * record's fourth field, an event with flag 2 is reported, and false tells applyAction not to
     * act yet. In every other case it returns true and the caller acts at once. Index 3, for
     * example, reads slots[198] to slots[201].
     */
    private static boolean tryEnterState(int index) {
        boolean enabled = GameState.slots[186 + (index << 2) + 1] == 1;
        if (!GameState.inDialog && enabled) {
            GameState.inDialog = true;
            GameState.activeSlot = index;
            GameState.previousIndex = GameState.currentIndex;
            // String ids are reduced modulo 65445 before indexing strings, the same reduction used
            // wherever this class looks up strings by id.
            GameState.dialogResult = GameEngine.formatString(GameState.strings[9], GameState.strings[GameState.slots[186 + (index << 2) + 3] % 65445], 1);
            int value = 0;
            // The value reported with the event is the selected entry's value only while a
            // selection exists with a non-negative index; otherwise 0 is sent.
            if (GameState.hasSelection && GameState.selectedIndex >= 0) {
                value = GameState.selectionValues[GameState.selectedIndex];
            }
            int flags = 2;
            int id = index;
            GameLogic.reportEvent(value, flags, id);
            // Returning false while the dialog opens is what lets applyAction skip the kind 2 and
            // kind 3 work until the user confirms.
            return false;
        }
        return true;
    }

    /**
     * Runs menu action index from its record at slots[186 + index * 4], whose first field is the
     * kind and second the target. Kind 1 runs GameLogic command target, kind 4 flips a toggle and
     * reapplies settings, and kinds 2 and 3 pass through tryEnterState before their per-index
     * work. Index 11 additionally tries the application URL first. The source argument is not read
     * here; nested calls pass 1.
     */
    public static void applyAction(int index, int source) {
        int kind = GameState.slots[186 + (index << 2)];
        int target = GameState.slots[186 + (index << 2) + 1];
        if (1 == 1) {
            if (index == 11) checkAppUrl();
        }
        if (kind == 1) GameLogic.executeCommand(target);
        if (kind == 4) {
            // 1 - t turns 0 into 1 and 1 into 0, so a toggle stored as 0 or 1 alternates on each
            // call.
            GameState.toggles[target] = (byte) (1 - GameState.toggles[target]);
            TextUtil.applySettings();
        }
        // Kind 2 covers app-level actions: 6 asks for a redraw, 5 exits, 8 opens a submenu, 9
        // confirms a pending dialog and 10 cancels it. Both 9 and 10 report an event with flag 3
        // naming activeSlot.
        if (kind == 2 && tryEnterState(index)) {
            int input = index;
            if (index == 6) GameState.redrawRequested = true;
            if (input == 5) GameUtil2.exitApp();
            if (input == 8) TextUtil.openSubmenu();
            if (input == 9) {
                if (GameState.activeSlot != -1) {
                    // inDialog is still true at this point, so the nested tryEnterState skips its
                    // dialog branch and returns true, which lets the remembered action run now;
                    // inDialog is cleared only afterwards.
                    applyAction(GameState.activeSlot, 1);
                    GameState.inDialog = false;
                    GameEngine.selectWidget(GameState.previousIndex, false);
                } else {
                    GameState.inDialog = false;
                }
                int value = 0;
                if (GameState.hasSelection && GameState.selectedIndex >= 0) {
                    value = GameState.selectionValues[GameState.selectedIndex];
                }
                GameLogic.reportEvent(value, 3, GameState.activeSlot);
            }
            // Cancelling closes the dialog without running the remembered action, and reselects
            // the previous widget only when an action was pending.
            if (input == 10) {
                GameState.inDialog = false;
                if (GameState.activeSlot != -1) GameEngine.selectWidget(GameState.previousIndex, false);
                int value = 0;
                if (GameState.hasSelection && GameState.selectedIndex >= 0) {
                    value = GameState.selectionValues[GameState.selectedIndex];
                }
                GameLogic.reportEvent(value, 3, GameState.activeSlot);
            }
        }
        // Kind 3 covers page and catalog actions, chosen by index; indices without a case do
        // nothing after the confirmation step.
        if (kind == 3 && tryEnterState(index)) {
            switch (index) {
                case 0:
                case 13:
                    GameState.redrawRequested = true;
                    break;
                // Setting nextPage to 2 and then running action 13 when currentPage is already 2
                // only asks for a redraw; otherwise action 12 copies nextPage into currentPage.
                // Both nested calls go through their own records.
                case 1:
                    GameState.nextPage = 2;
                    applyAction(GameState.currentPage == GameState.nextPage ? 13 : 12, 1);
                    break;
                case 7:
                    GameState.redrawRequested = true;
                    GameState.closeRequested = true;
                    break;
                // Marks every catalog row's fourth column as -1, returns to page 0 and writes 2
                // into the third field of action record 0 (slots[188]), the same field loadCatalog
                // sets from the saved page, then rebuilds the catalog view and the menu.
                case 24:
                    for (int i = 0; i < GameState.catalogTable.length; i += 4) {
                        GameState.catalogTable[i + 3] = -1;
                    }
                    GameState.currentPage = 0;
                    GameState.slots[188] = 2;
                    GameUtil2.refreshCatalog();
                    GameLogic.rebuildMenu();
                    break;
                case 12:
                case 14:
                    GameState.currentPage = GameState.nextPage;
                    GameState.redrawRequested = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * slots[173 + index] gives an offset into a block stored from slots[109]; the first short
     * there, with bit 15 cleared and kept as a short, is the result. A header of 0x8005 gives 5.
     */
    public static int getFlags(int index) {
        short i1 = GameState.slots[173 + index];
        return (short) (GameState.slots[109 + i1] & ~0x8000);
    }

    /**
     * Uses the same block layout: the third short after the offset holds a count and the entries
     * follow it. Returns the position of the first entry equal to value, or -1 when no entry
     * matches or the count is not positive.
     */
    public static int indexOfChild(int index, int value) {
        short i1 = GameState.slots[173 + index];
        for (int i = 0; i < GameState.slots[109 + 2 + i1]; ++i) {
            if (GameState.slots[109 + 3 + i1 + i] == value) return i;
        }
        return -1;
    }

    /**
     * Reads the named property from the MIDlet's application descriptor with getAppProperty and
     * hands it to GameLogic.openUrl; the application exits only when that call reports success.
     */
    public static void checkAppUrl() {
        boolean ok = GameLogic.openUrl(((MIDlet) GameState.midlet).getAppProperty("X-Mrg-GMG-URL"));
        if (ok) GameUtil2.exitApp();
    }

    /**
     * Only -1 counts as the none key; every other code gives false.
     */
    public static boolean isNoneKey(int key) {
        switch (key) {
        case -1:
            return true;
        default:
            return false;
        }
    }

    /**
     * Checks conditions in a fixed priority: not running gives -1, an open dialog 8, a positive
     * selection 11, pause 14, otherwise 13. drawMenuEntry uses these results as string ids, so the
     * order decides which label wins when several conditions hold.
     */
    public static int currentMode() {
        if (!GameState.gameRunning) return -1;
        if (GameState.inDialog) return 8;
        if (GameState.selectedIndex > 0) return 11;
        if (GameState.pauseFlag) return 14;
        return 13;
    }

    /**
     * Finds the pool slot of a live actor by id, or -1 when none matches. The search starts at the
     * home slot id % 250 and moves down to 0, then continues up from the slot after home to 249,
     * so an actor stored at its home slot is found on the first test. For id 503 the order is
     * slots 3, 2, 1, 0, then 4 up to 249.
     */
    public static int findActorIndex(int id) {
        // Removed entries are skipped even if their stale id still matches; callers that index
        // actors with the result throw when the id is unknown and -1 comes back.
        for (int i = id % 250; i >= 0; --i) if (!GameState.actors[i].removed && GameState.actors[i].id == id) return i;
        for (int i = id % 250 + 1; i < 250; ++i) if (!GameState.actors[i].removed && GameState.actors[i].id == id) return i;
        return -1;
    }

    /**
     * Picks a target actor for movement in direction dirX, dirY and stores it in pickResult, which
     * is also returned (-1 when nothing qualifies or mode is neither 0 nor 1). Mode 0 searches the
     * child tree of id by angle and distance through searchTargets. Mode 1 scans the whole pool
     * for actors having all mask bits whose centre lies on the moving side of the base actor's
     * absolute position plus the offset, along the dominant axis only, and keeps the nearest.
     */
    public static int layoutText(int id, int offsetX, int offsetY, int dirX, int dirY, int mask, int mode) {
        GameState.pickResult = -1;
        switch (mode) {
        case 0:
            searchTargets(id, offsetX, offsetY, dirX, dirY, mask, Integer.MIN_VALUE);
            break;
        case 1:
            {
                int best = Integer.MAX_VALUE;
                int bestId = -1;
                int baseId = id;
                int baseX = TextUtil.getAbsoluteX(baseId, 0);
                int baseY = GameEngine.getAbsoluteY(baseId, 0);
                int bx = baseX + offsetX;
                int by = baseY + offsetY;
                // The move counts as horizontal only when |dirX| is strictly greater than |dirY|;
                // a tie such as 3, -3 is treated as vertical.
                boolean horizontal = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);
                int i = 0;
                int candidate = GameState.actors[0].id;
                while (i < 250) {
                    // The base actor itself is excluded by id, and the mask test requires every
                    // bit of mask to be set in the candidate's flags.
                    if (!GameState.actors[i].removed && candidate != baseId && (GameState.actors[findActorIndex(candidate)].flags & mask) == mask) {
                        if (horizontal) {
                            int center = TextUtil.getAbsoluteX(candidate, 0) + (GameLogic.getActorWidth(candidate) >> 1);
                            // With dirX > 0 only centres strictly to the right of bx qualify, with
                            // dirX < 0 only those strictly left, and with dirX 0 both sides. The
                            // strict < keeps the first of equally distant candidates. For example,
                            // with bx 40, dirX 1 and centres 30, 55 and 50, the 30 is rejected, 55
                            // gives distance 15 and 50 wins with 10.
                            if ((dirX <= 0 || center > bx) && (dirX >= 0 || center < bx)
                                    && (bx - center < 0 ? -(bx - center) : bx - center) < best) {
                                best = bx - center < 0 ? -(bx - center) : bx - center;
                                bestId = candidate;
                            }
                        } else {
                            int center = GameEngine.getAbsoluteY(candidate, 0) + (getActorHeight(candidate) >> 1);
                            if ((dirY <= 0 || center > by) && (dirY >= 0 || center < by)
                                    && (by - center < 0 ? -(by - center) : by - center) < best) {
                                best = by - center < 0 ? -(by - center) : by - center;
                                bestId = candidate;
                            }
                        }
                    }
                    i++;
                    candidate = GameState.actors[i % 250].id;
                }
                GameState.pickResult = bestId;
                break;
            }
        default:
        }
        return GameState.pickResult;
    }

    /**
     * Scores the children of id as targets seen from point px, py moving along dx, dy, writing the
     * best child id into pickResult and returning the best score, which is threaded through the
     * recursion so all levels compete. Children lacking the desired flags are treated as
     * containers: their own children's bounds are computed and the search descends into them with
     * the point moved into that child's coordinates. Children with the flags are scored by angle
     * and distance.
     */
    private static int searchTargets(int id, int px, int py, int dx, int dy, int desired, int best) {
        ActorEntry actor = GameState.actors[findActorIndex(id)];
        for (int i = 0; i < actor.childCount; ++i) {
            ActorEntry child = GameState.actors[findActorIndex(actor.children[i])];
            // The excluded actor and hidden actors are neither scored nor descended into.
            if (child.id == GameState.excludedId) continue;
            if (TextUtil.isHidden(child.id)) continue;
            int x = child.x;
            int y = child.y;
            int ww = child.w;
            int hh = child.h;
            int rightEdge = x + ww;
            int cx = x + (ww >> 1);
            int cy = y + (hh >> 1);
            // clearMarks must run just before the offset is chosen, since it overwrites the bound
            // fields read below and the recursive call recomputes them for deeper levels.
            if ((child.flags & desired) != desired) {
                clearMarks(child.id);
                int ox = 0;
                int oy = 0;
                // When the vertical component dominates, the point is offset by boundMinY for dy >
                // 0 and boundMaxY otherwise; when it does not, by boundMinX for dx > 0 and
                // boundMaxX otherwise.
                if ((dy < 0 ? -dy : dy) > (dx < 0 ? -dx : dx)) {
                    if (dy > 0) oy = GameState.boundMinY;
                    else oy = GameState.boundMaxY;
                } else if (dx > 0) {
                    ox = GameState.boundMinX;
                } else {
                    ox = GameState.boundMaxX;
                }
                best = searchTargets(child.id, px - x + ox, py - y + oy, dx, dy, desired, best);
                continue;
            }
            int relX = px - cx;
            int relY = py - cy;
            // A point exactly at the child's centre has no direction to it and is skipped.
            if (relX == 0 && relY == 0) continue;
            int edgeX = rightEdge - cx;
            int edgeY = y - cy;
            // The two tests compare rel against the diagonal through the child's top-right corner
            // and its mirror, splitting the plane around the centre into four wedges; each wedge
            // accepts one direction. Example: corner offset 10, -5 and a point straight above at
            // rel 0, -20 give 10 * -20 < 0 for both tests, so the child only matches when dy > 0,
            // that is when moving down from the point.
            boolean leftSide = edgeX * relY < edgeY * relX;
            boolean lowerSide = edgeX * relY < -edgeY * relX;
            // Both tests true requires dy > 0, both false dy < 0, leftSide alone dx > 0, lowerSide
            // alone dx < 0.
            boolean match = leftSide && lowerSide ? dy > 0 : (!leftSide && !lowerSide ? dy < 0 : (leftSide && !lowerSide ? dx > 0 : dx < 0));
            if (!match) continue;
            int vx = -relX;
            int vy = -relY;
            int denom = vx * vx + vy * vy;
            if (denom == 0) continue;
            int num = vx * dx + vy * dy;
            // Score is the dot product of the vector to the child with the direction, scaled by
            // 256 and divided by the squared distance, so nearer and better-aligned children score
            // higher. Straight down with d 0, 1: a child 20 away scores 5120 / 400 = 12, one 10
            // away scores 2560 / 100 = 25; children behind give a negative score and are dropped.
            int score = (num << 8) / denom;
            if (score < 0) continue;
            // The strict > keeps the earliest child among equal scores; from mode 0 best starts at
            // Integer.MIN_VALUE, so the first accepted score always wins initially.
            if (score > best) {
                best = score;
                GameState.pickResult = child.id;
            }
        }
        return best;
    }

    /**
     * Routes a command either to GameUtil2.runLocalCommand when local is true or to
     * GameEngine.sendCommand otherwise; exactly one of the two runs.
     */
    public static void dispatchCommand(int code, int type, boolean local) {
        if (local) {
            GameUtil2.runLocalCommand(code, type);
            return;
        }
        GameEngine.sendCommand(code, type);
    }

    /**
     * Creates an actor's 37-int transform array on first use and leaves an existing one untouched.
     * Slots 0 to 7, 21, 32 and 33 start at 0; 8 and 10 at Integer.MAX_VALUE and 9 and 11 at
     * Integer.MIN_VALUE (placeActor later writes its limits there); 28 and 29 at
     * Integer.MIN_VALUE; 12, 13, 19 and 20 at 1024; 14 to 18, 22 and 23 at 256. Slots 24 to 27,
     * 30, 31 and 34 to 36 keep Java's default 0.
     */
    public static void ensureTransform(ActorEntry actor) {
        if (actor.transform != null) return;
        actor.transform = new int[37];
        actor.transform[1] = actor.transform[0] = 0;
        actor.transform[3] = actor.transform[2] = 0;
        actor.transform[5] = actor.transform[4] = 0;
        actor.transform[7] = actor.transform[6] = 0;
        // Each minimum starts above any real value and each maximum below, so the first real value
        // written replaces the sentinel.
        actor.transform[9] = actor.transform[11] = Integer.MIN_VALUE;
        actor.transform[8] = actor.transform[10] = Integer.MAX_VALUE;
        actor.transform[29] = actor.transform[28] = Integer.MIN_VALUE;
        actor.transform[12] = 1024;
        actor.transform[13] = 1024;
        actor.transform[32] = actor.transform[33] = 0;
        actor.transform[14] = actor.transform[15] = 256;
        actor.transform[16] = actor.transform[17] = 256;
        actor.transform[18] = 256;
        actor.transform[19] = actor.transform[20] = 1024;
        actor.transform[21] = 0;
        actor.transform[22] = actor.transform[23] = 256;
    }

    /**
     * Sets state value on id and then on every descendant, depth first with the parent before its
     * children; the child lists must form a tree for the recursion to end.
     */
    public static void applyToChildren(int id, int value) {
        ActorEntry actor = GameState.actors[findActorIndex(id)];
        GameUtil2.setActorState(id, value);
        for (int i = 0; i < actor.childCount; ++i) {
            applyToChildren(actor.children[i], value);
        }
    }

    /**
     * Takes a slot from the free stack, gives it a fresh id from nextActorId, resets every field
     * to its default (flags 831, colour 12520575, timer -1, no transform or children, a new 24-int
     * params array), records tag as its only tag and, when parentId is not -1, appends it to the
     * parent's child list. freeCount must be positive before the call, since the slot index comes
     * from freeActors[freeCount - 1].
     */
    public static ActorEntry allocActor(int tag, int parentId) {
        // The pre-decrement pops the top of the free stack; the slot returns to it only through
        // code outside this class.
        int index = GameState.freeActors[--GameState.freeCount];
        ActorEntry actor = GameState.actors[index];
        actor.removed = false;
        actor.id = GameState.nextActorId++;
        actor.parent = parentId;
        actor.tags = null;
        actor.tagCount = 0;
        actor.extras = null;
        actor.extraCount = 0;
        // tags was set to null just above, so this branch always runs and every new actor's tag
        // list starts from TextUtil.growArray(null).
        if (actor.tags == null || actor.tagCount >= actor.tags.length) {
            actor.tags = TextUtil.growArray(actor.tags);
        }
        actor.tags[actor.tagCount] = tag;
        actor.tagCount++;
        actor.state = 0;
        actor.label = null;
        actor.frame = 0;
        actor.h = 0;
        actor.w = 0;
        actor.y = 0;
        actor.x = 0;
        actor.interval = 0;
        actor.content = null;
        actor.flags = 831;
        actor.color = 12520575;
        actor.timer = -1;
        actor.transform = null;
        actor.mode = 0;
        actor.children = null;
        actor.childCount = 0;
        actor.params = new int[24];
        GameState.actorCount++;
        actor.layer = -1;
        GameUtil2.setActorState(actor.id, 0);
        // With a parent, the new id goes at the end of the parent's child list, whose array is
        // grown when missing or full; ids come from a counter, so the lookup of actor.id finds
        // this same entry.
        if (parentId != -1) {
            ActorEntry parent = GameState.actors[findActorIndex(parentId)];
            ActorEntry self = GameState.actors[findActorIndex(actor.id)];
            self.parent = parent.id;
            if (parent.children == null || parent.childCount >= parent.children.length) {
                parent.children = TextUtil.growArray(parent.children);
            }
            parent.children[parent.childCount] = self.id;
            parent.childCount++;
        }
        GameEngine.initActor(actor.id, 1024);
        return actor;
    }

    /**
     * -1 stands for no actor and gives 0, so callers may pass an empty reference without a lookup.
     */
    public static int getActorX(int id) {
        if (id == -1) return 0;
        return GameState.actors[findActorIndex(id)].x;
    }

    public static int getActorHeight(int id) {
        if (id == -1) return 0;
        return GameState.actors[findActorIndex(id)].h;
    }

    /**
     * The "" + prefix turns a null text into the four-character string "null" instead of storing
     * null.
     */
    public static void setActorLabel(int id, String text) {
        GameState.actors[findActorIndex(id)].label = "" + text;
    }

    /**
     * Expires at most one actor per call: slots are visited in order, removed ones and those with
     * timer -1 are skipped, and the first whose timer has run out is passed to
     * TextUtil.expireActor before returning. Example: timer 1000, interval 500 and elapsedMs 1600
     * give 600 >= 500, so it expires; timer -2 expires at once.
     */
    public static void updateSelection() {
        // index reads the id at ++i % 250, so on the last step it reads slot 0 again instead of
        // running off the array, and the loop then ends.
        for (int i = 0, index = GameState.actors[0].id; i < 250; index = GameState.actors[++i % 250].id) {
            if (GameState.actors[i].removed) continue;
            ActorEntry actor = GameState.actors[findActorIndex(index)];
            if (actor.timer == -1) continue;
            // The interval is measured against elapsedMs, the value resetState recomputes, so
            // timers run on that clock.
            if (GameState.elapsedMs - actor.timer >= actor.interval || actor.timer == -2) {
                TextUtil.expireActor(actor.id, false);
                return;
            }
        }
    }

    /**
     * Writes the bounding box of id's direct children into the four bound fields, the right and
     * bottom edges taken as x + w and y + h. With no children the sentinels stay, leaving each
     * minimum above its maximum.
     */
    private static void clearMarks(int id) {
        GameState.boundMinX = GameState.boundMinY = Integer.MAX_VALUE;
        GameState.boundMaxX = GameState.boundMaxY = Integer.MIN_VALUE;
        ActorEntry actor = GameState.actors[findActorIndex(id)];
        for (int i = 0; i < actor.childCount; ++i) {
            ActorEntry child = GameState.actors[findActorIndex(actor.children[i])];
            if (GameState.boundMinX > child.x) GameState.boundMinX = child.x;
            if (GameState.boundMinY > child.y) GameState.boundMinY = child.y;
            if (GameState.boundMaxX < child.x + child.w) GameState.boundMaxX = child.x + child.w;
            if (GameState.boundMaxY < child.y + child.h) GameState.boundMaxY = child.y + child.h;
        }
    }

    /**
     * Writes value into slot index of the actor's transform, creating the array first if needed.
     * Bit 15 of index means the value is in whole units: the bit is cleared and the value shifted
     * left 8. So index 0x800E with value 40 stores 10240 in slot 14, the same number drawMenuEntry
     * passes directly.
     */
    public static void setActorValue(int id, int index, int value) {
        if ((index & 0x8000) != 0) {
            index &= ~0x8000;
            value <<= 8;
        }
        ensureTransform(GameState.actors[findActorIndex(id)]);
        GameState.actors[findActorIndex(id)].transform[index] = value;
    }

    /**
     * Limits an actor's content offsets from the box of its children against its own width and
     * height: minX is max(0, -boundMinX), maxX is min(0, width - boundMaxX), and the same for y,
     * stored in transform slots 8 to 11. Example: width 100 with children from x 10 to 130 gives
     * minX 0 and maxX -30; children from -20 to 80 give minX 20 and maxX 0.
     */
    public static void placeActor(int id, int border) {
        clearMarks(id);
        int height = getActorHeight(id);
        int width = GameLogic.getActorWidth(id);
        int top = -GameState.boundMinY;
        int bottom = height - GameState.boundMaxY;
        int left = -GameState.boundMinX;
        int right = width - GameState.boundMaxX;
        // The minima are never negative and the maxima never positive, so a content box that fits
        // inside the actor gives 0 for all four.
        int minX = left > 0 ? left : 0;
        int minY = top > 0 ? top : 0;
        int maxX = right < 0 ? right : 0;
        int maxY = bottom < 0 ? bottom : 0;
        ActorEntry actor = GameState.actors[findActorIndex(id)];
        ensureTransform(actor);
        actor.transform[8] = minX;
        actor.transform[10] = minY;
        actor.transform[9] = maxX;
        actor.transform[11] = maxY;
    }

    /**
     * Word-wraps message for font into lines at most maxWidth wide. Results go into GameState:
     * textTokens holds a six-short record per word run (start, length, x, y, width, font height)
     * and a single negative short per marker, lineOffsets holds the y at which each line starts,
     * plus textWidth, textHeight, textLineCount and textScrollLimit. textReady is false while
     * layout runs and true after.
     */
    public static void showMessage(int x, int font, String message, int maxWidth, int maxHeight, boolean init, boolean centered) {
        GameState.textScroll = 0;
        GameState.textLineCount = 0;
        int lastTick = (int) System.currentTimeMillis();
        GameState.textReady = false;
        // With init the call's arguments are copied into the saved fields; without it those fields
        // keep the values from the last initialising call.
        if (init) {
            GameState.savedX = x;
            GameState.savedFont = font;
            GameState.savedMaxWidth = maxWidth;
            GameState.savedMaxHeight = maxHeight;
            GameState.savedText = message;
            GameState.savedCentered = centered;
        }
        GameState.textX = x;
        GameState.textContent = null;
        GameState.textContent = message;
        GameState.textMaxHeight = maxHeight;
        GameState.textTokenCount = 0;
        GameState.textScrollLimit = 0;
        GameState.textWidth = 0;
        GameState.textSelection = -1;
        int tokenCount = 0;
        int index = 0;
        int yPos = 0;
        int fontHeight = TextUtil.fontHeight(font);
        int spaceWidth = GameEngine.stringWidth(font, " ");
        int lineHeight = 0;
        int align = centered ? 2 : 0;
        GameState.lineOffsets[0] = 0;
        int lineIndex = 1;
        int lineWidth = 0;
        int availWidth = maxWidth;
        int wordWidth = 0;
        int vAdjustIndex = 0;
        boolean alignChanged = false;
        int hAdjustIndex = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        int len = message.length();
        while (index < len) {
            // While the game is not paused, or is paused but the pause screen has not yet been
            // drawn, a repaint is forced at most every 250 ms. layoutBusy stays true from then
            // until the layout ends, which keeps drawHud from drawing scroll arrows over a
            // half-built layout.
            if ((!GameState.pauseFlag || !GameState.pauseDrawn && GameState.pauseFlag) && (int) (System.currentTimeMillis() - lastTick) > 250) {
                GameState.layoutBusy = true;
                TextUtil.repaint();
                lastTick = (int) System.currentTimeMillis();
            }
            char ch = message.charAt(index++);
            boolean isEol = false;
            switch (ch) {
            case '\n':
                isEol = true;
                break;
            // A marker is the control character followed by decimal digits and a colon. For
            // "\02312:" markerId is 12: code 19 stores -(12 + 1) = -13 and switches to font 1024,
            // while code 27 stores -(12 + 1 + 16383) = -16396 and keeps the font. Word records
            // start with a non-negative text index, which is how the adjusting loops below tell
            // the two apart.
            case '\023':
            case '\033':
                {
                    int markerId = 0;
                    // The digits must be followed by a colon before the text ends, or charAt
                    // throws StringIndexOutOfBoundsException.
                    while (message.charAt(index) != ':') {
                        markerId = markerId * 10 + (message.charAt(index) - 48);
                        index++;
                    }
                    index++;
                    if (ch == '\033') {
                        GameState.textTokens[tokenCount++] = (short) -(markerId + 1 + 16383);
                        break;
                    }
                    GameState.textTokens[tokenCount++] = (short) -(markerId + 1);
                    font = 1024;
                    spaceWidth = GameEngine.stringWidth(1024, " ");
                    fontHeight = TextUtil.fontHeight(1024);
                    // If the current segment holds no words yet, the line height takes the new
                    // font height at once; otherwise the larger height is picked up when the next
                    // word is recorded.
                    if (lineWidth == segmentStart) lineHeight = fontHeight;
                    break;
                }
            // Codes 20, 21 and 22 select alignment 0, 1 or 2 for what follows: 0 leaves words in
            // place, 1 shifts the finished segment by all the room left and 2 by half of it.
            // Leaving alignment 2, or going from 1 to 0 in centred text, ends the line when the
            // current segment already has content.
            case '\024':
            case '\025':
            case '\026':
                alignChanged = true;
                nextAlign = ch - 20;
                if (centered && align == 1 && nextAlign == 0 && lineWidth > segmentStart) isEol = true;
                if (align == 2 && nextAlign != 2 && lineWidth > segmentStart) isEol = true;
                break;
            // A space adds one space width only after content in the segment, and any run of
            // spaces collapses into that single gap.
            case ' ':
                if (lineWidth > segmentStart) lineWidth += spaceWidth;
                while (index < len && message.charAt(index) == ' ') {
                    index++;
                }
                break;
            default:
                {
                    // Steps back so the character just read becomes the first character of the
                    // word run.
                    index--;
                    int wordStart = index;
                    int wordEnd = -1;
                    int maxW = availWidth - lineWidth;
                    boolean needNewLine = false;
                    // The run may extend across spaces: at each space boundary where the text so
                    // far still fits, wordEnd records that end and the scan continues; at any
                    // other boundary that fits, the run stops there.
                    for (; index <= len; index++) {
                        int ch2 = index == len ? -1 : (int) message.charAt(index);
                        // A token ends at a space, newline, tab, any code from 19 to 28, or the
                        // end of the text (-1). Its first character belongs to it even when it is
                        // a tab or a code no case above takes, so each token moves index on.
                        if (index > wordStart && (ch2 == 32 || ch2 == 10 || ch2 == 9 || (ch2 >= 19 && ch2 <= 28)) || ch2 == -1) {
                            int wordW = GameEngine.stringWidth(font, message.substring(wordStart, index));
                            // When the text so far is too wide, the run falls back to the last
                            // boundary that fitted. needNewLine ends the line after this run when
                            // the failing boundary was a space and the words beyond the fallback
                            // would fit on an empty line. Example: with 50 pixels left and widths
                            // "ab" 14, "ab cd" 34, "ab cd ef" 54, the run stops after "cd" and
                            // "ef" is handled on the next pass.
                            if (wordW > maxW) {
                                if (wordEnd >= 0) {
                                    index = wordEnd;
                                    if (ch2 == 32 && wordW - wordWidth < maxWidth) needNewLine = true;
                                    break;
                                }
                                // Nothing has fitted yet: if the line already has content and the
                                // word would fit on an empty line, the index goes back to the word
                                // and the line ends, so the word opens the next line whole.
                                if (maxW < maxWidth && wordW < maxWidth) {
                                    index = wordStart;
                                    isEol = true;
                                    break;
                                }
                                // the word alone is too wide: cut it at the last character that fits
                                index = wordStart + 1;
                                int partW;
                                int fitW = partW = GameEngine.stringWidth(font, message.substring(wordStart, index));
                                // Grows the cut one character at a time while it stays narrower
                                // than the space left; the loop ends just past the character that
                                // reached or passed that width, which the decrement below removes
                                // again. fitW holds the width without that character.
                                while (partW < maxW) {
                                    index++;
                                    fitW = partW;
                                    partW = GameEngine.stringWidth(font, message.substring(wordStart, index));
                                }
                                wordWidth = fitW;
                                // If no character fits, the line ends when one character would fit
                                // on an empty line; otherwise that single character is taken
                                // anyway, so every pass moves index forward.
                                if (wordStart == --index) {
                                    if (partW < maxWidth) {
                                        isEol = true;
                                        break;
                                    }
                                    index++;
                                    wordWidth = GameEngine.stringWidth(font, message.substring(wordStart, index));
                                }
                                break;
                            }
                            // A fitting boundary records both where the run can end and its width,
                            // which the fallback in the overflow branch reuses.
                            wordEnd = index;
                            wordWidth = wordW;
                            // At a non-space boundary, spaces just before it are trimmed off the
                            // run so they add neither length nor width.
                            if (ch2 != 32) {
                                while (message.charAt(index - 1) == ' ') index--;
                                wordWidth = index > wordStart ? GameEngine.stringWidth(font, message.substring(wordStart, index)) : 0;
                                break;
                            }
                        }
                    }
                    // The record's x is the line width before the run, measured from the line's
                    // left edge. For "Hi" opening the first line in a 12-pixel font it holds 0, 2,
                    // 0, 0, the width of "Hi" and 12; alignment and vertical centring adjust x and
                    // y afterwards.
                    if (!isEol) {
                        int prevWidth = lineWidth;
                        segmentEnd = lineWidth += wordWidth;
                        GameState.textTokens[tokenCount++] = (short) wordStart;
                        GameState.textTokens[tokenCount++] = (short) (index - wordStart);
                        GameState.textTokens[tokenCount++] = (short) prevWidth;
                        GameState.textTokens[tokenCount++] = (short) yPos;
                        GameState.textTokens[tokenCount++] = (short) wordWidth;
                        GameState.textTokens[tokenCount++] = (short) fontHeight;
                        if (needNewLine) isEol = true;
                        if (lineHeight < fontHeight) lineHeight = fontHeight;
                    }
                    break;
                }
            }
            // Reaching the end of the text always closes the last line, even without a trailing
            // newline.
            if (index == len) isEol = true;
            // Closing a segment widens textWidth if needed and shifts the x of every record added
            // since hAdjustIndex by the room left, all of it for alignment 1 and half rounded up
            // for 2. With 100 pixels available and a segment ending at 60, leftPad is 40, or (40 +
            // 1) / 2 = 20 when centred.
            if (alignChanged || isEol) {
                if (GameState.textWidth < lineWidth) GameState.textWidth = lineWidth;
                if (align != 0) {
                    int leftPad = availWidth - segmentEnd;
                    // Word records are stepped over six shorts at a time and markers one at a
                    // time, so the walk stays aligned on record starts.
                    if (align == 2) leftPad = (leftPad + 1) / 2;
                    while (hAdjustIndex < tokenCount) {
                        if (GameState.textTokens[hAdjustIndex] >= 0) {
                            GameState.textTokens[hAdjustIndex + 2] += leftPad;
                            hAdjustIndex += 6;
                            continue;
                        }
                        hAdjustIndex++;
                    }
                    // After a right-aligned segment the next segment starts back at segmentStart
                    // with room up to where the shifted segment begins; after a centred one it
                    // continues from the segment's end when the next alignment is 1, and otherwise
                    // starts at segmentStart with the used width removed from the room.
                    if (align == 1) {
                        GameState.textWidth = availWidth;
                        lineWidth = segmentStart;
                        availWidth = segmentStart + leftPad;
                    } else if (nextAlign == 1) {
                        lineWidth = segmentEnd;
                    } else {
                        lineWidth = segmentStart;
                        availWidth -= segmentEnd;
                    }
                } else {
                    // Left-aligned segments need no shift, so their records are only marked as
                    // handled.
                    hAdjustIndex = tokenCount;
                }
                segmentStart = lineWidth;
                alignChanged = false;
                align = nextAlign;
            }
            if (isEol) {
                // center each word vertically within the finished line
                while (vAdjustIndex < tokenCount) {
                    if (GameState.textTokens[vAdjustIndex] >= 0) {
                        // Example: a 12-pixel word on a 16-pixel line moves down (16 - 12) / 2 = 2
                        // pixels.
                        GameState.textTokens[vAdjustIndex + 3] += (lineHeight - GameState.textTokens[vAdjustIndex + 5]) / 2;
                        vAdjustIndex += 6;
                        continue;
                    }
                    vAdjustIndex++;
                }
                // Each finished line adds its height to yPos, restores the full width, and stores
                // the new y as the start of the next line, so lineOffsets[0] is 0 and the last
                // entry equals the total height.
                yPos += lineHeight;
                lineHeight = fontHeight;
                lineWidth = 0;
                availWidth = maxWidth;
                segmentStart = 0;
                segmentEnd = 0;
                GameState.lineOffsets[lineIndex] = (short) yPos;
                lineIndex++;
            }
        }
        // textLineCount is the number of entries in lineOffsets, one more than the number of
        // lines, because the last entry marks the end of the text.
        GameState.textHeight = yPos;
        GameState.textTokenCount = tokenCount;
        GameState.textLineCount = lineIndex;
        // Walks back from the end to find the first line from which the rest of the text fits in
        // maxHeight. Offsets 0, 10, 20, 30, 40 with maxHeight 25: 40 - 30 and 40 - 20 fit, 40 - 10
        // = 30 does not, so the limit is 3 and drawHud shows its down arrow while textScroll < 2.
        while (lineIndex > 1) {
            --lineIndex;
            if (GameState.lineOffsets[GameState.textLineCount - 1] - GameState.lineOffsets[lineIndex - 1] > maxHeight) {
                lineIndex++;
                break;
            }
        }
        GameState.textScrollLimit = lineIndex;
        GameState.textReady = true;
        GameState.layoutBusy = false;
    }

    /**
     * scriptTable[id] and scriptTable[id + 1] bound a character list stored from scriptTable[4 +
     * start]; returns the position of ch in that list. When ch is absent the result is 0, the same
     * as a match at the first position.
     */
    public static int indexOfChar(int id, char ch) {
        for (int i = 0; i < GameState.scriptTable[3 + id + 1 - 3] - GameState.scriptTable[3 + id - 3]; ++i) {
            if (GameState.scriptTable[4 + GameState.scriptTable[3 + id - 3] + i] == ch) return i;
        }
        return 0;
    }

    /**
     * Positions dataReader on entry base through GameUtil2.seekEntry and then moves position
     * forward by patchSizes[index] after reducing index modulo 65536; only the pointer moves, no
     * bytes are read here. Any exception is swallowed and reported as false.
     */
    public static boolean tryReadAt(int base, int index) {
        index %= 65536;
        boolean ok = false;
        try {
            if (GameUtil2.seekEntry(base, 2)) {
                GameState.dataReader.position += GameState.patchSizes[index];
                ok = true;
            }
        } catch (Exception ex) {
        }
        return ok;
    }

    /**
     * The Random is created on first use and then reused.
     */
    public static int nextRandom() {
        if (GameState.random == null) {
            GameState.random = new Random();
        }
        // Masking clears the sign bit, so results range from 0 to 2147483647: -5 becomes
        // 2147483643 and Integer.MIN_VALUE becomes 0.
        return GameState.random.nextInt() & 0x7FFFFFFF;
    }

    /**
     * Builds catalogTable with four ints per row: three read from the catalog section and a fourth
     * set to -1. Saved state, in records of four ints, is then overlaid: for each saved record the
     * first row with the same first value is updated, its second column set to 1 when the saved
     * kind is 1 and its fourth column set to the saved value only when the third values match.
     * Finally the view is refreshed and the page is restored from toggles[2].
     */
    public static void loadCatalog() {
        GameUtil2.beginSection(0, "CATALOG");
        GameEngine.setMode(7);
        int[] raw = GameLogic.readIntTable(0, 65536, null);
        // Integer division drops any ints left over beyond a multiple of three.
        int count = raw.length / 3;
        GameState.catalogTable = null;
        GameState.catalogTable = new int[count << 2];
        for (int i = 0; i < count; ++i) {
            GameState.catalogTable[i << 2] = raw[i * 3];
            GameState.catalogTable[(i << 2) + 1] = raw[i * 3 + 1];
            GameState.catalogTable[(i << 2) + 2] = raw[i * 3 + 2];
            GameState.catalogTable[(i << 2) + 3] = -1;
        }
        int[] table2 = GameLogic.readCatalogState();
        // Only the first row sharing a saved record's first value is visited, because of the break
        // after the match.
        if (table2 != null) {
            for (int i = 0; i < table2.length; i += 4) {
                int sku = table2[i];
                int kind = table2[i + 1];
                int key = table2[i + 2];
                int value = table2[i + 3];
                for (int idx = 0; idx < GameState.catalogTable.length; idx += 4) {
                    if (sku != GameState.catalogTable[idx]) continue;
                    if (kind == 1) GameState.catalogTable[idx + 1] = kind;
                    if (key == GameState.catalogTable[idx + 2]) GameState.catalogTable[idx + 3] = value;
                    break;
                }
            }
        }
        GameUtil2.refreshCatalog();
        GameState.currentPage = GameState.toggles[2];
        // Page 0 stores 2 in the third field of action record 0 and any other page stores 0,
        // matching what applyAction case 24 writes when it returns to page 0.
        GameState.slots[188] = (short) (GameState.currentPage > 0 ? 0 : 2);
        GameState.catalogReady = true;
        GameState.catalogChanged = false;
    }

    /**
     * Rebuilds the dialog widget tree for menu entry index: a 128 by 160 root labelled with the
     * dialog title, then either a title tab and body holding wrapped text for header values 1 and
     * 4, or a screen from GameUtil2.showScreen for 0 and 5. Finally the root's limits and two
     * transform slots are set and the softkey bar is rebuilt.
     */
    public static void drawMenuEntry(int index) {
        GameLogic.resetDialog();
        String label = GameState.strings[GameState.dialogTitleId % 65445];
        // The root widget id is kept in dialogWidget, which later widgets name as their parent and
        // drawHud checks to tell whether a dialog is shown.
        GameState.dialogWidget = GameLogic.createWidget(1, 0, 0, 0, 128, 160, true);
        setActorLabel(GameState.dialogWidget, label);
        // Header values other than 0, 1, 4 and 5 create no content beyond the root.
        if (getFlags(index) != 0 && getFlags(index) != 5) {
            if ((getFlags(index) == 1 || getFlags(index) == 4) && !isNoneKey(index)) {
                int kind = index;
                String description = GameState.strings[GameState.dialogTitleId % 65445];
                int titleH = TextUtil.fontHeight(1024) + 2;
                int width = GameEngine.stringWidth(1024, description) + 16;
                int boxY = TextUtil.fontHeight(1025) + 8;
                int boxH = 139 - (TextUtil.fontHeight(1025) + 8) - 4;
                int w = 106;
                int x = 10;
                // The box starts 106 wide at x 10. A title wider than 98 widens it: under 120 the
                // box becomes the title width plus 8, otherwise box and title are both 128, and
                // the box is centred as (128 - w) >> 1. A 90-pixel title text gives width 106, box
                // 114 and x 7.
                if (width > 98) {
                    if (width < 120) {
                        // w becomes width + 8 and width is set back to w - 8, so the title width
                        // itself is unchanged.
                        width = (w = width + 8) - 8;
                    } else {
                        w = 128;
                        width = 128;
                    }
                    x = 128 - w >> 1;
                }
                // The text area is inset 8 pixels on each side; the inset is undone after layout
                // so the panel keeps the full box width.
                x += 8;
                w -= 16;
                int y = boxY + (titleH + 4);
                int h = boxH - (titleH + 8);
                String hintText = "" + GameState.dialogMessage;
                // Kinds 8, 9 and 10 wrap the message with fixed strings, separated by blank lines.
                switch (kind) {
                    case 8:
                        hintText = GameState.strings[30] + "\n\n" + GameState.strings[31] + "\n\n" + hintText;
                        break;
                    case 9:
                        hintText = GameState.strings[29] + "\n\n" + hintText;
                        break;
                    case 10:
                        hintText = hintText + "\n\n" + GameState.strings[34];
                        break;
                    default:
                        break;
                }
                if (isNoneKey(kind)) hintText = "" + (String) null;
                if (hintText.length() > 0) {
                    if (isNoneKey(kind) && (currentMode() != -1 || GameLogic.alternateMode() != -1)) {
                        y -= 12;
                    }
                    // After layoutTextBox the text area fields hold the area actually used, and
                    // the panel shrinks to them when the text needed less room than offered.
                    GameLogic.layoutTextBox(1024, hintText, x, y, w, h, 0, 0, 15, true);
                    GameEngine.selectWidget(-1, true);
                    if (w > GameState.textAreaWidth && width <= GameState.textAreaWidth + 16) {
                        w = GameState.textAreaWidth;
                        x = GameState.textAreaX;
                    }
                    if (h > GameState.textAreaHeight) {
                        h = GameState.textAreaHeight;
                        y = GameState.textAreaY;
                    }
                    x -= 8;
                    w += 16;
                    int panelY = y - (titleH + 4);
                    int panelH = h + (titleH + 8);
                    int penaltySel = -1;
                    int penaltyCur = -1;
                    int subW = 0;
                    if (isNoneKey(kind)) {
                        penaltySel = GameLogic.alternateMode();
                        penaltyCur = currentMode();
                        subW = penaltySel == -1 ? 0 : GameEngine.stringWidth(0, GameState.strings[penaltySel % 65445]) + 16;
                        int winCur = penaltyCur == -1 ? 0 : GameEngine.stringWidth(0, GameState.strings[penaltyCur % 65445]) + 16;
                        if (winCur > subW) subW = winCur;
                        int leftW = (subW << 1) + 24;
                        if (leftW > 128) {
                            leftW = 128;
                            subW = 52;
                        }
                        if (w < leftW) {
                            w = leftW;
                            x = 128 - leftW >> 1;
                        }
                        if (currentMode() != -1 || GameLogic.alternateMode() != -1) panelH += 25;
                    }
                    // The title tab is aligned to the panel's right edge at x + w - width, with
                    // the body directly beneath it.
                    setActorLabel(GameLogic.createWidget(15, GameState.dialogWidget, x + w - width, panelY, width, titleH, true), description);
                    int bodyY = panelY + titleH;
                    int bodyH = panelH - titleH;
                    int body = GameLogic.createWidget(14, GameState.dialogWidget, x, bodyY, w, bodyH, true);
                    setActorLabel(body, description);
                    if (isNoneKey(kind)) {
                        int buttonY = bodyH - 17 - 8 - 2;
                        int left = (w >> 1) - 4 - subW;
                        int right = (w >> 1) + 4;
                        if (penaltySel != -1 && penaltyCur != -1) {
                            TextUtil.setFocus(GameLogic.createButton(24, body, GameState.strings[penaltySel % 65445], left, buttonY, subW, 17));
                            GameLogic.createButton(25, body, GameState.strings[penaltyCur % 65445], right, buttonY, subW, 17);
                        } else if (penaltySel != -1 || penaltyCur != -1) {
                            boolean flag = penaltyCur != -1;
                            TextUtil.setFocus(GameLogic.createButton(flag ? 25 : 24, body, GameState.strings[(flag ? penaltyCur : penaltySel) % 65445], w - subW >> 1, buttonY, subW, 17));
                        }
                    }
                }
            }
        } else {
            GameUtil2.showScreen(index);
        }
        // The root's offset limits come from its children, so they are worked out only after all
        // widgets exist.
        placeActor(GameState.dialogWidget, 0);
        setActorValue(GameState.dialogWidget, 14, 10240);
        setActorValue(GameState.dialogWidget, 17, 64);
        // currentMode reports 8 while inDialog is set, so the flag is cleared just for this check,
        // letting the softkey bar follow the underlying mode, and restored after.
        boolean save = GameState.inDialog;
        GameState.inDialog = false;
        if (currentMode() != -1) {
            GameState.softkeyBar = TextUtil.addSoftkeyBar(false, index != 0);
        } else {
            GameState.softkeyBar = -1;
        }
        GameState.inDialog = save;
    }

    /**
     * Runs the message and dialog state changes for this frame, then draws the panel, the message
     * text and the scroll arrows inside x, y, w, h.
     */
    public static void drawHud(int x, int y, int w, int h) {
        // A requested message starts a 200 count only while the catalog is not ready and messages
        // are not suppressed; otherwise the request stays set.
        if (GameState.messageRequested && !GameState.catalogReady && !GameState.messageSuppressed) {
            GameState.messageTimer = 200;
            GameState.messageRequested = false;
        }
        // A dismiss stops the message at once and, unless silent, confirms (type 6, through action
        // 9) or cancels (type 7, through action 10) the open dialog; an open dialog whose state is
        // -1 is first moved to -3.
        if (GameState.dismissRequested) {
            GameState.messageTimer = 0;
            GameState.dismissRequested = false;
            if (!GameState.dismissSilently) {
                if (GameState.dialogWidget != -1 && GameState.dialogState == -1) GameState.dialogState = -3;
                switch (GameState.dialogType) {
                case 6:
                    applyAction(9, 1);
                    break;
                case 7:
                    applyAction(10, 1);
                    break;
                default:
                }
            }
        }
        GameLogic.drawPanel(-2048, x, y, w, h);
        // Text is drawn only while a message is running and no request or dismiss is pending.
        if (!GameState.messageRequested && !GameState.dismissRequested && GameState.messageTimer != 0) {
            if (GameState.messageText.length() != 0) {
                // The scroll position advances by frameStep on each call unless the message is
                // paused.
                if (!GameState.messagePaused) GameState.messageScroll = GameState.messageScroll + GameState.frameStep;
                TextUtil.drawTextBox(1024, GameState.messageText, 17, x + 8, y + 8, w - 16, 58878);
            }
            if (GameState.textBox != -1) {
                GameState.graphics.setColor(16777215);
                GameEngine.drawTextLines(GameState.textBoxX, GameState.textBoxY, GameState.textBoxFont, GameState.textScroll);
                boolean hasMoreLeft = GameState.textScroll > 0;
                // The lower arrow shows while textScroll is below textScrollLimit - 1, the last
                // position whose remaining text fits, and the upper arrow once textScroll is above
                // 0; neither is drawn while layoutBusy is set.
                boolean hasMoreRight = GameState.textScroll < GameState.textScrollLimit - 1;
                if (!GameState.layoutBusy) {
                    if (hasMoreRight) {
                        GameLogic.drawArrow(GameEngine.getArrowX(), GameState.textAreaY + GameState.textAreaHeight + (GameState.messageTimer != 0 ? -5 : 1), 3, 4, 3);
                    }
                    if (hasMoreLeft) {
                        GameLogic.drawArrow(GameEngine.getArrowX(), GameState.textAreaY - 3 - (GameState.messageTimer != 0 ? -5 : 1), 3, 4, 1);
                    }
                }
            }
        }
    }

    /**
     * Returns the label for string id index, adjusted by kind: for kind 0 an item whose state is 0
     * gets strings[76] followed by " #" and its number counted from 1, so id 4 shows as #5. For
     * kind 1 the result is null when the progress state is 2, and callers must accept that.
     */
    public static String formatLabel(int index, int kind, int id) {
        String text = GameState.strings[index % 65445];
        if (kind == 0) {
            if (TextUtil.getItemState(id, 1) == 0) text = GameState.strings[76] + " #" + (id + 1);
        } else if (kind == 1) {
            int done = GameUtil2.getProgressState(id, 1);
            // For kind 1 the text is formatted with done and total counts: countProgress(1) of 3
            // and countProgress(0) of 5 give "3/8".
            if (done == 2) return null;
            int next = GameUtil2.countProgress(1);
            int total = next + GameUtil2.countProgress(0);
            text = GameEngine.formatString(text, "" + next + "/" + total, 1);
        }
        return text;
    }

    /**
     * Negative values give 0 and values above max give max; the lower argument is not consulted.
     * Examples: -3 gives 0, 12 with max 10 gives 10.
     */
    public static int clampInt(int value, int lower, int max) {
        if (value < 0) return 0;
        if (value > max) return max;
        return value;
    }

    /**
     * Returns 0 for values at or below 0, while paused before the pause screen is drawn, and while
     * menu tab 1 or 2 is shown; otherwise value comes back unchanged.
     */
    public static int limitNonNegative(int value) {
        if (value <= 0) return 0;
        if (!GameState.pauseDrawn && GameState.pauseFlag) return 0;
        if (GameState.menuTab == 1 || GameState.menuTab == 2) return 0;
        return value;
    }

    /**
     * Clears the 128 by 160 screen to black, shows the waiting text with 0 to 3 trailing dots
     * while the game runs, and draws the title string strings[6].
     */
    public static void drawLoading() {
        GameState.graphics.setColor(0);
        GameState.graphics.fillRect(0, 0, 128, 160);
        TextUtil.fontHeight(1025);
        int y = 53 + (TextUtil.fontHeight(1025) >> 1);
        if (GameState.gameRunning) {
            // The low two bits of the tick pick the dot count, so calls with ticks 0, 1, 2, 3, 4
            // show 0, 1, 2, 3, 0 dots.
            int dots = GameState.loadingTick & 3;
            GameState.loadingTick++;
            String text = GameState.strings[24];
            // The width is always measured with three dots, so the text stays at the same x as
            // dots appear; x is 128 - waitW - 8 when that is positive, else 8.
            int waitW = GameEngine.stringWidth(1024, text) + 3 * GameEngine.stringWidth(1024, ".");
            for (int i = 0; i < dots; ++i) text = text + ".";
            GameState.graphics.setColor(16777215);
            TextUtil.drawTextBox(1024, text, 20, 128 - waitW - 8 > 0 ? 128 - waitW - 8 : 8, 140, 112, 16777215);
        }
        // Adding half the font height and then taking it away leaves by at 53 for any font; layout
        // 1 uses 80 instead.
        int by = y - (TextUtil.fontHeight(1025) >> 1);
        if (GameState.screenLayout == 1) by = 80;
        GameState.graphics.setColor(16777215);
        TextUtil.drawString(1025, GameState.strings[6], 64, by - (TextUtil.fontHeight(1025) >> 1), 17);
    }

    /**
     * Clears the camera path, target and timing, frees slots 0 to 99 through GameLogic and drops
     * the image in slot 24.
     */
    public static void resetCamera() {
        GameState.cameraPath = null;
        GameState.cameraTarget = -1;
        GameState.cameraStep = 0;
        GameState.cameraTime = 0;
        GameLogic.freeSlots(0, 99);
        GameState.images[24] = null;
    }

    /**
     * Reads record "nciDia": a dialog id as a four-byte int, a tone as a four-byte int, then two
     * one-byte flags, and hands them to GameEngine.restoreDialog. Returns false only when the
     * record is missing; a parse failure is swallowed and still returns true.
     */
    public static boolean loadConfig(int[] config) {
        byte[] raw = GameEngine.loadRecord("nciDia");
        if (raw == null) return false;
        try {
            GameState.currentReader = TextUtil.readerFor(raw);
            // Each inline read advances position first and only then checks limit; when
            // GameLogic.ensureAvailable cannot supply the bytes the value becomes -1. Bytes
            // combine big-endian: 00 00 01 02 gives 258. The first byte needs no mask because
            // shifting it by 24 pushes its sign bits out.
            GameState.dialogId = (GameState.currentReader.position += 4) > GameState.currentReader.limit && !GameLogic.ensureAvailable(GameState.currentReader, 4) ? -1
                    : GameState.currentReader.buffer[GameState.currentReader.position - 4] << 24 | (GameState.currentReader.buffer[GameState.currentReader.position - 3] & 0xFF) << 16
                    | (GameState.currentReader.buffer[GameState.currentReader.position - 2] & 0xFF) << 8 | GameState.currentReader.buffer[GameState.currentReader.position - 1] & 0xFF;
            int tone = (GameState.currentReader.position += 4) > GameState.currentReader.limit && !GameLogic.ensureAvailable(GameState.currentReader, 4) ? -1
                    : GameState.currentReader.buffer[GameState.currentReader.position - 4] << 24 | (GameState.currentReader.buffer[GameState.currentReader.position - 3] & 0xFF) << 16
                    | (GameState.currentReader.buffer[GameState.currentReader.position - 2] & 0xFF) << 8 | GameState.currentReader.buffer[GameState.currentReader.position - 1] & 0xFF;
            // A byte that cannot be read becomes -1, which counts as true for the flag.
            boolean repeat = (++GameState.currentReader.position > GameState.currentReader.limit && !GameLogic.ensureAvailable(GameState.currentReader, 1) ? (byte) -1 : GameState.currentReader.buffer[GameState.currentReader.position - 1]) != 0;
            GameEngine.restoreDialog(config, GameState.dialogId, tone, repeat, true, (++GameState.currentReader.position > GameState.currentReader.limit && !GameLogic.ensureAvailable(GameState.currentReader, 1) ? (byte) -1 : GameState.currentReader.buffer[GameState.currentReader.position - 1]) != 0);
            // The reader is closed and cleared only on success; on an exception currentReader
            // keeps the last reader.
            GameState.currentReader = closeReader(GameState.currentReader);
        } catch (Exception ex) {
        }
        return true;
    }

    /**
     * Returns the x of a 6-pixel-wide mark under the left or right portrait: the left margin plus
     * half of what the portrait width exceeds 6 by, mirrored for the right side. With margin 4 and
     * a 30-pixel portrait the left gives 4 + 12 = 16.
     */
    public static int computeOffset(boolean left) {
        int imgH = GameLogic.resolveImage(GameState.portraitIds[left ? 0 : 1], -1, 2);
        int offset = GameEngine.getLeftMargin() + (getSpriteWidth(imgH) - 6 >> 1);
        if (left) return offset;
        // The right side mirrors across the 128-pixel screen: an offset of 16 gives 106.
        return 128 - offset - 6;
    }

    /**
     * Sets the display mode and restarts its tick. Mode 0 forgets the background and drops image
     * 25. Mode 1 marks the background loaded and, for a table image (id -4096 or below), draws it
     * once into a new image in slot 25 and switches the background to that slot.
     */
    public static void setDisplayState(int mode) {
        GameState.displayMode = mode;
        GameState.displayTick = 0;
        switch (GameState.displayMode) {
        case 0:
            GameState.backgroundPending = -1;
            GameState.backgroundImage = -1;
            GameState.images[25] = null;
            break;
        case 1:
            GameState.backgroundLoaded = 1;
            // The table entry is -4096 - id, so -4100 selects entry 4; afterwards the background
            // id is 25, so a later call does not draw it again.
            if (GameState.backgroundImage <= -4096) {
                int w = lookupTableEntry(-4096 - GameState.backgroundImage);
                int h = TextUtil.tableImageHeight(-4096 - GameState.backgroundImage);
                GameUtil2.createImage(25, w, h);
                GameUtil2.bindGraphics(25);
                TextUtil.setClip(0, 0, w, h);
                TextUtil.drawTableImage(-4096 - GameState.backgroundImage, 0, 0);
                // Drawing into the image went through a graphics bound to slot 25, so screen
                // drawing is restored before returning.
                GameState.graphics = GameState.screenGraphics;
                GameState.backgroundImage = 25;
            }
            break;
        default:
        }
    }

    /**
     * Returns the offset of the frame record after the one at index, with record sizes by type 0,
     * 1, 2, 3 of 15, 14, 18 and 15 ints, the same spans parseScript reserves. An unknown type
     * returns index itself, so any loop over frames must stop on it.
     */
    public static int nextFrameIndex(int index) {
        switch (GameState.frames[index]) {
        case 0:
            return index + 15;
        case 1:
            return index + 14;
        case 2:
            return index + 18;
        case 3:
            return index + 15;
        default:
            return index;
        }
    }

    /**
     * Returns the slot that parseScript fills with the offset of the enclosing frame, or -1 for a
     * top-level frame, an unknown type or a negative index: slot 14 for types 0 and 3, 13 for type
     * 1 and 16 for type 2.
     */
    public static int frameKind(int index) {
        if (index < 0) return -1;
        switch (GameState.frames[index]) {
        case 0:
            return GameState.frames[index + 14];
        case 1:
            return GameState.frames[index + 13];
        case 2:
            return GameState.frames[index + 16];
        case 3:
            return GameState.frames[index + 14];
        default:
            return -1;
        }
    }

    /**
     * Reads one scene from script starting at start and returns the position just after its
     * terminator. Only the opcode -16777196 is acted on: its six header values set the scene, then
     * separate scans gather the hotspot block, the exits and the counts of frames, links,
     * triggers, paths and moves, arrays are allocated, and a last scan fills the frame table with
     * parent offsets. Afterwards the cursor and per-scene state are reset and the trig tables are
     * built if absent.
     */
    public static int parseScript(int[] script, int start) {
        int end = start;
        do {
            // The do-while begins comparing at start + 1, so a terminator at start itself is not
            // taken as the end.
            end++;
        } while (script[end] != -16777195);
        for (int i = start; i < end; i++) {
            switch (script[i]) {
            case -16777196:
                {
                    // i now points at the first header value; the final fill scan also starts
                    // here.
                    i++;
                    GameState.sceneBackground = script[i];
                    GameState.sceneMusic = script[i + 1];
                    GameState.sceneStartX = script[i + 2];
                    GameState.sceneStartY = script[i + 3];
                    GameState.sceneDirection = script[i + 4];
                    GameState.sceneFlags = script[i + 5];
                    GameState.activeHotspot = -1;
                    GameState.hotspotCount = 0;
                    int rootIdx = 0;
                    int endIdx = 0;
                    // hotspotData is copied from just after the -16777210 marker to just before
                    // -16777209, and hotspotCount counts the -16777212 markers met before the scan
                    // stops at -16777209 or -16777189.
                    for (int k = start; k < end; ++k) {
                        if (script[k] == -16777210) rootIdx = k + 1;
                        if (script[k] == -16777212) ++GameState.hotspotCount;
                        if (script[k] == -16777209) {
                            endIdx = k - 1;
                            break;
                        }
                        if (script[k] == -16777189) break;
                    }
                    GameState.hotspotData = new int[endIdx - rootIdx + 1];
                    System.arraycopy(script, rootIdx, GameState.hotspotData, 0, endIdx - rootIdx + 1);
                    GameState.hotspotIndex = new int[2 * GameState.hotspotCount];
                    int slot = 0;
                    // hotspotIndex holds a pair per hotspot: the marker's offset inside
                    // hotspotData and a 0.
                    for (int ofs = 0; ofs < endIdx - rootIdx; ++ofs) {
                        if (GameState.hotspotData[ofs] == -16777212) {
                            GameState.hotspotIndex[slot] = ofs;
                            GameState.hotspotIndex[slot + 1] = 0;
                            slot += 2;
                        }
                    }
                    // An exit block is -16777184, a count, then four ints per exit; a count of 2
                    // copies eight ints. The scan ends at the first frame marker -16777194.
                    for (int k = start; k < end; ++k) {
                        if (script[k] == -16777184) {
                            k++;
                            GameState.exitCount = script[k];
                            k++;
                            GameState.exits = new int[4 * GameState.exitCount];
                            for (int m = 0; m < 4 * GameState.exitCount; m += 4) {
                                System.arraycopy(script, k, GameState.exits, m, 4);
                                k += 4;
                            }
                        }
                        if (script[k] == -16777194) break;
                    }
                    GameState.frameCount = 0;
                    GameState.linkCount = 0;
                    GameState.triggerCount = 0;
                    GameState.pathCount = 0;
                    GameState.moveCount = 0;
                    int frameSpan = 0;
                    // Counts each record type and sums frame sizes by type so the arrays can be
                    // allocated before the fill scan; counting stops at the terminator or at
                    // -16777186.
                    for (int k = start; k < end; ++k) {
                        if (script[k] == -16777194) {
                            ++GameState.frameCount;
                            ++k;
                            switch (script[k]) {
                            case 0:
                                frameSpan += 15;
                                break;
                            case 1:
                                frameSpan += 14;
                                break;
                            case 2:
                                frameSpan += 18;
                                break;
                            case 3:
                                frameSpan += 15;
                                break;
                            default:
                            }
                        } else if (script[k] == -16777182) {
                            ++GameState.linkCount;
                        } else if (script[k] == -16777181) {
                            ++GameState.triggerCount;
                        } else if (script[k] == -16777178) {
                            ++GameState.pathCount;
                        } else if (script[k] == -16777177) {
                            ++GameState.moveCount;
                        }
                        if (script[k] == -16777195 || script[k] == -16777186) break;
                    }
                    if (GameState.linkCount > 0) GameState.links = new int[2 * GameState.linkCount];
                    if (GameState.triggerCount > 0) GameState.triggers = new int[2 * GameState.triggerCount];
                    if (GameState.pathCount > 0) GameState.paths = new int[3 * GameState.pathCount];
                    if (GameState.moveCount > 0) GameState.moves = new int[5 * GameState.moveCount];
                    GameState.frames = new int[frameSpan * GameState.frameCount];
                    int outIdx = 0;
                    int stackDepth = 0;
                    int[] stack = { -1, -1, -1 };
                    // The counters are zeroed again and reused as write positions during the fill
                    // scan, ending equal to the counts found above.
                    GameState.linkCount = 0;
                    GameState.triggerCount = 0;
                    GameState.pathCount = 0;
                    GameState.moveCount = 0;
                    // Each frame marker copies the frame, starting with its type, into frames and
                    // appends the offset of the enclosing frame from the stack; -16777193 closes
                    // the current frame. Link, trigger, path and move records are stored with the
                    // offset of the currently open frame as their owner in the first slot.
                    for (int k = i; k < end; ++k) {
                        if (script[k] == -16777194) {
                            ++k;
                            GameState.frames[outIdx] = script[k];
                            switch (script[k]) {
                            case 0:
                                // Copying starts at the type value itself, so frames[outIdx] holds
                                // the type and field n of the record sits at outIdx + n.
                                System.arraycopy(script, k, GameState.frames, outIdx, 14);
                                GameState.frames[outIdx + 14] = stackDepth > 0 ? stack[stackDepth - 1] : -1;
                                break;
                            case 1:
                                System.arraycopy(script, k, GameState.frames, outIdx, 13);
                                GameState.frames[outIdx + 13] = stackDepth > 0 ? stack[stackDepth - 1] : -1;
                                break;
                            case 2:
                                System.arraycopy(script, k, GameState.frames, outIdx, 16);
                                GameState.frames[outIdx + 16] = stackDepth > 0 ? stack[stackDepth - 1] : -1;
                                GameState.frames[outIdx + 17] = 0;
                                break;
                            case 3:
                                System.arraycopy(script, k, GameState.frames, outIdx, 14);
                                GameState.frames[outIdx + 14] = stackDepth > 0 ? stack[stackDepth - 1] : -1;
                                break;
                            default:
                            }
                            // The stack holds offsets of open frames; the top entry becomes the
                            // parent of frames read next and the owner of the records that follow.
                            stack[stackDepth] = outIdx;
                            int imgRef;
                            // A width (field 3) or height (field 4) of -1 is taken from the image
                            // in field 12: table images (-4096 and below) use the image table,
                            // others the sprite's size.
                            if ((imgRef = GameState.frames[outIdx + 12]) != -1 && GameState.frames[outIdx + 3] == -1) {
                                if (imgRef <= -4096) {
                                    GameState.frames[outIdx + 3] = lookupTableEntry(-4096 - imgRef);
                                } else {
                                    GameState.frames[outIdx + 3] = getSpriteWidth(imgRef);
                                }
                            }
                            if (imgRef != -1 && GameState.frames[outIdx + 4] == -1) {
                                if (imgRef <= -4096) {
                                    GameState.frames[outIdx + 4] = TextUtil.tableImageHeight(-4096 - imgRef);
                                } else {
                                    GameState.frames[outIdx + 4] = TextUtil.getSpriteHeight(imgRef);
                                }
                            }
                            ++stackDepth;
                            k += 12;
                            outIdx = nextFrameIndex(outIdx);
                        } else if (script[k] == -16777182) {
                            // Each link is stored as the owning frame's offset followed by the
                            // value after the marker; triggers use the same two-int layout, paths
                            // add a second value and moves four.
                            GameState.links[(GameState.linkCount << 1) + 1] = script[k + 1];
                            GameState.links[GameState.linkCount << 1] = stack[stackDepth - 1];
                            ++GameState.linkCount;
                        } else if (script[k] == -16777181) {
                            GameState.triggers[(GameState.triggerCount << 1) + 1] = script[k + 1];
                            GameState.triggers[GameState.triggerCount << 1] = stack[stackDepth - 1];
                            ++GameState.triggerCount;
                        } else if (script[k] == -16777178) {
                            GameState.paths[GameState.pathCount * 3 + 1] = script[k + 1];
                            GameState.paths[GameState.pathCount * 3 + 2] = script[k + 2];
                            GameState.paths[GameState.pathCount * 3] = stack[stackDepth - 1];
                            ++GameState.pathCount;
                        } else if (script[k] == -16777177) {
                            GameState.moves[GameState.moveCount * 5 + 1] = script[k + 1];
                            GameState.moves[GameState.moveCount * 5 + 2] = script[k + 2];
                            GameState.moves[GameState.moveCount * 5 + 3] = script[k + 3];
                            GameState.moves[GameState.moveCount * 5 + 4] = script[k + 4];
                            GameState.moves[GameState.moveCount * 5] = stack[stackDepth - 1];
                            ++GameState.moveCount;
                        } else if (script[k] == -16777193) {
                            // Closing clears the top entry and never lets the depth drop below
                            // zero.
                            if (stackDepth > 0) stack[stackDepth - 1] = -1;
                            --stackDepth;
                            if (stackDepth < 0) stackDepth = 0;
                        }
                    }
                    break;
                }
            default:
            }
        }
        // Scene state reset follows parsing, so it runs even when the range held no scene opcode.
        setDisplayState(0);
        GameState.sceneEnded = false;
        GameState.cursorX = 64;
        GameState.cursorY = 80;
        GameState.cursorVisible = true;
        GameState.cursorMoving = false;
        GameState.cursorHolding = false;
        GameState.hoverObject = -1;
        GameState.hoverExit = -1;
        GameState.heldItem = -1;
        GameState.targetObject = -1;
        GameState.targetExit = -1;
        GameState.pendingAction = -1;
        GameState.pendingTarget = -1;
        GameState.cutsceneActive = false;
        GameState.sceneTick = 0;
        GameState.inputEnabled = true;
        GameState.lastObject = -1;
        GameState.lastExit = -1;
        GameState.sceneChanged = false;
        GameState.viewHeight = 160;
        GameState.sceneBuffer = new int[600];
        GameUtil2.resetAnimation();
        GameEngine.initScene();
        // The tables are built on the first call only and reused by every later scene.
        if (GameState.sinTable == null) {
            GameState.sinTable = new int[360];
            GameState.cosTable = new int[360];
            // cosine by recurrence in 2.30 fixed point, stored as 16.16
            long u0 = 1073741824L;
            long u1 = 1073578287L;
            GameState.cosTable[0] = (int) (u0 >> 14);
            GameState.cosTable[1] = (int) (u1 >> 14);
            for (int deg = 2; deg < 90; ++deg) {
                // Each step is the previous value times the constant, shifted back by 30 bits,
                // minus the value before it, keeping 30 fraction bits; the shift by 14 stores
                // 16.16, so cos 0 is 1073741824 >> 14 = 65536.
                long acc = (u1 * 2147156574L >> 30) - u0;
                GameState.cosTable[deg] = (int) (acc >> 14);
                u0 = u1;
                u1 = acc;
            }
            GameState.cosTable[90] = 0;
            // Uses cos(90 + d) = -cos(90 - d) to fill 91 to 179 from the first quadrant.
            for (int deg = 89; deg > 0; --deg) GameState.cosTable[deg + 90] = -GameState.cosTable[90 - deg];
            GameState.cosTable[180] = -65536;
            // Uses cos(180 + d) = cos(180 - d) to fill 181 to 359.
            for (int deg = 179; deg > 0; --deg) GameState.cosTable[deg + 180] = GameState.cosTable[180 - deg];
            // sin(d) equals cos(d + 270) taken modulo 360, so sin 90 reads cos 0 = 65536.
            for (int deg = 359; deg >= 0; --deg) GameState.sinTable[deg] = GameState.cosTable[(deg + 270) % 360];
        }
        // Returns the position after the terminator, where the next scene or section begins.
        return end + 1;
    }

    /**
     * Handles one set of menu keys, at most once until keyHandled is cleared outside this class.
     * Selections 0 to 2 are tabs, 3 and 6 are special entries and 9 and above are inventory
     * positions offset by 9. The tab bar (menuTab -1) cycles through enabled tabs, tab 0 walks
     * items, tabs 1 and 2 jump to each other, and with no open menu key 44 opens the first enabled
     * tab.
     */
    public static void handleKeyInput(int keys) {
        int moveN = 131076;
        int moveP = 131078;
        // Once keyHandled is set, later calls do nothing, so a held key is not acted on twice.
        if (!GameState.keyHandled) {
            int prev = GameState.menuSelection;
            // With the menu open, key 131099 confirms the current selection; a selection from 9 to
            // 499 also marks an item as chosen.
            if (GameState.menuOpen && GameUtil2.isKey(keys, 131099)) {
                GameState.menuConfirmed = true;
                GameState.keyHandled = true;
                if (9 <= GameState.menuSelection && GameState.menuSelection <= 499) GameState.itemSelected = true;
                return;
            }
            // Key 43 jumps straight to entry 3 and confirms it.
            if (GameUtil2.isKey(keys, 43)) {
                GameState.menuConfirmed = true;
                GameState.menuSelection = 3;
                GameState.menuOpen = true;
                GameState.keyHandled = true;
            }
            if (!GameState.keyHandled && GameState.menuOpen && GameState.menuSelection != 6) {
                switch (GameState.menuTab) {
                case -1:
                    if (GameUtil2.isKey(keys, 44)) {
                        GameState.menuSelection = -1;
                        GameState.menuOpen = false;
                        break;
                    }
                    if (GameUtil2.isKey(keys, moveN)) {
                        // Moving back from tab 0 wraps to 2 and moving forward from 2 wraps to 0;
                        // findEnabledTab then searches from there in the direction given by its
                        // flag, false for back and true for forward.
                        GameState.menuSelection = GameUtil2.findEnabledTab(GameState.menuSelection == 0 ? 2 : GameState.menuSelection - 1, false);
                        break;
                    }
                    if (GameUtil2.isKey(keys, moveP)) {
                        GameState.menuSelection = GameUtil2.findEnabledTab(GameState.menuSelection == 2 ? 0 : GameState.menuSelection + 1, true);
                    }
                    break;
                case 0:
                    {
                        int typed = getInventoryCount(1);
                        int total = typed + getInventoryCount(0);
                        // While an item is dragged, typed is forced to 0 so item navigation keys
                        // are ignored.
                        if (GameState.draggedItem != -1) typed = 0;
                        if (GameUtil2.isKey(keys, 44)) {
                            GameState.menuSelection = 0;
                            GameState.menuConfirmed = true;
                            break;
                        }
                        if (GameUtil2.isKey(keys, moveN) && typed > 0) {
                            if (GameState.menuSelection == 0) {
                                // Item positions are stored plus 9. Moving back from entry 0
                                // selects the last item before total; when no earlier item exists
                                // the search restarts from total, so navigation wraps around.
                                GameState.menuSelection = 9 + GameLogic.findPrevious(total, 1);
                                break;
                            }
                            if ((GameState.menuSelection = GameLogic.findPrevious(GameState.menuSelection - 9, 1)) == -1) {
                                GameState.menuSelection = GameLogic.findPrevious(total, 1);
                            }
                            GameState.menuSelection += 9;
                            break;
                        }
                        if (GameUtil2.isKey(keys, moveP) && typed > 0) {
                            if (GameState.menuSelection == 0) {
                                GameState.menuSelection = 9 + TextUtil.findNext(-1, 1);
                                break;
                            }
                            if ((GameState.menuSelection = TextUtil.findNext(GameState.menuSelection - 9, 1)) == -1) {
                                GameState.menuSelection = TextUtil.findNext(-1, 1);
                            }
                            GameState.menuSelection += 9;
                        }
                        break;
                    }
                case 1:
                    if (GameUtil2.isKey(keys, 44)) {
                        GameState.menuConfirmed = true;
                        break;
                    }
                    // Either move key switches from tab 1 to tab 2, but only when findEnabledTab
                    // confirms tab 2 is enabled.
                    if (!GameUtil2.isKey(keys, moveN) && !GameUtil2.isKey(keys, moveP) || 2 != GameUtil2.findEnabledTab(2, true)) {
                        break;
                    }
                    GameState.menuSelection = 2;
                    GameState.menuConfirmed = true;
                    break;
                case 2:
                    if (GameUtil2.isKey(keys, 44)) {
                        GameState.menuConfirmed = true;
                        break;
                    }
                    if (!GameUtil2.isKey(keys, moveN) && !GameUtil2.isKey(keys, moveP) || 1 != GameUtil2.findEnabledTab(1, false)) {
                        break;
                    }
                    GameState.menuSelection = 1;
                    GameState.menuConfirmed = true;
                    break;
                default:
                    break;
                }
                GameState.keyHandled = true;
            } else if (!GameState.keyHandled && GameUtil2.isKey(keys, 44)) {
                // When no tab is enabled, menuSelection becomes -1 and the menu stays closed, but
                // the key is still consumed.
                if ((GameState.menuSelection = GameUtil2.findEnabledTab(0, true)) != -1) GameState.menuOpen = true;
                GameState.keyHandled = true;
                if (prev == 6) GameState.menuConfirmed = true;
            }
            // Moving from entry 6 to 3 is undone and the menu kept open. Any other change with
            // nothing dragged either selects the new item from field 0 of its inventory record or,
            // when leaving 6 or an item, refreshes the item info.
            if (prev != GameState.menuSelection) {
                if (prev == 6 && GameState.menuSelection == 3) {
                    GameState.menuSelection = prev;
                    GameState.menuOpen = true;
                }
                if (prev != GameState.menuSelection && GameState.draggedItem == -1) {
                    if (GameState.menuSelection >= 9) GameUtil2.selectItem(getInventoryValue(GameState.menuSelection - 9, 0), false);
                    else if (prev == 6 || prev >= 9) GameLogic.updateItemInfo();
                }
            }
            // While an item is dragged the info is refreshed on every handled call, whether or not
            // the selection changed.
            if (GameState.draggedItem != -1) GameLogic.updateItemInfo();
        }
    }

    /**
     * Drops any dragged item and returns to the tab bar; with defaults the selection is also
     * cleared and the menu closed.
     */
    public static void resetMenu(boolean defaults) {
        GameState.draggedItem = -1;
        GameState.menuTab = -1;
        if (defaults) {
            GameState.menuSelection = -1;
            GameState.menuOpen = false;
        }
        // Slots 0 to 499 are cleared on every reset, including the range that item selections from
        // 9 to 499 fall in.
        GameLogic.clearSlots(0, 499);
    }

    /**
     * Draws the box describing the inspected object: a header tab, description lines, the item's
     * icon on a framed background and detail lines, which scroll inside a clipped area when they
     * do not fit. Nothing is drawn while an item is dragged, when no object is inspected, or when
     * GameLogic reports pending entries.
     */
    public static void drawMenuOverlay() {
        if (GameState.draggedItem != -1 || GameState.inspectedObject == -1) return;
        // Shift binds looser than minus, so centerY is (160 - bottomBarHeight) >> 1.
        int centerY = 160 - GameState.bottomBarHeight >> 1;
        String header = GameState.strings[(GameState.inspectingItem ? 67 : 68) % 65445];
        int hdrSpacing = TextUtil.headerHeight(1024);
        int hdrWidth = GameLogic.measureText(1024, header);
        int boxWidth = 104;
        int boxHeight = 80;
        int iconItem = getInventoryValue(GameLogic.findInventoryIndex(GameState.inspectedObject), 4);
        int lineH = TextUtil.fontHeight(1024);
        int gap = lineH;
        int descH = lineH * GameState.descriptionLines.length;
        int iconH = iconItem != -1 ? TextUtil.getSpriteHeight(iconItem) : 0;
        int detailH = lineH * GameState.detailLines.length;
        int topPart = descH + iconH + (lineH << 1);
        int fullH = topPart + detailH + (lineH << 1);
        // Example: 12-pixel lines, two description lines, a 16-pixel icon and three detail lines
        // give topPart 64 and fullH 124; that exceeds 80, so the gap shrinks to 3 and fullH
        // becomes 88.
        if (fullH > 80) {
            gap = lineH >> 2;
            topPart = descH + iconH + (gap << 1);
            fullH = topPart + detailH + (gap << 1);
        }
        // The box grows one line at a time, at most three times, while content is taller; for
        // fullH 88 it grows once, to 92.
        for (int i = 0; i < 3; i++) {
            if (fullH > boxHeight) boxHeight += lineH;
        }
        // If the box would start above the screen, it shrinks by the overshoot: centerY 70, height
        // 140 and a 12-pixel header give -12, so the height becomes 128.
        int overflow = centerY - (boxHeight >> 1) - hdrSpacing;
        if (overflow < 0) boxHeight += overflow;
        if (fullH > boxHeight) boxWidth += 10;
        // The header tab is sized as in drawMenuEntry: under 120 the box fits the header plus 8,
        // otherwise both span at least 128.
        if (hdrWidth > boxWidth - 8) {
            if (hdrWidth < 120) {
                hdrWidth = (boxWidth = hdrWidth + 8) - 8;
            } else {
                if (boxWidth < 128) boxWidth = 128;
                hdrWidth = boxWidth;
            }
        }
        // Sizes are computed first, but nothing is drawn while GameLogic reports pending entries
        // in 0 to 400.
        if (GameLogic.countPending(0, 400, 1) > 0) return;
        int left = 64 - (boxWidth >> 1);
        int top = centerY - (boxHeight >> 1) - hdrSpacing;
        int frameH = boxHeight + hdrSpacing;
        if (top < 0) top = 0;
        drawScrollPanel(-2048, left, top, boxWidth, frameH, hdrWidth, hdrSpacing);
        int midLeft = top + hdrSpacing;
        int innerH = frameH - hdrSpacing;
        TextUtil.drawTextBox(1024, header, 17, left + boxWidth - hdrWidth + 4, midLeft - TextUtil.fontHeight(1024), hdrWidth - 8, 58878);
        // Content that fits is centred vertically in the space under the header; otherwise it
        // starts at the top and the first gap is halved.
        if (fullH <= innerH) {
            midLeft += innerH - fullH >> 1;
        }
        int center = left + (boxWidth >> 1);
        int lineY = midLeft + (gap >> (fullH <= innerH ? 0 : 1));
        GameState.graphics.setColor(16777215);
        for (int i = 0; i < GameState.descriptionLines.length; ++i) {
            TextUtil.drawString(1024, GameState.descriptionLines[i], center, lineY, 17);
            lineY += lineH;
        }
        int iconY = lineY + gap;
        if (iconItem != -1) {
            int ky = iconY + (iconH - 17 >> 1);
            int kx = center - 8;
            TextUtil.drawBox(13, 13, kx, ky, 17, false);
            drawSprite(iconItem, center, iconY, 17, 0);
        }
        int detailY = iconY + (iconH + gap);
        // When the content overflows, the detail lines move 4 pixels left and a scroll bar is
        // drawn beside the longest label; the thumb sits at detailScroll * barH / detailScrollMax
        // below the bar's top.
        if (fullH > innerH) {
            center -= 4;
            int longestLabel = 0;
            for (int i = 0; i < GameState.detailLines.length; ++i) {
                int labelW = GameEngine.stringWidth(1024, GameState.detailLines[i]);
                if (labelW > longestLabel) longestLabel = labelW;
            }
            int barX = center + (longestLabel + 4 + 4 >> 1);
            int barTop = detailY + gap;
            int barH = innerH - topPart - (gap << 2);
            int viewH = barH + (gap << 1);
            // detailScrollMax is how far the details extend below the visible part, the upper
            // bound for detailScroll.
            GameState.detailScrollMax = detailH - viewH;
            GameEngine.drawScrollBar(15, barX, barTop, 2, barH, 0);
            TextUtil.resetClip();
            // Clipping is reset first so the thumb can draw outside the box, then narrowed to the
            // detail view for the lines below.
            drawSprite(6, barX + 1, barTop + GameState.detailScroll * barH / GameState.detailScrollMax, 3, 0);
            if (GameState.detailScrollState == 0) GameState.detailScrollState = 1;
            TextUtil.setClip(left, detailY, boxWidth, viewH);
        }
        GameState.graphics.setColor(16777215);
        for (int i = 0; i < GameState.detailLines.length; ++i) {
            // Every line is lifted by detailScroll and the clip hides what falls outside the view.
            TextUtil.drawString(1024, GameState.detailLines[i], center, detailY - GameState.detailScroll, 17);
            detailY += lineH;
        }
        TextUtil.resetClip();
    }

    /**
     * Reads record "nciInv": a four-byte count, then count values into the existing inventory
     * array in five-value records whose first two values are single signed bytes and last three
     * four-byte ints. A value that cannot be read becomes -1; the array is not resized, so it must
     * hold count entries, and any failure is swallowed.
     */
    public static void loadInventory() {
        byte[] raw = GameEngine.loadRecord("nciInv");
        if (raw == null) return;
        try {
            GameState.currentReader = TextUtil.readerFor(raw);
            int count = (GameState.currentReader.position += 4) > GameState.currentReader.limit && !GameLogic.ensureAvailable(GameState.currentReader, 4) ? -1
                    : GameState.currentReader.buffer[GameState.currentReader.position - 4] << 24 | (GameState.currentReader.buffer[GameState.currentReader.position - 3] & 0xFF) << 16
                    | (GameState.currentReader.buffer[GameState.currentReader.position - 2] & 0xFF) << 8 | GameState.currentReader.buffer[GameState.currentReader.position - 1] & 0xFF;
            for (int i = 0; i < count; ++i) {
                // i % 5 of 0 or 1 reads one byte and 2 to 4 read four, so the eleventh value (i
                // 10) is again a byte.
                GameState.inventory[i] = i % 5 <= 1
                        ? (++GameState.currentReader.position > GameState.currentReader.limit && !GameLogic.ensureAvailable(GameState.currentReader, 1) ? -1 : (int) GameState.currentReader.buffer[GameState.currentReader.position - 1])
                        : ((GameState.currentReader.position += 4) > GameState.currentReader.limit && !GameLogic.ensureAvailable(GameState.currentReader, 4) ? -1
                                : GameState.currentReader.buffer[GameState.currentReader.position - 4] << 24 | (GameState.currentReader.buffer[GameState.currentReader.position - 3] & 0xFF) << 16
                                | (GameState.currentReader.buffer[GameState.currentReader.position - 2] & 0xFF) << 8 | GameState.currentReader.buffer[GameState.currentReader.position - 1] & 0xFF);
            }
            GameState.currentReader = closeReader(GameState.currentReader);
        } catch (Exception ex) {
        }
    }

    /**
     * Counts inventory records of five values that satisfy function, as decided by
     * GameLogic.countEntries.
     */
    public static int getInventoryCount(int function) {
        return GameLogic.countEntries(GameState.inventory, 5, function);
    }

    /**
     * With flag 1 the item is selected first and the change refused (false) when bit 5 of its
     * record's second value is set, so 0x20 there blocks it; otherwise the entry is updated with
     * hide true for flag 1 and false for other flags.
     */
    public static boolean setInventoryFlag(int value, int flag) {
        boolean hide = false;
        if (flag == 1) {
            GameUtil2.selectItem(value, true);
            // The record is found by value, and its second value, at offset 1 of five, holds the
            // bit tested.
            if ((GameState.inventory[GameLogic.indexOfEntry(GameState.inventory, 5, value) * 5 + 1] >> 5 & 1) != 0) {
                return false;
            }
            hide = true;
        }
        return GameUtil2.setEntry(GameState.inventory, 5, value, flag, hide);
    }

    /**
     * Records are five values wide, so field 2 of item 3 is inventory[17].
     */
    public static int getInventoryValue(int item, int field) {
        return GameState.inventory[item * 5 + field];
    }

    /**
     * Outside a cutscene posts event -16777156 for id and refreshes chapterMatches, returning
     * true; during a cutscene nothing is posted and false comes back.
     */
    public static boolean pollInput(int id) {
        if (!GameState.cutsceneActive) {
            GameEngine.postEvent(-16777156, id);
            // The chapter sits in the upper 16 bits of chapterInfo, so 0x00030007 matches chapter
            // 3.
            GameState.chapterMatches = GameState.currentChapter == GameState.chapterInfo >> 16;
            return true;
        }
        return false;
    }

    /**
     * Writes record "nciInt": save slot and chapter as single bytes, the hints flag, an id and
     * state byte for each of the two portraits, then, for each -16777164 marker found in
     * scriptVars, the int after it. Byte writes keep only the low eight bits of each value.
     */
    public static void saveInventory() {
        if (GameState.inventory == null) return;
        try {
            GameState.byteOut = new ByteArrayOutputStream();
            GameState.dataOut = new DataOutputStream(GameState.byteOut);
            GameState.dataOut.writeByte((byte) GameState.saveSlot);
            GameState.dataOut.writeByte((byte) GameState.currentChapter);
            GameState.dataOut.writeBoolean(GameState.hintsEnabled);
            for (int i = 0; i <= 1; ++i) {
                GameState.dataOut.writeByte((byte) GameState.portraitIds[i]);
                GameState.dataOut.writeByte((byte) GameState.portraitStates[i]);
            }
            // Every position is tested as a possible marker, including positions holding values.
            for (int i = 0; i < GameState.scriptVars.length; ++i) {
                if (GameState.scriptVars[i] == -16777164) {
                    GameState.dataOut.writeInt(GameState.scriptVars[i + 1]);
                }
            }
        } catch (Exception ex) {
        }
        // The bytes are taken after the try, so if a write throws, whatever was written before it
        // is still saved.
        byte[] data = GameState.byteOut.toByteArray();
        GameState.byteOut = null;
        GameState.dataOut = null;
        GameEngine.saveRecord("nciInt", data);
    }

    /**
     * Reads record "nciEvi": a four-byte count, then three-value records whose first two values
     * are single bytes and third a four-byte int. The events array is reallocated only when its
     * length differs from count, and failures are swallowed.
     */
    public static void loadEvents() {
        byte[] raw = GameEngine.loadRecord("nciEvi");
        if (raw == null) return;
        try {
            GameState.currentReader = TextUtil.readerFor(raw);
            int count = (GameState.currentReader.position += 4) > GameState.currentReader.limit && !GameLogic.ensureAvailable(GameState.currentReader, 4) ? -1
                    : GameState.currentReader.buffer[GameState.currentReader.position - 4] << 24 | (GameState.currentReader.buffer[GameState.currentReader.position - 3] & 0xFF) << 16
                    | (GameState.currentReader.buffer[GameState.currentReader.position - 2] & 0xFF) << 8 | GameState.currentReader.buffer[GameState.currentReader.position - 1] & 0xFF;
            // events must already exist before this call, since its length is read.
            if (GameState.events.length != count) {
                GameState.events = null;
                GameState.events = new int[count];
            }
            for (int i = 0; i < count; ++i) {
                // i % 3 of 2 reads four bytes and the other positions one, so the values run byte,
                // byte, int for each record.
                GameState.events[i] = i % 3 == 2
                        ? ((GameState.currentReader.position += 4) > GameState.currentReader.limit && !GameLogic.ensureAvailable(GameState.currentReader, 4) ? -1
                                : GameState.currentReader.buffer[GameState.currentReader.position - 4] << 24 | (GameState.currentReader.buffer[GameState.currentReader.position - 3] & 0xFF) << 16
                                | (GameState.currentReader.buffer[GameState.currentReader.position - 2] & 0xFF) << 8 | GameState.currentReader.buffer[GameState.currentReader.position - 1] & 0xFF)
                        : (++GameState.currentReader.position > GameState.currentReader.limit && !GameLogic.ensureAvailable(GameState.currentReader, 1) ? -1 : (int) GameState.currentReader.buffer[GameState.currentReader.position - 1]);
            }
            GameState.currentReader = closeReader(GameState.currentReader);
        } catch (Exception ex) {
        }
    }

    /**
     * Starts event mode by marking it active, resetting its tick and setting the three-value entry
     * for mode. When that succeeds, pending work is drained completely and the event script is
     * triggered; the result of setEntry is returned either way.
     */
    public static boolean startEvent(int mode, int soft, boolean override) {
        GameState.eventActive = true;
        GameState.eventTick = 0;
        boolean result = GameUtil2.setEntry(GameState.events, 3, mode, 1, true);
        if (result) {
            // processPending is called until it reports false, so all queued work runs before the
            // script starts.
            while (GameUtil2.processPending()) {
            }
            GameUtil2.triggerEvent(GameState.eventScript);
        }
        return result;
    }

    /**
     * Writes record "nciObj": a four-byte count followed by every object value as a four-byte int;
     * nothing is saved when objects is null.
     */
    public static void saveObjects() {
        if (GameState.objects == null) return;
        int count = GameState.objects.length;
        try {
            GameState.byteOut = new ByteArrayOutputStream();
            GameState.dataOut = new DataOutputStream(GameState.byteOut);
            GameState.dataOut.writeInt(count);
            for (int i = 0; i < count; ++i) {
                GameState.dataOut.writeInt(GameState.objects[i]);
            }
        } catch (Exception ex) {
        }
        byte[] data = GameState.byteOut.toByteArray();
        GameState.byteOut = null;
        GameState.dataOut = null;
        GameEngine.saveRecord("nciObj", data);
    }

    /**
     * Sets the object entry for mode to soft; only when that succeeds and an object script is set
     * does it drain pending work and run the script. The setEntry result is returned in every
     * case.
     */
    public static boolean playObject(int mode, int soft) {
        boolean result = GameUtil2.setEntry(GameState.objects, GameState.objectStride, mode, soft, true);
        if (!result || GameState.objectScript == -1) return result;
        while (GameUtil2.processPending()) {
        }
        GameEngine.runScript(GameState.objectScript);
        return result;
    }

    /**
     * Draws a panel as a tab of tabHeight above a frame. A positive tabWidth puts the tab at the
     * right edge, a negative one at the left, and 0 gives a tab with no width.
     */
    public static void drawScrollPanel(int id, int left, int top, int width, int height, int tabWidth, int tabHeight) {
        // A tab leaving less than 4 pixels of the panel beside it spans the full width with its
        // side kept: width 100 and tab 98 give 100.
        if (tabWidth != 0 && width - TextUtil.absValue(tabWidth) < 4) tabWidth = (tabWidth > 0) ? width : -width;
        drawButton(-2048, left + ((tabWidth > 0) ? width - tabWidth : 0), top, TextUtil.absValue(tabWidth), tabHeight);
        GameLogic.drawFrame(-2048, left, top + tabHeight, width, height - tabHeight, false, false, tabWidth);
    }

    /**
     * Outlines the area in white, then fills inside it with one colour for state -2046 and another
     * for every other state.
     */
    public static void drawButton(int state, int x, int y, int w, int h) {
        GameState.graphics.setColor(16777215);
        GameState.graphics.drawRect(x, y, w - 1, h);
        GameState.graphics.setColor(state == -2046 ? 8958209 : 138066);
        GameState.graphics.fillRect(x + 1, y + 1, w - 2, h);
    }

    /**
     * All four edges count as inside: a rectangle at x 10 with width 20 contains x 10 and x 30 but
     * not 31.
     */
    public static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        if (px >= rx && px <= rx + rw && py >= ry && py <= ry + rh) return true;
        return false;
    }

    /**
     * Appends blocks from tbl to imageTable. Each block runs up to and including a -16776957
     * value, and for each one a pair is added to imageIndex: the block's second value and the
     * offset where the block begins in imageTable. Blocks are read until the value after one is
     * -16776959; the position after that value is returned.
     */
    public static int parseTable(int[] tbl, int pos) {
        // pos enters on the section's opening value, which is skipped.
        pos += 1;
        do {
            int idx = pos;
            int i = idx;
            while (tbl[i] != -16776957) {
                ++i;
            }
            int size = i - idx + 1;
            // The first block ever read creates the tables; later blocks, including those from
            // later calls, are appended because imageTable is then non-null.
            if (GameState.imageTable == null) {
                GameState.imageIndexSize = 0;
                GameState.imageTableSize = 0;
                GameState.imageTable = new int[size];
                System.arraycopy(tbl, idx, GameState.imageTable, 0, size);
                GameState.imageIndex = new int[2];
                GameState.imageIndex[0] = GameState.imageTable[1];
                GameState.imageIndex[1] = 0;
            } else {
                // Growing copies both arrays into new ones one block larger, so each append costs
                // time proportional to the table's current size.
                int oldUsed = GameState.imageTableSize;
                int[] oldTbl = new int[GameState.imageTableSize];
                System.arraycopy(GameState.imageTable, 0, oldTbl, 0, GameState.imageTableSize);
                GameState.imageTable = null;
                GameState.imageTable = new int[GameState.imageTableSize + size];
                System.arraycopy(oldTbl, 0, GameState.imageTable, 0, GameState.imageTableSize);
                System.arraycopy(tbl, idx, GameState.imageTable, GameState.imageTableSize, size);
                int[] oldS = new int[GameState.imageIndexSize];
                System.arraycopy(GameState.imageIndex, 0, oldS, 0, GameState.imageIndexSize);
                GameState.imageIndex = null;
                GameState.imageIndex = new int[GameState.imageIndexSize + 2];
                System.arraycopy(oldS, 0, GameState.imageIndex, 0, GameState.imageIndexSize);
                // The new pair records the block's second value and the offset it starts at, which
                // was the previous used size.
                GameState.imageIndex[GameState.imageIndexSize] = GameState.imageTable[oldUsed + 1];
                GameState.imageIndex[GameState.imageIndexSize + 1] = oldUsed;
            }
            GameState.imageTableSize += size;
            GameState.imageIndexSize += 2;
            // Scanning resumes just after the closing value, where either another block or the
            // final marker sits.
            pos = i + 1;
        } while (tbl[pos] != -16776959);
        return pos + 1;
    }

    /**
     * Returns the low 16 bits of the value two ints into the entry that TextUtil.tableOffset
     * locates; setDisplayState and parseScript use it as a table image's width.
     */
    public static int lookupTableEntry(int id) {
        return GameState.imageTable[TextUtil.tableOffset(id) + 2] & 0xFFFF;
    }
}
