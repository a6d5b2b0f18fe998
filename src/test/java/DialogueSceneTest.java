import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DialogueSceneTest {

  private static void showsPage(String speaker, String text) {
    Game.waitFor(text, () -> java.util.Arrays.equals(new String[] {speaker, "|", text}, (String[]) Game.get("lines")), 5000);
  }

  @Test
  public void pagesAdvanceOnFireAndTheLastOneLeadsToTheNextScene() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.enterScene(1, 1);
    showsPage("Speaker one", "Page one");
    Game.sleep(1000);
    Game.press(Game.FIRE);
    showsPage("Speaker two", "Page two");
    Game.quitToMenu();
    Game.press(Game.FIRE);
    Game.enterScene(1, 1);
    showsPage("Speaker one", "Page one");
    Game.sleep(1000);
    Game.press(Game.FIRE);
    showsPage("Speaker two", "Page two");
    Game.sleep(1000);
    Game.press(Game.FIRE);
    showsPage("Speaker one", "Page three");
    Game.sleep(1000);
    Game.press(Game.FIRE);
    Game.enterScene(2, 2);
    assertArrayEquals(new byte[] {2, 2}, java.util.Arrays.copyOfRange(Game.record("ropt"), 3, 5));
  }
}
