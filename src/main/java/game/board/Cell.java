/*
 * Holds one grid slot's state: kind, position index, one queued action, life state and drawing
 * offset, plus a flag. Board reads and writes the protected fields directly and calls draw,
 * update, activate and accepts, which subclasses can override. state 0 means idle and 1 active;
 * matches compares kinds only between two active cells. save and load use the same field order.
 */
package game.board;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 棋盘中的单个格子：持有种类、位置、状态和待处理操作。
 */
public class Cell {
	/**
     * 当前格子的种类，由具体块类型决定。
     */
    protected int kind;
    /**
     * 格子在棋盘中的索引，用来定位二维坐标。
     */
    protected int index;
    /**
     * 待处理的操作标记，值非零时表示有相关动作排队。
     */
    protected int pending;
    /**
     * 当前状态：0 表示空闲，1 表示已激活，-1 为棋盘初始化时的状态。
     */
    protected int state;
    /**
     * 绘制时的水平偏移，配合动画做位移。
     */
    protected int offsetX;
    /**
     * 绘制时的垂直偏移，配合动画做位移。
     */
    protected int offsetY;
    /**
     * 所属的棋盘实例，用于访问邻居和尺寸。
     */
    protected Board board;
    /**
     * 由 Board.setCellFlag 设置的标记，随存档一起保存。
     */
    private boolean flagged;

    public Cell() {
    }

    /**
     * 绘制自身，子类可以根据状态叠加不同的视觉效果。
     *
     * @param g 绘制上下文
     */
    public void draw(Graphics g) {
    }

    /**
     * 棋盘初始化格子后调用。
     */
    public void update() {
    }

    /**
     * 格子在顶行新生成并进入激活状态时调用。
     */
    public void activate() {
    }

    /**
     * 设置待处理操作，配合 Board 的调度逻辑使用。
     */
    public void setPending(int pendingValue) {
        // A single int, so a new action replaces any queued one.
        pending = pendingValue;
    }

    /**
     * 判断当前格子是否能接受指定的操作，默认允许所有。
     */
    public boolean accepts(int operation) {
        // Board clears a queued action only when this returns true; an override returning false
        // keeps the action queued and the board dirty.
        return true;
    }

    /**
     * 清空待处理操作，表示本轮任务已经处理。
     */
    public final void clearPending() {
        pending = 0;
    }

    /**
     * 判断是否仍然有待处理的操作。
     */
    public final boolean isPending() {
        return pending != 0;
    }

    /**
     * 返回格子在棋盘中的索引。
     */
    public final int getIndex() {
        return index;
    }

    /**
     * 检查格子是否处于空闲状态。
     */
    public final boolean isIdle() {
        // A cell in state -1 is not idle.
        return state == 0;
    }

    /**
     * 把格子重置为空闲状态。
     */
    public final void reset() {
        state = 0;
    }

    /**
     * 获取格子中心点的 X 坐标，便于绘制或动画定位。
     */
    public final int getCenterX() {
        // >> 1 halves the size, e.g. a 30-pixel cell adds 15.
        return board.getCellX(index) + (Board.cellWidth >> 1);
    }

    /**
     * 获取格子中心点的 Y 坐标，与 getCenterX 配对使用。
     */
    public final int getCenterY() {
        return board.getCellY(index) + (Board.cellHeight >> 1);
    }

    /**
     * 返回格子的左上角 X 坐标。
     */
    public final int getX() {
        return board.getCellX(index);
    }

    /**
     * 返回格子的左上角 Y 坐标，与 getX 一起定位。
     */
    public final int getY() {
        return board.getCellY(index);
    }

    /**
     * 获取格子种类，等价于具体块的类型 ID。
     */
    public final int getKind() {
        return kind;
    }

    /**
     * 设置格子种类。
     */
    public final void setKind(int newKind) {
        kind = newKind;
    }

    /**
     * 标记或取消标记当前格子。
     */
    public final void setFlagged(boolean flagValue) {
        flagged = flagValue;
    }

    /**
     * 判断自身是否与另一个格子匹配，需要两边都处于激活态且种类相同。
     */
    public final boolean matches(Cell other) {
        // A cell in state 0 or -1 never matches, not even another cell of the same kind.
        return state == 1 && other.state == 1 && kind == other.kind;
    }

    /**
     * 把状态写入流，允许后续从存档恢复。
     */
    public void save(DataOutputStream out) throws IOException {
        // The write order must match load field for field.
        out.writeInt(kind);
        out.writeInt(index);
        out.writeInt(pending);
        out.writeInt(state);
        out.writeInt(offsetX);
        out.writeInt(offsetY);
        out.writeBoolean(flagged);
    }

    /**
     * 从存档中恢复格子状态。
     */
    public void load(DataInputStream in) throws IOException {
        kind = in.readInt();
        // Overwrites the index Board.load assigned before this call.
        index = in.readInt();
        pending = in.readInt();
        state = in.readInt();
        offsetX = in.readInt();
        offsetY = in.readInt();
        flagged = in.readBoolean();
    }
}
