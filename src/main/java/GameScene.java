final class GameScene extends Scene {

    private Sprite playerSprite;

    private Sprite ballSprite;

    private Sprite bonusSprite;

    private Sprite resultSprite;

    private Sprite tileSprite;

    private Racer slider;

    private int lastBallY;

    private int floorY;

    private int score;
    
    private int peakY;
    
    private int attempts;

    private void setTileFrame(int i) {
        tileSprite.setState(i);
    }

    private void moveBall(int i) {
        // Horizontal step scales with remaining; vertical uses the current velocity and
        // acceleration, and velocity is updated after the move.
        playerSprite.move(remaining * i, integrate(velocity, accel, i));
        velocity += accel * i;
    }

    final int getScoreBarWidth() {
        return bestScore * 3;
    }

    /**
     * Returns 56 (0x38) when any of those key bits was consumed, otherwise 0.
     */
    public final int handleKeys(int i) {
        int j = 0;
        if (slider.active) {
            slider.setPosition(ballSprite.x - tileMap.cameraX + 50, ballSprite.y - tileMap.cameraY);
            // The first press while the ball is rolling swaps the ball for the player sprite at
            // the same spot; after that, presses only drive the slider.
            if (ballSprite.state == 0 && (i & 2) != 0) {
                if (slider.state == 0) {
                    ballSprite.visible = false;
                    playerSprite.setState(0);
                    playerSprite.setPosition(ballSprite.x, ballSprite.y);
                    playerSprite.visible = true;
                }
                slider.applyInput(2);
            } else {
                slider.applyInput(0);
            }
        }
        if ((i & 0x38) != 0) {
            scroller.applyInput(1);
            j = 56;
        }
        return j;
    }

    /**
     * Steps run in order within one frame, so a step that advances can also run its next step in
     * the same call, as 4 does into 5.
     */
    public final void update(int i) {
        super.update(i);
        scroller.setSpeed(i);
        if (step == 0) {
            waitTime = 1500;
            step++;
        }
        if (step == 1 && isIdle()) {
            GameUtil.playSound(5);
            scroller.active = true;
            ballSprite.setState(0);
            step++;
        }
        // Past x 800 the scroller stops and control passes to the slider. Past 964 with no launch,
        // the round is a failure (step 10).
        if (step == 2 && ballSprite.x > 800) {
            scroller.active = false;
            slider.active = true;
            step++;
        }
        if (step == 3) {
            if (playerSprite.visible) {
                playerSprite.setState(0);
                if (slider.state == 2) {
                    launch(GameUtil.limitTo(scroller.rate, 1400), slider.getPosition());
                    // Velocity is negated so the launch starts upward; step 4 then runs until it
                    // turns non-negative at the peak.
                    velocity = -velocity;
                    lastBallY = playerSprite.x;
                    step++;
                }
            } else if (ballSprite.x > 964) {
                ballSprite.setState(1);
                step = 10;
            }
        }
        // Step 40 slides the player on by the leftover speed, 100 per tick, before scoring.
        if (step == 40) {
            if (remaining > 0) {
                playerSprite.move(remaining * i, 0);
                remaining -= i * 100;
                resultSprite.setPosition(playerSprite.x, playerSprite.y);                
            } else {
                resultSprite.visible = false;
                step = 6;
                waitTime = 500;
            }
        }
        if (step == 5) {
            moving = true;
            moveBall(i);
            if (playerSprite.y >= floorY) {
                GameUtil.playSound(4);
                playerSprite.setPosition(playerSprite.x, floorY);
                playerSprite.setState(3);
                peakY = playerSprite.x;
                // A landing with more than 18000 remaining speed shows the result sprite and
                // slides first.
                if (remaining > 18000) {                	
                	resultSprite.setState(0);
                	resultSprite.visible = true;
                    resultSprite.setPosition(playerSprite.x, playerSprite.y);
                	step = 40;
                } else {
                	step = 6;
                    waitTime = 500;
                }                
            }
        }
        if (step == 4) {
            moving = true;
            moveBall(i);
            if (velocity >= 0) {
                playerSprite.setState(2);
                step++;
            }
        }
        if (step == 6 && isIdle()) {
            playerSprite.visible = false;
            ballSprite.visible = true;
            ballSprite.setPosition(playerSprite.x, floorY);
            ballSprite.setState(1);
            waitTime = 1500;
            slider.active = false;
            // Distance past 916 gives 2.5 points per pixel, e.g. x 1076 gives 400, then clamped to
            // 0..5000.
            score = (peakY - 916) * 100 / 40;
            score = GameUtil.clamp(score, 0, 5000);
                    
            // Scores only if launched at or before 916 and scoring over 300; anything else counts
            // as a failure.
            if (lastBallY <= 916 && score > 300) {
                step++;
                setTileFrame(1);
            } else {
                step = 10;
            }
        }
        if (step == 7 && isIdle()) {
            GameUtil.showScore(labelChars, score, 0, 0, true);
            waitTime = 1500;
            step = 20;
            if (score > bestScore)
                bestScore = score;
            if (score >= targetScore) {
                ballSprite.visible = false;
                bonusSprite.visible = true;
                bonusSprite.setState(0);
                bonusSprite.setPosition(ballSprite.x, ballSprite.y);
            } else {
                ballSprite.setState(2);
            }
        }
        if (step == 10) {
            waitTime = 1500;
            slider.active = false;
            scroller.active = false;
            step++;
        }
        if (step == 11 && isIdle()) {
            ballSprite.setState(2);
            setTileFrame(2);
            showMessage(GameUtil.messages[33], 1500, false);
            slider.active = false;
            waitTime = 1500;
            step = 20;
        }
        if (step == 20 && isIdle()) {
            // Three attempts are played; after that the best score decides the result.
            if (attempts < 3) {
                resetRound();
            } else {
                showResult(bestScore, targetScore - 50, 150, true, 1, rewardValue, targetScore);
                setWon(bestScore >= targetScore);
            }
        }
        Sprite sprite;
        if (ballSprite.visible) {
            ballSprite.setSpeed(scroller.getSpeed());
            if (ballSprite.state == 0)
                ballSprite.move(scroller.rate * i, 0);
            sprite = ballSprite;
        } else {
            sprite = playerSprite;
        }
        int followX = GameUtil.baseX;
        if (ballSprite.visible && ballSprite.state == 0)
            followX = 20;
        // The camera holds still while the slider is in state 1.
        if (slider.state != 1)
            tileMap.follow(sprite.x, sprite.y, followX, GameUtil.viewHeight - 45, i * 3000);
    }

    private void resetRound() {
        ballSprite.visible = true;
        ballSprite.setState(1);
        tileMap.addSpriteAt(ballSprite, 0);
        playerSprite.visible = false;
        bonusSprite.visible = false;
        // Clears the old buffer before replacing it; the new one is 5 chars, while startGame
        // creates 10.
        labelChars[0] = 0;
        slider.reset();
        slider.rate = 10;
        slider.active = false;
        scroller.reset();
        scroller.active = false;
        moving = true;
        setTileFrame(0);
        labelChars = new char[5];
        floorY = ballSprite.y;
        step = 0;
        attempts++;
    }

    public final void startGame() {
        rowStep = 1;
        keepFrame = true;
        labelChars = new char[10];
        int targets[] = {
                600, 700, 800, 900
        };
        // difficulty must be 0..3 to index the targets.
        targetScore = targets[difficulty];
        tileMap.addLayer(tileSprite, 1);
        tileMap.addSprite(ballSprite);
        tileMap.addSprite(playerSprite);
        tileMap.addSprite(bonusSprite);
        tileMap.addSprite(resultSprite);
        tileMap.addOverlay(slider);
        setCamera(GameUtil.baseX, GameUtil.baseY, 0, 0, 3);
        camera.mode = 1;
        attempts = 0;
        resetRound();
    }

    public final void loadAssets() {
        roundCount = 5;
        GameUtil.loadScreen(51, 1);
        scroller = GameUtil.createTimer();
        scroller.limit = 3000;
        slider = new Racer(GameUtil.resourceFile.readImage(97), GameUtil.resourceFile.readImage(98));
        tileMap = TileMap.load(99, 1);
        tileMap.setCell(104, 0);
        tileSprite = Sprite.load(106, 107);
        resultSprite = Sprite.load(108, 109);
        int i = GameUtil.levelIndex;
        // Three part colourings are picked by level index modulo 3 and added to the base image ids
        // 72, 75 and 78.
        int j = i % 3;
        byte palette[] = GameUtil.palettes[i];
        byte partPalette[] = GameUtil.maps[i];        
        ballSprite = Sprite.loadWithPalette(94, 95, palette);
        Sprite sprite = Sprite.loadWithPalette(96, 75 + j, partPalette);
        ballSprite.children[0] = sprite;
        playerSprite = Sprite.loadWithPalette(110, 111, palette);
        sprite = Sprite.loadWithPalette(112, 72 + j, partPalette);
        playerSprite.children[0] = sprite;
        tileMap.setSize(1, 3);
        bonusSprite = Sprite.loadWithPalette(228, 229, palette);
        sprite = Sprite.loadWithPalette(230, 78 + j, partPalette);
        bonusSprite.children[0] = sprite;
    }
}
