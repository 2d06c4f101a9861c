import javax.microedition.lcdui.Graphics;

public final class Entity {
   private AnimationPlayer animator;
   private int actionIndex;
   private int resourceIndex;
   public int[] bounds;
   public short resourceType = -1; //资源类型
   public byte type = -1, layer = 1, flip = 0, mode = 0; //类型-1 层1 翻转0 模式0
   public int posX = -1, posY = -1, offsetY, prevX = -1, prevY = -1, timer = 0; //x位置-1 y位置-1 y偏移 prevX-1 prevY-1 定时器0
   public byte mask = 15, baseFrame = 0, lastFrame = 0; //掩码15 基本帧0 最终帧0
   public short frameTick = 0; //帧标记0
   public int frameCount = 0; //帧计数0
   public short frame = 0; //帧0
   private int actionState = 0;
   public short id = 0;
   public byte cooldown = 0, pad = 0; //冷却时间0 pad0
   public int delay = 0; //延时0
   public byte hitFlag = 0, lastFlag = 0, flagY = 0, speed = 70; //击中标志0 最终标志0 y标志0 速度70
   public int anchorX = -1, anchorY = -1; //x锚点-1 y锚点-1
   private int pendingAction = -1;
   public byte priority = 2; //优先级2
   public short parentId = -1;
   public byte group = 0; //组0
   public boolean dead = false, visible = false, solid = false; //死亡 可见性 静态性
   public int targetX = -1; //X目标
   public byte targetY = -1; //Y目标
   public int targetZ = -1; //Z目标
   public byte jumpState = 0, fallState = 0, attackState = -1; //跳跃状态0 下落状态0 攻击状态-1
   public Node body = new Node(); //物体
   public short weaponId = -1;
   public int chainId = -1, pendingChainId = -1;
   public byte spawnType = 1; //出生类型1
   public short hp = 0, maxHp = 0, mp = 0; //血0 最大血0 蓝0
   public byte attackPower = 0, defense = 0, speedBonus = 0, luck = 0; //攻击力0 防御0 敏捷0 幸运0
   public byte level = 1, exp = 0, maxExp = 100; //等级1 经验0 经验值100
   public short gold = 0;
   public byte itemCount = 0, rareFlag = 0, stunTimer = 0, poisonTimer = 0, shieldTimer = 1, burnTimer = 0, freezeTimer = 100;
   public short questId = 0;
   public byte questStep = 0, questFlag = 0, questCount = 0, talkIndex = 0, dialogIndex = 1, shopIndex = 0; //任务步0 任务标注0 任务计数0 聊天0 对话1 商店0
   public byte sellRate = 100; //卖价100
   
   public int waitTime = 0; //等待时间0
   public byte moveMode = 0, moveTimer = 0, turnFlag = 0; //移动0 移动定时器0 转向标志0
   public int targetId = -1; //目标编号-1
   public int lastTargetId = -1; //最终目标编号-1

   public Entity(short id) {
      this.id = id;
      bounds = new int[4];
   }
   
   public final void bindAnimator(AnimationPlayer player) {
      animator = player;
      if (id == -1) {
         return;
      }
      resourceIndex = player.resourceIndex(id);
      refresh();
   }
   
   public final void resolveResource() {
      if (id == -1) {
         return;
      }
      resourceIndex = animator.resourceIndex(id);
   }
   
   public final void setAction(int actionId) {
      if (actionState == actionId) {
         return;
      }
      actionState = actionId;
      frameTick = 0;
      frame = 0;
      actionIndex = animator.actionIndex(resourceIndex, actionState);
      frameCount = animator.actionFrameCount(resourceIndex, actionIndex);
   }
   
   public final int[] getHitBox(int imageIndex) {
      if (type == 10) {
         bounds[0] = posX - (bounds[2] >> 1);
         bounds[1] = posY - bounds[3];
         return bounds;
      }
      if (imageIndex == 50) {
         switch (id) {
            case 51:
               bounds[0] = posX - 16;
               bounds[1] = posY - 12;
               bounds[2] = 32;
               bounds[3] = 12;
               return bounds;
            
            case 52:
               bounds[0] = posX - 12;
               bounds[1] = posY - 12;
               bounds[2] = 24;
               bounds[3] = 12;
               return bounds;
            
            case 61:
               bounds[0] = posX - 15;
               bounds[1] = posY - 200;
               bounds[2] = 30;
               bounds[3] = 200;
               return bounds;

            case 87:
               bounds[0] = posX - 15;
               bounds[1] = posY - 12;
               bounds[2] = 30;
               bounds[3] = 12;
               return bounds;

            case 88:
            case 103:
               bounds[0] = posX - 24;
               bounds[1] = posY - 22;
               bounds[2] = 48;
               bounds[3] = 22;
               return bounds;

            case 102:
            case 107:
               bounds[0] = posX - 8;
               bounds[1] = posY - 8;
               bounds[2] = 16;
               bounds[3] = 8;
               return bounds;
            
            case 116:
               bounds[0] = posX - 20;
               bounds[1] = posY - 6;
               bounds[2] = 40;
               bounds[3] = 6;
               return bounds;
            
            case 117:
               bounds[0] = posX - 17;
               bounds[1] = posY - 8;
               bounds[2] = 34;
               bounds[3] = 8;
               return bounds;
            
            case 118:
               bounds[0] = posX - 15;
               bounds[1] = posY - 11;
               bounds[2] = 30;
               bounds[3] = 11;
               return bounds;
            
            case 120:
               bounds[0] = posX - 10;
               bounds[1] = posY - 14;
               bounds[2] = 20;
               bounds[3] = 14;
               return bounds;
            default:
               bounds[0] = posX - 12;
               bounds[1] = posY - 8;
               bounds[2] = 24;
               bounds[3] = 8;
               return bounds;
         }
      }
            
      int index;
      if ((index = animator.findFrameIndex(resourceIndex, actionIndex, frame, imageIndex)) == -1) {
         return null;
      }
      
      bounds[0] = posX + animator.frameOffsetX(resourceIndex, actionIndex, frame, index);
      bounds[1] = posY + animator.frameOffsetY(resourceIndex, actionIndex, frame, index);
      bounds[2] = animator.frameImageX(resourceIndex, actionIndex, frame, index);
      bounds[3] = animator.frameImageY(resourceIndex, actionIndex, frame, index);
      
      if (bounds[2] == 0 || bounds[3] == 0) {
         bounds[0] -= bounds[2] >> 1;
         bounds[1] -= bounds[3];
      }
      
      return bounds;
   }
   
   public final void drawAt(Graphics graphics, int x, int y) {
      if (type == 10) {
         return;
      }
      if (mode != 0 || type == 9 && resourceType == -1) {
         animator.drawFrame(graphics, posX - x, (posY - y) - offsetY, resourceIndex, actionIndex, frame);
      }
   }
   
   public final void setResource(short resourceId) {
      id = resourceId;
      actionState = 0;
      if (animator != null) {
         resourceIndex = animator.resourceIndex(resourceId);
         actionIndex = animator.actionIndex(resourceIndex, actionState);
         frameCount = animator.actionFrameCount(resourceIndex, actionIndex);
      }
   }
   
   public final void refresh() {
      MonsterStats.updateState(this);
      posX = anchorX;
      posY = anchorY;
      offsetY = 0;
      prevX = posX;
      prevY = posY;
      if (id != LevelData.heroTypes[BattleScreen.chosenHero]) {
         if (pendingChainId != -1) {
            chainId = pendingChainId;
         }
      }
        
      weaponId = parentId;
      baseFrame = priority;
      lastFrame = baseFrame;
      mode = group;
      lastFlag = flagY;
      mode = group;
        
      if (type != 10) {
         switch (group) {
            case 0:
            case 1:
               pendingAction = 0;
               break;
            
            case 2:
               pendingAction = 1;
               if (priority == 3) {
                  pendingAction = 2;
               }
                
               break;
            
            case 3:
               pendingAction = 3;
               if (priority == 3) {
                  pendingAction = 4;
               }
                
               break;
            
            case 4:
               pendingAction = 5;
               if (priority == 3) {
                  pendingAction = 6;
               }
                
               break;

            default:
               pendingAction = 0;
               break;
         }
         setAction(pendingAction);
      }
      
      if (type == 3) {
         if (MonsterStats.containsType3(BattleScreen.eventType, resourceType)) {
            attackState = 0;
            return;
         }
         if (MonsterStats.containsType1(BattleScreen.eventType, resourceType)) {
            attackState = 1;
         }
      }
   }
   
   public final void advanceFrame() {
      if (type == 10) {
         return;
      }
      prevX = posX;
      prevY = posY;
      frame = animator.findFrame(resourceIndex, actionIndex, ++frameTick);
      if (id == 40) {
         if (actionState == 1) {
            if (frame >= frameCount - 1) {
               frameTick = 0;
               frame = 0;
            }
         }
      } else {
         if (frame >= frameCount - 1) {
            switch (id) {
               case 162:
                  if (frame >= frameCount - 1 && actionState == 2) {
                     setAction(3);
                  }
                  break;
                 
               case 70:
               case 81:
               case 84:
                  mode = 0;
            }
            
            switch (mode) {
               case 1:
                  frameTick = 0;
                  frame = 0;
                  break;
              
               case 4:
                  if (id <= 5) {
                     byte challengeLevel = BattleScreen.loopMode == 1 ? (byte) 3 : (byte) 4;
                     if (BattleScreen.loopCount < challengeLevel) {
                        BattleScreen.loopCount++;
                     } else {
                        BattleScreen.loopCount = 0;
                        mode = 2;
                        setAction(1 + nextActionOffset());
                     }
                  } else {
                     mode = 2;
                     setAction(1 + nextActionOffset());
                  }
                 
                  break;
                
               case 5:
                  mode = 2;
                  setAction(1 + nextActionOffset());
                  break;
                
               case 6:
                  if (moveTimer > 0) {
                     moveTimer--;
                  } else {
                     if (id >= 6 && id <= 25) {
                        if (questId == 1001) {
                           setAction(25);
                           mode = 9;
                        } else {
                        	int index;
                        	
                            if (id >= 6 && id <= 10) {
                                index = id - 6;
                            } else if (id >= 11 && id <= 15) {
                                index = id - 11;
                            } else if (id >= 16 && id <= 20) {
                                index = (id - 16) + 5;
                            } else {
                                index = (id - 21) + 5;
                            }
                         if (BattleScreen.hasBonus) {
                            index /= 5;
                         }
                         if (BattleScreen.flags[index] > 0) {
                            targetId = -1;
                            setAction(0);
                            delay = 20;
                            BattleScreen.flags[index]--;
                            mode = 1;
                         } else {
                            mode = 0;
                         }
                        }
                     } else {
                        mode = 0;
                     }
                  }
                 
                  break;
                
               case 7:
               case 8:
                  mode = 2;
                  setAction(1 + nextActionOffset());
                  break;
                
               case 9:
                   if (questId == 1001) {
                      int index;
                       if (id >= 6 && id <= 10) {
                           index = id - 6;
                       } else if (id >= 11 && id <= 15) {
                           index = id - 11;
                       } else if (id >= 16 && id <= 20) {
                           index = (id - 16) + 5;
                       } else {
                           index = (id - 21) + 5;
                       }
                    if (BattleScreen.hasBonus) {
                       index /= 5;
                    }
                    if (BattleScreen.flags[index] > 0) {
                       targetId = -1;
                       setAction(0);
                       delay = 20;
                       BattleScreen.flags[index]--;
                       mode = 1;
                    } else {
                       mode = 0;
                    }
                   } else {
                      mode = 2;
                      setAction(1 + nextActionOffset());
                   }
                  
                  break;
                
               case 10:
                  if (moveTimer > 0) {
                     moveTimer--;
                  } else {
                     mode = 12;
                     setAction(37 + nextActionOffset());
                  }
                
                 break;
                
               case 11:
                  if (chainId > 0) {
                     mode = 10;
                     moveTimer = 5;
                  } else {
                     if (questId == 1001) {
                        moveTimer = questCount;
                     } else {
                        moveTimer = 12;
                     }
                    
                     mode = 6;
                  }
                 
                  setAction(19 + nextActionOffset());
                
                 break;
                
               case 12:
                  if (id <= 5) {
                     cooldown = 30;
                  }
                
                 mode = 2;
                 setAction(1 + nextActionOffset());
                
                 break;
                
               default:
                  frameTick = 0;
                  frame = 0;
                
                 break;
            }

            return;
         }
      }
   }
   
   public final int nextActionOffset() {
      switch (baseFrame) {
         case 0:
         case 2:
            return lastFrame >> 1;
         
         case 1:
         case 3:
            lastFrame = baseFrame;
            return baseFrame >> 1;
         default:
            break;
      }
      return 0;
   }
}
