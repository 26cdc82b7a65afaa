package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A world entity: kind 0 is a monster from the map (pixel position, patrols its waypoints), kind 1
 * another player or a team record (pixel position, walks to moveTo targets), kind 2 a map object
 * or NPC (x/y are tile coordinates). The map loader overwrites kind with the object's own type,
 * so the constructor kind is kept in group.
 */
public final class Actor {
    /** Id of the kind-1 actor nearest the player, or -1 (rebuilt with the draw list). */
    public static int nearestId = -1;

    public int id;
    public int ownerId;
    public String name;
    public String subtitle;
    public String customPrompt;
    public byte kind;
    private byte group;
    public byte flags;
    public boolean solid;
    public boolean hidden;
    public short spriteId;
    public short count;
    public ActorTemplate tileSet;
    public byte questMark = -1;
    public int index;
    public byte[][] frames;
    public int animFrame;
    public int animTick;

    public int x;
    public int y;
    public short width;
    public byte tileX = -1;
    public byte tileY = -1;
    public short roomId;
    public byte layer;
    public int targetX = -1;
    public int targetY = -1;
    /** Queued points (Integer x << 16 | y) still to walk to after the current target. */
    public Vector pathCache;
    /** Patrol points of a monster (Integer x << 16 | y, pixels); the first is its spawn point. */
    public Vector waypoints;
    private int waypointIndex;
    public byte facing;
    public boolean moving;
    public int moveTimer;

    public byte state;
    public byte stage;
    public boolean active = true;
    public boolean visible = true;
    public boolean fixed;
    public boolean permanent;
    public int respawnSeconds;
    public boolean hasExtra;
    private byte[] extra;
    public boolean carried;
    public int cooldown;
    public boolean hostile;
    public boolean done;
    public boolean selected;
    public boolean storage;
    public byte mode;

    public Vector links;

    public Actor(byte kind) {
        this.kind = kind;
        group = kind;
        if (kind != 2) {
            frames = Player.idleFrames;
        }
    }

    /**
     * Map record of a monster: int id, short count, UTF name, byte bits, short respawn seconds,
     * u8 n, n x (short x, short y) waypoints.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        id = in.readInt();
        count = in.readShort();
        name = in.readUTF();
        byte bits = in.readByte();
        fixed = (bits & 1) != 0;
        storage = (bits & 2) != 0;
        permanent = (bits & 4) != 0;
        respawnSeconds = in.readShort();
        int n = in.readUnsignedByte();
        if (n > 0) {
            waypoints = new Vector();
            for (int i = 0; i < n; i++) {
                waypoints.addElement(new Integer(in.readShort() << 16 | in.readShort() & 0xFFFF));
            }
            int first = ((Integer) waypoints.elementAt(0)).intValue();
            x = first >> 16;
            y = first & 0xFFFF;
            locate();
        }
    }

    /** Command 12 payload; the appearance blob is kept for copyFrom. */
    public final void read(Packet packet) throws IOException {
        id = packet.readInt();
        ownerId = id;
        roomId = packet.readShort();
        x = packet.readInt();
        y = packet.readInt();
        layer = packet.readByte();
        facing = packet.readByte();
        hasExtra = packet.readBool();
        extra = hasExtra ? packet.readBytes() : null;
        // the male look until an appearance blob names the real one
        tileSet = MainCanvas.playerTemplates[0];
        locate();
    }

    /**
     * With full, identity, look and position are copied (stage and moving are not). The source's
     * appearance blob, if it has one, is parsed into this actor either way.
     */
    public final void copyFrom(Actor src, boolean full) throws IOException {
        if (full) {
            id = src.id;
            ownerId = src.ownerId;
            kind = src.kind;
            group = src.group;
            name = src.name;
            tileSet = src.tileSet;
            frames = src.frames;
            hidden = src.hidden;
            hostile = src.hostile;
            active = src.active;
            visible = src.visible;
            roomId = src.roomId;
            x = src.x;
            y = src.y;
            layer = src.layer;
            facing = src.facing;
            targetX = src.targetX;
            targetY = src.targetY;
            tileX = src.tileX;
            tileY = src.tileY;
        }
        if (src.hasExtra) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(src.extra));
            name = in.readUTF();
            tileSet = MainCanvas.playerTemplates[in.readByte()];
            byte bits = in.readByte();
            hostile = (bits & 1) != 0;
            hidden = (bits & 0x80) != 0;
        }
    }

    public final void setTileSet(ActorTemplate tileSet) {
        this.tileSet = tileSet;
    }

    public final void setFrames(byte[][] frames) {
        this.frames = frames;
        animFrame = 0;
    }

    public final void setHeading(byte facing) {
        if (this.facing != facing) {
            this.facing = facing;
            animFrame = 0;
        }
    }

    /** Queues a walk to (x, y), the left edge and feet line in pixels. */
    public final void moveTo(short x, short y) {
        if (pathCache == null) {
            pathCache = new Vector();
        }
        pathCache.addElement(new Integer(x << 16 | y & 0xFFFF));
        moving = true;
    }

    /**
     * Steps the centre at most 5 pixels toward (px, py), as Player.moveToward does, turns to the
     * step's direction and returns true once it stands on the point.
     */
    public final boolean moveToward(int px, int py) {
        int dx = px - (x + getWidth() / 2);
        int dy = py - y;
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int stepX = 0;
        int stepY = 0;
        if (ax >= ay && ax != 0) {
            stepX = Math.min(5, ax);
            stepY = Math.min(ay, ay * (10000 * 5 / ax) / 10000);
        } else if (ay != 0) {
            stepY = Math.min(5, ay);
            stepX = Math.min(ax, ax * (10000 * 5 / ay) / 10000);
        }
        if (stepX == 0 && stepY == 0) {
            return true;
        }
        x += dx < 0 ? -stepX : stepX;
        y += dy < 0 ? -stepY : stepY;
        if (ax > ay) {
            setHeading((byte) (dx > 0 ? 3 : 2));
        } else {
            setHeading((byte) (dy > 0 ? 1 : 0));
        }
        locate();
        return false;
    }

    private void locate() {
        if (MainCanvas.tileWidth != 0) {
            tileX = (byte) (x / MainCanvas.tileWidth);
            tileY = (byte) (y / MainCanvas.tileHeight);
        }
    }

    /** Per frame: respawn, walk queued points or patrol, advance the animation, mark quests. */
    public final void update() {
        if (done) {
            done = false;
            active = true;
        }
        if (targetX == -1) {
            int point = -1;
            if (pathCache != null && pathCache.size() > 0) {
                point = ((Integer) pathCache.elementAt(0)).intValue();
                pathCache.removeElementAt(0);
            } else if (!fixed && active && waypoints != null && waypoints.size() > 1) {
                waypointIndex = (waypointIndex + 1) % waypoints.size();
                point = ((Integer) waypoints.elementAt(waypointIndex)).intValue();
            }
            if (point != -1) {
                targetX = point >> 16;
                targetY = point & 0xFFFF;
            }
        }
        if (targetX != -1) {
            moving = true;
            if (frames != null && frames != Player.walkFrames) {
                setFrames(Player.walkFrames);
            }
            if (moveToward(targetX + getWidth() / 2, targetY)) {
                targetX = -1;
                targetY = -1;
            }
        } else if (moving) {
            moving = false;
            pathCache = null;
            setFrames(Player.idleFrames);
        }
        // A monster the player walks into starts a battle once the player's encounter countdown
        // (targetId) has run out.
        if (kind == 0 && active && visible && MainCanvas.currentScreen == null && MainCanvas.player.targetId == -1) {
            int[] a = getBounds();
            int[] b = MainCanvas.player.getBox();
            if (a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3]) {
                MainCanvas.player.targetId = 5000;
                MainCanvas.sendUseItem(index);
            }
        }
        animTick++;
        animFrame++;
        questMark = -1;
        for (int i = 0; links != null && i < links.size(); i++) {
            byte type = ((Record) links.elementAt(i)).type;
            if (type > questMark) {
                questMark = type;
            }
        }
    }

    /** Stops any walk and stands idle (monsters, when a battle starts). */
    public final void reset() {
        moving = false;
        pathCache = null;
        targetX = -1;
        targetY = -1;
        if (frames != null) {
            setFrames(Player.idleFrames);
        }
    }

    private int frame() {
        if (frames != null) {
            byte[] seq = frames[facing];
            return seq[animFrame % seq.length];
        }
        int last = tileSet.getFrameCount() - 1;
        return animFrame < 0 ? 0 : Math.min(animFrame, last);
    }

    public final int getWidth() {
        return tileSet.getFrameWidth(frame());
    }

    public final int getHeight() {
        return tileSet.getFrameHeight(frame());
    }

    /** World pixel position of the bottom-left corner. */
    private int baseX() {
        return group == 2 ? x * MainCanvas.tileWidth : x;
    }

    private int baseY() {
        return group == 2 ? (y + 1) * MainCanvas.tileHeight : y;
    }

    /** The frame's box {x, y, w, h} in world pixels (a new array each call). */
    public final int[] getBounds() {
        int f = frame();
        int[] box = tileSet.getFrameBox(f);
        return new int[]{baseX() + box[0], baseY() - tileSet.getFrameHeight(f) + box[1], box[2], box[3]};
    }

    /** Draws at the world position less the camera, bottom-left anchored, with quest mark or name. */
    public final void draw(Graphics g) {
        if (!visible || hidden || tileSet == null) {
            return;
        }
        int f = frame();
        int dx = baseX() - MainCanvas.cameraX;
        int dy = baseY() - MainCanvas.cameraY;
        int w = tileSet.getFrameWidth(f);
        int top = dy - tileSet.getFrameHeight(f);
        tileSet.drawPart(g, f, dx, dy, 36);
        if (questMark > 0 && MainCanvas.pendingSprite != null) {
            // quest mark over the head: frame 0 in progress, 1 new, 2 completable
            MainCanvas.pendingSprite.drawFrame(g, questMark - 1, dx + w / 2, top, 33);
        } else if (group == 1 && name != null) {
            g.setFont(Display2.font);
            MainCanvas.drawText(g, name, dx - (Display2.font.stringWidth(name) - w) / 2, top, 36, 0xffffff);
        }
    }

    public final Record findLink(short linkId) {
        for (int i = 0; links != null && i < links.size(); i++) {
            Record r = (Record) links.elementAt(i);
            if (r.recordId == linkId) {
                return r;
            }
        }
        return null;
    }

    /** Adds a quest link, or updates the type and title of the one with this id. */
    public final Record addLink(short linkId, byte type, String title) {
        Record r = findLink(linkId);
        if (r == null) {
            if (links == null) {
                links = new Vector();
            }
            links.addElement(r = new Record(id, linkId, type, title));
        } else {
            r.type = type;
            r.title = title;
        }
        return r;
    }

    public final Record[] getQuests() {
        Record[] quests = new Record[links == null ? 0 : links.size()];
        if (links != null) {
            links.copyInto(quests);
        }
        return quests;
    }
}
