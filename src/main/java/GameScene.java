/**
 * Plays one jumping event as a numbered phase machine advanced in updateObjects. After a countdown
 * the runner moves at the HUD value, and a key bit 2 press swaps in the jumping sprite. The slider
 * and HUD values then set the launch, and the flight is stepped under gravity until the player
 * reaches floorY. Distance past x 916 becomes the score, and phase 20 either starts another round
 * or, after the third, reports results. loadImages must run before resetState, which adds the
 * sprites loadImages creates to the tile map.
 */
final class GameScene extends Scene {

    private Sprite playerSprite;

    private Sprite runnerSprite;

    private Sprite cheerSprite;

    private Sprite slideSprite;

    private Sprite flagSprite;

    /**
     * Launch widget. A press swaps sprites only while its state is 0, phase 3 launches once its
     * state is 2, and the camera stops following while its state is 1.
     */
    private Racer slider;

    /**
     * Player x at launch; a jump counts only if this is at most 916, the same mark the distance is
     * measured from.
     */
    private int takeOffX;

    /**
     * Landing line: resetRound copies it from the runner's y, and phase 5 clamps the player onto
     * it.
     */
    private int floorY;

    private int score;
    
    /**
     * Player x when it first touched floorY, before any slide; phase 6 turns it into the score.
     */
    private int landingX;
    
    /**
     * Rounds started; resetRound increments it, so resetState leaves it at 1 and phase 20 ends the
     * event once it reaches 3.
     */
    private int attempts;

    private void setFlagState(int newState) {
        flagSprite.setState(newState);
    }

    /**
     * Steps the flight by delta: x by the constant horizontal speed, and y by quadraticOffset over
     * the vertical speed held at the start of the step, which gravity then changes.
     */
    private void movePlayer(int delta) {
        playerSprite.move(offsetX * delta, quadraticOffset(offsetY, gravity, delta));
        offsetY += gravity * delta;
    }

    final int getBestScore() {
        return bestScore * 3;
    }

    /**
     * Returns the key bits it consumed: 56, the 0x38 mask, when one of those keys pushed the HUD,
     * otherwise 0. Key bit 2 feeds the slider but is not reported.
     */
    public final int handleInput(int keys) {
        int handled = 0;
        if (slider.active) {
            // Keeps the slider 50 pixels ahead of the runner in screen coordinates by removing the
            // map scroll.
            slider.setPosition(runnerSprite.x - tileMap.offsetX + 50, runnerSprite.y - tileMap.offsetY);
            // The first press while the runner is running swaps the runner for the player sprite at
            // the same spot; after that, presses only drive the slider.
            if (runnerSprite.state == 0 && (keys & 2) != 0) {
                if (slider.state == 0) {
                    runnerSprite.visible = false;
                    playerSprite.setState(0);
                    playerSprite.setPosition(runnerSprite.x, runnerSprite.y);
                    playerSprite.visible = true;
                }
                slider.applyInput(2);
            } else {
                slider.applyInput(0);
            }
        }
        if ((keys & 0x38) != 0) {
            hud.applyInput(1);
            handled = 56;
        }
        return handled;
    }

    /**
     * Phase blocks run in textual order each update, so a change to a block tested later runs at
     * once (3 to 10 runs the phase 10 setup in the same update). Changes 4 to 5 and 5 to 40 wait
     * one update because those blocks come earlier.
     */
    public final void updateObjects(int delta) {
        super.updateObjects(delta);
        hud.update(delta);
        if (phase == 0) {
            countdown = 1500;
            phase++;
        }
        if (phase == 1 && isExpired()) {
            GameUtil.playSound(5);
            hud.active = true;
            runnerSprite.setState(0);
            phase++;
        }
        // Past x 800 the HUD stops and the slider takes input.
        if (phase == 2 && runnerSprite.x > 800) {
            hud.active = false;
            slider.active = true;
            phase++;
        }
        if (phase == 3) {
            if (playerSprite.visible) {
                playerSprite.setState(0);
                if (slider.state == 2) {
                    // Launch values come from the HUD value scaled by fixedMul with 1400 and from
                    // the slider position. The vertical speed is negated so the player first
                    // rises, since y grows toward floorY.
                    setOffset(GameUtil.fixedMul(hud.value, 1400), slider.getPosition());
                    offsetY = -offsetY;
                    takeOffX = playerSprite.x;
                    phase++;
                }
            } else if (runnerSprite.x > 964) {
                runnerSprite.setState(1);
                phase = 10;
            }
        }
        // Slide: the player keeps moving while offsetX drops by 100 per delta unit. For example,
        // 20000 with delta 50 falls by 5000 each update, so the player moves for four updates
        // before phase 6.
        if (phase == 40) {
            if (offsetX > 0) {
                playerSprite.move(offsetX * delta, 0);
                offsetX -= delta * 100;
                slideSprite.setPosition(playerSprite.x, playerSprite.y);                
            } else {
                slideSprite.visible = false;
                phase = 6;
                countdown = 500;
            }
        }
        if (phase == 5) {
            refresh = true;
            movePlayer(delta);
            if (playerSprite.y >= floorY) {
                GameUtil.playSound(4);
                playerSprite.setPosition(playerSprite.x, floorY);
                playerSprite.setState(3);
                landingX = playerSprite.x;
                // A landing with more than 18000 remaining speed shows the slide sprite and
                // slides first.
                if (offsetX > 18000) {                	
                	slideSprite.setState(0);
                	slideSprite.visible = true;
                    slideSprite.setPosition(playerSprite.x, playerSprite.y);
                	phase = 40;
                } else {
                	phase = 6;
                    countdown = 500;
                }                
            }
        }
        if (phase == 4) {
            refresh = true;
            movePlayer(delta);
            // offsetY reaching 0 marks the top of the arc, after which phase 5 falls to the floor.
            if (offsetY >= 0) {
                playerSprite.setState(2);
                phase++;
            }
        }
        if (phase == 6 && isExpired()) {
            playerSprite.visible = false;
            runnerSprite.visible = true;
            runnerSprite.setPosition(playerSprite.x, floorY);
            runnerSprite.setState(1);
            countdown = 1500;
            slider.active = false;
            // 100 points per 40 pixels past x 916: landing at 1156 gives 240*100/40 = 600, which
            // is then limited by GameUtil.clamp to 0..5000.
            score = (landingX - 916) * 100 / 40;
            score = GameUtil.clamp(score, 0, 5000);
                    
            // A valid jump needs a take-off at or before 916 and more than 300 points; anything
            // else takes the fail path at phase 10.
            if (takeOffX <= 916 && score > 300) {
                phase++;
                setFlagState(1);
            } else {
                phase = 10;
            }
        }
        if (phase == 7 && isExpired()) {
            GameUtil.formatNumber(text, score, 0, 0, true);
            countdown = 1500;
            phase = 20;
            // bestScore keeps the highest valid score of the event; meeting goal puts the cheer
            // sprite at the runner's place.
            if (score > bestScore)
                bestScore = score;
            if (score >= goal) {
                runnerSprite.visible = false;
                cheerSprite.visible = true;
                cheerSprite.setState(0);
                cheerSprite.setPosition(runnerSprite.x, runnerSprite.y);
            } else {
                runnerSprite.setState(2);
            }
        }
        // Fail path: one setup update, then phase 11 waits out 1500 before the message and flag,
        // then the shared end at phase 20.
        if (phase == 10) {
            countdown = 1500;
            slider.active = false;
            hud.active = false;
            phase++;
        }
        if (phase == 11 && isExpired()) {
            runnerSprite.setState(2);
            setFlagState(2);
            showFloatingWindow(GameUtil.menuLabels[33], 1500, true);
            slider.active = false;
            countdown = 1500;
            phase = 20;
        }
        if (phase == 20 && isExpired()) {
            // resetRound returns to phase 0; after three rounds the best score decides the finish
            // against goal.
            if (attempts < 3) {
                resetRound();
            } else {
                showResults(bestScore, goal - 50, 150, true, 1, worldRecord, goal);
                finishRound(bestScore >= goal);
            }
        }
        // The camera follows the runner while it is visible, otherwise the player. The runner only
        // moves while in state 0, at the HUD value per delta.
        Sprite sprite;
        if (runnerSprite.visible) {
            runnerSprite.setSpeed(hud.getSpeed());
            if (runnerSprite.state == 0)
                runnerSprite.move(hud.value * delta, 0);
            sprite = runnerSprite;
        } else {
            sprite = playerSprite;
        }
        int followX = GameUtil.centerX;
        if (runnerSprite.visible && runnerSprite.state == 0)
            followX = 20;
        if (slider.state != 1)
            tileMap.follow(sprite.x, sprite.y, followX, GameUtil.screenHeight - 45, delta * 3000);
    }

    private void resetRound() {
        runnerSprite.visible = true;
        runnerSprite.setState(1);
        // floorY is read after tileMap.placeSprite, so it is the runner's placed height.
        tileMap.placeSprite(runnerSprite, 0);
        playerSprite.visible = false;
        cheerSprite.visible = false;
        // Clears the old buffer before replacing it; the new one is 5 chars, while resetState
        // creates 10.
        text[0] = 0;
        slider.reset();
        slider.value = 10;
        slider.active = false;
        hud.reset();
        hud.active = false;
        refresh = true;
        setFlagState(0);
        text = new char[5];
        floorY = runnerSprite.y;
        phase = 0;
        attempts++;
    }

    /**
     * The goal comes from variant, which must be 0 to 3 for the four targets. The sprites and
     * slider are added to the tile map, and attempts is zeroed before the first resetRound.
     */
    public final void resetState() {
        scoreFormat = 1;
        showBottomBar = true;
        text = new char[10];
        int targets[] = {
                600, 700, 800, 900
        };
        goal = targets[variant];
        tileMap.addSpriteAt(flagSprite, 1);
        tileMap.addSprite(runnerSprite);
        tileMap.addSprite(playerSprite);
        tileMap.addSprite(cheerSprite);
        tileMap.addSprite(slideSprite);
        tileMap.addWidget(slider);
        positionWindow(GameUtil.centerX, GameUtil.centerY, 0, 0, 3);
        textWindow.fontIndex = 1;
        attempts = 0;
        resetRound();
    }

    public final void loadImages() {
        stage = 5;
        GameUtil.loadFont(51, 1);
        hud = GameUtil.createOverlay();
        hud.threshold = 3000;
        slider = new Racer(GameUtil.assets.readImage(97), GameUtil.assets.readImage(98));
        tileMap = TileMap.load(99, 1);
        tileMap.loadLayer(104, 0);
        flagSprite = Sprite.load(106, 107);
        slideSprite = Sprite.load(108, 109);
        // Both palette tables are indexed by playerNation, so each needs an entry for every id.
        int playerId = GameUtil.playerNation;
        // Three part colourings are picked by player id modulo 3 and added to the base image ids
        // 72, 75 and 78.
        int colouring = playerId % 3;
        byte palette[] = GameUtil.bodyPalettes[playerId];
        byte partPalette[] = GameUtil.partPalettes[playerId];        
        runnerSprite = Sprite.loadWithPalette(94, 95, palette);
        runnerSprite.children[0] = Sprite.loadWithPalette(96, 75 + colouring, partPalette);
        playerSprite = Sprite.loadWithPalette(110, 111, palette);
        playerSprite.children[0] = Sprite.loadWithPalette(112, 72 + colouring, partPalette);
        tileMap.setParallax(1, 3);
        cheerSprite = Sprite.loadWithPalette(228, 229, palette);
        cheerSprite.children[0] = Sprite.loadWithPalette(230, 78 + colouring, partPalette);
    }
}
