/*
 * Models one inventory entry whose byte type picks its behaviour: basic items (types 0 and 2),
 * named items (1), equipment (3), money (99) and the empty placeholder (-1). Basic items with ids
 * above 14 get their description from the server through MainCanvas.sendPacket, and the waiting
 * Item is parked in pendingItems under the packet's sequence number; lower ids take restore values
 * from statsCache. measureSize and drawInfo work as a pair: measureSize's width and height place
 * the box, and its row count sizes the table that drawInfo (through fillEquipmentInfo for
 * equipment) fills before DialogBox.drawTable paints it. serialize and deserialize turn items into
 * tagged byte records, and useItem applies a basic item's effects to MainCanvas.player.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

///物品类
public final class Item {

    /**
     * equals, serialize, measureSize and drawInfo each switch on this value, and any other value
     * falls to their default branches.
     */
    public byte type;//0、2:基本物品, 1:命名物品, 3:装备, -1:无, 99:金钱
    /**
     * Key for equals, serialize and server requests; for basic items, ids up to 14 select a
     * statsCache entry, and higher ids need a description fetched online.
     */
    public int itemId;
    public String name;
    public int amount;//钱数,售价
    /**
     * useItem treats it as remaining uses for type 0 and removes the item when it reaches zero;
     * serialize writes it as a single byte, so values outside -128..127 wrap.
     */
    public short bonus;//数量,等级
    public boolean enabled;
    public short requiredLevel;
    /**
     * Index into rarityColors, so it must be 0 to 5.
     */
    public short rarity;
    /**
     * Indexes slotNames and MainCanvas.player.equipment; 7 selects the weapon layout in
     * fillEquipmentInfo.
     */
    public byte slot;//装备槽
    /**
     * A maxDurability of 0 or less hides the durability row in both measureSize and
     * fillEquipmentInfo.
     */
    public short maxDurability, durability;
    public boolean bound;
    public String info;//非基本物品的描述需在线读取
    public int tag = 0;
    public boolean loaded = false;
    /**
     * Compared with the quality of the piece equipped in the same slot to tell whether this is the
     * worn item, and, together with itemId, used by equals and serialize to identify equipment.
     */
    public int quality;
    public Item(byte type) {
        this.type = type;
    }

    public final String getSummary() {
        // Only the basic types produce a summary; every other type returns an empty string.
        if (type == 0 || type == 2) {
            if (itemId > 14) {//不是基本物品
                // The first call sends request 101 with (3, itemId, 2) and registers this item
                // under the returned sequence number, so the reply handler can find it and fill
                // info.
                if (!infoRequested) {//没有预先向服务器提出读取要求
                    int seq;
                    // A -1 sequence means the send failed: infoRequested stays false, so the next
                    // call tries again, and info is returned unchanged.
                    if ((seq = MainCanvas.sendPacket((short) 101,
                                        new Object[]{new Byte((byte) 3),
                                                new Integer(itemId),
                                                new Byte((byte) 2)}, false, 0L))
                            != -1) {
                        // Callers see this placeholder until the reply arrives.
                        info = "正在读取物品信息...";
                        pendingItems.put(new Integer(seq), this);//挂起
                        infoRequested = true;
                    }
                }
                return info;
            }
            // Ids 0 to 14 read their restore values from statsCache, keyed by the id boxed as a
            // Byte, and keep the result in stats for later calls.
            if (stats == null) {
                stats = (ItemStats) statsCache.get(new Byte((byte) itemId));
            }
            // Only nonzero values are appended, so an item restoring 30 hp and no mp yields the
            // prefix followed by " hp 30 点".
            String summary = "恢复 ";
            if (stats.hpRestore != 0) {
                summary += " hp " + stats.hpRestore + " 点";
            }
            if (stats.mpRestore != 0) {
                summary += " mp " + stats.mpRestore + " 点";
            }
            return summary;
        } else {
            return "";
        }
    }

    ///返回物品名称
    public final String getDisplayName(boolean displayBonus, int width) {
        String buffer;
        // A basic item takes its label from stats, and falls back to a generic text plus the id
        // while stats has not yet been looked up.
        if (type == 0) {
            if (stats == null) {
                buffer = "基本物品" + itemId;
            } else {
                buffer = stats.label;
            }
        } else if (type == -1) {
            return "无";
        } else {
            if (type == 99) {
                return "金钱" + amount + "J";
            } else {
                buffer = name;
            }
        }
        // Equipment appends nothing. Other types append the bonus, with " + " only when it is
        // positive, so 3 gives "name + 3", 0 gives "name0" and -2 gives "name-2".
        if (displayBonus) {
            switch (type) {
            case 3:
                buffer = buffer + "";
                break;
            default:
                if (bonus > 0) {
                    buffer = buffer + " + " + bonus;
                } else {
                    buffer = buffer + "" + bonus;
                }

                break;
            }
        }
        // -1 means no width limit; any other value is passed to DialogBox.truncate as the pixel
        // width.
        if (width != -1) {
            return DialogBox.truncate(buffer, width);
        }

        return buffer;
    }

    /**
     * A true argument always gives the neutral grey. Otherwise equipment is red when it fails
     * DialogBox.canEquip and the piece in its slot has the same quality. If not, it is coloured by
     * rarity, which must be 0 to 5. Other types are white.
     */
    private int getNameColor(boolean enabled) {
        int color;
        if (enabled) {
            color = 0x616657;
        } else {
            if (type == 3) {
                if (!DialogBox.canEquip(MainCanvas.player.equipIds[0], MainCanvas.player.level, this)
                    && MainCanvas.player.equipment[slot].quality == quality) {
                    color = 0xff0000;
                } else {
                    color = rarityColors[rarity];
                }
            } else {
                color = 0xffffff;
            }
        }
        return color;
    }

    public final void drawItem(Graphics g, int x, int y, boolean displayBonus, boolean enabled, int width,
                               boolean dimmed) {
        g.setFont(Display2.font);
        //此处的dimmed参数表示是否使用中性名字色。
        int color = getNameColor(dimmed);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top-left corner of the text.
        MainCanvas.drawText(g, getDisplayName(displayBonus, width), x, y, 20, color);
    }
    /**
     * effectIndexes and effectCount each hold 28 entries, one per index position.
     */
    public static final byte[][] effectIndexes = {{0, 2}, {0, 1}, {0},
                                                  {0, 1}, {0}, {0}, {0, 2},
                                                  {0, 2, 3}, {0, 2, 3},
                                                  {0}, {0}, {0}, {0}, {0},
                                                  {0}, {0, 2, 3}, {0, 2},
                                                  {0, 1}, {0}, {0}, {0},
                                                  {0}, {0}, {0}, {0, 1},
                                                  {0}, {0, 2, 3}, {0}};

    public static final byte[] effectCount = {1, 2, 2, 2, 0, 2, 1, 1, 0, 1,
                                              1, 0, 1, 0, 0, 0, 1, 1, 1, 1, 2,
                                              1, 1, 1, 2, 2, 0, 0};

    public static final String[] effectTexts = {
            "\u63d0\u5347\u7269\u7406\u653b\u51fb\u529b\u3002",
            "\u63d0\u5347HP\u4e0a\u9650\u3002", "\u63d0\u5347\u7269\u7406\u56de\u907f/\u547d\u4e2d\uff0c\u66b4\u51fb\u7387\u3002",
            "\u63d0\u5347\u6cd5\u672f\u653b\u51fb\u529b\u3002", "\u63d0\u5347MP\u4e0a\u9650\u3002"};

    public static final String[] attributeNames = {"\u529b", "\u8010",
            "\u654f", "\u667a", "\u7cbe"};

    public static final int[] levelValues = { 1, 2, 3, 4, 5
    };

    public static final short[][] bonusTable = { {1, 1, 1, 1, 1},
                                                 {1, 1, 1, 1, 1},
                                                 {1, 1, 1, 1, 2},
                                                 {1, 1, 1, 1, 2},
                                                 {1, 1, 1, 1, 1},
                                                 {1, 1, 1, 1, 1}};

    /**
     * Twelve names indexed by slot, the same index fillEquipmentInfo uses.
     */
    public static final String[] slotNames = {"\u5934\u90e8", "\u4e0a\u8eab",
            "\u817f\u90e8", "\u62ab\u80a9", "\u62a4\u8155", "\u62a4\u624b",
            "\u526f\u624b", "\u4e3b\u624b", "\u978b", "\u62ab\u98ce",
            "\u9970\u54c11", "\u9970\u54c12"};

    /**
     * Indexed by the value of attribute 124 for every slot except 7.
     */
    private static String[] armorTypes = {"\u5e03\u7532", "\u8f6f\u76ae",
            "\u786c\u76ae"};

    /**
     * Indexed by the value of attribute 127 for slot 7.
     */
    private static String[] weaponTypes = {"\u5251", "\u5200", "\u5315\u9996", "\u4ed7"
    };

    //计算信息框的宽、高和行数
    public final int[] measureSize(boolean sell) {
        Object[] display;
        // Returns {width, pixel height, row count}. drawInfo centres the box with the first two
        // values, and for types 1, 3 and 99 it sizes its display array from the row count.
        int width = 0, lineHeight = 0, count = 0;

        switch (type) {
        case 0: {
            // One name row plus the summary wrapped to the box width. The wider of name and
            // summary, each padded by 10 px, sets the width.
            String summary = getSummary();
            int nameWidth = Display2.font.stringWidth(getDisplayName(false, -1)) +
                    10;
            int summaryWidth = Display2.font.stringWidth(summary) + 10;
            width = summaryWidth;
            if (nameWidth > summaryWidth) {
                width = nameWidth;
            }
            // A box wider than the view is cut to viewWidth - 30, so with a 176 px view a 200 px
            // summary becomes 146 px wide.
            if (width > MainCanvas.viewWidth) {
                width = MainCanvas.viewWidth - 30;
            }
            Vector v;
            display = new Object[(v = MainCanvas.wrapRichText(summary,
                                                     width,
                                                     Display2.font)).
                    size()];
            v.copyInto(display);
            // countGroup over the wrapped lines gives the summary rows, and the added 1 is the
            // name row.
            count = 1 + MainCanvas.countGroup(display, 0, -1);
            lineHeight = Display2.lineHeight * count;
            break;
        }
        case 3: {
            // Equipment rows mirror fillEquipmentInfo: stats with ids below 120 are paired two per
            // row, followed by five fixed rows (name, slot, type, attack or defence, level
            // requirement).
            count = 0;

            if (attributes != null) {
                for (int i = 0; i < attributes.length; i++) {
                    if (attributes[i][0] < 120) {
                        count++;
                    }
                }
            }

            // For 3 such stats this gives 3 / 2 + 1 = 2 rows, so 7 rows once the fixed ones are
            // added.
            count = count / 2 + (count % 2);//两个属性一行，奇数的也占一行
            count += 5;

            // The sell, refusal and durability rows must match the optional rows written by
            // fillEquipmentInfo, or the display array would be too short for its writes.
            if (sell) {
                count++;//售价
            }
            if (!DialogBox.canEquip(MainCanvas.player.equipIds[0], MainCanvas.player.level, this)) {
                count++;
            }
            if (maxDurability > 0) {
                count++; //耐久
            }
            lineHeight = count * Display2.lineHeight;
            int nameWidth = Display2.font.
                         stringWidth(name),
                lineWidth = Display2.font.stringWidth(
                            "\u7269\u653b+100  \u6cd5\u9632+100");
            // The width is the larger of the name and a fixed sample stat line, without the 10 px
            // padding the other types add.
            width = nameWidth > lineWidth ? nameWidth : lineWidth;
            break;
        }
        case 99:
        case 1: {
            width = Display2.font.
                    stringWidth(getDisplayName(false,
                                               -1)) + 10;
            // Money and named items have a single row but reserve two line heights.
            lineHeight = Display2.lineHeight << 1;
            count = 1;
            break;
        }
        // Type 2 adds the name, bound-state and price rows (the 3) to the wrapped description. The
        // width also allows for the price text, estimated as the amount plus a four-character
        // suffix.
        case 2: {
            int nameWidth = Display2.font.
                    stringWidth(name) + 10;
            int summaryWidth = Display2.font.stringWidth(getSummary()) +
                    10;
            int priceWidth = Display2.font.stringWidth(
                            amount + "ppp:") + 10;

            if (nameWidth > priceWidth) {
                width = nameWidth;
            } else {
                width = priceWidth;
            }
            if (summaryWidth > width) {
                width = summaryWidth;
            }
            if (width > MainCanvas.viewWidth) {
                width = MainCanvas.viewWidth - 30;
            }
            Vector v;
            // This wraps info, which getSummary returns as the whole text for ids above 14.
            display = new Object[(v = MainCanvas.wrapRichText(info,
                    width,
                    Display2.font)).
                    size()];

            v.copyInto(display);
            count = 3 + MainCanvas.countGroup(display, 0, -1);
            lineHeight = Display2.lineHeight * count;
            break;
        }
        default: {
            break;
        }
        }

        return new int[]{width, lineHeight, count};
    }

    public final void drawInfo(Graphics g, int x, int y, boolean sell,
                               boolean center) {
        int[] sizes;
        int width = (sizes = measureSize(sell))[0],
            lineHeight = sizes[1];
        // Sized from measureSize's row count; types 0 and 2 replace this array with one built from
        // their own wrapping.
        Object[] display = new Object[sizes[2]];
        // Maps a row index (Integer) to an RGB colour. Rows without an entry keep
        // DialogBox.drawTable's default.
        Hashtable colors = new Hashtable();

        // Centring uses the sizes from measureSize and clamps at 0, so a box larger than the view
        // starts at its top-left corner.
        if (center) {
            x = (MainCanvas.viewWidth - width) / 2;
            y = (MainCanvas.viewHeight - lineHeight) / 2;
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
        }

        switch (type) {
        case 0: {
            // The wrapped summary lines move down one place to make room for the name in row 0,
            // the only coloured row.
            String summary = getSummary();
            Vector v = null;
            display = new Object[(v = MainCanvas.wrapRichText(summary,
                    width,
                    Display2.font)).
                    size()];
            v.copyInto(display);
            Object[] lines = display;
            display = new Object[v.size() + 1];
            display[0] = getDisplayName(false, -1);
            System.arraycopy(lines, 0, display, 1, lines.length);
            colors.put(new Integer(0), new Integer(getNameColor(false)));
            break;
        }
        case 1: { //没有说明，就显示物品名称吧。
            display[0] = getDisplayName(false, -1);
            colors.put(new Integer(0), new Integer(getNameColor(false)));
            break;
        }
        // Rows are 0 the name, 1 the bound state, then the wrapped summary, then the price, or an
        // empty row when not selling.
        case 2: {
            String summary = getSummary();
            Vector v = null;
            Object[] lines = new Object[(v = MainCanvas.wrapRichText(summary,
                    width,
                    Display2.font)).
                    size()];
            v.copyInto(lines);
            display = new Object[3 + v.size()];
            System.arraycopy(lines, 0, display, 2, lines.length);
            display[0] = getDisplayName(false, -1);
            display[1] = (bound ? "已绑定" : "未绑定");
            colors.put(new Integer(0), new Integer(getNameColor(false)));
            if (sell) {
                // The price row holds the digit count of the amount ahead of the amount, so 250
                // becomes the label followed by "3 250".
                display[2 + lines.length] = "\u552e\u4ef7:$" +
                                        String.valueOf(amount).length()
                                        + " " + amount;
            } else {
                display[2 + lines.length] = "";
            }
            break;
        }
        case 3: {
            fillEquipmentInfo(display, colors, sell);
            break;
        }
        case 99: {
            display[0] = getDisplayName(false, -1);
            colors.put(new Integer(0), new Integer(getNameColor(false)));
            break;
        }
        default: {
            break;
        }
        }

        DialogBox.drawTable(g, x, y, display, colors, null, 0);
    }

    //设置属性并排序。
    public final void setAttributes(short[][] attributes) {
        // Sorts the given array in place by attribute id (element 0) in ascending order, and keeps
        // that array rather than a copy. A swap happens whenever row j has a larger id than row i,
        // so ids [121, 5, 120] end as [5, 120, 121]; fillEquipmentInfo then lists stats in id
        // order.
        int i, j;
        this.attributes = attributes;
        for (i = 0; i < this.attributes.length; ++i) {
          for (j = 0; j < this.attributes.length; ++j) {
            if (this.attributes[j][0] > this.attributes[i][0]) {
              short[] t = this.attributes[j];
              this.attributes[j] = this.attributes[i];
              this.attributes[i] = t;
            }
          }
        }

    }

    //对于装备特有
    private short[][] attributes;

    public final short getAttribute(byte index) {
        // Linear search by id that returns 0 when the id is missing. setAttributes must have run
        // first, because attributes starts as null.
        for (int i = 0; i < attributes.length; ++i) {
            if (attributes[i][0] == index) {
                return attributes[i][1];
            }
        }
        return 0;
    }

    //基本物品的恢复数据
    public ItemStats stats;
    /**
     * Set once a description request has been sent, so that getSummary does not send another.
     */
    public boolean infoRequested = false;

    public static Item createBySlot(byte slot) {
        // An empty (-1) item that carries only a slot index.
        Item item = new Item((byte) -1);
        item.slot = slot;
        return item;
    }

    /**
     * Identity depends on type: 0 and 2 match by itemId, 1 by name, and 3 by itemId and quality.
     * -1, 99 and any other type never match, not even themselves. Vector.removeElement in useItem
     * goes through this.
     */
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof Item == false) {
            return false;
        }
        Item other;
        if ((other = (Item) o).type != type) {
            return false;
        }

        switch (other.type) {
        case 0: {
            return other.itemId == itemId;
        }
        case 1:
            return other.name.equals(this.name);
        case 2: {
            return other.itemId == itemId;
        }
        case 3:
            return other.itemId == itemId && other.quality == quality;
        default:
            return false;
        }

    }

    public static byte[] serialize(Item item) {
        // Writes a tag byte followed by the key fields. Types 0, 1 and 2 get tags 2, 3 and 4 (id
        // or UTF name, then bonus as one byte), equipment gets 5 (id, quality), and money gets 1
        // (amount). Other types give an empty array, and an I/O error gives null.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        byte[] result = null;
        try {
            switch (item.type) {
            case 0: {
                data.writeByte(2);
                data.writeInt(item.itemId);
                data.writeByte((byte) item.bonus);
                break;
            }
            case 1: {
                data.writeByte(3);
                data.writeUTF(item.name);
                data.writeByte((byte) item.bonus);
                break;
            }
            case 2: {
                data.writeByte(4);
                data.writeInt(item.itemId);
                data.writeByte((byte) item.bonus);
                break;
            }
            case 3: {
                data.writeByte(5);
                data.writeInt(item.itemId);
                data.writeInt(item.quality);
                break;
            }
            case 99: {
                data.writeByte(1);
                data.writeInt(item.amount);
                break;
            }
            default: {
              break;
            }
            }
            result = bytes.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                data.close();
            } catch (Exception ex) {
            }
        }
        return result;
    }

    public static Item deserialize(byte[] b) {
        // Reads the tag and then always skips one byte; money skips one more before its amount.
        // Tags 2 to 5 hand the rest of the stream to Player.readItem with item type tag minus 2.
        // An unknown tag returns null, and a read error returns null or whatever item was already
        // built.
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(b));
        Item item = null;
        try {
            byte type = data.readByte();
            data.readByte();

            switch (type) {
            case 1: {
                data.readByte();
                item = new Item((byte) 99);
                item.amount = data.readInt();
                break;
            }
            case 2: {
                item = Player.readItem(data, (byte) 0);
                break;
            }
            case 3: {
                item = Player.readItem(data, (byte) 1);
                break;
            }
            case 4: {
                item = Player.readItem(data, (byte) 2);
                break;
            }
            case 5: {
                item = Player.readItem(data, (byte) 3);
                break;
            }
            default: {
              break;
            }
            }
        } catch (Exception e) {
        } finally {
            try {
                data.close();
            } catch (Exception ex) {
            }
        }
        return item;
    }
    ///使用物品
    public final boolean useItem(BattleUnit user, BattleUnit[] targets, Vector messages) {
        // The use command is sent before any check and for every type; only type 0 items then take
        // effect, and all other types return false.
        MainCanvas.sendCommand(this, (byte) 1, 1);
        if (type == 0) {
            boolean okay = true;
            int i = 0;
            // On screen type 18, each stats entry i is tried against targets[i]. Its fields are
            // the skill id, minimum level, rate (0 to 255), a second-roll flag, the skill and
            // level to learn, and the second-roll rate.
            if (MainCanvas.currentScreen.screenType == 18) {
                for (i = 0; i < stats.entries.size(); i++) {
                    int[] data = ((int[]) stats.entries.elementAt(i));
                    int skillId = data[0];
                    short minLevel = (short) data[1];
                    int rate = (byte) data[2] & 0xff;
                    boolean need = (byte) data[3] == (byte) 1;
                    int learnId = data[4];
                    byte learnLevel = (byte) data[5];
                    byte rateForDefend = (byte) data[6];
                    int j;

                    // Only the first player skill with a matching id is checked. A level below
                    // minLevel fails the whole use, while entries for skills the player lacks are
                    // skipped without effect.
                    for (j = 0; j < MainCanvas.player.skills.length; j++) {
                        if (MainCanvas.player.skills[j][0] == skillId) {
                            if (MainCanvas.player.skills[j][1] < minLevel) {
                                okay = false;
                            } else {
                                java.util.Random rand = new java.util.Random();
                                // nextInt(100) gives 0 to 99, so "<= rate" passes rate + 1 times
                                // in 100: a rate of 30 gives 31 %, and a rate of 99 or more always
                                // passes.
                                if (rand.nextInt(100) <=
                                    rate) {
                                    // When the flag is set, a second roll against rateForDefend
                                    // must also pass before the skill is learned.
                                    if (!need || rand.nextInt(100) <= rateForDefend) { //需要时再判定一次
                                        targets[i].learnSkill(learnId, learnLevel,
                                                targets[i] == MainCanvas.player,
                                                -1,
                                                -2,
                                                messages);
                                    }
                                }
                            }
                            break;
                        }
                    }
                }

                // A successful use in mode 18 takes one from MainCanvas.player.itemCount.
                if (okay) {
                    MainCanvas.player.itemCount--;

                }
            }

            // The restores apply on every screen, but their action messages are only queued on
            // screen type 18.
            if (okay) {
                if (stats.hpRestore != 0) {
                    MainCanvas.player.heal(stats.hpRestore);
                    if (MainCanvas.currentScreen.screenType ==
                        18) {
                        messages.addElement(SkillTemplate.createAction(user, null, 0, 0, 0,
                                0, 0, targets, new byte[]{1}, new byte[] {0}, new int[]{stats.hpRestore},
                                new int[]{0},
                                new int[]{stats.hpRestore}, new int[]{0}));
                    }

                }
                if (stats.mpRestore != 0) {
                  // Adds the restore to attrValues[24] and caps it at getStat(14).
                  Player player = MainCanvas.player;
                  player.attrValues[24] += stats.mpRestore;
                  if (player.attrValues[24] > player.getStat(14)) {
                    player.attrValues[24] = player.getStat(14);
                  }
                  if (MainCanvas.currentScreen.screenType == 18) {
                    messages.addElement(SkillTemplate.createAction(user, null, 0, 0, 0, 0, 0,
                                                      targets,
                                                      new byte[] {
                                                      1},
                                                      new byte[] {0},
                                                      new int[] {0},
                                                      new int[] {
                                                      stats.
                                                      mpRestore},
                                                      new int[] {
                                                      stats.
                                                      mpRestore},
                                                      new int[] {0}));
                  }
                }
                // bonus counts remaining uses here. At zero the item leaves the player's list for
                // its type and changedItems, as in Player.addItem.
                bonus--;
                if (bonus <= 0) {
                    // getItemList(type) picks the list for this item's type. Removal goes through
                    // equals, so the first equal item in each list is the one removed.
                    MainCanvas.player.getItemList(type).removeElement(this);
                    MainCanvas.player.changedItems.removeElement(this);
                }

                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private void fillEquipmentInfo(Object[] display, Hashtable colors, boolean sell) {
        // Fills display from row 0 in the order measureSize counts the rows, and colours rows
        // through colors. The array must be at least measureSize's row count for the same sell
        // value.
        int index = 0;

        display[index] = getDisplayName(true, MainCanvas.viewWidth);

        // The name is red when canEquip refuses and the piece equipped in this slot has the same
        // quality; otherwise it uses the rarity colour.
        if (!DialogBox.canEquip(MainCanvas.player.equipIds[0], MainCanvas.player.level, this)
                && MainCanvas.player.equipment[slot].quality == quality) {
            colors.put(new Integer(index), new Integer(0xff0000));
        } else {
            colors.put(new Integer(index), new Integer(getNameColor(false)));
        }
        ++index;
        String line;
        // slot must index both slotNames and MainCanvas.player.equipment.
        line = slotNames[slot];
        display[index] = line +
                         (bound ? "     已绑定" : "     未绑定");
        ++index;
        // Slot 7 shows the weapon type from attribute 127, and every other slot shows the armour
        // type from attribute 124.
        if (slot == 7) {
            display[index] = "\u6b66\u5668\u7c7b\u578b   " +
                             weaponTypes[getAttribute((byte) 127)];
            // The type row turns red when the level requirement is met but DialogBox.canEquip still
            // refuses.
            if (!DialogBox.canEquip(MainCanvas.player.equipIds[0], MainCanvas.player.level, this)
                    && requiredLevel <= MainCanvas.player.level) {
                colors.put(new Integer(index), new Integer(0xff0000));
            }
            ++index;
        } else {
            display[index] = "\u62a4\u5177\u7c7b\u578b   " +
                             armorTypes[getAttribute((byte) 124)];
            if (!DialogBox.canEquip(MainCanvas.player.equipIds[0], MainCanvas.player.level, this)
                    && requiredLevel <= MainCanvas.player.level) {
                colors.put(new Integer(index), new Integer(0xff0000));
            }
            ++index;
        }
        if (maxDurability > 0) {
            display[index] =
                    "\u8010\u4e45:" + durability +
                    "/" + maxDurability;
            ++index;
        }
        // Weapons show a range built from attributes 122 and 121, and other slots show attribute
        // 120 as defence.
        line = slot == 7 ? "攻击:" +
               getAttribute((byte) 122) +
               "-" +
               getAttribute((byte) 121)
               : "防御:" +
               getAttribute((byte) 120);
        display[index] = line;
        ++index;
        line = "";
        //两个属性一行
        int statIndex = 0;
        // Stats with ids of 120 and above are left out. Each even-numbered stat starts a line and
        // each odd one completes it and writes a green row, so three stats give one full row and
        // one half row.
        for (int j = 0; j < attributes.length; j++) {
              if (attributes[j][0] < 120) {
                // The id indexes BattleUnit.statNames. Values of 0 or more get an explicit plus
                // sign, and negative values keep their own minus.
                line += BattleUnit.statNames[attributes[j][0]];
                if (attributes[j][1] >= 0) {
                  line += ("+" + attributes[j][1]);
                } else if (attributes[j][1] < 0) {
                  line += (String.valueOf(attributes[j][1]));
                }
                if (statIndex % 2 == 0) {
                  line += "  ";
                } else {
                  colors.put(new Integer(index),
                             new Integer(0x70e970));
                  display[index] = line;
                  line = "";
                  index++;
                }
                statIndex++;
            }
        }
        // An odd count leaves a half-filled line, which is written here.
        if (statIndex % 2 != 0) {
            colors.put(new Integer(index), new Integer(0x70e970));
            display[index] = line;
            index++;
        }

        display[index] = "需要等级:" + requiredLevel;
        // Red when the player's level is below the requirement.
        if (requiredLevel > MainCanvas.player.level) {
            colors.put(new Integer(index), new Integer(0xff0000));
        }
        ++index;
        if (sell) {
            // Uses the same price format as type 2: label, digit count, space, amount.
            display[index] = sell ? "售价:$" + String.valueOf(amount).length() +
                             " " +
                             amount : "";
            colors.put(new Integer(index), new Integer(0xffff00));
            index++;
        }

        // The last row explains why canEquip refuses: red when this is the worn piece (same
        // quality), grey otherwise. It matches the extra row measureSize adds in this case.
        if (!DialogBox.canEquip(MainCanvas.player.equipIds[0], MainCanvas.player.level, this)) {
            if (MainCanvas.player.equipment[slot].quality == quality) { //与已装备的是同一件
                display[index] = "失效";
                colors.put(new Integer(index), new Integer(0xff0000));
                return ;

            } else {
                display[index] = "条件不足";
                colors.put(new Integer(index),
                           new Integer(0x616657));

                return ;
            }

        }
    }

    public int counter = 0;

    /**
     * Indexed by rarity, 0 to 5.
     */
    public static final int[] rarityColors = {0xc0c0c0, //劣质
            0xffffff, //一般
            0x70e970, //优良
            0x6fbbf9, //珍稀
            0xc73fff, //绝世
            0xffa800, //传说
    };

    /**
     * Maps the sequence number from MainCanvas.sendPacket, as Integer, to the Item waiting for its
     * description.
     */
    public static Hashtable pendingItems = new Hashtable();
    /**
     * Maps an item id, boxed as a Byte, to its ItemStats; getSummary reads it for ids 0 to 14.
     */
    public static Hashtable statsCache = new Hashtable();

}
