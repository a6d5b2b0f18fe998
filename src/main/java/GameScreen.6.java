import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static ByteReader mainReader;
    private static ByteReader auxReader;
    private static int readPosition;
    private static byte[] pngEndTag = "IEND".getBytes();
    private static byte[] pngDataTag = "IDAT".getBytes();
    private static byte[] imageBuffer = new byte[23889];
    private static byte[] imageScratch = new byte[23889];
    private static int imageLength;
    private static int scratchLength;
    private static int tickCount = 0;
    private static int frameCount = 0;
    private static int keyStates = 0;
    private static int gameSpeed = 1;
    private static boolean paused = false;
    private static int currentScreen = -1;
    private static Graphics screenGraphics = null;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int offsetX;
    private static int offsetY;
    private static int lastKey;
    private static boolean repaintNeeded;
    private static boolean soundOn;
    private static int loadedCount;
    private static byte[] settings;
    private static byte[] saveData;
    private static short[] textOffsets;
    private static int[] palette;
    private static boolean loaded;
    private static boolean running;
    private static long lastTickTime;
    private static boolean initialized;
    private static String[] texts = new String[386];
    private static boolean textsLoaded;
    private static Graphics graphics;
    private static boolean debugMode = false;
    private static boolean inputLocked;
    private static boolean menuOpen;
    private static boolean dialogOpen;
    private static boolean transitionActive;
    private static int[] keyCodes = new int[5];
    private static int layoutPass;
    private static int autoFocus;
    private static Widget[] widgets;
    private static int widgetCount;
    private static int[] eventArgs;
    private static int nextWidgetId;
    private static int[] freeSlots;
    private static int freeSlotCount;
    private static int animationStep;
    private static int focusedWidget;
    private static int pointerTravel;
    private static int pointerState;
    private static int defaultFocus;
    private static int[] touchXs;
    private static int[] touchYs;

    private static void drawWidget(int id, int layer, int x, int y, int width, int height) {
        // Built-in drawing runs only when no custom handler reports that it drew the widget.
        if (!drawCustom(id, widgets[slotOf(id)].handlers, layer, x, y, width, height)) {
            switch (widgets[slotOf(id)].type) {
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
        switch (widgets[slotOf(id)].type) {
            case 1:
                {
                    int query = 0;
                    int result;
                    switch (query) {
                        case 0:
                            // knob position along the slider's axis, clamped to the slider's size
                            result = getProperty(id, 4) == 0
                                    ? interpolatedX(id) < 0 ? 0 : interpolatedX(id) > widgets[slotOf(id)].width ? widgets[slotOf(id)].width : interpolatedX(id)
                                    : interpolatedY(id) < 0 ? 0 : interpolatedY(id) > widgets[slotOf(id)].height ? widgets[slotOf(id)].height : interpolatedY(id);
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
        Widget widget = widgets[slotOf(id)];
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
            // eventArgs[0] holds the previous value while the change event fires.
            eventArgs[0] = oldValue;
            fireEvent(id, 4194304);
        }
    }

    private static void setSliderKnob(int id, int value) {
        // This is the inverse of sliderValueFromKnob. With min 0, value 3 and scale 512, 3 * 512
        // >> 8 puts the knob at 6 px.
        int offset = value - getProperty(id, 1);
        boolean vertical = getProperty(id, 4) != 0;
        int scale = widgets[slotOf(id)].motion[24];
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
        widgets[slotOf(id)].type = 3;
        setProperty(id, 0, settingIndex);
        int checked = 0;
        // A negative setting index leaves the box unbound and unchecked. No event fires on
        // creation.
        if (settingIndex >= 0) {
            checked = settings[settingIndex] != 0 ? 1 : 0;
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
                settings[settingIndex] = (byte) value;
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
        Widget widget = widgets[slotOf(id)];
        widget.flags |= mask;
    }

    private static void clearFlags(int id, int mask) {
        Widget widget = widgets[slotOf(id)];
        widget.flags &= ~mask;
    }

    private static void invalidateMotion(int id, int unused) {
        Widget widget;
        ensureMotionData(widget = widgets[slotOf(id)]);
        // Motion data is created first, so the flag never refers to a missing block.
        widget.renderFlags |= 0x7000;
    }

    private static int getWidgetType(int id) {
        return widgets[slotOf(id)].type;
    }

    private static void destroyWidget(int id, boolean detached) {
        // The event fires first, while the widget and its children are still intact.
        fireEvent(id, 131072);
        Widget widget = widgets[slotOf(id)];
        // Children are passed detached = true, so they skip removing themselves from this widget's
        // children array while this loop is walking it.
        for (int i = 0; i < widget.childCount; i++) {
            destroyWidget(widget.children[i], true);
        }
        // Focus moves to the nearest ancestor with flag 0x80, or to the root (0) when none has it.
        if (focusedWidget == id) {
            int target;
            if ((target = focusedWidget) != 0) {
                // walk up to the nearest ancestor that can hold the focus
                while ((target = widgets[slotOf(target)].parent) != 0 && (widgets[slotOf(target)].flags & 0x80) == 0) {}
            }
            setFocus(target);
        }
        Widget parent = widgets[slotOf(widget.parent)];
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
        freeSlots[freeSlotCount] = slotOf(id);
        freeSlotCount++;
        releaseWidget(widget);
        widgetCount--;
    }

    private static int childSlot(Widget widget, int index) {
        return slotOf(widget.children[index]);
    }

    private static void setZOrder(int id, int zOrder) {
        Widget widget = widgets[slotOf(id)];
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
            Widget widget;
            if ((widget = widgets[slotOf(id)]).parent == -1) {
                return;
            }
            Widget parent = widgets[slotOf(widget.parent)];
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
                if (i == 0 || widgets[slotOf(parent.children[i - 1])].zOrder > widget.zOrder) {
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

    private static void ensureMotionData(Widget widget) {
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
        Widget widget = widgets[slotOf(id)];
        setState(id, state);
        for (int i = 0; i < widget.childCount; i++) {
            setStateRecursive(widget.children[i], state);
        }
    }

    private static void closeWidget(int id) {
        Widget widget;
        (widget = widgets[slotOf(id)]).animFrame = -2;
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

    private static Widget allocateWidget(int handler, int parentId) {
        // At least one free slot is required; freeSlotCount must be above zero.
        int slot = freeSlots[freeSlotCount - 1];
        freeSlotCount--;
        Widget widget;
        (widget = widgets[slot]).free = false;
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
        widgetCount++;
        // Starting from -1 makes setState(0) a real change, so the generic state event fires for
        // every new widget.
        widget.state = -1;
        setState(widget.id, 0);
        // The widget is appended last among its siblings, with no z-order sorting.
        if (parentId != -1) {
            Widget parent = widgets[slotOf(parentId)];
            Widget child = widgets[slotOf(widget.id)];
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
        Widget parent;
        // The parent's motion block must exist. Its stored position is shifted down by 8 to whole
        // pixels.
        int originX = (parent = widgets[slotOf(parentId)]).motion[0] >> 8;
        int originY = parent.motion[1] >> 8;
        // Starts at the largest int, so -1 is returned when there are no children. The strict
        // comparison lets the earliest child win a tie.
        long bestDistance = 2147483647L;
        int nearest = -1;
        for (int i = 0; i < parent.childCount; i++) {
            Widget child;
            int childX = (child = widgets[slotOf(parent.children[i])]).x + offsetXOrDefault(child.id, originX);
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
        Widget widget;
        // State 4 (closing) is final. Once a widget reaches it, every later change is ignored.
        if ((widget = widgets[slotOf(id)]).state == 4) {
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
                ensureMotionData(widgets[slotOf(widgetId)]);
                if (widgets[slotOf(widgetId)].motion[21] != 0) {
                    int[] motion = widget.motion;
                    Widget target;
                    int base = (target = widgets[slotOf(widget.id)]).motion[27];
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
            // is passed in eventArgs[0].
            widget.state = state;
            if (wantsStateEvents(id)) {
                eventArgs[0] = oldState;
                eventArgs[1] = state;
                fireEvent(id, 1048576);
            }
        }
    }

    private static int getState(int id) {
        if (id == -1) {
            return -1;
        }
        return widgets[slotOf(id)].state;
    }

    private static int getX(int id) {
        if (id == -1) {
            return 0;
        }
        return widgets[slotOf(id)].x;
    }

    private static int getY(int id) {
        if (id == -1) {
            return 0;
        }
        return widgets[slotOf(id)].y;
    }

    private static int getWidth(int id) {
        if (id == -1) {
            return 0;
        }
        return widgets[slotOf(id)].width;
    }

    private static int getHeight(int id) {
        if (id == -1) {
            return 0;
        }
        return widgets[slotOf(id)].height;
    }

    // Type-specific query; Integer.MIN_VALUE means the widget has no answer.
    private static int queryWidget(int id, int query, int[] args) {
        // An id of -1 yields -1, not Integer.MIN_VALUE, so the OrDefault helpers use -1 instead of
        // their fallback.
        if (id == -1) {
            return -1;
        }
        int result = Integer.MIN_VALUE;
        switch (widgets[slotOf(id)].type) {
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
        Widget widget;
        if ((widget = widgets[slotOf(id)]).motion == null) {
            return 0;
        }
        // Positions in motion are 8.8 fixed point, and weight is animationStep out of 16, scaled
        // to 256. For step 8 (weight 128), current 2560 and previous 0 give 2560 * 128 >> 16 = 5
        // px.
        long weight = ((long) animationStep << 8) / 16L;
        return (int) (widget.motion[0] * weight + widget.motion[2] * (256L - weight) >> 16);
    }

    private static int interpolatedY(int id) {
        Widget widget;
        if ((widget = widgets[slotOf(id)]).motion == null) {
            return 0;
        }
        long weight = ((long) animationStep << 8) / 16L;
        return (int) (widget.motion[1] * weight + widget.motion[3] * (256L - weight) >> 16);
    }

    private static int absoluteX(int id, int x) {
        int parentId;
        for (; id != -1; id = parentId) {
            Widget widget = widgets[slotOf(id)];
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
            Widget widget = widgets[slotOf(id)];
            int scroll = 0;
            if (widget.parent != -1) {
                scroll = offsetYOrDefault(widget.id, interpolatedY(widget.parent));
            }
            parentId = widget.parent;
            y = y + widget.y + scroll;
        }
        return y;
    }

    private static void releaseWidget(Widget widget) {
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
        defaultFocus = id;
        // The default is applied only in autoFocus mode 1, and only while no widget with flag 0x80
        // holds the focus.
        if (autoFocus == 1 && defaultFocus != -1 && (focusedWidget == -1 || (widgets[slotOf(focusedWidget)].flags & 0x80) == 0)) {
            setFocus(defaultFocus);
        }
    }

    private static void resetWidgets() {
        for (int i = 0; i < 250; i++) {
            releaseWidget(widgets[i]);
        }
        freeSlotCount = 0;
        // Slots are pushed from 249 down, so the first pop returns slot 0, which the root takes.
        for (int i = 249; i >= 0; i--) {
            freeSlots[freeSlotCount] = i;
            freeSlotCount++;
        }
        layoutPass = 0;
        widgetCount = 0;
        animationStep = 0;
        Widget root;
        (root = allocateWidget(0, -1)).id = 0;
        root.y = 0;
        root.x = 0;
        root.width = 240;
        root.height = 297;
        setFlags(0, 1024, true);
        setWidgetName(0, "ROOT");
        autoFocus = 1;
        setDefaultFocus(-1);
        autoFocus = 0;
        focusedWidget = -1;
        setFocus(0);
        setInputMode(1);
        pointerState = 0;
        defaultFocus = -1;
        pointerTravel = 0;
    }

    private static void setWidgetName(int id, String name) {
        // Concatenation turns a null name into the string "null".
        widgets[slotOf(id)].name = "" + name;
    }

    private static String getWidgetName(int id) {
        return widgets[slotOf(id)].name;
    }

    // Grows the property list with zeros as needed before storing the value.
    private static void setProperty(int id, int index, int value) {
        if (widgets[slotOf(id)].propertyCount <= index) {
            // With no properties and index 4, five zeros are appended, so entries 0–4 exist.
            for (int i = 0; i <= index; i++) {
                if (widgets[slotOf(id)].properties == null || widgets[slotOf(id)].propertyCount >= widgets[slotOf(id)].properties.length) {
                    widgets[slotOf(id)].properties = growArray(widgets[slotOf(id)].properties);
                }
                widgets[slotOf(id)].properties[widgets[slotOf(id)].propertyCount] = 0;
                widgets[slotOf(id)].propertyCount++;
            }
        }
        widgets[slotOf(id)].properties[index] = value;
    }

    private static int getProperty(int id, int index) {
        // There is no bounds check. The index must already have been created by setProperty.
        return widgets[slotOf(id)].properties[index];
    }
}
