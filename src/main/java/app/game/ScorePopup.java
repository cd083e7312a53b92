package app.game;

import javax.microedition.lcdui.Graphics;

import game.board.Effect;

/**
 * Floating score label that rises diagonally from a cube for 2 seconds.
 */
final class ScorePopup extends Effect
{
     
     private final GameScreen game;
     private int cellIndex;
     
     ScorePopup(GameScreen g)
     {
          game = g;
     }
     
     void show(int score, Cube cell)
     {
          // cellIndex holds the score amount to draw, not a cell index.
          cellIndex = score;
          setDuration(2000);
          setX(cell.getCenterX());
          setY(cell.getCenterY());
          game.addEffect(this);
     }
     
     public void draw(Graphics g)
     {
          game.drawScore(g, cellIndex, getX(), getY(), Graphics.HCENTER | Graphics.VCENTER);
          // Moves one pixel up and left every frame it is drawn.
          move(-1, -1);
     }
     
}
