/*
 * Continues at scene 4 with rating 90 and checks two chapter image sizes. Choosing right opens the
 * result box (menu 6). The nciMen record then holds 4, 2, two unchecked ints and the rating 90.
 * After dialog 7 closes, the main menu no longer has the Continue row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class EpisodeEndTest {

  @Test
  public void theLastSceneEndsInTheResultBoxAndKeepsTheBestRating() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.continueAt(4, 6, 90);
    Image[] chapterImages = (Image[]) Game.get("images");
    assertEquals(40, chapterImages[16].getWidth());
    assertEquals(48, chapterImages[19].getHeight());
    Game.closeDialog(6, Game.FIRE);
    Game.press(Game.RIGHT);
    Game.press(Game.FIRE);
    Game.waitFor("the result box", () -> Game.menu() == 6, 15000);
    ByteBuffer catalog = ByteBuffer.wrap(Game.record("nciMen"));
    assertEquals(4, catalog.getInt());
    assertEquals(2, catalog.getInt());
    catalog.getInt();
    catalog.getInt();
    assertEquals(90, catalog.getInt());
    Game.closeDialog(7, Game.FIRE);
    Game.settle();
    Game.open(Game.RIGHT_SOFT, 0);
    assertArrayEquals(new int[] {1, 2, 4, 3, 5}, Game.rows());
  }
}
