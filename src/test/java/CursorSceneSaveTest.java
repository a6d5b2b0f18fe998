/*
 * Continues at scene 2. Fire on a cell to the right shows the item-needed text and leaves
 * bankTable[4] at 0, and fire further left finds the first clue. After quitting and continuing, no
 * tutorial reopens and both clue entries keep their values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class CursorSceneSaveTest {

  @Test
  public void aCellNeedsItsItemAndFoundCluesAreKeptThroughContinue() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.continueAt(2, 2, 100);
    Game.closeSceneTwoTutorials();
    Game.hold(Game.RIGHT, 3000);
    Game.press(Game.FIRE);
    Game.waitFor("the item-needed text", () -> Game.is("attacking"), 3000);
    Game.sleep(800);
    Game.press(Game.FIRE);
    Game.waitFor("the text to close", () -> !Game.is("attacking"), 3000);
    // Entry 4 staying 0 shows the cell gave nothing without its item.
    assertEquals(0, ((int[]) Game.get("bankTable"))[4]);
    Game.hold(Game.LEFT, 6500);
    Game.press(Game.FIRE);
    Game.waitFor("the first clue", () -> ((int[]) Game.get("bankTable"))[1] == 1, 3000);
    Game.quitToMenu();
    assertNotNull(Game.record("nciHid"));
    Game.press(Game.FIRE);
    Game.enterScene(2, 2);
    Game.sleep(1000);
    assertFalse(Game.is("autoPlaying"));
    int[] clues = (int[]) Game.get("bankTable");
    assertEquals(1, clues[1]);
    assertEquals(0, clues[4]);
  }
}
