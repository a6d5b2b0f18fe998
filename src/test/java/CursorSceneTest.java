/*
 * Continues at scene 2. Five fires bring up hint dialog 13 and lower the rating from 100 to 99.
 * The cursor then finds the first clue, and the item is used through the left-soft menu and dialog
 * 0. The last fire on the right ends the scene in scene 3, mode 4.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CursorSceneTest {

  @Test
  public void missesCostRatingAndTheTakenItemOpensTheLastClue() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.continueAt(2, 2, 100);
    Game.closeSceneTwoTutorials();
    for (int miss = 0; miss < 5; miss++) {
      Game.press(Game.FIRE);
    }
    Game.closeDialog(13, Game.FIRE);
    assertEquals(99, ((byte[]) Game.get("flagBytes"))[5]);
    Game.hold(Game.UP, 3000);
    Game.press(Game.FIRE);
    Game.sleep(500);
    Game.press(Game.FIRE);
    Game.sleep(500);
    Game.hold(Game.LEFT, 3000);
    Game.press(Game.FIRE);
    Game.waitFor("the first clue", () -> ((int[]) Game.get("bankTable"))[1] == 1, 3000);
    Game.press(Game.LEFT_SOFT);
    Game.press(Game.FIRE);
    Game.closeDialog(0, Game.FIRE);
    Game.sleep(500);
    Game.press(Game.FIRE);
    Game.sleep(500);
    Game.hold(Game.RIGHT, 3000);
    Game.press(Game.FIRE);
    Game.sleep(800);
    Game.press(Game.FIRE);
    Game.enterScene(3, 4);
    // Bytes 3 to 5 of ropt hold scene 3, episode 2 and rating 99.
    assertArrayEquals(new byte[] {3, 2, 99}, java.util.Arrays.copyOfRange(Game.record("ropt"), 3, 6));
    assertNull(Game.record("nciHid"));
  }
}
