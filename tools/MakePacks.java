import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every resource pack the game reads into src/main/resources/ (run from the repo root:
 * {@code java tools/MakePacks.java}). Pack name, offset and size of each resource id are parsed
 * from GameCanvas.spriteName / spriteHeight (offset) / spriteWidth (size), so they always match
 * the code. Each entry is its payload padded with zeros to its size; a payload too big fails.
 * The art is placeholder: plain shapes in plain colours, fonts with 3x5 pixel glyphs.
 */
public class MakePacks {
    static final Path SRC = Path.of("src/main/java/GameCanvas.java"), OUT = Path.of("src/main/resources");
    static final Set<Integer> PNG_IDS = Set.of(45, 46, 47);
    static final int MIN_STRINGS = 284; // highest index read: tip pair 238 + 2*22 + 1 = 283

    public static void main(String[] args) throws Exception {
        String src = Files.readString(SRC);
        Map<Integer, String> name = table(src, "spriteName"), off = table(src, "spriteHeight"), size = table(src, "spriteWidth");
        Map<String, ByteArrayOutputStream> packs = new LinkedHashMap<>();
        // Ascending ids write each pack in offset order, so every entry must begin where the
        // previous one in its pack ended.
        for (int id : new TreeSet<>(name.keySet())) {
            String pack = name.get(id).replace("\"", "");
            int offset = Integer.parseInt(off.get(id)), n = Integer.parseInt(size.get(id));
            ByteArrayOutputStream out = packs.computeIfAbsent(pack, k -> new ByteArrayOutputStream());
            byte[] p = payload(id, n);
            if (PNG_IDS.contains(id)) { out.write(p); continue; } // read whole by Image.createImage
            if (offset != out.size()) throw new IllegalStateException("id " + id + ": offset " + offset + " but entry starts at " + out.size());
            if (p.length > n) throw new IllegalStateException("id " + id + ": payload " + p.length + " > size " + n);
            out.write(p);
            // Zero padding fills the entry to its table size.
            out.write(new byte[n - p.length]);
        }
        Files.createDirectories(OUT);
        for (var e : packs.entrySet()) {
            Files.write(OUT.resolve(e.getKey()), e.getValue().toByteArray());
            System.out.println(e.getKey() + " " + e.getValue().size());
        }
    }

    /** id -> returned expression of a switch method, e.g. "case 2: case 3: return 7;". */
    static Map<Integer, String> table(String src, String method) {
        // Only cases before the first default: are counted, and the method must take a single int.
        Matcher m = Pattern.compile("\\b" + method + "\\s*\\(int \\w+\\)\\s*\\{(.*?)default\\s*:", Pattern.DOTALL).matcher(src);
        if (!m.find()) throw new IllegalStateException("no switch table " + method);
        Map<Integer, String> map = new HashMap<>();
        List<Integer> pending = new ArrayList<>();
        Matcher t = Pattern.compile("case\\s+(\\d+)\\s*:|return\\s+([^;]+);").matcher(m.group(1));
        while (t.find()) {
            // Cases with no return yet wait in pending, and the next return serves all of them.
            if (t.group(1) != null) pending.add(Integer.parseInt(t.group(1)));
            else { for (int id : pending) map.put(id, t.group(2).trim()); pending.clear(); }
        }
        return map;
    }

    static byte[] payload(int id, int size) throws Exception {
        // Sound ids get a silent WAV of exactly their entry size.
        if (id >= 19 && id <= 22 || id >= 48 && id <= 71) return wav(size);
        if (PNG_IDS.contains(id)) return png(200, 120, new int[]{0x3060a0, 0x30a060, 0xa06030}[id - 45]);
        switch (id) {
            case 11: return intTable();
            case 35: return strings("tools/strings_en.txt");
            case 36: return strings("tools/strings_fr.txt");
            case 40: return balanceDb();
            case 41: return commonData();
            case 2: return font(5, 7, WHITE, BLACK, RED, NAVY, GREEN).bytes();
            case 3: return font(8, 12, WHITE, BLACK, RED, YELLOW).bytes(); // 3: timer on the dark top bar
            case 4: return font(5, 9, WHITE, BLACK, RED, NAVY, GREEN, PURPLE).bytes();
            case 8: return font(5, 9, BLACK).bytes();
            default: return sprite(id).bytes();
        }
    }

    // ---------------------------------------------------------------- sounds and images
    /** Silent 8-bit mono 8 kHz WAV of exactly n bytes. */
    static byte[] wav(int n) {
        Bin b = new Bin();
        // The header is 44 bytes: PCM, mono, 8000 Hz, 1 byte per sample. The data size is n - 44,
        // so n must be at least 44.
        b.ascii("RIFF").le32(n - 8).ascii("WAVEfmt ").le32(16).le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8);
        b.ascii("data").le32(n - 44);
        // 0x80 is the unsigned 8-bit midpoint, which is silence.
        for (int i = 44; i < n; i++) b.u8(0x80);
        return b.bytes();
    }

    /** One-colour RGB PNG. */
    static byte[] png(int w, int h, int rgb) {
        // Each row is a filter byte plus 3 bytes per pixel, so 200 pixels give 601 bytes.
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0; // filter: none
            for (int x = 0; x < w; x++) { raw[i++] = (byte) (rgb >> 16); raw[i++] = (byte) (rgb >> 8); raw[i++] = (byte) rgb; }
        }
        Deflater d = new Deflater();
        d.setInput(raw); d.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] z = Arrays.copyOf(buf, d.deflate(buf));
        Bin b = new Bin().u8(0x89).ascii("PNG\r\n\u001a\n");
        // Bit depth 8 and colour type 2 (RGB), then compression, filter and interlace all 0.
        chunk(b, "IHDR", new Bin().be32(w).be32(h).u8(8).u8(2).u8(0).u8(0).u8(0).bytes());
        chunk(b, "IDAT", z);
        chunk(b, "IEND", new byte[0]);
        return b.bytes();
    }

    static void chunk(Bin b, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII)); crc.update(data);
        // The CRC covers the type and the data, not the length.
        b.be32(data.length).ascii(type).raw(data).be32((int) crc.getValue());
    }

    // ---------------------------------------------------------------- string tables
    /** byte 2 | u16 N | N x u16 offset from the text start | Latin-1 strings, each 0-terminated. */
    static byte[] strings(String file) throws Exception {
        TreeMap<Integer, String> map = new TreeMap<>();
        int line = 0;
        for (String s : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
            line++;
            if (s.isBlank()) continue;
            Matcher m = Pattern.compile("(\\d+)=(.*)").matcher(s);
            if (!m.matches()) throw new IllegalArgumentException(file + ":" + line + ": not NNN=text");
            if (map.put(Integer.parseInt(m.group(1)), m.group(2)) != null) throw new IllegalArgumentException(file + ":" + line + ": index twice");
        }
        // The table has at least MIN_STRINGS entries; an index absent from the file becomes an
        // empty string.
        int n = Math.max(MIN_STRINGS, map.isEmpty() ? 0 : map.lastKey() + 1);
        if (!map.getOrDefault(145, "").contains("x.x.x")) throw new IllegalArgumentException(file + ": string 145 must contain x.x.x (version)");
        Bin text = new Bin(), head = new Bin().u8(2).be16(n);
        for (int i = 0; i < n; i++) {
            // Offsets are u16, so the text must stay within 65535 bytes.
            head.be16(text.size());
            for (char c : map.getOrDefault(i, "").toCharArray()) {
                // Each character is written as one byte, so only Latin-1 from space up passes, and
                // never '^'.
                if (c > 0xFF || c < 0x20 || c == '^') throw new IllegalArgumentException(file + ": string " + i + ": character U+" + Integer.toHexString(c) + " not allowed");
                text.u8(c);
            }
            text.u8(0);
        }
        return head.raw(text.bytes()).bytes();
    }

    // ---------------------------------------------------------------- data tables
    /**
     * intTable, 155 u16 BE. [1] = 8 globals, [2] = 12 values per game row; game g (14..25) reads row
     * R = 3 + 8 + 12 * (g - 14). Globals: [3]/[4] step % fast/slow, [5..7] step % at streaks 5/10/15,
     * [9]/[10] score weight % fast/slow. Row: power step (tenths) per answer at power <=33/<=66/>66
     * in the test, the same in practice, points at power 0/100, "fast" ms at power 0/100, "slow" ms.
     */
    static byte[] intTable() {
        int[] t = new int[155];
        // [0] is 155, the table's length. Fast 150 % and slow 50 % applied to step 6 give 9 and 3
        // tenths.
        int[] globals = {155, 8, 12, 150, 50, 110, 120, 130, 0, 150, 50};
        System.arraycopy(globals, 0, t, 0, globals.length);
        // With this row, power 50 earns 10 + 40 * 50 / 100 = 30 points.
        int[] row = {6, 4, 3, 6, 4, 3, 10, 50, 2500, 1200, 7000, 3500};
        // All twelve games share one row; game 25's row ends at 11 + 12 * 11 + 11 = 154, the last
        // of 155.
        for (int g = 0; g < 12; g++) System.arraycopy(row, 0, t, 11 + 12 * g, 12);
        Bin b = new Bin();
        for (int v : t) b.be16(v);
        return b.bytes();
    }

    /** COMMON_DATA: the tables GameCanvas.parseData reads, in its order. */
    static byte[] commonData() {
        Bin b = new Bin();
        // r = 8 gives seat 2 and wraps 3.
        for (int r = 0; r < 9; r++) b.u8((r * 3 / 9) << 4 | r * 4 / 9);       // elapsedTimeLevels, clock: seat 0..2, wraps 0..3
        for (int r = 0; r < 30; r++) {                                        // fewestToMostLevels, least-greatest: base 1..5, gaps 0..3
            int base = 1 + r / 6, gaps = Math.min(3, r / 8);
            // The largest base + 9 - 2 * gaps here is 11, at r = 6 and 7.
            check(base + 9 - 2 * gaps <= 15, "fewestToMostLevels"); b.u8(base << 4 | gaps);
        }
        List<Integer> pats = new ArrayList<>();                               // patternTable: (pieces<<8)|(groups<<4)|delay
        // With these bounds, 47 is reached in group 4, since groups 1-3 give 9 + 15 + 18 = 42.
        for (int g = 1; g <= 5 && pats.size() < 47; g++)
            for (int p = g; p <= Math.min(8, 3 * g) && pats.size() < 47; p++)
                for (int d = 1; d <= 7 && pats.size() < 47; d += 3) pats.add(p << 8 | g << 4 | d);
        while (pats.size() < 47) pats.add(8 << 8 | 5 << 4 | 7);
        // r * 46 / 20 rises by 2 or 3 per row: r = 19 gives 43, and r = 20 is forced to 47.
        for (int r = 0; r <= 20; r++) b.u8(r * 46 / 20 + (r == 20 ? 1 : 0));    // patternIndex: start of each power row in patternTable, strictly increasing, [20] = 47
        for (int v : pats) b.be16(v);
        for (int i = 0; i < 7; i++) b.be16(3000 - i * 350);                   // delayTable: show ms, 3000 .. 900
        // The low bits run 1..7, so the big symbol is never 0.
        for (int r = 0; r < 20; r++) b.u8((r % 8) << 4 | (r % 7 + 1));        // analogyFlags: small symbol bits 6-4, big 2-0 (never 0)
        // Fixed seeds make every run write the same packs.
        Random rnd = new Random(41);                                          // puzzleGrids: 36 2x2, 54 3x3, 34 4x4
        for (int i = 0; i < 124; i++) {
            int side = i < 36 ? 2 : i < 90 ? 3 : 4;
            byte[] g;
            do {
                g = new byte[side * side];
                // In each cell the high nibble is 0..4 and the low nibble is the kind 0..5, where
                // 5 is empty.
                for (int c = 0; c < g.length; c++) g[c] = (byte) (rnd.nextInt(5) << 4 | rnd.nextInt(6));
            } while (!asymmetric(g, side));
            // Each grid is preceded by its cell count.
            b.u8(g.length).raw(g);
        }
        // Bands hold 18 grids each: two bands of 2x2, three of 3x3, then 18 and 16 of the 4x4
        // grids, ending at 124.
        for (int v : new int[]{0, 18, 36, 54, 72, 90, 108, 124}) b.u8(v);      // rowOffsets: bands of puzzleGrids
        for (int r = 0; r < 20; r++) {                                        // numberPathLevels: (steps<<12)|(min<<8)|max, steps*max <= 90
            // r = 19 gives steps 9, min 4 and max 10: 9 * 10 = 90, the limit.
            int steps = 3 + r / 3, min = 1 + r / 5, max = Math.min(90 / steps, min + 2 + r / 4);
            if (min == 10 && max == 10) max = 11;
            // Steps go in bits 12-15, min in 8-11 and max in 0-7.
            check(min <= max && steps * max <= 90, "numberPathLevels"); b.be16(steps << 12 | min << 8 | max);
        }
        return b.bytes();
    }

    /** A grid no rotation or mirror maps onto itself, that has a kind other than 5 (empty). */
    static boolean asymmetric(byte[] g, int n) {
        boolean kind = false;
        for (byte c : g) kind |= (c & 15) != 5;
        // s runs through the seven non-identity symmetries of the square: bit 0 flips x, bit 1
        // flips y, bit 2 swaps the axes. An all-empty grid skips the loop and is rejected.
        for (int s = 1; s < 8 && kind; s++) {
            boolean same = true;
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                int u = (s & 1) != 0 ? n - 1 - x : x, v = (s & 2) != 0 ? n - 1 - y : y;
                if ((s & 4) != 0) { int w = u; u = v; v = w; }
                same &= g[y * n + x] == g[v * n + u];
            }
            if (same) return false;
        }
        return kind;
    }

    /**
     * BALANCEDB: 2 ignored bytes, 8 band ends (entry index << 3), then u64 BE puzzles. A puzzle:
     * bits 0-1 scale count, 19 bits per scale from bit 2, bits 59-60 choices - 2. A scale: left pan
     * objects in bits 16-18, 13-15, 10-12, bit 9 = left heavier (0 = balanced), right pan in 6-8,
     * 3-5, 0-2. Objects are 1..choices; object 1 must be the heaviest in every weighting that fits
     * the scales. Bands get harder: more choices, more scales, fuller pans.
     */
    static byte[] balanceDb() {
        Bin b = new Bin().be16(0);
        int perBand = 11;
        // Band ends are entry counts shifted left by 3: band 1 ends at 11 << 3 = 88.
        for (int k = 1; k <= 8; k++) b.be16(k * perBand << 3);
        Random rnd = new Random(40);
        Set<Long> seen = new HashSet<>();
        for (int band = 0; band < 8; band++)
            for (int made = 0, tries = 0; made < perBand; tries++) {
                // Band 0 has 2 choices, 1 scale and 1 object per pan; band 7 has 4 choices, 3
                // scales and up to 2 objects per pan.
                int choices = 2 + (band + 1) / 3, scales = choices - 1, pan = 1 + band % 3;
                int[] w = new int[choices + 1]; // a hidden weighting with object 1 heaviest decides each tilt
                for (int o = 2; o <= choices; o++) w[o] = 1 + rnd.nextInt(4);
                // Object 1 weighs 5 and the rest 1..4, so the hidden weighting always has it
                // heaviest.
                w[1] = 5;
                long entry = scales | (long) (choices - 2) << 59;
                int[][][] sc = new int[scales][][];
                Set<Long> fields = new HashSet<>();
                for (int s = 0; s < scales; s++) {
                    int[] l = pick(rnd, choices, 1 + rnd.nextInt(pan)), r = pick(rnd, choices, 1 + rnd.nextInt(pan));
                    int d = sum(l, w) - sum(r, w);
                    // The heavier pan goes on the left, so bit 9 can mean left heavier.
                    if (d < 0) { int[] t = l; l = r; r = t; }
                    sc[s] = new int[][]{l, r, {d != 0 ? 1 : 0}};
                    long f = (long) (d != 0 ? 1 : 0) << 9;
                    // Pans hold up to 3 objects of 3 bits each, and objects run 1..4.
                    for (int i = 0; i < l.length; i++) f |= (long) l[i] << 16 - 3 * i;
                    for (int i = 0; i < r.length; i++) f |= (long) r[i] << 6 - 3 * i;
                    if (shared(l, r) || !fields.add(f)) sc[s] = null; // same object on both pans, or a scale twice
                    // Scale s sits at bit 2 + 19s: the third scale ends at bit 58, just below the
                    // choices field.
                    entry |= f << 2 + 19 * s;
                }
                // After 5000 tries in a band, a repeated puzzle is let through, so the loop ends.
                if (Arrays.asList(sc).contains(null) || !solved(sc, choices) || !seen.add(entry) && tries < 5000) continue;
                b.be64(entry);
                made++;
            }
        return b.bytes();
    }

    static int[] pick(Random r, int choices, int n) {
        int[] a = new int[n];
        // An object may appear twice on one pan.
        for (int i = 0; i < n; i++) a[i] = 1 + r.nextInt(choices);
        return a;
    }

    static boolean shared(int[] l, int[] r) {
        for (int a : l) for (int c : r) if (a == c) return true;
        return false;
    }

    static int sum(int[] pan, int[] w) { int s = 0; for (int o : pan) s += w[o]; return s; }

    /** True when some weighting 1..9 fits the scales and every one that fits makes object 1 strictly heaviest. */
    static boolean solved(int[][][] sc, int choices) {
        int[] w = new int[choices + 1];
        boolean any = false;
        // This tries all 9^choices weightings, which is 6561 for 4 objects.
        for (int code = 0; code < Math.pow(9, choices); code++) {
            for (int o = 1, c = code; o <= choices; o++, c /= 9) w[o] = 1 + c % 9;
            boolean fits = true;
            for (int[][] s : sc) { int d = sum(s[0], w) - sum(s[1], w); fits &= s[2][0] == 1 ? d > 0 : d == 0; }
            if (!fits) continue;
            any = true;
            // Any fitting weighting in which another object equals or beats object 1 rejects the
            // puzzle.
            for (int o = 2; o <= choices; o++) if (w[o] >= w[1]) return false;
        }
        return any;
    }

    static void check(boolean ok, String what) { if (!ok) throw new IllegalStateException("rule broken: " + what); }

    // ---------------------------------------------------------------- sprites
    static final int[] COLORS = {0xFE22, 0xF2C2, 0xF23E, 0xFEE2, 0xFE2E, 0xF2EE, 0xFF82, 0xF8E2,
            0xF82E, 0xF2E8, 0xFE28, 0xF28E, 0xF888, 0xFA62, 0xF282, 0xF228};
    static final int RECT = 0, ELLIPSE = 1, UP = 2, DOWN = 3, DIAMOND = 4, CROSS = 5, RIGHT = 6, LEFT = 7, SLOPE_L = 8, SLOPE_R = 9, PLAIN = 10, DIAGONAL = 11;

    /**
     * Placeholder art, sized and anchored for how the code draws each sprite. box(w, h, ax, ay,
     * shape, colour) adds a one-module frame: ax / ay 0 puts the anchor at the left / top edge,
     * 1 at the centre, 2 at the right / bottom edge. Colours 0..k-1 of palette p are COLORS[p * k + j].
     */
    static Spr sprite(int id) {
        switch (id) {
            // logo: animation 0 grows three boxes (stage 3 lasts 69 ticks)
            case 0: { Spr s = new Spr(1); s.box(60, 30, 1, 1, RECT, 0); s.box(100, 50, 1, 1, RECT, 1); s.box(140, 70, 1, 1, RECT, 2);
                // Steps are {frame, ticks, dx, dy}: 10 + 10 + 49 = 69 ticks.
                s.anim(new int[]{0, 10, 0, 0}, new int[]{1, 10, 0, 0}, new int[]{2, 49, 0, 0}); return s; }
            case 1: { Spr s = new Spr(1); // gauge: 0-2 back bar, 3 + pct/10 the fill
                for (int f = 0; f < 3; f++) s.box(64, 12, 1, 0, RECT, f, -2);
                // Fill frames 3..13 are 6k pixels wide; k = 0 gives zero width and so an empty
                // frame.
                for (int k = 0; k <= 10; k++) s.at(s.mod(6 * k, 8, PLAIN, 3), -30, 0);
                return s; }
            // answer marks: 0 wrong, 1 right, above the player panel
            case 5: { Spr s = new Spr(1); s.box(24, 24, 1, 1, CROSS, 0); s.box(24, 24, 1, 1, ELLIPSE, 1); return s; }
            // arrows up/down/right/left (drawArrow), 7 x 4
            case 6: return arrows(new Spr(2), 7, 4);
            // sparks / particles on the test result
            case 7: { Spr s = new Spr(4); for (int f = 0; f < 8; f++) s.box(6, 6, 1, 1, f % 6, f / 6);
                // There are eight cycles, each of two frames lasting 3 ticks, and each starting
                // one frame later than the last.
                for (int a = 0; a < 8; a++) s.anim(new int[]{a, 3, 0, 0}, new int[]{(a + 1) % 8, 3, 0, 0}); return s; }
            // prompt icons, slid in from the left at y 164 beside the prompt text
            case 9: { Spr s = new Spr(1); for (int f = 0; f < 6; f++) s.box(84, 44, 0, 0, RECT, f); return s; }
            // 0-3 soft-key icons at (0|199, 199) and the 7 x 7 tick box; 4-7 small arrows down, up, left, right,
            // each beyond its anchor (the number path and the date editor draw 5 on a top edge, 4 on a bottom one)
            case 10: { Spr s = new Spr(1); int[] sh = {RECT, CROSS, ELLIPSE, DIAMOND};
                for (int f = 0; f < 4; f++) s.box(7, 7, 0, 0, sh[f], f);
                int up = s.mod(5, 3, UP, 0), right = s.mod(3, 5, RIGHT, 0);
                return s.at(up, -2, 0, 2).at(up, -2, -3).at(right, -3, -2, 1).at(right, 0, -2); }
            // The fixed 0x8000 is black at alpha 8 in 4444 ARGB, so the strip half-shades.
            case 12: return new Spr(1).palette(0x8000).box(208, 4, 1, 0, PLAIN, 0); // shade strip
            // level background, full screen around (104, 104); palette = level + 1
            case 13: return new Spr(6).light().screen(1, 0);
            // 0 menu row strip (176 x 11 under the anchor), 1 prompt panel (208 x 44 from y 164)
            case 14: return new Spr(6).light().box(176, 11, 1, 0, PLAIN, 0).box(208, 44, 1, 0, PLAIN, 1);
            // top bar: module 2 is painted at (34, 0) beside the timer box
            case 15: { Spr s = new Spr(6).light(); s.mod(8, 8, PLAIN, 0); s.mod(8, 8, PLAIN, 1); s.mod(8, 22, PLAIN, 2); return s.at(0, 0, 0); }
            // menu: 0 and 11 screen backdrops from (0, 0), 1-10 icons
            case 16: { Spr s = new Spr(1).light().screen(0, 0);
                for (int f = 1; f <= 10; f++) s.box(16, 16, 1, 1, f % 6, f % 5 + 1);
                return s.screen(0, 1); }
            // menu panels: 0 the 176 x 32 boxes, 1 a 208 x 16 row, 2 the 62 x 31 grid cells, 3 record cells
            case 17: return new Spr(5).light().box(176, 32, 1, 0, PLAIN, 0).box(208, 16, 1, 0, PLAIN, 0).box(62, 31, 1, 0, PLAIN, 0).box(46, 31, 1, 0, PLAIN, 0);
            // "new" badge left of a menu row
            case 18: return new Spr(1).box(14, 9, 0, 0, RECT, 0).box(14, 9, 0, 0, ELLIPSE, 1);
            // clock faces by power tier, hands drawn by code around the centre
            case 23: return new Spr(1).box(72, 72, 1, 1, ELLIPSE, 0).box(72, 72, 1, 1, ELLIPSE, 1).box(72, 72, 1, 1, ELLIPSE, 2);
            // tile copy: 19 x 19 cells from their top-left corner
            case 24: return grid(new Spr(1), 146, 19, 6);
            // least-greatest: direction pads around the grid centre, palette z or z + 4 when pressed
            case 25: { Spr s = new Spr(8); int a = s.mod(16, 10, UP, 0), r = s.mod(10, 16, RIGHT, 0);
                return s.at(a, -8, -16).at(r, 6, -8).at(a, -8, 6, 2).at(r, -16, -8, 1); }
            // least-greatest: 8 x 8 grid of 19 x 19 cells, palette = group: one colour a group, its key's
            case 26: return grid(new Spr(4), 64, 19, 1);
            // missing piece: hat and props
            case 27: { Spr s = new Spr(1); int[] sh = {UP, RECT, ELLIPSE, DIAMOND}; for (int f = 0; f < 4; f++) s.box(32, 32, 1, 1, sh[f], f); return s; }
            // missing piece: shapes, palette = colour, 19 x 19 from their top-left corner (the code frames them so)
            case 28: { Spr s = new Spr(5); for (int f = 0; f < 14; f++) s.box(19, 19, 0, 0, f % 6, f / 6 % 3); return s; }
            case 29: { Spr s = new Spr(1); int[] sh = {RECT, ELLIPSE, UP, DIAMOND}; // objects 0..19 (set * 4 + kind), 20..22 beam
                for (int f = 0; f < 20; f++) s.box(20, 18, 0, 0, sh[f % 4], f / 4);
                s.box(100, 14, 1, 1, SLOPE_L, 5).box(100, 6, 1, 1, RECT, 5).box(100, 14, 1, 1, SLOPE_R, 5);
                // Each object sits for 4 ticks, then for 4 ticks 2 pixels higher.
                for (int a = 0; a < 20; a++) s.anim(new int[]{a, 4, 0, 0}, new int[]{a, 4, 0, -2});
                return s; }
            // path memory: steps (frame = direction - 1: left, right, up, down) and walker in 32-pixel cells from their top-left corner
            case 30: { Spr s = new Spr(2); int[] sh = {LEFT, RIGHT, UP, DOWN, ELLIPSE}; for (int f = 0; f < 5; f++) s.box(30, 30, 0, 0, sh[f], 0); return s; }
            case 31: { Spr s = new Spr(5); // 0-9 small symbols, 10-12 big, 13-42 big-symbol marks, 43 arrow
                for (int f = 0; f < 10; f++) { // symbol f: digit f on a tile of the palette's colour, centred, so shifts and turns show
                    String d = GLYPHS.split(" ")[f].substring(2); byte[] p = new byte[8 * 12];
                    for (int i = 0; i < p.length; i++) { int x = i % 8 - 1, y = i / 8 - 1;
                        // The 3x5 digit is doubled to 6x10 inside a 1-pixel border; index 1 is the
                        // black ink and 2 the tile colour.
                        p[i] = (byte) (x >= 0 && x < 6 && y >= 0 && y < 10 && (d.charAt(y / 2) - '0' >> 2 - x / 2 & 1) != 0 ? 1 : 2); }
                    s.at(s.add(8, 12, p), -4, -6); }
                for (int f = 0; f < 3; f++) s.box(26, 26, 0, 0, new int[]{RECT, ELLIPSE, DIAMOND}[f], 2);
                for (int f = 0; f < 30; f++) s.at(s.mod(8, 8, f % 15 % 6, f % 15 / 6 % 3), 18, 18); // 28 + k: mark 13 + k on the diamond
                return s.at(s.mod(16, 16, RIGHT, 0), 0, 5); }
            // reflection: 0-5 tile kinds (11-pixel grid, palette = colour), 6-9 viewpoints, 10-12 markers
            // kinds 1-4 are corners (top-right, top-left, bottom-right, bottom-left), as GameCanvas's mirror and turn helpers swap them
            case 32: { Spr s = new Spr(5); int bl = s.mod(10, 10, SLOPE_L, 0), br = s.mod(10, 10, SLOPE_R, 0);
                // Flag 2 flips vertically, as the arrows' down frame shows. Flipped slopes give
                // frames 1-2, the top corners, and unflipped ones give 3-4.
                s.box(10, 10, 0, 0, RECT, 0).at(br, 0, 0, 2).at(bl, 0, 0, 2).at(br, 0, 0).at(bl, 0, 0).box(10, 10, 0, 0, CROSS, 0);
                int d = s.mod(44, 44, DIAGONAL, 1); // 6-9: viewpoint 0-3's mirror line through (104, 70): below, right, the two diagonals
                s.box(50, 3, 1, 1, PLAIN, 1).box(3, 50, 1, 1, PLAIN, 1).at(d, -22, -22).at(d, -22, -22, 1);
                return s.box(12, 12, 1, 1, RECT, 2).box(12, 12, 1, 1, DIAMOND, 2).box(10, 10, 1, 1, ELLIPSE, 0); }
            // order memory: 30 x 30 items from their top-left corner, palette = colour
            case 33: return grid(new Spr(4), 16, 30, 3);
            case 34: { Spr s = new Spr(2); // frame v*8+c: piece v in stamp column c; 98+v: piece v on a print row
                // drawDiceRow prints slot c at row column (4 - c) mod 8 (shift 5, right to left), so the stamp shows slot c
                // at column (c + 3) mod 8: the right print is its mirror image. A 15 px pitch keeps dx within a signed byte.
                for (int v = 0; v < 12; v++) for (int c = 0; c < 8; c++) s.at(s.mod(15, 14, v % 6, v / 6), 18 + 15 * ((c + 3) % 8), 0);
                s.box(16, 14, 0, 0, RECT, 2).box(15, 14, 0, 0, RECT, 3);
                // 12 * 8 = 96 stamp frames plus the two boxes put these frames at 98 + v.
                for (int v = 0; v < 12; v++) s.at(s.mod(15, 14, v % 6, v / 6), 1, 0);
                return s.box(20, 20, 1, 1, RECT, 2).box(20, 20, 1, 1, ELLIPSE, 3); }
            // intro picture, full screen around (104, 104)
            case 37: return new Spr(1).light().screen(1, 0);
            // grade badges 0-4 at (156, 121)
            case 38: { Spr s = new Spr(1); for (int f = 0; f < 5; f++) s.box(24, 24, 1, 1, f, f); return s; }
            // grade badge back: 0 passed, 1 failed
            case 39: return new Spr(2).box(44, 44, 1, 1, ELLIPSE, 0).box(44, 44, 1, 1, ELLIPSE, 1);
            // more games: full-screen pages around (104, 104)
            case 42: return new Spr(1).light().screen(1, 0).screen(1, 1);
            case 43: return new Spr(1).light().box(200, 56, 1, 0, PLAIN, 0).box(10, 20, 2, 1, RIGHT, 1).box(10, 20, 0, 1, LEFT, 1)
                    .box(60, 12, 1, 0, PLAIN, 2, 40); // header, right-edge and left-edge arrows, title strip
            // more games: page header under (104, 0)
            case 44: return new Spr(1).light().box(200, 56, 1, 0, PLAIN, 0);
            // An id that the table lists but that has no case here stops the build.
            default: throw new IllegalArgumentException("no payload for id " + id);
        }
    }

    /** Arrow frames up, down, right, left, each placed outside the anchor point it points away from. */
    static Spr arrows(Spr s, int len, int depth) {
        int up = s.mod(len, depth, UP, 0), right = s.mod(depth, len, RIGHT, 0);
        // Down is the up module flipped by flag 2, and left is the right one flipped by flag 1.
        return s.at(up, -len / 2, -depth).at(up, -len / 2, 0, 2).at(right, 0, -len / 2).at(right, -depth, -len / 2, 1);
    }

    /** n cells of size x size anchored top-left, told apart by shape and colour. */
    static Spr grid(Spr s, int n, int size, int colours) {
        // Frame f has shape f % 6 and colour f / 6 % colours, so f = 7 is an ellipse in colour 1.
        for (int f = 0; f < n; f++) s.box(size, size, 0, 0, f % 6, f / 6 % colours);
        return s;
    }

    /** 3x5 glyphs, one octal digit per row (4 = left pixel). Characters without one are a filled block. */
    static final String GLYPHS = "0=75557 1=26227 2=71747 3=71717 4=55711 5=74717 6=74757 7=71111 8=75757 9=75717 "
            + "A=25755 B=65656 C=34443 D=65556 E=74647 F=74644 G=34553 H=55755 I=72227 J=11152 K=55655 L=44447 M=57755 "
            + "N=65555 O=25552 P=65644 Q=25573 R=65655 S=34216 T=72222 U=55557 V=55552 W=55775 X=55255 Y=55222 Z=71247 "
            + "+=02720 -=00700 *=05250 /=11244 ==07070 ?=71302 %=51245 :=02020 .=00002 ,=00024 !=22202 '=22000 "
            + "\"=55000 (=12221 )=42224 _=00007 <=12421 >=42124 #=57575 &=25353 @=75747";

    static final int WHITE = 0xFFFF, BLACK = 0xF000, RED = 0xFE22, NAVY = 0xF22A, GREEN = 0xF282, PURPLE = 0xF82A, YELLOW = 0xFFE4;

    /**
     * Font: 127 frames, frame g = entry g = glyph of the character that GameUtil maps to g. One
     * palette per ink colour; light inks (white, yellow) get a black outline so they read on any
     * background. Pixels: 0 clear, 1 ink, 2 outline, packed 2 bits (or 1 bit without outlines).
     */
    static Spr font(int w, int h, int... inks) {
        Spr s = new Spr(inks.length);
        s.pal = new int[inks.length][];
        boolean outline = false;
        for (int p = 0; p < inks.length; p++) {
            // Index 0 is clear, 1 the ink and 2 the black outline; dark inks leave index 2 clear.
            boolean light = inks[p] == WHITE || inks[p] == YELLOW;
            outline |= light;
            s.pal[p] = new int[]{0, inks[p], light ? BLACK : 0};
        }
        // Two bits are used when any ink is outlined; otherwise one bit covers indices 0..1.
        s.bits = outline ? 2 : 1;
        Map<Character, String> glyph = new HashMap<>();
        for (String g : GLYPHS.split(" ")) glyph.put(g.charAt(0), g.substring(2));
        // add shares identical modules, so every character without a glyph reuses this block.
        s.glyph(w, h, "77777", outline); // module 0: block, its width is also the space
        for (int g = 0; g < 127; g++) {
            // g 0..63 maps to codes 32..95, g 64..96 to 191..223, and g 97..126 to 161..190.
            char c = (char) (g < 64 ? g + 32 : g < 97 ? g + 127 : g + 64);
            // NFD splits an accented letter and only the base letter is kept, so 'é' draws as 'E'.
            c = Character.toUpperCase(Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0));
            s.at(s.glyph(w, h, glyph.getOrDefault(c, "77777"), outline), 0, 0);
        }
        return s;
    }

    /** A sprite being built: modules, frame entries, frames and animations; serialised as BSprite 991. */
    static final class Spr {
        final int palettes;
        boolean light;
        int bits; // 0 = run-length, 1 or 2 = bits per pixel
        int[][] pal;
        int fixed = -1;
        final List<int[]> dims = new ArrayList<>(); // w, h
        final List<byte[]> pix = new ArrayList<>();
        final List<int[]> entries = new ArrayList<>(), frames = new ArrayList<>(), animFrames = new ArrayList<>(), anims = new ArrayList<>();

        Spr(int palettes) { this.palettes = palettes; }
        Spr light() { light = true; return this; }
        Spr palette(int argb) { fixed = argb; return this; }

        /** Module w x h of a shape: index 0 transparent, 1 black outline, 2 + colour fill. */
        int mod(int w, int h, int shape, int colour) {
            byte[] p = new byte[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                if (!in(shape, w, h, x, y)) continue;
                // PLAIN shapes have no outline; other shapes get one on the border and beside any
                // clear pixel.
                boolean edge = shape != PLAIN && (x == 0 || y == 0 || x == w - 1 || y == h - 1
                        || !in(shape, w, h, x - 1, y) || !in(shape, w, h, x + 1, y) || !in(shape, w, h, x, y - 1) || !in(shape, w, h, x, y + 1));
                p[y * w + x] = (byte) (edge ? 1 : 2 + colour);
            }
            return add(w, h, p);
        }

        static boolean in(int shape, int w, int h, int x, int y) {
            double u = (x + 0.5) / w * 2 - 1, v = (y + 0.5) / h * 2 - 1; // -1..1
            switch (shape) {
                case ELLIPSE: return u * u + v * v <= 1;
                case UP: return Math.abs(u) <= (v + 1) / 2;
                case DOWN: return Math.abs(u) <= (1 - v) / 2;
                case RIGHT: return Math.abs(v) <= (1 - u) / 2;
                case LEFT: return Math.abs(v) <= (u + 1) / 2;
                case DIAMOND: return Math.abs(u) + Math.abs(v) <= 1;
                case CROSS: return Math.abs(u) < 0.35 || Math.abs(v) < 0.35;
                case SLOPE_L: return v >= u;
                case SLOPE_R: return v >= -u;
                case DIAGONAL: return Math.abs(u - v) < 0.15;
                default: return true;
            }
        }

        /** Glyph module: the 3x5 pattern stretched over (1, 1)..(w-2, h-2), optionally outlined. */
        int glyph(int w, int h, String rows, boolean outline) {
            byte[] p = new byte[w * h];
            for (int y = 0; y < h - 2; y++) for (int x = 0; x < w - 2; x++)
                if ((rows.charAt(y * 5 / (h - 2)) - '0' >> 2 - x * 3 / (w - 2) & 1) != 0) p[(y + 1) * w + x + 1] = 1;
            for (int i = 0; i < p.length && outline; i++)
                for (int d = 0; d < 9 && p[i] == 0; d++) {
                    int x = i % w + d % 3 - 1, y = i / w + d / 3 - 1;
                    if (x >= 0 && y >= 0 && x < w && y < h && p[y * w + x] == 1) p[i] = 2;
                }
            return add(w, h, p);
        }

        int add(int w, int h, byte[] p) {
            check(w <= 255 && h <= 255 && w * h <= 12288, "module size"); // GameUtil.pixelBuffer holds 12288
            // A module equal in size and pixels is reused.
            for (int i = 0; i < pix.size(); i++) if (dims.get(i)[0] == w && dims.get(i)[1] == h && Arrays.equals(pix.get(i), p)) return i;
            dims.add(new int[]{w, h}); pix.add(p);
            return pix.size() - 1;
        }

        /** New frame with one module at (dx, dy), optional flip flags. A zero-width module gives an empty frame. */
        Spr at(int m, int dx, int dy, int... flags) {
            boolean empty = dims.get(m)[0] == 0;
            // A frame is {entry count, first entry index}.
            frames.add(new int[]{empty ? 0 : 1, entries.size()});
            if (!empty) entries.add(new int[]{m, dx, dy, flags.length > 0 ? flags[0] : 0});
            return this;
        }

        /** Frame of one shape; ax, ay = 0 anchor at the left/top edge, 1 centre, 2 right/bottom; optional extra dy. */
        Spr box(int w, int h, int ax, int ay, int shape, int colour, int... dy) {
            // box(24, 24, 1, 1, ...) puts the module at (-12, -12), centred on the anchor.
            return at(mod(w, h, shape, colour), -w * ax / 2, -h * ay / 2 + (dy.length > 0 ? dy[0] : 0));
        }

        /** 208 x 208 frame of one 104 x 104 module, centred on the anchor (centred = 1) or below-right of it. */
        Spr screen(int centred, int colour) {
            // This uses four 104 x 104 modules, since one 208 x 208 module (43264 pixels) would
            // exceed add's 12288 limit.
            int m = mod(104, 104, PLAIN, colour), o = centred * -104;
            frames.add(new int[]{4, entries.size()});
            for (int i = 0; i < 4; i++) entries.add(new int[]{m, o + 104 * (i & 1), o + 104 * (i >> 1), 0});
            return this;
        }

        /** Animation of {frame, ticks, dx, dy} steps. */
        Spr anim(int[]... steps) {
            anims.add(new int[]{steps.length, animFrames.size()});
            animFrames.addAll(List.of(steps));
            return this;
        }

        byte[] bytes() {
            int colours = 2;
            // The number of colours per palette is the highest pixel index + 1, and at least 2.
            for (byte[] p : pix) for (byte b : p) colours = Math.max(colours, b + 1);
            if (pal == null) {
                int k = colours - 2;
                pal = new int[palettes][colours];
                for (int p = 0; p < palettes; p++) {
                    pal[p][1] = 0xF000;
                    // Fill indices 2 and up take k colours from COLORS in turn, wrapping at 16:
                    // palette 1 of 3 fills starts at COLORS[3].
                    for (int j = 0; j < k; j++) pal[p][2 + j] = fixed >= 0 ? fixed : tint(COLORS[(p * k + j) % 16]);
                }
            }
            Bin b = new Bin().le16(991).le32(0x1000).le16(dims.size());
            for (int[] d : dims) b.u8(d[0]).u8(d[1]);
            b.le16(entries.size());
            // Module, dx, dy and flags take one byte each, so offsets outside -128..127 do not
            // fit.
            for (int[] e : entries) b.u8(e[0]).u8(e[1]).u8(e[2]).u8(e[3]);
            b.le16(frames.size());
            for (int[] f : frames) b.u8(f[0]).u8(0).le16(f[1]);
            b.le16(animFrames.size());
            for (int[] a : animFrames) b.u8(a[0]).u8(a[1]).u8(a[2]).u8(a[3]).u8(0);
            b.le16(anims.size());
            for (int[] a : anims) b.u8(a[0]).u8(0).le16(a[1]);
            b.le16(0x4444).u8(palettes).u8(pal[0].length);
            for (int[] p : pal) for (int c : p) b.le16(c);
            // The compression code depends on bits: 25840 for run-length, 512 for one bit, 1024
            // for two bits.
            b.le16(new int[]{25840, 512, 1024}[bits]);
            // Each module's data is preceded by its byte length.
            for (byte[] p : pix) { byte[] d = bits > 0 ? pack(p, bits) : rle(p, pal[0].length); b.le16(d.length).raw(d); }
            return b.bytes();
        }

        int tint(int c) { // light: halfway to white
            if (!light) return c;
            int r = 0xF000;
            // Each channel moves halfway to 15: 2 becomes 8, and 14 stays 14.
            for (int sh = 0; sh < 12; sh += 4) r |= ((c >> sh & 15) + 15) / 2 << sh;
            return r;
        }
    }

    /** 8 / bits pixels per byte, first pixel in the high bits (compression 512 or 1024). */
    static byte[] pack(byte[] p, int bits) {
        int per = 8 / bits;
        byte[] d = new byte[(p.length + per - 1) / per];
        // With 2 bits, pixel 0 goes to shift 6 and pixel 3 to shift 0.
        for (int i = 0; i < p.length; i++) d[i / per] |= p[i] << 8 - bits * (i % per + 1);
        return d;
    }

    /** Runs as GameUtil decodes compression 25840: byte = index | (count - 1) << shift. */
    static byte[] rle(byte[] p, int colours) {
        int mask = 1, shift = 0;
        // shift is the number of bits needed for colours - 1: 3 colours give shift 2, mask 4 and
        // runs of up to 64.
        for (int n = colours - 1; n != 0; n >>= 1) { mask <<= 1; shift++; }
        int max = (255 >> shift) + 1;
        Bin b = new Bin();
        for (int i = 0; i < p.length; ) {
            int j = i;
            while (j < p.length && p[j] == p[i] && j - i < max) j++;
            check(p[i] < mask, "colour index");
            // Runs of 1..max are stored as count - 1 above the index.
            b.u8(p[i] | j - i - 1 << shift);
            i = j;
        }
        return b.bytes();
    }

    /** Byte writer. */
    static final class Bin {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        Bin u8(int v) { o.write(v); return this; }
        Bin le16(int v) { return u8(v).u8(v >> 8); }
        Bin le32(int v) { return le16(v).le16(v >> 16); }
        Bin be16(int v) { return u8(v >> 8).u8(v); }
        Bin be32(int v) { return be16(v >> 16).be16(v); }
        Bin be64(long v) { return be32((int) (v >> 32)).be32((int) v); }
        Bin ascii(String s) { return raw(s.getBytes(StandardCharsets.ISO_8859_1)); }
        Bin raw(byte[] b) { o.writeBytes(b); return this; }
        int size() { return o.size(); }
        byte[] bytes() { return o.toByteArray(); }
    }
}
