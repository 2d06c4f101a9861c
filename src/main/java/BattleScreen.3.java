import javax.microedition.lcdui.Graphics;

/**
 * Battle screen state machine. States 40 and up are handled here; lower values in nextState are
 * passed to GameCanvas at the end of onKeyPressed.
 */
public final class BattleScreen {

    private GameCanvas player;
    private World world;

    protected int state;

    private int nextState;

    private int returnState;

    private int idleState;

    private static short lastSelected;

    public static short hpScale;

    public static byte mode = 0;

    private int activeCount;

    private int[] activeIds;

    private byte[] moveInput;

    private int cursorRow;

    private int pendingIndex;

    private int hitCount;

    private int[] itemIds;

    private int itemIndex;

    private short menuCost;

    private int hoverItem;

    private byte menuMode;

    private int flashTimer;

    private int flashOffset;

    private static byte attackMode;

    public static byte cellWidth = 1;

    public static short currentSprite;

    public static boolean confirmed;

    private boolean dirty = false;

    private byte resultFlag = 0;

    private byte busyFrames;

    private int imageIndex = -1;

    public static int coins = 0;

    public static byte cellHeight = 1;

    public static int bonus2 = 0;

    public static byte pendingAction = 0;

    public static boolean paused = false;

    private static short savedSpeed = 0;

    public static short delay = 0;

    public static short maxHealth = 100;

    public static byte pauseCounter = 0;

    public static byte[] keyStates = new byte[8];

    public static int baseY = 0;

    public static boolean paused2 = false;

    public static boolean flagO = false;

    public static boolean countingDown = false;

    public static byte[] animFrames;

    public static byte attackStyle = 1;

    public static byte[] buffer2;

    public static byte level = 1;

    public static short deaths = 0;

    public static int bonus = 0;

    public static byte classIndex = 0;

    public static byte difficultyLevel = 3;

    public static byte playerLevel;

    public static byte comboCount;

    private short buttons[][];

    private short gridB[][];

    private int gridWidth;

    private int gridHeight;

    private int focusIndex2 = -1;

    private int blinkLimit = 100;

    /**
     * Packed 0xRRGGBB values: 0xFF0000 and 0xFFFFFF. The special move in onKeyPressed zeroes both
     * entries.
     */
    private int flashColors[] = {0xFF << 16 , 0xFF << 16 | 0xFF << 8 | 0xFF};

    public static int cursorIndex = -1;

    /**
     * Reacts to a key according to the current battle state. Most branches only set nextState
     * rather than switching at once.
     */
    public final void onKeyPressed(int key) {
        switch (state) {
            // Item menu. Keys are ignored until the canvas state timer has run out. itemIds[0]
            // holds the entry count, not an item.
            case 48:
                if (GameCanvas.stateTimer == 0) {
                    switch (key) {

                        case 8:
                            // Moves forward and wraps around, e.g. with a count of 5, index 4
                            // becomes 0.
                            itemIndex = (itemIndex + 1) % itemIds[0];
                            // In mode 0, index 0 is a non-item entry, so nothing is hovered. In
                            // mode 1, the last index is the non-item entry, and items sit one slot
                            // further on in itemIds.
                            if (menuMode == 0) {
                                if (itemIndex > 0) {
                                    hoverItem = itemIds[itemIndex];
                                } else {
                                    hoverItem = -1;
                                }
                            } else if (menuMode == 1) {
                                if (itemIndex == (itemIds[0] - 1)) {
                                    hoverItem = -1;
                                } else {
                                    hoverItem = itemIds[itemIndex + 1];
                                }
                            }
                            break;

                        case 2:
                            // Adds count - 1 instead of subtracting 1 so the modulo never sees a
                            // negative value, e.g. with a count of 5, index 0 becomes 4.
                            itemIndex = (itemIndex + (itemIds[0] - 1)) % itemIds[0];
                            if (menuMode == 0) {
                                if (itemIndex > 0) {
                                    hoverItem = itemIds[itemIndex];
                                } else {
                                    hoverItem = -1;
                                }
                            } else if (menuMode == 1) {
                                if (itemIndex == (itemIds[0] - 1)) {
                                    hoverItem = -1;
                                } else {
                                    hoverItem = itemIds[itemIndex + 1];
                                }
                            }
                            break;
                        case 11:
                            nextState = 41;
                            break;
                        case 5:
                        case 10:
                            if (menuMode == 0 && itemIndex == 0) {
                                cursorRow = BattleRules.lookup(lastSelected, menuCost);
                                pendingIndex = -1;
                                nextState = 45;
                                break;
                            } else {
                                if (menuMode == 1 && itemIndex == (itemIds[0] - 1)) {
                                    nextState = 41;
                                    break;
                                }
                                if (hoverItem < 102 && CardTable.cards[hoverItem].kind != 1) {
                                }
                            }
                            break;
                    }
                }
                break;
            case 41:
                // Input is dropped while a state change is pending, during busy frames, or while
                // the state timer runs.
                if (nextState != state || busyFrames != 0 || GameCanvas.stateTimer != 0) {

                } else {
                    switch (key) {

                        case 1:
                        case 3:
                            confirmed = true;
                            break;
                        case 5:
                            // Attacking needs bit 0 or bit 1 of attackMode and a living player.
                            if (((attackMode & 0x1) == 1 || (attackMode & 0x2) == 2)
                                && world.keyStates[world.playerIndex].hp > 0) {
                                // From state 2 or 3, a fresh attack starts at combo level 1.
                                if (world.keyStates[world.playerIndex].state == 2
                                    || world.keyStates[world.playerIndex].state == 3) {
                                    setUnitState(world.playerIndex, (byte) 4);
                                    world.keyStates[world.playerIndex].frame = -1;
                                    playerLevel = 1;
                                    comboCount = 0;

                                } else if (world.keyStates[world.playerIndex].state == 4
                                    && playerLevel < difficultyLevel && comboCount > 0) {
                                    comboCount = 0;
                                    playerLevel++;
                                    // Two animations per level, offset by facing, e.g. level 2
                                    // with facing 1 gives 5 + 1 + 2 = 8.
                                    world.keyStates[world.playerIndex].setAnimation(
                                                                5 + world.keyStates[world.playerIndex].getFacing()
                                                                + ((playerLevel - 1) << 1));
                                    world.keyStates[world.playerIndex].frame = -1;
                                    dirty = true;

                                }
                            }
                            confirmed = true;
                            break;

                        case 2:
                        case 4:
                        case 6:
                        case 8:
                            if (world.keyStates[world.playerIndex].state == 2
                                || world.keyStates[world.playerIndex].state == 3
                                || world.keyStates[world.playerIndex].state == 4
                                || world.keyStates[world.playerIndex].state == 7
                                || world.keyStates[world.playerIndex].state == 8
                                || world.keyStates[world.playerIndex].state == 9
                                || world.keyStates[world.playerIndex].state == 5
                                || world.keyStates[world.playerIndex].state == 10) {
                                // moveInput is a queue of four direction codes with the newest in
                                // slot 0. Shifting right drops the oldest entry from slot 3.
                                for (int i1 = 3; i1 > 0; i1--) {
                                    moveInput[i1] = moveInput[i1 - 1];
                                }

                                // Direction codes: up = 0, right = 1, down = 2, left = 3.
                                // onKeyReleased must use the same mapping.
                                if (key == 2) {
                                    moveInput[0] = 0;
                                } else if (key == 4) {
                                    moveInput[0] = 3;
                                } else if (key == 6) {
                                    moveInput[0] = 1;
                                } else if (key == 8) {
                                    moveInput[0] = 2;
                                }
                                dedupeQueue();
                            }
                            break;

                        case 7:
                            // Costs 50 points of delay, and the press is only accepted if at least
                            // that much is stored.
                            if (((attackMode & 0x1) == 1 || (attackMode & 0x2) == 2)
                                && world.keyStates[world.playerIndex].hp > 0
                                && (world.keyStates[world.playerIndex].state == 2
                                    || world.keyStates[world.playerIndex].state == 3)
                                && delay >= ((short) 250 / 5)) {
                                if (classIndex != 5) {
                                    world.keyStates[world.playerIndex].timer = 30;
                                }
                                delay -= 250 / 5;
                                playerLevel = 0;
                                setUnitState(world.playerIndex, (byte) 9);
                                world.keyStates[world.playerIndex].frame = -1;
                                // A blinkLimit of 6 keeps the half-rate skip in updateTick (which
                                // needs more than 20) from applying.
                                focusIndex2 = 0;
                                blinkLimit = 6;
                                flashColors[0] = 0;
                                flashColors[1] = 0;
                            }
                            confirmed = true;
                            break;

                        case 9:
                            if (countingDown) {
                                break;
                            }
                            if (world.keyStates[world.playerIndex].hp > 0) {
                                nextState = 52;
                                // The direction queue is emptied so no held direction is still
                                // applied after leaving this state.
                                for (int j1 = 0; j1 < moveInput.length; j1++) {
                                    moveInput[j1] = -1;
                                }

                            }
                            break;
                        case 10:
                            if (world.keyStates[world.playerIndex].hp > 0) {
                                for (int j1 = 0; j1 < moveInput.length; j1++) {
                                    moveInput[j1] = -1;
                                }

                                GameCanvas.nextState = -6;
                            }
                            break;
                    }
                }
                break;
            case 45:
                switch (key) {
                    case 5:
                        player.scrollOffset++;
                        break;
                    case 10:
                        confirmMenu();
                        break;
                    default:

                        break;
                }
                break;
            case 50:
                switch (key) {
                    case 5:
                    case 10:
                        nextState = 51;
                        break;
                }
                break;
            case 51:
                switch (key) {
                    case 5:
                    case 10:
                        // The first press after a negative resultFlag only flips its sign and does
                        // nothing else.
                        if (resultFlag < 0) {
                            resultFlag = (byte) Math.abs(resultFlag);
                            break;
                        }
                        // progress counts cleared stages at four per chapter, e.g. chapter 1,
                        // stage 2 gives 7. It is only ever raised, never lowered by replays.
                        if (player.progress < (player.chapterIndex << 2) + player.stageIndex + 1) {
                            player.progress = (byte) ((player.chapterIndex << 2) + player.stageIndex
                                                      + 1);
                        }
                        if (player.stageIndex < 3) {
                            mode = 0;
                            GameCanvas.nextState = -13;
                            // Resumes at the first uncleared stage if this chapter holds it.
                            // Otherwise the chapter is restarted from stage 0.
                            if (player
                                .chapterIndex == (player.progress / 4)) {
                                player.stageIndex = (byte) (player.progress % 4);
                            } else {
                                player.stageIndex = 0;
                            }
                            GameCanvas.inGame = false;
                        } else {
                            // Chapter 4 is the last one. Finishing its final stage leads to state
                            // 43 instead of another chapter.
                            if (player.chapterIndex < 4) {
                                GameCanvas.nextState = -14;
                                GameCanvas.inGame = false;
                                player.chapterIndex++;
                                player.stageIndex = 0;
                            } else {
                                nextState = 43;
                            }
                        }
                        // The result image is released before the save so memory is freed before
                        // the record store writes.
                        Images.release(imageIndex);
                        imageIndex = -1;
                        Images.flush();
                        GameCanvas.recordStore.write(2, player.buildSaveData());
                        GameCanvas.recordStore.write(3, GameCanvas.slots);
                        if (GameCanvas.sound.start(1, 0)) {
                            GameCanvas.soundState = 2;

                        }
                        break;
                }
                break;
            case 52:
                switch (key) {
                    default:
                        break;

                    case 9:
                    case 11:
                        nextState = 41;
                        break;
                }
                break;
            case 47:
                switch (key) {
                    default:
                        break;
                    case 11:
                        player.scrollOffset = GameCanvas.textPanel.lineCount();
                        break;
                    case 10:
                    case 5:
                        player.scrollOffset++;
                        break;
                }
                break;
            case 43:
                switch (key) {

                    case 5:
                    case 10:
                    case 11:
                        if (player.progress == 0) {
                            player.selection = 1;
                        } else {
                            player.selection = 0;
                        }
                        GameCanvas.inGame = false;
                        GameCanvas.nextState = -6;
                        break;

                    default:
                        break;
                }
                break;
            case 53:
                switch (key) {
                    default:
                        break;

                    case 5:
                    case 10:
                        nextState = 44;
                        GameCanvas.recordStore.write(2, player.buildSaveData());
                        break;
                }
                break;
        }
        // States below 40 belong to the canvas; hand them over and stay in the current one.
        if (nextState < 40) {
            GameCanvas.nextState = nextState;
            nextState = state;
        }
    }

    /**
     * Removes a released direction from the queue and moves the newer-than-it entries up, so the
     * remaining held keys keep their order.
     */
    public final void onKeyReleased(int key) {
        int keyInt = -1;
        if (state == 41) {

            switch (key) {
                case 2:
                    keyInt = 0;
                    break;
                case 4:
                    keyInt = 3;
                    break;
                case 6:
                    keyInt = 1;
                    break;
                case 8:
                    keyInt = 2;
            }

            if (keyInt != -1) {
                int j = 0;
                for (; j < 4; j++) {
                    if (moveInput[j] == keyInt) {
                        break;
                    }
                }

                // The left index is read before ++j runs, so this copies slot j + 1 into slot j.
                for (; j < 3;) {
                    moveInput[j] = moveInput[++j];
                }

                moveInput[3] = -1;
            }
        }
    }

    /**
     * Draws nothing unless the battle is, or stays, in state 41. Messages are withheld while
     * busyFrames is positive.
     */
    public final void renderScreen(Graphics g) {
        if (nextState != 41) {
            return;
        }
        paintGame(g);

        if (busyFrames > 0) {
            return;
        }

        if (nextState == 41) {
            drawMessages(g);
        }
    }

    /**
     * Removes older copies of the newest direction. Scanning from slot 3 downward means that
     * shifting entries left only moves slots that were already checked, so one pass removes every
     * copy.
     */
    private void dedupeQueue() {
        for (int i = 3; i > 0; i--) {
            if (moveInput[i] == moveInput[0]) {
                for (int j = i; j < 3; j++) {
                    moveInput[j] = moveInput[j + 1];
                }

                moveInput[3] = -1;
            }
        }

    }

    /**
     * Swaps the player between hero classes by unloading the old images, loading the new ones and
     * rebuilding the unit. Switching to the same class does nothing.
     */
    final void switchHero(int heroType, int heroType2) {

        if (heroType == heroType2) {
            return;
        }
        switch (heroType) {
            case 0:
                Images.unload(Images.find("hero1_1", -1));
                Images.unload(Images.find("hero1_2", -1));
                break;
            case 1:
                Images.unload(Images.find("hero2_1", -1));
                break;
            case 2:
                Images.unload(Images.find("hero4_1", -1));
                Images.unload(Images.find("hero4_2", -1));
                break;
            case 3:
                // These images stay loaded while paused2 or flagO is set.
                if (!paused2) {
                    Images.unload(Images.find("hero3_1", -1));
                }
                break;
            case 4:
                if (!flagO) {
                    Images.unload(Images.find("hero5_1", -1));
                    Images.unload(Images.find("hero5_2", -1));
                }
                break;
            case 5:
                Images.unload(Images.find("hero6_1", -1));
                Images.unload(Images.find("hero6_2", -1));
                // Hero 5 keeps a second hp value in savedSpeed. Leaving it stores the current hp
                // and restores the value from before.
                short i = savedSpeed;
                savedSpeed = (short) world.keyStates[world.playerIndex].hp;
                // Undoes the doubling applied on entry. The doubled values are even, so halving
                // gives them back exactly, e.g. 60 → 120 → 60.
                world.keyStates[world.playerIndex].maxHp = world.keyStates[world.playerIndex].maxHp / 2;
                world.keyStates[world.playerIndex].power = (short) (world.keyStates[world.playerIndex].power
                                                       / 2);
                world.keyStates[world.playerIndex].hp = i;
                world.keyStates[world.playerIndex].speed -= 3;
                break;
        }
        // Old images are flushed and the bank is cleared before the new hero's images are added.
        Images.flush();
        GameCanvas.imageBank.clear();
        short j1;

        switch (heroType2) {
            case 0:
                GameCanvas.imageBank.add(Images.find("hero1_1", -1));
                GameCanvas.imageBank.add(Images.find("hero1_2", -1));
                break;
            case 1:
                GameCanvas.imageBank.add(Images.find("hero2_1", -1));
                break;
            case 2:
                GameCanvas.imageBank.add(Images.find("hero4_1", -1));
                GameCanvas.imageBank.add(Images.find("hero4_2", -1));
                break;
            case 3:
                GameCanvas.imageBank.add(Images.find("hero3_1", -1));
                break;
            case 4:
                GameCanvas.imageBank.add(Images.find("hero5_1", -1));
                GameCanvas.imageBank.add(Images.find("hero5_2", -1));
                break;
            case 5:
                GameCanvas.imageBank.add(Images.find("hero6_1", -1));
                GameCanvas.imageBank.add(Images.find("hero6_2", -1));
                // The first entry (paused still false) starts at full doubled hp. Later entries
                // restore the hp saved when the player last left.
                j1 = savedSpeed;
                savedSpeed = (short) world.keyStates[world.playerIndex].hp;
                world.keyStates[world.playerIndex].maxHp = world.keyStates[world.playerIndex].maxHp << 1;
                world.keyStates[world.playerIndex].power = (short) (world.keyStates[world.playerIndex].power << 1);
                if (paused) {
                    world.keyStates[world.playerIndex].hp = j1;
                } else {
                    world.keyStates[world.playerIndex].hp = world.keyStates[world.playerIndex].maxHp;
                }
                world.keyStates[world.playerIndex].speed += 3;
                paused = true;
                break;
        }
        // The type is set before reload and applyStats so both work with the new class.
        world.keyStates[world.playerIndex].type = DataTables.heroTypes[heroType2];
        world.keyStates[world.playerIndex].reload();
        BattleRules.applyStats(world.keyStates[world.playerIndex]);
        setUnitState(world.playerIndex, (byte) 2);
        classIndex = (byte) heroType2;
    }

    /**
     * Confirms the current menu and returns to returnState. For the item menu, it returns to the
     * battle state.
     */
    private void confirmMenu() {
        if (returnState == 46 || returnState == 41) {

            // Only slots 0 to 19 are cleared.
            if (pendingIndex > -1 && pendingIndex < 20) {
                InputState.clear(pendingIndex);
            }
            nextState = returnState;
        } else if (returnState == 48) {
            if (itemIndex == 0) {
                nextState = 41;

            } else if (CardTable.cards[hoverItem].kind == 1) {
                if (GameStrings.noEntries[GameCanvas.language][hoverItem - 40] == "") {
                    nextState = 41;
                    removeFromQueue(hoverItem);
                } else {
                    nextState = 41;
                }

            } else if (CardTable.cards[hoverItem].kind == 3) {
                nextState = 41;
                removeFromQueue(hoverItem);
            }
        }
    }

    /**
     * One battle frame. While the canvas state timer runs, only sound is updated.
     */
    private void updateTick() {
        GameCanvas.updateSound((byte) 1);

        if (GameCanvas.stateTimer > 0) {
            // A positive timer counts down and switches to idleState when it reaches 1. A negative
            // timer counts up toward 0.
            if (--GameCanvas.stateTimer == 1) {
                nextState = idleState;
            }

            return;
        } else if (GameCanvas.stateTimer < 0) {
            GameCanvas.stateTimer++;
            return;
        }
        // While the flash effect runs, only every other frame is updated.
        if (focusIndex2 > -1 && blinkLimit > 20 && GameCanvas.frameCount % 2 == 0) {
            return;
        }
        if (flashTimer > 0) {
            flashTimer--;
            if (flashTimer > 0) {
                // Alternates between 2 and -2 on odd and even frames, giving a shake. It returns
                // to 0 when the timer ends.
                flashOffset = 2 - ((GameCanvas.frameCount & 1) << 2);
            } else {
                flashOffset = 0;
            }
        }
        InputState.update();
        collectVisible();
        updateAll();
        // Units in state 0 are inactive and skipped.
        for (int i = activeCount - 1; i >= 0; i--) {
            int i1 = activeIds[i];
            if (world.keyStates[i1].state == 0) {
                continue;
            }
            if (world.keyStates[i1].state == 6) {
                // Fires once, when the animation reaches step 1. Setting phase to 1 stops it from
                // firing again.
                if (world.keyStates[i1].phase >= 2
                    || world.keyStates[i1].type >= 26) {
                    if (world.keyStates[i1].animStep != 1) {
                        continue;
                    }
                    spawnBullet(i1,
                                (short) 46,
                                world.keyStates[i1].x,
                                world.keyStates[i1].y,
                                (byte) 0,
                                0);
                    world.keyStates[i1].phase = 1;
                }
                continue;
            }
            // Types 46 and 47 move toward the player at speed 8. They are deactivated once
            // stepTowardPosition returns false.
            if (world.keyStates[i1].type == 46
                || world.keyStates[i1].type == 47) {
                if (!stepTowardPosition(i1,
                                        world.keyStates[world.playerIndex].x,
                                        world.keyStates[world.playerIndex].y,
                                        8,
                                        false)) {
                    world.keyStates[i1].state = 0;
                }
            }
            updateSpriteAction(i1);
        }

        // Units in state 3 follow a chain of path nodes. When a step returns false, the node's
        // event may fire, and the unit goes on to the node's next.
        for (int i = activeCount - 1; i >= 0; i--) {
            int j2 = activeIds[i];
            if (world.keyStates[j2].state == 3
                && world.keyStates[j2].nodeIndex > -1) {
                if (!stepTowardPosition(j2,
                                        world.nodes[world.keyStates[j2].nodeIndex].x,
                                        world.nodes[world.keyStates[j2].nodeIndex].y,
                                        world.keyStates[j2].speed,
                                        true)) {
                    if (isSkillUsable(world.nodes[world.keyStates[j2].nodeIndex].event,
                                      1)) {

                        handleEvent(world.nodes[world.keyStates[j2].nodeIndex],
                                    findUnitIndex(world.nodes[world.keyStates[j2].nodeIndex], j2,
                                                  -1),
                                    -1);
                    }

                    world.keyStates[j2].nodeIndex = world.nodes[world.keyStates[j2].nodeIndex].next;
                }
            }
        }

        world.effects.update();
    }

    /**
     * Adds bonus to both counters and caps them. The caps scale with the cell size, e.g. a
     * cellWidth of 2 caps coins at 2000.
     */
    private void capCounters() {
        coins += bonus;
        bonus2 += bonus;
        while (coins > cellWidth * 1000) {
            coins = cellWidth * 1000;
        }
        while (bonus2 > cellHeight * 1600) {
            bonus2 = cellHeight * 1600;
        }

    }

    /**
     * Loads layouts and mission text for the current stage. Tables are indexed with four stages
     * per chapter.
     */
    private void loadLayout() {
        buttons = DataTables.buttonLayouts[(player.chapterIndex << 2) + player.stageIndex];
        gridB = DataTables.gridLayouts[(player.chapterIndex << 2) + player.stageIndex];
        // 1000 serves as the starting value for the minimum search. It remains the result if the
        // layout has no buttons.
        gridWidth = 1000;
        gridHeight = 1000;
        for (int i = 0; i < buttons.length; i++) {
            if (gridWidth > buttons[i][0]) {
                gridWidth = buttons[i][0];
            }
            if (gridHeight > buttons[i][1]) {
                gridHeight = buttons[i][1];
            }
        }
        GameCanvas.textPanel.setPosition(136, 60);
        GameCanvas.textPanel.setFont(GameCanvas.font);
        GameCanvas.textPanel
        .setText(GameStrings.missionDescriptions[GameCanvas.language][(player.chapterIndex << 2)
                            + player.stageIndex]);
        GameCanvas.textPanel.setColor(8184575);
        player.scrollOffset = 0;
        // Text longer than one line starts one panel height (60) off so it can scroll into view.
        if (GameCanvas.textPanel.lineCount() > 1) {
            player.scrollOffset = -60;
        }
        player.resetCursor();
        player.sprites[0].y = 24;
    }

}
