/**
 * A key binding: keys matching keyMask run actionType on node nodeId once currentTime is past
 * activeAfter.
 */
public final class Particle {
  int keyMask;
  int nodeId;
  int actionType;
  int activeAfter;
}
