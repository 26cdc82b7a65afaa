/*
 * Runs the game's screens. Each screen object is picked by its type byte, and the constructor sets
 * the fields that type needs. open() turns a menu command into a new screen and records the
 * current one in MainCanvas.backScreen so the new screen can return to it. Login and loading run
 * run() on a background thread. That thread sends a request and then polls a static field until
 * handleResponse, called for each incoming packet, fills it in (loaded for maps, battleStart for
 * battles) or the wait runs out. The update methods read keys and change state, and the draw
 * methods paint from that state. Static fields such as page, pageCount and repaintNeeded are
 * shared by every screen and every helper, so whichever screen drew or reset them last decides
 * their values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * One screen of the game, chosen by its type byte. MainCanvas keeps the current one in
 * currentScreen and the one to go back to in backScreen; its paint and run loops switch on
 * screenType and call the per-type draw and update methods here. The statics hold the fonts and
 * metrics, the drawing helpers, the network link and the tables the screens share.
 *
 * Types: 0 title, 1/3/8/11 hosted BaseScreen bodies (3 = MainMenu), 2 loading (map, battle,
 * tip), 4 text page, 5 text box, 6 item list (bag, equipment), 7 skill-setup result, 9 attribute
 * and status pages, 10 skill slots, 12 text input form, 14 NPC services, 15 learned skills,
 * 18 battle, 19 server page, 20 player lists, 21 NPC skill tree, 22 titles, 23 quest log,
 * 24 player actions, 25 chat log, 26 single choice, 27 options and help.
 */
public final class Display2 implements Runnable, CommandListener {

    // ---- fonts and metrics
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * These metrics are computed once from the medium system font when the class loads; assigning
     * another Font to font later does not update any of them.
     */
    public static int fontHeight = font.getHeight();
    public static int fontAscent = font.getBaselinePosition();
    /**
     * Each text row leaves a two-pixel gap under the glyphs; rowHeight starts equal to it and is
     * the step drawWrappedText uses between lines.
     */
    public static int lineHeight = fontHeight + 2;
    public static int rowHeight = lineHeight;
    /**
     * The width of one sample wide character; callers divide the view width by it, less 2, to get
     * characters per line for drawWrappedText (176 pixels at 12 per character gives 12).
     */
    public static int charWidth = font.charWidth('\u554a');
    public static int charSpacing = 2;
    public static int iconWidth = 12;
    /**
     * Height of a full-screen page's title row; drawFrame draws its rule at this y and every list
     * starts a few pixels below it.
     */
    public static int headerHeight = lineHeight + 6;
    // rows of a paged dialog, and options per page of a script choice
    public static int maxRows = 5;
    public static int pageSize = 5;

    // ---- paging and redraw
    public static int page = 1;
    /**
     * drawWrappedText overwrites this on every call, so the page keys in the update methods cycle
     * against the page count from the last paint.
     */
    public static int pageCount = 1;
    /**
     * Set by the constructor, by getPanel for battles, by the refresh helpers and by every key
     * handler that changed something; this class only sets it and never clears it.
     */
    public static boolean repaintNeeded = true;
    public static boolean pageChanged;
    // set when a map has been loaded: the loading screen then repaints the new map
    public static boolean redrawAll;

    // ---- network and session
    public static String url;
    /**
     * Created by the first login attempt and kept across later logins; send() returns 0 while it
     * is null.
     */
    public static NetClient network;
    public static Vector responses = new Vector();
    public static boolean connected;
    public static boolean active;
    public static boolean loaded;
    public static boolean busy;
    public static boolean ready;
    public static boolean errorShown;
    public static boolean inFatal;
    public static boolean canRecover;
    public static String userName;
    public static String displayName;
    public static boolean locked;
    /**
     * readPage falls back to these bytes when the screen has no dataBytes of its own.
     */
    public static byte[] pendingData;
    public static boolean saveRequested;
    // the last whisper partner, for 回复密聊
    private static String whisperName;
    // the battle-start reply the battle loader waits for
    private static Packet battleStart;

    // ---- title screen
    public static Image bgImage;
    public static int[] bgColors = {0x101828, 0x182840};

    // ---- dialogs and HUD
    public static DialogBox dialog;
    /**
     * The -1 notice assigns dialog, activeDialog and popup the same DialogBox, and
     * DialogBox.refresh clears all three together.
     */
    public static DialogBox activeDialog;
    public static Vector messageQueue = new Vector();
    public static DialogBox popup;
    /**
     * Picks how a successful 87 reply is stored: 1 calls setUserStatus with the level, any other
     * value setUserName; the reply sets it back to 0 either way.
     */
    public static int requestState;
    public static String requestTarget;

    // ---- skill slots, arts and elements
    public static final String[] slotNames = {"\u5251\u672f", "\u5200\u672f", "\u5315\u9996\u672f", "\u6756\u672f"};
    /**
     * Both names refer to the same array as slotNames, so a change to one element shows through
     * all three.
     */
    public static final String[] equipSlotNames = slotNames;
    public static final String[] skillSlots = slotNames;
    public static int skillCount = 128;
    // slots below sectionBounds[2] hold the main art, the others a battle skill
    public static final int[] sectionBounds = {0, 1, 1};
    /**
     * Flipped by askSave: the first exit from a changed slot setup sets it, the second clears it;
     * opening the skill screen and saving also clear it.
     */
    public static boolean confirmPending;
    /**
     * skillGrid[b] lists the cells of branch b in reading order, each as row * 3 + column;
     * skillTree[row][b] holds the skill ids of tier row.
     */
    public static byte[][] skillGrid = new byte[0][];
    public static byte[][][] skillTree = new byte[3][0][];
    /**
     * Rebuilt by packet 140; each entry is a String[] from readStrings, and drawTitles shows
     * entry[2] when the entry has one, otherwise entry[0] and entry[1] joined by a dash.
     */
    public static Vector titleList = new Vector();
    /**
     * Eight names, one for each entry of elementDescriptions at the same index.
     */
    public static final String[] elementNames = {
        "\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f", "\u98ce", "\u96f7", "\u6bd2"
    };
    public static final String[] elementDescriptions = {
        "\u514b\u6728", "\u514b\u571f", "\u514b\u706b", "\u514b\u91d1", "\u514b\u6c34", "\u514b\u96f7", "\u514b\u98ce", "\u65e0\u514b"
    };
    /**
     * Loaded when the bag opens; drawItemList animates it beside the cursor row.
     */
    public static SpriteSheet lightSprite;

    // ---- text page (type 4)
    public static boolean arrowAnimating;
    /**
     * drawTextPage sets arrowAnimating and adds arrowOffset to the arrow's y; nothing in this
     * class changes arrowOffset, arrowDirection or arrowRange.
     */
    public static int arrowDirection;
    public static int arrowOffset;
    public static int arrowRange = 4;
    public static int scrollMode;
    /**
     * Static, so every text page shows the lines the last 生活技能 command wrote here.
     */
    public static String[] textLines;

    // ---- loading screen skip
    public static boolean skipAllowed;
    public static boolean closeOnSkip;

    // ---- script and gathering state
    public static boolean sceneActive;
    /**
     * Cleared when a room load starts and set, together with sceneActive, only after the map has
     * arrived.
     */
    public static boolean mapLoaded;
    public static int scriptId;
    public static boolean scriptRunning;
    public static int scriptParam;
    public static String scriptText;
    public static boolean scriptVisible;
    public static boolean dialogOpen;
    public static boolean menuOpen;
    public static boolean gatherRunning;
    public static int gatherResult;

    // ---- edit answers and forms
    public static int[] pendingRequest;
    public static String inputTitle;
    public static String formTitle;
    /**
     * Set by reply 21; finishNameEdit clears both flags.
     */
    public static boolean nameEditAnswered;
    public static boolean nameEditRejected;
    public static String lastReply;
    /**
     * Set by reply 43; saveSkillSlots and finishEquipEdit clear both flags before or after the
     * wait.
     */
    public static boolean equipAnswered;
    public static boolean equipRejected;

    // ---- instance: every screen
    public byte screenType;
    // true while the world stays visible under the screen
    public boolean focus;
    /**
     * The hosted body of a BaseScreen type; the constructor builds one only for type 3.
     */
    public BaseScreen body;
    public Form form;
    public String text;
    /**
     * 3 marks that the shared popup is raised over this screen (set by the -1 notice, cleared by
     * DialogBox.refresh); the constructor gives the title 2 and the life-skill page gets 4.
     */
    public byte overlayType;
    public byte overlayState;
    /**
     * The title sets this whenever it should offer its login choice again: at construction, after
     * a failed connect and after a rejected login; starting a connect clears it.
     */
    public boolean overlayPending;
    public boolean closeOnConfirm;

    // type 0
    public int colorIndex;
    public Image background;

    // type 2
    public Thread loader;
    /**
     * Chooses what run() does on a loading screen: 50 or 52 start a battle, 51 stops the game, 10
     * marks a tip screen that loads nothing, and any other value loads roomId.
     */
    public int loadTarget;
    public String statusText;
    /**
     * Index into MainCanvas.monsters of the monster a battle is started against.
     */
    public int targetIndex;
    public short fromRoomId;
    public short roomId;
    public short mapX;
    public short mapY;
    public boolean overlay;

    // type 4
    public int scrollY;

    // type 6
    private Item[] items;
    private String title;

    // type 7
    public boolean scrollDown;
    /**
     * updateSkillResult closes the screen once this has fallen to 0 or below after the panel was
     * released.
     */
    public int scrollOffset;

    // type 10
    public int slot;
    /**
     * Index of the highlighted choice in the slot's selection list.
     */
    public int choice;
    public boolean selecting;
    public boolean changed;
    public boolean saveChoice;
    public boolean showDetail;
    public Object[] options;

    // type 14 and 21
    public int cursor;
    public Object[] entries;
    public byte[] entryFlags;
    public int npcId;
    /**
     * On the chat log 0 means all channels and n means channelOrder[n - 1]; on the skill tree it
     * is the shown branch.
     */
    public int branch;
    /**
     * Index into skillGrid[branch], which gives the selected cell of the tree.
     */
    public int position;

    // type 18
    private BattleView panel;

    // type 19
    public byte[] dataBytes;

    // type 22
    public int titleIndex;
    /**
     * First title row shown; drawTitles shows visibleTitles rows from here.
     */
    public int titleTop;
    public int visibleTitles;
    public boolean confirmShown;
    public boolean confirmYes;

    // type 23
    public int listIndex;
    /**
     * First quest title shown; drawQuestLog shows three from here, and listIndex picks the one
     * whose detail is shown.
     */
    public int listTop;
    public boolean detailShown;
    /**
     * Zero-based page of the wrapped quest detail; drawQuestLog sets textPageCount from the text
     * it wraps.
     */
    public int textPage;
    public int textPageCount;

    // type 24
    public String[] menuOptions;
    public int menuIndex;
    public Actor targetPlayer;
    /**
     * The player id handed in at construction; targetPlayer is the entity looked up for it at that
     * time.
     */
    public int targetPlayerId;

    // type 20
    private int[] listIds;
    /**
     * 0 nearby players, 1 friends, 2 blocked names; listIds[i] is the id behind entries[i].
     */
    private byte listMode;

    // type 26
    public byte[] choiceValues;
    public byte choiceIndex;
    private String[] choiceLabels;

    /**
     * A screen that needs no arguments; only type 24 reads args.
     */
    public Display2(byte type) {
        this(type, null);
    }

    /**
     * Every construction resets page, pageCount and repaintNeeded for all screens, so a caller
     * that wants another page must set page after constructing.
     */
    public Display2(byte type, Object[] args) {
        screenType = type;
        repaintNeeded = true;
        page = 1;
        pageCount = 1;
        switch (type) {
            case 0:
                background = bgImage;
                overlayType = 2;
                overlayState = 1;
                overlayPending = true;
                // The greeting adds the stored user name only when it is non-blank; otherwise the
                // title shows the plain greeting.
                text = userName != null && userName.trim().length() > 0 ? "\u6b22\u8fce\u56de\u6765\uff0c" + userName : "\u6b22\u8fce";
                break;
            case 3:
                body = new MainMenu(true);
                focus = true;
                break;
            case 5:
            case 26:
                focus = true;
                break;
            case 7:
                focus = true;
                scrollDown = true;
                // Constructing a type-7 screen is itself the save: it sends the pending slot setup
                // at once.
                saveSkillSlots();
                break;
            case 9:
                // The attribute and status views are the two pages of type 9.
                pageCount = 2;
                break;
            case 18:
                panel = new BattleView();
                // The panel keeps a reference back to the screen that hosts it.
                panel.parentScreen = this;
                // the battle backdrop (map 15, loaded by startGame) is drawn under the panel
                focus = true;
                break;
            case 22:
                // Five title rows are shown, and the use-title prompt starts on yes.
                visibleTitles = 5;
                confirmYes = true;
                break;
            case 24:
                focus = true;
                // args[0] must be an Integer player id; the entity is looked up once, so later
                // moves of that player are not followed here.
                targetPlayerId = ((Integer) args[0]).intValue();
                targetPlayer = MainCanvas.getEntityById(targetPlayerId);
                // Five actions, in the order the action menu lists them.
                menuOptions = new String[] {
                    "\u6084\u6084\u8bdd", "\u53d1\u8d77\u51b3\u6597", "\u9080\u8bf7\u5165\u961f", "\u52a0\u4e3a\u597d\u53cb", "\u5c4f\u853d\u73a9\u5bb6"
                };
                break;
            default:
                break;
        }
    }

    /** The screen state reported to the server in packet 12. */
    public final byte getMode() {
        // Returns only the type byte, so every screen of one type reports the same mode.
        return screenType;
    }

    /** The battle panel of a type-18 screen; the battle animates, so every frame repaints. */
    public final BattleView getPanel() {
        // Only a battle screen has a panel, so only it forces a repaint on each call.
        if (panel != null) {
            repaintNeeded = true;
        }
        return panel;
    }

    // =====================================================================================
    // commands

    /**
     * Runs a menu or hot-key command by name. Screens open on top of the current one, which
     * becomes the screen to go back to.
     */
    public final void open(String cmd) {
        Player p = MainCanvas.player;
        Display2 next = null;
        // Recorded before the dispatch so a screen opened below returns to the current one;
        // branches that close the screens set it back to null.
        MainCanvas.backScreen = MainCanvas.currentScreen;
        if (cmd.equals("\u6253\u5f00\u83dc\u5355")) {                        // 打开菜单
            // This screen becomes current with nothing to go back to.
            MainCanvas.backScreen = null;
            MainCanvas.setScreen(this);
            return;
        } else if (cmd.equals("\u7269\u54c1\u80cc\u5305")) {                 // 物品背包
            next = new Display2((byte) 6);
            next.title = cmd;
            // A copy of the bag at this moment; later bag changes reach the screen only through
            // refreshPanels.
            next.items = new Item[p.bag.size()];
            p.bag.copyInto(next.items);
            // The marker sprite is loaded again on every opening of the bag.
            lightSprite = buildLightSprite();
        } else if (cmd.equals("\u6b66\u5668\u88c5\u5907")) {                 // 武器装备
            next = new Display2((byte) 6);
            next.title = cmd;
            // Assigned by reference, so changes to the worn items show at once without a refresh.
            next.items = p.equipment;
        } else if (cmd.equals("\u4eba\u7269\u5c5e\u6027") || cmd.equals("\u4eba\u7269\u72b6\u6001")) { // 人物属性, 人物状态
            next = new Display2((byte) 9);
            // Set after the constructor has reset page to 1; in the other order the status view
            // would always open on page 1.
            page = cmd.equals("\u4eba\u7269\u5c5e\u6027") ? 1 : 2;
        } else if (cmd.equals("\u6218\u6597\u6280\u80fd")) {                 // 战斗技能
            next = new Display2((byte) 10);
            // The current slot counts are backed up before editing starts, so askSave can restore
            // them.
            p.backupCounts();
            confirmPending = false;
        } else if (cmd.equals("\u751f\u6d3b\u6280\u80fd")) {                 // 生活技能
            next = new Display2((byte) 4);
            next.text = cmd;
            // Rebuilt on each opening, one line per life skill with its proficiency from
            // p.proficiencies at the same index.
            textLines = new String[Player.lifeSkillNames.length];
            for (int i = 0; i < textLines.length; i++) {
                textLines[i] = Player.lifeSkillNames[i] + "\u719f\u7ec3\u5ea6: " + p.proficiencies[i];
            }
            // Marks the page as text overlay 4 that closes on confirm.
            next.overlayType = 4;
            next.closeOnConfirm = true;
        } else if (cmd.equals("\u6b66\u827a\u5217\u8868")) {                 // 武艺列表
            next = new Display2((byte) 15);
        } else if (cmd.equals("\u7ecf\u9a8c\u663e\u793a")) {                 // 经验显示
            next = new Display2((byte) 5);
            // equipIds[0] indexes slotNames (the main art) and equipIds[1] is that art's level.
            next.text = "\u7b49\u7ea7: " + p.level + "\n\u7ecf\u9a8c: " + p.exp
                    + "\n\u4e3b\u6b66\u827a[" + slotNames[p.equipIds[0]] + "] " + p.equipIds[1] + "\u7ea7";
        } else if (cmd.equals("\u4efb\u52a1\u67e5\u770b")) {                 // 任务查看
            next = new Display2((byte) 23);
            if (MainCanvas.questList.size() > 0) {
                ((Record) MainCanvas.questList.elementAt(0)).load();   // the shown task's detail, as it stands now
            }
        } else if (cmd.equals("\u5468\u56f4\u73a9\u5bb6") || cmd.equals("\u597d\u53cb\u5217\u8868") || cmd.equals("\u9ed1\u540d\u5355")) {
            next = new Display2((byte) 20);                                // 周围玩家, 好友列表, 黑名单
            // The three list commands map to listMode 0, 1 and 2, which fillList needs before it
            // runs.
            next.listMode = (byte) (cmd.equals("\u5468\u56f4\u73a9\u5bb6") ? 0 : cmd.equals("\u597d\u53cb\u5217\u8868") ? 1 : 2);
            next.title = cmd;
            next.fillList();
        } else if (cmd.equals("\u5e2e\u6d3e\u67e5\u770b")) {                 // 帮派查看
            next = new Display2((byte) 5);
            next.text = p.guildName.length() == 0 ? "\u4f60\u8fd8\u6ca1\u6709\u52a0\u5165\u5e2e\u6d3e"
                    : "\u5e2e\u6d3e: " + p.guildName + "\n\u804c\u4f4d: " + Player.guildRankNames[p.guildRank];
        } else if (cmd.equals("\u98de\u9e3d\u4f20\u4e66") || cmd.equals("\u547c\u53ebGM")) { // 飞鸽传书, 呼叫GM
            // The letter form has a recipient field that the GM call form lacks.
            openForm(cmd, cmd.equals("\u98de\u9e3d\u4f20\u4e66"));
            return;
        } else if (cmd.equals("\u53d1\u8d77\u804a\u5929")) {                 // 发起聊天
            openChat(false, null);
            return;
        } else if (cmd.equals("\u56de\u590d\u5bc6\u804a")) {                 // 回复密聊
            // whisperName is null until a whisper has been received or sent, and openChat then
            // only shows a message.
            openChat(true, whisperName);
            return;
        } else if (cmd.startsWith("\u804a\u5929\u8bb0\u5f55")) {             // 聊天记录
            next = new Display2((byte) 25);
        } else if (cmd.equals("\u521b\u5efa\u961f\u4f0d")) {                 // 创建队伍
            // Command 42 carries no fields; the team state comes back as reply 42, which
            // handleResponse handles.
            MainCanvas.sendPacket((short) 42, new Object[0], false, 0L);
            close("\u8bf7\u6c42\u5df2\u53d1\u51fa");
            return;
        } else if (cmd.equals("\u79bb\u5f00\u961f\u4f0d")) {                 // 离开队伍
            // Leaving sends the team id, 0 and action byte 2, and clears the local entities
            // without waiting for an answer.
            MainCanvas.sendPacket((short) 44, new Object[] {new Integer(MainCanvas.teamId), new Integer(0), new Byte((byte) 2)}, false, 0L);
            MainCanvas.clearEntities();
            close("\u60a8\u5df2\u7ecf\u79bb\u5f00\u961f\u4f0d");
            return;
        } else if (cmd.equals("\u529f\u80fd\u9009\u9879") || cmd.equals("\u8054\u673a\u5e2e\u52a9")) { // 功能选项, 联机帮助
            next = new Display2((byte) 27);
            next.title = cmd;
            // fillOptions compares the title to pick the help text, so the title has to be set
            // first.
            next.fillOptions();
        } else if (cmd.equals("\u8131\u79bb\u5361\u6b7b")) {                 // 脱离卡死
            MainCanvas.backScreen = null;
            // Closes every screen before asking the server for a new location.
            MainCanvas.setScreen(null);
            MainCanvas.requestLocation();
            return;
        } else if (cmd.equals("\u66f4\u6362\u89d2\u8272")) {                 // 更换角色
            MainCanvas.resetGame();
            // With active cleared, handleResponse stops passing world packets to MainCanvas until
            // the next successful login sets it again.
            loaded = false;
            active = false;
            MainCanvas.backScreen = null;
            MainCanvas.setScreen(new Display2((byte) 0));
            return;
        } else if (cmd.equals("\u9000\u51fa\u6e38\u620f")) {                 // 退出游戏
            pip.iTimesMIDlet.quit();
            return;
        } else if (cmd.equals("\u4f11\u606f")) {                            // 休息
            next = new Display2((byte) 26);
            // Values 1 and 0 go with the two labels at the same index.
            next.choiceValues = new byte[] {1, 0};
            next.choiceLabels = new String[] {"\u4f11\u606f", "\u8d77\u8eab"};
        } else if (cmd.equals("\u5730\u56fe\u5f00\u5173")) {                 // 地图开关
            // Toggles option 1 between 0 and 1; any stored value other than 0 becomes 0.
            MainCanvas.configValues[1] = (short) (MainCanvas.configValues[1] == 0 ? 1 : 0);
            MainCanvas.applyConfig();
            // The whole config array is sent as command 141 right after it is applied locally.
            MainCanvas.sendPacket((short) 141, new Object[] {MainCanvas.configValues}, false, 0L);
            return;
        } else if (cmd.equals("\u6539\u53d8\u79f0\u53f7")) {                 // 改变称号
            next = new Display2((byte) 22);
        }
        // A command that matches no branch opens no screen.
        if (next != null) {
            MainCanvas.setScreen(next);
        }
    }

    // closes the screens and leaves a short message in the world
    private static void close(String message) {
        // Clearing backScreen first means nothing is shown again after the message.
        MainCanvas.backScreen = null;
        MainCanvas.setScreen(null);
        MainCanvas.showMessage(message, (byte) 2);
    }

    /**
     * Opens the chat form. A reply, or a named partner, whispers to that player; otherwise the
     * form offers the channels in ChatMessage.channelOrder.
     */
    public final void openChat(boolean reply, String partner) {
        // A reply with no partner opens no form.
        if (reply && partner == null) {
            MainCanvas.showMessage("\u6ca1\u6709\u53ef\u56de\u590d\u7684\u5bc6\u804a", (byte) 2);
            return;
        }
        formTitle = partner != null ? "\u56de\u590d\u5bc6\u804a" : "\u53d1\u8d77\u804a\u5929";
        // A named partner becomes the reply target; otherwise the last one is kept.
        whisperName = partner != null ? partner : whisperName;
        form = new Form(formTitle);
        // The text field takes at most 100 characters.
        form.append(new TextField(partner != null ? "\u5bf9" + partner + "\u8bf4:" : "\u5185\u5bb9:", null, 100, TextField.ANY));
        String[] channels;
        if (partner != null) {
            channels = new String[] {"\u5bc6\u804a"};
        } else {
            // Channel labels follow channelOrder, so commandAction maps the chosen index back
            // through the same array.
            channels = new String[ChatMessage.channelOrder.length];
            for (int i = 0; i < channels.length; i++) {
                channels[i] = ChatMessage.channelPrefixes[ChatMessage.channelOrder[i]].trim();
            }
        }
        form.append(new ChoiceGroup("\u9891\u9053", ChoiceGroup.EXCLUSIVE, channels, null));
        form.addCommand(new Command("\u53d1\u9001", Command.ITEM, 0));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 0));
        form.setCommandListener(this);
        // Cleared before the form shows, so text left from an earlier chat is not sent again.
        MainCanvas.chatFormText = "";
        MainCanvas.chatFormShown = true;
        MainCanvas.display.setCurrent(form);
    }

    // the letter (飞鸽传书: recipient and text) and GM call (text) forms
    private void openForm(String name, boolean letter) {
        formTitle = name;
        form = new Form(name);
        // With the recipient field, the text field is the second of two, which commandAction uses
        // to tell a letter from a GM call.
        if (letter) {
            form.append(new TextField("\u6536\u4fe1\u4eba:", null, 20, TextField.ANY));
        }
        form.append(new TextField("\u5185\u5bb9:", null, 100, TextField.ANY));
        form.addCommand(new Command("\u53d1\u9001", Command.ITEM, 0));
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 0));
        form.setCommandListener(this);
        MainCanvas.display.setCurrent(form);
    }

    /**
     * The forms' commands. Type 12 hands its text to the waiting script action through inputText
     * and inputDone; the chat, letter and GM forms send their packet. Every form then returns to
     * the canvas.
     */
    public final void commandAction(Command c, Displayable d) {
        // Any command other than BACK counts as sending.
        boolean done = c.getCommandType() != Command.BACK;
        if (screenType == 12) {
            // The input screen hands over an empty string when the form was dismissed, and returns
            // to the canvas without changing screens.
            MainCanvas.inputText = done ? ((TextField) form.get(0)).getString() : "";
            MainCanvas.inputDone = true;
            MainCanvas.display.setCurrent(MainCanvas.instance);
            return;
        }
        if (formTitle.equals("\u53d1\u8d77\u804a\u5929") || formTitle.equals("\u56de\u590d\u5bc6\u804a")) {
            // Called before chatFormText and chatChoice are read below.
            MainCanvas.readChatForm();
            if (done && MainCanvas.chatFormText.length() > 0) {
                // Whispers use channel 7; other chats use the channel at the chosen position of
                // channelOrder (choice 0 gives channelOrder[0]).
                byte channel = formTitle.equals("\u56de\u590d\u5bc6\u804a") ? 7 : ChatMessage.channelOrder[MainCanvas.chatChoice];
                // Command 30 carries the channel, the text and, only for a whisper, the partner's
                // name.
                MainCanvas.sendPacket((short) 30, new Object[] {new Byte(channel), MainCanvas.chatFormText, channel == 7 ? whisperName : ""}, false, 0L);
            }
        } else if (done) {
            // Two fields (last == 1) mean a letter, sent as 32 with recipient and text; one field
            // means a GM call, sent as 31.
            int last = form.size() - 1;
            String body = ((TextField) form.get(last)).getString().trim();
            // Blank text sends nothing and shows no confirmation.
            if (body.length() > 0) {
                if (last == 1) {
                    MainCanvas.sendPacket((short) 32, new Object[] {((TextField) form.get(0)).getString().trim(), body}, false, 0L);
                } else {
                    MainCanvas.sendPacket((short) 31, new Object[] {body}, false, 0L);
                }
                MainCanvas.showMessage("\u5df2\u53d1\u51fa", (byte) 2);
            }
        }
        // Every form, sent or not, returns to the screen stored in backScreen.
        form = null;
        MainCanvas.chatFormShown = false;
        MainCanvas.setScreen(MainCanvas.backScreen);
    }

    /** Reads the server-described page of a type-19 screen: UTF title, byte n, n x UTF line. */
    public final void readPage() {
        // The screen's own bytes win over the shared pendingData.
        byte[] data = dataBytes != null ? dataBytes : pendingData;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            title = in.readUTF();
            // The count is a signed byte, so a value above 127 reads as negative; the array
            // allocation then throws and the catch leaves an empty list.
            entries = new Object[in.readByte()];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = in.readUTF();
            }
        } catch (Exception e) {
            // A failed read keeps any title already read and shows no lines.
            entries = new Object[0];
        }
    }

    // =====================================================================================
    // threads: login (type 0) and loader (type 2)

    public final void run() {
        if (screenType == 0) {
            try {
                // The connection is built once; later attempts only send a new login.
                if (network == null) {
                    network = new NetClient(url);
                    PacketSender.setHandler(network);
                    network.start();
                    connected = true;
                }
                // Login is command 1 with the stored name, or an empty string when there is none;
                // reply 1 finishes it in handleResponse.
                MainCanvas.sendPacket((short) 1, new Object[] {userName == null ? "" : userName}, false, 0L);
            } catch (Exception e) {
                // Dropping the client makes the next attempt build a fresh one.
                network = null;
                connected = false;
                loginFailed();
            }
            repaintNeeded = true;
            return;
        }
        // A loading screen's thread does one job chosen by loadTarget and ends.
        switch (loadTarget) {
            case 50:
            case 52:
                startBattle();
                break;
            case 51:
                MainCanvas.stopGame();
                break;
            default:
                loadRoom();
                break;
        }
    }

    // the title takes keys again and asks to retry
    private void loginFailed() {
        // Clearing the thread lets updateTitle take keys again.
        loader = null;
        text = "\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
        overlayPending = true;
    }

    // asks for the room's scene package (11/1) and waits for the 11/1 handler to finish it
    private void loadRoom() {
        // loaded is the flag the wait below polls; it is cleared before the request so an earlier
        // load cannot end this wait.
        loaded = false;
        busy = true;
        redrawAll = false;
        mapLoaded = false;
        // While ready is set the 11/1 handler keeps this screen and the saved script state; the
        // screen is closed here once the map is in.
        ready = true;
        // Command 11 carries a fixed device string, -1, 1, the room id and 1.
        MainCanvas.sendPacket((short) 11, new Object[] {"SE-K700", new Short((short) -1), new Short((short) 1), new Short(roomId), new Byte((byte) 1)}, false, 0L);
        // Polls every 100 ms and gives up after 600 polls, about one minute.
        for (int waited = 0; !loaded && waited < 60000; waited += 100) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        // Cleared whether or not the map came, so the handler stops treating this screen as the
        // one that is loading.
        ready = false;
        if (!loaded) {
            busy = false;
            // The tip replaces this screen; busy is cleared only on failure here.
            showTip("\u8f7d\u5165\u5730\u56fe\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u8fdb\u5165");
            return;
        }
        mapLoaded = true;
        sceneActive = true;
        // A screen opened during the load stays open; only this loading screen is closed.
        if (MainCanvas.currentScreen == this) {
            MainCanvas.setScreen(null);
        }
        if (redrawAll) {
            redrawAll = false;
            repaintNeeded = true;
        }
    }

    /**
     * Battle start: cmd 35 names the monster, the reply (35) gives the battle id and the enemy
     * units. Target 50 fights locally (BattleView mode 0), 52 through the server.
     */
    private void startBattle() {
        // targetIndex must index MainCanvas.monsters.
        Actor monster = MainCanvas.monsters[targetIndex];
        // Cleared before sending so a reply left from an earlier battle is not taken for this one.
        battleStart = null;
        // The byte is 1 for a server battle (52) and 0 for a local one (50); a -1 result from the
        // send skips the wait and ends in the failure tip.
        if (MainCanvas.sendPacket((short) 35, new Object[] {new Integer(monster.id), new Byte((byte) (loadTarget == 52 ? 1 : 0))}, false, 0L) != -1) {
            // The same one-minute poll as the room load; case 35 of handleResponse sets
            // battleStart.
            for (int waited = 0; battleStart == null && waited < 60000; waited += 100) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }
        // Taken and cleared together so the next start begins with nothing stored.
        Packet reply = battleStart;
        battleStart = null;
        if (reply == null) {
            showTip("\u8fdb\u5165\u6218\u6597\u5931\u8d25");
            return;
        }
        // The enemies are drawn with the monster's own template.
        openBattle(reply, monster.tileSet, loadTarget == 52 ? 1 : 0, targetIndex);
    }

    /**
     * Opens the battle screen from a 35 packet: the reply to a monster's battle start, or a
     * duel's start that the server pushes (mode 2: the enemy is another player, each enemy
     * record ends with its player id, and rounds go through the server as 66/67).
     */
    static void openBattle(Packet reply, ActorTemplate look, int mode, int targetIndex) {
        // Layout: int battle id, byte n, n enemy records, then a byte the player's item count is
        // set from.
        int battleId = reply.readInt();
        Display2 screen = MainCanvas.instance.startGame(battleId);
        BattleView view = screen.getPanel();
        // A battle through the server keeps its battle id in mode, so a duel with id 7 gets mode
        // 7, while a local battle gets 0.
        view.mode = mode != 0 ? battleId : 0;
        view.actorIndex = targetIndex;
        // Static, so it applies to every battle panel until the next battle starts.
        BattleView.showEnemyDetails = mode == 2;
        view.playerUnits = new Vector();
        view.playerUnits.addElement(MainCanvas.player);
        MainCanvas.player.refreshStats();                // hp and mp back from the last battle's reset
        view.enemyUnits = new Vector();
        // Each record: short rank, string name, short level, int hp, int mp, five shorts, byte
        // primary and byte secondary element, and for a duel an int player id.
        int n = reply.readByte();
        for (int i = 0; i < n; i++) {
            // Enemies are numbered from 1 for the look and from 0 in index.
            EnemyUnit enemy = new EnemyUnit(look, i + 1);
            enemy.rank = reply.readShort();
            enemy.index = i;
            enemy.displayName = reply.readString();
            short level = reply.readShort();
            int hp = reply.readInt();
            int mp = reply.readInt();
            // Java evaluates arguments left to right, so the five readShort calls read the fields
            // in stream order; hp and mp come earlier in the stream, which is why they were read
            // into locals first.
            enemy.initStats((byte) (mode == 2 ? 0 : 1), level, reply.readShort(), reply.readShort(), reply.readShort(), reply.readShort(), reply.readShort(), 0L, hp, mp);
            enemy.primaryElement = reply.readByte();
            enemy.secondaryElement = reply.readByte();
            if (mode == 2) {                             // another player keeps its hp and mp, and its maxima as a player's
                enemy.attrValues[13] = enemy.getStat(13);
                enemy.attrValues[14] = enemy.getStat(14);
                enemy.locked = 1;
                enemy.type = 1;
                enemy.id = reply.readInt();
            }
            view.enemyUnits.addElement(enemy);
        }
        // The byte after the last enemy record.
        MainCanvas.player.itemCount = reply.readByte();
        view.setState(0);
        // A battle has no screen to go back to.
        MainCanvas.backScreen = null;
        MainCanvas.setScreen(screen);
    }

    /**
     * Shows a tip on a loading screen that starts no loader; any key clears it (null), which
     * closes that screen.
     */
    public static void showTip(String tip) {
        // A null tip closes the current screen only when it is a loading screen.
        if (tip == null) {
            if (MainCanvas.currentScreen != null && MainCanvas.currentScreen.screenType == 2) {
                MainCanvas.setScreen(null);
            }
            return;
        }
        Display2 screen = new Display2((byte) 2);
        // Target 10 marks a screen that loads nothing; drawStatus then leaves out the loading
        // dots, and no thread is started here.
        screen.loadTarget = 10;
        screen.statusText = tip;
        MainCanvas.setScreen(screen);
    }

    // =====================================================================================
    // network

    public static int send(Packet p) {
        // Without a connection nothing is sent and 0 is returned.
        if (network == null) {
            return 0;
        }
        return network.send(p);
    }

    /**
     * Handles the replies and pushes that only the screens use (login, chat, invites, team
     * state, the replies matched by request id, notices) and forwards the rest to the hub.
     */
    public static void handleResponse(Packet p) {
        Player player = MainCanvas.player;
        // The boxed request id is the key the pending record, item and download tables are
        // searched with.
        Integer request = new Integer(p.requestId);
        switch (p.command) {
            case 1: {
                byte status = p.readByte();
                String message = p.readString();
                Display2 title = MainCanvas.currentScreen;
                // A non-zero status rejects the login; the message goes to the title screen, if
                // that is the current screen, and the player stays there.
                if (status != 0) {
                    if (title != null && title.screenType == 0) {
                        title.loader = null;
                        title.text = message;
                        title.overlayPending = true;
                    }
                    return;
                }
                // Success layout: player record bytes, int id, then room, x and y as shorts for
                // the loading screen.
                byte[] record = p.readBytes();
                int id = p.readInt();
                Display2 loading = new Display2((byte) 2);
                loading.roomId = p.readShort();
                loading.mapX = p.readShort();
                loading.mapY = p.readShort();
                // On success the message string is the account name, and it is kept as userName.
                userName = message;
                // the name is stored now, so the title offers 快速进入 from here on
                TextLabels.labels[5] = "\u5feb\u901f\u8fdb\u5165";
                // The name is written as UTF into the record store under itimes_data; a failed
                // write is ignored and the login goes on.
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    new DataOutputStream(bytes).writeUTF(message);
                    MainCanvas.saveRecord("itimes_data", bytes.toByteArray(), (byte) 1);
                } catch (Exception e) {
                }
                if (MainCanvas.player == null) {
                    MainCanvas.loadResources();
                }
                MainCanvas.player.loadData(message, record, false);
                MainCanvas.player.id = id;
                // active lets world packets through the default branch from here on.
                active = true;
                errorShown = true;
                MainCanvas.backScreen = null;
                // The loading screen starts with no back screen.
                MainCanvas.setScreen(loading);
                return;
            }
            // Layout: int sender id, byte channel, then sender name, target name and text.
            case 30: {
                int senderId = p.readInt();
                byte channel = p.readByte();
                // The kind is the channel stored as -channel - 1, so channel 7 gives -8.
                ChatMessage line = new ChatMessage(-channel - 1, "");
                line.senderId = senderId;
                line.senderName = p.readString();
                line.targetName = p.readString();
                line.text = p.readString();
                ChatMessage.storeMessage(line);
                // The reply queue keeps chat as Skill entries: names[3] prefix, names[0] sender,
                // names[1] text, names[2] target, which is the shape the chat log formats.
                Skill item = new Skill(1000, 4, 4);
                item.params[0] = senderId;
                item.params[1] = -channel - 1;
                item.params[3] = channel;
                item.names[0] = line.senderName;
                item.names[1] = line.text;
                item.names[2] = line.targetName;
                item.names[3] = ChatMessage.channelPrefixes[channel];
                MainCanvas.replyQueue.addElement(item);
                // Only whispers from other players set the reply target.
                if (channel == 7 && senderId != player.id) {
                    whisperName = line.senderName;
                }
                return;
            }
            case 40: {
                Skill invite = new Skill(23, 1, 1);
                // The team id is stored on receipt, before the player has answered.
                MainCanvas.teamId = p.readInt();
                invite.names[0] = p.readString() + "\u9080\u8bf7\u4f60\u52a0\u5165\u961f\u4f0d";
                // The invite action gets 30000 in params[0].
                invite.params[0] = 30000;
                MainCanvas.addAction(invite);
                return;
            }
            case 42: {
                int team = p.readInt();
                boolean leader = p.readBool();
                String message = p.readString();
                // A negative team id means no team and clears the team entities.
                if (team < 0) {
                    MainCanvas.clearEntities();
                } else {
                    MainCanvas.inTeam = true;
                    MainCanvas.teamId = team;
                    MainCanvas.teamLeader = leader;
                    // The leader leads (0); others start as followers (1) until their own entry
                    // below says otherwise.
                    MainCanvas.followMode = (byte) (leader ? 0 : 1);
                    // the members, leader first, each with whether it follows the leader; each joins
                    // the team list where the player is, and the player's own entry sets its mode
                    for (int i = p.readByte(); i > 0; i--) {
                        Actor member = new Actor((byte) 1);
                        member.ownerId = member.id = p.readInt();
                        member.name = p.readString();
                        member.active = p.readBool();
                        if (member.id == player.id && !leader) {
                            MainCanvas.followMode = (byte) (member.active ? 1 : 0);
                        }
                        member.roomId = MainCanvas.currentRoomId;
                        Actor seen = MainCanvas.getEntityById(member.id);   // where the member stands, when it is in sight
                        // A member out of sight is placed where the player stands.
                        member.x = seen != null ? seen.x : MainCanvas.player.posX;
                        member.y = seen != null ? seen.y : MainCanvas.player.posY;
                        member.setTileSet(MainCanvas.playerTemplates[0]);
                        MainCanvas.upsertMember(member);
                    }
                }
                if (message.length() > 0) {
                    MainCanvas.showMessage(message, (byte) 2);
                }
                return;
            }
            case 60: {
                Skill invite = new Skill(22, 6, 1);
                // params[4] holds the challenger's id and params[5] 30000.
                invite.params[4] = p.readInt();
                invite.names[0] = p.readString() + "\u5411\u4f60\u53d1\u8d77\u51b3\u6597";
                invite.params[5] = 30000;
                MainCanvas.addAction(invite);
                return;
            }
            case 35:
                // A request id of -1 marks a pushed duel start, which opens at once with the
                // player look; any other 35 is the reply startBattle is polling for.
                if (p.requestId == -1) {
                    openBattle(p, MainCanvas.playerTemplates[0], 2, 0);
                    return;
                }
                battleStart = p;
                return;
            case 87: {
                byte status = p.readByte();
                String message = p.readString();
                // The id and level follow only when the status is 0 and a target name is waiting.
                if (status == 0 && requestTarget != null) {
                    int id = p.readInt();
                    short level = p.readShort();
                    if (requestState == 1) {
                        MainCanvas.setUserStatus(new Integer(id), level, requestTarget);
                    } else {
                        MainCanvas.setUserName(new Integer(id), requestTarget);
                    }
                }
                // Reset whether the request worked or not.
                requestState = 0;
                MainCanvas.showMessage(message, (byte) 2);
                return;
            }
            case 88: {
                // The record is taken out of the pending table, so a second reply with the same id
                // changes nothing.
                Record record = (Record) Record.pendingRecords.remove(request);
                if (record != null) {
                    record.status = p.readString();
                    record.detail = p.readString();
                }
                return;
            }
            case 92:
                MainCanvas.updateUserStatus(p.readInt(), p.readShort(), p.readBool(), true);
                return;
            case 95:
                MainCanvas.gatherAllowed = p.readBool();
                return;
            case 98:
                MainCanvas.showMessage(p.readString(), (byte) 2);
                return;
            case 90: {
                // an update batch, then the bag, format-2, storage and equipment changes; the
                // changes show in the "获得:" box (message type 4), items by name and count
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.readBytes()));
                    Vector changes = player.applyUpdates(in);
                    // Array initialisers run left to right, so the four readers take their
                    // sections from the stream in this order.
                    Vector[] items = {player.readBag(in, true, 2), player.readBagRefresh(in, true, 2),
                        player.readStorage(in, true, 2), player.readEquipped(in, true, 2)};
                    // Run before the message is built, so an open bag already lists the changes.
                    refreshPanels();
                    for (int i = 0; i < items.length; i++) {
                        for (int k = 0; k < items[i].size(); k++) {
                            changes.addElement(((Item) items[i].elementAt(k)).getDisplayName(true, -1));
                        }
                    }
                    // The gained-items box gets 3000 in params[0] and the change texts as its
                    // values.
                    Skill gained = new Skill(4, 1, 0);
                    gained.params[0] = 3000;
                    gained.values = new Object[changes.size()];
                    changes.copyInto(gained.values);
                    MainCanvas.addAction(gained);
                } catch (Exception e) {
                }
                return;
            }
            case 135: {
                MainCanvas.showMessage(p.readString(), (byte) 2);
                // the task given up (-1 none) leaves the quest log and the script state (its variable)
                short dropped = p.readShort();
                // Walks backwards so that removeElementAt does not skip the entry after a removed
                // one.
                for (int i = MainCanvas.questList.size() - 1; i >= 0; i--) {
                    if (((Record) MainCanvas.questList.elementAt(i)).recordId == dropped) {
                        MainCanvas.questList.removeElementAt(i);
                        MainCanvas.scene.set(dropped, 0);
                    }
                }
                return;
            }
            case 101: {
                String info = p.readString();
                // Item requests and download tasks use the same request ids; an item is looked for
                // first and a task only when no item waits.
                Item item = (Item) Item.pendingItems.remove(request);
                if (item != null) {
                    item.info = info;
                    return;
                }
                DownloadTask task = (DownloadTask) DownloadTask.pendingTasks.remove(request);
                if (task != null) {
                    task.label = info;
                    task.total = p.readInt();
                    task.progress = p.readInt();
                    task.completed = p.readBool();
                }
                return;
            }
            case 23: {
                // Replies that do not match the pending request are ignored.
                if (pendingRequest == null || pendingRequest[0] != p.requestId) {
                    return;
                }
                // Flag byte 1 opens the skill tree (21); any other value opens the service list
                // (14).
                Display2 screen = new Display2(p.readByte() == 1 ? (byte) 21 : (byte) 14);
                screen.npcId = pendingRequest[1];
                pendingRequest = null;
                screen.title = p.readString();
                if (screen.screenType == 14) {
                    screen.entries = p.readStrings();
                    screen.entryFlags = p.readBytes();
                } else {
                    // The tree goes into the static skillTree and skillGrid, so it replaces the
                    // one any earlier tree screen showed.
                    readSkillTree(p.readBytes());
                }
                MainCanvas.backScreen = null;
                MainCanvas.setScreen(screen);
                return;
            }
            case 21:
                nameEditRejected = p.readByte() != 0;
                lastReply = p.readString();
                nameEditAnswered = true;
                return;
            case 43:
                equipRejected = p.readByte() != 0;
                lastReply = p.readString();
                equipAnswered = true;
                return;
            case -1: {
                // The leading byte is skipped.
                p.readByte();
                String notice = p.readString();
                Display2 screen = MainCanvas.currentScreen;
                if (screen != null && screen.screenType == 0) {     // the login timed out
                    screen.loginFailed();
                    return;
                }
                // No screen, a battle or a loading screen shows the notice as a type-3 world
                // message; other screens get the popup.
                if (screen == null || screen.screenType == 18 || screen.screenType == 2) {
                    MainCanvas.showMessage(notice, (byte) 3);
                    return;
                }
                Vector lines = MainCanvas.wrapRichText(notice, MainCanvas.viewWidth - 20, font);
                Object[] rows = new Object[lines.size()];
                lines.copyInto(rows);
                // One DialogBox is held in all three fields, and overlay 3 raises it over the
                // screen.
                popup = activeDialog = dialog = new DialogBox((byte) 0, rows);
                screen.overlayType = 3;
                repaintNeeded = true;
                return;
            }
            case 140: {
                // Each 140 replaces the whole title list.
                titleList.removeAllElements();
                int n = p.readByte();
                for (int i = 0; i < n; i++) {
                    titleList.addElement(p.readStrings());
                }
                return;
            }
            case 240: {
                // Each 240 replaces the whole message queue.
                messageQueue.removeAllElements();
                int n = p.readByte();
                for (int i = 0; i < n; i++) {
                    messageQueue.addElement(p.readStrings());
                }
                return;
            }
            default:
                // the world's packets need a logged-in player (none on the title after 更换角色)
                if (active) {
                    MainCanvas.handleMessage(p);
                }
                return;
        }
    }

    // byte branches, then per branch three tiers of (byte n, n x byte skill id)
    private static void readSkillTree(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // A branch whose tiers have 2, 1 and 3 skills gets skillGrid {0, 1, 3, 6, 7, 8}: row *
            // 3 + column for every cell.
            int branches = in.readByte();
            skillTree = new byte[3][branches][];
            skillGrid = new byte[branches][];
            for (int b = 0; b < branches; b++) {
                int cells = 0;
                for (int row = 0; row < 3; row++) {
                    skillTree[row][b] = new byte[in.readByte()];
                    in.readFully(skillTree[row][b]);
                    cells += skillTree[row][b].length;
                }
                skillGrid[b] = new byte[cells];
                int k = 0;
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < skillTree[row][b].length; col++) {
                        skillGrid[b][k++] = (byte) (row * 3 + col);
                    }
                }
            }
        } catch (Exception e) {
            // Any read failure leaves an empty tree, which drawSkillTreeOrChatLog shows as the
            // bare frame.
            skillTree = new byte[3][0][];
            skillGrid = new byte[0][];
        }
    }

    // =====================================================================================
    // per-type updates

    /** Title: confirm logs in (快速进入/快速注册), back quits. */
    public final void updateTitle() {
        // The connecting colour alternates every five ticks; it stays 0 when idle.
        colorIndex = loader != null ? (int) (MainCanvas.tick / 5L % 2L) : 0;
        repaintNeeded = true;
        if (loader != null) {
            return;
        }
        // Keys 9 and 4 start the login thread; key 10 quits.
        if (MainCanvas.consumeKey(9, true) || MainCanvas.consumeKey(4, true)) {
            text = "\u6b63\u5728\u8fde\u63a5...";
            overlayPending = false;
            loader = new Thread(this);
            loader.start();
        } else if (MainCanvas.consumeKey(10, true)) {
            pip.iTimesMIDlet.quit();
        }
    }

    /** Text box: any confirm or back key returns. */
    public final void updateTextBox() {
        if (MainCanvas.consumeKey(4, true) || MainCanvas.consumeKey(9, true) || MainCanvas.consumeKey(10, true)) {
            MainCanvas.setScreen(MainCanvas.backScreen);
        }
    }

    /** Skill-setup result: a key slides the panel out, and the screen closes once it is gone. */
    public final void updateSkillResult() {
        repaintNeeded = true;
        // The first key only releases the panel; the screen closes later, once scrollOffset has
        // reached 0 or below.
        if (scrollDown) {
            if (MainCanvas.consumeKey(4, true) || MainCanvas.consumeKey(9, true) || MainCanvas.consumeKey(10, true)) {
                scrollDown = false;
            }
        } else if (scrollOffset <= 0) {
            MainCanvas.setScreen(null);
        }
    }

    /** Item list: up/down select, confirm uses a bag item, '*' shows its details, back returns. */
    public final void updateItemList() {
        repaintNeeded = true;
        if (showDetail) {
            // Any key closes the details; 22, 10 and 4 are consumed so they do not act again on
            // the list.
            if (MainCanvas.hasKeyDown()) {
                MainCanvas.consumeKey(22, true);
                MainCanvas.consumeKey(10, true);
                MainCanvas.consumeKey(4, true);
                showDetail = false;
            }
            return;
        }
        if (MainCanvas.consumeKey(10, true)) {
            MainCanvas.setScreen(MainCanvas.backScreen);
        } else if (items.length == 0) {
            return;
        } else if (MainCanvas.consumeKey(0, true)) {
            // Moving up from the first row wraps: cursor 0 of 5 goes to 4.
            cursor = DialogBox.previousIndex(cursor, items.length);
        } else if (MainCanvas.consumeKey(1, true)) {
            cursor = (cursor + 1) % items.length;
        } else if (MainCanvas.consumeKey(22, true)) {
            // Empty slots (null or type -1) have no details to show.
            showDetail = items[cursor] != null && items[cursor].type != -1;
        } else if ((MainCanvas.consumeKey(4, true) || MainCanvas.consumeKey(9, true)) && items[cursor] != null) {
            // useItem sends 33 for every type (equipment: put on from the bag, taken off when worn)
            Item item = items[cursor];
            if (item.type != -1) {
                // The item is used on the player alone, with an empty vector for its results.
                boolean used = item.useItem(MainCanvas.player, new BattleUnit[] {MainCanvas.player}, new Vector());
                // Only type-0 items report whether they were used.
                if (item.type == 0) {
                    MainCanvas.showMessage(used ? "\u4f7f\u7528\u4e86" + item.name : "\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528" + item.name, (byte) 2);
                }
                refreshPanels();
            }
        }
    }

    /** Learned skills: up/down select, '#' pages the description, back returns. */
    public final void updateLearnedSkills() {
        // Rebuilt on every call, so newly learned skills appear at once.
        short[][] skills = listedSkills();
        int count = skills == null ? 0 : skills.length;
        if (MainCanvas.consumeKey(10, true)) {
            MainCanvas.setScreen(MainCanvas.backScreen);
        } else if (count > 0 && MainCanvas.consumeKey(0, true)) {
            cursor = DialogBox.previousIndex(cursor, count);
            // A different skill starts its description on page 1.
            page = 1;
        } else if (count > 0 && MainCanvas.consumeKey(1, true)) {
            cursor = (cursor + 1) % count;
            page = 1;
        } else if (MainCanvas.consumeKey(21, true)) {
            // Pages cycle 1 to pageCount, the count left by the last drawn description.
            page = page >= pageCount ? 1 : page + 1;
        } else {
            return;
        }
        repaintNeeded = true;
    }

    /** Server page: up/down scroll, back closes. */
    public final void updateServerPage() {
        if (MainCanvas.consumeKey(10, true) || MainCanvas.consumeKey(4, true)) {
            MainCanvas.setScreen(null);
        } else if (MainCanvas.consumeKey(0, true) && cursor > 0) {
            cursor--;
        } else if (MainCanvas.consumeKey(1, true) && cursor < entries.length - 1) {
            cursor++;
        } else {
            return;
        }
        repaintNeeded = true;
    }

    /**
     * Player lists: nearby players open the action menu (24), friends open a whisper, and a
     * blocked name is only listed. Once the action menu has made this list the screen to go back
     * to, back closes the list.
     */
    public final void updatePlayerList() {
        int count = entries.length;
        if (MainCanvas.consumeKey(10, true)) {
            // After the action menu has made this list the back screen, back closes everything
            // instead of reopening the list.
            MainCanvas.setScreen(MainCanvas.backScreen == this ? null : MainCanvas.backScreen);
        } else if (count > 0 && MainCanvas.consumeKey(0, true)) {
            cursor = DialogBox.previousIndex(cursor, count);
        } else if (count > 0 && MainCanvas.consumeKey(1, true)) {
            cursor = (cursor + 1) % count;
        } else if (count > 0 && (MainCanvas.consumeKey(4, true) || MainCanvas.consumeKey(9, true))) {
            if (listMode == 0) {
                // Set before the action menu opens, so the menu returns here.
                MainCanvas.backScreen = this;
                MainCanvas.setScreen(new Display2((byte) 24, new Object[] {new Integer(listIds[cursor])}));
            } else if (listMode == 1) {
                String name = (String) entries[cursor];
                // A friend row starts with the name and a space, as fillList builds it, so the
                // whisper goes to the text before the first space.
                openChat(false, name.substring(0, name.indexOf(' ')));
            }
        } else {
            return;
        }
        repaintNeeded = true;
    }

    /** Chat log: left/right change the channel list, up/down scroll, back returns. */
    public final void updateChatLog() {
        if (MainCanvas.consumeKey(10, true)) {
            MainCanvas.setScreen(MainCanvas.backScreen);
        } else if (MainCanvas.consumeKey(2, true)) {
            // One more choice than there are channels, because 0 means all channels.
            branch = DialogBox.previousIndex(branch, ChatMessage.channelOrder.length + 1);
            cursor = 0;
        } else if (MainCanvas.consumeKey(3, true)) {
            branch = (branch + 1) % (ChatMessage.channelOrder.length + 1);
            cursor = 0;
        } else if (MainCanvas.consumeKey(0, true) && cursor > 0) {
            cursor--;
        } else if (MainCanvas.consumeKey(1, true)) {
            // No upper limit here; drawSkillTreeOrChatLog pulls the cursor back onto the last
            // line.
            cursor++;
        } else {
            return;
        }
        repaintNeeded = true;
    }

    /**
     * Options: up/down select, left/right or confirm toggles, back saves (141) and returns. The
     * help page only returns.
     */
    public final void updateOptions() {
        if (MainCanvas.consumeKey(10, true)) {
            // Only the options page saves; the help page just returns.
            if (options != null) {
                MainCanvas.applyConfig();
                MainCanvas.sendPacket((short) 141, new Object[] {MainCanvas.configValues}, false, 0L);
            }
            MainCanvas.setScreen(MainCanvas.backScreen);
        } else if (options == null) {
            if (MainCanvas.consumeKey(21, true)) {
                page = page >= pageCount ? 1 : page + 1;
            } else {
                return;
            }
        } else if (MainCanvas.consumeKey(0, true)) {
            cursor = DialogBox.previousIndex(cursor, options.length);
        } else if (MainCanvas.consumeKey(1, true)) {
            cursor = (cursor + 1) % options.length;
        } else if (MainCanvas.consumeKey(2, true) || MainCanvas.consumeKey(3, true) || MainCanvas.consumeKey(4, true)) {
            // Each step goes to the next value and wraps from last to first; a value below first
            // counts as first, so option 3 goes 0 to 2, 2 to 1 and 1 to 2.
            int index = OPTION_INDEXES[cursor];
            int value = MainCanvas.configValues[index];
            MainCanvas.configValues[index] = (short) (value >= OPTION_LAST[cursor] ? OPTION_FIRST[cursor] : Math.max(value, OPTION_FIRST[cursor]) + 1);
            // Rebuilt so the row shows the new state.
            fillOptions();
        } else {
            return;
        }
        repaintNeeded = true;
    }

    // config entries the options page edits (as MainCanvas.applyConfig reads them), their labels,
    // the shown state of each stored value, and the values the keys step through
    private static final int[] OPTION_INDEXES = {1, 4, 5, 6, 7};
    private static final String[] OPTION_LABELS = {
        "\u5c0f\u5730\u56fe", "\u5934\u9876\u663e\u793a", "\u754c\u9762\u504f\u79fb", "\u6587\u5b57\u63cf\u8fb9", "\u663e\u793a\u73a9\u5bb6\u6570"
    };
    /**
     * Indexed by the stored value, so each state array must cover every value its option can
     * reach.
     */
    private static final String[][] OPTION_STATES = {
        {"\u5f00", "\u5173"}, {"\u5e2e\u6d3e", "\u79f0\u53f7", "\u6b66\u827a"}, {"\u5173", "\u5f00"}, {"\u5f00", "\u5f00", "\u5173"}, {"20", "5", "10", "15", "20"}
    };
    private static final int[] OPTION_FIRST = {0, 0, 0, 1, 0};
    private static final int[] OPTION_LAST = {1, 2, 1, 2, 3};
    private static final String HELP =
        "\u65b9\u5411\u952e\u79fb\u52a8\uff0c\u786e\u8ba4\u952e\u5bf9\u8bdd\u6216\u8c03\u67e5\u3002\u5de6\u8f6f\u952e\u6253\u5f00\u4e3b\u83dc\u5355\uff0c"
        + "\u6570\u5b57\u952e\u4e3a\u5feb\u6377\u952e\uff1a0 \u53d1\u8d77\u804a\u5929\uff0c7 \u5730\u56fe\u5f00\u5173\uff0c9 \u6539\u53d8\u79f0\u53f7\u3002"
        + "\u9760\u8fd1\u5176\u4ed6\u73a9\u5bb6\u6309\u786e\u8ba4\u952e\u53ef\u4ee5\u5bc6\u804a\u3001\u7ec4\u961f\u6216\u51b3\u6597\u3002"
        + "\u5361\u4f4f\u65e0\u6cd5\u79fb\u52a8\u65f6\u8bf7\u4f7f\u7528\u7cfb\u7edf\u83dc\u5355\u4e2d\u7684\u201c\u8131\u79bb\u5361\u6b7b\u201d\u3002";

    private void fillOptions() {
        // The help page is told apart by its title and shows text instead of options.
        if (title.equals("\u8054\u673a\u5e2e\u52a9")) {
            text = HELP;
            return;
        }
        options = new Object[OPTION_INDEXES.length];
        for (int i = 0; i < options.length; i++) {
            // The stored value picks the shown state, so a value outside the state array would
            // throw here.
            options[i] = OPTION_LABELS[i] + ": " + OPTION_STATES[i][MainCanvas.configValues[OPTION_INDEXES[i]]];
        }
    }

    // the names of a type-20 list
    private void fillList() {
        Vector names = new Vector();
        Vector ids = new Vector();
        if (listMode == 0) {
            // Nearby players are the non-hidden, named kind-1 entities, in whatever order the
            // table enumerates them.
            for (Enumeration e = MainCanvas.entityById.elements(); e.hasMoreElements();) {
                Actor actor = (Actor) e.nextElement();
                if (actor.kind == 1 && !actor.hidden && actor.name != null) {
                    names.addElement(actor.name);
                    ids.addElement(new Integer(actor.id));
                }
            }
        } else {
            // Friends come from itemCache and blocked names from effectCache; a String[] entry is
            // shown as name, level and its second field, any other value as itself.
            Hashtable table = listMode == 1 ? MainCanvas.itemCache : MainCanvas.effectCache;
            for (Enumeration e = table.keys(); e.hasMoreElements();) {
                Integer id = (Integer) e.nextElement();
                Object value = table.get(id);
                if (value instanceof String[]) {
                    String[] friend = (String[]) value;
                    names.addElement(friend[0] + " " + friend[2] + "\u7ea7 " + friend[1]);
                } else {
                    names.addElement(value);
                }
                ids.addElement(id);
            }
        }
        entries = new Object[names.size()];
        names.copyInto(entries);
        // listIds stays parallel to entries, so listIds[cursor] is the id of the selected row.
        listIds = new int[ids.size()];
        for (int i = 0; i < listIds.length; i++) {
            listIds[i] = ((Integer) ids.elementAt(i)).intValue();
        }
    }

    // =====================================================================================
    // per-type drawing

    // a full-screen panel with a title row
    private static void drawFrame(Graphics g, String caption) {
        // The rule under the caption sits at headerHeight.
        drawPage(g, caption);
        g.setColor(0x6a6f86);
        g.drawLine(6, headerHeight, MainCanvas.viewWidth - 6, headerHeight);
    }

    // the full-screen page: backdrop, frame and the caption centred on top
    static void drawPage(Graphics g, String caption) {
        int w = MainCanvas.viewWidth;
        int h = MainCanvas.viewHeight;
        // The clip is reset first so the page covers the whole view whatever the last clip was.
        g.setClip(0, 0, w, h);
        g.setColor(0x1d1f2b);
        g.fillRect(0, 0, w, h);
        drawBox(g, 2, 2, w - 4, h - 4, true, (byte) 1);
        g.setFont(font);
        g.setColor(0xffff00);
        g.drawString(caption, w / 2, 6, 17);
    }

    // lines from a first index, one per row, with the selected row highlighted
    private static void drawRows(Graphics g, Object[] rows, int first, int selected, int y, int count) {
        g.setFont(font);
        // Draws at most count rows from first, stopping at the end of the array.
        for (int i = first; i < rows.length && i < first + count; i++) {
            int rowY = y + (i - first) * lineHeight;
            if (i == selected) {
                g.setColor(0x3d4a7a);
                g.fillRect(6, rowY, MainCanvas.viewWidth - 12, lineHeight);
            }
            g.setColor(0xffffff);
            g.drawString(rows[i].toString(), 10, rowY + 1, 20);
        }
    }

    private static int visibleRows() {
        // With a 208-pixel view and 16-pixel lines (header 22), (208 - 22 - 16 - 12) / 16 gives 9
        // rows.
        return (MainCanvas.viewHeight - headerHeight - lineHeight - 12) / lineHeight;
    }

    /** Loading screen: the status text, or the tip of a screen that loads nothing. */
    public final void drawStatus(Graphics g) {
        int w = MainCanvas.viewWidth;
        int h = MainCanvas.viewHeight;
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        g.setColor(0xffffff);
        // A loading screen without its own text shows the default status.
        String status = statusText != null ? statusText : "\u6b63\u5728\u8f7d\u5165...";
        String[] lines = MainCanvas.wrapText(status, w - 20, font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], w / 2, h / 2 + i * lineHeight, 17);
        }
        // The dots step every 4 ticks from none to three; a tip screen shows none.
        if (loadTarget != 10) {
            int dots = (int) (MainCanvas.tick / 4L % 4L);
            for (int i = 0; i < dots; i++) {
                g.fillRect(w / 2 - 12 + i * 8, h / 2 - 12, 4, 4);
            }
        }
        if (skipAllowed) {
            g.drawString("#\u8df3\u8fc7", w - 4, h - 4, 40);
        }
        // Asks for a repaint each frame so the dots keep moving.
        repaintNeeded = true;
    }

    /** Text page: the header, then textLines from scrollY, with the bouncing down arrow. */
    public final void drawTextPage(Graphics g) {
        drawFrame(g, text);
        int top = headerHeight + 5;
        // Height of the text window between the header and the soft-key row.
        int visible = MainCanvas.viewHeight - 5 - headerHeight - 8 - 3;
        g.setClip(0, top, MainCanvas.viewWidth, visible);
        g.setColor(0xffffff);
        for (int i = 0; i < textLines.length; i++) {
            g.drawString(textLines[i], 10, top + i * lineHeight - scrollY, 20);
        }
        g.setClip(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
        // The arrow shows while the lines still reach past the bottom of the window.
        arrowAnimating = textLines.length * lineHeight - scrollY > visible;
        if (arrowAnimating) {
            int x = MainCanvas.viewWidth / 2;
            int y = MainCanvas.viewHeight - 10 + arrowOffset;
            g.setColor(0xffff00);
            g.fillTriangle(x - 4, y - 4, x + 4, y - 4, x, y);
        }
        g.setColor(0xffffff);
        g.drawString(TextLabels.labels[0], MainCanvas.viewWidth - 6, MainCanvas.viewHeight - 4, 40);
    }

    /** Item list of the bag or the equipment, with the details box on '*'. */
    public final void drawItemList(Graphics g) {
        drawFrame(g, title);
        Object[] rows = new Object[items.length];
        for (int i = 0; i < items.length; i++) {
            Item item = items[i];
            // Equipment rows are named by slot, with the empty mark for a null or type -1 item.
            if (items == MainCanvas.player.equipment) {
                rows[i] = Item.slotNames[i] + ": " + (item == null || item.type == -1 ? "\u65e0" : item.getDisplayName(false, -1));
            } else {
                rows[i] = item.getDisplayName(true, MainCanvas.viewWidth - 30);
            }
        }
        if (rows.length == 0) {
            g.setColor(0xffffff);
            g.drawString("\u7a7a", MainCanvas.viewWidth / 2, headerHeight + 8, 17);
        }
        int count = visibleRows();
        // Keeps the cursor on the last shown row once it passes the window: 9 rows and cursor 12
        // give first 4.
        int first = cursor < count ? 0 : cursor - count + 1;
        drawRows(g, rows, first, cursor, headerHeight + 4, count);
        if (lightSprite != null && rows.length > 0) {
            // The marker steps through four frames, one per tick, and follows the cursor row.
            lightSprite.drawFrame(g, (int) (MainCanvas.tick % 4L), 8, headerHeight + 4 + (cursor - first) * lineHeight + lineHeight / 2, 6);
        }
        if (showDetail) {
            // Drawn last so the details box covers the list.
            items[cursor].drawInfo(g, -1, -1, false, true);
        }
    }

    /** Skill-setup result panel, slid in from the top by offset pixels. */
    public final void drawSkillResult(Graphics g, int offset) {
        Player p = MainCanvas.player;
        int w = MainCanvas.viewWidth;
        int rows = slotNames.length + 1;
        int h = rows * lineHeight + 12;
        // The panel is drawn with its bottom at offset, so 0 hides it above the top and h shows it
        // in full.
        int y = offset - h;
        drawBox(g, 10, y, w - 20, h, true, (byte) 1);
        g.setFont(font);
        g.setColor(0xffff00);
        g.drawString("\u6280\u80fd\u8bbe\u7f6e\u5df2\u4fdd\u5b58", w / 2, y + 6, 17);
        g.setColor(0xffffff);
        for (int i = 0; i < slotNames.length; i++) {
            g.drawString(slotLabel(i) + ": " + slotValue(p, i), 20, y + 6 + (i + 1) * lineHeight, 20);
        }
    }

    private static String slotLabel(int slot) {
        // Slots below sectionBounds[2] (1) are the main art; slot 2 is labelled as skill 2.
        return slot < sectionBounds[2] ? "\u4e3b\u6b66\u827a" : "\u6280\u80fd" + (slot - sectionBounds[2] + 1);
    }

    private static String slotValue(Player p, int slot) {
        // pendingCounts holds the edited choice: an art index for the main slot, a skill id for
        // the others.
        int id = p.pendingCounts[slot];
        if (slot < sectionBounds[2]) {
            return id >= 0 && id < slotNames.length ? slotNames[id] : "\u65e0";
        }
        SkillTemplate skill = SkillTemplate.get(id);
        return skill == null ? "\u65e0" : skill.name + "(" + p.pendingLevels[slot] + "\u7ea7)";
    }

    /** Skill slots: one row per slot; while selecting, the choices of the slot. */
    public final void drawSkillSlots(Graphics g) {
        Player p = MainCanvas.player;
        drawFrame(g, "\u6218\u6597\u6280\u80fd");
        Object[] rows = new Object[slotNames.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = slotLabel(i) + ": " + slotValue(p, i);
        }
        drawRows(g, rows, 0, slot, headerHeight + 4, rows.length);
        int y = headerHeight + 8 + rows.length * lineHeight;
        if (selecting) {
            // The main-art slot chooses among the arts, the other slots among options.
            Object[] list = slot < sectionBounds[2] ? slotNames : options;
            MainCanvas.drawMenu(g, list, -1, y + 10, choice, 0, (byte) 1, 1, slotLabel(slot), false);
        } else if (showDetail) {
            SkillTemplate skill = SkillTemplate.get(p.pendingCounts[slot]);
            if (skill != null && slot >= sectionBounds[2]) {
                // Only skill slots show a description.
                drawWrappedText(g, skill.describe(p.pendingLevels[slot]), 4, MainCanvas.viewWidth / charWidth - 2, 8, y, 0xffffff, page, 20, MainCanvas.viewWidth - 8);
            }
        }
        // The save prompt shows only when something changed, askSave asked and no list is open.
        if (changed && confirmPending && !selecting) {
            DialogBox.show(g, -1, -1, new String[] {"\u4fdd\u5b58\u6280\u80fd\u8bbe\u7f6e\uff1f"}, null, null, 0);
            drawConfirm(g, (byte) 1, saveChoice);
        }
    }

    /** NPC services: the entries, greyed where the flag is set. */
    public final void drawNpcServices(Graphics g) {
        drawFrame(g, title);
        int count = visibleRows();
        int first = cursor < count ? 0 : cursor - count + 1;
        drawRows(g, entries, first, cursor, headerHeight + 4, count);
        g.setColor(0x808080);
        for (int i = first; i < entries.length && i < first + count; i++) {
            // Flagged entries are drawn again in grey over their white text.
            if (entryFlags[i] != 0) {
                g.drawString(entries[i].toString(), 10, headerHeight + 5 + (i - first) * lineHeight, 20);
            }
        }
    }

    /** The player's skills {id, level}, then the skills learned at a master (Player.learnedSkills) at level 1. */
    private static short[][] listedSkills() {
        Vector list = new Vector();
        for (int i = 0; MainCanvas.player.skills != null && i < MainCanvas.player.skills.length; i++) {
            list.addElement(MainCanvas.player.skills[i]);
        }
        for (int id = 0; id < Player.learnedSkills.length; id++) {
            // A flagged id is added at level 1 only when the player's skill table does not already
            // list it.
            if (Player.learnedSkills[id] && skillLevel(id) == 0) {
                list.addElement(new short[] {(short) id, 1});
            }
        }
        short[][] skills = new short[list.size()][];
        list.copyInto(skills);
        return skills;
    }

    /** Learned skills with the description of the selected one. */
    public final void drawSkills(Graphics g) {
        short[][] skills = listedSkills();
        drawFrame(g, "\u6b66\u827a\u5217\u8868");
        int count = skills == null ? 0 : skills.length;
        Object[] rows = new Object[count];
        for (int i = 0; i < count; i++) {
            SkillTemplate skill = SkillTemplate.get(skills[i][0]);
            rows[i] = (skill == null ? String.valueOf(skills[i][0]) : skill.name) + " " + skills[i][1] + "\u7ea7";
        }
        // Four rows are kept free at the bottom for the description.
        int visible = visibleRows() - 4;
        int first = cursor < visible ? 0 : cursor - visible + 1;
        drawRows(g, rows, first, cursor, headerHeight + 4, visible);
        if (count > 0) {
            SkillTemplate skill = SkillTemplate.get(skills[cursor][0]);
            if (skill != null) {
                drawWrappedText(g, skill.describe(skills[cursor][1]), 3, MainCanvas.viewWidth / charWidth - 2, 8,
                        MainCanvas.viewHeight - 4 * lineHeight - 6, 0xcccccc, page, 20, MainCanvas.viewWidth - 8);
            }
        }
    }

    /** Server page: the title and the lines from cursor on. */
    public final void drawServerPage(Graphics g) {
        drawFrame(g, title);
        g.setColor(0xffffff);
        drawRows(g, entries, cursor, -1, headerHeight + 4, visibleRows());
    }

    /** Player lists. */
    public final void drawPlayerList(Graphics g) {
        drawFrame(g, title);
        if (entries.length == 0) {
            g.setColor(0xffffff);
            g.drawString("\u65e0", MainCanvas.viewWidth / 2, headerHeight + 8, 17);
            return;
        }
        int count = visibleRows();
        drawRows(g, entries, cursor < count ? 0 : cursor - count + 1, cursor, headerHeight + 4, count);
    }

    /** Type 21: the NPC's skill tree, three tiers per branch. Type 25: the chat log. */
    public final void drawSkillTreeOrChatLog(Graphics g) {
        if (screenType == 25) {
            // Branch 0 is all channels, otherwise the trimmed prefix of channelOrder[branch - 1].
            String caption = branch == 0 ? "\u5168\u90e8" : ChatMessage.channelPrefixes[ChatMessage.channelOrder[branch - 1]].trim();
            drawFrame(g, "\u804a\u5929\u8bb0\u5f55 < " + caption + " >");
            Vector list = branch == 0 ? MainCanvas.replyQueue : ChatMessage.listForChannel(ChatMessage.channelOrder[branch - 1]);
            Vector lines = new Vector();
            for (int k = 0; k < list.size(); k++) {
                // newest first: the channel lists are kept newest first, replyQueue oldest first
                Object o = list.elementAt(branch == 0 ? list.size() - 1 - k : k);
                String line = o instanceof Skill ? ((Skill) o).names[3] + ((Skill) o).names[0] + "\uff1a" + ((Skill) o).names[1] : o.toString();
                String[] wrapped = MainCanvas.wrapText(line, MainCanvas.viewWidth - 20, font);
                for (int j = 0; j < wrapped.length; j++) {
                    lines.addElement(wrapped[j]);
                }
            }
            Object[] rows = new Object[lines.size()];
            lines.copyInto(rows);
            if (cursor >= rows.length) {
                cursor = Math.max(0, rows.length - 1);
            }
            drawRows(g, rows, cursor, -1, headerHeight + 4, visibleRows());
            return;
        }
        drawFrame(g, title);
        if (skillGrid.length == 0) {
            return;
        }
        int w = MainCanvas.viewWidth;
        g.setColor(0xffffff);
        // Counter of the shown branch among all branches.
        g.drawString((branch + 1) + "/" + skillGrid.length, w - 10, 6, 24);
        int cellW = (w - 20) / 3;
        for (int row = 0; row < 3; row++) {
            byte[] tier = skillTree[row][branch];
            for (int col = 0; col < tier.length; col++) {
                int x = 10 + col * cellW;
                // Each tier takes two lines plus six pixels.
                int y = headerHeight + 8 + row * (lineHeight * 2 + 6);
                // A cell is selected when its code matches skillGrid[branch][position].
                boolean selected = skillGrid[branch][position] == row * 3 + col;
                SkillTemplate skill = SkillTemplate.get(tier[col]);
                g.setColor(selected ? 0x3d4a7a : 0x2a2d3d);
                g.fillRect(x, y, cellW - 4, lineHeight * 2);
                g.setColor(Player.learnedSkills[tier[col]] ? 0x808080 : 0xffffff);
                g.drawString(skill == null ? String.valueOf(tier[col]) : DialogBox.truncate(skill.name, cellW - 6), x + 2, y + 2, 20);
            }
        }
        int cell = skillGrid[branch][position];
        // Code / 3 is the tier and code % 3 the column, so 7 gives tier 2, column 1.
        SkillTemplate skill = SkillTemplate.get(skillTree[cell / 3][branch][cell % 3]);
        if (skill != null) {
            drawWrappedText(g, skill.describe(1), 4, w / charWidth - 2, 8, MainCanvas.viewHeight - 5 * lineHeight, 0xcccccc, page, 20, w - 8);
        }
    }

    /** Titles: the list window, then the yes/no prompt. */
    public final void drawTitles(Graphics g) {
        drawFrame(g, "\u6539\u53d8\u79f0\u53f7");
        Object[] rows = new Object[titleList.size()];
        for (int i = 0; i < rows.length; i++) {
            String[] entry = (String[]) titleList.elementAt(i);
            rows[i] = entry.length > 2 ? entry[2] : entry[0] + "-" + entry[1];
        }
        if (rows.length == 0) {
            g.setColor(0xffffff);
            g.drawString("\u6ca1\u6709\u53ef\u7528\u7684\u79f0\u53f7", MainCanvas.viewWidth / 2, headerHeight + 8, 17);
        }
        drawRows(g, rows, titleTop, titleIndex, headerHeight + 4, visibleTitles);
        if (confirmShown) {
            DialogBox.show(g, -1, -1, new String[] {"\u4f7f\u7528\u8fd9\u4e2a\u79f0\u53f7\uff1f"}, null, null, 0);
            drawConfirm(g, (byte) 1, confirmYes);
        }
    }

    /** Quest log: three titles around listIndex, or the detail of the selected quest. */
    public final void drawQuestLog(Graphics g) {
        Vector quests = MainCanvas.questList;
        drawFrame(g, "\u4efb\u52a1\u67e5\u770b");
        if (quests.size() == 0) {
            g.setColor(0xffffff);
            g.drawString("\u6ca1\u6709\u4efb\u52a1", MainCanvas.viewWidth / 2, headerHeight + 8, 17);
            return;
        }
        Object[] rows = new Object[quests.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((Record) quests.elementAt(i)).title;
        }
        // Three titles are shown from listTop, and listIndex marks the one whose detail follows.
        drawRows(g, rows, listTop, listIndex, headerHeight + 4, 3);
        Record record = (Record) quests.elementAt(listIndex);
        // A record without status is asked for its detail; until that arrives, the text below is
        // built from null fields.
        if (record.status == null) {
            record.load();
        }
        int y = headerHeight + 10 + 3 * lineHeight;
        String detail = record.status + "\n" + record.detail;
        String[] lines = MainCanvas.wrapText(detail, MainCanvas.viewWidth - 20, font);
        int perPage = (MainCanvas.viewHeight - y - lineHeight - 6) / lineHeight;
        // Ceiling division: 7 lines at 3 per page make 3 pages.
        textPageCount = (lines.length + perPage - 1) / perPage;
        g.setColor(0xcccccc);
        // textPage is zero-based here, unlike the shared page.
        for (int i = textPage * perPage; i < lines.length && i < (textPage + 1) * perPage; i++) {
            g.drawString(lines[i], 10, y + (i - textPage * perPage) * lineHeight, 20);
        }
        if (detailShown) {
            DialogBox.show(g, -1, -1, new String[] {"\u653e\u5f03\u4efb\u52a1\uff1a" + record.title + "\uff1f"}, null, null, 4);
        }
    }

    /** Single choice: the labels in a row, the chosen one framed. */
    public final void drawChoice(Graphics g) {
        int w = MainCanvas.viewWidth;
        int boxW = w - 40;
        int y = MainCanvas.viewHeight / 2 - lineHeight;
        drawBox(g, 20, y - 8, boxW, lineHeight * 2 + 16, true, (byte) 1);
        g.setFont(font);
        // Each label gets an equal share of the box width.
        int cell = boxW / choiceLabels.length;
        for (int i = 0; i < choiceLabels.length; i++) {
            int x = 20 + i * cell + cell / 2;
            if (i == choiceIndex) {
                g.setColor(0xffff00);
                g.drawRect(x - cell / 2 + 4, y, cell - 8, lineHeight);
            }
            g.setColor(0xffffff);
            g.drawString(choiceLabels[i], x, y + 1, 17);
        }
        g.drawString("\u2190 \u2192", w / 2, y + lineHeight + 2, 17);
    }

    /** Options (one row per setting) or the help text. */
    public final void drawOptions(Graphics g) {
        drawFrame(g, title);
        if (options != null) {
            drawRows(g, options, 0, cursor, headerHeight + 4, options.length);
            return;
        }
        drawWrappedText(g, text, visibleRows(), MainCanvas.viewWidth / charWidth - 2, 10, headerHeight + 4, 0xffffff, page, 20, MainCanvas.viewWidth - 8);
    }

    /**
     * The soft-key pair of a prompt: kind 2 is the title screen's login choice and quit, kind 1
     * yes/no with the chosen side marked (selected = left), kind 0 confirm/back.
     */
    public final void drawConfirm(Graphics g, byte kind, boolean selected) {
        int w = MainCanvas.viewWidth;
        int y = MainCanvas.viewHeight - 4;
        // Kind 2 takes labels 5 and 4, kind 1 labels 2 and 3, any other kind 0 and 1.
        String left = kind == 2 ? TextLabels.labels[5] : kind == 1 ? TextLabels.labels[2] : TextLabels.labels[0];
        String right = kind == 2 ? TextLabels.labels[4] : kind == 1 ? TextLabels.labels[3] : TextLabels.labels[1];
        g.setFont(font);
        g.setClip(0, 0, w, MainCanvas.viewHeight);
        // Kind 1 greys the side that is not chosen: selected greys the right label, otherwise the
        // left one is greyed.
        g.setColor(kind == 1 && !selected ? 0x808080 : 0xffff00);
        g.drawString(left, 6, y, 36);
        g.setColor(kind == 1 && selected ? 0x808080 : 0xffff00);
        g.drawString(right, w - 6, y, 40);
    }

    // =====================================================================================
    // static drawing helpers

    /** A translucent box: argb's alpha is honoured by drawing a one-row RGB image. */
    public static void drawBox(Graphics g, int argb, int x, int y, int w, int h) {
        // Nothing is drawn for a zero or negative size.
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        // One w x 1 image is built with alpha processing on and drawn h times, so each row blends
        // with what is under it.
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, 20);
        }
    }

    /** A framed panel; style 1 is the dark dialog frame, 3 the light panel that takes dark text. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, boolean filled, byte style) {
        if (filled) {
            // The fill colours carry alpha in their top byte.
            drawBox(g, style == 3 ? 0xF0FFFFC3 : 0xD0202840, x, y, w, h);
        }
        g.setColor(style == 3 ? 0x6a6f86 : 0xd8c07a);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x000000);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    /**
     * The bar along the bottom edge: value out of max, h pixels tall, drawn with its bottom at y.
     * kind 15 is the art experience colour, any other the main bar's.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int kind, int max, int value, int h) {
        g.setClip(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
        g.setColor(0x202020);
        g.fillRect(x, y - h, w, h);
        // The product is taken as a long so a large value times width cannot overflow, and value
        // is capped at max: value 50 of 200 over 80 pixels fills 20.
        int fill = max <= 0 ? 0 : (int) ((long) Math.min(value, max) * w / max);
        g.setColor(kind == 15 ? 0x6FBBF9 : 0xF6FF00);
        g.fillRect(x, y - h, fill, h);
    }

    /** Outlined text (levels and numbers); style 1 is white on black. */
    public static void drawLabel(String text, Graphics g, int x, int y, int style, int anchor) {
        g.setFont(font);
        g.setColor(style == 1 ? 0 : 0xffffff);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(style == 1 ? 0xffffff : 0);
        g.drawString(text, x, y, anchor);
    }

    /** Battle numbers: mode 3 outlined in the colour, mode 4 (fading) plain. */
    public static void drawWrapped(String text, Graphics g, int x, int y, int mode, int anchor, int colour) {
        g.setFont(font);
        if (mode == 3) {
            g.setColor(0);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Text cut into lines of perLine characters, shown lines at a time; page (1-based) picks the
     * lines and pageCount is set to the number of pages. With more than one page, "page/count"
     * is drawn right-aligned at markX on the last row.
     */
    public static void drawWrappedText(Graphics g, String text, int lines, int perLine, int x, int y, int colour, int page, int anchor, int markX) {
        if (text == null || perLine <= 0 || lines <= 0) {
            return;
        }
        Vector all = new Vector();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            // A line ends at a newline, which is dropped, or after perLine characters: "abcdefg"
            // at 3 gives "abc", "def", "g".
            if (text.charAt(i) == '\n' || i - start >= perLine) {
                all.addElement(text.substring(start, i));
                start = text.charAt(i) == '\n' ? i + 1 : i;
            }
        }
        if (start < text.length()) {
            all.addElement(text.substring(start));
        }
        // Overwrites the shared pageCount with at least 1.
        pageCount = Math.max(1, (all.size() + lines - 1) / lines);
        // A page past the end shows the last page.
        int first = (Math.min(page, pageCount) - 1) * lines;
        g.setFont(font);
        g.setColor(colour);
        for (int i = first; i < all.size() && i < first + lines; i++) {
            g.drawString((String) all.elementAt(i), x, y + (i - first) * rowHeight, anchor);
        }
        if (pageCount > 1) {
            // The marker sits on the last row of the block even when that page has fewer lines.
            g.drawString(page + "/" + pageCount, markX, y + (lines - 1) * rowHeight, 24);
        }
    }

    /** The "#翻页" hint of a paged screen. */
    public static void drawHint(Graphics g, int x, int y) {
        g.setFont(font);
        g.setColor(0xffff00);
        g.drawString("#\u7ffb\u9875 " + page + "/" + pageCount, x, y, 20);
    }

    /** A rounded button with its label; the highlighted one is drawn brighter. */
    public static void drawButton(Graphics g, int x, int y, int w, int h, String label, boolean highlighted) {
        g.setClip(0, 0, MainCanvas.viewWidth, MainCanvas.viewHeight);
        g.setColor(highlighted ? 0x3d4a7a : 0x2a2d3d);
        g.fillRoundRect(x, y, w - 1, h - 1, 6, 6);
        g.setColor(0xd8c07a);
        g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(label, x + w / 2, y + (h - fontHeight) / 2, 17);
    }

    /** A small marker over a name: kind 3 is the team leader's star. */
    public static void drawBadge(Graphics g, byte kind, int x, int y) {
        g.setColor(kind == 3 ? 0xffd700 : 0xffffff);
        // Two overlapping triangles, one pointing up and one down, make the star.
        g.fillTriangle(x, y + 6, x + 6, y + 6, x + 3, y);
        g.fillTriangle(x, y + 2, x + 6, y + 2, x + 3, y + 8);
    }

    /** After a script effect: the open screen shows the changed state. */
    public static void refresh() {
        repaintNeeded = true;
        refreshPanels();
    }

    /** Re-reads the player's data into the open screen's lists. */
    public static void refreshPanels() {
        Display2 screen = MainCanvas.currentScreen;
        repaintNeeded = true;
        if (screen == null) {
            return;
        }
        // Only a bag screen is rebuilt; an equipment screen already shows the player's own array.
        if (screen.screenType == 6 && screen.items != MainCanvas.player.equipment) {
            screen.items = new Item[MainCanvas.player.bag.size()];
            MainCanvas.player.bag.copyInto(screen.items);
            // A cursor past the new end goes back to the first row.
            if (screen.cursor >= screen.items.length) {
                screen.cursor = 0;
            }
        } else if (screen.screenType == 20) {
            screen.fillList();
            if (screen.cursor >= screen.entries.length) {
                screen.cursor = 0;
            }
        }
    }

    /** The bag's selection marker. */
    public static SpriteSheet buildLightSprite() {
        return MainCanvas.loadSprite("light");
    }

    /**
     * The slot table rebuilt from the player's learned skills: {id, slot, count, level}, keeping
     * the slot a skill already had.
     */
    public static short[][] buildSkills() {
        Player p = MainCanvas.player;
        // One row per learned skill: id and level from skills, count from its template (0 without
        // one), slot from passiveSkills.
        short[][] table = new short[p.skills.length][4];
        for (int i = 0; i < table.length; i++) {
            table[i][0] = p.skills[i][0];
            table[i][3] = p.skills[i][1];
            SkillTemplate skill = SkillTemplate.get(p.skills[i][0]);
            table[i][2] = skill == null ? 0 : skill.count;
            // When several passive entries match, the last one wins; without a match the slot
            // stays 0.
            for (int k = 0; p.passiveSkills != null && k < p.passiveSkills.length; k++) {
                if (p.passiveSkills[k][0] == table[i][0]) {
                    table[i][1] = p.passiveSkills[k][1];
                }
            }
        }
        return table;
    }

    // =====================================================================================
    // skill-slot helpers (screen 10)

    /** Moves the main-art choice in the list of arts: 0 up and 2 left go back, 1 down and 3 right on. */
    public static int moveSelection(int current, int direction) {
        // Up or left from art 0 goes to the last art; down or right from the last goes back to 0.
        return direction == 0 || direction == 2 ? DialogBox.previousIndex(current, slotNames.length) : (current + 1) % slotNames.length;
    }

    // the player's battle skills (learned skills whose template is a battle skill)
    private static Vector battleSkills() {
        Vector list = new Vector();
        short[][] skills = MainCanvas.player.skills;
        for (int i = 0; skills != null && i < skills.length; i++) {
            SkillTemplate skill = SkillTemplate.get(skills[i][0]);
            // A learned skill counts as a battle skill when its template's flags[1] is non-zero.
            if (skill != null && skill.flags != null && skill.flags[1] != 0) {
                list.addElement(skills[i]);
            }
        }
        return list;
    }

    /** The skill id of a slot's choice. */
    public static int skillAt(int slot, int index) {
        Vector list = battleSkills();
        // Returns -1 for an index outside the battle skill list.
        return index >= 0 && index < list.size() ? ((short[]) list.elementAt(index))[0] : -1;
    }

    /** The player's level of a skill, 0 when not learned. */
    public static int skillLevel(int skillId) {
        short[][] skills = MainCanvas.player.skills;
        for (int i = 0; skills != null && i < skills.length; i++) {
            if (skills[i][0] == skillId) {
                return skills[i][1];
            }
        }
        return 0;
    }

    /** The option index of a slot's current skill (the unequip option counted), 0 when none. */
    public static int indexOfSkill(int slot, int skillId) {
        Vector list = battleSkills();
        for (int i = 0; i < list.size(); i++) {
            if (((short[]) list.elementAt(i))[0] == skillId) {
                // Counted from 1 because choice 0 is the unequip option.
                return i + 1;
            }
        }
        return 0;
    }

    /** The names of the skills a slot can hold. */
    public static Object[] skillsFor(int slot) {
        Vector list = battleSkills();
        Object[] names = new Object[list.size()];
        for (int i = 0; i < names.length; i++) {
            short[] entry = (short[]) list.elementAt(i);
            // Each name is the template name followed by the learned level.
            names[i] = SkillTemplate.get(entry[0]).name + "(" + entry[1] + "\u7ea7)";
        }
        return names;
    }

    /**
     * Leaving a changed slot setup asks first whether to save it; leaving again while asked
     * drops the changes.
     */
    public static void askSave() {
        Display2 screen = MainCanvas.currentScreen;
        // Set only when the current screen is a changed slot setup and no prompt is open, so a
        // first exit asks and a second exit drops the changes.
        confirmPending = screen != null && screen.screenType == 10 && screen.changed && !confirmPending;
        if (confirmPending) {
            screen.saveChoice = true;
        } else {
            Player p = MainCanvas.player;
            // Dropping copies the saved counts and levels back over the edited ones.
            System.arraycopy(p.counts, 0, p.pendingCounts, 0, p.counts.length);
            System.arraycopy(p.levels, 0, p.pendingLevels, 0, p.levels.length);
        }
    }

    // screen 7: sends the new slot setup (43) and queues the wait for the answer
    private void saveSkillSlots() {
        Player p = MainCanvas.player;
        confirmPending = false;
        // Command 43 carries the pending counts and levels; reply 43 sets the answer flags cleared
        // just below.
        MainCanvas.sendPacket((short) 43, new Object[] {p.pendingCounts, p.pendingLevels}, false, 0L);
        equipAnswered = false;
        equipRejected = false;
        // The queued action is what waits for the 43 answer.
        MainCanvas.addAction(new Skill(43, 1, 0));
    }

    /** Ends the attribute edit wait. */
    public static void finishNameEdit() {
        nameEditAnswered = false;
        nameEditRejected = false;
    }

    /** Ends the slot edit wait. */
    public static void finishEquipEdit() {
        equipAnswered = false;
        equipRejected = false;
    }

    /** The slot setup the server accepted. */
    public static int[] readEquipSlots() {
        // The copy gives the caller its own array, separate from the player's pending counts.
        int[] slots = new int[MainCanvas.player.pendingCounts.length];
        System.arraycopy(MainCanvas.player.pendingCounts, 0, slots, 0, slots.length);
        return slots;
    }
}
