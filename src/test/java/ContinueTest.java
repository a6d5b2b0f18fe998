/*
 * Playing scene 1 through leads to scene 2 and leaves a saved game. Once saved, the main menu
 * shows a Continue row first, and Continue resumes scene 2. New game then asks a question (game
 * state 16); answering it with right and fire starts scene 1 again and removes nciHid.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ContinueTest {

  @Test
  public void continueResumesTheSavedSceneAndNewGameAsksBeforeClearingIt() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.enterScene(1, 1);
    Game.playFirstScene();
    assertNotNull(Game.record("nciEvi"));
    Game.quitToMenu();
    // Row id 0 is the Continue row; it sits first and takes the focus.
    assertArrayEquals(new int[] {0, 1, 2, 4, 3, 5}, Game.rows());
    assertEquals("Continue", Game.focused());
    Game.press(Game.FIRE);
    Game.enterScene(2, 2);
    Game.quitToMenu();
    assertNotNull(Game.record("nciHid"));
    Game.press(Game.DOWN);
    Game.press(Game.FIRE);
    Game.waitFor("the saved-game question", () -> Game.is("animating") && Game.getInt("gameState") == 16, 5000);
    Game.sleep(500);
    Game.press(Game.RIGHT);
    Game.press(Game.FIRE);
    Game.enterScene(1, 1);
    assertNull(Game.record("nciHid"));
  }
}
