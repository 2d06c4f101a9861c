import java.io.DataInputStream;
import java.io.IOException;

// the parsed body of one .anj file: images, modules, frames with their sprites and boxes, actions
//
// body (big-endian, after the 0x616A3200 int the sprite set reads):
//   byte imageCount, per image: byte length, length bytes name (registered through Images.load)
//   byte moduleCount (0..255), per module: byte image, short x, short y, short width, short height
//   short frameCount, per frame: short x, short y,
//     byte spriteCount, per sprite: byte module, short x, short y, byte flags (0xF0 mirror, 0x0F flip)
//     byte boxCount, per box: byte id, short centre x, short centre y, short width, short height
//   byte actionCount, per action: byte id, byte frameCount, per frame: short frame, short start tick
public final class ActionSet {
   private SpriteSet owner;

   private int imageCount;
   private int[] imageIds; //图像槽

   private byte[] moduleImages;
   private short[] moduleX;
   private short[] moduleY;
   private short[] moduleWidths;
   private short[] moduleHeights;

   private short[] frameX;
   private short[] frameY;
   private byte[] spriteCounts;
   private byte[][] spriteModules;
   private short[][] spriteX;
   private short[][] spriteY;
   private byte[][] spriteFlags;
   private byte[] boxCounts;
   private byte[][] boxIds;
   private short[][] boxX;
   private short[][] boxY;
   private short[][] boxWidths;
   private short[][] boxHeights;

   private int actionCount;
   private byte[] actionIds;
   private byte[] actionFrameCounts;
   private short[][] frameTable; //动作帧
   private short[][] frameTimes; //帧起始时刻

   // code: the resource's code (the sprite set keeps it to reuse a loaded set);
   // imageIds: the array the image slots are written to (null: a new one)
   public ActionSet(SpriteSet owner, int code, int[] imageIds) {
      this.owner = owner;
      this.imageIds = imageIds;
   }

   static void load(ActionSet set) throws IOException {
      DataInputStream in = SpriteSet.getStream(set.owner);

      set.imageCount = in.readUnsignedByte();
      if (set.imageIds == null) {
         set.imageIds = new int[set.imageCount];
      }
      for (int i = 0; i < set.imageCount; i++) {
         set.imageIds[i] = Images.load(SpriteSet.readString(set.owner, in.readUnsignedByte()));
      }

      int count = in.readUnsignedByte();
      set.moduleImages = new byte[count];
      set.moduleX = new short[count];
      set.moduleY = new short[count];
      set.moduleWidths = new short[count];
      set.moduleHeights = new short[count];
      for (int i = 0; i < count; i++) {
         set.moduleImages[i] = in.readByte();
         set.moduleX[i] = in.readShort();
         set.moduleY[i] = in.readShort();
         set.moduleWidths[i] = in.readShort();
         set.moduleHeights[i] = in.readShort();
      }

      count = in.readShort();
      set.frameX = new short[count];
      set.frameY = new short[count];
      set.spriteCounts = new byte[count];
      set.spriteModules = new byte[count][];
      set.spriteX = new short[count][];
      set.spriteY = new short[count][];
      set.spriteFlags = new byte[count][];
      set.boxCounts = new byte[count];
      set.boxIds = new byte[count][];
      set.boxX = new short[count][];
      set.boxY = new short[count][];
      set.boxWidths = new short[count][];
      set.boxHeights = new short[count][];
      for (int i = 0; i < count; i++) {
         set.frameX[i] = in.readShort();
         set.frameY[i] = in.readShort();

         int n = set.spriteCounts[i] = in.readByte();
         set.spriteModules[i] = new byte[n];
         set.spriteX[i] = new short[n];
         set.spriteY[i] = new short[n];
         set.spriteFlags[i] = new byte[n];
         for (int j = 0; j < n; j++) {
            set.spriteModules[i][j] = in.readByte();
            set.spriteX[i][j] = in.readShort();
            set.spriteY[i][j] = in.readShort();
            set.spriteFlags[i][j] = in.readByte();
         }

         n = set.boxCounts[i] = in.readByte();
         set.boxIds[i] = new byte[n];
         set.boxX[i] = new short[n];
         set.boxY[i] = new short[n];
         set.boxWidths[i] = new short[n];
         set.boxHeights[i] = new short[n];
         for (int j = 0; j < n; j++) {
            set.boxIds[i][j] = in.readByte();
            set.boxX[i][j] = in.readShort();
            set.boxY[i][j] = in.readShort();
            set.boxWidths[i][j] = in.readShort();
            set.boxHeights[i][j] = in.readShort();
         }
      }

      set.actionCount = in.readUnsignedByte();
      set.actionIds = new byte[set.actionCount];
      set.actionFrameCounts = new byte[set.actionCount];
      set.frameTable = new short[set.actionCount][];
      set.frameTimes = new short[set.actionCount][];
      for (int i = 0; i < set.actionCount; i++) {
         set.actionIds[i] = in.readByte();
         int n = set.actionFrameCounts[i] = in.readByte();
         set.frameTable[i] = new short[n];
         set.frameTimes[i] = new short[n];
         for (int j = 0; j < n; j++) {
            set.frameTable[i][j] = in.readShort();
            set.frameTimes[i][j] = in.readShort();
         }
      }
   }

   static int imageCount(ActionSet set) {
      return set.imageCount;
   }

   static int[] imageIds(ActionSet set) {
      return set.imageIds;
   }

   static byte[] actionIds(ActionSet set) {
      return set.actionIds;
   }

   static int actionCount(ActionSet set) {
      return set.actionCount;
   }

   static byte[] actionFrameCounts(ActionSet set) {
      return set.actionFrameCounts;
   }

   static short[][] frameTable(ActionSet set) {
      return set.frameTable;
   }

   static short[][] frameTimes(ActionSet set) {
      return set.frameTimes;
   }

   static short[][] boxX(ActionSet set) {
      return set.boxX;
   }

   static short[][] boxY(ActionSet set) {
      return set.boxY;
   }

   static short[][] boxWidths(ActionSet set) {
      return set.boxWidths;
   }

   static short[][] boxHeights(ActionSet set) {
      return set.boxHeights;
   }

   static byte[] boxCounts(ActionSet set) {
      return set.boxCounts;
   }

   static byte[][] boxIds(ActionSet set) {
      return set.boxIds;
   }

   static short[] frameX(ActionSet set) {
      return set.frameX;
   }

   static short[] frameY(ActionSet set) {
      return set.frameY;
   }

   static byte[] spriteCounts(ActionSet set) {
      return set.spriteCounts;
   }

   static byte[][] spriteModules(ActionSet set) {
      return set.spriteModules;
   }

   static short[][] spriteX(ActionSet set) {
      return set.spriteX;
   }

   static short[][] spriteY(ActionSet set) {
      return set.spriteY;
   }

   static byte[][] spriteFlags(ActionSet set) {
      return set.spriteFlags;
   }

   static byte[] moduleImages(ActionSet set) {
      return set.moduleImages;
   }

   static short[] moduleX(ActionSet set) {
      return set.moduleX;
   }

   static short[] moduleY(ActionSet set) {
      return set.moduleY;
   }

   static short[] moduleWidths(ActionSet set) {
      return set.moduleWidths;
   }

   static short[] moduleHeights(ActionSet set) {
      return set.moduleHeights;
   }
}
