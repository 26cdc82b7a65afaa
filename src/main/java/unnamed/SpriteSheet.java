/*
 * Reads a sprite sheet's frame table from a stream and draws frames as regions of the paired
 * image. Layouts 1 and 3 use fixed-size cells picked by index from a grid, while layout 2 stores a
 * rectangle per frame, so data holds one byte or four bytes per frame and each getter branches on
 * layout. frames holds per-frame transform bytes: their low three bits go to drawRegion, and for
 * layouts 1 and 3 bits 3 to 6 pick a palette colour. Layout 3 also records parent-child links
 * between frames.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private Image sheet;
    private byte[] data;
    public byte[] frames;
    /**
     * Four signed values per layout 2 frame, or null where the stream's flag was not 1.
     */
    public short[][] slots;
    public byte cellWidth;
    public byte cellHeight;
    public byte layout;
    /**
     * For layout 3, each frame's child frame indices, or null when it has none.
     */
    public byte[][] links;
    private int[] frameColors;
    /**
     * Palette indexed by bits 3 to 6 of a transform byte.
     */
    public static int[] colors;

    static {
        colors = new int[]{0, 8421504, 12632256, 16777215, 16711680, 16776960, 65280, 65535, 7322617, 16711935,
                16777088, 65408, 8454143, 8421631, 16711808, 16744512};
    }

    // number of frames held in the sheet
    private int frameCount() {
        if (layout != 1 && layout != 3) {
            // Layouts other than 1 and 3 keep four bytes per frame.
            return data.length / 4;
        }
        return data.length;
    }

    public final int getHeight(int frame) {
        if (layout != 1 && layout != 3) {
            // Bytes are x, y, width and height, read unsigned, so frame 2's height is data[11].
            return data[(frame << 2) + 3] & 0xff;
        }
        return cellHeight;
    }

    public final int getWidth(int frame) {
        if (layout != 1 && layout != 3) {
            return data[(frame << 2) + 2] & 0xff;
        }
        return cellWidth;
    }

    public final int getFrameColor(int frame) {
        // Frames out of range give 0, and so does a sheet that keeps no colours (layout 2).
        if (frameColors != null && frame >= 0 && frame <= frameColors.length - 1) {
            if (layout == 2) {
                return 0;
            }
            return frameColors[frame];
        }
        return 0;
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y, int anchor) {
        // A frame index past the end draws the last frame instead.
        if (frame >= frameCount()) {
            frame = frameCount() - 1;
        }
        int width = 0;
        int height = 0;
        int srcX = 0;
        int srcY = 0;
        // Layouts outside 1 to 3 leave the source region empty.
        if (layout != 1 && layout != 3) {
            if (layout == 2) {
                srcX = data[frame << 2] & 0xff;
                srcY = data[(frame << 2) + 1] & 0xff;
                width = data[(frame << 2) + 2] & 0xff;
                height = data[(frame << 2) + 3] & 0xff;
            }
        } else {
            width = cellWidth;
            height = cellHeight;
            // Cells run left to right, then down: a 64-wide image with 16-wide cells has 4
            // columns, so cell 6 is at srcX 32 and srcY one cell height.
            int columns = sheet.getWidth() / cellWidth;
            int cell;
            srcY = (cell = data[frame] & 0xff) / columns * cellHeight;
            srcX = cell % columns * cellWidth;
        }
        graphics.drawRegion(sheet, srcX, srcY, width, height, frames[frame] & 7, x, y, anchor);
    }

    public static SpriteSheet read(Image image, DataInputStream stream, boolean flag) throws IOException {
        SpriteSheet result = new SpriteSheet();
        byte layout = stream.readByte();
        // count is read unsigned, so a sheet holds up to 255 frames.
        int count = stream.readByte() & 0xff;
        byte[] transforms = null;
        int[] colours = null;
        byte[] cells = new byte[count];
        result.layout = layout;
        if (layout == 1) {
            transforms = new byte[count];
            colours = new int[count];
            // Layout 1 stores the cell size once, then a cell index and a transform byte per
            // frame.
            byte width = stream.readByte();
            byte height = stream.readByte();
            for (int i = 0; i < count; i++) {
                cells[i] = stream.readByte();
                transforms[i] = stream.readByte();
                // The mask after the shift keeps the palette index in 0 to 15 even when the
                // transform byte is negative.
                colours[i] = colors[transforms[i] >> 3 & 0xf];
            }
            result.frames = transforms;
            result.sheet = image;
            result.data = cells;
            result.cellWidth = width;
            result.cellHeight = height;
        } else if (layout == 2) {
            byte[] rects = new byte[count << 2];
            byte[] frameTransforms = new byte[count];
            short[][] frameSlots = new short[count][4];
            for (int i = 0; i < count; i++) {
                rects[i << 2] = stream.readByte();
                rects[(i << 2) + 1] = stream.readByte();
                rects[(i << 2) + 2] = stream.readByte();
                rects[(i << 2) + 3] = stream.readByte();
                frameTransforms[i] = stream.readByte();
                // A following flag of 1 means four slot bytes follow, each sign-extended into the
                // short array.
                if (stream.readByte() == 1) {
                    for (int j = 0; j < 4; j++) {
                        frameSlots[i][j] = stream.readByte();
                    }
                } else {
                    frameSlots[i] = null;
                }
            }
            result.sheet = image;
            transforms = frameTransforms;
            result.data = rects;
            result.slots = frameSlots;
        } else if (layout == 3) {
            transforms = new byte[count];
            colours = new int[count];
            byte[] parents = new byte[count];
            byte[][] children = new byte[count][];
            byte width = stream.readByte();
            byte height = stream.readByte();
            for (int i = 0; i < count; i++) {
                cells[i] = stream.readByte();
                short packed = stream.readShort();
                // The high byte of the packed short is the transform and the low byte is the
                // parent index.
                transforms[i] = (byte) (packed >> 8);
                colours[i] = colors[transforms[i] >> 3 & 0xf];
                parents[i] = (byte) packed;
            }
            // collect for each frame the later frames that name it as parent
            for (int i = 0; i < count; i++) {
                int childCount = 0;
                // The scan starts at i, so a frame naming itself as parent is listed as its own
                // child, and earlier frames are never collected.
                for (int j = i; j < count; j++) {
                    if (parents[j] == i) {
                        childCount++;
                    }
                }
                if (childCount > 0) {
                    children[i] = new byte[childCount];
                    int next = 0;
                    for (int j = i; j < count; j++) {
                        if (parents[j] == i) {
                            children[i][next++] = (byte) j;
                        }
                    }
                } else {
                    children[i] = null;
                }
            }
            result.sheet = image;
            result.data = cells;
            result.cellWidth = width;
            result.cellHeight = height;
            result.links = children;
        }
        // For any other layout, frames, frameColors and data stay null.
        result.frames = transforms;
        result.frameColors = colours;
        return result;
    }
}
