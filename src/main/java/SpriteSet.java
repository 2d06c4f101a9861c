/*
 * Holds the animation data for a list of resource ids and draws their frames. load takes a new id
 * list and frees the images of ids that are no longer listed. It reuses each previous ActionSet
 * whose id and type code both match, and reads the remaining ones from "<type name>.anj" resources
 * through a stream exposed by getStream and readString. Callers turn an id into a resource index
 * with resourceIndex and an action id into an action index with actionIndex. Both indexes then go
 * to the frame, box and draw queries, which map an action's frame number through the frame table
 * to the frame data.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

// loads and draws .anj animations
public final class SpriteSet {
   /**
    * Open only while loadAnimations reads one .anj file, and set back to null after that file is
    * closed.
    */
   private DataInputStream stream;
   private String resourceName;

   /**
    * totalCount, resourceIds, resourceCodes and actions are parallel tables indexed by resource
    * index.
    */
   private int totalCount; //总数
   private short[] resourceIds; //编号
   private int[] resourceCodes; //代码
   private ActionSet[] actions; //动作

   /**
    * The previous table, kept only for the duration of load so that loadAnimations can reuse
    * matching entries.
    */
   private int oldCount;//总数1
   private short[] oldResourceIds;//编号1
   private int[] oldResourceCodes;//代码1
   private ActionSet[] oldActions;//动作1

   /**
    * The last string returned by readString.
    */
   private String text; //文本

   /**
    * Scratch values for drawFrame, kept as fields rather than locals.
    */
   private int currentFrameIndex; //当前帧数
   private int frameSpriteIndex; //帧精灵
   private int spriteCount; //帧
   private int imageIndex; //图像数
   private int drawX; //绘制X轴
   private int drawY; //绘制Y轴

   private Runtime runtime;
   /**
    * Free memory measured after a collection before loading one file, minus free memory after it.
    */
   private long memoryUsed; //载入使用内存
   private long freeMemory;

   public final void load(int count, short[] resourceData) {
      // Releases the images of each current resource whose id is not in the new list, while listed
      // resources keep theirs. For current ids {5, 7} and new ids {7, 9}, only the images of 5 are
      // released.
      if (actions != null) {
         int i = totalCount - 1;
         for (; i >= 0; i--) {
            boolean kept = false;
            for (int j = count - 1; j >= 0; j--) {
               if (resourceIds[i] != resourceData[j]) {
                  continue;
               }
               kept = true;
               break;
            }

            if (!kept) {
               for (int k = ActionSet.imageCount(actions[i]) - 1; k >= 0; k--) {
                  Images.release(ActionSet.imageIds(actions[i])[k]);
               }

            }
         }
      }
      if (actions != null) {
         oldCount = totalCount;
         oldResourceIds = resourceIds;
         oldResourceCodes = resourceCodes;
         oldActions = actions;
         resourceIds = null;
         resourceCodes = null;
         actions = null;
         totalCount = 0;
      }
      totalCount = count;
      resourceIds = new short[count];
      resourceCodes = new int[count];
      actions = new ActionSet[count];
      for (int i = count - 1; i >= 0; i--) {
         resourceIds[i] = resourceData[i];
         // The type code is found at the same position in LevelData.typeCodes as the id holds in
         // LevelData.typeKeys.
         resourceCodes[i] = LevelData.typeCodes[typeIndex(resourceData[i])];
      }

      
      runtime = Runtime.getRuntime();
      System.gc();
      freeMemory = runtime.freeMemory();
      System.out.println("total:" + freeMemory + "B (" +
          (freeMemory >> 10) + "KB)");
      System.out.println("//===========================================//");
      System.out.println("//             ANJ Memory State              //");
      System.out.println("//===========================================//");
      loadAnimations();
      // Drops the previous table, so only the ActionSets copied into actions stay referenced.
      oldCount = 0;
      oldResourceIds = null;
      oldResourceCodes = null;
      oldActions = null;
   }
   
   public final void unload() {
      // Releases every image id of every resource and overwrites it with -1, then clears the image
      // cache and drops the tables. load must run again before any query.
      for (int i = totalCount - 1; i >= 0; i--) {
         for (int j = ActionSet.imageCount(actions[i]) - 1; j >= 0; j--) {
            Images.release(ActionSet.imageIds(actions[i])[j]);
            ActionSet.imageIds(actions[i])[j] = -1;
         }

      }

      Images.clear();
      actions = null;
      resourceIds = null;
      resourceCodes = null;
      System.gc();
   }
   
   /**
    * This is a linear search that returns a position in LevelData.typeKeys, or -1 after logging.
    * Because the do-while reads keys[0] before testing the length, the table must not be empty.
    */
   private static int typeIndex(short resourceId) {
      short[] keys = LevelData.typeKeys;
      int id = 0;
      do {
         if (resourceId == keys[id]) {
            return id;
         }
      } while (++id != keys.length);
      System.out.println("Type Key Error:" + resourceId + " doesn't exit in type table.");
      return -1;
   }

   private void loadAnimations() {
      for (int i = 0; i < totalCount; i++) {
         for (int j = 0; j < oldCount; j++) {
            // An entry is reused only if both its id and its type code match, so the same id with
            // a different code is loaded again.
            if (resourceIds[i] == oldResourceIds[j] && resourceCodes[i] == oldResourceCodes[j]) {
               actions[i] = oldActions[j];
               break;
            }
         }

      }

      oldActions = null;
      for (int i = 0; i < totalCount; i++) {
         if (actions[i] == null) {
            // The new ActionSet gets this set, which gives it a way to reach the open stream.
            actions[i] = new ActionSet(this, resourceCodes[i], null);
            resourceName = LevelData.typeNames[typeIndex(resourceIds[i])];

            try {
               InputStream in = getClass().getResourceAsStream(resourceName + ".anj");
               // When the resource is missing, the message is logged, the entry stays null and the
               // next resource is tried.
               if (in == null) {
                  throw new IOException();
               }
               stream = new DataInputStream(in);
            } catch (Exception e) {
               System.out.println(resourceName + ".anj not exist!");
               actions[i] = null;
               continue;
            }

            try {
               // The first int of every file must equal this header value. If it does not, the
               // method returns, which ends loading for this entry and all later ones, and this
               // entry's ActionSet is left unfilled. If reading the header throws an IOException,
               // loading goes on.
               if (stream.readInt() != 1634349568) {
                  System.out.println("Animate version error.Please update your Animate.exe to version 1.60c.");
                  return;
               }
            } catch (IOException e) {
            }

            // Collecting before and after the load lets the difference in free memory estimate
            // what this one file used.
            System.gc();
            memoryUsed = runtime.freeMemory();
            if (actions[i] != null) {
               try {
                  ActionSet.load(actions[i]);
               } catch (Exception e) {
               }
            }

            System.gc();
            memoryUsed -= runtime.freeMemory();
            System.out.println(resourceName + ".anj used " + memoryUsed + "B (" +
                (memoryUsed >> 10) + "KB)");

            try {
               stream.close();
               stream = null;
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Linear search over the loaded ids that returns -1 after logging. The do-while reads ids[0]
    * first, so at least one resource must be loaded.
    */
   public final int resourceIndex(short resourceId) {
      short[] ids = resourceIds;
      int id = 0;

      do {
         if (resourceId == ids[id]) {
            return id;
         }
      } while (++id != totalCount);

      System.out.println("Resource Type " + resourceId + " haven't load.");
      return -1;
   }

   /**
    * When the id is not found, 0 is returned after logging, so the caller falls back to the first
    * action.
    */
   public final int actionIndex(int resourceIndex, int actionId) {
      int actionIndex = 0;
      do {
         if (actionId == ActionSet.actionIds(actions[resourceIndex])[actionIndex]) {
            return actionIndex;
         }
      } while (++actionIndex != ActionSet.actionCount(actions[resourceIndex]));
      System.out.println("Action " + actionId + " not found in " + LevelData.typeNames[typeIndex(resourceIds[resourceIndex])]);
      return 0;
   }

   public final int actionFrameCount(int resourceIndex, int actionIndex) {
      return ActionSet.actionFrameCounts(actions[resourceIndex])[actionIndex];
   }

   /**
    * Gives the left edge of a box: its centre x plus the frame's x offset minus half the box
    * width. With boxX 10, frameX -4 and width 7, the result is 10 - 4 - 3 = 3.
    */
   public final int frameOffsetX(int resourceIndex, int actionIndex, int frameIndex, int box) {
      return ActionSet.boxX(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]][box] +
          ActionSet.frameX(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]] -
          (ActionSet.boxWidths(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]][box] >> 1);
   }

   /**
    * Same as frameOffsetX, applied to y and the box height, giving the top edge.
    */
   public final int frameOffsetY(int resourceIndex, int actionIndex, int frameIndex, int box) {
      return ActionSet.boxY(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]][box] +
          ActionSet.frameY(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]] -
          (ActionSet.boxHeights(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]][box] >> 1);
   }

   public final short boxWidth(int resourceIndex, int actionIndex, int frameIndex, int box) {
      return ActionSet.boxWidths(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]][box];
   }

   public final short boxHeight(int resourceIndex, int actionIndex, int frameIndex, int box) {
      return ActionSet.boxHeights(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]][box];
   }

   /**
    * Returns the box's position in the frame's box list, or -1. The count check comes first
    * because the do-while reads entry 0 before testing the count.
    */
   public final int findBox(int resourceIndex, int actionIndex, int frameIndex, int boxId) {
      if (ActionSet.boxCounts(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]] == 0) {
         return -1;
      }
      int i = 0;

      do {
         if (boxId == ActionSet.boxIds(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]][i]) {
            return i;
         }
      } while (++i != ActionSet.boxCounts(actions[resourceIndex])[ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex]]);

      return -1;
   }

   /**
    * Returns the last frame whose time is not above frameCount. For times {0, 3, 7}, frameCount 5
    * stops at i = 2 and returns 1, and frameCount 9 runs past the end and returns 2. A frameCount
    * below the first time returns -1.
    */
   public final short findFrame(int resourceIndex, int actionIndex, int frameCount) {
      int i = 0;
      int actionFrameCount = ActionSet.actionFrameCounts(actions[resourceIndex])[actionIndex];

      for (; i < actionFrameCount; i++) {
         if (frameCount < ActionSet.frameTimes(actions[resourceIndex])[actionIndex][i]) {
            return (short) (i - 1);
         }
      }

      return (short) (i - 1);
   }

   public final void drawFrame(Graphics graphics, int x, int y, int resourceIndex, int actionIndex, int frameIndex) {
      // A frame number past the end of the action is logged and replaced by frame 0.
      if (frameIndex >= ActionSet.actionFrameCounts(actions[resourceIndex])[actionIndex]) {
         System.out.println("Action Frame Overflow:");
         System.out.println("type: " + LevelData.typeNames[typeIndex(resourceIds[resourceIndex])]);
         System.out.println("action: " + ActionSet.actionIds(actions[resourceIndex])[actionIndex]);
         System.out.println("frame state: " + (frameIndex + 1) + "/" + ActionSet.actionFrameCounts(actions[resourceIndex])[actionIndex]);
         frameIndex = 0;
      }
      currentFrameIndex = ActionSet.frameTable(actions[resourceIndex])[actionIndex][frameIndex];
      spriteCount = ActionSet.spriteCounts(actions[resourceIndex])[currentFrameIndex];

      for (int i = 0; i < spriteCount; i++) {
         frameSpriteIndex = ActionSet.spriteModules(actions[resourceIndex])[currentFrameIndex][i];
         // Reads the module entry as unsigned 8-bit, so -1 becomes 255 and modules 0..255 can be
         // addressed.
         if (frameSpriteIndex < 0) {
            frameSpriteIndex += 256;
         }
         imageIndex = ActionSet.imageIds(actions[resourceIndex])[ActionSet.moduleImages(actions[resourceIndex])[frameSpriteIndex]];
         drawX = x + ActionSet.frameX(actions[resourceIndex])[currentFrameIndex] + ActionSet.spriteX(actions[resourceIndex])[currentFrameIndex][i];
         drawY = y + ActionSet.frameY(actions[resourceIndex])[currentFrameIndex] + ActionSet.spriteY(actions[resourceIndex])[currentFrameIndex][i];

         int transform = 0;
         // Any high-nibble flag adds TRANS_MIRROR (2) and any low-nibble flag adds
         // TRANS_MIRROR_ROT180 (1). With both set the value is 3, which is TRANS_ROT180.
         if ((ActionSet.spriteFlags(actions[resourceIndex])[currentFrameIndex][i] & 240) != 0) {
            transform = Sprite.TRANS_MIRROR;
         }
         if ((ActionSet.spriteFlags(actions[resourceIndex])[currentFrameIndex][i] & 15) != 0) {
            transform |= Sprite.TRANS_MIRROR_ROT180;
         }
         // The clip limits drawing to the module rectangle, and it is still set to the last drawn
         // module's rectangle when the method returns.
         if (Images.images[imageIndex] != null) {
            graphics.setClip(drawX, drawY, ActionSet.moduleWidths(actions[resourceIndex])[frameSpriteIndex],
                ActionSet.moduleHeights(actions[resourceIndex])[frameSpriteIndex]);
            graphics.drawRegion(Images.images[imageIndex], ActionSet.moduleX(actions[resourceIndex])[frameSpriteIndex],
                ActionSet.moduleY(actions[resourceIndex])[frameSpriteIndex], ActionSet.moduleWidths(actions[resourceIndex])[frameSpriteIndex],
                ActionSet.moduleHeights(actions[resourceIndex])[frameSpriteIndex], transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   /**
    * Only meaningful while loadAnimations has a file open; at other times it returns null.
    */
   static DataInputStream getStream(SpriteSet sprites) {
      return sprites.stream;
   }

   static String readString(SpriteSet sprites, int length)
      throws IOException {
      // Reads exactly length bytes from the open stream, decodes them with the platform default
      // charset and keeps the result in text.
      byte[] bytes = new byte[length];
      for (int i = 0; i < length; i++) {
         bytes[i] = sprites.stream.readByte();
      }
      sprites.text = new String(bytes, 0, length);
      return sprites.text;
   }

}
