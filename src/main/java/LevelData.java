// the animation resources: a type id, its .anj name and its code
public final class LevelData {
   // every type id the program loads: 0-5 heroes, 6-35 enemies, 36-40 traps and enemy shots,
   // 41-47 pickups, 51-54 crates, 61-63 gates, 70-84 shots, 160 hit spark, 161 switch button,
   // 162 title menu sprite
   public static final short[] typeKeys = {
      0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
      12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
      24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35,
      36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
      51, 52, 53, 54, 61, 62, 63, 70, 71, 72, 73, 74,
      75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 160, 161,
      162
   };

   // resource name of each type: the sprite set reads "<name>.anj"
   public static final String[] typeNames = {
      "anim0", "anim1", "anim2", "anim3", "anim4", "anim5", "anim6", "anim7",
      "anim8", "anim9", "anim10", "anim11", "anim12", "anim13", "anim14", "anim15",
      "anim16", "anim17", "anim18", "anim19", "anim20", "anim21", "anim22", "anim23",
      "anim24", "anim25", "anim26", "anim27", "anim28", "anim29", "anim30", "anim31",
      "anim32", "anim33", "anim34", "anim35", "anim36", "anim37", "anim38", "anim39",
      "anim40", "anim41", "anim42", "anim43", "anim44", "anim45", "anim46", "anim47",
      "anim51", "anim52", "anim53", "anim54", "anim61", "anim62", "anim63", "anim70",
      "anim71", "anim72", "anim73", "anim74", "anim75", "anim76", "anim77", "anim78",
      "anim79", "anim80", "anim81", "anim82", "anim83", "anim84", "anim160", "anim161",
      "anim162"
   };

   // code of each resource: a loaded set is kept when the type and its code stay the same
   public static final int[] typeCodes = {
      0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
      12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
      24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35,
      36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
      51, 52, 53, 54, 61, 62, 63, 70, 71, 72, 73, 74,
      75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 160, 161,
      162
   };
}
