/*
 * Runs a rally match in which the player and a computer enemy hit at each other until one side
 * leads with at least 15 points. The two sprites come from one sprite that is copied and
 * recolored. loadImages reads the images and the per-frame tables, and resetState applies the
 * difficulty chosen by variant and places the sprites. Each frame, handleInput turns key flags and
 * the enemy's timed decisions into state transitions through applyFlags. updateObjects then tests
 * each frame's reach against the other sprite's body width, counts points, writes the score and
 * hint tiles, ends the match after a countdown, and finally advances both sprites and moves them
 * by their per-frame X steps. bodyWidths, reaches and frameActions are indexed by a sprite's
 * frame, stepOffsets by its state and then its frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 网球的小游戏.
final class RallyScreen extends Scene
{
    /* 运动员精灵. */
    private Sprite player;

    /* 对手精灵. */
    private Sprite enemy;

    /* 附加精灵, 可能为空. */
    private Sprite bonus;

    /* 按帧索引的受击宽度. */
    private short[] bodyWidths;

    /* 按帧索引的击球范围, 大于0表示该帧在击球. */
    private short[] reaches;

    /* 按帧索引的动作类型. */
    private short[] frameActions;

    /* 每个状态各帧的X位移. */
    private short[][] stepOffsets;

    /* 运动员比分. */
    private int playerScore;

    /* 对手的比分. */
    private int enemyScore;

    /* 最左边界坐标(x坐标). */
    private int leftLimit;

    /* 最右边界坐标. */
    private int rightLimit;

    /* 比分图块的位置. */
    private int scoreSlot;

    /* 得分提示图块的位置. */
    private int hintSlot;

    /* 运动员得分提示的剩余时间. */
    private int playerTimer;

    /* 对手得分提示的剩余时间. */
    private int enemyTimer;

    /* 以下数组按难度级别索引. */
    /* 对手的决策间隔. */
    private int delays[] = { 100, 60, 40, 20 };

    /* 对手击球的几率. */
    private int hitChances[] = { 70, 75, 80, 90 };

    /* 对手离得近时按0x20的几率. */
    private int closeChances[] = { 5, 8, 10, 15 };

    /* 精灵的速度. */
    private int spriteSpeeds[] = { 1400, 1450, 1500, 1550 };

    /* 对手状态大于20时按0x20的几率. */
    private int lobChances[] = { 20, 40, 50, 70 };

    /* 当前难度下的lobChances值. */
    private int lobChance;

    /* 距下一次决策的剩余时间. */
    private int cooldown;

    /* 当前难度下的决策间隔. */
    private int cooldownBase;

    /* 当前难度下的击球几率. */
    private int hitChance;

    /* 当前难度下的closeChances值. */
    private int closeChance;

    /* 对手的速度. */
    private int enemySpeed;

    /* 按比分计算的奖励, 限制在0到3000之间. */
    public final int getBestScore() {
        // Each player point is worth 200 and each enemy point costs 100: 15 to 9 gives 3000 - 900
        // = 2100, and 16 to 2 gives 3200, which is clamped to 3000.
        int value = (playerScore * 200) - (enemyScore * 100);
        value = GameUtil.clamp(value, 0, 3000);
        return value;
    }

    /* 按按键标志让精灵切换状态: 移动, 击球等. */
    private void applyFlags(Sprite sprite, int flags) {
        /* 到达边界后不再继续移动. */
        if (
            (flags & 0x0008) != 0 &&
            sprite.x > leftLimit
        ) {
            // The left move (flag 0x08) is requested only while x is strictly greater than
            // leftLimit, so a sprite standing exactly on the limit cannot ask to go further.
            sprite.tryTransition(3);
        }
        // The right move (flag 0x10) mirrors this against rightLimit; since every flag is tested
        // separately, one call can request several transitions in this order.
        if (
            (flags & 0x0010) != 0 &&
            sprite.x < rightLimit
        ) {
            sprite.tryTransition(4);
        }

        if ((flags & 0x0002) != 0) {
            sprite.tryTransition(5);
        }

        if ((flags & 0x0020) != 0) {
            sprite.tryTransition(2);
        }
    }

    /* 帧切换时按帧数据移动精灵, 并限制在边界内. */
    private void applyFrame(Sprite sprite) {
        int state = sprite.state;
        int frame = sprite.frameIndex;

        // The step is applied once per frame change, because frameChanged is cleared right after
        // the translate; if it stayed set, the same step would be added again on every call.
        if (sprite.frameChanged) {
            // A state or frame outside the stepOffsets table leaves the sprite in place and keeps
            // frameChanged set.
            if (
                state >= 0 &&
                state < stepOffsets.length &&
                stepOffsets[state] != null &&
                frame < stepOffsets[state].length
            ) {
                sprite.translate(stepOffsets[state][frame], 0);

                sprite.frameChanged = false;
                // Clamping after the move keeps x within leftLimit..rightLimit: with leftLimit 20,
                // x 25 and a step of -10 the sprite lands on 15 and is put back to 20.
                if (sprite.x < leftLimit) {
                    sprite.setPosition(
                        leftLimit,
                        sprite.y
                    );
                }
                if (sprite.x > rightLimit) {
                    sprite.setPosition(
                        rightLimit,
                        sprite.y
                    );
                }
            }
        }
    }

    /* 考虑翻转后的X坐标. */
    private static int projectedX(Sprite sprite, int offset) {
        // With flip 2 the point is mirrored inside the sprite's width: x 100, width 60 and offset
        // 20 give 140; any other flip uses the sprite's own x.
        return sprite.x + (sprite.flip == 2 ? sprite.width - offset : 0);
    }

    /**
     * Treats each sprite as the span from its projected x to that x plus its power, and reports
     * whether the two spans overlap, with touching ends counting as a hit.
     */
    private boolean willCollide(
        Sprite s1,
        int power1,
        Sprite s2,
        int power2
    ) {
        int x1 = projectedX(s1, power1);
        int x2 = projectedX(s2, power2);

        /* 两段区间是否重叠. */
        if (x1 < x2) {
            // Spans 10..30 and 30..50 only touch, yet 10 + 20 >= 30 is true, so they count as
            // colliding.
            return x1 + power1 >= x2;
        } else {
            return x2 + power2 >= x1;
        }
    }

    /* 更新scoreText文字. */
    private void updateScoreText() {
        /* 运动员的比分. */
        GameUtil.formatNumber(text, playerScore, 0, 2, false);
        // The player's score is written from index 0 and the enemy's from index 3, with this dash
        // between them.
        text[2] = '-';

        /* 对手的比分. */
        GameUtil.formatNumber(text, enemyScore, 3, 2, false);
    }

    public final void updateObjects(int delta) {
        if (bonus != null) {
            bonus.advance(delta);
        }

        // Frames are read before this update's advance, so hits are judged on the frames the
        // sprites hold at the start of the update.
        int playerFrame = player.frame;
        int enemyFrame = enemy.frame;

        // A frame beyond the reaches table counts as reach 0, which means that frame does not hit.
        int playerReach = GameUtil.safeShortAt(reaches, playerFrame, 0);
        int enemyReach = GameUtil.safeShortAt(reaches, enemyFrame, 0);

        /* 运动员或对手的击球是否打中对方. */
        boolean playerHit = playerReach > 0 && willCollide(player, playerReach, enemy, GameUtil.safeShortAt(bodyWidths, enemyFrame, 0));
        boolean enemyHit = enemyReach > 0 && willCollide(enemy, enemyReach, player, GameUtil.safeShortAt(bodyWidths, playerFrame, 0));

        // When the player's hit lands while the enemy's frame has action 1, a sound plays and the
        // player is sent toward state 6; the enemy is asked to take transition 1 in either case.
        if (playerHit) {
            if (frameActions[enemyFrame] == 1) {
                /* 播放声音. */
                GameUtil.playSound(2);

                player.tryTransition(6);
            }

            enemy.tryTransition(1);
        }

        // The same rule applied from the enemy's side, with the roles swapped.
        if (enemyHit) {
            if (frameActions[playerFrame] == 1) {
                GameUtil.playSound(2);
                enemy.tryTransition(6);
            }
            player.tryTransition(1);
        }

        /* 对手被击中, 运动员得分. */
        if (
            (enemy.dirty) &&
            (enemy.state == 4 || enemy.state == 12)
        ) {
            // dirty together with state 4 or 12 scores a point for the other side; clearing dirty
            // afterwards stops the same state from scoring again on the next update, and the 1500
            // timer shows the hint.
            GameUtil.playSound(4);
            playerTimer = 1500;
            playerScore++;
            updateScoreText();
            enemy.dirty = false;
        }

        // Score tiles take the tens and the units digit, so 12 puts 1 at scoreSlot and 2 at
        // scoreSlot + 1; the enemy's digits go to +2 and +3.
        tileMap.setRegion(scoreSlot, playerScore / 10);
        tileMap.setRegion(scoreSlot + 1, playerScore % 10);

        /* 运动员被击中, 对手得分. */
        if (
            (player.dirty) &&
            (player.state == 4 || player.state == 12)
        ) {
            GameUtil.playSound(4);
            enemyTimer = 1500;
            enemyScore++;
            updateScoreText();
            player.dirty = false;
        }

        tileMap.setRegion(scoreSlot + 2, enemyScore / 10);
        tileMap.setRegion(scoreSlot + 3, enemyScore % 10);

        // The timers keep counting below zero; any value not above 0 makes the hint region -1
        // instead of tile 0 or 1.
        playerTimer -= delta;
        enemyTimer -= delta;

        /* 得分提示, 时间到后隐藏. */
        tileMap.setRegion(hintSlot, playerTimer > 0 ? 0 : -1);
        tileMap.setRegion(hintSlot + 1, enemyTimer > 0 ? 1 : -1);

        /* 先领先并达到15分的一方获胜. */
        if (playerScore > enemyScore && playerScore >= 15) {
            // The win state is entered only from state 0 for the player or 8 for the enemy, the
            // states resetState sets, and the 3000 countdown starts at that moment.
            if (player.state == 0) {
                player.setState(16);
                countdown = 3000;
            }
        }

        if (enemyScore > playerScore && enemyScore >= 15) {
            if (enemy.state == 8) {
                enemy.setState(19);
                countdown = 3000;
            }
        }

        // Once the countdown expires while either side is in its win state, results are shown,
        // rows 0 to 2 get '1' and rows 3 to 5 get '0' in option 4, and finishRound learns whether
        // the player led.
        if (isExpired()) {
            if (player.state == 16 || enemy.state == 19) {
                boolean won = playerScore > enemyScore;

                showResults(
                    won ? 100 : 0,
                    50,
                    50,
                    true,
                    0,
                    200,
                    50
                );

                for (int i = 0; i < 6; i++) {
                    GameUtil.resultRows[i].options[4][0] = i < 3
                            ? '1'
                            : '0';
                }
                finishRound(won);
            }
        }

        // Advancing before applyFrame lets applyFrame see frame changes made by this advance, so
        // each new frame's step moves the sprite within the same update.
        player.advance(delta);
        enemy.advance(delta);

        applyFrame(player);
        applyFrame(enemy);

        /* 更新相机. */
        updateCamera(delta);
    }

    /* 视区更新. */
    private void updateCamera(int delta) {
        /* 两名精灵的中点. */
        int camX = (player.x + enemy.x) >> 1;
        // The view starts half a screen left of the midpoint but never to the right of the player:
        // player 100, enemy 300 and centerX 50 give 150, which is capped to 100.
        camX -= GameUtil.centerX;

        if (camX > player.x) {
            camX = player.x;
        }
        // The target y is 30 more than the value that would center the player vertically.
        tileMap.panTo(camX, player.y - GameUtil.centerY + 30);

        tileMap.updateScroll(delta * 2000);
    }

    public final int handleInput(int flags) {
        // Once the match is decided, the flags are returned untouched and neither sprite is given
        // new transitions.
        if (
            playerScore != enemyScore &&
            (playerScore >= 15 ||
                enemyScore >= 15)
        ) {
            return flags;
        }

        /* 离对手太近时不再向右移动. */
        if (enemy.x - player.x < 80) {
            if ((flags & 0x10) != 0) {
                flags -= 0x10;
            }
        }

        applyFlags(player, flags);

        /* 对手的简单AI. */
        int enemyFlags = 0;
        int playerFrame = player.frame;
        int toward;
        int away;
        // toward and away are the key flags that move the enemy to or from the player, chosen by
        // which side the player is on.
        if (enemy.x < player.x) {
            toward = 0x10;
            away = 0x08;
        } else {
            toward = 0x08;
            away = 0x10;
        }

        int distance = Math.abs(enemy.x - player.x);
        // Beyond 140 the enemy closes in, under 100 it backs off, and from 100 to 140 neither flag
        // is set.
        if (distance > 140) {
            enemyFlags |= toward;
        }

        if (distance < 100) {
            enemyFlags |= away;
        }

        // Rolls happen only when cooldown runs out, and cooldown then restarts at cooldownBase, so
        // at variant 0 the enemy decides at most once per 100 units of frameTime.
        cooldown -= frameTime;
        if (cooldown <= 0) {
            cooldown = cooldownBase;

            // Each chance is compared against a roll from randomInRange(0, 100, true).
            if (
                enemy.state > 20 &&
                GameUtil.randomInRange(0, 100, true) < lobChance
            ) {
                enemyFlags |= 0x20;
            }

            // The approach roll uses a third of hitChance with integer division, so 70 becomes 23.
            if (
                distance > 120 &&
                frameActions[playerFrame] != 2 &&
                frameActions[playerFrame] != 5 &&
                GameUtil.randomInRange(0, 100, true) < hitChance / 3
            ) {
                enemyFlags |= toward;
            }

            // Flag 0x02 is tried only within 130 and only while the player's current frame has
            // action 2.
            if (
                distance < 130 &&
                frameActions[playerFrame] == 2 &&
                GameUtil.randomInRange(0, 100, true) < hitChance
            ) {
                enemyFlags |= 0x02;
            }

            if (distance < 125 && GameUtil.randomInRange(0, 100, true) < closeChance) {
                enemyFlags |= 0x20;
            }
        }

        // The enemy's flags pass through the same applyFlags as the player's, so the edge limits
        // bind it too.
        applyFlags(enemy, enemyFlags);
        return flags;
    }

    public final void resetState() {
        showBottomBar = false;
        text = new char[10];

        // variant indexes every difficulty table, so it must be 0 to 3.
        enemySpeed = spriteSpeeds[variant];

        cooldownBase = delays[variant];

        /* 对手击球概率. */
        hitChance = hitChances[variant];
        closeChance = closeChances[variant];
        lobChance = lobChances[variant];

        player.setState(0);
        enemy.setState(8);

        /* 运动员使用低一级难度的速度. */
        player.setSpeed(spriteSpeeds[variant > 0 ? (variant - 1) : 0]);

        enemy.setSpeed(enemySpeed);

        if (bonus != null) {
            bonus.setState(0);
            tileMap.addSpriteAt(bonus, 2);
        }

        // Sprites sit at slot 0 for the player, 1 for the enemy and 2 for the bonus.
        tileMap.addSpriteAt(player, 0);
        tileMap.addSpriteAt(enemy, 1);

        playerScore = 0;
        enemyScore = 0;
        updateScoreText();

        /* 视区更新. */
        updateCamera(0);

        // The scroll jumps straight to the target set by updateCamera(0), so the match starts
        // without a pan.
        tileMap.setScroll(tileMap.targetX, tileMap.targetY);
        // -1 keeps both hint tiles hidden until someone scores.
        playerTimer = -1;
        enemyTimer = -1;
    }

    public final void loadImages() {
        stage = 3;

        tileMap = TileMap.load(0x00AA, 1);
        tileMap.loadLayer(0x00DA, 0);
        tileMap.loadLayer(0x00AF, 1);
        tileMap.loadLayer(0x0095, 2);

        bonus = Sprite.load(0x00B1, 0x00B2);
        Sprite ball = Sprite.load(0x00B9, 0x00BA);
        player = Sprite.load(0x00B3, -1);

        // The raw image bytes are kept so they can be decoded twice: once as they are for the
        // player and once recolored for the enemy.
        byte[] data = GameUtil.assets.readBytes(0x00B4);

        p_seek:
        {
            GameUtil.assets.seek(0x00B5);
        }
        // The next four reads follow the seek to 0x00B5, in the order stepOffsets, bodyWidths,
        // reaches, frameActions.
        stepOffsets = GameUtil.assets.readShortMatrix(1);
        bodyWidths = GameUtil.assets.readShortArray(1);
        reaches = GameUtil.assets.readShortArray(1);
        frameActions = GameUtil.assets.readShortArray(1);
        tileMap.configure(0, 4, 4);

        // These slots are the first of the four score digit regions and the first of the two hint
        // regions written in updateObjects.
        scoreSlot = tileMap.findTileSlot(2);
        hintSlot = tileMap.findTileSlot(3);

        // A single ball sprite is child 0 of both players.
        player.children[0] = ball;
        player.drawChildrenFirst = false;

        /* 对手复制运动员精灵. */
        enemy = new Sprite();
        // The enemy copies the player's setup; because its width is then 0, projectedX gives x
        // minus the offset when the enemy is flipped.
        enemy.copyFrom(player);
        enemy.children[0] = ball;
        enemy.width = 0;

        enemy.drawChildrenFirst = false;

        /* 左右边界. */
        leftLimit = tileMap.values[0][0];
        rightLimit = tileMap.values[0][1];

        /* 对手使用换色后的同一张图. */
        player.image = Image.createImage(data, 0, data.length);
        enemy.image = GameUtil.createImageFromBytes(data, GameUtil.fencerPalettes[0]);

        tileMap.addLayer(player.image, player.parts, 3);

        tileMap.setAnimation(
            tileMap.animMin,
            tileMap.animMin << 1,
            GameUtil.randomInRange(
                50,
                30,
                true
            )
        );
    }

    public final void paint(Graphics g) {
        // The player's children are drawn after the scene and before the foreground, so the
        // foreground covers them.
        super.paint(g);
        player.drawChildren(
            g,
            tileMap.viewX,
            tileMap.viewY,
            tileMap.viewW,
            tileMap.viewH,
            tileMap.offsetX,
            tileMap.offsetY
        );
        tileMap.drawForeground(
            g,
            tileMap.offsetX,
            tileMap.foregroundY
        );
    }
}
