package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Two players on one stand-in server: the game (phone 1) and a second phone sending plain packets (Phone). */
public class TwoPhonesTest {
    static Phone other;

    @BeforeClass
    public static void login() throws Exception {
        GameRun.login();
        other = new Phone();
        other.send(12, (short) 16, 100, 200, true, (byte) -1);
    }

    private static int screenType() {
        return MainCanvas.currentScreen == null ? -1 : MainCanvas.currentScreen.screenType;
    }

    /** 周围玩家 -> the other player -> option k of 悄悄话, 发起决斗, 邀请入队, 加为好友, 屏蔽玩家. */
    private static void playerMenu(int option) throws Exception {
        GameRun.press('3');
        assertTrue(GameRun.waitFor(() -> screenType() == 20, 5000));
        int index = Arrays.asList(MainCanvas.currentScreen.entries).indexOf(other.name);
        assertTrue(index >= 0);
        for (int i = 0; i < index; i++) GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> screenType() == 24, 5000));
        for (int i = 0; i < option; i++) GameRun.press(GameRun.DOWN);
        if (option >= 0) GameRun.press(GameRun.FIRE);
    }

    private static boolean heard(int channel, String text) {
        for (Object line : ChatMessage.listForChannel(channel)) if (((ChatMessage) line).text.equals(text)) return true;
        return false;
    }

    /** Each sees the other on the map and in 周围玩家, and its moves. */
    @Test
    public void playersSeeEachOther() throws Exception {
        assertTrue(GameRun.waitFor(() -> MainCanvas.getEntityById(other.id) != null, 5000));
        Actor seen = MainCanvas.getEntityById(other.id);
        assertEquals(other.name, seen.name);
        assertEquals(200 / MainCanvas.tileHeight, seen.tileY);                // drawn where it stands, before it moves
        Packet me = other.next(12, MainCanvas.player.id);
        assertEquals(16, me.readShort());
        other.send(12, (short) 16, 140, 200, true, (byte) -1);
        assertTrue(GameRun.waitFor(() -> MainCanvas.getEntityById(other.id).x == 140, 5000));
        playerMenu(-1);                                                       // listed in 周围玩家
        GameRun.toMap();
    }

    /** 世 lines both ways, a whisper and its answer, whispers to others unseen, a blocked player unheard; a letter. */
    @Test
    public void chatWhisperBlockAndLetter() throws Exception {
        MainCanvas.sendPacket((short) 30, new Object[] {new Byte((byte) 0), "大家好", ""}, false, 0L);
        Packet line = other.next(30, MainCanvas.player.id);
        line.readByte();
        assertEquals(Display2.userName, line.readString());
        other.send(30, (byte) 7, "悄悄", "游侠阿飞");
        other.send(30, (byte) 0, "你好", "");
        assertTrue(GameRun.waitFor(() -> heard(0, "你好"), 5000));
        assertFalse(heard(7, "悄悄"));

        MainCanvas.sendPacket((short) 30, new Object[] {new Byte((byte) 7), "在吗", other.name}, false, 0L);
        other.next(30, MainCanvas.player.id);
        other.send(30, (byte) 7, "在", Display2.userName);
        assertTrue(GameRun.waitFor(() -> heard(7, "在"), 5000));
        assertEquals(other.name, GameRun.field(Display2.class, "whisperName"));   // 回复密聊 answers the other player

        MainCanvas.sendPacket((short) 32, new Object[] {other.name, "见信好"}, false, 0L);
        line = other.next(30, MainCanvas.player.id);
        line.readByte();
        line.readString();
        line.readString();
        assertTrue(line.readString().contains("见信好"));

        playerMenu(4);                                                        // 屏蔽玩家
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("87 block " + other.name), 5000));
        other.send(30, (byte) 0, "还在吗", "");
        MainCanvas.sendPacket((short) 30, new Object[] {new Byte((byte) 0), "后来", ""}, false, 0L);
        assertTrue(GameRun.waitFor(() -> heard(0, "后来"), 5000));
        assertFalse(heard(0, "还在吗"));
        GameRun.toMap();
    }

    /** A friend shows 离线 while away, 在线 once the friend-online push (92) comes at its login, and 离线 again, off the map, once its game is closed. */
    @Test
    public void friendComesOnline() throws Exception {
        String friend = other.name;
        other.send(1, "");                                                    // the second phone now plays a new player
        playerMenu(3);                                                        // 加为好友, while the list still holds the friend
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("87 add friend " + friend), 5000));
        GameRun.toMap();
        String[] entry = (String[]) MainCanvas.itemCache.get(new Integer(other.id));
        assertEquals("离线", entry[1]);
        other.send(1, friend);
        assertTrue(GameRun.waitFor(() -> "在线".equals(entry[1]), 5000));
        other.enter();
        assertTrue(GameRun.waitFor(() -> MainCanvas.getEntityById(other.id) != null, 5000));
        other.running = false;
        assertTrue(GameRun.waitFor(() -> "离线".equals(entry[1]), 15000));
        assertNull(MainCanvas.getEntityById(other.id));                      // gone from the map too
        other.running = true;
        other.send(1, friend);
        other.enter();
    }

    /** Invited by the other (40, 41 -> 42 to both): the game's player follows, goes 独立行动 (44) and leaves by 离队; then the reverse, the leader leaving. */
    @Test
    public void teamInviteFollowAndLeave() throws Exception {
        other.send(40, 0, 0, "", MainCanvas.player.id);
        assertTrue(GameRun.waitFor(() -> GameRun.prompting(23), 5000));
        GameRun.press('1');                                                   // 是
        assertTrue(GameRun.waitFor(() -> MainCanvas.inTeam && MainCanvas.followMode == 1, 5000));
        Actor leader = (Actor) MainCanvas.teamMembers.elementAt(0);
        assertEquals(other.id, leader.id);
        assertTrue(leader.ownerId != MainCanvas.player.id);                  // drawn in the team list
        other.send(12, (short) 16, 100, 260, true, (byte) -1);
        assertTrue(GameRun.waitFor(() -> Math.abs(MainCanvas.player.posX - 100) + Math.abs(MainCanvas.player.posY - 260) < 60, 10000));
        GameRun.press(GameRun.SOFT_RIGHT);                                    // 独立行动
        assertTrue(GameRun.waitFor(() -> MainCanvas.followMode == 0, 5000));
        GameRun.toMap();
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('7');                                                   // 离队
        assertTrue(GameRun.waitFor(() -> !MainCanvas.inTeam, 5000));
        other.next(42, -1);
        GameRun.toMap();

        playerMenu(2);                                                        // 邀请入队
        int team = other.next(40).readInt();
        other.send(41, team, (byte) 0, "");
        assertTrue(GameRun.waitFor(() -> MainCanvas.teamLeader && MainCanvas.teamMembers.size() == 2, 5000));
        assertEquals(other.id, ((Actor) MainCanvas.teamMembers.elementAt(1)).ownerId);
        GameRun.toMap();
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('7');                                                   // the leader leaves: the member is told
        Packet told = other.next(42, -1);
        told.readBool();
        assertEquals("队长离开了队伍，队伍已解散", told.readString());
        GameRun.toMap();
    }

    private static BattleView battle() {
        return screenType() == 18 ? MainCanvas.currentScreen.getPanel() : null;
    }

    /** A duel refused (63: the challenger is told), then one accepted (64): 35 opens it on both, rounds go 66 -> 67 to the end, the other's HP as the stand-in has it, and both walk again. */
    @Test
    public void duelRefusedThenFoughtToTheEnd() throws Exception {
        playerMenu(1);                                                        // 发起决斗
        other.next(60, MainCanvas.player.id);
        other.send(63, (byte) 0, "拒绝PK", MainCanvas.player.id);
        assertTrue(GameRun.waitFor(() -> heard(6, other.name + "拒绝了你的决斗"), 5000));
        GameRun.toMap();

        playerMenu(1);
        other.next(60, MainCanvas.player.id);
        other.send(64, MainCanvas.player.id, (short) 16);
        int id = other.next(35).readInt();
        assertTrue(GameRun.waitFor(() -> battle() != null, 5000));
        assertTrue(BattleView.showEnemyDetails);
        BattleUnit enemy = (BattleUnit) battle().enemyUnits.elementAt(0);
        assertEquals(other.id, enemy.id);
        for (int turn = 0; turn < 40 && !GameRun.serverSaid(", over"); turn++) {
            other.send(66, id, (short) turn, 1, -MainCanvas.player.id, -1);
            int played = turn + 1;
            do {                                                              // 攻 the other player, again if a key was missed
                assertTrue(GameRun.waitFor(() -> battle() == null || battle().state == 1, 20000));
                GameRun.press(GameRun.FIRE);
                GameRun.press(GameRun.FIRE);
            } while (!GameRun.waitFor(() -> GameRun.serverLines("66 duel " + id + " round").size() == played, 3000));
            other.next(67);
            assertTrue(GameRun.waitFor(() -> battle() == null || battle().state == 1, 20000));
            String said = GameRun.serverLines("66 duel " + id + " round").get(turn);                               // (the last names the loser's hp once carried home)
            if (!said.contains(", over")) assertEquals(said, Integer.parseInt(said.replaceAll(".*" + other.name + " hp (\\d+).*", "$1")), enemy.currentHp);
        }
        assertTrue(GameRun.serverSaid("66 duel " + id + " round 0"));
        assertTrue(GameRun.waitFor(() -> battle() == null, 10000));
        GameRun.toMap();
        int x = MainCanvas.player.posX;
        GameRun.hold(x < 160 ? GameRun.RIGHT : GameRun.LEFT, 600);
        assertTrue(MainCanvas.player.posX != x);
    }
}
