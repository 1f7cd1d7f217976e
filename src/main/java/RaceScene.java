/*
 * Runs a four-dive event as a phase machine. In phase 0 the player flies, in phase 1 the player
 * sinks after crossing finishLine, and in phase 2 the player waits and then rises back to that
 * line. Phase 3 shows four scores and their average, and phase 4 ends the event. loadImages builds
 * the map and sprites, resetState starts the event, updateObjects advances everything by n time
 * units, and handleInput drives takeoff and pose changes during phase 0.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 按动方向键控制速度，越过终点，积分。
 */
final class RaceScene extends Scene {

    private Sprite leftSprite;

    private Sprite rightSprite;

    private Sprite player;

    /**
     * Y coordinate of the entry line, 37 pixels above the map bottom; reaching it ends the flight,
     * and the player is later snapped back to it.
     */
    private int     finishLine;

    /**
     * Count of dives started; resetRound uses it as the start state and label index before
     * incrementing it, so it is 1 to 4 while a dive runs.
     */
    private int     dive;

    private int     takeoffFrame;

    private short[] xIndices;

    private short[] yIndices;

    private short[] frameSequence;

    private short   frameIndex;

    private int     frameTimer;

    /**
     * Time spent in each of the three poses; it is cleared only in resetState, so it accumulates
     * over all four dives.
     */
    private int[] poseTimes = new int[3];

    /**
     * Four scores for the current dive, each ten times a mark; their sum shifted right by two is
     * the dive's average.
     */
    private int[] digitValues = new int[4];

    private int maxWidth;
    private int minWidth;

    private int segments = 3;

    /**
     * bestScore is scaled by three, so a best average of 610 reports 1830.
     */
    final int getBestScore() {
        return this.bestScore * 3;
    }

    public final void updateObjects(final int n) {
        if (this.leftSprite.visible) {
            this.leftSprite.advance(n);
            this.rightSprite.advance(n);
        }
        if (this.phase == 0) {
            // 记录之前的动画状态。
            final int prevSequence = this.player.sequenceIndex;
            this.player.advance(n);

            // Only sequences 0 to 5 are flight poses. pose = sequence mod 3 picks the speed from
            // tileMap.values[0], adds 100 per takeoff frame, and adds n to that pose's time.
            if (prevSequence < 6) {
                final int pose = prevSequence % this.segments;
                this.player.setSpeed(this.tileMap.values[0][pose] +
                                     100 * this.takeoffFrame);

                this.poseTimes[pose] += n;

                this.player.move(this.offsetY * n,
                               quadraticOffset(this.offsetX, this.gravity, n));

                this.offsetX += this.gravity * n;
            }

            if (this.player.top + this.player.frameHeight >= this.finishLine) {
                // A narrower final frame scores higher: with minWidth 10, maxWidth 30 and
                // frameWidth 14, entryScore is 100 - 4*100/20 = 80, and anything below 15 becomes
                // -25.
                int entryScore = 100 - (this.player.frameWidth - this.minWidth) * 100 /
                                 (this.maxWidth - this.minWidth);
                entryScore = entryScore < 15 ? -25 : entryScore;
                // Frames 0-2 give divisor 1, frames 3-5 give 4 and frames 6-8 give 6, so later
                // frames cut the mark sharply.
                int divisor = this.player.frame / 3 + 1;
                divisor = divisor > 1 ? divisor << 1 : divisor;

                int weightedTime = 0;
                int totalTime = 0;
                for (int i = 0; i < this.poseTimes.length; i++) {
                    weightedTime += this.poseTimes[i] * (i + 1);
                    totalTime += this.poseTimes[i];
                }
                // Time is weighted by pose 1 to 3. With all time in pose 0 this gives 100/3+5 =
                // 38. With entryScore 80, takeoffFrame 2 and divisor 1, the mark becomes
                // (38+80+4)/2 = 61.
                int mark = weightedTime * 100 / (totalTime * 3) + 5;
                mark = (mark + entryScore + (this.takeoffFrame << 1)) / (divisor << 1);
                for (int i = 0; i < this.digitValues.length; i++) {
                    this.digitValues[i] = 10 *
                                        GameUtil.clamp(0, 100, mark + GameUtil.randomInRange(0, 5, false));
                }

                GameUtil.playSound(3);

                this.leftSprite.setPosition(this.player.x, this.finishLine);
                this.rightSprite.setPosition(this.player.x, this.finishLine);

                // The side sprite size is the width band: the step is (30-10)/3 = 6, so frameWidth
                // 14 gives band 0. The left sprite uses the matching state three higher.
                int widthStep = (this.maxWidth - this.minWidth) / this.segments;
                int splashSize = GameUtil.clamp((this.player.frameWidth - this.minWidth) / widthStep, 0,
                                      this.segments - 1);
                this.rightSprite.setState(splashSize);
                this.leftSprite.setState(splashSize + this.segments);

                this.leftSprite.visible = true;
                this.rightSprite.visible = true;

                this.player.setSpeed(0);
                this.phase = 1;
            }
        }

        if (this.phase == 1) {
            this.player.move(0,
                           quadraticOffset(this.offsetX, this.gravity, n));
            if (this.player.y > this.tileMap.height) {
                this.phase = 2;
                this.player.setState(52);

                this.countdown = 2000;
            }
        }

        //计算平均分。
        int avg = 0;
        for (int i = 0; i < this.digitValues.length; i++) {
            avg += this.digitValues[i];
        }
        avg >>= 2;

        // The player rises 4000 units per time unit until above finishLine, then snaps to it,
        // writes the four scores to tiles and the average into text.
        if (this.phase == 2 && isExpired()) {
            this.player.advance(n);
            this.player.move(0, -125 * 32 * n);

            // 越过终点时调整 y 坐标。
            if (this.player.y < this.finishLine) {
                this.player.setPosition(this.player.x, this.finishLine);
                for (int i = 0; i < this.digitValues.length; i++) {
                    showDigits(this.digitValues[i], i);
                }

                formatValue(avg, this.text, 6);

                this.phase = 3;

                this.countdown = 3000;
            }
        }

        if (this.phase == 3) {
            this.player.advance(n);

            if (isExpired()) {
                this.bestScore = Math.max(avg, this.bestScore);
                // dive reaches 4 only after the fourth resetRound, so the fourth dive ends the
                // event, and finishRound gets whether bestScore reached goal; earlier dives start
                // the next one.
                if (this.dive == 4) {
                    showResults(this.bestScore, this.goal, 150, true, 6, this.worldRecord,
                               this.goal);
                    finishRound(this.bestScore >= this.goal);
                    this.phase = 4;
                } else {
                    resetRound();
                }
            }
        }

        // Every 100 time units, the next tile of the cycle from tileMap.values[3] is written into
        // every (yIndices[i], xIndices[i]) cell, wrapping back to the first.
        this.frameTimer -= n;
        if (this.frameTimer < 0) {
            int i;
            final short tile = this.frameSequence[this.frameIndex];
            for (i = 0; i < this.xIndices.length; i++) {
                this.tileMap.tiles[this.yIndices[i]][this.xIndices[i]] = tile;
            }

            this.frameTimer = 100;
            this.frameIndex++;
            this.frameIndex %= this.frameSequence.length;
        }

        this.tileMap.setScroll(this.player.x
                      - GameUtil.centerX,
                      this.player.y
                      - GameUtil.centerY);
    }

    // 把一个分数槽的两位数字和标记写入瓦片图的数字表，负分数清空该槽。
    private void showDigits(final int score, final int slot) {
        // val is the mark: 610 gives tiles 6, 1 and 10, while 1000 gives 1, 0 and -1. Nothing is
        // written when findTileSlot(3) returns zero or less.
        final int val = score / 10;

        final int base = this.tileMap.findTileSlot(3);
        if (base > 0) {
            final int offset = base + (slot * 3);
            short sign = -1;
            short hundreds = -1;
            short tens = -1;
            if (val >= 100) {
                hundreds = (short)1;
                tens = (short)0;
            } else if (score >= 0) {
                hundreds = (short)(val / 10);
                tens = (short)(val % 10);
                sign = (short)10;
            }
            this.tileMap.tiles[offset][1] = hundreds;//十位
            this.tileMap.tiles[offset + 1][1] = tens;//个位
            this.tileMap.tiles[offset + 2][1] = sign;
        }
    }

    /**
     * Starts the next dive. The pose state and label come from dive, the player is placed back at
     * its start, the side sprites are hidden, tile cycling restarts, all score slots are cleared
     * and text is emptied.
     */
    private void resetRound() {
        this.player.setState(this.dive);
        showFloatingWindow(GameUtil.menuLabels[67 + this.dive], 3000, true);
        this.dive++;

        this.tileMap.placeSprite(this.player, 0);
        this.player.setSpeed(0);
        this.player.translate(0, GameUtil.computeSpriteOffset(this.player));
        this.player.top = 0;

        this.leftSprite.visible = false;
        this.rightSprite.visible = false;

        this.frameIndex = 0;
        for (int i = 0; i < this.digitValues.length; i++) {
            showDigits(-1, i);
        }
        this.phase = 0;
        this.text[0] = (char)0;
    }

    /**
     * The side sprites are added to the map here, while resetRound only hides them.
     */
    public final void resetState() {
        this.showBottomBar = true;
        this.scoreFormat = 6;
        this.text = new char[10];

        //重置为0
        GameUtil.clearInts(this.poseTimes, 0);
        GameUtil.clearInts(this.digitValues, 0);

        this.tileMap.addSprite(this.leftSprite);
        this.tileMap.addSprite(this.rightSprite);
        this.bestScore = 0;
        this.dive = 0;
        resetRound();
    }

    public final void loadImages() {
        this.stage = 1;
        // variant 0 to 3 sets goals of 600 to 900, which are compared against the best per-dive
        // average.
        this.goal = (new int[] {
                600, 700, 800, 900
        })[this.variant];

        this.tileMap = TileMap.load(140, 1);

        // 添加资源。
        this.tileMap.loadLayer(145, 0);
        this.tileMap.loadLayer(147, 1);
        this.tileMap.loadLayer(218, 2);
        this.tileMap.loadLayer(149, 3);
        this.tileMap.configure(2, 4, 8);

        this.rightSprite = Sprite.load(153, 154);
        this.rightSprite.width = 0;
        this.rightSprite.setSpeed(2000);

        this.leftSprite = new Sprite();
        this.leftSprite.copyFrom(this.rightSprite);
        this.leftSprite.width = 0;
        this.leftSprite.setSpeed(2000);

        this.dive = 0;
        this.player = Sprite.loadWithPalette(151, 152,
                                  GameUtil.diverPalettes[GameUtil.playerNation]);
        this.player.width = 0;
        this.maxWidth = this.player.frameSizes[0][1];
        this.minWidth = this.player.frameSizes[0][0];

        positionWindow(GameUtil.centerX, 20, 0, 0, 3);
        this.gravity = 40;

        this.finishLine = this.tileMap.height - 37;
        this.xIndices = this.tileMap.values[2];
        this.yIndices = this.tileMap.values[1];
        this.frameSequence = this.tileMap.values[3];
    }

    public final int handleInput(final int keys) {
        final int savedFrame = this.player.frameIndex;
        final int savedTick = this.player.tick;

        if (this.phase == 0) {
            if ((keys & 8) != 0) {
                // States below 4 are the pre-takeoff states set by resetRound. A successful
                // transition records the frame and sets offsets; for example, frame 2 gives
                // 15000+6800 = 21800 and 262.
                if (this.player.state < 4) {
                    this.takeoffFrame = this.player.frameIndex;
                    if (this.player.tryTransition(1)) {
                        setOffset(15000 + 3400 * this.takeoffFrame,
                               260 + this.takeoffFrame);
                    }
                } else if (this.player.tryTransition(1)) {
                    // Once the player is airborne, a pose change keeps the current frame and tick,
                    // so the animation continues instead of restarting.
                    this.player.setFrameIndex(savedFrame);
                    this.player.tick = savedTick;
                }
            }
            if ((keys & 0x10) != 0) {
                if (this.player.tryTransition(2)) {
                    this.player.setFrameIndex(savedFrame);
                    this.player.tick = savedTick;
                }
            }
        }
        return keys;
    }

    public final void paint(final Graphics g) {
        super.paint(g);
        // finishLine is converted to view space by subtracting offsetY and clamped to the map
        // height before being passed to drawFrame.
        this.player.drawFrame(g, this.tileMap.viewX, this.tileMap.viewY, this.tileMap.viewW,
                              GameUtil.clamp(0, this.tileMap.height, this.finishLine -
                                             this.tileMap.offsetY), this.tileMap.offsetX,
                                             this.tileMap.offsetY, false);
    }

}
