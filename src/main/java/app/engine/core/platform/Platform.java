package app.engine.core.platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.platform.Widget;
import app.sound.SoundManager;
import app.xml.XmlNode;
import app.xml.XmlParser;
import game.board.ScoreBoard;

/**
 * The phone side of the game: a full-screen canvas that runs the frame loop and hands keys and
 * the pointer to the shown view's widgets, with the views file, images, settings and record
 * stores that the game reaches through static calls.
 */
public final class Platform extends Canvas implements Runnable, CommandListener
{
     
     public static Platform instance;
     public static int screenWidth, screenHeight, fireKeyCode;
     /**
      * A sound asked for by the game; the frame loop plays it and clears it.
      */
     public static String pendingSound;
     public static boolean pendingSoundLoop;
     static boolean paused;
     private static MIDlet midlet;
     private static XmlNode views;
     private static Hashtable settings;
     private static Random random = new Random();
     private static TextBox nicknameBox;
     /**
      * The widgets of the game view on screen, in the order of the views file.
      */
     Vector widgets = new Vector();
     
     Platform(MIDlet m)
     {
          // Set first, because readResource below loads through instance's class.
          instance = this;
          midlet = m;
          // Full-screen mode comes before getWidth and getHeight so that the sizes are those of
          // the whole screen.
          setFullScreenMode(true);
          screenWidth = getWidth();
          screenHeight = getHeight();
          fireKeyCode = getKeyCode(FIRE);
          views = child(new XmlParser().parse(new String(readResource("/views.xml"))), "views", null);
     }
     
     /**
      * A missing resource or a read error returns the bytes read so far, which may be none.
      */
     private static byte[] readResource(String path)
     {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          try
          {
               InputStream in = instance.getClass().getResourceAsStream(path);
               int n;
               byte[] b = new byte[1024];
               while ((n = in.read(b)) > 0)
                    out.write(b, 0, n);
               in.close();
          }
          catch (Exception e)
          {
          }
          return out.toByteArray();
     }
     
     /**
      * The first element child of parent named name whose id attribute is id (any, for a null id).
      */
     private static XmlNode child(XmlNode parent, String name, String id)
     {
          for (int i = 0; parent.children != null && i < parent.children.size(); ++i)
          {
               XmlNode node = (XmlNode)parent.children.elementAt(i);
               if (name.equals(node.name) && (id == null || id.equals(attribute(node, "id"))))
                    return node;
          }
          return null;
     }
     
     private static String attribute(XmlNode node, String key)
     {
          if (node == null || node.attributes == null)
               return null;
          return (String)node.attributes.get(key);
     }
     
     /**
      * Throws when the attribute is missing or not a number; showView catches this and skips that
      * widget.
      */
     private static int intAttribute(XmlNode node, String key)
     {
          return Integer.parseInt(attribute(node, key));
     }
     
     public static XmlNode findView(String id, int ignored)
     {
          return child(views, "view", id);
     }
     
     /**
      * A view with a title asks for the nickname, and showing it again while it is up does nothing;
      * any other view makes its widgets afresh from their class names and shows the canvas.
      */
     public static void showView(XmlNode view)
     {
          Display display = Display.getDisplay(midlet);
          if (attribute(view, "title") != null)
          {
               // nicknameBox stays set while the box is up, and commandAction clears it, so each
               // game over asks once.
               if (nicknameBox != null)
                    return;
               // The box starts with the stored nickname and holds at most 16 characters.
               nicknameBox = new TextBox(attribute(view, "title"), getString("hs.nickname"), 16, TextField.ANY);
               nicknameBox.addCommand(new Command("OK", Command.OK, 1));
               nicknameBox.setCommandListener(instance);
               display.setCurrent(nicknameBox);
               return;
          }
          // The list is rebuilt under the lock that frame, paint and input take, so none of them
          // sees it half made.
          synchronized (instance)
          {
               instance.widgets.removeAllElements();
               for (int i = 0; i < view.children.size(); ++i)
               {
                    XmlNode node = (XmlNode)view.children.elementAt(i);
                    if (!"widget".equals(node.name))
                         continue;
                    try
                    {
                         // Each class needs a public no-argument constructor; a failing widget is
                         // printed and left out, and the rest are still made.
                         Widget w = (Widget)Class.forName(attribute(node, "class")).newInstance();
                         int x = intAttribute(node, "x");
                         int y = intAttribute(node, "y");
                         w.setBounds(x, y, intAttribute(node, "width"), intAttribute(node, "height"));
                         w.applyLayout(x, y, node, true);
                         instance.widgets.addElement(w);
                    }
                    catch (Exception e)
                    {
                         e.printStackTrace();
                    }
               }
          }
          display.setCurrent(instance);
     }
     
     /**
      * The nickname's OK: stores it and its score hash, then starts a new game.
      */
     public void commandAction(Command c, Displayable d)
     {
          // c and d are not read. The nickname is stored before storeHash, and GameTest checks
          // that the hash covers it.
          setSetting("hs.nickname", nicknameBox.getString(), true);
          ScoreBoard.storeHash();
          // Cleared before the next view so that a later game over opens a new box instead of
          // returning early.
          nicknameBox = null;
          showView(findView("view.game", 0));
     }
     
     /**
      * The path that the views file gives a sound key, or null for an unknown key.
      */
     public static String getSoundPath(String key)
     {
          return attribute(child(views, "sound", key), "path");
     }
     
     public static boolean isPaused()
     {
          return paused;
     }
     
     public static boolean isSoundEnabled()
     {
          return getSetting("snd.enabled", "true").equals("true");
     }
     
     public static Image loadImage(String path, boolean ignored)
     {
          try
          {
               return Image.createImage(path);
          }
          catch (Exception e)
          {
               return null;
          }
     }
     
     public static void setClip(Graphics g, int x, int y, int w, int h)
     {
          g.setClip(x, y, w, h);
     }
     
     public static void resetClip(Graphics g)
     {
          g.setClip(0, 0, screenWidth, screenHeight);
     }
     
     public static int random(int n)
     {
          return random.nextInt(n);
     }
     
     public static boolean isBlinkOn()
     {
          // Flips every 250 ms: at 1000 ms, 1000 / 250 = 4 is even, so on; at 1300 ms, 5 is odd,
          // so off.
          return (System.currentTimeMillis() / 250 & 1) == 0;
     }
     
     public static void vibrate(int ms)
     {
          Display.getDisplay(midlet).vibrate(ms);
     }
     
     /**
      * Settings live in record 1 of the record store "settings", read on first use.
      */
     private static Hashtable settings()
     {
          // Read once. No store gives null data, which throws and leaves the table empty; a
          // cut-short record keeps the pairs read before the break.
          if (settings == null)
          {
               settings = new Hashtable();
               byte[] data = loadBytes("settings", 1);
               try
               {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    // Record layout: an int count, then that many UTF key and value pairs.
                    for (int n = in.readInt(); n > 0; --n)
                         settings.put(in.readUTF(), in.readUTF());
               }
               catch (Exception e)
               {
               }
          }
          return settings;
     }
     
     public static String getSetting(String key, String defaultValue)
     {
          String value = (String)settings().get(key);
          return value == null ? defaultValue : value;
     }
     
     public static String getString(String key)
     {
          return getSetting(key, "");
     }
     
     public static int getInt(String key, int defaultValue)
     {
          try
          {
               return Integer.parseInt(getSetting(key, ""));
          }
          catch (Exception e)
          {
               return defaultValue;
          }
     }
     
     /**
      * Sets a setting; store writes all settings to the record store.
      */
     public static void setSetting(String key, String value, boolean store)
     {
          // With store false the change stays in memory only, until a stored call writes the whole
          // table.
          settings().put(key, value);
          if (!store)
               return;
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(b);
          try
          {
               // settings() above has loaded the table, so the field is not null here.
               out.writeInt(settings.size());
               for (Enumeration e = settings.keys(); e.hasMoreElements();)
               {
                    String k = (String)e.nextElement();
                    out.writeUTF(k);
                    out.writeUTF((String)settings.get(k));
               }
          }
          catch (Exception e)
          {
          }
          saveData("settings", b.toByteArray());
     }
     
     /**
      * Writes data as record 1 of the record store name.
      */
     public static void saveData(String name, byte[] data)
     {
          try
          {
               RecordStore store = RecordStore.openRecordStore(name, true);
               // The store only ever holds one record: the first write adds it as record 1 and
               // later writes replace it. Any failure drops the write without notice.
               if (store.getNumRecords() == 0)
                    store.addRecord(data, 0, data.length);
               else
                    store.setRecord(1, data, 0, data.length);
               store.closeRecordStore();
          }
          catch (Exception e)
          {
          }
     }
     
     /**
      * One record of the record store name, or null when there is none.
      */
     public static byte[] loadBytes(String name, int recordId)
     {
          try
          {
               // A missing store is not made, and a missing store or record gives null.
               RecordStore store = RecordStore.openRecordStore(name, false);
               byte[] data = store.getRecord(recordId);
               store.closeRecordStore();
               return data;
          }
          catch (Exception e)
          {
               return null;
          }
     }
     
     /**
      * The frame loop: every frame refreshes the widgets, plays a pending sound and repaints.
      */
     public void run()
     {
          // Never returns; the 40 ms sleep after each frame caps the loop at 25 frames a second.
          while (true)
          {
               frame();
               // repaint only asks for a paint later; paint takes the same lock, so it never
               // overlaps a frame.
               repaint();
               try
               {
                    Thread.sleep(40);
               }
               catch (InterruptedException e)
               {
               }
          }
     }
     
     /**
      * frame, paint, saveScores and all input handlers share the canvas's lock, so a widget gets
      * one call at a time.
      */
     synchronized void frame()
     {
          for (int i = 0; i < widgets.size(); ++i)
               ((Widget)widgets.elementAt(i)).refresh();
          // Only the last sound set before a frame is played.
          if (pendingSound != null)
          {
               SoundManager.playSound(pendingSound, pendingSoundLoop);
               pendingSound = null;
          }
     }
     
     /**
      * Asks every widget to save; called when the view leaves the screen and when the app is
      * paused or ended.
      */
     synchronized void saveScores()
     {
          for (int i = 0; i < widgets.size(); ++i)
               ((Widget)widgets.elementAt(i)).saveScores(false);
     }
     
     protected void hideNotify()
     {
          saveScores();
     }
     
     protected synchronized void paint(Graphics g)
     {
          for (int i = 0; i < widgets.size(); ++i)
               ((Widget)widgets.elementAt(i)).draw(g);
     }
     
     protected synchronized void keyPressed(int keyCode)
     {
          for (int i = 0; i < widgets.size(); ++i)
               ((Widget)widgets.elementAt(i)).onKeyPressed(keyCode, getGameAction(keyCode));
     }
     
     protected synchronized void keyReleased(int keyCode)
     {
          for (int i = 0; i < widgets.size(); ++i)
               ((Widget)widgets.elementAt(i)).onKeyReleased(keyCode, getGameAction(keyCode));
     }
     
     protected synchronized void pointerDragged(int x, int y)
     {
          for (int i = 0; i < widgets.size(); ++i)
               ((Widget)widgets.elementAt(i)).onPointerDragged(x, y);
     }
     
     protected synchronized void pointerPressed(int x, int y)
     {
          for (int i = 0; i < widgets.size(); ++i)
               ((Widget)widgets.elementAt(i)).onPointerPressed(x, y);
     }
     
     protected synchronized void pointerReleased(int x, int y)
     {
          for (int i = 0; i < widgets.size(); ++i)
               ((Widget)widgets.elementAt(i)).onPointerReleased(x, y);
     }
     
}
