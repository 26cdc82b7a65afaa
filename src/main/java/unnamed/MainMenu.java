/*
 * Shows a two-level menu: a top list of eight labels and, for labels whose table value is a String
 * array, a submenu of those labels. The static submenus table decides what each label does, and
 * mode picks which level is painted and which index the keys move: menuIndex for the top list,
 * submenuIndex for a submenu. Up and down wrap around; fire, the left soft key and number keys act
 * on an entry, and the right soft key steps back out. The constructor also turns
 * MainCanvas.replyQueue into wrapped chat lines held in chatItems, with their total in lineCount.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MainMenu extends BaseScreen
{
	/**
	 * Values come in three kinds: a String is a name passed to MainCanvas.currentScreen.open, a
	 * String[] is a submenu whose labels are again keys here, and "" means no action. For example,
	 * 人物 leads to five labels, and choosing 技能 among them opens 战斗技能.
	 */
	public static Hashtable        submenus  = new Hashtable();

	/**
	 * The order sets the numbering for number keys: key n selects entry n-1. Slot 6 is rewritten
	 * by paint to 组队 or 离队, and both labels have table entries.
	 */
	private static String[] menuNames = {
		"背包",
		"装备",
		"人物",
		"任务",
		"社交",
		"聊天",
		"组队",
		"系统"
	};


	static {
		submenus.put("背包",              "物品背包");
		submenus.put("装备",              "武器装备");
		submenus.put("人物",              new String[] {
					"加点",
					"状态",
					"技能",
					"武艺",
					"经验"
				} );
		submenus.put("加点",              "人物属性");
		submenus.put("状态",              "人物状态");
		submenus.put("技能",              "战斗技能");
		submenus.put("制作",              "生活技能");
		submenus.put("武艺",              "武艺列表");
		submenus.put("经验",              "经验显示");
		submenus.put("任务",              "任务查看");
		submenus.put("社交",              new String[] {
					"周围玩家",
					"队伍状态",
					"好友列表",
					"黑名单",
					"帮派查看",
					"飞鸽传书"
				} );
		submenus.put("周围玩家",           "周围玩家");
		// An empty value makes both selection paths return without opening anything.
		submenus.put("队伍状态",           "");
		submenus.put("好友列表",           "好友列表");
		submenus.put("黑名单",            "黑名单");
		submenus.put("帮派查看",           "帮派查看");
		submenus.put("飞鸽传书",           "飞鸽传书");
		submenus.put("聊天",              new String[] {
					"发起聊天",
					"回复密聊",
					"聊天记录"
				} );
		submenus.put("发起聊天",           "发起聊天");
		submenus.put("回复密聊",           "回复密聊");
		submenus.put("聊天记录",           "聊天记录Editor");
		submenus.put("组队",              "创建队伍");
		submenus.put("离队",              "离开队伍");
		submenus.put("系统",              new String[] {
					"功能选项",
					"脱离卡死",
					"更换角色",
					"呼叫GM",
					"退出游戏"
				} );
		submenus.put("功能选项",           "功能选项");
		submenus.put("脱离卡死",           "脱离卡死");
		submenus.put("更换角色",           "更换角色");
		submenus.put("呼叫GM",            "呼叫GM");
		submenus.put("帮助",              "联机帮助");
		submenus.put("退出游戏",           "退出游戏");
	}

	/**
	 * 1 paints the top list and 3 paints the submenu of the current top entry; 0 and 2 paint
	 * nothing.
	 */
	private int mode;
	private int screenMode;

	private Vector	chatItems	= null;

	// 聊天记录折行后的总行数
	private int		lineCount	= 0;



	public MainMenu(boolean ignored)
	{
		super(true);
		addKeyCodes(new byte[] {
			 4, 0, 1, 9, 10, 11,
			 12, 13, 14, 15, 16, 17,
			 18, 19, 20
		});
		menuIndex		= 0;
		submenuIndex = 0;
		mode		= 1;

		// Each queued reply becomes a new item inserted at index 0, so chatItems ends up in the
		// reverse order of replyQueue.
		chatItems = new Vector( MainCanvas.replyQueue.size() );
		for (int i = 0, len = MainCanvas.replyQueue.size(); i < len; i++)
		{
			Skill item = (Skill)MainCanvas.replyQueue.elementAt( i );

			Skill chatItem;
			chatItems.insertElementAt( chatItem = new Skill( 1000, 1, 0 ), 0 );
			// The source item's params[3] indexes the shared SpriteSheet.colors table.
			chatItem.params[0]		= SpriteSheet.colors[item.params[3]];

			String prefix	= item.names[3];
			String text		= null;
			// When params[1] is -8 the line is phrased as speech between two players: if params[0]
			// is the local player's id it names the receiver names[2], otherwise it names the
			// speaker names[0].
			if ( item.params[1] == -8 )
			{
				if ( item.params[0] == MainCanvas.player.id )
					text	= prefix + "你对" + item.names[2] + "说";
				else
					text	= prefix + item.names[0] + "对你说";
			}
			else
				text		= prefix + item.names[0];

			// Lines wrap at the view width minus 18 pixels; a 176-pixel view wraps at 158.
			String[] lines = MainCanvas.wrapText
					( text + "：" + item.names[1], MainCanvas.viewWidth - 10 - 6 - 2, Display2.font );
			lineCount += lines.length;
			chatItem.names = lines;
		}

	}

	public final void update()
	{
	}


	public final void paint( Graphics g )
	{
		switch ( mode )
		{
		case 1:

			if ( screenMode != 1 )
			{
				screenMode	= 1;
			}

			if ( menuIndex >= menuNames.length )
			{
				menuIndex		= 0;
			}

			String[] menu	= menuNames;
			// This writes into the static menuNames array itself, so the swapped label is also the
			// key that activateCurrent and onKeyAction look up later.
			if ( MainCanvas.inTeam )
			{
				menu[6]	= "离队";
			}
			else
			{
				menu[6]	= "组队";
			}

			MainCanvas.drawMenu
				( g, menu, -1, -1, menuIndex, 0, (byte)1, 1, "主菜单", true );

			break;
		case 2:

			break;
		case 3:

			if ( menuIndex >= menuNames.length )
			{
				mode	= 1;
			}

			// The submenu is looked up by the current top-level label; mode 3 is only set after an
			// entry whose value is a String[] was chosen.
			String[] subMenu =
				(String[])submenus.get( menuNames[menuIndex] );

			if ( screenMode != 3 )
			{
				screenMode	= 3;
			}

			MainCanvas.drawMenu
				( g, subMenu, -1, -1, submenuIndex, 0, (byte)1, 1, "", true );

			break;
		case 0:

			break;
		}


	}

	public final boolean onDown()
	{
		// Outside the submenu the top index wraps: with eight entries, index 7 goes to 0.
		if ( mode != 3 )
		{
			menuIndex++;
			if ( menuIndex >= menuNames.length )
			{
				menuIndex	= 0;
			}
		}
		else
		{
			String[] subMenu =
				(String[])submenus.get( menuNames[menuIndex] );

			// The wrap limit is the length of the submenu currently open, so it differs per top
			// entry.
			submenuIndex++;
			if ( submenuIndex >= subMenu.length )
			{
				submenuIndex	= 0;
			}
		}

		return true;
	}


	public final boolean onFire()
	{
		activateCurrent();

		return true;
	}


	public final boolean onLeftSoftKey()
	{
		activateCurrent();

		return true;
	}


	public final boolean onRightSoftKey()
	{
		if ( mode != 3 )
		{
			// Outside the submenu this hands control back by clearing the screen; inside it
			// returns to the top list and keeps menuIndex.
			MainCanvas.setScreen( (Display2)null );
		}
		else
		{
			mode	= 1;
		}

		return true;
	}


	public final boolean onUp()
	{
		if ( mode != 3 )
		{
			menuIndex--;
			if ( menuIndex < 0 )
			{
				// Going up from entry 0 wraps to the last entry, 7 with eight labels.
				menuIndex	= menuNames.length - 1;
			}
		}
		else
		{
			String[] subMenu =
				(String[])submenus.get( menuNames[menuIndex] );

			submenuIndex--;
			if ( submenuIndex < 0 )
			{
				submenuIndex	= subMenu.length - 1;
			}
		}

		return true;
	}


	public final void onKeyAction( int code )
	{
		// Number keys 1 to n pick entry n-1 directly and then act on it in the same way as
		// activateCurrent; 0, negatives and numbers past the list length are ignored. For example,
		// in the 社交 submenu key 3 selects 好友列表 and opens it, while key 7 does nothing.
		if ( code <= 0 )
		{
			return;
		}

		Object value;

		if ( mode == 3 )
		{
			String key = menuNames[menuIndex];

			Object subMenu = submenus.get( key );

			if ( code > ( (Object[])subMenu ).length )
			{
				return;
			}

			submenuIndex	= code - 1;

			value	= submenus.get( ( (Object[])subMenu )[submenuIndex] );
		}
		else
		{
			if ( code > menuNames.length || code <= 0 )
			{
				return;
			}

			menuIndex	= code - 1;

			String key = menuNames[menuIndex];

			value	= submenus.get( key );
		}

		if ( value.equals( "" ) )
		{
			return;
		}

		if ( value instanceof String )
		{
			MainCanvas.currentScreen
				.open( (String)value );

			return;
		}

		if ( value instanceof String[] )
		{
			// Entering a submenu always starts at its first entry.
			submenuIndex	= 0;
			mode	= 3;

			return;
		}
	}


	/**
	 * Key 0 is consumed without any action.
	 */
	public final boolean onKey0()
	{
		return true;
	}


	// 打开当前选中项: 字符串项直接打开, 数组项进入子菜单
	private void activateCurrent() {
		String key = menuNames[menuIndex];
		Object value = submenus.get( key );

		// In the submenu, value is first the String[] of the top entry and is then replaced by the
		// table entry for the selected label.
		if ( mode == 3 )
		{
			value	= submenus.get( ( (Object[])value )[submenuIndex] );
		}

		if ( value.equals( "" ) )
		{
			return;
		}

		if ( value instanceof String )
		{
			MainCanvas.currentScreen
				.open( (String)value );

			return;
		}

		if ( value instanceof String[] )
		{
			submenuIndex	= 0;
			mode	= 3;

			return;
		}
	}
}
