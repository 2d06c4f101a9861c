/**
 * Keeps 112 card slots and 50 unlock bytes as shared static arrays. reset rebuilds every slot,
 * zeroes the bytes, sets kind -1 on slots 102 to 111 and gives slot 0 status 4. isUnlocked passes
 * a slot only if its status is 3, its parent (when parentIndex is not -1) has status 4, and
 * CardQueue.states[0] reaches its required level.
 */
public final class CardTable {
    public static Slot[] entries = new Slot[112];
    public static byte[] unlocked = new byte[50];

    public static void reset() {
        int idx;

        // Build default table entries.
        for (idx = 0; idx < CardTable.entries.length; ++idx) {
            CardTable.entries[idx] = new Slot();
        }

        // Reset flags.
        for (idx = 0; idx < 50; ++idx) {
            CardTable.unlocked[idx] = 0;
        }

        for (idx = 9; idx >= 0; --idx) {
            CardTable.entries[idx + 40 + 62].kind = -1;
        }

        // The first entry starts in the completed state.
        CardTable.entries[0].status = 4;
    }

    public static boolean isUnlocked(int index) {
        if (CardTable.entries[index].status == 4) {
            return false;
        }

        if (CardTable.entries[index].parentIndex != -1
         && CardTable.entries[CardTable.entries[index].parentIndex].status != 4) {
            return false;
        }

        if (CardQueue.states[0] < CardTable.entries[index].requiredLevel) {
            return false;
        }

        if (CardTable.entries[index].status == 3) {
            return true;
        }

        return false;
    }
}
