package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that also holds the game's state in static fields, so every reference to GameScreen
 * sees the same state.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Start time of the one-minute wait in skillId 43. The value 0 means no wait has started.
     */
    private static long lastTickTime = 0L;
    private long frameTime;
    public static GameScreen instance;
    public static Display display;
    public static Screen currentMessage;
    public static long frameMillis;
    public static PlayerData scene;
    public static Battle player;
    /**
     * Queue of ChatMessage actions. processTaskQueue only ever handles element 0.
     */
    public static Vector pendingEvents = new Vector();
    /**
     * Starts at -1. A choice in skillId 3 sets it to a value from 0 to 9.
     */
    public static int selectedIndex = -1;
    public static String chatText = "";
    public static boolean chatOpen = false;
    public static short tileWidth;
    public static short tileHeight;
    private static short lastX;
    private static short lastY;
    public static Vector buttons = new Vector();
    public static int pendingIndex = -1;
    private static int currentRoomId2;
    private static boolean specialCollectMode;
    public static boolean needsRedraw2;
    /**
     * 0xFFFFFF, which is white in 24-bit RGB.
     */
    private static int bgColor = 16777215;
    private static short[][] levelTable;
    private static int backColor;
    private static int dotOffsetX;
    public static short currentRoomId = -1;
    public static GameObject[] chats = null;
    static int activeUnit = -1;
    /**
     * Twelve labels for keys 11 to 22. Pressing a key whose entry is empty does nothing.
     */
    public static final String[] menuLabels = { "\u53d1\u8d77\u804a\u5929", "", "", "", "", "", "", "\u5730\u56fe\u5f00\u5173", "", "\u6539\u53d8\u79f0\u53f7", "\u56de\u590d\u5bc6\u804a", "" };
    private static int[][] buildingSlots = null;
    private static Image backBuffer = null;
    public static boolean busy = false;
    public static boolean hasPending;
    public static boolean ended;
    public static byte difficulty;
    public static int playerCount;
    /**
     * Any value above -1 pauses processTaskQueue entirely.
     */
    public static int activeIndex;
    public static int elapsedSeconds;
    
    private static void showMenu() {
        // Key 10 during a scene with something pending sends packet 44: byte 0 for difficulty 1,
        // byte 1 for difficulty 0. Other difficulties, a queued idle player or an ended session
        // send nothing.
        if (GameScreen.hasPending && Screen.sceneActive && consumeKey(10, true)) {
            if (!GameScreen.player.queuedIdle && !GameScreen.ended) {
                if (GameScreen.difficulty == 1) {
                    final Object[] payload = { new Integer(GameScreen.playerCount), new Integer(0), new Byte((byte)0) };
                    sendPacket((short)44, payload, false, 0L);
                }
                else if (GameScreen.difficulty == 0) {
                    final Object[] payload = { new Integer(GameScreen.playerCount), new Integer(0), new Byte((byte)1) };
                    sendPacket((short)44, payload, false, 0L);
                }
            }
        }
        // In this state keys 11 and up map to menuLabels, and otherwise to menuItems. handleInput
        // runs only in the menuItems branch.
        if (GameScreen.hasPending && !GameScreen.ended && GameScreen.difficulty != 0) {
            for (int i = 0; i < GameScreen.menuLabels.length; ++i) {
                if (consumeKey(11 + i, true)) {
                    final String string = GameScreen.menuLabels[i];
                    if (!string.equals("")) {
                        new Screen((byte)3).setText(string);
                    }
                }
            }
        }
        else {
            for (int j = 0; j < GameScreen.menuItems.length; ++j) {
                if (consumeKey(11 + j, true)) {
                    final String string2 = GameScreen.menuItems[j];
                    if (!string2.equals("")) {
                        new Screen((byte)3).setText(string2);
                    }
                }
            }
            // Opens screen 24 only when the pending count is positive, and passes that count
            // along.
            if (consumeKey(4, true) && GameObject.pendingCount > 0) {
                setScreen(new Screen((byte)24, new Object[] { new Integer(GameObject.pendingCount) }));
            }
            if (consumeKey(9, true)) {
                setScreen(new Screen((byte)3));
            }
            if (GameScreen.player != null) {
                GameScreen.player.handleInput();
                return;
            }
        }
    }
    
    // Runs the action at the head of the queue and returns its state.
    private static byte processTaskQueue(final boolean effectOnly) {
        // Only the head message is handled on each call.
        if (GameScreen.pendingEvents.size() == 0 || GameScreen.activeIndex > -1) {
            return 0;
        }
        final ChatMessage chatMessage = (ChatMessage)GameScreen.pendingEvents.elementAt(0);
        // With effectOnly, a head without an effect blocks the whole queue for this call. Later
        // messages are not examined.
        if (effectOnly && !chatMessage.hasEffect) {
            return 0;
        }
        // A level 0 message with args is dropped as soon as the player's box does not overlap the
        // rectangle in args.
        if (chatMessage.level == 0) {
            final int[] args;
            if ((args = chatMessage.args) != null) {
                final int[] box = GameScreen.player.getBox();
                if (!rectsOverlap(args[0], args[1], args[2], args[3], box[0], box[1], box[2], box[3])) {
                    removeAction(chatMessage);
                    return 0;
                }
            }
        }
        // A case that does not call removeAction leaves the message queued, so the same case runs
        // again on a later call.
        switch (chatMessage.skillId) {
            case 0: {
                final Screen currentMessage;
                (currentMessage = new Screen((byte)2)).fromRoomId = GameScreen.currentRoomId;
                currentMessage.toRoomId = (short)chatMessage.params[0];
                // Moving within the same room reloads nothing. Instead it queues a skillId 13
                // action that counts down from 10.
                if (currentMessage.fromRoomId == currentMessage.toRoomId) {
                    final ChatMessage actionMessage = new ChatMessage(13, 3, 0);
                    actionMessage.params[0] = chatMessage.params[1];
                    actionMessage.params[1] = chatMessage.params[2];
                    actionMessage.params[2] = 10;
                    addAction(actionMessage);
                }
                else {
                    // Both coordinates negative means no target position: -1 is passed on and
                    // entryFlag stays unset. If only one coordinate is negative, it still counts
                    // as a position.
                    if (chatMessage.params[1] < 0 && chatMessage.params[2] < 0) {
                        currentMessage.targetX = -1;
                        currentMessage.targetY = -1;
                    }
                    else {
                        currentMessage.targetX = (short)chatMessage.params[1];
                        currentMessage.targetY = (short)chatMessage.params[2];
                        currentMessage.entryFlag = (chatMessage.params[3] == 1);
                    }
                    // The scene is serialized and sent with the current room and position before
                    // clearRoomState runs, so the packet carries the state being left.
                    final byte[] serialize = GameScreen.scene.serialize();
                    Screen.mapLoaded = false;
                    final Object[] payload = { new Short(GameScreen.currentRoomId), new Short(GameScreen.player.posX), new Short(GameScreen.player.posY), serialize, new Boolean(false) };
                    sendPacket((short)55, payload, false, 0L);
                    try {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException ex) {}
                    clearRoomState();
                    Screen.sceneActive = false;
                    setScreen(currentMessage);
                    // Makes the canvas current again even if another Displayable was showing.
                    GameScreen.display.setCurrent(GameScreen.instance);
                }
                removeAction(chatMessage);
                break;
            }
            case 1: {
                if (!consumeKey(4, true) && !consumeKey(9, true)) {
                    break;
                }
                // The next page starts right after the current one (start params[0] plus count
                // params[2]). processValues gets the new start before the end test, and its result
                // becomes the next count.
                final int nextIndex = chatMessage.params[0] + chatMessage.params[2];
                chatMessage.params[2] = processValues((Object[])chatMessage.values[1], nextIndex, 3);
                // For example, pages of 3 over 9 entries start at 0, 3 and 6. The press that would
                // start at 9 ends the action.
                if (nextIndex >= ((Object[])chatMessage.values[1]).length) {
                    removeAction(chatMessage);
                    resetTimers();
                    break;
                }
                chatMessage.params[0] = nextIndex;
                break;
            }
            case 3: {
                // Keys 12 to 20 choose options 1 to 9, and key 11 chooses option 0. Each works
                // only when params[0] is at least the option number (10 for key 11). A key past
                // that limit is ignored and ends the key checks for this call.
                if (consumeKey(12, true)) {
                    if (chatMessage.params[0] >= 1) {
                        GameScreen.selectedIndex = 1;
                        removeAction(chatMessage);
                    }
                    break;
                }
                if (consumeKey(13, true)) {
                    if (chatMessage.params[0] >= 2) {
                        GameScreen.selectedIndex = 2;
                        removeAction(chatMessage);
                    }
                    break;
                }
                if (consumeKey(14, true)) {
                    if (chatMessage.params[0] >= 3) {
                        GameScreen.selectedIndex = 3;
                        removeAction(chatMessage);
                    }
                    break;
                }
                if (consumeKey(15, true)) {
                    if (chatMessage.params[0] >= 4) {
                        GameScreen.selectedIndex = 4;
                        removeAction(chatMessage);
                    }
                    break;
                }
                if (consumeKey(16, true)) {
                    if (chatMessage.params[0] >= 5) {
                        GameScreen.selectedIndex = 5;
                        removeAction(chatMessage);
                    }
                    break;
                }
                if (consumeKey(17, true)) {
                    if (chatMessage.params[0] >= 6) {
                        GameScreen.selectedIndex = 6;
                        removeAction(chatMessage);
                    }
                    break;
                }
                if (consumeKey(18, true)) {
                    if (chatMessage.params[0] >= 7) {
                        GameScreen.selectedIndex = 7;
                        removeAction(chatMessage);
                    }
                    break;
                }
                if (consumeKey(19, true)) {
                    if (chatMessage.params[0] >= 8) {
                        GameScreen.selectedIndex = 8;
                        removeAction(chatMessage);
                    }
                    break;
                }
                if (consumeKey(20, true)) {
                    if (chatMessage.params[0] >= 9) {
                        GameScreen.selectedIndex = 9;
                        removeAction(chatMessage);
                    }
                    break;
                }
                if (consumeKey(11, true)) {
                    if (chatMessage.params[0] >= 10) {
                        GameScreen.selectedIndex = 0;
                        removeAction(chatMessage);
                    }
                    break;
                }
                if (consumeKey(9, true)) {
                    // params[3] == 1 marks that the last page was reached. The next press returns
                    // to the first page.
                    if (chatMessage.params[3] == 1) {
                        chatMessage.params[3] = 0;
                        chatMessage.params[2] = 0;
                        break;
                    }
                    // page forward through the options
                    if (chatMessage.values.length > Screen.pageSize) {
                        // With pageSize 4 and 10 values, params[2] goes 0, 4, 8. At 8 no further
                        // page fits, so that press only sets params[3], and the press after it
                        // wraps back to 0.
                        if (chatMessage.params[2] + Screen.pageSize < chatMessage.values.length) {
                            chatMessage.params[2] += Screen.pageSize;
                            break;
                        }
                        chatMessage.params[3] = 1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                // The timer only runs while neither key is consumed. A negative value or either
                // key removes the action. Key 9 is not checked once key 4 has been consumed.
                if (!consumeKey(4, true) && !consumeKey(9, true) && chatMessage.params[0] >= 0) {
                    // Each call counts at least 75 ms: frameMillis 40 subtracts 75, while
                    // frameMillis 120 subtracts 120. The other countdowns and progress timers here
                    // use the same floor.
                    chatMessage.params[0] -= (GameScreen.frameMillis > 75L) ? GameScreen.frameMillis : 75L;
                    break;
                }
                removeAction(chatMessage);
                resetTimers();
                break;
            }
            case 6: {
                if (consumeKey(4, true) || consumeKey(9, true)) {
                    removeAction(chatMessage);
                    resetTimers();
                    final GameObject object;
                    // activeUnit is set from params[1] before the lookup, whether or not the
                    // object has storage.
                    if ((object = getObjectById(GameScreen.activeUnit = chatMessage.params[1])).storage) {
                        if (object.mode == 1) {
                            sendMessage(7, chatMessage.params[1], "");
                        }
                        else {
                            final int objectId = chatMessage.params[1];
                            (Screen.pendingRequest = new int[3])[0] = sendPacket((short)23, new Object[] { new Integer(objectId) }, false, 0L);
                            Screen.pendingRequest[1] = objectId;
                            Screen.pendingRequest[2] = 60000;
                        }
                    }
                }
                else if (consumeKey(10, true)) {
                    removeAction(chatMessage);
                    resetTimers();
                    break;
                }
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 16:
            case 17:
            case 18:
            case 19:
            case 24:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 33:
            case 34:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 46: {
                final int effect = chatMessage.getEffect();
                // If the page for the effect is unavailable, the message keeps level 3 and stays
                // queued, so it is tried again on a later call.
                if (!GameScreen.scene.hasPage(effect, false)) {
                    chatMessage.level = 3;
                    return 3;
                }
                chatMessage.level = 1;
                // params[1] marks that the script was started, so its state is set up only once.
                if (chatMessage.params[1] == 0) {
                    Screen.scriptId = effect;
                    Screen.scriptRunning = true;
                    Screen.scriptParam = chatMessage.params[0];
                    Screen.scriptText = (String)chatMessage.values[0];
                    chatMessage.params[1] = 1;
                }
                if (!Screen.dialogOpen && !Screen.menuOpen) {
                    Screen.scriptVisible = true;
                }
                // The action stays in the queue until the scene clears scriptRunning.
                if (Screen.scriptRunning) {
                    GameScreen.scene.execute(false);
                    break;
                }
                removeAction(chatMessage);
                break;
            }
            case 12: {
                if (consumeKey(4, true) || consumeKey(9, true)) {
                    removeAction(chatMessage);
                    resetTimers();
                    // When params[3] is 0 the action just closes. Otherwise it is replaced by a
                    // skillId 14 action over the same region, whose count holds the request id.
                    // needsRedraw2 is cleared so that action waits until it is set again.
                    if (chatMessage.params[3] != 0) {
                        final ChatMessage actionMessage2;
                        (actionMessage2 = new ChatMessage(14, 2, 0)).params[0] = 0;
                        actionMessage2.params[1] = 0;
                        actionMessage2.names = new String[] { "正在采集......", "" };
                        actionMessage2.setArgs(chatMessage.args[0], chatMessage.args[1], chatMessage.args[2], chatMessage.args[3]);
                        addAction(actionMessage2);
                        GameScreen.currentRoomId2 = chatMessage.params[0];
                        GameScreen.specialCollectMode = (chatMessage.params[1] == 1);
                        actionMessage2.count = sendPacket((short)95, new Object[] { new Integer(chatMessage.params[0]) }, false, 0L);
                        GameScreen.needsRedraw2 = false;
                    }
                    break;
                }
                if (consumeKey(10, true)) {
                    removeAction(chatMessage);
                    resetTimers();
                    break;
                }
                break;
            }
            case 13: {
                // Counting down from 10, the jump happens on the sixth call (value 5). The action
                // is removed once the value drops below 0, which is eleven calls in total.
                if (chatMessage.params[2] == 5) {
                    GameScreen.lastX = -1;
                    GameScreen.lastY = -1;
                    GameScreen.busy = false;
                    GameScreen.backBuffer = null;
                    // Tile coordinates become pixels and are cast to short, so a product above
                    // 32767 wraps to a negative value. For example, tile 10 with tileWidth 24
                    // gives 240.
                    GameScreen.player.posX = (short)(chatMessage.params[0] * GameScreen.tileWidth);
                    GameScreen.player.posY = (short)(chatMessage.params[1] * GameScreen.tileHeight);
                    clampCamera();
                }
                --chatMessage.params[2];
                if (chatMessage.params[2] < 0) {
                    removeAction(chatMessage);
                    break;
                }
                break;
            }
            case 44: {
                final GameObject objectById = getObjectById(chatMessage.params[0]);
                if (consumeKey(10, true)) {
                    removeAction(chatMessage);
                }
                else if (consumeKey(0, true)) {
                    // params[1] is the selected quest. Keys 0 and 1 keep it between 0 and the last
                    // index.
                    if (chatMessage.params[1] > 0) {
                        --chatMessage.params[1];
                    }
                }
                else if (consumeKey(1, true)) {
                    if (chatMessage.params[1] < objectById.getQuests().length - 1) {
                        ++chatMessage.params[1];
                    }
                }
                else if (consumeKey(4, true) || consumeKey(9, true)) {
                    final Quest[] quests;
                    // Confirming on an empty quest list just closes the action.
                    if ((quests = objectById.getQuests()).length == 0) {
                        removeAction(chatMessage);
                        break;
                    }
                    // Quest types other than 1, 2 and 3 leave the action queued.
                    switch (quests[chatMessage.params[1]].type) {
                        case 1:
                        case 3: {
                            removeAction(chatMessage);
                            GameScreen.pendingIndex = quests[chatMessage.params[1]].recordId;
                            break;
                        }
                        case 2: {
                            removeAction(chatMessage);
                            sendSelectAction(quests[chatMessage.params[1]].recordId);
                            break;
                        }
                    }
                }
                // Runs on every call of this case, including calls with no key pressed.
                resetTimers();
                break;
            }
            case 37: {
                chatMessage.params[0] -= (GameScreen.frameMillis > 75L) ? GameScreen.frameMillis : 75L;
                // Expiry only finishes the action when the session has ended, nothing is pending,
                // or difficulty is no longer 1. Otherwise the expired timer drives the branches
                // below.
                if (chatMessage.params[0] < 0 && (GameScreen.ended || !GameScreen.hasPending || GameScreen.difficulty != 1)) {
                    removeAction(chatMessage);
                    queueEvent((short)chatMessage.params[1], (short)chatMessage.params[2], (short)chatMessage.params[3], true);
                    break;
                }
                // This check comes before the resend branch, so the call after the second resend
                // lands here. It does not remove the action. Setting difficulty to 2 makes the
                // expiry test above pass on the next call, which then removes the action and
                // queues the event.
                if (chatMessage.params[4] >= 2) {
                    String s = "您已经离开队伍";
                    if (GameScreen.ended) {
                        s += "，您的队伍已解散";
                    }
                    else {
                        GameScreen.player.queuedIdle = true;
                    }
                    sendPacket((short)44, new Object[] { new Integer(GameScreen.playerCount), new Integer(0), new Byte((byte)2) }, false, 0L);
                    clearEntities();
                    GameScreen.difficulty = 2;
                    showMessage(s, (byte)0);
                    break;
                }
                // no answer yet: ask again every 4 seconds
                if (chatMessage.params[0] < -4000) {
                    sendPacket((short)44, new Object[] { new Integer(GameScreen.playerCount), new Integer(0), new Byte((byte)0) }, false, 0L);
                    // Resetting to -1 instead of 0 keeps the timer expired, so the next resend
                    // comes after another 4000 ms below zero. With 75 ms frames that is about 54
                    // calls.
                    chatMessage.params[0] = -1;
                    ++chatMessage.params[4];
                }
                break;
            }
            case 31: {
                if (consumeKey(9, true)) {
                    upsertEntry(chatMessage.params[0], null, true);
                    sendTaskRequest((short)chatMessage.params[0]);
                    removeAction(chatMessage);
                    resetTimers();
                    break;
                }
                if (consumeKey(10, true)) {
                    removeAction(chatMessage);
                    resetTimers();
                    break;
                }
                break;
            }
            case 22: {
                if (GameScreen.frameMillis < 75L) {
                    chatMessage.params[5] -= 75;
                }
                else {
                    chatMessage.params[5] -= GameScreen.frameMillis;
                }
                // Key 18 is checked before the timeout, so it still wins on the call where
                // params[5] drops below 0.
                if (consumeKey(18, true)) {
                    sendPacket((short)64, new Object[] { new Integer(chatMessage.params[4]), new Short(GameScreen.player.baseSpeed) }, false, 0L);
                    GameScreen.elapsedSeconds = chatMessage.params[4];
                    removeAction(chatMessage);
                    resetTimers();
                    break;
                }
                if (consumeKey(20, true) || chatMessage.params[5] < 0) {
                    removeAction(chatMessage);
                    resetTimers();
                    sendPacket((short)63, new Object[] { new Byte((byte)0), "拒绝PK", new Integer(chatMessage.params[4]) }, false, 0L);
                    break;
                }
                break;
            }
            case 23: {
                if (GameScreen.frameMillis < 75L) {
                    chatMessage.params[0] -= 75;
                }
                else {
                    chatMessage.params[0] -= GameScreen.frameMillis;
                }
                // Here the timeout is checked before the keys, so an expired timer wins over a key
                // pressed on the same call.
                if (chatMessage.params[0] < 0) {
                    sendPacket((short)41, new Object[] { new Integer(GameScreen.playerCount), new Byte((byte)1), "无响应" }, false, 0L);
                    removeAction(chatMessage);
                    resetTimers();
                    break;
                }
                if (consumeKey(12, true)) {
                    sendPacket((short)41, new Object[] { new Integer(GameScreen.playerCount), new Byte((byte)0), "" }, false, 0L);
                    sendEnterRequest();
                    removeAction(chatMessage);
                    resetTimers();
                    break;
                }
                if (consumeKey(13, true)) {
                    sendPacket((short)41, new Object[] { new Integer(GameScreen.playerCount), new Byte((byte)1), "" }, false, 0L);
                    removeAction(chatMessage);
                    resetTimers();
                    break;
                }
                break;
            }
            case 25: {
                // params[0] marks that the form was opened. The action then waits for chatOpen,
                // which is cleared just before the form opens.
                if (chatMessage.params[0] == 0) {
                    chatMessage.params[0] = 1;
                    GameScreen.chatOpen = false;
                    final Screen currentMessage2 = new Screen((byte)12);
                    Screen.inputTitle = chatMessage.names[0];
                    currentMessage2.form = new Form(Screen.inputTitle);
                    // Input is limited to 200 characters, with constraint 0 (TextField.ANY).
                    currentMessage2.form.append(new TextField("请输入:", null, 200, 0));
                    // Command types 8 and 2 are Command.ITEM and Command.BACK.
                    currentMessage2.form.addCommand(new Command("完成", 8, 0));
                    currentMessage2.form.addCommand(new Command("返回", 2, 0));
                    currentMessage2.form.setCommandListener(currentMessage2);
                    GameScreen.chatText = "";
                    GameScreen.display.setCurrent(currentMessage2.form);
                    break;
                }
                if (GameScreen.chatOpen) {
                    removeAction(chatMessage);
                    break;
                }
                break;
            }
            case 2: {
                if (consumeKey(9, true) || consumeKey(4, true) || chatMessage.params[0] < 0) {
                    removeAction(chatMessage);
                    resetTimers();
                    break;
                }
                chatMessage.params[0] -= (GameScreen.frameMillis > 75L) ? GameScreen.frameMillis : 75L;
                break;
            }
            case 5: {
                final Screen currentMessage3;
                (currentMessage3 = new Screen((byte)2)).menuType = ((!GameScreen.chats[chatMessage.params[0]].storage && (!GameScreen.hasPending || GameScreen.difficulty == 0 || !GameScreen.ended)) ? 50 : 52);
                currentMessage3.targetIndex = chatMessage.params[0];
                setScreen(currentMessage3);
                removeAction(chatMessage);
                break;
            }
            case 14: {
                // Until needsRedraw2 is set, the case returns 0 and leaves the level unchanged.
                // The exception is params[1] == 1, where any key cancels the wait.
                if (GameScreen.needsRedraw2) {
                    if (GameScreen.specialCollectMode) {
                        removeAction(chatMessage);
                        // The level is set after removal, so the call returns 1.
                        chatMessage.level = 1;
                        resetTimers();
                        sendTaskRequest((short)30006);
                        final ChatMessage actionMessage3;
                        (actionMessage3 = new ChatMessage(15, 1, 0)).params[0] = 0;
                        addAction(actionMessage3);
                        break;
                    }
                    // gathering takes 5000 ms; show progress as a percentage
                    chatMessage.params[0] += (GameScreen.frameMillis > 75L) ? GameScreen.frameMillis : 75L;
                    int percent;
                    // For example, 2500 ms gives 50%. Times past 5000 ms are capped at 100%.
                    if ((percent = chatMessage.params[0] * 100 / 5000) > 100) {
                        percent = 100;
                    }
                    chatMessage.names[1] = new StringBuffer().append("").append(percent).append("%").toString();
                    if (chatMessage.params[0] > 5000) {
                        sendPacket((short)97, new Object[] { new Integer(GameScreen.currentRoomId2), new Integer(500) }, false, 0L);
                        // Every slot whose first column matches the gathered id gets column 6 set
                        // to 0.
                        for (int k = 0; k < GameScreen.buildingSlots.length; ++k) {
                            if (GameScreen.buildingSlots[k][0] == GameScreen.currentRoomId2) {
                                GameScreen.buildingSlots[k][6] = 0;
                            }
                        }
                        removeAction(chatMessage);
                        resetTimers();
                    }
                }
                else if (chatMessage.params[1] == 1) {
                    if (hasKeyDown()) {
                        removeAction(chatMessage);
                        resetTimers();
                    }
                }
                else {
                    return 0;
                }
                break;
            }
            case 15: {
                if (!GameScreen.scene.hasPage(30006, false)) {
                    chatMessage.level = 3;
                    return 3;
                }
                chatMessage.level = 1;
                // gatherRunning is set only on the first call. Once the scene clears it,
                // gatherResult is sent and the action ends.
                if (chatMessage.params[0] == 0) {
                    Screen.gatherRunning = true;
                    chatMessage.params[0] = 1;
                }
                Screen.scriptVisible = false;
                GameScreen.scene.execute(false);
                if (!Screen.gatherRunning) {
                    sendPacket((short)97, new Object[] { new Integer(GameScreen.currentRoomId2), new Integer(Screen.gatherResult) }, false, 0L);
                    GameScreen.specialCollectMode = false;
                    removeAction(chatMessage);
                    break;
                }
                break;
            }
            case 20: {
                // Once values holds the rejection reply, finishNameEdit runs on every call and any
                // key removes the action.
                if (chatMessage.values != null) {
                    if (hasKeyDown()) {
                        removeAction(chatMessage);
                    }
                    Screen.finishNameEdit();
                    break;
                }
                if (Screen.nameEditAnswered) {
                    // A rejection restores the stats and keeps the action alive to show the reply.
                    if (Screen.nameEditRejected) {
                        chatMessage.values = new Object[] { Screen.lastReply };
                        GameScreen.player.restoreStats();
                        GameScreen.player.recalcBonus();
                        GameScreen.player.savedStats = null;
                        break;
                    }
                    GameScreen.player.savedStats = null;
                    removeAction(chatMessage);
                    Screen.finishNameEdit();
                    showMessage("修改已成功", (byte)3);
                }
                break;
            }
            case 43: {
                if (chatMessage.values != null) {
                    if (hasKeyDown()) {
                        removeAction(chatMessage);
                    }
                    Screen.finishEquipEdit();
                    break;
                }
                // give up waiting for the answer after one minute
                if (GameScreen.lastTickTime == 0L) {
                    GameScreen.lastTickTime = System.currentTimeMillis();
                }
                // The wait can be removed here and still have an answer handled further down in
                // the same call.
                if (System.currentTimeMillis() - GameScreen.lastTickTime >= 60000L) {
                    removeAction(chatMessage);
                    GameScreen.lastTickTime = 0L;
                }
                if (Screen.equipAnswered) {
                    if (Screen.equipRejected) {
                        chatMessage.values = new Object[] { Screen.lastReply };
                        final Battle player;
                        // A rejection copies counts, levels and savedStorage back over the pending
                        // copies, each only when its source array exists.
                        if ((player = GameScreen.player).counts != null) {
                            System.arraycopy(player.counts, 0, player.pendingCounts, 0, player.counts.length);
                        }
                        if (player.levels != null) {
                            System.arraycopy(player.levels, 0, player.pendingLevels, 0, player.levels.length);
                        }
                        if (player.savedStorage != null) {
                            System.arraycopy(player.savedStorage, 0, player.storageCopy, 0, player.savedStorage.length);
                        }
                        GameScreen.player.recalcBonus();
                        GameScreen.player.savedStats = null;
                        break;
                    }
                    GameScreen.player.clearPending();
                    GameScreen.player.equipSlots = Screen.readEquipSlots();
                    GameScreen.player.setPendingList(new Vector());
                    GameScreen.player.recalcBonus();
                    GameScreen.player.savedStats = null;
                    removeAction(chatMessage);
                    Screen.finishEquipEdit();
                }
                break;
            }
            case 32: {
                if (hasKeyDown()) {
                    removeAction(chatMessage);
                    break;
                }
                break;
            }
            case 45: {
                chatMessage.params[2] += (GameScreen.frameMillis > 75L) ? GameScreen.frameMillis : 75L;
                // params[2] accumulates elapsed time until it reaches the duration held in
                // params[1].
                if (chatMessage.params[2] >= chatMessage.params[1]) {
                    removeAction(chatMessage);
                    break;
                }
                break;
            }
        }
        return chatMessage.level;
    }
}
