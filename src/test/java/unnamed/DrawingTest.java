package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The drawing rules the screens rest on, on the phone's own Graphics. */
public class DrawingTest {

    @BeforeClass
    public static void phone() throws Exception {
        GameRun.startOffline();
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** A sprite partly off the canvas draws its visible part; transparent palette entries show what is under. */
    @Test
    public void paletteSpriteDrawsClippedWithTransparency() {
        Palette palette = new Palette();
        palette.colors = new int[] {0x00000000, 0xffff0000};
        DataBlock block = new DataBlock();
        block.width = 4;
        block.height = 4;
        block.data = new byte[] {1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 1};
        Image image = Image.createImage(10, 10);
        Graphics g = image.getGraphics();
        g.setColor(0x0000ff);
        g.fillRect(0, 0, 10, 10);
        new PaletteImage(palette, block).draw(g, -1, -1, 20);
        assertEquals(0x0000ff, pixel(image, 0, 0));                              // transparent entry
        assertEquals(0xff0000, pixel(image, 2, 0));
        assertEquals(0xff0000, pixel(image, 0, 2));
        assertEquals(0x0000ff, pixel(image, 3, 3));                              // outside the sprite

        Display2.drawBox(g, 0x80ffffff, -2, 5, 4, 2);                            // translucent, off the left edge
        int half = pixel(image, 0, 5);
        assertTrue(Integer.toHexString(half), half != 0x0000ff && half != 0xffffff);
    }

    /** Item details: the plain name row, then the wrapped rich lines below it (not over it). */
    @Test
    public void textBoxStacksPlainRowsAndRichLines() {
        Vector rich = MainCanvas.wrapRichText("恢复<cff0000>50</c>点生命\n可以叠放", 200, Display2.font);
        Object[] lines = new Object[rich.size() + 2];
        lines[0] = "金创药";
        for (int i = 0; i < rich.size(); i++) lines[i + 1] = rich.elementAt(i);
        lines[lines.length - 1] = "售价20";
        Graphics g = Image.createImage(240, 320).getGraphics();
        int[] box = DialogBox.show(g, -1, -1, lines, null, null, 0);
        assertEquals(4 * Display2.lineHeight + 12, box[3]);                       // name, 2 text rows, price
    }
}
