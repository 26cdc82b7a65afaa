package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable {
    private static long lastTickTime = 0L;
    private long lastKeyTime;
    private static boolean keyRepeat = false;
    public static MainCanvas instance;
    public static Display display;
    public static Display2 currentScreen;
    public static Display2 currentMessage;
    private static boolean needsRedraw;
    public static long frameMillis;
    private static short frameAccumulator;
    public static long tick;
    public static ScriptInterpreter scene;
    public static Player player;
    public static Vector pendingEvents = new Vector();
    public static int selectedIndex = -1;
    public static String chatText = "";
    public static boolean chatOpen = false;
    private static byte defaultTile;
    private static short mapCols;
    private static short mapHeight;
    public static short tileWidth;
    public static short tileHeight;
    public static short cameraX;
    public static short cameraY;
    public static short viewWidth;
    public static short viewHeight;
    private static short lastX;
    private static short lastY;
    public static Hashtable itemTable = new Hashtable();
    public static Vector buttons = new Vector();
    public static int focusIndex = -1;
    public static boolean focusLocked = false;
    public static Vector popupList = new Vector();
    public static Vector popupQueue = new Vector();
    private static int popupTimer;
    private static boolean popupShown;
    public static boolean popupActive;
    public static int popupX = 0;
    public static int popupY = 0;
    public static boolean popupDirty = false;
    private static byte[][] mapLayers;
    private static byte[][] collisionLayers;
    public static boolean minimapHidden = false;
    private static boolean warnedMonster = false;
    private static boolean loaded = false;
    public static boolean fullscreen = false;
    public static short shake = 0;
    public static short hudShift = 0;
    public static short[] configValues = new short[10];
    private static byte renderMode = 1;
    private static byte anchorFlags = 20;
    private static Image cachedImage;
    private static int hudX = 32;
    private static int hudY = 32;
    private static int[] blinkColors = {0, 16777215};
    private static int backColor = 16777215;
    private static int tileAlphaMask = -1610612736;
    private static int borderOffset = 0;
    private static int borderWidth = 4;
    private static int borderPhase = 0;
    private static short[][] doorPoints;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int refreshInterval = 1000;
    private static int markerX;
    private static int markerY;
    private static byte[] markerData;
    public static short currentRoomId = -1;
    private static String coordPrefix = "";
    public static short targetId = -1;
    private static byte cursorFrame = -1;
    public static byte cursorImage = -1;
    public static byte cursorState = -1;
    public static byte heroY = -1;
    private static byte dirty = 0;
    private static short[][] spawnPoints = null;
    private static Actor[] objects = null;
    public static Actor[] chats = null;
    public static Hashtable countdowns = new Hashtable();
    private static Hashtable cache = new Hashtable();
    private static short[][] triggers = null;
    private static String[] markerLabels = null;
    static int triggerIndex = -1;
    private static int tick2 = 0;
    public static boolean blink = false;
    public static boolean hasPendingRoom = false;
    public static String pendingRoomName = null;
    private static String[] menuLabels = {"\u53d1\u8d77\u804a\u5929", "\u6253\u5f00\u83dc\u5355", "",
            "\u5468\u56f4\u73a9\u5bb6", "", "\u4f11\u606f", "", "\u5730\u56fe\u5f00\u5173", "",
            "\u6539\u53d8\u79f0\u53f7", "\u56de\u590d\u5bc6\u804a", "\u804a\u5929\u8bb0\u5f55"};
    public static final String[] teamMenuLabels = {"\u53d1\u8d77\u804a\u5929", "", "", "", "", "", "", "\u5730\u56fe\u5f00\u5173",
            "", "\u6539\u53d8\u79f0\u53f7", "\u56de\u590d\u5bc6\u804a", ""};
    public static final String[] chatMenuLabels = {"\u53d1\u8d77\u804a\u5929", "", "", "", "", "", "", "", "", "",
            "\u56de\u590d\u5bc6\u804a", "\u804a\u5929\u8bb0\u5f55Editor"};
    private static int[][] buildingSlots = null;
    private static int[] levelColors = {16711680, 16740864, 16776960, 65280, 8421504};
    private static short[] actionCodes = null;
    private static short[] actionArgs = null;
    private static int commandCount = 0;
    private static byte[] keyOrder = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
    private static int[] expTable = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316,
            1035711, 2330349};
    private static boolean firstDraw = true;
    private static Image backBuffer = null;
    public static boolean busy = false;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragLastX;
    private static int dragLastY;
    private static int dragDeltaX;
    private static int dragDeltaY;
    static Hashtable spriteCache = new Hashtable();
    private static Hashtable imageCache = new Hashtable();
    private static SpriteSheet[] tileImages = null;
    public static SpriteTemplate[] npcTemplates = new SpriteTemplate[5];
    public static SpriteTemplate portrait;
    public static SpriteTemplate[] tileRows = new SpriteTemplate[2];
    public static SpriteSheet penSheet;
    public static SpriteTemplate loadingFont;
    public static SpriteTemplate effectTemplate;
    public static SpriteTemplate weaponTemplate;
    public static SpriteSheet arrowSheet;
    public static SpriteTemplate moneyTemplate;
    public static SpriteTemplate numTemplate;
    public static SpriteSheet faceSheet;
    public static SpriteSheet frameSheet;
    public static SpriteSheet uiSprites;
    public static SpriteSheet mapMarkers;
    public static SpriteSheet buttonSheet;
    public static SpriteSheet poundSheet;
    public static SpriteTemplate battleUiTemplate;
    public static Image logoImage;
    public static Image[] headImages = new Image[2];
    public static int[] headWidths = new int[2];
    public static SpriteSheet pendingSprite;
    public static Hashtable entityById = new Hashtable();
    public static Vector activeActors = new Vector();
    public static Hashtable itemCache = new Hashtable();
    public static Hashtable effectCache = new Hashtable();
    public static boolean busy2 = false;
    public static SpriteSheet selectionSheet = null;
    private static SpriteTemplate mainTileSet;
    private static SpriteSheet bubbleSprites = null;
    private static Image[] icons = null;
    private static byte[] flashStates = new byte[3];
    private static short[] flashCounts = new short[3];
    private static long[] flashStarts = new long[3];
    private static long[] flashEnds = new long[3];
    public static byte[] shortcutPages = {1, 1, 1, 2, 2, 2, 2, 2};
    public static byte[] shortcutKeys = {3, 7, 8, 5, 15, 13, 4, 9};
    public static boolean[] shortcutEnabled = {true, true, true, true, true, true, false, true};
    public static Vector messageQueue = new Vector();
    public static Vector replyQueue = new Vector();
    public static int messageCount;
    public static Vector recentTargets = new Vector(5);
    /**
     * Holds two bits per slot, slots 0-8 from mapGameKey and 9-22 from mapSoftKey.
     */
    static long keysPressed;
    static long keysDown;
    public static boolean paused;
    private static RandomSource random;
    private static Hashtable entryMap;
    public static boolean hasPending;
    public static boolean ended;
    public static byte difficulty;
    public static int playerCount;
    public static int hoverIndex;
    public static Vector nearbyNpcs;
    private static int lastKeyCode;
    private static byte lastChoice;
    private long waitStart;
    private boolean dragging;
    private int scrollOffset;
    private int highlightIndex;
    private int noticeX;
    private int blinkPhase = -1;
    private int blinkStep = 3;
    public static short pendingRequestState;
    private static Actor idleActor;
    public static short menuWidth;
    private static short menuItemHeight;
    public static int selectedSlot;
    public static int slotScroll;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectFrames;
    private static int[] effectTimers;
    private static boolean[] effectActive;
    private static int[] effectTypes;
    private static int[] effectOwners;
    private static int[] effectDurations;
    private static byte[] effectLayers;
    private static boolean effectsDirty;
    public static short scrollTop;
    public static short scrollBottom;
    public static boolean scrollLocked;
    private static int scrollStep;
    private static int scrollPos;
    public static boolean scrollDragging;
    private static int scrollTarget;

    static {
        String[] priorityLabels = {"\u5173\u95ed", "\u666e\u901a", "\u4f18\u5148"};
        paused = false;
        random = new RandomSource(System.currentTimeMillis());
        entryMap = new Hashtable();
        hasPending = false;
        ended = false;
        difficulty = 2;
        playerCount = -1;
        hoverIndex = -1;
        nearbyNpcs = new Vector();
        // -999 marks "no previous direction key", the same value keyPressed resets to.
        lastKeyCode = -999;
        lastChoice = -1;
        pendingRequestState = 0;
        idleActor = new Actor((byte) 1);
        menuItemHeight = 28;
        byte[] firstKeys = {5, 6};
        byte[] secondKeys = {8, 9};
        selectedSlot = -1;
        slotScroll = 0;
        effectsDirty = false;
        scrollTop = 0;
        scrollBottom = 0;
        scrollStep = 4;
    }

    public static void applyConfig() {
        minimapHidden = configValues[1] == 1;
        warnedMonster = configValues[2] == 1;
        // Config slot 3 drives both loaded and fullscreen.
        loaded = configValues[3] == 1;
        fullscreen = configValues[3] == 1;
        shake = configValues[4];
        hudShift = configValues[5];

        // A stored 0 means unset and falls back to render mode 1.
        if (configValues[6] == 0) {
            renderMode = 1;
        } else {
            renderMode = (byte) configValues[6];
        }

        // 0 falls back to 20, and 1-4 map to five times the value, so 3 gives 15. Any other value
        // leaves anchorFlags as it was.
        if (configValues[7] == 0) {
            anchorFlags = 20;
        } else {
            switch (configValues[7]) {
                case 1:
                    anchorFlags = 5;
                    break;
                case 2:
                    anchorFlags = 10;
                    break;
                case 3:
                    anchorFlags = 15;
                    break;
                case 4:
                    anchorFlags = 20;
                    break;
            }
        }
    }

    public static Actor findRecord(int id) {
        Actor result = null;
        for (int i = 0; i < nearbyNpcs.size(); i++) {
            Actor rec;
            // Linear scan that returns the first entry with this id, or null when none matches.
            if ((rec = (Actor) nearbyNpcs.elementAt(i)).id == id) {
                result = rec;
                break;
            }
        }
        return result;
    }

    public static void upsertRecord(Actor src) {
        Actor existing;
        // An existing entry takes only these five state fields; its position and room stay as they
        // were. A new id stores src itself, so later changes to src show up in the list.
        if ((existing = findRecord(src.id)) != null) {
            existing.moveTimer = src.moveTimer;
            existing.active = src.active;
            existing.carried = src.carried;
            existing.cooldown = src.cooldown;
            existing.visible = src.visible;
        } else {
            nearbyNpcs.addElement(src);
        }
    }

    public static void copyRecordState(Actor target, Actor source) {
        // A source in another room hands its id to removeRoom and leaves target untouched.
        // Otherwise target is stopped, deactivated and placed at the source position with its
        // cached path dropped.
        if (source.roomId != currentRoomId) {
            removeRoom(source.id);
        } else {
            target.moveTimer = 0;
            target.active = false;
            target.x = source.x;
            target.y = source.y;
            target.targetX = source.targetX;
            target.targetY = source.targetY;
            target.roomId = source.roomId;
            target.pathCache = null;
        }
    }

    public static void trimRecordQueue() {
        // Needs at least five entries. When slot 1 is inactive and slot 2 active, the two swap so
        // the active one comes first; slot 0 keeps its place.
        if (nearbyNpcs.size() >= 5) {
            final Actor masterSlot;
            final Actor firstSlot;
            final Actor secondSlot;
            final Actor thirdSlot;
            masterSlot = (Actor) nearbyNpcs.elementAt(0);
            firstSlot = (Actor) nearbyNpcs.elementAt(1);
            secondSlot = (Actor) nearbyNpcs.elementAt(2);
            thirdSlot = (Actor) nearbyNpcs.elementAt(3);
            final Actor fourthSlot = (Actor) nearbyNpcs.elementAt(4);
            if (!firstSlot.active && secondSlot.active) {
                nearbyNpcs.removeAllElements();
                nearbyNpcs.addElement(masterSlot);
                nearbyNpcs.addElement(secondSlot);
                nearbyNpcs.addElement(firstSlot);
                nearbyNpcs.addElement(thirdSlot);
                nearbyNpcs.addElement(fourthSlot);
            }
        }
    }

    public static void setMoveTarget(final Actor record, final short roomId, final int x, final int y, final byte layer) {
        record.roomId = roomId;
        record.x = x;
        record.y = y;
        // Both targets become -1 and the cached path is dropped, so only the new room, position
        // and layer carry over.
        record.targetX = -1;
        record.targetY = -1;
        record.pathCache = null;
        record.layer = layer;
    }

    private static void rebuildEntityList() {
        // Replacements are collected before entityById is cleared, because getEntityById reads
        // that map. The player's own id is left out, and an existing live entity is used in place
        // of its bare record.
        final Vector rebuilt = new Vector();
        for (int i = 0; i < nearbyNpcs.size(); ++i) {
            final Actor rec = (Actor) nearbyNpcs.elementAt(i);
            final Actor slot = getEntityById(rec.id);
            if (rec.id != ((Role) player).playerId) {
                if (slot != null) {
                    rebuilt.addElement(slot);
                } else {
                    rebuilt.addElement(rec);
                }
            }
        }
        entityById.clear();
        activeActors.removeAllElements();
        for (int i = 0; i < rebuilt.size(); ++i) {
            final Actor rec = (Actor) rebuilt.elementAt(i);
            cacheRoom(rec, true);
        }
    }

    public static void moveActiveEntities(final short targetId, final int tx, final int ty, final byte speed) {
        for (int i = 0; i < nearbyNpcs.size(); i++) {
            final Actor rec;
            // Only active entries are moved, and the byte argument is stored as each entry's
            // layer.
            if ((rec = ((Actor) nearbyNpcs.elementAt(i))).active) {
                setMoveTarget(rec, targetId, tx, ty, speed);
            }
        }
    }

    private static void updateFollowers() {
        // Index 0 is the leader, so the list must not be empty; elementAt(0) throws on an empty
        // Vector.
        Actor leader = (Actor) nearbyNpcs.elementAt(0);
        // After the game has ended, the leader is pinned to the player's position. Otherwise
        // followers are updated only while the leader is in the current room.
        if (ended) {
            leader.x = player.posX;
            leader.y = player.posY;
        } else if (leader.roomId != currentRoomId) {
            return;
        }
        for (int i = 1; i < nearbyNpcs.size(); i++) {
            Actor follower;
            if (!(follower = (Actor) nearbyNpcs.elementAt(i)).active) {
                continue;
            }
            follower.pathCache = null;
            // Each active follower trails the previous one in the same room, forming a chain from
            // index 0. A follower in another room is sent to the leader's room and position
            // instead, unless the leader's room is -1.
            if (follower.roomId == leader.roomId && leader.roomId != -1) {
                final int[] anchor;
                final byte dirByte;
                if (leader.id == ((Role) player).playerId) {
                    anchor = player.getAttackPoint();
                    dirByte = player.facing;
                } else {
                    final Actor l = leader;
                    // point just beside the leader on the side it faces
                    int[] lanchor = new int[]{l.x + l.getWidth() / 2, l.y};
                    // Facing 0 puts the anchor half a height below the leader and 1 half a height
                    // above. Facings 2 and 3 move it a width plus 2 pixels right or left, and any
                    // other facing keeps the horizontal centre.
                    switch (l.facing) {
                        case 0:
                            lanchor[1] += l.getHeight() / 2;
                            break;
                        case 1:
                            lanchor[1] -= l.getHeight() / 2;
                            break;
                        case 2:
                            lanchor[0] += l.getWidth() + 2;
                            break;
                        case 3:
                            lanchor[0] -= l.getWidth() + 2;
                            break;
                        default:
                            break;
                    }
                    anchor = lanchor;
                    dirByte = leader.facing;
                }

                if (follower.id == ((Role) player).playerId) {
                    final int dx;
                    final int dy;
                    // too far away: jump straight to the anchor
                    if ((dx = player.posX - anchor[0]) * dx + (dy = player.posY - anchor[1]) * dy > viewWidth / 2 * (viewWidth / 2)) {
                        player.posX = (short) anchor[0];
                        player.posY = (short) anchor[1];
                        player.facing = dirByte;
                        if (player.sprite != Player.idleFrames[dirByte]) {
                            player.sprite = Player.idleFrames[dirByte];
                        }
                        player.path = null;
                        busy = false;
                        backBuffer = null;
                        clampCamera();
                    } else if (player.moveToward(anchor[0], anchor[1])) {
                        if (player.sprite != Player.idleFrames[player.facing]) {
                            player.sprite = Player.idleFrames[player.facing];
                        }
                    } else if (player.sprite != Player.walkFrames[player.facing]) {
                        player.sprite = Player.walkFrames[player.facing];
                    }
                } else if (follower.contains(anchor[0], anchor[1])) {
                    if (follower.frames != Player.idleFrames) {
                        follower.setFrames(Player.idleFrames);
                    }
                } else if (follower.frames != Player.walkFrames) {
                    follower.setFrames(Player.walkFrames);
                }
                // This follower becomes the anchor for the next active entry.
                leader = follower;
            } else if (leader.roomId != -1) {
                setMoveTarget(follower, leader.roomId, leader.x, leader.y, leader.layer);
            }
        }
    }

    public static Actor getEntityById(final int id) {
        return (Actor) entityById.get(new Integer(id));
    }

    public MainCanvas() {
        // Passing false keeps keyPressed callbacks flowing; with true, GameCanvas would suppress
        // game-key events.
        super(false);
        new Vector();
        setFullScreenMode(true);
        instance = this;
        viewWidth = (short) 240;
        viewHeight = (short) 320;
        lastX = (short) -1;
        lastY = (short) -1;

        byte[] record;
        if ((record = loadRecord("itimes_data", (byte) 1)) != null) {
            Display2.userName = decodeUtf(record);
            // Label 5 is changed only when the record exists, and the choice depends on whether
            // the stored name has non-blank text.
            if (Display2.userName != null && Display2.userName.trim().length() > 0) {
                TextLabels.labels[5] = "\u5feb\u901f\u8fdb\u5165";
            } else {
                TextLabels.labels[5] = "\u5feb\u901f\u6ce8\u518c";
            }
        }

        currentScreen = new Display2((byte) 0);
    }

    public static void loadResources() {
        try {
            loadingFont = new SpriteTemplate("loading");
            tileRows[0] = new SpriteTemplate("_male");
            tileRows[1] = new SpriteTemplate("_female");
            npcTemplates[0] = new SpriteTemplate("defaultNpc");
            npcTemplates[1] = new SpriteTemplate("defaultArmy");
            npcTemplates[3] = new SpriteTemplate("defaultMonster");
            npcTemplates[4] = new SpriteTemplate("defaultItemNpc");
            bubbleSprites = loadSprite("door.p");
            portrait = new SpriteTemplate("staticon");
            penSheet = loadSprite("pen");
            uiSprites = loadSprite("hw_map_ui");
            poundSheet = loadSprite("pound");
            moneyTemplate = new SpriteTemplate("money");
            numTemplate = new SpriteTemplate("num");
            battleUiTemplate = new SpriteTemplate("battleUI");

            // A failed image load skips the rest of this block, leaving later icon slots null and
            // their widths at 0. Loading still continues below.
            try {
                icons = new Image[3];
                logoImage = Image.createImage("/level.png");

                icons[0] = Image.createImage("/mail.png");
                icons[1] = Image.createImage("/message.png");
                icons[2] = Image.createImage("/bag.png");
                // flashCounts holds each icon's pixel width.
                flashCounts[0] = (short) icons[0].getWidth();
                flashCounts[1] = (short) icons[1].getWidth();
                flashCounts[2] = (short) icons[2].getWidth();
            } catch (Exception ignored) {
            }

            loadCoreResources();

            // The value read here is discarded. The store is then deleted and rewritten from the
            // cleared map.
            loadRecord("taskui_data", (byte) 0);

            try {
                RecordStore.deleteRecordStore("taskui_data");
            } catch (Exception ignored) {
            }

            entryMap.clear();

            // store the (now empty) task table and read it back
            byte[] bytes = serializeItems();
            saveRecord("taskui_data", bytes, (byte) 0);

            ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
            DataInputStream dataIn = new DataInputStream(inputStream);

            try {
                int i;
                short bandCount;
                // Layout is a short count followed by that many pairs of short key and short
                // value. Reading stops silently at the first exception.
                for (bandCount = dataIn.readShort(), i = 0; i < bandCount; ++i) {
                    Integer key = new Integer(dataIn.readShort());
                    Integer value = new Integer(dataIn.readShort());
                    entryMap.put(key, value);
                }
            } catch (final Exception exception9) {
            } finally {
                try {
                    dataIn.close();
                } catch (final Exception exception11) {
                }
            }

            // Must run after tileRows[0] is loaded. Any earlier failure returns through the outer
            // catch, and no player is created.
            createMapActor(100, 100);

        } catch (Exception exception) {
            return;
        }
    }

    private static short maxItemId() {
        short max = 0;
        final Enumeration keys;
        // Scans values, not keys. It starts from 0, so an empty map or all-negative values give 0.
        for (keys = entryMap.elements(); keys.hasMoreElements(); ) {
            final Integer i;
            if ((i = (Integer) keys.nextElement()).intValue() > max) {
                max = (short) i.intValue();
            }
        }
        return max;
    }

    /**
     * Writes big-endian via DataOutputStream: a short count, then key and value pairs in Hashtable
     * enumeration order, so {3 -> 7} gives 00 01 00 03 00 07. Keys and values are narrowed to
     * short, so 70000 is written as 4464. Returns null if writing fails.
     */
    private static byte[] serializeItems() {
        final short i;
        i = (short) entryMap.size();
        final ByteArrayOutputStream byteOut;
        byteOut = new ByteArrayOutputStream();
        final DataOutputStream out;
        out = new DataOutputStream(byteOut);
        try {
            out.writeShort(i);
            final Enumeration elements;
            for (elements = entryMap.keys(); elements.hasMoreElements(); ) {
                final Integer key;
                final Integer value;
                final short keyShort;
                final short valueShort;
                key = (Integer) elements.nextElement();
                value = (Integer) entryMap.get(key);
                keyShort = (short) key.intValue();
                valueShort = (short) value.intValue();
                out.writeShort(keyShort);
                out.writeShort(valueShort);
            }
            return byteOut.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                out.close();
            } catch (final Exception e) {
            }
        }
    }

    public static void createMapActor(final int x, final int y) {
        // The player is always built from the first tile-row template at the given position.
        player = new Player(tileRows[0], (short) x, (short) y);
    }

    public static void loadCoreResources() {
        mainTileSet = new SpriteTemplate("res");
        pendingSprite = loadSprite("!");
    }

    public static void resetGame() {
        Display2.locked = false;
        stopGame();
        pendingEvents.removeAllElements();
        player = null;
        spriteCache.clear();
        imageCache.clear();
        mapLayers = null;
        triggers = null;
        tileImages = null;
        spawnPoints = null;
        targetId = (short) -1;
        currentRoomId = (short) -1;
        actionCodes = null;
        commandCount = 0;
        objects = null;
        doorPoints = null;
        cache.clear();
        buildingSlots = (int[][]) null;
        itemTable.clear();
        buttons.removeAllElements();
        // clearEntities must run before entityById is cleared, because it looks up live entities
        // there to copy record state into them.
        clearEntities();
        entityById.clear();
        activeActors.removeAllElements();
        itemCache.clear();
        busy2 = false;
        effectCache.clear();
        cachedImage = null;
        tick2 = 0;
        blink = false;
        hasPendingRoom = false;
        messageQueue.removeAllElements();
        replyQueue.removeAllElements();
        // New Vector objects replace the old ones, so code still holding an old Vector keeps its
        // contents.
        ChatMessage.worldMessages = new Vector();
        ChatMessage.whisperMessages = new Vector();
        ChatMessage.systemMessages = new Vector();
        ChatMessage.squadMessages = new Vector();
        ChatMessage.guildMessages = new Vector();
        ChatMessage.allMessages = new Vector();
        ChatMessage.rawMessages = new Vector();
        Display2.bgImage = null;
        if (scene != null) {
            scene.clearPages();
        }
        resetIcons();
        try {
            // Blocks the calling thread for one second; an interrupt only ends the wait early.
            Thread.sleep(1000L);
        } catch (final InterruptedException ex) {
        }
    }

    public static void clearEntities() {
        if (player != null) {
            // Computed from difficulty and ended before both are reset just below.
            player.queuedIdle = (difficulty == 1 && !ended);
        }
        hasPendingRoom = false;
        hasPending = false;
        ended = false;
        difficulty = (byte) 2;
        playerCount = -1;
        hoverIndex = -1;

        for (int i = 0; i < nearbyNpcs.size(); ++i) {
            final Actor rec = (Actor) nearbyNpcs.elementAt(i);
            final Actor slot = getEntityById(rec.id);
            if (slot != null) {
                // Live entities receive the record's room and position, and records in another
                // room go through removeRoom instead. The record list is emptied afterwards.
                copyRecordState(slot, rec);
            }
        }
        nearbyNpcs.removeAllElements();
    }

    public static void resetTimers() {
        keysDown = 0L;
        keysPressed = 0L;
    }

    // maps a key code to a direction/fire slot (0-8), or -1
    private static int mapGameKey(int keyCode) {
        // Soft keys -6 and -7 never reach getGameAction, so they cannot alias a game action.
        // mapSoftKey gives them slots 9 and 10.
        if (keyCode != -6 && keyCode != -7) {
            // digits are typed as text while the screen is in input mode
            if (currentScreen != null && currentScreen.inputMode == 3 && keyCode >= 48 && keyCode <= 57) {
                return -1;
            }
            int gameAction;
            // Game actions follow the MIDP Canvas constants: UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8
            // and GAME_A to GAME_D 9-12. They map to slots 0-8 in that order.
            if ((gameAction = instance.getGameAction(keyCode)) == 1) {
                return 0;
            }
            if (gameAction == 6) {
                return 1;
            }
            if (gameAction == 2) {
                return 2;
            }
            if (gameAction == 5) {
                return 3;
            }
            if (gameAction == 8) {
                return 4;
            }
            if (gameAction == 9) {
                return 5;
            }
            if (gameAction == 10) {
                return 6;
            }
            if (gameAction == 11) {
                return 7;
            }
            if (gameAction == 12) {
                return 8;
            }
            return -1;
        }
        return -1;
    }

    // maps soft keys, digits, '#' and '*' to slots 9-22, or -1
    private static int mapSoftKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 10;
            case -6:
                return 9;
            case 35:
                return 21;
            case 42:
                return 22;
            default:
                if (keyCode >= 48 && keyCode <= 57) {
                    // Digits 0-9 take slots 11-20, so '5' (53) gives 11 + 5 = 16. '#' and '*'
                    // follow at 21 and 22.
                    return 11 + (keyCode - 48);
                }
                return -1;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Any exception, such as player still being null while no screen is shown, drops this key
        // press before either mask is touched.
        try {
            int action;
            // Repeat handling applies only to the four direction slots (0-3), with no screen open
            // and the player in state 0 or 1. Every other key goes straight to the mask update.
            if ((action = mapGameKey(keyCode)) >= 0 && action <= 3 && currentScreen == null && (player.state == 1 || player.state == 0)) {
                // pressing the same direction twice within a second toggles repeat movement
                if (keyRepeat) {
                    // A different direction while repeating cancels repeat, drops state 1 back to
                    // 0 and forgets the last key, so the next press starts a fresh double-press
                    // check.
                    if (lastKeyCode != keyCode) {
                        keyRepeat = false;
                        if (player.state == 1) {
                            player.setState((byte) 0, false);
                        }
                        lastKeyCode = -999;
                    }
                } else {
                    // Repeat turns on only for a second press of the same key within 1000 ms.
                    // lastKeyTime is refreshed on every direction press, so the window is measured
                    // from the previous press.
                    if (lastKeyCode == keyCode && System.currentTimeMillis() - lastKeyTime < 1000L) {
                        keyRepeat = true;
                    }
                    lastKeyCode = keyCode;
                }
                lastKeyTime = System.currentTimeMillis();
            }
            // each key slot uses two bits in the pressed mask
            if (action >= 0) {
                // Each key slot owns two adjacent bits, slot n at bits 2n and 2n+1, so slot 3 sets
                // 3L << 6 = 192. The highest slot, 22, reaches bit 45, so every slot fits in the
                // long.
                keysPressed |= 3L << (action << 1);
            }
            int softKey;
            if ((softKey = mapSoftKey(keyCode)) >= 0) {
                // Soft-key slots share the same mask as game-action slots. A digit typed in input
                // mode still lands here even though mapGameKey returned -1 for it.
                keysPressed |= 3L << (softKey << 1);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
