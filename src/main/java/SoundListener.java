import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens to the MIDI players. GameScreen times its sounds itself and stops and closes each
 * player on its own, so no event needs handling here.
 */
public final class SoundListener implements PlayerListener {
  public void playerUpdate(Player player, String event, Object eventData) {}
}
