/*
 * Drives either a speed bar or an angle dial, chosen by the constructor: the image-and-frames form
 * makes the bar, the image-and-marker form makes the dial, and update and paint branch on whether
 * marker is set. applyInput and update do nothing until active is true. A scene feeds key bits
 * through applyInput, advances time with update, and reads getSpeed or getPosition. On the bar
 * each tap adds speed that then decays toward threshold; on the dial, holding the key sweeps the
 * angle up from value and releasing it locks the angle.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 速度条（连按加速、自动衰减）或起跳角度指针（按住上键扫动、松开锁定）。
 */
final class Racer extends Widget {
    boolean active = false;                     // 只有为 true 时才处理输入和更新
    int value;                                  // 速度（1/65536 像素/毫秒），指针为起始角度
    int threshold = 0;                          // 下限
    int maxValue = 30000;                       // 满刻度
    int startDelay = 0;                         // 起跑延迟（毫秒）
    int state;                                  // 指针：0 空闲，1 扫动，2 锁定
    int position;                               // 指针角度，1/1000 度
    int velocity;                               // 指针扫动速度，度/秒
    int period = 750;                           // 衰减时间常数（毫秒）

    private Image sheet;                        // 速度条图像或角度刻度
    private short[][] frames;                   // 速度条：0 边框，1 填充
    private Image marker;                       // 指针标记

    Racer() {
    }

    Racer(Image sheet, short[][] frames) {
        this.sheet = sheet;
        this.frames = frames;
        setSize(frames[0][2], frames[0][3]);
    }

    Racer(Image scale, Image marker) {
        this.sheet = scale;
        this.marker = marker;
        // The dial sweeps at 45 degrees per second, so a full 90-degree sweep from 0 takes two
        // seconds.
        velocity = 45;
        setSize(scale.getWidth(), scale.getHeight());
    }

    final void reset() {
        value = threshold;
        state = 0;
        position = 0;
    }

    /**
     * 位1：连按一次加速；位2：按住时指针扫动，松开后锁定
     */
    final void applyInput(int keys) {
        if (!active)
            return;
        // Taps are ignored while startDelay is still positive; each counted tap adds 3400, so from
        // 0 nine taps reach the 30000 cap.
        if ((keys & 1) != 0 && startDelay <= 0)
            value = Math.min(maxValue, value + 3400);
        if ((keys & 2) != 0) {
            if (state == 0) {
                state = 1;
                // Degrees in value become thousandths in position, so a start angle of 30 becomes
                // 30000.
                position = value * 1000;
            }
        } else if (state == 1) {
            state = 2;
        }
    }

    final void update(int dt) {
        if (!active)
            return;
        if (marker != null) {
            if (state == 1)
                position = Math.min(90000, position + velocity * dt);
            return;
        }
        value = Math.max(value, threshold);
        if (startDelay > 0) {
            startDelay -= dt;
            return;
        }
        // The speed decays in proportion to its height above threshold: with value 30000,
        // threshold 0, dt 75 and period 750 it drops by 3000 to 27000.
        value -= (value - threshold) * dt / period;
    }

    final void setValue(int v) {
        value = GameUtil.clamp(v, threshold, maxValue);
    }

    final int getSpeed() {
        return value;
    }

    /**
     * 指针角度（度）
     */
    final int getPosition() {
        return state == 0 ? value : position / 1000;
    }

    final void paint(Graphics g) {
        if (!visible || sheet == null)
            return;
        GameUtil.setClipToScreen(g);
        if (marker == null) {
            short[] box = frames[0];
            short[] fill = frames[1];
            Sprite.drawRegionArray(sheet, g, box, 0, screenX, screenY, 20);
            int span = maxValue - threshold;
            // Fill width is proportional to the speed above threshold: with a 100-pixel fill,
            // threshold 0 and value 15000 of 30000 it draws 50 pixels, centred in the box.
            int w = fill[2] * GameUtil.clamp(value - threshold, 0, span) / span;
            if (w > 0)
                Sprite.drawRegion(sheet, g, fill[0], fill[1], w, fill[3], 0,
                        screenX + (box[2] - fill[2]) / 2, screenY + (box[3] - fill[3]) / 2, 20);
        } else if (active) {
            // 0 度朝上，与 Scene.setOffset 一致
            g.drawImage(sheet, screenX, screenY, 36);
            // The radius keeps the marker inside the scale: the scale's shorter side less half the
            // marker's larger side. Anchor 36 above is BOTTOM|LEFT, so the pivot is the scale's
            // bottom-left corner.
            int r = Math.min(sheet.getWidth(), sheet.getHeight())
                    - Math.max(marker.getWidth(), marker.getHeight()) / 2;
            int a = getPosition();
            // Because y is subtracted, angle 0 puts the marker straight above the pivot and 90
            // straight to its right; anchor 3 centres the marker on that point.
            g.drawImage(marker, screenX + (int) GameUtil.scaleBySine(r, a),
                    screenY - (int) GameUtil.scaleByCosine(r, a), 3);
        }
    }
}
