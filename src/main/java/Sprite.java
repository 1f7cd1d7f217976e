/*
 * Loads a multi-part animated sprite from asset tables, advances its animation over time, and
 * draws each frame piece by piece with optional child sprites. setState picks a sequence and
 * transform from states, and advance steps through frames using durations scaled by speed. At a
 * sequence's end, advance follows transitions to the next state. Position is kept in pixels and in
 * fixed-point so move keeps sub-pixel motion. drawFrame places the frame for its transform, draws
 * children before or after the parts, and records top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

    Image image;

    /**
     * pivot[0] is the anchor code passed to GameUtil's horizontal and vertical anchor helpers in
     * drawFrame.
     */
    private short[] pivot;

    short[][] parts;

    /**
     * Per frame, triples of part index and x, y offset within the frame.
     */
    private short[][] partPositions;

    short[][] frameSizes;

    /**
     * Per frame, the x, y offset from the sprite position, before the pivot adjustment.
     */
    short[][] frameOffsets;

    /**
     * Per frame, groups of four shorts placing children; for a child drawn attached, entries 2 and
     * 3 of its own row are its anchor point.
     */
    private short[][] attachments;

    short[][] sequences;

    private short[][] durations;

    /**
     * Per state, next states: entry 0 is taken when a sequence ends, and a negative entry means
     * none.
     */
    private short[][] transitions;

    /**
     * Per state, the sequence index and the transform code.
     */
    private short[][] states;

    int sequenceIndex;

    /**
     * Set on every setState, including the one at a sequence's end.
     */
    boolean dirty;

    boolean frameChanged;

    /**
     * Children draw beneath the sprite's own parts when true, above them when false.
     */
    boolean drawChildrenFirst;

    /**
     * Cleared by setState(-2); nothing in this class sets it back, and drawFrame skips the sprite
     * while it is false.
     */
    private boolean active;

    boolean visible;

    /**
     * Width used to mirror the frame offset for transforms 2, 7, 1 and 4; it is 40 unless copyFrom
     * changes it.
     */
    int width;

    int x;

    int y;

    private int fixedX;

    private int fixedY;

    /**
     * Top edge of the last drawn frame in map coordinates.
     */
    int top;

    private int drawX;

    private int drawY;

    int frameWidth;

    int frameHeight;

    /**
     * Animation rate with 1024 as normal; 0 leaves durations unscaled.
     */
    private int speed;

    int minSpeed;

    /**
     * A MIDP Sprite transform code passed straight to Graphics.drawRegion; codes 4 to 7 turn the
     * image a quarter, which swaps width and height.
     */
    int flip;

    int state;

    int frame;

    int tick;

    int ticksPerFrame;

    int frameIndex;

    private int ticksLeft;

    Sprite[] children;

    /**
     * Transition index to use when the current sequence ends, instead of entry 0; -1 means none.
     */
    private int pendingTransition;

    /**
     * state and frame start at -1, so advance and tryTransition do nothing until setState;
     * children has two slots.
     */
    Sprite() {
        drawChildrenFirst = true;
        pendingTransition = -1;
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
     * Reads ten tables in a fixed order from the entry. A read failure is logged and leaves the
     * remaining tables null. imageId below 0 skips the image, as loadWithPalette does.
     */
    static Sprite load(int entry, int imageId) {
        Sprite sprite = new Sprite();
        try {
            GameUtil.assets.seek(entry);
            try {
                sprite.pivot = GameUtil.assets.readShortArray(1);
                sprite.parts = GameUtil.assets.readShortMatrix(2);
                sprite.partPositions = GameUtil.assets.readShortMatrix(2);
                sprite.frameSizes = GameUtil.assets.readShortMatrix(2);
                sprite.frameOffsets = GameUtil.assets.readShortMatrix(1);
                sprite.attachments = GameUtil.assets.readShortMatrix(1);
                sprite.sequences = GameUtil.assets.readShortMatrix(1);
                sprite.durations = GameUtil.assets.readShortMatrix(2);
                sprite.states = GameUtil.assets.readShortMatrix(1);
                sprite.transitions = GameUtil.assets.readShortMatrix(1);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (imageId >= 0) {
                sprite.image = GameUtil.assets.readImage(imageId);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return sprite;
    }

    /**
     * Reads the tables with no image, then builds the image from the raw bytes of imageId coloured
     * by palette; a failure leaves image null.
     */
    static Sprite loadWithPalette(int entry, int imageId, byte palette[]) {
        Sprite sprite = load(entry, -1);
        try {
            sprite.image = GameUtil.createImageFromBytes(GameUtil.assets.readBytes(imageId), palette);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return sprite;
    }

    final void setFrame(int newFrame) {
        if (newFrame < 0)
            return;
        frame = newFrame;
        // Transforms 4 to 7 turn the frame a quarter, so its stored width and height are swapped.
        if (flip != 0 && flip != 2 && (flip == 5 || flip == 6 || flip == 7 || flip == 4)) {
            frameWidth = frameSizes[newFrame][1];
            frameHeight = frameSizes[newFrame][0];
        } else {
            frameWidth = frameSizes[newFrame][0];
            frameHeight = frameSizes[newFrame][1];
        }
    }

    /**
     * Scales the current frame's duration by 1024/speed: a duration of 100 at speed 2048 gives 50
     * ticks, and at speed 512 it gives 200.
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

    final void setSpeed(int newSpeed) {
        if (newSpeed < minSpeed)
            newSpeed = minSpeed;
        speed = newSpeed;
    }

    /**
     * A state of 0 or more restarts its sequence at frame 0 with its transform and timing. A
     * negative state stops animation, and -2 also hides the sprite.
     */
    final void setState(int newState) {
        if (newState >= 0) {
            state = newState;
            sequenceIndex = states[state][0];
            frameIndex = 0;
            short newFlip = states[state][1];
            if (flip != newFlip)
                flip = newFlip;
            setFrame(sequences[sequenceIndex][0]);
            updateTicks();
        } else {
            if (newState == -2 && active)
                active = false;
            state = newState;
        }
        dirty = true;
    }

    /**
     * Returns false when hidden, when no state is set, when the index is past the state's row, or
     * when the target is negative.
     */
    final boolean tryTransition(int index) {
        if (visible && state >= 0 && transitions[state].length > index) {
            short target = transitions[state][index];
            if (target >= 0) {
                setState(target);
                return true;
            }
        }
        return false;
    }

    final void setFrameIndex(int index) {
        tick = 0;
        frameIndex = index;
        setFrame(sequences[sequenceIndex][frameIndex]);
        updateTicks();
    }

    /**
     * Extra time past a frame is dropped. With 100 ticks per frame and delta 40, tick goes 40, 80,
     * 120 and then resets to 0 on the next frame. Returns the state so callers can see a change.
     */
    final int advance(int delta) {
        ticksLeft -= delta;
        if (ticksPerFrame > 0 && visible && state >= 0) {
            tick += delta;
            if (tick >= ticksPerFrame) {
                tick = 0;
                frameIndex++;
                frameChanged = true;
                if (frameIndex >= sequences[sequenceIndex].length) {
                    dirty = true;
                    if (pendingTransition != -1) {
                        short next = transitions[state][pendingTransition];
                        if (next >= 0) {
                            setState(next);
                        } else {
                            setState(transitions[state][0]);
                        }
                        pendingTransition = -1;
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
     * Shares the other sprite's tables and image by reference and shows its frame; position, state
     * and children are left as they are.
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
        image = sprite.image;
        setFrame(sprite.frame);
    }

    final void move(int dx, int dy) {
        // keeps the sub-pixel remainder that setPosition would round away
        int newX = fixedX + dx;
        int newY = fixedY + dy;
        // Positions are fixed-point at GameUtil.fixedOne units per pixel.
        setPosition(newX / GameUtil.fixedOne, newY / GameUtil.fixedOne);
        fixedX = newX;
        fixedY = newY;
    }

    /**
     * Snaps the fixed-point position to whole pixels, dropping any sub-pixel remainder kept by
     * move.
     */
    final void setPosition(int newX, int newY) {
        x = newX;
        y = newY;
        fixedX = x * GameUtil.fixedOne;
        fixedY = y * GameUtil.fixedOne;
    }

    final void translate(int dx, int dy) {
        setPosition(x + dx, y + dy);
    }

    static void drawRegion(Image image, Graphics g, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, 0, x, y, anchor);
    }

    static void drawRegionArray(Image image, Graphics g, short region[],
            int transform, int x, int y, int anchor) {
        g.drawRegion(image, region[0], region[1], region[2], region[3], 0, x, y,
                anchor);
    }

    /**
     * Draws in screen space with the whole screen as view and no scroll.
     */
    final void draw(Graphics g) {
        drawFrame(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 0, 0, false);
    }

    /**
     * Children are placed from this sprite's drawX and drawY, which are already in screen space,
     * and mirrored across frameWidth for transform 2. Each child takes this transform and is drawn
     * attached, so view and scroll are not added again.
     */
    final void drawChildren(Graphics g, int viewX, int viewY, int viewW, int viewH, int scrollX,
            int scrollY) {
        if (frame >= attachments.length || attachments[frame] == null)
            return;
        short offsets[] = attachments[frame];
        // Each attachment takes 4 shorts: child slot, frame, x offset, y offset.
        for (int i = 0; i < offsets.length; i += 4) {
            Sprite sprite = children[offsets[i]];
            if (sprite != null) {
                sprite.setFrame(offsets[i + 1]);
                sprite.y = drawY + offsets[i + 3];
                if (flip == 2) {
                    sprite.x = drawX + frameWidth - offsets[i + 2];
                } else {
                    sprite.x = drawX + offsets[i + 2];
                }
                sprite.flip = flip;
                sprite.drawFrame(g, viewX, viewY, viewW, viewH, scrollX, scrollY, true);
            }
        }
    }

    final void drawFrame(Graphics g, int viewX, int viewY, int viewW, int viewH, int scrollX,
            int scrollY, boolean attached) {
        if (!visible || !active)
            return;
        // Sizes are reloaded unswapped here and swapped back at the end for quarter-turn
        // transforms, matching setFrame.
        frameWidth = frameSizes[frame][0];
        frameHeight = frameSizes[frame][1];
        drawX = x + viewX - scrollX;
        drawY = y + viewY - scrollY;
        int offsetX = frameOffsets[frame][0] - GameUtil.horizontalAnchor(frameWidth, pivot[0]);
        int offsetY = frameOffsets[frame][1] - GameUtil.verticalAnchor(frameHeight, pivot[0]);
        boolean swapped = false;
        // Each transform places the top-left corner from the pivot-adjusted offset: 0 adds it as
        // is, 2 mirrors it within width, and quarter turns move the x offset onto y.
        if (!attached) {
            if (flip == 0) {
                drawY += offsetY;
                drawX += offsetX;
            } else if (flip == 2) {
                drawY += offsetY;
                drawX += width - frameWidth - offsetX + 1;
            } else if (flip == 5) {
                drawY += offsetX;
                drawX += -offsetY - frameHeight + 1;
                swapped = true;
            } else if (flip == 3) {
                drawY += -offsetY - frameHeight + 1;
                drawX += -offsetX - frameWidth + 1;
            } else if (flip == 6) {
                drawY += -offsetX - frameWidth + 1;
                drawX += offsetY;
                swapped = true;
            } else if (flip == 7) {
                drawY += -frameWidth - offsetX + 1;
                drawX += width - offsetY - frameHeight + 1;
                swapped = true;
            } else if (flip == 1) {
                drawY += -offsetY - frameHeight + 1;
                drawX += width + offsetX;
            } else if (flip == 4) {
                drawY += offsetX;
                drawX += width + offsetY;
                swapped = true;
            }
        } else {
            // An attached child subtracts its own attachment point from the position its parent
            // set.
            short offsets[] = attachments[frame];
            drawY = y - offsets[3];
            if (flip == 2) {
                drawX = x - frameWidth + offsets[2];
            } else {
                drawX = x - offsets[2];
            }
        }
        if (attachments != null && drawChildrenFirst)
            drawChildren(g, viewX, viewY, viewW, viewH, scrollX, scrollY);
        g.setClip(viewX, viewY, viewW, viewH);
        // For any transform but 0 a part is mirrored across the frame: frameWidth 30, part x 4 and
        // region width 10 put it 16 right of drawX.
        for (int i = 0; i < partPositions[frame].length; i += 3) {
            short part = partPositions[frame][i];
            short region[] = parts[part];
            int partY = drawY + partPositions[frame][i + 2];
            int partX;
            if (flip == 0) {
                partX = drawX + partPositions[frame][i + 1];
            } else {
                partX = (drawX + frameWidth - partPositions[frame][i + 1]) - region[2];
            }
            g.drawRegion(image, region[0], region[1], region[2], region[3], flip, partX, partY, 20);
        }
        
        if (attachments != null && !drawChildrenFirst)
            drawChildren(g, viewX, viewY, viewW, viewH, scrollX, scrollY);
        // rotated transforms report width and height swapped
        if (swapped) {
            frameWidth = frameSizes[frame][1];
            frameHeight = frameSizes[frame][0];
        }
        // The top is recorded in map space by undoing the view offset.
        top = drawY + scrollY - viewY;
    }
}
