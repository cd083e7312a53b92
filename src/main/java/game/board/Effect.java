package game.board;

import javax.microedition.lcdui.Graphics;

/**
 * Board 绘制过程中用来表现动画的基类，依靠时间和 tick 计数控制特效生命周期。
 */
public class Effect {
	/**
     * 特效开始的时间戳，用在 isExpired 判断是否已经结束。
     */
    private long startTime;
    /**
     * 最近一次推进 tick 的时间，Board 用它决定是否进入下一帧。
     */
    long lastTime;
    /**
     * 特效总时长（毫秒），超过后 isExpired 返回 true。
     */
    private int duration;
    /**
     * 计算帧间隔时使用的除数，由 setMaxSpeed 调整。
     */
    private int speed = 1;
    /**
     * 根据 duration 与 speed 计算出的每帧间隔，用于 tick 递增。
     */
    int frame;
    /**
     * 当前帧编号，由 Board 在绘制时递增。
     */
    int tick;
    /**
     * 特效位置信息，子类通过 setX/setY/move 控制渲染位置。
     */
    private int x;
    private int y;
    /**
     * 为 true 时特效在播放期间阻塞棋盘的输入处理。
     */
    boolean blocking;

    public Effect() {
    }

    /**
     * 配置动画总时长，帧间隔会在 start 中根据此值计算。
     */
    public final void setDuration(int durationMs) {
        duration = durationMs;
    }

    /**
     * 把帧间隔除数固定设为 100，参数不使用。
     */
    public final void setMaxSpeed(int ignored) {
        speed = 100;
    }

    /**
     * 返回当前播放到的帧序号。
     */
    public final int getTick() {
        return tick;
    }

    /**
     * 存取坐标，供子类在 draw 中使用。
     */
    public final void setX(int value) {
        x = value;
    }

    public final void setY(int value) {
        y = value;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * 把特效向左上移动一个单位，参数不使用。
     */
    public final void move(int deltaX, int deltaY) {
        // Both coordinates always drop by one, whatever the arguments.
        x--;
        y--;
    }

    /**
     * 把特效标记为阻塞型，参数不使用。
     */
    public final void setBlocking(boolean ignored) {
        // This must be set before Board.addEffect to count toward busyCount.
        blocking = true;
    }

    /**
     * 启动动画，重置计时并根据 duration 和 speed 计算帧间隔。
     */
    public final void start() {
        startTime = System.currentTimeMillis();
        lastTime = startTime;
        // With speed 100, a duration of 1000 ms gives 10 ms per tick. The default speed of 1 makes
        // one frame last the whole duration, and a duration below speed gives 0, so tick advances
        // on every paint where the clock has moved.
        frame = duration / speed;
        tick = 0;
    }

    public boolean isExpired() {
        // The comparison is strict, so an effect expires in the first millisecond after the
        // duration has elapsed.
        return System.currentTimeMillis() > startTime + duration;
    }

    /**
     * 子类在此根据 tick、x、y 绘制图形。
     */
    public void draw(Graphics g) {
    }
}
