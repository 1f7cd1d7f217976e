/*
 * Holds the shared round loop and helpers for every game screen. playRound builds the text panels,
 * calls loadImages while tileMap is still null, and calls resetState on each round. It then
 * freezes the added sprites and widgets into arrays, shows an intro, and loops over input,
 * handleInput, countdown and updateObjects until finishRound sets finished. Subclasses keep their
 * working state in shared fields such as phase, countdown, offsetX, offsetY, gravity and hud. When
 * menuEnabled is set, keys 64 or 128 open a pause menu built on runMenu, and showResults fills the
 * result rows with the player's score among five random rivals.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Scene {
    TileMap tileMap;
    boolean finished;
    boolean won;
    int stage;
    /**
     * Each subclass uses phase as its state counter, and playRound sets it to 0 before resetState.
     */
    int phase;
    int frameTime;
    int gravity = 50;
    /**
     * playRound lowers countdown by frameTime before each updateObjects call, and isExpired is
     * true once it is zero or less.
     */
    int countdown;
    int elapsed;
    int offsetX;
    int offsetY;
    int variant;
    KeyCanvas input;
    boolean dirty = true;
    boolean showLives = true;
    boolean menuEnabled = true;
    LevelPanel textWindow;
    int windowTimer;
    LevelPanel titleBox;
    LevelPanel bodyBox;
    LevelPanel footerBox;
    char[] text;
    int bestScore;
    int goal;
    int scoreFormat;
    Racer hud;
    Image icon;
    short[] frames;
    int counter = 0;
    boolean refresh = true;
    char[] recordText;
    char[] goalText;
    boolean showBottomBar;
    /**
     * state is 0 on the intro screen, 1 while playing and 2 on the outro screen.
     */
    int state;
    int result;
    int worldRecord;
    private int selected;
    int menuOpen = 0;
    char[] menuTitle;
    public char[] menuItems;
    /**
     * labels[0] holds the sound toggle text that runMainMenu picks.
     */
    char[][] labels;
    int menuX;
    int menuY;
    int cursorIndex;
    int itemCount;
    int menuWidth;
    int menuHeight;
    LevelPanel menuBox;
    boolean showBackground = false;
    char[] recordIcon = {'w'};
    char[] goalIcon = {'q'};
    char[] recordsBrokenText = GameUtil.intToChars(GameUtil.recordsBroken);
    private int textX = GameUtil.centerX;
    private int textAlign = 33;

    /**
     * The window stays visible while windowTimer, lowered by frameTime in playRound, is above
     * zero. With autoSize the width is the text width plus 30 and the height is 30, and the stored
     * position is applied again after resizing.
     */
    final void showFloatingWindow(char[] message, int duration, boolean autoSize) {
        GameCanvas2.gameActive = false;
        this.windowTimer = duration;
        this.textWindow.label = message;
        System.out.println("ventanaFlotante");
        if (autoSize) {
            int width = GameUtil.measureText(this.textWindow.label, 0, 0, this.textWindow.label.length, 0, 0)
                    + 30;
            this.textWindow.setSize(width, 30);
            this.textWindow.setPosition(this.textWindow.positionX, this.textWindow.positionY);
        }

    }

    final void positionWindow(int x, int y, int width, int height, int anchor) {
        this.textWindow.setSize(width, height);
        this.textWindow.setAnchor(3);
        this.textWindow.setPosition(x, y);
    }

    /**
     * result 0 makes playRound show the outro when stage is not negative. finished is read at the
     * top of the next loop pass, so the current frame completes first.
     */
    final void finishRound(boolean won) {
        this.won = won;
        this.finished = true;
        this.result = 0;
    }

    /**
     * offsetX takes the sine part and offsetY the cosine part. ModeMatch uses offsetY as the
     * horizontal speed and offsetX as the upward speed.
     */
    final void setOffset(int magnitude, int angle) {
        this.offsetX = (int) GameUtil.scaleBySine((long) magnitude, angle);
        this.offsetY = (int) GameUtil.scaleByCosine((long) magnitude, angle);
    }

    static int quadraticOffset(int velocity, int acceleration, int t) {
        // The shift applies to the whole sum, because + binds tighter than >>. Both terms are
        // halved: velocity 4, acceleration 2, t 3 gives (12 + 18) >> 1 = 15.
        return velocity * t + acceleration * t * t >> 1;
    }

    final boolean isExpired() {
        if (this.countdown <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Mode 0 returns null, modes 1 and 2 format a number, and modes 3 to 5 format a time with
     * different flags. Any other mode returns buf unchanged. playRound picks the mode from
     * scoreFormat.
     */
    static char[] formatValue(int value, char[] buf, int mode) {
        if (mode == 0) {
            buf = null;
        }
        if (mode == 1) {
            GameUtil.formatNumber(buf, value, 0, 0, true);
        }
        if (mode == 2) {
            GameUtil.formatNumber(buf, value, 0, 0, false);
        }
        if (mode == 3) {
            GameUtil.formatTime(buf, value, 0, false, true, true);
        }
        if (mode == 4) {
            GameUtil.formatTime(buf, value, 0, true, true, true);
        }
        if (mode == 5) {
            GameUtil.formatTime(buf, value, 0, true, true, false);
        }
        if (mode == 6) {
            int pos;
            GameUtil.formatNumber(buf, value, 0, 0, true);

            // keep a single digit after the decimal point
            for (pos = 0; pos < buf.length; ++pos) {
                if (buf[pos] == '.') {
                    // For "12.34" the '.' sits at 2, so index 4 becomes 0 and the text ends at
                    // "12.3".
                    buf[pos + 2] = 0;
                    break;
                }
            }
        }

        return buf;
    }

    final void showResults(int start, int step, int spread, boolean ascending, int format, int limit,
            int threshold) {
        // values[0] is the player's score. The other five are rivals, each step plus
        // randomInRange(0, spread), clamped to 0..limit only when limit is positive.
        int[] values = new int[6];
        values[0] = start;

        int index;
        for (index = 1; index < values.length; ++index) {
            values[index] = step + GameUtil.randomInRange(0, spread, false);
            if (limit > 0) {
                values[index] = GameUtil.clamp(values[index], 0, limit);
            }
        }

        GameUtil.bubbleSortInts(values, ascending);
        index = GameUtil.indexOfInt(values, start);
        int playerId = GameUtil.playerNation;

        // The display ids are shuffled, but the player's id (playerNation) must end up on the
        // player's row. The loop below swaps it there.
        short[] indices = new short[]{0, 1, 2, 3, 4, 5};
        GameUtil.shuffleShorts(indices, indices.length);

        // move the player's entry to the slot of the player's value
        for (int i = 0; i < indices.length; ++i) {
            // If playerNation is outside 0 to 5, no entry matches and the shuffled order stays as
            // it is.
            if (indices[i] == playerId) {
                short swapped = indices[index];
                indices[index] = (short) playerId;
                indices[i] = swapped;
            }
        }

        for (int i = 0; i < values.length; ++i) {
            char[] formatted = formatValue(values[i], new char[10], format);
            int passed;
            if (ascending) {
                // With ascending set, a row passes at or above threshold; otherwise it passes at
                // or below it.
                passed = values[i] >= threshold ? 1 : 0;
            } else {
                passed = values[i] <= threshold ? 1 : 0;
            }

            // Rows are numbered from 1. The player's row uses label 65 and the others label 66,
            // and the player's formatted value is kept in GameUtil.textBuffer.
            GameUtil.resultRows[i].setResultRow(i + 1, GameUtil.menuLabels[index == i ? 65 : 66], indices[i], formatted, passed != 0 ? 1 : 0);
            if (i == index) {
                GameUtil.textBuffer = formatted;
            }
        }

    }

    /**
     * Runs one round and returns result. It is -1 if the loop exits on an exception, 0 when
     * finishRound ended it, and the menu's choice when the menu quit it.
     */
    public final int playRound() {
        this.result = -1;
        this.titleBox = GameUtil.createPanel();
        this.bodyBox = GameUtil.createPanel();
        this.footerBox = GameUtil.createPanel();
        this.textWindow = GameUtil.createPanel();
        // The title box sits at the top bar, the body box at the bottom bar, and the taller footer
        // box in the middle.
        this.titleBox.setSize(211, 42);
        this.titleBox.setPosition(GameUtil.centerX, GameUtil.barHeight);
        this.bodyBox.setSize(211, 42);
        this.bodyBox.setPosition(GameUtil.centerX, GameUtil.bottomBarTop);
        this.footerBox.setSize(211, 168);
        this.footerBox.setPosition(GameUtil.centerX, GameUtil.centerY);
        char[][] upRow = new char[2][];
        upRow[0] = this.recordIcon;
        // recordText and goalText are 10-char buffers that formatValue fills after resetState has
        // run.
        this.recordText = new char[10];
        upRow[1] = this.recordText;
        char[][] backRow = new char[2][];
        backRow[0] = this.goalIcon;
        this.goalText = new char[10];
        backRow[1] = this.goalText;
        this.labels = new char[5][];

        try {
            round: {
                // tileMap stays set across rounds, so loadImages runs only on the first round. A
                // subclass that creates no map gets an empty one.
                if (this.tileMap == null) {
                    this.loadImages();
                    if (this.tileMap == null) {
                        this.tileMap = new TileMap();
                    }
                }

                // Fresh lists each round let resetState add sprites and widgets from empty. The
                // arrays stay null until they are copied below.
                this.tileMap.spriteList = new Vector();
                this.tileMap.sprites = null;
                this.tileMap.widgetList = new Vector();
                this.tileMap.widgets = null;
                this.phase = 0;
                if (this.tileMap != null) {
                    this.tileMap.setScroll(0, 0);
                }

                // resetState must set goal and scoreFormat here, because both are formatted a few
                // lines later.
                this.resetState();
                if (this.showBottomBar) {
                    this.tileMap.setViewport(0, 0, GameUtil.screenWidth, GameUtil.screenHeight - 23);
                }

                this.finished = false;
                // Only sprites and widgets added by this point reach the arrays that updateObjects
                // walks.
                this.tileMap.sprites = new Sprite[this.tileMap.spriteList.size()];
                this.tileMap.spriteList.copyInto(this.tileMap.sprites);
                this.tileMap.widgets = new Widget[this.tileMap.widgetList.size()];
                this.tileMap.widgetList.copyInto(this.tileMap.widgets);
                this.worldRecord = GameUtil.getWorldRecord(this.stage, this.variant);
                formatValue(this.worldRecord, this.recordText, this.scoreFormat);
                formatValue(this.goal, this.goalText, this.scoreFormat);
                GameUtil.resetTimer();
                GameUtil.clearHeldKeys();
                // A non-negative stage gets an intro: labels 44 + stage and 54 + stage, label 64
                // in the body, one updateObjects(0) tick, and then input.pollKey(0, 32).
                if (this.stage >= 0) {
                    GameUtil.softKeyIcons = 0;
                    this.state = 0;
                    this.titleBox.label = GameUtil.menuLabels[44 + this.stage];
                    this.footerBox.label = GameUtil.menuLabels[54 + this.stage];
                    this.bodyBox.label = GameUtil.menuLabels[64];
                    this.updateObjects(0);
                    this.input.flushFrame();
                    this.input.pollKey(0, 32);
                }

                this.state = 1;
                GameUtil.clearHeldKeys();
                this.elapsed = 0;
                this.refresh = true;

                while (true) {
                    // The finished check runs before input, so a round ended in updateObjects is
                    // handled on the next pass. Only a finishRound ending shows the won label (7)
                    // or the lost label (8).
                    if (this.finished) {
                        if (this.result == 0 && this.stage >= 0) {
                            GameUtil.softKeyIcons = 0;
                            this.state = 2;
                            GameUtil.clearHeldKeys();
                            this.updateObjects(0);
                            this.titleBox.label = GameUtil.menuLabels[this.won ? 7 : 8];
                            this.bodyBox.label = GameUtil.menuLabels[9];
                            this.footerBox.label = null;
                            this.input.flushFrame();
                            this.input.pollKey(0, 32);
                        }
                        break round;
                    }

                    int keys = this.input.takeKeyState();
                    if (this.menuEnabled) {
                        GameUtil.softKeyIcons = 5;
                        // A positive menu choice ends the loop with that result; otherwise play
                        // resumes with a refresh.
                        if ((keys & 192) != 0) {
                            this.result = this.runMainMenu();
                            GameUtil.softKeyIcons = 0;
                            // This call drops the time spent in the menu, so the next frameTime
                            // does not include it.
                            GameUtil.deltaMillis();
                            GameUtil.clearHeldKeys();
                            if (this.result > 0) {
                                break;
                            }

                            this.refresh = true;
                        }
                    }

                    this.frameTime = GameUtil.deltaMillis();
                    // Long frames are capped at 80 ms, so a 200 ms stall still advances the scene
                    // by only 80.
                    if (this.frameTime > 80) {
                        this.frameTime = 80;
                    }

                    this.elapsed += this.frameTime;
                    this.windowTimer -= this.frameTime;
                    if (this.windowTimer > 0) {
                        this.textWindow.visible = true;
                    } else {
                        this.textWindow.visible = false;
                    }

                    // Bits that handleInput returns are cleared from input.keysHeld. The base
                    // method returns 0 and clears none.
                    int handled = this.handleInput(keys);
                    int wasHeld = (this.input.keyStateSnapshot & handled) != 0 ? 1 : 0;
                    this.input.keysHeld &= ~handled;
                    if (!this.finished) {
                        // Because countdown drops before the update, a countdown of 1500 expires
                        // once the frame times since it was set add up to 1500 ms.
                        this.countdown -= this.frameTime;
                        this.updateObjects(this.frameTime);
                    }

                    this.input.flushFrame();
                    GameUtil.sleep(2L);
                }
            }

            return this.result;
        } catch (Exception e) {
            this.result = -1;
            return this.result;
        }
    }

    /**
     * items holds every entry in one array separated by 'N', so itemCount is one more than the
     * number of 'N' characters. The loop runs until key 32 is read. Key 2 moves the cursor up and
     * key 4 moves it down within 0..itemCount-1, and with backable set, key 64 returns -1. With
     * animate set, the scene keeps updating while the menu is shown.
     */
    public final int runMenu(char[] items, int selection, int xpos, int ypos, int hasitem,
            int width, int height,
            boolean animate, boolean backable, char[] help) {
        System.out.println("runMenu");
        this.menuOpen = 1;
        this.menuItems = items;
        this.itemCount = 1;
        this.cursorIndex = selection;
        this.menuX = xpos;
        this.menuY = ypos;
        this.menuWidth = width;
        this.menuHeight = height;
        this.menuTitle = help;
        if (backable) {
            GameUtil.softKeyIcons = 2;
        }

        for (int i = 0; i < items.length; ++i) {
            if (items[i] == 'N') {
                ++this.itemCount;
            }
        }

        System.out.println("menu.length = " + items.length);
        if (items.length == 30 || items.length == 35) {
            --this.itemCount;
        }

        this.input.setKeyMask(102);
        int keys = 0;
        GameUtil.deltaMillis();
        this.menuBox = GameUtil.createPanel();
        this.menuBox.setSize(width, height);
        this.menuBox.setPosition(xpos, ypos);

        while ((keys & 32) == 0) {
            int delta = GameUtil.deltaMillis();
            if (animate) {
                this.updateObjects(delta);
            }

            if (((keys = this.input.readKey()) & 2) != 0) {
                this.input.setKeyMask(102);
                --this.cursorIndex;
                this.selected = this.cursorIndex;
                System.out.println("nowseleccion = " + this.selected);
                if (this.cursorIndex < 0) {
                    this.cursorIndex = 0;
                } else if (items[findItemStart(items, this.cursorIndex)] == 'I') {
                    continue;
                }
            }

            if ((keys & 4) != 0) {
                this.input.setKeyMask(102);
                ++this.cursorIndex;
                this.selected = this.cursorIndex;
                if (this.cursorIndex >= this.itemCount) {
                    this.cursorIndex = this.itemCount - 1;
                }
            }

            if (backable && (keys & 64) != 0) {
                this.cursorIndex = -1;
                break;
            }

            this.input.flushFrame();
            this.dirty = true;
            GameUtil.sleep(2L);
        }

        this.menuBox = null;
        this.menuOpen = 0;
        this.menuItems = null;
        return this.cursorIndex;
    }

    // returns the offset just past the index-th 'N' separator, or -1
    static int findItemStart(char[] items, int index) {
        // For "ANBNC", index 0 gives 0, index 1 gives 2 and index 2 gives 4.
        int offset = 0;

        for (int i = 0; i < index && offset != -1; ++i) {
            if ((offset = GameUtil.findNextNewline(items, 'N', offset)) != -1) {
                ++offset;
            }
        }

        return offset;
    }

    /**
     * Repeats the pause menu until the player backs out, picks choice 0 or confirms choice 3.
     * selection keeps the raw index, so the menu reopens on the last item.
     */
    private int runMainMenu() {
        int selection = 0;
        this.showBackground = true;
        int choice = 0;

        while (true) {
            this.labels[0] = GameUtil.soundOn ? GameUtil.menuLabels[14] : GameUtil.menuLabels[13];
            int menuIndex;
            // Positive choices from menu 21 are raised by one so they reach the same cases as
            // choices from menu 22.
            if (this.stage >= 0) {
                menuIndex = 22;
            } else {
                menuIndex = 21;
            }

            System.out.println("menu = " + menuIndex);
            choice = selection = this.runMenu(GameUtil.menuLabels[menuIndex], selection, GameUtil.centerX, GameUtil.centerY, 0, 170, 74, false, true, null);
            if (menuIndex == 21 && choice > 0) {
                ++choice;
            }

            if (choice <= 0) {
                break;
            }

            // Choice 1 shows label 9 on the intro layout through pollKey(0, 96), then restores
            // state and the background flag.
            if (choice == 1) {
                int savedState = this.state;
                this.showBackground = false;
                this.state = 0;
                this.bodyBox.label = GameUtil.menuLabels[9];
                this.input.flushFrame();
                this.input.pollKey(0, 96);
                this.state = savedState;
                this.showBackground = true;
            }

            if (choice == 2) {
                GameUtil.setSoundOn(!GameUtil.soundOn);
            }

            // Picking entry 0 of confirmation menu 20 returns 3, which playRound takes as a
            // positive result that ends the round.
            if (choice == 3) {
                if (this.runMenu(GameUtil.menuLabels[20], 0, GameUtil.centerX, GameUtil.centerY, 0, 170, 104, false, true,
                        GameUtil.menuLabels[choice == 3 ? 19 : 18]) == 0) {
                    System.out.println("333333333333333333333");
                    break;
                }
            }
        }

        this.showBackground = false;
        // Backing out gives -1, which becomes 0 so that playRound resumes the round.
        if (choice == -1) {
            choice = 0;
        }

        return choice;
    }

    int getBestScore() {
        return this.bestScore;
    }

    abstract void loadImages();

    abstract void resetState();

    /**
     * Walks the arrays built in playRound, so it must not run before that copy. ModeMatch calls it
     * to advance sprites and widgets.
     */
    public void updateObjects(int dt) {
        int index;
        for (index = 0; index < this.tileMap.sprites.length; ++index) {
            this.tileMap.sprites[index].advance(dt);
        }

        for (index = 0; index < this.tileMap.widgets.length; ++index) {
            this.tileMap.widgets[index].update(dt);
        }

    }

    public int handleInput(int keys) {
        System.out.println("handleInput juego");
        return 0;
    }

    final void drawScreen(Graphics graphics, boolean primary) {
        // Uses frame style 0 when primary and 1 otherwise. The footer box is not drawn here.
        GameUtil.drawFrame(graphics, primary ? 0 : 1);
        this.titleBox.paint(graphics);
        this.bodyBox.paint(graphics);
    }

    final void drawText(Graphics graphics) {
        if (this.text != null) {
            // The text baseline sits above the 23-pixel bar whenever showBottomBar reserves it
            // through the viewport.
            GameUtil.drawTextLine(2, graphics, this.text, this.textX,
                    GameUtil.screenHeight - (this.showBottomBar ? 23 : 0) - 1,
                    this.textAlign, 19, 0);
        }

    }

    void paint(Graphics graphics) {
        this.tileMap.paint(graphics);
    }
}
