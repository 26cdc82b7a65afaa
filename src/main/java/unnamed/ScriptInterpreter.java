package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * The scene's script pages and state variables. Page i is pageIds[i], pageNames[i] (its name),
 * pageData[i] (code), pageStrings[i], pageShorts[i], pageInts[i] (PageSpec's tables), pagePositions[i]
 * (int[1], where the page resumes) and pageWaits[i] (the queued action it waits for). current is the
 * running page, -1 for none.
 *
 * Code: an opcode byte, then one byte per operand, an index into strings (s), shorts (h) or ints
 * (i); a jump (j) goes to code offset shorts[j].
 * 0 end | 1 s say | 2 s n menu of strings s..s+n-1 | 3 h s take task h titled s (giving it up, 135,
 * sets variable h to 0) | 4 h i set
 * variable | 5 h i j jump if variable != i | 6 i j jump if scriptParam != i | 7 i j jump if the
 * menu choice != i | 8 j jump | 9 h i n queue action h with params ints i..i+n-1 | 10 h i variable =
 * random below i | 11 h gatherResult = variable.
 * State (serialize, savedState): short n, n x (short variable id, int value).
 */
public final class ScriptInterpreter {

    public static boolean dirty;
    // Below the range: tasks. In the range: the pages of the queued actions (Skill effects).
    public static final short reservedIdStart = 30001, reservedIdEnd = 30030;

    public short[] ids = new short[0];
    public Object[] values = new Object[0];
    public byte[] savedState;
    public int current;
    public Object[] pageData, pageStrings, pageShorts, pagePositions, pageInts, pageWaits;
    public short[] pageIds;
    public String[] pageNames;
    public Random random;

    private byte[] code;
    private int[] position;

    public void addPage(PageSpec page) {
        int n = pageIds.length;
        short[] newIds = new short[n + 1];
        System.arraycopy(pageIds, 0, newIds, 0, n);
        newIds[n] = page.taskId;
        pageIds = newIds;
        String[] names = new String[n + 1];
        System.arraycopy(pageNames, 0, names, 0, n);
        names[n] = page.taskName;
        pageNames = names;
        pageData = append(pageData, page.code);
        pageStrings = append(pageStrings, page.strings);
        pageShorts = append(pageShorts, page.shorts);
        pageInts = append(pageInts, page.ints);
        pagePositions = append(pagePositions, new int[1]);
        pageWaits = append(pageWaits, null);
    }

    private static Object[] append(Object[] array, Object item) {
        Object[] grown = new Object[array.length + 1];
        System.arraycopy(array, 0, grown, 0, array.length);
        grown[array.length] = item;
        return grown;
    }

    // Both callers look a page up by id; the flag does not change the lookup.
    public boolean hasPage(int id, boolean accepted) {
        return indexOf(id) != -1;
    }

    private int indexOf(int id) {
        for (int i = 0; i < pageIds.length; i++) {
            if (pageIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public void clearPages() {
        current = -1;
        pageIds = new short[0];
        pageNames = new String[0];
        pageData = pageStrings = pageShorts = pageInts = pagePositions = pageWaits = new Object[0];
    }

    /**
     * Starts the page of the running action (Display2.scriptId), of the gather mini-game (30006)
     * or of the task picked at an NPC (MainCanvas.pendingIndex), then runs until the page ends or
     * waits for a dialog or menu it queued at the head of the queue. A player who follows the team
     * leader runs no pages.
     */
    public void execute(boolean following) {
        restore();
        if (following) {
            return;
        }
        if (current == -1) {
            if ((current = indexOf(Display2.scriptRunning ? Display2.scriptId
                    : Display2.gatherRunning ? 30006 : MainCanvas.pendingIndex)) == -1) {
                return;
            }
            ((int[]) pagePositions[current])[0] = 0;
            pageWaits[current] = null;
        }
        code = (byte[]) pageData[current];
        position = (int[]) pagePositions[current];
        while (current != -1) {
            if (pageWaits[current] != null) {
                if (MainCanvas.pendingEvents.contains(pageWaits[current])) {
                    return;
                }
                pageWaits[current] = null;
            }
            switch (code[position[0]++]) {
                case 0:
                    end();
                    break;
                case 1: {
                    Vector lines = MainCanvas.wrapRichText(string(), MainCanvas.viewWidth - 20, Display2.font);
                    Object[] rows = new Object[lines.size()];
                    lines.copyInto(rows);
                    Skill say = new Skill(1, 3, 0);
                    say.values = new Object[] { null, rows };
                    say.params[2] = MainCanvas.countGroup(rows, 0, 3);
                    waitFor(say);
                    break;
                }
                case 2: {
                    int first = code[position[0]++] & 0xff;
                    Skill menu = new Skill(3, 4, 0);
                    menu.params[0] = code[position[0]++] & 0xff;
                    menu.values = new Object[menu.params[0]];
                    System.arraycopy((String[]) pageStrings[current], first, menu.values, 0, menu.params[0]);
                    MainCanvas.selectedIndex = -1;
                    waitFor(menu);
                    break;
                }
                case 3: {
                    int task = number(2);
                    MainCanvas.upsertEntry(task, string(), true);
                    MainCanvas.sendTaskRequest((short) task);
                    break;
                }
                case 4:
                    set(number(2), number(3));
                    break;
                case 5:
                    jump(get(number(2)) != number(3));
                    break;
                case 6:
                    jump(Display2.scriptParam != number(3));
                    break;
                case 7:
                    jump(MainCanvas.selectedIndex != number(3));
                    break;
                case 8:
                    jump(true);
                    break;
                case 9: {
                    int id = number(2);
                    int first = code[position[0]++] & 0xff;
                    Skill action = new Skill(id, code[position[0]], 0);
                    for (int i = code[position[0]++] - 1; i >= 0; i--) {
                        action.params[i] = ((int[]) pageInts[current])[first + i];
                    }
                    MainCanvas.addAction(action);
                    break;
                }
                case 10:
                    set(number(2), random.nextInt(number(3)));
                    break;
                case 11:
                    Display2.gatherResult = get(number(2));
                    break;
            }
        }
    }

    private void end() {
        current = -1;
        Display2.scriptRunning = false;
        Display2.gatherRunning = false;
    }

    // The action goes to the head of the queue, so it shows and takes keys before the action that
    // runs this page; the page goes on once it has left the queue.
    private void waitFor(Skill action) {
        MainCanvas.pendingEvents.insertElementAt(action, 0);
        pageWaits[current] = action;
    }

    private void jump(boolean taken) {
        int target = number(2);
        if (taken) {
            position[0] = target;
        }
    }

    private String string() {
        return (String) readValue(code, pageStrings[current], position[0]++, 1);
    }

    private int number(int kind) {
        return ((Integer) readValue(code, kind == 2 ? pageShorts[current] : pageInts[current], position[0]++, kind)).intValue();
    }

    /**
     * Kind 0: the int at pos. Kinds 1, 2, 3: the entry of table (String[], short[], int[]) whose
     * index is the byte at pos.
     */
    public Object readValue(byte[] data, Object table, int pos, int kind) {
        switch (kind) {
            case 0:
                return new Integer(data[pos] << 24 | (data[pos + 1] & 0xff) << 16
                        | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff);
            case 1:
                return ((String[]) table)[data[pos] & 0xff];
            case 2:
                return new Integer(((short[]) table)[data[pos] & 0xff]);
            default:
                return new Integer(((int[]) table)[data[pos] & 0xff]);
        }
    }

    private int variable(int id) {
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private int get(int id) {
        int i = variable(id);
        return i == -1 ? 0 : ((Integer) readValue((byte[]) values[i], null, 0, 0)).intValue();
    }

    void set(int id, int value) {
        int i = variable(id);
        if (i == -1) {
            short[] grown = new short[(i = ids.length) + 1];
            System.arraycopy(ids, 0, grown, 0, i);
            grown[i] = (short) id;
            ids = grown;
            values = append(values, null);
        }
        values[i] = new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
        dirty = true;
    }

    /** The state of the previous visit, from 11/1, replaces the variables once. */
    private void restore() {
        if (savedState == null) {
            return;
        }
        int n = savedState.length == 0 ? 0 : (savedState[0] & 0xff) << 8 | savedState[1] & 0xff;
        ids = new short[n];
        values = new Object[n];
        for (int i = 0; i < n; i++) {
            ids[i] = (short) (savedState[2 + i * 6] << 8 | savedState[3 + i * 6] & 0xff);
            System.arraycopy(savedState, 4 + i * 6, values[i] = new byte[4], 0, 4);
        }
        savedState = null;
    }

    public byte[] serialize() {
        restore();
        byte[] state = new byte[2 + ids.length * 6];
        state[0] = (byte) (ids.length >> 8);
        state[1] = (byte) ids.length;
        for (int i = 0; i < ids.length; i++) {
            state[2 + i * 6] = (byte) (ids[i] >> 8);
            state[3 + i * 6] = (byte) ids[i];
            System.arraycopy((byte[]) values[i], 0, state, 4 + i * 6, 4);
        }
        return state;
    }

    /** Called as the action whose effect is this page leaves the queue: the page stops there. */
    public void applyEffect(short effect, boolean stop) {
        if (stop && current != -1 && pageIds[current] == effect) {
            end();
        }
    }
}
