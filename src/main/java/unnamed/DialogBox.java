package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Dialog and text drawing helpers shared by the screens, the hub and the battle panel. An instance
 * is the shared popup of Display2 (overlay type 3): its text box is shown until the player
 * confirms it.
 */
public final class DialogBox {

    // popup kind; 99 marks a popup that is never raised to phase 2
    public byte kind;
    public boolean shown;
    // 0 new, 1 drawn once, 2 seen
    public byte phase;
    public Object[] lines;

    public DialogBox(byte kind, Object[] lines) {
        this.kind = kind;
        this.lines = lines;
    }

    /**
     * Draws the popup's lines, moved by dx/dy from the centred position. framed adds the confirm
     * pointer; markShown marks the popup as seen.
     */
    public final void draw(Graphics g, int dx, int dy, boolean framed, boolean markShown) {
        g.translate(dx, dy);
        show(g, -1, -1, lines, null, null, framed ? 4 : 0);
        g.translate(-dx, -dy);
        if (markShown) {
            shown = true;
            if (phase == 0) {
                phase = 1;
            }
        }
    }

    /**
     * Runs once a frame while this is the shared popup: once it has been seen, a key closes it
     * and the screen under it gets its keys back.
     */
    public final void refresh() {
        if (phase < 2 || !MainCanvas.hasKeyDown()) {
            return;
        }
        for (int i = 0; i <= 22; i++) {
            MainCanvas.consumeKey(i, true);
        }
        if (MainCanvas.currentScreen != null && MainCanvas.currentScreen.overlayType == 3) {
            MainCanvas.currentScreen.overlayType = 0;
        }
        Display2.dialog = null;
        Display2.activeDialog = null;
        Display2.popup = null;
        Display2.repaintNeeded = true;
    }

    /**
     * Level, then the main hand's weapon type for weapons: attribute 127 must equal the mode
     * (the player's main art) when both are set. Items other than equipment always pass.
     */
    public static boolean canEquip(int mode, int level, Item item) {
        if (item == null || item.type != 3) {
            return true;
        }
        if (item.requiredLevel > level) {
            return false;
        }
        if (item.slot == 7) {
            short weapon = item.getAttribute((byte) 127);
            return weapon == 0 || mode <= 0 || weapon == mode;
        }
        return true;
    }

    /**
     * Text box at x/y (-1 centres it). Lines are Strings or rich entries from wrapRichText
     * ({line, colour, text, x offset}). colors maps a row to an RGB colour; portrait, when given,
     * is drawn at the left. Style 0 is a plain box, 1 adds the "more" arrow, 2 and 3 add the
     * 是/否 soft-key row, 4 adds the confirm pointer. Returns {x, y, w, h}.
     */
    public static int[] show(Graphics g, int x, int y, Object[] lines, Hashtable colors, ActorTemplate portrait, int style) {
        Font font = Display2.font;
        int[] rowOf = rowsOf(lines);
        int rows = rowOf[lines.length];
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] instanceof Object[]) {
                Object[] entry = (Object[]) lines[i];
                width = Math.max(width, ((Integer) entry[3]).intValue() + font.stringWidth((String) entry[2]));
            } else if (lines[i] != null) {
                width = Math.max(width, font.stringWidth(lines[i].toString()));
            }
        }
        int left = portrait != null ? portrait.getFrameWidth(0) + 4 : 0;
        int w = Math.min(width + left + 16, MainCanvas.viewWidth - 8);
        int h = rows * Display2.lineHeight + 12 + (style == 2 || style == 3 ? Display2.lineHeight : 0);
        if (x == -1) {
            x = (MainCanvas.viewWidth - w) / 2;
        }
        if (y == -1) {
            y = (MainCanvas.viewHeight - h) / 2;
        }
        g.setClip(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
        Display2.drawBox(g, x, y, w, h, true, (byte) 1);
        if (portrait != null) {
            portrait.drawPart(g, 0, x + 4, y + h / 2, 6);
        }
        g.setFont(font);
        int textX = x + 8 + left;
        int textY = y + 6;
        for (int i = 0; i < lines.length; i++) {
            int color = 0xffffff;
            if (colors != null && colors.get(new Integer(i)) != null) {
                color = ((Integer) colors.get(new Integer(i))).intValue();
            }
            if (lines[i] instanceof Object[]) {
                MainCanvas.drawRichLine(g, (Object[]) lines[i], font, textX, textY, rowOf[i], color, 20);
            } else if (lines[i] != null) {
                g.setColor(color);
                g.drawString(lines[i].toString(), textX, textY + rowOf[i] * Display2.lineHeight, 20);
            }
        }
        g.setColor(0xffffff);
        if (style == 1 && MainCanvas.tick / 3L % 2L == 0) {
            g.drawString("▼", x + w / 2, y + h - 2, 33);
        } else if (style == 2 || style == 3) {
            g.drawString(TextLabels.labels[2], x + 8, y + h - 4, 36);
            g.drawString(TextLabels.labels[3], x + w - 8, y + h - 4, 40);
        } else if (style == 4) {
            drawPointer(g, x + w - 12, y + h - 8, 20);
        }
        return new int[] {x, y, w, h};
    }

    /**
     * The row of each line, and the row count last: a plain line takes the next row, and a run of
     * rich entries keeps their line numbers from the row where the run starts.
     */
    private static int[] rowsOf(Object[] lines) {
        int[] rows = new int[lines.length + 1];
        int next = 0;
        int start = 0;
        int base = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] instanceof Object[]) {
                int line = ((Integer) ((Object[]) lines[i])[0]).intValue();
                if (base == -1) {
                    base = line;
                    start = next;
                }
                rows[i] = start + line - base;
                next = Math.max(next, rows[i] + 1);
            } else if (lines[i] != null) {
                rows[i] = next++;
                base = -1;
            }
        }
        rows[lines.length] = next;
        return rows;
    }

    /**
     * Question box at a fixed place: the lines, then the two answers (for example "7.是" and
     * "9.否") in the last row.
     */
    public static void show(Graphics g, String[] lines, Hashtable colors, int x, int y, int w, int h, boolean framed, boolean centred,
            String yes, String no) {
        g.setClip(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
        drawBox(g, x, y, w, h + 8, framed);
        g.setFont(Display2.font);
        for (int i = 0; i < lines.length; i++) {
            int color = 0xffffff;
            if (colors != null && colors.get(new Integer(i)) != null) {
                color = ((Integer) colors.get(new Integer(i))).intValue();
            }
            g.setColor(color);
            if (centred) {
                g.drawString(lines[i], x + w / 2, y + 4 + i * Display2.lineHeight, 17);
            } else {
                g.drawString(lines[i], x + 6, y + 4 + i * Display2.lineHeight, 20);
            }
        }
        g.setColor(0xffff00);
        g.drawString(yes, x + 8, y + h + 4, 36);
        g.drawString(no, x + w - 8, y + h + 4, 40);
    }

    private static void drawBox(Graphics g, int x, int y, int w, int h, boolean framed) {
        Display2.drawBox(g, x, y, w, h, framed, (byte) 1);
    }

    /** A framed table of rows, with x/y -1 centring it; colors maps a row to an RGB colour. */
    public static void drawTable(Graphics g, int x, int y, Object[] rows, Hashtable colors, String title, int selected) {
        show(g, x, y, rows, colors, null, 0);
    }

    /** Digits with a dark outline, so they read on any background. */
    public static void drawDigits(String text, Graphics g, int x, int y, int anchor) {
        g.setFont(Display2.font);
        g.setColor(0);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }

    /** A caption cut to maxWidth, centred in its bar when centred is set. */
    public static void drawCaption(Graphics g, String caption, int x, int y, int maxWidth, int height, boolean centred, boolean shadow) {
        String text = truncate(caption, maxWidth);
        int textX = centred ? x + Math.min(maxWidth, Display2.font.stringWidth(caption)) / 2 : x;
        int anchor = centred ? 17 : 20;
        g.setFont(Display2.font);
        if (shadow) {
            g.setColor(0x404040);
            g.drawString(text, textX + 1, y + 1 + (height - Display2.fontHeight) / 2, anchor);
        }
        g.setColor(0);
        g.drawString(text, textX, y + (height - Display2.fontHeight) / 2, anchor);
    }

    /** The selection pointer, a small right-pointing triangle that bobs every few frames. */
    public static void drawPointer(Graphics g, int x, int y, int anchor) {
        int dx = (int) (MainCanvas.tick / 3L % 2L);
        g.setColor(0xffff00);
        g.fillTriangle(x + dx, y, x + dx, y + 8, x + dx + 5, y + 4);
    }

    /** Plain text in one colour (render mode 2 of the hub's text drawing). */
    public static void drawText(Graphics g, String str, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Full-screen panel of the attribute and status pages (screen type 9), page by page: the name
     * row at the top, the others in two columns under the hub's page hint.
     */
    public static void drawAttributePages(Graphics g) {
        int w = MainCanvas.viewWidth;
        int h = MainCanvas.viewHeight;
        Display2.drawPage(g, (Display2.page == 1 ? "人物属性" : "人物状态") + " " + Display2.page + "/" + Display2.pageCount);
        Player p = MainCanvas.player;
        String[] rows;
        if (Display2.page == 1) {
            rows = new String[] {
                p.displayName + "  " + p.level + "级", "力量: " + p.attrValues[1], "耐力: " + p.attrValues[2],
                "敏捷: " + p.attrValues[3], "智力: " + p.attrValues[4], "精神: " + p.attrValues[5]
            };
        } else {
            rows = new String[] {
                p.displayName + "  " + p.level + "级",
                "HP: " + p.getStat(23) + "/" + p.getStat(13), "MP: " + p.getStat(24) + "/" + p.getStat(14),
                "钱: $" + p.money, "荣誉: " + p.points,
                "帮派: " + (p.guildName.length() == 0 ? Player.guildRankNames[0] : p.guildName + "(" + Player.guildRankNames[p.guildRank] + ")")
            };
        }
        g.setColor(0xffffff);
        g.drawString(rows[0], 10, Display2.fontHeight * 3, 20);
        int top = h / 3 + 15 + Display2.lineHeight + 4;
        for (int i = 1; i < rows.length; i++) {
            g.drawString(rows[i], i <= 3 ? 10 : w / 2 - 4, top + (i - 1) % 3 * Display2.lineHeight, 20);
        }
    }

    /** The vertical rule between the two columns of the attribute page. */
    public static void drawSeparator(Graphics g, int x, int y) {
        g.setColor(0x6a6f86);
        g.drawLine(x, y, x, MainCanvas.viewHeight - Display2.lineHeight - 8);
    }

    /** The soft-key bar: page turning on the left, back on the right. */
    public static void drawFooter(Graphics g) {
        int y = MainCanvas.viewHeight - 4;
        g.setColor(0xffffff);
        g.drawString("#翻页", 6, y, 36);
        g.drawString(TextLabels.labels[1], MainCanvas.viewWidth - 6, y, 40);
    }

    /** The index before this one, wrapping to the last of count. */
    public static int previousIndex(int index, int count) {
        return index - 1 < 0 ? count - 1 : index - 1;
    }

    /** Cuts text to the width, ending it with ".." when it was cut. */
    public static String truncate(String text, int width) {
        Font font = Display2.font;
        if (font.stringWidth(text) <= width) {
            return text;
        }
        int end = text.length();
        while (end > 0 && font.stringWidth(text.substring(0, end) + "..") > width) {
            end--;
        }
        return text.substring(0, end) + "..";
    }
}
