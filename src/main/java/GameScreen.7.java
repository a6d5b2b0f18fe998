import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static ByteReader reader;

    private static ByteReader palette2;
    private static int[] argbBuffer;
    private static int counter;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBuffer = new byte[23889];
    private static int lineHeight;
    private static int fontDescent;
    private static byte[] bufferB = new byte[23889];

    private static int activeLayer;

    private static int frameCounter4 = 0;
    private static int frameCounter5 = 0;

    private static int frameScale = 1;

    private static int currentSoundId;

    private static int cachedFontKey = -1;
    private static Graphics cachedGraphics = null;

    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight2;

    private static int clipH;

    private static int currentTime;

    private static int accumulatedMs;

    private static boolean blinkOn;

    private static byte[] flagBytes;

    private static byte[] elementTable;

    private static short[] indexTable;

    private static long startTime;

    private static boolean isRunning;
    private static int[] keyQueueCodes = new int[20];

    private static boolean isDirty;

    private static boolean escapeAvailable = false;

    private static int[] itemFlags = new int[5];

    private static int renderMode;

    private static Sprite[] sprites;
    private static int[] actionIds;

    private static int fadeLevel;
    private static int borderLeft;

    private static int alphaCounter;

    private static int anchorY;

    private static int anchorX;

    private static int[] chunkOffsets2;

    private static int[] chunkLengths;

    private static int[] coordsY;

	/**
	 * When index reaches valueLimit, index + 1 zero entries are appended (growing via growArray
	 * when full). Index then lies below valueCount before the write.
	 */
	private static void setCell(int layer, int index, int value) {
		if (sprites[findNodeIndex(layer)].valueLimit <= index) {
			for (int n = 0; n <= index; n++) {
				if (sprites[findNodeIndex(layer)].values == null || sprites[findNodeIndex(layer)].valueCount >= sprites[findNodeIndex(layer)].values.length) {
					sprites[findNodeIndex(layer)].values = growArray(sprites[findNodeIndex(layer)].values);
				}
				sprites[findNodeIndex(layer)].values[sprites[findNodeIndex(layer)].valueCount] = 0;
				sprites[findNodeIndex(layer)].valueCount++;
			}
		}
		sprites[findNodeIndex(layer)].values[index] = value;
	}

	/**
	 * A missing array or an index at or past valueCount reads as 0.
	 */
	private static int getCell(int layer, int index) {
		if (sprites[findNodeIndex(layer)].values != null && sprites[findNodeIndex(layer)].valueCount > index) {
			return sprites[findNodeIndex(layer)].values[index];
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
    		savedClipHeight = clipHeight2;

    		layerX = sumX(layer.id, 0);
    		layerY = sumY(layer.id, 0);
    		if ((layer.flags & 0x40) != 0) {
    			if (layer.type != 0) {
    				drawNode(layer.id, 0, layerX, layerY, layer.width, layer.height);
    			} else {
    				drawMenuItem(layer.id, layer.values, 0, layerX, layerY, layer.width, layer.height);
    			}
    		}

    		// The box is one pixel larger than width and height. Example: layer at (10, 20), size
    		// 30x40, clip (0, 0, 25, 100) gives clip (10, 20, 15, 41).
    		int spanWidth = layer.width + 1;
    		int spanHeight = layer.height + 1;
    		int boxWidth = spanWidth;
    		int top = layerY;
    		int left = layerX;
    		int clipLeft = clipX;
    		int clipTop = clipY;
    		int clipRight = clipLeft + clipWidth;
    		int clipBottom = clipTop + clipHeight2;

    		int newLeft = left;
    		int newTop = top;
    		int newRight = left + boxWidth;
    		int newBottom = top + spanHeight;
    		if (left < clipLeft) {
    			newLeft = clipLeft;
    		}

    		if (newRight > clipRight) {
    			newRight = clipRight;
    		}

    		if (top < clipTop) {
    			newTop = clipTop;
    		}

    		if (newBottom > clipBottom) {
    			newBottom = clipBottom;
    		}

    		setClipRect(newLeft, newTop, newRight - newLeft, newBottom - newTop);

    		for (int child = layer.childCount - 1; child >= 0; child--) {
    			drawLayer(sprites[getChildId(layer, child)]);
    		}

    		setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

    		if ((layer.flags & 0x40) != 0) {
    			if (layer.type != 0) {
    				drawNode(layer.id, 1, layerX, layerY, layer.width, layer.height);
    			} else {
    				drawMenuItem(layer.id, layer.values, 1, layerX, layerY, layer.width, layer.height);
    			}
    		}
    	}
    }

    private static void translateLayer(int layer, int dx, int dy) {
    	Sprite node = sprites[findNodeIndex(layer)];

    	Sprite alias = node;

    	node.x += dx;
    	alias.y += dy;
    }

    // Removes the first widget whose timeout has run out.
    private static void tickAnimations() {
    	int slot = 0;

    	int layerId = sprites[0].id;

    	// Visits slots 0 to 249 of sprites and removes at most one widget per call.
    	while (slot < 250) {
    		Sprite node;
    		// lastTick -1 means no timeout; -2 expires at once regardless of time.
    		if (!sprites[slot].skip && (node = sprites[findNodeIndex(layerId)]).lastTick != -1 && (currentTime - node.lastTick >= node.timeout || node.lastTick == -2)) {
    			removeWidget(node.id, false);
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

    	if (layer.props != null) {

    		boolean movingX = (getOffsetX(layer.id) < 0 ? -getOffsetX(layer.id) : getOffsetX(layer.id)) < 128 && getMode(layer.id) != 3 ? false : true;

    		boolean movingY = (getOffsetY(layer.id) < 0 ? -getOffsetY(layer.id) : getOffsetY(layer.id)) < 128 && getMode(layer.id) != 3 ? false : true;

    		boolean moving = movingX || movingY;
    		boolean wasMoving = (layer.state & 1) != 0;

    		if (!moving && wasMoving) {
    			applyFlags(layer.id, 8388608);
    		}

    		layer.state &= ~1;

    		if (moving) {
    			layer.state |= 1;
    		}
    	}
    }

    /**
     * Each visit first removes one expired widget, then again after the subtree. A skipped layer
     * skips its whole subtree.
     */
    private static void applyFrameTree(Sprite layer) {
    	tickAnimations();

    	Sprite node;
    	if (layer.skip) {
    		return;
    	}
    	int layerId;
    	int lookup = layerId = layer.id;

    	switch ((node = sprites[findNodeIndex(layerId)]).type) {
    	case 1:
    		snapValue(lookup);
    		break;
    	case 2:
    	default:
    		break;
    	case 3:
    		// Type 3 mirrors flagBytes at the index in value 0; -1 means none is bound.
    		if ((lookup = getValue(lookup, 0)) != -1) {
    			setChecked(layerId, flagBytes[lookup] != 0);
    		}
    	}

    	for (int i = 0; i < layer.childCount; i++) {
    		applyFrameTree(sprites[getChildId(layer, i)]);
    	}
    	tickAnimations();
	}

    /**
     * Leaves min x in borderLeft, min y in alphaCounter, max right edge in anchorY and max bottom
     * edge in anchorX. With no children they stay at MAX_VALUE and MIN_VALUE.
     */
    private static void computeChildBounds(int layer) {

    	borderLeft = Integer.MAX_VALUE;
    	alphaCounter = Integer.MAX_VALUE;
    	anchorY = Integer.MIN_VALUE;
    	anchorX = Integer.MIN_VALUE;

    	Sprite parent = sprites[findNodeIndex(layer)];

    	for (int i = 0; i < parent.childCount; i++) {

    		Sprite child = sprites[findNodeIndex(parent.children[i])];

    		if (borderLeft > child.x) {
    			borderLeft = child.x;
    		}

    		if (alphaCounter > child.y) {
    			alphaCounter = child.y;
    		}

    		if (anchorY < child.x + child.width) {
    			anchorY = child.x + child.width;
    		}

    		if (anchorX < child.y + child.height) {
    			anchorX = child.y + child.height;
    		}
    	}
    }

    private static int createLayer(int parentId, int slot, int x, int y, int w, int h, boolean flag) {

    	Sprite node = allocWidget(parentId, slot);

    	node.x = x;
    	node.y = y;
    	node.width = w;
    	node.height = h;
    	// Flag 0x40 makes drawLayer call the draw hooks for this layer.
    	node.flags |= 0x40;

    	return node.id;
    }

    private static int createNamedLayer(int parentId, int slot, String label, int x, int y, int w, int h) {
    	int id = createLayer(parentId, slot, x, y, w, h, true);
    	setLabel(id, label);
    	addFlag(id, 128);

    	return id;
    }

    private static boolean isImageLayer(int layer) {
    	int mode;
    	return (mode = getMode(layer)) == 5 || mode == 4;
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

    	// initLayout runs first so props exists before the write.
    	initLayout(sprites[findNodeIndex(layer)]);

    	sprites[findNodeIndex(layer)].props[index] = value;
    }

    /**
     * Returns the 8.8 push that brings value back inside [low, high], given in whole units; 0 when
     * inside. Integer.MIN_VALUE or MAX_VALUE turns a side off, and the upper check wins if both
     * apply. Example: low = 10, value = 2000 gives 2560 - 2000 = 560.
     */
    private static int clampOffsetX(Sprite layer, int value) {

    	int offset = 0;

    	if (layer.props != null) {

    		int low = layer.props[11];
    		int high = layer.props[10];

    		if (value < low << 8 && low != Integer.MIN_VALUE) {
    			offset = (low << 8) - value;
    		}

    		if (value > high << 8 && high != Integer.MAX_VALUE) {
    			offset = (high << 8) - value;
    		}
    	}

    	return offset;
    }

    private static int clampOffsetY(Sprite layer, int value) {
    	int offset = 0;

    	if (layer.props != null) {

    		int low = layer.props[9];
    		int high = layer.props[8];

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
     * velocity is zero, and any pending target on that axis is dropped. props must already exist.
     */
    private static void setPositionAndClamp(int layer, int x, int y) {

    	Sprite node = sprites[findNodeIndex(layer)];

    	if (x != Integer.MIN_VALUE) {

    		if (x < node.props[9]) {
    			x = node.props[9];
    		}

    		if (x > node.props[8]) {
    			x = node.props[8];
    		}

    		node.props[0] = x << 8;
    		node.props[2] = node.props[0];
    		node.props[28] = Integer.MIN_VALUE;
    	}

    	if (y != Integer.MIN_VALUE) {

    		if (y < node.props[11]) {
    			y = node.props[11];
    		}

    		if (y > node.props[10]) {
    			y = node.props[10];
    		}

    		node.props[1] = y << 8;
    		node.props[3] = node.props[1];
    		node.props[29] = Integer.MIN_VALUE;
    	}
    }

    /**
     * Stores a clamped 8.8 target that updateLayerMotion pulls toward; Integer.MIN_VALUE leaves an
     * axis alone.
     */
    private static void setTargetPosition(int layer, int x, int y) {

    	Sprite node = sprites[findNodeIndex(layer)];

    	if (x != Integer.MIN_VALUE) {

    		if (x < node.props[9]) {
    			x = node.props[9];
    		}

    		if (x > node.props[8]) {
    			x = node.props[8];
    		}

    		node.props[28] = x << 8;
    	}

    	if (y != Integer.MIN_VALUE) {

    		if (y < node.props[11]) {
    			y = node.props[11];
    		}

    		if (y > node.props[10]) {
    			y = node.props[10];
    		}

    		node.props[29] = y << 8;
    	}
    }

    // Steps the 8.8 fixed-point motion of a layer (pull, bounds, snapping, target, friction), then of its children.
    private static void updateLayerMotion(Sprite layer) {

    	if (layer.props != null) {

    		int posX = layer.props[0];
    		int posY = layer.props[1];
    		int pullX = layer.props[6];
    		int pullY = layer.props[7];
    		int restX = layer.props[4];
    		int restY = layer.props[5];
    		int minX = layer.props[9];
    		int maxX = layer.props[8];

    		int minY = layer.props[11];
    		int maxY = layer.props[10];

    		int prevX = layer.props[2];
    		int prevY = layer.props[3];

    		int targetX = layer.props[28];
    		int targetY = layer.props[29];

    		int pullWeightX = layer.props[12];
    		int pullWeightY = layer.props[13];

    		int boundWeightX = layer.props[14];
    		int boundWeightY = layer.props[15];
    		int stepX = layer.props[16];
    		int stepY = layer.props[17];

    		int frictionScale = layer.props[18];
    		int followWeightX = layer.props[22];
    		int followWeightY = layer.props[23];
    		int snappedIndex = layer.props[27];

    		int homeX = layer.props[30] << 8;
    		int homeY = layer.props[31] << 8;

    		int clampYEnabled = (layer.flags & 0x200) != 0 ? 1 : 0;
    		int clampXEnabled = (layer.flags & 0x100) != 0 ? 1 : 0;

    		int startX = posX;
    		int startY = posY;

    		int pullDeltaX = pullX - restX;
    		int pullDeltaY = pullY - restY;
    		int boundOffsetX = clampOffsetY(layer, posX);
    		int boundOffsetY = clampOffsetX(layer, posY);
    		if (clampYEnabled == 0) {
    			boundOffsetY = 0;
    		}

    		if (clampXEnabled == 0) {
    			boundOffsetX = 0;
    		}

    		// Velocity is implicit: this frame's position minus the previous one (props[2],
    		// props[3]), both in 8.8 fixed point.
    		int velocityX = posX - prevX;
    		int velocityY = posY - prevY;
    		long boundForceY = boundWeightY * boundOffsetY;
    		long pullForceY = pullWeightY * pullDeltaY;
    		long boundForceX = boundWeightX * boundOffsetX;
    		long pullForceX = pullWeightX * pullDeltaX;

    		int snapMode;
    		int snapping = (snapMode = layer.props[21]) != 0 ? 1 : 0;
    		int snapDeltaX = 0;
    		int snapDeltaY = 0;
    		if (snapping != 0) {
    			int snapY = layer.props[26];
    			int snapX = layer.props[25];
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

    			// props[32] and props[33] bias the snap lookup by whole units toward the home
    			// point props[30], props[31].
    			if (posX - homeX > 0) {
    				nudgeX = -layer.props[32] << 8;
    			}

    			if (posX - homeX < 0) {
    				nudgeX = layer.props[32] << 8;
    			}

    			if (posY - homeY > 0) {
    				nudgeY = -layer.props[33] << 8;
    			}

    			if (posY - homeY < 0) {
    				nudgeY = layer.props[33] << 8;
    			}

    			if (snapMode == 1) {
    				int aimX = (snapX << 8) - (int) brakeX;
    				int aimY = (snapY << 8) - (int) brakeY;
    				int alignFlags = layer.props[24];
    				int aimedId = findNearest(layer.id, nudgeX + aimX >> 8, nudgeY + aimY >> 8, alignFlags);
    				int nearId = findNearest(layer.id, (nudgeX >> 8) + snapX, (nudgeY >> 8) + snapY, alignFlags);
    				// Snaps only when the child nearest the predicted stop equals the child
    				// nearest the current point, so a fast fling does not lock onto a passing
    				// child.
    				if (aimedId != -1 && nearId != -1 && aimedId == nearId) {
    					Sprite anchor = sprites[findNodeIndex(aimedId)];
    					// setTileIndex and the 65536 event fire once per change of snapped child,
    					// not every frame.
    					if (snappedIndex != nearId) {
    						setTileIndex(0, aimedId);
    						layer.props[27] = aimedId;
    						applyFlags(layer.id, 65536);
    						snappedIndex = nearId;
    					}

    					if (layer.mode == 0 || layer.mode == 1) {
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

    				int gridSize = layer.props[24];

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

    					if (snappedAhead == snappedNow && (layer.mode == 0 || layer.mode == 1)) {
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

    					if (snappedAhead == snappedNow && (layer.mode == 0 || layer.mode == 1)) {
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
    			layer.props[28] = Integer.MIN_VALUE;
    		}

    		if (targetY != Integer.MIN_VALUE && (targetDeltaY = targetY - posY) >> 8 == 0) {
    			layer.props[29] = Integer.MIN_VALUE;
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
    		// Per-frame change in velocity is capped at 35 times props[19] or props[20].
    		int speedLimitX = 35 * layer.props[19];
    		int speedLimitY = 35 * layer.props[20];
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

    		// props[34] and props[35] hold this frame's move; updateLayerTree treats 128 (half a
    		// unit) or more as moving.
    		layer.props[34] = moveX;
    		layer.props[35] = moveY;

    		int nextX = posX + moveX;
    		int nextY = posY + moveY;

    		// The start position becomes the previous position, so next frame's velocity equals
    		// this move.
    		layer.props[2] = startX;
    		layer.props[3] = startY;
    		layer.props[6] = pullX;
    		layer.props[7] = pullY;

    		layer.props[0] = nextX;

    		layer.props[1] = nextY;

    		layer.props[27] = snappedIndex;
    	}

    	for (int i = 0; i < layer.childCount; i++) {
    		updateLayerMotion(sprites[getChildId(layer, i)]);
    	}
    }

    private static int getOffsetX(int layer) {
    	return sprites[findNodeIndex(layer)].props[34];
    }

    private static int getOffsetY(int layer) {
    	return sprites[findNodeIndex(layer)].props[35];
    }

    private static void toggleRenderMode(int value) {
    	// Acts only when entering mode 1. A fadeLevel of -1 means no saved focus, so focus goes to
    	// 0.
    	if (1 != renderMode) {

    		int previous = renderMode;

    		renderMode = 1;

    		if (fadeLevel != -1) {
    			setFocus(fadeLevel);
    		} else {
    			setFocus(0);
    		}

    		if (previous == 1) {
    			setFocus(-1);
    		}
    	}
    }

    private static void setTileIndex(int slot, int tile) {
    	actionIds[slot] = tile;
    }
}
