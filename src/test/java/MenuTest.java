/*
 * Walks the main menu with the sound off, so no player exists. Down moves the focus, fire opens
 * Options (menu 1) and About (menu 3), and right soft returns to menu 0 with the focus kept. Help
 * opens menu 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

  @Test
  public void focusMovesAndFireOpensSubmenusAndTextPagesThatBackLeaves() {
    Game.startToMenu(Game.RIGHT_SOFT);
    assertEquals("New game", Game.focused());
    assertTrue(Game.shows("Exit"));
    assertNull(Game.get("player"));
    Game.press(Game.DOWN);
    assertEquals("Options", Game.focused());
    Game.open(Game.FIRE, 1);
    assertEquals("Sound", Game.focused());
    assertTrue(Game.shows("Back"));
    Game.open(Game.RIGHT_SOFT, 0);
    assertEquals("Options", Game.focused());
    Game.press(Game.DOWN);
    Game.press(Game.DOWN);
    assertEquals("About", Game.focused());
    Game.open(Game.FIRE, 3);
    assertEquals("About text\n\nVersion line", Game.get("bodyText"));
    Game.open(Game.RIGHT_SOFT, 0);
    Game.press(Game.UP);
    assertEquals("Help", Game.focused());
    ((String[]) Game.get("labels"))[105] = "Help\ttext";
    Game.open(Game.FIRE, 11);
    assertEquals("Help\ttext", Game.get("bodyText"));
    assertTrue(Game.is("textComplete"));
  }
}
