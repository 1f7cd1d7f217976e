import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

    Image image;

    private short[] pivot;

    short[][] parts;

    private short[][] partPositions;

    short[][] frameSizes;

    short[][] frameOffsets;

    private short[][] attachments;

    short[][] sequences;

    private short[][] durations;

    private short[][] transitions;

    private short[][] states;

    int sequenceIndex;

    boolean dirty;

    boolean frameChanged;

    boolean drawChildrenFirst;

    private boolean active;

    boolean visible;

    int width;

    int x;

    int y;

    private int fixedX;

    private int fixedY;

    int bottom;

    private int drawX;

    private int drawY;

    int frameWidth;

    int frameHeight;

    private int speed;

    int minSpeed;

    int flip;

    int state;

    int frame;

    int tick;

    int ticksPerFrame;

    int frameIndex;

    private int ticksLeft;

    Sprite[] children;

    private int pendingState;

    Sprite() {
        drawChildrenFirst = true;
        pendingState = -1;
        width = 40;
        frame = -1;
        state = -1;
        sequenceIndex = -1;
        active = true;
        visible = true;
        flip = 0;
        children = new Sprite[2];
    }

    /**
     * Reads ten tables in a fixed order from entry i. A read failure is logged and leaves the
     * remaining tables null. j below 0 skips the image, as loadWithPalette does.
     */
    static Sprite load(int i, int j) {
        Sprite sprite = new Sprite();
        try {
            GameUtil.assets.seek(i);
            ResourceFile resourcefile = GameUtil.assets;
            try {
                sprite.pivot = resourcefile.readShortArray(1);
                sprite.parts = resourcefile.readShortMatrix(2);
                sprite.partPositions = resourcefile.readShortMatrix(2);
                sprite.frameSizes = resourcefile.readShortMatrix(2);
                sprite.frameOffsets = resourcefile.readShortMatrix(1);
                sprite.attachments = resourcefile.readShortMatrix(1);
                sprite.sequences = resourcefile.readShortMatrix(1);
                sprite.durations = resourcefile.readShortMatrix(2);
                sprite.states = resourcefile.readShortMatrix(1);
                sprite.transitions = resourcefile.readShortMatrix(1);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (j >= 0) {
                Image image = GameUtil.assets.readImage(j);
                sprite.image = image;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return sprite;
    }

    static Sprite loadWithPalette(int i, int j, byte palette[]) {
        Sprite sprite = load(i, -1);
        try {
            Image image = GameUtil.createImageFromBytes(GameUtil.assets.readBytes(j), palette);
            sprite.image = image;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return sprite;
    }

    final void setFrame(int i) {
        if (i < 0)
            return;
        frame = i;
        // Rotated flips 4 to 7 swap the frame's width and height.
        if (flip != 0 && flip != 2 && (flip == 5 || flip == 6 || flip == 7 || flip == 4)) {
            frameWidth = frameSizes[i][1];
            frameHeight = frameSizes[i][0];
        } else {
            frameWidth = frameSizes[i][0];
            frameHeight = frameSizes[i][1];
        }
    }

    /**
     * speed is 1024 for normal pace: ticks become duration*1024/speed, so 2048 halves each frame
     * time. Zero or less leaves the durations as stored.
     */
    private void updateTicks() {
        if (durations != null) {
            ticksPerFrame = durations[sequenceIndex][frameIndex];
            if (speed > 0) {
                ticksPerFrame = ticksPerFrame << 10;
                ticksPerFrame = ticksPerFrame / speed;
            }
            tick = 0;
        }
    }

    final void setSpeed(int i) {
        if (i < minSpeed)
            i = minSpeed;
        speed = i;
    }

    /**
     * Negative states stop animation; -2 also deactivates the sprite so it is no longer drawn.
     */
    final void setState(int i) {
        if (i >= 0) {
            state = i;
            sequenceIndex = states[state][0];
            frameIndex = 0;
            short newFlip = states[state][1];
            if (flip != newFlip)
                flip = newFlip;
            setFrame(sequences[sequenceIndex][0]);
            updateTicks();
        } else {
            if (i == -2 && active)
                active = false;
            state = i;
        }
        // dirty is set on every call, including the negative case.
        dirty = true;
    }

    final boolean tryTransition(int i) {
        if (visible && state >= 0 && transitions[state].length > i) {
            short target;
            if ((target = transitions[state][i]) >= 0) {
                setState(target);
                return true;
            }
        }
        return false;
    }

    final void setFrameIndex(int i) {
        tick = 0;
        frameIndex = i;
        setFrame(sequences[sequenceIndex][frameIndex]);
        updateTicks();
    }

    /**
     * When a sequence ends, a pending transition index is tried first, then it falls back to
     * transition 0. Returns the state after stepping.
     */
    final int advance(int i) {
        ticksLeft -= i;
        if (ticksPerFrame > 0 && visible && state >= 0) {
            tick += i;
            if (tick >= ticksPerFrame) {
                tick = 0;
                frameIndex++;
                frameChanged = true;
                if (frameIndex >= sequences[sequenceIndex].length) {
                    dirty = true;
                    if (pendingState != -1) {
                        short next;
                        if ((next = transitions[state][pendingState]) >= 0) {
                            setState(next);
                        } else {
                            setState(transitions[state][0]);
                        }
                        pendingState = -1;
                    } else {
                        setState(transitions[state][0]);
                    }
                } else {
                    setFrame(sequences[sequenceIndex][frameIndex]);
                    updateTicks();
                }
            }
        }
        return state;
    }

    /**
     * Shares the source's tables and image by reference, without copying them.
     */
    final void copyFrom(Sprite sprite) {
        pivot = sprite.pivot;
        parts = sprite.parts;
        partPositions = sprite.partPositions;
        frameSizes = sprite.frameSizes;
        frameOffsets = sprite.frameOffsets;
        attachments = sprite.attachments;
        sequences = sprite.sequences;
        durations = sprite.durations;
        states = sprite.states;
        transitions = sprite.transitions;
        width = sprite.width;
        Image image = sprite.image;
        this.image = image;
        setFrame(sprite.frame);
    }

    final void move(int i, int j) {
        // keeps the sub-pixel remainder that setPosition would round away
        int newX = fixedX + i;
        int newY = fixedY + j;
        // Positions are fixed-point at GameUtil.fixedOne units per pixel.
        setPosition(newX / GameUtil.fixedOne, newY / GameUtil.fixedOne);
        fixedX = newX;
        fixedY = newY;
    }

    final void setPosition(int i, int j) {
        x = i;
        y = j;
        fixedX = x * GameUtil.fixedOne;
        fixedY = y * GameUtil.fixedOne;
    }

    final void translate(int i, int j) {
        setPosition(x + i, y + j);
    }

    static void drawRegion(Image image, Graphics g, int i, int j, int k, int l,
            int i1, int j1, int k1, int l1) {
        g.drawRegion(image, i, j, k, l, 0, j1, k1, l1);
    }

    static void drawRegionArray(Image image, Graphics g, short region[],
            int i, int j, int k, int l) {
        g.drawRegion(image, region[0], region[1], region[2], region[3], 0, j, k,
                l);
    }

    final void draw(Graphics g) {
        drawFrame(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 0, 0, false);
    }

    final void drawChildren(Graphics g, int i, int j, int k, int l, int i1,
            int j1) {
        if (frame >= attachments.length || attachments[frame] == null)
            return;
        short offsets[] = attachments[frame];
        // Each attachment takes 4 shorts: child slot, frame, x offset, y offset.
        for (int k1 = 0; k1 < offsets.length; k1 += 4) {
            Sprite sprite;
            if ((sprite = children[offsets[k1]]) != null) {
                sprite.setFrame(offsets[k1 + 1]);
                sprite.y = drawY + offsets[k1 + 3];
                // Under a horizontal mirror, the child is anchored from the right edge of the
                // frame.
                if (flip == 2) {
                    sprite.x = drawX + frameWidth - offsets[k1 + 2];
                } else {
                    sprite.x = drawX + offsets[k1 + 2];
                }
                sprite.flip = flip;
                sprite.drawFrame(g, i, j, k, l, i1, j1, true);
            }
        }
    }

    final void drawFrame(Graphics g, int i, int j, int k, int l, int i1,
            int j1, boolean attached) {
        if (!visible || !active)
            return;
        // Width and height are reset unswapped here so the offset math below uses the stored
        // sizes.
        frameWidth = frameSizes[frame][0];
        frameHeight = frameSizes[frame][1];
        drawX = x + i - i1;
        drawY = y + j - j1;
        int k1 = frameOffsets[frame][0] - GameUtil.horizontalAnchor(frameWidth, pivot[0]);
        int i2 = frameOffsets[frame][1] - GameUtil.verticalAnchor(frameHeight, pivot[0]);
        boolean swapped = false;
        if (!attached) {
            if (flip == 0) {
                drawY += i2;
                drawX += k1;
            } else if (flip == 2) {
                drawY += i2;
                drawX += width - frameWidth - k1 + 1;
            } else if (flip == 5) {
                drawY += k1;
                drawX += -i2 - frameHeight + 1;
                swapped = true;
            } else if (flip == 3) {
                drawY += -i2 - frameHeight + 1;
                drawX += -k1 - frameWidth + 1;
            } else if (flip == 6) {
                drawY += -k1 - frameWidth + 1;
                drawX += i2;
                swapped = true;
            } else if (flip == 7) {
                drawY += -frameWidth - k1 + 1;
                drawX += width - i2 - frameHeight + 1;
                swapped = true;
            } else if (flip == 1) {
                drawY += -i2 - frameHeight + 1;
                drawX += width + k1;
            } else if (flip == 4) {
                drawY += k1;
                drawX += width + i2;
                swapped = true;
            }
        } else {
            short offsets[] = attachments[frame];
            drawY = y - offsets[3];
            if (flip == 2) {
                drawX = x - frameWidth + offsets[2];
            } else {
                drawX = x - offsets[2];
            }
        }
        if (attachments != null && drawChildrenFirst)
            drawChildren(g, i, j, k, l, i1, j1);
        g.setClip(i, j, k, l);
        for (int j2 = 0; j2 < partPositions[frame].length; j2 += 3) {
            short part = partPositions[frame][j2];
            short region[] = parts[part];
            int partY = drawY + partPositions[frame][j2 + 2];
            int partX;
            if (flip == 0) {
                partX = drawX + partPositions[frame][j2 + 1];
            } else {
                partX = (drawX + frameWidth - partPositions[frame][j2 + 1]) - region[2];
            }
            g.drawRegion(image, region[0], region[1], region[2], region[3], flip, partX, partY, 20);
        }
        
        if (attachments != null && !drawChildrenFirst)
            drawChildren(g, i, j, k, l, i1, j1);
        // rotated transforms report width and height swapped
        if (swapped) {
            frameWidth = frameSizes[frame][1];
            frameHeight = frameSizes[frame][0];
        }
        // The bottom is recorded in map space by undoing the view offset.
        bottom = drawY + j1 - j;
    }
}
