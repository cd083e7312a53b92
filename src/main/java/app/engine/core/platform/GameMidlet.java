package app.engine.core.platform;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: makes the platform, shows the game view and starts the frame
 * loop; pausing or ending the app asks the widgets to save.
 */
public final class GameMidlet extends MIDlet
{
     
     protected void startApp()
     {
          Platform.paused = false;
          // startApp also runs on resume after a pause; only the first start makes the platform,
          // shows the game view and starts the frame loop.
          if (Platform.instance == null)
          {
               new Platform(this);
               Platform.showView(Platform.findView("view.game", 0));
               new Thread(Platform.instance).start();
          }
     }
     
     protected void pauseApp()
     {
          Platform.paused = true;
          Platform.instance.saveScores();
     }
     
     protected void destroyApp(boolean unconditional)
     {
          Platform.instance.saveScores();
     }
     
}
