/*
 * Pausing the MIDlet in scene 1 drops the music player and opens the pause menu (menu 2) with rows
 * 9, 10 and 2 and Resume focused. Answering the quit question No with right soft leaves the pause
 * menu open. Resume then returns to the same page, where fire turns to page two.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

  @Test
  public void pausingTheMidletOpensThePauseMenuAndResumeReturnsToTheScene() throws Exception {
    Game.startToMenu(Game.FIRE);
    Game.press(Game.FIRE);
    Game.enterScene(1, 1);
    // The test calls the MIDlet's lifecycle methods directly through MicroEmulator instead of
    // sending keys.
    MIDletBridge.getMIDletAccess().pauseApp();
    Game.waitFor("the pause menu", () -> Game.menu() == 2 && !Game.is("ended"), 5000);
    assertEquals(null, Game.get("player"));
    MIDletBridge.getMIDletAccess().startApp();
    Game.settle();
    assertEquals("Resume", Game.focused());
    assertArrayEquals(new int[] {9, 10, 2}, Game.rows());
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitFor("the quit question", () -> Game.is("animating") && Game.getInt("gameState") == 10, 5000);
    Game.sleep(500);
    Game.press(Game.RIGHT_SOFT);
    Game.waitFor("the answer", () -> !Game.is("animating"), 5000);
    Game.settle();
    assertEquals(2, Game.menu());
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    Game.waitFor("the scene again", () -> Game.is("ended"), 5000);
    assertEquals(1, Game.getInt("frameCounter3"));
    Game.sleep(500);
    Game.press(Game.FIRE);
    Game.waitFor("the next page", () -> ((String[]) Game.get("lines"))[2].equals("Page two"), 5000);
  }
}
