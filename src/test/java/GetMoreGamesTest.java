/*
 * Started with S.jad as its properties, the main menu gains a row 14 before row 5, labelled More
 * games. Firing that row makes the emulator report a request for the descriptor's address. The
 * test catches that report through MicroEmulator's message listener.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class GetMoreGamesTest {

  @Test
  public void theDescriptorsUrlIsOfferedAfterAboutAndRequested() {
    Vector<String> messages = new Vector<>();
    Message.addListener((level, title, text, error) -> messages.add(text));
    Game.startToMenu(Game.RIGHT_SOFT, "--propertiesjad", "S.jad");
    int[] rows = Arrays.copyOf((int[]) Game.get("itemIds"), Game.getInt("fadeStep"));
    assertArrayEquals(new int[] {1, 2, 4, 3, 14, 5}, rows);
    for (int i = 0; i < 4; i++) {
      Game.press(Game.DOWN);
    }
    assertEquals("More games", Game.focused());
    Game.press(Game.FIRE);
    Game.waitFor("the request", () -> messages.toString().contains("http://127.0.0.1/more-games"), 5000);
  }
}
