/**
 * One of the canvas's 250 UI nodes: a slot in GameScreen.sprites, taken by allocateWidget and given
 * back by releaseWidget.
 */
public final class Sprite {
  /** True while the slot is unused. */
  boolean free;
  int id;
  /** Id of the parent node, -1 at the root. */
  int parent;
  int[] handlers;
  int handlerCount;
  int[] properties;
  int propertyCount;
  /** 0 plain, 1 slider, 2 label, 3 checkbox. */
  int type;
  String name;
  int zOrder;
  int x;
  int y;
  int width;
  int height;
  int timeoutLength;
  Object userData;
  int flags;
  /** The events the node handles; the others go to its parent. */
  int eventMask;
  /** -1 means no timeout, -2 expires at once. */
  int timeoutStart;
  /** Position, bounds and targets in 8.8 fixed point, made on first use. */
  int[] motion;
  int moveFlags;
  int[] children;
  int childCount;
  /** The time each of the 24 event bits last fired. */
  int[] lastEventTimes;
  /** 0 normal, 1 focused, 2 pressed, 4 closing, 5 disabled. */
  int state;
}
