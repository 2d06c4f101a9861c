public final class BattleScreen {
    private GameCanvas player;
    private World world;
    private InputState effectPool;

    private static short effectId = -1;
    private static short attackCooldown = -1;
    private static short attackDamageSum = -1;
    private static short counterDamageSum = -1;

    public static byte mode = 0;
    public static byte cellWidth = 1;
    public static int bonus2 = 0;
    private static byte chainA = 0; // 主角攻击加成
    private static byte chainB = 0; // 主角防御加成
    public static byte pendingAction = 0; // 主角暴击率（百分比）
    private static byte chainD = 0;

    public static boolean paused = false;
    public static short delay = 0; // 命中或受击时累积的计量值
    public static short maxHealth = 100;
    public static byte pauseCounter = 0;

    public static byte[] keyStates = new byte[8];

    public static boolean countingDown = false;

    public static byte attackStyle = 1;
    public static byte[] buffer2;
    public static byte level = 1;
    public static short comboBonus = 0;

    public static short deltaZ = 0;
    public static short deaths = 0;

    public static int bonus = 0;
    public static byte difficultyLevel = 3;

    public static byte playerLevel;

    public static int borderImage = -1;

    public static int activeItem = -1;

    private int returnState;
    private static short lastSelected;
    public static short hpScale;
    public static int initialOffset;

    private int pendingIndex;
    private int lastAction;
    private int panelWidth;

    public static short currentSprite;
    public static boolean sideFlag;
    public static byte turnPhase;

    // ---- 战斗系统状态 ----
    private short computedDamage; // 伤害值

    private int[] moveBox; // 移动时使用的碰撞框
    private int stepX;
    private int stepY;

    /**
     * The hit tests use box 52 or 51 on the attacker against box 50 on the target. A box 52 hit
     * always resolves as precise. A box 51 hit is precise only for the hero, and only while
     * difficultyLevel equals playerLevel.
     */
    private void evaluateAttack(int attacker, int target) {
        // 目标处于这些状态或特殊动作的判定帧内时不受普通攻击
        boolean immuneToControl = world.keyStates[target].state == 6 ||
                world.keyStates[target].state == 10 ||
                world.keyStates[target].state == 12 ||
                world.keyStates[target].state == 11 ||

                (world.keyStates[target].state == 7 &&
                        world.keyStates[target].frame >= world.keyStates[target].skill1HitStart &&
                        world.keyStates[target].frame <= world.keyStates[target].skill1HitEnd &&
                        !(attacker == world.heroIndex && world.keyStates[attacker].state == 9)) ||

                (world.keyStates[target].state == 8 &&
                        world.keyStates[target].frame >= world.keyStates[target].skill2HitStart &&
                        world.keyStates[target].frame <= world.keyStates[target].skill2HitEnd &&
                        !(attacker == world.heroIndex && world.keyStates[attacker].state == 9)) ||

                (world.keyStates[target].state == 9 &&
                        world.keyStates[target].frame >= world.keyStates[target].skill3HitStart &&
                        world.keyStates[target].frame <= world.keyStates[target].skill3HitEnd &&
                        !(attacker == world.heroIndex && world.keyStates[attacker].state == 9));

        // Immune targets take no damage at all. The hero can still pick up the short hurt timer
        // below.
        if (immuneToControl) {
            // 主角在特殊动作中被击中时只获得短暂的受击计时
            if (target == world.heroIndex &&
                    world.keyStates[target].hurtTimer < 1 &&
                    (world.keyStates[target].state == 7 ||
                            world.keyStates[target].state == 8 ||
                            world.keyStates[target].state == 9)) {

                // The hurt timer of 3 is set only when the timer has already run out, so repeated
                // hits during one special action do not keep extending it.
                if (Hud.overlap(world.keyStates[attacker].getBox(52), world.keyStates[target].getBox(50)) > 0) {
                    world.keyStates[target].hurtTimer = 3;
                } else if (Hud.overlap(world.keyStates[attacker].getBox(51), world.keyStates[target].getBox(50)) > 0) {
                    world.keyStates[target].hurtTimer = 3;
                }
            }
            return;
        }

        // 目标受击计时中，只有主角的攻击有效
        if (world.keyStates[target].hurtTimer > 0 && attacker != world.heroIndex) {
            // This runs after the immunity test, so the hero's hits keep landing on a target that
            // is still in its hurt timer, while other attackers are blocked.
            return;
        }

        if (world.keyStates[target].maxHp < 0 || world.keyStates[target].hp < 0) {
            return;
        }

        // 只锁定单一目标的攻击者
        if (world.keyStates[attacker].kind == 1 && world.keyStates[attacker].targetIndex != target) {
            // An attacker of kind 1 only hurts its current targetIndex. The first unit it hits
            // becomes that target further down.
            return;
        }

        // Box 52 is tested first, so an overlap on both boxes counts as the precise hit.
        if (Hud.overlap(world.keyStates[attacker].getBox(52), world.keyStates[target].getBox(50)) > 0) {
            resolveAttack(attacker, target, true);
            world.keyStates[attacker].targetIndex = target; // 记录攻击目标
            if (world.keyStates[target].targetIndex == -1) {
                world.keyStates[target].targetIndex = attacker;
            }
        }
        else if (Hud.overlap(world.keyStates[attacker].getBox(51), world.keyStates[target].getBox(50)) > 0) {
            boolean isPrecise = attacker == world.heroIndex && difficultyLevel == playerLevel;
            resolveAttack(attacker, target, isPrecise);
            world.keyStates[attacker].targetIndex = target; // 记录攻击目标
            if (world.keyStates[target].targetIndex == -1) {
                world.keyStates[target].targetIndex = attacker;
            }
        }
    }

    // 计算并结算一次攻击的伤害
    private void resolveAttack(int attacker, int target, boolean isPrecise) {
        int baseAttack;
        boolean criticalFlag = false;

        // ---- 计算基础攻击力 ----
        if (world.keyStates[attacker].state == 7) {
            // A stored power from 7000 to 8400 is never used as damage itself. The matching Alt
            // value replaces it.
            if (world.keyStates[attacker].skill1Power >= 7000 && world.keyStates[attacker].skill1Power <= 8400) {
                baseAttack = (int) world.keyStates[attacker].skill1AltPower;
            } else {
                baseAttack = (int) world.keyStates[attacker].skill1Power;
            }
        } else if (world.keyStates[attacker].state == 8) {
            if (world.keyStates[attacker].skill2Power >= 7000 && world.keyStates[attacker].skill2Power <= 8400) {
                baseAttack = (int) world.keyStates[attacker].skill2AltPower;
            } else {
                baseAttack = (int) world.keyStates[attacker].skill2Power;
            }
        } else if (world.keyStates[attacker].state == 9) {
            if (world.keyStates[attacker].skill3Power >= 7000 && world.keyStates[attacker].skill3Power <= 8400) {
                baseAttack = (int) world.keyStates[attacker].skill3AltPower;
            } else {
                baseAttack = (int) world.keyStates[attacker].skill3Power;
            }
        } else { // 普通攻击
            baseAttack = world.keyStates[attacker].attack +
                    (attacker == world.heroIndex ? chainA : 0);

            // Worked example: attack 40 plus chainA 2 at playerLevel 3 gives 42 * 110 / 100 = 46
            // after integer division. A critical hit is only ever rolled for the hero's normal
            // attack.
            if (attacker == world.heroIndex) {
                // 0.95+0.05 * 玩家等级
                baseAttack = baseAttack * (95 + playerLevel * 5) / 100;

                if (Hud.random(100) < pendingAction) {
                    criticalFlag = true;
                }
            }
        }

        // ---- 伤害计算 ----
        if (world.keyStates[attacker].state == 7 ||
                world.keyStates[attacker].state == 8 ||
                world.keyStates[attacker].state == 9 ||
                (world.keyStates[attacker].typeId >= 70 && world.keyStates[attacker].typeId <= 84)) {

            // 伤害计算公式：攻击力*3 - 防御力/7
            computedDamage = (short) (baseAttack * 3 -
                    world.keyStates[target].defense / 7);
        } else { // 普通攻击
            // With a base of 46 and defense 30, a skill (or typeId 70–84) deals 138 - 30/7 = 134,
            // and a normal attack deals 138 - 30 = 108. The cast to short wraps large values
            // instead of clamping them.
            computedDamage = (short) (baseAttack * 3 -
                    (world.keyStates[target].defense +
                            (target == world.heroIndex ? chainB : 0)));
        }

        // ---- 暴击伤害 ----
        if (criticalFlag) {
            // The multiplier is 130 plus the random roll, divided by 100. With a roll of 20, 108
            // becomes 108 * 150 / 100 = 162.
            computedDamage = (short) (computedDamage * (130 + Hud.random(70)) / 100);
        }

        // 属性相克：1克2、2克5、5克3、3克4、4克1
        byte attackerElement = world.keyStates[attacker].element;
        byte targetElement = world.keyStates[target].element;
        boolean targetIsHero = target == world.heroIndex;
        int damage = computedDamage;
        boolean advantage = false;
        // Element 0, or two equal elements, leave the damage unchanged. Each disadvantage pair is
        // the reverse of an advantage pair and halves the damage, rounding down.
        if (attackerElement != targetElement && attackerElement != 0 && targetElement != 0) {
            switch (attackerElement) {
                case 1:
                    if (targetElement == 2) {
                        advantage = true;
                        damage = damage * 3 / 2;
                        break;
                    }
                    if (targetElement == 4) {
                        damage /= 2;
                    }
                    break;
                case 2:
                    if (targetElement == 5) {
                        advantage = true;
                        damage = damage * 3 / 2;
                        break;
                    }
                    if (targetElement == 1) {
                        damage /= 2;
                    }
                    break;
                case 3:
                    if (targetElement == 4) {
                        advantage = true;
                        damage = damage * 3 / 2;
                        break;
                    }
                    if (targetElement == 5) {
                        damage /= 2;
                    }
                    break;
                case 4:
                    if (targetElement == 1) {
                        advantage = true;
                        damage = damage * 3 / 2;
                        break;
                    }
                    if (targetElement == 3) {
                        damage /= 2;
                    }
                    break;
                case 5:
                    if (targetElement == 3) {
                        advantage = true;
                        damage = damage * 3 / 2;
                        break;
                    }
                    if (targetElement == 2) {
                        damage /= 2;
                    }
                    break;
                default:
                    break;
            }
        }
        // 主角被克制时减轻部分加成
        if (advantage && targetIsHero) {
            // After advantage, the hero keeps 4/5 of the damage: 100 becomes 150, then 150 - 30 =
            // 120.
            damage -= damage / 5;
        }
        computedDamage = (short) damage;

        // 等级2的单位不会被普通攻击一击打倒
        if (world.keyStates[target].grade == 2 &&
                world.keyStates[target].typeId <= 35 &&
                world.keyStates[target].typeId >= 6 &&
                computedDamage >= world.keyStates[target].hp &&
                world.keyStates[attacker].state != 9 &&
                !(world.keyStates[attacker].typeId >= 76 &&
                        world.keyStates[attacker].typeId <= 80)) {
            // This clamp runs before the negative check. So if the target's hp is already 0, hp -
            // 1 becomes -1 and is then raised to 0.
            computedDamage = (short) (world.keyStates[target].hp - 1);
        }

        // 负数检查
        if (computedDamage < 0) computedDamage = 0;
        // The hero always loses at least 1 hp per landed hit. Other units can take 0.
        if (computedDamage == 0 && target == world.heroIndex) {
            computedDamage = 1;
        }

        // ---- 伤害数字显示 ----
        if (world.keyStates[target].hp > 0) {
            // 在空闲的特效槽中播放受击特效
            for (int slot = 0; slot < 10; slot++) {
                // The first free slot out of 10 is used. If all 10 are busy, no hit effect plays
                // but damage still applies, so world.effects needs at least 10 entries.
                if (world.effects[slot].type == 0) {
                    world.effects[slot].start((short) 160, 1, world.keyStates[target].x, world.keyStates[target].y);
                    break;
                }
            }

            // The recorded damage is capped at the remaining hp, so overkill is not counted. For
            // example, 162 damage against 50 hp records 50.
            if (target != world.heroIndex) {
                // 敌方伤害计数
                short actualDamage = computedDamage < world.keyStates[target].hp ?
                        computedDamage : (short) world.keyStates[target].hp;

                // The running sum covers only the last enemy hit. Hitting a different enemy
                // restarts the sum at this hit's damage.
                if (effectId == target) {
                    attackDamageSum += actualDamage;
                } else {
                    effectId = (short) target;
                    attackDamageSum = actualDamage;
                }
                attackCooldown = 30;

                if (attacker == world.heroIndex &&
                        world.keyStates[attacker].state == 4) {

                    // The meter gains 3 only for hero hits made in state 4, capped at maxHealth.
                    // Taking a hit adds 9, capped at 100.
                    delay += 3;
                    if (delay > maxHealth) delay = maxHealth;
                }
            } else {
                // 玩家伤害计数
                short actualDamage = computedDamage < world.keyStates[target].hp ?
                        computedDamage : (short) world.keyStates[target].hp;

                counterDamageSum += actualDamage;

                delay += 9;
                if (delay > 100) delay = 100;
            }

            if (criticalFlag) {
                addEffect(target, computedDamage, 1);
            } else {
                addEffect(target, computedDamage, 0);
            }
        }

        // ---- 应用伤害 ----
        int hpChange = -computedDamage;
        // A unit with typeId above 35 is never knocked down by a precise hit. It still reaches the
        // knockdown branch when its hp falls to 0.
        boolean knockDown = isPrecise;
        if (world.keyStates[target].typeId > 35) {
            knockDown = false;
        }
        if (world.keyStates[target].hp > 0) {
            if (target == world.heroIndex) {
                // Hp is kept within 0..maxHp. The hero's value is also copied to
                // PlayerStats.values[0].
                world.keyStates[target].hp = Math.max(0, Math.min(world.keyStates[target].maxHp, world.keyStates[target].hp + hpChange));
                PlayerStats.values[0] = world.keyStates[target].hp;
            } else {
                world.keyStates[target].hp = Math.max(0, Math.min(world.keyStates[target].maxHp, world.keyStates[target].hp + hpChange));
            }
            if (hpChange <= 0) {
                if (!knockDown && world.keyStates[target].hp >= 1) {
                    // 受击硬直并后退
                    world.keyStates[target].hurtTimer = world.keyStates[target].hurtDuration;
                    if (!world.keyStates[target].alerted) {
                        world.keyStates[target].alerted = true;
                    }
                    setUnitState(target, (byte) 5);
                    if (world.keyStates[target].typeId <= 35 && target != world.heroIndex) {
                        // (facing << 1) - 1 turns facing 0 into -1 and facing 1 into +1, so the
                        // unit is moved 3 pixels that way. The move goes through collision and
                        // does not change direction.
                        stepTowardPosition(target, world.keyStates[target].x + ((world.keyStates[target].facing() << 1) - 1) * 3, world.keyStates[target].y, 3, false);
                    }
                } else {
                    // 击倒
                    world.keyStates[target].hurtTimer = world.keyStates[target].hurtDuration;
                    setUnitState(target, (byte) 11);
                    if (world.keyStates[target].typeId <= 35) {
                        if (target != world.heroIndex) {
                            // 与主角处于相近高度时，按相对位置决定纵向偏移
                            if (world.keyStates[target].y > world.keyStates[world.heroIndex].y - 20 && world.keyStates[target].y < world.keyStates[world.heroIndex].y + 20) {
                                // The drift is set only when the target is within 20 pixels of the
                                // hero vertically. A gap of more than 8 pixels gives ±2, and
                                // anything closer gives 0.
                                if (world.keyStates[target].y < world.keyStates[world.heroIndex].y - 8) {
                                    world.keyStates[target].verticalDrift = -2;
                                } else if (world.keyStates[target].y > world.keyStates[world.heroIndex].y + 8) {
                                    world.keyStates[target].verticalDrift = 2;
                                } else {
                                    world.keyStates[target].verticalDrift = 0;
                                }
                            } else {
                                world.keyStates[target].verticalDrift = 0;
                            }
                        }
                        if (world.keyStates[target].hp < 1) {
                            if (world.keyStates[target].typeId >= 6) {
                                // typeId 6 and above counts toward deltaZ and the score. typeId 26
                                // and above, or grade above 1, also counts toward deaths.
                                deltaZ++;
                                if (world.keyStates[target].typeId >= 26 || world.keyStates[target].grade > 1) {
                                    deaths++;
                                }
                                bonus += world.keyStates[target].scoreValue;
                            }
                            if (world.keyStates[target].grade == 3) {
                                // This is the static byte array, not world.keyStates. Every
                                // counter goes up by one and wraps as a byte. pauseCounter must
                                // stay within 0..7 for the lookup below.
                                for (int n = 0; n < keyStates.length; n++) {
                                    keyStates[n]++;
                                }
                                for (int n = 0; n < world.keyStates.length; n++) {
                                    boolean changed = false;
                                    if (world.keyStates[n] != null) {
                                        // Live units of typeId 61–63 go to state 6 once this
                                        // counter mod 10 reaches their grade. Each changed unit's
                                        // mode 1 event is then checked with requiredLevel 2.
                                        if (world.keyStates[n].state != 0 && world.keyStates[n].typeId >= 62 && world.keyStates[n].typeId <= 63
                                                && keyStates[pauseCounter] % 10 >= world.keyStates[n].grade) {
                                            setUnitState(n, (byte) 6);
                                            changed = true;
                                        }
                                        if (world.keyStates[n].state != 0 && world.keyStates[n].typeId == 61
                                                && keyStates[pauseCounter] % 10 >= world.keyStates[n].grade) {
                                            setUnitState(n, (byte) 6);
                                            changed = true;
                                        }
                                        if (changed) {
                                            if (world.keyStates[n].event.scriptId != -1 && world.keyStates[n].event.mode == 1
                                                    && isSkillUsable(world.keyStates[n].event.condition, 2)) {
                                                int unitIndex = findUnitIndex(world.keyStates[n].event, -1, n);
                                                handleEvent(world.keyStates[n].event, unitIndex, n);
                                            }
                                            updateEvents();
                                        }
                                    }
                                }
                            }
                            refreshBattle(-1);
                        }
                    } else if (world.keyStates[target].hp < 1 && world.keyStates[target].typeId == 54 && world.keyStates[target].grade >= 1
                            && world.keyStates[target].grade <= 6) {
                        // The spawned object id is grade + 40, so grade 3 spawns object 43.
                        spawnObject(target, (short) (world.keyStates[target].grade + 40), world.keyStates[target].x, world.keyStates[target].y, (byte) 0, 0);
                    }
                    // Every death runs updateEvents, whether or not the dead unit's own event
                    // fired.
                    if (world.keyStates[target].hp < 1) {
                        if (world.keyStates[target].event.scriptId != -1 && world.keyStates[target].event.mode == 1 && isSkillUsable(world.keyStates[target].event.condition, 2)) {
                            int unitIndex = findUnitIndex(world.keyStates[target].event, -1, target);
                            handleEvent(world.keyStates[target].event, unitIndex, target);
                        }
                        updateEvents();
                    }
                }
                // 生命百分比低于事件设定的阈值时触发事件
                if (world.keyStates[target].event.condition >= 30 && world.keyStates[target].event.condition <= 90 && world.keyStates[target].event.scriptId != -1
                        && world.keyStates[target].event.mode == 1 && isSkillUsable(world.keyStates[target].event.condition, world.keyStates[target].hp * 100 / world.keyStates[target].maxHp)) {
                    // This runs on every surviving hit. It fires while hp% is at or below the
                    // event's condition (30–90) and above 10. With condition 50, 45/100 hp fires
                    // and 8/100 does not. A unit at 0 hp never fires it.
                    int unitIndex = findUnitIndex(world.keyStates[target].event, -1, target);
                    handleEvent(world.keyStates[target].event, unitIndex, target);
                    refreshBattle(target);
                }
            }
        }

        // ---- 更新目标状态 ----
        if (world.keyStates[target].hp <= 0) {
            // Both links are cleared on a kill, so neither unit keeps pointing at the other.
            world.keyStates[attacker].targetIndex = -1;
            world.keyStates[target].targetIndex = -1;
        }
    }

    /**
     * 尝试触发目标单位的事件
     */
    private void tryUseSkill(int attacker, int target) {
        // requiredLevel 1 picks the events whose low two bits are 1. If the event names an id that
        // is not found, the attacker is used instead.
        boolean canUse = isSkillUsable(world.keyStates[target].event.condition, 1);

        if (!canUse) return;

        int targetIndex = findUnitIndex(world.keyStates[target].event, attacker, target);
        handleEvent(world.keyStates[target].event, targetIndex, target);
    }

    /**
     * 让单位向目标位置移动一步。maxDistance 小于 0 时 targetX、targetY 作为位移量使用。
     * 已到达目标或未能移动时返回 false。
     */
    private boolean stepTowardPosition(int unitIndex, int targetX, int targetY, int maxDistance, boolean instantMove) {
        // 已经到达目标位置
        if (maxDistance >= 0 && world.keyStates[unitIndex].x == targetX && world.keyStates[unitIndex].y == targetY) {
            return false;
        }

        // With instantMove, the unit is forced into state 3 before moving. Each later direction
        // change calls setUnitState again with the unchanged state.
        if (instantMove && world.keyStates[unitIndex].state != 3) {
            setUnitState(unitIndex, (byte) 3);
        }

        moveBox = world.keyStates[unitIndex].getBox(50);

        if (maxDistance >= 0) {
            if (world.keyStates[unitIndex].x == targetX) {
                // X坐标相同，只在Y方向移动
                stepX = 0;
                stepY = maxDistance;
            } else if (world.keyStates[unitIndex].y == targetY) {
                // Y坐标相同，只在X方向移动
                stepX = maxDistance;
                stepY = 0;
            } else {
                // 斜向移动，按距离比例分配步长
                stepY = Math.abs(targetY - world.keyStates[unitIndex].y) * maxDistance /
                        (Math.abs(targetX - world.keyStates[unitIndex].x) + Math.abs(targetY - world.keyStates[unitIndex].y));
                // The step is split in proportion to the remaining distance. With dx 6, dy 2 and
                // maxDistance 4, stepY = 2*4/8 = 1 and stepX = 3. The divisor is non-zero because
                // both distances differ from 0 here.
                stepX = maxDistance - stepY;
            }

            // Y方向移动
            if (stepY != 0) {
                if (world.keyStates[unitIndex].y > targetY) {
                    // clampMove directions are 0 up, 1 right, 2 down and 3 left. Math.max and
                    // Math.min keep the unit from passing the target.
                    world.keyStates[unitIndex].y = Math.max(targetY,
                            world.keyStates[unitIndex].y -
                                    world.clampMove(moveBox, 0, stepY, world.keyStates[unitIndex].moveMask));

                    if (instantMove && world.keyStates[unitIndex].direction != 0) {
                        world.keyStates[unitIndex].direction = 0; // 向上移动
                        setUnitState(unitIndex, world.keyStates[unitIndex].state);
                    }
                } else if (world.keyStates[unitIndex].y < targetY) {

                    world.keyStates[unitIndex].y = Math.min(targetY,
                            world.keyStates[unitIndex].y +
                                    world.clampMove(moveBox, 2, stepY, world.keyStates[unitIndex].moveMask));

                    if (instantMove && world.keyStates[unitIndex].direction != 2) {
                        world.keyStates[unitIndex].direction = 2; // 向下移动
                        setUnitState(unitIndex, world.keyStates[unitIndex].state);
                    }
                }
            }

            // For kind below 3, a y that still equals lastY hands the whole step to x. This is
            // compared with lastY, not with y at the start of this call.
            if (world.keyStates[unitIndex].kind < 3) {
                // Y方向被阻挡时，全部步长改用于X方向
                if (world.keyStates[unitIndex].x != targetX &&
                        world.keyStates[unitIndex].y == world.keyStates[unitIndex].lastY) {
                    stepX = maxDistance;
                    stepY = 0;
                }
            }

            // X方向移动
            if (stepX != 0) {
                if (world.keyStates[unitIndex].x > targetX) {
                    world.keyStates[unitIndex].x = Math.max(targetX,
                            world.keyStates[unitIndex].x -
                                    world.clampMove(moveBox, 3, stepX, world.keyStates[unitIndex].moveMask));

                    if (instantMove && world.keyStates[unitIndex].direction != 3) {
                        world.keyStates[unitIndex].direction = 3; // 向左移动
                        setUnitState(unitIndex, world.keyStates[unitIndex].state);
                    }
                } else if (world.keyStates[unitIndex].x < targetX) {
                    world.keyStates[unitIndex].x = Math.min(targetX,
                            world.keyStates[unitIndex].x +
                                    world.clampMove(moveBox, 1, stepX, world.keyStates[unitIndex].moveMask));

                    if (instantMove && world.keyStates[unitIndex].direction != 1) {
                        world.keyStates[unitIndex].direction = 1; // 向右移动
                        setUnitState(unitIndex, world.keyStates[unitIndex].state);
                    }
                }
            }
        } else {
            // 按位移量移动

            stepX = targetX;
            // In offset mode, there is no limit at the target and no arrival test. The result
            // depends only on whether the unit now differs from lastX/lastY.
            stepY = targetY;

            // X方向移动
            if (stepX > 0) {
                world.keyStates[unitIndex].x += world.clampMove(moveBox, 1, stepX, world.keyStates[unitIndex].moveMask);
            } else if (stepX < 0) {
                world.keyStates[unitIndex].x -= world.clampMove(moveBox, 3, -stepX, world.keyStates[unitIndex].moveMask);
            }

            // Y方向移动
            if (stepY > 0) {
                world.keyStates[unitIndex].y += world.clampMove(moveBox, 2, stepY, world.keyStates[unitIndex].moveMask);
            } else if (stepY < 0) {
                world.keyStates[unitIndex].y -= world.clampMove(moveBox, 0, -stepY, world.keyStates[unitIndex].moveMask);
            }
        }

        // 检查是否到达目标
        if (maxDistance >= 0 && world.keyStates[unitIndex].x == targetX &&
                world.keyStates[unitIndex].y == targetY) {
            return false;
        }

        // 检查是否移动
        if (world.keyStates[unitIndex].x == world.keyStates[unitIndex].lastX &&
                world.keyStates[unitIndex].y == world.keyStates[unitIndex].lastY) {
            // False here means the position equals lastX/lastY, even if the unit moved during this
            // call.
            return false;
        }

        return true;
    }

    // ---- 判断事件条件是否满足 ----
    private static boolean isSkillUsable(int skillId, int requiredLevel) { // 0x1E = 30, 0x5A = 90
        // -1 is met only while turnPhase is 1.
        if (skillId < 0) {
            switch (skillId) {
                case -1:
                    if (turnPhase == 1) {
                        return true;
                    }
                    return false;
                default:
                    break;
            }
        }
        // 30–90 are checked before any bit decoding, so these values are never read as card
        // conditions. Here requiredLevel is an hp percentage, and it must be above 10.
        if (skillId >= 0x1E && skillId <= 0x5A) {
            // 30-90：生命百分比阈值
            if (requiredLevel <= skillId && requiredLevel > 10) {
                return true;
            }
            return false;
        }
        // 7 is checked on its own. By the bit rules it would otherwise mean low bits 3 with the
        // side bit set.
        if (skillId == 7) {
            if (requiredLevel == 7) {
                return true;
            }
            return false;
        }
        // Otherwise the low two bits must equal requiredLevel: 1 on a hit, 2 on a death. For
        // example, 26 means low bits 2, side bit clear, and card entry 26 >>> 3 = 3.
        if ((skillId & 3) != requiredLevel) {
            return false;
        }
        // Bit 4 also requires sideFlag, on top of the card's state being 4.
        if ((skillId & 4) == 4) {
            if (sideFlag) {
                if (CardTable.entries[skillId >>> 3].state == 4) {
                    return true;
                }
                return false;
            }
            return false;
        }
        if (CardTable.entries[skillId >>> 3].state == 4) {
            return true;
        }
        return false;
    }

    /**
     * 查找事件指向的单位
     * @param skill 事件
     * @param param1 找不到时返回的索引
     * @param param2 事件不指向其他单位时返回的索引
     * @return 单位索引
     */
    public final int findUnitIndex(GameEvent skill, int param1, int param2) {
        // A targetId of -1 means the event's owner. Any other negative id returns param1.
        if (skill.targetId == -1) {
            return param2;
        }
        if (skill.targetId >= 0) {
            // 查找具有该编号的单位
            for (int i = world.unitCount - 1; i >= 0; i--) {
                // The search runs from the top index down, so if two units share an id, the higher
                // index wins.
                if (world.keyStates[i].id == skill.targetId) {
                    return i;
                }
            }
        }
        return param1;
    }
}
