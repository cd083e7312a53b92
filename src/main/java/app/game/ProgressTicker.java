/*
 * Effect that drives the time bar. On each new tick, progress rises by fillRate while the game is
 * dirty, capped at maxProgress, and otherwise falls by drainRate; at zero or below, the resume
 * setting is cleared, the game is marked finished and the game-over screen is shown. Each time the
 * 10000 period expires, drainRate rises by 10 up to half of maxProgress and fillRate falls by 1
 * down to 1. The effect then restarts, and it always returns false, so it never expires.
 */
package app.game;

import app.engine.core.platform.Platform;
import game.board.Effect;

final class ProgressTicker extends Effect
{
     
     private final GameScreen game;
     private int lastStep;
     
     ProgressTicker(GameScreen g)
     {
          game = g;
     }
     
     void begin()
     {
          setDuration(10000);
          setMaxSpeed(100);
          lastStep = -1;
          game.addEffect(this);
     }
     
     public boolean isExpired()
     {
          // lastStep makes the update run once per tick, however often isExpired is called.
          if (getTick() != lastStep)
          {
               if (game.isDirty())
               {
                    game.progress += game.fillRate;
                    if (game.progress > GameScreen.maxProgress)
                         game.progress = GameScreen.maxProgress;
               }
               else
               {
                    game.progress -= game.drainRate;
                    if (game.progress <= 0)
                    {
                         Platform.setSetting("game.resume", "", true);
                         game.finished = true;
                         game.displayScore = game.getScore();
                         new GameOverScreen(game).show();
                    }
               }
               lastStep = getTick();
          }
          // Each period makes the bar drain faster and refill slower
          if (super.isExpired())
          {
               game.drainRate += 10;
               if (game.drainRate > GameScreen.maxProgress >> 1)
                    game.drainRate = GameScreen.maxProgress >> 1;
               game.fillRate--;
               if (game.fillRate <= 0)
                    game.fillRate = 1;
               start();
          }
          return false;
     }
     
}
