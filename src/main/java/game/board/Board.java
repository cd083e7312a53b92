/*
 * Keeps a grid of cells in one flat array in row-major order, so index = row * cols + col, and
 * handles layout, drawing, selection and a queue of per-cell actions. A subclass supplies
 * setupBoard and createCell; initLayout builds the grid from the pixel size and schedules action 2
 * on every cell. Key and pointer handlers move the selection and call onCellPressed, but they do
 * nothing while a blocking effect is playing. Each updateBoard call clears accepted actions,
 * spawns cells in idle top-row slots and moves active cells down one row into idle slots. save and
 * load write and read the state in one fixed order, and restoreGame feeds load from the saved
 * cache.
 */
package game.board;

import app.engine.core.platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 通用网格棋盘：维护格子数组、资源图片、动画效果和绘制，可根据需要接入具体的关卡逻辑。
 */
public abstract class Board {
	/**
     * 棋盘列数。
     */
    private static int cols = 10;
    /**
     * 棋盘行数，和 cols 一起构成二维网格。
     */
    private static int rows = 10;
    /**
     * 单格高度，用于计算格子在 Y 轴上的位置。
     */
    public static int cellHeight = 0;
    /**
     * 单格宽度，与 cellHeight 一起决定绘制大小。
     */
    public static int cellWidth = 0;
    /**
     * 棋盘左上角的 X 坐标，配合其他位置计算实际布局。
     */
    protected int originX;
    /**
     * 棋盘左上角的 Y 坐标，和 originX 组合成绘制起点。
     */
    protected int originY;
    /**
     * 棋盘占用的总宽度。
     */
    protected int width;
    /**
     * 棋盘占用的总高度，与 width 一起约束绘制范围。
     */
    protected int height;
    /**
     * 存放所有格子的数组，实例由 createCell 创建。
     */
    private Cell[] cells;
    /**
     * 当前被玩家选中的格子，-1 表示没有选中。
     */
    private int selected;
    /**
     * 累积分数，可由具体逻辑调用 addScore 更新。
     */
    int score;
    /**
     * 0-9 各数字的图片资源，用于绘制分数。
     */
    private Image[] digits = new Image[10];
    /**
     * 单个数字的宽高，记录首次加载后的尺寸，方便对齐。
     */
    private int digitWidth = 0;
    /**
     * Set only together with digitWidth, from the first digit image that loads; drawScore uses it
     * for vertical anchoring.
     */
    private int digitHeight = 0;
    /**
     * 正在播放的特效列表。
     */
    private Vector effects = new Vector();
    /**
     * 本轮是否有格子操作被调度或处理。
     */
    private boolean dirty;
    /**
     * 正在播放的阻塞型特效数量，大于 0 时忽略输入。
     */
    private int busyCount = 0;
    /**
     * 是否允许格子下落到下方的空闲格子。
     */
    private boolean fallEnabled = true;
    /**
     * 是否允许在顶行空闲格子中生成新格子。
     */
    private boolean spawnEnabled = true;

    /**
     * 构造时留空，依靠子类实现 setupBoard/createCell 完成初始化。
     */
    public Board() {
    }

    /**
     * 由子类实现，用于初始化格子和资源。
     */
    public abstract void setupBoard();

    /**
     * 创建新的格子实例，子类需要返回自定义的 Cell 以满足玩法细节。
     */
    public abstract Cell createCell();

    /**
     * Empty hook; ScoreBoard.saveScores calls it after storing the score settings.
     */
    public void saveGame() {
    }

    /**
     * 读取 /num_0.png 到 /num_9.png 资源，为分数准备数字图片。
     */
    public final void loadDigits() {
        // A missing image leaves its slot null; the digit size comes from the first image that
        // loaded and is not replaced by later ones, because digitWidth is then nonzero.
        for (int i = 0; i < 10; i++) {
            digits[i] = Platform.loadImage("/num_" + i + ".png", false);
            if (digitWidth == 0 && digits[i] != null) {
                digitWidth = digits[i].getWidth();
                digitHeight = digits[i].getHeight();
            }
        }

        // Clearing the blocking count makes the input handlers accept events again, whatever
        // effects were counted before.
        busyCount = 0;
    }

    /**
     * 叠加分数，通常由具体规则在合并或消除后调用。
     */
    public final void addScore(int delta) {
        score += delta;
    }

    /**
     * 把分数置零。
     */
    public final void resetScore(int ignored) {
        // The argument is not read.
        score = 0;
    }

    /**
     * 返回当前累计分数，便于存档或显示。
     */
    public final int getScore() {
        return score;
    }

    /**
     * 根据棋盘宽度计算格子大小，生成网格并初始化每个格子。
     */
    public final void initLayout(int ignored) {
        // Cells are square and one eighth of the board width, e.g. width 240 and height 300 give
        // 30-pixel cells, cols 8 and rows 10, so 80 cells. Width must be at least 8, otherwise
        // cellWidth is 0 and the next division throws ArithmeticException.
        cellWidth = width / 8;
        cellHeight = cellWidth;
        // cols and rows are static, so every Board instance shares the grid size set by the latest
        // initLayout or load.
        cols = this.width / cellWidth;
        rows = this.height / cellHeight;
        cells = new Cell[cols * rows];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = createCell();
        }

        for (int i = 0; i < cells.length; i++) {
            Cell cell = getCell(i);
            cell.board = this;
            cell.index = i;
            // -1 is neither idle (0) nor active (1): matches fails for the cell and the top-row
            // spawn skips it, but updateBoard can still move it down into an idle slot.
            cell.state = -1;
            cell.offsetX = 0;
            cell.offsetY = 0;
            // update runs after board and index are set, so an override can use the position and
            // neighbour methods.
            cell.update();
            // Queues action 2 on the cell and marks the board dirty; the next updateBoard clears
            // it if the cell accepts it.
            schedule(2, getCell(i));
        }

        // The previous selection could point into the replaced array, so it is cleared.
        selected = -1;
    }

    /**
     * 返回本轮是否有格子操作被调度或处理。
     */
    public final boolean isDirty() {
        return dirty;
    }

    /**
     * 增加一个新的效果，会被 paint 按帧绘制直到时限耗尽。
     */
    public final void addEffect(Effect effect) {
        // start sets the timing fields and frame length before paint can read them.
        effect.start();
        effects.addElement(effect);
        // Only blocking effects count toward busyCount. paint decrements on the same flag when
        // it removes the effect, so the flag must not change while the effect is in the list.
        if (effect.blocking) {
            busyCount++;
        }
    }

    /**
     * 采用 num_x 图片绘制数字，供分数显示使用。
     */
    public final void drawScore(Graphics g, int value, int anchorX, int anchorY, int anchor) {
        String text = String.valueOf(value);
        // The text starts out right-aligned and bottom-aligned to the anchor point, and the flag
        // checks below shrink the offsets. Example: value 305 with 12-pixel digits is 36 wide, so
        // x is anchorX - 36 by default, anchorX - 18 with HCENTER and anchorX with LEFT.
        int drawWidth = text.length() * digitWidth;
        int yOffset = digitHeight;
        if ((anchor & Graphics.HCENTER) != 0) {
            drawWidth /= 2;
        }

        if ((anchor & Graphics.VCENTER) != 0) {
            yOffset /= 2;
        }

        // LEFT is checked after HCENTER and TOP after VCENTER, so LEFT and TOP win when both flags
        // of a pair are set.
        if ((anchor & Graphics.LEFT) != 0) {
            drawWidth = 0;
        }

        if ((anchor & Graphics.TOP) != 0) {
            yOffset = 0;
        }

        int x = anchorX - drawWidth;
        int y = anchorY - yOffset;
        for (int i = 0; i < text.length(); i++) {
            // A character that is not a digit, such as the minus sign of a negative value, draws
            // nothing but still advances x by one digit width.
            switch (text.charAt(i)) {
                case '0':
                    g.drawImage(digits[0], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case '1':
                    g.drawImage(digits[1], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case '2':
                    g.drawImage(digits[2], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case '3':
                    g.drawImage(digits[3], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case '4':
                    g.drawImage(digits[4], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case '5':
                    g.drawImage(digits[5], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case '6':
                    g.drawImage(digits[6], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case '7':
                    g.drawImage(digits[7], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case '8':
                    g.drawImage(digits[8], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
                case '9':
                    g.drawImage(digits[9], x, y, Graphics.TOP | Graphics.LEFT);
                    break;
            }

            x += digitWidth;
        }
    }

    /**
     * 返回格子总数，常用于遍历或验证数量。
     */
    public final int getCellCount() {
        return cells.length;
    }

    /**
     * 计算给定格子索引的 X 坐标，考虑了行列和起始偏移。
     */
    public final int getCellX(int index) {
        // index - (index / cols) * cols is the column, the same as index % cols; e.g. with cols 8,
        // index 19 is column 3 and x is originX + 3 * cellWidth.
        return originX + (index - (index / cols) * cols) * cellWidth;
    }

    /**
     * 计算给定格子索引的 Y 坐标，供绘制或碰撞判断使用。
     */
    public final int getCellY(int index) {
        // Integer division gives the row; with cols 8, index 19 is row 2.
        return originY + (index / cols) * cellHeight;
    }

    /**
     * 返回索引对应的格子实例，越界时返回 null。
     */
    public final Cell getCell(int index) {
        // The neighbour lookups rely on this null at the top and bottom edges.
        if (index < 0 || index >= cells.length) {
            return null;
        }

        return cells[index];
    }

    /**
     * 绘制整个棋盘和所有格子，可被子类重载以加入额外的背景或装饰。
     */
    public void paint(Graphics g) {
        // Clipping to the board keeps cells drawn with offsets, and all effects, inside its area.
        Platform.setClip(g, originX, originY, width, height);
        // Cells are drawn from the last index to the first, so a lower-index cell that overlaps a
        // neighbour through its offset is drawn on top.
        for (int i = cells.length - 1; i >= 0; i--) {
            // The graphics origin is shifted by the cell's animation offset and shifted back after
            // drawing, so draw can use its grid position from getX and getY.
            if (cells[i].offsetX != 0 || cells[i].offsetY != 0) {
                g.translate(cells[i].offsetX, cells[i].offsetY);
            }

            cells[i].draw(g);
            if (cells[i].offsetX != 0 || cells[i].offsetY != 0) {
                g.translate(-cells[i].offsetX, -cells[i].offsetY);
            }
        }

        Effect effect = null;
        for (int i = 0; i < effects.size(); i++) {
            effect = (Effect) effects.elementAt(i);
            if (effect.isExpired()) {
                // Removing an element shifts the rest left, so i is stepped back to avoid skipping
                // the next effect.
                effects.removeElementAt(i);
                i--;
                // Decrements on the same flag addEffect counted, which keeps busyCount equal to
                // the number of blocking effects still in the list.
                if (effect.blocking) {
                    busyCount--;
                }
            } else {
                // tick moves by at most one per paint call, once more than frame milliseconds have
                // passed since the last step, so the frame rate can't exceed the paint rate.
                if (System.currentTimeMillis() > effect.lastTime + effect.frame) {
                    effect.tick++;
                    effect.lastTime = System.currentTimeMillis();
                }

                effect.draw(g);
            }
        }

        Platform.resetClip(g);
    }

    /**
     * 横向扫描与指定格子同色的连续区间，返回格子索引数组便于消除判断。
     */
    public final int[] getRowGroup(int centerIndex) {
        // count holds the matching cells on both sides, not counting the center, and firstIndex
        // ends on the leftmost match. A neighbour matches only when both cells are active and
        // share a kind, so an inactive center yields no group.
        int count = 0;
        Cell center = getCell(centerIndex);
        int firstIndex = centerIndex;
        Cell current = getLeft(centerIndex);
        while (current != null) {
            if (center.matches(current)) {
                count++;
                firstIndex = current.getIndex();
                current = getLeft(current.getIndex());
            } else {
                current = null;
            }
        }

        current = getRight(centerIndex);
        while (current != null) {
            if (center.matches(current)) {
                count++;
                current = getRight(current.getIndex());
            } else {
                current = null;
            }
        }

        int[] matches = new int[0];
        // With no matching neighbour the result is empty; otherwise the center is added and the
        // run is returned as consecutive indices. Example: cols 8, center 10, cells 9 and 11 match
        // and 12 does not, so count is 2, then 3, giving {9, 10, 11}.
        if (count > 0) {
            count++;
            matches = new int[count];
            for (int i = 0; i < matches.length; i++) {
                matches[i] = firstIndex + i;
            }
        }

        return matches;
    }

    /**
     * 纵向版本的连续查找，用于垂直方向的消除逻辑。
     */
    public final int[] getColumnGroup(int centerIndex) {
        // Same scan as getRowGroup, but stepping by rows through getAbove and getBelow; firstIndex
        // ends on the topmost match.
        int count = 0;
        Cell center = getCell(centerIndex);
        int firstIndex = centerIndex;
        Cell current = getAbove(centerIndex);
        while (current != null) {
            if (center.matches(current)) {
                count++;
                firstIndex = current.getIndex();
                current = getAbove(current.getIndex());
            } else {
                current = null;
            }
        }

        current = getBelow(centerIndex);
        while (current != null) {
            if (center.matches(current)) {
                count++;
                current = getBelow(current.getIndex());
            } else {
                current = null;
            }
        }

        int[] matches = new int[0];
        if (count > 0) {
            count++;
            matches = new int[count];
            for (int i = 0; i < matches.length; i++) {
                // Indices step by cols: with cols 8, center 10 matching 2 above and 18 below gives
                // {2, 10, 18}.
                matches[i] = firstIndex + i * cols;
            }
        }

        return matches;
    }

    /**
     * 根据坐标找到被触点的格子，供触屏按下、拖动和释放处理复用。
     */
    private Cell findCellAt(int x, int y) {
        // The test uses the grid position only and ignores offsetX and offsetY; grid cells don't
        // overlap, so at most one cell contains the point, and a point outside the board gives
        // null.
        for (int i = cells.length - 1; i >= 0; i--) {
            if (x >= getCellX(i) && x < getCellX(i) + cellWidth && y >= getCellY(i) && y < getCellY(i) + cellHeight) {
                return cells[i];
            }
        }

        return null;
    }

    /**
     * 获取上方格子，边界越界时返回 null。
     */
    public final Cell getAbove(int index) {
        return getCell(index - cols);
    }

    /**
     * 获取下方格子，同 getAbove 一样处理越界。
     */
    public final Cell getBelow(int index) {
        return getCell(index + cols);
    }

    /**
     * 获取左侧格子；在同一行内才会返回结果，避免跨边界访问。
     */
    public final Cell getLeft(int index) {
        Cell left = null;
        // A left neighbour exists only when index - 1 is in the same row: with cols 8, index 8 is
        // row 1 but 7 is row 0, so the result is null. For index 0, (-1) / cols is 0 in Java, and
        // getCell(-1) then returns null.
        int row = index / cols;
        if (index >= 0 && row == (index - 1) / cols) {
            left = getCell(index - 1);
        }

        return left;
    }

    /**
     * 获取右侧格子，同样检查是否在同一行，防止跨行。
     */
    public final Cell getRight(int index) {
        Cell right = null;
        int row = index / cols;
        // With cols 8, index 7 is row 0 but 8 is row 1, so the result is null; the last cell is
        // excluded by the first test.
        if (index < cells.length - 1 && row == (index + 1) / cols) {
            right = getCell(index + 1);
        }

        return right;
    }

    /**
     * 返回当前被选中的格子索引。
     */
    public final int getSelected() {
        return selected;
    }

    public void onCellPressed(Cell cell, boolean pointerDown) {
    }

    /**
     * 确认键触发选中格子的按下；方向键切换选中格子。
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        // While any blocking effect is playing, key input is dropped.
        if (busyCount > 0) {
            return;
        }

        // The fire test runs before the direction test, and both look at the same event.
        if ((keyCode == Platform.fireKeyCode || gameAction == Canvas.FIRE) && selected != -1) {
            onCellPressed(getCell(selected), true);
        }

        if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT || gameAction == Canvas.LEFT || gameAction == Canvas.UP) {
            // With nothing selected, the first direction press selects cell 0 instead of moving.
            if (selected == -1) {
                selected = 0;
                return;
            }

            Cell next = null;
            if (gameAction == Canvas.DOWN) {
                next = getBelow(selected);
            }

            if (gameAction == Canvas.LEFT) {
                next = getLeft(selected);
            }

            if (gameAction == Canvas.RIGHT) {
                next = getRight(selected);
            }

            if (gameAction == Canvas.UP) {
                next = getAbove(selected);
            }

            // At an edge the neighbour is null and the selection stays put.
            if (next != null) {
                selected = next.getIndex();
            }
        }
    }

    /**
     * 确认键抬起时结束当前操作，等同于触屏事件里的抬起。
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        if (busyCount > 0) {
            return;
        }

        // Pairs with the press call in onKeyPressed, with pointerDown false.
        if ((keyCode == Platform.fireKeyCode || gameAction == Canvas.FIRE) && selected != -1) {
            onCellPressed(getCell(selected), false);
        }
    }

    /**
     * 根据触点定位新的选中格子，触点不在任何格子上时取消选中。
     */
    private void selectAt(int x, int y) {
        // Only the selection changes here; onCellPressed is not called.
        Cell target = findCellAt(x, y);
        if (target != null) {
            if (selected == -1) {
                selected = target.getIndex();
                return;
            }

            if (selected != target.getIndex()) {
                selected = target.getIndex();
                return;
            }
        } else if (selected != -1) {
            selected = -1;
        }
    }

    /**
     * 处理拖动事件，维护连续滑动时的选中索引。
     */
    public final void onPointerDragged(int x, int y) {
        if (busyCount > 0) {
            return;
        }

        selectAt(x, y);
    }

    /**
     * 触屏按下时立即判定点中的格子，并启动对应的点击动作。
     */
    public final void onPointerPressed(int x, int y) {
        if (busyCount > 0) {
            return;
        }

        // The selection is cleared before onCellPressed runs and set only after it, so during the
        // callback getSelected returns -1.
        if (selected != -1) {
            selected = -1;
        }

        Cell target = findCellAt(x, y);
        if (target != null) {
            onCellPressed(target, true);
            selected = target.getIndex();
        }
    }

    /**
     * 触屏松开时根据最终坐标取消选中并结束那次操作。
     */
    public final void onPointerReleased(int x, int y) {
        if (busyCount > 0) {
            return;
        }

        // The selection moves to the cell under the release point, so the release callback can go
        // to a different cell than the press did. Releasing outside every cell clears the
        // selection and skips the callback.
        selectAt(x, y);
        if (selected != -1) {
            Cell target = getCell(selected);
            // Cleared before the callback, so the handler sees no selection.
            selected = -1;
            onCellPressed(target, false);
        }
    }

    /**
     * 格子的待办操作等于 pendingType 时，在可接受的情况下清除它并返回 false；否则返回 true。
     */
    private boolean processPending(int pendingType, Cell cell) {
        // A matching action returns false whether or not the cell accepts it; a refused action
        // stays queued and keeps the spawn or fall step for that type from running on the cell.
        if (cell.pending == pendingType) {
            if (canAccept(pendingType, cell)) {
                cell.clearPending();
            }

            return false;
        }

        return true;
    }

    /**
     * 刷新所有格子的状态，完成生成、下落、消除等需要被排队的操作。
     */
    public void updateBoard() {
        // dirty is recomputed each round: it ends true when any cell had a queued action checked
        // by canAccept or a new action scheduled.
        dirty = false;
        // Walking from the last index to the first handles the bottom row first; a cell that falls
        // moves to a higher index that has already been visited, so each cell drops at most one
        // row per call.
        for (int i = cells.length - 1; i >= 0; i--) {
            Cell cell = getCell(i);
            // Actions 4, 5, 7 and 2 need no work beyond clearing once accepted.
            processPending(4, cell);
            processPending(5, cell);
            processPending(7, cell);
            processPending(2, cell);

            // A top-row cell (index / cols == 0) that is idle with nothing queued becomes active
            // and gets action 3; processPending returns false while action 3 is queued, so a
            // freshly spawned cell is not spawned again in the same round.
            if (processPending(3, cell) && spawnEnabled && (cell.getIndex() / cols == 0 && cell.isIdle() && !cell.isPending())) {
                cell.state = 1;
                cell.offsetX = 0;
                cell.offsetY = 0;
                cell.activate();
                schedule(3, cell);
            }

            // A non-idle cell with nothing queued swaps with an idle cell directly below and gets
            // action 6; since isIdle tests state 0 only, a cell still in state -1 also falls.
            if (processPending(6, cell) && fallEnabled) {
                Cell below = getBelow(cell.getIndex());
                if (!cell.isPending() && !cell.isIdle() && below != null && below.isIdle()) {
                    swapCells(cell.getIndex(), below.getIndex());
                    schedule(6, cell);
                }
            }

            // Accepted action 1 makes the cell idle, which in later rounds opens its slot for
            // falls from above and, in the top row, for spawning.
            if (cell.pending == 1 && canAccept(1, cell)) {
                cell.clearPending();
                cell.reset();
            }
        }
    }

    /**
     * 交换两个格子的索引/数组位置，用于下落或拖动。
     */
    public final void swapCells(int a, int b) {
        Cell first = getCell(a);
        Cell second = getCell(b);
        if (first != null && second != null) {
            // The index fields are swapped along with the array slots so each cell's index keeps
            // matching its position. An index out of range makes this a no-op.
            cells[a].index = b;
            cells[b].index = a;
            cells[a] = second;
            cells[b] = first;
        }
    }

    /**
     * 为指定格子设置待处理任务，并让 updateBoard 在下一轮逐步处理。
     */
    private void schedule(int action, Cell cell) {
        // A cell holds one action at a time, so this replaces any action still queued.
        cell.setPending(action);
        dirty = true;
    }

    /**
     * 判断当前格子是否能接受指定行为，并同步设置 dirty 标记。
     */
    private boolean canAccept(int action, Cell cell) {
        // dirty is set even when the cell refuses, so a refused action keeps isDirty true on every
        // round until it is accepted.
        dirty = true;
        return cell.accepts(action);
    }

    /**
     * 为一组格子中没有待办操作的格子调度操作 1，处理后格子被重置为空闲。
     */
    public final void triggerCells(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            Cell cell = getCell(indices[i]);
            // Out-of-range indices and cells with an action queued are skipped; a duplicate index
            // in the array is skipped too, since its first pass already queued action 1.
            if (cell != null && cell.pending == 0) {
                schedule(1, cell);
            }
        }
    }

    /**
     * 设置格子标记，并调度操作 4（标记）或 5（取消标记）。
     */
    public final void setCellFlag(int index, boolean flag) {
        // A cell with an action queued keeps its flag and the call is ignored.
        if (getCell(index).pending == 0) {
            getCell(index).setFlagged(flag);
            schedule(flag ? 4 : 5, getCell(index));
        }
    }

    /**
     * 尝试交换两个格子，常用于拖放或键盘操作，内部处理待办标记。
     */
    public final void trySwap(int a, int b) {
        // After the swap, action 7 is queued on the cells now at a and b, which are the two moved
        // cells. Nothing happens if either cell has an action queued or if a equals b.
        if (getCell(a).pending == 0 && getCell(b).pending == 0 && a != b) {
            swapCells(a, b);
            schedule(7, getCell(a));
            schedule(7, getCell(b));
        }
    }

    /**
     * 保存整个棋盘结构，包括格子信息。
     */
    public void save(DataOutputStream out) throws IOException {
        // Field order here must match load exactly; the cell count is written so load can rebuild
        // the array.
        out.writeInt(cols);
        out.writeInt(rows);
        out.writeInt(cellHeight);
        out.writeInt(cellWidth);
        out.writeInt(selected);
        out.writeInt(score);
        out.writeInt(digitWidth);
        out.writeInt(digitHeight);
        out.writeBoolean(dirty);
        out.writeInt(busyCount);
        out.writeBoolean(fallEnabled);
        out.writeBoolean(spawnEnabled);
        out.writeInt(cells.length);
        for (int i = 0; i < cells.length; i++) {
            cells[i].save(out);
        }
    }

    /**
     * 从存档恢复棋盘数据，重新创建格子并恢复所有状态。
     */
    public void load(DataInputStream in) throws IOException {
        // These static values are shared by every Board, so loading also changes the grid size
        // seen by the others.
        cols = in.readInt();
        rows = in.readInt();
        cellHeight = in.readInt();
        cellWidth = in.readInt();
        selected = in.readInt();
        score = in.readInt();
        digitWidth = in.readInt();
        digitHeight = in.readInt();
        dirty = in.readBoolean();
        busyCount = in.readInt();
        fallEnabled = in.readBoolean();
        spawnEnabled = in.readBoolean();
        int count = in.readInt();
        // Fresh cells from createCell get board and index before any cell data is read; Cell.load
        // then replaces index with the saved value.
        cells = new Cell[count];
        for (int i = 0; i < count; i++) {
            cells[i] = createCell();
            cells[i].board = this;
            cells[i].index = i;
        }

        for (int i = 0; i < cells.length; i++) {
            cells[i].load(in);
        }
    }

    /**
     * 读取缓存游戏状态，成功则替换当前棋盘并返回 true。
     */
    public final boolean restoreGame() {
        // With no saved data this returns false and leaves the board unchanged.
        byte[] data = Platform.loadBytes("game_cache", 1);
        if (data != null) {
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(input);

            try {
                // If reading fails part way, fields already read keep their new values and false
                // is returned.
                load(in);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        return false;
    }
}
