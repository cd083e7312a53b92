package app.platform;

import javax.microedition.lcdui.Graphics;

import app.xml.XmlNode;

/**
 * A part of a view, made from the class name in the views file. The platform places it, lays it
 * out, refreshes and draws it every frame, hands it the keys and the pointer, and asks it to save
 * when the view leaves the screen or the app is paused or ended.
 */
public interface Widget
{
     
     /**
      * Called once when the view is made, before applyLayout, with the place and size from the
      * views file.
      */
     void setBounds(int x, int y, int width, int height);
     
     void applyLayout(int x, int y, XmlNode node, boolean showScore);
     
     void refresh();
     
     void draw(Graphics g);
     
     /**
      * The platform always passes false.
      */
     void saveScores(boolean ignored);
     
     void onKeyPressed(int keyCode, int gameAction);
     
     void onKeyReleased(int keyCode, int gameAction);
     
     void onPointerDragged(int x, int y);
     
     void onPointerPressed(int x, int y);
     
     void onPointerReleased(int x, int y);
     
}
