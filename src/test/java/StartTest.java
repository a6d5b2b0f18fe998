/*
 * A fresh start shows the Sound on? question as game state 7. Fire sets flagBytes[0] to 1 and the
 * splash follows. Once the splash ends, the main menu shows rows 1, 2, 4, 3 and 5, with no
 * Continue row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class StartTest {

  @Test
  public void theSoundQuestionAndTheSplashLeadToTheMainMenu() {
    Game.start();
    Game.waitFor("the sound question", () -> Game.is("animating") && Game.getInt("gameState") == 7, 10000);
    assertEquals("Sound on?", Game.get("statusText"));
    Game.sleep(500);
    Game.press(Game.FIRE);
    Game.waitFor("the answer", () -> !Game.is("animating"), 5000);
    assertEquals(1, ((byte[]) Game.get("flagBytes"))[0]);
    Game.waitFor("the splash", () -> Game.is("soundOn"), 1000);
    Game.waitFor("the main menu", () -> Game.menu() == 0 && !Game.is("soundOn"), 20000);
    int[] rows = Arrays.copyOf((int[]) Game.get("itemIds"), Game.getInt("fadeStep"));
    assertArrayEquals(new int[] {1, 2, 4, 3, 5}, rows);
  }
}
