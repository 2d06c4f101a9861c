public final class GameState {
  public static Entity currentScene;
  public static int[] values;
  public static int[] counts;
  public static int[] levels;
  public static int count;
  public static int index;
  public static int[] flags;
  public static byte[] buffer;
  public static Sprite[] sprites;
}
