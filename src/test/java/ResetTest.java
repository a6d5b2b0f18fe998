/*
 * Plays scene 1 and scene 2's tutorials first, then checks two resets. Each keeps its data on No
 * and clears it on Yes. Reset tutorials (question 29), run from the pause menu's options, leaves
 * nciTut as 16 zero bytes and ropt byte 8 at 0. Reset progress (question 30), run from the main
 * menu's options, removes nciHid, zeroes ropt's scene byte and drops the Continue row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResetTest {

  /**
   * Runs the reset command on the given row of the options menu, answering its question first
   * with No, then with Yes. An answer puts the focus back on the first row.
   */
  private static void resetAnsweringNoThenYes(int command, String row, Runnable unchanged) {
    // Right soft answers No and fire answers Yes. The check runs just before the Yes pass, so it
    // sees what the No answer left.
    for (int answer : new int[] {Game.RIGHT_SOFT, Game.FIRE}) {
      if (answer == Game.FIRE) {
        unchanged.run();
      }
      // Finds the row by its caption, pressing down from wherever the focus is.
      while (!row.equals(Game.focused())) {
        Game.press(Game.DOWN);
      }
      Game.press(Game.FIRE);
      Game.waitFor("the question", () -> Game.is("animating") && Game.getInt("gameState") == command, 5000);
      Game.sleep(500);
      Game.press(answer);
      Game.waitFor("the answer", () -> !Game.is("animating"), 5000);
      Game.settle();
    }
  }

  @Test
  public void eachResetAsksFirstAndClearsOnlyOnYes() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.enterScene(1, 1);
    Game.playFirstScene();
    Game.open(Game.RIGHT_SOFT, 2);
    Game.press(Game.UP);
    Game.open(Game.FIRE, 1);
    resetAnsweringNoThenYes(29, "Reset tutorials", () -> assertTrue(((boolean[]) Game.get("dialogSeen"))[3]));
    assertArrayEquals(new byte[16], Game.record("nciTut"));
    assertEquals(0, Game.record("ropt")[8]);

    Game.open(Game.RIGHT_SOFT, 2);
    Game.press(Game.UP);
    Game.press(Game.FIRE);
    Game.waitFor("the quit question", () -> Game.is("animating") && Game.getInt("gameState") == 10, 5000);
    Game.sleep(500);
    Game.press(Game.FIRE);
    Game.waitFor("the main menu", () -> Game.menu() == 0 && !Game.is("ended"), 10000);
    Game.settle();
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    Game.open(Game.FIRE, 1);
    resetAnsweringNoThenYes(30, "Reset progress", () -> assertNotNull(Game.record("nciHid")));
    assertNull(Game.record("nciHid"));
    assertEquals(0, Game.record("ropt")[3]);
    Game.open(Game.RIGHT_SOFT, 0);
    assertArrayEquals(new int[] {1, 2, 4, 3, 5}, Game.rows());
  }
}
