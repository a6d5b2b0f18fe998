/*
 * With the sound question answered by fire, right soft at the main menu ends the MIDlet and writes
 * all nine option bytes to ropt.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ExitTest {

  @Test
  public void backAtTheMainMenuSavesTheOptionsAndEndsTheMidlet() {
    Game.startToMenu(Game.FIRE);
    Game.press(Game.RIGHT_SOFT);
    Game.waitFor("the MIDlet to end", () -> Game.get("gameThread") == null, 5000);
    assertArrayEquals(new byte[] {1, 1, 0, 0, 0, 0, 1, 1, 0}, Game.record("ropt"));
  }
}
