/*
 * Loads every image, sprite sheet and .pip template the game uses by name, drawing every frame
 * onto a scratch Graphics so that a bad file or index raises. It also checks minimum frame counts
 * for the .pip files. A second test builds a tiny .pip in memory and checks its frame size, box,
 * palette choice and that a tint does not carry into later draws. The emulator starts offline
 * once, before both tests.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every resource the code names loads from the jar, and the .pip format (ActorTemplate). */
public class ResourcesTest {

    @BeforeClass
    public static void emulator() throws Exception {
        GameRun.startOffline();                                      // images need a Display
    }

    @Test
    public void everyNamedResourceLoadsAndDraws() throws IOException {
        // A 64x64 scratch target; what is drawn is never checked, only that drawing does not
        // throw.
        Graphics g = Image.createImage(64, 64).getGraphics();
        for (String name : new String[] {"level", "mail", "message", "bag"}) {
            assertTrue(name, Image.createImage("/" + name + ".png").getWidth() > 0);
        }
        for (String name : new String[] {"door.p", "pen", "hw_map_ui", "pound", "!", "buff.p", "light", "die"}) {
            SpriteSheet sheet = MainCanvas.loadSprite(name);
            assertNotNull(name, sheet);
            assertTrue(name, sheet.frames.length > 0);
            for (int f = 0; f < sheet.frames.length; f++) sheet.drawFrame(g, f, 0, 0, 20);
        }
        // minimum frame counts: the indexes the callers use
        Object[][] pips = {{"loading", 1}, {"_male", 12}, {"_female", 12}, {"defaultNpc", 12}, {"defaultArmy", 12},
            {"defaultMonster", 12}, {"defaultItemNpc", 12}, {"staticon", 1}, {"money", 1}, {"num", 25},
            {"battleUI", 51}, {"res", 1}, {"da_male", 9}, {"da_female", 9}};
        for (Object[] pip : pips) {
            ActorTemplate t = new ActorTemplate((String) pip[0]);
            // Each template needs at least the listed number of frames, and every frame is then
            // drawn.
            assertTrue((String) pip[0], t.getFrameCount() >= (Integer) pip[1]);
            for (int f = 0; f < t.getFrameCount(); f++) t.drawPart(g, f, 0, 0, 36);
        }
        // These static fields are set during the offline start, so non-null means loading got past
        // the images.
        assertNotNull(MainCanvas.logoImage);                         // loadResources got past the images
        assertNotNull(MainCanvas.iconSprites);
    }

    /** Two palettes of two colours, one 2x1 block {0, 1}, one frame with box (1, 0, 1, 1). */
    static ActorTemplate pip() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // A palette count of 2, then each palette as "PLTE", a colour count and ARGB ints. Colour
        // 0 has zero alpha, and colour 1 is red in the first palette and blue in the second.
        o.writeByte(2);
        o.writeBytes("PLTE"); o.writeShort(2); o.writeInt(0); o.writeInt(0xffff0000);
        o.writeBytes("PLTE"); o.writeShort(2); o.writeInt(0); o.writeInt(0xff0000ff);
        o.writeShort(1);
        // One "DATA" block, 2 wide and 1 high, holding palette indices 0 and 1.
        o.writeBytes("DATA"); o.writeByte(0); o.writeShort(2); o.writeShort(1); o.write(new byte[] {0, 1});
        o.writeShort(1);
        o.writeShort(0); o.writeShort(1); o.writeShort(0); o.writeShort(1); o.writeShort(1);
        ActorTemplate t = new ActorTemplate();
        t.load(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        return t;
    }

    /** The two pixels frame 0 draws on white. */
    static int[] drawn(ActorTemplate t) {
        Image img = Image.createImage(2, 1);
        // Anchor 20 is MIDP's TOP | LEFT (16 + 4), drawn at the origin of a 2x1 image.
        t.drawPart(img.getGraphics(), 0, 0, 0, 20);
        int[] rgb = new int[2];
        img.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        return rgb;
    }

    @Test
    public void pipPaletteIsChosenBySetFlagsAndTintsWearOff() throws IOException {
        ActorTemplate t = pip();
        assertEquals(2, t.getFrameWidth(0));
        assertEquals(1, t.getFrameHeight(0));
        assertArrayEquals(new int[] {1, 0, 1, 1}, t.getFrameBox(0));
        // Index 0 leaves the white background, and index 1 paints palette 0's red.
        assertArrayEquals(new int[] {0xffffffff, 0xffff0000}, drawn(t));
        t.setPalette((byte) 1);
        assertArrayEquals(new int[] {0xffffffff, 0xff0000ff}, drawn(t));
        t.setPalette((byte) 2);                                        // no palette 2: palette 0
        assertArrayEquals(new int[] {0xffffffff, 0xffff0000}, drawn(t));
        // Player.drawAt tints the frame on some ticks only (a status flashing on the unit)
        t.getImage(0).rebuild(0x0000ff00);
        // After rebuilding image 0 with a green tint, drawPart still shows palette 0's red.
        assertArrayEquals(new int[] {0xffffffff, 0xffff0000}, drawn(t));
    }
}
