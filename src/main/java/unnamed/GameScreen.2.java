package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that also holds the shared map, camera and message state as statics. drawMessage and
 * clipMovement read these fields directly, so they must be set up before either runs.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private long frameTime;

    public static GameScreen instance;

    public static Screen currentScreen; // 当前页面

    public static Screen currentMessage;

    public static long frameMillis;

    public static long tick;

    public static PlayerData scene;

    public static Battle player;

    private static byte defaultTile;

    private static short mapCols;

    private static short mapHeight;

    public static short tileWidth;

    public static short tileHeight;

    public static short cameraX;

    public static short cameraY;

    public static short viewWidth;

    public static short viewHeight;

    public static boolean enabled;

    public static int counter = 0;

    private static byte[][] grid;

    private static int dotOffsetX;

    private static int dotOffsetY;

    private static byte[] packedData;

    /**
     * Selects how clipMovement reads grid. With 0, the bytes are packed and the grid is shifted by
     * dotOffsetX/dotOffsetY. Otherwise each byte is used whole with the last sprite sheet.
     */
    private static byte dirty = 0;

    private static short[][] spawnPoints = null;

    private static GameObject[] objects = null;

    private static int[][] buildingSlots = null;

    /**
     * Indexed by params[3] of type 12 messages, so that value must be 0..4.
     */
    private static int[] levelColors = new int[] {
            0xFF0000, 0xFF7200, 0xFFFF00, 0x00FF00, 0x808080
    };

    /**
     * Read in groups of four shorts: element 0 is the kind (1, 2 or 4) and element 1 is the id.
     * commandCount counts shorts, not groups.
     */
    private static short[] actionCodes = null;

    private static int commandCount = 0;

    private static SpriteSheet[] spriteSheets = null;
    public static SpriteSheet uiSprites;

    private static BitmapFont mainTileSet;

    /**
     * Draws one dialog for the message, chosen by type. Level 3 overrides the type and shows only
     * the wait box.
     */
    private static void drawMessage(Graphics g, ChatMessage msg) {
        int type = (msg).type;
        g.setFont(Screen.font);
        if ((msg).level == 3) {
            DialogBox.show(g, -1, -1, new String[] { "请稍候..." }, null, null, 0);
        } else if (type == 1) {
            BitmapFont font = (BitmapFont) ((msg).values[0]);
            Object[] v = (Object[]) ((msg).values[1]);
            // Shows at most params[2] rows, starting at params[0]. For example, 10 values with
            // start 8 and page 5 give 2 rows.
            int len = v.length - (msg).params[0] > (msg).params[2] ? (msg).params[2]
                    : v.length - (msg).params[0];
            Object[] v1 = new Object[len];
            System.arraycopy(v, (msg).params[0], v1, 0, len);
            DialogBox.show(g, -1, -1, v1, null, font, 4);
        } else if (type == 44) {
            int targetId = (msg).params[0];
            GameObject o = getObjectById(targetId);
            Quest[] qs = o.getQuests();
            String ans = "新任务：\n";
            String req = "现有任务：\n";
            boolean flag = false;
            boolean flag1 = false;
            Hashtable colorMap = null;
            for (int i1 = 0; i1 < qs.length; i1++) {
                String color = null;
                // The row at index params[1] is drawn red, overriding the quest type's color.
                // Colors travel in inline tags, so no color map is passed.
                if (i1 == (msg).params[1]) {
                    color = "<cff0000>";
                }
                if (qs[i1].type == 2) {
                    if (color == null) {
                        color = "<c009600>";
                    }
                    ans += "  " + color + "! " + qs[i1].title;
                    ans = ans + "</c>\n";
                    flag = true;
                }
                if (qs[i1].type == 3) {
                    if (color == null) {
                        color = "<c4C80CE>";
                    }
                    req = req + "  " + color + "? " + qs[i1].title;
                    req = req + "(完成)</c>\n";
                    flag1 = true;
                }
                if (qs[i1].type == 1) {
                    if (color == null) {
                        color = "<c888888>";
                    }
                    req = req + "  " + color + "? " + qs[i1].title;
                    req = req + "</c>\n";
                    flag1 = true;
                }
            }
            // Each section appears only if at least one quest fell into it.
            String str = (msg).names[0] + "\n" + (flag ? ans : "")
                    + (flag1 ? req : "");
            Vector v = wrapRichText(str, GameScreen.viewWidth - 20,
                    Screen.font);
            Object[] v2 = new Object[v.size()];
            v.copyInto(v2);
            DialogBox.show(g, -1, -1, v2, colorMap, (BitmapFont) ((msg).values[0]), 1);
        } else if (type == 2 || type == 3) {
            Object[] v = (msg).values;
            if (type == 3) {
                if (v.length > Screen.maxRows) {
                    Object[] rv = new Object[Math.min(v.length
                            - (msg).params[2], Screen.maxRows)];
                    System.arraycopy(v, (msg).params[2], rv, 0, rv.length);
                    v = rv;
                }
                DialogBox.show(g, -1, -1, v, null, null, 1);
            } else DialogBox.show(g, -1, -1, v, null, null, 4);
        } else if (type == 4) {
            // The rows are counted first, then filled. The header counts as one row. Codes 4..21,
            // 80 and 71 and all non-int[] values take a row, and both passes must agree or result
            // overflows.
            int numRows = 1;
            g.setFont(Screen.font);
            for (int i = 0; i < (msg).values.length; i++) {
                if ((msg).values[i] instanceof int[]) {
                    int[] d = (int[]) ((msg).values[i]);
                    if (d[0] >= 4 && d[0] <= 21) {
                        numRows++;
                    }
                    if (d[0] == 80 || d[0] == 71) {
                        numRows++;
                    }
                } else {
                    numRows++;
                }
            }
            Object[] result = new Object[numRows];
            Hashtable colorMap = new Hashtable();
            int k = 0;
            result[(k)++] = "获得:";
            for (int i = 0; i < (msg).values.length; i++) {
                if ((msg).values[i] instanceof int[]) {
                    int[] d = (int[]) ((msg).values[i]);
                    if (d[0] == 4) {
                        result[k++] = "恭喜你升级了！";
                        // Toggles every 5 ticks, so the line blinks.
                        if (GameScreen.tick / 5L % 2L != 0) {
                            colorMap.put(new Integer(k - 1), new Integer(
                                    0xff0000));
                        }
                        continue;
                    }
                    if (d[0] == 6) {
                        result[k++] = Battle.attributeNames[d[0] - 1]
                                + ":$ " + d[1];
                        continue;
                    }
                    if (d[0] == 15) {
                        result[k++] = "恭喜你主武艺["
                                + Screen.slotNames[player.equipIds[0]] + "]升级了！";
                        if (GameScreen.tick / 5L % 2L != 0) {
                            colorMap.put(new Integer(k - 1), new Integer(
                                    0x6FBBF9));
                        }
                        continue;
                    }
                    if (d[0] == 80) {
                        result[k++] = "主武艺[" + Screen.slotNames[player.equipIds[0]]
                                + "]经验：" + d[1];
                        continue;
                    }
                    if (d[0] == 71) {
                        result[k++] = "恢复值：" + d[1];
                        continue;
                    }
                    if (d[0] <= 21) {
                        if (!(d[0] == 17 || d[0] == 20)) {
                            result[k++] = Battle.attributeNames[d[0] - 1] + ":"
                                    + d[1];
                        } else {
                            result[k++] = Battle.attributeNames[d[0] - 1];
                        }
                        if ((d[0]) >= 9 && (d[0]) <= 16 || (d[0]) == 21) {
                            colorMap.put(new Integer(k - 1), new Integer(0xff));
                        }

                        if (d[0] == 17 || d[0] == 20) {
                            colorMap.put(new Integer(k - 1), new Integer(
                                    0xff0000));
                        }
                    }
                } else {
                    result[k] = (msg).values[i];
                    k++;
                }
            }
            // Nothing is shown unless at least one row follows the header.
            if ((k) > 1) {
                DialogBox.show(g, -1, 10, result, colorMap, null, 4);
            }
        } else if (type == 37) {
            Vector v = wrapRichText((msg).names[0], GameScreen.viewWidth - 20,
                    Screen.font);
            Object[] lines = new Object[v.size()];
            v.copyInto(lines);
            DialogBox.show(g, -1, -1, lines, null, null, 0);
        } else if (type == 6) {
            DialogBox.show(g, -1, -1, (msg).names, null, null, 3);
        } else if (type == 12) {
            int[] e = (msg).params;
            Hashtable colorMap = new Hashtable();
            for (int i1 = 0; i1 < (msg).names.length; i1++) {
                // Every line gets the same color.
                colorMap.put(new Integer(i1), new Integer(levelColors[e[3]]));
            }
            DialogBox.show(g, -1, -1, (msg).names, colorMap, null, (msg).params[3] == 0 ? 2 : 3);
        } else if (type == 14) {
            int mod = 0;
            if ((msg).params[1] == 1) {
                mod = 4;
            }
            DialogBox.show(g, -1, -1, (msg).names, null, null, mod);
        } else if (type == 13) {
            String s = "传送中";
            // From 0 to 4 dots, advancing every 5 ticks.
            for (int n = 0; n < GameScreen.tick / 5L % 5L; n++) {
                s += ".";
            }
            DialogBox.show(g, -1, -1, new String[] { s }, null, null, 0);
        } else if (type == 20 || type == 21 || type == 43) {
            if ((msg).values != null) {
                DialogBox.show(g, -1, -1, new String[] { (msg).values[0]
                        .toString() }, null, null, 4);
            }
        } else if (type == 31) {
            Quest q = findNpc((short) ((msg).params[0]), false);
            if (q.status == null) {
                // The quest is loaded on first use so detail is filled before it is read.
                q.load();
            }
            String str = q.detail + "\n\n" + "是否接受任务？";
            Vector v = wrapRichText(str, GameScreen.viewWidth, Screen.font);
            Object[] net = new Object[v.size()];
            v.copyInto(net);
            DialogBox.show(g, -1, -1, net, null, null, 3);
        } else if (type == 32) {
            String str = "按任意键继续";
            // From 0 to 3 dots, advancing every 6 ticks.
            for (int k = 0; k < GameScreen.tick / 6L % 4L; k++) {
                str += ".";
            }
            DialogBox.show(g, -1, -1, new String[] { str }, null, null, 4);
        } else if (type == 45) {
            int bx = player.posX - GameScreen.cameraX;
            int by = player.posY - GameScreen.cameraY + 5;
            BarRenderer.drawBar(g, bx, by, player.getWidth(),
                    3, ((msg).params[2]), ((msg).params[1]),
                    0xFF4444, 0xF9B4B4, 0xD31417);
            Screen.drawString(player.hp+"", g, bx+player.getWidth() + 5, by, 1, 20);
        } else if(type==22){
        	// Centered box two thirds of the view wide. With viewWidth 240, x is 120-80=40 and the
        	// width is 160. The box has one row more than names.
        	DialogBox.show(g, (msg).names,null, GameScreen.viewWidth / 2 - GameScreen.viewWidth / 3, 
        			GameScreen.viewHeight / 2 - (Screen.lineHeight + 4 + uiSprites
                                .getHeight(42)), (GameScreen.viewWidth << 1) / 3, Screen.lineHeight * 
                    ((msg).names.length + 1), true, false, "7.是", "9.否");
        } else if(type==23){
        	DialogBox.show(g, (msg).names,null, GameScreen.viewWidth / 2 - GameScreen.viewWidth / 3, 
        			GameScreen.viewHeight / 2 - (Screen.lineHeight + 4 + uiSprites
                                .getHeight(42)), (GameScreen.viewWidth << 1) / 3, Screen.lineHeight * 
                    ((msg).names.length + 1), true, false, "1.是", "2.否");
        }
    }

    public static void showMessage(String msg,byte r) {
        ChatMessage message = new ChatMessage(2, 3, 0);
        // A zero r falls back to 3, so params[0] becomes 3000. A byte r of at most 127 keeps
        // r*1000 well inside int.
        if(r==0)r=3;
        (message).params[0] = r*1000;
        (message).params[1] = 0;
        // Text is wrapped to a fixed 160 pixels, independent of viewWidth.
        Vector v = wrapRichText(msg, 160,
                Screen.font);
        Object[] net = new Object[v.size()];
        v.copyInto(net);
        (message).values = net;
        GameScreen.addAction(message);
    }

    /**
     * Returns how far the rectangle may move in direction dir, starting from dx. Inside the map,
     * overlapping tiles and objects reduce it to the gap reported by edgeOffset. Outside the map,
     * only the border on the side named by dir counts. The result is never negative.
     */
    public final int clipMovement(int x, int y, int w, int h,
            int dir, int dx, int ex, int ey) {
        int allowed = dx;
        if ((x >= 0 && y >= 0) && (x + w <= GameScreen.mapCols *
                GameScreen.tileWidth && y + h <= GameScreen.mapHeight
                * GameScreen.tileHeight)) {
            int ix = 0;
            int iy = 0;
            int iw = 0;
            int ih = 0;
            // Tile span of the rectangle, with the end column rounded up. For x=30, w=20 and
            // tileWidth 16, this gives c=1 and 50/16=3, plus 1 for the remainder, so c2=4. Tiles
            // that only touch the edge are dropped by rectsOverlap.
            short c = (short) ((short) x / GameScreen.tileWidth);
            short r = (short) ((short) y / GameScreen.tileHeight);
            short c2 = (short) ((short) (x + (w)) / GameScreen.tileWidth);
            c2 += ((x + w) % GameScreen.tileWidth == 0 ? 0 : 1);
            short r2 = (short) ((short) (y + (h)) / GameScreen.tileHeight);
            r2 += ((y + h) % GameScreen.tileHeight == 0 ? 0 : 1);
            // Clamp so a rectangle ending exactly at the map edge does not index past the last
            // column or row.
            if (c2 >= GameScreen.mapCols) {
                c2 = (short) (GameScreen.mapCols - 1);
            }
            if (r2 >= GameScreen.mapHeight) {
                r2 = (short) (GameScreen.mapHeight - 1);
            }

            // tiles covered by the moving rectangle
            for (short r3 = r; r3 <= r2; r3++) {
                for (short c3 = c; c3 <= c2; c3++) {
                    ix = c3 * GameScreen.tileWidth;
                    iy = r3 * GameScreen.tileHeight;
                    iw = GameScreen.tileWidth;
                    ih = GameScreen.tileHeight;
                    if (rectsOverlap(ix, iy, iw, ih, x, y, w, h)) {
                        if (dirty == 0) {
                            int tx = c3 - dotOffsetX;
                            int ty = r3 - dotOffsetY;
                            int sIdx, tIdx, pIdx;
                            // Each grid byte packs three fields. Bits 7-6 and bits 5-4 are each
                            // 0..3 and become indexes 1..4 into packedData. The low nibble minus
                            // one gives pIdx. For example, 0x6A gives sIdx 1+1=2, tIdx 2+1=3 and
                            // pIdx 10-1=9.
                            sIdx = (grid[ty][(tx)] & 0xFF) >> 6;
                            tIdx = (grid[ty][(tx)] & 0xFF) >> 4 & 0x03;
                            pIdx = (grid[ty][(tx)] & 0x0F) - 1;
                            sIdx += 1;
                            tIdx += 1;
                            // pIdx is -1 only when the low nibble is 0. In that case the tile is
                            // tested as defaultTile with 0, and packedData is not read.
                            if (pIdx >= 0) {
                                sIdx = packedData[sIdx];
                                tIdx = packedData[tIdx];
                            }
                            boolean flag = false;
                            if (pIdx < 0) {
                                if (!isBlocked(defaultTile, 0)) {
                                    flag = true;
                                }
                            } else {
                                if (tIdx != sIdx) {
                                    if (!isBlocked((byte) tIdx, (byte) pIdx)) {
                                        flag = true;
                                    }
                                } else {
                                    if (!isBlocked((byte) sIdx, (byte) pIdx)) {
                                        flag = true;
                                    }
                                }
                            }
                            // Clipping applies here only when isBlocked returned false.
                            if (flag) {
                                allowed = edgeOffset(tx * GameScreen.tileWidth,
                                        ty * GameScreen.tileHeight,
                                        GameScreen.tileWidth, GameScreen.tileHeight,
                                        ex, ey, w, GameScreen.tileHeight, dir);
                            }
                        } else {
                            // When dirty is nonzero, the grid is indexed by raw tile coordinates
                            // with no dot offset. Its byte is tested against the last sprite
                            // sheet.
                            if (!isBlocked((byte) (spriteSheets.length - 1),
                                    grid[r3][c3] & 0xFF)) {
                                allowed = edgeOffset(ix, iy, iw, ih, ex, ey, w, h, dir);
                            }
                        }
                    }
                }
            }

            // objects placed on the map
            SpriteSheet spriteSheet = loadSpriteCached("npc.p");
            for (int i16 = 0; i16 < GameScreen.commandCount; i16 += 4) {
                int originDx = allowed;
                boolean flag = false;
                int objId = GameScreen.actionCodes[i16 + 1];
                switch (GameScreen.actionCodes[i16]) {
                    case 1: {
                        // spawnPoints rows hold column, row and sprite slot. A null slot gives a
                        // zero-size box.
                        short objY = spawnPoints[(objId)][2];
                        if (spriteSheet.slots[(objY)] != null) {
                            ix = spawnPoints[objId][0]
                                    * GameScreen.tileWidth
                                    + spriteSheet.slots[objY][0];
                            // The sprite is bottom-aligned to the bottom of its tile row, then
                            // shifted by the slot's offset.
                            iy = (spawnPoints[objId][1] + 1)
                                    * GameScreen.tileHeight
                                    - spriteSheet.getHeight(objY)
                                    + spriteSheet.slots[objY][1];
                            iw = spriteSheet.slots[objY][2];
                            ih = spriteSheet.slots[objY][3];
                        } else {
                            ih = iw = iy = ix = 0;
                        }
                        if (rectsOverlap(ix, iy, iw, ih, x, y, w, h)) {
                            flag = true;
                        }
                        break;
                    }
                    case 2: {
                        GameObject o = objects[objId];
                        // Objects of kind 11 never limit movement.
                        if (o.kind == 11) {
                            flag = false;
                            break;
                        }
                        int[] vs = o.getBounds();
                        ix = vs[0];
                        iy = vs[1];
                        iw = vs[2];
                        ih = vs[3];
                        if (rectsOverlap(ix, iy, iw, ih, x, y, w, h)) {
                            flag = true;
                        }
                        break;
                    }
                    case 4: {
                        int[] d = buildingSlots[objId];
                        // The glyph index alternates every 5 ticks. This keeps the hit box on the
                        // building frame currently drawn.
                        ix = d[1] * GameScreen.tileWidth
                                + mainTileSet.getGlyph(getTypeModifier(d[4])
                                        + (int) (GameScreen.tick / 5 % 2))[0];
                        iy = (d[2] + 1)
                                * GameScreen.tileHeight
                                - mainTileSet.getGlyphHeight(getTypeModifier(d[4])
                                        + (int) (GameScreen.tick / 5 % 2))
                                + mainTileSet
                                        .getGlyph(getTypeModifier(d[4])
                                                + (int) (GameScreen.tick / 5 % 2))[1];
                        iw = mainTileSet.getGlyph(getTypeModifier(d[4])
                                + (int) (GameScreen.tick / 5 % 2))[2];
                        ih = mainTileSet.getGlyph(getTypeModifier(d[4])
                                + (int) (GameScreen.tick / 5 % 2))[2];
                        if (rectsOverlap(ix, iy, iw, ih, x, y, w, h)) {
                            flag = true;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (flag) {
                    allowed = edgeOffset(ix, iy, iw, ih, ex, ey, w, h, dir);
                }
                // originDx is taken before each object, so the smallest gap across all objects
                // survives.
                allowed = Math.min(allowed, originDx);
            }
            return allowed;
        }
        // When the rectangle sticks out on a side other than dir, result stays 0 and no movement
        // is allowed.
        int result = 0;
        switch (dir) {
            case 0:
                if (y < 0) {
                    result = ey - (dx + y);
                }
                break;
            case 1:
                if (y + h > GameScreen.mapHeight * GameScreen.tileHeight) {
                    result = ey + (dx - y);
                }
                break;
            case 2:
                if (x < 0) {
                    result = ex - (dx + x);
                }
                break;
            case 3:
                if (x + w > GameScreen.mapCols * GameScreen.tileWidth) {
                    result = ex + (dx - x);
                }
                break;
            default:
                break;
        }
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    /**
     * Gap between the moving rectangle and the obstacle's facing edge for edge 0..3. For edge 0
     * with ey=40, ty=16 and th=16, the gap is 8. Overlap gives a negative gap, which is clamped to
     * 0.
     */
    private static int edgeOffset(int tx, int ty, int tw, int th,
            int ex, int ey, int ew, int eh, int edge) {
        int result = 0;
        switch (edge) {
            case 0:
                result = ey - (ty + th);
                break;
            case 1:
                result = ty - (ey + eh);
                break;
            case 2:
                result = ex - (tx + tw);
                break;
            case 3:
                result = tx - (ex + ew);
                break;
            default:
                break;
        }
        if (result < 0) {
            result = 0;
        }
        return result;
    }
}
