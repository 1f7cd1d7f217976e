import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable elements. The screen position is the logical position minus an offset taken
 * from the anchor offsets and the anchor mode.
 */
abstract class Widget {
    boolean visible = true;                     // 可见性标志

    int anchorX;                                // 锚点X偏移
    int anchorY;                                // 锚点Y偏移

    int screenX;                                // 实际屏幕X坐标
    int screenY;                                // 实际屏幕Y坐标
    int positionX;                              // 逻辑位置X
    int positionY;                              // 逻辑位置Y

    private int anchor;                         // 锚点模式
    int flags = 0;                              // 标志位

    /**
     * 设置位置，并按锚点修正偏移
     */
    final void setPosition(int x, int y) {
        positionX = x;
        positionY = y;
        screenX = positionX - GameUtil.horizontalAnchor(anchorX, anchor);   // 计算实际X
        screenY = positionY - GameUtil.verticalAnchor(anchorY, anchor);   // 计算实际Y
    }

    /**
     * 设置锚点，并重算位置
     */
    final void setAnchor(int anchor) {
        this.anchor = anchor;
        setPosition(positionX, positionY);
    }

    /**
     * 设置锚点偏移
     */
    void setOffset(int width, int height) {
        this.anchorX = width;
        this.anchorY = height;
    }

    /**
     * 状态设置（默认空实现）
     */
    void update(int dt) {}

    /**
     * 绘制（抽象）
     */
    abstract void paint(Graphics graphics);
}
