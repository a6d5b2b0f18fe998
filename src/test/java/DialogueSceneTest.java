/*
 * Checks scene 1's three dialogue pages, each held in GameScreen.lines as a speaker, a separator
 * and a line. Quitting on page two and entering again starts at page one. Fire on the last page
 * leads to scene 2, which ropt then records.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import org.junit.Test;

public class DialogueSceneTest {

  private static final String[][] PAGES = {
    {"Speaker one", "|", "Page one"}, {"Speaker two", "|", "Page two"}, {"Speaker one", "|", "Page three"}};

  private static void showsPage(int page) {
    Game.waitFor(PAGES[page][2], () -> Arrays.equals(PAGES[page], (String[]) Game.get("lines")), 5000);
  }

  /** Reads the pages from the first up to `end`, turning each with fire. */
  private static void readPages(int end) {
    for (int page = 0; page < end; page++) {
      showsPage(page);
      Game.sleep(1000);
      Game.press(Game.FIRE);
    }
  }

  @Test
  public void pagesAdvanceOnFireAndTheLastOneLeadsToTheNextScene() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.enterScene(1, 1);
    readPages(1);
    showsPage(1);
    Game.quitToMenu();
    Game.press(Game.FIRE);
    Game.enterScene(1, 1);
    readPages(3);
    Game.enterScene(2, 2);
    // Bytes 3 and 4 of ropt: scene 2 of episode 2.
    assertArrayEquals(new byte[] {2, 2}, Arrays.copyOfRange(Game.record("ropt"), 3, 5));
  }
}
