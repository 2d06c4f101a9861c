import javax.microedition.lcdui.Graphics;

public final class BattleScreen {

    /**
     * -1 means no full-screen flash is running.
     */
    private int focusIndex2 = -1;
    private int blinkLimit = 100;
    private int[] flashColors = {16711680, 16777215};
    private GameCanvas player;
    private World world;
    /**
     * -1 hides the enemy bar (effectId) and leaves no damage trail (the two sums).
     */
    private static short effectId = -1, attackDamageSum = -1, counterDamageSum = -1;
    public static byte mode = 0;
    public static byte cellWidth = 1, cellHeight = 1;
    public static int bonus2 = 0;
    public static byte pendingAction = 0;
    private static short actionTimer = 0;
    private static Overlay activeSprite;
    public static boolean paused = false;
    public static short delay = 0;
    public static short maxHealth = 100;
    public static byte pauseCounter = 0;
    public static byte[] keyStates = new byte[8];
    public static byte[] buffer = new byte[10];
    public static int baseY = 0;
    private static boolean dirty2 = false;
    public static boolean paused2 = false;
    public static boolean countingDown = false;
    public static byte attackStyle = 1;
    public static byte level = 1;
    public static byte phase;
    public static short bonusCount = -1;
    public static short comboBonus = 0;
    public static short deaths = 0;
    public static byte classIndex = 0;
    public static int hoverIndex = -1, borderImage = -1, cursorIndex = -1, activeItem = -1, arrowImage = -1, focusIndex = -1;
    protected int state;
    private int nextState;

    private static short lastSelected;
    public static short hpScale;
    public static int initialOffset;
    private int activeCount;
    private int[] activeIds;
    private int cursorRow;
    private int pendingIndex;
    private int auxCounter;
    private int[] itemIds;
    private int actorIndex;
    private short menuCost;
    private int flashTimer;
    private int flashOffset;
    private int letterboxX;
    private int letterboxY;
    public static short statusCode;
    private byte sideMode;
    private int fillColor;
    private int cooldown;
    private int exitTimer;
    private String[] labelArray;
    private byte[] labelFlags;
    private String labelText;


    public final void handleEvent(GameEvent event, int u, int j) {
        switch (event.type) {
            case -26:
                // The value packs two numbers: value / 100 is the goTo target and value % 100 is
                // the death threshold. For example, 1203 goes to 12 once deaths reaches 3.
                if (deaths >= event.value % 100) {
                    InputState.goTo(event.value / 100);
                }
                break;
            case -25:
                focusIndex2 = 0;
                blinkLimit = 100;
                flashColors[0] = 0xff0000;
                flashColors[1] = 0xffffff;
                // Every live unit of kind 6..35 is killed at once. Null slots and units in state 0
                // are skipped.
                for (int i = 0; i < world.units.length; i++) {
                    if (world.units[i] != null && world.units[i].state != 0 && world.units[i].kind >= 6 && world.units[i].kind <= 35) {
                        world.units[i].hp = 0;
                        setUnitState(i, (byte) 11);
                    }
                }
                break;
            case -24:
                nextState = 50;
                break;
            case -21:
                for (int i = world.unitCount - 1; i >= 0; i--) {
                    if (world.units[i].id == event.target) {
                        // This break leaves only the marker loop, so every unit whose id matches
                        // is moved. With no matching marker, the unit stays where it is.
                        for (int i2 = world.markerCount - 1; i2 >= 0; i2--) {
                            if (event.value == world.markers[i2].id) {
                                world.units[i].x = world.markers[i2].x;
                                world.units[i].y = world.markers[i2].y;
                                break;
                            }
                        }
                    }
                }
                break;
            case -19:
                // Only sideModes 1 and 2 toggle, each flipping the sign of the cooldown. Any other
                // sideMode ignores the event.
                if (sideMode == 1) {
                    sideMode = 2;
                    cooldown = 2;
                    fillColor = event.value;
                    InputState.trigger(3);
                } else if (sideMode == 2) {
                    sideMode = 1;
                    cooldown = -2;
                    fillColor = event.value;
                    InputState.trigger(3);
                }
                break;
            case -18:
                // A target of -1 means the id of unit j is used.
                if (event.target == -1) {
                    menuCost = world.units[j].id;
                } else {
                    menuCost = event.target;
                }
                this.actorIndex = j;

                itemIds = BattleRules.checkItems();
                // When the first entry is 1, the menu opens only if findItem returns an index of 0
                // or more. Otherwise the event changes nothing.
                if (itemIds[0] == 1) {
                    cursorRow = BattleRules.findItem(lastSelected, menuCost);
                    if (cursorRow > -1) {
                        pendingIndex = -1;
                        nextState = 45;
                        setUnitState(world.playerIndex, (byte) 2);
                    }
                } else {
                    setUnitState(world.playerIndex, (byte) 2);
                    if (world.units[this.actorIndex].state == 3) {
                        setUnitState(this.actorIndex, (byte) 2);
                    }
                    if (world.units[world.playerIndex].kind == DataTables.classKinds[classIndex]) {
                        nextState = 48;
                    }
                }
                break;
            case -17:
                CardTable.unlocked[event.value] = 1;
                break;
            case -16:
                // Only the first unit with the target id turns, and it keeps its current state.
                for (int i = world.unitCount - 1; i >= 0; i--) {
                    if (world.units[i].id == event.target) {
                        world.units[i].facing = (byte) event.value;
                        switchHero(i, world.units[i].state);
                        break;
                    }
                }
                break;
            case -15:
                setUnitState(u, (byte) event.value);
                break;
            case -14:
                for (int i = world.markerCount - 1; i >= 0; i--) {
                    if (event.value == world.markers[i].id) {
                        world.units[u].markerIndex = (short) i;
                        // Only units of category 3 or lower enter state 3. With no matching
                        // marker, nothing changes.
                        if (world.units[u].category <= 3) {
                            setUnitState(u, (byte) 3);
                        }
                        break;
                    }
                }
                break;
            case -13:
                for (int i = world.unitCount - 1; i >= 0; i--) {
                    if (world.units[i].id == event.target) {
                        world.camera.focusOn(i);
                        break;
                    }
                }
                break;
            case -12:
                flashTimer = 5;
                break;
            case -11:
                if (GameCanvas.sound != null) {
                    // The old sound is released and its reference cleared before gc, so it can be
                    // reclaimed before the new one loads. soundState becomes 2 only when load
                    // succeeds.
                    GameCanvas.sound.release();
                    GameCanvas.sound = null;
                }
                System.gc();
                GameCanvas.sound = new SubScreen();
                if (GameCanvas.sound.load(1, event.value)) {
                    GameCanvas.soundState = 2;
                }
                break;
            case -10:
                event.status = 0;
                labelText = GameStrings.controlHelpTexts[GameCanvas.language][event.value];
                nextState = 47;
                break;
            case -9: {
                String label = GameStrings.emptyLabels[GameCanvas.language][event.value];
                // a new line stays on screen a little longer than the longest one still shown
                int lifetime = 24;
                for (int i = 4; i >= 0; i--) {
                    if (labelFlags[i] > 0) {
                        lifetime = Math.max(lifetime, labelFlags[i]);
                    }
                }
                // Only the first free slot of the five is taken. When all five are busy, the label
                // is dropped and nothing is printed.
                for (int i = 0; i < 5; i++) {
                    if (labelFlags[i] == 0) {
                        labelArray[i] = label;
                        System.out.println(new StringBuffer("\u63d0\u793a\uff1a").append(label).toString());
                        // The base lifetime of 24 plus 4 gives 28, which drawMessages plays as
                        // three slide-in frames (27 to 25), steady frames from 24 to 4, three
                        // slide-out frames (3 to 1), then clears the slot at 0. A larger lifetime
                        // keeps the new line hidden while its count is 28 or more, so it appears
                        // only after the older lines.
                        labelFlags[i] = (byte) (lifetime + 4);
                        break;
                    }
                }
                break;
            }
            case -8:
                cursorRow = event.value;
                pendingIndex = InputState.current();
                nextState = 45;
                break;
            case -7:
                InputState.trigger(event.value);
                break;
            case -6:
                InputState.goTo(event.value);
                break;
            case -5:
                nextState = 41;
                break;
            case -4:
                nextState = 46;
                break;
            case -3:
                if (dirty2) {
                    // The guard adds 10 at most once, so repeated -3 events do not keep raising
                    // the entry. The event is ignored unless the wave is cleared.
                    if (keyStates[pauseCounter] < 10) {
                        keyStates[pauseCounter] += 10;
                    }
                    hpScale = (byte) event.value;
                    initialOffset = event.target;
                    nextState = 40;
                }
                break;
            case -2:
                nextState = 43;
                break;
            case -1:
                return;
            default:
                if (event.type > 0 && event.type < 102) {
                    CardTable.entries[event.type].status = 4;
                }
                break;
        }
        // The status advances only after a case has run. Case -1 returns early and leaves it
        // unchanged, and case -10 first sets it to 0, which matches neither branch.
        if (event.status == 1) {
            event.status = 2;
        } else if (event.status == 3) {
            event.status = 0;
        }
    }

    private void refreshFlags(int param) {
        // dirty2 ends up true only when no buffer entry is positive and no other live unit of kind
        // 6..35 remains.
        dirty2 = true;
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] > 0) {
                dirty2 = false;
                break;
            }
        }
        for (int i = 0; i < world.units.length; i++) {
            // The unit at index param is left out of this check, so a caller can pass the unit
            // that is leaving. A unit with hp 0 still keeps the wave open while its reviveTimer is
            // positive.
            if (world.units[i] != null && param != i && world.units[i].state != 0 && world.units[i].kind >= 6 && world.units[i].kind <= 35 && (world.units[i].hp > 0 || world.units[i].reviveTimer > 0)) {
                dirty2 = false;
                break;
            }
        }
        // In countdown mode a cleared wave starts the next one right away, and dirty2 is reset so
        // the cleared-wave hint never shows.
        if (countingDown && dirty2) {
            phase++;
            spawnWave();
            dirty2 = false;
        }
    }

    private void removeFromQueue(int param) {
        if (param >= 40 && param < 102) {
            int i = 0;
            while (true) {
                if (i >= CardQueue.size) {
                    break;
                } else if (CardQueue.items[i] == param) {
                    break;
                } else {
                    i++;
                }
            }
            // The shift stops at the first -1, since the slots after it are already empty.
            while (true) {
                if (i < CardQueue.size - 1) {
                    CardQueue.items[i] = CardQueue.items[i + 1];
                    if (CardQueue.items[i] != -1) {
                        i++;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            CardQueue.items[CardQueue.size - 1] = -1;
            CardQueue.size = CardQueue.size - 1;
            // A count of -1 never runs out, and the entry stays in status 1. A count of 0 returns
            // here without refreshing relations.
            if (CardTable.entries[param].count > 0) {
                CardTable.entries[param].count = CardTable.entries[param].count - 1;
                if (CardTable.entries[param].count == 0) {
                    CardTable.entries[param].status = 4;
                } else {
                    CardTable.entries[param].status = 1;
                }
            } else if (CardTable.entries[param].count == -1) {
                CardTable.entries[param].status = 1;
            } else {
                return;
            }
            CardQueue.selected = CardQueue.selected;
            updateTargetStates();
        }
    }

    private void tickExitTimer() {
        // goTo(0) fires once, on the tick that reaches zero. A zero or negative timer does
        // nothing.
        if (exitTimer > 0) {
            exitTimer--;
            if (exitTimer == 0) {
                InputState.goTo(0);
            }
        }
    }

    private void updateTargetStates() {
        for (int i = world.unitCount - 1; i >= 0; i--) {
            if (world.units[i].category == 3) {
                // Friendly is checked first, so a unit that is both friendly and hostile gets
                // relation 0. A unit that is neither gets -1.
                if (BattleRules.isFriendly(hpScale, world.units[i].id)) {
                    world.units[i].relation = 0;
                } else if (BattleRules.isHostile(hpScale, world.units[i].id)) {
                    world.units[i].relation = 1;
                } else {
                    world.units[i].relation = -1;
                }
            }
        }
    }

    private void paintGame(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        world.paintMap(graphics, 0, world.camera.x + flashOffset, world.camera.y);
        // Each entry indexes flashColors, so 0 selects red and 1 selects white.
        byte[] flashPattern = {0, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1};
        if (focusIndex2 >= 0) {
            // The index is advanced before use, so pattern entry 0 is never shown. The flash ends
            // after min(blinkLimit, 26) frames.
            focusIndex2++;
            if (focusIndex2 >= blinkLimit || focusIndex2 >= flashPattern.length) {
                focusIndex2 = -1;
            } else {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(flashColors[flashPattern[focusIndex2]]);
                graphics.fillRect(0, 0, 176, 220);
            }
        }

        boolean firstUnit = true;
        for (int i = this.activeCount - 1; i >= 0; i--) {
            int unitId = activeIds[i];

            // At the first layer-1 unit, image focusIndex is drawn centred under it and every
            // later unit up to the first one above layer 1. Only kinds up to 35 in states other
            // than 0 and 1 get the image.
            if (firstUnit && world.units[unitId].layer == 1) {
                firstUnit = false;
                int temp = i;
                graphics.setClip(0, 0, 176, 220);
                for (; temp >= 0; temp--) {
                    int unitId2 = activeIds[temp];
                    if (world.units[unitId2].layer > 1) {
                        break;
                    }
                    if (world.units[unitId2].kind <= 35 && world.units[unitId2].state != 0 && world.units[unitId2].state != 1) {
                        graphics.drawImage(Images.images[focusIndex], world.units[unitId2].x - (world.camera.x + flashOffset), world.units[unitId2].y - (world.camera.y + (flashOffset >> 1)), Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }

            // Units of kind above 84 are hidden while the full-screen flash runs.
            if (world.units[unitId].kind <= 84 || focusIndex2 <= -1) {
                // In state 6, units of kind 35 or less vanish on two of every four frames.
                if (world.units[unitId].state == 6 && GameCanvas.frameCount % 4 > 1) {
                    if (world.units[unitId].kind > 35) {
                        world.units[unitId].paint(graphics, world.camera.x + flashOffset, world.camera.y + (flashOffset >> 1));
                    }
                } else if (unitId != world.playerIndex || world.units[unitId].hitTimer <= 5 || GameCanvas.frameCount % 2 <= 0) {
                    if (world.units[unitId].kind == 161) {
                        if (dirty2) {
                            world.units[unitId].paint(graphics, world.camera.x + flashOffset, world.camera.y + (flashOffset >> 1));
                        }
                    } else {
                        world.units[unitId].paint(graphics, world.camera.x + flashOffset, world.camera.y + (flashOffset >> 1));
                    }
                }
            }
        }

        // Effects are drawn without flashOffset, so the shake does not move them.
        for (int i = 0; i < 10; i++) {
            if (world.effects[i].type != 0) {
                world.effects[i].paint(graphics, world.camera.x, world.camera.y);
            }
        }

        if (flashOffset != 0) {
            if (world.camera.x == 0 && flashOffset < 0) {
                graphics.setColor(0);
                graphics.setClip(0, 0, flashOffset, 220);
                graphics.fillRect(0, 0, flashOffset, 220);
            } else if (world.camera.x == (world.widthInTiles << world.tileShift) - 176 && flashOffset > 0) {
                graphics.setColor(0);
                graphics.setClip(176 - flashOffset, 0, flashOffset, 220);
                graphics.fillRect(176 - flashOffset, 0, flashOffset, 220);
            }
        }

        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 220);
        if (letterboxX > 0) {
            graphics.fillRect(0, 0, letterboxX, 220);
            graphics.fillRect(176 - letterboxX, 0, letterboxX, 220);
        }
        if (letterboxY > 0) {
            graphics.fillRect(0, 0, 176, letterboxY);
            graphics.fillRect(0, 220 - letterboxY, 176, letterboxY);
        }

        if (hpScale != 0) {
            // frameCount % 8 / 2 is 2 or 3 on frames 4..7, so "GO" blinks at half duty over an
            // 8-frame cycle.
            if (dirty2 && GameCanvas.frameCount % 8 / 2 >= 2) {
                Hud.drawText(graphics, "GO", 88, 50, Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
            }
            if (dirty2 && hpScale == 4 && keyStates[pauseCounter] < 9) {
                Hud.drawText(graphics, GameStrings.pressNineForMapHint[GameCanvas.language], 88, 100, Graphics.TOP | Graphics.HCENTER, 16777215, 16711680);
            }
        }

        graphics.setClip(0, 0, 176, 220);
        Graphics panelGraphics = graphics;
        int leftOffset = 0;
        int rightOffset = 0;
        panelGraphics.setClip(leftOffset, 0, Images.images[borderImage].getWidth() / 2, 220);
        panelGraphics.drawImage(Images.images[borderImage], leftOffset, 0, Graphics.TOP | Graphics.LEFT);
        panelGraphics.setClip(0, 0, 176, 220);
        int startX = leftOffset + Images.images[borderImage].getWidth() / 2;
        int barExtension = Images.images[cursorIndex].getWidth();
        int extendX = 176 - startX - Images.images[borderImage].getWidth() / 2;
        // The extra tile covers the remainder, and the right cap drawn afterwards overlaps any
        // spill. For example, a 40 px border and 16 px tile give startX 20, extendX 136, and 9
        // tiles (144 px).
        int repeatCount = extendX / barExtension + 1;
        while (repeatCount > 0) {
            panelGraphics.drawImage(Images.images[cursorIndex], startX + (repeatCount - 1) * Images.images[cursorIndex].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
            repeatCount--;
        }
        panelGraphics.setClip(176 - Images.images[borderImage].getWidth() / 2, rightOffset, Images.images[borderImage].getWidth() / 2, 220);
        panelGraphics.drawImage(Images.images[borderImage], 176, 0, Graphics.TOP | Graphics.RIGHT);
        panelGraphics.setClip(0, 0, 176, 220);

        short displayValue = bonusCount;
        if (countingDown) {
            displayValue = (short) (1 + phase);
        }
        // The value is shown as hundreds, tens and ones digits. In countdown mode it is phase + 1,
        // and -1 hides the counter.
        if (displayValue > -1) {
            int textY = 15 - GameCanvas.fontHeight / 2;
            Hud.drawText(panelGraphics, new StringBuffer().append(displayValue / 100).toString(), 26, textY, Graphics.TOP | Graphics.HCENTER, 0, 16291840);
            Hud.drawText(panelGraphics, new StringBuffer().append((int) (displayValue / 10 % 10)).toString(), 42, textY, Graphics.TOP | Graphics.HCENTER, 0, 16291840);
            Hud.drawText(panelGraphics, new StringBuffer().append((int) (displayValue % 10)).toString(), 56, textY, Graphics.TOP | Graphics.HCENTER, 0, 16291840);
        }

        if (effectId > -1) {
            panelGraphics.setClip(0, 0, 176, 220);
            panelGraphics.drawImage(Images.images[activeItem], 77, 19, Graphics.TOP | Graphics.LEFT);
            drawBar(panelGraphics, 82, 21, 74, world.units[effectId].hp, world.units[effectId].maxHp, 16581120, 15621392, 16433087, false);
            panelGraphics.setClip(127, 4, 21, 11);
            // The arrow image is a strip of 11 px cells. Shifting it left by rank * 11 under a 21
            // px clip brings the cells from index rank into view.
            panelGraphics.drawImage(Images.images[arrowImage], 127 - world.units[effectId].rank * 11, 4, Graphics.TOP | Graphics.LEFT);
            if (world.units[effectId].kind <= 35 && world.units[effectId].badge == 2) {
                panelGraphics.setClip(80, 4, 31, 11);
                panelGraphics.drawImage(Images.images[arrowImage], -46, 4, Graphics.TOP | Graphics.LEFT);
            }
        }

        panelGraphics.setClip(0, 0, Images.images[borderImage].getWidth() / 2, 220);
        panelGraphics.drawImage(Images.images[borderImage], 0, 188, Graphics.TOP | Graphics.LEFT);
        panelGraphics.setClip(0, 0, 176, 220);
        startX = 0 + Images.images[borderImage].getWidth() / 2;
        barExtension = Images.images[cursorIndex].getWidth();
        extendX = 176 - startX - Images.images[borderImage].getWidth() / 2;
        repeatCount = extendX / barExtension + 1;
        while (repeatCount > 0) {
            panelGraphics.drawImage(Images.images[cursorIndex], startX + (repeatCount - 1) * Images.images[cursorIndex].getWidth(), 188, Graphics.TOP | Graphics.LEFT);
            repeatCount--;
        }
        panelGraphics.setClip(176 - Images.images[borderImage].getWidth() / 2, 0, Images.images[borderImage].getWidth() / 2, 220);
        panelGraphics.drawImage(Images.images[borderImage], 176, 188, Graphics.TOP | Graphics.RIGHT);
        panelGraphics.setClip(0, 0, 176, 220);
        panelGraphics.drawImage(Images.images[activeItem], 14, 196, Graphics.TOP | Graphics.LEFT);
        drawBar(panelGraphics, 19, 198, 74, world.units[world.playerIndex].hp, world.units[world.playerIndex].maxHp, 16581120, 15621392, 16433087, true);
        // The hoverIndex image holds 11 equal-width cells. The cell at index 10 is drawn between
        // the current and maximum values.
        Hud.drawNumber(panelGraphics, hoverIndex, world.units[world.playerIndex].hp, 108, 197, Images.images[hoverIndex].getWidth() / 11, 1, 0, Graphics.TOP | Graphics.HCENTER);
        panelGraphics.setClip(118, 197, Images.images[hoverIndex].getWidth() / 11, Images.images[hoverIndex].getHeight());
        panelGraphics.drawImage(Images.images[hoverIndex], 118 - (Images.images[hoverIndex].getWidth() / 11) * 10, 197, Graphics.TOP | Graphics.LEFT);
        Hud.drawNumber(panelGraphics, hoverIndex, world.units[world.playerIndex].maxHp, 129, 197, Images.images[hoverIndex].getWidth() / 11, 1, 0, Graphics.TOP | Graphics.HCENTER);
        panelGraphics.setClip(0, 0, 176, 220);
        panelGraphics.drawImage(Images.images[activeItem], 14, 209, Graphics.TOP | Graphics.LEFT);
        // A damageColor of -1 draws no damage trail and leaves both damage sums alone.
        drawBar(panelGraphics, 19, 211, 74, delay, maxHealth, 80638, 65535, -1, true);
        Hud.drawNumber(panelGraphics, hoverIndex, delay, 108, 210, Images.images[hoverIndex].getWidth() / 11, 1, 0, Graphics.TOP | Graphics.HCENTER);
        panelGraphics.setClip(118, 210, Images.images[hoverIndex].getWidth() / 11, Images.images[hoverIndex].getHeight());
        panelGraphics.drawImage(Images.images[hoverIndex], 118 - (Images.images[hoverIndex].getWidth() / 11) * 10, 210, Graphics.TOP | Graphics.LEFT);
        Hud.drawNumber(panelGraphics, hoverIndex, maxHealth, 129, 210, Images.images[hoverIndex].getWidth() / 11, 1, 0, Graphics.TOP | Graphics.HCENTER);

        if (actionTimer > 0) {
            activeSprite.paint(panelGraphics, 0, 0);
        }
    }

    private static void drawBar(Graphics graphics, int x, int y, int fullWidth, int value, int maxValue, int fillColor, int shadowColor, int damageColor, boolean counter) {
        // A maxValue of 0 throws ArithmeticException. For example, 74 * 37 / 100 gives 27 px.
        int barWidth = (fullWidth * value) / maxValue;
        int damageWidth = 0;
        if (counter) {
            // The sums are static and shared by every bar drawn with the same counter flag. A
            // negative sum gives a negative width, which fillRect does not draw.
            damageWidth = (fullWidth * counterDamageSum) / maxValue;
        } else {
            damageWidth = (fullWidth * attackDamageSum) / maxValue;
        }
        // A value that is positive but rounds to 0 px still shows 1 px, unless damageColor is 0 or
        // less.
        if (damageColor > 0 && value > 0 && barWidth == 0) {
            barWidth = 1;
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, barWidth, 2);
        graphics.setColor(shadowColor);
        graphics.fillRect(x, y + 2, barWidth, 1);
        // Each call shrinks the trail by maxValue / 25, so it empties in about 25 frames. With
        // maxValue below 25 the step is 0, and the trail never shrinks.
        if (damageColor > -1) {
            graphics.setColor(damageColor);
            graphics.fillRect(x + barWidth, y, damageWidth, 3);
            if (counter) {
                if (counterDamageSum > 0) {
                    counterDamageSum = (short) (counterDamageSum - maxValue / 25);
                    if (counterDamageSum < 0) {
                        counterDamageSum = 0;
                    }
                }
            } else if (attackDamageSum > 0) {
                attackDamageSum = (short) (attackDamageSum - maxValue / 25);
                if (attackDamageSum < 0) {
                    attackDamageSum = 0;
                }
            }
        }
    }

    private void drawMessages(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setFont(GameCanvas.font);
        for (int i = 4; i >= 0; i--) {
            if (labelFlags[i] > 0) {
                // The count is decremented before drawing, so a slot set to 28 is first drawn at
                // 27.
                labelFlags[i] = (byte) (labelFlags[i] - 1);
                if (labelFlags[i] == 0) {
                    labelArray[i] = null;
                } else if (labelFlags[i] < 28) {
                    // The x offset slides the text in from the left by 3/4, 1/2 and 1/4 of its
                    // width, then out again in reverse order.
                    if (labelFlags[i] >= 4 && labelFlags[i] <= 24) {
                        Hud.drawText(graphics, labelArray[i], 2, 196 - (i + 1) * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                    } else if (labelFlags[i] == 3 || labelFlags[i] == 25) {
                        Hud.drawText(graphics, labelArray[i], 2 - (GameCanvas.font.stringWidth(labelArray[i]) >> 2), 196 - (i + 1) * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                    } else if (labelFlags[i] == 2 || labelFlags[i] == 26) {
                        Hud.drawText(graphics, labelArray[i], 2 - (GameCanvas.font.stringWidth(labelArray[i]) >> 1), 196 - (i + 1) * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                    } else if (labelFlags[i] == 1 || labelFlags[i] == 27) {
                        Hud.drawText(graphics, labelArray[i], 2 - ((GameCanvas.font.stringWidth(labelArray[i]) * 3) >> 2), 196 - (i + 1) * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                    }
                }
            }
        }
    }

    private void addEffect(int i, int i2, int i3) {
        // There are ten effect slots, and the first one with type 0 is used. When all are busy,
        // the effect is dropped.
        for (int i4 = 0; i4 < 10; i4++) {
            if (world.effects[i4].type == 0) {
                world.effects[i4].start(i, i2, i3);
                return;
            }
        }
    }
}
