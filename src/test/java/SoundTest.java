/*
 * Answering the sound question with fire starts the menu music as a MIDI player on sound 6.
 * Turning Sound off in Options writes 0 to ropt byte 0 and drops the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundTest {

  @Test
  public void withSoundOnTheMusicPlaysUntilTheOptionTurnsItOff() {
    Game.startToMenu(Game.FIRE);
    assertEquals("javax.microedition.media.MidiAudioPlayer", Game.get("player").getClass().getName());
    assertEquals(6, Game.getInt("currentSoundId"));
    Game.press(Game.DOWN);
    Game.open(Game.FIRE, 1);
    assertEquals("Sound", Game.focused());
    Game.press(Game.FIRE);
    Game.waitFor("sound off in ropt", () -> Game.record("ropt")[0] == 0, 5000);
    assertNull(Game.get("player"));
  }
}
