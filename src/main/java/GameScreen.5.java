import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader reader;
    private static ByteReader auxReader;
    private static int streamOffset;
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static boolean imageReady = false;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBuffer = new byte[23889];
    private static boolean flipActive;
    private static int lineHeight;
    private static int decodeOffset;
    private static byte[] bufferB = new byte[23889];
    private static int activeLayer;
    private static Image[] frameImages = new Image[67];
    private static int[] frameDelays = new int[65];
    private static int frameCounter = 0;
    private static int tickCounter = 0;
    private static int frameScale = 1;
    private static int lastTick;
    private static byte[][] resourceData;
    private static PlayerListener playerListener = new SoundListener();
    private static Font smallFont = Font.getFont(64, 1, 8);
    private static Font mediumFont = Font.getFont(64, 1, 0);
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font plainFont = Font.getFont(0, 0, 8);
    private static int cachedFontId = -1;
    private static int cachedFontKey = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int currentTime;
    private static int clipHeight;
    private static int screenMode;
    private static int[] frameTimes = new int[4];
    private static byte[] flagBytes;
    private static byte[] elementTable;
    /**
     * Layout as read here: a menu's node offset is at 225 + menu id. Node records start at 152 +
     * offset as [kind with 0x8000 leaf bit, value, count, entries...]. Command records are at 239
     * + id*4 as [type, value, hidden when 2, label index].
     */
    private static short[] indexTable;
    private static boolean dirty3;
    private static boolean isTitleScreen;
    private static boolean dirtyRegion;
    private static int lastCommand;
    private static String[] labels = new String[386];
    private static int[] keyQueueCodes = new int[20];
    private static boolean busy2;
    private static boolean paused2;
    private static GameMidlet midlet;
    private static boolean flagT;
    private static boolean transitioning;
    private static boolean animating;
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
    private static int pageIndex;
    private static String bodyText;
    private static Sprite[] sprites;
    private static int[] actionIds;
    private static int actionCount;
    private static int focusMode;
    private static int searchResult;
    private static Particle[] particles;
    private static int effectCount;
    private static int rightMargin;
    private static int bottomMargin;
    private static int leftMargin;
    private static int topMargin;
    private static int cameraX;
    private static int currentFocus;
    private static int lastFrame;
    private static short[] comboCosts = new short[220];
    private static int lineCount;
    private static int[] chunkOffsets2;
    private static int[] coordsY;
    private static boolean[] dialogSeen;
    private static int[] catalogTable;
    private static int currentEpisode;
    private static int pathLen;
    private static boolean blockMoves;
    private static boolean fastMode;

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
                flagT=true;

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
                    flagT=true;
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
                    flagT=true;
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

            if(!transitioning && !animating)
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
            flagT=true;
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

        if(transitioning)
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
            if(!sprites[i].active && sprites[i].tileIds == tileIds)
                return i;

        for(int i = tileIds % 250 + 1; i < 250; i++)
            if(!sprites[i].active && sprites[i].tileIds == tileIds)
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
        notifyNode(focused.tileIds,2097152);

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
            if((p = sprites[findNodeIndex(n.parent)]).offsets == null)
                return;

            relX = pickX(n.tileIds, p.offsets[0] >> 8);
            relY = pickY(n.tileIds, p.offsets[1] >> 8);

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
        searchResult=-1;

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
                candidate = sprites[0].tileIds;

                while(slot < 250)
                {
                    if(!sprites[slot].active && candidate != node && (sprites[findNodeIndex(candidate)].flags & mask) == mask)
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
                    candidate = sprites[slot % 250].tileIds;
                }

                searchResult=bestNode;
                break;
            }

            default:
                break;
        }

        return searchResult;
    }

    private static int searchNearestNode(int node,int originX,int originY,int dirX,int dirY,int mask,int best)
    {
        Sprite child;
        Sprite sprite;
        int i;

        sprite = sprites[findNodeIndex(node)];

        for(i = 0; i < sprite.childCount; i++)
        {
            if((child = sprites[findNodeIndex(sprite.children[i])]).tileIds != actionCount && !isImageLayer(child.tileIds))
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
                    computeChildBounds(child.tileIds);

                    int offsetX = 0;
                    int offsetY = 0;

                    if(((dirY < 0) ? -dirY : dirY) > ((dirX < 0) ? -dirX : dirX))
                    {
                        if(dirY > 0)
                            offsetY = 0 + bottomMargin;
                        else
                            offsetY = 0 + topMargin;
                    }
                    else if(dirX > 0)
                        offsetX = 0 + rightMargin;
                    else
                        offsetX = 0 + leftMargin;

                    best = searchNearestNode(child.tileIds, originX - nodeX + offsetX, originY - nodeY + offsetY, dirX, dirY, mask, best);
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
                            // scores above the best so far replace searchResult.
                            if((lengthSq = toX * toX + toY * toY) != 0
                                    && (score = ((toX * dirX + toY * dirY) << 8) / lengthSq) >= 0 && score > best)
                            {
                                best = score;
                                searchResult = child.tileIds;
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
        particles[effectCount].x = originAlpha;
        particles[effectCount].y = targetAlpha;
        particles[effectCount].state = 1;
        particles[effectCount].startTime=currentTime;
        effectCount++;
    }
}
