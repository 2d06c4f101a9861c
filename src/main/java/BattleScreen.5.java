public final class BattleScreen {
    private World world;
    private static short effectId = -1;
    private static short attackCooldown = -1;
    private static short attackDamageSum = -1;
    public static byte gameMode = 0;
    public static byte cellWidth = 1;
    public static byte level = 0;
    public static boolean paused = false;
    public static short currentSprite = 0;
    public static byte[] slotFlags = new byte[8];
    /**
     * buffer[0] and buffer[1] hold how many units of each spawn pool are still due in the current
     * phase.
     */
    public static byte[] buffer = new byte[10];
    public static int baseY = 0;
    public static boolean paused2 = false;
    public static byte[] animFrames;
    public static byte attackStyle = 1;
    public static byte[] specialFrames;
    public static byte specialCount = 1;
    public static byte[] backTypes;
    public static byte backCount = 1;
    public static byte phase;
    public static int pendingAction = -1;
    protected int mode;
    private int activeCount;
    private int[] activeIds;
    private int hitCount;
    private static byte attackMode;
    public static short delay;
    private int exitTimer;
    private byte busyFrames;
    public static byte byteS;
    private int combo;
    private int focusIndex2 = -1;

    private void chooseTarget(int index, boolean allowSwap) {
        // The 40x50 box is centred on the player, from x - 20 to x + 20 and y - 25 to y + 25. A
        // hit test result of 1 picks a spot 30 pixels to the player's left or right, on the same
        // row.
        boolean aligned = Hud.hitTest(world.units[index].roll(50),
                new int[]{world.units[world.playerIndex].x - 20, world.units[world.playerIndex].y - 25, 40, 50}) == 1;
        if (aligned) {
            if (Hud.randomInt(2) == 0) {
                world.units[index].targetX = world.units[world.playerIndex].x - 30;
            } else {
                world.units[index].targetX = world.units[world.playerIndex].x + 30;
            }
            world.units[index].targetY = world.units[world.playerIndex].y;
        } else {
            int dx = Math.abs(world.units[index].x - world.units[world.playerIndex].x);
            int dy = Math.abs(world.units[index].y - world.units[world.playerIndex].y);
            // The farther apart horizontally (relative to vertically), the likelier a horizontal step
            int chance = 50 + (dx - (dy << 1)) / 10;
            if (Hud.randomInt(100) < chance) {
                if (world.units[index].x > world.units[world.playerIndex].x) {
                    world.units[index].targetX = world.units[index].x - 40;
                    world.units[index].targetY = world.units[index].y;
                } else {
                    world.units[index].targetX = world.units[index].x + 40;
                    world.units[index].targetY = world.units[index].y;
                }
            } else if (allowSwap || Hud.randomInt(100) < 35) {
                if (world.units[index].y > world.units[world.playerIndex].y) {
                    world.units[index].targetX = world.units[index].x;
                    // The step shrinks to 20 when the rows are within 40 pixels, which keeps
                    // overshoot small.
                    world.units[index].targetY = world.units[index].y - (dy < 40 ? 20 : 40);
                } else {
                    world.units[index].targetX = world.units[index].x;
                    world.units[index].targetY = world.units[index].y + (dy < 40 ? 20 : 40);
                }
            } else if (Hud.randomInt(100) < 50) {
                world.units[index].targetX = world.units[index].x;
                world.units[index].targetY = world.units[index].y + 40;
            } else {
                world.units[index].targetX = world.units[index].x;
                world.units[index].targetY = world.units[index].y - 40;
            }
        }
    }

    private void triggerAmbush() {
        // While busyFrames is positive, each call only counts down and the check below is skipped.
        if (busyFrames > 0) {
            --busyFrames;
            return;
        }
        if ((attackMode & 2) == 2 && byteS == 0) {
            boolean allBoss = true;
            // allBoss stays true when no kind-2 unit is in a nonzero state, including when there
            // are no kind-2 units at all.
            for (int i = world.unitCount - 1; i >= 0; --i) {
                if (world.units[i].kind == 2 && world.units[i].state != 0) {
                    allBoss = false;
                    break;
                }
            }
            if (allBoss) {
                // Input that is not idle delays the next check by 14 calls and clears combo.
                if (!InputState.isIdle()) {
                    busyFrames = 14;
                    combo = 0;
                }
                // Setting byteS stops this check from passing again until byteS returns to 0.
                byteS = 1;
            }
        }
    }

    private void spawnWave() {
        // Integer math does the multiply before the divide. At phase 3, total = 10, buffer[1] = 3
        // and buffer[0] = 7. The min() keeps buffer[1] from exceeding total, so buffer[0] never
        // goes negative.
        int total = 6 + 4 * phase / 3;
        buffer[1] = (byte) Math.min(1 + 2 * phase / 3, total);
        buffer[0] = (byte) (total - buffer[1]);
        int spawn;
        spawn = 4 + phase / 5;
        if (spawn > 10) {
            spawn = 10;
        }
        // The first batch is split in proportion to the two pools. At phase 3 spawn = 4, so 4 * 3
        // / 10 = 1 comes from specialFrames and 3 come from animFrames.
        int spawnLeft = spawn * buffer[1] / total;
        int spawnRight = spawn - spawnLeft;
        // Rounding can leave a non-empty pool with no spawns in the first batch. Each non-empty
        // pool is forced to send at least one.
        if (spawnLeft == 0 && buffer[1] > 0) spawnLeft = 1;
        if (spawnRight == 0 && buffer[0] > 0) spawnRight = 1;
        // One extra unit every tenth phase
        int backSpawnCount = phase > 1 ? ((phase - 1) % 10 == 0 ? 1 : 0) : 0;
        // From here on, buffer[1] and buffer[0] hold only the units still to come after this
        // batch.
        buffer[1] -= spawnLeft;
        buffer[0] -= spawnRight;
        int side;
        int r;
        for (int i = 0; i < spawnRight; i++) {
            side = Hud.randomInt(100);
            // attackStyle, specialCount and backCount are the bounds used to pick entries of
            // animFrames, specialFrames and backTypes.
            r = Hud.randomInt(attackStyle);
            // side < 50 enters 40 pixels left of view.left moving with facing 1. Otherwise the
            // unit enters 40 pixels past view.left + 176 with facing 3.
            spawnBullet(-1, animFrames[r], side < 50 ? world.view.left - 40 : world.view.left + (11 << 4) + 40, baseY + Hud.randomInt(100), (byte) 0, side < 50 ? 1 : 3);
        }
        for (int i = 0; i < spawnLeft; i++) {
            side = Hud.randomInt(100);
            r = Hud.randomInt(specialCount);
            spawnBullet(-1, specialFrames[r], side < 50 ? world.view.left - 40 : world.view.left + (11 << 4) + 40, baseY + Hud.randomInt(100), (byte) 0, side < 50 ? 1 : 3);
        }
        for (int i = 0; i < backSpawnCount; i++) {
            side = Hud.randomInt(100);
            r = Hud.randomInt(backCount);
            spawnBullet(-1, backTypes[r], side < 50 ? world.view.left - 40 : world.view.left + (11 << 4) + 40, baseY + Hud.randomInt(100), (byte) 0, side < 50 ? 1 : 3);
        }
    }

    private void respawnSprites() {
        if (exitTimer <= 0) {
            for (int i = activeCount - 1; i >= 0; --i) {
                // The condition short-circuits, so respawnTimer is decremented only for eligible
                // units. Those units have attackMode bit 2 clear, are not kind 6 or 7, and have a
                // positive timer. The respawn happens on the call that brings the timer to 0.
                if ((attackMode & 2) != 2 && world.units[activeIds[i]].kind != 6 && world.units[activeIds[i]].kind != 7 && world.units[activeIds[i]].respawnTimer > 0 && --world.units[activeIds[i]].respawnTimer == 0) {
                    world.units[activeIds[i]].y = baseY + Hud.randomInt(70);
                    world.units[activeIds[i]].hp = world.units[activeIds[i]].maxHp;
                    if (Hud.randomInt(100) < 50) {
                        world.units[activeIds[i]].x = world.view.left - 40;
                        world.units[activeIds[i]].facing = 1;
                    } else {
                        world.units[activeIds[i]].x = world.view.left + (11 << 4) + 40;
                        world.units[activeIds[i]].facing = 3;
                    }
                    // The state is reset from behavior only after position, hp and facing are set.
                    setUnitState(activeIds[i], world.units[activeIds[i]].behavior);
                }
            }
        }
    }

    private void updateSprites() {
        for (int i = activeCount - 1, id; i >= 0; --i) {
            if ((id = activeIds[i]) != world.playerIndex) {
                // When focusIndex2 is non-negative, every non-player unit is frozen for this
                // update.
                if (world.units[id].state != 0 && focusIndex2 < 0) {
                    if (world.units[id].state == 6) {
                        if (world.units[id].frame >= 6 && world.units[id].frame <= 35 && world.units[id].hitFlag == 1) {
                            spawnBullet(id, (short) 46, world.units[id].x, world.units[id].y, (byte) 0, 0);
                            world.units[id].animStep = 1;
                        }
                    } else {
                        // Frames 71..83 except 81 move the unit one step in its facing direction
                        // or toward its anchor. Facing 0 moves toward smaller y and 3 toward
                        // smaller x. A step that fails sets the unit to state 0.
                        if (world.units[id].frame >= 71 && world.units[id].frame <= 83 && world.units[id].frame != 81) {
                            int unit = id;
                            BattleScreen screen = this;
                            boolean stepped;
                            if (world.units[unit].anchorIndex == -1) {
                                switch (screen.world.units[unit].facing) {
                                case 0:
                                    // The target lies speed + 1 away while the step is capped at
                                    // speed.
                                    stepped = screen.stepTowardPosition(unit, screen.world.units[unit].x, screen.world.units[unit].y - screen.world.units[unit].speed - 1, screen.world.units[unit].speed, true);
                                    break;
                                case 1:
                                    stepped = screen.stepTowardPosition(unit, screen.world.units[unit].x + screen.world.units[unit].speed + 1, screen.world.units[unit].y, screen.world.units[unit].speed, true);
                                    break;
                                case 2:
                                    stepped = screen.stepTowardPosition(unit, screen.world.units[unit].x, screen.world.units[unit].y + screen.world.units[unit].speed + 1, screen.world.units[unit].speed, true);
                                    break;
                                case 3:
                                    stepped = screen.stepTowardPosition(unit, screen.world.units[unit].x - screen.world.units[unit].speed - 1, screen.world.units[unit].y, screen.world.units[unit].speed, true);
                                    break;
                                default:
                                    stepped = false;
                                    break;
                                }
                            } else {
                                stepped = screen.stepTowardPosition(unit, screen.world.anchors[screen.world.units[unit].anchorIndex].x, screen.world.anchors[screen.world.units[unit].anchorIndex].y, screen.world.units[unit].speed, true);
                            }
                            if (!stepped) {
                                world.units[id].state = 0;
                            }
                        } else if (world.units[id].frame >= 6 && world.units[id].frame <= 15) {
                            updateUnit(id, false, 6, 4, false);
                        } else if (world.units[id].frame >= 16 && world.units[id].frame <= 25) {
                            updateUnit(id, true, 6, 4, false);
                        } else if (world.units[id].frame >= 26 && world.units[id].frame <= 35) {
                            updateUnit(id, true, 4, 4, true);
                        } else if (world.units[id].frame == 46 || world.units[id].frame == 47) {
                            // Frames 46 and 47 chase the player at up to 8 per step.
                            stepTowardPosition(id, world.units[world.playerIndex].x, world.units[world.playerIndex].y, 8, false);
                        }
                        updateSpriteAction(id);
                    }
                }
            } else {
                // The player skips all the frame-driven movement and runs only its state 7/8/9
                // action.
                updateSpriteAction(id);
            }
        }
    }

    // Codes in 7000..8400 encode a projectile type (code / 100) fired at a fixed interval
    private void updateSpriteAction(int unit) {
        if (world.units[unit].state == 7) {
            if (world.units[unit].shotCode >= 7000 && world.units[unit].shotCode <= 8400) {
                // A code in 7000..8400 fires projectile type code / 100 (7300 gives 73) whenever
                // shotCounter lies in [shotMin, shotMax] and sits a whole number of intervals past
                // shotMin. With min 10 and interval 5 it fires at 10, 15, 20 and so on.
                // shotInterval must not be zero, since Java integer modulo by zero throws.
                if (world.units[unit].shotCounter >= world.units[unit].shotMin && world.units[unit].shotCounter <= world.units[unit].shotMax && (world.units[unit].shotCounter - world.units[unit].shotMin) % world.units[unit].shotInterval == 0) {
                    // Direction (side << 1) + 1 maps side 0 to 1 and side 1 to 3, the same codes
                    // used for facing +x and -x.
                    spawnBullet(unit, (short) (world.units[unit].shotCode / 100), world.units[unit].x, world.units[unit].y, world.units[unit].shotPower, (world.units[unit].side() << 1) + 1);
                }
            } else {
                if (world.units[unit].shotPower > 0) {
                    if (world.units[unit].shotCounter >= world.units[unit].shotMin && world.units[unit].shotCounter <= world.units[unit].shotMax) {
                        // A positive power steps the unit horizontally by that many pixels. x - (2
                        // * side - 1) * power gives x + power for side 0 and x - power for side 1.
                        stepTowardPosition(unit, world.units[unit].x - ((world.units[unit].side() << 1) - 1) * world.units[unit].shotPower, world.units[unit].y, world.units[unit].shotPower, false);
                        if (world.units[unit].shotPower > 1) {
                            world.units[unit].getClass();
                            world.units[unit].getClass();
                        }
                    }
                } else if (world.units[unit].shotPower < 0) {
                    if (world.units[unit].shotCounter >= world.units[unit].shotMin && world.units[unit].shotCounter <= world.units[unit].shotMax) {
                        // A negative power jumps the unit to a point 20 pixels beside the player,
                        // at player.x + 20 for side 0 and player.x - 20 for side 1. The step limit
                        // is 500. Facing is then turned back toward the player.
                        stepTowardPosition(unit, world.units[world.playerIndex].x - ((world.units[unit].side() << 1) - 1) * 20, world.units[world.playerIndex].y, 500, false);
                        if (world.units[unit].side() == 0) {
                            world.units[unit].facing = 3;
                        } else {
                            world.units[unit].facing = 1;
                        }
                    }
                }
            }
        } else if (world.units[unit].state == 8) {
            if (world.units[unit].altCode >= 7000 && world.units[unit].altCode <= 8400) {
                if (world.units[unit].shotCounter >= world.units[unit].altMin && world.units[unit].shotCounter <= world.units[unit].altMax && (world.units[unit].shotCounter - world.units[unit].altMin) % world.units[unit].altInterval == 0) {
                    spawnBullet(unit, (short) (world.units[unit].altCode / 100), world.units[unit].x, world.units[unit].y, world.units[unit].altPower, (world.units[unit].side() << 1) + 1);
                }
            } else {
                if (world.units[unit].altPower > 0) {
                    if (world.units[unit].shotCounter >= world.units[unit].altMin && world.units[unit].shotCounter <= world.units[unit].altMax) {
                        stepTowardPosition(unit, world.units[unit].x - ((world.units[unit].side() << 1) - 1) * world.units[unit].altPower, world.units[unit].y, world.units[unit].altPower, false);
                        if (world.units[unit].altPower > 1) {
                            world.units[unit].getClass();
                            world.units[unit].getClass();
                        }
                    }
                } else if (world.units[unit].altPower < 0) {
                    if (world.units[unit].shotCounter >= world.units[unit].altMin && world.units[unit].shotCounter <= world.units[unit].altMax) {
                        stepTowardPosition(unit, world.units[world.playerIndex].x - ((world.units[unit].side() << 1) - 1) * 20, world.units[world.playerIndex].y, 500, false);
                        if (world.units[unit].side() == 0) {
                            world.units[unit].facing = 3;
                        } else {
                            world.units[unit].facing = 1;
                        }
                    }
                }
            }
        } else if (world.units[unit].state == 9) {
            if (world.units[unit].chargeCode >= 7000 && world.units[unit].chargeCode <= 8400) {
                if (world.units[unit].shotCounter >= world.units[unit].chargeMin && world.units[unit].shotCounter <= world.units[unit].chargeMax && (world.units[unit].shotCounter - world.units[unit].chargeMin) % world.units[unit].chargeInterval == 0) {
                    spawnBullet(unit, (short) (world.units[unit].chargeCode / 100), world.units[unit].x, world.units[unit].y, world.units[unit].chargePower, (world.units[unit].side() << 1) + 1);
                }
            } else {
                if (world.units[unit].chargeCode < 0) {
                    // A negative code heals the unit, capped at its maximum
                    if (world.units[unit].shotCounter >= world.units[unit].chargeMin && world.units[unit].shotCounter <= world.units[unit].chargeMax) {
                        // hp drops by chargeCode * 3, so a code of -2 adds 6 hp on every call
                        // inside [chargeMin, chargeMax].
                        world.units[unit].hp -= world.units[unit].chargeCode * 3;
                        effectId = (short) unit;
                        attackDamageSum = 0;
                        attackCooldown = 30;
                        if (world.units[unit].hp > world.units[unit].maxHp) {
                            world.units[unit].hp = world.units[unit].maxHp;
                        }
                    }
                } else if (world.units[unit].chargePower > 0) {
                    if (world.units[unit].shotCounter >= world.units[unit].chargeMin && world.units[unit].shotCounter <= world.units[unit].chargeMax) {
                        stepTowardPosition(unit, world.units[unit].x - ((world.units[unit].side() << 1) - 1) * world.units[unit].chargePower, world.units[unit].y, world.units[unit].chargePower, false);
                        if (world.units[unit].chargePower > 1) {
                            world.units[unit].getClass();
                            world.units[unit].getClass();
                        }
                    }
                } else if (world.units[unit].chargePower < 0) {
                    if (world.units[unit].shotCounter >= world.units[unit].chargeMin && world.units[unit].shotCounter <= world.units[unit].chargeMax) {
                        stepTowardPosition(unit, world.units[world.playerIndex].x - ((world.units[unit].side() << 1) - 1) * 20, world.units[world.playerIndex].y, 500, false);
                        if (world.units[unit].side() == 0) {
                            world.units[unit].facing = 3;
                        } else {
                            world.units[unit].facing = 1;
                        }
                    }
                }
            }
        }
    }

    private void resolveInteractions() {
        // Each unordered pair is visited once (j < i), and units in state 0 or 6 take no part. The
        // row is chosen by the kind of the unit later in activeIds.
        for (int i = activeCount - 1, id; i >= 0; i--) {
            id = activeIds[i];
            if (world.units[id].state != 0 && world.units[id].state != 6) {
                for (int j = i - 1, otherId; j >= 0; --j) {
                    otherId = activeIds[j];
                    if (world.units[otherId].state != 0 && world.units[otherId].state != 6) {
                        byte kindA = world.units[id].kind;
                        byte kindB = world.units[otherId].kind;
                        // 1: the first unit pushes the second, -1: the other way round, 0: no contact
                        int interaction = 0;
                        switch (kindA) {
                        case 0:
                            switch (kindB) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 10:
                                // For same-kind pairs the later unit in activeIds pushes the
                                // earlier one.
                                interaction = 1;
                                break;
                            }
                            break;
                        case 1:
                            switch (kindB) {
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                            case 7:
                                interaction = 1;
                                break;
                            }
                            break;
                        case 2:
                            switch (kindB) {
                            case 2:
                            case 5:
                            case 6:
                                interaction = 1;
                                break;
                            case 0:
                            case 1:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 3:
                            switch (kindB) {
                            case 5:
                                interaction = 1;
                                break;
                            case 0:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 4:
                            switch (kindB) {
                            case 0:
                            case 1:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 5:
                            switch (kindB) {
                            case 6:
                            case 7:
                                interaction = 1;
                                break;
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 6:
                            switch (kindB) {
                            case 2:
                            case 5:
                                interaction = -1;
                                break;
                            }
                            break;
                        case 7:
                            switch (kindB) {
                            case 0:
                            case 1:
                            case 5:
                                interaction = -1;
                                break;
                            }
                            break;
                        // Kind 10 reacts only to kind 0.
                        case 10:
                            switch (kindB) {
                            case 0:
                                interaction = -1;
                                break;
                            }
                            break;
                        }
                        if (interaction != 0) {
                            if (interaction > 0) {
                                separateSprites(id, otherId);
                            }
                            if (interaction < 0) {
                                separateSprites(otherId, id);
                            }
                        }
                    }
                }
                // This runs once per unit after its pair checks. Stage 5 is moved to 1 before
                // handleEvent, so the event is not handled again on the next update.
                switch (world.units[id].event.stage) {
                case 5:
                    world.units[id].event.stage = 1;
                    if (world.units[id].event.kind == 7) {
                        handleEvent(world.units[id].event, findUnitIndex(world.units[id].event, -1, id), id);
                    }
                    break;
                case 4:
                    world.units[id].event.stage = 2;
                    break;
                }
            }
        }
    }
}
