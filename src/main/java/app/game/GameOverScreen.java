/*
 * Blocking effect for the end of the game: show registers it with the game for 3000 and loads the
 * game-over image, and draw centres that image on the board. Each isExpired call that finds the
 * time up switches the platform to the view found as "view.gameover".
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.core.platform.Platform;
import game.board.Effect;

final class GameOverScreen extends Effect
{
     
     private final GameScreen game;
     private Image image;
     
     GameOverScreen(GameScreen g)
     {
          game = g;
     }
     
     void show()
     {
          setDuration(3000);
          setBlocking(true);
          game.addEffect(this);
          image = Platform.loadImage("/gameover.png", false);
     }
     
     public boolean isExpired()
     {
          boolean expired = super.isExpired();
          if (expired)
               Platform.showView(Platform.findView("view.gameover", 0));
          return expired;
     }
     
     public void draw(Graphics g)
     {
          g.drawImage(image, GameScreen.widthOf(game) >> 1, GameScreen.heightOf(game) >> 1, Graphics.HCENTER | Graphics.VCENTER);
     }
     
}
