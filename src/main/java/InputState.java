import java.util.Vector;

/**
 * Runs the battle's event scripts. A script is a chain of queued GameEvent nodes: running node id
 * N hands every queued node whose id is N to the battle (handleEvent), then the script goes on to
 * their next ids on a later tick. Several scripts run at once, one per slot.
 */
public final class InputState {
    /** Slot value: no script. */
    private static final int FREE = -1;
    /** Slot value: the script ends once its wait or dialogue is over. */
    private static final int END = -2;

    private static BattleScreen battle;
    /** Slots at battle load: slot i starts at node start[i], -1 = free (DataTables.scriptStarts). */
    private static int[] start;
    /** Node id each slot runs next, FREE or END. */
    private static int[] slots;
    /** Ticks each slot waits before its next node; -1 = held by a dialogue until clear(slot). */
    private static int[] waits;
    /** Slots whose node runs on this tick. */
    private static boolean[] due;
    /** Queued nodes of the current map. */
    private static Vector nodes;
    /** Slot whose nodes are being handled, -1 outside update(). */
    private static int running = -1;

    public InputState(BattleScreen battle, int[] scriptStarts) {
        InputState.battle = battle;
        start = scriptStarts;
        slots = new int[scriptStarts.length];
        waits = new int[scriptStarts.length];
        due = new boolean[scriptStarts.length];
        nodes = new Vector();
        for (int i = 0; i < slots.length; i++) {
            slots[i] = FREE;
        }
        running = -1;
    }

    /** Queues a node of the map being loaded. */
    public static void enqueue(GameEvent node) {
        nodes.addElement(node);
    }

    /** Frees everything (battle disposed). */
    public static void reset() {
        battle = null;
        start = null;
        slots = null;
        waits = null;
        due = null;
        nodes = null;
        running = -1;
    }

    /** Battle load: drops the old map's nodes and scripts; the load slots start again. */
    public static void clear() {
        nodes.removeAllElements();
        for (int i = 0; i < slots.length; i++) {
            slots[i] = start[i];
            waits[i] = 0;
        }
        running = -1;
    }

    /** The dialogue opened by the given slot is over: the script goes on. */
    public static void clear(int slot) {
        if (waits[slot] < 0) {
            waits[slot] = 0;
        }
    }

    /** True when a script is about to run a -4 node (it holds the battle in the scripted state). */
    public static boolean isHeld() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] >= 0 && waits[i] >= 0) {
                for (int j = nodes.size() - 1; j >= 0; j--) {
                    GameEvent node = (GameEvent) nodes.elementAt(j);
                    if (node.id == slots[i] && node.type == -4) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * One tick of every script. The scripts due this tick run their nodes; a script started on
     * this tick runs from the next one. A dialogue (-8) holds its slot and ends the tick's pass.
     */
    public static void update() {
        for (int i = 0; i < slots.length; i++) {
            due[i] = false;
            if (slots[i] == FREE || waits[i] < 0) {
                continue;
            }
            if (waits[i] > 0) {
                waits[i]--;
            } else if (slots[i] == END) {
                slots[i] = FREE;
            } else {
                due[i] = true;
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (!due[i]) {
                continue;
            }
            int id = slots[i];
            slots[i] = END;
            boolean dialogue = false;
            running = i;
            for (int j = 0; j < nodes.size(); j++) {
                GameEvent node = (GameEvent) nodes.elementAt(j);
                if (node.id != id) {
                    continue;
                }
                int unit = battle.findUnitIndex(node, -1, -1);
                // These types act on a unit, and a script node has no owner to fall back on: when
                // the map has no unit with the node's target id, the node is passed over.
                if (unit > -1 || (node.type != -15 && node.type != -14 && node.type != -18)) {
                    battle.handleEvent(node, unit, unit);
                    if (node.type == -8) {
                        dialogue = true;
                    }
                }
                if (node.next >= 0) {
                    if (slots[i] == END) {
                        slots[i] = node.next;
                    } else if (slots[i] != node.next) {
                        goTo(node.next);
                    }
                }
            }
            running = -1;
            if (dialogue) {
                waits[i] = -1;
                return;
            }
            if (slots[i] == END && waits[i] == 0) {
                slots[i] = FREE;
            }
        }
    }

    /** True when no script is running. */
    public static boolean isIdle() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != FREE) {
                return false;
            }
        }
        return true;
    }

    /** The slot whose node is being handled, -1 when no script is running one. */
    public static int current() {
        return running;
    }

    /** Starts a script at node id, unless one is already about to run it. */
    public static void goTo(int id) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == id) {
                return;
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == FREE) {
                slots[i] = id;
                waits[i] = 0;
                return;
            }
        }
    }

    /** The running script waits the given number of ticks before its next node. */
    public static void trigger(int ticks) {
        if (running >= 0) {
            waits[running] = ticks;
        }
    }
}
