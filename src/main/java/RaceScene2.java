/**
 * Race scene with six lanes; the player's lane is the one whose shuffled sprite index matches
 * Game.playerIndex, and the other lanes are driven by Racer objects.
 */
final class RaceScene2 extends Scene {
    private Sprite hudSprite;
    private Sprite playerSprite;
    private Sprite bannerSprite;
    private Sprite finishLineSprite;
    private Sprite progressSprite;
    private Racer[] racers;
    private int estimatedTime;
    private int sectionTime;
    private int lapLength = 100;
    private short laneOrder[] = {0, 1, 2, 3, 4, 5};
    private int placeRank;
    private int placeTicks[];
    private int placeOrder[];
    private int finishOffsets[];
    private int opponentSpeeds[];
    private Sprite playerSprites[];
    private Sprite lanePlayerSprites[];
    private Sprite laneOpponentSprites[];
    private Sprite laneSprites[];
    private Sprite laneFinishSprites[];
    private int playerLane;
    private boolean twoPlayer;

    RaceScene2(boolean k) {
        this.twoPlayer = k;
    }

    /**
     * Score is inversely proportional to the player's finishing time, e.g. a result of 10200 gives
     * 2500; with no recorded time it is zero.
     */
    final int getBestScore() {
        if (bestScore > 0) {
            return 25500000 / bestScore;
        }
        return 0;
    }

    /**
     * Swaps the lane sprite for its opponent sprite at the same spot and starts it in state 5 with
     * an upward speed of -10500, which update() then decelerates by accel each tick.
     */
    private void resetLane(int i) {
        Sprite sprite = laneSprites[i];
        Sprite sprite2 = laneOpponentSprites[i];
        if (sprite.visible) {
            sprite.visible = false;
            sprite2.setPosition(sprite.x, sprite.y);
            sprite2.visible = true;
            sprite2.setState(5);
            opponentSpeeds[i] = -10500;
        }
    }

    /**
     * Undoes the swap only while the opponent sprite is not yet in state 5, so an airborne sprite
     * is never pulled back.
     */
    private void retreatLane(int i) {
        if (laneOpponentSprites[i].visible && laneOpponentSprites[i].state < 5) {
            laneSprites[i].visible = true;
            laneOpponentSprites[i].visible = false;
            laneSprites[i].setState(0);
        }
    }

    /**
     * Places the finish sprite at x 400 plus the lane's offset, shifting y so lane 0 lands at 121
     * and the other lanes keep their spacing from it.
     */
    private void placeOpponent(int i) {
        int offset = laneSprites[0].y - 121;
        laneFinishSprites[i].setPosition(400 + finishOffsets[i], laneSprites[i].y - offset);
    }

    /**
     * Stages 0 to 2 run a timed countdown from sceneTime; stage 2 then jumps straight to 6, and
     * every stage above 5 counts as racing.
     */
    public final void updateObjects(int i) {
        int maxX;
        int scrollOffset;
        super.updateObjects(i);
        hud.update(i);
        if (phase == 0 && elapsed > 1500) {
            showFloatingWindow(GameUtil.menuLabels[30], 1500, true);
            phase++;
        }
        if (phase == 1 && elapsed > 4500) {
            GameUtil.playSound(5);
            showFloatingWindow(GameUtil.menuLabels[31], 1500, true);
            hud.active = true;
            hud.reset();
            for (int j1 = 0; j1 < laneOpponentSprites.length; j1++) {
                laneOpponentSprites[j1].setState(1);
                laneOpponentSprites[j1].ticksPerFrame = GameUtil.randomInRange(0, 500, true);
            }
            countdown = 1500;
            phase++;
        }
        if (phase == 2 && elapsed > 7500) {
            showFloatingWindow(GameUtil.menuLabels[32], 5000, true);
            playerSprite.setState(1);
            GameUtil.playSound(1);
            for (int k1 = 0; k1 < laneOpponentSprites.length; k1++) {
                laneOpponentSprites[k1].setState(3);
                laneOpponentSprites[k1].ticksPerFrame = GameUtil.randomInRange(0, 500, true);
            }
            phase = 6;
        }
        if (phase == 6) {
            for (int l1 = 0; l1 < laneOpponentSprites.length; l1++) {
                if (l1 == playerLane) {
                    continue;
                }
                // This random value is drawn and then dropped, but it still advances the
                // generator.
                GameUtil.randomInRange(1200, 400, true);
                retreatLane(l1);
            }

        }
        if (phase > 5 && !finished) {
            estimatedTime += i;
            GameUtil.formatTime(text, estimatedTime, 0, false, true, true);
        }
        if (twoPlayer) {
            // A finish sprite that has scrolled off the left edge is moved 350 ahead and reset to
            // state 0; near the map end it is placed again at its lane's finish position.
            for (int i2 = 0; i2 < 6; i2++) {
                if (laneFinishSprites[i2].x + laneFinishSprites[i2].frameWidth < tileMap.offsetX) {
                    laneFinishSprites[i2].setState(0);
                    laneFinishSprites[i2].translate(350, 0);
                    if (laneFinishSprites[i2].x > tileMap.width - 100) {
                        placeOpponent(i2);
                    }
                }
                if (laneFinishSprites[i2].state != 0) {
                    continue;
                }
                // Touching an idle finish sprite sets it to state 1 and lowers that racer's target
                // by 20000.
                if (laneSprites[i2].x + 32 >= laneFinishSprites[i2].x && laneSprites[i2].x <= laneFinishSprites[i2].x) {
                    laneFinishSprites[i2].setState(1);
                    racers[i2].setValue(racers[i2].value - 20000);
                }
            }

        }
        // sectionTime builds up across frames; each full lapLength in it gives every visible
        // opponent a 60% chance to boost, and the remainder carries over through the modulo below.
        sectionTime += i;
        for (int j2 = 0; j2 < laneSprites.length; j2++) {
            if (j2 == playerLane || !laneSprites[j2].visible) {
                continue;
            }
            for (int remaining = sectionTime; remaining >= lapLength; remaining -= lapLength) {
                if (GameUtil.randomInRange(0, 100, true) < 60) {
                    racers[j2].applyInput(1);
                }
            }

            racers[j2].update(i);
            // An opponent within 42 units behind an idle finish sprite swaps over to its opponent
            // sprite.
            if (laneSprites[j2].x < laneFinishSprites[j2].x && laneFinishSprites[j2].x - laneSprites[j2].x < 42 && laneFinishSprites[j2].state == 0) {
                resetLane(j2);
            }
        }

        sectionTime %= lapLength;
        // Set to true and then cleared by any lane still short of the finish or still on the map,
        // so it stays true only once every lane is past both.
        finished = true;
        for (int lane = 0; lane < laneSprites.length; lane++) {
            Racer racer = racers[lane];
            int movementVelocity = racer.value;
            if (laneSprites[lane].visible && laneSprites[lane].x < tileMap.width + 100) {
                laneSprites[lane].move(movementVelocity * i, 0);
            }
            laneSprites[lane].setSpeed(racers[lane].getSpeed());
            // In state 5 the opponent sprite follows the accelerating vertical motion; once it
            // drops below the lane sprite the lane sprite takes over at the opponent's x.
            if (laneOpponentSprites[lane].visible && laneOpponentSprites[lane].state == 5) {
                int dy = quadraticOffset(opponentSpeeds[lane], speed, i);
                laneOpponentSprites[lane].move(movementVelocity * i, dy);
                opponentSpeeds[lane] += speed * i;
                if (laneOpponentSprites[lane].y > laneSprites[lane].y) {
                    laneSprites[lane].setPosition(laneOpponentSprites[lane].x, laneSprites[lane].y);
                    laneSprites[lane].visible = true;
                    laneOpponentSprites[lane].visible = false;
                }
            }
            if (laneSprites[lane].x <= 3754 + finishOffsets[lane]) {
                finished = false;
            } else {
                if (laneSprites[lane].x < tileMap.width + 100) {
                    finished = false;
                }
                // placeOrder of 0 means not yet finished; placeRank starts at 1, so finished lanes
                // get places 1 to 6 in crossing order.
                if (placeOrder[lane] == 0) {
                    placeTicks[lane] = estimatedTime;
                    placeOrder[lane] = placeRank++;
                    if (lane == playerLane) {
                        hud.active = false;
                    }
                }
            }
        }

        if (finished) {
            for (int place = 0; place < 6; place++) {
                LevelPanel panel = GameUtil.animators[place];
                int index;
                // Looks up the lane that finished in this place; every lane has a place once
                // raceOver is set, so the search ends.
                for (index = 0; placeOrder[index] != place + 1; index++) {
                }
                char timeChars[] = new char[10];
                GameUtil.formatTime(timeChars, placeTicks[index], 0, false, true, true);
                if (index == playerLane) {
                    GameUtil.textBuffer = timeChars;
                }
                // The last argument is 1 when this time meets the target and 0 when it misses.
                panel.setLabel(place + 1, GameUtil.menuLabels[index == playerLane ? 65 : 66], laneOrder[index], timeChars, placeTicks[index] > goal ? 0 : 1);
            }
            bestScore = placeTicks[playerLane];
            setActive(bestScore <= goal);
        }
        if (phase == 11 && isExpired()) {
            finished = true;
        }
        maxX = 0;
        for (int j3 = 0; j3 < laneSprites.length; j3++) {
            int lead = laneSprites[j3].visible ? laneSprites[j3].x : laneOpponentSprites[j3].x;
            lead -= finishOffsets[j3];
            // Both this lane's offset and lane 1's offset are taken away before the lead is
            // compared.
            lead -= finishOffsets[1];
            maxX = Math.max(maxX, lead);
        }

        progressSprite.setPosition(maxX + 20 + (phase > 5 ? GameUtil.randomInRange(0, 2, true) : 0), progressSprite.y);
        Sprite sprite1 = laneSprites[playerLane].visible ? laneSprites[playerLane] : laneOpponentSprites[playerLane];
        scrollOffset = 20;
        if (hud.value > 15000) {
            scrollOffset = twoPlayer ? 40 : GameUtil.centerX;
        }
        // Before racing starts the camera offset comes from the mirrored lane's finish offset, not
        // from the player's speed.
        scrollOffset = phase > 5 ? scrollOffset : -finishOffsets[5 - playerLane] + 20;
        tileMap.follow(sprite1.x, tileMap.height - tileMap.viewH - 30, scrollOffset, 0, i * 3000);
    }

    public final void resetState() {
        style = 3;
        hasLogo = true;
        // The choice of table follows the twoPlayer flag, and both tables are indexed by
        // difficulty, which must be between 0 and 3.
        int targets[] = {12500, 11500, 10500, 9500};
        int altTargets[] = {12000, 11000, 10000, 9300};
        targets = twoPlayer ? targets : altTargets;
        int lapLengths[] = {100, 80, 60, 40};
        goal = targets[variant];
        lapLength = lapLengths[variant];
        playerSprite.setState(0);
        progressSprite.setState(2);
        tileMap.addSpriteAt(playerSprite, 6);
        tileMap.addSpriteAt(progressSprite, 7);
        placeRank = 1;
        // The lanes are shuffled each start, so the player's lane is only known after the search
        // below.
        GameUtil.shuffleShorts(laneOrder, 100);
        for (int i = 0; i < 6; i++) {
            if (twoPlayer) {
                laneFinishSprites[i].setState(0);
                tileMap.addSprite(laneFinishSprites[i]);
            }
            laneSprites[i] = lanePlayerSprites[laneOrder[i]];
            laneSprites[i].setState(0);
            tileMap.addSpriteAt(laneSprites[i], i);
            laneSprites[i].visible = false;
            // Finish offsets are measured from lane 0's x, so finishOffsets[0] is always 0.
            finishOffsets[i] = laneSprites[i].x - laneSprites[0].x;
            placeOrder[i] = 0;
            laneOpponentSprites[i] = playerSprites[laneOrder[i]];
            laneOpponentSprites[i].setState(0);
            tileMap.addSpriteAt(laneOpponentSprites[i], i);
            laneOpponentSprites[i].visible = true;
            if (twoPlayer) {
                placeOpponent(i);
            }
        }

        hud.reset();
        hud.active = false;
        for (int j = 0; j < racers.length; j++) {
            racers[j] = new Racer();
            racers[j].active = true;
            racers[j].startDelay += GameUtil.randomInRange(0, 4000, true);
            racers[j].threshold = hud.threshold;
        }

        positionWindow(GameUtil.centerX, GameUtil.centerY, 0, 0, 3);
        textWindow.flags = 1;
        textWindow.framed = false;
        playerLane = 0;
        for (int k = 0; k < 6; k++) {
            if (laneOrder[k] == GameUtil.recordValueB) {
                playerLane = k;
                break;
            }
        }

        // The player's slot takes the shared playerRacer, replacing the Racer that was just
        // created for that lane.
        racers[playerLane] = hud;
        estimatedTime = 0;
    }

    public final int handleInput(int i) {
        // Bit 2 swaps or retreats the player's lane; speedCap is capped at 500 only when the
        // retreat branch runs.
        if ((i & 2) != 0) {
            if (twoPlayer && laneSprites[playerLane].visible) {
                resetLane(playerLane);
            }
            if (phase >= 3 && laneOpponentSprites[playerLane].state != 5) {
                if (windowTimer > 500) {
                    windowTimer = 500;
                }
                retreatLane(playerLane);
            }
        }
        // Any of the bits in 0x38 gives one boost per input call.
        if ((i & 0x38) != 0) {
            hud.applyInput(1);
        }
        return i;
    }

    public final void loadImages() {
        stage = twoPlayer ? 4 : 0;
        text = new char[5];
        GameUtil.loadImageSlot(51, 1);
        hud = GameUtil.createOverlay();
        hud.threshold = 4000;
        tileMap = TileMap.load(81, 1);
        playerSprite = Sprite.load(86, 87);
        tileMap.setTile(88, 0);
        finishLineSprite = Sprite.load(92, -1);
        byte opponentImageData[] = GameUtil.assets.readBytes(93);
        bannerSprite = Sprite.load(94, -1);
        byte laneImageData[] = GameUtil.assets.readBytes(95);
        byte bonusImageData[][] = new byte[3][];
        for (int i = 0; i < 3; i++) {
            bonusImageData[i] = GameUtil.assets.readBytes(75 + i);
        }

        Sprite sprite = Sprite.load(96, -1);
        Sprite bonusSprites[] = new Sprite[6];
        for (int j = 0; j < 6; j++) {
            bonusSprites[j] = new Sprite();
            bonusSprites[j].copyFrom(sprite);
            bonusSprites[j].image = GameUtil.createImageFromBytes(bonusImageData[j % 3], GameUtil.dataSetB[j]);
        }

        hudSprite = Sprite.load(90, 91);
        progressSprite = new Sprite();
        progressSprite.copyFrom(playerSprite);
        placeTicks = new int[6];
        placeOrder = new int[6];
        finishOffsets = new int[6];
        opponentSpeeds = new int[6];
        laneSprites = new Sprite[6];
        laneOpponentSprites = new Sprite[6];
        playerSprites = new Sprite[6];
        lanePlayerSprites = new Sprite[6];
        laneFinishSprites = new Sprite[6];
        for (int i1 = 0; i1 < 6; i1++) {
            lanePlayerSprites[i1] = new Sprite();
            lanePlayerSprites[i1].copyFrom(bannerSprite);
            lanePlayerSprites[i1].image = GameUtil.createImageFromBytes(laneImageData, GameUtil.dataSetA[i1]);
            lanePlayerSprites[i1].minSpeed = 4000;
            // Each lane sprite and its opponent sprite share the same bonus sprite as child 0.
            lanePlayerSprites[i1].children[0] = bonusSprites[i1];

            playerSprites[i1] = new Sprite();
            playerSprites[i1].copyFrom(finishLineSprite);
            playerSprites[i1].image = GameUtil.createImageFromBytes(opponentImageData, GameUtil.dataSetA[i1]);
            playerSprites[i1].children[0] = bonusSprites[i1];

            laneFinishSprites[i1] = new Sprite();
            laneFinishSprites[i1].copyFrom(hudSprite);
        }

        racers = new Racer[6];
    }





}
