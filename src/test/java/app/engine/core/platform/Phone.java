package app.engine.core.platform;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.board.ScoreBoard;

/**
 * Test helper: starts the game on MicroEmulator's headless phone as the phone starts it, and hands
 * the canvas and the MIDlet what a player does. Each call holds the frame loop's lock.
 */
public final class Phone
{
     
     /**
      * A new game in the game view, with no saved game to resume; returns its board. The waits let
      * the phone hand out the hide and show events that showing a view posts.
      */
     public static Object newGame() throws Exception
     {
          // Only the first test starts the emulator; later tests reuse its platform and canvas.
          if (Platform.instance == null)
               Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
                 GameMidlet.class.getName()});
          // Waits until startApp's platform has shown the game view.
          while (Platform.instance == null || Platform.instance.widgets.isEmpty())
               Thread.sleep(10);
          Thread.sleep(200);
          // Cleared before the game view is made, so that view finds no game to resume.
          Platform.setSetting("game.resume", "", true);
          Platform.showView(Platform.findView("view.game", 0));
          Thread.sleep(200);
          return board();
     }
     
     /**
      * The board inside the game view's ScoreBoard.
      */
     public static Object board() throws Exception
     {
          Field f = ScoreBoard.class.getDeclaredField("board");
          f.setAccessible(true);
          // The ScoreBoard is the game view's first widget.
          return f.get(Platform.instance.widgets.elementAt(0));
     }
     
     public static void tap(int x, int y)
     {
          // Press and release share one lock so no frame runs between them.
          synchronized (Platform.instance)
          {
               Platform.instance.pointerPressed(x, y);
               Platform.instance.pointerReleased(x, y);
          }
     }
     
     public static void key(int gameAction)
     {
          int code = Platform.instance.getKeyCode(gameAction);
          synchronized (Platform.instance)
          {
               Platform.instance.keyPressed(code);
               Platform.instance.keyReleased(code);
          }
     }
     
     /**
      * One turn of the frame loop, then a short wait so that timed animations go on.
      */
     public static void frame() throws InterruptedException
     {
          // Runs on the test thread beside the phone's own loop; the shared lock keeps the two
          // apart.
          Platform.instance.frame();
          Thread.sleep(20);
     }
     
     /**
      * Leaves the app and starts it again: the game view is made afresh, as on the next start.
      */
     public static Object restart() throws Exception
     {
          GameMidlet midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
          // pauseApp saves the widgets; startApp then only clears paused, because the platform
          // already exists.
          midlet.pauseApp();
          Platform.showView(Platform.findView("view.game", 0));
          midlet.startApp();
          return board();
     }
     
     /**
      * The nickname box, once the game-over view shows it, or null.
      */
     public static TextBox nicknameBox()
     {
          Object shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
          return shown instanceof TextBox ? (TextBox)shown : null;
     }
     
     public static void pressOk()
     {
          // commandAction reads neither argument.
          Platform.instance.commandAction(null, nicknameBox());
     }
     
}
