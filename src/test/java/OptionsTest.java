/*
 * Fire on Vibration in Options writes 0 to ropt byte 1 at once. After the MIDlet ends and restarts
 * in the same emulator, flagBytes[1] reads that 0 back from the store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {

  @Test
  public void aToggledOptionIsSavedAtOnceAndKeptAfterARestart() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.press(Game.DOWN);
    Game.open(Game.FIRE, 1);
    Game.press(Game.DOWN);
    assertEquals("Vibration", Game.focused());
    Game.press(Game.FIRE);
    Game.waitFor("vibration off in ropt", () -> Game.record("ropt")[1] == 0, 5000);
    Game.open(Game.RIGHT_SOFT, 0);
    Game.press(Game.RIGHT_SOFT);
    Game.waitFor("the MIDlet to end", () -> Game.get("gameThread") == null, 5000);
    Game.restart();
    Game.toMenu(Game.RIGHT_SOFT);
    assertEquals(0, ((byte[]) Game.get("flagBytes"))[1]);
  }
}
