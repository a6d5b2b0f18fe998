/*
 * Continues at scene 3, mode 4, where each turn waits for the countdown in shakeX to reach 0 and
 * then fires the focused action. nciInt starts with three 1 bytes and a last int of 1. A turn
 * taken after one right press makes that int 0x201, which survives quitting and continuing. A
 * second turn leads to scene 4 and removes nciInt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;

public class ExchangeSceneTest {

  private static int lastTurn() {
    byte[] record = Game.record("nciInt");
    // Reads the last four bytes of record 1 as a big-endian int.
    return ByteBuffer.wrap(record, record.length - 4, 4).getInt();
  }

  /** Waits for the countdown, then picks the focused action button, moved by the given keys. */
  private static void takeTurn(int... keys) {
    Game.waitFor("the countdown to run out", () -> Game.getInt("shakeX") == 0, 5000);
    for (int key : keys) {
      Game.press(key);
    }
    Game.press(Game.FIRE);
    Game.waitFor("the turn's text", () -> Game.is("attacking"), 3000);
    Game.sleep(600);
    Game.press(Game.FIRE);
  }

  @Test
  public void turnsRunAfterTheCountdownAndTheirStepsAreKeptInNciInt() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.continueAt(3, 4, 100);
    assertArrayEquals(new byte[] {1, 1, 1}, Arrays.copyOf(Game.record("nciInt"), 3));
    assertEquals(1, lastTurn());
    Game.closeDialog(9, Game.FIRE);
    takeTurn(Game.RIGHT);
    // A new countdown starting shows the turn was taken.
    Game.waitFor("the next countdown", () -> Game.getInt("shakeX") > 0, 3000);
    Game.waitFor("the turn to settle", () -> !Game.is("attacking"), 3000);
    Game.quitToMenu();
    assertEquals(0x201, lastTurn());
    Game.press(Game.FIRE);
    Game.enterScene(3, 4);
    assertEquals(0x201, lastTurn());
    takeTurn();
    Game.enterScene(4, 6);
    assertEquals(4, Game.record("ropt")[3]);
    assertNull(Game.record("nciInt"));
  }
}
