import java.lang.reflect.Field;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet S in MicroEmulator in this JVM (headless, record stores in memory) and
 * plays it as a player does: with key codes arriving at the canvas. The checks read what the
 * player sees or keeps: GameScreen's state and the record stores.
 */
final class Game {

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  private Game() {}

  /** Starts S on the 240x320 device; extra arguments follow the class name (e.g. --propertiesjad). */
  static void start(String... extra) {
    String[] args = {"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "S"};
    String[] all = new String[args.length + extra.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(extra, 0, all, args.length, extra.length);
    Headless.main(all);
    waitFor("the game thread", () -> get("gameThread") != null, 5000);
  }

  /** Starts S, answers the sound question with the given key and waits for the main menu. */
  static void startToMenu(int answer, String... extra) {
    start(extra);
    toMenu(answer);
  }

  static void toMenu(int answer) {
    waitFor("the sound question", () -> is("animating") && getInt("gameState") == 7, 10000);
    sleep(500);
    press(answer);
    waitFor("the main menu", () -> menu() == 0 && !is("soundOn"), 20000);
    settle();
  }

  /**
   * Waits until the menu's fades and slides are over, so keys reach it: a slide can start a frame
   * after the menu changes, so the calm must last 200 ms.
   */
  static void settle() {
    long[] calmSince = {System.currentTimeMillis()};
    waitFor("the menu to settle", () -> {
      if (is("fadingIn") || is("holdActive") || is("isSettled") || is("expanding") || is("blockInput")) {
        calmSince[0] = System.currentTimeMillis();
      }
      return System.currentTimeMillis() - calmSince[0] >= 200;
    }, 5000);
  }

  /** Opens the menu that the given key leads to from the current one. */
  static void open(int key, int menu) {
    press(key);
    waitFor("menu " + menu, () -> menu() == menu, 5000);
    settle();
  }

  /** The caption of the focused node. */
  static String focused() {
    int id = getInt("actionCount");
    for (Sprite node : (Sprite[]) get("sprites")) {
      if (!node.free && node.id == id) {
        return node.name;
      }
    }
    return null;
  }

  static boolean shows(String caption) {
    for (Sprite node : (Sprite[]) get("sprites")) {
      if (!node.free && caption.equals(node.name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Waits for a scene of the episode to run, pressing fire on the loading screen that a slow load
   * leaves up.
   */
  static void enterScene(int scene, int mode) {
    waitFor("scene " + scene, () -> {
      if (is("messageShown")) {
        press(FIRE);
      }
      return is("ended") && getInt("frameCounter3") == scene && getInt("exitCode") == mode
          && !is("messageShown") && !is("isFadingIn") && !is("isDirtyFrame");
    }, 20000);
    sleep(300);
  }

  /** Waits for tutorial or hint dialog `id` to open, then answers it with the given key. */
  static void closeDialog(int id, int key) {
    waitFor("dialog " + id, () -> is("autoPlaying") && getInt("dialogTimer") == 0 && getInt("actionIndex") == id, 15000);
    sleep(300);
    press(key);
    waitFor("dialog " + id + " to close", () -> !is("autoPlaying") || getInt("actionIndex") != id, 5000);
  }

  /** Opens the pause menu from a scene and quits to the main menu, confirming with Yes. */
  static void quitToMenu() {
    open(RIGHT_SOFT, 2);
    press(DOWN);
    press(FIRE);
    waitFor("the quit question", () -> is("animating") && getInt("gameState") == 10, 5000);
    sleep(500);
    press(FIRE);
    waitFor("the main menu", () -> menu() == 0 && !is("ended"), 10000);
    settle();
  }

  static int[] rows() {
    int[] rows = new int[getInt("fadeStep")];
    System.arraycopy((int[]) get("itemIds"), 0, rows, 0, rows.length);
    return rows;
  }

  /** Writes record 1 of a record store, as a saved game on the phone would hold it. */
  static void write(String store, byte[] data) {
    try {
      RecordStore records = RecordStore.openRecordStore(store, true);
      if (records.getNumRecords() == 0) {
        records.addRecord(data, 0, data.length);
      } else {
        records.setRecord(1, data, 0, data.length);
      }
      records.closeRecordStore();
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** Starts S again in the same emulator, so its record stores are kept. */
  static void restart() {
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
  }

  /** Presses and releases a key, holding it long enough for a game frame to see it. */
  static void press(int key) {
    hold(key, 150);
  }

  /** Holds a key down, as a player moving the cursor does. */
  static void hold(int key, long millis) {
    DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    display.keyPressed(key);
    sleep(millis);
    display.keyReleased(key);
    sleep(150);
  }

  /**
   * From the main menu: ends the MIDlet, stores a game saved at the given scene of episode 2 (with
   * the given rating) and starts again, then continues it.
   */
  static void continueAt(int scene, int mode, int rating) {
    press(RIGHT_SOFT);
    waitFor("the MIDlet to end", () -> get("gameThread") == null, 5000);
    write("ropt", new byte[] {0, 1, 0, (byte) scene, 2, (byte) rating, 1, 1, 0});
    restart();
    toMenu(RIGHT_SOFT);
    press(FIRE);
    enterScene(scene, mode);
  }

  /** Reads the three pages of scene 1, which leads to scene 2 and its three first tutorials. */
  static void playFirstScene() {
    for (int page = 0; page < 3; page++) {
      sleep(1000);
      press(FIRE);
    }
    enterScene(2, 2);
    closeSceneTwoTutorials();
  }

  /** Closes the three tutorials that open when scene 2 starts for the first time. */
  static void closeSceneTwoTutorials() {
    closeDialog(3, FIRE);
    closeDialog(1, FIRE);
    closeDialog(2, FIRE);
  }

  static Object get(String name) {
    try {
      Field field = GameScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int getInt(String name) {
    return ((Number) get(name)).intValue();
  }

  static boolean is(String name) {
    return (Boolean) get(name);
  }

  /** The menu on top of the menu stack, or -1 when none is open. */
  static int menu() {
    int depth = getInt("selectedItem");
    return is("fireHeld") && depth >= 0 ? ((int[]) get("itemFlags"))[depth] : -1;
  }

  /** Record 1 of a record store, or null when the store does not exist. */
  static byte[] record(String store) {
    try {
      RecordStore records = RecordStore.openRecordStore(store, false);
      try {
        return records.getRecord(1);
      } finally {
        records.closeRecordStore();
      }
    } catch (Exception e) {
      return null;
    }
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(String what, Condition condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what + state());
      }
      sleep(50);
    }
  }

  private static String state() {
    String state = "; menu " + menu();
    for (String name : new String[] {"ended", "exitCode", "frameCounter3", "messageShown", "isFadingIn",
        "isDirtyFrame", "animating", "gameState", "autoPlaying"}) {
      state += ", " + name + " " + get(name);
    }
    Thread thread = (Thread) get("gameThread");
    return state + ", game thread " + (thread == null ? "gone" : thread.isAlive() ? "alive" : "dead");
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
