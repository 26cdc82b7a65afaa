package unnamed;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** The NPC service screens: 王掌柜's wares (screen 14) and 李师傅's skill tree (screen 21), each sending 98 (a learned skill only once). */
public class NpcServiceTest {

    private static void hold(int key, BooleanSupplier until) throws Exception {
        MainCanvas.instance.keyPressed(key);
        boolean reached = GameRun.waitFor(until, 20000);
        MainCanvas.instance.keyReleased(key);
        assertTrue(reached);
    }

    /** From below the NPC's column: walks to the row, the column, then up into it and confirms the talk. */
    static void talkTo(int tileX, int belowY, int screenType) throws Exception {
        Player p = MainCanvas.player;
        hold(p.getTileY() < belowY ? GameRun.DOWN : GameRun.UP, () -> p.getTileY() == belowY);
        hold(p.getTileX() < tileX ? GameRun.RIGHT : GameRun.LEFT, () -> p.getTileX() == tileX);
        hold(GameRun.UP, () -> GameRun.prompting(6));
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == screenType, 10000));
        assertEquals("", GameRun.paintErrors());
    }

    @Test
    public void waresAreBoughtAndASkillIsLearned() throws Exception {
        GameRun.login();
        talkTo(12, 10, 14);
        assertArrayEquals(new Object[] {"金创药 20两", "回气丹 30两"}, MainCanvas.currentScreen.entries);
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("98 npc 6 entry 1: 买到回气丹"), 5000));
        GameRun.press(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> GameRun.shown("买到回气丹"), 5000));
        assertTrue("the 90 batch puts it in the bag", GameRun.waitFor(() -> GameRun.inBag(2) == 1, 5000));
        assertEquals(200 - 30, MainCanvas.player.money);                // money, shown as 钱
        GameRun.toMap();
        MainCanvas.player.attrValues[24] = 5;
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.press('1');                                                   // 物品背包: 金创药, 回气丹
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameRun.shown("使用了回气丹"), 5000));
        assertEquals(5 + 30, MainCanvas.player.attrValues[24]);              // MP
        GameRun.toMap();
        talkTo(12, 11, 14);                                                   // bought again after the last one was used
        GameRun.press(GameRun.DOWN);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameRun.inBag(2) == 1, 5000));
        GameRun.toMap();

        talkTo(3, 14, 21);
        GameRun.press(GameRun.RIGHT);                                         // 采药, then 吐纳术
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("98 npc 7 entry 130: 学会了吐纳术"), 5000));
        assertNull(MainCanvas.currentScreen);
        assertTrue(GameRun.waitFor(() -> GameRun.shown("学会了吐纳术"), 5000));

        // learned (op 83): reopened, 吐纳术 is not asked for again, and 武艺列表 lists it after 重击, 疗伤, 采药
        assertTrue(GameRun.waitFor(() -> Player.learnedSkills[2], 5000));
        GameRun.toMap();
        talkTo(3, 17, 21);
        GameRun.press(GameRun.RIGHT);
        GameRun.press(GameRun.FIRE);
        assertEquals(21, MainCanvas.currentScreen.screenType);
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.toMap();
        GameRun.press(GameRun.SOFT_LEFT);
        for (int key : new int[] {'3', '4', GameRun.DOWN, GameRun.DOWN, GameRun.DOWN}) GameRun.press(key);
        assertEquals(3, MainCanvas.currentScreen.cursor);
        assertFalse(GameRun.serverSaid("你已经学会了吐纳术"));
    }
}
