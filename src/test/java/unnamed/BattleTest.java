package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Walking into monsters: a server battle fought to the end, then a local one lost, fled from and fought to the end, then a server one lost. */
public class BattleTest {

    private static BattleView view() {
        return MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 18 ? MainCanvas.currentScreen.getPanel() : null;
    }

    static boolean inBattle() {
        return view() != null;
    }

    /** Waits for the battle menu (or the end of the battle), then presses the keys. */
    static void round(int... keys) throws Exception {
        assertTrue("battle menu", GameRun.waitFor(() -> !inBattle() || view().state == 1, 20000));
        for (int key : keys) {
            if (inBattle()) GameRun.press(key);
        }
    }

    /** A type-0 item of the bag with one stats entry. */
    private static Item charm(int[] entry) {
        Item item = new Item((byte) 0);
        item.itemId = 99;
        item.name = "符";
        item.bonus = 1;
        item.stats = new ItemStats();
        item.stats.entries.addElement(entry);
        return item;
    }

    @Test
    public void compactingAGroupKeepsTheSlotsAfterAFreedOne() {
        BattleUnit unit = new EnemyUnit(null, 0);
        unit.slotKeys[0] = new int[] {0, 5, 6, 0, 0};
        unit.slotCounts[0] = 3;
        unit.compactSlots();
        assertEquals(2, unit.slotCounts[0]);
        assertEquals(6, unit.slotKeys[0][1]);
    }

    @Test
    public void serverThenLocalBattlesAreFoughtToTheEnd() throws Exception {
        GameRun.login();
        NpcServiceTest.talkTo(12, 10, 14);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);                                                 // a 回气丹
        assertTrue(GameRun.waitFor(() -> GameRun.inBag(2) == 1, 5000));
        GameRun.toMap();
        Actor wolf = MainCanvas.monsters[0];
        assertTrue(GameRun.walkTo(wolf.x, wolf.y, BattleTest::inBattle, 30000));
        assertTrue(GameRun.serverSaid("with 野狼 (server rounds)"));
        BattleView view = view();
        assertTrue(view.mode != 0);
        BattleUnit enemy = (BattleUnit) view.enemyUnits.elementAt(0);
        assertEquals(wolf.count, enemy.rank);
        assertEquals(0, enemy.index);
        assertEquals("3 金创药 and the 回气丹", 4, MainCanvas.player.itemCount);

        round(GameRun.LEFT, GameRun.FIRE, GameRun.FIRE, GameRun.FIRE);             // 技: 重击 on the wolf
        round(GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE);           // 药: 金创药
        round();
        assertTrue("healed above 100", MainCanvas.player.currentHp > 100);
        int spent = MainCanvas.player.currentMp;
        round(GameRun.FIRE, GameRun.DOWN, GameRun.FIRE);                           // 药: 回气丹, the last of the last row
        round(GameRun.FIRE, GameRun.FIRE);                                         // 药 again: back on 金创药
        round(GameRun.LEFT);
        assertTrue(GameRun.serverSaid("round 2: 回气丹"));
        assertTrue(GameRun.serverSaid("round 3: 金创药"));
        assertTrue("MP back", MainCanvas.player.currentMp > spent);
        for (int i = 0; i < 12 && inBattle(); i++) {
            round(GameRun.FIRE, GameRun.FIRE);                                       // 攻
        }
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen == null, 20000));
        assertTrue(GameRun.serverSaid("round 0: 重击"));
        assertTrue(GameRun.serverSaid("round 1: 金创药"));
        assertTrue(GameRun.serverSaid("野狼被打败"));
        assertEquals(16, MainCanvas.currentRoomId);
        java.lang.reflect.Field cols = MainCanvas.class.getDeclaredField("mapCols");
        cols.setAccessible(true);
        assertEquals((short) 20, cols.get(null));              // the room's map, not the 15-column battle map
        assertFalse(wolf.active);
        boolean pelt = false;
        for (int i = 0; i < MainCanvas.player.bag.size(); i++) {
            pelt |= ((Item) MainCanvas.player.bag.elementAt(i)).itemId == 20;
        }
        assertTrue("the wolf's pelt is in the bag", pelt);
        assertTrue("the 获得 box, on the map", GameRun.waitFor(() -> GameRun.prompting(4), 5000));
        GameRun.toMap();
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('3');
        GameRun.press('5');                                                      // 经验显示
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen.text.contains("经验: 20\n"), 5000));
        GameRun.toMap();

        // the boar has no server flag: it fights locally (loading target 50, BattleView mode 0), the
        // client resolves the rounds and reports the end with 34. First it beats the player, who
        // comes in with 1 hp: the server answers the loss with a batch (90) giving back its hp.
        assertTrue(GameRun.walkTo(164, 380, () -> MainCanvas.currentRoomId == 17 && Display2.loaded && MainCanvas.currentScreen == null, 30000));
        Actor boar = MainCanvas.monsters[0];
        assertFalse(boar.storage);
        Player player = MainCanvas.player;
        player.attrValues[23] = 1;
        assertTrue(GameRun.walkTo(boar.x, boar.y, BattleTest::inBattle, 30000));
        view = view();
        assertEquals("hp/mp in the second battle", 1 + "/" + player.attrValues[24], player.currentHp + "/" + player.currentMp);
        for (int i = 0; i < 12 && inBattle(); i++) {
            round(GameRun.FIRE, GameRun.FIRE);                                       // 攻
        }
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen == null, 20000));
        assertEquals(2, view.battleResult);
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("34 local battle with 野猪: lost (hp " + player.attrValues[23] + ","), 10000));
        assertTrue(player.attrValues[23] > 0);
        assertTrue(GameRun.waitFor(() -> GameRun.prompting(4), 5000));
        GameRun.toMap();

        // then fled from, after 药 found nothing to use in a bag of equipment alone
        assertTrue(GameRun.walkTo(boar.x, boar.y, BattleTest::inBattle, 30000));
        assertTrue(GameRun.serverSaid("with 野猪 (local)"));
        assertEquals(0, view().mode);
        java.util.Vector bag = player.bag;
        player.bag = new java.util.Vector();
        for (Object item : bag) if (((Item) item).type != 0) player.bag.addElement(item);
        assertFalse(player.bag.isEmpty());
        round(GameRun.RIGHT, GameRun.FIRE);                                          // 药
        assertTrue("无物品可用", GameRun.waitFor(() -> view().state == 111, 5000));
        player.bag = bag;
        GameRun.press(GameRun.DOWN);                                                 // the message goes

        // 药 lists a conditioned item once when two passive entries name its condition skill
        short[][] passives = player.passiveSkills;
        player.passiveSkills = new short[][] {passives[0], passives[0]};
        player.bag = new java.util.Vector();
        player.bag.addElement(charm(new int[] {passives[0][0], 1, 100, 0, 0, 1, 0, 0}));
        round(GameRun.RIGHT, GameRun.FIRE);
        assertTrue("item menu", GameRun.waitFor(() -> view().state == 7, 5000));
        assertEquals(1, ((String[]) GameRun.member(BattleView.class, "itemNames").get(view())).length);
        GameRun.press(GameRun.SOFT_RIGHT);
        player.passiveSkills = passives;
        player.bag = bag;

        // a basic item's effect that passes its rate roll and needs no second roll is learned
        SkillTemplate calm = new SkillTemplate();
        calm.id = 3001;
        calm.kind = 5;
        calm.levelData = new short[][] {new short[8]};
        calm.levelEffects = new short[][][] {new short[0][]};
        calm.attributes = new byte[5];
        ((java.util.Hashtable) GameRun.field(SkillTemplate.class, "table")).put(3001, calm);
        assertTrue(charm(new int[] {player.skills[0][0], 0, 100, 0, 3001, 1, 0, 0}).useItem(player, new BattleUnit[] {player}, new java.util.Vector()));
        assertNotNull(player.findSlot(3001, 1));

        // one living ally at a time: the cursor passes over a downed one
        round();
        java.util.Vector units = view().playerUnits;
        Player downed = new Player(player.sprite, (short) 0, (short) 0);
        downed.stateFlags |= 1;
        view().playerUnits = new java.util.Vector(java.util.Arrays.asList(player, downed, new Player(player.sprite, (short) 0, (short) 0)));
        java.lang.reflect.Field cursor = GameRun.member(BattleView.class, "cursor");
        cursor.set(view(), 0);
        view().state = 11;
        GameRun.press(GameRun.DOWN);
        assertEquals(2, cursor.get(view()));
        GameRun.press(GameRun.SOFT_RIGHT);
        view().playerUnits = units;
        round(GameRun.DOWN, GameRun.FIRE);                                           // 逃
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen == null && GameRun.serverSaid("34 local battle with 野猪: escaped"), 20000));

        // then fought to its end: a skill, a potion, then attacks
        assertTrue(GameRun.walkTo(boar.x, boar.y, BattleTest::inBattle, 30000));
        view = view();
        assertEquals(0, view.mode);
        enemy = (BattleUnit) view.enemyUnits.elementAt(0);
        int boarHp = enemy.attrValues[23], hp = player.attrValues[23], mp = player.attrValues[24], items = player.itemCount;
        round(GameRun.LEFT, GameRun.FIRE, GameRun.FIRE, GameRun.FIRE);             // 技: 重击 on the boar
        assertTrue(GameRun.waitFor(() -> view().state == 1, 20000));
        assertEquals(1, view.rounds);
        assertTrue(enemy.attrValues[23] < boarHp);
        assertEquals(mp - 5, player.attrValues[24]);
        assertTrue("the boar struck back", player.attrValues[23] < hp);
        round(GameRun.RIGHT, GameRun.RIGHT, GameRun.FIRE, GameRun.FIRE);           // 药: 金创药
        assertTrue(GameRun.waitFor(() -> view().state == 1, 20000));
        assertEquals(items - 1, player.itemCount);
        round(GameRun.LEFT);
        for (int i = 0; i < 12 && inBattle(); i++) {
            round(GameRun.FIRE, GameRun.FIRE);                                       // 攻
        }
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen == null, 20000));
        assertEquals(1, view.battleResult);
        // the exp (op 12) and money (op 6) of both won battles came with their batches
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("34 local battle with 野猪: won, 1 down (hp " + player.attrValues[23]
            + ", exp " + player.exp + ", gold " + player.money + ")"), 10000));
        assertTrue(player.exp > 0);
        assertEquals(17, MainCanvas.currentRoomId);
        assertFalse(boar.active);

        // the bear (a server battle) beats the player, who is back on the map with half its hp
        assertTrue(GameRun.waitFor(() -> GameRun.prompting(4), 5000));
        GameRun.toMap();
        Actor bear = MainCanvas.monsters[1];
        assertTrue(GameRun.walkTo(bear.x, bear.y, BattleTest::inBattle, 30000));
        view = view();
        for (int i = 0; i < 12 && inBattle(); i++) {
            round(GameRun.FIRE, GameRun.FIRE);                                       // 攻
        }
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen == null, 20000));
        assertEquals(2, view.battleResult);
        assertTrue(GameRun.serverSaid("，战败 (hp 57, 黑熊"));
        assertTrue(GameRun.waitFor(() -> player.attrValues[23] == 57, 10000));
        assertEquals(17, MainCanvas.currentRoomId);

        // logged in again (更换角色, 快速进入): the hp it left with
        GameRun.toMap();
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('8');
        GameRun.press('3');
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 0, 5000));
        assertTrue(GameRun.enter());
        assertEquals(57, MainCanvas.player.attrValues[23]);
    }
}
