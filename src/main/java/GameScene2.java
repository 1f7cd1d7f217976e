import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene2 extends Scene {
    private LevelPanel panel;
    private Sprite shooter;
    private Sprite[] balls;
    private Sprite[] ballShadows;
    private Sprite aim;
    private int shotCount;
    private Image bgImage;
    private Image backBuffer;
    private int speedLimit;
    private int powerScale = 50;
    private int power;
    private int offsetX;
    private int offsetY;
    private int dragFactor;
    private int velX;
    private int velY;
    private int centerX;
    private int centerY;
    private int frameDelta = 0;
    private int round;
    private int angle;
    private int angleOffset;
    private short[] scoreTable;
    private int lastRoll;
    private Sprite hint;

    /**
     * Example: a score of 150 becomes 2550.
     */
    final int scaledScore() {
        return score * 17;
    }

    public final void update(int delta) {
        this.frameDelta = delta;
        if (state == 0) {
            timer = 700;
            shooter.visible = false;
            state = 1;
        }
        if (state == 1 && timerExpired()) {
            String[] args = new String[]{""};
            args[0] = new StringBuffer().append(args[0]).append(round).toString();
            showMessage(Engine.replace(Engine.texts[71], "#1", args[0]), 1500, false);
            timer = 1500;
            state = 8;
        }
        if (state == 8 && timerExpired()) {
            timer = 500;
            Engine.playSound(5);
            state = 2;
        }
        if (state == 2 && timerExpired()) {
            shooter.visible = true;
            if (aim.state == 12) {
                panel.active = true;
            } else if (aim.state != 11) {
                aim.setState(11);
            }
        }
        if (state == 3) {
            timer = 1500;
            aim.setState(13);
            shooter.visible = false;
            this.fireBall();
            // Each shot goes through state 10 back to aiming until all balls are used up. After
            // the last ball, state 4 waits for the timer and then starts a new round or shows the
            // result after round 3.
            state = shotCount < balls.length ? 10 : 4;
        }
        if (state == 10) {
            timer = 1500;
            shooter.visible = false;
            state = 2;
        }
        // While the panel is active, the shooter drifts by a random amount each frame. Velocity is
        // kept within ±speedLimit and the position within the map, and the view follows the
        // shooter to keep it centred.
        if (panel.active) {
            this.shooter.move(delta * this.velX, delta * this.velY);
            this.velX += Engine.random(0, delta * this.dragFactor, false);
            this.velY += Engine.random(0, delta * this.dragFactor, false);
            this.velX = Engine.clamp(this.velX, -this.speedLimit, this.speedLimit);
            this.velY = Engine.clamp(this.velY, -this.speedLimit, this.speedLimit);
            int clampedX = Engine.clamp(this.shooter.x, 0, this.map.mapWidth);
            int clampedY = Engine.clamp(this.shooter.y, 0, this.map.mapHeight);
            if (clampedX != this.shooter.x || clampedY != this.shooter.y) {
                this.shooter.setPosition(clampedX, clampedY);
            }
            this.map.scrollTo(this.shooter.x - (this.panel.innerWidth() >> 1), this.shooter.y - (this.panel.innerHeight() >> 1));
        }
        if (state == 4 && timerExpired()) {
            if (round < 3) {
                this.resetRound();
            } else {
                panel.active = false;
                showResult(score, goal - 10, 20, true, 2, baseY, goal);
                finish(score >= goal);
            }
        }
        this.aim.advance(delta);
    }

    /**
     * The first hidden ball is used. If all are visible the shot is dropped, and neither score nor
     * shotCount changes.
     */
    private void fireBall() {
        int k;
        for (k = 0; k < this.balls.length && this.balls[k].visible; ++k) {
        }
        if (k == this.balls.length) {
            return;
        }
        Engine.playSound(4);
        this.balls[k].visible = true;
        this.ballShadows[k].visible = true;
        int selX = this.shooter.x + this.offsetX;
        int selY = this.shooter.y - this.offsetY;
        int dist = Engine.distance(selX - this.centerX, selY - this.centerY);
        // lastRoll cycles 1..8 so that consecutive balls show different frames. Example: 8 becomes
        // 1.
        this.lastRoll = this.lastRoll % 8 + 1;
        this.balls[k].setState(this.lastRoll);
        this.ballShadows[k].setState(0);
        this.balls[k].setPosition(selX, selY);
        this.ballShadows[k].setPosition(selX, selY);
        ++this.shotCount;
        shotsLeft = 6 - this.shotCount;
        dirty = true;
        int previousScore = score;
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
            bandEdge += this.scoreTable[i];
            if (dist <= bandEdge) {
                pts = ring;
                break;
            }
            --ring;
            ++i;
        }
        score = previousScore + pts;
        Engine.formatNumber(scoreDigits, score, 0, 0, false);
        // After sorting, the map's sprite list is rebuilt with shadows first, then balls, then the
        // shooter, so shadows draw underneath. map.sprites must have room for 2*balls.length+1
        // entries.
        Engine.sortSprites(this.balls, this.balls.length);
        Engine.sortSprites(this.ballShadows, this.ballShadows.length);
        for (k = 0; k < this.ballShadows.length; ++k) {
            this.map.sprites[k] = this.ballShadows[k];
        }
        for (k = 0; k < this.balls.length; ++k) {
            this.map.sprites[k + this.ballShadows.length] = this.balls[k];
        }
        this.map.sprites[this.balls.length + this.ballShadows.length] = this.shooter;
    }

    private void resetRound() {
        int i;
        for (i = 0; i < this.balls.length; ++i) {
            this.balls[i].visible = false;
            this.ballShadows[i].visible = false;
        }
        this.shotCount = 0;
        shotsLeft = 6 - this.shotCount;
        dirty = true;
        this.aim.setState(10);
        this.aim.setPosition(Engine.midX, Engine.height - 23 - 5);
        if (Engine.height < 128) {
            this.aim.translate(0, 14);
        }
        // level indexes a band [bounds[level], bounds[level+1]), so level has to stay within 0..3.
        // Example: level 1 picks a value from 20 upward, within 40 of it.
        int[] bounds = new int[]{5, 20, 60, 90, 92};
        int lo = bounds[level];
        int hi = bounds[level + 1];
        hi = Engine.clamp(hi, 0, 100);
        int d = Engine.random(lo, hi - lo, true);
        this.angle = d;
        int sub = Engine.random(0, 7, true);
        this.angleOffset = sub * 45;
        this.hint.setState(sub + 2);
        this.hint.setPosition(this.panel.x + 54, this.panel.y + 12);
        char[] ch = this.panel.label;
        // Only characters 0 and 2 are written, as tens and units. This assumes angle is at most
        // 99. Note that label is the shared text from Engine.texts, and this overwrites it in
        // place.
        ch[0] = (char)(48 + this.angle / 10);
        ch[2] = (char)(48 + this.angle % 10);
        // Example: powerScale 50 and angle 60 give power 30.
        this.power = this.powerScale * this.angle / 100;
        this.computeLaunch(this.power, this.angleOffset);
        this.offsetX = this.launchX;
        this.offsetY = this.launchY;
        this.lastRoll = Engine.random(1, 8, true);
        panel.active = false;
        ++this.round;
        state = 0;
    }

    public final void startGame() {
        inputMode = 2;
        opaque = true;
        // All four tables are indexed by level, so level must be 0..3. Sprites are added before
        // resetRound so that fireBall's rewrite of map.sprites has entries to replace.
        int[] levelGoal = new int[]{140, 144, 148, 150};
        int[] maxVel = new int[]{1800, 2400, 3000, 3500};
        int[] dragBase = new int[]{80, 100, 120, 140};
        goal = levelGoal[level];
        this.speedLimit = maxVel[level];
        this.dragFactor = dragBase[level];
        score = 0;
        this.round = 0;
        for (int i = 0; i < this.balls.length; ++i) {
            this.map.addSprite(this.balls[i]);
            this.map.addSprite(this.ballShadows[i]);
        }
        this.map.addSprite(this.shooter);
        this.resetRound();
    }

    public final void initScene() {
        int i;
        frameStep = 7;
        scoreDigits = new char[4];
        Image img = Engine.resources.getImage(129);
        // The back buffer is at most 240 px wide and is sized to leave room for the 23 px bottom
        // bar.
        backBuffer = Image.createImage(Math.min(240, Engine.width), Math.min(img.getHeight(), Engine.height - 23));
        Graphics g = backBuffer.getGraphics();
        Engine.fillImage(g, img, 0, backBuffer.getHeight() - img.getHeight(), backBuffer.getWidth(), backBuffer.getHeight() - (backBuffer.getHeight() - img.getHeight()));
        Engine.collectGarbage();
        Image digitsImg = Engine.resources.getImage(128);
        g.drawImage(digitsImg, backBuffer.getWidth() / 2, backBuffer.getHeight() - 9, 33);
        Engine.collectGarbage();
        this.map = TileMap.load(130, 1);
        bgImage = Engine.resources.getImage(135);
        this.map.addTiles(bgImage, new short[][]{{0, 0, (short)bgImage.getWidth(), (short)bgImage.getHeight()}}, 0);
        panel = Engine.createPanel();
        this.panel.setSize(180, 190);
        this.panel.setAnchor(17);
        this.panel.setPosition(Engine.midX, 8);
        this.panel.style = 19;
        this.panel.label = Engine.texts[11];
        this.map.setViewport(this.panel.x, this.panel.y, this.panel.width, this.panel.height);
        this.shooter = Sprite.load(136, 137);
        this.shooter.setState(0);
        this.shooter.setPosition(Engine.midX, Engine.midY);
        Sprite group = Sprite.load(138, 139);
        group.width = 0;
        this.balls = new Sprite[6];
        this.ballShadows = new Sprite[6];
        for (i = 0; i < this.balls.length; ++i) {
            this.balls[i] = new Sprite();
            this.ballShadows[i] = new Sprite();
            this.balls[i].copyFrom(group);
            this.ballShadows[i].copyFrom(group);
        }
        this.centerX = this.map.areas[0][2] + (bgImage.getWidth() >> 1);
        this.centerY = this.map.areas[0][3] + (bgImage.getWidth() >> 1);
        bgImage.getWidth();
        this.scoreTable = this.map.values[0];
        this.aim = new Sprite();
        this.aim.copyFrom(this.shooter);
        this.hint = new Sprite();
        this.hint.copyFrom(this.shooter);
        this.hint.width = 0;
        this.cursorImage = this.aim.image;
        this.cursorPart = this.aim.parts[0];
        this.setupDialog(Engine.midX, (Engine.height - 23) / 2, 170, 74, 3);
    }

    public final void paint(Graphics g) {
        g.drawImage(backBuffer, Engine.midX, Engine.height - 23 - backBuffer.getHeight(), 17);
        int x = this.panel.x + this.panel.rects[0][3];
        int y = this.panel.innerY();
        int w = this.panel.innerWidth();
        int h = this.panel.innerHeight();
        this.map.setViewport(x, y, w, h);
        if (this.panel.active) {
            this.panel.paint(g);
            Engine.paintEffects(g);
            this.hint.draw(g);
            this.map.paint(g);
        }
        this.aim.drawFrame(g, 0, 0, Engine.width, Engine.height - 23, 0, 0, false);
        this.paintOverlay(g);
    }

    /**
     * Moves are only allowed while aiming in state 2. Fire goes to state 3 only once the shooter
     * is visible. In other states every key is passed through unchanged.
     */
    public final int handleKeys(int k) {
        int shootBall = 0;
        int move = 5000 * this.frameDelta;
        if (state == 2) {
            if ((k & 8) != 0) {
                this.shooter.move(-move, 0);
            }
            if ((k & 0x10) != 0) {
                this.shooter.move(move, 0);
            }
            if ((k & 2) != 0) {
                this.shooter.move(0, -move);
            }
            if ((k & 4) != 0) {
                this.shooter.move(0, move);
            }
            if ((k & 0x20) != 0) {
                if (this.shooter.visible) {
                    state = 3;
                }
                shootBall = 32;
            }
        } else {
            shootBall = k;
        }
        return shootBall;
    }
}
