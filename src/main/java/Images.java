import javax.microedition.lcdui.Image;

/**
 * The image registry. Every name gets one slot for the life of the program; slots 0..count-1
 * are registered. A slot is kept in memory while someone holds it (load/release) or while the
 * bank uses it (add, until unload or clear); flush frees the image data of every
 * other slot. Registering does not read the file: reading happens in showLogo, showIntro,
 * refresh, add and reload. Images are the resources "/" + name + ".png"; a name without a file
 * leaves its slot null.
 */
public final class Images {
    public static Image[] images = new Image[32];
    public static String[] names = new String[32];
    public static int count = 0;
    private static int[] holds = new int[32];
    private static boolean[] used = new boolean[32];

    /**
     * Finds or registers the name's slot and takes one hold on it. The file is not read here.
     */
    public static int load(String name) {
        int slot = find(name, -1);
        if (slot < 0) {
            if (count == names.length) {
                Image[] oldImages = images;
                String[] oldNames = names;
                int[] oldHolds = holds;
                boolean[] oldUsed = used;
                images = new Image[count << 1];
                names = new String[count << 1];
                holds = new int[count << 1];
                used = new boolean[count << 1];
                System.arraycopy(oldImages, 0, images, 0, count);
                System.arraycopy(oldNames, 0, names, 0, count);
                System.arraycopy(oldHolds, 0, holds, 0, count);
                System.arraycopy(oldUsed, 0, used, 0, count);
            }
            slot = count++;
            names[slot] = name;
        }
        holds[slot]++;
        return slot;
    }

    /**
     * The slot of a registered name, or missing when the name was never registered.
     */
    public static int find(String name, int missing) {
        for (int i = 0; i < count; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        return missing;
    }

    /**
     * Drops one hold. The image stays in memory until a flush finds the slot unheld and unused.
     */
    public static void release(int slot) {
        if (slot >= 0 && holds[slot] > 0) {
            holds[slot]--;
        }
    }

    /**
     * Drops every hold on the slot and the bank's use of it, so the next flush frees it.
     */
    public static void unload(int slot) {
        if (slot >= 0) {
            holds[slot] = 0;
            used[slot] = false;
        }
    }

    /**
     * Frees the image data of every slot that nobody holds and the bank does not use.
     */
    public static void flush() {
        for (int i = 0; i < count; i++) {
            if (holds[i] == 0 && !used[i]) {
                images[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Drops every use taken with add (a hero switch, the end of a battle): the next flush frees
     * those images unless someone holds them. Held slots and the image data stay as they are.
     */
    public static void clear() {
        for (int i = 0; i < count; i++) {
            used[i] = false;
        }
    }

    /**
     * Reads every held slot whose image is not in memory.
     */
    public static void reload() {
        for (int i = 0; i < count; i++) {
            if (holds[i] > 0 && images[i] == null) {
                read(i);
            }
        }
    }

    /**
     * Reads every held or used slot whose image is not in memory.
     */
    public final void refresh() {
        for (int i = 0; i < count; i++) {
            if ((holds[i] > 0 || used[i]) && images[i] == null) {
                read(i);
            }
        }
    }

    /**
     * Loading step step of 0..count: step 0 reads nothing, and step i reads slot i - 1 when it is
     * held or used and not yet in memory.
     */
    public final void showIntro(int step) {
        int slot = step - 1;
        if (slot >= 0 && slot < count && (holds[slot] > 0 || used[slot]) && images[slot] == null) {
            read(slot);
        }
    }

    /**
     * Reads the slot now. A name without a file leaves the slot null.
     */
    public final void showLogo(int slot) {
        if (slot >= 0 && images[slot] == null) {
            read(slot);
        }
    }

    /**
     * The bank takes a use on the slot and reads it now.
     */
    public final void add(int slot) {
        if (slot >= 0) {
            used[slot] = true;
            if (images[slot] == null) {
                read(slot);
            }
        }
    }

    private static void read(int slot) {
        try {
            images[slot] = Image.createImage("/" + names[slot] + ".png");
        } catch (Exception e) {
            images[slot] = null;
        }
    }
}
