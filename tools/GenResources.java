/*
 * GenResources: writes the placeholder archives "bbfijo" (items 0..45) and "bb" (47..244) that
 * GameCanvas2 loads through ResourceFile, and blank /last.png and /bk.png. Run once from the
 * repository root (JDK 17); the outputs are committed:
 *   java tools/GenResources.java src/main/resources [src/main/java/LookupTable.java]
 * An archive is its items back to back, item k of size LookupTable.values[k + 1]. Images are flat
 * one-colour PNGs (but for what the player must read: the digits of fonts 0, 2 and 4, the archery
 * face's rings, the gymnastics cues' keys) padded with a private ancillary chunk "paDd"; those
 * Sprite.loadWithPalette recolours have as many PLTE entries as their palette row. Sprite tables
 * are zero-padded, other tables exact.
 */
import java.awt.Color;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.IntStream;
import java.util.zip.*;

public class GenResources {
    /**
     * size[k] is the byte length every item k must have exactly.
     */
    static int[] size; // size[k] = LookupTable.values[k + 1]
    static byte[][] item = new byte[245][];
    static List<int[]> tiles = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        String t = Files.readString(Paths.get(args.length > 1 ? args[1] : "src/main/java/LookupTable.java"));
        t = t.substring(t.indexOf('{', t.indexOf("values")) + 1);
        // Takes the text from the first '{' after "values" to the next '}'; trim keeps split from
        // giving an empty first token that parseInt would reject, and skip(1) drops values[0], so
        // size[k] = values[k + 1].
        size = Arrays.stream(t.substring(0, t.indexOf('}')).trim().split("[,\\s]+")).skip(1).mapToInt(Integer::parseInt).toArray();
        // Each put refuses a second write to an item; map() empties the shared tiles list, so the
        // tiles placed before each map call belong to that map.
        startup(); title(); sprint(); longJump(); shotPut(); archery(); diving(); gymnastics(); fencing(); equestrian(); skeet(); unread();
        Path out = Files.createDirectories(Paths.get(args[0]));
        // Item 46 is never written and lies in neither archive, since join covers from up to but
        // not including to.
        for (int k = 0; k < 245; k++) if (k != 46) Objects.requireNonNull(item[k], "item " + k);
        Files.write(out.resolve("bbfijo"), join(0, 46));
        Files.write(out.resolve("bb"), join(47, 245));
        // From here png() adds no padding chunk, so these PNGs have their natural size.
        size = null; // free-size PNGs from here on
        Files.write(out.resolve("last.png"), png(0, 240, 320, 0x101830, 0));
        Files.write(out.resolve("bk.png"), png(0, 240, 320, 0x182030, 0));
    }

    static byte[] join(int from, int to) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int k = from; k < to; k++) o.writeBytes(item[k]);
        return o.toByteArray();
    }

    // ---- bytes
    static final class Buf extends ByteArrayOutputStream {
        /**
         * Writes only the low 8 bits of x.
         */
        Buf u8(int x) { write(x); return this; }
        Buf u16(int x) { write(x >> 8); write(x); return this; }
        Buf u32(int x) { return u16(x >>> 16).u16(x); }
        /**
         * Little-endian, for the WAV header: le(8000) gives 40 1F 00 00.
         */
        Buf le(int x) { return u32(Integer.reverseBytes(x)); }
        Buf put(byte[] b) { write(b, 0, b.length); return this; }
        Buf put(String s) { return put(s.getBytes()); }
        /** readShortArray(w): u16 count, then 1-byte (signed) or 2-byte elements. */
        Buf arr(int w, int... e) {
            // The 2-byte range takes -32768..65535 because signed and unsigned values both fit 16
            // bits.
            u16(e.length);
            for (int x : e)
                if (w == 1 ? x < -128 || x > 127 : x < -32768 || x > 65535) throw new IllegalArgumentException("value " + x);
                else if (w == 1) u8(x); else u16(x);
            return this;
        }
        /** readShortMatrix(w): signed row count, then the rows; null = no rows, a null row = empty. */
        Buf mat(int w, List<int[]> m) {
            // A null matrix is a single 0 count byte.
            if (m == null) return u8(0);
            // The row count is one signed byte, so 127 rows is the limit.
            if (m.size() > 127) throw new IllegalArgumentException("rows " + m.size());
            u8(m.size());
            for (int[] r : m) arr(w, r == null ? new int[0] : r);
            return this;
        }
    }

    static void put(int id, byte[] b, boolean pad) {
        // With pad, a shorter body is zero-filled up to the size; without pad, only the exact size
        // is accepted.
        if (item[id] != null || b.length > size[id] || !pad && b.length != size[id])
            throw new IllegalStateException("item " + id + ": " + b.length + " bytes for size " + size[id]);
        item[id] = Arrays.copyOf(b, size[id]);
    }
    static void put(int id, Buf b) { put(id, b.toByteArray(), false); }
    static Buf a1(int... e) { return new Buf().arr(1, e); }
    static Buf a2(int... e) { return new Buf().arr(2, e); }
    static Buf m1(List<int[]> m) { return new Buf().mat(1, m); }
    static Buf m2(List<int[]> m) { return new Buf().mat(2, m); }
    static int[] r(int... v) { return v; }
    static List<int[]> rows(int[]... r) { return new ArrayList<>(Arrays.asList(r)); }
    static int[] fill(int n, int v) { int[] a = new int[n]; Arrays.fill(a, v); return a; }

    // ---- PNG
    static int crc(String type, byte[] data) { CRC32 c = new CRC32(); c.update(type.getBytes()); c.update(data); return (int) c.getValue(); }
    /**
     * PNG chunk: length, type, data, then a CRC over type and data only.
     */
    static void chunk(Buf p, String type, byte[] d) { p.u32(d.length).put(type).put(d).u32(crc(type, d)); }

    /** w x h of one opaque colour: RGB (grey if r=g=b) when n is 0, else n PLTE entries, all pixels 0. */
    static byte[] png(int id, int w, int h, int rgb, int n) {
        // Greyscale needs r, g and b equal, and then one byte per pixel is enough.
        boolean grey = n == 0 && (rgb >> 16 & 255) == (rgb & 255) && (rgb >> 8 & 255) == (rgb & 255);
        int bpp = n > 0 || grey ? 1 : 3, line = 1 + w * bpp;
        Buf p = new Buf().put(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // Bit depth 8; colour type 3 indexed, 0 grey, 2 RGB; no interlace.
        chunk(p, "IHDR", new Buf().u32(w).u32(h).u8(8).u8(n > 0 ? 3 : grey ? 0 : 2).u8(0).u8(0).u8(0).toByteArray());
        // The row ends in a CRC; only its 3n colour bytes go in, and chunk() computes the same CRC
        // again.
        if (n > 0) chunk(p, "PLTE", Arrays.copyOf(paletteRow(rgb, n), 3 * n));
        byte[] raw = new byte[h * line];
        // Byte 0 of each scanline is filter 0; indexed images keep every pixel at 0, the first
        // PLTE entry.
        for (int i = 0; n == 0 && i < raw.length; i++)
            if (i % line > 0) raw[i] = (byte) (rgb >> (grey ? 0 : 16 - 8 * ((i % line - 1) % 3)));
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream o = new DeflaterOutputStream(z, new Deflater(9))) { o.write(raw); } catch (IOException e) { throw new UncheckedIOException(e); }
        chunk(p, "IDAT", z.toByteArray());
        // 24 bytes are the 12-byte overhead of paDd plus the 12-byte IEND chunk: a 300-byte item
        // with 200 bytes so far gets 76 bytes of padding and ends at 300. The lowercase first
        // letter marks paDd ancillary, so decoders skip it.
        if (size != null) // pads to the item size; throws (NegativeArraySize) when it does not fit
            chunk(p, "paDd", new byte[size[id] - p.size() - 24]);
        chunk(p, "IEND", new byte[0]);
        return p.toByteArray();
    }
    static void img(int id, int w, int h, int rgb) { img(id, w, h, rgb, 0); }
    static void img(int id, int w, int h, int rgb, int n) { put(id, png(id, w, h, rgb, n), false); }
    /** w x h pixels px (row-major indices into the RGB palette pal), padded to the item size. */
    static void img(int id, int w, int h, int[] pal, int[] px) {
        Buf p = new Buf().put(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}), pl = new Buf();
        chunk(p, "IHDR", new Buf().u32(w).u32(h).u8(8).u8(3).u8(0).u8(0).u8(0).toByteArray());
        // Palette entries are RGB triples, so each px value must be an index below pal.length.
        for (int c : pal) pl.u8(c >> 16 & 255).u8(c >> 8 & 255).u8(c & 255);
        chunk(p, "PLTE", pl.toByteArray());
        byte[] raw = new byte[h * (w + 1)];
        // Each row has a leading filter byte: with w = 200, pixel 201 (row 1, column 1) goes to
        // byte 1 * 201 + 1 + 1 = 203.
        for (int i = 0; i < px.length; i++) raw[i / w * (w + 1) + 1 + i % w] = (byte) px[i];
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream o = new DeflaterOutputStream(z, new Deflater(9))) { o.write(raw); } catch (IOException e) { throw new UncheckedIOException(e); }
        chunk(p, "IDAT", z.toByteArray());
        chunk(p, "paDd", new byte[size[id] - p.size() - 24]);
        chunk(p, "IEND", new byte[0]);
        put(id, p.toByteArray(), false);
    }
    /** 3x5 digit glyphs 0..9, row by row from the top bit. */
    static final int[] DIGIT = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};

    /** A row as createImageFromBytes writes it over the bytes after "PLTE": n colours, then the CRC. */
    static byte[] paletteRow(int rgb, int n) {
        Buf b = new Buf();
        // Entries run from the full colour down to 1/n of it: 0xD03030 with n = 2 gives D0 30 30,
        // then 68 18 18.
        for (int f = n; f > 0; f--) b.u8((rgb >> 16 & 255) * f / n).u8((rgb >> 8 & 255) * f / n).u8((rgb & 255) * f / n);
        // The CRC is over "PLTE" and the entries, so a row written over a PLTE chunk of n entries
        // leaves it valid.
        return b.u32(crc("PLTE", b.toByteArray())).toByteArray(); // entry 0 is the colour drawn
    }
    /** Distinct colours, hue by id: bright for sprites, dim for backdrops and tiles. */
    static int col(int id) { return Color.HSBtoRGB(id * 0.618034f % 1f, 0.6f, 0.95f) & 0xFFFFFF; }
    /**
     * The step of 0.618034 spreads hues of nearby ids apart; the mask drops the alpha byte.
     */
    static int dim(int id) { return Color.HSBtoRGB(id * 0.618034f % 1f, 0.5f, 0.45f) & 0xFFFFFF; }

    // ---- sprites: Sprite.load reads ten tables in this order
    static final class Spr {
        final int pivot; // anchor flags
        final List<int[]> parts = new ArrayList<>(), frames = new ArrayList<>(), att = new ArrayList<>();
        final List<int[]> seqs = new ArrayList<>(), durs = new ArrayList<>(), states = new ArrayList<>(), trans = new ArrayList<>();
        int width, height; // of the image: parts side by side
        Spr(int pivot) { this.pivot = pivot; }

        int part(int w, int h) {
            // A part of the same size is reused, so frames of equal size share pixels.
            for (int i = 0; i < parts.size(); i++) if (parts.get(i)[2] == w && parts.get(i)[3] == h) return i;
            // New parts go side by side at the current width; the image is width x the tallest
            // part.
            parts.add(r(width, 0, w, h));
            width += w; height = Math.max(height, h);
            return parts.size() - 1;
        }
        /** A frame drawn as one part of its size; (dx, dy) is its frame offset. */
        int f(int w, int h, int dx, int dy) { frames.add(r(part(w, h), w, h, dx, dy)); att.add(null); return frames.size() - 1; }
        /**
         * f() adds a null to att, keeping att index-aligned with frames; at() may later fill that
         * slot.
         */
        int f(int w, int h) { return f(w, h, 0, 0); }
        /** Child 0 drawn in frame cf at (x, y) of frame; in a child, (x, y) is its own anchor. */
        void at(int frame, int cf, int x, int y) { att.set(frame, r(0, cf, x, y)); }
        /** A sequence, ms a frame (0 = hold). */
        int seq(int ms, int... fr) { seqs.add(fr); durs.add(fill(fr.length, ms)); return seqs.size() - 1; }
        /** A state {sequence, flip} and its transitions; [0] is taken when the sequence ends. */
        int st(int seq, int flip, int... tr) { states.add(r(seq, flip)); trans.add(tr); return states.size() - 1; }
        /** A state showing one still frame. */
        int still(int w, int h, int... tr) { return st(seq(0, f(w, h)), 0, tr); }

        byte[] tables() {
            List<int[]> pp = new ArrayList<>(), fs = new ArrayList<>(), fo = new ArrayList<>();
            for (int[] f : frames) { pp.add(r(f[0], 0, 0)); fs.add(r(f[1], f[2])); fo.add(r(f[3], f[4])); }
            // Durations are written only if some sequence has a nonzero first duration; otherwise
            // the table is null.
            boolean anim = durs.stream().anyMatch(d -> d[0] > 0);
            // An animated sprite must give every state a transition.
            if (anim && trans.stream().anyMatch(t -> t.length == 0)) throw new IllegalStateException("state without transition");
            // The ten tables in Sprite.load order: pivot, parts, part placements, frame sizes,
            // frame offsets, attachments, sequences, durations, states, transitions; an empty
            // table is written null, a single byte.
            return new Buf().arr(1, pivot).mat(2, parts).mat(2, pp).mat(2, fs).mat(1, fo)
                .mat(1, att.stream().allMatch(Objects::isNull) ? null : att).mat(1, seqs.isEmpty() ? null : seqs)
                .mat(2, anim ? durs : null).mat(1, states.isEmpty() ? null : states)
                .mat(1, trans.stream().allMatch(t -> t.length == 0) ? null : trans).toByteArray();
        }
        /** Tables at tid, then an image for each of iids (n > 0: indexed, for n-colour rows). */
        void write(int tid, int rgb, int n, int... iids) {
            // The tables are zero-padded to the item size; the images must fit exactly.
            put(tid, tables(), true);
            // Only the first image takes rgb; any further one gets its own hue.
            for (int i : iids) img(i, width, height, i == iids[0] ? rgb : col(i), n);
        }
        void write(int tid, int rgb) { write(tid, rgb, 0, tid + 1); }
    }

    /** A head (child) of 8 x 8, 8 x 7..., anchored at its bottom centre; images for partPalettes rows. */
    static void head(int tid, int frames, int... iids) {
        Spr s = new Spr(0);
        // Frame i is 8 x (8 - i) anchored at its bottom centre, so a head has at most 8 frames.
        for (int i = 0; i < frames; i++) s.at(s.f(8, 8 - i), 0, 4, 8 - i);
        s.write(tid, col(iids[0]), 16, iids);
    }
    /** Attaches head frame cf at the top centre of the given frames. */
    static void heads(Spr s, int cf, int... fr) { for (int f : fr) s.at(f, cf, s.frames.get(f)[1] / 2, 1); }

    // ---- tile maps: X image, X+1 regions, X+2 tiles, X+3 markers, X+4 values
    /** An image and its regions (item id + 1): the w,h pairs side by side, then 8x8 fillers. */
    static void tileset(int id, int rgb, int... wh) {
        List<int[]> r = new ArrayList<>();
        // Regions sit side by side on one row at y 0, from the w,h pairs.
        for (int i = 0, x = 0; i < wh.length; x += wh[i], i += 2) r.add(r(x, 0, wh[i], wh[i + 1]));
        while (r.size() < (size[id + 1] - 1) / 10) r.add(r(0, 0, 8, 8));
        pad(r, id + 1);
        // The image is sized to cover every full region, so the fillers at (0, 0) lie inside it.
        img(id, extent(r, 0), extent(r, 1), rgb); put(id + 1, m2(r));
    }
    /** Bytes left over become a pad row of under 4 elements, which readers skip. */
    static void pad(List<int[]> r, int id) {
        // A 2-byte row of 4 elements takes 10 bytes, so a shortfall under 10 cannot hold another
        // region.
        int rem = size[id] - m2(r).size();
        if (rem >= 10) throw new IllegalStateException("item " + id + ": " + rem + " bytes short");
        // A pad row of k elements takes 2 + 2k bytes: 4 bytes left give one element. An odd
        // remainder leaves one byte over, which put() then rejects.
        if (rem > 0) r.add(new int[(rem - 2) / 2]);
    }
    /**
     * Only 4-element rows count, so pad rows do not widen the image; with no such row, getAsInt
     * throws.
     */
    static int extent(List<int[]> r, int k) { return r.stream().filter(a -> a.length == 4).mapToInt(a -> a[k] + a[k + 2]).max().getAsInt(); }
    static void tile(int slot, int reg, int x, int y) { tiles.add(r(slot, reg, x, y)); }
    static void tiles(int slot, int reg, int x, int y, int step, int n) { for (int i = 0; i < n; i++) tile(slot, reg, x + i * step, y); }
    /** The five items of a map, with the tiles gathered in 'tiles'. */
    static void map(int id, int[] wh, List<int[]> markers, List<int[]> values) {
        tileset(id, dim(id), wh);
        pad(tiles, id + 2);
        put(id + 2, m2(tiles)); put(id + 3, m2(markers)); put(id + 4, m2(values));
        // Starts the next map's tile list empty.
        tiles = new ArrayList<>();
    }

    /** A bitmap font (loadFont): image, default width, glyph x offsets, y offsets. */
    static void font(int id, int h, int rgb, int defW, int[] w, int[] yOff) { font(id, h, rgb, defW, w, yOff, ""); }
    /** chars: the glyphs' characters; a digit is drawn with its 3x5 glyph (scaled to the height) on black, other glyphs solid. */
    static void font(int id, int h, int rgb, int defW, int[] w, int[] yOff, String chars) {
        int[] x = new int[w.length + 1];
        // x[i] is glyph i's left edge; x[w.length] is the sheet's width.
        for (int i = 0; i < w.length; i++) x[i + 1] = x[i] + w[i];
        int[] px = new int[x[w.length] * h];
        // Vertical scale s = h / 5; the horizontal scale t keeps at least one spare column: font
        // 2, h 10 and w 6 give s 2, t 1, a 3 x 10 glyph starting at column 1.
        for (int i = 0, s = h / 5; i < chars.length(); i++)
            for (int p = 0, c = chars.charAt(i) - '0', t = Math.min(s, (w[i] - 1) / 3); p < w[i] * h; p++) { // t: x scale, keeps a gap
                int gx = p % w[i] - (w[i] - 3 * t) / 2, gy = p / w[i] - (h - 5 * s) / 2;
                // Characters other than digits are solid; bit 14 - row * 3 - column of DIGIT gives
                // a digit's pixel, so its top-left is bit 14.
                px[p / w[i] * x[w.length] + x[i] + p % w[i]] = c < 0 || c > 9 || gx >= 0 && gy >= 0 && gx < 3 * t && gy < 5 * s
                    && (DIGIT[c] >> 14 - gy / s * 3 - gx / t & 1) != 0 ? 1 : 0;
            }
        // Palette 0 is black and 1 the colour; glyphs past the end of chars stay black.
        if (chars.isEmpty()) img(id, x[w.length], h, rgb); else img(id, x[w.length], h, r(0, rgb), px);
        // y offsets are zero-filled to the x table's length.
        put(id + 1, a1(defW)); put(id + 2, a2(x)); put(id + 3, a1(Arrays.copyOf(yOff, x.length)));
    }

    // ---- bbfijo
    static void startup() {
        img(0, 120, 60, 0x2040A0); // loading picture
        img(1, 120, 40, 0x604020); // title image
        // Sines of 0..179 degrees scaled by 1024: 30 gives 512, 90 gives 1024, all within the
        // 2-byte range.
        put(2, a2(IntStream.range(0, 180).map(k -> (int) Math.round(1024 * Math.sin(Math.toRadians(k)))).toArray()));
        String g = "abcdefghijklmnopqrstuvwxyz0123456789!?@\".,{}-#:><"; // font 0
        int[] w = new int[g.length()], y = new int[g.length()];
        for (int i = 0; i < w.length; i++) {
            char c = g.charAt(i);
            w[i] = "il!.:".indexOf(c) >= 0 ? 2 : "mw@#".indexOf(c) >= 0 ? 6 : "j,\"{}-<>".indexOf(c) >= 0 ? 3 : 4;
            y[i] = "acegmnopqrsuvwxyz-".indexOf(c) >= 0 ? 3 : ".,".indexOf(c) >= 0 ? 6 : c == ':' ? 2 : 0;
        }
        font(3, 8, 0xE8E8E8, 3, w, y, g);
        font(7, 10, 0xFFD040, 4, r(6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 2, 3, 2, 4, 4), r(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 8, 0, 4), "0123456789:\"./-"); // font 2
        font(11, 10, 0xC04848, 14, fill(6, 14), fill(6, 0)); // font 3: six flags
        font(15, 10, 0xE0B000, 10, fill(2, 10), fill(2, 0), "01"); // font 4: medals, 0 failed, 1 passed
        font(19, 8, 0x40C0FF, 8, fill(2, 8), r(0, 2)); // font 5: 'w' record icon, other
        sounds();
        texts();
        // LevelPanel regions in the 12x12 sheet 31: TL, top, TR, left, right, BL, bottom, BR
        put(30, m2(rows(r(0, 0, 4, 4), r(4, 0, 4, 4), r(8, 0, 4, 4), r(0, 4, 4, 4), r(8, 4, 4, 4), r(0, 8, 4, 4), r(4, 8, 4, 4), r(8, 8, 4, 4))));
        img(31, 12, 12, 0x8098C8);
        put(32, a1(0, 0, 3, 2, 4)); // results columns: fonts,
        put(33, a2(64, 260, 520, 760, 960)); // x in 1/1024 of the width,
        put(34, a1(3, 3, 3, 3, 3)); // anchors
        img(35, 16, 24, 0x304878); // bars: left half bottom, right half top
        img(36, 8, 8, 0x282828); // centre / menu backdrop tile
        img(37, 8, 8, 0xFF4060); // life icon
        // the palettes: bodyPalettes, partPalettes (heads), fencerPalettes, palettesD, diverPalettes, palettesF, palettesG (gymnast), endingPalettes (confetti)
        int[] nation = {0xD03030, 0xF0D020, 0xE07010, 0x3050D0, 0x60A0FF, 0x20A040, 0xA0A0A0, 0xFFD040};
        int[] skin = {0xF0C8A0, 0xB07048, 0xE8C088, 0xF4D0B0, 0xF8DCC4, 0xC08858, 0xD8B090, 0xF0C090};
        int[][] sets = {nation, skin, {0x3040C0, 0xC03030, 0x30A030, 0xC0A030}, Arrays.copyOf(skin, 6), Arrays.copyOf(nation, 6),
            {0x808080, 0xC04080, 0x40C080, 0x8040C0, 0xC08040}, Arrays.copyOf(nation, 6), {0xFFD700}};
        // Colours per row for each of the eight palettes, in the order above; a row of n colours
        // is 3n + 4 bytes.
        int[] colours = {22, 16, 9, 27, 26, 12, 20, 7};
        for (int k = 0; k < 8; k++) {
            List<int[]> m = new ArrayList<>();
            // b[i] is a signed byte, so every element stays within the 1-byte range arr() checks.
            for (int c : sets[k]) { byte[] b = paletteRow(c, colours[k]); m.add(IntStream.range(0, b.length).map(i -> b[i]).toArray()); }
            put(38 + k, m1(m));
        }
    }

    static void sounds() {
        Buf ev = new Buf().put(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 73}); // tempo, flute
        // Each note: note on at velocity 90, then note off 48 ticks later, an eighth note at 96
        // ticks a quarter.
        for (int n : r(72, 76, 79, 84, 79, 76, 72, 74, 77, 81, 86, 81, 77, 74, 76, 79, 84, 88))
            ev.put(new byte[]{0, (byte) 0x90, (byte) n, 90, 48, (byte) 0x80, (byte) n, 0});
        // 22 bytes are the MThd chunk (14) and the MTrk header (8); 9 are the text event's 5-byte
        // prefix and the 4-byte end of track.
        int text = size[23] - 22 - ev.size() - 9; // a text meta event takes up the rest
        // The text length is a 2-byte variable-length number, so it must be below 16384.
        ev.put(new byte[]{0, (byte) 0xFF, 1, (byte) (0x80 | text >> 7), (byte) (text & 127)}).put(new byte[text]).put(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        put(23, new Buf().put("MThd").u32(6).u16(0).u16(1).u16(96).put("MTrk").u32(ev.size()).put(ev.toByteArray()));
        int[][] tone = {{0, 900}, {1500, 700}, {0, 1400}, {120, 900}, {880, 700}}; // Hz (0 noise), samples
        for (int k = 0, seed = 1; k < 5; k++) {
            // The 44 bytes are the RIFF, fmt and data headers.
            int n = size[24 + k] - 44; // 8 kHz 8-bit mono PCM
            // le(0x10001) is PCM format 1 and one channel; le(0x80001) is a block of 1 byte and 8
            // bits a sample.
            Buf b = new Buf().put("RIFF").le(n + 36).put("WAVEfmt ").le(16).le(0x10001).le(8000).le(8000).le(0x80001).put("data").le(n);
            for (int i = 0; i < n; i++) {
                seed = seed * 1103515245 + 12345;
                // Noise from a linear congruential generator when the frequency is 0, else a
                // square wave.
                double s = tone[k][0] == 0 ? (seed >> 16 & 255) / 127.5 - 1 : Math.signum(Math.sin(2 * Math.PI * tone[k][0] * i / 8000.0));
                // 8-bit PCM is unsigned around 128; the amplitude falls linearly from 100 to 0
                // over tone[k][1] samples, then silence, so samples stay within 28..228.
                b.u8(128 + (int) (Math.max(0, 100 * (tone[k][1] - i) / tone[k][1]) * s));
            }
            put(24 + k, b);
        }
    }

    static void texts() {
        // The limit -1 keeps empty texts, such as text 4, in their places.
        List<String> t = new ArrayList<>(List.of((
            "press 5|highscores|new highscore|total scoreN#1||congratulations!|new world recordN#1 |event cleared!!!|"
            + "event failed|press 5 to continue|credits|0.0||sound on|sound off|"
            + "newgameNcontinueN#0NpracticeNhighscoresNaboutNquit\0|level 1Nlevel 2Nlevel 3Nlevel 4|"
            + "100m sprintNdivingNs. shootingNfencingN110m hurdlesNlong jumpNshotputNarcheryNequestrianNgymnastics|"
            + "do you want toNquit?|do you want toNend the game?|yesNno|continueN#0Nend gameNquit game|"
            + "continueNhelpN#0Nend gameNquit game|easyNnormalNhard|easy|normal|hard|more game|gameNover|"
            + "do you want toNenable sound?RnoNyes|ready|set|go|foul|help|helptext|choose your nation|russia|brazil|china|"
            + "usa|france|mexico|choose event").split("\\|", -1)));
        for (String e : "100m sprint,platform diving,skeet shooting,fencing,110m hurdles,long jump,shotput,archery,equestrian,gymnastics".split(","))
            t.add(e + " l1");
        t.addAll(List.of((
            "tap left, right or fireNas fast as possible toNaccelerateN~Nstart running with up!|"
            + "enter the water asNvertically as possibleN~Nspin faster with rightNextend with leftN~Nmake complex dives forNhigher scores|"
            + "shoot down the discsN~Nuse keys 1 to 9Nto fire when theNtarget is insideNeach matching zone|"
            + "defeat your opponentN~Nwalk with leftNand right keysNattack with fireNparry with up|"
            + "tap left, right or fireNas fast as possible toNgain speedN~Nstart running with upN~Nhurdle with up|"
            + "tap left, right or fireNto gain speedN~Nhold up to defineNjump angleNrelease it toNtake off|"
            + "build up strength byNtapping fire fastN~Nputt withNright|"
            + "correct aim withNleft, right, up or downN~Nshoot with fireN~Nwatch out for theNwind speed!|"
            + "press right toNaccelerate orNleft to slow downNjump with upN~Nrunning intoNobstacles adds 5 secsRof penalty time|"
            + "press theNcorresponding keyNwhen the contestantNhovers over cues toNperform stuntsN~Nwatch your timingNfor higher scores!|"
            + "press 5 to start|you|cpu|forward dive|backwards dive|reverse innward dive|reverse backwards dive|wave #1|"
            + "creditsN~NprogrammingNgame designNgraphicsNmusic and soundNqa testingNproducerN~Nthanks for playing!|"
            + "nother tournament gone|and so, the tournament concludes|gone to waste, your training|"
            + "after getting all the accolades|taking sweet victory home|you have brought great glory|"
            + "having crushed all competition|the months of training and|for each victory you claimed,|after the competition|"
            + "after the ceremony|the path of the athlete is ridden|with various gold medals dangling|congratulations!").split("\\|")));
        // The item is a 2-byte count, then a 2-byte length and the bytes of each text; all texts
        // are ASCII, so length equals bytes.
        int left = size[29] - 2 - 2 * t.size() - t.stream().mapToInt(String::length).sum();
        // Text 12 takes up what is left; a negative remainder makes substring throw.
        t.set(12, "padding not read by any code ".repeat(100).substring(0, left)); // text 12 is read by no code
        Buf b = new Buf().u16(t.size());
        for (String s : t) b.u16(s.length()).put(s);
        put(29, b);
    }

    // ---- bb
    static void title() {
        Spr s = new Spr(3); // 47/48 ending confetti, states 0..2, recoloured by endingPalettes[0]
        int a = s.f(4, 4), b = s.f(3, 5), c = s.f(5, 3), d = s.f(2, 2);
        s.st(s.seq(120, a, b), 0, 0); s.st(s.seq(120, b, c), 0, 1); s.st(s.seq(120, c, d), 0, 2);
        // Image 48 has 7 PLTE entries, matching the 7-colour endingPalettes row.
        s.write(47, 0xFFD700, 7, 48);
        img(49, 40, 8, 0x40FF60); // Racer bar: 40x2 base line, 38x8 fill drawn centred on it
        put(50, m2(rows(r(0, 0, 40, 2), r(0, 0, 38, 8))));
        font(51, 14, 0xFFFFFF, 6, r(10, 10, 10, 8, 10, 5, 10, 10, 10, 8, 10, 10, 4), r(4, 0, 4, 0, 4, 0, 4, 4, 4, 0, 4, 4, 0)); // font 1: adefglorstuy!
        font(55, 8, 0xFFFFFF, 8, r(8), r(0)); // font 6 (unread)
        img(59, 160, 64, 0x2050A0); // title backdrop, two scrolling halves
        img(60, 160, 60, 0xF0C020); // logo
        img(61, 240, 32, 0x103070); // column tile
        img(62, 64, 64, 0x203050); // scrolling backdrop
        img(63, 16, 16, 0x40FF40); // card marks [0] won, [1] lost
        put(64, m1(rows(r(0, 0, 16, 16), r(0, 0, 10, 10))));
        img(65, 72, 56, 0xC8C8C8); // card frames [0] cursor, [1] card
        put(66, m1(rows(r(0, 0, 72, 56), r(0, 0, 60, 44))));
        img(67, 112, 120, 0xA04040); // 6 nation cards, 2 x 3 of 56x40
        img(68, 112, 200, 0x4060A0); // 10 event cards, 2 x 5
        tileset(218, 0x705888, 40, 30, 40, 28, 40, 30, 40, 26); // crowd (animated)
        tileset(149, 0xFFFF80, 6, 10, 6, 10, 6, 10, 6, 10, 6, 10, 6, 10, 6, 10, 6, 10, 6, 10, 6, 10, 5, 10); // digits 0..9, mark
        s = new Spr(33); // 94/95 runner (body, bodyPalettes), head 96 (75..77): sprint, long jump, credits
        int r0 = s.f(14, 30), r1 = s.f(18, 29), r2 = s.f(14, 31), r3 = s.f(12, 31), stand = s.f(12, 32), sad = s.f(14, 26);
        heads(s, 0, r0, r1, r2, r3, stand); heads(s, 1, sad);
        s.st(s.seq(90, r0, r1, r2, r3), 0, 0); s.st(s.seq(0, stand), 0, 1); s.st(s.seq(0, sad), 0, 2); // 0 run, 1 stand, 2 disappointed
        // 22 PLTE entries, the bodyPalettes row size.
        s.write(94, 0xC03030, 22, 95);
        head(96, 2, 75, 76, 77);
    }

    static void sprint() { // RaceScene2: 100 m (0), 110 m hurdles (4)
        tiles(1, 0, 0, 0, 260, 15); // stands
        tiles(0, 0, 0, 100, 260, 15); // track; lanes at y 121..241
        tiles(1, 1, 0, 250, 260, 15); // infield
        tile(1, 2, 148, 100); tile(1, 2, 3754, 100); // start and finish lines
        tiles(1, 3, 510, 100, 360, 9); // 10 m marks
        tiles(0, 1, 60, 70, 135, 28); // flags on the stands
        List<int[]> mk = new ArrayList<>();
        for (int i = 0; i < 6; i++) mk.add(r(150, 121 + 24 * i, 0)); // lanes top to bottom (lane 0 at 121: placeHurdle)
        mk.add(r(110, 108, 0)); mk.add(r(170, 285, 0)); // 6 starter, 7 progress cart
        // Fifteen 260-px tiles give the 3900-px width.
        map(81, r(260, 100, 260, 50, 4, 150, 2, 150), mk, null); // 3900 x 300
        tileset(88, dim(88), 260, 150, 20, 30);
        Spr s = new Spr(33); // 86/87 starter: 0 idle, 1 fires; 2 progress cart
        int cart = s.f(30, 18), cart2 = s.f(30, 17);
        s.st(s.seq(500, s.f(12, 32)), 0, 0); s.st(s.seq(800, s.f(16, 32)), 0, 0); s.st(s.seq(150, cart, cart2), 0, 2);
        s.write(86, col(87));
        s = new Spr(33); // 90/91 hurdle: 0 up, 1 falling, 2 down
        int down = s.f(22, 5);
        s.still(16, 20, 0); s.st(s.seq(120, s.f(20, 12), down), 0, 2); s.st(s.seq(0, down), 0, 2);
        s.write(90, col(91));
        s = new Spr(33); // 92/93 on the blocks and hurdling (body, bodyPalettes), head 96
        int c0 = s.f(18, 18), c1 = s.f(18, 24), c2 = s.f(20, 22);
        heads(s, 0, c0, c1, c2);
        int q0 = s.seq(400, c0), q1 = s.seq(300, c1), q2 = s.seq(300, c2);
        s.st(q0, 0, 0); s.st(q1, 0, 2); s.st(q1, 0, 2); s.st(q1, 0, 4); s.st(q1, 0, 4); s.st(q2, 0, 5); // 0 blocks, 1-2 set, 3-4 go, 5 hurdling
        s.write(92, 0x3050D0, 22, 93);
    }

    static void longJump() { // GameScene (5)
        img(97, 40, 40, 0xFFFFFF); // take-off needle: scale,
        img(98, 8, 8, 0xFF2020); // marker
        tiles(1, 0, 0, 0, 140, 12); // stands (parallax 1/3)
        tiles(0, 0, 0, 280, 140, 6); tile(0, 4, 840, 280); // runway to the board
        tile(0, 1, 906, 277); // board: take-off up to x 916
        tile(0, 2, 966, 280); // sand pit (thin, black gap before it)
        tiles(0, 0, 1466, 280, 140, 2); // runway after the pit
        tiles(0, 3, 1036, 260, 60, 5); // 300..900 point lines
        // 1746 = 1466 + 2 * 140, the end of the last runway tile.
        map(99, r(140, 280), rows(r(150, 280, 0), r(916, 280, 0)), null); // 1746 x 320; 0 start, 1 judge
        tileset(104, dim(104), 140, 40, 20, 6, 500, 12, 3, 20, 66, 40);
        Spr s = new Spr(33); // 106/107 judge flag: 0 neutral, 1 valid, 2 foul
        s.still(4, 24, 0); s.still(16, 24, 1); s.still(16, 16, 2);
        s.write(106, col(107));
        s = new Spr(33); // 108/109 sand spray
        s.st(s.seq(100, s.f(10, 6), s.f(16, 10), s.f(20, 8)), 0, 0);
        s.write(108, col(109));
        s = new Spr(33); // 110/111 jumper (body, bodyPalettes), head 112 (72..74)
        int to = s.f(16, 28), hold = s.f(16, 30), up = s.f(22, 24), down = s.f(24, 20), land = s.f(26, 14), sit = s.f(20, 16);
        heads(s, 0, to, hold, up, down, land, sit);
        s.st(s.seq(120, to, hold), 0, 0); s.st(s.seq(0, up), 0, 1); s.st(s.seq(0, down), 0, 2); // 0 take-off, 1 rising, 2 falling
        s.st(s.seq(150, land), 0, 4); s.st(s.seq(0, sit), 0, 4); // 3 landing, 4 sitting
        s.write(110, 0xD03030, 22, 111);
        head(112, 2, 72, 73, 74);
        s = new Spr(33); // 228/229 celebration (0), ending podium car (1), head 230 (78..80)
        int j0 = s.f(14, 32), j1 = s.f(14, 28), car = s.f(40, 22), car2 = s.f(40, 21);
        heads(s, 0, j0, j1); s.at(car, 0, 12, 1); s.at(car2, 0, 12, 1);
        s.st(s.seq(200, j0, j1), 0, 0); s.st(s.seq(150, car, car2), 0, 1);
        s.write(228, 0xF0D020, 22, 229);
        head(230, 1, 78, 79, 80); // exactly the 46-byte minimal child
    }

    static void shotPut() { // ModeMatch (6)
        tiles(1, 0, 0, 0, 160, 8); // backdrop (parallax 1/2)
        tiles(0, 0, 0, 260, 160, 8); // ground
        tile(0, 1, 36, 257); tile(0, 2, 144, 250); // circle; stop board (foul past x 144)
        tiles(0, 3, 630, 252, 80, 6); // 12..22 m lines
        map(113, r(160, 260), rows(r(56, 260, 0), r(950, 260, 0)), null); // 1280 x 320; 0 athlete (11 glide steps, ~3.6 s of tapping, before a putt from x 122 stays behind the board), 1 flag
        put(118, a1(8, 8, 10, 8, 14, 18, 20)); // foot offset per athlete frame 0..6
        tileset(119, dim(119), 160, 60, 40, 6, 6, 10, 2, 8);
        Spr s = new Spr(33); // 121/122 distance flag: 0, 1 near, 2 passed
        int near = s.seq(0, s.f(12, 24));
        s.still(4, 24); s.st(near, 0); s.st(near, 0);
        s.write(121, col(122));
        s = new Spr(33); // 123/124 athlete (bodyPalettes), frames 0..6, head 125 (69..71)
        int st = s.f(18, 34), g1 = s.f(22, 30), g2 = s.f(24, 28), g3 = s.f(22, 31), t1 = s.f(20, 34), t2 = s.f(26, 36), fol = s.f(30, 32);
        heads(s, 0, st, g1, g2, g3, t1, t2, fol);
        int idle = s.seq(200, st), glide = s.seq(110, g1, g2, g3);
        s.st(idle, 0, 0); s.st(glide, 0, 1); // 0 ready (ends into 1 once ModeMatch writes state 1), 1 glide
        s.st(s.seq(150, t1, t2), 0, 3); s.st(s.seq(0, fol), 0, 3); // 2 putt, 3 release: launches the shot
        s.st(idle, 0, 4); s.st(idle, 0, 5); s.st(glide, 0, 6);
        s.write(123, 0x20A040, 22, 124);
        head(125, 2, 69, 70, 71);
        s = new Spr(33); // 126/127 shot: 0 flying, 1 landed
        s.still(6, 6); s.still(8, 4);
        s.write(126, 0x404040);
    }

    static void archery() { // GameScene2 (7)
        img(128, 200, 100, 0x406020); // foreground of the back buffer
        img(129, 40, 300, 0x5080C0); // backdrop tile; its height sizes the back buffer
        tile(0, 0, 20, 20); // the target, image 135 in slot 0
        map(130, r(10, 10), null, rows(fill(10, 10))); // values[0]: 10 rings of 10 px
        int[] face = new int[200 * 200]; // target: map 220 x 220, centre (120, 120); the 10 rings of 10 px, white to gold
        // Ring index is the distance from the centre over 10, capped at 10: a corner, about 141 px
        // out, gets 10, the last palette entry.
        for (int i = 0; i < face.length; i++) face[i] = Math.min(10, (int) Math.hypot(i % 200 - 99.5, i / 200 - 99.5) / 10);
        img(135, 200, 200, r(0xF0C840, 0xF0C840, 0xE03030, 0xE03030, 0x3070D0, 0x3070D0, 0x202020, 0x202020, 0xF0F0F0, 0xF0F0F0, 0xC8B078), face);
        Spr s = new Spr(3); // 136/137 crosshair 0 (and 1), wind arrow 2..9, archer 10..13
        s.part(3, 14); // parts[0]: the arrow icon of the bottom bar
        s.still(15, 15, 0); s.st(0, 0, 1);
        int[][] dir = {{4, 14}, {10, 10}, {14, 4}, {10, 11}, {4, 13}, {11, 10}, {13, 4}, {11, 11}};
        for (int k = 0; k < 8; k++) s.still(dir[k][0], dir[k][1], 2 + k);
        int aim = s.f(30, 40, 0, -20);
        s.st(s.seq(0, s.f(20, 40, 0, -20)), 0, 10); s.st(s.seq(200, s.f(24, 42, 0, -21), aim), 0, 12); // 10 idle, 11 raise, then
        s.st(s.seq(0, aim), 0, 12); s.st(s.seq(250, s.f(28, 38, 0, -19)), 0, 10); // 12 aim (scope opens), 13 release
        s.write(136, 0xFFFFFF);
        s = new Spr(3); // 138/139 shadow 0, arrows 1..8
        s.still(6, 3); s.still(3, 9); s.still(4, 8);
        for (int k = 3; k <= 8; k++) s.st(1 + k % 2, 0);
        s.write(138, 0x603000);
    }

    static void diving() { // RaceScene (1)
        tile(0, 0, 0, 443); // water: the bottom 37 px of 240 x 480 (black backdrop)
        tile(1, 0, 195, 130); // tower, platform top at y 130
        for (int k = 0; k < 12; k++) tile(2, k % 4, 40 * (k / 6), 150 + 45 * (k % 6)); // crowd (animated)
        tiles(1, 1, 0, 441, 20, 12); // ripples: tiles 14..25, animated through values rows 1..3
        for (int k = 0; k < 12; k++) tile(3, -1, 24 + 50 * (k / 3) + 9 * (k % 3), 456); // 4 judges x 3 digits
        map(140, r(30, 313, 20, 4, 18, 4, 16, 4, 14, 4, 12, 4), rows(r(205, 105, 0), r(120, 443, 0), r(60, 443, 0)),
            rows(r(1024, 1536, 2304), IntStream.range(14, 26).toArray(), fill(12, 1), r(1, 2, 3, 4, 5, 4, 3, 2)));
        tileset(145, 0x1850A0, 240, 37);
        tileset(147, 0xB0B0B0, 30, 313, 20, 4, 18, 4, 16, 4, 14, 4, 12, 4);
        Spr s = new Spr(3); // 151/152 diver (diverPalettes); frame 0 = 20x50; frames 0..2 enter well
        int[] b = {s.f(20, 50), s.f(28, 44), s.f(30, 30), s.f(40, 40), s.f(38, 38), s.f(50, 20), s.f(44, 28)};
        int[][] spin = {{0, 3, 5, 3, 0, 3, 5, 3}, {1, 4, 6, 4, 1, 4, 6, 4}, {2, 2, 2, 2, 2, 2, 2, 2}}; // straight, pike, tuck
        for (int d = 0; d < 2; d++) // sequences 0..5: forward, backward; lane = body position
            for (int[] q : spin) s.seq(100, d == 0 ? q : r(q[0], q[7], q[6], q[5], q[4], q[3], q[2], q[1]));
        int bounce = s.seq(150, s.f(20, 50), s.f(20, 48, 0, 1), s.f(20, 46, 0, 2), s.f(20, 48, 0, 1)), under = s.seq(300, s.f(30, 20), b[0]);
        for (int d = 0; d < 4; d++) s.st(bounce, 0, d, 4 + 3 * (d % 2), -1); // 0..3 on the platform: 1 jumps
        for (int d = 0; d < 2; d++) // 4..9 in the air: 1 extends, 2 spins faster
            for (int p = 0; p < 3; p++) s.st(3 * d + p, 0, 4 + 3 * d + p, p > 0 ? 3 + 3 * d + p : -1, p < 2 ? 5 + 3 * d + p : -1);
        while (s.states.size() < 52) s.st(bounce, 0, s.states.size());
        // Surfacing is state 52 because the loop above fills the states up to 52.
        s.st(under, 0, 52); // 52 surfacing
        s.write(151, 0xD03030, 26, 152);
        s = new Spr(33); // 153/154 splash: 0..2 right, 3..5 left, by entry width
        int[] f = {s.f(8, 6), s.f(12, 10), s.f(16, 14), s.f(20, 18), s.f(24, 22), s.f(28, 26)};
        for (int k = 0; k < 6; k++) s.st(s.seq(100, f[k % 3], f[k % 3 + 2], f[k % 3 + 3]), 0, -1);
        s.write(153, 0xE0F0FF);
    }

    static void gymnastics() { // ModeChallenge (9)
        tiles(0, 0, 0, 0, 100, 8); // backdrop
        tiles(1, 0, 0, 240, 100, 8); // mat, 800 x 300
        for (int k = 0; k < 67; k++) tile(0, 1 + k % 5, 6 + 12 * k, 244); // stripes, from the backdrop sheet
        int[] wh = new int[34];
        wh[0] = 100; wh[1] = 60;
        for (int k = 0; k < 16; k++) { wh[2 * k + 2] = 4 + k % 8; wh[2 * k + 3] = 4; }
        map(155, wh, rows(r(100, 240, 0), r(700, 240, 0)), null); // 0 start, 1 end of the routine
        tileset(160, dim(160), 100, 240, 4, 4, 5, 4, 6, 4, 7, 4, 8, 4);
        tileset(162, dim(162), wh);
        Spr s = new Spr(3); // 164/165 mark: 0 miss, 1 red, 2 yellow, 3 green
        s.still(10, 10, 0); s.still(12, 12, 1); s.still(14, 14, 2); s.st(2, 0, 3);
        s.write(164, 0xFF4040);
        s = new Spr(33); // 166/167 gymnast; 20 PLTE entries so palettesG could recolour it
        int r2 = s.f(20, 28);
        s.still(14, 34, 0); // 0 ready
        s.st(s.seq(150, s.f(16, 32), r2, s.f(26, 20), r2), 0, 1); // 1 routine
        s.st(s.seq(120, s.f(30, 16), s.f(16, 36), s.f(24, 24)), 0, 1); // 2 stunt
        s.st(s.seq(300, s.f(18, 33), s.f(22, 34)), 0, 3); // 3 landing
        s.st(s.seq(200, s.f(20, 20), s.f(24, 14)), 0, 1); // 4 fumble
        s.write(166, 0xE060C0, 20, 167);
        s = new Spr(33); // 168/169 cue: state digit*3 + colour; a 9 x 3 sheet of 12x14 cells, the digit key on red, yellow, green
        int[] px = new int[108 * 42];
        for (int k = 0; k < 27; k++) {
            int x = k / 3 * 12, y = k % 3 * 14;
            // Parts are added by hand to lay the cells out as a grid; one frame and one still
            // state per cell.
            s.parts.add(r(x, y, 12, 14)); s.frames.add(r(k, 12, 14, 0, 0)); s.att.add(null); s.st(s.seq(0, k), 0, k);
            // The cell's ground is colour 1 + k % 3: red, yellow or green.
            for (int i = 0; i < 168; i++) px[(y + i / 12) * 108 + x + i % 12] = 1 + k % 3;
            // Doubled glyph: pixel row i / 6 reads glyph row i / 12, pixel column i % 6 reads
            // glyph column i % 6 / 2; digits 1..9 from k / 3 + 1.
            for (int i = 0; i < 60; i++) // the glyph at twice its size
                if ((DIGIT[k / 3 + 1] >> 14 - i / 12 * 3 - i % 6 / 2 & 1) != 0) px[(y + 2 + i / 6) * 108 + x + 3 + i % 6] = 0;
        }
        // Tables only; the cue image is drawn above with its own palette.
        put(168, s.tables(), true);
        img(169, 108, 42, r(0x000000, 0xE03030, 0xF0D020, 0x30C040), px);
    }

    static void fencing() { // RallyScreen (3)
        tiles(1, 0, 0, 0, 160, 4); // wall down to y 230
        tiles(1, 1, 0, 250, 160, 4); // floor from y 250; 640 x 320
        for (int k = 0; k < 32; k++) tile(0, k % 4, 40 * (k % 16), 120 + 30 * (k / 16)); // crowd
        tiles(2, 0, 290, 20, 12, 2); tiles(2, 0, 330, 20, 12, 2); // score digits (first slot-2 tiles)
        tile(3, -1, 240, 80); tile(3, -1, 380, 80); // touch hints: fencer parts 0 and 1
        tiles(2, 10, 140, 252, 45, 9); // piste marks
        map(170, r(160, 230, 160, 70, 20, 40), rows(r(260, 250, 0), r(380, 250, 0), r(320, 232, 0)), rows(r(140, 500)));
        tileset(175, dim(175), 160, 230, 160, 70, 20, 40);
        Spr s = new Spr(33); // 177/178 referee
        s.st(s.seq(400, s.f(14, 36), s.f(16, 36)), 0, 0);
        s.write(177, 0x202020);
        s = new Spr(33); // 179/180 fencer, frames 0..11; foil 185 attached
        int idle = s.f(24, 60), w1 = s.f(26, 60), w2 = s.f(22, 60), l1 = s.f(34, 56), l2 = s.f(44, 52), l3 = s.f(30, 58),
            p1 = s.f(24, 59), p2 = s.f(22, 62), hit = s.f(20, 62), rec = s.f(22, 58), v1 = s.f(24, 64), v2 = s.f(24, 66);
        int[][] at = {{0, 20, 24}, {0, 22, 24}, {0, 18, 24}, {1, 30, 22}, {1, 40, 20}, {0, 26, 24}, {2, 20, 20}, {2, 18, 20}, {0, 16, 28}, {0, 18, 26}, {2, 20, 8}, {2, 20, 8}};
        for (int i = 0; i < 12; i++) s.at(i, at[i][0], at[i][1], at[i][2]);
        int qIdle = s.seq(0, idle), qWalk = s.seq(110, w1, w2), qLunge = s.seq(90, l1, l2, l2, l3), qHit = s.seq(150, hit, hit),
            qParry = s.seq(100, p1, p2, p2, p1), qRec = s.seq(120, rec, rec), qWin = s.seq(200, v1, v2), qHold = s.seq(400, p2);
        for (int b = 0; b <= 8; b += 8) { // player 0..7, enemy 8..15; transitions: 1 touched, 2 fire, 3 left, 4 right, 5 up, 6 parried
            int f = b / 4;
            s.st(qIdle, f, b, b + 4, b + 3, b + 1, b + 2, b + 5, b + 6); // idle
            s.st(qWalk, f, b, b + 4, b + 3, -1, -1, b + 5, b + 6); // walk left
            s.st(qWalk, f, b, b + 4, b + 3, -1, -1, b + 5, b + 6); // walk right
            s.st(qLunge, f, b, b + 4, -1, -1, -1, -1, b + 6); // attack
            s.st(qHit, f, b); // touched: the other side scores
            s.st(qParry, f, b, 20 + b / 8); // parry
            s.st(qRec, f, b, b + 4); // parried: recoil
            s.st(qLunge, f, b, b + 4, -1, -1, -1, -1, b + 6); // riposte
        }
        s.st(qWin, 0, 16); s.st(qIdle, 0, 0); s.st(qIdle, 2, 8); s.st(qWin, 2, 19); // 16, 19 win
        s.st(qHold, 0, 0, 4, 7); s.st(qHold, 2, 8, 12, 15); s.st(qIdle, 0, 0); s.st(qIdle, 2, 8); // 20, 21 parry held: fire ripostes
        s.write(179, 0xF0F0F0, 9, 180); // the enemy's copy takes fencerPalettes[0]
        List<int[]> step = new ArrayList<>(); // 181: x step per frame index, per state
        // d = 1 gives the player's rows, d = -1 the enemy's, mirrored.
        for (int d = 1; d >= -1; d -= 2)
            step.addAll(rows(null, r(-6, -6), r(6, 6), r(8 * d, 8 * d, -16 * d), r(-4 * d, -4 * d), null, r(-16 * d, -16 * d), r(8 * d, 8 * d, -16 * d))); // a parried lunge (+16) recoils all the way
        step.addAll(rows(null, null, null, null, r(0), r(0), r(0), null));
        put(181, m1(step));
        int[] width = fill(30, 0), reach = fill(12, 0), type = fill(30, 0);
        Arrays.fill(width, 0, 12, 12);
        width[l2] = 16; reach[l2] = 84; // l1 is the wind-up: no reach yet, so the opponent can still parry
        type[l1] = type[l2] = 2; type[p1] = type[p2] = 1; type[rec] = 5; // 2 attacking, 1 parrying, 5 recoiling
        put(182, a1(width)); put(183, a1(reach)); put(184, a1(type));
        s = new Spr(0); // 185/186 foil: low, extended, raised; each row its grip
        s.at(s.f(28, 2), 0, 0, 1); s.at(s.f(40, 2), 0, 0, 1); s.at(s.f(2, 26), 0, 1, 26);
        s.write(185, 0xE0E0FF);
    }

    static void equestrian() { // RunnerScene (8)
        tiles(3, 0, 0, 250, 1080, 10); // ground: the course is 10800 px
        for (int k = 0; k < 10; k++) tile(0, k % 4, 600 + 1100 * k, 220); // crowd
        map(187, r(1080, 50), rows(r(40, 250, 0)), null);
        // 192: obstacle (w, h over its top) columns per state; 193: horse (w, bottom over the feet) for jump frames 0..2, 3 ground
        put(192, m2(rows(r(6, 0, 6, 0), r(6, 8, 6, 8), r(12, 4, 30, -100, 12, 4), r(10, 12, 10, 12), r(12, 0, 30, -100, 12, 0, 30, -100, 12, 0), r(30, -20, 30, -20))));
        put(193, m2(rows(r(30, 6, 30, 0), r(60, 6), r(30, 0, 30, 6), r(60, 0))));
        List<int[]> p = rows(r(4, 5, 6, 7, 8, 9, 4), r(4, 5, 6, 7, 8, 9, 10, 11, 6), r(6, 7, 8, 9, 10, 11, 12, 13, 14, 9), r(8, 9, 10, 11, 12, 13, 14, 15, 12, 15, 13));
        for (int k = 0; k < 12; k++) { // 194: rows 0..3 list each variant's patterns, rows 4..15 (state, gap)
            int[] q = new int[10];
            // k = 0 allows min(6, 2) = 2 patterns, so states alternate 0, 1 with gaps 320, 360...
            // 480.
            for (int i = 0; i < 5; i++) { q[2 * i] = (k + 2 * i) % Math.min(6, 2 + k / 2); q[2 * i + 1] = 320 + 40 * ((k + i) % 6); }
            p.add(q);
        }
        put(194, m2(p));
        Spr s = new Spr(0x20); // 195/196 obstacles 0..5 (5 water), knocked 6..11, wings 12..17
        int[][] ob = {{12, 24}, {12, 32}, {54, 28}, {20, 36}, {96, 24}, {60, 6}}, kn = {{12, 6}, {12, 6}, {54, 8}, {20, 10}, {96, 6}, {60, 6}};
        for (int t = 0; t < 6; t++) s.st(s.seq(0, s.f(ob[t][0], ob[t][1], 0, 24)), 0, t, t + 6);
        for (int t = 0; t < 6; t++) s.st(s.seq(0, s.f(kn[t][0], kn[t][1], 0, 24)), 0, t + 6);
        int wing = s.seq(0, s.f(4, 40, -4, 24));
        for (int t = 0; t < 6; t++) s.st(wing, 0, t + 12);
        s.write(195, 0xFFFFFF);
        s = new Spr(0x20); // 197/198 horse: sequences 0 stand, 1 run, 2 jump, 3 land, 4 stumble
        int q0 = s.seq(0, s.f(56, 44)), q1 = s.seq(90, s.f(60, 42), s.f(62, 40), s.f(60, 43), s.f(58, 44)),
            q2 = s.seq(1000, s.f(60, 40), s.f(64, 34), s.f(60, 41)), q3 = s.seq(100, s.f(58, 42), s.f(58, 45)), q4 = s.seq(150, s.f(54, 46), s.f(56, 45));
        s.st(q0, 0, 0, 1, -1, -1, -1, -1); // 0 stand: 1 run
        s.st(q1, 0, 1, -1, 2, -1, 0, 4); // 1 run: 2 jump, 4 stop, 5 stumble
        s.st(q2, 0, 2, -1, -1, 3, -1, 2); // 2 jump: 3 land, 5 clips a fence
        s.st(q3, 0, 1, -1, 2, -1, 0, 4); // 3 land
        s.st(q4, 0, 1, -1, -1, -1, 0, -1); // 4 stumble
        s.write(197, 0xD09060);
        s = new Spr(0x20); // 199/200 shadow 0, splash 1-2, dust 3-4 (these end in -1)
        int w1 = s.f(8, 10, -4, 0), w2 = s.f(12, 16, -6, 0), d1 = s.f(10, 6, -5, 0), d2 = s.f(14, 8, -7, 0);
        s.still(50, 4, 0);
        s.st(s.seq(120, w1, w2), 0, -1); s.st(s.seq(150, w2, w1), 0, -1); s.st(s.seq(120, d1, d2), 0, -1); s.st(s.seq(150, d2, d1), 0, -1);
        s.write(199, 0x303030);
    }

    static void skeet() { // BonusPanel (2)
        tiles(0, 1, 0, 200, 120, 3); // ground, 360 x 297 (the view's height, so the gun at the map's foot shows); the sky is black
        for (int k = 0; k < 16; k++) tile(0, 2 + k % 8, 5 + 22 * k, 192 - 2 * (k % 5)); // bushes
        map(201, r(120, 80), rows(r(0, 190, 0), r(360, 190, 0)), null); // 0, 1 throw sides; 201 is also the ending backdrop
        tileset(206, dim(206), 120, 200, 120, 97, 16, 20, 20, 14, 12, 24, 18, 18, 14, 16, 20, 22, 10, 12, 16, 10);
        img(208, 12, 12, 0xFFFF00); // hit marker
        img(209, 9, 9, 0x80FF80); // grid cross
        Spr s = new Spr(3); // 210/211 disc: 0 flying, frames 0..4 (one more than its sequence), 1..4 broken
        int[] d = {s.f(14, 6), s.f(12, 5), s.f(10, 4), s.f(8, 4), s.f(6, 3)};
        int a = s.f(4, 4), b = s.f(6, 3), c = s.f(3, 2);
        s.st(s.seq(200, d[0], d[1], d[2], d[3]), 0, 0, 1, 2, 3, 4);
        s.st(s.seq(100, a, b, c), 0, -1); s.st(s.seq(100, b, c), 0, -1); s.st(s.seq(100, a, c), 0, -1); s.st(s.seq(100, c), 0, -1);
        s.write(210, 0xFF8020);
        s = new Spr(33); // 212/213 gun: aim columns 0..6, firing 7..13; flash 214 attached
        s.part(4, 10); // parts[0]: the shell icon of the bottom bar
        for (int k = 0; k < 7; k++) s.f(6 + 3 * Math.abs(k - 3), 24 - 2 * Math.abs(k - 3));
        for (int k = 0; k < 7; k++) s.at(s.f(6 + 3 * Math.abs(k - 3), 21 - 2 * Math.abs(k - 3)), 0, 3 + 3 * Math.abs(k - 3) / 2, 0);
        for (int k = 0; k < 7; k++) s.st(s.seq(0, k), 0, k, 7 + k);
        for (int k = 0; k < 7; k++) s.st(s.seq(100, 7 + k, k), 0, k);
        s.write(212, 0xA0A0A0);
        s = new Spr(3);
        s.at(s.f(10, 10), 0, 5, 10); s.at(s.f(14, 14), 0, 7, 14);
        s.write(214, 0xFFFF40);
    }

    static void unread() { // 241 (ending); items no code reads, in their pattern
        Spr s = new Spr(33); // 241 tables, read with image 243; 242 is a PNG too
        s.still(16, 36, 0);
        // Both images take this sprite's sheet size; 243 is listed first and gets 0xFFD040.
        s.write(241, 0xFFD040, 0, 243, 242);
        img(216, 48, 10, col(216)); // a gauge like 49/50
        put(217, m2(rows(r(0, 0, 48, 2), r(0, 0, 46, 8))));
        for (int id : r(220, 222, 224, 226, 231, 233, 235, 237, 239)) { // sprite pairs: k frames, a looping state each
            s = new Spr(33);
            // The frame count follows the item size, (size - 12) / 42, at most 12.
            for (int i = 0, k = Math.min(12, (size[id] - 12) / 42); i < k; i++) s.st(s.seq(200, s.f(16 + 2 * i, 30 - i)), 0, i);
            s.write(id, col(id + 1), 0, id + 1);
        }
        img(244, 32, 32, col(244));
    }
}
