package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas that holds all map, camera and draw-list state in static fields, so only one
 * map is loaded at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    public static GameScreen instance;

    public static Display2 currentMessage;

    private static short frameAccumulator;

    public static ScriptInterpreter scene;
    public static Player player;

    public static Vector pendingEvents = new Vector();
    private static byte defaultTile;
    private static short mapCols;
    private static short mapHeight;
    public static short tileWidth;
    public static short tileHeight;
    public static short cameraX;
    public static short cameraY;
    public static short viewWidth;
    public static short viewHeight;
    // Highest valid camera positions for the current map.
    private static short lastX;
    private static short lastY;
    private static byte[][] grid;
    private static byte[][] mapFlags;
    private static boolean warnedMonster = false;
    private static boolean loaded = false;
    private static byte anchorFlags = 20;
    private static Image cachedImage;
    private static int backColor = 16777215;
    private static short[][] levelTable;
    private static int mapParam;
    private static int viewCols;
    private static int bgColor;
    private static int frameDelay2 = 1000;
    private static int dotOffsetX;
    private static int dotOffsetY;
    private static byte[] packedData;
    public static short currentRoomId = -1;
    private static String coordPrefix = "";

    public static short targetId = -1;
    private static byte currentLayer = -1;
    public static byte cursorImage = -1;
    public static byte cursorState = -1;
    public static byte heroY = -1;
    // Render mode selected from the map header.
    private static byte dirty = 0;
    private static short[][] spawnPoints = null;
    private static Actor[] objects = null;
    public static Actor[] chats = null;
    private static Hashtable cache = new Hashtable();
    private static short[][] triggers = null;
    private static int[][] buildingSlots = null;
    private static short[] actionCodes = null;
    private static short[] dynamicObjects = null;
    private static int commandCount = 0;
    private static Image backBuffer = null;
    public static boolean busy = false;
    static Hashtable resourceBytes = new Hashtable();
    private static Hashtable entryCache = new Hashtable();
    private static SpriteSheet[] spriteSheets = null;
    public static ActorTemplate[] npcTemplates = new ActorTemplate[5];
    public static Vector activeActors = new Vector();
    public static Vector nearbyNpcs;
    public static int activeIndex;

    /**
     * Rebuilds the per-frame draw lists from what lies inside the camera's tile range. Sprites
     * whose frame has the 128 flag go to dynamicObjects; everything else goes to actionCodes. Both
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
        int stopX = cols < endX ? (int)cols : endX;
        short rows = mapHeight;
        short viewY = (short)(cameraY + viewHeight);
        int endY = (short)(viewY / tileHeight) + 1;
        int stopY = rows < endY ? (int)rows : endY;

        int writeIdx = 0;
        int entityCount = 0;
        int dynIdx = 0;
        int dynCount = 0;

        // When activeIndex is negative, the player is written first with depth posY. Otherwise
        // only spawn points are collected and entityCount starts at -1 so an empty result can be
        // detected.
        if(activeIndex < 0)
        {
            actionCodes[writeIdx++] = 0;
            actionCodes[writeIdx++] = 0;
            actionCodes[writeIdx++] = player.posY;
            actionCodes[writeIdx++] = 0;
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
                actionCodes[writeIdx++] = 1;
                actionCodes[writeIdx++] = (short)i;
                actionCodes[writeIdx++] = (short)((spawnPoints[i][1] + 1) * tileHeight);
                actionCodes[writeIdx++] = 0;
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
                    actionCodes[writeIdx++] = 4;
                    actionCodes[writeIdx++] = (short)i;
                    actionCodes[writeIdx++] = (short)((buildingSlots[i][2] + 1) * tileHeight);
                    actionCodes[writeIdx++] = 0;
                }
            }

            for (int i = 0; i < objects.length; i++)
            {
                Actor object;
                (object = objects[i]).slotIndex = 0;
                int objX = object.posX;
                int objY = object.posY;
                if (objX >= startX && objX < stopX && objY >= startY && objY < stopY && object.active)
                {
                    if (object.subtype == 11)
                    {
                        dynamicObjects[dynIdx++] = 2;
                        dynamicObjects[dynIdx++] = (short)i;
                        dynamicObjects[dynIdx++] = (short)((object.posY + 1) * tileHeight);
                        dynamicObjects[dynIdx++] = 0;
                        dynCount++;
                    }
                    else
                    {
                        entityCount++;
                        actionCodes[writeIdx++] = 2;
                        actionCodes[writeIdx++] = (short)i;
                        actionCodes[writeIdx++] = (short)((object.posY + 1) * tileHeight);
                        actionCodes[writeIdx++] = 0;
                        object.slotIndex = 1;

                        // The request goes out on every rebuild that sees such an object while
                        // loaded is false. The key is built from type 11, subtype 4 and the room
                        // id.
                        if ((object.template.equals(npcTemplates[0]) || object.template.equals(npcTemplates[4])) && !loaded)
                        {
                            sendPacket((short)11, new Object[] { "SE-K700", new Short((short)-1), new Short((short)4), new Short(object.roomId), new Byte((byte)1) }, true, PacketSender.makeKey((short)11, (short)4, object.roomId));
                        }
                    }
                }
            }

            for (int i = 0; i < chats.length; i++)
            {
                Actor chat;
                byte chatX = (chat = chats[i]).tileX;
                byte chatY = chat.tileY;

                if (chatX >= startX && chatX < stopX && chatY >= startY && chatY < stopY && chat.active)
                {
                    ++entityCount;
                    actionCodes[writeIdx++] = 3;
                    actionCodes[writeIdx++] = (short)i;
                    actionCodes[writeIdx++] = (short)((chat.tileY + 1) * tileHeight);
                    actionCodes[writeIdx++] = 0;

                    if (chat.template.equals(npcTemplates[3]) && !warnedMonster)
                    {
                        sendPacket((short)11, new Object[] { "SE-K700", new Short((short)-1), new Short((short)3), new Short(chat.slotIndex), new Byte((byte)1) }, true, PacketSender.makeKey((short)11, (short)5, chat.slotIndex));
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
                    actionCodes[writeIdx++] = 5;
                    actionCodes[writeIdx++] = (short)i;
                    actionCodes[writeIdx++] = (short)((triggerY + 1) * tileHeight);
                    actionCodes[writeIdx++] = 0;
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
                    int dx = player.posX - actor.posX > 0 ? player.posX - actor.posX : actor.posX - player.posX;
                    int dy = player.posY - actor.posY > 0 ? player.posY - actor.posY : actor.posY - player.posY;

                    if ((dx + dy) < nearestDistance)
                    {
                        nearestDistance = dx + dy;
                        Actor.nearestId = actor.id;
                    }
                }

                if (actor.hidden == 0)
                {
                    byte actorX = actor.tileX;
                    byte actorY = actor.tileY;

                    if (actor.roomId == currentRoomId && actorX >= startX && actorX < stopX && actorY >= startY && actorY < stopY)
                    {
                        ++entityCount;
                        ++visibleActors;
                        // At most anchorFlags actors are listed. The one that exceeds the cap ends
                        // the loop, and no later actor is checked for nearestId.
                        if (visibleActors > anchorFlags)
                        {
                            break;
                        }

                        actionCodes[writeIdx++] = 6;
                        actionCodes[writeIdx++] = (short)i;
                        actionCodes[writeIdx++] = (short)actor.posY;
                        actionCodes[writeIdx++] = 0;
                    }
                }
            }

            for (int i = 0; i < nearbyNpcs.size(); ++i)
            {
                Actor npc;
                if ((npc = (Actor) nearbyNpcs.elementAt(i)).id != ((Player2) player).id && npc != null)
                {
                    // A tile position of -1 means not yet computed. It is derived once from the
                    // horizontal centre and the top y, then kept.
                    if (npc.tileX == -1)
                    {
                        npc.tileX = (byte) ((npc.posX + npc.getWidth() / 2) / tileWidth);
                    }

                    if (npc.tileY == -1)
                    {
                        npc.tileY = (byte) (npc.posY / tileHeight);
                    }

                    byte npcX = npc.tileX;
                    byte npcY = npc.tileY;
                    if (npc.roomId == currentRoomId && npcX >= startX && npcX < stopX && npcY >= startY && npcY < stopY)
                    {
                        ++entityCount;
                        actionCodes[writeIdx++] = 7;
                        actionCodes[writeIdx++] = (short)i;
                        actionCodes[writeIdx++] = (short)npc.posY;
                        actionCodes[writeIdx++] = 0;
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
            commandCount = 0;
        else
        {
            commandCount = writeIdx;
            sortTriples(actionCodes, commandCount);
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
                x = (short)(objects[index].posX * tileWidth);
        }
        return x;
    }

    private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow, int scrollX, int scrollY)
    {
        SpriteSheet stageSheet = null;

        // In mode 0 the grid holds only a window of the map whose origin is (dotOffsetX,
        // dotOffsetY). It is rebuilt when the camera nears an edge of that window.
        if (dirty == 0)
        {
            int newOffsetX = dotOffsetX;
            int newOffsetY = dotOffsetY;
            int camCol = cameraX / tileWidth;
            int camRow = cameraY / tileHeight;

            // The window is recentred when the camera column is less than 1 or at least 2 *
            // frameDelay2 - 1 columns past its origin. With frameDelay2 = 2 the new origin is
            // camCol - 2, clamped to 0.
            if (camCol - dotOffsetX >= (frameDelay2 << 1) - 1 || camCol - dotOffsetX < 1)
            {
                newOffsetX = camCol - frameDelay2;
            }
            if (camRow - dotOffsetY >= (frameDelay2 << 1) - 1 || camRow - dotOffsetY < 1)
            {
                newOffsetY = camRow - frameDelay2;
            }
            if (newOffsetX < 0)
            {
                newOffsetX = 0;
            }
            if (newOffsetY < 0)
            {
                newOffsetY = 0;
            }
            if (newOffsetX != dotOffsetX || newOffsetY != dotOffsetY)
            {
                int layoutX = camCol - frameDelay2;
                int layoutY = camRow - frameDelay2;

                if (layoutX < 0)
                {
                    layoutX = 0;
                }

                if (layoutY < 0)
                {
                    layoutY = 0;
                }

                layoutTiles(layoutX, layoutY);
                createTileImage();
            }
        }
        else if (dirty == 1)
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

                    if (dirty == 0)
                    {
                        // A tile byte packs two terrain slots (2 bits each) and a blend frame (low 4 bits).
                        byte cell;
                        // Example: cell 0x95 gives firstSlot 3, secondSlot 2 and blendFrame 4. A
                        // low nibble of 0 gives -1, which means the base tile only. packedData
                        // must hold at least indices 1 to 4.
                        int firstSlot = (((cell = grid[row - dotOffsetY][col - dotOffsetX]) & 255) >> 6) + 1;
                        int secondSlot = 1 + ((cell & 255) >> 4 & 3);
                        int blendFrame = (cell & 15) - 1;
                        SpriteSheet baseSheet = spriteSheets[defaultTile];

                        byte baseFrame = 0;
                        if (mapFlags != null)
                        {
                            baseFrame = mapFlags[row - dotOffsetY][col - dotOffsetX];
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
                            byte firstIndex = packedData[firstSlot];
                            byte secondIndex = packedData[secondSlot];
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

                    else if (dirty == 1)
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
        if (lastX < 0 || lastY < 0)
        {
            lastX = (short)(tileWidth * mapCols - viewWidth & '\uffff');
            lastY = (short)(tileHeight * mapHeight - viewHeight & '\uffff');
        }

        if (cameraX > lastX)
        {
            cameraX = lastX;
        }
        if (cameraY > lastY)
        {
            cameraY = lastY;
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
            entryCache.clear();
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
                targetId = stream.readShort();
                stream.readUTF();
                stream.readByte();
                cursorImage = currentLayer = stream.readByte();
                // The room id packs the target id above the low 4 bits of the layer: target 3 and
                // layer 2 give 50.
                currentRoomId = (short)(targetId << 4 | currentLayer & 15);
                cursorState = stream.readByte();
                heroY = stream.readByte();
                stream.readShort();
                short entryCount;
                String[] names = new String[entryCount = stream.readShort()];

                for (int i = 0; i < entryCount; ++i)
                {
                    names[i] = stream.readUTF();
                }

                resourceBytes.clear();
                entryCache.clear();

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
                        PageSpec page = PageSpec.parse(new ByteArrayInputStream(data));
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
        entryCache.clear();
        grid = null;
        mapFlags = null;
        cachedImage = null;
        levelTable = null;
        spawnPoints = null;
        objects = null;
        chats = null;
        cache.clear();
        triggers = null;
        buildingSlots = null;
        actionCodes = null;
        commandCount = 0;
    }

    /**
     * Loads map_<id>.m and resets the camera, draw list and pending events. Sections not used here
     * are skipped by their fixed record sizes.
     */
    private static void loadMap(int mapId) throws IOException
    {
        DataInputStream stream;
        readStageData(stream = new DataInputStream(openResourceStream("map_" + mapId + ".m")));
        // Records of 3 bytes each.
        stream.skip((long)(stream.readShort() * 3));

        short actorCount = stream.readShort();
        for (int i = 0; i < actorCount; ++i)
        {
            Actor actor;
            (actor = new Actor((byte)0)).readFrom(stream);
            actor.setTemplate(getTileSet((short)3));
        }
        short entryCount = stream.readShort();
        for (int i = 0; i < entryCount; ++i)
        {
            stream.skip(6L);
            stream.readUTF();
            stream.skip(6L);
        }

        // Records of 11 bytes each.
        stream.skip((long)(stream.readShort() * 11));

        int labelCount;
        if ((labelCount = stream.readByte() & 255) > 0)
        {
            for (int i = 0; i < labelCount; ++i)
            {
                stream.skip(6L);
                stream.readUTF();
            }
        }

        if (dirty == 0)
        {
            try
            {
                byte slotCount;
                // If the slot table cannot be read, a table mapping 0 to 10 onto themselves is
                // used instead.
                packedData = new byte[slotCount = stream.readByte()];
                stream.read(packedData);
            }
            catch (Exception e)
            {
                packedData = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
            }

            layoutTiles(0, 0);
        }

        createTileImage();
        busy = false;
        backBuffer = null;
        actionCodes = null;
        commandCount = 0;
        pendingEvents.removeAllElements();
        // The camera limits must be set before clampCamera, which reads them.
        lastX = (short)(tileWidth * mapCols - viewWidth & '\uffff');
        lastY = (short)(tileHeight * mapHeight - viewHeight & '\uffff');

        clampCamera();
        resetTimers();

        frameAccumulator = 10001;
        player.targetId = 5000;
        Display2.needsRefresh = true;
        // Four shorts per possible entry, plus room for the player, 46 actors and 6 more.
        // commandCount holds this capacity until the next draw-list build.
        actionCodes = new short[commandCount = 4 * (2 + spawnPoints.length + objects.length + chats.length + buildingSlots.length + triggers.length + 46 + 6)];
    }

    private static void readStageData(DataInputStream stream) throws IOException
    {
        dirty = stream.readByte();
        stream.readInt();
        if (dirty == 0)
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
            // viewCols and bgColor are the window's column and row counts: the visible tiles plus
            // frameDelay2 on each side, capped at the map size. A 176-pixel view with 16-pixel
            // tiles and frameDelay2 = 2 gives 11 + 4 = 15.
            viewCols = viewWidth / tileWidth + (frameDelay2 << 1);
            bgColor = viewHeight / tileHeight + (frameDelay2 << 1);
            if (viewCols > mapCols)
            {
                viewCols = mapCols;
            }
            if (bgColor > mapHeight)
            {
                bgColor = mapHeight;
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
            mapParam = param;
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
        else if (dirty == 1)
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
