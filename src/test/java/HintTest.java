/*
 * Left idle in scene 2, the player gets the first hint (flagBytes[8] becomes 1). Answering dialog
 * 14 with right soft writes 0 to ropt byte 7.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HintTest {

  @Test
  public void anIdlePlayerGetsAHintAndThenTheOfferToTurnHintsOff() {
    Game.startToMenu(Game.RIGHT_SOFT);
    Game.continueAt(2, 2, 100);
    Game.closeSceneTwoTutorials();
    Game.waitFor("the first hint", () -> ((byte[]) Game.get("flagBytes"))[8] == 1, 15000);
    Game.closeDialog(14, Game.RIGHT_SOFT);
    assertEquals(0, Game.record("ropt")[7]);
  }
}
