// A stand-in for the game server (the real one is not rebuilt): a small world answering the client over HTTP on 127.0.0.1.
// Start: java stubs/GameServer.java [port]   (default 8765, URL http://127.0.0.1:8765/g)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class GameServer {

    // ---------------------------------------------------------------- packets (Packet's format)

    /** Builds one server packet: u16 command, u32 total length, u8 field count, tagged fields. */
    static final class W {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buf);
        int fields;

        W tag(int t) throws IOException { out.writeByte(t); fields++; return this; }
        W bool(boolean v) throws IOException { tag(1).out.writeByte(v ? 1 : 0); return this; }
        W b(int v) throws IOException { tag(2).out.writeByte(v); return this; }
        W i(int v) throws IOException { tag(4).out.writeInt(v); return this; }
        W s(int v) throws IOException { tag(6).out.writeShort(v); return this; }
        W str(String v) throws IOException { tag(7).out.writeUTF(v); return this; }
        W bytes(byte[] v) throws IOException { tag(18).out.writeShort(v.length); out.write(v); return this; }
        W shorts(int... v) throws IOException { tag(22).out.writeShort(v.length); for (int x : v) out.writeShort(x); return this; }
        W strs(String... v) throws IOException { tag(23).out.writeShort(v.length); for (String x : v) out.writeUTF(x); return this; }

        byte[] packet(int cmd) throws IOException {
            byte[] body = buf.toByteArray();
            return blob(d -> { d.writeShort(cmd); d.writeInt(7 + body.length); d.writeByte(fields); d.write(body); });
        }
    }

    interface Body { void write(DataOutputStream d) throws IOException; }

    static byte[] blob(Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    /** One client request: its request id, command and decoded fields. */
    static final class Req {
        int id, cmd;
        List<Object> f = new ArrayList<>();

        int i(int k) { return ((Number) f.get(k)).intValue(); }
        String str(int k) { return (String) f.get(k); }
    }

    /** Decodes the fields of one client packet by their tags. */
    static Req parse(int id, byte[] p) throws IOException {
        Req r = new Req();
        r.id = id;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(p));
        r.cmd = in.readShort();
        in.skipBytes(5);
        while (in.available() > 0) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1: r.f.add(in.readByte() != 0); break;
                case 2: r.f.add(in.readByte()); break;
                case 3: r.f.add(in.readChar()); break;
                case 4: r.f.add(in.readInt()); break;
                case 5: r.f.add(in.readLong()); break;
                case 6: r.f.add(in.readShort()); break;
                case 7: r.f.add(in.readUTF()); break;
                case 18: { byte[] v = new byte[in.readUnsignedShort()]; in.readFully(v); r.f.add(v); break; }
                case 20: { int[] v = new int[in.readUnsignedShort()]; for (int k = 0; k < v.length; k++) v[k] = in.readInt(); r.f.add(v); break; }
                case 22: { short[] v = new short[in.readUnsignedShort()]; for (int k = 0; k < v.length; k++) v[k] = in.readShort(); r.f.add(v); break; }
                case 23: { String[] v = new String[in.readUnsignedShort()]; for (int k = 0; k < v.length; k++) v[k] = in.readUTF(); r.f.add(v); break; }
                default: throw new IOException("field tag " + tag + " in command " + r.cmd);
            }
        }
        return r;
    }

    // ---------------------------------------------------------------- world data

    static final int SCENE = 1;                  // scene id: room word = SCENE << 4 | map index
    static final String SCENE_NAME = "青石镇";
    static final int BATTLE_MAP = 15;            // map_15.m: the battle backdrop
    static final int[] ROCKS = {16, 1, 1, 3};    // the first room's blocked tiles (sheet 2): columns 16-17, rows 1-4

    /**
     * A map object. kind is the object-kind byte of the map record (2 = master: the dialog offers
     * "XX技能学习"); service: 0 talk (page 30001), 1 wares (23: service list), 2 skills (23: skill tree).
     */
    record Npc(int id, String name, int tx, int ty, int kind, int service) {}

    /** A monster (Actor.readFrom record): id bits 13-15 are 1; flags bit1 = server battle. */
    record Monster(int id, int group, String name, int flags, int respawn, int[] path, int level, int attack, int drop) {
        int stat() { return 5 + 2 * level; }
        /** Its hp as the client works it out for an enemy of this level and stamina (BattleUnit.calcMaxHp). */
        int hp() { return (20 + 5 * level) * level / 9 + 7 * stat() - 10; }
    }

    /** A resource node: id bits 13-15 are 2; gives item `code` (an ItemStats key). */
    record Node(int id, int tx, int ty, int reqLevel, int type, int code) {}

    /** A door: walking onto tile (tx, ty) leads to room `to`, tile (dx, dy). */
    record Door(int tx, int ty, int to, int dx, int dy, String label) {}

    record Room(int word, String name, int tile, int cols, int rows, List<Npc> npcs, List<Monster> monsters,
                List<Node> nodes, List<Door> doors) {}

    /** Bag items (ItemStats, item format 0): code, name, price, level, hp restore, mp restore, description. */
    record Stuff(int code, String name, int price, int level, int hp, int mp, String info) {}

    /** Equipment (item format 3). */
    record Gear(int id, String name, int level, int slot, int price, int attack, int defence, String info) {}

    /** Skills: battle skills (id > 1000, slot-data block) and learnable skills (ids 0..127). */
    record Skill(int id, String name, int target, int sub, int damageClass, int mp, int price, String text) {}

    static final Map<Integer, Room> ROOMS = new LinkedHashMap<>();
    static final Map<Integer, Stuff> STUFF = new LinkedHashMap<>();
    static final Map<Integer, Gear> GEAR = new LinkedHashMap<>();
    static final List<Skill> BATTLE_SKILLS = new ArrayList<>();
    static final List<Skill> LEARNABLE = new ArrayList<>();
    static final int QUEST = 101;                  // the one task: page 101
    static final String QUEST_TITLE = "消灭野狼";
    static final int QUEST_NPC = 5;
    static final int QUEST_VAR = QUEST;            // script variable of the task, its id: 0 none, 2 taken, 1 done (MainCanvas.resolveQuests; 135 clears it)
    static final int WOLF = 0x2001;

    static {
        ROOMS.put(SCENE << 4, new Room(SCENE << 4, "镇口", 0, 20, 24,
                List.of(new Npc(5, "村长&青石镇", 6, 6, 0, 0),
                        new Npc(6, "王掌柜&杂货铺", 12, 6, 0, 1),
                        new Npc(7, "李师傅&武馆", 3, 12, 2, 2)),
                List.of(new Monster(WOLF, 1, "野狼", 2, 30, new int[]{224, 240, 272, 240, 272, 288, 224, 288}, 2, 6, 20)),
                List.of(new Node(0x4001, 15, 12, 0, 0, 3)),
                List.of(new Door(10, 23, SCENE << 4 | 1, 10, 3, "后山"))));
        ROOMS.put(SCENE << 4 | 1, new Room(SCENE << 4 | 1, "后山", 1, 20, 24,
                List.of(new Npc(8, "樵夫&后山", 14, 8, 0, 0)),
                List.of(new Monster(0x2002, 1, "野猪", 0, 30, new int[]{96, 160, 160, 160}, 1, 8, 0),
                        new Monster(0x2003, 1, "黑熊", 2, 30, new int[]{240, 288, 288, 288}, 5, 40, 0)),   // beats a new player
                List.of(new Node(0x4002, 5, 16, 0, 3, 3)),
                List.of(new Door(10, 0, SCENE << 4, 10, 20, "镇口"))));
        ROOMS.put(SCENE << 4 | BATTLE_MAP, new Room(SCENE << 4 | BATTLE_MAP, "战场", 1, 15, 20,
                List.of(), List.of(), List.of(), List.of()));

        STUFF.put(1, new Stuff(1, "金创药", 20, 1, 50, 0, "恢复50点生命"));
        STUFF.put(2, new Stuff(2, "回气丹", 30, 1, 0, 30, "恢复30点内力"));
        STUFF.put(3, new Stuff(3, "草药", 5, 1, 20, 0, "山间采来的草药，恢复20点生命"));
        STUFF.put(20, new Stuff(20, "狼皮", 15, 1, 0, 0, "野狼的毛皮，可以卖给杂货铺"));

        GEAR.put(501, new Gear(501, "铁剑", 1, 7, 100, 1, 0, "普通的铁剑"));     // slot 7: 主手
        GEAR.put(502, new Gear(502, "布衣", 1, 1, 60, 0, 5, "粗布缝的衣服"));
        GEAR.put(503, new Gear(503, "皮帽", 1, 0, 40, 0, 2, "硝过的兽皮帽子"));

        BATTLE_SKILLS.add(new Skill(1001, "重击", 4, 0, 1, 5, 0, "全力攻击一名敌人"));
        BATTLE_SKILLS.add(new Skill(1002, "疗伤", 7, 0, 0, 8, 0, "运功恢复自身30点生命"));
        LEARNABLE.add(new Skill(1, "采药", 0, 0, 0, 0, 0, "能采集草药"));
        LEARNABLE.add(new Skill(2, "吐纳术", 0, 0, 0, 0, 50, "内力上限增加"));
        LEARNABLE.add(new Skill(3, "轻功", 0, 0, 0, 0, 80, "行走更快"));
    }

    // ---------------------------------------------------------------- players

    static final class Account {
        String name;
        int id;                                 // the player's id, one per account
        int room = SCENE << 4, x = 160, y = 160;    // login position in pixels
        int level = 1, exp, gold = 200, hp = 100, mp = 40;
        byte[] saved = new byte[0];             // the last cmd-55 script state, sent back in 11/1
        boolean inRoom;                         // a room has been sent since login
        long heard;                             // the time of the phone's last exchange
        int quest;                              // 0 none, 1 taken, 2 done
        int kills;
        List<Integer> learned = new ArrayList<>(List.of(1));
        Map<Integer, Integer> bag = new LinkedHashMap<>(Map.of(1, 3));
        List<Integer> worn = new ArrayList<>(List.of(501, 502)), carried = new ArrayList<>(List.of(503));   // equipment, pieces in the bag
        List<String> friends = new ArrayList<>();
        List<String> blocked = new ArrayList<>();
        java.util.Set<Integer> seen = new java.util.HashSet<>();   // other players (and the bot) this phone has been shown
        List<byte[]> pushes = new ArrayList<>(); // queued server pushes (request id -1)
        Battle battle;
        int teamId = -1;
        boolean leader, follows;
        short[] config = new short[10];
        byte[] shortcuts = {1, 3, 1, 7, 1, 8, 2, 5, 2, 15, 2, 13, 2, 4, 2, 9};
    }

    static final class Battle {
        int id;
        Monster monster;
        int hp;
        boolean server;
        Account[] duel;                         // a duel: the challenger and the challenged, each with its action (66) of the round
        int[][] acts = new int[2][];
    }

    /**
     * The local player's battle unit code. The client finds battle units by BattleUnit.index
     * (BattleAction.findById, MainCanvas.findUnit), which is 0 for the local player. Enemies get
     * index = their position in the 35 reply (codes 10 + i in actions, -(i + 1) in states).
     */
    static final int PLAYER = 0;

    static final Map<String, Account> ACCOUNTS = new LinkedHashMap<>();
    /**
     * The phones logged in, by the path of their Server-URL: the client sends no session id, so
     * each phone's JAD names its own path (/g, /g2, ...).
     */
    static final Map<String, Account> SESSIONS = new LinkedHashMap<>();
    static int registered;
    static int battles;
    static int teams;
    static final java.util.Random RANDOM = new java.util.Random();
    static final Map<Integer, Long> GATHERED = new LinkedHashMap<>();   // node id -> time it comes back

    /** Another player walking about in the first room (pushed with cmd 12). */
    static final int BOT_ID = 900;
    static final String BOT_NAME = "游侠阿飞";
    static final int[][] BOT_PATH = {{48, 240}, {160, 240}, {160, 320}, {48, 320}};
    static final Account BOT = new Account();
    static int botStep;
    static long botMoved;

    static {
        BOT.name = BOT_NAME;
        BOT.id = BOT_ID;
        BOT.level = 5;
    }

    // ---------------------------------------------------------------- HTTP

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", GameServer::exchange);
        http.start();
        System.out.println("stand-in game server on http://127.0.0.1:" + port + "/g");
    }

    static void exchange(HttpExchange ex) throws IOException {
        byte[] reply = new byte[0];
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (GameServer.class) {
                if (!"POST".equals(ex.getRequestMethod())) {
                    log(0, "probe " + ex.getRequestMethod() + " " + ex.getRequestURI());
                } else if (body.length == 0 || new String(body, "ISO-8859-1").equals("UWAP2")) {
                    log(0, "handshake " + (body.length == 0 ? "(empty)" : "UWAP2"));
                } else {
                    reply = records(body, ex.getRequestURI().getPath());
                }
            }
            ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
            reply = new byte[0];
        }
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
    }

    /**
     * Body = records (i32 request id + packet); the reply has the same form, pushes with id -1
     * (0 is the id of a client packet not sent yet, which the client matches answers against).
     */
    static byte[] records(byte[] body, String phone) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        while (in.available() > 0) {
            int id = in.readInt();
            in.mark(6);
            in.readShort();
            byte[] p = new byte[in.readInt() & 0xffffff];
            in.reset();
            in.readFully(p);
            for (byte[] answer : handle(parse(id, p), phone)) {
                d.writeInt(id);
                d.write(answer);
            }
        }
        Account a = SESSIONS.get(phone);
        if (a != null) {
            a.heard = System.currentTimeMillis();
            tick();
            for (byte[] push : a.pushes) {
                d.writeInt(-1);
                d.write(push);
            }
            a.pushes.clear();
        }
        return out.toByteArray();
    }

    static void log(int id, String text) {
        System.out.println(String.format("%tT [%d] %s", System.currentTimeMillis(), id, text));
    }

    // ---------------------------------------------------------------- requests

    static List<byte[]> handle(Req r, String phone) throws IOException {
        List<byte[]> out = new ArrayList<>();
        Account a = SESSIONS.get(phone);
        if (a == null && r.cmd != 1) {
            if (r.cmd != 91) {
                log(r.id, "cmd " + r.cmd + " before login: ignored");
            }
            return out;
        }
        switch (r.cmd) {
            case 1: {   // String userName ("" = register a new one)
                String name = r.str(0);
                boolean created = name.isEmpty() || !ACCOUNTS.containsKey(name);
                if (name.isEmpty()) {
                    name = "侠客" + (1001 + registered);
                }
                a = ACCOUNTS.computeIfAbsent(name, n -> {
                    Account x = new Account();
                    x.name = n;
                    x.id = ++registered;
                    return x;
                });
                a.pushes.removeIf(push -> push[1] != 30);     // chat lines and letters sent while away stay
                a.battle = null;
                a.inRoom = false;
                SESSIONS.values().remove(a);
                SESSIONS.put(phone, a);
                out.add(new W().b(0).str(a.name).bytes(character(a)).i(a.id).s(a.room).s(a.x).s(a.y).packet(1));
                a.pushes.add(titles(a));
                for (String f : a.friends) {                  // the friends online now show 在线
                    Account b = ACCOUNTS.getOrDefault(f, BOT);
                    if (b == BOT || SESSIONS.containsValue(b)) {
                        a.pushes.add(new W().i(b.id).s(b.level).bool(true).packet(92));
                    }
                }
                tellFriends(a, true);
                log(r.id, "1 login " + a.name + (created ? " (new player registered)" : "") + ", id " + a.id + ", room " + a.room);
                break;
            }
            case 11: {  // String "SE-K700", short -1, short sub, short arg[, byte]
                int sub = r.i(2), arg = r.i(3);
                if (sub == 1) {
                    Room room = ROOMS.getOrDefault(arg, ROOMS.get(SCENE << 4));
                    a.room = room.word();
                    a.inRoom = true;
                    a.seen.clear();
                    out.add(scene(a, room));
                    moved(a);
                    for (Node n : room.nodes()) {
                        if (GATHERED.getOrDefault(n.id(), 0L) <= System.currentTimeMillis()) {
                            a.pushes.add(visibility(n.id(), true));
                        }
                    }
                    log(r.id, "11/1 scene " + SCENE_NAME + ", room " + room.word() + " (" + room.name() + "), " + describeState(a.saved));
                } else if (sub == 2) {
                    byte[] page = page(arg);
                    if (page == null) {
                        log(r.id, "11/2 page " + arg + ": no such page, not answered");
                        break;
                    }
                    out.add(new W().s(arg).s(2).bytes(page).packet(11));
                    String what = "11/2 page " + arg;
                    if (arg == QUEST && a.quest == 0) {
                        a.quest = 1;
                        a.kills = 0;
                        a.pushes.add(new W().s(QUEST).i(QUEST_NPC).i(QUEST_NPC).b(1).str(QUEST_TITLE).packet(230));
                        what += ": task " + QUEST_TITLE + " taken";
                    }
                    log(r.id, what);
                } else if (sub == 3 || sub == 4) {
                    out.add(new W().s(arg).s(sub).bytes(template(sub == 3 ? 0xff8b5a2b : 0xff2f6fbf)).packet(11));
                    log(r.id, "11/" + sub + " " + (sub == 3 ? "monster" : "object") + " template for group " + arg);
                } else {
                    log(r.id, "11/" + sub + " not served");
                }
                break;
            }
            case 12: {  // short room, int x, int y, bool, byte screen
                a.room = r.i(0);
                a.x = r.i(1);
                a.y = r.i(2);
                moved(a);
                for (Account b : online(a)) {   // the players here that this phone, now on the map, has not been shown
                    if (b.inRoom && b.room == a.room && !a.seen.contains(b.id)) {
                        a.pushes.add(position(b, a, 0));
                    }
                }
                log(r.id, "12 position room " + a.room + " (" + a.x + "," + a.y + ")");
                break;
            }
            case 55: {  // short room, short x, short y, byte[] state, bool
                a.room = r.i(0);
                // the task's variable follows the server's record (0 given up, 2 taken, 1 done)
                a.saved = setVariable((byte[]) r.f.get(3), QUEST_VAR, a.quest == 0 ? 0 : 3 - a.quest);
                log(r.id, "55 state saved, room " + a.room + ", " + describeState(a.saved));
                break;
            }
            case 30: {  // byte channel, String text, String target
                int channel = r.i(0);
                String text = r.str(1), target = r.str(2);
                a.pushes.add(chat(a.id, channel, a.name, target, text));
                for (Account b : online(a)) {  // a whisper (7) only to the player it names; none to a player who blocked the sender
                    if ((channel != 7 || b.name.equals(target)) && !b.blocked.contains(a.name)) {
                        b.pushes.add(chat(a.id, channel, a.name, target, text));
                    }
                }
                if (channel == 7 && target.equals(BOT_NAME)) {
                    a.pushes.add(chat(BOT_ID, 7, BOT_NAME, a.name, "你说“" + text + "”？我正忙着呢。"));
                }
                log(r.id, "30 chat channel " + channel + (target.isEmpty() ? "" : " to " + target) + ": " + text);
                break;
            }
            case 31: {  // String text
                a.pushes.add(chat(0, 6, "系统", a.name, "GM已收到你的留言：" + r.str(0)));
                log(r.id, "31 GM call: " + r.str(0));
                break;
            }
            case 32: {  // String toName, String text
                boolean known = ACCOUNTS.containsKey(r.str(0)) || r.str(0).equals(BOT_NAME);
                a.pushes.add(chat(0, 6, "系统", a.name, known ? "飞鸽已送达" + r.str(0) : "查无此人：" + r.str(0)));
                if (ACCOUNTS.containsKey(r.str(0))) {    // kept until the player is next online
                    ACCOUNTS.get(r.str(0)).pushes.add(chat(a.id, 6, a.name, r.str(0), "飞鸽传书：" + r.str(1)));
                }
                log(r.id, "32 mail to " + r.str(0) + ": " + r.str(1));
                break;
            }
            case 40: {  // int teamId, int 0, String, int targetPlayerId
                Account invited = player(r.i(3));
                boolean bot = r.i(3) == BOT_ID;
                if (!bot && (invited == null || invited.teamId >= 0)) {
                    a.pushes.add(chat(0, 6, "系统", a.name, "对方没有回应"));
                    log(r.id, "40 team invite to " + r.i(3));
                    break;
                }
                if (a.teamId < 0) {
                    a.teamId = ++teams;
                    a.leader = true;
                }
                if (bot) {
                    a.pushes.add(new W().i(a.teamId).bool(a.leader).str(BOT_NAME + "加入了队伍").b(2).i(a.id).str(a.name).bool(true)
                            .i(BOT_ID).str(BOT_NAME).bool(true).packet(42));
                } else {
                    invited.pushes.add(new W().i(a.teamId).str(a.name).packet(40));
                }
                log(r.id, "40 team invite to " + r.i(3));
                break;
            }
            case 41: {  // int teamId, byte 0 accept / 1 refuse, String reason
                List<Account> inviting = team(r.i(0));
                if (r.i(1) == 0 && a.teamId < 0 && !inviting.isEmpty()) {
                    a.teamId = r.i(0);
                    a.leader = false;
                    a.follows = true;
                    teamState(a.teamId, a.name + "加入了队伍");
                } else if (!inviting.isEmpty()) {
                    inviting.get(0).pushes.add(chat(0, 6, "系统", a.name, a.name + "拒绝了你的邀请"));
                }
                log(r.id, "41 team answer " + (r.i(1) == 0 ? "accept" : "refuse"));
                break;
            }
            case 42: {
                a.teamId = ++teams;
                a.leader = true;
                out.add(new W().i(a.teamId).bool(true).str("队伍已创建").b(1).i(a.id).str(a.name).bool(true).packet(42));
                log(r.id, "42 team created " + a.teamId);
                break;
            }
            case 44: {  // int team, int 0, byte 0 follow / 1 independent / 2 leave
                int team = a.teamId;
                if (r.i(2) == 2 && team >= 0) {  // leave: the others get the team without this player; a leader takes the team with it
                    a.teamId = -1;
                    a.pushes.add(new W().i(-1).bool(false).str("你离开了队伍").packet(42));
                    List<Account> rest = team(team);
                    for (Account b : rest) {
                        b.pushes.add(new W().i(-1).bool(false).str(a.leader ? "队长离开了队伍，队伍已解散" : a.name + "离开了队伍").packet(42));
                        b.teamId = a.leader || rest.size() < 2 ? -1 : team;
                    }
                    teamState(team, "");
                } else if (team >= 0 && !a.leader) {    // 0 walk alone, 1 follow the leader
                    a.follows = r.i(2) == 1;
                    teamState(team, "");
                }
                log(r.id, "44 team mode " + r.i(2));
                break;
            }
            case 60: {  // int 0, String, int target, short, short, int
                Account b = player(r.i(2));
                if (b == null || b.battle != null) {
                    a.pushes.add(chat(0, 6, "系统", a.name, (r.i(2) == BOT_ID ? BOT_NAME : "对方") + "拒绝了你的决斗"));
                } else {
                    b.pushes.add(new W().i(a.id).str(a.name).packet(60));
                }
                log(r.id, "60 duel request to " + r.i(2));
                break;
            }
            case 63: {  // byte 0, String reason, int challengerId: the duel refused (key 9 or the timeout)
                Account challenger = player(r.i(2));
                if (challenger != null) {
                    challenger.pushes.add(chat(0, 6, "系统", challenger.name, a.name + "拒绝了你的决斗"));
                }
                log(r.id, "63 duel refused: " + r.str(1));
                break;
            }
            case 64: {  // int challengerId, short: the duel accepted, a battle for both
                Account b = player(r.i(0));
                if (b != null && b.battle == null) {
                    Battle duel = new Battle();
                    duel.id = ++battles;
                    duel.duel = new Account[]{b, a};
                    a.battle = b.battle = duel;
                    b.pushes.add(duelStart(duel, b, a));
                    a.pushes.add(duelStart(duel, a, b));
                }
                log(r.id, "64 duel accepted: " + (b == null ? "challenger gone" : b.name + " against " + a.name));
                break;
            }
            case 87: {  // byte 1 add friend / 2 block, String name, byte 1
                String name = r.str(1);
                Account other = ACCOUNTS.get(name);
                boolean bot = name.equals(BOT_NAME);
                if (other == null && !bot) {
                    out.add(new W().b(1).str("找不到玩家" + name).packet(87));
                } else {
                    int uid = bot ? BOT_ID : other.id, level = bot ? 5 : other.level;
                    if (r.i(0) == 1 && !a.friends.contains(name)) {
                        a.friends.add(name);
                    }
                    out.add(new W().b(0).str(r.i(0) == 1 ? "已将" + name + "加为好友" : "已屏蔽" + name).i(uid).s(level).packet(87));
                    if (r.i(0) == 1) {
                        a.pushes.add(new W().i(uid).s(level).bool(bot || SESSIONS.containsValue(other)).packet(92));
                    } else if (!a.blocked.contains(name)) {
                        a.blocked.add(name);
                    }
                }
                log(r.id, "87 " + (r.i(0) == 1 ? "add friend " : "block ") + name);
                break;
            }
            case 88: {  // short recordId
                String[] q = questText(a, r.i(0));
                out.add(new W().str(q[0]).str(q[1]).packet(88));
                log(r.id, "88 quest detail " + r.i(0) + ": " + q[0]);
                break;
            }
            case 135: { // short recordId: give the task up
                String msg;
                int dropped = -1;
                if (r.i(0) == QUEST && a.quest == 1) {
                    dropped = QUEST;
                    a.quest = 0;
                    a.kills = 0;
                    a.saved = setVariable(a.saved, QUEST_VAR, 0);
                    if (npcInRoom(a, QUEST_NPC)) {
                        a.pushes.add(new W().s(QUEST).i(QUEST_NPC).i(QUEST_NPC).b(2).str(QUEST_TITLE).packet(230));
                    }
                    msg = "已放弃任务：" + QUEST_TITLE;
                } else {
                    msg = "这个任务不能放弃";
                }
                out.add(new W().str(msg).s(dropped).packet(135));
                log(r.id, "135 quest action " + r.i(0) + ": " + msg);
                break;
            }
            case 95: {  // int resourceId
                Node n = node(a, r.i(0));
                boolean allowed = n != null && GATHERED.getOrDefault(n.id(), 0L) <= System.currentTimeMillis() && a.learned.contains(1);
                out.add(new W().bool(allowed).packet(95));
                log(r.id, "95 gather " + Integer.toHexString(r.i(0)) + (allowed ? " allowed" : " refused"));
                break;
            }
            case 97: {  // int resourceId, int result
                Node n = node(a, r.i(0));
                if (n != null) {
                    GATHERED.put(n.id(), System.currentTimeMillis() + 30000);
                    a.pushes.add(visibility(n.id(), false));
                    if (r.i(1) > 0) {
                        a.bag.merge(n.code(), 1, Integer::sum);
                        a.pushes.add(updates(new int[0], n.code(), 1));
                        a.pushes.add(chat(0, 6, "系统", a.name, "获得" + STUFF.get(n.code()).name()));
                    }
                }
                log(r.id, "97 gathered " + Integer.toHexString(r.i(0)) + " result " + r.i(1));
                break;
            }
            case 23: {  // int objectId: open an NPC
                Npc npc = npc(r.i(0));
                W w = new W();
                if (npc != null && npc.service() == 2) {
                    w.b(1).str(npc.name().split("&")[0] + "传授武艺").bytes(blob(d -> {
                        d.writeByte(1);                     // one branch, three tiers
                        for (Skill k : LEARNABLE) {
                            d.writeByte(1);
                            d.writeByte(k.id());
                        }
                    }));
                } else {
                    List<Stuff> wares = npc != null && npc.service() == 1 ? List.of(STUFF.get(1), STUFF.get(2)) : List.of();
                    Account buyer = a;
                    w.b(0).str(npc == null ? "无人" : npc.name().split("&")[0])
                            .strs(wares.stream().map(s -> s.name() + " " + s.price() + "两").toArray(String[]::new))
                            .bytes(blob(d -> { for (Stuff s : wares) d.writeByte(buyer.gold >= s.price() ? 0 : 1); }));
                }
                out.add(w.packet(23));
                log(r.id, "23 open " + (npc == null ? r.i(0) : npc.name()));
                break;
            }
            case 98: {  // int npcId, byte entry index, or skillId | 0x80
                Npc npc = npc(r.i(0));
                int entry = r.i(1) & 0xff;
                String msg;
                if ((entry & 0x80) != 0) {
                    Skill s = LEARNABLE.stream().filter(k -> k.id() == (entry & 0x7f)).findFirst().orElse(null);
                    if (s == null) {
                        msg = "没有这门技能";
                    } else if (a.learned.contains(s.id())) {
                        msg = "你已经学会了" + s.name();
                    } else if (a.gold < s.price()) {
                        msg = "学习" + s.name() + "需要" + s.price() + "两银子";
                    } else {
                        a.gold -= s.price();
                        a.learned.add(s.id());
                        a.pushes.add(updates(new int[]{6, -s.price(), 83, s.id()}));
                        msg = "学会了" + s.name() + "，花费" + s.price() + "两";
                    }
                } else if (npc != null && npc.service() == 1 && entry < 2) {
                    Stuff s = STUFF.get(entry + 1);
                    if (a.gold < s.price()) {
                        msg = "银子不够";
                    } else {
                        a.gold -= s.price();
                        a.bag.merge(s.code(), 1, Integer::sum);
                        a.pushes.add(updates(new int[]{6, -s.price()}, s.code(), 1));
                        msg = "买到" + s.name() + "，花费" + s.price() + "两";
                    }
                } else {
                    msg = "没有这项服务";
                }
                out.add(new W().str(msg).packet(98));
                log(r.id, "98 npc " + r.i(0) + " entry " + entry + ": " + msg);
                break;
            }
            case 101: { // byte kind (3 item, 4/5 task), int id, byte 2
                int kind = r.i(0), id = r.i(1);
                if (kind == 3) {
                    Stuff s = STUFF.get(id);
                    Gear g = GEAR.get(id);
                    String text = s != null ? s.name() + "：" + s.info() + "，售价" + s.price()
                            : g != null ? g.name() + "：" + g.info() + "，需要等级" + g.level() : "未知物品";
                    out.add(new W().str(text).i(0).i(0).bool(false).packet(101));
                    log(r.id, "101 item info " + id + ": " + text);
                } else {
                    boolean mine = id == QUEST;
                    out.add(new W().str(mine ? QUEST_TITLE : "未知任务").i(mine ? 1 : 0).i(mine ? a.kills : 0)
                            .bool(mine && a.quest == 2).packet(101));
                    log(r.id, "101 task progress " + id);
                }
                break;
            }
            case 43: {  // int[] slot values (slot 0 = main art, others battle-skill ids, -1 none), int[] levels
                int[] ids = (int[]) r.f.get(0);
                boolean ok = true;
                for (int i = 1; i < ids.length; i++) {
                    int id = ids[i];
                    ok &= id <= 0 || BATTLE_SKILLS.stream().anyMatch(s -> s.id() == id);
                }
                out.add(new W().b(ok ? 0 : 1).str(ok ? "技能设置已保存" : "有未学会的技能").packet(43));
                log(r.id, "43 skill slots " + java.util.Arrays.toString(ids) + (ok ? " saved" : " rejected"));
                break;
            }
            case 141: { // short[10] settings
                String before = title(a);
                a.config = (short[]) r.f.get(0);
                String now = title(a);
                if (!now.equals(before)) {      // the chosen title, as the client reads a nickname (op 62)
                    a.pushes.add(new W().bytes(blob(d -> { d.writeByte(1); d.writeByte(62); d.writeUTF(now); d.write(new byte[4]); })).packet(90));
                }
                log(r.id, "141 settings saved " + java.util.Arrays.toString(a.config));
                break;
            }
            case 73: {  // byte[16] shortcut table
                a.shortcuts = (byte[]) r.f.get(0);
                log(r.id, "73 shortcut table saved");
                break;
            }
            case 240: {
                out.add(new W().b(1).strs("经验", "1", "", String.valueOf(a.exp), String.valueOf(a.level * 100)).packet(240));
                log(r.id, "240 panel data");
                break;
            }
            case 35: {  // int monsterActorId, byte server
                out.add(startBattle(a, r.i(0), r.i(1) == 1));
                log(r.id, "35 battle " + a.battle.id + " with " + a.battle.monster.name() + (a.battle.server ? " (server rounds)" : " (local)"));
                break;
            }
            case 51: {  // int battleId, short round, int action, int target, int itemId
                out.add(round(a, r));
                break;
            }
            case 66: {  // the same, in a duel: the round is played once both have acted
                duelRound(a, r);
                break;
            }
            case 34: {
                localResult(a, r);
                break;
            }
            case 33: {  // byte 1 use, byte item type, int itemId, int value: the client has used it up and healed itself
                Stuff s = STUFF.get(r.i(2));
                Gear g = GEAR.get(r.i(2));
                boolean on = r.i(1) == 2;       // type 2 a piece in the bag is put on, type 3 a worn one taken off
                if (g != null && (on ? a.carried : a.worn).remove((Integer) g.id())) {
                    (on ? a.worn : a.carried).add(g.id());
                    a.pushes.add(moveGear(g, on));
                    log(r.id, "33 " + g.name() + (on ? " put on" : " taken off"));
                    break;
                }
                if (r.i(0) == 1 && r.i(1) == 0 && s != null && a.bag.getOrDefault(s.code(), 0) > 0) {
                    a.bag.merge(s.code(), -1, Integer::sum);
                    restore(a, s.hp(), s.mp());
                }
                log(r.id, "33 item " + r.i(2) + " used (hp " + a.hp + ", left " + a.bag.getOrDefault(r.i(2), 0) + ")");
                break;
            }
            case 91: {
                tick();
                if (!a.pushes.isEmpty()) {
                    log(r.id, "91 heartbeat: " + a.pushes.size() + " pushes");
                }
                break;
            }
            default:
                log(r.id, "cmd " + r.cmd + " accepted " + r.f);
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers for the handlers

    /** The other players logged in on a phone. */
    static List<Account> online(Account a) {
        return SESSIONS.values().stream().filter(b -> b != a).toList();
    }

    /** Tells the players online who have a as a friend that a is online or offline now (92). */
    static void tellFriends(Account a, boolean on) throws IOException {
        for (Account b : online(a)) {
            if (b.friends.contains(a.name)) {
                b.pushes.add(new W().i(a.id).s(a.level).bool(on).packet(92));
            }
        }
    }

    /** The player logged in with this id, or null. */
    static Account player(int id) {
        return SESSIONS.values().stream().filter(b -> b.id == id).findFirst().orElse(null);
    }

    /** A team's players, leader first. */
    static List<Account> team(int id) {
        return ACCOUNTS.values().stream().filter(b -> id >= 0 && b.teamId == id).sorted((x, y) -> x.leader == y.leader ? 0 : x.leader ? -1 : 1).toList();
    }

    /** Cmd 42 to every member: team id, leader, message, then the members (id, name, follows the leader), leader first. */
    static void teamState(int id, String message) throws IOException {
        List<Account> members = team(id);
        for (Account b : members) {
            W w = new W().i(id).bool(b.leader).str(message).b(members.size());
            for (Account m : members) {
                w.i(m.id).str(m.name).bool(m.leader || m.follows);
            }
            b.pushes.add(w.packet(42));
        }
    }

    /** Cmd 12: where player a stands, as the viewer sees it; its name comes along the first time. */
    static byte[] position(Account a, Account viewer, int facing) throws IOException {
        boolean first = viewer.seen.add(a.id);
        W w = new W().i(a.id).s(a.room).i(a.x).i(a.y).b(0).b(facing).bool(first);
        if (first) {
            w.bytes(blob(d -> { d.writeUTF(a.name); d.writeByte(0); d.writeByte(0); }));
        }
        return w.packet(12);
    }

    /** Shows player a's new place to the players in its room, and to those who saw it in the room it left. */
    static void moved(Account a) throws IOException {
        for (Account b : online(a)) {
            if (b.inRoom && (b.room == a.room || b.seen.contains(a.id))) {
                b.pushes.add(position(a, b, 0));
                if (b.room != a.room) {
                    b.seen.remove(a.id);
                }
            }
        }
    }

    static byte[] chat(int sender, int channel, String from, String to, String text) throws IOException {
        return new W().i(sender).b(channel).str(from).str(to).str(text).packet(30);
    }

    /** cmd 80 with one entry: visible flag, object id, position 0 (unchanged). */
    static byte[] visibility(int id, boolean visible) throws IOException {
        return new W().s(1).b(visible ? 1 : 0).i(id).i(0).packet(80);
    }

    /** cmd 140: the titles the player may choose ({a, b, label}; screen 22 saves a << 8 | b). */
    static byte[] titles(Account a) throws IOException {
        W w = new W().b(a.quest == 2 ? 2 : 1).strs("0", "1", TITLES[1]);
        if (a.quest == 2) {
            w.strs("0", "2", TITLES[2]);
        }
        return w.packet(140);
    }

    /** The titles of cmd 140 by their b; the one chosen (setting 9 = a << 8 | b, 141) is the nickname. */
    static final String[] TITLES = {"", "新手", "除狼英雄"};

    static String title(Account a) {
        int b = a.config[9] & 0xff;
        return b < TITLES.length && (b < 2 || a.quest == 2) ? TITLES[b] : "";
    }

    static Node node(Account a, int id) {
        Room room = ROOMS.get(a.room);
        return room == null ? null : room.nodes().stream().filter(n -> n.id() == id).findFirst().orElse(null);
    }

    static Npc npc(int id) {
        return ROOMS.values().stream().flatMap(room -> room.npcs().stream()).filter(n -> n.id() == id).findFirst().orElse(null);
    }

    static boolean npcInRoom(Account a, int id) {
        Room room = ROOMS.get(a.room);
        return room != null && room.npcs().stream().anyMatch(n -> n.id() == id);
    }

    static Monster monster(Account a, int id) {
        Room room = ROOMS.getOrDefault(a.room, ROOMS.get(SCENE << 4));
        return ROOMS.values().stream().flatMap(x -> x.monsters().stream()).filter(m -> m.id() == id).findFirst()
                .orElse(room.monsters().isEmpty() ? ROOMS.get(SCENE << 4).monsters().get(0) : room.monsters().get(0));
    }

    static String[] questText(Account a, int id) {
        if (id != QUEST) {
            return new String[]{"未知", "没有这个任务"};
        }
        String status = a.quest == 0 ? "可接受" : a.quest == 1 ? "进行中" : "已完成";
        return new String[]{status, "村长请你消灭镇口的野狼。已消灭" + a.kills + "/1。"};
    }

    /** Logs out the phones not heard from for 10 s (a running game polls twice a second), moves the other player along its path and brings gathered resource nodes back. */
    static void tick() throws IOException {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Account> e : new ArrayList<>(SESSIONS.entrySet())) {
            Account gone = e.getValue();
            if (now - gone.heard > 10000) {
                SESSIONS.remove(e.getKey());
                int room = gone.room;
                gone.room = -1;     // moved() to room -1: off the maps of the players who saw it
                moved(gone);
                gone.room = room;   // where its next login starts
                tellFriends(gone, false);
                log(0, gone.name + " logged out: not heard from for 10 s");
            }
        }
        List<Account> players = online(null);
        for (Map.Entry<Integer, Long> e : GATHERED.entrySet()) {
            if (e.getValue() != 0 && e.getValue() <= now) {
                e.setValue(0L);
                for (Account a : players) {
                    if (a.inRoom && node(a, e.getKey()) != null) {
                        a.pushes.add(visibility(e.getKey(), true));
                    }
                }
            }
        }
        boolean step = now - botMoved >= 2000;     // the bot walks on every 2 s; a player new to the room sees it at once
        if (step) {
            botMoved = now;
            botStep = (botStep + 1) % BOT_PATH.length;
        }
        int[] p = BOT_PATH[botStep], q = BOT_PATH[(botStep + BOT_PATH.length - 1) % BOT_PATH.length];
        BOT.x = p[0];
        BOT.y = p[1];
        int facing = p[0] > q[0] ? 3 : p[0] < q[0] ? 2 : p[1] > q[1] ? 1 : 0;
        for (Account a : players) {
            if (a.inRoom && a.room == SCENE << 4 && a.battle == null && (step || !a.seen.contains(BOT_ID))) {
                a.pushes.add(position(BOT, a, facing));
            }
        }
    }

    // ---------------------------------------------------------------- scene (11/1)

    static byte[] scene(Account a, Room room) throws IOException {
        boolean taken = a.quest == 1;
        byte[] links = blob(d -> {
            boolean here = room.npcs().stream().anyMatch(n -> n.id() == QUEST_NPC) && a.quest < 2;
            d.writeByte(here ? 1 : 0);
            if (here) {
                d.writeInt(QUEST_NPC);
                d.writeShort(QUEST);
                d.writeByte(taken ? 1 : 2);
                d.writeUTF(QUEST_TITLE);
            }
        });
        int[] items = STUFF.keySet().stream().mapToInt(Integer::intValue).toArray();
        return new W().s(-1).s(1).bytes(scenePackage(room)).bytes(a.saved).bytes(links).shorts(items)
                .shorts(taken ? new int[]{QUEST} : new int[0]).strs(taken ? new String[]{QUEST_TITLE} : new String[0])
                .str(a.name).packet(11);
    }

    /** The scene package (MainCanvas.loadPackage): "RPG", status 0, total length, 4 unused; then the entries. */
    static byte[] scenePackage(Room entry) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (Room room : ROOMS.values()) {
            files.put("map_" + (room.word() & 0xf) + ".m", map(room));
        }
        files.put("l0.p", png(new Color(0x4c9a3c), new Color(0x6cbf4f)));
        files.put("l0.s", sheet(6));
        files.put("l1.p", png(new Color(0x8a7350), new Color(0xa68c62)));
        files.put("l1.s", sheet(2));
        files.put("l2.p", png(new Color(0x6b6b6b), new Color(0x8c8c8c)));
        files.put("l2.s", blockedSheet(0));
        files.put("talk.etf", talkPage());
        byte[] body = blob(d -> {
            d.writeShort(0);
            d.writeShort(SCENE);
            d.writeUTF(SCENE_NAME);
            d.writeByte(0);
            d.writeByte(entry.word() & 0xf);
            d.writeByte(entry.cols() / 2);      // rescue tile for "脱离卡死"
            d.writeByte(entry.rows() / 2);
            d.writeShort(0);
            d.writeShort(files.size());
            for (String name : files.keySet()) {
                d.writeUTF(name);
            }
            for (byte[] data : files.values()) {
                d.writeShort(data.length);
                d.write(data);
            }
        });
        return blob(d -> { d.writeBytes("RPG"); d.writeByte(0); d.writeInt(12 + body.length); d.writeInt(0); d.write(body); });
    }

    /** A mode-0 map (MainCanvas.loadMap): plain terrain of the room's tile sheet, no terrain blocks. */
    static byte[] map(Room room) throws IOException {
        return blob(d -> {
            d.writeByte(0);
            d.writeInt(0);
            d.writeByte(room.cols());
            d.writeByte(room.rows());
            d.writeUTF(room.name());
            d.writeShort(0);
            d.writeInt(room.word());            // seed
            d.writeByte(room.tile());
            int[] rocks = room.word() == SCENE << 4 ? ROCKS : new int[0];
            d.writeShort(rocks.length / 4);     // terrain blocks: shape 0 (rectangle), sheet 2, x, y, w, h
            for (int k = 0; k < rocks.length; k += 4) {
                d.write(new byte[]{0, 2, (byte) rocks[k], (byte) rocks[k + 1], (byte) rocks[k + 2], (byte) rocks[k + 3]});
            }
            d.writeShort(0);                    // spawn decorations
            d.writeShort(room.monsters().size());
            for (Monster m : room.monsters()) {
                d.writeInt(m.id());
                d.writeShort(m.group());
                d.writeUTF(m.name());
                d.writeByte(m.flags());
                d.writeShort(m.respawn());
                d.writeByte(m.path().length / 2);
                for (int v : m.path()) {
                    d.writeShort(v);
                }
            }
            d.writeShort(room.npcs().size());
            for (Npc n : room.npcs()) {
                d.writeInt(n.id());
                d.writeShort(n.service());          // sprite id: the template group asked for with 11/4
                d.writeUTF(n.name());
                d.writeByte(n.tx());
                d.writeByte(n.ty());
                d.writeShort(16);
                d.writeByte(n.kind());
                // bit1 storage (confirming the talk opens something), bit2 mode 1 (script page 30001
                // rather than 23)
                d.writeByte(n.service() == 0 ? 6 : 2);
            }
            d.writeShort(room.nodes().size());
            for (Node n : room.nodes()) {
                d.writeInt(n.id());
                d.writeByte(n.tx());
                d.writeByte(n.ty());
                d.writeByte(n.reqLevel());
                d.writeByte(n.type());
                d.writeByte(n.code());
                d.writeShort(0);
            }
            d.writeByte(room.doors().size());
            for (Door t : room.doors()) {
                d.writeByte(t.tx());
                d.writeByte(t.ty());
                d.writeShort(t.to());
                d.writeByte(t.dx());
                d.writeByte(t.dy());
                d.writeUTF(t.label());
            }
            d.writeByte(2);                     // terrain slot table: sheet 2 in layer slot 1
            d.write(new byte[]{0, 2});
        });
    }

    /** A 16x16 tile as a PNG: ground colour with a few lighter specks. */
    static byte[] png(Color ground, Color speck) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(ground);
        g.fillRect(0, 0, 16, 16);
        g.setColor(speck);
        g.fillRect(3, 4, 2, 1);
        g.fillRect(10, 9, 2, 1);
        g.fillRect(6, 13, 1, 1);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** Layout-1 sheet, one 16x16 frame; the flag byte carries the minimap colour index. */
    static byte[] sheet(int colour) {
        return new byte[]{1, 1, 16, 16, 0, (byte) (colour << 3)};
    }

    /** Layout-1 sheet, 16 frames (one per quarter pattern) all blocked: flag bit 0x80 (MainCanvas.isBlocked). */
    static byte[] blockedSheet(int colour) {
        byte[] s = new byte[4 + 32];
        s[0] = 1;
        s[1] = 16;
        s[2] = 16;
        s[3] = 16;
        for (int f = 0; f < 16; f++) {
            s[5 + 2 * f] = (byte) (0x80 | colour << 3);
        }
        return s;
    }

    /** An ActorTemplate (.pip): one palette, one 16x24 figure, 64 frames (walk and battle poses) with a feet box. */
    static byte[] template(int argb) throws IOException {
        return blob(d -> {
            d.writeByte(1);
            d.writeBytes("PLTE");
            d.writeShort(3);
            d.writeInt(0);
            d.writeInt(argb);
            d.writeInt(0xff000000);
            d.writeShort(1);
            d.writeBytes("DATA");
            d.writeByte(0);
            d.writeShort(16);
            d.writeShort(24);
            for (int y = 0; y < 24; y++) {
                for (int x = 0; x < 16; x++) {
                    boolean head = y < 8 && x >= 5 && x < 11, body = y >= 8 && x >= 3 && x < 13;
                    boolean edge = head && (x == 5 || x == 10 || y == 0) || body && (x == 3 || x == 12 || y == 23);
                    d.writeByte(edge ? 2 : head || body ? 1 : 0);
                }
            }
            d.writeShort(64);
            for (int f = 0; f < 64; f++) {
                d.writeShort(0);
                d.writeShort(0);
                d.writeShort(16);
                d.writeShort(16);
                d.writeShort(8);
            }
        });
    }

    // ---------------------------------------------------------------- script pages (PageSpec, ScriptInterpreter)

    /** One page: short id, UTF name, strings, shorts, ints, code. */
    static byte[] page(int id, String name, String[] strings, int[] shorts, int[] ints, int... code) throws IOException {
        return blob(d -> {
            d.writeShort(id);
            d.writeUTF(name);
            d.writeByte(strings.length);
            for (String s : strings) d.writeUTF(s);
            d.writeByte(shorts.length);
            for (int s : shorts) d.writeShort(s);
            d.writeByte(ints.length);
            for (int i : ints) d.writeInt(i);
            d.writeShort(code.length);
            for (int c : code) d.writeByte(c);
        });
    }

    /** Page 30001: what each NPC says when talked to; the village head offers the task. */
    static byte[] talkPage() throws IOException {
        return page(30001, "对话",
                new String[]{"你好，旅行者！镇口的野狼越来越多，你愿意帮忙吗？", "1.接受任务", "2.离开", QUEST_TITLE,
                        "野狼的事就拜托你了。", "山里野兽多，小心点。", "有空常来坐坐。", "多谢你除掉了野狼！"},
                new int[]{QUEST, 31, 10, QUEST_VAR, 32, 38, 17},
                new int[]{QUEST_NPC, 1, 8, 2},
                6, 0, 4,        // 0:  not NPC 5 -> offset 32
                5, 3, 3, 2,     // 3:  variable 101 != 2 (taken) -> offset 10
                1, 4,           // 7:  SAY "野狼的事就拜托你了。"
                0,              // 9:  END
                5, 3, 1, 6,     // 10: variable 101 != 1 (done) -> offer (offset 17)
                1, 7,           // 14: SAY "多谢你除掉了野狼！"
                0,              // 16: END
                1, 0,           // 17: SAY greeting
                2, 1, 2,        // 19: MENU "1.接受任务" "2.离开"
                7, 1, 1,        // 22: choice != 1 -> END (offset 31)
                3, 0, 3,        // 25: TASK 101 "消灭野狼" (the client asks for page 101)
                4, 3, 3,        // 28: SET variable 101 = 2
                0,              // 31: END
                6, 2, 5,        // 32: not NPC 8 -> offset 38
                1, 5,           // 35: SAY "山里野兽多，小心点。"
                0,              // 37: END
                1, 6,           // 38: SAY "有空常来坐坐。"
                0);             // 40: END
    }

    /** Pages served by 11/2: the task page, and page 30001 in case it is asked for. */
    static byte[] page(int id) throws IOException {
        if (id == QUEST) {
            return page(QUEST, QUEST_TITLE, new String[]{"野狼在镇口东边出没，消灭一只后回来找村长。"}, new int[0], new int[0], 1, 0, 0);
        }
        if (id == 30001) {
            return talkPage();
        }
        return null;
    }

    /** Sets one variable in a state blob (ScriptInterpreter's state: short n, n x (short id, int value)). */
    static byte[] setVariable(byte[] state, int var, int value) throws IOException {
        Map<Integer, Integer> vars = variables(state);
        vars.put(var, value);
        return blob(d -> {
            d.writeShort(vars.size());
            for (Map.Entry<Integer, Integer> e : vars.entrySet()) {
                d.writeShort(e.getKey());
                d.writeInt(e.getValue());
            }
        });
    }

    static Map<Integer, Integer> variables(byte[] state) throws IOException {
        Map<Integer, Integer> vars = new LinkedHashMap<>();
        if (state.length >= 2) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(state));
            for (int n = in.readShort(); n > 0; n--) {
                vars.put((int) in.readShort(), in.readInt());
            }
        }
        return vars;
    }

    static String describeState(byte[] state) {
        try {
            return state.length == 0 ? "no variables" : "variables " + variables(state);
        } catch (IOException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- character record (Player.loadData, SkillTemplate)

    static byte[] character(Account a) throws IOException {
        return blob(d -> {
            d.writeByte(0);                     // gender
            d.writeShort(0);
            d.writeByte(0);
            d.writeShort(a.level);
            d.writeInt(attack(a));
            d.writeInt(defence(a));
            d.writeInt(a.gold);                 // money (Player.money, shown as 钱; op 6)
            d.writeInt(0);                      // honour points (Player.gold; op 7)
            for (int stat : stats(a)) {         // strength, dexterity, constitution, intelligence, luck
                d.writeShort(stat);
            }
            d.writeLong(a.exp);
            d.writeInt(a.hp);                   // hp and mp now (Player.loadData hands them to initStats)
            d.writeInt(a.mp);
            d.writeShort(0);                    // points left
            d.writeShort(0);                    // attribute points shown as "余:"
            d.writeByte(0);
            byte[] slots = blob(s -> {          // battle skills, then no trigger rows
                s.writeShort(BATTLE_SKILLS.size());
                for (Skill k : BATTLE_SKILLS) {
                    skill(s, k);
                }
                s.writeShort(0);
            });
            d.writeInt(slots.length);
            d.write(slots);
            d.writeShort(LEARNABLE.size());     // the other skills
            for (Skill k : LEARNABLE) {
                skill(d, k);
            }
            d.writeByte(a.learned.size());      // learned (byte id, byte quality)
            for (int id : a.learned) {
                d.writeByte(id);
                d.writeByte(0);
            }
            for (int t = 0; t < 10; t++) {      // ten balance rows (rows 2, 6, 7 are divisors)
                d.writeByte(1);
                d.writeByte(t == 2 ? 40 : t == 6 ? 20 : 10);
            }
            d.writeShort(BATTLE_SKILLS.size()); // battle skills known (id, level)
            for (Skill k : BATTLE_SKILLS) {
                d.writeShort(k.id());
                d.writeShort(1);
            }
            for (int art = 0; art < 2; art++) { // main and secondary martial art
                d.writeByte(0);
                d.writeByte(0);
                d.writeInt(0);
                d.writeInt(0);
            }
            d.writeByte(BATTLE_SKILLS.size());  // the battle menu's skills (id, level, 0 = usable)
            for (Skill k : BATTLE_SKILLS) {
                d.writeShort(k.id());
                d.writeByte(1);
                d.writeByte(0);
            }
            for (int i = 0; i < 8; i++) {       // life-skill proficiencies (3 = 采摘, gathering)
                d.writeShort(i == 3 && a.learned.contains(1) ? 10 : 0);
            }
            d.writeByte(STUFF.size());          // item stats
            for (Stuff s : STUFF.values()) {
                d.writeByte(s.code());
                d.writeUTF(s.name());
                d.writeInt(s.price());
                d.writeByte(s.level());
                d.writeByte((s.hp() > 0 ? 1 : 0) + (s.mp() > 0 ? 1 : 0));
                if (s.hp() > 0) {
                    d.writeByte(1);             // restore: target 23 (hp)
                    d.writeByte(23);
                    d.writeInt(s.hp());
                }
                if (s.mp() > 0) {
                    d.writeByte(1);             // restore: target 24 (mp)
                    d.writeByte(24);
                    d.writeInt(s.mp());
                }
            }
            d.writeShort(a.worn.size());        // equipped
            for (int id : a.worn) {
                gear(d, GEAR.get(id), id);
            }
            d.writeShort(a.bag.size());         // bag (format 0: code, count)
            for (Map.Entry<Integer, Integer> e : a.bag.entrySet()) {
                d.writeByte(e.getKey());
                d.writeByte(e.getValue());
            }
            d.writeShort(a.carried.size());     // format 2: the pieces in the bag
            for (int id : a.carried) {
                bagGear(d, GEAR.get(id), 1);
            }
            d.writeShort(0);                    // storage (format 1)
            d.writeShort(0);                    // equipment in the bag (format 3)
            d.writeByte(a.friends.size());      // friends: id, name, level (their online state comes with 92)
            for (String f : a.friends) {
                Account b = ACCOUNTS.getOrDefault(f, BOT);
                d.writeInt(b.id);
                d.writeUTF(f);
                d.writeShort(b.level);
            }
            d.writeByte(a.blocked.size());      // blocked names: id, name
            for (String f : a.blocked) {
                d.writeInt(ACCOUNTS.getOrDefault(f, BOT).id);
                d.writeUTF(f);
            }
            for (short v : a.config) {          // settings, as last sent with 141
                d.writeShort(v);
            }
            d.write(a.shortcuts);               // shortcut table, as last sent with 73
            d.writeUTF("");
            d.writeUTF("");                     // guild
            d.writeByte(0);
            d.writeUTF(title(a));               // nickname
            d.writeUTF(a.quest == 2 ? TITLES[2] : "");    // honour
            d.writeInt(0);                      // points
        });
    }

    /** The five attributes of the character record, as a duel shows the player to the other. */
    static int[] stats(Account a) {
        return new int[]{10 + a.level, 8 + a.level, 10 + a.level, 8, 5};
    }

    /** The maxima the client works out from the record's level, constitution and luck (BattleUnit.calcMaxHp, calcMaxMp, type 0). */
    static int maxHp(Account a) {
        return (20 + 5 * a.level) * (20 + a.level / 5 * 100) / 100 + 10 * stats(a)[2];
    }

    static int maxMp(Account a) {
        return (20 + 5 * a.level) * (20 + a.level / 9 * 100) / 100 + 10 * stats(a)[4];
    }

    /** Restores up to hp and mp, within the maxima; returns what was restored {hp, mp}. */
    static int[] restore(Account p, int hp, int mp) {
        int[] got = {Math.min(hp, maxHp(p) - p.hp), Math.min(mp, maxMp(p) - p.mp)};
        p.hp += got[0];
        p.mp += got[1];
        return got;
    }

    static int attack(Account a) {
        return 10 + 2 * a.level + GEAR.get(501).attack();
    }

    static int defence(Account a) {
        return 5 + a.level + GEAR.get(502).defence();
    }

    /** A SkillTemplate record. */
    static void skill(DataOutputStream d, Skill k) throws IOException {
        boolean battle = k.id() > 1000;
        d.writeShort(k.id());
        d.writeUTF(k.name());
        d.writeByte(0);                         // kind: active
        d.writeByte(0);                         // element
        d.writeByte(k.target());
        d.writeByte(k.sub());
        d.writeByte(k.damageClass());
        d.writeByte(battle ? 1 : 0);            // usable in battle
        d.write(new byte[5]);                   // attributes
        d.writeInt(0);                          // tint
        d.write(new byte[12]);                  // anchors, alt anchors, hidden flags
        d.write(new byte[8]);                   // eight empty animation slots
        d.writeByte(1);                         // one level
        d.writeUTF(k.text());
        short[] data = new short[8];
        data[0] = (short) k.mp();
        for (short v : data) {
            d.writeShort(v);
        }
        d.writeByte(0);                         // level effects
        d.writeByte(0);                         // trigger rows
        d.write(new byte[8]);                   // linked skills
    }

    /** An item in format 3 (Player.readItem). */
    static void gear(DataOutputStream d, Gear g, int instance) throws IOException {
        d.writeInt(g.id());
        d.writeInt(instance);
        d.writeUTF(g.name());
        d.writeByte(0);
        d.writeByte(g.level());
        d.writeByte(0);                         // rarity
        d.writeByte(g.slot());
        d.writeShort(100);
        d.writeShort(100);
        d.writeInt(g.price());
        d.writeByte(0);
        d.writeByte(0);
        d.writeByte((g.attack() > 0 ? 2 : 0) + (g.defence() > 0 ? 1 : 0));
        if (g.attack() > 0) {                   // a weapon's attack, lowest (122) to highest (121)
            d.writeByte(122);
            d.writeShort(g.attack());
            d.writeByte(121);
            d.writeShort(g.attack() + 1);
        }
        if (g.defence() > 0) {
            d.writeByte(120);                   // defence
            d.writeShort(g.defence());
        }
        d.writeInt(0);
        d.writeUTF("");
    }

    // ---------------------------------------------------------------- battle (35, then 51/66 -> 52/67)

    /**
     * Reply 35: battle id, then the enemies (one: the monster the player walked into, with its
     * template group), then the item uses allowed in this battle (the healing items held).
     */
    static byte[] startBattle(Account a, int monsterId, boolean server) throws IOException {
        Battle b = new Battle();
        b.id = ++battles;
        b.monster = monster(a, monsterId);
        b.hp = b.monster.hp();
        b.server = server;
        a.battle = b;
        Monster m = b.monster;
        int stat = m.stat();
        return new W().i(b.id).b(1).s(m.group()).str(m.name()).s(m.level()).i(m.hp()).i(0)
                .s(stat).s(stat).s(stat).s(stat).s(stat).b(-1).b(-1).b(itemUses(a)).packet(35);
    }

    /**
     * One round: the player's action, then the monster's answer if it still stands. Units are
     * coded as in BattleAction: the player by PLAYER, enemies by 10 + their index (0).
     */
    static byte[] round(Account a, Req r) throws IOException {
        int battleId = r.i(0), turn = r.i(1), action = r.i(2), target = r.i(3), itemId = r.i(4);
        Battle b = a.battle;
        if (b == null || b.id != battleId) {
            log(r.id, r.cmd + " round for unknown battle " + battleId + ": answered 50 (battle error)");
            return new W().packet(50);
        }
        Monster m = b.monster;
        List<byte[]> actions = new ArrayList<>();
        int drop = 0, phase = 0;
        String what;
        Skill skill = BATTLE_SKILLS.stream().filter(k -> k.id() == action).findFirst().orElse(null);
        if (skill != null && a.mp < skill.mp()) {
            skill = null;
        }
        if (action == 1 || action > 1000 && (skill == null || skill.target() == 4)) {
            boolean hit = RANDOM.nextInt(10) < 9;
            int damage = Math.max(1, attack(a) - 2 * m.level() + RANDOM.nextInt(4)) * (skill != null ? 3 : 2) / 2;
            damage = hit ? Math.min(damage, b.hp) : 0;
            b.hp -= damage;
            int cost = skill != null ? skill.mp() : 0;
            a.mp -= cost;
            actions.add(action(PLAYER, 10, skill != null ? skill.id() : 0, hit, -damage, -cost, true));
            what = (skill != null ? skill.name() : "攻击") + (hit ? " " + damage : " 未中");
        } else if (skill != null) {
            int heal = restore(a, 30, 0)[0];
            a.mp -= skill.mp();
            actions.add(action(PLAYER, PLAYER, skill.id(), true, heal, -skill.mp(), false));
            what = skill.name() + " +" + heal;
        } else if (action == 4 && a.bag.getOrDefault(itemId, 0) > 0 && STUFF.containsKey(itemId)) {
            int[] got = restore(a, STUFF.get(itemId).hp(), STUFF.get(itemId).mp());
            a.bag.merge(itemId, -1, Integer::sum);
            drop = itemId << 16 | 1;            // one used up
            actions.add(action(PLAYER, PLAYER, 0, true, got[0], got[1], false));
            what = STUFF.get(itemId).name() + " +" + got[0] + " 内力+" + got[1];
        } else if (action == 3) {
            phase = RANDOM.nextInt(10) < 7 ? 3 : 0;
            what = phase == 3 ? "逃跑成功" : "逃跑失败";
        } else {
            what = "待机";
        }
        if (b.hp <= 0) {
            phase = 1;
            int exp = a.exp, gold = a.gold;
            win(a, m);
            a.pushes.add(winnings(a, exp, gold));  // the drop comes with the round
            if (m.drop() != 0) {
                drop = m.drop() << 16 | 0xffff; // one gained
            }
            what += "，" + m.name() + "被打败";
        } else if (phase == 0) {
            boolean hit = RANDOM.nextInt(20) < 17;
            int damage = hit ? Math.min(a.hp, Math.max(1, m.attack() + RANDOM.nextInt(3) - defence(a) / 3)) : 0;
            a.hp -= damage;
            actions.add(action(10, PLAYER, 0, hit, -damage, 0, true));
            what += "；" + m.name() + (hit ? "反击 " + damage : "未中");
            if (a.hp <= 0) {
                phase = 2;
                what += "，战败";
            }
        }
        W w = new W().b(0).i(b.id).s(turn).b(actions.size());
        for (byte[] act : actions) {
            w.bytes(act);
        }
        w.b(PLAYER + 1).i(a.level).i(a.hp).i(a.mp).i(maxHp(a)).i(maxMp(a)).b(0).bool(true).i(drop);
        w.b(-1).i(m.level()).i(b.hp).i(0).i(m.hp()).i(0).b(0).bool(false).i(0);
        w.b(phase);
        if (phase != 0) {
            a.battle = null;
            if (phase == 2) {
                carryHome(a);
            }
        }
        log(r.id, r.cmd + " battle " + b.id + " round " + turn + ": " + what + " (hp " + a.hp + ", " + m.name() + " " + b.hp + ")"
                + (phase == 1 ? " won" : phase == 2 ? " lost" : phase == 3 ? " escaped" : ""));
        return w.packet(r.cmd + 1);
    }

    /** Push 35 that opens a duel on the viewer's phone: the battle, the other player as the one enemy (with its player id), the viewer's item uses. */
    static byte[] duelStart(Battle duel, Account viewer, Account other) throws IOException {
        W w = new W().i(duel.id).b(1).s(0).str(other.name).s(other.level).i(other.hp).i(other.mp);
        for (int stat : stats(other)) {
            w.s(stat);
        }
        return w.b(-1).b(-1).i(other.id).b(itemUses(viewer)).packet(35);
    }

    /** The restoring items held (hp or mp): how many items the player may use in a battle. */
    static int itemUses(Account a) {
        return a.bag.entrySet().stream().filter(e -> {
            Stuff s = STUFF.get(e.getKey());
            return s != null && (s.hp() > 0 || s.mp() > 0);
        }).mapToInt(Map.Entry::getValue).sum();
    }

    /**
     * A duel round (66): kept until the other player has acted too, then played in challenger
     * order and pushed to both as 67, each phone seeing itself as PLAYER and the other as enemy 0.
     * An escape ends the duel for both; the loser is carried home with half its hp.
     */
    static void duelRound(Account a, Req r) throws IOException {
        Battle b = a.battle;
        if (b == null || b.duel == null || b.id != r.i(0)) {
            a.pushes.add(new W().packet(50));
            return;
        }
        int me = b.duel[0] == a ? 0 : 1;
        b.acts[me] = new int[]{r.i(2), r.i(4)};
        if (b.acts[1 - me] == null) {
            log(r.id, "66 duel " + b.id + ": " + a.name + " has acted, waiting for the other");
            return;
        }
        List<int[]> done = new ArrayList<>();   // actor, target (0 challenger, 1 challenged), skill, hit, hp change, actor's mp change, move
        int[] drops = new int[2];
        boolean escaped = false;
        for (int k = 0; k < 2 && !escaped && b.duel[0].hp > 0 && b.duel[1].hp > 0; k++) {
            Account p = b.duel[k], o = b.duel[1 - k];
            int action = b.acts[k][0], item = b.acts[k][1];
            Skill skill = BATTLE_SKILLS.stream().filter(s -> s.id() == action && p.mp >= s.mp()).findFirst().orElse(null);
            int cost = skill != null ? skill.mp() : 0;
            p.mp -= cost;
            if (action == 1 || action > 1000 && (skill == null || skill.target() == 4)) {
                boolean hit = RANDOM.nextInt(10) < 9;
                int damage = hit ? Math.min(o.hp, Math.max(1, attack(p) - defence(o) / 2 + RANDOM.nextInt(4)) * (skill != null ? 3 : 2) / 2) : 0;
                o.hp -= damage;
                done.add(new int[]{k, 1 - k, skill != null ? skill.id() : 0, hit ? 1 : 0, -damage, -cost, 1});
            } else if (skill != null) {
                int heal = restore(p, 30, 0)[0];
                done.add(new int[]{k, k, skill.id(), 1, heal, -cost, 0});
            } else if (action == 4 && p.bag.getOrDefault(item, 0) > 0 && STUFF.containsKey(item)) {
                int[] got = restore(p, STUFF.get(item).hp(), STUFF.get(item).mp());
                p.bag.merge(item, -1, Integer::sum);
                drops[k] = item << 16 | 1;
                done.add(new int[]{k, k, 0, 1, got[0], got[1], 0});
            } else {
                escaped = action == 3;
            }
        }
        boolean over = escaped || b.duel[0].hp <= 0 || b.duel[1].hp <= 0;
        for (int v = 0; v < 2; v++) {
            Account p = b.duel[v], o = b.duel[1 - v];
            W w = new W().b(0).i(b.id).s(r.i(1)).b(done.size());
            for (int[] x : done) {
                w.bytes(action(x[0] == v ? PLAYER : 10, x[1] == v ? PLAYER : 10, x[2], x[3] == 1, x[4], x[5], x[6] == 1));
            }
            w.b(PLAYER + 1).i(p.level).i(p.hp).i(p.mp).i(maxHp(p)).i(maxMp(p)).b(0).bool(true).i(drops[v]);
            w.b(-1).i(o.level).i(o.hp).i(o.mp).i(maxHp(o)).i(maxMp(o)).b(0).bool(false).i(0);
            p.pushes.add(w.b(escaped ? 3 : p.hp <= 0 ? 2 : o.hp <= 0 ? 1 : 0).packet(67));
        }
        for (Account p : over ? b.duel : new Account[0]) {
            p.battle = null;
            if (p.hp <= 0) {
                carryHome(p);
            }
        }
        b.acts = new int[2][];
        log(r.id, "66 duel " + b.id + " round " + r.i(1) + ": " + b.duel[0].name + " hp " + b.duel[0].hp + ", " + b.duel[1].name + " hp " + b.duel[1].hp
                + (escaped ? ", escaped" : over ? ", over" : ""));
    }

    /** What beating monster m gives: exp, gold, its drop in the bag, and the task when it is the wolf. */
    static void win(Account a, Monster m) throws IOException {
        a.exp += 10 * m.level();
        a.gold += 5 * m.level();
        if (m.drop() != 0) {
            a.bag.merge(m.drop(), 1, Integer::sum);
        }
        if (m.id() == WOLF && a.quest == 1) {
            a.kills = 1;
            a.quest = 2;
            a.saved = setVariable(a.saved, QUEST_VAR, 1);
            a.gold += 100;
            if (npcInRoom(a, QUEST_NPC)) {
                a.pushes.add(new W().s(QUEST).i(QUEST_NPC).i(QUEST_NPC).b(3).str(QUEST_TITLE).packet(230));
            }
            a.pushes.add(chat(0, 6, "系统", a.name, "任务完成：" + QUEST_TITLE + "，获得100两"));
            a.pushes.add(titles(a));
        }
    }

    /**
     * Cmd 34, the end of a battle the client fought itself (MainCanvas.sendMoveRequest): byte
     * result (1 won, 2 lost, 3 escaped), int hp (-1 while moving), int mp, int 0, int 0, int the
     * monster's actor id, byte n, n x (int enemy id, byte 1 standing / 2 down). A win gives what a
     * won server battle gives, once per enemy reported down. No reply.
     */
    static void localResult(Account a, Req r) throws IOException {
        int result = r.i(0), hp = r.i(1), down = 0, exp = a.exp, gold = a.gold;
        Monster m = monster(a, r.i(5));
        for (int k = 0; k < r.i(6); k++) {
            down += r.i(8 + 2 * k) == 2 ? 1 : 0;
        }
        a.battle = null;
        a.hp = result == 2 ? maxHp(a) / 2 : hp >= 0 ? hp : a.hp;
        a.mp = r.i(2);
        for (int k = 0; result == 1 && k < down; k++) {
            win(a, m);
        }
        if (result == 1) {
            a.pushes.add(m.drop() == 0 ? winnings(a, exp, gold) : winnings(a, exp, gold, m.drop(), down));
        } else if (result == 2) {
            a.pushes.add(updates(new int[]{13, a.hp - hp}));
        }
        log(r.id, "34 local battle with " + m.name() + ": " + (result == 1 ? "won, " + down + " down" : result == 2 ? "lost" : "escaped")
                + " (hp " + a.hp + ", exp " + a.exp + ", gold " + a.gold + ")");
    }

    /**
     * Cmd 90, an update batch (Player.applyUpdates): ops as pairs (op, int value); then the bag
     * (item format 0) with items as pairs (code, count change), and empty format-2, storage and
     * equipment sections. Every section count is a byte.
     */
    static byte[] updates(int[] ops, int... items) throws IOException {
        return new W().bytes(blob(d -> {
            d.writeByte(ops.length / 2);
            for (int k = 0; k < ops.length; k += 2) {
                d.writeByte(ops[k]);
                d.writeInt(ops[k + 1]);
            }
            d.writeByte(items.length / 2);
            for (int v : items) {
                d.writeByte(v);
            }
            d.write(new byte[3]);
        })).packet(90);
    }

    /** A player beaten in a battle is carried home to recover half its hp (op 13, from the 0 hp of the round). */
    static void carryHome(Account a) throws IOException {
        a.hp = maxHp(a) / 2;
        a.pushes.add(updates(new int[]{13, a.hp}));
    }

    /** Cmd 90 moving piece g between the bag (format 2, count -1 or +1) and the equipment (format 3, put on or taken off). */
    static byte[] moveGear(Gear g, boolean on) throws IOException {
        return new W().bytes(blob(d -> {
            d.writeShort(0);                    // no ops, no bag (format 0) items
            d.writeByte(1);
            bagGear(d, g, on ? -1 : 1);
            d.writeByte(0);                     // storage
            d.writeByte(1);
            gear(d, g, g.id());
        })).packet(90);
    }

    /** A piece in the bag (item format 2): id, price, name, flags (1 enabled), count. */
    static void bagGear(DataOutputStream d, Gear g, int count) throws IOException {
        d.writeInt(g.id());
        d.writeInt(g.price());
        d.writeUTF(g.name());
        d.writeByte(1);
        d.writeByte(count);
    }

    /** The batch after a won battle: the exp gained (shown, op 25) and its total (op 12), the money gained (op 6), the items. */
    static byte[] winnings(Account a, int exp, int gold, int... items) throws IOException {
        return updates(new int[]{25, a.exp - exp, 12, a.exp, 6, a.gold - gold}, items);
    }

    /** A BattleAction blob with one target: actor, target, skill id, hit, hp change, actor's mp change, walk there and back. */
    static byte[] action(int actor, int target, int skillId, boolean hit, int hp, int actorMp, boolean move) throws IOException {
        return blob(d -> {
            d.writeByte(actor);
            d.writeByte(1);
            d.writeByte(target);
            d.writeInt(skillId);
            d.writeInt(0);                      // action id: 0 = the attack pose when there is no skill
            d.writeByte(1);
            d.writeByte(hit ? 1 : 0);
            d.writeByte(1);
            d.writeByte(0);                     // critical
            d.writeByte(1);
            d.writeInt(hp);
            d.writeByte(1);
            d.writeInt(0);                      // mp change
            d.writeByte(1);
            d.writeInt(0);                      // effect value
            d.writeByte(1);
            d.writeInt(0);                      // status change
            d.writeInt(0);                      // actor's hp change
            d.writeInt(actorMp);
            d.writeByte(move ? 1 : 0);
            d.writeByte(move ? 2 : 0);
        });
    }
}
