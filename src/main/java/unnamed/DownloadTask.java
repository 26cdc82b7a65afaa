/*
 * Represents one task entry whose text is its label plus either a completion mark or a
 * progress/total count. Equality compares labels for type 0 and task ids for other types. The
 * two-argument constructor sends a request and, when it succeeds, files the task in the shared
 * pendingTasks table under the returned request id so the reply can be matched back to this
 * object.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Type 0 is a plain labelled task. Other types request their state with packet 101 and are keyed
 * by the returned request id in pendingTasks until the reply comes.
 */
public final class DownloadTask {
    private int taskId;
    private byte type;
    public String label;
    public boolean completed;
    public int total;
    public int progress;
    public static Hashtable pendingTasks = new Hashtable();

    public DownloadTask(String label) {
        this.type = 0;
        this.label = label;
    }

    public DownloadTask(byte type, int taskId) {
        this.type = type;
        this.taskId = taskId;
        // Type 1 asks with kind 5, and every other type asks with kind 4.
        int kind = 4;
        if (type == 1) {
            kind = 5;
        }
        Object[] args = new Object[]{new Byte((byte) kind), new Integer(taskId), new Byte((byte) 2)};
        int requestId = MainCanvas.sendPacket((short) 101, args, false, 0L);
        // On -1 the label stays unset and the task is not filed.
        if (requestId != -1) {
            this.label = "读取中...";
            pendingTasks.put(new Integer(requestId), this);
        }
    }

    public final String toString() {
        // Type 2 refreshes progress on each call from the bonus of the player's item named like
        // the label; with no such item the old progress stays.
        if (this.type == 2) {
            Item query = new Item((byte) 1);
            query.name = this.label;
            Item found = MainCanvas.player.findItem(query, false);
            if (found != null) {
                this.progress = found.bonus;
            }
        }

        // For a non-zero type with label A, progress 3, total 10 and not completed, the result is
        // A(3/10).
        return this.type == 0 ? (this.completed ? this.label + "(完成)" : this.label) : (this.completed ? this.label + "(完成)" : this.label + "(" + this.progress + "/" + this.total + ")");
    }

    public final boolean equals(Object other) {
        if (other instanceof DownloadTask) {
            DownloadTask task = (DownloadTask) other;
            if (this.type == 0) {
                return task.label.equals(this.label);
            } else {
                return task.taskId == this.taskId;
            }
        } else {
            return false;
        }
    }
}
