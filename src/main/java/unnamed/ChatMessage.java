/*
 * Holds chat messages and the static queues that route them to per-channel lists and to a two-line
 * display. storeMessage files each message. Channel 8 goes to a raw queue drained by pollQueued.
 * Every other channel goes both to allMessages, which splitForDisplay consumes in two-line chunks,
 * and to a capped per-channel list. A message is either unsplit, carrying sender and text that
 * toString renders with a channel prefix, or pre-split, carrying only the wrapped lines in parts
 * that slice produced. Channel numbers index channelPrefixes, colorPairs and readFlags alike.
 */
package unnamed;

import java.util.Vector;

public final class ChatMessage {

	public static short delay = 3000;
	public static final byte[] channelOrder = { 4, 0, 1, 2, 3 };
	public static final int[][] colorPairs;
	static {
		colorPairs = (new int[][] {
				{0x3D3E4D, 0xFFFFFF},
				{0x4F2811, 0xD59D7C},
				{0x034700, 0x00FF12},
				{0x844B00, 0xF6FF00},
				{0x840F00, 0xFF9400},
				{0x000000, 0x000000},
				{0x4A0020, 0xFF0900},
				{0x55004D, 0xFF0072},
				{0xAD3425, 0xDEC994},
				{0x844B00, 0xF6FF00},
				});
	}

	static int mode = 0;

	public static ChatMessage current;
	public static ChatMessage[] pending;
	public static ChatMessage[] history;
	public static ChatMessage[] recent;

	public final static String[] channelPrefixes = new String[] {
			"[世] ", "[区] ", "[帮] ", "[团] ", "[队] ", "[]", "[系] ", "[密] ", "", "[情] "
	};

	public static Vector worldMessages = new Vector();
	public static Vector whisperMessages = new Vector();
	public static Vector systemMessages = new Vector();
	public static Vector squadMessages = new Vector();
	public static Vector guildMessages = new Vector();
	private static boolean[] readFlags = { false, false,	false, false, false, false, false, false, false, false };
	public static Vector allMessages = new Vector();
	public static Vector rawMessages = new Vector();
	
	public int senderId;
	public String senderName;
	public String targetName;
	public int channel;
	public String text;
	public String[] parts;
	/**
	 * Set to 1 for messages built from wrapped lines by slice, and 0 for messages built from text.
	 */
	private byte preSplit;
	/**
	 * Counts how many wrapped lines of this message splitForDisplay has already handed out; slice
	 * starts copying from here.
	 */
	public int partOffset = 0;

	/**
	 * Passing -9 makes the constructor set channel 8, so these messages skip the channel lists and
	 * go to the raw queue.
	 */
	public static void addMessage(String text) {
		storeMessage(new ChatMessage((byte) -9, text));
	}

	public static void storeMessage(ChatMessage message) {
		// channel 8 messages are queued separately and not kept in any channel list
		if (message.channel == 8) {
			rawMessages.addElement(message);
			return;
		}

		allMessages.addElement(message);
		Vector channel = listForChannel(message.channel);

		// Newest messages go to index 0, and the list is capped at 30 by dropping the last, oldest
		// entry.
		channel.insertElementAt(message, 0);

		if (channel.size() > 30) {
			channel.removeElementAt(channel.size() - 1);
		}

		setRead(message.channel, true);
	}

	/**
	 * Negative indexes follow the constructor's mapping, so -3 becomes 2. Indexes still outside 0
	 * to 9 are ignored here, and isRead returns false for them.
	 */
	public static void setRead(int i, boolean flag) {
		if (i < 0) {
			i = -i - 1;
		}

		if (i >= 0 && i < readFlags.length) {
			readFlags[i] = flag;
		}
	}

	public static boolean isRead(int i) {
		if (i < 0) {
			i = -i - 1;
		}

		if (i >= 0 && i < readFlags.length) {
			return readFlags[i];
		}

		return false;
	}

	/**
	 * Channels without their own list, including 0, 1, 3, 5 and 9, share worldMessages.
	 */
	public static Vector listForChannel(int i) {
		switch (i) {
		case 7:
			return whisperMessages;

		case 6:
			return systemMessages;

		case 4:
			return squadMessages;

		case 2:
			return guildMessages;

		default:
			return worldMessages;
		}
	}

	/**
	 * Mode 1 sets delay to 100; any other mode sets it to 3000.
	 */
	public static void setMode(int mode) {
		ChatMessage.mode = mode;

		if (mode == 1) {
			delay = 100;
		} else {
			delay = 3000;
		}
	}

	public static ChatMessage pollQueued() {
		if (rawMessages.size() == 0) {
			return null;
		}

		ChatMessage first = (ChatMessage) rawMessages.elementAt(0);
		rawMessages.removeElementAt(0);
		return first;
	}

	public static ChatMessage[] splitForDisplay(int width) {
		if (allMessages.size() == 0) {
			return null;
		}

		ChatMessage first = (ChatMessage) allMessages.elementAt(0);
		// Counts only the lines not yet handed out. The chosen branch decides whether the head
		// message stays queued.
		int lineCount = MainCanvas.wrapText(first.toString(), width, Display2.font).length
				- first.partOffset;
		ChatMessage[] result;
		if (lineCount > 2) {
			result = new ChatMessage[] { first.slice(width, 2) };
			first.partOffset += 2;
		} else if (lineCount == 2) {
			allMessages.removeElementAt(0);
			result = new ChatMessage[] { first.slice(width, 2) };
		} else {

			// At most one line remains, so the next message fills the second slot. It is taken
			// whole if it wraps to one line. Otherwise only its first line is taken, and its
			// partOffset is set to 1 so the next call continues from its second line.
			result = new ChatMessage[2];
			result[0] = first.slice(width, -1);
			allMessages.removeElementAt(0);

			if (allMessages.size() == 0) {
				result = new ChatMessage[] { result[0] };
			} else {
				ChatMessage second = (ChatMessage) allMessages.elementAt(0);
				int lines = MainCanvas.wrapText(second.toString(), width,
						Display2.font).length;

				if (lines == 1) {
					result[1] = second.slice(width, -1);
					allMessages.removeElementAt(0);
				} else {
					result[1] = second.slice(width, 1);
					second.partOffset = 1;
				}
			}
		}
		if (result[0] == null) {
			result = null;
		}

		return result;
	}

	private ChatMessage(int channel, String[] parts) {
		preSplit = 1;
		this.channel = channel;
		this.parts = parts;
	}

	/**
	 * Every non-negative channel argument becomes 7. A negative argument c maps to -c - 1, so -1
	 * is channel 0 and -9 is channel 8.
	 */
	public ChatMessage(int channel, String text) {
		preSplit = 0;

		if (channel >= 0) {
			this.channel = 7;
		} else {
			this.channel = -channel - 1;
		}

		this.text = text;
	}

	public final int getHeight(int width) {
		String[] lines = MainCanvas.wrapText(this.toString(), width, Display2.font);
		return lines.length * Display2.lineHeight;
	}

	/**
	 * Pre-split messages are returned unchanged. Otherwise a lineCount of -1, or one that runs
	 * past the end, is clamped to the lines left after partOffset. With 5 lines, offset 4 and a
	 * request for 2, one line is copied. partOffset itself is not changed here.
	 */
	public final ChatMessage slice(int width, int lineCount) {
		if (preSplit == 1) {
			return this;
		}

		String[] lines = MainCanvas.wrapText(this.toString(), width, Display2.font);

		if (partOffset + lineCount > lines.length || lineCount == -1) {
			lineCount = lines.length - partOffset;
		}

		String[] subset = new String[lineCount];
		System.arraycopy(lines, partOffset, subset, 0, lineCount);

		return new ChatMessage(channel, subset);
	}

	/**
	 * Returns the two-color pair stored for the channel, which indexes colorPairs from 0 to 9.
	 */
	public final int[] getColors() {
		return colorPairs[channel];
	}

	/**
	 * Only unsplit messages render; pre-split ones return an empty string because their content is
	 * in parts. When the sender equals the literal checked below, channel is also set to 6, which
	 * changes the list, colors and prefix that later calls use. For channel 7, the wording depends
	 * on whether senderId equals the player's id.
	 */
	public final String toString() {
		if (preSplit == 0) {
			String prefix = channelPrefixes[channel];

			if (senderName.equals("系统")) {
				channel = 6;
			} else if (channel == 7) {
				if (senderId == MainCanvas.player.id) {
					prefix = prefix + "你对" + targetName + "说";
				} else {
					prefix = prefix + senderName;

					if (!senderName.equals("系统")) {
						prefix = prefix + "对你说";
					}
				}
			} else {
				prefix = prefix + senderName;
			}

			return prefix + "：" + text;
		}

		return "";
	}
}
