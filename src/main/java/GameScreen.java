import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    private GameCanvas player;
    private World world;
    public static byte mode = 0;
    public static byte cellWidth = 1;
    public static int coins = 0;
    public static byte cellHeight = 1;
    public static int bonus2 = 0;
    public static short delay = 0;
    public static short maxHealth = 100;
    public static byte[] buffer = new byte[10];
    public static boolean paused2 = false;
    public static byte[] buffer2;
    public static byte level = 1;
    public static byte[] backTypes;
    public static byte phase;
    public static short comboBonus = 0;
    public static short deltaZ = 0;
    public static short deaths = 0;
    public static int bonus = 0;
    public static byte classIndex = 0;
    public static byte comboCount;
    public static int indexG = -1;
    public static int hoverIndex = -1;
    public static int activeItem = -1;
    protected int state;
    private int cursorRow;
    private int cursorCol;
    private int lastAction;
    private int hitCount;
    private int alpha;
    private int itemIndex;
    private int menuX;
    private byte fadePhase;
    private int fillColor;
    private int cooldown;
    private int[] columnWidths;
    private int imageIndex = -1;
    private byte popupType = 0;

    /**
     * Draws one frame for the current state on the fixed 176x220 screen. States without a case
     * here, such as 42 or 49, draw nothing and leave the previous frame in place.
     */
    public final void paintScreen(Graphics gfx) {
        switch (state) {
            case 40:
                // A positive stateTimer draws nothing. Zero draws the progress bar on black, and a
                // negative value draws the game.
                if (GameCanvas.stateTimer <= 0) {
                    if (GameCanvas.stateTimer == 0) {
                        gfx.setClip(0, 0, 176, 220);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 176, 220);
                        Hud.drawHudBar(gfx, 34, 103, 108, 5, 0, 0xFFFFFF, 0xFFFFFF, alpha, world.yOffset + 5);
                    } else if (GameCanvas.stateTimer < 0) {
                        paintGame(gfx);
                    }
                }
                break;
            case 41:
                renderScreen(gfx);
                break;
            case 42:
                break;
            case 43:
                gfx.setClip(0, 0, 176, 220);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 220);
                gfx.setColor(0xFFFFFF);
                gfx.drawString("THE END", 88, 95, 17);
                break;
            case 44:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 220);
                break;
            case 45:
                paintGame(gfx);
                gfx.setClip(0, 0, 176, 220);
                // 156 is 220 - 64, so the dialogue panel fills the bottom 64 pixels. hitCount is
                // then used as that panel's top edge.
                hitCount = 156;
                player.drawPanel(gfx, 0, hitCount, 176, 64, 3618);
                // The portrait is anchored bottom-right (40) at the screen corner, and the clip
                // starts half its width from the right edge, so only the right half of the image
                // shows.
                gfx.setClip(176 - Resources.images[GameCanvas.portraitImage].getWidth() / 2, 0, Resources.images[GameCanvas.portraitImage].getWidth() / 2, 220);
                gfx.drawImage(Resources.images[GameCanvas.portraitImage], 176, 220, 40);
                gfx.setClip(0, 0, 176, 220);
                int i = GameTables.layout[cursorRow][cursorCol][0];
                // Layout id 13 stands for the player's own class. Class 0..4 maps to name 1..5,
                // and any class of 5 or more falls back to name 1.
                if (i == 13) {
                    i = classIndex >= 5 ? 1 : classIndex + 1;
                }
                // The name tab sits directly on top of the dialogue panel, with 5 pixels of
                // padding above and below the font.
                player.drawPanel(gfx, 0, hitCount - (GameCanvas.fontHeight + 10), 100, GameCanvas.fontHeight + 10, 3618);
                gfx.setColor(8184575);
                gfx.drawString(Texts.heroNames[GameCanvas.language][i], 50, hitCount - (GameCanvas.fontHeight + 5), 17);
                gfx.setClip(0, 0, 176, 220);
                // Text is drawn only while scrollOffset is still inside the text, so the panel
                // stays empty once it has scrolled past the end.
                if (player.scrollOffset < GameCanvas.textPanel.lineCount()) {
                    GameCanvas.textPanel.drawText(gfx, lastAction + 4, hitCount + 4, player.scrollOffset);
                }
                break;
            case 46:
                // A fully faded screen is a solid fillColor rectangle. Every other fade step shows
                // the game with messages on top.
                if (cooldown == 0 && fadePhase == 2) {
                    gfx.setClip(0, 0, 176, 220);
                    gfx.setColor(fillColor);
                    gfx.fillRect(0, 0, 176, 220);
                } else {
                    paintGame(gfx);
                    gfx.setClip(0, 0, 176, 220);
                    drawMessages(gfx);
                }
                break;
            case 47:
                if (player.scrollOffset < GameCanvas.textPanel.lineCount()) {
                    paintGame(gfx);
                    gfx.setClip(0, 0, 176, 220);
                    player.drawPanel(gfx, 10, 61, 156, 86, 0);
                    GameCanvas.textPanel.drawText(gfx, 24, 71, player.scrollOffset);
                    // The caps span half the cap image's width and are centred on x = 88.
                    GameCanvas.drawSideCaps(gfx, 88 - Resources.images[GameCanvas.sideCapImage].getWidth() / 4, 88 - Resources.images[GameCanvas.sideCapImage].getWidth() / 4 + Resources.images[GameCanvas.sideCapImage].getWidth() / 2, 147, (byte) 1);
                }
                break;
            case 48:
                paintGame(gfx);
                gfx.setClip(0, 0, 176, 220);
                gfx.setFont(GameCanvas.font);
                gfx.setColor(0xFFFFFF);
                // Item i is drawn at 48 + lineHeight * (i + 1), so the highlight uses the same row
                // and is inset by 2 pixels on each side.
                gfx.fillRect(menuX + 2, 48 + GameCanvas.lineHeight * (itemIndex + 1) + 2, GameCanvas.listMenu.width - 4, GameCanvas.lineHeight - 4);
                gfx.setColor(0);
                boolean selected = false;
                for (int i2 = 0; i2 < GameCanvas.listMenu.itemCount; i2++) {
                    if (i2 == itemIndex) {
                        selected = true;
                    } else {
                        selected = false;
                    }
                    Widget.drawCell(gfx, GameCanvas.listMenu.items[i2].texts[0], menuX + 4, 48 + GameCanvas.lineHeight * (i2 + 1), columnWidths[0], GameCanvas.lineHeight, 17, selected);
                }
                break;
            case 50:
                player.drawPanel(gfx, 0, 0, 176, 220, 3618);
                player.drawSelectedItem(gfx, Texts.evaluationLabels[GameCanvas.language][0]);
                // Only languages 0, 1 and 2 have a stage-name table. Any other language draws no
                // title line.
                if (GameCanvas.language == 0) {
                    gfx.drawString(Texts.missionNames[player.chapterIndex] + "    " + Texts.stageNames[player.chapterIndex][player.stageIndex], 88, 44, 17);
                } else if (GameCanvas.language == 1) {
                    gfx.drawString(Texts.missionNames[player.chapterIndex] + "    " + Texts.stageNamesVi[player.chapterIndex][player.stageIndex], 88, 44, 17);
                } else if (GameCanvas.language == 2) {
                    gfx.drawString(Texts.missionNames[player.chapterIndex] + "    " + Texts.stageNamesKm[player.chapterIndex][player.stageIndex], 88, 44, 17);
                }
                gfx.setColor(8184575);
                gfx.drawString(Texts.evaluationLabels[GameCanvas.language][1], 24, 68, 20);
                // Labels are anchored top-left at x 24 and values top-right at x 154, so the
                // numbers line up on the right.
                gfx.drawString(deltaZ + "", 154, 68, 24);
                gfx.drawString(Texts.evaluationLabels[GameCanvas.language][2], 24, 92, 20);
                gfx.drawString(deaths + "", 154, 92, 24);
                gfx.drawString(Texts.evaluationLabels[GameCanvas.language][3], 24, 116, 20);
                // minutes : seconds, seconds padded to two digits
                String s = null;
                // comboBonus counts seconds. For example, 125 shows as "2 : 05".
                if (comboBonus % 60 > 9) {
                    s = comboBonus % 60 + "";
                } else {
                    s = "0" + comboBonus % 60;
                }
                gfx.drawString(comboBonus / 60 + " : " + s, 154, 116, 24);
                gfx.drawString(Texts.evaluationLabels[GameCanvas.language][4], 24, 140, 20);
                gfx.drawString(Texts.evaluationLabels[GameCanvas.language][5], 24, 164, 20);
                // There are four stages per chapter, so the slot is chapter * 4 + stage. Each icon
                // is shared by two rank values (rank / 2).
                Hud.drawHudItem(gfx, Texts.rankNames[GameCanvas.language][GameCanvas.slots[(player.chapterIndex << 2) + player.stageIndex]], 154, 164, 24, Sprites.slotIcons[GameCanvas.slots[(player.chapterIndex << 2) + player.stageIndex] / 2], 0);
                GameCanvas.drawBorders(gfx);
                GameCanvas.drawSideCaps(gfx, 10, 166, 214, (byte) 1);
                break;
            case 51:
                player.drawPanel(gfx, 0, 0, 176, 220, 3618);
                player.drawSelectedItem(gfx, Texts.evaluationLabels[GameCanvas.language][0]);
                gfx.setColor(8184575);
                // The second stat is 80 + 20 per level, so level 3 gives 140.
                gfx.drawString(Texts.unitStatLabels[GameCanvas.language][0] + " : " + cellWidth + "    " + Texts.unitStatLabels[GameCanvas.language][2] + " : " + (80 + cellWidth * 20), 20, 44, 20);
                // imageIndex starts at -1, so it has to be set before this state is painted.
                gfx.drawImage(Resources.images[imageIndex], 20, 68, 20);
                // The bar's maximum grows with level at 1000 per level. The second bar below uses
                // 1600 per level.
                drawBar(gfx, 25, 70, 76, coins, 1000 * cellWidth, 0xFFB200, 0xF0FF00, -1, false);
                gfx.setColor(2031360);
                gfx.drawString(Texts.unitStatLabels[GameCanvas.language][10] + " : " + cellHeight, 20, 88, 20);
                gfx.drawImage(Resources.images[imageIndex], 20, 112, 20);
                drawBar(gfx, 25, 114, 76, bonus2, 1600 * cellHeight, 0xFFB200, 0xF0FF00, -1, false);
                gfx.setColor(2031360);
                // The base is 3, with one more above levels 1, 3 and 5. Level 1 gives 3, levels
                // 2–3 give 4, levels 4–5 give 5, and level 6 and up give 6.
                int slotCount = 3;
                if (cellHeight > 1) {
                    ++slotCount;
                }
                if (cellHeight > 3) {
                    ++slotCount;
                }
                if (cellHeight > 5) {
                    ++slotCount;
                }
                gfx.drawString(Texts.unitStatLabels[GameCanvas.language][3] + " : " + (4 + GameTables.bonusFor(cellHeight - 1)) + "    " + Texts.unitStatLabels[GameCanvas.language][5] + " : " + slotCount, 20, 128, 20);
                // This uses integer division, so level 4 gives 10 + 45 / 10 = 14%.
                gfx.drawString(Texts.unitStatLabels[GameCanvas.language][4] + " : " + (10 + (cellHeight - 1) * 15 / 10) + "%    " + Texts.unitStatLabels[GameCanvas.language][6] + " : " + (3 + GameTables.bonusFor(cellHeight - 1)), 20, 152, 20);
                // popupType 1 and 2 pick the message line. Any other positive value shows only the
                // header line.
                if (popupType > 0) {
                    player.drawPanel(gfx, -15, 70, 206, 80, 3618);
                    gfx.setColor(0xFFFFFF);
                    gfx.drawString(Texts.unitStatLabels[GameCanvas.language][7], 88, 90, 17);
                    if (popupType == 1) {
                        gfx.drawString(Texts.unitStatLabels[GameCanvas.language][8], 88, 118, 17);
                    } else if (popupType == 2) {
                        gfx.drawString(Texts.unitStatLabels[GameCanvas.language][9], 88, 118, 17);
                    }
                }
                GameCanvas.drawBorders(gfx);
                GameCanvas.drawSideCaps(gfx, 10, 166, 214, (byte) 1);
                break;
            case 52:
                drawBattle(gfx);
                break;
            case 53:
                player.drawPanel(gfx, 0, 0, 176, 220, 3618);
                player.drawSelectedItem(gfx, Texts.resultLabels[GameCanvas.language][0]);
                gfx.setColor(8184575);
                gfx.drawString(Texts.resultLabels[GameCanvas.language][1], 24, 60, 20);
                // phase is zero-based, so it is shown plus one.
                gfx.drawString((phase + 1) + "", 154, 60, 24);
                gfx.drawString(Texts.resultLabels[GameCanvas.language][2], 24, 86, 20);
                gfx.drawString(deltaZ + "", 154, 86, 24);
                gfx.drawString(Texts.resultLabels[GameCanvas.language][3], 24, 112, 20);
                gfx.drawString(deaths + "", 154, 112, 24);
                GameCanvas.drawBorders(gfx);
                GameCanvas.drawSideCaps(gfx, 10, 166, 214, (byte) 1);
                break;
        }
    }
}
