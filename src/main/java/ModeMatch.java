/**
 * Runs a three-attempt launch event. After a 1500 ms pause the player runs six pixels per
 * animation step, key 32 feeds the hud, and key 16 releases once hud.value passes its threshold.
 * The shot then flies under gravity until it lands. phase sets the order: 0 to 3 for a normal
 * attempt, 10 and 11 for running past the line, and 12 to show the outcome, then start the next
 * attempt or end the round. countdown, which playRound lowers every frame, times each pause.
 */
final class ModeMatch extends Scene {
    private Sprite player;
    private Sprite shot;
    private Sprite target;
    private LevelPanel resultBox;
    private short[] gaps;
    private int distance;
    private int steps;
    private int attempts;

    public final int handleInput(int keys) {
        // Release is checked first and turns the hud off, so a key 32 press in the same frame no
        // longer feeds it.
        if (this.hud.active && (keys & 16) != 0 && this.hud.value > this.hud.threshold) {
            this.player.setState(2);
            this.hud.active = false;
        }

        if (this.hud.active && (keys & 32) != 0) {
            this.hud.applyInput(1);
        }

        return keys;
    }

    public final void updateObjects(int delta) {
        if (this.phase == 0) {
            this.hud.active = false;
            this.countdown = 1500;
            ++this.phase;
        }

        if (this.phase == 1 && this.isExpired()) {
            if (this.player.state == 0) {
                GameUtil.playSound(5);
                this.player.state = 1;
                this.hud.active = true;
            }

            // Running past x 144, with the current frame's gap added, ends the attempt through
            // phases 10 and 11, which show label 33 instead of a distance.
            if (this.player.x + this.gaps[this.player.frame] > 144) {
                this.phase = 10;
            }

            // frameChanged is cleared here, so each pass through animation frame 2 moves the
            // player only once.
            if (this.player.state == 1 && this.player.frameIndex == 2 && this.player.frameChanged) {
                this.player.translate(6, 0);
                ++this.steps;
                this.player.frameChanged = false;
            }
        }

        if (this.phase < 10) {
            super.updateObjects(delta);
            this.hud.update(delta);
        }

        if (this.phase == 2) {
            this.countdown = 1500;
            ++this.phase;
        }

        if (this.phase == 3 && this.isExpired()) {
            char[] digits = new char[10];
            // The distance counts 40 pixels as 100, so a 200 pixel gap gives 500.
            this.distance = (this.shot.x - this.player.x) * 100
                    / 40;

            GameUtil.formatNumber(digits, this.distance, 0, 0, true);
            this.resultBox.fontIndex = 2;
            this.resultBox.label = digits;
            System.out.println("elapseTime");
            this.resultBox.visible = true;
            this.countdown = 1500;
            this.phase = 12;
            if (this.distance > this.bestScore) {
                this.bestScore = this.distance;
            }
        }

        if (this.phase == 10) {
            this.hud.active = false;
            ++this.phase;
            this.countdown = 1500;
        }

        if (this.phase == 11 && this.isExpired()) {
            this.resultBox.fontIndex = 1;
            this.resultBox.label = GameUtil.menuLabels[33];
            this.resultBox.visible = true;
            ++this.phase;
            this.countdown = 1500;
        }

        if (this.phase == 12 && this.isExpired()) {
            // resetState's startAttempt already makes attempts 1, so this allows exactly three
            // attempts.
            if (this.attempts < 3) {
                this.startAttempt();
            } else {
                // The rivals score goal - 200 plus randomInRange(0, 400), capped at the world
                // record. The round is won when the best distance reaches the goal.
                this.showResults(this.bestScore, this.goal - 200, 400, true, 1, this.worldRecord, this.goal);
                this.finishRound(this.bestScore >= this.goal);
            }
        }

        if (this.phase < 10 && this.shot.visible && this.shot.state == 0) {
            // offsetX shrinks by speed each millisecond, bending the flight down. Landing snaps
            // the shot to the player's height.
            this.shot.move(this.offsetY * delta, -this.offsetX * delta);
            this.offsetX -= this.gravity * delta;
            if (this.shot.y >= this.player.y) {
                this.shot.setPosition(this.shot.x, this.player.y);
                this.shot.setState(1);
                GameUtil.playSound(4);
                this.phase = 2;
            }

            if (this.target != null) {
                this.target.setState(0);
                // Both tests run on each frame. With the target at 300, a shot at 290 gives state
                // 1, and a shot at 330 passes both tests and ends in state 2.
                if (this.target.x - this.shot.x < 25) {
                    this.target.setState(1);
                }

                if (this.shot.x - this.target.x > 25) {
                    this.target.setState(2);
                }
            }
        }

        if (this.player.state == 3 && !this.shot.visible) {
            // Launch waits until the player sprite reaches state 3. The shot starts 65 pixels
            // ahead of the player and 60 above.
            this.shot.setPosition(this.player.x + 65, this.player.y - 60);
            this.shot.visible = true;
            // The launch speed is twice the hud value, and 40 is the angle.
            this.setOffset(this.hud.value << 1, 40);
        }

        // The camera follows the shot while it is in flight, otherwise the player.
        Sprite focus = this.player;
        if (this.shot.visible) {
            focus = this.shot;
        }

        this.tileMap.panTo(focus.x - GameUtil.centerX, focus.y
                - GameUtil.centerY);
        this.tileMap.updateScroll(delta * 40000);
    }

    /**
     * Snaps the scroll to the player with setScroll rather than panning, and returns to phase 0
     * for the 1500 ms pause.
     */
    private void startAttempt() {
        ++this.attempts;
        this.player.setState(0);
        this.tileMap.placeSprite(this.player, 0);
        this.target.setState(0);
        this.target.width = this.target.frameWidth;
        this.shot.visible = false;
        this.shot.setState(0);
        this.hud.reset();
        this.dirty = true;
        this.resultBox.visible = false;
        this.tileMap.setScroll(this.player.x - GameUtil.centerX, this.player.y - GameUtil.centerY);
        this.phase = 0;
        this.distance = 0;
        this.steps = 0;
    }

    public final void resetState() {
        this.scoreFormat = 1;
        this.showBottomBar = true;
        // Variants 0 to 3 give goals 1200 to 2000. Any other variant throws, and playRound then
        // returns -1.
        this.goal = (new int[]{1200, 1500, 1800, 2000})[this.variant];
        this.attempts = 0;
        // Sprites must be added here, because playRound copies the lists into arrays right after
        // resetState.
        this.tileMap.addSprite(this.player);
        // The target goes in at position 1, between the player and the shot.
        this.tileMap.addSpriteAt(this.target, 1);
        this.tileMap.addSprite(this.shot);
        this.hud.position = 0;
        this.hud.velocity = 0;
        this.hud.period = 1000;
        this.gravity = 70;
        this.resultBox.setPosition(GameUtil.centerX, GameUtil.centerY);
        this.resultBox.framed = false;
        this.tileMap.addWidget(this.resultBox);
        this.startAttempt();
    }

    public final void loadImages() {
        // Stage 6 picks this event's intro labels and its world record in playRound.
        this.stage = 6;
        GameUtil.loadFont(51, 1);
        this.tileMap = TileMap.load(113, 1);
        this.gaps = GameUtil.assets.readShortArray(1);
        this.tileMap.loadLayer(119, 0);
        this.target = Sprite.load(121, 122);
        int nation = GameUtil.playerNation;
        // The part's image id cycles through three values with the nation, and both sprites take
        // the nation's palettes.
        Sprite part = Sprite.loadWithPalette(125, 69 + nation % 3, GameUtil.partPalettes[nation]);
        this.player = Sprite.loadWithPalette(123, 124, GameUtil.bodyPalettes[nation]);
        // The part is child 0 of the player, so it moves and draws with the player sprite.
        this.player.children[0] = part;
        this.shot = Sprite.load(126, 127);
        this.hud = GameUtil.createOverlay();
        this.resultBox = GameUtil.createPanel();
        this.tileMap.setParallax(1, 2);
    }
}
