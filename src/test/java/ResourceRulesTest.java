import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

/**
 * The archives' rules the readers rest on: each archive is exactly the sum of its items, and where
 * the code reads items one after another (no seek), each run ends exactly where the next item starts.
 */
public class ResourceRulesTest {

    @Test
    public void itemsReadOneAfterAnotherStartWhereThePreviousEnded() throws Exception {
        GameDriver.start("WorldSports", false); // LookupTable holds running offsets from here on
        int[] at = LookupTable.values;
        // Each archive's length equals its end offset in the table, so it is exactly the sum of
        // its items.
        assertEquals(at[46], length("/bbfijo"));
        assertEquals(at[245], length("/bb"));

        ResourceFile bbfijo = new ResourceFile();
        bbfijo.load("bbfijo", at[46]);
        // font goes 3, 7, 11, 15, 19, then jumps by 12 to 31; each font run reads four items, so
        // it ends at at[font + 4].
        for (int font = 3; font <= 31; font += font == 19 ? 12 : 4) { // fonts 3..22; 31 + result columns 32..34
            fontRun(bbfijo, font);
            assertEquals("after " + font, at[font + 4], position(bbfijo));
        }
        // Items 35..37 are not read in order, so the reader seeks to 38.
        bbfijo.seek(38);
        for (int i = 38; i <= 45; i++) {
            bbfijo.readByteMatrix(1); // palettes
            assertEquals("after " + i, at[i + 1], position(bbfijo));
        }

        ResourceFile bb = GameUtil.assets; // "bb", idle at the title screen
        fontRun(bb, 51);
        assertEquals(at[55], position(bb));
        int[] maps = {81, 99, 113, 130, 140, 170, 187, 201};
        for (int i = 0; i < maps.length; i++) {
            TileMap.load(maps[i], 1); // image, regions, objects, markers, values
            // Each map load reads five items, so it ends at the map's index + 5.
            assertEquals("after map " + maps[i], at[maps[i] + 5], position(bb));
        }
        // Map 113 is loaded again so the reader sits at 118 before the gaps.
        TileMap.load(113, 1);
        bb.readShortArray(1); // shotput's gaps, 118
        assertEquals(at[119], position(bb));
        bb.seek(181); // fencing's frame tables
        bb.readShortMatrix(1);
        for (int i = 182; i <= 184; i++) {
            bb.readShortArray(1);
        }
        assertEquals(at[185], position(bb));
        bb.seek(192); // equestrian's shapes and patterns
        for (int i = 192; i <= 194; i++) {
            bb.readShortMatrix(2);
        }
        assertEquals(at[195], position(bb));
    }

    /** As GameUtil.loadFont reads a font: image, then 1-byte, 2-byte and 1-byte arrays. */
    private static void fontRun(ResourceFile file, int image) {
        file.readImage(image);
        file.readShortArray(1);
        file.readShortArray(2);
        file.readShortArray(1);
    }

    private static int position(ResourceFile file) throws Exception {
        return ((Integer) Emulator.field(file, "position")).intValue();
    }

    private static int length(String name) throws Exception {
        InputStream in = ResourceRulesTest.class.getResourceAsStream(name);
        int n = 0;
        // Counting byte by byte needs no length from the resource API.
        while (in.read() != -1) {
            n++;
        }
        in.close();
        return n;
    }
}
