/*
 * Holds a scene's scrolling backdrop: free-placed tile rows of {slot, region, x, y}, each drawn
 * from one of four image slots, plus markers where sprites are placed. load reads the assets in a
 * fixed order, and measure derives the map size from the visible tiles; that size bounds every
 * scroll. Scrolling is kept both in whole pixels (offsetX, offsetY) and in 1/65536-pixel units for
 * easing. setScroll jumps, updateScroll eases toward the target set by panTo, and follow keeps a
 * map point at an eased screen anchor. paint draws all tiles, then the frozen sprites and widgets.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 场景的卷动地图：由摆放的瓦片组成（没有网格），最多4个图块槽，另有标记表和自由数值表。
 * 屏幕坐标 = 视口 + 地图坐标 - 卷动偏移。
 */
final class TileMap {
    Vector spriteList;                          // 本回合加入的精灵
    Vector widgetList;                          // 本回合加入的控件
    Sprite[] sprites;                           // resetState 之后冻结的精灵数组
    Widget[] widgets;                           // resetState 之后冻结的控件数组

    short[][] tiles;                            // 瓦片 {槽, 区域, x, y}，区域 -1 为隐藏
    short[][] values;                           // 自由数值表
    private short[][] markers;                  // 标记 {x, y, z}

    private Image[] images = new Image[4];      // 各槽的图块图像
    private short[][][] regions = new short[4][][];   // 各槽的区域 {x, y, w, h}
    /**
     * A divisor of 2 makes that slot move half as far as the scroll, for example 50 pixels for a
     * scroll of 100.
     */
    private int[] parallax = { 1, 1, 1, 1 };    // 各槽的视差除数

    int width;                                  // 地图宽度
    int height;                                 // 地图高度

    int viewX;                                  // 视口
    int viewY;
    int viewW;
    int viewH;

    int offsetX;                                // 当前卷动偏移
    int offsetY;
    int targetX;                                // 镜头目标
    int targetY;
    private int fixedX;                         // 偏移，1/65536 像素
    private int fixedY;
    private int anchorX;                        // follow 的屏幕锚点，1/65536 像素
    private int anchorY;
    private boolean following;

    /**
     * animMin and animMax bound each animated tile's step, and animChance (0 to 100) decides which
     * tiles of the slot animate at all.
     */
    int animMin;                               // 动画槽的步长，100 毫秒为单位
    private int animSlot = -1;
    private int animMax;
    private int animChance;

    /**
     * Stays Integer.MAX_VALUE when the asset has no markers.
     */
    int foregroundY = Integer.MAX_VALUE;        // 标记0的 y

    TileMap() {
        setViewport(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }

    /**
     * 连续读取5项：图像、区域、瓦片、标记、数值
     */
    static TileMap load(int id, int slot) {
        TileMap map = new TileMap();
        map.loadLayer(id, slot);
        // The asset stream is read in order, so these reads must follow loadLayer's image and
        // regions. measure runs again below because loadLayer measured before any tiles existed.
        map.tiles = GameUtil.assets.readShortMatrix(2);
        map.markers = GameUtil.assets.readShortMatrix(2);
        map.values = GameUtil.assets.readShortMatrix(2);
        if (map.markers != null)
            map.foregroundY = map.markers[0][1];
        map.measure();
        return map;
    }

    final void loadLayer(int id, int slot) {
        Image img = GameUtil.assets.readImage(id);
        addLayer(img, GameUtil.assets.readShortMatrix(2), slot);
    }

    final void addLayer(Image img, short[][] regions, int slot) {
        images[slot] = img;
        this.regions[slot] = regions;
        // Region sizes set the map's extent, so a new layer can change width and height.
        measure();
    }

    final void setParallax(int slot, int divisor) {
        parallax[slot] = divisor;
    }

    /**
     * 动画槽（观众）：每个瓦片依次循环该槽的全部区域
     */
    final void configure(int slot, int min, int max) {
        animSlot = slot;
        // A chance of 100 animates every tile of the slot, because (i*37)%100 is always below 100.
        setAnimation(min, max, 100);
    }

    final void setAnimation(int min, int max, int chance) {
        animMin = min;
        animMax = max;
        animChance = chance;
    }

    /**
     * Returns the first tile row in that slot, or -1; callers reach the rows after it as base + i.
     */
    final int findTileSlot(int slot) {
        for (int i = 0; tiles != null && i < tiles.length; i++) {
            if (tiles[i] != null && tiles[i].length >= 4 && tiles[i][0] == slot)
                return i;
        }
        return -1;
    }

    final void setRegion(int index, int region) {
        tiles[index][1] = (short) region;
    }

    final void addSprite(Sprite sprite) {
        spriteList.addElement(sprite);
    }

    final void addSpriteAt(Sprite sprite, int marker) {
        addSprite(sprite);
        placeSprite(sprite, marker);
    }

    final void placeSprite(Sprite sprite, int marker) {
        // Only the marker's x and y are used; its z is ignored.
        sprite.setPosition(markers[marker][0], markers[marker][1]);
    }

    final void addWidget(Widget widget) {
        widgetList.addElement(widget);
    }

    final void setViewport(int x, int y, int w, int h) {
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
    }

    /**
     * 立即跳到 (x, y)，并重置 follow
     */
    final void setScroll(int x, int y) {
        panTo(x, y);
        offsetX = targetX;
        offsetY = targetY;
        // Syncing the fixed-point offsets makes a later updateScroll ease from here. Clearing
        // following makes the next follow snap its anchor.
        fixedX = offsetX << 16;
        fixedY = offsetY << 16;
        following = false;
    }

    final void panTo(int x, int y) {
        // For a map 400 wide in a 240 view, x is clamped to 0..160; a map narrower than the view
        // pins x at 0.
        targetX = GameUtil.clamp(x, 0, Math.max(0, width - viewW));
        targetY = GameUtil.clamp(y, 0, Math.max(0, height - viewH));
    }

    /**
     * 每轴最多移动 step/65536 像素趋向目标
     */
    final void updateScroll(int step) {
        // step is in 1/65536 pixels per call, so a step of 131072 moves at most 2 pixels per axis.
        fixedX = approach(fixedX, targetX << 16, step);
        fixedY = approach(fixedY, targetY << 16, step);
        offsetX = fixedX >> 16;
        offsetY = fixedY >> 16;
    }

    /**
     * 让地图点 (x, y) 停在视口点 (sx, sy)；屏幕锚点缓动，卷动立即设定
     */
    final void follow(int x, int y, int sx, int sy, int step) {
        if (following) {
            anchorX = approach(anchorX, sx << 16, step);
            anchorY = approach(anchorY, sy << 16, step);
        } else {
            anchorX = sx << 16;
            anchorY = sy << 16;
        }
        // setScroll clears following, so following is set again only after the call.
        setScroll(x - (anchorX >> 16), y - (anchorY >> 16));
        following = true;
    }

    private static int approach(int from, int to, int step) {
        if (step <= 0)
            return from;
        // The result stops at to and never overshoots; a step of 0 or less leaves from unchanged.
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }

    final void paint(Graphics g) {
        g.setClip(viewX, viewY, viewW, viewH);
        g.setColor(0x000000);
        g.fillRect(viewX, viewY, viewW, viewH);
        drawForeground(g, offsetX, Integer.MIN_VALUE);
        // 按数组顺序绘制，不排序
        for (int i = 0; sprites != null && i < sprites.length; i++) {
            Sprite s = sprites[i];
            if (s.visible && s.state >= 0 && s.frame >= 0)
                s.drawFrame(g, viewX, viewY, viewW, viewH, offsetX, offsetY, false);
        }
        // Widgets are clipped to the whole screen rather than the viewport, so they may draw
        // outside it.
        GameUtil.setClipToScreen(g);
        for (int i = 0; widgets != null && i < widgets.length; i++) {
            widgets[i].paint(g);
        }
    }

    /**
     * 绘制 y >= lineY 的瓦片（paint 用它画全部瓦片），裁剪到视口
     */
    final void drawForeground(Graphics g, int scrollX, int lineY) {
        g.setClip(viewX, viewY, viewW, viewH);
        long time = System.currentTimeMillis();
        for (int i = 0; tiles != null && i < tiles.length; i++) {
            short[] t = tiles[i];
            short[] r = region(t);
            if (r == null || t[3] < lineY)
                continue;
            int slot = t[0];
            // With animChance 50, tile 1 animates (37 is below 50) but tile 2 does not (74).
            if (slot == animSlot && (i * 37) % 100 < animChance) {
                // An animated tile steps through the slot's regions, starting at its own region.
                // Its step is animMin plus i modulo the range, in 100 ms units: with min 2 and max
                // 4, tile 5 changes every 400 ms.
                r = region(slot, (int) ((t[1] + time / ((animMin + i % (animMax - animMin + 1)) * 100)) % regions[slot].length));
                if (r == null)
                    continue;
            }
            // x uses the scrollX argument, while y always uses offsetY.
            int x = viewX + t[2] - scrollX / parallax[slot];
            int y = viewY + t[3] - offsetY / parallax[slot];
            // Tiles lying wholly outside the viewport are skipped.
            if (x < viewX + viewW && y < viewY + viewH && x + r[2] > viewX && y + r[3] > viewY)
                Sprite.drawRegion(images[slot], g, r[0], r[1], r[2], r[3], 0, x, y, 20);
        }
    }

    // 范围 = 可见瓦片的最大 x+w 与 y+h
    private void measure() {
        width = 0;
        height = 0;
        for (int i = 0; tiles != null && i < tiles.length; i++) {
            short[] r = region(tiles[i]);
            if (r != null) {
                // Hidden tiles do not count toward the extent.
                width = Math.max(width, tiles[i][2] + r[2]);
                height = Math.max(height, tiles[i][3] + r[3]);
            }
        }
    }

    // 瓦片的区域；少于4个元素的行、隐藏或无效的瓦片返回 null
    private short[] region(short[] t) {
        return t == null || t.length < 4 ? null : region(t[0], t[1]);
    }

    private short[] region(int slot, int index) {
        if (slot < 0 || slot > 3 || images[slot] == null || regions[slot] == null
                || index < 0 || index >= regions[slot].length)
            return null;
        short[] r = regions[slot][index];
        return r != null && r.length >= 4 ? r : null;
    }
}
