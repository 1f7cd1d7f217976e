/*
 * Collects key and touch input for a MIDP game canvas into one bit mask that the game loop polls.
 * keyPressed sets bits in keysHeld and keyReleased sets the same bits in keysReleased.
 * takeKeyState returns the held bits and only then drops the released ones, so a tap that starts
 * and ends between two polls still shows once. setKeyMask, readKey and pollKey build a wait for a
 * fresh press on top of takeKeyState. The pointer handlers turn touches on the soft-key corners or
 * the optional 3-by-3 keypad grid into keyPressed and keyReleased calls, and remember which bits a
 * touch set so lifting it clears them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

abstract class KeyCanvas extends GameCanvas implements Runnable {
    /**
     * Bits set by presses. They are cleared only in takeKeyState, once a matching release bit has
     * been seen.
     */
    int keysHeld = 0;
    /**
     * Release bits waiting for the next takeKeyState.
     */
    private int keysReleased = 0;
    /**
     * The value most recently returned by takeKeyState.
     */
    int keyStateSnapshot = 0;
    private int keyMask;
    /**
     * 1 when a masked press will be accepted. 0 while a key that was already held at setKeyMask
     * has not yet been seen released.
     */
    private int keyWaiting;
    private boolean repainting;
    private int pointerKeys; // the key bits the touch that is down has pressed

    KeyCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
    }

    public void run() {
    }

    public final synchronized void flagPause() {
        // Bit 0x40, the left soft key bit, is set as both held and released, so it appears in
        // exactly one takeKeyState snapshot.
        keysHeld |= 0x40;
        keysReleased |= 0x40;
    }

    final synchronized int takeKeyState() {
        // Example: bit 2 pressed and released before the poll leaves keysHeld 2 and keysReleased
        // 2, so this returns 2 and leaves keysHeld 0. A key that is still down has no release bit
        // and stays set.
        this.keyStateSnapshot = this.keysHeld;
        this.keysHeld &= ~this.keysReleased;
        this.keysReleased = 0;
        return this.keyStateSnapshot;
    }

    protected void hideNotify() {
        // Losing the screen reaches the game as the pause bit.
        this.flagPause();
    }

    // Waits for a key in the mask; a remaining time of 0 waits without limit.
    final int pollKey(int remaining, int mask) {
        int key = 0;
        // A mask of 0 waits for the fire bit 0x20.
        if (mask == 0) {
            mask = 32;
        }
        this.setKeyMask(mask);
        GameUtil.resetTimer();
        // remaining drops by deltaMillis after each 2 ms sleep, and the loop ends on a masked key
        // or when remaining goes negative. A result of exactly 0 would mean waiting without limit,
        // so it is stepped to -1: with 5 left and a 5 ms delta, remaining becomes 0 and then -1.
        // On timeout the return is 0.
        while ((remaining >= 0) & (key == 0)) {
            GameUtil.sleep(2L);
            key = this.readKey();
            if (remaining == 0 || (remaining -= GameUtil.deltaMillis()) != 0) continue;
            --remaining;
        }
        return key & mask;
    }

    // A key already held when waiting starts has to be released before it counts.
    final void setKeyMask(int mask) {
        this.keyMask = mask;
        if ((this.takeKeyState() & mask) != 0) {
            this.keyWaiting = 0;
            return;
        }
        this.keyWaiting = 1;
    }

    final int readKey() {
        // Each call consumes a snapshot through takeKeyState, so it competes with any other caller
        // of that method for release bits. With keyWaiting 0, a snapshot with no masked bits
        // switches it to 1, and only after that is a masked press returned.
        int pressed = this.takeKeyState() & this.keyMask;
        if (this.keyWaiting == 1 && pressed != 0) {
            return pressed;
        }
        if (this.keyWaiting == 0 && pressed == 0) {
            this.keyWaiting = 1;
        }
        return 0;
    }

    public synchronized void keyPressed(int keyCode) {
        int action = 0;
        // Number keys 2, 4, 6, 8 and 5 set the same bits as up, left, right, down and fire, so the
        // keypad and direction keys are interchangeable. Keys 0, 1, 3, 7, 9, star and pound get
        // their own bits from 0x100 to 0x4000.
        switch (keyCode) {
            case Canvas.KEY_STAR: 
                this.keysHeld |= 0x200;
                break;
            case Canvas.KEY_POUND: 
                this.keysHeld |= 0x400;
                break;
            case Canvas.KEY_NUM0: 
                this.keysHeld |= 0x100;
                break;
            case Canvas.KEY_NUM1: 
                this.keysHeld |= 0x800;
                break;
            case Canvas.KEY_NUM2: 
                this.keysHeld |= 2;
                break;
            case Canvas.KEY_NUM3: 
                this.keysHeld |= 0x1000;
                break;
            case Canvas.KEY_NUM4: 
                this.keysHeld |= 8;
                break;
            case Canvas.KEY_NUM5: 
                this.keysHeld |= 0x20;
                break;
            case Canvas.KEY_NUM6: 
                this.keysHeld |= 0x10;
                break;
            case Canvas.KEY_NUM7: 
                this.keysHeld |= 0x2000;
                break;
            case Canvas.KEY_NUM8: 
                this.keysHeld |= 4;
                break;
            case Canvas.KEY_NUM9: 
                this.keysHeld |= 0x4000;
                break;
            default: {
                try {
                    // getGameAction throws IllegalArgumentException for a code that is not a valid
                    // key. The exception is swallowed and action stays 0, which falls through to
                    // the soft-key checks.
                    action = this.getGameAction(keyCode);
                }
                catch (Exception e) {
                }
                switch (action) {
                    case Canvas.UP: {
                        this.keysHeld |= 2;
                        break;
                    }
                    case Canvas.DOWN: {
                        this.keysHeld |= 4;
                        break;
                    }
                    case Canvas.LEFT: {
                        this.keysHeld |= 8;
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.keysHeld |= 0x10;
                        break;
                    }
                    case Canvas.FIRE: {
                        this.keysHeld |= 0x20;
                        break;
                    }
                    default: {
                        // Codes -6 or 6 set 0x40 and codes -7 or 7 set 0x80. These are the two
                        // values that exitStep is compared against below.
                        if (keyCode == -6 || keyCode == 6) {
                            this.keysHeld |= 0x40;
                        }
                        if (keyCode != -7 && keyCode != 7) break;
                        this.keysHeld |= 0x80;
                    }
                }
                break;
            }
        }
        // These comparisons are exact. They only succeed when the soft key is the only bit held,
        // so a soft key pressed together with a direction key does not change exitStep.
        if (GameCanvas2.exitStep == 2) {
            if (this.keysHeld == 64) {
                GameCanvas2.exitStep = 3;
            } else if (this.keysHeld == 128) {
                GameCanvas2.exitStep = 4;
            }
        }
    }

    public synchronized void keyReleased(int keyCode) {
        int action = 0;
        // Mirrors keyPressed bit for bit but marks only keysReleased. The held bit stays until
        // takeKeyState clears both, and exitStep is not touched.
        switch (keyCode) {
            case Canvas.KEY_STAR: {
                this.keysReleased |= 0x200;
                break;
            }
            case Canvas.KEY_POUND: {
                this.keysReleased |= 0x400;
                break;
            }
            case Canvas.KEY_NUM0: {
                this.keysReleased |= 0x100;
                break;
            }
            case Canvas.KEY_NUM1: {
                this.keysReleased |= 0x800;
                break;
            }
            case Canvas.KEY_NUM2: {
                this.keysReleased |= 2;
                break;
            }
            case Canvas.KEY_NUM3: {
                this.keysReleased |= 0x1000;
                break;
            }
            case Canvas.KEY_NUM4: {
                this.keysReleased |= 8;
                break;
            }
            case Canvas.KEY_NUM5: {
                this.keysReleased |= 0x20;
                break;
            }
            case Canvas.KEY_NUM6: {
                this.keysReleased |= 0x10;
                break;
            }
            case Canvas.KEY_NUM7: {
                this.keysReleased |= 0x2000;
                break;
            }
            case Canvas.KEY_NUM8: {
                this.keysReleased |= 4;
                break;
            }
            case Canvas.KEY_NUM9: {
                this.keysReleased |= 0x4000;
                break;
            }
            default: {
                try {
                    action = this.getGameAction(keyCode);
                }
                catch (Exception e) {
                }
                switch (action) {
                    case Canvas.UP: {
                        this.keysReleased |= 2;
                        break;
                    }
                    case Canvas.DOWN: {
                        this.keysReleased |= 4;
                        break;
                    }
                    case Canvas.LEFT: {
                        this.keysReleased |= 8;
                        break;
                    }
                    case Canvas.RIGHT: {
                        this.keysReleased |= 0x10;
                        break;
                    }
                    case Canvas.FIRE: {
                        this.keysReleased |= 0x20;
                        break;
                    }
                    default: {
                        if (keyCode == -6 || keyCode == 6) {
                            this.keysReleased |= 0x40;
                        }
                        if (keyCode != -7 && keyCode != 7) break;
                        this.keysReleased |= 0x80;
                    }
                }
            }
        }
    }

    final void flushFrame() {
        GameCanvas2.serviceCanvas.tick();
        this.repainting = false;
        try {
            // serviceRepaints blocks until the requested paint has run, so the frame is drawn
            // before the five yields give other threads time. Exceptions from painting are
            // swallowed.
            this.repaint();
            this.serviceRepaints();
            int count = 0;
            while (count < 5) {
                try {
                    Thread.yield();
                    ++count;
                    continue;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
        }
    }
    /**
     * Last touch position. It is static and read by inRect, so each pointer handler stores it
     * before any region test.
     */
    private static int pointerX;
    private static int pointerY;

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        // On screen 15 a touch only records its position, presses no keys and leaves pointerKeys
        // as it was.
        if (GameCanvas2.screen == 15) {
            return;
        }
        // held is the mask before this touch, so pointerKeys at the end keeps only the bits this
        // touch added.
        int held = this.keysHeld;
        // The bottom-left and bottom-right 40-by-30 corners act as the left and right soft keys,
        // -6 and -7.
        if (KeyCanvas.inRect(0, ScreenConfig.screenHeight - 30, 40, 30)) {
            System.out.println("zzz");
            this.keyPressed(-6);
        } else if (KeyCanvas.inRect(ScreenConfig.screenWidth - 40, ScreenConfig.screenHeight - 30, 40, 30)) {
            System.out.println("yyy");
            this.keyPressed(-7);
        }
        if (GameCanvas2.touchKeypad) {
            // In touchKeypad mode the screen is split into a 3x4 grid starting at 6,6, and only the top
            // three rows are used, mapped row by row to digits 1 through 9. Example: on a 240-wide
            // screen each cell is 240/3-3 = 77 px wide.
            if (KeyCanvas.inRect(6, 6, ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                System.out.println("feidie1");
                this.keyPressed(Canvas.KEY_NUM1);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3), 6, ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                System.out.println("feidie2");
                this.keyPressed(Canvas.KEY_NUM2);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3 << 1), 6, ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                System.out.println("feidie3");
                this.keyPressed(Canvas.KEY_NUM3);
            } else if (KeyCanvas.inRect(6, 6 + (ScreenConfig.screenHeight / 4 - 3), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                this.keyPressed(Canvas.KEY_NUM4);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3), 6 + (ScreenConfig.screenHeight / 4 - 3), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                this.keyPressed(Canvas.KEY_NUM5);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3 << 1), 6 + (ScreenConfig.screenHeight / 4 - 3), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                this.keyPressed(Canvas.KEY_NUM6);
            } else if (KeyCanvas.inRect(6, 6 + (ScreenConfig.screenHeight / 4 - 3 << 1), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                System.out.println("feidie7");
                this.keyPressed(Canvas.KEY_NUM7);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3), 6 + (ScreenConfig.screenHeight / 4 - 3 << 1), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                System.out.println("feidie8");
                this.keyPressed(Canvas.KEY_NUM8);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3 << 1), 6 + (ScreenConfig.screenHeight / 4 - 3 << 1), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                this.keyPressed(Canvas.KEY_NUM9);
            }
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            if (GameCanvas2.gameActive) {
                System.out.println("11+");
                this.keyPressed(Canvas.KEY_NUM1);
            }
            GameCanvas2.gameActive = true;
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("222");
            this.keyPressed(Canvas.KEY_NUM2);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("333");
            this.keyPressed(Canvas.KEY_NUM3);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("444");
            this.keyPressed(Canvas.KEY_NUM4);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("555");
            this.keyPressed(Canvas.KEY_NUM5);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("666");
            this.keyPressed(Canvas.KEY_NUM6);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("777");
            this.keyPressed(Canvas.KEY_NUM7);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("888");
            this.keyPressed(Canvas.KEY_NUM8);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("999");
            this.keyPressed(Canvas.KEY_NUM9);
        } else if (KeyCanvas.inRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight - 40)) {
            GameCanvas2.gameActive = false;
            System.out.println("xiaochu");
        }
        // Example: with 0x10 already held by a physical key and the touch setting 0x800,
        // pointerKeys becomes 0x800, so lifting the touch leaves 0x10 held.
        this.pointerKeys = this.keysHeld & ~held;
    }

    protected void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        // What the touch pressed is released, wherever it is lifted and whatever screen shows now.
        this.keysReleased |= this.pointerKeys;
        this.pointerKeys = 0;
        if (GameCanvas2.screen == 15) {
            return;
        }
        // The region tests repeat those of pointerPressed against the lift position, so lifting
        // over a different cell also releases that cell's bit.
        if (KeyCanvas.inRect(0, ScreenConfig.screenHeight - 30, 40, 30)) {
            System.out.println("zzz");
            this.keyReleased(-6);
        } else if (KeyCanvas.inRect(ScreenConfig.screenWidth - 40, ScreenConfig.screenHeight - 30, 40, 30)) {
            System.out.println("yyy");
            this.keyReleased(-7);
        }
        if (GameCanvas2.touchKeypad) {
            if (KeyCanvas.inRect(6, 6, ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                System.out.println("feidie1");
                this.keyReleased(Canvas.KEY_NUM1);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3), 6, ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                System.out.println("feidie2");
                this.keyReleased(Canvas.KEY_NUM2);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3 << 1), 6, ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                System.out.println("feidie3");
                this.keyReleased(Canvas.KEY_NUM3);
            } else if (KeyCanvas.inRect(6, 6 + (ScreenConfig.screenHeight / 4 - 3), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                this.keyReleased(Canvas.KEY_NUM4);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3), 6 + (ScreenConfig.screenHeight / 4 - 3), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                this.keyReleased(Canvas.KEY_NUM5);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3 << 1), 6 + (ScreenConfig.screenHeight / 4 - 3), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                this.keyReleased(Canvas.KEY_NUM6);
            } else if (KeyCanvas.inRect(6, 6 + (ScreenConfig.screenHeight / 4 - 3 << 1), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                System.out.println("feidie7");
                this.keyReleased(Canvas.KEY_NUM7);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3), 6 + (ScreenConfig.screenHeight / 4 - 3 << 1), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                System.out.println("feidie8");
                this.keyReleased(Canvas.KEY_NUM8);
            } else if (KeyCanvas.inRect(6 + (ScreenConfig.screenWidth / 3 - 3 << 1), 6 + (ScreenConfig.screenHeight / 4 - 3 << 1), ScreenConfig.screenWidth / 3 - 3, ScreenConfig.screenHeight / 4 - 3)) {
                this.keyReleased(Canvas.KEY_NUM9);
            }
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            if (GameCanvas2.gameActive) {
                System.out.println("11+");
                this.keyReleased(Canvas.KEY_NUM1);
            }
            GameCanvas2.gameActive = true;
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("222");
            this.keyReleased(Canvas.KEY_NUM2);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("333");
            this.keyReleased(Canvas.KEY_NUM3);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("444");
            this.keyReleased(Canvas.KEY_NUM4);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("555");
            this.keyReleased(Canvas.KEY_NUM5);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("666");
            this.keyReleased(Canvas.KEY_NUM6);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("777");
            this.keyReleased(Canvas.KEY_NUM7);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("888");
            this.keyReleased(Canvas.KEY_NUM8);
        } else if (KeyCanvas.inRect(0, 0, 0, 0)) {
            System.out.println("999");
            this.keyReleased(Canvas.KEY_NUM9);
        } else if (KeyCanvas.inRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight - 40)) {
            GameCanvas2.gameActive = false;
            System.out.println("xiaochu");
        }
    }

    private static boolean inRect(int x, int y, int w, int h) {
        // All four edges are exclusive: the 40-wide corner at x 0 matches pointerX 1 to 39 only.
        if (pointerX > x && pointerX < x + w && pointerY > y && pointerY < y + h) {
            return true;
        }
        return false;
    }
}
