import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable elements. The screen position is the logical position minus an offset taken
 * from the size and the anchor mode.
 */
abstract class Widget {
    boolean visible = true;                     // 可见性标志

    int width;                                  // 宽度
    int height;                                 // 高度

    int screenX;                                // 实际屏幕X坐标
    int screenY;                                // 实际屏幕Y坐标
    int positionX;                              // 逻辑位置X
    int positionY;                              // 逻辑位置Y

    private int anchor;                         // 锚点模式
    int fontIndex = 0;                          // 字体索引

    /**
     * 设置位置，并按锚点修正偏移
     */
    final void setPosition(int x, int y) {
        positionX = x;
        positionY = y;
        screenX = positionX - GameUtil.horizontalAnchor(width, anchor);   // 计算实际X
        screenY = positionY - GameUtil.verticalAnchor(height, anchor);   // 计算实际Y
    }

    /**
     * 设置锚点，并重算位置
     */
    final void setAnchor(int anchor) {
        this.anchor = anchor;
        setPosition(positionX, positionY);
    }

    /**
     * 设置尺寸
     */
    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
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
