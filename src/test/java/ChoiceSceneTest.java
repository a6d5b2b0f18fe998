/*
 * Plays scene 4 from a save with rating 100. The first choice is wrong: it shows the wrong-choice
 * text and lowers the rating to 99. Quitting then keeps that rating in ropt and the choosing state
 * in nciMat. After continuing, the right choice opens the result box and removes nciMat.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import org.junit.Test;

public class ChoiceSceneTest {

  /** The page state kept in nciMat: 1 shown, 2 choosing, 3 right, 4 wrong, 5 done. */
  private static int savedState() {
    // The state is the big-endian int at byte offset 13 of nciMat's record 1.
    return ByteBuffer.wrap(Game.record("nciMat"), 13, 4).getInt();
  }

  @Test
  public void aWrongChoiceCostsRatingAndTheRightOneEndsTheScene() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.continueAt(4, 6, 100);
    assertEquals(1, savedState());
    Game.closeDialog(6, Game.FIRE);
    Game.press(Game.FIRE);
    Game.closeDialog(13, Game.FIRE);
    Game.waitFor("the wrong-choice text", () -> Game.is("attacking"), 3000);
    Game.sleep(600);
    Game.press(Game.FIRE);
    Game.waitFor("the choice again", () -> Game.getInt("fadeColor") == 2 && !Game.is("attacking"), 5000);
    assertEquals(99, ((byte[]) Game.get("flagBytes"))[5]);
    Game.quitToMenu();
    assertEquals(2, savedState());
    assertEquals(99, Game.record("ropt")[5]);
    Game.press(Game.FIRE);
    Game.enterScene(4, 6);
    Game.waitFor("the choice", () -> Game.getInt("fadeColor") == 2 && !Game.is("attacking"), 5000);
    Game.press(Game.RIGHT);
    Game.press(Game.FIRE);
    Game.waitFor("the result box", () -> Game.menu() == 6, 15000);
    assertNull(Game.record("nciMat"));
  }
}
