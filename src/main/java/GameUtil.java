/*
 * Reads a little-endian sprite stream into module sizes, frame entry lists, animation records, up
 * to 16 palettes and per-module compressed pixel bytes, then turns modules into 16-bit colours
 * through the static pixelBuffer and draws them with flip flags. Frames draw their entries as
 * modules or nested frames at signed offsets, and animations step a slot through frames one tick
 * per paint call. prepareModules can decode a palette's modules ahead into per-palette caches;
 * after releaseData drops the raw bytes, only cached palettes remain drawable. The same frames
 * serve as a bitmap font: setLabel, measureNumber and wrapText leave widths, heights and line
 * breaks in static fields that drawString, drawNumber and drawWrapped read, with rangeStart and
 * rangeEnd limiting a call to one line. currentPalette selects colours, caches and a one-pixel
 * spacing reduction; preparation and text methods switch it temporarily, while setFrame sets it
 * for good.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite loaded from BSprite data: modules, frames, animations and palettes, also used as a bitmap font.
final class GameUtil {
    /**
     * Shared decode scratch for every instance, allocated at 12288 shorts by prepareModules when
     * first needed; each decodeModule call overwrites it, so a result must be drawn or copied
     * before the next decode.
     */
    static short[] pixelBuffer;
    /**
     * Module indices run from 0 to moduleCount - 1 and index moduleWidths, moduleHeights and
     * moduleDataOffsets alike.
     */
    int moduleCount;
    /**
     * Sizes are read with & 0xFF, so a module is 0 to 255 pixels on a side; a zero side makes
     * paintModule and prepareModules skip the module.
     */
    byte[] moduleWidths;
    byte[] moduleHeights;
    /**
     * Per frame, the number of entries and the index of its first entry in glyphMetrics; entry i
     * of frame f sits at byte (frameModuleIndex[f] + i) * 4.
     */
    byte[] frameModuleCounts;
    short[] frameModuleIndex;
    /**
     * Per-frame blocks of 4 bytes; extraDataA is read when header bit 0x1000 is clear, extraDataB
     * when bit 0x2000 is set.
     */
    byte[] extraDataA;
    byte[] extraDataB;
    /**
     * Four bytes per frame entry: a module or frame index, signed x and y offsets, and flags whose
     * low 4 bits are XORed into the draw flags and whose bit 0x10 marks a nested frame.
     */
    byte[] glyphMetrics;
    /**
     * Per animation, its frame count and the index of its first 5-byte record in animFrameData.
     */
    byte[] animFrameCounts;
    short[] animFrameStarts;
    /**
     * Five bytes per animation frame: frame index, duration in ticks, signed x and y offsets, and
     * flags whose low 4 bits are XORed into the draw flags.
     */
    byte[] animFrameData;
    /**
     * Sixteen slots; those from paletteCount to 15 stay null, which decodeModule reports as a null
     * result.
     */
    short[][] palettes;
    int paletteCount;
    /**
     * Read by decodeModule, the cache lookups and the spacing adjustment; prepareModules and the
     * text methods switch it and put it back.
     */
    private int currentPalette;
    /**
     * Selects the pixel decoder in decodeModule; it is read from the stream right after the
     * palettes.
     */
    short compressionType;
    /**
     * Set only when compressionType is 25840, where they split each pixel byte into index bits and
     * a repeat count.
     */
    int codeMask;
    int codeShift;
    /**
     * All modules' pixel bytes back to back; moduleDataOffsets gives each module's start, read
     * with & 0xFFFF so offsets run up to 65535.
     */
    byte[] pixelData;
    short[] moduleDataOffsets;
    /**
     * Per palette and module, copies of decoded pixels in pixel mode or Images in image mode;
     * preparing one mode sets the other cache to null.
     */
    short[][][] decodedPixelCache;
    Image[][] imageCache;
    /**
     * Chooses between the Image path and the raw pixel path in prepareModules and paintModule.
     */
    private boolean imageMode;
    /**
     * State for 10 animation slots: animation index, frame within it, ticks spent on that frame,
     * and whether it loops.
     */
    int[] animIndex;
    int[] animFrame;
    int[] animTick;
    boolean[] animLoop;
    /**
     * Outputs of measureNumber and setLabel: widest line in pixels and total text height, read by
     * drawNumber and drawString for alignment.
     */
    static int maxLineWidth;
    static int lineHeight;
    /**
     * Added between lines and between glyphs; reduceSpacing lowers both by one while a palette
     * below 3 is active.
     */
    public int lineSpacing;
    public int charSpacing;
    /**
     * The text methods work on characters [rangeStart, rangeEnd); -1 means the string's start or
     * end. drawWrapped sets both per line and resets them to -1.
     */
    static int rangeStart;
    static int rangeEnd;
    /**
     * End index of each wrapped line, filled by wrapText; there is room for 100 lines, and
     * lineCount says how many are valid.
     */
    static int[] lineBreaks;
    static int lineCount;
    /**
     * When true, drawWrapped skips wrapText and uses lineBreaks as they stand.
     */
    static boolean flag;

    /**
     * Leaves all sprite data null; loadData must run before anything is drawn or measured.
     */
    GameUtil() {
        this.animIndex = new int[10];
        this.animFrame = new int[10];
        this.animTick = new int[10];
        this.animLoop = new boolean[10];
        this.lineSpacing = 1;
        this.charSpacing = 0;
    }

    /**
     * Reads the sprite starting at offset n of array.
     */
    GameUtil(final byte[] array, final int n) {
        this.animIndex = new int[10];
        this.animFrame = new int[10];
        this.animTick = new int[10];
        this.animLoop = new boolean[10];
        this.lineSpacing = 1;
        this.charSpacing = 0;
        this.loadData(array, n);
    }

    /**
     * Reads little-endian fields in this order: version, 32-bit flags, module sizes, frame
     * entries, frames, animation frames, animations, then palettes and pixel data. Each block
     * starts with a 16-bit count and is skipped when the count is 0. Any exception, such as one
     * from a truncated array, is caught and printed, and the fields read up to that point keep
     * their values.
     */
    final void loadData(final byte[] array, int n) {
        try {
            System.gc();
            final short n3;
            // A version other than 991 is only reported; parsing goes on with the same layout.
            if ((n3 = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8))) != 991) {
                System.out.println("ERROR: Invalid BSprite version !");
            }
            final int n4 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8) + ((array[n++] & 0xFF) << 16) + ((array[n++] & 0xFF) << 24);
            this.moduleCount = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (this.moduleCount > 0) {
                this.moduleWidths = new byte[this.moduleCount];
                this.moduleHeights = new byte[this.moduleCount];
                for (int i = 0; i < this.moduleCount; ++i) {
                    this.moduleWidths[i] = array[n++];
                    this.moduleHeights[i] = array[n++];
                }
            }
            int n5;
            if ((n5 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8)) > 0) {
                // Frame entries are 4 bytes each, so n5 entries take n5 << 2 bytes; 10 entries
                // read 40 bytes.
                System.arraycopy(array, n, this.glyphMetrics = new byte[n5 << 2], 0, this.glyphMetrics.length);
                n += this.glyphMetrics.length;
            }
            int n6;
            if ((n6 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8)) > 0) {
                this.frameModuleCounts = new byte[n6];
                this.frameModuleIndex = new short[n6];
                for (int j = 0; j < n6; ++j) {
                    this.frameModuleCounts[j] = array[n++];
                    // Each frame record is 4 bytes: count, one skipped byte, then the 16-bit first
                    // entry index.
                    ++n;
                    this.frameModuleIndex[j] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
                if ((n4 & 0x1000) != 0x1000) {
                    final int n7 = n6 << 2;
                    System.arraycopy(array, n, this.extraDataA = new byte[n7], 0, n7);
                    n += n7;
                }
                if ((n4 & 0x2000) == 0x2000) {
                    final int n8 = n6 << 2;
                    System.arraycopy(array, n, this.extraDataB = new byte[n8], 0, n8);
                    n += n8;
                }
            }
            int n9;
            if ((n9 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8)) > 0) {
                // Five bytes per animation frame record, copied whole; 3 records read 15 bytes.
                System.arraycopy(array, n, this.animFrameData = new byte[n9 * 5], 0, this.animFrameData.length);
                n += this.animFrameData.length;
            }
            int n10;
            if ((n10 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8)) > 0) {
                this.animFrameCounts = new byte[n10];
                this.animFrameStarts = new short[n10];
                for (int k = 0; k < n10; ++k) {
                    this.animFrameCounts[k] = array[n++];
                    ++n;
                    this.animFrameStarts[k] = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
            }
            // With no modules the stream ends here, and palettes and pixel data are neither read
            // nor allocated, so such a sprite can't decode pixels.
            if (this.moduleCount <= 0) {
                System.out.println("WARNING: sprite with num modules = " + this.moduleCount);
                System.gc();
            }
            else {
                final short n11 = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                this.paletteCount = (array[n++] & 0xFF);
                int n12;
                // The colour count is one byte, so a stored 0 stands for 256.
                if ((n12 = (array[n++] & 0xFF)) == 0) {
                    n12 = 256;
                }
                // Sixteen slots are allocated whatever paletteCount is; a count above 16 throws
                // inside the loop and is caught below.
                this.palettes = new short[16][];
                for (int l = 0; l < this.paletteCount; ++l) {
                    this.palettes[l] = new short[n12];
                    // Colours are read as 16-bit little-endian values only for palette format
                    // 17476; for any other format the arrays stay filled with zeros and the cursor
                    // does not move past them.
                    if (n11 == 17476) {
                        for (int n13 = 0; n13 < n12; ++n13) {
                            final int n14 = array[n] & 0xFF;
                            ++n;
                            final short n15 = (short)(n14 + ((array[n] & 0xFF) << 8));
                            ++n;
                            this.palettes[l][n13] = n15;
                        }
                    }
                }
                this.compressionType = (short)((array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                if (this.compressionType == 25840) {
                    // mask and shift that split a byte into palette index and repeat count
                    int n16;
                    // Derives the RLE split from the palette size. With 16 colours: n16 starts at
                    // 15, the loop runs 4 times, codeMask becomes 15 and codeShift 4. A byte then
                    // holds the index in its low 4 bits and the repeat count from bit 4 up.
                    for (n16 = n12 - 1, this.codeMask = 1, this.codeShift = 0; n16 != 0; n16 >>= 1) {
                        this.codeMask <<= 1;
                        ++this.codeShift;
                    }
                    --this.codeMask;
                }
                if (this.moduleCount > 0) {
                    this.moduleDataOffsets = new short[this.moduleCount];
                    int n18 = 0;
                    // The first pass walks the length-prefixed blocks with a separate cursor to
                    // sum their sizes and record each module's offset, so pixelData is allocated
                    // once at the exact size. Lengths 30 and 50 give offsets 0 and 30 and an
                    // 80-byte array.
                    int n19 = n;
                    for (int n20 = 0; n20 < this.moduleCount; ++n20) {
                        final int n21 = (array[n19++] & 0xFF) + ((array[n19++] & 0xFF) << 8);
                        this.moduleDataOffsets[n20] = (short)n18;
                        n19 += n21;
                        n18 += n21;
                    }
                    this.pixelData = new byte[n18];
                    // The second pass rereads the same blocks with the main cursor and copies each
                    // into its slot.
                    for (int n22 = 0; n22 < this.moduleCount; ++n22) {
                        final int n23 = (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
                        System.arraycopy(array, n, this.pixelData, this.moduleDataOffsets[n22] & 0xFFFF, n23);
                        n += n23;
                    }
                }
                GameUtil.gcAndWait();
            }
        }
        catch (Exception ex) {
            System.out.println("ASprite.Load() " + ex);
        }
    }

    /**
     * After this, decodeModule and createModuleImage return null, so only modules already cached
     * by prepareModules can be drawn.
     */
    final void releaseData() {
        this.pixelData = null;
        this.moduleDataOffsets = null;
        GameUtil.gcAndWait();
    }

    /**
     * prepareModules allocates the buffer again on its next call; decodeModule reads its length,
     * so it must not run while the buffer is null.
     */
    static final void releasePixelBuffer() {
        GameUtil.pixelBuffer = null;
        GameUtil.gcAndWait();
    }

    /**
     * Fills the cache of palette n for modules n2 through n3, where n3 = -1 means the last module.
     * If n4 is 0 or more, the entries are shared with palette n4's cache, which must already hold
     * that range; otherwise each module is decoded with palette n. n must be below paletteCount,
     * because the caches are sized by it.
     */
    final void prepareModules(final int n, final int n2, int n3, final int n4) {
        if (this.moduleCount == 0) {
            return;
        }
        if (n3 == -1) {
            n3 = this.moduleCount - 1;
        }
        if (this.imageMode) {
            this.decodedPixelCache = null;
            if (this.imageCache == null) {
                this.imageCache = new Image[this.paletteCount][];
            }
            // An existing image set for this palette is kept as it is, so a repeated call does no
            // work.
            if (this.imageCache[n] != null) {
                return;
            }
            this.imageCache[n] = new Image[this.moduleCount];
            if (GameUtil.pixelBuffer == null) {
                GameUtil.pixelBuffer = new short[12288];
            }
            if (n4 >= 0) {
                for (int i = n2; i <= n3; ++i) {
                    this.imageCache[n][i] = this.imageCache[n4][i];
                }
            }
            else {
                // decodeModule and createModuleImage read currentPalette, so it is switched to n
                // for the loop and restored afterwards.
                final int currentPalette = this.currentPalette;
                this.currentPalette = n;
                int n5 = 0;
                int n6 = 0;
                GameUtil.gcAndWait();
                Runtime.getRuntime().freeMemory();
                for (int j = n2; j <= n3; ++j) {
                    final int n7 = this.moduleWidths[j] & 0xFF;
                    final int n8 = this.moduleHeights[j] & 0xFF;
                    if (n7 > 0 && n8 > 0) {
                        // A null result from createModuleImage leaves the slot empty, and
                        // drawDecodedImage then builds that image at draw time.
                        this.imageCache[n][j] = this.createModuleImage(j, 0);
                    }
                }
                GameUtil.gcAndWait();
                this.currentPalette = currentPalette;
            }
        }
        else {
            this.imageCache = null;
            if (this.decodedPixelCache == null) {
                this.decodedPixelCache = new short[this.paletteCount][][];
            }
            // Unlike image mode, an existing pixel set is not skipped; the given range is decoded
            // again over it.
            if (this.decodedPixelCache[n] == null) {
                this.decodedPixelCache[n] = new short[this.moduleCount][];
            }
            if (GameUtil.pixelBuffer == null) {
                GameUtil.pixelBuffer = new short[12288];
            }
            if (n4 >= 0) {
                for (int k = n2; k <= n3; ++k) {
                    this.decodedPixelCache[n][k] = this.decodedPixelCache[n4][k];
                }
            }
            else {
                final int currentPalette2 = this.currentPalette;
                this.currentPalette = n;
                int n9 = 0;
                int n10 = 0;
                GameUtil.gcAndWait();
                Runtime.getRuntime().freeMemory();
                for (int l = n2; l <= n3; ++l) {
                    final int n11 = this.moduleWidths[l] & 0xFF;
                    final int n12 = this.moduleHeights[l] & 0xFF;
                    if (n11 > 0 && n12 > 0) {
                        final short[] array;
                        // decodeModule returns the shared pixelBuffer, so the first width * height
                        // values are copied into a new array before the next module overwrites
                        // them. A null result, such as for a module larger than the buffer, leaves
                        // the slot null.
                        if ((array = this.decodeModule(l, 0)) != null) {
                            int n13 = 0;
                            final int n14 = n11 * n12;
                            int n15 = 0;
                            this.decodedPixelCache[n][l] = new short[n14];
                            System.arraycopy(array, 0, this.decodedPixelCache[n][l], 0, n14);
                        }
                    }
                }
                this.currentPalette = currentPalette2;
            }
        }
        GameUtil.gcAndWait();
    }

    /**
     * Bit i of paletteMask prepares palette i for every module. Raw pixel data is released afterwards, so
     * only these palettes stay drawable.
     */
    final void preparePalettes(final int paletteMask, final boolean unusedFlag) {
        // bit walks 1, 2, 4 up to 0x8000 alongside i, so a mask of 0x5 prepares palettes 0 and 2.
        int bit = 1;
        for (int i = 0; i < 16; ++i, bit <<= 1) {
            if ((paletteMask & bit) != 0x0) {
                this.prepareModules(i, 0, -1, -1);
            }
        }
        // This runs even when the mask is 0, so the raw data is dropped in every case.
        this.releaseData();
    }

    /**
     * Drives slot 0 of the animation state.
     */
    final void setAnimation(final int animation, final boolean loop) {
        this.setSlotAnimation(0, animation, loop);
    }

    /**
     * slot is from 0 to 9. Changing the animation restarts it at frame 0, tick 0.
     */
    final void setSlotAnimation(final int slot, final int animation, final boolean loop) {
        this.animIndex[slot] = animation;
        this.animFrame[slot] = 0;
        this.animTick[slot] = 0;
        this.animLoop[slot] = loop;
    }

    final int paintAnimation(final Graphics graphics, final int x, final int y, final int flags, final int offsetX, final int offsetY) {
        return this.paintAnimationSlot(graphics, 0, x, y, flags, offsetX, offsetY);
    }

    /**
     * Draws the current frame of slot n and then advances its timing. Flag bit 0x1 adds the
     * record's x offset to n5 instead of subtracting it, and bit 0x2 does the same for y, so a
     * flipped animation mirrors its frame offsets. The return value is the slot's frame after
     * advancing, which is the frame the next call draws.
     */
    final int paintAnimationSlot(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final int n7 = (this.animFrameStarts[this.animIndex[n]] + this.animFrame[n]) * 5;
        final int n8 = this.animFrameData[n7] & 0xFF;
        int n9;
        if ((n4 & 0x1) != 0x0) {
            n9 = n5 + this.animFrameData[n7 + 2];
        }
        else {
            n9 = n5 - this.animFrameData[n7 + 2];
        }
        int n10;
        if ((n4 & 0x2) != 0x0) {
            n10 = n6 + this.animFrameData[n7 + 3];
        }
        else {
            n10 = n6 - this.animFrameData[n7 + 3];
        }
        this.paintFrame(graphics, n8, n2 - n9, n3 - n10, n4 ^ (this.animFrameData[n7 + 4] & 0xF), n9, n10);
        // The tick counts calls spent on this frame. With 2 frames of duration 3, calls 1 and 2
        // return 0, and call 3 moves to frame 1 and returns 1. A duration of 0 advances on every
        // call.
        if (++this.animTick[n] >= (this.animFrameData[n7 + 1] & 0xFF)) {
            if (++this.animFrame[n] >= (this.animFrameCounts[this.animIndex[n]] & 0xFF)) {
                if (this.animLoop[n]) {
                    this.animTick[n] = 0;
                    this.animFrame[n] = 0;
                }
                else {
                    // A non-looping animation steps back to its last frame and keeps a tick at or
                    // above the duration, so every later call draws that frame again and returns
                    // its index.
                    final int[] animFrame = this.animFrame;
                    final int n11 = n;
                    --animFrame[n11];
                }
            }
            else {
                this.animTick[n] = 0;
            }
        }
        return this.animFrame[n];
    }

    final void paintFrame(final Graphics graphics, final int frame, final int x, final int y, final int flags, final int offsetX, final int offsetY) {
        // The count is read with & 0xFF, so a frame holds up to 255 entries.
        for (int count = this.frameModuleCounts[frame] & 0xFF, i = 0; i < count; ++i) {
            this.paintFrameModule(graphics, frame, i, x, y, flags, offsetX, offsetY);
        }
    }

    /**
     * Draws entry n2 of frame n at (n3, n4). Flag bit 0x1 mirrors the entry's x offset and bit 0x2
     * its y offset, and the entry's own low 4 flag bits are XORed in, so a flipped entry inside a
     * flipped frame draws unflipped. n6 and n7 are only handed on to nested frames.
     */
    final void paintFrameModule(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        // '+' binds tighter than '<<', so this is (first entry + n2) * 4.
        final int n8 = this.frameModuleIndex[n] + n2 << 2;
        final int n9 = this.glyphMetrics[n8 + 3] & 0xFF;
        final int n10 = this.glyphMetrics[n8] & 0xFF;
        int n11;
        if ((n5 & 0x1) != 0x0) {
            n11 = n3 - this.glyphMetrics[n8 + 1];
        }
        else {
            n11 = n3 + this.glyphMetrics[n8 + 1];
        }
        int n12;
        if ((n5 & 0x2) != 0x0) {
            n12 = n4 - this.glyphMetrics[n8 + 2];
        }
        else {
            n12 = n4 + this.glyphMetrics[n8 + 2];
        }
        // flag 0x10: the entry refers to another frame instead of a module
        if ((n9 & 0x10) != 0x0) {
            this.paintFrame(graphics, n10, n11, n12, n5 ^ (n9 & 0xF), n6, n7);
        }
        else {
            // When mirrored, the module moves back by its own size so its far edge lands on the
            // mirrored offset. With x 100, offset 10, width 20 and a flip, n11 becomes 90 and then
            // 70, covering 70 to 90, the mirror of 110 to 130.
            if ((n5 & 0x1) != 0x0) {
                n11 -= (this.moduleWidths[n10] & 0xFF);
            }
            if ((n5 & 0x2) != 0x0) {
                n12 -= (this.moduleHeights[n10] & 0xFF);
            }
            this.paintModule(graphics, n10, n11, n12, n5 ^ (n9 & 0xF));
        }
    }

    /**
     * Bits 0x1, 0x2 and 0x4 of flags select the transform passed to the drawing calls below.
     */
    final void paintModule(final Graphics graphics, final int module, final int x, final int y, final int flags) {
        final int width = this.moduleWidths[module] & 0xFF;
        final int height = this.moduleHeights[module] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        if (this.imageMode) {
            this.drawDecodedImage(graphics, module, x, y, flags);
        }
        else {
            this.drawDecodedPixels(graphics, module, x, y, flags, width, height);
        }
    }

    /**
     * Uses the cached pixels for the current palette when present, otherwise decodes module n on
     * the spot, which needs the raw data and the shared buffer. Rows are n5 pixels wide and start
     * at offset 0.
     */
    private void drawDecodedPixels(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        short[] array = null;
        if (this.decodedPixelCache != null && this.decodedPixelCache[this.currentPalette] != null) {
            array = this.decodedPixelCache[this.currentPalette][n];
        }
        if (array == null) {
            short[] array2;
            if ((array2 = this.decodeModule(n, n4)) == null) {
                System.out.println("DecodeImage() FAILED !");
                return;
            }
            array = array2;
        }
        // Each of the eight combinations of bits 0x1, 0x2 and 0x4 passes its own manipulation
        // value; 4444 is passed in every call and in createModuleImage, so cached and freshly
        // decoded pixels are read in the same format.
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if ((n4 & 0x1) != 0x0) {
            if ((n4 & 0x2) != 0x0) {
                if ((n4 & 0x4) != 0x0) {
                    directGraphics.drawPixels(array, true, 0, n5, n2, n3, n5, n6, 90, 4444);
                    return;
                }
                directGraphics.drawPixels(array, true, 0, n5, n2, n3, n5, n6, 180, 4444);
            }
            else if ((n4 & 0x4) != 0x0) {
                directGraphics.drawPixels(array, true, 0, n5, n2, n3, n5, n6, 8462, 4444);
            }
            else {
                directGraphics.drawPixels(array, true, 0, n5, n2, n3, n5, n6, 8192, 4444);
            }
        }
        else if ((n4 & 0x2) != 0x0) {
            if ((n4 & 0x4) != 0x0) {
                directGraphics.drawPixels(array, true, 0, n5, n2, n3, n5, n6, 16654, 4444);
            }
            else {
                directGraphics.drawPixels(array, true, 0, n5, n2, n3, n5, n6, 16384, 4444);
            }
        }
        else if ((n4 & 0x4) != 0x0) {
            directGraphics.drawPixels(array, true, 0, n5, n2, n3, n5, n6, 270, 4444);
        }
        else {
            directGraphics.drawPixels(array, true, 0, n5, n2, n3, n5, n6, 0, 4444);
        }
    }

    /**
     * Same lookup as drawDecodedPixels, but it falls back to building an Image from the raw data,
     * which fails with a message once releaseData has run.
     */
    private void drawDecodedImage(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        Image image = null;
        if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
            image = this.imageCache[this.currentPalette][n];
        }
        if (image == null && (image = this.createModuleImage(n, n4)) == null) {
            System.out.println("_DecodeImage() FAILED !");
            return;
        }
        // Anchor 0x10 | 0x4 places the image by its top-left corner; the untransformed case uses
        // the plain Graphics call.
        final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if ((n4 & 0x1) != 0x0) {
            if ((n4 & 0x2) != 0x0) {
                if ((n4 & 0x4) != 0x0) {
                    directGraphics.drawImage(image, n2, n3, 0x10 | 0x4, 90);
                    return;
                }
                directGraphics.drawImage(image, n2, n3, 0x10 | 0x4, 180);
            }
            else if ((n4 & 0x4) != 0x0) {
                directGraphics.drawImage(image, n2, n3, 0x10 | 0x4, 8462);
            }
            else {
                directGraphics.drawImage(image, n2, n3, 0x10 | 0x4, 8192);
            }
        }
        else if ((n4 & 0x2) != 0x0) {
            if ((n4 & 0x4) != 0x0) {
                directGraphics.drawImage(image, n2, n3, 0x10 | 0x4, 16654);
            }
            else {
                directGraphics.drawImage(image, n2, n3, 0x10 | 0x4, 16384);
            }
        }
        else if ((n4 & 0x4) != 0x0) {
            directGraphics.drawImage(image, n2, n3, 0x10 | 0x4, 270);
        }
        else {
            graphics.drawImage(image, n2, n3, 0x10 | 0x4);
        }
    }

    /**
     * Returns null once the raw data has been released; any exception while creating or filling
     * the image is printed and also gives null.
     */
    final Image createModuleImage(final int module, final int flags) {
        if (this.pixelData == null || this.moduleDataOffsets == null) {
            return null;
        }
        try {
            final int width = this.moduleWidths[module] & 0xFF;
            final int height = this.moduleHeights[module] & 0xFF;
            final Image image = DirectUtils.createImage(width, height, 0);
            final Graphics graphics = image.getGraphics();
            final Graphics graphics2 = graphics;
            graphics.translate(0, 0);
            final Graphics graphics3 = graphics2;
            // The clip covers the whole image, so the full module is written at 0,0.
            graphics2.setClip(0, 0, width, height);
            graphics3.clipRect(0, 0, width, height);
            DirectUtils.getDirectGraphics(graphics3).drawPixels(this.decodeModule(module, flags), true, 0, width, 0, 0, width, height, 0, 4444);
            return image;
        }
        catch (Exception ex) {
            System.out.println("get image err " + ex);
            return null;
        }
    }

    // Decodes a module into the shared pixel buffer using the current palette.
    final short[] decodeModule(final int n, final int n2) {
        // pixelBuffer must already be allocated, since its length is read below. Writes width *
        // height colours row after row into pixelBuffer and returns that shared array, or returns
        // null when the module is too large or the palette slot is empty.
        if (this.pixelData == null || this.moduleDataOffsets == null) {
            return null;
        }
        final int n3 = this.moduleWidths[n] & 0xFF;
        final int n4 = this.moduleHeights[n] & 0xFF;
        if (n3 * n4 > GameUtil.pixelBuffer.length) {
            System.out.println("ERROR: sizeX x sizeY > temp.length (" + n3 + " x " + n4 + " = " + (n3 * n4) + " > " + GameUtil.pixelBuffer.length + ") !!!");
            return null;
        }
        final short[] pixelBuffer = GameUtil.pixelBuffer;
        final short[] array;
        if ((array = this.palettes[this.currentPalette]) == null) {
            return null;
        }
        final byte[] pixelData = this.pixelData;
        // Decoding stops on the pixel count, not on the module's byte length, so the stream must
        // encode exactly width * height pixels.
        int n5 = this.moduleDataOffsets[n] & 0xFFFF;
        int n6 = 0;
        final int n7 = n3 * n4;
        if (this.compressionType == 25840) {
            // each byte holds a palette index in the low bits and a repeat count in the high bits
            while (n6 < n7) {
                final int n8 = pixelData[n5++] & 0xFF;
                final short n9 = array[n8 & this.codeMask];
                // Writes count + 1 pixels. With codeMask 15 and codeShift 4, byte 0x43 gives index
                // 3 and count 4, so 5 pixels.
                int n10 = n8 >> this.codeShift;
                int n11 = n10;
                while (true) {
                    final int n12 = n10;
                    n10 = n11 - 1;
                    if (n12 < 0) {
                        break;
                    }
                    pixelBuffer[n6++] = n9;
                    n11 = n10;
                }
            }
        }
        else if (this.compressionType == 10225) {
            // bytes above 127 repeat the next palette index (byte - 128) times
            while (n6 < n7) {
                int n13;
                // Byte 131 followed by index 7 writes colour 7 three times, since the loop stops
                // once the counter reaches 128; byte 128 consumes its index and writes nothing;
                // byte 40 writes colour 40 once.
                if ((n13 = (pixelData[n5++] & 0xFF)) > 127) {
                    final short n14 = array[pixelData[n5++] & 0xFF];
                    while (true) {
                        final int n15 = n13;
                        n13 = n15 - 1;
                        if (n15 <= 128) {
                            break;
                        }
                        pixelBuffer[n6++] = n14;
                    }
                }
                else {
                    pixelBuffer[n6++] = array[n13];
                }
            }
        }
        else if (this.compressionType == 22258) {
            // bytes above 127 start a literal run, others repeat the next palette index
            while (n6 < n7) {
                int n16;
                // Byte 130 copies the next 2 bytes as 2 separate pixels; byte 5 followed by an
                // index writes that colour 5 times; byte 0 consumes its index and writes none.
                if ((n16 = (pixelData[n5++] & 0xFF)) > 127) {
                    while (true) {
                        final int n17 = n16;
                        n16 = n17 - 1;
                        if (n17 <= 128) {
                            break;
                        }
                        pixelBuffer[n6++] = array[pixelData[n5++] & 0xFF];
                    }
                }
                else {
                    final short n18 = array[pixelData[n5++] & 0xFF];
                    while (true) {
                        final int n19 = n16;
                        n16 = n19 - 1;
                        if (n19 <= 0) {
                            break;
                        }
                        pixelBuffer[n6++] = n18;
                    }
                }
            }
        }
        else if (this.compressionType == 5632) {
            // Two pixels per byte, high nibble first; indices run on across row ends with no
            // padding per row.
            while (n6 < n7) {
                pixelBuffer[n6++] = array[pixelData[n5] >> 4 & 0xF];
                pixelBuffer[n6++] = array[pixelData[n5] & 0xF];
                ++n5;
            }
        }
        else if (this.compressionType == 1024) {
            // Four 2-bit indices per byte, most significant pair first.
            while (n6 < n7) {
                pixelBuffer[n6++] = array[pixelData[n5] >> 6 & 0x3];
                pixelBuffer[n6++] = array[pixelData[n5] >> 4 & 0x3];
                pixelBuffer[n6++] = array[pixelData[n5] >> 2 & 0x3];
                pixelBuffer[n6++] = array[pixelData[n5] & 0x3];
                ++n5;
            }
        }
        else if (this.compressionType == 512) {
            // Eight 1-bit indices per byte, most significant bit first.
            while (n6 < n7) {
                pixelBuffer[n6++] = array[pixelData[n5] >> 7 & 0x1];
                pixelBuffer[n6++] = array[pixelData[n5] >> 6 & 0x1];
                pixelBuffer[n6++] = array[pixelData[n5] >> 5 & 0x1];
                pixelBuffer[n6++] = array[pixelData[n5] >> 4 & 0x1];
                pixelBuffer[n6++] = array[pixelData[n5] >> 3 & 0x1];
                pixelBuffer[n6++] = array[pixelData[n5] >> 2 & 0x1];
                pixelBuffer[n6++] = array[pixelData[n5] >> 1 & 0x1];
                pixelBuffer[n6++] = array[pixelData[n5] & 0x1];
                ++n5;
            }
        }
        else if (this.compressionType == 22018) {
            // One palette index per byte.
            while (n6 < n7) {
                pixelBuffer[n6++] = array[pixelData[n5++] & 0xFF];
            }
        }
        // For any other compressionType nothing is written, and the buffer holds whatever the
        // previous decode left.
        return pixelBuffer;
    }

    /**
     * Changes currentPalette, which picks the palette and cache used by later draws and whether
     * spacing is reduced.
     */
    final void setFrame(final int palette) {
        if (this.currentPalette != palette) {
            this.currentPalette = palette;
        }
    }

    /**
     * Measures an integer drawn with the digit glyphs into maxLineWidth and lineHeight. Digits are
     * taken from the least significant up, and the loop emits one digit for 0. Digit d reads entry
     * d + 16 of glyphMetrics directly; each advance is charSpacing plus module width minus the
     * entry's x offset plus glyphMetrics[1], and the last glyphMetrics[1] is taken off at the end.
     */
    final void measureNumber(int n) {
        this.reduceSpacing();
        GameUtil.maxLineWidth = 0;
        GameUtil.lineHeight = (this.moduleHeights[0] & 0xFF);
        int n2 = 0;
        if (n < 0) {
            n *= -1;
            // A negative value adds the width of entry 13 (bytes 52 and 53), the index the
            // character mapping gives '-' (45 - 32).
            final int n3 = this.glyphMetrics[52] & 0xFF;
            n2 += this.charSpacing + (this.moduleWidths[n3] & 0xFF) - this.glyphMetrics[53] + this.glyphMetrics[1];
        }
        int n4 = n;
        while (n4 >= 0) {
            final int n5 = n4 % 10 + 48 - 32;
            n4 /= 10;
            final int n6 = this.glyphMetrics[n5 << 2] & 0xFF;
            n2 += this.charSpacing + (this.moduleWidths[n6] & 0xFF) - this.glyphMetrics[(n5 << 2) + 1] + this.glyphMetrics[1];
            if (n4 == 0) {
                break;
            }
        }
        if (n2 > GameUtil.maxLineWidth) {
            GameUtil.maxLineWidth = n2;
        }
        if (GameUtil.maxLineWidth > 0) {
            GameUtil.maxLineWidth -= this.glyphMetrics[1];
        }
        this.restoreSpacing();
    }

    /**
     * Measures s, or its [rangeStart, rangeEnd) part, the way drawString lays it out, leaving the
     * widest line in maxLineWidth and the total height in lineHeight. Each '|' adds lineSpacing
     * plus the height of module 0; with height 8 and lineSpacing 1, three lines give 8 + 9 + 9 =
     * 26.
     */
    final void setLabel(final String s) {
        this.reduceSpacing();
        GameUtil.maxLineWidth = 0;
        GameUtil.lineHeight = (this.moduleHeights[0] & 0xFF);
        int n = 0;
        final int currentPalette = this.currentPalette;
        final int n2 = (GameUtil.rangeStart >= 0) ? GameUtil.rangeStart : 0;
        for (int n3 = (GameUtil.rangeEnd >= 0) ? GameUtil.rangeEnd : s.length(), i = n2; i < n3; ++i) {
            final int n4;
            // Characters are masked to 8 bits, so only codes 0 to 255 are told apart.
            if ((n4 = (s.charAt(i) & 0xFF)) == 32) {
                n += this.charSpacing + (this.moduleWidths[0] & 0xFF) + this.glyphMetrics[1];
            }
            else if (n4 == 124) {
                if (n > GameUtil.maxLineWidth) {
                    GameUtil.maxLineWidth = n;
                }
                n = 0;
                // The restore runs under the palette that made the last reduction, then the
                // reduction is redone for the starting palette, so only one reduction is in effect
                // at a time.
                this.restoreSpacing();
                this.currentPalette = currentPalette;
                this.reduceSpacing();
                GameUtil.lineHeight += this.lineSpacing + (this.moduleHeights[0] & 0xFF);
            }
            else if (n4 == 94) {
                // The next character is read as a palette digit; a '^' as the last character of
                // the string throws StringIndexOutOfBoundsException.
                ++i;
                this.restoreSpacing();
                this.currentPalette = s.charAt(i) - 48;
                this.reduceSpacing();
            }
            else {
                short n5;
                // Maps the character code to a frame index. Lowercase shares frames with
                // uppercase: 'a' (97) gives 97 - 97 + 33 = 33, the same as 'A' (65 - 32). Codes
                // 224 and above drop 32 first, so 224 and 192 both give 65.
                if (n4 == 123) {
                    n5 = 95;
                }
                else if (n4 >= 191) {
                    n5 = (short)(n4 - ((n4 >= 224) ? 32 : 0));
                    n5 = (short)(n5 - 191 + 64);
                }
                else if (n4 == 186) {
                    n5 = 96;
                }
                else if (n4 == 161) {
                    n5 = 63;
                }
                else if (n4 >= 97) {
                    n5 = (short)(n4 - 97 + 33);
                }
                else if (n4 > 32) {
                    n5 = (short)(n4 - 32);
                }
                else {
                    n5 = (short)n4;
                }
                // The glyph is the first entry of that frame; its module width less its x offset
                // sets the advance.
                final int n6 = this.glyphMetrics[this.frameModuleIndex[n5] << 2] & 0xFF;
                n += this.charSpacing + (this.moduleWidths[n6] & 0xFF) - this.glyphMetrics[(this.frameModuleIndex[n5] << 2) + 1] + this.glyphMetrics[1];
            }
        }
        if (n > GameUtil.maxLineWidth) {
            GameUtil.maxLineWidth = n;
        }
        if (GameUtil.maxLineWidth > 0) {
            // Takes off the glyphMetrics[1] and charSpacing added after the last glyph, so the
            // width ends at that glyph.
            GameUtil.maxLineWidth -= this.glyphMetrics[1];
            GameUtil.maxLineWidth -= this.charSpacing;
        }
        this.restoreSpacing();
        this.currentPalette = currentPalette;
    }

    /**
     * Draws integer n with its right end at n2 plus the measured width. Bits 0x8 and 0x1 of n4
     * make n2 the right edge or centre, and 0x20 and 0x2 make n3 the bottom or middle; mask 0x2B
     * tests all four at once.
     */
    final void drawNumber(final Graphics graphics, final int n, int n2, int n3, final int n4) {
        int n5 = 0;
        int n6 = n;
        if (n6 < 0) {
            n6 *= -1;
            n5 = 1;
        }
        // Removes the first entry's y offset, which paintFrameModule adds back when drawing.
        n3 -= this.glyphMetrics[2];
        // Measured on the absolute value, so the minus sign is not part of the width used for
        // alignment and is drawn to the left of that span.
        this.measureNumber(n6);
        this.reduceSpacing();
        if ((n4 & 0x2B) != 0x0) {
            if ((n4 & 0x8) != 0x0) {
                n2 -= GameUtil.maxLineWidth;
            }
            else if ((n4 & 0x1) != 0x0) {
                n2 -= GameUtil.maxLineWidth >> 1;
            }
            if ((n4 & 0x20) != 0x0) {
                n3 -= GameUtil.lineHeight;
            }
            else if ((n4 & 0x2) != 0x0) {
                n3 -= GameUtil.lineHeight >> 1;
            }
        }
        int n7 = n2 + GameUtil.maxLineWidth;
        final int n8 = n3;
        int n9 = n6;
        // digits are drawn right to left
        while (n9 >= 0) {
            final int n10 = n9 % 10 + 48 - 32;
            n9 /= 10;
            final int n11 = this.glyphMetrics[n10 << 2] & 0xFF;
            n7 -= this.charSpacing + (this.moduleWidths[n11] & 0xFF) - this.glyphMetrics[(n10 << 2) + 1] + this.glyphMetrics[1];
            // Each digit draws entry n10 of frame 0 at the new left edge.
            this.paintFrameModule(graphics, 0, n10, n7, n8, 0, 0, 0);
            if (n9 == 0) {
                break;
            }
        }
        if (n5 != 0) {
            final int n12 = this.glyphMetrics[52] & 0xFF;
            this.paintFrameModule(graphics, 0, 13, n7 - (this.charSpacing + (this.moduleWidths[n12] & 0xFF) - this.glyphMetrics[53] + this.glyphMetrics[1]), n8, 0, 0, 0);
        }
        this.restoreSpacing();
    }

    // '|' starts a new line, '^' followed by a digit switches the palette
    final void drawString(final Graphics graphics, final String s, int n, final int n2, final int n3) {
        // The y is moved by glyphMetrics[2] as in drawNumber; the string is measured through
        // setLabel, over the same character range, only when an alignment bit in 0x2B is set.
        int n4 = n2 - this.glyphMetrics[2];
        if ((n3 & 0x2B) != 0x0) {
            this.setLabel(s);
            if ((n3 & 0x8) != 0x0) {
                n -= GameUtil.maxLineWidth;
            }
            else if ((n3 & 0x1) != 0x0) {
                n -= GameUtil.maxLineWidth >> 1;
            }
            if ((n3 & 0x20) != 0x0) {
                n4 -= GameUtil.lineHeight;
            }
            else if ((n3 & 0x2) != 0x0) {
                n4 -= GameUtil.lineHeight >> 1;
            }
        }
        // Spacing is reduced only after setLabel, which does its own reduce and restore, so the
        // two reductions never stack.
        this.reduceSpacing();
        int n5 = n;
        int n6 = n4;
        final int currentPalette = this.currentPalette;
        final int n7 = (GameUtil.rangeStart >= 0) ? GameUtil.rangeStart : 0;
        for (int n8 = (GameUtil.rangeEnd >= 0) ? GameUtil.rangeEnd : s.length(), j = n7; j < n8; ++j) {
            final int n9;
            if ((n9 = (s.charAt(j) & 0xFF)) == 32) {
                n5 += this.charSpacing + (this.moduleWidths[0] & 0xFF) + this.glyphMetrics[1];
            }
            else if (n9 == 124) {
                // Each '|' returns to the starting x and palette and moves down by lineSpacing
                // plus module 0's height, matching the height setLabel measures.
                n5 = n;
                n6 += this.lineSpacing + (this.moduleHeights[0] & 0xFF);
                this.restoreSpacing();
                this.currentPalette = currentPalette;
                this.reduceSpacing();
            }
            else if (n9 == 94) {
                ++j;
                this.restoreSpacing();
                this.currentPalette = s.charAt(j) - 48;
                this.reduceSpacing();
            }
            else {
                short n10;
                if (n9 == 123) {
                    n10 = 95;
                }
                else if (n9 >= 191) {
                    n10 = (short)(n9 - ((n9 >= 224) ? 32 : 0));
                    n10 = (short)(n10 - 191 + 64);
                }
                else if (n9 == 186) {
                    n10 = 96;
                }
                else if (n9 == 161) {
                    n10 = 63;
                }
                else if (n9 >= 97) {
                    n10 = (short)(n9 - 97 + 33);
                }
                else if (n9 > 32) {
                    n10 = (short)(n9 - 32);
                }
                else {
                    n10 = (short)n9;
                }
                final int n11 = this.glyphMetrics[this.frameModuleIndex[n10] << 2] & 0xFF;
                // Draws entry 0 of frame n10 at the pen, then advances by the same amount setLabel
                // measured.
                this.paintFrameModule(graphics, n10, 0, n5, n6, 0, 0, 0);
                n5 += this.charSpacing + (this.moduleWidths[n11] & 0xFF) - this.glyphMetrics[(this.frameModuleIndex[n10] << 2) + 1] + this.glyphMetrics[1];
            }
        }
        // The restore runs before the palette is reset, undoing the reduction made under the
        // palette last in effect.
        this.restoreSpacing();
        this.currentPalette = currentPalette;
    }

    // Splits the text into lines no wider than n, storing the end index of each line in lineBreaks.
    final void wrapText(final String s, final int n) {
        // n2 is the pen width of the current line, n5 the width at the last space seen (0 when
        // none), and n3 the line being filled.
        int n3 = 0;
        final int length = s.length();
        final int[] lineBreaks = GameUtil.lineBreaks;
        int n2 = 0;
        int n5 = 0;
        for (int n6 = 0; n6 < length; ++n6) {
            int n7 = s.charAt(n6) & 0xFF;
            // Each space records itself as the tentative end of the current line; a later space
            // overwrites it until a break is taken.
            if (n7 == 32) {
                n5 = n2;
                lineBreaks[n3] = n6;
                n2 += this.charSpacing + (this.moduleWidths[0] & 0xFF) + this.glyphMetrics[1];
            }
            else if (n7 == 124) {
                // '|' ends the line whatever its width, and the next line starts with no space
                // recorded.
                n2 = 0;
                n5 = 0;
                lineBreaks[n3++] = n6;
            }
            else if (n7 == 94) {
                // Skips the digit after '^', which changes the palette but has no width.
                ++n6;
            }
            else {
                if (n7 == 123) {
                    n7 = 95;
                }
                else if (n7 >= 191) {
                    n7 -= ((n7 >= 224) ? 32 : 0);
                    n7 = n7 - 191 + 64;
                }
                else if (n7 == 186) {
                    n7 = 96;
                }
                else if (n7 == 161) {
                    n7 = 63;
                }
                else if (n7 >= 97) {
                    n7 = n7 - 97 + 33;
                }
                else if (n7 > 32) {
                    n7 -= 32;
                }
                final int n9 = this.glyphMetrics[this.frameModuleIndex[n7] << 2] & 0xFF;
                // A break is taken only when the line is over n and a space was seen after width
                // 0, so a single word wider than n stays on one line. The new line's width keeps
                // what followed that space.
                if ((n2 += this.charSpacing + (this.moduleWidths[n9] & 0xFF) - this.glyphMetrics[(this.frameModuleIndex[n7] << 2) + 1] + this.glyphMetrics[1]) > n && n5 != 0) {
                    n2 = n2 - n5 - this.charSpacing - this.glyphMetrics[1];
                    n5 = 0;
                    ++n3;
                }
            }
        }
        // The last line ends at the string length; more than 100 lines overrun the array and
        // throw.
        lineBreaks[n3++] = length;
        GameUtil.lineCount = n3;
    }

    /**
     * Draws lines centred on n inside an n3 x n4 box centred at (n, n2). n5 is the scroll offset,
     * and b adds a 10-pixel lead before scrolling starts. When flag is true, lineBreaks
     * must already match this string and width.
     */
    final int drawWrapped(final Graphics graphics, final String s, final int n, int n2, final int n3, final int n4, int n5, final boolean b) {
        if (!GameUtil.flag) {
            this.wrapText(s, n3);
        }
        final int n6 = b ? 10 : 0;
        final int n7 = n - (n3 >> 1);
        final int n8 = n2 - (n4 >> 1);
        final int lineCount = GameUtil.lineCount;
        final int[] lineBreaks = GameUtil.lineBreaks;
        final int lineCount2 = 0;
        // The caller's clip is saved here and restored at the end.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // setClip replaces the old clip with the box before clipRect intersects with it, so both
        // calls leave the box as the clip.
        graphics.setClip(n7, n8, n3, n4);
        graphics.clipRect(n7, n8, n3, n4);
        // Line pitch n9 and total height n10 = lineCount * n9 - lineSpacing; text that fits is
        // centred on n2, and taller text starts at the box top.
        final int n9 = this.lineSpacing + (this.moduleHeights[0] & 0xFF);
        final int n10;
        int n11;
        if ((n10 = n9 * lineCount - this.lineSpacing) >= n4) {
            n11 = n2 - (n4 >> 1);
        }
        else {
            n11 = n2 - (n10 >> 1);
        }
        // scroll the text when it is taller than the box
        if (n10 >= n4) {
            // With height 100, box 60 and lead 10, offsets below 10 leave the text in place, 30
            // moves it up 20, and 50 or more stop at the full 40.
            if (n5 >= n10 - n4 + n6) {
                n11 -= n10 - n4;
            }
            else if (n5 >= n6) {
                n11 -= n5 - n6;
            }
        }
        for (int i = lineCount2; i < lineCount; ++i) {
            // Each line runs from the character after the previous break, so the space or '|'
            // there is skipped, up to its own break.
            GameUtil.rangeStart = ((i > 0) ? (lineBreaks[i - 1] + 1) : 0);
            GameUtil.rangeEnd = lineBreaks[i];
            // Lines whose top is more than one pitch above the box, or at or below its bottom, are
            // not drawn; the rest are cut by the clip.
            if (n11 >= n8 - n9 && n11 < n8 + n4) {
                // Flag 17 includes bit 0x1, so each line is centred on n; 0x10 is not among the
                // bits drawString tests.
                this.drawString(graphics, s, n, n11, 17);
            }
            n11 += n9;
        }
        // Resets the range so later drawString and setLabel calls cover the whole string.
        GameUtil.rangeStart = (GameUtil.rangeEnd = -1);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        // Without lead, returns height minus offset. With lead, the example above returns 100 - 60
        // - 30 + 20 = 30 at offset 30 and reaches 0 at offset 60, ten past where scrolling stops;
        // before scrolling starts, or when the text fits, it returns n10 - n4, which is negative
        // for fitting text.
        if (!b) {
            return n10 - n5;
        }
        if (n10 >= n4 && n5 >= n6) {
            return n10 - n4 - n5 + (n6 << 1);
        }
        return n10 - n4;
    }

    // palettes below 3 are drawn with one pixel less spacing
    private void reduceSpacing() {
        if (this.currentPalette < 3) {
            --this.charSpacing;
            --this.lineSpacing;
        }
    }

    /**
     * Must run under the same currentPalette as the matching reduceSpacing; otherwise both
     * spacings stay off by one.
     */
    private void restoreSpacing() {
        if (this.currentPalette < 3) {
            ++this.charSpacing;
            ++this.lineSpacing;
        }
    }

    /**
     * Records free memory, requests a collection, then yields up to 10 times, stopping early once
     * free memory reads lower than the recorded value.
     */
    static final void gcAndWait() {
        final long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; ++i) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
                break;
            }
        }
    }

    static {
        // Range ends of -1 mean the whole string, and lineBreaks gets room for 100 lines.
        GameUtil.maxLineWidth = 0;
        GameUtil.lineHeight = 0;
        GameUtil.rangeStart = -1;
        GameUtil.rangeEnd = -1;
        GameUtil.lineBreaks = new int[100];
        GameUtil.lineCount = 0;
        GameUtil.flag = false;
    }
}
