package unnamed;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {

    private static boolean enabled = false;

    // 全局单实例
    public static MainCanvas instance;
    // 显示句柄：用于切屏
    public static Display display;
    // 当前界面
    public static Display2 currentScreen;
    public static Display2 screenBackup;
    // 帧间隔毫秒数
    public static long frameMillis;

    private static short frameAccumulator;

    public static long tick;

    public static ScriptInterpreter scene;

    // 本地玩家
    public static Player player;

    public static Vector pendingEvents = new Vector<>();

    // 图块与屏幕尺寸
    public static short tileWidth, tileHeight;
    public static short viewWidth, viewHeight;

    public static Vector buttons = new Vector<>();

    public static Vector activeLinks = new Vector<>();

    public static int idleCounter = 0;

    private static int defaultColor = 16777215;

    private static int channel;

    public static short currentRoomId = -1;
    /**
     * Null entries are skipped by updateCountdowns.
     */
    public static Actor[] chats = null;

    // 按 id 计时的倒计时（毫秒）
    public static Hashtable countdowns = new Hashtable<>();

    // 菜单项文字
    public static final String[] menuLabels = {
            "发起聊天", "", "", "", "", "", "", "地图开关", "",
            "改变称号", "回复密聊", ""
    };

    public static SpriteSheet dialog;

    public static Hashtable itemCache = new Hashtable<>();

    public static Hashtable effectCache = new Hashtable<>();

    private static Image[] icons = null;
    /**
     * These four arrays run in parallel and are indexed by icon slot 0..2.
     */
    private static byte[] flashStates = new byte[3];
    private static short[] flashCounts = new short[3];
    private static long[] flashRemain = new long[3];
    private static long[] flashLast = new long[3];

    /**
     * This table and itemTypes are read as parallel pairs by sendSlotTable.
     */
    public static byte[] levelBands = {1, 1, 1, 2, 2, 2, 2, 2};
    public static byte[] itemTypes = {3, 7, 8, 5, 15, 13, 4, 9};

    private static byte lastChoice;
    private long menuToggleAt;
    private boolean menuFlushTrigger;
    private int scrollY;
    private int noticeX;
    private int recvChannel;
    private int flashStep = -1;
    private int flashDelta = 3;

    // 帧间隔，至少 75 毫秒
    public static int getFrameTime() {
        if (MainCanvas.frameMillis < 75) {
            return 75;
        } else {
            return (int) MainCanvas.frameMillis;
        }
    }

    public static void setScreen(final Display2 display2) {
        // Brings the canvas back first if another displayable is showing.
        if (MainCanvas.instance != null && !((Displayable) MainCanvas.instance).isShown()) {
            MainCanvas.display.setCurrent((Displayable) MainCanvas.instance);
        }
        // The old screen is cleaned up before currentScreen is replaced. Leaving type 7 drops the
        // dialog sheet, and leaving type 18 returns chat to mode 0.
        if (MainCanvas.currentScreen != null) {
            switch (MainCanvas.currentScreen.screenType) {
                case 7: {
                    MainCanvas.dialog = null;
                    break;
                }
                default: {
                    break;
                }
            }
            if (MainCanvas.currentScreen.screenType == 18) {
                ChatMessage.setMode((byte) 0);
            }
        }
        MainCanvas.currentScreen = display2;
        if (display2 != null && display2.screenType == 18) {
            for (int i = 0; i < display2.getContent().items.size(); ++i) {
                final Player member = (Player) display2.getContent().items.elementAt(i);
                member.enterFighting((byte) 2);
                // Slots are 1-based, in the order of the screen's items.
                member.layoutSlot((byte) (i + 1));
            }
        }
    }

    // 当前界面为聊天界面时返回它
    public static Display2 getChatScreen() {
        if (MainCanvas.currentScreen == null) {
            return null;
        }
        if (MainCanvas.currentScreen.screenType == 18) {
            return MainCanvas.currentScreen;
        }
        return null;
    }

    private static void updateChatState() {
        if (!Display2.loaded) {
            return;
        }
        byte state = -1;
        boolean autoRefresh = false;

        // This uses the same 75 ms floor as getFrameTime. At 75 ms per call the total passes 10000
        // after 134 calls (134 × 75 = 10050).
        MainCanvas.frameAccumulator += (short) (int) ((MainCanvas.frameMillis < 75L) ? 75L : MainCanvas.frameMillis);

        // 累计超过约 10 秒，或玩家位置/房间变化时请求刷新
        if (MainCanvas.frameAccumulator <= 10000) {
            boolean sceneChanged = false;
            // A drift of more than 50 units from the base position on either axis counts as a
            // scene change. So does any difference between moveSpeed and currentRoomId.
            if (Math.abs(MainCanvas.player.baseX - MainCanvas.player.posX) > 50 ||
                    Math.abs(MainCanvas.player.baseY - MainCanvas.player.posY) > 50 ||
                    MainCanvas.player.moveSpeed != MainCanvas.currentRoomId) {
                sceneChanged = true;
            }
            if (sceneChanged) {
                autoRefresh = true;
            }
        } else {
            autoRefresh = true;
        }

        // 当前界面状态变化时也请求刷新
        state = ((MainCanvas.currentScreen == null) ? -1 : MainCanvas.currentScreen.getStateId());
        // lastChoice starts at 0, so a screen whose state id is 0 does not trigger a refresh on
        // the first call.
        if (state != lastChoice) {
            lastChoice = state;
            autoRefresh = true;
        }

        if (autoRefresh) {
            sendEnterRequest();
        }
    }

    private static void updateCountdowns() {
        if (countdowns == null) {
            return;
        }
        Enumeration keys = countdowns.keys();
        while (keys.hasMoreElements()) {
            final Integer key = (Integer) keys.nextElement();
            final int value = (Integer) countdowns.get(key);
            // Only positive values count down, by the frame time with its 75 ms floor. For
            // example, 200 becomes 125, then 50, then -25, and then it stops changing.
            if (value > 0) {
                countdowns.put(key, new Integer((int) (value - ((MainCanvas.frameMillis < 75L) ? 75L : MainCanvas.frameMillis))));
            }
        }
        for (int i = 0; MainCanvas.chats != null && i < MainCanvas.chats.length; ++i) {
            final Actor speaker = MainCanvas.chats[i];
            if (speaker != null) {
                final Integer remaining = (Integer) countdowns.get(new Integer(speaker.id));
                if (remaining == null) {
                    continue;
                }
                if (remaining > 0) {
                    continue;
                }
                speaker.done = true;
                speaker.stage = 1;
                speaker.direction = 1;
                if (speaker.waypoints != null) {
                    // A countdown left at exactly -2 keeps the speaker where it is. Any other
                    // value at or below zero moves it to its first waypoint. In both cases the
                    // cell is recomputed.
                    if (remaining != -2) {
                        // 高 16 位为 x，低 16 位为 y
                        final int waypoint = (Integer) speaker.waypoints.elementAt(0);
                        // The word packs x in the high 16 bits and y in the low 16. For example,
                        // 0x00640032 gives x = 100 and y = 50. The shift keeps the sign, so a high
                        // half of 0xFFFF gives x = -1, while y is masked to the range 0..65535.
                        speaker.posX = waypoint >> 16;
                        speaker.posY = (waypoint & 0xFFFF);
                    }
                    // This skips the cell update until the tile size is known, so nothing divides
                    // by zero. Only tileWidth is checked, so tileHeight is assumed to be set
                    // together with it. Casting to byte wraps any cell above 127.
                    if (tileWidth != 0) {
                        speaker.cellX = (byte) (speaker.posX / tileWidth);
                        speaker.cellY = (byte) (speaker.posY / tileHeight);
                    }
                }
                // Finished entries are removed here, in the second loop, never while the keys
                // above are being enumerated.
                countdowns.remove(new Integer(speaker.id));
            }
        }
    }

    public static int sendCommand(Item it, byte direction, int customValue) {
        int requestId = -1;
        try {
            final Packet request = new Packet((short) 33);
            request.writeByte(direction);
            // An item type outside 0..3 sends only the direction byte. Type 3 sends quality in
            // place of customValue.
            switch (it.type) {
                case 0: {
                    request.writeByte((byte) 0);
                    request.writeInt(it.itemId);
                    request.writeInt(customValue);
                    break;
                }
                case 1: {
                    request.writeByte((byte) 1);
                    request.writeString(it.name);
                    request.writeInt(customValue);
                    break;
                }
                case 2: {
                    request.writeByte((byte) 2);
                    request.writeInt(it.itemId);
                    request.writeInt(customValue);
                    break;
                }
                case 3: {
                    request.writeByte((byte) 3);
                    request.writeInt(it.itemId);
                    request.writeInt(it.quality);
                    break;
                }
                default: {
                    break;
                }
            }
            request.finish();
            Display2.send(request);
            requestId = request.requestId;
        } catch (IOException ex) {
        }
        // Returns -1 if building or sending the request throws.
        return requestId;
    }

    // 按类型标记逐个写入参数；deferred 为真时按序号排队而不立即发送
    public static int sendPacket(final short command, final Object[] values, final boolean deferred, final long sequence) {
        final Packet txPacket = new Packet(command);
        try {
            for (int i = 0; i < values.length; ++i) {
                final Object value = values[i];
                if (value instanceof Long) {
                    // Tag 5 is followed by the eight bytes of the long, most significant first.
                    final long longValue = (Long) value;
                    txPacket.out.writeByte(5);
                    txPacket.out.writeByte((byte) (longValue >> 56));
                    txPacket.out.writeByte((byte) (longValue >> 48));
                    txPacket.out.writeByte((byte) (longValue >> 40));
                    txPacket.out.writeByte((byte) (longValue >> 32));
                    txPacket.out.writeByte((byte) (longValue >> 24));
                    txPacket.out.writeByte((byte) (longValue >> 16));
                    txPacket.out.writeByte((byte) (longValue >> 8));
                    txPacket.out.writeByte((byte) longValue);
                    txPacket.fieldCount++;
                } else if (value instanceof long[]) {
                    final long[] longs = (long[]) (Object) value;
                    txPacket.out.writeByte(21);
                    if (longs == null) {
                        txPacket.out.writeByte(0);
                        txPacket.out.writeByte(0);
                    } else {
                        // Every array is written as a tag, then a big-endian 2-byte length, then
                        // its elements. A length above 65535 is sent modulo 65536.
                        txPacket.out.writeByte((byte) (longs.length >> 8));
                        txPacket.out.writeByte((byte) longs.length);
                        for (int j = 0; j < longs.length; ++j) {
                            txPacket.out.writeByte((byte) (longs[j] >> 56));
                            txPacket.out.writeByte((byte) (longs[j] >> 48));
                            txPacket.out.writeByte((byte) (longs[j] >> 40));
                            txPacket.out.writeByte((byte) (longs[j] >> 32));
                            txPacket.out.writeByte((byte) (longs[j] >> 24));
                            txPacket.out.writeByte((byte) (longs[j] >> 16));
                            txPacket.out.writeByte((byte) (longs[j] >> 8));
                            txPacket.out.writeByte((byte) longs[j]);
                        }
                    }
                    txPacket.fieldCount++;
                } else if (value instanceof Integer) {
                    txPacket.writeInt((int) value);
                } else if (value instanceof int[]) {
                    final int[] ints = (int[]) (Object) value;
                    txPacket.out.writeByte(20);
                    if (ints == null) {
                        txPacket.out.writeByte(0);
                        txPacket.out.writeByte(0);
                    } else {
                        txPacket.out.writeByte((byte) (ints.length >> 8));
                        txPacket.out.writeByte((byte) ints.length);
                        for (int j = 0; j < ints.length; ++j) {
                            txPacket.out.writeByte(ints[j] >> 24);
                            txPacket.out.writeByte((byte) (ints[j] >> 16));
                            txPacket.out.writeByte((byte) (ints[j] >> 8));
                            txPacket.out.writeByte((byte) ints[j]);
                        }
                    }
                    txPacket.fieldCount++;
                } else if (value instanceof Short) {
                    txPacket.writeShort((short) value);
                } else if (value instanceof short[]) {
                    final short[] shorts = (short[]) (Object) value;
                    txPacket.out.writeByte(22);
                    if (shorts == null) {
                        txPacket.out.writeByte(0);
                        txPacket.out.writeByte(0);
                    } else {
                        txPacket.out.writeByte((byte) (shorts.length >> 8));
                        txPacket.out.writeByte((byte) shorts.length);
                        for (int j = 0; j < shorts.length; ++j) {
                            txPacket.out.writeByte((byte) (shorts[j] >> 8));
                            txPacket.out.writeByte((byte) shorts[j]);
                        }
                    }
                    txPacket.fieldCount++;
                } else if (value instanceof Byte) {
                    txPacket.writeByte((byte) value);
                } else if (value instanceof byte[]) {
                    txPacket.writeBytes((byte[]) value);
                } else if (value instanceof Boolean) {
                    txPacket.writeBool((boolean) value);
                } else if (value instanceof boolean[]) {
                    final boolean[] bools = (boolean[]) (Object) value;
                    txPacket.out.writeByte(17);
                    if (bools == null) {
                        txPacket.out.writeByte(0);
                        txPacket.out.writeByte(0);
                    } else {
                        txPacket.out.writeByte((byte) (bools.length >> 8));
                        txPacket.out.writeByte((byte) bools.length);
                        for (int j = 0; j < bools.length; ++j) {
                            txPacket.out.writeByte(bools[j] ? 1 : 0);
                        }
                    }
                    txPacket.fieldCount++;
                } else if (value instanceof Character) {
                    final char ch = (char) value;
                    txPacket.out.writeByte(3);
                    txPacket.out.writeByte((byte) (ch >> 8));
                    txPacket.out.writeByte((byte) ch);
                    txPacket.fieldCount++;
                } else if (value instanceof char[]) {
                    final char[] chars = (char[]) (Object) value;
                    txPacket.out.writeByte(19);
                    if (chars == null) {
                        txPacket.out.writeByte(0);
                        txPacket.out.writeByte(0);
                    } else {
                        txPacket.out.writeByte((byte) (chars.length >> 8));
                        txPacket.out.writeByte((byte) chars.length);
                        for (int j = 0; j < chars.length; ++j) {
                            txPacket.out.writeByte((byte) (chars[j] >> 8));
                            txPacket.out.writeByte((byte) chars[j]);
                        }
                    }
                    txPacket.fieldCount++;
                } else if (value instanceof String) {
                    txPacket.writeString((String) value);
                } else {
                    // A null entry fails every instanceof test and lands here. It is skipped
                    // without a tag and without counting a field.
                    if (!(value instanceof String[])) {
                        continue;
                    }
                    final String[] strings = (String[]) (Object) value;
                    txPacket.out.writeByte(23);
                    if (strings == null) {
                        txPacket.out.writeByte(0);
                        txPacket.out.writeByte(0);
                    } else {
                        txPacket.out.writeByte((byte) (strings.length >> 8));
                        txPacket.out.writeByte((byte) strings.length);
                        for (int j = 0; j < strings.length; ++j) {
                            // Null strings inside the array are sent as empty strings.
                            txPacket.out.writeUTF((strings[j] == null) ? "" : strings[j]);
                        }
                    }
                    txPacket.fieldCount++;
                }
            }
            txPacket.finish();
            // The packet id is returned only for an immediate send. The deferred path always
            // returns -1.
            if (!deferred) {
                Display2.send(txPacket);
                return txPacket.requestId;
            }
            txPacket.sequence = sequence;
            // With no network the deferred packet is dropped. Duplicates are checked only against
            // recent, not against pending.
            if (Display2.network != null) {
                // 已发送过相同序号的包则不再排队
                for (int i = 0; i < PacketSender.recent.size(); ++i) {
                    if (((Packet) PacketSender.recent.elementAt(i)).sequence == txPacket.sequence) {
                        return -1;
                    }
                }
                PacketSender.pending.addElement(txPacket);
            }
        } catch (IOException ex) {
        }
        return -1;
    }

    // 上报 8 组槽位配置，每组两个字节
    public static void sendSlotTable() {
        // The payload holds 8 pairs of (band, type), so both tables must have exactly 8 entries.
        // The first pair here is the bytes 1, 3.
        byte[] payload = new byte[16];

        for (byte i = 0; i < levelBands.length; i++) {
            payload[i * 2] = levelBands[i];
            payload[i * 2 + 1] = itemTypes[i];
        }

        try {
            Packet p = new Packet((short) 73);
            p.writeBytes(payload);
            p.finish();
            Display2.send(p);
        } catch (IOException ex) {
        }
    }

    // 聊天区域顶部的纵坐标
    private static int getBottomY() {
        // The chat panel is two lines tall. For example, viewHeight 320 and lineHeight 16 give
        // 288, or 285 when no screen is set.
        int bottomY = MainCanvas.viewHeight - (Display2.lineHeight << 1);
        if (MainCanvas.currentScreen == null) bottomY -= 3;
        return bottomY;
    }

    // 更新聊天滚动与公告
    private void updateMenu() {
        if (!Display2.loaded && (!Display2.connected || !Display2.active)) {
            return;
        }
        if (ChatMessage.pending == null) {
            menuFlushTrigger = false;
            menuToggleAt = System.currentTimeMillis();
            ChatMessage.pending = ChatMessage.splitForDisplay(MainCanvas.viewWidth - 20);
            scrollY = getBottomY();
            if (ChatMessage.pending != null) {
                flashStep = 0;
            } else {
                flashStep = -1;
            }
        } else {
            boolean hasQueued = ChatMessage.allMessages.size() != 0;
            if (hasQueued) {
                // While messages are queued, the delay is zeroed so the next scroll starts at
                // once.
                ChatMessage.delay = 0;
            } else {
                ChatMessage.setMode(ChatMessage.mode);
            }
            if (!menuFlushTrigger && System.currentTimeMillis() - menuToggleAt > ChatMessage.delay) {
                menuFlushTrigger = true;
                if (ChatMessage.recent == null) {
                    ChatMessage.recent = ChatMessage.splitForDisplay(MainCanvas.viewWidth - 20);
                }
            }
            // 只显示一行时，把排队消息的下一行准备好
            if (ChatMessage.pending.length == 1 && ChatMessage.pending[0].parts.length == 1 && ChatMessage.recent == null && ChatMessage.history == null) {
                final int viewWidth = MainCanvas.viewWidth - 20;
                if (ChatMessage.allMessages.size() == 0) {
                    ChatMessage.history = null;
                } else {
                    final ChatMessage[] history = new ChatMessage[1];
                    final ChatMessage chatMessage = (ChatMessage) ChatMessage.allMessages.elementAt(0);
                    final String[] wrapText = wrapText(chatMessage.toString(), viewWidth, Display2.font);
                    // If exactly one wrapped line remains past partOffset, that rest is shown and
                    // the message is dequeued. On first use only its first line is taken. If
                    // neither branch applies, history holds a single null, which drawMenu treats
                    // as the end and clears.
                    if (wrapText.length - chatMessage.partOffset == 1) {
                        history[0] = chatMessage.slice(viewWidth, -1);
                        ChatMessage.allMessages.removeElementAt(0);
                    } else if (chatMessage.partOffset == 0) {
                        history[0] = chatMessage.slice(viewWidth, 1);
                        chatMessage.partOffset = 1;
                    }
                    ChatMessage.history = history;
                }
            }
            recvChannel = ChatMessage.pending[0].channel;
        }
        if (ChatMessage.current == null) {
            noticeX = MainCanvas.viewWidth;
            ChatMessage.current = ChatMessage.pollQueued();
        } else {
            // The notice moves left 4 pixels per frame.
            noticeX -= 4;
            final int textWidth = Display2.font.stringWidth(ChatMessage.current.text);
            // 公告滚出左侧后换下一条
            if (noticeX <= -textWidth + Display2.lineHeight) {
                noticeX = MainCanvas.viewWidth;
                ChatMessage.current = ChatMessage.pollQueued();
            }
        }
    }

    public static void setUserStatus(final Integer userId, final short level, final String name) {
        // New entries start as offline.
        itemCache.put(userId, new String[]{name, "离线", String.valueOf(level)});
    }

    public static void setUserName(final Integer userId, final String name) {
        effectCache.put(userId, name);
    }

    public static void updateUserStatus(final int userId, final short level, final boolean online, final boolean updateLevel) {
        // Unknown ids are ignored. The level is written only when updateLevel is set.
        final String[] array = (String[]) itemCache.get(new Integer(userId));
        if (array != null) {
            if (online) {
                array[1] = "在线";
            } else {
                array[1] = "离线";
            }
            if (updateLevel) {
                array[2] = String.valueOf(level);
            }
        }
    }

    /**
     * Returns null when the index is out of range, including any negative index. The walk is
     * linear, and Hashtable order is unspecified, so an index only holds while the table is
     * unchanged.
     */
    public static Object getElementAt(final Hashtable hashtable, final int index, final boolean keys) {
        Object result = null;
        if (index < hashtable.size()) {
            final Enumeration enumeration = keys ? hashtable.keys() : hashtable.elements();
            int i = 0;
            while (enumeration.hasMoreElements()) {
                final Object element = enumeration.nextElement();
                if (i == index) {
                    return element;
                }
                i++;
            }
            return result;
        }
        return result;
    }

    public static void activateIcon(final byte index) {
        flashStates[index] = 1;
        // Both timers start at 300000 ms, which is five minutes.
        flashRemain[index] = 300000L;
        flashLast[index] = 300000L;
        // The icons must already be loaded. The index is 0..2. The icon width becomes the space it
        // takes in the top-right row.
        flashCounts[index] = (short) MainCanvas.icons[index].getWidth();
    }

    public static void deactivateIcon(final byte index) {
        flashStates[index] = 0;
        flashRemain[index] = 0L;
        flashLast[index] = 0L;
        flashCounts[index] = 0;
    }

    // 从右上角向左依次绘制已激活的图标
    private static void drawIcons(final Graphics graphics) {
        int offset = 0;
        for (int i = 0; i < flashStates.length; ++i) {
            if (flashStates[i] != 0) {
                // Each active icon moves the next one left by its width plus 2 pixels. For
                // example, widths 12 and 10 give x = viewWidth - 14, then viewWidth - 26. A
                // nonzero state other than 1 keeps its space but draws nothing.
                offset += flashCounts[i] + 2;
                if (flashStates[i] == 1) {
                    // Anchor 20 is TOP | LEFT.
                    graphics.drawImage(MainCanvas.icons[i], MainCanvas.viewWidth - offset, 0, 20);
                }
            }
        }
    }

    private static void resetIcons() {
        for (int i = 0; i < flashStates.length; ++i) {
            deactivateIcon((byte) i);
        }
    }

    private void drawNotice(final Graphics graphics) {
        if (ChatMessage.current == null) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int[] array = ChatMessage.colorPairs[8];
        final int markX = (Display2.lineHeight - Display2.font.stringWidth("！")) / 2;
        final int y = getBottomY() - Display2.lineHeight;
        graphics.setColor(array[0]);
        // The clip is one pixel taller than a line so the lower border at y + lineHeight is drawn.
        graphics.setClip(0, y, MainCanvas.viewWidth, Display2.lineHeight + 1);
        graphics.fillRect(0, y, Display2.lineHeight, Display2.lineHeight);
        graphics.drawLine(0, y, MainCanvas.viewWidth, y);
        graphics.drawLine(0, y + Display2.lineHeight, MainCanvas.viewWidth, y + Display2.lineHeight);
        graphics.setColor(array[1]);
        graphics.drawString("！", markX, y + (Display2.lineHeight - Display2.fontAscent) / 2, 20);
        Display2.drawBox(graphics, 0xA0000000 | array[1], Display2.lineHeight, y + 1, MainCanvas.viewWidth - Display2.lineHeight, Display2.lineHeight - 1);
        graphics.setColor(array[0]);
        graphics.setClip(Display2.lineHeight, y, MainCanvas.viewWidth - Display2.lineHeight, Display2.lineHeight);
        graphics.drawString(ChatMessage.current.text, noticeX, y + 2, 20);
        // The caller's clip is restored so later drawing is not cut to the notice strip.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    //chat panel
    private void drawMenu(final Graphics graphics) {
        if (ChatMessage.pending != null) {
            int lineY = this.scrollY;
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            if (ChatMessage.mode == 0) {
                Display2.drawBox(graphics, 0x90000000, 0, getBottomY(), MainCanvas.viewWidth, Display2.lineHeight << 1);
            }
            graphics.setClip(0, getBottomY(), MainCanvas.viewWidth, (Display2.lineHeight << 1) + 1);
            graphics.setFont(Display2.font);
            if (ChatMessage.mode == 0) {
                for (int i = 0; i < ChatMessage.pending.length; ++i) {
                    // A null element ends the list and clears pending.
                    if (ChatMessage.pending[i] == null) {
                        ChatMessage.pending = null;
                        break;
                    }
                    final String[] parts = ChatMessage.pending[i].parts;
                    final int[] colors = ChatMessage.pending[i].getColors();
                    for (int j = 0; j < parts.length; ++j) {
                        // Lines start 9 pixels from the left and stack downward from scrollY. The
                        // clip set above cuts them to the two-line panel.
                        drawTextWithColor(graphics, parts[j], 9, lineY, 20, colors[1], colors[0]);
                        lineY += Display2.lineHeight;
                    }
                }
                if (ChatMessage.history != null) {
                    for (int i = 0; i < ChatMessage.history.length; ++i) {
                        if (ChatMessage.history[i] == null) {
                            ChatMessage.history = null;
                            break;
                        }
                        final String[] parts = ChatMessage.history[i].parts;
                        final int[] colors = ChatMessage.history[i].getColors();
                        for (int j = 0; j < parts.length; ++j) {
                            drawTextWithColor(graphics, parts[j], 9, lineY, 20, colors[1], colors[0]);
                            lineY += Display2.lineHeight;
                        }
                    }
                }
                if (ChatMessage.recent != null) {
                    for (int i = 0; i < ChatMessage.recent.length; ++i) {
                        if (ChatMessage.recent[i] == null) {
                            ChatMessage.recent = null;
                            break;
                        }
                        final String[] parts = ChatMessage.recent[i].parts;
                        final int[] colors = ChatMessage.recent[i].getColors();
                        for (int j = 0; j < parts.length; ++j) {
                            drawTextWithColor(graphics, parts[j], 9, lineY, 20, colors[1], colors[0]);
                            lineY += Display2.lineHeight;
                        }
                    }
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (this.menuFlushTrigger) {
                // 向上滚动，当前内容滚出后换上后续消息
                this.scrollY -= 2;
                // A single message scrolls by its own line count; anything else scrolls two lines.
                // With lineHeight 16 and one line, the swap comes after 9 steps (18 > 16).
                int lineCount = ChatMessage.pending.length == 1 ? ChatMessage.pending[0].parts.length : 2;
                if (getBottomY() - scrollY > Display2.lineHeight * lineCount) {
                    // Queued history takes precedence over recent messages.
                    if (ChatMessage.history != null) {
                        ChatMessage.pending = ChatMessage.history;
                        ChatMessage.history = null;
                    } else {
                        ChatMessage.pending = ChatMessage.recent;
                        ChatMessage.recent = null;
                    }
                    if (ChatMessage.pending != null) {
                        flashStep = 0;
                    } else {
                        flashStep = -1;
                    }
                    if (ChatMessage.pending != null) {
                        recvChannel = ChatMessage.pending[0].channel;
                    }
                    this.menuFlushTrigger = false;
                    this.menuToggleAt = System.currentTimeMillis();
                    this.scrollY = getBottomY();
                }
            }
        }
        // 收起模式下在聊天区底部画一条按频道着色的闪烁条
        if (ChatMessage.mode == 1 && recvChannel != -1) {
            final int[] colors = ChatMessage.colorPairs[recvChannel];
            int color = colors[1];
            if (flashStep != -1 && MainCanvas.tick % 2L == 0L) {
                color = colors[0];
            }
            graphics.setColor(color);
            graphics.fillRect(0, getBottomY() + (Display2.lineHeight << 1) - 2, MainCanvas.viewWidth, 2);
            // flashStep swings between 0 and 30 in steps of 3. The colour alternates on even ticks
            // whenever flashStep is not -1.
            if (flashStep >= 30) {
                flashDelta = -3;
            } else if (flashStep <= 0) {
                flashDelta = 3;
            }
            flashStep += flashDelta;
        }
    }
}
