import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static String[] labels = new String[386]; 
    private static ByteReader reader, palette2;
    private static int counter;
    private static byte[] iendTag = "IEND".getBytes();
    
    private static byte[] pixelBuffer = new byte[23889];
    private static int bufferIndex;
    
    private static int lineHeight;
    private static Image[] frameImages;
    
    private static int currentSoundId;
 
    private static int cachedFontId = -1, cachedFontKey = -1;
      private static int clipX, clipY;

    private static int currentTime;
    private static int viewportX, viewportY;
    private static boolean isTitleScreen;

       private static Graphics graphics;
    private static Graphics backGraphics;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;
    private static boolean paused2;
    private static boolean ended;
    
    private static boolean dirty4;
    private static boolean redrawPending;

    private static int nextPhase;
    private static int pageIndex;
    private static int pageCount, scrollPos, scrollMax, selection, selectionMax;

    private static Entity[] entities;
    private static int listIndex, listTop, listSize;
    private static boolean linkFlag;

    // Lookup tables for the circular particle effects
    private static int[] cosTable;
    private static int[] cosTable2;
    private static int[] angleTable;

    private static int holdCount;
    private static int cursorPosX, cursorPosY;
    private static int exitCode;
    private static boolean attacking;
    private static boolean autoPlaying;
    private static String[] messageLines;

    // Per-lane state of the animated backdrop bars
    private static int[] barColors;
    private static int[] barPositions;
    private static int[] barSpeeds;

    private static int lastDelayMs;
    private static int cursor2;
    private static int cursorTarget;
    private static int[] menuItems;
    private static int messageLineDelta;
    private static int dotPhase;
    private static boolean messageShown;
    private static boolean exitConfirm;
    private static boolean fastMode;
    private static byte focusIndex;
    private static int clipIndex;

    private static int backgroundColor, cameraX2, cameraY, halfWidth, halfHeight, levelWidth, levelHeight;

    private static int[] collisionBoxes;
    private static int boxCount;

    private static int[] animationData;
    private static int animFrame3;
    private static int[] animTimers;
    private static boolean isLooping;
    private static int[] animIndices;
    private static int animDuration2;
    private static boolean isReversed;
    private static boolean animStarted;
    private static int animId;
    private static boolean animFinished;
    private static int animStep;
    private static int animPrevStep;

    private static int boardType;
    private static int[] cellData;
    private static int cellCount;
    private static int coolDown;
    private static int flashType;
    private static int dragItem;
    private static int dragItemKind;
    private static int activeUnit;
    private static int dragX;
    private static int dragY;
    private static int dragProgress;
    private static int dragMinScale;
    private static boolean flagC;
    private static int moveOffset;
    private static int animStepX;
    private static int animStepY;
    private static int animToX;
    private static int animToY;
    private static int burstLevel;
    private static int burstCenterX;
    private static int burstCenterY;
    private static int menuKind;
    private static int menuState;
    private static int fadeInAmount;
    private static int fadeInDir;
    private static int fadeOut;
    private static int boostTimer;
    private static int panelProgress;
    private static int drawPhase;
    private static boolean autoPlay;
    private static boolean isFadingIn;
    private static int fadeTimer;
    
    static
    {
      frameImages = new Image[67];
    }


    private static int activeItem;
   
    private static String[] labels3;
    private static int frameCounter3;
    
    
    private static void paintFrame()
    {
      setClipRect(0, 0, 240, 297);
      
      // lastDelayMs stores this frame's time, so elapsed in paintLoading is the gap between
      // loading frames.
      if ((messageShown) || (exitCode == 0))
      {
        paintLoading();
        lastDelayMs = currentTime;
        return;
      }
      
      // Clear only when the level image cannot cover the screen, either because there is no level
      // size or because the camera has shifted it right or down.
      if ((levelWidth < 0) || (levelHeight < 0) || (cameraX2 > 0) || (cameraY > 0))
      {
        graphics.setColor(backgroundColor);
        graphics.fillRect(0, 0, 240, 297);
      }
      if (currentSpriteIdValid()) {
        drawFrame(currentSpriteId, cameraX2, cameraY, 20, 0);
      }
      for (int box = 0; box < boxCount; box++)
      {
        int base = box * 3;
        // Boxes are stored three ints apiece; a first value of -4096 or less marks a shape drawn
        // at the next two values, offset by the camera.
        if (collisionBoxes[base] <= -4096) {
          drawShape(-4096 - currentSpriteId, collisionBoxes[base + 1] + cameraX2, collisionBoxes[base + 2] + cameraY);
        }
      }
      
      switch (exitCode)
      {
    
        case 1: 
          paintTransition();
          break;
        case 2: 
          int px;
          int py;
          int spr;
          graphics.setColor(16777215);
          switch (boardType)
          {
          
            case 0: 
            case 1: 
              int cellIndex = 0;
              int count = cellCount;
              for (int n = 0; n < count; n++)
              {
                px = cellData[cellIndex + 1] + cameraX2;
                py = cellData[cellIndex + 2] + cameraY;
                int link = getNextLink(cellIndex);
                
                spr = cellData[cellIndex + 12];
                // Type-2 cells with a nonzero value at +14 use the alternate sprite at +13.
                if ((cellData[cellIndex] == 2) && (cellData[(cellIndex + 14)] != 0)) {
                  spr = cellData[(cellIndex + 13)];
                }
                // A linked cell is drawn relative to its link, and only when the link matches.
                if (link == -1) {
                  dispatchCommand(spr, px, py);
                } else if (isMatchingCell(link, 2, true, true)) {
                  dispatchCommand(spr, px + cellData[(link + 1)], py + cellData[(link + 2)]);
                }
                // Records have no fixed stride; getGlyphOffset yields the next one.
                cellIndex = getGlyphOffset(cellIndex);
              }
              
              if (boardType == 1)
              {
                if (activeUnit == 0)
                {
                  drawFrame(dragItemKind, dragX, dragY, 20, 0);
                  // Scaling by 256 then >> 8 is 1:1, so the frame is the image size.
                  int dragW = 256 * getImageWidth(dragItemKind) >> 8;
                  int dragH = 256 * getImageHeight(dragItemKind) >> 8;
                  graphics.setColor(0);
                  graphics.drawRect(dragX, dragY, dragW, dragH);
                  graphics.setColor(16777215);
                  graphics.drawRect(dragX + 1, dragY + 1, dragW - 2, dragH - 2);
                }
                else if (dragProgress > dragMinScale)
                {
                  graphics.setColor(0);
                  int dragW = 256 * getImageWidth(dragItemKind) >> 8;
                  int dragH = 256 * getImageHeight(dragItemKind) >> 8;
                  graphics.drawRect(dragX, dragY, dragW, dragH);
                  graphics.setColor(16777215);
                  graphics.drawRect(dragX + 1, dragY + 1, dragW - 2, dragH - 2);
                }
                graphics.setColor(16777215);
                int dragIndex = 0;
                if (activeUnit == 0)
                {
                  for (int k = 0; k < count; k++)
                  {
                    // Cell offsets use the same 1:1 scaling as the frame.
                    int cx = dragX + (256 * cellData[(dragIndex + 1)] >> 8);
                    int cy = dragY + (256 * cellData[(dragIndex + 2)] >> 8);
                    int link = getNextLink(dragIndex);
                    spr = cellData[(dragIndex + 12)];
                    if ((cellData[dragIndex] == 2) && (cellData[(dragIndex + 14)] != 0)) {
                      spr = cellData[(dragIndex + 13)];
                    }
                    // Cells without a sprite are skipped unless they are type 2.
                    if ((spr != -1) || (cellData[dragIndex] == 2))
                    {
                      if (dragItem == link) {
                        dispatchCommand(spr, cx, cy);
                      } else if ((link != -1) && (isMatchingCell(link, 2, false, true)) && (cellData[(link + 16)] == dragItem)) {
                        dispatchCommand(spr, cx + (256 * cellData[(link + 1)] >> 8), cy + (256 * cellData[(link + 2)] >> 8));
                      }
                    }
                    dragIndex = getGlyphOffset(dragIndex);
                  }
                }
              }
              break;
            }
            
            if ((moveOffset > 0) && (!autoPlaying))
            {
              int drawX = cameraX2;
              int drawY = cameraY;
              for (int p = 0; p < 12; p++)
              {
                int idx;
                // Angles are held in 1/256 degree, so 92160 is 360 * 256 and 7680 is 30 degrees.
                // That spaces the 12 dots evenly, and idx >> 8 stays within 0..359 for the tables.
                if ((idx = animStepX + p * 7680) >= 92160) {
                  idx %= 92160;
                }
                int ox = animToX + (cosTable[(idx >> 8)] * (animStepY >> 14) >> 16);
                int oy = animToY + (cosTable2[(idx >> 8)] * (animStepY >> 14) >> 16);
                if ((boardType == 1) && (activeUnit == 0))
                {
                  drawX = dragX;
                  drawY = dragY;
                }
                graphics.setColor((p & 0x1) == 0 ? 65535 : 16777215);
                graphics.fillArc(ox + drawX, oy + drawY, 4, 4, 0, 360);
              }
            }
            
            if ((burstLevel > 0) && (!autoPlaying))
            {
              // The radius grows as burstLevel falls. For example, burstLevel 32768 gives spread
              // 393216, and 393216 >> 14 = 24.
              int spread = 12 * (65536 - burstLevel);
              for (int p = 0; p < 12; p++)
              {
                int idx;
                if ((idx = p * 7680) >= 92160) {
                  idx %= 92160;
                }
                int bx = burstCenterX + (cosTable[(idx >> 8)] * (spread >> 14) >> 16);
                int by = burstCenterY + (cosTable2[(idx >> 8)] * (spread >> 14) >> 16);
                graphics.setColor((p & 0x1) == 0 ? 65535 : 16777215);
                graphics.fillArc(bx, by, 4, 4, 0, 360);
              }
            }
            
            if (coolDown != 0) {
              switch (flashType)
              {
              case 0: 
              {
                int coolLevel = coolDown;
                int unusedLimit = 100;
                int shade;
                // Brightness rises with coolDown and then folds back above 255. For example,
                // coolDown 50 gives 256, which folds to 256 and is clamped to 255; coolDown 100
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
                if (coolDown < 150)
                {
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, 240, 297);
                }
                int shade;
                // This runs over a 300-step range: coolDown 150 peaks at 255 and coolDown 300
                // folds back to 192.
                if ((shade = 192 + 128 * coolDown / 300) > 255) {
                  shade = 512 - shade;
                }
                if (shade > 255) {
                  shade = 255;
                }
                if (coolDown > 1)
                {
                  graphics.setColor(shade | shade << 8 | shade << 16);
                  graphics.fillRect(0, 0, 240, 297);
                }
                break;
              }
              }
            }
            if ((attacking) && (!autoPlaying)) {
              paintTransition();
            }
            if (autoPlaying) {
              paintDialog();
            }
            break;
          case 4: 
            paintScreen();
            break;
          case 6: 
            renderFrame();
            break;
          }
          

          // Earlier drawing may have narrowed the clip.
          setClipRect(0, 0, 240, 297);
          
          saveViewport();
          int buttonDy = 277;
          if (isReadyToContinue()) {
            // The bar slides down by up to 78 px as holdCount reaches 300; for example, 150 gives
            // 316.
            buttonDy = 277 + (78 * holdCount / 300);
          } else if ((!ended) && (paused2)) {
            buttonDy += 78;
          }
          fillTiledArea(37, 0, 282, 240, 15, 0);
          restoreViewport();
          
          int slideY = 0;
          int slideH = 0;
          
          if (fadeInDir != 0)
          {
            slideH = 78;
            // fadeInAmount 300 gives slideY 0, and 0 gives 78.
            slideY = (300 - fadeInAmount) * 78 / 300;
          }
          
          if ((autoPlay) && ((menuKind == 0) || (fadeInDir == 2)))
          {
            drawMenu(buttonDy, slideY, slideH);
            if (menuState >= 9) {
              drawInfoPanel(panelProgress, 300);
            }
          }
           if ((menuKind == 1) || (menuKind == 2) || (boostTimer == 2))
          {
            if (boostTimer != 0) {
              drawOptionsPanel(buttonDy, fadeOut, 300);
            } else {
              drawOptionsPanel(buttonDy, 0, 0);
            }
          }
           if ((menuState == 6) || (drawPhase == 2)) {
            drawInfoPanel(panelProgress, 300);
          }
           if ((!autoPlay) || (menuKind != 0) || (fadeInDir != 0)) {
            drawPanel(buttonDy, slideY, slideH);
          }
          if ((exitCode == 2) && (flagC) && (!attacking) && (!autoPlaying) && (menuState == -1))
          {
            drawFrame(46, cursorPosX - 5, cursorPosY, 20, 0);
            if (activeItem != -1) {
              drawFrame(getCellValue(activeItem, 4), cursorPosX, cursorPosY, 20, 0);
            }
          }
          if (isTransitioning())
          {
            drawFadeBars(fadeTimer, isFadingIn);
            if (((exitCode == 4) || (frameCounter3 == 1)) && (isFadingIn)) {
              drawMessageBox();
            }
          }
        }

    private static boolean currentSpriteIdValid()
    {
      return currentSpriteId != -1;
    }
    
    private static void paintLoading()
    {
     
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 297);
      int topY;
      int bottomY;
      if (isTitleScreen)
      {
        topY = 70;
        bottomY = 126;
      }
      else
      {
        topY = 60;
        bottomY = 136;
      }
      int elapsed = currentTime - lastDelayMs;
      if (isTitleScreen)
      {
        // Pick a random quote once per loading screen
        if ((!fastMode) && ((!messageShown) || (cursorTarget == -1)))
        {
          // A negative roll leaves the previous lines in place. The attribution is wrapped alone
          // first, so messageLineDelta ends up as the number of lines of the quoted part alone.
          cursor2 = currentTime;if ((cursorTarget = nextRandom() % 30) >= 0)
          {
            String combined = new StringBuffer().append("\"").append(labels[((1 + cursorTarget) % 65388)]).append("\"\n").append(labels[(menuItems[cursorTarget] % 65388)]).toString();
            clearStrings(messageLines);
            messageLines = null;
            messageLineDelta = (messageLines = wrapStringLines(labels[(menuItems[cursorTarget] % 65388)], 225, 1024, -1)).length;
            messageLines = null;
            messageLineDelta = (messageLines = replacePlaceholder(combined, 225, 1024)).length - messageLineDelta;
          }
          messageShown = true;
        }
        if ((messageLines != null) && (!fastMode))
        {
          int textHeight = messageLines.length * getFontHeight(1024);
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
            int elapsedInCycle;int lineStep; int segment; switch (segment = ((lineStep = (elapsedInCycle = (currentTime - cursor2) % (stepSpan > 0 ? stepSpan : 1)) / 140) - 1) / overflow)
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
          if (exitConfirm)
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
          for (int line = 0; line < messageLines.length; line++)
          {
            int last = line == messageLines.length - 1 ? 1 : 0;
            // The last line gets the alternate position only when the quoted part occupies every
            // line except the last.
            if (messageLineDelta < messageLines.length - 1) {
              last = 0;
            }
            drawTextAligned(1024, messageLines[line], last != 0 ? 233 : 120, textY - scrollOff, last != 0 ? 24 : 17);
            textY += getFontHeight(1024);
          }
          setClipRect(0, 0, 240, 297);
        }
        int phase = dotPhase & 0x3;
        dotPhase++;
        String msg = labels[66];
        
        int msgWidth;
        if ((fastMode) || (!exitConfirm))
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
        // With exitConfirm set, the message blinks: it is shown for 600 ms of every 1200 ms.
        if ((!exitConfirm) || (currentTime % 1200 > 600))
        {
          graphics.setColor(16777215);
          // Right edge 15 px from the screen side, with x never below 15.
          drawWrappedText(1024, msg, 20, 240 - msgWidth - 15 > 0 ? 240 - msgWidth - 15 : 15, 260, 210, 16777215);
        }
      }
      else
      {
        drawBackdrop(99, 198, 2, 8, elapsed, 2, 1, 16512, 4208704, 2, 6, true, 400);
      }
      if (isTitleScreen)
      {
        int logoY = bottomY - 27;
        if (focusIndex == 1) {
          logoY = 148;
        }
        drawFrame(14, 120, logoY, 3, 0);
      }
    }
    
    private static int wipeX;
    
    private static void drawBackdrop(int minPos, int maxPos, int minOff, int maxOff, int speed, int unused6, int unused7, int unused8, int colour, int unused10, int unused11, boolean unused12, int timeScale)
    {
      // wipeX 0 means the wipe is idle. A negative value is a delay of 2000 ms or more that counts
      // up by frame time; once it passes 0 it is set to 1 so the streak starts at the left edge.
      if (wipeX == 0) {
        wipeX = -(2000 + nextRandom() % 4000);
      }
      if (wipeX < 0)
      {
        wipeX += currentTime - lastDelayMs;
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
        int moving;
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
          moving = sum == 0 ? 1 : 0;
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
          moving = sum == 3 ? 0 : 1;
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
        barPositions[lane] = (moving == 1 ? pos : -pos);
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
      collisionBoxes = null;
      currentSpriteId = -1;
      boxCount = 0;
      backgroundColor = 0;
      processRange(0, 99);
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
      currentSpriteId = data[(start + 2)];
      levelWidth = data[(start + 5)];
      levelHeight = data[(start + 6)];
      if (currentSpriteId != -1)
      {
        // -1 means use the background image's size.
        if (levelWidth == -1) {
          levelWidth = getImageWidth(currentSpriteId);
        }
        if (levelHeight == -1) {
          levelHeight = getImageHeight(currentSpriteId);
        }
      }
      halfWidth = data[(start + 3)];
      halfHeight = data[(start + 4)];
      boxCount = data[(start + 7)];
      collisionBoxes = null;
      if (boxCount > 0)
      {
        start += 8;
        collisionBoxes = new int[3 * boxCount];
        System.arraycopy(data, start, collisionBoxes, 0, 3 * boxCount);
      }
      halfWidth = absolute(halfWidth);
      halfHeight = absolute(halfHeight);
      // 65535 means the level centre.
      if (halfWidth == 65535) {
        halfWidth = (levelWidth >> 1);
      }
      if (halfHeight == 65535) {
        halfHeight = (levelHeight >> 1);
      }
      // Shape-based backgrounds are pre-rendered into frame image 65
      if (currentSpriteId <= -4096)
      {
        createFrameImage(65, levelWidth, levelHeight);
        selectDrawTarget(65);
        // The shape must be drawn before its id is replaced. Drawing then returns to backGraphics,
        // and frame 65 becomes the background image.
        clipIndex = 65;setClipRect(0, 0, levelWidth, levelHeight);
        drawShape(-4096 - currentSpriteId, 0, 0);
        graphics = backGraphics;
        clipIndex = -1;
        removeShape(currentSpriteId);
        currentSpriteId = 65;
      }
      updateCamera(true);
      return end + 1;
    }
    
    private static void updateCamera(boolean recenter)
    {
      if ((levelWidth < 0) && (levelHeight < 0))
      {
        cameraX2 = 0;
        cameraY = 0;
        return;
      }
      if (recenter)
      {
        // Put the level point (halfWidth, halfHeight) at screen point (120, 148).
        cameraX2 = 120 - halfWidth;
        cameraY = 148 - halfHeight;
      }
      int minX = 240 - levelWidth;
      int minY = 282 - levelHeight;
      // Narrow levels are centred, while wider ones keep the camera between 240 - levelWidth and 0
      // so no gap shows.
      if (240 > levelWidth)
      {
        cameraX2 = 240 - levelWidth >> 1;
      }
      else
      {
        if (cameraX2 < minX) {
          cameraX2 = minX;
        }
        if (cameraX2 > 0) {
          cameraX2 = 0;
        }
      }
      if (282 > levelHeight)
      {
        // Short levels sit at the bottom of the 282 px view; for example, height 200 gives cameraY
        // 82.
        cameraY = 282 - levelHeight;
        return;
      }
      if (cameraY < minY) {
        cameraY = minY;
      }
      if (cameraY > 0) {
        cameraY = 0;
      }
    }
    
    private static int startAnimation(int[] data, int start)
    {
      return parseAnimation(data, start, -1, false, true, true);
    }
    
    private static int parseAnimation(int[] data, int start, int duration, boolean reversed, boolean resetArrays, boolean looping)
    {
      showGameOver(true);
      
      int count = 0;
      // The record start index identifies the script and is written by saveState.
      animId = start;
      start++;
      int end = start;
      // count is the number of entries from start up to, but not including, the terminator; the
      // copy and the return value both depend on this.
      do
      {
        count++;
        end++;
      } while (data[end] != -16777211);
      animationData = null;
      animationData = new int[count];
      System.arraycopy(data, start, animationData, 0, count);if (resetArrays)
      {
        for (int k = 0; k < 4; k++) {
          animIndices[k] = -1;
        }
        for (int k = 0; k < 2; k++) {
          animTimers[k] = 0;
        }
      }
      isReversed = reversed;
      animDuration2 = duration;
      isLooping = looping;
      animFrame3 = 0;
      animFinished = false;
      animStep = 0;
      animPrevStep = 0;
      // animStarted is cleared after the first advanceScript call.
      advanceScript(false);
      animStarted = false;
      return end + 1;
    }
    
    private static void saveState()
    {
      try
      {

        byteBuffer = new ByteArrayOutputStream();
        (dataOut = new DataOutputStream(byteBuffer)).writeInt(animId);
        dataOut.writeInt(animDuration2);
        dataOut.writeBoolean(isReversed);
        dataOut.writeBoolean(isLooping);
      }
      catch (Exception e) {}
      byte[] bytes = byteBuffer.toByteArray();
      
      byteBuffer = null;
      dataOut = null;
      writeRecord("nciDia", bytes);
    }
  }
