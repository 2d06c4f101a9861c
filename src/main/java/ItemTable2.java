public final class ItemTable2 {
    public static Slot[] slots = new Slot[112];
    public static byte[] flags = new byte[50];

    public static void init() {
        int idx;

        // Build default table entries.
        for (idx = 0; idx < ItemTable2.slots.length; ++idx) {
            ItemTable2.slots[idx] = new Slot();
        }

        // Reset flags.
        for (idx = 0; idx < 50; ++idx) {
            ItemTable2.flags[idx] = 0;
        }

        for (idx = 9; idx >= 0; --idx) {
            ItemTable2.slots[idx + 40 + 62].unlockKind = -1;
        }

        // The first entry starts in the completed state.
        ItemTable2.slots[0].status = 4;
    }

    public static boolean isAvailable(int index) {
        if (ItemTable2.slots[index].status == 4) {
            return false;
        }

        if (ItemTable2.slots[index].parentIndex != -1
         && ItemTable2.slots[ItemTable2.slots[index].parentIndex].status != 4) {
            return false;
        }

        if (GameState.buffer[0] < ItemTable2.slots[index].requiredLevel) {
            return false;
        }

        if (ItemTable2.slots[index].status == 3) {
            return true;
        }

        return false;
    }
}
