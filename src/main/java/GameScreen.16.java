import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every GameScreen shares one set of fields.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader palette2;
    private static int counter;
    private static byte[] iendTag = "IEND".getBytes();

    private static boolean[] keyStates;

    private static int currentSoundId;

    private static int clipY;

    private static int frameDelta;
    private static byte[] flagBytes;
    private static boolean soundOn;
    private static boolean dirty4;
    private static boolean fireHeld;
    private static int gameState;
    private static int[] itemIds = new int[11];
    private static int selectedItem;
    private static int cursorX;
    private static int cursorY2;
    private static int pageIndex;

    private static int animFrame;
    private static int redrawCount;
    private static boolean animating2;

    private static int frameIndex;
    private static boolean dialogWrap;
    private static int[] cellPositions;
    private static int[] cellStates;
    private static int[] cosTable;
    private static boolean canContinue;
    private static boolean exitRequested;
    private static int cursorPosX;
    private static int cursorPosY;
    private static boolean actionConsumed;
    private static int elapsedMoves;

    private static boolean attacking;

    private static boolean autoPlaying;
    private static int cameraX2;
    private static int cameraY;
    private static int boardType;
    private static int commandStep;
    private static boolean flagA;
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
    private static int bonusIndex;
    private static int pageWidth;

    private static int backItem;
    private static int fallbackTarget;
    private static boolean inputEnabled;
    private static int dragItem;
    private static int dragItemKind;
    private static int activeUnit;
    private static int dragX;
    private static int dragY;
    private static int dragProgress;
    private static int dragMinScale;
    private static int startX;
    private static int startY;
    private static int targetX2;
    private static int targetY;
    private static int lastInput;
    private static boolean flagC;
    private static boolean dragging;
    private static int delayTimer;
    private static int idleTimer;
    private static int hintTimer;
    private static int moveOffset;
    private static int animStepX;
    private static int animStepY;

    private static int burstLevel;

    private static int timerB;

    private static int timerC;
    private static boolean flagE;
    private static int energy;
    private static int activeItem;
    private static int dialogHeightOffset;
    private static boolean isLoopRunning;
    private static boolean actionPending;
    private static String[] textLines;

    /**
     * Runs one frame. It returns false only when flagA is set, nothing is attacking or looping,
     * and backItem is -1.
     */
    private static boolean updateFrame3() {
        commandStep += frameDelta;
        // While delayTimer runs, the frame does nothing but decay the cooldown. Input and deferred
        // actions wait.
        if (delayTimer > 0) {
            delayTimer -= frameDelta;
            decayCoolDown();
            return true;
        }
        // A running dialog also blocks the rest of the frame, and energy refills toward 297
        // meanwhile.
        if (autoPlaying) {
            if (!updateDialog()) autoPlaying = false;
            if (energy < 297 && (energy += frameDelta) > 297) energy = 297;
            return true;
        }
        // Energy drains while idle and refills while attacking or in dialog, and it stays within
        // 0..297.
        if (!attacking && energy > 0 && (energy -= frameDelta) < 0) energy = 0;
        if (attacking) {
            // When the attack animation finishes, pending pageWidth or backItem entries naming the
            // same index are dropped so it does not play twice. Its played flag, the odd slot of
            // the cellFlags pair, is then set.
            if (!updateFrame2()) {
                attacking = false;
                dragging = false;
                if (bonusIndex == pageWidth) pageWidth = -1;
                if (bonusIndex == backItem) backItem = -1;
                cellFlags[2 * bonusIndex + 1] = 1;
                bonusIndex = -1;
            }
            if (energy < 297 && (energy += frameDelta) > 297) energy = 297;
        }
        // A queued entry starts only if its played flag is 0. The queue is cleared either way, so
        // an already played entry is dropped silently.
        if (!attacking && pageWidth != -1) {
            bonusIndex = pageWidth;
            if (cellFlags[2 * bonusIndex + 1] == 0) {
                startAnimation(cellIs, cellFlags[2 * bonusIndex]);
                attacking = true;
                commandStep = 0;
            }
            pageWidth = -1;
        }
        if (!attacking && !autoPlaying) {
            // Dialogs are tried in the order 3, 1, 2, and the first that starts wins.
            if (!(autoPlaying = startDialog(3))) {
                autoPlaying = startDialog(1);
            }
            if (!autoPlaying) autoPlaying = startDialog(2);
        }
        decayCoolDown();
        if (!attacking && !actionConsumed && !isLoopRunning) {
            // cursor speed grows with the number of moves, clamped to 1..14
            int step = 240 * frameDelta + (elapsedMoves << 6 > 25600 ? 25600 : elapsedMoves << 6) >> 12;
            // For example, frameDelta 50 with no moves gives 12000>>12 = 2. The move bonus stops
            // growing at 400 moves, giving (12000+25600)>>12 = 9.
            if (step < 1) step = 1;
            if (step > 14) step = 14;
            if (isKeyHeld(262160)) {
                cursorPosX -= step;
                // Moving against leftover coasting cancels it.
                if (timerB < 0) timerB = 0;
                // At the edge the cursor stays put and, on board 0, the camera scrolls instead.
                // timerB keeps step<<5 so the camera coasts after the key is released.
                if (cursorPosX < 0) {
                    cursorPosX = 0;
                    if (boardType == 0) {
                        cameraX2 += step;
                        timerB = step << 5;
                    }
                }
            } else if (isKeyHeld(262164)) {
                cursorPosX += step;
                if (timerB > 0) timerB = 0;
                if (cursorPosX > 240) {
                    cursorPosX = 240;
                    if (boardType == 0) {
                        cameraX2 -= step;
                        timerB = -(step << 5);
                    }
                }
            }
            if (isKeyHeld(262152)) {
                cursorPosY -= step;
                if (timerC < 0) timerC = 0;
                if (cursorPosY < 0) {
                    cursorPosY = 0;
                    if (boardType == 0) {
                        cameraY += step;
                        timerC = step << 5;
                    }
                }
            } else if (isKeyHeld(262156)) {
                cursorPosY += step;
                if (timerC > 0) timerC = 0;
                // The cursor stays within 0..240 horizontally and 0..293 vertically.
                if (cursorPosY > 293) {
                    cursorPosY = 293;
                    if (boardType == 0) {
                        cameraY -= step;
                        timerC = -(step << 5);
                    }
                }
            }
            // A held direction sets actionConsumed, which also holds off camera coasting in the
            // board 0 case below.
            if (isKeyHeld(262160) || isKeyHeld(262164) || isKeyHeld(262152) || isKeyHeld(262156)) {
                actionConsumed = true;
                if (!flagC) flagC = true;
                if (boardType == 0) updateCamera(false);
            }
        }
        int index = 0;
        if (dragging && !attacking) {
            // Records in cellData are walked with getGlyphOffset, not a fixed stride. Fields are
            // read at offsets 0 to 17 from each record start.
            for (int n = 0; n < cellCount; n++) {
                if (cellData[index] == 2) {
                    cellData[index + 17] = 0;
                    if (cellData[index + 14] == 1) {
                        cellData[index + 17] = hasLinkTo(index) ? 1 : 0;
                    }
                }
                index = getGlyphOffset(index);
            }
        }
        // With flagBytes[7] == 1, tryStartMove fires after hintTimer passes 10000. The timer only
        // accumulates while nothing is selected, animating, looping or in dialog.
        if (flagBytes[7] == 1) {
            if (hintTimer > 10000) {
                tryStartMove();
                hintTimer = 0;
            } else if (activeItem == -1 && !attacking && !autoPlaying && !isLoopRunning) {
                hintTimer += frameDelta;
            }
        }
        if (moveOffset > 0 && !autoPlaying) {
            moveOffset -= 25 * frameDelta;
            // animStepX wraps at 92160 and is read as phase>>8, so cosTable needs at least 360
            // entries.
            if ((animStepX += 50 * frameDelta) >= 92160) animStepX -= 92160;
            // animStepY climbs while moveOffset is high and drops twice as fast when it is low.
            // Otherwise it swings around 491520 at four times animStepX's rate, where an entry of
            // 16384 gives an offset of 15360. At exactly 6553 no branch runs and animStepY holds.
            if (moveOffset > 58983 && animStepY < 491520) {
                animStepY += 1600 * frameDelta;
            } else if (moveOffset < 6553 && animStepY > 0) {
                if ((animStepY -= 3200 * frameDelta) < 0) animStepY = 0;
            } else if (moveOffset > 6553) {
                int phase;
                if ((phase = 4 * animStepX) >= 92160) phase %= 92160;
                animStepY = 491520 + (cosTable[phase >> 8] * 15360 >> 14);
            }
        }
        if (burstLevel > 0) burstLevel -= 200 * frameDelta;
        int hit = 0;
        switch (boardType) {
            case 0:
                if (!attacking && !actionConsumed) {
                    // While coasting, the camera moves timerB>>5 per frame as timerB shrinks by
                    // frameDelta toward 0. For example, step 4 gives timerB 128, so the first
                    // glide is 4 pixels.
                    if (timerB != 0) {
                        cameraX2 += timerB >> 5;
                        if (absolute(timerB += timerB > 0 ? -frameDelta : frameDelta) <= frameDelta) timerB = 0;
                        updateCamera(false);
                    }
                    if (timerC != 0) {
                        cameraY += timerC >> 5;
                        if (absolute(timerC += timerC > 0 ? -frameDelta : frameDelta) <= frameDelta) timerC = 0;
                        updateCamera(false);
                    }
                }
                if (dragging && !attacking) {
                    hit = 1;
                    int index2 = 0;
                    int count = cellCount;
                    for (int n = 0; n < count; n++) {
                        int linkIndex;
                        int top;
                        int width;
                        int height;
                        int cellW;
                        int left = cellData[index2 + 1] + cameraX2;
                        top = cellData[index2 + 2] + cameraY;
                        width = cellData[index2 + 3];
                        height = cellData[index2 + 4];
                        // A cell linked to a matching switch is placed relative to that switch's
                        // position.
                        if ((linkIndex = getNextLink(index2)) != -1 && isMatchingCell(linkIndex, 2, true, false)) {
                            left = cellData[linkIndex + 1] + cellData[index2 + 1] + cameraX2;
                            top = cellData[linkIndex + 2] + cellData[index2 + 2] + cameraY;
                        }
                        int cellX = centerOffsetX(left, width);
                        cellW = minSizeX(width);
                        int cellY = centerOffsetY(top, height);
                        int cellH = minSizeY(height);
                        if (isPointInRect(cursorPosX, cursorPosY, cellX, cellY, cellW, cellH)) {
                            switch (cellData[index2]) {
                                case 0:
                                    if (cellData[index2 + 13] != 1) {
                                        if (linkIndex == -1 || isMatchingCell(linkIndex, 2, true, true)) {
                                            if (updateCell(index2)) {
                                                if (cellData[index2 + 13] == 0) cellData[index2 + 13] = 1;
                                            } else if (cellData[index2 + 6] != -1 && cellData[index2 + 7] == -1 && cellData[index2 + 11] == -1 && cellData[index2 + 13] == 0) {
                                                cellData[index2 + 13] = 1;
                                            }
                                        }
                                        // Setting n to cellCount ends the scan after the first
                                        // cell that claims the press. A spent cell (slot 13 == 1)
                                        // lets the press fall through to later cells.
                                        n = cellCount;
                                        hit = 0;
                                    }
                                    break;
                                case 1:
                                    // Slot 12 == -1 marks the cell as spent, and the press passes
                                    // on.
                                    if (cellData[index2 + 12] != -1) {
                                        if (linkIndex == -1 || isMatchingCell(linkIndex, 2, true, true)) {
                                            if (updateCell(index2)) {
                                                cellData[index2 + 12] = -1;
                                            } else if (cellData[index2 + 6] != -1 && cellData[index2 + 7] == -1 && cellData[index2 + 11] == -1) {
                                                cellData[index2 + 12] = -1;
                                            }
                                        }
                                        n = cellCount;
                                        hit = 0;
                                    }
                                    break;
                                case 2:
                                    // Slot 17 is recomputed every frame in the loop near the top,
                                    // so a switch that is on and has a link to it is locked. Only
                                    // switches with slot 16 == -1 respond on this board.
                                    if (cellData[index2 + 16] == -1 && cellData[index2 + 17] == 0) {
                                        // Bit 0 of slot 15 makes a two-way switch; with it clear
                                        // the switch only goes from 0 to 1. Bit 1 defers the write
                                        // through health and pendingToggleValue until the attack
                                        // animation ends.
                                        int flag0 = (cellData[index2 + 15] & 1) == 1 ? 1 : 0;
                                        int flag1 = (cellData[index2 + 15] >> 1 & 1) != 0 ? 1 : 0;
                                        if (flag0 == 0) {
                                            if (cellData[index2 + 14] == 0 && updateCell(index2)) {
                                                if (flag1 != 0) {
                                                    health = index2 + 14;
                                                    pendingToggleValue = 1;
                                                } else {
                                                    cellData[index2 + 14] = 1;
                                                }
                                            }
                                        } else if (updateCell(index2)) {
                                            if (cellData[index2 + 14] == 1) {
                                                if (flag1 != 0) {
                                                    health = index2 + 14;
                                                    pendingToggleValue = 0;
                                                } else {
                                                    cellData[index2 + 14] = 0;
                                                }
                                            } else if (flag1 != 0) {
                                                health = index2 + 14;
                                                pendingToggleValue = 1;
                                            } else {
                                                cellData[index2 + 14] = 1;
                                            }
                                        }
                                        n = cellCount;
                                        hit = 0;
                                    }
                                    break;
                                case 3:
                                    // A blocked linked item sets hit to 0 but only leaves the
                                    // switch, so the scan goes on to later cells.
                                    if (linkIndex != -1 && !isMatchingCell(linkIndex, 2, true, true)) {
                                        hit = 0;
                                        break;
                                    }
                                    if (updateCell(index2)) {
                                        dragItem = index2;
                                        dragItemKind = cellData[index2 + 13];
                                        setPhase(1);
                                        int imgW = getImageWidth(dragItemKind);
                                        int imgH = getImageHeight(dragItemKind);
                                        // start scale is the cell's width relative to the image, capped at 1/4
                                        if ((dragMinScale = 65536 * ((cellW << 8) / imgW) >> 8) > 16384) {
                                            dragMinScale = 16384;
                                        }
                                        dragProgress = dragMinScale;
                                        // The start rectangle is the cell's rectangle scaled by
                                        // dragMinScale and centered on the cell. The target
                                        // centers the image on (120,148), raised by half of
                                        // dialogHeightOffset.
                                        dragX = cellX + (cellW >> 1) - (cellW * dragMinScale >> 16 >> 1);
                                        dragY = cellY + (cellH >> 1) - (cellH * dragMinScale >> 16 >> 1);
                                        startX = dragX;
                                        startY = dragY;
                                        targetX2 = 120 - (imgW >> 1);
                                        targetY = 148 - (imgH + dialogHeightOffset >> 1);
                                    }
                                    // Any item under the cursor ends the scan, even when
                                    // updateCell refuses it.
                                    n = cellCount;
                                    hit = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        index2 = getGlyphOffset(index2);
                    }
                    // hit 0 means some cell took the press. Otherwise fallbackTarget's animation
                    // plays if an input was recorded, and commitPositions runs below.
                    if (hit == 0) {
                        idleTimer = 0;
                        break;
                    }
                    if (lastInput != -1 && fallbackTarget != -1) {
                        bonusIndex = fallbackTarget;
                        startAnimation(cellIs, cellFlags[2 * bonusIndex]);
                        attacking = true;
                        commandStep = 0;
                        lastInput = -1;
                        flagE = true;
                    }
                }
                break;
            case 1:
                if (activeUnit == 0 && !attacking) {
                    if (dragging) {
                        hit = 1;
                        int index2 = 0;
                        int count = cellCount;
                        for (int n = 0; n < count; n++) {
                            int linkIndex;
                            int top;
                            int width;
                            int height;
                            int cellW;
                            int left = cellData[index2 + 1] + dragX;
                            top = cellData[index2 + 2] + dragY;
                            width = cellData[index2 + 3];
                            height = cellData[index2 + 4];
                            // On the zoom board the only cells tested are those linked to
                            // dragItem, either directly or through a switch whose slot 16 is
                            // dragItem. Their positions are relative to dragX/dragY rather than
                            // the camera.
                            if (dragItem == (linkIndex = getNextLink(index2)) || linkIndex != -1 && isMatchingCell(linkIndex, 2, false, true) && cellData[linkIndex + 16] == dragItem) {
                                if (dragItem != linkIndex) {
                                    left = cellData[linkIndex + 1] + cellData[index2 + 1] + dragX;
                                    top = cellData[linkIndex + 2] + cellData[index2 + 2] + dragY;
                                    width = cellData[index2 + 3];
                                    height = cellData[index2 + 4];
                                }
                                int cellX = centerOffsetX(left, width);
                                cellW = minSizeX(width);
                                int cellY = centerOffsetY(top, height);
                                int cellH = minSizeY(height);
                                if (isPointInRect(cursorPosX, cursorPosY, cellX, cellY, cellW, cellH)) {
                                    switch (cellData[index2]) {
                                        case 0:
                                            // Unlike board 0, there is no link check here, and the
                                            // fallback does not require slot 11 == -1.
                                            if (cellData[index2 + 13] != 1) {
                                                if (updateCell(index2)) {
                                                    if (cellData[index2 + 13] == 0) cellData[index2 + 13] = 1;
                                                } else if (cellData[index2 + 6] != -1 && cellData[index2 + 7] == -1 && cellData[index2 + 13] == 0) {
                                                    cellData[index2 + 13] = 1;
                                                }
                                                n = cellCount;
                                                hit = 0;
                                            }
                                            break;
                                        case 1:
                                            if (cellData[index2 + 12] != -1) {
                                                if (updateCell(index2)) {
                                                    cellData[index2 + 12] = -1;
                                                } else if (cellData[index2 + 6] != -1 && cellData[index2 + 7] == -1 && cellData[index2 + 11] == -1) {
                                                    cellData[index2 + 12] = -1;
                                                }
                                                n = cellCount;
                                                hit = 0;
                                            }
                                            break;
                                        case 2:
                                            if (cellData[index2 + 17] == 0) {
                                                int flag0 = (cellData[index2 + 15] & 1) == 1 ? 1 : 0;
                                                int flag1 = (cellData[index2 + 15] >> 1 & 1) != 0 ? 1 : 0;
                                                if (flag0 == 0) {
                                                    if (cellData[index2 + 14] == 0 && updateCell(index2)) {
                                                        if (flag1 != 0) {
                                                            health = index2 + 14;
                                                            pendingToggleValue = 1;
                                                        } else {
                                                            cellData[index2 + 14] = 1;
                                                        }
                                                    }
                                                } else if (updateCell(index2)) {
                                                    if (cellData[index2 + 14] == 1) {
                                                        if (flag1 != 0) {
                                                            health = index2 + 14;
                                                            pendingToggleValue = 0;
                                                        } else {
                                                            cellData[index2 + 14] = 0;
                                                        }
                                                    } else if (flag1 != 0) {
                                                        health = index2 + 14;
                                                        pendingToggleValue = 1;
                                                    } else {
                                                        cellData[index2 + 14] = 1;
                                                    }
                                                }
                                                n = cellCount;
                                                hit = 0;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            index2 = getGlyphOffset(index2);
                        }
                        int px = dragX;
                        int py = dragY;
                        int imgW = getImageWidth(dragItemKind);
                        int imgH = getImageHeight(dragItemKind);
                        // A press outside the zoomed image, at full image size, starts closing the
                        // zoom (activeUnit -1), whether or not a cell took the press.
                        if (!isPointInRect(cursorPosX, cursorPosY, px, py, imgW, imgH)) {
                            activeUnit = -1;
                            resetSelection();
                        }
                        if (hit == 0) {
                            idleTimer = 0;
                            break;
                        }
                        if (lastInput != -1 && fallbackTarget != -1) {
                            bonusIndex = fallbackTarget;
                            startAnimation(cellIs, cellFlags[2 * bonusIndex]);
                            attacking = true;
                            commandStep = 0;
                            lastInput = -1;
                            flagE = true;
                        }
                    }
                    break;
                }
                // The zoom freezes while an attack animation plays, unless flagA is set.
                if (attacking && !flagA) break;
                // activeUnit is the zoom direction (1 in, -1 out, 0 settled), and it moves
                // dragProgress by 128 per time unit. t runs 0..256 from the start pose to the
                // target. With dragMinScale 16384 the divisor is 49152>>8 = 192, so dragProgress
                // 40960 gives t = 24576/192 = 128, which is halfway. The 16384 cap on dragMinScale
                // keeps this divisor at 192 or more.
                int t = ((dragProgress += (activeUnit << 7) * frameDelta) - dragMinScale) / (65536 - dragMinScale >> 8);
                dragX = startX + (t * (targetX2 - startX) >> 8);
                dragY = startY + (t * (targetY - startY) >> 8);
                // Past full size, the zoom snaps to its final centered position and settles.
                if (dragProgress > 65536) {
                    dragProgress = 65536;
                    activeUnit = 0;
                    dragX = 120 - (getImageWidth(dragItemKind) >> 1);
                    dragY = 148 - (getImageHeight(dragItemKind) + dialogHeightOffset >> 1);
                    break;
                }
                // Once it shrinks below the start scale, the zoom-out is over.
                if (dragProgress < dragMinScale) {
                    setPhase(0);
                    break;
                }
                break;
        }
        // commitPositions runs only when the press landed on no cell.
        if (hit != 0) {
            commitPositions();
        }
        // allowNext goes false when a livesLeft placement ran this frame, and it is passed on to
        // tryEnterScene.
        boolean allowNext = true;
        // Deferred actions run only once no attack animation plays, and each resets its slot to -1
        // so it fires once. health holds a cellData index, not an amount. The queued switch write
        // lands first, before the other queued actions run.
        if (!attacking && health != -1) {
            cellData[health] = pendingToggleValue;
            health = -1;
            pendingToggleValue = -1;
        }
        if (!attacking && livesLeft != -1) {
            canPlaceAt(livesLeft, 1);
            allowNext = false;
            livesLeft = -1;
        }
        if (!attacking && coinsHeld != -1) {
            clearLinksTo(coinsHeld);
            if (hasEntryWithFlag(coinsHeld, 0)) {
                tryEnterScene(coinsHeld, 1, allowNext);
            }
            coinsHeld = -1;
            hintTimer = 0;
        }
        if (!attacking && lastLinkB != -1) {
            checkObjectTrigger(lastLinkB, 1);
            lastLinkB = -1;
            hintTimer = 0;
        }
        if (!attacking && ammo != -1) {
            canPlaceAt(ammo, 0);
            ammo = -1;
        }
        if (!attacking && keys != -1) {
            playSound(keys, 128, 1);
            keys = -1;
        }
        if (!attacking && flagE) {
            resetSelection2();
            actionPending = true;
            flagE = false;
        }
        if (!attacking && extraAction != -1) {
            setMode(extraAction);
            extraAction = -1;
            // Returning here, or at the linkTarget return below, skips the clearing of lastInput
            // and dragging at the end, so that input is still seen on the next frame.
            return true;
        }
        if (!attacking && !isLoopRunning && linkTarget != -1) {
            int target = linkTarget;
            linkTarget = -1;
            selectObject(target);
            return true;
        }
        // This method only ever sets flagA, and only once bank entry 0 and object entries 2 and 0
        // all read zero.
        if (!attacking && readBankEntry(0) == 0 && findObjectEntry(2) == 0 && findObjectEntry(0) == 0) {
            flagA = true;
        }
        // Press state lasts one frame.
        lastInput = -1;
        dragging = false;
        // After flagA, the frame returns false once backItem is empty. Otherwise backItem's
        // animation plays unless actionPending is set, and on board 1 the zoom closes.
        if (!attacking && !isLoopRunning && flagA) {
            if (backItem == -1) return false;
            if (!actionPending) {
                bonusIndex = backItem;
                parseAnimation(cellIs, cellFlags[2 * bonusIndex], -1, false, inputEnabled, true);
                backItem = -1;
                attacking = true;
                commandStep = 0;
                if (boardType == 1) {
                    activeUnit = -1;
                    resetSelection();
                }
            }
        }
        return true;
    }

    private static void dispatchCommand(int value, int x, int y) {
        // A value of -4096 or below encodes a shape as -4096 - value, so -4100 draws shape 4. -1
        // draws nothing, and every other value goes to drawFrame.
        if (value <= -4096) {
            drawShape(-4096 - value, x, y);
        } else if (value != -1) {
            drawFrame(value, x, y, 20, 0);
        }
    }
}
