/*
 * Floating score shown for 2000: show stores the amount and places it at the cube's centre, and
 * each draw prints it through the game's drawScore and then moves it by -1, -1.
 */
package app.game;

import javax.microedition.lcdui.Graphics;

import game.board.Effect;

final class ScorePopup extends Effect
{
     
     private final GameScreen game;
     private int amount;
     
     ScorePopup(GameScreen g)
     {
          game = g;
     }
     
     void show(int score, Cube cell)
     {
          amount = score;
          setDuration(2000);
          setX(cell.getCenterX());
          setY(cell.getCenterY());
          game.addEffect(this);
     }
     
     public void draw(Graphics g)
     {
          game.drawScore(g, amount, getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);
          move(-1, -1);
     }
     
}
