public final class StageEvents {
  public static void dispatchStage() {
    Node currentNode;
    switch (BattleScreen.eventType) {
    case 0: //清空鱼缸
      if (BattleScreen.keyBuffer[BattleScreen.counterIndex] < 10) {
        currentNode = new Node();
        currentNode.prevIndex = 0;
        currentNode.nextIndex = 1;
        currentNode.kind = -8;
        currentNode.seed = 0;
        Renderer.enqueue(currentNode);
      }
      currentNode = new Node();
      currentNode.prevIndex = 1;
      currentNode.kind = -10;
      currentNode.seed = 0;
      Renderer.enqueue(currentNode);
      break;
    case 4: // 鱼缸事件
      queueSpawn(1);
      break;
    case 9: // 木箱事件
      queueSpawn(2);
      break;
    case 14: // 钳子事件
      queueSpawn(3);
      break;
    case 18: // 陷阱事件
      queueSpawn(4);
      break;
    case 23: // 寄居蟹boss
      queueBossWave(5, 6);
      break;
    case 24: // 毒蘑菇事件
      queueSpawn(7);
      break;
    case 32: // 章鱼boss
      queueBossWave(8, -1);
      break;
    case 38: // 猫眼事件
      queueSpawn(9);
      break;
    case 47: // 小黄鱼boss
      queueBossWave(10, 11);
      break;
    case 48: // 毛毛球事件
      queueSpawn(12);
      break;
    case 57: // 节奏怪鱼事件
      queueSpawn(13);
      break;
    case 58: // 红虾boss
      queueBossWave(14, 15);
      break;
    case 66: // 金鱼愤怒
      queueBossWave(16, 17);
      break;
    case 70: // 鱿鱼boss
      queueBossWave(18, -1);
      break;
    case 71: // 气球事件
      queueSpawn(19);
      break;
    case 84: // 螃蟹boss
      queueBossWave(20, 21);
      break;
    case 96: // 海龟boss
      queueBossWave(22, -1);
      break;
    case 102: // 海星boss
      queueBossWave(23, -1);
      break;
    case 104: // 水母boss
      currentNode = new Node();
      currentNode.prevIndex = 0;
      currentNode.kind = -15;
      currentNode.group = 2;
      currentNode.seed = 0;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = 3;
      currentNode.nextIndex = 4;
      currentNode.kind = -4;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = 4;
      currentNode.kind = -15;
      currentNode.group = 1;
      currentNode.seed = 0;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = 4;
      currentNode.kind = -14;
      currentNode.group = 2;
      currentNode.seed = 1;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = 5;
      currentNode.nextIndex = 9;
      currentNode.kind = -8;
      currentNode.seed = 24;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = 9;
      currentNode.nextIndex = 10;
      currentNode.kind = -15;
      currentNode.group = 2;
      currentNode.seed = 0;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = 10;
      currentNode.kind = -5;
      Renderer.enqueue(currentNode);
      break;
    case 106: // 螺boss
      queueBossWave(25, 26);
      break;
    case 107: // 老航boss
      queueBossWave(27, 28);
      break;
    case 110:
    case 111:
    case 112:
    case 113:
    case 51:
    case 56:
    case 59:
    case 60:
    case 63:
    case 65:
    case 91:
    case 92:
    case 28:
    case 26:
    case 25:
    case 17:
    case 16:
    case 13:
    case 12:
    case 86:
    case 85:
    case 83:
    case 82:
    case 80:
    case 74:
    case 42:
    case 37:
    case 35:
    case 8:
    case 3: // 空事件（仅添加动画）
      currentNode = new Node();
      currentNode.prevIndex = 1;
      currentNode.nextIndex = 2;
      currentNode.kind = -4;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = 2;
      currentNode.nextIndex = 3;
      currentNode.kind = -25;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = 3;
      currentNode.nextIndex = 4;
      currentNode.kind = -7;
      currentNode.seed = 50;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = 4;
      currentNode.kind = -24;
      Renderer.enqueue(currentNode);
      break;
    case 117: // 诱饵boss
      byte i = 30;
      byte index = 31;
      byte index2 = 40;
      byte index3 = 41;
      byte index4 = 42;
      byte index5 = 43;
      if (BattleScreen.keyBuffer[BattleScreen.counterIndex] < 10) { // 补充一个随机事件（物品）
        currentNode = new Node();
        currentNode.prevIndex = 0;
        currentNode.kind = -8;
        currentNode.seed = i;
        Renderer.enqueue(currentNode);
      }
      currentNode = new Node();
      currentNode.prevIndex = index2;
      currentNode.nextIndex = index3;
      currentNode.kind = -4;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = index3;
      currentNode.nextIndex = index4;
      currentNode.kind = -15;
      currentNode.group = 2; // boss
      currentNode.seed = 0; // 随机
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = index4;
      currentNode.nextIndex = index5;
      currentNode.kind = -8;
      currentNode.seed = index;
      Renderer.enqueue(currentNode);
      currentNode = new Node();
      currentNode.prevIndex = index5;
      currentNode.kind = -5;
      Renderer.enqueue(currentNode);
      break;
    case 121:
      queueBossWave(32, 33);
      break;
    case 125: // 水龙boss
      queueBossWave(34, 35);
      break;
    }
  }

  private static void queueSpawn(int k) {
    if (BattleScreen.keyBuffer[BattleScreen.counterIndex] < 10) {
      Node n = new Node();
      n.prevIndex = 0;
      n.kind = -8;
      n.seed = k;
      Renderer.enqueue(n);
    }
  }

  private static void queueBossWave(int bossIdx, int addIdx) {
    Node n1 = new Node();
    n1.prevIndex = 0;
    n1.kind = -15;
    n1.group = 2;
    n1.seed = 0;
    Renderer.enqueue(n1);

    Node n2 = new Node();
    n2.prevIndex = 3;
    n2.nextIndex = 4;
    n2.kind = -4;
    Renderer.enqueue(n2);

    Node n3 = new Node();
    n3.prevIndex = 4;
    n3.kind = -15;
    n3.group = 1;
    n3.seed = 0;
    Renderer.enqueue(n3);

    Node n4 = new Node();
    n4.prevIndex = 4;
    n4.kind = -14;
    n4.group = 2;
    n4.seed = 1;
    Renderer.enqueue(n4);

    Node n5 = new Node();
    n5.prevIndex = 5;
    n5.nextIndex = 10;
    n5.kind = -8;
    n5.seed = bossIdx;
    Renderer.enqueue(n5);

    Node n6 = new Node();
    n6.prevIndex = 10;
    n6.kind = -5;
    Renderer.enqueue(n6);

    Node n7 = new Node();
    n7.prevIndex = 21;
    n7.nextIndex = 22;
    n7.kind = -4;
    Renderer.enqueue(n7);

    Node n8 = new Node();
    n8.prevIndex = 22;
    n8.nextIndex = 23;
    n8.kind = -25;
    Renderer.enqueue(n8);

    Node n9 = new Node();
    n9.prevIndex = 23;
    if (addIdx >= 0) {
      n9.nextIndex = 24;
    } else {
      n9.nextIndex = 25;
    }
    n9.kind = -7;
    n9.seed = 50;
    Renderer.enqueue(n9);
    if (addIdx >= 0) {
      Node n10 = new Node();
      n10.prevIndex = 24;
      n10.nextIndex = 25;
      n10.kind = -8;
      n10.seed = addIdx;
      Renderer.enqueue(n10);
    }
    Node n11 = new Node();
    n11.prevIndex = 25;
    n11.nextIndex = 26;
    n11.kind = -7;
    n11.seed = 10;
    Renderer.enqueue(n11);
    Node n12 = new Node();
    n12.prevIndex = 26;
    n12.kind = -24;
    Renderer.enqueue(n12);

    Node n13 = new Node();
    n13.prevIndex = 31;
    n13.nextIndex = 32;
    n13.kind = -4;
    Renderer.enqueue(n13);

    Node n14 = new Node();
    n14.prevIndex = 32;
    n14.nextIndex = 33;
    n14.kind = -7;
    n14.seed = 10;
    Renderer.enqueue(n14);

    Node n15 = new Node();
    n15.prevIndex = 33;
    n15.nextIndex = 34;
    n15.kind = -8;
    n15.seed = addIdx;
    Renderer.enqueue(n15);

    Node n16 = new Node();
    n16.prevIndex = 34;
    n16.nextIndex = 35;
    n16.kind = -15;
    n16.group = 2;
    n16.seed = 0;
    Renderer.enqueue(n16);

    Node n17 = new Node();
    n17.prevIndex = 35;
    n17.kind = -5;
    Renderer.enqueue(n17);
  }
}
