/*
 * Board cell that shows one of several cube images, picking its kind at random so that a fresh
 * cube never completes a row or column group of three or more. setPending with value 6 or 3 lifts
 * the cube one cell height, and accepts then slides it back down; for event 1 accepts instead
 * grows a clip inset. Each animation advances one step whenever the shared Effect timer expires,
 * and the event is refused until the animation reaches its end. save and load write and read the
 * inset after the base cell data, and load rebuilds the image and timer from the restored kind.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.core.platform.Platform;
import game.board.Board;
import game.board.Cell;
import game.board.Effect;

final class Cube extends Cell
{
     
     private final GameScreen game;
     private Image image;
     /**
      * Pixels cut from each side when drawing; it grows by 3 per timer expiry during event 1 and
      * is capped at half the cell width, so a 24-pixel cell stops at 12 and the image is clipped
      * away entirely.
      */
     private int inset;
     /**
      * One timer paces both animations: a step runs only after it expires, and the step then
      * restarts it for another 100.
      */
     private Effect animator;
     
     Cube(GameScreen g)
     {
          game = g;
          inset = 0;
          animator = new Effect();
     }
     
     public void draw(Graphics g)
     {
          if (this.kind == 0)
               g.setColor(255, 0, 0);
          if (this.kind == 1)
               g.setColor(255, 255, 0);
          if (this.kind == 2)
               g.setColor(0, 255, 0);
          if (this.kind == 3)
               g.setColor(0, 0, 255);
          if (this.kind == 4)
               g.setColor(255, 0, 255);
          // The image is drawn only when the cell is not idle; a positive inset narrows the clip
          // to a centred rectangle, and the clip is reset afterwards so later drawing is not cut.
          if (!isIdle())
          {
               if (inset > 0)
                    Platform.setClip(g, getX() + inset, getY() + inset, Board.cellWidth - (inset << 1), Board.cellHeight - (inset << 1));
               if (image != null)
                    g.drawImage(image, getX(), getY(), Graphics.TOP | Graphics.LEFT);
               if (inset > 0)
                    Platform.resetClip(g);
          }
     }
     
     public void setPending(int value)
     {
          super.setPending(value);
          inset = 0;
          offsetY = 0;
          // For these two values the cube starts one full cell height above its place, ready for
          // accepts to slide it down.
          if (value == 6 || value == 3)
          {
               offsetY -= Board.cellHeight;
               animator.setDuration(100);
               animator.start();
          }
     }
     
     /**
      * Returns the base result only once the animation for the event has finished; until then
      * events 6, 3 and 1 return false.
      */
     public boolean accepts(int event)
     {
          boolean accepted = super.accepts(event);
          if ((event == 6 || event == 3))
          {
               if (animator.isExpired())
               {
                    // With a cellHeight of 30, slideSpeed is 10, so a slide from -30 ends after
                    // three expiries and is clamped to 0.
                    offsetY += GameScreen.slideSpeed;
                    if (offsetY >= 0)
                    {
                         offsetY = 0;
                         return accepted;
                    }
                    animator.setDuration(100);
                    animator.start();
               }
               return false;
          }
          if (event == 1)
          {
               if (animator.isExpired())
               {
                    inset += 3;
                    if (inset >= (Board.cellWidth >> 1))
                    {
                         inset = (Board.cellWidth >> 1);
                         return accepted;
                    }
                    animator.setDuration(100);
                    animator.start();
               }
               return false;
          }
          return accepted;
     }
     
     public void activate()
     {
          update();
     }
     
     public void update()
     {
          inset = 0;
          setKind(-1);
          state = 1;
          // Pick random kinds until the cube does not complete a line of three
          while (this.getKind() == -1)
          {
               setKind(Platform.random(5));
               // The group checks run with the candidate kind already set, so a kind that would
               // join two matching neighbours is cleared and redrawn.
               int[] group = game.getRowGroup(getIndex());
               if (group.length >= 3)
               {
                    setKind(-1);
                    continue;
               }
               group = game.getColumnGroup(getIndex());
               if (group.length >= 3)
               {
                    setKind(-1);
                    continue;
               }
          }
          // The resource path is built from the kind, so each kind has its own image.
          image = Platform.loadImage("/cube_" + getKind() + ".png", false);
     }
     
     public void save(DataOutputStream output) throws IOException
     {
          super.save(output);
          output.writeInt(inset);
     }
     
     public void load(DataInputStream input) throws IOException
     {
          super.load(input);
          inset = input.readInt();
          // The image is not stored in the save data, so it is reloaded from the restored kind,
          // and the timer starts fresh.
          image = Platform.loadImage("/cube_" + getKind() + ".png", false);
          animator = new Effect();
     }
     
}
