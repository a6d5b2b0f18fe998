/**
 * Byte buffer with read position and limit; StreamBuffer overrides the no-op fill and close.
 */
public class BufferBase {
  byte[] buffer;
  int position;
  int limit;
  void fill(int need) {}
  void close() {}
}
