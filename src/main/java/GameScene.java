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
        playerSprite.move(offsetX * i, quadraticOffset(offsetY, speed, i));
        offsetY += speed * i;
    }

    final int getBestScore() {
        return bestScore * 3;
    }

    /**
     * Returns 56 (0x38) when any of those key bits was consumed, otherwise 0.
     */
    public final int handleInput(int i) {
        int j = 0;
        if (slider.active) {
            slider.setPosition(ballSprite.x - tileMap.offsetX + 50, ballSprite.y - tileMap.offsetY);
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
            hud.applyInput(1);
            j = 56;
        }
        return j;
    }

    /**
     * Steps run in order within one frame, so a step that advances can also run its next step in
     * the same call, as 4 does into 5.
     */
    public final void updateObjects(int i) {
        super.updateObjects(i);
        hud.update(i);
        if (phase == 0) {
            countdown = 1500;
            phase++;
        }
        if (phase == 1 && isExpired()) {
            GameUtil.playSound(5);
            hud.active = true;
            ballSprite.setState(0);
            phase++;
        }
        // Past x 800 the scroller stops and control passes to the slider. Past 964 with no launch,
        // the round is a failure (step 10).
        if (phase == 2 && ballSprite.x > 800) {
            hud.active = false;
            slider.active = true;
            phase++;
        }
        if (phase == 3) {
            if (playerSprite.visible) {
                playerSprite.setState(0);
                if (slider.state == 2) {
                    setOffset(GameUtil.fixedMul(hud.value, 1400), slider.getPosition());
                    // Velocity is negated so the launch starts upward; step 4 then runs until it
                    // turns non-negative at the peak.
                    offsetY = -offsetY;
                    lastBallY = playerSprite.x;
                    phase++;
                }
            } else if (ballSprite.x > 964) {
                ballSprite.setState(1);
                phase = 10;
            }
        }
        // Step 40 slides the player on by the leftover speed, 100 per tick, before scoring.
        if (phase == 40) {
            if (offsetX > 0) {
                playerSprite.move(offsetX * i, 0);
                offsetX -= i * 100;
                resultSprite.setPosition(playerSprite.x, playerSprite.y);                
            } else {
                resultSprite.visible = false;
                phase = 6;
                countdown = 500;
            }
        }
        if (phase == 5) {
            refresh = true;
            moveBall(i);
            if (playerSprite.y >= floorY) {
                GameUtil.playSound(4);
                playerSprite.setPosition(playerSprite.x, floorY);
                playerSprite.setState(3);
                peakY = playerSprite.x;
                // A landing with more than 18000 remaining speed shows the result sprite and
                // slides first.
                if (offsetX > 18000) {                	
                	resultSprite.setState(0);
                	resultSprite.visible = true;
                    resultSprite.setPosition(playerSprite.x, playerSprite.y);
                	phase = 40;
                } else {
                	phase = 6;
                    countdown = 500;
                }                
            }
        }
        if (phase == 4) {
            refresh = true;
            moveBall(i);
            if (offsetY >= 0) {
                playerSprite.setState(2);
                phase++;
            }
        }
        if (phase == 6 && isExpired()) {
            playerSprite.visible = false;
            ballSprite.visible = true;
            ballSprite.setPosition(playerSprite.x, floorY);
            ballSprite.setState(1);
            countdown = 1500;
            slider.active = false;
            // Distance past 916 gives 2.5 points per pixel, e.g. x 1076 gives 400, then clamped to
            // 0..5000.
            score = (peakY - 916) * 100 / 40;
            score = GameUtil.clamp(score, 0, 5000);
                    
            // Scores only if launched at or before 916 and scoring over 300; anything else counts
            // as a failure.
            if (lastBallY <= 916 && score > 300) {
                phase++;
                setTileFrame(1);
            } else {
                phase = 10;
            }
        }
        if (phase == 7 && isExpired()) {
            GameUtil.formatNumber(text, score, 0, 0, true);
            countdown = 1500;
            phase = 20;
            if (score > bestScore)
                bestScore = score;
            if (score >= goal) {
                ballSprite.visible = false;
                bonusSprite.visible = true;
                bonusSprite.setState(0);
                bonusSprite.setPosition(ballSprite.x, ballSprite.y);
            } else {
                ballSprite.setState(2);
            }
        }
        if (phase == 10) {
            countdown = 1500;
            slider.active = false;
            hud.active = false;
            phase++;
        }
        if (phase == 11 && isExpired()) {
            ballSprite.setState(2);
            setTileFrame(2);
            showFloatingWindow(GameUtil.menuLabels[33], 1500, true);
            slider.active = false;
            countdown = 1500;
            phase = 20;
        }
        if (phase == 20 && isExpired()) {
            // Three attempts are played; after that the best score decides the result.
            if (attempts < 3) {
                resetRound();
            } else {
                showResults(bestScore, goal - 50, 150, true, 1, rank, goal);
                setActive(bestScore >= goal);
            }
        }
        Sprite sprite;
        if (ballSprite.visible) {
            ballSprite.setSpeed(hud.getSpeed());
            if (ballSprite.state == 0)
                ballSprite.move(hud.value * i, 0);
            sprite = ballSprite;
        } else {
            sprite = playerSprite;
        }
        int followX = GameUtil.centerX;
        if (ballSprite.visible && ballSprite.state == 0)
            followX = 20;
        // The camera holds still while the slider is in state 1.
        if (slider.state != 1)
            tileMap.follow(sprite.x, sprite.y, followX, GameUtil.screenHeight - 45, i * 3000);
    }

    private void resetRound() {
        ballSprite.visible = true;
        ballSprite.setState(1);
        tileMap.placeSprite(ballSprite, 0);
        playerSprite.visible = false;
        bonusSprite.visible = false;
        // Clears the old buffer before replacing it; the new one is 5 chars, while startGame
        // creates 10.
        text[0] = 0;
        slider.reset();
        slider.value = 10;
        slider.active = false;
        hud.reset();
        hud.active = false;
        refresh = true;
        setTileFrame(0);
        text = new char[5];
        floorY = ballSprite.y;
        phase = 0;
        attempts++;
    }

    public final void resetState() {
        style = 1;
        hasLogo = true;
        text = new char[10];
        int targets[] = {
                600, 700, 800, 900
        };
        // difficulty must be 0..3 to index the targets.
        goal = targets[variant];
        tileMap.addSpriteAt(tileSprite, 1);
        tileMap.addSprite(ballSprite);
        tileMap.addSprite(playerSprite);
        tileMap.addSprite(bonusSprite);
        tileMap.addSprite(resultSprite);
        tileMap.addWidget(slider);
        positionWindow(GameUtil.centerX, GameUtil.centerY, 0, 0, 3);
        textWindow.flags = 1;
        attempts = 0;
        resetRound();
    }

    public final void loadImages() {
        stage = 5;
        GameUtil.loadImageSlot(51, 1);
        hud = GameUtil.createOverlay();
        hud.threshold = 3000;
        slider = new Racer(GameUtil.assets.readImage(97), GameUtil.assets.readImage(98));
        tileMap = TileMap.load(99, 1);
        tileMap.setTile(104, 0);
        tileSprite = Sprite.load(106, 107);
        resultSprite = Sprite.load(108, 109);
        int i = GameUtil.recordValueB;
        // Three part colourings are picked by level index modulo 3 and added to the base image ids
        // 72, 75 and 78.
        int j = i % 3;
        byte palette[] = GameUtil.dataSetA[i];
        byte partPalette[] = GameUtil.dataSetB[i];        
        ballSprite = Sprite.loadWithPalette(94, 95, palette);
        Sprite sprite = Sprite.loadWithPalette(96, 75 + j, partPalette);
        ballSprite.children[0] = sprite;
        playerSprite = Sprite.loadWithPalette(110, 111, palette);
        sprite = Sprite.loadWithPalette(112, 72 + j, partPalette);
        playerSprite.children[0] = sprite;
        tileMap.setParallax(1, 3);
        bonusSprite = Sprite.loadWithPalette(228, 229, palette);
        sprite = Sprite.loadWithPalette(230, 78 + j, partPalette);
        bonusSprite.children[0] = sprite;
    }
}
