package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import pip.iTimesMIDlet;

/**
 * Game canvas whose run loop drives every frame: input, queued network responses, the active
 * screen or the world, autosave, redraw and frame pacing. Most state is static and shared with
 * other classes.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    private static long savedTime = 0L;
    private long timestamp;
    private static boolean started = false;
    public static MainCanvas instance;
    public static Display display;
    public static Display2 currentScreen;
    public static Display2 currentMessage;
    private static boolean needsRedraw3;
    public static long frameMillis;
    private static short stateCode;
    public static long tick;
    public static ScriptInterpreter scene;
    public static Player player;
    public static Vector pendingEvents = new Vector();
    public static int selectedIndex = -1;
    public static boolean chatOpen = false;
    private static short offsetX;
    public static short tileHeight;
    public static short cameraY;
    public static short viewWidth;
    public static short viewHeight;
    private static short offsetY;
    public static Vector buttons = new Vector();
    public static int pendingIndex = -1;
    public static boolean needsRedraw = false;
    public static Vector itemList = new Vector();
    private static int currentRoomId2;
    public static boolean inBattleMenu = false;
    private static byte[][] grid;
    private static byte[][] mapFlags;
    private static boolean loaded = false;
    public static boolean fullscreen = false;
    public static short shake = 0;
    /**
     * The last entry is overwritten with a packed pair of bytes when a title is chosen (screen
     * type 22), and the whole array is then sent.
     */
    public static short[] configValues = new short[10];
    private static byte spacing = 20;
    private static int margin = 32;
    private static int textColor = 16777215;
    private static int cursorX;
    private static int cursorY;
    public static short currentRoomId = -1;
    public static short targetId = -1;
    private static byte displayMode = 0;
    private static Actor[] objects = null;
    public static Actor[] chats = null;
    private static Hashtable cache = new Hashtable();
    private static short[][] triggers = null;
    static int activeUnit = -1;
    private static int tick2 = 0;
    public static boolean blink = false;
    public static boolean hasPendingRoom = false;
    public static String chatText2 = null;
    public static final String[] menuLabels = new String[] { 
		"发起聊天", "", "", "", "", "", "", 
		"地图开关", "", "改变称号", "回复密聊", ""
	};
    private static short[] actionCodes = null;
    private static int commandCount = 0;
    private static boolean canBuildImage = true;
    private static Image backBuffer = null;
    public static boolean busy = false;
    private static int cacheScrollX;
    private static int cacheScrollY;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int bufferCols;
    public static ActorTemplate[] tileRows = new ActorTemplate[2];
    public static SpriteSheet dialogSprite;
    public static int[] portraitStates = new int[2];
    public static Hashtable entityById = new Hashtable();
    public static SpriteSheet currentTask = null;
    /**
     * These four arrays are parallel, with one slot per flashing icon. A state of 0 means off, and
     * states 1 and 2 alternate while the icon flashes.
     */
    private static byte[] flashStates = new byte[3];
    private static short[] flashCounts = new short[3];
    private static long[] flashRemain = new long[3];
    private static long[] flashLast = new long[3];
    public static byte[] levelBands = {1, 1, 1, 2, 2, 2, 2, 2};
    static long keysPressed;
    static long keysDown;
    private static RandomSource clock;
    public static boolean hasPending;
    public static boolean ended;
    public static byte difficulty;
    public static int playerCount;
    public static Vector nearbyNpcs;
    private static int ticksLeft;
    private static byte lastChoice;
    private boolean flagReady;
    private static boolean flagSet;
    public static short scrollX;
    public static short gameSpeed;
    public static boolean cursorBlink;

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
				needsRedraw3 = true;
				// Cleared at the start of every frame, so the autosave below only fires when
				// something in this frame set the flag again.
				ScriptInterpreter.dirty = false;
				try {
					if(Display2.grid != null){
						Display2.grid.refresh();
					}
					activeUnit = -1;
					// handle queued responses and drop their pending requests
					while(Display2.responses.size() > 0){
						Packet pack = (Packet)Display2.responses.elementAt(0);
						Display2.responses.removeElementAt(0);
						Display2.handleResponse(pack);
						// Only the first pending packet with a matching requestId is removed. When
						// none matches, nothing is removed.
						for(int i = 0;i < Skill2.pending.size();i++){
							Packet packs = (Packet)Skill2.pending.elementAt(i);
							if(packs.requestId == pack.requestId){
								Skill2.pending.removeElementAt(i);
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
					// tick2 cycles from 0 to 5, so blink is true for exactly one frame out of
					// every six, which is about 450 ms at 75 ms per frame. Object animations
					// restart on that same frame.
					if(tick2 == 0){
						blink = false;
					}
					++tick2;
					if(tick2 > 5){
						tick2 = 0;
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
							Display2 display2 = currentScreen;
							
							// While popupState is 4, the screen's own key handling is skipped. Key
							// 4 either closes the screen or only dismisses the popup.
							if(display2.popupState == 4){
								if(consumeKey(4, true)){
									if(display2.closeOnConfirm){
										setScreen((Display2)null);
									}else{
										display2.popupState = 0;
									}
								}
							}else switch(display2.screenType) {
								default:
								{
									break;
								}
								
								case 0:
								{
									display2.updateMenu();
									break;
								}
								case 3:
								case 8:
								case 1:
								case 11:
								{
									Display2.repaintNeeded = true;
									display2.form.handleKeys();
									break;
								}
								case 2:
								{
									Display2 display21 = display2;
									// Screen type 2 with loadTarget 10 starts no loader. Any held
									// key just clears the tip.
									if(display2.loadTarget == 10){
										if(hasKeyDown()){
											Display2.showTip((String)null);
										}
										break;
									}
									// The loader thread is started only once per screen, because
									// loader stays non-null afterwards.
									if(display21.loader == null){
										display21.loader = new Thread(display21);
										display21.loader.start();
										if(display21.loadTarget == 50 || display21.loadTarget == 52){
											display21.statusText = "\u6b63\u5728\u8f7d\u5165\u6218\u6597...";
										}else{
											display21.statusText = "\u6b63\u5728\u8f7d\u5165\u5730\u56fe...";
										}
									}
									// The skip can be used only once, because the flag is cleared
									// when it is taken.
									if(Display2.skipAllowed && consumeKey(21, true)){
										Display2.skipAllowed = false;
										if(Display2.closeOnSkip){
											setScreen((Display2)null);
											dialogSprite = null;
											scene.savedState = null;
										}
									}
									break;
								}
								case 4:
								{
									Display2 display21 = display2;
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
											if(display21.scrollY > 0){
												display21.scrollY -= 10;
												display21.scrollY = display21.scrollY > 0 ? display21.scrollY : 0;
												Display2.repaintNeeded = true;
											}
										}else if(consumeKey(1, true)){
											// Example: viewHeight 320 and headerHeight 20 give
											// 320-5-20-8-3 = 284 visible pixels. With 40 lines of
											// height 12 the content is 480, so maxScroll is 196.
											// If the text fits, maxScroll is 0 or less and
											// scrolling down does nothing.
											int visible = viewHeight - 5 - Display2.headerHeight - 8 - 3;
											int maxScroll = Display2.textLines.length * Display2.lineHeight - visible;
											if(display21.scrollY < maxScroll){
												display21.scrollY += 10;
												display21.scrollY = Math.min(display21.scrollY, maxScroll);
												Display2.repaintNeeded = true;
											}
										}
									}
									if(display21.popupState != 0 && display21.popupState == 3 && Display2.dialog.kind != 99
											&& Display2.dialog.active && Display2.dialog.step < 2){
										Display2.repaintNeeded = true;
									}
									break;
								}
								case 5:
								{
									display2.updateList();
									break;
								}
								case 7:
								{
									display2.updateDetail();
									break;
								}
								case 18:
								{
									display2.getPanel().update();
									break;
								}
								case 24:
								{
									Display2 display21 = display2;
									if(consumeKey(10, true)){
										setScreen(currentMessage);
										Display2.requestState = 0;
									}else if(consumeKey(9, true) || consumeKey(4, true)){
										// Actions are matched by exact string equality, so any
										// label in actions must equal one of these literals or it
										// is ignored. Packet 87 is used for two requests, which
										// are told apart by the leading byte 1 or 2.
										String s = display21.actions[display21.actionIndex];
										if(s.equals("\u6084\u6084\u8bdd")){
											display21.openChat(false, display21.target.name);
										}else if(s.equals("\u53d1\u8d77\u51b3\u6597")){
											Object[] params = new Object[]{
												new Integer(0), "", new Integer(display21.targetPlayerId),
												new Short(player.roleId), new Short((short)0),
												new Integer(0)
											};
											sendPacket((short)60, params, false, 0L);
											currentMessage = null;
											setScreen((Display2)null);
											showMessage("\u8bf7\u6c42\u5df2\u53d1\u51fa", (byte)2);
										}else if(s.equals("\u9080\u8bf7\u5165\u961f")){
											Object[] params = new Object[]{
												new Integer(playerCount), new Integer(0), "",
												new Integer(display21.targetPlayerId)
											};
											sendPacket((short)40, params, false, 0L);
											currentMessage = null;
											setScreen((Display2)null);
											showMessage("\u8bf7\u6c42\u5df2\u53d1\u51fa", (byte)2);
										}else if(s.equals("\u52a0\u4e3a\u597d\u53cb")){
											Object[] params = new Object[]{
												new Byte((byte)1), display21.target.name,
												new Byte((byte)1)
											};
											sendPacket((short)87, params, false, 0L);
											currentMessage = null;
											setScreen((Display2)null);
											showMessage("\u8bf7\u6c42\u5df2\u53d1\u51fa", (byte)2);
											Display2.requestState = 1;
											Display2.requestTarget = display21.target.name;
										}else if(s.equals("\u5c4f\u853d\u73a9\u5bb6")){
											Object[] params = new Object[]{
												new Byte((byte)2), display21.target.name,
												new Byte((byte)1)
											};
											sendPacket((short)87, params, false, 0L);
											currentMessage = null;
											setScreen((Display2)null);
											showMessage("\u8bf7\u6c42\u5df2\u53d1\u51fa", (byte)2);
											Display2.requestState = 1;
											Display2.requestTarget = display21.target.name;
										}
									}else if(consumeKey(0, true)){
										display21.actionIndex -= 1;
										if(display21.actionIndex < 0){
											display21.actionIndex = display21.actions.length - 1;
										}
									}else if(consumeKey(1, true)){
										display21.actionIndex += 1;
										if(display21.actionIndex >= display21.actions.length){
											display21.actionIndex = 0;
										}
									}
									break;
								}
								
								case 19:
								{
									display2.updateRoster();
									break;
								}
								
								case 20:
								{
									display2.updateGroup();
									break;
								}
								
								case 25:
								{
									display2.updateLog();
									break;
								}
								
								case 6:
								{
									display2.updateGrid();
									break;
								}
								
								case 9:
								{
									if(consumeKey(10, true)){
										setScreen(currentMessage);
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
									Display2 display21 = display2;
									if(consumeKey(0, true)){
										if(display21.selecting){
											// Slots below sectionBounds[2] move through
											// moveSelection. Slots at or above it step through the
											// options array.
											if(display21.slot < Display2.sectionBounds[2]){
												display21.choice = Display2.moveSelection(display21.choice, 0);
											}else{
												display21.choice = DrawUtil.previousIndex(display21.choice, display21.options.length);
											}
										}else{
											display21.slot -= 1;
											if(display21.slot < 0){
												display21.slot = Display2.slotNames.length - 1;
											}
										}
										Display2.page = 1;
										Display2.repaintNeeded = true;
									}else if(consumeKey(1, true)){
										if(display21.selecting){
											if(display21.slot < Display2.sectionBounds[2]){
												display21.choice = Display2.moveSelection(display21.choice, 1);
											}else{
												display21.choice += 1;
												if(display21.choice == display21.options.length){
													display21.choice = 0;
												}
											}
										}else{
											display21.slot += 1;
											if(display21.slot >= Display2.slotNames.length){
												display21.slot = 0;
											}
										}
										Display2.page = 1;
										Display2.repaintNeeded = true;
									}else if(consumeKey(2, true)){
										if(display21.selecting){
											if(display21.slot < Display2.sectionBounds[2]){
												display21.choice = Display2.moveSelection(display21.choice, 2);
											}else{
												display21.choice -= 1;
												if(display21.choice < 0){
													display21.choice = display21.options.length - 1;
												}
											}
										}else if(display21.changed && Display2.confirmPending){
											display21.saveChoice = !display21.saveChoice;
										}else{
											display21.slot -= 1;
											if(display21.slot < 0){
												display21.slot = (byte)(Display2.slotNames.length - 1);
											}
										}
										Display2.page = 1;
										Display2.repaintNeeded = true;
									}else if(consumeKey(3, true)){
										if(display21.selecting){
											if(display21.slot < Display2.sectionBounds[2]){
												display21.choice = Display2.moveSelection(display21.choice, 3);
											}else{
												display21.choice += 1;
												if(display21.choice == display21.options.length){
													display21.choice = 0;
												}
											}
										}else if(display21.changed && Display2.confirmPending){
											display21.saveChoice = !display21.saveChoice;
										}else{
											display21.slot += 1;
											if(display21.slot >= Display2.slotNames.length){
												display21.slot = 0;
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
										display21.showDetail = !display21.showDetail;
										Display2.repaintNeeded = true;
									}else if(consumeKey(4, true) || consumeKey(9, true)){
										if(display21.selecting){
											if(display21.slot < Display2.sectionBounds[2]){
												// Slots below the boundary store the choice
												// directly, with level 0.
												player.skillSlots[(byte)display21.slot] = display21.choice;
												player.slotLevels[(byte)display21.slot] = 0;
											}else{
												cursorBlink = true;
												int index = -1;
												// When the slot already holds a skill, option 0
												// means unequip, so the index is shifted by one.
												// Choosing option 0 in that case leaves index at -1,
												// which empties the slot.
												if(Action.find(player.skillSlots[display21.slot]) == null){
													index = Display2.skillAt(display21.slot, display21.choice);
												}else if((Action.find(player.skillSlots[display21.slot]) != null) && (display21.choice > 0)){
													index = Display2.skillAt(display21.slot, display21.choice - 1);
												}
												player.skillSlots[(byte)display21.slot] = index;
												player.slotLevels[(byte)display21.slot] = Display2.skillLevel(index);
											}
											display21.changed = true;
											Display2.repaintNeeded = true;
										}else if(display21.changed && Display2.confirmPending){
											if(display21.saveChoice){
												currentMessage = null;
												setScreen(new Display2((byte)7));
											}else{
												setScreen(currentMessage);
											}
										}else if(display21.slot < Display2.sectionBounds[2]){
											display21.choice = player.skillSlots[(byte)display21.slot];
											if(display21.choice == -1){
												display21.choice = Display2.moveSelection(0, 3);
											}
										}else{
											cursorBlink = false;
											display21.choice = Display2.indexOfSkill(display21.slot, player.skillSlots[(byte)display21.slot]);
										}
										Display2.page = 1;
										// Toggled after the branches above, so those branches
										// still see the state from before the key press.
										display21.selecting = !display21.selecting;
										// the first option unequips the current skill, if any
										if(display21.selecting && (display21.slot >= Display2.sectionBounds[2])){
											display21.choice = 0;
											// The extra entry is the leading option. When the slot
											// is empty and skills exist, the list is replaced by
											// the bare skill list. That matches the unshifted
											// index used at confirm time.
											display21.options = new Object[Display2.skillsFor(display21.slot).length + 1];
											if(display21.options.length > 1){
												display21.options[0] = "\u5378\u4e0b\u6280\u80fd";
											}else{
												display21.options[0] = "\u65e0\u6280\u80fd";
											}
											if(Action.find(player.skillSlots[display21.slot]) != null){
												System.arraycopy(Display2.skillsFor(display21.slot), 0, display21.options, 1, Display2.skillsFor(display21.slot).length);
											}else if(display21.options.length > 1){
												display21.options = Display2.skillsFor(display21.slot);
											}
										}
										Display2.repaintNeeded = true;
									}else if(consumeKey(10, true)){
										if(display21.selecting){
											display21.selecting = false;
											display21.choice = 0;
											Display2.page = 1;
										}else if(display21.changed){
											Display2.askSave();
											if(!Display2.confirmPending){
												setScreen(currentMessage);
											}
										}else{
											setScreen(currentMessage);
										}
										Display2.repaintNeeded = true;
									}else if(!consumeKey(12, true) && !consumeKey(3, true)){
										consumeKey(2, true);
									}									
									break;
								}
								case 14:
								{
									Display2 display21 = display2;
									if(consumeKey(0, true)){
										display21.cursor -= 1;
										if(display21.cursor < 0){
											display21.cursor = display21.entries.length - 1;
										}
									}else if(consumeKey(1, true)){
										display21.cursor += 1;
										if(display21.cursor == display21.entries.length){
											display21.cursor = 0;
										}
									}else if(consumeKey(10, true)){
										setScreen((Display2)null);
									}else if(consumeKey(4, true) && (display21.entryFlags[display21.cursor] == 0)){
										Object[] params = new Object[]{
											new Integer(display21.npcId),
											new Byte((byte)display21.cursor)
										};
										sendPacket((short)98, params, false, 0L);
									}
									break;
								}
								case 15:
								{
									display2.updateBoard();
									break;
								}
								case 27:
								{
									display2.updateOptions();
									break;
								}
								
								case 23:
								{
									Display2 display21 = display2;
									if(consumeKey(10, true)){
										if(display21.detailShown){
											display21.detailShown = false;
										}else{
											setScreen(currentMessage);
											Display2.repaintNeeded = true;
										}
									}else if(consumeKey(9, true) || consumeKey(4, true)){
										if(!display21.detailShown){
											display21.detailShown = true;
										}else{
											Record record = (Record)buttons.elementAt(display21.listIndex);
											if(record != null){
												Object[] params = new Object[]{
													new Short(record.recordId)
												};
												sendPacket((short)135, params, false, 0L);
											}
											display21.detailShown = false;
											display21.listIndex = 0;
											display21.listTop = 0;
										}
									}else if(consumeKey(1, true)){
										if(!display21.detailShown){
											display21.listIndex += 1;
											if(display21.listIndex >= buttons.size()){
												display21.listIndex = 0;
											}
											// This keeps a three-row window around listIndex. For
											// example, moving to index 5 with listTop 2 sets
											// listTop to 3. Wrapping to 0 pulls listTop back to 0.
											if(display21.listIndex >= display21.listTop + 3){
												display21.listTop = display21.listIndex - 2;
											}
											if(display21.listIndex < display21.listTop){
												display21.listTop = display21.listIndex;
											}
											display21.textPage = 0;
										}
									}
									else if(consumeKey(0, true)){
										if(!display21.detailShown){
											display21.listIndex -= 1;
											if(display21.listIndex < 0){
												display21.listIndex = buttons.size() - 1;
											}
											if(display21.listIndex >= display21.listTop + 3){
												display21.listTop = display21.listIndex - 2;
											}
											if(display21.listIndex < display21.listTop){
												display21.listTop = display21.listIndex;
											}
											display21.textPage = 0;
										}
									}else if(consumeKey(21, true)){
										display21.textPage += 1;
										if(display21.textPage >= display21.textPageCount){
											display21.textPage = 0;
										}
									}
									break;
								}
								
								case 21:
								{
									Display2 display21 = display2;
									if(consumeKey(10, true)){
										setScreen(currentMessage);
										Display2.repaintNeeded = true;
									}else if(!consumeKey(9, true) && !consumeKey(4, true)){
										if(consumeKey(21, true)){
											Display2.page += 1;
											if(Display2.page > Display2.pageCount){
												Display2.page = 1;
											}
											Display2.repaintNeeded = true;
										}else if(consumeKey(2, true)){
											display21.position -= 1;
											if(display21.position < 0){
												display21.position = Display2.skillGrid[display21.branch].length - 1;
											}
											Display2.page = 1;
										}else if(consumeKey(3, true)){
											display21.position += 1;
											if(display21.position >= Display2.skillGrid[display21.branch].length){
												display21.position = 0;
											}
											Display2.page = 1;
										}else if(consumeKey(0, true)){
											// skillGrid values encode row*3+col. For example, 7
											// gives row 2 and col 1.
											int row = Display2.skillGrid[display21.branch][display21.position] / 3;
											display21.branch -= 1;
											if(display21.branch < 0){
												display21.branch = Display2.skillGrid.length - 1;
											}
											// keep the cursor on the same tier in the new branch
											switch(row){
												case 0:
													display21.position = 0;
													break;
												case 2:
													display21.position = Display2.skillTree[0][display21.branch].length + Display2.skillTree[1][display21.branch].length;
													break;
												default:
													display21.position = Display2.skillTree[0][display21.branch].length;
											}
											Display2.page = 1;
										}else if(consumeKey(1, true)){
											int row = Display2.skillGrid[display21.branch][display21.position] / 3;
											display21.branch += 1;
											if(display21.branch >= Display2.skillGrid.length){
												display21.branch = 0;
											}
											switch(row){
												case 0:
													display21.position = 0;
													break;
												case 2:
													display21.position = Display2.skillTree[0][display21.branch].length + Display2.skillTree[1][display21.branch].length;
													break;
												default:
													display21.position = Display2.skillTree[0][display21.branch].length;
											}
											Display2.page = 1;
										}
									}else{
										// The request is sent only for a skill whose status is 0.
										int row = Display2.skillGrid[display21.branch][display21.position] / 3;
										int col = Display2.skillGrid[display21.branch][display21.position] % 3;
										byte skill = Display2.skillTree[row][display21.branch][col];
										int level = Skill.find(skill).status;
										if(level == 0){
											Object[] params = new Object[]{
												new Integer(display21.npcId),
												new Byte((byte)(skill | 0x80))
											};
											sendPacket((short)98, params, false, 0L);
											setScreen((Display2)null);
										}
										Display2.repaintNeeded = true;
									}
									break;
								}
								
								case 22:
								{
									Display2 display21 = display2;
									if(!inBattleMenu){
										if(consumeKey(1, true)){
											if(!display21.confirmShown){
												display21.titleIndex += 1;
												if(display21.titleIndex >= Display2.titleList.size()){
													display21.titleIndex = 0;
												}
												// The same scrolling rule as the list above, but
												// with a window of visibleTitles rows.
												if(display21.titleIndex >= display21.titleTop + display21.visibleTitles){
													display21.titleTop = display21.titleIndex - display21.visibleTitles + 1;
												}
												if(display21.titleIndex < display21.titleTop){
													display21.titleTop = display21.titleIndex;
												}
											}
											Display2.repaintNeeded = true;
										}else if(consumeKey(0, true)){
											if(!display21.confirmShown){
												display21.titleIndex -= 1;
												if(display21.titleIndex < 0){
													display21.titleIndex = Display2.titleList.size() - 1;
												}
												if(display21.titleIndex >= display21.titleTop + display21.visibleTitles){
													display21.titleTop = display21.titleIndex - display21.visibleTitles + 1;
												}
												if(display21.titleIndex < display21.titleTop){
													display21.titleTop = display21.titleIndex;
												}
											}
											Display2.repaintNeeded = true;
										}else if(consumeKey(2, true)){
											if(display21.confirmShown){
												display21.confirmYes = !display21.confirmYes;
											}
											Display2.repaintNeeded = true;
										}else if(consumeKey(3, true)){
											if(display21.confirmShown){
												display21.confirmYes = !display21.confirmYes;
											}
											Display2.repaintNeeded = true;
										}else if(consumeKey(4, true) || consumeKey(9, true)){
											if(display21.confirmShown){
												if(display21.confirmYes){
													String[] s = (String[])Display2.titleList.elementAt(display21.titleIndex);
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
												setScreen(currentMessage);
											}
											// The first confirm press opens the prompt. The second
											// press sends the request only if confirmYes is set,
											// returns to currentMessage, and closes the prompt
											// again.
											display21.confirmShown = !display21.confirmShown;
											Display2.repaintNeeded = true;
										}else if(consumeKey(10, true)){
											if(display21.confirmShown){
												display21.confirmShown = !display21.confirmShown;
											}else{
												setScreen(currentMessage);
											}
											Display2.repaintNeeded = true;
										}
									}else if(consumeKey(10, true)){
										inBattleMenu = false;
										setScreen(currentMessage);
										Display2.repaintNeeded = true;
									}
									break;
								}
								
								
								case 26:
								{
									Display2 display1 = display2;
									if(consumeKey(10, true)){
										setScreen((Display2)null);
									}else if(consumeKey(9, true) || consumeKey(4, true)){
										Object[] params = new Object[]{
											new Byte(display1.choiceValues[display1.choiceIndex])
										};
										sendPacket((short)215, params, false, 0L);
										Display2.requestState = display1.choiceValues[display1.choiceIndex];
										setScreen((Display2)null);
									}else if(consumeKey(3, true)){
										display1.choiceIndex += 1;
										if(display1.choiceIndex >= display1.choiceValues.length){
											display1.choiceIndex = 0;
										}
									}else if(consumeKey(2, true)){
										display1.choiceIndex -= 1;
										if(display1.choiceIndex < 0){
											display1.choiceIndex = (byte)(display1.choiceValues.length - 1);
										}
									}
									break;
								}
								
							}
						}
						// In screen mode, the frame is redrawn only when something set
						// repaintNeeded.
						needsRedraw3 = Display2.repaintNeeded;
					}else{
						byte status = -1;
						// While a room change is pending, or the task queue returns 1 or 3, the
						// world is not updated this frame. When hasPendingRoom short-circuits,
						// status stays -1. Status 2 skips only showMenu.
						if(hasPendingRoom || (status = processTaskQueue(false)) == 1 || status == 3){
						}else{
							if(status != 2){
								showMenu();
							}
							if(hasPending && !ended && difficulty != 0){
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
							if(objects != null){
								for(int i = 0;i < objects.length;i++){
									objects[i].update();
								}
							}
							if(chats != null){
								for(int i = 0;i < chats.length;i++){
									chats[i].update();
								}
							}
							Actor actor;
							for(Enumeration items = entityById.elements();items.hasMoreElements();){
								// Actors in entityById are updated only while their state is 0.
								if((actor = (Actor)items.nextElement()).state == 0){
									actor.update();
								}
							}
							if(hasPending){
								updateFollowers();
							}
							for(int i = 0;i < nearbyNpcs.size();i++){
								actor = (Actor)nearbyNpcs.elementAt(i);
								actor.update();
							}
							updateCountdowns();
							if(!hasPending || ended || difficulty == 0){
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
					updateEffects();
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
						new Short(currentRoomId), new Short(player.tileX),
						new Short(player.tileY), saveData, new Boolean(false)
					};
					sendPacket((short)55, params, false, 0L);
					try{
						Thread.sleep(50L);
					}catch(InterruptedException ie){
					}
				}
				if(needsRedraw3){
					// The world draw list is rebuilt when there is no screen, when the screen
					// shows the world, or when its form is done, except for screen type 18.
					if((currentScreen == null) 
						|| currentScreen.drawWorld 
						|| ((currentScreen.form != null) && currentScreen.form.isDone()) && (currentScreen.screenType != 18)
					){
						buildDrawList();
					}
					if(canBuildImage && !busy && Display2.bufferEnabled){
						createBuffer();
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
				if(canBuildImage && !busy && Display2.bufferEnabled){
					createBuffer();
				}
				repaint();
				new StringBuffer().append("world run:").append(tr.toString()).toString();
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
}
