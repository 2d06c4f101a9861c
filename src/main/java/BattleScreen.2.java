public final class BattleScreen {
    private GameCanvas player;
    private World world;

    private static short effectId = -1;
    private static short attackCooldown = -1;
    public static byte mode = 0;

    public static byte cellWidth = 1;
    public static int coins = 0;
    public static byte cellHeight = 1;
    public static int bonus2 = 0;
    private static byte bounceMargin = 0;
    public static byte pendingAction = 0;

    public static boolean paused = false;
    public static short delay = 0;
    public static short maxHealth = 100;
    public static byte[] keyStates = new byte[8];
    public static byte[] buffer = new byte[10];
    public static int baseY = 0;
    private static boolean dirty2 = false;
    public static boolean paused2 = false;
    public static boolean flagO = false;
    public static boolean countingDown = false;

    public static byte[] animFrames;

    public static byte attackStyle = 1;
    public static byte[] buffer2;
    public static byte level = 1;
    public static byte phase;
    public static short bonusCount = -1;
    public static short comboBonus = 0;

    public static byte classIndex = 0;
    public static byte comboCount;
    public static int cursorIndex = -1;

    protected int state;
    private int nextState;
    private int returnState;
    private int idleState;
    private static short lastSelected;

    public static short hpScale;
    public static int initialOffset;

    private int[] activeIds;

    private byte[] moveInput;
    private int cursorRow;
    private int cursorCol = 0;

    private int alpha;
    private int flashTimer = 0;
    private int flashOffset = 0;
    private int letterboxX = 0;
    private int letterboxY = 0;

    private static byte attackMode;
    public static short currentSprite = 0;
    private byte byteAJ;
    private int fillColor;
    private int cooldown;
    public static boolean needsRedraw = false;
    private byte busyFrames;
    private int comboIndex;

    private boolean dirty = false;
    private int focusIndex2 = -1;

    /**
     * Advances the battle by one frame. cooldown and the shared stateTimer always move one step
     * toward zero, and each state reads the timer's sign differently.
     */
    public final void updateFrame() {
        if (this.cooldown > 0) {
            this.cooldown--;
        } else if (this.cooldown < 0) {
            this.cooldown++;
        }

        switch (this.state) {
            case 40: {
                GameCanvas.updateSound((byte) 1);
                // In loading, a positive timer counts down with no action. A negative timer counts
                // up and hands over at -1. Loading work runs only while the timer is 0.
                if (GameCanvas.stateTimer > 0) {
                    GameCanvas.stateTimer--;
                } else if (GameCanvas.stateTimer < 0) {
                    GameCanvas.stateTimer++;
                    if (GameCanvas.stateTimer == -1) {
                        this.nextState = this.idleState;
                    }
                } else {
                    this.flashTimer = 0;
                    this.flashOffset = 0;
                    this.byteAJ = 1;
                    this.fillColor = 0;
                    this.cooldown = 0;
                    // Loading runs in steps, one per frame
                    if (this.alpha == 0) {
                        InputState.clear();
                        paused2 = false;
                        flagO = false;
                        World world = this.world;
                        // hpScale selects attackMode: -2 gives 2, -1 gives 0 and also resets combo
                        // and busy counters, and any other value gives 1.
                        switch (hpScale) {
                            case -2:
                                attackMode = 2;
                                currentSprite = SpriteData.classSprites[classIndex];
                                break;

                            case -1:
                                attackMode = 0;
                                currentSprite = SpriteData.classSprites[classIndex];
                                this.comboIndex = 0;
                                this.busyFrames = 0;
                                break;
                            default:
                                attackMode = 1;
                                currentSprite = SpriteData.classSprites[classIndex];
                                break;
                        }
                        world.showMessage(String.valueOf(hpScale));
                        // The track type alternates with phase parity. Phase 4 gives type 1 and
                        // phase 5 gives type 2.
                        int sound = 1 + phase % 2;
                        // An open sound of another type is closed and dropped before the new one
                        // is created. One of the same type is kept and reopened.
                        if (GameCanvas.sound != null && GameCanvas.sound.type != sound) {
                            GameCanvas.sound.close();
                            GameCanvas.sound = null;
                            System.gc();
                            GameCanvas.sound = new SubScreen();
                        } else if (GameCanvas.sound == null) {
                            System.gc();
                            GameCanvas.sound = new SubScreen();
                        }
                        // soundState is set to 2 only when the open succeeds. On failure it keeps
                        // its previous value.
                        if (GameCanvas.sound.open(1, sound)) {
                            GameCanvas.soundState = 2;
                        }
                        this.world.load(0, false);
                        dirty2 = false;
                        this.alpha++;
                    } else if (this.alpha <= this.world.introSteps + 1) {
                        this.world.loadStep(this.alpha - 1);
                        this.alpha++;
                    } else if (this.alpha == this.world.introSteps + 2) {
                        // One id slot is allocated per unit, plus SpriteData.extraSlots.
                        this.activeIds = new int[this.world.unitCount + SpriteData.extraSlots];
                        // This runs only when no current unit is set yet. The active unit is then
                        // refilled to maxHp, and the first order slot is taken from the default.
                        if (CardQueue.current == null) {
                            CardQueue.current = this.world.units[this.world.activeIndex];
                            this.world.units[this.world.activeIndex].hp = this.world.units[this.world.activeIndex].maxHp;
                            CardQueue.order[0] = CardQueue.defaultOrder[0];
                        }
                        this.world.units[this.world.activeIndex].active = false;
                        this.alpha++;
                    } else if (this.alpha == this.world.introSteps + 3) {
                        this.world.map.build();
                        // Center the map when it is smaller than the view
                        if ((this.world.mapWidth << this.world.widthShift) < 176) {
                            // For example, a map 10 tiles wide with widthShift 4 is 160 pixels, so
                            // letterboxX = (176 - 160) >> 1 = 8.
                            this.letterboxX = (176 - (this.world.mapWidth << this.world.widthShift)) >> 1;
                        } else {
                            this.letterboxX = 0;
                        }
                        if ((this.world.mapHeight << this.world.heightShift) < Screen.height) {
                            // The 32-pixel top offset is always applied. A 128-pixel map on a
                            // 160-pixel screen gives 32 + 16 = 48.
                            this.letterboxY = 32 + ((Screen.height - (this.world.mapHeight << this.world.heightShift)) >> 1);
                        } else {
                            this.letterboxY = 32;
                        }
                        this.alpha++;
                    } else if (this.alpha == this.world.introSteps + 4) {
                        collectVisible();
                        updateTargetStates();
                        if (countingDown) {
                            spawnWave();
                        }
                        updateRules();
                        this.alpha++;
                    } else if (this.alpha == this.world.introSteps + 5) {
                        // A held input sends the battle to the menu state 46. Otherwise it goes to
                        // the play state 41.
                        if (InputState.isHeld()) {
                            this.idleState = 46;
                        } else {
                            this.idleState = 41;
                        }
                        if (this.byteAJ == 2) {
                            this.cooldown = 0;
                            this.nextState = this.idleState;
                        } else {
                            // A timer of -2 delays the hand-off by one frame. On the next frame it
                            // counts up to -1, and the negative branch above then sets nextState
                            // to idleState. This last step does not advance alpha, because the
                            // timer branch takes over from then on.
                            GameCanvas.stateTimer = -2;
                        }
                        lastSelected = hpScale;
                    }
                }
                break;
            }
            case 41: {
                GameCanvas.updateSound((byte) 1);
                if (GameCanvas.stateTimer > 0) {
                    GameCanvas.stateTimer--;
                    // A positive timer hands over when it reaches 1. A negative one only counts
                    // up.
                    if (GameCanvas.stateTimer == 1) {
                        this.nextState = this.idleState;
                    }
                } else if (GameCanvas.stateTimer < 0) {
                    GameCanvas.stateTimer++;
                } else {
                    if (this.flashTimer > 0) {
                        this.flashTimer--;
                        if (this.flashTimer > 0) {
                            // While the flash lasts, the offset alternates with frame parity: an
                            // even frame gives 2, an odd frame gives 2 - 4 = -2. It settles at 0
                            // on the last frame.
                            this.flashOffset = 2 - ((GameCanvas.frameCount & 1) << 2);
                        } else {
                            this.flashOffset = 0;
                        }
                    }
                    // effectId is cleared only on the frame the cooldown reaches 0. A cooldown of
                    // 0 or less leaves it untouched.
                    if ((attackCooldown > 0) && (--attackCooldown == 0)) {
                        effectId = -1;
                    }
                    if (GameCanvas.frameCount % 20 == 0) {
                        // The cap keeps comboBonus within short range. It rises by one every 20
                        // frames.
                        if (comboBonus < 10000) {
                            comboBonus = (short) (comboBonus + 1);
                        }
                        // bonusCount counts down every 20 frames, and on reaching 0 the active
                        // unit's hp is zeroed and its state set to 11. Values of 0 or below are
                        // never decremented, so -1 leaves it off.
                        if (bonusCount > 0 && --bonusCount == 0) {
                            this.world.units[this.world.activeIndex].hp = 0;
                            this.setUnitState(this.world.activeIndex, (byte) 11);
                        }
                    }
                    updateTick();
                    InputState.poll();
                    collectVisible();
                    updateAll();
                    if (this.dirty) {
                        // This is a one-shot nudge of 3 pixels along x. If facing() is 1 the
                        // target is x - 3, and if it is 0 the target is x + 3. The flag is cleared
                        // so the nudge is not repeated.
                        this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x - ((this.world.units[this.world.activeIndex].facing() << 1) - 1) * 3, this.world.units[this.world.activeIndex].y, 3, false);
                        this.dirty = false;
                    }
                    // While busyFrames is positive, movement, enemies, effects, collisions and map
                    // updates are all skipped for the frame.
                    if (this.busyFrames <= 0) {
                        // The battle ends once the active unit shows its class sprite again and is
                        // in state 0.
                        if (this.world.units[this.world.activeIndex].spriteId == SpriteData.classSprites[classIndex] && this.world.units[this.world.activeIndex].state == 0) {
                            this.nextState = 42;
                        } else {
                            // delay rises by one every 15 frames and is clamped to maxHealth.
                            if (GameCanvas.frameCount % 15 == 0 && ++delay > maxHealth) {
                                delay = maxHealth;
                            }
                            // With no direction held (-1), a unit in state 3 drops back to state
                            // 2.
                            if (this.moveInput[0] == -1) {
                                if (this.world.units[this.world.activeIndex].state == 3) {
                                    this.setUnitState(this.world.activeIndex, (byte) 2);
                                }
                            } else {
                                // A unit in state 2 is turned to the held direction and put into
                                // state 3. Only a unit in state 3 is then stepped.
                                boolean walking = this.world.units[this.world.activeIndex].state == 2;
                                // While moving, a unit stopped at a tile corner is slid onto the open side
                                if (this.moveInput[0] == 0) {
                                    if (walking) {
                                        if (this.world.units[this.world.activeIndex].direction != 0) {
                                            this.world.units[this.world.activeIndex].direction = 0;
                                        }
                                        this.setUnitState(this.world.activeIndex, (byte) 3);
                                    }
                                    if (this.world.units[this.world.activeIndex].state == 3) {
                                        // Direction 0 aims one half-size plus bounceMargin toward
                                        // smaller y.
                                        this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x, this.world.units[this.world.activeIndex].y - this.world.units[this.world.activeIndex].halfSize - bounceMargin, this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                        if (this.world.units[this.world.activeIndex].y == this.world.units[this.world.activeIndex].targetY) {
                                            // This checks the row just above the unit's box, one
                                            // pixel left of it and one pixel right of it.
                                            int y = this.world.units[this.world.activeIndex].bounds[1] - this.world.tileHeight;
                                            int temp = this.world.tileAt(this.world.units[this.world.activeIndex].bounds[0] - 1, y);
                                            // Tile values 1 and 8 count as blocking. Any other
                                            // value counts as open.
                                            boolean aOpen = temp != 1 && temp != 8;
                                            temp = this.world.tileAt(this.world.units[this.world.activeIndex].bounds[0] + this.world.units[this.world.activeIndex].bounds[2], y);
                                            boolean bOpen = temp != 1 && temp != 8;
                                            // When exactly one of the two tiles beside the blocked
                                            // edge is open, the unit is slid along the tile grid
                                            // toward that side so it can pass the corner. If both
                                            // or neither are open, it stays put. The masks with
                                            // tileWidth - 1 and tileHeight - 1 only give the
                                            // offset inside a tile when the tile size is a power
                                            // of two.
                                            if (aOpen != bOpen) {
                                                if (aOpen) {
                                                    // For example, with tileWidth 16 and a right edge at
                                                    // 50, 50 & 15 = 2, so x moves 2 left onto the
                                                    // boundary at 48. In the other branch a left edge at
                                                    // 35 gives 35 & 15 = 3, so x moves 16 - 3 = 13
                                                    // right, to 48.
                                                    this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x - ((this.world.units[this.world.activeIndex].bounds[0] + this.world.units[this.world.activeIndex].bounds[2]) & (this.world.tileWidth - 1)), this.world.units[this.world.activeIndex].y, this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                                } else {
                                                    this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x + this.world.tileWidth - (this.world.units[this.world.activeIndex].bounds[0] & (this.world.tileWidth - 1)), this.world.units[this.world.activeIndex].y, this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                                }
                                            }
                                        }
                                    }
                                } else if (this.moveInput[0] == 2) {
                                    if (walking) {
                                        if (this.world.units[this.world.activeIndex].direction != 2) {
                                            this.world.units[this.world.activeIndex].direction = 2;
                                        }
                                        this.setUnitState(this.world.activeIndex, (byte) 3);
                                    }
                                    if (this.world.units[this.world.activeIndex].state == 3) {
                                        this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x, this.world.units[this.world.activeIndex].y + this.world.units[this.world.activeIndex].halfSize + bounceMargin, this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                        if (this.world.units[this.world.activeIndex].y == this.world.units[this.world.activeIndex].targetY) {
                                            // This checks the row just below the unit's box, at
                                            // the same two columns as the upward case.
                                            int y = this.world.units[this.world.activeIndex].bounds[1] + this.world.units[this.world.activeIndex].bounds[3] + this.world.tileHeight - 1;
                                            int temp = this.world.tileAt(this.world.units[this.world.activeIndex].bounds[0] - 1, y);
                                            boolean aOpen = temp != 1 && temp != 8;
                                            temp = this.world.tileAt(this.world.units[this.world.activeIndex].bounds[0] + this.world.units[this.world.activeIndex].bounds[2], y);
                                            boolean bOpen = temp != 1 && temp != 8;
                                            if (aOpen != bOpen) {
                                                if (aOpen) {
                                                    this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x - ((this.world.units[this.world.activeIndex].bounds[0] + this.world.units[this.world.activeIndex].bounds[2]) & (this.world.tileWidth - 1)), this.world.units[this.world.activeIndex].y, this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                                } else {
                                                    this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x + this.world.tileWidth - (this.world.units[this.world.activeIndex].bounds[0] & (this.world.tileWidth - 1)), this.world.units[this.world.activeIndex].y, this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                                }
                                            }
                                        }
                                    }
                                } else if (this.moveInput[0] == 1) {
                                    if (walking) {
                                        if (this.world.units[this.world.activeIndex].direction != 1) {
                                            this.world.units[this.world.activeIndex].direction = 1;
                                        }
                                        this.setUnitState(this.world.activeIndex, (byte) 3);
                                    }
                                    if (this.world.units[this.world.activeIndex].state == 3) {
                                        this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x + this.world.units[this.world.activeIndex].halfSize + bounceMargin, this.world.units[this.world.activeIndex].y, this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                        if (this.world.units[this.world.activeIndex].x == this.world.units[this.world.activeIndex].targetX) {
                                            // For sideways moves, the column just past the box is
                                            // checked, one pixel above and one pixel below it.
                                            int x = this.world.units[this.world.activeIndex].bounds[0] + this.world.units[this.world.activeIndex].bounds[2] + this.world.tileWidth - 1;
                                            int temp = this.world.tileAt(x, this.world.units[this.world.activeIndex].bounds[1] - 1);
                                            boolean aOpen = temp != 1 && temp != 8;
                                            temp = this.world.tileAt(x, this.world.units[this.world.activeIndex].bounds[1] + this.world.units[this.world.activeIndex].bounds[3]);
                                            boolean bOpen = temp != 1 && temp != 8;
                                            if (aOpen != bOpen) {
                                                if (aOpen) {
                                                    this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x, this.world.units[this.world.activeIndex].y - ((this.world.units[this.world.activeIndex].bounds[1] + this.world.units[this.world.activeIndex].bounds[3]) & (this.world.tileHeight - 1)), this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                                } else {
                                                    this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x, this.world.units[this.world.activeIndex].y + this.world.tileHeight - (this.world.units[this.world.activeIndex].bounds[1] & (this.world.tileHeight - 1)), this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                                }
                                            }
                                        }
                                    }
                                } else if (this.moveInput[0] == 3) {
                                    if (walking) {
                                        if (this.world.units[this.world.activeIndex].direction != 3) {
                                            this.world.units[this.world.activeIndex].direction = 3;
                                        }
                                        this.setUnitState(this.world.activeIndex, (byte) 3);
                                    }
                                    if (this.world.units[this.world.activeIndex].state == 3) {
                                        this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x - this.world.units[this.world.activeIndex].halfSize - bounceMargin, this.world.units[this.world.activeIndex].y, this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                        if (this.world.units[this.world.activeIndex].x == this.world.units[this.world.activeIndex].targetX) {
                                            int x = this.world.units[this.world.activeIndex].bounds[0] - this.world.tileWidth;
                                            int temp = this.world.tileAt(x, this.world.units[this.world.activeIndex].bounds[1] - 1);
                                            boolean aOpen = temp != 1 && temp != 8;
                                            temp = this.world.tileAt(x, this.world.units[this.world.activeIndex].bounds[1] + this.world.units[this.world.activeIndex].bounds[3]);
                                            boolean bOpen = temp != 1 && temp != 8;
                                            if (aOpen != bOpen) {
                                                if (aOpen) {
                                                    this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x, this.world.units[this.world.activeIndex].y - ((this.world.units[this.world.activeIndex].bounds[1] + this.world.units[this.world.activeIndex].bounds[3]) & (this.world.tileHeight - 1)), this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                                } else {
                                                    this.stepTowardPosition(this.world.activeIndex, this.world.units[this.world.activeIndex].x, this.world.units[this.world.activeIndex].y + this.world.tileHeight - (this.world.units[this.world.activeIndex].bounds[1] & (this.world.tileHeight - 1)), this.world.units[this.world.activeIndex].halfSize + bounceMargin, true);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Enemies and collisions pause while focusIndex2 is set. Effects and the
                        // map keep running.
                        if (this.focusIndex2 < 0) {
                            updateEnemies();
                        }
                        updateEffects();
                        if (this.focusIndex2 < 0) {
                            checkCollisions();
                        }
                        this.world.map.update();
                        needsRedraw = false;
                    }
                }
                break;
            }

            case 42: {
                GameCanvas.updateSound((byte) 1);
                if (GameCanvas.stateTimer > 0) {
                    GameCanvas.stateTimer--;
                    // When the timer reaches 1, a countdown battle goes to 53. Otherwise it goes
                    // to 44 after reloading images.
                    if (GameCanvas.stateTimer == 1) {
                        if (countingDown) {
                            this.nextState = 53;
                        } else {
                            this.nextState = 44;
                            Images.reload();
                        }
                    }
                }
                break;
            }
            case 44: {
                // A progress of 0 selects entry 1. Any other progress selects entry 0.
                if (player.progress == 0) {
                    this.player.selection = 1;
                } else {
                    this.player.selection = 0;
                }

                dispose();
                GameCanvas.inGame = false;
                GameCanvas.nextState = -6;
                break;
            }
            case 45: {
                GameCanvas.updateSound((byte) 1);
                if (this.player.scrollOffset >= GameCanvas.textPanel.lineCount()) {
                    // Once the text has fully scrolled, the next entry of the current row is
                    // shown. Element 1 of each entry indexes the dialogue for the current
                    // language. After the last entry the menu is confirmed.
                    if (this.cursorCol < (BattleRules.levels[this.cursorRow].length - 1)) {
                        this.cursorCol++;
                        this.player.scrollOffset = 0;
                        GameCanvas.textPanel.setText(GameStrings.dialogues[GameCanvas.language][BattleRules.levels[this.cursorRow][this.cursorCol][1]]);
                    } else {
                        confirmMenu();
                    }
                }
                break;
            }
            case 46: {
                updateMenu();
                break;
            }
            case 47: {
                GameCanvas.updateSound((byte) 1);
                if (this.player.scrollOffset >= GameCanvas.textPanel.lineCount()) {
                    // Text in this state returns to the menu only if it was opened from there.
                    // Otherwise it returns to play.
                    if (this.returnState == 46) {
                        this.nextState = 46;
                    } else {
                        this.nextState = 41;
                    }
                }
                // Units keep updating behind the text.
                updateAll();
                break;
            }

            case 48: {
                GameCanvas.updateSound((byte) 1);
                updateAll();
                break;
            }
            case 50: {
                GameCanvas.updateSound((byte) 1);
                break;
            }
            default:
                break;
        }
        // States below 40 belong to the canvas
        if (this.nextState < 40) {
            GameCanvas.nextState = this.nextState;
            // nextState is reset to the current state so that a request below 40 is passed to the
            // canvas once, not again on every later frame.
            this.nextState = this.state;
        }
    }
}
