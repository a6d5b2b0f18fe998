/*
 * Checks StreamBuffer.fill on a 100-byte stream whose byte i holds i, read through a 16-byte
 * buffer.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;

public class StreamBufferTest {

  private static StreamBuffer over(int size, int bufferSize) {
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++) {
      bytes[i] = (byte) i;
    }
    StreamBuffer reader = new StreamBuffer();
    reader.input = new ByteArrayInputStream(bytes);
    reader.buffer = new byte[bufferSize];
    return reader;
  }

  @Test
  public void fillSkipsAPositionPastLimitThenRefills() {
    StreamBuffer reader = over(100, 16);
    reader.position = 40;
    // Position 40 lies past the empty buffer's limit 0, so fill skips 40 bytes, reads bytes 40 to
    // 55 and sets position to 0.
    reader.fill(4);
    assertEquals(0, reader.position);
    assertEquals(16, reader.limit);
    assertEquals(40, reader.buffer[0]);
    reader.position = 14;
    // With 4 bytes wanted and 2 left (54, 55), those move to the front and the rest refill up to
    // 69.
    reader.fill(4);
    assertEquals(0, reader.position);
    assertEquals(16, reader.limit);
    assertEquals(54, reader.buffer[0]);
    assertEquals(69, reader.buffer[15]);
  }
}
