package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * This GameCanvas draws the tile map, entities, minimap, HUD and the current screen. It keeps all
 * game state in static fields, so every instance shares them.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    private static long lastTickTime = 0L;
    private long frameTime;
    private static boolean started = false;
    public static MainCanvas instance;
    public static Display display;
    public static Display2 currentScreen;
    public static Display2 nextScreen;
    public static long frameStart;
    public static long tick;
    public static Session session;
    public static Player2 player;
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
    public static Vector buttons = new Vector();
    public static Vector pendingUpdates = new Vector();
    public static Vector pendingRemovals = new Vector();
    private static int loadStage;
    public static boolean ready;
    public static int stepCount = 0;
    public static boolean inBattleMenu = false;
    private static byte[][] mapFlags;
    public static boolean paused = false;
    /**
     * Only the last element is read during paint.
     */
    public static short[] screenCodes = new short[10];
    private static byte anchorFlags = 20;
    private static Image cachedImage;
    private static int hudX = 32;
    private static int hudY = 32;
    private static int[] blinkColors = {0, 16777215};
    private static int backColor = 16777215;
    private static int blinkIndex = 0;
    private static int blinkPeriod = 4;
    private static int blinkCounter2 = 0;
    private static int dotOffsetX;
    private static int dotOffsetY;
    private static byte[] mapBytes;
    private static String coordPrefix = "";
    public static short targetId = -1;
    public static byte selectedSlot = -1;
    private static byte dirty = 0;
    /**
     * Row layout as used in paint: tile x, tile y, then the frame index.
     */
    private static short[][] spawnPoints = null;
    private static Actor[] objects = null;
    public static Actor[] chats = null;
    private static Hashtable resourceCache = new Hashtable();
    private static short[][] triggers = null;
    private static String[] markerLabels = null;
    public static final String[] menuLabels = {
        "发起聊天", "", "", "", "", "", "", "地图开关",
        "", "改变称号", "回复密聊", ""
    };
    private static int[][] buildingSlots = null;
    private static short[] actionCodes = null;
    private static short[] dynamicObjects = null;
    private static int commandCount = 0;
    private static boolean canBuildImage = true;
    private static Image backBuffer = null;
    /**
     * True once the back buffer has been fully drawn; until then the next frame redraws the whole
     * buffer.
     */
    public static boolean busy = false;
    /**
     * This is the world-pixel position of the back buffer's top-left corner. It moves in whole
     * tiles, toward the camera.
     */
    private static int cacheScrollX;
    private static int cacheScrollY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int bufferCols;
    private static int bufferRows;
    public static SpriteSheet uiSprites;
    public static ActorTemplate iconSprites;
    public static Image[] iconImages = new Image[2];
    public static int[] barValues = new int[2];
    public static Vector extraActors = new Vector();
    public static boolean exitRequested = false;
    private static ActorTemplate mainTileSet;
    private static SpriteSheet bubbleSprites = null;
    /**
     * Each key index owns two adjacent bits, at 2·index and 2·index+1.
     */
    static long keysPressed;
    static long keysDown;
    public static boolean inputLocked;
    private static Clock clock;
    public static boolean hasPending;
    public static boolean ended;
    public static byte difficulty;
    public static Vector nearbyNpcs;
    public static short pendingRequestState;
    public static int activeIndex;
    private static boolean flagReady;

    protected final void keyReleased(int keyCode) {
        try {
            // each key owns two bits; releasing clears the "held" bit
            int action;
            if ((action = mapKeyToAction(keyCode)) >= 0) {
                // A code that maps to both an action and a slot has both pairs cleared. Indexes of
                // 32 or more would wrap the shift distance, as in consumeKey.
                keysPressed &= ~(2L << (action << 1));
            }
            int slot;
            if ((slot = mapKeyToSlot(keyCode)) >= 0) {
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
                            DrawUtil.drawDialog(graphics, -1, -1, wrapText("请稍候...", 160, Display2.font), null, null, 0);
                            // Breaking out of the block skips the screen drawing as well. With no
                            // player, only the wait dialog and the error overlays appear.
                            break paintBody;
                        }
                        if (canBuildImage) {
                            if (!busy && backBuffer != null) {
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
                                busy = true;
                            } else if (busy && backBuffer != null) {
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
                                // Without a back buffer, busy is reset so the next frame that has
                                // one starts with a full redraw.
                                busy = false;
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
                        // The first commandCount entries of actionCodes are followed by all of
                        // dynamicObjects and walked in order, so later entries paint over earlier
                        // ones.
                        if (actionCodes != null || dynamicObjects != null && dynamicObjects.length != 0) {
                            // entries come in groups of four: kind, index, ...
                            final short[] drawOrder = new short[commandCount + dynamicObjects.length];
                            System.arraycopy(actionCodes, 0, drawOrder, 0, commandCount);
                            System.arraycopy(dynamicObjects, 0, drawOrder, commandCount, dynamicObjects.length);
                            final SpriteSheet npcSprites = loadSpriteCached("npc.p");
                            for (int i = 0; i < drawOrder.length; i += 4) {
                                short kind = drawOrder[i];
                                short index = drawOrder[i + 1];
                                switch (kind) {
                                    case 0:
                                        if (getChatScreen() == null) {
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
                                        if (getChatScreen() == null) {
                                            objects[index].draw(graphics);
                                        }
                                        break;
                                    case 3:
                                        if (getChatScreen() == null) {
                                            chats[index].draw(graphics);
                                        }
                                        break;
                                    case 4:
                                        if (getChatScreen() == null) {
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
                                        if (getChatScreen() == null) {
                                            // The bubble is centred over the trigger tile; its
                                            // frame cycles through 0..3, advancing every two
                                            // ticks.
                                            final int markerX = triggers[index][0] * tileWidth - cameraX - (bubbleSprites.getWidth(0) - tileWidth) / 2;
                                            final int markerY = triggers[index][1] * tileHeight - cameraY - (bubbleSprites.getHeight(0) - tileHeight) / 2;
                                            bubbleSprites.drawFrame(graphics, (int) (tick / 2L % 4L), markerX, markerY, 20);
                                            if (triggers[index][7] == 1) {
                                                int textColor = 7399792;
                                                // Bits above the low four of field 2 are compared
                                                // with targetId to pick the label colour.
                                                if (triggers[index][2] >> 4 != targetId) {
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
                                        if (getChatScreen() == null && index < extraActors.size()) {
                                            ((Actor) extraActors.elementAt(index)).draw(graphics);
                                        }
                                        break;
                                    case 7: {
                                        final Actor npc;
                                        if (getChatScreen() == null && index < nearbyNpcs.size()
                                                && (npc = (Actor) nearbyNpcs.elementAt(index)) != null) {
                                            npc.draw(graphics);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            if (getChatScreen() == null) {
                                // The player is drawn once more after every entry, so it always
                                // ends up on top of the objects.
                                player.drawAt(graphics, cameraX, cameraY, true);
                            }
                        }

                        if (!paused && activeIndex < 0 && currentScreen == null) {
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
                            if (tileX + 32 > cachedImage.getWidth()) {
                                offsetX = cachedImage.getWidth() - 64;
                            }
                            if (tileY + 32 > cachedImage.getHeight()) {
                                offsetY = cachedImage.getHeight() - 64;
                            }
                            if (offsetX < 0) {
                                offsetX = 0;
                            }
                            if (offsetY < 0) {
                                offsetY = 0;
                            }
                            final int mapWidth = cachedImage.getWidth() > 64 ? 64 : cachedImage.getWidth();
                            final int mapHeightPx = cachedImage.getHeight() > 64 ? 64 : cachedImage.getHeight();
                            graphics.drawRect(hudX - 1, hudY - 1, mapWidth + 1, mapHeightPx + 1);
                            graphics.setClip(hudX, hudY, mapWidth, mapHeightPx);
                            graphics.drawImage(cachedImage, hudX - offsetX, hudY - offsetY, 20);
                            // Because of short-circuit evaluation, blinkIndex advances only on
                            // every blinkPeriod-th frame. With period 4, the colour changes every
                            // four frames and wraps back to index 0.
                            if (++blinkCounter2 % blinkPeriod == 0 && ++blinkIndex >= blinkColors.length) {
                                blinkIndex = 0;
                            }
                            graphics.setColor(blinkColors[blinkIndex]);
                            // Values of dirty other than 0 and 1 draw no dot at all.
                            if (dirty == 0) {
                                graphics.fillRect(playerDotX - dotOffsetX - offsetX, playerDotY - dotOffsetY - offsetY, 3, 3);
                            } else if (dirty == 1) {
                                graphics.fillRect(playerDotX - offsetX - 1, playerDotY - offsetY - 2, 3, 3);
                            }
                            for (int i = 0; i < objects.length; i++) {
                                final Actor actor;
                                if ((actor = objects[i]).active && actor.typeId != 11) {
                                    int dotX = actor.posX + hudX;
                                    int dotY = actor.posY + hudY;
                                    // An unlisted faction keeps whatever colour was set last,
                                    // either the blink colour or the previous actor's colour.
                                    switch (actor.faction) {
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
                                        dotX = (actor.posX << 1) + hudX;
                                    }
                                    final int mapX = dotX - offsetX;
                                    final int mapY = dotY - offsetY;
                                    if (dirty == 0) {
                                        graphics.fillRect(mapX - dotOffsetX, mapY - dotOffsetY, 3, 3);
                                    } else if (dirty == 1) {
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
                                if (dirty == 0) {
                                    graphics.fillRect(mapX - dotOffsetX, mapY - dotOffsetY, 3, 3);
                                } else if (dirty == 1) {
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
                                // renderBars returns the array to keep, which replaces the field.
                                barValues = BarRenderer.renderBars(player, barValues, iconImages);
                                graphics.drawImage(iconImages[0], 33, 5, 20);
                                graphics.drawImage(iconImages[1], 28, 20, 20);
                                BarRenderer.drawBar(graphics, iconSprites.getFrameWidth(0), 5, 50, 3, player.getStat(23), player.getStat(13), 16729156, 16364724, 13833239);
                                BarRenderer.drawBar(graphics, iconSprites.getFrameWidth(0), 12, 50, 3, player.getStat(24), player.getStat(14), 4885503, 12178172, 7022580);
                            }
                            // high byte: screen group, low byte: screen id
                            final short screenCode = screenCodes[screenCodes.length - 1];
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
                            Display2.fillBox(graphics, 0xa0000000 | colors[1], 0, 38, boxWidth, Display2.lineHeight);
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
                                screen.drawInventory(graphics);
                                break;
                            case 5: {
                                final Vector lines = wrapRichText(screen.text, viewWidth - 20, Display2.font);
                                final Object[] items = new Object[lines.size()];
                                lines.copyInto(items);
                                DrawUtil.drawDialog(graphics, -1, -1, items, null, null, 0);
                                break;
                            }
                            case 6:
                                screen.drawMap(graphics);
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
                                        screen.drawScroll(graphics, fullOffset);
                                    } else {
                                        screen.drawScroll(graphics, screen.scrollOffset);
                                        screen.scrollOffset += 40;
                                    }
                                } else if (screen.scrollOffset <= 0) {
                                    screen.drawScroll(graphics, 0);
                                } else {
                                    screen.drawScroll(graphics, screen.scrollOffset);
                                    screen.scrollOffset -= 40;
                                }
                                break;
                            }
                            case 9: {
                                final Player2 owner = player;
                                DrawUtil.drawBackdrop(graphics);
                                graphics.setColor(145344);
                                graphics.drawString("余:" + owner.luck, (viewWidth << 1) / 3 + 8, Display2.fontHeight * 3 + uiSprites.getHeight(11), 36);
                                Display2.drawHint(graphics, 5, viewHeight / 3 + 2 + 13);
                                DrawUtil.drawSeparator(graphics, viewWidth / 2 - 10, viewHeight / 3 + 2 + 13);
                                DrawUtil.drawFooter(graphics);
                                break;
                            }
                            case 10:
                                screen.drawEquipment(graphics);
                                break;
                            case 14:
                                screen.drawQuests(graphics);
                                break;
                            case 15:
                                screen.drawSkills(graphics);
                                break;
                            case 18:
                                screen.getPanel().paint(graphics);
                                break;
                            case 19:
                                screen.drawBattle(graphics);
                                break;
                            case 20:
                                screen.drawChat(graphics);
                                break;
                            case 21:
                                screen.drawShop(graphics);
                                break;
                            case 22:
                                screen.drawTrade(graphics);
                                break;
                            case 23:
                                screen.drawParty(graphics);
                                break;
                            case 24:
                                drawMenu(graphics, screen.menuOptions, -1, -1, screen.closable, 0, (byte) 1, 1, screen.menu.titleText, false);
                                break;
                            case 25:
                                screen.drawShop(graphics);
                                break;
                            case 26:
                                screen.drawMain(graphics);
                                break;
                            case 27:
                                screen.drawHelp(graphics);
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
                                        DrawUtil.drawDialog(graphics, -1, -1, items, null, null, 4);
                                        if (screen.overlayPending) {
                                            screen.drawConfirm(graphics, (byte) 2, true);
                                        }
                                    }
                                } else if (screen.overlayType == 3) {
                                    Display2.dialog.draw(graphics, 0, 0, false, true);
                                    // Once the shared dialog has been shown, its phase is raised
                                    // to 2 unless its state is 99. The phase is never lowered
                                    // here.
                                    if (Display2.dialog.state != 99 && Display2.dialog.shown && Display2.dialog.phase < 2) {
                                        Display2.dialog.phase = 2;
                                    }
                                }
                            } else {
                                final Vector lines = wrapRichText(screen.text, viewWidth - 20, Display2.font);
                                final Object[] items = new Object[lines.size()];
                                lines.copyInto(items);
                                DrawUtil.drawDialog(graphics, -1, -1, items, null, null, 4);
                            }
                        }
                    } else {
                        if (hasPending && activeIndex < 0) {
                            final int buttonWidth = (Display2.charWidth << 2) + 10;
                            final int buttonHeight = Display2.fontHeight + 10;
                            final int buttonX = viewWidth - buttonWidth;
                            final int buttonY = viewHeight - buttonHeight;
                            int lineY = 40;
                            for (int i = 0; i < nearbyNpcs.size(); i++) {
                                final Actor member;
                                // Entries owned by the player are left out. The remaining labels
                                // stack downward from y 40, one line each.
                                if ((member = (Actor) nearbyNpcs.elementAt(i)).ownerId != ((Entity) player).id) {
                                    int color;
                                    if (member.stage == 2) {
                                        color = 16742263;
                                    } else if (member.hostile) {
                                        color = 7322617;
                                    } else {
                                        color = 7399792;
                                    }
                                    drawText(graphics, member.label, 4, lineY, 20, color);
                                    lineY += Display2.lineHeight;
                                }
                            }
                            // Only difficulty 0 or 1 gets a button; other values draw none.
                            if (!ended) {
                                if (difficulty == 1) {
                                    Display2.drawButton(graphics, buttonX, buttonY, buttonWidth, buttonHeight, "独立行动", true);
                                } else if (difficulty == 0) {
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
                DrawUtil.drawDialog(graphics, -1, -1, new String[]{"请稍候..."}, null, null, 4);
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
}
