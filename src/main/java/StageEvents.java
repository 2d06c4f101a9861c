/**
 * Turns the current map id into a script of GameEvent nodes and pushes them onto InputState's
 * queue in the order they are built. Each node carries an id and, where one is set, a next id
 * naming the node that follows, so the queued nodes form numbered chains. dispatchStage picks the
 * script from BattleScreen.mapId, either inline or through two helpers: queueSpawn adds a single
 * -8 node, and queueBossWave builds a fixed multi-chain sequence from two row values. Several
 * scripts add their -8 node only while BattleScreen.cellStates at currentCell is below 10, so they
 * depend on that shared state at call time.
 */
public final class StageEvents {
  /**
   * Map ids not listed in the switch queue nothing. BattleScreen.mapId and currentCell are read
   * here rather than passed in, so they must be set before the call.
   */
  public static void dispatchStage() {
    GameEvent currentNode;
    switch (BattleScreen.mapId) {
    case 0: //清空鱼缸
      // This is the same guard queueSpawn uses, but this node also links to node 1; when the state
      // is 10 or more, only node 1 is queued.
      if (BattleScreen.cellStates[BattleScreen.currentCell] < 10) {
        currentNode = new GameEvent();
        currentNode.id = 0;
        currentNode.next = 1;
        currentNode.type = -8;
        currentNode.value = 0;
        InputState.enqueue(currentNode);
      }
      currentNode = new GameEvent();
      currentNode.id = 1;
      currentNode.type = -10;
      currentNode.value = 0;
      InputState.enqueue(currentNode);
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
      // Follows the opening of queueBossWave with boss row 24, except that node 5 links to an
      // extra -15 node 9 before the closing node 10. None of the later chains from id 21 on are
      // queued.
      currentNode = new GameEvent();
      currentNode.id = 0;
      currentNode.type = -15;
      currentNode.target = 2;
      currentNode.value = 0;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 3;
      currentNode.next = 4;
      currentNode.type = -4;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 4;
      currentNode.type = -15;
      currentNode.target = 1;
      currentNode.value = 0;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      // Two nodes share id 4 here, as in queueBossWave, so node 3's next of 4 names both of them.
      currentNode.id = 4;
      currentNode.type = -14;
      currentNode.target = 2;
      currentNode.value = 1;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 5;
      currentNode.next = 9;
      currentNode.type = -8;
      currentNode.value = 24;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 9;
      currentNode.next = 10;
      currentNode.type = -15;
      currentNode.target = 2;
      currentNode.value = 0;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 10;
      currentNode.type = -5;
      InputState.enqueue(currentNode);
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
      // A four-node chain 1→2→3→4, built the same way as queueBossWave's chain that starts at 21,
      // with the -7 node holding 50.
      currentNode = new GameEvent();
      currentNode.id = 1;
      currentNode.next = 2;
      currentNode.type = -4;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 2;
      currentNode.next = 3;
      currentNode.type = -25;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 3;
      currentNode.next = 4;
      currentNode.type = -7;
      currentNode.value = 50;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 4;
      currentNode.type = -24;
      InputState.enqueue(currentNode);
      break;
    case 117: // 诱饵boss
      // Unlike case 0, this guarded node sets no next, and the chain after it starts at id 40, so
      // the two are not linked by id.
      if (BattleScreen.cellStates[BattleScreen.currentCell] < 10) { // 补充一个随机事件（物品）
        currentNode = new GameEvent();
        currentNode.id = 0;
        currentNode.type = -8;
        currentNode.value = 30;
        InputState.enqueue(currentNode);
      }
      currentNode = new GameEvent();
      currentNode.id = 40;
      currentNode.next = 41;
      currentNode.type = -4;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 41;
      currentNode.next = 42;
      currentNode.type = -15;
      currentNode.target = 2; // boss
      currentNode.value = 0; // 随机
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 42;
      currentNode.next = 43;
      currentNode.type = -8;
      currentNode.value = 31;
      InputState.enqueue(currentNode);
      currentNode = new GameEvent();
      currentNode.id = 43;
      currentNode.type = -5;
      InputState.enqueue(currentNode);
      break;
    case 121:
      queueBossWave(32, 33);
      break;
    case 125: // 水龙boss
      queueBossWave(34, 35);
      break;
    }
  }

  /**
   * Queues one node with id 0 whose value is the given row, but only when the current cell's state
   * is below 10; otherwise nothing is queued.
   */
  private static void queueSpawn(int row) {
    if (BattleScreen.cellStates[BattleScreen.currentCell] < 10) {
      GameEvent n = new GameEvent();
      n.id = 0;
      n.type = -8;
      n.value = row;
      InputState.enqueue(n);
    }
  }

  /**
   * Builds three id chains: 0 plus 3→4→5→10, then 21→22→23→24→25→26, then 31→32→33→34→35. A
   * negative secondRow drops nodes 24 and 33 and reroutes the nodes before them around the gap.
   * For example, queueBossWave(8, -1) links 23→25 and 32→34, while (5, 6) keeps both nodes, each
   * with value 6.
   */
  private static void queueBossWave(int bossRow, int secondRow) {
    GameEvent n1 = new GameEvent();
    n1.id = 0;
    n1.type = -15;
    n1.target = 2;
    n1.value = 0;
    InputState.enqueue(n1);

    GameEvent n2 = new GameEvent();
    n2.id = 3;
    n2.next = 4;
    n2.type = -4;
    InputState.enqueue(n2);

    GameEvent n3 = new GameEvent();
    n3.id = 4;
    n3.type = -15;
    n3.target = 1;
    n3.value = 0;
    InputState.enqueue(n3);

    GameEvent n4 = new GameEvent();
    // This is the second node with id 4, so n2's next link reaches it together with n3.
    n4.id = 4;
    n4.type = -14;
    n4.target = 2;
    n4.value = 1;
    InputState.enqueue(n4);

    GameEvent n5 = new GameEvent();
    n5.id = 5;
    n5.next = 10;
    n5.type = -8;
    n5.value = bossRow;
    InputState.enqueue(n5);

    GameEvent n6 = new GameEvent();
    n6.id = 10;
    n6.type = -5;
    InputState.enqueue(n6);

    GameEvent n7 = new GameEvent();
    n7.id = 21;
    n7.next = 22;
    n7.type = -4;
    InputState.enqueue(n7);

    GameEvent n8 = new GameEvent();
    n8.id = 22;
    n8.next = 23;
    n8.type = -25;
    InputState.enqueue(n8);

    GameEvent n9 = new GameEvent();
    n9.id = 23;
    // This choice must match the secondRow check below it. If one is changed without the other, a
    // next of 24 would name a node that is never queued.
    if (secondRow >= 0) {
      n9.next = 24;
    } else {
      n9.next = 25;
    }
    n9.type = -7;
    n9.value = 50;
    InputState.enqueue(n9);
    if (secondRow >= 0) {
      GameEvent n10 = new GameEvent();
      n10.id = 24;
      n10.next = 25;
      n10.type = -8;
      n10.value = secondRow;
      InputState.enqueue(n10);
    }
    GameEvent n11 = new GameEvent();
    n11.id = 25;
    n11.next = 26;
    n11.type = -7;
    n11.value = 10;
    InputState.enqueue(n11);
    GameEvent n12 = new GameEvent();
    n12.id = 26;
    n12.type = -24;
    InputState.enqueue(n12);

    // The third chain repeats the -7 step with value 10, then ends like the first chain with a -15
    // node targeting 2 followed by a -5 node.
    GameEvent n13 = new GameEvent();
    n13.id = 31;
    n13.next = 32;
    n13.type = -4;
    InputState.enqueue(n13);

    GameEvent n14 = new GameEvent();
    n14.id = 32;
    // This is the same pairing as above, applied to node 33 in the third chain.
    if (secondRow >= 0) {
      n14.next = 33;
    } else {
      n14.next = 34;
    }
    n14.type = -7;
    n14.value = 10;
    InputState.enqueue(n14);

    if (secondRow >= 0) {
      GameEvent n15 = new GameEvent();
      n15.id = 33;
      n15.next = 34;
      n15.type = -8;
      n15.value = secondRow;
      InputState.enqueue(n15);
    }

    GameEvent n16 = new GameEvent();
    n16.id = 34;
    n16.next = 35;
    n16.type = -15;
    n16.target = 2;
    n16.value = 0;
    InputState.enqueue(n16);

    GameEvent n17 = new GameEvent();
    n17.id = 35;
    n17.type = -5;
    InputState.enqueue(n17);
  }
}
