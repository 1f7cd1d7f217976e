/*
 * Runs the game on its own thread and draws it: run() loads assets, pages through the intro text,
 * then loops through the main menu, the mini-games and a tournament with lives, scores and saved
 * records. paint() draws whatever the static screen value selects, from the same fields run() and
 * the timed loops set: currentGame, backgroundImage, titleImage, dialog, currentText, progress and
 * sprites. Each game is a Scene handed to playGame(), which points the canvas at it and blocks in
 * its playRound(). releaseGame() must follow, so the next scene starts from an empty currentGame.
 * Setting exitStep makes the run loop show a closing image and end the MIDlet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

    /**
     * Implements Runnable, and run() is the whole control flow. paint() only reads the state run()
     * leaves behind.
     */
    public final class GameCanvas2 extends KeyCanvas implements Runnable {
        /**
         * Holds the score of the game just played, so promptPhone() receives the same value that
         * updateWorldRecord() checked.
         */
        private int pendingScore = 0;
        public static int frameCount = 0;
        public static boolean initialized = false;
        /**
         * Closing image, loaded at exit step 1. It stays null if loading fails, and paint() then
         * leaves the screen black.
         */
        private static Image lastImage = null;
        public static int level = 0;
        /**
         * Cleared at the start of every playGame() call.
         */
        public static boolean gameActive = false;
        public static boolean paused = false;
        /**
         * True only while a type 2 game built by createGame() is the current one.
         */
        public static boolean touchKeypad = false;
        /**
         * run() calls tick(), hasGames(), showRankList() and promptPhone() on this with no null
         * check, so it must be assigned before the menu loop starts.
         */
        public static GameCanvas3 serviceCanvas;
        /**
         * Shared by every instance. The constructor gives it the screen font and the single-entry
         * tint table, and paintSplash() sets its size, colour and text on each frame.
         */
        public static TextLayout label = null;
        private static TextLayout labelShadow = null;
        private static int[] tintColors = null;
        /**
         * Vertical position of the scrolling splash text. 235 is its starting row, and
         * paintSplash() counts it down.
         */
        private int scrollY = 235;
        /**
         * Chooses the paint() branch: 4 scene, 5 loading image, 10 final score, 11 or 30 splash,
         * 14 yes/no question, 15 text pages, 17 title screen.
         */
        public static int screen = 0;
        /**
         * 0 means normal play. 1 loads the closing image, 2 shows it and waits, 3 opens the
         * platform request and exits, 4 exits directly.
         */
        public static int exitStep = 0;
        /**
         * run() uses it for platformRequest() and notifyDestroyed(), so it must be set before
         * run() starts.
         */
        MIDlet midlet;
        /**
         * The scene that paint() draws on screen 4. playGame() sets it and releaseGame() clears
         * it.
         */
        private Scene currentGame;
        private Image backgroundImage;
        private Image titleImage;
        private Sprite[] sprites;
        private int[] spriteSpeeds;
        /**
         * Its meaning depends on the screen: intro pages on 15, the filled-in score message on 10,
         * credits text on 11.
         */
        private char[] currentText;
        /**
         * A page number on screen 15, and a count of 50 ms ticks in the splash loops.
         */
        private int progress;
        private int loadingX;
        private int loadingY;
        /**
         * Panel used by the score, question and title screens. It is null outside them, so paint()
         * must not reach those branches without it.
         */
        private LevelPanel dialog;
        /**
         * Rows are indexed by GameUtil.level (0..2) and columns by the number of solved
         * stages (0..9). Each entry is the stage level of the next game. For example, row 1 with 6
         * solved gives 2.
         */
        private short[][] levelTable;
        /**
         * Set when the tournament score reaches or ties the stored best for the current level.
         * Screen 10 then shows an extra label.
         */
        private boolean newHighScore;
        /**
         * Top of the 150-pixel splash band. The splash loops set it before paintSplash() runs.
         */
        private int offsetY;

        /**
         * Each construction rebuilds the level table and replaces the static label, labelShadow
         * and tintColors, so the most recent instance's objects are the ones in use.
         */
        public GameCanvas2() {
            (new char[1])[0] = '<';
            (new char[1])[0] = '>';
            levelTable = new short[][]{{0, 0, 0, 0, 0, 1, 1, 1, 1, 1}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 3}, {2, 2, 2, 2, 2, 2, 2, 3, 3, 3}};
            // A one-entry colour table, shared by both text layouts.
            tintColors = new int[]{16711680};
            label = new TextLayout();
            label.setFont(ScreenConfig.font);
            label.setColorTable(tintColors);
            labelShadow = new TextLayout();
            labelShadow.setFont(ScreenConfig.font);
            labelShadow.setColorTable(tintColors);
        }


        /**
         * Shows the final score panel (screen 10) for about five seconds, or until
         * checkPauseTrigger() returns true. Afterwards it releases the dialog and the background.
         */
        private void showFinalScore() {
            // Set before the dialog is built, so paint() picks the score branch on the first frame
            // of the loop.
            screen = 10;
            this.backgroundImage = GameUtil.assets.readImage(62);
            // The "#1" marker in label 3 becomes the decimal score. For example, a tournamentScore
            // of 1820 gives the text "1820" in place of "#1".
            this.currentText = GameUtil.replaceFirst(GameUtil.menuLabels[3], "#1", new StringBuffer().append("").append(GameUtil.tournamentScore).toString());
            this.dialog = GameUtil.createPanel();
            this.dialog.setSize(170, 74);
            this.dialog.setPosition(GameUtil.centerX, GameUtil.centerY);
            this.dialog.label = GameUtil.menuLabels[28];
            GameUtil.beginPause(96);
            // resetTimer() is called just before the loop. The loop then measures its five seconds
            // from elapsedMillis(), so this call looks like the point where that timer starts.
            GameUtil.resetTimer();
            GameUtil.softKeyIcons = 2;
            // Measured from resetTimer() above. checkPauseTrigger() can end the wait early, and
            // the 2 ms sleep keeps each pass from spinning.
            while (GameUtil.elapsedMillis() < 5000) {
                flushFrame();
                if (GameUtil.checkPauseTrigger()) {
                    break;
                }
                GameUtil.sleep(2);
            }
            // Cleared on the way out, so later screens do not draw this dialog or background.
            this.dialog = null;
            this.backgroundImage = null;
        }

        /**
         * Draws a 150-pixel band centred vertically. offsetY is set in runSprites/runHelpOrAbout as
         * (height - 150) / 2. For example, a height of 320 gives offsetY 85 and a band from 85 to
         * 235. Black bars are drawn over the rest afterwards.
         */
        private void paintSplash(Graphics g) {
            Math.max((this.progress - 150) / 18, 0);
            // The lower black bar starts where the band ends.
            int bandEnd = this.offsetY + 150;
            GameUtil.drawScrollingBackground(g, this.backgroundImage, 80, 0, this.offsetY, GameUtil.screenWidth, 150);
            for (int i = 0; i < this.sprites.length; i++) {
                this.sprites[i].drawFrame(g, 0, this.offsetY, GameUtil.screenWidth, 150, 0, 0, false);
            }
            // Half the screen wide, so the text column is centred by the x offset of screenWidth /
            // 4 used below.
            label.setSize(ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight);
            label.setDefaultColor(16777215);
            if (screen == 30) {
                label.setText(GameTexts.introText);
            } else {
                label.setText(GameTexts.aboutText);
            }
            // Decrements only on the frames whose millisecond clock is even, so the text moves up
            // about one pixel every other frame.
            if (System.currentTimeMillis() % 2 == 0) {
                this.scrollY--;
            }
            // Wraps after the text has gone nine rows above the top. For example, a rowHeight of
            // 20 wraps at -180 and restarts from 235.
            if (this.scrollY <= -9 * ScreenConfig.rowHeight) {
                this.scrollY = 235;
            }
            label.paint(g, GameUtil.centerX - (ScreenConfig.screenWidth / 4), this.scrollY, 17);
            // The clip is reset so the bars cover the whole width, whatever clip the background
            // and sprite drawing left.
            GameUtil.setClipToScreen(g);
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.screenWidth, this.offsetY);
            g.fillRect(0, bandEnd, GameUtil.screenWidth, this.offsetY);
        }

        /**
         * Plays the flying-sprite credits on screen 11. It runs for 150 ticks plus 18 ticks per
         * line of text 72, with one tick every 50 ms. For example, 10 lines gives 330 ticks, about
         * 16.5 s. A checkPauseTrigger() call ends it early.
         */
        private void runSprites() {
            this.scrollY = 235;
            screen = 11;
            this.currentText = GameUtil.menuLabels[72];
            // Ticks are 50 ms apart. countWrappedLines() of the credits text adds 18 ticks per
            // line on top of the fixed 150.
            int totalTicks = 150 + (18 * GameUtil.countWrappedLines(this.currentText, 0));
            // An arithmetic shift by one halves the spare height. For example, a height of 300
            // gives offsetY 75.
            this.offsetY = (GameUtil.screenHeight - 150) >> 1;
            this.backgroundImage = GameUtil.assets.readImage(62);
            // One effect sprite is loaded once and attached as children[0] to all nine copies, so
            // they share that instance.
            Sprite effectSprite = Sprite.loadWithPalette(96, 75 + GameUtil.randomInRange(0, 3, true), GameUtil.partPalettes[6]);
            Sprite baseSprite = Sprite.loadWithPalette(94, 95, GameUtil.bodyPalettes[6]);
            this.sprites = new Sprite[9];
            this.spriteSpeeds = new int[9];
            for (int i = 0; i < this.sprites.length; i++) {
                this.sprites[i] = new Sprite();
                this.sprites[i].copyFrom(baseSprite);
                this.sprites[i].setState(0);
                this.spriteSpeeds[i] = GameUtil.randomInRange(3000, 3000, true);
                // Starting at x 10000 puts every sprite past screenWidth + 20, so the first update
                // moves each to a random start to the left.
                this.sprites[i].setPosition(10000, 10000);
                this.sprites[i].children[0] = effectSprite;
                this.sprites[i].setSpeed(this.spriteSpeeds[i]);
            }
            this.progress = 0;
            GameUtil.resetTimer();
            GameUtil.beginPause(96);
            GameUtil.softKeyIcons = 2;
            while (this.progress < totalTicks) {
                int dt = GameUtil.deltaMillis();
                // progress is derived from total elapsed time, not counted per loop, so the length
                // stays the same at any frame rate.
                this.progress = GameUtil.elapsedMillis() / 50;
                flushFrame();
                if (GameUtil.checkPauseTrigger()) {
                    break;
                }
                for (int i = 0; i < this.sprites.length; i++) {
                    this.sprites[i].advance(dt);
                    // Horizontal step is speed times the frame's delta in ms, so the distance
                    // depends on time, not frame count.
                    this.sprites[i].move(this.spriteSpeeds[i] * dt, 0);
                    if (this.sprites[i].x > GameUtil.screenWidth + 20) {
                        // Re-entry x is the negated randomInRange(50, 2 × width) and y is
                        // randomInRange(40, height - 40). With width 240 and height 320 that is
                        // about -480..-50 across and 40..280 down.
                        this.sprites[i].setPosition(-GameUtil.randomInRange(50, GameUtil.screenWidth << 1, true), GameUtil.randomInRange(40, GameUtil.screenHeight - 40, true));
                    }
                }
                GameUtil.sleep(2);
            }
            // Releases the splash resources. paint() no longer reaches paintSplash once run()
            // changes screen.
            this.backgroundImage = null;
            this.sprites = null;
            this.spriteSpeeds = null;
            this.currentText = null;
        }

        /**
         * This does the same as runSprites, except that help selects screen 30, which shows
         * introText. Otherwise it uses screen 11, which shows aboutText.
         */
        private void runHelpOrAbout(boolean help) {
            this.scrollY = 235;
            // Only screen differs from runSprites(). paintSplash() reads it on each frame to pick
            // the text.
            if (help) {
                screen = 30;
            } else {
                screen = 11;
            }
            this.currentText = GameUtil.menuLabels[72];
            int totalTicks = 150 + (18 * GameUtil.countWrappedLines(this.currentText, 0));
            this.offsetY = (GameUtil.screenHeight - 150) >> 1;
            this.backgroundImage = GameUtil.assets.readImage(62);
            Sprite effectSprite = Sprite.loadWithPalette(96, 75 + GameUtil.randomInRange(0, 3, true), GameUtil.partPalettes[6]);
            Sprite baseSprite = Sprite.loadWithPalette(94, 95, GameUtil.bodyPalettes[6]);
            this.sprites = new Sprite[9];
            this.spriteSpeeds = new int[9];
            for (int i = 0; i < this.sprites.length; i++) {
                this.sprites[i] = new Sprite();
                this.sprites[i].copyFrom(baseSprite);
                this.sprites[i].setState(0);
                this.spriteSpeeds[i] = GameUtil.randomInRange(3000, 3000, true);
                this.sprites[i].setPosition(10000, 10000);
                this.sprites[i].children[0] = effectSprite;
                this.sprites[i].setSpeed(this.spriteSpeeds[i]);
            }
            this.progress = 0;
            GameUtil.resetTimer();
            GameUtil.beginPause(96);
            GameUtil.softKeyIcons = 2;
            // Same timing as runSprites(): 50 ms ticks until 150 plus 18 per line, or an early
            // exit on checkPauseTrigger().
            while (this.progress < totalTicks) {
                int dt = GameUtil.deltaMillis();
                this.progress = GameUtil.elapsedMillis() / 50;
                flushFrame();
                if (GameUtil.checkPauseTrigger()) {
                    break;
                }
                for (int i = 0; i < this.sprites.length; i++) {
                    this.sprites[i].advance(dt);
                    this.sprites[i].move(this.spriteSpeeds[i] * dt, 0);
                    if (this.sprites[i].x > GameUtil.screenWidth + 20) {
                        this.sprites[i].setPosition(-GameUtil.randomInRange(50, GameUtil.screenWidth << 1, true), GameUtil.randomInRange(40, GameUtil.screenHeight - 40, true));
                    }
                }
                GameUtil.sleep(2);
            }
            this.backgroundImage = null;
            this.sprites = null;
            this.spriteSpeeds = null;
            this.currentText = null;
        }

        /**
         * Drawing always comes from the static screen state that run() sets. The GameUtil.mode
         * soft-key icons at the end are drawn on every screen except during the exit sequence.
         */
        public final void paint(Graphics g) {
            if (exitStep > 0) {

                // A 1000 × 1000 fill clears the whole display on any screen size without reading
                // the canvas dimensions.
                g.setClip(0, 0, 1000, 1000);
                g.setColor(0);
                g.fillRect(0, 0, 1000, 1000);
                if (lastImage != null) {
                    g.drawImage(lastImage, 0, 0, 0);
                }
                return;
            }
            // Screen 4 draws only when a scene is attached. Between releaseGame() and the next
            // playGame() this branch draws nothing.
            if (screen == 4) {
                if (this.currentGame != null) {
                    Scene scene = this.currentGame;

                    // dirty gives a single full black clear. The flag is reset, so later
                    // frames draw over the previous content.
                    if (scene.dirty) {
                        g.setColor(0);
                        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                        scene.dirty = false;
                        scene.refresh = true; // the clear also wiped the bottom bar
                    }
                    scene.paint(g);
                    if (scene.textWindow.visible)
                        scene.textWindow.paint(g);
                    // State 1 is live play with the bottom bar, HUD, lives and scene text. States
                    // 0 and 2 redraw the full screen with the footer box or the result rows.
                    if (scene.state == 1) {
                        // The bottom bar is redrawn only when refresh is set, and the flag is
                        // cleared afterwards. Between updates the bar keeps its pixels.
                        if (scene.showBottomBar && scene.refresh) {
                            GameUtil.setClipToScreen(g);
                            g.setColor(0);
                            g.fillRect(0, GameUtil.screenHeight - 23, GameUtil.screenWidth, 23);
                            g.setColor(9803157);
                            g.fillRect(0, (GameUtil.screenHeight - 23) + 2, GameUtil.screenWidth, 2);
                            int barEdge = 0;
                            // The right divider sits 69 pixels from the right edge, mirroring the
                            // left one at x 68. For a width of 240 it is at x 171.
                            int lineRight = ((GameUtil.screenWidth - 50) - 18) - 1;
                            int barY = GameUtil.screenHeight - 16;
                            g.drawLine(50 + 18, barY, 50 + 18, barY + 13);
                            g.drawLine(lineRight, barY, lineRight, barY + 13);
                            int textY = GameUtil.screenHeight - 3;
                            int keyY = GameUtil.screenHeight - 4;
                            GameUtil.drawTextLine(5, g, scene.recordIcon, barEdge + 16, keyY, 36, 0, 0);
                            GameUtil.drawTextLine(0, g, scene.recordText, barEdge + 30, textY, 36, 0, 0);
                            // The goal text is measured so its icon is placed just left of the
                            // right-aligned text, whatever its length.
                            int scoreWidth = GameUtil.measureText(scene.goalText, 0, 0, scene.goalText.length, 0, 0);
                            int extraWidth = 0;
                            GameUtil.drawTextLine(0, g, scene.goalText, (GameUtil.screenWidth - 16) - extraWidth, textY, 40, 0, 0);
                            GameUtil.drawTextLine(5, g, scene.goalIcon, (((GameUtil.screenWidth - scoreWidth) - 14) - 16) + 1, keyY, 36, 0, 0);
                            if (scene.counter > 0) {
                                Image ballImage = scene.icon;
                                short[] ballLayout = scene.frames;
                                int ballCount = scene.counter;
                                int anchorX = GameUtil.centerX;
                                int anchorY = GameUtil.screenHeight;
                                // Width of the row of icons plus 4-pixel gaps. For example, a
                                // frame width of 10 and a counter of 3 give 30 + 8 = 38, so the
                                // row starts 19 pixels left of centre.
                                int totalWidth = (ballLayout[2] * ballCount) + (4 * (ballCount - 1));
                                int startX = anchorX - totalWidth / 2;
                                GameUtil.setClipToScreen(g);
                                for (int i = 1; i <= ballCount; i++) {
                                    // frames[3] is subtracted from the bottom edge, so each icon
                                    // rests on the bottom of the screen.
                                    Sprite.drawRegionArray(ballImage, g, ballLayout, 0, startX, anchorY - ballLayout[3], 20);
                                    startX += ballLayout[2] + 4;
                                }
                            }
                            scene.refresh = false;
                        }
                        if (scene.hud != null) {
                            scene.hud.paint(g);
                        }
                        if (scene.showLives) {
                            int x = 0;
                            int y = 7;
                            int width = GameUtil.lifeIcon.getWidth();
                            GameUtil.setClipToScreen(g);
                            for (int i = 1; i <= GameUtil.lives; i++) {
                                // Life icons are laid from the right edge leftwards, each one icon
                                // width plus 2 pixels further in. For width 240 and 10-pixel
                                // icons, the first two sit at x 223 and 211.
                                int iconX = (((x + GameUtil.screenWidth) - 7) + 2) - (i * (width + 2));
                                g.drawImage(GameUtil.lifeIcon, iconX, y, 20);
                            }
                            // The records-broken text sits at the top left, opposite the life
                            // icons.
                            GameUtil.drawTextLine(0, g, scene.recordsBrokenText, x + 7, y, 20, 0, 0);
                        }
                        scene.drawText(g);
                    } else if (scene.state == 0 || scene.state == 2) {
                        scene.drawScreen(g, true);
                        if (scene.state == 0) {
                            scene.footerBox.paint(g);
                        }
                        if (scene.state == 2) {
                            int topY = scene.footerBox.screenY;
                            int optionSpan = scene.footerBox.height - 25;
                            int rowHeight = optionSpan / 5;
                            // Five rows share the space above the last 25 pixels, and the
                            // remainder of the division is split above and below. For a box height
                            // of 128: span 103, row 20, remainder 3, so the first row is 1 pixel
                            // lower.
                            int startY = topY + ((optionSpan - (rowHeight * 5)) >> 1);
                            // Six result panels are drawn, the sixth at 5 × rowHeight below the
                            // first, inside the last 25 pixels.
                            for (int i = 0; i < 6; i++) {
                                LevelPanel panel = GameUtil.resultRows[i];
                                panel.setSize(scene.footerBox.width, 25);
                                panel.setAnchor(17);
                                panel.setPosition(GameUtil.centerX, startY + (i * rowHeight));
                                panel.paint(g);
                            }
                        }
                    }
                    if (scene.showBackground)
                        GameUtil.drawTiledImage(g, GameUtil.centerImage, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    if (scene.menuOpen > 0) {
                        int optionIndex;
                        // The string from the marker for cursorIndex up to the next 'N' is the
                        // text of the selected option. If no marker is found, the message start is
                        // used. If no 'N' is found, the message end is used.
                        int startIdx = Scene.findItemStart(scene.menuItems, scene.cursorIndex);
                        if (startIdx == -1) {
                            startIdx = 0;
                        }
                        int endIdx = GameUtil.findNextNewline(scene.menuItems, 'N', startIdx);
                        if (endIdx == -1) {
                            endIdx = scene.menuItems.length;
                        }
                        int textTop = scene.menuY;
                        if (scene.menuWidth > 0 && scene.menuHeight > 0) {
                            scene.menuBox.paint(g);
                            if (scene.menuTitle != null) {
                                // The title takes a part of the menu height given by fixedMul().
                                // It is drawn just above textTop, and the option text moves down
                                // by the same amount.
                                int titleH = GameUtil.fixedMul(scene.menuHeight, 200);
                                GameUtil.setFontAndColor(g, ScreenConfig.font, 16777215);
                                g.drawString(GameUtil.translateChars(scene.menuTitle), scene.menuX, textTop - titleH + 2, 17);
                                textTop += titleH;
                            }
                        }
                        int len = (endIdx - startIdx) - 0;
                        // An option that starts with '#' followed by a digit is drawn from the
                        // labels array at that index, not as literal text.
                        if (scene.menuItems[startIdx + 0] == '#') {
                            // Subtracting 48 turns the ASCII digit into an index. For example,
                            // "#3" draws labels[3].
                            optionIndex = scene.menuItems[startIdx + 0 + 1] - 48;
                            GameUtil.setFontAndColor(g, ScreenConfig.font, 16777215);
                            g.drawString(GameUtil.translateKey(String.valueOf(scene.labels[optionIndex])), scene.menuX, (textTop - (ScreenConfig.rowHeight / 2)) + 2, 17);
                        } else {
                            String optionText = GameUtil.translateKey(String.valueOf(scene.menuItems).substring(startIdx + 0, startIdx + 0 + len));
                            if (optionText.endsWith("\u66f4\u591a\u6e38\u620f")) {
                                GameUtil.setFontAndColor(g, ScreenConfig.font, 16711680);
                            } else {
                                GameUtil.setFontAndColor(g, ScreenConfig.font, 16777215);
                            }
                            g.drawString(GameUtil.translateKey(String.valueOf(scene.menuItems).substring(startIdx + 0, startIdx + 0 + len)), scene.menuX, (textTop - (ScreenConfig.rowHeight / 2)) + 2, 17);
                        }
                        // A left-pointing marker above the option means earlier options exist. The
                        // one below appears only when cursorIndex is not the last of itemCount.
                        if (scene.cursorIndex > 0) {
                            GameUtil.drawTextLine(0, g, GameUtil.openAngleChars, scene.menuX, textTop - 17, 3, 0, 0);
                        }
                        if (scene.cursorIndex < scene.itemCount - 1) {
                            GameUtil.drawTextLine(0, g, GameUtil.closeAngleChars, scene.menuX, textTop + 17, 3, 0, 0);
                        }
                    }
                }
            } else {
                if (screen == 17) {
                    int titleWidth = titleImage.getWidth();
                    int titleX = (GameUtil.screenWidth - titleWidth) >> 1;
                    // One animation step every 200 ms drives both scrolls.
                    int now = GameUtil.elapsedMillis() / 200;
                    int bgHeight = backgroundImage.getHeight();
                    // The y passed below works out to (now % bgHeight) - bgHeight. With a height
                    // of 40 and now 13 it is -27, so the side columns move down one pixel per step
                    // and wrap every 40 steps.
                    int bgShiftY = bgHeight - (now % bgHeight);
                    int titleShiftY = now % titleImage.getHeight();
                    GameUtil.drawTiledImage(g, this.backgroundImage, 0, (bgHeight - bgShiftY) - bgHeight, titleX, GameUtil.screenHeight + bgHeight);
                    GameUtil.drawTiledImage(g, this.backgroundImage, (GameUtil.screenWidth - titleX) - 5, (bgHeight - bgShiftY) - bgHeight, titleX + 8, GameUtil.screenHeight + bgHeight);
                    GameUtil.drawFrame(g, 1);
                    // The title column moves up one pixel per step and wraps at its own height.
                    GameUtil.drawTiledImage(g, titleImage, titleX, -titleShiftY, titleWidth, GameUtil.screenHeight + titleShiftY);
                    for (Sprite drawSprite : this.sprites) {
                        if (drawSprite != null) {
                            drawSprite.draw(g);
                        }
                    }
                    // The same dialog is drawn twice with different anchor, label and position:
                    // menu label 5 at the bottom, then currentText at the top.
                    this.dialog.setAnchor(33);
                    this.dialog.label = GameUtil.menuLabels[5];
                    this.dialog.setPosition(GameUtil.centerX, GameUtil.screenHeight);
                    this.dialog.paint(g);
                    this.dialog.setAnchor(17);
                    this.dialog.label = this.currentText;
                    this.dialog.setPosition(GameUtil.centerX, 0);
                    this.dialog.paint(g);
                }
                if (screen == 14) {
                    System.out.println("paint PREGUNTA");
                    GameUtil.drawScrollingBackground(g, this.backgroundImage, 80, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    this.dialog.setAnchor(3);
                    this.dialog.setSize(GameUtil.screenWidth + 10, GameUtil.fixedMul(GameUtil.screenHeight, 400));
                    this.dialog.setPosition(GameUtil.centerX, GameUtil.fixedMul(GameUtil.screenHeight, 450));
                    this.dialog.label = this.currentText;
                    this.dialog.paint(g);
                    // Second use of the dialog: an unlabelled strip along the bottom, holding the
                    // two answer labels.
                    this.dialog.setAnchor(33);
                    this.dialog.setSize(GameUtil.screenWidth + 14, 34);
                    this.dialog.setPosition(GameUtil.centerX, GameUtil.screenHeight + 4);
                    this.dialog.label = null;
                    this.dialog.paint(g);
                    GameUtil.setFontAndColor(g, ScreenConfig.font, 16777215);
                    int halfRow = ScreenConfig.rowHeight / 2;
                    int labelY = GameUtil.screenHeight - 13;
                    // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT in Graphics, so "no" sits on the
                    // left edge and "yes" on the right.
                    g.drawString(GameUtil.translateKey("no"), 0 + 3, labelY - halfRow, 20);
                    g.drawString(GameUtil.translateKey("yes"), GameUtil.screenWidth - 3, labelY - halfRow, 24);
                }
                if (screen == 10) {
                    GameUtil.drawScrollingBackground(g, this.backgroundImage, 80, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    this.dialog.paint(g);
                    GameUtil.setFontAndColor(g, ScreenConfig.font, 16777215);
                    // Only the text after the first 'N' in currentText is appended to the prefix.
                    // This uses the score text built in showFinalScore.
                    g.drawString(new StringBuffer().append(GameTexts.chineseTexts[104]).append(String.valueOf(this.currentText).substring(String.valueOf(this.currentText).indexOf("N") + 1)).toString(), GameUtil.centerX, GameUtil.screenHeight - 10 - ScreenConfig.rowHeight, 17);
                    if (this.newHighScore) {
                        GameUtil.setFontAndColor(g, ScreenConfig.font, 16777215);
                        g.drawString(GameUtil.translateChars(GameUtil.menuLabels[2]), GameUtil.centerX, 10, 17);
                    }
                }
                if (screen == 15) {
                    GameUtil.setClipToScreen(g);
                    g.setColor(0);
                    g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    // Draws the page of currentText that starts at the current progress, as
                    // located by findNthSeparator.
                    int start = GameUtil.findNthSeparator(this.currentText, this.progress, 0);
                    // findNthSeparator() gives the start of page number progress, and run()
                    // advances progress after each key press.
                    GameUtil.drawWrappedText(g, this.currentText, start, 0, GameUtil.screenHeight, GameUtil.centerX, GameUtil.centerY, 3, 0, 18, 0);
                }
                if (screen == 11 || screen == 30) {
                    paintSplash(g);
                }
                if (screen == 5) {
                    GameUtil.setClipToScreen(g);
                    g.setColor(0);
                    g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    // Centres the loading image. For example, centerX 120 and a 100-pixel-wide
                    // image give loadingX 70.
                    this.loadingX = GameUtil.centerX - (this.backgroundImage.getWidth() / 2);
                    this.loadingY = GameUtil.centerY - (this.backgroundImage.getHeight() / 2);
                    g.drawImage(this.backgroundImage, this.loadingX, this.loadingY, 20);
                }
            }
            if (GameUtil.softKeyIcons > 0) {
                // Bit 2 picks the left soft-key glyph, and values of 4 or more add the right one.
                // For example, 5 draws the angle glyph on both sides, and 2 draws only the brace
                // glyph on the left.
                GameUtil.drawTextLine(0, g, (GameUtil.softKeyIcons & 2) == 0 ? GameUtil.closeAngleChars : GameUtil.closeBraceChars, 2, GameUtil.screenHeight - 2, 36, 0, 0);
                if (GameUtil.softKeyIcons >= 4) {
                    GameUtil.drawTextLine(0, g, GameUtil.closeAngleChars, GameUtil.screenWidth - 2, GameUtil.screenHeight - 2, 40, 0, 0);
                }
            }
        }

        /**
         * Points paint() and key input at scene, switches to screen 4 and blocks until playRound()
         * returns. It returns that action, or -1 if playRound() throws an Exception.
         */
        private int playGame(Scene scene) {
            gameActive = false;
            System.out.println("jugarJuego()");
            int action = -1;
            this.currentGame = scene;
            // The scene reads key state through this canvas while it runs.
            scene.input = this;
            screen = 4;
            try {
                // Only Exceptions are caught here. An Error from the scene passes to the caller,
                // which the game launch in run() also catches.
                action = scene.playRound();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return action;
        }

        /**
         * Drops the scene so paint() stops drawing it and the garbage collector can reclaim it.
         * Every playGame() in run() is followed by this.
         */
        private void releaseGame() {
            this.currentGame = null;
            GameUtil.collectGarbage();
        }

        /**
         * Maps a game id (0..9) to a new Scene. Any other id returns null. Only type 2 sets
         * touchKeypad, and every call clears it first.
         */
        private static Scene createGame(int type) {
            // Cleared first, so a type 2 setting never carries over to the next game.
            touchKeypad = false;
            if (type == 0) {
                return new RaceScene2(false);
            }
            if (type == 1) {
                return new RaceScene();
            }
            if (type == 2) {
                touchKeypad = true;
                return new BonusPanel();
            } else if (type == 3) {
                return new RallyScreen();
            } else {
                if (type == 4) {
                    return new RaceScene2(true);
                }
                if (type == 5) {
                    return new GameScene();
                }
                if (type == 6) {
                    return new ModeMatch();
                }
                if (type == 7) {
                    return new GameScene2();
                }
                if (type == 8) {
                    return new RunnerScene();
                }
                if (type == 9) {
                    return new ModeChallenge();
                }
                return null;
            }
        }

        public final void run() {
            try {
                // Full-screen mode is set before initialize(), which receives this canvas.
                super.setFullScreenMode(true);
                GameUtil.initialize(this);

                // The first pack holds the loading and title images, fonts, audio and records. It
                // is unloaded at the end of setup and replaced by the main pack.
                GameUtil.assets.load("bbfijo", 26861);
                this.backgroundImage = GameUtil.assets.readImage(0);
                // Screen 5 shows image 0 centred while the rest of the pack loads.
                screen = 5;
                flushFrame();
                GameUtil.resetTimer();
                this.titleImage = GameUtil.assets.readImage(1);

                GameUtil.loadSineTable(GameUtil.assets);
                GameUtil.allocateFonts(7);
                GameUtil.loadFont(3, 0);
                GameUtil.loadFont(7, 2);
                GameUtil.loadFont(11, 3);
                GameUtil.loadFont(15, 4);
                GameUtil.loadFont(19, 5);

                // Audio pack entries 23 to 28 are loaded in order. The first gets mode 0 and slot
                // 0, and the others get mode 1 and slots 1 to 5.
                GameUtil.audioPlayer.loadTrack(GameUtil.assets.readBytes(23), 0, 0);
                GameUtil.audioPlayer.loadTrack(GameUtil.assets.readBytes(24), 1, 1);
                GameUtil.audioPlayer.loadTrack(GameUtil.assets.readBytes(25), 1, 2);
                GameUtil.audioPlayer.loadTrack(GameUtil.assets.readBytes(26), 1, 3);
                GameUtil.audioPlayer.loadTrack(GameUtil.assets.readBytes(27), 1, 4);
                GameUtil.audioPlayer.loadTrack(GameUtil.assets.readBytes(28), 1, 5);
                GameUtil.loadResources();
                GameUtil.loadRecords();
                // Everything the game keeps from the first pack has been read by now, so it is
                // unloaded before the larger pack is loaded.
                GameUtil.assets.unload();
                GameUtil.assets.load("bb", 214505);

                repaint();
                screen = 4;
                // The loading images are dropped once the main pack is in, so they are not held
                // through the menus.
                this.backgroundImage = null;
                this.titleImage = null;

                this.currentText = GameUtil.menuLabels[4];
                this.progress = 0;
                // 5 shows soft-key glyphs on both sides during the intro pages.
                GameUtil.softKeyIcons = 5;
                screen = 15;
                // Steps through the pages of text 4 until findNthSeparator returns -1. Each page
                // waits in pollKey for a key press.
                while (GameUtil.findNthSeparator(this.currentText, this.progress, 0) != -1) {
                    flushFrame();
                    pollKey(-1, 65535);
                    this.progress++;
                }

                screen = 4;
                this.currentText = null;

                System.out.println("preguntaSequence");
                GameUtil.softKeyIcons = 0;
                this.currentText = GameUtil.menuLabels[29];
                this.backgroundImage = GameUtil.assets.readImage(62);
                this.dialog = GameUtil.createPanel();
                this.currentText = null;
                this.backgroundImage = null;
                this.dialog = null;

                System.out.println(new StringBuffer().append("enableSoundEffect = ").append(Settings.soundOn).toString());
                boolean soundOn = Settings.soundOn;
                if (soundOn) {
                    System.out.println("music!!!!!!!!!!!!");
                }
                // The stored sound setting is copied into GameUtil.soundOn once, before the menu
                // loop.
                GameUtil.soundOn = soundOn;
                boolean didFullRun = false;
                // Main loop. Each pass either runs the exit sequence or shows the main menu and
                // acts on the choice. It ends only through the returns or the didFullRun break.
                while (true) {
                    if (exitStep > 0) {
                        // exit sequence: load the closing image, show it, then leave
                        switch (exitStep) {
                            // Image errors are ignored here. paint() then draws a plain black
                            // screen.
                            case 1:
                                try {
                                    lastImage = Image.createImage("/last.png");
                                } catch (Exception e) {
                                }
                                exitStep = 2;
                                continue;
                            // Waits here, repainting every 50 ms, until exitStep becomes 3 or 4.
                            case 2:
                                repaint();
                                takeKeyState(); GameUtil.sleep(50L); // once a frame, drops released keys: keyPressed's exact soft-key test would fail forever after any other key
                                continue;
                            case 3:
                                midlet.platformRequest("http://portal.example/more");
                                break;
                            // Step 4 skips the platform request and goes straight to
                            // notifyDestroyed().
                            case 4:
                                break;
                            default:
                                continue;
                        }
                        midlet.notifyDestroyed();
                        return;
                    }
                    // While tick() returns true the menu is skipped and the loop comes straight
                    // back.
                    if (!serviceCanvas.tick()) {
                        // Menu scene 0 returns three choices: the stage level, a game id and the
                        // menu entry.
                        GameStage firstMenu = new GameStage(0);
                        playGame(firstMenu);
                        int stageLevel = firstMenu.levelChoice;
                        int currentGameId = firstMenu.eventChoice;
                        int menuSelection = firstMenu.menuChoice;
                        releaseGame();
                        // Without hasGames() the entry that opens the platform request is missing,
                        // so every later entry number is one lower. For example, the rank list is
                        // 5 with it and 4 without.
                        int optionOffset = serviceCanvas.hasGames() ? 0 : 1;
                        if (serviceCanvas.hasGames() && menuSelection == 3) {
                            midlet.platformRequest("http://portal.example/more");
                            midlet.notifyDestroyed();
                            return;
                        }
                        if (menuSelection == 5 - optionOffset) {
                            serviceCanvas.showRankList();
                        }
                        // Sound is stopped before the splash so the menu music does not run under
                        // it.
                        if (menuSelection == 7 - optionOffset || menuSelection == 6 - optionOffset) {
                            // Selection 6 (shifted) calls runHelpOrAbout with help = true.
                            // Selection 7 calls it with help = false.
                            boolean help = menuSelection != 6 - optionOffset ? false : true;
                            GameUtil.stopSound();
                            runHelpOrAbout(help);
                        }
                        // Selection 8 (or 7 when shifted) starts exitStep at 1, which the next
                        // loop pass acts on.
                        if (menuSelection == 8 - optionOffset) {
                            exitStep = 1;
                        }
                        // Plays one chosen game on its own, outside the tournament, with the score
                        // cleared first.
                        if (menuSelection == 4 - optionOffset) {
                            char[] levelLabel = GameUtil.menuLabels[currentGameId + 44];
                            // Writes the level digit over the last character of the game's label
                            // in place. Level 0 gives '1' and level 2 gives '3'. The change stays
                            // in menuLabels for later use.
                            levelLabel[levelLabel.length - 1] = (char) (stageLevel + 49);
                            Scene stage = createGame(currentGameId);
                            stage.variant = stageLevel;
                            GameUtil.tournamentScore = 0;
                            GameUtil.stopSound();
                            playGame(stage);
                            releaseGame();
                        }
                        Menu panel = null;
                        int action = 0;
                        // Selection 0, or 1 with no saved tournament, starts a new tournament and
                        // shows the card menu. Selection is then forced to 1 so the tournament
                        // loop runs.
                        if (menuSelection == 0 || (menuSelection == 1 && !GameUtil.tournamentSaved)) {
                            GameUtil.startTournament(stageLevel);
                            panel = new Menu();
                            panel.setupTiles(67, 2, 3);
                            panel.layoutCards(6, 0, GameUtil.centerX, 0 + GameUtil.centerY, 3);
                            panel.setTextIndices(36, 37);
                            System.out.println(" if(seleccion==0 || (seleccion==1 && SC.juego_grabado==false))");
                            playGame(panel);
                            action = panel.result;
                            // The chosen card is kept as the player's nation for the rest of the
                            // tournament.
                            GameUtil.playerNation = panel.selectedCard();
                            menuSelection = 1;
                        }
                        if (menuSelection == 1) {
                            int solvedCount = 0;
                            int stageIndex = 0;
                            // Results are 0 for a win and 1 for a loss once a stage is played, so
                            // a negative entry means it has not been played yet.
                            while (stageIndex < GameUtil.eventResults.length) {
                                if (GameUtil.eventResults[stageIndex] >= 0) {
                                    solvedCount++;
                                }
                                stageIndex++;
                            }
                            // Tournament loop: pick a stage, play it, record the result, and
                            // repeat until the tournament ends, action is 3, or action is 4.
                            while (true) {
                                int gameId = 0;
                                // The stage menu is shown only for action 0 or 5, so a crashed
                                // game (5) also returns here.
                                if (action == 0 || action == 5) {
                                    if (panel == null) {
                                        panel = new Menu();
                                    }
                                    panel.showLevel = true;
                                    panel.order = GameUtil.eventOrder;
                                    panel.markMap = GameUtil.eventResults;
                                    panel.setupTiles(68, 2, 5);
                                    panel.layoutCards(5, 0, GameUtil.centerX, 0 + GameUtil.centerY, 3);
                                    panel.setTextIndices(43, 44);
                                    // The stage level comes from the row for the current
                                    // difficulty and the column for the number solved. For
                                    // example, difficulty 0 with 5 solved gives 1, and difficulty
                                    // 2 with 0 solved gives 2.
                                    stageLevel = this.levelTable[GameUtil.level][solvedCount];
                                    panel.variant = stageLevel;
                                    int completion = 5;
                                    for (int itemIndex = 0; itemIndex < 5; itemIndex++) {
                                        // completion stays 5 only if all five listed items have
                                        // already been played.
                                        if (GameUtil.eventResults[panel.mapIndex(itemIndex)] < 0) {
                                            completion = 0;
                                            break;
                                        }
                                    }
                                    // The offset passed to the menu is 5 when every listed stage
                                    // has a result, otherwise 0.
                                    panel.orderOffset = completion;
                                    playGame(panel);
                                    action = panel.result;
                                    gameId = panel.selectedCard();
                                }
                                // The menu is discarded so the next pass rebuilds it from the
                                // current results.
                                panel = null;
                                releaseGame();
                                GameUtil.stopSound();
                                Scene gameScene = null;
                                boolean won = false;
                                int gainedScore = 0;
                                int resultScore = 0;
                                if (action == 0) {
                                    gameScene = createGame(gameId);
                                    gameScene.variant = stageLevel;
                                    try {
                                        playGame(gameScene);
                                        won = gameScene.won;
                                        gainedScore = gameScene.bestScore;
                                        // Score is the game's best plus 1000 for a win plus 250
                                        // per stage level. For example, a best of 320, a win and
                                        // level 2 give 320 + 1000 + 500 = 1820.
                                        resultScore = gameScene.getBestScore() + (won ? 1000 : 0) + (stageLevel * 250);
                                        action = gameScene.result;
                                        if (action < 0) {
                                            action = 5; // playRound's -1: the game crashed
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        action = 5;
                                    } catch (Error e) {
                                        e.printStackTrace();
                                        action = 5;
                                    }
                                }
                                // The font is reloaded after every game, whatever the game loaded
                                // while it ran.
                                GameUtil.loadFont(0, 1);
                                releaseGame();
                                boolean tournamentOver = false;
                                if (action == 0) {
                                    // Only action 0 records a result. The stage is marked 0 for a
                                    // win or 1 for a loss, which also counts it as played.
                                    GameUtil.eventResults[gameId] = won ? (short) 0 : (short) 1;
                                    GameUtil.tournamentSaved = false;
                                    tournamentOver = true;
                                    solvedCount++;
                                    if (!won) {
                                        GameUtil.lives--;
                                    }
                                    GameUtil.tournamentScore += resultScore;
                                    // The round continues while lives stay at zero or above and
                                    // fewer than ten stages are solved. Otherwise tournamentOver ends
                                    // the round.
                                    if (GameUtil.lives >= 0 && solvedCount < 10) {
                                        // A game in progress is marked as saved, so a later
                                        // selection 1 resumes it and does not start a new
                                        // tournament.
                                        GameUtil.tournamentSaved = true;
                                        tournamentOver = false;
                                    }
                                    // The world-record check and the phone prompt both use the
                                    // game's own best score, not the tournament total with its
                                    // bonuses.
                                    pendingScore = gainedScore;
                                    if (GameUtil.updateWorldRecord(gameId, stageLevel, gainedScore)) {
                                        GameUtil.recordsBroken++;
                                    }
                                    GameUtil.saveRecords();
                                    serviceCanvas.promptPhone(0, pendingScore);
                                }
                                if (tournamentOver) {
                                    // Lives of zero or more here mean the tournament ended because
                                    // ten stages were solved, so the win scene and credits play
                                    // first.
                                    if (GameUtil.lives >= 0) {
                                        GameStage winStage = new GameStage(3);
                                        winStage.image = this.backgroundImage;
                                        winStage.bgImage = this.titleImage;
                                        playGame(winStage);
                                        runSprites();
                                    }
                                    this.newHighScore = false;
                                    int levelIndex = GameUtil.level;
                                    // The comparison uses <=, so a tie also replaces the stored
                                    // best and counts as a new high score.
                                    if (GameUtil.bestScores[levelIndex] <= GameUtil.tournamentScore) {
                                        GameUtil.bestScores[levelIndex] = GameUtil.tournamentScore;
                                        GameUtil.bestRecordsBroken[levelIndex] = (short) GameUtil.recordsBroken;
                                        this.newHighScore = true;
                                    }
                                    while (serviceCanvas.tick()) GameUtil.sleep(2); // the score upload (promptPhone) ends first, or its form hides the timed final screen
                                    showFinalScore();
                                    GameUtil.saveRecords();
                                    // After the final score the tournament loop ends and control
                                    // returns to the main menu.
                                    break;
                                }
                                // Action 3 leaves the tournament without ending it, so
                                // tournamentSaved keeps its value and selection 1 can resume it.
                                if (action == 3) {
                                    break;
                                }
                                if (action == 4) {
                                    // Action 4 ends the main loop as well, so control reaches
                                    // notifyDestroyed() at the end of run().
                                    didFullRun = true;
                                    break;
                                }
                            }
                            if (didFullRun) {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {

                // Any Exception or Error that reaches this point ends the loop. The MIDlet is then
                // destroyed.
                e.printStackTrace();
            } catch (Error e) {

                e.printStackTrace();
            }

            // Reached after the didFullRun break or a caught failure. The menu's own exits return
            // earlier.
            midlet.notifyDestroyed();
        }
    }
