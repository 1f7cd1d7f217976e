import javax.microedition.lcdui.Graphics;

/**
 * 按动方向键控制速度，越过终点，积分。
 */
final class RaceScene extends Scene {

    private Sprite leftSprite;

    private Sprite rightSprite;

    private Sprite player;

    private int     finishLine;

    private int     stage;

    private int     chosenLane;

    private short[] xIndices;

    private short[] yIndices;

    private short[] frameSequence;

    private short   frameIndex;

    private int     frameTimer;

    private int[] laneScores = new int[3];

    private int[] digitValues = new int[4];

    private int maxPos;
    private int minPos;

    private int segments = 3;

    final int scaledScore() {
        return this.bestScore * 3;
    }

    public final void update(final int n) {
        if (this.leftSprite.visible) {
            this.leftSprite.advance(n);
            this.rightSprite.advance(n);
        }
        if (this.phase == 0) {
            // 记录之前的动画状态。
            final int temp = this.player.sequenceIndex;
            this.player.advance(n);

            if (temp < 6) {
                final int lane = temp % this.segments;
                this.player.setSpeed(this.tileMap.tileRows[0][lane] +
                                     100 * this.chosenLane);

                this.laneScores[lane] += n;

                this.player.move(this.laneSpeed * n,
                               computeStep(this.trackPos, this.speed, n));

                this.trackPos += this.speed * n;
            }

            if (this.player.bottom + this.player.frameHeight >= this.finishLine) {
                final RaceScene rs = this;
                int temp2 = 100 - (this.player.frameWidth - rs.minPos) * 100 /
                                 (rs.maxPos - rs.minPos);
                temp2 = temp2 < 15 ? -25 : temp2;
                int divisor = this.player.frame / 3 + 1;
                divisor = divisor > 1 ? divisor << 1 : divisor;

                int sum = 0;
                int sum2 = 0;
                for (int i = 0; i < rs.laneScores.length; i++) {
                    sum += rs.laneScores[i] * (i + 1);
                    sum2 += rs.laneScores[i];
                }
                int random = sum * 100 / (sum2 * 3) + 5;
                random = (random + temp2 + (this.chosenLane << 1)) / (divisor << 1);
                for (int i = 0; i < rs.digitValues.length; i++) {
                    rs.digitValues[i] = 10 *
                                        GameUtil.clamp(0, 100, random + GameUtil.randomRange(0, 5, false));
                }

                GameUtil.playSound(3);

                this.leftSprite.setPosition(this.player.x, this.finishLine);
                this.rightSprite.setPosition(this.player.x, this.finishLine);

                random = (this.maxPos - this.minPos) / this.segments;
                sum2 = GameUtil.clamp((this.player.frameWidth - this.minPos) / random, 0,
                                      this.segments - 1);
                this.rightSprite.setState(sum2);
                this.leftSprite.setState(sum2 + this.segments);

                this.leftSprite.visible = true;
                this.rightSprite.visible = true;

                this.player.setSpeed(0);
                this.phase = 1;
            }
        }

        if (this.phase == 1) {
            this.player.move(0,
                           computeStep(this.trackPos, this.speed, n));
            if (this.player.y > this.tileMap.height) {
                this.phase = 2;
                this.player.setState(52);

                final int temp = 2000;
                final RaceScene rs = this;
                rs.delayTicks = temp;
            }
        }

        //计算平均分。
        int avg = 0;
        for (int i = 0; i < this.digitValues.length; i++) {
            avg += this.digitValues[i];
        }
        avg >>= 2;

        if (this.phase == 2 && tryFinish()) {
            this.player.advance(n);
            this.player.move(0, -125 * 32 * n);

            // 越过终点时调整 y 坐标。
            if (this.player.y < this.finishLine) {
                this.player.setPosition(this.player.x, this.finishLine);
                for (int i = 0; i < this.digitValues.length; i++) {
                    showDigits(this.digitValues[i], i);
                }

                saveName(avg, this.nameBuffer, 6);

                this.phase = 3;

                final int temp = 3000;
                final RaceScene rs = this;
                rs.delayTicks = temp;
            }
        }

        if (this.phase == 3) {
            this.player.advance(n);

            if (tryFinish()) {
                this.bestScore = Math.max(avg, this.bestScore);
                if (this.stage == 4) {
                    showResult(this.bestScore, this.targetScore, 150, true, 6, this.resultTitle,
                               this.targetScore);
                    finishRound(this.bestScore >= this.targetScore);
                    this.phase = 4;
                } else {
                    resetRound();
                }
            }
        }

        this.frameTimer -= n;
        if (this.frameTimer < 0) {
            int i;
            final TileMap tm = this.tileMap;
            final short[] tx = this.xIndices;
            final short[] ty = this.yIndices;
            final short data = this.frameSequence[this.frameIndex];
            for (i = 0; i < tx.length; i++) {
                tm.tiles[ty[i]][tx[i]] = data;
            }

            this.frameTimer = 100;
            this.frameIndex++;
            this.frameIndex %= this.frameSequence.length;
        }

        this.tileMap.scrollTo(this.player.x
                      - GameUtil.offsetX,
                      this.player.y
                      - GameUtil.offsetY);
    }

    // 把一个分数槽的两位数字和标记写入瓦片图的数字表，负分数清空该槽。
    private void showDigits(final int score, final int slot) {
        final int val = score / 10;

        final int base = this.tileMap.allocate(3);
        if (base > 0) {
            final int offset = base + (slot * 3);
            short sign = -1;
            short hundreds = -1;
            short tens = -1;
            if (val >= 100) {
                hundreds = (short)1;
                tens = (short)0;
            } else if (val >= 0) {
                hundreds = (short)(val / 10);
                tens = (short)(val % 10);
                sign = (short)10;
            }
            this.tileMap.digits[offset][1] = hundreds;//十位
            this.tileMap.digits[offset + 1][1] = tens;//个位
            this.tileMap.digits[offset + 2][1] = sign;
        }
    }

    private void resetRound() {
        this.player.setState(this.stage);
        playMessage(GameUtil.messages[67 + this.stage], 3000, true);
        this.stage++;

        this.tileMap.placeSprite(this.player, 0);
        this.player.setSpeed(0);
        this.player.translate(0, GameUtil.spawnOffset(this.player));
        this.player.bottom = 0;

        this.leftSprite.visible = false;
        this.rightSprite.visible = false;

        this.frameIndex = 0;
        for (int i = 0; i < 4; i++) {
            showDigits(-1, i);
        }
        this.phase = 0;
        this.nameBuffer[0] = (char)0;
    }

    public final void startGame() {
        this.active = true;
        this.roundLimit = 6;
        this.nameBuffer = new char[10];

        //重置为0
        GameUtil.fill(this.laneScores, 0);
        GameUtil.fill(this.digitValues, 0);

        this.tileMap.addSprite(this.leftSprite);
        this.tileMap.addSprite(this.rightSprite);
        this.bestScore = 0;
        this.stage = 0;
        resetRound();
    }

    public final void loadLevel() {
        this.mode = 1;
        this.targetScore = (new int[] {
                600, 700, 800, 900
        })[this.levelIndex];

        this.tileMap = TileMap.load(140, 1);

        // 添加资源。
        this.tileMap.setTile(145, 0);
        this.tileMap.setTile(147, 1);
        this.tileMap.setTile(218, 2);
        this.tileMap.setTile(149, 3);
        this.tileMap.configure(2, 4, 8);

        this.rightSprite = Sprite.load(153, 154);
        this.rightSprite.width = 0;
        this.rightSprite.setSpeed(2000);

        this.leftSprite = new Sprite();
        this.leftSprite.copyFrom(this.rightSprite);
        this.leftSprite.width = 0;
        this.leftSprite.setSpeed(2000);

        this.stage = 0;
        this.player = Sprite.loadWithPalette(151, 152,
                                  GameUtil.palettes[GameUtil.level]);
        this.player.width = 0;
        this.maxPos = this.player.frameSizes[0][1];
        this.minPos = this.player.frameSizes[0][0];

        setupCamera(GameUtil.offsetX, 20, 0, 0, 3);
        this.speed = 40;

        this.finishLine = this.tileMap.height - 37;
        this.xIndices = this.tileMap.tileRows[2];
        this.yIndices = this.tileMap.tileRows[1];
        this.frameSequence = this.tileMap.tileRows[3];
    }

    public final int processKeys(final int keys) {
        final int temp = keys;
        final int pose = this.player.frameIndex;
        final int f = this.player.tick;

        if (this.phase == 0) {
            if ((temp & 8) != 0) {
                if (this.player.state < 4) {
                    this.chosenLane = this.player.frameIndex;
                    if (this.player.tryTransition(1)) {
                        launch(15000 + 3400 * this.chosenLane,
                               260 + this.chosenLane);
                    }
                } else if (this.player.tryTransition(1)) {
                    this.player.setFrameIndex(pose);
                    this.player.tick = f;
                }
            }
            if ((temp & 0x10) != 0) {
                if (this.player.tryTransition(2)) {
                    this.player.setFrameIndex(pose);
                    this.player.tick = f;
                }
            }
        }
        return temp;
    }

    public final void paint(final Graphics g) {
        super.paint(g);
        this.player.drawFrame(g, this.tileMap.viewX, this.tileMap.viewY, this.tileMap.viewW,
                              GameUtil.clamp(0, this.tileMap.height, this.finishLine -
                                             this.tileMap.frameTop), this.tileMap.frameLeft,
                                             this.tileMap.frameTop, false);
    }

}
