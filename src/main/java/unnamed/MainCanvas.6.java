package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {

    private long frameTime;
    public static MainCanvas instance;
    public static Display display;
    public static Display2 currentScreen;
    public static Display2 currentMessage;
    private static short frameAccumulator;
    public static ScriptInterpreter scene;
    public static Player player;
    public static Vector pendingEvents = new Vector();
    public static boolean chatOpen = false;
    public static short tileWidth;
    public static short tileHeight;
    public static Hashtable itemTable = new Hashtable();
    public static Vector buttons = new Vector();
    public static boolean needsRedraw = false;
    public static Vector activeLinks = new Vector();
    public static boolean needsRedraw2;
    private static int backColor = 16777215;
    private static int frameDelay2 = 1000;
    private static int dotOffsetX;
    public static short currentRoomId = -1;
    public static short targetId = -1;
    private static byte currentLayer = -1;
    public static Actor[] chats = null;
    public static Hashtable countdowns = new Hashtable();
    public static boolean hasPendingRoom = false;
    private static int[][] buildingSlots = null;
    public static Hashtable entityById = new Hashtable();
    public static Vector activeActors = new Vector();
    private static Hashtable itemPrices;
    public static boolean hasPending;
    public static byte difficulty;
    private static Actor defaultNpc;
    public static int activeIndex;
    private static int[] slotIds;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] levels;
    private static boolean[] holdFlags;
    private static int[] packedValues;
    private static int[] bonusA;
    private static int[] bonusB;
    private static byte[] stateValues;
    public static boolean playerHoldFlag;

    /**
     * Every case reads its fields in the exact order the sender wrote them. A case that returns
     * early must still have consumed what it needs, because the packet is not re-read.
     */
    public static void handleMessage(Packet packet) {
        switch (packet.command) {
            case 11:
                {
                    // The stream is declared outside the try so both exit paths can close it. Only
                    // sub-commands 1 and 2 assign it; the rest leave it null.
                    ByteArrayInputStream stream = null;
                    short id = packet.readShort();
                    short subCommand = packet.readShort();
                    try {
                        switch (subCommand) {
                            case 1:
                                {
                                    // full scene load
                                    byte[] packageData = packet.readBytes();
                                    byte[] savedState = packet.readBytes();
                                    ScriptInterpreter interpreter = new ScriptInterpreter();
                                    scene = interpreter;
                                    interpreter.savedState = savedState;
                                    interpreter.sp = -1;
                                    interpreter.pageData = new Object[0];
                                    interpreter.pageStrings = new Object[0];
                                    interpreter.pageShorts = new Object[0];
                                    interpreter.pageIds = new short[0];
                                    interpreter.pageFlags = new String[0];
                                    interpreter.pageExtras = new Object[0];
                                    interpreter.pageInts = new Object[0];
                                    interpreter.pageObjects = new Object[0];
                                    interpreter.random = new Random(System.currentTimeMillis());
                                    // All packet fields are read before anything is applied. The
                                    // read order is package, saved state, links, item ids, record
                                    // ids, titles, display name.
                                    byte[] linkData = packet.readBytes();
                                    short[] itemIds = packet.readShorts();
                                    short[] recordIds = packet.readShorts();
                                    String[] titles = packet.readStrings();
                                    Display2.displayName = packet.readString();
                                    // itemTable is used as a set, with each key also stored as its
                                    // value. A repeated id overwrites the same entry, and entries
                                    // from earlier loads stay.
                                    for (int i = 0; i < itemIds.length; i++) {
                                        Integer integer = new Integer(itemIds[i]);
                                        itemTable.put(integer, integer);
                                    }
                                    loadPackage(stream = new ByteArrayInputStream(packageData));
                                    // currentScreen must be non-null once the package has loaded,
                                    // or the whole load aborts in the catch. The low 4 bits of
                                    // roomWord give the layer; for example, roomWord 0x0123 gives
                                    // layer 3, while currentRoomId keeps the full word.
                                    currentLayer = (byte) (currentScreen.roomWord & 0xf);
                                    currentRoomId = currentScreen.roomWord;
                                    applyMapState((int) currentLayer, currentScreen.mapX, currentScreen.mapY,
                                            currentScreen.overlay);
                                    // Links are attached only to owners that getObjectById can
                                    // find at this point. Links for any other owner are dropped,
                                    // so this runs after the map state is applied.
                                    loadState(linkData, recordIds, titles);
                                    Actor actor;
                                    // findActor must return an actor for the player's own entity
                                    // whenever hasPending is set.
                                    if (hasPending && (actor = findActor(((Player2) player).entityId)).roomId != currentRoomId) {
                                        setMoveTarget(actor, currentRoomId, player.posX, player.posY, player.direction);
                                    }
                                    // If the display is not ready, the screen is cleared and the
                                    // saved state is discarded.
                                    if (!Display2.ready) {
                                        setScreen((Display2) null);
                                        scene.savedState = null;
                                    }
                                    Display2.loaded = true;
                                    Display2.busy = false;
                                    needsRedraw = true;
                                    break;
                                }
                            case 2:
                                {
                                    // a task was accepted
                                    byte[] taskData = packet.readBytes();
                                    PageSpec task = PageSpec.read(stream = new ByteArrayInputStream(taskData));
                                    // The hasPage check keeps a repeated acceptance from adding
                                    // the same page twice.
                                    if (!scene.hasPage((int) task.taskId, true)) {
                                        scene.addPage(task);
                                    }
                                    // Ids below reservedIdStart only post a chat line. Ids in
                                    // [reservedIdStart, reservedIdEnd) are also cached on the
                                    // device. Ids at or above reservedIdEnd are only added to the
                                    // scene.
                                    if (task.taskId < ScriptInterpreter.reservedIdStart) {
                                        ChatMessage.addMessage("\u63a5\u53d7\u4efb\u52a1:" + task.taskName);
                                        needsRedraw = true;
                                        break;
                                    }
                                    short taskId = task.taskId;
                                    if (taskId >= ScriptInterpreter.reservedIdStart && taskId < ScriptInterpreter.reservedIdEnd) {
                                        // cache the task in the record store and remember its record index
                                        short recordIndex = (short) (maxItemId() + 1);
                                        saveRecord("taskui_data", taskData, (byte) recordIndex);
                                        itemPrices.put(new Integer(taskId), new Integer(recordIndex));
                                        // The id-to-index table is rewritten after every new entry
                                        // so the stored copy matches itemPrices.
                                        saveRecord("taskui_data", serializeItems(), (byte) 0);
                                    }
                                    break;
                                }
                            case 3:
                            case 4:
                                {
                                    byte[] templateData = packet.readBytes();
                                    DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(templateData));
                                    ActorTemplate template;
                                    (template = new ActorTemplate()).load(dataStream);
                                    // Sub-command 3 sets the NPC tile set for id, and 4 sets the
                                    // actor tile set.
                                    if (subCommand == 3) {
                                        setNpcTileSet(id, template);
                                        break;
                                    }
                                    setActorTileSet(id, template);
                                    break;
                                }
                            case 5:
                                try {
                                    byte[] templateData = packet.readBytes();
                                    DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(templateData));
                                    ActorTemplate template;
                                    (template = new ActorTemplate()).load(dataStream);
                                    // The template goes to every slot whose index equals id. With
                                    // no screen or no slot list, the template is read and then
                                    // ignored.
                                    if (currentScreen != null && currentScreen.getState().slotList != null) {
                                        for (int i = 0; i < currentScreen.getState().slotList.size(); i++) {
                                            Slot slot;
                                            if ((slot = (Slot) currentScreen.getState().slotList.elementAt(i)).index == id) {
                                                slot.template = template;
                                            }
                                        }
                                    }
                                    break;
                                } catch (IOException e) {
                                    break;
                                }
                            case 6:
                                {
                                    // Null ids and titles make loadState rebuild only the links
                                    // and leave buttons unchanged.
                                    loadState(packet.readBytes(), null, null);
                                    break;
                                }
                            case 10:
                                {
                                    byte[] screenData = packet.readBytes();
                                    Display2 screen;
                                    setScreen(screen = new Display2((byte) 19));
                                    screen.dataBytes = screenData;
                                    screen.init();
                                    Display2.pendingData = null;
                                    break;
                                }
                            default:
                                break;
                        }
                    } catch (Throwable e) {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception e2) {
                            }
                        }
                        return;
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                        }
                    }
                    return;
                }
            case 12:
                {
                    // position update of another actor
                    try {
                        // defaultNpc is a reused scratch actor. It is never stored directly,
                        // because cacheRoom copies it into a new Actor. If the read fails, the
                        // fields from the previous update remain and processing continues.
                        defaultNpc.read(packet);
                        defaultNpc.stage = 0;
                        defaultNpc.moving = false;
                    } catch (IOException e) {
                    }
                    Actor update;
                    // Updates about the player's own entity are ignored.
                    if ((update = defaultNpc).actorId != ((Player2) player).entityId) {
                        Actor cached = findCachedActor(update.actorId);
                        Actor tracked = null;
                        if (hasPending) {
                            tracked = findActor(update.actorId);
                        }
                        // In these updates, width and height carry the position passed to moveTo
                        // and setMoveTarget. Tracked actors exist only while hasPending is set.
                        if (tracked != null) {
                            if (cached != null) {
                                // With extra data the whole actor is copied. Otherwise only room,
                                // position, layer and heading are taken, and any queued path is
                                // cleared.
                                if (update.hasExtra) {
                                    try {
                                        cached.copyFrom(update, true);
                                    } catch (IOException e) {
                                    }
                                } else {
                                    cached.roomId = update.roomId;
                                    cached.width = update.width;
                                    cached.height = update.height;
                                    cached.pendingPath = null;
                                    cached.layer = update.layer;
                                    tracked.layer = update.layer;
                                    cached.setHeading(update.heading);
                                }
                            }
                            if (update.hasExtra) {
                                try {
                                    tracked.copyFrom(update, false);
                                } catch (IOException e) {
                                }
                            }
                            // A tracked actor with no cached copy is cached, keeping its stage and
                            // moving flags.
                            if (cached == null) {
                                cacheRoom(tracked, true);
                            }
                            if (update.roomId != currentRoomId) {
                                // With difficulty 1 and a tracked actor at stage 2, the view
                                // follows it into its new room. Room -1 never triggers a map load.
                                if (update.roomId != -1 && difficulty == 1 && tracked.stage == 2) {
                                    tracked.pendingPath = null;
                                    moveActiveEntities(update.roomId, update.width, update.height, update.layer);
                                    loadMap(update.roomId, (short) update.width, (short) update.height, false);
                                    refreshView();
                                }
                                setMoveTarget(tracked, update.roomId, update.width, update.height, update.layer);
                                break;
                            }
                            if (tracked.roomId != currentRoomId) {
                                setMoveTarget(tracked, update.roomId, update.width, update.height, update.layer);
                            }
                            // In the same room, an actor moves at once only if it is at stage 2 or
                            // idle. Otherwise it finishes its current move.
                            if (tracked.stage == 2 || !tracked.moving) {
                                tracked.moveTo((short) update.width, (short) update.height);
                                break;
                            }
                        } else if (update.roomId == currentRoomId) {
                            if (cached != null) {
                                if (update.hasExtra) {
                                    try {
                                        cached.copyFrom(update, false);
                                    } catch (IOException e) {
                                    }
                                }
                                cached.layer = update.layer;
                                cached.setHeading(update.heading);
                                cached.moveTo((short) update.width, (short) update.height);
                                break;
                            }
                            // Untracked actors in this room are cached until entityById holds 23
                            // entries. Later ones are ignored until space is freed.
                            if (entityById.size() < 23) {
                                cacheRoom(update, false);
                                break;
                            }
                        } else {
                            // An untracked actor outside this room leaves the cache. An unknown id
                            // changes nothing.
                            removeRoom(update.actorId);
                        }
                    }
                    return;
                }
            case 50:
                // This only acts while a screen of type 18 is showing. Otherwise the packet is
                // ignored.
                if (currentScreen != null && currentScreen.screenType == 18) {
                    setScreen((Display2) null);
                    stopGame();
                    showMessage("\u6218\u6597\u5f02\u5e38......", (byte) 0);
                    return;
                }
                break;
            case 52:
            case 67:
                {
                    if (hasPendingRoom) {
                        refreshView();
                        setScreen((Display2) null);
                    }
                    // A leading 1 means the int that follows is read and discarded. Otherwise
                    // battle state is loaded only when that int equals activeIndex.
                    if (packet.readByte() == 1) {
                        packet.readInt();
                        return;
                    }
                    if (activeIndex == packet.readInt()) {
                        loadBattleState(packet, false);
                        return;
                    }
                    break;
                }
            case 80:
                {
                    // visibility and position of map objects
                    short count = packet.readShort();
                    for (int i = 0; i < count; i++) {
                        boolean visible = packet.readByte() == 1;
                        int objectId;
                        // Bits 13-15 of the object id select the kind; for example, 0x2005 gives
                        // kind 1. The position packs x in the high 16 bits and y in the low 16;
                        // for example, 0x00400020 gives x 64 and y 32.
                        byte kind = (byte) ((objectId = packet.readInt()) >> 13 & 7);
                        int packedPos;
                        int posX = (packedPos = packet.readInt()) >> 16 & 0xffff;
                        int posY = packedPos & 0xffff;
                        switch (kind) {
                            case 0:
                                {
                                    Actor actor;
                                    if ((actor = getObjectById(objectId)) != null) {
                                        actor.visible = visible;
                                    }
                                    // A zero coordinate means no position was sent. Kinds 0 and 2
                                    // divide by the tile size to get tile coordinates, so x 64
                                    // with tileWidth 16 gives column 4. Kind 1 keeps the raw
                                    // values.
                                    if (posX > 0 && posY > 0 && actor != null) {
                                        actor.width = posX / tileWidth;
                                        actor.height = posY / tileHeight;
                                    }
                                    break;
                                }
                            case 1:
                                {
                                    Actor actor = null;
                                    // chats must be non-null whenever a kind-1 object arrives.
                                    for (int j = 0; j < chats.length; j++) {
                                        if (chats[j].actorId == objectId) {
                                            actor = chats[j];
                                            break;
                                        }
                                    }
                                    if (posX > 0 && posY > 0 && actor != null) {
                                        actor.width = posX;
                                        actor.height = posY;
                                    }
                                    // Fixed actors just toggle visibility. Others are only handed
                                    // a countdown of -2 when they become visible.
                                    if (actor != null && actor.fixed) {
                                        actor.visible = visible;
                                        break;
                                    }
                                    if (actor != null && visible) {
                                        countdowns.put(new Integer(actor.actorId), new Integer(-2));
                                    }
                                    break;
                                }
                            case 2:
                                // Every row with a matching id is updated. Column 0 holds the id,
                                // 1 and 2 the tile position, and 6 the visibility flag.
                                for (int j = 0; j < buildingSlots.length; j++) {
                                    if (buildingSlots[j][0] == objectId) {
                                        buildingSlots[j][6] = visible ? 1 : 0;
                                        if (posX > 0 && posY > 0) {
                                            buildingSlots[j][1] = posX / tileWidth;
                                            buildingSlots[j][2] = posY / tileHeight;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
            case 230:
                {
                    // a link moves between two actors
                    short linkId = packet.readShort();
                    int fromId = packet.readInt();
                    int toId = packet.readInt();
                    byte type = packet.readByte();
                    Actor source = null;
                    Actor target = null;
                    // Type 1 moves the link from fromId to toId, and type 2 moves it the other
                    // way. Type 3 deletes it from toId's list, so that owner must exist.
                    switch (type) {
                        case 1:
                            source = getObjectById(fromId);
                            target = getObjectById(toId);
                            break;
                        case 2:
                            source = getObjectById(toId);
                            target = getObjectById(fromId);
                            break;
                        case 3:
                            {
                                Actor owner = getObjectById(toId);
                                owner.children.removeElement(owner.findLink(linkId));
                                source = null;
                                break;
                            }
                        default:
                            break;
                    }
                    // findLink must return the link here. When both ids are equal, only its type
                    // changes.
                    if (source != null) {
                        Record link;
                        (link = source.findLink(linkId)).type = type;
                        if (toId != fromId) {
                            source.children.removeElement(link);
                            if (target != null) {
                                if (target.children == null) {
                                    target.children = new Vector();
                                }
                                int index;
                                // If the target already holds the link, it is replaced in place
                                // rather than added a second time.
                                if ((index = target.children.indexOf(link)) != -1) {
                                    target.children.setElementAt(link, index);
                                    break;
                                }
                                target.children.addElement(link);
                                return;
                            }
                        }
                        break;
                    }
                    // The title string is present and read only when a type-2 link has no source
                    // but a target exists.
                    if (type == 2 && target != null) {
                        Record link = target.addLink(linkId, type, packet.readString());
                        activeLinks.addElement(link);
                        return;
                    }
                    break;
                }
            case 3000:
                {
                    short skillId = packet.readShort();
                    int index;
                    if ((index = Skill.indexOf(skillId)) != -1) {
                        setScreen((Display2) null);
                        sendMessage(index, 0, "");
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void loadState(byte[] data, short[] recordIds, String[] titles) throws IOException {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        activeLinks.removeAllElements();
        // The count is a signed byte, so at most 127 links are read. Links whose owner is not
        // found are still consumed from the stream.
        byte linkCount = stream.readByte();
        for (int i = 0; i < linkCount; i++) {
            int ownerId = stream.readInt();
            short linkId = stream.readShort();
            byte type = stream.readByte();
            String title = stream.readUTF();
            Actor owner;
            if ((owner = getObjectById(ownerId)) != null) {
                Record link = owner.addLink(linkId, type, title);
                activeLinks.addElement(link);
            }
        }
        // Buttons are rebuilt only for a non-empty id list. titles must be at least as long as
        // recordIds, and records that already exist keep their own title.
        if (recordIds != null && recordIds.length != 0) {
            buttons.removeAllElements();
            for (int i = 0; i < recordIds.length; i++) {
                Record record;
                if ((record = findRecord(recordIds[i], false)) == null) {
                    (record = new Record()).recordId = recordIds[i];
                    record.title = titles[i];
                }
                buttons.addElement(record);
            }
        }
        rebuildEntityList();
    }

    private static void loadBattleState(Packet packet, boolean flag) {
        Display2 screen;
        (screen = getChatScreen()).getState().turn = packet.readShort();
        byte actionCount = packet.readByte();
        screen.getState().actionList = new Vector(actionCount);
        for (int i = 0; i < actionCount; i++) {
            byte[] actionData = packet.readBytes();
            BattleAction action;
            (action = new BattleAction()).load(actionData, screen.getState().playerList, screen.getState().slotList);
            screen.getState().actionList.addElement(action);
        }
        int size;
        // One entry is read per player and per slot, in that order. applyPendingNodes consumes
        // these arrays and then clears them.
        slotIds = new int[size = screen.getState().playerList.size() + screen.getState().slotList.size()];
        slotX = new int[size];
        slotY = new int[size];
        bonusA = new int[size];
        bonusB = new int[size];
        stateValues = new byte[size];
        levels = new int[size];
        holdFlags = new boolean[size];
        packedValues = new int[size];
        for (int i = 0; i < size; i++) {
            byte slotId = packet.readByte();
            int level = packet.readInt();
            int x = packet.readInt();
            int y = packet.readInt();
            int first = packet.readInt();
            int second = packet.readInt();
            byte state = packet.readByte();
            boolean hold = packet.readBool();
            int packed = packet.readInt();
            slotIds[i] = slotId;
            slotX[i] = x;
            slotY[i] = y;
            levels[i] = level;
            holdFlags[i] = hold;
            packedValues[i] = packed;
            bonusA[i] = first;
            bonusB[i] = second;
            stateValues[i] = state;
        }
        Display2 chatScreen;
        if ((chatScreen = getChatScreen()) != null) {
            // The phase byte is read only when a chat screen exists.
            chatScreen.getState().phase = packet.readByte();
            chatScreen.getState().setPhase(5);
        }
        applyPendingNodes(false);
        player.attackPoint = null;
        player.frameIndex = -1;
        player.frameCounter = 0;
    }

    /**
     * Returns the first node with a matching id, or null.
     */
    private static Player2 findNode(Vector vector, int id) {
        for (int i = 0; i < vector.size(); i++) {
            Player2 node;
            if ((node = (Player2) vector.elementAt(i)).id == id) {
                return node;
            }
        }
        return null;
    }

    private static void applyPendingNodes(boolean flag) {
        if (slotIds != null) {
            Display2 screen = getChatScreen();
            for (int i = 0; i < slotIds.length; i++) {
                Player2 node = null;
                int slot;
                // positive slots index the player list, negative ones the slot list
                if ((slot = slotIds[i]) > 0) {
                    // Slot 3 maps to player-list id 2, and slot -1 maps to slot-list id 0. A slot
                    // of 0, or an id with no node, leaves node null and throws.
                    node = findNode(screen.getState().playerList, slot - 1);
                } else if (slot < 0) {
                    node = findNode(screen.getState().slotList, -slot - 1);
                }
                node.attrs[23] = slotX[i];
                node.attrs[24] = slotY[i];
                node.attrs[13] = bonusA[i];
                node.attrs[14] = bonusB[i];
                node.state = stateValues[i];
                node.level = levels[i];
                if (node == player) {
                    if (packedValues[i] != 0) {
                        // The high 16 bits are the item id and the low 16 the bonus, which is
                        // stored negated. For example, 0x00070005 adds item 7 with bonus -5.
                        int itemId = packedValues[i] >> 16;
                        short bonus = (short) (packedValues[i] & 0xffff);
                        Item item;
                        (item = new Item((byte) 0)).itemId = itemId;
                        item.bonus = (short) -bonus;
                        player.addItem(item, 1);
                    }
                    playerHoldFlag = holdFlags[i];
                }
            }
            // Clearing slotIds makes each battle state apply only once.
            slotIds = null;
        }
    }

    private static void removeRoom(int id) {
        Actor actor = (Actor) entityById.remove(new Integer(id));
        activeActors.removeElement(actor);
    }

    /**
     * The copy lets callers pass the scratch defaultNpc safely. If the copy fails, the partly
     * filled copy is still stored. Without copyState, stage and moving keep the new actor's
     * defaults.
     */
    public static void cacheRoom(Actor source, boolean copyState) {
        Actor copy = new Actor((byte) 1);
        try {
            copy.copyFrom(source, true);
        } catch (IOException e) {
        }
        if (copyState) {
            copy.stage = source.stage;
            copy.moving = source.moving;
        }
        entityById.put(new Integer(source.actorId), copy);
        activeActors.addElement(copy);
    }

    /**
     * Returns null when the id has no stored index or the record does not parse.
     */
    private static PageSpec loadTask(short taskId) {
        PageSpec task = null;
        Integer key = new Integer(taskId);
        Integer recordIndex;
        if ((recordIndex = (Integer) itemPrices.get(key)) != null) {
            byte[] data = loadRecord("taskui_data", (byte) recordIndex.intValue());
            try {
                task = PageSpec.read(new DataInputStream(new ByteArrayInputStream(data)));
            } catch (Exception e) {
                task = null;
            }
        }
        return task;
    }

    public static int sendTaskRequest(short taskId) {
        PageSpec task;
        // A locally cached task is added straight to the scene, and no request is sent. The -1
        // returned here is also returned when writing fails.
        if ((task = loadTask(taskId)) != null) {
            scene.addPage(task);
            return -1;
        }
        Packet packet = new Packet((short) 11);
        try {
            packet.writeString("SE-K700");
            packet.writeShort((short) -1);
            packet.writeShort((short) 2);
            packet.writeShort(taskId);
            packet.finish();
            Display2.send(packet);
            return packet.requestId;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int sendEnterRequest() {
        // The base position and room are recorded before the request, so they match what is sent.
        frameAccumulator = 0;
        player.baseX = player.posX;
        player.baseY = player.posY;
        player.moveSpeed = currentRoomId;
        Packet packet = new Packet((short) 12);
        try {
            packet.writeShort(currentRoomId);
            packet.writeInt(player.getX());
            packet.writeInt(player.getY());
            packet.writeBool(true);
            packet.writeByte(currentScreen == null ? (byte) -1 : currentScreen.getMode());
            packet.finish();
            Display2.send(packet);
            return packet.requestId;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int sendMoveRequest(byte action, int chatIndex, Vector slots) {
        Packet packet = new Packet((short) 34);
        try {
            packet.writeByte(action);
            // While the player is moving, -1 is sent in place of attrs[23].
            if (player.isMoving()) {
                packet.writeInt(-1);
            } else {
                packet.writeInt(player.attrs[23]);
            }
            packet.writeInt(player.attrs[24]);
            packet.writeInt(0);
            packet.writeInt(0);
            packet.writeInt(chats[chatIndex].actorId);
            // The slot count is written as one byte. Each slot follows as its uid plus 1 if
            // equipped, or 2 otherwise.
            packet.writeByte((byte) slots.size());
            for (int i = 0; i < slots.size(); i++) {
                Slot slot = (Slot) slots.elementAt(i);
                packet.writeInt(slot.uid);
                if (slot.isEquipped()) {
                    packet.writeByte((byte) 1);
                } else {
                    slot.unequip();
                    packet.writeByte((byte) 2);
                }
            }
            packet.finish();
            Display2.send(packet);
            return packet.requestId;
        } catch (IOException e) {
            return -1;
        }
    }

    // reads the big-endian 32-bit value stored at bytes 4..7
    public static long readInt32(byte[] data, int offset, int length) {
        long value = 0L;
        // Each byte is masked with 0xff, so the result is never negative. For example, bytes 00 00
        // 01 02 give 258.
        for (int i = 0; i < 4; i++) {
            value = (value << 8) + (data[4 + i] & 0xff);
        }
        return value;
    }

    // stores data in the record whose first byte is the key, or adds a new record
    public static boolean saveRecord(String name, byte[] data, byte key) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(name, true))
                    .enumerateRecords(null, null, false);
            int recordId = -1;
            while (enumeration.hasNextElement()) {
                int nextRecordId = enumeration.nextRecordId();
                byte[] record;
                // Empty records are skipped, and the first record whose key matches wins.
                if ((record = store.getRecord(nextRecordId)).length > 0 && record[0] == key) {
                    recordId = nextRecordId;
                    break;
                }
            }
            enumeration.destroy();
            // The stored record is the key followed by the data; for example, key 5 with data {9,
            // 8} is stored as {5, 9, 8}.
            byte[] keyed = new byte[data.length + 1];
            System.arraycopy(data, 0, keyed, 1, data.length);
            keyed[0] = key;
            if (recordId == -1) {
                store.addRecord(keyed, 0, keyed.length);
            } else {
                store.setRecord(recordId, keyed, 0, keyed.length);
            }
        } catch (Exception e) {
            // Any record-store failure returns false. The store is closed on every path.
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }
}
