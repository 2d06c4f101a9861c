/**
 * Static fields only, shared across the program; CardTable.isUnlocked compares states[0] against a
 * slot's required level.
 */
public final class CardQueue {
  public static Overlay active;
  public static int[] ids;
  public static int[] counts;
  public static int[] items;
  public static int size;
  public static int selected;
  public static int[] flags;
  public static byte[] states;
  public static Overlay[] pending;
  public static int[] order = new int[1];
  public static int[] defaultOrder = {0};
}
