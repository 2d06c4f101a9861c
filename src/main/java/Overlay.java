/*
 * A map unit: position, animation from a SpriteSet, combat stats and a small state machine driven
 * by animation ends. bind attaches the sprite set and calls refresh, which puts the unit back on
 * its anchor, refills hp and picks a start action from behavior and startDirection. update runs
 * once per tick: it advances the frame and, each tick the current action sits on its last frame,
 * lets state choose the next state and action, reading and changing BattleScreen's shared
 * comboCount and poolCounts. getBox returns rectangles in one shared array, and paint draws the
 * current frame relative to the camera.
 */
import javax.microedition.lcdui.Graphics;

public final class Overlay {
   /**
    * Set only by bind; setState, getBox, update and paint use it without a null check, so bind
    * must come first.
    */
   private SpriteSet animator;
   private int actionIndex;
   private int resourceIndex;
   /**
    * One {x, y, w, h} array reused by every getBox call; a rectangle kept from an earlier call is
    * overwritten by the next.
    */
   public int[] bounds;
   public short id = -1; //脚本编号
   /**
    * Category 10 has no animation: getBox places bounds from x, y alone, and paint and update
    * return at once.
    */
   public byte category = -1, layer = 1, flip = 0, state = 0; //类别-1 层1 翻转0 状态0
   public int x = -1, y = -1, offsetY, prevX = -1, prevY = -1, timer = 0; //x位置-1 y位置-1 y偏移 prevX-1 prevY-1 定时器0
   public byte moveFlags = 15, direction = 0, aimDir = 0; //移动标志15 方向0 水平方向0
   public short frame = 0; //动作计时0
   public int frameCount = 0; //帧计数0
   private short frameIndex = 0; //帧0
   /**
    * Starts at -1 so the first setState always loads an action, even action 0.
    */
   private int actionState = -1;
   public short kind = 0;
   public byte hurtTimer = 0, pad = 0; //受击计时0 pad0
   public int respawnTimer = 0; //复活计时0
   public byte hitFlag = 0, lastFlag = 0, flagY = 0, speed = 70; //击中标志0 最终标志0 y标志0 速度70
   public int anchorX = -1, anchorY = -1; //x锚点-1 y锚点-1
   private int pendingAction = -1;
   public byte startDirection = 2; //优先级2
   public short parentId = -1;
   public byte behavior = 0; //行为0
   public boolean dead = false, visible = false, solid = false; //死亡 可见性 静态性
   public int targetX = -1; //X目标
   public byte targetHeight = -1; //高度目标
   public int targetY = -1; //Y目标
   public byte jumpState = 0, team = 0, relation = -1; //跳跃状态0 阵营0 关系-1
   public GameEvent event = new GameEvent(); //事件
   public short nodeIndex = -1;
   public int hp = -1, maxHp = -1;
   public byte grade = 1; //等级1
   public short power = 0, defense = 0, shotCode = 0; //攻击0 防御0 技能1代码0
   public byte action7Chance = 0, shotPower = 0, shotMin = 0, shotMax = 0; //技能1几率0 威力0 起始0 结束0
   public byte shotInterval = 1, skill1HitStart = 0, skill1HitEnd = 100; //间隔1 免疫起0 免疫止100
   public short altCode = 0;
   public byte action8Chance = 0, altPower = 0, altMin = 0, altMax = 0, altInterval = 1, skill2HitStart = 0, skill2HitEnd = 100;
   public short chargeCode = 0;
   public byte action9Chance = 0, chargePower = 0, chargeMin = 0, chargeMax = 0, chargeInterval = 1, skill3HitStart = 0; //技能3几率0 威力0 起始0 结束0 间隔1 免疫起0
   public byte skill3HitEnd = 100; //免疫止100
   
   public int scoreValue = 0; //得分0
   public byte moveMode = 0, moveTimer = 0, turnFlag = 0; //移动0 移动定时器0 转向标志0
   public int targetIndex = -1; //目标编号-1
   public int lastTargetId = -1; //最终目标编号-1

   public byte element = 0, hurtDuration = 0, attackDelay = 0, verticalDrift = 0, phase = 0, highlight = 0;
   public int cooldown = 0, recoverTime = 0, retreatChance = 0, attackRange = 0, pauseTicks = 0;
   public boolean guarded = false, alerted = false;

   /**
    * Kind -1 means no sprite resource; bind and reload then look nothing up.
    */
   public Overlay(short kind) {
      this.kind = kind;
      bounds = new int[4];
   }
   
   public final void bind(SpriteSet sprites) {
      animator = sprites;
      if (kind == -1) {
         return;
      }
      resourceIndex = sprites.resourceIndex(kind);
      refresh();
   }
   
   public final void reload() {
      if (kind == -1) {
         return;
      }
      resourceIndex = animator.resourceIndex(kind);
   }
   
   /**
    * Asking for the running action again is ignored, so callers can repeat it every tick without
    * restarting; a new action restarts at frame 0 and caches its frame count.
    */
   public final void setState(int actionId) {
      if (actionState == actionId) {
         return;
      }
      actionState = actionId;
      frame = 0;
      frameIndex = 0;
      actionIndex = animator.actionIndex(resourceIndex, actionState);
      frameCount = animator.actionFrameCount(resourceIndex, actionIndex);
   }
   
   /**
    * Box 50 is a fixed footprint per kind, centred on x with its bottom edge at y; other ids come
    * from the current frame's box data, or null when that frame has none.
    */
   public final int[] getBox(int boxId) {
      // Uses the width and height already in bounds: x 100, y 200, w 20, h 30 give {90, 170, 20,
      // 30}.
      if (category == 10) {
         bounds[0] = x - (bounds[2] >> 1);
         bounds[1] = y - bounds[3];
         return bounds;
      }
      if (boxId == 50) {
         switch (kind) {
            case 51:
               // Kind 51 at (100, 80) gives {84, 68, 32, 12}; every case here keeps the footprint
               // centred and resting on y.
               bounds[0] = x - 16;
               bounds[1] = y - 12;
               bounds[2] = 32;
               bounds[3] = 12;
               return bounds;
            
            case 52:
               bounds[0] = x - 12;
               bounds[1] = y - 12;
               bounds[2] = 24;
               bounds[3] = 12;
               return bounds;
            
            case 61:
               bounds[0] = x - 15;
               bounds[1] = y - 200;
               bounds[2] = 30;
               bounds[3] = 200;
               return bounds;

            case 87:
               bounds[0] = x - 15;
               bounds[1] = y - 12;
               bounds[2] = 30;
               bounds[3] = 12;
               return bounds;

            case 88:
            case 103:
               bounds[0] = x - 24;
               bounds[1] = y - 22;
               bounds[2] = 48;
               bounds[3] = 22;
               return bounds;

            case 102:
            case 107:
               bounds[0] = x - 8;
               bounds[1] = y - 8;
               bounds[2] = 16;
               bounds[3] = 8;
               return bounds;
            
            case 116:
               bounds[0] = x - 20;
               bounds[1] = y - 6;
               bounds[2] = 40;
               bounds[3] = 6;
               return bounds;
            
            case 117:
               bounds[0] = x - 17;
               bounds[1] = y - 8;
               bounds[2] = 34;
               bounds[3] = 8;
               return bounds;
            
            case 118:
               bounds[0] = x - 15;
               bounds[1] = y - 11;
               bounds[2] = 30;
               bounds[3] = 11;
               return bounds;
            
            case 120:
               bounds[0] = x - 10;
               bounds[1] = y - 14;
               bounds[2] = 20;
               bounds[3] = 14;
               return bounds;
            default:
               bounds[0] = x - 12;
               bounds[1] = y - 8;
               bounds[2] = 24;
               bounds[3] = 8;
               return bounds;
         }
      }
            
      int index;
      if ((index = animator.findBox(resourceIndex, actionIndex, frameIndex, boxId)) == -1) {
         return null;
      }
      
      bounds[0] = x + animator.frameOffsetX(resourceIndex, actionIndex, frameIndex, index);
      bounds[1] = y + animator.frameOffsetY(resourceIndex, actionIndex, frameIndex, index);
      bounds[2] = animator.boxWidth(resourceIndex, actionIndex, frameIndex, index);
      bounds[3] = animator.boxHeight(resourceIndex, actionIndex, frameIndex, index);
      
      // A box with a zero side is placed by its bottom centre: the corner moves left by half the
      // width and up by the height.
      if (bounds[2] == 0 || bounds[3] == 0) {
         bounds[0] -= bounds[2] >> 1;
         bounds[1] -= bounds[3];
      }
      
      return bounds;
   }
   
   /**
    * Screen position is the map position minus the camera, raised by offsetY. A unit in state 0 is
    * not drawn, except category 9 with no script id.
    */
   public final void paint(Graphics graphics, int camX, int camY) {
      if (category == 10) {
         return;
      }
      if (state != 0 || category == 9 && id == -1) {
         animator.drawFrame(graphics, x - camX, (y - camY) - offsetY, resourceIndex, actionIndex, frameIndex);
      }
   }
   
   /**
    * Forces action 0 but leaves frame and frameIndex as they were; a later setState(0) is then
    * skipped because the action already matches.
    */
   public final void setKind(short resourceId) {
      kind = resourceId;
      actionState = 0;
      if (animator != null) {
         resourceIndex = animator.resourceIndex(resourceId);
         actionIndex = animator.actionIndex(resourceIndex, actionState);
         frameCount = animator.actionFrameCount(resourceIndex, actionIndex);
      }
   }
   
   /**
    * Puts the unit back at its anchor with its previous position equal, so no movement shows on
    * the first tick.
    */
   public final void refresh() {
      BattleRules.updateState(this);
      x = anchorX;
      y = anchorY;
      offsetY = 0;
      prevX = x;
      prevY = y;
      // Hp is refilled for every kind except the current hero class's sprite, so the hero keeps
      // its hp across a refresh; maxHp -1 means the unit has no hp to refill.
      if (kind != DataTables.classSprites[BattleScreen.classIndex]) {
         if (maxHp != -1) {
            hp = maxHp;
         }
      }
        
      nodeIndex = parentId;
      direction = startDirection;
      aimDir = direction;
      state = behavior;
      lastFlag = flagY;
      state = behavior;
        
      // Start action by behavior: 0, 1 and unknown values take 0; 2, 3 and 4 take 1, 3 and 5, or
      // one more when startDirection is 3, so behavior 3 facing 3 starts action 4.
      if (category != 10) {
         switch (behavior) {
            case 0:
            case 1:
               pendingAction = 0;
               break;
            
            case 2:
               pendingAction = 1;
               if (startDirection == 3) {
                  pendingAction = 2;
               }
                
               break;
            
            case 3:
               pendingAction = 3;
               if (startDirection == 3) {
                  pendingAction = 4;
               }
                
               break;
            
            case 4:
               pendingAction = 5;
               if (startDirection == 3) {
                  pendingAction = 6;
               }
                
               break;

            default:
               pendingAction = 0;
               break;
         }
         // When the action already matches, setState leaves the frame running rather than
         // restarting it.
         setState(pendingAction);
      }
      
      // A category-3 unit found neither friendly nor hostile keeps its previous relation, -1 until
      // first set.
      if (category == 3) {
         if (BattleRules.isFriendly(BattleScreen.mapId, id)) {
            relation = 0;
            return;
         }
         if (BattleRules.isHostile(BattleScreen.mapId, id)) {
            relation = 1;
         }
      }
   }
   
   public final void update() {
      if (category == 10) {
         return;
      }
      prevX = x;
      prevY = y;
      // The tick counter frame grows every tick and the sprite set maps it to a frame index within
      // the action.
      frameIndex = animator.findFrame(resourceIndex, actionIndex, ++frame);
      // Kind 40 loops action 1 and stays on the last frame of any other action; it never enters
      // the state machine.
      if (kind == 40) {
         if (actionState == 1) {
            if (frameIndex >= frameCount - 1) {
               frame = 0;
               frameIndex = 0;
            }
         }
      } else {
         // Reached on every tick the action sits on its last frame, so states that only count down
         // (6, 10) take one step per tick.
         if (frameIndex >= frameCount - 1) {
            switch (kind) {
               case 162:
                  // Kind 162 moves from action 2 to action 3 once action 2 ends.
                  if (frameIndex >= frameCount - 1 && actionState == 2) {
                     setState(3);
                  }
                  break;
                 
               case 70:
               case 81:
               case 84:
                  // Kinds 70, 81 and 84 drop to state 0 at the end of their action, which then
                  // loops under the default case and is no longer painted.
                  state = 0;
            }
            
            switch (state) {
               case 1:
                  frame = 0;
                  frameIndex = 0;
                  break;
              
               // Hero combo: each pass below the limit (3 with attackMode 1, else 4) counts one
               // more and leaves the action as it is; at the limit the shared count resets and the
               // hero returns to state 2.
               case 4:
                  if (kind <= 5) {
                     byte comboLimit = BattleScreen.attackMode == 1 ? (byte) 3 : (byte) 4;
                     if (BattleScreen.comboCount < comboLimit) {
                        BattleScreen.comboCount++;
                     } else {
                        BattleScreen.comboCount = 0;
                        state = 2;
                        // 1 + getSide() picks one of a pair of actions by facing: action 1 or 2.
                        setState(1 + getSide());
                     }
                  } else {
                     state = 2;
                     setState(1 + getSide());
                  }
                 
                  break;
                
               case 5:
                  state = 2;
                  setState(1 + getSide());
                  break;
                
               // State 6 waits moveTimer ticks, then a kind 6..25 enemy takes a unit from its pool
               // to come back in state 1 with respawnTimer 20; an empty pool leaves it in state 0,
               // unpainted.
               case 6:
                  if (moveTimer > 0) {
                     moveTimer--;
                  } else {
                     if (kind >= 6 && kind <= 25) {
                        // Units with chargeCode 1001 first play action 25 in state 9, which makes
                        // the same pool check when that action ends.
                        if (chargeCode == 1001) {
                           setState(25);
                           state = 9;
                        } else {
                        	int index;
                        	
                            // Kinds 6..10 and 11..15 share pool 0..4, kinds 16..20 and 21..25
                            // share pool 5..9; challenge mode folds these to pool 0 or 1. Kind 18
                            // uses pool 7, or 1 in challenge mode.
                            if (kind >= 6 && kind <= 10) {
                                index = kind - 6;
                            } else if (kind >= 11 && kind <= 15) {
                                index = kind - 11;
                            } else if (kind >= 16 && kind <= 20) {
                                index = (kind - 16) + 5;
                            } else {
                                index = (kind - 21) + 5;
                            }
                         if (BattleScreen.challengeMode) {
                            index /= 5;
                         }
                         if (BattleScreen.poolCounts[index] > 0) {
                            targetIndex = -1;
                            setState(0);
                            respawnTimer = 20;
                            BattleScreen.poolCounts[index]--;
                            state = 1;
                         } else {
                            state = 0;
                         }
                        }
                     } else {
                        state = 0;
                     }
                  }
                 
                  break;
                
               case 7:
               case 8:
                  state = 2;
                  setState(1 + getSide());
                  break;
                
               // Without chargeCode 1001 this state simply returns to state 2.
               case 9:
                   if (chargeCode == 1001) {
                      int index;
                       if (kind >= 6 && kind <= 10) {
                           index = kind - 6;
                       } else if (kind >= 11 && kind <= 15) {
                           index = kind - 11;
                       } else if (kind >= 16 && kind <= 20) {
                           index = (kind - 16) + 5;
                       } else {
                           index = (kind - 21) + 5;
                       }
                    if (BattleScreen.challengeMode) {
                       index /= 5;
                    }
                    if (BattleScreen.poolCounts[index] > 0) {
                       targetIndex = -1;
                       setState(0);
                       respawnTimer = 20;
                       BattleScreen.poolCounts[index]--;
                       state = 1;
                    } else {
                       state = 0;
                    }
                   } else {
                      state = 2;
                      setState(1 + getSide());
                   }
                  
                  break;
                
               // After moveTimer ticks the unit goes to state 12 with action 37 or 38.
               case 10:
                  if (moveTimer > 0) {
                     moveTimer--;
                  } else {
                     state = 12;
                     setState(37 + getSide());
                  }
                
                 break;
                
               // End of the hurt action: a living unit waits 5 ticks in state 10; a dead one waits
               // in state 6 for chargeMin ticks (chargeCode 1001) or 12; both play action 19 or 20
               // meanwhile.
               case 11:
                  if (hp > 0) {
                     state = 10;
                     moveTimer = 5;
                  } else {
                     if (chargeCode == 1001) {
                        moveTimer = chargeMin;
                     } else {
                        moveTimer = 12;
                     }
                    
                     state = 6;
                  }
                 
                  setState(19 + getSide());
                
                 break;
                
               // Only heroes (kind 0..5) get the 30-tick hurtTimer before returning to state 2.
               case 12:
                  if (kind <= 5) {
                     hurtTimer = 30;
                  }
                
                 state = 2;
                 setState(1 + getSide());
                
                 break;
                
               // States 0, 2, 3 and any other value loop the current action from its first frame.
               default:
                  frame = 0;
                  frameIndex = 0;
                
                 break;
            }

            return;
         }
      }
   }
   
   /**
    * Returns 0 or 1. Directions 1 and 3 store themselves in aimDir and give direction >> 1;
    * directions 0 and 2 reuse the last stored aimDir, so a unit that faced 3 and then turns to 0
    * still gets 1. Any other direction gives 0.
    */
   public final int getSide() {
      switch (direction) {
         case 0:
         case 2:
            return aimDir >> 1;
         
         case 1:
         case 3:
            aimDir = direction;
            return direction >> 1;
         default:
            break;
      }
      return 0;
   }
}
