package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The commands a player reaches on the map: the main menu (soft-left, categories, digit
 * shortcuts) and the hot keys. Each screen opens, paints without errors and goes back.
 */
public class MainMenuTest {

    @BeforeClass
    public static void login() throws Exception {
        GameRun.login();
    }

    private static int screenType() {
        return MainCanvas.currentScreen == null ? -1 : MainCanvas.currentScreen.screenType;
    }

    private static String formTitle() {
        Displayable d = MainCanvas.display.getCurrent();
        return d == MainCanvas.instance ? null : d.getTitle();
    }

    private static void keys(String keys) throws Exception {
        for (char k : keys.toCharArray()) GameRun.press(k);
    }

    /** Opens by the keys, checks the screen type (Integer) or form title (String), paints it, goes back to back. */
    private static void check(String what, String keys, Object opens, int back) throws Exception {
        keys(keys);
        if (opens instanceof String) {
            assertTrue(what, GameRun.waitFor(() -> opens.equals(formTitle()), 5000));
            GameRun.formCommand("返回");
        } else {
            assertTrue(what + " opened " + screenType(), GameRun.waitFor(() -> screenType() == (Integer) opens, 5000));
            assertEquals(what, "", GameRun.paintErrors());
            GameRun.press(GameRun.SOFT_RIGHT);
        }
        assertTrue(what + " went back to " + screenType(), GameRun.waitFor(() -> screenType() == back && formTitle() == null, 5000));
        GameRun.toMap();
    }

    @Test
    public void mainMenuCommandsOpenTheirScreens() throws Exception {
        Object[][] table = {
            {"物品背包", "1", 6}, {"武器装备", "2", 6}, {"人物属性", "31", 9}, {"人物状态", "32", 9},
            {"战斗技能", "33", 10}, {"武艺列表", "34", 15}, {"经验显示", "35", 5}, {"任务查看", "4", 23},
            {"周围玩家", "51", 20}, {"好友列表", "53", 20}, {"黑名单", "54", 20}, {"帮派查看", "55", 5},
            {"飞鸽传书", "56", "飞鸽传书"}, {"发起聊天", "61", "发起聊天"}, {"聊天记录", "63", 25},
            {"功能选项", "81", 27}, {"呼叫GM", "84", "呼叫GM"},
        };
        for (Object[] row : table) {
            GameRun.press(GameRun.SOFT_LEFT);
            assertEquals(3, screenType());
            assertEquals("", GameRun.paintErrors());
            check((String) row[0], (String) row[1], row[2], 3);
        }

        GameRun.press(GameRun.SOFT_LEFT);                                     // 队伍状态 names no screen: open is not
        MainCanvas.backScreen = null;                                     // called (it sets the screen to go back to)
        keys("52");
        assertNull(MainCanvas.backScreen);
        GameRun.press(GameRun.FIRE);
        assertNull(MainCanvas.backScreen);
        assertEquals(3, screenType());
        GameRun.toMap();

        GameRun.press(GameRun.SOFT_LEFT);                                     // in the menu's table, in no category
        MainCanvas.currentScreen.open("联机帮助");
        check("联机帮助", "", 27, 3);
        GameRun.press(GameRun.SOFT_LEFT);
        MainCanvas.currentScreen.open("生活技能");
        assertTrue(GameRun.waitFor(() -> screenType() == 4, 5000));
        assertEquals("采摘熟练度: 10", Display2.textLines[3]);
        assertEquals("", GameRun.paintErrors());
        GameRun.press(GameRun.FIRE);                                          // 确定 closes the page
        assertTrue(GameRun.waitFor(() -> screenType() == -1, 5000));

        GameRun.press(GameRun.SOFT_LEFT);
        keys("82");                                                           // 脱离卡死
        assertTrue(GameRun.waitFor(() -> screenType() == -1 && GameRun.shown("您没有卡死"), 5000));
        GameRun.toMap();

        GameRun.press(GameRun.SOFT_LEFT);
        keys("7");                                                            // 创建队伍, then 离队 in its place
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("42 team created") && MainCanvas.inTeam
                && MainCanvas.findMember(MainCanvas.player.id) != null, 5000));
        GameRun.toMap();
        GameRun.press(GameRun.SOFT_LEFT);
        keys("7");
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("44 team mode 2") && !MainCanvas.inTeam, 5000));
        GameRun.toMap();
    }

    /** An action of higher priority (the talk prompt) takes each queued box of lower priority off the queue, side by side ones too. */
    @Test
    public void promptTakesEveryLowerBoxOffTheQueue() throws Exception {
        MainCanvas.showMessage("第一条", (byte) 3);
        MainCanvas.showMessage("第二条", (byte) 3);
        Skill prompt = new Skill(6, 2, 1);
        prompt.names[0] = "和村长对话?";
        MainCanvas.addAction(prompt);
        boolean left = GameRun.shown("第一条") || GameRun.shown("第二条");
        MainCanvas.pendingEvents.removeElement(prompt);
        GameRun.toMap();
        assertFalse(left);
    }

    /** 功能选项: each row steps the setting MainCanvas.applyConfig reads; back saves them (141). */
    @Test
    public void optionsStepTheSettingsTheGameReads() throws Exception {
        GameRun.press(GameRun.SOFT_LEFT);
        keys("81");
        assertTrue(GameRun.waitFor(() -> screenType() == 27, 5000));
        String[] before = {"小地图: 开", "头顶显示: 帮派", "界面偏移: 关", "文字描边: 开", "显示玩家数: 20"};
        String[] after = {"小地图: 关", "头顶显示: 称号", "界面偏移: 开", "文字描边: 关", "显示玩家数: 5"};
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i], MainCanvas.currentScreen.options[i]);
            GameRun.press(GameRun.FIRE);
            assertEquals(after[i], MainCanvas.currentScreen.options[i]);
            GameRun.press(GameRun.DOWN);
        }
        GameRun.press(GameRun.SOFT_RIGHT);
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid("141 settings saved [0, 1, 0, 0, 1, 1, 2, 1, 0, 0]"), 5000));
        assertEquals(true, MainCanvas.minimapHidden);
        assertEquals((short) 1, MainCanvas.shake);                            // the title over the name
        assertEquals((byte) 2, GameRun.field(MainCanvas.class, "renderMode"));  // plain text
        assertEquals((byte) 5, GameRun.field(MainCanvas.class, "maxVisibleActors"));
        GameRun.toMap();
    }

    /** 战斗技能: the main art moves one row per key; the changed setup is saved (43) through screen 7. */
    @Test
    public void skillSlotSetupIsSavedThroughTheResultPanel() throws Exception {
        GameRun.press(GameRun.SOFT_LEFT);
        keys("33");
        assertTrue(GameRun.waitFor(() -> screenType() == 10, 5000));
        Player p = MainCanvas.player;
        int art = p.pendingCounts[0];
        int[] keys = {GameRun.FIRE, GameRun.DOWN, GameRun.FIRE,               // main art: the next one
            GameRun.DOWN, GameRun.FIRE, GameRun.DOWN, GameRun.FIRE};          // slot 1: the second skill
        for (int key : keys) GameRun.press(key);
        assertEquals((art + 1) % Display2.slotNames.length, p.pendingCounts[0]);
        assertEquals(1002, p.pendingCounts[1]);
        assertEquals("", GameRun.paintErrors());
        GameRun.press(GameRun.SOFT_RIGHT);                                    // asks to save, 是 chosen
        assertTrue(Display2.confirmPending);
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> screenType() == 7, 5000));
        assertEquals("", GameRun.paintErrors());
        String sent = "43 skill slots [" + p.pendingCounts[0] + ", 1002, ";
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid(sent + "0, 0] saved"), 5000));
        GameRun.press(GameRun.FIRE);                                          // the panel slides out
        assertTrue(GameRun.waitFor(() -> screenType() == -1, 5000));
        assertTrue(GameRun.waitFor(() -> p.counts[1] == 1002, 5000));        // the answer is taken on the map
        assertEquals("the main art 经验显示 names", p.counts[0], p.equipIds[0]);
        GameRun.toMap();
    }

    /** A piece in the bag is put on with fire (33, type 2) and taken off again in 武器装备 (33, type 3). */
    @Test
    public void equipmentIsPutOnFromTheBagAndTakenOff() throws Exception {
        Player p = MainCanvas.player;
        assertEquals("铁剑", p.equipment[7].name);                            // 主手
        Object[] rows = new Object[12];
        java.lang.reflect.Method details = Item.class.getDeclaredMethod("fillEquipmentInfo", Object[].class, java.util.Hashtable.class, boolean.class);
        details.setAccessible(true);
        details.invoke(p.equipment[7], rows, new java.util.Hashtable(), false);
        assertTrue(java.util.Arrays.asList(rows).contains("攻击:1-2"));
        GameRun.press(GameRun.SOFT_LEFT);
        keys("1");
        GameRun.press(GameRun.DOWN);                                          // 金创药, then 皮帽
        GameRun.press(GameRun.FIRE);
        assertTrue(GameRun.waitFor(() -> "皮帽".equals(p.equipment[0].name) && GameRun.inBag(503) == 0, 5000));
        GameRun.toMap();
        GameRun.press(GameRun.SOFT_LEFT);
        keys("2");
        GameRun.press(GameRun.FIRE);                                          // 头部: 皮帽
        assertTrue(GameRun.waitFor(() -> p.equipment[0].type == -1 && GameRun.inBag(503) == 1, 5000));
        GameRun.toMap();
    }

    /** 改变称号: the chosen title (141) comes back as the nickname shown over the name (90, op 62). */
    @Test
    public void chosenTitleBecomesTheNickname() throws Exception {
        keys("9");
        assertTrue(GameRun.waitFor(() -> screenType() == 22 && Display2.titleList.size() > 0, 5000));
        GameRun.press(GameRun.FIRE);
        GameRun.press(GameRun.FIRE);                                          // 新手, 是
        java.lang.reflect.Field nickname = Player.class.getDeclaredField("nickname");
        nickname.setAccessible(true);
        assertTrue(GameRun.waitFor(() -> { try { return "新手".equals(nickname.get(MainCanvas.player)); } catch (Exception e) { return false; } }, 5000));
        GameRun.toMap();
    }

    @Test
    public void hotKeysOnTheMapOpenTheirScreens() throws Exception {
        Object[][] table = {
            {"发起聊天", "0", "发起聊天"}, {"打开菜单", "1", 3}, {"周围玩家", "3", 20}, {"休息", "5", 26},
            {"改变称号", "9", 22}, {"聊天记录", "*", 25},
        };
        for (Object[] row : table) {
            check((String) row[0], (String) row[1], row[2], -1);
        }
        keys("#");                                                            // 回复密聊 with no whisper yet
        assertTrue(GameRun.waitFor(() -> GameRun.shown("没有可回复的密聊"), 5000));
        GameRun.toMap();
        short minimap = MainCanvas.configValues[1];
        keys("7");                                                            // 地图开关
        assertTrue(GameRun.waitFor(() -> MainCanvas.configValues[1] != minimap, 5000));
        assertEquals(MainCanvas.configValues[1] == 1, GameRun.field(MainCanvas.class, "minimapHidden"));
        String saved = "141 settings saved " + java.util.Arrays.toString(MainCanvas.configValues);   // for the next login
        assertTrue(GameRun.waitFor(() -> GameRun.serverSaid(saved), 5000));
        keys("7");
        assertTrue(GameRun.waitFor(() -> MainCanvas.configValues[1] == minimap, 5000));
    }
}
