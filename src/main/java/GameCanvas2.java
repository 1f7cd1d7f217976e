import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

    /**
     * Top-level canvas and game driver: run() loads resources, then loops over the main menu,
     * mini-games and result screens until an exit is requested. The static field screen selects
     * what paint() draws: 4 is the active Scene, 5 the loading image, 10 the final result, 11 and
     * 30 the scrolling splash, 14 the yes/no prompt, 15 the paged text and 17 the title.
     */
    public final class GameCanvas2 extends KeyCanvas implements Runnable {
        private int pendingScore = 0;
        public static int frameCount = 0;
        public static boolean initialized = false;
        private static Image lastImage = null;
        public static int level = 0;
        public static boolean gameActive = false;
        public static boolean paused = false;
        public static boolean trialMode = false;
        public static GameCanvas3 gameState;
        public static TextLayout label = null;
        private static TextLayout labelShadow = null;
        private static int[] tintColors = null;
        /**
         * Start row for the scrolling credits text in paintSplash. It is reset here whenever the
         * text scrolls past its last row.
         */
        private int scrollY = 235;
        public static int screen = 0;
        /**
         * Checked before anything else in run() and paint(). Any value above zero stops the normal
         * menu flow and starts the exit sequence.
         */
        public static int pendingAction = 0;
        MIDlet midlet;
        private Scene currentGame;
        private Image backgroundImage;
        private Image titleImage;
        private Sprite[] sprites;
        private int[] spriteSpeeds;
        private char[] currentText;
        private int progress;
        private int clipX;
        private int clipY;
        private LevelPanel dialog;
        /**
         * Rows are indexed by GameUtil.currentLevel (0..2) and columns by the number of solved
         * stages (0..9). Each entry is the stage level of the next game. For example, row 1 with 6
         * solved gives 2.
         */
        private short[][] levelTable;
        private boolean newHighScore;
        private int offsetY;

        public GameCanvas2() {
            (new char[1])[0] = '<';
            (new char[1])[0] = '>';
            // solvedCount is used as a column index and never reaches 10 here. A round ends when
            // solvedCount < 10 fails, so each row needs ten entries.
            levelTable = new short[][]{{0, 0, 0, 0, 0, 1, 1, 1, 1, 1}, {0, 0, 0, 1, 1, 1, 2, 2, 2, 3}, {2, 2, 2, 2, 2, 2, 2, 3, 3, 3}};
            // There is one tint entry, shared by label and labelShadow. Both layouts reference the
            // same array.
            tintColors = new int[]{16711680};
            label = new TextLayout();
            label.setFont(ScreenConfig.font);
            label.setColorTable(tintColors);
            labelShadow = new TextLayout();
            labelShadow.setFont(ScreenConfig.font);
            labelShadow.setColorTable(tintColors);
        }


        /**
         * Shows the final score panel (screen 10) for about five seconds, or until shouldExit()
         * returns true. Afterwards it releases the dialog and the background.
         */
        private void runIntro() {
            screen = 10;
            this.backgroundImage = GameUtil.res.readImage(62);
            // The "#1" marker in text 3 is replaced with the decimal score. paint() later draws
            // only the part after the first 'N' in this text.
            this.currentText = GameUtil.formatText(GameUtil.texts[3], "#1", new StringBuffer().append("").append(GameUtil.score).toString());
            this.dialog = GameUtil.createPanel();
            this.dialog.setSize(170, 74);
            this.dialog.setPosition(GameUtil.centerX, GameUtil.centerY);
            this.dialog.label = GameUtil.texts[28];
            GameUtil.playMusic(96);
            // initLevel() is called just before the loop. The loop then measures its five seconds
            // from elapsedMillis(), so this call looks like the point where that timer starts.
            GameUtil.initLevel();
            GameUtil.iconFlags = 2;
            // flushFrame() comes before the exit check, so at least one frame is always shown.
            while (GameUtil.elapsedMillis() < 5000) {
                flushFrame();
                if (GameUtil.shouldExit()) {
                    break;
                }
                GameUtil.pause(2);
            }
            this.dialog = null;
            this.backgroundImage = null;
        }

        /**
         * Draws a 150-pixel band centred vertically. offsetY is set in runSprites/startRound as
         * (height - 150) / 2. For example, a height of 320 gives offsetY 85 and a band from 85 to
         * 235. Black bars are drawn over the rest afterwards.
         */
        private void paintSplash(Graphics g) {
            Math.max((this.progress - 150) / 18, 0);
            int bandEnd = this.offsetY + 150;
            GameUtil.drawImageRegion(g, this.backgroundImage, 80, 0, this.offsetY, GameUtil.width, 150);
            for (int i = 0; i < 9; i++) {
                this.sprites[i].drawFrame(g, 0, this.offsetY, GameUtil.width, 150, 0, 0, false);
            }
            label.setSize(ScreenConfig.screenWidth / 2, ScreenConfig.screenHeight);
            label.setDefaultColor(16777215);
            if (screen == 30) {
                label.setText(GameTexts.introText);
            } else {
                label.setText(GameTexts.aboutText);
            }
            // The scroll depends on the clock's parity, so the text moves up one pixel on roughly
            // half the frames and does not follow the tick count.
            if (System.currentTimeMillis() % 2 == 0) {
                this.scrollY--;
            }
            // Once the text is nine rows above the top, it wraps back to 235.
            if (this.scrollY <= -9 * ScreenConfig.rowHeight) {
                this.scrollY = 235;
            }
            // Anchor 17 is HCENTER|TOP. The x position centres a half-width text box on the screen
            // centre.
            label.paint(g, GameUtil.centerX - (ScreenConfig.screenWidth / 4), this.scrollY, 17);
            GameUtil.drawBackground(g);
            g.setColor(0);
            // The bottom bar starts at bandEnd and is offsetY tall, which matches the top bar
            // because the band is centred.
            g.fillRect(0, 0, GameUtil.width, this.offsetY);
            g.fillRect(0, bandEnd, GameUtil.width, this.offsetY);
        }

        /**
         * Plays the flying-sprite credits on screen 11. It runs for 150 ticks plus 18 ticks per
         * line of text 72, with one tick every 50 ms. For example, 10 lines gives 330 ticks, about
         * 16.5 s. A shouldExit() call ends it early.
         */
        private void runSprites() {
            this.scrollY = 235;
            screen = 11;
            this.currentText = GameUtil.texts[72];
            int totalTicks = 150 + (18 * GameUtil.countLines(this.currentText, 0));
            // This must be set before the loop, because paintSplash reads offsetY on every frame.
            this.offsetY = (GameUtil.height - 150) >> 1;
            this.backgroundImage = GameUtil.res.readImage(62);
            Sprite effectSprite = Sprite.loadWithPalette(96, 75 + GameUtil.randomInt(0, 3, true), GameUtil.paletteData[6]);
            Sprite baseSprite = Sprite.loadWithPalette(94, 95, GameUtil.palettes[6]);
            this.sprites = new Sprite[9];
            this.spriteSpeeds = new int[9];
            for (int i = 0; i < 9; i++) {
                this.sprites[i] = new Sprite();
                this.sprites[i].copyFrom(baseSprite);
                this.sprites[i].setState(0);
                // Both bounds are 3000, so every sprite gets the same speed.
                this.spriteSpeeds[i] = GameUtil.randomInt(3000, 3000, true);
                // The sprites start far off-screen, at x greater than width + 20. The first loop
                // pass therefore respawns each one to the left at a random height.
                this.sprites[i].setPosition(10000, 10000);
                // All nine sprites share one effect sprite as their first child.
                this.sprites[i].children[0] = effectSprite;
                this.sprites[i].setSpeed(this.spriteSpeeds[i]);
            }
            this.progress = 0;
            GameUtil.initLevel();
            GameUtil.playMusic(96);
            GameUtil.iconFlags = 2;
            while (this.progress < totalTicks) {
                int dt = GameUtil.frameDelta();
                // progress is recomputed from elapsed time and is not incremented. The run length
                // therefore stays independent of the frame rate.
                this.progress = GameUtil.elapsedMillis() / 50;
                flushFrame();
                if (GameUtil.shouldExit()) {
                    break;
                }
                for (int i2 = 0; i2 < 9; i2++) {
                    this.sprites[i2].advance(dt);
                    Sprite sprite = this.sprites[i2];
                    // The horizontal step is speed times frame delta, so faster frames give
                    // smaller steps.
                    sprite.move(this.spriteSpeeds[i2] * dt, 0);
                    if (this.sprites[i2].x > GameUtil.width + 20) {
                        // Respawns the sprite between 50 and 2*width pixels left of the screen.
                        // This staggers when each sprite comes back into view. The vertical
                        // position keeps a 40-pixel margin from the top and bottom.
                        this.sprites[i2].setPosition(-GameUtil.randomInt(50, GameUtil.width << 1, true), GameUtil.randomInt(40, GameUtil.height - 40, true));
                    }
                }
                GameUtil.pause(2);
            }
            this.backgroundImage = null;
            this.sprites = null;
            this.spriteSpeeds = null;
            this.currentText = null;
        }

        /**
         * This does the same as runSprites, except that won selects screen 30, which shows
         * introText. Otherwise it uses screen 11, which shows aboutText.
         */
        private void startRound(boolean won) {
            this.scrollY = 235;
            if (won) {
                screen = 30;
            } else {
                screen = 11;
            }
            this.currentText = GameUtil.texts[72];
            int totalTicks = 150 + (18 * GameUtil.countLines(this.currentText, 0));
            this.offsetY = (GameUtil.height - 150) >> 1;
            this.backgroundImage = GameUtil.res.readImage(62);
            Sprite effectSprite = Sprite.loadWithPalette(96, 75 + GameUtil.randomInt(0, 3, true), GameUtil.paletteData[6]);
            Sprite baseSprite = Sprite.loadWithPalette(94, 95, GameUtil.palettes[6]);
            this.sprites = new Sprite[9];
            this.spriteSpeeds = new int[9];
            for (int i = 0; i < 9; i++) {
                this.sprites[i] = new Sprite();
                this.sprites[i].copyFrom(baseSprite);
                this.sprites[i].setState(0);
                this.spriteSpeeds[i] = GameUtil.randomInt(3000, 3000, true);
                this.sprites[i].setPosition(10000, 10000);
                this.sprites[i].children[0] = effectSprite;
                this.sprites[i].setSpeed(this.spriteSpeeds[i]);
            }
            this.progress = 0;
            GameUtil.initLevel();
            GameUtil.playMusic(96);
            GameUtil.iconFlags = 2;
            while (this.progress < totalTicks) {
                int dt = GameUtil.frameDelta();
                this.progress = GameUtil.elapsedMillis() / 50;
                flushFrame();
                if (GameUtil.shouldExit()) {
                    break;
                }
                for (int i2 = 0; i2 < 9; i2++) {
                    this.sprites[i2].advance(dt);
                    Sprite sprite = this.sprites[i2];
                    sprite.move(this.spriteSpeeds[i2] * dt, 0);
                    if (this.sprites[i2].x > GameUtil.width + 20) {
                        this.sprites[i2].setPosition(-GameUtil.randomInt(50, GameUtil.width << 1, true), GameUtil.randomInt(40, GameUtil.height - 40, true));
                    }
                }
                GameUtil.pause(2);
            }
            this.backgroundImage = null;
            this.sprites = null;
            this.spriteSpeeds = null;
            this.currentText = null;
        }

        /**
         * Drawing always comes from the static screen state that run() sets. The iconFlags
         * soft-key icons at the end are drawn on every screen except during the exit sequence.
         */
        public final void paint(Graphics g) {
            // During the exit sequence, only the closing image is drawn over black. The 1000x1000
            // clip and fill cover any screen size.
            if (pendingAction > 0) {

                g.setClip(0, 0, 1000, 1000);
                g.setColor(0);
                g.fillRect(0, 0, 1000, 1000);
                if (lastImage != null) {
                    g.drawImage(lastImage, 0, 0, 0);
                }
                return;
            }
            if (screen == 4) {
                if (this.currentGame != null) {
                    Scene canvas = this.currentGame;
                    Graphics graphics1 = g;
                    Scene lac = canvas;

                    // needsClear gives a single full black clear. The flag is reset, so later
                    // frames draw over the previous content.
                    if (lac.needsClear) {
                        graphics1.setColor(0);
                        graphics1.fillRect(0, 0, GameUtil.width, GameUtil.height);
                        lac.needsClear = false;
                    }
                    lac.paint(graphics1);
                    if (lac.menuBar.visible)
                        lac.menuBar.paint(graphics1);
                    if (lac.phase == 1) {
                        // The bottom bar is redrawn only when scorePending is set, and the flag is
                        // cleared afterwards. Between updates the bar keeps its pixels.
                        if (lac.showBottomBar && lac.scorePending) {
                            GameUtil.drawBackground(graphics1);
                            graphics1.setColor(0);
                            graphics1.fillRect(0, GameUtil.height - 23, GameUtil.width, 23);
                            graphics1.setColor(9803157);
                            graphics1.fillRect(0, (GameUtil.height - 23) + 2, GameUtil.width, 2);
                            int barEdge = 0;
                            // The right divider mirrors the left one at x = 68 (50 + 18), minus
                            // one pixel.
                            int lineRight = ((GameUtil.width - 50) - 18) - 1;
                            int barY = GameUtil.height - 16;
                            graphics1.drawLine(50 + 18, barY, 50 + 18, barY + 13);
                            graphics1.drawLine(lineRight, barY, lineRight, barY + 13);
                            int balls = GameUtil.height - 3;
                            int hint = GameUtil.height - 4;
                            GameUtil.drawText(5, graphics1, lac.iconSlot, barEdge + 16, hint, 36, 0, 0);
                            GameUtil.drawText(0, graphics1, lac.iconMid, barEdge + 30, balls, 36, 0, 0);
                            int scoreWidth = GameUtil.measureText(lac.scoreText, 0, 0, lac.scoreText.length, 0, 0);
                            int extraWidth = 0;
                            GameUtil.drawText(0, graphics1, lac.scoreText, (GameUtil.width - 16) - extraWidth, balls, 40, 0, 0);
                            GameUtil.drawText(5, graphics1, lac.labelIcon, (((GameUtil.width - scoreWidth) - 14) - 16) + 1, hint, 36, 0, 0);
                            if (lac.ballCount > 0) {
                                Image ballImage = lac.ballImage;
                                short[] ballLayout = lac.ballLayout;
                                int ballCount = lac.ballCount;
                                int anchorX = GameUtil.centerX;
                                int anchorY = GameUtil.height;
                                // The row width is n icons plus 4-pixel gaps between them. For
                                // example, with three 10-pixel icons it is 30 + 8 = 38, centred on
                                // centerX.
                                int totalWidth = (ballLayout[2] * ballCount) + (4 * (ballCount - 1));
                                int startX = anchorX - totalWidth / 2;
                                GameUtil.drawBackground(graphics1);
                                for (int i = 1; i <= ballCount; i++) {
                                    Sprite.drawSpriteImage(ballImage, graphics1, ballLayout, 0, startX, anchorY - ballLayout[3], 20);
                                    startX += ballLayout[2] + 4;
                                }
                            }
                            lac.scorePending = false;
                        }
                        if (lac.overlay != null) {
                            lac.overlay.paint(graphics1);
                        }
                        if (lac.showLives) {
                            int x = 0;
                            int y = 7;
                            int width = GameUtil.lifeIcon.getWidth();
                            GameUtil.drawBackground(graphics1);
                            for (int i = 1; i <= GameUtil.lives; i++) {
                                // Life icons are laid out from the right edge leftwards. Each one
                                // is width + 2 further left than the last.
                                int iconX = (((x + GameUtil.width) - 7) + 2) - (i * (width + 2));
                                graphics1.drawImage(GameUtil.lifeIcon, iconX, y, 20);
                            }
                            GameUtil.drawText(0, graphics1, lac.hudIcon, x + 7, y, 20, 0, 0);
                        }
                        lac.drawHud(graphics1);
                    } else if (lac.phase == 0 || lac.phase == 2) {
                        lac.drawBase(graphics1, true);
                        if (lac.phase == 0) {
                            lac.menuView.paint(graphics1);
                        }
                        if (lac.phase == 2) {
                            int topY = lac.menuView.screenY;
                            int optionSpan = lac.menuView.anchorY - 25;
                            // The option span is split into five rows. The remainder after integer
                            // division is split evenly above and below. Six panels are drawn, so
                            // the sixth sits one row below that span.
                            int rowHeight = optionSpan / 5;
                            int startY = topY + ((optionSpan - (rowHeight * 5)) >> 1);
                            for (int i2 = 0; i2 < 6; i2++) {
                                LevelPanel panel = GameUtil.optionPanels[i2];
                                panel.setSize(lac.optionSet.optionWidth, 25);
                                panel.setAnchor(17);
                                panel.setPosition(GameUtil.centerX, startY + (i2 * rowHeight));
                                panel.paint(graphics1);
                            }
                        }
                    }
                    if (lac.showBackground)
                        GameUtil.drawImageRect(graphics1, GameUtil.bgImage, 0, 0, GameUtil.width, GameUtil.height);
                    if (lac.messageCount > 0) {
                        int optionIndex;
                        // The string from the marker for selectedIndex up to the next 'N' is the
                        // text of the selected option. If no marker is found, the message start is
                        // used. If no 'N' is found, the message end is used.
                        int startIdx = Scene.findMarker(lac.message, lac.selectedIndex);
                        if (startIdx == -1) {
                            startIdx = 0;
                        }
                        int endIdx = GameUtil.findChar(lac.message, 'N', startIdx);
                        if (endIdx == -1) {
                            endIdx = lac.message.length;
                        }
                        int textTop = lac.textY;
                        // The title is drawn above the option text. textTop then moves down by the
                        // title height, which is capped at 200.
                        if (lac.titleCount > 0 && lac.titleWidth > 0) {
                            lac.titleBar.paint(graphics1);
                            if (lac.titleText != null) {
                                int titleH = GameUtil.minOf(lac.titleWidth, 200);
                                int titleOffset2 = 0 + 2;
                                GameUtil.setTextStyle(graphics1, ScreenConfig.font, 16777215);
                                graphics1.drawString(GameUtil.localize(lac.titleText), lac.textX, textTop - titleH + titleOffset2, 17);
                                textTop += titleH;
                            }
                        }
                        int len = (endIdx - startIdx) - 0;
                        // An option that starts with '#' followed by a digit is drawn from the
                        // digits array at that index, not as literal text.
                        if (lac.message[startIdx + 0] == '#') {
                            optionIndex = lac.message[startIdx + 0 + 1] - 48;
                            GameUtil.setTextStyle(graphics1, ScreenConfig.font, 16777215);
                            graphics1.drawString(GameUtil.localize(String.valueOf(lac.digits[optionIndex])), lac.textX, (textTop - (ScreenConfig.rowHeight / 2)) + 2, 17);
                        } else {
                            String substring = GameUtil.localize(String.valueOf(lac.message).substring(startIdx + 0, startIdx + 0 + len));
                            // Options ending in this suffix are drawn in red (0xFF0000). All
                            // others are drawn in white.
                            if (substring.endsWith("\u66f4\u591a\u6e38\u620f")) {
                                GameUtil.setTextStyle(graphics1, ScreenConfig.font, 16711680);
                            } else {
                                GameUtil.setTextStyle(graphics1, ScreenConfig.font, 16777215);
                            }
                            graphics1.drawString(GameUtil.localize(String.valueOf(lac.message).substring(startIdx + 0, startIdx + 0 + len)), lac.textX, (textTop - (ScreenConfig.rowHeight / 2)) + 2, 17);
                        }
                        // The arrows appear only when there is an option before or after the
                        // selected one.
                        if (lac.selectedIndex > 0) {
                            GameUtil.drawText(0, graphics1, GameUtil.arrowLeft, lac.textX, textTop - 17, 3, 0, 0);
                        }
                        if (lac.selectedIndex < lac.optionCount - 1) {
                            GameUtil.drawText(0, graphics1, GameUtil.arrowRight, lac.textX, textTop + 17, 3, 0, 0);
                        }
                    }
                }
            } else {
                int i3;
                if (screen == 17) {
                    int i4 = titleImage.getWidth();
                    i3 = (GameUtil.width - i4) >> 1;
                    int now = GameUtil.elapsedMillis() / 200;
                    int scrollTop = backgroundImage.getHeight();
                    // now advances once every 200 ms. The background scrolls down, wrapping at its
                    // own height. The title scrolls up, wrapping at the title height.
                    int shiftY = scrollTop - (now % scrollTop);
                    int shiftX = now % titleImage.getHeight();
                    GameUtil.drawImageRect(g, this.backgroundImage, 0, (scrollTop - shiftY) - scrollTop, i3, GameUtil.height + scrollTop);
                    GameUtil.drawImageRect(g, this.backgroundImage, (GameUtil.width - i3) - 5, (scrollTop - shiftY) - scrollTop, i3 + 8, GameUtil.height + scrollTop);
                    GameUtil.setDrawMode(g, 1);
                    GameUtil.drawImageRect(g, titleImage, i3, -shiftX, i4, GameUtil.height + shiftX);
                    for (Sprite drawSprite : this.sprites) {
                        if (drawSprite != null) {
                            drawSprite.draw(g);
                        }
                    }
                    // The same dialog is painted twice. First it is bottom-anchored with text 5,
                    // then top-anchored with currentText. The anchor and label must be set again
                    // before each paint.
                    this.dialog.setAnchor(33);
                    this.dialog.label = GameUtil.texts[5];
                    this.dialog.setPosition(GameUtil.centerX, GameUtil.height);
                    this.dialog.paint(g);
                    this.dialog.setAnchor(17);
                    this.dialog.label = this.currentText;
                    this.dialog.setPosition(GameUtil.centerX, 0);
                    this.dialog.paint(g);
                }
                if (screen == 14) {
                    System.out.println("paint PREGUNTA");
                    i3 = 0 + 80;
                    GameUtil.drawImageRegion(g, this.backgroundImage, i3, 0, 0, GameUtil.width, GameUtil.height);
                    this.dialog.setAnchor(3);
                    this.dialog.setSize(GameUtil.width + 10, GameUtil.minOf(GameUtil.height, 400));
                    this.dialog.setPosition(GameUtil.centerX, GameUtil.minOf(GameUtil.height, 450));
                    this.dialog.label = this.currentText;
                    this.dialog.paint(g);
                    this.dialog.setAnchor(33);
                    this.dialog.setSize(GameUtil.width + 14, 34);
                    this.dialog.setPosition(GameUtil.centerX, GameUtil.height + 4);
                    this.dialog.label = null;
                    this.dialog.paint(g);
                    GameUtil.setTextStyle(g, ScreenConfig.font, 16777215);
                    i3 = ScreenConfig.rowHeight / 2;
                    int i5 = GameUtil.height - 13;
                    g.drawString(GameUtil.localize("no"), 0 + 3, i5 - i3, 20);
                    g.drawString(GameUtil.localize("yes"), GameUtil.width - 3, i5 - i3, 24);
                }
                if (screen == 10) {
                    i3 = 0 + 80;
                    GameUtil.drawImageRegion(g, this.backgroundImage, i3, 0, 0, GameUtil.width, GameUtil.height);
                    this.dialog.paint(g);
                    GameUtil.setTextStyle(g, ScreenConfig.font, 16777215);
                    // Only the text after the first 'N' in currentText is appended to the prefix.
                    // This uses the score text built in runIntro.
                    g.drawString(new StringBuffer().append(GameTexts.chineseTexts[104]).append(String.valueOf(this.currentText).substring(String.valueOf(this.currentText).indexOf("N") + 1)).toString(), GameUtil.centerX, GameUtil.height - 10 - ScreenConfig.rowHeight, 17);
                    if (this.newHighScore) {
                        GameUtil.setTextStyle(g, ScreenConfig.font, 16777215);
                        g.drawString(GameUtil.localize(GameUtil.texts[2]), GameUtil.centerX, 10, 17);
                    }
                }
                if (screen == 15) {
                    GameUtil.drawBackground(g);
                    g.setColor(0);
                    g.fillRect(0, 0, GameUtil.width, GameUtil.height);
                    // Draws the page of currentText that starts at the current progress, as
                    // located by scanIndex.
                    int start = GameUtil.scanIndex(this.currentText, this.progress, 0);
                    GameUtil.drawTextBox(g, this.currentText, start, 0, GameUtil.height, GameUtil.centerX, GameUtil.centerY, 3, 0, 18, 0);
                }
                if (screen == 11 || screen == 30) {
                    paintSplash(g);
                }
                if (screen == 5) {
                    GameUtil.drawBackground(g);
                    g.setColor(0);
                    g.fillRect(0, 0, GameUtil.width, GameUtil.height);
                    this.clipX = GameUtil.centerX - (this.backgroundImage.getWidth() / 2);
                    this.clipY = GameUtil.centerY - (this.backgroundImage.getHeight() / 2);
                    g.drawImage(this.backgroundImage, this.clipX, this.clipY, 20);
                }
            }
            if (GameUtil.iconFlags > 0) {
                // Bit 2 selects the alternate left icon. A value of 4 or more also draws the
                // right-side icon.
                GameUtil.drawText(0, g, (GameUtil.iconFlags & 2) == 0 ? GameUtil.arrowRight : GameUtil.iconAlt, 2, GameUtil.height - 2, 36, 0, 0);
                if (GameUtil.iconFlags >= 4) {
                    GameUtil.drawText(0, g, GameUtil.arrowRight, GameUtil.width - 2, GameUtil.height - 2, 40, 0, 0);
                }
            }
        }

        /**
         * The scene is attached to this canvas and screen 4 is set before play() blocks.
         * Exceptions from play() are only logged, and -1 is returned in that case.
         */
        private int playGame(Scene canvas) {
            gameActive = false;
            System.out.println("jugarJuego()");
            int action = -1;
            this.currentGame = canvas;
            canvas.canvas = this;
            screen = 4;
            try {
                action = canvas.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return action;
        }

        private void releaseGame() {
            this.currentGame = null;
            GameUtil.releaseResources();
        }

        /**
         * Maps a game id (0..9) to a new Scene. Any other id returns null. Only type 2 sets
         * trialMode, and every call clears it first.
         */
        private static Scene createGame(int type) {
            trialMode = false;
            if (type == 0) {
                return new RaceScene2(false);
            }
            if (type == 1) {
                return new RaceScene();
            }
            if (type == 2) {
                trialMode = true;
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

        /**
         * The main game thread. It loads resources, plays the intro text, then loops over the menu
         * until the exit sequence or a full run ends it. Any exception or error ends the MIDlet.
         */
        public final void run() {
            try {
                super.setFullScreenMode(true);
                GameUtil.bindCanvas(this);

                // The small archive supplies the loading images, fonts, sprite banks and audio
                // setup. It is unloaded before the main archive is loaded.
                GameUtil.res.load("bbfijo", 26861);
                this.backgroundImage = GameUtil.res.readImage(0);
                screen = 5;
                // Draws the loading screen (screen 5) once, before the slower resource setup.
                flushFrame();
                GameUtil.initLevel();
                this.titleImage = GameUtil.res.readImage(1);

                GameUtil.bindResources(GameUtil.res);
                GameUtil.setFontId(7);
                GameUtil.setLayoutEntry(3, 0);
                GameUtil.setLayoutEntry(7, 2);
                GameUtil.setLayoutEntry(11, 3);
                GameUtil.setLayoutEntry(15, 4);
                GameUtil.setLayoutEntry(19, 5);

                GameUtil.spriteBank.load(GameUtil.res.readBytes(23), 0, 0);
                GameUtil.spriteBank.load(GameUtil.res.readBytes(24), 1, 1);
                GameUtil.spriteBank.load(GameUtil.res.readBytes(25), 1, 2);
                GameUtil.spriteBank.load(GameUtil.res.readBytes(26), 1, 3);
                GameUtil.spriteBank.load(GameUtil.res.readBytes(27), 1, 4);
                GameUtil.spriteBank.load(GameUtil.res.readBytes(28), 1, 5);
                GameUtil.initAudio();
                GameUtil.initInput();
                GameUtil.res.unload();
                GameUtil.res.load("bb", 214505);

                repaint();
                this.backgroundImage = null;
                this.titleImage = null;

                screen = 4;
                this.currentText = GameUtil.texts[4];
                this.progress = 0;
                GameUtil.iconFlags = 5;
                // Steps through the pages of text 4 until scanIndex returns -1. Each page waits in
                // pollKey for a key press.
                while (GameUtil.scanIndex(this.currentText, this.progress, 0) != -1) {
                    flushFrame();
                    pollKey(-1, 65535);
                    int i2 = this.progress + 1;
                    this.progress = i2;
                }

                this.currentText = null;

                System.out.println("preguntaSequence");
                screen = 4;
                GameUtil.iconFlags = 0;
                this.currentText = GameUtil.texts[29];
                this.backgroundImage = GameUtil.res.readImage(62);
                this.dialog = GameUtil.createPanel();
                this.currentText = null;
                this.backgroundImage = null;
                this.dialog = null;

                System.out.println(new StringBuffer().append("enableSoundEffect = ").append(Settings.soundOn).toString());
                boolean selected = Settings.soundOn;
                if (selected) {
                    System.out.println("music!!!!!!!!!!!!");
                }
                GameUtil.musicOn = selected;
                boolean didFullRun = false;
                // In the exit sequence, case 1 loads the closing image and moves to case 2. Case 2
                // then repaints on every pass and never reaches notifyDestroyed, so the loop keeps
                // spinning. Cases 3 and 4 destroy the MIDlet, and case 3 also opens the portal
                // page first.
                while (true) {
                    if (pendingAction > 0) {
                        // exit sequence: load the closing image, show it, then leave
                        switch (pendingAction) {
                            case 1:
                                try {
                                    lastImage = Image.createImage("/last.png");
                                } catch (RuntimeException e2) {
                                }
                                pendingAction = 2;
                                continue;
                            case 2:
                                repaint();
                                continue;
                            case 3:
                                midlet.platformRequest("http://portal.example/more");
                                break;
                            case 4:
                                break;
                            default:
                                continue;
                        }
                        midlet.notifyDestroyed();
                        continue;
                    }
                    if (!gameState.tick()) {
                        GameStage firstMenu = new GameStage(0);
                        playGame(firstMenu);
                        int stageLevel = firstMenu.secondChoice;
                        int currentGameId = firstMenu.thirdChoice;
                        int menuSelection = firstMenu.menuChoice;
                        releaseGame();
                        // When hasGames() is false, one menu entry is missing, so each later
                        // selection index moves down by one.
                        int optionOffset = gameState.hasGames() ? 0 : 1;
                        if (gameState.hasGames() && menuSelection == 3) {
                            midlet.platformRequest("http://portal.example/more");
                            midlet.notifyDestroyed();
                        }
                        if (menuSelection == 5 - optionOffset) {
                            gameState.showRankList();
                        }
                        if (menuSelection == 7 - optionOffset || menuSelection == 6 - optionOffset) {
                            // Selection 6 (shifted) starts the round with won = true. Selection 7
                            // starts it with won = false.
                            boolean isSuccess = menuSelection != 6 - optionOffset ? false : true;
                            GameUtil.prepareGame();
                            startRound(isSuccess);
                        }
                        if (menuSelection == 8 - optionOffset) {
                            pendingAction = 1;
                        }
                        if (menuSelection == 4 - optionOffset) {
                            char[] levelLabel = GameUtil.texts[currentGameId + 44];
                            // The last character of the level label is overwritten with '1' plus
                            // the stage level. For example, level 2 gives '3'.
                            levelLabel[levelLabel.length - 1] = (char) (stageLevel + 49);
                            Scene stage = createGame(currentGameId);
                            stage.level = stageLevel;
                            GameUtil.score = 0;
                            GameUtil.prepareGame();
                            playGame(stage);
                            releaseGame();
                        }
                        MenuScene panel = null;
                        int action = 0;
                        // A new game, or "continue" with no saved game, runs the setup menu and
                        // then falls through into the continue path as selection 1.
                        if (menuSelection == 0 || (menuSelection == 1 && !GameUtil.hasSavedGame)) {
                            GameUtil.startNewGame(stageLevel);
                            panel = new MenuScene();
                            panel.setLayout(67, 2, 3);
                            panel.addPanel(6, 0, GameUtil.centerX, 0 + GameUtil.centerY, 3);
                            panel.addOption(36, 37);
                            System.out.println(" if(seleccion==0 || (seleccion==1 && SC.juego_grabado==false))");
                            playGame(panel);
                            action = panel.nextAction;
                            GameUtil.lastChoice = panel.getChoice();
                            menuSelection = 1;
                        }
                        if (menuSelection == 1) {
                            // Counts the stages already played, where a negative status means
                            // unplayed. This sets the starting column in levelTable.
                            int solvedCount = 0;
                            int stageIndex = 0;
                            while (stageIndex < GameUtil.levelStatus.length) {
                                if (GameUtil.levelStatus[stageIndex] >= 0) {
                                    solvedCount++;
                                }
                                stageIndex++;
                            }
                            while (true) {
                                int gameId = 0;
                                // Actions 0 and 5 show the stage menu again. Action 5 also comes
                                // back after a crashed game.
                                if (action == 0 || action == 5) {
                                    if (panel == null) {
                                        panel = new MenuScene();
                                    }
                                    panel.multiSelect = true;
                                    panel.itemIds = GameUtil.itemIds;
                                    panel.itemStatus = GameUtil.levelStatus;
                                    panel.setLayout(68, 2, 5);
                                    panel.addPanel(5, 0, GameUtil.centerX, 0 + GameUtil.centerY, 3);
                                    panel.addOption(43, 44);
                                    stageLevel = this.levelTable[GameUtil.currentLevel][solvedCount];
                                    panel.level = stageLevel;
                                    int completion = 5;
                                    for (int itemIndex = 0; itemIndex < 5; itemIndex++) {
                                        // completeFlag stays 5 only if all five listed items have
                                        // already been played.
                                        if (GameUtil.levelStatus[panel.itemState(itemIndex)] < 0) {
                                            completion = 0;
                                            break;
                                        }
                                    }
                                    panel.completeFlag = completion;
                                    playGame(panel);
                                    action = panel.nextAction;
                                    gameId = panel.getChoice();
                                }
                                panel = null;
                                releaseGame();
                                GameUtil.prepareGame();
                                Scene gameScene = null;
                                boolean submitScore = false;
                                int gainedScore = 0;
                                int resultScore = 0;
                                if (action == 0) {
                                    gameScene = createGame(gameId);
                                    gameScene.level = stageLevel;
                                    try {
                                        playGame(gameScene);
                                        submitScore = gameScene.won;
                                        gainedScore = gameScene.bonus;
                                        // The result is the game score, plus 1000 for a win, plus
                                        // 250 per stage level. For example, a score of 800 won at
                                        // level 2 gives 800 + 1000 + 500 = 2300.
                                        resultScore = gameScene.getScore() + (submitScore ? 1000 : 0) + (stageLevel * 250);
                                        action = gameScene.nextAction;
                                    } catch (Exception e3) {
                                        e3.printStackTrace();
                                        action = 5;
                                    } catch (Error e4) {
                                        e4.printStackTrace();
                                        action = 5;
                                    }
                                }
                                GameUtil.setLayoutEntry(0, 1);
                                releaseGame();
                                boolean isPenalty = false;
                                if (action == 0) {
                                    // A status of 0 marks a win and 1 marks a loss. Either way the
                                    // stage counts as played.
                                    GameUtil.levelStatus[gameId] = submitScore ? (short) 0 : (short) 1;
                                    GameUtil.hasSavedGame = false;
                                    isPenalty = true;
                                    solvedCount++;
                                    if (!submitScore) {
                                        GameUtil.lives--;
                                    }
                                    GameUtil.score += resultScore;
                                    // The round continues while lives stay at zero or above and
                                    // fewer than ten stages are solved. Otherwise isPenalty ends
                                    // the round.
                                    if (GameUtil.lives >= 0 && solvedCount < 10) {
                                        GameUtil.hasSavedGame = true;
                                        isPenalty = false;
                                    }
                                    pendingScore = gainedScore;
                                    boolean success = GameUtil.recordResult(gameId, stageLevel, gainedScore);
                                    if (success) {
                                        GameUtil.bonusCount++;
                                    }
                                    GameUtil.saveProgress();
                                    gameState.promptPhone(0, pendingScore);
                                }
                                // When the round ends, the win sequence runs only if lives remain.
                                // The best score is then updated on a tie or better, and the final
                                // score screen is shown.
                                if (isPenalty) {
                                    if (GameUtil.lives >= 0) {
                                        GameStage winStage = new GameStage(3);
                                        winStage.image = this.backgroundImage;
                                        winStage.bgImage = this.titleImage;
                                        playGame(winStage);
                                        runSprites();
                                    }
                                    this.newHighScore = false;
                                    int levelIndex = GameUtil.currentLevel;
                                    if (GameUtil.bestScores[levelIndex] <= GameUtil.score) {
                                        GameUtil.bestScores[levelIndex] = GameUtil.score;
                                        GameUtil.bestTimes[levelIndex] = (short) GameUtil.bonusCount;
                                        this.newHighScore = true;
                                    }
                                    runIntro();
                                    GameUtil.saveProgress();
                                    break;
                                }
                                if (action == 3) {
                                    break;
                                }
                                // Action 4 leaves both the stage loop and the main menu loop,
                                // which ends run().
                                if (action == 4) {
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
            } catch (Exception e5) {

                e5.printStackTrace();
            } catch (Error e6) {

                e6.printStackTrace();
            }

            // This is reached after a full run or an uncaught exception.
            midlet.notifyDestroyed();
        }
    }
