/*
 * Shows the sound question. On either answer it stores the choice in soundOn here and in
 * GameUtil.soundOn, then hands the display to the game canvas it was given. Answers come from the
 * soft keys (codes of either sign) or from taps in the bottom corners; any other key or tap is
 * ignored and leaves the question up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 启动时的第一个画面：询问是否启用音效。左软键（或左下角）为“否”，右软键（或右下角）为“是”，
 * 回答后切换到游戏画布。
 */
public final class Settings extends Canvas {

    static boolean soundOn = false;            // 是否启用音效

    private final MIDlet midlet;
    private final GameCanvas2 gameCanvas;

    public Settings(MIDlet midlet, GameCanvas2 gameCanvas) {
        this.midlet = midlet;
        this.gameCanvas = gameCanvas;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        GameUtil.setFontAndColor(g, ScreenConfig.font, 16777215);
        // 问题居中（17 = HCENTER|TOP）
        g.drawString(GameTexts.chineseTexts[1], w / 2, (h - ScreenConfig.font.getHeight()) / 2, 17);
        // “否”在左下角（20 = TOP|LEFT），“是”在右下角（24 = TOP|RIGHT）
        int y = h - 13 - ScreenConfig.rowHeight / 2;
        g.drawString(GameUtil.translateKey("no"), 3, y, 20);
        g.drawString(GameUtil.translateKey("yes"), w - 3, y, 24);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -6 || keyCode == 6) {
            answer(false);
        } else if (keyCode == -7 || keyCode == 7) {
            answer(true);
        }
    }

    // 与 KeyCanvas 相同的 40x30 底角区域代替软键
    protected void pointerPressed(int x, int y) {
        if (y > getHeight() - 30) {
            if (x < 40) {
                // Taps between the two corner boxes, or above the bottom 30 pixels, do nothing.
                answer(false);
            } else if (x > getWidth() - 40) {
                answer(true);
            }
        }
    }

    // 直接设置 GameUtil.active：无论游戏线程是否已读取 soundOn，选择都会生效
    private void answer(boolean on) {
        // Both flags are set before the canvas switch, so the game canvas has the choice when it
        // is shown.
        soundOn = on;
        GameUtil.soundOn = on;
        Display.getDisplay(this.midlet).setCurrent(this.gameCanvas);
    }
}
