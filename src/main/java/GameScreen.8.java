import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
  private static ByteReader reader;
  private static ByteReader palette2;
  private static byte[] iendTag = "IEND".getBytes();
  private static byte[] pixelBuffer = new byte[23889];
  private static int lineHeight;
  private static int activeLayer;
  private static int hoverId;
  private static int frameCounter4 = 0;
  private static int frameScale = 1;
  private static byte[][] chunkTable;
  private static boolean paused = false;
  private static Font plainFont = Font.getFont(0, 0, Font.SIZE_SMALL);
  private static int cachedFontId = -1;
  private static int cachedFontKey = -1;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight2;
  private static int clipH;
  private static int currentTime;
  private static int tickCounter;
  private static int menuOffset;
  private static int currentAction;
  private static byte[] flagBytes;
  private static byte[] elementTable;
  private static int[] intTable;
  private static boolean isRunning;
  private static int[] keyQueueCodes = new int[20];
  private static Graphics gfx;
  private static boolean busy2;
  private static ByteArrayOutputStream byteBuffer;
  private static boolean paused2;
  private static boolean ended;
  private static boolean changed;
  private static GameScreen instance;
  private static int[] itemFlags = new int[5];
  private static int[] commandArgs = new int[5];
  private static int mode;
  private static boolean animating2;
  private static Sprite[] sprites;
  private static int[] actionIds;
  private static int actionCount;
  private static Particle[] particles;
  private static int effectCount;
  private static int borderLeft;
  private static int alphaCounter;
  private static int anchorY;
  private static int anchorX;
  private static int cameraX;
  private static int animFrame2;
  private static int animDuration;
  private static int animStartTime;
  private static int animDelta;
  private static int markerCount;
  private static int fracTime;
  private static int currentFocus;
  private static int nextState;
  private static String currentSceneName;
  private static short[] glyphRuns = new short[1320];
  private static short[] levelRows = new short[220];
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
  private static boolean dialogWrap;
  private static int boxX;
  private static int boxY;
  private static int boxMinX;
  private static int boxHeight;
  private static int contentX;
  private static int contentY;
  private static int maxLineWidth;
  private static int cursorIndex;
  private static int currentLine;
  private static boolean introShown;
  private static int[] coordsY;
  private static String errorMessage;

  private static void applyFlags(int index, int a)
  {
    if (!animating2)
      return;

    if (index == -1)
      return;

    Sprite sprite = sprites[findNodeIndex(index)];

    // events the node does not handle go to its parent
    if ((a & sprite.eventMask) == 0)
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
        sprite.eventTimes[c] = currentTime;
      }
      c++;
      b >>= 1;
    }

    if (a == 128)
      sprite.properties[30] = centerX(index);

    if (a == 4096)
      sprite.properties[31] = centerY(index);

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

    if (sprite.widgetType != 0)
    {
      Sprite i = null;
      int j = 0;

      switch ((i = sprites[findNodeIndex(e)]).widgetType) {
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
    int d = mode;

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
                        if (mode == 1) {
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

    int e = -alphaCounter;
    int f = c - anchorX;

    int g = -borderLeft;
    int h = d - anchorY;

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

    sprite.properties[8] = i;
    sprite.properties[10] = j;
    sprite.properties[9] = k;
    sprite.properties[11] = l;
  }

  private static boolean isAnimating()
  {
    if ((animStartTime + animDuration) > currentTime)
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
    animStartTime = currentTime;
    animDelta = b;
    animDuration = a;
    // A new eased move stops any glide still running.
    markerCount = 0;
  }

  private static void addVelocity(int a)
  {
    // Adds to the glide speed and cancels any remaining eased move.
    markerCount += a;
    animDelta = 0;
  }

  private static void clampScroll() {
    if (cameraX < 0) {
      cameraX = 0;
      return;
    }

    // cameraX is in 1/1024 pixel; it stays between 0 and the top of the last scroll line, with
    // only the lower bound applied when there are no lines.
    if (lineCount > 0 && cameraX > (levelRows[lineCount - 1] << 10)) {
      cameraX = (levelRows[lineCount - 1] << 10);
    }
  }

  private static void stepScroll()
  {
    if (currentSceneName == null)
    {
      return;
    }

    if ((animStartTime + animDuration) > currentTime && animDuration != 0) // within time
    {
      // eased move from animFrame2 by animDelta over animDuration
      int a;
      int b;
      int c;
      int d;

      // Eased move from animFrame2 over animDuration, slow at both ends: with duration 250 (half
      // 125), elapsed 0 gives g=0, elapsed 62 gives b=-63, d=62, e=3844/125=30, f=-95, g=30,
      // elapsed 125 gives g=125, and g reaches 250 at the end.
      b = (a = currentTime - animStartTime) - (animDuration >> 1);
      c = b < 0 ? -b : b;

      int e = (d = (animDuration >> 1) - c) * d / (animDuration >> 1);

      int f = (animDuration >> 1) - e;

      if (b < 0)
      {
        f = -f;
      }

      int g = f + (animDuration >> 1);

      cameraX = animFrame2 + g * animDelta / animDuration;
    }
    else
    {
      if (markerCount != 0)
      {
        fracTime += menuOffset;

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
        cameraX = animFrame2 + animDelta;
      }

      clampScroll();

      for (int f = 0; f < lineCount; f++)
      {
        // Needs levelRows[f + 1], which layout always writes for f below lineCount.
        if (levelRows[f] <= cameraX >> 10 && levelRows[f + 1] > cameraX >> 10) {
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

    introShown = false;

    if (i) {
      dialogX2 = a;
      dialogY = b;
      dialogW = f;
      dialogH = g;
      currentSceneKey = string;
      dialogWrap = j;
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

    levelRows[0] = 0;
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

        // levelRows[n] holds the top of line n in pixels; with glyphRuns of 1320 shorts the text
        // must stay within 220 rows and 1320 run entries, as neither is bounds-checked.
        levelRows[line] = (short) y;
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

      if ((levelRows[lineCountTotal - 1] - levelRows[line - 1]) > g) {
        line++;
        break;
      }
    }

    lineCount = line;

    introShown = true;
    isRunning = false;
  }

  private static void drawText(int font, int a, int b, int d)
  {
    if (!introShown)
      return;

    int e = gfx.getColor();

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
    int b2 = (pendingLine >= 0) ? (int) levelRows[pendingLine] : wrapWidth + 1;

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

          Graphics f_ = gfx;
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
    gfx.setColor(e);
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
      if (levelRows[m] - levelRows[currentLine] >= wrapWidth) {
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
      startAnimation(250, -(cameraX - (levelRows[currentLine] << 10)));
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

    startAnimation(250, (levelRows[currentLine] << 10) - cameraX);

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
}
