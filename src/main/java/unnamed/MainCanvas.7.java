package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import pip.iTimesMIDlet;

public final class MainCanvas extends GameCanvas implements Runnable {

	private long frameTime;
	public static MainCanvas instance;
	public static Display2 currentMessage;
	
	public static long tick;

	public static Player player;
	public static short tileWidth, tileHeight;

	private static short lastY;
	public static Hashtable itemTable = new Hashtable();

	public static Vector buttons = new Vector();  
	public static boolean needsRedraw2;

	public static int counter = 0;

	private static byte[][] layout;

	public static short[] data2 = new short[10];

	private static byte renderMode = 1;

	private static short[][] worldTiles;

	private static int scrollPixelX;

	public static byte cursorImage = -1;

	private static Actor[] objects = null;
	public static Actor[] chats = null;

	private static Hashtable cache = new Hashtable();

	public static final String[] obfuscatedStrings = {
		"发起聊天", "", "", "", "", "", "", "地图开关", "", "改变称号", "回复密聊", "" };

	private static int[][] buildingSlots = null;
	private static short[] actionCodes = null;
	private static int commandCount = 0;

	// gap sequence for the shell sort in sortTriples
	private static int[] sortGaps = {
		1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316,
		1035711, 2330349 };

	private static int auxState;

	static Hashtable resourceBytes = new Hashtable();
	private static Hashtable entryCache = new Hashtable();

	private static SpriteSheet[] spriteSheets = null;
	public static ActorTemplate[] npcTemplates = new ActorTemplate[5];
	private static ActorTemplate resourceTemplate;

	private static RandomSource random;

	public static byte[] loadRecord(String storeName, byte tag) {
		RecordStore store = null;
		RecordEnumeration records;
		byte[] data = null;
		try {
			// With createIfNecessary false, a missing store throws and null is returned. The same
			// happens when no record starts with the tag. The tag byte is stripped, so a one-byte
			// record yields an empty array.
			store = RecordStore.openRecordStore(storeName, false);
			records =
				store.enumerateRecords(null, null, false);
			// take the first record whose leading byte is the tag
			while (records.hasNextElement()) {
				byte[] record = records.nextRecord();
				if (record.length <= 0
					|| record[0] != tag) {
					continue;
				}
				data = record;
				break;
			}
			records.destroy();
			if (data != null) {
				byte[] tagged = data;
				data =
					new byte[tagged.length - 1];
				System.arraycopy(
					tagged,
					1,
					data,
					0,
					tagged.length - 1);
			}
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}

	public static Actor getObjectById(int id) {
		Actor r1;
		if ((r1 = (Actor) cache.get(new Integer(id))) != null) {
			return r1;
		}
		return null;
	}

	/**
	 * Grows the bounds by 5 on each side, for example (10, 20, 30, 40) becomes (5, 15, 40, 50). It
	 * writes into the array getBounds returned.
	 */
	public static int[] getHitBox(Actor r1) {
		int[] box = r1.getBounds();
		int[] is = box;
		is[0] = is[0] - 5;
		box[1] -= 5;
		box[2] += 10;
		box[3] += 10;
		return box;
	}

	private static void triggerSkillDialog() {
		if (actionCodes == null) {
			return;
		}
		for (int i1 = 0; i1 < commandCount; i1 += 4) {
			switch ((short) actionCodes[i1]) {
				case 2: {
					short s = actionCodes[i1 + 1];
					Actor r1 = objects[s];
					Actor r2 = getObjectById(r1.id);
					boolean blocked = 
						false;
					if (r2 != null && r2.active && r2.count != 0) {
						int[] is = getHitBox(r2);
						int xx[] = player.getLastBox();
						int[] box;
						// True only when the player's previous box was outside the hit box and the
						// current one is inside, so the dialog fires once on entry rather than
						// every frame spent inside.
						blocked = 
							!rectsOverlap(is[0],
								is[1],
								is[2],
								is[3],
								xx[0],
								xx[1],
								xx[2],
								xx[3])
							&& rectsOverlap(is[0],
								is[1],
								is[2],
								is[3],
								(box = player.getBox())[0],
								box[1],
								box[2],
								box[3]);
					}
					if (blocked) {
						String prompt = "和" + r1.name + "对话?";
						// A new dialog is queued only while none is showing.
						if (Display2.activeDialog == null) {
							player.setState((byte) 0, false);
							Skill ab1 = new Skill(6, 2, 0);
							ab1.params[0] = r1.kind;
							ab1.params[1] = r1.id;
							r1.selected = true;
							int[] bounds = getHitBox(r1);
							ab1.setArgs(bounds[0],
								bounds[1],
								bounds[2],
								bounds[3]);
							String text = prompt;
							if (r1.customPrompt != null) {
								text = r1.customPrompt;
							}
							ab1.names = wrapText(text, 122, Display2.font);
							switch (r1.kind) {
								case 2:
								case 3:
									ab1.options = new String[1];
									// Requires a name of at least two characters.
									ab1.options[0] = r1.name.substring(0, 2) + "技能学习";
									break;
								default:
									break;
							}
							addAction(ab1);
						}
					}
					break;
				}
			}
		}
	}

	private static void triggerResourceGather() {
		if (actionCodes == null) {
			return;
		}
		for (int i1 = 0; i1 < commandCount; i1 += 4) {
			switch ((short) actionCodes[i1]) {
				case 4: {
					short s2 = actionCodes[i1 + 1];
					int[] is = getItemBounds(s2);
					int[] xx = player.getLastBox();
					int[] box;
					// Same entry test as the dialog trigger: fires only on the frame the player
					// first enters the resource bounds.
					boolean blocked = 
						!rectsOverlap(is[0],
							is[1],
							is[2],
							is[3],
							xx[0],
							xx[1],
							xx[2],
							xx[3])
						&& rectsOverlap(is[0],
							is[1],
							is[2],
							is[3],
							(box = player.getBox())[0],
							box[1],
							box[2],
							box[3]);
					if (blocked) {
						player.setState((byte) 0, false);
						Skill ab1 =
							new Skill(12, 4, 0);
						ab1.params[0] =
							buildingSlots[s2][0];
						ab1.params[1] =
							buildingSlots[s2][5];
						ab1.params[2] =
							buildingSlots[s2][7];
						// level reached in the required skill
						int level = 0;
						short exp = player.skillExp[buildingSlots[s2][4]];
						if (exp != -1) {
							for (int i = 0; i < Player.levelThresholds.length; i++) {
								if (Player.levelThresholds[i] >= exp) {
									level = i + 1;
									break;
								}
							}
						}
						int le;
						// Level above the required value, plus one, clamped to 0..4. For example,
						// level 3 against required 2 gives 2. A value of 0 selects the "skill
						// level too low" text below.
						if ((le = level -
							buildingSlots[s2][3] + 1) < 0) {
							le = 0;
						}
						if (le > 4) {
							le = 4;
						}
						ab1.params[3] = le;
						int[] bounds = getItemBounds(s2);
						ab1.setArgs(bounds[0],
							bounds[1],
							bounds[2],
							bounds[3]);
						ItemStats stats = (ItemStats) Item.statsCache.get(
								new Byte((byte) ab1.params[2]));
						String s = "";
						if (stats != null) {
							s = stats.label;
						}
						String s6 = (ab1.params[3] == 0 ? "资源 " : "采集资源 ") + s
							+ (ab1.params[3] == 0 ? "" : "？")
							+ (ab1.params[1] == 0 ? "" : "(需要玩游戏)")
							+ (ab1.params[3] == 0 ? "\n技能等级不够" : "");
						ab1.names =
							MainCanvas.wrapText(s6,
								122,
								Display2.font);
						addAction(ab1);
					}
					break;
				}
			}
		}
	}

	private static int getTypeModifier(int type) {
		switch (type) {
			case 3:
				return 2;
			case 4:
				return 0;
			case 5:
				return 0;
			case 7:
				return 2;
		}
		return 0;
	}

	private static int[] getItemBounds(int slot) {
		int[] bounds = buildingSlots[slot];
		int[] is = new int[4];
		int mx = 5;
		if (bounds[4] == 7) {
			mx = 15;
		}
		is[0] = bounds[1] * tileWidth
			+ resourceTemplate.getSpriteOffset(getTypeModifier(bounds[4]) + (int) ((tick / 5) % 2))[0];
		is[1] = (bounds[2] + 1) * tileHeight
			- resourceTemplate.getFrameHeight(getTypeModifier(bounds[4]) + (int) ((tick / 5) % 2))
			+ resourceTemplate.getSpriteOffset(getTypeModifier(bounds[4]) + (int) ((tick / 5) % 2))[1];
		is[2] = resourceTemplate.getSpriteOffset(getTypeModifier(bounds[4]) + (int) ((tick / 5) % 2))[2];
		is[3] = resourceTemplate.getSpriteOffset(getTypeModifier(bounds[4]) + (int) ((tick / 5) % 2))[2];

		is[0] -= mx;
		is[1] -= mx;
		is[2] += (mx << 1);
		is[3] += (mx << 1);
		return is;
	}

	public static int countGroup(Object[] entries, int start, int groups) {
		int len = 0;
		int lastLine = -1;
		int result = -1;
		for (int i = start; i < entries.length; i++) {
			Object[] entry = (Object[]) entries[i];
			int line = ((Integer) entry[0]).intValue();
			if (lastLine == -1) {
				len = 1;
				lastLine = line;
			} else if (lastLine != line) {
				len += 1;
				lastLine = line;
			}
			if (len == groups) {
				result = i - start + 1;
				break;
			}
		}
		// When the requested number of line groups is not reached, or the match ends on the last
		// entry, the count runs to the end of the array.
		if (result == -1 && groups == -1) {
			return len - start + 1;
		}
		if (result == -1 || result + start == entries.length) {
			result = entries.length - start;
		}
		return result;
	}

	public static void sendSelectAction(short value) {
		player.setState((byte) 0, false);
		Skill ab1 =
			new Skill(31, 1, 0);
		ab1.params[0] = value;
		addAction(ab1);
	}

	public static void upsertEntry(int id, String title, boolean add) {
		Record ac1;
		if ((ac1 = findNpc((short) id, true)) == null) {
			ac1 = new Record();
			ac1.recordId = (short) id;
			ac1.title = title;
		}
		int v = buttons.indexOf(ac1);
		// An entry already in the list is replaced in place. A new one is appended only when add
		// is true.
		if (v != -1) {
			buttons.setElementAt(ac1, v);
			return;
		}
		if (add) {
			buttons.addElement(ac1);
		}
	}

	public static void sendDialogCommand(int type, int arg1, int arg2, int arg3,
			String text) {
		player.setState((byte) 0, true);
		player.path = null;
		Skill r1 = new Skill(37,
				5, 1);
		r1.params[0] = 4000;
		r1.params[1] = arg1;
		r1.params[2] = arg2;
		r1.params[3] = arg3;
		r1.params[4] = 0;
		r1.names[0] = text;
		addAction(r1);
	}

	public static SpriteSheet loadSprite(String name) {
		String p = name;
		String s;
		// Accepts names with or without the ".p" suffix. Image and sprite data are read from
		// "/base.p" and "/base.s", and null is returned on any failure.
		if (p.endsWith(".p")) {
			String base = p.substring(0, p.indexOf(".p"));
			s = base + ".s";
			p = base + ".p";
		} else {
			p += ".p";
			s = name + ".s";
		}
		SpriteSheet sheet = null;
		try {
			sheet = SpriteSheet.read(
					Image.createImage("/" + p),
					new DataInputStream(iTimesMIDlet.midlet.getClass().getResourceAsStream(
							"/" + s)), true);
		} catch (Exception e) {
			System.out.println("**********" + name);
			e.printStackTrace();
		}
		return sheet;
	}

	private static SpriteSheet loadSpriteCached(String name) {
		SpriteSheet sheet;
		if ((sheet = (SpriteSheet) entryCache.get(name)) == null) {
			// The name must contain ".p". Only successful loads are cached, so a failed load is
			// attempted again on the next call.
			String base = name.substring(0, name.indexOf(".p"));
			String s = base + ".s";
			byte image[] = (byte[]) resourceBytes.get(name);
			byte sprite[] = (byte[]) resourceBytes.get(s);
			if (image == null || sprite == null) {
				return null;
			}
			DataInputStream stream =
				new DataInputStream(
				new ByteArrayInputStream(sprite));
			try {
				Image img =
					Image.createImage(
						image,
						0,
						image.length);
				sheet = SpriteSheet.read(img,
						stream,
						true);
				entryCache.put(name, sheet);
			} catch (Throwable e) {
			} finally {
				try {
					stream.close();
				} catch (Exception e) {
				}
			}
		}
		return sheet;
	}

	private static InputStream openResourceStream(String name) {
		// The name must be present in resourceBytes. Otherwise the ByteArrayInputStream
		// constructor throws a NullPointerException.
		byte[] bytes = (byte[]) resourceBytes.get(name);
		ByteArrayInputStream stream =
			new ByteArrayInputStream(bytes);
		return stream;
	}

	private static void setActorTileSet(short groupId, ActorTemplate tileSet) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i].groupId == groupId) {
				objects[i].tileSet = tileSet;
			}
		}
	}

	private static void setNpcTileSet(short count, ActorTemplate tileSet) {
		for (int i = 0; i < chats.length; i++) {
			if (chats[i].count == count) {
				chats[i].tileSet = tileSet;
			}
		}
	}

	public static ActorTemplate getTileSet(short index) {
		// Returns null for an out-of-range index instead of throwing.
		if (index < 0 || index >= npcTemplates.length) {
			return null;
		}
		return npcTemplates[index];
	}

	public static void drawRichLine(Graphics g, Object[] entry, Font font,
			int x, int y, int lineOverride, int defaultColor, int anchor) {
		g.setFont(font);
		int lineNum = ((Integer) entry[0]).intValue();
		Integer num = (Integer) entry[1];
		String text = (String) entry[2];
		int xOffset = ((Integer) entry[3]).intValue();

		if (num == null) {
			num = new Integer(defaultColor);
		}
		g.setColor(num.intValue());
		if (lineOverride != -1) {
			lineNum = lineOverride;
		}
		g.drawString(text, x + xOffset, y + lineNum * Display2.lineHeight, anchor);
	}

	// Splits text into coloured segments; <cRRGGBB> starts a colour, </c> ends it.
	// Each entry is {line, colour or null, text, x offset}.
	public static Vector wrapRichText(String text, int maxWidth, Font font) {
		Vector vector = new Vector();
		int length = text.length();
		Integer colorVal = null;
		int lineNo = 0;
		int xOffset = 0;
		String segment = "";
		for (int i = 0; i < length; i++) {
			Object[] entry;
			if (text.charAt(i) == '<') {
				// Assumes well-formed tags. A '<' as the last character, or an unterminated "<c",
				// runs past the end of the string. After "<c", the hex digits up to '>' are parsed
				// as base 16.
				if (text.charAt(i + 1) == 'c') {
					i += 2;
					String hex = "";
					for (; text.charAt(i) != '>'; i++) {
						hex = hex + text.charAt(i);
					}
					if (!segment.equals("")) {
						entry = new Object[4];
						entry[0] = new Integer(lineNo);
						entry[1] = colorVal;
						entry[2] = segment;
						entry[3] = new Integer(xOffset);
						xOffset += font.stringWidth(segment);
						vector.addElement(entry);
					}
					colorVal = new Integer(Integer.parseInt(hex, 16));
					segment = "";
					continue;
				}
				if (text.charAt(i + 1) == '/') {
					// Skips "/c>". The loop increment then moves past the tag.
					i += 3;
					if (!segment.equals("")) {
						entry = new Object[4];
						entry[0] = new Integer(lineNo);
						entry[1] = colorVal;
						entry[2] = segment;
						entry[3] = new Integer(xOffset);
						xOffset += font.stringWidth(segment);
						segment = "";
						vector.addElement(entry);
					}
					colorVal = null;
					continue;
				}
			}
			char ch;
			// A newline is dropped when nothing is pending. Otherwise it, the width limit
			// (including charSpacing) or the last character closes the entry and starts the next
			// line.
			if ((ch = text.charAt(i)) != '\n' || !segment.equals("")) {
				if (ch != '\n') {
					segment = segment + ch;
				}
				if (xOffset + font.stringWidth(segment) + Display2.charSpacing >= maxWidth || ch == '\n'
					|| i == text.length() - 1) {
					entry = new Object[4];
					entry[0] = new Integer(lineNo);
					entry[1] = colorVal;
					entry[2] = segment;
					entry[3] = new Integer(xOffset);
					xOffset = 0;
					segment = "";
					vector.addElement(entry);
					lineNo++;
				}
			}
		}
		return vector;
	}

	public static String[] wrapText(String text, int maxWidth, Font font) {
		Vector lines = new Vector();
		int textWidth = 0;
		int lineStart = 0;
		int textLength = text.length();
		for (int i = 0; i < textLength; i++) {
			char ch;
			if ((ch = text.charAt(i)) == '\n') {
				if (i > 0 && text.charAt(i - 1) == '\r') {
					lines.addElement(text.substring(lineStart, i - 1));
				} else {
					lines.addElement(text.substring(lineStart, i));
				}
				lineStart = i + 1;
				textWidth = 0;
				continue;
			}
			int charWidth = font.charWidth(ch);
			if (textWidth != 0 && textWidth + charWidth > maxWidth) {
				// punctuation does not start a line: carry the previous character over
				if (",.?:\"!;，。？：“”！；".indexOf(ch) >= 0) {
					// Step back one character so it moves to the new line together with the
					// punctuation. The loop then revisits the punctuation.
					i--;
					charWidth += font.charWidth(text.charAt(i));
				}
				lines.addElement(text.substring(lineStart, i));
				lineStart = i;
				textWidth = charWidth;
				continue;
			}
			textWidth += charWidth;
		}
		// A trailing newline adds no empty line. A single character wider than maxWidth still gets
		// its own line, because the first character on a line is never wrapped.
		if (textWidth > 0) {
			lines.addElement(text.substring(lineStart));
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// true if the two rectangles (x, y, width, height) intersect
	private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2,
			int y2, int w2, int h2) {
		// Uses strict comparison, so rectangles that only share an edge do not overlap.
		if ((y1 > y2 ? y1 : y2) < (y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2)
			&& (x1 > x2 ? x1 : x2) < (x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2)) {
			return true;
		}
		return false;
	}

	// Shell sort of entries of four shorts each, ordered by the third value, then by getTargetX.
	private void sortTriples(short[] entries, int length) {
		int count = length >> 2;
		int gapIndex;
		for (gapIndex = 7; gapIndex < 17
			&& sortGaps[gapIndex] <= count / 9; gapIndex++) {
		}
		for (; gapIndex >= 0; gapIndex--) {
			int step;
			for (int i = step = sortGaps[gapIndex];
				i < count; i++) {
				int base = i << 2;
				short[] current = new short[]
					{ entries[base], entries[base + 1], entries[base + 2] };
				int j;
				for (j = i - step; j >= 0; j -= step) {
					short[] other = new short[]
						{ entries[j << 2], entries[(j << 2) + 1], entries[(j << 2) + 2] };
					if ((other[2] == current[2] ? getTargetX(other) - getTargetX(current)
						: other[2] - current[2]) <= 0) {
						break;
					}
					int dst = j + step << 2;
					int src = j << 2;
					entries[dst] = entries[src];
					entries[dst + 1] = entries[src + 1];
					entries[dst + 2] = entries[src + 2];
				}
				int dst = j + step << 2;
				entries[dst] = current[0];
				entries[dst + 1] = current[1];
				entries[dst + 2] = current[2];
			}
		}
	}

	private static boolean isBlocked(byte sheet, int frame) {
		// A negative frame counts as blocked. Otherwise the frame is passable only when bit 128 of
		// its flags is set.
		if (frame < 0) {
			return true;
		}
		if ((spriteSheets[sheet].frames[frame]
				& 128) != 0) {
			return false;
		}
		return true;
	}

	public static void drawText(Graphics g, String str, int x, int y,
			int anchor, int color) {
		drawTextWithColor(g, str, x, y, anchor, color, 0);
	}

	public static void drawTextWithColor(Graphics g, String str, int x, int y,
			int anchor, int color, int outlineColor) {
		if (renderMode == 2) {
			DrawUtil.drawText(g, str, x, y, anchor, color);
			return;
		}
		if (renderMode == 3) {
			g.setColor(color);
			g.drawString(str, x, y, anchor);
			return;
		}
		// Render outline
		g.setColor(outlineColor);
		g.drawString(str, x, y, anchor);
		g.drawString(str, x + 2, y, anchor);
		g.drawString(str, x + 1, y - 1, anchor);
		g.drawString(str, x + 1, y + 1, anchor);
		// Render center text
		g.setColor(color);
		g.drawString(str, x + 1, y, anchor);
	}


	public static byte[] encodeUtf(String text) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// writeUTF prefixes a two-byte length, which decodeUtf expects. A string encoding to
			// more than 65535 bytes throws UTFDataFormatException, an IOException, so null is
			// returned.
			out.writeUTF(text);
			return bos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public static String decodeUtf(byte[] bytes) {
		try {
			ByteArrayInputStream input =
				new ByteArrayInputStream(bytes);
			DataInputStream data = new DataInputStream(input);
			return data.readUTF();
		} catch (IOException e) {
			return null;
		}
	}

	public static int randomInt(int min, int max) {
		// Both ends are inclusive, and max must be at least min. When max is min - 1 the range is
		// 0 and the modulo divides by zero.
		int range = max - min + 1;
		int value = random.nextInt();
		if ((value %= range) < 0) {
			value = -value;
		}
		return min + value;
	}
}
