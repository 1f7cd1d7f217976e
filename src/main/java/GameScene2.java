/*
 * Runs an archery scene in which the player fires six arrows per round at a target drawn through a
 * tile map inside a panel, for three rounds. loadImages must run first to build the background
 * buffer, map, panel and sprites. resetState then takes per-level tuning from variant, registers
 * the sprites with the map and starts the first round. Each frame, updateObjects steps the
 * inherited phase value through an intro, aiming and a wait between rounds, while handleInput
 * moves the crosshair and sets phase 3 on fire. fireArrow lands an arrow shifted by the round's
 * wind, scores it by distance from the target centre and adds the points to bestScore, which is
 * compared with goal after round three.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene2 extends Scene {
    private LevelPanel panel;
    private Sprite crosshair;
    private Sprite[] arrows;
    private Sprite[] arrowShadows;
    private Sprite archer;
    private int shotCount;
    private Image targetImage;
    private Image backBuffer;
    private int speedLimit;
    private int windScale = 50;
    private int windDrift;
    /**
     * Wind offset that resetRound copies from the inherited fields after setOffset. fireArrow adds
     * offsetX to the aim and subtracts offsetY.
     */
    private int offsetX;
    private int offsetY;
    private int driftFactor;
    private int velX;
    private int velY;
    private int centerX;
    private int centerY;
    private int frameDelta = 0;
    private int round;
    private int windSpeed;
    private int windAngle;
    private short[] scoreTable;
    private int lastRoll;
    private Sprite hint;

    final int getBestScore() {
        // Returns the running total scaled by 17, so a total of 150 gives 2550.
        return bestScore * 17;
    }

    public final void updateObjects(int delta) {
        this.frameDelta = delta;
        // The phase checks are plain sequential ifs, so a block can handle a phase that an earlier
        // block set in the same call. Phase 3 becomes 10 and then 2 before this method returns,
        // leaving a 1500 countdown with the crosshair hidden.
        if (phase == 0) {
            countdown = 700;
            crosshair.visible = false;
            phase = 1;
        }
        if (phase == 1 && isExpired()) {
            // The round number is passed as the replacement for "#1" in menu label 71. resetRound
            // has already incremented round, so the first round passes 1.
            showFloatingWindow(GameUtil.replaceFirst(GameUtil.menuLabels[71], "#1", new StringBuffer().append("").append(round).toString()), 1500, false);
            countdown = 1500;
            phase = 8;
        }
        if (phase == 8 && isExpired()) {
            countdown = 500;
            GameUtil.playSound(5);
            phase = 2;
        }
        // This block runs on every phase-2 frame once the countdown is over, not just once. It
        // keeps the crosshair visible, sets archer state 11 if the archer is in neither 11 nor 12,
        // and shows the panel once the archer is in state 12.
        if (phase == 2 && isExpired()) {
            crosshair.visible = true;
            if (archer.state == 12) {
                panel.visible = true;
            } else if (archer.state != 11) {
                archer.setState(11);
            }
        }
        if (phase == 3) {
            countdown = 1500;
            archer.setState(13);
            crosshair.visible = false;
            // fireArrow increments shotCount, so the test below already counts this shot; with six
            // arrows, the sixth shot sends phase to 4.
            this.fireArrow();
            // Each shot goes through state 10 back to aiming until all arrows are used up. After
            // the last arrow, state 4 waits for the timer and then starts a new round or shows the
            // result after round 3.
            phase = shotCount < arrows.length ? 10 : 4;
        }
        if (phase == 10) {
            countdown = 1500;
            crosshair.visible = false;
            phase = 2;
        }
        // While the panel is active, the crosshair drifts by a random amount each frame. Velocity
        // is kept within ±speedLimit and the position within the map, and the view follows the
        // crosshair to keep it centred.
        if (panel.visible) {
            this.crosshair.move(delta * this.velX, delta * this.velY);
            this.velX += GameUtil.randomInRange(0, delta * this.driftFactor, false);
            this.velY += GameUtil.randomInRange(0, delta * this.driftFactor, false);
            this.velX = GameUtil.clamp(this.velX, -this.speedLimit, this.speedLimit);
            this.velY = GameUtil.clamp(this.velY, -this.speedLimit, this.speedLimit);
            // Clamping happens after the move, so a crosshair pushed past the map edge by drift or
            // keys is pulled back here. Its velocity is left unchanged.
            int clampedX = GameUtil.clamp(this.crosshair.x, 0, this.tileMap.width);
            int clampedY = GameUtil.clamp(this.crosshair.y, 0, this.tileMap.height);
            if (clampedX != this.crosshair.x || clampedY != this.crosshair.y) {
                this.crosshair.setPosition(clampedX, clampedY);
            }
            this.tileMap.setScroll(this.crosshair.x - (this.panel.contentWidth() >> 1), this.crosshair.y - (this.panel.contentHeight() >> 1));
        }
        if (phase == 4 && isExpired()) {
            // resetRound increments round, so 3 here means the third round has just ended. A pass
            // needs bestScore to reach goal: at level 0 that is 140 of the 180 possible from 18
            // arrows at 10 points each.
            if (round < 3) {
                this.resetRound();
            } else {
                panel.visible = false;
                showResults(bestScore, goal - 10, 20, true, 2, worldRecord, goal);
                finishRound(bestScore >= goal);
            }
        }
        this.archer.advance(delta);
    }

    /**
     * The first hidden arrow is used. If all are visible the shot is dropped, and neither score nor
     * shotCount changes.
     */
    private void fireArrow() {
        int k;
        // The empty loop leaves k at the first hidden arrow, or at arrows.length when all six are
        // visible.
        for (k = 0; k < this.arrows.length && this.arrows[k].visible; ++k) {
        }
        if (k == this.arrows.length) {
            return;
        }
        GameUtil.playSound(4);
        this.arrows[k].visible = true;
        this.arrowShadows[k].visible = true;
        // The landing point is the aim shifted by the wind offset, with y subtracted. dist is
        // measured from the target centre set in loadImages.
        int landX = this.crosshair.x + this.offsetX;
        int landY = this.crosshair.y - this.offsetY;
        int dist = GameUtil.hypotenuse(landX - this.centerX, landY - this.centerY);
        // lastRoll cycles 1..8 so that consecutive arrows show different frames. Example: 8 becomes
        // 1.
        this.lastRoll = this.lastRoll % 8 + 1;
        this.arrows[k].setState(this.lastRoll);
        this.arrowShadows[k].setState(0);
        this.arrows[k].setPosition(landX, landY);
        this.arrowShadows[k].setPosition(landX, landY);
        ++this.shotCount;
        counter = this.arrows.length - this.shotCount;
        dirty = true;
        int previousScore = bestScore;
        int pts;
        int bandEdge = 0;
        int ring = 10;
        int i = 0;
        // Ring score: 10 for the innermost band, one less for each band further out.
        while (true) {
            if (i >= this.scoreTable.length) {
                pts = 0;
                break;
            }
            // bandEdge is a running sum, so each table entry is a band's width, not its radius.
            // Example: with widths 10, 10, 10, a dist of 15 passes the first edge of 10, meets 20
            // on the second entry and scores 9. A dist beyond the last edge scores 0.
            bandEdge += this.scoreTable[i];
            if (dist <= bandEdge) {
                pts = ring;
                break;
            }
            --ring;
            ++i;
        }
        // bestScore is a running total across all rounds, not a maximum, and text receives the new
        // total formatted.
        bestScore = previousScore + pts;
        GameUtil.formatNumber(text, bestScore, 0, 0, false);
        // After sorting, the map's sprite list is rebuilt with shadows first, then arrows, then the
        // crosshair, so shadows draw underneath. map.sprites must have room for 2*arrows.length+1
        // entries.
        GameUtil.sortByDepth(this.arrows, this.arrows.length);
        GameUtil.sortByDepth(this.arrowShadows, this.arrowShadows.length);
        for (k = 0; k < this.arrowShadows.length; ++k) {
            this.tileMap.sprites[k] = this.arrowShadows[k];
        }
        for (k = 0; k < this.arrows.length; ++k) {
            this.tileMap.sprites[k + this.arrowShadows.length] = this.arrows[k];
        }
        this.tileMap.sprites[this.arrows.length + this.arrowShadows.length] = this.crosshair;
    }

    /**
     * Clears the arrows, puts the archer at its start spot, draws a new wind for the round and
     * returns phase to 0, so updateObjects replays the intro.
     */
    private void resetRound() {
        int i;
        for (i = 0; i < this.arrows.length; ++i) {
            this.arrows[i].visible = false;
            this.arrowShadows[i].visible = false;
        }
        this.shotCount = 0;
        counter = this.arrows.length - this.shotCount;
        dirty = true;
        this.archer.setState(10);
        // The archer stands 28 pixels above the screen bottom, or 14 lower on screens under 128
        // pixels tall.
        this.archer.setPosition(GameUtil.centerX, GameUtil.screenHeight - 23 - 5);
        if (GameUtil.screenHeight < 128) {
            this.archer.translate(0, 14);
        }
        // bounds is read at variant and variant + 1, so variant must be 0 to 3. Example: variant 2
        // gives lo 60 and hi 90, and randomInRange gets 60 with a span of 30.
        int[] bounds = new int[]{5, 20, 60, 90, 92};
        int lo = bounds[variant];
        int hi = bounds[variant + 1];
        hi = GameUtil.clamp(hi, 0, 100);
        this.windSpeed = GameUtil.randomInRange(lo, hi - lo, true);
        int direction = GameUtil.randomInRange(0, 7, true);
        this.windAngle = direction * 45;
        this.hint.setState(direction + 2);
        this.hint.setPosition(this.panel.screenX + 54, this.panel.screenY + 12);
        // Only characters 0 and 2 are written, as tens and units. This assumes windSpeed is at
        // most 99. Note that hint is the shared text from GameUtil.menuLabels, and this overwrites
        // it in place.
        this.panel.hint[0] = (char)(48 + this.windSpeed / 10);
        this.panel.hint[2] = (char)(48 + this.windSpeed % 10);
        // Example: windScale 50 and windSpeed 60 give windDrift 30.
        this.windDrift = this.windScale * this.windSpeed / 100;
        // setOffset writes the inherited offsetX and offsetY. fireArrow reads the copies below, so
        // they must come after this call.
        this.setOffset(this.windDrift, this.windAngle);
        this.offsetX = super.offsetX;
        this.offsetY = super.offsetY;
        this.lastRoll = GameUtil.randomInRange(1, 8, true);
        panel.visible = false;
        ++this.round;
        phase = 0;
    }

    public final void resetState() {
        scoreFormat = 2;
        showBottomBar = true;
        // All four tables are indexed by level, so level must be 0..3. Sprites are added before
        // resetRound so that fireArrow's rewrite of map.sprites has entries to replace.
        int[] levelGoal = new int[]{140, 144, 148, 150};
        int[] maxVel = new int[]{1800, 2400, 3000, 3500};
        int[] driftBase = new int[]{80, 100, 120, 140};
        goal = levelGoal[variant];
        this.speedLimit = maxVel[variant];
        this.driftFactor = driftBase[variant];
        // round starts at 0 because resetRound increments it, which makes the first round 1.
        bestScore = 0;
        this.round = 0;
        for (int i = 0; i < this.arrows.length; ++i) {
            this.tileMap.addSprite(this.arrows[i]);
            this.tileMap.addSprite(this.arrowShadows[i]);
        }
        this.tileMap.addSprite(this.crosshair);
        this.resetRound();
    }

    public final void loadImages() {
        int i;
        stage = 7;
        text = new char[4];
        Image img = GameUtil.assets.readImage(129);
        backBuffer = Image.createImage(Math.min(240, GameUtil.screenWidth), Math.min(img.getHeight(), GameUtil.screenHeight - 23));
        Graphics g = backBuffer.getGraphics();
        // The tiled strip starts at buffer height minus image height and is image height tall, so
        // its bottom meets the buffer's bottom. An image taller than the buffer loses its top.
        GameUtil.drawTiledImage(g, img, 0, backBuffer.getHeight() - img.getHeight(), backBuffer.getWidth(), backBuffer.getHeight() - (backBuffer.getHeight() - img.getHeight()));
        GameUtil.collectGarbage();
        // Anchor 33 is HCENTER | BOTTOM, so image 128 is centred with its bottom 9 pixels above
        // the buffer's bottom.
        g.drawImage(GameUtil.assets.readImage(128), backBuffer.getWidth() / 2, backBuffer.getHeight() - 9, 33);
        GameUtil.collectGarbage();
        this.tileMap = TileMap.load(130, 1);
        targetImage = GameUtil.assets.readImage(135);
        this.tileMap.addLayer(targetImage, new short[][]{{0, 0, (short)targetImage.getWidth(), (short)targetImage.getHeight()}}, 0);
        panel = GameUtil.createPanel();
        this.panel.setSize(180, 190);
        this.panel.setAnchor(17);
        this.panel.setPosition(GameUtil.centerX, 8);
        this.panel.capHeight = 19;
        this.panel.hint = GameUtil.menuLabels[11];
        this.tileMap.setViewport(this.panel.screenX, this.panel.screenY, this.panel.width, this.panel.height);
        this.crosshair = Sprite.load(136, 137);
        this.crosshair.setState(0);
        this.crosshair.setPosition(GameUtil.centerX, GameUtil.centerY);
        Sprite template = Sprite.load(138, 139);
        template.width = 0;
        this.arrows = new Sprite[6];
        this.arrowShadows = new Sprite[6];
        for (i = 0; i < this.arrows.length; ++i) {
            this.arrows[i] = new Sprite();
            this.arrowShadows[i] = new Sprite();
            this.arrows[i].copyFrom(template);
            this.arrowShadows[i].copyFrom(template);
        }
        // tiles[0][2] and tiles[0][3] give the target layer's position. Adding half the image size
        // yields the centre that fireArrow measures distance from.
        this.centerX = this.tileMap.tiles[0][2] + (targetImage.getWidth() >> 1);
        this.centerY = this.tileMap.tiles[0][3] + (targetImage.getHeight() >> 1);
        targetImage.getWidth();
        // scoreTable shares the map's value array, so the ring widths come from map data.
        this.scoreTable = this.tileMap.values[0];
        this.archer = new Sprite();
        this.archer.copyFrom(this.crosshair);
        this.hint = new Sprite();
        this.hint.copyFrom(this.crosshair);
        this.hint.width = 0;
        this.icon = this.archer.image;
        this.frames = this.archer.parts[0];
        this.positionWindow(GameUtil.centerX, (GameUtil.screenHeight - 23) / 2, 170, 74, 3);
    }

    public final void paint(Graphics g) {
        // Anchor 17 is HCENTER | TOP; the top is placed so the buffer's bottom lands 23 pixels
        // above the screen bottom.
        g.drawImage(backBuffer, GameUtil.centerX, GameUtil.screenHeight - 23 - backBuffer.getHeight(), 17);
        int x = this.panel.screenX + this.panel.regions[0][3];
        int y = this.panel.contentTop();
        int w = this.panel.contentWidth();
        int h = this.panel.contentHeight();
        // The viewport is recomputed every frame from the panel's content area, replacing the
        // whole-panel viewport set in loadImages.
        this.tileMap.setViewport(x, y, w, h);
        if (this.panel.visible) {
            this.panel.paint(g);
            GameUtil.setClipToScreen(g);
            this.hint.draw(g);
            this.tileMap.paint(g);
        }
        this.archer.drawFrame(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight - 23, 0, 0, false);
        this.drawText(g);
    }

    /**
     * Moves are only allowed while aiming in state 2. Fire goes to state 3 only once the crosshair
     * is visible. In other states every key is passed through unchanged.
     */
    public final int handleInput(int keys) {
        int passedKeys = 0;
        // Key movement uses the same delta scaling as the drift velocity, so 5000 per unit exceeds
        // every level's speedLimit, which ranges from 1800 to 3500.
        int move = 5000 * this.frameDelta;
        if (phase == 2) {
            if ((keys & 8) != 0) {
                this.crosshair.move(-move, 0);
            }
            if ((keys & 0x10) != 0) {
                this.crosshair.move(move, 0);
            }
            if ((keys & 2) != 0) {
                this.crosshair.move(0, -move);
            }
            if ((keys & 4) != 0) {
                this.crosshair.move(0, move);
            }
            if ((keys & 0x20) != 0) {
                if (this.crosshair.visible) {
                    phase = 3;
                }
                // The fire bit is returned even when the crosshair is hidden and no shot starts.
                // Movement bits are consumed and not returned.
                passedKeys = 32;
            }
        } else {
            passedKeys = keys;
        }
        return passedKeys;
    }
}
