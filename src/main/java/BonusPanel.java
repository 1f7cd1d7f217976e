/*
 * Runs a shooting minigame: waves of sprites are launched on arcs across a tile map, and the
 * player fires at cells of a 3-by-3 on-screen grid to hit them. loadImages builds the sprites and
 * grid bounds, and resetState picks a wave plan by variant and derives the total and the goal.
 * updateObjects steps a phase machine: launch (0), wait (1), group announcement (3), flight (2),
 * and results once the plan is used up (5). handleInput acts only in phase 2, spending one shot
 * from counter per matched key. Hits raise filledSlots, which feeds the score text, getBestScore
 * and the pass check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BonusPanel extends Scene {
    private Sprite[] gridSprites;
    private Sprite shooterSprite;
    private Image markerImage;
    private Image gridImage;
    /**
     * One entry per grid sprite, each of four ints: horizontal velocity, vertical velocity, frame
     * rate, and accumulated frame time.
     */
    private int[][] cellMotions;
    private int[] columnBounds;
    private int[] rowBounds;
    /**
     * Number of sprites in the current wave; only the first activeCount grid sprites are moved,
     * hit-tested and averaged for panning.
     */
    private int activeCount;
    /**
     * Set by handleInput and consumed by the next updateObjects, which starts the marker timer
     * that paint checks.
     */
    private boolean markerPending;
    private int markerTime;
    private int markerX;
    private int markerY;
    /**
     * Rows are chosen by variant; each entry is a wave size. Variant 0 sums to 27 and variant 3 to
     * 54.
     */
    private int[][] levelSizes = {{2, 2, 2, 3, 3, 3, 4, 4, 4},
            {3, 3, 3, 4, 4, 4, 5, 5, 5},
            {4, 4, 4, 5, 5, 5, 6, 6, 6},
            {6, 6, 6, 6, 6, 6, 6, 6, 6}};
    private int totalSlots;
    private int filledSlots;
    private int[] levelPlan;
    private int levelIndex;
    /**
     * Parallel to keyColumns and keyRows, so index j maps a key bit to a grid cell; the -1 at
     * index 0 is skipped by handleInput.
     */
    private int[] keyMasks = {-1, 2048, 2, 4096, 8, 32, 16, 8192, 4, 16384};
    private int[] keyColumns = {0, 0, 1, 2, 0, 1, 2, 0, 1, 2};
    private int[] keyRows = {0, 0, 0, 0, 1, 1, 1, 2, 2, 2};

    final int getBestScore() {
        // Falls back to 100 as the divisor so the score never divides by zero before resetState().
        int divisor = totalSlots > 0 ? totalSlots : 100;
        // Example: with 27 slots and 18 filled, the result is 3000 * 18 / 27 = 2000.
        return 3000 * filledSlots / divisor;
    }

    private void aimShooter(int x, int row, boolean force) {
        // Rows 0 and 1 use 60-wide columns and row 2 uses 40.
        int cellWidth = row == 0 ? 60 : row == 1 ? 60 : 40;
        // Without force, the aim is left alone while the shooter is in a state above 6;
        // handleInput forces it.
        if (!force && shooterSprite.state > 6)
            return;
        // Maps x to one of 7 columns centred on the shooter, e.g. with cellWidth 40 an x 140 left
        // of the shooter gives column 0.
        int index = (x - (shooterSprite.x - (cellWidth * 7) / 2)) / cellWidth;
        shooterSprite.setState(GameUtil.clamp(index, 0, 6));
    }

    public final void updateObjects(int delta) {
        markerTime -= delta;
        shooterSprite.advance(delta);
        aimShooter(tileMap.offsetX + GameUtil.centerX, 2, false);
        if (markerPending) {
            // The marker timer is only restarted here, so it counts down from the frame after a
            // shot.
            markerTime = 0x32;
            markerPending = false;
        }
        if (phase == 1 && isExpired()) {
            // levelIndex was already incremented at launch, so this picks the first wave of each
            // group of three (waves 0, 3, 6); levelIndex 4 shows group 4 / 3 + 1 = 2.
            if ((levelIndex - 1) % 3 == 0) {
                showFloatingWindow(GameUtil.replaceFirst(GameUtil.menuLabels[71], "#1", "" + (levelIndex / 3 + 1)), 2000, false);
                countdown = 2000;
                phase = 3;
            } else {
                phase = 2;
            }
            // Grants one shot per launched sprite for this wave.
            counter = activeCount;
            refresh = true;
        }
        if (phase == 2 && isExpired()) {
            int finished = 1;
            for (int i = 0; i < activeCount; i++) {
                // Runs the motion at three quarters of delta, with a minimum of 1, so a delta of 1
                // still advances one step.
                int step = delta * 3 / 4;
                if (step <= 0) {
                    step = 1;
                }
                Sprite cell = gridSprites[i];
                int motion[] = cellMotions[i];
                if (cell.state >= 0) {
                    int dy = quadraticOffset(motion[1], gravity, step);
                    cell.move(motion[0] * step, dy);
                    motion[1] += gravity * step;
                    motion[3] += motion[2] * step;
                    int frame = GameUtil.clamp(motion[3] / GameUtil.fixedOne, 0, cell.sequences[cell.sequenceIndex].length);
                    // A sprite is retired past 10 units outside either map edge, or below y 200
                    // once it is falling.
                    if (cell.x > tileMap.width + 10 || cell.x < -10 || motion[1] >= 0 && cell.y > 200) {
                        cell.setState(-1);
                    } else if (cell.state == 0) {
                        cell.visible = true;
                        cell.setFrame(frame);
                    }
                }
                // A sprite that is still alive, including one already hit, keeps the wave in phase
                // 2 until every sprite is retired.
                if (gridSprites[i].state != -1) {
                    gridSprites[i].advance(delta);
                    finished = 0;
                }
            }
            if (finished == 1) {
                phase = 0;
            }
        }
        if (phase == 3 && isExpired()) {
            GameUtil.playSound(5);
            countdown = 500;
            phase = 2;
        }
        if (phase == 0) {
            if (levelIndex < levelPlan.length) {
                activeCount = levelPlan[levelIndex++];
                for (int j = 0; j < activeCount; j++) {
                    // Only retired sprites are relaunched, so a sprite still in flight from an
                    // earlier wave keeps its motion.
                    if (gridSprites[j].state == -1) {
                        Sprite cell = gridSprites[j];
                        int motion[] = cellMotions[j];
                        int side = GameUtil.randomInRange(0, 2, true);
                        cell.setState(0);
                        cell.visible = false;
                        tileMap.placeSprite(cell, side);
                        motion[0] = GameUtil.randomInRange(4000, 6500, true);
                        // A nonzero side reverses the horizontal speed so the sprite travels away
                        // from that edge.
                        motion[0] *= side != 0 ? -1 : 1;
                        motion[1] = -GameUtil.randomInRange(6000, 6000, true);
                        motion[2] = 100;
                        motion[3] = 0;
                    }
                }

                phase = 1;
                countdown = 2500;
            } else {
                phase = 5;
                countdown = 1500;
            }
        }
        if (phase == 5 && isExpired()) {
            // The raw hit count, not the scaled score, is stored and compared against goal.
            bestScore = filledSlots;
            showResults(bestScore, goal, 5, true, 2, worldRecord, goal);
            finishRound(filledSlots >= goal);
            return;
        }
    }

    public final int handleInput(int keys) {
        for (int j = 0; j < keyMasks.length; j++) {
            // Checks every key index in one call, so several pressed grid keys can each spend a
            // shot while counter lasts.
            if (phase != 2 || counter <= 0 || keyMasks[j] < 0 || (keys & keyMasks[j]) == 0)
                continue;
            GameUtil.playSound(1);
            counter--;
            refresh = true;
            int col = keyColumns[j];
            int row = keyRows[j];
            // Because + binds tighter than >>, this is the midpoint of the column. Example: bounds
            // 5 and 60 give 32.
            markerX = columnBounds[col] + columnBounds[col + 1] >> 1;
            markerY = rowBounds[row] + rowBounds[row + 1] >> 1;
            markerPending = true;
            aimShooter(markerX + tileMap.offsetX, row, true);
            shooterSprite.tryTransition(1);
            for (int k = 0; k < activeCount; k++) {
                if (gridSprites[k].state != 0)
                    continue;
                boolean hit = false;
                Sprite cell = gridSprites[k];
                if (cell.state >= 0) {
                    int localX = cell.x - tileMap.offsetX;
                    int localY = cell.y - tileMap.offsetY;
                    // Compares screen-local positions against the inclusive cell bounds; only
                    // sprites in state 0 can be hit.
                    hit = localX >= columnBounds[col] && localX <= columnBounds[col + 1] && localY >= rowBounds[row] && localY <= rowBounds[row + 1];
                }
                if (!hit)
                    continue;
                // On a hit, the marker moves from the cell centre to the sprite's screen position.
                markerX = gridSprites[k].x - tileMap.offsetX;
                markerY = gridSprites[k].y - tileMap.offsetY;
                gridSprites[k].tryTransition(gridSprites[k].frameIndex + 1);
                filledSlots++;
                // Stops after the first hit, so one key press scores at most one sprite.
                break;
            }

        }

        updateScoreText();
        int sumX = 0;
        int sumY = 0;
        int count = 0;
        int panSpeed = 0;
        // Pans the map toward the average position of unhit sprites, at three quarters of their
        // average horizontal speed.
        for (int i = 0; i < activeCount; i++)
            if (gridSprites[i].state == 0) {
                sumX += gridSprites[i].x;
                sumY += gridSprites[i].y;
                panSpeed += Math.abs(cellMotions[i][0]);
                count++;
            }

        if (count > 0) {
            sumX /= count;
            sumY /= count;
            panSpeed /= count;
            panSpeed = panSpeed * 3 / 4;
        }
        tileMap.panTo(sumX - GameUtil.centerX, sumY - GameUtil.centerY);
        tileMap.updateScroll(panSpeed * frameTime);
        return keys;
    }

    public final void resetState() {
        scoreFormat = 2;
        showBottomBar = true;
        text = new char[10];
        scoreFormat = 2;
        gravity = 5;
        levelIndex = 0;
        levelPlan = levelSizes[variant];
        filledSlots = 0;
        totalSlots = 0;
        for (int i = 0; i < levelPlan.length; i++)
            totalSlots += levelPlan[i];

        updateScoreText();
        // Example: variant 0 gives 27 - 8 - 0 = 19 hits needed to pass.
        goal = totalSlots - 8 - variant;
        for (int i = 0; i < gridSprites.length; i++) {
            gridSprites[i].setState(-1);
            tileMap.addSprite(gridSprites[i]);
        }

        tileMap.addSprite(shooterSprite);
        shooterSprite.setPosition(tileMap.width / 2, tileMap.height);
        tileMap.panTo(tileMap.width / 2 - GameUtil.centerX, tileMap.height);
        tileMap.setScroll(tileMap.targetX, tileMap.targetY);
    }

    public final void loadImages() {
        stage = 2;
        tileMap = TileMap.load(201, 1);
        tileMap.loadLayer(206, 0);
        markerImage = GameUtil.assets.readImage(208);
        gridImage = GameUtil.assets.readImage(209);
        Sprite template = Sprite.load(210, 211);
        template.width = 0;
        shooterSprite = Sprite.load(212, 213);
        shooterSprite.setState(0);
        shooterSprite.children[0] = Sprite.load(214, 215);
        gridSprites = new Sprite[8];
        // Sized for ten entries, but only the eight matching gridSprites are filled.
        cellMotions = new int[10][];
        for (int i = 0; i < gridSprites.length; i++) {
            gridSprites[i] = new Sprite();
            gridSprites[i].copyFrom(template);
            cellMotions[i] = new int[4];
        }

        tileMap.addLayer(template.image, template.parts, 1);
        int gridWidth = GameUtil.screenWidth - 10;
        // The grid is square unless the height left after 53 units of margins is smaller than the
        // width.
        int gridHeight = Math.min(GameUtil.screenHeight - 23 - 20 - 10, gridWidth);
        columnBounds = new int[4];
        rowBounds = new int[4];
        for (int i = 0; i < 4; i++) {
            // Splits the grid into three cells. Example: screen width 176 gives width 166 and
            // bounds 5, 60, 115, 171.
            columnBounds[i] = 5 + (gridWidth * i) / 3;
            rowBounds[i] = 5 + (gridHeight * i) / 3;
        }

        positionWindow(GameUtil.centerX, (GameUtil.screenHeight - 23) / 2, 170, 74, 3);
        icon = shooterSprite.image;
        frames = shooterSprite.parts[0];
    }



    private void updateScoreText() {
        // Builds "ff-tt": two digits of hits at index 0, a hyphen at index 2, and two digits of
        // total slots at index 3.
        GameUtil.formatNumber(text, filledSlots, 0, 2, false);
        text[2] = '-';
        GameUtil.formatNumber(text, totalSlots, 3, 2, false);
    }

    public final void paint(Graphics g) {
        super.paint(g);
        int x0 = columnBounds[0];
        int y0 = rowBounds[0];
        // The clip covers the full grid including its last edge pixel, so images centred on the
        // outer boundaries are trimmed to the grid.
        g.setClip(x0, y0, columnBounds[3] - x0 + 1, rowBounds[3] - y0 + 1);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++)
                g.drawImage(gridImage, columnBounds[i], rowBounds[j], 3);

        }

        // The marker shows until the timer started in updateObjects runs out.
        if (markerTime > 0) {
            g.drawImage(markerImage, markerX, markerY, 3);
            return;
        }
    }
}
