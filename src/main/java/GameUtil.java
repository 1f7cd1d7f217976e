/*
 * Shared static helpers for a MIDP game: a sound gate, millisecond timers, 1024-based fixed-point
 * and sine math, bitmap-font text drawing, digit and time formatting into char buffers, and
 * RecordStore persistence of best scores, world records and a saved tournament. initialize must
 * run first, because it sets the canvas, screen size, random source and asset reader that most
 * other methods read. allocateFonts, loadFont, loadSineTable and loadResources then fill the
 * static images and tables the drawing code uses, reading the asset file in a fixed sequence. Text
 * flows from drawTextLine or drawWrappedText into drawGlyphs, which sizes each run with
 * measureText and maps characters through glyphIndex; upper-case letters act as control marks,
 * with 'N' breaking lines and 'R' ending a block. startTournament, saveRecords and loadRecords
 * share the tournament fields, and the last two must write and read them in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds no instance state; every member is static and lives for the whole program.
 */
final class GameUtil
{
    /**
     * Set once by initialize from the canvas; centerX and centerY are the halves rounded down.
     */
    static int screenWidth;
    static int centerX;
    static int screenHeight;
    static int centerY;
    /**
     * Set to 65536 by initialize.
     */
    static int fixedOne;
    /**
     * Created by initialize; randomInRange and shuffleShorts fail until then.
     */
    private static Random random;
    /**
     * Read sequentially with seek and read calls, so loadFont, loadResources and createOverlay
     * depend on the order of their reads.
     */
    static ResourceFile assets;
    static AudioPlayer audioPlayer;
    static boolean soundOn = true;
    /**
     * resetTimer sets both timers; elapsedMillis counts from startTime, while deltaMillis counts
     * from lastTime and moves it forward.
     */
    private static long startTime = 0L;
    private static long lastTime;
    /**
     * Key state captured by beginPause and cleared by checkPauseTrigger once the masked keys are
     * seen released.
     */
    private static int heldAtStart;
    private static int skipKeyMask;
    static char closeBraceChars[] = new char[] { '}' };
    static char openAngleChars[] = new char[] { '<' };
    static char closeAngleChars[] = new char[] { '>' };
    static int softKeyIcons = 0;
    private static KeyCanvas gameCanvas;
    /**
     * Font tables indexed by slot 0 to 6: glyph g spans x from glyphOffsets[slot][g] to
     * glyphOffsets[slot][g + 1], glyphYOffsets trims rows off its top, and defaultCharWidths is
     * the advance for characters with no glyph.
     */
    private static Image fontImages[];
    private static short glyphOffsets[][];
    private static short glyphYOffsets[][];
    private static short defaultCharWidths[];
    /**
     * sineAt reads entries 0 to 179, one per degree; scaleBySine and scaleByCosine shift products
     * right by 10, so entries are fractions of 1024.
     */
    private static short sineTable[];

    /**
     * Loaded once in loadResources and shared by every panel createPanel builds.
     */
    private static Image spriteSheet;
    private static short spriteFrames[][];
    private static Image borderImage;
    static Image centerImage;
    static Image lifeIcon;
    /**
     * loadResources reads these after seek(38) in the order body, part, fencer, D, diver, F, G,
     * ending, which differs from the order declared here.
     */
    static byte bodyPalettes[][];
    static byte partPalettes[][];
    static byte fencerPalettes[][];
    static byte diverPalettes[][];
    static byte palettesG[][];
    static byte endingPalettes[][];
    static byte palettesD[][];
    static byte palettesF[][];
    static char menuLabels[][];


    /**
     * Three slots, saved and loaded as int/short pairs at the start of the record.
     */
    static int bestScores[] = new int[3];
    static short bestRecordsBroken[] = new short[3];
    /**
     * Rows hold one or four columns; saveRecords and loadRecords walk this exact shape, so
     * changing it shifts every later field of a stored record.
     */
    private static int worldRecords[][] = new int[][] {
        {
            9400
        }, {
            910
        }, {
            23, 33, 38, 45
        }, {
            20
        }, {
            9400
        }, {
            910
        }, {
            2200
        }, {
            160, 160, 160, 160
        }, {
            75000, 75000, 75000, 75000
        }, {
            850, 890, 900, 910
        }
    };
    /**
     * One entry per row of worldRecords, so both must keep the same count (10).
     */
    private static short worldRecordDirections[] =
    {
        0, 1, 1, 1, 0, 1, 1, 1, 0, 1
    };
    /**
     * Tournament state set by startTournament and written to the record only while tournamentSaved
     * is true.
     */
    static int tournamentScore;
    static int playerNation;
    static int lives;
    static int level;
    static int recordsBroken;
    /**
     * startTournament sets every one of the 10 entries to -1.
     */
    static short eventResults[];
    /**
     * A shuffled permutation of the event indices 0 to 9.
     */
    static short eventOrder[];
    static boolean tournamentSaved;
    static char textBuffer[];
    /**
     * Computed by loadResources: top bar height, middle area height and the y where the bottom bar
     * starts.
     */
    static int barHeight;
    static int centerHeight;
    static int bottomBarTop;


    /**
     * Six panels built in loadResources, all sharing the sprite sheet and the same options arrays.
     */
    static LevelPanel resultRows[];



    static void playSound(int soundId)
    {
        // Negative ids, sound off, or a hidden canvas all drop the request silently.
        if(soundOn && soundId >= 0 && gameCanvas.isShown())
        {
            audioPlayer.play(soundId);
        }
    }

    static void stopSound()
    {
        audioPlayer.stopPlayback();
    }

    static void setSoundOn(boolean on)
    {
        // Stopping before clearing the flag cuts off a sound that is already playing when sound is
        // turned off.
        if(!on)
        {
            audioPlayer.stopPlayback();
        }

        soundOn = on;
    }

    static int fixedMul(int i, int j)
    {
        // Fixed point with 1024 as 1.0: 2048 * 1536 >> 10 = 3072, that is 2.0 * 1.5 = 3.0.
        return i * j >> 10;
    }

    static short safeShortAt(short values[], int index, int j)
    {
        // A null array or an index outside 0..length-1 yields 0 instead of throwing.
        if(values != null && index < values.length && index >= 0)
        {
            return values[index];
        } else
        {
            return 0;
        }
    }

    /**
     * On each swap the index steps back two, so the loop increment rechecks the previous pair;
     * clamping to -1 restarts at 0. With ascending set, a pair swaps when the left value is
     * smaller, so {1, 3, 2} ends as {3, 2, 1}.
     */
    static void bubbleSortInts(int values[], boolean ascending)
    {
        for(int i = 0; i < values.length - 1; i++)
        {
            boolean swap = ascending ? values[i] < values[i + 1] : values[i] > values[i + 1];
            if(swap)
            {
                int temp = values[i];
                values[i] = values[i + 1];
                values[i + 1] = temp;
                i -= 2;
                if(i < -1)
                {
                    i = -1;
                }
            }
        }
    }

    /**
     * Same step-back scheme as bubbleSortInts over the first count entries, leaving larger y
     * first; each of those entries must be non-null.
     */
    static void sortByDepth(Sprite sprites[], int count)
    {
        for(int i = 0; i < count - 1; i++)
        {
            if(sprites[i].y < sprites[i + 1].y)
            {
                Sprite temp = sprites[i];
                sprites[i] = sprites[i + 1];
                sprites[i + 1] = temp;
                i -= 2;
                if(i < -1)
                {
                    i = -1;
                }
            }
        }
    }

    /**
     * Flips 1 and 3 give frame[1], and flips 6 and 7 give frame[0], both without frameHeight. Flips
     * 4 and 5 give -frame[0] - frameHeight. All others give -frame[1] - frameHeight.
     */
    static int computeSpriteOffset(Sprite sprite)
    {
        short frame[] = sprite.frameOffsets[sprite.frame];
        int offset = frame[1];
        if(sprite.flip == 5 || sprite.flip == 4)
        {
            offset = frame[0];
        }
        if(sprite.flip == 3 || sprite.flip == 1)
        {
            offset = -(sprite.frameHeight + offset);
        }
        if(sprite.flip == 6 || sprite.flip == 7)
        {
            offset = -(sprite.frameHeight + frame[0]);
        }
        return -offset - sprite.frameHeight;
    }

    static void resetTimer()
    {
        // Setting both means the first deltaMillis after a reset measures from the reset.
        lastTime = startTime = System.currentTimeMillis();
    }

    static int elapsedMillis()
    {
        // Narrowed to int, so the value wraps after about 24.8 days of running.
        return (int)(System.currentTimeMillis() - startTime);
    }

    /**
     * Each call consumes the interval, so two callers in one frame would split it between them.
     */
    static int deltaMillis()
    {
        long now = System.currentTimeMillis();
        long delta = now - lastTime;
        lastTime = now;
        return (int)delta;
    }

    /**
     * Snapshots the current key state so that a key already down when the pause begins is not read
     * as a fresh press.
     */
    static void beginPause(int keyMask)
    {
        skipKeyMask = 96;
        heldAtStart = gameCanvas.takeKeyState();
    }

    /**
     * Returns true only for a press after release: while heldAtStart is nonzero a masked key is
     * ignored, any poll with no masked key down clears heldAtStart, and the next masked press then
     * triggers.
     */
    static boolean checkPauseTrigger()
    {
        if((gameCanvas.takeKeyState() & skipKeyMask) != 0)
        {
            if(heldAtStart == 0)
            {
                return true;
            }
        } else
        {
            heldAtStart = 0;
        }
        return false;
    }

    static void clearHeldKeys()
    {
        gameCanvas.keysHeld = 0;
    }





    /**
     * Must run once before the other helpers. The loop turns runs of positive LookupTable entries
     * into running sums: {5, 3, 0, 2} becomes {5, 8, 0, 2}, because a non-positive entry stays as
     * is and restarts the chain. A second call would add the sums again.
     */
    static void initialize(KeyCanvas canvas)
    {
        audioPlayer = new AudioPlayer();
        random = new Random();
        assets = new ResourceFile();
        for(int i = 1; i < LookupTable.values.length; i++)
        {
            if(LookupTable.values[i] > 0)
            {
                LookupTable.values[i] += LookupTable.values[i - 1];
            }
        }

        gameCanvas = canvas;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        fixedOne = 65536;
    }

    /**
     * Offset of the anchor point inside a box; HCENTER takes precedence over RIGHT, and RIGHT
     * gives the last pixel, so a width of 20 yields 19.
     */
    static int horizontalAnchor(int width, int flags)
    {
        if((flags & Graphics.HCENTER) != 0)
        {
            return width / 2;
        }
        if((flags & Graphics.RIGHT) != 0)
        {
            return width - 1;
        } else
        {
            return 0;
        }
    }

    /**
     * Same rule vertically: VCENTER over BOTTOM, and BOTTOM with height 20 yields 19.
     */
    static int verticalAnchor(int height, int flags)
    {
        if((flags & Graphics.VCENTER) != 0)
        {
            return height / 2;
        }
        if((flags & Graphics.BOTTOM) != 0)
        {
            return height - 1;
        } else
        {
            return 0;
        }
    }

    static boolean isSoundPlaying()
    {
        if(soundOn)
        {
            return audioPlayer.isPlaying();
        } else
        {
            return false;
        }
    }

    /**
     * Zero or negative durations return at once; an interruption ends the sleep early without
     * reporting it.
     */
    static void sleep(long ms)
    {
        try
        {
            if(ms > 0L)
            {
                Thread.sleep(ms);
            }
        }
        catch(Exception _ex) { }
    }

    /**
     * Requests collection, then yields 100 ms to give the collector time to run.
     */
    static void collectGarbage()
    {
        System.gc();
        sleep(100L);
    }

    /**
     * For range > 0, nextInt() % range lies in (-range, range). With mirror set, negatives are
     * mirrored, giving base to base + range - 1. Without it, a negative value yields value - base.
     */
    static int randomInRange(int base, int range, boolean mirror)
    {
        int value;
        // With base 5, range 10 and nextInt() % 10 = -3: mirrored, this gives 3 + 5 = 8;
        // unmirrored it gives -3 - 5 = -8.
        if((value = range <= 0 ? base : random.nextInt() % range) < 0)
        {
            if(mirror)
            {
                value = -value;
            } else
            {
                return value - base;
            }
        }
        return value + base;
    }

    /**
     * When min > max the bounds swap roles: clamp(15, 10, 0) gives 10 and clamp(-3, 10, 0) gives
     * 0.
     */
    static int clamp(int value, int min, int max)
    {
        if(min <= max)
        {
            if(value < min)
            {
                return min;
            }
            if(value > max)
            {
                return max;
            }
            return value;
        }
        if(value < max)
        {
            return max;
        }
        if(value > min)
        {
            return min;
        }
        return value;
    }
    /**
     * Performs count swaps of two random slots drawn over the whole array; mirroring keeps both
     * indexes in 0..length-1.
     */
    static void shuffleShorts(short values[], int count)
    {
        for(int i = 0; i < count; i++)
        {
            short first = (short)randomInRange(0, values.length, true);
            short second = (short)randomInRange(0, values.length, true);
            short temp = values[first];
            values[first] = values[second];
            values[second] = temp;
        }
    }
    /**
     * Fills every slot of the array with the digit character '0'.
     */
    static void fillZeros(char values[], int count)
    {
        for(int i = 0; i < values.length; i++)
        {
            values[i] = '0';
        }
    }
    static void clearInts(int values[], int count)
    {
        for(int i = 0; i < values.length; i++)
        {
            values[i] = 0;
        }
    }
    static char[] intToChars(int value)
    {
        // Decimal digits, with a leading '-' for negative values.
        return (new StringBuffer()).append("").append(value).toString().toCharArray();
    }
    static void setClipToScreen(Graphics g)
    {
        // clipRect intersects with the rectangle just set, so the final clip is exactly the full
        // screen.
        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        g.clipRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
    }
    static void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
    }
    static int findNthSeparator(char chars[], int rSeparators, int nSeparators)
    {
        // Skips past rSeparators 'R' marks, then past nSeparators 'N' marks, and returns the index
        // just after the last one counted. For "abRcdNef" with 1 and 1 this is 6, the 'e'; -1 when
        // that index falls at or beyond the end.
        int i = 0;
        int separatorCount = 0;
        for(; i < chars.length && separatorCount < rSeparators; i++)
        {
            if(chars[i] == 'R')
            {
                separatorCount++;
            }
        }

        separatorCount = 0;
        for(; i < chars.length && separatorCount < nSeparators; i++)
        {
            if(chars[i] == 'N')
            {
                separatorCount++;
            }
        }

        if(i < chars.length)
        {
            return i;
        } else
        {
            return -1;
        }
    }
    static int indexOfInt(int values[], int value)
    {
        for(int i = 0; i < values.length; i++)
        {
            if(values[i] == value)
            {
                return i;
            }
        }

        return -1;
    }
    static int findNextNewline(char chars[], char ch, int index)
    {
        // Searches for 'N' from index onward and returns its position, or -1.
        for(; index < chars.length && chars[index] != 'N'; index++) { }
        if(index < chars.length)
        {
            return index;
        } else
        {
            return -1;
        }
    }

    static void allocateFonts(int count)
    {
        // Seven slots, matching the font indexes 0 to 6 that glyphIndex handles; must run before
        // loadFont.
        fontImages = new Image[7];
        glyphOffsets = new short[7][];
        glyphYOffsets = new short[7][];
        defaultCharWidths = new short[7];
    }

    static void loadFont(int resourceId, int slot)
    {
        if(resourceId > 0)
        {
            // The image and the three tables are read in sequence from the asset position, so this
            // order must match the resource layout. A non-positive id clears only the image and
            // leaves the old tables in place.
            fontImages[slot] = assets.readImage(resourceId);
            defaultCharWidths[slot] = assets.readShortArray(1)[0];
            glyphOffsets[slot] = assets.readShortArray(2);
            glyphYOffsets[slot] = assets.readShortArray(1);
        } else
        {
            fontImages[slot] = null;
        }
    }
    // Overwrites the data following the first "PLTE" chunk tag with the given palette.
    static Image createImageFromBytes(byte data[], byte palette[])
    {
        // data is changed in place; when no tag is found it is decoded unchanged, and the palette
        // bytes must fit after the tag.
        int i = 0;
        for(; i < data.length - 4; i++)
        {
            if(data[i] == 80 && data[i + 1] == 76 && data[i + 2] == 84 && data[i + 3] == 69)
            {
                i += 4;
                int j = 0;
                for(int k = 0; k < palette.length; k++)
                {
                    data[i + j] = palette[k];
                    j++;
                }

                break;
            }
        }
        return Image.createImage(data, 0, data.length);
    }
    static char[] replaceFirst(char chars[], String find, String replace)
    {
        String text = new String(chars);
        String result = text;
        int index;
        // Only the first occurrence is replaced; with no match the characters come back unchanged.
        if((index = text.indexOf(find)) >= 0)
        {
            result = (new StringBuffer()).append(text.substring(0, index)).append(replace).append(text.substring(index + find.length())).toString();
        }
        return result.toCharArray();
    }

    static void drawScrollingBackground(Graphics g, Image image, int i, int j, int y, int width, int height)
    {
        // The offset grows one pixel per 80 ms and wraps at the image width, so at 800 ms it is
        // 10. The tiled area is moved up-left by that offset and enlarged by it, keeping the
        // target covered.
        int scroll = (elapsedMillis() / 80) % image.getWidth();
        drawTiledImage(g, image, 0 - scroll, y - scroll, width + scroll, height + scroll);
    }
    static void drawTiledRegion(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY, int tileWidth, int tileHeight)
    {
        // The clip cuts partial tiles at the edges and stays set afterwards. Tile sizes must be
        // positive, or the loops never end; anchor 20 is TOP | LEFT.
        g.setClip(x, y, width, height);
        for(int row = y; row < height + y; row += tileHeight)
        {
            for(int col = x; col < width + x; col += tileWidth)
            {
                g.drawRegion(image, srcX, srcY, tileWidth, tileHeight, 0, col, row, 20);
            }

        }
    }

    static void drawTiledImage(Graphics g, Image image, int x, int y, int width, int height)
    {
        drawTiledRegion(g, image, x, y, width, height, 0, 0, image.getWidth(), image.getHeight());
    }

    static int drawTextLine(int fontIndex, Graphics g, char text[], int x, int y, int align, int charSize, int extraSpacing)
    {
        // Draws from index 0 with no skipped characters and allows the whole array; returns
        // drawGlyphs' stop index.
        return drawGlyphs(fontIndex, g, text, 0, 0, text.length, x, y, align, charSize, extraSpacing);
    }

    /**
     * Writes number right-aligned and zero-padded in targetDigits slots; targetDigits 0 counts the
     * digits, modulo dest.length. With fixed, 1234 at position 0 writes "12", '.', then recurses
     * for "34" and returns 5.
     */
    static int formatNumber(char dest[], int value, int position, int targetDigits, boolean fixed)
    {
        int number = value;
        if(fixed)
        {
            number /= 100;
        }

        if(targetDigits == 0)
        {

            int remaining = number;
            do
            {
                targetDigits++;
            } while((remaining /= 10) > 0);

            targetDigits %= dest.length;
        }

        for(int i = targetDigits - 1; i >= 0; i--)
        {
            dest[position + i] = (char)('0' + number % 10);
            number /= 10;
        }

        if(fixed)
        {
            dest[position + targetDigits] = '.';
            return formatNumber(dest, value % 100, position + targetDigits + 1, 2, false);
        } else
        {
            return position + targetDigits;
        }
    }

    /**
     * Writes from the start of dest. For 83456 ms with minutes and hundredths the result is
     * 1:23"45 and the return is 7. Without minutes the remainder wraps at 100000 ms, so the
     * seconds go up to 99.
     */
    static int formatTime(char dest[], int milliseconds, int position, boolean withMinutes, boolean unused, boolean withTenths)
    {
        int index = 0;
        if(withMinutes)
        {
            int minutes = milliseconds / 60000;
            index += formatNumber(dest, minutes, 0, minutes > 9 ? 2 : 1, false);
            dest[index++] = ':';
        }
        // Seconds are always padded to two digits, so 5 s with minutes gives "0:05".
        int remainder = milliseconds % (withMinutes ? 60000 : 0x186a0);
        index = formatNumber(dest, remainder / 1000, index, 2, false);
        if(withTenths)
        {
            int fraction = remainder % 1000;
            int centis = fraction / 10;
            dest[index++] = '"';
            index = formatNumber(dest, centis, index, 2, false);
        }
        return index;
    }

    /**
     * Counts 'N' marks until any other upper-case letter, then adds one for a trailing line that
     * is not ended by 'N'. "abNcd" gives 2 and "abNcdRx" gives 2 (stops at 'R'); an empty array
     * gives 0.
     */
    static int countWrappedLines(char text[], int start)
    {
        int lines = 0;
        int i = start;
        for(; i < text.length; i++)
        {
            char ch;
            if((ch = text[i]) >= 'A' && ch <= 'Z')
            {
                if(ch != 'N')
                {
                    break;
                }
                lines++;
            }
        }

        if(i > 0)
        {
            if(i < text.length && text[i] != 'N')
            {
                lines++;
            }
            if(i == text.length && text[i - 1] != 'N')
            {
                lines++;
            }
        }
        return lines;
    }

    static int measureText(char text[], int fontIndex, int start, int count, int padding, int charWidth)
    {
        int totalWidth = 0;
        // A positive charWidth means fixed cells: count * charWidth. Otherwise glyphs add their
        // width plus padding, glyphless characters add the default width without padding, and NUL
        // adds nothing.
        if(charWidth == 0)
        {
            short offsets[] = glyphOffsets[fontIndex];
            int i = start;
            for(; i < start + count; i++)
            {
                int glyphIndex;
                if((glyphIndex = glyphIndex(fontIndex, text[i])) >= 0)
                {
                    totalWidth += offsets[glyphIndex + 1] - offsets[glyphIndex] + padding;
                } else
                if(text[i] != 0)
                {
                    totalWidth += defaultCharWidths[fontIndex];
                }
            }

        } else
        {
            totalWidth = charWidth * count;
        }
        return totalWidth;
    }

    /**
     * Characters before skip move x but are not drawn. maxChars counts only drawn glyphs, and when
     * it runs out the index of the last drawn glyph is returned; otherwise the index just past the
     * run is returned.
     */
    private static int drawGlyphs(int fontIndex, Graphics g, char text[], int start, int skip, int maxChars, int x, int y, int align, int charWidth, int extraSpacing)
    {
        Image font = fontImages[fontIndex];
        short offsets[] = glyphOffsets[fontIndex];
        int glyphHeight = font.getHeight();
        int limit = text.length - start;
        // Count characters up to the next upper-case control letter or terminator.
        int charsToMeasure = 0;
        int i = start;
        for(; i < start + limit && i < text.length; i++)
        {
            char ch;
            if(((ch = text[i]) >= 'A' && ch <= 'Z') || ch == 0)
            {
                break;
            }
            charsToMeasure++;
        }

        int totalWidth = measureText(text, fontIndex, start, charsToMeasure, extraSpacing, charWidth);
        // The width of the measured run sets alignment: HCENTER with width 40 at x 100 starts
        // drawing at 80. BOTTOM and VCENTER use the full font image height.
        if((align & Graphics.HCENTER) != 0)
        {
            x -= totalWidth / 2;
        }
        if((align & Graphics.RIGHT) != 0)
        {
            x -= totalWidth;
        }
        if((align & Graphics.BOTTOM) != 0)
        {
            y -= font.getHeight();
        }
        if((align & Graphics.VCENTER) != 0)
        {
            y -= font.getHeight() / 2;
        }
        i = 0;
        // Resets any clip left by tiling calls so that text is not cut.
        setClipToScreen(g);
        i = start;
        for(; i < start + charsToMeasure; i++)
        {
            char ch = text[i];
            int glyphIndex;
            int glyphWidth;
            if((glyphIndex = glyphIndex(fontIndex, ch)) >= 0)
            {
                glyphWidth = offsets[glyphIndex + 1] - offsets[glyphIndex];
                int offset = 0;
                if(charWidth > 0)
                {
                    // In fixed-cell mode each glyph is centred in its cell, then x is restored
                    // before the cell advance.
                    offset = (charWidth - glyphWidth) / 2;
                    x += offset;
                }
                if(i >= skip)
                {
                    int verticalOffset = 0;
                    if(glyphYOffsets[fontIndex] != null)
                    {
                        verticalOffset = glyphYOffsets[fontIndex][glyphIndex];
                    }
                    g.drawRegion(font, offsets[glyphIndex], verticalOffset, glyphWidth, glyphHeight - verticalOffset, 0, x, y + verticalOffset, 20);
                    maxChars--;
                    if(maxChars <= 0)
                    {
                        return i;
                    }
                }
                if(charWidth > 0)
                {
                    x -= offset;
                }
            } else
            {
                // The advance below adds extraSpacing back, so glyphless characters move by
                // exactly the default width, matching measureText.
                glyphWidth = defaultCharWidths[fontIndex] - extraSpacing;
            }
            if(ch != 0)
            {
                if(charWidth > 0)
                {
                    x += charWidth;
                } else
                {
                    x += glyphWidth + extraSpacing;
                }
            }
        }

        return i;
    }

    /**
     * Anchoring is fixed at HCENTER | VCENTER with 18 px line spacing: three lines start 18 px
     * above y. Each 'N' ends a line, drawn only if its bottom reaches below top. The scan stops at
     * 'R' or once a line would start past top + areaHeight, and the stop index is returned.
     */
    static int drawWrappedText(Graphics g, char text[], int offset, int top, int areaHeight, int x, int y, int anchor, int fontIndex, int charWidth, int spacing)
    {
        int length = text.length;
        int currentOffset = offset;
        int glyphHeight = fontImages[fontIndex].getHeight();
        int flags = 3;
        int spacingY = 18;
        int yPos = y;
        int totalLines = countWrappedLines(text, offset);
        if((flags & Graphics.VCENTER) != 0)
        {
            yPos -= (spacingY * totalLines - spacingY) / 2;
        }
        if((flags & Graphics.BOTTOM) != 0)
        {
            yPos -= spacingY * (totalLines - 1);
        }
        for(;offset < length && yPos <= top + areaHeight; offset++)
        {
            if(text[offset] == 'N')
            {
                if(yPos + glyphHeight > top)
                {
                    drawGlyphs(fontIndex, g, text, currentOffset, currentOffset, offset - currentOffset, x, yPos, 3, 0, 0);
                }
                currentOffset = offset + 1;
                yPos += spacingY;
            }
            if(text[offset] == 'R')
            {
                break;
            }
        }

        // Draws the last segment, after the final 'N' up to the stop point; drawGlyphs also stops
        // at any upper-case mark in it.
        if(yPos <= top + areaHeight)
        {
            drawGlyphs(fontIndex, g, text, currentOffset, currentOffset, offset - currentOffset, x, yPos, 3, 0, 0);
        }
        return offset;
    }


    static long scaleByCosine(long value, int angle)
    {
        // Uses cos(a) = sin(a + 90); the long product keeps large values from overflowing before
        // the shift.
        return value * sineAt(angle + 90) >> 10;
    }
    static long scaleBySine(long value, int angle)
    {
        return value * sineAt(angle) >> 10;
    }
    static void loadSineTable(ResourceFile resource)
    {
        // Seeks to resource 2 and reads the table from there.
        resource.seek(2);
        sineTable = resource.readShortArray(2);
    }
    private static int sineAt(int angle)
    {
        // Angles normalise to 0..359, and the upper half uses sin(x) = -sin(x - 180). For -30:
        // 330, then entry 150, negated.
        int normalized;
        if((normalized = angle % 360) < 0)
        {
            normalized += 360;
        }

        int period = normalized % 180;
        return sineTable[period] * (normalized >= 180 ? -1 : 1);
    }

    // Integer square root of a * a + b * b.
    static int hypotenuse(int a, int b)
    {
        long sum = a * a + b * b;
        long root = 0L;
        long remainder = sum;
        long bit;
        // Starts at 2^40, a power of four, and drops by fours to the largest one not above the
        // sum.
        for(bit = 0x10000000000L; bit > remainder;)
        {
            bit >>= 2;
        }

        // Digit-by-digit root: for 3 and 4, sum 25 takes bits 16, 4 and 1, with root going 16, 8,
        // 5, so the result is 5.
        for(; bit != 0L; bit >>= 2)
        {
            long trial = root + bit;
            if(remainder >= trial)
            {
                remainder -= trial;
                root += bit << 1;
            }
            root >>= 1;
        }

        return (int)root;
    }
    /**
     * Maps a character to its glyph slot in a font, or -1 for no glyph. Font 0 covers lower-case,
     * digits and punctuation but no upper-case, so control letters are never drawn. Font 5 maps
     * 'w' to 0 and everything else to 1, font 6 maps every character to 0, and unknown fonts give
     * -1.
     */
    private static int glyphIndex(int fontIndex, int ch)
    {
        if(fontIndex == 0)
        {
            if(ch >= 97 && ch <= 122)
            {
                return ch - 97;
            }
            if(ch >= 48 && ch <= 57)
            {
                return (ch - 48) + 26;
            } else
            {
                return "abcdefghijklmnopqrstuvwxyz0123456789!?@\".,{}-#:><".indexOf(ch);
            }
        }
        if(fontIndex == 2)
        {
            if(ch >= 48 && ch <= 57)
            {
                return ch - 48;
            } else
            {
                return "0123456789:\"./-".indexOf(ch);
            }
        }
        if(fontIndex == 5)
        {
            if(ch == 119)
            {
                return 0;
            } else
            {
                return 1;
            }
        }
        if(fontIndex == 1)
        {
            return "adefglorstuy!".indexOf(ch);
        }
        if(fontIndex == 6)
        {
            return 0;
        }
        if(fontIndex == 3)
        {
            return "012345".indexOf(ch);
        }
        if(fontIndex == 4)
        {
            return "01".indexOf(ch);
        } else
        {
            return -1;
        }
    }
    /**
     * Lives are 3 at level 0 and 2 otherwise. The event order gets 100 random swaps; loadRecords
     * also calls this just to allocate the arrays before overwriting them.
     */
    static void startTournament(int startLevel)
    {
        eventResults = new short[10];
        eventOrder = new short[10];
        lives = 2;
        for(int i = 0; i < 10; i++)
        {
            eventResults[i] = -1;
            eventOrder[i] = (short)i;
        }

        recordsBroken = 0;
        tournamentScore = 0;
        level = startLevel;
        if(startLevel == 0)
        {
            lives = 3;
        }
        shuffleShorts(eventOrder, 100);
    }
    static void saveRecords()
    {
        try
        {
            // Layout: three (int, short) best pairs, every worldRecords value row by row, a
            // boolean, then five ints and ten (short, short) pairs when a tournament is saved.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            for(int i = 0; i < 3; i++)
            {
                out.writeInt(bestScores[i]);
                out.writeShort(bestRecordsBroken[i]);
            }

            for(int i = 0; i < worldRecords.length; i++)
            {
                for(int j = 0; j < worldRecords[i].length; j++)
                {
                    out.writeInt(worldRecords[i][j]);
                }

            }


            out.writeBoolean(tournamentSaved);
            if(tournamentSaved)
            {
                out.writeInt(tournamentScore);
                out.writeInt(playerNation);
                out.writeInt(lives);
                out.writeInt(level);
                out.writeInt(recordsBroken);
                for(int i = 0; i < 10; i++)
                {
                    out.writeShort(eventResults[i]);
                    out.writeShort(eventOrder[i]);
                }

            }
            byte record[] = buffer.toByteArray();
            out.close();
            try
            {
                // Deleting first leaves a single record in a fresh store, so it gets id 1, which
                // loadRecords reads. Any failure is swallowed and nothing is reported.
                RecordStore.deleteRecordStore("cs");
            }
            catch(Exception _ex) { }
            RecordStore store = RecordStore.openRecordStore("cs", true);
            try
            {
                store.addRecord(record, 0, record.length);
            }
            finally
            {
                store.closeRecordStore();
            }
        }
        catch(Exception _ex) { }
    }
    static void loadRecords()
    {
        try
        {


            // With no store, the exception leaves every default in place; a failed read partway
            // through keeps the fields already read.
            RecordStore record = RecordStore.openRecordStore("cs", false);
            try
            {
                byte buffer[] = record.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
                for(int i = 0; i < 3; i++)
                {
                    bestScores[i] = in.readInt();
                    bestRecordsBroken[i] = in.readShort();
                }

                for(int i = 0; i < worldRecords.length; i++)
                {
                    for(int j = 0; j < worldRecords[i].length; j++)
                    {
                        worldRecords[i][j] = in.readInt();
                    }
                }

                if(tournamentSaved = in.readBoolean())
                {
                    startTournament(0);
                    tournamentScore = in.readInt();
                    playerNation = in.readInt();
                    lives = in.readInt();
                    level = in.readInt();
                    recordsBroken = in.readInt();
                    for(int i = 0; i < 10; i++)
                    {
                        eventResults[i] = in.readShort();
                        eventOrder[i] = in.readShort();
                    }

                }
            }
            finally
            {
                record.closeRecordStore();
            }
        }
        catch(Exception _ex) { }
    }
    static int getWorldRecord(int row, int column)
    {
        if(row >= 0)
        {
            // A negative row yields 0; columns are clamped, so row 0 returns its single value for
            // any column, and row 2 column 9 reads index 3.
            return worldRecords[row][clamp(column, 0, worldRecords[row].length - 1)];
        } else
        {
            return 0;
        }
    }
    static boolean updateWorldRecord(int row, int column, int value)
    {
        boolean replaced = false;
        if(row >= 0)
        {
            int current = getWorldRecord(row, column);
            // Direction 0 keeps lower values and 1 keeps higher; ties also replace and return
            // true. Row 0 holding 9400 accepts 9300.
            if(worldRecordDirections[row] == 0 && value <= current || worldRecordDirections[row] == 1 && value >= current)
            {
                worldRecords[row][clamp(column, 0, worldRecords[row].length - 1)] = value;
                replaced = true;
            }
        }
        return replaced;
    }
    static void drawFrame(Graphics g, int style)
    {
        // The border image is split into halves: the left half is tiled along the bottom bar and
        // the right half along the strip ending at barHeight; style 0 also fills the middle.
        int halfWidth = (borderImage.getWidth() >> 1);
        int height = borderImage.getHeight();
        drawTiledRegion(g, borderImage, 0, bottomBarTop, screenWidth, height, 0, 0, halfWidth, height);
        drawTiledRegion(g, borderImage, 0, barHeight - height, screenWidth, height, halfWidth, 0, halfWidth, height);
        if(style == 0)
        {
            drawTiledImage(g, centerImage, 0, barHeight, screenWidth, centerHeight);
        }
    }

    static void loadResources()
    {
        // Text table: an unsigned short count, then per entry a length and one byte per character.
        byte textData[] = assets.readBytes(29);
        int textCount = ResourceFile.readUnsignedShort(textData, 0);
        int textOffset = 2;
        char menuTexts[][] = new char[textCount][];
        for(int i = 0; i < textCount; i++)
        {
            int length = ResourceFile.readUnsignedShort(textData, textOffset);
            textOffset += 2;
            // Entry 15 gets 5 spare slots, plus 10 when hasGames is true, to hold the longer menu
            // text copied in below.
            menuTexts[i] = new char[length + (GameCanvas2.serviceCanvas.hasGames() && i == 15 ? 10 : 0) + (i == 15 ? 5 : 0)];
            for(int j = 0; j < length; j++)
            {
                menuTexts[i][j] = (char)textData[textOffset++];
            }

            if(i == 15)
            {
                if(GameCanvas2.serviceCanvas.hasGames())
                {
                    // This list is 65 characters and the other is 55; the 10-character difference
                    // is the extra "more game" item, covered by the 10 extra slots. The stored
                    // length plus the spare slots must reach the list length.
                    char tail[] = {
                        'n', 'e', 'w', 'g', 'a', 'm', 'e', 'N', 'c', 'o', 'n', 't', 'i', 'n', 'u', 'e', 'N', '#', '0', 'N', 
                        'm', 'o', 'r', 'e', ' ', 'g', 'a', 'm', 'e', 'N', 'p', 'r', 'a', 'c', 't', 'i', 'c', 'e', 'N', 'h', 'i', 'g', 
                        'h', 's', 'c', 'o', 'r', 'e', 's', 'N', 'h', 'e', 'l', 'p', 'N', 'a', 'b', 'o', 'u', 't', 'N', 'q', 'u', 'i', 
                        't'
                    };
                    for(int j = 0; j < tail.length; j++)
                    {
                        menuTexts[i][j] = tail[j];
                    }

                } else
                {
                    char tail[] = {
                        'n', 'e', 'w', 'g', 'a', 'm', 'e', 'N', 'c', 'o', 'n', 't', 'i', 'n', 'u', 'e', 'N', '#', '0', 'N', 
                        'p', 'r', 'a', 'c', 't', 'i', 'c', 'e', 'N', 'h', 'i', 'g', 'h', 's', 'c', 'o', 'r', 'e', 's', 'N', 'h', 'e', 
                        'l', 'p', 'N', 'a', 'b', 'o', 'u', 't', 'N', 'q', 'u', 'i', 't'
                    };
                    for(int j = 0; j < tail.length; j++)
                    {
                        menuTexts[i][j] = tail[j];
                    }

                }
            }
        }

        menuLabels = menuTexts;
        // From here the assets are read in sequence: frames, sheet, then three option arrays
        // shared by all six result rows.
        assets.seek(30);
        spriteFrames = assets.readShortMatrix(2);
        spriteSheet = assets.readImage(31);
        new LevelPanel(spriteSheet, spriteFrames);
        short tileIndices[] = assets.readShortArray(1);
        short animationMap[] = assets.readShortArray(2);
        short durations[] = assets.readShortArray(1);
        resultRows = new LevelPanel[6];
        for(int i = 0; i < resultRows.length; i++)
        {
            resultRows[i] = createPanel();
            resultRows[i].setOptions(null, tileIndices, animationMap, durations);
        }

        borderImage = assets.readImage(35);
        centerImage = assets.readImage(36);
        lifeIcon = assets.readImage(37);
        barHeight = borderImage.getHeight();
        // Bars shrink so that the middle keeps at least 106 px: for height 208 and a 60 px border,
        // barHeight becomes 51, bottomBarTop 157 and centerHeight 106.
        if(screenHeight - 2 * barHeight < 106)
        {
            barHeight = (screenHeight - 106) / 2;
        }
        bottomBarTop = screenHeight - barHeight;
        centerHeight = bottomBarTop - barHeight;
        assets.seek(38);
        bodyPalettes = assets.readByteMatrix(1);
        partPalettes = assets.readByteMatrix(1);
        fencerPalettes = assets.readByteMatrix(1);
        palettesD = assets.readByteMatrix(1);
        diverPalettes = assets.readByteMatrix(1);
        palettesF = assets.readByteMatrix(1);
        palettesG = assets.readByteMatrix(1);
        endingPalettes = assets.readByteMatrix(1);

    }

    static Racer createOverlay()
    {
        // The frame matrix is read from the position after image 49; the racer is centred
        // horizontally, 16 px above the screen bottom.
        Image sheetImage = assets.readImage(49);
        short frames[][] = assets.readShortMatrix(2);
        Racer racer = new Racer(sheetImage, frames);
        racer.setAnchor(17);
        racer.setPosition(centerX, screenHeight - 16);
        return racer;
    }

    static LevelPanel createPanel()
    {
        // Requires loadResources to have run.
        return new LevelPanel(spriteSheet, spriteFrames);
    }

	public static void setFontAndColor(Graphics g, Font f, int color)
	{
		g.setFont(f);
		g.setColor(color);
	}
	/**
	 * Exact, case-sensitive match against englishTexts, returning the parallel chineseTexts entry,
	 * or chineseTexts[0] when nothing matches.
	 */
	public static String translateChars(char chars[])
	{
		String text = GameTexts.chineseTexts[0];
		String key = String.valueOf(chars);
		for(int i =0 ;i<GameTexts.englishTexts.length;i++)
		{
			if(key.equals(GameTexts.englishTexts[i]))
			{
				text = GameTexts.chineseTexts[i];
				break;
			}
		}
		return text;
    }

	/**
	 * Same lookup and fallback as translateChars, for a String key.
	 */
	public static String translateKey(String key)
	{
		String text = GameTexts.chineseTexts[0];
        for(int i =0 ;i<GameTexts.englishTexts.length;i++)
		{
			if(key.equals(GameTexts.englishTexts[i]))
			{
				text = GameTexts.chineseTexts[i];
				break;
			}
		}
		return text;
	}

}
