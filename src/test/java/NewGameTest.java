/*
 * New game from a fresh start enters scene 1 and writes ropt with scene 1, episode 2 and rating
 * 100.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class NewGameTest {

  @Test
  public void newGameStartsTheEpisodeAtItsFirstScene() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.press(Game.FIRE);
    Game.enterScene(1, 1);
    assertArrayEquals(new byte[] {0, 1, 0, 1, 2, 100, 1, 1, 0}, Game.record("ropt"));
  }
}
