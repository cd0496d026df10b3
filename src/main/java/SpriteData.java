/*
 * Holds the sprite tables read from /x.dat, and draws and advances animations built from them.
 * loadData must run first; it fills 192 tile records, 14 layouts and 65 animations, then the sizes
 * of 19 whole images. Variable-length lists are stored flat, with start-index arrays one entry
 * longer than their count, so start[i+1] marks the end of entry i. A frame is a run of parts, each
 * either a whole image or a tile (a cell of an image), and drawParts places them around the
 * animation's anchor, mirrored if asked. Playback state per animation id sits in static slots that
 * updateState and drawWithState load from the caller before use.
 */
import java.io.DataInputStream;

public final class SpriteData { //タイルとアニメーションのデータ
    /**
     * Sizes of the 19 whole images, used for parts of type 0; they are read last by loadData.
     */
    public static final short[] imageWidths = new short[19], imageHeights = new short[19];
    /**
     * Tile tables, all indexed by tile id: source image, transform passed to drawFrame, offset of
     * the image inside the cell, and cell size.
     */
    public static final byte[] tileImages = new byte[192];
    public static final byte[] tileTransforms = new byte[192];
    public static final short[] tileOffsetX = new short[192];
    public static final byte[] tileOffsetY = new byte[192];
    public static final byte[] tileWidths = new byte[192];
    public static final byte[] tileHeights = new byte[192];
    /**
     * Layouts: a size each, with their parts running from layoutStarts[i] to layoutStarts[i+1]-1.
     */
    public static final short[] layoutWidths = new short[14];
    public static final short[] layoutHeights = new short[14], layoutStarts = new short[15];
    public static final byte[] layoutPartTypes = new byte[138];
    public static final short[] layoutPartIds = new short[138], layoutPartX = new short[138], layoutPartY = new short[138];
    public static final byte[] layoutPartTransforms = new byte[138];
    /**
     * Animation a owns frames animationFrameStarts[a] to animationFrameStarts[a+1]-1; frame f owns
     * parts framePartStarts[f] to framePartStarts[f+1]-1.
     */
    public static final short[] animationCodes = new short[65], animationWidths = new short[65], animationHeights = new short[65], animationFrameStarts = new short[66], framePartStarts = new short[369], frameBoxStarts = new short[369];
    /**
     * The box arrays have length 0, so the data must carry zero boxes per frame; only their start
     * indexes end up stored.
     */
    public static final byte[] frameDurations = new byte[368], frameBoxX = new byte[0], frameBoxY = new byte[0], frameBoxWidths = new byte[0], frameBoxHeights = new byte[0], animationAnchorX = new byte[65], animationAnchorY = new byte[65];
    public static final byte[] partTypes = new byte[707];
    public static final short[] partIds = new short[707], partX = new short[707], partY = new short[707];
    public static final byte[] partTransforms = new byte[707];
    /**
     * Per-animation scratch holding the current frame, ticks spent on it and a finished flag, one
     * slot per id; callers running several copies of one animation pass their own state in and
     * out.
     */
    private static byte[] stateTicks = new byte[65];
    private static final byte[] stateIndex = new byte[65];
    private static final boolean[] stateFlags = new boolean[65];
    /**
     * Animations 6 to 11 wrap around; all others stop on their last frame, or their first when
     * reversed, and set their flag.
     */
    private static final boolean[] loopFlags = new boolean[65];
    /**
     * Ticks added per step; at 1, a frame lasts its duration in steps.
     */
    private static int speed = 1;

    static {
        for (int i = 0; i < 65; ++i) {
            loopFlags[i] = false;
        }

        loopFlags[6] = true;
        loopFlags[7] = true;
        loopFlags[8] = true;
        loopFlags[9] = true;
        loopFlags[10] = true;
        loopFlags[11] = true;
    }

    public static void loadData() {
        // The read order below is the file format; a failed read is swallowed and leaves all later
        // entries at zero.
        DataInputStream inputStream = Resources.openResource("/x.dat");

        try {
            int layoutPart = 0;

            int index;
            for (index = 0; index < 192; ++index) {
                tileImages[index] = inputStream.readByte();
                tileTransforms[index] = inputStream.readByte();
                tileOffsetX[index] = inputStream.readShort();
                tileOffsetY[index] = inputStream.readByte();
                tileWidths[index] = inputStream.readByte();
                tileHeights[index] = inputStream.readByte();
            }

            for (index = 0; index < 14; ++index) {
                layoutWidths[index] = inputStream.readShort();
                layoutHeights[index] = inputStream.readShort();
                // Parts of all layouts are packed back to back, so this layout starts at the
                // running total.
                layoutStarts[index] = (short) layoutPart;

                short partCount = inputStream.readShort();

                for (int part = 0; part < partCount; ++part) {
                    layoutPartTypes[layoutPart + part] = inputStream.readByte();
                    layoutPartIds[layoutPart + part] = inputStream.readShort();
                    layoutPartX[layoutPart + part] = inputStream.readShort();
                    layoutPartY[layoutPart + part] = inputStream.readShort();
                    layoutPartTransforms[layoutPart + part] = inputStream.readByte();
                }

                layoutPart += partCount;
            }

            // Sentinel giving the last layout an end.
            layoutStarts[14] = (short) layoutPart;
            int frameStart = 0;
            int boxStart = 0;
            short partStart = 0;

            for (int animation = 0; animation < 65; ++animation) {
                animationCodes[animation] = inputStream.readShort();
                animationWidths[animation] = inputStream.readShort();
                animationHeights[animation] = inputStream.readShort();
                animationAnchorX[animation] = inputStream.readByte();
                animationAnchorY[animation] = inputStream.readByte();
                short frameCount = inputStream.readShort();
                animationFrameStarts[animation] = (short) frameStart;

                for (int frame = 0; frame < frameCount; ++frame) {
                    frameDurations[frameStart + frame] = inputStream.readByte();
                    // The box start is recorded before the count, so a frame without boxes gets an
                    // empty range.
                    frameBoxStarts[frameStart + frame] = (short) boxStart;
                    short count = inputStream.readShort();

                    for (int item = 0; item < count; ++item) {
                        frameBoxX[boxStart + item] = inputStream.readByte();
                        frameBoxY[boxStart + item] = inputStream.readByte();
                        frameBoxWidths[boxStart + item] = inputStream.readByte();
                        frameBoxHeights[boxStart + item] = inputStream.readByte();
                    }

                    boxStart += count;
                    count = inputStream.readShort();
                    framePartStarts[frameStart + frame] = partStart;

                    for (int item = 0; item < count; ++item) {
                        partTypes[partStart + item] = inputStream.readByte();
                        partIds[partStart + item] = inputStream.readShort();
                        partX[partStart + item] = inputStream.readShort();
                        partY[partStart + item] = inputStream.readShort();
                        partTransforms[partStart + item] = inputStream.readByte();
                    }

                    partStart = (short) (partStart + count);
                }

                frameStart += frameCount;
            }

            // Sentinels for the last animation and the last frame; 368 is the total frame count
            // the arrays are sized for.
            animationFrameStarts[65] = (short) frameStart;
            framePartStarts[368] = partStart;
            frameBoxStarts[368] = (short) boxStart;

            for (index = 0; index < 19; ++index) {
                imageWidths[index] = inputStream.readShort();
            }

            for (index = 0; index < 19; ++index) {
                imageHeights[index] = inputStream.readShort();
            }

            inputStream.close();
        } catch (Exception e) {
        }

    }

    public static void drawSprite(ImageCache cache, int number, int x, int y) {
        // Lifts any clip left by earlier tile or frame draws before drawing the whole image.
        cache.resetClip();
        cache.drawImage(number, x, y);
    }

    public static void clearFlag(int id) {
        stateFlags[id] = false;
    }

    private static void setFlag(int id) {
        stateFlags[id] = true;
    }

    public static boolean isFlag(int id) {
        return stateFlags[id];
    }

    public static int getState(int id) {
        return stateIndex[id];
    }

    /**
     * Resets the frame only; ticks and flag keep their values.
     */
    public static void resetState(int id) {
        stateIndex[id] = 0;
    }

    public static void drawState(ImageCache cache, int id, int x, int y, int reverse) {
        drawParts(cache, id, stateIndex[id], x, y, reverse);
    }

    /**
     * Draws frame number frame, counted within animation id, with the animation's anchor at (x,
     * y).
     */
    private static void drawParts(ImageCache cache, int id, int frame, int x, int y, int reverse) {
        short width = animationWidths[id];
        short height = animationHeights[id];
        int drawX = 0;
        int drawY = 0;
        int anchorX = animationAnchorX[id];
        int anchorY = animationAnchorY[id];
        // Mirroring flips the anchor too, so the sprite flips around the point (x, y); e.g. width
        // 40 turns anchorX 8 into 32.
        if (reverse == 1) {
            anchorX = width - anchorX;
        } else if (reverse == 2) {
            anchorY = height - anchorY;
        }

        short frameStart = animationFrameStarts[id];
        // The next frame's part start is this frame's end; the final frame relies on the sentinel
        // at 368.
        short partEnd = framePartStarts[frameStart + frame + 1];
        for (int part = framePartStarts[frameStart + frame]; part < partEnd; ++part) {
            short number = partIds[part];
            short partWidth;
            short partHeight;
            short offsetX;
            byte offsetY;
            // Type 0 parts name a whole image; any other type names a tile, whose image, cell size
            // and offset come from the tile tables.
            if (partTypes[part] == 0) {
                partWidth = imageWidths[number];
                partHeight = imageHeights[number];
                offsetX = 0;
                offsetY = 0;
            } else {
                partWidth = tileWidths[number];
                partHeight = tileHeights[number];
                offsetX = tileOffsetX[number];
                offsetY = tileOffsetY[number];
                number = tileImages[number];
            }

            if (reverse == 0) {
                drawX = partX[part];
                drawY = partY[part];
            } else if (reverse == 1) {
                drawX = width - partX[part] - partWidth;
                drawY = partY[part];
            } else if (reverse == 2) {
                drawX = partX[part];
                drawY = height - partY[part] - partHeight;
            }

            // The part's own transform is XORed with reverse, so a part stored mirrored and drawn
            // mirrored comes out unmirrored.
            cache.drawFrame(number, drawX - anchorX + x, drawY - anchorY + y, partWidth, partHeight, offsetX, offsetY, partTransforms[part] ^ reverse);
        }

    }

    /**
     * Steps an animation whose state the caller keeps: it loads index, ticks and flag into the
     * id's slots, steps once, and returns {index, ticks, 0 if finished else 1}, with the flag byte
     * inverted.
     */
    public static byte[] updateState(int id, byte index, byte ticks, boolean flag, boolean reverse) {
        stateIndex[id] = index;
        stateTicks[id] = ticks;
        stateFlags[id] = flag;
        stepAnimation(id, reverse);
        byte[] result = new byte[3];
        result[0] = stateIndex[id];
        result[1] = stateTicks[id];
        result[2] = stateFlags[id] ? (byte) 0 : 1;
        return result;
    }

    public static void drawWithState(ImageCache cache, int id, int x, int y, byte index, byte ticks, boolean flag, int reverse) {
        // Ticks and flag are stored, but drawParts draws from index alone.
        stateTicks[id] = ticks;
        stateFlags[id] = flag;
        drawParts(cache, id, index, x, y, reverse);
    }

    public static void stepAnimation(int id, boolean reverse) {
        // A finished animation stays frozen until its flag is cleared.
        if (!stateFlags[id]) {
            byte index = stateIndex[id];
            byte ticks = stateTicks[id];
            short frameStart = animationFrameStarts[id];
            // Frame count comes from the start-index difference; the last animation uses the
            // sentinel at 65.
            int totalFrames = animationFrameStarts[id + 1] - frameStart;
            byte duration = frameDurations[frameStart + index];
            // E.g. with duration 3, ticks 2 becomes 3, reaches the duration, drops back to 0, and
            // the frame moves on.
            ticks = (byte) (ticks + speed);
            if (reverse) {
                if (ticks >= duration) {
                    ticks = (byte) (ticks - duration);
                    if (loopFlags[id]) {
                        // Adding totalFrames keeps the modulo non-negative: with 4 frames, index 0
                        // goes to 3.
                        index = (byte) ((index - 1 + totalFrames) % totalFrames);
                    } else if (index <= 0) {
                        setFlag(id);
                    } else {
                        index = (byte) (index - 1);
                    }
                }
            } else if (ticks >= duration) {//duration= 1フレームの再生時間
                ticks = (byte) (ticks - duration);
                if (loopFlags[id]) { //無限ループにするならtrue
                    // With 4 frames, index 3 wraps to 0.
                    index = (byte) ((index + 1) % totalFrames);
                } else if (index >= totalFrames - 1) {//最後のフレームに達したらループしない
                    // The index stays on the last frame; only the flag changes.
                    setFlag(id);
                } else { //最後のフレームじゃなかったら
                    index = (byte) (index + 1);//フレーム番号を加算
                }
            }

            stateIndex[id] = index;
            stateTicks[id] = ticks;
        }
    }

    /**
     * Transform 0 uses the simpler clipped draw, and other transforms go through drawFrame's
     * mirroring; either way the clip is left at the tile cell.
     */
    public static void drawTile(ImageCache cache, int number, int x, int y) {
        if (tileTransforms[number] == 0) {
            cache.drawImageClipped(tileImages[number], x, y, tileWidths[number], tileHeights[number], tileOffsetX[number], tileOffsetY[number]);
        } else {
            cache.drawFrame(tileImages[number], x, y, tileWidths[number], tileHeights[number], tileOffsetX[number], tileOffsetY[number], tileTransforms[number]);
        }

    }
}
