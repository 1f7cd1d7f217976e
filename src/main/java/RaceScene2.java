/**
 * Race scene with six lanes; the player's lane is the one whose shuffled sprite index matches
 * GameUtil.playerNation, and the other lanes are driven by Racer objects.
 */
final class RaceScene2 extends Scene {
    private Sprite hurdleTemplate;
    private Sprite starterSprite;
    private Sprite runnerTemplate;
    private Sprite poseTemplate;
    private Sprite progressSprite;
    private Racer[] racers;
    private int raceTime;
    private int tapTime;
    private int tapInterval = 100;
    private short laneOrder[] = {0, 1, 2, 3, 4, 5};
    private int placeRank;
    private int placeTicks[];
    private int placeOrder[];
    private int finishOffsets[];
    private int jumpSpeeds[];
    private Sprite poseSprites[];
    private Sprite runnerSprites[];
    private Sprite lanePoseSprites[];
    private Sprite laneSprites[];
    private Sprite laneHurdleSprites[];
    private int playerLane;
    private boolean hurdles;

    RaceScene2(boolean hurdles) {
        this.hurdles = hurdles;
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
     * Swaps the lane sprite for its pose sprite at the same spot and starts it in state 5 with
     * an upward speed of -10500, which updateObjects() then decelerates by speed each tick.
     */
    private void startJump(int lane) {
        Sprite runner = laneSprites[lane];
        Sprite pose = lanePoseSprites[lane];
        if (runner.visible) {
            runner.visible = false;
            pose.setPosition(runner.x, runner.y);
            pose.visible = true;
            pose.setState(5);
            jumpSpeeds[lane] = -10500;
        }
    }

    /**
     * Undoes the swap only while the pose sprite is not yet in state 5, so an airborne sprite
     * is never pulled back.
     */
    private void startRunning(int lane) {
        if (lanePoseSprites[lane].visible && lanePoseSprites[lane].state < 5) {
            laneSprites[lane].visible = true;
            lanePoseSprites[lane].visible = false;
            laneSprites[lane].setState(0);
        }
    }

    /**
     * Places the hurdle sprite at x 400 plus the lane's offset, shifting y so lane 0 lands at 121
     * and the other lanes keep their spacing from it.
     */
    private void placeHurdle(int lane) {
        int offset = laneSprites[0].y - 121;
        laneHurdleSprites[lane].setPosition(400 + finishOffsets[lane], laneSprites[lane].y - offset);
    }

    /**
     * Stages 0 to 2 run a timed countdown from elapsed; stage 2 then jumps straight to 6, and
     * every stage above 5 counts as racing.
     */
    public final void updateObjects(int delta) {
        int maxX;
        int scrollOffset;
        super.updateObjects(delta);
        hud.update(delta);
        if (phase == 0 && elapsed > 1500) {
            showFloatingWindow(GameUtil.menuLabels[30], 1500, true);
            phase++;
        }
        if (phase == 1 && elapsed > 4500) {
            GameUtil.playSound(5);
            showFloatingWindow(GameUtil.menuLabels[31], 1500, true);
            hud.active = true;
            hud.reset();
            for (int lane = 0; lane < lanePoseSprites.length; lane++) {
                lanePoseSprites[lane].setState(1);
                lanePoseSprites[lane].ticksPerFrame = GameUtil.randomInRange(0, 500, true);
            }
            countdown = 1500;
            phase++;
        }
        if (phase == 2 && elapsed > 7500) {
            showFloatingWindow(GameUtil.menuLabels[32], 5000, true);
            starterSprite.setState(1);
            GameUtil.playSound(1);
            for (int lane = 0; lane < lanePoseSprites.length; lane++) {
                lanePoseSprites[lane].setState(3);
                lanePoseSprites[lane].ticksPerFrame = GameUtil.randomInRange(0, 500, true);
            }
            phase = 6;
        }
        if (phase == 6) {
            for (int lane = 0; lane < lanePoseSprites.length; lane++) {
                if (lane == playerLane) {
                    continue;
                }
                // This random value is drawn and then dropped, but it still advances the
                // generator.
                GameUtil.randomInRange(1200, 400, true);
                startRunning(lane);
            }

        }
        if (phase > 5 && !finished) {
            raceTime += delta;
            GameUtil.formatTime(text, raceTime, 0, false, true, true);
        }
        if (hurdles) {
            // A hurdle sprite that has scrolled off the left edge is moved 350 ahead and reset to
            // state 0; near the map end it is placed again at its lane's finish position.
            for (int lane = 0; lane < laneHurdleSprites.length; lane++) {
                if (laneHurdleSprites[lane].x + laneHurdleSprites[lane].frameWidth < tileMap.offsetX) {
                    laneHurdleSprites[lane].setState(0);
                    laneHurdleSprites[lane].translate(350, 0);
                    if (laneHurdleSprites[lane].x > tileMap.width - 100) {
                        placeHurdle(lane);
                    }
                }
                if (laneHurdleSprites[lane].state != 0) {
                    continue;
                }
                // Touching an idle hurdle sprite sets it to state 1 and lowers that racer's target
                // by 20000.
                if (laneSprites[lane].x + 32 >= laneHurdleSprites[lane].x && laneSprites[lane].x <= laneHurdleSprites[lane].x) {
                    laneHurdleSprites[lane].setState(1);
                    racers[lane].setValue(racers[lane].value - 20000);
                }
            }

        }
        // tapTime builds up across frames; each full tapInterval in it gives every visible
        // opponent a 60% chance to boost, and the remainder carries over through the modulo below.
        tapTime += delta;
        for (int lane = 0; lane < laneSprites.length; lane++) {
            if (lane == playerLane || !laneSprites[lane].visible) {
                continue;
            }
            for (int remaining = tapTime; remaining >= tapInterval; remaining -= tapInterval) {
                if (GameUtil.randomInRange(0, 100, true) < 60) {
                    racers[lane].applyInput(1);
                }
            }

            racers[lane].update(delta);
            // An opponent within 42 units behind an idle hurdle sprite swaps over to its pose
            // sprite.
            if (laneSprites[lane].x < laneHurdleSprites[lane].x && laneHurdleSprites[lane].x - laneSprites[lane].x < 42 && laneHurdleSprites[lane].state == 0) {
                startJump(lane);
            }
        }

        tapTime %= tapInterval;
        // Set to true and then cleared by any lane still short of the finish or still on the map,
        // so it stays true only once every lane is past both.
        finished = true;
        for (int lane = 0; lane < laneSprites.length; lane++) {
            int movementVelocity = racers[lane].value;
            if (laneSprites[lane].visible && laneSprites[lane].x < tileMap.width + 100) {
                laneSprites[lane].move(movementVelocity * delta, 0);
            }
            laneSprites[lane].setSpeed(racers[lane].getSpeed());
            // In state 5 the pose sprite follows the accelerating vertical motion; once it
            // drops below the lane sprite the lane sprite takes over at the pose sprite's x.
            if (lanePoseSprites[lane].visible && lanePoseSprites[lane].state == 5) {
                int dy = quadraticOffset(jumpSpeeds[lane], gravity, delta);
                lanePoseSprites[lane].move(movementVelocity * delta, dy);
                jumpSpeeds[lane] += gravity * delta;
                if (lanePoseSprites[lane].y > laneSprites[lane].y) {
                    laneSprites[lane].setPosition(lanePoseSprites[lane].x, laneSprites[lane].y);
                    laneSprites[lane].visible = true;
                    lanePoseSprites[lane].visible = false;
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
                    placeTicks[lane] = raceTime;
                    placeOrder[lane] = placeRank++;
                    if (lane == playerLane) {
                        hud.active = false;
                    }
                }
            }
        }

        if (finished) {
            for (int place = 0; place < 6; place++) {
                LevelPanel panel = GameUtil.resultRows[place];
                int index;
                // Looks up the lane that finished in this place; every lane has a place once
                // finished is set, so the search ends.
                for (index = 0; placeOrder[index] != place + 1; index++) {
                }
                char timeChars[] = new char[10];
                GameUtil.formatTime(timeChars, placeTicks[index], 0, false, true, true);
                if (index == playerLane) {
                    GameUtil.textBuffer = timeChars;
                }
                // The last argument is 1 when this time meets the target and 0 when it misses.
                panel.setResultRow(place + 1, GameUtil.menuLabels[index == playerLane ? 65 : 66], laneOrder[index], timeChars, placeTicks[index] > goal ? 0 : 1);
            }
            bestScore = placeTicks[playerLane];
            finishRound(bestScore <= goal);
        }
        if (phase == 11 && isExpired()) {
            finished = true;
        }
        maxX = 0;
        for (int lane = 0; lane < laneSprites.length; lane++) {
            int lead = laneSprites[lane].visible ? laneSprites[lane].x : lanePoseSprites[lane].x;
            lead -= finishOffsets[lane];
            // Both this lane's offset and lane 1's offset are taken away before the lead is
            // compared.
            lead -= finishOffsets[1];
            maxX = Math.max(maxX, lead);
        }

        progressSprite.setPosition(maxX + 20 + (phase > 5 ? GameUtil.randomInRange(0, 2, true) : 0), progressSprite.y);
        Sprite playerSprite = laneSprites[playerLane].visible ? laneSprites[playerLane] : lanePoseSprites[playerLane];
        scrollOffset = 20;
        if (hud.value > 15000) {
            scrollOffset = hurdles ? 40 : GameUtil.centerX;
        }
        // Before racing starts the camera offset comes from the mirrored lane's finish offset, not
        // from the player's speed.
        scrollOffset = phase > 5 ? scrollOffset : -finishOffsets[5 - playerLane] + 20;
        tileMap.follow(playerSprite.x, tileMap.height - tileMap.viewH - 30, scrollOffset, 0, delta * 3000);
    }

    public final void resetState() {
        scoreFormat = 3;
        showBottomBar = true;
        // The choice of table follows the hurdles flag, and both tables are indexed by
        // difficulty, which must be between 0 and 3.
        int targets[] = {12500, 11500, 10500, 9500};
        int altTargets[] = {12000, 11000, 10000, 9300};
        targets = hurdles ? targets : altTargets;
        int tapIntervals[] = {100, 80, 60, 40};
        goal = targets[variant];
        tapInterval = tapIntervals[variant];
        starterSprite.setState(0);
        progressSprite.setState(2);
        tileMap.addSpriteAt(starterSprite, 6);
        tileMap.addSpriteAt(progressSprite, 7);
        placeRank = 1;
        // The lanes are shuffled each start, so the player's lane is only known after the search
        // below.
        GameUtil.shuffleShorts(laneOrder, 100);
        for (int i = 0; i < laneSprites.length; i++) {
            if (hurdles) {
                laneHurdleSprites[i].setState(0);
                tileMap.addSprite(laneHurdleSprites[i]);
            }
            laneSprites[i] = runnerSprites[laneOrder[i]];
            laneSprites[i].setState(0);
            tileMap.addSpriteAt(laneSprites[i], i);
            laneSprites[i].visible = false;
            // Finish offsets are measured from lane 0's x, so finishOffsets[0] is always 0.
            finishOffsets[i] = laneSprites[i].x - laneSprites[0].x;
            placeOrder[i] = 0;
            lanePoseSprites[i] = poseSprites[laneOrder[i]];
            lanePoseSprites[i].setState(0);
            tileMap.addSpriteAt(lanePoseSprites[i], i);
            lanePoseSprites[i].visible = true;
            if (hurdles) {
                placeHurdle(i);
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
        textWindow.fontIndex = 1;
        textWindow.framed = false;
        playerLane = 0;
        for (int k = 0; k < laneOrder.length; k++) {
            if (laneOrder[k] == GameUtil.playerNation) {
                playerLane = k;
                break;
            }
        }

        // The player's slot takes the shared hud, replacing the Racer that was just
        // created for that lane.
        racers[playerLane] = hud;
        raceTime = 0;
    }

    public final int handleInput(int keys) {
        // Bit 2 makes the player's lane jump or start running; windowTimer is capped at 500 only
        // when the start-running branch runs.
        if ((keys & 2) != 0) {
            if (hurdles && laneSprites[playerLane].visible) {
                startJump(playerLane);
            }
            if (phase >= 3 && lanePoseSprites[playerLane].state != 5) {
                if (windowTimer > 500) {
                    windowTimer = 500;
                }
                startRunning(playerLane);
            }
        }
        // Any of the bits in 0x38 gives one boost per input call.
        if ((keys & 0x38) != 0) {
            hud.applyInput(1);
        }
        return keys;
    }

    public final void loadImages() {
        stage = hurdles ? 4 : 0;
        text = new char[5];
        GameUtil.loadFont(51, 1);
        hud = GameUtil.createOverlay();
        hud.threshold = 4000;
        tileMap = TileMap.load(81, 1);
        starterSprite = Sprite.load(86, 87);
        tileMap.loadLayer(88, 0);
        poseTemplate = Sprite.load(92, -1);
        byte poseImageData[] = GameUtil.assets.readBytes(93);
        runnerTemplate = Sprite.load(94, -1);
        byte runnerImageData[] = GameUtil.assets.readBytes(95);
        byte partImageData[][] = new byte[3][];
        for (int i = 0; i < partImageData.length; i++) {
            partImageData[i] = GameUtil.assets.readBytes(75 + i);
        }

        Sprite sprite = Sprite.load(96, -1);
        Sprite partSprites[] = new Sprite[6];
        for (int j = 0; j < partSprites.length; j++) {
            partSprites[j] = new Sprite();
            partSprites[j].copyFrom(sprite);
            partSprites[j].image = GameUtil.createImageFromBytes(partImageData[j % 3], GameUtil.partPalettes[j]);
        }

        hurdleTemplate = Sprite.load(90, 91);
        progressSprite = new Sprite();
        progressSprite.copyFrom(starterSprite);
        placeTicks = new int[6];
        placeOrder = new int[6];
        finishOffsets = new int[6];
        jumpSpeeds = new int[6];
        laneSprites = new Sprite[6];
        lanePoseSprites = new Sprite[6];
        poseSprites = new Sprite[6];
        runnerSprites = new Sprite[6];
        laneHurdleSprites = new Sprite[6];
        for (int i = 0; i < runnerSprites.length; i++) {
            runnerSprites[i] = new Sprite();
            runnerSprites[i].copyFrom(runnerTemplate);
            runnerSprites[i].image = GameUtil.createImageFromBytes(runnerImageData, GameUtil.bodyPalettes[i]);
            runnerSprites[i].minSpeed = 4000;
            // Each lane sprite and its pose sprite share the same part sprite as child 0.
            runnerSprites[i].children[0] = partSprites[i];

            poseSprites[i] = new Sprite();
            poseSprites[i].copyFrom(poseTemplate);
            poseSprites[i].image = GameUtil.createImageFromBytes(poseImageData, GameUtil.bodyPalettes[i]);
            poseSprites[i].children[0] = partSprites[i];

            laneHurdleSprites[i] = new Sprite();
            laneHurdleSprites[i].copyFrom(hurdleTemplate);
        }

        racers = new Racer[6];
    }





}
