/*
 * Plays the game through Phone on the headless phone and checks the GameScreen it returns against
 * known layouts. craft fills the 8-wide board with a pattern free of lines, a test then sets a
 * cell or two to make or not make a line, and taps or keys drive a swap. Board edits and input run
 * inside the Platform lock so the frame loop never sees half a change; Phone.frame and settle then
 * advance frames until the board stops, and score, bar, saved settings and the nickname box are
 * read back afterwards.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import app.engine.core.platform.Phone;
import app.engine.core.platform.Platform;
import app.sound.SoundManager;

/**
 * The game, played on the headless phone through the platform that the MIDlet starts.
 */
public class GameTest
{
     
     /**
      * Lays out kinds with no line of three: (column + 2 * row) % 5. Cells 9, 10, 11 then hold
      * 3, 4, 0 and cell 17 holds 0.
      */
     private static void craft(GameScreen g)
     {
          // Row is i / 8 and column i % 8, so cell 17 is row 2, column 1, giving (1 + 4) % 5 = 0.
          // Neighbours along a row differ by 1 and down a column by 2, modulo 5, so no three in a
          // line ever match.
          for (int i = 0; i < g.getCellCount(); ++i)
               g.getCell(i).setKind((i % 8 + 2 * (i / 8)) % 5);
     }
     
     private static void tapCell(GameScreen g, int i)
     {
          // Press and release go through Phone.tap under one lock, so no frame runs between them.
          Phone.tap(g.getCell(i).getCenterX(), g.getCell(i).getCenterY());
     }
     
     /**
      * Read under the frame loop's lock, so never in the middle of a board update.
      */
     private static boolean settled(GameScreen g)
     {
          synchronized (Platform.instance)
          {
               // The board counts as unsettled while any cell reports idle or pending, or while
               // the screen is marked dirty.
               for (int i = 0; i < g.getCellCount(); ++i)
                    if (g.getCell(i).isIdle() || g.getCell(i).isPending())
                         return false;
               return !g.isDirty();
          }
     }
     
     private static void settle(GameScreen g) throws InterruptedException
     {
          // Up to 300 frames of at least 20 ms each, so a board that never settles fails the
          // assertion below after about six seconds instead of hanging the test.
          for (int i = 0; i < 300 && !settled(g); ++i)
               Phone.frame();
          assertTrue(settled(g));
     }
     
     @Test
     public void startsWithFullBoardNoLineFullBarAndScoreZero() throws Exception
     {
          GameScreen g = (GameScreen)Phone.newGame();
          // 80 cells at 8 per row is 10 rows; columns lie 30 pixels apart and row 0 starts at y
          // 20.
          assertEquals(80, g.getCellCount());
          assertEquals(30, g.getCell(9).getX() - g.getCell(8).getX());
          assertEquals(20, g.getCell(0).getY());
          for (int i = 0; i < g.getCellCount(); ++i)
          {
               // A fresh board must hold no group of three in any row or column.
               assertTrue(g.getRowGroup(i).length < 3);
               assertTrue(g.getColumnGroup(i).length < 3);
          }
          // The bar must start within 1000 of its maximum.
          assertTrue(g.progress > GameScreen.maxProgress - 1000);
          assertEquals(0, g.getScore());
     }
     
     /**
      * Cell 17 (kind 0) swaps up into cell 9 beside cells 10 and 11 (kind 0): the line is made at
      * the tapped place only. It clears for 2 + 4 + 6, row 0 falls into row 1 and row 0 refills.
      */
     @Test
     public void swapByTouchClearsTheLineScoresAndRefills() throws Exception
     {
          GameScreen g = (GameScreen)Phone.newGame();
          synchronized (Platform.instance)
          {
               craft(g);
               // Cell 10 was 4; making it 0 leaves cells 10 and 11 at 0, one short of a line, with
               // cell 17 below cell 9 also 0.
               g.getCell(10).setKind(0);
               tapCell(g, 17);
          }
          Phone.frame();
          synchronized (Platform.instance)
          {
               tapCell(g, 9);
               // Right after the second tap the kinds have already swapped (cell 9 had 3, cell 17
               // had 0) and both cells are pending.
               assertEquals(0, g.getCell(9).getKind());
               assertEquals(3, g.getCell(17).getKind());
               assertTrue(g.getCell(9).isPending() && g.getCell(17).isPending());
          }
          settle(g);
          assertEquals(12, g.getScore());
          // Row 0 of craft holds 1, 2, 3 in cells 1, 2, 3; after the clear those kinds are
          // expected in cells 9, 10, 11.
          assertEquals(1, g.getCell(9).getKind());
          assertEquals(2, g.getCell(10).getKind());
          assertEquals(3, g.getCell(11).getKind());
          // The shown score may trail the real one, so frames run until it reaches 12.
          for (int i = 0; i < 100 && g.displayScore < 12; ++i)
               Phone.frame();
          assertEquals(12, g.displayScore);
     }
     
     @Test
     public void swapWithNoLineMovesNothingAndPlaysTheErrorSound() throws Exception
     {
          GameScreen g = (GameScreen)Phone.newGame();
          // Standard output is captured to see what SoundManager prints, and the finally block
          // restores it even when an assertion fails.
          PrintStream out = System.out;
          ByteArrayOutputStream printed = new ByteArrayOutputStream();
          System.setOut(new PrintStream(printed, true));
          try
          {
               synchronized (Platform.instance)
               {
                    craft(g);
                    tapCell(g, 0);
               }
               Phone.frame();
               synchronized (Platform.instance)
               {
                    tapCell(g, 1);
                    // Cells 0 and 1 hold 0 and 1; swapping them makes no line, so both keep their
                    // kind and neither is pending.
                    assertEquals(0, g.getCell(0).getKind());
                    assertEquals(1, g.getCell(1).getKind());
                    assertFalse(g.getCell(0).isPending() || g.getCell(1).isPending());
                    // The error sound is only queued here; the next frame must play it and clear
                    // the field.
                    assertEquals("snd.error", Platform.pendingSound);
               }
               Phone.frame();
               assertEquals(null, Platform.pendingSound);
               assertTrue(printed.toString().indexOf("PLAYING SOUND") >= 0);
               printed.reset();
               // A key the views file does not know is expected to print nothing containing SOUND.
               SoundManager.playSound("snd.none", false);
               assertEquals(-1, printed.toString().indexOf("SOUND"));
          }
          finally
          {
               System.setOut(out);
          }
     }
     
     @Test
     public void keysMoveTheFrameAndFireSwaps() throws Exception
     {
          GameScreen g = (GameScreen)Phone.newGame();
          synchronized (Platform.instance)
          {
               craft(g);
               g.getCell(10).setKind(0);
               // The first DOWN is expected to leave the selection on cell 0; RIGHT then moves it
               // to 1 and two DOWNs to 9 and 17.
               Phone.key(Canvas.DOWN);
               assertEquals(0, g.getSelected());
               Phone.key(Canvas.RIGHT);
               Phone.key(Canvas.DOWN);
               Phone.key(Canvas.DOWN);
               assertEquals(17, g.getSelected());
               Phone.key(Canvas.FIRE);
          }
          Phone.frame();
          synchronized (Platform.instance)
          {
               // Same line as the touch test: UP moves from 17 to 9 and FIRE swaps them.
               Phone.key(Canvas.UP);
               assertEquals(9, g.getSelected());
               Phone.key(Canvas.FIRE);
               assertEquals(0, g.getCell(9).getKind());
               assertTrue(g.getCell(9).isPending() && g.getCell(17).isPending());
          }
          settle(g);
          assertEquals(12, g.getScore());
     }
     
     @Test
     public void barDrainsWhileSettledAndRefillsWhileClearing() throws Exception
     {
          GameScreen g = (GameScreen)Phone.newGame();
          // With nothing to clear, 20 frames must lower the bar.
          int before = g.progress;
          for (int i = 0; i < 20; ++i)
               Phone.frame();
          assertTrue(g.progress < before);
          synchronized (Platform.instance)
          {
               craft(g);
               // Cells 9, 10 and 11 now all hold 0, a ready-made line with no swap; the frames
               // that follow clear it and must raise the bar above its value here.
               g.getCell(9).setKind(0);
               g.getCell(10).setKind(0);
               before = g.progress;
          }
          for (int i = 0; i < 15; ++i)
               Phone.frame();
          assertTrue(g.progress > before);
     }
     
     @Test
     public void gameOverAsksTheNicknameStoresTheHashAndStartsAgain() throws Exception
     {
          GameScreen g = (GameScreen)Phone.newGame();
          synchronized (Platform.instance)
          {
               g.addScore(40);
               // A bar of 1 lets the next frames drain it, and the loop below waits up to 300
               // frames for the nickname box to appear.
               g.progress = 1;
          }
          for (int i = 0; i < 300 && Phone.nicknameBox() == null; ++i)
               Phone.frame();
          assertNotNull(Phone.nicknameBox());
          // At game over the saved game is emptied and the score stored; hs.group is checked only
          // as the text it holds.
          assertEquals("", Platform.getSetting("game.resume", ""));
          assertEquals("40", Platform.getSetting("hs.score", ""));
          assertEquals("134", Platform.getSetting("hs.group", ""));
          Phone.nicknameBox().setString("ann");
          Phone.pressOk();
          // The expected hash runs over HASH_SALT, then the score, then the nickname, multiplying
          // by 65599 and adding each char with int overflow wrapping; the mask clears the sign bit
          // so the stored text has no minus.
          int hash = 0;
          String text = "HASH_SALT40ann";
          for (int i = 0; i < text.length(); ++i)
               hash = hash * 65599 + text.charAt(i);
          assertEquals("ann", Platform.getSetting("hs.nickname", ""));
          assertEquals("" + (hash & 0x7FFFFFFF), Platform.getSetting("hs.hash", ""));
          // Pressing OK shows the game view again, so the board read now must be a new one with
          // score 0 and a nearly full bar.
          GameScreen next = (GameScreen)Phone.board();
          assertNotSame(g, next);
          assertEquals(0, next.getScore());
          assertTrue(next.progress > GameScreen.maxProgress - 1000);
     }
     
     @Test
     public void leavingSavesTheGameAndTheNextStartResumesIt() throws Exception
     {
          GameScreen g = (GameScreen)Phone.newGame();
          int[] kinds = new int[g.getCellCount()];
          synchronized (Platform.instance)
          {
               g.addScore(30);
               // Score and bar are set just before leaving, and the kinds copied, so the resumed
               // board can be compared cell by cell.
               g.progress = 12345;
               for (int i = 0; i < kinds.length; ++i)
                    kinds[i] = g.getCell(i).getKind();
          }
          GameScreen next = (GameScreen)Phone.restart();
          assertNotSame(g, next);
          for (int i = 0; i < kinds.length; ++i)
               assertEquals(kinds[i], next.getCell(i).getKind());
          assertEquals(30, next.getScore());
          // The resumed bar may have drained a little, but must stay between 11000 and 12345.
          assertTrue(next.progress <= 12345 && next.progress > 11000);
     }
     
     /**
      * A line is only ever counted inside one row: cells 6, 7 (row 0) and 8 (row 1) are not a line.
      */
     @Test
     public void linesDoNotWrapAcrossRows() throws Exception
     {
          GameScreen g = (GameScreen)Phone.newGame();
          synchronized (Platform.instance)
          {
               // Craft gives cell 7 kind 2 in row 0 and cell 8 kind 2 at row 1, column 0; with
               // cell 6 set to 2 the indices 6, 7, 8 all hold 2, yet the group at cell 7 counts
               // only 6 and 7 and cell 8 has no left neighbour.
               craft(g);
               g.getCell(6).setKind(2);
               assertEquals(2, g.getCell(8).getKind());
               assertEquals(2, g.getRowGroup(7).length);
               assertEquals(null, g.getLeft(8));
          }
     }
     
}
