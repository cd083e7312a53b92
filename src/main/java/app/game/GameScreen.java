/*
 * Match-three board on which the player releases on one cube and then on a neighbour. The pair is
 * swapped only if a trial swap makes a row or column group of three or more at either place. When
 * isDirty is false, updateBoard scores each group with popups worth twice the rising combo count
 * and passes the cells to triggerCells. A ProgressTicker refills progress while the board is dirty
 * and drains it otherwise, and the game ends at zero. saveGame writes the board plus the
 * selection, combo and rate fields in the fixed order that load reads, and the game.resume setting
 * tells setupBoard whether to restore.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.engine.core.platform.Platform;
import game.board.Board;
import game.board.Cell;

public final class GameScreen extends Board
{
     
     /**
      * Pixels per slide step used by Cube; setupBoard sets it to a third of the cell height.
      */
     static int slideSpeed = 4;
     /**
      * Full value of the time bar; progress starts here, and the bar width is scaled against it.
      */
     static int maxProgress = 30000;
     /**
      * displayScore trails the real score and is counted up in paint to animate the number.
      */
     int progress, fillRate, drainRate, displayScore;
     /**
      * comboCount multiplies popup scores; selectedIndex is -1 when nothing is selected.
      */
     private int comboCount, selectedIndex;
     private Image barImage;
     private Image[] selectImages;
     /**
      * Set when the time bar runs out; saveGame then writes nothing.
      */
     boolean finished;
     
     public GameScreen()
     {
          selectImages = new Image[2];
          selectedIndex = -1;
          comboCount = 1;
          progress = maxProgress;
          fillRate = 100;
          drainRate = 100;
     }
     
     public Cell createCell()
     {
          return new Cube(this);
     }
     
     public void setupBoard()
     {
          // The board is eight cells across, and the leftover height below the whole rows shifts
          // originY so the grid sits at the bottom: width 240 and height 310 give size 30, ten
          // rows and a shift of 10.
          int size = width / 8;
          int rows = height / size;
          int used = rows * size;
          originY += height - used;
          resetScore(0);
          displayScore = getScore();
          finished = false;
          barImage = Platform.loadImage("/scorebar.png", false);
          selectImages[0] = Platform.loadImage("/select_0.png", false);
          selectImages[1] = Platform.loadImage("/select_1.png", false);
          // A new ticker is started even when restoring, but progress and both rates then come
          // from the saved data.
          new ProgressTicker(this).begin();
          // A non-empty game.resume means an unfinished game was saved; otherwise a new layout is
          // built with 8.
          if (Platform.getSetting("game.resume", "").length() > 0)
               restoreGame();
          else
               initLayout(8);
          // Set after the layout so it uses the final cell height.
          slideSpeed = cellHeight / 3;
     }
     
     public void saveGame()
     {
          if (!finished)
          {
               ByteArrayOutputStream b = new ByteArrayOutputStream();
               DataOutputStream d = new DataOutputStream(b);
               try
               {
                    this.save(d);
                    // The resume flag written below makes the next setupBoard read this record
                    // back.
                    Platform.saveData("game_cache", b.toByteArray());
               }
               catch (Exception e)
               {
               }
               Platform.setSetting("game.resume", "true", true);
          }
     }
     
     public void paint(Graphics g)
     {
          g.setColor(0x000000);
          g.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
          super.paint(g);
          Cell selected = this.getCell(this.getSelected());
          if (selected != null)
          {
               g.setColor(0xFFFFFF);
               g.drawRect(this.getCellX(selected.getIndex()), this.getCellY(selected.getIndex()), Board.cellWidth - 1,
                 Board.cellHeight - 1);
          }
          // Far behind, the shown score gains 110 per frame, then 10, then 1: a gap of 500 adds
          // 110, a gap of 50 adds 10, and a gap of 5 adds 1.
          if (displayScore < getScore())
          {
               if ((displayScore + 100) < getScore())
                    displayScore += 100;
               if ((displayScore + 10) < getScore())
                    displayScore += 10;
               else
                    displayScore += 1;
          }
          if (selectedIndex != -1)
          {
               // The two selection images alternate with the platform blink.
               int m = Platform.isBlinkOn() ? 0 : 1;
               int x = getCell(selectedIndex).getCenterX();
               int y = getCell(selectedIndex).getCenterY();
               g.drawImage(selectImages[m], x, y, Graphics.HCENTER | Graphics.VCENTER);
          }
          // Widths are two pixels per percent: progress 15000 of 30000 gives 50 percent, so w1 and
          // w2 are both 100, and black is filled from x 103 to hide the empty part of the bar
          // image.
          int w1 = (progress * 100 / maxProgress) << 1;
          int w2 = (100 - (progress * 100 / maxProgress)) << 1;
          g.drawImage(barImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          g.setColor(0x000000);
          g.fillRect(w1 + 3, 3, w2, 9);
          drawScore(g, displayScore, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
     }
     
     public void onCellPressed(Cell cell, boolean pointerDown)
     {
          // Only a release acts; a press with pointerDown true is ignored.
          if (!pointerDown)
          {
               if (selectedIndex != -1)
               {
                    // Releasing on the selected cube again deselects it.
                    if (selectedIndex == cell.getIndex())
                    {
                         this.setCellFlag(cell.getIndex(), false);
                         selectedIndex = -1;
                         return;
                    }
                    getCell(selectedIndex).setFlagged(false);
                    // A swap is allowed only between neighbours and only if it forms a line of three
                    boolean doSwap = false;
                    // The tapped place is taken first: the trial swap moves the cell's index along
                    // with it.
                    int tapped = cell.getIndex();
                    {
                         int from = selectedIndex;
                         // The four neighbour checks accept only a cell directly above, left,
                         // right or below the selection.
                         Cell above = getAbove(from);
                         if (above != null && above.getIndex() == tapped)
                              doSwap = true;
                         Cell left = getLeft(from);
                         if (!doSwap && left != null && left.getIndex() == tapped)
                              doSwap = true;
                         Cell right = getRight(from);
                         if (!doSwap && right != null && right.getIndex() == tapped)
                              doSwap = true;
                         Cell below = getBelow(from);
                         if (!doSwap && below != null && below.getIndex() == tapped)
                              doSwap = true;
                    }
                    if (doSwap)
                    {
                         // The cells are swapped, both places are checked for groups, and the
                         // second swapCells puts the board back so that trySwap makes the real
                         // move.
                         swapCells(selectedIndex, tapped);
                         if (this.getRowGroup(selectedIndex).length < 3 && this.getColumnGroup(selectedIndex).length < 3
                           && this.getRowGroup(tapped).length < 3 && this.getColumnGroup(tapped).length < 3)
                              doSwap = false;
                         swapCells(selectedIndex, tapped);
                    }
                    if (doSwap)
                    {
                         // A move made while the board is not dirty restarts the combo at 1, while
                         // matches made during ongoing movement keep raising it.
                         if (!isDirty())
                              comboCount = 1;
                         trySwap(selectedIndex, tapped);
                    }
                    else if (!Platform.isPaused() && Platform.isSoundEnabled())
                    {
                         // An invalid move queues the error sound, but only when the game is not
                         // paused and sound is on.
                         Platform.pendingSound = "snd.error";
                         Platform.pendingSoundLoop = false;
                    }
                    selectedIndex = -1;
                    return;
               }
               // With nothing selected, the released cell becomes the selection and is flagged.
               selectedIndex = cell.getIndex();
               setCellFlag(cell.getIndex(), true);
          }
     }
     
     private void showPopup(int n, Cube cell)
     {
          // Points are 2 times comboCount, so the third popup in a chain scores 6; the vibration
          // uses the same amount capped at 100, while the popup and the score keep the uncapped
          // value.
          int amount = 2 * comboCount;
          int original = amount;
          if (amount > 100)
               amount = 100;
          Platform.vibrate(amount);
          new ScorePopup(this).show(original, cell);
          addScore(original);
          comboCount++;
     }
     
     public void updateBoard()
     {
          super.updateBoard();
          // Groups are scanned only when isDirty is false.
          if (!isDirty())
          {
               for (int i = 0; i < getCellCount(); ++i)
               {
                    // Every cell index is checked in turn, so a group is met again from each of
                    // its members; only its cells that are not yet pending produce popups.
                    int[] col = this.getColumnGroup(i);
                    int[] row = this.getRowGroup(i);
                    if (row.length >= 3)
                    {
                         for (int j = 0; j < row.length; ++j)
                         {
                              if (!getCell(row[j]).isPending())
                              {
                                   showPopup(2, (Cube)getCell(row[j]));
                              }
                         }
                         triggerCells(row);
                         Platform.vibrate(20);
                    }
                    if (col.length >= 3)
                    {
                         for (int j = 0; j < col.length; ++j)
                         {
                              if (!getCell(col[j]).isPending())
                              {
                                   showPopup(2, (Cube)getCell(col[j]));
                              }
                         }
                         triggerCells(col);
                         Platform.vibrate(20);
                    }
               }
          }
     }
     
     /**
      * The field order must match load: selection, combo, progress, fill rate and drain rate
      * follow the board data.
      */
     public void save(DataOutputStream output) throws IOException
     {
          super.save(output);
          output.writeInt(selectedIndex);
          output.writeInt(comboCount);
          output.writeInt(progress);
          output.writeInt(fillRate);
          output.writeInt(drainRate);
     }
     
     public void load(DataInputStream input) throws IOException
     {
          super.load(input);
          selectedIndex = input.readInt();
          comboCount = input.readInt();
          progress = input.readInt();
          fillRate = input.readInt();
          drainRate = input.readInt();
          // The shown score jumps straight to the restored score instead of counting up.
          displayScore = getScore();
     }
     
     static int widthOf(GameScreen g)
     {
          return g.width;
     }
     
     static int heightOf(GameScreen g)
     {
          return g.height;
     }
     
}
