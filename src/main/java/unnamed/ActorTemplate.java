package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A ".pip" palette sprite template: palettes ("PLTE"), palette-indexed blocks ("DATA") and a frame
 * table that names each frame's block and its box. The byte layout:
 * u8 nPalettes, nPalettes x ("PLTE", u16 n, n x int ARGB); u16 nBlocks, nBlocks x ("DATA", byte
 * kind, short width, short height, width*height index bytes); u16 nFrames, nFrames x (u16 block,
 * short boxX, short boxY, short boxW, short boxH).
 */
public final class ActorTemplate {
    private Palette[] palettes;
    private PaletteImage[] images;
    private short[] frameBlocks;
    private int[][] boxes;
    private int palette;
    /** Pixels each block was last built with; a tint (PaletteImage.rebuild(mask)) replaces them. */
    private int[][] built;

    public ActorTemplate() {
    }

    /** Loads "/name.pip" from the jar. */
    public ActorTemplate(String name) {
        try {
            load(new DataInputStream(getClass().getResourceAsStream("/" + name + ".pip")));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void load(DataInputStream in) throws IOException {
        palettes = new Palette[in.readUnsignedByte()];
        for (int i = 0; i < palettes.length; i++) {
            in.readInt(); // "PLTE"
            Palette p = palettes[i] = new Palette();
            p.colors = new int[in.readUnsignedShort()];
            for (int c = 0; c < p.colors.length; c++) {
                p.colors[c] = in.readInt();
            }
        }
        images = new PaletteImage[in.readUnsignedShort()];
        built = new int[images.length][];
        for (int i = 0; i < images.length; i++) {
            in.readInt(); // "DATA"
            DataBlock block = new DataBlock();
            block.kind = in.readByte();
            block.width = in.readShort();
            block.height = in.readShort();
            in.readFully(block.data = new byte[block.width * block.height]);
            images[i] = new PaletteImage(palettes[0], block);
        }
        int n = in.readUnsignedShort();
        frameBlocks = new short[n];
        boxes = new int[n][4];
        for (int i = 0; i < n; i++) {
            frameBlocks[i] = (short) in.readUnsignedShort();
            for (int k = 0; k < 4; k++) {
                boxes[i][k] = in.readShort();
            }
        }
    }

    /** Picks the palette variant used by getImage and drawPart (palette 0 when out of range). */
    public final void setPalette(byte index) {
        palette = (index & 0xFF) < palettes.length ? index & 0xFF : 0;
    }

    /** The frame's image, rebuilt in the current palette when that changed or a tint was applied. */
    public final PaletteImage getImage(int frame) {
        int block = frameBlocks[frame];
        PaletteImage image = images[block];
        if (image.palette != palettes[palette] || image.pixels != built[block]) {
            image.palette = palettes[palette];
            image.rebuild(image.palette);
            built[block] = image.pixels;
        }
        return image;
    }

    public final void drawPart(Graphics g, int frame, int x, int y, int anchor) {
        getImage(frame).draw(g, x, y, anchor);
    }

    public final int getFrameCount() {
        return frameBlocks.length;
    }

    public final int getFrameWidth(int frame) {
        return images[frameBlocks[frame]].getWidth();
    }

    public final int getFrameHeight(int frame) {
        return images[frameBlocks[frame]].getHeight();
    }

    /** The frame's box {x, y, w, h}, relative to its top-left corner. */
    public final int[] getFrameBox(int frame) {
        return boxes[frame];
    }
}
