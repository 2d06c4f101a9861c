public final class BattleScreen {

    private World world;
    private static short lastEvent = -1;
    public static byte mode = 0;
    public static byte stage = 1;
    public static int turn = 0;
    private static byte chainA = 0;
    private static byte chainB = 0;
    private static byte bonus2 = 0;
    public static byte hoverTarget = 0;
    private static short actionTimer = 0;
    private static Overlay activeSprite;
    public static boolean isHoverAllied = false;
    public static short delay = 0;
    public static short maxHealth = 100;
    public static byte[] keyStates = new byte[8];
    public static int nextState = 0;
    private static boolean shaking = false;
    public static boolean paused = false;
    public static boolean dirty = false;
    public static byte cellWidth = 1;
    public static byte attackStyle = 1;
    public static byte level;
    public static int cursorIndex = -1;
    public static int hoverIndex = -1;
    public static int focusIndex = -1;
    private int cursorRow;
    public static short hpScale;
    public static int baseY;
    private int cursorCol;
    private int initialOffset;
    public static boolean resolved;
    public static byte chargeLevel;

    /**
     * Handles one frame of contact between sprites idx1 and idx2. Speeds are taken as x - prevX
     * and y - prevY, so this must run after sprites move and before prevX/prevY are updated.
     */
    private void separateSprites(int idx1, int idx2) {
        int b2x, b2y, factX, factY;
        int herp;
        int derp;

        // Categories 6 and 7 are handled only in this block, and it always returns. They never
        // reach separation, pickups or evaluateAttack below.
        if (world.sprites[idx2].category == 6 || world.sprites[idx2].category == 7) {
            if (world.sprites[idx2].state <= 1) return;
            if (world.sprites[idx1].invincibleTime > 0) return; // don't do anything under invulnerability frames
            // check for certain skills
            if (world.sprites[idx1].state == 6 ||
                    world.sprites[idx1].state == 10 ||
                    world.sprites[idx1].state == 12 ||
                    world.sprites[idx1].state == 11) {

            } else if (world.sprites[idx1].state == 7 && world.sprites[idx1].frame >= world.sprites[idx1].hitFrameStartA && world.sprites[idx1].frame <= world.sprites[idx1].hitFrameEndA &&
                    (world.sprites[idx2].objectId < 76 || world.sprites[idx2].objectId > 80 || world.sprites[idx2].objectId == 79)) {

            } else if (world.sprites[idx1].state == 8 && world.sprites[idx1].frame >= world.sprites[idx1].hitFrameStartB && world.sprites[idx1].frame <= world.sprites[idx1].hitFrameEndB &&
                    (world.sprites[idx2].objectId < 76 || world.sprites[idx2].objectId > 80 || world.sprites[idx2].objectId == 79)) {

            } else if (world.sprites[idx1].state == 9 && world.sprites[idx1].frame >= world.sprites[idx1].hitFrameStartC && world.sprites[idx1].frame <= world.sprites[idx1].hitFrameEndC &&
                    (world.sprites[idx2].objectId < 76 || world.sprites[idx2].objectId > 80 || world.sprites[idx2].objectId == 79)) {

            } else {
                // Reached unless idx1 is in state 6, 10, 11 or 12, or is in the hit-frame window
                // of state 7, 8 or 9 against an objectId outside 76–80 (79 counts as outside).
                // Here idx2's boxes act on idx1. Box 52 is checked first and ignores hitCooldown.
                if (MathUtils.intersect(world.sprites[idx1].getBox(50), world.sprites[idx2].getBox(52)) > 0) {
                    resolveAttack(idx2, idx1, true);
                } else if (MathUtils.intersect(world.sprites[idx1].getBox(50), world.sprites[idx2].getBox(51)) > 0) {
                    if (world.sprites[idx2].hitCooldown == 0) {
                        resolveAttack(idx2, idx1, false);
                        // Blocks further box-51 hits from idx2 until hitCooldown is 0 again. Box
                        // 52 hits are not gated by it.
                        world.sprites[idx2].hitCooldown = 20;
                    }
                }
                return;
            }


            // Reached only for the skill states and hit windows above. A player in state 7, 8 or 9
            // touching either box gets 3 invincible frames instead of a hit. States 6, 10, 11 and
            // 12 get neither.
            if (idx1 == world.playerIndex && world.sprites[idx1].invincibleTime < 1 && (world.sprites[idx1].state == 7 || world.sprites[idx1].state == 8 || world.sprites[idx1].state == 9)) {
                if (MathUtils.intersect(world.sprites[idx1].getBox(50), world.sprites[idx2].getBox(52)) > 0) {
                    world.sprites[idx1].invincibleTime = 3;
                    return;
                } else if (MathUtils.intersect(world.sprites[idx1].getBox(50), world.sprites[idx2].getBox(51)) > 0) {
                    world.sprites[idx1].invincibleTime = 3;
                }
            }
            return;
        }

        // Pushes apply between sprites of different teams that both have nonzero moveFlags, except
        // idx1 on team 0 against idx2 on team 1. They also always apply between the player and the
        // listed objectIds.
        if (MathUtils.intersect(world.sprites[idx1].getBox(50), world.sprites[idx2].getBox(50)) > 0) {
            // separate overlapping sprites, or let the player touch certain objects
            if (((world.sprites[idx1].team != 0 || world.sprites[idx2].team != 1) &&
                    world.sprites[idx1].team != world.sprites[idx2].team &&
                    world.sprites[idx1].moveFlags != 0 && world.sprites[idx2].moveFlags != 0) ||
                    (idx1 == world.playerIndex && (world.sprites[idx2].objectId >= 51 && world.sprites[idx2].objectId <= 63 ||
                            world.sprites[idx2].objectId == 87 || world.sprites[idx2].objectId == 88 || world.sprites[idx2].objectId == 102 || world.sprites[idx2].objectId == 103 ||
                            world.sprites[idx2].objectId == 107 || world.sprites[idx2].objectId == 116 || world.sprites[idx2].objectId == 117 || world.sprites[idx2].objectId == 118 ||
                            world.sprites[idx2].objectId == 118))) {
                // Each case moves only the sprite that ran into the other. For same-direction
                // moves, the one ahead keeps its place.
                b2x = world.sprites[idx1].x - world.sprites[idx1].prevX;
                factX = world.sprites[idx2].x - world.sprites[idx2].prevX;
                if (b2x > 0) {
                    if (factX > 0) {
                        if (world.sprites[idx1].prevX > world.sprites[idx2].prevX) {
                            // Moving right needs both low bits (0x3) of the checked sprite's
                            // moveFlags. Moving left checks bit 0x1 only.
                            if ((world.sprites[idx1].moveFlags & 0x3) == 0x3) {
                                // derp is the x distance at which the boxes just touch: idx2's
                                // right edge minus its x, plus idx1's x minus its left edge.
                                // Setting idx2.x = idx1.x - derp puts idx2's right edge on idx1's
                                // left edge.
                                derp = world.sprites[idx2].bounds[0] + world.sprites[idx2].bounds[2] - world.sprites[idx2].x;
                                derp += world.sprites[idx1].x - world.sprites[idx1].bounds[0];
                                world.sprites[idx2].x = world.sprites[idx1].x - derp;
                            }
                        } else if (world.sprites[idx1].prevX < world.sprites[idx2].prevX) {
                            if ((world.sprites[idx2].moveFlags & 0x3) == 0x3) {
                                derp = world.sprites[idx1].bounds[0] + world.sprites[idx1].bounds[2] - world.sprites[idx1].x;
                                derp += world.sprites[idx2].x - world.sprites[idx2].bounds[0];
                                world.sprites[idx1].x = world.sprites[idx2].x - derp;
                            }
                        }
                    } else if (factX < 0) {
                        derp = world.sprites[idx1].bounds[0] + world.sprites[idx1].bounds[2] - world.sprites[idx1].x;
                        derp += world.sprites[idx2].x - world.sprites[idx2].bounds[0];
                        // Head-on meeting: the gap divided by the closing speed is the part of
                        // this frame before the two touch, so both stop where they first meet.
                        // E.g. prevX 0 and 30, derp 20, moves +10 and -10: idx1.x = 0 + 10*10/20 =
                        // 5, idx2.x = 25. The divisor is never 0 here because b2x > 0 and factX <
                        // 0. Integer division truncates toward zero.
                        world.sprites[idx1].x = world.sprites[idx1].prevX + (b2x * (world.sprites[idx2].prevX - world.sprites[idx1].prevX - derp)) / (b2x - factX);
                        world.sprites[idx2].x = world.sprites[idx1].x + derp;
                    } else if ((world.sprites[idx2].moveFlags & 0x3) == 0x3) {
                        derp = world.sprites[idx1].bounds[0] + world.sprites[idx1].bounds[2] - world.sprites[idx1].x;
                        derp += world.sprites[idx2].x - world.sprites[idx2].bounds[0];
                        // Clamp only if idx1 started at or before the contact point. If it already
                        // overlapped at prevX, no push is made, so it is not snapped across.
                        if (!(world.sprites[idx1].prevX + derp > world.sprites[idx2].prevX)) {
                            world.sprites[idx1].x = world.sprites[idx2].x - derp;
                        }
                    }
                } else if (b2x < 0) {
                    if (factX > 0) {
                        derp = world.sprites[idx2].bounds[0] + world.sprites[idx2].bounds[2] - world.sprites[idx2].x;
                        derp += world.sprites[idx1].x - world.sprites[idx1].bounds[0];
                        // Mirror of the head-on case, with idx1 moving left and idx2 moving right.
                        // factX - b2x is positive, so the division is defined.
                        world.sprites[idx1].x = world.sprites[idx1].prevX + (b2x * (world.sprites[idx1].prevX - world.sprites[idx2].prevX - derp)) / (factX - b2x);
                        world.sprites[idx2].x = world.sprites[idx1].x - derp;
                    } else if (factX < 0) {
                        if (world.sprites[idx1].prevX > world.sprites[idx2].prevX) {
                            if ((world.sprites[idx2].moveFlags & 1) == 1) {
                                derp = world.sprites[idx2].bounds[0] + world.sprites[idx2].bounds[2] - world.sprites[idx2].x;
                                derp += world.sprites[idx1].x - world.sprites[idx1].bounds[0];
                                world.sprites[idx1].x = world.sprites[idx2].x + derp;
                            }
                        } else if (world.sprites[idx1].prevX < world.sprites[idx2].prevX) {
                            if ((world.sprites[idx1].moveFlags & 1) == 1) {
                                derp = world.sprites[idx1].bounds[0] + world.sprites[idx1].bounds[2] - world.sprites[idx1].x;
                                derp += world.sprites[idx2].x - world.sprites[idx2].bounds[0];
                                world.sprites[idx2].x = world.sprites[idx1].x + derp;
                            }
                        }
                    } else if ((world.sprites[idx2].moveFlags & 1) == 1) {
                        derp = world.sprites[idx2].bounds[0] + world.sprites[idx2].bounds[2] - world.sprites[idx2].x;
                        derp += world.sprites[idx1].x - world.sprites[idx1].bounds[0];
                        if (!(world.sprites[idx1].prevX - derp < world.sprites[idx2].prevX)) {
                            world.sprites[idx1].x = world.sprites[idx2].x + derp;
                        }
                    }
                } else if (factX > 0) {
                    if ((world.sprites[idx1].moveFlags & 0x3) == 0x3) {
                        derp = world.sprites[idx2].bounds[0] + world.sprites[idx2].bounds[2] - world.sprites[idx2].x;
                        derp += world.sprites[idx1].x - world.sprites[idx1].bounds[0];
                        if (!(world.sprites[idx2].prevX + derp > world.sprites[idx1].prevX)) {
                            world.sprites[idx2].x = world.sprites[idx1].x - derp;
                        }
                    }
                } else if (factX < 0) {
                    if ((world.sprites[idx1].moveFlags & 0x1) == 0x1) {
                        derp = world.sprites[idx1].bounds[0] + world.sprites[idx1].bounds[2] - world.sprites[idx1].x;
                        derp += world.sprites[idx2].x - world.sprites[idx2].bounds[0];
                        if (!(world.sprites[idx2].prevX - derp < world.sprites[idx1].prevX)) {
                            world.sprites[idx2].x = world.sprites[idx1].x + derp;
                        }
                    }
                }

                b2y = world.sprites[idx1].y - world.sprites[idx1].prevY;
                factY = world.sprites[idx2].y - world.sprites[idx2].prevY;
                if (b2y > 0) {
                    if (factY > 0) {
                        if (world.sprites[idx1].prevY > world.sprites[idx2].prevY) {
                            if ((world.sprites[idx1].moveFlags & 0x0) == 0x0) {
                                // Vertical derp is idx1's extent above its y plus idx2's extent
                                // below its y. Setting idx2.y = idx1.y - derp puts idx2's bottom
                                // on idx1's top.
                                derp = world.sprites[idx1].y - world.sprites[idx1].bounds[1];
                                derp += world.sprites[idx2].bounds[3] - (world.sprites[idx2].y - world.sprites[idx2].bounds[1]);
                                world.sprites[idx2].y = world.sprites[idx1].y - derp;
                            }
                        } else if (world.sprites[idx1].prevY < world.sprites[idx2].prevY) {
                            if ((world.sprites[idx2].moveFlags & 0x0) == 0x0) {
                                derp = world.sprites[idx2].y - world.sprites[idx2].bounds[1];
                                derp += world.sprites[idx1].bounds[3] - (world.sprites[idx1].y - world.sprites[idx1].bounds[1]);
                                world.sprites[idx1].y = world.sprites[idx2].y - derp;
                            }
                        }
                    } else if (factY < 0) {
                        derp = world.sprites[idx2].y - world.sprites[idx2].bounds[1];
                        derp += world.sprites[idx1].bounds[3] - (world.sprites[idx1].y - world.sprites[idx1].bounds[1]);
                        world.sprites[idx1].y = world.sprites[idx1].prevY + (b2y * (world.sprites[idx2].prevY - world.sprites[idx1].prevY - derp)) / (b2y - factY);
                        world.sprites[idx2].y = world.sprites[idx1].y + derp;
                    } else if ((world.sprites[idx2].moveFlags & 0x0) == 0x0) {
                        derp = world.sprites[idx2].y - world.sprites[idx2].bounds[1];
                        derp += world.sprites[idx1].bounds[3] - (world.sprites[idx1].y - world.sprites[idx1].bounds[1]);
                        if (!(world.sprites[idx1].prevY + derp > world.sprites[idx2].prevY)) {
                            world.sprites[idx1].y = world.sprites[idx2].y - derp;
                        }
                    }
                } else if (b2y < 0) {
                    if (factY > 0) {
                        derp = world.sprites[idx1].y - world.sprites[idx1].bounds[1];
                        derp += world.sprites[idx2].bounds[3] - (world.sprites[idx2].y - world.sprites[idx2].bounds[1]);
                        world.sprites[idx1].y = world.sprites[idx1].prevY + (b2y * (world.sprites[idx1].prevY - world.sprites[idx2].prevY - derp)) / (factY - b2y);
                        world.sprites[idx2].y = world.sprites[idx1].y - derp;
                    } else if (factY < 0) {
                        if (world.sprites[idx1].prevY > world.sprites[idx2].prevY) {
                            if ((world.sprites[idx2].moveFlags & 0x2) == 0x2) {
                                derp = world.sprites[idx1].y - world.sprites[idx1].bounds[1];
                                derp += world.sprites[idx2].bounds[3] - (world.sprites[idx2].y - world.sprites[idx2].bounds[1]);
                                world.sprites[idx1].y = world.sprites[idx2].y + derp;
                            }
                        } else if (world.sprites[idx1].prevY < world.sprites[idx2].prevY) {
                            if ((world.sprites[idx1].moveFlags & 0x2) == 0x2) {
                                derp = world.sprites[idx2].y - world.sprites[idx2].bounds[1];
                                derp += world.sprites[idx1].bounds[3] - (world.sprites[idx1].y - world.sprites[idx1].bounds[1]);
                                world.sprites[idx2].y = world.sprites[idx1].y + derp;
                            }
                        }
                    } else if ((world.sprites[idx2].moveFlags & 0x2) == 0x2) {
                        derp = world.sprites[idx1].y - world.sprites[idx1].bounds[1];
                        derp += world.sprites[idx2].bounds[3] - (world.sprites[idx2].y - world.sprites[idx2].bounds[1]);
                        if (!(world.sprites[idx1].prevY - derp < world.sprites[idx2].prevY)) {
                            world.sprites[idx1].y = world.sprites[idx2].y + derp;
                        }
                    }
                } else if (factY > 0) {
                    if ((world.sprites[idx1].moveFlags & 0x0) == 0x0) {
                        derp = world.sprites[idx1].y - world.sprites[idx1].bounds[1];
                        derp += world.sprites[idx2].bounds[3] - (world.sprites[idx2].y - world.sprites[idx2].bounds[1]);
                        if (!(world.sprites[idx2].prevY + derp > world.sprites[idx1].prevY)) {
                            world.sprites[idx2].y = world.sprites[idx1].y - derp;
                        }
                    }
                } else if (factY < 0) {
                    if ((world.sprites[idx1].moveFlags & 0x2) == 0x2) {
                        derp = world.sprites[idx2].y - world.sprites[idx2].bounds[1];
                        derp += world.sprites[idx1].bounds[3] - (world.sprites[idx1].y - world.sprites[idx1].bounds[1]);
                        if (!(world.sprites[idx2].prevY - derp < world.sprites[idx1].prevY)) {
                            world.sprites[idx2].y = world.sprites[idx1].y + derp;
                        }
                    }
                }
            }
            // pickup items
            if (idx1 == world.playerIndex) {
                // "break pickup" leaves this whole block and skips the shared health gain and
                // clamp below. A plain "break" only leaves the switch and runs into them.
                pickup:
                if (world.sprites[idx2].objectId >= 41 && world.sprites[idx2].objectId <= 47) {
                    // set upgrade
                    if (world.sprites[idx2].objectId <= 43) {
                        activeSprite.setAnimation(world.sprites[idx2].objectId);
                        activeSprite.state = 1;
                        activeSprite.setAnimation(1);
                    }
                    // delete upgrade
                    world.sprites[idx2].state = 0;

                    // show the upgrade name in the first free popup slot
                    if (world.sprites[idx2].objectId <= 45) {
                        // objectId 41..45 maps to name index 0..4. If all 10 popup slots are busy,
                        // no name is shown, but the pickup still applies.
                        String name = GameStrings.upgradeNames[GameCanvas.language][world.sprites[idx2].objectId - 41];
                        byte style = PopupStyle.defaultStyle;
                        for (int slot = 0; slot < 10; slot++) {
                            if (world.popups[slot].state == 0) {
                                world.popups[slot].show(idx2, name, style);
                                break;
                            }
                        }
                    }
                    // 41–45 skip the shared gain. 46 gets it once, and 47 gets it twice: at level
                    // 10 each gain is 3 + 10/5 = 5, so 10 in all before the clamp.
                    switch (world.sprites[idx2].objectId) {
                        case 41:
                            // The boost is half the player's stat, truncated (attack 7 gives 3).
                            // actionTimer restarts at 3000 for any of 41–43.
                            chainA = (byte) (world.sprites[world.playerIndex].attack / 2);
                            actionTimer = (short) 3000;
                            break pickup;
                        case 42:
                            chainB = (byte) (world.sprites[world.playerIndex].defense / 2);
                            actionTimer = (short) 3000;
                            break pickup;
                        case 43:
                            bonus2 = (byte) (world.sprites[world.playerIndex].dash / 2);
                            actionTimer = (short) 3000;
                            break pickup;
                        case 44:
                            delay = maxHealth;
                            break pickup;
                        case 45:
                            world.sprites[world.playerIndex].health = world.sprites[world.playerIndex].maxHealth;
                            break pickup;
                        case 46:
                            break;
                        case 47:
                            world.sprites[world.playerIndex].health += 3 + level / 5;
                            break;
                        default:
                            break pickup;
                    }

                    // use default health increase
                    world.sprites[world.playerIndex].health += 3 + level / 5;
                    if (world.sprites[world.playerIndex].health > world.sprites[world.playerIndex].maxHealth) {
                        world.sprites[world.playerIndex].health = world.sprites[world.playerIndex].maxHealth;
                    }
                }
            }

            // trigger the touched sprite's skill
            if (world.sprites[idx2].skill.id != -1) {
                if (world.sprites[idx2].skill.phase == 1 ||
                        (world.sprites[idx2].skill.phase == 2 && (world.sprites[idx2].skill.flags & 0x4) == 0x4)) {
                    // Flags 7 include bit 0x4, so this sets phase 2 without using the skill. The
                    // check below then turns that same 2 into 4 within this call.
                    if (world.sprites[idx2].skill.flags == 7) {
                        world.sprites[idx2].skill.phase = 2;
                    } else
                        tryUseSkill(idx1, idx2);
                }
            }

            // While the boxes overlap, phase 2 or 5 becomes 4. The non-overlap branch turns 2 into
            // 5 instead.
            if (world.sprites[idx2].skill.phase == 2 || world.sprites[idx2].skill.phase == 5) {
                world.sprites[idx2].skill.phase = 4;
            }
        } else {
            // for spike traps
            if (world.sprites[idx1].category == 0 && world.sprites[idx2].category == 3) {
                // check if trap and sprite collides
                herp = 0;
                // Each direction looks for idx2 on one side, up to 8 units past idx2's box, with
                // overlap on the other axis: 0 looks at smaller y, 1 at larger x, 2 at larger y, 3
                // at smaller x. Any other value leaves herp at 0.
                switch (world.sprites[idx1].direction) {
                    case 0:
                        if (world.sprites[idx1].bounds[0] + world.sprites[idx1].bounds[2] > world.sprites[idx2].bounds[0] && world.sprites[idx1].bounds[0] < world.sprites[idx2].bounds[0] + world.sprites[idx2].bounds[2] &&
                                world.sprites[idx1].y > world.sprites[idx2].y && world.sprites[idx1].bounds[1] < world.sprites[idx2].bounds[1] + world.sprites[idx2].bounds[3] + 8)
                        {
                            herp = 1;
                        }
                        break;
                    case 1:
                        if (world.sprites[idx1].bounds[1] + world.sprites[idx1].bounds[3] > world.sprites[idx2].bounds[1] && world.sprites[idx1].bounds[1] < world.sprites[idx2].bounds[1] + world.sprites[idx2].bounds[3] &&
                                world.sprites[idx1].x < world.sprites[idx2].x && world.sprites[idx1].bounds[0] + world.sprites[idx1].bounds[2] > world.sprites[idx2].bounds[0] - 8)
                        {
                            herp = 1;
                        }
                        break;
                    case 2:
                        if (world.sprites[idx1].bounds[0] + world.sprites[idx1].bounds[2] > world.sprites[idx2].bounds[0] && world.sprites[idx1].bounds[0] < world.sprites[idx2].bounds[0] + world.sprites[idx2].bounds[2] &&
                                world.sprites[idx1].y < world.sprites[idx2].y && world.sprites[idx1].bounds[1] + world.sprites[idx1].bounds[3] > world.sprites[idx2].bounds[1] - 8)
                        {
                            herp = 1;
                        }
                        break;
                    case 3:
                        if (world.sprites[idx1].bounds[1] + world.sprites[idx1].bounds[3] > world.sprites[idx2].bounds[1] && world.sprites[idx1].bounds[1] < world.sprites[idx2].bounds[1] + world.sprites[idx2].bounds[3] &&
                                world.sprites[idx1].x > world.sprites[idx2].x && world.sprites[idx1].bounds[0] < world.sprites[idx2].bounds[0] + world.sprites[idx2].bounds[2] + 8)
                        {
                            herp = 1;
                        }
                        break;
                }

                if (herp != 0) {
                    if (world.sprites[idx2].skill.id != -1) {
                        if (world.sprites[idx2].skill.phase == 1) {
                            tryUseSkill(idx1, idx2);
                            if (resolved) {
                                setUnitState(idx1, (byte) 2);
                                // (d + 2) & 3 gives the opposite of four directions, e.g. 1 -> 3
                                // and 3 -> 1 (5 & 3), so idx2 turns toward idx1.
                                world.sprites[idx2].direction = (byte) ((world.sprites[idx1].direction + 2) & 0x3);
                                if (world.sprites[idx2].state == 2 || world.sprites[idx2].state == 3) {
                                    setUnitState(idx2, (byte) 2);
                                }
                            }
                        }
                    }
                }
            }

            if (world.sprites[idx2].skill.phase == 2) {
                world.sprites[idx2].skill.phase = 5;
            }
        }

        // Runs after any pushes above, on both branches. Both sprites may attack each other in the
        // same call. Category 3 sprites are never evaluated here.
        if (world.sprites[idx1].team != world.sprites[idx2].team && world.sprites[idx2].category != 3) {
            if (world.sprites[idx1].state == 4 ||
                    world.sprites[idx1].state == 7 ||
                    world.sprites[idx1].state == 8 ||
                    world.sprites[idx1].state == 9) {

                evaluateAttack(idx1, idx2);
            }
            if (world.sprites[idx2].state == 4 ||
                    world.sprites[idx2].state == 7 ||
                    world.sprites[idx2].state == 8 ||
                    world.sprites[idx2].state == 9) {

                evaluateAttack(idx2, idx1);
            }
        }
    }

}
