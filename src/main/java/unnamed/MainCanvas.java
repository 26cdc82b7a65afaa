package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import pip.iTimesMIDlet;

/**
 * Game canvas whose run loop drives every frame: input, queued network responses, the active
 * screen or the world, autosave, redraw and frame pacing. It draws the tile map, entities,
 * minimap, HUD and the current screen.
 *
 * All game state (map, camera, draw lists, messages) lives in static fields, shared by every
 * instance and read by other classes, so only one map is loaded at a time. drawMessage and
 * clipMovement read these fields directly, so they must be set up before either runs.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Start time of the one-minute wait in skillId 43. The value 0 means no wait has started.
     */
    private static long equipWaitStart = 0L;
    private long lastKeyTime;
    private static boolean keyRepeat = false;
    // 全局单实例
    // Active canvas instance
    public static MainCanvas instance;
    // 显示句柄：用于切屏
    public static Display display;
    // 当前界面
    // 当前页面
    public static Display2 currentScreen;
    public static Display2 backScreen;
    private static boolean repaintFrame;
    // 帧间隔毫秒数
    public static long frameMillis;
    private static short frameAccumulator;
    public static long tick;
    public static ScriptInterpreter scene = new ScriptInterpreter();
    // 本地玩家
    // Player character
    public static Player player;
    // Queue of pending actions
    /**
     * Queue of Skill actions. processTaskQueue only ever handles element 0.
     */
    public static Vector pendingEvents = new Vector();
    /**
     * Starts at -1. A choice in skillId 3 sets it to a value from 0 to 9.
     */
    public static int selectedIndex = -1;
    public static String inputText = "";
    public static boolean inputDone = false;
    // Index of the default sprite sheet
    private static byte defaultTile;
    // Map width in tiles
    private static short mapCols;
    // Map height in tiles
    private static short mapHeight;
    // 图块与屏幕尺寸
    // Width of a single tile in pixels
    public static short tileWidth;
    // Height of a single tile in pixels
    public static short tileHeight;
    // Global X scroll offset in pixels
    public static short cameraX;
    // Global Y scroll offset in pixels
    public static short cameraY;
    // Viewport width in pixels
    public static short viewWidth;
    // Viewport height in pixels
    public static short viewHeight;
    // Maximum X scroll
    // Highest valid camera positions for the current map.
    private static short maxCameraX;
    // Maximum Y scroll
    private static short maxCameraY;
    public static Hashtable itemTable = new Hashtable();
    public static Vector questList = new Vector();
    public static int pendingIndex = -1;
    public static boolean needsRedraw = false;
    public static Vector activeLinks = new Vector();
    public static Vector itemList = new Vector();
    private static int gatherSlotId;
    private static boolean specialCollectMode;
    public static boolean gatherAllowed;
    public static int counter = 0;
    public static int popupY = 0;
    public static boolean inBattleMenu = false;
    // Tile grid: two terrain layers and the edge bits of each cell
    private static byte[][] grid;
    // Random decoration tiles
    private static byte[][] decorations;
    public static boolean minimapHidden = false;
    private static boolean warnedMonster = false;
    private static boolean loaded = false;
    public static boolean fullscreen = false;
    public static short shake = 0;
    public static short hudShift = 0;
    /**
     * Only the last element is read during paint. It is overwritten with a packed pair of bytes
     * when a title is chosen (screen type 22), and the whole array is then sent.
     */
    public static short[] configValues = new short[10];
    private static byte renderMode = 1;
    private static byte maxVisibleActors = 20;
    // Minimap image
    private static Image minimapImage;
    // X coordinate for drawing the HUD minimap
    private static int hudX = 32;
    // Y coordinate for drawing the HUD minimap
    private static int hudY = 32;
    private static int[] blinkColors = {0, 16777215};
    /**
     * 0xFFFFFF, which is white in 24-bit RGB.
     */
    private static int backColor = 16777215;
    // Alpha channel mask for the minimap pixels
    private static int tileAlphaMask = -1610612736;
    private static int blinkIndex = 0;
    private static int blinkPeriod = 4;
    private static int minimapBlinkCount = 0;
    // Terrain blocks: shape, type, x, y, w, h
    private static short[][] levelTable;
    // Seed of the random generator used to lay out tiles
    private static int layoutSeed;
    // Grid width in tiles
    private static int gridCols;
    // Grid height in tiles
    private static int gridRows;
    private static int gridMargin = 1000;
    // First map column covered by the grid
    private static int gridOriginX;
    // First map row covered by the grid
    private static int gridOriginY;
    // Terrain types assigned to the grid layers
    private static byte[] layerTypes;
    public static short currentRoomId = -1;
    private static String coordPrefix = "";
    public static short mapGroupId = -1;
    private static byte currentLayer = -1;
    public static byte entryLayer = -1;
    public static byte entryTileX = -1;
    public static byte entryTileY = -1;
    // Map rendering mode: 0 = tile map, 1 = stage.p image
    /**
     * Selects how clipMovement reads grid. With 0, the bytes are packed and the grid is shifted by
     * gridOriginX/gridOriginY. Otherwise each byte is used whole with the last sprite sheet.
     */
    // Render mode selected from the map header.
    private static byte mapMode = 0;
    /**
     * Row layout as used in paint: tile x, tile y, then the frame index.
     */
    private static short[][] spawnPoints = null;
    // Map objects, also kept by id in objectsById
    private static Actor[] objects = null;
    /**
     * Null entries are skipped by updateCountdowns.
     */
    public static Actor[] monsters = null;
    // 按 id 计时的倒计时（毫秒）
    public static Hashtable countdowns = new Hashtable();
    // Map objects by id
    private static Hashtable objectsById = new Hashtable();
    // [5] and [6] hold the pixel position
    private static short[][] triggers = null;
    // Text of each trigger
    private static String[] markerLabels = null;
    static int activeUnit = -1;
    private static int blinkTick = 0;
    public static boolean blink = false;
    public static boolean chatFormShown = false;
    public static String chatFormText = null;
    private static String[] menuItems = {"\u53d1\u8d77\u804a\u5929", "\u6253\u5f00\u83dc\u5355", "",
            "\u5468\u56f4\u73a9\u5bb6", "", "\u4f11\u606f", "", "\u5730\u56fe\u5f00\u5173", "",
            "\u6539\u53d8\u79f0\u53f7", "\u56de\u590d\u5bc6\u804a", "\u804a\u5929\u8bb0\u5f55"};
    // 菜单项文字
    /**
     * Twelve labels for keys 11 to 22. Pressing a key whose entry is empty does nothing.
     */
    public static final String[] menuLabels = {"\u53d1\u8d77\u804a\u5929", "", "", "", "", "", "", "\u5730\u56fe\u5f00\u5173",
            "", "\u6539\u53d8\u79f0\u53f7", "\u56de\u590d\u5bc6\u804a", ""};
    public static final String[] chatMenuLabels = {"\u53d1\u8d77\u804a\u5929", "", "", "", "", "", "", "", "", "",
            "\u56de\u590d\u5bc6\u804a", "\u804a\u5929\u8bb0\u5f55Editor"};
    private static int[][] buildingSlots = null;
    /**
     * Indexed by params[3] of type 12 messages, so that value must be 0..4.
     */
    private static int[] levelColors = {16711680, 16740864, 16776960, 65280, 8421504};
    /**
     * Read in groups of four shorts: element 0 is the kind (1, 2 or 4) and element 1 is the id.
     * drawListLength counts shorts, not groups.
     */
    private static short[] drawList = null;
    private static short[] dynamicObjects = null;
    // Length of drawList
    private static int drawListLength = 0;
    // Edge bits to tile index, -1 for none
    private static byte[] edgeTiles = {-1, 9, 11, 1, 10, 3, -1, 5, 12, -1, 4, 7, 2, 6, 8, 0};
    // gap sequence for the shell sort in sortTriples
    private static int[] sortGaps = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316,
            1035711, 2330349};
    private static boolean canBuildImage = true;
    // Off-screen buffer for rendering tiles
    private static Image backBuffer = null;
    /**
     * True once the back buffer has been fully drawn; until then the next frame redraws the whole
     * buffer.
     */
    public static boolean bufferDrawn = false;
    /**
     * This is the world-pixel position of the back buffer's top-left corner. It moves in whole
     * tiles, toward the camera.
     */
    // Used by the off-screen rendering backbuffer (backBuffer)
    // Camera X offset applied to backbuffer
    private static int cacheScrollX;
    // Camera Y offset applied to backbuffer
    private static int cacheScrollY;
    // Width of the back-buffer image in pixels
    private static int bufferWidth;
    // Height of the back-buffer image in pixels
    private static int bufferHeight;
    // Number of tile columns the backbuffer spans
    private static int bufferCols;
    // Number of tile rows the backbuffer spans
    private static int bufferRows;
    static Hashtable resourceBytes = new Hashtable();
    private static Hashtable spriteCache = new Hashtable();
    private static SpriteSheet[] spriteSheets = null;
    public static ActorTemplate[] npcTemplates = new ActorTemplate[5];
    public static ActorTemplate portrait;
    public static ActorTemplate[] playerTemplates = new ActorTemplate[2];
    public static SpriteSheet dialogSprite;
    public static ActorTemplate loadingFont;
    public static ActorTemplate effectTemplate;
    public static ActorTemplate weaponTemplate;
    public static SpriteSheet lightSprite;
    public static ActorTemplate moneyTemplate;
    public static ActorTemplate numTemplate;
    public static SpriteSheet faceSheet;
    public static SpriteSheet frameSheet;
    public static SpriteSheet uiSprites;
    public static SpriteSheet mapMarkers;
    public static SpriteSheet buttonSheet;
    public static SpriteSheet poundSheet;
    public static ActorTemplate iconSprites;
    public static Image logoImage;
    public static Image[] iconImages = new Image[2];
    public static int[] barValues = new int[2];
    public static SpriteSheet pendingSprite;
    public static Hashtable entityById = new Hashtable();
    public static Vector activeActors = new Vector();
    public static Hashtable itemCache = new Hashtable();
    public static Hashtable effectCache = new Hashtable();
    public static boolean busy2 = false;
    public static SpriteSheet dieSprite = null;
    private static ActorTemplate mainTileSet;
    private static SpriteSheet bubbleSprites = null;
    private static Image[] icons = null;
    /**
     * These four arrays are parallel, with one slot per flashing icon. A state of 0 means off, and
     * states 1 and 2 alternate while the icon flashes. They are indexed by icon slot 0..2.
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
    public static boolean[] shortcutEnabled = {true, true, true, true, true, true, false, true};
    public static Vector messageQueue = new Vector();
    public static Vector replyQueue = new Vector();
    public static int chatChoice;
    public static Vector recentTargets = new Vector(5);
    /**
     * Holds two bits per slot, at 2·slot and 2·slot+1: slots 0-8 from mapGameKey and 9-22 from
     * mapSoftKey.
     */
    static long keysPressed;
    static long keysDown;
    public static boolean paused;
    private static Random random;
    private static Hashtable taskRecords;
    public static boolean inTeam;
    public static boolean teamLeader;
    public static byte followMode;
    public static int teamId;
    public static int hoverIndex;
    public static Vector teamMembers;
    private static int lastKeyCode;
    private static byte lastChoice;
    private long menuToggleAt;
    private boolean menuFlushTrigger;
    private int scrollY;
    private int noticeX;
    private int recvChannel;
    private int flashStep = -1;
    private int flashDelta = 3;
    public static short pendingRequestState;
    private static Actor defaultNpc;
    public static short menuWidth;
    private static short rowHeight;
    /**
     * Any value above -1 pauses processTaskQueue entirely.
     */
    public static int activeIndex;
    public static int elapsedSeconds;
    private static int[] slotIds;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] levels;
    private static boolean[] holdFlags;
    private static int[] packedValues;
    private static int[] bonusA;
    private static int[] bonusB;
    private static byte[] stateValues;
    private static boolean battleMapLoaded;
    public static short scrollX;
    public static short gameSpeed;
    public static boolean playerHoldFlag;
    private static int menuTopRow;
    private static int scrollPos;
    public static boolean cursorBlink;
    private static int blinkCounter;

    static {
        paused = false;
        random = new Random(System.currentTimeMillis());
        taskRecords = new Hashtable();
        inTeam = false;
        teamLeader = false;
        followMode = 2;
        teamId = -1;
        hoverIndex = -1;
        teamMembers = new Vector();
        // -999 marks "no previous direction key", the same value keyPressed resets to.
        lastKeyCode = -999;
        lastChoice = -1;
        pendingRequestState = 0;
        defaultNpc = new Actor((byte) 1);
        rowHeight = 28;
        activeIndex = -1;
        elapsedSeconds = 0;
        battleMapLoaded = false;
        scrollX = 0;
        gameSpeed = 0;
        menuTopRow = 4;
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
        // leaves maxVisibleActors as it was.
        if (configValues[7] == 0) {
            maxVisibleActors = 20;
        } else {
            switch (configValues[7]) {
                case 1:
                    maxVisibleActors = 5;
                    break;
                case 2:
                    maxVisibleActors = 10;
                    break;
                case 3:
                    maxVisibleActors = 15;
                    break;
                case 4:
                    maxVisibleActors = 20;
                    break;
            }
        }
    }

    public static Actor findMember(int id) {
        Actor result = null;
        for (int i = 0; i < teamMembers.size(); i++) {
            Actor rec;
            // Linear scan that returns the first entry with this id, or null when none matches.
            if ((rec = (Actor) teamMembers.elementAt(i)).id == id) {
                result = rec;
                break;
            }
        }
        return result;
    }

    public static void upsertMember(Actor src) {
        Actor existing;
        // An existing entry takes only these five state fields; its position and room stay as they
        // were. A new id stores src itself, so later changes to src show up in the list.
        if ((existing = findMember(src.id)) != null) {
            existing.moveTimer = src.moveTimer;
            existing.active = src.active;
            existing.carried = src.carried;
            existing.cooldown = src.cooldown;
            existing.visible = src.visible;
        } else {
            teamMembers.addElement(src);
        }
    }

    public static void copyRecordState(Actor target, Actor source) {
        // A source in another room hands its id to removeEntity and leaves target untouched.
        // Otherwise target is stopped, deactivated and placed at the source position with its
        // cached path dropped.
        if (source.roomId != currentRoomId) {
            removeEntity(source.id);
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
        if (teamMembers.size() >= 5) {
            final Actor firstSlot;
            final Actor secondSlot;
            firstSlot = (Actor) teamMembers.elementAt(1);
            secondSlot = (Actor) teamMembers.elementAt(2);
            if (!firstSlot.active && secondSlot.active) {
                teamMembers.setElementAt(secondSlot, 1);
                teamMembers.setElementAt(firstSlot, 2);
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
        for (int i = 0; i < teamMembers.size(); ++i) {
            final Actor rec = (Actor) teamMembers.elementAt(i);
            final Actor slot = getEntityById(rec.id);
            if (rec.id != player.id) {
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
            cacheEntity(rec, true);
        }
    }

    public static void moveActiveEntities(final short roomId, final int tx, final int ty, final byte layer) {
        for (int i = 0; i < teamMembers.size(); i++) {
            final Actor rec;
            // Only active entries are moved, and the byte argument is stored as each entry's
            // layer.
            if ((rec = ((Actor) teamMembers.elementAt(i))).active) {
                setMoveTarget(rec, roomId, tx, ty, layer);
            }
        }
    }

    private static void updateFollowers() {
        // Index 0 is the leader, so the list must not be empty; elementAt(0) throws on an empty
        // Vector.
        Actor leader = (Actor) teamMembers.elementAt(0);
        // When the player leads the team, the leader is pinned to the player's position. Otherwise
        // followers are updated only while the leader is in the current room.
        if (teamLeader) {
            leader.x = player.posX;
            leader.y = player.posY;
        } else if (leader.roomId != currentRoomId) {
            return;
        }
        for (int i = 1; i < teamMembers.size(); i++) {
            Actor follower;
            if (!(follower = (Actor) teamMembers.elementAt(i)).active) {
                continue;
            }
            follower.pathCache = null;
            // Each active follower trails the previous one in the same room, forming a chain from
            // index 0. A follower in another room is sent to the leader's room and position
            // instead, unless the leader's room is -1.
            if (follower.roomId == leader.roomId && leader.roomId != -1) {
                final int[] anchor;
                final byte dirByte;
                if (leader.id == player.id) {
                    anchor = player.getAttackPoint();
                    dirByte = player.facing;
                } else {
                    // point just beside the leader on the side it faces
                    anchor = new int[]{leader.x + leader.getWidth() / 2, leader.y};
                    // Facing 0 puts the anchor half a height below the leader and 1 half a height
                    // above. Facings 2 and 3 move it a width plus 2 pixels right or left, and any
                    // other facing keeps the horizontal centre.
                    switch (leader.facing) {
                        case 0:
                            anchor[1] += leader.getHeight() / 2;
                            break;
                        case 1:
                            anchor[1] -= leader.getHeight() / 2;
                            break;
                        case 2:
                            anchor[0] += leader.getWidth() + 2;
                            break;
                        case 3:
                            anchor[0] -= leader.getWidth() + 2;
                            break;
                        default:
                            break;
                    }
                    dirByte = leader.facing;
                }

                if (follower.id == player.id) {
                    final int dx;
                    final int dy;
                    // too far away: jump straight to the anchor
                    if ((dx = player.posX - anchor[0]) * dx + (dy = player.posY - anchor[1]) * dy > viewWidth / 2 * (viewWidth / 2)) {
                        player.posX = (short) anchor[0];
                        player.posY = (short) anchor[1];
                        player.facing = dirByte;
                        if (player.animation != Player.idleFrames[dirByte]) {
                            player.animation = Player.idleFrames[dirByte];
                        }
                        player.path = null;
                        bufferDrawn = false;
                        backBuffer = null;
                        clampCamera();
                    } else if (player.moveToward(anchor[0], anchor[1])) {
                        if (player.animation != Player.idleFrames[player.facing]) {
                            player.animation = Player.idleFrames[player.facing];
                        }
                    } else if (player.animation != Player.walkFrames[player.facing]) {
                        player.animation = Player.walkFrames[player.facing];
                    }
                } else if (follower.moveToward(anchor[0], anchor[1])) {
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
        setFullScreenMode(true);
        instance = this;
        viewWidth = 240;
        viewHeight = 320;
        maxCameraX = -1;
        maxCameraY = -1;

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
            loadingFont = new ActorTemplate("loading");
            playerTemplates[0] = new ActorTemplate("_male");
            playerTemplates[1] = new ActorTemplate("_female");
            npcTemplates[0] = new ActorTemplate("defaultNpc");
            npcTemplates[1] = new ActorTemplate("defaultArmy");
            npcTemplates[3] = new ActorTemplate("defaultMonster");
            npcTemplates[4] = new ActorTemplate("defaultItemNpc");
            bubbleSprites = loadSprite("door.p");
            portrait = new ActorTemplate("staticon");
            dialogSprite = loadSprite("pen");
            uiSprites = loadSprite("hw_map_ui");
            poundSheet = loadSprite("pound");
            moneyTemplate = new ActorTemplate("money");
            numTemplate = new ActorTemplate("num");
            iconSprites = new ActorTemplate("battleUI");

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

            taskRecords.clear();

            // store the (now empty) task table and read it back
            byte[] bytes = serializeTaskRecords();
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
                    taskRecords.put(key, value);
                }
            } catch (final Exception ignored) {
            } finally {
                try {
                    dataIn.close();
                } catch (final Exception ignored) {
                }
            }

            // Must run after playerTemplates[0] is loaded. Any earlier failure returns through the outer
            // catch, and no player is created.
            createMapActor(100, 100);

        } catch (Exception exception) {
            return;
        }
    }

    private static short maxTaskRecord() {
        short max = 0;
        final Enumeration keys;
        // Scans values, not keys. It starts from 0, so an empty map or all-negative values give 0.
        for (keys = taskRecords.elements(); keys.hasMoreElements(); ) {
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
    private static byte[] serializeTaskRecords() {
        final short count;
        count = (short) taskRecords.size();
        final ByteArrayOutputStream byteOut;
        byteOut = new ByteArrayOutputStream();
        final DataOutputStream out;
        out = new DataOutputStream(byteOut);
        try {
            out.writeShort(count);
            final Enumeration elements;
            for (elements = taskRecords.keys(); elements.hasMoreElements(); ) {
                final Integer key;
                final Integer value;
                final short keyShort;
                final short valueShort;
                key = (Integer) elements.nextElement();
                value = (Integer) taskRecords.get(key);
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
        player = new Player(playerTemplates[0], (short) x, (short) y);
    }

    public static void loadCoreResources() {
        mainTileSet = new ActorTemplate("res");
        pendingSprite = loadSprite("!");
    }

    public static void resetGame() {
        Display2.locked = false;
        stopGame();
        pendingEvents.removeAllElements();
        player = null;
        resourceBytes.clear();
        spriteCache.clear();
        grid = null;
        triggers = null;
        spriteSheets = null;
        spawnPoints = null;
        mapGroupId = -1;
        currentRoomId = -1;
        drawList = null;
        drawListLength = 0;
        objects = null;
        levelTable = null;
        objectsById.clear();
        PacketSender.recent.removeAllElements();   // the templates asked for are gone with the cache: ask again
        buildingSlots = null;
        itemTable.clear();
        questList.removeAllElements();
        // clearEntities must run before entityById is cleared, because it looks up live entities
        // there to copy record state into them.
        clearEntities();
        entityById.clear();
        activeActors.removeAllElements();
        itemCache.clear();
        busy2 = false;
        effectCache.clear();
        minimapImage = null;
        blinkTick = 0;
        blink = false;
        chatFormShown = false;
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
            // Computed from followMode and teamLeader before both are reset just below.
            player.queuedIdle = (followMode == 1 && !teamLeader);
        }
        chatFormShown = false;
        inTeam = false;
        teamLeader = false;
        followMode = 2;
        teamId = -1;
        hoverIndex = -1;

        for (int i = 0; i < teamMembers.size(); ++i) {
            final Actor rec = (Actor) teamMembers.elementAt(i);
            final Actor slot = getEntityById(rec.id);
            if (slot != null) {
                // Live entities receive the record's room and position, and records in another
                // room go through removeEntity instead. The record list is emptied afterwards.
                copyRecordState(slot, rec);
            }
        }
        teamMembers.removeAllElements();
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
            if (currentScreen != null && currentScreen.screenType == 3 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                return -1;
            }
            int gameAction;
            // The game actions UP, DOWN, LEFT, RIGHT, FIRE and GAME_A to GAME_D map to slots 0-8
            // in that order.
            if ((gameAction = instance.getGameAction(keyCode)) == UP) {
                return 0;
            }
            if (gameAction == DOWN) {
                return 1;
            }
            if (gameAction == LEFT) {
                return 2;
            }
            if (gameAction == RIGHT) {
                return 3;
            }
            if (gameAction == FIRE) {
                return 4;
            }
            if (gameAction == GAME_A) {
                return 5;
            }
            if (gameAction == GAME_B) {
                return 6;
            }
            if (gameAction == GAME_C) {
                return 7;
            }
            if (gameAction == GAME_D) {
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
            case KEY_POUND:
                return 21;
            case KEY_STAR:
                return 22;
            default:
                if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                    // Digits 0-9 take slots 11-20, so '5' (53) gives 11 + 5 = 16. '#' and '*'
                    // follow at 21 and 22.
                    return 11 + (keyCode - KEY_NUM0);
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

    protected final void keyReleased(int keyCode) {
        try {
            // each key owns two bits; releasing clears the "held" bit
            int action;
            if ((action = mapGameKey(keyCode)) >= 0) {
                // A code that maps to both an action and a slot has both pairs cleared. Indexes of
                // 32 or more would wrap the shift distance, as in consumeKey.
                keysPressed &= ~(2L << (action << 1));
            }
            int slot;
            if ((slot = mapSoftKey(keyCode)) >= 0) {
                keysPressed &= ~(2L << (slot << 1));
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static final boolean consumeKey(int keyCode, boolean release) {
        // The mask covers both bits of the key's pair. For example, keyCode 2 gives mask 0x30
        // (bits 4 and 5). keyCode must stay within 0..31, because Java takes a long shift distance
        // modulo 64, so a larger code would alias a lower key's bits.
        final long keyBit = 3L << (keyCode << 1);
        // The result comes from keysDown, but a release clears the pair only in keysPressed;
        // keysDown is not changed here.
        final boolean down = (keysDown & keyBit) != 0L;
        if (release && down) {
            keysPressed &= ~keyBit;
        }
        return down;
    }

    public static final boolean hasKeyDown() {
        if (keysDown != 0L) {
            return true;
        }
        return false;
    }

    public final void paint(Graphics graphics) {
        try {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewWidth, viewHeight);
            try {
                paintBody: {
                    // The map layer is drawn under a screen only when that screen has focus or a
                    // focusable body.
                    if (currentScreen == null || currentScreen.focus
                            || currentScreen.body != null && currentScreen.body.isFocusable()) {
                        if (player == null) {
                            DialogBox.show(graphics, -1, -1, wrapText("请稍候...", 160, Display2.font), null, null, 0);
                            // Breaking out of the block skips the screen drawing as well. With no
                            // player, only the wait dialog and the error overlays appear.
                            break paintBody;
                        }
                        if (canBuildImage) {
                            if (!bufferDrawn && backBuffer != null) {
                                // These are the tile indexes of the cache's top-left corner. For
                                // example, cacheScrollX 100 with tileWidth 16 gives column 6. The
                                // short cast wraps positions above 32767.
                                short col = (short) ((short) cacheScrollX / tileWidth);
                                short row = (short) ((short) cacheScrollY / tileHeight);
                                if (col < 0) {
                                    col = 0;
                                }
                                if (row < 0) {
                                    row = 0;
                                }
                                drawTiles(backBuffer.getGraphics(), col, row, col + bufferCols, row + bufferRows, cacheScrollX, cacheScrollY);
                                graphics.drawImage(backBuffer, 0, 0, 20);
                                // After one full redraw, later frames take the incremental branch
                                // and repaint only the strips that scroll in.
                                bufferDrawn = true;
                            } else if (bufferDrawn && backBuffer != null) {
                                // scroll the cached map by one tile and redraw only the uncovered strip
                                final int dx = cameraX - cacheScrollX;
                                final int dy = cameraY - cacheScrollY;
                                Graphics bufferGraphics;
                                short col;
                                short row;
                                // When the camera is left of the cache, the old pixels are shifted
                                // right by a tile and only the newly exposed left column is
                                // redrawn.
                                if (dx < 0) {
                                    bufferGraphics = backBuffer.getGraphics();
                                    bufferGraphics.copyArea(0, 0, bufferWidth, bufferHeight, tileWidth, 0, 20);
                                    cacheScrollX -= tileWidth;
                                    if (cacheScrollX < 0) {
                                        cacheScrollX = 0;
                                    }
                                    col = (short) ((short) cacheScrollX / tileWidth);
                                    row = (short) ((short) cacheScrollY / tileHeight);
                                    if (col < 0) {
                                        col = 0;
                                    }
                                    if (row < 0) {
                                        row = 0;
                                    }
                                    drawTiles(bufferGraphics, col, row, col + 1, row + bufferRows, cacheScrollX, cacheScrollY);
                                } else if (dx > tileWidth << 1) {
                                    bufferGraphics = backBuffer.getGraphics();
                                    bufferGraphics.copyArea(0, 0, bufferWidth, bufferHeight, -tileWidth, 0, 20);
                                    cacheScrollX += tileWidth;
                                    col = (short) ((short) cacheScrollX / tileWidth);
                                    row = (short) ((short) cacheScrollY / tileHeight);
                                    if (col < 0) {
                                        col = 0;
                                    }
                                    if (row < 0) {
                                        row = 0;
                                    }
                                    // This is the new rightmost buffer column. For example, col 7
                                    // with bufferCols 12 redraws column 18.
                                    int lastCol = col + (bufferCols - 1);
                                    drawTiles(bufferGraphics, lastCol, row, lastCol + 1, row + bufferRows, cacheScrollX, cacheScrollY);
                                } else if (dy < 0) {
                                    bufferGraphics = backBuffer.getGraphics();
                                    bufferGraphics.copyArea(0, 0, bufferWidth, bufferHeight, 0, tileHeight, 20);
                                    cacheScrollY -= tileHeight;
                                    if (cacheScrollY < 0) {
                                        cacheScrollY = 0;
                                    }
                                    col = (short) ((short) cacheScrollX / tileWidth);
                                    row = (short) ((short) cacheScrollY / tileHeight);
                                    if (col < 0) {
                                        col = 0;
                                    }
                                    if (row < 0) {
                                        row = 0;
                                    }
                                    drawTiles(bufferGraphics, col, row, col + bufferCols, row + 1, cacheScrollX, cacheScrollY);
                                } else if (dy > tileHeight << 1) {
                                    bufferGraphics = backBuffer.getGraphics();
                                    bufferGraphics.copyArea(0, 0, bufferWidth, bufferHeight, 0, -tileHeight, 20);
                                    cacheScrollY += tileHeight;
                                    col = (short) ((short) cacheScrollX / tileWidth);
                                    row = (short) ((short) cacheScrollY / tileHeight);
                                    if (col < 0) {
                                        col = 0;
                                    }
                                    if (row < 0) {
                                        row = 0;
                                    }
                                    // This is the new bottom buffer row, mirroring the column case
                                    // above.
                                    int lastRow = row + (bufferRows - 1);
                                    drawTiles(bufferGraphics, col, lastRow, col + bufferCols, lastRow + 1, cacheScrollX, cacheScrollY);
                                }
                                // Once caught up, this offset stays between minus two tiles and
                                // zero on each axis.
                                graphics.drawImage(backBuffer, cacheScrollX - cameraX, cacheScrollY - cameraY, 20);
                            } else {
                                // Without a back buffer, bufferDrawn is reset so the next frame that has
                                // one starts with a full redraw.
                                bufferDrawn = false;
                            }
                        } else {
                            short col = (short) (cameraX / tileWidth);
                            short row = (short) (cameraY / tileHeight);
                            if (col < 0) {
                                col = 0;
                            }
                            if (row < 0) {
                                row = 0;
                            }
                            // The end index is exclusive and clamped to the map size; the +1
                            // covers a partly visible tile. For example, cameraX 40, viewWidth 176
                            // and tileWidth 16 give min(mapCols, 14).
                            drawTiles(graphics, col, row,
                                    Math.min(mapCols, (short) ((short) (cameraX + viewWidth) / tileWidth) + 1),
                                    Math.min(mapHeight, (short) ((short) (cameraY + viewHeight) / tileHeight) + 1), cameraX, cameraY);
                        }
                        // The first drawListLength entries of drawList are followed by all of
                        // dynamicObjects and walked in order, so later entries paint over earlier
                        // ones.
                        if (drawList != null || dynamicObjects != null && dynamicObjects.length != 0) {
                            // entries come in groups of four: kind, index, ...
                            final short[] dynamic = dynamicObjects == null ? new short[0] : dynamicObjects;
                            final short[] drawOrder = new short[drawListLength + dynamic.length];
                            if (drawList != null) {
                                System.arraycopy(drawList, 0, drawOrder, 0, drawListLength);
                            }
                            System.arraycopy(dynamic, 0, drawOrder, drawListLength, dynamic.length);
                            final SpriteSheet npcSprites = loadSpriteCached("npc.p");
                            for (int i = 0; i < drawOrder.length; i += 4) {
                                short kind = drawOrder[i];
                                short index = drawOrder[i + 1];
                                switch (kind) {
                                    case 0:
                                        if (getBattleScreen() == null) {
                                            player.draw(graphics, cameraX, cameraY);
                                        }
                                        break;
                                    case 1: {
                                        final int spawnX = spawnPoints[index][0] * tileWidth - cameraX;
                                        final int spawnY = spawnPoints[index][1] * tileHeight - cameraY;
                                        // Anchor 36 is BOTTOM|LEFT, so adding tileHeight puts the
                                        // sprite's bottom on the lower edge of the spawn tile.
                                        npcSprites.drawFrame(graphics, spawnPoints[index][2], spawnX, spawnY + tileHeight, 36);
                                        break;
                                    }
                                    case 2:
                                        if (getBattleScreen() == null) {
                                            objects[index].draw(graphics);
                                        }
                                        break;
                                    case 3:
                                        if (getBattleScreen() == null) {
                                            monsters[index].draw(graphics);
                                        }
                                        break;
                                    case 4:
                                        if (getBattleScreen() == null) {
                                            final int slotX = buildingSlots[index][1] * tileWidth - cameraX;
                                            final int slotY = (buildingSlots[index][2] + 1) * tileHeight - cameraY;
                                            // The phase alternates 0 and 1 every five ticks (ticks
                                            // 0–4 give 0, ticks 5–9 give 1) and selects one of two
                                            // consecutive frames.
                                            final int phase = (int) (tick / 5L % 2L);
                                            // The frame is centred on the tile using the base
                                            // frame's size. slotY is the tile's bottom edge
                                            // because the sprite is drawn bottom-anchored.
                                            final int frameX = slotX + (tileWidth - mainTileSet.getFrameWidth(getTypeModifier(buildingSlots[index][4])) + phase) / 2;
                                            final int frameY = slotY + (tileHeight - mainTileSet.getFrameHeight(getTypeModifier(buildingSlots[index][4])) + phase) / 2;
                                            mainTileSet.drawPart(graphics, getTypeModifier(buildingSlots[index][4]) + phase, frameX, frameY, 36);
                                        }
                                        break;
                                    case 5:
                                        if (getBattleScreen() == null) {
                                            // The bubble is centred over the trigger tile; its
                                            // frame cycles through 0..3, advancing every two
                                            // ticks.
                                            final int markerX = triggers[index][0] * tileWidth - cameraX - (bubbleSprites.getWidth(0) - tileWidth) / 2;
                                            final int markerY = triggers[index][1] * tileHeight - cameraY - (bubbleSprites.getHeight(0) - tileHeight) / 2;
                                            bubbleSprites.drawFrame(graphics, (int) (tick / 2L % 4L), markerX, markerY, 20);
                                            if (triggers[index][7] == 1) {
                                                int textColor = 7399792;
                                                // Bits above the low four of field 2 are compared
                                                // with mapGroupId to pick the label colour.
                                                if (triggers[index][2] >> 4 != mapGroupId) {
                                                    textColor = 7322617;
                                                }
                                                final int textWidth = Display2.font.stringWidth(markerLabels[index]);
                                                int boxY;
                                                // The label box sits above the bubble but never
                                                // starts higher than y 10.
                                                if ((boxY = markerY - (Display2.lineHeight + 10)) < 10) {
                                                    boxY = 10;
                                                }
                                                int textX;
                                                if ((textX = markerX + bubbleSprites.getWidth(0) / 2 - textWidth / 2) < 0) {
                                                    textX = 0;
                                                }
                                                // The extra 8 is four pixels of padding on each
                                                // side, matching boxX = textX - 4 and boxWidth =
                                                // textWidth + 8.
                                                if (textX + textWidth + 8 > viewWidth) {
                                                    textX = viewWidth - textWidth - 8;
                                                }
                                                graphics.setFont(Display2.font);
                                                final int boxHeight = Display2.lineHeight + 2;
                                                final int boxWidth = textWidth + 8;
                                                final int boxX = textX - 4;
                                                graphics.setColor(0);
                                                graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                                                graphics.setColor(16777185);
                                                graphics.setColor(16777142);
                                                graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 1, boxHeight - 1);
                                                drawText(graphics, markerLabels[index], textX, boxY + (Display2.lineHeight + 2) / 2 - Display2.fontHeight / 2, 20, textColor);
                                            }
                                        }
                                        break;
                                    case 6:
                                        if (getBattleScreen() == null && index < activeActors.size()) {
                                            ((Actor) activeActors.elementAt(index)).draw(graphics);
                                        }
                                        break;
                                    case 7: {
                                        final Actor npc;
                                        if (getBattleScreen() == null && index < teamMembers.size()
                                                && (npc = (Actor) teamMembers.elementAt(index)) != null) {
                                            npc.draw(graphics);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            if (getBattleScreen() == null) {
                                // The player is drawn once more after every entry, so it always
                                // ends up on top of the objects.
                                player.drawAt(graphics, cameraX, cameraY, true);
                            }
                        }

                        if (!minimapHidden && activeIndex < 0 && currentScreen == null) {
                            // minimap in the top-left corner
                            graphics.setColor(backColor);
                            int playerDotX = player.getTileX() + hudX;
                            int playerDotY = player.getTileY() + hudY;
                            int tileX = player.getTileX();
                            short tileY = player.getTileY();
                            // When tiles are wider than tall, only x positions are doubled on the
                            // minimap; y is never scaled.
                            if (tileWidth > tileHeight) {
                                playerDotX = (player.getTileX() << 1) + hudX;
                                tileX = player.getTileX() << 1;
                            }
                            // A 64×64 window centred on the player is clamped to the minimap
                            // image. For example, an image 100 wide with tileX 90 gives offsetX
                            // 36. Images smaller than 64 go negative and are clamped to 0.
                            int offsetX = tileX - 32;
                            int offsetY = tileY - 32;
                            if (tileX + 32 > minimapImage.getWidth()) {
                                offsetX = minimapImage.getWidth() - 64;
                            }
                            if (tileY + 32 > minimapImage.getHeight()) {
                                offsetY = minimapImage.getHeight() - 64;
                            }
                            if (offsetX < 0) {
                                offsetX = 0;
                            }
                            if (offsetY < 0) {
                                offsetY = 0;
                            }
                            final int mapWidth = minimapImage.getWidth() > 64 ? 64 : minimapImage.getWidth();
                            final int mapHeightPx = minimapImage.getHeight() > 64 ? 64 : minimapImage.getHeight();
                            graphics.drawRect(hudX - 1, hudY - 1, mapWidth + 1, mapHeightPx + 1);
                            graphics.setClip(hudX, hudY, mapWidth, mapHeightPx);
                            graphics.drawImage(minimapImage, hudX - offsetX, hudY - offsetY, 20);
                            // Because of short-circuit evaluation, blinkIndex advances only on
                            // every blinkPeriod-th frame. With period 4, the colour changes every
                            // four frames and wraps back to index 0.
                            if (++minimapBlinkCount % blinkPeriod == 0 && ++blinkIndex >= blinkColors.length) {
                                blinkIndex = 0;
                            }
                            graphics.setColor(blinkColors[blinkIndex]);
                            // Values of mapMode other than 0 and 1 draw no dot at all.
                            if (mapMode == 0) {
                                graphics.fillRect(playerDotX - gridOriginX - offsetX, playerDotY - gridOriginY - offsetY, 3, 3);
                            } else if (mapMode == 1) {
                                graphics.fillRect(playerDotX - offsetX - 1, playerDotY - offsetY - 2, 3, 3);
                            }
                            for (int i = 0; i < objects.length; i++) {
                                final Actor actor;
                                if ((actor = objects[i]).active && actor.kind != 11) {
                                    int dotX = actor.x + hudX;
                                    int dotY = actor.y + hudY;
                                    // An unlisted questMark keeps whatever colour was set last,
                                    // either the blink colour or the previous actor's colour.
                                    switch (actor.questMark) {
                                        case -1:
                                            graphics.setColor(255);
                                            break;
                                        case 0:
                                            graphics.setColor(65280);
                                            break;
                                        case 1:
                                            graphics.setColor(8421504);
                                            break;
                                        case 2:
                                            graphics.setColor(16750848);
                                            break;
                                        case 3:
                                            graphics.setColor(16776960);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (tileWidth > tileHeight) {
                                        dotX = (actor.x << 1) + hudX;
                                    }
                                    final int mapX = dotX - offsetX;
                                    final int mapY = dotY - offsetY;
                                    if (mapMode == 0) {
                                        graphics.fillRect(mapX - gridOriginX, mapY - gridOriginY, 3, 3);
                                    } else if (mapMode == 1) {
                                        graphics.fillRect(mapX - 2, mapY - 2, 3, 3);
                                    }
                                }
                            }
                            for (int i = 0; i < triggers.length; i++) {
                                int dotX = triggers[i][0] + hudX;
                                final int dotY = triggers[i][1] + hudY;
                                if (tileWidth > tileHeight) {
                                    dotX = (triggers[i][0] << 1) + hudX;
                                }
                                final int mapX = dotX - offsetX;
                                final int mapY = dotY - offsetY;
                                graphics.setColor(65280);
                                if (mapMode == 0) {
                                    graphics.fillRect(mapX - gridOriginX, mapY - gridOriginY, 3, 3);
                                } else if (mapMode == 1) {
                                    graphics.fillRect(mapX - 1, mapY - 1, 3, 3);
                                }
                            }
                            // The minimap narrowed the clip, so the full view is restored before
                            // the HUD draws.
                            graphics.setClip(0, 0, viewWidth, viewHeight);
                        }

                        if (currentScreen == null) {
                            if (player.posY > viewHeight / 3) {
                                if (player.gender == 1) {
                                    iconSprites.drawPart(graphics, 45, 3, 4, 20);
                                } else {
                                    iconSprites.drawPart(graphics, 8, 3, 4, 20);
                                }
                                iconSprites.drawPart(graphics, 0, 0, 0, 20);
                                // The level text shifts left two pixels per digit. For example,
                                // level 15 is drawn at x 3.
                                Display2.drawLabel(String.valueOf(player.level), graphics, 7 - (String.valueOf(player.level).length() << 1), 30, 1, 20);
                                iconSprites.drawPart(graphics, 2, iconSprites.getFrameWidth(0), 0, 20);
                                // renderElementNames returns the array to keep, which replaces the field.
                                barValues = BattleView.renderElementNames(player, barValues, iconImages);
                                graphics.drawImage(iconImages[0], 33, 5, 20);
                                graphics.drawImage(iconImages[1], 28, 20, 20);
                                BattleView.drawProgressBar(graphics, iconSprites.getFrameWidth(0), 5, 50, 3, player.getStat(23), player.getStat(13), 16729156, 16364724, 13833239);
                                BattleView.drawProgressBar(graphics, iconSprites.getFrameWidth(0), 12, 50, 3, player.getStat(24), player.getStat(14), 4885503, 12178172, 7022580);
                            }
                            // high byte: screen group, low byte: screen id
                            final short screenCode = configValues[configValues.length - 1];
                            // The shift and byte cast take bits 8–15 whatever the sign. For
                            // example, 0x0203 gives group 2 and id 3.
                            final byte screenGroup = (byte) (screenCode >> 8 & 0xffff);
                            final byte screenId = (byte) (screenCode & 0xffff);
                            switch (screenGroup) {
                                case 0:
                                    if (screenId == player.equipIds[0]) {
                                        Display2.drawPanel(graphics, 0, viewHeight - 3, viewWidth, 15, player.equipIds[3], player.equipIds[2], 4);
                                        break;
                                    }
                                    if (Display2.messageQueue.size() == 0) {
                                        // Request 240 is sent only once while the queue is empty.
                                        // The state then becomes -1 so it is not resent, and the
                                        // panel is skipped on the sending frame.
                                        if (pendingRequestState == 0) {
                                            final Packet packet = new Packet((short) 240);
                                            packet.finish();
                                            Display2.send(packet);
                                            pendingRequestState = -1;
                                            break;
                                        }
                                        Display2.drawPanel(graphics, 0, viewHeight - 3, viewWidth, 14, player.baseDefense, player.baseAttack, 4);
                                        break;
                                    }
                                    for (int i = 0; i < Display2.messageQueue.size(); i++) {
                                        final String[] entry = (String[]) Display2.messageQueue.elementAt(i);
                                        // Every entry is parsed before its id is compared, so a
                                        // malformed or out-of-byte-range field in any earlier
                                        // entry throws. The exception is handled by the outer
                                        // catch.
                                        final byte entryId = Byte.parseByte(entry[1]);
                                        final int second = Integer.parseInt(entry[3]);
                                        final int first = Integer.parseInt(entry[4]);
                                        if (screenId == entryId) {
                                            // The first matching entry wins. Note the argument
                                            // order: entry[4] comes before entry[3].
                                            Display2.drawPanel(graphics, 0, viewHeight - 3, viewWidth, 14, first, second, 4);
                                            break;
                                        }
                                    }
                                    break;
                                default:
                                    Display2.drawPanel(graphics, 0, viewHeight - 3, viewWidth, 14, player.baseDefense, player.baseAttack, 4);
                                    break;
                            }
                        }

                        if (player.posY > viewHeight / 3 && player.state == 0) {
                            // Coordinates are shown in tiles. For example, posX 200 with tileWidth
                            // 16 shows 12.
                            final String coords = coordPrefix + "(" + (short) (player.posX / tileWidth) + " , " + (short) (player.posY / tileHeight) + ")";
                            final int[] colors = ChatMessage.colorPairs[8];
                            final int boxWidth = Display2.font.stringWidth(coords) + 6;
                            // semi-transparent background
                            Display2.drawBox(graphics, 0xa0000000 | colors[1], 0, 38, boxWidth, Display2.lineHeight);
                            graphics.setColor(colors[0]);
                            graphics.drawRect(0, 38, boxWidth, Display2.lineHeight);
                            graphics.drawString(coords, 3, 38 + (Display2.lineHeight - Display2.fontHeight) / 2 + 2, 20);
                        }
                    }

                    if (currentScreen != null) {
                        // The local copy keeps every step of this paint on one screen, even if the
                        // static field is reassigned.
                        final Display2 screen = currentScreen;
                        graphics.setFont(Display2.font);
                        switch (screen.screenType) {
                            case 0:
                                graphics.setColor(Display2.bgColors[screen.colorIndex]);
                                graphics.fillRect(0, 0, viewWidth, viewHeight);
                                if (screen.background != null) {
                                    graphics.drawImage(screen.background, viewWidth / 2, viewHeight / 2, 3);
                                }
                                graphics.setClip(0, 0, viewWidth, viewHeight);
                                break;
                            case 1:
                            case 3:
                            case 8:
                            case 11:
                                screen.body.paint(graphics);
                                break;
                            case 2:
                                screen.drawStatus(graphics);
                                break;
                            case 4:
                                screen.drawTextPage(graphics);
                                break;
                            case 5: {
                                final Vector lines = wrapRichText(screen.text, viewWidth - 20, Display2.font);
                                final Object[] items = new Object[lines.size()];
                                lines.copyInto(items);
                                DialogBox.show(graphics, -1, -1, items, null, null, 0);
                                break;
                            }
                            case 6:
                                screen.drawItemList(graphics);
                                break;
                            case 7: {
                                graphics.setClip(0, 0, viewWidth, viewHeight);
                                // Example: fontHeight 12 and a sprite-7 height of 10 give 33 + 20
                                // + 50 + 7 = 110.
                                final int fullOffset = (Display2.fontHeight - 1) * 3 + (uiSprites.getHeight(7) << 1) + (Display2.fontHeight - 2) * 5 + 7;
                                if (screen.scrollDown) {
                                    // The offset moves 40 per frame and may overshoot (0, 40, 80,
                                    // 120). It is clamped when drawn, here to fullOffset and below
                                    // to 0.
                                    if (screen.scrollOffset >= fullOffset) {
                                        screen.drawSkillResult(graphics, fullOffset);
                                    } else {
                                        screen.drawSkillResult(graphics, screen.scrollOffset);
                                        screen.scrollOffset += 40;
                                    }
                                } else if (screen.scrollOffset <= 0) {
                                    screen.drawSkillResult(graphics, 0);
                                } else {
                                    screen.drawSkillResult(graphics, screen.scrollOffset);
                                    screen.scrollOffset -= 40;
                                }
                                break;
                            }
                            case 9: {
                                DialogBox.drawAttributePages(graphics);
                                graphics.setColor(145344);
                                graphics.drawString("余:" + player.attributePoints, (viewWidth << 1) / 3 + 8, Display2.fontHeight * 3 + uiSprites.getHeight(11), 36);
                                Display2.drawHint(graphics, 5, viewHeight / 3 + 2 + 13);
                                DialogBox.drawSeparator(graphics, viewWidth / 2 - 10, viewHeight / 3 + 2 + 13);
                                DialogBox.drawFooter(graphics);
                                break;
                            }
                            case 10:
                                screen.drawSkillSlots(graphics);
                                break;
                            case 14:
                                screen.drawNpcServices(graphics);
                                break;
                            case 15:
                                screen.drawSkills(graphics);
                                break;
                            case 18:
                                screen.getPanel().paint(graphics);
                                break;
                            case 19:
                                screen.drawServerPage(graphics);
                                break;
                            case 20:
                                screen.drawPlayerList(graphics);
                                break;
                            case 21:
                                screen.drawSkillTreeOrChatLog(graphics);
                                break;
                            case 22:
                                screen.drawTitles(graphics);
                                break;
                            case 23:
                                screen.drawQuestLog(graphics);
                                break;
                            case 24:
                                drawMenu(graphics, screen.menuOptions, -1, -1, screen.menuIndex, 0, (byte) 1, 1, screen.targetPlayer.name, false);
                                break;
                            case 25:
                                screen.drawSkillTreeOrChatLog(graphics);
                                break;
                            case 26:
                                screen.drawChoice(graphics);
                                break;
                            case 27:
                                screen.drawOptions(graphics);
                                break;
                            default:
                                break;
                        }

                        if (screen.overlayType != 0) {
                            // Overlay types 1 and 5 always show the text dialog. Type 2 shows it
                            // only in state 1, and type 3 uses the shared dialog.
                            if (screen.overlayType != 1 && screen.overlayType != 5) {
                                if (screen.overlayType == 2) {
                                    if (screen.overlayState == 1) {
                                        final Vector lines = wrapRichText(screen.text, viewWidth - 20, Display2.font);
                                        final Object[] items = new Object[lines.size()];
                                        lines.copyInto(items);
                                        DialogBox.show(graphics, -1, -1, items, null, null, 4);
                                        if (screen.overlayPending) {
                                            screen.drawConfirm(graphics, (byte) 2, true);
                                        }
                                    }
                                } else if (screen.overlayType == 3) {
                                    Display2.dialog.draw(graphics, 0, 0, false, true);
                                    // Once the shared dialog has been shown, its phase is raised
                                    // to 2 unless its state is 99. The phase is never lowered
                                    // here.
                                    if (Display2.dialog.kind != 99 && Display2.dialog.shown && Display2.dialog.phase < 2) {
                                        Display2.dialog.phase = 2;
                                    }
                                }
                            } else {
                                final Vector lines = wrapRichText(screen.text, viewWidth - 20, Display2.font);
                                final Object[] items = new Object[lines.size()];
                                lines.copyInto(items);
                                DialogBox.show(graphics, -1, -1, items, null, null, 4);
                            }
                        }
                    } else {
                        if (inTeam && activeIndex < 0) {
                            final int buttonWidth = (Display2.charWidth << 2) + 10;
                            final int buttonHeight = Display2.fontHeight + 10;
                            final int buttonX = viewWidth - buttonWidth;
                            final int buttonY = viewHeight - buttonHeight;
                            int lineY = 40;
                            for (int i = 0; i < teamMembers.size(); i++) {
                                final Actor member;
                                // Entries owned by the player are left out. The remaining labels
                                // stack downward from y 40, one line each.
                                if ((member = (Actor) teamMembers.elementAt(i)).ownerId != player.id) {
                                    int color;
                                    if (member.stage == 2) {
                                        color = 16742263;
                                    } else if (member.hostile) {
                                        color = 7322617;
                                    } else {
                                        color = 7399792;
                                    }
                                    drawText(graphics, member.name, 4, lineY, 20, color);
                                    lineY += Display2.lineHeight;
                                }
                            }
                            // Only followMode 0 or 1 gets a button; other values draw none.
                            if (!teamLeader) {
                                if (followMode == 1) {
                                    Display2.drawButton(graphics, buttonX, buttonY, buttonWidth, buttonHeight, "独立行动", true);
                                } else if (followMode == 0) {
                                    Display2.drawButton(graphics, buttonX, buttonY, buttonWidth, buttonHeight, "跟随队长", true);
                                }
                            }
                        }

                        if (pendingEvents.size() > 0 && activeIndex < 0) {
                            // Only the first pending event is drawn, and it is not removed here.
                            final Skill event = (Skill) pendingEvents.elementAt(0);
                            graphics.setClip(0, 0, viewWidth, viewHeight);
                            drawMessage(graphics, event);
                        }
                    }
                }
            } catch (Throwable e) {
                // On failure the error overlays are still drawn before the exception goes on to
                // the outer handler, so the frame keeps them.
                if (Display2.errorShown || Display2.inFatal && Display2.canRecover) {
                    drawOverlay(graphics);
                    drawNotice(graphics);
                    drawIcons(graphics);
                }
                throw e;
            }

            if (Display2.errorShown || Display2.inFatal && Display2.canRecover) {
                drawOverlay(graphics);
                drawNotice(graphics);
                drawIcons(graphics);
            }

            // The wait dialog is drawn last and covers everything else.
            if (inBattleMenu) {
                DialogBox.show(graphics, -1, -1, new String[]{"请稍候..."}, null, null, 4);
            }
        } catch (Throwable e) {
            // Every failure ends in this handler, so a frame can be left partly drawn without
            // stopping later paints.
            e.printStackTrace();
            return;
        } finally {
            Runtime.getRuntime().freeMemory();
        }
    }

    /**
     * One pass of the loop is one frame, and the loop runs while the MIDlet's running flag is set.
     * Exceptions are caught inside the frame and again around it, so a failing frame is logged and
     * the loop keeps going.
     */
    public final void run() {
        while(iTimesMIDlet.instance.running) {
			try {
				// remember last frame's keys and keep only the held bits for this frame
				keysPressed = (keysDown = keysPressed) & 0xAAAAAAAAAAAAAAAAL;
				long frameStart = System.currentTimeMillis();
				repaintFrame = true;
				// Cleared at the start of every frame, so the autosave below only fires when
				// something in this frame set the flag again.
				ScriptInterpreter.dirty = false;
				try {
					if(Display2.popup != null){
						Display2.popup.refresh();
					}
					activeUnit = -1;
					// handle queued responses and drop their pending requests
					while(Display2.responses.size() > 0){
						Packet response = (Packet)Display2.responses.elementAt(0);
						Display2.responses.removeElementAt(0);
						Display2.handleResponse(response);
						// Only the first pending packet with a matching requestId is removed. When
						// none matches, nothing is removed.
						for(int i = 0;i < PacketSender.pending.size();i++){
							Packet sent = (Packet)PacketSender.pending.elementAt(i);
							if(sent.requestId == response.requestId){
								PacketSender.pending.removeElementAt(i);
								break;
							}
						}
					}
					for(int i = 0;i < flashStates.length;i++){
						if(flashStates[i] != 0){
							// This uses the previous frame's duration, and never less than 75 ms,
							// which matches the pacing floor below. The state toggles once the
							// countdown has dropped 500 ms since the last toggle. For example,
							// starting at 3000, seven frames of 75 ms reach 2475, and since 525 >=
							// 500 the state toggles.
							flashRemain[i] -= (frameMillis > 75L) ? frameMillis : 75L;
							if(flashRemain[i] <= 0L){
								deactivateIcon((byte)i);
							}else if(flashLast[i] - flashRemain[i] >= 500L){
								if(flashStates[i] == 1){
									flashStates[i] = 2;
								}else{
									flashStates[i] = 1;
								}
								flashLast[i] = flashRemain[i];
							}
						}
					}
					// blinkTick cycles from 0 to 5, so blink is true for exactly one frame out of
					// every six, which is about 450 ms at 75 ms per frame. Object animations
					// restart on that same frame.
					if(blinkTick == 0){
						blink = false;
					}
					++blinkTick;
					if(blinkTick > 5){
						blinkTick = 0;
						blink = true;
						if(objects != null){
							for(int i = 0;i < objects.length;i++){
								Actor actor = objects[i];
								actor.animFrame = -1;
								actor.animTick = 0;
							}
						}
					}
					// Icon 2 is shown while pointsLeft is nonzero and equals the item count.
					// Checking the state first stops the countdown from being restarted on every
					// frame.
					if(player != null && player.pointsLeft != 0 && player.countItems() == player.pointsLeft){
						if(flashStates[2] == 0){
							activateIcon((byte)2);
						}
					}else{
						deactivateIcon((byte)2);
					}
					
					if(currentScreen != null){
						// processTaskQueue can clear currentScreen, which is why it is checked
						// again before use.
						processTaskQueue(true);
						if(currentScreen != null){
							Display2 screen = currentScreen;
							
							// While popupState is 4, the screen's own key handling is skipped. Key
							// 4 either closes the screen or only dismisses the popup.
							if(screen.overlayType == 4){
								if(consumeKey(4, true)){
									if(screen.closeOnConfirm){
										setScreen(null);
									}else{
										screen.overlayType = 0;
									}
								}
							}else switch(screen.screenType) {
								default:
								{
									break;
								}
								
								case 0:
								{
									screen.updateTitle();
									break;
								}
								case 3:
								case 8:
								case 1:
								case 11:
								{
									Display2.repaintNeeded = true;
									screen.body.handleKey();
									break;
								}
								case 2:
								{
									// Screen type 2 with loadTarget 10 starts no loader. Any held
									// key just clears the tip.
									if(screen.loadTarget == 10){
										if(hasKeyDown()){
											Display2.showTip(null);
										}
										break;
									}
									// The loader thread is started only once per screen, because
									// loader stays non-null afterwards.
									if(screen.loader == null){
										screen.loader = new Thread(screen);
										screen.loader.start();
										if(screen.loadTarget == 50 || screen.loadTarget == 52){
											screen.statusText = "\u6b63\u5728\u8f7d\u5165\u6218\u6597...";
										}else{
											screen.statusText = "\u6b63\u5728\u8f7d\u5165\u5730\u56fe...";
										}
									}
									// The skip can be used only once, because the flag is cleared
									// when it is taken.
									if(Display2.skipAllowed && consumeKey(21, true)){
										Display2.skipAllowed = false;
										if(Display2.closeOnSkip){
											setScreen(null);
											dialogSprite = null;
											scene.savedState = null;
										}
									}
									break;
								}
								case 4:
								{
									// bounce the scroll arrow back and forth
									if(Display2.arrowAnimating){
										if(Display2.arrowDirection == 0){
											if(++Display2.arrowOffset > Display2.arrowRange){
												Display2.arrowOffset = Display2.arrowRange;
												Display2.arrowDirection = 1;
											}
										}else if(--Display2.arrowOffset < 0){
											Display2.arrowOffset = 0;
											Display2.arrowDirection = 0;
										}
									}
									if(Display2.scrollMode == 1 || Display2.textLines != null){
										if(consumeKey(0, true)){
											if(screen.scrollY > 0){
												screen.scrollY -= 10;
												screen.scrollY = screen.scrollY > 0 ? screen.scrollY : 0;
												Display2.repaintNeeded = true;
											}
										}else if(consumeKey(1, true)){
											// Example: viewHeight 320 and headerHeight 20 give
											// 320-5-20-8-3 = 284 visible pixels. With 40 lines of
											// height 12 the content is 480, so maxScroll is 196.
											// If the text fits, maxScroll is 0 or less and
											// scrolling down does nothing.
											int visible = viewHeight - 5 - Display2.headerHeight - 8 - 3;
											int maxScroll = (Display2.textLines == null ? 0 : Display2.textLines.length) * Display2.lineHeight - visible;
											if(screen.scrollY < maxScroll){
												screen.scrollY += 10;
												screen.scrollY = Math.min(screen.scrollY, maxScroll);
												Display2.repaintNeeded = true;
											}
										}
									}
									if(screen.overlayType != 0 && screen.overlayType == 3 && Display2.dialog.kind != 99
											&& Display2.dialog.shown && Display2.dialog.phase < 2){
										Display2.repaintNeeded = true;
									}
									break;
								}
								case 5:
								{
									screen.updateTextBox();
									break;
								}
								case 7:
								{
									screen.updateSkillResult();
									break;
								}
								case 18:
								{
									screen.getPanel().update();
									break;
								}
								case 24:
								{
									if(consumeKey(10, true)){
										setScreen(backScreen);
										Display2.requestState = 0;
									}else if(consumeKey(9, true) || consumeKey(4, true)){
										// Actions are matched by exact string equality, so any
										// label in actions must equal one of these literals or it
										// is ignored. Packet 87 is used for two requests, which
										// are told apart by the leading byte 1 or 2.
										String s = screen.menuOptions[screen.menuIndex];
										if(s.equals("\u6084\u6084\u8bdd")){
											screen.openChat(false, screen.targetPlayer.name);
										}else if(s.equals("\u53d1\u8d77\u51b3\u6597")){
											Object[] params = new Object[]{
												new Integer(0), "", new Integer(screen.targetPlayerId),
												new Short(player.moveSpeed), new Short((short)0),
												new Integer(0)
											};
											sendPacket((short)60, params, false, 0L);
											backScreen = null;
											setScreen(null);
											showMessage("\u8bf7\u6c42\u5df2\u53d1\u51fa", (byte)2);
										}else if(s.equals("\u9080\u8bf7\u5165\u961f")){
											Object[] params = new Object[]{
												new Integer(teamId), new Integer(0), "",
												new Integer(screen.targetPlayerId)
											};
											sendPacket((short)40, params, false, 0L);
											backScreen = null;
											setScreen(null);
											showMessage("\u8bf7\u6c42\u5df2\u53d1\u51fa", (byte)2);
										}else if(s.equals("\u52a0\u4e3a\u597d\u53cb")){
											Object[] params = new Object[]{
												new Byte((byte)1), screen.targetPlayer.name,
												new Byte((byte)1)
											};
											sendPacket((short)87, params, false, 0L);
											backScreen = null;
											setScreen(null);
											showMessage("\u8bf7\u6c42\u5df2\u53d1\u51fa", (byte)2);
											Display2.requestState = 1;
											Display2.requestTarget = screen.targetPlayer.name;
										}else if(s.equals("\u5c4f\u853d\u73a9\u5bb6")){
											Object[] params = new Object[]{
												new Byte((byte)2), screen.targetPlayer.name,
												new Byte((byte)1)
											};
											sendPacket((short)87, params, false, 0L);
											backScreen = null;
											setScreen(null);
											showMessage("\u8bf7\u6c42\u5df2\u53d1\u51fa", (byte)2);
											Display2.requestState = 2;
											Display2.requestTarget = screen.targetPlayer.name;
										}
									}else if(consumeKey(0, true)){
										screen.menuIndex -= 1;
										if(screen.menuIndex < 0){
											screen.menuIndex = screen.menuOptions.length - 1;
										}
									}else if(consumeKey(1, true)){
										screen.menuIndex += 1;
										if(screen.menuIndex >= screen.menuOptions.length){
											screen.menuIndex = 0;
										}
									}
									break;
								}
								
								case 19:
								{
									screen.updateServerPage();
									break;
								}
								
								case 20:
								{
									screen.updatePlayerList();
									break;
								}
								
								case 25:
								{
									screen.updateChatLog();
									break;
								}
								
								case 6:
								{
									screen.updateItemList();
									break;
								}
								
								case 9:
								{
									if(consumeKey(10, true)){
										setScreen(backScreen);
									}else if(consumeKey(21, true)){
										Display2.page += 1;
										if(Display2.page > Display2.pageCount){
											Display2.page = 1;
										}
									}else{
										break;
									}
									Display2.repaintNeeded = true;
									break;
								}
								case 10:
								{
									if(consumeKey(0, true)){
										if(screen.selecting){
											// Slots below sectionBounds[2] move through
											// moveSelection. Slots at or above it step through the
											// options array.
											if(screen.slot < Display2.sectionBounds[2]){
												screen.choice = Display2.moveSelection(screen.choice, 0);
											}else{
												screen.choice = DialogBox.previousIndex(screen.choice, screen.options.length);
											}
										}else{
											screen.slot -= 1;
											if(screen.slot < 0){
												screen.slot = Display2.slotNames.length - 1;
											}
										}
										Display2.page = 1;
										Display2.repaintNeeded = true;
									}else if(consumeKey(1, true)){
										if(screen.selecting){
											if(screen.slot < Display2.sectionBounds[2]){
												screen.choice = Display2.moveSelection(screen.choice, 1);
											}else{
												screen.choice += 1;
												if(screen.choice == screen.options.length){
													screen.choice = 0;
												}
											}
										}else{
											screen.slot += 1;
											if(screen.slot >= Display2.slotNames.length){
												screen.slot = 0;
											}
										}
										Display2.page = 1;
										Display2.repaintNeeded = true;
									}else if(consumeKey(2, true)){
										if(screen.selecting){
											if(screen.slot < Display2.sectionBounds[2]){
												screen.choice = Display2.moveSelection(screen.choice, 2);
											}else{
												screen.choice -= 1;
												if(screen.choice < 0){
													screen.choice = screen.options.length - 1;
												}
											}
										}else if(screen.changed && Display2.confirmPending){
											screen.saveChoice = !screen.saveChoice;
										}else{
											screen.slot -= 1;
											if(screen.slot < 0){
												screen.slot = (byte)(Display2.slotNames.length - 1);
											}
										}
										Display2.page = 1;
										Display2.repaintNeeded = true;
									}else if(consumeKey(3, true)){
										if(screen.selecting){
											if(screen.slot < Display2.sectionBounds[2]){
												screen.choice = Display2.moveSelection(screen.choice, 3);
											}else{
												screen.choice += 1;
												if(screen.choice == screen.options.length){
													screen.choice = 0;
												}
											}
										}else if(screen.changed && Display2.confirmPending){
											screen.saveChoice = !screen.saveChoice;
										}else{
											screen.slot += 1;
											if(screen.slot >= Display2.slotNames.length){
												screen.slot = 0;
											}
										}
										Display2.page = 1;
										Display2.repaintNeeded = true;
									}else if(consumeKey(21, true)){
										Display2.page += 1;
										if(Display2.page > Display2.pageCount){
											Display2.page = 1;
										}
										Display2.repaintNeeded = true;
									}else if(consumeKey(22, true)){
										screen.showDetail = !screen.showDetail;
										Display2.repaintNeeded = true;
									}else if(consumeKey(4, true) || consumeKey(9, true)){
										if(screen.selecting){
											if(screen.slot < Display2.sectionBounds[2]){
												// Slots below the boundary store the choice
												// directly, with level 0.
												player.pendingCounts[(byte)screen.slot] = screen.choice;
												player.pendingLevels[(byte)screen.slot] = 0;
											}else{
												cursorBlink = true;
												int index = -1;
												// When the slot already holds a skill, option 0
												// means unequip, so the index is shifted by one.
												// Choosing option 0 in that case leaves index at -1,
												// which empties the slot.
												if(SkillTemplate.get(player.pendingCounts[screen.slot]) == null){
													index = Display2.skillAt(screen.slot, screen.choice);
												}else if((SkillTemplate.get(player.pendingCounts[screen.slot]) != null) && (screen.choice > 0)){
													index = Display2.skillAt(screen.slot, screen.choice - 1);
												}
												player.pendingCounts[(byte)screen.slot] = index;
												player.pendingLevels[(byte)screen.slot] = Display2.skillLevel(index);
											}
											screen.changed = true;
											Display2.repaintNeeded = true;
										}else if(screen.changed && Display2.confirmPending){
											if(screen.saveChoice){
												backScreen = null;
												setScreen(new Display2((byte)7));
											}else{
												setScreen(backScreen);
											}
										}else if(screen.slot < Display2.sectionBounds[2]){
											screen.choice = player.pendingCounts[(byte)screen.slot];
											if(screen.choice == -1){
												screen.choice = Display2.moveSelection(0, 3);
											}
										}else{
											cursorBlink = false;
											screen.choice = Display2.indexOfSkill(screen.slot, player.pendingCounts[(byte)screen.slot]);
										}
										Display2.page = 1;
										// Toggled after the branches above, so those branches
										// still see the state from before the key press.
										screen.selecting = !screen.selecting;
										// the first option unequips the current skill, if any
										if(screen.selecting && (screen.slot >= Display2.sectionBounds[2])){
											screen.choice = 0;
											// The extra entry is the leading option. When the slot
											// is empty and skills exist, the list is replaced by
											// the bare skill list. That matches the unshifted
											// index used at confirm time.
											screen.options = new Object[Display2.skillsFor(screen.slot).length + 1];
											if(screen.options.length > 1){
												screen.options[0] = "\u5378\u4e0b\u6280\u80fd";
											}else{
												screen.options[0] = "\u65e0\u6280\u80fd";
											}
											if(SkillTemplate.get(player.pendingCounts[screen.slot]) != null){
												System.arraycopy(Display2.skillsFor(screen.slot), 0, screen.options, 1, Display2.skillsFor(screen.slot).length);
											}else if(screen.options.length > 1){
												screen.options = Display2.skillsFor(screen.slot);
											}
										}
										Display2.repaintNeeded = true;
									}else if(consumeKey(10, true)){
										if(screen.selecting){
											screen.selecting = false;
											screen.choice = 0;
											Display2.page = 1;
										}else if(screen.changed){
											Display2.askSave();
											if(!Display2.confirmPending){
												setScreen(backScreen);
											}
										}else{
											setScreen(backScreen);
										}
										Display2.repaintNeeded = true;
									}else if(!consumeKey(12, true) && !consumeKey(3, true)){
										consumeKey(2, true);
									}									
									break;
								}
								case 14:
								{
									if(consumeKey(0, true)){
										screen.cursor -= 1;
										if(screen.cursor < 0){
											screen.cursor = screen.entries.length - 1;
										}
									}else if(consumeKey(1, true)){
										screen.cursor += 1;
										if(screen.cursor == screen.entries.length){
											screen.cursor = 0;
										}
									}else if(consumeKey(10, true)){
										setScreen(null);
									}else if(consumeKey(4, true) && (screen.entryFlags[screen.cursor] == 0)){
										Object[] params = new Object[]{
											new Integer(screen.npcId),
											new Byte((byte)screen.cursor)
										};
										sendPacket((short)98, params, false, 0L);
									}
									break;
								}
								case 15:
								{
									screen.updateLearnedSkills();
									break;
								}
								case 27:
								{
									screen.updateOptions();
									break;
								}
								
								case 23:
								{
									if(consumeKey(10, true)){
										if(screen.detailShown){
											screen.detailShown = false;
										}else{
											setScreen(backScreen);
											Display2.repaintNeeded = true;
										}
									}else if(consumeKey(9, true) || consumeKey(4, true)){
										if(!screen.detailShown){
											screen.detailShown = true;
										}else{
											Record record = (Record)questList.elementAt(screen.listIndex);
											if(record != null){
												Object[] params = new Object[]{
													new Short(record.recordId)
												};
												sendPacket((short)135, params, false, 0L);
											}
											screen.detailShown = false;
											screen.listIndex = 0;
											screen.listTop = 0;
										}
									}else if(consumeKey(1, true)){
										if(!screen.detailShown){
											screen.listIndex += 1;
											if(screen.listIndex >= questList.size()){
												screen.listIndex = 0;
											}
											// This keeps a three-row window around listIndex. For
											// example, moving to index 5 with listTop 2 sets
											// listTop to 3. Wrapping to 0 pulls listTop back to 0.
											if(screen.listIndex >= screen.listTop + 3){
												screen.listTop = screen.listIndex - 2;
											}
											if(screen.listIndex < screen.listTop){
												screen.listTop = screen.listIndex;
											}
											screen.textPage = 0;
										}
									}
									else if(consumeKey(0, true)){
										if(!screen.detailShown){
											screen.listIndex -= 1;
											if(screen.listIndex < 0){
												screen.listIndex = questList.size() - 1;
											}
											if(screen.listIndex >= screen.listTop + 3){
												screen.listTop = screen.listIndex - 2;
											}
											if(screen.listIndex < screen.listTop){
												screen.listTop = screen.listIndex;
											}
											screen.textPage = 0;
										}
									}else if(consumeKey(21, true)){
										screen.textPage += 1;
										if(screen.textPage >= screen.textPageCount){
											screen.textPage = 0;
										}
									}
									break;
								}
								
								case 21:
								{
									if(consumeKey(10, true)){
										setScreen(backScreen);
										Display2.repaintNeeded = true;
									}else if(!consumeKey(9, true) && !consumeKey(4, true)){
										if(consumeKey(21, true)){
											Display2.page += 1;
											if(Display2.page > Display2.pageCount){
												Display2.page = 1;
											}
											Display2.repaintNeeded = true;
										}else if(consumeKey(2, true)){
											screen.position -= 1;
											if(screen.position < 0){
												screen.position = Display2.skillGrid[screen.branch].length - 1;
											}
											Display2.page = 1;
										}else if(consumeKey(3, true)){
											screen.position += 1;
											if(screen.position >= Display2.skillGrid[screen.branch].length){
												screen.position = 0;
											}
											Display2.page = 1;
										}else if(consumeKey(0, true)){
											// skillGrid values encode row*3+col. For example, 7
											// gives row 2 and col 1.
											int row = Display2.skillGrid[screen.branch][screen.position] / 3;
											screen.branch -= 1;
											if(screen.branch < 0){
												screen.branch = Display2.skillGrid.length - 1;
											}
											// keep the cursor on the same tier in the new branch
											switch(row){
												case 0:
													screen.position = 0;
													break;
												case 2:
													screen.position = Display2.skillTree[0][screen.branch].length + Display2.skillTree[1][screen.branch].length;
													break;
												default:
													screen.position = Display2.skillTree[0][screen.branch].length;
											}
											Display2.page = 1;
										}else if(consumeKey(1, true)){
											int row = Display2.skillGrid[screen.branch][screen.position] / 3;
											screen.branch += 1;
											if(screen.branch >= Display2.skillGrid.length){
												screen.branch = 0;
											}
											switch(row){
												case 0:
													screen.position = 0;
													break;
												case 2:
													screen.position = Display2.skillTree[0][screen.branch].length + Display2.skillTree[1][screen.branch].length;
													break;
												default:
													screen.position = Display2.skillTree[0][screen.branch].length;
											}
											Display2.page = 1;
										}
									}else{
										// The request is sent only for a skill not learned yet.
										int row = Display2.skillGrid[screen.branch][screen.position] / 3;
										int col = Display2.skillGrid[screen.branch][screen.position] % 3;
										byte skill = Display2.skillTree[row][screen.branch][col];
										if(!Player.learnedSkills[skill]){
											Object[] params = new Object[]{
												new Integer(screen.npcId),
												new Byte((byte)(skill | 0x80))
											};
											sendPacket((short)98, params, false, 0L);
											setScreen(null);
										}
										Display2.repaintNeeded = true;
									}
									break;
								}
								
								case 22:
								{
									if(!inBattleMenu){
										if(consumeKey(1, true)){
											if(!screen.confirmShown){
												screen.titleIndex += 1;
												if(screen.titleIndex >= Display2.titleList.size()){
													screen.titleIndex = 0;
												}
												// The same scrolling rule as the list above, but
												// with a window of visibleTitles rows.
												if(screen.titleIndex >= screen.titleTop + screen.visibleTitles){
													screen.titleTop = screen.titleIndex - screen.visibleTitles + 1;
												}
												if(screen.titleIndex < screen.titleTop){
													screen.titleTop = screen.titleIndex;
												}
											}
											Display2.repaintNeeded = true;
										}else if(consumeKey(0, true)){
											if(!screen.confirmShown){
												screen.titleIndex -= 1;
												if(screen.titleIndex < 0){
													screen.titleIndex = Display2.titleList.size() - 1;
												}
												if(screen.titleIndex >= screen.titleTop + screen.visibleTitles){
													screen.titleTop = screen.titleIndex - screen.visibleTitles + 1;
												}
												if(screen.titleIndex < screen.titleTop){
													screen.titleTop = screen.titleIndex;
												}
											}
											Display2.repaintNeeded = true;
										}else if(consumeKey(2, true)){
											if(screen.confirmShown){
												screen.confirmYes = !screen.confirmYes;
											}
											Display2.repaintNeeded = true;
										}else if(consumeKey(3, true)){
											if(screen.confirmShown){
												screen.confirmYes = !screen.confirmYes;
											}
											Display2.repaintNeeded = true;
										}else if(consumeKey(4, true) || consumeKey(9, true)){
											if(screen.confirmShown){
												if(screen.confirmYes){
													String[] s = (String[])Display2.titleList.elementAt(screen.titleIndex);
													byte inCombat = Byte.parseByte(s[0]);
													byte showCursor = Byte.parseByte(s[1]);
													// The first parsed byte goes into the high byte and
													// the second into the low byte. For example, "3" and
													// "5" give 0x0305, which is 773.
													configValues[configValues.length - 1] = (short)((inCombat & 0xffff) << 8 | showCursor & 0xffff);
													Object[] params = new Object[]{
														configValues
													};
													sendPacket((short)141, params, false, 0L);
												}
												setScreen(backScreen);
											}
											// The first confirm press opens the prompt. The second
											// press sends the request only if confirmYes is set,
											// returns to backScreen, and closes the prompt
											// again.
											screen.confirmShown = !screen.confirmShown;
											Display2.repaintNeeded = true;
										}else if(consumeKey(10, true)){
											if(screen.confirmShown){
												screen.confirmShown = !screen.confirmShown;
											}else{
												setScreen(backScreen);
											}
											Display2.repaintNeeded = true;
										}
									}else if(consumeKey(10, true)){
										inBattleMenu = false;
										setScreen(backScreen);
										Display2.repaintNeeded = true;
									}
									break;
								}
								
								
								case 26:
								{
									if(consumeKey(10, true)){
										setScreen(null);
									}else if(consumeKey(9, true) || consumeKey(4, true)){
										Object[] params = new Object[]{
											new Byte(screen.choiceValues[screen.choiceIndex])
										};
										sendPacket((short)215, params, false, 0L);
										Display2.requestState = screen.choiceValues[screen.choiceIndex];
										setScreen(null);
									}else if(consumeKey(3, true)){
										screen.choiceIndex += 1;
										if(screen.choiceIndex >= screen.choiceValues.length){
											screen.choiceIndex = 0;
										}
									}else if(consumeKey(2, true)){
										screen.choiceIndex -= 1;
										if(screen.choiceIndex < 0){
											screen.choiceIndex = (byte)(screen.choiceValues.length - 1);
										}
									}
									break;
								}
								
							}
						}
						// In screen mode, the frame is redrawn only when something set
						// repaintNeeded.
						repaintFrame = Display2.repaintNeeded;
					}else{
						byte status = -1;
						// While the chat form is shown, or the task queue returns 1 or 3, the
						// world is not updated this frame. When chatFormShown short-circuits,
						// status stays -1. Status 2 skips only showMenu.
						if(chatFormShown || (status = processTaskQueue(false)) == 1 || status == 3){
						}else{
							if(status != 2){
								showMenu();
							}
							if(inTeam && !teamLeader && followMode != 0){
								scene.execute(true);
							}else{
								scene.execute(false);
							}
							// itemList loses at most one entry per frame.
							if(itemList.size() > 0){
								itemList.removeElementAt(0);
							}
							needsRedraw = false;
							player.update(this);
							clampCamera();
							if(objects != null){
								for(int i = 0;i < objects.length;i++){
									objects[i].update();
								}
							}
							if(monsters != null){
								for(int i = 0;i < monsters.length;i++){
									monsters[i].update();
								}
							}
							Actor actor;
							for(Enumeration items = entityById.elements();items.hasMoreElements();){
								// Actors in entityById are updated only while their state is 0.
								if((actor = (Actor)items.nextElement()).state == 0){
									actor.update();
								}
							}
							if(inTeam){
								updateFollowers();
							}
							for(int i = 0;i < teamMembers.size();i++){
								actor = (Actor)teamMembers.elementAt(i);
								actor.update();
							}
							updateCountdowns();
							if(!inTeam || teamLeader || followMode == 0){
								updateTriggers();
								triggerSkillDialog();
								triggerResourceGather();
							}
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
					// These run even when the frame update threw, and pendingIndex is reset every
					// frame.
					resolveQuests();
					updateChatState();
					updateMenu();
					pendingIndex = -1;
				}
				// The save request carries the room, the player's tile and the serialized scene.
				// The 50 ms sleep falls before frameMillis is measured, so the pacing below
				// accounts for it.
				if(ScriptInterpreter.dirty){
					byte[] saveData = scene.serialize();
					Display2.saveRequested = false;
					Object[] params = new Object[]{
						new Short(currentRoomId), new Short(player.getTileX()),
						new Short(player.getTileY()), saveData, new Boolean(false)
					};
					sendPacket((short)55, params, false, 0L);
					try{
						Thread.sleep(50L);
					}catch(InterruptedException ie){
					}
				}
				if(repaintFrame){
					// The world draw list is rebuilt when there is no screen, when the screen
					// shows the world, or when its form is done, except for screen type 18.
					if((currentScreen == null) 
						|| currentScreen.focus 
						|| ((currentScreen.body != null) && currentScreen.body.isFocusable()) && (currentScreen.screenType != 18)
					){
						buildDrawList();
					}
					if(canBuildImage && !bufferDrawn && Display2.mapLoaded){
						ensureBackBuffer();
					}
					repaint();
					// This waits for the paint to finish, so frameMillis includes drawing time.
					serviceRepaints();
				}
				tick += 1L;
				// frameMillis covers logic, save and painting. It is read next frame by the flash
				// countdown and by the sleep below.
				frameMillis = System.currentTimeMillis() - frameStart;
				// targetId counts down in milliseconds, by at least 75 per frame, and becomes -1
				// once it reaches zero. For example, 200 goes to 125, then 50, then -1.
				if(player != null && player.targetId != -1){
					if(frameMillis < 75L){
						player.targetId -= 75;
					}else{
						player.targetId -= frameMillis;
					}
					if(player.targetId <= 0){
						player.targetId = -1;
					}
				}
			}catch(Throwable tr){
				tr.printStackTrace();
				// After a failure the frame is still repainted, so the display keeps updating.
				if(canBuildImage && !bufferDrawn && Display2.mapLoaded){
					ensureBackBuffer();
				}
				repaint();
			}finally{
				// keep about 75 ms per frame
				if(frameMillis < 75L){
					try{ Thread.sleep(75L - frameMillis); }catch(InterruptedException ie){}
				}else{
					// A slow frame still sleeps 1 ms, so the loop never spins without yielding.
					try{ Thread.sleep(1L); }catch(InterruptedException ie){}
				}
			}
        }
    }

    // 帧间隔，至少 75 毫秒
    public static int getFrameTime() {
        if (MainCanvas.frameMillis < 75) {
            return 75;
        } else {
            return (int) MainCanvas.frameMillis;
        }
    }

    public static void setScreen(final Display2 screen) {
        // Brings the canvas back first if another displayable is showing.
        if (instance != null && !instance.isShown()) {
            display.setCurrent(instance);
        }
        // The old screen is cleaned up before currentScreen is replaced. Leaving type 7 drops the
        // dialog sheet, and leaving type 18 returns chat to mode 0.
        if (MainCanvas.currentScreen != null) {
            switch (MainCanvas.currentScreen.screenType) {
                case 7: {
                    MainCanvas.dialogSprite = null;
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
        MainCanvas.currentScreen = screen;
        if (screen != null && screen.screenType == 18) {
            for (int i = 0; i < screen.getPanel().playerUnits.size(); ++i) {
                final Player member = (Player) screen.getPanel().playerUnits.elementAt(i);
                member.enterFighting((byte) 2);
                // Slots are 1-based, in the order of the screen's items.
                member.layoutSlot((byte) (i + 1));
            }
        }
    }

    // 当前界面为战斗界面时返回它
    public static Display2 getBattleScreen() {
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
        MainCanvas.frameAccumulator += (short) ((MainCanvas.frameMillis < 75L) ? 75L : MainCanvas.frameMillis);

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
        state = ((MainCanvas.currentScreen == null) ? -1 : MainCanvas.currentScreen.getMode());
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
        for (int i = 0; MainCanvas.monsters != null && i < MainCanvas.monsters.length; ++i) {
            final Actor monster = MainCanvas.monsters[i];
            if (monster != null) {
                final Integer remaining = (Integer) countdowns.get(new Integer(monster.id));
                if (remaining == null) {
                    continue;
                }
                if (remaining > 0) {
                    continue;
                }
                monster.done = true;
                monster.stage = 1;
                monster.facing = 1;
                if (monster.waypoints != null) {
                    // A countdown left at exactly -2 keeps the monster where it is. Any other
                    // value at or below zero moves it to its first waypoint. In both cases the
                    // cell is recomputed.
                    if (remaining != -2) {
                        // 高 16 位为 x，低 16 位为 y
                        final int waypoint = (Integer) monster.waypoints.elementAt(0);
                        // The word packs x in the high 16 bits and y in the low 16. For example,
                        // 0x00640032 gives x = 100 and y = 50. The shift keeps the sign, so a high
                        // half of 0xFFFF gives x = -1, while y is masked to the range 0..65535.
                        monster.x = waypoint >> 16;
                        monster.y = (waypoint & 0xFFFF);
                    }
                    // This skips the cell update until the tile size is known, so nothing divides
                    // by zero. Only tileWidth is checked, so tileHeight is assumed to be set
                    // together with it. Casting to byte wraps any cell above 127.
                    if (tileWidth != 0) {
                        monster.tileX = (byte) (monster.x / tileWidth);
                        monster.tileY = (byte) (monster.y / tileHeight);
                    }
                }
                // Finished entries are removed here, in the second loop, never while the keys
                // above are being enumerated.
                countdowns.remove(new Integer(monster.id));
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
                    final long[] longs = (long[]) value;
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
                    final int[] ints = (int[]) value;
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
                    final short[] shorts = (short[]) value;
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
                    final boolean[] bools = (boolean[]) value;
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
                    final char[] chars = (char[]) value;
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
                    final String[] strings = (String[]) value;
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
            txPacket.requestKey = sequence;
            // With no network the deferred packet is dropped. Duplicates are checked only against
            // recent, not against pending.
            if (Display2.network != null) {
                // 已发送过相同序号的包则不再排队
                for (int i = 0; i < PacketSender.recent.size(); ++i) {
                    if (((Packet) PacketSender.recent.elementAt(i)).requestKey == txPacket.requestKey) {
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
                final int lineWidth = viewWidth - 20;
                if (ChatMessage.allMessages.size() == 0) {
                    ChatMessage.history = null;
                } else {
                    final ChatMessage[] history = new ChatMessage[1];
                    final ChatMessage chatMessage = (ChatMessage) ChatMessage.allMessages.elementAt(0);
                    final String[] lines = wrapText(chatMessage.toString(), lineWidth, Display2.font);
                    // If exactly one wrapped line remains past partOffset, that rest is shown and
                    // the message is dequeued. On first use only its first line is taken. If
                    // neither branch applies, history stays null and splitForDisplay hands out
                    // the rest of the message.
                    if (lines.length - chatMessage.partOffset == 1) {
                        history[0] = chatMessage.slice(lineWidth, -1);
                        ChatMessage.allMessages.removeElementAt(0);
                    } else if (chatMessage.partOffset == 0) {
                        history[0] = chatMessage.slice(lineWidth, 1);
                        chatMessage.partOffset = 1;
                    }
                    ChatMessage.history = history[0] != null ? history : null;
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
    private void drawOverlay(final Graphics graphics) {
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
                int lineCount = ChatMessage.pending != null && ChatMessage.pending.length == 1 ? ChatMessage.pending[0].parts.length : 2;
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

	public static void loadMap(int mapId, short x, short y, boolean inTiles) {
		DataInputStream dis;
		short count, i;

		try {
			clearMapData();
			dis = new DataInputStream(openResourceStream("map_" + mapId + ".m"));

			readStageData(dis);

			count = dis.readShort();
			spawnPoints = new short[count][3];
			for (i = 0; i < count; i++) {
				spawnPoints[i][0] = (short) (dis.readByte() & 0xFF);
				spawnPoints[i][1] = (short) (dis.readByte() & 0xFF);
				spawnPoints[i][2] = (short) (dis.readByte() & 0xFF);
			}

			count = dis.readShort();
			monsters = new Actor[count];
			for (i = 0; i < count; i++) {
				Actor record = new Actor((byte) 0);
				record.readFrom(dis);

				record.setTileSet(getTileSet((short) 3));
				record.index = i;
				monsters[i] = record;
			}

			if (countdowns == null) {
				countdowns = new Hashtable();
			}

			count = dis.readShort();
			objects = new Actor[count];
			objectsById = new Hashtable();
			for (i = 0; i < count; i++) {
				Actor record = new Actor((byte) 2);
				record.id = dis.readInt();
				record.spriteId = dis.readShort();
				record.name = dis.readUTF();
				record.x = dis.readByte();
				record.y = dis.readByte();
				record.width = dis.readShort();
				record.kind = dis.readByte();
				record.flags = dis.readByte();
				record.solid = (record.flags & 1) != 0;
				record.hidden = (record.flags & (1 << 7)) != 0;
				record.storage = (record.flags & 2) != 0;
				record.mode = (byte) ((record.flags >> 2) & 1);
				record.state = 0;

				if (record.kind == 6) {
					record.tileSet = getTileSet((short) 4);
				} else {
					int id = record.id;
					// The id is split into its low 13 bits, bits 13 to 15 and its upper 16 bits,
					// and only bits 13 to 15 choose the tile set. For example, id 0x16005 gives 5,
					// 3 and 1, so tile set 3.
					short[] parts = {(short) (id & 0x1FFF), (short) ((id & 0xFFFF) >> 13), (short) (id >> 16)};
					record.tileSet = getTileSet(parts[1]);
				}

				// Text after the first "&" becomes the subtitle, so "Gate&North" gives the name
				// "Gate" and the subtitle "North". A name without "&" is kept whole.
				int idx = record.name.indexOf("&");
				if (idx >= 0) {
					record.subtitle = record.name.substring(idx + 1);
					record.name = record.name.substring(0, idx);
				}

				objects[i] = record;
				Integer key = new Integer(record.id);
				objectsById.put(key, objects[i]);
			}

			count = dis.readShort();
			buildingSlots = new int[count][8];
			for (i = 0; i < count; i++) {
				buildingSlots[i][0] = dis.readInt();
				buildingSlots[i][1] = dis.readByte() & 0xFF;
				buildingSlots[i][2] = dis.readByte() & 0xFF;
				buildingSlots[i][3] = dis.readByte() & 0xFF;
				
				buildingSlots[i][4] = dis.readByte() & 0xFF;
				buildingSlots[i][5] = (buildingSlots[i][4] & 0x10) == 0 ? 0 : 1;
				buildingSlots[i][6] = (buildingSlots[i][4] & 0x80) == 0 ? 0 : 1;
				buildingSlots[i][4] = buildingSlots[i][4] & 0xF;
				
				buildingSlots[i][7] = dis.readByte() & 0xFF;

				buildingSlots[i][6] = 0;

				dis.skip(2);
			}

			int numTriggers = dis.readByte() & 0xFF;
			if (numTriggers > 0) {
				triggers = new short[numTriggers][8];
				markerLabels = new String[numTriggers];

				for (i = 0; i < numTriggers; i++) {
					triggers[i][0] = (short) (dis.readByte() & 0xFF);        		// x
					triggers[i][1] = (short) (dis.readByte() & 0xFF);        		// y
					triggers[i][2] = dis.readShort();
					triggers[i][3] = (short) (dis.readByte() & 0xFF);
					triggers[i][4] = (short) (dis.readByte() & 0xFF);
					// These pixel positions use tileWidth and tileHeight, so those must be set
					// before the triggers are read.
					triggers[i][5] = (short) (triggers[i][0] * tileWidth);  		// pixel X
					triggers[i][6] = (short) (triggers[i][1] * tileHeight); 		// pixel Y
					triggers[i][7] = 0;

					markerLabels[i] = dis.readUTF();
				}
			} else {
				triggers = new short[0][0];
			}

			if (mapMode == 0) {
				try {
					// The length is a signed byte. A negative length throws, as does a short
					// stream, and both end in the fallback list below.
					byte len = dis.readByte();
					layerTypes = new byte[len];
					dis.read(layerTypes);
				} catch (Exception e) {
					 layerTypes = new byte[]{0,1,2,3,4,5,6,7,8,9,10};
				}
				layoutTiles(0, 0);		// Fill the grid with tiles
			}

			buildMinimap();

			bufferDrawn = false;
			backBuffer = null;
			drawList = null;
			drawListLength = 0;
			pendingEvents.removeAllElements();

			// This is the largest scroll, the map size in pixels minus the viewport. For example,
			// 40 tiles * 16 px - 240 = 400.
			maxCameraX = (short) (tileWidth * mapCols - viewWidth & 0xFFFF);
			maxCameraY = (short) (tileHeight * mapHeight - viewHeight & 0xFFFF);

			if (!inTiles) {
				player.posX = x;
				player.posY = y;
			} else {
				player.posX = (short) (x * tileWidth);					// player X in pixels
				player.posY = (short) (y * tileHeight);					// player Y in pixels
			}

			clampCamera();
			resetTimers();
			frameAccumulator = 10001;
			player.targetId = 5000;
			
			Display2.redrawAll = true;
			
			// Four entries are kept per map record, plus 54 fixed records, and drawListLength holds
			// the same length. For example, 3 spawns, 10 objects, 2 monsters, 1 slot and no triggers
			// give 4 * 70 = 280.
			drawList = new short[drawListLength = 4 * (2 + spawnPoints.length + objects.length  +
				monsters.length + buildingSlots.length + triggers.length + 46 + 6)];
			
		} catch (Throwable t) {
			// Checked stream errors leave this method unchecked.
			throw rethrow(t);
		}
	}

	
	private static void ensureBackBuffer() {
		// The buffer is built once and reused until backBuffer is cleared, as loadMap does. For
		// example, a 240 px view with 16 px tiles gives 15 + 2 = 17 columns (272 px), and cameraX
		// 37 aligns to 32.
		if (canBuildImage && backBuffer == null) {
			
			// Number of whole tiles needed to cover the viewport, plus 2 for an off-screen margin
			bufferCols = (short)(viewWidth / tileWidth) + (viewWidth % tileWidth == 0 ? 0 : 1) + 2;		
			bufferRows = (short)(viewHeight / tileHeight) + (viewHeight % tileHeight == 0 ? 0 : 1) + 2;
			bufferWidth = bufferCols * tileWidth;	
			bufferHeight = bufferRows * tileHeight;		
			cacheScrollX = cameraX / tileWidth * tileWidth;		// Camera position aligned to the tile size
			cacheScrollY = cameraY / tileHeight * tileHeight;		
			
			// This is the off-screen buffer where tiles are pre-rendered
			backBuffer = Image.createImage(bufferWidth, bufferHeight);
		}
	}

	
	/**
	 * Fills the grid with the terrain blocks of levelTable.
	 *
	 * @param originTileX first map column covered by the grid
	 * @param originTileY first map row covered by the grid
	 */
	private static void layoutTiles(int originTileX, int originTileY) {
		Random rng;			// Random generator seeded with layoutSeed
		int i, j, index, tile;
		int layer1, layer2;
		boolean hasVariants;
		SpriteSheet sheet;

		// The generator is seeded per map, so the same map always gets the same layout. Adding,
		// removing or reordering nextInt calls in this method or in the tile picker changes every
		// map's layout.
		rng = new Random(layoutSeed);
		gridOriginX = originTileX;
		gridOriginY = originTileY;
		grid = new byte[gridRows][gridCols];

		// Decoration is only placed for a default sheet of kind 3 that has variants
		hasVariants = false;
		sheet = spriteSheets[defaultTile];
		if (sheet.layout == 3) {
			for (i = 0; i < sheet.links.length; i++) {
				if (sheet.links[i] != null) {
					hasVariants = true;
					break;
				}
			}
		}

		if (hasVariants) {
			decorations = new byte[gridRows][gridCols];
			sheet = spriteSheets[defaultTile];

			for (i = 0; i < gridRows; i++) {
				for (j = 0; j < gridCols; j++) {
					// Each cell has a 2 in 9 chance of getting a decoration tile.
					if (sheet.links[0] != null && rng.nextInt(9) < 2) {
						index = (sheet.links[0].length == 1) ? 0 : rng.nextInt(sheet.links[0].length - 1);
						decorations[i][j] = sheet.links[0][index];
					}
				}
			}
		} else {
			decorations = null;
		}

		int[] outerRect = new int[4];
		int[] innerRect = new int[4];
		int[] clampRect = new int[4];

		for (int p = 0; p < levelTable.length; p++) {
			short shape = levelTable[p][0];
			short type = levelTable[p][1];
			// Layer slots 1 to 4 are stored minus one in a 2-bit field and read back as
			// layerTypes[layer + 1]. That is why positions from 5 on cannot be stored and their
			// blocks are skipped.
			short slot;

			// Layer slot of this terrain type: 0 if not listed, -1 if listed past the fifth entry
			i = 0;
			while (true) {
				if (i >= layerTypes.length) {
					slot = 0;
					break;
				}

				if (layerTypes[i] != type) {
					i++;
					continue;
				}

				if (i >= 5) {
					i = -1;
				}
				slot = (short) i;
				break;
			}

			short x = levelTable[p][2];
			short y = levelTable[p][3];
			short w = levelTable[p][4];
			short h = levelTable[p][5];

			if (slot != -1 && rectsOverlap(x, y, w, h, gridOriginX, gridOriginY, gridCols, gridRows)) {
				if (shape == 0) {
					// Rectangle running from the centre of its first tile to the centre of its last tile
					outerRect[0] = x * tileWidth + tileWidth / 2;
					outerRect[1] = y * tileHeight + tileHeight / 2;
					outerRect[2] = outerRect[0] + w * tileWidth;
					outerRect[3] = outerRect[1] + h * tileHeight;

					// The bounds are inclusive, so a block of width w covers w + 1 tile columns.
					for (int ty = y; ty <= y + h; ty++) {
						for (int tx = x; tx <= x + w; tx++) {
							innerRect[0] = tx * tileWidth;
							innerRect[1] = ty * tileHeight;
							innerRect[2] = innerRect[0] + tileWidth;
							innerRect[3] = innerRect[1] + tileHeight;
							clampRect[0] = innerRect[0];
							clampRect[1] = innerRect[1];
							clampRect[2] = innerRect[2];
							clampRect[3] = innerRect[3];

							if (clampRect[0] < outerRect[0]) {
								clampRect[0] = outerRect[0];
							}
							if (clampRect[1] < outerRect[1]) {
								clampRect[1] = outerRect[1];
							}
							if (clampRect[2] > outerRect[2]) {
								clampRect[2] = outerRect[2];
							}
							if (clampRect[3] > outerRect[3]) {
								clampRect[3] = outerRect[3];
							}

							// Corners of the tile covered by the rectangle
							byte edges = 15;
							if (clampRect[0] - innerRect[0] != 0) {
								edges = 5;
							}
							if (clampRect[1] - innerRect[1] != 0) {
								edges &= 3;
							}
							if (clampRect[2] - innerRect[2] != 0) {
								edges &= 0xa;
							}
							if (clampRect[3] - innerRect[3] != 0) {
								edges &= 0xc;
							}

							// The high byte is the layer slot and the low byte the quarters, for
							// example slot 2 with all quarters gives 0x20F.
							mergeCell(tx, ty, tx, ty, (short) (slot << 8 | edges));
						}
					}
				} else if (shape == 1) {
					// Diamond: upper half
					for (j = 0; j < (h + 1) / 2; j++) {
						i = x + (w + 1) / 2 - (j + 1);
						for (int k = 0; k < (j + 1) << 1; k++) {
							if (k == 0) {
								index = 1;
							} else if (k == ((j + 1) << 1) - 1) {
								index = 2;
							} else if (k == 1) {
								index = 7;
							} else if (k == ((j + 1) << 1) - 2) {
								index = 11;
							} else {
								index = 15;
							}

							mergeCell(i, y + j, i, y + j, (short) (slot << 8 | index));
							i++;
						}
					}

					// Diamond: lower half
					for (j = h; j >= (h + 1) / 2; j--) {
						i = x + j - (h + 1) / 2;
						for (int k = 0; k < (h - j + 1) << 1; k++) {
							if (k == 0) {
								index = 4;
							} else if (k == ((h - j + 1) << 1) - 1) {
								index = 8;
							} else if (k == 1) {
								index = 13;
							} else if (k == ((h - j + 1) << 1) - 2) {
								index = 14;
							} else {
								index = 15;
							}

							mergeCell(i, y + j, i, y + j, (short) (slot << 8 | index));
							i++;
						}
					}
				}
			}
		}

		// Second pass: the quarter bits of each cell become a tile index from the sheets of its
		// two layers.
		for (i = 0; i < grid.length; i++) {
			for (j = 0; j < grid[i].length; j++) {
				try {
					if ((grid[i][j] & 0xf) != 0) {
						layer1 = (grid[i][j] & 0xff) >> 6;
						layer2 = (grid[i][j] & 0xff) >> 4 & 0x3;

						if (layer1 >= spriteSheets.length) {
							layer1 = 0;
						}

						if (layer2 >= spriteSheets.length) {
							layer2 = 0;
						}

						SpriteSheet firstSheet = spriteSheets[layerTypes[layer1 + 1]];
						sheet = spriteSheets[layerTypes[layer2 + 1]];
						index = grid[i][j] & 0xf;

						tile = 0;
						if (index > 0) {
							tile = pickTile(index, j + gridOriginX, i + gridOriginY, rng, firstSheet);
						}
						
						// When the layers differ, the second sheet's pick replaces the first one,
						// but both calls still advance the generator.
						if (layer2 != layer1) {
							tile = pickTile(index, j + gridOriginX, i + gridOriginY, rng, sheet);
						}

						// The index is stored plus one so that 0 still means an empty cell. No
						// tile (-1) becomes 0, and values are capped at 15.
						if (++tile > 15) {
							tile = 15;
						}

						grid[i][j] = (byte) ((layer1 << 6) | (layer2 << 4) | (tile & 0xf));
					}
				} catch (Throwable e) {
				}
			}
		}
		
		// The table is consumed here, so laying out again requires a freshly read levelTable.
		levelTable = null;
	}

	// Merges a layer value into the grid cell (x1, y1), based on the current content of cell (x2, y2)
	private static void mergeCell(int x1, int y1, int x2, int y2, short value) {
		// Cells outside the grid window are ignored without error.
		if (x1 < gridOriginX || x1 >= gridOriginX + gridCols || y1 < gridOriginY || y1 >= gridOriginY + gridRows || x2 < gridOriginX || x2 >= gridOriginX + gridCols || y2 < gridOriginY || y2 >= gridOriginY + gridRows) {
			return;
		}

		byte[] row = grid[y1 - gridOriginY];
		int col = x1 - gridOriginX;
		// Cell layout: bits 7-6 are the first layer, bits 5-4 the second layer and bits 3-0 the
		// quarter bits. The last value written always sets the second layer.
		byte cell = grid[y2 - gridOriginY][x2 - gridOriginX];
	
		int newLayer = value >> 8;									// Removes the lower byte
		int newQuarters = value & 0x00FF; 								// Removes the upper byte
		int firstLayer = (cell & 0xff) >> 6;
		int secondLayer = (cell & 0xff) >> 4 & 3;
		int quarters = cell & 15;
		
		// An empty cell takes the new layer as both layers. Quarter bits are kept only when the
		// new layer matches the one they belong to; otherwise they are replaced.
		if (quarters == 0) {			// Empty cell
			firstLayer = newLayer - 1;
		} else if (firstLayer == secondLayer) {
			if (newLayer - 1 == firstLayer) {
				newQuarters |= quarters;
			}
		} else if (newLayer - 1 == secondLayer) {
			newQuarters |= quarters;
		} else {
			firstLayer = secondLayer;
		}

		row[col] = (byte) (firstLayer << 6 | (newLayer - 1) << 4 | newQuarters & 15);
	}

	// Picks the tile for the given edge bits, sometimes replacing it by a random variant of the sheet
	private static byte pickTile(int edges, int x, int y, Random rng, SpriteSheet sheet) {
		int borderEdges = 0;
		if (edges != 0) {
			
			// Tiles on the map border get the edge bits of the side outside the map
			if (x == 0) {
				if ((edges & 4) != 0) {
					borderEdges = 8;
				}
				
				if ((edges & 1) != 0) {
					borderEdges |= 2;
				}
			}
			
			if (x == mapCols - 1) {
				if ((edges & 8) != 0) {
					borderEdges |= 4;
				}
				
				if ((edges & 2) != 0) {
					borderEdges |= 1;
				}
			}
			
			if (y == 0) {
				if ((edges & 2) != 0) {
					borderEdges |= 8;
				}
				
				if ((edges & 1) != 0) {
					borderEdges |= 4;
				}
			}
			
			if (y == mapHeight - 1) {
				if ((edges & 8) != 0) {
					borderEdges |= 2;
				}
				
				if ((edges & 4) != 0) {
					borderEdges |= 1;
				}
			}
			
			edges |= borderEdges;
		}

		int tile = 0;
		// edgeTiles turns the 4 quarter bits into a tile index, for example 15 (all quarters)
		// into 0. A value of -1 means no tile.
		if ((tile = edgeTiles[edges]) >= 0) {
			try {
				// With a chance of 2 in 9, a variant from the sheet is used instead. Any error
				// keeps the plain index.
				if ((tile < sheet.links.length) && (sheet.links[tile] != null) && ((edges = rng.nextInt(9)) < 2)) {
					int index = 0;

					if ((sheet.links[tile].length == 1)) {
						index = 0;
					} else {
						index = rng.nextInt(sheet.links[tile].length - 1);
					}

					tile = sheet.links[tile][index];

				}
			} catch (Exception e) {
			}
		}

		return (byte) tile;
	}

	// Builds the minimap image from the grid
	private static void buildMinimap() {
		int width;
		int height;

		if (mapMode == 0) {
			// In tile mode the minimap has one pixel per grid cell and is no larger than the grid.
			width = Math.min(mapCols, gridCols);
			height = Math.min(mapHeight, gridRows);
		} else {
			width = mapCols;
			height = mapHeight;
			if (tileWidth > tileHeight) {
				width = mapCols << 1;
			}
		}

		int[] pixels = new int[width * height];

		for (int row = 0; row < height; row++) {
			for (int column = 0; column < width; column++) {
				if (mapMode == 0) {
					try {
						byte cell = grid[row][column];
						int layer1 = ((cell & 0xff) >> 6) + 1;
						int layer2 = ((cell & 0xff) >> 4 & 3) + 1;
						// The grid stores the tile index plus one, so -1 here is an empty cell,
						// which gets the default sheet's first colour.
						int tile = (cell & 0xf) - 1;

						if (tile >= 0) {
							layer1 = layerTypes[layer1];
							layer2 = layerTypes[layer2];
						}

						if (tile < 0) {
							pixels[row * width + column] = spriteSheets[defaultTile].getFrameColor(0) | tileAlphaMask;
						} else if (layer1 == layer2) {
							pixels[row * width + column] = spriteSheets[layer1].getFrameColor(tile) | tileAlphaMask;
						} else {
							// Where two layers meet, the colour of the second layer wins.
							pixels[row * width + column] = spriteSheets[layer2].getFrameColor(tile) | tileAlphaMask;
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
					}

				} else if (mapMode == 1) {
					SpriteSheet stage = loadSpriteCached("stage.p");

					// Each grid cell covers two minimap pixels
					if (tileWidth > tileHeight) {
						pixels[row * width + column] = stage.getFrameColor(grid[row][column / 2] & 0xff) | tileAlphaMask;
						column++;
						pixels[row * width + column] = stage.getFrameColor(grid[row][column / 2] & 0xff) | tileAlphaMask;
					}
				}
			}
		}

		minimapImage = Image.createRGBImage(pixels, width, height, true);
		// The minimap is aligned to the right edge and at most 64 px wide. For example, a 240 px
		// view and an 80 px image give hudX = 175.
		int hudWidth = minimapImage.getWidth() > 64 ? 64 : minimapImage.getWidth();
		hudX = viewWidth - hudWidth - 1;
		hudY = 1;
	}

	
	public static void addAction(Skill action) {
		// Only one type 5 action is ever queued, and a second one is dropped. Queued actions of
		// lower priority are removed and applied. Removals made before a type 5 match is found are
		// kept even when the new action is dropped.
		if (pendingEvents.size() > 0) {
			byte priority = action.kind;
			for (short i = 0; i < pendingEvents.size(); i = (short) (i + 1)) {
				Skill queued = (Skill) pendingEvents.elementAt(i);
				
				if (queued.skillId == 5 && action.skillId == 5) {
					return;
				}

				if (queued.kind < priority) {
					removeAction(queued);
					i = (short) (i - 1);
				}
			}
		}
		pendingEvents.addElement(action);
	}

	/**
	 * Returns true when any queued action has the same or higher priority.
	 */
	public static boolean hasActionAtOrAbove(Skill action) {
		if (pendingEvents.size() > 0) {
			byte priority = action.kind;
			for (short i = 0; i < pendingEvents.size(); i = (short) (i + 1)) {
				Skill queued = (Skill) pendingEvents.elementAt(i);
				if (queued.kind >= priority) {
					return true;
				}
			}

			return false;
		}
		return false;
	}

	
	/**
	 * The action is applied as it leaves the queue, whether or not it was queued.
	 */
	public static void removeAction(Skill action) {
		pendingEvents.removeElement(action);
		Skill.apply(action);
	}

	/**
	 * Returns the first queued action of this type, or null.
	 */
	public static Skill findAction(int type) {
		for (short i = 0; i < pendingEvents.size(); i = (short) (i + 1)) {
			Skill queued = (Skill) pendingEvents.elementAt(i);
			if (queued.skillId == type) {
				return queued;
			}
		}
		return null;
	}

	
	public static void queueEvent(short event, short type, short param, boolean allowDup) {
		Skill action = new Skill(0, 4, 0);
		action.params[0] = event;
		action.params[1] = type;
		action.params[2] = param;
		// The duplicate flag is stored as 1 or 0 in the fourth parameter.
		action.params[3] = allowDup ? (short) 1 : (short) 0;
		addAction(action);
	}

	
	private static void resolveQuests() {
		boolean complete;
		Record q;
		Integer flag;
		for (short i = 0; i < scene.ids.length; i = (short) (i + 1)) {
			short id = (scene.ids[i]);
			// A stored value of 1 marks a quest complete, and only quests in activeLinks are
			// updated, to type 3.
			flag = (Integer) (scene.readValue((byte[]) scene.values[i], null, 0, 0));
			complete = flag.intValue() == 1;

			if ((q = findQuest(id, false)) != null && complete) {
				q.type = 3;
			}
		}
	}

	/**
	 * activeLinks is searched before questList, and questList only when searchAll is set. The first
	 * match wins, and null means no match.
	 */
	public static Record findQuest(short questId, boolean searchAll) {
		Record quest;

		for (int i = 0; i < activeLinks.size(); i = (short) (i + 1)) {
			quest = (Record) activeLinks.elementAt(i);
			if (quest.recordId == questId) {
				return quest;
			}
		}

		if (searchAll) {
			for (short i = 0; i < questList.size(); i = (short) (i + 1)) {
				quest = (Record) questList.elementAt(i);
				if (quest.recordId == questId) {
					return quest;
				}
			}
		}

		return null;
	}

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
                                    interpreter.current = -1;
                                    interpreter.pageData = new Object[0];
                                    interpreter.pageStrings = new Object[0];
                                    interpreter.pageShorts = new Object[0];
                                    interpreter.pageIds = new short[0];
                                    interpreter.pageNames = new String[0];
                                    interpreter.pagePositions = new Object[0];
                                    interpreter.pageInts = new Object[0];
                                    interpreter.pageWaits = new Object[0];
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
                                    // roomId give the layer; for example, roomId 0x0123 gives
                                    // layer 3, while currentRoomId keeps the full word.
                                    currentLayer = (byte) (currentScreen.roomId & 0xf);
                                    currentRoomId = currentScreen.roomId;
                                    loadMap(currentLayer, currentScreen.mapX, currentScreen.mapY,
                                            currentScreen.overlay);
                                    // Links are attached only to owners that getObjectById can
                                    // find at this point. Links for any other owner are dropped,
                                    // so this runs after the map state is applied.
                                    loadState(linkData, recordIds, titles);
                                    Actor actor;
                                    // findActor must return an actor for the player's own entity
                                    // whenever inTeam is set.
                                    if (inTeam && (actor = findMember(player.id)).roomId != currentRoomId) {
                                        setMoveTarget(actor, currentRoomId, player.posX, player.posY, player.facing);
                                    }
                                    // If the display is not ready, the screen is cleared and the
                                    // saved state is discarded.
                                    if (!Display2.ready) {
                                        setScreen(null);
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
                                    if (!scene.hasPage(task.taskId, true)) {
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
                                        short recordIndex = (short) (maxTaskRecord() + 1);
                                        saveRecord("taskui_data", taskData, (byte) recordIndex);
                                        taskRecords.put(new Integer(taskId), new Integer(recordIndex));
                                        // The id-to-index table is rewritten after every new entry
                                        // so the stored copy matches taskRecords.
                                        saveRecord("taskui_data", serializeTaskRecords(), (byte) 0);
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
                                    // The template goes to every enemy whose rank equals id. With
                                    // no screen or no slot list, the template is read and then
                                    // ignored.
                                    if (currentScreen != null && currentScreen.getPanel().enemyUnits != null) {
                                        for (int i = 0; i < currentScreen.getPanel().enemyUnits.size(); i++) {
                                            EnemyUnit slot;
                                            if ((slot = (EnemyUnit) currentScreen.getPanel().enemyUnits.elementAt(i)).rank == id) {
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
                                    // and leave questList unchanged.
                                    loadState(packet.readBytes(), null, null);
                                    break;
                                }
                            case 10:
                                {
                                    byte[] screenData = packet.readBytes();
                                    Display2 screen;
                                    setScreen(screen = new Display2((byte) 19));
                                    screen.dataBytes = screenData;
                                    screen.readPage();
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
                            } catch (Exception ignored) {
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
                        // because cacheEntity copies it into a new Actor. If the read fails, the
                        // fields from the previous update remain and processing continues.
                        defaultNpc.read(packet);
                        defaultNpc.stage = 0;
                        defaultNpc.moving = false;
                    } catch (IOException e) {
                    }
                    Actor update;
                    // Updates about the player's own entity are ignored.
                    if ((update = defaultNpc).id != player.id) {
                        Actor cached = getEntityById(update.id);
                        Actor tracked = null;
                        if (inTeam) {
                            tracked = findMember(update.id);
                        }
                        // In these updates, width and height carry the position passed to moveTo
                        // and setMoveTarget. Tracked actors exist only while inTeam is set.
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
                                    cached.x = update.x;
                                    cached.y = update.y;
                                    cached.pathCache = null;
                                    cached.layer = update.layer;
                                    tracked.layer = update.layer;
                                    cached.setHeading(update.facing);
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
                                cacheEntity(tracked, true);
                            }
                            if (update.roomId != currentRoomId) {
                                // With followMode 1 and a tracked actor at stage 2, the view
                                // follows it into its new room. Room -1 never triggers a map load.
                                if (update.roomId != -1 && followMode == 1 && tracked.stage == 2) {
                                    tracked.pathCache = null;
                                    moveActiveEntities(update.roomId, update.x, update.y, update.layer);
                                    loadMap(update.roomId, (short) update.x, (short) update.y, false);
                                    readChatForm();
                                }
                                setMoveTarget(tracked, update.roomId, update.x, update.y, update.layer);
                                break;
                            }
                            if (tracked.roomId != currentRoomId) {
                                setMoveTarget(tracked, update.roomId, update.x, update.y, update.layer);
                            }
                            // In the same room, an actor moves at once only if it is at stage 2 or
                            // idle. Otherwise it finishes its current move.
                            if (tracked.stage == 2 || !tracked.moving) {
                                tracked.moveTo((short) update.x, (short) update.y);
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
                                cached.setHeading(update.facing);
                                cached.moveTo((short) update.x, (short) update.y);
                                break;
                            }
                            // Untracked actors in this room are cached until entityById holds 23
                            // entries. Later ones are ignored until space is freed.
                            if (entityById.size() < 23) {
                                cacheEntity(update, false);
                                break;
                            }
                        } else {
                            // An untracked actor outside this room leaves the cache. An unknown id
                            // changes nothing.
                            removeEntity(update.id);
                        }
                    }
                    return;
                }
            case 50:
                // This only acts while a screen of type 18 is showing. Otherwise the packet is
                // ignored.
                if (currentScreen != null && currentScreen.screenType == 18) {
                    setScreen(null);
                    stopGame();
                    showMessage("\u6218\u6597\u5f02\u5e38......", (byte) 0);
                    return;
                }
                break;
            case 52:
            case 67:
                {
                    if (chatFormShown) {
                        readChatForm();
                        setScreen(null);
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
                                        actor.x = posX / tileWidth;
                                        actor.y = posY / tileHeight;
                                    }
                                    break;
                                }
                            case 1:
                                {
                                    Actor actor = null;
                                    // monsters must be non-null whenever a kind-1 object arrives.
                                    for (int j = 0; j < monsters.length; j++) {
                                        if (monsters[j].id == objectId) {
                                            actor = monsters[j];
                                            break;
                                        }
                                    }
                                    if (posX > 0 && posY > 0 && actor != null) {
                                        actor.x = posX;
                                        actor.y = posY;
                                    }
                                    // Fixed actors just toggle visibility. Others are only handed
                                    // a countdown of -2 when they become visible.
                                    if (actor != null && actor.fixed) {
                                        actor.visible = visible;
                                        break;
                                    }
                                    if (actor != null && visible) {
                                        countdowns.put(new Integer(actor.id), new Integer(-2));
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
                                owner.links.removeElement(owner.findLink(linkId));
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
                            source.links.removeElement(link);
                            if (target != null) {
                                if (target.links == null) {
                                    target.links = new Vector();
                                }
                                int index;
                                // If the target already holds the link, it is replaced in place
                                // rather than added a second time.
                                if ((index = target.links.indexOf(link)) != -1) {
                                    target.links.setElementAt(link, index);
                                    break;
                                }
                                target.links.addElement(link);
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
                        setScreen(null);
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
        // The quest list is rebuilt only for a non-empty id list. titles must be at least as long as
        // recordIds, and records that already exist keep their own title.
        if (recordIds != null && recordIds.length != 0) {
            questList.removeAllElements();
            for (int i = 0; i < recordIds.length; i++) {
                Record record;
                if ((record = findQuest(recordIds[i], false)) == null) {
                    (record = new Record()).recordId = recordIds[i];
                    record.title = titles[i];
                }
                questList.addElement(record);
            }
        }
        rebuildEntityList();
    }

    private static void loadBattleState(Packet packet, boolean flag) {
        Display2 screen;
        (screen = getBattleScreen()).getPanel().rounds = packet.readShort();
        byte actionCount = packet.readByte();
        screen.getPanel().actionQueue = new Vector(actionCount);
        for (int i = 0; i < actionCount; i++) {
            byte[] actionData = packet.readBytes();
            BattleAction action;
            (action = new BattleAction()).load(actionData, screen.getPanel().playerUnits, screen.getPanel().enemyUnits);
            screen.getPanel().actionQueue.addElement(action);
        }
        int size;
        // One entry is read per player and per slot, in that order. applyUnitStates consumes
        // these arrays and then clears them.
        slotIds = new int[size = screen.getPanel().playerUnits.size() + screen.getPanel().enemyUnits.size()];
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
        Display2 battleScreen;
        if ((battleScreen = getBattleScreen()) != null) {
            // The phase byte is read only when a battle screen exists.
            battleScreen.getPanel().battleResult = packet.readByte();
            battleScreen.getPanel().setState(5);
        }
        applyUnitStates(false);
        player.target = null;
        player.frameIndex = -1;
        player.frameId = 0;
    }

    /**
     * Returns the first node with a matching battle index, or null.
     */
    private static BattleUnit findUnit(Vector vector, int id) {
        for (int i = 0; i < vector.size(); i++) {
            BattleUnit node;
            if ((node = (BattleUnit) vector.elementAt(i)).index == id) {
                return node;
            }
        }
        return null;
    }

    private static void applyUnitStates(boolean flag) {
        if (slotIds != null) {
            Display2 screen = getBattleScreen();
            for (int i = 0; i < slotIds.length; i++) {
                BattleUnit node = null;
                int slot;
                // positive slots index the player list, negative ones the slot list
                if ((slot = slotIds[i]) > 0) {
                    // Slot 3 maps to player-list id 2, and slot -1 maps to slot-list id 0. A slot
                    // of 0, or an id with no node, leaves node null and throws.
                    node = findUnit(screen.getPanel().playerUnits, slot - 1);
                } else if (slot < 0) {
                    node = findUnit(screen.getPanel().enemyUnits, -slot - 1);
                }
                node.attrValues[23] = slotX[i];
                node.attrValues[24] = slotY[i];
                node.attrValues[13] = bonusA[i];
                node.attrValues[14] = bonusB[i];
                node.stateFlags = stateValues[i];
                node.level = (short) levels[i];
                if (node == player) {
                    if (packedValues[i] != 0) {
                        // The high 16 bits are the item id and the low 16 the bonus, which is
                        // stored negated. For example, 0x00070005 adds item 7 with bonus -5.
                        int itemId = packedValues[i] >> 16;
                        short bonus = (short) (packedValues[i] & 0xffff);
                        Item item;
                        (item = new Item((byte) 0)).itemId = itemId;
                        item.bonus = (short) -bonus;
                        // as Player.readItem fills a bag item, so the bag lists and uses it
                        item.stats = (ItemStats) Item.statsCache.get(new Byte((byte) itemId));
                        item.amount = item.stats.value;
                        item.name = item.stats.label;
                        player.addItem(item, 1);
                    }
                    playerHoldFlag = holdFlags[i];
                }
            }
            // Clearing slotIds makes each battle state apply only once.
            slotIds = null;
        }
    }

    private static void removeEntity(int id) {
        Actor actor = (Actor) entityById.remove(new Integer(id));
        activeActors.removeElement(actor);
    }

    /**
     * The copy lets callers pass the scratch defaultNpc safely. If the copy fails, the partly
     * filled copy is still stored. Without copyState, stage and moving keep the new actor's
     * defaults.
     */
    public static void cacheEntity(Actor source, boolean copyState) {
        Actor copy = new Actor((byte) 1);
        try {
            copy.copyFrom(source, true);
        } catch (IOException e) {
        }
        if (copyState) {
            copy.stage = source.stage;
            copy.moving = source.moving;
        }
        entityById.put(new Integer(source.id), copy);
        activeActors.addElement(copy);
    }

    /**
     * Returns null when the id has no stored index or the record does not parse.
     */
    private static PageSpec loadTask(short taskId) {
        PageSpec task = null;
        Integer key = new Integer(taskId);
        Integer recordIndex;
        if ((recordIndex = (Integer) taskRecords.get(key)) != null) {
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

    public static int sendMoveRequest(byte action, int monsterIndex, Vector slots) {
        Packet packet = new Packet((short) 34);
        try {
            packet.writeByte(action);
            // While the player is moving, -1 is sent in place of attrValues[23].
            if (player.isMoving()) {
                packet.writeInt(-1);
            } else {
                packet.writeInt(player.attrValues[23]);
            }
            packet.writeInt(player.attrValues[24]);
            packet.writeInt(0);
            packet.writeInt(0);
            packet.writeInt(monsters[monsterIndex].id);
            // The enemy count is written as one byte. Each enemy follows as its id plus 1 if
            // still standing, or 2 (after reset) if defeated.
            packet.writeByte((byte) slots.size());
            for (int i = 0; i < slots.size(); i++) {
                EnemyUnit slot = (EnemyUnit) slots.elementAt(i);
                packet.writeInt(slot.id);
                if (!slot.dead) {
                    packet.writeByte((byte) 1);
                } else {
                    slot.reset();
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

	public static byte[] loadRecord(String storeName, byte tag) {
		RecordStore store = null;
		RecordEnumeration records;
		byte[] data = null;
		try {
			// With createIfNecessary false, a missing store throws and null is returned. The same
			// happens when no record starts with the tag. The tag byte is stripped, so a one-byte
			// record yields an empty array.
			store = RecordStore.openRecordStore(storeName, false);
			records =
				store.enumerateRecords(null, null, false);
			// take the first record whose leading byte is the tag
			while (records.hasNextElement()) {
				byte[] record = records.nextRecord();
				if (record.length <= 0
					|| record[0] != tag) {
					continue;
				}
				data = record;
				break;
			}
			records.destroy();
			if (data != null) {
				byte[] tagged = data;
				data =
					new byte[tagged.length - 1];
				System.arraycopy(
					tagged,
					1,
					data,
					0,
					tagged.length - 1);
			}
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public static Actor getObjectById(int id) {
		Actor actor;
		if ((actor = (Actor) objectsById.get(new Integer(id))) != null) {
			return actor;
		}
		return null;
	}

	/**
	 * Grows the bounds by 5 on each side, for example (10, 20, 30, 40) becomes (5, 15, 40, 50). It
	 * writes into the array getBounds returned.
	 */
	public static int[] getHitBox(Actor actor) {
		int[] box = actor.getBounds();
		box[0] -= 5;
		box[1] -= 5;
		box[2] += 10;
		box[3] += 10;
		return box;
	}

	private static void triggerSkillDialog() {
		if (drawList == null) {
			return;
		}
		for (int pos = 0; pos < drawListLength; pos += 4) {
			switch (drawList[pos]) {
				case 2: {
					short index = drawList[pos + 1];
					Actor object = objects[index];
					Actor live = getObjectById(object.id);
					boolean blocked = 
						false;
					if (live != null && live.active && live.count != 0) {
						int[] hitBox = getHitBox(live);
						int lastBox[] = player.getLastBox();
						int[] box;
						// True only when the player's previous box was outside the hit box and the
						// current one is inside, so the dialog fires once on entry rather than
						// every frame spent inside.
						blocked = 
							!rectsOverlap(hitBox[0],
								hitBox[1],
								hitBox[2],
								hitBox[3],
								lastBox[0],
								lastBox[1],
								lastBox[2],
								lastBox[3])
							&& rectsOverlap(hitBox[0],
								hitBox[1],
								hitBox[2],
								hitBox[3],
								(box = player.getBox())[0],
								box[1],
								box[2],
								box[3]);
					}
					if (blocked) {
						String prompt = "和" + object.name + "对话?";
						// A new dialog is queued only while none is showing.
						if (Display2.activeDialog == null) {
							player.setState((byte) 0, false);
							Skill dialog = new Skill(6, 2, 0);
							dialog.params[0] = object.kind;
							dialog.params[1] = object.id;
							object.selected = true;
							int[] bounds = getHitBox(object);
							dialog.setArgs(bounds[0],
								bounds[1],
								bounds[2],
								bounds[3]);
							String text = prompt;
							if (object.customPrompt != null) {
								text = object.customPrompt;
							}
							dialog.names = wrapText(text, 122, Display2.font);
							switch (object.kind) {
								case 2:
								case 3:
									dialog.values = new String[1];
									// Requires a name of at least two characters.
									dialog.values[0] = object.name.substring(0, 2) + "技能学习";
									break;
								default:
									break;
							}
							addAction(dialog);
						}
					}
					break;
				}
			}
		}
	}

	private static void triggerResourceGather() {
		if (drawList == null) {
			return;
		}
		for (int pos = 0; pos < drawListLength; pos += 4) {
			switch (drawList[pos]) {
				case 4: {
					short slot = drawList[pos + 1];
					int[] hitBox = getItemBounds(slot);
					int[] lastBox = player.getLastBox();
					int[] box;
					// Same entry test as the dialog trigger: fires only on the frame the player
					// first enters the resource bounds.
					boolean blocked = 
						!rectsOverlap(hitBox[0],
							hitBox[1],
							hitBox[2],
							hitBox[3],
							lastBox[0],
							lastBox[1],
							lastBox[2],
							lastBox[3])
						&& rectsOverlap(hitBox[0],
							hitBox[1],
							hitBox[2],
							hitBox[3],
							(box = player.getBox())[0],
							box[1],
							box[2],
							box[3]);
					if (blocked) {
						player.setState((byte) 0, false);
						Skill gather =
							new Skill(12, 4, 0);
						gather.params[0] =
							buildingSlots[slot][0];
						gather.params[1] =
							buildingSlots[slot][5];
						gather.params[2] =
							buildingSlots[slot][7];
						// level reached in the required skill
						int level = 0;
						short exp = player.proficiencies[buildingSlots[slot][4]];
						if (exp != -1) {
							for (int i = 0; i < Player.expTable.length; i++) {
								if (Player.expTable[i] >= exp) {
									level = i + 1;
									break;
								}
							}
						}
						int grade;
						// Level above the required value, plus one, clamped to 0..4. For example,
						// level 3 against required 2 gives 2. A value of 0 selects the "skill
						// level too low" text below.
						if ((grade = level -
							buildingSlots[slot][3] + 1) < 0) {
							grade = 0;
						}
						if (grade > 4) {
							grade = 4;
						}
						gather.params[3] = grade;
						int[] bounds = getItemBounds(slot);
						gather.setArgs(bounds[0],
							bounds[1],
							bounds[2],
							bounds[3]);
						ItemStats stats = (ItemStats) Item.statsCache.get(
								new Byte((byte) gather.params[2]));
						String resourceName = "";
						if (stats != null) {
							resourceName = stats.label;
						}
						String prompt = (gather.params[3] == 0 ? "资源 " : "采集资源 ") + resourceName
							+ (gather.params[3] == 0 ? "" : "？")
							+ (gather.params[1] == 0 ? "" : "(需要玩游戏)")
							+ (gather.params[3] == 0 ? "\n技能等级不够" : "");
						gather.names =
							MainCanvas.wrapText(prompt,
								122,
								Display2.font);
						addAction(gather);
					}
					break;
				}
			}
		}
	}

	private static int getTypeModifier(int type) {
		switch (type) {
			case 3:
				return 2;
			case 4:
				return 0;
			case 5:
				return 0;
			case 7:
				return 2;
		}
		return 0;
	}

	private static int[] getItemBounds(int slot) {
		int[] slotData = buildingSlots[slot];
		int[] bounds = new int[4];
		int margin = 5;
		if (slotData[4] == 7) {
			margin = 15;
		}
		bounds[0] = slotData[1] * tileWidth
			+ mainTileSet.getFrameBox(getTypeModifier(slotData[4]) + (int) ((tick / 5) % 2))[0];
		bounds[1] = (slotData[2] + 1) * tileHeight
			- mainTileSet.getFrameHeight(getTypeModifier(slotData[4]) + (int) ((tick / 5) % 2))
			+ mainTileSet.getFrameBox(getTypeModifier(slotData[4]) + (int) ((tick / 5) % 2))[1];
		bounds[2] = mainTileSet.getFrameBox(getTypeModifier(slotData[4]) + (int) ((tick / 5) % 2))[2];
		bounds[3] = mainTileSet.getFrameBox(getTypeModifier(slotData[4]) + (int) ((tick / 5) % 2))[3];

		bounds[0] -= margin;
		bounds[1] -= margin;
		bounds[2] += (margin << 1);
		bounds[3] += (margin << 1);
		return bounds;
	}

	public static int countGroup(Object[] entries, int start, int groups) {
		int len = 0;
		int lastLine = -1;
		int result = -1;
		for (int i = start; i < entries.length; i++) {
			Object[] entry = (Object[]) entries[i];
			int line = ((Integer) entry[0]).intValue();
			if (lastLine == -1) {
				len = 1;
				lastLine = line;
			} else if (lastLine != line) {
				len += 1;
				lastLine = line;
			}
			if (len == groups) {
				result = i - start + 1;
				break;
			}
		}
		// When the requested number of line groups is not reached, or the match ends on the last
		// entry, the count runs to the end of the array.
		if (result == -1 && groups == -1) {
			return len - start + 1;
		}
		if (result == -1 || result + start == entries.length) {
			result = entries.length - start;
		}
		return result;
	}

	public static void sendSelectAction(short value) {
		player.setState((byte) 0, false);
		Skill action =
			new Skill(31, 1, 0);
		action.params[0] = value;
		addAction(action);
	}

	public static void upsertEntry(int id, String title, boolean add) {
		Record entry;
		if ((entry = findQuest((short) id, true)) == null) {
			entry = new Record();
			entry.recordId = (short) id;
			entry.title = title;
		}
		int index = questList.indexOf(entry);
		// An entry already in the list is replaced in place. A new one is appended only when add
		// is true.
		if (index != -1) {
			questList.setElementAt(entry, index);
			return;
		}
		if (add) {
			questList.addElement(entry);
		}
	}

	public static void sendDialogCommand(int type, int arg1, int arg2, int arg3,
			String text) {
		player.setState((byte) 0, true);
		player.path = null;
		Skill action = new Skill(37,
				5, 1);
		action.params[0] = 4000;
		action.params[1] = arg1;
		action.params[2] = arg2;
		action.params[3] = arg3;
		action.params[4] = 0;
		action.names[0] = text;
		addAction(action);
	}

	public static SpriteSheet loadSprite(String name) {
		String imageName = name;
		String dataName;
		// Accepts names with or without the ".p" suffix. Image and sprite data are read from
		// "/base.p" and "/base.s", and null is returned on any failure.
		if (imageName.endsWith(".p")) {
			String base = imageName.substring(0, imageName.indexOf(".p"));
			dataName = base + ".s";
			imageName = base + ".p";
		} else {
			imageName += ".p";
			dataName = name + ".s";
		}
		SpriteSheet sheet = null;
		InputStream in = null;
		try {
			sheet = SpriteSheet.read(
					Image.createImage("/" + imageName),
					new DataInputStream(in = iTimesMIDlet.instance.getClass().getResourceAsStream(
							"/" + dataName)), true);
		} catch (Exception e) {
			System.out.println("**********" + name);
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return sheet;
	}

	private static SpriteSheet loadSpriteCached(String name) {
		SpriteSheet sheet;
		if ((sheet = (SpriteSheet) spriteCache.get(name)) == null) {
			// The name must contain ".p". Only successful loads are cached, so a failed load is
			// attempted again on the next call.
			String base = name.substring(0, name.indexOf(".p"));
			String dataName = base + ".s";
			byte image[] = (byte[]) resourceBytes.get(name);
			byte sprite[] = (byte[]) resourceBytes.get(dataName);
			if (image == null || sprite == null) {
				return null;
			}
			DataInputStream stream =
				new DataInputStream(
				new ByteArrayInputStream(sprite));
			try {
				Image img =
					Image.createImage(
						image,
						0,
						image.length);
				sheet = SpriteSheet.read(img,
						stream,
						true);
				spriteCache.put(name, sheet);
			} catch (Throwable e) {
			} finally {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
		return sheet;
	}

	private static InputStream openResourceStream(String name) {
		// The name must be present in resourceBytes. Otherwise the ByteArrayInputStream
		// constructor throws a NullPointerException.
		byte[] bytes = (byte[]) resourceBytes.get(name);
		return new ByteArrayInputStream(bytes);
	}

	private static void setActorTileSet(short groupId, ActorTemplate tileSet) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i].spriteId == groupId) {
				objects[i].tileSet = tileSet;
			}
		}
	}

	private static void setNpcTileSet(short count, ActorTemplate tileSet) {
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].count == count) {
				monsters[i].tileSet = tileSet;
			}
		}
	}

	public static ActorTemplate getTileSet(short index) {
		// Returns null for an out-of-range index instead of throwing.
		if (index < 0 || index >= npcTemplates.length) {
			return null;
		}
		return npcTemplates[index];
	}

	public static void drawRichLine(Graphics g, Object[] entry, Font font,
			int x, int y, int lineOverride, int defaultColor, int anchor) {
		g.setFont(font);
		int lineNum = ((Integer) entry[0]).intValue();
		Integer num = (Integer) entry[1];
		String text = (String) entry[2];
		int xOffset = ((Integer) entry[3]).intValue();

		if (num == null) {
			num = new Integer(defaultColor);
		}
		g.setColor(num.intValue());
		if (lineOverride != -1) {
			lineNum = lineOverride;
		}
		g.drawString(text, x + xOffset, y + lineNum * Display2.lineHeight, anchor);
	}

	// Splits text into coloured segments; <cRRGGBB> starts a colour, </c> ends it.
	// Each entry is {line, colour or null, text, x offset}.
	public static Vector wrapRichText(String text, int maxWidth, Font font) {
		Vector vector = new Vector();
		int length = text.length();
		Integer colorVal = null;
		int lineNo = 0;
		int xOffset = 0;
		String segment = "";
		for (int i = 0; i < length; i++) {
			Object[] entry;
			if (text.charAt(i) == '<') {
				// Assumes well-formed tags. A '<' as the last character, or an unterminated "<c",
				// runs past the end of the string. After "<c", the hex digits up to '>' are parsed
				// as base 16.
				if (text.charAt(i + 1) == 'c') {
					i += 2;
					String hex = "";
					for (; text.charAt(i) != '>'; i++) {
						hex = hex + text.charAt(i);
					}
					if (!segment.equals("")) {
						entry = new Object[4];
						entry[0] = new Integer(lineNo);
						entry[1] = colorVal;
						entry[2] = segment;
						entry[3] = new Integer(xOffset);
						xOffset += font.stringWidth(segment);
						vector.addElement(entry);
					}
					colorVal = new Integer(Integer.parseInt(hex, 16));
					segment = "";
					continue;
				}
				if (text.charAt(i + 1) == '/') {
					// Skips "/c>". The loop increment then moves past the tag.
					i += 3;
					if (!segment.equals("")) {
						entry = new Object[4];
						entry[0] = new Integer(lineNo);
						entry[1] = colorVal;
						entry[2] = segment;
						entry[3] = new Integer(xOffset);
						xOffset += font.stringWidth(segment);
						segment = "";
						vector.addElement(entry);
					}
					colorVal = null;
					continue;
				}
			}
			char ch;
			// A newline is dropped when nothing is pending. Otherwise it, the width limit
			// (including charSpacing) or the last character closes the entry and starts the next
			// line.
			if ((ch = text.charAt(i)) != '\n' || !segment.equals("")) {
				if (ch != '\n') {
					segment = segment + ch;
				}
				if (xOffset + font.stringWidth(segment) + Display2.charSpacing >= maxWidth || ch == '\n'
					|| i == text.length() - 1) {
					entry = new Object[4];
					entry[0] = new Integer(lineNo);
					entry[1] = colorVal;
					entry[2] = segment;
					entry[3] = new Integer(xOffset);
					xOffset = 0;
					segment = "";
					vector.addElement(entry);
					lineNo++;
				}
			}
		}
		return vector;
	}

	public static String[] wrapText(String text, int maxWidth, Font font) {
		Vector lines = new Vector();
		int textWidth = 0;
		int lineStart = 0;
		int textLength = text.length();
		for (int i = 0; i < textLength; i++) {
			char ch;
			if ((ch = text.charAt(i)) == '\n') {
				if (i > 0 && text.charAt(i - 1) == '\r') {
					lines.addElement(text.substring(lineStart, i - 1));
				} else {
					lines.addElement(text.substring(lineStart, i));
				}
				lineStart = i + 1;
				textWidth = 0;
				continue;
			}
			int charWidth = font.charWidth(ch);
			if (textWidth != 0 && textWidth + charWidth > maxWidth) {
				// punctuation does not start a line: carry the previous character over
				if (",.?:\"!;，。？：“”！；".indexOf(ch) >= 0) {
					// Step back one character so it moves to the new line together with the
					// punctuation. The loop then revisits the punctuation.
					i--;
					charWidth = font.charWidth(text.charAt(i));
				}
				lines.addElement(text.substring(lineStart, i));
				lineStart = i;
				textWidth = charWidth;
				continue;
			}
			textWidth += charWidth;
		}
		// A trailing newline adds no empty line. A single character wider than maxWidth still gets
		// its own line, because the first character on a line is never wrapped.
		if (textWidth > 0) {
			lines.addElement(text.substring(lineStart));
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// true if the two rectangles (x, y, width, height) intersect
	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		// Uses strict comparison, so rectangles that only share an edge do not overlap.
		if ((y1 > y2 ? y1 : y2) < (y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2)
			&& (x1 > x2 ? x1 : x2) < (x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2)) {
			return true;
		}
		return false;
	}

	// Shell sort of entries of four shorts each, ordered by the third value, then by getTargetX.
	private void sortTriples(short[] entries, int length) {
		int count = length >> 2;
		int gapIndex;
		for (gapIndex = 7; gapIndex < 17
			&& sortGaps[gapIndex] <= count / 9; gapIndex++) {
		}
		for (; gapIndex >= 0; gapIndex--) {
			int step;
			for (int i = step = sortGaps[gapIndex];
				i < count; i++) {
				int base = i << 2;
				short[] current = new short[]
					{ entries[base], entries[base + 1], entries[base + 2] };
				int j;
				for (j = i - step; j >= 0; j -= step) {
					short[] other = new short[]
						{ entries[j << 2], entries[(j << 2) + 1], entries[(j << 2) + 2] };
					if ((other[2] == current[2] ? getTargetX(other) - getTargetX(current)
						: other[2] - current[2]) <= 0) {
						break;
					}
					int dst = j + step << 2;
					int src = j << 2;
					entries[dst] = entries[src];
					entries[dst + 1] = entries[src + 1];
					entries[dst + 2] = entries[src + 2];
				}
				int dst = j + step << 2;
				entries[dst] = current[0];
				entries[dst + 1] = current[1];
				entries[dst + 2] = current[2];
			}
		}
	}

	private static boolean isBlocked(byte sheet, int frame) {
		// A negative frame counts as blocked. Otherwise the frame is passable only when bit 128 of
		// its flags is set.
		if (frame < 0) {
			return true;
		}
		if ((spriteSheets[sheet].frames[frame]
				& 128) != 0) {
			return false;
		}
		return true;
	}

	public static void drawText(Graphics g, String str, int x, int y,
			int anchor, int color) {
		drawTextWithColor(g, str, x, y, anchor, color, 0);
	}

	public static void drawTextWithColor(Graphics g, String str, int x, int y,
			int anchor, int color, int outlineColor) {
		if (renderMode == 2) {
			DialogBox.drawText(g, str, x, y, anchor, color);
			return;
		}
		if (renderMode == 3) {
			g.setColor(color);
			g.drawString(str, x, y, anchor);
			return;
		}
		// Render outline
		g.setColor(outlineColor);
		g.drawString(str, x, y, anchor);
		g.drawString(str, x + 2, y, anchor);
		g.drawString(str, x + 1, y - 1, anchor);
		g.drawString(str, x + 1, y + 1, anchor);
		// Render center text
		g.setColor(color);
		g.drawString(str, x + 1, y, anchor);
	}


	public static byte[] encodeUtf(String text) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// writeUTF prefixes a two-byte length, which decodeUtf expects. A string encoding to
			// more than 65535 bytes throws UTFDataFormatException, an IOException, so null is
			// returned.
			out.writeUTF(text);
			return bos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static String decodeUtf(byte[] bytes) {
		try {
			ByteArrayInputStream input =
				new ByteArrayInputStream(bytes);
			DataInputStream data = new DataInputStream(input);
			return data.readUTF();
		} catch (IOException e) {
			return null;
		}
	}

	public static int randomInt(int min, int max) {
		// Both ends are inclusive, and max must be at least min. When max is min - 1 the range is
		// 0 and the modulo divides by zero.
		int range = max - min + 1;
		int value = random.nextInt();
		if ((value %= range) < 0) {
			value = -value;
		}
		return min + value;
	}

   public static byte[] readBytes(DataInputStream stream)
     {
       try
       {
         ByteArrayOutputStream output = new ByteArrayOutputStream();
         int count = 0;
         byte[] buffer = new byte[64];
         
         // Reads in chunks of up to 64 bytes until end of stream. An empty stream gives a
         // zero-length array.
         while ((count = stream.read(buffer)) != -1)
           output.write(buffer, 0, count); 
         byte[] data = output.toByteArray();
         output.close();
         return data;
       }
       catch (Throwable e)
       {
         // Any failure, including IOException, leaves this method unchecked through rethrow, so
         // callers get no compile-time warning.
         throw rethrow(e);
       }
     }

   
   public static void drawHud(Graphics graphics, int anchor, int flags) {
       graphics.setFont(Display2.font);
       int top = 0;
       // 16 and 32 are the MIDP TOP and BOTTOM anchors. Any other anchor draws at the top.
       if (anchor == 16) {
           top = 0;
       } else if (anchor == 32) {
           top = viewHeight - rowHeight;
       }

      Display2.drawBox(graphics, 0, top, menuWidth,
             rowHeight, true, (byte) 3);

       if ((flags & 1) != 0) {
           int textY = top + (rowHeight / 4 + 2);
           int hp;
           int mp;
           // While activeIndex is 0 or more, the player's live HP and MP are shown instead of
           // attributes 23 and 24.
           if (activeIndex >= 0) {
               hp = player.currentHp;
               mp = player.currentMp;
           } else {
               hp = player.getStat(23);
               mp = player.getStat(24);
           }
           // The clip starts at x 31 so the digits stay right of the left part of the bar. The
           // full view clip is restored afterwards.
           graphics.setClip(31, textY - rowHeight / 2,
        		   viewWidth - 31, viewHeight - textY + rowHeight / 2);
           String text = new StringBuffer().append(hp).append("/").append(player.getStat(13)).toString();
           DialogBox.drawDigits(text, graphics, 31, textY, 6);

           textY += rowHeight / 2 - 4;
           text = new StringBuffer().append(mp).append("/").append(player.getStat(14)).toString();
           DialogBox.drawDigits(text, graphics, 31, textY, 6);
           graphics.setClip(0, 0, viewWidth, viewHeight);
       }
   }

   public static int[] drawMenu(Graphics graphics, Object[] items, int x, int y, int selected, int maxRows, byte menuType, int layout, String title, boolean showIcons) {
       // Type 3 always uses layout 1, and the absolute flag is always passed as false.
       return menuType == 3 ? drawMenuFull(graphics, items, x, y, selected, maxRows, false, (byte) 3, 1, title, showIcons) : drawMenuFull(graphics, items, x, y, selected, maxRows, false, menuType, layout, title, showIcons);
   }

   public static int[] drawMenuFull(Graphics graphics, Object[] items, int x, int y, int selected, int maxRows, boolean absolute, byte menuType, int layout, String title, boolean showIcons) {

	       int width = 0;
	       int height = 0;

	       int visibleRows = -1;

	       boolean centerY = false;
	       boolean centerX = false;

	       for (int i = 0; i < items.length; i++) {
	           int textWidth;
	           if(items[i] instanceof String) {
	               textWidth = Display2.font.stringWidth(((String)items[i]).toString());
	               if(width < textWidth) {
	                   width = textWidth;
	               }
	           }else if(items[i] instanceof Item) {
	               Item item = (Item)items[i];
	               textWidth = Display2.font.stringWidth(item.getDisplayName(false, -1));
	               if(width < textWidth) {
	                   width = textWidth;
	               }
	           } else if(items[i] instanceof DownloadTask) {
	               DownloadTask slot = (DownloadTask) items[i];
	               textWidth = Display2.font.stringWidth(slot.label);
	               if (width < textWidth) {
	                   width = textWidth;
	               }
	           }
	       }

	       if(items.length == 0) {
	           width = Display2.font.stringWidth("啊啊啊啊");
	       }

	       if(menuType == 1) {
	           width += 30;
	       } else if(menuType == 2) {
	           width += 20;
	       } else if(menuType == 3 || menuType == 4) {
	           width += 10;
	       }

	       if(showIcons) {
	           width += Display2.iconWidth;
	       }

	       // Rows are one pixel tighter than lineHeight. With lineHeight 16 the step is 15, so 3
	       // items under a title give 15 * 4 + 6 = 66.
	       int lineStep = Display2.lineHeight - 1;
	       if(items.length > 4 && menuType == 2) {
	           height = lineStep * 4 + 6;
	       } else if(title != null && title != "") {
	           height = lineStep * (items.length + 1) + 6;
	       } else {
	           height = lineStep * items.length + 6;
	       }

	       if(y == -1) {
	           centerY = true;
	           if (menuType == 2) {
	               y = viewHeight - height - 30;
	           } else {
	               y = (viewHeight - height) / 2;
	           }
	       }

	       if(y < 0) {
	           y = 0;
	       }

	       if(x == -1) {
	           centerX = true;
	           x = (viewWidth - width) / 2;
	       }

	       if(x < 0) {
	           x = 0;
	       }

	       if(x + width > viewWidth) {
	           width = viewWidth - x;
	       }

	       // too tall for the screen: shrink to whole rows and show fewer of them
	       if(y + height > viewHeight - 10) {
	           // Keeps only whole rows in the space above the 10-pixel bottom margin. With
	           // viewHeight 208, y 100 and step 15 this gives 98 / 15 * 15 = 90, which is 6 rows,
	           // or 5 under a title.
	           height = (viewHeight - y - 10) / lineStep * lineStep;

	           if(height > viewHeight - 10) {
	               height = (viewHeight - 10) / lineStep * lineStep;
	           }

	           visibleRows = height / lineStep;

	           if(title != null && title != "") {
	               --visibleRows;
	           }

	           if(visibleRows > items.length) {
	               visibleRows = items.length;
	           }

	           // The 6 pixels of top and bottom padding are added back after the row count is
	           // taken.
	           height += 6;

	           if(y + height > viewHeight) {
	               y = viewHeight - height;
	           }

	           if(centerY) {
	               y = (viewHeight - height) / 2;
	           }
	       }

	       // An empty menu always sits 35 pixels above the bottom, whatever position was asked
	       // for.
	       if(items.length == 0) {
	           y = viewHeight - 35;
	       }

	       if(visibleRows == -1) {
	           if(items.length > 4 && menuType == 2) {
	               visibleRows = 4;
	           } else {
	               visibleRows = items.length;
	           }
	       }

	       // Layout 2 overrides all earlier sizing with a fixed 3-row strip along the bottom,
	       // inset 20 pixels on each side.
	       if(layout == 2) {
	           x = 20;
	           y = viewHeight - (lineStep * 3 + (uiSprites.getHeight(7) << 1)) + 4;
	           width = viewWidth - 40;
	           height = lineStep * 3 + 3;
	           visibleRows = 3;
	       }

	       // The offset is recomputed on every call from the selection alone. For example, with 4
	       // visible rows and selection 6 the offset is 3, so rows 3 to 6 are shown.
	       menuTopRow = 0;
	       if(items.length <= 0) {
	           selected = 0;
	       }

	       if(selected == 0) {
	           menuTopRow = 0;
	       } else if(selected >= menuTopRow + visibleRows) {
	           menuTopRow = selected - visibleRows + 1;
	       } else if(selected < menuTopRow) {
	           menuTopRow = selected;
	       }

	       int upArrowY = -1;
	       int downArrowY = -1;
	       if(menuTopRow > 0) {
	           // Scroll arrows bob 5 pixels, switching every 5 ticks.
	           upArrowY = y + 4 + (int)(tick / 5L) % 2 * 5;
	           if(centerX) {
	               x = (viewWidth - width) / 2;
	           }
	       }

	       if(menuTopRow + visibleRows < items.length) {
	           downArrowY = y + height - 4 - (int)(tick / 5L) % 2 * 5;
	           if(upArrowY == -1 && centerX) {
	               x = (viewWidth - width) / 2;
	           }
	       }

	           boolean focused = false;
	           if(menuType == 1 || menuType == 2) {
	               // The clip reaches 15 pixels above and to the right of the box so the frame and
	               // arrows can draw outside it.
	               graphics.setClip(x, y - 15, width + 15, height + 20);
	               graphics.setColor(15253329);
	               int frameWidth = width + (uiSprites.getWidth(7) << 1);
	               int frameHeight = height + (uiSprites.getHeight(7) << 1);
	               Display2.drawBox(graphics, x - uiSprites.getWidth(7), y - uiSprites.getHeight(7) + 1, frameWidth, frameHeight, true, (byte)1);
	               graphics.setColor(15253329);
	               graphics.fillRect(x + 2, y + 2, width - 4, height - 4);

	               int captionY = y + 3 + (Display2.lineHeight - Display2.fontHeight) / 2;
	               if(title != null && title != "") {
	                   // The caption bar is capped at the box width minus its two end caps, frames
	                   // 57 and 58.
	                   int maxCaptionWidth = width - (uiSprites.getWidth(57) << 1);
	                   int captionWidth = Display2.font.stringWidth(title);
	                   int barWidth = captionWidth > maxCaptionWidth?maxCaptionWidth:captionWidth;
	                   int barX = x + width / 2 - barWidth / 2;
	                   uiSprites.drawFrame(graphics, 57, barX - uiSprites.getWidth(57), captionY, 20);
	                   uiSprites.drawFrame(graphics, 58, barX + barWidth, captionY, 20);
	                   graphics.setColor(14590792);
	                   graphics.fillRect(barX, captionY, barWidth, uiSprites.getHeight(57));
	                   graphics.setColor(0);
	                   DialogBox.drawCaption(graphics, title, barX, captionY - 2, maxCaptionWidth, Display2.fontHeight, true, false);
	               }

	               graphics.setFont(Display2.font);
	               int textWidth = 0;

	               for (int i = menuTopRow; i < menuTopRow + visibleRows && i < items.length; i++) {
	                   int row;
	                   // A caption takes the first row, so entries move down by one.
	                   if(title != null && title != "") {
	                       row = i - menuTopRow + 1;
	                   } else {
	                       row = i - menuTopRow;
	                   }

	                   int rowY = y + lineStep * row + 3 + (Display2.lineHeight - Display2.fontHeight) / 2;
	                   int textX = x + width / 2 - Display2.font.stringWidth(items[i].toString()) / 2;
	                   if(items[i] instanceof String) {
	                       if(i == selected) {
	                           graphics.setColor(14587473);
	                           graphics.fillRoundRect(x + 2, rowY, width - 4, Display2.fontHeight, 4, 4);
	                           graphics.setColor(0);
	                           if(showIcons) {
	                               uiSprites.drawFrame(graphics, 69, x + 13, rowY + (Display2.fontHeight - 8) / 2 - 2, 20);
	                               uiSprites.drawFrame(graphics, i + 27, x + 15, rowY + (Display2.fontHeight - 8) / 2, 20);
	                               graphics.drawString(items[i].toString(), textX + Display2.iconWidth / 2, rowY, 20);
	                           } else if(layout == 2) {
	                               graphics.drawString(items[i].toString(), x + 8 + uiSprites.getWidth(59), rowY, 20);
	                           } else {
	                               graphics.drawString(items[i].toString(), textX, rowY, 20);
	                           }
	                       } else {
	                           graphics.setColor(0);
	                           if(showIcons) {
	                               uiSprites.drawFrame(graphics, 68, x + 13, rowY + (Display2.fontHeight - 8) / 2 - 2, 20);
	                               uiSprites.drawFrame(graphics, i + 27, x + 15, rowY + (Display2.fontHeight - 8) / 2, 20);
	                               graphics.drawString(items[i].toString(), textX + Display2.iconWidth / 2, rowY, 20);
	                           } else if(layout == 2) {
	                               graphics.drawString(items[i].toString(), x + 8 + uiSprites.getWidth(59), rowY, 20);
	                           } else {
	                               graphics.drawString(items[i].toString(), textX, rowY, 20);
	                           }
	                       }

	                       textWidth = Display2.font.stringWidth(items[i].toString());
	                   } else if(items[i] instanceof Item) {
	                       Item item = (Item)items[i];
	                       textX = x + 8 + uiSprites.getWidth(59);
	                       if(i == selected) {
	                           graphics.setColor(14587473);
	                           graphics.fillRoundRect(x + 2, rowY, width - 4, Display2.fontHeight, 4, 4);
	                       }

	                       graphics.setColor(0);
	                       if(layout == 2) {
	                           // Frame 59 marks the item in its slot only when the equipped id
	                           // matches and that slot's state is not -1.
	                           if(player.equipment[item.slot].itemId == item.itemId && player.equipment[item.slot].type != -1) {
	                               uiSprites.drawFrame(graphics, 59, x + 8, rowY + (lineStep - uiSprites.getWidth(59)) / 2, 20);
	                           }

	                           // Frame 71 is drawn when canEquip fails, unless the item is the one
	                           // equipped in its slot.
	                           if(!DialogBox.canEquip(player.equipIds[0], player.level, item) && player.equipment[item.slot].itemId != item.itemId) {
	                               uiSprites.drawFrame(graphics, 71, x + 8, rowY + (lineStep - uiSprites.getWidth(59)) / 2, 20);
	                           }
	                       }

	                       if(item.requiredLevel > player.level) {
	                           item.drawItem(graphics, textX, rowY, focused, false, width - 6, true);
	                       } else {
	                           item.drawItem(graphics, textX, rowY, focused, false, width - 6, false);
	                       }

	                       textWidth = Display2.font.stringWidth(item.name);
	                   } else if(items[i] instanceof DownloadTask) {
	                       DownloadTask slot = (DownloadTask)items[i];
	                       textX = x + width / 2 - Display2.font.stringWidth(slot.label) / 2;
	                       if(i == selected) {
	                           graphics.setColor(14587473);
	                           graphics.fillRoundRect(x + 2, rowY, width - 4, Display2.fontHeight, 4, 4);
	                       }

	                       graphics.setColor(0);
	                       graphics.drawString(slot.label, textX, rowY, 20);
	                       textWidth = Display2.font.stringWidth(slot.label);
	                   }

	                   if(i == selected) {
	                       // The pointer goes after the label, using the width measured for this
	                       // row's entry type.
	                       DialogBox.drawPointer(graphics, textX + textWidth, rowY + Display2.fontHeight / 2 - uiSprites.getHeight(4) - 2, 20);
	                       if(cursorBlink) {
	                           uiSprites.drawFrame(graphics, 5, x + 8 + 6, y + lineStep * (i - menuTopRow) + (Display2.lineHeight - Display2.fontHeight) / 2 + Display2.lineHeight / 2, 6);
	                           // the counter never advances, so the marker is shown for a single frame
	                           if(0 > 0) {
	                               ++blinkCounter;
	                           } else {
	                               cursorBlink = false;
	                           }
	                       }
	                   }
	               }

	               if(upArrowY != -1) {
	                   if(title != null && title != "") {
	                       uiSprites.drawFrame(graphics, 65, x + width / 2, y + lineStep, 17);
	                   } else {
	                       uiSprites.drawFrame(graphics, 65, x + width / 2, y, 17);
	                   }
	               }

	               if(downArrowY != -1) {
	                   uiSprites.drawFrame(graphics, 64, x + width / 2, y + height + 3, 33);
	               }

	               graphics.setClip(0, 0, viewWidth, viewHeight);
	           }

	           if(menuType == 3) {
	               graphics.setColor(16777155);
	               graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
	               graphics.setFont(Display2.font);
	               graphics.setClip(x, y, width, height);

	               int i;
	               Item item;
	               // Unlike the loop above, this one does not check entries.length. It relies on
	               // selected being below items.length, so that menuTopRow + visibleRows stays within
	               // the array.
	               for (i = menuTopRow; i < menuTopRow + visibleRows; i++) {
	                   if(items[i] instanceof String) {
	                       graphics.setColor(0);
	                       graphics.drawString(items[i].toString(), x + 19, y + lineStep * (i - menuTopRow) + 3 + (Display2.lineHeight - Display2.fontHeight) / 2, 20);
	                   } else if(items[i] instanceof Item) {
	                       item = (Item)items[i];
	                       item.drawItem(graphics, x + 19, y + lineStep * (i - menuTopRow) + 3 + (Display2.lineHeight - Display2.fontHeight) / 2, focused, false, width - 6, false);
	                   }
	               }

	               // The clip is widened before the arrows and border are drawn. The border is
	               // drawn last so it lies over the rows.
	               graphics.setClip(x, y - 16, width, height + 32);
	               if(upArrowY != -1) {
	                   uiSprites.drawFrame(graphics, 65, x + width / 2, y - 3, 17);
	               }

	               if(downArrowY != -1) {
	                   uiSprites.drawFrame(graphics, 64, x + width / 2, y + height + 3, 33);
	               }

	               Display2.drawBox(graphics, x - 21, y - 16, width + 42, height + 17 + 16 - 2, false, (byte)3);
	           }

	       // Returns the final top-left corner after centering, clamping and layout overrides.
	       return new int[]{x, y};
	   }

   /**
    * Clears mainTileSet and pendingSprite first so they can be collected before the sprites and
    * the map below are loaded.
    */
   public final Display2 startGame(int index) {
       mainTileSet = null;
       pendingSprite = null;
       dieSprite = loadSprite("die");
       Player.sprites[0] = new ActorTemplate("da_male");
       Player.sprites[1] = new ActorTemplate("da_female");
       lightSprite = loadSprite("light");

       try {
           // If loading map 15 fails, battleMapLoaded stays false, and stopGame then skips reloading the
           // room map.
           loadMap(15);
           backBuffer = null;
           bufferDrawn = false;
           battleMapLoaded = true;
       } catch (Exception e) {
           battleMapLoaded = false;
       }

       // Player setup and the speed and flag values below run whether or not the map loaded.
       // What the battle queues (its "获得:" box) waits for the map: stopGame keeps it.
       pendingEvents.removeAllElements();
       player.enterFighting((byte)2);
       player.layoutSlot((byte)1);
       scrollX = 0;
       activeIndex = index;
       gameSpeed = 1;
       playerHoldFlag = true;
       if(monsters != null) {
           for(int i = 0; i < monsters.length; ++i) {
               monsters[i].reset();
           }
       }

       Display2 screen = new Display2((byte)18);
       (screen.getPanel()).mode = index;
       return screen;
   }

   public static void readChatForm() {
       if(chatFormShown) {
           Displayable current = display.getCurrent();
           if(current instanceof Form) {
               Form form = (Form)current;
               // Reads the form only when its title matches one of the two chat titles. Item 0
               // must be a TextField and item 1 a ChoiceGroup, or the casts throw.
               if(Display2.formTitle != null && (Display2.formTitle.equals("发起聊天") || Display2.formTitle.equals("回复密聊"))) {
                   String text = ((TextField)form.get(0)).getString().trim();
                   int choice = ((ChoiceGroup)form.get(1)).getSelectedIndex();
                   chatFormText = text;
                   chatChoice = choice;
               }
           }

           // The pending flag is cleared even when nothing was read.
           chatFormShown = false;
       }
   }

   public static void sendUseItem(int index) {
       // monsters must be non-null and the index within range. A null entry sends nothing.
       if(monsters[index] != null) {
           Skill msg = new Skill(5, 1, 0);
           msg.params[0] = index;
           addAction(msg);
       }
   }

   /**
    * The room map is reloaded only when startGame loaded map 15, using only the low 4 bits of
    * currentRoomId.
    */
   public static void stopGame() {
       Display2 battleScreen = getBattleScreen();
       activeIndex = -1;
       bufferDrawn = false;
       if(battleMapLoaded) {
           try {
        	   loadMap(currentRoomId & 0xf);
           } catch (IOException e) {
               // the previous map stays loaded
           }
       }

       battleMapLoaded = false;
       if(battleScreen != null && battleScreen.getPanel() != null) {
           battleScreen.getPanel();
           if(BattleView.showEnemyDetails) {
               player.refreshPending = true;
           }
       }

       elapsedSeconds = 0;
       player.resetState();
       setScreen(null);
       loadCoreResources();
       // Pending task requests are cleared only after loadCoreResources has run.
       DownloadTask.pendingTasks.clear();
   }

   protected final void hideNotify() {
   }

   protected final void showNotify() {
       if(activeIndex > -1) {
           for(int i = 0; i < pendingEvents.size(); ++i) {
               Skill message;
               // Removes only the first queued command-32 message. It returns right away so the
               // loop does not continue over the shrunken Vector.
               if((message = (Skill)pendingEvents.elementAt(i)).skillId == 32) {
                   removeAction(message);
              	   return;
               }
           }

       }
   }

   public static void sendMessage(int command, int target, String text) {
       Skill message = new Skill(command, 2, 0);
       message.params[0] = target;
       message.params[1] = 0;
       message.names = new String[]{text};
       int effect = message.getEffect();
       // The page for the message's effect is requested before the message itself is queued.
       if(!scene.hasPage(effect, false)) {
           sendTaskRequest((short)effect);
       }

       addAction(message);
   }

   public static void requestLocation() {
       if(player != null && currentRoomId > 0) {
           String notice = "正在计算位置，请稍后......";
           int found;
           int tileX;
           int tileY;
           int column;
           int row;
           // Outside the map or at negative pixels, sends the packed fallback location. For
           // example, mapGroupId 3 and entryLayer 5 pack to 3 << 4 | 5 = 53.
           if(player.getTileX() > mapCols || player.getTileY() > mapHeight || player.posX < 0 || player.posY < 0) {
               sendDialogCommand(4000, (short)(mapGroupId << 4 | entryLayer & 15), entryTileX, entryTileY, notice);
               return;
           }

           // When the probe hits at the player's own spot, sends the current tile if a rescue
           // point exists. Otherwise it shows a message and sends nothing.
           if(isTileBlocked(player.posX, player.posY)) {
               if(player.rescuePoint != null) {
                   sendDialogCommand(4000, currentRoomId, player.getTileX(), player.getTileY(), notice);
           } else {
        	   showMessage("您没有卡死", (byte)1);
           }

           return;
       }

           found = 0;
           tileX = player.getTileX();
           tileY = player.getTileY();
           column = 0;
           row = tileY;

           // look for a free tile on growing rings around the player
           for(int ring = 1; ring < 5; ++ring) {
               for(column = tileX - ring; column <= tileX + ring; ++column) {
                   for(row = tileY - ring; row <= tileY + ring; ++row) {
                       // The breaks skip the loop increments, so column and row keep the tile that
                       // matched when the search succeeds.
                       if((Math.abs(column - tileX) >= ring || Math.abs(row - tileY) >= ring) && isTileBlocked(column * tileWidth, row * tileHeight)) {
                           found = 1;
                           break;
                       }
                   }

                   if(found != 0) {
                       break;
                   }
               }

               if(found != 0) {
                   break;
               }
           }

           if(found != 0) {
               sendDialogCommand(4000, currentRoomId, column, row, notice);
       } else {
           sendDialogCommand(4000, (short)(mapGroupId << 4 | entryLayer & 15), entryTileX, entryTileY, notice);
       }

       }
   }

   private static boolean isTileBlocked(int x, int y) {
	   boolean blocked = false;

       // Direction 1 shifts the probe 5 pixels up and 2 shifts it 5 pixels left. Directions 0 and
       // 3 probe in place.
       for(int direction = 0; direction <= 3; ++direction) {
           int offsetX = 0;
           int offsetY = 0;
           switch(direction) {
           case 1:
               offsetX = 0;
               offsetY = -5;
               break;
           case 2:
           case 6:
               offsetX = -5;
               offsetY = 0;
               break;
           default:
               break;
           }

           // The probe is as wide as the player and one tile tall, with its bottom edge at y. Any
           // result above 1 counts, and the first hit ends the loop.
           int result = instance.clipMovement(offsetX + x, offsetY + y - tileHeight, player.getWidth(), tileHeight, direction, 5, x, y - tileHeight);
           if(result > 1) {
               blocked = true;
               break;
           }
       }

       return blocked;
   }

   // throws a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
       // The cast is unchecked and erased, so the original throwable is thrown unchanged. T is
       // inferred as RuntimeException at the call site, so no throws clause is needed. This method
       // never returns; the return type only lets callers write "throw rethrow(e)".
       throw (T) thrown;
   }

    
    private static void showMenu() {
        // Key 10 during a scene while in a team sends packet 44: byte 0 for followMode 1,
        // byte 1 for followMode 0. Other modes, a queued idle player or the team leader
        // send nothing.
        if (MainCanvas.inTeam && Display2.sceneActive && consumeKey(10, true)) {
            if (!MainCanvas.player.queuedIdle && !MainCanvas.teamLeader) {
                if (MainCanvas.followMode == 1) {
                    final Object[] payload = { new Integer(MainCanvas.teamId), new Integer(0), new Byte((byte)0) };
                    sendPacket((short)44, payload, false, 0L);
                }
                else if (MainCanvas.followMode == 0) {
                    final Object[] payload = { new Integer(MainCanvas.teamId), new Integer(0), new Byte((byte)1) };
                    sendPacket((short)44, payload, false, 0L);
                }
            }
        }
        // In this state keys 11 and up map to menuLabels, and otherwise to menuItems. handleInput
        // runs only in the menuItems branch.
        if (MainCanvas.inTeam && !MainCanvas.teamLeader && MainCanvas.followMode != 0) {
            for (int i = 0; i < MainCanvas.menuLabels.length; ++i) {
                if (consumeKey(11 + i, true)) {
                    final String label = MainCanvas.menuLabels[i];
                    if (!label.equals("")) {
                        new Display2((byte)3).open(label);
                    }
                }
            }
        }
        else {
            for (int j = 0; j < MainCanvas.menuItems.length; ++j) {
                if (consumeKey(11 + j, true)) {
                    final String label = MainCanvas.menuItems[j];
                    if (!label.equals("")) {
                        new Display2((byte)3).open(label);
                    }
                }
            }
            // Opens screen 24 only when the pending count is positive, and passes that count
            // along.
            if (consumeKey(4, true) && Actor.nearestId > 0) {
                setScreen(new Display2((byte)24, new Object[] { new Integer(Actor.nearestId) }));
            }
            if (consumeKey(9, true)) {
                setScreen(new Display2((byte)3));
            }
            if (MainCanvas.player != null) {
                MainCanvas.player.handleInput();
                return;
            }
        }
    }

    
    // Runs the action at the head of the queue and returns its state.
    private static byte processTaskQueue(final boolean effectOnly) {
        // Only the head message is handled on each call.
        if (MainCanvas.pendingEvents.size() == 0 || MainCanvas.activeIndex > -1) {
            return 0;
        }
        final Skill action = (Skill)MainCanvas.pendingEvents.elementAt(0);
        // With effectOnly, a head without an effect blocks the whole queue for this call. Later
        // messages are not examined.
        if (effectOnly && !action.hasEffect) {
            return 0;
        }
        // A level 0 message with args is dropped as soon as the player's box does not overlap the
        // rectangle in args.
        if (action.level == 0) {
            final int[] args;
            if ((args = action.args) != null) {
                final int[] box = MainCanvas.player.getBox();
                if (!rectsOverlap(args[0], args[1], args[2], args[3], box[0], box[1], box[2], box[3])) {
                    removeAction(action);
                    return 0;
                }
            }
        }
        // A case that does not call removeAction leaves the message queued, so the same case runs
        // again on a later call.
        switch (action.skillId) {
            case 0: {
                final Display2 loadScreen;
                (loadScreen = new Display2((byte)2)).fromRoomId = MainCanvas.currentRoomId;
                loadScreen.roomId = (short)action.params[0];
                // Moving within the same room reloads nothing. Instead it queues a skillId 13
                // action that counts down from 10.
                if (loadScreen.fromRoomId == loadScreen.roomId) {
                    final Skill countdown = new Skill(13, 3, 0);
                    countdown.params[0] = action.params[1];
                    countdown.params[1] = action.params[2];
                    countdown.params[2] = 10;
                    addAction(countdown);
                }
                else {
                    // Both coordinates negative means no target position: -1 is passed on and
                    // entryFlag stays unset. If only one coordinate is negative, it still counts
                    // as a position.
                    if (action.params[1] < 0 && action.params[2] < 0) {
                        loadScreen.mapX = -1;
                        loadScreen.mapY = -1;
                    }
                    else {
                        loadScreen.mapX = (short)action.params[1];
                        loadScreen.mapY = (short)action.params[2];
                        loadScreen.overlay = (action.params[3] == 1);
                    }
                    // The scene is serialized and sent with the current room and position before
                    // clearRoomState runs, so the packet carries the state being left.
                    final byte[] sceneState = MainCanvas.scene.serialize();
                    Display2.mapLoaded = false;
                    final Object[] payload = { new Short(MainCanvas.currentRoomId), new Short(MainCanvas.player.posX), new Short(MainCanvas.player.posY), sceneState, new Boolean(false) };
                    sendPacket((short)55, payload, false, 0L);
                    try {
                        Thread.sleep(50L);
                    }
                    catch (InterruptedException ex) {}
                    clearMapData();
                    Display2.sceneActive = false;
                    setScreen(loadScreen);
                    // Makes the canvas current again even if another Displayable was showing.
                    MainCanvas.display.setCurrent(MainCanvas.instance);
                }
                removeAction(action);
                break;
            }
            case 1: {
                if (!consumeKey(4, true) && !consumeKey(9, true)) {
                    break;
                }
                // The next page starts right after the current one (start params[0] plus count
                // params[2]). processValues gets the new start before the end test, and its result
                // becomes the next count.
                final int nextIndex = action.params[0] + action.params[2];
                action.params[2] = countGroup((Object[])action.values[1], nextIndex, 3);
                // For example, pages of 3 over 9 entries start at 0, 3 and 6. The press that would
                // start at 9 ends the action.
                if (nextIndex >= ((Object[])action.values[1]).length) {
                    removeAction(action);
                    resetTimers();
                    break;
                }
                action.params[0] = nextIndex;
                break;
            }
            case 3: {
                // Keys 12 to 20 choose options 1 to 9, and key 11 chooses option 0. Each works
                // only when params[0] is at least the option number (10 for key 11). A key past
                // that limit is ignored and ends the key checks for this call.
                if (consumeKey(12, true)) {
                    if (action.params[0] >= 1) {
                        MainCanvas.selectedIndex = 1;
                        removeAction(action);
                    }
                    break;
                }
                if (consumeKey(13, true)) {
                    if (action.params[0] >= 2) {
                        MainCanvas.selectedIndex = 2;
                        removeAction(action);
                    }
                    break;
                }
                if (consumeKey(14, true)) {
                    if (action.params[0] >= 3) {
                        MainCanvas.selectedIndex = 3;
                        removeAction(action);
                    }
                    break;
                }
                if (consumeKey(15, true)) {
                    if (action.params[0] >= 4) {
                        MainCanvas.selectedIndex = 4;
                        removeAction(action);
                    }
                    break;
                }
                if (consumeKey(16, true)) {
                    if (action.params[0] >= 5) {
                        MainCanvas.selectedIndex = 5;
                        removeAction(action);
                    }
                    break;
                }
                if (consumeKey(17, true)) {
                    if (action.params[0] >= 6) {
                        MainCanvas.selectedIndex = 6;
                        removeAction(action);
                    }
                    break;
                }
                if (consumeKey(18, true)) {
                    if (action.params[0] >= 7) {
                        MainCanvas.selectedIndex = 7;
                        removeAction(action);
                    }
                    break;
                }
                if (consumeKey(19, true)) {
                    if (action.params[0] >= 8) {
                        MainCanvas.selectedIndex = 8;
                        removeAction(action);
                    }
                    break;
                }
                if (consumeKey(20, true)) {
                    if (action.params[0] >= 9) {
                        MainCanvas.selectedIndex = 9;
                        removeAction(action);
                    }
                    break;
                }
                if (consumeKey(11, true)) {
                    if (action.params[0] >= 10) {
                        MainCanvas.selectedIndex = 0;
                        removeAction(action);
                    }
                    break;
                }
                if (consumeKey(9, true)) {
                    // params[3] == 1 marks that the last page was reached. The next press returns
                    // to the first page.
                    if (action.params[3] == 1) {
                        action.params[3] = 0;
                        action.params[2] = 0;
                        break;
                    }
                    // page forward through the options
                    if (action.values.length > Display2.pageSize) {
                        // With pageSize 4 and 10 values, params[2] goes 0, 4, 8. At 8 no further
                        // page fits, so that press only sets params[3], and the press after it
                        // wraps back to 0.
                        if (action.params[2] + Display2.pageSize < action.values.length) {
                            action.params[2] += Display2.pageSize;
                            break;
                        }
                        action.params[3] = 1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                // The timer only runs while neither key is consumed. A negative value or either
                // key removes the action. Key 9 is not checked once key 4 has been consumed.
                if (!consumeKey(4, true) && !consumeKey(9, true) && action.params[0] >= 0) {
                    // Each call counts at least 75 ms: frameMillis 40 subtracts 75, while
                    // frameMillis 120 subtracts 120. The other countdowns and progress timers here
                    // use the same floor.
                    action.params[0] -= (MainCanvas.frameMillis > 75L) ? MainCanvas.frameMillis : 75L;
                    break;
                }
                removeAction(action);
                resetTimers();
                break;
            }
            case 6: {
                if (consumeKey(4, true) || consumeKey(9, true)) {
                    removeAction(action);
                    resetTimers();
                    final Actor object;
                    // activeUnit is set from params[1] before the lookup, whether or not the
                    // object has storage.
                    if ((object = getObjectById(MainCanvas.activeUnit = action.params[1])).storage) {
                        if (object.mode == 1) {
                            sendMessage(7, action.params[1], "");
                        }
                        else {
                            final int objectId = action.params[1];
                            (Display2.pendingRequest = new int[3])[0] = sendPacket((short)23, new Object[] { new Integer(objectId) }, false, 0L);
                            Display2.pendingRequest[1] = objectId;
                            Display2.pendingRequest[2] = 60000;
                        }
                    }
                }
                else if (consumeKey(10, true)) {
                    removeAction(action);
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
                final int effect = action.getEffect();
                // If the page for the effect is unavailable, the message keeps level 3 and stays
                // queued, so it is tried again on a later call.
                if (!MainCanvas.scene.hasPage(effect, false)) {
                    action.level = 3;
                    return 3;
                }
                action.level = 1;
                // params[1] marks that the script was started, so its state is set up only once.
                if (action.params[1] == 0) {
                    Display2.scriptId = effect;
                    Display2.scriptRunning = true;
                    Display2.scriptParam = action.params[0];
                    Display2.scriptText = action.names[0];
                    action.params[1] = 1;
                }
                if (!Display2.dialogOpen && !Display2.menuOpen) {
                    Display2.scriptVisible = true;
                }
                // The action stays in the queue until the scene clears scriptRunning.
                if (Display2.scriptRunning) {
                    MainCanvas.scene.execute(false);
                    break;
                }
                removeAction(action);
                break;
            }
            case 12: {
                if (consumeKey(4, true) || consumeKey(9, true)) {
                    removeAction(action);
                    resetTimers();
                    // When params[3] is 0 the action just closes. Otherwise it is replaced by a
                    // skillId 14 action over the same region, whose count holds the request id.
                    // gatherAllowed is cleared so that action waits until it is set again.
                    if (action.params[3] != 0) {
                        final Skill gather;
                        (gather = new Skill(14, 2, 0)).params[0] = 0;
                        gather.params[1] = 0;
                        gather.names = new String[] { "正在采集......", "" };
                        gather.setArgs(action.args[0], action.args[1], action.args[2], action.args[3]);
                        addAction(gather);
                        MainCanvas.gatherSlotId = action.params[0];
                        MainCanvas.specialCollectMode = (action.params[1] == 1);
                        gather.count = sendPacket((short)95, new Object[] { new Integer(action.params[0]) }, false, 0L);
                        MainCanvas.gatherAllowed = false;
                    }
                    break;
                }
                if (consumeKey(10, true)) {
                    removeAction(action);
                    resetTimers();
                    break;
                }
                break;
            }
            case 13: {
                // Counting down from 10, the jump happens on the sixth call (value 5). The action
                // is removed once the value drops below 0, which is eleven calls in total.
                if (action.params[2] == 5) {
                    MainCanvas.maxCameraX = -1;
                    MainCanvas.maxCameraY = -1;
                    MainCanvas.bufferDrawn = false;
                    MainCanvas.backBuffer = null;
                    // Tile coordinates become pixels and are cast to short, so a product above
                    // 32767 wraps to a negative value. For example, tile 10 with tileWidth 24
                    // gives 240.
                    MainCanvas.player.posX = (short)(action.params[0] * MainCanvas.tileWidth);
                    MainCanvas.player.posY = (short)(action.params[1] * MainCanvas.tileHeight);
                    clampCamera();
                }
                --action.params[2];
                if (action.params[2] < 0) {
                    removeAction(action);
                    break;
                }
                break;
            }
            case 44: {
                final Actor objectById = getObjectById(action.params[0]);
                if (consumeKey(10, true)) {
                    removeAction(action);
                }
                else if (consumeKey(0, true)) {
                    // params[1] is the selected quest. Keys 0 and 1 keep it between 0 and the last
                    // index.
                    if (action.params[1] > 0) {
                        --action.params[1];
                    }
                }
                else if (consumeKey(1, true)) {
                    if (action.params[1] < objectById.getQuests().length - 1) {
                        ++action.params[1];
                    }
                }
                else if (consumeKey(4, true) || consumeKey(9, true)) {
                    final Record[] quests;
                    // Confirming on an empty quest list just closes the action.
                    if ((quests = objectById.getQuests()).length == 0) {
                        removeAction(action);
                        break;
                    }
                    // Quest types other than 1, 2 and 3 leave the action queued.
                    switch (quests[action.params[1]].type) {
                        case 1:
                        case 3: {
                            removeAction(action);
                            MainCanvas.pendingIndex = quests[action.params[1]].recordId;
                            break;
                        }
                        case 2: {
                            removeAction(action);
                            sendSelectAction(quests[action.params[1]].recordId);
                            break;
                        }
                    }
                }
                // Runs on every call of this case, including calls with no key pressed.
                resetTimers();
                break;
            }
            case 37: {
                action.params[0] -= (MainCanvas.frameMillis > 75L) ? MainCanvas.frameMillis : 75L;
                // Expiry only finishes the action when the player leads the team, is in no team,
                // or followMode is no longer 1. Otherwise the expired timer drives the branches
                // below.
                if (action.params[0] < 0 && (MainCanvas.teamLeader || !MainCanvas.inTeam || MainCanvas.followMode != 1)) {
                    removeAction(action);
                    queueEvent((short)action.params[1], (short)action.params[2], (short)action.params[3], true);
                    break;
                }
                // This check comes before the resend branch, so the call after the second resend
                // lands here. It does not remove the action. Setting followMode to 2 makes the
                // expiry test above pass on the next call, which then removes the action and
                // queues the event.
                if (action.params[4] >= 2) {
                    String s = "您已经离开队伍";
                    if (MainCanvas.teamLeader) {
                        s += "，您的队伍已解散";
                    }
                    else {
                        MainCanvas.player.queuedIdle = true;
                    }
                    sendPacket((short)44, new Object[] { new Integer(MainCanvas.teamId), new Integer(0), new Byte((byte)2) }, false, 0L);
                    clearEntities();
                    MainCanvas.followMode = 2;
                    showMessage(s, (byte)0);
                    break;
                }
                // no answer yet: ask again every 4 seconds
                if (action.params[0] < -4000) {
                    sendPacket((short)44, new Object[] { new Integer(MainCanvas.teamId), new Integer(0), new Byte((byte)0) }, false, 0L);
                    // Resetting to -1 instead of 0 keeps the timer expired, so the next resend
                    // comes after another 4000 ms below zero. With 75 ms frames that is about 54
                    // calls.
                    action.params[0] = -1;
                    ++action.params[4];
                }
                break;
            }
            case 31: {
                if (consumeKey(9, true)) {
                    upsertEntry(action.params[0], null, true);
                    sendTaskRequest((short)action.params[0]);
                    removeAction(action);
                    resetTimers();
                    break;
                }
                if (consumeKey(10, true)) {
                    removeAction(action);
                    resetTimers();
                    break;
                }
                break;
            }
            case 22: {
                if (MainCanvas.frameMillis < 75L) {
                    action.params[5] -= 75;
                }
                else {
                    action.params[5] -= MainCanvas.frameMillis;
                }
                // Key 18 is checked before the timeout, so it still wins on the call where
                // params[5] drops below 0.
                if (consumeKey(18, true)) {
                    sendPacket((short)64, new Object[] { new Integer(action.params[4]), new Short(MainCanvas.player.moveSpeed) }, false, 0L);
                    MainCanvas.elapsedSeconds = action.params[4];
                    removeAction(action);
                    resetTimers();
                    break;
                }
                if (consumeKey(20, true) || action.params[5] < 0) {
                    removeAction(action);
                    resetTimers();
                    sendPacket((short)63, new Object[] { new Byte((byte)0), "拒绝PK", new Integer(action.params[4]) }, false, 0L);
                    break;
                }
                break;
            }
            case 23: {
                if (MainCanvas.frameMillis < 75L) {
                    action.params[0] -= 75;
                }
                else {
                    action.params[0] -= MainCanvas.frameMillis;
                }
                // Here the timeout is checked before the keys, so an expired timer wins over a key
                // pressed on the same call.
                if (action.params[0] < 0) {
                    sendPacket((short)41, new Object[] { new Integer(MainCanvas.teamId), new Byte((byte)1), "无响应" }, false, 0L);
                    removeAction(action);
                    resetTimers();
                    break;
                }
                if (consumeKey(12, true)) {
                    sendPacket((short)41, new Object[] { new Integer(MainCanvas.teamId), new Byte((byte)0), "" }, false, 0L);
                    sendEnterRequest();
                    removeAction(action);
                    resetTimers();
                    break;
                }
                if (consumeKey(13, true)) {
                    sendPacket((short)41, new Object[] { new Integer(MainCanvas.teamId), new Byte((byte)1), "" }, false, 0L);
                    removeAction(action);
                    resetTimers();
                    break;
                }
                break;
            }
            case 25: {
                // params[0] marks that the form was opened. The action then waits for inputDone,
                // which is cleared just before the form opens.
                if (action.params[0] == 0) {
                    action.params[0] = 1;
                    MainCanvas.inputDone = false;
                    final Display2 inputScreen = new Display2((byte)12);
                    Display2.inputTitle = action.names[0];
                    inputScreen.form = new Form(Display2.inputTitle);
                    // Input is limited to 200 characters.
                    inputScreen.form.append(new TextField("请输入:", null, 200, TextField.ANY));
                    inputScreen.form.addCommand(new Command("完成", Command.ITEM, 0));
                    inputScreen.form.addCommand(new Command("返回", Command.BACK, 0));
                    inputScreen.form.setCommandListener(inputScreen);
                    MainCanvas.inputText = "";
                    MainCanvas.display.setCurrent(inputScreen.form);
                    break;
                }
                if (MainCanvas.inputDone) {
                    removeAction(action);
                    break;
                }
                break;
            }
            case 2: {
                if (consumeKey(9, true) || consumeKey(4, true) || action.params[0] < 0) {
                    removeAction(action);
                    resetTimers();
                    break;
                }
                action.params[0] -= (MainCanvas.frameMillis > 75L) ? MainCanvas.frameMillis : 75L;
                break;
            }
            case 5: {
                final Display2 battleScreen;
                (battleScreen = new Display2((byte)2)).loadTarget = ((!MainCanvas.monsters[action.params[0]].storage && (!MainCanvas.inTeam || MainCanvas.followMode == 0 || !MainCanvas.teamLeader)) ? 50 : 52);
                battleScreen.targetIndex = action.params[0];
                setScreen(battleScreen);
                removeAction(action);
                break;
            }
            case 14: {
                // Until gatherAllowed is set, the case returns 0 and leaves the level unchanged.
                // The exception is params[1] == 1, where any key cancels the wait.
                if (MainCanvas.gatherAllowed) {
                    if (MainCanvas.specialCollectMode) {
                        removeAction(action);
                        // The level is set after removal, so the call returns 1.
                        action.level = 1;
                        resetTimers();
                        sendTaskRequest((short)30006);
                        final Skill gatherScript;
                        (gatherScript = new Skill(15, 1, 0)).params[0] = 0;
                        addAction(gatherScript);
                        break;
                    }
                    // gathering takes 5000 ms; show progress as a percentage
                    action.params[0] += (MainCanvas.frameMillis > 75L) ? MainCanvas.frameMillis : 75L;
                    int percent;
                    // For example, 2500 ms gives 50%. Times past 5000 ms are capped at 100%.
                    if ((percent = action.params[0] * 100 / 5000) > 100) {
                        percent = 100;
                    }
                    action.names[1] = new StringBuffer().append("").append(percent).append("%").toString();
                    if (action.params[0] > 5000) {
                        sendPacket((short)97, new Object[] { new Integer(MainCanvas.gatherSlotId), new Integer(500) }, false, 0L);
                        // Every slot whose first column matches the gathered id gets column 6 set
                        // to 0.
                        for (int k = 0; k < MainCanvas.buildingSlots.length; ++k) {
                            if (MainCanvas.buildingSlots[k][0] == MainCanvas.gatherSlotId) {
                                MainCanvas.buildingSlots[k][6] = 0;
                            }
                        }
                        removeAction(action);
                        resetTimers();
                    }
                }
                else if (action.params[1] == 1) {
                    if (hasKeyDown()) {
                        removeAction(action);
                        resetTimers();
                    }
                }
                else {
                    return 0;
                }
                break;
            }
            case 15: {
                if (!MainCanvas.scene.hasPage(30006, false)) {
                    action.level = 3;
                    return 3;
                }
                action.level = 1;
                // gatherRunning is set only on the first call. Once the scene clears it,
                // gatherResult is sent and the action ends.
                if (action.params[0] == 0) {
                    Display2.gatherRunning = true;
                    action.params[0] = 1;
                }
                Display2.scriptVisible = false;
                MainCanvas.scene.execute(false);
                if (!Display2.gatherRunning) {
                    sendPacket((short)97, new Object[] { new Integer(MainCanvas.gatherSlotId), new Integer(Display2.gatherResult) }, false, 0L);
                    MainCanvas.specialCollectMode = false;
                    removeAction(action);
                    break;
                }
                break;
            }
            case 20: {
                // Once values holds the rejection reply, finishNameEdit runs on every call and any
                // key removes the action.
                if (action.values != null) {
                    if (hasKeyDown()) {
                        removeAction(action);
                    }
                    Display2.finishNameEdit();
                    break;
                }
                if (Display2.nameEditAnswered) {
                    // A rejection restores the stats and keeps the action alive to show the reply.
                    if (Display2.nameEditRejected) {
                        action.values = new Object[] { Display2.lastReply };
                        MainCanvas.player.restoreStats();
                        MainCanvas.player.recalcBonus();
                        MainCanvas.player.savedStats = null;
                        break;
                    }
                    MainCanvas.player.savedStats = null;
                    removeAction(action);
                    Display2.finishNameEdit();
                    showMessage("修改已成功", (byte)3);
                }
                break;
            }
            case 43: {
                if (action.values != null) {
                    if (hasKeyDown()) {
                        removeAction(action);
                    }
                    Display2.finishEquipEdit();
                    break;
                }
                // give up waiting for the answer after one minute
                if (MainCanvas.equipWaitStart == 0L) {
                    MainCanvas.equipWaitStart = System.currentTimeMillis();
                }
                // The wait can be removed here and still have an answer handled further down in
                // the same call.
                if (System.currentTimeMillis() - MainCanvas.equipWaitStart >= 60000L) {
                    removeAction(action);
                    MainCanvas.equipWaitStart = 0L;
                }
                if (Display2.equipAnswered) {
                    if (Display2.equipRejected) {
                        action.values = new Object[] { Display2.lastReply };
                        // A rejection copies counts, levels and buffSkills back over the pending
                        // copies, each only when its source array exists.
                        if (player.counts != null) {
                            System.arraycopy(player.counts, 0, player.pendingCounts, 0, player.counts.length);
                        }
                        if (player.levels != null) {
                            System.arraycopy(player.levels, 0, player.pendingLevels, 0, player.levels.length);
                        }
                        if (player.buffSkills != null) {
                            System.arraycopy(player.buffSkills, 0, player.passiveSkills, 0, player.buffSkills.length);
                        }
                        MainCanvas.player.recalcBonus();
                        MainCanvas.player.savedStats = null;
                        break;
                    }
                    MainCanvas.player.backupCounts();
                    MainCanvas.player.counts = Display2.readEquipSlots();
                    MainCanvas.player.equipIds[0] = MainCanvas.player.counts[0];     // the main art
                    MainCanvas.player.clearAllSkills(new Vector());
                    MainCanvas.player.recalcBonus();
                    MainCanvas.player.savedStats = null;
                    removeAction(action);
                    Display2.finishEquipEdit();
                }
                break;
            }
            case 32: {
                if (hasKeyDown()) {
                    removeAction(action);
                    break;
                }
                break;
            }
            case 45: {
                action.params[2] += (MainCanvas.frameMillis > 75L) ? MainCanvas.frameMillis : 75L;
                // params[2] accumulates elapsed time until it reaches the duration held in
                // params[1].
                if (action.params[2] >= action.params[1]) {
                    removeAction(action);
                    break;
                }
                break;
            }
        }
        return action.level;
    }

    /**
     * Draws one dialog for the message, chosen by type. Level 3 overrides the type and shows only
     * the wait box.
     */
    private static void drawMessage(Graphics g, Skill msg) {
        int type = msg.skillId;
        g.setFont(Display2.font);
        if (msg.level == 3) {
            DialogBox.show(g, -1, -1, new String[] { "请稍候..." }, null, null, 0);
        } else if (type == 1) {
            ActorTemplate font = (ActorTemplate) (msg.values[0]);
            Object[] v = (Object[]) (msg.values[1]);
            // Shows at most params[2] rows, starting at params[0]. For example, 10 values with
            // start 8 and page 5 give 2 rows.
            int len = v.length - msg.params[0] > msg.params[2] ? msg.params[2]
                    : v.length - msg.params[0];
            Object[] page = new Object[len];
            System.arraycopy(v, msg.params[0], page, 0, len);
            DialogBox.show(g, -1, -1, page, null, font, 4);
        } else if (type == 44) {
            int objectId = msg.params[0];
            Actor object = getObjectById(objectId);
            Record[] quests = object.getQuests();
            String newQuests = "新任务：\n";
            String currentQuests = "现有任务：\n";
            boolean hasNew = false;
            boolean hasCurrent = false;
            Hashtable colorMap = null;
            for (int i = 0; i < quests.length; i++) {
                String color = null;
                // The row at index params[1] is drawn red, overriding the quest type's color.
                // Colors travel in inline tags, so no color map is passed.
                if (i == msg.params[1]) {
                    color = "<cff0000>";
                }
                if (quests[i].type == 2) {
                    if (color == null) {
                        color = "<c009600>";
                    }
                    newQuests += "  " + color + "! " + quests[i].title;
                    newQuests = newQuests + "</c>\n";
                    hasNew = true;
                }
                if (quests[i].type == 3) {
                    if (color == null) {
                        color = "<c4C80CE>";
                    }
                    currentQuests = currentQuests + "  " + color + "? " + quests[i].title;
                    currentQuests = currentQuests + "(完成)</c>\n";
                    hasCurrent = true;
                }
                if (quests[i].type == 1) {
                    if (color == null) {
                        color = "<c888888>";
                    }
                    currentQuests = currentQuests + "  " + color + "? " + quests[i].title;
                    currentQuests = currentQuests + "</c>\n";
                    hasCurrent = true;
                }
            }
            // Each section appears only if at least one quest fell into it.
            String str = msg.names[0] + "\n" + (hasNew ? newQuests : "")
                    + (hasCurrent ? currentQuests : "");
            Vector v = wrapRichText(str, MainCanvas.viewWidth - 20,
                    Display2.font);
            Object[] lines = new Object[v.size()];
            v.copyInto(lines);
            DialogBox.show(g, -1, -1, lines, colorMap, (ActorTemplate) (msg.values[0]), 1);
        } else if (type == 2 || type == 3) {
            Object[] v = msg.values;
            if (type == 3) {
                if (v.length > Display2.maxRows) {
                    Object[] page = new Object[Math.min(v.length
                            - msg.params[2], Display2.maxRows)];
                    System.arraycopy(v, msg.params[2], page, 0, page.length);
                    v = page;
                }
                DialogBox.show(g, -1, -1, v, null, null, 1);
            } else DialogBox.show(g, -1, -1, v, null, null, 4);
        } else if (type == 4) {
            // The rows are counted first, then filled. The header counts as one row. Codes 4..21,
            // 80 and 71 and all non-int[] values take a row, and both passes must agree or result
            // overflows.
            int numRows = 1;
            g.setFont(Display2.font);
            for (int i = 0; i < msg.values.length; i++) {
                if (msg.values[i] instanceof int[]) {
                    int[] d = (int[]) (msg.values[i]);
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
            result[k++] = "获得:";
            for (int i = 0; i < msg.values.length; i++) {
                if (msg.values[i] instanceof int[]) {
                    int[] d = (int[]) (msg.values[i]);
                    if (d[0] == 4) {
                        result[k++] = "恭喜你升级了！";
                        // Toggles every 5 ticks, so the line blinks.
                        if (MainCanvas.tick / 5L % 2L != 0) {
                            colorMap.put(new Integer(k - 1), new Integer(
                                    0xff0000));
                        }
                        continue;
                    }
                    if (d[0] == 6) {
                        result[k++] = Player.attributeNames[d[0] - 1]
                                + ":$ " + d[1];
                        continue;
                    }
                    if (d[0] == 15) {
                        result[k++] = "恭喜你主武艺["
                                + Display2.slotNames[player.equipIds[0]] + "]升级了！";
                        if (MainCanvas.tick / 5L % 2L != 0) {
                            colorMap.put(new Integer(k - 1), new Integer(
                                    0x6FBBF9));
                        }
                        continue;
                    }
                    if (d[0] == 80) {
                        result[k++] = "主武艺[" + Display2.slotNames[player.equipIds[0]]
                                + "]经验：" + d[1];
                        continue;
                    }
                    if (d[0] == 71) {
                        result[k++] = "恢复值：" + d[1];
                        continue;
                    }
                    if (d[0] >= 4 && d[0] <= 21) {
                        if (!(d[0] == 17 || d[0] == 20)) {
                            result[k++] = Player.attributeNames[d[0] - 1] + ":"
                                    + d[1];
                        } else {
                            result[k++] = Player.attributeNames[d[0] - 1];
                        }
                        if (d[0] >= 9 && d[0] <= 16 || d[0] == 21) {
                            colorMap.put(new Integer(k - 1), new Integer(0xff));
                        }

                        if (d[0] == 17 || d[0] == 20) {
                            colorMap.put(new Integer(k - 1), new Integer(
                                    0xff0000));
                        }
                    }
                } else {
                    result[k] = msg.values[i];
                    k++;
                }
            }
            // Nothing is shown unless at least one row follows the header.
            if (k > 1) {
                DialogBox.show(g, -1, 10, result, colorMap, null, 4);
            }
        } else if (type == 37) {
            Vector v = wrapRichText(msg.names[0], MainCanvas.viewWidth - 20,
                    Display2.font);
            Object[] lines = new Object[v.size()];
            v.copyInto(lines);
            DialogBox.show(g, -1, -1, lines, null, null, 0);
        } else if (type == 6) {
            DialogBox.show(g, -1, -1, msg.names, null, null, 3);
        } else if (type == 12) {
            int[] e = msg.params;
            Hashtable colorMap = new Hashtable();
            for (int i = 0; i < msg.names.length; i++) {
                // Every line gets the same color.
                colorMap.put(new Integer(i), new Integer(levelColors[e[3]]));
            }
            DialogBox.show(g, -1, -1, msg.names, colorMap, null, msg.params[3] == 0 ? 2 : 3);
        } else if (type == 14) {
            int mod = 0;
            if (msg.params[1] == 1) {
                mod = 4;
            }
            DialogBox.show(g, -1, -1, msg.names, null, null, mod);
        } else if (type == 13) {
            String s = "传送中";
            // From 0 to 4 dots, advancing every 5 ticks.
            for (int n = 0; n < MainCanvas.tick / 5L % 5L; n++) {
                s += ".";
            }
            DialogBox.show(g, -1, -1, new String[] { s }, null, null, 0);
        } else if (type == 20 || type == 21 || type == 43) {
            if (msg.values != null) {
                DialogBox.show(g, -1, -1, new String[] { msg.values[0]
                        .toString() }, null, null, 4);
            }
        } else if (type == 31) {
            Record q = findQuest((short) (msg.params[0]), false);
            if (q.status == null) {
                // The quest is loaded on first use so detail is filled before it is read.
                q.load();
            }
            String str = q.detail + "\n\n" + "是否接受任务？";
            Vector v = wrapRichText(str, MainCanvas.viewWidth, Display2.font);
            Object[] lines = new Object[v.size()];
            v.copyInto(lines);
            DialogBox.show(g, -1, -1, lines, null, null, 3);
        } else if (type == 32) {
            String str = "按任意键继续";
            // From 0 to 3 dots, advancing every 6 ticks.
            for (int k = 0; k < MainCanvas.tick / 6L % 4L; k++) {
                str += ".";
            }
            DialogBox.show(g, -1, -1, new String[] { str }, null, null, 4);
        } else if (type == 45) {
            int bx = player.posX - MainCanvas.cameraX;
            int by = player.posY - MainCanvas.cameraY + 5;
            BattleView.drawProgressBar(g, bx, by, player.getWidth(),
                    3, (msg.params[2]), (msg.params[1]),
                    0xFF4444, 0xF9B4B4, 0xD31417);
            Display2.drawLabel(player.currentHp+"", g, bx+player.getWidth() + 5, by, 1, 20);
        } else if(type==22){
        	// Centered box two thirds of the view wide. With viewWidth 240, x is 120-80=40 and the
        	// width is 160. The box has one row more than names.
        	DialogBox.show(g, msg.names,null, MainCanvas.viewWidth / 2 - MainCanvas.viewWidth / 3, 
        			MainCanvas.viewHeight / 2 - (Display2.lineHeight + 4 + uiSprites
                                .getHeight(42)), (MainCanvas.viewWidth << 1) / 3, Display2.lineHeight * 
                    (msg.names.length + 1), true, false, "7.是", "9.否");
        } else if(type==23){
        	DialogBox.show(g, msg.names,null, MainCanvas.viewWidth / 2 - MainCanvas.viewWidth / 3, 
        			MainCanvas.viewHeight / 2 - (Display2.lineHeight + 4 + uiSprites
                                .getHeight(42)), (MainCanvas.viewWidth << 1) / 3, Display2.lineHeight * 
                    (msg.names.length + 1), true, false, "1.是", "2.否");
        }
    }

    public static void showMessage(String msg,byte r) {
        Skill message = new Skill(2, 3, 0);
        // A zero r falls back to 3, so params[0] becomes 3000. A byte r of at most 127 keeps
        // r*1000 well inside int.
        if(r==0)r=3;
        message.params[0] = r*1000;
        message.params[1] = 0;
        // Text is wrapped to a fixed 160 pixels, independent of viewWidth.
        Vector v = wrapRichText(msg, 160,
                Display2.font);
        Object[] lines = new Object[v.size()];
        v.copyInto(lines);
        message.values = lines;
        MainCanvas.addAction(message);
    }

    /**
     * Returns how far the rectangle may move in direction dir, starting from dx. Inside the map,
     * overlapping tiles and objects reduce it to the gap reported by edgeOffset. Outside the map,
     * only the border on the side named by dir counts. The result is never negative.
     */
    public final int clipMovement(int x, int y, int w, int h,
            int dir, int dx, int ex, int ey) {
        int allowed = dx;
        if ((x >= 0 && y >= 0) && (x + w <= MainCanvas.mapCols *
                MainCanvas.tileWidth && y + h <= MainCanvas.mapHeight
                * MainCanvas.tileHeight)) {
            int ix = 0;
            int iy = 0;
            int iw = 0;
            int ih = 0;
            // Tile span of the rectangle, with the end column rounded up. For x=30, w=20 and
            // tileWidth 16, this gives firstCol=1 and 50/16=3, plus 1 for the remainder, so lastCol=4. Tiles
            // that only touch the edge are dropped by rectsOverlap.
            short firstCol = (short) ((short) x / MainCanvas.tileWidth);
            short firstRow = (short) ((short) y / MainCanvas.tileHeight);
            short lastCol = (short) ((short) (x + (w)) / MainCanvas.tileWidth);
            lastCol += ((x + w) % MainCanvas.tileWidth == 0 ? 0 : 1);
            short lastRow = (short) ((short) (y + (h)) / MainCanvas.tileHeight);
            lastRow += ((y + h) % MainCanvas.tileHeight == 0 ? 0 : 1);
            // Clamp so a rectangle ending exactly at the map edge does not index past the last
            // column or row.
            if (lastCol >= MainCanvas.mapCols) {
                lastCol = (short) (MainCanvas.mapCols - 1);
            }
            if (lastRow >= MainCanvas.mapHeight) {
                lastRow = (short) (MainCanvas.mapHeight - 1);
            }

            // tiles covered by the moving rectangle
            for (short row = firstRow; row <= lastRow; row++) {
                for (short col = firstCol; col <= lastCol; col++) {
                    ix = col * MainCanvas.tileWidth;
                    iy = row * MainCanvas.tileHeight;
                    iw = MainCanvas.tileWidth;
                    ih = MainCanvas.tileHeight;
                    if (rectsOverlap(ix, iy, iw, ih, x, y, w, h)) {
                        if (mapMode == 0) {
                            int tx = col - gridOriginX;
                            int ty = row - gridOriginY;
                            int firstLayer, secondLayer, frame;
                            // Each grid byte packs three fields. Bits 7-6 and bits 5-4 are each
                            // 0..3 and become indexes 1..4 into layerTypes. The low nibble minus
                            // one gives frame. For example, 0x6A gives firstLayer 1+1=2, secondLayer 2+1=3 and
                            // frame 10-1=9.
                            firstLayer = (grid[ty][(tx)] & 0xFF) >> 6;
                            secondLayer = (grid[ty][(tx)] & 0xFF) >> 4 & 0x03;
                            frame = (grid[ty][(tx)] & 0x0F) - 1;
                            firstLayer += 1;
                            secondLayer += 1;
                            // frame is -1 only when the low nibble is 0. In that case the tile is
                            // tested as defaultTile with 0, and layerTypes is not read.
                            if (frame >= 0) {
                                firstLayer = layerTypes[firstLayer];
                                secondLayer = layerTypes[secondLayer];
                            }
                            boolean flag = false;
                            if (frame < 0) {
                                if (!isBlocked(defaultTile, 0)) {
                                    flag = true;
                                }
                            } else {
                                if (secondLayer != firstLayer) {
                                    if (!isBlocked((byte) secondLayer, (byte) frame)) {
                                        flag = true;
                                    }
                                } else {
                                    if (!isBlocked((byte) firstLayer, (byte) frame)) {
                                        flag = true;
                                    }
                                }
                            }
                            // Clipping applies here only when isBlocked returned false.
                            if (flag) {
                                allowed = edgeOffset(tx * MainCanvas.tileWidth,
                                        ty * MainCanvas.tileHeight,
                                        MainCanvas.tileWidth, MainCanvas.tileHeight,
                                        ex, ey, w, MainCanvas.tileHeight, dir);
                            }
                        } else {
                            // When mapMode is nonzero, the grid is indexed by raw tile coordinates
                            // with no dot offset. Its byte is tested against the last sprite
                            // sheet.
                            if (!isBlocked((byte) (spriteSheets.length - 1),
                                    grid[row][col] & 0xFF)) {
                                allowed = edgeOffset(ix, iy, iw, ih, ex, ey, w, h, dir);
                            }
                        }
                    }
                }
            }

            // objects placed on the map
            SpriteSheet spriteSheet = loadSpriteCached("npc.p");
            for (int pos = 0; pos < MainCanvas.drawListLength; pos += 4) {
                int originDx = allowed;
                boolean flag = false;
                int objId = MainCanvas.drawList[pos + 1];
                switch (MainCanvas.drawList[pos]) {
                    case 1: {
                        // spawnPoints rows hold column, row and sprite slot. A null slot gives a
                        // zero-size box.
                        short frame = spawnPoints[(objId)][2];
                        if (spriteSheet.slots[(frame)] != null) {
                            ix = spawnPoints[objId][0]
                                    * MainCanvas.tileWidth
                                    + spriteSheet.slots[frame][0];
                            // The sprite is bottom-aligned to the bottom of its tile row, then
                            // shifted by the slot's offset.
                            iy = (spawnPoints[objId][1] + 1)
                                    * MainCanvas.tileHeight
                                    - spriteSheet.getHeight(frame)
                                    + spriteSheet.slots[frame][1];
                            iw = spriteSheet.slots[frame][2];
                            ih = spriteSheet.slots[frame][3];
                        } else {
                            ih = iw = iy = ix = 0;
                        }
                        if (rectsOverlap(ix, iy, iw, ih, x, y, w, h)) {
                            flag = true;
                        }
                        break;
                    }
                    case 2: {
                        Actor object = objects[objId];
                        // Objects of kind 11 never limit movement.
                        if (object.kind == 11) {
                            flag = false;
                            break;
                        }
                        int[] bounds = object.getBounds();
                        ix = bounds[0];
                        iy = bounds[1];
                        iw = bounds[2];
                        ih = bounds[3];
                        if (rectsOverlap(ix, iy, iw, ih, x, y, w, h)) {
                            flag = true;
                        }
                        break;
                    }
                    case 4: {
                        int[] slot = buildingSlots[objId];
                        // The glyph index alternates every 5 ticks. This keeps the hit box on the
                        // building frame currently drawn.
                        ix = slot[1] * MainCanvas.tileWidth
                                + mainTileSet.getFrameBox(getTypeModifier(slot[4])
                                        + (int) (MainCanvas.tick / 5 % 2))[0];
                        iy = (slot[2] + 1)
                                * MainCanvas.tileHeight
                                - mainTileSet.getFrameHeight(getTypeModifier(slot[4])
                                        + (int) (MainCanvas.tick / 5 % 2))
                                + mainTileSet
                                        .getFrameBox(getTypeModifier(slot[4])
                                                + (int) (MainCanvas.tick / 5 % 2))[1];
                        iw = mainTileSet.getFrameBox(getTypeModifier(slot[4])
                                + (int) (MainCanvas.tick / 5 % 2))[2];
                        ih = mainTileSet.getFrameBox(getTypeModifier(slot[4])
                                + (int) (MainCanvas.tick / 5 % 2))[3];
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
                if (y + h > MainCanvas.mapHeight * MainCanvas.tileHeight) {
                    result = ey + (dx - y);
                }
                break;
            case 2:
                if (x < 0) {
                    result = ex - (dx + x);
                }
                break;
            case 3:
                if (x + w > MainCanvas.mapCols * MainCanvas.tileWidth) {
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

    /**
     * Rebuilds the per-frame draw lists from what lies inside the camera's tile range. Sprites
     * whose frame has the 128 flag go to dynamicObjects; everything else goes to drawList. Both
     * lists are sorted by their third short, the bottom-edge depth.
     */
    private void buildDrawList()
    {
        short camX = cameraX;
        short tileX = (short)(camX / tileWidth);
        short startX = tileX < 0 ? (short)0 : tileX;
        short camY = cameraY;
        short tileY = (short)(camY / tileHeight);
        short startY = tileY < 0 ? (short)0 : tileY;
        short cols = mapCols;
        short viewX = (short)(cameraX + viewWidth);
        int endX = (short)(viewX / tileWidth) + 1;
        int stopX = cols < endX ? cols : endX;
        short rows = mapHeight;
        short viewY = (short)(cameraY + viewHeight);
        int endY = (short)(viewY / tileHeight) + 1;
        int stopY = rows < endY ? rows : endY;

        int writeIdx = 0;
        int entityCount = 0;
        int dynIdx = 0;
        int dynCount = 0;

        // When activeIndex is negative, the player is written first with depth posY. Otherwise
        // only spawn points are collected and entityCount starts at -1 so an empty result can be
        // detected.
        if(activeIndex < 0)
        {
            drawList[writeIdx++] = 0;
            drawList[writeIdx++] = 0;
            drawList[writeIdx++] = player.posY;
            drawList[writeIdx++] = 0;
        }
        else
            entityCount = -1;

        SpriteSheet npcSheet = loadSpriteCached("npc.p");
        // Sized for four shorts per spawn point and per object, the only sources that add dynamic
        // entries.
        dynamicObjects = new short[(spawnPoints.length << 2) + (objects.length << 2)];

        // Each draw entry is four shorts: kind, index, sort depth, reserved.
        for (int i = 0; i < spawnPoints.length; i++)
        {
            int px = spawnPoints[i][0] * tileWidth;
            int py = 0;

            // If the sprite height lookup fails, py stays 0 and the spawn coordinates are printed;
            // the entry is still considered.
            try
            {
                py = (spawnPoints[i][1] + 1) * tileHeight - npcSheet.getHeight(spawnPoints[i][2]);
            }
            catch (Exception e)
            {
                System.out.println(spawnPoints[i][0] + " " + spawnPoints[i][1]);
            }

            int width = npcSheet.getWidth(spawnPoints[i][2]);
            int height = npcSheet.getHeight(spawnPoints[i][2]);

            // Flagged frames are always added to the dynamic list, whether or not they overlap the
            // view.
            if ((npcSheet.frames[spawnPoints[i][2]] & 128) != 0)
            {
                dynamicObjects[dynIdx++] = 1;
                dynamicObjects[dynIdx++] = (short)i;
                // Depth is the pixel bottom of the tile row: tile row 3 with 16-pixel tiles gives
                // (3 + 1) * 16 = 64.
                dynamicObjects[dynIdx++] = (short)((spawnPoints[i][1] + 1) * tileHeight);
                dynamicObjects[dynIdx++] = 0;
                dynCount++;
            }
            else if (rectsOverlap(px, py, width, height, cameraX, cameraY, viewWidth, viewHeight))
            {
                ++entityCount;
                drawList[writeIdx++] = 1;
                drawList[writeIdx++] = (short)i;
                drawList[writeIdx++] = (short)((spawnPoints[i][1] + 1) * tileHeight);
                drawList[writeIdx++] = 0;
            }
        }

        if(activeIndex < 0)
        {
            for (int i = 0; i < buildingSlots.length; i++)
            {
                int slotX = buildingSlots[i][1];
                int slotY = buildingSlots[i][2];
                // Buildings are tested in tile coordinates, and a zero in column 6 hides the slot.
                if (slotX >= startX && slotX < stopX && slotY >= startY && slotY < stopY && buildingSlots[i][6] != 0)
                {
                    ++entityCount;
                    drawList[writeIdx++] = 4;
                    drawList[writeIdx++] = (short)i;
                    drawList[writeIdx++] = (short)((buildingSlots[i][2] + 1) * tileHeight);
                    drawList[writeIdx++] = 0;
                }
            }

            for (int i = 0; i < objects.length; i++)
            {
                Actor object;
                (object = objects[i]).count = 0;
                int objX = object.x;
                int objY = object.y;
                if (objX >= startX && objX < stopX && objY >= startY && objY < stopY && object.active)
                {
                    if (object.kind == 11)
                    {
                        dynamicObjects[dynIdx++] = 2;
                        dynamicObjects[dynIdx++] = (short)i;
                        dynamicObjects[dynIdx++] = (short)((object.y + 1) * tileHeight);
                        dynamicObjects[dynIdx++] = 0;
                        dynCount++;
                    }
                    else
                    {
                        entityCount++;
                        drawList[writeIdx++] = 2;
                        drawList[writeIdx++] = (short)i;
                        drawList[writeIdx++] = (short)((object.y + 1) * tileHeight);
                        drawList[writeIdx++] = 0;
                        object.count = 1;

                        // The request goes out on every rebuild that sees such an object while
                        // loaded is false. The key is built from type 11, subtype 4 and the room
                        // id.
                        if ((object.tileSet.equals(npcTemplates[0]) || object.tileSet.equals(npcTemplates[4])) && !loaded)
                        {
                            sendPacket((short)11, new Object[] { "SE-K700", new Short((short)-1), new Short((short)4), new Short(object.spriteId), new Byte((byte)1) }, true, PacketSender.makeKey((short)11, (short)4, object.spriteId));
                        }
                    }
                }
            }

            for (int i = 0; i < monsters.length; i++)
            {
                Actor monster;
                byte monsterX = (monster = monsters[i]).tileX;
                byte monsterY = monster.tileY;

                if (monsterX >= startX && monsterX < stopX && monsterY >= startY && monsterY < stopY && monster.active)
                {
                    ++entityCount;
                    drawList[writeIdx++] = 3;
                    drawList[writeIdx++] = (short)i;
                    drawList[writeIdx++] = (short)((monster.tileY + 1) * tileHeight);
                    drawList[writeIdx++] = 0;

                    if (monster.tileSet.equals(npcTemplates[3]) && !warnedMonster)
                    {
                        sendPacket((short)11, new Object[] { "SE-K700", new Short((short)-1), new Short((short)3), new Short(monster.count), new Byte((byte)1) }, true, PacketSender.makeKey((short)11, (short)5, monster.count));
                    }
                }
            }

            for (int i = 0; i < triggers.length; i++)
            {
                short triggerX = triggers[i][0];
                short triggerY = triggers[i][1];

                if (triggerX >= startX && triggerX < stopX && triggerY >= startY && triggerY < stopY)
                {
                    ++entityCount;
                    drawList[writeIdx++] = 5;
                    drawList[writeIdx++] = (short)i;
                    drawList[writeIdx++] = (short)((triggerY + 1) * tileHeight);
                    drawList[writeIdx++] = 0;
                }
            }

            // Tracks the kind-1 actor nearest the player by Manhattan distance. It must be under
            // 50, otherwise nearestId stays -1.
            int nearestDistance = 50;
            int visibleActors = 0;
            Actor.nearestId = -1;

            for (int i = 0; i < activeActors.size(); ++i)
            {
                Actor actor;
                if ((actor = (Actor) activeActors.elementAt(i)).kind == 1)
                {
                    int dx = player.posX - actor.x > 0 ? player.posX - actor.x : actor.x - player.posX;
                    int dy = player.posY - actor.y > 0 ? player.posY - actor.y : actor.y - player.posY;

                    if ((dx + dy) < nearestDistance)
                    {
                        nearestDistance = dx + dy;
                        Actor.nearestId = actor.id;
                    }
                }

                if (!actor.hidden)
                {
                    byte actorX = actor.tileX;
                    byte actorY = actor.tileY;

                    if (actor.roomId == currentRoomId && actorX >= startX && actorX < stopX && actorY >= startY && actorY < stopY)
                    {
                        ++entityCount;
                        ++visibleActors;
                        // At most maxVisibleActors actors are listed. The one that exceeds the cap ends
                        // the loop, and no later actor is checked for nearestId.
                        if (visibleActors > maxVisibleActors)
                        {
                            break;
                        }

                        drawList[writeIdx++] = 6;
                        drawList[writeIdx++] = (short)i;
                        drawList[writeIdx++] = (short)actor.y;
                        drawList[writeIdx++] = 0;
                    }
                }
            }

            for (int i = 0; i < teamMembers.size(); ++i)
            {
                Actor npc;
                if ((npc = (Actor) teamMembers.elementAt(i)).id != player.id && npc != null)
                {
                    // A tile position of -1 means not yet computed. It is derived once from the
                    // horizontal centre and the top y, then kept.
                    if (npc.tileX == -1)
                    {
                        npc.tileX = (byte) ((npc.x + npc.getWidth() / 2) / tileWidth);
                    }

                    if (npc.tileY == -1)
                    {
                        npc.tileY = (byte) (npc.y / tileHeight);
                    }

                    byte npcX = npc.tileX;
                    byte npcY = npc.tileY;
                    if (npc.roomId == currentRoomId && npcX >= startX && npcX < stopX && npcY >= startY && npcY < stopY)
                    {
                        ++entityCount;
                        drawList[writeIdx++] = 7;
                        drawList[writeIdx++] = (short)i;
                        drawList[writeIdx++] = (short)npc.y;
                        drawList[writeIdx++] = 0;
                    }
                }
            }
        }

        // The dynamic list is cut to exactly four shorts per entry, or set to an empty array, so
        // its length always gives the entry count.
        if (dynCount != 0)
        {
            sortTriples(dynamicObjects, dynCount);
            short[] trimmed = new short[dynCount << 2];
            System.arraycopy(dynamicObjects, 0, trimmed, 0, dynCount << 2);
            dynamicObjects = trimmed;
        }
        else
        {
            dynamicObjects = new short[0];
        }

        // With -1 nothing was written, so the list is treated as empty.
        if(entityCount == -1)
            drawListLength = 0;
        else
        {
            drawListLength = writeIdx;
            sortTriples(drawList, drawListLength);
        }
    }

    /**
     * Returns a pixel x for player, spawn and object entries. Spawn and object positions are
     * stored in tiles and scaled here, and any other kind gives 0.
     */
    private static int getTargetX(short[] entry)
    {
        short kind = entry[0];
        short index = entry[1];
        short x = 0;
        switch (kind)
        {
            case 0:
                x = player.posX;
                break;
            case 1:
                x = (short)(spawnPoints[index][0] * tileWidth);
                break;
            case 2:
                x = (short)(objects[index].x * tileWidth);
        }
        return x;
    }

    private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow, int scrollX, int scrollY)
    {
        SpriteSheet stageSheet = null;

        // In mode 0 the grid holds only a window of the map whose origin is (gridOriginX,
        // gridOriginY). It is rebuilt when the camera nears an edge of that window.
        if (mapMode == 0)
        {
            int newOffsetX = gridOriginX;
            int newOffsetY = gridOriginY;
            int camCol = cameraX / tileWidth;
            int camRow = cameraY / tileHeight;

            // The window is recentred when the camera column is less than 1 or at least 2 *
            // gridMargin - 1 columns past its origin. With gridMargin = 2 the new origin is
            // camCol - 2, clamped to 0.
            if (camCol - gridOriginX >= (gridMargin << 1) - 1 || camCol - gridOriginX < 1)
            {
                newOffsetX = camCol - gridMargin;
            }
            if (camRow - gridOriginY >= (gridMargin << 1) - 1 || camRow - gridOriginY < 1)
            {
                newOffsetY = camRow - gridMargin;
            }
            if (newOffsetX < 0)
            {
                newOffsetX = 0;
            }
            if (newOffsetY < 0)
            {
                newOffsetY = 0;
            }
            if (newOffsetX != gridOriginX || newOffsetY != gridOriginY)
            {
                int layoutX = camCol - gridMargin;
                int layoutY = camRow - gridMargin;

                if (layoutX < 0)
                {
                    layoutX = 0;
                }

                if (layoutY < 0)
                {
                    layoutY = 0;
                }

                layoutTiles(layoutX, layoutY);
                buildMinimap();
            }
        }
        else if (mapMode == 1)
        {
            stageSheet = loadSpriteCached("stage.p");
        }

        for (int row = startRow; row < endRow; ++row)
        {
            for (int col = startCol; col < endCol; ++col)
            {
                if (col >= 0 && row >= 0 && col < mapCols && row < mapHeight)
                {
                    int px = col * tileWidth - scrollX;
                    int py = row * tileHeight - scrollY;

                    if (mapMode == 0)
                    {
                        // A tile byte packs two terrain slots (2 bits each) and a blend frame (low 4 bits).
                        byte cell;
                        // Example: cell 0x95 gives firstSlot 3, secondSlot 2 and blendFrame 4. A
                        // low nibble of 0 gives -1, which means the base tile only. layerTypes
                        // must hold at least indices 1 to 4.
                        int firstSlot = (((cell = grid[row - gridOriginY][col - gridOriginX]) & 255) >> 6) + 1;
                        int secondSlot = 1 + ((cell & 255) >> 4 & 3);
                        int blendFrame = (cell & 15) - 1;
                        SpriteSheet baseSheet = spriteSheets[defaultTile];

                        byte baseFrame = 0;
                        if (decorations != null)
                        {
                            baseFrame = decorations[row - gridOriginY][col - gridOriginX];
                        }
                        // Blend frame 0 is drawn alone over a bare cell. Other frames are drawn
                        // over the base tile when both slots share a sheet, and over frame 0 of
                        // the first sheet otherwise.
                        if (blendFrame < 0)
                        {
                            baseSheet.drawFrame(g, baseFrame, px, py, 20);
                        }

                        else
                        {
                            byte firstIndex = layerTypes[firstSlot];
                            byte secondIndex = layerTypes[secondSlot];
                            SpriteSheet firstSheet = spriteSheets[firstIndex];
                            SpriteSheet secondSheet = spriteSheets[secondIndex];

                            // A failing tile is reported and skipped, so the rest of the frame is
                            // still drawn.
                            try
                            {
                                if (firstIndex == secondIndex)
                                {
                                    if (blendFrame != 0)
                                    {
                                        baseSheet.drawFrame(g, baseFrame, px, py, 20);
                                    }

                                    firstSheet.drawFrame(g, blendFrame, px, py, 20);
                                }
                                else
                                {
                                    if (blendFrame != 0)
                                    {
                                        firstSheet.drawFrame(g, 0, px, py, 20);
                                    }

                                    secondSheet.drawFrame(g, blendFrame, px, py, 20);
                                }
                            }
                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }

                    else if (mapMode == 1)
                    {
                        // In mode 1 the grid covers the whole map, so it is indexed without the
                        // window offset.
                        stageSheet.drawFrame(g, grid[row][col] & 255, px, py, 20);
                    }
                }
            }
        }
    }

    private static void updateTriggers()
    {
        for (int i = 0; i < triggers.length; ++i)
        {
            short eventType = triggers[i][2];
            short eventArg1 = triggers[i][3];
            short eventArg2 = triggers[i][4];
            int centerX = player.getX() + player.getWidth() / 2;
            short centerY = player.getY();

            int distanceSq;
            // A squared distance under 2500 means the player's centre is within 50 pixels of the
            // trigger point. Column 7 holds that near flag.
            if ((distanceSq = (centerX - triggers[i][5]) * (centerX - triggers[i][5]) + (centerY - triggers[i][6]) * (centerY - triggers[i][6])) < 2500)
            {
                triggers[i][7] = 1;
            }
            else
            {
                triggers[i][7] = 0;
            }

            int[] box;
            // The trigger point is treated as a one-tile box. The event is queued on every call
            // while the player overlaps it.
            if (rectsOverlap((box = player.getBox())[0], box[1], box[2], box[3], triggers[i][5], triggers[i][6], tileWidth, tileHeight))
            {
                queueEvent(eventType, eventArg1, eventArg2, true);
            }
        }
    }

    /**
     * Centres the camera on the player, then clamps it to the map. The lower bound is applied
     * first, so on a map smaller than the view the upper bound wins and the camera can end
     * negative.
     */
    private static void clampCamera()
    {
        cameraX = (short)(player.posX - viewWidth / 2);
        cameraY = (short)(player.posY - viewHeight / 2);

        if (cameraX < 0)
        {
            cameraX = 0;
        }
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        // A negative limit is recomputed from the current map size on each call.
        if (maxCameraX < 0 || maxCameraY < 0)
        {
            maxCameraX = (short)(tileWidth * mapCols - viewWidth & '\uffff');
            maxCameraY = (short)(tileHeight * mapHeight - viewHeight & '\uffff');
        }

        if (cameraX > maxCameraX)
        {
            cameraX = maxCameraX;
        }
        if (cameraY > maxCameraY)
        {
            cameraY = maxCameraY;
        }
    }

    /**
     * Replaces all map and resource state with a package. The header is 12 bytes: "RPG", a status
     * byte that must be 0, then a length at offset 4.
     */
    private static void loadPackage(InputStream input)
    {
        try
        {
            clearMapData();
            resourceBytes.clear();
            spriteCache.clear();
            spriteSheets = null;
            DataInputStream stream = null;

            byte[] header = new byte[12];
            // Package magic "RPG".
            byte[] magic = new byte[] { 82, 80, 71 };

            try
            {
                (stream = new DataInputStream(input)).readFully(header);

                for (int i = 0; i < magic.length; ++i)
                {
                    if (header[i] != magic[i])
                    {
                        throw new IOException("Invalid Package File");
                    }
                }
                if (header[3] != 0)
                {
                    throw new IOException("Error Return Code");
                }

                // The length counts the header too, so the body is 12 bytes shorter.
                int totalLength = (int) readInt32(header, 4, 4);
                byte[] body = new byte[totalLength - 12];
                stream.readFully(body);
                stream.close();
                stream = new DataInputStream(new ByteArrayInputStream(body));
                stream.readShort();
                mapGroupId = stream.readShort();
                stream.readUTF();
                stream.readByte();
                entryLayer = currentLayer = stream.readByte();
                // The room id packs the target id above the low 4 bits of the layer: target 3 and
                // layer 2 give 50.
                currentRoomId = (short)(mapGroupId << 4 | currentLayer & 15);
                entryTileX = stream.readByte();
                entryTileY = stream.readByte();
                stream.readShort();
                short entryCount;
                String[] names = new String[entryCount = stream.readShort()];

                for (int i = 0; i < entryCount; ++i)
                {
                    names[i] = stream.readUTF();
                }

                resourceBytes.clear();
                spriteCache.clear();

                for (int i = 0; i < entryCount; ++i)
                {
                    byte[] data;
                    short length;
                    // Entry sizes are read as signed shorts, and data follow in the same order as
                    // the names read above.
                    data = new byte[length = stream.readShort()];
                    stream.readFully(data);
                    resourceBytes.put(names[i], data);
                }

                stream.close();

                // Pages are parsed only after every entry is stored, so a page can rely on any
                // resource in the package.
                for (int i = 0; i < entryCount; ++i)
                {
                    String name;
                    if ((name = names[i]).endsWith(".etf"))
                    {
                        byte[] data = (byte[]) resourceBytes.get(name);
                        PageSpec page = PageSpec.read(new ByteArrayInputStream(data));
                        scene.addPage(page);
                    }
                }
            }
            finally
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        catch (Throwable undeclared)
        {
            // Any failure, checked or not, leaves through rethrow. Map data and caches have
            // already been cleared by then.
            throw rethrow(undeclared);
        }
    }

    private static void clearMapData()
    {
        spriteCache.clear();
        grid = null;
        decorations = null;
        minimapImage = null;
        levelTable = null;
        spawnPoints = null;
        objects = null;
        monsters = null;
        objectsById.clear();
        triggers = null;
        buildingSlots = null;
        drawList = null;
        drawListLength = 0;
    }

    /**
     * Loads map_<id>.m and resets the camera and draw list. Sections not used here
     * are skipped by their fixed record sizes.
     */
    private static void loadMap(int mapId) throws IOException
    {
        DataInputStream stream;
        readStageData(stream = new DataInputStream(openResourceStream("map_" + mapId + ".m")));
        // Records of 3 bytes each.
        stream.skip(stream.readShort() * 3);

        short actorCount = stream.readShort();
        for (int i = 0; i < actorCount; ++i)
        {
            Actor actor;
            (actor = new Actor((byte)0)).readFrom(stream);
            actor.setTileSet(getTileSet((short)3));
        }
        short entryCount = stream.readShort();
        for (int i = 0; i < entryCount; ++i)
        {
            stream.skip(6L);
            stream.readUTF();
            stream.skip(6L);
        }

        // Records of 11 bytes each.
        stream.skip(stream.readShort() * 11);

        int labelCount;
        if ((labelCount = stream.readByte() & 255) > 0)
        {
            for (int i = 0; i < labelCount; ++i)
            {
                stream.skip(6L);
                stream.readUTF();
            }
        }

        if (mapMode == 0)
        {
            try
            {
                byte slotCount;
                // If the slot table cannot be read, a table mapping 0 to 10 onto themselves is
                // used instead.
                layerTypes = new byte[slotCount = stream.readByte()];
                stream.read(layerTypes);
            }
            catch (Exception e)
            {
                layerTypes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
            }

            layoutTiles(0, 0);
        }

        buildMinimap();
        bufferDrawn = false;
        backBuffer = null;
        drawList = null;
        drawListLength = 0;
        // The camera limits must be set before clampCamera, which reads them.
        maxCameraX = (short)(tileWidth * mapCols - viewWidth & '\uffff');
        maxCameraY = (short)(tileHeight * mapHeight - viewHeight & '\uffff');

        clampCamera();
        resetTimers();

        frameAccumulator = 10001;
        player.targetId = 5000;
        Display2.redrawAll = true;
        // Four shorts per possible entry, plus room for the player, 46 actors and 6 more.
        // drawListLength holds this capacity until the next draw-list build.
        drawList = new short[drawListLength = 4 * (2 + spawnPoints.length + objects.length + monsters.length + buildingSlots.length + triggers.length + 46 + 6)];
    }

    private static void readStageData(DataInputStream stream) throws IOException
    {
        mapMode = stream.readByte();
        stream.readInt();
        if (mapMode == 0)
        {
            mapCols = (short)stream.readByte();
            mapHeight = (short)stream.readByte();
            coordPrefix = stream.readUTF();
            stream.readShort();
            int param = stream.readInt();
            defaultTile = stream.readByte();
            short levelCount = stream.readShort();
            SpriteSheet baseSheet;
            // The tile size comes from the default tile sheet. Only the low 8 bits of its cell
            // size are kept.
            tileWidth = (short)((baseSheet = loadSpriteCached("l" + defaultTile + ".p")).cellWidth & 255);
            tileHeight = (short)(baseSheet.cellHeight & 255);
            // gridCols and gridRows are the window's column and row counts: the visible tiles plus
            // gridMargin on each side, capped at the map size. A 176-pixel view with 16-pixel
            // tiles and gridMargin = 2 gives 11 + 4 = 15.
            gridCols = viewWidth / tileWidth + (gridMargin << 1);
            gridRows = viewHeight / tileHeight + (gridMargin << 1);
            if (gridCols > mapCols)
            {
                gridCols = mapCols;
            }
            if (gridRows > mapHeight)
            {
                gridRows = mapHeight;
            }
            // Six unsigned bytes per level entry.
            short[][] levels = new short[levelCount][6];

            for (int i = 0; i < levelCount; ++i)
            {
                if (i < 1000)
                {
                    levels[i][0] = (short)(stream.readByte() & 255);
                    levels[i][1] = (short)(stream.readByte() & 255);
                    levels[i][2] = (short)(stream.readByte() & 255);
                    levels[i][3] = (short)(stream.readByte() & 255);
                    levels[i][4] = (short)(stream.readByte() & 255);
                    levels[i][5] = (short)(stream.readByte() & 255);
                }
            }

            levelTable = levels;
            layoutSeed = param;
            // A sheet is placed at the index in its name, and the array is then cut to the number
            // found. Indices must therefore run from 0 with no gaps.
            spriteSheets = new SpriteSheet[resourceBytes.size()];
            int sheetCount = 0;
            Enumeration keys = resourceBytes.keys();

            // Tile sheets are stored as "l<index>.p".
            while (keys.hasMoreElements())
            {
                String key;
                if ((key = (String)keys.nextElement()).startsWith("l") && key.endsWith(".p"))
                {
                    String baseName;
                    String indexText;
                    int index = Integer.parseInt(indexText = (baseName = key.substring(0, key.indexOf(".p"))).substring(1));
                    spriteSheets[index] = loadSpriteCached(key);
                    ++sheetCount;
                }
            }

            if (sheetCount <= 0)
            {
                spriteSheets = null;
            }
            else
            {
                SpriteSheet[] trimmed = new SpriteSheet[sheetCount];
                System.arraycopy(spriteSheets, 0, trimmed, 0, trimmed.length);
                spriteSheets = trimmed;
            }
        }
        else if (mapMode == 1)
        {
            SpriteSheet stageSheet = loadSpriteCached("stage.p");
            (spriteSheets = new SpriteSheet[1])[0] = stageSheet;
            tileWidth = (short)stageSheet.cellWidth;
            tileHeight = (short)stageSheet.cellHeight;
            mapCols = (short)stream.readByte();
            mapHeight = (short)stream.readByte();
            coordPrefix = stream.readUTF();
            grid = new byte[mapHeight][mapCols];
            byte[] packed = new byte[stream.readShort()];
            stream.readFully(packed);
            boolean[] used = new boolean[256];
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // Run-length decoding: a value of 208 or more repeats the next byte (value - 205) times.
            for (int i = 0; i < packed.length; ++i)
            {
                int value;
                if ((value = packed[i] & 255) < 208)
                {
                    output.write(value);
                    used[value & 255] = true;
                }
                else
                {
                    // Example: 210 followed by 7 writes 7 five times. 208 gives 3 repeats and 255
                    // gives 50.
                    int runLength = value - 205;
                    i++;
                    byte repeated = packed[i];
                    used[repeated & 255] = true;
                    for (int j = 0; j < runLength; ++j)
                    {
                        output.write(repeated);
                    }
                }
            }

            byte[] tiles = output.toByteArray();

            // The decoded bytes fill the grid row by row, one per tile.
            for (int row = 0; row < mapHeight; ++row)
            {
                for (int col = 0; col < mapCols; ++col)
                {
                    grid[row][col] = tiles[row * mapCols + col];
                }
            }
        }
    }
}
