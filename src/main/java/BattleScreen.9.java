public final class BattleScreen {

    private World world;
    private int activeCount;
    private int[] activeIds;
    private int focusIndex2 = -1;
    private int blinkLimit = 100;
    protected int state;

    public static byte mode = 0;
    private static byte temp1 = 0;
    private static byte temp2 = 0;
    private static byte temp3 = 0;
    private static byte temp4 = 0;
    private static short timeAfterChengfeng = 0;
    public static byte attackStyle = 1;
    public static byte level = 1;

    public static byte[] buffer2;

    private void spawnBullet(int owner, short kind, int originX, int originY, byte power, int side) {
        // take the first free slot
        int i = world.bulletStart;
        do {
            if (world.sprites[i].hp <= 0) {
                world.sprites[i].setKind(kind);
                BattleRules.applyStats(world.sprites[i]);

                if (power < 0) {
                    // negative power: spawn at the hero
                    world.sprites[i].side = 1;
                    if (kind == 84) {
                        world.sprites[i].x = world.sprites[world.heroIndex].x - 40 + Hud.random(80);
                        world.sprites[i].y = world.sprites[world.heroIndex].y - 40 + Hud.random(80);
                    } else {
                        world.sprites[i].x = world.sprites[world.heroIndex].x;
                        world.sprites[i].y = world.sprites[world.heroIndex].y;
                    }
                    // The sign only picks hero placement. The stored power is always non-negative.
                    power = (byte) Math.abs(power);
                } else {
                    world.sprites[i].side = (byte) side;
                    if (side == 0 || side == 2) {
                        world.sprites[i].x = originX;
                    } else {
                        // facing() is read from the bullet after setKind and applyStats, so the
                        // offset follows the bullet's own facing: facing 1 gives originX - 10,
                        // facing 0 gives originX + 10.
                        world.sprites[i].x = originX - (2 * world.sprites[i].facing() - 1) * 10;
                    }
                    world.sprites[i].y = originY;
                }

                // animation
                if ((kind >= 41 && kind <= 47) || kind == 70 || kind == 81 || kind == 84) {
                    world.sprites[i].setAnim(1);
                } else {
                    world.sprites[i].setAnim(3 + world.sprites[i].facing());
                }

                // Zero power keeps whatever power the slot holds after applyStats.
                if (power != 0) {
                    world.sprites[i].power = power;
                }

                world.sprites[i].timer = 0;
                if (owner >= 0) {
                    world.sprites[i].lastAction = world.sprites[owner].lastAction;
                } else {
                    world.sprites[i].lastAction = 0;
                }

                // Kinds 78 and 80 must be checked before the 74..80 range below. They also read
                // the owner's kind, so they need owner >= 0.
                if (world.sprites[i].kind == 78 || world.sprites[i].kind == 80) {
                    if (world.sprites[owner].kind <= 5) {
                        world.sprites[i].aiState = 6;
                        world.sprites[i].landed = 0;
                    } else {
                        world.sprites[i].aiState = 7;
                        world.sprites[i].landed = 1;
                    }
                    return;
                }

                if (world.sprites[i].kind >= 74 && world.sprites[i].kind <= 80) {
                    world.sprites[i].aiState = 6;
                    return;
                }

                if (world.sprites[i].kind == 71) {
                    world.sprites[i].timer = 10;
                    world.sprites[i].aiState = 7;
                    return;
                }

                if (world.sprites[i].kind == 70 || world.sprites[i].kind == 72 || world.sprites[i].kind == 73
                        || (world.sprites[i].kind >= 81 && world.sprites[i].kind <= 84)) {
                    world.sprites[i].aiState = 7;
                    return;
                }

                if (world.sprites[i].kind >= 41 && world.sprites[i].kind <= 47) {
                    world.sprites[i].aiState = 2;
                    return;
                }

                // Kinds up to 35 go through switchHero with the slot's freshly applied hp.
                if (world.sprites[i].kind <= 35) {
                    world.sprites[i].aiState = 2;
                    world.sprites[i].landed = 1;
                    switchHero(i, world.sprites[i].hp);
                }
                return;
            }
            i++;
        } while (i != world.bulletStart + DataTables.bulletSlots - 1);
        System.out.println("Bullet overflow.");
    }

    private void updateAll() {
        for (int i = activeCount - 1; i >= 0; i--) {
            int id = activeIds[i];

            // While focusIndex2 is set, sprites of kind above 5 only update while blinkLimit
            // exceeds 20. Kinds up to 5 always update.
            if (focusIndex2 > -1 && world.sprites[id].kind > 5) {
                if (blinkLimit > 20) {
                    world.sprites[id].update();
                }
            } else {
                world.sprites[id].update();
            }

            if (state == 41) {
                if (world.sprites[id].cooldown > 0) {
                    world.sprites[id].cooldown--;
                }
                if (world.sprites[id].hitTimer > 0) {
                    world.sprites[id].hitTimer--;
                }
            }

            if (world.sprites[id].hp == 11) {
                attackArea(id,
                        world.sprites[id].x + (2 * world.sprites[id].facing() - 1) * 10,
                        world.sprites[id].y + world.sprites[id].yOffset,
                        10 + Math.abs(world.sprites[id].yOffset),
                        false);
            }
        }

        // The temps reset exactly once, on the call where the countdown reaches zero.
        if (timeAfterChengfeng > 0 && --timeAfterChengfeng == 0) {
            temp1 = 0;
            temp2 = 0;
            temp3 = 0;
            temp4 = 0;
        }

        for (int i = 9; i >= 0; i--) {
            // Frame 0 marks an idle effect slot.
            if (world.effects[i].frame != 0) {
                world.effects[i].update();
            }
        }
    }

    private void collectVisible() {
        activeCount = 0;
        for (int i = world.bulletStart + DataTables.bulletSlots - 1; i >= 0; i--) {
            // The window is padded by 118 horizontally and 110 vertically. For example, camera.x =
            // 100 accepts x from -18 to 394.
            if (world.sprites[i].x >= world.camera.x - 118 && world.sprites[i].x <= world.camera.x + 176 + 118
                    && world.sprites[i].y >= world.camera.y - 110 && world.sprites[i].y <= world.camera.y + 220 + 110) {
                activeIds[activeCount++] = i;
            } else {
                // Off-window sprites in aiState 6 or 7 are reset to 0, except kinds 36..40.
                if ((world.sprites[i].aiState == 6 || world.sprites[i].aiState == 7)
                        && (world.sprites[i].kind < 36 || world.sprites[i].kind > 40)) {
                    setUnitState(i, (byte) 0);
                }
                // Kinds 53 and 40 stay active even off-window. activeIds must hold bulletStart +
                // bulletSlots entries.
                if (world.sprites[i].kind == 53 || world.sprites[i].kind == 40) {
                    activeIds[activeCount++] = i;
                }
            }
        }

        // sort by z-order, then by y, for draw order
        for (int i = activeCount - 1; i > 0; i--) {
            // After the pass over j, position i holds the smallest of 0..i. The list therefore
            // ends up with higher zOrder first, and larger y first within equal zOrder.
            for (int j = i - 1; j >= 0; j--) {
                if (world.sprites[activeIds[i]].zOrder > world.sprites[activeIds[j]].zOrder
                        || (world.sprites[activeIds[i]].zOrder == world.sprites[activeIds[j]].zOrder
                        && world.sprites[activeIds[i]].y > world.sprites[activeIds[j]].y)) {
                    int temp = activeIds[i];
                    activeIds[i] = activeIds[j];
                    activeIds[j] = temp;
                }
            }
        }
    }

}
