import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {

   private static d game;
   public static Display display;


   public S() {
     display = Display.getDisplay(this);
      try {
        game = new d(this);
        d.a_20.start();
      } catch (Exception e) {
          e.printStackTrace();
      }
   }

   public final void startApp() {
      display.setCurrent(game);
      d.a_18 = false;

   }

   public final void pauseApp() {
      game.hideNotify();
      d.a_18 = true;
   }

   public final void destroyApp(boolean unconditional) {
     // game stays null if construction threw in the constructor; cleanup is skipped then.
     if(game != null)
       d.a();
     game = null;
     if(display != null)
       display.setCurrent(null);
     display = null;
     // Done last, once the display is released.
     notifyDestroyed();
   }


}
