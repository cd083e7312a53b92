/*
 * Wraps a GameScreen board as a widget: setBounds records the area, applyLayout passes it to the
 * board, loads digit images and runs setupBoard, and draw fills the area and then paints the
 * board. Key and pointer events, and refresh, go straight to the board. saveScores stores the
 * group number and current score as settings, and storeHash hashes a fixed prefix with the saved
 * score and nickname into another setting.
 */
package game.board;

import app.game.GameScreen;
import app.engine.core.platform.Platform;
import app.platform.Widget;
import app.xml.XmlNode;

import javax.microedition.lcdui.Graphics;

/**
 * 计分板面板：包装一个 GameScreen 棋盘，转发绘制与输入事件，并保存最高分。
 */
public final class ScoreBoard implements Widget {
    /**
     * Every forwarded call goes to this one board.
     */
    private Board board = new GameScreen();
    /**
     * 保存到 hs.group 的分组编号。
     */
    public static int groupId = 134;
    /**
     * 记分板区域的左上角坐标。
     */
    private int originX;
    private int originY;
    /**
     * 记分板区域的宽高。
     */
    private int width;
    private int height;

    public ScoreBoard() {
    }

    /**
     * 把区域坐标和尺寸交给棋盘，加载数字图片并初始化棋盘。
     */
    public final void applyLayout(int originXValue, int originYValue, XmlNode layoutNode, boolean showScore) {
        // The fields set by setBounds are copied, not the arguments, so setBounds must run first.
        board.originX = originX;
        board.originY = originY;
        board.height = height;
        board.width = width;
        board.loadDigits();

        board.setupBoard();
    }

    /**
     * 配置记分板区域坐标和尺寸。
     */
    public final void setBounds(int originXValue, int originYValue, int widthValue, int heightValue) {
        originX = originXValue;
        originY = originYValue;
        width = widthValue;
        height = heightValue;
    }

    /**
     * 保存分组编号和当前分数，然后通知棋盘。
     */
    public final void saveScores(boolean ignored) {
        Platform.setSetting("hs.group", String.valueOf(groupId), true);
        // board.score is read directly, which needs this class in the same package as Board.
        Platform.setSetting("hs.score", String.valueOf(board.score), true);
        board.saveGame();
    }

    /**
     * 根据已保存的分数和昵称计算哈希，并保存到 hs.hash。
     */
    public static void storeHash() {
        // A missing score counts as 0.
        Platform.setSetting("hs.hash", String.valueOf(hashOf("HASH_SALT" + Platform.getInt("hs.score", 0) + Platform.getString("hs.nickname"))), true);
    }

    /**
     * 让棋盘处理一轮待办操作。
     */
    public final void refresh() {
        board.updateBoard();
    }

    /**
     * 整体平移记分板区域。
     */
    public final void moveBy(int deltaX, int deltaY) {
        // Only this widget's area moves; the board keeps the origin it got in applyLayout.
        originX += deltaX;
        originY += deltaY;
    }

    /**
     * 填充背景色后绘制棋盘。
     */
    public final void draw(Graphics g) {
        g.setColor(222, 37, 163);
        g.fillRect(originX, originY, width, height);
        board.paint(g);
    }

    /**
     * 把按键按下事件转发给棋盘。
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        board.onKeyPressed(keyCode, gameAction);
    }

    /**
     * 把按键抬起事件转发给棋盘。
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        board.onKeyReleased(keyCode, gameAction);
    }

    /**
     * 转发触屏拖动坐标。
     */
    public final void onPointerDragged(int x, int y) {
        board.onPointerDragged(x, y);
    }

    /**
     * 转发触屏按下坐标。
     */
    public final void onPointerPressed(int x, int y) {
        board.onPointerPressed(x, y);
    }

    /**
     * 转发触屏释放坐标。
     */
    public final void onPointerReleased(int x, int y) {
        board.onPointerReleased(x, y);
    }

    /**
     * 根据字符串生成简单哈希，结果为非负值。
     */
    private static long hashOf(String text) {
        int hash = 0;
        for (int i = 0; i < text.length(); i++) {
            // (hash << 6) + (hash << 16) - hash is hash * 65599, wrapping on int overflow.
            hash = text.charAt(i) + (hash << 6) + (hash << 16) - hash;
        }
        // Masking clears the sign bit, so the result lies between 0 and 2^31 - 1.
        return hash & 0x7FFFFFFF;
    }
}
