import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so every instance shares it. palette2 is one reader shared by both record
 * loaders and released with closeReader after each.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   private static ByteReader reader;
   private static ByteReader palette2;

   private static int[] argbBuffer;
   private static int chunkPos;

   private static int counter;

   private static byte[] iendTag = "IEND".getBytes();
   private static byte[] idatTag = "IDAT".getBytes();
   private static byte[] readBuffer = new byte[4096];
   private static byte[] pixelBuffer = new byte[23889];

   private static Image[] images = new Image[290];

   private static int frameCounter5 = 0;

   private static int currentTime;

   private static int accumulatedMs;

   private static int frameDelta;

   private static int clipWidth2;

   private static byte[] flagBytes;
   private static int[] intTable;

   private static Graphics backGraphics;

   private static ByteArrayOutputStream byteBuffer;
   private static DataOutputStream dataOut;

   private static boolean flagS;

   private static int gameState;
   private static int[] itemIds = new int[11];

   private static int selectedItem;

   private static int itemKind;

   private static int cursorX2;

   private static int cursorY;

   private static int nextPhase;

   private static int cursorY2;

   private static int actorCount;

   private static int focusMode;
   private static int animDuration;

   private static int aiCount;

   private static int ajCount;

   private static int[] cosTable;
   private static int[] animTable;

   private static boolean canContinue;
   private static boolean dialogOpened;
   private static boolean exitRequested;

   private static boolean hasSave;

   private static int menuType;

   private static boolean attacking;
   private static boolean autoPlaying;

   private static int[] animTimers;
   private static int[] animIndices;

   private static int[] colorB;

   private static int menuKind;

   private static int scrollOffset;

   private static int fadeLevel3;

   private static int pageIndex2;

   private static int cursorIndex2;

   private static int activeItem;

   private static int contentWidth;

   private static int contentHeight2;

   private static boolean flagF;

   private static int highlightIndex;

   private static int animStep2;

   private static int dialogHeightOffset;

   private static int menuState;

   private static boolean isLoopRunning;
   private static boolean actionPending;

   private static boolean hasFocus;

   private static boolean flagG;

   private static boolean flagH;

   private static int blinkTimer;

   private static int fadeInAmount;

   private static int fadeInDir;

   private static String loadedName;

   private static int fadeOut;
   private static int boostTimer;

   private static int currentIndex;
   private static boolean hasPendingEvent;

   private static int panelProgress;

   private static int drawPhase;

   private static int bgOffsetX;

   private static int bgOffsetY;

   private static int bgScale;

   private static boolean busy;
   private static boolean autoPlay;

   private static boolean confirmFlag;

   private static int bannerWidth;

   private static int bannerHeight;

   private static int[] cells;

   private static int[] eventList;

   private static int scriptPos;

   private static int boxWidth2;

   private static int boxHeight3;

   private static int clipRight;

   private static int camPos;

   private static int clipTop;

   private static int camTarget;

   private static int facingIndex;
   private static boolean actionQueued;

   private static boolean hasExtra;

   private static int cooldown;
   private static int cooldown2;

   private static boolean isLooping2;

   private static boolean hasEntry;

   private static int editCursor;

   private static int entryIndex;

   private static int choiceIndex2;

   private static int eventType;

   private static int shuffleFlag;

   private static int shuffleSeed;

   private static boolean isRandomized;

   private static int[] eventData;

   private static int eventLength;

   private static int choiceStart;

   private static int choiceEnd;

   private static int choiceTarget;
   private static int[] choiceOrder;

   private static int currentPage;

   private static int choiceCount;

   private static int[] choiceTargets;

   private static int alignMode;

   private static int maxLives;

   private static int hotspotIndex;

   private static int hotspotX;

   private static int bannerIndex;

   private static int hotspotW;
   private static int hotspotH;

   private static int hotspotMode;

   private static int eventStep;

   private static int timeoutMs;

   private static int eventState;

   private static boolean attackPending;

   private static boolean dirtyFlag;

   private static int blockStart;

   private static int blockEnd;

   private static boolean isComplete;

   private static int[] bankTable;
   private static String[] bankNames;

   private static int bankIndex;

   private static int[] objectTable;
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

   private static void readEventTable() {
      byte[] bytes;
      if ((bytes = readRecord("nciEvi")) == null) {
         return;
      }

      try {
         palette2 = wrapBytes(bytes);
         // Big-endian 32-bit count, or -1 when fewer than 4 bytes remain and canPeek fails. Any
         // exception, including a null table or a negative count, is swallowed and leaves
         // bankTable with whatever was read so far.
         int textLen = (palette2.pos += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : palette2.bytes[palette2.pos - 4] << 24 | (palette2.bytes[palette2.pos - 3] & 255) << 16 | (palette2.bytes[palette2.pos - 2] & 255) << 8 | palette2.bytes[palette2.pos - 1] & 255;
         if (bankTable.length != textLen) {
            bankTable = null;
            bankTable = new int[textLen];
         }

         // every third value is a 32-bit int, the others are single bytes
         for(int i = 0; i < textLen; ++i) {
            // Single-byte values are sign-extended, so they range from -128 to 127.
            bankTable[i] = i % 3 == 2 ? ((palette2.pos += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : palette2.bytes[palette2.pos - 4] << 24 | (palette2.bytes[palette2.pos - 3] & 255) << 16 | (palette2.bytes[palette2.pos - 2] & 255) << 8 | palette2.bytes[palette2.pos - 1] & 255) : (++palette2.pos > palette2.limit && !canPeek(palette2, 1) ? -1 : palette2.bytes[palette2.pos - 1]);
         }

         palette2 = closeReader(palette2);
      } catch (Exception var3) {
      }

   }

   private static void loadBankNames(int type) {
      bankIndex = type;
      // Old strings are cleared before the list is rebuilt for the given type.
      clearStrings(bankNames);
      bankNames = buildMenuList(type, bankTable, 3, 2, 0);
   }

   private static int readBankEntry(int eventId) {
      return countItemsOfType(bankTable, 3, eventId);
   }

   private static boolean tryEnterScene(int eventId, int mode, boolean playSound) {
      if (playSound) {
         playBGM(16, 128, 1);
      }

      flagH = true;
      blinkTimer = 0;
      boolean activated;
      // The trigger cascade and the rebuilt name list follow only when markItem reports
      // activation.
      if (activated = markItem(bankTable, 3, eventId, 1, true)) {
         while(scanTriggers()) {
         }

         loadBankNames(bankIndex);
      }

      return activated;
   }

   private static boolean hasEntryWithFlag(int eventId, int sub) {
      boolean val = false;
      int pos = findItemIndex(bankTable, 3, eventId);
      if (pos != -1) {
         // Only the low 5 bits of the entry's second value are compared.
         val = (bankTable[pos * 3 + 1] & 31) == sub;
      }

      return val;
   }

   private static int readEntryField(int eventId, int field) {
      // field is not used. eventId is an entry index here, and the value always comes from offset
      // 1 of that entry.
      return bankTable[eventId * 3 + 1];
   }

   private static int findBankEntry(int index) {
      return findItemIndex(bankTable, 3, index);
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
      } catch (Exception var4) {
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
         palette2 = wrapBytes(bytes);
         int textLen = (palette2.pos += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : palette2.bytes[palette2.pos - 4] << 24 | (palette2.bytes[palette2.pos - 3] & 255) << 16 | (palette2.bytes[palette2.pos - 2] & 255) << 8 | palette2.bytes[palette2.pos - 1] & 255;
         // The table must already exist; a null table throws here, the exception is swallowed and
         // nothing is loaded.
         if (objectTable.length != textLen) {
            objectTable = null;
            objectTable = new int[textLen];
         }

         for(int i = 0; i < textLen; ++i) {
            objectTable[i] = (palette2.pos += 4) > palette2.limit && !canPeek(palette2, 4) ? -1 : palette2.bytes[palette2.pos - 4] << 24 | (palette2.bytes[palette2.pos - 3] & 255) << 16 | (palette2.bytes[palette2.pos - 2] & 255) << 8 | palette2.bytes[palette2.pos - 1] & 255;
         }

         palette2 = closeReader(palette2);
      } catch (Exception var3) {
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
         int index;
         if ((index = objectTable[pos + 1]) == 2) {
            int count;
            if ((count = objectTable[pos + 3]) > 0) {
               int p = pos + 6;
               boolean allVisibleNone = true;

               for(int i = 0; i < count; ++i) {
                  int id = objectTable[p++];
                  int flag = findItemIndex(objectTable, objectStride, id);
                  if (objectTable[flag + 1] != 1) {
                     allVisibleNone = false;
                     break;
                  }
               }

               if (allVisibleNone && checkObjectTrigger(objectTable[pos], 0)) {
                  isScanning = false;
                  return true;
               }
            }

            int bankCount;
            if ((bankCount = objectTable[pos + 4]) > 0) {
               int p = pos + 6 + objectTable[pos + 3];
               boolean allVisibleNone = true;

               for(int i = 0; i < bankCount; ++i) {
                  int id = objectTable[p++];
                  int flag = findBankEntry(id);
                  if (readEntryField(flag, 1) != 1) {
                     allVisibleNone = false;
                     break;
                  }
               }

               if (allVisibleNone && checkObjectTrigger(objectTable[pos], 0)) {
                  isScanning = false;
                  return true;
               }
            }
         }

         int count;
         if (index == 0 && (count = objectTable[pos + 5]) > 0) {
            int p = pos + 6 + objectTable[pos + 3] + objectTable[pos + 4];
            boolean allVisibleNone = true;

            for(int i = 0; i < count; ++i) {
               int id = objectTable[p++];
               int flag = findBankEntry(id);
               if (readEntryField(flag, 1) != 1) {
                  allVisibleNone = false;
                  break;
               }
            }

            if (allVisibleNone && checkObjectTrigger(objectTable[pos], 1)) {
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
      objectIndex = type;
      clearStrings(footerTable);
      footerTable = buildMenuList(type, objectTable, objectStride, 2, 1);
   }

   private static int findObjectEntry(int eventId) {
      return countItemsOfType(objectTable, objectStride, eventId);
   }

   private static boolean checkObjectTrigger(int eventId, int action) {
      boolean activated;
      // Cascades only while a name list is loaded. objectIndex is -1 from the time the table is
      // parsed until loadObjectNames is called.
      if ((activated = markItem(objectTable, objectStride, eventId, action, true)) && objectIndex != -1) {
         while(scanTriggers()) {
         }

         loadObjectNames(objectIndex);
      }

      return activated;
   }

   private static int readObjectField(int eventId, int field) {
      // field is not used. eventId is an entry index here, and the value always comes from offset
      // 1 of that entry.
      return objectTable[eventId * objectStride + 1];
   }

   private static int parseEventScript(int[] entries, int offset) {
      maxObjectId = entries[1];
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

               cells = null;
               cells = new int[count];
               System.arraycopy(entries, pos, cells, 0, count);
               pos = end + 1;
               break;
            case -16776995:
               ++pos;
               break;
            case -16776960:
               pos = scanSegments(entries, pos);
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
      // loadSegment returns -100.
      if ((id = loadSegment(10, new StringBuffer().append("EPISODE").append(episodeNo).append("_SCENE").append(frameCounter3).toString())) == -100) {
         loadSection(20);
         loadSegments(17);
         int[] entries = readIntChunk(10, 65541, (int[])null);
         runSceneScript(entries, 0);
      }

      return id;
   }

   private static int runSceneScript(int[] entries, int offset) {
      failState = entries[1];
      activeIds = null;
      activeIds = new int[entries[2]];
      // Header: [1] fail object id, [2] count of active ids, [3] count of block ids. The ids
      // follow from [4], then the block ids, then the tokens. E.g. [2] = 3 puts the ids at 4 to 6
      // and the first block id at 7.
      System.arraycopy(entries, 4, activeIds, 0, activeIds.length);
      int[] data2 = readIntChunk(keyToMediaType(65543), 65543, (int[])null);

      int i;
      for(i = 0; i < activeIds.length; ++i) {
         // A -1 in the lookup means the id has no section to load.
         if (data2[activeIds[i]] != -1) {
            loadSection(data2[activeIds[i]]);
         }
      }

      int pos = 4 + activeIds.length;

      for(i = 0; i < entries[3]; ++i) {
         runEventBlock(entries[pos]);
         ++pos;
      }

      dialogHeightOffset = 22;
      menuKind = -1;
      removeSprites(-1, -1);
      editCursor = 0;

      for(i = 0; i < 4; ++i) {
         animIndices[i] = -1;
      }

      loadProgress2();
      defaultMusic = 27;

      // Each case must move pos past its own data; an unknown token leaves pos unchanged.
      do {
         switch (entries[pos]) {
            case -16777212:
               menuType = 1;
               pos = loadDialog(entries, pos);
               attacking = true;
               defaultMusic = 27;
               break;
            case -16777198:
               pos = loadLevel(entries, pos);
               break;
            case -16777196:
               menuType = 2;
               pos = loadScript(entries, pos);
               break;
            case -16777166: {
               menuType = 4;
               loadSegments(5);
               int v4 = 0;
               boxWidth2 = entries[pos + 1];
               boxHeight3 = entries[pos + 2];
               clipTop = boxWidth2;
               camTarget = camPos = boxWidth2 << 16;
               // Positions are 16.16 fixed point: width 3 and height 5 give camPos 196608, and
               // clipRight 327680 from the larger side.
               clipRight = (boxWidth2 >= boxHeight3 ? boxWidth2 : boxHeight3) << 16;
               pos += 3;
               attacking = false;

               // Only the markers handled here may come before -16777164; any other value leaves
               // pos unchanged.
               while(entries[pos] != -16777164) {
                  switch (entries[pos]) {
                     case -16777212:
                        pos = parseAnimation(entries, pos, -1, false, true, false);
                        attacking = true;
                        break;
                     case -16777208:
                     case -16777207: {
                        int slot = entries[pos] == -16777208 ? 0 : 1;
                        animIndices[slot] = entries[pos + 1];
                        colorB[slot] = entries[pos + 2];
                        pos += 3;
                        break;
                     }
                     default:
                        break;
                  }
               }

               // eventList starts at the -16777164 marker and stops before -16777165, which is
               // skipped.
               int end = pos;

               do {
                  ++v4;
                  ++end;
               } while(entries[end] != -16777165);

               eventList = null;
               eventList = new int[v4];
               System.arraycopy(entries, pos, eventList, 0, v4);
               // Without a -16777212 animation, slots 2 and 3 are cleared and both timers restart
               // at 300.
               if (hasExtra = !attacking) {
                  for(int k = 0; k < 2; ++k) {
                     animIndices[k + 2] = -1;
                     animTimers[k] = 300;
                  }
               }

               autoPlaying = startDialog(boxHeight3 > 2 ? 8 : 9);
               cooldown2 = 300;
               cooldown = 300;
               scriptPos = 0;
               hasScriptOp(boxWidth2);
               facingIndex = 0;
               actionQueued = false;
               hasEntry = false;
               isLooping2 = false;
               entryIndex = -1;
               pos = end + 1;
               break;
            }
            case -16777146: {
               menuType = 6;
               hotspotX = -1;
               hotspotIndex = -1;
               hotspotW = -1;
               bannerIndex = -1;
               hotspotMode = -1;
               hotspotH = -1;
               timeoutMs = 400;
               attackPending = false;
               dirtyFlag = false;
               alignMode = -1;
               eventLength = 0;
               int end = pos;

               do {
                  ++eventLength;
                  ++end;
               } while(entries[end] != -16777145);

               eventData = null;
               eventData = new int[eventLength];
               System.arraycopy(entries, pos, eventData, 0, eventLength);
               int headerPos = 0;
               choiceCount = 0;

               // headerPos ends at the last -16777146 in the copy. The copy starts at that marker,
               // so index 0 always matches.
               for(int k = 0; k < eventLength; ++k) {
                  if (eventData[k] == -16777142) {
                     ++choiceCount;
                  }

                  if (eventData[k] == -16777146) {
                     headerPos = k;
                  }
               }

               int foundCount = findObjectEntry(0) + findObjectEntry(1);
               eventType = eventData[headerPos + 1];
               eventState = 3;
               // Type 5 behaves as type 1 with the order randomised.
               if (eventType == 5) {
                  eventType = 1;
                  isRandomized = true;
               }

               // Complete when the objects counted for kinds 0 and 1 together equal the number of
               // -16777142 choices. maxLives keeps its old value for type 3 or a completed event.
               isComplete = foundCount == choiceCount;
               if (eventType != 3 && !isComplete) {
                  maxLives = choiceCount;
               }

               shuffleFlag = eventData[headerPos + 2];
               shuffleSeed = eventData[headerPos + 3];
               int endBlock = eventData[headerPos + 4];
               int startBlock = eventData[headerPos + 5];
               int targetBlock = eventData[headerPos + 6];
               choiceEnd = 0;
               choiceStart = 0;
               choiceTarget = 0;
               int by = 0;

               // choiceStart, choiceEnd and choiceTarget become the positions of the Nth -16777212
               // token before -16777209, counting from 0. A block number that is never reached
               // leaves its position at 0.
               for(int k = 0; eventData[k] != -16777209; ++k) {
                  if (eventData[k] == -16777212) {
                     if (by == endBlock) {
                        choiceEnd = k;
                     }

                     if (by == startBlock) {
                        choiceStart = k;
                     }

                     if (by == targetBlock) {
                        choiceTarget = k;
                     }

                     ++by;
                  }
               }

               currentPage = 0;
               if (eventType == 1) {
                  blockStart = -1;
                  blockEnd = -1;
                  blockStart = 0;
                  blockEnd = 0;
                  dirtyFlag = true;
               } else {
                  blockStart = 0;
                  blockEnd = 0;
               }

               choiceOrder = null;
               choiceOrder = new int[choiceCount];
               if (shuffleFlag == 0) {
                  for(int k = 0; k < choiceCount; ++k) {
                     choiceOrder[k] = k;
                  }
               } else {
                  for(int k = 0; k < choiceCount; ++k) {
                     choiceOrder[k] = -1;
                  }

                  // fill with a random permutation of the choice indices
                  int filled = 0;

                  // Draws until every index from 0 to choiceCount-1 is placed, rejecting repeats.
                  // With choiceCount 0 the loop is skipped, so the modulo never divides by zero.
                  while(filled < choiceCount) {
                     int pick = nextRandom() % choiceCount;
                     boolean exists = false;

                     for(int k = 0; k < choiceCount; ++k) {
                        if (choiceOrder[k] == pick) {
                           exists = true;
                           break;
                        }
                     }

                     if (!exists) {
                        choiceOrder[filled] = pick;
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
               } while(eventData[scan] != -16777143);

               // At least 3 slots are kept; slots with no listed target stay -1.
               if (targetCount < 3) {
                  targetCount = 3;
               }

               choiceTargets = null;
               choiceTargets = new int[targetCount];

               for(int k = 0; k < targetCount; ++k) {
                  choiceTargets[k] = -1;
               }

               int amount = 0;

               for(int k = headerPos + 7 + 1; eventData[k] != -16777143; ++k) {
                  choiceTargets[amount] = eventData[k];
                  ++amount;
               }

               choiceIndex2 = -1;
               setItemKind(1);
               eventStep = 1;
               if (1 < 1) {
                  eventStep = 1;
               }

               pos = end + 1;
               break;
            }
            case -16777086: {
               objectIndex = -1;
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
               bankIndex = -1;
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
               pos = scanSegments(entries, pos);
               break;
            case -16776913:
               ++pos;
               break;
            default:
               break;
         }
      } while(pos < entries.length);

      // busy only in mode 2; autoPlay in modes 2 and 4.
      busy = menuType == 2;
      autoPlay = busy | menuType == 4;
      menuKind = -1;
      activeItem = -1;
      pageIndex2 = 0;
      cursorIndex2 = 0;
      contentWidth = 1;
      contentHeight2 = 1;
      scrollOffset = 0;
      fadeLevel3 = 0;
      bgOffsetY = bgScale = 1;
      bgOffsetX = 0;
      randomCoordinate(10, 1024);
      bannerHeight = 148;
      bannerWidth = 195;
      layoutMenu();
      dialogHeightOffset = 22;
      // currentIndex still holds the value from before this scene here. It is reset to -1 just
      // below, so loadSelection must come first.
      if (menuKind == 0 && currentIndex != -1 || menuState == 6) {
         loadSelection(currentIndex, hasPendingEvent);
      }

      fadeInDir = fadeInAmount = 0;
      boostTimer = fadeOut = 0;
      currentIndex = -1;
      drawPhase = panelProgress = 0;
      flagG = hasFocus = false;
      flagH = false;
      blinkTimer = 0;
      isLoopRunning = false;
      actionPending = false;
      menuState = -1;
      flagF = false;
      highlightIndex = -1;
      animStep2 = -1;
      confirmFlag = false;
      loadedName = "";
      isFadingIn = true;
      isDirtyFrame = false;
      fadeTimer = 0;
      loadProgress();
      saveProgress();
      loadSound(1);
      clearKeyStates();
      // Returns the position just past the last token read.
      return pos + 1;
   }

   private static void runEventBlock(int segId) {
      // Ids above 65535 name a chunk. Smaller ids pick a triple from intTable starting at 99, e.g.
      // id 4 reads intTable[111] to [113].
      int[] data = segId > 65535 ? readIntChunk(keyToMediaType(segId), segId, (int[])null)
            : loadIntArray(intTable[99 + segId * 3], intTable[99 + (segId * 3 + 1)], intTable[99 + (segId * 3 + 2)], (int[])null);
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
               pos = scanSegments(data, pos);
               break;
            default:
               break;
         }
      } while(pos < data.length);

   }

   private static void selectObject(int id) {
      showGameOver(true);
      // Only the low 16 bits count, so 0x10005 selects object 5.
      selectedObjectId = id & 0xffff;
      isDirtyFrame = true;
      fadeTimer = 0;
      // Reaching the fail object saves inventory and progress, then drops the mode's own record
      // and the shared dialog, event and object records.
      if (selectedObjectId == failState) {
         saveInventory();
         saveProgress2();
         switch (menuType) {
            case 2:
               deleteRecord("nciHid");
               break;
            case 4:
               deleteRecord("nciInt");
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

      // Ids above maxObjectId store 0. The byte cast keeps the low 8 bits, so ids above 127 read
      // back negative.
      flagBytes[3] = selectedObjectId <= maxObjectId ? (byte)selectedObjectId : 0;
      loadOptions();
   }
}
