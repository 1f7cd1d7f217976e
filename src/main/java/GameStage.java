/*
 * Drives one of four screens picked by a mode number fixed in the constructor. Mode 0 is a
 * scrolling screen with a blinking prompt and the nested main menu. Mode 1 shows three rows of
 * stored records. Mode 2 shows sprites flying past a central image, and mode 3 shows an ending
 * with drifting sprites, a vehicle, a player sprite and a text panel. updateObjects, handleInput,
 * resetState, loadImages and paint all branch on the same mode, and each mode ends by setting the
 * inherited finished flag. Mode 3 needs loadImages to run before resetState, because resetState
 * positions the vehicle and player that loadImages creates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameStage extends Scene {
    // 场景类型（0~3）
    private int mode;

    // 图片资源
    Image image;    // 当前主图
    /**
     * Mode 0 loads both image and bgImage; mode 2 reads both without loading them in this class,
     * so they must already be assigned before paint runs in that mode.
     */
    Image bgImage;  // 背景图
    /**
     * Used only in mode 0, where it is repeated down the screen at its own height.
     */
    private Image tileImage; // 纵向平铺的底图

    // 提示标签和三个选项面板
    private LevelPanel label;
    /**
     * Mode 1 rows; index i also indexes bestRecordsBroken, bestScores and the labels from
     * menuLabels[24].
     */
    private LevelPanel[] buttons = new LevelPanel[3];

    // 精灵对象
    private Sprite player;
    /**
     * Mode 3 only; loadImages attaches a second sprite as its child 0.
     */
    private Sprite vehicle;
    /**
     * Sprite data copied into each of the 15 drifting sprites, with a palette only in mode 3.
     */
    private Sprite template;

    // 计时与动画控制
    private int elapsedTime;
    private int frameCount;

    // 标签的偏移与位置，按屏幕高度缩放
    private int labelHeight;
    private int labelY;

    // 模式 3 时随机选取的文本
    private char[] endingText;

    // 对话框返回的选项索引
    int menuChoice;
    /**
     * Results of the nested menus; a -1 in levelChoice or eventChoice makes the menu loop show the
     * top menu again instead of ending.
     */
    int levelChoice;
    int eventChoice;
    /**
     * Three parallel arrays of length 15, created only in modes 2 and 3; velocityX[i] and
     * velocityY[i] are the per-delta steps of sprites[i].
     */
    private Sprite[] sprites;
    private int[] velocityX;
    private int[] velocityY;

    // 构造场景
    GameStage(int mode)
    {
        this.mode = mode;

        
        // Label geometry is derived from screen height so the layout scales; these are passed as
        // menu anchor coordinates in handleInput and to the label in loadImages.
        this.labelHeight = GameUtil.fixedMul(GameUtil.screenHeight, 150);
       
        this.labelY = GameUtil.fixedMul(GameUtil.screenHeight, 900);
    }

    // 每帧更新
    public final void updateObjects(int delta)
    {
        // 累加经过时间
        this.elapsedTime += delta;

        // 模式 0：滚动背景
        if (this.mode == 0)
        {
            // Mode 0 uses player only as a scroll counter: its y grows by 1000 per delta unit and
            // wraps to 0 once it reaches the background height, giving the offset that paint uses
            // for the two halves.
            this.player.move(0, 1000 * delta);
            if (this.player.y >= this.bgImage.getHeight())
            {
                this.player.setPosition(0, 0);
            }
            // Sound 0 is started again each time it stops, so it repeats for as long as the screen
            // is shown.
            if (!GameUtil.isSoundPlaying())
            {
                GameUtil.playSound(0);
            }
        }

        // 模式 2、3：更新精灵动画
        if ((this.mode == 2) || (this.mode == 3))
        {
            if (this.mode == 2)
            {
                // 先标记结束，仍有精灵在屏幕内时取消
                finished = true;
            }
            // A sprite counts as on screen while its x is left of the right edge and its y is
            // below the top; mode 2 finishes only when no sprite passes that test, while mode 3
            // sends each sprite that leaves back to a random spot left of the screen.
            for (int i = 0; i < this.sprites.length; i++)
            {
                // 播放动画并移动精灵
                this.sprites[i].advance(delta);
                // Velocities are per delta unit; velocityY is negative so sprites drift upward
                // while moving right.
                this.sprites[i].move(delta * this.velocityX[i], delta * this.velocityY[i]);
                // 精灵移出屏幕时，模式 3 将其移回左侧屏幕外
                if ((this.sprites[i].x < GameUtil.screenWidth) && (this.sprites[i].y > 0))
                {
                    finished = false;
                } else if (this.mode == 3)
                {
                    this.sprites[i].setPosition(-GameUtil.randomInRange(20, GameUtil.screenWidth, true), GameUtil.randomInRange(GameUtil.centerY, GameUtil.centerY, true));
                }
            }
        }

        // 模式 3 更新车辆动画
        if (this.mode == 3)
        {
            // Only the vehicle is animated in mode 3; the player sprite is drawn but never
            // advanced.
            this.vehicle.advance(delta);
        }
    }

    // 处理按键或触屏输入
    public final int handleInput(int keys)
    {
        // In mode 3, any bit of 0xE0 ends the ending screen.
        if ((this.mode == 3) && ((keys & 0xE0) != 0))
        {
            finished = true;
        }
        if (this.mode == 0)
        {
            // Starting highlight for the top menu is 1 when a tournament is saved and 0 otherwise;
            // after the first pass each reshow starts on the last choice, because menuChoice keeps
            // runMenu's result.
            this.menuChoice = 0;
            if (GameUtil.tournamentSaved)
            {
                this.menuChoice = 1;
            }
            // 按键位 0x20 时打开主菜单
            if ((keys & 0x20) != 0)
            {
                // Each continue shows the top menu again and each break ends the scene, leaving
                // the chosen entries in the three choice fields.
                while (true)
                {
                    // 隐藏提示标签
                    this.phase = 1;
                    GameUtil.softKeyIcons = 0;
                    // The text for labels[0] is picked from soundOn on every pass, so after choice
                    // 2 toggles the sound, the menu shown again reflects the new state.
                    this.labels[0] = GameUtil.menuLabels[(GameUtil.soundOn ? 14 : 13)];
                    this.menuChoice = runMenu(GameUtil.menuLabels[15], this.menuChoice, GameUtil.centerX, this.labelY, 0, 108, this.labelHeight, true, false, null);
                    if (this.menuChoice == 2)
                    {
                        // 选项 2 切换声音后重新显示菜单
                        GameUtil.setSoundOn(!GameUtil.soundOn);
                        GameUtil.playSound(0);
                        continue;
                    } else if ((this.menuChoice == 0) || ((this.menuChoice == 1) && (!GameUtil.tournamentSaved)))
                    {
                        // 选项 0 或无存档时的选项 1，显示下一级对话框
                        this.levelChoice = runMenu(GameUtil.menuLabels[23], 1, GameUtil.centerX, this.labelY, 0, 108, this.labelHeight, true, true, null);
                        // Cancelling this submenu returns to the top menu rather than ending the
                        // scene.
                        if (this.levelChoice == -1)
                        {
                            continue;
                        }
                    }
                    // 触摸屏时为 0，否则为 1
                    int optionOffset = GameCanvas2.serviceCanvas.hasGames() ? 0 : 1;
                    if (this.menuChoice == 4 - optionOffset)
                    {
                        // 依次显示两个对话框
                        this.eventChoice = runMenu(GameUtil.menuLabels[17], 0, GameUtil.centerX, this.labelY, 0, 108, this.labelHeight, true, true, null);
                        // Cancelling either of the two dialogs restarts at the top menu, so both
                        // are asked again if the same entry is picked.
                        if (this.eventChoice == -1)
                        {
                            continue;
                        }
                        this.levelChoice = runMenu(GameUtil.menuLabels[16], 0, GameUtil.centerX, this.labelY, 0, 108, this.labelHeight, true, true, null);
                        if (this.levelChoice == -1)
                        {
                            continue;
                        }
                    }
                    // Every entry other than 8 - optionOffset ends the scene at once; that one
                    // must first be confirmed, and any answer but 0 returns to the top menu.
                    if (this.menuChoice != 8 - optionOffset)
                    {
                        break;
                    }
                    // 确认对话框，返回 0 时结束
                    if (runMenu(GameUtil.menuLabels[20], 0, GameUtil.centerX, GameUtil.centerY, 0, 170, 104, true, true, GameUtil.menuLabels[18]) != 0)
                    {
                        continue;
                    }
                    break;
                }

                // 退出循环后结束本场景
                finished = true;
            }
        }
        // Mode 1 closes on any bit of 0x60.
        if ((this.mode == 1) && ((keys & 0x60) != 0))
        {
            // 模式 1，有按键时结束场景
            finished = true;
        }
        // The key bits are returned unchanged in every mode.
        return keys;
    }

    // 进入场景时初始化计数与精灵可见性等
    public final void resetState()
    {
        // Runs when the scene is entered and clears the timers that drive the mode 0 blink and the
        // mode 2 and 3 motion.
        this.elapsedTime = 0;
        showLives = false;
        this.frameCount = 0;
        GameUtil.softKeyIcons = 0;
        if (this.mode == 0)
        {
            // 重置滚动位置
            this.player = new Sprite();
            this.player.setPosition(0, 0);
        }
        if (this.mode == 3)
        {
            GameUtil.softKeyIcons = 5;
            this.vehicle.setState(1);
            this.player.setState(0);
            // The vehicle sits 5 pixels above the player, and both sit a third of centerY below
            // the centre; e.g. centerY 160 puts the player at y 213 and the vehicle at 208.
            this.vehicle.setPosition(GameUtil.centerX, -5 +GameUtil.centerY + GameUtil.centerY / 3);
            this.player.setPosition(GameUtil.centerX, GameUtil.centerY + GameUtil.centerY / 3);
        }
        if (this.mode == 1)
        {
            GameUtil.softKeyIcons = 2;
        }
    }

    // 加载资源
    public final void loadImages()
    {
        stage = -1;
        // A label panel is created in every mode, but it is sized and given text only in modes 0
        // and 3.
        this.label = GameUtil.createPanel();
        menuEnabled = false;
        if (this.mode == 3)
        {
            // The ending text is a random entry of menuLabels from index 73 onward.
            this.endingText = GameUtil.menuLabels[(73 + GameUtil.randomInRange(0, 13, true))];

            this.vehicle = Sprite.loadWithPalette(228, 229, GameUtil.bodyPalettes[7]);

            // 挂载子精灵
            Sprite front = Sprite.loadWithPalette(230, 78, GameUtil.partPalettes[7]);
            this.vehicle.children[0] = front;

            this.player = Sprite.load(241, 242);
            this.image = GameUtil.assets.readImage(201);
            this.label.setSize(GameUtil.screenWidth + 14, 50);
            this.label.label = this.endingText;
        }
        
        if ((this.mode == 2) || (this.mode == 3))
        {
            // Modes 2 and 3 share the same 15-sprite setup; they differ only in whether the
            // template gets a palette.
            this.sprites = new Sprite[15];
            this.velocityX = new int[15];
            this.velocityY = new int[15];
            if (this.mode == 2)
            {
                this.template = Sprite.load(47, 48);
            } else
            {
                
                this.template = Sprite.loadWithPalette(47, 48, GameUtil.endingPalettes[0]);
            }
            for (int i = 0; i < this.sprites.length; i++)
            {
                // 初始化位置、状态与速度
                this.sprites[i] = new Sprite();
                // Each sprite copies the template and then gets its own random position and
                // starting state, so the sprites look alike but do not move in step.
                this.sprites[i].copyFrom(this.template);
                this.sprites[i].setPosition(-GameUtil.randomInRange(20, GameUtil.screenWidth, true), GameUtil.randomInRange(GameUtil.centerY, GameUtil.centerY, true));
                this.sprites[i].setState(GameUtil.randomInRange(0, 3, true));
                // The first argument grows by 300 per index, from 3500 at index 0 to 7700 at index
                // 14, so later sprites tend to be faster; the animation speed is then set to the
                // same value.
                this.velocityX[i] = GameUtil.randomInRange(3500 + i * 300, 500, true);
                this.velocityY[i] = (-GameUtil.randomInRange(1000, 1000, true));
                this.sprites[i].setSpeed(this.velocityX[i]);
            }
        }
        if (this.mode == 1)
        {
            // 模式 1，设置标签文字
            this.titleBox.label = GameUtil.menuLabels[1];
            this.bodyBox.label = GameUtil.menuLabels[9];
            System.out.println("initResources");
            this.image = GameUtil.assets.readImage(62);
            // Each row has three columns: a label, a run of characters whose length is that slot's
            // broken-record count, and the best score as text.
            short[] anchors = { 6, 3, 10 };
            short[] fontIds = { 0, 6, 2 };
            short[] xOffsets = { 100, 420, 940 };
            short[] spacings = { 0, 3, 0 };
            short[] gaps = { 0, 0, -2 };
            int topY = GameUtil.fixedMul(GameUtil.screenHeight, 340);
            // Panels are spaced so three rows fit below the top offset; e.g. height 320 with topY
            // 108 gives gap 52.
            int gap = (GameUtil.screenHeight - topY * 2) / 2;
            for (int i = 0; i < this.buttons.length; i++)
            {
                // 创建 3 个选项面板
                this.buttons[i] = GameUtil.createPanel();
                this.buttons[i].setSize(GameUtil.screenWidth, 0);
                this.buttons[i].framed = false;
                this.buttons[i].spacings = spacings;
                this.buttons[i].gaps = gaps;
                this.buttons[i].setPosition(GameUtil.centerX, topY + i * gap);
                // A count of 0 gives an empty middle column.
                char[] buf = new char[GameUtil.bestRecordsBroken[i]];
                GameUtil.fillZeros(buf, '0');
                char[][] lines = { GameUtil.menuLabels[i + 24], buf, GameUtil.intToChars(GameUtil.bestScores[i]) };
                this.buttons[i].setOptions(lines, fontIds, xOffsets, anchors);
            }
        }
        if (this.mode == 0)
        {
            // 模式 0，加载背景图片
            this.bgImage = GameUtil.assets.readImage(59);
            this.image = GameUtil.assets.readImage(60);
            this.tileImage = GameUtil.assets.readImage(61);
            this.label.label = GameUtil.menuLabels[0];
            // The label is given the same size and position that handleInput passes to runMenu, so
            // the menu opens exactly where the prompt was shown.
            this.label.setSize(108, this.labelHeight);
            this.label.setPosition(GameUtil.centerX, this.labelY);
            GameUtil.playSound(0);
        }
    }

    // 渲染游戏画面
    public final void paint(Graphics g)
    {
        // 模式 1，选项界面
        if (this.mode == 1)
        {
            GameUtil.drawScrollingBackground(g, this.image, 80, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            drawScreen(g, false);
            for (int i = 0; i < this.buttons.length; i++) {
                this.buttons[i].paint(g);
            }
        }
        if (this.mode == 2)                                                                     
        {
            GameUtil.setClipRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            // The fill uses whatever colour the Graphics already holds, because no colour is set
            // in this branch.
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            int sum = 0;
            for (int i = 0; i < this.sprites.length; i++)
            {
                // The main image is drawn after one third of the loop so it comes between
                // the sprites drawn behind it and those drawn over it.
                if (i == this.sprites.length / 3 ) 
                {
                    GameUtil.setClipToScreen(g);
                    // 在屏幕正中间绘制主图
                    g.drawImage(this.image, GameUtil.centerX, GameUtil.centerY, 3);
                }
                this.sprites[i].draw(g);
                sum += this.sprites[i].x;
            }
            // The average x decides when the central picture switches to bgImage; e.g. with
            // centerX 120, the switch happens once the 15 x values sum to at least 1800, and it
            // stays switched.
            int avg = sum / this.sprites.length;
            if (avg >= GameUtil.centerX)
            {
                this.image = this.bgImage;
            }
        }
        if (this.mode == 3)
        
        {
            // The background is tiled across the full width, but only down to the smaller of the
            // image height and the screen height.
            GameUtil.drawTiledImage(g, this.image, 0, 0, GameUtil.screenWidth, Math.min(this.image.getHeight(), GameUtil.screenHeight));
            for (int i = 0; i < this.sprites.length; i++)
            {
                this.sprites[i].draw(g);
            }
            // The vehicle and then the player are drawn after the sprites, so they appear on top
            // of them.
            this.vehicle.draw(g);
            this.player.draw(g);
            GameUtil.setFontAndColor(g, ScreenConfig.font, 16777215);
            int ty = 0;
            System.out.println("pos_texto_ending = " + ty);
            // The panel is placed at the horizontal centre, at the screen height plus its border
            // width.
            int bottomY = GameUtil.screenHeight + this.label.borderWidth;
            this.label.setAnchor(33);
            this.label.setPosition(GameUtil.centerX, bottomY);
            this.label.paint(g);
            // ty is the panel's vertical middle on screen; the fixed line is centred on it by
            // moving up half a row.
            ty = this.label.screenY + (this.label.height >> 1);
            GameUtil.setFontAndColor(g, ScreenConfig.font, 16777215);
            g.drawString("恭喜你！大获全胜！", GameUtil.centerX, ty - ScreenConfig.rowHeight / 2, 17);
            // The second line uses anchor 17 (horizontal centre, top) and sits one row height down
            // from the top, moved up by the border width.
            g.drawString(GameUtil.translateChars(GameUtil.menuLabels[86]), GameUtil.centerX, -this.label.borderWidth + ScreenConfig.rowHeight, 17);
        }
        if (this.mode == 0)
        {
            GameUtil.setClipToScreen(g);
            // Black is filled only when the tile is narrower than the screen, so the sides it
            // leaves uncovered are not stale.
            if (this.tileImage.getWidth() < GameUtil.screenWidth)
            {
                g.setColor(0);
                g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            }
            // Tiles are drawn with anchor 17 (horizontal centre, top) and stacked downward until
            // they reach the screen height.
            for (int tileY = 0; tileY < GameUtil.screenHeight; tileY += this.tileImage.getHeight())
            {
                g.drawImage(this.tileImage, GameUtil.centerX, tileY, 17);
                
            }
            Image img = this.bgImage;
            int height = img.getHeight();
            // 左右两半反向滚动
            int leftY = -this.player.y;
            int rightY = -height + this.player.y;
            
            int halfWidth = img.getWidth() >> 1;
            
            while ((leftY < GameUtil.screenHeight) || (rightY < GameUtil.screenHeight))
            {
                // The left half is centred 90 pixels left of the screen centre and the right half
                // 90 pixels right of it.
                Sprite.drawRegion(img, g, 0, 0, halfWidth, height, 0, GameUtil.centerX - 90, leftY, 17);
                Sprite.drawRegion(img, g, halfWidth, 0, halfWidth, height, 0, GameUtil.centerX + 90, rightY, 17);
                leftY += height;
                rightY += height;
                
            }
            GameUtil.setClipToScreen(g);
            g.drawImage(this.image, GameUtil.centerX, GameUtil.centerY, 3);
            // The prompt blinks: it shows for the first 1600 of every 3000 time units, and only
            // while phase is 0, which the menu loop changes to 1.
            if ((this.phase == 0) && (this.elapsedTime % 3000 < 1600))
            {
                this.image.getHeight();
                this.label.paint(g);
            }
        }
    }
}
