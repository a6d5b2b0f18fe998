import java.io.InputStream;

public final class StreamBuffer extends BufferBase {
  InputStream input;
  final void fill(int need) {
    try {
      // try skipping if asked
      int toBeSkipped;
      // A position beyond limit means bytes still to skip in the stream.
      while (position > limit && (toBeSkipped = (int)input.skip(position - limit)) > 0) {
        // subtract what was actually skipped
        position -= toBeSkipped;
      }

      // move the unread bytes to the front of the buffer
      System.arraycopy(buffer, position, buffer, 0, limit - position);
      // Position 6, limit 10: four bytes move, limit becomes 4.
      limit -= position;
      position = 0;

      // read until at least need bytes are available or the stream ends
      int consumed;
      // A full buffer stops this loop, as zero-length reads return 0.
      while (position + need > limit && (consumed = input.read(buffer, limit, buffer.length - limit)) > 0) {
        limit += consumed;
      }
    }
    catch (Exception e) {
    }
  }

  final void close() {
    try {
      input.close();
    }
    catch (Exception ignored) {
    }
    input = null;
  }
}
