import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
    private GameCanvas player;
    private World world;
    public static byte CHAMPION_LEVEL = (byte)0;
    public static byte cellWidth = 1;
    public static byte cellHeight = (byte)1;
    private static byte initghostTime = 0;
    public static byte ghostTime = (byte)0;
    public static boolean flagCJ = false;
    public static short velocity = 0;
    public static short maxVelocity = 100;
    public static byte buttonScroll = (byte)0;
    /**
     * One entry per battlefield cell. drawBattle reads it by grid row, so grid may have at most 8
     * rows.
     */
    public static byte[] poolAhost = new byte[8];
    private static boolean flagCX;
    public static boolean flagCR = false;
    public static boolean flagF = false;
    public static byte oldGhostTime = (byte)1;
    public static byte[] grid1;
    public static short oldX = -1;
    public static int uiHeight = -1;
    public static int HERO_ATTACK2 = -1;
    private int owner;
    public static short timeAttack2;
    private int xx;
    private int zz;
    private short[][] grid;
    private short[][] mapX;

    /**
     * Draws the map of cells, the colour legend and the scrolling dialogue panel.
     */
    private void drawBattle(Graphics g) {
        player.drawPanel(g, 0, 0, 176, 220, 3618);//draw the general panel

        player.drawSelectedItem(g, GameStrings.mapLabel[GameCanvas.language]);

        //fill the battlefield
        int v1 = 0;
        for (int i = 0; i < this.grid.length; i++) {
            g.setColor(0);
            // Cells sit 30 px below the top. Each is filled black and then painted 2 px in from
            // every side, leaving a 2 px frame. A 40 x 30 cell gets a 36 x 26 coloured area.
            g.fillRect(this.grid[i][0], this.grid[i][1] + 30, this.grid[i][2], this.grid[i][3]);
            // The selection test comes first, so the selected cell always shows the selection
            // colour even when its value is above 9.
            if (buttonScroll == i) {
                g.setColor(9305974);
            } else if (poolAhost[i] > 9) {
                g.setColor(16766548);
            } else {
                g.setColor(7949098);
            }
            g.fillRect(this.grid[i][0] + 2, this.grid[i][1] + 2 + 30, this.grid[i][2] - 4, this.grid[i][3] - 4);
        }
        for (int i = 0; i < this.mapX.length; i++) {
            g.setColor(16766548);
            g.fillRect(this.mapX[i][0], this.mapX[i][1] + 30, this.mapX[i][2], this.mapX[i][3]);
        }
        //ve chu thich
        int[] illColor = {9305974,16766548,7949098};
        int posx = 12;
        for (int i = 0; i <  3; i++) {
            
            g.setColor(illColor[i]);
            g.fillRect(posx, 200, 10, 10);

            g.setColor(16777215);
            // Anchor 20 is TOP | LEFT. Subtracting half the font height centres the text on the 10
            // px swatch, whose middle is y 205.
            g.drawString(GameStrings.missionStatusLabels[GameCanvas.language][i], posx + 12, 205 - (GameCanvas.menuFont.getHeight() / 2), 20);
            // The next entry starts after the 10 px swatch, a 2 px gap, the label and 5 px. A 30
            // px label at 12 moves posx to 59.
            posx += 12 + (+ GameCanvas.menuFont.stringWidth(GameStrings.missionStatusLabels[GameCanvas.language][i]) + 5);
        }
        
        //khung hoi thoai
        player.drawPanel(g, 0, 134, 176, 86, 3618);
        
        // The clip keeps scrolling text inside the dialogue panel, from y 144 to 224.
        g.setClip(20, 144, 136, 80);
        if (GameCanvas.textPanel.lineCount() > 1) {
            // scroll multi-line text upwards, wrapping around at the end
            player.textScrollY += 2;
            // Once the text has scrolled 10 px past its own height it restarts at -60. It is then
            // drawn at y 204 and re-enters from the bottom of the clip.
            if (player.textScrollY > GameCanvas.textPanel.contentHeight() + 10) {
                player.textScrollY = -60;
            }
            GameCanvas.textPanel.draw(g, 20, 144 - player.textScrollY);
        } else {
            // Single-line text stays still and textScrollY is not advanced.
            GameCanvas.textPanel.draw(g, 20, 144);
        }
        GameCanvas.drawBorders(g);
        GameCanvas.drawSideCaps(g, 10, 166, 214, (byte) 2);
    }

    private void updateRules() {

        // A selected cell with a value above 9 sends every active unit of type 6 to 35, or type
        // 54, back to state 0. The state is written directly, so no animation is started.
        if (this.poolAhost[buttonScroll] > 9) {
            for (int i = 0; i < this.world.units.length; i++) {
                if (this.world.units[i] != null && this.world.units[i].state != 0 && ((this.world.units[i].typeId <= 35 && this.world.units[i].typeId >= 6) || this.world.units[i].typeId == 54)) {
                    this.world.units[i].state = (byte) 0;
                }
            }
            flagCX = true;
        }
        // These images are added on every call while the flag stays set.
        if (flagCR) {
            GameCanvas.imageBank.add(Images.load("hero3_1", -1));
        }
        if (flagF) {
            GameCanvas.imageBank.add(Images.load("hero5_1", -1));
            GameCanvas.imageBank.add(Images.load("hero5_2", -1));
        }
        if (timeAttack2 == 0) {
            // Values below 10 are exactly the cells not handled by the reset above, so those alone
            // restore full velocity.
            if (this.poolAhost[buttonScroll] < 10) {
                velocity = maxVelocity;
            }
            flagCX = true;
        }
    }

    /**
     * Stores action as the unit's state and starts the matching animation. Animation ids come in
     * pairs offset by getSide(): action 3 gives animation 3 on side 0 and 4 on side 1. Action
     * values with no branch (10, or anything over 12) change the state but not the animation.
     */
    private void setUnitState(int index, byte action) {
        // Units of kind 10 only take the state; they get no animation change and keep their
        // guarded flag.
        if (this.world.units[index].kind == 10) {
            this.world.units[index].state = action;
            return;
        }
        this.world.units[index].guarded = false;
        if (action == (byte) 0) {
            this.world.units[index].setAction(0);
        } else if (action == (byte) 1) {
            this.world.units[index].setAction(0);
        } else if (action == (byte) 2) {
            this.world.units[index].setAction(1 + this.world.units[index].getSide());
        } else if (action == (byte) 3) {
            this.world.units[index].setAction(3 + this.world.units[index].getSide());
        } else if (action == (byte) 4) {
            this.world.units[index].setAction(5 + this.world.units[index].getSide());
        } else if (action == (byte) 7) {
            this.world.units[index].targetX = -1;
            this.world.units[index].setAction(21 + this.world.units[index].getSide());
        } else if (action == (byte) 8) {
            this.world.units[index].targetX = -1;
            this.world.units[index].setAction(23 + this.world.units[index].getSide());
        } else if (action == (byte) 9) {
            this.world.units[index].targetX = -1;
            this.world.units[index].setAction(25 + this.world.units[index].getSide());
        } else if (action == (byte) 5) {
            this.world.units[index].targetX = -1;
            // Only type ids up to 35 are turned to face the player before the animation starts. A
            // unit at the same x as the player faces 1.
            if (this.world.units[index].typeId <= 35) {
                if (index != this.world.playerIndex) {
                    if (this.world.units[index].posX > this.world.units[this.world.playerIndex].posX) {
                        this.world.units[index].facing = 3;
                        this.world.units[index].aimDir = 3;
                    } else {
                        this.world.units[index].facing = 1;
                        this.world.units[index].aimDir = 1;
                    }
                }
                this.world.units[index].pauseTicks = 0;
            }
            this.world.units[index].setAction(17 + this.world.units[index].getSide());
        } else if (action == (byte) 6) {
            this.world.units[index].setAction(19 + this.world.units[index].getSide());
        } else if (action == (byte) 11) {
            this.world.units[index].targetX = -1;
            if (this.world.units[index].typeId <= 35) {
                if (index != this.world.playerIndex) {
                    if (this.world.units[index].posX > this.world.units[this.world.playerIndex].posX) {
                        this.world.units[index].facing = 3;
                        this.world.units[index].aimDir = 3;
                    } else {
                        this.world.units[index].facing = 1;
                        this.world.units[index].aimDir = 1;
                    }
                }
                this.world.units[index].setAction(35 + this.world.units[index].getSide());
            } else {
                this.world.units[index].setAction(19 + this.world.units[index].getSide());
                // Unit types above 35 have no animation for action 11, so they play action 6's
                // animation, and the state is recorded as 6 to match it.
                action = (byte) 6;
            }
        } else if (action == (byte) 12) {
            this.world.units[index].setAction(37 + this.world.units[index].getSide());
        }
        this.world.units[index].state = action;
    }

    /**
     * Enemy AI for one unit, run each frame. Only units in state 3 or 2 act; every other state
     * only has its cooldown counted down. aliveRange is the vertical reach of the basic attack.
     */
    private void updateUnit(int index, boolean specialReady, int aliveRange, int aliveRange2, boolean hasTarget) {
        // Cooldown never drops below 0, because later code tests for exactly 0.
        this.world.units[index].cooldown--;
        if (this.world.units[index].cooldown < 0) {
            this.world.units[index].cooldown = 0;
        }
        
        //if the computer unit is far from player hero
        if (Math.abs(this.world.units[index].posX - this.world.units[this.world.playerIndex].posX) > 176) {
            return;
        }

        if (this.world.units[index].state == (byte) 3 || this.world.units[index].state == (byte) 2) {
            boolean didSpecial = false;
            if (this.world.units[index].attackDelay == 0 && this.world.units[this.world.playerIndex].state != (byte) 10) {
                // Special attacks are only tried on every 10th frame. Each range window rolls on
                // its own, and side 1 mirrors side 0's windows to the left of the unit.
                if (GameCanvas.frameCount % 10 == 0 && specialReady) {
                    switch (this.world.units[index].typeId) {
                        case 18:
                        case 23:
                            if (this.world.units[index].getSide() == 0) {
                                if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 20
                                        && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 20
                                        && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX + 64
                                        && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX + 210
                                        && Utilities.roll(100) < this.world.units[index].action7Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 7);
                                }
                                // This window overlaps the action 7 window between 64 and 90 px
                                // ahead. When both rolls pass in the same frame, action 8 is
                                // applied last and wins.
                                if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 8
                                        && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 4
                                        && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX
                                        && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX + 90
                                        && Utilities.roll(100) < this.world.units[index].action8Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 8);
                                }
                            } else {
                                if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 20
                                        && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 20
                                        && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX - 64
                                        && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX - 210
                                        && Utilities.roll(100) < this.world.units[index].action7Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 7);
                                }
                                if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 8
                                        && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 4
                                        && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX
                                        && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX - 90
                                        && Utilities.roll(100) < this.world.units[index].action8Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 8);
                                }
                            }
                            break;
                        case 20:
                        case 25:
                            if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 8
                                    && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 4) {
                                if (this.world.units[index].getSide() == 0) {
                                    if (this.world.units[this.world.playerIndex].posX > this.world.units[index].posX - 36
                                            && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX + 36
                                            && Utilities.roll(100) < this.world.units[index].action7Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 7);
                                    }
                                    if (this.world.units[this.world.playerIndex].posX > this.world.units[index].posX + 48
                                            && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX + 150
                                            && Utilities.roll(100) < this.world.units[index].action8Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 8);
                                    }
                                } else {
                                    if (this.world.units[this.world.playerIndex].posX < this.world.units[index].posX + 36
                                            && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX - 36
                                            && Utilities.roll(100) < this.world.units[index].action7Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 7);
                                    }
                                    if (this.world.units[this.world.playerIndex].posX < this.world.units[index].posX - 48
                                            && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX - 150
                                            && Utilities.roll(100) < this.world.units[index].action8Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 8);
                                    }
                                }
                            }
                            break;
                        case 30:
                            if (this.world.units[index].getSide() == 0) {
                                if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 15
                                        && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 15
                                        && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX + 40
                                        && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX + 200
                                        && Utilities.roll(100) < this.world.units[index].action8Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 8);
                                }
                            } else if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 15
                                    && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 15
                                    && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX - 40
                                    && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX - 200
                                    && Utilities.roll(100) < this.world.units[index].action8Chance) {
                                didSpecial = true;
                                setUnitState(index, (byte) 8);
                            }
                            break;
                        case 31:
                            if (this.world.units[index].getSide() == 0) {
                                if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 20
                                        && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 20
                                        && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX
                                        && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX + 200
                                        && Utilities.roll(100) < this.world.units[index].action8Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 8);
                                }
                            } else if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 20
                                    && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 20
                                    && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX
                                    && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX - 200
                                    && Utilities.roll(100) < this.world.units[index].action8Chance) {
                                didSpecial = true;
                                setUnitState(index, (byte) 8);
                            }
                            break;
                        case 32:
                            if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 20
                                    && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 20) {
                                if (this.world.units[index].getSide() == 0) {
                                    if (this.world.units[this.world.playerIndex].posX > this.world.units[index].posX
                                            && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX + 56
                                            && Utilities.roll(100) < this.world.units[index].action7Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 7);
                                    }
                                } else if (this.world.units[this.world.playerIndex].posX < this.world.units[index].posX
                                        && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX - 56
                                        && Utilities.roll(100) < this.world.units[index].action7Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 7);
                                }
                            }
                            break;
                        case 33:
                        case 34:
                            if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - 8
                                    && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 4) {
                                if (this.world.units[index].getSide() == 0) {
                                    if (this.world.units[this.world.playerIndex].posX > this.world.units[index].posX + 70
                                            && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX + 240
                                            && Utilities.roll(100) < this.world.units[index].action9Chance) {
                                        didSpecial = true;
                                        setUnitState(index, (byte) 9);
                                    }
                                } else if (this.world.units[this.world.playerIndex].posX < this.world.units[index].posX - 70
                                        && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX - 240
                                        && Utilities.roll(100) < this.world.units[index].action9Chance) {
                                    didSpecial = true;
                                    setUnitState(index, (byte) 9);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (didSpecial) {
                        this.world.units[index].targetX = -1;
                    }
                }
                // The basic attack needs the player no more than 4 px below the unit and less than
                // aliveRange above it. It also needs the player in front of the unit, closer than
                // attackRange.
                if (this.world.units[this.world.playerIndex].posY > this.world.units[index].posY - aliveRange 
                        && this.world.units[this.world.playerIndex].posY < this.world.units[index].posY + 4) {
                    if (!didSpecial && this.world.units[index].getSide() == 0 
                            && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX 
                            && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX + this.world.units[index].attackRange) {
                        setUnitState(index, (byte) 4);
                        didSpecial = true;
                    } else if (!didSpecial && this.world.units[index].getSide() == 1 
                            && this.world.units[this.world.playerIndex].posX < this.world.units[index].posX 
                            && this.world.units[this.world.playerIndex].posX > this.world.units[index].posX - this.world.units[index].attackRange) {
                        setUnitState(index, (byte) 4);
                        didSpecial = true;
                    }
                }
                if (didSpecial) {
                    // attackDelay of 30 blocks further attacks until it is counted back down to 0.
                    this.world.units[index].attackDelay = 30;
                }
                // After an attack, one time in four the unit heads 40 px up, one time in four 40
                // px down, and otherwise keeps the target reset above. This overrides the targetX
                // of -1 set after a special.
                if (didSpecial && Utilities.roll(100) < 50) {
                    if (Utilities.roll(100) < 50) {
                        this.world.units[index].targetX = this.world.units[index].posX;
                        this.world.units[index].targetY = this.world.units[index].posY - 40;
                    } else {
                        this.world.units[index].targetX = this.world.units[index].posX;
                        this.world.units[index].targetY = this.world.units[index].posY + 40;
                    }
                }
            }

            //if the computer unit is not attacking
            if (!didSpecial && this.world.units[index].cooldown == 0) {
                //if the computer unit is out of the map
                if (this.world.units[index].posX < this.world.units[index].getBounds(50)[3] / 2) {
                    setUnitState(index, (byte) 3);
                    this.world.units[index].posX += this.world.units[index].moveSpeed;
                    return;
                } else if (this.world.units[index].posX > this.world.mapWidth * this.world.tileWidth + this.world.units[index].getBounds(50)[3] / 2) {
                    setUnitState(index, (byte) 3);
                    this.world.units[index].posX -= this.world.units[index].moveSpeed;
                    return;
                }

                //choose a target
                if (this.world.units[index].targetX == -1) {
                    chooseTarget(index, hasTarget);
                }

                //if the computer unit is moving towards the opposite side, turn back
                if (this.world.units[index].getSide() == 0 && this.world.units[index].posX > this.world.units[this.world.playerIndex].posX) {
                    this.world.units[index].facing = 3;
                } else if (this.world.units[index].getSide() == 1 && this.world.units[index].posX < this.world.units[this.world.playerIndex].posX) {
                    this.world.units[index].facing = 1;
                }
                if (!stepTowardPosition(index, this.world.units[index].targetX, this.world.units[index].targetY, this.world.units[index].moveSpeed, true)) {
                    // When stepTowardPosition returns false, the unit goes to state 2 and waits
                    // recoverTime frames before moving again.
                    setUnitState(index, (byte) 2);
                    this.world.units[index].cooldown = this.world.units[index].recoverTime;
                    int dree = Math.abs(this.world.units[index].posX - this.world.units[this.world.playerIndex].posX) + Math.abs(this.world.units[index].posY - this.world.units[this.world.playerIndex].posY);
                    // The retreat chance rises when the player is close. For example,
                    // retreatChance 40 with a Manhattan distance of 80 gives 40 + (100 - 40) / 2 =
                    // 70.
                    if (Utilities.roll(100) < this.world.units[index].retreatChance + (dree < 100 ? (100 - this.world.units[index].retreatChance) / 2 : 0)) {
                        chooseTarget(index, hasTarget);
                        // Cooldown is cleared so the unit starts toward its new target on the next
                        // update instead of waiting recoverTime.
                        this.world.units[index].cooldown = 0;
                    }
                }
            } else if (this.world.units[index].state == (byte) 2) {
                if (this.world.units[index].getSide() == 0 && this.world.units[index].posX > this.world.units[this.world.playerIndex].posX) {
                    this.world.units[index].facing = 3;
                    // setUnitState is called again with the same state so setAction is re-run with
                    // the current getSide() after facing changes.
                    setUnitState(index, (byte) 2);
                } else if (this.world.units[index].getSide() == 1 && this.world.units[index].posX < this.world.units[this.world.playerIndex].posX) {
                    this.world.units[index].facing = 1;
                    setUnitState(index, (byte) 2);
                }
            }
        }
    }
}
